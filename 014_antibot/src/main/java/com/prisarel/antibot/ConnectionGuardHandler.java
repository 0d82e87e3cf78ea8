/*
 * Guards one Netty channel: it records the client's address, can replace it with the source
 * address from a HAProxy header sent by a trusted proxy, and closes the channel three seconds
 * after construction unless the pipeline's ProxyAfterHandler reports JOINED or VERIFIED. Through
 * ClientConnection it exposes the channel, address, host text and bound session, and binds a
 * PlayerSession only when that session's tryFlag succeeds. exceptionCaught closes the channel for
 * throwables picked out by isFatal, whose class name and message prefix are strings decrypted at
 * run time. Those strings sit Base64-encoded in a static table, are decrypted lazily by the static
 * method a, and are reached through call sites linked once and cached in Linkage cells.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.handler.codec.haproxy.HAProxyMessage;
import io.netty.handler.codec.haproxy.HAProxyProxiedProtocol;
import io.netty.util.AttributeKey;
import io.netty.util.ReferenceCountUtil;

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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ConnectionGuardHandler extends ChannelInboundHandlerAdapter implements ClientConnection {

    /**
     * Filled in the static block from table slot 4, after the string table is ready.
     */
    public static final String decodedTag;
    /**
     * Created from the decrypted slot 5 name; Netty's AttributeKey.valueOf hands back the existing
     * key when that name is already registered.
     */
    public static final AttributeKey<Boolean> verifiedKey;

    /**
     * Returned by getState; this class never assigns it.
     */
    PacketContext context;
    /**
     * Set on the first channelRead from the socket peer, then overwritten if a trusted proxy
     * header carries a source address.
     */
    String clientIp;
    InetSocketAddress remoteAddress;
    private final Channel channel;
    /**
     * Set only by accept when tryFlag succeeds; closeSession calls setFlag on it.
     */
    private PlayerSession clientSession;

    /**
     * The check runs on the channel's own event loop, so it does not race with this handler's
     * reads. With no ProxyAfterHandler in the pipeline, or an inactive channel, nothing happens.
     */
    public ConnectionGuardHandler(Channel channel) {
        this.channel = channel;
        channel.eventLoop().schedule(() -> {
            if (channel.isActive()) {
                ProxyAfterHandler proxyAfterHandler = channel.pipeline().get(ProxyAfterHandler.class);
                if (proxyAfterHandler != null) {
                    // JOINED and VERIFIED return early; every other status falls through to close,
                    // so a client still unverified at the 3000 ms mark is disconnected.
                    switch (proxyAfterHandler.getStatus()) {
                        case JOINED:
                        case VERIFIED:
                            return;
                    }
                    channel.close();
                }
            }
        }, 3000L, TimeUnit.MILLISECONDS);
    }

    @Override
    public Channel getChannel() {
        return channel;
    }

    @Override
    public String getHost() {
        return clientIp;
    }

    @Override
    public PacketContext getState() {
        return context;
    }

    /**
     * A session whose tryFlag returns false is not stored, and any session bound earlier stays in
     * place.
     */
    @Override
    public boolean accept(PlayerSession session) {
        if (session.tryFlag()) {
            clientSession = session;
            return true;
        } else {
            return false;
        }
    }

    @Override
    public InetSocketAddress getAddress() {
        return remoteAddress;
    }

    public PlayerSession getSession() {
        return clientSession;
    }

    /**
     * Called only for a source address taken from a trusted proxy header; returning true releases
     * that header message and stops it from reaching later handlers.
     */
    public boolean shouldBlock(ChannelHandlerContext ctx, InetSocketAddress address) {
        return false;
    }

    /**
     * Two tests: the throwable's simple class name equals decrypted slot 2, or it is a
     * RuntimeException whose non-null message starts with decrypted slot 3. A subclass whose
     * simple name differs from slot 2 is not matched by the first test.
     */
    private boolean isFatal(Throwable throwable) {
        if (exceptionNameString(2, Long.reverse(-4261137434535064370L)).equals(throwable.getClass().getSimpleName())) {
            return true;
        }
        if (throwable instanceof RuntimeException) {
            String message = throwable.getMessage();
            return message != null && message.startsWith(messagePrefixString(3, Long.reverse(-4261137434535064370L)));
        }
        return false;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // The first read fixes the peer address; the cast expects the channel's remote address to
        // be an InetSocketAddress.
        if (remoteAddress == null) {
            remoteAddress = (InetSocketAddress) ctx.channel().remoteAddress();
            clientIp = StringCodec.formatAddress(remoteAddress.getAddress());
        }

        // Header messages are only treated specially when proxy protocol support is on; otherwise
        // they pass downstream like any other message.
        if (ProxySettings.isProxyProtocolEnabled() && msg instanceof HAProxyMessage) {
            // A header from a peer that is not a trusted proxy is returned from here without being
            // forwarded, so the address stays the socket peer.
            if (!ProxySettings.isTrustedProxy(remoteAddress.getAddress())) {
                return;
            }

            HAProxyMessage haProxyMessage = (HAProxyMessage) msg;
            // An UNKNOWN proxied protocol carries no usable source, so the socket peer address is
            // kept, but the header still goes downstream.
            if (haProxyMessage.proxiedProtocol() != HAProxyProxiedProtocol.UNKNOWN) {
                InetSocketAddress newAddress = new InetSocketAddress(haProxyMessage.sourceAddress(), haProxyMessage.sourcePort());
                remoteAddress = newAddress;
                clientIp = StringCodec.formatAddress(newAddress.getAddress());

                if (shouldBlock(ctx, newAddress)) {
                    ReferenceCountUtil.release(msg);
                    return;
                }
            }
        }

        // Forwards the message, including an accepted HAProxyMessage, to the next inbound handler.
        super.channelRead(ctx, msg);
    }

    /**
     * Does nothing when no session has been bound by accept.
     */
    void closeSession() {
        if (clientSession != null) {
            clientSession.setFlag();
        }
    }

    /**
     * Fatal causes are logged and the channel is closed here; every other cause is passed to the
     * next handler by super.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        if (isFatal(cause)) {
            String message = cause.getMessage();
            // A message is logged as a warning after a decrypted prefix; without one the throwable
            // itself is logged as an error so its stack trace is kept.
            if (message != null) {
                Logger.warn(logPrefixString(0, Long.reverse(-4261137434535064370L)) + message, new Object[0]);
            } else {
                Logger.error(nullMessageLogString(1,
                        Long.reverse(-3828791870307496754L) ^ Long.reverse(1008806316530991104L)), cause, new Object[0]);
            }
            ctx.close();
        } else {
            super.exceptionCaught(ctx, cause);
        }
    }

    // encoded strings
    private static String[] encodedStrings;
    /**
     * One cache slot per encoded string; null means that slot has not been decrypted yet.
     */
    private static String[] decryptedStrings;

    static {
        // Both arrays must exist and initTables must run before the two constants below, because
        // computing them goes through a, which reads encodedStrings and writes decryptedStrings.
        decryptedStrings = new String[6];
        encodedStrings = new String[6];
        initTables();
        decodedTag = tagString(4, Long.reverse(-4261137434535064370L));
        verifiedKey = io.netty.util.AttributeKey.valueOf(attributeNameString(5, Long.reverse(-4261137434535064370L)));
    }

    // Links each string call site to the static decryptor "a" of this class
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // Resolves a static method of this class through the caller's lookup, with its
            // descriptor text built from DescriptorSource.
            MethodHandle realBootstrap = caller.findStatic(ConnectionGuardHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString((new StringBuilder(DescriptorSource.decodeFourth("", (byte) 91, 68))).toString(), ConnectionGuardHandler.class.getClassLoader()));
            // asType adapts the handle to the requested type, so the check in Linkage.site that
            // the target type equals the requested type holds.
            return new MutableCallSite(realBootstrap.asType(type));
        } catch (Exception e) {
            // Any lookup failure becomes a RuntimeException whose text includes the requested name
            // and type.
            throw new RuntimeException((new StringBuilder(LinkErrorSource.decodeThird("", (byte) 91, 67))).append(name).append(LinkErrorDetailSource.decodeSixth("", (byte) 91, 70)).append(type.toString()).toString(), e);
        }
    }

    private static long desKeyBits;

    /**
     * Builds a DES key from the XOR of desKeyBits with a constant and initialises a cipher, then
     * fills the encoded table. Because tableCount is 1, only case 0 runs, filling all six slots.
     */
    private static void initTables() {
        try {
            desKeyBits = 8300370328532990803L;

            long desKey = desKeyBits ^ 0x1212b4b4bba5aca2L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Key bytes are big-endian: byte ik is obtained by shifting left ik*8 bits and then
            // right 56. For 0x0102030405060708 the result is 01, 02, ... 08.
            keyBytes[0] = (byte)(desKey >>> 56);
            for (int ik = 1; ik < 8; ik++) {
                keyBytes[ik] = (byte)(desKey << ik * 8 >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = factory.generateSecret(desKeySpec);
            // Eight zero bytes serve as the IV.
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKey, iv);

            int tableCount = 1;
            for (int tableIndex = 0; tableIndex < tableCount; tableIndex++) {
                switch (tableIndex) {
                    case 0:
                        encodedStrings[0] = LogPrefixSource.decodeFourth("", (byte) 59, 68);
                        encodedStrings[1] = LogMessageSource.decodeFourth("", (byte) 59, 68);
                        encodedStrings[2] = ExceptionNameSource.decodeThird("", (byte) 59, 67);
                        encodedStrings[3] = MessagePrefixSource.decodeSixth("", (byte) 59, 70);
                        encodedStrings[4] = TagSource.decodeSecond("", (byte) 59, 66);
                        encodedStrings[5] = AttributeNameSource.decodeSecond("", (byte) 59, 66);
                        break;
                    case 1:
                        encodedStrings[0] = ExceptionNameSource.decodeThird("", (byte) 59, 67);
                        encodedStrings[1] = TagSource.decodeFifth("", (byte) 59, 69);
                        encodedStrings[2] = SpareTextSource.decodeSixth("", (byte) 59, 70);
                        encodedStrings[3] = ReserveTextSource.decodeThird("", (byte) 59, 67);
                        encodedStrings[4] = AttributeNameSource.decodeFourth("", (byte) 59, 68);
                        encodedStrings[5] = BackupTextSource.decodeSecond("", (byte) 59, 66);
                        break;
                    case 2:
                        encodedStrings[0] = FallbackTextSource.decodeFirst("", (byte) 59, 65);
                        break;
                    case 4:
                        encodedStrings[0] = ExtraTextSource.decodeSecond("", (byte) 59, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Any failure is rethrown unchanged, so class initialisation fails with it rather than
            // completing with an empty table.
            throw rethrow(throwable);
        }
    }

    // Name is looked up by bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long desKey = key ^ 0x70L ^ 0x1212b4b4bba5aca2L;
        if (decryptedStrings[index] == null) {
            Cipher c;
            SecretKeyFactory skf;
            try {
                // A lookup failure here becomes a RuntimeException with a message from
                // CipherErrorSource.
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorSource.decodeSixth("", (byte) 64, 70));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(desKey >>> 56);
            for (int ik = 1; ik < 8; ik++) {
                keyBytes[ik] = (byte)(desKey << ik * 8 >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = skf.generateSecret(desKeySpec);

            IvParameterSpec iv = new IvParameterSpec(new byte[8]);

            c.init(2, secretKey, iv);

            decryptedStrings[index] = new String(c.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    /**
     * The cast to T is unchecked, so a checked throwable escapes without being declared. The
     * return type lets callers write "throw rethrow(...)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses cell 0. The first call links a call site by running the bootstrap with this class's
     * lookup, an empty name and siteType. A link error is cached, so later calls throw that same
     * error.
     */
    private static String tagString(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the (int, long) arguments and the String cast to match siteType
            // exactly, or it throws WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle, shared by every accessor. Reflective lookup failures are
     * turned into LinkageErrors by failure and cached the same way.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ConnectionGuardHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the signature of bootstrap: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Matches a: (int, long) returning String.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern as tagString, using cell 2.
     */
    private static String attributeNameString(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    /**
     * Same linking pattern, using cell 3.
     */
    private static String exceptionNameString(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 4.
     */
    private static String messagePrefixString(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 5.
     */
    private static String logPrefixString(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using cell 6.
     */
    private static String nullMessageLogString(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches each linked call site, or the error that linking it raised
    private static final class Linkage {
        /**
         * Seven slots: 0 and 2 through 6 for the string accessors, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores an entry only into an empty cell, so when two threads link at once
         * the first stored entry wins and both get it back.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on every call, so one failed link makes all later uses of
         * that cell fail the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the requested MethodType. Errors pass through unchanged; any other
         * throwable from the bootstrap is wrapped in BootstrapMethodError.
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
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Expects a bootstrap with at least two parameters and a Lookup first. arguments[2] is
         * taken as the target class, and the result is passed through an identity handle of that
         * class so it is cast to it.
         */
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

        /**
         * A LinkageError cause is returned as is. Otherwise the error starts as
         * IncompatibleClassChangeError and is replaced by the matching access, method or field
         * error, with the original cause, or the exception itself, attached.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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

        /**
         * Same unchecked rethrow as the outer rethrow, kept inside this nested class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
