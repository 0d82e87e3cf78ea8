/*
 * Sets up the plugin's on-disk user store and supplies its fixed text through a call site that is
 * linked lazily and whose results are cached. The constructor makes the data folder and a users
 * subfolder and opens a FileStore file named after the host. It then moves values between keys,
 * rewrites a text setting as a LoadMode ordinal byte, and saves only if something changed. Its key
 * names, path parts and messages come from indyStringN helpers, which link a call site once
 * through bsm and c and then invoke it with an index and a key. That target decrypts a Base64
 * entry from cipherTexts and keeps it in stringCache, so the static block must size both arrays
 * and run loadCipherTexts before any instance is built.
 */
package com.prisarel.antibot;

import java.io.File;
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
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Each instance holds one FileStore and one ConfigLoader; the decryption tables, link cells and
 * index and key constants are static and shared by every instance.
 */
public class SecureStorage {
    /**
     * Most int and long statics below are set once in the static block and passed to the
     * indyStringN helpers in the constructor: an int, sometimes masked with &, is the cache index,
     * and a long, usually two fields XORed, is the key that a turns into cipher key bytes.
     */
    private static int partCount;
    private static long joinAllowedFlag;
    private static int firstMatch;
    private static int divisorAr;
    private static int indexOne;
    /**
     * The user FileStore; it stays null when either folder cannot be created, so getStorage then
     * returns null.
     */
    private FileStore emptyChain;
    private static long indexP;
    private static int writeOffset;
    private static long maskG;
    private static int indexAb;
    private static long keyTau;
    private static long cutoffTimeLow;
    private static int cipherSeed2;
    private static int decryptedStrings = 0 >>> 71 | 0 << ~71 + 1;
    private static int secondMatch;
    private static int maskR;
    private static long indexAw;
    /**
     * Decrypted strings by index, filled on first request by a; a null slot means that index has
     * not been decrypted yet.
     */
    private static String[] stringCache;
    private static int ratioBe;
    private static int maskU;
    private static int slotsBd;
    private static int slotsBg;
    private static long flagAl;
    private static int cacheSize;
    private static long joinChain;
    private static long indexI;
    private static long keySeed;
    /**
     * This field and encodedStrings are XORed together at the first indyString0 call, so neither
     * value alone is the key that a receives.
     */
    private static long encryptedStrings = Long.reverse(6636183533587669454L);
    private static long slotsBf;
    private static long encodedStrings = Long.reverse(1729382256910270464L);
    private static int counterN;
    private static int pingCountLimit;
    private static long digitsDecimal;
    private static long keyJ;
    private static long flagS;
    private static long flagY;
    private static long addressLimit;
    private static long denyFlag;
    private static int keyH;
    private static long keyOmega;
    /**
     * Assigned first in the constructor, before any early return, so this final field is set on
     * every path.
     */
    private final ConfigLoader sessionTracker;
    private static long flagQ;
    private static int keyKappa;
    private static long blockValueV;
    private static int cutoffTimeHigh;
    private static int countAa;
    private static long hashIndex;
    private static int cipherTextCount;
    private static long secondFlag;
    private static long queueChain;
    private static long attemptCount;
    private static long argCount;
    private static long limitZ;
    private static long blockOffsetA;
    private static int joinRetryCount;
    private static int stringCount;
    private static int joinBlockedFlag;
    /**
     * Base64 ciphertexts stored at the same indices as stringCache; written by loadCipherTexts
     * during class initialization and read by a.
     */
    private static String[] cipherTexts;
    private static int flagAn;
    private static int indexAf;
    private static int noMatch;
    private static int arrayLenX;
    private static int sizeBc;
    private static long divisorAt;
    private static long partsExpected;

    static {
        // Each constant here comes from bit reversal or rotation of a literal; the constructor
        // later passes them to the indyStringN helpers.
        cipherSeed2 = Integer.reverse(Integer.MIN_VALUE);
        denyFlag = Long.reverse(6636183533587669454L);
        secondFlag = Long.reverse(1729382256910270464L);
        keyH = (128 >>> 230 | 128 << ~230 + 1) & ~0;
        indexI = Long.reverse(6636183533587669454L);
        keyJ = Long.reverse(1729382256910270464L);
        keyKappa = (192 >>> 166 | 192 << -166) & ~0;
        joinChain = Long.reverse(6636183533587669454L);
        queueChain = Long.reverse(1729382256910270464L);
        counterN = (0 >>> 38 | 0 << ~38 + 1) & ~0;
        partCount = Integer.reverse(536870912);
        indexP = Long.reverse(6636183533587669454L);
        flagQ = Long.reverse(1729382256910270464L);
        maskR = Integer.reverse(-1610612736);
        flagS = Long.reverse(6636183533587669454L);
        keyTau = Long.reverse(1729382256910270464L);
        maskU = (384 >>> 102 | 384 << -102) & ~0;
        blockValueV = Long.reverse(6636183533587669454L);
        keyOmega = Long.reverse(1729382256910270464L);
        arrayLenX = Integer.reverse(-536870912);
        flagY = Long.reverse(6636183533587669454L);
        limitZ = Long.reverse(1729382256910270464L);
        countAa = (33554432 >>> 249 | 33554432 << -249) & ~0;
        indexAb = Integer.reverse(268435456);
        attemptCount = Long.reverse(6636183533587669454L);
        partsExpected = Long.reverse(1729382256910270464L);
        indexOne = (72 >>> 35 | 72 << -35) & ~0;
        indexAf = Integer.reverse(-1);
        maskG = Long.reverse(4906801276677398990L);
        cutoffTimeHigh = Integer.reverse(1342177280);
        cutoffTimeLow = Long.reverse(6636183533587669454L);
        joinAllowedFlag = Long.reverse(1729382256910270464L);
        joinBlockedFlag = 2816 >>> 104 | 2816 << -104;
        flagAl = Long.reverse(6636183533587669454L);
        addressLimit = Long.reverse(1729382256910270464L);
        flagAn = Integer.reverse(Integer.MIN_VALUE);
        cacheSize = Integer.reverse(805306368);
        argCount = Long.reverse(4906801276677398990L);
        noMatch = Integer.reverse(-1);
        divisorAr = Integer.reverse(-1342177280);
        digitsDecimal = Long.reverse(6636183533587669454L);
        divisorAt = Long.reverse(1729382256910270464L);
        firstMatch = Integer.reverse(0);
        writeOffset = Integer.reverse(1879048192);
        indexAw = Long.reverse(6636183533587669454L);
        hashIndex = Long.reverse(1729382256910270464L);
        secondMatch = (1048576 >>> 20 | 1048576 << ~20 + 1) & ~0;
        pingCountLimit = (245760 >>> 174 | 245760 << -174) & ~0;
        joinRetryCount = Integer.reverse(-1);
        blockOffsetA = Long.reverse(4906801276677398990L);
        sizeBc = 16 >>> 4 | 16 << ~4 + 1;
        slotsBd = (16384 >>> 74 | 16384 << -74) & ~0;
        ratioBe = Integer.reverse(-1);
        slotsBf = Long.reverse(4906801276677398990L);
        slotsBg = Integer.reverse(Integer.MIN_VALUE);
        stringCount = Integer.reverse(-2013265920);
        cipherTextCount = (-2013265920 >>> 59 | -2013265920 << -59) & ~0;
        // Both arrays are allocated before loadCipherTexts runs because it writes straight into
        // cipherTexts; they need room for indices 0 through 16, which it fills.
        stringCache = new String[stringCount];
        cipherTexts = new String[cipherTextCount];
        // Runs last, so every constant and both arrays are already in place; an exception from it
        // fails class initialization, and SecureStorage then cannot be loaded or constructed.
        loadCipherTexts();
    }

    // Bootstrap for the string call sites; links each of them to the decrypting method a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method on this class from a name and descriptor built at run time,
            // adapts it with asType to the type the call site asks for and wraps it in a
            // MutableCallSite; the name argument plays no part in the lookup and appears only in
            // the error message.
            return new MutableCallSite(lookup.findStatic(SecureStorage.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextCipher.decode("\u04bb\u04dd\u04df\u04bf\u04e3\u0502\u04fa\u0510\u04fc\u04cb\u0509\u04ff\u050d\u0507\u04d0\u04f5\u0517\u0516\u050e\u0514\u050e\u04e3",
                    (byte) 74, 67), SecureStorage.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message ends with
            // the call site name and type; Linkage.site then wraps it in a BootstrapMethodError.
            throw new RuntimeException(CharShifter.reveal("\u0569\u0576\u0575\u0538\u0578\u0574\u056f\u0578\u0583\u0572\u053f\u0572\u0580\u0587\u057d\u0577\u0585\u058b\u0547\u08e2\u08ad\u08e2\u08db\u08c3\u08db\u08db\u08e6\u08de\u08d5\u055d",
                    (byte) 74, 69) + name + SymbolDecoder.unmask("\u014d", (byte) 74, 65)
                    + type.toString(), e);
        }
    }

    /**
     * If either folder cannot be created, the constructor logs an error and returns early, leaving
     * emptyChain null and nothing written.
     */
    public SecureStorage(PluginHost<?> host) {
        this.sessionTracker = new ConfigLoader(host);
        File dataDir = host.getDataFolder();
        // mkdirs is tried only when the folder is absent, so a false result means the folder could
        // not be made, not that it already existed.
        if (!dataDir.exists() && !dataDir.mkdirs()) {
            Logger2.error(indyString0(decryptedStrings, encryptedStrings ^ encodedStrings));
            return;
        }
        // The users folder sits inside the data folder under the name returned by indyString1.
        File usersDir = new File(dataDir, indyString1(cipherSeed2, denyFlag ^ secondFlag));
        if (!usersDir.exists() && !usersDir.mkdirs()) {
            Logger2.error(indyString2(keyH, indexI ^ keyJ));
            return;
        }
        String fileName = host.getName();
        // The file name is the host name lowercased with Locale.ENGLISH, so the case mapping does
        // not depend on the default locale, followed by the suffix from indyString3.
        File usersFile = new File(usersDir, fileName.toLowerCase(Locale.ENGLISH) + indyString3(keyKappa, joinChain ^ queueChain));
        emptyChain = new FileStore(fileName, usersFile);
        // changed starts at counterN, which is 0 because it is built only from shifts of zero;
        // each step that alters the store overwrites it, and the final check saves only when it is
        // nonzero.
        int changed = counterN;
        // When the checked key exists, the value read with the indyString6 key is stored under the
        // indyString5 key, the indyString7 key is removed, and changed is marked.
        if (emptyChain.contains(indyString4(partCount, indexP ^ flagQ))) {
            emptyChain.set(indyString5(maskR, flagS ^ keyTau), emptyChain.get(indyString6(maskU, blockValueV ^ keyOmega)));
            emptyChain.remove(indyString7(arrayLenX, flagY ^ limitZ));
            changed = countAa;
        }
        // A second move with its own keys; it runs after the first, so if both apply, it sees the
        // store as the first move left it.
        if (emptyChain.contains(indyString8(indexAb, attemptCount ^ partsExpected))) {
            emptyChain.set(indyString9(indexOne & indexAf, maskG), emptyChain.get(indyString10(cutoffTimeHigh, cutoffTimeLow ^ joinAllowedFlag)));
            emptyChain.remove(indyString11(joinBlockedFlag, flagAl ^ addressLimit));
            changed = flagAn;
        }
        // A null result means the setting is absent, and the whole conversion from text to byte is
        // skipped.
        String playerTypeString = emptyChain.getString(indyString12(cacheSize, argCount));
        if (playerTypeString != null) {
            int branch = noMatch;
            // The branch is picked by hash code first and then confirmed with equals, because
            // different strings can share a hash code; any other text leaves branch at noMatch.
            switch (playerTypeString.hashCode()) {
                case -892499141:
                    if (playerTypeString.equals(indyString13(divisorAr, digitsDecimal ^ divisorAt))) {
                        branch = firstMatch;
                    }
                    break;
                case -224813765:
                    if (playerTypeString.equals(indyString14(writeOffset, indexAw ^ hashIndex))) {
                        branch = secondMatch;
                    }
                    break;
                default:
                    break;
            }
            // firstMatch is Integer.reverse(0), which is 0, so text that matches the indyString13
            // value reaches case 0 and is replaced by the PRIMARY ordinal; the secondMatch path
            // writes SECONDARY's ordinal.
            switch (branch) {
                case 0:
                    // The byte holds the enum's ordinal, so reordering the LoadMode constants
                    // would change what existing files mean, and the cast assumes the ordinals fit
                    // in a byte.
                    emptyChain.setByte(indyString15(pingCountLimit & joinRetryCount, blockOffsetA), (byte) LoadMode.PRIMARY.ordinal());
                    changed = sizeBc;
                    break;
                case 1:
                    emptyChain.setByte(indyString16(slotsBd & ratioBe, slotsBf), (byte) LoadMode.SECONDARY.ordinal());
                    changed = slotsBg;
                    break;
                default:
                    break;
            }
        }
        // A store that none of the steps above modified is not saved here.
        if (changed != 0) {
            emptyChain.save();
        }
    }

    /**
     * Returns null when the constructor stopped early at folder creation.
     */
    public FileStore getStorage() {
        return emptyChain;
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // XOR with 0x18 flips bits 3 and 4 of the caller's low byte, then the fixed 64-bit
        // constant mixes every byte; this runs on every call, although the result is needed only
        // when a slot is still empty.
        long keyBits = key ^ 0x18L ^ 0x322c0b44397ca0eeL;
        // A filled slot is returned as it is, so later calls for the same index skip all cipher
        // work.
        if (stringCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // The transformation and the key factory algorithm are named by byte values
                // combined at run time; if the platform lacks either, getInstance throws and the
                // catch below turns that into a RuntimeException.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (31 + 37), (byte) (13 + 56),
                        (byte) (63 + 20), 47, (byte) (2 + 65), (byte) (24 + 42), (byte) (12 + 55), (byte) (22 + 25),
                        (byte) (5 + 75), (byte) (53 + 22), (byte) (51 + 16), (byte) (43 + 40), (byte) (36 + 17),
                        (byte) (77 + 3), (byte) (88 + 9), 100, (byte) (97 + 3), (byte) (3 + 102), (byte) (47 + 63),
                        (byte) (94 + 9)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (18 + 50), 69, 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A lookup failure leaves as an unchecked RuntimeException, outside the checked
                // exceptions that a declares.
                throw new RuntimeException(StringMask.decipher("\u0493\u04a0\u049f\u0462\u04a2\u049e\u0499\u04a2\u04ad\u049c\u0469\u049c\u04aa\u04b1\u04a7\u04a1\u04af\u04b5\u0471\u080c\u07d7\u080c\u0805\u07ed\u0805\u0805\u0810\u0808\u07ff",
                        (byte) 41, 68));
            }
            // Splits keyBits into eight big-endian bytes: byte 0 is bits 63 to 56, and for
            // byteIndex 3 the left shift by 24 drops the top three bytes while >>> 56 brings the
            // fourth byte down to the low end.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyBits >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (int) (keyBits << byteIndex * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; with an IV of eight zero bytes, the same key and
            // ciphertext always give the same plaintext, which is what makes caching the result
            // sound.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The text is Base64-decoded, decrypted and read as UTF-8; a wrong key usually
            // surfaces as BadPaddingException thrown out of a and through the call site, and an
            // index beyond the arrays throws ArrayIndexOutOfBoundsException.
            stringCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(cipherTexts[index])), StandardCharsets.UTF_8);
        }
        return stringCache[index];
    }

    /**
     * Fills cipherTexts during class initialization; any Throwable, checked or not, leaves through
     * rethrow without being wrapped.
     */
    private static void loadCipherTexts() {
        try {
            keySeed = 8323870240403232826L;
            long keyBits = keySeed ^ 0x322c0b44397ca0eeL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (32 + 36), (byte) (41 + 28),
                    (byte) (12 + 71), (byte) (23 + 24), (byte) (56 + 11), (byte) (5 + 61), (byte) (48 + 19),
                    (byte) (43 + 4), (byte) (56 + 24), (byte) (66 + 9), 67, (byte) (23 + 60), (byte) (29 + 24),
                    (byte) (78 + 2), 97, (byte) (44 + 56), (byte) (46 + 54), (byte) (34 + 71), (byte) (28 + 82),
                    (byte) (34 + 69)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (44 + 25), 83},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyBits >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (int) (keyBits << byteIndex * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    // Step 0 writes indices 0 through 16 using several decoding helpers, each with
                    // its own arguments; a later reads these same indices.
                    case 0:
                        cipherTexts[0] = LiteralVault.decode("\u04b2\u04b2\u04c0\u04cd\u04c6\u04d6\u04f1\u04cd\u04c4\u04c6\u04d5\u04db\u04d9\u04ba\u04dd\u0503\u04f4\u04d5\u04e3\u04c7\u04f0\u0501\u04d8\u04ff\u04f7\u04da\u04e3\u04cb\u04e7\u04ca\u04fa\u0507\u0502\u04eb\u04d5\u0504\u04f6\u04ee\u04ed\u04e9\u0509\u04fb\u04e7\u0507\u050c\u050c\u0503\u050c\u04e4\u0521\u04f2\u04f8\u0510\u0512\u051c\u0525\u052a\u04e4\u04e6\u052a\u0530\u04fc\u051d\u04f1",
                                (byte) 66, 67);
                        cipherTexts[1] = LiteralVault.decode("\u04f5\u04c9\u04d2\u04c5\u04f7\u04f7\u04ec\u04d0\u04cf\u04c6\u04b9\u04c3",
                                (byte) 66, 67);
                        cipherTexts[2] = TextUnpacker.unmask("\u013a\u013a\u0148\u0155\u014e\u015e\u0179\u0155\u014c\u014e\u015d\u0163\u0161\u0142\u0165\u018b\u017c\u015d\u016b\u014f\u0178\u0189\u0160\u0187\u017f\u0162\u016b\u0153\u016f\u0152\u0182\u018f\u0187\u015b\u0159\u0157\u015f\u0171\u0159\u018f\u0182\u0196\u0195\u0188\u0193\u01a3\u0167\u017c\u017a\u016a\u019e\u019c\u01b0\u0190\u01a6\u018e\u01a9\u018f\u01a9\u0193\u0191\u0171\u0190\u01a3",
                                (byte) 66, 65);
                        cipherTexts[3] = CodeBook.unmask("\u015d\u016a\u0172\u015c\u0138\u015e\u015d\u0175\u0157\u013d\u0180\u014b",
                                (byte) 66, 65);
                        cipherTexts[4] = GlyphMapper.restore("\u0576\u056c\u0558\u054b\u0573\u0567\u056b\u053b\u053e\u054c\u053e\u0550\u0543\u0575\u053f\u0582\u0564\u055b\u0544\u053c\u0560\u0564\u0551\u0552",
                                (byte) 66, 70);
                        cipherTexts[5] = CharTable.restore("\u052f\u0531\u0530\u052c\u057c\u054f\u0554\u0559\u054a\u057e\u0554\u0559\u0579\u0563\u0586\u0541\u0559\u053e\u0571\u055f\u057d\u057a\u0551\u0552",
                                (byte) 66, 70);
                        cipherTexts[6] = TextScrambler.decipher("\u04f3\u04e9\u04d5\u04c8\u04f0\u04e4\u04e8\u04b8\u04bb\u04c9\u04bb\u04cd\u04c0\u04f2\u04bc\u04ff\u04e1\u04d8\u04c1\u04b9\u04dd\u04e1\u04ce\u04cf",
                                (byte) 66, 68);
                        cipherTexts[7] = TextCipher.decipher("\u04f3\u04e9\u04d5\u04c8\u04f0\u04e4\u04e8\u04b8\u04bb\u04c9\u04bb\u04cd\u04c0\u04f2\u04bc\u04ff\u04e1\u04d8\u04c1\u04b9\u04dd\u04e1\u04ce\u04cf",
                                (byte) 66, 68);
                        cipherTexts[8] = StringKeys.unmask("\u0175\u0177\u0154\u017c\u0139\u0152\u016c\u0141\u017f\u014e\u0142\u0188\u0142\u0176\u0160\u013d\u0179\u0163\u015e\u015b\u0185\u017f\u0156\u0157",
                                (byte) 66, 65);
                        cipherTexts[9] = TokenDecoder.decode("\u04e9\u04ee\u04f0\u04b7\u04c1\u04ec\u04b5\u04cc\u04e4\u04f0\u04d3\u04b9\u04d3\u04d7\u04c0\u04c0\u04d3\u04e1\u04e2\u0504\u04e2\u04f7\u04ce\u04cf",
                                (byte) 66, 67);
                        cipherTexts[10] = LetterWheel.unmask("\u0175\u0177\u0154\u017c\u0139\u0152\u016c\u0141\u017f\u014e\u0142\u0188\u0142\u0176\u0160\u013d\u0179\u0163\u015e\u015b\u0185\u017f\u0156\u0157",
                                (byte) 66, 65);
                        cipherTexts[11] = StringMask.unscramble("\u0175\u0177\u0154\u017c\u0139\u0152\u016c\u0141\u017f\u014e\u0142\u0188\u0142\u0176\u0160\u013d\u0179\u0163\u015e\u015b\u0185\u017f\u0156\u0157",
                                (byte) 66, 66);
                        cipherTexts[12] = CodeBook.decode("\u04ac\u04ae\u04ad\u04a9\u04f9\u04cc\u04d1\u04d6\u04c7\u04fb\u04d1\u04d6\u04f6\u04e0\u0503\u04be\u04d6\u04bb\u04ee\u04dc\u04fa\u04f7\u04ce\u04cf",
                                (byte) 66, 67);
                        cipherTexts[13] = CharVault.unmask("\u0150\u014c\u0158\u0137\u015c\u0139\u0134\u0183\u0174\u0173\u013d\u014b",
                                (byte) 66, 65);
                        cipherTexts[14] = TextUnpacker.unscramble("\u016f\u0136\u0146\u0157\u0157\u0162\u016c\u0140\u013c\u016f\u017a\u0152\u0175\u0147\u0161\u0181\u014c\u018d\u0168\u018b\u015b\u017f\u0156\u0157",
                                (byte) 66, 66);
                        cipherTexts[15] = ByteMapper.reveal("\u052f\u0531\u0530\u052c\u057c\u054f\u0554\u0559\u054a\u057e\u0554\u0559\u0579\u0563\u0586\u0541\u0559\u053e\u0571\u055f\u057d\u057a\u0551\u0552",
                                (byte) 66, 69);
                        cipherTexts[16] = StringKeys.unscramble("\u0134\u0136\u0135\u0131\u0181\u0154\u0159\u015e\u014f\u0183\u0159\u015e\u017e\u0168\u018b\u0146\u015e\u0143\u0176\u0164\u0182\u017f\u0156\u0157",
                                (byte) 66, 66);
                        break;
                    case 1:
                        cipherTexts[0] = StringShuffle.decode("\u04b2\u04b2\u04c0\u04cd\u04c6\u04d6\u04f1\u04cd\u04c4\u04c6\u04d5\u04db\u04d9\u04ba\u04dd\u0503\u04f4\u04d5\u04e3\u04c7\u04f0\u0501\u04d8\u04ff\u04f7\u04da\u04e3\u04cb\u04e7\u04ca\u04fa\u0507\u0502\u04eb\u04d5\u0504\u04f6\u04ee\u04ed\u04e9\u0509\u04fb\u04e7\u0507\u050c\u050c\u0503\u050c\u04e4\u0521\u04f2\u04f8\u0510\u0513\u0521\u04f5\u04ff\u0522\u052f\u050e\u0520\u052f\u050d\u04ef\u0507\u0523\u0505\u0524\u050c\u0511\u050b\u052e\u0526\u0536\u0534\u0503",
                                (byte) 66, 67);
                        cipherTexts[1] = CharRotor.unmask("\u0133\u0136\u014c\u013d\u0168\u014e\u015b\u016c\u014c\u0155\u0152\u014b",
                                (byte) 66, 65);
                        cipherTexts[2] = TextKey.decode("\u04b2\u04b2\u04c0\u04cd\u04c6\u04d6\u04f1\u04cd\u04c4\u04c6\u04d5\u04db\u04d9\u04ba\u04dd\u0503\u04f4\u04d5\u04e3\u04c7\u04f0\u0501\u04d8\u04ff\u04f7\u04da\u04e3\u04cb\u04e7\u04ca\u04fa\u0507\u04ff\u04d3\u04d1\u04cf\u04d7\u04e9\u04d1\u0507\u04fa\u050e\u050d\u0500\u050b\u051b\u04df\u04f4\u04f2\u04e2\u0516\u0514\u0528\u0505\u0514\u04fe\u051b\u04fb\u04e9\u0525\u0501\u04eb\u0520\u0531",
                                (byte) 66, 67);
                        cipherTexts[3] = WordCodec.decipher("\u04e6\u04f5\u04cb\u04cd\u04e2\u04c4\u04db\u04e5\u04db\u04c9\u04de\u04cb\u0501\u04f3\u04ed\u04d5\u04fa\u0505\u04c2\u04c7\u04f4\u04d1\u04ce\u04cf",
                                (byte) 66, 68);
                        cipherTexts[4] = SecretText.reveal("\u0576\u056c\u0558\u054b\u0573\u0567\u056b\u053b\u053e\u054c\u053c\u054f\u056d\u0564\u057f\u0580\u053f\u055a\u0560\u0540\u0588\u055d\u055c\u0578\u0590\u058c\u0563\u0550\u058b\u0575\u0586\u0555",
                                (byte) 66, 69);
                        cipherTexts[5] = PhraseDecoder.unmask("\u0134\u0136\u0135\u0131\u0181\u0154\u0159\u015e\u014f\u0183\u0159\u0178\u0152\u013b\u0146\u0142\u0165\u0168\u0144\u015c\u0160\u0151\u0165\u018f\u0180\u0184\u0194\u014d\u0169\u016d\u0186\u0177",
                                (byte) 66, 65);
                        cipherTexts[6] = TextCipher.decode("\u04f3\u04e9\u04d5\u04c8\u04f0\u04e4\u04e8\u04b8\u04bb\u04c9\u04ba\u04d5\u04df\u04f3\u04eb\u04cc\u04ed\u04ce\u04ce\u04d6\u04f8\u04f7\u04f5\u0502\u04d7\u04eb\u04ef\u0505\u0511\u04d9\u04e0\u0514",
                                (byte) 66, 67);
                        cipherTexts[7] = SymbolDecoder.decode("\u04f3\u04e9\u04d5\u04c8\u04f0\u04e4\u04e8\u04b8\u04bb\u04c9\u04b9\u04e9\u04cc\u04ec\u04cb\u04dc\u04f7\u04dc\u0501\u04f3\u04c2\u04fa\u04f8\u04db\u04dc\u0501\u0500\u050b\u04cf\u0500\u04d0\u04c5",
                                (byte) 66, 67);
                        cipherTexts[8] = CharCodec.unmask("\u0175\u0177\u0154\u017c\u0139\u0152\u016c\u0141\u017f\u014e\u0141\u015b\u0143\u0143\u0178\u018a\u0188\u0148\u0186\u0170\u0160\u018f\u0156\u0157",
                                (byte) 66, 65);
                        cipherTexts[9] = CodeBook.reveal("\u056c\u0571\u0573\u053a\u0544\u056f\u0538\u054f\u0567\u0573\u0555\u057e\u0555\u056c\u0563\u0584\u0576\u0589\u0556\u056a\u0584\u058a\u0551\u0552",
                                (byte) 66, 69);
                        cipherTexts[10] = StringRestorer.unscramble("\u0175\u0177\u0154\u017c\u0139\u0152\u016c\u0141\u017f\u014e\u0142\u0146\u0153\u0144\u0175\u016c\u0145\u0183\u0188\u0188\u017f\u0159\u0156\u0157",
                                (byte) 66, 66);
                        cipherTexts[11] = TextVault.decode("\u04ed\u04ef\u04cc\u04f4\u04b1\u04ca\u04e4\u04b9\u04f7\u04c6\u04bb\u04d4\u04d5\u04f9\u04f5\u04cd\u04ff\u04f5\u04c2\u04e3\u0504\u04e1\u04ce\u04cf",
                                (byte) 66, 67);
                        cipherTexts[12] = TextScrambler.decode("\u04ac\u04ae\u04ad\u04a9\u04f9\u04cc\u04d1\u04d6\u04c7\u04fb\u04d0\u04df\u04fc\u04bc\u04fe\u04c2\u04fb\u0500\u04d3\u04ff\u04fa\u04e5\u04d6\u050a\u04eb\u04fb\u04ed\u04eb\u04f9\u04eb\u0501\u04db",
                                (byte) 66, 67);
                        cipherTexts[13] = SymbolTable.unmask("\u0145\u0174\u0167\u0135\u0138\u016c\u015b\u014f\u0153\u014e\u017c\u0160\u0155\u0188\u0173\u0168\u017c\u0183\u015f\u015f\u0149\u018f\u0156\u0157",
                                (byte) 66, 65);
                        cipherTexts[14] = CodeBook.reveal("\u056a\u0531\u0541\u0552\u0552\u055d\u0567\u053b\u0537\u056a\u0574\u055a\u0574\u0540\u057f\u0546\u0541\u0580\u057f\u055d\u055f\u057a\u0551\u0552",
                                (byte) 66, 69);
                        cipherTexts[15] = CharTable.unscramble("\u0134\u0136\u0135\u0131\u0181\u0154\u0159\u015e\u014f\u0183\u0156\u017a\u0162\u0179\u015c\u014b\u018a\u0175\u0182\u0157\u016e\u017a\u015c\u018f\u0151\u0170\u0148\u0177\u0181\u017a\u015a\u018e",
                                (byte) 66, 66);
                        cipherTexts[16] = CharShifter.decode("\u04ac\u04ae\u04ad\u04a9\u04f9\u04cc\u04d1\u04d6\u04c7\u04fb\u04ce\u04ee\u04b2\u0500\u04ee\u04ba\u04f4\u04ed\u04df\u04dd\u04d7\u04d1\u04d7\u04d9\u0502\u0507\u04c9\u0510\u0501\u04cb\u04fe\u04d0",
                                (byte) 66, 67);
                        break;
                    case 2:
                        cipherTexts[0] = HiddenText.unmask("\u0171\u014b\u0166\u0158\u0159\u0137\u0151\u0152\u014f\u0152\u0152\u0152\u0165\u0153\u0164\u0176\u0178\u018d\u017a\u0190\u014c\u0151\u017f\u0167\u0164\u0165\u017f\u0189\u014f\u0193\u0168\u0173",
                                (byte) 66, 65);
                        break;
                    case 4:
                        cipherTexts[0] = StringShuffle.unmask("\u0146\u014f\u0146\u016a\u014a\u0159\u0159\u0155\u015d\u017d\u014e\u014b",
                                (byte) 66, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow throws the original throwable unchanged; the throw keyword is there only to
            // satisfy the compiler's flow analysis.
            throw rethrow(thrown);
        }
    }

    /**
     * Returns the ConfigLoader built from the host at the start of the constructor; it is set even
     * if the constructor returned early.
     */
    public ConfigLoader getConfigLoader() {
        return sessionTracker;
    }

    /**
     * T is erased, so the cast is not checked and any Throwable, checked ones included, propagates
     * without being declared or wrapped; the RuntimeException return type lets callers write throw
     * rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * On first use it gets the bootstrap handle from bsm and has Linkage.site run it with this
     * class's lookup, a one-character name and siteType; the resulting site or LinkageError is
     * stored in cell 0, and every later call reuses the site or rethrows that error.
     */
    private static String indyString0(int p0, long p1) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // bsm is called inside this try, so a failure to find c is caught here as well and
                // also stored in cell 0.
                linked = Linkage.keep(0, Linkage.site(bsm(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly the (int, long) to String type; Linkage.site has already
            // checked that the target has siteType, and exceptions from the target, such as
            // BadPaddingException, leave unchanged through Linkage.pass.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to c, which all string sites share, so c is looked up at most once;
     * a lookup failure is stored there and rethrown on each later call.
     */
    private static MethodHandle bsm() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(SecureStorage.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // ReflectiveOperationException is checked, so it is converted to a matching
                // LinkageError that the cell can hold and get can throw.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match c's signature, (Lookup, String, MethodType) returning Object, or findStatic
     * fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Matches the indyStringN parameters, and Linkage.site compares the linked target's type
     * against this one.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same steps as indyString0 with cell 2; cell 1 holds the bsm handle, so the string helpers
     * use cells 0 and 2 through 17. Supplies the users folder name.
     */
    private static String indyString1(int p0, long p1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bsm(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 3; supplies the message logged when the users folder cannot be made.
     */
    private static String indyString2(int p0, long p1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bsm(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 4; supplies the suffix appended to the lowercased host name to form the users file
     * name.
     */
    private static String indyString3(int p0, long p1) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bsm(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 5; supplies the key whose presence starts the first value move.
     */
    private static String indyString4(int p0, long p1) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bsm(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6; supplies the key the first move writes to.
     */
    private static String indyString5(int p0, long p1) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bsm(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 7; supplies the key whose value the first move copies.
     */
    private static String indyString6(int p0, long p1) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bsm(), MethodHandles.lookup(), "\u3e92", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8; supplies the key the first move removes.
     */
    private static String indyString7(int p0, long p1) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bsm(), MethodHandles.lookup(), "\u3e95", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 9; supplies the key whose presence starts the second move.
     */
    private static String indyString8(int p0, long p1) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bsm(), MethodHandles.lookup(), "\u3e98", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 10; the constructor passes indexOne & indexAf as its index and maskG alone, not an XOR
     * pair, as its key.
     */
    private static String indyString9(int p0, long p1) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bsm(), MethodHandles.lookup(), "\u3e9b", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 11; supplies the key the second move reads.
     */
    private static String indyString10(int p0, long p1) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bsm(), MethodHandles.lookup(), "\u3e9e", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 12; supplies the key the second move removes.
     */
    private static String indyString11(int p0, long p1) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bsm(), MethodHandles.lookup(), "\u3ea1", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 13; supplies the key of the text setting read with getString.
     */
    private static String indyString12(int p0, long p1) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bsm(), MethodHandles.lookup(), "\u3ea4", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 14; supplies the first text compared against that setting.
     */
    private static String indyString13(int p0, long p1) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bsm(), MethodHandles.lookup(), "\u3ea7", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 15; supplies the second text compared against that setting.
     */
    private static String indyString14(int p0, long p1) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bsm(), MethodHandles.lookup(), "\u3eaa", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 16; supplies the key that receives the PRIMARY ordinal byte.
     */
    private static String indyString15(int p0, long p1) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bsm(), MethodHandles.lookup(), "\u3ead", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 17, the last of the 18 cells; supplies the key that receives SECONDARY's ordinal byte.
     */
    private static String indyString16(int p0, long p1) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bsm(), MethodHandles.lookup(), "\u3eb0", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Holds one link result per cell; in every keep call shown, exactly one of value and error is
     * non-null.
     */
    private static final class Linkage {
        /**
         * Eighteen cells: 0 and 2 through 17 for the string call sites, and 1 for the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(18);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet fills only an empty cell, so when two threads link the same cell at
            // once, the first result stays and both get it back from the get that follows; the
            // losing thread's new result is dropped.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A stored linkage failure is thrown again on every use; the link is never
                // retried.
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and checks its result; arguments[2] is that
         * type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Runs a bootstrap that returns a value instead of a call site: it requires at least two
         * parameters with Lookup first, then passes the result through an identity handle for the
         * Class in arguments[2], which casts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is; otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to the errors with matching names,
         * and any other kind becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the exception's own cause when it has one and otherwise the exception
            // itself, so the reflective detail stays in the stack trace.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as SecureStorage.rethrow; it lets exceptions from call site
         * targets leave the helpers unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
