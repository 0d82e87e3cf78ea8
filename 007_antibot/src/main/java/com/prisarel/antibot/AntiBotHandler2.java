/*
 * Routes each accepted connection into its pipeline. A channel not from a trusted proxy whose
 * address the anti-bot judges suspicious gets the login handler in front, or is closed at once
 * when verification is off. Every other channel gets the plugin's handshake listener. The text
 * logged by exceptionCaught is stored encrypted: the static block fills a one-slot table, and a()
 * decrypts and caches it. exceptionCaught reaches a() through decryptSite, which links a call site
 * once via bootstrapHandle and bootstrap and keeps it, or its linkage error, in LinkageCell slots.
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

class AntiBotHandler2 extends ChannelInboundHandlerAdapter {

    /**
     * Evaluates to 1: 2048 >>> 43 shifts by 43 & 31 = 11, giving 1, while 2048 << -43 shifts by
     * 21, which pushes the bit past 32 bits to 0.
     */
    private static int fallbackHandlerCount = (2048 >>> 43 | 2048 << -43) & ~0;
    /**
     * All three evaluate to 0; siteIndex is the index that exceptionCaught passes to decryptSite.
     */
    private static int primaryIndex = Integer.reverse(0), handlerIndex = 0 >>> 29 | 0 << ~29 + 1, siteIndex = 0 >>> 55 | 0 << -55;
    /**
     * Only their XOR is used, as the key that exceptionCaught passes to decryptSite.
     */
    private static long keyHigh = Long.reverse(-1067267611138652742L), keyLow = Long.reverse(1585267068834414592L);
    /**
     * singleHandlerCount is 1; emptyArgCount is 0 and sizes the empty argument array given to the
     * error log.
     */
    private static int singleHandlerCount = Integer.reverse(Integer.MIN_VALUE), emptyArgCount = Integer.reverse(0);
    /**
     * Evaluates to 1, since 32768 >>> 15 is 1 and 32768 << 17 overflows to 0, so the cache of
     * decrypted strings has one slot.
     */
    private static int cacheSize = 32768 >>> 143 | 32768 << ~143 + 1;
    /**
     * Evaluates to 1, so encryptedStrings has only index 0.
     */
    private static int stringTableSize = Integer.reverse(Integer.MIN_VALUE);
    private static long desKeySeed;
    /**
     * Indexed like encryptedStrings; a null slot means that entry has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    /**
     * Supplies the anti-bot, the verification flag and the handshake listener that channelRead
     * uses.
     */
    final AntiBotContext plugin;

    static {
        // Both arrays must exist before initStrings runs, because it writes into encryptedStrings.
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[stringTableSize];
        initStrings();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object o) {
        // Each message is cast to Channel, so this handler must sit where accepted channels are
        // read; any other message throws ClassCastException.
        Channel channel = (Channel) o;
        SocketAddress addr = channel.remoteAddress();
        // When there is no remote address, the parent's local address is used for the suspicion
        // check.
        if (addr == null) {
            addr = channel.parent().localAddress();
        }

        // Channels from a trusted proxy skip the suspicion check and go straight to the handshake
        // listener.
        if (!ProxyChannelChecker.isTrusted(channel)) {
            AntiBot antiBot = plugin.pluginContext.getAntiBot();
            if (antiBot.isSuspicious(addr)) {
                if (plugin.verificationEnabled) {
                    ChannelPipeline pipeline = channel.pipeline();
                    // The login handler is added first, before the channel is passed on, so it
                    // sees the child's traffic ahead of its other handlers.
                    pipeline.addFirst(new ChannelHandler[]{LoginHandler.INSTANCE});
                    ctx.fireChannelRead(o);
                } else {
                    // Suspicious channels are closed at once, without going through the pipeline,
                    // when verification is off.
                    channel.unsafe().closeForcibly();
                }
                // Returning here keeps suspicious channels from also getting the handshake
                // listener.
                return;
            }
        }

        ChannelPipeline pipeline = channel.pipeline();
        pipeline.addFirst(new ChannelHandler[]{plugin.handshakeListener});
        ctx.fireChannelRead(o);
    }

    private static void initStrings() {
        try {
            desKeySeed = 6746589762040237199L;
            // The working key is the seed XORed with a fixed constant; a() mixes its key with the
            // same constant.
            long key = desKeySeed ^ 0x4cfa8e51948a83f7L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // Splits the key big-endian: byte i is (key << 8i) >>> 56, the i-th byte from the
                // top, and keyBytes[0] is that formula with i = 0.
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // The IV is eight zero bytes, the same as in a().
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // stringCount is 1, so the body runs once, with string = 0, and fills
            // encryptedStrings[0].
            for (int stringCount = 1, string = 0; string < stringCount; string++) {
                switch (string) {
                    case 0: {
                        encryptedStrings[0] = com.prisarel.antibot.StringDecryptorD.decode("", (byte) 20, 68);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = com.prisarel.antibot.StringDecoderI.decode("", (byte) 20, 65);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = com.prisarel.antibot.PoolTexts.decode("", (byte) 20, 67);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = com.prisarel.antibot.CipherErrors.decode("", (byte) 20, 65);
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            // Checked exceptions escape the static initializer unchecked, so class initialization
            // fails.
            throw rethrow(t);
        }
    }

    AntiBotHandler2(AntiBotContext plugin) {
        this.plugin = plugin;
    }

    // Resolved by name ("a") from the bootstrap method, so the name must stay.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with 0x68 and the shared constant before the key bytes are cut
        // from it.
        key = key ^ 0x68 ^ 0x4cfa8e51948a83f7L;
        // Decryption runs once per index; later calls return the cached text whatever key they
        // pass.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringCipherG.decode("", (byte) 109, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded, decrypted and read as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // The channel is closed before logging, so a failure while building the message cannot
        // leave it open.
        ctx.close();
        // The message is decryptSite(0, keyHigh ^ keyLow), and no format arguments are passed.
        ErrorLogger.error(decryptSite(AntiBotHandler2.siteIndex, keyHigh ^ keyLow), cause, new Object[emptyArgCount]);
    }

    /**
     * Bootstrap for the decrypting call site: it finds a static method of this class, with a type
     * parsed from a decoded descriptor.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // asType adapts the found handle to the requested type, so the site's target matches
            // what LinkageCell.site checks.
            return new MutableCallSite(caller.findStatic(AntiBotHandler2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(com.prisarel.antibot.CredentialTexts.decode("", (byte) 107, 65), AntiBotHandler2.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // A lookup failure is rethrown with the requested name and type in the message, and
            // the cause is kept.
            throw new RuntimeException(ComponentsStrings.decode("", (byte) 107, 69) + name + com.prisarel.antibot.ConnectionTexts.decode("", (byte) 107, 69) + type.toString(), e);
        }
    }

    /**
     * The unchecked generic cast lets any Throwable escape without a throws clause; the return
     * type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptSite(int i, long key) {
        // Slot 0 holds the linked call site, so linking happens only on the first call.
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                // The call site is linked through bootstrapHandle, with this class's lookup and
                // the (int, long) to String type of a().
                cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                // A linkage error is stored as well, so every later call rethrows the same error
                // without trying to link again.
                cell = LinkageCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs exactly (int, long) returning String, the type that site() checked
            // against decryptType.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(i, key);
        } catch (Throwable t) {
            throw LinkageCell.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap method handle, or its failure.
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup().findStatic(AntiBotHandler2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures become the matching LinkageError, so get() throws
                // consistently.
                cell = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkageCell.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static final class LinkageCell {
        /**
         * Two slots: 0 holds the decrypting call site and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(2);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int index, Object value, LinkageError error) {
            // compareAndSet lets the first cell stored win a race; every caller then reads and
            // uses that same cell.
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                // A stored failure is rethrown on every access rather than returning null.
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle mh, Object... args) {
            try {
                Object site = mh.invokeWithArguments(args);
                // The bootstrap result must be a CallSite.
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType, and the site's target must match it
                // exactly.
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle mh, Object... args) {
            try {
                // Requires a handle that takes at least two parameters, with a Lookup first.
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity on the class in args[2] casts the bootstrap result to that class.
                return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as it is.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // Defaults to IncompatibleClassChangeError; the checks below replace it with the error
            // that matches access, method or field failures.
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the original cause, or the exception itself when there is none.
            error.initCause((e.getCause() == null) ? e : e.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, kept within this nested class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }

}
