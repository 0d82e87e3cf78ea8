/*
 * Wraps a Netty channel to write packets from any thread and to report write success through an
 * optional callback, while keeping a remote address that can be overridden once. sendPacket runs
 * the write on the channel's event loop, directly when already there and by scheduling otherwise.
 * Exception messages in setAddress come from encrypted text held in two static arrays: the static
 * initializer fills the encoded array, and each message is decrypted on first use and cached. The
 * message lookups go through call sites that are linked lazily and kept in CallLinkage cells, so
 * each link is attempted once and its result or error is reused.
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

public class ChannelSender {
    /**
     * Integer.reverse(0) is 0, so ok != 0 is false and callers on a dead channel are told the
     * write failed.
     */
    private static int ok = Integer.reverse(0);
    /**
     * Both shifted values are 0, so maskA is 0; maskA & maskB is therefore 0, the first message
     * index.
     */
    private static int maskA = (0 >>> 208 | 0 << ~208 + 1) & ~0;
    /**
     * Shift distances are taken mod 32: -1 >>> 23 gives 0x1FF and -1 << 9 gives 0xFFFFFE00, so
     * their OR is -1.
     */
    private static int maskB = (-1 >>> 87 | -1 << -87);

    private static long seedA = 7103740178602662908L;
    private static long seedB = Long.reverse(-2172966735052691130L);
    /**
     * 102 mod 32 is 6, so 64 >>> 6 is 1, while 64 << 26 overflows to 0, giving an offset of 1, the
     * second message index.
     */
    private static int offset = (64 >>> 102 | 64 << ~102 + 1) & ~0;

    private static long keyHigh = Long.reverse(4600447104512534854L);
    private static long keyLow = Long.reverse(-2449958197289549824L);

    /**
     * Reversing the bits of 2^30 moves bit 30 to bit 1, so decodedCount is 2.
     */
    private static int decodedCount = Integer.reverse(1073741824);
    /**
     * 1024 >>> 9 is 2 and 1024 << 23 shifts the bit out to 0, so encodedCount is also 2, matching
     * the two message indices 0 and 1.
     */
    private static int encodedCount = 1024 >>> 105 | 1024 << -105;
    private static String[] decodedStrings = new String[decodedCount];
    private static String[] encodedStrings = new String[encodedCount];

    static {
        // Must run before any message is decrypted, since a() reads encodedStrings without
        // checking for null.
        initStrings();
    }

    private final Channel channel;
    /**
     * Optional override for the remote address; stays null until setAddress is called.
     */
    private InetSocketAddress address;

    public ChannelSender(Channel channel) {
        this.channel = channel;
    }

    /**
     * Completes asynchronously: the callback receives the future's success flag once the write
     * finishes, or false at once when there is no active channel.
     */
    public void sendPacket(Packet packet, @Nullable Consumer<Boolean> callback) {
        if (channel == null || !channel.isActive()) {
            if (callback != null) {
                callback.accept(ok != 0);
            }
            return;
        }

        EventLoop eventLoop = channel.eventLoop();
        // Writing directly on the loop thread avoids a needless task hop; Netty requires pipeline
        // work to happen on this thread anyway.
        if (eventLoop.inEventLoop()) {
            ChannelFuture future = channel.writeAndFlush(packet);
            // On failure this fires the cause through the pipeline's exception handling, so errors
            // are not lost even when no callback is given.
            future.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
            if (callback != null) {
                future.addListener(future1 -> callback.accept(future1.isSuccess()));
            }
            return;
        }

        eventLoop.execute(() -> {
            // Activity is checked again because the channel may close between scheduling and
            // running; if it has closed, the callback is not called.
            if (channel.isActive()) {
                ChannelFuture future = channel.writeAndFlush(packet);
                future.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
                if (callback != null) {
                    future.addListener(future1 -> callback.accept(future1.isSuccess()));
                }
            }
        });
    }

    public void sendPacketWithoutCallback(Packet packet) {
        this.sendPacket(packet, null);
    }

    public InetSocketAddress getAddress() {
        // The override wins; otherwise the channel's remote address is cast, so a channel with a
        // non-socket address would fail here.
        return this.address != null ? this.address : (InetSocketAddress)this.channel.remoteAddress();
    }

    public ChannelPipeline getPipeline() {
        return this.channel.pipeline();
    }

    public Channel getChannel() {
        return this.channel;
    }

    /**
     * Allows the address to be set exactly once; after that the override is fixed for the object's
     * lifetime.
     */
    public void setAddress(InetSocketAddress address) {
        if (address == null) {
            // The message is decrypted from index 0 (maskA & maskB).
            throw new IllegalArgumentException(decodeSiteOne(maskA & maskB, seedB));
        }
        if (this.address != null) {
            // The message is decrypted from index 1 (offset).
            throw new IllegalStateException(decodeSiteTwo(offset, keyHigh ^ keyLow));
        }
        this.address = address;
    }

    @Override
    public String toString() {
        return this.getAddress().toString();
    }

    private static void initStrings() {
        try {
            long principal = seedA;
            // Derives the 64-bit DES key by XOR with a fixed constant; a() applies the same
            // constant plus an extra XOR with its seed argument.
            long key = principal ^ 0x8bd1b5c251ec4d25L;

            Cipher rawCipher = Cipher.getInstance(new String(new byte[] { 68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103 }, StandardCharsets.UTF_8));
            SecretKeyFactory rawFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));

            // The key is spread into 8 bytes most significant first: for k = 2, key << 16 >>> 56
            // keeps bits 47 to 40.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) (key << k * 8 >>> 56);
            }

            rawCipher.init(Cipher.DECRYPT_MODE, rawFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int decodeLimit = 1;
            // With a limit of 1 the loop runs once, taking case 0, which fills both encoded
            // entries.
            for (int i = 0; i < decodeLimit; i++) {
                switch (i) {
                    case 0: {
                        encodedStrings[0] = MessageTextA.decode("\u054e\u0534\u054d\u0558\u0526\u051a\u0547\u056b\u0537\u053f\u0526\u0561\u054e\u0564\u0561\u055d\u0550\u053f\u052e\u054b\u0551\u0546\u055a\u054a\u0543\u0578\u0555\u054e\u0575\u0550\u0573\u053b", (byte) 0x2e, 0x46);
                        encodedStrings[1] = StringDecoderG.decode("\u013f\u0125\u013e\u0149\u0117\u010b\u0138\u015c\u0128\u0130\u0118\u0117\u0138\u0159\u0141\u014f\u0142\u0140\u012f\u013f\u011e\u0160\u0153\u0149\u0129\u0166\u016a\u0127\u015e\u0142\u0147\u012e", (byte) 0x2e, 0x42);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = StringDecoderD2.decode("\u013f\u0125\u013e\u0149\u0117\u010b\u0138\u015c\u0128\u0130\u0117\u0152\u013f\u0155\u0152\u014e\u0141\u0130\u011f\u013c\u0142\u0134\u015f\u014a\u0129\u0158\u013f\u016b\u016e\u0169\u015a\u0132\u0172\u0172\u0140\u0174\u014e\u0141\u0153\u014f\u014b\u012f\u014e\u0143", (byte) 0x2e, 0x41);
                        encodedStrings[1] = MessageTextV.decode("\u04a3\u0489\u04a2\u04ad\u047b\u046f\u049c\u04c0\u048c\u0494\u047c\u047b\u049c\u04bd\u04a5\u04b3\u04a6\u04a4\u0493\u04a3\u0482\u04c3\u049b\u04ad\u0498\u04a5\u04ba\u04b3\u04a2\u04a1\u04a6\u04a8", (byte) 0x2e, 0x44);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = ErrorDecoder2.decode("\u055b\u0524\u0554\u0564\u0531\u0539\u0559\u0562\u0525\u0542\u056c\u0558\u0562\u055f\u0529\u0564\u0532\u0540\u052d\u0548\u0557\u0576\u053d\u053e", (byte) 0x2e, 0x46);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = StringDecoderL.decode("\u055f\u0531\u0562\u0550\u0535\u055b\u0542\u0535\u055b\u0524\u0567\u0532", (byte) 0x2e, 0x46);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Rethrows checked exceptions unwrapped, so any failure aborts class initialization.
            throw rethrow(t);
        }
    }

    /**
     * The unchecked cast to T lets a checked Throwable escape without being declared or wrapped.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    // Decrypts the encoded entry at the given index once and caches it; linked by name from the bootstrap method.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Each call rebuilds the cipher only when the cache entry is empty; later calls return the
        // cached string without touching crypto.
        long key = seed ^ 0x7bL ^ 0x8bd1b5c251ec4d25L;
        if (decodedStrings[index] == null) {
            Cipher rawCipher;
            SecretKeyFactory rawFactory;
            try {
                rawCipher = Cipher.getInstance(new String(new byte[] { 68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103 }, StandardCharsets.UTF_8));
                rawFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Cipher lookup failures become unchecked; key and padding errors below propagate
                // as the declared checked exceptions.
                throw new RuntimeException(StringDecoderL.decodeMessage("\u0172\u017f\u017e\u0141\u0181\u017d\u0178\u0181\u018c\u017b\u0148\u017b\u0189\u0190\u0186\u0180\u018e\u0194\u0150\u04e4\u04de\u04d9\u04e2\u04ec\u04dc\u04d0\u04c4\u04e7\u04de\u04e1\u04d3\u04d4\u04ee", (byte) 0x48, 0x41));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) (key << k * 8 >>> 56);
            }

            rawCipher.init(Cipher.DECRYPT_MODE, rawFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64, decoded to bytes before decryption, and the plaintext is
            // read as UTF-8.
            decodedStrings[index] = new String(rawCipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    // Bootstrap method: binds a call site to the string decryptor method looked up by name.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the caller's requested type, so CallLinkage.site's
            // exact type check passes only if the two are compatible.
            return new MutableCallSite(lookup.findStatic(ChannelSender.class,
                    new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u013d\u015f\u0161\u0141\u0165\u0184\u017c\u0192\u017e\u014d\u018b\u0181\u018f\u0189\u0152\u0177\u0199\u0198\u0190\u0196\u0190\u0165", (byte) 0x4b, 0x42),
                            ChannelSender.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // The error message names the requested method and type to help trace a failed link.
            throw new RuntimeException(LinkErrorDecoder.decode("\u0178\u0185\u0184\u0147\u0187\u0183\u017e\u0187\u0192\u0181\u014e\u0181\u018f\u0196\u018c\u0186\u0194\u019a\u0156\u04ea\u04e4\u04df\u04e8\u04f2\u04e2\u04d6\u04ca\u04ed\u04e4\u04e7\u04d9\u04da\u04f4\u0170", (byte) 0x4b, 0x41)
                    + name + LinkErrorPartDecoder.decode("\u04d0", (byte) 0x4b, 0x43) + type.toString(), e);
        }
    }

    /**
     * Links its call site on the first call and caches either the site or the LinkageError in cell
     * 0, so a failed link is rethrown on every later call without retrying.
     */
    private static String decodeSiteOne(int encodedInput, long stage12L) {
        CallLinkage boundSite = CallLinkage.cells.get(0);
        if (boundSite == null) {
            try {
                boundSite = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", ChannelSender.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                boundSite = CallLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the static types to be exactly (int, long) returning String, which
            // the String cast and the primitive arguments supply.
            return (String)((CallSite)boundSite.get()).getTarget().invokeExact(encodedInput, stage12L);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    /**
     * Cell 1 caches the handle to the bootstrap method c; reflective failures are converted to
     * LinkageErrors so they can be stored and rethrown.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage boundSite;
        MethodHandle methodHandleStages;
        boundSite = CallLinkage.cells.get(1);
        if (boundSite == null) {
            try {
                methodHandleStages = MethodHandles.lookup().findStatic(ChannelSender.class, "c", ChannelSender.bootstrapType());
                boundSite = CallLinkage.keep(1, methodHandleStages, null);
            }
            catch (ReflectiveOperationException linkage) {
                boundSite = CallLinkage.keep(1, null, CallLinkage.failure(linkage));
            }
            catch (LinkageError linkageError) {
                boundSite = CallLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)boundSite.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] signature = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, signature);
    }

    private static MethodType decodeType() {
        Class<?>[] signature = {int.class, long.class};
        return MethodType.methodType(String.class, signature);
    }

    /**
     * Same linking scheme as decodeSiteOne, using cell 2 and its own name argument.
     */
    private static String decodeSiteTwo(int encodedInput, long stage12L) {
        CallLinkage boundSite = CallLinkage.cells.get(2);
        if (boundSite == null) {
            try {
                boundSite = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", ChannelSender.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                boundSite = CallLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)boundSite.get()).getTarget().invokeExact(encodedInput, stage12L);
        }
        catch (Throwable throwable) {
            throw CallLinkage.pass(throwable);
        }
    }

    private static final class CallLinkage {
        /**
         * Three slots: 0 and 2 hold the two message call sites, 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<CallLinkage>(3);
        final Object value;
        final LinkageError error;

        CallLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * compareAndSet keeps only the first stored result, and the method returns whatever the
         * slot holds, so racing threads all end up using the same linkage.
         */
        static CallLinkage keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new CallLinkage(object, linkageError));
            return cells.get(n);
        }

        /**
         * A stored error is thrown each time, turning a cached failure into the same failure on
         * every call.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The arguments are the lookup, the name and the expected type; the bootstrap result must
         * be a CallSite whose target type equals arguments[2] exactly.
         */
        static Object site(MethodHandle bootstrapStages, Object ... arguments) {
            try {
                Object linked = bootstrapStages.invokeWithArguments(arguments);
                if (!(linked instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)linked).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return linked;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Checks that the bootstrap takes a Lookup first and at least two parameters, then casts
         * its result to the class given as arguments[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrapStages, Object ... arguments) {
            try {
                if (bootstrapStages.type().parameterCount() < 2 || bootstrapStages.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrapStages.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps each reflective exception to its matching LinkageError subtype, or
         * IncompatibleClassChangeError otherwise; an existing LinkageError cause is returned as
         * is.
         */
        static LinkageError failure(ReflectiveOperationException reflective) {
            if (reflective.getCause() instanceof LinkageError) {
                return (LinkageError)reflective.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflective.getMessage());
            }
            if (reflective instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflective.getMessage());
            }
            // Keeps the original cause when there is one, else the reflective exception itself.
            linkageError.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
            return linkageError;
        }

        /**
         * Throws the given throwable unchanged; the declared RuntimeException return type only
         * lets callers write throw at the call site.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
