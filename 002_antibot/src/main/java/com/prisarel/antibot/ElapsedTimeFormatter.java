/*
 * Renders millisecond timestamps as text in two ways: static methods express the gap between two
 * instants as per-unit counts joined by a separator, and each instance renders one fixed instant
 * in eight date patterns. The patterns, the separator and the fallback suffix come from numbered
 * callSite wrappers, which link once through the bootstrap c to the static method a. That method
 * decrypts one slot of encodedStrings with a DES key and caches the text in decodedStrings. The
 * static initializer must set every index and key field and fill encodedStrings through
 * initStrings before any wrapper runs. Instance getters share one lazy pass, ensureFormatted, that
 * fills all eight date strings.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Instances never change their timestamp or locale after construction; the eight date fields are
 * caches that ensureFormatted writes once.
 */
public class ElapsedTimeFormatter {

    /**
     * Index for the full-date pattern, ANDed with fullDateIndexMask in ensureFormatted; both
     * shifts of 0 give 0 and Integer.reverse(-1) keeps all bits set, so the index is 0.
     */
    private static int fullDateIndexBits = 0 >>> 230 | 0 << -230;
    private static int fullDateIndexMask = Integer.reverse(-1);
    /**
     * Each key field is passed to a as its key argument; fields that come in High/Low pairs are
     * XORed together at the call, and a then XORs the result with two more constants before
     * building the DES key.
     */
    private static long fullDateKey;
    private static int shortDateIndex;
    private static long shortDateKey;
    private static int timeIndexBits;
    private static int timeIndexMask;
    private static long timeKey;
    private static int hourMinuteIndex;
    private static long hourMinuteKeyHigh;
    private static long hourMinuteKeyLow;
    private static int monthDayIndex;
    private static long monthDayKeyHigh;
    private static long monthDayKeyLow;
    private static int yearIndex;
    private static long yearKey;
    private static int monthIndex;
    private static long monthKeyHigh;
    private static long monthKeyLow;
    private static int weekdayIndex;
    private static long weekdayKeyHigh;
    private static long weekdayKeyLow;
    /**
     * Only the static block assigns this, and there it becomes 0, so formatElapsed always passes
     * detailed as false.
     */
    private static int defaultDetailed;
    /**
     * Threshold on the difference at or above which detailed output leaves out the SECONDS unit.
     */
    private static long secondsCutoff;
    private static int separatorIndex;
    private static long separatorKeyHigh;
    private static long separatorKeyLow;
    /**
     * Used only when no unit yields a positive count: the difference is reduced modulo this value
     * and then divided by fractionDivisor to give a decimal.
     */
    private static long fractionModulus;
    private static double fractionDivisor;
    private static int suffixIndex;
    private static long suffixKeyHigh;
    private static long suffixKeyLow;
    /**
     * Sizes of decodedStrings and encodedStrings; both work out to 10 in the static block, one
     * slot for each string index from 0 to 9.
     */
    private static int decodedCount;
    private static int encodedCount;
    private static long seedKey;
    /**
     * Plaintext cache filled lazily by a; a null slot means that entry has not been decrypted yet.
     */
    private static String[] decodedStrings;
    /**
     * Base64 ciphertexts that initStrings writes and a reads; they must be present before the
     * first call to a.
     */
    private static String[] encodedStrings;

    /**
     * The instant to format and the locale handed to SimpleDateFormat, both fixed at construction.
     */
    private final long timestamp;
    private final java.util.Locale locale;
    /**
     * Set only by ensureFormatted, which assigns fullDate first, so while fullDate is null none of
     * the eight date fields have been set.
     */
    private String fullDate;
    private String shortDate;
    private String weekday;
    private String monthDay;
    private String year;
    private String month;
    private String time;
    private String hourMinute;

    static {
        fullDateKey = Long.reverse(265847709762126299L);
        // Each x >>> n | x << -n pair is a rotate right by n mod 32: 143 mod 32 is 15 and 32768 is
        // 2^15, so this yields 1, while the bits shifted left by 17 fall out of the int.
        shortDateIndex = (32768 >>> 143 | 32768 << ~143 + 1) & ~0;
        shortDateKey = Long.reverse(265847709762126299L);
        // 1 >>> 31 is 0 and 1 << -31 shifts by 1, so the time pattern index is 2.
        timeIndexBits = 1 >>> 31 | 1 << -31;
        timeIndexMask = Integer.reverse(-1);
        timeKey = Long.reverse(265847709762126299L);
        // 50331648 is 3 << 24, so rotating right by 24 gives index 3.
        hourMinuteIndex = (50331648 >>> 24 | 50331648 << -24) & ~0;
        hourMinuteKeyHigh = Long.reverse(-4057607932513549861L);
        hourMinuteKeyLow = Long.reverse(-4323455642275676160L);
        // Integer.reverse mirrors bit positions, so bit 29 (536870912) becomes bit 2 and the index
        // is 4; the later reverse-built indices work the same way and give 5, 6, 7, 8 and 9 for
        // year, month, weekday, separator and suffix.
        monthDayIndex = Integer.reverse(536870912);
        monthDayKeyHigh = Long.reverse(-4057607932513549861L);
        monthDayKeyLow = Long.reverse(-4323455642275676160L);
        yearIndex = Integer.reverse(-1610612736);
        yearKey = Long.reverse(265847709762126299L);
        monthIndex = Integer.reverse(1610612736);
        monthKeyHigh = Long.reverse(-4057607932513549861L);
        monthKeyLow = Long.reverse(-4323455642275676160L);
        weekdayIndex = Integer.reverse(-536870912);
        weekdayKeyHigh = Long.reverse(-4057607932513549861L);
        weekdayKeyLow = Long.reverse(-4323455642275676160L);
        // Both shifts of 0 yield 0, so detailed mode is off for formatElapsed.
        defaultDetailed = 0 >>> 64 | 0 << -64;
        secondsCutoff = Long.reverse(456833887201394688L);
        separatorIndex = Integer.reverse(268435456);
        separatorKeyHigh = Long.reverse(-4057607932513549861L);
        separatorKeyLow = Long.reverse(-4323455642275676160L);
        fractionModulus = Long.reverse(1711367858400788480L);
        fractionDivisor = Double.longBitsToDouble(Long.reverse(192770L));
        suffixIndex = Integer.reverse(-1879048192);
        suffixKeyHigh = Long.reverse(-4057607932513549861L);
        suffixKeyLow = Long.reverse(-4323455642275676160L);
        // 1342177280 has bits 30 and 28 set, which reverse to bits 1 and 3 and give 10;
        // encodedCount rotates 5120 (2^12 + 2^10) right by 105 mod 32 = 9 and also gives 10.
        decodedCount = Integer.reverse(1342177280);
        encodedCount = 5120 >>> 105 | 5120 << ~105 + 1;
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // Must run after both arrays are allocated, because it writes into encodedStrings.
        initStrings();
    }

    /**
     * Uses the class-wide detail flag; the order of the arguments does not matter, because
     * formatDuration takes the absolute difference.
     */
    public static String formatElapsed(long from, long to) {
        return formatDuration(from, to, defaultDetailed != 0);
    }

    /**
     * Measures from the given instant to the current clock reading, so an instant in the future
     * gives the same text as a past one at the same distance.
     */
    public static String formatAgo(long fromMillis) {
        return formatElapsed(fromMillis, System.currentTimeMillis());
    }

    /**
     * Walks DurationUnit in declaration order and appends each unit whose count is positive, as
     * the count followed by the unit suffix, with the decrypted separator between entries. A unit
     * whose count is 0 adds nothing, not even a separator.
     */
    public static String formatDuration(long from, long to, boolean detailed) {
        // Absolute difference of the two values, so swapping from and to gives the same output.
        long diff = Math.max(from, to) - Math.min(from, to);
        StringBuilder result = new StringBuilder();
        for (DurationUnit unit : DurationUnit.values()) {
            // In detailed mode the seconds entry is dropped once the difference reaches
            // secondsCutoff; below the cutoff, or when detailed is false, seconds are handled like
            // any other unit.
            if (detailed && unit == DurationUnit.SECONDS && diff >= secondsCutoff) {
                continue;
            }

            // toUnits maps the whole difference to a count for this unit; its result is cast to
            // Long, so it has to return a Long.
            long value = (Long) unit.toUnits.apply(diff);
            if (value > 0L) {
                if (result.length() > 0) {
                    // The separator goes before every entry except the first, which is detected by
                    // checking whether anything has been appended yet.
                    result.append(callSite1(separatorIndex, separatorKeyHigh ^ separatorKeyLow));
                }
                result.append(value).append(unit.suffix);
            }
        }

        // An empty builder means no unit produced a positive count, which includes a difference of
        // 0.
        if (result.length() == 0) {
            // The remainder is a long, but dividing it by the double fractionDivisor makes a
            // double, so the text takes Double.toString form, with a trailing .0 on whole values,
            // followed by the decrypted suffix.
            double value = diff % fractionModulus / fractionDivisor;
            return value + callSite2(suffixIndex, suffixKeyHigh ^ suffixKeyLow);
        } else {
            return result.toString();
        }
    }

    /**
     * Builds a fresh SimpleDateFormat on each call with the instance locale and formats the stored
     * timestamp; the pattern string comes from a callSite wrapper.
     */
    private String formatWith(String pattern) {
        return new java.text.SimpleDateFormat(pattern, locale).format(new java.util.Date(timestamp));
    }

    /**
     * Captures the current time and the default locale when the object is constructed, not when it
     * formats.
     */
    public ElapsedTimeFormatter() {
        this(Locale.getDefault());
    }

    public ElapsedTimeFormatter(java.util.Locale locale) {
        this(System.currentTimeMillis(), locale);
    }

    public ElapsedTimeFormatter(long timestampMillis) {
        this(timestampMillis, Locale.getDefault());
    }

    /**
     * Every other constructor ends here; no formatting happens until a getter runs.
     */
    public ElapsedTimeFormatter(long timestampMillis, java.util.Locale locale) {
        this.timestamp = timestampMillis;
        this.locale = locale;
    }

    /**
     * Formats all eight patterns on the first getter call and keeps the results, so later calls do
     * nothing. Because each wrapper links and decrypts on its first use, the first call here also
     * pays for that work.
     */
    private void ensureFormatted() {
        // fullDate serves as the done flag and there is no locking, so concurrent first calls may
        // each format and assign the same values.
        if (fullDate == null) {
            fullDate = formatWith(callSite3(fullDateIndexBits & fullDateIndexMask, fullDateKey));
            shortDate = formatWith(callSite4(shortDateIndex, shortDateKey));
            time = formatWith(callSite5(timeIndexBits & timeIndexMask, timeKey));
            hourMinute = formatWith(callSite6(hourMinuteIndex, hourMinuteKeyHigh ^ hourMinuteKeyLow));
            monthDay = formatWith(callSite7(monthDayIndex, monthDayKeyHigh ^ monthDayKeyLow));
            year = formatWith(callSite8(yearIndex, yearKey));
            month = formatWith(callSite9(monthIndex, monthKeyHigh ^ monthKeyLow));
            weekday = formatWith(callSite10(weekdayIndex, weekdayKeyHigh ^ weekdayKeyLow));
        }
    }

    /**
     * Every getter triggers the same full pass, so the first call to any of them formats all eight
     * fields.
     */
    public String getFullDate() {
        ensureFormatted();
        return fullDate;
    }

    public String getShortDate() {
        ensureFormatted();
        return shortDate;
    }

    public String getTime() {
        ensureFormatted();
        return time;
    }

    public String getHourMinute() {
        ensureFormatted();
        return hourMinute;
    }

    public String getMonthDay() {
        ensureFormatted();
        return monthDay;
    }

    public String getYear() {
        ensureFormatted();
        return year;
    }

    public String getMonth() {
        ensureFormatted();
        return month;
    }

    public String getWeekday() {
        ensureFormatted();
        return weekday;
    }

    // Decrypts and caches the string at the given index; bound by name through the call-site bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Folds two fixed constants into the caller's key to produce the 64-bit DES key; callers
        // pass either a single key field or the XOR of a High/Low pair.
        long desKey = key ^ 0x23L ^ 0x77185dc79b79e428L;
        // Decrypts only on the first request for an index; once the slot is cached, later calls
        // return it and their key argument has no effect.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (23 + 45), (byte) (65 + 4), (byte) (62 + 21),
                        (byte) (2 + 45), 67, (byte) (60 + 6), (byte) (39 + 28), (byte) (31 + 16), (byte) (46 + 34),
                        (byte) (40 + 35), (byte) (15 + 52), (byte) (74 + 9), (byte) (43 + 10), (byte) (15 + 65),
                        (byte) (13 + 84), (byte) (30 + 70), (byte) (31 + 69), 105, (byte) (25 + 85), (byte) (88 + 15)},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (18 + 51), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or the key factory is rethrown as an unchecked
                // exception whose message is built by a StringDecoder.decode call.
                throw new RuntimeException(StringDecoder.decode("\u046f\u047c\u047b\u043e\u047e\u047a\u0475\u047e\u0489\u0478\u0445\u0478\u0486\u048d\u0483\u047d\u048b\u0491\u044d\u07d1\u07d9\u07c1\u07e3\u07eb\u07e0\u07e5\u07ba\u07d9\u07c8\u07dd",
                        (byte) 29, 67));
            }
            // Splits the key big-endian into eight bytes: shifting left by 8*i and then unsigned
            // right by 56 isolates byte i, so 0x0102030405060708 yields the bytes 1 through 8.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (desKey << byteIndex * 8 >>> 56);
            }
            // Initialises for decryption with an eight-byte IV of zeros; if init or doFinal
            // throws, the slot stays null and a later call tries again.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the bytes as UTF-8 before
            // caching the result.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    // Bootstrap that binds each call site to the string decryptor.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Resolves a static method of this class whose name and descriptor are rebuilt at run
        // time, adapts it with asType to the requested type, and wraps it in a MutableCallSite.
        // The name argument is used only in the error message, so wrappers that share a name still
        // link to the same target.
        try {
            return new MutableCallSite(lookup.findStatic(ElapsedTimeFormatter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextDecoder.restore("\u04f1\u0513\u0515\u04f5\u0519\u0538\u0530\u0546\u0532\u0501\u053f\u0535\u0543\u053d\u0506\u052b\u054d\u054c\u0544\u054a\u0544\u0519",
                    (byte) 13, 70), ElapsedTimeFormatter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // A lookup failure becomes an unchecked exception that carries the call-site name and
            // type and keeps the original exception as its cause.
            throw new RuntimeException(MessageDecoder.reveal("\u043f\u044c\u044b\u040e\u044e\u044a\u0445\u044e\u0459\u0448\u0415\u0448\u0456\u045d\u0453\u044d\u045b\u0461\u041d\u07a1\u07a9\u0791\u07b3\u07bb\u07b0\u07b5\u078a\u07a9\u0798\u07ad\u0434",
                    (byte) 13, 68) + name + GlyphDecoder.decipher("\u0503", (byte) 13, 69) + type.toString(),
                    e);
        }
    }

    /**
     * Fills encodedStrings with strings returned by static helper calls; it runs once from the
     * static initializer and must finish before a is ever called.
     */
    private static void initStrings() {
        try {
            seedKey = -2629929530455880221L;
            // Derives a key from seedKey with the same XOR constant that a uses, and sets up a
            // cipher and key factory in the same way.
            long key = seedKey ^ 0x77185dc79b79e428L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (39 + 29), (byte) (29 + 40),
                    (byte) (26 + 57), (byte) (18 + 29), (byte) (14 + 53), (byte) (4 + 62), (byte) (65 + 2),
                    (byte) (2 + 45), (byte) (3 + 77), (byte) (13 + 62), 67, (byte) (68 + 15), (byte) (40 + 13),
                    (byte) (25 + 55), (byte) (49 + 48), (byte) (89 + 11), (byte) (72 + 28), (byte) (41 + 64),
                    (byte) (78 + 32), (byte) (74 + 29)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (54 + 29)},
                    StandardCharsets.UTF_8));
            // The same big-endian byte split as in a.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (key << byteIndex * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // passes is 1, so the switch sees only pass 0, whose case writes slots 0 to 9 and
            // matches encodedCount.
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encodedStrings[0] = SymbolDecoder.restore("\u0526\u050a\u054d\u052a\u0543\u0550\u054e\u050f\u052f\u0542\u0521\u051e",
                                (byte) 26, 70);
                        encodedStrings[1] = CharDecoder.decipher("\u051b\u0524\u0510\u0522\u0552\u0524\u0547\u054a\u052a\u0524\u054b\u051e",
                                (byte) 26, 69);
                        encodedStrings[2] = RuneDecoder.unscramble("\u00f8\u0126\u0108\u00ec\u011f\u0126\u0125\u0112\u0135\u00f4\u010e\u00fb",
                                (byte) 26, 66);
                        encodedStrings[3] = CharDecoder.decode("\u044e\u0473\u0438\u044b\u046d\u044b\u0460\u0458\u044e\u0480\u0441\u044b",
                                (byte) 26, 67);
                        encodedStrings[4] = TokenDecoder.reveal("\u044d\u047d\u043a\u045d\u045a\u0458\u043a\u0478\u044e\u0485\u047c\u044b",
                                (byte) 26, 68);
                        encodedStrings[5] = LetterDecoder.reveal("\u0447\u0476\u045b\u047b\u044a\u0472\u0478\u046d\u0455\u0461\u0470\u044b",
                                (byte) 26, 68);
                        encodedStrings[6] = WordDecoder.reveal("\u0475\u0474\u046b\u0431\u045b\u046d\u0451\u0481\u044c\u0480\u0478\u044b",
                                (byte) 26, 68);
                        encodedStrings[7] = PhraseDecoder.decode("\u0465\u0434\u0434\u0470\u045b\u043c\u0434\u044f\u0461\u0466\u044e\u044b",
                                (byte) 26, 67);
                        encodedStrings[8] = MessageDecoder.restore("\u0508\u0519\u0507\u0550\u053c\u0543\u052c\u0531\u0534\u0536\u0531\u051e",
                                (byte) 26, 70);
                        encodedStrings[9] = LetterDecoder.reveal("\u044c\u0454\u0469\u043e\u047a\u0455\u046b\u0454\u0456\u0437\u043d\u044b",
                                (byte) 26, 68);
                        break;
                    case 1:
                        encodedStrings[0] = RuneDecoder.reveal("\u046b\u0435\u0430\u0469\u0474\u0474\u046c\u0439\u0480\u0479\u0462\u044b",
                                (byte) 26, 68);
                        encodedStrings[1] = RuneDecoder.reveal("\u046c\u046e\u0454\u043b\u046c\u0472\u043a\u0458\u0483\u0452\u0445\u044b",
                                (byte) 26, 68);
                        encodedStrings[2] = LabelDecoder.decipher("\u052d\u052c\u0510\u0529\u0551\u0543\u0540\u0529\u054b\u0526\u0543\u051e",
                                (byte) 26, 69);
                        encodedStrings[3] = LetterDecoder.unscramble("\u0129\u00f9\u0127\u00ff\u0125\u00ed\u0130\u0127\u010f\u00fe\u00fe\u00fb",
                                (byte) 26, 66);
                        encodedStrings[4] = TokenDecoder.reveal("\u0450\u0478\u0469\u0431\u0475\u043c\u046a\u0443\u0442\u047a\u0441\u044b",
                                (byte) 26, 68);
                        encodedStrings[5] = MessageDecoder.unmask("\u00de\u00ea\u00ff\u0125\u00e9\u0103\u012e\u0112\u0129\u00e7\u0116\u00fb",
                                (byte) 26, 65);
                        encodedStrings[6] = NoteDecoder.decipher("\u054f\u051d\u051c\u0543\u051b\u054a\u053e\u0550\u0529\u0550\u0525\u051e",
                                (byte) 26, 69);
                        encodedStrings[7] = MessageDecoder.decode("\u046c\u0446\u044e\u045c\u0453\u045b\u045b\u044d\u0453\u047e\u047c\u045e\u043e\u0473\u0462\u0461\u045f\u0461\u0460\u0485\u048a\u0459\u0456\u0457",
                                (byte) 26, 67);
                        encodedStrings[8] = StringDecoder.decode("\u046c\u0467\u0448\u0469\u0460\u0475\u0473\u0475\u047a\u0462\u0470\u044b",
                                (byte) 26, 67);
                        encodedStrings[9] = SignDecoder.decode("\u047b\u0474\u0466\u0452\u046f\u0480\u0438\u0443\u0465\u0445\u0462\u044b",
                                (byte) 26, 67);
                        break;
                    case 2:
                        encodedStrings[0] = MarkDecoder.decipher("\u051b\u0550\u0545\u0541\u0510\u053f\u0528\u050c\u0530\u0530\u0547\u052a\u0558\u052f\u051d\u053d\u051c\u054c\u0537\u052e\u0531\u052c\u0529\u052a",
                                (byte) 26, 69);
                        break;
                    case 4:
                        encodedStrings[0] = CodeDecoder.unscramble("\u0102\u00f5\u0128\u00fb\u011d\u011b\u0123\u010c\u00f4\u0123\u00f0\u0112\u0104\u010e\u0108\u0137\u0131\u0105\u0106\u0108\u00ff\u0109\u0106\u0107",
                                (byte) 26, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // Any Throwable, checked ones included, leaves unchanged; a non-Error that escapes the
            // static initializer is wrapped by the JVM in ExceptionInInitializerError, and the
            // class then cannot be used.
            throw rethrow(undeclared);
        }
    }

    /**
     * Throws its argument unchanged. The unchecked cast to the erased T lets checked exceptions
     * through without a throws clause, and the RuntimeException return type lets callers write
     * throw rethrow(e) so the compiler sees that path end; it never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

    /**
     * Links its own call site lazily, caches it in slot 0, then calls the target with (index,
     * key). Every callSite wrapper follows this pattern with its own slot from 2 to 10, while slot
     * 1 holds the bootstrap handle.
     */
    private static String callSite1(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // instead of trying to link again.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly the type (int,long)String; the String cast and the int and
            // long arguments supply it, and site has already checked the target type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Anything the target throws, including the checked exceptions declared by a, passes
            // on unchanged.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Resolves c as a MethodHandle once and caches it in slot 1, where every wrapper shares it.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(ElapsedTimeFormatter.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflection failure is converted into a LinkageError so it can be cached and
                // rethrown in the same way as a linkage error.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match the signature of c, (Lookup, String, MethodType) returning Object, or findStatic
     * fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type that every wrapper links and invokes, (int, long) returning String, which matches
     * a.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String callSite2(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String callSite3(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String callSite4(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String callSite5(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String callSite6(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String callSite7(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String callSite8(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String callSite9(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String callSite10(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cache.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Holds either the object produced by linking or the LinkageError that linking raised; the
     * first outcome stored in a slot is the one that gets reused.
     */
    private static final class CallSiteLinkage {
        /**
         * Eleven slots: 0 and 2 to 10 for the wrappers, and 1 for the bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cache =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(11);
        final Object target;
        final LinkageError error;

        CallSiteLinkage(Object target, LinkageError error) {
            this.target = target;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object target, LinkageError error) {
            // compareAndSet keeps the first stored outcome; a thread that loses the race drops its
            // own result and returns the winner's, so all callers see one object per slot.
            cache.compareAndSet(index, null, new CallSiteLinkage(target, error));
            return cache.get(index);
        }

        Object get() {
            // A cached failure is thrown again on every access.
            if (error != null) throw error;
            return target;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and checks that it returned a CallSite
         * whose target type equals args[2]; Errors pass through, and any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) result).getTarget().type()
                        .equals(args[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Checks that the bootstrap takes at least two parameters with a Lookup first, invokes it,
         * and passes the result through an identity handle for the class in args[2], which casts
         * the result to that type or unboxes it for a primitive class.
         */
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflection failure to a LinkageError. A LinkageError cause is returned as it is;
         * otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException get
         * their matching Error types, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            // The new error's cause is the original cause when there is one, and otherwise the
            // reflection exception itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * The same unchecked rethrow as the outer rethrow method; it never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
