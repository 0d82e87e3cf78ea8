/*
 * Wraps a Netty channel for one connection. It exposes the pipeline, holds an optional remote
 * address that may be set once, and writes packets on the channel's event loop, reporting the
 * outcome to an optional callback. The error texts in setAddress come from decryptMessageA and
 * decryptMessageB. These link a MutableCallSite through bootstrapHandle and createCallSite, cache
 * each linkage result in CallSiteLinkage.cells, and then invoke the call site's target. That
 * target decrypts Base64 text from encryptedStrings with a DES key derived from a long and caches
 * the plaintext in decryptedCache.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class ConnectionWrapper {

    /**
     * Rotating zero gives zero, so a callback on an inactive or missing channel receives false.
     */
    private static int defaultFlag = 0 >>> 217 | 0 << -217;

    /**
     * The Lombok constructor takes only this final field. It may be null, and
     * sendPacketWithCallback checks for that.
     */
    @Getter
    private final Channel channel;

    /**
     * Null until setAddress runs. While it is null, getRemoteAddress falls back to the channel's
     * own remote address.
     */
    private InetSocketAddress address;

    public ChannelPipeline getPipeline() {
        return channel.pipeline();
    }

    @Override
    public String toString() {
        return getRemoteAddress().toString();
    }

    /**
     * One-shot setter: null throws IllegalArgumentException and a second call throws
     * IllegalStateException, so the first non-null address stays for the connection's life.
     */
    public void setAddress(InetSocketAddress address) {
        if (address == null) {
            throw new IllegalArgumentException(decryptMessageA(messageIndexA, messageKeyA ^ messageKeyB));
        } else if (this.address != null) {
            throw new IllegalStateException(decryptMessageB(messageIndexB, messageKeyC));
        }
        this.address = address;
    }

    public InetSocketAddress getRemoteAddress() {
        // The cast requires the channel's remote address to be an InetSocketAddress; any other
        // SocketAddress type throws ClassCastException.
        return address != null ? address : (InetSocketAddress) channel.remoteAddress();
    }

    /**
     * Fire-and-forget form; failures still reach the pipeline through the listener added below.
     */
    public void sendPacket(PacketCodec2 packet) {
        sendPacketWithCallback(packet, null);
    }

    /**
     * When the channel is null or inactive, nothing is written and the callback gets false at
     * once. Otherwise the write runs on the channel's event loop, and the callback receives the
     * write future's success flag.
     */
    public void sendPacketWithCallback(PacketCodec2 packet, @Nullable Consumer<Boolean> consumer) {
    if (channel == null || !channel.isActive()) {
        if (consumer != null) {
        consumer.accept(defaultFlag != 0);
        }
        return;
    }

        EventLoop eventLoop = channel.eventLoop();
        if (eventLoop.inEventLoop()) {
            ChannelFuture channelFuture = channel.writeAndFlush(packet);
            // FIRE_EXCEPTION_ON_FAILURE fires a failed write's cause down the pipeline as
            // exceptionCaught, even when no callback is given.
            channelFuture.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
            if (consumer != null) {
                channelFuture.addListener(future -> consumer.accept(future.isSuccess()));
            }
        } else {
            // Off the event loop the write is queued as a task. The channel can close before the
            // task runs, so isActive is checked again; if it is inactive then, the write and the
            // callback are both skipped.
            eventLoop.execute(() -> {
        if (channel.isActive()) {
                    ChannelFuture channelFuture = channel.writeAndFlush(packet);
                    channelFuture.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
                    if (consumer != null) {
                        channelFuture.addListener(future -> consumer.accept(future.isSuccess()));
                    }
                }
            });
        }
    }

    /**
     * Index and key pairs passed by setAddress to decryptMessageA and decryptMessageB.
     */
    private static int messageIndexA = Integer.reverse(0);

    private static long messageKeyA = Long.reverse(2608001182878063647L);

    private static long messageKeyB = Long.reverse(-3314649325744685056L);

    private static long messageKeyC = Long.reverse(-706648142866621409L);

    private static int messageIndexB = 32 >>> 5 | 32 << ~5 + 1;

    /**
     * Base64 ciphertexts filled by initStrings and read by a() at the same index. A slot left null
     * would fail in the Base64 decode.
     */
    private static String[] encryptedStrings;

    /**
     * Plaintexts filled lazily by a(), one per index. Indices used must be below both cacheSize
     * and encryptedSize.
     */
    private static String[] decryptedCache;

    private static long cipherKey;

    private static int cacheSize = (2097152 >>> 148 | 2097152 << -148) & ~0;

    private static int encryptedSize = Integer.reverse(1073741824);

    /**
     * Builds a DES cipher from a key derived from cipherKey, then fills encryptedStrings through
     * the decoder classes. Any throwable is rethrown unchecked, which makes class initialisation
     * fail with ExceptionInInitializerError.
     */
    private static void initStrings() {
        try {
            cipherKey = -559716357321618396L;

            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            byte[] keyBytes;
            try {
                long k = cipherKey ^ 0xcb1b4b2fe39ab0a9L;
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                // Splits the long into eight big-endian key bytes: 0x0102030405060708 gives 01,
                // 02, … 08, because each byte is shifted left by i * 8 and then its top eight bits
                // are taken.
                keyBytes = new byte[8];
                keyBytes[0] = (byte) (k >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (k << i * 8 >>> 56);
                }
                // The all-zero IV is eight bytes long, matching the DES block size.
                cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                        new IvParameterSpec(new byte[8]));
            }
            catch (Throwable t) {
                throw rethrow(t);
            }
            for (int i = 0, count = 1; i < count; i++) {
                int step = i;
                switch (step) {
                    case 0:
                        encryptedStrings[0] = StringCipherGamma.decode("", (byte) 100, 66);
                        encryptedStrings[1] = StringCipherGamma.decrypt("", (byte) 100, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = StringCipherF.decode("", (byte) 100, 65);
                        encryptedStrings[1] = DescriptorDecoder.decode("", (byte) 100, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = MessageDecoder7.decode("", (byte) 100, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = DecoderEleven.decode("", (byte) 100, 70);
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * Unchecked throw: at call sites T is inferred as RuntimeException, so checked exceptions
     * propagate undeclared. The return type lets callers write "throw rethrow(t)" to satisfy flow
     * analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    static {
        // Both arrays must exist before initStrings runs, because it stores into encryptedStrings
        // and a() later reads both.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedSize];
        initStrings();
    }

    // Looked up by name from createCallSite; decrypts and caches the string at the given index.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is XORed with two constants before its bytes are split out exactly as
        // in initStrings.
        long k = key ^ 75L ^ 0xcb1b4b2fe39ab0a9L;
        // Only the first request for an index decrypts; later requests return the cached String.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            byte[] keyBytes;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyBytes = new byte[8];
                keyBytes[0] = (byte) (k >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (k << i * 8 >>> 56);
                }
            }
            catch (Exception e) {
                throw new RuntimeException(DescriptorDecoder.decode("", (byte) 119, 70));
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // Steps run in this order: Base64-decode the stored text, decrypt with doFinal, and
            // read the result as UTF-8.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Signature (Lookup, String, MethodType) returning Object, the same parameter list as
     * createCallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = new Class<?>[] {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        };
        return MethodType.methodType(Object.class, types);
    }

    /**
     * (int, long) returning String: invokeExact in the decryptMessage methods demands exactly this
     * type, so the call site target is adapted to it.
     */
    private static MethodType decryptType() {
        Class<?>[] arg_types = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, arg_types);
    }

    /**
     * Links through cell 0. The first call stores either the call site or the LinkageError raised
     * while linking. Later calls reuse it, and a stored error is thrown again on every call by
     * get().
     */
    private static String decryptMessageA(int index, long key) {
        CallSiteLinkage linkage_var = CallSiteLinkage.cells.get(0);
        if (linkage_var == null) {
            try {
                Object callSite =
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage_var = CallSiteLinkage.keep(0, callSite, null);
            } catch (LinkageError error) {
                linkage_var = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite) linkage_var.get()).getTarget();
            // invokeExact needs the String cast and the int and long arguments to match
            // decryptType exactly, or it throws WrongMethodTypeException.
            return (String) target.invokeExact(index, key);
        } catch (Throwable t) {
            // Anything thrown by the target, including checked exceptions from decryption, is
            // rethrown unchanged through pass.
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same linkage as decryptMessageA, but it caches in cell 2. Cell 1 holds the bootstrap handle.
     */
    private static String decryptMessageB(int index, long key) {
        CallSiteLinkage linkage_var = CallSiteLinkage.cells.get(2);
        if (linkage_var == null) {
            try {
                Object callSite =
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                linkage_var = CallSiteLinkage.keep(2, callSite, null);
            } catch (LinkageError error) {
                linkage_var = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            MethodHandle target = ((CallSite) linkage_var.get()).getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Finds a static method of this class by the given name bytes and descriptor, adapts it with
     * asType to the requested type, and wraps it in a MutableCallSite. Any lookup or adaptation
     * failure becomes a RuntimeException whose message includes the name and type.
     */
    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        Object object;
        try {
            object = new MutableCallSite(
                    lookup.findStatic(ConnectionWrapper.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    DecoderTen.decode("", (byte) 83, 66),
                                    ConnectionWrapper.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(StringCipherF.decrypt("", (byte) 83, 68) + name +
                    StringCipherBeta.decode("", (byte) 83, 65) + methodType.toString(),
                    e);
        }
        return object;
    }

    /**
     * Caches the bootstrap handle in cell 1. A reflective failure is converted by failure into the
     * matching LinkageError and stored, so later calls throw that same error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage_var = CallSiteLinkage.cells.get(1);
        if (linkage_var == null) {
            try {
                linkage_var = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(
                        ConnectionWrapper.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage_var = CallSiteLinkage.keep(1, null,
                        CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage_var = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage_var.get();
    }

    /**
     * One per cell: holds either a linked value or the LinkageError that linking produced.
     */
    private static final class CallSiteLinkage {
        
        /**
         * Three cells: 0 and 2 hold the call sites for decryptMessageA and decryptMessageB, and 1
         * holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer fill a cell. Returning the stored entry means
         * every racing thread ends up using the same linkage, even if its own attempt produced
         * another value or error.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            final CallSiteLinkage linkage = new CallSiteLinkage(value, error);
            cells.compareAndSet(index, null, linkage);
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The Class and WrongMethodType exceptions thrown inside the try are not Errors, so they
         * come out wrapped in BootstrapMethodError, as does any other non-Error throwable. Errors
         * pass through unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... params) {
            try {
                Object object = bootstrap.invokeWithArguments(params);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // params[2] is the requested MethodType, and the linked target must have exactly
                // that type.
                if (!((CallSite) object).getTarget().type().equals(params[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... params) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) params[2])
                        .invoke(bootstrap.invokeWithArguments(params));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to its linkage counterpart. Access problems become
         * IllegalAccessError, missing methods NoSuchMethodError, missing fields NoSuchFieldError,
         * and anything else IncompatibleClassChangeError. A LinkageError cause is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(error.getMessage());
            }
            // The cause is the original cause when one exists, otherwise the reflective exception
            // itself.
            linkageError.initCause(error.getCause() == null ? error : error.getCause());
            return linkageError;
        }

        /**
         * Same unchecked throw as rethrow, used to let target invocation failures escape
         * decryptMessageA and decryptMessageB.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
