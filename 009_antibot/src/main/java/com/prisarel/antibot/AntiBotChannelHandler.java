/*
 * Screens each newly accepted connection in a Netty server pipeline and either lets it through
 * with a packet initializer, routes it through a filter handler, or closes it at once. channelRead
 * handles the decision, reading the plugin, legacy flag and initializer from the shared
 * ChannelInjector. exceptionCaught closes the channel and logs a message text fetched through
 * linkedString. That text is linked lazily through a MutableCallSite made by bootstrap, whose
 * target decrypts a Base64 entry from the static encrypted array and caches it in decrypted.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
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

class AntiBotChannelHandler extends ChannelInboundHandlerAdapter {

    /**
     * Set to 1 by the static block, so decrypted holds a single slot.
     */
    private static int cacheSize;
    private static long messageKey;
    /**
     * Base64 ciphertext per message index, filled by initialize.
     */
    private static String[] encrypted;
    /**
     * Supplies the plugin's address filter, the legacy flag and the packet initializer used by
     * channelRead.
     */
    final ChannelInjector context;
    /**
     * Plaintext cache parallel to encrypted; a null slot means not decrypted yet.
     */
    private static String[] decrypted;
    private static int encryptedSize;
    private static long messageMask;
    private static long seed;
    private static int messageIndex;

    static {
        // Both operands are zero shifted, so the index is 0.
        messageIndex = 0 >>> 161 | 0 << ~161 + 1;
        messageKey = Long.reverse(-8692700209989582000L);
        messageMask = Long.reverse(-8502796096475496448L);
        // Reversing the bits of Integer.MIN_VALUE (only the top bit set) leaves only the lowest
        // bit set, so the size is 1.
        cacheSize = Integer.reverse(Integer.MIN_VALUE);
        encryptedSize = Integer.reverse(Integer.MIN_VALUE);
        // The arrays must exist before initialize runs, since it writes encrypted[0].
        decrypted = new String[cacheSize];
        encrypted = new String[encryptedSize];
        initialize();
    }

    AntiBotChannelHandler(ChannelInjector context) {
        this.context = context;
    }

    // Bootstrap for the string call site: links to the decrypting method a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the type the caller asked for, so the later
            // invokeExact matches; any lookup or adaptation failure becomes a RuntimeException
            // naming the requested name and type.
            return new MutableCallSite(lookup.findStatic(AntiBotChannelHandler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(BootstrapDescriptorDecoder.decode("",
                    (byte) 37, 68), AntiBotChannelHandler.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorPrefixDecoder.decode("",
                    (byte) 37, 69) + name + BootstrapErrorSeparatorDecoder.decode("", (byte) 37, 70)
                    + type.toString(), e);
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext channelHandlerContext, Object msg) {
        // The message is expected to be the accepted child Channel; any other object makes this
        // cast throw ClassCastException.
        Channel channel = (Channel) msg;
        SocketAddress remoteAddress = channel.remoteAddress();
        if (remoteAddress == null) {
            // Without a remote address, the parent's local address is what the filter tests
            // instead.
            remoteAddress = channel.parent().localAddress();
        }
        // Filtering applies only when BotCheckHandler.check returns false and the address filter
        // matches; every other connection takes the normal path.
        if (!BotCheckHandler.check(channel) && this.context.plugin.getAddressFilter().test(remoteAddress)) {
            if (this.context.legacy) {
                // addFirst puts the filter at the head of the child pipeline so it sees events
                // before any other handler.
                channel.pipeline().addFirst(ConnectionFilterHandler.INSTANCE);
                channelHandlerContext.fireChannelRead(msg);
            } else {
                // The message is not fired on, so later handlers never see this connection.
                channel.unsafe().closeForcibly();
            }
        } else {
            channel.pipeline().addFirst(this.context.packetInitializer);
            channelHandlerContext.fireChannelRead(msg);
        }
    }

    private static void initialize() {
        try {
            seed = 775139346319325921L;
            // The seed is XORed with the same constant that a() uses in its own key derivation.
            long key = seed ^ 0x2478b9f5cb918b12L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The 64-bit key is split big-endian into 8 bytes: byte 0 is the top 8 bits, and byte
            // i is found by shifting left i*8 bits and keeping the top 8, e.g. i = 1 yields the
            // second-highest byte.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count at 1 only index 0 is visited, so only case 0 runs and fills encrypted[0].
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encrypted[0] = StringDecoderA.decode("", (byte) 116, 65);
                        break;
                    case 1:
                        encrypted[0] = StringDecoderC3.decode("", (byte) 116, 68);
                        break;
                    case 2:
                        encrypted[0] = StringDecoderF.decode("", (byte) 116, 65);
                        break;
                    case 4:
                        encrypted[0] = StringDecoderH2.decode("", (byte) 116, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, even a checked one, out of the static
            // initializer.
            throw rethrow(thrown);
        }
    }

    // Decrypts and caches the string at the given index.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The cache is keyed by index alone, so once a slot is filled, later calls with a
        // different key for that index get the cached text.
        long desKey = key ^ 0x51L ^ 0x2478b9f5cb918b12L;
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderH.decode("", (byte) 89, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Mode 2 is Cipher.DECRYPT_MODE; the text is Base64-decoded, decrypted and read as
            // UTF-8.
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // The channel is closed before logging, so it still closes if fetching the message text
        // throws.
        ctx.close();
        ErrorLogger.logError(linkedString(messageIndex, messageKey ^ messageMask), cause);
    }

    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        // The unchecked cast lets a checked throwable escape without a throws clause; returning
        // RuntimeException lets callers write throw rethrow(x) so the compiler treats the path as
        // ending.
        throw (E) thrown;
    }

    private static String linkedString(int index, long key) {
        // Slot 0 caches the linked call site; the first caller builds it, and a linkage failure is
        // stored as well, so it is rethrown on each later call rather than retried.
        CallLinkage pack = CallLinkage.cells.get(0);
        if (pack == null) {
            Object site = null;
            LinkageError rings = null;
            try {
                site = CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", strDecoder());
            } catch (LinkageError constr) {
                rings = constr;
            }
            pack = CallLinkage.keep(0, site, rings);
        }
        try {
            // invokeExact needs the target's type to be exactly (int, long)String, which site has
            // already checked against strDecoder.
            return (String) ((CallSite) pack.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle, or the LinkageError from finding it.
        CallLinkage pack = CallLinkage.cells.get(1);
        if (pack == null) {
            Object handle = null;
            LinkageError rings = null;
            try {
                MethodHandle name = MethodHandles.lookup().findStatic(AntiBotChannelHandler.class, "", bootMethodType());
                handle = name;
            } catch (ReflectiveOperationException constr) {
                handle = null;
                // Reflective failures are turned into the matching LinkageError so they can be
                // stored and rethrown like one.
                rings = CallLinkage.failure(constr);
            } catch (LinkageError error) {
                rings = error;
            }
            pack = CallLinkage.keep(1, handle, rings);
        }
        return (MethodHandle) pack.get();
    }

    private static MethodType bootMethodType() {
        Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType strDecoder() {
        Class<?>[] params = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    private static final class CallLinkage {
        /**
         * Index 0 holds the call site and index 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(2);
        final Object val;
        final LinkageError temp;

        CallLinkage(Object val, LinkageError temp) {
            this.val = val;
            this.temp = temp;
        }

        static CallLinkage keep(int pos, Object val, LinkageError error) {
            // compareAndSet keeps the first stored result, so racing callers all get the same
            // entry back from the following get.
            cells.compareAndSet(pos, null, new CallLinkage(val, error));
            return cells.get(pos);
        }

        Object get() {
            if (this.temp != null) {
                // A stored failure is thrown again on every access.
                throw this.temp;
            } else {
                return this.val;
            }
        }

        static Object site(MethodHandle init, Object... args) {
            try {
                Object val = init.invokeWithArguments(args);
                // The ClassCastException and WrongMethodTypeException thrown here are not Errors,
                // so the catch below wraps them in BootstrapMethodError.
                if (!(val instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) val).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return val;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle init, Object... value) {
            try {
                if (init.type().parameterCount() >= 2 && init.type().parameterType(0) == MethodHandles.Lookup.class) {
                    // The bootstrap result is passed through an identity handle for the type in
                    // value[2], so a result of the wrong type fails here.
                    return MethodHandles.identity((Class<?>) value[2]).invoke(init.invokeWithArguments(value));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // An existing LinkageError cause is returned as is, not wrapped again.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // IncompatibleClassChangeError is the fallback; the checks below replace it for
            // access, missing-method and missing-field failures.
            LinkageError temp = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                temp = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                temp = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                temp = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the original's own cause when present, otherwise the reflective
            // exception itself.
            temp.initCause(e.getCause() == null ? e : e.getCause());
            return temp;
        }

        static <E extends Throwable> RuntimeException pass(Throwable e) throws E {
            throw (E) e;
        }
    }
}
