/*
 * Tracks each connection's client address as a Netty inbound handler, may replace it with the
 * source address from an HAProxy PROXY header, and closes channels whose decoder has no verdict
 * when a timer fires. The constructor schedules a one-shot check on the channel's event loop.
 * channelRead fills remoteAddress and hostAddress on the first message and may overwrite them from
 * a header sent by a trusted proxy. exceptionCaught closes the channel for errors that
 * isIgnorableError matches. Text the class needs comes from a DES-encrypted table that the static
 * block fills and method a decrypts, reached through call sites linked once and cached in
 * CallSiteCell.cells.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ProxyProtocolGuard extends ChannelInboundHandlerAdapter implements NettyConnection {

    private static final int guardEnabled;
    private static long decryptKeySeed;
    private static int nonRuntimeFlag;
    private static long stringKeyHigh;
    /**
     * Null until the first channelRead; after that it holds either the socket peer or the source
     * carried by an accepted PROXY header.
     */
    InetSocketAddress remoteAddress;
    public static final AttributeKey<Boolean> PROXY_ATTRIBUTE_KEY;
    private static int arraySize100;
    private static int runtimeFlag;
    private static int methodId;
    private static int messagePrefixSeed;
    private static int allowFlag;
    private static long valueCache88;
    private static int accessCode;
    private static int index;
    public static final String MESSAGE_TAG;
    private final Channel channel;
    private static long keyA;
    private static long offset;
    private static long keyC;
    /**
     * Delay in milliseconds before the constructor's scheduled check inspects the decoder state.
     */
    private static long pollIntervalMillis = Long.reverse(2148217022255726592L);
    private static long keyD;
    private static long keyE;
    private static int ignoreFlag;
    private static int disabledFlag;
    private static int errorMask;
    private static int sessionFlag;
    private static int classKeyA;
    private static int iterCount100;
    ProtocolFeature handlerState;
    private static long keyF;
    /**
     * Hashed form of the current client address, produced by AddressHasher and returned by
     * getName; it is rewritten whenever remoteAddress changes in channelRead.
     */
    String hostAddress;
    private static long prefixStrCache;
    private static int flagO;
    private static long keyH;
    /**
     * Null until acceptSession receives a session whose isReady is true; reset depends on this to
     * decide whether to act.
     */
    private Packet3 session;
    private static int stringIdx88;
    /**
     * Cache of decrypted table entries, indexed like encryptedStrings; a null slot means not yet
     * decrypted.
     */
    private static String[] decryptedStrings;
    private static int index100;
    /**
     * Base64 ciphertexts written by initEncryptedStrings; the array must have at least six slots,
     * because indices 0 to 5 are written unconditionally.
     */
    private static String[] encryptedStrings;

    static {
        // The flags and keys are computed from reversed or rotated constants; several keys are
        // XORed in pairs at call sites to form the ctx argument passed to the string sites.
        messagePrefixSeed = Integer.reverse(0);
        keyA = Long.reverse(-9159302469433276750L);
        keyD = Long.reverse(7061644215716937728L);
        errorMask = (128 >>> 135 | 128 << -135) & ~0;
        keyC = Long.reverse(-9159302469433276750L);
        keyH = Long.reverse(7061644215716937728L);
        classKeyA = Integer.reverse(1073741824);
        keyE = Long.reverse(-2097658253716339022L);
        ignoreFlag = 16777216 >>> 24 | 16777216 << ~24 + 1;
        stringIdx88 = (50331648 >>> 120 | 50331648 << -120) & ~0;
        keyF = Long.reverse(-9159302469433276750L);
        stringKeyHigh = Long.reverse(7061644215716937728L);
        flagO = 262144 >>> 50 | 262144 << ~50 + 1;
        runtimeFlag = 0 >>> 210 | 0 << -210;
        nonRuntimeFlag = Integer.reverse(0);
        allowFlag = (0 >>> 93 | 0 << ~93 + 1) & ~0;
        sessionFlag = 8388608 >>> 87 | 8388608 << ~87 + 1;
        disabledFlag = 0 >>> 43 | 0 << -43;
        arraySize100 = (24576 >>> 108 | 24576 << ~108 + 1) & ~0;
        iterCount100 = Integer.reverse(1610612736);
        index = Integer.reverse(536870912);
        accessCode = -1 >>> 40 | -1 << -40;
        offset = Long.reverse(-2097658253716339022L);
        methodId = Integer.reverse(500170752);
        index100 = 40960 >>> 141 | 40960 << ~141 + 1;
        prefixStrCache = Long.reverse(-9159302469433276750L);
        valueCache88 = Long.reverse(7061644215716937728L);
        // Both arrays must exist before initEncryptedStrings runs, because it writes into
        // encryptedStrings, and method a reads both.
        decryptedStrings = new String[arraySize100];
        encryptedStrings = new String[iterCount100];
        initEncryptedStrings();
        // Resolved only after the table is filled; moving this above initEncryptedStrings would
        // decrypt a null entry and fail class initialization.
        MESSAGE_TAG = stringSite0(index & accessCode, offset);
        guardEnabled = methodId;
        // AttributeKey.valueOf returns the same key for the same name, so every instance shares
        // this key.
        PROXY_ATTRIBUTE_KEY = AttributeKey.valueOf(stringSite1(index100, prefixStrCache ^ valueCache88));
    }

    public Packet3 getSession() {
        return session;
    }

    @Override
    public Channel getChannel() {
        return channel;
    }

    @Override
    public String getName() {
        return hostAddress;
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public ProtocolFeature getProtocolState() {
        return handlerState;
    }

    /**
     * A session that is not ready is ignored and leaves any earlier session in place; the return
     * value comes only from sessionFlag or disabledFlag, not from the session.
     */
    @Override
    public boolean acceptSession(Packet3 session) {
        if (session.isReady()) {
            this.session = session;
            return sessionFlag != 0;
        }
        return disabledFlag != 0;
    }

    // Decrypts and caches an entry of the string table; looked up by name from the call-site bootstrap.
    private static String a(int arrayIndex, long ctx) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // XORing ctx with two fixed constants yields the 64-bit DES key material.
        long digits = ctx ^ 0x46L ^ 0xbbe6784cd1c4f500L;
        // Later calls for the same index skip decryption and return the cached string.
        if (decryptedStrings[arrayIndex] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory is rethrown as an unchecked
                // exception, with a message from CipherMessages.
                throw new RuntimeException(CipherMessages.decode("", (byte) 101, 67));
            }
            // Splits the key material big-endian: byte 0 is the top 8 bits, and byte i is shifted
            // left by i*8 and then unsigned-shifted right by 56; for 0x0102030405060708 the bytes
            // are 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (digits >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (digits << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, and DESKeySpec uses the
            // first eight key bytes.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, decrypted, and stored as a UTF-8 string, so later
            // lookups return the same String instance.
            decryptedStrings[arrayIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[arrayIndex])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[arrayIndex];
    }

    /**
     * Both arguments are ignored and the answer depends only on allowFlag; a true result makes
     * channelRead consume the PROXY message.
     */
    public boolean isProxyAllowed(ChannelHandlerContext byteBufHolder, InetSocketAddress address) {
        return allowFlag != 0;
    }

    public ProxyProtocolGuard(Channel channel) {
        this.channel = channel;
        // Scheduling on the channel's own event loop runs the check on the same thread as the
        // pipeline handlers, so it does not race them.
        channel.eventLoop().schedule(() -> {
            // A channel that is already closed, or one without a ProxyDecoderHandler in its
            // pipeline, is left alone.
            if (channel.isActive()) {
                ProxyDecoderHandler proxyDecoderHandler = channel.pipeline().get(ProxyDecoderHandler.class);
                if (proxyDecoderHandler != null) {
                    // Any decoder state other than ALLOWED or BLOCKED at the deadline means no
                    // verdict was reached, so the connection is closed.
                    switch (proxyDecoderHandler.getState()) {
                        case ALLOWED:
                        case BLOCKED:
                            break;
                        default:
                            channel.close();
                            break;
                    }
                }
            }
        }, pollIntervalMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // Lazy setup on the first read; the cast assumes the channel reports an InetSocketAddress
        // as its remote address.
        if (remoteAddress == null) {
            remoteAddress = (InetSocketAddress) ctx.channel().remoteAddress();
            hostAddress = AddressHasher.hashAddress(remoteAddress.getAddress());
        }
        // When proxy protocol is disabled, or the message is not a PROXY header, the message is
        // forwarded unchanged.
        if (GuardChecks.isProxyProtocolEnabled() && msg instanceof HAProxyMessage) {
            // A header from a peer that is not a trusted proxy is released and dropped without
            // being forwarded, and the socket address stays in place.
            if (!GuardChecks.isTrustedProxy(remoteAddress.getAddress())) {
                ReferenceCountUtil.release(msg);
                return;
            }
            HAProxyMessage proxyMessage = (HAProxyMessage) msg;
            // An UNKNOWN proxied protocol carries no usable source, so the address is kept and the
            // header is forwarded.
            if (proxyMessage.proxiedProtocol() != HAProxyProxiedProtocol.UNKNOWN) {
                InetSocketAddress address = new InetSocketAddress(proxyMessage.sourceAddress(), proxyMessage.sourcePort());
                // Both fields change together, so getRemoteAddress and getName report the client
                // behind the proxy.
                remoteAddress = address;
                hostAddress = AddressHasher.hashAddress(address.getAddress());
                // If the header is accepted, it is released here because no later handler will see
                // it; otherwise it falls through to super.channelRead.
                if (isProxyAllowed(ctx, address)) {
                    ReferenceCountUtil.release(proxyMessage);
                    return;
                }
            }
        }
        // Passes the message to the next inbound handler, which becomes responsible for releasing
        // it.
        super.channelRead(ctx, msg);
    }

    /**
     * Sorts errors into three groups: an exception whose simple class name matches a table string,
     * a RuntimeException whose message starts with a table prefix, and everything else; each
     * group's answer comes from its own flag.
     */
    private boolean isIgnorableError(Throwable cause) {
        if (stringSite4(classKeyA, keyE).equals(cause.getClass().getSimpleName())) {
            return ignoreFlag != 0;
        }
        if (cause instanceof RuntimeException) {
            String message = cause.getMessage();
            // A null message skips the prefix test and takes the runtimeFlag result.
            return message != null && message.startsWith(stringSite5(stringIdx88, keyF ^ stringKeyHigh)) ? (flagO & 1) != 0 : (runtimeFlag & 1) != 0;
        }
        return nonRuntimeFlag != 0;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext channelHandlerContext, Throwable throwable) throws Exception {
        // Matched errors are logged and end the connection; unmatched ones go to
        // super.exceptionCaught, which forwards them to the next handler.
        if (isIgnorableError(throwable)) {
            String message = throwable.getMessage();
            // With a message, only the prefix plus the message is logged; without one, the whole
            // throwable goes to logError so the stack trace is kept.
            if (message != null) {
                ErrorLogger.log(stringSite2(messagePrefixSeed, keyA ^ keyD) + message);
            } else {
                ErrorLogger.logError(stringSite3(errorMask, keyC ^ keyH), throwable);
            }
            channelHandlerContext.close();
        } else {
            super.exceptionCaught(channelHandlerContext, throwable);
        }
    }

    private static void initEncryptedStrings() {
        try {
            // The key is built from this seed in the same way method a builds it from ctx.
            decryptKeySeed = 5576099524926621441L;
            long seed = decryptKeySeed ^ 0xbbe6784cd1c4f500L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (seed << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        // Fills table entries 0 to 5 from the decode helpers; method a later
                        // decrypts them on demand.
                        encryptedStrings[0] = AlphaTable.decode("", (byte) 12, 67);
                        encryptedStrings[1] = BetaTable.decode("", (byte) 12, 67);
                        encryptedStrings[2] = GammaTable.decode("", (byte) 12, 66);
                        encryptedStrings[3] = DeltaTable.decode("", (byte) 12, 67);
                        encryptedStrings[4] = EpsilonTable.decode("", (byte) 12, 67);
                        encryptedStrings[5] = ZetaTable.decode("", (byte) 12, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = EtaTable.decode("", (byte) 12, 66);
                        encryptedStrings[1] = ZetaTable.decodeSecondary("", (byte) 12, 65);
                        encryptedStrings[2] = ThetaTable.decode("", (byte) 12, 68);
                        encryptedStrings[3] = IotaTable.decode("", (byte) 12, 67);
                        encryptedStrings[4] = EpsilonTable.decodeSecondary("", (byte) 12, 70);
                        encryptedStrings[5] = KappaTable.decode("", (byte) 12, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = EpsilonTable.decodeTertiary("", (byte) 12, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = LambdaTable.decode("", (byte) 12, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, including a checked exception, is rethrown unchanged, so a broken table
            // fails class initialization instead of leaving empty entries.
            throw rethrow(thrown);
        }
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up a static method of this class by a name built from a byte array and a
            // descriptor from LinkageMessages, adapts it to the requested type with asType, and
            // wraps it in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(ProxyProtocolGuard.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(LinkageMessages.decode("", (byte) 45, 68), ProxyProtocolGuard.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The failure message includes the requested name and type, and the original exception
            // is kept as the cause.
            throw new RuntimeException(LinkageMessages.decodeSecondary("", (byte) 45, 69) + name + TypeMessages.decode("", (byte) 45, 65) + type.toString(), e);
        }
    }

    /**
     * Does nothing until acceptSession has stored a session.
     */
    void reset() {
        if (session != null) {
            session.resetFlag();
        }
    }

    /**
     * The unchecked cast lets checked throwables leave without a throws clause; the method never
     * returns normally, and its return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Resolves a table string through a lazily linked call site.
    private static String stringSite0(int methodId, long ctx) {
        // Slot 0 belongs to this site; the first call links it through bootstrapHandle and
        // CallSiteCell.site, and a LinkageError is stored so later calls rethrow it instead of
        // relinking.
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type; CallSiteCell.site has
            // already checked that the target has this type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(methodId, ctx);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to the bootstrap method; reflective errors are turned into
        // LinkageErrors by failure, so they are stored and rethrown like other linkage failures.
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(ProxyProtocolGuard.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as stringSite0, but with slot 2; each site has its own slot, so each is linked
     * and cached on its own.
     */
    private static String stringSite1(int methodId, long ctx) {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(methodId, ctx);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String stringSite2(int methodId, long ctx) {
        // Slot 3, used for the log prefix in exceptionCaught.
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(methodId, ctx);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String stringSite3(int methodId, long ctx) {
        // Slot 4, used for the message logged with a full throwable.
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(methodId, ctx);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String stringSite4(int methodId, long ctx) {
        // Slot 5, used for the exception class name in isIgnorableError.
        CallSiteCell linked = CallSiteCell.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(methodId, ctx);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String stringSite5(int methodId, long ctx) {
        // Slot 6, used for the message prefix in isIgnorableError.
        CallSiteCell linked = CallSiteCell.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(methodId, ctx);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Holds, for one slot, either the linked object or the LinkageError raised while linking it.
     */
    private static final class CallSiteCell {
        /**
         * Seven slots: 0 and 2 to 6 for the string sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError deferred;

        CallSiteCell(Object value, LinkageError deferred) {
            this.value = value;
            this.deferred = deferred;
        }

        static CallSiteCell keep(int id, Object value, LinkageError deferred) {
            // compareAndSet lets the first writer win a race; returning get(id) makes a losing
            // thread use the winner's cell, so all callers see one result per slot.
            cells.compareAndSet(id, null, new CallSiteCell(value, deferred));
            return cells.get(id);
        }

        /**
         * A stored linkage error is thrown again on every use, not just the first.
         */
        Object get() {
            if (deferred != null) {
                throw deferred;
            }
            return value;
        }

        /**
         * Calls the bootstrap with the lookup, name and type, and rejects any result that is not a
         * CallSite or whose target type differs from the requested type in args[2]; Errors pass
         * through, and other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is reused as is; otherwise the exception type is mapped, for
         * example NoSuchMethodException to NoSuchMethodError with the same message, and the cause
         * is set to the original cause or to the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError l = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                l = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                l = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                l = new NoSuchFieldError(e.getMessage());
            }
            l.initCause(e.getCause() == null ? e : e.getCause());
            return l;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used by the string sites to pass failures
         * through unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
