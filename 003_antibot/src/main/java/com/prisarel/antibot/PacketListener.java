/*
 * Wraps one Netty channel. It sends packets on the channel's event loop with an optional success
 * callback, and it reports a remote address that a one-time override can replace. The exception
 * messages in the address setter come from a static string table. The static block sizes the
 * tables and fills the stored entries, method a decrypts and caches an entry by index, and the
 * nested CallSiteLinkage class links and caches the method handles used to reach a. Each link
 * result or link error is stored once per cell and reused by every later call.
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
public class PacketListener {

    /**
     * Key arguments for the message lookups in setRemoteAddress; C and D are XORed together there
     * to form the second call's key.
     */
    private static long messageKeyA = Long.reverse(7376011321797035337L);
    private static int messageKeyB = Integer.reverse(-2147483648);
    private static long messageKeyC = Long.reverse(5214283500659197257L);
    private static long messageKeyD = Long.reverse(3314649325744685056L);
    /**
     * Assigned in initKeys and only read there to derive that method's DES key bytes.
     */
    private static long cipherKey;
    private static int bufferSize;
    private static int tableLength;

    static {
        tableLength = Integer.reverse(0x40000000);
        // Shift distances are taken mod 32, so this is 0x8000000 >>> 26 | 0x8000000 << 6. The left
        // part overflows to 0 and the right part is 2, so bufferSize is 2; tableLength is also 2,
        // because reversing bit 30 lands on bit 1.
        bufferSize = 0x8000000 >>> 250 | 0x8000000 << -250;
        // Both arrays must exist before initKeys writes into encryptedTable. keyIndex and
        // fallbackResult are assigned later in textual order, so initKeys must not read them.
        decryptedCache = new String[tableLength];
        encryptedTable = new String[bufferSize]; initKeys(); }

    // Links the message call sites to the static method "a".
    private static java.lang.Object bootstrap(java.lang.invoke.MethodHandles.Lookup l, java.lang.String n,
            java.lang.invoke.MethodType t) {
        try {
            // asType adapts the found handle to the call site's requested type t. A type that
            // cannot be adapted fails here and is reported with the name n and type t in the
            // message.
            return new java.lang.invoke.MutableCallSite(l.findStatic(PacketListener.class,
                    new String(new byte[] { 0x61 }, java.nio.charset.StandardCharsets.UTF_8),
                    java.lang.invoke.MethodType.fromMethodDescriptorString(ChannelStringsB.decode("", (byte) 8, 68),
                            PacketListener.class.getClassLoader())).asType(t));
        } catch (java.lang.Exception e) {
            throw new java.lang.RuntimeException(ChannelStringsH.decode("", (byte) 8, 69) + n + ChannelStringsH.unscramble("", (byte) 8, 66) + t.toString(), e); } }
    @Getter
    private final Channel channel;

    /**
     * Null until setRemoteAddress succeeds; after that it is never changed or cleared.
     */
    private InetSocketAddress remoteAddressOverride;

    public ChannelPipeline pipeline() {
        return channel.pipeline();
    }

    @Override
    public String toString() {
        // Shows the override address when one is set, otherwise the channel's own remote address.
        return getRemoteAddress().toString();
    }

    public void send(Packet packet) {
        sendWithCallback(packet, null);
    }

    
    /**
     * Writes always happen on the channel's event loop: a caller on that loop writes directly, and
     * any other caller hands the write off through execute. FIRE_EXCEPTION_ON_FAILURE turns a
     * failed write into an exception event in the pipeline, and the callback receives the future's
     * success flag.
     */
    public void sendWithCallback(Packet packet, @Nullable Consumer<Boolean> callback) {
        if (channel != null && channel.isActive()) {
            EventLoop eventLoop = channel.eventLoop();
            if (eventLoop.inEventLoop()) {
                ChannelFuture future = channel.writeAndFlush(packet);
                future.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
                if (callback != null) {
                    future.addListener(channelFuture -> callback.accept(channelFuture.isSuccess()));
                }
            } else {
                eventLoop.execute(() -> {
                    // The channel can close between the hand-off and this task; in that case
                    // nothing is written and the callback is not called.
                    if (channel.isActive()) {
                        ChannelFuture future = channel.writeAndFlush(packet);
                        future.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
                        if (callback != null) {
                            future.addListener(channelFuture -> callback.accept(channelFuture.isSuccess()));
                        }
                    }
                });
            }
        } else if (callback != null) {
            // fallbackResult is Integer.reverse(0), which is 0, so the callback receives false
            // when the channel is null or inactive.
            callback.accept(fallbackResult != 0);

        }
    }

    private static String[] decryptedCache;

    private static String[] encryptedTable;

    private static void initKeys() {
        try {
            cipherKey = -7880420400342287854L;
            long derivedKey = cipherKey ^ 0xbe2134cdd2417f01L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(
                    new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            // Byte i is taken from bits 63-8i down to 56-8i, giving big-endian order; for example,
            // 0x0102030405060708 yields bytes 1 through 8.
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((derivedKey << i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Only the first stage is run.
            for (int stage = 0; stage < 1; stage++) {
                switch (stage) {
                    case 2:
                        encryptedTable[0] = StringDecoderB.decode("", (byte) 79, 66);
                        break;
                    case 0:
                        encryptedTable[0] = MethodTypeDecoder.decode("", (byte) 79, 69);
                        encryptedTable[1] = AddressFilter.decode("", (byte) 79, 69);
                        break;
                    case 4:
                        encryptedTable[0] = MethodTypeDecoder.unscramble("", (byte) 79, 65);
                        break;
                    case 1:
                        encryptedTable[0] = ReflectionUtil.decode("", (byte) 79, 67);
                        encryptedTable[1] = MethodTypeDecoder.unscramble("", (byte) 79, 65);
                        break;
                }
            }
        } catch (Throwable t) {
            // Any failure, checked or not, leaves the static initializer unchanged, so the class
            // fails to initialize.
            throw sneakyThrow(t);
        }
    }

    /**
     * The override can be set only once: null is rejected, and a second call is rejected even with
     * the same address. The messages come from table indexes 0 and 1, because keyIndex is 0 and
     * messageKeyB is Integer.reverse(Integer.MIN_VALUE), which is 1.
     */
    public void setRemoteAddress(InetSocketAddress address) {
        if (address == null) {
            throw new IllegalArgumentException(nullAddressMessage(keyIndex, messageKeyA));
        } else if (this.remoteAddressOverride != null) {
            throw new IllegalStateException(alreadySetMessage(messageKeyB, messageKeyC ^ messageKeyD));
        }

        this.remoteAddressOverride = address;
    }

    public InetSocketAddress getRemoteAddress() {
        // Without an override, the channel's address is cast to InetSocketAddress, so any other
        // address type throws ClassCastException.
        return remoteAddressOverride != null ? remoteAddressOverride : (InetSocketAddress) channel.remoteAddress();
    }

    private static int keyIndex = Integer.reverse(0);

    private static int fallbackResult = Integer.reverse(0);

    // Named "a" because the bootstrap method looks it up by that name.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        String[] encryptedEntries = encryptedTable;
        // The passed key is XORed with 0x74 and a fixed mask, and the result is split into eight
        // bytes for a DES key spec.
        long derivedKey = key ^ 0x74 ^ 0xbe2134cdd2417f01L;
        // An entry is decrypted only on its first request. Later calls return the cached string
        // whatever key they pass, so only the first call's key matters for each index.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{ }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            } catch (Exception e) { throw new RuntimeException(ChannelStringsC.decode("", (byte) 100, 67)); }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((derivedKey << (i * 8)) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded, decrypted and read as UTF-8 before being cached
            // at the same index.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedEntries[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * The type parameter is erased, so t is rethrown unchanged without being declared. The return
     * type lets callers write throw sneakyThrow(t) and keep the compiler's flow checks.
     */
    private static <T extends java.lang.Throwable> java.lang.RuntimeException sneakyThrow(java.lang.Throwable t) throws T { throw (T) t; }

    /**
     * Uses cell 2 for its call site. On first use it links the site through the bootstrap handle;
     * a LinkageError is stored, so every later call rethrows that same error instead of retrying.
     */
    private static String alreadySetMessage(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String type, so both the argument types and
            // the String cast must match messageType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Matches the (int, long) String signature of a.
     */
    private static MethodType messageType() { Class<?>[] parameters = { int.class, long.class }; return MethodType.methodType(String.class, parameters); }

    /**
     * Matches the (Lookup, String, MethodType) Object signature of bootstrap.
     */
    private static MethodType bootstrapType() { Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class }; return MethodType.methodType(Object.class, parameters); }

    /**
     * Same pattern as alreadySetMessage, but it caches its call site in cell 0.
     */
    private static String nullAddressMessage(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Caches the bootstrap handle in cell 1. A reflective failure is converted to a LinkageError
     * first, so it can be stored and rethrown like any other link error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PacketListener.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Holds one link outcome per cell: 0 is the null-address call site, 1 is the bootstrap handle
     * and 2 is the already-set call site.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }

        /**
         * compareAndSet keeps the first stored outcome. The returned value is whatever the cell
         * holds, which may be another thread's result rather than the one just built.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) { cells.compareAndSet(cell, null, new CallSiteLinkage(value, error)); return cells.get(cell); }

        /**
         * A stored error is thrown on every get, not just the first.
         */
        Object get() { if (error != null) throw error; return value; }

        /**
         * Calls the bootstrap with lookup, name and type, then requires a CallSite whose target
         * type equals the requested type in arguments[2]. Errors pass through, and any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) { try { Object value = bootstrap.invokeWithArguments(arguments); if (!(value instanceof CallSite)) throw new ClassCastException(); if (!((CallSite) value).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException(); return value; } catch (Error err) { throw err; } catch (Throwable t) { throw new BootstrapMethodError(t); } }

        /**
         * Rejects a bootstrap with fewer than two parameters or without Lookup first, then casts
         * the result to the class in arguments[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) { try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)); } catch (Error err) { throw err; } catch (Throwable t) { throw new BootstrapMethodError(t); } }

        /**
         * If the cause is already a LinkageError, it is returned as is. Otherwise
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their
         * matching errors, and anything else becomes IncompatibleClassChangeError, with the
         * source's cause, or the source itself, attached.
         */
        static LinkageError failure(ReflectiveOperationException source) { if (source.getCause() instanceof LinkageError) return (LinkageError) source.getCause(); LinkageError result = new IncompatibleClassChangeError(source.getMessage()); if (source instanceof IllegalAccessException) result = new IllegalAccessError(source.getMessage()); if (source instanceof NoSuchMethodException) result = new NoSuchMethodError(source.getMessage()); if (source instanceof NoSuchFieldException) result = new NoSuchFieldError(source.getMessage()); result.initCause(source.getCause() == null ? source : source.getCause()); return result; }

        /**
         * Same erasure trick as sneakyThrow: it rethrows t unchanged, so callers can write throw
         * pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }
}
