/*
 * Filters each incoming connection on a server channel before it is set up. The address is checked
 * against the owner's address filter, and the channel gets either the owner's default handler, a
 * blocking handler, or a forced close. Messages are stored as Base64 DES ciphertexts and decrypted
 * lazily by a(int, long). That method is reached through a MutableCallSite built by bootstrap()
 * and cached in Linkage cells. The static initializer must run initTexts() before any lookup,
 * because a() reads cipherTexts and decryptedTexts.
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

class AntiBotFilterHandler extends ChannelInboundHandlerAdapter {


    /**
     * XORed with xorKeyB to form the key passed to a() when logging an exception.
     */
    private static long xorKeyA;
    private static long xorKeyB;
    private static int firstIndex;
    private static int pipelineIndex;
    /**
     * The static initializer sets firstIndex, pipelineIndex and zeroIndex to 0, so each refers to
     * the single slot of a one-element array.
     */
    private static int zeroIndex;
    /**
     * Integer.reverse(Integer.MIN_VALUE) is 1, so this length and the two text-array sizes below
     * are each 1.
     */
    private static int handlerArrayLength;
    /**
     * Shift distances are masked to five bits: 116 becomes 20 and -116 becomes 12. So 2^20 >>> 20
     * gives 1, 2^20 << 12 overflows to 0, and the value is 1.
     */
    private static int fallbackHandlerCount;
    private static int cipherArrayLength;
    private static int cipherTextCount;
    /**
     * Per-index cache filled by a(); a null slot means that text has not been decrypted yet.
     */
    private static String[] decryptedTexts;
    private static String[] cipherTexts;
    private static long cipherKey;
    /**
     * Gives this handler its address filter, default handler and passBlocked setting.
     */
    final AntiBotManager owner;

    static {
        firstIndex = (0 >>> 212 | 0 << -212) & ~0;
        fallbackHandlerCount = 1048576 >>> 116 | 1048576 << -116;
        pipelineIndex = Integer.reverse(0);
        zeroIndex = (0 >>> 144 | 0 << ~144 + 1) & ~0;
        xorKeyA = Long.reverse(-5544324963774837013L);
        xorKeyB = Long.reverse(5476377146882523136L);
        handlerArrayLength = Integer.reverse(Integer.MIN_VALUE);
        cipherArrayLength = Integer.reverse(Integer.MIN_VALUE);
        cipherTextCount = Integer.reverse(Integer.MIN_VALUE);
        decryptedTexts = new String[cipherArrayLength];
        cipherTexts = new String[cipherTextCount];
        initTexts();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // The channel is closed before logging, so a failure in message lookup cannot leave the
        // connection open.
        ctx.close();
        ConsoleLogger.error(callSite(zeroIndex,
                xorKeyA ^ xorKeyB), cause);
    }

    private static void initTexts() {
        try {
            cipherKey = -2921856010998419251L;
            // The same constant is XORed in by a(), so both derive DES keys the same way.
            long _key = cipherKey ^ 0xaf5e2a85ed21bd84L;
            Cipher _cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory _factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] _keyBytes = new byte[8];
            // Splits the 64-bit key big-endian: index 0 takes bits 56..63, and index i takes (key
            // << 8i) >>> 56, so index 1 gets bits 48..55.
            _keyBytes[0] = (byte) (_key >>> 56);
            for (int _i = 1; _i < 8; ++_i) {
                _keyBytes[_i] = (byte) (_key << _i * 8 >>> 56);
            }
            _cipher.init(Cipher.DECRYPT_MODE, _factory.generateSecret(new DESKeySpec(_keyBytes)), new IvParameterSpec(new byte[8]));
            // With _n = 1 the loop runs only for _i = 0, so only case 0 fills cipherTexts[0].
            int _n = 1;
            for (int _i = 0; _i < _n; ++_i) {
                switch (_i) {
                    case 0: {
                        cipherTexts[0] = DescriptorTexts.decode("", (byte) 117, 66);
                        break;
                    }
                    case 1: {
                        cipherTexts[0] = MessageDecryptor.decode("", (byte) 117, 68);
                        break;
                    }
                    case 2: {
                        cipherTexts[0] = BootstrapTextsA.decode("", (byte) 117, 68);
                        break;
                    }
                    case 4: {
                        cipherTexts[0] = ByteStringReader.decode("", (byte) 117, 69);
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, checked or not, so class initialization
            // fails with the real cause.
            throw rethrow(thrown);
        }
    }

    private static Object bootstrap(MethodHandles.Lookup _lookup, String _name, MethodType _type) {
        try {
            // The found handle is adapted with asType to the requested call-site type, and
            // Linkage.site later checks that this type matches.
            return new MutableCallSite(_lookup.findStatic(AntiBotFilterHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(BootstrapTextsC.decode("", (byte) 47, 70), AntiBotFilterHandler.class.getClassLoader())).asType(_type));
        } catch (Exception _ex) {
            // The error message includes the requested name and type, so a link failure shows
            // which call site failed.
            throw new RuntimeException(GuiTexts.decode("", (byte) 47, 70) + _name + EncodedStrings06.decode("", (byte) 47, 69) + _type.toString(), _ex);
        }
    }

    AntiBotFilterHandler(AntiBotManager owner) {
        this.owner = owner;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // Reads on this pipeline carry the accepted child channel as the message, so the cast
        // takes the connection being filtered.
        Channel channel = (Channel) msg;
        SocketAddress address = channel.remoteAddress();
        if (address == null) {
            // With no remote address, the parent's local address is used so the filter always gets
            // a non-null address to test.
            address = channel.parent().localAddress();
        }
        // Exempt channels and addresses the filter does not match are passed through untouched,
        // with only the owner's default handler placed at the head of the pipeline.
        if (ChannelHostHolder.isExempt(channel) || !owner.plugin.getAddressFilter().matches(address)) {
            ChannelPipeline pipeline = channel.pipeline();
            ChannelHandler[] handlers = new ChannelHandler[fallbackHandlerCount];
            handlers[pipelineIndex] = owner.defaultHandler;
            pipeline.addFirst(handlers);
            ctx.fireChannelRead(msg);
            return;
        }
        // Matched connections are either kept open behind the blocking handler or dropped. With
        // passBlocked false, closeForcibly ends the connection and the message is not forwarded.
        if (owner.passBlocked) {
            ChannelPipeline pipeline = channel.pipeline();
            ChannelHandler[] handlers = new ChannelHandler[handlerArrayLength];
            handlers[firstIndex] = ChannelBlockHandler.INSTANCE;
            pipeline.addFirst(handlers);
            ctx.fireChannelRead(msg);
        } else {
            channel.unsafe().closeForcibly();
        }
    }

    // Looked up by name from bootstrap(), so the name must stay "a".
    private static String a(int _index, long _key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Undoes the XOR layers on the caller's key. A caller must pass a key that, after XOR with
        // 50 and the constant, gives the DES key for that index.
        _key ^= 50;
        _key ^= 0xaf5e2a85ed21bd84L;
        if (decryptedTexts[_index] == null) {
            Cipher _cipher;
            SecretKeyFactory _factory;
            try {
                _cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                _factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(EncodedStrings13.decode("", (byte) 72, 65));
            }
            byte[] _keyBytes = new byte[8];
            _keyBytes[0] = (byte) (_key >>> 56);
            for (int _i = 1; _i < 8; ++_i) {
                _keyBytes[_i] = (byte) (_key << _i * 8 >>> 56);
            }
            _cipher.init(Cipher.DECRYPT_MODE, _factory.generateSecret(new DESKeySpec(_keyBytes)), new IvParameterSpec(new byte[8]));
            // Decrypts once per index and caches the result, so later calls skip the cipher.
            // Concurrent first calls may each decrypt, but they store equal strings.
            decryptedTexts[_index] = new String(_cipher.doFinal(Base64.getDecoder().decode(cipherTexts[_index])), StandardCharsets.UTF_8);
        }
        return decryptedTexts[_index];
    }

    /**
     * Type erasure makes the cast unchecked, so a checked throwable escapes undeclared. The return
     * type lets callers write throw rethrow(x) and still end the flow.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Links the call to a(int, long) once through bootstrap() and caches the call site.
    private static String callSite(int index, long key) {
        // Cell 0 holds the linked call site, or the error from linking it. A failure is cached, so
        // later calls rethrow it rather than retry.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String types, which callSiteType() declares
            // and Linkage.site verifies.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle the same way cell 0 caches the call site.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(AntiBotFilterHandler.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are turned into matching LinkageErrors, so all lookup
                // failures are cached and rethrown the same way.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType callSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static final class Linkage {
        /**
         * Two slots: index 0 for the call site and index 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets the first stored result win a race; the loser returns the
            // winner's entry, not its own.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A cached linkage failure is rethrown on every access, not only the first.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType, so a target whose type differs is
                // rejected before invokeExact could fail later.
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
                // Requires a Lookup as the first of at least two parameters. The identity handle
                // on arguments[2] then converts the result to that class.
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
            // A LinkageError cause is returned as it is. Otherwise the error type follows the
            // exception type, with IncompatibleClassChangeError as the default.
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
            // The cause is set to the wrapped cause if there is one, or else to the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow(), so callSite() passes invocation failures through
         * unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
