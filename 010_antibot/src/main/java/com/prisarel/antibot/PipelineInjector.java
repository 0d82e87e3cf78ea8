/*
 * Inserts a shared handler into a Netty pipeline once per channel, then steps out of it. The
 * inserted handler is named by a string that is stored Base64-encoded and DES-encrypted, and is
 * decrypted on demand by the static method a and cached per index. channelActive does not call a
 * directly: decryptViaLinkage builds a MutableCallSite through bootstrapCallSite and invokes its
 * target, and both the call site and the bootstrap handle are cached in Linkage cells, failures
 * included. The static block fills the ciphertext table before any decryption can run.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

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

class PipelineInjector extends ChannelInboundHandlerAdapter {

    /**
     * Decrypted strings by index. A null slot means not yet decrypted. The array is sized by
     * cacheSize, which is 1, so only index 0 exists.
     */
    private static String[] stringCache;
    /**
     * Base64 ciphertexts by index, filled by initStrings and sized by encryptedCount, which is 1.
     */
    private static String[] encryptedStrings;
    /**
     * Supplies the name of the existing handler that the new one is inserted after.
     */
    final ChannelUtil config;

    // Looked up by name ("a") from bootstrapCallSite.
    private static String a(int index, long key)
            throws InvalidAlgorithmParameterException,
                   InvalidKeyException,
                   InvalidKeySpecException,
                   BadPaddingException,
                   IllegalBlockSizeException {
        long desKey;
        Cipher cipher;
        SecretKeyFactory factory;
        byte[] keyData;
        // The caller's key is not the DES key itself. It is XORed with 0x1e and then with a fixed
        // constant to get the 64-bit key material.
        key ^= 0x1e;
        key ^= 0x410e49339c616d9aL;
        desKey = key;
        // On a cache hit no cipher work is done and the stored string is returned.
        if (stringCache[index] == null) {
            try {
                cipher = Cipher.getInstance(new String(
                        new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(
                        new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // A failure to obtain the cipher or key factory surfaces as an unchecked exception
                // rather than its checked cause.
                throw new RuntimeException(DescriptorDecoder.decode("", (byte) 26, 67));
            }
            keyData = new byte[8];
            // Splits the long into eight big-endian bytes. For i = 1, shifting left by 8 drops the
            // top byte, and >>> 56 then yields what was the second-highest byte.
            keyData[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++)
                keyData[i] = (byte) (desKey << i * 8 >>> 56);
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(keyData)),
                    new IvParameterSpec(new byte[8]));
            // The text is Base64-decoded, decrypted, read as UTF-8 and cached, so later calls with
            // the same index reuse it.
            stringCache[index] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return stringCache[index];
    }

    /**
     * Has the shape (Lookup, String, MethodType) -> Object that bootstrapType describes. It
     * returns a MutableCallSite whose target is a static method of this class, adapted by asType
     * to the requested type.
     */
    private static Object bootstrapCallSite(
            MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(
                                    PipelineInjector.class,
                                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                                    MethodType.fromMethodDescriptorString(
                                            BootstrapErrorSuffix.decode("", (byte) 112, 65),
                                            PipelineInjector.class.getClassLoader()))
                            .asType(methodType));
        } catch (Exception ex) {
            // The message carries the requested name and type, and the original exception is kept
            // as the cause.
            throw new RuntimeException(
                    ReflectionNames.decode("", (byte) 112, 69)
                            + methodName
                            + FieldNameStrings.decode("", (byte) 112, 67)
                            + methodType.toString(),
                    ex);
        }
    }

    /**
     * Adds StringVault.INSTANCE after the handler named config.handlerName, under the name
     * decrypted for index 0 with the key xorKeyA ^ xorKeyB.
     */
    public void channelActive(ChannelHandlerContext ctx) {
        ctx.pipeline()
                .addAfter(
                        config.handlerName,
                        decryptViaLinkage(index, xorKeyA ^ xorKeyB),
                        StringVault.INSTANCE);
        // Removing this handler afterwards means it runs once per channel. The insertion comes
        // first while this handler is still in the pipeline.
        ctx.pipeline().remove(this);
    }

    /**
     * Runs from the static block. Any failure is rethrown unchanged through rethrow, and the JVM
     * then reports it as a class initialization error.
     */
    private static void initStrings() {
        try {
            cipherKey = -5016895280798930091L;
            long encryptionKey = cipherKey ^ 0x410e49339c616d9aL;

            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));

            byte[] keyData = new byte[8];
            keyData[0] = (byte) (encryptionKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte) (encryptionKey << i * 8 >>> 56);
            }

            cipher.init(
                    Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(keyData)),
                    new IvParameterSpec(new byte[8]));

            // The loop runs only for i = 0, so only case 0 executes and stores the ciphertext in
            // slot 0.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] =
                                StringDecoder04.decode("", (byte) 26, 0x46);
                        break;
                    case 1:
                        encryptedStrings[0] =
                                LookupMessages.decode("", (byte) 26, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = CaptchaLogStringDecoder.decode("", (byte) 26, 66);
                        break;
                    case 4:
                        encryptedStrings[0] =
                                StringDecoderK.decode("", (byte) 26, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    PipelineInjector(ChannelUtil config) {
        this.config = config;
    }

    /**
     * Links the call site lazily in cell 0. A LinkageError is cached too, so each later call
     * rethrows that same error without retrying. invokeExact needs the target type to be exactly
     * (int, long) String, which Linkage.site checks.
     */
    private static String decryptViaLinkage(int index, long key) {
        Linkage encrypted = Linkage.cells.get(0);
        if (encrypted == null) {
            try {
                encrypted =
                        Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                encrypted = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) encrypted.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            // Rethrows whatever the target threw, checked exceptions included, without wrapping
            // it.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Caches the bootstrap handle in cell 1. A reflective lookup failure is first converted by
     * failure into a LinkageError so it can be stored.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage handle = Linkage.cells.get(1);
        if (handle == null) {
            try {
                handle =
                        Linkage.keep(
                                1,
                                MethodHandles.lookup()
                                        .findStatic(PipelineInjector.class, "", bootstrapType()),
                                null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                handle = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError error) {
                handle = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) handle.get();
    }

    /**
     * Matches the parameter and return types of bootstrapCallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = new Class[3];
        types[0] = MethodHandles.Lookup.class;
        types[1] = String.class;
        types[2] = MethodType.class;
        return MethodType.methodType(Object.class, types);
    }

    /**
     * Matches the signature of a, (int, long) String.
     */
    private static MethodType decryptType() {
        Class<?>[] types = new Class[2];
        types[0] = int.class;
        types[1] = long.class;
        return MethodType.methodType(String.class, types);
    }

    /**
     * Both keys are stored bit-reversed. Only their XOR is used, in channelActive.
     */
    private static long xorKeyA = Long.reverse(-6136536000109345187L);
    private static long cipherKey;
    private static long xorKeyB = Long.reverse(8646911284551352320L);
    /**
     * Java masks int shift distances to 5 bits, so 85 becomes 21 and -85 becomes 11. 2^21 >>> 21
     * is 1, and 2^21 << 11 is 2^32, which wraps to 0. That gives cacheSize = 1.
     */
    private static int cacheSize = 2097152 >>> 85 | 2097152 << -85;
    /**
     * The distances mask to 2 and 30. 4 >>> 2 is 1, 4 << 30 wraps to 0, and & ~0 leaves 1.
     */
    private static int encryptedCount = (4 >>> 34 | 4 << -34) & ~0;
    /**
     * The reverse of 0 is 0, so channelActive reads slot 0.
     */
    private static int index = Integer.reverse(0);

    /**
     * The cast to T is unchecked and erased, so the original throwable is thrown unwrapped. The
     * RuntimeException return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    static {
        // Static initializers run in textual order, so the field initializers above have already
        // set both sizes to 1. Moving this block above them would size both arrays at 0.
        stringCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    /**
     * Holds either a linked value or the LinkageError that linking produced. get returns the first
     * or throws the second.
     */
    private static final class Linkage {

        /**
         * Cell 0 holds the call site and cell 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first Linkage stored in a cell wins. Reading the cell back makes racing
            // threads share that one result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type). It requires a CallSite whose target
         * type equals args[2]. Errors pass through, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup. Its result passes
         * through an identity handle of the class in args[2], which casts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError subclass.
         * IncompatibleClassChangeError is the fallback for other kinds.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            Throwable cause = exception.getCause();
            if (cause instanceof LinkageError) {
                return (LinkageError) cause;
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // Prefers the exception's own cause when it has one. Otherwise the reflective
            // exception itself becomes the cause.
            error.initCause(cause == null ? exception : cause);
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
