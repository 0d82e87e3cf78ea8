/*
 * Netty outbound handler that, on write, replaces a BufferHolder message with the buffer it holds
 * and forwards every other message unchanged; one shared INSTANCE serves all pipelines. Class
 * initialisation also builds the public label string. It sizes two one-slot string tables and
 * fills the encrypted slot. It then resolves the string through a lazily linked call site whose
 * target decrypts and caches that slot. The nested CallSiteLinkage keeps linked handles, or the
 * errors from linking them, in atomic cells so each is made once and reused.
 */
package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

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
 * Sharable works here because write keeps no per-channel state; the only mutable data is static
 * and is written during class initialisation or by the decryption cache.
 */
@ChannelHandler.Sharable
public class EncryptedStringHandler extends ChannelOutboundHandlerAdapter {

    private static int seedInt;
    private static long seedLongA;
    public static final String label;
    private static long cipherKeyBits;
    private static int encryptedCount;
    /**
     * Base64 ciphertexts indexed by string slot, sized by encryptedCount, which the static block
     * sets to 1.
     */
    private static String[] encryptedStrings;
    private static int decryptedCount;
    /**
     * Decrypted text parallel to encryptedStrings; a null slot means that slot has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings;
    public static final EncryptedStringHandler INSTANCE;
    private static long seedLongB;

    private static void fillEncryptedStrings() {
        try {
            cipherKeyBits = 1543014890004177222L;
            // The key is the stored bits XORed with a fixed mask, the same mask that a applies
            // after its own seed adjustment.
            long cipherKey = cipherKeyBits ^ 0x412d728a8fc59431L;
            Cipher localCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory cipherFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Split the 64-bit key into its 8 bytes, most significant first
            byte[] keyBits = new byte[8];
            keyBits[0] = (byte) (cipherKey >>> 56);
            for (int keyBitIdx = 1; keyBitIdx < keyBits.length; keyBitIdx++) {
                keyBits[keyBitIdx] = (byte) (cipherKey << keyBitIdx * 8 >>> 56);
            }
            localCipher.init(Cipher.DECRYPT_MODE, cipherFactory.generateSecret(new DESKeySpec(keyBits)),
                    new IvParameterSpec(new byte[8]));
            // '\001' is 1, so the loop runs once with stringGen 0; case 0 stores slot 0 and falls
            // through to the break under default, and no other case is reached.
            int baseStringIdx = '\001';
            int stringGen = 0;
            while (stringGen < baseStringIdx) {
                switch (stringGen) {
                    case 0:
                        encryptedStrings[0] = LiteralDecoderFive.decodeLiteral("", (byte) 5, 69);
                    default:
                        break;
                    case 1:
                        encryptedStrings[0] = LiteralDecoder.decodeLiteral("", (byte) 5, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = DescriptorDecoder.decodeLiteral("", (byte) 5, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = DescriptorDecoder.decodeLiteralVariant("", (byte) 5, 69);
                        break;
                }
                stringGen++;
            }
        } catch (Throwable thrown) {
            // rethrow lets any checked exception from the cipher setup leave the static
            // initialiser without being declared.
            throw rethrow(thrown);
        }
    }

    // Links the call site to the static method named "a" of this class
    @SuppressWarnings("unused")
    private static Object bootstrapCallSite(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(EncryptedStringHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ChannelDecoder.decodeDescriptor("", (byte) 88, 68), EncryptedStringHandler.class.getClassLoader())).asType(type));
        } catch (Exception exc) {
            // The failure message joins decoded text with the requested name and method type.
            throw new RuntimeException(BootstrapMessageDecoder.decodeMessage("", (byte) 88, 66) + name + ChannelDecoder.decodeMessage("", (byte) 88, 70) + type.toString(), exc);
        }
    }

    private EncryptedStringHandler() {
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        // Only BufferHolder messages are unwrapped; the same promise is passed on, so it completes
        // with the write of the inner buffer.
        Object wrapped = msg instanceof BufferHolder ? ((BufferHolder) msg).getBuffer() : msg;
        super.write(ctx, wrapped, promise);
    }

    /**
     * Decrypts slot stringIdx once and caches it. The seed is XORed with 0x23 and then the fixed
     * mask to form a 64-bit key, which is split into 8 DES key bytes. With an all-zero 8-byte IV
     * it decrypts the Base64-decoded ciphertext into UTF-8 text. Later calls return the cached
     * string and ignore the seed. An index outside the arrays throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String a(int stringIdx, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        seed ^= 0X23L;
        long cipherKey = seed ^ 0x412d728a8fc59431L;
        if (decryptedStrings[stringIdx] == null) {
            SecretKeyFactory cipherFactory;
            Cipher localCipher;
            try {
                localCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                cipherFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exc) {
                // A failure to get the cipher or key factory becomes a RuntimeException with
                // decoded text, and the original exception is not attached.
                throw new RuntimeException(CipherMessageDecoder.decodeMessage("", (byte) 85, 69));
            }
            byte[] keyBits = new byte[8];
            keyBits[0] = (byte) (cipherKey >>> 56);
            for (int keyBitIdx = 1; keyBitIdx < keyBits.length; keyBitIdx++) {
                keyBits[keyBitIdx] = (byte) (cipherKey << keyBitIdx * 8 >>> 56);
            }
            localCipher.init(Cipher.DECRYPT_MODE, cipherFactory.generateSecret(new DESKeySpec(keyBits)),
                    new IvParameterSpec(new byte[8]));
            decryptedStrings[stringIdx] = new String(localCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[stringIdx])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[stringIdx];
    }

    /**
     * Unchecked generic rethrow: erasure removes the cast, so the original throwable, checked or
     * not, propagates; the return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * On first use, links the call site in cell 0. It calls the bootstrap handle with this class's
     * lookup, an empty name and the (int, long) to String type. A link failure is cached, so every
     * later call rethrows the same error instead of retrying.
     */
    private static String siteCall(int stringIdx, long seed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage = CallSiteLinkage.keep(0, site, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs static types int, long and a String cast that match decryptType
            // exactly; any mismatch throws WrongMethodTypeException.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(stringIdx, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    static {
        // Reversing the bits of 0x80000000 gives 1, so the encrypted table has one slot;
        // Integer.reverse(0) leaves seedInt at 0.
        encryptedCount = Integer.reverse(-2147483648);
        seedInt = Integer.reverse(0);
        seedLongA = Long.reverse(7099480062172829352L);
        seedLongB = Long.reverse(-4323455642275676160L);
        // ~11 + 1 is -11, which masks to a shift of 21, so 2048 << 21 overflows to 0; 2048 >>> 11
        // is 1, and (0 | 1) & ~0 gives a one-slot cache.
        decryptedCount = (2048 << ~11 + 1 | 2048 >>> 11) & ~0;
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Both arrays must exist before this call and before siteCall. INSTANCE is assigned only
        // after label, so if decryption throws, the class fails to initialise and no handler
        // exists.
        fillEncryptedStrings();
        label = siteCall(seedInt, seedLongA ^ seedLongB);
        INSTANCE = new EncryptedStringHandler();
    }

    /**
     * Cell 1 holds the handle for a static method of type (Lookup, String, MethodType) to Object.
     * Reflective lookup failures are turned into LinkageErrors and cached the same way as direct
     * linkage errors.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(EncryptedStringHandler.class, "", bootstrapType());
                linkage = CallSiteLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException ex) {
                LinkageError cause = CallSiteLinkage.failure(ex);
                linkage = CallSiteLinkage.keep(1, null, cause);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType decryptType() {
        Class<?>[] returnParamTypes = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, returnParamTypes);
    }

    private static final class CallSiteLinkage {

        /**
         * Cell 0 holds the decrypting call site and cell 1 the bootstrap handle; each entry
         * carries either a value or the error from linking it.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty cell, so racing linkers all return whichever
         * entry got in first, even when their own attempt had a different result.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the stored linking error on every call instead of retrying the link.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) result;
                // args[2] is the requested MethodType, and the bootstrap's target must already
                // have exactly that type.
                if (site.getTarget().type().equals(args[2])) {
                    return site;
                }
                throw new WrongMethodTypeException();
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first. Its result
                // goes through identity on args[2], treated as a Class, which casts it to that
                // type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            LinkageError error;
            // A LinkageError cause is returned directly. Otherwise the error type follows the
            // exception type, with IncompatibleClassChangeError as the default, and the cause
            // chain is kept.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            Throwable cause = exception.getCause() == null ? exception : exception.getCause();
            error.initCause(cause);
            return error;
        }

        /**
         * Works like rethrow; it lets the throwable from the invoked target leave siteCall
         * unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
