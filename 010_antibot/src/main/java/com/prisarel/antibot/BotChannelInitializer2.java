/*
 * Installs an anti-bot handler on each new Netty channel whose address the injector's
 * injectionState does not allow, and closes the channel later if it is still refused. initChannel
 * checks the injector flag and the address, adds BotChannelHandler at the head of the pipeline,
 * and queues a recheck on the channel's event loop that either closes the channel or removes the
 * handler. Log text comes from four lazily linked string call sites (exceptionSite, pipelineSite,
 * closeSite, channelSite). Each one goes through bootstrapHandle and bootstrap to a(int, long),
 * which decrypts one Base64 entry of encryptedStrings and caches it in decryptedStrings. The
 * CallSiteLinkage cells hold each linked site or its linkage error, shared by all threads.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Netty runs initChannel once per registered channel. Every field except config is static and
 * shared by all instances.
 */
class BotChannelInitializer2 extends ChannelInitializer<Channel> {

    /**
     * Both shifted operands are 0, so this evaluates to 0, the slot the bot handler takes in the
     * handler array.
     */
    private static int firstHandlerIndex = (0 >>> 231 | 0 << ~231 + 1) & ~0;
    /**
     * Evaluates to 0. ANDed with channelMaskB (Integer.reverse(-1) is -1), it gives string index 0
     * for the init-failure log.
     */
    private static int channelMaskA = (0 >>> 145 | 0 << ~145 + 1) & ~0;
    private static int channelMaskB = Integer.reverse(-1);
    private static long channelSiteSalt = Long.reverse(1953865164771959957L);
    private static int initErrorArgCount = Integer.reverse(0);
    /**
     * Integer.reverse(Integer.MIN_VALUE) is 1, so exception logs read string index 1.
     */
    private static int exceptionSiteOffset = Integer.reverse(Integer.MIN_VALUE);
    private static long exceptionSiteKey = Long.reverse(-4675433486717410155L);
    private static long exceptionSiteSalt = Long.reverse(-6629298651489370112L);
    private static int exceptionArgCount = 0 >>> 136 | 0 << -136;
    /**
     * Both shift distances reduce to 0 modulo 32, so this is 2 | 2 = 2, the string index for the
     * pipeline warning.
     */
    private static int pipelineSiteKey = 2 >>> 32 | 2 << -32;
    private static long pipelineSiteSalt = Long.reverse(1953865164771959957L);
    /**
     * Shift distances reduce to 30 and 2. 0xC0000000 >>> 30 is 3 and the left shift overflows to
     * 0, so the close-warning string index is 3.
     */
    private static int closeSiteOffset = (-1073741824 >>> 94 | -1073741824 << -94) & ~0;
    private static long closeSiteKey = Long.reverse(-4675433486717410155L);
    private static long closeSiteSalt = Long.reverse(-6629298651489370112L);
    private static int logArgCount = Integer.reverse(0);
    /**
     * Integer.reverse(2^29) moves bit 29 to bit 2, giving 4 cache slots, one per string index 0 to
     * 3.
     */
    private static int decryptedCacheSize = Integer.reverse(536870912);
    /**
     * 32 >>> 3 is 4 and 32 << 29 overflows to 0, so this is 4 and matches the cache size.
     */
    private static int encryptedStringCount = 32 >>> 227 | 32 << -227;
    /**
     * A null slot means "not decrypted yet". a(int, long) fills slots on first use and never
     * clears them.
     */
    private static String[] decryptedStrings = new String[decryptedCacheSize];
    private static String[] encryptedStrings = new String[encryptedStringCount];
    /**
     * Set by initEncryptedStrings, which runs in the static initializer, before any call to a(int,
     * long).
     */
    private static long stringKey;

    /**
     * Integer.reverse(Integer.MIN_VALUE) is 1, so addFirst receives exactly one handler.
     */
    private static int handlerArraySize = Integer.reverse(Integer.MIN_VALUE);
    /**
     * The injector is read on every new channel and again in the event-loop recheck. Its fields
     * may change between the two reads.
     */
    final PipelineInjector2 config;

    static {
        // Must run before any log call, because a(int, long) reads encryptedStrings by index.
        initEncryptedStrings();
    }

    BotChannelInitializer2(PipelineInjector2 injector) {
        this.config = injector;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // The channel is closed before logging, so it closes even if resolving the log string
        // throws.
        ctx.close();
        ConsoleLogger.error(exceptionSite(exceptionSiteOffset, exceptionSiteKey ^ exceptionSiteSalt), cause, new Object[exceptionArgCount]);
    }

    private static void initEncryptedStrings() {
        try {
            stringKey = -6258740453489657603L;
            // The same constant is XORed in a(int, long). Both derive their DES key bytes from a
            // long in the same way.
            long key = stringKey ^ 0xAA91E4E38B91D71DL;
            Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            /* DES key bytes come from the long key, most significant byte first */
            byte[] keyBytes = new byte[8];
            for (int j = 0; j < 8; j++) {
                // Shifting left by j*8 and then unsigned-right by 56 takes byte j from the top: j
                // = 0 gives bits 63 to 56, and j = 7 gives bits 7 to 0.
                keyBytes[j] = (byte) (key << j * 8 >>> 56);
            }
            c.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        // Each entry is produced by another class's decoder from a literal, a byte
                        // and an int. Only these Base64 texts are kept, and a(int, long) decrypts
                        // them.
                        encryptedStrings[0] = HintStringDecoder.decode("", (byte) 58, 65);
                        encryptedStrings[1] = BootstrapErrorPrefix.decrypt("", (byte) 58, 66);
                        encryptedStrings[2] = DescriptorDecoder2.unmask("", (byte) 58, 69);
                        encryptedStrings[3] = HintStringDecoder.decipher("", (byte) 58, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = DebugTextDecoder.decipher("", (byte) 58, 67);
                        encryptedStrings[1] = ErrorFactory.decode("", (byte) 58, 65);
                        encryptedStrings[2] = MethodNameStrings.decrypt("", (byte) 58, 66);
                        encryptedStrings[3] = FieldNameStrings.decipher("", (byte) 58, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = ErrorMessages.deobfuscate("", (byte) 58, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder06.unscramble("", (byte) 58, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow passes any failure on unwrapped, checked exceptions included. Class
            // initialization then fails with it.
            throw rethrow(thrown);
        }
    }

    /* bootstrap for the string call sites; links them to a(int, long) */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // Resolves the descriptor of the target method with this class's loader. The handle
            // found must match the call site type after asType.
            MethodType targetType = MethodType.fromMethodDescriptorString(DescriptorDecoder.decipher("", (byte) 15, 67),
                    BotChannelInitializer2.class.getClassLoader());
            // A MutableCallSite lets the target be replaced later. It starts bound to a(int,
            // long), adapted to the type the caller asked for.
            return new MutableCallSite(caller.findStatic(BotChannelInitializer2.class,
                    new String(new byte[]{'a'}, StandardCharsets.UTF_8), targetType).asType(type));
        } catch (Exception e) {
            // Any lookup or type failure becomes a RuntimeException whose message joins the
            // decoded pieces with the site name and type.
            throw new RuntimeException(ConfigStringDecoder.decipher("", (byte) 15, 67) + name +
                    StringDecoder06.unscramble("", (byte) 15, 68) + type.toString(), e);
        }
    }

    private static String a(int idx, long indyKey) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends on the caller's long, so a site with the wrong mask yields wrong key
        // bytes and fails in doFinal or returns unreadable text.
        long key = (indyKey ^ 37) ^ 0xAA91E4E38B91D71DL;
        // The work is done once per index. Later calls return the cached String without touching
        // the cipher.
        if (decryptedStrings[idx] == null) {
            Cipher c;
            SecretKeyFactory factory;
            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{},StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Cipher lookup failures lose their cause here. Only the decoded message survives.
                throw new RuntimeException(StringDecoder15.unmask("", (byte) 51, 69));
            }
            byte[] keyBytes = new byte[8];
            for (int j = 0; j < 8; j++) {
                keyBytes[j] = (byte) (key << j * 8 >>> 56);
            }
            c.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the bytes as UTF-8. An index
            // of 4 or more throws ArrayIndexOutOfBoundsException.
            decryptedStrings[idx] = new String(c.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[idx];
    }

    protected void initChannel(Channel channel) {
        try {

            /* nothing is added while the injector is uninjected */
            if (this.config.uninjected) {
                return;
            }

            // A channel with no remote address is checked against its parent's local address
            // instead.
            SocketAddress socketAddress = channel.remoteAddress();
            if(socketAddress == null) {
                socketAddress = channel.parent().localAddress();
            }

            // Channels already allowed get no handler and no recheck.
            if (this.config.injectionState.isAllowed(channel, socketAddress)) {
                return;
            }

            final SocketAddress finalSocketAddress = socketAddress;
            ChannelPipeline pipeline = channel.pipeline();
            // The one-element array with BotChannelHandler at index 0 puts that handler ahead of
            // every other handler in the pipeline.
            ChannelHandler[] handlers = new ChannelHandler[handlerArraySize];
            handlers[firstHandlerIndex] = BotChannelHandler.INSTANCE;
            pipeline.addFirst(handlers);

            /* check again on the event loop: close the channel if it is still not allowed,
             * otherwise remove the handler again */
            channel.eventLoop().execute(() -> {
                // The task runs on the channel's event loop after initChannel returns, so it sees
                // any state changes made since the first check.
                if (!config.injectionState.isAllowed(channel, finalSocketAddress)) {
                    // The message is built as pipelineSite string (index 2) + channel + closeSite
                    // string (index 3). pipelineSiteKey is passed whole, while the close key is
                    // XORed with its salt.
                    ConsoleLogger.warn(pipelineSite(pipelineSiteKey, pipelineSiteSalt) + channel + closeSite(closeSiteOffset, closeSiteKey ^ closeSiteSalt),
                            new Object[logArgCount]);
                    channel.close();
                } else {
                    // Removal by class takes out the first BotChannelHandler found in this
                    // pipeline.
                    channel.pipeline().remove(BotChannelHandler.class);
                }
            });

        } catch (Exception e) {
            /* print error message if anything fails */
            ConsoleLogger.error(channelSite(channelMaskA & channelMaskB, channelSiteSalt) + channel, e, new Object[initErrorArgCount]);
        }
    }

    /**
     * The unchecked cast is erased, so the Throwable is thrown as-is. The RuntimeException return
     * type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links cell 0 on first use, then calls the site's target with (skey, smask). That call
     * resolves to a(skey, smask).
     */
    private static String exceptionSite(int skey, long smask) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // keep stores only the first result. If two threads race, both continue with the
                // same cell value.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                // A linkage failure is stored too, so every later call rethrows the same error
                // from get() without retrying.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(skey, smask);
        } catch (Throwable error) {
            // Errors from the target, including the decryption exceptions a(int, long) declares,
            // reach the caller unwrapped.
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Cell 1 caches the bootstrap method handle that all four string sites share.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(BotChannelInitializer2.class,
                        "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is turned into the matching LinkageError before it is
                // stored.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The three-argument bootstrap shape: lookup, site name and requested type, returning
        // Object.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType stringSiteType() {
        // Every string site takes (int index, long key) and returns String, the shape of a(int,
        // long).
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Same linking as exceptionSite, in cell 2.
     */
    private static String pipelineSite(int skey, long smask) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(skey, smask);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Same linking as exceptionSite, in cell 3.
     */
    private static String closeSite(int skey, long smask) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(skey, smask);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Same linking as exceptionSite, in cell 4.
     */
    private static String channelSite(int skey, long smask) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(skey, smask);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it, never replaced once
     * set.
     */
    private static final class CallSiteLinkage {
        /**
         * Slot 1 holds the bootstrap handle. Slots 0, 2, 3 and 4 hold the call sites of
         * exceptionSite, pipelineSite, closeSite and channelSite.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet against null makes the first stored outcome permanent. Reading the
            // slot back returns the winner even when this call lost.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is rethrown on every access, so failures stay the same across calls.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle factory, Object... args) {
            try {
                Object result = factory.invokeWithArguments(args);
                // The bootstrap may return any Object, so anything that is not a CallSite is
                // refused.
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                java.lang.invoke.CallSite site = (java.lang.invoke.CallSite) result;
                // args[2] is the requested MethodType. A site whose target has another type is
                // refused with WrongMethodTypeException.
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                // Checked failures are wrapped in BootstrapMethodError, while Errors pass through
                // unchanged.
                throw new BootstrapMethodError(error);
            }
        }

        static Object constant(MethodHandle bootstrapMethod, Object... args) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2
                        || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle target = MethodHandles.identity((Class<?>) args[2]);
                return target.invoke(bootstrapMethod.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A LinkageError cause is returned directly instead of being wrapped.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            // The checks run in order with IncompatibleClassChangeError as the default.
            // IllegalAccessException becomes IllegalAccessError, and the two NoSuch exceptions
            // become their Error forms.
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }
            // The original cause is kept when there is one, otherwise the reflective exception
            // itself.
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        /**
         * Throws the given Throwable unchanged through an erased generic cast, like rethrow.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

}
