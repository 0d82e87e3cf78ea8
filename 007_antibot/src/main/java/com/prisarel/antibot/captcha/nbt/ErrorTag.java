/*
 * Models a tag whose texts, apart from an optional caller-supplied name, come from an eight-entry
 * table of ciphertexts held in static arrays. Class initialization fills encryptedStrings through
 * initConstants. Each text accessor then calls one of the callX helpers with a fixed index and
 * seed. Each helper links its own MutableCallSite once, using the bootstrap c, caches it in
 * CallLinkage.cells and invokes its target, which must have the type (int, long) String. Method a
 * turns a seed into an eight-byte key, decrypts the Base64 entry for an index and caches the plain
 * text by that index. getTagId and write always throw, with messages built the same way around
 * getName8.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder16;
import com.prisarel.antibot.StringDecoder15;
import com.prisarel.antibot.StringDecoder;
import com.prisarel.antibot.StringDecryptorD;
import com.prisarel.antibot.ConfigTextDecoder;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.CipherStringsTheta;
import com.prisarel.antibot.StringDecoder5;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.StringDecoderD2;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderA3;
import com.prisarel.antibot.StringDecoder12;
import com.prisarel.antibot.StringDecoder13;

import java.io.DataOutputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ErrorTag extends NbtTag {
   /**
    * Table index 0, since both shifts of zero give zero; paired with writeSeedA ^ writeSeedB for
    * the head of the write message.
    */
   private static int writeIndex = 0 >>> 9 | 0 << -9;
   private static long writeSeedA = Long.reverse(-2686550580251760708L);
   private static long writeSeedB = Long.reverse(3026418949592973312L);
   /**
    * Integer.reverse moves the lone sign bit to bit 0, so this is 1, the entry for the tail of the
    * write message.
    */
   private static int tailIndex = Integer.reverse(Integer.MIN_VALUE);
   private static long tailSeedA = Long.reverse(-2686550580251760708L);
   private static long tailSeedB = Long.reverse(3026418949592973312L);
   /**
    * Shift distances are taken mod 32, so 88 becomes 24 and -88 becomes 8. 2^25 >>> 24 gives 2 and
    * 2^25 << 8 overflows to 0, leaving index 2 for the fallback name.
    */
   private static int nameIndex = 33554432 >>> 88 | 33554432 << ~88 + 1;
   /**
    * 174 mod 32 is 14 and -174 mod 32 is 18, so the halves are 0x3FFFF and 0xFFFC0000 and OR to
    * -1; masking an index with it leaves the index unchanged.
    */
   private static int nameMask = -1 >>> 174 | -1 << -174;
   private static long nameSeed = Long.reverse(-1101283511417346116L);
   /**
    * 195 mod 32 is 3, so 24 >>> 3 gives 3, while 24 << 29 pushes both set bits out and gives 0;
    * index 3 is the value prefix.
    */
   private static int valueIndex = 24 >>> 195 | 24 << -195;
   /**
    * The shifts are 28 and 4 after mod 32, giving 15 and 0xFFFFFFF0, which OR to -1, so this mask
    * is also a no-op.
    */
   private static int valueMask = -1 >>> 124 | -1 << ~124 + 1;
   private static long valueSeed = Long.reverse(-1101283511417346116L);
   /**
    * 278528 is 2^18 + 2^14; shifting right by 13 (45 mod 32) gives 34, and the left shift by 19
    * overflows to 0, so getValue appends char code 34.
    */
   private static int valueChar = 278528 >>> 45 | 278528 << -45;
   /**
    * Integer.reverse(2^29) is 2^2, so the description uses index 4.
    */
   private static int descIndex = Integer.reverse(536870912);
   private static long descSeedA = Long.reverse(-2686550580251760708L);
   private static long descSeedB = Long.reverse(3026418949592973312L);
   /**
    * 81920 is 2^16 + 2^14; shifting right by 14 (78 mod 32) gives 5 and shifting left by 18
    * overflows to 0, so the getTagId message head is entry 5.
    */
   private static int errIndexA = 81920 >>> 78 | 81920 << ~78 + 1;
   /**
    * Both halves OR to -1, and AND with ~0 keeps it -1.
    */
   private static int errMaskA = (-1 >>> 176 | -1 << ~176 + 1) & ~0;
   private static long errSeedA = Long.reverse(-1101283511417346116L);
   /**
    * 0x60000000 has bits 29 and 30 set; reversed they become bits 2 and 1, giving 6 for the
    * getTagId message tail.
    */
   private static int errIndexB = Integer.reverse(1610612736);
   private static long errSeedB = Long.reverse(-1101283511417346116L);
   /**
    * 0xE0000000 reversed sets bits 0 to 2, giving 7 for getName.
    */
   private static int tagIndex = Integer.reverse(-536870912);
   private static long tagSeedA = Long.reverse(-2686550580251760708L);
   private static long tagSeedB = Long.reverse(3026418949592973312L);
   /**
    * Reversing the lone sign bit gives 1, so flagR and flagS below both start at 1, while
    * flagEquals is 0.
    */
   private static int flagR = Integer.reverse(Integer.MIN_VALUE);
   private static int flagS = Integer.reverse(Integer.MIN_VALUE);
   private static int flagEquals = Integer.reverse(0);
   /**
    * Integer.reverse(2^28) is 8, and the shift pair below also yields 8 (4 >>> 31 is 0, 4 << 1 is
    * 8). Both tables therefore hold entries 0 to 7, matching the eight indexes above.
    */
   private static int decryptedCount = Integer.reverse(268435456);
   private static int encryptedCount = 4 >>> 159 | 4 << -159;
   private static String[] decryptedStrings = new String[decryptedCount];
   private static long keyMidPart;
   private static String[] encryptedStrings = new String[encryptedCount];
   /**
    * May be null, in which case getName8 falls back to table entry 2.
    */
   public final String name;

   // Decrypts the string at the given index on first use and caches it.
   private static String a(int index, long seedL) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The seed is folded with two constants into the 64-bit key; callers pass either one seed or
      // the XOR of two, and only that combined value matters here.
      long key = seedL ^ 84L ^ 0x5fe24582d11015cbL;
      // The cache is keyed by index alone, so once an entry is filled, a later call with any other
      // seed returns the first text. The index must lie in 0 to 7 or the array access throws.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            // Cipher and key factory are looked up by names held as byte arrays. A lookup failure
            // becomes an unchecked RuntimeException, while key, padding and block-size errors
            // below stay declared checked exceptions.
            cipher = Cipher.getInstance(
               new String(
                  new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8
               )
            );
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(
               StringDecoder16.A(
                  "\u019a\u01a7\u01a6\u0169\u01a9\u01a5\u01a0\u01a9\u01b4\u01a3\u0170\u01a3\u01b1\u01b8\u01ae\u01a8\u01b6\u01bc\u0178\u01ad\u01ac\u01bc\u01c1\u01b1\u01b7\u01b1\u0180\u01c0\u01b5\u01c8\u0184\u051d\u051e\u0515\u051a\u0522\u04ef\u051e\u04f0\u0504\u0525\u04fb\u04f5",
                  (byte)92,
                  65
               )
            );
         }

         // Key bytes are the long's bytes, most significant first.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));
         for (int i = 1; i < 8; i++) {
            // Shifting left by i*8 drops the i higher bytes and >>> 56 brings the next byte down;
            // for example i = 1 takes bits 55 to 48, and the byte cast keeps those eight bits.
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec reads the eight key bytes, and the IV is a
         // freshly allocated eight-byte array.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The stored entry must be valid Base64, or the decoder throws IllegalArgumentException
         // before any decryption; the decrypted bytes are read as UTF-8.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   @Override
   public int getTagId() {
      // Never returns: joins entries 5 and 6 around getName8 and throws the result as an Error, so
      // any caller asking for the id gets an unchecked failure.
      throw new Error(callTagHead(errIndexA & errMaskA, errSeedA) + this.getName8() + callTagTail(errIndexB, errSeedB));
   }

   @Override
   public boolean hasFlagR() {
      // flagR is initialized to 1, so this starts out true.
      return flagR != 0;
   }

   @Override
   public boolean hasFlagS() {
      // flagS is initialized to 1, so this starts out true.
      return flagS != 0;
   }

   @Override
   public boolean equals(Object obj) {
      return flagEquals != 0;
   }

   public ErrorTag(String name) {
      this.name = name;
   }

   @Override
   public String getPrefix() {
      // Same result as getName8, so a null name yields table entry 2.
      return this.getName8();
   }

   @Override
   public String getValue() {
      // Joins entry 3, the effective name and char code 34; valueIndex & valueMask is just 3
      // because the mask is -1.
      return callValue(valueIndex & valueMask, valueSeed) + this.getName8() + (char)valueChar;
   }

   @Override
   public String getName() {
      // Does not read the name field; returns entry 7 with the seed formed by XORing the two tag
      // seeds.
      return callTag(tagIndex, tagSeedA ^ tagSeedB);
   }

   public String getName8() {
      // A non-null name wins, and only a null name triggers decryption of entry 2.
      return this.name != null ? this.name : callName(nameIndex & nameMask, nameSeed);
   }

   public String getDescription() {
      // Entry 4, with the seed formed by XORing descSeedA and descSeedB.
      return callDescription(descIndex, descSeedA ^ descSeedB);
   }

   @Override
   public void write(DataOutputStream stream) {
      // Always throws before anything is written to the stream; the message is entries 0 and 1
      // around getName8.
      throw new RuntimeException(callWriteHead(writeIndex, writeSeedA ^ writeSeedB) + this.getName8() + callWriteTail(tailIndex, tailSeedA ^ tailSeedB));
   }

   // Bootstrap that binds each call site to the string decryption method.
   private static Object c(MethodHandles.Lookup caller, String dynamicMethodName, MethodType dynamicMethodType) {
      try {
         // The method name and descriptor are built from encoded data; asType adapts the found
         // handle to the requested type, which the MutableCallSite keeps as its target.
         // dynamicMethodName is used only in the failure message.
         return new MutableCallSite(
            caller.findStatic(
                  ErrorTag.class,
                  new String(new byte[]{97}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(
                     StringDecoderD2.E(
                        "\u051c\u053e\u0540\u0520\u0544\u0563\u055b\u0571\u055d\u052c\u056a\u0560\u056e\u0568\u0531\u0556\u0578\u0577\u056f\u0575\u056f\u0544",
                        (byte)56,
                        69
                     ),
                     ErrorTag.class.getClassLoader()
                  )
               )
               .asType(dynamicMethodType)
         );
      } catch (Exception e) {
         // Any lookup or adaptation failure is wrapped with the requested name and type appended,
         // keeping the original exception as the cause.
         throw new RuntimeException(
            StringDecoderA3.A("\u0152\u015f\u015e\u0121\u0161\u015d\u0158\u0161\u016c\u015b\u0128\u015b\u0169\u0170\u0166\u0160\u016e\u0174\u0130\u0165\u0164\u0174\u0179\u0169\u016f\u0169\u0138\u0178\u016d\u0180\u013c\u04d5\u04d6\u04cd\u04d2\u04da\u04a7\u04d6\u04a8\u04bc\u04dd\u04b3\u04ad\u0154", (byte)56, 65)
               + dynamicMethodName
               + ConfigTextDecoder.E("\u052e", (byte)56, 69)
               + dynamicMethodType.toString(),
            e
         );
      }
   }

   /**
    * Runs once from the static block, after the static array fields above have been created,
    * because static initializers execute in textual order.
    */
   private static void initConstants() {
      try {
         keyMidPart = 4460427358573096283L;
         long key = keyMidPart ^ 0x5fe24582d11015cbL;
         Cipher cipher = Cipher.getInstance(
            new String(
               new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103},
               StandardCharsets.UTF_8
            )
         );
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int caseCount = 1;

         // Fills the encrypted string table; only the first case runs.
         for (int step = 0; step < caseCount; step++) {
            switch (step) {
               case 0:
                  // Each entry is stored as its helper returns it, and a later Base64-decodes and
                  // decrypts it under the same index.
                  encryptedStrings[0] = StringDecoder13.A(
                     "\u01ab\u01ed\u01c3\u01a9\u01ad\u01c1\u01b4\u01f4\u01e6\u01c6\u01c5\u01b5\u01eb\u01d2\u01ce\u01f4\u01c0\u01ba\u01d2\u01d7\u01cf\u01c5\u01cf\u01e4\u01db\u01e2\u01e9\u01ca\u01c3\u020a\u01e6\u01e5\u0206\u01fc\u0207\u020e\u01c6\u0215\u01d2\u01e0\u01d0\u01e8\u01d7\u01ec\u01f3\u01d9\u020f\u01fe\u01f0\u020d\u01dd\u0218\u0205\u0202\u0200\u01f6\u021c\u0223\u01f7\u01dd\u0200\u01f5\u0206\u0221",
                     (byte)124,
                     65
                  );
                  encryptedStrings[1] = StringDecoder12.D("\u059f\u056d\u057a\u05a3\u055e\u059c\u0575\u0560\u0582\u0581\u05a6\u0571", (byte)124, 68);
                  encryptedStrings[2] = StringDecoder12.F("\u05a9\u059c\u057f\u058a\u0589\u05a3\u05a4\u0574\u0593\u05b0\u05b5\u0580", (byte)124, 70);
                  encryptedStrings[3] = ErrorMessageDecoder.B("\u01a7\u01dc\u01ab\u01ec\u01cc\u01d3\u01e8\u01d2\u01d6\u01e5\u01f8\u01bf", (byte)124, 66);
                  encryptedStrings[4] = StringDecoder5.F(
                     "\u05b1\u0585\u05a9\u0581\u0572\u0582\u05ab\u05b2\u0578\u0575\u0573\u0577\u05b5\u058e\u059b\u058f\u05b4\u057b\u05ad\u05c0\u05be\u05c4\u058b\u058c",
                     (byte)124,
                     70
                  );
                  encryptedStrings[5] = StringDecoderC.D(
                     "\u055d\u059f\u0575\u055b\u055f\u0573\u0566\u05a6\u0598\u0578\u0577\u0567\u059d\u0584\u0580\u05a6\u0572\u056c\u0584\u0589\u0581\u0577\u0581\u0596\u058d\u0594\u059b\u057c\u0575\u05bc\u0598\u0597\u05b8\u05ae\u05b9\u05c0\u0578\u05c7\u0584\u0592\u0582\u059a\u0589\u059e\u05a5\u058b\u05c1\u05b0\u05a2\u05bf\u058f\u05ca\u05b7\u05b4\u05b2\u05a8\u05ce\u05d5\u05a9\u058f\u05b2\u05a7\u05b8\u05d3",
                     (byte)124,
                     68
                  );
                  encryptedStrings[6] = StringDecoder15.F("\u05ae\u057c\u0589\u05b2\u056d\u05ab\u0584\u056f\u0591\u0590\u05b5\u0580", (byte)124, 70);
                  encryptedStrings[7] = ConfigTextDecoder.B(
                     "\u01f0\u01c4\u01e8\u01c0\u01b1\u01c1\u01ea\u01f1\u01b7\u01b4\u01b2\u01b6\u01f4\u01cd\u01da\u01ce\u01f3\u01ba\u01ec\u01ff\u01fd\u0203\u01ca\u01cb",
                     (byte)124,
                     66
                  );
                  break;
               case 1:
                  encryptedStrings[0] = StringDecoderD2.C(
                     "\u055d\u059f\u0575\u055b\u055f\u0573\u0566\u05a6\u0598\u0578\u0577\u0567\u059d\u0584\u0580\u05a6\u0572\u056c\u0584\u0589\u0581\u0577\u0581\u0596\u058d\u0594\u059b\u057c\u0575\u05bc\u0598\u0597\u05b8\u05ae\u05b9\u05c0\u0578\u05c7\u0584\u0592\u0582\u059a\u0589\u059e\u05a5\u058b\u05c1\u05b0\u05a2\u05bf\u058f\u05ca\u05b7\u05b5\u05aa\u058b\u0593\u05aa\u05a4\u05cf\u05a7\u05dc\u05b0\u05c2",
                     (byte)124,
                     67
                  );
                  encryptedStrings[1] = StringDecoderA2.E("\u057a\u05b3\u056e\u059f\u056b\u0568\u059f\u0584\u0590\u05af\u057a\u0580", (byte)124, 69);
                  encryptedStrings[2] = StringDecoder.D("\u056a\u0576\u057e\u057b\u0578\u055f\u0564\u0573\u0599\u05a6\u058c\u0571", (byte)124, 68);
                  encryptedStrings[3] = StringDecryptorD.A("\u01ab\u01d2\u01c0\u01ce\u01aa\u01b2\u01c1\u01cb\u01f7\u01b8\u01e4\u01bf", (byte)124, 65);
                  encryptedStrings[4] = StringDecoder2.B(
                     "\u01f0\u01c4\u01e8\u01c0\u01b1\u01c1\u01ea\u01f1\u01b7\u01b4\u01b1\u01b1\u01fb\u01e9\u01c9\u01c9\u01df\u01f4\u01cc\u01bb\u01ec\u01cd\u01ca\u01cb",
                     (byte)124,
                     66
                  );
                  encryptedStrings[5] = StringDecoder1.C(
                     "\u055d\u059f\u0575\u055b\u055f\u0573\u0566\u05a6\u0598\u0578\u0577\u0567\u059d\u0584\u0580\u05a6\u0572\u056c\u0584\u0589\u0581\u0577\u0581\u0596\u058d\u0594\u059b\u057c\u0575\u05bc\u0598\u0597\u05b8\u05ae\u05b9\u05c0\u0578\u05c7\u0584\u0592\u0582\u059a\u0589\u059e\u05a5\u058b\u05c1\u05b0\u05a2\u05bf\u058f\u05ca\u05b7\u05c2\u05a4\u05c9\u05ae\u059a\u0598\u05cd\u05c9\u05ac\u05be\u05b3",
                     (byte)124,
                     67
                  );
                  encryptedStrings[6] = StringDecoderF.E("\u0591\u059c\u058c\u056d\u058e\u0581\u0592\u05b1\u05b1\u057a\u058b\u0580", (byte)124, 69);
                  encryptedStrings[7] = CipherStringsTheta.C(
                     "\u05a2\u0576\u059a\u0572\u0563\u0573\u059c\u05a3\u0569\u0566\u0564\u05ab\u0586\u05af\u0569\u057a\u0568\u0590\u05a7\u057f\u05a5\u057f\u057c\u057d",
                     (byte)124,
                     67
                  );
                  break;
               case 2:
                  encryptedStrings[0] = CipherStringsTheta.E("\u0569\u05a5\u05a0\u05b1\u0596\u059e\u05a6\u058a\u05ac\u0571\u059b\u0580", (byte)124, 69);
                  break;
               case 4:
                  encryptedStrings[0] = StringDecoderC.B("\u01c6\u01c6\u01ec\u01ab\u01ea\u01e8\u01e0\u01f2\u01eb\u01f6\u01e8\u01bf", (byte)124, 66);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Any failure leaves unchanged through rethrow; a non-Error thrown during class
         // initialization is wrapped by the JVM in ExceptionInInitializerError.
         throw rethrow(thrown);
      }
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static String callValue(int index, long seed) {
      // Slot 0 of cells. The first caller links the site, and keep makes every racing caller use
      // whichever CallLinkage was stored first. A LinkageError is cached too, so later calls
      // rethrow it from get instead of relinking.
      CallLinkage linked = CallLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(
               0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = CallLinkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the call's static type to be exactly (int, long) String, which the
         // String cast and the int and long arguments supply. Changing either raises
         // WrongMethodTypeException; anything the target throws leaves unchanged through pass.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Slot 1 holds the handle to c, shared by every site. Reflective lookup failures are turned
      // into the matching LinkageError by failure and cached like other failures.
      CallLinkage linked = CallLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(
               1,
               MethodHandles.lookup()
                  .findStatic(
                     ErrorTag.class,
                     "c",
                     bootstrapType()
                  ),
               null
            );
         } catch (ReflectiveOperationException error) {
            linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Matches c exactly, (Lookup, String, MethodType) returning Object, as findStatic requires.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * The type each call site must end up with; CallLinkage.site compares the produced target's
    * type against it.
    */
   private static MethodType stringSiteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same pattern as callValue, on slot 2; the name string passed to the bootstrap only appears in
    * its failure message.
    */
   private static String callName(int index, long seed) {
      CallLinkage linked = CallLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(
               2,
               CallLinkage.site(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "\u3e80",
                  stringSiteType()
               ),
               null
            );
         } catch (LinkageError error) {
            linked = CallLinkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Same pattern on slot 3, used for the head of the write message.
    */
   private static String callWriteHead(int index, long seed) {
      CallLinkage linked = CallLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(
               3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = CallLinkage.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Slot 4; differs from the head helpers only in the name string handed to the bootstrap.
    */
   private static String callWriteTail(int index, long seed) {
      CallLinkage linked = CallLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(
               4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = CallLinkage.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Slot 5, used for the head of the getTagId message.
    */
   private static String callTagHead(int index, long seed) {
      CallLinkage linked = CallLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(
               5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = CallLinkage.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Slot 6, with the same name string as callWriteTail.
    */
   private static String callTagTail(int index, long seed) {
      CallLinkage linked = CallLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(
               6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = CallLinkage.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Slot 7, serving getName.
    */
   private static String callTag(int index, long seed) {
      CallLinkage linked = CallLinkage.cells.get(7);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(
               7, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = CallLinkage.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   /**
    * Slot 8, serving getDescription.
    */
   private static String callDescription(int index, long seed) {
      CallLinkage linked = CallLinkage.cells.get(8);
      if (linked == null) {
         try {
            linked = CallLinkage.keep(
               8, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = CallLinkage.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallLinkage.pass(thrown);
      }
   }

   static {
      // Runs after every static field initializer above, so both string tables are allocated
      // before they are filled.
      initConstants();
   }

   // Lazily linked call site or bootstrap handle, or the error raised while linking it.
   private static final class CallLinkage {
      /**
       * Nine slots: slot 1 for the bootstrap handle, and slots 0 and 2 to 8 for the eight call
       * sites, one per helper.
       */
      static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(9);
      final Object value;
      final LinkageError error;

      CallLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallLinkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet only succeeds on an empty slot, so the first stored result, success or
         // failure, is kept and returned to all callers.
         cells.compareAndSet(cell, null, new CallLinkage(value, error));
         return (CallLinkage)cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // A stored linkage failure is thrown again on each use rather than retried.
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // The arguments are (lookup, name, type), so arguments[2] is the call type that the
            // produced target must equal.
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            // Any non-Error, including the ClassCastException and WrongMethodTypeException raised
            // above, is wrapped in BootstrapMethodError.
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // Runs the bootstrap only when it takes at least two parameters and the first is a
            // Lookup, then passes the result through an identity handle for the class in
            // arguments[2].
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke((Object)bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as-is.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            // Defaults to IncompatibleClassChangeError; the three instanceof checks replace it
            // with the matching error for access, missing-method or missing-field failures.
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // The cause is the original's own cause when present, otherwise the exception itself.
            error.initCause((Throwable)(thrown.getCause() == null ? thrown : thrown.getCause()));
            return error;
         }
      }

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}
