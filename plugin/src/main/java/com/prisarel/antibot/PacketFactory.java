/*
 * Formats one fixed moment as several date and time texts, and formats the distance between two
 * moments as a duration string. Each pattern and separator is held as a Base64 cipher text in a
 * static array and turned into plain text on first use by a(int, long), which caches the result.
 * The decode* helpers reach their targets through call sites that c builds, and the Linkage cells
 * cache those sites. The static initializer sets the index and key constants, allocates the arrays
 * and fills the cipher texts, so it must finish before any decoding. Instances format all eight
 * date texts together on the first getter call and then return the cached strings.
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
 * Each instance is bound to one timestamp and one locale, both final, so the texts it builds
 * lazily never go stale.
 */
public class PacketFactory {

    /**
     * Per-instance cache for one formatted text; ensureLoaded fills it along with the other seven
     * *Text fields.
     */
    String timeText;
    /**
     * Used only by the fallback in formatDuration: the remainder of the difference by this value
     * is divided by millisDivisor.
     */
    static long millisPerSecond;
    /**
     * Epoch milliseconds that every formatDate call renders.
     */
    final long timestamp;
    String fullText;
    String hourText;
    static int dayPatternIndex;
    /**
     * Plain-text cache filled by a(int, long); a null slot means that index has not been decrypted
     * yet.
     */
    static String[] decrypted;
    static double millisDivisor;
    /**
     * When nonzero, formatDurationDefault asks for compact output.
     */
    static int compactFlag;
    /**
     * Index arguments are ANDed with their *IndexMask counterparts before decoding. Rotating or
     * bit-reversing -1 still gives -1, so those masks keep every bit of the index.
     */
    static int timePatternIndex;
    static long dayPatternKey;
    static long separatorKey;
    static int encryptedCount;
    static long keySeed;
    static int hourPatternIndexMask;
    String secondText;
    /**
     * In compact mode, differences at or above this value leave out the SECONDS unit.
     */
    static long compactThreshold;
    static long unitSuffixKey;
    static int secondPatternIndex;
    static int datePatternIndex = (0 >>> 40 | 0 << -40) & ~0;
    static int unitSuffixIndex;
    static long unitSuffixKeyMask;
    static int separatorIndex;
    /**
     * Base64 cipher texts. initEncodedStrings fills them during class initialization, and a(int,
     * long) reads them at the same index it caches in decrypted.
     */
    static String[] encrypted;
    static long datePatternKeyMask;
    static int timePatternIndexMask;
    static int minutePatternIndex;
    final Locale locale;
    String dateText;
    static long secondPatternKey;
    static int dayPatternIndexMask;
    static int zonePatternIndex;
    static int decryptedCount;
    static long fullPatternKey;
    String minuteText;
    static long hourPatternKey;
    static int hourPatternIndex;
    /**
     * Each *Key value, XORed with its *KeyMask where one exists, becomes the seed argument of a
     * decode call; a(int, long) mixes the seed again before it builds the cipher key.
     */
    static long datePatternKey = Long.reverse(-6537690515342643543L);
    static long zonePatternKey;
    static long secondPatternKeyMask;
    static int fullPatternIndex;
    static long timePatternKey;
    static long minutePatternKey;
    /**
     * Index into DurationUnit.values() where formatDuration starts, so units declared before it
     * are never printed.
     */
    static int firstUnit;
    String dayText;
    String zoneText;

    static {
        // Long.reverse and Integer.reverse mirror the bit order, so the written literals are not
        // the values the fields end up holding.
        datePatternKeyMask = Long.reverse(5620492334958379008L);
        // Java uses only the low five bits of an int shift distance, so x >>> n | x << -n rotates
        // x right by n mod 32; for n = 35 that is a rotation by 3.
        timePatternIndex = 8 >>> 35 | 8 << -35;
        timePatternIndexMask = -1 >>> 138 | -1 << -138;
        timePatternKey = Long.reverse(-1493658932687688023L);
        dayPatternIndex = Integer.reverse(1073741824);
        dayPatternIndexMask = -1 >>> 197 | -1 << ~197 + 1;
        dayPatternKey = Long.reverse(-1493658932687688023L);
        hourPatternIndex = 768 >>> 168 | 768 << -168;
        hourPatternIndexMask = Integer.reverse(-1);
        hourPatternKey = Long.reverse(-1493658932687688023L);
        minutePatternIndex = (2 >>> 95 | 2 << -95) & ~0;
        minutePatternKey = Long.reverse(-1493658932687688023L);
        secondPatternIndex = Integer.reverse(-1610612736);
        secondPatternKey = Long.reverse(-6537690515342643543L);
        secondPatternKeyMask = Long.reverse(5620492334958379008L);
        fullPatternIndex = Integer.reverse(1610612736);
        fullPatternKey = Long.reverse(-1493658932687688023L);
        zonePatternIndex = Integer.reverse(-536870912);
        zonePatternKey = Long.reverse(-1493658932687688023L);
        compactFlag = (0 >>> 24 | 0 << -24) & ~0;
        firstUnit = 0 >>> 236 | 0 << -236;
        compactThreshold = Long.reverse(456833887201394688L);
        // ~70 + 1 equals -70, so this is the same rotation form as the lines above, and & ~0
        // leaves the result unchanged.
        separatorIndex = (512 >>> 70 | 512 << ~70 + 1) & ~0;
        separatorKey = Long.reverse(-1493658932687688023L);
        millisPerSecond = Long.reverse(1711367858400788480L);
        // longBitsToDouble reinterprets the reversed bit pattern as an IEEE 754 double; it does
        // not convert the number's value.
        millisDivisor = Double.longBitsToDouble(Long.reverse(192770L));
        unitSuffixIndex = (294912 >>> 207 | 294912 << -207) & ~0;
        unitSuffixKey = Long.reverse(-6537690515342643543L);
        unitSuffixKeyMask = Long.reverse(5620492334958379008L);
        // These two counts set the sizes of decrypted and encrypted; an index outside them throws
        // ArrayIndexOutOfBoundsException in a(int, long).
        decryptedCount = 640 >>> 134 | 640 << ~134 + 1;
        encryptedCount = (163840 >>> 110 | 163840 << -110) & ~0;
        decrypted = new String[decryptedCount];
        encrypted = new String[encryptedCount];
        // Runs last so that both arrays exist before initEncodedStrings writes into encrypted;
        // anything it throws makes class initialization fail.
        initEncodedStrings();
    }

    /**
     * The JVM default locale is read once, at construction.
     */
    public PacketFactory(long timestamp) {
        this(timestamp, Locale.getDefault());
    }

    /**
     * Only stores the values; no formatting happens until a getter calls ensureLoaded.
     */
    public PacketFactory(long timestamp, Locale locale) {
        this.timestamp = timestamp;
        this.locale = locale;
    }

    /**
     * Each getter calls ensureLoaded first, so whichever getter runs first pays for decoding and
     * formatting all eight texts.
     */
    public String getFullFormat() {
        ensureLoaded();
        return fullText;
    }

    final void ensureLoaded() {
        // dateText stands as the loaded flag for all eight fields, which this block assigns
        // together in one pass.
        if (dateText == null) {
            // Each line decodes one pattern through its own call site and renders this instance's
            // timestamp with it in the instance locale.
            dateText = formatDate(decodeDatePattern(datePatternIndex, datePatternKey ^ datePatternKeyMask));
            timeText = formatDate(decodeTimePattern(timePatternIndex & timePatternIndexMask, timePatternKey));
            dayText = formatDate(decodeDayPattern(dayPatternIndex & dayPatternIndexMask, dayPatternKey));
            hourText = formatDate(decodeHourPattern(hourPatternIndex & hourPatternIndexMask, hourPatternKey));
            minuteText = formatDate(decodeMinutePattern(minutePatternIndex, minutePatternKey));
            secondText = formatDate(decodeSecondPattern(secondPatternIndex, secondPatternKey ^ secondPatternKeyMask));
            fullText = formatDate(decodeFullPattern(fullPatternIndex, fullPatternKey));
            zoneText = formatDate(decodeZonePattern(zonePatternIndex, zonePatternKey));
        }
    }

    // Decrypts the encoded string at the given index once and caches it.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is mixed with two fixed constants, and the eight bytes of the result become the
        // DES key below.
        long key = seed ^ 0x72L ^ 0x81fac67e94af5fccL;
        // Once a slot is filled, later calls return it without touching the cipher.
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // The cipher and key factory are looked up by names built from byte arrays at run
                // time; any lookup failure is wrapped in a RuntimeException.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (65 + 3), (byte) (20 + 49), (byte) (63 + 20),
                        (byte) (6 + 41), (byte) (63 + 4), (byte) (25 + 41), 67, (byte) (32 + 15), (byte) (74 + 6),
                        (byte) (50 + 25), (byte) (25 + 42), (byte) (17 + 66), (byte) (50 + 3), (byte) (31 + 49),
                        (byte) (13 + 84), (byte) (60 + 40), (byte) (18 + 82), 105, (byte) (36 + 74), (byte) (30 + 73)},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (20 + 48), (byte) (46 + 23), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ShiftDecoder.unmask("\u011a\u0127\u0126\u00e9\u0129\u0125\u0120\u0129\u0134\u0123\u00f0\u0123\u0131\u0138\u012e\u0128\u0136\u013c\u00f8\u046a\u0480\u0480\u0473\u048c\u0483\u0484\u0488\u0498\u0497\u0491\u0486",
                        (byte) 28, 65));
            }
            // Splits the key into bytes, most significant first. Position p shifts the wanted byte
            // to the top and >>> 56 brings it down, so 0x0102030405060708L yields bytes 1 through
            // 8.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (key << position * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is a fresh eight-byte array with the same
            // content on every call, so a given cipher text always decrypts to the same text.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted and read as UTF-8; padding and
            // block-size exceptions reach the caller through the throws clause.
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    /**
     * Measures from the given timestamp to the current clock; the order does not matter because
     * formatDuration uses the absolute difference.
     */
    public static String formatElapsed(long timestamp) {
        return formatDurationDefault(timestamp, System.currentTimeMillis());
    }

    public String getHourFormat() {
        ensureLoaded();
        return hourText;
    }

    // Bootstrap that links the string call sites to a(int, long).
    static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The name passed in does not choose the target; it appears only in the failure message.
        // asType adapts the found handle to the requested type, and Linkage.site later checks that
        // the type matches exactly.
        try {
            return new MutableCallSite(lookup.findStatic(PacketFactory.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MaskDecoder.decode("\u0422\u0444\u0446\u0426\u044a\u0469\u0461\u0477\u0463\u0432\u0470\u0466\u0474\u046e\u0437\u045c\u047e\u047d\u0475\u047b\u0475\u044a",
                    (byte) 23, 67), PacketFactory.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or type failure is rethrown with the name and type in the message and the
            // original exception as the cause.
            throw new RuntimeException(RotorDecoder.decode("\u045d\u046a\u0469\u042c\u046c\u0468\u0463\u046c\u0477\u0466\u0433\u0466\u0474\u047b\u0471\u046b\u0479\u047f\u043b\u07ad\u07c3\u07c3\u07b6\u07cf\u07c6\u07c7\u07cb\u07db\u07da\u07d4\u07c9\u0453",
                    (byte) 23, 67) + name
                    + SwapDecoder.unscramble("\u00e7", (byte) 23, 66)
                    + type.toString(), e);
        }
    }

    public String getDayFormat() {
        ensureLoaded();
        return dayText;
    }

    /**
     * Walks the DurationUnit constants in declaration order, starting at firstUnit. Each positive
     * amount is appended with its suffix, and a decoded separator goes between parts.
     */
    public static String formatDuration(long time1, long time2, boolean compact) {
        // Takes the absolute difference without subtracting first in a fixed order: for 5000 and
        // 2000, either argument order gives 3000.
        long difference = Math.max(time1, time2) - Math.min(time1, time2);
        StringBuilder builder = new StringBuilder();
        DurationUnit[] units = DurationUnit.values();
        int length = units.length;
        for (int index = PacketFactory.firstUnit; index < length; index++) {
            DurationUnit unit = units[index];
            // In compact mode seconds are only shown below the threshold.
            if (!compact || unit != DurationUnit.SECONDS || difference < compactThreshold) {
                // Each unit is given the whole difference, never a remainder left by earlier
                // units. The cast expects converter to return a Long.
                long amount = (Long) unit.converter.apply(difference);
                if (amount > 0L) {
                    // The separator goes only between parts, never before the first one.
                    if (builder.length() > 0) {
                        builder.append(decodeSeparator(PacketFactory.separatorIndex, separatorKey));
                    }
                    builder.append(amount).append(unit.suffix);
                }
            }
        }
        // Reached when no unit produced a positive amount, for example when the difference is
        // zero. The fallback then prints the remainder as a double followed by a decoded suffix.
        if (builder.length() == 0) {
            // The % is a long remainder; the division is done in double because millisDivisor is a
            // double.
            double fraction = difference % millisPerSecond / millisDivisor;
            return fraction + decodeUnitSuffix(unitSuffixIndex, unitSuffixKey ^ unitSuffixKeyMask);
        }
        return builder.toString();
    }

    /**
     * Reads the clock once, so the instance always formats the moment at which it was created.
     */
    public PacketFactory(Locale locale) {
        this(System.currentTimeMillis(), locale);
    }

    public String getSecondFormat() {
        ensureLoaded();
        return secondText;
    }

    public String getDateFormat() {
        ensureLoaded();
        return dateText;
    }

    public String getMinuteFormat() {
        ensureLoaded();
        return minuteText;
    }

    final String formatDate(String pattern) {
        // A new SimpleDateFormat per call avoids sharing that class's mutable, non-thread-safe
        // state; the locale decides localized names such as months and weekdays.
        return new SimpleDateFormat(pattern, locale).format(new Date(timestamp));
    }

    public String getZoneFormat() {
        ensureLoaded();
        return zoneText;
    }

    public static String formatDurationDefault(long time1, long time2) {
        // compactFlag is static, so every caller of this overload gets the same mode.
        return formatDuration(time1, time2, compactFlag != 0);
    }

    /**
     * Builds a key from keySeed in the same way as a(int, long), but without the extra 0x72 mix.
     * It then fills entries of encrypted from decoder calls, and any throwable, checked or not,
     * leaves through rethrow unchanged.
     */
    static void initEncodedStrings() {
        try {
            keySeed = -7676964239878217051L;
            long key = keySeed ^ 0x81fac67e94af5fccL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (50 + 18), (byte) (8 + 61), 83,
                    (byte) (36 + 11), (byte) (55 + 12), (byte) (42 + 24), (byte) (63 + 4), 47, (byte) (68 + 12),
                    (byte) (16 + 59), (byte) (7 + 60), (byte) (54 + 29), (byte) (36 + 17), (byte) (39 + 41),
                    (byte) (4 + 93), (byte) (34 + 66), (byte) (33 + 67), (byte) (23 + 82), (byte) (80 + 30),
                    (byte) (44 + 59)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (33 + 50)},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (key << position * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // caseCount is 1, so only step 0 runs, and it fills entries 0 through 9.
            int caseCount = 1;
            for (int step = 0; step < caseCount; step++) {
                switch (step) {
                    case 0:
                        // Each entry comes from a helper with the same (String, byte, int)
                        // argument shape; the result is the Base64 text that a(int, long) later
                        // reads at that index.
                        encrypted[0] = FoldDecoder.unscramble("\u0143\u0140\u0146\u0166\u0149\u0144\u0137\u014e\u0137\u0151\u0158\u0141",
                                (byte) 61, 66);
                        encrypted[1] = MixDecoder.restore("\u055c\u054e\u0533\u0576\u053f\u0575\u0544\u0548\u0573\u056d\u0537\u0541",
                                (byte) 61, 70);
                        encrypted[2] = TwistDecoder.decode("\u04d9\u04df\u04a6\u04e4\u04b8\u04dc\u049d\u04cc\u04ce\u04ac\u04e9\u04b4",
                                (byte) 61, 67);
                        encrypted[3] = WeaveDecoder.unscramble("\u0142\u014d\u0162\u0155\u0141\u0134\u0159\u0145\u0156\u0146\u016e\u0141",
                                (byte) 61, 66);
                        encrypted[4] = BlendDecoder.reveal("\u0542\u0529\u053f\u0550\u0549\u054d\u054a\u0542\u054c\u054d\u056e\u0541",
                                (byte) 61, 69);
                        encrypted[5] = StepDecoder.unmask("\u0166\u014b\u016c\u016c\u0152\u0151\u0172\u0143\u0177\u0146\u0137\u0141",
                                (byte) 61, 65);
                        encrypted[6] = VeilDecoder.decode("\u049d\u04d8\u04a5\u04d7\u04c5\u04ba\u04b3\u04a8\u04b7\u04ec\u04b7\u04b4",
                                (byte) 61, 67);
                        encrypted[7] = ShiftDecoder.restore("\u053d\u0570\u054f\u0546\u052d\u052d\u0533\u056e\u054a\u056f\u0537\u0541",
                                (byte) 61, 70);
                        encrypted[8] = SwapDecoder.unmask("\u013a\u0154\u014a\u014a\u0143\u0166\u0141\u0173\u0142\u0148\u014c\u0141",
                                (byte) 61, 65);
                        encrypted[9] = TraceDecoder.decipher("\u04af\u04ae\u04b4\u04bf\u04e2\u049c\u04e3\u04c1\u04e2\u04a0\u04d9\u04b4",
                                (byte) 61, 68);
                        break;
                    case 1:
                        encrypted[0] = FlipDecoder.unscramble("\u0171\u016c\u0153\u0164\u0161\u016c\u0171\u0144\u0173\u0148\u0133\u0141",
                                (byte) 61, 66);
                        encrypted[1] = SpinDecoder.decode("\u04c3\u04a3\u04c2\u04d1\u04bc\u04a0\u04c9\u04aa\u04ac\u04ce\u04cf\u04b4",
                                (byte) 61, 67);
                        encrypted[2] = TraceDecoder.reveal("\u056e\u0554\u0571\u052f\u056e\u0564\u0570\u0573\u0565\u0569\u0576\u0541",
                                (byte) 61, 69);
                        encrypted[3] = SwapDecoder.restore("\u0548\u0565\u054f\u052c\u0546\u0544\u0564\u052b\u0562\u0547\u0537\u0541",
                                (byte) 61, 70);
                        encrypted[4] = DriftDecoder.decipher("\u04be\u04df\u04df\u04df\u04be\u04b6\u04b7\u04a3\u04ea\u04ab\u04bf\u04b4",
                                (byte) 61, 68);
                        encrypted[5] = KeyDecoder.unscramble("\u0143\u013b\u015f\u0162\u014f\u016c\u0159\u0144\u0132\u014d\u015c\u0141",
                                (byte) 61, 66);
                        encrypted[6] = PadDecoder.unscramble("\u0164\u0133\u014f\u0146\u0174\u016a\u0167\u0164\u0132\u0157\u0179\u016d\u016e\u0158\u013f\u0149\u016b\u0162\u0174\u0165\u0178\u015f\u014c\u014d",
                                (byte) 61, 66);
                        encrypted[7] = KeyDecoder.decode("\u04bf\u04d6\u04db\u04bd\u04e2\u04dd\u04c8\u04a9\u04b9\u04de\u04ef\u04e4\u04ad\u04a4\u04e0\u04aa\u04a7\u04d4\u04bf\u04ea\u04f1\u04e8\u04bf\u04c0",
                                (byte) 61, 67);
                        encrypted[8] = BlendDecoder.decipher("\u04db\u04ae\u04e5\u04da\u04b7\u04a3\u04a6\u04d5\u04ab\u04b8\u04cf\u04b4",
                                (byte) 61, 68);
                        encrypted[9] = StepDecoder.restore("\u0545\u0553\u0573\u052c\u0560\u056e\u0555\u0555\u0533\u0570\u055c\u0541",
                                (byte) 61, 70);
                        break;
                    case 2:
                        encrypted[0] = ShiftDecoder.restore("\u055c\u0562\u056d\u0533\u0528\u0556\u0555\u0563\u0548\u052d\u0552\u054d\u054e\u053f\u053b\u0571\u057e\u057f\u0555\u0544\u0576\u054f\u054c\u054d",
                                (byte) 61, 70);
                        break;
                    case 4:
                        encrypted[0] = PadDecoder.restore("\u0546\u0530\u0549\u0527\u0534\u0542\u056a\u0537\u0576\u055c\u056e\u0576\u057a\u0579\u057b\u0571\u053d\u057a\u0570\u0566\u0577\u054f\u054c\u054d",
                                (byte) 61, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow's generic throw lets checked exceptions escape a static initializer helper
            // that declares none.
            throw rethrow(thrown);
        }
    }

    public String getTimeFormat() {
        ensureLoaded();
        return timeText;
    }

    /**
     * Uses the default locale and the current time.
     */
    public PacketFactory() {
        this(Locale.getDefault());
    }

    /**
     * The cast to T is unchecked and erased, so the original throwable is thrown as it is. The
     * RuntimeException return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Each decode helper owns one Linkage cell. On first use it creates its call site through the
     * c bootstrap, then caches either the site or the LinkageError so that later calls repeat the
     * same outcome.
     */
    private static String decodeDatePattern(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The name argument differs per helper, but c uses it only in messages. The type
                // must be (int, long)String to match the invokeExact below.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call shape at this point to equal the target type exactly, and
            // the String cast with the int and long arguments provides it.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Exceptions from the target pass through unchanged, including checked ones from
            // decryption.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Caches the handle for c in cell 1. If the method is missing or cannot be accessed, that
     * becomes a LinkageError, and every later call throws it again.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(PacketFactory.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        // Matches c's parameter list; the return type Object must equal c's declared return type
        // for findStatic to succeed.
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decoderType() {
        Class<?>[] parameters = {int.class, long.class};
        // The shape that every decode call site must have; Linkage.site checks it.
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeTimePattern(int index, long key) {
        // Same steps as decodeDatePattern, using cell 2 and its own call site.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeDayPattern(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeHourPattern(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeMinutePattern(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeSecondPattern(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeFullPattern(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeZonePattern(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeSeparator(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                // Passes the same name as decodeDatePattern but uses cell 9, so it links a
                // separate call site of its own.
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeUnitSuffix(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                // Passes the same name as decodeTimePattern but caches its own call site in cell
                // 10.
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the error raised while linking it, one per slot of cells.
     */
    private static final class Linkage {
        /**
         * Eleven slots: cell 1 holds the bootstrap handle, and cells 0 and 2 to 10 each hold one
         * decode helper's call site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first value stored. A thread that loses the race drops its
            // own result and returns the winner's, so all threads see one outcome per cell.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown again on every get instead of retrying the link.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with lookup, name and type, and accepts only a CallSite whose target
         * type equals the requested type in arguments[2].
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
         * Maps reflective lookup exceptions onto matching LinkageError subclasses, with
         * IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned directly, without a new wrapper.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            // The checks run in order, each overriding the previous choice; these exception types
            // are separate classes, so at most one applies.
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // Keeps the underlying cause when there is one, otherwise the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The same unchecked generic throw as rethrow, used by the decode helpers to pass target
         * exceptions through.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
