/*
 * Wraps one Netty channel. It sends messages on the channel's event loop with optional success
 * callbacks. It also holds an address that may be set once; until then getAddress falls back to
 * the channel's remote address. The static parts produce the exception messages setAddress uses:
 * the static initializer fills encodedStrings, decryptPrimary or decryptSecondary links a call
 * site lazily through the CallSiteLinker cells, and that call site invokes a, which deciphers one
 * slot and caches the result by index.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoop;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ServerSession {

    /**
     * Null until setAddress succeeds.
     */
    private InetSocketAddress address;
    /**
     * Size of decodedStrings; with 2, indexes 0 and 1 are valid.
     */
    private static int stringCount = 2;
    /**
     * Read as a boolean by sendPacketWithCallback; with 0, callbacks for an inactive channel
     * receive false.
     */
    private static int fallbackSuccess = 0;
    /**
     * seedHigh and seedLow are combined by XOR in setAddress to form the key for the null-address
     * message.
     */
    private static long seedHigh = Long.reverse(3710104467508863437L);
    private static long seedLow = Long.reverse(8791026472627208192L);
    private static int encodedCount = 2;
    /**
     * Assigned in initDecryptTables before the key bytes are derived from it.
     */
    private static long cipherKey;
    private static String[] encodedStrings;
    /**
     * Cache that stays null per slot until a deciphers that slot, so each slot is deciphered at
     * most once.
     */
    private static String[] decodedStrings;
    /**
     * Integer.MIN_VALUE has only bit 31 set; reversing the bits moves it to bit 0, giving index 1.
     */
    private static int alreadySetIndex = Integer.reverse(Integer.MIN_VALUE);
    private final Channel channel;
    private static int missingAddressIndex = 0;
    private static long fallbackSeedHigh = Long.reverse(3710104467508863437L);
    private static long fallbackSeedLow = Long.reverse(8791026472627208192L);

    static {
        // Both arrays must exist before initDecryptTables writes into encodedStrings, so these two
        // lines come first.
        decodedStrings = new String[stringCount];
        encodedStrings = new String[encodedCount];
        initDecryptTables();
    }

    // The bootstrap method looks this method up by the name "a".
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants, and the resulting 64-bit value is the
        // basis of the cipher key.
        long mixed = key ^ 0x5eL ^ 0x2cd9619cd80051e8L;
        // Only the first request for an index deciphers; later requests return the cached string.
        if (decodedStrings[index] == null) {
            final Cipher cipher;
            final SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{

                }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{

                }, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // If the cipher or key factory cannot be obtained, callers get a single
                // RuntimeException instead of the checked lookup exceptions.
                throw new RuntimeException(ErrorMessages.decode("", (byte) 90, 69));
            }
            // The long is split into eight bytes, most significant first: byte k is (mixed << 8k)
            // >>> 56, so 0x0102030405060708 gives 01, 02 up to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixed >>> 56);
            for (int k = 1; k < 8; ++k) {
                keyBytes[k] = (byte) (mixed << k * 8 >>> 56);
            }
            // The IV is the same on every call, so the output depends only on the key and the
            // input.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The slot's text is Base64-decoded, deciphered, and the resulting bytes are read as
            // UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    public void sendPacketWithCallback(Message msg, @Nullable Consumer<Boolean> callback) {
        // If there is no channel or it is inactive, nothing is written, and a callback that was
        // given is told fallbackSuccess != 0.
        if (channel == null || !channel.isActive()) {
            if (callback == null) return;
            callback.accept(fallbackSuccess != 0);
            return;
        }
        EventLoop eventLoop = channel.eventLoop();
        // On the loop thread the write happens at once; from any other thread it is queued onto
        // the loop, so all writes run on the channel's own thread.
        if (eventLoop.inEventLoop()) {
            ChannelFuture future = channel.writeAndFlush(msg);
            // A failed write's cause is fired down the pipeline as an exception event, in addition
            // to any callback.
            future.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
            if (callback != null) {
                future.addListener(f -> callback.accept(f.isSuccess()));
            }
        } else {
            eventLoop.execute(() -> {
                // The channel is checked again because it can close between scheduling and
                // running; if it has closed, nothing is written and the callback is never called.
                if (channel.isActive()) {
                    ChannelFuture future = channel.writeAndFlush(msg);
                    future.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
                    if (callback != null) {
                        future.addListener(f -> callback.accept(f.isSuccess()));
                    }
                }
            });
        }
    }

    private static void initDecryptTables() {
        try {
            cipherKey = -5510947386529202484L;
            // The key is combined with the same constant that a uses, so both derive their key
            // bytes the same way.
            long key = cipherKey ^ 0x2cd9619cd80051e8L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{

            }, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{

            }, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int k = 1; k < 8; ++k) {
                keyBytes[k] = (byte) (key << k * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The loop runs only for i = 0, so case 0 is what fills the table here.
            for (int i = 0; i < 1; ++i) {
                switch (i) {
                    case 0: {
                        // Fills both slots: slot 0 is used for missingAddressIndex and slot 1 for
                        // alreadySetIndex.
                        encodedStrings[0] = TableStrings.unmask("", (byte) 80, 67);
                        encodedStrings[1] = CipherStrings.decode("", (byte) 80, 69);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = PoolStrings.unscramble("", (byte) 80, 68);
                        encodedStrings[1] = TableStrings.unscramble("", (byte) 80, 68);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = BlockStrings.unmask("", (byte) 80, 67);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = EntryStrings.decipher("", (byte) 80, 70);
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // The original throwable is rethrown without wrapping; because this runs during static
            // initialization, the JVM wraps any non-Error in ExceptionInInitializerError.
            throw ServerSession.sneakyThrow(thrown);
        }
    }

    public ServerSession(Channel channel) {
        this.channel = channel;
    }

    public void setAddress(InetSocketAddress address) {
        // A null address is rejected with the message from slot 0.
        if (address == null) {
            throw new IllegalArgumentException(ServerSession.decryptPrimary(missingAddressIndex, seedHigh ^ seedLow));
        }
        // A second call always fails with the message from slot 1, so the address can only be set
        // once.
        if (this.address != null) {
            throw new IllegalStateException(ServerSession.decryptSecondary(alreadySetIndex, fallbackSeedHigh ^ fallbackSeedLow));
        }
        this.address = address;
    }

    public Channel getChannel() {
        return channel;
    }

    @Override
    public String toString() {
        // Throws NullPointerException when no address has been set and the channel has no remote
        // address.
        return this.getAddress().toString();
    }

    public InetSocketAddress getAddress() {
        // The cast requires the remote address to be an InetSocketAddress; any other type throws
        // ClassCastException.
        return this.address != null ? this.address : (InetSocketAddress)this.channel.remoteAddress();
    }

    public ChannelPipeline getPipeline() {
        return this.channel.pipeline();
    }

    /**
     * Finds the static method, using a descriptor taken from DescriptorStrings, adapts it to the
     * requested type and wraps it in a MutableCallSite; a lookup failure becomes a
     * RuntimeException whose message includes the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ServerSession.class, new String(new byte[]{
                    97
            }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorStrings.unmask("", (byte) 1, 67), ServerSession.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkageMessages.decode("", (byte) 1, 69) + name + LinkageMessages.decipher("", (byte) 1, 70) + type.toString(), e);
        }
    }

    public void sendPacket(Message msg) {
        // A null callback means only the exception-on-failure listener is attached.
        this.sendPacketWithCallback(msg, null);
    }

    /**
     * The cast to T is erased at runtime, so a checked Throwable escapes without being declared;
     * the RuntimeException return type lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable err) throws T {
        throw (T) err;
    }

    /**
     * Looks up the bootstrap handle once and caches either the handle or the linkage error in cell
     * 1; later calls reuse the handle or rethrow the error.
     */
    private static java.lang.invoke.MethodHandle resolveBootstrap() {
            CallSiteLinker link = CallSiteLinker.cells.get(1);
            if (link == null) {
                try {
                    link = CallSiteLinker.store(1, java.lang.invoke.MethodHandles.lookup().findStatic(ServerSession.class, "", ServerSession.bootstrapType()), null);
                } catch (ReflectiveOperationException e) {
                    link = CallSiteLinker.store(1, null, CallSiteLinker.toLinkageError(e));
                } catch (LinkageError e) {
                    link = CallSiteLinker.store(1, null, e);
                }
            }
            java.lang.invoke.MethodHandle bootstrap = (java.lang.invoke.MethodHandle) link.get();
            return bootstrap;
        }

        /**
         * Each instance holds one linked value or the LinkageError from trying to link it.
         */
        private static final class CallSiteLinker {
            final Object value;
            final LinkageError error;
            /**
             * Three slots: 0 holds decryptPrimary's call site, 1 the bootstrap handle, and 2
             * decryptSecondary's call site.
             */
            static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinker> cells = new java.util.concurrent.atomic.AtomicReferenceArray(3);

            CallSiteLinker(Object value, LinkageError error) {
                this.value = value;
                this.error = error;
            }

            static CallSiteLinker store(int index, Object value, LinkageError error) {
                // compareAndSet from null means the first store wins; racing threads that lose
                // read back the winner, so every thread sees the same result.
                cells.compareAndSet(index, null, new CallSiteLinker(value, error));
                return (CallSiteLinker) cells.get(index);
            }

            Object get() {
                // A cached failure is thrown again on every call, so a failed link is never
                // retried.
                if (this.error != null) {
                    throw this.error;
                }
                return this.value;
            }

            static LinkageError toLinkageError(ReflectiveOperationException e) {
                // A LinkageError cause is returned as is; otherwise the default
                // IncompatibleClassChangeError is replaced by a more specific error for the three
                // checked exception types.
                if (e.getCause() instanceof LinkageError) {
                    return (LinkageError) e.getCause();
                }
                LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(e.getMessage());
                }
                if (e instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(e.getMessage());
                }
                if (e instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(e.getMessage());
                }
                // The new error's cause is the original exception's cause if there is one,
                // otherwise the exception itself.
                linkageError.initCause(e.getCause() == null ? e : e.getCause());
                return linkageError;
            }

            static Object createConstant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
                try {
                    // The bootstrap must take a Lookup first and have at least two parameters, or
                    // the call fails before invoking it.
                    if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                        throw new BootstrapMethodError();
                    }
                    Class<?> expected = (Class<?>) args[2];
                    // args[2] is the expected class; passing the result through an identity handle
                    // of that class casts it, and a mismatch throws.
                    return java.lang.invoke.MethodHandles.identity(expected).invoke(bootstrap.invokeWithArguments(args));
                } catch (Error e) {
                    throw e;
                } catch (Throwable t) {
                    throw new BootstrapMethodError(t);
                }
            }

            static Object createCallSite(java.lang.invoke.MethodHandle bootstrap, Object... args) {
                try {
                    Object result = bootstrap.invokeWithArguments(args);
                    if (!(result instanceof java.lang.invoke.CallSite)) {
                        throw new ClassCastException();
                    }
                    java.lang.invoke.CallSite callSite = (java.lang.invoke.CallSite) result;
                    // The linked target's type must equal args[2], the MethodType the caller asked
                    // for.
                    if (!callSite.getTarget().type().equals(args[2])) {
                        throw new java.lang.invoke.WrongMethodTypeException();
                    }
                    return callSite;
                } catch (Error e) {
                    throw e;
                } catch (Throwable t) {
                    throw new BootstrapMethodError(t);
                }
            }

            static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
                throw (T) t;
            }
        }

        private static java.lang.invoke.MethodType bootstrapType() {
            Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
            return java.lang.invoke.MethodType.methodType(Object.class, parameters);
        }

        private static java.lang.invoke.MethodType decryptType() {
            Class<?>[] parameters = {int.class, long.class};
            return java.lang.invoke.MethodType.methodType(String.class, parameters);
        }

        /**
         * Links a call site into cell 0 on first use, with resolveBootstrap's handle and
         * decryptType, then calls the target with invokeExact; the (int, long) to String signature
         * must match decryptType exactly.
         */
        private static String decryptPrimary(int producerIndex, long decryptionKeyXor) {
            CallSiteLinker link = CallSiteLinker.cells.get(0);
            if (link == null) {
                try {
                    link = CallSiteLinker.store(0, CallSiteLinker.createCallSite(ServerSession.resolveBootstrap(), MethodHandles.lookup(), "", ServerSession.decryptType()), null);
                } catch (LinkageError e) {
                    link = CallSiteLinker.store(0, null, e);
                }
            }
            try {
                String string = (String)((java.lang.invoke.CallSite)link.get()).getTarget().invokeExact(producerIndex, decryptionKeyXor);
                return string;
            } catch (Throwable t) {
                throw CallSiteLinker.rethrowUnchecked(t);
            }
        }

        /**
         * Works like decryptPrimary but keeps its call site in cell 2, so the two links are cached
         * and fail independently.
         */
        private static String decryptSecondary(int producerIndex, long decryptionKeyXor) {
            CallSiteLinker link = CallSiteLinker.cells.get(2);
            if (link == null) {
                try {
                    link = CallSiteLinker.store(2, CallSiteLinker.createCallSite(ServerSession.resolveBootstrap(), MethodHandles.lookup(), "", ServerSession.decryptType()), null);
                } catch (LinkageError e) {
                    link = CallSiteLinker.store(2, null, e);
                }
            }
            try {
                String string = (String)((java.lang.invoke.CallSite)link.get()).getTarget().invokeExact(producerIndex, decryptionKeyXor);
                return string;
            } catch (Throwable t) {
                throw CallSiteLinker.rethrowUnchecked(t);
            }
        }

}
