/*
 * Wraps one Netty Channel: it reports the peer address, lets a replacement address be set at most
 * once, and writes packets on the channel's event loop with an optional success callback.
 * setRemoteAddress builds its exception messages lazily. Each message method links a
 * MutableCallSite using the handle from bootstrapHandle(), and caches that link, or its
 * LinkageError, in Linkage.cells. The call site's target takes an index and a seed, and a()
 * decrypts a Base64 entry of encryptedStrings and keeps the text. The static initializer must fill
 * the seeds, both arrays and the table before any message is built.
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
import lombok.SneakyThrows;

@RequiredArgsConstructor
public class NettyConnection {

    @Getter
    private final Channel channel;
    /**
     * Starts as null; once setRemoteAddress stores an address, getRemoteAddress returns it instead
     * of the channel's own address.
     */
    private InetSocketAddress remoteAddress;

    @Override
    public String toString() {
        return getRemoteAddress().toString();
    }

    public InetSocketAddress getRemoteAddress() {
        return remoteAddress != null ? remoteAddress : (InetSocketAddress) channel.remoteAddress();
    }

    public void setRemoteAddress(InetSocketAddress remoteAddress) {
        // The null check runs before the already-set check, so a null argument always throws
        // IllegalArgumentException, even when an address is already stored.
        if (remoteAddress == null) {
            throw new IllegalArgumentException(nullAddressMessage(nullAddressIndex, keyD ^ keyE));
        }
        // Only the first non-null address is kept, and a second call throws IllegalStateException
        // instead of replacing it; the message index is first ANDed with indexMask.
        if (this.remoteAddress != null) {
            throw new IllegalStateException(addressAlreadySetMessage(alreadySetIndex & indexMask, keyH));
        }
        this.remoteAddress = remoteAddress;
    }

    public ChannelPipeline getPipeline() {
        return channel.pipeline();
    }

    public void sendPacket(PacketField packetField) {
        writePacket(packetField, null);
    }

    public void writePacket(PacketField packetField, @Nullable Consumer<Boolean> callback) {
        // If the channel is missing or inactive, nothing is written and the callback is given
        // false at once.
        if (channel == null || !channel.isActive()) {
            if (callback != null) {
                callback.accept(false);
            }
            return;
        }

        EventLoop eventLoop = channel.eventLoop();
        // On the channel's own event loop the write runs inline; FIRE_EXCEPTION_ON_FAILURE passes
        // a failed write into the pipeline as an exception, and the callback receives
        // future.isSuccess().
        if (eventLoop.inEventLoop()) {
            ChannelFuture channelFuture = channel.writeAndFlush(packetField);
            channelFuture.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
            if (callback != null) {
                channelFuture.addListener(future -> callback.accept(future.isSuccess()));
            }
            return;
        }

        // From any other thread the write is queued on the event loop, and activity is checked
        // again there because the channel can close in the meantime; in that case the task returns
        // without calling the callback.
        eventLoop.execute(() -> {
            if (!channel.isActive()) {
                return;
            }
            ChannelFuture channelFuture = channel.writeAndFlush(packetField);
            channelFuture.addListener(ChannelFutureListener.FIRE_EXCEPTION_ON_FAILURE);
            if (callback != null) {
                channelFuture.addListener(future -> callback.accept(future.isSuccess()));
            }
        });
    }

    private static long keyC;
    /**
     * keyD, keyE and keyH are the long seeds that setRemoteAddress passes to the message methods
     * and on to a(); all of them are set in the static initializer.
     */
    private static long keyD;
    private static long keyE;
    private static long keyH;
    /**
     * Table indexes passed along with those seeds; alreadySetIndex is masked with indexMask before
     * it is used.
     */
    private static int nullAddressIndex;
    private static int alreadySetIndex;
    private static int indexMask;
    private static int decryptedSize;
    private static int encryptedSize;
    /**
     * encryptedStrings holds Base64 text by index, and decryptedStrings is the matching cache that
     * a() fills on first use, so both arrays need a slot for every index in use.
     */
    private static String[] encryptedStrings;
    private static String[] decryptedStrings;

    // Looked up by this name from the call-site bootstrap, so the name must stay.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is XORed with two fixed constants to give the 64-bit key, so each entry must be
        // read with the seed that matches it.
        long key = seed ^ 0x66L ^ 0x81a9db88b05751c0L;
        // Decryption happens only when the cache slot is empty; later calls for the same index
        // return the stored string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                String algorithm1 = new String(new byte[]{}, StandardCharsets.UTF_8);
                cipher = Cipher.getInstance(algorithm1);
                String algorithm2 = new String(new byte[]{}, StandardCharsets.UTF_8);
                secretKeyFactory = SecretKeyFactory.getInstance(algorithm2);
            } catch (Exception ex) {
                // Failing to obtain the cipher or the key factory becomes an unchecked
                // RuntimeException.
                throw new RuntimeException(EncodedStringTable1.decode("", (byte) 63, 70));
            }
            byte[] keyBytes = new byte[8];
            // The key is split big-endian into eight bytes, with byte i taken from bits 63-8i down
            // to 56-8i; for example, a key of 0x0102030405060708 gives bytes 01 through 08 in
            // order.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and DESKeySpec takes the eight key bytes built above.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded before decryption, and the resulting bytes are
            // read as UTF-8.
            byte[] decodedStr = Base64.getDecoder().decode(encryptedStrings[index]);
            byte[] resultBytes = cipher.doFinal(decodedStr);
            decryptedStrings[index] = new String(resultBytes, StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    static {
        // Every field that a() and the message methods read is assigned here; initStrings runs
        // last because it writes into encryptedStrings, which must already exist.
        nullAddressIndex = 0 >>> 71 | 0 << -71;
        keyD = Long.reverse(-1622792887784460107L);
        keyE = Long.reverse(7349874591868649472L);
        alreadySetIndex = Integer.reverse(Integer.MIN_VALUE);
        indexMask = -1 >>> 162 | -1 << -162;
        keyH = Long.reverse(-8107976351197974347L);
        decryptedSize = Integer.reverse(1073741824);
        encryptedSize = Integer.reverse(1073741824);
        decryptedStrings = new String[decryptedSize];
        encryptedStrings = new String[encryptedSize];
        initStrings();
    }

    @SneakyThrows
    private static void initStrings() {
        keyC = -5976899205489926505L;
        // The key comes from keyC with the same XOR constant and the same byte split as in a().
        long encryptionKey = keyC ^ 0x81a9db88b05751c0L;
        String cipherName = new String(new byte[]{}, StandardCharsets.UTF_8);
        Cipher encryptionCipher = Cipher.getInstance(cipherName);
        String algorithmName = new String(new byte[]{}, StandardCharsets.UTF_8);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithmName);
        byte[] keyBytesAssigned = new byte[8];
        keyBytesAssigned[0] = (byte) (encryptionKey >>> 56);
        for (int loopVar = 1; loopVar < 8; loopVar++) {
            keyBytesAssigned[loopVar] = (byte) (encryptionKey << loopVar * 8 >>> 56);
        }
        byte[] generatedIv = new byte[8];
        encryptionCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytesAssigned)), new IvParameterSpec(generatedIv));
        final int loopEnd = 1;
        // With loopEnd at 1 the loop runs once, for case 0, which stores the table text for
        // indexes 0 and 1.
        for (int loopIndex = 0; loopIndex < loopEnd; loopIndex++) {
            switch (loopIndex) {
                case 0: {
                    encryptedStrings[0] = EncodedStringsA.decode("", (byte) 58, 66);
                    encryptedStrings[1] = EncodedStringsL.decode("", (byte) 58, 68);
                    break;
                }
                case 1: {
                    encryptedStrings[0] = EncodedStringsK.decode("", (byte) 58, 70);
                    encryptedStrings[1] = DescriptorStrings.decode("", (byte) 58, 70);
                    break;
                }
                case 2: {
                    encryptedStrings[0] = StringDecoderI.decode("", (byte) 58, 65);
                    break;
                }
                case 4: {
                    encryptedStrings[0] = StringCipherI.decode("", (byte) 58, 67);
                    break;
                }
                default:
                    break;
            }
        }
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Returns a MutableCallSite whose target is the static method found by name and
            // descriptor, adapted with asType to the requested type. Any failure to look up or
            // adapt it becomes a RuntimeException that gives the requested name and type.
            return new MutableCallSite(lookup.findStatic(NettyConnection.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringCipherI.decode("", (byte) 114, 67),
                            NettyConnection.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorText.decode("", (byte) 114, 69) + name
                    + BootstrapTypeText.decode("", (byte) 114, 65) + type.toString(), e);
        }
    }

    // Resolves the message through a lazily linked call site.
    private static String nullAddressMessage(int index, long key) {
        // Cell 0 holds this method's link, and the first caller builds it. A LinkageError is
        // cached as well, so a failed link fails the same way on every later call and is never
        // retried.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long) returning String, which
            // site() checked against messageType().
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Linkage.pass rethrows whatever the target threw, checked exceptions included,
            // without wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle that both message methods share; failure() turns
        // reflective exceptions into LinkageErrors so they can be cached the same way.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(NettyConnection.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // get() rethrows a cached error instead of returning a handle.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType messageType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Resolves the message through a lazily linked call site.
    private static String addressAlreadySetMessage(int index, long key) {
        // Works like nullAddressMessage but uses cell 2, so each message method links its own call
        // site once.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static final class Linkage {
        /**
         * One slot for each cached link: 0 and 2 hold the two message call sites, and 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first result be stored; a thread that loses a race drops
            // its own result and returns the stored one, so all callers share one link.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Arguments are the lookup, name and type; the result must be a CallSite whose
                // target type equals the type in arguments[2]. Errors pass through unchanged and
                // any other throwable becomes a BootstrapMethodError.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // If the cause is already a LinkageError, it is returned as is. Otherwise the
            // exception type picks the matching Error, with IncompatibleClassChangeError as the
            // default; for example, a NoSuchMethodException with no cause becomes a
            // NoSuchMethodError whose cause is that exception.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Because T is erased, the cast is unchecked and any Throwable, checked or not, is
            // thrown as it is. The method never returns; its RuntimeException return type only
            // lets callers write throw Linkage.pass(t).
            throw (T) thrown;
        }
    }
}
