/*
 * Formats one instant in a given locale into eight date and time strings, and formats the span
 * between two instants as a text of unit parts. The date patterns, the part separator and the
 * zero-span suffix are not written as literals: each comes from a lazily linked call site that
 * ends in a(index, key). That method decrypts one Base64 entry of encodedCache with a key built
 * from its long argument and caches the plain text in decodedCache. The static initializer must
 * run first, because it sizes both caches and fills encodedCache through initStrings. Each
 * instance formats all eight date strings together on the first getter call and then reuses them.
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
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Holds an immutable timestamp and locale, plus eight lazily filled date strings; the static
 * duration helpers use no instance state.
 */
public class LocalizedDateFormatter {

    /**
     * Plain text per string-table index, filled on demand by a; a null slot means the entry has
     * not been decrypted yet.
     */
    private static String[] decodedCache;
    /**
     * Base64 cipher text per string-table index, written once by initStrings during class
     * initialization and read by a.
     */
    private static String[] encodedCache;

    /**
     * Index and key pairs handed to the call-site methods. Where a mask field exists, the key
     * passed on is key XOR mask, so both fields together decide which decryption key a receives.
     */
    private static int shortPatternIndex = Integer.reverse(0);
    private static long shortPatternKey;
    private static int longPatternIndex;
    private static long longPatternKey;
    private static int timePatternIndex;
    private static long timePatternKey;
    private static long timePatternMask;
    private static int weekdayPatternIndex;
    private static long weekdayPatternKey;
    private static long weekdayPatternMask;
    private static int monthPatternIndex;
    private static long monthPatternKey;
    private static long monthPatternMask;
    private static int yearPatternIndex;
    private static long yearPatternKey;
    private static int fullPatternIndex;
    private static long fullPatternKey;
    private static int isoPatternIndex;
    private static long isoPatternKey;
    private static int includeMinutesDefault;
    private static long secondsCutoff;
    private static int separatorIndex;
    private static int separatorMask;
    private static long separatorKey;
    private static long fractionModulus;
    private static double fractionDivisor;
    private static int zeroTextIndex;
    private static long zeroTextKey;
    private static long zeroTextMask;
    private static int decodedCount;
    private static int encodedCount;
    private static long keySeed;

    /**
     * Epoch milliseconds, as taken by java.util.Date.
     */
    private final long timestamp;
    private final Locale locale;
    /**
     * The eight formatted strings are null until ensureFormatted runs. They are then set together,
     * so shortDate being non-null stands for all of them.
     */
    private String shortDate;
    private String longDate;
    private String timeOfDay;
    private String weekday;
    private String monthName;
    private String yearText;
    private String fullDate;
    private String isoTimestamp;

    static {
        // All constants are derived at class load, before initStrings runs, because the cache
        // arrays below need decodedCount and encodedCount.
        shortPatternKey = Long.reverse(-615412357410939854L);
        longPatternIndex = Integer.reverse(Integer.MIN_VALUE);
        longPatternKey = Long.reverse(-615412357410939854L);
        timePatternIndex = Integer.MIN_VALUE >>> 30 | Integer.MIN_VALUE << -30;
        timePatternKey = Long.reverse(-1047757921638507470L);
        timePatternMask = Long.reverse(432345564227567616L);
        weekdayPatternIndex = (384 >>> 103 | 384 << -103) & ~0;
        weekdayPatternKey = Long.reverse(-1047757921638507470L);
        weekdayPatternMask = Long.reverse(432345564227567616L);
        monthPatternIndex = Integer.reverse(536870912);
        monthPatternKey = Long.reverse(-1047757921638507470L);
        monthPatternMask = Long.reverse(432345564227567616L);
        yearPatternIndex = Integer.reverse(-1610612736);
        yearPatternKey = Long.reverse(-615412357410939854L);
        fullPatternIndex = 12582912 >>> 181 | 12582912 << ~181 + 1;
        fullPatternKey = Long.reverse(-615412357410939854L);
        isoPatternIndex = 112 >>> 132 | 112 << -132;
        isoPatternKey = Long.reverse(-615412357410939854L);
        includeMinutesDefault = 0 >>> 220 | 0 << -220;
        secondsCutoff = Long.reverse(456833887201394688L);
        separatorIndex = Integer.reverse(268435456);
        separatorMask = (-1 >>> 190 | -1 << ~190 + 1) & ~0;
        separatorKey = Long.reverse(-615412357410939854L);
        fractionModulus = Long.reverse(1711367858400788480L);
        fractionDivisor = Double.longBitsToDouble(Long.reverse(192770L));
        zeroTextIndex = Integer.reverse(-1879048192);
        zeroTextKey = Long.reverse(-1047757921638507470L);
        zeroTextMask = Long.reverse(432345564227567616L);
        decodedCount = Integer.reverse(1342177280);
        encodedCount = Integer.reverse(1342177280);
        // Both caches must exist before initStrings writes encodedCache, and before any a call
        // reads either array. Any index at or above their length fails with an array index error.
        decodedCache = new String[decodedCount];
        encodedCache = new String[encodedCount];
        // Runs last in the static block, so every static field above is already set when string
        // entries are loaded.
        initStrings();
    }

    /**
     * Uses the current time and the JVM default locale, both read at construction.
     */
    public LocalizedDateFormatter() {
        this(Locale.getDefault());
    }

    /**
     * Keeps the caller's timestamp and takes the default locale at construction, not at format
     * time.
     */
    public LocalizedDateFormatter(long timestamp) {
        this(timestamp, Locale.getDefault());
    }

    /**
     * Captures the time once here; later getter calls still report this instant.
     */
    public LocalizedDateFormatter(Locale locale) {
        this(System.currentTimeMillis(), locale);
    }

    /**
     * The locale is stored without a null check. A bad value only shows when the first getter
     * makes ensureFormatted build a SimpleDateFormat.
     */
    public LocalizedDateFormatter(long timestamp, Locale locale) {
        this.timestamp = timestamp;
        this.locale = locale;
    }

    /**
     * Every getter calls ensureFormatted first. The first getter on an instance therefore pays for
     * all eight formats, and later getters just return fields.
     */
    public String getShortDate() {
        ensureFormatted();
        return shortDate;
    }

    public String getLongDate() {
        ensureFormatted();
        return longDate;
    }

    public String getTimeOfDay() {
        ensureFormatted();
        return timeOfDay;
    }

    public String getWeekday() {
        ensureFormatted();
        return weekday;
    }

    public String getMonthName() {
        ensureFormatted();
        return monthName;
    }

    public String getYearText() {
        ensureFormatted();
        return yearText;
    }

    public String getFullDate() {
        ensureFormatted();
        return fullDate;
    }

    public String getIsoTimestamp() {
        ensureFormatted();
        return isoTimestamp;
    }

    /**
     * Uses the class-wide flag includeMinutesDefault as the includeMinutes argument, so only a
     * non-zero value turns on the seconds cutoff.
     */
    public static String formatDuration(long startMillis, long endMillis) {
        return formatDurationParts(startMillis, endMillis, includeMinutesDefault != 0);
    }

    /**
     * The order of the arguments does not matter: the span is max minus min. For example, (5000,
     * 2000) and (2000, 5000) both give diff 3000.
     */
    public static String formatDurationParts(long startMillis, long endMillis, boolean includeMinutes) {
        long diff = Math.max(startMillis, endMillis) - Math.min(startMillis, endMillis);
        StringBuilder parts = new StringBuilder();
        // Parts come out in the declaration order of DurationUnit, because values() returns its
        // constants in that order.
        for (DurationUnit unit : DurationUnit.values()) {
            // with the flag set, seconds are left out once the span reaches the cutoff
            if (includeMinutes
                    && unit == DurationUnit.SECONDS
                    && diff >= secondsCutoff) {
                continue;
            }
            // Each unit converts the whole diff on its own. Only units with a positive value add a
            // part, so zero units leave no gap and no separator.
            long value = unit.fromMillis.apply(diff);
            if (value > 0) {
                if (parts.length() > 0) {
                    // A separator is written only between parts, never before the first part,
                    // because it is added only when the builder is already non-empty.
                    parts.append(separator(separatorIndex & separatorMask, separatorKey));
                }
                parts.append(value).append(unit.suffix);
            }
        }
        // Reached when no unit gave a positive value, for example when diff is 0. The remainder of
        // diff by fractionModulus is divided as a double, so the number is printed in double form
        // and the zero-span suffix is appended after it.
        if (parts.length() == 0) {
            double fraction = diff % fractionModulus / fractionDivisor;
            return fraction + zeroText(zeroTextIndex, zeroTextKey ^ zeroTextMask);
        }
        return parts.toString();
    }

    /**
     * Measures from startMillis to the current time. Because the span is symmetric, a start in the
     * future gives the same text as one equally far in the past.
     */
    public static String formatElapsedSince(long startMillis) {
        return formatDuration(startMillis, System.currentTimeMillis());
    }

    // Bootstrap for the call sites below: links them to the static method "a" of this class.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up a static method of this class whose name and descriptor are rebuilt at run
            // time. The descriptor is resolved with this class's loader.
            MethodHandle handle = lookup.findStatic(
                    LocalizedDateFormatter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.restore("\u0511\u0533\u0535\u0515\u0539\u0558\u0550\u0566\u0552\u0521\u055f\u0555\u0563\u055d\u0526\u054b\u056d\u056c\u0564\u056a\u0564\u0539",
                            (byte) 45, 69), LocalizedDateFormatter.class.getClassLoader())
            );
            // asType adapts the found handle to the type the call site asks for, and fails if the
            // two cannot be converted. MutableCallSite keeps that adapted handle as its target.
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message carries
            // the requested site name and type. The name is used only here.
            throw new RuntimeException(ErrorMessages.reveal("\u013c\u0149\u0148\u010b\u014b\u0147\u0142\u014b\u0156\u0145\u0112\u0145\u0153\u015a\u0150\u014a\u0158\u015e\u011a\u04b5\u04af\u04a2\u04b8\u04ab\u04ac\u04af\u04a7\u04a8\u012f",
                    (byte) 45, 65)
                    + name
                    + SeparatorText.decode("\u0476", (byte) 45, 67)
                    + type.toString(), e);
        }
    }

    // Decrypts and caches the string table entry at the given index.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Combines the caller's key with two fixed constants. The cache lookup below does not use
        // it, so once an index is cached, later calls return the cached text whatever key they
        // pass.
        long keyRaw = key ^ 0x60L ^ 0x2E7621096A7DFBB8L;
        // Caches by index only. The first successful decryption of an index wins, and there is no
        // locking, so two threads may both decrypt the same entry and write equal text.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                // A new Cipher and key factory are made on each cache miss, so no cipher state is
                // shared between calls. The transformation and factory names are rebuilt from byte
                // arrays.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (22 + 46), (byte) (21 + 48),
                        (byte) (11 + 72), (byte) (8 + 39), (byte) (2 + 65), (byte) (2 + 64), (byte) (48 + 19),
                        (byte) (30 + 17), (byte) (12 + 68), (byte) (73 + 2), (byte) (2 + 65), 83, (byte) (21 + 32),
                        (byte) (44 + 36), (byte) (27 + 70), (byte) (78 + 22), (byte) (31 + 69), (byte) (39 + 66),
                        (byte) (109 + 1), 103}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (48 + 35)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing algorithm or provider is reported as an unchecked RuntimeException,
                // not as one of the checked exceptions this method declares.
                throw new RuntimeException(ErrorMessages.unscramble("\u0433\u0440\u043f\u0402\u0442\u043e\u0439\u0442\u044d\u043c\u0409\u043c\u044a\u0451\u0447\u0441\u044f\u0455\u0411\u07ac\u07a6\u0799\u07af\u07a2\u07a3\u07a6\u079e\u079f",
                        (byte) 9, 68));
            }
            // Splits keyRaw into eight big-endian bytes. Byte i is found by shifting the wanted
            // byte to the top with << 8*i and then moving it down with >>> 56. For example,
            // 0x0102030405060708L gives the bytes 01, 02, …, 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyRaw >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyRaw << (8 * i) >>> 56);
            }
            // Uses an all-zero initialization vector, so a given key and cipher text always
            // decrypt the same way.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 text from encodedCache is decoded to bytes, decrypted, and read back as
            // UTF-8. A padding or block error here propagates as a checked exception to the call
            // site.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedCache[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    /**
     * Builds a new SimpleDateFormat for each pattern, so no formatter instance is shared between
     * threads or instances.
     */
    private String formatDate(String pattern) {
        return new SimpleDateFormat(
                pattern,
                locale
        ).format(new Date(timestamp));
    }

    /**
     * Formats all eight strings in one pass, on the first call only. Each pattern is fetched
     * through its own call-site method with its index and key, and masked keys are XORed before
     * being passed on.
     */
    private void ensureFormatted() {
        if (shortDate == null) {
            shortDate = formatDate(shortPattern(shortPatternIndex, shortPatternKey));
            longDate = formatDate(longPattern(longPatternIndex, longPatternKey));
            timeOfDay = formatDate(timePattern(timePatternIndex, timePatternKey ^ timePatternMask));
            weekday = formatDate(weekdayPattern(weekdayPatternIndex, weekdayPatternKey ^ weekdayPatternMask));
            monthName = formatDate(monthPattern(monthPatternIndex, monthPatternKey ^ monthPatternMask));
            yearText = formatDate(yearPattern(yearPatternIndex, yearPatternKey));
            fullDate = formatDate(fullPattern(fullPatternIndex, fullPatternKey));
            isoTimestamp = formatDate(isoPattern(isoPatternIndex, isoPatternKey));
        }
    }

    /**
     * Fills encodedCache from helper decoders before any string is decrypted. It is called only
     * from the static initializer, after the caches are allocated.
     */
    private static void initStrings() {
        try {
            // keySeed is set here, not in the field initializers, so it holds its value only once
            // initStrings has run.
            keySeed = 5492496455995862671L;
            // Derives this key from keySeed and the same constant that a mixes into its key.
            long keyRaw = keySeed ^ 0x2E7621096A7DFBB8L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (7 + 62), (byte) (79 + 4), 47,
                    (byte) (32 + 35), (byte) (32 + 34), (byte) (12 + 55), (byte) (45 + 2), (byte) (51 + 29),
                    (byte) (48 + 27), (byte) (9 + 58), (byte) (60 + 23), (byte) (20 + 33), (byte) (4 + 76),
                    (byte) (82 + 15), (byte) (10 + 90), (byte) (66 + 34), (byte) (82 + 23), (byte) (108 + 2),
                    (byte) (70 + 33)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (3 + 66), 83},
                    StandardCharsets.UTF_8));
            // Same big-endian byte split as in a: byte 0 is the top eight bits of keyRaw.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyRaw >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyRaw << (8 * i) >>> 56);
            }
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8])
            );
            // The switch picks which set of helper outputs goes into encodedCache for each group.
            // The slot written is the index that a later reads for that string.
            int groupCount = 1;
            for (int group = 0; group < groupCount; group++) {
                switch (group) {
                    case 0:
                        // Each helper turns an encoded literal and two small arguments into Base64
                        // text. The slot number ties the result to the index that a caller passes
                        // to a.
                        encodedCache[0] = CipherChunks.decode("\u044d\u047c\u046d\u0482\u0462\u0458\u0478\u0468\u045e\u0473\u0468\u0451",
                                (byte) 28, 67);
                        encodedCache[1] = CipherParts.decode("\u0478\u0441\u043e\u045d\u047e\u043f\u0475\u047f\u045e\u0466\u047a\u0451",
                                (byte) 28, 67);
                        encodedCache[2] = CipherPieces.unshift("\u0552\u054b\u0542\u0554\u053f\u054a\u054e\u0555\u0513\u0537\u0551\u0520",
                                (byte) 28, 70);
                        encodedCache[3] = CipherSegments.unmask("\u010e\u00f1\u0125\u011f\u0122\u010f\u00f0\u00f2\u0114\u012b\u0112\u00ff",
                                (byte) 28, 66);
                        encodedCache[4] = CipherBlocks.decode("\u043e\u046e\u043e\u047b\u0451\u045c\u0478\u0460\u0469\u0489\u0464\u0451",
                                (byte) 28, 67);
                        encodedCache[5] = CipherFragments.unscramble("\u0457\u044d\u0453\u0486\u043c\u043d\u0461\u045a\u0479\u048a\u0460\u0451",
                                (byte) 28, 68);
                        encodedCache[6] = CipherShards.unshift("\u0546\u054a\u0544\u051e\u0553\u0557\u054e\u052f\u0549\u0555\u0555\u0520",
                                (byte) 28, 70);
                        encodedCache[7] = CipherSlices.restore("\u050d\u0551\u0524\u0543\u0543\u0531\u0525\u0518\u0543\u054f\u054d\u0520",
                                (byte) 28, 69);
                        encodedCache[8] = CipherTokens.unshift("\u0546\u052d\u0529\u0524\u0550\u050c\u054a\u0538\u0531\u0549\u0512\u0520",
                                (byte) 28, 70);
                        encodedCache[9] = CipherStrands.decode("\u046a\u047d\u043f\u0454\u0485\u0460\u045d\u0480\u0462\u048a\u047a\u0451",
                                (byte) 28, 67);
                        break;
                    case 1:
                        encodedCache[0] = CipherSnippets.reveal("\u010c\u00f1\u0125\u0106\u00fc\u0100\u0137\u010c\u0105\u00f2\u0112\u00ff",
                                (byte) 28, 65);
                        encodedCache[1] = CipherStrands.unmask("\u012d\u011b\u0129\u010f\u0120\u010f\u00ef\u0115\u012f\u0133\u0124\u00ff",
                                (byte) 28, 66);
                        encodedCache[2] = CipherTokens.unshift("\u051e\u0522\u0549\u0553\u050f\u053e\u0543\u0554\u0556\u0548\u0559\u0520",
                                (byte) 28, 70);
                        encodedCache[3] = CipherFragments.unmask("\u0105\u0127\u0121\u0106\u010f\u00ee\u012f\u0129\u010a\u0105\u0102\u00ff",
                                (byte) 28, 66);
                        encodedCache[4] = CipherChunks.unmask("\u0123\u011c\u011a\u00f0\u012a\u0106\u0107\u0108\u00f4\u00f2\u010e\u00ff",
                                (byte) 28, 66);
                        encodedCache[5] = CipherSlices.unshift("\u051a\u0546\u0529\u050f\u0540\u0520\u0550\u0537\u0556\u0553\u0551\u0520",
                                (byte) 28, 70);
                        encodedCache[6] = CipherPortions.unscramble("\u044e\u045d\u043d\u0457\u0443\u0441\u0451\u0458\u0460\u045f\u0458\u0457\u0477\u046c\u0468\u045c\u047f\u045c\u048c\u047f\u044f\u046f\u045c\u045d",
                                (byte) 28, 68);
                        encodedCache[7] = CipherShards.reveal("\u011e\u0127\u011d\u00eb\u0123\u0127\u010e\u0133\u0107\u010e\u0116\u00ff",
                                (byte) 28, 65);
                        encodedCache[8] = CipherExcerpts.reveal("\u012f\u012e\u0111\u011e\u012e\u012d\u00ec\u010a\u0127\u00f1\u011a\u00ff",
                                (byte) 28, 65);
                        encodedCache[9] = CipherScraps.unmask("\u0121\u010b\u0105\u0133\u0106\u010f\u0101\u0120\u012a\u0117\u0134\u00ff",
                                (byte) 28, 66);
                        break;
                    case 2:
                        encodedCache[0] = CipherCrumbs.unmask("\u011f\u0121\u011e\u0111\u0128\u00f2\u0117\u012e\u00f4\u0105\u010f\u00f5\u0127\u013c\u011f\u013f\u010b\u0129\u011f\u0133\u0103\u00fe\u00ff\u0126\u0125\u0146\u0139\u014a\u0123\u0104\u011f\u0144",
                                (byte) 28, 66);
                        break;
                    case 4:
                        encodedCache[0] = CipherTokens.decode("\u045c\u0470\u0457\u0456\u0454\u0439\u0482\u0459\u047c\u0453\u0449\u045c\u045b\u045e\u0448\u045b\u0460\u0445\u0467\u044d\u044e\u045f\u045c\u045d",
                                (byte) 28, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Any failure while loading the table leaves this method unchecked and unwrapped, so
            // class initialization fails with the original throwable as its cause.
            throw sneakyThrow(t);
        }
    }

    /**
     * The unchecked cast to T is erased, so checked throwables leave without being declared. The
     * RuntimeException return type only lets callers write throw sneakyThrow(t) so the compiler
     * sees that path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links cell 0 on first use and then calls its target with (index, key). The target type must
     * be exactly (int, long)String for invokeExact to succeed.
     */
    private static String separator(int index, long key) {
        InvokeDynamicBootstrap linked = InvokeDynamicBootstrap.cells.get(0);
        if (linked == null) {
            try {
                linked = InvokeDynamicBootstrap.stash(0,
                        InvokeDynamicBootstrap.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = InvokeDynamicBootstrap.stash(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.site()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            // pass rethrows the throwable unchanged, including checked ones that come from a.
            throw InvokeDynamicBootstrap.pass(t);
        }
    }

    /**
     * Caches, in cell 1, a handle to the bootstrap method c. All eleven sites share it, so the
     * reflective lookup happens once.
     */
    private static MethodHandle bootstrapHandle() {
        InvokeDynamicBootstrap linked = InvokeDynamicBootstrap.cells.get(1);
        if (linked == null) {
            try {
                linked = InvokeDynamicBootstrap.stash(1,
                        MethodHandles.lookup().findStatic(LocalizedDateFormatter.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup errors are turned into matching LinkageError types before
                // being stored, so site() can throw them without wrapping.
                linked = InvokeDynamicBootstrap.stash(1, null, InvokeDynamicBootstrap.failure(error));
            } catch (LinkageError error) {
                linked = InvokeDynamicBootstrap.stash(1, null, error);
            }
        }
        return (MethodHandle) linked.site();
    }

    /**
     * Matches the signature of c: lookup, name and type in, Object out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The one site type every call-site method uses, (int, long)String. bootstrap checks the
     * returned target against it.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking scheme as separator, using cell 2. It supplies the suffix that
     * formatDurationParts adds after the fraction.
     */
    private static String zeroText(int index, long key) {
        InvokeDynamicBootstrap linked = InvokeDynamicBootstrap.cells.get(2);
        if (linked == null) {
            try {
                linked = InvokeDynamicBootstrap.stash(2,
                        InvokeDynamicBootstrap.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = InvokeDynamicBootstrap.stash(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.site()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw InvokeDynamicBootstrap.pass(t);
        }
    }

    /**
     * Cell 3. It returns the pattern for shortDate.
     */
    private static String shortPattern(int index, long key) {
        InvokeDynamicBootstrap linked = InvokeDynamicBootstrap.cells.get(3);
        if (linked == null) {
            try {
                linked = InvokeDynamicBootstrap.stash(3,
                        InvokeDynamicBootstrap.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = InvokeDynamicBootstrap.stash(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.site()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw InvokeDynamicBootstrap.pass(t);
        }
    }

    /**
     * Cell 4. It returns the pattern for longDate.
     */
    private static String longPattern(int index, long key) {
        InvokeDynamicBootstrap linked = InvokeDynamicBootstrap.cells.get(4);
        if (linked == null) {
            try {
                linked = InvokeDynamicBootstrap.stash(4,
                        InvokeDynamicBootstrap.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = InvokeDynamicBootstrap.stash(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.site()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw InvokeDynamicBootstrap.pass(t);
        }
    }

    /**
     * Cell 5. It returns the pattern for timeOfDay; its key arrives already XORed with
     * timePatternMask.
     */
    private static String timePattern(int index, long key) {
        InvokeDynamicBootstrap linked = InvokeDynamicBootstrap.cells.get(5);
        if (linked == null) {
            try {
                linked = InvokeDynamicBootstrap.stash(5,
                        InvokeDynamicBootstrap.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linked = InvokeDynamicBootstrap.stash(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.site()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw InvokeDynamicBootstrap.pass(t);
        }
    }

    /**
     * Cell 6. It returns the pattern for weekday, called with a masked key.
     */
    private static String weekdayPattern(int index, long key) {
        InvokeDynamicBootstrap linked = InvokeDynamicBootstrap.cells.get(6);
        if (linked == null) {
            try {
                linked = InvokeDynamicBootstrap.stash(6,
                        InvokeDynamicBootstrap.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                linked = InvokeDynamicBootstrap.stash(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.site()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw InvokeDynamicBootstrap.pass(t);
        }
    }

    /**
     * Cell 7. It returns the pattern for monthName, called with a masked key.
     */
    private static String monthPattern(int index, long key) {
        InvokeDynamicBootstrap linked = InvokeDynamicBootstrap.cells.get(7);
        if (linked == null) {
            try {
                linked = InvokeDynamicBootstrap.stash(7,
                        InvokeDynamicBootstrap.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError error) {
                linked = InvokeDynamicBootstrap.stash(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.site()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw InvokeDynamicBootstrap.pass(t);
        }
    }

    /**
     * Cell 8. It returns the pattern for yearText.
     */
    private static String yearPattern(int index, long key) {
        InvokeDynamicBootstrap linked = InvokeDynamicBootstrap.cells.get(8);
        if (linked == null) {
            try {
                linked = InvokeDynamicBootstrap.stash(8,
                        InvokeDynamicBootstrap.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
            } catch (LinkageError error) {
                linked = InvokeDynamicBootstrap.stash(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.site()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw InvokeDynamicBootstrap.pass(t);
        }
    }

    /**
     * Cell 9. It returns the pattern for fullDate.
     */
    private static String fullPattern(int index, long key) {
        InvokeDynamicBootstrap linked = InvokeDynamicBootstrap.cells.get(9);
        if (linked == null) {
            try {
                linked = InvokeDynamicBootstrap.stash(9,
                        InvokeDynamicBootstrap.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", siteType()), null);
            } catch (LinkageError error) {
                linked = InvokeDynamicBootstrap.stash(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.site()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw InvokeDynamicBootstrap.pass(t);
        }
    }

    /**
     * Cell 10, the highest index the cell array allows. It returns the pattern for isoTimestamp.
     */
    private static String isoPattern(int index, long key) {
        InvokeDynamicBootstrap linked = InvokeDynamicBootstrap.cells.get(10);
        if (linked == null) {
            try {
                linked = InvokeDynamicBootstrap.stash(10,
                        InvokeDynamicBootstrap.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", siteType()), null);
            } catch (LinkageError error) {
                linked = InvokeDynamicBootstrap.stash(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.site()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw InvokeDynamicBootstrap.pass(t);
        }
    }

    // Lazily linked call sites, one cell per site; a linkage failure is kept and rethrown on every use.
    private static final class InvokeDynamicBootstrap {
        /**
         * Either a CallSite or a MethodHandle, depending on the cell; callers cast it to the type
         * they stored.
         */
        final Object site;
        /**
         * Non-null only when linking failed. In that case site is null, and site() throws this
         * error instead.
         */
        final LinkageError failure;

        InvokeDynamicBootstrap(Object site, LinkageError failure) {
            this.site = site;
            this.failure = failure;
        }

        /**
         * Eleven slots, indices 0 through 10, one per call-site method or the shared bootstrap
         * handle.
         */
        static final AtomicReferenceArray<InvokeDynamicBootstrap> cells = new AtomicReferenceArray<>(11);

        /**
         * compareAndSet keeps the first value stored. A thread that loses a race gets the winner's
         * cell back, so every caller of one index sees the same site or the same failure.
         */
        static InvokeDynamicBootstrap stash(int index, Object site, LinkageError failure) {
            cells.compareAndSet(index, null, new InvokeDynamicBootstrap(site, failure));

            return cells.get(index);
        }

        Object site() {
            if (failure != null) {
                throw failure;
            }
            return site;
        }

        /**
         * Calls the bootstrap handle with (lookup, name, type) and checks two things: the result
         * is a CallSite, and its target type equals args[2]. Errors pass through as they are, and
         * anything else becomes a BootstrapMethodError.
         */
        static Object bootstrap(MethodHandle h, Object... args) {
            try {
                Object callSite = h.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires at least two parameters with Lookup first, invokes h, and passes the result
         * through an identity handle for the class in args[2], which casts it to that class.
         */
        static Object adapt(MethodHandle h, Object... args) {
            try {
                if (h.type().parameterCount() < 2 || h.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(h.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Keeps an existing LinkageError cause as it is. Otherwise it maps the exception kind to
         * the matching error, and IncompatibleClassChangeError is the fallback.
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
            // Points the new error at the underlying cause when there is one, and otherwise at the
            // reflective exception itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());

            return error;
        }

        /**
         * Same erased-cast rethrow as sneakyThrow, so the call-site methods can surface checked
         * exceptions from a.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
