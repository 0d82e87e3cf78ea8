/*
 * Netty inbound handler for a server channel whose reads are accepted child channels; each child
 * either gets config.initializer or ChallengeHandler.instance added at the front of its pipeline,
 * or is closed forcibly. Errors close the context and log a message that is stored Base64 and
 * DES-encrypted. That message is fetched through a lazily linked call site whose target, a,
 * decrypts the string once and caches it by index. IndyLinkage keeps the linking results in two
 * atomic cells, so linking happens once and a failure is rethrown on each later call.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;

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

class ConnectionGuardHandler2 extends ChannelInboundHandlerAdapter {

    /**
     * Reversing an int whose only set bit is the top one gives 1, so the challenge handler array
     * holds one element.
     */
    private static int challengeHandlerCount = Integer.reverse(0x80000000);
    private static long cipherSeed;
    /**
     * This is a right rotation by 19 (115 & 31) of 2^19, which gives 1; the left shift by 13
     * overflows to 0.
     */
    private static int initializerHandlerCount = (524288 >>> 115 | 524288 << ~115 + 1) & ~0;
    /**
     * Set in the static block before the arrays are built, so it must be assigned before
     * decodedStrings is created.
     */
    private static int decodedCacheSize;
    private static int initializerHandlerSlot;
    private static long errorMessageKeyMask;
    /**
     * Both shifts of 0 are 0, so the challenge handler goes in slot 0 of its one-element array.
     */
    private static int challengeHandlerSlot = 0 >>> 77 | 0 << ~77 + 1;
    private static int encodedCount;
    private static int errorMessageIndex;
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static long errorMessageKey;

    /**
     * Supplies the address filter, the initializer handler for wrapped or rejected channels, and
     * the enabled flag.
     */
    final ChannelInjector2 config;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // On a server channel, each read message is a newly accepted child channel, not data.
        Channel channel = (Channel) msg;
        SocketAddress remoteAddress = channel.remoteAddress();
        if (remoteAddress == null) {
            // Without a remote address, the parent's local address is checked instead
            remoteAddress = channel.parent().localAddress();
        }
        // A channel that is already wrapped, or whose address the filter rejects, takes the
        // initializer path before enabled is checked.
        if (ChannelInitializerWrapper.isWrapped(channel) || !config.host.getFilter().accepts(remoteAddress)) {
            ChannelPipeline pipeline = channel.pipeline();
            // Array length 1 and slot 0 mean addFirst receives exactly config.initializer.
            ChannelHandler[] handlers = new ChannelHandler[initializerHandlerCount];
            handlers[initializerHandlerSlot] = config.initializer;
            pipeline.addFirst(handlers);
            // Forwarding the child lets the following handlers in the server pipeline register it.
            ctx.fireChannelRead(msg);
        } else if (config.enabled) {
            ChannelPipeline pipeline = channel.pipeline();
            ChannelHandler[] handlers = new ChannelHandler[challengeHandlerCount];
            handlers[challengeHandlerSlot] = ChallengeHandler.instance;
            pipeline.addFirst(handlers);
            ctx.fireChannelRead(msg);
        } else {
            // Reached only when the address is accepted, the channel is not wrapped and the guard
            // is disabled; no handler is added.
            channel.unsafe().closeForcibly();
        }
    }

    // Bootstrap that links the string lookup call site to the static method "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the requested (int, long) String type, which
            // IndyLinkage.site then checks exactly.
            return new MutableCallSite(lookup.findStatic(ConnectionGuardHandler2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MessageCatalogQ.decode("", (byte) 91, 65),
                            ConnectionGuardHandler2.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // The error message carries the requested name and type, and the original exception is
            // kept as the cause.
            throw new RuntimeException(StringDecoderH2.decode("", (byte) 91, 67) + name
                    + MessageCatalogL.decode("", (byte) 91, 65) + type.toString(), e);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Closing comes first, so the channel is closed even if fetching or logging the message
        // throws.
        ctx.close();
        // Message index 0; the mask is undone by the 3L XOR inside a.
        Logger2.log(ldc(errorMessageIndex, errorMessageKey ^ errorMessageKeyMask), cause);
    }

    /**
     * The unchecked cast lets any Throwable, checked ones included, leave a method that declares
     * none; callers write throw rethrow(...) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static void initEncodedStrings() {
        try {
            cipherSeed = -598515515719515507L;
            // The 64-bit seed supplies the eight DES key bytes below.
            final long seed = cipherSeed ^ 0x5d95435f388d0cdeL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Bytes are taken most significant first: shifting left by index*8 and then right by
            // 56 isolates byte index, e.g. index 1 takes bits 55 to 48.
            keyBytes[0] = (byte) ((int) (seed >>> 56));

            for (int index = 1; index < 8; ++index) {
                keyBytes[index] = (byte) ((int) (seed << index * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE, with an eight-byte IV.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count 1 the loop runs only step 0, filling encodedStrings[0].
            int count = 1;
            int step = 0;

            while (step < count) {
                switch (step) {
                    case 0:
                        encodedStrings[0] = DescriptorCatalog.decode("", (byte) 31, 66);
                        break;
                    case 1:
                        encodedStrings[0] = MessageCatalogO.decode("", (byte) 31, 67);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoder09.decode("", (byte) 31, 66);
                        break;
                    default:
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderD.decode("", (byte) 31, 69);
                }

                ++step;
            }
        } catch (Throwable thrown) {
            // Any failure here propagates out of the static initializer.
            throw rethrow(thrown);
        }
    }

    // Decrypts and caches an encoded string; looked up by name from the bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is XORed with 3 and the fixed constant before being split into bytes.
        long cipherKey = key ^ 3L ^ 0x5d95435f388d0cdeL;
        // A non-null entry is returned as is, so each index is decrypted at most once.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Algorithm lookup failures become a RuntimeException without the original cause.
                throw new RuntimeException(StringDecoder80.decode("", (byte) 12, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (cipherKey >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (cipherKey << position * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted and read as UTF-8; the index must be
            // below both array lengths, which are 1.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    private static String ldc(int index, long key) {
        // Cell 0 holds the call site for the (int, long) String lookup.
        IndyLinkage linked = IndyLinkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap handle is invoked with a fresh lookup, an empty name and the
                // lookup type, as the JVM would pass them.
                Object site = IndyLinkage.site(resolveHandle(), MethodHandles.lookup(), "", stringLookupType());
                linked = IndyLinkage.keep(0, site, null);
            } catch (LinkageError error) {
                // A linking error is stored so that every later call rethrows it instead of
                // retrying.
                linked = IndyLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs exactly (int, long) String, which the argument types and the
            // String cast supply.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows whatever the target throws without wrapping it.
            throw IndyLinkage.pass(thrown);
        }
    }

    ConnectionGuardHandler2(ChannelInjector2 injector) {
        this.config = injector;
    }

    /**
     * Cell 1 caches the bootstrap method handle, resolved on first use.
     */
    private static MethodHandle resolveHandle() {
        IndyLinkage linked = IndyLinkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(ConnectionGuardHandler2.class, "", bootstrapType());
                linked = IndyLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError so they can be
                // cached like one.
                linked = IndyLinkage.keep(1, null, IndyLinkage.failure(error));
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringLookupType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    static {
        // Slot 0 for the initializer handler.
        initializerHandlerSlot = Integer.reverse(0);
        errorMessageIndex = (0 >>> 102 | 0 << ~102 + 1) & ~0;
        errorMessageKey = Long.reverse(-5674149340136501777L);
        // Reversing a long with only the top two bits set gives 3.
        errorMessageKeyMask = Long.reverse(-4611686018427387904L);
        // Both sizes come out as 1: the right shift keeps 1 and the left shift overflows to 0.
        decodedCacheSize = 4 >>> 66 | 4 << ~66 + 1;
        encodedCount = (134217728 >>> 123 | 134217728 << ~123 + 1) & ~0;
        decodedStrings = new String[decodedCacheSize];
        encodedStrings = new String[encodedCount];
        // Runs after both arrays exist, since it writes encodedStrings[0].
        initEncodedStrings();
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, shared through the cells
     * array.
     */
    private static final class IndyLinkage {

        static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        /**
         * compareAndSet keeps only the first result; a racing caller's result is dropped and the
         * one already stored is returned.
         */
        static IndyLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new IndyLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // A stored failure is thrown again on every access.
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Checks that the bootstrap returned a CallSite and that its target type equals the
         * requested type in arguments[2]; other checked failures are wrapped in
         * BootstrapMethodError, while Errors pass through unchanged.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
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
                BootstrapMethodError wrapped = new BootstrapMethodError(thrown);
                throw wrapped;
            }
        }

        /**
         * Requires a Lookup as the first of at least two parameters, then passes the bootstrap
         * result through identity on the class in arguments[2], which checks its type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                BootstrapMethodError wrapped = new BootstrapMethodError(thrown);
                throw wrapped;
            }
        }

        /**
         * A LinkageError cause is reused directly; otherwise the checks run in order, so a later
         * match replaces IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                IncompatibleClassChangeError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                // The cause is the exception's own cause when it has one, otherwise the exception
                // itself.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * Same unchecked rethrow as the outer class, for errors raised by linking or by the
         * target.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

        IndyLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
    }
}
