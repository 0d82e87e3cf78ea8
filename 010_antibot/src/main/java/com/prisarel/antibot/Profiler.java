/*
 * Times named spans of work and renders them as text, using string constants that are produced on
 * demand. A caller brackets work with start and stop, or passes it to measure, and each stop
 * stores a record of its name, start and end nanoTime in a fixed-size array. toString fills a
 * per-record pattern from the TimedConfig with each record's index, name, offsets from the root
 * time and duration, then may append a total line. Each literal is fetched through one of the
 * siteN methods, which link a call site once per slot in LinkingCells. The call site routes to the
 * static method a, which decrypts and caches the string on first use.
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
import java.util.Base64;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

/**
 * Records nanoTime spans one at a time, since only one span can be open, so an instance is meant
 * for a single sequence of start and stop calls.
 */
public class Profiler {

    /**
     * Holds up to bufferSize records filled from index 0 upward, and toString stops at the first
     * null slot, so filled entries must stay contiguous.
     */
    @Getter
    private final ExpiringToken[] records;
    /**
     * Supplies the output pattern (key), the time unit, a formatting argument (bufferSize) and an
     * optional total-line format (label).
     */
    private final TimedConfig context;
    /**
     * The origin every printed start and end offset is measured from, and the start of the total
     * shown by the label line.
     */
    private long rootTime;
    /**
     * Next free slot in records; it only grows until reset, so more than records.length stops
     * without a reset overflow the array.
     */
    private int recordIndex;
    /**
     * Non-null exactly while a span is open, and holds that span's nanoTime start.
     */
    private Long startTime;

    /**
     * Set by initStrings; a takes its key from the long each caller passes rather than from this
     * field.
     */
    private static long stringKey;
    /**
     * Per-index cache filled lazily by a, so each constant is decrypted at most once per index
     * while the slot stays set.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertexts indexed the same way as decryptedStrings; a reads the entry with the
     * index its caller passes.
     */
    private static String[] encryptedStrings;

    static {
        // Both tables must exist before initStrings runs, because it writes into encryptedStrings
        // and a later reads both.
        decryptedStrings = new String[10];
        encryptedStrings = new String[10];
        initStrings();
    }

    public Profiler(int bufferSize) {
        // Uses the construction instant as the root, so printed offsets count from when the
        // profiler was created.
        this(bufferSize, System.nanoTime());
    }

    public Profiler(int bufferSize, long rootTime) {
        this(bufferSize, rootTime, TimedConfig.defaults);
    }

    public Profiler(int bufferSize, long rootTime, TimedConfig context) {
        this.rootTime = rootTime;
        // The capacity is fixed here; stop does not grow the array.
        records = new ExpiringToken[bufferSize];
        this.context = context;
    }

    public void start() {
        // Refuses a nested start, because a second start would overwrite the open span's start
        // time and lose it.
        if (startTime != null) {
            throw new IllegalArgumentException(site0(0, Long.reverse(8039244479701418095L)));
        }
        startTime = System.nanoTime();
    }

    public void stop(String name) {
        // A stop with no open span has no start time to record, so it is rejected before touching
        // records.
        if (startTime == null) {
            throw new IllegalArgumentException(
                    site9(1, Long.reverse(-3201740190215339921L) ^ Long.reverse(-4899916394579099648L)));
        }
        // Stores the record and then advances the index; if the array is full this throws before
        // startTime is cleared, leaving the span open.
        records[recordIndex++] = new ExpiringToken(name, startTime, System.nanoTime());
        // Clearing the start closes the span so the next start is accepted.
        startTime = null;
    }

    public void restart(String name) {
        // Closes the current span under the given name and opens the next one straight away, so
        // consecutive spans share no gap beyond the two nanoTime reads.
        stop(name);
        startTime = System.nanoTime();
    }

    public void reset() {
        // Moves the root to now and rewinds the write index so new records overwrite from slot 0;
        // the array itself is not cleared.
        rootTime = System.nanoTime();
        recordIndex = 0;
        startTime = null;
    }

    /**
     * Times callable.call() as one span; the finally block records it even when the call throws.
     */
    public <T> T measure(String name, Callable<T> callable) {
        try {
            start();
            try {
                return callable.call();
            } catch (Exception e) {
                // Checked exceptions from the callable are wrapped so this method needs no throws
                // clause; the span is still stored by the finally block.
                throw new RuntimeException(e);
            }
        } finally {
            stop(name);
        }
    }

    /**
     * Same as the Callable form, for work that returns nothing; runtime exceptions propagate after
     * the span is recorded.
     */
    public void measure(String name, Runnable runnable) {
        try {
            start();
            runnable.run();
        } finally {
            stop(name);
        }
    }

    @Override
    public String toString() {
        // A zero-capacity profiler has no records to show and returns a fixed literal instead of
        // building output.
        if (records.length == 0) {
            return site1(2, Long.reverse(8039244479701418095L));
        }

        StringBuilder sb = new StringBuilder();
        // Anchored at rootTime, so the start and end fields below are offsets from the root, while
        // the duration field uses a separate timer anchored at record.start.
        ElapsedTimer timer = ElapsedTimer.startingAt(rootTime);
        for (int i = 0; i < records.length; i++) {
            ExpiringToken record = records[i];
            // Slots after the last recorded span are null, so the first null ends the listing.
            if (record == null) {
                break;
            }
            // The separator goes only between entries, so nothing precedes the first entry.
            if (sb.length() > 0) {
                sb.append(site2(3, Long.reverse(8039244479701418095L)));
            }
            // Each call replaces a placeholder in the pattern: the record index, the name, the
            // start and end offsets from the root, and the duration from start to end. For
            // example, with rootTime 100, start 150 and end 180, the timers measure 50, 80 and 30
            // nanoseconds before formatting in context.unit.
            sb.append(context
                    .key.replace(site7(4, Long.reverse(8039244479701418095L)), Integer.toString(i))
                    .replace(site6(5, Long.reverse(8039244479701418095L)), record.name)
                    .replace(site5(6, Long.reverse(-3201740190215339921L) ^ Long.reverse(-4899916394579099648L)), timer.formatElapsedAt(context.unit, record.start, context.bufferSize))
                    .replace(site4(7, Long.reverse(-3201740190215339921L) ^ Long.reverse(-4899916394579099648L)), timer.formatElapsedAt(context.unit, record.end, context.bufferSize))
                    .replace(site3(8, Long.reverse(-3201740190215339921L) ^ Long.reverse(-4899916394579099648L)), ElapsedTimer.startingAt(record.start).formatElapsedAt(context.unit, record.end, context.bufferSize))
            );
        }

        // The total line is optional; with a null label the output is only the per-record entries.
        if (context.label != null) {
            sb.append(site8(9, Long.reverse(8039244479701418095L)));
            // The label is a String.format pattern that receives the elapsed time from rootTime to
            // now, formatted in context.unit.
            sb.append(String.format(context.label, timer.formatElapsed(context.unit, context.bufferSize)));
        }

        return sb.toString();
    }

    private static void initStrings() {
        try {
            // Saved in the static field; the decryption key used below is derived from this value.
            stringKey = -720020904938796597L;
            long key = stringKey ^ 0x64cb4bbcdd0ee23L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Packs the long into 8 bytes most significant first: for key 0x0102030405060708 the
            // loop yields bytes 01, 02 up to 08, since shifting left by 8i then right by 56 keeps
            // byte i from the top.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // A zero IV with an 8-byte key spec; a builds its key the same way from each caller's
            // long.
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // With one phase the loop runs once with i equal to 0, so case 0 is the branch that
            // fills the ten slots.
            int initPhase = 1;
            for (int i = 0; i < initPhase; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = TextDecoder.decode("", (byte) 65, 67);
                        encryptedStrings[1] = StringUnpacker.unmask("", (byte) 65, 68);
                        encryptedStrings[2] = MessageDecoder.restore("", (byte) 65, 69);
                        encryptedStrings[3] = LiteralDecoder.reveal("", (byte) 65, 65);
                        encryptedStrings[4] = ConstantDecoder.decode("", (byte) 65, 67);
                        encryptedStrings[5] = TokenDecoder.expand("", (byte) 65, 70);
                        encryptedStrings[6] = PhraseDecoder.decode("", (byte) 65, 67);
                        encryptedStrings[7] = WordDecoder.decode("", (byte) 65, 67);
                        encryptedStrings[8] = SymbolDecoder.restore("", (byte) 65, 69);
                        encryptedStrings[9] = StringUnpacker.unpack("", (byte) 65, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = LabelDecoder.unmask("", (byte) 65, 68);
                        encryptedStrings[1] = NameDecoder.expand("", (byte) 65, 70);
                        encryptedStrings[2] = EntryDecoder.restore("", (byte) 65, 69);
                        encryptedStrings[3] = ValueDecoder.unmask("", (byte) 65, 68);
                        encryptedStrings[4] = LabelDecoder.unmask("", (byte) 65, 68);
                        encryptedStrings[5] = ValueDecoder.unmask("", (byte) 65, 68);
                        encryptedStrings[6] = ConstantDecoder.decode("", (byte) 65, 67);
                        encryptedStrings[7] = StringUnpacker.decode("", (byte) 65, 67);
                        encryptedStrings[8] = FieldDecoder.unmask("", (byte) 65, 68);
                        encryptedStrings[9] = KeyDecoder.unpack("", (byte) 65, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = ValueDecoder.unpack("", (byte) 65, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = KeyDecoder.unpack("", (byte) 65, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Passes any failure, checked or not, straight out of the static initializer without
            // wrapping it.
            throw rethrow(thrown);
        }
    }

    /**
     * Links a call site to the static method a, found by name and by a descriptor read from a
     * helper, and adapts it to the type the call site asks for.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // MutableCallSite wraps the handle; asType converts it to the requested (int, long) to
            // String shape, which LinkingCells.site then checks.
            return new MutableCallSite(lookup.findStatic(Profiler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 118, 67),
                            Profiler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message carries the requested name and type so a failed lookup shows which site
            // could not be linked.
            throw new RuntimeException(ConstantDecoder.unmask("", (byte) 118, 68) + name
                    + FragmentDecoder.reveal("", (byte) 118, 65) + type.toString(), e);
        }
    }

    /**
     * Finds the bootstrap method handle once, caches it in slot 1 and shares it across every siteN
     * method.
     */
    private static MethodHandle handle0() {
        LinkingCells linked = LinkingCells.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkingCells.keep(
                        1,
                        MethodHandles.lookup().findStatic(Profiler.class, "", bootstrapType()),
                        null
                );
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // Converts the reflective exception to the matching LinkageError so it can be
                // stored and rethrown like other linkage failures.
                linked = LinkingCells.keep(1, null, LinkingCells.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = LinkingCells.keep(1, null, linkageError);
            }
        }
        // get rethrows the stored error, so a failed lookup fails again on every later call
        // instead of being retried.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the parameters of bootstrap: a lookup, a name and the requested type.
        Class[] parameterTypes = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType siteType() {
        // Every site and a share this shape: an int index and a long key in, a String out.
        Class[] parameterTypes = new Class[] { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, parameterTypes);
    }

    // Resolved by name ("a") from bootstrap, so the name must stay.
    private static String a(final int index, final long key)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is mixed with two constants before use, so each call site must pass
        // the exact key matching its index.
        long newKey = key ^ 0x3dL ^ 0x64cb4bbcdd0ee23L;
        // Only the first request for an index decrypts; later calls return the cached string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Lookup failures are reported as an unchecked exception with a message from a
                // helper, so callers need not handle them.
                throw new RuntimeException(ErrorTextDecoder.decode("", (byte) 41, 67));
            }
            // Same most-significant-first byte packing as initStrings, applied to the mixed key.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (newKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (newKey << i * 8 >>> 56);
            }
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored ciphertext, decrypts it and reads the bytes as UTF-8
            // before caching.
            decryptedStrings[index] =
                    new String(
                            cipher.doFinal(
                                    Base64.getDecoder()
                                            .decode(encryptedStrings[index])),
                            StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Uses an unchecked cast to a type variable so a checked Throwable escapes with no throws
     * clause; the RuntimeException return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links slot 7 on first use and then calls its target with the given index and key; the other
     * siteN methods differ only in slot number.
     */
    private static String site6(int type, long type2) {
        LinkingCells linked = LinkingCells.cells.get(7);
        if (linked == null) {
            try {
                linked =
                        LinkingCells.keep(
                                7,
                                LinkingCells.site(
                                        handle0(), MethodHandles.lookup(), "", siteType()),
                                null);
            } catch (LinkageError e) {
                // The error is stored so later calls rethrow it from get rather than trying the
                // link again.
                linked = LinkingCells.keep(7, null, e);
            }
        }
        try {
            // invokeExact needs the static types to match exactly, which is why the result is cast
            // to String and the arguments stay int and long.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(type, type2);
        } catch (Throwable th) {
            // Rethrows anything from the target unchanged, including checked exceptions from a.
            throw LinkingCells.pass(th);
        }
    }

    /**
     * Slot 6, used for the start-offset placeholder in toString.
     */
    private static String site5(int type, long type2) {
        LinkingCells linked = LinkingCells.cells.get(6);
        if (linked == null) {
            try {
                linked =
                        LinkingCells.keep(
                                6,
                                LinkingCells.site(
                                        handle0(), MethodHandles.lookup(), "", siteType()),
                                null);
            } catch (LinkageError e) {
                linked = LinkingCells.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(type, type2);
        } catch (Throwable th) {
            throw LinkingCells.pass(th);
        }
    }

    /**
     * Slot 5, used for the end-offset placeholder in toString.
     */
    private static String site4(int type, long type2) {
        LinkingCells linked = LinkingCells.cells.get(5);
        if (linked == null) {
            try {
                linked =
                        LinkingCells.keep(
                                5,
                                LinkingCells.site(
                                        handle0(), MethodHandles.lookup(), "", siteType()),
                                null);
            } catch (LinkageError e) {
                linked = LinkingCells.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(type, type2);
        } catch (Throwable th) {
            throw LinkingCells.pass(th);
        }
    }

    /**
     * Slot 4, used for the duration placeholder in toString.
     */
    private static String site3(int type, long type2) {
        LinkingCells linked = LinkingCells.cells.get(4);
        if (linked == null) {
            try {
                linked =
                        LinkingCells.keep(
                                4,
                                LinkingCells.site(
                                        handle0(), MethodHandles.lookup(), "", siteType()),
                                null);
            } catch (LinkageError e) {
                linked = LinkingCells.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(type, type2);
        } catch (Throwable th) {
            throw LinkingCells.pass(th);
        }
    }

    /**
     * Slot 8, used for the index placeholder in toString.
     */
    private static String site7(int type, long type2) {
        LinkingCells linked = LinkingCells.cells.get(8);
        if (linked == null) {
            try {
                linked =
                        LinkingCells.keep(
                                8,
                                LinkingCells.site(
                                        handle0(), MethodHandles.lookup(), "", siteType()),
                                null);
            } catch (LinkageError e) {
                linked = LinkingCells.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(type, type2);
        } catch (Throwable th) {
            throw LinkingCells.pass(th);
        }
    }

    /**
     * Slot 9, used for the text put before the label line.
     */
    private static String site8(int type, long type2) {
        LinkingCells linked = LinkingCells.cells.get(9);
        if (linked == null) {
            try {
                linked =
                        LinkingCells.keep(
                                9,
                                LinkingCells.site(
                                        handle0(), MethodHandles.lookup(), "", siteType()),
                                null);
            } catch (LinkageError e) {
                linked = LinkingCells.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(type, type2);
        } catch (Throwable th) {
            throw LinkingCells.pass(th);
        }
    }

    /**
     * Slot 10, the highest index of the 11-slot cells array, used for stop's error message.
     */
    private static String site9(int type, long type2) {
        LinkingCells linked = LinkingCells.cells.get(10);
        if (linked == null) {
            try {
                linked =
                        LinkingCells.keep(
                                10,
                                LinkingCells.site(
                                        handle0(), MethodHandles.lookup(), "", siteType()),
                                null);
            } catch (LinkageError e) {
                linked = LinkingCells.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(type, type2);
        } catch (Throwable th) {
            throw LinkingCells.pass(th);
        }
    }

    /**
     * Slot 3, used for the separator between entries.
     */
    private static String site2(int type, long type2) {
        LinkingCells linked = LinkingCells.cells.get(3);
        if (linked == null) {
            try {
                linked =
                        LinkingCells.keep(
                                3,
                                LinkingCells.site(
                                        handle0(), MethodHandles.lookup(), "", siteType()),
                                null);
            } catch (LinkageError e) {
                linked = LinkingCells.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(type, type2);
        } catch (Throwable th) {
            throw LinkingCells.pass(th);
        }
    }

    /**
     * Slot 2, used for the empty-buffer result; slot 1 is taken by the bootstrap handle from
     * handle0.
     */
    private static String site1(int type, long type2) {
        LinkingCells linked = LinkingCells.cells.get(2);
        if (linked == null) {
            try {
                linked =
                        LinkingCells.keep(
                                2,
                                LinkingCells.site(
                                        handle0(), MethodHandles.lookup(), "", siteType()),
                                null);
            } catch (LinkageError e) {
                linked = LinkingCells.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(type, type2);
        } catch (Throwable th) {
            throw LinkingCells.pass(th);
        }
    }

    /**
     * Slot 0, used for the error message when start is called twice.
     */
    private static String site0(int type, long type2) {
        LinkingCells linked = LinkingCells.cells.get(0);
        if (linked == null) {
            try {
                linked =
                        LinkingCells.keep(
                                0,
                                LinkingCells.site(
                                        handle0(), MethodHandles.lookup(), "", siteType()),
                                null);
            } catch (LinkageError e) {
                linked = LinkingCells.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(type, type2);
        } catch (Throwable th) {
            throw LinkingCells.pass(th);
        }
    }

    /**
     * Holds one linking result per slot, either a value or the LinkageError that prevented it.
     */
    private static final class LinkingCells {

        /**
         * Eleven slots: 0 and 2 to 10 for the call sites, and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<LinkingCells> cells = new AtomicReferenceArray<>(11);

        final Object value;
        final LinkageError error;

        LinkingCells(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkingCells keep(int arg1, Object arg2, LinkageError arg3) {
            // compareAndSet only fills an empty slot, so when threads race the first stored result
            // wins and every caller reads back that same cell.
            cells.compareAndSet(arg1, null, new LinkingCells(arg2, arg3));
            return cells.get(arg1);
        }

        Object get() {
            if (error != null) {
                // Rethrowing the stored error makes a failed link fail the same way on each
                // access.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle sl, Object... args) {
            try {
                // args are the lookup, name and requested type, in the order the bootstrap method
                // takes them.
                Object o = sl.invokeWithArguments(args);
                if (!(o instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType; a target of any other type would break the
                // invokeExact calls in the siteN methods.
                if (!((CallSite) o).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return o;
            } catch (Error e) {
                // Errors such as the checks above pass through unchanged; any other throwable is
                // wrapped as a BootstrapMethodError.
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object constant(MethodHandle sl, Object... args) {
            try {
                // The handle must take a Lookup first and at least two parameters, so it matches
                // the bootstrap calling shape.
                if (sl.type().parameterCount() < 2
                        || sl.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the class in args[2] casts the bootstrap result to that
                // class, so a value of the wrong type fails here.
                return MethodHandles.identity((Class<?>) args[2]).invoke(sl.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static LinkageError failure(ReflectiveOperationException realExceptionCause) {
            // A cause that is already a LinkageError is returned as it is rather than wrapped
            // again.
            if (realExceptionCause.getCause() instanceof LinkageError) {
                return (LinkageError) realExceptionCause.getCause();
            }
            // IncompatibleClassChangeError is the default; the checks below replace it with the
            // error matching the exception type.
            LinkageError ee = new IncompatibleClassChangeError(realExceptionCause.getMessage());
            if (realExceptionCause instanceof IllegalAccessException) {
                ee = new IllegalAccessError(realExceptionCause.getMessage());
            }
            if (realExceptionCause instanceof NoSuchMethodException) {
                ee = new NoSuchMethodError(realExceptionCause.getMessage());
            }
            if (realExceptionCause instanceof NoSuchFieldException) {
                ee = new NoSuchFieldError(realExceptionCause.getMessage());
            }
            // Keeps the underlying cause when one exists, otherwise the reflective exception
            // itself, so the stack trace is kept.
            ee.initCause(
                    realExceptionCause.getCause() == null
                            ? realExceptionCause
                            : realExceptionCause.getCause());
            return ee;
        }

        /**
         * Same unchecked rethrow as Profiler.rethrow, used so the siteN methods can pass checked
         * throwables on.
         */
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T) th;
        }
    }
}
