/*
 * Netty inbound handler that records each connection's peer address and a formatted label. When
 * proxy protocol is enabled and the peer passes Flags.isTrustedProxy, it replaces that address
 * with the source carried in an HAProxyMessage before passing messages on. A task scheduled in the
 * constructor closes the channel after proxyTimeoutMillis unless the pipeline's
 * VerificationHandler reports VERIFICATION or VERIFIED. Strings for the attribute key, error
 * filtering and logging come from decrypting a Base64 table through lazily linked call sites
 * cached in CallSiteLinkage. acceptSession stores an AddressRecord only when it reports valid, and
 * releaseSession releases it.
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

import lombok.Getter;

public class ProxyProtocolHandler extends ChannelInboundHandlerAdapter implements ChannelConnection {

    /**
     * Created once in the static initializer; AttributeKey.valueOf hands back the same key for the
     * same name, so other handlers can reach the same channel attribute.
     */
    public static final AttributeKey<Boolean> proxyAttributeKey;
    /**
     * Final snapshot of maskSeed, taken in the static block after the field initializers have run.
     */
    private static final int maskSeedCopy;
    /**
     * Decoded at class load through decodeSourceLabel, so it is ready before any instance exists.
     */
    public static final String sourceLabel;
    // Opaque constants consumed by the string decoding call sites and the checks below.
    private static int logPrefixIndex = (((0 >>> 88) | (0 << (-88 + 1))) & (~0));
    private static long prefixKeyHigh = Long.reverse(8121412589135042460L);
    private static long prefixKeyLow = Long.reverse(720575940379279360L);
    private static int emptyArgCountF = Integer.reverse(0);
    private static int logMaskA = Integer.reverse(-2147483648);
    private static int logMaskB = (((-1 >>> 123) | (-1 << -123)) & (~0));
    private static long logKey = Long.reverse(8841988529514321820L);
    private static int emptyArgCount = Integer.reverse(0);
    private static int classNameKeyIndex = (((8 >>> 162) | (8 << (-162 + 1))) & (~0));
    private static long classNameKeyHigh = Long.reverse(8121412589135042460L);
    private static long classNameKeyLow = Long.reverse(720575940379279360L);
    private static int classNameErrorResult = (((524288 >>> 147) | (524288 << (-147 + 1))) & (~0));
    private static int runtimeMessageKeyA = Integer.reverse(-1073741824);
    private static long messageKeyHigh = Long.reverse(8121412589135042460L);
    private static long labelKeyLow = Long.reverse(720575940379279360L);
    private static int runtimeErrorPrefixResult = (((262144 >>> 146) | (262144 << (-146))) & (~0));
    private static int runtimeErrorDefaultResult = Integer.reverse(0);
    private static int nonRuntimeErrorResult = Integer.reverse(0);
    private static int proxyRejectedResult = (((0 >>> 46) | (0 << (-46 + 1))) & (~0));
    private static int acceptedProxyResult = Integer.reverse(Integer.MIN_VALUE);
    private static int unverifiedResult = (((0 >>> 128) | (0 << (-128 + 1))) & (~0));
    private static int decodedCacheSize = Integer.reverse(1610612736);
    private static int encodedCacheSize = Integer.reverse(1610612736);
    private static int labelIndex = Integer.reverse(536870912);
    private static long labelKeyHigh = Long.reverse(8841988529514321820L);
    private static int maskSeed = (1996488705 >>> 213) | (1996488705 << -213);
    private static int attributeKeyIndex = Integer.reverse(-1610612736);
    private static long attributeKeyHigh = Long.reverse(8121412589135042460L);
    private static long attributeKeyLow = Long.reverse(720575940379279360L);
    /**
     * Delay before the constructor's verification check runs and may close the channel.
     */
    private static long proxyTimeoutMillis = Long.reverse(2148217022255726592L);
    /**
     * Assigned inside initEncodedStrings and XORed with a fixed constant to form the table's key.
     */
    private static long stringKeySeed;
    /**
     * Cache of plaintexts, indexed like encodedStrings; a null slot means that index has not been
     * decrypted yet.
     */
    private static String[] decodedStrings = new String[decodedCacheSize];
    /**
     * Base64 ciphertexts filled by initEncodedStrings and read by a(int, long).
     */
    private static String[] encodedStrings = new String[encodedCacheSize];

    static {
        // Must run first: decodeSourceLabel and decodeAttributeName end up reading encodedStrings,
        // which is empty until this fills it.
        initEncodedStrings();
        sourceLabel = decodeSourceLabel(labelIndex, labelKeyHigh);
        maskSeedCopy = maskSeed;
        proxyAttributeKey = AttributeKey.valueOf(decodeAttributeName(attributeKeyIndex, attributeKeyHigh ^ attributeKeyLow));
    }

    /**
     * Lombok generates these getters as overrides of the ChannelConnection accessors.
     */
    @Getter(onMethod = @__(@Override))
    ProtocolDirection connectionState;
    @Getter(onMethod = @__(@Override))
    private final Channel channel;
    @Getter(onMethod = @__(@Override))
    String label;
    @Getter(onMethod = @__(@Override))
    InetSocketAddress remoteAddress;
    @Getter
    private AddressRecord session;

    /**
     * The check is scheduled on the channel's own event loop, so it runs on the same thread as
     * this handler's callbacks and needs no locking against channelRead.
     */
    public ProxyProtocolHandler(Channel channel) {
        this.channel = channel;
        channel.eventLoop().schedule(() -> {
            // A channel that already closed needs no action.
            if (channel.isActive()) {
                VerificationHandler verificationHandler = channel.pipeline().get(VerificationHandler.class);
                // With no VerificationHandler in the pipeline the channel is left open.
                if (verificationHandler != null) {
                    VerificationState state = verificationHandler.getState();
                    // VERIFICATION and VERIFIED keep the connection; every other state falls
                    // through to the close below.
                    switch (state) {
                        case VERIFICATION:
                        case VERIFIED:
                            return;
                        default:
                            break;
                    }

                    channel.close();
                }
            }
        }, proxyTimeoutMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * session is still null when acceptSession was never given a valid record, so there is nothing
     * to release.
     */
    void releaseSession() {
        if (this.session != null) {
            this.session.release();
        }
    }

    /**
     * Sorts errors three ways: exact simple-class-name match, RuntimeException with a decoded
     * message prefix, and everything else. Each branch answers with the low bit of its own
     * constant. Comparing simple names matches a class of that name in any package.
     */
    private boolean isIgnorableError(Throwable throwable) {
        if (decodeClassName(classNameKeyIndex, classNameKeyHigh ^ classNameKeyLow).equals(throwable.getClass().getSimpleName())) {
            return (classNameErrorResult & 1) != 0;
        }

        if (throwable instanceof RuntimeException) {
            String message = throwable.getMessage();
            // The null check keeps getMessage from causing a NullPointerException;
            // RuntimeExceptions without a message take the default result below.
            if (message != null && message.startsWith(decodeMessagePrefix(runtimeMessageKeyA, messageKeyHigh ^ labelKeyLow)))
                return (runtimeErrorPrefixResult & 1) != 0;
            return (runtimeErrorDefaultResult & 1) != 0;
        }
        return (nonRuntimeErrorResult & 1) != 0;
    }

    /**
     * Hook consulted after the proxied source replaces the remote address; the answer comes from
     * proxyRejectedResult alone and the arguments are not read.
     */
    public boolean isProxyRejected(ChannelHandlerContext ctx, InetSocketAddress inetSocketAddress) {
        return (proxyRejectedResult & 1) != 0;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // Only the first read captures the socket's peer, so a later read cannot overwrite an
        // address already taken from a proxy header.
        if (remoteAddress == null) {
            remoteAddress = (InetSocketAddress) ctx.channel().remoteAddress();
            label = AddressFormatter.formatAddress(remoteAddress.getAddress());
        }

        if (Flags.isProxyProtocolEnabled() && msg instanceof HAProxyMessage) {
            // A header from an untrusted peer is not forwarded, so the connection keeps the socket
            // address and label.
            if (!Flags.isTrustedProxy(remoteAddress.getAddress())) {
                return;
            }

            HAProxyMessage proxyMessage = (HAProxyMessage) msg;
            HAProxyProxiedProtocol proxiedProtocol = proxyMessage.proxiedProtocol();

            // An UNKNOWN proxied protocol carries no usable source, so the socket address stays in
            // place.
            if (proxiedProtocol != HAProxyProxiedProtocol.UNKNOWN) {
                // The header's source address and port replace the socket peer, and the label is
                // rebuilt from it so later logging shows the real client.
                InetSocketAddress newRemote = new InetSocketAddress(proxyMessage.sourceAddress(), proxyMessage.sourcePort());
                this.remoteAddress = newRemote;
                label = AddressFormatter.formatAddress(newRemote.getAddress());

                // A rejected client's message is released and dropped here; nothing later in the
                // pipeline sees it.
                if (isProxyRejected(ctx, newRemote)) {
                    ReferenceCountUtil.release(proxyMessage);
                    return;
                }
            }
        }

        // Ordinary messages and accepted proxy headers both continue to the next inbound handler.
        super.channelRead(ctx, msg);
    }

    /**
     * Bootstrap for the string call sites: looks up a static method of this class by name and
     * descriptor and adapts it to the requested methodType. It wraps the result in a
     * MutableCallSite. Any failure becomes a RuntimeException whose message includes the requested
     * name and type.
     */
    private static Object createBootstrapSite(MethodHandles.Lookup lookup, String str, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(ProxyProtocolHandler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringCipherA2.decrypt("", (byte) 85, 65), ProxyProtocolHandler.class.getClassLoader())
            ).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(StringCipherG2.unscramble("", (byte) 85, 67) + str + MenuTextDecoder.decode("", (byte) 85, 66) + methodType.toString(), e);
        }
    }

    // Resolved reflectively by its name from the call-site bootstrap.
    private static String a(int a, long b) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Each caller passes its own b, so the key differs per call site even for the same table.
        long c = b ^ 0x50L ^ 0xB19678DF4573BF9DL;
        // Each index is decrypted at most once; later calls return the cached plaintext.
        if (decodedStrings[a] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            byte[] keyBytes;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyBytes = new byte[8];
            } catch (Exception e) {
                throw new RuntimeException(StringCipherB2.decrypt("", (byte) 48, 65));
            }
            // The key is unpacked big-endian: byte 0 is the top 8 bits, and for index i the shift
            // left by i*8 then unsigned right by 56 isolates the i-th byte. For example, c =
            // 0x0102030405060708 gives bytes 01 through 08.
            keyBytes[0] = (byte) (c >>> 56);
            for (int keyByteIndex = 1; keyByteIndex < 8; keyByteIndex++)
                keyBytes[keyByteIndex] = (byte) (c << (keyByteIndex * 8) >>> 56);
            // The key bytes are wrapped in a DESKeySpec, and an all-zero IV is used, so the
            // ciphertext alone and the key decide the output.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored string is Base64, decoded to raw bytes before decryption; the plaintext
            // is read as UTF-8.
            byte[] encoded = Base64.getDecoder().decode(encodedStrings[a]);
            decodedStrings[a] = new String(cipher.doFinal(encoded), StandardCharsets.UTF_8);
        }
        return decodedStrings[a];
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        // Errors classed as ignorable are logged and the channel closed here rather than passed
        // on; all others go to super, which forwards them to the next handler.
        if (isIgnorableError(cause)) {
            String causeMessage = cause.getMessage();
            // With a message, only prefix plus message is logged; without one, the throwable
            // itself is logged so its stack trace is kept.
            if (causeMessage != null) {
                Logger2.logMessage(decodeLogPrefix(logPrefixIndex, prefixKeyHigh ^ prefixKeyLow) + causeMessage, new Object[emptyArgCountF]);
            } else {
                Logger2.logException(decodeLogMessage(logMaskA & logMaskB, logKey), cause, new Object[emptyArgCount]);
            }

            // Closing follows logging in both branches, so an ignorable error always ends the
            // connection.
            ctx.close();
        } else {
            super.exceptionCaught(ctx, cause);
        }
    }

    @Override
    public boolean acceptSession(AddressRecord addressRecord) {
        // An invalid record is not stored, so session keeps whatever value it had before.
        if (addressRecord.isValid()) {
            session = addressRecord;
            return (acceptedProxyResult & 1) != 0;
        }

        return (unverifiedResult & 1) != 0;
    }

    // Fills the encoded string table used by the cached string decoder.
    private static void initEncodedStrings() {
        try {
            // Derived the same way as the key in a(int, long), but from this fixed seed.
            stringKeySeed = 4173116673423879438L;
            long key = stringKeySeed ^ 0xB19678DF4573BF9DL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int keyByteIndex = 1; keyByteIndex < 8; keyByteIndex++)
                keyBytes[keyByteIndex] = (byte) (key << (keyByteIndex * 8) >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With stageCount at 1 the loop runs only stage 0, which fills slots 0 to 5 of the
            // table.
            int stageCount = 1;
            for (int stage = 0; stage < stageCount; stage++) {
                switch (stage) {
                    case 0:
                        encodedStrings[0] = StringDecryptorD.unmask("", (byte) 40, 68);
                        encodedStrings[1] = StringDecryptorL.unscramble("", (byte) 40, 67);
                        encodedStrings[2] = StringCipherB2.reveal("", (byte) 40, 69);
                        encodedStrings[3] = ErrorMessageDecoder2.decrypt("", (byte) 40, 65);
                        encodedStrings[4] = StringCipherB.unscramble("", (byte) 40, 67);
                        encodedStrings[5] = StringCipherC2.unscramble("", (byte) 40, 67);
                        break;
                    case 1:
                        encodedStrings[0] = MethodDescriptorDecoder.reveal("", (byte) 40, 69);
                        encodedStrings[1] = StringCipherC.decode("", (byte) 40, 66);
                        encodedStrings[2] = StringCipherF.decrypt("", (byte) 40, 65);
                        encodedStrings[3] = StringCipherB2.decode("", (byte) 40, 66);
                        encodedStrings[4] = StringCipherB.restore("", (byte) 40, 70);
                        encodedStrings[5] = StringDecryptorL.decode("", (byte) 40, 66);
                        break;
                    case 2:
                        encodedStrings[0] = StringCipherB3.unmask("", (byte) 40, 68);
                        break;
                    case 4:
                        encodedStrings[0] = MessageDecoder.unscramble("", (byte) 40, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, propagates unchanged out of the static initializer.
            throw rethrow(thrown);
        }
    }

    /**
     * The unchecked cast lets a checked Throwable be thrown without declaring it. The
     * RuntimeException return type only lets callers write throw rethrow(...); the method never
     * returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 holds this site. The first call links it through bootstrapHandle and
     * CallSiteLinkage.site; a LinkageError is stored instead so every later call rethrows the same
     * error. The target is then called with exactly (int, long) returning String, matching
     * siteType. The other decode methods follow this pattern with their own cells.
     */
    private static String decodeSourceLabel(int str$index, long str$key) {
        final int i = 0;
        CallSiteLinkage holder = CallSiteLinkage.cells.get(i);
        if (holder == null) {
            try {
                holder = CallSiteLinkage.keep(i, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                holder = CallSiteLinkage.keep(i, null, error);
            }
        }
        try {
            // invokeExact requires the static argument and return types to match the site type
            // exactly, which is why the result is cast to String.
            return (String) ((CallSite) holder.get()).getTarget().invokeExact(str$index, str$key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 1 caches the bootstrap MethodHandle of bootstrapType. A ReflectiveOperationException is
     * turned into the matching LinkageError by failure, so lookup failures are stored and rethrown
     * like link failures.
     */
    private static MethodHandle bootstrapHandle() {
        final int i = 1;
        CallSiteLinkage holder = CallSiteLinkage.cells.get(i);
        if (holder == null) {
            try {
                holder = CallSiteLinkage.keep(i, MethodHandles.lookup().findStatic(ProxyProtocolHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                holder = CallSiteLinkage.keep(i, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                holder = CallSiteLinkage.keep(i, null, error);
            }
        }
        return (MethodHandle) holder.get();
    }

    /**
     * Signature of a call-site bootstrap: lookup, name and requested type in, a CallSite returned
     * as Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    /**
     * Type every decode site must have: (int index, long key) to String.
     */
    private static MethodType siteType() {
        Class<?>[] types = {int.class, long.class};
        return MethodType.methodType(String.class, types);
    }

    /**
     * Same linkage as decodeSourceLabel, using cell 2; called once at class load for the attribute
     * key name.
     */
    private static String decodeAttributeName(int str$index, long str$key) {
        final int i = 2;
        CallSiteLinkage holder = CallSiteLinkage.cells.get(i);
        if (holder == null) {
            try {
                holder = CallSiteLinkage.keep(i, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                holder = CallSiteLinkage.keep(i, null, error);
            }
        }
        try {
            return (String) ((CallSite) holder.get()).getTarget().invokeExact(str$index, str$key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same linkage as decodeSourceLabel, using cell 3; supplies the simple class name tested in
     * isIgnorableError.
     */
    private static String decodeClassName(int str$index, long str$key) {
        final int i = 3;
        CallSiteLinkage holder = CallSiteLinkage.cells.get(i);
        if (holder == null) {
            try {
                holder = CallSiteLinkage.keep(i, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                holder = CallSiteLinkage.keep(i, null, error);
            }
        }
        try {
            return (String) ((CallSite) holder.get()).getTarget().invokeExact(str$index, str$key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same linkage as decodeSourceLabel, using cell 4; supplies the message prefix tested in
     * isIgnorableError.
     */
    private static String decodeMessagePrefix(int str$index, long str$key) {
        final int i = 4;
        CallSiteLinkage holder = CallSiteLinkage.cells.get(i);
        if (holder == null) {
            try {
                holder = CallSiteLinkage.keep(i, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                holder = CallSiteLinkage.keep(i, null, error);
            }
        }
        try {
            return (String) ((CallSite) holder.get()).getTarget().invokeExact(str$index, str$key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same linkage as decodeSourceLabel, using cell 5; supplies the log prefix for errors that
     * carry a message.
     */
    private static String decodeLogPrefix(int str$index, long str$key) {
        final int i = 5;
        CallSiteLinkage holder = CallSiteLinkage.cells.get(i);
        if (holder == null) {
            try {
                holder = CallSiteLinkage.keep(i, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                holder = CallSiteLinkage.keep(i, null, error);
            }
        }
        try {
            return (String) ((CallSite) holder.get()).getTarget().invokeExact(str$index, str$key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same linkage as decodeSourceLabel, using cell 6; supplies the log text for errors without a
     * message.
     */
    private static String decodeLogMessage(int str$index, long str$key) {
        final int i = 6;
        CallSiteLinkage holder = CallSiteLinkage.cells.get(i);
        if (holder == null) {
            try {
                holder = CallSiteLinkage.keep(i, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                holder = CallSiteLinkage.keep(i, null, error);
            }
        }
        try {
            return (String) ((CallSite) holder.get()).getTarget().invokeExact(str$index, str$key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, one per cell; seven cells
     * cover indexes 0 to 6 used above.
     */
    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(7);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first holder win. A thread that loses the race reads
            // back the winner's holder, so every thread shares one call site per cell.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored failure is rethrown on every access, not just the first.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and demands a CallSite whose target type
         * equals arguments[2]. Errors pass through unchanged; any other throwable is wrapped in
         * BootstrapMethodError.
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
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup. Its result is
         * passed through an identity handle of type arguments[2], which casts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception type picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
         * IncompatibleClassChangeError, with the original cause or the exception itself as cause.
         */
        static LinkageError failure(ReflectiveOperationException roe) {
            if (roe.getCause() instanceof LinkageError) {
                return (LinkageError) roe.getCause();
            }
            LinkageError e = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException) {
                e = new IllegalAccessError(roe.getMessage());
            }
            if (roe instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(roe.getMessage());
            }
            if (roe instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(roe.getMessage());
            }
            e.initCause(roe.getCause() == null ? roe : roe.getCause());
            return e;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
