/*
 * Formats durations and sizes into text, with every separator, unit label, number pattern and
 * locale name stored as encrypted strings. The static initializer first fills the int and long key
 * fields. It then allocates the ciphertext and plaintext tables, has loadStrings fill the Base64
 * ciphertext table, and resolves the fixed labels through the decodeText methods. Each decodeText
 * method lazily links a MutableCallSite in its own CallSiteLinker cell through the bootstrap c.
 * That call site's target has the same (int, long) to String shape as a, which decrypts the
 * ciphertext for an id and caches the plaintext. The public render methods join LocalizedFormatter
 * parts with decoded separators, and formatSize scales a size by a power table and appends a unit
 * label.
 */
package com.prisarel.antibot;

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
import java.text.DecimalFormat;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Every member is static. Most int and long fields are key material, passed in pairs as an id and
 * a key to the decodeText methods. The static block below assigns each of them once, and the shown
 * code never reassigns them afterward.
 */
public class UnitFormatter {
    private static long sumSeedB;
    private static long encryptedTableSize;
    private static int wrapIndex;
    private static long aliasSeparatorKeyA;
    private static int imageKeyB;
    private static int slotThree;
    private static long messageKeyD;
    private static int drawX;
    private static int errorMessageIndex;
    private static long longKeyA;
    private static long longKeyB;
    private static int messageKeyG;
    private static long aliasSeparatorIndex;
    private static long drawY;
    private static int messageOffsetC;
    private static int aliasSeparatorKeyB;
    private static long commandMapKey;
    /**
     * Base64 ciphertext per string id, filled by loadStrings. Method a decodes slot id and
     * decrypts it. The array is sized from keyMixA in the static block, so it must be allocated
     * before loadStrings writes its slots.
     */
    private static String[] decryptMode;
    private static int commandMapKeyLow;
    private static long bufferLoopStart;
    private static long longKeyC;
    private static long codeBaseC;
    private static long clearY;
    private static long imageKeyA;
    private static long codeExpOffsetB;
    /**
     * Base of the size scale. It is set from a bit pattern in the static block, and its logarithm
     * is cached in log10Radix.
     */
    private static double radix;
    private static long codeBaseB;
    private static int clearHeight;
    private static int sumSeedA;
    private static long aliasPrefixKeyA;
    /**
     * Unit labels indexed by the exponent that formatSize computes. Its length, taken from
     * messageOffsetA, also sets the length of PluginAccess, so the label table and the divisor
     * table line up slot for slot.
     */
    private static final String[] pendingCount;
    private static int codeBaseA;
    private static long keyMixB;
    private static int allOnesA;
    private static int encryptedTableSize2;
    private static int startIndex;
    private static int slotFour;
    private static int aliasPrefixIndex;
    private static int firstFontSize;
    private static int ctorArgCount;
    private static long messageKeyH;
    private static long clearWidth;
    private static int readyFlagValue;
    private static int intKeyA;
    private static int imageWidth;
    private static int ctorParamCount;
    private static int asyncFlag;
    private static long longKeyD;
    private static int intKeyB;
    private static int keyMixA;
    private static long messageOffsetB;
    /**
     * A right rotation of zero by any count is still zero, so this starts at 0. formatSize masks
     * it with encryptedStrings to build the id it uses for non-positive sizes.
     */
    private static int decryptCache = 0 >>> 197 | 0 << ~197 + 1;
    private static long longKeyE;
    private static int encryptedStringCount;
    /**
     * Plaintext cache parallel to decryptMode. A null slot means that id has not been decrypted
     * yet, and a fills the slot on its first use of that id.
     */
    private static String[] captchas;
    private static long encryptedCount;
    private static int runnableLoopStart;
    private static int messageKeyA;
    private static long firstFontNameKey;
    /**
     * Reversing the bits of -1 yields -1 again, so this all-ones mask leaves decryptCache
     * unchanged when the two are ANDed in formatSize.
     */
    private static int encryptedStrings = Integer.reverse(-1);
    private static int messageKeyI;
    /**
     * Divisors for formatSize: slot i holds powerBase raised to i. Slot 0 is therefore 1.0, and
     * sizes whose exponent is 0 are printed unscaled.
     */
    private static final double[] PluginAccess;
    private static int intKeyC;
    /**
     * Built from the same reversed bit pattern as radix, so the divisor table and the logarithm in
     * formatSize use one base.
     */
    private static double powerBase;
    private static int messageKeyF;
    private static int codeExpOffsetA;
    private static int messageOffsetA;
    /**
     * Shared number formatter for formatSize. Its pattern is the string decoded by decodeText1
     * during class initialization.
     */
    private static final DecimalFormat decimalFormat;
    private static long loopStart;
    private static long resetIndex;
    private static int codeSeedBits;
    private static int intKeyD;
    private static long inputOffset;
    private static int intKeyE;
    private static int readyWhenPending;
    /**
     * Built from two decoded strings, passed as language and country. createFormatter hands it out
     * when its flag is true.
     */
    private static final Locale locale;
    private static long messageMaskA;
    /**
     * Cached log10 of radix. Dividing log10(size) by it gives the logarithm of size in base radix
     * without recomputing the denominator on each call.
     */
    private static final double log10Radix;
    private static long longKeyF;
    private static long longKeyG;
    private static long imageType;
    /**
     * Assigned inside loadStrings rather than in the static field block. That method XORs it with
     * a constant to form its cipher key.
     */
    private static long cipherSeed;
    private static int messageMaskB;
    private static int messageKeyC;
    private static int intKeyF;
    private static int sumSeedC;
    private static long bufferSizeB;
    private static int aliasPrefixKeyB;
    private static int clearX;
    private static long decryptedCacheSize;
    private static final String primaryText;
    private static long longKeyH;
    private static long commandNameIndex;
    private static long longKeyI;

    // Looked up by name through the call-site bootstrap.
    private static String a(final int id, final long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with 0x27 and with a large constant. loadStrings XORs its seed
        // with the same large constant but not with 0x27.
        final long derivedKey = key ^ 0x27L ^ 0x13C71FE0CAA8998L;
        // The key only matters on the first call for an id. Every later call returns the cached
        // plaintext, whatever key it passes.
        if (UnitFormatter.captchas[id] == null) {
            Cipher instance;
            SecretKeyFactory instance2;
            try {
                // The transformation name and the key factory algorithm are assembled from byte
                // arrays at run time. Both provider lookups must succeed before any key bytes are
                // built.
                instance = Cipher.getInstance(new String(new byte[]
                {
                        (byte) (28 + 40),
                        (byte) (40 + 29),
                        (byte) (65 + 18),
                        (byte) (9 + 38),
                        (byte) (8 + 59),
                        (byte) 66,
                        (byte) (29 + 38),
                        (byte) (12 + 35),
                        (byte) (17 + 63),
                        (byte) (68 + 7),
                        (byte) (11 + 56),
                        (byte) 83,
                        (byte) (43 + 10),
                        (byte) (46 + 34),
                        (byte) (61 + 36),
                        (byte) (80 + 20),
                        (byte) (35 + 65),
                        (byte) (92 + 13),
                        (byte) (98 + 12),
                        (byte) (5 + 98),
                }, StandardCharsets.UTF_8));
                instance2 = SecretKeyFactory.getInstance(new String(new byte[]
                {
                        (byte) (22 + 46),
                        (byte) (34 + 35),
                        (byte) 83,
                }, StandardCharsets.UTF_8));
            }
            catch (Exception ex) {
                // Any lookup failure, including an unknown algorithm name, becomes an unchecked
                // RuntimeException with a decoded message. Provider lookup therefore adds no
                // checked exception for callers.
                throw new RuntimeException(
                        EncodedTextJ.decode("\u046c\u0479\u0478\u043b\u047b\u0477\u0472\u047b\u0486\u0475\u0442\u0475\u0483\u048a\u0480\u047a\u0488\u048e\u044a\u07d6\u07b0\u07c4\u07dc\u07da\u07e8\u07d4\u07d7", (byte) 28, 68));
            }
            // Splits derivedKey into eight bytes, most significant first. For index i the shift
            // left by 8*i moves byte i to the top, and the unsigned shift by 56 brings it back
            // down. For 0x0102030405060708 the array becomes 01 02 03 04 05 06 07 08.
            final byte[] array = new byte[8];
            array[0] = (byte)(derivedKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte)(derivedKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The key bytes pass through DESKeySpec and the
            // factory, and the IV is a new eight-byte array of zeros on every call.
            instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, and read as UTF-8. A wrong key or a
            // damaged entry surfaces as BadPaddingException or IllegalBlockSizeException, which
            // the decodeText callers rethrow unchecked.
            UnitFormatter.captchas[id] = new String(instance.doFinal(Base64.getDecoder().decode(UnitFormatter.decryptMode[id])), StandardCharsets.UTF_8);
        }
        return UnitFormatter.captchas[id];
    }
    
    /**
     * Fills decryptMode with the Base64 ciphertexts that a consumes. It must run after decryptMode
     * is allocated and before any decodeText call; the static block keeps that order.
     */
    private static void loadStrings() {
        // Seed for this method's key. It is set here, so it holds its value only once class
        // initialization reaches this call.
        UnitFormatter.cipherSeed = -9078802436712257952L;
        // Unlike a, there is no 0x27 term in this XOR, so equal seeds would give the two routines
        // different keys.
        final long derivedKey = UnitFormatter.cipherSeed ^ 0x13C71FE0CAA8998L;
        try {
            // Builds a cipher the same way a does, from byte-array names and a factory-made key.
            final Cipher instance = Cipher.getInstance(new String(new byte[]
            {
                    (byte) 68,
                    (byte) (45 + 24),
                    (byte) (18 + 65),
                    (byte) (7 + 40),
                    (byte) (31 + 36),
                    (byte) (40 + 26),
                    (byte) (32 + 35),
                    (byte) (42 + 5),
                    (byte) (27 + 53),
                    (byte) (22 + 53),
                    (byte) (60 + 7),
                    (byte) (29 + 54),
                    (byte) (42 + 11),
                    (byte) 80,
                    (byte) (31 + 66),
                    (byte) (58 + 42),
                    (byte) (81 + 19),
                    (byte) (10 + 95),
                    (byte) (13 + 97),
                    (byte) (7 + 96),
            }, StandardCharsets.UTF_8));
            final SecretKeyFactory instance2 = SecretKeyFactory.getInstance(new String(new byte[]
            {
                    (byte) 68,
                    (byte) (59 + 10),
                    (byte) (40 + 43),
            }, StandardCharsets.UTF_8));
            // Same big-endian split as in a: byte i of derivedKey lands in array[i], with the most
            // significant byte in slot 0.
            final byte[] array = new byte[8];
            array[0] = (byte)(derivedKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte)(derivedKey << i * 8 >>> 56);
            }
            instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            // The loop visits stages 0 up to stageCount minus one in order, and the switch runs
            // the assignments for the current stage. A later stage would overwrite slots written
            // by an earlier one.
            int stageCount = 1;
            for (int stage = 0; stage < stageCount; stage++) {
                switch (stage) {
                    case 0:
                        // Each slot receives the result of a helper call taking encoded text, the
                        // shared byte 74 and a per-call int. The value is stored as-is, and a
                        // later treats it as Base64 text.
                        decryptMode[0] = ShiftedText.unshift("\u0578\u0561\u0550\u0572\u0575\u0578\u057c\u0567\u054f\u0562\u055d\u054e",
                                (byte) 74, 70);
                        decryptMode[1] = ScrambledText.unscramble("\u04d9\u04c8\u050a\u04dd\u04cb\u04e0\u04fe\u0506\u04f0\u04e5\u0500\u04db",
                                (byte) 74, 67);
                        decryptMode[2] = HiddenText.reveal("\u04fa\u04da\u04d6\u0502\u050e\u0503\u04ef\u0504\u04ef\u050e\u04e2\u04db",
                                (byte) 74, 68);
                        decryptMode[3] = MaskedText.unshift("\u056d\u054d\u0549\u0575\u0581\u0576\u0562\u0577\u0562\u0581\u0555\u054e",
                                (byte) 74, 70);
                        decryptMode[4] = SealedText.decode("\u016d\u016e\u0183\u017d\u0189\u018f\u0165\u0193\u017d\u0147\u014d\u015b",
                                (byte) 74, 66);
                        decryptMode[5] = PackedText.unscramble("\u04c3\u04ff\u04de\u04d8\u04cd\u04e4\u04d0\u04de\u04dc\u04dd\u04de\u04db",
                                (byte) 74, 67);
                        decryptMode[6] = CodedLabel.unscramble("\u04c3\u04ff\u04de\u04d8\u04cd\u04e4\u04d0\u04de\u04dc\u04dd\u04de\u04db",
                                (byte) 74, 67);
                        decryptMode[7] = CodedMessage.unmask("\u017a\u015a\u0156\u0182\u018e\u0183\u016f\u0184\u016f\u018e\u0162\u015b",
                                (byte) 74, 65);
                        decryptMode[8] = CodedNotice.unscramble("\u04fa\u04da\u04d6\u0502\u050e\u0503\u04ef\u0504\u04ef\u050e\u04e2\u04db",
                                (byte) 74, 67);
                        decryptMode[9] = ObscuredText.reveal("\u04d4\u04e7\u04cd\u0507\u04dc\u0511\u0509\u04e3\u050d\u04d5\u0504\u04db",
                                (byte) 74, 68);
                        decryptMode[10] = GarbledText.unscramble("\u04c3\u04ff\u04de\u04d8\u04cd\u04e4\u04d0\u04de\u04dc\u04dd\u04de\u04db",
                                (byte) 74, 67);
                        decryptMode[11] = TwistedText.restore("\u0536\u0572\u0551\u054b\u0540\u0557\u0543\u0551\u054f\u0550\u0551\u054e",
                                (byte) 74, 69);
                        decryptMode[12] = VeiledText.unmask("\u017a\u015a\u0156\u0182\u018e\u0183\u016f\u0184\u016f\u018e\u0162\u015b",
                                (byte) 74, 65);
                        decryptMode[13] = PackedText.decode("\u017a\u015a\u0156\u0182\u018e\u0183\u016f\u0184\u016f\u018e\u0162\u015b",
                                (byte) 74, 66);
                        decryptMode[14] = CodedMessage.unscramble("\u04fa\u04da\u04d6\u0502\u050e\u0503\u04ef\u0504\u04ef\u050e\u04e2\u04db",
                                (byte) 74, 67);
                        decryptMode[15] = WrappedText.unshift("\u056d\u054d\u0549\u0575\u0581\u0576\u0562\u0577\u0562\u0581\u0555\u054e",
                                (byte) 74, 70);
                        decryptMode[16] = WrappedText.unshift("\u0536\u0572\u0551\u054b\u0540\u0557\u0543\u0551\u054f\u0550\u0551\u054e",
                                (byte) 74, 70);
                        decryptMode[17] = HiddenText.reveal("\u04c3\u04ff\u04de\u04d8\u04cd\u04e4\u04d0\u04de\u04dc\u04dd\u04de\u04db",
                                (byte) 74, 68);
                        decryptMode[18] = LockedText.unmask("\u0185\u016e\u015d\u017f\u0182\u0185\u0189\u0174\u015c\u016f\u016a\u015b",
                                (byte) 74, 65);
                        decryptMode[19] = CodedMessage.reveal("\u04f5\u050b\u04e0\u04f8\u04e9\u04df\u04e3\u04e7\u04d4\u0516\u04e2\u04db",
                                (byte) 74, 68);
                        decryptMode[20] = TwistedText.unshift("\u0536\u053a\u053f\u055b\u056f\u0559\u054f\u0563\u0553\u0562\u055d\u054e",
                                (byte) 74, 70);
                        decryptMode[21] = TwistedText.reveal("\u04d8\u04f9\u0507\u04fa\u0504\u04ca\u04cd\u04ef\u0504\u04ce\u04e6\u04db",
                                (byte) 74, 68);
                        decryptMode[22] = HiddenText.reveal("\u04d5\u04c7\u04cb\u04ce\u04cb\u050e\u0511\u04f2\u04f3\u04d3\u04f2\u04db",
                                (byte) 74, 68);
                        decryptMode[23] = ShuffledText.unmask("\u0180\u017a\u015c\u016b\u018a\u014a\u0148\u0191\u016e\u016b\u0188\u015b",
                                (byte) 74, 65);
                        decryptMode[24] = SealedText.reveal("\u04ff\u04df\u04df\u04c1\u04db\u04eb\u04ef\u04cd\u04eb\u050b\u04cd\u04db",
                                (byte) 74, 68);
                        decryptMode[25] = HiddenText.reveal("\u04dd\u04cc\u04ea\u04f7\u04d8\u050d\u0500\u0508\u04ff\u04e1\u04ea\u04db",
                                (byte) 74, 68);
                        decryptMode[26] = MixedText.restore("\u055c\u056a\u0569\u0540\u0553\u0550\u0565\u057c\u0583\u057a\u0551\u054e",
                                (byte) 74, 69);
                        // Ends stage 0. Without the break, control would fall into the next case
                        // and overwrite the slots just written.
                        break;
                    case 1:
                        decryptMode[0] = LockedText.restore("\u056e\u0551\u057b\u057c\u0576\u0544\u0542\u0543\u053d\u0556\u057a\u0576\u057c\u0562\u0587\u056c\u054d\u0559\u0584\u0593\u0553\u055c\u0559\u055a",
                                (byte) 74, 69);
                        decryptMode[1] = PackedText.decode("\u015e\u0183\u018c\u014c\u014f\u018a\u0180\u0173\u016d\u0155\u018c\u015b",
                                (byte) 74, 66);
                        decryptMode[2] = ObscuredText.reveal("\u04f5\u0506\u04de\u050a\u0502\u04dd\u04f0\u04eb\u04d1\u04d2\u04f6\u04db",
                                (byte) 74, 68);
                        decryptMode[3] = EncodedTextJ.unscramble("\u04cb\u04cd\u04fc\u0501\u04dd\u04e0\u0504\u0508\u04e8\u050a\u04e6\u04db",
                                (byte) 74, 67);
                        decryptMode[4] = EncipheredText.reveal("\u04c5\u0502\u0501\u0504\u04eb\u0510\u04dd\u050b\u04fd\u04d5\u04ee\u04db",
                                (byte) 74, 68);
                        decryptMode[5] = VeiledText.decode("\u014a\u017d\u016f\u0148\u0150\u0169\u0160\u014d\u017e\u0181\u0194\u015b",
                                (byte) 74, 66);
                        decryptMode[6] = CodedMessage.decode("\u017a\u0161\u016b\u0163\u0179\u0147\u0190\u0184\u017f\u014c\u0162\u015b",
                                (byte) 74, 66);
                        decryptMode[7] = ObscuredText.unscramble("\u04dc\u04c8\u04c9\u04fe\u0508\u04fa\u0510\u050c\u0504\u0503\u04de\u04db",
                                (byte) 74, 67);
                        decryptMode[8] = CoveredText.unscramble("\u04e1\u04e4\u04dc\u04f7\u04e2\u04ce\u04e8\u04e4\u04f3\u0500\u0504\u04db",
                                (byte) 74, 67);
                        decryptMode[9] = ShuffledText.unscramble("\u04df\u0501\u04d9\u04fd\u04fd\u04cb\u0501\u04e4\u04cf\u04e1\u04cd\u04db",
                                (byte) 74, 67);
                        decryptMode[10] = ShuffledText.restore("\u057c\u0581\u056c\u057b\u053e\u0585\u0578\u0556\u0545\u055a\u0573\u054e",
                                (byte) 74, 69);
                        decryptMode[11] = SealedText.unshift("\u053c\u056c\u055f\u056b\u0564\u055d\u057e\u0584\u055b\u0586\u055d\u054e",
                                (byte) 74, 70);
                        decryptMode[12] = TwistedText.unshift("\u0579\u0556\u0552\u0559\u0570\u0551\u0558\u0559\u0584\u0574\u0577\u054e",
                                (byte) 74, 70);
                        decryptMode[13] = LockedText.decode("\u015e\u017c\u0189\u0186\u017f\u018e\u018b\u0193\u0172\u0151\u0162\u015b",
                                (byte) 74, 66);
                        decryptMode[14] = MangledText.reveal("\u050a\u04de\u04c7\u04da\u04e1\u04ca\u04c9\u0514\u0502\u0505\u04ee\u04db",
                                (byte) 74, 68);
                        decryptMode[15] = MessageBundleSeven.restore("\u0557\u0551\u056c\u056c\u054b\u0570\u0565\u0554\u0584\u057e\u057b\u054e",
                                (byte) 74, 69);
                        decryptMode[16] = HiddenText.unmask("\u0144\u014c\u016b\u0190\u016b\u0170\u016b\u0162\u0153\u0154\u016a\u015b",
                                (byte) 74, 65);
                        decryptMode[17] = BlendedText.unscramble("\u0506\u04c8\u0506\u04cd\u04e9\u04e6\u04e1\u04fd\u0500\u0503\u04ee\u04db",
                                (byte) 74, 67);
                        decryptMode[18] = AlertText.reveal("\u04fb\u04ec\u050a\u050a\u04d8\u04da\u0513\u04e5\u04d0\u04f1\u050f\u04e6\u050f\u04f1\u04d2\u04e9\u04f2\u0506\u04f2\u04f2\u04ea\u051f\u04e6\u04e7",
                                (byte) 74, 68);
                        decryptMode[19] = SaltedText.unscramble("\u04d8\u0507\u04fe\u04ef\u04ea\u0504\u04c9\u04ff\u050f\u04f5\u04eb\u04f4\u050d\u04e1\u0505\u0505\u04eb\u0510\u050a\u04fa\u0519\u050f\u04e6\u04e7",
                                (byte) 74, 67);
                        decryptMode[20] = TangledText.unmask("\u0147\u0179\u0187\u014f\u017b\u015e\u0189\u0151\u0167\u0171\u016e\u015b",
                                (byte) 74, 65);
                        decryptMode[21] = FoldedText.decode("\u0154\u014d\u0163\u014e\u0189\u016a\u0187\u014f\u0184\u0163\u016e\u015b",
                                (byte) 74, 66);
                        decryptMode[22] = MaskedText.unscramble("\u04f8\u04d6\u050b\u04e6\u04e0\u050b\u04ed\u0510\u04d0\u0501\u04cd\u04db",
                                (byte) 74, 67);
                        decryptMode[23] = EncodedTextJ.restore("\u055b\u057b\u0538\u054b\u0552\u0574\u0544\u0578\u0557\u0541\u0551\u054e",
                                (byte) 74, 69);
                        decryptMode[24] = SealedText.decode("\u0175\u0147\u015d\u0167\u016d\u014a\u016c\u018f\u0185\u016e\u0188\u015b",
                                (byte) 74, 66);
                        decryptMode[25] = TangledText.unscramble("\u04ca\u04f9\u04e5\u04fe\u050f\u0501\u04c8\u04ea\u04f4\u04f2\u04e6\u04db",
                                (byte) 74, 67);
                        decryptMode[26] = MessageBundleSeven.restore("\u0531\u0580\u055a\u0574\u055c\u0580\u054d\u056f\u0555\u0559\u0551\u054e",
                                (byte) 74, 69);
                        break;
                    case 2:
                        decryptMode[0] = BlendedText.unmask("\u0175\u0164\u018d\u0168\u017a\u0185\u0187\u0165\u017c\u0187\u0172\u0189\u014a\u0173\u0184\u015b\u0152\u0172\u017a\u0170\u0156\u019f\u0166\u0167",
                                (byte) 74, 65);
                        break;
                    case 4:
                        decryptMode[0] = SaltedText.decode("\u0174\u0176\u0156\u0187\u018d\u014f\u0192\u014a\u0171\u016e\u0150\u0163\u018d\u0193\u0182\u0192\u0188\u0170\u0190\u017f\u018f\u0191\u015d\u017a\u0179\u01a3\u0191\u0194\u0166\u0198\u01a6\u01ab",
                                (byte) 74, 66);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable undeclaredThrowable) {
            // Every throwable leaves through rethrow unwrapped, including the checked cipher
            // exceptions. During static initialization a non-Error throwable is reported by the
            // JVM as ExceptionInInitializerError, and the class cannot be used afterward.
            throw rethrow(undeclaredThrowable);
        }
    }
    
    /**
     * A true flag selects the locale decoded at class initialization, and false selects the JVM
     * default at call time. durationMs goes unchanged to the LocalizedFormatter constructor.
     */
    public static LocalizedFormatter createFormatter(final long durationMs, final boolean useDefaultLocale) {
        return new LocalizedFormatter(durationMs, useDefaultLocale ? locale : Locale.getDefault());
    }
    
    /**
     * Concatenates six LocalizedFormatter parts with five decoded separators between them. The
     * true branch uses the order lead, mid, tail, count, unit, suffix with separators from
     * decodeText9 to 13. The false branch puts mid before lead and takes its separators from
     * decodeText14 to 18. Separators are fetched on every call, but after the first decryption a
     * returns the cached text.
     */
    public static String renderFull(final LocalizedFormatter localizedFormatter, final boolean useGlobalUnits) {
        // Ids are single fields or two fields ANDed together, and keys are single fields or two
        // fields XORed. Editing any of these fields changes which slot and key a receives.
        return useGlobalUnits ? (localizedFormatter.leadPart() + decodeText9(commandMapKeyLow, inputOffset ^ decryptedCacheSize) + localizedFormatter.midPart() + decodeText10(encryptedTableSize2, aliasSeparatorIndex ^ aliasSeparatorKeyA) + localizedFormatter.tailPart() + decodeText11(aliasSeparatorKeyB & aliasPrefixIndex, aliasPrefixKeyA) + localizedFormatter.countPart() + decodeText12(aliasPrefixKeyB & codeSeedBits, loopStart) + localizedFormatter.unitPart() + decodeText13(asyncFlag & ctorParamCount, commandNameIndex) + localizedFormatter.suffixPart()) : (localizedFormatter.midPart() + decodeText14(imageWidth & ctorArgCount, imageType) + localizedFormatter.leadPart() + decodeText15(UnitFormatter.clearX, clearY ^ clearWidth) + localizedFormatter.tailPart() + decodeText16(clearHeight & drawX, drawY) + localizedFormatter.countPart() + decodeText17(readyWhenPending, encryptedTableSize) + localizedFormatter.unitPart() + decodeText18(wrapIndex, resetIndex) + localizedFormatter.suffixPart());
    }
    
    /**
     * Renders only the count, unit and suffix parts, joined by the two separators from
     * decodeText19 and decodeText20.
     */
    public static String renderSummary(final LocalizedFormatter localizedFormatter) {
        return localizedFormatter.countPart() + decodeText19(sumSeedA, sumSeedB) + localizedFormatter.unitPart() + decodeText20(sumSeedC, bufferLoopStart) + localizedFormatter.suffixPart();
    }
    
    /**
     * One flag drives both the locale choice in createFormatter and the part order in renderFull.
     * Callers that need them to differ must call createFormatter and renderFull themselves.
     */
    public static String format(final long durationMs, final boolean useGlobalUnits) {
        return renderFull(createFormatter(durationMs, useGlobalUnits), useGlobalUnits);
    }
    
    /**
     * Zero and negative sizes return a decoded fixed label before the logarithm. Math.log10 of 0
     * is negative infinity and of a negative number is NaN, and neither would give a usable index.
     */
    public static String formatSize(final long size) {
        if (size <= 0L) {
            return decodeText21(decryptCache & UnitFormatter.encryptedStrings, UnitFormatter.firstFontNameKey);
        }
        // Takes the integer part of the base-radix logarithm of size, computed as log10(size) /
        // log10Radix and truncated toward zero by the int cast. With radix above 1, a size of
        // exactly radix squared gives 2 unless rounding lands just below, and any size from 1 to
        // just under radix gives 0. The result indexes both PluginAccess and pendingCount, so it
        // must stay below pendingCount.length.
        final int exponent = (int)(Math.log10(size) / UnitFormatter.log10Radix);
        // Dividing by PluginAccess[exponent] scales size down by radix to the power exponent.
        // decimalFormat then applies its decoded pattern, and a decoded separator and the unit
        // label for that exponent follow.
        return UnitFormatter.decimalFormat.format(size / UnitFormatter.PluginAccess[exponent]) + decodeText22(errorMessageIndex & UnitFormatter.firstFontSize, UnitFormatter.commandMapKey) + UnitFormatter.pendingCount[exponent];
    }
    
    /**
     * Like renderFull but stops after the tail part: three parts and two separators. A false flag
     * again puts mid before lead and draws its separators from decodeText25 and 26 instead of 23
     * and 24.
     */
    public static String renderShort(final LocalizedFormatter localizedFormatter, final boolean useGlobalUnits) {
        return useGlobalUnits ? (localizedFormatter.leadPart() + decodeText23(UnitFormatter.codeBaseA, UnitFormatter.codeBaseB) + localizedFormatter.midPart() + decodeText24(UnitFormatter.codeExpOffsetA, UnitFormatter.codeBaseC ^ UnitFormatter.codeExpOffsetB) + localizedFormatter.tailPart()) : (localizedFormatter.midPart() + decodeText25(UnitFormatter.runnableLoopStart, UnitFormatter.imageKeyA) + localizedFormatter.leadPart() + decodeText26(UnitFormatter.imageKeyB, UnitFormatter.longKeyI ^ bufferSizeB) + localizedFormatter.tailPart());
    }
    
    /**
     * Throws t as it is. The cast to the type variable T is erased, so checked exceptions escape
     * without being declared or wrapped. The RuntimeException return type only lets callers write
     * throw rethrow(t), because the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }
    
    private static String decodeText0(final int id, final long key) {
        // Reading the cell without a lock is sound because cells is an AtomicReferenceArray and a
        // slot is written at most once.
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(0);
        // An empty cell means no link attempt has been recorded yet. Threads that race here may
        // each try to link, but keep retains only the first entry.
        if (callSiteLinker == null) {
            try {
                // The call site name and the site type go to the bootstrap through linkCallSite,
                // which rejects a site whose target type differs from stringSiteType.
                callSiteLinker = CallSiteLinker.keep(0, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                // A failed link is cached as well, so this slot rethrows the same error on every
                // later call instead of retrying.
                callSiteLinker = CallSiteLinker.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact requires the call's static types to match the site type exactly: an int,
            // a long, and a String result. Removing the String cast or widening an argument would
            // throw WrongMethodTypeException.
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable t) {
            // Any throwable from the target, checked or not, is rethrown unwrapped, so callers see
            // the cipher exceptions declared by a.
            throw CallSiteLinker.passThrough(t);
        }
    }

    /**
     * Finds the bootstrap method c by name with the Lookup, String, MethodType to Object
     * signature, and caches the handle in cell 1. That handle is shared by all 27 decodeText
     * methods. A failed lookup is converted to a LinkageError by failure and cached, so every
     * later call rethrows it instead of retrying.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(1);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(UnitFormatter.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                callSiteLinker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                callSiteLinker = CallSiteLinker.keep(1, null, error);
            }
        }

        return (MethodHandle)callSiteLinker.get();
    }

    /**
     * Must match the parameter list of c exactly, since findStatic matches on the full method
     * type.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * Must match the parameters and result of a. linkCallSite compares the site target type
     * against it with equals, and invokeExact accepts no conversions.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    // Bootstrap for the string call sites; looked up by name.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Locates the target by a name built from bytes, with a method type parsed from a
            // decoded descriptor using this class's loader. asType then adapts it to the requested
            // site type. The name argument is read only in the error message below.
            MethodHandle target = ((MethodHandle)lookup.findStatic(UnitFormatter.class, new String(new byte[]{
                    (byte)97,
            }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageBundleSeven.decode("\u0141\u0163\u0165\u0145\u0169\u0188\u0180\u0196\u0182\u0151\u018f\u0185\u0193\u018d\u0156\u017b\u019d\u019c\u0194\u019a\u0194\u0169", (byte) 77, 66), UnitFormatter.class.getClassLoader()))).asType(type);
            // The target is wrapped in a MutableCallSite. linkCallSite only checks that the result
            // is a CallSite whose target has the expected type.
            return new MutableCallSite(target);
        } catch (Exception e) {
            // Any failure, such as a missing method or a bad descriptor, becomes a
            // RuntimeException carrying the site name and type. linkCallSite then wraps it in
            // BootstrapMethodError.
            throw new RuntimeException(StringDecrypterC.decode("\u017c\u0189\u0188\u014b\u018b\u0187\u0182\u018b\u0196\u0185\u0152\u0185\u0193\u019a\u0190\u018a\u0198\u019e\u015a\u04e6\u04c0\u04d4\u04ec\u04ea\u04f8\u04e4\u04e7\u016e", (byte) 77, 66) + name + AlertText.decode("\u0153", (byte) 77, 66) + type.toString(), e);
        }
    }

    private static String decodeText1(final int id, final long key) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(2);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(2, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable t) {
            throw CallSiteLinker.passThrough(t);
        }
    }
    
    private static String decodeText2(final int id, final long key) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(3);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(3, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable t) {
            throw CallSiteLinker.passThrough(t);
        }
    }
    
    private static String decodeText3(final int id, final long key) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(4);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(4, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable t) {
            throw CallSiteLinker.passThrough(t);
        }
    }
    
    private static String decodeText4(final int id, final long key) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(5);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(5, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable t) {
            throw CallSiteLinker.passThrough(t);
        }
    }
    
    private static String decodeText5(final int id, final long key) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(6);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(6, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(6, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable t) {
            throw CallSiteLinker.passThrough(t);
        }
    }
    
    private static String decodeText6(final int id, final long key) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(7);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(7, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(7, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable t) {
            throw CallSiteLinker.passThrough(t);
        }
    }
    
    private static String decodeText7(final int id, final long key) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(8);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(8, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(8, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable t) {
            throw CallSiteLinker.passThrough(t);
        }
    }
    
    private static String decodeText8(final int id, final long key) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(9);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(9, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(9, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable t) {
            throw CallSiteLinker.passThrough(t);
        }
    }
    
    private static String decodeText9(final int id, final long key) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(10);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(10, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(10, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable t) {
            throw CallSiteLinker.passThrough(t);
        }
    }
    
    private static String decodeText10(final int id, final long key) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(11);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(11, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(11, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable t) {
            throw CallSiteLinker.passThrough(t);
        }
    }
    
    private static String decodeText11(final int id, final long key) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(12);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(12, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(12, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable t) {
            throw CallSiteLinker.passThrough(t);
        }
    }
    
    private static String decodeText12(final int id, final long key) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(13);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(13, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(13, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable t) {
            throw CallSiteLinker.passThrough(t);
        }
    }
    
    private static String decodeText13(final int id, final long key) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(14);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(14, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(14, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable t) {
            throw CallSiteLinker.passThrough(t);
        }
    }
    
    private static String decodeText14(final int id, final long key) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(15);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(15, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(15, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable t) {
            throw CallSiteLinker.passThrough(t);
        }
    }
    
    private static String decodeText15(final int id, final long key) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(16);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(16, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(16, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable t) {
            throw CallSiteLinker.passThrough(t);
        }
    }
    
    private static String decodeText16(final int id, final long key) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(17);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(17, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(17, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable t) {
            throw CallSiteLinker.passThrough(t);
        }
    }
    
    private static String decodeText17(final int id, final long key) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(18);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(18, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(18, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable t) {
            throw CallSiteLinker.passThrough(t);
        }
    }
    
    private static String decodeText18(final int id, final long key) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(19);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(19, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(19, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable t) {
            throw CallSiteLinker.passThrough(t);
        }
    }
    
    private static String decodeText19(final int id, final long key) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(20);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(20, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(20, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable t) {
            throw CallSiteLinker.passThrough(t);
        }
    }
    
    private static String decodeText20(final int id, final long key) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(21);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(21, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(21, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable t) {
            throw CallSiteLinker.passThrough(t);
        }
    }
    
    private static String decodeText21(final int id, final long key) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(22);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(22, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(22, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable t) {
            throw CallSiteLinker.passThrough(t);
        }
    }
    
    private static String decodeText22(final int id, final long key) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(23);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(23, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(23, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable t) {
            throw CallSiteLinker.passThrough(t);
        }
    }
    
    private static String decodeText23(final int id, final long key) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(24);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(24, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(24, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable t) {
            throw CallSiteLinker.passThrough(t);
        }
    }
    
    private static String decodeText24(final int id, final long key) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(25);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(25, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(25, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable t) {
            throw CallSiteLinker.passThrough(t);
        }
    }
    
    private static String decodeText25(final int id, final long key) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(26);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(26, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(26, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable t) {
            throw CallSiteLinker.passThrough(t);
        }
    }
    
    private static String decodeText26(final int id, final long key) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(27);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(27, CallSiteLinker.linkCallSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(27, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(id, key);
        }
        catch (Throwable t) {
            throw CallSiteLinker.passThrough(t);
        }
    }

    static {
        // Key fields are assigned before the tables are allocated and loadStrings runs, because
        // the array sizes and every decode call read them. Long.reverse and Integer.reverse flip
        // the bit order, so each such field holds the bit reversal of the literal shown.
        UnitFormatter.firstFontNameKey = Long.reverse(-2133285995486281663L);
        // x >>> n | x << -n is a right rotation by n. Java masks int shift counts to their low
        // five bits, so counts above 31 wrap around.
        UnitFormatter.errorMessageIndex = 67108864 >>> 122 | 67108864 << -122;
        UnitFormatter.firstFontSize = Integer.reverse(-1);
        UnitFormatter.commandMapKey = Long.reverse(-2133285995486281663L);
        // ~n + 1 is two's complement negation, so this is the same right rotation written with -n.
        // The trailing & ~0 keeps every bit.
        UnitFormatter.commandMapKeyLow = (128 >>> 230 | 128 << ~230 + 1) & ~0;
        UnitFormatter.inputOffset = Long.reverse(460787389879124033L);
        UnitFormatter.decryptedCacheSize = Long.reverse(-2017612633061982208L);
        UnitFormatter.encryptedTableSize2 = Integer.reverse(-1073741824);
        UnitFormatter.aliasSeparatorIndex = Long.reverse(460787389879124033L);
        UnitFormatter.aliasSeparatorKeyA = Long.reverse(-2017612633061982208L);
        UnitFormatter.aliasSeparatorKeyB = Integer.reverse(536870912);
        UnitFormatter.aliasPrefixIndex = (-1 >>> 229 | -1 << -229) & ~0;
        UnitFormatter.aliasPrefixKeyA = Long.reverse(-2133285995486281663L);
        UnitFormatter.aliasPrefixKeyB = Integer.reverse(-1610612736);
        UnitFormatter.codeSeedBits = -1 >>> 17 | -1 << ~17 + 1;
        UnitFormatter.loopStart = Long.reverse(-2133285995486281663L);
        UnitFormatter.asyncFlag = 12582912 >>> 181 | 12582912 << -181;
        UnitFormatter.ctorParamCount = -1 >>> 174 | -1 << ~174 + 1;
        UnitFormatter.commandNameIndex = Long.reverse(-2133285995486281663L);
        UnitFormatter.imageWidth = (117440512 >>> 24 | 117440512 << ~24 + 1) & ~0;
        UnitFormatter.ctorArgCount = (-1 >>> 32 | -1 << -32) & ~0;
        UnitFormatter.imageType = Long.reverse(-2133285995486281663L);
        UnitFormatter.clearX = (67108864 >>> 151 | 67108864 << -151) & ~0;
        UnitFormatter.clearY = Long.reverse(460787389879124033L);
        UnitFormatter.clearWidth = Long.reverse(-2017612633061982208L);
        UnitFormatter.clearHeight = 150994944 >>> 152 | 150994944 << ~152 + 1;
        UnitFormatter.drawX = Integer.reverse(-1);
        UnitFormatter.drawY = Long.reverse(-2133285995486281663L);
        UnitFormatter.readyWhenPending = 81920 >>> 141 | 81920 << -141;
        UnitFormatter.encryptedTableSize = Long.reverse(-2133285995486281663L);
        UnitFormatter.wrapIndex = 90112 >>> 173 | 90112 << -173;
        UnitFormatter.resetIndex = Long.reverse(-2133285995486281663L);
        UnitFormatter.codeBaseA = Integer.reverse(805306368);
        UnitFormatter.codeBaseB = Long.reverse(-2133285995486281663L);
        UnitFormatter.codeExpOffsetA = 425984 >>> 15 | 425984 << ~15 + 1;
        UnitFormatter.codeBaseC = Long.reverse(460787389879124033L);
        UnitFormatter.codeExpOffsetB = Long.reverse(-2017612633061982208L);
        UnitFormatter.runnableLoopStart = Integer.reverse(1879048192);
        UnitFormatter.imageKeyA = Long.reverse(-2133285995486281663L);
        UnitFormatter.imageKeyB = (480 >>> 101 | 480 << ~101 + 1) & ~0;
        UnitFormatter.longKeyI = Long.reverse(460787389879124033L);
        UnitFormatter.bufferSizeB = Long.reverse(-2017612633061982208L);
        UnitFormatter.sumSeedA = Integer.reverse(134217728);
        UnitFormatter.sumSeedB = Long.reverse(-2133285995486281663L);
        UnitFormatter.sumSeedC = 34816 >>> 139 | 34816 << -139;
        UnitFormatter.bufferLoopStart = Long.reverse(-2133285995486281663L);
        UnitFormatter.messageKeyA = (-2147483635 >>> 127 | -2147483635 << ~127 + 1) & ~0;
        UnitFormatter.keyMixA = (-2147483635 >>> 159 | -2147483635 << -159) & ~0;
        UnitFormatter.messageKeyC = Integer.reverse(1207959552);
        UnitFormatter.messageKeyD = Long.reverse(460787389879124033L);
        UnitFormatter.messageMaskA = Long.reverse(-2017612633061982208L);
        UnitFormatter.messageMaskB = Integer.reverse(-939524096);
        UnitFormatter.keyMixB = Long.reverse(-2133285995486281663L);
        UnitFormatter.messageOffsetA = 40 >>> 195 | 40 << ~195 + 1;
        UnitFormatter.messageKeyF = (0 >>> 67 | 0 << ~67 + 1) & ~0;
        UnitFormatter.messageKeyG = Integer.reverse(671088640);
        UnitFormatter.messageOffsetB = Long.reverse(460787389879124033L);
        UnitFormatter.messageKeyH = Long.reverse(-2017612633061982208L);
        UnitFormatter.messageOffsetC = Integer.reverse(Integer.MIN_VALUE);
        UnitFormatter.messageKeyI = Integer.reverse(-1476395008);
        UnitFormatter.readyFlagValue = -1 >>> 252 | -1 << ~252 + 1;
        UnitFormatter.encryptedCount = Long.reverse(-2133285995486281663L);
        UnitFormatter.encryptedStringCount = Integer.reverse(1073741824);
        UnitFormatter.intKeyF = Integer.reverse(1744830464);
        UnitFormatter.longKeyF = Long.reverse(460787389879124033L);
        UnitFormatter.longKeyA = Long.reverse(-2017612633061982208L);
        UnitFormatter.slotThree = Integer.reverse(-1073741824);
        UnitFormatter.intKeyC = Integer.reverse(-402653184);
        UnitFormatter.intKeyE = Integer.reverse(-1);
        UnitFormatter.longKeyG = Long.reverse(-2133285995486281663L);
        UnitFormatter.slotFour = Integer.reverse(536870912);
        UnitFormatter.intKeyD = Integer.reverse(402653184);
        UnitFormatter.longKeyE = Long.reverse(460787389879124033L);
        UnitFormatter.longKeyB = Long.reverse(-2017612633061982208L);
        // Reinterprets the reversed bit pattern as a double. powerBase further down is given the
        // identical value.
        UnitFormatter.radix = Double.longBitsToDouble(Long.reverse(2306L));
        UnitFormatter.intKeyB = Integer.reverse(-1744830464);
        UnitFormatter.longKeyD = Long.reverse(460787389879124033L);
        UnitFormatter.longKeyH = Long.reverse(-2017612633061982208L);
        UnitFormatter.intKeyA = Integer.reverse(1476395008);
        UnitFormatter.allOnesA = Integer.reverse(-1);
        UnitFormatter.longKeyC = Long.reverse(-2133285995486281663L);
        UnitFormatter.startIndex = Integer.reverse(0);
        UnitFormatter.powerBase = Double.longBitsToDouble(Long.reverse(2306L));
        // Both tables are sized from key fields here. They must cover every id that loadStrings
        // writes and a reads, or an ArrayIndexOutOfBoundsException aborts class initialization.
        UnitFormatter.captchas = new String[UnitFormatter.messageKeyA];
        UnitFormatter.decryptMode = new String[UnitFormatter.keyMixA];
        // Must precede every decodeText call below, since a reads decryptMode slots that only
        // loadStrings fills.
        loadStrings();
        // The first decode call. It also triggers linking of the bootstrap handle in cell 1, which
        // all later calls reuse.
        primaryText = decodeText0(UnitFormatter.messageKeyC, UnitFormatter.messageKeyD ^ UnitFormatter.messageMaskA);
        // The DecimalFormat constructor throws IllegalArgumentException for an invalid pattern,
        // which would fail class initialization.
        decimalFormat = new DecimalFormat(decodeText1(UnitFormatter.messageMaskB, UnitFormatter.keyMixB));
        // Five slots are assigned below. Any other slot the table has stays null, and string
        // concatenation would print it as null.
        pendingCount = new String[messageOffsetA];
        pendingCount[messageKeyF] = decodeText2(messageKeyG, messageOffsetB ^ messageKeyH);
        pendingCount[messageOffsetC] = decodeText3(messageKeyI & readyFlagValue, encryptedCount);
        pendingCount[encryptedStringCount] = decodeText4(intKeyF, longKeyF ^ longKeyA);
        pendingCount[slotThree] = decodeText5(intKeyC & intKeyE, longKeyG);
        pendingCount[slotFour] = decodeText6(intKeyD, longKeyE ^ longKeyB);
        // Relies on radix having been assigned in the field block above.
        log10Radix = Math.log10(UnitFormatter.radix);
        // The two-argument Locale constructor takes the language first and the country second.
        locale = new Locale(decodeText7(UnitFormatter.intKeyB, UnitFormatter.longKeyD ^ UnitFormatter.longKeyH), decodeText8(UnitFormatter.intKeyA & UnitFormatter.allOnesA, UnitFormatter.longKeyC));
        // Copies pendingCount's length, so it must come after pendingCount is built.
        PluginAccess = new double[pendingCount.length];
        // The loop variable shadows the startIndex field and starts from its value. Reversing zero
        // gives zero, so filling begins at slot 0, where Math.pow yields 1.0.
        for (int startIndex = UnitFormatter.startIndex; startIndex < PluginAccess.length; ++startIndex) {
            UnitFormatter.PluginAccess[startIndex] = Math.pow(UnitFormatter.powerBase, startIndex);
        }
    }

    // Lazily links and caches the string call sites.
    private static final class CallSiteLinker {
        /**
         * One slot per linked object. Slot 1 holds the bootstrap handle, and slots 0 and 2 to 27
         * hold the call sites of decodeText0 to decodeText26. A slot, once set, is never replaced,
         * because keep writes only into a null slot.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(28);
        /**
         * Holds the linked object when linking succeeded. get returns it only when error is null.
         */
        final Object value;
        /**
         * Holds the linkage failure when linking failed. get throws it on every access.
         */
        final LinkageError error;

        CallSiteLinker(Object v, LinkageError e) {
            this.value = v;
            this.error = e;
        }

        /**
         * compareAndSet installs the new entry only if the slot is still empty. When another
         * thread got there first, its entry is returned and this one is dropped, so all threads
         * share one call site or one cached failure per slot.
         */
        static CallSiteLinker keep(int idx, Object value, LinkageError error) {
            cells.compareAndSet(idx, null, new CallSiteLinker(value, error));
            return cells.get(idx);
        }

        /**
         * A cached failure is rethrown on every access, the same error object each time, so a slot
         * that failed once stays failed for the life of the class.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls the bootstrap with args laid out as Lookup, name and type, then checks the result.
         * A non-CallSite result raises ClassCastException, and a target type not equal to args[2]
         * raises WrongMethodTypeException. Both, and any other non-Error throwable, are wrapped in
         * BootstrapMethodError. Errors pass through unchanged, and callers catch them as
         * LinkageError and cache them.
         */
        static Object linkCallSite(MethodHandle bsm, Object... args) {
            Object callSite;
            try {
                callSite = bsm.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite)callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }

            return callSite;
        }

        /**
         * Accepts only a bootstrap that takes at least two parameters with a Lookup first. Its
         * result goes through an identity handle for the class in args[2], which casts it to that
         * class and fails if it does not match.
         */
        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() >= 2 && bsm.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)args[2]).invoke(bsm.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Turns a reflective lookup failure into a LinkageError. A cause that already is one is
         * returned directly. Otherwise IllegalAccessException maps to IllegalAccessError,
         * NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to NoSuchFieldError,
         * and anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException roe) {
            if (roe.getCause() instanceof LinkageError) {
                return (LinkageError)roe.getCause();
            } else {
                LinkageError le = new IncompatibleClassChangeError(roe.getMessage());
                if (roe instanceof IllegalAccessException) {
                    le = new IllegalAccessError(roe.getMessage());
                }

                if (roe instanceof NoSuchMethodException) {
                    le = new NoSuchMethodError(roe.getMessage());
                }

                if (roe instanceof NoSuchFieldException) {
                    le = new NoSuchFieldError(roe.getMessage());
                }

                // The new error was created with only a message, so its cause is unset and
                // initCause succeeds. The cause is roe's own cause when present, else roe itself.
                le.initCause(roe.getCause() == null ? roe : roe.getCause());
                return le;
            }
        }

        /**
         * Same erased-cast rethrow as rethrow in the outer class. It never returns, and the
         * RuntimeException return type lets callers write throw passThrough(t).
         */
        static <T extends Throwable> RuntimeException passThrough(Throwable t) throws T {
            throw (T) t;
        }
    }
}
