/*
 * A sharable Netty inbound handler that swaps any ByteBufWrapper2 message for its buf field before
 * passing it on, and forwards every other message unchanged. Class loading builds a one-slot table
 * of Base64 text, then resolves DECRYPTED_TEXT by invoking a lazily linked call site; its
 * bootstrap, createCallSite, targets method a, which decrypts with DES and caches the result.
 * CallSiteCache keeps each linked handle, or the linkage error it raised, in one of two atomic
 * slots, so linking runs once and any failure repeats the same way.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler.Sharable;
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

/**
 * One INSTANCE can sit in many pipelines because channelRead reads and writes no fields.
 */
@Sharable
public class HandlerNames extends ChannelInboundHandlerAdapter {

    private static int keyMask;
    private static int keyOffset;
    private static long keyNonce;
    public static final HandlerNames INSTANCE;
    private static int decryptedCacheSize;
    /**
     * Raw key material that loadEncryptedStrings XORs with a fixed mask to form the 64-bit DES
     * key.
     */
    private static long cipherKeyBits;
    public static final String DECRYPTED_TEXT;
    /**
     * Plaintext per slot; a null entry means that slot has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static int encryptedCacheSize;
    /**
     * Base64 ciphertext per slot, filled by loadEncryptedStrings and read by a.
     */
    private static String[] encryptedStrings;

    static {
        // Reversing the bits of Integer.MIN_VALUE, where only the top bit is set, gives 1, so both
        // arrays below get a single slot.
        encryptedCacheSize = Integer.reverse(Integer.MIN_VALUE);
        decryptedCacheSize = Integer.reverse(Integer.MIN_VALUE);
        // x ^ x is 0, and because keyMask is -1 the masked index passed at DECRYPTED_TEXT stays 0,
        // the only slot.
        keyOffset = 0x99DA ^ 0x99DA;
        keyMask = -1;
        keyNonce = Long.reverse(-6288769686972737734L);
        decryptedStrings = new String[encryptedCacheSize];
        encryptedStrings = new String[decryptedCacheSize];
        // Must run after both arrays exist and before DECRYPTED_TEXT, because decryption reads
        // encryptedStrings[0].
        loadEncryptedStrings();
        // callSite links and invokes a(0, keyNonce), which also stores the plaintext in
        // decryptedStrings[0].
        DECRYPTED_TEXT = HandlerNames.callSite(keyOffset & keyMask, keyNonce);
        INSTANCE = new HandlerNames();
    }

    // Prepares the DES cipher and fills the table of encoded strings.
    private static void loadEncryptedStrings() {
        try {
            cipherKeyBits = 6695583532769844483L;
            // Same XOR mask as in a, which additionally folds in 0x16 from its key argument.
            long key = cipherKeyBits ^ 0xC4746AD8EEC50AA8L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the long big-endian: byte 0 is the top 8 bits; for index 1, shifting left by
            // 8 drops the top byte and >>> 56 keeps the next one, down to the lowest byte at index
            // 7.
            keyBytes[0] = (byte) (key >>> 56);
            for (int index = 1; index < 8; ++index) {
                keyBytes[index] = (byte) (key << index * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes, one DES block.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count set to 1 the loop runs once, so case 0 is the only case taken.
            int count = 1;
            for (int slot = 0; slot < count; ++slot) {
                switch (slot) {
                    case 0: {
                        HandlerNames.encryptedStrings[0] = Descriptor.decode("", (byte) 15, 69);
                        break;
                    }
                    case 1: {
                        HandlerNames.encryptedStrings[0] = StringDecoder3.decode("", (byte) 15, 67);
                        break;
                    }
                    case 2: {
                        HandlerNames.encryptedStrings[0] = LogCodec.decode("", (byte) 15, 69);
                        break;
                    }
                    case 4: {
                        HandlerNames.encryptedStrings[0] = StringDecoder9.decode("", (byte) 15, 65);
                    }
                }
            }
        } catch (Throwable thrown) {
            // Hands back the original throwable unwrapped, letting checked exceptions leave
            // despite the method declaring none.
            throw HandlerNames.rethrow(thrown);
        }
    }

    // Decrypts the string at the given slot once and caches it; found by name through createCallSite.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key argument is combined with 0x16 and the fixed mask, so callers must pass a value
        // that gives the intended DES key after this XOR.
        long mixed = key ^ 0x16L ^ 0xC4746AD8EEC50AA8L;
        // Each slot is decrypted at most once and later calls return the cache; concurrent first
        // calls may both decrypt, and the last write stays.
        if (HandlerNames.decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Failures to obtain the cipher or factory become an unchecked RuntimeException,
                // while init and doFinal failures propagate as the declared checked exceptions.
                throw new RuntimeException(StringDecoder01.decode("", (byte) 122, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixed >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (mixed << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The Base64 text is decoded to ciphertext, decrypted, and the result read as UTF-8.
            HandlerNames.decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(HandlerNames.encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return HandlerNames.decryptedStrings[index];
    }

    @Override
    public void channelRead(ChannelHandlerContext channelHandlerContext, Object object) throws Exception {
        // Only ByteBufWrapper2 is unwrapped; anything else, null included, goes on as is.
        if (object instanceof ByteBufWrapper2) {
            object = ((ByteBufWrapper2)object).buf;
        }
        // super.channelRead fires the read onward, so the next inbound handler receives the inner
        // buf.
        super.channelRead(channelHandlerContext, object);
    }

    // Bootstrap that binds a call site to the string decryption method.
    private static Object createCallSite(MethodHandles.Lookup lookup, String id, MethodType type) {
        try {
            // Finds a static method by name, parsing its descriptor against this class's loader,
            // and adapts it with asType to the type the caller requested.
            return new MutableCallSite(lookup.findStatic(HandlerNames.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderL.decode("", (byte) 60, 69), HandlerNames.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            // The message carries the requested id and type, so a failed link shows which call
            // site it was.
            throw new RuntimeException(StringDecoder14.decode("", (byte) 60, 70) + id + StringDecoder08.decode("", (byte) 60, 69) + type.toString(), exception);
        }
    }

    /**
     * The unchecked cast to T lets a checked Throwable be thrown without declaring it; the
     * RuntimeException return type lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String callSite(int i, long l) {
        // Cell 0 holds the linked call site: the first call links it, and later calls reuse it or
        // rethrow the stored LinkageError.
        CallSiteCache entry = CallSiteCache.cells.get(0);
        if (entry == null) {
            try {
                // The third argument must equal the target type of the returned call site, which
                // site checks.
                Object target = CallSiteCache.site(HandlerNames.bootstrapHandle(), MethodHandles.lookup(), "", HandlerNames.decryptType());
                entry = CallSiteCache.keep(0, target, null);
            } catch (LinkageError linkageError) {
                entry = CallSiteCache.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs exactly (int, long)String, the type decryptType supplies for the
            // target.
            return (String)((CallSite)entry.get()).getTarget().invokeExact(i, l);
        } catch (Throwable throwable) {
            // Anything thrown by the target is rethrown unchanged through pass.
            throw CallSiteCache.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle; reflection failures are turned into LinkageErrors,
        // so every later call rethrows the same error.
        CallSiteCache entry = CallSiteCache.cells.get(1);
        if (entry == null) {
            try {
                Object target = MethodHandles.lookup().findStatic(HandlerNames.class, "", HandlerNames.bootstrapType());
                entry = CallSiteCache.keep(1, target, null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                entry = CallSiteCache.keep(1, null, CallSiteCache.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                entry = CallSiteCache.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)entry.get();
    }

    private static MethodType bootstrapType() {
        // (Lookup, String, MethodType) returning Object, the signature of createCallSite.
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        // (int, long) returning String, the signature of a.
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    // Holds a linked value or the linkage error for each lazily resolved slot.
    private static final class CallSiteCache {
        /**
         * Two slots, 0 for the call site and 1 for the bootstrap handle, each null until first
         * resolved.
         */
        static final AtomicReferenceArray<CallSiteCache> cells;
        final Object value;
        /**
         * Set instead of value when resolution failed.
         */
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet writes only into an empty slot, so when threads race, every caller
            // gets the first stored entry rather than its own.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored failure is thrown again on every access.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                // The bootstrap must return a CallSite whose target type equals args[2], the
                // requested type, or linking fails.
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                // The bootstrap must take at least two parameters, with a Lookup first.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Identity over args[2], the requested class, casts the bootstrap's result to that
                // type.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            LinkageError error;
            // A cause that is already a LinkageError is returned as is.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            // Defaults to IncompatibleClassChangeError, then is replaced by the error matching the
            // subtype, e.g. NoSuchMethodException becomes NoSuchMethodError.
            LinkageError rebuilt = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                rebuilt = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                rebuilt = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                rebuilt = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is the exception's own cause when present, else the exception itself.
            rebuilt.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            error = rebuilt;
            return error;
        }

        /**
         * Same unchecked-cast throw as rethrow, used by callSite.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

        static {
            // Sized for the two cells used by callSite and bootstrapHandle.
            cells = new AtomicReferenceArray<>(2);
        }
    }
}
