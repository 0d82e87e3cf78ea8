/*
 * Represents an NBT tag that wraps a possibly null text and builds all of its fixed strings by
 * decrypting Base64 entries from a static eight-slot table. The static block computes small slot
 * indexes, allocates the tables, and fills encodedTexts through initTables before any instance
 * method can run. Each getter passes a slot index and a combined key to a decodeSite method, which
 * links a MutableCallSite once through bootstrap method c and then calls a(int, long). a decrypts
 * the slot with a DES key derived from that key and caches the plain text in decodedCache. Link
 * results and linkage errors are stored in the nine AtomicReferenceArray cells of CallSiteLinkage.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.TextUnmasker;
import com.prisarel.antibot.StringUnscrambler;
import com.prisarel.antibot.CharDecoder;
import com.prisarel.antibot.StringRestorer;
import com.prisarel.antibot.TextDecoder;
import com.prisarel.antibot.ErrorStrings;
import com.prisarel.antibot.MessageDecoder;
import com.prisarel.antibot.LiteralDecoder;
import com.prisarel.antibot.ConstantDecoder;
import com.prisarel.antibot.ConfigStrings;
import com.prisarel.antibot.StringDecoder;
import com.prisarel.antibot.EncodedText;
import com.prisarel.antibot.ObscuredStrings;
import com.prisarel.antibot.StringCodec;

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

public class ErrorPacket extends NbtTag {

  /**
   * Each ...Index field, after its mask where one is applied, selects one of the eight table
   * slots: write uses 0 and 1, getText 2, getValueText 3, getLabel 4, typeId 5 and 6, getTypeName
   * 7. The paired long fields are XORed together, or passed alone, to form the key argument of a.
   */
  private static int writeErrorSuffixIndex;
  private static long seedHigh;
  private static int defaultTextIndex;
  private static long defaultSeed;
  private static long defaultKey;
  private static int typeErrorSuffixIndex;
  private static long typeErrorSuffixKey;
  private static long typeErrorSuffixMask;
  private static int suffixChar;

  /**
   * May be null; getText then substitutes the text decrypted from slot 2.
   */
  public final String text;
  private static int typeNameIndex;
  private static long typeNameKey;
  private static long typeNameMask;
  private static long writeErrorKey;
  /**
   * Both initializers run before the static block because they come first in the source. zeroKey
   * is 0, and rotating all ones gives all ones, so negOne is -1 and zeroKey & negOne selects slot
   * 0.
   */
  private static int zeroKey = Integer.reverse(0);
  private static int negOne = -1 >>> 142 | -1 << ~142 + 1;
  private static long typeErrorKey;
  private static int valueTextIndex;
  private static long valueTextKey;

  private static long valueTextMask;
  private static int tableSize;
  private static int cacheSize;
  private static int labelIndex;
  private static int labelIndexMask;
  private static long labelKey;
  private static int typeErrorIndex;
  private static int typeErrorIndexMask;
  private static int compoundFlag;
  private static int namedFlag;
  private static int equalsFlag;

  static {
    // Integer.reverse(Integer.MIN_VALUE) moves bit 31 to bit 0, so writeErrorSuffixIndex is 1.
    writeErrorKey = Long.reverse(-5269203478758260449L);
    writeErrorSuffixIndex = Integer.reverse(Integer.MIN_VALUE);
    seedHigh = Long.reverse(-5269203478758260449L);
    // 0x40000000 has only bit 30 set; reversing moves it to bit 1, giving slot 2.
    defaultTextIndex = Integer.reverse(0x40000000);
    defaultSeed = Long.reverse(-5845664231061683937L);
    defaultKey = Long.reverse(1729382256910270464L);
    // Shift distances are taken mod 32, so this is a rotate right by 23: 25165824 is 0x1800000,
    // >>> 23 gives 3 and << 9 pushes both bits out, so valueTextIndex is 3.
    valueTextIndex = (25165824 >>> 119 | 25165824 << -119) & ~0;
    valueTextKey = Long.reverse(-5845664231061683937L);
    valueTextMask = Long.reverse(1729382256910270464L);
    suffixChar = Integer.reverse(1140850688);
    // 33554432 is 2^25; >>> 23 gives 4 and << 9 overflows to 0, so labelIndex is 4, and
    // labelIndexMask is reverse(-1) = -1.
    labelIndex = 33554432 >>> 87 | 33554432 << -87;
    labelIndexMask = Integer.reverse(-1);
    labelKey = Long.reverse(-5269203478758260449L);
    // 10485760 is 0xA00000; >>> 21 gives 5 and << 11 overflows to 0, so typeErrorIndex is 5,
    // masked with -1.
    typeErrorIndex = (10485760 >>> 181 | 10485760 << -181) & ~0;
    typeErrorIndexMask = (-1 >>> 185 | -1 << -185) & ~0;
    typeErrorKey = Long.reverse(-5269203478758260449L);
    // -0x7fffffff is 0x80000001; >>> 30 gives 2 and << 2 gives 4, so typeErrorSuffixIndex is 6.
    typeErrorSuffixIndex = -0x7fffffff >>> 94 | -0x7fffffff << -94;
    typeErrorSuffixKey = Long.reverse(-5845664231061683937L);
    typeErrorSuffixMask = Long.reverse(1729382256910270464L);
    // -536870912 is 0xE0000000; reversing its top three bits gives 7.
    typeNameIndex = Integer.reverse(-536870912);
    typeNameKey = Long.reverse(-5845664231061683937L);
    typeNameMask = Long.reverse(1729382256910270464L);
    // compoundFlag and namedFlag become 1 and equalsFlag becomes 0, which fixes the results of
    // isCompound, isNamed and equals.
    compoundFlag = Integer.reverse(Integer.MIN_VALUE);
    namedFlag = Integer.reverse(Integer.MIN_VALUE);
    equalsFlag = (0 >>> 45 | 0 << -45) & ~0;
    // 268435456 is 2^28, reversed to 2^3 = 8; 0x2000 rotated right by 10 is also 8, so both tables
    // hold slots 0 to 7.
    cacheSize = Integer.reverse(268435456);
    tableSize = 0x2000 >>> 170 | 0x2000 << -170;
    // Both arrays must exist before initTables writes into encodedTexts and before a reads
    // decodedCache; moving these lines after initTables would fail with a NullPointerException.
    decodedCache = new String[cacheSize];
    encodedTexts = new String[tableSize];
    initTables();
  }

  /**
   * No check is made on text; null is accepted and handled by getText.
   */
  public ErrorPacket(String text) {
    this.text = text;
  }

  @Override
  public String getValueText() {
    // Joins the decrypted slot 3 text, getText and suffixChar cast to a char, so it shows the
    // default text when text is null.
    return decodeSite0(valueTextIndex, valueTextKey ^ valueTextMask) + getText() + (char) suffixChar;
  }

  @Override
  public int typeId() {
    // Never returns an id; every call throws an Error whose message is slot 5, the text and slot
    // 6.
    throw new Error(decodeSite1(typeErrorIndex & typeErrorIndexMask, typeErrorKey) + getText()
        + decodeSite2(typeErrorSuffixIndex, typeErrorSuffixKey ^ typeErrorSuffixMask));
  }

  public String getText() {
    // The default from slot 2 is decrypted on first use only, then read from decodedCache.
    return text != null ? text : decodeSite3(defaultTextIndex, defaultSeed ^ defaultKey);
  }

  @Override
  public String getTypeName() {
    // Always the decrypted slot 7 text, independent of this instance.
    return decodeSite4(typeNameIndex, typeNameKey ^ typeNameMask);
  }

  @Override
  public void write(DataOutputStream stream) {
    // Writes nothing to the stream; every call throws a RuntimeException built from slots 0 and 1
    // around the text.
    throw new RuntimeException(decodeSite5(zeroKey & negOne, writeErrorKey) + getText()
        + decodeSite6(writeErrorSuffixIndex, seedHigh));
  }

  @Override
  public boolean isNamed() {
    // namedFlag is 1, so this always returns true.
    return namedFlag != 0;
  }

  @Override
  public boolean equals(Object o) {
    // equalsFlag is 0, so this returns false for every argument, including this object itself.
    return equalsFlag != 0;
  }

  /**
   * Returns the decrypted slot 4 text.
   */
  public String getLabel() {
    return decodeSite7(labelIndex & labelIndexMask, labelKey);
  }

  @Override
  public String getKeyName() {
    // The key name is the same value as getText, default included.
    return getText();
  }

  @Override
  public boolean isCompound() {
    // compoundFlag is 1, so this always returns true.
    return compoundFlag != 0;
  }

  /**
   * Holds Base64 cipher text per slot, filled by initTables; decodedCache holds the matching plain
   * text once a has decrypted it.
   */
  private static String[] encodedTexts;
  private static String[] decodedCache;
  /**
   * Assigned inside initTables and XORed there with the same constant that a also uses.
   */
  private static long cipherKey;

  // Fills the table of encrypted strings that a(int, long) decrypts on demand.
  private static void initTables() {
    try {
      // The key bits come from XORing cipherKey with the constant, the same step a performs on its
      // key argument.
      cipherKey = -540085616187013259L;
      long keyBits = cipherKey ^ 0xb8d87a0d9a81af0dL;
      Cipher cipher = Cipher.getInstance(new String(
          new byte[] {
              (byte) (18 + 50),
              (byte) (40 + 29),
              (byte) (20 + 63),
              (byte) (25 + 22),
              (byte) (54 + 13),
              (byte) (37 + 29),
              (byte) (32 + 35),
              (byte) (25 + 22),
              (byte) (69 + 11),
              (byte) (50 + 25),
              (byte) (28 + 39),
              (byte) (60 + 23),
              (byte) (27 + 26),
              (byte) (67 + 13),
              97,
              (byte) (57 + 43),
              100,
              (byte) (47 + 58),
              (byte) (40 + 70),
              (byte) (83 + 20)
          },
          StandardCharsets.UTF_8));

      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(
          new byte[] {
              (byte) (90 - 22),
              (byte) (169 - 100),
              (byte) (116 - 33)
          },
          StandardCharsets.UTF_8));

      byte[] keyBytes = new byte[8];
      // Splits keyBits into eight bytes, most significant first; each later step shifts the wanted
      // byte to the top and then down to the low eight bits.
      keyBytes[0] = (byte) (keyBits >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (keyBits << (i * 8) >>> 56);
      }

      // Mode 2 is Cipher.DECRYPT_MODE.
      cipher.init(
          2,
          keyFactory.generateSecret(new DESKeySpec(keyBytes)),
          new IvParameterSpec(new byte[8]));

      // With count at 1 the loop runs once, with idx 0, and case 0 writes all eight slots.
      int count = 1;
      for (int idx = 0; idx < count; idx++) {
        switch (idx) {
          case 0:
            // a later Base64-decodes each stored value, so each helper's result has to be valid
            // Base64 text for that slot.
            encodedTexts[0] = ConfigStrings.decipher(
                "\u056a\u0558\u059f\u058d\u058f\u057e\u0596\u0591\u0583\u0587\u0560\u056a\u0567\u05a6\u0576\u058a\u058a\u05ae\u057f\u05b1\u057b\u05a4\u0567\u05b7\u05a6\u05a9\u058b\u05a5\u0589\u058e\u0593\u05b9\u05b0\u0591\u059d\u05bc\u059e\u0599\u059b\u0580\u0591\u0593\u05c4\u0594\u059f\u057e\u05bf\u05c0\u05c2\u059a\u05b9\u059f\u05b3\u05ce\u05a7\u0593\u05c2\u05ca\u05aa\u05a6\u05cf\u059c\u0594\u05b8",
                (byte) (254 - 148),
                (byte) (143 - 73));
            encodedTexts[1] = StringCodec.decode(
                "\u0183\u01cd\u01b6\u01ca\u01bc\u01a8\u019d\u01a2\u01c3\u01c6\u01cc\u019b",
                (byte) (233 - 127),
                (byte) (159 - 93));
            encodedTexts[2] = MessageDecoder.restore(
                "\u0574\u058c\u0570\u055e\u05a3\u05a2\u0585\u0572\u05a5\u0597\u05a3\u056e",
                (byte) (241 - 135),
                69);
            encodedTexts[3] = StringCodec.unscramble(
                "\u0545\u0540\u054e\u054e\u0564\u055a\u054d\u0563\u0573\u0567\u0560\u053b",
                (byte) (201 - 95),
                (byte) (152 - 85));
            encodedTexts[4] = StringDecoder.unscramble(
                "\u0561\u0539\u0564\u052e\u0545\u056a\u0546\u0566\u0526\u052f\u0549\u054c\u0544\u056b\u0537\u054d\u0549\u0537\u0571\u057f\u055b\u0549\u0546\u0547",
                (byte) (192 - 86),
                (byte) (245 - 178));
            encodedTexts[5] = StringRestorer.decode(
                "\u0197\u0185\u01cc\u01ba\u01bc\u01ab\u01c3\u01be\u01b0\u01b4\u018d\u0197\u0194\u01d3\u01a3\u01b7\u01b7\u01db\u01ac\u01de\u01a8\u01d1\u0194\u01e4\u01d3\u01d6\u01b8\u01d2\u01b6\u01bb\u01c0\u01e6\u01dd\u01be\u01ca\u01e9\u01cb\u01c6\u01c8\u01ad\u01be\u01c0\u01f1\u01c1\u01cc\u01ab\u01ec\u01ed\u01ef\u01c7\u01e6\u01cc\u01e0\u01fb\u01d4\u01c0\u01ef\u01f7\u01d7\u01d3\u01fc\u01c9\u01c1\u01e5",
                (byte) (144 - 38),
                (byte) (167 - 101));
            encodedTexts[6] = CharDecoder.decipher(
                "\u0556\u05a0\u0589\u059d\u058f\u057b\u0570\u0575\u0596\u0599\u059f\u056e",
                (byte) (247 - 141),
                (byte) (151 - 81));
            encodedTexts[7] = ObscuredStrings.unscramble(
                "\u0561\u0539\u0564\u052e\u0545\u056a\u0546\u0566\u0526\u052f\u0549\u054c\u0544\u056b\u0537\u054d\u0549\u0537\u0571\u057f\u055b\u0549\u0546\u0547",
                (byte) (222 - 116),
                67);
            break;

          case 1:
            encodedTexts[0] = StringUnscrambler.decipher(
                "\u056a\u0558\u059f\u058d\u058f\u057e\u0596\u0591\u0583\u0587\u0560\u056a\u0567\u05a6\u0576\u058a\u058a\u05ae\u057f\u05b1\u057b\u05a4\u0567\u05b7\u05a6\u05a9\u058b\u05a5\u0589\u058e\u0593\u05b9\u05b0\u0591\u059d\u05bc\u059e\u0599\u059b\u0580\u0591\u0593\u05c4\u0594\u059f\u057e\u05bf\u05c0\u05c2\u059a\u05b9\u059f\u05b3\u05c2\u05a4\u05ce\u05ae\u05d5\u05c4\u05cb\u05ba\u0599\u05d2\u05d5",
                (byte) (229 - 123),
                (byte) (175 - 105));
            encodedTexts[1] = ConstantDecoder.decode(
                "\u019a\u01ca\u018e\u0199\u01bb\u01ab\u0192\u01c3\u0193\u01d5\u018d\u019b",
                (byte) (199 - 93),
                (byte) (127 - 61));
            encodedTexts[2] = TextDecoder.unmask(
                "\u0565\u0526\u052b\u0539\u0528\u0567\u0567\u054b\u054f\u0530\u0531\u053b",
                (byte) (192 - 86),
                (byte) (204 - 136));
            encodedTexts[3] = TextDecoder.unmask(
                "\u054c\u0538\u0565\u052a\u0566\u0567\u056c\u0574\u0552\u0547\u0568\u053b",
                (byte) (181 - 75),
                (byte) (42 + 26));
            encodedTexts[4] = EncodedText.restore(
                "\u0594\u056c\u0597\u0561\u0578\u059d\u0579\u0599\u0559\u0562\u057a\u0566\u0580\u059f\u058e\u0596\u0566\u056d\u057e\u05b3\u059f\u05b2\u0579\u057a",
                (byte) (149 - 43),
                69);
            encodedTexts[5] = TextUnmasker.decipher(
                "\u056a\u0558\u059f\u058d\u058f\u057e\u0596\u0591\u0583\u0587\u0560\u056a\u0567\u05a6\u0576\u058a\u058a\u05ae\u057f\u05b1\u057b\u05a4\u0567\u05b7\u05a6\u05a9\u058b\u05a5\u0589\u058e\u0593\u05b9\u05b0\u0591\u059d\u05bc\u059e\u0599\u059b\u0580\u0591\u0593\u05c4\u0594\u059f\u057e\u05bf\u05c0\u05c2\u059a\u05b9\u059f\u05b3\u05c2\u05a5\u0590\u059f\u05ce\u05ad\u05b8\u05a9\u0594\u05dd\u05c6",
                (byte) (186 - 80),
                (byte) (127 - 57));
            encodedTexts[6] = StringDecoder.unmask(
                "\u0549\u0567\u055f\u0544\u0548\u055c\u0549\u055d\u0542\u0565\u0535\u053b",
                (byte) (169 - 63),
                68);
            encodedTexts[7] = StringCodec.reveal(
                "\u01c1\u0199\u01c4\u018e\u01a5\u01ca\u01a6\u01c6\u0186\u018f\u01a9\u01c8\u01d0\u0191\u0197\u0195\u01bc\u01c8\u01ac\u01c8\u01e0\u01b9\u01a6\u01a7",
                (byte) (248 - 142),
                (byte) (180 - 115));
            break;

          case 2:
            encodedTexts[0] = ConstantDecoder.restore(
                "\u0576\u0595\u0599\u05a3\u0570\u057c\u058e\u0572\u0567\u0562\u0593\u05a9\u057e\u058c\u056d\u057f\u05a0\u05af\u059b\u059d\u056f\u058c\u0579\u057a",
                (byte) (212 - 106),
                (byte) (237 - 168));
            break;

          case 4:
            encodedTexts[0] = LiteralDecoder.unmask(
                "\u0529\u056e\u052e\u0566\u0542\u0530\u052e\u0547\u0545\u0548\u0568\u0576\u0534\u0559\u0546\u0543\u0573\u0569\u0559\u0553\u0540\u054d\u0551\u0576\u0554\u0561\u057f\u0584\u0542\u0588\u0584\u057b",
                (byte) (185 - 79),
                68);
            break;

          default:
            break;
        }
      }

    } catch (Throwable ex) {
      // Any failure, checked or not, leaves the static initializer, so the class fails to
      // initialize.
      throw rethrow(ex);
    }
  }

  /**
   * T is inferred as RuntimeException at the call site, and the erased cast does nothing, so
   * checked exceptions escape without a throws clause; the return type only lets callers write
   * throw rethrow(ex).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  // Bootstrap for the decodeSite call sites; found by name and links each site to a(int, long).
  private static Object c(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
    try {
      // asType adapts the found handle to the requested methodType, which CallSiteLinkage.site
      // then compares with decodeSiteType. methodName is used only in the error message below.
      return new MutableCallSite(lookup.findStatic(ErrorPacket.class,
          new String(new byte[] {97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(
              StringCodec.unmask(
                  "\u0419\u043b\u043d\u041d\u0441\u0460\u0458\u046e\u045a\u0429\u0467\u045d\u046b\u0465\u042e\u0453\u0475\u0474\u046c\u0472\u046c\u0441",
                  (byte) 20,
                  68),
              ErrorPacket.class.getClassLoader()))
          .asType(methodType));
    } catch (Exception ex) {
      // The message includes the requested name and type, so a failing link can be traced to its
      // site.
      throw new RuntimeException(
          ErrorStrings.unscramble(
              "\u0454\u0461\u0460\u0423\u0463\u045f\u045a\u0463\u046e\u045d\u042a\u045d\u046b\u0472\u0468\u0462\u0470\u0476\u0432\u0467\u0466\u0476\u047b\u046b\u0471\u046b\u043a\u047a\u046f\u0482\u043e\u07d7\u07d8\u07cf\u07d4\u07dc\u07a9\u07d8\u07aa\u07be\u07df\u07b5\u07af\u0456",
              (byte) 20,
              (byte) (62 + 5))
              + methodName
              + MessageDecoder.unscramble("\u042b", (byte) 20, (byte) (127 - 60))
              + methodType.toString(),
          ex);
    }
  }

  // Decrypts the string at the given index once and caches it; found by name from c.
  private static String a(int index, long key)
      throws InvalidAlgorithmParameterException,
          InvalidKeyException,
          InvalidKeySpecException,
          BadPaddingException,
          IllegalBlockSizeException {
    // The 24 and the constant are XORed into the caller's key; the same key must arrive on every
    // call for a slot, because only the first call decrypts.
    long keyBits = key ^ 24 ^ 0xb8d87a0d9a81af0dL;

    // A slot is decrypted only while its cache entry is null; an index outside 0 to 7 fails here
    // with ArrayIndexOutOfBoundsException.
    if (decodedCache[index] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;

      try {
        cipher = Cipher.getInstance(new String(
            new byte[] {
                (byte) (67 + 1),
                (byte) (68 + 1),
                (byte) (51 + 32),
                (byte) (28 + 19),
                (byte) (44 + 23),
                (byte) (31 + 35),
                (byte) (59 + 8),
                (byte) (29 + 18),
                (byte) (5 + 75),
                (byte) (72 + 3),
                (byte) (56 + 11),
                (byte) (46 + 37),
                (byte) (27 + 26),
                (byte) (33 + 47),
                (byte) (48 + 49),
                (byte) (24 + 76),
                (byte) (80 + 20),
                (byte) (98 + 7),
                110,
                103
            },
            StandardCharsets.UTF_8));

        keyFactory =
            SecretKeyFactory.getInstance(
                new String(new byte[] {68, 69, (byte) (32 + 51)}, StandardCharsets.UTF_8));
      } catch (Exception ex) {
        // A missing cipher or key factory becomes an unchecked RuntimeException, so callers of the
        // checked method see a plain runtime failure.
        throw new RuntimeException(
            StringDecoder.unscramble(
                "\u0478\u0485\u0484\u0447\u0487\u0483\u047e\u0487\u0492\u0481\u044e\u0481\u048f\u0496\u048c\u0486\u0494\u049a\u0456\u048b\u048a\u049a\u049f\u048f\u0495\u048f\u045e\u049e\u0493\u04a6\u0462\u07fb\u07fc\u07f3\u07f8\u0800\u07cd\u07fc\u07ce\u07e2\u0803\u07d9\u07d3",
                (byte) 32,
                (byte) (209 - 142)));
      }

      // Worked example: keyBits 0x0102030405060708 gives keyBytes 01, 02, 03, 04, 05, 06, 07, 08;
      // for j = 3 the left shift by 24 brings 04 to the top and >>> 56 leaves 0x04.
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (keyBits >>> 56);
      for (int j = 1; j < 8; j++) {
        keyBytes[j] = (byte) (keyBits << (j * 8) >>> 56);
      }

      // Mode 2 is decryption, with the eight-byte IV given explicitly.
      cipher.init(
          2,
          keyFactory.generateSecret(new DESKeySpec(keyBytes)),
          new IvParameterSpec(new byte[8]));

      // Base64-decodes the slot, decrypts it and reads the bytes as UTF-8; a wrong key or a
      // corrupt entry throws BadPaddingException or IllegalBlockSizeException, and the cache entry
      // stays null.
      decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTexts[index])), StandardCharsets.UTF_8);
    }

    // Later calls for the same slot return this stored String without decrypting again.
    return decodedCache[index];
  }

  /**
   * The first call links cell 0 through bootstrapHandle and c; later calls reuse the stored site.
   * Concurrent first calls may each link, but keep stores only the first result.
   */
  private static String decodeSite0(int callSiteIndex, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeSiteType()), null);
      } catch (LinkageError error) {
        // A failed link is stored as well, so every later call rethrows the same LinkageError from
        // get.
        linked = CallSiteLinkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the exact (int, long)String type, which the cast and the primitive
      // arguments supply and which site has already checked.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(callSiteIndex, key);
    } catch (Throwable throwable) {
      // pass rethrows the target's exceptions unchanged, checked ones included.
      throw CallSiteLinkage.pass(throwable);
    }
  }

  /**
   * Cell 1 holds the handle to c, looked up once and shared by all eight decodeSite methods.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(1,
            MethodHandles.lookup().findStatic(ErrorPacket.class, "c", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // failure turns the reflective exception into a matching LinkageError so that it can be
        // cached and rethrown like other link failures.
        linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * c's signature, Lookup, String, MethodType to Object, as findStatic needs it for an exact
   * match.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameterTypes = new Class[3];
    parameterTypes[0] = MethodHandles.Lookup.class;
    parameterTypes[1] = String.class;
    parameterTypes[2] = MethodType.class;

    return MethodType.methodType(Object.class, parameterTypes);
  }

  /**
   * The (int, long)String type that c's handle is adapted to and that each invokeExact uses.
   */
  private static MethodType decodeSiteType() {
    Class<?>[] parameterTypes = new Class[2];
    parameterTypes[0] = int.class;
    parameterTypes[1] = long.class;

    return MethodType.methodType(String.class, parameterTypes);
  }

  /**
   * Same pattern as decodeSite0 on cell 2; typeId uses it for slot 5.
   */
  private static String decodeSite1(int callSiteIndex, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(callSiteIndex, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  /**
   * Cell 3; typeId uses it for the message suffix from slot 6.
   */
  private static String decodeSite2(int callSiteIndex, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decodeSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(callSiteIndex, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  /**
   * Cell 4; getText uses it for the default text from slot 2.
   */
  private static String decodeSite3(int callSiteIndex, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(callSiteIndex, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  /**
   * Cell 5; getTypeName uses it for slot 7.
   */
  private static String decodeSite4(int callSiteIndex, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(5, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(callSiteIndex, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  /**
   * Cell 6; write uses it for the message prefix from slot 0.
   */
  private static String decodeSite5(int callSiteIndex, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(6, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(callSiteIndex, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  /**
   * Cell 7; write uses it for the message suffix from slot 1.
   */
  private static String decodeSite6(int callSiteIndex, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decodeSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(7, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(callSiteIndex, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  /**
   * Cell 8; getLabel uses it for slot 4.
   */
  private static String decodeSite7(int callSiteIndex, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeSiteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(8, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(callSiteIndex, key);
    } catch (Throwable throwable) {
      throw CallSiteLinkage.pass(throwable);
    }
  }

  // Links each call site once and keeps either the result or the linkage error per cell.
  private static final class CallSiteLinkage {
    /**
     * Nine cells: 0 and 2 to 8 for the decodeSite methods, 1 for the bootstrap handle.
     */
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(9);

    /**
     * Exactly one of value and error is used: get throws error when it is set, otherwise returns
     * value.
     */
    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet keeps only the first linkage stored in a cell; a losing thread gets the
     * winner's entry back, so all callers share one result.
     */
    static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
      return cells.get(cell);
    }

    Object get() {
      if (error != null) {
        throw error;
      } else {
        return value;
      }
    }

    /**
     * Calls the bootstrap with lookup, name and type, and accepts only a CallSite whose target
     * type equals the requested type in arguments[2].
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object result = bootstrap.invokeWithArguments(arguments);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        } else {
          return result;
        }
      } catch (Error error) {
        // Errors pass through unchanged; any other throwable is wrapped in BootstrapMethodError,
        // as the JVM does for failed invokedynamic bootstraps.
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Requires a bootstrap taking at least two parameters with Lookup first, calls it, and passes
     * the result through an identity handle of the class in arguments[2], which casts the result
     * to that class.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        } else {
          return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * A cause that is already a LinkageError is returned as it is; otherwise the error type
     * follows the source, with the later checks taking precedence, and
     * IncompatibleClassChangeError when none applies.
     */
    static LinkageError failure(ReflectiveOperationException source) {
      if (source.getCause() instanceof LinkageError) {
        return (LinkageError) source.getCause();
      } else {
        LinkageError error = new IncompatibleClassChangeError(source.getMessage());
        if (source instanceof IllegalAccessException) {
          error = new IllegalAccessError(source.getMessage());
        }
        if (source instanceof NoSuchMethodException) {
          error = new NoSuchMethodError(source.getMessage());
        }
        if (source instanceof NoSuchFieldException) {
          error = new NoSuchFieldError(source.getMessage());
        }
        // The cause is the source's own cause when it has one, else the source itself.
        error.initCause(source.getCause() == null ? source : source.getCause());
        return error;
      }
    }

    /**
     * Same rethrow as ErrorPacket.rethrow: T is erased, so the original throwable leaves unchanged
     * and unwrapped.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
