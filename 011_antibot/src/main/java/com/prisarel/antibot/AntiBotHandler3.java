/*
 * Screens each newly accepted connection: the message is cast to a Channel, its remote address is
 * checked against the anti-bot address filter, and the channel then gets the back initializer,
 * gets the blocked-connection handler, or is closed forcibly. The error message it logs is looked
 * up through a call site built once and kept in LinkageCache. That call site ends in a() returning
 * a DES-decrypted, Base64-encoded string from encryptedStrings, cached in decryptedStrings. The
 * static initializer must size both arrays and fill encryptedStrings before a() runs.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.SocketAddress;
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

class AntiBotHandler3 extends ChannelInboundHandlerAdapter {

    private static long keyLow;
    /**
     * Index into the string tables passed to linkedSite when logging; reverses to 0.
     */
    private static int entryIndex;
    private static String[] encryptedStrings;
    /**
     * Length of the handler array for allowed channels; Integer.reverse(MIN_VALUE) gives 1, so the
     * array holds exactly the one handler set at secondSlot.
     */
    private static int handlerSlots;
    private static int secondSlot;
    private static int firstSlot;
    private static int handlerCount = Integer.reverse(Integer.MIN_VALUE);
    private static int cacheSize;
    /**
     * Supplies the address filter, the back initializer and the useBlockHandler switch that
     * channelRead reads.
     */
    final ChannelInjector plugin;
    /**
     * Per-index cache of decrypted text; a null entry means a() has not yet decoded that index.
     */
    private static String[] decryptedStrings;
    private static long keyHigh;
    private static long cipherSeed;
    private static int stringCount;

    static {
        // Integer.reverse moves the single set bit of MIN_VALUE to bit 0, so the fields given
        // MIN_VALUE here become 1 and those given 0 stay 0.
        firstSlot = Integer.reverse(0);
        handlerSlots = Integer.reverse(-2147483648);
        secondSlot = Integer.reverse(0);
        entryIndex = 0 >>> 212 | 0 << -212;
        keyLow = Long.reverse(-5385342982594028945L);
        keyHigh = Long.reverse(6917529027641081856L);
        cacheSize = Integer.reverse(Integer.MIN_VALUE);
        // Int shift distances are taken mod 32: 116 becomes 20 and -116 becomes 12, so 2^20 >>> 20
        // is 1, 2^20 << 12 overflows to 0, and stringCount is 1.
        stringCount = 1048576 >>> 116 | 1048576 << -116;
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[stringCount];
        // Runs last because it writes into encryptedStrings, which the line above allocates.
        initStrings();
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found static method to the requested type so the MutableCallSite's
            // target has exactly that type.
            return new MutableCallSite(lookup.findStatic(AntiBotHandler3.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageTextK.decode("", (byte) 100, 65), AntiBotHandler3.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderL.decode("", (byte) 100, 65) + name + MessageTextD.decode("", (byte) 100, 66) + type.toString(), e);
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object chachedMsg) {
        // The message is treated as a child Channel, so this handler has to sit where accepted
        // connections are read.
        Channel channel = (Channel) chachedMsg;
        SocketAddress remoteaddress = channel.remoteAddress();
        if (remoteaddress == null) {
            // With no remote address the parent channel's local address is checked instead.
            remoteaddress = channel.parent().localAddress();
        }
        // Exempt channels skip the filter entirely; other channels pass only if the filter does
        // not block their address.
        if (ChannelInitializerWrapper.isExempt(channel) || !this.plugin.antiBot.getAddressFilter().isBlocked(remoteaddress)) {
            ChannelHandler[] handlers = new ChannelHandler[handlerSlots];
            handlers[secondSlot] = this.plugin.backInitializer;
            channel.pipeline().addFirst(handlers);
            // The handler is added to the head of the child pipeline before the message is
            // forwarded, so it is already in place when later handlers see the channel.
            ctx.fireChannelRead(chachedMsg);
        } else if (this.plugin.useBlockHandler) {
            // Blocked connections are passed on to the blocking handler instead of being dropped
            ChannelHandler[] handlers = new ChannelHandler[handlerCount];
            handlers[firstSlot] = BlockedConnectionHandler.INSTANCE;
            channel.pipeline().addFirst(handlers);
            ctx.fireChannelRead(chachedMsg);
        } else {
            // The message is not forwarded, so no later handler sees this channel.
            channel.unsafe().closeForcibly();
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // The context is closed before logging, so a failure inside the log lookup cannot leave
        // the channel open.
        ctx.close();
        ConsoleLogger.error(linkedSite(entryIndex, keyLow ^ keyHigh), cause);
    }

    AntiBotHandler3(ChannelInjector injector) {
        this.plugin = injector;
    }

    private static void initStrings() {
        String cipherString;
        try {
            cipherSeed = -695547718930087251L;
            // The key is the seed XORed with the same constant that a() XORs into its key.
            long keyValue = cipherSeed ^ 0x88cacd9d7812774cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyData = new byte[8];
            // Bytes are taken most significant first; for keyValue 0x0102030405060708 the loop
            // yields {1,2,3,4,5,6,7,8}.
            keyData[0] = (byte) ((int) (keyValue >>> 56));
            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte) ((int) ((keyValue << (i * 8)) >>> 56));
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with an all-zero eight-byte IV.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            // With count 1 only case 0 runs, storing one entry at slot 0.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        cipherString = MessageDecoder.decode("", (byte) 20, 70);
                        encryptedStrings[0] = cipherString;
                        break;
                    case 1:
                        cipherString = MessageTextK.decrypt("", (byte) 20, 67);
                        encryptedStrings[0] = cipherString;
                        break;
                    case 2:
                        cipherString = ChannelDecoder.decode("", (byte) 20, 65);
                        encryptedStrings[0] = cipherString;
                        break;
                    case 3:
                    case 5:
                    default:
                        break;
                    case 4:
                        cipherString = CipherDecoder.decode("", (byte) 20, 69);
                        encryptedStrings[0] = cipherString;
                        break;
                }
            }
        } catch (Throwable th) {
            // Hands any failure on unchanged, checked exceptions included, so class initialization
            // fails with the original cause.
            throw rethrow(th);
        }
    }

    // Decrypts and caches the string at the given index; found by name from bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Recovers the key that initStrings derives: key is XORed with 6 and then the shared
        // constant.
        long keyValue = key ^ 6L ^ 0x88cacd9d7812774cL;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageTextX.decode("", (byte) 61, 70));
            }
            byte[] keyData = new byte[8];
            keyData[0] = (byte) ((int) (keyValue >>> 56));
            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte) ((int) ((keyValue << (i * 8)) >>> 56));
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            // Base64 text is decoded, decrypted and read as UTF-8, and the result is kept so later
            // calls with this index return it without decrypting again.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    private static String linkedSite(int index, long key) {
        LinkageCache linkageCache;
        LinkageCache cache = LinkageCache.cells.get(0);
        if (cache == null) {
            try {
                // Cell 0 holds the call site, made by invoking the cached handle with this class's
                // lookup, a name and the (int, long) to String type.
                linkageCache = LinkageCache.keep(0, LinkageCache.site(linkedHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linkageCache = LinkageCache.keep(0, null, e);
            }
        } else {
            linkageCache = cache;
        }
        try {
            // invokeExact requires the target type to be exactly (int, long) to String, which
            // LinkageCache.site has checked.
            return (String) ((CallSite) linkageCache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable th) {
            throw LinkageCache.pass(th);
        }
    }

    private static MethodHandle linkedHandle() {
        LinkageCache cache;
        LinkageCache existing = LinkageCache.cells.get(1);
        if (existing == null) {
            try {
                // Cell 1 caches a handle with bootstrap's shape; a reflective failure is stored as
                // a LinkageError so later calls throw the same error.
                cache = LinkageCache.keep(1, MethodHandles.lookup().findStatic(AntiBotHandler3.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cache = LinkageCache.keep(1, null, LinkageCache.failure(e));
            } catch (LinkageError e) {
                cache = LinkageCache.keep(1, null, e);
            }
        } else {
            cache = existing;
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    private static final class LinkageCache {
        /**
         * Cell 0 holds the call site and cell 1 the handle that creates it.
         */
        static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        LinkageCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty cell, so when callers race the first stored
            // value wins and every caller returns that same entry.
            cells.compareAndSet(cell, null, new LinkageCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown on each access instead of linkage being tried again.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle handle, Object... arguments) {
            try {
                Object made = handle.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle handle, Object... arguments) {
            try {
                // A handle taking fewer than two parameters, or not taking a Lookup first, is
                // refused before it is invoked.
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    // identity of the class in arguments[2] casts the handle's result to that
                    // type, so a value of the wrong type fails here.
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(handle.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError failure;
            // A LinkageError cause is passed on unchanged rather than wrapped.
            if (thrown.getCause() instanceof LinkageError) {
                failure = (LinkageError) thrown.getCause();
            } else {
                failure = new IncompatibleClassChangeError(thrown.getMessage());
                // The checks run in order and each match replaces the default
                // IncompatibleClassChangeError; a NoSuchMethodException becomes NoSuchMethodError.
                if (thrown instanceof IllegalAccessException) {
                    failure = new IllegalAccessError(thrown.getMessage());
                }
                if (thrown instanceof NoSuchMethodException) {
                    failure = new NoSuchMethodError(thrown.getMessage());
                }
                if (thrown instanceof NoSuchFieldException) {
                    failure = new NoSuchFieldError(thrown.getMessage());
                }
                // The cause is the original cause when there is one, otherwise the reflective
                // exception itself.
                failure.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            }
            return failure;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T) th;
        }
    }
}
