/*
 * Collects two running counts from any thread and, on refresh, turns each into a display string:
 * the formatted count followed by a fixed text suffix. The suffixes come from Base64-encoded
 * encrypted entries that the static initializer loads into encodedStrings. decodeSummary and
 * decodeDetail reach the decrypting method a through a lazily linked MutableCallSite, and a caches
 * each decrypted entry by index. CallSiteLinker keeps the bootstrap handle and both call sites in
 * a three-slot atomic array, so linking, or its failure, happens once. getSummary and getDetail
 * return null until refresh has run.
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
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.LongBinaryOperator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CounterReport {

    /**
     * Counts added since the last refresh; refresh swaps each back to zero.
     */
    private final AtomicLong pendingCount = new AtomicLong();
    private final AtomicLong pendingTotal = new AtomicLong();
    /**
     * Set only by refresh; null before its first call.
     */
    private String summary;
    private String detail;

    /**
     * Zero is skipped because it would change nothing; negative values subtract.
     */
    public void addPendingCount(long value) {
        if (value != 0L) {
            pendingCount.accumulateAndGet(value, sumOperator);
        }
    }

    public void addPendingTotal(long value) {
        if (value != 0L) {
            pendingTotal.getAndAccumulate(value, sumOperator);
        }
    }

    public void refresh() {
        // getAndSet(0) reads and clears in one atomic step, so an add racing with refresh lands in
        // either this period or the next and is not lost. offset1 & mask1 is 0 & -1 = 0, so the
        // suffix is entry 0.
        summary = CountFormatter.format(pendingCount.getAndSet(0L)) + decodeSummary(offset1 & mask1, seed1);
        // Same for the total; offset2 is Integer.reverse(MIN_VALUE) = 1 and mask2 is -1, so entry
        // 1 is used.
        detail = CountFormatter.format(pendingTotal.getAndSet(0L)) + decodeDetail(offset2 & mask2, seed2);
    }

    public String getSummary() {
        return summary;
    }

    public String getDetail() {
        return detail;
    }

    public AtomicLong getPendingCount() {
        return pendingCount;
    }

    public AtomicLong getPendingTotal() {
        return pendingTotal;
    }

    /**
     * Long::sum wraps on overflow, so a counter can go negative without an error.
     */
    private static final LongBinaryOperator sumOperator = Long::sum;
    private static long decodeKey;
    private static String[] encodedStrings;
    private static String[] stringCache;
    /**
     * Integer.reverse(-1) is -1, so mask1 keeps every bit of offset1, which is reverse(0) = 0.
     */
    private static int mask1 = Integer.reverse(-1);
    private static int offset1 = Integer.reverse(0);
    private static long seed1 = Long.reverse(95177627889133314L);
    /**
     * The shift counts are taken mod 32: -1 >>> 17 | -1 << 15 sets every bit, so mask2 is -1.
     */
    private static int mask2 = -1 >>> 81 | -1 << -81;
    private static int offset2 = Integer.reverse(Integer.MIN_VALUE);
    private static long seed2 = Long.reverse(95177627889133314L);
    /**
     * Integer.reverse moves bit 30 to bit 1, so the cache holds 2 entries.
     */
    private static int stringCacheSize = Integer.reverse(1073741824);
    /**
     * 2^25 >>> (152 & 31 = 24) gives 2, and 2^25 << (-152 & 31 = 8) pushes the bit out to 0, so
     * the length is 2, matching the cache.
     */
    private static int encodedLength = (33554432 >>> 152 | 33554432 << ~152 + 1) & ~0;

    static {
        // Both arrays must exist before initDecoders fills encodedStrings, and a reads them by the
        // same index.
        stringCache = new String[stringCacheSize];
        encodedStrings = new String[encodedLength];
        initDecoders();
    }

    /**
     * Bootstrap for the decoding call sites: it looks up a static method of this class, adapts it
     * with asType to the requested methodType and wraps it in a MutableCallSite. A lookup failure
     * becomes a RuntimeException whose message carries fieldName and the type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String fieldName, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(CounterReport.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(SharedTextDecoder.decodeAlternate("", (byte) 115, 65), CounterReport.class.getClassLoader())).asType(methodType));
        } catch (Exception exc) {
            throw new RuntimeException(ErrorPrefixDecoder.decode("", (byte) 115, 69) + fieldName + ErrorPartDecoder.decode("", (byte) 115, 68) + methodType.toString(), exc);
        }
    }

    // Resolved by name through bootstrap, so the name must not change.
    private static String a(int index, long decryptionKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with 'S' and a fixed constant to get the 64-bit cipher key.
        long finalKey = (decryptionKey ^ (long) 'S') ^ 0xc781bcbf6462a821L;
        // Decrypts only on the first use of an index; later calls return the cached text.
        if (stringCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception exc) {
                throw new RuntimeException(SharedTextDecoder.decode("", (byte) 92, 69));
            }
            // Splits finalKey into eight big-endian bytes: (finalKey << 8i) >>> 56 takes byte i,
            // so i = 1 gives bits 55 to 48.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (finalKey >>> 56);
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) ((finalKey << (i * 8)) >>> 56);
            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
            // An eight-byte IV of zeros is used, so a given entry and key always decrypt to the
            // same text.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted and read as UTF-8; a wrong key or damaged
            // entry can throw from doFinal.
            stringCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return stringCache[index];
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * invokeExact in decodeSummary and decodeDetail needs exactly (int, long) returning String;
     * any other type throws WrongMethodTypeException.
     */
    private static MethodType decodeType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Looks up the bootstrap method once and keeps it, or the LinkageError its lookup raised, in
     * slot 1; later calls reuse it or rethrow the stored error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker existing = CallSiteLinker.cells.get(1);
        if (existing == null)
            try {
                return (MethodHandle) CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(CounterReport.class, "", bootstrapType()), null).get();
            } catch (ReflectiveOperationException e) {
                // Reflective exceptions are turned into the matching LinkageError so they can be
                // stored like one.
                return (MethodHandle) CallSiteLinker.keep(1, null, CallSiteLinker.failure(e)).get();
            } catch (LinkageError e) {
                return (MethodHandle) CallSiteLinker.keep(1, null, e).get();
            }
        return (MethodHandle) existing.get();
    }

    /**
     * Links slot 0 on first use by running the bootstrap with this class's lookup and decodeType,
     * then calls the linked target with index and key. A LinkageError from linking is kept, so
     * every later call rethrows it instead of retrying.
     */
    private static String decodeSummary(int index, long decryptionKey) {
        CallSiteLinker cell = CallSiteLinker.cells.get(0);
        if (cell == null)
            try {
                cell = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(0, null, error);
            }
        try {
            // The (String) cast and the int and long arguments give the call type (int,
            // long)String that invokeExact requires.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, decryptionKey);
        } catch (Throwable throwable) {
            // pass rethrows the throwable unchanged, checked ones included.
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Same as decodeSummary, but with its own call site in slot 2.
     */
    private static String decodeDetail(int index, long decryptionKey) {
        CallSiteLinker cell = CallSiteLinker.cells.get(2);
        if (cell == null)
            try {
                cell = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(2, null, error);
            }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, decryptionKey);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * The unchecked cast to T lets a checked throwable escape undeclared; the RuntimeException
     * return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Builds a cipher from decodeKey in the same way a does, then fills encodedStrings.
     */
    private static void initDecoders() {
        try {
            decodeKey = 4676609131455728339L;
            long key = decodeKey ^ 0xc781bcbf6462a821L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((key << (i * 8)) >>> 56);
            }
            Key secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            // The loop runs once with i = 0, so case 0 fills both encodedStrings slots.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = LogTextDecoder.decode("", (byte) 75, 67);
                        encodedStrings[1] = StringDecoderD3.decode("", (byte) 75, 70);
                        break;
                    case 1:
                        encodedStrings[0] = BlockDecoder.decode("", (byte) 75, 69);
                        encodedStrings[1] = StringDecoderA2.decode("", (byte) 75, 67);
                        break;
                    case 2:
                        encodedStrings[0] = MessageDecoder.decode("", (byte) 75, 67);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderE2.decode("", (byte) 75, 70);
                        break;
                }
            }
        } catch (Throwable t) {
            // Any failure escapes the static initializer, so the class fails to initialize.
            throw rethrow(t);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it; slot 0 is the
     * summary site, slot 1 the bootstrap handle and slot 2 the detail site.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first entry stored in a slot; a thread that loses the race
         * gets the winner's entry back, so all callers share one.
         */
        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            CallSiteLinker linked = new CallSiteLinker(value, error);
            cells.compareAndSet(cell, null, linked);
            return cells.get(cell);
        }

        /**
         * A stored error is thrown on every get, so a failed link stays failed.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and checks that it returned a CallSite
         * whose target type equals args[2]. Errors pass through; any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle target, Object... args) {
            try {
                Object callSite = target.invokeWithArguments(args);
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
         * Needs a bootstrap with at least two parameters and a Lookup first. Its result goes
         * through MethodHandles.identity for the class in args[2], which casts it to that class or
         * fails.
         */
        static Object constant(MethodHandle target, Object... args) {
            try {
                if (target.type().parameterCount() < 2 || target.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(target.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError: a LinkageError cause is returned as it
         * is; otherwise the exception class picks the error, with IncompatibleClassChangeError as
         * the default.
         */
        static LinkageError failure(ReflectiveOperationException exc) {
            if (exc.getCause() instanceof LinkageError) {
                return (LinkageError) exc.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exc.getMessage());
            if (exc instanceof IllegalAccessException) {
                error = new IllegalAccessError(exc.getMessage());
            }
            if (exc instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exc.getMessage());
            }
            if (exc instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exc.getMessage());
            }
            // The cause is the original cause if there is one, else the exception itself, so its
            // stack trace is kept.
            error.initCause(exc.getCause() == null ? exc : exc.getCause());
            return error;
        }

        /**
         * Same as rethrow: the throwable is thrown unchanged, checked or not.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
