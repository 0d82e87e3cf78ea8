/*
 * Wraps one Netty channel: packets are written and flushed on the channel's event loop, and an
 * optional callback learns whether the write succeeded, or gets a fixed fallback when the channel
 * is gone. The remote address can be overridden once and is used by getRemoteAddress and toString.
 * Error texts are kept as Base64 DES ciphertext and decrypted on first use through method handles.
 * Those handles are linked lazily and cached in CallSiteLinkage cells, so the static initializer
 * must fill the ciphertext table before any message is requested.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoop;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a constructor taking only channel2, the sole final instance field; it may be
 * null, which sendPacket treats like a closed channel.
 */
@RequiredArgsConstructor
public class MessageBus {
    @Getter private final Channel channel2;
    private static int stringCacheSize;
    private static int encryptedCount;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    // passed to the callback when the channel is not active
    private static int fallbackResult;
    private static long keySeed;
    private static int nullAddressMessageIndex;
    private static long nullAddressKey;
    private static long nullAddressKeyMask;
    private static int addressSetMessageIndex;
    private static long addressSetKey;
    private static long addressSetKeyMask;
    /**
     * Set at most once by setRemoteAddress; while null, the channel's own remote address is
     * reported.
     */
    private InetSocketAddress remoteAddressOverride;

    /**
     * Fire-and-forget: with no callback, a write failure only reaches the pipeline as a fired
     * exception.
     */
    public void send(ByteBufCodec packet) {
        sendPacket(packet, null);
    }

    /**
     * The override wins; otherwise the channel's SocketAddress is cast, so a non-inet channel
     * address would throw ClassCastException here and in toString.
     */
    public InetSocketAddress getRemoteAddress() {
        return remoteAddressOverride != null ? remoteAddressOverride : (InetSocketAddress) channel2.remoteAddress();
    }

    /**
     * Both messages are decrypted only when an exception is actually thrown; the key passed is the
     * stored key XORed with its mask.
     */
    public void setRemoteAddress(InetSocketAddress address) {
        if (address == null) {
            throw new IllegalArgumentException(decryptLinkedA(nullAddressMessageIndex, nullAddressKey ^ nullAddressKeyMask));
        }
        // A second call fails even with the same address, so the override is write-once.
        if (remoteAddressOverride != null) {
            throw new IllegalStateException(decryptLinkedB(addressSetMessageIndex, addressSetKey ^ addressSetKeyMask));
        }
        remoteAddressOverride = address;
    }

    /**
     * The callback receives true only after a successful flush; the listener runs on the event
     * loop.
     */
    public void sendPacket(ByteBufCodec packet, @Nullable Consumer<Boolean> consumer) {
        if (channel2 == null || !channel2.isActive()) {
            if (consumer != null) {
                // fallbackResult is private and never assigned in this class, so it stays 0 and
                // the callback gets false.
                consumer.accept(fallbackResult != 0);
            }
            return;
        }
        EventLoop loop = channel2.eventLoop();
        // On the event loop the write happens at once; from any other thread it is queued so
        // writes stay on the channel's own thread.
        if (loop.inEventLoop()) {
            ChannelFuture future = channel2.writeAndFlush(packet);
            future.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
            if (consumer != null) {
                future.addListener(f -> consumer.accept(f.isSuccess()));
            }
            return;
        }
        loop.execute(() -> {
            // The channel can close between scheduling and running, so activity is checked again;
            // if it is now inactive nothing is written and the callback is not invoked.
            if (channel2.isActive()) {
                ChannelFuture future = channel2.writeAndFlush(packet);
                future.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
                if (consumer != null) {
                    future.addListener(f -> consumer.accept(f.isSuccess()));
                }
            }
        });
    }

    public ChannelPipeline getPipeline() {
        return channel2.pipeline();
    }

    @Override
    public String toString() {
        return getRemoteAddress().toString();
    }

    static {
        // Indexes and keys are stored bit-reversed and restored here, before any error message can
        // be requested.
        nullAddressMessageIndex = Integer.reverse(0);
        nullAddressKey = Long.reverse(-547491875793943543L);
        nullAddressKeyMask = Long.reverse(-288230376151711744L);
        addressSetMessageIndex = Integer.reverse(Integer.MIN_VALUE);
        addressSetKey = Long.reverse(-547491875793943543L);
        addressSetKeyMask = Long.reverse(-288230376151711744L);
        stringCacheSize = Integer.reverse(1073741824);
        encryptedCount = Integer.reverse(1073741824);
        // The plaintext cache and the ciphertext table are allocated before initStrings, which
        // writes into encryptedStrings.
        decryptedStrings = new String[stringCacheSize];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    /**
     * Builds a DES decryptor and then fills the ciphertext table; any failure, checked or not, is
     * rethrown unchanged and fails class initialization.
     */
    private static void initStrings() {
        try {
            keySeed = -8060379468237674977L;
            long keyXor = keySeed ^ 0xffeaf846f26692c4L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyXor >>> 56);
            // Byte i is the i-th most significant byte of keyXor, e.g. 0x0102030405060708L gives
            // bytes 01 through 08.
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (keyXor << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey key = factory.generateSecret(keySpec);
            byte[] ivBytes = new byte[8];
            IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
            // Mode 2 is Cipher.DECRYPT_MODE, with an all-zero IV.
            cipher.init(2, key, ivSpec);
            // With phase fixed at 1 the loop runs once, so only case 0 fills the table.
            int phase = 1;
            for (int i = 0; i < phase; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoderB2.unscramble("", (byte) 25, 66);
                        encryptedStrings[1] = StringDecoder11.decode("", (byte) 25, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder.decipher("", (byte) 25, 67);
                        encryptedStrings[1] = StringDecryptorL.decode("", (byte) 25, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = DescriptorDecoder.decode("", (byte) 25, 68);
                        break;
                    case 3:
                    default:
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder11.decrypt("", (byte) 25, 69);
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Bootstrap for the string call sites: binds them to the static method "a" below.
    private static Object bootstrapDecrypt(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The found method is adapted with asType to the call site's requested type, which
            // CallSiteLinkage.site then checks.
            return new MutableCallSite(lookup.findStatic(MessageBus.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(SignatureDecoder.reveal("", (byte) 106, 65),
                            MessageBus.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder.decode("", (byte) 106, 68) + name
                    + StringDecoder11.decode("", (byte) 106, 68) + type.toString(), e);
        }
    }

    // Resolved by name from bootstrapDecrypt; decrypts and caches the string at the given index.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants before use, so callers pass an already
        // masked key.
        key = key ^ 0x3fL ^ 0xffeaf846f26692c4L;
        // Decryption runs only on a cache miss; later calls for the same index return the cached
        // string.
        if (decryptedStrings[index] == null) {
            byte keyIndex = 0;
            Cipher cipher;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderD.decrypt("", (byte) 84, 69));
            }
            SecretKeyFactory factory;
            try {
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderD.decrypt("", (byte) 84, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            // Same big-endian split of the long into eight DES key bytes as in initStrings.
            for (keyIndex = 1; keyIndex < 8; keyIndex = (byte) (keyIndex + 1)) {
                keyBytes[keyIndex] = (byte) (int) (key << keyIndex * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = factory.generateSecret(keySpec);
            byte[] ivBytes = new byte[8];
            IvParameterSpec iv = new IvParameterSpec(ivBytes);
            cipher.init(2, secretKey, iv);
            // Base64-decodes the stored entry and decrypts it with DES and a zero IV; the
            // plaintext is read as UTF-8.
            byte[] decoded = Base64.getDecoder().decode(encryptedStrings[index]);
            byte[] plain = cipher.doFinal(decoded);
            decryptedStrings[index] = new String(plain, StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * The unchecked cast to T is erased at runtime, so a checked Throwable leaves without being
     * declared; the RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String decryptLinkedA(int argIndex, long key) {
        // Cell 0 holds the call site for the null-address message, built on first use.
        CallSiteLinkage site = CallSiteLinkage.cells.get(0);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError err) {
                // A linkage failure is cached as well, so every later call rethrows the same error
                // instead of retrying.
                site = CallSiteLinkage.keep(0, null, err);
            }
        }
        try {
            MethodHandle target = ((CallSite) site.get()).getTarget();
            // invokeExact needs the exact (int,long)String type, which site() verified against
            // decryptType.
            return (String) target.invokeExact(argIndex, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap method handle, shared by both message call sites.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage site = CallSiteLinkage.cells.get(1);
        if (site == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(MessageBus.class, "", bootstrapType());
                site = CallSiteLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException ex) {
                // Reflective failures are turned into the matching LinkageError so they can be
                // cached in the cell.
                site = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            } catch (LinkageError err) {
                site = CallSiteLinkage.keep(1, null, err);
            }
        }
        return (MethodHandle) site.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType decryptType() {
        Class<?>[] params = { int.class, long.class };
        return MethodType.methodType(String.class, params);
    }

    /**
     * Same as decryptLinkedA, but it uses cell 2 for the address-already-set message.
     */
    private static String decryptLinkedB(int argIndex, long key) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(2);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError err) {
                site = CallSiteLinkage.keep(2, null, err);
            }
        }
        try {
            MethodHandle target = ((CallSite) site.get()).getTarget();
            return (String) target.invokeExact(argIndex, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, caching either the value or the linkage error.
    private static final class CallSiteLinkage {
        /**
         * Cells: 0 and 2 hold call sites, 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first value stored in a cell survives; a thread that loses the race gets the
         * winner's entry from the returned cell.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            CallSiteLinkage current = new CallSiteLinkage(value, error);
            cells.compareAndSet(index, null, current);
            return cells.get(index);
        }

        /**
         * Returns the cached value or rethrows the cached linkage error.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args[2] must be the expected MethodType; the result has to be a CallSite whose target
         * has exactly that type.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) result;
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error err) {
                throw err;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first; args[2] is the
         * result class, and identity casts the bootstrap result to it.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Prefers an existing LinkageError cause; otherwise the last matching instanceof test
         * picks the error type, with IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                err = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(ex.getMessage());
            }
            err.initCause(ex.getCause() == null ? ex : ex.getCause());
            return err;
        }

        /**
         * Same erased-cast rethrow as rethrow, used to pass invokeExact's Throwable on unchecked.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
