/*
 * Finds, when the class loads, a Netty handler class and a setter handle for a SocketAddress field
 * in it. When isProxyAllowed is called for a connection, it stores the given remote address into
 * the first matching handler in that channel's pipeline, or logs the pipeline's handler names if
 * none matches. Class names and messages come from a table of encrypted strings. Each stringSiteN
 * method links a call site to a(int, long) once, caches it in CallSiteCell, and a decrypts and
 * caches the requested entry. The static block must fill the id fields and run loadEncodedStrings
 * before the first stringSite call, since a reads encodedStrings.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AddressGuardHandler extends ProxyProtocolGuard {

  // Operands for the encrypted string call sites and lookup indexes
  private static long separatorMask;
  private static int indexStart;
  private static long separatorKey;
  private static int separatorId;
  private static long keySeed;
  private static int firstNameSlot;
  private static int secondNameId;
  private static long secondNameMask;
  private static int missingFieldId;
  private static long lookupErrorKey;
  /**
   * Both shifts of zero give zero, so formatId is 0 and selects the first encrypted string.
   */
  private static int formatId = 0 >>> 197 | 0 << ~197 + 1;
  private static int encodedCount;
  private static int firstNameMask;
  private static int lookupErrorId;
  private static int headerId;
  private static int firstNameId;
  private static int secondNameSlot;
  private static long missingClassKey;
  private static int missingClassId;
  private static long setterErrorKey;
  /**
   * Per-id cache written by a. A slot stays null until its string is first requested, so each
   * entry is decrypted at most once per successful call.
   */
  private static String[] decodedStrings;
  private static int formatArgCount;
  private static long firstNameKey;
  /**
   * Left null when the class lookup in the static block fails. If the class is found but the field
   * or setter step fails later, it can be non-null while addressSetter is null.
   */
  private static final Class<?> handlerClass;
  private static long formatKey;
  private static long headerMask;
  private static int nameCount;
  private static long missingClassMask;
  private static int fieldIndex;
  /**
   * Base64 ciphertexts filled by loadEncodedStrings, indexed by the same ids as decodedStrings.
   */
  private static String[] encodedStrings;
  private static long secondNameKey;
  /**
   * Setter handle of shape (receiver, SocketAddress) to void. It is null if any static lookup step
   * failed, and isProxyAllowed then does nothing.
   */
  private static final MethodHandle addressSetter;
  private static int missingFieldMask;
  private static int setterErrorId;
  private static int decodedCount;
  private static long lookupErrorMask;
  private static long missingFieldKey;
  /**
   * Rotating -1 either way keeps every bit set, so formatMask is -1 and formatId & formatMask
   * leaves formatId unchanged.
   */
  private static int formatMask = -1 >>> 51 | -1 << -51;
  private static int formatArgSlot;
  private static int allowedFlag;
  private static long headerKey;

  static {
    // The int operands below are rotations, and Java takes int shift distances mod 32. For
    // example, 2048 >>> 43 shifts by 11 and gives 1, while 2048 << -43 shifts by 21, reaches 2^32
    // and drops to 0. The ids come out as 0 through 8, one for each encrypted slot.
    formatKey = Long.reverse(-8451090402836085417L);
    indexStart = Integer.reverse(0);
    separatorId = (2048 >>> 43 | 2048 << -43) & ~0;
    separatorKey = Long.reverse(9130962542418330967L);
    separatorMask = Long.reverse(-864691128455135232L);
    // Integer.reverse moves bit 31 to bit 0, giving 1, so each String.format call gets a single
    // argument.
    formatArgCount = Integer.reverse(Integer.MIN_VALUE);
    formatArgSlot = (0 >>> 134 | 0 << -134) & ~0;
    headerId = (512 >>> 200 | 512 << ~200 + 1) & ~0;
    headerKey = Long.reverse(9130962542418330967L);
    headerMask = Long.reverse(-864691128455135232L);
    // 1024 >>> 10 is 1 and 1024 << 22 overflows to 0, so allowedFlag is 1 and isProxyAllowed
    // returns true.
    allowedFlag = 1024 >>> 42 | 1024 << ~42 + 1;
    // -1879048192 has bits 31 and 28 set, so reversing it sets bits 0 and 3, giving 9 cache slots
    // to match the nine encrypted entries.
    decodedCount = Integer.reverse(-1879048192);
    // 75497472 is 2^26 + 2^23. Shifting right by 23 gives 9, and the left part overflows to 0, so
    // there are 9 encrypted slots.
    encodedCount = (75497472 >>> 55 | 75497472 << -55) & ~0;
    // 16384 >>> 13 is 2 and the left shift overflows, so classNames holds two names, at slots 0
    // and 1.
    nameCount = 16384 >>> 173 | 16384 << ~173 + 1;
    firstNameSlot = Integer.reverse(0);
    // Reversing bits 31 and 30 gives 3. firstNameMask works out to -1, so the first class name
    // comes from id 3.
    firstNameId = Integer.reverse(-1073741824);
    firstNameMask = (-1 >>> 241 | -1 << -241) & ~0;
    firstNameKey = Long.reverse(-8451090402836085417L);
    secondNameSlot = Integer.reverse(Integer.MIN_VALUE);
    // Bit 29 reversed becomes bit 2, so the second class name comes from id 4. The missing-class
    // message uses id 5, by the same reversal of bits 31 and 29.
    secondNameId = Integer.reverse(536870912);
    secondNameKey = Long.reverse(9130962542418330967L);
    secondNameMask = Long.reverse(-864691128455135232L);
    missingClassId = Integer.reverse(-1610612736);
    missingClassKey = Long.reverse(9130962542418330967L);
    missingClassMask = Long.reverse(-864691128455135232L);
    fieldIndex = 0 >>> 152 | 0 << ~152 + 1;
    // 12582912 >>> 21 is 6, so the missing-field message uses id 6. The setter error uses id 7 and
    // the lookup error uses id 8, by the same rotation.
    missingFieldId = (12582912 >>> 149 | 12582912 << ~149 + 1) & ~0;
    missingFieldMask = -1 >>> 189 | -1 << -189;
    missingFieldKey = Long.reverse(-8451090402836085417L);
    setterErrorId = 28672 >>> 76 | 28672 << ~76 + 1;
    setterErrorKey = Long.reverse(-8451090402836085417L);
    lookupErrorId = (1048576 >>> 17 | 1048576 << -17) & ~0;
    lookupErrorKey = Long.reverse(9130962542418330967L);
    lookupErrorMask = Long.reverse(-864691128455135232L);
    // Both tables must exist before loadEncodedStrings writes to them and before any stringSite
    // call reaches a.
    decodedStrings = new String[decodedCount];
    encodedStrings = new String[encodedCount];
    loadEncodedStrings();
    Field socketAddressField;
    Class<?> clazz = null;
    MethodHandle handle = null;
    try {
      String[] classNames = new String[nameCount];
      classNames[firstNameSlot] = stringSite0(firstNameId & firstNameMask, firstNameKey);
      classNames[secondNameSlot] = stringSite1(secondNameId, secondNameKey ^ secondNameMask);
      // Both decrypted names go to ReflectionBridge.findClass. A null result becomes an exception,
      // so the catch below logs it.
      clazz = ReflectionBridge.findClass(classNames);
      if (clazz == null) {
        throw new RuntimeException(stringSite2(missingClassId, missingClassKey ^ missingClassMask));
      }
      // fieldIndex is 0, so this requests the first SocketAddress-typed field that
      // ReflectionHelper.findFieldAt reports for the class.
      socketAddressField = ReflectionHelper.findFieldAt(clazz, SocketAddress.class, fieldIndex);
      if (socketAddressField == null) {
        throw new RuntimeException(
            stringSite3(missingFieldId & missingFieldMask, missingFieldKey)
                + clazz.getCanonicalName());
      }
      try {
        // unreflectSetter yields a handle taking the owning instance and a SocketAddress. An
        // access failure is rethrown with its cause kept.
        handle = MethodHandles.lookup().unreflectSetter(socketAddressField);
      } catch (IllegalAccessException e) {
        throw new RuntimeException(stringSite4(setterErrorId, setterErrorKey), e);
      }
    } catch (Exception e) {
      // Any failure in this block is only logged, not rethrown, so the class still loads. handle
      // stays null and isProxyAllowed then skips its work.
      AntiBotLogger.error(stringSite5(lookupErrorId, lookupErrorKey ^ lookupErrorMask), e);
    }
    // Assigned after the try block because both are final and must be set exactly once, on success
    // or failure alike.
    handlerClass = clazz;
    addressSetter = handle;
  }

  public AddressGuardHandler(Channel channel) {
    super(channel);
  }

  // Fills the table of encoded strings that a(int, long) decrypts on demand
  private static void loadEncodedStrings() {
    try {
      // The seed XOR the same constant that a mixes in gives the 64-bit key value whose bytes form
      // the DES key.
      keySeed = -1540094219059860098L;
      long l = keySeed ^ 0x3e6fdf563abd6e79L;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (55 + 13), (byte) (55 + 14),
          (byte) (38 + 45), (byte) (36 + 11), (byte) (52 + 15), (byte) (3 + 63), (byte) (21 + 46),
          (byte) (9 + 38), (byte) (54 + 26), (byte) (21 + 54), (byte) (11 + 56), (byte) (64 + 19), 53,
          (byte) (49 + 31), (byte) (86 + 11), (byte) (31 + 69), (byte) (64 + 36), (byte) (23 + 82), 110,
          (byte) (84 + 19)}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (32 + 36), 69,
          (byte) (42 + 41)}, StandardCharsets.UTF_8));
      // Splits l big-endian, one byte per slot. For example, l = 0x0102030405060708 gives key
      // bytes 01 through 08. Shifting left by 8*i and then unsigned right by 56 isolates byte i.
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (int) (l >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (int) (l << i * 8 >>> 56);
      }
      // Mode 2 is Cipher.DECRYPT_MODE. The cipher uses a DESKeySpec key built from keyBytes and an
      // eight-byte IV array.
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // With a bound of 1 the loop runs only step 0, and that case writes all nine slots, 0
      // through 8, that the ids refer to.
      int i = 1;
      for (int step = 0; step < i; step++) {
        switch (step) {
          case 0:
            encodedStrings[0] = StringDecoder.decode("\u049a\u04a2\u0497\u04a5\u047e\u04c7\u04c1\u04c4\u0494\u048d\u04c8\u0493",
                (byte) 50, 67);
            encodedStrings[1] = TextDecoder.decode("\u0553\u055e\u053b\u0564\u0558\u053a\u056d\u053c\u056d\u0530\u055f\u0536",
                (byte) 50, 70);
            encodedStrings[2] = LiteralDecoder.decode("\u04b3\u04ba\u0494\u0495\u04a6\u04a7\u04c2\u04b6\u04be\u04ad\u049c\u048c\u04c3\u04c5\u04c6\u049e\u04a7\u04a3\u04c6\u04af\u04b4\u04c6\u04c8\u04d4\u04bb\u04b1\u04b1\u04cb\u04bc\u04aa\u04ce\u04b7\u04cd\u04bf\u04e0\u04da\u04ba\u04dd\u04b7\u04dc\u04e7\u04b7\u04ec\u04a1\u04c4\u04a8\u04e5\u04f0\u04ef\u04c1\u04cf\u04e4\u04e8\u04c3\u04c8\u04dc\u04d6\u04f0\u04cf\u04f8\u04ba\u04dd\u04d8\u0501\u04f1\u04d3\u04e0\u0508\u04d8\u04de\u04ff\u0509\u04f9\u04da\u04d7\u04e1\u04fe\u0511\u04e0\u04fd\u04f1\u04ee\u050c\u0513\u04f9\u04e1\u04de\u04df",
                (byte) 50, 67);
            encodedStrings[3] = LiteralDecoder.reveal("\u049a\u0484\u04c7\u049e\u0480\u0493\u04a9\u0498\u04a4\u04a1\u048a\u04b9\u049c\u048e\u049a\u04a7\u04ab\u048e\u048d\u04c5\u04c4\u04ba\u04c6\u04aa\u04a6\u0493\u04de\u04d9\u04a9\u04c9\u04d3\u04b5\u04d0\u04e5\u04af\u04bb\u04d0\u04e6\u04db\u04ec\u04dc\u04d8\u04c9\u04b8\u04e9\u04e9\u04ac\u04e2\u04bd\u04bd\u04ee\u04d1\u04d3\u04d1\u04be\u04bf",
                (byte) 50, 68);
            encodedStrings[4] = MessageDecoder.decode("\u0150\u0150\u0136\u014c\u015b\u0139\u0132\u011b\u0141\u015a\u0167\u0144\u0139\u0149\u0132\u012b\u016b\u0169\u0145\u016d\u0129\u012d\u0164\u012b\u013d\u0130\u0177\u0146\u0156\u0151\u0151\u015c",
                (byte) 50, 66);
            encodedStrings[5] = CharDecoder.decode("\u053a\u0531\u053e\u0564\u055b\u0562\u0549\u0563\u0567\u055a\u056f\u054c\u0562\u055f\u054d\u0536\u0535\u0530\u0544\u0544\u0547\u0538\u0534\u0572\u0551\u0532\u0561\u0581\u054f\u0581\u0565\u0563\u0558\u053e\u057e\u0577\u0583\u057c\u0544\u055c\u0586\u055f\u0591\u055f\u056f\u055f\u055d\u054d\u056c\u0571\u056f\u0551\u0565\u0571\u0593\u056f\u0587\u0588\u058f\u055c\u0559\u0598\u05a0\u0564\u057f\u05a5\u0574\u05aa\u0594\u0563\u055f\u057a\u0585\u0578\u05a7\u0576",
                (byte) 50, 70);
            encodedStrings[6] = MessageDecoder.reveal("\u011b\u013e\u0157\u011f\u015f\u0158\u0132\u012c\u0143\u0139\u0134\u0137\u0133\u0164\u012a\u0169\u0142\u0166\u013e\u0126\u014e\u016f\u0172\u013f\u014f\u014d\u014d\u016d\u0146\u0147\u0178\u0175\u017d\u016b\u0154\u013f\u016c\u013e\u014b\u016f\u017b\u016e\u015c\u013f\u0188\u0187\u0165\u0175\u0185\u017b\u0164\u0170\u0170\u017f\u0156\u0157",
                (byte) 50, 65);
            encodedStrings[7] = SymbolDecoder.decode("\u0483\u04a6\u04bf\u0487\u04c7\u04c0\u049a\u0494\u04ab\u04a1\u049d\u04c1\u048c\u04c7\u04ae\u048e\u04bc\u04d1\u04a8\u04a8\u0490\u04b5\u04d8\u04c4\u04d4\u04b3\u04cc\u0491\u049e\u04b1\u04d9\u04d3\u04c0\u04d8\u04c3\u04d2\u04d9\u04e7\u04db\u04e6\u04de\u04c8\u04cf\u04e6\u04da\u04aa\u04c4\u04bd\u04ad\u04ce\u04e2\u04e2\u04c1\u04f7\u04be\u04bf",
                (byte) 50, 68);
            encodedStrings[8] = TokenDecoder.decode("\u011b\u013e\u0157\u011f\u015f\u0158\u0132\u012c\u0143\u0139\u0133\u0120\u0146\u016a\u0148\u016c\u012a\u014e\u0129\u016c\u0126\u0141\u015e\u0150\u0171\u0144\u0147\u0137\u016b\u0151\u0135\u016a\u0144\u0145\u0139\u015d\u0160\u016f\u017f\u016b\u0173\u0181\u016e\u0178\u0184\u0173\u0166\u0161\u016d\u014c\u0167\u0168\u014c\u0183\u016b\u0184\u0194\u016d\u015e\u0185\u0169\u016b\u019b\u0178",
                (byte) 50, 65);
            break;
          case 1:
            encodedStrings[0] = PhraseDecoder.decode("\u0548\u055b\u053b\u053c\u052a\u054a\u0569\u0528\u0567\u053f\u0564\u0565\u056a\u0553\u055d\u0550\u053f\u054a\u0532\u0556\u055c\u0554\u0541\u0542",
                (byte) 50, 70);
            encodedStrings[1] = MessageDecoder.decode("\u012c\u0154\u011b\u015e\u0130\u0129\u0133\u0156\u013e\u0135\u0146\u012b",
                (byte) 50, 66);
            encodedStrings[2] = TokenDecoder.reveal("\u04b3\u04ba\u0494\u0495\u04a6\u04a7\u04c2\u04b6\u04be\u04ad\u049c\u048c\u04c3\u04c5\u04c6\u049e\u04a7\u04a3\u04c6\u04af\u04b4\u04c6\u04c8\u04d4\u04bb\u04b1\u04b1\u04cb\u04bc\u04aa\u04ce\u04b7\u04cd\u04bf\u04e0\u04da\u04ba\u04dd\u04b7\u04dc\u04e7\u04b7\u04ec\u04a1\u04c4\u04a8\u04e5\u04f0\u04ef\u04c1\u04cf\u04e4\u04e8\u04c3\u04c8\u04dc\u04d6\u04f0\u04cf\u04f8\u04ba\u04dd\u04d8\u0501\u04f1\u04d3\u04e0\u0508\u04d8\u04de\u04ff\u0509\u04f9\u04da\u04d8\u050d\u04fb\u0507\u04ec\u04ee\u0511\u04fd\u04cd\u04e9\u04e2\u0517\u04de\u04df",
                (byte) 50, 68);
            encodedStrings[3] = WordDecoder.decode("\u0132\u011c\u015f\u0136\u0118\u012b\u0141\u0130\u013c\u0139\u0122\u0151\u0134\u0126\u0132\u013f\u0143\u0126\u0125\u015d\u015c\u0152\u015e\u0142\u013e\u012b\u0176\u0171\u0141\u0161\u016b\u014d\u0168\u017d\u0147\u0153\u0168\u017e\u0173\u0184\u0174\u0170\u0161\u0159\u0178\u0171\u017f\u016a\u0180\u015b\u0185\u018c\u018c\u0169\u0156\u0157",
                (byte) 50, 66);
            encodedStrings[4] = LabelDecoder.decode("\u04b8\u04b8\u049e\u04b4\u04c3\u04a1\u049a\u0483\u04a9\u04c2\u04cf\u04ac\u04a1\u04b1\u049a\u0493\u04d3\u04d1\u04ad\u04d5\u0491\u0493\u04a6\u048d\u04d8\u04a7\u04c6\u04b8\u04b2\u04dd\u04ba\u04da\u0496\u04d0\u04db\u04dc\u04e5\u04e2\u04da\u04c3\u04df\u04da\u04c2\u04b3",
                (byte) 50, 68);
            encodedStrings[5] = ConstantDecoder.decode("\u012f\u0126\u0133\u0159\u0150\u0157\u013e\u0158\u015c\u014f\u0164\u0141\u0157\u0154\u0142\u012b\u012a\u0125\u0139\u0139\u013c\u012d\u0129\u0167\u0146\u0127\u0156\u0176\u0144\u0176\u015a\u0158\u014d\u0133\u0173\u016c\u0178\u0171\u0139\u0151\u017b\u0154\u0186\u0154\u0164\u0154\u0152\u0142\u0161\u0166\u0164\u0146\u015a\u0166\u0188\u0164\u017c\u017d\u0184\u0151\u014e\u018d\u0195\u0159\u0191\u0172\u018c\u0173\u0180\u017c\u016d\u0190\u0179\u0192\u0199\u0187\u0172\u0196\u018a\u0167\u017f\u0165\u0178\u018f\u01b0\u019f\u0176\u0177",
                (byte) 50, 66);
            encodedStrings[6] = ResourceDecoder.decode("\u011b\u013e\u0157\u011f\u015f\u0158\u0132\u012c\u0143\u0139\u0134\u0137\u0133\u0164\u012a\u0169\u0142\u0166\u013e\u0126\u014e\u016f\u0172\u013f\u014f\u014d\u014d\u016d\u0146\u0147\u0178\u0175\u017d\u016b\u0154\u013f\u016c\u013e\u014b\u016f\u017b\u016e\u015d\u0174\u0185\u0166\u0180\u0183\u0161\u0160\u0177\u014b\u018a\u0165\u018d\u0194\u018e\u0147\u0174\u0178\u0167\u0157\u0170\u0155",
                (byte) 50, 66);
            encodedStrings[7] = SymbolDecoder.reveal("\u011b\u013e\u0157\u011f\u015f\u0158\u0132\u012c\u0143\u0139\u0135\u0159\u0124\u015f\u0146\u0126\u0154\u0169\u0140\u0140\u0128\u014d\u0170\u015c\u016c\u014b\u0164\u0129\u0136\u0149\u0171\u016b\u0158\u0170\u015b\u016a\u0171\u017f\u0173\u017e\u0176\u0160\u016e\u015a\u0154\u0178\u0161\u015b\u0156\u0181\u015c\u015f\u0163\u017f\u0156\u0157",
                (byte) 50, 66);
            encodedStrings[8] = KeyDecoder.decode("\u0483\u04a6\u04bf\u0487\u04c7\u04c0\u049a\u0494\u04ab\u04a1\u049b\u0488\u04ae\u04d2\u04b0\u04d4\u0492\u04b6\u0491\u04d4\u048e\u04a9\u04c6\u04b8\u04d9\u04ac\u04af\u049f\u04d3\u04b9\u049d\u04d2\u04ac\u04ad\u04a1\u04c5\u04c8\u04d7\u04e7\u04d3\u04db\u04e9\u04d6\u04e0\u04ec\u04db\u04ce\u04c9\u04d5\u04b4\u04cf\u04d0\u04b4\u04f0\u04c3\u04f5\u04d1\u04bb\u04d9\u04bc\u04bd\u04ea\u04da\u04f8",
                (byte) 50, 68);
            break;
          case 2:
            encodedStrings[0] = WordDecoder.reveal("\u0522\u0547\u056a\u0524\u0563\u052a\u0529\u0538\u0557\u055f\u0563\u052a\u056a\u0560\u0541\u0554\u0561\u054c\u0571\u0563\u0552\u0566\u0551\u056b\u056a\u0557\u0533\u0578\u055c\u0564\u0571\u0571",
                (byte) 50, 70);
            break;
          case 4:
            encodedStrings[0] = LiteralDecoder.decode("\u049e\u04bb\u04b3\u04a1\u0491\u0495\u04ca\u04b4\u0495\u0489\u04c0\u04b0\u04c9\u04bc\u04c9\u04ce\u04ce\u04a7\u04a0\u04c9\u04cc\u04d1\u04a3\u04b3\u04a5\u04b1\u049a\u04ce\u04da\u04c0\u04dd\u04b8",
                (byte) 50, 67);
            break;
          default:
            break;
        }
      }
    } catch (Throwable thrown) {
      // Rethrows any failure unchanged, including checked ones. A failure here aborts class
      // initialisation, because the static block calls this method.
      throw sneakyThrow(thrown);
    }
  }

  // Decrypts the string at the given index once and caches it
  private static String a(int i, long l) throws InvalidAlgorithmParameterException, InvalidKeyException,
      InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // Mixes the caller's long with two constants to get the key value. Each call site passes its
    // own key operand, so the key can differ per entry.
    long l1 = l ^ 0x2fL ^ 0x3e6fdf563abd6e79L;
    // On a cache hit the crypto setup is skipped entirely and the stored string is returned.
    if (decodedStrings[i] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{(byte) (25 + 43), (byte) (58 + 11),
            (byte) (72 + 11), 47, (byte) (48 + 19), (byte) (22 + 44), (byte) (60 + 7), (byte) (34 + 13),
            (byte) (77 + 3), (byte) (70 + 5), (byte) (4 + 63), (byte) (58 + 25), (byte) (47 + 6),
            (byte) (60 + 20), (byte) (63 + 34), (byte) (19 + 81), 100, (byte) (71 + 34), (byte) (93 + 17),
            (byte) (13 + 90)}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (63 + 6), 83},
            StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(NameDecoder.decode("\u0148\u0155\u0154\u0117\u0157\u0153\u014e\u0157\u0162\u0151\u011e\u0151\u015f\u0166\u015c\u0156\u0164\u016a\u0126\u04b4\u04bd\u04b3\u04ad\u04ad\u04a5\u04bc\u04c1\u04c8\u04c2\u04b4",
            (byte) 51, 66));
      }
      byte[] keyBytes = new byte[8];
      // Same big-endian split as in loadEncodedStrings: byte i is bits 63-8i down to 56-8i of l1.
      keyBytes[0] = (byte) (int) (l1 >>> 56);
      for (int i1 = 1; i1 < 8; i1++) {
        keyBytes[i1] = (byte) (int) (l1 << i1 * 8 >>> 56);
      }
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // The entry is Base64-decoded, decrypted and read as UTF-8. A wrong key or a corrupt entry
      // throws BadPaddingException or a related exception, and the slot stays null.
      decodedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[i])), StandardCharsets.UTF_8);
    }
    return decodedStrings[i];
  }

  // Bootstrap for the string call sites, targeting a(int, long)
  private static Object c(MethodHandles.Lookup lookup, String s, MethodType type) {
    try {
      // Returns a MutableCallSite whose target is a adapted by asType to the requested type. The
      // stringSite methods request (int, long) to String, which CallSiteCell.site then checks.
      return new MutableCallSite(lookup.findStatic(AddressGuardHandler.class,
          new String(new byte[]{97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(ValueDecoder.decode("\u012f\u0151\u0153\u0133\u0157\u0176\u016e\u0184\u0170\u013f\u017d\u0173\u0181\u017b\u0144\u0169\u018b\u018a\u0182\u0188\u0182\u0157",
              (byte) 68, 65), AddressGuardHandler.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      // The error message includes the call site name s and the requested type, so a failed link
      // shows which site could not bind.
      throw new RuntimeException(CharDecoder.reveal("\u04e4\u04f1\u04f0\u04b3\u04f3\u04ef\u04ea\u04f3\u04fe\u04ed\u04ba\u04ed\u04fb\u0502\u04f8\u04f2\u0500\u0506\u04c2\u0850\u0859\u084f\u0849\u0849\u0841\u0858\u085d\u0864\u085e\u0850\u04d9",
          (byte) 68, 67) + s
          + NameDecoder.reveal("\u04bb", (byte) 68, 67)
          + type.toString(), e);
    }
  }

  @Override
  public boolean isProxyAllowed(ChannelHandlerContext context, InetSocketAddress remoteAddress) {
    try {
      // A null setter means the static lookup failed, and the method then only returns the flag.
      if (addressSetter != null) {
        ChannelPipeline pipeline = context.pipeline();
        Object handler = null;
        // Iterates the pipeline in its entry order and takes the first handler whose class is
        // handlerClass or a subclass of it.
        for (Map.Entry<String, ChannelHandler> entry : pipeline) {
          if (handlerClass.isAssignableFrom(entry.getValue().getClass())) {
            handler = entry.getValue();
            break;
          }
        }
        // No matching handler: the warning lists every pipeline name with a running index from
        // indexStart (0), so the pipeline layout can be inspected.
        if (handler == null) {
          StringBuilder builder = new StringBuilder();
          String format = stringSite6(formatId & formatMask, formatKey);
          int index = indexStart;
          for (String name : pipeline.toMap().keySet()) {
            builder.append(stringSite7(separatorId, separatorKey ^ separatorMask));
            Object[] formatArgs = new Object[formatArgCount];
            // The index is boxed into the single argument slot, then incremented. The first name
            // gets 0, the second 1, and so on.
            formatArgs[formatArgSlot] = index++;
            builder.append(String.format(format, formatArgs)).append(name);
          }
          // The header string (id 2) goes before the whole list built above, in one log call.
          AntiBotLogger.warn(stringSite8(headerId, headerKey ^ headerMask) + builder);
        } else {
          try {
            // The cast is required because invokeExact matches the static types exactly. After
            // bindTo the handle type is (SocketAddress) to void, and an InetSocketAddress argument
            // would not match.
            addressSetter.bindTo(handler).invokeExact((SocketAddress) remoteAddress);
          } catch (Throwable e) {
            // Wrapping any Throwable lets the outer catch pass it up through sneakyThrow unchanged
            // in type, as an Exception.
            throw new Exception(e);
          }
        }
      }
      // Always true with allowedFlag 1, whether or not the address was stored or a handler was
      // found.
      return allowedFlag != 0;
    } catch (Throwable thrown) {
      // Passes checked exceptions on without declaring them. The call only throws; the
      // RuntimeException return type lets callers write throw.
      throw sneakyThrow(thrown);
    }
  }

  /**
   * T is inferred as an unchecked type at the call, so the cast is unchecked and the compiler
   * requires no throws clause. The original Throwable is thrown as is.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Used for the first class name (id 3). On first use it links a call site through the bootstrap
   * handle and stores it in cell slot 0. Later calls reuse the stored site, or rethrow the stored
   * link error.
   */
  private static String stringSite0(int n, long l) {
    CallSiteCell cell = CallSiteCell.cells.get(0);
    if (cell == null) {
      try {
        // Only the bootstrap's link errors are cached. Other failures from site escape, and a
        // later call tries again.
        cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the exact (int, long) to String shape, which site has already verified,
      // and the cast to String matches the declared return type.
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
    } catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Slot 1 holds a handle to c, the bootstrap method that every string site shares. A lookup
   * failure is stored as a LinkageError, so each caller sees the same error.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteCell cell = CallSiteCell.cells.get(1);
    if (cell == null) {
      try {
        cell =
            CallSiteCell.keep(
                1,
                MethodHandles.lookup()
                    .findStatic(AddressGuardHandler.class, "c", bootstrapType()),
                null);
      } catch (ReflectiveOperationException failure) {
        // Reflective failures are mapped to their matching LinkageError subtype so that
        // CallSiteCell can store and rethrow them.
        cell = CallSiteCell.keep(1, null, CallSiteCell.failure(failure));
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(1, null, error);
      }
    }
    return (MethodHandle) cell.get();
  }

  /**
   * (Lookup, String, MethodType) to Object, matching the signature of c.
   */
  private static MethodType bootstrapType() {
    Class<?>[] p = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, p);
  }

  /**
   * The shape of each string call site and of a: an int id and a long key in, a String out.
   */
  private static MethodType stringSiteType() {
    Class<?>[] p = {int.class, long.class};
    return MethodType.methodType(String.class, p);
  }

  /**
   * Slot 2. Used for the second class name (id 4).
   */
  private static String stringSite1(int n, long l) {
    CallSiteCell cell = CallSiteCell.cells.get(2);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
    } catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Slot 3. Gives the message thrown when no class is found (id 5).
   */
  private static String stringSite2(int n, long l) {
    CallSiteCell cell = CallSiteCell.cells.get(3);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
    } catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Slot 4. Gives the prefix of the missing-field message, to which the class's canonical name is
   * appended (id 6).
   */
  private static String stringSite3(int n, long l) {
    CallSiteCell cell = CallSiteCell.cells.get(4);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringSiteType()), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
    } catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Slot 5. Gives the message for an IllegalAccessException from unreflectSetter (id 7).
   */
  private static String stringSite4(int n, long l) {
    CallSiteCell cell = CallSiteCell.cells.get(5);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringSiteType()), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(5, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
    } catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Slot 6. Gives the text logged when any step of the static lookup fails (id 8).
   */
  private static String stringSite5(int n, long l) {
    CallSiteCell cell = CallSiteCell.cells.get(6);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", stringSiteType()), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(6, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
    } catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Slot 7. Gives the format string applied to each pipeline index (id 0).
   */
  private static String stringSite6(int n, long l) {
    CallSiteCell cell = CallSiteCell.cells.get(7);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(7, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
    } catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Slot 8. Gives the piece appended before each pipeline entry (id 1).
   */
  private static String stringSite7(int n, long l) {
    CallSiteCell cell = CallSiteCell.cells.get(8);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(8, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
    } catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Slot 9. Gives the header that starts the pipeline warning (id 2).
   */
  private static String stringSite8(int n, long l) {
    CallSiteCell cell = CallSiteCell.cells.get(9);
    if (cell == null) {
      try {
        cell = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
      } catch (LinkageError error) {
        cell = CallSiteCell.keep(9, null, error);
      }
    }
    try {
      return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
    } catch (Throwable t) {
      throw CallSiteCell.pass(t);
    }
  }

  /**
   * Holds either a linked value or the LinkageError from linking it. Slots are 0 and 2 to 9 for
   * string sites and 1 for the bootstrap handle.
   */
  private static final class CallSiteCell {
    /**
     * Ten slots, one for each stringSite method plus one for the bootstrap handle.
     */
    static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(10);
    final Object value;
    final LinkageError error;

    CallSiteCell(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteCell keep(int n, Object value, LinkageError error) {
      // compareAndSet keeps the first cell stored. Threads that race return whichever cell won, so
      // all of them share one call site or one error.
      cells.compareAndSet(n, null, new CallSiteCell(value, error));
      return cells.get(n);
    }

    /**
     * Rethrows the same stored error on every call, so a failed link fails every later use the
     * same way.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * The arguments are (lookup, name, type), so arguments[2] is the requested MethodType. A
     * result that is not a CallSite, or whose target type differs, is rejected.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
        Object made = bootstrap.invokeWithArguments(arguments);
        if (!(made instanceof CallSite)) {
          throw new ClassCastException();
        }
        // Together with the instanceof check, this keeps the invokeExact calls in the stringSite
        // methods from failing with a type mismatch later.
        if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
          throw new WrongMethodTypeException();
        }
        return made;
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * Checks that the bootstrap takes at least two parameters and a Lookup first. It then passes
     * the bootstrap's result through an identity handle for the class in arguments[2], which casts
     * or converts it to that type.
     */
    static Object constant(MethodHandle bootstrap, Object... arguments) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) arguments[2])
            .invoke(bootstrap.invokeWithArguments(arguments));
      } catch (Error error) {
        throw error;
      } catch (Throwable throwable) {
        throw new BootstrapMethodError(throwable);
      }
    }

    /**
     * A LinkageError cause is returned directly. Otherwise the error type follows the exception
     * type, with IncompatibleClassChangeError for any other reflective failure.
     */
    static LinkageError failure(ReflectiveOperationException failure) {
      if (failure.getCause() instanceof LinkageError) {
        return (LinkageError) failure.getCause();
      } else {
        LinkageError linkageError = new IncompatibleClassChangeError(failure.getMessage());
        if (failure instanceof IllegalAccessException) {
          linkageError = new IllegalAccessError(failure.getMessage());
        }
        if (failure instanceof NoSuchMethodException) {
          linkageError = new NoSuchMethodError(failure.getMessage());
        }
        if (failure instanceof NoSuchFieldException) {
          linkageError = new NoSuchFieldError(failure.getMessage());
        }
        // Keeps the underlying cause when there is one, otherwise the reflective exception itself,
        // so the stack trace still reaches the real failure.
        linkageError.initCause((failure.getCause() == null) ? failure : failure.getCause());
        return linkageError;
      }
    }

    /**
     * Same unchecked rethrow as sneakyThrow, so Throwables from invokeExact leave the stringSite
     * methods unchanged.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
