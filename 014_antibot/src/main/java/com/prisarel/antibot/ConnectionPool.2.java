/*
 * Wraps a HikariDataSource built from a caller-supplied config, exposing connection borrowing and
 * a single close. The messages for a repeated close and a failed borrow come from
 * decryptCallSiteOne and decryptCallSiteTwo. Each lazily links a MutableCallSite through
 * bootstrapCallSite to the static method a, which DES-decrypts a Base64 entry of encryptedStrings
 * and caches the text in decryptedStrings. The static initializer must fill encryptedStrings
 * before a can run. Linked call sites, the shared bootstrap handle and any linkage failure are
 * stored once per slot in CallSiteLinkage.cells.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.hikari.HikariConfig;
import com.prisarel.antibot.lib.hikari.HikariDataSource;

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
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

public class ConnectionPool {

    /**
     * Plaintext cache indexed like encryptedStrings; a null slot means that entry has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings = new String[2];
    /**
     * Base64 ciphertexts filled by initEncryptedStrings and read by a at the same index.
     */
    private static String[] encryptedStrings = new String[2];
    /**
     * XORed with xorKeyB to form the key argument that close passes to a.
     */
    private static long xorKeyA = Long.reverse(2742071189417218667L);
    /**
     * Long.reverse of the sign-bit-only value is 1, and a XORs its key with 1 again, so the two
     * cancel and a effectively uses xorKeyA.
     */
    private static long xorKeyB = Long.reverse(-9223372036854775808L);
    private static long messageSeed = Long.reverse(-6481300847437557141L);
    /**
     * Slot index for the message thrown by close.
     */
    private static int messageKey = Integer.reverse(0);
    /**
     * Integer.reverse of the sign-bit-only value is 1, and errorMask reverses to -1 (all bits
     * set), so errorCode & errorMask is 1, selecting slot 1 for getConnection's message.
     */
    private static int errorCode = Integer.reverse(-2147483648);
    private static int errorMask = Integer.reverse(-1);

    static {
        // Must run before any decryption, or a would find a null ciphertext.
        initEncryptedStrings();
    }

    /**
     * Lombok generates getDataSource for this field.
     */
    @Getter private final HikariDataSource dataSource;

    public ConnectionPool(HikariConfig config) {
        this.dataSource = new HikariDataSource(config);
    }

    /**
     * A second close throws IllegalStateException instead of closing again; its message is
     * decrypted from slot messageKey.
     */
    public void close() {
        if (dataSource.isClosed()) {
            throw new IllegalStateException(decryptCallSiteOne(messageKey, (xorKeyA) ^ (xorKeyB)));
        } else {
            dataSource.close();
        }
    }

    /**
     * Any pool failure is wrapped in SQLException with the slot-1 message and the original as
     * cause, then rethrown unchecked so the method declares no throws clause.
     */
    public Connection getConnection() {
        try {
            try {
                return dataSource.getConnection();
            } catch (Exception e) {
                throw new SQLException(decryptCallSiteTwo(errorCode & errorMask, messageSeed), e);
            }
        } catch (Throwable thrown) {
            // rethrowUnchecked throws the SQLException itself through an erased generic cast; the
            // throw keyword here only satisfies the compiler.
            throw rethrowUnchecked(thrown);
        }
    }

    // Resolved by name from the bootstrap method.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Undoes the extra XOR with 1 applied by callers and mixes in the same constant that
        // initEncryptedStrings uses.
        long derivedKey = key ^ (1L) ^ (0xa1ac41dd7e8a17b2L);
        // Decrypts only on the first request for a slot; later calls return the cached string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder2.decode("", (byte) 0x33, 65));
            }

            byte[] keyBytes = new byte[8];
            // Splits derivedKey into eight DES key bytes, most significant first.
            keyBytes[0] = (byte) ((int) (derivedKey >>> 56));

            for (int i = 1; i < 8; ++i) {
                // Shifting left by i*8 and then unsigned right by 56 isolates byte i; for example,
                // i = 1 takes bits 55 to 48.
                keyBytes[i] = (byte) ((int) (derivedKey << i * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static void initEncryptedStrings() {
        long seed = -3005079215925907356L;
        // Same key derivation as in a, without the XOR with 1.
        long derivedKey = seed ^ (0xa1ac41dd7e8a17b2L);

        try {
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (derivedKey >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (derivedKey << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // With states set to 1, only state 0 is visited, which fills both slots.
            for (int state = 0, states = 1; state < states; state++) {
                switch (state) {
                    case 0:
                        encryptedStrings[0] = StringDecoderC3.decode("", (byte) 70, 69);
                        encryptedStrings[1] = StringDecoderC2.decode("", (byte) 70, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = DescriptorDecoder.decode("", (byte) 70, 69);
                        encryptedStrings[1] = StringDecoderC.decode("", (byte) 70, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = DescriptorDecoder.decodeAlternate("", (byte) 70, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderB.decode("", (byte) 70, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves the static initializer as is, so class
            // initialization fails.
            throw rethrowUnchecked(thrown);
        }

    }

    /**
     * Looks up a static method of this class by the name built from the byte array and adapts it
     * with asType to the requested type. It wraps the result in a MutableCallSite and returns it
     * as Object, matching bootstrapType.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite callSite;
        try {
            callSite = new MutableCallSite(lookup.findStatic(ConnectionPool.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderC5.decode("", (byte) 51, 66),
                            (ConnectionPool.class).getClassLoader())).asType(type));
        } catch (Exception e) {
            // The failure message carries the requested name and type, with the lookup exception
            // as cause.
            throw new RuntimeException(StringDecoderK.decode("", (byte) 51, 69) + name + StringDecoderE3.decode("", (byte) 51, 68) + type.toString(), e);
        }

        return callSite;
    }

    /**
     * Uses cell 0. The first call links through the bootstrap handle in cell 1; a LinkageError is
     * cached, so every later call rethrows it from get. invokeExact needs the target to be exactly
     * (int, long)String, which site has already checked.
     */
    private static String decryptCallSiteOne(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptStringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 is shared by both decrypt call sites. Reflective failures are turned into
     * LinkageErrors by failure before caching, so lookup errors surface as errors on every call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup()
                                .findStatic(ConnectionPool.class,
                                        "",
                                        bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Must match bootstrapCallSite's parameter and return types for findStatic to succeed.
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType decryptStringType() {
        // Must match the signature of a.
        Class<?>[] params = {int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * Same as decryptCallSiteOne but uses cell 2, so the two call sites link separately while
     * sharing the bootstrap handle.
     */
    private static String decryptCallSiteTwo(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptStringType()), null);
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

    /**
     * Lazily linked call sites and method handles, cached per cell together with any linkage failure.
     */
    private static final class CallSiteLinkage {

        /**
         * Three slots: 0 and 2 hold call sites, 1 holds the bootstrap method handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first writer wins through compareAndSet; a thread that loses the race returns the
         * stored entry, so all callers see the same value or error for a cell.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            CallSiteLinkage entry = cells.get(cell);
            if (entry == null) {
                cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
                entry = cells.get(cell);
            }
            return entry;
        }

        Object get() {
            // A cached failure is rethrown on every access, not just the first.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type. It rejects a result that is not a
         * CallSite, or whose target type differs from parts[2]. Errors pass through; other
         * throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... parts) {
            try {
                Object result = bootstrap.invokeWithArguments(parts);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(parts[2])) {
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
         * Requires a bootstrap with at least two parameters, the first a Lookup, then passes the
         * result through an identity handle of class parts[2], which casts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... parts) {
            try {
                if (bootstrap.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                }
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = bootstrap.invokeWithArguments(parts);
                return MethodHandles.identity((Class<?>) parts[2]).invoke(result);
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError cause is returned as is. Otherwise the exception type picks the
            // error, for example NoSuchMethodException becomes NoSuchMethodError, with
            // IncompatibleClassChangeError as the fallback.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                result = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(cause.getMessage());
            }
            result.initCause(cause.getCause() == null ? cause : cause.getCause());
            return result;
        }

        /**
         * Throws t unchanged; the generic cast lets callers throw checked throwables without
         * declaring them.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Same unchecked rethrow as CallSiteLinkage.pass, used by the instance methods and the static
     * initializer.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

}
