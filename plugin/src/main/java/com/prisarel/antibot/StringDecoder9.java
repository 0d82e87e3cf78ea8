/*
 * Gzip-compresses a payload after putting one entry into the caller's RequestContext; the entry's
 * key, its value and the failure message all come from method-handle call sites that take an int
 * index and a long key. Each site is linked on first use by invoking a bootstrap handle, and the
 * outcome, a call site or the LinkageError raised, is stored in a four-slot AtomicReferenceArray
 * so later calls reuse it. decryptString derives an eight-byte DES key from a long, decrypts a
 * Base64 entry and caches the text per index. The static initializer has to run first, since it
 * sizes the tables these paths read.
 */
package com.prisarel.antibot;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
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
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringDecoder9 {

    private static int gzipLevel;
    private static long seedD;
    private static long KEY_B;
    private static int ENCRYPTED_STRING_COUNT;
    private static long KEY_C;
    private static long KEY_D;
    private static long KEY_E;
    private static int ENCODE_SEED;
    private static long ERROR_OFFSET_LONG;
    private static int ENC_OFFSET;
    private static long KEY_F;
    private static long KEY_G;
    private static long KEY_H;
    private static String[] encryptedStrings;
    private static long KEY_J;
    private static long LONG_SEED_I;
    private static int MAP_OFFSET;
    private static int SHIFT_SEED;
    private static long KEY_K;
    private static int MASK_M;
    private static int MASK_Q;
    /**
     * Per-index text cache filled lazily by decryptString; a non-null slot is returned without
     * decrypting again.
     */
    private static String[] decryptedCache;
    private static int START_INDEX;
    private static int flagA2;
    private static int BASE_INDEX;
    private static int FULL_MASK;
    private static long SECONDARY_KEY;
    private static int MASK_X;
    private static int ERROR_SEED_AC;
    private static long KEY_L;
    private static long KEY_M;
    private static int MASK_J;
    /**
     * Bootstrap-shaped factory: looks up a static method of PayloadEncoder by name and descriptor,
     * adapts it to the requested type and wraps it in a MutableCallSite. Any lookup or adaptation
     * failure becomes a RuntimeException whose message carries the requested name and type, with
     * the original as cause.
     */
    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle methodHandle = lookup.findStatic(PayloadEncoder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorMessages.decode("", (byte) 116, 65), PayloadEncoder.class.getClassLoader()));
            // asType makes the handle match the requested type exactly, as invokeExact at the call
            // sites requires; it throws if the types cannot be converted.
            return new MutableCallSite(methodHandle.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderD.decode("", (byte) 116, 69) + name + StringDecoderF.decode("", (byte) 116, 65) + type.toString(), e);
        }
    }
    // Initializes the shared keys, indices and string tables of PayloadEncoder.
    static {
        StringDecoder9.flagA2 = Integer.reverse(1073741824);
        // Int and long shifts keep only the low five or six bits of their count, so each
        // rotate-style expression in this block yields a fixed value.
        StringDecoder9.BASE_INDEX = 0 >>> 36 | 0 << -36;
        StringDecoder9.seedD = Long.reverse(-6610500096105583259L);
        PayloadEncoder.ERROR_OFFSET_LONG = Long.reverse(-6485183463413514240L);
        PayloadEncoder.START_INDEX = 0 >>> 84 | 0 << -84;
        StringDecoder9.gzipLevel = (1 >>> 96 | 1 << -96) & ~0;
        StringDecoder9.FULL_MASK = Integer.reverse(-1);
        PayloadEncoder.LONG_SEED_I = Long.reverse(162913743459642725L);
        PayloadEncoder.MASK_J = (536870912 >>> 28 | 536870912 << -28) & ~0;
        StringDecoder9.SECONDARY_KEY = Long.reverse(-6610500096105583259L);
        PayloadEncoder.KEY_F = Long.reverse(-6485183463413514240L);
        PayloadEncoder.MASK_M = Integer.reverse(-1073741824);
        PayloadEncoder.KEY_B = Long.reverse(-6610500096105583259L);
        PayloadEncoder.KEY_G = Long.reverse(-6485183463413514240L);
        PayloadEncoder.ENCODE_SEED = 67108864 >>> 88 | 67108864 << -88;
        PayloadEncoder.MASK_Q = Integer.reverse(-1);
        PayloadEncoder.KEY_H = Long.reverse(162913743459642725L);
        PayloadEncoder.SHIFT_SEED = 5 >>> 96 | 5 << -96;
        PayloadEncoder.KEY_C = Long.reverse(-6610500096105583259L);
        PayloadEncoder.KEY_D = Long.reverse(-6485183463413514240L);
        PayloadEncoder.ENC_OFFSET = (24 >>> 226 | 24 << -226) & ~0;
        PayloadEncoder.KEY_L = Long.reverse(162913743459642725L);
        PayloadEncoder.MASK_X = Integer.reverse(-536870912);
        PayloadEncoder.KEY_J = Long.reverse(162913743459642725L);
        PayloadEncoder.MAP_OFFSET = (16384 >>> 171 | 16384 << ~171 + 1) & ~0;
        PayloadEncoder.KEY_M = Long.reverse(-6610500096105583259L);
        PayloadEncoder.KEY_E = Long.reverse(-6485183463413514240L);
        PayloadEncoder.ERROR_SEED_AC = Integer.reverse(-1879048192);
        PayloadEncoder.KEY_K = Long.reverse(162913743459642725L);
        PayloadEncoder.decryptedStringCount = Integer.reverse(1342177280);
        PayloadEncoder.ENCRYPTED_STRING_COUNT = 10 >>> 160 | 10 << ~160 + 1;
        StringDecoder9.decryptedCache = new String[PayloadEncoder.decryptedStringCount];
        PayloadEncoder.encryptedStrings = new String[PayloadEncoder.ENCRYPTED_STRING_COUNT];
        // Both arrays are allocated before this call, so they exist when it runs.
        PayloadEncoder.loadEncryptedStrings();
    }
    /**
     * Records one entry in context, then returns the gzip-compressed form of payload. The key and
     * the value each go through their own call site, index and key, so each is linked on its own
     * first use; the value's key argument is KEY_M ^ KEY_E rather than a single field.
     */
    public static byte[] gzipCompress(RequestContext context, byte[] payload) {
        context.put(StringDecoder9.decryptSite0(PayloadEncoder.MASK_X, PayloadEncoder.KEY_J),
                StringDecoder9.decryptSite1(PayloadEncoder.MAP_OFFSET, (PayloadEncoder.KEY_M ^ PayloadEncoder.KEY_E)));

        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Try-with-resources closes the GZIPOutputStream before toByteArray; closing writes
            // the gzip trailer, so reading output inside the block would give a truncated stream.
            try (GZIPOutputStream gzip = new GZIPOutputStream(output)) {
                gzip.write(payload);
            }
            return output.toByteArray();
        } catch (IOException e) {
            // The IOException is rethrown unchecked, with its message from the third call site and
            // the original kept as cause.
            throw new RuntimeException(decryptSite2(PayloadEncoder.ERROR_SEED_AC, PayloadEncoder.KEY_K), e);
        }
    }

    /**
     * Returns the text for index flag, decrypting it only when its cache slot is null. The long
     * key is XORed with two constants, and the resulting 64 bits become the DES key. A flag
     * outside the cache bounds throws ArrayIndexOutOfBoundsException. The check is not
     * synchronized, so concurrent first calls may each decrypt and write the slot.
     */
    private static String decryptString(int flag, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long total = key ^ 0x65 ^ 0xfe1ec3b88d54fd3dL;
        if (StringDecoder9.decryptedCache[flag] == null) {
            Cipher desCipher;
            SecretKeyFactory secretKeyFactory;

            try {
                desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is reported without the original
                // exception as cause.
                throw new RuntimeException(StringDecoderE3.decode("", (byte) 2, 65));
            }

            // Splits total into eight bytes, most significant first: shifting left by i*8 drops
            // the higher bytes and >>> 56 keeps the next one, so for i = 1 the byte is bits 55 to
            // 48.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (total >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (total << i * 8 >>> 56);
            }

            // DESKeySpec reads the first eight bytes; DES treats the low bit of each byte as
            // parity.
            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            desCipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            // The stored text is Base64-decoded, decrypted and read as UTF-8; if doFinal throws,
            // the slot stays null and a later call tries again.
            StringDecoder9.decryptedCache[flag] = new String(desCipher.doFinal(Base64.getDecoder().decode(PayloadEncoder.encryptedStrings[flag])), StandardCharsets.UTF_8);
        }

        return StringDecoder9.decryptedCache[flag];
    }

    /**
     * Calls the target linked for cell 0. On first use it builds the call site through
     * bootstrapHandle; if linking fails, it stores the LinkageError instead, so every later call
     * rethrows that same error rather than linking again. Because keep uses compareAndSet, racing
     * threads all use whichever record was stored first.
     */
    private static String decryptSite0(int flag, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(0,
                        CallSiteLinkage.site(StringDecoder9.bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                StringDecoder9.decryptType()),
                        null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(0, null,
                        e);
            }
        }
        try {
            // invokeExact needs the static types to be exactly (int, long) to String; the
            // primitive arguments and the String cast supply that, and site has already checked
            // the target's type.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(flag, key);
        } catch (Throwable T) {
            // pass throws the Throwable unchanged, checked ones included; its return type only
            // lets this line be written as a throw.
            throw CallSiteLinkage.pass(T);
        }
    }

    /**
     * Resolves, once, a static method of PayloadEncoder with the bootstrap type and caches it in
     * cell 1. Reflective failures are turned into a LinkageError by failure, so they are cached
     * and rethrown the same way as linkage errors.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PayloadEncoder.class, "",
                        StringDecoder9.bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteLinkage.keep(1, null,
                        CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(1, null,
                        e);
            }
        }
        // get rethrows a cached error, so a failed lookup fails again here on every call.
        return (MethodHandle) cell.get();
    }

    /**
     * Bootstrap signature: lookup, name and requested type in, call site returned as Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] args = new Class[3];
        args[0] = MethodHandles.Lookup.class;
        args[1] = String.class;
        args[2] = MethodType.class;
        return MethodType.methodType(Object.class, args);
    }

    /**
     * Type each call site here must have: int index and long key in, String out; site compares the
     * linked target against it.
     */
    private static MethodType decryptType() {
        Class<?>[] args = new Class[2];
        args[0] = int.class;
        args[1] = long.class;
        return MethodType.methodType(String.class, args);
    }

    /**
     * Same scheme as decryptSite0 but on its own cell 2, so the value in gzipCompress links
     * separately from the key.
     */
    private static String decryptSite1(int flag, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(2,
                        CallSiteLinkage.site(StringDecoder9.bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                StringDecoder9.decryptType()),
                        null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(2, null,
                        e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(flag, key);
        } catch (Throwable T) {
            throw CallSiteLinkage.pass(T);
        }
    }

    /**
     * Same scheme on cell 3, used only for the message of the compression failure.
     */
    private static String decryptSite2(int flag, long key) {
        CallSiteLinkage cell = CallSiteLinkage.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(3,
                        CallSiteLinkage.site(StringDecoder9.bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                StringDecoder9.decryptType()),
                        null);
            } catch (LinkageError e) {
                cell = CallSiteLinkage.keep(3, null,
                        e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(flag, key);
        } catch (Throwable T) {
            throw CallSiteLinkage.pass(T);
        }
    }

    /**
     * Immutable record of one linking attempt: a value, or the LinkageError it raised. The shared
     * array has four slots: 0 for decryptSite0, 1 for bootstrapHandle, 2 for decryptSite1 and 3
     * for decryptSite2; any other index throws IndexOutOfBoundsException.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells =
                new AtomicReferenceArray<CallSiteLinkage>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Publishes a new record only while the slot is empty and returns whatever the slot then
         * holds, so the first writer wins and later writers drop their own result.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Runs the bootstrap with lookup, name and type, and accepts only a CallSite whose target
         * type equals args[2]. Errors pass through unchanged; any other throwable, including the
         * ClassCastException and WrongMethodTypeException raised here, is wrapped in
         * BootstrapMethodError. That is a LinkageError, which the decryptSite methods catch and
         * cache.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object candidate = bootstrap.invokeWithArguments(args);
                if (!(candidate instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) candidate).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return candidate;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, invokes it, and
         * passes the result through the identity handle of the class in args[2], which converts it
         * to that type or throws.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Converts a reflective exception to a LinkageError. A LinkageError cause is returned as
         * it is; otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException
         * map to their Error counterparts, and anything else to IncompatibleClassChangeError. The
         * new error's cause is the exception's own cause, or the exception itself when it has
         * none.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
            LinkageError mapped = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) mapped = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) mapped = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) mapped = new NoSuchFieldError(exception.getMessage());
            Throwable cause = exception.getCause() == null ? exception : exception.getCause();
            mapped.initCause(cause);
            return mapped;
        }

        /**
         * The cast to T is unchecked and erased, so the original Throwable is thrown as it is,
         * even when checked; the method never returns normally.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decode(String text, int key, int mode) {
        // key and mode are not read, so any values give the same result, and a null text returns
        // null.
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decrypt(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String reveal(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String unscramble(String text, int key, int mode) {
        return text;
    }
}
