/*
 * Decides whether connections and addresses pass the guard, using settings read from Threshold.
 * refreshState copies those settings into static flags. When lockdown or strict mode has a
 * non-empty address list, it also keeps one HostChecker per mode, which isBlockedAddress and
 * isFlaggedAddress then consult; until refreshState has run, those queries see only the defaults.
 * allowConnection rate-limits four slots, each with its own counter and timestamp. The class name
 * and warning texts are Base64 DES ciphertexts that a decrypts on first use and caches, and each
 * accessor reaches a through a call site linked lazily by bootstrap c and held in CallSiteCache.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class BotGuard {

    /**
     * One counter per rate-limit slot, indexed by the byte that allowConnection receives; the
     * static block creates exactly four, so valid slots are 0 to 3.
     */
    private static final AtomicInteger[] counters;
    /**
     * Per-slot time in milliseconds when the counter was last reset; starting at 0 means the first
     * window check always passes.
     */
    private static final long[] lastCheckTimes;
    /**
     * Per-slot number of counted calls before a reset, set to 4, 2, 2 and 1 for slots 0 to 3.
     */
    private static final int[] limits;

    /**
     * Public slot ids for allowConnection, fixed in the static block as 0, 3, 2 and 1.
     */
    public static final byte seedByte;
    public static final byte keyByte;
    public static final byte markerByte2;
    public static final byte markerByte;

    /**
     * Lazily filled plaintexts, one per encodedStrings entry; a null element means that entry has
     * not been decrypted yet.
     */
    private static String[] decodedCache;
    /**
     * Base64 ciphertexts filled by initCipherTables; the indexes 0 to 5 used by the accessors must
     * stay within its six elements.
     */
    private static String[] encodedStrings;
    private static long lockStamp;
    /**
     * Key for the class-name entry; it is passed as classNameKey ^ classNameMask, and the 0x49 xor
     * inside a cancels the mask again, since 73 equals 0x49.
     */
    private static long classNameKey = Long.reverse(6250690500752924885L);
    private static long classNameMask = 73L;
    private static long warnPrefixKey = Long.reverse(-4269718228784553771L);
    private static long warnSuffixKey = Long.reverse(-4269718228784553771L);
    private static long emptyListKey = Long.reverse(6250690500752924885L);
    private static long emptyListMask = 73L;
    private static long emptyListHintKey = Long.reverse(-4269718228784553771L);
    private static long strictEmptyKey = Long.reverse(-4269718228784553771L);
    /**
     * Milliseconds that must pass since a slot's last reset before allowConnection counts that
     * slot again.
     */
    private static long timeWindow = 400L;
    /**
     * Used by refreshState whenever the configured threshold is negative.
     */
    private static int defaultThreshold = 2097152;
    private static int classNameIndex = 0;
    private static int noClassArgs = 0;
    private static int warnPrefixIndex = 1;
    private static int warnPrefixMask = -1;
    private static int warnSuffixIndex = 2;
    private static int warnSuffixMask = -1;
    private static int warnArgCount = 0;
    private static int disabledFlag = 0;
    private static int lockdownListArgCount = 0;
    private static int emptyListIndex = 3;
    private static int emptyListArgCount = 0;
    private static int emptyListHintIndex = 4;
    private static int emptyListHintMask = -1;
    private static int emptyListHintArgCount = 0;
    private static int strictListArgCount = 0;
    private static int strictEmptyIndex = 5;
    private static int strictEmptyArgCount = 0;
    /**
     * Each of these four is tested only through its lowest bit, so 1 yields true and 0 yields
     * false in the address checks.
     */
    private static int allowedBits = 1;
    private static int deniedBits = 0;
    private static int flaggedBits = 1;
    private static int unflaggedBits = 0;
    private static int counterReset = 0;
    private static int passValue = 1;
    private static int limitedValue = 0;
    private static int decodedCacheSize = 6;
    private static int encodedStringsSize = 6;
    private static int seedByteValue = 0;
    private static int keyByteValue = 3;
    private static int markerByte2Value = 2;
    private static int markerByteValue = 1;
    private static int counterCount = 4;
    private static int firstCounter = 0, secondCounter = 1, thirdCounter = 2, fourthCounter = 3;
    private static int limitCount = 4;
    private static int firstLimitIndex = 0, secondLimitIndex = 1, thirdLimitIndex = 2, fourthLimitIndex = 3;
    /**
     * Copied into limits by the static block; changing them changes how many calls each slot
     * allows per cycle.
     */
    private static int firstLimit = 4, secondLimit = 2, thirdLimit = 2, fourthLimit = 1;
    private static int timestampCount = 4;
    private static int firstTimestamp = 0, secondTimestamp = 1, thirdTimestamp = 2, fourthTimestamp = 3;
    private static int thresholdValue;
    private static boolean alertMode, captchaRequired, strictMode, lockdownMode;
    private static HostChecker addressWatcher, sessionWatcher;

    static {
        // Both arrays must exist before initCipherTables writes into them; the size fields above
        // are already 6 here, because static field initializers run in textual order before this
        // block.
        decodedCache = new String[decodedCacheSize];
        encodedStrings = new String[encodedStringsSize];
        // Runs before the byte ids and counters are set, so any failure in it aborts class
        // initialization before those fields exist.
        initCipherTables();
        seedByte = (byte) seedByteValue;
        keyByte = (byte) keyByteValue;
        markerByte2 = (byte) markerByte2Value;
        markerByte = (byte) markerByteValue;
        // Builds the counters locally and publishes the array only once all four elements are
        // present.
        AtomicInteger[] anInt = new AtomicInteger[counterCount];
        anInt[firstCounter] = new AtomicInteger();
        anInt[secondCounter] = new AtomicInteger();
        anInt[thirdCounter] = new AtomicInteger();
        anInt[fourthCounter] = new AtomicInteger();
        counters = anInt;
        int[] tmp = new int[limitCount];
        tmp[firstLimitIndex] = firstLimit;
        tmp[secondLimitIndex] = secondLimit;
        tmp[thirdLimitIndex] = thirdLimit;
        tmp[fourthLimitIndex] = fourthLimit;
        limits = tmp;
        long[] tmp2 = new long[timestampCount];
        tmp2[firstTimestamp] = 0L;
        tmp2[secondTimestamp] = 0L;
        tmp2[thirdTimestamp] = 0L;
        tmp2[fourthTimestamp] = 0L;
        lastCheckTimes = tmp2;
    }

    public static boolean isStrictMode() {
        return strictMode;
    }

    public static boolean isLockdown() {
        return lockdownMode;
    }

    public static boolean isAlertMode() {
        return alertMode;
    }

    /**
     * Rate-limits slot index. Trace for slot 0 with limit 4: the first four calls see old values 0
     * to 3 and pass; the fifth sees 4, stamps the time, resets the counter to 0 and still passes;
     * calls within the next 400 ms then return false. Any index outside 0 to 3 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static boolean allowConnection(byte index) {
        if (ErrorLogger.isEnabled()) {
            // If ErrorLogger.isEnabled() returns false, nothing is counted and the method always
            // returns false.
            long currentTime = System.currentTimeMillis();

            // only counts once the time window since the last reset has passed
            if (currentTime - lastCheckTimes[index] >= timeWindow) {

                // increment and compare if limit reached
                if (counters[index].getAndIncrement() >= limits[index]) {
                    // The timestamp moves only on a reset, so the window that follows blocks every
                    // call on this slot.
                    lastCheckTimes[index] = currentTime;
                    counters[index].set(counterReset);
                }
                // passValue is 1, so a counted call reports true whether or not it triggered the
                // reset.
                return passValue != 0;
            }
        }
        // limitedValue is 0, so this path reports false.
        return limitedValue != 0;
    }

    /**
     * Re-reads all settings and rebuilds or tears down both HostCheckers. alwaysPopulate only
     * matters for the missing-class warning, which is skipped only when the context mode is SILENT
     * and alwaysPopulate is true.
     */
    public static void refreshState(AntiBotPlugin antibot, boolean alwaysPopulate) {
        alertMode = Threshold.ALERT_MODE.asBoolean();
        thresholdValue = Threshold.THRESHOLD.asInt();

        // check and set default value
        if (thresholdValue < 0) {
            // For example, a configured -1 becomes 2097152, while 0 and positive values are kept
            // as they are.
            thresholdValue = defaultThreshold;
        }
        // class that must be present for lockdown mode
        String fabricMethod = requiredClassName(classNameIndex, classNameKey ^ classNameMask);

        lockdownMode = Threshold.LOCKDOWN.asBoolean();
        captchaRequired = Threshold.CAPTCHA.asBoolean();
        if (lockdownMode) {
            // Without the required class, lockdown is forced off, so the list handling below shuts
            // down any existing address watcher.
            if (!ReflectionUtils.isClassPresent(fabricMethod, new String[noClassArgs])) {
                if (antibot.getContext().getMode() != ActionMode.SILENT || !alwaysPopulate) {
                    // The message is the decrypted prefix, then the class name, then the decrypted
                    // suffix; the & -1 masks leave indexes 1 and 2 unchanged.
                    ErrorLogger.warn(missingClassPrefix(warnPrefixIndex & warnPrefixMask, warnPrefixKey) + fabricMethod
                            + missingClassSuffix(warnSuffixIndex & warnSuffixMask, warnSuffixKey), new Object[warnArgCount]);
                }
                // disabledFlag is 0, so this sets lockdownMode to false.
                lockdownMode = disabledFlag != 0;
            }
        }

        if (lockdownMode) {
            // Null entries are dropped first, so a list that holds only nulls counts as empty and
            // triggers the two warnings.
            List<String> list = Threshold.LOCKDOWN_LIST.asList(new Object[lockdownListArgCount]).stream().filter(Objects::nonNull).collect(Collectors.toList());
            if (list.isEmpty()) {
                ErrorLogger.warn(emptyListWarning(emptyListIndex, emptyListKey ^ emptyListMask), new Object[emptyListArgCount]);
                ErrorLogger.warn(emptyListHint(emptyListHintIndex & emptyListHintMask, emptyListHintKey), new Object[emptyListHintArgCount]);
                // Stopping before dropping the reference ends the old checker's work instead of
                // leaving it running unreferenced.
                if (addressWatcher != null) {
                    addressWatcher.stop();
                }
                addressWatcher = null;
            } else {
                // An existing checker is reused and only reloaded, so repeated refreshes never
                // create a second instance.
                if (addressWatcher == null) {
                    addressWatcher = new HostChecker(antibot);
                }
                addressWatcher.reload(list);
            }
        } else {
            if (addressWatcher != null) {
                addressWatcher.stop();
            }
            addressWatcher = null;
        }

        // Same lifecycle as lockdown, but strict mode needs no class check and logs a single
        // warning when its list is empty.
        strictMode = Threshold.STRICT_MODE.asBoolean();
        if (strictMode) {
            List<String> list = Threshold.STRICT_LIST.asList(new Object[strictListArgCount]).stream().filter(Objects::nonNull).collect(Collectors.toList());
            if (list.isEmpty()) {
                ErrorLogger.warn(strictEmptyWarning(strictEmptyIndex, strictEmptyKey), new Object[strictEmptyArgCount]);
                if (sessionWatcher != null) {
                    sessionWatcher.stop();
                }
                sessionWatcher = null;
            } else {
                if (sessionWatcher == null) {
                    sessionWatcher = new HostChecker(antibot);
                }
                sessionWatcher.reload(list);
            }
        } else {
            if (sessionWatcher != null) {
                sessionWatcher.stop();
            }
            sessionWatcher = null;
        }
    }

    // bootstrap for the string call sites; resolved by its name "c"
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        // Links the call site to the static method of this class whose name is built from a
        // one-byte array, with the descriptor decoded below, and adapts it with asType to the type
        // the caller requested.
        try {
            MutableCallSite methodCallSite = new MutableCallSite(lookup.findStatic(BotGuard.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(EncodedStringsL.decode("\u0103\u0125\u0127\u0107\u012b\u014a\u0142\u0158\u0144\u0113\u0151\u0147\u0155\u014f\u0118\u013d\u015f\u015e\u0156\u015c\u0156\u012b", (byte) 0x2e, 0x41), BotGuard.class.getClassLoader())).asType(methodType));
            return methodCallSite;
        } catch (Exception exception) {
            // Any lookup or descriptor failure becomes a RuntimeException whose message carries
            // the requested name and type.
            throw new RuntimeException(DescriptorDecoder.decode("\u013e\u014b\u014a\u010d\u014d\u0149\u0144\u014d\u0158\u0147\u0114\u0147\u0155\u015c\u0152\u014c\u015a\u0160\u011c\u0481\u04b5\u04b4\u0491\u04a6\u04b3\u04b8\u0488\u0491\u04af\u0493\u049f\u04b3\u04bf\u04be\u0137", (byte) 0x2e, 0x41) + name + EncodedStringsF.restore("\u0524", (byte) 0x2e, 0x46) + methodType.toString(), exception);
        }
    }

    /**
     * Fills encodedStrings. Any failure, checked or not, is rethrown unchanged through rethrow and
     * so fails class initialization.
     */
    private static void initCipherTables() {
        try {
            // Seeds the key value: the xor with the same constant that a uses gives the 64-bit key
            // for the cipher set up here.
            lockStamp = -6123045800469103254L;
            long keyBits = lockStamp ^ 0x1d7cd6a1126cb8bdL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (0x05 + 63), (byte) (55 + 0x0e), (byte) (10 + 0x49), (byte) (0x04 + 0x2b), (byte) (0x09 + 0x3a), (byte) (0x3a + 8), (byte) (0x19 + 42),
                    (byte) (30 + 17), (byte) (0x10 + 0x40), (byte) (0x39 + 18), (byte) (0x34 + 0x0f), (byte) (11 + 72), (byte) (22 + 31), (byte) (80), (byte) (0x27 + 0x3a), (byte) (0x2a + 0x3a), (byte) (0x02 + 98),
                    (byte) (0x26 + 0x43), (byte) (0x0f + 0x5f), (byte) (0x67)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (0x44), (byte) (0x45), (byte) (0x4c + 7)}, StandardCharsets.UTF_8));
            // big-endian bytes of the key value
            byte[] keyBytes = new byte[8];
            // Same layout as in a: byte 0 takes bits 63 to 56 and byte idx takes the idx-th byte
            // from the top, for example idx 1 shifts left by 8 and then keeps the top 8 bits.
            keyBytes[0] = (byte) (keyBits >>> 0x38);
            for (int idx = 1; idx < 8; idx++) {
                keyBytes[idx] = (byte) (keyBits << idx * 8 >>> 0x38);
            }
            DESKeySpec dESKeySpec = new DESKeySpec(keyBytes);
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, factory.generateSecret(dESKeySpec), new IvParameterSpec(new byte[8]));

            // step is 1, so the loop body runs once, with loop equal to 0.
            for (int loop = 0, step = 1; loop < step; loop++) {
                switch (loop) {
                    case 0:
                        encodedStrings[0] = CipherErrors.unmask("\u00df\u00fb\u00db\u00f4\u00d0\u00e3\u00f6\u00f1\u00e7\u00c7\u0101\u00e7\u00cb\u00c4\u00df\u00c5\u00ce\u00db\u0104\u0101\u00cb\u00ee\u00cf\u010e\u00ee\u0115\u00e6\u0116\u0110\u0119\u00d8\u00f0\u0108\u0122\u00f7\u00df\u010e\u0104\u00fe\u0101\u0108\u00df\u011d\u00e5\u0117\u011f\u010e\u0122\u0118\u0131\u010d\u0132\u00ea\u0102\u0101\u0118\u0102\u0103\u0123\u0130\u0126\u013a\u0137\u010c", (byte) 0x04, 0x42);
                        encodedStrings[1] = DescriptorDecoder.unmask("\u00cc\u00b3\u00ba\u00fe\u00f0\u00dc\u00d9\u00ff\u00e6\u00c9\u00fb\u00ea\u0108\u00e0\u00e4\u00da\u00ed\u0100\u0112\u00ec\u00e3\u00f0\u00ee\u0112\u00e6\u0116\u00ef\u00da\u0117\u00f1\u00f5\u00df\u00e0\u0115\u00ff\u00e1\u00f1\u0103\u00de\u00e3\u00f2\u0116\u0117\u00e4\u00de\u0128\u00ff\u012d\u0131\u0106\u012c\u00ef\u0120\u0133\u00fa\u00fb", (byte) 0x04, 0x42);
                        encodedStrings[2] = EncodedStringsK.unmask("\u00cd\u00da\u00d0\u00f0\u00f3\u0106\u00c4\u00e4\u00f8\u00bb\u00fb\u00ea\u00d4\u010c\u00c7\u010e\u00e0\u00e0\u00ce\u00df\u00de\u0105\u00d2\u00e1\u00e3\u00f7\u00d9\u00f4\u00fb\u00d7\u0115\u00f9\u0101\u00f2\u0103\u0114\u0100\u0113\u0103\u0101\u00f9\u00f6\u010b\u00f4\u00fa\u012d\u011e\u0106\u0107\u00eb\u00fc\u0110\u0111\u010d\u00fa\u00fb", (byte) 0x04, 0x42);
                        encodedStrings[3] = StringCipherI.unshift("\u0406\u03ed\u03f4\u0438\u042a\u0416\u0413\u0439\u0420\u0403\u0435\u0424\u0442\u041a\u041e\u0414\u0427\u043a\u044c\u0426\u041d\u042a\u0428\u044c\u0420\u0450\u0429\u0414\u0451\u042b\u042f\u0419\u045a\u044e\u0439\u044a\u0454\u0439\u0420\u0460\u0461\u0460\u041c\u0437\u0426\u0440\u045d\u0429\u0441\u042b\u044a\u044b\u0469\u045d\u044e\u0469\u046f\u045d\u043c\u043d\u0445\u0462\u0443\u0449\u0437\u0443\u046c\u0472\u0452\u045f\u046d\u047c\u047f\u047a\u046c\u0457\u047c\u0459\u0445\u0465\u047d\u0487\u046b\u048b\u0445\u048b\u0467\u048d\u046a\u0491\u0446\u047d\u045f\u044e\u0472\u0458", (byte) 0x04, 0x43);
                        encodedStrings[4] = StringCipherG.unscramble("\u0504\u052e\u0515\u04f4\u04fd\u0537\u0509\u050c\u0538\u0517\u0511\u0514\u051a\u053f\u0519\u0537\u0500\u0532\u051f\u053e\u0545\u0521\u051f\u0502\u0541\u0547\u051e\u0543\u0548\u050c\u0542\u0525\u052b\u054e\u0526\u0530\u0533\u0555\u051e\u0531\u0540\u0540\u0538\u0532\u0520\u0566\u0545\u055d\u0520\u053c\u0562\u0534\u053b\u0527\u0548\u0522\u0542\u0529\u0550\u0530\u0545\u0533\u0537\u0564\u0571\u0535\u055b\u0547\u056a\u0548\u0576\u0553\u0571\u053f\u0557\u0548", (byte) 0x04, 0x45);
                        encodedStrings[5] = EncodedStringTable11.unwrap("\u0423\u0411\u03f4\u0428\u043f\u041a\u040d\u0415\u043d\u03f5\u0420\u0401\u0444\u0401\u0410\u0402\u040a\u0406\u044a\u041a\u0421\u043a\u0427\u042c\u0432\u0434\u0441\u043d\u0426\u0437\u044f\u0427\u0427\u0433\u0413\u0447\u0459\u0416\u0456\u043c\u0431\u041e\u0453\u0464\u043d\u043e\u045f\u0447\u044b\u042a\u0425\u0467\u046d\u0427\u042a\u046d\u0441\u0430\u0433\u042b\u046c\u0465\u0465\u0476\u046a\u044a\u0479\u043a\u047d\u0469\u044c\u043b\u0455\u043b\u045d\u0482\u0483\u047a\u0459\u0448\u0482\u0443\u0468\u048a\u0489\u044d\u0449\u0483\u0463\u0445\u0470\u0470\u0483\u0449\u0491\u0493", (byte) 0x04, 0x44);
                        break;
                    case 1:
                        encodedStrings[0] = FallbackDecoder.unmask("\u00df\u00fb\u00db\u00f4\u00d0\u00e3\u00f6\u00f1\u00e7\u00c7\u0101\u00e7\u00cb\u00c4\u00df\u00c5\u00ce\u00db\u0104\u0101\u00cb\u00ee\u00cf\u010e\u00ee\u0115\u00e6\u0116\u0110\u0119\u00d8\u00f0\u0108\u0122\u00f7\u00df\u010e\u0104\u00fe\u0101\u0108\u00df\u011d\u00e5\u0117\u011f\u010e\u0122\u0118\u0131\u010d\u0132\u00ea\u010c\u011f\u0138\u0101\u0115\u0132\u012c\u011a\u0116\u00fb\u010b\u00f9\u00fd\u0139\u00fb\u0137\u012e\u011e\u0141\u0145\u0118\u013c\u010f", (byte) 0x04, 0x42);
                        encodedStrings[1] = SpareCipher.restore("\u0505\u04ec\u04f3\u0537\u0529\u0515\u0512\u0538\u051f\u0502\u0534\u0523\u0541\u0519\u051d\u0513\u0526\u0539\u054b\u0525\u051c\u0529\u0527\u054b\u051f\u054f\u0528\u0513\u0550\u052a\u052e\u0518\u0519\u054e\u0538\u051a\u052a\u053c\u0517\u051c\u052b\u054f\u054f\u051a\u0565\u0541\u0519\u0532\u0565\u0525\u0521\u0549\u0566\u0536\u0533\u0534", (byte) 0x04, 0x46);
                        encodedStrings[2] = ReserveStrings.unscramble("\u0506\u0513\u0509\u0529\u052c\u053f\u04fd\u051d\u0531\u04f4\u0534\u0523\u050d\u0545\u0500\u0547\u0519\u0519\u0507\u0518\u0517\u053e\u050b\u051a\u051c\u0530\u0512\u052d\u0534\u0510\u054e\u0532\u053a\u052b\u053c\u054d\u0539\u054c\u053c\u053a\u0532\u052f\u0544\u0532\u0544\u0541\u0525\u051f\u0563\u0527\u0544\u0535\u056b\u056c\u0533\u0534", (byte) 0x04, 0x45);
                        encodedStrings[3] = BackupCipher.unshift("\u0406\u03ed\u03f4\u0438\u042a\u0416\u0413\u0439\u0420\u0403\u0435\u0424\u0442\u041a\u041e\u0414\u0427\u043a\u044c\u0426\u041d\u042a\u0428\u044c\u0420\u0450\u0429\u0414\u0451\u042b\u042f\u0419\u045a\u044e\u0439\u044a\u0454\u0439\u0420\u0460\u0461\u0460\u041c\u0437\u0426\u0440\u045d\u0429\u0441\u042b\u044a\u044b\u0469\u045d\u044e\u0469\u046f\u045d\u043c\u043d\u0445\u0462\u0443\u0449\u0437\u0443\u046c\u0472\u0452\u045f\u046d\u047c\u047f\u047a\u046c\u0457\u047c\u0459\u0445\u0465\u047d\u0487\u046b\u048b\u0445\u0485\u046a\u045b\u0460\u0480\u045f\u046d\u0489\u0467\u0493\u0470\u0465\u0483\u0466\u0499\u045a\u0498\u0456\u047d\u047c\u047e\u0470\u0469", (byte) 0x04, 0x43);
                        encodedStrings[4] = FallbackDecoder.unwrap("\u0405\u042f\u0416\u03f5\u03fe\u0438\u040a\u040d\u0439\u0418\u0412\u0415\u041b\u0440\u041a\u0438\u0401\u0433\u0420\u043f\u0446\u0422\u0420\u0403\u0442\u0448\u041f\u0444\u0449\u040d\u0443\u0426\u042c\u044f\u0427\u0431\u0434\u0456\u041f\u0432\u0441\u0441\u0439\u0433\u0421\u0467\u0446\u045e\u0421\u043d\u0463\u0435\u043c\u0428\u0449\u0423\u0443\u042a\u0451\u0431\u0446\u0434\u0438\u0465\u0469\u0447\u0466\u0451\u045b\u044c\u0460\u046e\u044f\u047e\u0465\u045d\u0463\u0488\u0445\u0478\u048b\u0465\u0460\u0467\u0479\u048d\u0454\u0455", (byte) 0x04, 0x44);
                        encodedStrings[5] = AlternateStrings.unwrap("\u0423\u0411\u03f4\u0428\u043f\u041a\u040d\u0415\u043d\u03f5\u0420\u0401\u0444\u0401\u0410\u0402\u040a\u0406\u044a\u041a\u0421\u043a\u0427\u042c\u0432\u0434\u0441\u043d\u0426\u0437\u044f\u0427\u0427\u0433\u0413\u0447\u0459\u0416\u0456\u043c\u0431\u041e\u0453\u0464\u043d\u043e\u045f\u0447\u044b\u042a\u0425\u0467\u046d\u0427\u042a\u046d\u0441\u0430\u0433\u042b\u046c\u0465\u0465\u0476\u046a\u044a\u0479\u043a\u047d\u0469\u044c\u043b\u0455\u043b\u045d\u0482\u0483\u047a\u0459\u0448\u0482\u0443\u0468\u048a\u0489\u0446\u0462\u044b\u046b\u046e\u0453\u0460\u0483\u0495\u0476\u0492\u0456\u047a\u046f\u048d\u0493\u046f\u046a\u0494\u045a\u0496\u0470\u0469", (byte) 0x04, 0x44);
                        break;
                    case 2:
                        encodedStrings[0] = EncodedStringsL.unscramble("\u050a\u04f3\u0510\u04ee\u050d\u0538\u0517\u051c\u051b\u051f\u0516\u04fc\u0524\u0504\u053a\u0500\u0526\u0526\u0514\u050b\u050a\u054c\u0513\u0514", (byte) 0x04, 0x45);
                        break;
                    case 4:
                        encodedStrings[0] = DescriptorDecoder3.unshift("\u0430\u042b\u040e\u03f3\u0439\u0416\u0440\u040e\u041a\u041d\u041b\u0401\u0418\u040f\u0444\u0403\u0427\u0433\u03fe\u0428\u042f\u043d\u0414\u0415", (byte) 0x04, 0x43);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public static int getThreshold() {
        return thresholdValue;
    }

    /**
     * True only for a non-exempt address that either has no lockdown watcher to consult or is
     * blocked by that watcher, so every non-exempt address counts as blocked while addressWatcher
     * is null. Exempt addresses always give false.
     */
    public static boolean isBlockedAddress(InetAddress addr) {
        // The ternary applies to the whole && expression, so the result is allowedBits when both
        // parts hold and deniedBits otherwise.
        return !Threshold.isExempt(addr, addr.getHostAddress()) &&
                (addressWatcher == null || addressWatcher.isBlocked(addr)) ?
                (allowedBits & 1) != 0 : (deniedBits & 1) != 0;
    }

    /**
     * Unlike isBlockedAddress, a missing strict-mode watcher here means no address is flagged.
     */
    public static boolean isFlaggedAddress(InetAddress addr) {
        return sessionWatcher != null && sessionWatcher.isBlocked(addr) ?
                (flaggedBits & 1) != 0 : (unflaggedBits & 1) != 0;
    }

    public static boolean isCaptchaRequired() {
        return captchaRequired;
    }

    // decrypts and caches the string table entry; the bootstrap resolves it by its name "a"
    private static String a(int index, long methodKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Callers that pass key ^ 0x49 get their plain key back here, for example classNameKey ^
        // 73 ^ 0x49 leaves classNameKey; warnPrefixKey arrives unmasked and is therefore xored
        // with 0x49 before the shared constant.
        long keyBits = methodKey ^ 0x49L ^ 0x1d7cd6a1126cb8bdL;
        // Decrypts only on the first request for an index; later calls return the cached string
        // without touching the cipher.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (11 + 57), (byte) (23 + 46), (byte) (13 + 70), (byte) (26 + 21), (byte) (30 + 37), (byte) (17 + 49), (byte) (66 + 1),
                        (byte) (31 + 16), 80, (byte) (66 + 9), (byte) (49 + 18), (byte) (19 + 64), (byte) (30 + 23), (byte) (40 + 40), (byte) (17 + 80), (byte) (74 + 26), 100,
                        (byte) (73 + 32), (byte) (72 + 38), (byte) (82 + 21)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (0x44), (byte) (0x0c + 0x39), (byte) (0x0b + 0x48)}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(EncodedStringsF.restore("\u056a\u0577\u0576\u0539\u0579\u0575\u0570\u0579\u0584\u0573\u0540\u0573\u0581\u0588\u057e\u0578\u0586\u058c\u0548\u08ad\u08e1\u08e0\u08bd\u08d2\u08df\u08e4\u08b4\u08bd\u08db\u08bf\u08cb\u08df\u08eb\u08ea", (byte) 0x4b, 0x46));
            }
            // Splits keyBits into eight big-endian bytes for the DES key spec.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyBits >>> 0x38);
            for (int idx = 1; idx < 8; idx++) {
                keyBytes[idx] = (byte) (keyBits << idx * 8 >>> 0x38);
            }
            DESKeySpec spec = new DESKeySpec(keyBytes);
            cipher.init(2, factory.generateSecret(spec), new IvParameterSpec(new byte[8]));
            // Base64-decodes the entry, decrypts it and stores it as UTF-8 text; a wrong key or
            // damaged entry surfaces as BadPaddingException or IllegalBlockSizeException from
            // doFinal.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    /**
     * Throws any Throwable without declaring it, because the unchecked cast to T is erased. The
     * declared return type lets callers write throw rethrow(x), so the compiler sees that the path
     * ends.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Returns decrypted entry arg0 through the call site cached in slot 0, linking it on first
     * use; the other five accessors follow the same pattern with slots 2 to 6.
     */
    private static String requiredClassName(int arg0, long arg1) {
        CallSiteCache cell = CallSiteCache.cells.get(0);
        if (cell == null) {
            try {
                // The bootstrap receives this lookup, a name and stringType(); if linking throws a
                // LinkageError, that error is cached so that every later call rethrows it.
                cell = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int, long) returning String; site() has already
            // checked that the target has exactly that type.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            // Passes a's checked crypto exceptions through unchanged, without wrapping.
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 1 holds the bootstrap handle rather than a string call site, which is why the accessors
     * use slots 0 and 2 to 6 of the seven cells.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cell = CallSiteCache.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(BotGuard.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures such as NoSuchMethodException are turned into the matching
                // LinkageError before caching.
                cell = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(1, null, error);
            }
        }
        // Throws the cached error if the lookup failed.
        return (MethodHandle) cell.get();
    }

    /**
     * Lookup, name and requested type, the parameter list a bootstrap method receives; c matches
     * it.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * The type every string accessor's call site must have, and the type c returns its site with.
     */
    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static String missingClassPrefix(int arg0, long arg1) {
        CallSiteCache cell = CallSiteCache.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String missingClassSuffix(int arg0, long arg1) {
        CallSiteCache cell = CallSiteCache.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String emptyListWarning(int arg0, long arg1) {
        CallSiteCache cell = CallSiteCache.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String emptyListHint(int arg0, long arg1) {
        CallSiteCache cell = CallSiteCache.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String strictEmptyWarning(int arg0, long arg1) {
        CallSiteCache cell = CallSiteCache.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", stringType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Write-once holder for a linked value or the LinkageError raised while linking it, one per
     * index of cells.
     */
    private static final class CallSiteCache {
        /**
         * Seven slots: the bootstrap handle in slot 1 and the six string call sites in slots 0 and
         * 2 to 6.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            // compareAndSet lets only the first writer store, so threads racing to link the same
            // slot all end up with the same cell, and a later result never replaces a cached
            // failure.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        /**
         * A failed link keeps failing with the same error object on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals the requested type in args[2].
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                // Checked exceptions from the bootstrap, such as c's RuntimeException, are wrapped
                // as BootstrapMethodError.
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Returns the bootstrap's result passed through an identity handle of the class in
         * args[2]. Before invoking, it requires that the bootstrap takes a Lookup first and has at
         * least two parameters.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to the LinkageError subclass of the same kind, or returns the
         * exception's own LinkageError cause if it has one.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The cause is the exception's own cause when present, otherwise the exception itself,
            // so the original trace is kept.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow; each accessor uses it to let the linked
         * call's exceptions escape as they are.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
