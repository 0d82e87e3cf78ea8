/*
 * Sits on a Netty server channel's pipeline and receives each accepted child channel as a message.
 * It decides which handler goes at the front of that child's pipeline before passing the channel
 * on. Connections that no ChannelFilter matches and that the host's address filter allows get
 * FilteredConnectionHandler when the configuration is enabled, and are closed forcibly otherwise;
 * every other connection gets the configured handler. Log text for failures comes from a lazily
 * decrypted string table reached through a MutableCallSite, whose bootstrap handle and call site
 * are kept in a two-slot atomic cache.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class BotFilterHandler extends ChannelInboundHandlerAdapter {

    /**
     * Shared settings object whose enabled flag, host address filter and handler are read anew on
     * every channelRead rather than copied here.
     */
    final AntiBotHandler config;

    BotFilterHandler(AntiBotHandler antiBot) {
        config = antiBot;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Closing first means the channel is released even if building the log message below
        // throws.
        ctx.close();

        // messageIndex and argCount are both 0, so this logs the string in table slot 0 with the
        // cause and an empty argument array.
        Logger2.log(linkSite(messageIndex, messageKey ^ messageKeyMask), cause, new Object[argCount]);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // The message is the accepted child channel, so this handler only works on a server
        // channel's pipeline; any other message fails the cast, which Netty reports through
        // exceptionCaught.
        Channel channel = (Channel) msg;

        SocketAddress remoteAddr = channel.remoteAddress();
        if (remoteAddr == null) {
            // With no remote address, the parent server channel's local address is what the
            // address filter checks instead.
            remoteAddr = channel.parent().localAddress();
        }

        // Both tests must pass for the filtered path: a ChannelFilter match, or an address the
        // filter rejects, sends the channel to the default handler below.
        if (!ChannelFilter.matches(channel) && config.host.getAddressFilter().isAllowed(remoteAddr)) {
            if (config.enabled) {
                ChannelPipeline pipeline = channel.pipeline();

                // filterHandlerCount is Integer.reverse(MIN_VALUE) = 1 and filterHandlerIndex is
                // 0, so the array holds just FilteredConnectionHandler.
                ChannelHandler[] handlers = new ChannelHandler[filterHandlerCount];
                handlers[filterHandlerIndex] = FilteredConnectionHandler.INSTANCE;
                pipeline.addFirst(handlers);

                ctx.fireChannelRead(msg);
            } else {
                // When disabled, the channel is closed at once through the unsafe API and is not
                // forwarded; the return below also skips the default handler.
                channel.unsafe().closeForcibly();
            }
            return;
        }

        ChannelPipeline pipeline = channel.pipeline();

        // handlerCount works out as (2 >>> 1) | (2 << 31), because int shifts use only the low
        // five bits of the distance; that is 1 | 0 = 1, and handlerIndex is 0.
        ChannelHandler[] handlers = new ChannelHandler[handlerCount];
        handlers[handlerIndex] = config.handler;
        pipeline.addFirst(handlers);

        ctx.fireChannelRead(msg);
    }

    // Looked up by name through the call site; decrypts and caches the string at the given index
    private static String a(int index, long key) throws InvalidAlgorithmParameterException,
        InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key argument is mixed with two constants, and the eight bytes of the result become
        // the DES key below.
        long mixed = key ^ 0x7c ^ 0x524f07367edb8e56L;

        // Each slot is decrypted once and then served from decryptedStrings; index must be below
        // stringCount, which is 1.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Failure to obtain the cipher or key factory becomes an unchecked exception, so
                // callers see no checked error from this setup step.
                throw new RuntimeException(ErrorTextDecoder.decode("", (byte) 62, 70));
            }

            byte[] keyBytes = new byte[8];
            for (int i = 0; i < 8; i++) {
                // Shifting left by i*8 and then unsigned right by 56 picks byte i of mixed, most
                // significant first, so keyBytes is mixed in big-endian order.
                keyBytes[i] = (byte) (mixed << i * 8 >>> 56);
            }

            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec ivParams = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParams);

            // The stored text is Base64, so it is decoded to bytes first, then decrypted, and the
            // plaintext is read as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    private static final int handlerCount = (2 >>> 97) | (2 << -97);
    private static final int handlerIndex = 0 >>> 29 | 0 << ~29 + 1;
    private static final int filterHandlerCount = Integer.reverse(Integer.MIN_VALUE);
    private static final int filterHandlerIndex = Integer.reverse(0);
    private static final int messageIndex = Integer.reverse(0);
    private static final long messageKey = Long.reverse(-5519256199730777620L);
    private static final long messageKeyMask = Long.reverse(4467570830351532032L);

    /**
     * These trace to 0, 1 and 1. For example, 134217728 is 2^27, so 2^27 >>> 27 is 1, while 2^27
     * << 5 (the low five bits of -27) overflows to 0.
     */
    private static final int argCount = (0 >>> 143 | 0 << -143) & ~0;
    private static final int encodedCount = (134217728 >>> 27 | 134217728 << ~27 + 1) & ~0;
    private static final int stringCount = (1 >>> 160 | 1 << -160) & ~0;
    private static long desKeySeed;
    private static String[] encodedStrings;
    private static String[] decryptedStrings;

    private static void initEncodedStrings() {
        try {
            desKeySeed = 4002914336100443853L;
            long mixed = desKeySeed ^ 0x524f07367edb8e56L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                StandardCharsets.UTF_8));


            byte[] keyBytes = new byte[8];
            for (int i = 0; i < 8; i++) {
                keyBytes[i] = (byte) (mixed << i * 8 >>> 56);
            }

            SecretKey key = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec ivParams = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, key, ivParams);

            int count = 1;
            // count is 1, so only case 0 runs and slot 0 of encodedStrings is filled from
            // TableDecoder.
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = TableDecoder.decode("", (byte) 51, 70);
                        break;
                    case 1:
                        encodedStrings[0] = BlockDecoder.decode("", (byte) 51, 68);
                        break;
                    case 2:
                        encodedStrings[0] = ChunkDecoder.decode("", (byte) 51, 67);
                        break;
                    case 4:
                        encodedStrings[0] = SegmentDecoder.decode("", (byte) 51, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, propagates out of the static initializer and makes
            // class initialization fail.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Erasure makes the cast to T a no-op, so any Throwable, checked ones included, is thrown
     * without being declared; callers write throw sneakyThrow(...) so the compiler sees the path
     * end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // Both arrays get one slot and must exist before initEncodedStrings runs, because it
        // writes into encodedStrings.
        encodedStrings = new String[encodedCount];
        decryptedStrings = new String[stringCount];
        initEncodedStrings();
    }

    /**
     * Holds either a linked object or the LinkageError from linking it, so a failed link is
     * remembered and rethrown on each use instead of being retried.
     */
    private static final class PassThroughCallSite {

        /**
         * Slot 0 holds the call site used by linkSite, and slot 1 holds the bootstrap handle used
         * by bootstrapHandle.
         */
        private static final AtomicReferenceArray<PassThroughCallSite> cache =
            new AtomicReferenceArray<>(2);

        private final Object polymorphicMethod;
        private final LinkageError error;

        private PassThroughCallSite(Object polymorphicMethod, LinkageError error) {
            this.polymorphicMethod = polymorphicMethod;
            this.error = error;
        }

        private static PassThroughCallSite createAndCache(int targetIndex,
                                                          Object polymorphicMethod,
                                                          LinkageError error) {
            PassThroughCallSite target = new PassThroughCallSite(polymorphicMethod, error);
            // compareAndSet keeps only the first stored entry, and a thread that lost the race
            // gets the winner's object back from get, so all callers share one result.
            cache.compareAndSet(targetIndex, null, target);
            return cache.get(targetIndex);
        }

        Object link() {
            if (this.error != null) {
                throw this.error;
            }
            return this.polymorphicMethod;
        }

        /**
         * Runs a bootstrap handle with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals params[2]; Errors pass through unchanged and any other
         * Throwable is wrapped in BootstrapMethodError.
         */
        static Object link(MethodHandle method, Object... params) {
            try {
                Object result = method.invokeWithArguments(params);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite) result;
                if (!callSite.getTarget().type().equals(params[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a handle taking at least two parameters with a Lookup first, invokes it, and
         * passes the result through an identity handle for the class in params[2], which casts it
         * to that type.
         */
        static Object find(MethodHandle method, Object... params) {
            try {
                if (method.type().parameterCount() < 2 ||
                    method.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return (MethodHandles.identity((Class<?>) params[2]))
                    .invoke(method.invokeWithArguments(params));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Converts a reflective lookup failure into the matching LinkageError. A LinkageError
         * cause is returned as is, NoSuchMethodException becomes NoSuchMethodError, and anything
         * unmatched becomes IncompatibleClassChangeError.
         */
        static LinkageError mapError(ReflectiveOperationException e) {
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
            linkageError.initCause(e.getCause() == null ? e : e.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
            throw (T) e;
        }
    }

    /**
     * Acts as the bootstrap method: it finds a static method of this class from a descriptor built
     * at run time, adapts it to methodType, and wraps it in a MutableCallSite; on failure the
     * error text names str and methodType.
     */
    private static Object createCallSite(MethodHandles.Lookup lookup, String str, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(BotFilterHandler.class,
                new String(new byte[]{97}, StandardCharsets.UTF_8),
                MethodType.fromMethodDescriptorString(Descriptor.decode("", (byte) 118, 66),
                    BotFilterHandler.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder1.decode("", (byte) 118, 68) +
                str + StringDecoder.decode("", (byte) 118, 69) + methodType.toString(), e);
        }
    }

    private static String linkSite(int index, long key) {
        // The first call links the site and caches it in slot 0; a LinkageError is cached too, so
        // later calls rethrow it from link().
        PassThroughCallSite callSite = PassThroughCallSite.cache.get(0);
        if (callSite == null) {
            try {
                callSite = PassThroughCallSite.createAndCache(0,
                    PassThroughCallSite.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                callSite = PassThroughCallSite.createAndCache(0, null, linkageError);
            }
        }

        try {
            // invokeExact needs exactly (int, long)String, which the argument types and the String
            // cast supply, and which PassThroughCallSite.link checked against siteType.
            return (String) ((CallSite) callSite.link()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw PassThroughCallSite.rethrow(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        PassThroughCallSite callSite = PassThroughCallSite.cache.get(1);
        if (callSite == null) {
            try {
                // The handle is looked up with bootstrapType, the (Lookup, String,
                // MethodType)Object shape that createCallSite has.
                callSite = PassThroughCallSite.createAndCache(1,
                    MethodHandles.lookup()
                        .findStatic(BotFilterHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // mapError converts reflective failures so that both failure kinds are cached as
                // LinkageErrors.
                callSite = PassThroughCallSite.createAndCache(1, null,
                    PassThroughCallSite.mapError(e));
            } catch (LinkageError linkageError) {
                callSite = PassThroughCallSite.createAndCache(1, null, linkageError);
            }
        }

        return (MethodHandle) callSite.link();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType siteType() {
        // (int, long)String matches the decryption method's parameters, so the call site's target
        // can take the index and key.
        Class<?>[] params = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, params);
    }
}
