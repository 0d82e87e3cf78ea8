/*
 * Guards one Netty channel per instance: it records the peer address, can replace it with the
 * source named in an HAProxy header from a trusted proxy, and closes the channel after a fixed
 * delay unless a ConnectionStateHandler further down the pipeline reports BAD_IP or CONNECTED.
 * Exceptions whose class name or message prefix matches decoded text are logged and close the
 * channel; all others go on down the pipeline. Its string constants are built in the static
 * initializer. That initializer fills a table of Base64 entries, and each entry is decrypted on
 * first use through a MutableCallSite linked to the static method a. The Linkage cells cache those
 * call sites, so linking happens at most once per cell even when threads race.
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

/**
 * Works as a Netty inbound handler and also as a ConnectionHandler2, which lets other code read
 * the address, session, channel and settings gathered here.
 */
public class ConnectionGuardHandler extends ChannelInboundHandlerAdapter implements ConnectionHandler2 {

    /**
     * Set once in the static initializer from table entry labelIndex.
     */
    public static final String decodedLabel;
    /**
     * Netty's AttributeKey.valueOf returns the same key for the same name, so every instance
     * shares this one key.
     */
    public static final AttributeKey<Boolean> proxyAttributeKey;
    /**
     * Delay, in milliseconds, before the constructor's scheduled state check runs.
     */
    private static long proxyTimeoutMillis = Long.reverse(2148217022255726592L);
    private static int baseDelay, attributeNameIndex;
    private static final int defaultDelay;
    private static long labelKey, labelMask, attributeNameKey, attributeNameMask;

    private static int ignoredClassIndex, ignoredClassResult, defaultIgnoreResult;
    private static long keySeed, exceptionPrefixKey, exceptionPrefixMask, exceptionLogKey, exceptionLogMask, ignoredClassKey;
    private static int exceptionArgumentCount, exceptionLogArgumentCount, acceptResult;
    private static int prefixMismatchResult, proxyAllowedResult;
    private static int labelIndex, encodedTableSize;
    private static int exceptionPrefixIndex, exceptionLogIndex;
    private static long exceptionKeyHigh;
    private static int sessionRejectFlag, prefixIndex, prefixIndexMask, prefixMatchResult, stringTableSize;
    private static long prefixKey;
    /**
     * Holds decrypted strings by table index; it stays null until method a first decrypts that
     * index.
     */
    private static String[] decryptCache;
    /**
     * Holds the Base64 ciphertext for each index. Method a reads it, so an index must be valid in
     * both arrays.
     */
    private static String[] decryptedStrings;

    static {
        exceptionPrefixIndex = 0 >>> 49 | 0 << ~49 + 1;
        exceptionPrefixKey = Long.reverse(1104257414958102814L);
        exceptionPrefixMask = Long.reverse(1729382256910270464L);
        exceptionArgumentCount = 0 >>> 142 | 0 << -142;
        exceptionLogIndex = Integer.reverse(Integer.MIN_VALUE);
        exceptionLogKey = Long.reverse(1104257414958102814L);
        exceptionLogMask = Long.reverse(1729382256910270464L);
        exceptionLogArgumentCount = 0 >>> 190 | 0 << -190;
        ignoredClassIndex = (Integer.MIN_VALUE >>> 254 | Integer.MIN_VALUE << -254) & ~0;
        ignoredClassKey = Long.reverse(1104257414958102814L);
        exceptionKeyHigh = Long.reverse(1729382256910270464L);
        ignoredClassResult = Integer.reverse(Integer.MIN_VALUE);
        prefixIndex = (50331648 >>> 24 | 50331648 << -24) & ~0;
        prefixIndexMask = Integer.reverse(-1);
        prefixKey = Long.reverse(1680718167261526302L);
        prefixMatchResult = (262144 >>> 242 | 262144 << -242) & ~0;
        prefixMismatchResult = (0 >>> 67 | 0 << ~67 + 1) & ~0;
        defaultIgnoreResult = Integer.reverse(0);
        proxyAllowedResult = 0 >>> 7 | 0 << ~7 + 1;
        acceptResult = Integer.reverse(Integer.MIN_VALUE);
        sessionRejectFlag = (0 >>> 159 | 0 << ~159 + 1) & ~0;
        stringTableSize = 98304 >>> 78 | 98304 << -78;
        encodedTableSize = Integer.reverse(1610612736);
        labelIndex = (2 >>> 95 | 2 << -95) & ~0;
        labelKey = Long.reverse(1104257414958102814L);
        labelMask = Long.reverse(1729382256910270464L);
        baseDelay = -1149239296 >>> 116 | -1149239296 << -116;
        attributeNameIndex = Integer.reverse(-1610612736);
        attributeNameKey = Long.reverse(1104257414958102814L);
        attributeNameMask = Long.reverse(1729382256910270464L);
        // Both arrays need the sizes assigned just above, and must exist before initStringTable
        // writes into decryptedStrings.
        decryptCache = new String[stringTableSize];
        decryptedStrings = new String[encodedTableSize];
        // Must run before the two decode calls below, because they reach method a, which reads
        // decryptedStrings.
        initStringTable();
        decodedLabel = decodeLabel(labelIndex, labelKey ^ labelMask);
        defaultDelay = baseDelay;
        proxyAttributeKey = AttributeKey.valueOf(decodeAttributeName(attributeNameIndex, attributeNameKey ^ attributeNameMask));
    }

    private final Channel channel;
    /**
     * Stays null until shouldBlock sees a blocked tracker; releaseSession and getSession depend on
     * it.
     */
    private ConnectionTracker session;
    /**
     * Package-private; getServerSettings returns it as-is.
     */
    PacketContext checkResult;
    /**
     * Filled on the first channelRead, and may later be replaced by the source address from a
     * proxy header.
     */
    InetSocketAddress remoteAddress;
    String addressString;

    /**
     * The check runs once on the channel's own event loop, so it never runs at the same time as
     * this handler's read callbacks.
     */
    public ConnectionGuardHandler(Channel channel) {
        this.channel = channel;
        channel.eventLoop().schedule(() -> {
            // If the channel is already inactive, or has no ConnectionStateHandler, nothing is
            // done.
            if (channel.isActive()) {
                ConnectionStateHandler holder = channel.pipeline().get(ConnectionStateHandler.class);
                if (holder != null) {
                    switch (holder.getState()) {
                        // Any state other than BAD_IP and CONNECTED closes the channel. The order
                        // of the cases does not matter in a Java switch.
                        default -> channel.close();
                        case BAD_IP -> {
                        }
                        case CONNECTED -> {
                        }
                    }
                }
            }
        }, proxyTimeoutMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    @Override
    public boolean shouldBlock(ConnectionTracker session) {
        if (session.isBlocked()) {
            this.session = session;
            return acceptResult != 0;
        }
        return sessionRejectFlag != 0;
    }

    /**
     * Does nothing until shouldBlock has kept a session.
     */
    void releaseSession() {
        if (session != null) {
            session.updateFlag();
        }
    }

    @Override
    public String getDisplayName() {
        return addressString;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // The address is read only once, on the first message. Later reads keep this value unless
        // a proxy header replaces it.
        if (remoteAddress == null) {
            remoteAddress = (InetSocketAddress) ctx.channel().remoteAddress();
            addressString = IpAddressFormatter.format(remoteAddress.getAddress());
        }

        // Proxy headers are acted on only when the filter enables them. Otherwise an
        // HAProxyMessage passes down like any other message.
        if (ConnectionFilter.isProxyProtocolEnabled() && msg instanceof HAProxyMessage) {
            // A header from a peer that is not a trusted proxy is dropped here and is not passed
            // further down.
            if (!ConnectionFilter.isTrustedProxy(remoteAddress.getAddress())) {
                return;
            }

            HAProxyMessage proxyMessage = (HAProxyMessage) msg;
            // An UNKNOWN protocol header has no usable source, so the socket address stays and the
            // message is forwarded.
            if (proxyMessage.proxiedProtocol() != HAProxyProxiedProtocol.UNKNOWN) {
                remoteAddress = new InetSocketAddress(proxyMessage.sourceAddress(), proxyMessage.sourcePort());
                addressString = IpAddressFormatter.format(remoteAddress.getAddress());

                // When allowed, the header is released and consumed here. Otherwise it falls
                // through to the next handler with the new address already stored.
                if (isProxyAllowed(ctx, remoteAddress)) {
                    ReferenceCountUtil.release(proxyMessage);
                    return;
                }
            }
        }

        super.channelRead(ctx, msg);
    }

    /**
     * Both arguments are ignored; the answer comes only from the static proxyAllowedResult.
     */
    public boolean isProxyAllowed(ChannelHandlerContext ctx, InetSocketAddress address) {
        return proxyAllowedResult != 0;
    }

    /**
     * Checks in this order: the exact simple class name (a subclass does not match), then the
     * message prefix for RuntimeExceptions, then a default. Each result comes from a static int.
     */
    private boolean isIgnoredException(Throwable cause) {
        if (decodeErrorClassName(ignoredClassIndex, ignoredClassKey ^ exceptionKeyHigh).equals(cause.getClass().getSimpleName())) {
            return ignoredClassResult != 0;
        } else if (cause instanceof RuntimeException) {
            String message = cause.getMessage();
            // A null message counts as a mismatch. Only bit 0 of the chosen int decides the
            // result, so for example 3 gives true and 2 gives false.
            return message != null && message.startsWith(decodePrefix(prefixIndex & prefixIndexMask, prefixKey)) ? (prefixMatchResult & 1) != 0 : (prefixMismatchResult & 1) != 0;
        }
        return defaultIgnoreResult != 0;
    }

    public ConnectionTracker getSession() {
        return session;
    }

    @Override
    public PacketContext getServerSettings() {
        return checkResult;
    }

    @Override
    public Channel getChannel() {
        return channel;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        if (isIgnoredException(cause)) {
            String message = cause.getMessage();
            // Without a message, logException is used so that the throwable itself is still
            // recorded.
            if (message != null) {
                Logger2.log(decodeLogPrefix(exceptionPrefixIndex, exceptionPrefixKey ^ exceptionPrefixMask) + message, new Object[exceptionArgumentCount]);
            } else {
                Logger2.logException(decodeLogMessage(exceptionLogIndex, exceptionLogKey ^ exceptionLogMask), cause, new Object[exceptionLogArgumentCount]);
            }
            ctx.close();
        } else {
            super.exceptionCaught(ctx, cause);
        }
    }

    /**
     * Turns keySeed into an 8-byte key, sets a cipher to mode 2 (Cipher.DECRYPT_MODE) with a zero
     * IV, then fills decryptedStrings.
     */
    private static void initStringTable() {
        try {
            keySeed = 8691055530224438000L;
            long key = keySeed ^ 0x9e67de883724669cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The long is split big-endian. For example, 0x0102030405060708 becomes the bytes 01,
            // 02 up to 08.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                // Shifting left by 8*index and then right by 56 isolates one byte. For index 1
                // that is bits 55 down to 48.
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With rounds at 1 the loop runs once, so case 0 fills indexes 0 to 5.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        decryptedStrings[0] = StringVault.reveal("", (byte) 1, 69);
                        decryptedStrings[1] = StringArchive.decode("", (byte) 1, 66);
                        decryptedStrings[2] = StringLedger.reveal("", (byte) 1, 69);
                        decryptedStrings[3] = StringRegistry.decode("", (byte) 1, 66);
                        decryptedStrings[4] = StringCatalog.unmask("", (byte) 1, 67);
                        decryptedStrings[5] = StringDepot.unmask("", (byte) 1, 67);
                        break;
                    case 1:
                        decryptedStrings[0] = StringReserve.unmask("", (byte) 1, 67);
                        decryptedStrings[1] = StringBank.unmask("", (byte) 1, 67);
                        decryptedStrings[2] = StringStore.reveal("", (byte) 1, 69);
                        decryptedStrings[3] = StringLibrary.decode("", (byte) 1, 66);
                        decryptedStrings[4] = StringLibrary.unmask("", (byte) 1, 67);
                        decryptedStrings[5] = StringCollection.decode("", (byte) 1, 66);
                        break;
                    case 2:
                        decryptedStrings[0] = StringRepository.unpack("", (byte) 1, 68);
                        break;
                    case 4:
                        decryptedStrings[0] = StringIndex.reveal("", (byte) 1, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets a checked exception escape the static initializer unwrapped, so class
            // initialization fails with the original throwable.
            throw rethrow(thrown);
        }
    }

    // Bootstrap for the string call sites; links them to the static method named "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The handle is adapted with asType to the requested call-site type. On failure, the
        // call-site name and type are added to the error message.
        try {
            return new MutableCallSite(lookup.findStatic(ConnectionGuardHandler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringCatalog.unpack("",
                    (byte) 5, 68), ConnectionGuardHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringRepository.unmask("",
                    (byte) 5, 67) + name + StringCatalog.reveal("", (byte) 5, 69) + type.toString(), e);
        }
    }

    // Decrypts the table entry at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The call-site key is XORed with two fixed constants before it is expanded into key
        // bytes.
        long derivedKey = key ^ 0x18L ^ 0x9e67de883724669cL;
        // Decryption and the Base64 decode happen only on the first request for an index. Later
        // calls return the cached string.
        if (decryptCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringTable.reveal("",
                        (byte) 94, 69));
            }
            // Splits the key into bytes in the same big-endian way as initStringTable.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (derivedKey << position * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, decrypted, and read as UTF-8.
            decryptCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(decryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptCache[index];
    }

    /**
     * Uses a generic cast so that any Throwable can be thrown without being declared. The
     * RuntimeException return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses cell 0. The first call links a call site through bootstrapHandle and stores either the
     * site or the LinkageError. Later calls reuse that result, so a stored error is thrown again
     * on every call.
     */
    private static String decodeLabel(int id, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int, long)String, which is why siteType is passed
            // when linking.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 1. A ReflectiveOperationException from the lookup is turned into a LinkageError by
     * failure, so every caller sees the same kind of error.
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
     * Matches the bootstrap signature (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Matches the signature of method a: (int, long) returning String.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern as decodeLabel, but in cell 2.
     */
    private static String decodeAttributeName(int id, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern in cell 3; its result is compared with exception class names.
     */
    private static String decodeErrorClassName(int id, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern in cell 4; its result is used as the RuntimeException message prefix.
     */
    private static String decodePrefix(int id, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern in cell 5; its result goes in front of logged exception messages.
     */
    private static String decodeLogPrefix(int id, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern in cell 6; its result is the text logged with exceptions that have no message.
     */
    private static String decodeLogMessage(int id, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, cached per cell.
    private static final class Linkage {
        /**
         * Seven cells: 0 and 2 to 6 hold decoder call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer win. The method returns whatever is stored, so
         * racing threads all use one result.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A failed link is stored and thrown again on each use, not retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Checks that the bootstrap produced a CallSite whose target type equals arguments[2], the
         * requested MethodType. Errors pass through unchanged; other throwables are wrapped in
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
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires at least two parameters with a Lookup first. It passes the bootstrap result
         * through an identity handle of the class in arguments[2], which casts it to that class.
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
         * Maps a reflective exception to the matching LinkageError, for example
         * NoSuchMethodException to NoSuchMethodError. Other kinds become
         * IncompatibleClassChangeError. A cause that is already a LinkageError is returned as-is.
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
            // Keeps the deepest cause available: the exception's own cause if it has one,
            // otherwise the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used by the decoder methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
