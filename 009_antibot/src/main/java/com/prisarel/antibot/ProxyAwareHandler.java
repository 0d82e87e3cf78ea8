/*
 * A Netty inbound handler, one per connection, records the client's address and exposes it, along
 * with an attached session, through the BotConnection accessors. When the proxy protocol is
 * enabled and the direct peer is trusted, the address is replaced by the source carried in an
 * HAProxy header. On construction it schedules a one-shot check on the channel's event loop that
 * closes the channel unless the pipeline's ClientStateHandler has reached an accepted state. Log
 * texts, a label and an attribute key name come from a Base64 string table that the static
 * initializer fills. The decrypt helpers reach the table lookup a through call sites cached in
 * CallLinkage cells, and a caches each decoded entry. Exceptions judged ignorable are logged and
 * close the connection, while others travel on down the pipeline.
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

// Per-connection handler that tracks the client address (including HAProxy headers)
// and closes connections that have not reached an accepted state in time.
public class ProxyAwareHandler extends ChannelInboundHandlerAdapter implements BotConnection {
    private static int indexM;
    /**
     * Delay in milliseconds before the constructor's scheduled state check runs.
     */
    private static long checkDelay = Long.reverse(2148217022255726592L);
    private static int flagL;
    /**
     * Returned as is by getSessionInfo; this class never assigns it.
     */
    ProtocolVersion sessionInfo;
    private static int sizeAb;
    /**
     * Null until the first channelRead, then the direct peer's address, possibly replaced later by
     * an HAProxy source address.
     */
    InetSocketAddress remoteAddress;
    private static int flagX;
    private static int flagF;
    private static long cipherKeyLong;
    /**
     * Holds only sessions that passed isValid in attachSession; stays null until one does.
     */
    private ObfuscatedStringHolder session;
    private static long keyPartD;
    private static long keyPartH;
    private static int sizeW;
    /**
     * Per-index cache of decoded strings, filled lazily by a so each entry is decrypted at most
     * once.
     */
    private static String[] decryptedStrings;
    private static long keyPartZ;
    private static int flagQ;
    private static final int cachedFlag;
    private static int sizeAa;
    /**
     * Base64 ciphertexts read by a; filled by initEncryptedStrings during class initialization.
     */
    private static String[] encryptedStrings;
    private static int flagU;
    /**
     * Formatted form of remoteAddress, recomputed every time remoteAddress is replaced so the two
     * always describe the same client.
     */
    String hostAddress;
    private static int flagG;
    private static int flagI;
    /**
     * Built once in the static block from a table string; AttributeKey.valueOf hands back the same
     * key instance for the same name.
     */
    public static final AttributeKey<Boolean> ATTRIBUTE_KEY;
    private static long keyPartO;
    private static int flagR;
    private static long keyPartJ;
    private static int flagT;
    private static long keyPartN;
    private static long keyPartE;
    private static long keyPartK;
    private static int keyMaskAc;
    private static int keyMask = (0 >>> 178 | 0 << -178) & ~0;
    /**
     * Fixed at construction; the scheduled check inspects and closes this channel.
     */
    private final Channel channel;
    private static int sizeV;
    private static int flagS;
    public static final String LABEL;
    private static long keyPartY;
    private static long keyPartAd;
    private static int flagP;

    /**
     * Both arguments are ignored and the answer comes from a static flag; when it is true,
     * channelRead adopts the proxied address and then swallows the header.
     */
    public boolean allowsProxyAddress(ChannelHandlerContext channelHandlerContext, InetSocketAddress inetSocketAddress) {
        return flagS != 0;
    }

    public ObfuscatedStringHolder getSession() {
        return session;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Ignorable errors end the connection here, while all others are passed to super, which
        // forwards them to the next handler.
        if (isIgnorableError(cause)) {
            final String msg = cause.getMessage();
            if (msg != null) {
                // Prefixes the exception message when there is one; a message-less exception is
                // logged together with its stack instead.
                ActionLog.log(decryptPrefix(keyMask, keyPartD ^ ProxyAwareHandler.keyPartE) + msg);
            } else {
                ActionLog.logError(decryptWarning(flagF & flagG, keyPartH), cause);
            }
            ctx.close();
        } else super.exceptionCaught(ctx, cause);
    }

    private boolean isIgnorableError(Throwable cause) {
        // Compares the simple class name, so the package is not considered, and runs before the
        // instanceof test, so a RuntimeException with that name takes the flagL answer.
        if (decryptClassName(flagI, keyPartJ ^ keyPartK).equals(cause.getClass().getSimpleName())) return flagL != 0;
        if (cause instanceof RuntimeException) {
            final String msg = cause.getMessage();
            // A null message takes the same branch as a message that lacks the decoded prefix.
            return msg == null || !msg.startsWith(decryptPrefix2(indexM, keyPartN ^ keyPartO)) ? (flagQ & 1) != 0 : (flagP & 1) != 0;
        } else return flagR != 0;
    }

    @Override
    public String getHostAddress() {
        return hostAddress;
    }

    void closeSession() {
        // Safe to call before any session was attached.
        if (session != null) session.close();
    }

    @Override
    public Channel getChannel() {
        return channel;
    }

    public ProxyAwareHandler(Channel channel) {
        this.channel = channel;
        // Closes the connection after the delay unless the client reached one of the accepted states.
        channel.eventLoop().schedule(() -> {
            // A channel that has already closed needs no action.
            if (!channel.isActive()) return;
            // If the pipeline holds no ClientStateHandler, the check does nothing and the
            // connection stays open.
            ClientStateHandler clientStateHandler = channel.pipeline().get(ClientStateHandler.class);
            if (clientStateHandler != null) switch (clientStateHandler.getState()) {
                case DETECTED:
                case LOGGED_IN:
                    break;
                default:
                    channel.close();
                    break;
            }
        }, checkDelay, TimeUnit.MILLISECONDS);
    }

    static {
        // The constants are assigned first because the array sizes and the table lookups at the
        // end of this block read them.
        keyPartD = Long.reverse(4569597957647775009L);
        keyPartE = Long.reverse(-432345564227567616L);
        flagF = (4096 >>> 76 | 4096 << -76) & ~0;
        flagG = Integer.reverse(-1);
        keyPartH = Long.reverse(-4221428514979433183L);
        flagI = Integer.reverse(1073741824);
        keyPartJ = Long.reverse(4569597957647775009L);
        keyPartK = Long.reverse(-432345564227567616L);
        flagL = (268435456 >>> 124 | 268435456 << ~124 + 1) & ~0;
        indexM = (100663296 >>> 89 | 100663296 << ~89 + 1) & ~0;
        keyPartN = Long.reverse(4569597957647775009L);
        keyPartO = Long.reverse(-432345564227567616L);
        flagP = Integer.MIN_VALUE >>> 191 | Integer.MIN_VALUE << -191;
        flagQ = Integer.reverse(0);
        flagR = Integer.reverse(0);
        flagS = 0 >>> 235 | 0 << -235;
        flagT = Integer.reverse(-2147483648);
        flagU = Integer.reverse(0);
        sizeV = (786432 >>> 177 | 786432 << ~177 + 1) & ~0;
        sizeW = Integer.reverse(1610612736);
        flagX = Integer.reverse(536870912);
        keyPartY = Long.reverse(4569597957647775009L);
        keyPartZ = Long.reverse(-432345564227567616L);
        sizeAa = Integer.reverse(500170752);
        sizeAb = 81920 >>> 46 | 81920 << ~46 + 1;
        keyMaskAc = (-1 >>> 3 | -1 << -3) & ~0;
        keyPartAd = Long.reverse(-4221428514979433183L);

        // Both arrays must exist and be filled before LABEL and ATTRIBUTE_KEY are computed, since
        // the lookups behind those calls read the string table.
        decryptedStrings = new String[sizeV];
        encryptedStrings = new String[sizeW];
        initEncryptedStrings();

        LABEL = decryptG(flagX, keyPartY ^ keyPartZ);
        cachedFlag = sizeAa;
        ATTRIBUTE_KEY = AttributeKey.valueOf(decryptAttributeKey(sizeAb & keyMaskAc, keyPartAd));
    }

    private static void initEncryptedStrings() {
        try {
            cipherKeyLong = -8886640083158018308L;
            // The 64-bit key is split into eight bytes, most significant first; for example
            // 0x0102030405060708 gives the bytes 01 through 08.
            long key = cipherKeyLong ^ 0x87cde87a294587c2L;
            Cipher cipher;
            SecretKeyFactory keyFactory;
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            int length = 1;
            byte[] key_bytes = new byte[8];
            key_bytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) key_bytes[i] = (byte) (key << i * 8 >>> 56);
            // Mode 2 is Cipher.DECRYPT_MODE; the key goes through DESKeySpec, so it must be eight
            // bytes long.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(key_bytes)), new IvParameterSpec(new byte[8]));
            for (int i = 0; i < length; i++) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = DebugMessages.decrypt("", (byte) 89, 66);
                        encryptedStrings[1] = Cipher5.decrypt("", (byte) 89, 65);
                        encryptedStrings[2] = ProtocolTextDecoder.decrypt("", (byte) 89, 66);
                        encryptedStrings[3] = Cipher6.decrypt("", (byte) 89, 66);
                        encryptedStrings[4] = StringDecoderB.decrypt("", (byte) 89, 67);
                        encryptedStrings[5] = Cipher20.decrypt("", (byte) 89, 69);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = Cipher3.decrypt("", (byte) 89, 70);
                        encryptedStrings[1] = Cipher7.decrypt("", (byte) 89, 65);
                        encryptedStrings[2] = Cipher2.decrypt("", (byte) 89, 65);
                        encryptedStrings[3] = Cipher16.decrypt("", (byte) 89, 69);
                        encryptedStrings[4] = Cipher1.decrypt("", (byte) 89, 66);
                        encryptedStrings[5] = Cipher10.decrypt("", (byte) 89, 69);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = ByteStringDecoder.decrypt("", (byte) 89, 69);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoderC.decrypt("", (byte) 89, 66);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            // sneakyThrow lets even checked exceptions leave unchanged; thrown from the static
            // block, the JVM wraps them in ExceptionInInitializerError and the class cannot be
            // used.
            throw sneakyThrow(e);
        }
    }

    // Decrypts and caches a string table entry; looked up by name from the bootstrap method.
    private static String a(int index, long keyMaterial) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The supplied key material is XORed with 95 and with the same constant used in
        // initEncryptedStrings before being split into DES key bytes.
        long key = keyMaterial ^ 95L ^ 0x87cde87a294587c2L;
        // Only the first request for an index decrypts; later calls return the cached string
        // directly.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failing to obtain the cipher or key factory becomes an unchecked exception with
                // a decoded message.
                throw new RuntimeException(ChannelTextDecoder.decrypt("", (byte) 109, 65));
            }
            byte[] key_bytes = new byte[8];
            key_bytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) key_bytes[i] = (byte) (key << i * 8 >>> 56);
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(key_bytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the table entry, decrypts it, and reads the plaintext as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    @Override
    public boolean attachSession(ObfuscatedStringHolder session) {
        // An invalid session leaves any previously attached session in place.
        if (session.isValid()) {
            this.session = session;
            return flagT != 0;
        } else return flagU != 0;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // Only the first read captures the peer address, so later reads keep an address taken from
        // an HAProxy header.
        if (remoteAddress == null) {
            // The cast requires the channel's remote address to be an InetSocketAddress.
            remoteAddress = (InetSocketAddress) ctx.channel().remoteAddress();
            hostAddress = IpAddressFormatter.formatAddress(remoteAddress.getAddress());
        }

        if (AntiBotGuard.isProxyProtocolEnabled()) {
            if (msg instanceof HAProxyMessage) {
                // A header from an untrusted peer is neither applied nor passed on, and the
                // address stays that of the direct peer.
                if (!AntiBotGuard.isTrustedProxy(remoteAddress.getAddress())) return;
                HAProxyMessage proxyMessage = (HAProxyMessage) msg;
                // For UNKNOWN the header carries no usable source, so the address is kept and the
                // message falls through to be forwarded.
                if (proxyMessage.proxiedProtocol() != HAProxyProxiedProtocol.UNKNOWN) {
                    remoteAddress = new InetSocketAddress(proxyMessage.sourceAddress(), proxyMessage.sourcePort());
                    hostAddress = IpAddressFormatter.formatAddress(remoteAddress.getAddress());

                    if (allowsProxyAddress(ctx, remoteAddress)) {
                        // The header is consumed here, so its reference must be released;
                        // forwarding would instead hand ownership to the next handler.
                        ReferenceCountUtil.release(msg);
                        return;
                    }
                }
            }
        }

        // Everything else reaches the next handler, including HAProxy messages that were not
        // consumed above.
        super.channelRead(ctx, msg);
    }

    @Override
    public ProtocolVersion getSessionInfo() {
        return sessionInfo;
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable c) throws T {
        throw (T) c;
    }

    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // Resolves a static method of this class by the name built from the byte array and the
            // decoded descriptor, adapts it with asType to the requested type, and wraps it in a
            // MutableCallSite.
            return new MutableCallSite(caller.findStatic(ProxyAwareHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Cipher20.decode("", (byte) 84, 67), ProxyAwareHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Failures report the requested name and type and keep the original exception as the
            // cause.
            throw new RuntimeException(Cipher10.decode("", (byte) 84, 68) + name + StringDecoderC.decode("", (byte) 84, 69) + type.toString(), e);
        }
    }

    private static String decryptG(int index, long key) {
        // Cell 0 caches this helper's call site after the first call, so linking happens at most
        // once.
        CallLinkage decryptStringLinkage = CallLinkage.cells.get(0);
        if (decryptStringLinkage == null) {
            try {
                // site invokes the resolved bootstrap-shaped handle with a lookup, a name and the
                // (int,long)String type, and it accepts only a CallSite whose target has exactly
                // that type.
                decryptStringLinkage = CallLinkage.keep(0, CallLinkage.site(resolveDecryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached as well, and get rethrows it on every later call
                // instead of retrying.
                decryptStringLinkage = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String signature, which site has already
            // verified on the target.
            return (String) ((CallSite) decryptStringLinkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            // Throwables from the target are rethrown unchanged.
            throw CallLinkage.pass(error);
        }
    }

    private static MethodHandle resolveDecryptHandle() {
        // Cell 1 holds the one handle shared by all six decrypt helpers; reflective failures are
        // converted to the matching LinkageError before being cached.
        CallLinkage loadConstantLinkage = CallLinkage.cells.get(1);
        if (loadConstantLinkage == null) {
            try {
                loadConstantLinkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(ProxyAwareHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                loadConstantLinkage = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                loadConstantLinkage = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) loadConstantLinkage.get();
    }

    private static MethodType bootstrapType() {
        // The (Lookup, String, MethodType) to Object shape that resolveDecryptHandle searches for.
        Class<?>[] types = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType decryptType() {
        // The (int,long)String shape every decrypt helper's call site must have.
        Class<?>[] types = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, types);
    }

    private static String decryptAttributeKey(int index, long key) {
        // Works like decryptG but caches its site in cell 2.
        CallLinkage decryptStringLinkage = CallLinkage.cells.get(2);
        if (decryptStringLinkage == null) {
            try {
                decryptStringLinkage = CallLinkage.keep(2, CallLinkage.site(resolveDecryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                decryptStringLinkage = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) decryptStringLinkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallLinkage.pass(error);
        }
    }

    private static String decryptPrefix(int index, long key) {
        // Works like decryptG but caches its site in cell 3.
        CallLinkage decryptStringLinkage = CallLinkage.cells.get(3);
        if (decryptStringLinkage == null) {
            try {
                decryptStringLinkage = CallLinkage.keep(3, CallLinkage.site(resolveDecryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                decryptStringLinkage = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) decryptStringLinkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallLinkage.pass(error);
        }
    }

    private static String decryptWarning(int index, long key) {
        // Works like decryptG but caches its site in cell 4.
        CallLinkage decryptStringLinkage = CallLinkage.cells.get(4);
        if (decryptStringLinkage == null) {
            try {
                decryptStringLinkage = CallLinkage.keep(4, CallLinkage.site(resolveDecryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                decryptStringLinkage = CallLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) decryptStringLinkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallLinkage.pass(error);
        }
    }

    private static String decryptClassName(int index, long key) {
        // Works like decryptG but caches its site in cell 5.
        CallLinkage decryptStringLinkage = CallLinkage.cells.get(5);
        if (decryptStringLinkage == null) {
            try {
                decryptStringLinkage = CallLinkage.keep(5, CallLinkage.site(resolveDecryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                decryptStringLinkage = CallLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) decryptStringLinkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallLinkage.pass(error);
        }
    }

    private static String decryptPrefix2(int index, long key) {
        // Works like decryptG but caches its site in cell 6.
        CallLinkage decryptStringLinkage = CallLinkage.cells.get(6);
        if (decryptStringLinkage == null) {
            try {
                decryptStringLinkage = CallLinkage.keep(6, CallLinkage.site(resolveDecryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                decryptStringLinkage = CallLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) decryptStringLinkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable error) {
            throw CallLinkage.pass(error);
        }
    }

    private static final class CallLinkage {
        /**
         * Seven cells: 0 and 2 to 6 belong to the decrypt helpers, and 1 holds the shared
         * bootstrap handle.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet lets only the first stored result win, so concurrent callers all read
            // back the same entry, even if their own attempt differed.
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached failure is rethrown each time; otherwise the stored value is returned.
            if (this.error != null) throw this.error;
            return this.value;
        }

        static Object site(MethodHandle handle, Object... args) {
            try {
                Object site = handle.invokeWithArguments(args);
                // The bootstrap result must be a CallSite, and its target type must equal the
                // MethodType passed as the third argument.
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error error) {
                // Errors pass through unchanged, while any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A LinkageError cause is reused as is; otherwise access, method and field lookup
            // failures map to their Error counterparts, and anything else maps to
            // IncompatibleClassChangeError.
            if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
            LinkageError mapped = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) mapped = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) mapped = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) mapped = new NoSuchFieldError(error.getMessage());
            // The cause is the original exception's cause when it has one, otherwise the exception
            // itself.
            mapped.initCause(error.getCause() == null ? error : error.getCause());
            return mapped;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            // Same erased-cast rethrow as sneakyThrow, used to pass call-site failures upward
            // unchanged.
            throw (T) error;
        }
    }
}
