/*
 * Decides whether a java.util.logging record passes by running each filter from
 * Logger3.getFilters() on its logger name, message and parameters. When any filter returns true,
 * the record's message is replaced with a cached decrypted string and the record is refused;
 * otherwise the optional delegate filter decides. Message strings are Base64 text decrypted with
 * DES on first use and kept in decryptedCache. They are reached through method-handle call sites
 * that are linked lazily and stored in CallSiteLinkage slots. A filter that throws sets the
 * per-instance failed flag, after which the filters are no longer consulted.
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
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Filter;
import java.util.logging.LogRecord;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Log filter that drops or rewrites records matched by the registered filters.
 */
public final class SecureLogFilter implements Filter {
    private static final Object[] emptyParameters;
    private static int nullAllowedResult = Integer.reverse(Integer.MIN_VALUE);
    private static int nullDeniedResult = 0 >>> 79 | 0 << ~79 + 1;
    private static int cacheSize;
    private static int encodedCount;
    private static long cipherKey;
    private static int replacedResult;
    private static String[] decryptedCache;
    private static String[] encodedStrings;
    private static int exceptionSiteMask;
    private static int exceptionSiteBits;
    private static int dropOnFailure;
    private static long exceptionSiteKey;
    private static long messageSiteKey2;
    private static int messageSiteKey;
    private static int failureFlag;
    private static int allowedResult;
    private static int deniedResult;
    private static int emptyParameterCount;

    static {
        // Integer.reverse moves bit 31 to bit 0, so reverse(Integer.MIN_VALUE) is 1, reverse(0) is
        // 0, reverse(-1) is -1 and reverse(1073741824), which has bit 30 set, is 2. The shift-or
        // expressions on 0 stay 0. So allowedResult and failureFlag are 1, deniedResult,
        // replacedResult and dropOnFailure are 0, and exceptionSiteMask & exceptionSiteBits is 1 &
        // -1 = 1.
        allowedResult = Integer.reverse(Integer.MIN_VALUE);
        deniedResult = Integer.reverse(0);
        messageSiteKey = 0 >>> 132 | 0 << ~132 + 1;
        messageSiteKey2 = Long.reverse(4281554192834911132L);
        replacedResult = (0 >>> 214 | 0 << ~214 + 1) & ~0;
        exceptionSiteMask = Integer.reverse(Integer.MIN_VALUE);
        exceptionSiteBits = Integer.reverse(-1);
        exceptionSiteKey = Long.reverse(4281554192834911132L);
        failureFlag = Integer.reverse(Integer.MIN_VALUE);
        dropOnFailure = (0 >>> 176 | 0 << ~176 + 1) & ~0;
        cacheSize = Integer.reverse(1073741824);
        encodedCount = Integer.reverse(1073741824);
        emptyParameterCount = Integer.reverse(0);
        // Both arrays hold 2 entries and must exist before loadEncodedStrings writes into
        // encodedStrings, so this order cannot change.
        decryptedCache = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        loadEncodedStrings();
        emptyParameters = new Object[emptyParameterCount];
    }

    /**
     * May be null, in which case only the registered filters decide.
     */
    private final Filter delegate;
    /**
     * Set once a filter throws and never cleared, so every later record on this instance skips the
     * filters.
     */
    private boolean failed;

    public SecureLogFilter(Filter delegate) {
        this.delegate = delegate;
    }

    // Decrypts the encoded string at the given index once and caches it; looked up by name from bootstrap.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 2L ^ 0x529cb3cd54e079dL;
        // Decrypts only on the first request for an index; later calls return the cached string.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0x00000000], StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[0x00000000], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorMessageDecoder.decode("", (byte) 17, 69));
            }
            // Lays the 64-bit key out most significant byte first: key 0x0102030405060708 gives
            // bytes 01 02 03 04 05 06 07 08, since each step shifts byte i to the top and then
            // down to the low 8 bits.
            byte[] keyBytes = new byte[0x00000008];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 0x00000008; i++) {
                keyBytes[i] = (byte) ((key << (i * 8)) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory
                    .generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[0x00000008]));
            // The stored entry is Base64 text; it is decoded to bytes, decrypted and read back as
            // UTF-8.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    @Override
    public boolean isLoggable(LogRecord record) {
        // For a null record, a null message or after an earlier filter failure, only the delegate
        // is asked; with no delegate the result is true because nullAllowedResult is 1.
        if (record == null || record.getMessage() == null || failed) {
            if (delegate != null && !delegate.isLoggable(record)) {
                return (nullDeniedResult & 1) != 0;
            }
            return (nullAllowedResult & 1) != 0;
        }

        // Null parameters are replaced by the zero-length emptyParameters array, so filters never
        // receive null.
        Object[] parameters = record.getParameters();
        // noneMatch stops at the first filter returning true, so filters after it do not run;
        // matched is true only when no filter claimed the record.
        boolean matched = Logger3.getFilters().stream().noneMatch(filter -> {
            try {
                return filter.filter(record.getLoggerName(), record.getMessage(), parameters == null
                        ? emptyParameters
                        : parameters);
            } catch (Throwable throwable) {
                // The argument evaluates to 1, so the logged text is decryptedCache slot 1.
                Logger3.logError(exceptionMessage(exceptionSiteMask & exceptionSiteBits, exceptionSiteKey), throwable);
                // Marks this instance failed; returning false counts the throwing filter as not
                // matching, so the remaining filters still run for this record.
                failed = failureFlag != 0;
                return dropOnFailure != 0;
            }
        });
        if (matched) {
            if (delegate != null && !delegate.isLoggable(record)) {
                return (deniedResult & 1) != 0;
            }
            return (allowedResult & 1) != 0;
        }
        // The first argument is 0, so the new message is decryptedCache slot 0; the record is
        // still refused because replacedResult is 0.
        record.setMessage(replacementMessage(messageSiteKey, messageSiteKey2));
        return replacedResult != 0;
    }

    private static void loadEncodedStrings() {
        try {
            cipherKey = 4168716360203163358L;
            long key = cipherKey ^ 0x529cb3cd54e079dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[0x00000000], StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[0x00000000], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[0x00000008];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 0x00000008; i++) {
                keyBytes[i] = (byte) ((key << (i * 8)) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory
                    .generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[0x00000008]));
            // With length 1 the body runs only for i = 0, which fills both slots of
            // encodedStrings.
            for (int i = 0, length = 1; i < length; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = StringDecoderC2.decode("", (byte) 94, 67);
                        encodedStrings[1] = ErrorMessageDecoder.decode("", (byte) 94, 69);
                        break;
                    case 1:
                        encodedStrings[0] = MessageDecoder2.decode("", (byte) 94, 70);
                        encodedStrings[1] = StringDecoderC2.decodeAlternate("", (byte) 94, 65);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoder15.decode("", (byte) 94, 65);
                        break;
                    case 4:
                        encodedStrings[0] = ActionTextDecoder.decode("", (byte) 94, 67);
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Rethrows the original throwable unwrapped, so it surfaces from class initialization.
            throw rethrow(throwable);
        }
    }

    // Links a call site to the string decryptor a(int, long).
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // The method descriptor comes from ButtonStrings and is resolved against this class's
            // loader.
            MethodHandle target = caller.findStatic(SecureLogFilter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType
                    .fromMethodDescriptorString(ButtonStrings.decode("", (byte) 121, 66), SecureLogFilter.class
                            .getClassLoader()));
            // asType adapts the handle to the type the caller asked for, which here is (int, long)
            // returning String.
            return new MutableCallSite(target.asType(type));
        } catch (Exception e) {
            // The message carries the requested name and type, and the original exception is kept
            // as the cause.
            throw new RuntimeException(ActionTextDecoder.decodeAlternate("", (byte) 121, 65) + name + StringDecoderA.decode("", (byte) 121, 68) + type.toString(), e);
        }
    }

    /**
     * The cast to the erased type T is unchecked, so any throwable, checked or not, escapes
     * unchanged; the RuntimeException return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String exceptionMessage(int msg, long p) {
        // Slot 0 holds this site; the first call links it and later calls reuse the stored result.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);

        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles
                        .lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                // A linkage failure is stored too, so every later call rethrows the same error
                // instead of relinking.
                linkage = CallSiteLinkage.keep(0, null, e);
            }
        }

        try {
            // invokeExact needs the exact (int, long)String shape, which the String cast and the
            // int and long arguments supply.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(msg, p);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap handle shared by both message sites.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles
                        .lookup().findStatic(SecureLogFilter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are converted to the matching LinkageError before
                // being stored.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage
                        .failure(error));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType siteType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static String replacementMessage(int msg, long p) {
        // Slot 2 holds the replacement-message site, linked and reused like slot 0.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage
                        .site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(msg, p);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, in one of three shared
     * slots.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(0x00000003);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object v, LinkageError e) {
            this.value = v;
            this.error = e;
        }

        static CallSiteLinkage keep(int idx, Object v, LinkageError e) {
            // compareAndSet keeps the first stored result if two threads link at once; every
            // caller then reads back that same winner.
            cells.compareAndSet(idx, null, new CallSiteLinkage(v, e));
            return cells.get(idx);
        }

        /**
         * A stored error is thrown on each read.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are lookup, name and type; the result must be a CallSite whose target type equals
         * args[2], and any non-Error failure becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[0x00000002])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap taking a Lookup first and at least two parameters, then converts
         * its result to the class in args[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                Object result = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(result);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException t) {
            // A LinkageError cause is returned as is; otherwise the exception type picks the
            // error, IncompatibleClassChangeError by default.
            if (t.getCause() instanceof LinkageError) {
                return (LinkageError) t.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(t.getMessage());
            if (t instanceof IllegalAccessException) {
                error = new IllegalAccessError(t.getMessage());
            }
            if (t instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(t.getMessage());
            }
            if (t instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(t.getMessage());
            }

            // The cause is the original cause when present, else the reflective exception itself.
            error.initCause(t.getCause() == null ? t : t.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used by the call-site readers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
