/*
 * Turns a pair of millisecond instants into a compact duration string, and turns one fixed instant
 * into eight locale-formatted texts. The static formatter takes the absolute gap, walks every
 * DurationUnit in declaration order, and joins each positive amount with its unit suffix. When no
 * unit applies, it falls back to a fractional figure. Instances keep a timestamp and a locale, and
 * the first getter call fills all eight text fields at once through SimpleDateFormat. The pattern,
 * separator and suffix strings come from per-accessor call sites, linked once through a bootstrap
 * method, that decrypt entries of a Base64 table on first use and cache them by index.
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

public class DurationFormatter {
    /**
     * Instant in epoch milliseconds that every getter formats. It is fixed at construction, so the
     * lazily filled texts never go stale.
     */
    private final long timestamp;
    private final Locale locale;
    /**
     * These eight fields hold formatted output, not format patterns. They stay null until
     * initPatterns fills all of them in one pass, and a null yearPattern marks that none are
     * filled yet.
     */
    private String yearPattern;
    private String monthPattern;
    private String weekPattern;
    private String dayPattern;
    private String hourPattern;
    private String minutePattern;
    private String secondPattern;
    private String millisPattern;

    /**
     * Integer.reverse(0) is 0, so keyA selects table index 0 for the year text. The static fields
     * below are decoded from literals by bit reversal or rotation and are passed to the accessors
     * as index and key pairs.
     */
    private static int keyA = Integer.reverse(0);
    private static long keyConstant = Long.reverse(-755909768679893968L);
    private static long unitMillis;
    private static int unitMask;
    private static long keyF;
    private static long keyG;
    private static int keyH;
    private static long keyI;
    private static long keyJ;
    private static int keyK;
    private static long keyL;
    private static int keyM;
    private static long keyN;
    private static int keyO;
    private static long keyP;
    private static int keyQ;
    private static long keyR;
    private static long keyS;
    private static int keyT;
    private static int keyU;
    private static long keyV;
    /**
     * useLocaleSuffix is the reverse of 0, which is zero, so formatDuration passes false. The
     * year-skipping rule in formatDurationParts therefore applies only when a caller passes true
     * directly.
     */
    private static int useLocaleSuffix;
    private static int startIndex;
    private static long minThreshold;
    private static int separatorMask;
    private static int separatorMaskB;
    private static long separatorKeyB;
    private static long divisorKey;
    private static double divisorScale;
    private static int zeroSuffixMask;
    private static long zeroSuffixKey;
    private static long zeroSuffixKeyB;
    private static int keyAQ;
    private static int keyAJ;
    private static long keyBase;
    /**
     * decryptedStrings caches plaintext by index and encryptedStrings holds the Base64 texts to
     * decrypt. Both are sized in the static block before loadEncryptedStrings runs.
     */
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    static {
        // Static initializers run in textual order, so keyA and keyConstant are already set here.
        // Every key and both sizes must be assigned before the arrays are allocated and
        // loadEncryptedStrings fills them, or that method would index null arrays.
        unitMillis = Long.reverse(-1441151880758558720L);
        unitMask = Integer.reverse(Integer.MIN_VALUE);
        keyF = Long.reverse(-755909768679893968L);
        keyG = Long.reverse(-1441151880758558720L);
        keyH = Integer.reverse(1073741824);
        keyI = Long.reverse(-755909768679893968L);
        keyJ = Long.reverse(-1441151880758558720L);
        // ~84 + 1 is -84, and Java uses only the low five bits of an int shift count, so this is a
        // right rotation by 20. The trailing & ~0 keeps every bit.
        keyK = (3145728 >>> 84 | 3145728 << ~84 + 1) & ~0;
        keyL = Long.reverse(1838163616685511728L);
        keyM = Integer.reverse(536870912);
        keyN = Long.reverse(1838163616685511728L);
        keyO = (10240 >>> 11 | 10240 << ~11 + 1) & ~0;
        keyP = Long.reverse(1838163616685511728L);
        keyQ = Integer.reverse(1610612736);
        keyR = Long.reverse(-755909768679893968L);
        keyS = Long.reverse(-1441151880758558720L);
        keyT = Integer.reverse(-536870912);
        keyU = Integer.reverse(-1);
        keyV = Long.reverse(1838163616685511728L);
        useLocaleSuffix = Integer.reverse(0);
        // Any shift of 0 gives 0, so startIndex is zero and the unit loop starts at the first
        // DurationUnit.
        startIndex = 0 >>> 192 | 0 << -192;
        minThreshold = Long.reverse(456833887201394688L);
        separatorMask = Integer.reverse(268435456);
        // Rotating -1 yields -1, so separatorMaskB has every bit set and separatorMask &
        // separatorMaskB equals separatorMask.
        separatorMaskB = (-1 >>> 102 | -1 << -102) & ~0;
        separatorKeyB = Long.reverse(1838163616685511728L);
        divisorKey = Long.reverse(1711367858400788480L);
        divisorScale = Double.longBitsToDouble(Long.reverse(192770L));
        zeroSuffixMask = (4718592 >>> 115 | 4718592 << -115) & ~0;
        zeroSuffixKey = Long.reverse(-755909768679893968L);
        zeroSuffixKeyB = Long.reverse(-1441151880758558720L);
        keyAQ = (80 >>> 131 | 80 << -131) & ~0;
        keyAJ = Integer.reverse(1342177280);
        // The sizes come from keyAQ and keyAJ, which are computed just above, so these lines must
        // stay after them.
        decryptedStrings = new String[keyAQ];
        encryptedStrings = new String[keyAJ];
        loadEncryptedStrings();
    }

    /**
     * Takes the current time and the default locale at construction, so later getter calls format
     * that moment and not the time of the call.
     */
    public DurationFormatter() {
        this(Locale.getDefault());
    }

    public DurationFormatter(Locale locale) {
        this(System.currentTimeMillis(), locale);
    }

    public DurationFormatter(long timestamp) {
        this(timestamp, Locale.getDefault());
    }

    /**
     * The locale is stored as given. A null locale is only noticed when formatPattern builds a
     * SimpleDateFormat, which then throws NullPointerException.
     */
    public DurationFormatter(long timestamp, Locale locale) {
        this.timestamp = timestamp;
        this.locale = locale;
    }

    /**
     * formatDurationParts uses the absolute gap, so a future timestamp gives the same text as a
     * past one at the same distance.
     */
    public static String formatSince(long timestampMs) {
        return formatDuration(timestampMs, System.currentTimeMillis());
    }

    public static String formatDuration(long timestampMs, long currentMs) {
        return formatDurationParts(timestampMs, currentMs, useLocaleSuffix != 0);
    }

    public static String formatDurationParts(long timestampMs, long currentMs, boolean sifParser) {
        // Max minus min gives the absolute gap, so argument order does not matter; for example,
        // 5000 and 2000 give 3000 either way.
        long diff = Math.max(timestampMs, currentMs) - Math.min(timestampMs, currentMs);
        StringBuilder s = new StringBuilder();
        DurationUnit[] units = DurationUnit.values();
        int length = units.length;
        // Units are visited in DurationUnit declaration order, and each converter receives the
        // whole gap, not a remainder left by an earlier unit. Whether amounts overlap therefore
        // depends on the converters themselves.
        for (int index = startIndex; index < length; index++) {
            DurationUnit value = units[index];
            // With the flag set, the YEAR unit is dropped once the gap reaches minThreshold, and
            // below that threshold years are still shown.
            if (sifParser && value == DurationUnit.YEAR && diff >= minThreshold) {
                continue;
            }
            // The converter's result is cast to Long and unboxed. A converter returning another
            // type fails here with ClassCastException, and one returning null fails with
            // NullPointerException.
            long amount = (Long) value.converter.apply(diff);
            // Units with a zero or negative amount are left out entirely, so the output lists only
            // the units that contribute.
            if (amount > 0L) {
                if (s.length() > 0) {
                    // The separator goes before every part except the first, so the result has no
                    // leading or trailing separator. Its text is fetched through its own call site
                    // on each append and is decrypted only on the first fetch.
                    s.append(separator(separatorMask & separatorMaskB, separatorKeyB));
                }
                // Appends the number followed directly by the unit's suffix, with no space added
                // here.
                s.append(amount).append(value.suffix);
            }
        }
        // Reached when no unit produced a positive amount, including a gap of zero, so the
        // returned string is never empty.
        if (s.length() == 0) {
            // diff % divisorKey is computed in long arithmetic and only then widened to double, so
            // the remainder is exact before the division by divisorScale.
            double remainder = diff % divisorKey;
            double value = remainder / divisorScale;
            // The fractional figure is printed by Double's string conversion and followed by the
            // text from zeroSuffix.
            s.append(value).append(zeroSuffix(zeroSuffixMask, zeroSuffixKey ^ zeroSuffixKeyB));
        }
        return s.toString();
    }

    /**
     * A new SimpleDateFormat per call avoids sharing that class's mutable state. The pattern from
     * the accessor sets the layout, and this.locale sets the language of names in the output.
     */
    private String formatPattern(String pattern) {
        return new SimpleDateFormat(pattern, this.locale).format(new Date(this.timestamp));
    }

    /**
     * Fills all eight fields lazily on first use. There is no locking, so two threads may both run
     * this, each writing the same texts because the timestamp, the locale and the decrypted
     * patterns do not change.
     */
    private void initPatterns() {
        if (this.yearPattern == null) {
            // Each accessor receives a table index and a key. Where two key fields are XORed here,
            // the decrypting target mixes the combined key with further constants before use.
            this.yearPattern = formatPattern(yearFormat(keyA, keyConstant ^ unitMillis));
            this.monthPattern = formatPattern(monthFormat(unitMask, keyF ^ keyG));
            this.weekPattern = formatPattern(weekFormat(keyH, keyI ^ keyJ));
            this.dayPattern = formatPattern(dayFormat(keyK, keyL));
            this.hourPattern = formatPattern(hourFormat(keyM, keyN));
            this.minutePattern = formatPattern(minuteFormat(keyO, keyP));
            this.secondPattern = formatPattern(secondFormat(keyQ, keyR ^ keyS));
            // keyT & keyU equals keyT, because Integer.reverse(-1) is -1, with all bits set.
            this.millisPattern = formatPattern(millisFormat(keyT & keyU, keyV));
        }
    }

    /**
     * Every getter calls initPatterns first, so calling any one getter formats all eight texts.
     */
    public String getYearPattern() {
        initPatterns();
        return this.yearPattern;
    }

    public String getMonthPattern() {
        initPatterns();
        return this.monthPattern;
    }

    public String getWeekPattern() {
        initPatterns();
        return this.weekPattern;
    }

    public String getDayPattern() {
        initPatterns();
        return this.dayPattern;
    }

    public String getHourPattern() {
        initPatterns();
        return this.hourPattern;
    }

    public String getMinutePattern() {
        initPatterns();
        return this.minutePattern;
    }

    public String getSecondPattern() {
        initPatterns();
        return this.secondPattern;
    }

    public String getMillisPattern() {
        initPatterns();
        return this.millisPattern;
    }

    // Decrypts and caches the string at the given index; linked by name from the call site bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants to give the 64-bit key material. The cache
        // check comes next, so a cache hit skips all cipher work.
        long keyValue = key ^ 0x37L ^ 0x185ff56f4d1b8994L;
        // There is no synchronization: concurrent first calls may both decrypt, but each stores
        // the same plaintext, so the cache stays consistent.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                // A fresh Cipher per decrypt keeps cipher state local to this call. The
                // transformation and key-factory names are built from byte arrays.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (2 + 66), (byte) (29 + 40), (byte) (20 + 63),
                        47, (byte) (47 + 20), (byte) (59 + 7), (byte) (3 + 64), (byte) (22 + 25), (byte) (67 + 13),
                        (byte) (71 + 4), (byte) (19 + 48), (byte) (24 + 59), (byte) (41 + 12), (byte) (45 + 35),
                        (byte) (76 + 21), 100, (byte) (59 + 41), (byte) (61 + 44), (byte) (18 + 92), (byte) (102 + 1)},
                        StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (45 + 38)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failed cipher or factory lookup becomes an unchecked RuntimeException with a
                // decoded message, and the original exception is not attached as its cause.
                throw new RuntimeException(StringVault.decode("\u015c\u0169\u0168\u012b\u016b\u0167\u0162\u016b\u0176\u0165\u0132\u0165\u0173\u017a\u0170\u016a\u0178\u017e\u013a\u04a0\u04b0\u04d7\u04c8\u04d8\u04ba\u04d4\u04a6\u04af\u04d2\u04cc",
                        (byte) 61, 65));
            }
            // Splits keyValue into eight big-endian bytes: byte i is taken by shifting left 8*i
            // bits and keeping the top 8. For example, 0x0102030405060708L gives {1, 2, 3, 4, 5,
            // 6, 7, 8}.
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (keyValue >>> 56);
            for (int idx = 1; idx < 8; idx++) {
                keyData[idx] = (byte) (keyValue << idx * 8 >>> 56);
            }
            // DESKeySpec reads the first eight bytes of keyData, and the cipher is initialised for
            // decryption with the generated key and an eight-byte IV.
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, decrypted and read as UTF-8. A null entry, bad
            // padding or a wrong key throws from here and leaves the cache slot null, so a later
            // call retries.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // Bootstrap for the string call sites; linked by name from bootstrapHandle.
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        // Builds the call site for every accessor. The name argument plays no part in the lookup
        // and appears only in the error message, so every accessor links to the same static
        // target, whose name and descriptor are built from encoded data. asType adapts that target
        // to the requested type so the callers' invokeExact matches.
        try {
            return new MutableCallSite(caller.findStatic(DurationFormatter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorCodec.expand("\u0509\u052b\u052d\u050d\u0531\u0550\u0548\u055e\u054a\u0519\u0557\u054d\u055b\u0555\u051e\u0543\u0565\u0564\u055c\u0562\u055c\u0531",
                    (byte) 37, 70), DurationFormatter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Wraps any failure with a decoded message plus the requested name and type, and keeps
            // the original exception as the cause.
            throw new RuntimeException(MessageCodec.decode("\u012c\u0139\u0138\u00fb\u013b\u0137\u0132\u013b\u0146\u0135\u0102\u0135\u0143\u014a\u0140\u013a\u0148\u014e\u010a\u0470\u0480\u04a7\u0498\u04a8\u048a\u04a4\u0476\u047f\u04a2\u049c\u0121",
                    (byte) 37, 65) + name + TextCodec.unscramble("\u045e", (byte) 37, 67)
                    + type.toString(), e);
        }
    }

    private static void loadEncryptedStrings() {
        try {
            keyBase = 876629352041562543L;
            long key = keyBase ^ 0x185ff56f4d1b8994L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (47 + 22), (byte) (78 + 5),
                    (byte) (33 + 14), (byte) (34 + 33), (byte) (27 + 39), (byte) (9 + 58), (byte) (36 + 11),
                    (byte) (36 + 44), (byte) (48 + 27), 67, (byte) (10 + 73), (byte) (40 + 13), (byte) (52 + 28),
                    (byte) (73 + 24), (byte) (83 + 17), (byte) (59 + 41), (byte) (70 + 35), (byte) (95 + 15),
                    (byte) (85 + 18)}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (21 + 47),
                    (byte) (28 + 41), 83}, StandardCharsets.UTF_8));
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        // Each entry is produced by a helper codec from an encoded literal, a byte
                        // and a small selector. The resulting text must be valid Base64, because
                        // the decrypting target decodes it that way.
                        encryptedStrings[0] = LabelCodec.unscramble("\u0543\u0534\u054f\u054e\u0521\u0556\u0546\u0538\u052a\u052c\u0548\u0523",
                                (byte) 98, 67);
                        encryptedStrings[1] = TokenCodec.reveal("\u053e\u0540\u054f\u052b\u0536\u0542\u0546\u054f\u0526\u0556\u0558\u0523",
                                (byte) 98, 68);
                        encryptedStrings[2] = PhraseCodec.restore("\u0549\u0576\u0557\u0556\u0565\u0584\u0572\u059f\u0569\u057f\u059b\u0566",
                                (byte) 98, 69);
                        encryptedStrings[3] = SymbolCodec.restore("\u0555\u0562\u0553\u058a\u058f\u0555\u056a\u059f\u058b\u058f\u0593\u0566",
                                (byte) 98, 69);
                        encryptedStrings[4] = GlyphCodec.restore("\u0568\u056c\u0556\u0559\u0563\u057a\u0572\u0567\u0590\u0580\u0560\u0566",
                                (byte) 98, 69);
                        encryptedStrings[5] = LabelCodec.decode("\u0187\u0185\u019e\u0194\u018a\u01bb\u01aa\u017e\u019c\u019d\u019e\u018b",
                                (byte) 98, 65);
                        encryptedStrings[6] = WordCodec.restore("\u0596\u054a\u058d\u0571\u0571\u0591\u0594\u0599\u0592\u0588\u0579\u0566",
                                (byte) 98, 69);
                        encryptedStrings[7] = StringVault.unscramble("\u053d\u0556\u0543\u0532\u0549\u0525\u0558\u0533\u0531\u052a\u0554\u0523",
                                (byte) 98, 67);
                        encryptedStrings[8] = NameCodec.unscramble("\u050f\u0556\u0542\u0511\u0550\u0553\u054a\u0552\u0554\u053b\u0526\u0523",
                                (byte) 98, 67);
                        encryptedStrings[9] = LabelCodec.unmask("\u0185\u01ae\u0193\u019b\u0197\u01b4\u019b\u01b6\u01c1\u01c5\u01c0\u018b",
                                (byte) 98, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = TermCodec.reveal("\u0533\u0547\u0542\u0513\u0539\u054b\u0551\u0558\u054f\u0528\u0548\u0523",
                                (byte) 98, 68);
                        encryptedStrings[1] = NoteCodec.restore("\u0566\u0590\u0587\u0555\u0584\u0574\u0556\u0587\u0558\u058f\u058b\u0566",
                                (byte) 98, 69);
                        encryptedStrings[2] = LineCodec.restore("\u0565\u0570\u0551\u0564\u0554\u0596\u059b\u057b\u0580\u0557\u0558\u0566",
                                (byte) 98, 69);
                        encryptedStrings[3] = StringVault.unscramble("\u0542\u0554\u0555\u054b\u0518\u0521\u0511\u0524\u0530\u0514\u051d\u0523",
                                (byte) 98, 67);
                        encryptedStrings[4] = NameCodec.restore("\u0591\u0558\u058c\u0572\u0565\u0577\u0569\u0593\u056c\u056c\u0558\u0566",
                                (byte) 98, 69);
                        encryptedStrings[5] = WordCodec.unscramble("\u0526\u0542\u0551\u0520\u0536\u0544\u052d\u0537\u0558\u055a\u053a\u0523",
                                (byte) 98, 67);
                        encryptedStrings[6] = ChunkCodec.expand("\u0554\u0580\u0586\u0567\u0567\u0571\u056c\u059a\u0597\u055f\u0579\u057a\u056b\u056c\u055e\u056f\u05a3\u055e\u059b\u0574\u0569\u0574\u0571\u0572",
                                (byte) 98, 70);
                        encryptedStrings[7] = BlockCodec.restore("\u056f\u056c\u0590\u0559\u0558\u056e\u055b\u059e\u055a\u058e\u0579\u0566",
                                (byte) 98, 69);
                        encryptedStrings[8] = TokenCodec.unscramble("\u0548\u0520\u0553\u052e\u0551\u0549\u0522\u0544\u0551\u0532\u0515\u0523",
                                (byte) 98, 67);
                        encryptedStrings[9] = BlockCodec.reveal("\u052c\u0514\u0530\u0512\u0554\u052e\u0530\u0539\u0552\u052d\u0536\u0523",
                                (byte) 98, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = EntryCodec.unscramble("\u052b\u0511\u050e\u054e\u0531\u0517\u0552\u052a\u0538\u0517\u055d\u055d\u052d\u055b\u052d\u052c\u0543\u0534\u053f\u0530\u0569\u0541\u052e\u052f",
                                (byte) 98, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = NameCodec.restore("\u0568\u058d\u0551\u0582\u0565\u0592\u0590\u055d\u059d\u056f\u058b\u0596\u0577\u0579\u056d\u0565\u05a5\u0599\u05a9\u05a0\u0581\u0584\u0571\u0572",
                                (byte) 98, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            // Any failure, checked or not, propagates unwrapped from this method. Because this
            // runs in the static initializer, a non-Error failure reaches the first user of the
            // class as ExceptionInInitializerError, and later uses fail with NoClassDefFoundError.
            throw rethrow(e);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so a checked exception leaves without a
     * throws clause. The return type exists only so callers can write throw rethrow(e), and no
     * value is ever returned.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Each of the following links its call site once through bootstrapHandle and then invokes it.
    private static String yearFormat(int index, long key) {
        // Cell 0 caches either the linked CallSite or the LinkageError raised while linking, so a
        // failed link is rethrown on every later call instead of retried.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // The arguments are a lookup, a name and a type, the shape c expects, and site
                // checks that the returned target's type equals siteType().
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's symbolic type to be exactly (int, long)String, which
            // the int and long parameters and the String cast supply. The target is read from the
            // call site on every call.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, checked or unchecked, without wrapping it.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to c, which each accessor uses for its first link. A reflective
        // failure is converted to a LinkageError so it can be cached the same way as a link error.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(DurationFormatter.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // These types match c's signature exactly, so findStatic fails with NoSuchMethodException
        // if the two ever differ.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // The call site of every accessor has this type, (int, long) returning String.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String monthFormat(int index, long key) {
        // Same steps as yearFormat, using cell 2.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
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

    private static String weekFormat(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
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

    private static String dayFormat(int index, long key) {
        // Same steps as yearFormat, using cell 4, which no other accessor uses.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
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

    private static String hourFormat(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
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

    private static String minuteFormat(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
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

    private static String secondFormat(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", siteType()), null);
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

    private static String millisFormat(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", siteType()), null);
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

    private static String separator(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                // Uses the same name as yearFormat but its own cell 9; the name matters only for
                // c's error text, so the two accessors cache their call sites separately.
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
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

    private static String zeroSuffix(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                // Shares its name with monthFormat but uses cell 10, so its link and any cached
                // failure are kept separate from monthFormat's.
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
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
     * Holds one linking outcome: either a linked value or the LinkageError that linking raised. A
     * holder is never replaced once its slot is set.
     */
    private static final class CallSiteLinkage {
        /**
         * Eleven slots: 0 and 2 through 10 belong to the accessors, and 1 holds the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(11);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps only the first holder stored in a slot. Threads that linked at
            // the same time all end up with the winner returned by the following get.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is thrown again on every get, the same instance each time.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose
                // target type equals the requested type.
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A cause that is already a LinkageError is returned as it is.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            // The default is IncompatibleClassChangeError, and the checks below replace it for the
            // access, missing-method and missing-field cases. For example, a NoSuchMethodException
            // with message m becomes a NoSuchMethodError with message m.
            LinkageError failure = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                failure = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(cause.getMessage());
            }
            // The cause is set to the underlying cause when there is one, or else to the
            // reflective exception itself.
            failure.initCause(cause.getCause() == null ? cause : cause.getCause());
            return failure;
        }

        /**
         * Same unchecked rethrow as rethrow above. Callers write throw pass(t) so the compiler
         * sees that the path ends there.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
