/*
 * A Netty inbound handler that, when a channel becomes active, adds a shared handler right after
 * the handler named by its BotFilterInitializer and then removes itself, so it acts once per
 * channel. The name given to the new handler comes from a DES-based decryption routine that
 * Base64-decodes and decrypts an entry of a static string table and caches the result. That
 * routine is reached through a MutableCallSite built lazily by a bootstrap method handle. Both the
 * call site and the bootstrap handle are kept in CallSiteCache cells, so the lookups happen at
 * most once per class.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class PipelineInjector extends ChannelInboundHandlerAdapter {

    /**
     * Sizes the cache of decrypted strings; a slot that is null has not been decrypted yet.
     */
    private static int stringCount = Integer.reverse(0x80000000);
    /**
     * Sizes the table of Base64 ciphertexts that initStringTable fills.
     */
    private static int encryptedCount = (0x00000020 >>> 229 | 0x00000020 << ~229 + 1) & ~0x00000000;
    private static String[] decryptedStrings = new String[stringCount];
    private static String[] encryptedStrings = new String[encryptedCount];
    private static long cipherKey;
    /**
     * Passed with index to the decryption routine from channelActive, where it seeds the DES key.
     */
    private static long keyBits = Long.reverse(3525922121207588691L);
    /**
     * Table slot whose decrypted text becomes the added handler's name.
     */
    private static int index = Integer.reverse(0x00000000);

    static {
        // Must run before any decryption, because the decryption method reads encryptedStrings.
        initStringTable();
    }

    /**
     * Supplies handlerName, the anchor after which channelActive inserts the new handler.
     */
    final BotFilterInitializer pipelineTarget;

    PipelineInjector(BotFilterInitializer pipelineTarget) {
        this.pipelineTarget = pipelineTarget;
    }

    // Decrypts the string at the given index once and caches it; looked up by name as "a"
    private static String a(int index, long keyBits) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long decryptionSeed = keyBits;
        long obfuscatedKey = 0xdc6d8801834fd95fL;
        // The seed is XORed with a fixed byte and a fixed mask, so the caller's keyBits alone does
        // not form the key.
        long key = decryptionSeed ^ 0x41L ^ obfuscatedKey;

        // Only the first request for an index decrypts; later calls return the cached string
        // without touching the cipher.
        if (decryptedStrings[index] == null) {
            //Initialize Cipher
            Cipher cipher = null;
            SecretKeyFactory skf = null;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherStringHelper.decodeString("", (byte) 126, 70));
            }

            // Splits the long big-endian, most significant byte first. For example, key
            // 0x0102030405060708 gives bytes 01, 02, 03 up to 08, since byte i is shifted left by
            // i*8 bits and then right by 56.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            DESKeySpec dks = new DESKeySpec(keyBytes);
            SecretKey ks = skf.generateSecret(dks);
            // Uses an IV of eight zero bytes, which must match the IV that produced the stored
            // ciphertext or the padding check fails.
            cipher.init(Cipher.DECRYPT_MODE, ks, new IvParameterSpec(new byte[8]));

            // The stored entry is Base64 text; it is decoded to bytes, decrypted, and read as
            // UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    private static void initStringTable() {
        try {
            cipherKey = -3826755459555428531L;
            long obfuscatedKey = 0xdc6d8801834fd95fL;
            long key = cipherKey ^ obfuscatedKey;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            DESKeySpec dks = new DESKeySpec(keyBytes);
            SecretKey ks = skf.generateSecret(dks);
            cipher.init(Cipher.DECRYPT_MODE, ks, new IvParameterSpec(new byte[8]));

            // With i set to 1, the loop body runs once for n = 0, so only the first case fills
            // slot 0.
            int i = 1;
            for (int n = 0; n < i; n++) {
                switch (n) {
                    case 0:
                        encryptedStrings[0] = DecryptionErrors.decodeE("", (byte) 28, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = DigestStringHelper.decodeString("", (byte) 28, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = ExceptionMessageDecoder2.decodeString("", (byte) 28, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = CipherErrorStrings.decodeString("", (byte) 28, 68);
                        break;
                }
            }
        } catch (Throwable t) {
            // Any failure, checked or not, is rethrown as is rather than wrapped.
            throw rethrow(t);
        }
    }

    /**
     * The cast to T is erased at runtime, so a checked exception passes out undeclared. The method
     * never returns, and its return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable exc) throws T{
        throw (T) exc;
    }

    private static String callSite(int index, long keyBits) {
        // Cell 0 holds the call site once built. A LinkageError from building it is cached too, so
        // every later call rethrows that same error.
        CallSiteCache call = CallSiteCache.cells.get(0);
        if (call == null) {
            try {
                call = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                call = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long)String, which
            // CallSiteCache.site checks before the site is cached.
            return (String) ((CallSite) call.get()).getTarget().invokeExact(index, keyBits);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle. A reflective failure is turned into the matching
        // LinkageError so it can be cached like one.
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(PipelineInjector.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(failure));
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType decryptType() {
        Class<?>[] types = new Class<?>[] {int.class, long.class};
        return MethodType.methodType(String.class, types);
    }

    /**
     * Has the same signature as bootstrapType. It finds the static decryption method, adapts it to
     * targetType and wraps it in a MutableCallSite. Any failure is reported with the requested
     * name and type.
     */
    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType targetType) {
        try {
            MethodHandle method = lookup.findStatic(PipelineInjector.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderF.decodeString("", (byte) 12, 65), PipelineInjector.class.getClassLoader()));
            return new MutableCallSite(method.asType(targetType));
        } catch (Exception e) {
            throw new RuntimeException(DescriptorStrings.decodeA("", (byte) 12, 65) +name+ StringDecoderF.decodeText("", (byte) 12, 68) +targetType.toString(), e);
        }
    }

    public void channelActive(ChannelHandlerContext ctx) {
        // The new handler is placed directly after pipelineTarget's handler. Removing this handler
        // afterwards means a channel going active runs the insertion only once.
        ctx.pipeline().addAfter(pipelineTarget.handlerName, callSite(index, keyBits), AntiBotHandler3.INSTANCE);
        ctx.pipeline().remove(this);
    }

    private static final class CallSiteCache {

        /**
         * Two shared slots: 0 for the call site, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets the first stored result win. Concurrent callers then all read
            // back that same entry instead of their own.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached error on each call, so a failed link keeps failing the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type). It accepts only a CallSite whose target
         * type equals that type, args[2].
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup. Its result is
         * passed through an identity handle of the class in args[2], which casts or converts it to
         * that type.
         */
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                boolean lookupLoader = bootstrap.type().parameterCount() < 2 ||
                        !(bootstrap.type().parameterType(0) == MethodHandles.Lookup.class);

                if (lookupLoader) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Keeps a cause that is already a LinkageError. Otherwise it maps access, method and field
         * lookup failures to their Error counterparts, falling back to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            // Prefers the underlying cause when present so the original failure stays visible.
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        /**
         * Works like rethrow: it throws the given throwable undeclared and never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable exc) throws T {
            throw (T) exc;
        }
    }
}
