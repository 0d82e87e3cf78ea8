/*
 * Reads a YAML mapping out of one named entry of a jar file, using a single shared Yaml parser
 * built when the class loads. Class loading also sets a run of numeric fields, allocates two
 * twelve-slot string arrays, fills the encoded array through initEncodedStrings, and only then
 * creates the parser. decryptString turns an encoded slot into plain text the first time it is
 * asked for, using a DES key derived from a seed, and caches the result in the decoded array.
 * bootstrap links an invokedynamic call site to a static method of the class, and cleanFiles hands
 * each file of a directory to cleanFile. Any checked failure in readYamlEntry leaves through
 * rethrow undeclared.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.Yaml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class JarYamlConfigLoader {
   private static int keyIntAn;
   /**
    * Holds 0 after class init, because shifting 0 either way gives 0 and masking with ~0 keeps
    * every bit; cleanFiles therefore starts at the first listed file.
    */
   private static int firstFileIndex;
   /**
    * Assigned in initEncodedStrings and XORed with a fixed constant there to form the 64-bit key
    * material.
    */
   private static long cipherKeySeed;
   private static int keyIntAk;
   private static long keyLongS;
   /**
    * Like the other zeroIndex fields, set to 0 in the static block; readYamlEntry uses these as
    * the index into one-element lists, so any value other than 0 would throw
    * IndexOutOfBoundsException on every close path.
    */
   private static int zeroIndexA;
   private static int arraySizeAp;
   private static long keyLongAg;
   private static long keyLongG;
   private static int arraySizeAq;
   private static int zeroIndexC;
   private static long keyLongL;
   private static int keyIntAf;
   private static long keyLongP;
   private static long keyLongAa;
   private static int keyIntU;
   private static long keyLongO;
   private static int zeroIndexD;
   private static int keyIntX;
   private static long keyLongW;
   private static long keyLongR;
   private static int zeroIndexB;
   private static int shiftIntT;
   private static int keyIntQ;
   private static int keyIntI;
   private static long keyLongY;
   /**
    * Single parser shared by every readYamlEntry call; it is created last in the static block.
    */
   private static Yaml yaml;
   private static int keyIntK;
   private static long keyLongAo;
   private static int zeroIndexE;
   private static int keyIntAi;
   private static int keyIntZ;
   private static long keyLongAe;
   private static int keyIntN;
   private static int keyIntAl;
   private static int keyIntH;
   private static int keyIntAh;
   private static long keyLongM;
   private static int keyIntAc;

   static {
      // Integer.reverse mirrors the bit order, and the mirror of 0 is 0, so each of these indexes
      // is 0.
      ObfuscationConstants.zeroIndexA = Integer.reverse(0);
      ObfuscationConstants.zeroIndexB = Integer.reverse(0);
      ObfuscationConstants.zeroIndexC = Integer.reverse(0);
      ObfuscationConstants.zeroIndexD = Integer.reverse(0);
      // ~69 + 1 equals -69, and shifting 0 by any count stays 0, so this is 0 as well.
      ObfuscationConstants.zeroIndexE = 0 >>> 69 | 0 << ~69 + 1;
      ObfuscationConstants.firstFileIndex = (0 >>> 82 | 0 << ~82 + 1) & ~0;
      // Each long key field stores the bit-reversed form of its literal, computed once here.
      ObfuscationConstants.keyLongG = Long.reverse(5486945274691584L);
      ObfuscationConstants.keyIntH = Integer.reverse(0);
      ObfuscationConstants.keyIntI = Integer.reverse(-1);
      ObfuscationConstants.keyLongJ = Long.reverse(-101542763640880343L);
      ObfuscationConstants.keyIntK = Integer.reverse(Integer.MIN_VALUE);
      ObfuscationConstants.keyLongL = Long.reverse(-5001459158219979991L);
      ObfuscationConstants.keyLongM = Long.reverse(4899916394579099648L);
      // The pattern x >>> n | x << ~n + 1 rotates x right by n, since ~n + 1 is -n and int shift
      // counts use only the low five bits. Here 209 & 31 is 17, so 262144 (2^18) becomes 2.
      ObfuscationConstants.keyIntN = 262144 >>> 209 | 262144 << ~209 + 1;
      ObfuscationConstants.keyLongO = Long.reverse(-5001459158219979991L);
      ObfuscationConstants.keyLongP = Long.reverse(4899916394579099648L);
      ObfuscationConstants.keyIntQ = Integer.reverse(-1073741824);
      ObfuscationConstants.keyLongR = Long.reverse(-5001459158219979991L);
      ObfuscationConstants.keyLongS = Long.reverse(4899916394579099648L);
      // A rotation of 0 is still 0.
      ObfuscationConstants.shiftIntT = 0 >>> 113 | 0 << -113;
      ObfuscationConstants.keyIntU = Integer.reverse(536870912);
      ObfuscationConstants.keyLongV = Long.reverse(-5001459158219979991L);
      ObfuscationConstants.keyLongW = Long.reverse(4899916394579099648L);
      ObfuscationConstants.keyIntX = Integer.reverse(-1610612736);
      ObfuscationConstants.keyLongY = Long.reverse(-101542763640880343L);
      // -2147483647 is 0x80000001; rotating right by 30 moves bit 0 to bit 2 and bit 31 to bit 1,
      // giving 6, and & ~0 keeps it.
      ObfuscationConstants.keyIntZ = (-2147483647 >>> 30 | -2147483647 << ~30 + 1) & ~0;
      ObfuscationConstants.keyLongAa = Long.reverse(-5001459158219979991L);
      ObfuscationConstants.keyLongAb = Long.reverse(4899916394579099648L);
      // 160 & 31 is 0, so both shifts are by 0 and the result is 7 | 7, which is 7.
      ObfuscationConstants.keyIntAc = (7 >>> 160 | 7 << -160) & ~0;
      ObfuscationConstants.keyLongAd = Long.reverse(-5001459158219979991L);
      ObfuscationConstants.keyLongAe = Long.reverse(4899916394579099648L);
      ObfuscationConstants.keyIntAf = Integer.reverse(268435456);
      ObfuscationConstants.keyLongAg = Long.reverse(-101542763640880343L);
      ObfuscationConstants.keyIntAh = Integer.reverse(-1879048192);
      ObfuscationConstants.keyIntAi = Integer.reverse(-1);
      ObfuscationConstants.keyLongAj = Long.reverse(-101542763640880343L);
      ObfuscationConstants.keyIntAk = Integer.reverse(1342177280);
      ObfuscationConstants.keyIntAl = Integer.reverse(-1);
      ObfuscationConstants.keyLongAm = Long.reverse(-101542763640880343L);
      // 143 & 31 is 15; 360448 is 11 * 2^15, so rotating right by 15 gives 11.
      ObfuscationConstants.keyIntAn = 360448 >>> 143 | 360448 << ~143 + 1;
      ObfuscationConstants.keyLongAo = Long.reverse(-101542763640880343L);
      // 805306368 is 0x30000000 with bits 28 and 29 set; reversed, those become bits 3 and 2, so
      // both sizes are 12, matching slots 0 to 11 written in initEncodedStrings.
      ObfuscationConstants.arraySizeAp = Integer.reverse(805306368);
      ObfuscationConstants.arraySizeAq = Integer.reverse(805306368);
      // Every decoded slot starts null; decryptString treats null as "not decrypted yet".
      ObfuscationConstants.decodedStrings = new String[ObfuscationConstants.arraySizeAp];
      ObfuscationConstants.encodedStrings = new String[ObfuscationConstants.arraySizeAq];
      // Must run after both arrays exist, because it writes straight into the encoded array.
      ObfuscationConstants.initEncodedStrings();
      // Built last, so the parser exists once class init has finished and readYamlEntry is first
      // called.
      ObfuscationConstants.yaml = new Yaml();
   }

   // Links an invokedynamic call site to the static string lookup method.
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(
            lookup.findStatic(
               ObfuscationConstants.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(
                  MessageDecoderF.decode(
                     "\u0135\u0157\u0159\u0139\u015d\u017c\u0174\u018a\u0176\u0145\u0183\u0179\u0187\u0181\u014a\u016f\u0191\u0190\u0188\u018e\u0188\u015d",
                     (byte)71,
                     65
                  ),
                  ObfuscationConstants.class.getClassLoader()
               )
            ).asType(type)
         );
      } catch (Exception e) {
         // Lookup or descriptor failures are wrapped with the requested name and type appended to
         // the message, and the original exception kept as the cause.
         throw new RuntimeException(
            ErrorStrings.deobfuscate(
                  "\u04ed\u04fa\u04f9\u04bc\u04fc\u04f8\u04f3\u04fc\u0507\u04f6\u04c3\u04f6\u0504\u050b\u0501\u04fb\u0509\u050f\u04cb\u083d\u0864\u0867\u0848\u0844\u0842\u0860\u083f\u0845\u04e0",
                  (byte)71,
                  68
               )
               + name
               + Decoder10.deobfuscate("\u04c4", (byte)71, 68)
               + type.toString(),
            e
         );
      }
   }

   /**
    * Builds and initialises a cipher, then fills every encoded slot with a string produced by a
    * decoder helper from an escaped literal, a byte and an int.
    */
   private static void initEncodedStrings() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
      ObfuscationConstants.cipherKeySeed = -7727836253042972323L;
      // The seed is XORed with a fixed 64-bit constant; decryptString XORs its seed with the same
      // constant plus 0x22.
      long key = ObfuscationConstants.cipherKeySeed ^ 0x2063a053e9bedbcbL;
      Cipher cipher = Cipher.getInstance(
         new String(
            new byte[]{
               (byte)(39 + 29),
               (byte)(39 + 30),
               83,
               (byte)(27 + 20),
               (byte)(6 + 61),
               (byte)(50 + 16),
               (byte)(30 + 37),
               (byte)(14 + 33),
               (byte)(67 + 13),
               (byte)(74 + 1),
               (byte)(63 + 4),
               (byte)(59 + 24),
               (byte)(30 + 23),
               (byte)(65 + 15),
               (byte)(88 + 9),
               (byte)(53 + 47),
               (byte)(71 + 29),
               (byte)(4 + 101),
               (byte)(83 + 27),
               103
            },
            StandardCharsets.UTF_8
         )
      );
      // Key specs are DESKeySpec objects, so the factory must accept eight-byte DES key material.
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte)(50 + 19), 83}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      // Bytes are laid out big-endian: slot 0 takes the top eight bits of key.
      keyBytes[0] = (byte)((int)(key >>> 56));

      for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
         // Shifting left by 8 * i and then right by 56 isolates byte i; for key 0x0102030405060708
         // the array becomes 01, 02, 03, 04, 05, 06, 07, 08.
         keyBytes[byteIndex] = (byte)((int)(key << byteIndex * 8 >>> 56));
      }

      // Mode 2 is Cipher.DECRYPT_MODE; the IV is a fresh eight-byte array.
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // passes is 1, so the loop runs once and the switch sees only pass 0.
      int passes = 1;

      for (int pass = 0; pass < passes; pass++) {
         switch (pass) {
            case 0:
                // Case 0 fills all twelve slots; these values are the Base64 text that
                // decryptString later decodes and decrypts.
                ObfuscationConstants.encodedStrings[0] = Decoder2.deobfuscate("\u0476\u0435\u0478\u045c\u047e\u0485\u0486\u0474\u0441\u047d\u0480\u0469\u0478\u045d\u0488\u0449\u045c\u044b\u048b\u047e\u046e\u0485\u0479\u0471\u0469\u0477\u0476\u045c\u0478\u047e\u0471\u0480", (byte)28, 68);
                ObfuscationConstants.encodedStrings[1] = Decoder10.unmask("\u051a\u0552\u050a\u0551\u0513\u0536\u0558\u0514\u0545\u0533\u0545\u0520", (byte)28, 70);
                ObfuscationConstants.encodedStrings[2] = StringDecoder10.decrypt("\u0126\u0122\u0109\u011b\u012e\u0122\u00ec\u00f3\u0115\u0133\u0135\u011b\u00f9\u00fd\u0109\u0138\u00fc\u012e\u011d\u0142\u0124\u010d\u010a\u010b", (byte)28, 66);
                ObfuscationConstants.encodedStrings[3] = ChainDecoder.deobfuscate("\u0452\u0454\u046f\u047c\u0445\u0455\u0460\u0451\u047f\u0457\u046c\u046e\u0482\u0468\u0484\u048b\u046d\u044c\u048b\u0487\u0497\u0485\u045c\u045d", (byte)28, 68);
                ObfuscationConstants.encodedStrings[4] = MessageDecoderF.decode("\u00ea\u0130\u0101\u011c\u0121\u0129\u012b\u00f1\u0107\u010b\u0124\u00ff", (byte)28, 65);
                ObfuscationConstants.encodedStrings[5] = Decoder15.decrypt("\u012c\u011d\u010f\u011e\u00fc\u00ef\u00ee\u00f1\u0106\u0136\u0116\u00ff", (byte)28, 66);
                ObfuscationConstants.encodedStrings[6] = Decoder4.decrypt("\u00fe\u012c\u0110\u00fe\u00f3\u00f0\u0122\u0107\u0122\u013a\u0139\u013b\u00fb\u0129\u0126\u0120\u0141\u0117\u010a\u00fb\u0142\u0146\u011c\u011d\u0121\u014a\u0125\u0137\u011b\u0136\u0146\u012c\u0110\u012b\u014a\u010d\u0124\u010e\u0114\u0137\u0131\u0155\u0138\u0158\u012c\u013d\u015f\u0111\u013c\u0120\u0158\u013e\u015a\u011c\u014e\u0139\u0154\u0160\u015d\u0142\u0137\u0156\u016d\u012e\u014e\u0149\u0148\u012f\u012b\u012e\u014c\u0164\u0148\u0152\u0142\u014f\u017b\u0157\u0139\u0150\u0176\u015a\u0151\u0135\u014f\u0181\u0156\u017c\u0189\u017c\u0172\u0182\u0148\u0147\u015c\u0167\u017f\u0185\u0193\u0153\u018e\u0160\u0148\u018f\u0172\u0166\u018d\u0172\u019b\u018e\u0155\u0171\u019d\u018b\u0197\u0170\u0160\u017d\u016a\u016b", (byte)28, 66);
                ObfuscationConstants.encodedStrings[7] = StringDecoder10.unmask("\u053d\u0508\u052c\u0548\u050b\u050f\u0546\u052f\u0535\u0514\u0551\u0520", (byte)28, 70);
                ObfuscationConstants.encodedStrings[8] = Decoder5.decode("\u00fe\u012c\u0110\u00fe\u00f3\u00f0\u0122\u0107\u0122\u013a\u0139\u013b\u00fb\u0129\u0126\u0120\u0141\u0117\u010a\u00fb\u0142\u0146\u011c\u011d\u0121\u014a\u0125\u0137\u011b\u0136\u0146\u012c\u0110\u012b\u014a\u010d\u0124\u010e\u0114\u0137\u0131\u0155\u0138\u0158\u012c\u013d\u015f\u0111\u013c\u0120\u0158\u013e\u015a\u0120\u0140\u013f\u0150\u015f\u0139\u0140\u0122\u012c\u0146\u015b", (byte)28, 65);
                ObfuscationConstants.encodedStrings[9] = MessageDecoderH.reveal("\u0529\u053b\u0545\u0543\u0507\u0537\u0557\u0539\u054c\u0532\u0532\u054c\u0530\u0514\u0560\u0537\u0550\u0534\u0544\u0536\u054d\u0541\u0564\u0547\u0544\u053f\u055e\u055f\u056a\u053e\u0525\u055c", (byte)28, 69);
                ObfuscationConstants.encodedStrings[10] = DecryptorA.unmask("\u053d\u0508\u052c\u0548\u050b\u050f\u0546\u052f\u0535\u0514\u0551\u0520", (byte)28, 70);
                ObfuscationConstants.encodedStrings[11] = StringDecoder1.decrypt("\u00fe\u012c\u0110\u00fe\u00f3\u00f0\u0122\u0107\u0122\u013a\u0139\u013b\u00fb\u0129\u0126\u0120\u0141\u0117\u010a\u00fb\u0142\u0146\u011c\u011d\u0121\u014a\u0125\u0137\u011b\u0136\u0146\u012c\u0110\u012b\u014a\u010d\u0124\u010e\u0114\u0137\u0131\u0155\u0138\u0158\u012c\u013d\u015f\u0111\u013c\u0120\u0158\u013e\u015a\u0164\u0130\u0136\u0165\u0157\u0146\u011d\u0157\u013b\u0141\u0164", (byte)28, 66);
               break;
            case 1:
                ObfuscationConstants.encodedStrings[0] = DecryptorA.unscramble("\u0476\u0435\u0478\u045c\u047e\u0485\u0486\u0474\u0441\u047d\u0480\u0469\u0478\u045d\u0488\u0449\u045c\u044b\u048b\u047e\u046e\u048c\u046d\u0469\u0493\u0472\u0469\u0498\u0467\u048c\u047e\u047b", (byte)28, 67);
                ObfuscationConstants.encodedStrings[1] = ErrorStrings.reveal("\u051b\u052e\u0530\u0547\u0556\u0522\u054d\u0511\u0558\u055a\u0523\u0520", (byte)28, 69);
                ObfuscationConstants.encodedStrings[2] = ChatStrings.unmask("\u0547\u0543\u052a\u053c\u054f\u0543\u050d\u0514\u0536\u0554\u0556\u0525\u055e\u054c\u0536\u054f\u052e\u051d\u052b\u0565\u0525\u053e\u052b\u052c", (byte)28, 70);
                ObfuscationConstants.encodedStrings[3] = Decoder14.unmask("\u0521\u0523\u053e\u054b\u0514\u0524\u052f\u0520\u054e\u0526\u053c\u053a\u053b\u0533\u0555\u052d\u0535\u0541\u052c\u053c\u053f\u053e\u052b\u052c", (byte)28, 70);
                ObfuscationConstants.encodedStrings[4] = Decoder14.decode("\u0118\u00fb\u00fd\u0108\u00f2\u0127\u0134\u0112\u00ee\u0130\u011b\u00f6\u013a\u012b\u010d\u012a\u0135\u00f3\u010a\u010b\u0145\u011d\u010a\u010b", (byte)28, 65);
                ObfuscationConstants.encodedStrings[5] = Decoder2.unscramble("\u043b\u047d\u045d\u047d\u0477\u0453\u043e\u0464\u0440\u0463\u0443\u0451", (byte)28, 67);
                ObfuscationConstants.encodedStrings[6] = Decoder2.decrypt("\u00fe\u012c\u0110\u00fe\u00f3\u00f0\u0122\u0107\u0122\u013a\u0139\u013b\u00fb\u0129\u0126\u0120\u0141\u0117\u010a\u00fb\u0142\u0146\u011c\u011d\u0121\u014a\u0125\u0137\u011b\u0136\u0146\u012c\u0110\u012b\u014a\u010d\u0124\u010e\u0114\u0137\u0131\u0155\u0138\u0158\u012c\u013d\u015f\u0111\u013c\u0120\u0158\u013e\u015a\u011c\u014e\u0139\u0154\u0160\u015d\u0142\u0137\u0156\u016d\u012e\u014e\u0149\u0148\u012f\u012b\u012e\u014c\u0164\u0148\u0152\u0142\u014f\u017b\u0157\u0139\u0150\u0176\u015a\u0151\u0135\u014f\u0181\u0156\u017c\u0189\u017c\u0172\u0182\u0148\u0147\u015c\u0167\u017f\u0185\u0193\u0153\u018e\u0160\u0148\u018f\u0172\u0166\u018e\u014d\u0153\u0185\u016b\u019a\u017c\u018f\u018f\u015a\u016d\u0193\u016a\u016b", (byte)28, 66);
                ObfuscationConstants.encodedStrings[7] = Decoder3.decode("\u00f0\u0130\u012f\u00ff\u00f2\u0136\u010f\u0108\u0111\u00f0\u0134\u00ff", (byte)28, 65);
                ObfuscationConstants.encodedStrings[8] = CodeDecoder.reveal("\u051f\u054d\u0531\u051f\u0514\u0511\u0543\u0528\u0543\u055b\u055a\u055c\u051c\u054a\u0547\u0541\u0562\u0538\u052b\u051c\u0563\u0567\u053d\u053e\u0542\u056b\u0546\u0558\u053c\u0557\u0567\u054d\u0531\u054c\u056b\u052e\u0545\u052f\u0535\u0558\u0552\u0576\u0559\u0579\u054d\u055e\u0580\u0532\u055d\u0541\u0579\u055f\u057b\u053e\u0576\u0587\u0566\u0584\u058a\u0588\u058e\u0582\u0581\u058a", (byte)28, 69);
                ObfuscationConstants.encodedStrings[9] = Decoder3.unscramble("\u045a\u046c\u0476\u0474\u0438\u0468\u0488\u046a\u047d\u0463\u0463\u047d\u0461\u0445\u0491\u0468\u0481\u0465\u0475\u0467\u047e\u0476\u048c\u0465\u0498\u045a\u0467\u0475\u049c\u046b\u0497\u0460", (byte)28, 67);
                ObfuscationConstants.encodedStrings[10] = Decryptor.decode("\u0118\u0125\u00ed\u012a\u0120\u0105\u00e8\u0125\u0108\u0103\u0128\u00ff", (byte)28, 65);
                ObfuscationConstants.encodedStrings[11] = Decryptor.deobfuscate(
                  "\u0450\u047e\u0462\u0450\u0445\u0442\u0474\u0459\u0474\u048c\u048b\u048d\u044d\u047b\u0478\u0472\u0493\u0469\u045c\u044d\u0494\u0498\u046e\u046f\u0473\u049c\u0477\u0489\u046d\u0488\u0498\u047e\u0462\u047d\u049c\u045f\u0476\u0460\u0466\u0489\u0483\u04a7\u048a\u04aa\u047e\u048f\u04b1\u0463\u048e\u0472\u04aa\u0490\u04ac\u04b8\u0493\u0484\u048f\u04b1\u04aa\u0486\u049f\u0495\u04bd\u04b1",
                  (byte)28,
                  68
               );
               break;
            case 2:
                ObfuscationConstants.encodedStrings[0] = StringDecoderN2.unscramble("\u0475\u0452\u0477\u0450\u044e\u0441\u0466\u0453\u0440\u048c\u0460\u0451", (byte)28, 67);
               break;
            default:
               break;
            case 4:
                ObfuscationConstants.encodedStrings[0] = Decoder8.unscramble("\u044a\u044f\u0477\u0450\u0476\u0464\u0441\u0481\u0459\u048a\u0484\u0479\u044c\u044f\u0469\u0490\u0462\u0492\u0492\u0488\u0482\u0485\u045c\u045d", (byte)28, 67);
         }
      }
   }

   /**
    * Passes the wrapper through unchanged to cleanFile for each entry; entries are taken in
    * listFiles order, which the platform does not sort.
    */
   private static void cleanFiles(BotPlugin<?> wrapper, File directory) throws IOException {
      File[] files = directory.listFiles();
      // listFiles returns null when the path is not a directory or cannot be read, and then
      // nothing is processed.
      if (files != null) {
         File[] entries = files;
         int length = entries.length;

         // Starts at firstFileIndex, which is 0 after class init, so every listed entry is
         // visited.
         for (int index = ObfuscationConstants.firstFileIndex; index < length; index++) {
            ObfuscationConstants.cleanFile(wrapper, entries[index]);
         }
      }
   }

   // Loads the YAML map stored in the given jar entry, or null when the entry is missing.
   @Nullable
   public static Map<String, Object> readYamlEntry(File file, String entryName) {
      // Every throwable, checked or not, ends in rethrow, so a bad path or unreadable jar surfaces
      // as the original exception without being declared.
      try {
         // A null entry name returns null at once without opening the jar.
         if (entryName != null) {
            JarFile jarFile = new JarFile(file);
            // The labelled block gives the missing-entry case one exit: breaking out skips the
            // parse and falls through to close the jar and return null.
            readEntry: {
               Map map;
               try {
                  JarEntry jarEntry = jarFile.getJarEntry(entryName);
                  if (jarEntry == null) {
                     break readEntry;
                  }

                  InputStream inputStream = jarFile.getInputStream(jarEntry);

                  try {
                     // The loaded root is cast to Map; a document whose root is a list or scalar
                     // throws ClassCastException here, and an empty document yields null, which is
                     // returned as is.
                     map = (Map)ObfuscationConstants.yaml.load(inputStream);
                  } catch (Throwable e) {
                     // The one-element list lookup at index 0 is just a null test on the stream;
                     // it is closed before the failure is passed out.
                     if (Collections.singletonList(inputStream).get(ObfuscationConstants.zeroIndexC) != null) {
                        inputStream.close();
                     }

                     // Rethrown after closing so the outer handler can still close the jar.
                     throw e;
                  }

                  // On success the stream is closed before the jar, keeping the reverse of the
                  // opening order.
                  if (Collections.singletonList(inputStream).get(ObfuscationConstants.zeroIndexA) != null) {
                     inputStream.close();
                  }
               } catch (Throwable e) {
                  // Any failure inside, including parse errors, closes the jar before propagating.
                  if (Collections.singletonList(jarFile).get(ObfuscationConstants.zeroIndexE) != null) {
                     jarFile.close();
                  }

                  throw e;
               }

               if (Collections.singletonList(jarFile).get(ObfuscationConstants.zeroIndexB) != null) {
                  jarFile.close();
               }

               // Reached only after both the stream and the jar are closed.
               return map;
            }

            // Closes the jar on the missing-entry path before null is returned.
            if (Collections.singletonList(jarFile).get(ObfuscationConstants.zeroIndexD) != null) {
               jarFile.close();
            }
         }

         return null;
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   // Decrypts the encoded string at the given index once and caches the result.
   private static String decryptString(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // XOR with 0x22 flips bits 1 and 5 of the lowest byte, so the same seed gives a different
      // key here than in initEncodedStrings.
      long key = seed ^ 0x22L ^ 0x2063a053e9bedbcbL;
      // Work happens only on the first call for an index; later calls return the cached text
      // whatever seed they pass, so only the first seed used for a slot counts. The index must be
      // 0 to 11 or the array access throws.
      if (ObfuscationConstants.decodedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(
               new String(
                  new byte[]{
                     (byte)(52 + 16),
                     (byte)(33 + 36),
                     (byte)(81 + 2),
                     47,
                     67,
                     (byte)(30 + 36),
                     (byte)(26 + 41),
                     (byte)(37 + 10),
                     (byte)(27 + 53),
                     (byte)(70 + 5),
                     (byte)(9 + 58),
                     (byte)(52 + 31),
                     (byte)(46 + 7),
                     (byte)(58 + 22),
                     (byte)(50 + 47),
                     (byte)(77 + 23),
                     (byte)(81 + 19),
                     (byte)(82 + 23),
                     (byte)(87 + 23),
                     (byte)(48 + 55)
                  },
                  StandardCharsets.UTF_8
               )
            );
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte)(23 + 46), 83}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // A missing cipher or key factory becomes a RuntimeException carrying only a message.
            throw new RuntimeException(
               CipherFailureFactory.decode(
                  "\u01aa\u01b7\u01b6\u0179\u01b9\u01b5\u01b0\u01b9\u01c4\u01b3\u0180\u01b3\u01c1\u01c8\u01be\u01b8\u01c6\u01cc\u0188\u04fa\u0521\u0524\u0505\u0501\u04ff\u051d\u04fc\u0502",
                  (byte)100,
                  65
               )
            );
         }

         byte[] keyBytes = new byte[8];
         // Same big-endian split of the 64-bit key into eight bytes as in initEncodedStrings.
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
            keyBytes[byteIndex] = (byte)((int)(key << byteIndex * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The slot's text is Base64-decoded, decrypted in one doFinal call and read as UTF-8; bad
         // padding or block size errors propagate as declared, leaving the slot null.
         ObfuscationConstants.decodedStrings[index] = new String(
            cipher.doFinal(Base64.getDecoder().decode(ObfuscationConstants.encodedStrings[index])), StandardCharsets.UTF_8
         );
      }

      return ObfuscationConstants.decodedStrings[index];
   }

   // Throws any throwable without declaring it as checked.
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // T is erased, so the cast does nothing at run time and the original throwable is thrown
      // unchanged; at call sites T is inferred as an unchecked type, which lets checked exceptions
      // pass undeclared. The RuntimeException return type lets callers write throw rethrow(x), but
      // the method never returns.
      throw (T) thrown;
   }
}
