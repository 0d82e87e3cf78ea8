/*
 * Formats elapsed time between two instants as a string of unit amounts, and builds eight date
 * labels for one fixed instant and locale. Each label pattern, the separator and the fallback
 * suffix come from a decrypted string table that the static initializer fills before any method
 * can run. Strings are fetched through lazily linked call sites held in CallSiteLinker slots; each
 * slot is linked once and the result, or the link error, is kept for reuse. The static formatUnits
 * path shares only static state, while the label getters share the per-instance label cache filled
 * by ensureLabelsLoaded.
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

public class ThrottleSnapshot {
    /**
     * The static index and seed fields are set by the initializers and static blocks below, which
     * run in textual order. Each index/seed pair is passed to one string call site.
     */
    private static long separatorSeed;
    private static long decadesSeed;
    private static int monthsIndexA;
    private static int useShortUnits;

    private static long weeksSeedB;

    private static int yearsIndex;

    private static long monthsSeed;
    private static int minutesIndex;
    private static int secondsIndex = Integer.reverse(0);
    private static int decadesIndexA;
    private static int decadesIndexB;

    private static int monthsIndexB;

    private static int hoursIndex;

    private static long yearsSeed;
    private static long weeksSeedA;
    private static long daysSeed;
    private static long weekThreshold;

    private static long minutesSeedA;
    private static String[] decodedStrings;
    /**
     * Per-instance label cache; every label stays null until the first getter call fills all eight
     * together.
     */
    private String secondsLabel;
    private static int weeksIndex;
    private static long suffixSeed;
    private static int daysIndex;
    private static long secondsSeed = Long.reverse(2022330336188033545L);
    private String decadesLabel;
    private static long hoursSeed;
    private static String[] encodedStrings;
    private static int startUnitIndex;
    private static long separatorKey;
    private static int suffixIndex;
    private static int decodedCount;
    private static int separatorIndex;
    private final Locale locale;

    static {
        minutesIndex = Integer.reverse(Integer.MIN_VALUE);
    }

    private static long minutesSeedB;
    private static long cipherKeySeed;
    private String daysLabel;
    private static int encodedCount;
    private String yearsLabel;
    private String monthsLabel;

    private static long unitDivisor;
    private String hoursLabel;
    private String weeksLabel;
    private static double unitScale;
    /**
     * Fixed when the object is built, so every label formats the same instant.
     */
    private final long timeMillis;
    private String minutesLabel;

    public String getDecadesLabel() {
        ensureLabelsLoaded();
        return decadesLabel;
    }

    /**
     * A new SimpleDateFormat is made per call, so no formatter instance is shared between threads
     * or labels.
     */
    private String formatDate(String pattern) {
        return new SimpleDateFormat(pattern, locale).format(new Date(timeMillis));
    }

    public String getHoursLabel() {
        ensureLabelsLoaded();
        return hoursLabel;
    }

    /**
     * useShortUnits is Integer.reverse(0), which is 0, so this passes false and the
     * seconds-skipping rule in formatUnits does not apply.
     */
    public static String formatBetween(long from, long to) {
        return formatUnits(from, to, useShortUnits != 0);
    }

    static {
        minutesSeedA = Long.reverse(-9218654333728724471L);
    }

    /**
     * All other constructors chain here; the no-argument one uses the default locale and the
     * current time.
     */
    public ThrottleSnapshot(long millis, Locale locale) {
        this.timeMillis = millis;
        this.locale = locale;
    }

    /**
     * Measures from the given time to now; since formatUnits takes the absolute difference, a
     * future time also gives a non-negative span.
     */
    public static String formatSince(long time) {
        return formatBetween(time, System.currentTimeMillis());
    }

    /**
     * secondsLabel doubles as the loaded flag: it is assigned first, then the other seven follow
     * in the same block, so a non-null secondsLabel means the block already ran to the end.
     */
    private void ensureLabelsLoaded() {
        if (secondsLabel == null) {
            // The indexes trace to consecutive slots: secondsIndex is Integer.reverse(0) = 0 and
            // minutesIndex is Integer.reverse(Integer.MIN_VALUE) = 1, since reversing moves bit 31
            // to bit 0.
            secondsLabel = formatDate(decodeLabel0(secondsIndex, secondsSeed));
            minutesLabel = formatDate(decodeLabel1(minutesIndex, minutesSeedA ^ minutesSeedB));
            hoursLabel = formatDate(decodeLabel2(hoursIndex, hoursSeed));
            daysLabel = formatDate(decodeLabel3(daysIndex, daysSeed));
            weeksLabel = formatDate(decodeLabel4(weeksIndex, weeksSeedA ^ weeksSeedB));
            // monthsIndexA is 5 and monthsIndexB is -1 (all bits set), so the AND yields 5;
            // decadesIndexA & decadesIndexB works the same way and yields 7.
            monthsLabel = formatDate(decodeLabel5(monthsIndexA & monthsIndexB, monthsSeed));
            yearsLabel = formatDate(decodeLabel6(yearsIndex, yearsSeed));
            decadesLabel = formatDate(decodeLabel7(decadesIndexA & decadesIndexB, decadesSeed));
        }
    }

    public String getMonthsLabel() {
        ensureLabelsLoaded();
        return monthsLabel;
    }

    /**
     * Uses the default locale and, through the chain, the current time.
     */
    public ThrottleSnapshot() {
        this(Locale.getDefault());
    }

    public ThrottleSnapshot(Locale locale) {
        this(System.currentTimeMillis(), locale);
    }

    /**
     * Builds the call site used by every decodeLabel and decode method: it finds a static method
     * of this class by a name built from a byte array and a descriptor from a helper, adapts it
     * with asType to the requested type, and wraps it in a MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ThrottleSnapshot.class, new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MenuTextDecoder.C("", (byte) 1, 67), ThrottleSnapshot.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is rethrown unchecked, with a message that includes
            // the requested name and the method type.
            throw new RuntimeException(StringCipherF.B("", (byte) 1, 66) + name + MenuTextDecoder.E("", (byte) 1, 69) + type.toString(), e);
        }
    }

    /**
     * Walks DurationUnit values in declaration order from startUnitIndex and appends each unit
     * with a positive amount, putting a separator between parts. When no part is written, it
     * returns a fractional value plus a suffix instead.
     */
    public static String formatUnits(long start, long end, boolean shortUnits) {
        // Absolute difference, so argument order does not matter: start 5000 and end 2000 give
        // 3000, the same as 2000 and 5000.
        long elapsed = Math.max(start, end) - Math.min(start, end);
        StringBuilder sb = new StringBuilder();
        DurationUnit[] units = DurationUnit.values();
        int len = units.length;
        // startUnitIndex traces to 0: 0 shifted either way and ORed stays 0, and & ~0 keeps it, so
        // every unit is considered.
        int i = startUnitIndex;
        while (i < len) {
            DurationUnit unit = units[i];
            if (shortUnits) {
                // In short mode, seconds are dropped once the span reaches weekThreshold; other
                // units are still printed.
                if (unit == DurationUnit.SECONDS && elapsed >= weekThreshold) {
                    ++i;
                    continue;
                }
            }
            // The unit's extractor maps the whole elapsed value to that unit's amount; its result
            // is cast to Long, so it must return a Long.
            long amount = (Long) unit.extractor.apply(elapsed);
            // Zero or negative amounts are left out, so a span shows only its non-empty units.
            if (amount <= 0) {
                ++i;
                continue;
            }
            // The separator goes only before the second and later parts, never first or last.
            if (sb.length() > 0) {
                sb.append(decodeSeparator(separatorIndex, separatorSeed ^ separatorKey));
            }
            sb.append(amount).append(unit.suffix);
            ++i;
        }
        // Reached when every unit was skipped or gave zero. The remainder of elapsed by
        // unitDivisor is divided by unitScale in double arithmetic and joined with the decoded
        // suffix.
        if (sb.length() == 0) {
            return ((double) (elapsed % unitDivisor) / unitScale) + decodeSuffix(suffixIndex, suffixSeed);
        }
        return sb.toString();
    }

    public String getYearsLabel() {
        ensureLabelsLoaded();
        return yearsLabel;
    }

    public String getWeeksLabel() {
        ensureLabelsLoaded();
        return weeksLabel;
    }

    public ThrottleSnapshot(long timestamp) {
        this(timestamp, Locale.getDefault());
    }

    // The call site bootstrap looks this method up by the name "a".
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The cache key is the seed mixed by XOR with two constants; the same index always returns
        // the first string it decoded, whatever seed comes later.
        long key = seed ^ 0x39L ^ 0x8c8d2eb23520c5a9L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                // Algorithm names are built from byte arrays; if either lookup fails, the error
                // becomes a RuntimeException with a decoded message.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageCipher.D("", (byte) 126, 68));
            }
            // Splits the 64-bit key into eight bytes, most significant first: for i = 1, shifting
            // left by 8 drops the top byte and >>> 56 keeps the next one.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            int i;
            for (i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, decrypted and read as UTF-8. The result is
            // stored, so later calls with this index skip the cipher.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Fills encodedStrings from helper decoders. It must run after the arrays are allocated, which
     * the last static block guarantees.
     */
    private static void initEncodedStrings() {
        try {
            cipherKeySeed = -8045716624700667903L;
            // The key is derived from cipherKeySeed in the same way as in the decrypt method, and
            // the cipher is built the same way.
            long key = cipherKeySeed ^ 0x8c8d2eb23520c5a9L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyArray = new byte[8];
            keyArray[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyArray[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyArray)), new IvParameterSpec(new byte[8]));
            // With rounds set to 1, the loop runs round 0, which fills slots 0 through 9.
            int rounds = 1;
            for (int round = 0; round < rounds; ++round) {
                switch (round) {
                    case 1: {
                        encodedStrings[0] = StringDecoderI.C("", (byte) 50, 67);
                        encodedStrings[1] = DecryptErrorHelper.C("", (byte) 50, 67);
                        encodedStrings[2] = StringCipherG.A("", (byte) 50, 65);
                        encodedStrings[3] = ErrorMessageDecoder1.B("", (byte) 50, 66);
                        encodedStrings[4] = StringCipherG.B("", (byte) 50, 66);
                        encodedStrings[5] = EncodedTextSource.D("", (byte) 50, 68);
                        encodedStrings[6] = StringDecryptorD.F("", (byte) 50, 70);
                        encodedStrings[7] = DecryptErrorHelper.C("", (byte) 50, 67);
                        encodedStrings[8] = DecryptErrorHelper.B("", (byte) 50, 66);
                        encodedStrings[9] = StringCipherA.A("", (byte) 50, 65);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = StringCipherA.B("", (byte) 50, 66);
                        break;
                    }
                    case 0: {
                        encodedStrings[0] = StringCipherA.B("", (byte) 50, 66);
                        encodedStrings[1] = StringCipherH.D("", (byte) 50, 68);
                        encodedStrings[2] = StringCipherG2.C("", (byte) 50, 67);
                        encodedStrings[3] = StringDecryptorD.F("", (byte) 50, 70);
                        encodedStrings[4] = StringCipherG2.F("", (byte) 50, 70);
                        encodedStrings[5] = ChatTextDecoder.A("", (byte) 50, 65);
                        encodedStrings[6] = StringCipherB2.D("", (byte) 50, 68);
                        encodedStrings[7] = StringCipherB.E("", (byte) 50, 69);
                        encodedStrings[8] = ErrorMessageDecoder2.C("", (byte) 50, 67);
                        encodedStrings[9] = MenuTextDecoder.B("", (byte) 50, 66);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = StringCipherB.E("", (byte) 50, 69);
                        break;
                    }
                    default: {
                        continue;
                    }
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, propagates unchanged through the generic rethrow
            // helper.
            throw rethrow(thrown);
        }
    }

    public String getMinutesLabel() {
        ensureLabelsLoaded();
        return minutesLabel;
    }

    public String getSecondsLabel() {
        ensureLabelsLoaded();
        return secondsLabel;
    }

    public String getDaysLabel() {
        ensureLabelsLoaded();
        return daysLabel;
    }

    /**
     * Throws the given throwable unchecked; the RuntimeException return type only lets callers
     * write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Fetches the seconds label pattern from call-site slot 0, linking it on first use. The nine
     * other decode methods follow the same steps with their own slot.
     */
    private static String decodeLabel0(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                // Linking runs the bootstrap with an empty name and the (int, long) to String
                // type; a LinkageError is stored in the slot and rethrown on every later call.
                linked = CallSiteLinker.keep(0, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long) String, which link has
            // already checked.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            // Errors from the target, including the stored link error, pass through unchanged.
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 1 holds the bootstrap handle, shared by every string call site, so it is looked up
     * once.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                return (MethodHandle) CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ThrottleSnapshot.class, "", bootstrapType()), null).get();
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError before being
                // stored, so later calls rethrow the same error.
                return (MethodHandle) CallSiteLinker.keep(1, null, CallSiteLinker.failure(error)).get();
            } catch (LinkageError error) {
                return (MethodHandle) CallSiteLinker.keep(1, null, error).get();
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the bootstrap method's (Lookup, String, MethodType) Object signature, which
     * findStatic needs to match exactly.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type every string call site must have: an int index and a long seed, giving a String.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same steps as decodeLabel0, using slot 2 for the minutes label.
     */
    private static String decodeLabel1(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decodeLabel2(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decodeLabel3(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decodeLabel4(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decodeLabel5(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decodeLabel6(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(7, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decodeLabel7(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(8, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Uses slot 9; formatUnits calls it once for each separator, but linking happens only on the
     * first call.
     */
    private static String decodeSeparator(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(9, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Uses slot 10; called only on the fallback path of formatUnits.
     */
    private static String decodeSuffix(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(10, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    static {
        // Runs after the earlier static blocks and field initializers. The arrays must be sized
        // before initEncodedStrings fills them, so the call comes last.
        minutesSeedB = Long.reverse(-7205759403792793600L);
        hoursIndex = Integer.reverse(1073741824);
        hoursSeed = Long.reverse(2022330336188033545L);
        daysIndex = Integer.reverse(-1073741824);
        daysSeed = Long.reverse(2022330336188033545L);
        weeksIndex = Integer.reverse(536870912);
        weeksSeedA = Long.reverse(-9218654333728724471L);
        weeksSeedB = Long.reverse(-7205759403792793600L);
        // Java masks int shift counts to five bits: 74 & 31 is 10 and -74 & 31 is 22. 5120 >>> 10
        // is 5, and 5120 << 22 pushes every set bit past bit 31, giving 0, so the result is 5.
        monthsIndexA = 5120 >>> 74 | 5120 << -74;
        monthsIndexB = (-1 >>> 207 | -1 << ~207 + 1) & ~0;
        monthsSeed = Long.reverse(2022330336188033545L);
        // The same rotation gives 6: 786432 >>> 17 is 6, and the left shift by -17 & 31 = 15 drops
        // all bits.
        yearsIndex = 786432 >>> 17 | 786432 << ~17 + 1;
        yearsSeed = Long.reverse(2022330336188033545L);
        decadesIndexA = Integer.reverse(-536870912);
        decadesIndexB = (-1 >>> 177 | -1 << -177) & ~0;
        decadesSeed = Long.reverse(2022330336188033545L);
        useShortUnits = Integer.reverse(0);
        startUnitIndex = (0 >>> 159 | 0 << ~159 + 1) & ~0;
        weekThreshold = Long.reverse(456833887201394688L);
        separatorIndex = Integer.reverse(268435456);
        separatorSeed = Long.reverse(-9218654333728724471L);
        separatorKey = Long.reverse(-7205759403792793600L);
        unitDivisor = Long.reverse(1711367858400788480L);
        unitScale = Double.longBitsToDouble(Long.reverse(192770L));
        // Traces to 9: 73728 is 9 << 13, 77 & 31 is 13, and the left shift by -77 & 31 = 19 drops
        // all bits. The separator index traces to 8, so the ten call sites use indexes 0 through
        // 9.
        suffixIndex = (73728 >>> 77 | 73728 << -77) & ~0;
        suffixSeed = Long.reverse(2022330336188033545L);
        // Both counts trace to 10: reversing 0x50000000 sets bits 1 and 3, and 671088640 (10 <<
        // 26) rotated right by 26 gives 10.
        decodedCount = Integer.reverse(1342177280);
        encodedCount = 671088640 >>> 122 | 671088640 << ~122 + 1;
        // The cache and the encoded table have one slot for each index 0 through 9.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        ThrottleSnapshot.initEncodedStrings();
    }

    /**
     * Holds, per slot, either a linked value or the LinkageError raised while linking it, so each
     * call site or handle is resolved at most once.
     */
    private static final class CallSiteLinker {
        /**
         * Eleven slots: 0 and 2 through 10 for string call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null means the first stored result wins; a racing thread gets back
         * the stored entry, not its own.
         */
        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        /**
         * A failed link throws the same stored error on every access rather than retrying.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and checks that it returned a CallSite
         * whose target type equals the requested type.
         */
        static Object link(MethodHandle bootstrap, Object... arguments) {
            try {
                Object callSite = bootstrap.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                // Errors pass through as they are; any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Checks that the bootstrap takes at least two parameters and starts with a Lookup, then
         * passes its result through an identity handle for the class in arguments[2], which casts
         * the result to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError, with
         * IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            // A cause that is already a LinkageError is returned as is, without wrapping.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the underlying cause when there is one, otherwise the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer class, for use inside the linker.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
