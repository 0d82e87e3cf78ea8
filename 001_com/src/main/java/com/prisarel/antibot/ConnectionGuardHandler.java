/*
 * A per-channel Netty inbound handler that guards a client connection and exposes it through
 * ConnectionHandle. The constructor schedules a one-shot check that closes the channel after a
 * delay unless the pipeline's ProtocolHandler has reached an accepted state. The first read
 * records the remote address. While AntiBotFilter reports attack mode, HAProxy headers are
 * inspected: those from disallowed addresses are dropped, and otherwise the proxied source address
 * replaces the socket address. Text constants come from lazily linked call sites (slots in
 * CallSiteCache) whose target, the static method a, decrypts and caches strings by index;
 * exceptionCaught relies on isHandledException for those strings.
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

public class ConnectionGuardHandler extends ChannelInboundHandlerAdapter implements ConnectionHandle{
    /**
     * Null until the first channelRead; afterwards it holds the socket peer, or the source taken
     * from an HAProxy header that named a known protocol.
     */
    InetSocketAddress remoteAddress;
    private static long proxyKeySeed;
    private static int otherExceptionResult;
    private static int exceptionNameIndex;
    private static long errorMessageSeed;
    private static long messagePrefixMask;
    private static int logPrefixIndex;
    public static final String PROTOCOL_NAME;
    private static int messagePrefixIndex;
    private static int encryptedSize;
    private final Channel channel;
    private static final int MARKER;
    private static int rejectedResult;
    /**
     * Formatted from remoteAddress by AddressFormatter and reassigned whenever remoteAddress
     * changes, so getName stays in step with it.
     */
    String addressString;
    private static int proxyKeyIndex;
    /**
     * Assigned only by isAllowed when the offered record is valid; an invalid record leaves the
     * previous value in place.
     */
    private ClientRecord session;
    private static int decryptedSize;
    private static int exceptionNameResult;
    /**
     * Per-index cache filled lazily by a; a slot stays null until its index is first requested,
     * and a reads encryptedStrings at that same index.
     */
    private static String[] decryptedStrings;
    private static long stringKey;
    PluginAccess profile;
    public static final AttributeKey<Boolean> PROXY_KEY;
    private static long protocolNameSeed;
    private static int errorMessageIndex;
    private static long exceptionNameSeed;
    private static long logPrefixSeed;
    private static int prefixMismatchResult;
    private static long messagePrefixSeed;
    private static String[] encryptedStrings;
    private static int trustedProxyResult;
    private static int protocolNameIndex;
    private static long errorMessageMask;
    private static int allowedResult;
    /**
     * Delay in milliseconds for the state check scheduled by the constructor.
     */
    private static long timeoutMillis = Long.reverse(2148217022255726592L);
    private static int markerValue;
    private static int prefixMatchResult;

    static {
        // Order matters here: the array sizes must be set before the arrays are allocated, and the
        // arrays before initStrings fills them.
        logPrefixIndex = 0 >>> 234 | 0 << -234;
        logPrefixSeed = Long.reverse(4841145269761614954L);
        errorMessageIndex = Integer.reverse(Integer.MIN_VALUE);
        errorMessageSeed = Long.reverse(-923462253272619926L);
        errorMessageMask = Long.reverse(-5764607523034234880L);
        exceptionNameIndex = Integer.reverse(1073741824);
        exceptionNameSeed = Long.reverse(4841145269761614954L);
        exceptionNameResult = Integer.reverse(Integer.MIN_VALUE);
        messagePrefixIndex = (384 >>> 231 | 384 << ~231 + 1) & ~0;
        messagePrefixSeed = Long.reverse(-923462253272619926L);
        messagePrefixMask = Long.reverse(-5764607523034234880L);
        prefixMatchResult = Integer.reverse(Integer.MIN_VALUE);
        prefixMismatchResult = Integer.reverse(0);
        otherExceptionResult = Integer.reverse(0);
        trustedProxyResult = Integer.reverse(0);
        allowedResult = Integer.reverse(Integer.MIN_VALUE);
        rejectedResult = Integer.reverse(0);
        decryptedSize = Integer.reverse(1610612736);
        encryptedSize = -1073741824 >>> 157 | -1073741824 << ~157 + 1;
        markerValue = Integer.reverse(500170752);
        protocolNameIndex = Integer.reverse(536870912);
        protocolNameSeed = Long.reverse(4841145269761614954L);
        proxyKeyIndex = Integer.reverse(-1610612736);
        proxyKeySeed = Long.reverse(4841145269761614954L);
        decryptedStrings = new String[decryptedSize];
        encryptedStrings = new String[encryptedSize];
        initStrings();
        MARKER = markerValue;
        // These two are resolved last because each call goes through a call site that ends in a,
        // which reads encryptedStrings and so needs initStrings to have run.
        PROTOCOL_NAME = decryptProtocolName(protocolNameIndex, protocolNameSeed);
        // Netty's AttributeKey.valueOf returns the key already registered under that name or
        // creates it, so every use of PROXY_KEY refers to the same attribute.
        PROXY_KEY = AttributeKey.valueOf(decryptProxyKeyName(proxyKeyIndex, proxyKeySeed));
    }

    // Looked up by name from the bootstrap method.
    private static String a(int code, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is XORed with two fixed constants to form the 64 bits used as key
        // material below.
        long derivedKey = key ^ 0xdL ^ 0x59da30e4b1a04345L;
        // Decryption happens only on the first request for an index; later calls return the cached
        // result.
        if (decryptedStrings[code] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            byte[] keyBytes;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is rethrown unchecked, so the caller
                // sees a RuntimeException rather than a checked exception.
                throw new RuntimeException(DescriptorStrings.reveal("", (byte) 56, 69));
            }
            // Splits derivedKey big-endian: shifting left by 8*i moves byte i to the top and >>>
            // 56 brings it down, so 0x0102030405060708 gives bytes 01, 02 up to 08.
            keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (derivedKey << (i * 8) >>> 56);
            }
            // The IV is eight zero bytes, and the DES key is built from the eight bytes computed
            // above.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, read as UTF-8 and kept in the cache
            // slot.
            decryptedStrings[code] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[code])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[code];
    }

    @Override
    public String getName() {
        return addressString;
    }

    public ClientRecord getSession() {
        return session;
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    /**
     * Returns a MutableCallSite whose target is a static method of this class, adapted by asType
     * to the type requested. Its parameters match bootstrapType, so CallSiteCache.site can invoke
     * it with (lookup, name, type).
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ConnectionGuardHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedTextA.unmask("", (byte) 42, 67), ConnectionGuardHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The failure message carries the requested name and type, and the original exception
            // is attached as the cause.
            throw new RuntimeException(EncodedTextH.decipher("", (byte) 42, 66) + name + StringDecoderAlpha.unmask("", (byte) 42, 67) + type.toString(), e);
        }
    }

    /**
     * The answer comes only from the static flag trustedProxyResult; neither argument is read.
     */
    public boolean isTrustedProxy(ChannelHandlerContext ctx, InetSocketAddress address) {
        return (trustedProxyResult != 0);
    }

    @Override
    public boolean isAllowed(ClientRecord session) {
        boolean result;
        if (session.isValid()){
            this.session = session;
            result = (allowedResult != 0);
        }else {
            result = (rejectedResult != 0);
        }
        return result;
    }

    /**
     * The scheduled task runs once on the channel's event loop after timeoutMillis. It acts only
     * if the channel is still active and the pipeline still holds a ProtocolHandler; with no
     * ProtocolHandler the channel is left open.
     */
    public ConnectionGuardHandler(Channel channel) {
        this.channel = channel;
        channel.eventLoop().schedule(() -> {
            if (channel.isActive()) {
                ProtocolHandler protocol = channel.pipeline().get(ProtocolHandler.class);
                if (protocol != null) {
                    // StateSwitchMap maps the state's ordinal to a case number. States mapped to 1
                    // or 2 keep the connection; any other state, including unmapped ones, closes
                    // the channel.
                    switch (StateSwitchMap.$SwitchMap$com$prisarel$antibot$ConnectionState[protocol.getState().ordinal()]) {
                        case 1 -> {
                        }
                        case 2 -> {
                        }
                        default -> channel.close();
                    }
                }
            }
        }, timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Does nothing until isAllowed has accepted a valid record.
     */
    void resetSession() {
        if (session != null) {
            session.reset();
        }
    }

    /**
     * Decides whether exceptionCaught logs and closes or forwards. The simple class name is
     * compared exactly, so subclasses do not match. That test runs first, so a RuntimeException
     * with the matching name takes its flag instead of the prefix test.
     */
    private boolean isHandledException(Throwable cause) {
        boolean result;
        if (decryptExceptionName(exceptionNameIndex, exceptionNameSeed).equals(cause.getClass().getSimpleName())) {
            result = (exceptionNameResult != 0);
        } else if (cause instanceof RuntimeException ex){
            String message = ex.getMessage();
            // A null message counts as a prefix mismatch. Only bit 0 of the chosen flag affects
            // the result.
            result = (message != null && message.startsWith(decryptMessagePrefix(messagePrefixIndex, messagePrefixSeed ^ messagePrefixMask)))
                    ? (prefixMatchResult & 1) != 0
                    : (prefixMismatchResult & 1) != 0;
        }else {
            result = (otherExceptionResult != 0);
        }
        return result;
    }

    /**
     * Builds a cipher from stringKey the same way a does, then fills encryptedStrings through the
     * switch. Any throwable is rethrown unchecked, which makes the static initializer and thus
     * class loading fail.
     */
    private static void initStrings() {
        try {
            stringKey = 6207135065832223951L;
            long localKey = stringKey ^ 0x59da30e4b1a04345L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (localKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (localKey << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        // The slots filled here are the ones a later decrypts by index.
                        encryptedStrings[0] = EncodedTextE.decode("", (byte) 18, 65);
                        encryptedStrings[1] = DescriptorStrings.decipher("", (byte) 18, 66);
                        encryptedStrings[2] = EncodedTextO.decipher("", (byte) 18, 66);
                        encryptedStrings[3] = ProtocolStrings.decode("", (byte) 18, 65);
                        encryptedStrings[4] = ReasonMessages.reveal("", (byte) 18, 69);
                        encryptedStrings[5] = EncodedTextE.reveal("", (byte) 18, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = MessageBundleSeven.decode("", (byte) 18, 65);
                        encryptedStrings[1] = StringDecrypterC.decipher("", (byte) 18, 66);
                        encryptedStrings[2] = ReasonMessages.unscramble("", (byte) 18, 68);
                        encryptedStrings[3] = EncodedTextM.restore("", (byte) 18, 70);
                        encryptedStrings[4] = EncodedTextO.unscramble("", (byte) 18, 68);
                        encryptedStrings[5] = EncodedTextH.restore("", (byte) 18, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = CipherStrings.unmask("", (byte) 18, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = ButtonText.reveal("", (byte) 18, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow throws the original throwable itself, keeping its type, while the method's
            // signature still satisfies the compiler.
            throw rethrow(thrown);
        }
    }

    @Override
    public PluginAccess getProfile() {
        return profile;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        if (isHandledException(cause)) {
            String message = cause.getMessage();
            if (message != null) {
                Logger2.print(decryptLogPrefix(logPrefixIndex, logPrefixSeed) + message);
            } else {
                Logger2.printError(decryptErrorMessage(errorMessageIndex, errorMessageSeed ^ errorMessageMask), cause);
            }
            ctx.close();
        } else {
            super.exceptionCaught(ctx, cause);
        }
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // The address is captured once, on the first message read, whatever the message type.
        if (remoteAddress == null) {
            remoteAddress = (InetSocketAddress) ctx.channel().remoteAddress();
            addressString = AddressFormatter.formatAddress(remoteAddress.getAddress());
        }
        // Outside attack mode, and for non-HAProxy messages, nothing below runs and the message is
        // forwarded as is.
        if (AntiBotFilter.isAttackMode() && msg instanceof HAProxyMessage message) {
            if (!AntiBotFilter.isAllowedAddress(remoteAddress.getAddress())) {
                // A header arriving from an address that AntiBotFilter does not allow stops here
                // and is not passed on.
                return;
            }
            // A header whose protocol is UNKNOWN carries no usable source, so the socket address
            // is kept and the header is forwarded.
            if (message.proxiedProtocol() != HAProxyProxiedProtocol.UNKNOWN) {
                InetSocketAddress proxiedAddress = new InetSocketAddress(message.sourceAddress(), message.sourcePort());
                remoteAddress = proxiedAddress;
                addressString = AddressFormatter.formatAddress(proxiedAddress.getAddress());
                // When the proxied address is accepted, this handler consumes the header, releases
                // its reference and does not forward it.
                if (isTrustedProxy(ctx, proxiedAddress)) {
                    ReferenceCountUtil.release(message);
                    return;
                }
            }
        }
        super.channelRead(ctx, msg);
    }

    @Override
    public Channel getChannel() {
        return channel;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links call-site slot 0 on first use. A LinkageError is cached too, so every later call
     * rethrows the same error instead of retrying. invokeExact needs the exact type (int,
     * long)String, which stringSiteType supplies.
     */
    private static String decryptProtocolName(int seed, long key) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(0);
        if (callSiteCache == null) {
            try {
                // keep uses compareAndSet, so when two threads race, the first stored entry wins
                // and both use it.
                callSiteCache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                callSiteCache = CallSiteCache.keep(0, null, ex);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable ex) {
            // pass rethrows the failure unchanged and unchecked.
            throw CallSiteCache.pass(ex);
        }
    }

    /**
     * Caches its handle in slot 1. A ReflectiveOperationException is converted by failure into a
     * LinkageError, so it can be cached and rethrown like the other slots.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(1);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ConnectionGuardHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                callSiteCache = CallSiteCache.keep(1, null, CallSiteCache.failure(ex));
            } catch (LinkageError ex) {
                callSiteCache = CallSiteCache.keep(1, null, ex);
            }
        }
        return (MethodHandle) callSiteCache.get();
    }

    /**
     * Describes (Lookup, String, MethodType)Object, the parameter shape that bootstrap has.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Describes (int, long)String, the shape of a and of every decrypt helper here.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy linking as decryptProtocolName, using slot 2.
     */
    private static String decryptProxyKeyName(int seed, long key) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(2);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                callSiteCache = CallSiteCache.keep(2, null, ex);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable ex) {
            throw CallSiteCache.pass(ex);
        }
    }

    /**
     * Same pattern, using slot 3; isHandledException calls it for every exception.
     */
    private static String decryptExceptionName(int seed, long key) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(3);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                callSiteCache = CallSiteCache.keep(3, null, ex);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable ex) {
            throw CallSiteCache.pass(ex);
        }
    }

    /**
     * Same pattern, using slot 4.
     */
    private static String decryptMessagePrefix(int seed, long key) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(4);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                callSiteCache = CallSiteCache.keep(4, null, ex);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable ex) {
            throw CallSiteCache.pass(ex);
        }
    }

    /**
     * Same pattern, using slot 5; it supplies the prefix for logged messages.
     */
    private static String decryptLogPrefix(int seed, long key) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(5);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                callSiteCache = CallSiteCache.keep(5, null, ex);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable ex) {
            throw CallSiteCache.pass(ex);
        }
    }

    /**
     * Same pattern, using slot 6.
     */
    private static String decryptErrorMessage(int seed, long key) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(6);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                callSiteCache = CallSiteCache.keep(6, null, ex);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable ex) {
            throw CallSiteCache.pass(ex);
        }
    }

    /**
     * Holds, per slot, either a linked value or the LinkageError raised while linking it. Slots 0
     * to 6 are all used: one per decrypt helper and slot 1 for the bootstrap handle.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;
        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallSiteCache keep(int site, Object value, LinkageError error) {
            // Only the first entry stored for a slot is kept; the returned entry may come from
            // another thread.
            cells.compareAndSet(site, null, new CallSiteCache(value, error));
            return cells.get(site);
        }
        Object get() {
            // A stored error is thrown on each call, so a failed link keeps failing the same way.
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * Invokes the bootstrap handle with (lookup, name, type), requires a CallSite back, and
         * requires its target type to equal the requested type in args[2]. Errors pass through
         * unchanged; other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object callSite = handle.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }
        /**
         * Requires the handle to take at least two parameters with a Lookup first. The handle's
         * result is passed through an identity handle of the class in args[2], which casts it to
         * that class.
         */
        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }
        /**
         * A LinkageError cause is returned as is. Otherwise IncompatibleClassChangeError is the
         * default, replaced by the specific error matching the exception type; the cause is the
         * original cause, or the exception itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * Throws its argument unchecked; the declared return type only lets callers write throw in
         * front of the call.
         */
        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }
    }
}
