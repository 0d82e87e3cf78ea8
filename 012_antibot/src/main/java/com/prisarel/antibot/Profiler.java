/*
 * Records labelled timing samples into a fixed-size array and renders them as text through a
 * template held by a task object. A caller pairs start with stop (or uses lap or the time
 * wrappers); each stop turns the pending System.nanoTime start into a TimedLabel stored at the
 * next free slot. toString then walks the filled slots and replaces placeholders with index,
 * label, offsets and duration. Messages and placeholders come from decodeStringN helpers, each
 * linking a cached call site on first use to the static method a, which decrypts one Base64 entry
 * of encryptedStrings and caches it in decodedCache.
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

public class Profiler {
    /**
     * Lombok generates getSamples returning this array itself, so callers see later writes by
     * stop.
     */
    @Getter
    private final TimedLabel[] samples;
    /**
     * Supplies the row template (name), the optional summary format (label), and the unit and
     * delay passed to every Stopwatch call in toString.
     */
    private final ObfuscatedTask task;

    /**
     * Index of the slot the next stop writes; it only grows until reset sets it back.
     */
    private int count;

    /**
     * Baseline nanoTime from which toString measures each sample's start and end offsets and the
     * overall total.
     */
    private long startNanos;
    /**
     * Start time of the open measurement, or null when none is open; boxing lets null mean idle,
     * so any nanoTime value, negative included, stays usable.
     */
    private Long pendingStart;
    public Profiler(int maxSamples) {
        // Uses the current nanoTime as the baseline, so offsets count from construction.
        this(maxSamples, System.nanoTime());
    }

    public Profiler(int maxSamples, long startNanos) {
        // Falls back to the shared PROTOTYPE task instance for formatting.
        this(maxSamples, startNanos, ObfuscatedTask.PROTOTYPE);
    }

    public Profiler(int maxSamples, long startNanos, ObfuscatedTask task) {
        this.startNanos = startNanos;
        // Capacity is fixed here: at most maxSamples stop calls fit between resets, and a negative
        // value makes the allocation throw NegativeArraySizeException.
        this.samples = new TimedLabel[maxSamples];
        this.task = task;
    }

    public void start() {
        // Nested timings are refused: a second start before stop throws IllegalArgumentException
        // and leaves the first pending start untouched.
        if (pendingStart != null) {
            throw new IllegalArgumentException(decodeString0(colorCodeB, keyBaseA ^ flagE));
        }
        pendingStart = System.nanoTime();
    }

    public void stop(String label) {
        // stop without a preceding start throws before anything is written, so count is unchanged.
        if (pendingStart == null) {
            throw new IllegalArgumentException(decodeString1(flagMaskA, markerSeedA));
        }
        int index = count;
        // count advances before the store; when index equals samples.length the store throws
        // ArrayIndexOutOfBoundsException with count already past the end and pendingStart still
        // set.
        count = index + sizeH;
        samples[index] = new TimedLabel(label, pendingStart, System.nanoTime());
        // Clearing the pending start is what lets the next start succeed.
        pendingStart = null;
    }

    public void lap(String label) {
        stop(label);
        // Reopens right after stop, so back-to-back laps cover consecutive intervals; this start
        // is read after stop's own end time, so a few nanoseconds fall between samples.
        pendingStart = System.nanoTime();
    }

    public void reset() {
        // The baseline moves to now; samples already in the array keep their old absolute times.
        startNanos = System.nanoTime();
        // decryptedStrings is Integer.reverse(0), which is 0, so writing restarts at slot 0; old
        // slot contents stay until overwritten.
        count = decryptedStrings;
        pendingStart = null;
    }

    public void time(String label, Runnable runnable) {
        try {
            // start sits inside the try, so if it throws because a timing is already open, the
            // finally still calls stop and closes that earlier timing under this label.
            start();
            runnable.run();
        } finally {
            // The sample is recorded even when runnable throws; its exception then propagates
            // unchanged.
            stop(label);
        }
    }

    public <T> T time(String label, Callable<T> callable) {
        try {
            start();
            try {
                return callable.call();
            } catch (Exception e) {
                // Any Exception from call, checked or unchecked, is wrapped in a new
                // RuntimeException, so callers see the original only as the cause.
                throw new RuntimeException(e);
            }
        } finally {
            // stop runs after a normal return as well, so the sample covers computing the value
            // but not its use by the caller.
            stop(label);
        }
    }

    @Override
    public String toString() {
        // A zero-capacity profiler returns a fixed decoded message instead of building rows.
        if (samples.length == 0) {
            return decodeString2(indexI, keyBaseC ^ keyBaseD);
        }

        StringBuilder sb = new StringBuilder();
        // One Stopwatch anchored at startNanos yields both offsets for every row.
        Stopwatch stopwatch = Stopwatch.startAt(startNanos);

        // limitL is Integer.reverse(0), which is 0, so rows start at the first slot.
        for (int i = limitL; i < samples.length; ++i) {
            TimedLabel sample = samples[i];
            // Slots fill from the front, so the first null ends the filled part and later slots
            // are not read.
            if (sample == null)
                break;

            // The separator goes only between rows, never before the first.
            if (sb.length() > 0) {
                sb.append(decodeString3(markerB, errorCodeA));
            }

            // Each row is task.name with five placeholders replaced in turn: slot index, label,
            // start offset, end offset, and duration from a Stopwatch anchored at the sample's own
            // start; e.g. slot 2 started 5 ms and ended 8 ms after startNanos gives 2, 5 ms, 8 ms
            // and 3 ms in Stopwatch's form. Replacements run in order, so text inserted earlier,
            // such as a label, is scanned by later ones.
            sb.append(task.name
                    .replace(decodeString8(errorSaltA & errorMaskA, markerSeedC), Integer.toString(i))
                    .replace(decodeString7(errorCodeB & errorSaltB, errorMaskB), sample.label)
                    .replace(decodeString6(maxStringLength & codeV, errorSaltC), stopwatch.formatElapsedAt(task.unit, sample.startTime, task.delay))
                    .replace(decodeString5(codeX, resultStartIndex ^ seedZ), stopwatch.formatElapsedAt(task.unit, sample.endTime, task.delay))
                    .replace(decodeString4(maskB, maskAb ^ seedAc), Stopwatch.startAt(sample.startTime).formatElapsedAt(task.unit, sample.endTime, task.delay))
            );
        }

        // A null task.label skips the summary; otherwise it is a String.format pattern given the
        // total elapsed since startNanos as its one argument.
        if (task.label != null) {
            sb.append(decodeString9(tableD & seedE, limitF));
            sb.append(String.format(task.label, stopwatch.formatElapsed(task.unit, task.delay)));
        }
        return sb.toString();
    }

    // Call-site bootstrap that links each string site to the decrypting method "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The found handle is adapted with asType to the requested type, and the MutableCallSite
        // holding it is returned for site to check against that type.
        try {
            return new MutableCallSite(
                    lookup.findStatic(
                            Profiler.class,
                            new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(MessageDecoder.C("", (byte) 31, 67), Profiler.class.getClassLoader())
                    ).asType(type)
            );
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message carries
            // the requested name and type, with the original as cause.
            throw new RuntimeException(ConstantDecoder.E("", (byte) 31, 69) + name + MessageDecoder.E("", (byte) 31, 69) + type.toString(), e);
        }
    }

    // Caches linked call sites and method handles, or the linkage error they failed with
    private static final class CallSiteLinkage {
        /**
         * Eleven slots: slot 0 and slots 2 to 10 hold call sites for decodeString0 to
         * decodeString9, and slot 1 holds the bootstrap method handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(11);
        final Object value;
        /**
         * A failure stored in place of a value; get rethrows it on every use, so a broken link
         * fails the same way each time.
         */
        final LinkageError error;

        CallSiteLinkage(Object object, LinkageError linkageError) {
            value = object;
            error = linkageError;
        }

        static CallSiteLinkage keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet from null keeps the first result stored for a slot; a thread losing a
            // race gets the winner's entry back from the following get, not its own.
            cells.compareAndSet(n, null, new CallSiteLinkage(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            if (error != null) throw error;
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object... objectArray) {
            try {
                // Runs the bootstrap handle with (lookup, name, type); objectArray[2] must be the
                // MethodType the caller will invoke with.
                Object object = methodHandle.invokeWithArguments(objectArray);
                // A result that is not a CallSite, or whose target type differs from the requested
                // type, is rejected rather than used.
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite) object;
                if (!callSite.getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object... objectArray) {
            Object object;
            Class<?> clazz;
            try {
                Class<?> clazz2 = MethodHandles.Lookup.class;
                // Only handles taking at least two parameters with a Lookup first are invoked;
                // anything else throws BootstrapMethodError.
                if (methodHandle.type().parameterCount() >= 2 && methodHandle.type().parameterType(0) == clazz2) {
                    object = methodHandle.invokeWithArguments(objectArray);
                    clazz = (Class<?>)objectArray[2];
                    // identity for the class in objectArray[2] converts the result to that type,
                    // so a mismatch fails with ClassCastException, which the catch below wraps as
                    // BootstrapMethodError.
                    object = MethodHandles.identity(clazz).invoke(object);
                    return object;
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A LinkageError already carried as the cause is returned as is.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            // IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
            // NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and any other kind to
            // IncompatibleClassChangeError, keeping the message.
            LinkageError object = reflectiveOperationException instanceof IllegalAccessException ? new IllegalAccessError(reflectiveOperationException.getMessage()) : (reflectiveOperationException instanceof NoSuchMethodException ? new NoSuchMethodError(reflectiveOperationException.getMessage()) : (reflectiveOperationException instanceof NoSuchFieldException ? new NoSuchFieldError(reflectiveOperationException.getMessage()) : new IncompatibleClassChangeError(reflectiveOperationException.getMessage())));
            // The new error's cause is the original cause when one exists, otherwise the
            // reflective exception itself.
            if (reflectiveOperationException.getCause() == null) {
                object.initCause(reflectiveOperationException);
                return object;
            }
            object.initCause(reflectiveOperationException.getCause());
            return object;
        }

        /**
         * The cast is unchecked after erasure, so this throws any Throwable, checked ones
         * included, without wrapping; the RuntimeException return type only lets callers write
         * throw pass(t).
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Arguments for the decodeString calls, set in the static block; the int reaches a as the
     * index into decodedCache and encryptedStrings, and the long, often an XOR or AND of two
     * fields, as its key value.
     */
    private static final int flagMaskA;
    private static final long markerSeedA;
    private static final int sizeH;
    private static final int indexI;
    private static final long keyBaseC;
    private static final long keyBaseD;
    private static final int limitL;
    private static final int markerB;
    private static final long errorCodeA;
    private static final int errorSaltA;
    private static final int errorMaskA;
    private static final long markerSeedC;
    private static final int errorCodeB;
    private static final int errorSaltB;
    private static final long errorMaskB;
    private static final int maxStringLength;
    private static final int codeV;
    private static final long errorSaltC;
    private static final int codeX;
    private static final long resultStartIndex;
    private static final long seedZ;
    private static final int maskB;
    private static final long maskAb;
    private static final long seedAc;
    private static final int tableD;
    private static final int seedE;
    private static final long limitF;
    private static final int seedAg;
    private static final int seedAh;
    private static final int decodedCacheSize;
    private static final int decryptedCount;
    /**
     * Decrypted text per index, filled by a on first request and reused after.
     */
    private static final String[] decodedCache;
    /**
     * Base64 ciphertext per index, filled once by initEncryptedStrings.
     */
    private static final String[] encryptedStrings;
    private static final int decryptedStrings = Integer.reverse(0);
    /**
     * Seed set by initEncryptedStrings; sharing the name of the bootstrap method is legal because
     * fields and methods have separate namespaces.
     */
    private static long bootstrap;
    private static final int colorCodeB;
    private static final long keyBaseA;
    private static final long flagE;

    // Decrypts and caches the string at the given index; found by its name "a" from the bootstrap
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is XORed with two fixed constants, the last also used by
        // initEncryptedStrings, before it becomes key material.
        l = l ^ 0x5FL ^ 0xF5FF47BCBBEA587BL;
        // Once an index holds text, later calls return it without touching the cipher.
        if (decodedCache[n] == null) {
            SecretKeyFactory secretKeyFactory;
            Cipher cipher;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException.
                throw new RuntimeException(StringCipherB2.B("", (byte)94, 66));
            }
            byte[] byArray = new byte[8];
            // Key bytes are the long in big-endian order: shifting left by 8i drops the higher
            // bytes and the unsigned shift by 56 keeps the next one, so 0x0102030405060708 gives
            // bytes 01 through 08.
            byArray[0] = (byte)(l >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte)(l << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and DESKeySpec takes the eight bytes as the DES key.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // Ciphertext is Base64-decoded, decrypted and read as UTF-8; an index outside 0 to 9
            // throws ArrayIndexOutOfBoundsException.
            Profiler.decodedCache[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return decodedCache[n];
    }

    private static void initEncryptedStrings() {
        try {
            bootstrap = -634984799642172507L;
            // Same final XOR as in a, without the 0x5F step, followed by the same big-endian byte
            // extraction.
            long l = bootstrap ^ 0xF5FF47BCBBEA587BL;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte)(l << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            for (int i = 0; i < 1; ++i) {
                switch (i) {
                    case 0: {
                        // Fills slots 0 to 9; a Base64-decodes these later, so each must be Base64
                        // ciphertext under the key its callers pass.
                        Profiler.encryptedStrings[0] = StringDecryptorD.B("", (byte)82, 66);
                        Profiler.encryptedStrings[1] = StringCipherI.E("", (byte)82, 69);
                        Profiler.encryptedStrings[2] = MessageCipher.B("", (byte)82, 66);
                        Profiler.encryptedStrings[3] = StringCipherG.E("", (byte)82, 69);
                        Profiler.encryptedStrings[4] = MethodDescriptorDecoder.B("", (byte)82, 66);
                        Profiler.encryptedStrings[5] = StringDecryptorD.D("", (byte)82, 68);
                        Profiler.encryptedStrings[6] = StringCipherA.B("", (byte)82, 66);
                        Profiler.encryptedStrings[7] = MenuTextDecoder.A("", (byte)82, 65);
                        Profiler.encryptedStrings[8] = StringCipherB2.D("", (byte)82, 68);
                        Profiler.encryptedStrings[9] = MethodDescriptorDecoder.E("", (byte)82, 69);
                        break;
                    }
                    case 1: {
                        Profiler.encryptedStrings[0] = StringCipherG.A("", (byte)82, 65);
                        Profiler.encryptedStrings[1] = StringCipherA.F("", (byte)82, 70);
                        Profiler.encryptedStrings[2] = StringCipherB2.A("", (byte)82, 65);
                        Profiler.encryptedStrings[3] = ErrorTextDecoder.E("", (byte)82, 69);
                        Profiler.encryptedStrings[4] = StringCipherC2.B("", (byte)82, 66);
                        Profiler.encryptedStrings[5] = StringCipherG.F("", (byte)82, 70);
                        Profiler.encryptedStrings[6] = StringCipherB3.E("", (byte)82, 69);
                        Profiler.encryptedStrings[7] = StringCipherA.A("", (byte)82, 65);
                        Profiler.encryptedStrings[8] = StringCipherH.E("", (byte)82, 69);
                        Profiler.encryptedStrings[9] = StringCipherB.D("", (byte)82, 68);
                        break;
                    }
                    case 2: {
                        Profiler.encryptedStrings[0] = StringCipherG.E("", (byte)82, 69);
                        break;
                    }
                    case 4: {
                        Profiler.encryptedStrings[0] = StringCipherG2.B("", (byte)82, 66);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Any failure, checked or not, is rethrown as is from the static initializer, so the
            // class fails to initialise and no decodeString call can run.
            throw Profiler.rethrow(throwable);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String decodeString0(int n, long l) {
        // First use links cell 0 by invoking the bootstrap handle with this class's lookup and the
        // (int,long)String type; the call site, or the LinkageError from linking, is cached so
        // linking is not repeated.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(Profiler.bootstrapHandle(), MethodHandles.lookup(), "", Profiler.stringType()), null);
            } catch (LinkageError linkageError) {
                // Only LinkageError is caught, but site already turns other bootstrap failures
                // into BootstrapMethodError, so they are cached here too.
                callSiteLinkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the symbolic type to be exactly (int,long)String, so the String
            // cast and the int and long argument types must stay as written or the call throws
            // WrongMethodTypeException.
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            // Whatever the target throws, including a's checked crypto exceptions, propagates
            // unwrapped through pass.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle so all decodeString helpers share one lookup.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(Profiler.class, "", Profiler.bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective failures become the matching LinkageError before caching, so get
                // later throws an unchecked error.
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] classArray = new Class[3];
        classArray[0] = MethodHandles.Lookup.class;
        classArray[1] = String.class;
        classArray[2] = MethodType.class;
        // (Lookup, String, MethodType) to Object, the shape site invokes with three arguments,
        // reading the third as the MethodType.
        return MethodType.methodType(Object.class, classArray);
    }

    private static MethodType stringType() {
        Class<?>[] classArray = new Class[2];
        classArray[0] = Integer.TYPE;
        classArray[1] = Long.TYPE;
        // (int, long) to String, matching a's parameters and the invokeExact calls in the
        // decodeString helpers.
        return MethodType.methodType(String.class, classArray);
    }

    private static String decodeString1(int n, long l) {
        // Same scheme as decodeString0, cached in cell 2; gives stop's error message.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(Profiler.bootstrapHandle(), MethodHandles.lookup(), "", Profiler.stringType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeString2(int n, long l) {
        // Cell 3; gives toString's zero-capacity message.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(Profiler.bootstrapHandle(), MethodHandles.lookup(), "", Profiler.stringType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeString3(int n, long l) {
        // Cell 4; gives the row separator.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(4);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(Profiler.bootstrapHandle(), MethodHandles.lookup(), "", Profiler.stringType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeString4(int n, long l) {
        // Cell 5; gives the duration placeholder.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(5);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(Profiler.bootstrapHandle(), MethodHandles.lookup(), "", Profiler.stringType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeString5(int n, long l) {
        // Cell 6; gives the end-offset placeholder.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(6);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(Profiler.bootstrapHandle(), MethodHandles.lookup(), "", Profiler.stringType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeString6(int n, long l) {
        // Cell 7; gives the start-offset placeholder.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(7);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(Profiler.bootstrapHandle(), MethodHandles.lookup(), "", Profiler.stringType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeString7(int n, long l) {
        // Cell 8; gives the label placeholder.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(8);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(Profiler.bootstrapHandle(), MethodHandles.lookup(), "", Profiler.stringType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(8, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeString8(int n, long l) {
        // Cell 9; gives the index placeholder.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(9);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(Profiler.bootstrapHandle(), MethodHandles.lookup(), "", Profiler.stringType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(9, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeString9(int n, long l) {
        // Cell 10, the last of the eleven; gives the text before the summary line.
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(10);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(Profiler.bootstrapHandle(), MethodHandles.lookup(), "", Profiler.stringType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(10, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    static {
        // Values come from Integer.reverse, Long.reverse or int rotations, and all must be set
        // before initEncryptedStrings runs at the end of this block.
        colorCodeB = Integer.reverse(0);
        keyBaseA = Long.reverse(-6502509816531383057L);
        flagE = Long.reverse(-432345564227567616L);
        // Integer.reverse(Integer.MIN_VALUE) moves the lone top bit to bit 0, giving 1; sizeH gets
        // the same value, so stop advances count one slot per sample.
        flagMaskA = Integer.reverse(Integer.MIN_VALUE);
        markerSeedA = Long.reverse(6900202674523213039L);
        sizeH = Integer.reverse(Integer.MIN_VALUE);
        indexI = Integer.reverse(1073741824);
        keyBaseC = Long.reverse(-6502509816531383057L);
        keyBaseD = Long.reverse(-432345564227567616L);
        limitL = Integer.reverse(0);
        markerB = Integer.reverse(-1073741824);
        errorCodeA = Long.reverse(6900202674523213039L);
        // x >>> s | x << -s rotates right by s mod 32, since int shifts use only the low five
        // bits; here the shift is 9, so 2048 becomes 4 and the left part overflows to 0.
        errorSaltA = 2048 >>> 169 | 2048 << -169;
        errorMaskA = -1 >>> 221 | -1 << -221;
        markerSeedC = Long.reverse(6900202674523213039L);
        errorCodeB = Integer.reverse(-1610612736);
        errorSaltB = -1 >>> 49 | -1 << -49;
        errorMaskB = Long.reverse(6900202674523213039L);
        maxStringLength = 393216 >>> 208 | 393216 << -208;
        codeV = Integer.reverse(-1);
        errorSaltC = Long.reverse(6900202674523213039L);
        codeX = Integer.reverse(-536870912);
        resultStartIndex = Long.reverse(-6502509816531383057L);
        seedZ = Long.reverse(-432345564227567616L);
        maskB = Integer.reverse(268435456);
        maskAb = Long.reverse(-6502509816531383057L);
        seedAc = Long.reverse(-432345564227567616L);
        tableD = 1179648 >>> 177 | 1179648 << -177;
        seedE = Integer.reverse(-1);
        limitF = Long.reverse(6900202674523213039L);
        seedAg = 256 >>> 168 | 256 << -168;
        seedAh = Integer.reverse(0);
        // Rotation by 49 mod 32 = 17: 1310720 is 10 times 2^17, so decodedCacheSize is 10.
        decodedCacheSize = 1310720 >>> 49 | 1310720 << -49;
        // Rotation by 151 mod 32 = 23: 83886080 is 10 times 2^23, so decryptedCount is also 10,
        // matching slots 0 to 9.
        decryptedCount = 83886080 >>> 151 | 83886080 << -151;
        decodedCache = new String[decodedCacheSize];
        encryptedStrings = new String[decryptedCount];
        // Must come after both arrays exist, since it writes into encryptedStrings directly.
        Profiler.initEncryptedStrings();
    }
}
