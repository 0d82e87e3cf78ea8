/*
 * Sets up each accepted Netty channel. The remote address is screened first, then a wrapped
 * initializer is invoked reflectively, and this class's own handlers are placed around the
 * pipeline that initializer built. Handler names and the parent-class prefix are strings produced
 * at runtime by DES decryption of Base64 text. They are reached through lazily linked call sites
 * that are cached per slot in an atomic array. The static block must run first: it fills the
 * ciphertext table, then resolves the reflective method used to run the wrapped initializer. While
 * an attack is flagged, HAProxy decoding is also adjusted per connection.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.haproxy.HAProxyMessageDecoder;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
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

public class ProxyChannelInitializer extends ChannelInitializer<Channel> {
    /**
     * Assigned once in the static block from string-table slot 10.
     */
    static final String initialName;
    /**
     * A declared method of ChannelInitializer taking one Channel, resolved in the static block.
     * Invoking it on the wrapped initializer dispatches virtually to that object's own override.
     */
    static final Method initChannelMethod;

    /**
     * Queried first for every channel, and also handed to two of the per-channel handlers.
     */
    final ConnectionFilter3 addressFilter;
    final CacheStore challengeStore;
    final AntiBotGuard sessionStore;
    final BungeeContext serverContext;
    /**
     * Runs its pipeline setup inside this one; later pipeline edits look up handlers by names it
     * is expected to have installed.
     */
    final ChannelInitializer<?> wrappedInitializer;
    /**
     * When true, a rejected channel still goes through the wrapped initializer before it is
     * closed.
     */
    final boolean logEnabled;

    /**
     * Called once per accepted channel. Netty's ChannelInitializer catches anything thrown here
     * and passes it to exceptionCaught below.
     */
    @Override
    protected void initChannel(Channel channel) {
        try {
            SocketAddress remoteAddress = channel.remoteAddress();
            // A channel with no remote address falls back to its parent's local address, so this
            // assumes a child channel whose parent is not null.
            SocketAddress socketAddress = remoteAddress == null ? channel.parent().localAddress() : remoteAddress;
            // A true result means the connection is rejected, and the method ends after closing
            // it.
            if (addressFilter.checkConnection(socketAddress)) {
                if (logEnabled) {
                    initChannelMethod.invoke(wrappedInitializer, channel);
                }
                // closeForcibly shuts the channel immediately through its Unsafe, without the
                // normal pipeline close path.
                channel.unsafe().closeForcibly();
                return;
            }

            // The wrapped setup has to run before the replace and addAfter calls below. Those
            // calls look up handlers by name and throw NoSuchElementException if the names are not
            // in the pipeline yet.
            initChannelMethod.invoke(wrappedInitializer, channel);

            Channel parent = channel.parent();
            // If the parent's canonical class name starts with the decoded prefix, only the
            // wrapped setup applies and none of the handlers below are added.
            if (parent != null && parent.getClass().getCanonicalName().startsWith(decodeParentPrefix(0, Long.reverse(-8334553831352811876L) ^ Long.reverse(-1729382256910270464L)))) {
                return;
            }

            ChannelPipeline pipeline = channel.pipeline();
            // The same proxy handler instance is passed to the three handlers built next and is
            // also added to the pipeline itself.
            ProxyProtocolHandler proxyProtocolHandler = new ProxyProtocolHandler(channel);
            LegacyPingDecoder legacyPingDecoder = new LegacyPingDecoder(sessionStore, proxyProtocolHandler);
            BotFilterHandler2 botFilterHandler2 = new BotFilterHandler2(serverContext, addressFilter, proxyProtocolHandler);
            ConnectionCheckHandler checkConnectionHandler = new ConnectionCheckHandler(serverContext, addressFilter, sessionStore, challengeStore, proxyProtocolHandler);

            // Each addFirst puts its handler at the head. After these four calls the order from
            // the head is auth, proxy, encoder, ping decoder, which is the reverse of the call
            // order.
            pipeline.addFirst(decodePingDecoderName(1, Long.reverse(7229886480839622300L)), legacyPingDecoder);
            pipeline.addFirst(decodeEncoderName(2, Long.reverse(7229886480839622300L)), PacketEncoder3.getInstance());
            pipeline.addFirst(decodeProxyHandlerName(3, Long.reverse(7229886480839622300L)), proxyProtocolHandler);
            pipeline.addFirst(decodeAuthHandlerName(4, Long.reverse(7229886480839622300L)), AuthHandler.getInstance());

            // replace keeps the position of the named handler from the wrapped setup and swaps in
            // the bot filter under a new name.
            pipeline.replace(decodeReplacedName(5, Long.reverse(-8334553831352811876L) ^ Long.reverse(-1729382256910270464L)), decodeFilterHandlerName(6, Long.reverse(7229886480839622300L)), botFilterHandler2);
            // The check handler goes directly behind the named anchor handler, wherever that
            // anchor sits after the additions above.
            pipeline.addAfter(decodeAnchorName(7, Long.reverse(7229886480839622300L)), decodeCheckHandlerName(8, Long.reverse(7229886480839622300L)), checkConnectionHandler);

            if (JoinGuard.isAttackActive()) {
                // remove(Class) throws when no such handler exists, so presence is tested first.
                if (pipeline.get(HAProxyMessageDecoder.class) != null) {
                    pipeline.remove(HAProxyMessageDecoder.class);
                }

                // Short-circuiting makes the InetSocketAddress cast run only after the instanceof
                // test has passed. A fresh decoder added here lands in front of the auth handler
                // added above.
                if (JoinGuard.isNotifyEnabled() || !(socketAddress instanceof InetSocketAddress) || JoinGuard.isAddressBlocked(((InetSocketAddress) socketAddress).getAddress())) {
                    pipeline.addFirst(new HAProxyMessageDecoder());
                }
            }
        } catch (Throwable undeclared) {
            // rethrow lets the checked exceptions from Method.invoke escape unwrapped. The throw
            // keyword only satisfies the compiler, because rethrow itself always throws.
            throw rethrow(undeclared);
        }
    }

    /**
     * Per-slot cache of plaintexts. A slot stays null until a() first decrypts it.
     */
    static String[] decryptedStrings = new String[12];

    /**
     * Base64 ciphertexts, one per slot, filled by initEncryptedStrings before any decode call.
     */
    static String[] encryptedStrings = new String[12];

    /**
     * Set by initEncryptedStrings.
     */
    static long stringKeySeed;

    // Looked up by name from the bootstrap method.
    private static String a(int initVector, long secretKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Decrypts slot initVector on first use and caches the result, so later calls return the
        // cached string without touching the cipher. Two threads may both decrypt the same slot,
        // and each stores an identical string. Callers pass slots 0 through 11; any other index
        // throws ArrayIndexOutOfBoundsException.
        long key = secretKey ^ 23 ^ 0xb64d7810ae69652cL;
        if (decryptedStrings[initVector] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringDecoderB3.decodeC("", (byte) 88, 67));
            }
            // Splits the 64-bit key big-endian into eight bytes. For example, 0x0102030405060708
            // becomes 01, 02, up to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by 8*i drops the higher bytes, and the unsigned shift right by 56
                // keeps only byte i.
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // DESKeySpec reads the first eight bytes of the array. The IV is eight zero bytes.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The ciphertext is Base64-decoded first, then decrypted, and the bytes are read as
            // UTF-8.
            decryptedStrings[initVector] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[initVector])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[initVector];
    }

    /**
     * Returns a MutableCallSite whose target is a static method of this class found by name and
     * descriptor. asType adapts the target to the type requested by the caller, so the site's type
     * matches what CallSiteLinkage.site checks.
     */
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(ProxyChannelInitializer.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(StringDecoderB3.decodeD("", (byte) 90, 68), ProxyChannelInitializer.class.getClassLoader())
                    ).asType(type)
            );
        } catch (Exception exception) {
            // The message includes the requested name and type, and the original exception is kept
            // as the cause.
            throw new RuntimeException(StringDecoderDelta.decodeA("", (byte) 90, 65) + name + StringDecoderB.decodeB("", (byte) 90, 66) + type.toString(), exception);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // The channel is closed before logging, so a failure in the logger cannot leave the
        // channel open.
        ctx.close();
        Logger2.log(decodeErrorMessage(9, Long.reverse(7229886480839622300L)), cause);
    }

    /**
     * Must run before any decode method, because a() reads encryptedStrings. The static block
     * calls it first.
     */
    static void initEncryptedStrings() {
        try {
            stringKeySeed = 4142215475476933169L;
            long key = stringKeySeed ^ 0xb64d7810ae69652cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Only the first case is reached.
            int iterationCases = 1;
            for (int caseIndex = 0; caseIndex < iterationCases; caseIndex++) {
                switch (caseIndex) {
                    case 0:
                        encryptedStrings[0] = StringDecoderJ.decodeB("", (byte) 96, 66);
                        encryptedStrings[1] = StringDecryptor7.decodeC("", (byte) 96, 67);
                        encryptedStrings[2] = ErrorMessages.decodeF("", (byte) 96, 70);
                        encryptedStrings[3] = StringDecoderE3.decodeD("", (byte) 96, 68);
                        encryptedStrings[4] = Decoder6.decodeE("", (byte) 96, 69);
                        encryptedStrings[5] = StringDecoderC.decodeB("", (byte) 96, 66);
                        encryptedStrings[6] = StringCipherF.decodeE("", (byte) 96, 69);
                        encryptedStrings[7] = StringDecoderB2.decodeA("", (byte) 96, 65);
                        encryptedStrings[8] = Decoder6.decodeB("", (byte) 96, 66);
                        encryptedStrings[9] = DecoderZeta.decodeE("", (byte) 96, 69);
                        encryptedStrings[10] = StringDecoderA.decodeD("", (byte) 96, 68);
                        encryptedStrings[11] = StringDecoderF2.decodeA("", (byte) 96, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderE3.decodeF("", (byte) 96, 70);
                        encryptedStrings[1] = StringDecoderE3.decodeB("", (byte) 96, 66);
                        encryptedStrings[2] = StringDecoderB2.decodeA("", (byte) 96, 65);
                        encryptedStrings[3] = StringDecoderB2.decodeA("", (byte) 96, 65);
                        encryptedStrings[4] = StringDecoderA2.decodeD("", (byte) 96, 68);
                        encryptedStrings[5] = DescriptorDecoder.decodeA("", (byte) 96, 65);
                        encryptedStrings[6] = StringDecoderJ.decodeF("", (byte) 96, 70);
                        encryptedStrings[7] = StringDecoderDelta.decodeC("", (byte) 96, 67);
                        encryptedStrings[8] = DecoderZeta.decodeA("", (byte) 96, 65);
                        encryptedStrings[9] = StringDecoderA2.decodeC("", (byte) 96, 67);
                        encryptedStrings[10] = StringDecoderJ2.decodeF("", (byte) 96, 70);
                        encryptedStrings[11] = DescriptorDecoder.decodeB("", (byte) 96, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = Decoder6.decodeF("", (byte) 96, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = StringCipherF.decodeE("", (byte) 96, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so any Throwable, checked or not, is
     * thrown without wrapping or a throws clause. It never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * A memo per slot that holds either a linked value or the LinkageError from linking it. Slot 1
     * holds the bootstrap handle; slots 0 and 2 through 12 hold the call sites of the decode
     * methods.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(13);
        final LinkageError error;
        final Object value;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs a value only into an empty slot, so the first writer wins.
         * Re-reading the slot means every racing caller gets that same stored result, even if it
         * is an error.
         */
        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        /**
         * A stored error is thrown again on every call, so a failed link keeps failing the same
         * way instead of being retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and requires that the result is a CallSite.
         * Errors propagate unchanged; every other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the expected MethodType. The match has to be exact because the caller
                // later uses invokeExact on the target.
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error exception) {
                throw exception;
            } catch (Throwable exception) {
                throw new BootstrapMethodError(exception);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first. It then passes the
         * bootstrap's result through an identity handle for the class in args[2], which casts it
         * to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                }
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error exception) {
                throw exception;
            } catch (Throwable exception) {
                throw new BootstrapMethodError(exception);
            }
        }

        /**
         * Turns a reflective exception into the matching LinkageError. A cause that is already a
         * LinkageError is returned as is. The default is IncompatibleClassChangeError, and the
         * checks that follow override it. For example, a NoSuchMethodException with no cause
         * becomes a NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }

            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }

            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer helper, used to pass on failures from call-site
         * targets.
         */
        static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
            throw (T) exception;
        }
    }

    /**
     * Matches the signature of bootstrap: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};

        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Matches a(int, long) returning String. The invokeExact calls in the decode methods depend on
     * this exact type.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};

        return MethodType.methodType(String.class, parameters);
    }

    private static MethodHandle bootstrapHandle() {
        // Resolves lazily into slot 1. A lookup failure is converted and stored, so later calls
        // throw the same error.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1,
                        MethodHandles.lookup()
                                .findStatic(ProxyChannelInitializer.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(exception));
            } catch (LinkageError exception) {
                linkage = CallSiteLinkage.keep(1, null, exception);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static String decodeInitialName(int initVector, long secretKey) {
        // Each decode method follows the same pattern: link its own slot once through the
        // bootstrap, then call the site's target. This one uses slot 0 and is read in the static
        // block.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError exception) {
                linkage = CallSiteLinkage.keep(0, null, exception);
            }
        }

        try {
            // invokeExact needs the call's static type to be exactly (int, long)String. The String
            // cast and the int and long parameters provide it.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(initVector, secretKey);
        } catch (Throwable exception) {
            // Anything the target throws, including the checked crypto exceptions from a(), is
            // rethrown as is.
            throw CallSiteLinkage.pass(exception);
        }
    }

    private static String decodeInitMethodName(int initVector, long secretKey) {
        // Slot 2. It yields the method name that the static block passes to getDeclaredMethod.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError exception) {
                linkage = CallSiteLinkage.keep(2, null, exception);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(initVector, secretKey);
        } catch (Throwable exception) {
            throw CallSiteLinkage.pass(exception);
        }
    }

    private static String decodeParentPrefix(int initVector, long secretKey) {
        // Slot 3. It yields the class-name prefix that initChannel tests against the parent
        // channel.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError exception) {
                linkage = CallSiteLinkage.keep(3, null, exception);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(initVector, secretKey);
        } catch (Throwable exception) {
            throw CallSiteLinkage.pass(exception);
        }
    }

    private static String decodePingDecoderName(int initVector, long secretKey) {
        // Slot 4. It yields the pipeline name for the ping decoder.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError exception) {
                linkage = CallSiteLinkage.keep(4, null, exception);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(initVector, secretKey);
        } catch (Throwable exception) {
            throw CallSiteLinkage.pass(exception);
        }
    }

    private static String decodeEncoderName(int initVector, long secretKey) {
        // Slot 5. It yields the pipeline name for the shared encoder instance.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError exception) {
                linkage = CallSiteLinkage.keep(5, null, exception);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(initVector, secretKey);
        } catch (Throwable exception) {
            throw CallSiteLinkage.pass(exception);
        }
    }

    private static String decodeProxyHandlerName(int initVector, long secretKey) {
        // Slot 6. It yields the pipeline name for the proxy handler.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError exception) {
                linkage = CallSiteLinkage.keep(6, null, exception);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(initVector, secretKey);
        } catch (Throwable exception) {
            throw CallSiteLinkage.pass(exception);
        }
    }

    private static String decodeAuthHandlerName(int initVector, long secretKey) {
        // Slot 7. It yields the pipeline name for the shared auth handler.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError exception) {
                linkage = CallSiteLinkage.keep(7, null, exception);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(initVector, secretKey);
        } catch (Throwable exception) {
            throw CallSiteLinkage.pass(exception);
        }
    }

    private static String decodeReplacedName(int initVector, long secretKey) {
        // Slot 8. It yields the name of the wrapped handler that replace swaps out.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError exception) {
                linkage = CallSiteLinkage.keep(8, null, exception);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(initVector, secretKey);
        } catch (Throwable exception) {
            throw CallSiteLinkage.pass(exception);
        }
    }

    private static String decodeFilterHandlerName(int initVector, long secretKey) {
        // Slot 9. It yields the new pipeline name given to the bot filter.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError exception) {
                linkage = CallSiteLinkage.keep(9, null, exception);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(initVector, secretKey);
        } catch (Throwable exception) {
            throw CallSiteLinkage.pass(exception);
        }
    }

    private static String decodeAnchorName(int initVector, long secretKey) {
        // Slot 10. It yields the name of the anchor handler that the check handler is placed
        // after.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError exception) {
                linkage = CallSiteLinkage.keep(10, null, exception);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(initVector, secretKey);
        } catch (Throwable exception) {
            throw CallSiteLinkage.pass(exception);
        }
    }

    private static String decodeCheckHandlerName(int initVector, long secretKey) {
        // Slot 11. It yields the pipeline name for the check handler.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError exception) {
                linkage = CallSiteLinkage.keep(11, null, exception);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(initVector, secretKey);
        } catch (Throwable exception) {
            throw CallSiteLinkage.pass(exception);
        }
    }

    private static String decodeErrorMessage(int initVector, long secretKey) {
        // Slot 12. It yields the message logged by exceptionCaught.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError exception) {
                linkage = CallSiteLinkage.keep(12, null, exception);
            }
        }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(initVector, secretKey);
        } catch (Throwable exception) {
            throw CallSiteLinkage.pass(exception);
        }
    }

    ProxyChannelInitializer(
            BungeeContext serverContext,
            ConnectionFilter3 addressFilter,
            AntiBotGuard sessionStore,
            CacheStore challengeStore,
            ChannelInitializer<?> wrappedInitializer,
            boolean logEnabled
    ) {
        // The collaborators are stored exactly as passed, with no null checks. A null filter or
        // wrapped initializer only fails later, inside initChannel.
        this.serverContext = serverContext;
        this.addressFilter = addressFilter;
        this.sessionStore = sessionStore;
        this.challengeStore = challengeStore;
        this.wrappedInitializer = wrappedInitializer;
        this.logEnabled = logEnabled;
    }

    static {
        // Order matters: the ciphertext table has to be filled before either decode call below
        // reads it.
        initEncryptedStrings();
        initialName = decodeInitialName(10, Long.reverse(-8334553831352811876L) ^ Long.reverse(-1729382256910270464L));
        try {
            // A lookup failure is wrapped in RuntimeException, which aborts class initialization,
            // so the class cannot be used afterwards.
            initChannelMethod = ChannelInitializer.class.getDeclaredMethod(decodeInitMethodName(11, Long.reverse(-8334553831352811876L) ^ Long.reverse(-1729382256910270464L)), new Class[]{
                    Channel.class
            });
            // The method is invoked on a different initializer object, so Java's access checks
            // would reject the call; setAccessible bypasses them.
            initChannelMethod.setAccessible(true);
        } catch (ReflectiveOperationException exception) {
            throw new RuntimeException(exception);
        }
    }
}
