/*
 * Formats one fixed instant into eight locale-dependent date and time strings, and renders the gap
 * between two millisecond times as unit-by-unit text. None of the format patterns, the separator
 * or the fallback suffix is a literal. Each is fetched through a stringLink method. That method
 * links a call site once through bootstrapHandle and bootstrap, and then invokes the linked target
 * with an index and a key. The static initializer must finish first: it sets the index and key
 * fields, sizes the two string arrays and fills encryptedTable. After that, a(int, long) decrypts
 * an entry the first time its index is requested and keeps it in decodedCache.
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

@SuppressWarnings("all")
public class ReportBuilder {

    /**
     * Instant and locale fixed at construction; every formatted field below is derived from these
     * two and nothing else.
     */
    private final long timestamp;
    private final Locale locale;
    /**
     * The eight formatted strings start null and are filled together by ensureFormatted, so they
     * are computed once per instance.
     */
    private String dateTime;
    private String dateLong;
    private String dateShort;
    private String timeLong;
    private String timeShort;
    private String weekday;
    private String zone;
    private String monthName;

    /**
     * Static index/key pairs: each index picks a slot in encryptedTable and decodedCache, and the
     * matching key, sometimes XORed with a mask, becomes the long argument that a(int, long) turns
     * into a decryption key.
     */
    private static int weekdayIndex;
    private static long dateLongKey;
    private static int timeLongIndex;
    private static long monthNameKey;
    private static long zoneKey;
    private static int encryptedTableSize;
    private static long zoneMask;
    private static long dateTimeMask;
    private static String[] decodedCache;
    private static long keySeed;
    private static long timeShortMask;
    private static long timeLongKey;
    private static long excludedUnitThreshold;
    private static long separatorKey;
    private static long weekdayMask;
    private static double fallbackDivisor;
    /**
     * Unlike the other statics, this index is set here at declaration rather than in the static
     * block, so it is already assigned when that block runs.
     */
    private static int dateLongIndex = Integer.reverse(0);
    private static int separatorIndex;
    private static long weekdayKey;
    private static long dateTimeKey;
    private static int zoneIndex;
    private static int decodedCacheSize;
    private static long dateShortKey;
    private static long timeShortKey;
    private static long fallbackModulus;
    private static int timeShortIndex;
    private static int dateTimeIndex;
    private static String[] encryptedTable;
    private static long fallbackSuffixKey;
    private static int fallbackSuffixIndex;
    private static int dateShortIndex;
    private static int defaultExcludeFlag;
    private static int monthNameIndex;

    static {
        // Assignment order matters only at the end: the two sizes must be set before the arrays
        // are allocated, and both arrays must exist before initStrings writes into encryptedTable.
        dateLongKey = Long.reverse(5391366170997191635L);
        dateShortIndex = Integer.reverse(Integer.MIN_VALUE);
        dateShortKey = Long.reverse(5391366170997191635L);
        timeLongIndex = Integer.reverse(1073741824);
        timeLongKey = Long.reverse(5391366170997191635L);
        timeShortIndex = Integer.reverse(-1073741824);
        timeShortKey = Long.reverse(-8443691884284972077L);
        timeShortMask = Long.reverse(-4611686018427387904L);
        dateTimeIndex = Integer.reverse(536870912);
        dateTimeKey = Long.reverse(-8443691884284972077L);
        dateTimeMask = Long.reverse(-4611686018427387904L);
        weekdayIndex = 2621440 >>> 83 | 2621440 << -83;
        weekdayKey = Long.reverse(-8443691884284972077L);
        weekdayMask = Long.reverse(-4611686018427387904L);
        monthNameIndex = (196608 >>> 207 | 196608 << -207) & ~0;
        monthNameKey = Long.reverse(5391366170997191635L);
        zoneIndex = Integer.reverse(-536870912);
        zoneKey = Long.reverse(-8443691884284972077L);
        zoneMask = Long.reverse(-4611686018427387904L);
        // A zero result here makes the two-argument formatDuration pass false for excludeZero; any
        // nonzero value would pass true.
        defaultExcludeFlag = (0 >>> 134 | 0 << -134) & ~0;
        excludedUnitThreshold = Long.reverse(456833887201394688L);
        separatorIndex = Integer.reverse(268435456);
        separatorKey = Long.reverse(5391366170997191635L);
        fallbackModulus = Long.reverse(1711367858400788480L);
        // The divisor is built from raw bit patterns, so it is a double; the fallback in
        // formatDuration therefore yields a fractional number.
        fallbackDivisor = Double.longBitsToDouble(Long.reverse(192770L));
        fallbackSuffixIndex = Integer.reverse(-1879048192);
        fallbackSuffixKey = Long.reverse(5391366170997191635L);
        decodedCacheSize = Integer.reverse(1342177280);
        encryptedTableSize = (167772160 >>> 248 | 167772160 << -248) & ~0;
        // decodedCache holds plain strings that a(int, long) fills on demand; null in a slot means
        // that entry has not been decrypted yet.
        decodedCache = new String[decodedCacheSize];
        encryptedTable = new String[encryptedTableSize];
        // Runs last so that every size and array it depends on is ready; if it throws, class
        // initialization fails and the class cannot be used.
        initStrings();
    }

    // Formats all patterns once, on first access.
    private void ensureFormatted() {
        // dateLong serves as the marker for the whole group: all eight fields are assigned in one
        // pass, so checking a single field is enough to skip repeated work.
        if (dateLong == null) {
            dateLong = formatPattern(stringLink2(dateLongIndex, dateLongKey));
            dateShort = formatPattern(stringLink3(dateShortIndex, dateShortKey));
            timeLong = formatPattern(stringLink4(timeLongIndex, timeLongKey));
            // For some patterns the key is XORed with a mask before the call; the combined value,
            // not the raw key, is what a(int, long) receives as its long argument.
            timeShort = formatPattern(stringLink5(timeShortIndex, timeShortKey ^ timeShortMask));
            dateTime = formatPattern(stringLink6(dateTimeIndex, dateTimeKey ^ dateTimeMask));
            weekday = formatPattern(stringLink7(weekdayIndex, weekdayKey ^ weekdayMask));
            monthName = formatPattern(stringLink8(monthNameIndex, monthNameKey));
            zone = formatPattern(stringLink9(zoneIndex, zoneKey ^ zoneMask));
        }
    }

    /**
     * Builds a new SimpleDateFormat on each call, using the instance locale and the JVM default
     * time zone. The same timestamp is formatted with eight different patterns.
     */
    private String formatPattern(String pattern) {
        return new SimpleDateFormat(pattern, locale).format(new Date(timestamp));
    }

    /**
     * Each getter first triggers the one-time formatting, so any getter may be called first and
     * the others then return cached values.
     */
    public String getDateLong() {
        ensureFormatted();
        return dateLong;
    }

    public String getTimeLong() {
        ensureFormatted();
        return timeLong;
    }

    public String getDateTime() {
        ensureFormatted();
        return dateTime;
    }

    public String getWeekday() {
        ensureFormatted();
        return weekday;
    }

    public String getDateShort() {
        ensureFormatted();
        return dateShort;
    }

    public String getTimeShort() {
        ensureFormatted();
        return timeShort;
    }

    public String getMonthName() {
        ensureFormatted();
        return monthName;
    }

    public String getZone() {
        ensureFormatted();
        return zone;
    }

    /**
     * Measures from the given time to the current clock. Because formatDuration takes the absolute
     * difference, a timestamp in the future also yields a positive span.
     */
    public static String formatElapsed(long clientTimestamp) {
        return formatDuration(clientTimestamp, System.currentTimeMillis());
    }

    /**
     * Lets the static defaultExcludeFlag choose the excludeZero behaviour rather than the caller.
     */
    public static String formatDuration(long millis1, long millis2) {
        return formatDuration(millis1, millis2, defaultExcludeFlag != 0);
    }

    public static String formatDuration(long millis1, long millis2, boolean excludeZero) {
        // Argument order does not matter: (2000, 5000) and (5000, 2000) both give millis = 3000.
        long millis = Math.max(millis1, millis2) - Math.min(millis1, millis2);

        StringBuilder builder = new StringBuilder();
        // Units are visited in the enum's declaration order. Each unit's converter maps the total
        // span to that unit's count, and every unit with a count above zero is appended.
        for (DurationUnit durationUnit : DurationUnit.values()) {
            // When excludeZero is set, the unit named excluded is skipped once the span reaches
            // excludedUnitThreshold; below the threshold it is still shown.
            if (excludeZero && durationUnit == DurationUnit.excluded && millis >= excludedUnitThreshold) {
                continue;
            }

            long value = durationUnit.converter.apply(millis);
            if (value > 0) {
                // The separator goes only between parts, never before the first one, so a single
                // unit produces no leading separator.
                if (builder.length() > 0) {
                    builder.append(stringLink0(separatorIndex, separatorKey));
                }
        
                builder.append(value).append(durationUnit.suffix);
            }
        }

        // Reached when every converter gave zero or was skipped; for example, identical inputs
        // give millis = 0. In that case the span is reduced modulo fallbackModulus and divided by
        // fallbackDivisor, and a suffix is appended.
        if (builder.length() == 0) {
            double amor = millis % fallbackModulus / fallbackDivisor;
            return amor + stringLink1(fallbackSuffixIndex, fallbackSuffixKey);
        }

        return builder.toString();
    }

    /**
     * Holds the outcome of one lazy link step, a value or a LinkageError, in a shared slot so each
     * step runs at most once and later calls reuse the result.
     */
    private static final class CallSiteLinker {
        /**
         * Eleven slots: slot 0 is for stringLink0, slot 1 for the bootstrap handle, and slot N+1
         * for stringLinkN where N runs from 1 to 9.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(11);

        final Object value;

        final LinkageError error;

        CallSiteLinker(Object object, LinkageError linkageError) {
            value = object;
            error = linkageError;
        }

        /**
         * compareAndSet only succeeds into an empty slot, so when two threads race the first
         * stored result wins, and both callers get that winner back from the slot.
         */
        static CallSiteLinker keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new CallSiteLinker(object, linkageError));
            return cells.get(n);
        }

        /**
         * A stored failure is rethrown on every later call, so a link that failed once keeps
         * failing the same way without retrying.
         */
        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        /**
         * Invokes the bootstrap method with (lookup, name, type), requires a CallSite back, and
         * requires its target type to equal args[2], the requested MethodType. Without that check,
         * the invokeExact in the stringLink methods would fail later and less clearly.
         */
        static Object createSite(MethodHandle bootstrapHandle, Object ... args) {
            try {
                Object result = bootstrapHandle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is MethodHandles.Lookup.
         * The result goes through identity(args[2]), which casts or converts it to the requested
         * class before returning.
         */
        static Object createConstant(MethodHandle bootstrapHandle, Object ... args) {
            try {
                if (bootstrapHandle.type().parameterCount() < 2 || bootstrapHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                Object value = bootstrapHandle.invokeWithArguments(args);
                Class<?> type = (Class<?>) args[2];
                value = MethodHandles.identity(type).invoke(value);
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError: IllegalAccessError,
         * NoSuchMethodError, NoSuchFieldError, or IncompatibleClassChangeError otherwise. If the
         * cause is already a LinkageError, that cause is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }

            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }

            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }

            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }

            // Uses the underlying cause when there is one, so the stack trace points at the real
            // problem rather than the reflective wrapper.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Throws any Throwable, checked ones included, without declaring it, by exploiting generic
         * erasure. The RuntimeException return type only lets callers write throw so the compiler
         * sees the path end.
         */
        static <T extends Throwable> RuntimeException passThrough(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static String stringLink0(final int n, final long l) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(0);
        if (callSiteLinker == null) {
            Object object;
            try {
                // Links slot 0 with the lookup, a name and the (int, long) to String type. A
                // BootstrapMethodError from createSite is a LinkageError, so it is caught and
                // stored for later calls.
                object = CallSiteLinker.createSite(bootstrapHandle(),(Object)MethodHandles.lookup(),"",(Object)stringIntLongType());
                callSiteLinker = CallSiteLinker.keep(0,object,null);
            } catch (LinkageError linkageError) {
                object = null;
                callSiteLinker = CallSiteLinker.keep(0,object,linkageError);
            }
        }
        try {
            // invokeExact needs the call to match the target type exactly: the (String) cast and
            // the int/long arguments must line up with stringIntLongType, or a
            // WrongMethodTypeException is thrown.
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(n,l);
        } catch (Throwable throwable) {
            throw CallSiteLinker.passThrough(throwable);
        }
    }

    /**
     * Resolves the static bootstrap method once and caches the handle in slot 1, storing
     * reflective failures as LinkageErrors. All stringLink methods share this single handle.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(1);
        if (callSiteLinker == null) {
            Object object;
            try {
                object = MethodHandles.lookup().findStatic(ReportBuilder.class, "", bootstrapType());
                callSiteLinker = CallSiteLinker.keep(1,object,null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                object = null;
                callSiteLinker = CallSiteLinker.keep(1,object,CallSiteLinker.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                object = null;
                callSiteLinker = CallSiteLinker.keep(1,object,linkageError);
            }
        }
        return (MethodHandle)callSiteLinker.get();
    }

    /**
     * Shape (Lookup, String, MethodType) returning Object, which matches the bootstrap method's
     * signature; findStatic needs an exact match.
     */
    private static MethodType bootstrapType() {
        Class[] arrclass = new Class[3];
        arrclass[0] = MethodHandles.Lookup.class;
        arrclass[1] = String.class;
        arrclass[2] = MethodType.class;
        return MethodType.methodType(Object.class,arrclass);
    }

    /**
     * Every stringLink site uses this type, so every call passes an int index and a long key and
     * expects a String back.
     */
    private static MethodType stringIntLongType() {
        Class[] arrclass =  new Class[]{Integer.TYPE,Long.TYPE};
        return MethodType.methodType(String.class,arrclass);
    }

    // Links each string call site to the decrypting method a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String memberName, MethodType targetType) {
        try {
            MethodHandle target =
                    lookup.findStatic(
                            ReportBuilder.class,
                            new String(new byte[] {97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    StringDecoderD2.F("", (byte) 39, 70), ReportBuilder.class.getClassLoader()));
            // asType adapts the found method to the caller's requested type, so createSite's type
            // check passes. A MutableCallSite lets the target be replaced later.
            return new MutableCallSite(target.asType(targetType));
        } catch (Exception e) {
            throw new RuntimeException(
                    StringDecoderL.A("", (byte) 39, 65)
                            + memberName
                            + StringDecoderD.A("", (byte) 39, 65)
                            + targetType.toString(),
                    e);
        }
    }

    /**
     * Same lazy linking as stringLink0, but with its own cache slot 2, so each site is linked and
     * can fail on its own.
     */
    private static String stringLink1(final int n, final long l) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(2);
        if (callSiteLinker == null) {
            Object object;
            try {
                object = CallSiteLinker.createSite(bootstrapHandle(),(Object)MethodHandles.lookup(),"",(Object)stringIntLongType());
                callSiteLinker = CallSiteLinker.keep(2,object,null);
            } catch (LinkageError linkageError) {
                object = null;
                callSiteLinker = CallSiteLinker.keep(2,object,linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(n,l);
        } catch (Throwable throwable) {
            throw CallSiteLinker.passThrough(throwable);
        }
    }

    /**
     * Slot 3, used for the long-date pattern; stringLink3 to stringLink9 below follow the same
     * pattern with slots 4 to 10.
     */
    private static String stringLink2(final int n, final long l) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(3);
        if (callSiteLinker == null) {
            Object object;
            try {
                object = CallSiteLinker.createSite(bootstrapHandle(),(Object)MethodHandles.lookup(),"",(Object)stringIntLongType());
                callSiteLinker = CallSiteLinker.keep(3,object,null);
            } catch (LinkageError linkageError) {
                object = null;
                callSiteLinker = CallSiteLinker.keep(3,object,linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(n,l);
        } catch (Throwable throwable) {
            throw CallSiteLinker.passThrough(throwable);
        }
    }

    private static String stringLink3(final int n, final long l) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(4);
        if (callSiteLinker == null) {
            Object object;
            try {
                object = CallSiteLinker.createSite(bootstrapHandle(),(Object)MethodHandles.lookup(),"",(Object)stringIntLongType());
                callSiteLinker = CallSiteLinker.keep(4,object,null);
            } catch (LinkageError linkageError) {
                object = null;
                callSiteLinker = CallSiteLinker.keep(4,object,linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(n,l);
        } catch (Throwable throwable) {
            throw CallSiteLinker.passThrough(throwable);
        }
    }

    private static String stringLink4(final int n, final long l) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(5);
        if (callSiteLinker == null) {
            Object object;
            try {
                object = CallSiteLinker.createSite(bootstrapHandle(),(Object)MethodHandles.lookup(),"",(Object)stringIntLongType());
                callSiteLinker = CallSiteLinker.keep(5,object,null);
            } catch (LinkageError linkageError) {
                object = null;
                callSiteLinker = CallSiteLinker.keep(5,object,linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(n,l);
        } catch (Throwable throwable) {
            throw CallSiteLinker.passThrough(throwable);
        }
    }

    private static String stringLink5(final int n, final long l) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(6);
        if (callSiteLinker == null) {
            Object object;
            try {
                object = CallSiteLinker.createSite(bootstrapHandle(),(Object)MethodHandles.lookup(),"",(Object)stringIntLongType());
                callSiteLinker = CallSiteLinker.keep(6,object,null);
            } catch (LinkageError linkageError) {
                object = null;
                callSiteLinker = CallSiteLinker.keep(6,object,linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(n,l);
        } catch (Throwable throwable) {
            throw CallSiteLinker.passThrough(throwable);
        }
    }

    private static String stringLink6(final int n, final long l) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(7);
        if (callSiteLinker == null) {
            Object object;
            try {
                object = CallSiteLinker.createSite(bootstrapHandle(),(Object)MethodHandles.lookup(),"",(Object)stringIntLongType());
                callSiteLinker = CallSiteLinker.keep(7,object,null);
            } catch (LinkageError linkageError) {
                object = null;
                callSiteLinker = CallSiteLinker.keep(7,object,linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(n,l);
        } catch (Throwable throwable) {
            throw CallSiteLinker.passThrough(throwable);
        }
    }

    private static String stringLink7(final int n, final long l) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(8);
        if (callSiteLinker == null) {
            Object object;
            try {
                object = CallSiteLinker.createSite(bootstrapHandle(),(Object)MethodHandles.lookup(),"",(Object)stringIntLongType());
                callSiteLinker = CallSiteLinker.keep(8,object,null);
            } catch (LinkageError linkageError) {
                object = null;
                callSiteLinker = CallSiteLinker.keep(8,object,linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(n,l);
        } catch (Throwable throwable) {
            throw CallSiteLinker.passThrough(throwable);
        }
    }

    private static String stringLink8(final int n, final long l) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(9);
        if (callSiteLinker == null) {
            Object object;
            try {
                object = CallSiteLinker.createSite(bootstrapHandle(),(Object)MethodHandles.lookup(),"",(Object)stringIntLongType());
                callSiteLinker = CallSiteLinker.keep(9,object,null);
            } catch (LinkageError linkageError) {
                object = null;
                callSiteLinker = CallSiteLinker.keep(9,object,linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(n,l);
        } catch (Throwable throwable) {
            throw CallSiteLinker.passThrough(throwable);
        }
    }

    private static String stringLink9(final int n, final long l) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(10);
        if (callSiteLinker == null) {
            Object object;
            try {
                object = CallSiteLinker.createSite(bootstrapHandle(),(Object)MethodHandles.lookup(),"",(Object)stringIntLongType());
                callSiteLinker = CallSiteLinker.keep(10,object,null);
            } catch (LinkageError linkageError) {
                object = null;
                callSiteLinker = CallSiteLinker.keep(10,object,linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinker.get()).getTarget().invokeExact(n,l);
        } catch (Throwable throwable) {
            throw CallSiteLinker.passThrough(throwable);
        }
    }

    /**
     * Main constructor; the other three fill in the current time and/or the default locale and
     * delegate here.
     */
    public ReportBuilder(long timestamp, Locale locale) {
        this.timestamp = timestamp;
        this.locale = locale;
    }

    public ReportBuilder(long timestamp) {
        this(timestamp, Locale.getDefault());
    }

    /**
     * Delegates through the locale constructor, which reads the clock. The instant is fixed when
     * the object is built, not when a getter is first called.
     */
    public ReportBuilder() {
        this(Locale.getDefault());
    }

    public ReportBuilder(Locale locale) {
        this(System.currentTimeMillis(), locale);
    }

	// Decrypts and caches one entry of the encrypted table; looked up by name from bootstrap.
	private static String a(int index, long length) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// The long argument is XORed with two constants to get the key. Its eight bytes are then
		// laid out high byte first: for key 0x0102030405060708 the bytes are 01, 02, ..., 08.
		long key = length ^ 3L ^ 0xe005728e9867cdfeL;
		// A non-null slot skips the cipher entirely. Repeated calls with the same index return the
		// cached string, even if a different key is passed.
		if (decodedCache[index] == null) {
		  Cipher cipher;
		  SecretKeyFactory factory;
		  try {
		    cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
		    factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
		  } catch (Exception e) {
		    throw new RuntimeException(LiteralDecoderOne.E("", (byte) 115, 69));
		  }
		  byte[] bytes = new byte[8];
		  bytes[0] = (byte) (key >>> 56);
		  // Shifting left by i*8 and then right by 56 isolates byte i counting from the top. For i
		  // = 1, the second-highest byte of key lands in bytes[1].
		  for (int i = 1; i < 8; ++i) bytes[i] = (byte) (key << (i * 8) >>> 56);
		  cipher.init(
		      Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
		  final String content =
		      new String(cipher.doFinal(Base64.getDecoder().decode(encryptedTable[index])), StandardCharsets.UTF_8);
		  decodedCache[index] = content;
		}
		return decodedCache[index];
	  }

	// Fills the encrypted table; the cipher prepared here is not used afterwards.
	private static void initStrings() {
		try {
		  // Assigns the static keySeed here and XORs it with the same constant that a(int, long)
		  // uses.
		  keySeed = -3761039897165591727L;
		  long key = keySeed ^ 0xe005728e9867cdfeL;
		  Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
		  SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
		  byte[] bytes = new byte[8];
		  bytes[0] = (byte) (key >>> 56);
		  for (int i = 1; i < 8; ++i) bytes[i] = (byte) (key << (i * 8) >>> 56);
		  cipher.init(
		      Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
		  // The loop bound is 1, so only case 0 runs. It fills slots 0 to 9, which requires
		  // encryptedTable to hold at least ten entries.
		  int length = 1;
		  for (int i = 0; i < length; ++i) {
		    switch (i) {
		      case 0:
		        {
		          encryptedTable[0] = StringDecoderB3.C("", (byte) 9, 67);
		          encryptedTable[1] = MessageTextX.E("", (byte) 9, 69);
		          encryptedTable[2] = LiteralDecoderTwo.A("", (byte) 9, 65);
		          encryptedTable[3] = StringDecoderL.C("", (byte) 9, 67);
		          encryptedTable[4] = MessageTextQ.D("", (byte) 9, 68);
		          encryptedTable[5] = LiteralDecoderNine.D("", (byte) 9, 68);
		          encryptedTable[6] = StringDecoderL.E("", (byte) 9, 69);
		          encryptedTable[7] = LiteralDecoderNine.D("", (byte) 9, 68);
		          encryptedTable[8] = StringDecoderC.E("", (byte) 9, 69);
		          encryptedTable[9] = MessageTextX.C("", (byte) 9, 67);
		          break;
		        }
		      case 1:
		        {
		          encryptedTable[0] = StringDecoderA.E("", (byte) 9, 69);
		          encryptedTable[1] = MessageTextT.E("", (byte) 9, 69);
		          encryptedTable[2] = MessageTextG.A("", (byte) 9, 65);
		          encryptedTable[3] = StringDecoderC.A("", (byte) 9, 65);
		          encryptedTable[4] = StringDecoderL.A("", (byte) 9, 65);
		          encryptedTable[5] = LiteralDecoderOne.D("", (byte) 9, 68);
		          encryptedTable[6] = LiteralDecoderNine.F("", (byte) 9, 70);
		          encryptedTable[7] = LabelDecoder.F("", (byte) 9, 70);
		          encryptedTable[8] = DescriptorDecoder.F("", (byte) 9, 70);
		          encryptedTable[9] = MessageTextV.B("", (byte) 9, 66);
		          break;
		        }
		      case 2:
		        encryptedTable[0] = LiteralDecoderFive.B("", (byte) 9, 66);
		        break;
		      case 4:
		        encryptedTable[0] = MessageTextL.E("", (byte) 9, 69);
		        break;
		      default:
		        break;
		    }
		  }
		} catch (Throwable throwable) {
		  // Rethrows unchanged, including checked exceptions, so a failure here aborts the static
		  // initializer with the original exception type.
		  throw rethrow(throwable);
		}
	  }

	/**
	 * Same unchecked rethrow as CallSiteLinker.passThrough, kept as a top-level helper for the
	 * static initialization path.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	  }
}
