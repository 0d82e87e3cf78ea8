/*
 * Holds a table of Base64-encoded, DES-encrypted strings and turns an index into its plaintext on
 * demand, caching each result in a parallel array. The static initializer sizes both tables, sets
 * the two keys and fills the encoded table. toString then reaches the decrypting method a through
 * a MutableCallSite and invokes it with intKey and longKey. Each linkage step stores its result or
 * its LinkageError once in CallSiteLinkage, so later calls reuse the same site or rethrow the same
 * error. The network methods do nothing except report the READY state.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DesStringDecryptor implements NetworkField, NetworkSerializable {

    private static int intKey;
    private static long longKey;
    private static long encryptedKey;

    private static String[] encodedStrings;
    private static String[] decodedStrings;

    /**
     * Java masks int shift distances to five bits, so this is (0x1000 >>> 12) | (0x1000 << 20),
     * which is 1 | 0 = 1. The decoded cache therefore has a single slot.
     */
    private static int decodedCount = (0x1000 >>> 108) | (0x1000 << -108);
    private static int encodedCount;

    static {
        // By the same masking this is (0x10000 >>> 16) | (0x10000 << 16), which is 1 | 0 = 1.
        // Index 0 is the only valid string index.
        encodedCount = (0x10000 >>> 176) | (0x10000 << -176);
        // Integer.reverse(0) is 0, so toString always passes index 0.
        intKey = Integer.reverse(0);
        longKey = Long.reverse(323649119585906709L);
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // This must run after both arrays are allocated, because initStrings writes into
        // encodedStrings.
        initStrings();
    }

    /**
     * Goes through the call site instead of calling a directly, so the first call links the site
     * and every later call reuses it.
     */
    @Override
    public String toString() {
        return invokeSite(intKey, longKey);
    }

    @Override
    public void read(ByteBuf in, FieldSet fieldSet) {}

    @Override
    public void write(ByteBuf out, FieldSet fieldSet) {}

    @Override
    public ConnectionState getState() {
        return ConnectionState.READY;
    }

    // Resolved by name from the bootstrap method; decrypts and caches the string at the given index.
    private static String a(int index, long seed)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
                   InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is folded with two constants into the 64-bit DES key material. A given seed
        // therefore always yields the same key.
        long key = (seed ^ 0x17L) ^ 0x4f5a306411649c18L;
        // Only a missing cache entry is decrypted, so each index pays for cipher setup and
        // decryption just once.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception t) {
                throw new RuntimeException(Base64TextDecoder.unscramble("", (byte) 80, 69));
            }
            // Splits the key big-endian into 8 bytes, and byte i is the i-th most significant
            // byte. For example, 0x0102030405060708 gives 01, 02 … 08.
            byte[] keyBuffer = new byte[8];
            keyBuffer[0] = (byte) (key >>> 56);
            for (int i8 = 1; i8 < 8; i8++) {
                keyBuffer[i8] = (byte) ((key << (i8 * 8)) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. An all-zero 8-byte IV is used, matching the setup in
            // initStrings.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBuffer)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the bytes as UTF-8. A null
            // entry or a malformed Base64 string fails here.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static void initStrings() {
        try {
            encryptedKey = -6337528762377454025L;
            long key = encryptedKey ^ 0x4f5a306411649c18L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] bKey = new byte[8];
            bKey[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                bKey[i] = (byte) ((key << (i * 8)) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(bKey)), new IvParameterSpec(new byte[8]));
            int index = 0;
            // count is 1, so only case 0 runs, and slot 0 is filled from StringDecoderF.decode.
            for (int count = 1; index < count; index++) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = StringDecoderF.decode("", (byte) 27, 66);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderC.decode("", (byte) 27, 66);
                        break;
                    case 2:
                        encodedStrings[0] = DescriptorDecoder.decrypt("", (byte) 27, 67);
                        break;
                    case 4:
                        encodedStrings[0] = ArrayStringDecoder.decipher("", (byte) 27, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, escapes the static initializer unchanged in type.
            throw rethrow(thrown);
        }
    }

    /**
     * The unchecked cast to T lets a checked Throwable be thrown without a throws clause. The
     * RuntimeException return type lets callers write "throw rethrow(x)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Binds the call site to the static method a, adapted with asType to the requested type.
     * Lookup errors become a RuntimeException whose message includes the tag and the type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String tag, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(DesStringDecryptor.class,
                                                         new String(new byte[] {
                                                            97
                                                        }, StandardCharsets.UTF_8),
                                                         MethodType.fromMethodDescriptorString(ErrorStringDecoder.decode("", (byte) 57, 66), DesStringDecryptor.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(InStringDecoder.decipher("", (byte) 57, 70) + tag + ArrayStringDecoder.decrypt("", (byte) 57, 67) + type.toString(), e);
        }
    }

    private static String invokeSite(int intKey, long longKey) {
        // Cell 0 holds the linked CallSite, or the error from the first attempt to link it.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // The expected type passed here is checked by CallSiteLinkage.site against the
                // returned target, so a mismatch fails at link time.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                // Caching the error makes every later call rethrow the same LinkageError instead
                // of relinking.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String shape, which is why the result is cast
            // straight to String.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(intKey, longKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle handle() {
        // Cell 1 caches the handle to a static method of this class with the (Lookup, String,
        // MethodType) signature.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(DesStringDecryptor.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are turned into the matching LinkageError first, so only
                // errors are ever cached.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType callSiteType() {
        return MethodType.methodType(String.class, new Class[] { int.class, long.class });
    }

    /**
     * A write-once record of one linkage result: a value, or the error to rethrow when it is read.
     */
    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first writer win. Reading the cell back gives racing
            // threads the same stored record.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error on every read, so one failed link fails every call the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                // The bootstrap must return a CallSite whose target type equals args[2]. Otherwise
                // it fails with ClassCastException or WrongMethodTypeException, which are then
                // wrapped.
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires at least two parameters with a Lookup first. The result is then
                // converted through an identity handle for the class given in args[2].
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            // Starts from IncompatibleClassChangeError and narrows it for access, method and field
            // failures. The cause is the original exception's cause, or the exception itself when
            // it has none.
            LinkageError out = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                out = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(error.getMessage());
            }
            out.initCause(error.getCause() == null ? error : error.getCause());
            return out;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
