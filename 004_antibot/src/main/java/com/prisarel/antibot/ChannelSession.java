/*
 * Wraps one Netty channel so packets are written on that channel's event loop, with an optional
 * callback told whether each write succeeded, and lets the reported remote address be replaced
 * once. The static part holds a two-slot table of Base64 ciphertext that a decrypts on first
 * request with a DES key split from a long, caching each result by index. setRemoteAddress gets
 * its exception messages through stringSite and stringSiteAlt, which link a call site once via
 * bootstrapHandle and keep it, or the linkage error, in CallSiteCache. The static initializer
 * sizes both arrays before initStrings fills the encoded table.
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

public class ChannelSession {

    /**
     * Can be null; send then behaves as for a closed channel.
     */
    private final Channel channel;
    /**
     * Stays null until setRemoteAddress, which accepts only one value; once set, getRemoteAddress
     * and toString report it instead of the channel's address.
     */
    private InetSocketAddress remoteAddressOverride;


    /**
     * Holds decrypted text by index; a null slot means that index has not been decrypted yet.
     */
    private static String[] decodedStrings;
    /**
     * Base64 ciphertext that initStrings fills and a decrypts; indexes match decodedStrings.
     */
    private static String[] encodedStrings;
    private static long stateKey;
    private static int nullArgKey;
    private static int fallbackResult;
    private static long cipherKeySeed;
    private static long messageKeyLow;
    private static int encodedTableSize;
    private static long messageKeyHigh;
    private static int illegalStateKey;
    private static int decodedCacheSize;

    // Resolved by name ("a") from bootstrapCallSite, so the name must stay.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key argument is mixed with two constants before its 64 bits are split into the 8 DES
        // key bytes.
        long keyBits = key ^ 0x18L ^ 0xa1215b3ca13e90d3L;
        // Decryption runs only on the first request for an index; later calls return the cached
        // text even if they pass a different key.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to get the cipher or key factory becomes an unchecked exception, so
                // callers see no checked exception for it.
                throw new RuntimeException(BootstrapTextsF.decode("", (byte) 118, 69));
            }
            // Splits keyBits big-endian: keyBytes[i] is the i-th byte from the top, so
            // 0x0102030405060708 gives 01, 02, through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) ((keyBits << i * 8) >>> 56);
            }
            // Uses an all-zero 8-byte IV.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the plaintext as UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }



    /**
     * Builds a MutableCallSite whose target is the static method a, adapted with asType to the
     * requested type; on failure the requested name and type go into the exception message.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String s, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ChannelSession.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(BootstrapTextsD.decode("", (byte) 0, 69), ChannelSession.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(PathStringC.fetch("", (byte) 0, 67) + s + ConfigStringD.load("", (byte) 0, 70) + type.toString(), e);
        }
    }

    @Override
    public String toString() {
        // Goes through getRemoteAddress, so an override set by setRemoteAddress shows here.
        return getRemoteAddress().toString();
    }

    public ChannelSession(Channel channel) {
        this.channel = channel;
    }

    /**
     * Writes and flushes on the channel's event loop; a null consumer means no result is reported.
     */
    public void send(Packet3 packet, @Nullable Consumer<Boolean> resultConsumer) {
        if (channel == null || !channel.isActive()) {
            if (resultConsumer != null) {
                // fallbackResult is 0 after static init, so a null or inactive channel reports
                // false and nothing is written.
                resultConsumer.accept(fallbackResult != 0);
            }
            return;
        }

        EventLoop loop = channel.eventLoop();
        // Already on the channel's loop, so writing directly keeps the write ordered with other
        // loop work.
        if (loop.inEventLoop()) {
            ChannelFuture future = channel.writeAndFlush(packet);
            // A failed write is also fired into the pipeline as an exception event, besides
            // reaching the consumer.
            future.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
            if (resultConsumer != null) {
                future.addListener(it -> resultConsumer.accept(it.isSuccess()));
            }
        } else {
            // Called from another thread, the write is queued onto the channel's loop.
            loop.execute(() -> {
                // Checked again because the channel may close before the task runs; if it has,
                // nothing is written and the consumer is not called.
                if (channel.isActive()) {
                    ChannelFuture future = channel.writeAndFlush(packet);
                    future.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
                    if (resultConsumer != null) {
                        future.addListener(it -> resultConsumer.accept(it.isSuccess()));
                    }
                }
            });
        }
    }

    public Channel getChannel() {
        return channel;
    }

    public ChannelPipeline getPipeline() {
        return channel.pipeline();
    }

    public InetSocketAddress getRemoteAddress() {
        // The override wins; otherwise the channel's address is cast to InetSocketAddress.
        return remoteAddressOverride != null ? remoteAddressOverride : (InetSocketAddress) channel.remoteAddress();
    }

    /**
     * Rejects null with IllegalArgumentException and any second call with IllegalStateException;
     * the messages come from table entries 0 and 1.
     */
    public void setRemoteAddress(InetSocketAddress remoteAddressOverride) {
        if (remoteAddressOverride == null)
            throw new IllegalArgumentException(stringSite(nullArgKey, messageKeyHigh ^ messageKeyLow));
        if (this.remoteAddressOverride != null)
            throw new IllegalStateException(stringSiteAlt(illegalStateKey, stateKey));
        this.remoteAddressOverride = remoteAddressOverride;
    }

    public void send(Packet3 packet3) {
        // Same as send with no result callback.
        send(packet3, null);
    }

    /**
     * Derives the DES key from cipherKeySeed the same way a does, then fills encodedStrings; any
     * throwable leaves the static initializer unchanged through rethrow.
     */
    private static void initStrings() {
        try {
            cipherKeySeed = 5356528493336033198L;
            long keyBits = cipherKeySeed ^ 0xa1215b3ca13e90d3L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) ((keyBits << i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            for (int step = 0, stepCount = 1; step < stepCount; step++) {
                switch(step) {
                    case 0: {
                        // Entries 0 and 1 are the texts setRemoteAddress reads through nullArgKey
                        // (0) and illegalStateKey (1).
                        encodedStrings[0] = BootstrapTextsH.resolve("", (byte) 71, 65);
                        encodedStrings[1] = GuiTexts.load("", (byte) 71, 70);

                        break;
                    }

                    case 1: {
                        encodedStrings[0] = EncodedStrings09.decode("", (byte) 71, 69);
                        encodedStrings[1] = BitDecoder.read("", (byte) 71, 66);

                        break;
                    }

                    case 2: {
                        encodedStrings[0] = MessageStringDC.resolve("", (byte) 71, 65);

                        break;
                    }

                    case 4: {
                        encodedStrings[0] = BitDecoder.decode("", (byte) 71, 69);

                        break;
                    }

                }
            }


        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static {
        // Reversing Integer.MIN_VALUE moves the sign bit to bit 0, giving 1.
        illegalStateKey = Integer.reverse(-2147483648);
        stateKey = Long.reverse(7921463799300516434L);
        // 131072 >>> 16 is 2, and ~16 + 1 is -16, a shift count of 16 that overflows 131072 to 0,
        // so the cache holds 2 slots.
        decodedCacheSize = 131072 >>> 16 | 131072 << ~16 + 1;
        // Shift counts are masked to 5 bits: 16 >>> 3 is 2 and 16 << 29 overflows to 0, so the
        // table holds 2 slots.
        encodedTableSize = 16 >>> 35 | 16 << -35;
        // Reversing 0 gives 0, so send's fallback result is false.
        fallbackResult = Integer.reverse(0);
        decodedStrings = new String[decodedCacheSize];
        encodedStrings = new String[encodedTableSize];

        // Zero rotated by any amount stays 0.
        nullArgKey = 0 >>> 189 | 0 << -189;
        messageKeyHigh = Long.reverse(8497924551603939922L);
        // messageKeyHigh and messageKeyLow are XORed together when setRemoteAddress builds its
        // null-argument message.
        messageKeyLow = Long.reverse(1729382256910270464L);

        // Must run last, since it writes into the arrays created above.
        initStrings();
    }

    /**
     * T is inferred as an unchecked type at the call site, so a checked throwable leaves without
     * being declared or wrapped; it never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable target) throws T {
        throw (T) target;
    }

    /**
     * The first call links cell 0 by running the bootstrap handle with a lookup, an empty name and
     * the (int, long) to String type, then caches the call site or the linkage error.
     */
    private static String stringSite(int id, long key) {
        ChannelSession.CallSiteCache linked = ChannelSession.CallSiteCache.cells.get(0);

        if (linked == null) {
            try {
                linked = ChannelSession.CallSiteCache.keep(0, ChannelSession.CallSiteCache.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringType()),null);
            } catch (LinkageError error) {
                linked = ChannelSession.CallSiteCache.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs exactly (int, long) returning String, which site checked on the
            // target when linking.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, unchanged.
            throw ChannelSession.CallSiteCache.pass(thrown);
        }
    }

    /**
     * Caches in cell 1 either the looked-up handle or the linkage error, so every later call
     * returns the same handle or rethrows the same error.
     */
    private static MethodHandle bootstrapHandle() {
        ChannelSession.CallSiteCache site = ChannelSession.CallSiteCache.cells.get(1);

        if (site == null) {
            try {
                site = ChannelSession.CallSiteCache.keep(1 ,MethodHandles.lookup().findStatic(ChannelSession.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                // Reflective failures become the matching LinkageError before they are cached.
                site = ChannelSession.CallSiteCache.keep(1, null, ChannelSession.CallSiteCache.failure(ex));
            } catch (LinkageError error) {
                site = ChannelSession.CallSiteCache.keep(1, null, error);
            }
        }

        return (MethodHandle) site.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as stringSite but with cell 2, so its link and any failure are kept apart from
     * stringSite's.
     */
    private static String stringSiteAlt(int id, long key) {
        ChannelSession.CallSiteCache linked = ChannelSession.CallSiteCache.cells.get(2);

        if (linked == null) {
            try {
                linked = ChannelSession.CallSiteCache.keep(2, ChannelSession.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()),null);
            } catch (LinkageError error) {
                linked = ChannelSession.CallSiteCache.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw ChannelSession.CallSiteCache.pass(thrown);
        }
    }

    /**
     * Immutable pair holding either a linked value or the LinkageError met while linking; get
     * rethrows that error every time it is called.
     */
    private static final class CallSiteCache {
        final Object value;
        final LinkageError error;

        /**
         * Slots 0 and 2 hold the two string call sites and slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<ChannelSession.CallSiteCache> cells = new AtomicReferenceArray<>(3);

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ChannelSession.CallSiteCache keep(int index, Object value, LinkageError error) {
            // Compare-and-set keeps the first stored result when threads race; the read returns
            // whichever entry won, possibly another thread's.
            cells.compareAndSet(index, (ChannelSession.CallSiteCache) null, new ChannelSession.CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        /**
         * arguments[2] must be the requested MethodType; a result that is not a CallSite or whose
         * target type differs is rejected.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object raw = bootstrap.invokeWithArguments(arguments);
                if (!(raw instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)raw).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return raw;
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first, then passes its
         * result through an identity handle for the class in arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as it is; otherwise IllegalAccess, NoSuchMethod and
         * NoSuchField map to their Error forms and anything else to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is the original cause if there is one, else the exception itself.
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
