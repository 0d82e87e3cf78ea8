/*
 * Netty channel initializer that screens each new connection: unless the plugin is disabled or its
 * settings already allow the channel, it puts BotFilterHandler at the head of the pipeline, then
 * re-checks on the channel's event loop and either closes the channel with a log line or removes
 * the filter. Log texts come from an encrypted string table that the static block fills. Each
 * decryptSiteN method links a call site once, through a bootstrap handle found on this class, and
 * calls its target with an index and key. Linked results and link failures are stored in
 * CallLinkage's atomic cells, so each site links at most once and a failed link keeps failing the
 * same way.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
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

class BotChannelInitializer extends ChannelInitializer<Channel> {
    /**
     * Size and slot of the handler array built in initChannel; firstHandlerIndex must be less than
     * handlerArraySize or the store throws ArrayIndexOutOfBoundsException.
     */
    private static int handlerArraySize = Integer.reverse(Integer.MIN_VALUE);
    private static int firstHandlerIndex = (0 >>> 247 | 0 << ~247 + 1) & ~0;
    private static int pipelineIndexA = (1073741824 >>> 61 | 1073741824 << ~61 + 1) & ~0;
    /**
     * The fields up to intKeyE are passed to the decryptSiteN calls, each as an int index plus a
     * key formed by XOR-ing two of the long fields.
     */
    private static int stringCipherIntA = Integer.reverse(-1073741824);
    private static long stringCipherSeedA = Long.reverse(7183353847180217572L);
    private static long keyLongA = Long.reverse(7183353847180217572L);
    private static long keyLongB = Long.reverse(-8214565720323784704L);
    private static int intKeyC = Integer.reverse(Integer.MIN_VALUE);
    private static long keyLongD = Long.reverse(-8214565720323784704L);
    private static long keyLongE = Long.reverse(7183353847180217572L);
    private static long keyLongF = Long.reverse(-8214565720323784704L);
    private static long keyLongG = Long.reverse(7183353847180217572L);
    private static long keyLongH = Long.reverse(-8214565720323784704L);
    private static int intKeyD;
    private static int intKeyE = Integer.reverse(0);
    /**
     * Base64 ciphertexts by slot, sized by intKeyD in the static block; initStrings writes slots 0
     * to 3, so intKeyD must be at least 4.
     */
    private static String[] encryptedStrings;
    private static long cipherSeed;
    /**
     * Per-slot cache for method a, where null means not yet decrypted; there is no locking, so two
     * threads may both decrypt the same slot before one of them stores it.
     */
    private static String[] decryptedStrings;
    private static int stringCacheSize;
    /**
     * Supplies the disabled flag and the settings whose isAllowed check decides whether a channel
     * is filtered.
     */
    final ChannelInjector plugin;

    static {
        // Both arrays must exist before initStrings runs, because it writes into encryptedStrings
        // and method a reads both.
        intKeyD = (134217728 >>> 153 | 134217728 << ~153 + 1) & ~0;
        stringCacheSize = 128 >>> 133 | 128 << ~133 + 1;
        decryptedStrings = new String[stringCacheSize];
        encryptedStrings = new String[intKeyD];
        initStrings();
    }

    /**
     * The context is closed before the message is built, so the channel is shut even if decrypting
     * the log text throws.
     */
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        ctx.close();
        ErrorLogger.logError(decryptSite0(intKeyC, stringCipherSeedA ^ keyLongD), cause);
    }

    // Decrypts the string at the given index once and caches it; looked up by name as "a".
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XOR-ed with two fixed constants; initStrings applies the second
        // constant to cipherSeed in the same way.
        long decryptKey = key ^ 0x71L ^ 0x815d1c105e0b8c86L;
        // Decryption runs only on the first request for a slot; later calls return the cached
        // string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String((byte[])new byte[]{ }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String((byte[])new byte[]{ }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failing to obtain the cipher or key factory is turned into an unchecked
                // exception, so callers never see a partly built cache entry.
                throw new RuntimeException(StringDecoderB4.decodeText("", (byte)97, 68));
            }

            byte[] keyBytes = new byte[8];
            // Bytes are taken big-endian: byte 0 is the top 8 bits; for i = 1, shifting left by 8
            // and then right by 56 leaves bits 55 to 48, and so on down to the lowest byte at i =
            // 7.
            keyBytes[0] = (byte)((int)(decryptKey >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(decryptKey << i * 8 >>> 56));
            }

            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted and read as UTF-8, and only then
            // cached.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    protected void initChannel(Channel channel) {
        try {
            // A disabled plugin leaves the pipeline as it is, so no connection is filtered.
            if (this.plugin.disabled) {
                return;
            }

            SocketAddress remoteAddress = channel.remoteAddress();
            // When the channel reports no remote address, the parent (listening) channel's local
            // address is checked in its place.
            SocketAddress address = remoteAddress == null ? channel.parent().localAddress() : remoteAddress;

            // Channels already allowed at connect time get no filter at all.
            if (this.plugin.settings.isAllowed(channel, address)) {
                return;
            }

            ChannelPipeline pipeline = channel.pipeline();
            ChannelHandler[] args = new ChannelHandler[handlerArraySize];
            args[firstHandlerIndex] = BotFilterHandler.INSTANCE;
            // addFirst puts the filter ahead of every handler already in the pipeline, so it sees
            // inbound traffic before they do.
            pipeline.addFirst(args);
            // The second check runs later on the channel's own event loop, so it sees whatever
            // state the settings have reached by then, and pipeline changes happen on that
            // channel's thread.
            channel.eventLoop().execute(() -> {
                if (!this.plugin.settings.isAllowed(channel, address)) {
                    ErrorLogger.log(decryptSite1(pipelineIndexA, keyLongE ^ keyLongH) + String.valueOf(channel) + decryptSite2(stringCipherIntA, keyLongA ^ keyLongB));
                    channel.close();
                } else {
                    // Removing by class drops the first BotFilterHandler in the pipeline, which
                    // lets traffic reach the later handlers.
                    channel.pipeline().remove(BotFilterHandler.class);
                }

            });
        } catch (Exception e) {
            // Setup errors are logged with the channel and not rethrown, so the channel stays open
            // whether or not the filter was added.
            ErrorLogger.logError(decryptSite3(intKeyE, keyLongG ^ keyLongF) + channel, e);
        }

    }

    /**
     * Bootstrap that finds a static method of this class from a fixed name and descriptor, adapts
     * it to callType with asType, and wraps it in a MutableCallSite; nameString appears only in
     * the error message.
     */
    private static Object findStaticCallSite(MethodHandles.Lookup caller, String nameString, MethodType callType) {
        try {
            return new MutableCallSite(caller.findStatic(BotChannelInitializer.class, new String((byte[])new byte[]{ (byte)97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderD2.decodeText("", (byte)21, 68), BotChannelInitializer.class.getClassLoader())).asType(callType));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderH.decode("", (byte)21, 65) + nameString + StringDecoderC.decodeString("", (byte)21, 66) + callType.toString(), e);
        }
    }

    private static void initStrings() {
        try {
            cipherSeed = 2824663701643464134L;
            // Same key derivation and byte layout as method a, applied to cipherSeed directly.
            long key = cipherSeed ^ 0x815d1c105e0b8c86L;
            Cipher cipher = Cipher.getInstance(new String((byte[])new byte[]{ }, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String((byte[])new byte[]{ }, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));

            for(int i = 0; i < 1; ++i) {
                switch(i) {
                    case 0:
                        // Fills the ciphertext slots that method a later decrypts by index.
                        encryptedStrings[0] = DescriptorDecoder2.decodeString("", (byte)42, 66);
                        encryptedStrings[1] = StringDecoderA.decodeText("", (byte)42, 68);
                        encryptedStrings[2] = DescriptorDecoder.decodeString("", (byte)42, 66);
                        encryptedStrings[3] = StringDecoderN.decodeEntry("", (byte)42, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderA.decodeString("", (byte)42, 66);
                        encryptedStrings[1] = DescriptorDecoder2.decodeString("", (byte)42, 66);
                        encryptedStrings[2] = DescriptorDecoder.decodeValue("", (byte)42, 69);
                        encryptedStrings[3] = StringDecoderE2.decode("", (byte)42, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderE2.decodeValue("", (byte)42, 69);
                        break;
                    default:
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderG.decode("", (byte)42, 65);
                }
            }

        } catch (Throwable throwable) {
            // Rethrows the original throwable unwrapped; when it is not an Error, the JVM reports
            // it as ExceptionInInitializerError because this runs during static initialization.
            throw sneakyThrow(throwable);
        }
    }

    BotChannelInitializer(ChannelInjector channelInjector) {
        super();
        this.plugin = channelInjector;
    }

    /**
     * Generic erasure removes the cast, so any throwable, checked or not, leaves this method
     * unchanged; the RuntimeException return type only lets callers write "throw
     * sneakyThrow(...)".
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    /**
     * Cell 0 holds this site. On first use the bootstrap is run with a lookup, an empty name and
     * the (int, long) to String type; a LinkageError is stored in the cell and rethrown by get on
     * every later call.
     */
    private static String decryptSite0(int index, long key) {
        BotChannelInitializer.CallLinkage linked = (CallLinkage)BotChannelInitializer.CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = BotChannelInitializer.CallLinkage.keep(0, BotChannelInitializer.CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = BotChannelInitializer.CallLinkage.keep(0, (Object)null, error);
            }
        }

        try {
            // invokeExact needs the target type to match (int, long) to String exactly, which
            // CallLinkage.site checks when linking.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw BotChannelInitializer.CallLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle that all four decrypt sites share; a reflective lookup
     * failure is turned into the matching LinkageError before it is stored.
     */
    private static MethodHandle bootstrapHandle() {
        BotChannelInitializer.CallLinkage linked = (CallLinkage)BotChannelInitializer.CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = BotChannelInitializer.CallLinkage.keep(1, MethodHandles.lookup().findStatic(BotChannelInitializer.class, "", bootstrapType()), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                linked = BotChannelInitializer.CallLinkage.keep(1, (Object)null, BotChannelInitializer.CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = BotChannelInitializer.CallLinkage.keep(1, (Object)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    /**
     * Standard invokedynamic bootstrap shape: lookup, name and type in, call site out as Object.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The call-site type that every decryptSiteN method passes to the bootstrap and then calls
     * with invokeExact.
     */
    private static MethodType decryptSiteType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking and calling as decryptSite0, using cell 2.
     */
    private static String decryptSite1(int index, long key) {
        BotChannelInitializer.CallLinkage linked = (CallLinkage)BotChannelInitializer.CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = BotChannelInitializer.CallLinkage.keep(2, BotChannelInitializer.CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = BotChannelInitializer.CallLinkage.keep(2, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw BotChannelInitializer.CallLinkage.pass(thrown);
        }
    }

    /**
     * Same linking and calling as decryptSite0, using cell 3.
     */
    private static String decryptSite2(int index, long key) {
        BotChannelInitializer.CallLinkage linked = (CallLinkage)BotChannelInitializer.CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = BotChannelInitializer.CallLinkage.keep(3, BotChannelInitializer.CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = BotChannelInitializer.CallLinkage.keep(3, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw BotChannelInitializer.CallLinkage.pass(thrown);
        }
    }

    /**
     * Same linking and calling as decryptSite0, using cell 4.
     */
    private static String decryptSite3(int index, long key) {
        BotChannelInitializer.CallLinkage linked = (CallLinkage)BotChannelInitializer.CallLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = BotChannelInitializer.CallLinkage.keep(4, BotChannelInitializer.CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = BotChannelInitializer.CallLinkage.keep(4, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw BotChannelInitializer.CallLinkage.pass(thrown);
        }
    }

    // Lazily linked call sites, one cell per site; a linkage failure is stored and rethrown on use.
    private static final class CallLinkage {
        /**
         * Five cells: 0 for decryptSite0, 1 for the bootstrap handle, and 2 to 4 for decryptSite1
         * to decryptSite3; a new site needs a larger array and a free cell number.
         */
        static final AtomicReferenceArray<BotChannelInitializer.CallLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static BotChannelInitializer.CallLinkage keep(int cell, Object value, LinkageError error) {
            // Only the first compareAndSet on a cell succeeds; a thread that loses the race reads
            // back the winner's entry, so every thread uses the same call site or the same error.
            cells.compareAndSet(cell, (BotChannelInitializer.CallLinkage)null, new BotChannelInitializer.CallLinkage(value, error));
            return (CallLinkage)cells.get(cell);
        }

        /**
         * A stored failure wins over the value, so a cell that failed to link throws the same
         * LinkageError on every call.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals arguments[2]; for example, a target typed (int, long) to Object would raise
         * WrongMethodTypeException. Errors pass through, and any other throwable becomes
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts only a bootstrap taking at least two parameters with a Lookup first, and runs
         * its result through an identity handle of the class in arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps each reflective failure to the matching LinkageError, for example
         * NoSuchMethodException to NoSuchMethodError and IllegalAccessException to
         * IllegalAccessError, with IncompatibleClassChangeError for any other kind; an existing
         * LinkageError cause is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error;
            if (thrown.getCause() instanceof LinkageError) {
                error = (LinkageError)thrown.getCause();
            } else {
                error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            }

            return (LinkageError)error;
        }

        /**
         * Rethrows the throwable unchanged through erasure, so exceptions from a call-site target
         * reach the caller unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
