/*
 * Guards one inbound Netty channel: it records the client's address, accepts HAProxy headers only
 * from allowed proxies, and closes the connection after a fixed delay if the login has not gone
 * far enough. On the first read, channelRead resolves the socket address and its formatted label.
 * If proxy protocol is on, a header from an allowed proxy replaces them with the proxied source
 * address. exceptionCaught uses shouldLog to pick between logging and closing the channel or
 * passing the error on. Literal text is kept as encrypted entries: initTables fills them, method a
 * decrypts and caches them, and the decodeX helpers reach a through lazily linked call sites held
 * in CallSiteLinkage.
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
 * One instance belongs to one channel. remoteAddress, remoteIp and clientLink are per connection,
 * while every static field is shared and is set once in the static initializer.
 */
public class ConnectionGuardHandler extends ChannelInboundHandlerAdapter implements ClientConnection {
    private static int textKeyA, tableCapacity;

    /**
     * These field initializers run before the static block below, because they come first in the
     * text.
     */
    private static int errorTagIndex, textIndexC = Integer.reverse(0), textIndexD;

    private static long errorNameKey, closeDelayMillis = Long.reverse(2148217022255726592L);

    public static final String HEADER_TEXT;

    private static long textKeyD;

    private static int textIndexB, cacheCount;

    private static int cipherFlag, textIndexA;

    private static long textKeyF, textKeyB;

    private static long textKeyH;

    private static long textKeyE;

    private static int errorFlag;

    private static long textKeyG, textKeyC;

    /**
     * Holds decrypted strings by table index. A slot stays null until method a decrypts that entry
     * once, and later calls reuse it.
     */
    private static String[] decodedCache;

    private static int ignoreFlag;

    private static int unknownFlag;

    private static int rejectFlag;

    private static int acceptFlag;

    private static int declineFlag;

    private static int encodedCount;

    /**
     * Encrypted, Base64-encoded entries. initTables writes slots 0 to 5, so the array needs at
     * least six slots.
     */
    private static String[] encodedTable;

    private static long tableSeed;

    public static final AttributeKey<Boolean> VALIDATED_KEY;

    private static final int TABLE_SIZE;

    /**
     * This class never assigns the field, so getInfo returns null unless other code in the package
     * sets it.
     */
    PacketContext verdict;

    /**
     * Stays null until bindSession succeeds. resetSession checks for null for this reason.
     */
    private AntiBotSession clientLink;

    private final Channel channel;

    static {
        textKeyD = Long.reverse(-4237932832787818899L);
        errorTagIndex = Integer.reverse(Integer.MIN_VALUE);
        textKeyH = Long.reverse(-4237932832787818899L);
        textIndexD = Integer.reverse(1073741824);
        errorNameKey = Long.reverse(-4237932832787818899L);
        errorFlag = Integer.reverse(Integer.MIN_VALUE);
        textIndexB = Integer.reverse(-1073741824);
        textKeyE = Long.reverse(-4237932832787818899L);
        cipherFlag = 256 >>> 168 | 256 << ~168 + 1;
        ignoreFlag = Integer.reverse(0);
        unknownFlag = (0 >>> 208 | 0 << -208) & ~0;
        rejectFlag = Integer.reverse(0);
        acceptFlag = 134217728 >>> 27 | 134217728 << -27;
        declineFlag = 0 >>> 126 | 0 << -126;
        cacheCount = (12288 >>> 43 | 12288 << ~43 + 1) & ~0;
        encodedCount = Integer.reverse(1610612736);
        textIndexA = (1024 >>> 232 | 1024 << -232) & ~0;
        textKeyF = Long.reverse(2247250630625695341L);
        textKeyB = Long.reverse(-2738188573441261568L);
        tableCapacity = (12000 >>> 130 | 12000 << ~130 + 1) & ~0;
        textKeyA = -2147483646 >>> 95 | -2147483646 << ~95 + 1;
        textKeyG = Long.reverse(2247250630625695341L);
        textKeyC = Long.reverse(-2738188573441261568L);
        // Both arrays have to exist before initTables and the decode calls below, or those calls
        // would throw NullPointerException.
        decodedCache = new String[cacheCount];
        encodedTable = new String[encodedCount];
        // The table must be filled before HEADER_TEXT and VALIDATED_KEY are decoded, because
        // decoding reads encodedTable.
        initTables();
        // Each key argument is the XOR of two stored longs. Method a applies two more XOR
        // constants before it builds the cipher key.
        HEADER_TEXT = decodeHeader(textIndexA, textKeyF ^ textKeyB);
        TABLE_SIZE = tableCapacity;
        // AttributeKey.valueOf returns the same key for the same name across the JVM, so other
        // handlers using that name share this attribute.
        VALIDATED_KEY = AttributeKey.valueOf(decodeValidatedKey(textKeyA, textKeyG ^ textKeyC));
    }

    @Override
    public PacketContext getInfo() {
        return verdict;
    }

    /**
     * Set lazily on the first read. A trusted HAProxy header can later replace it with the proxied
     * source.
     */
    InetSocketAddress remoteAddress;

    String remoteIp;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        // The handler resolves the peer once, on the first message, so any later proxy header
        // overwrites this value rather than being overwritten by it.
        if (this.remoteAddress == null) {
            this.remoteAddress = ((InetSocketAddress) ctx.channel().remoteAddress());
            this.remoteIp = EncryptedStrings2.formatAddress(this.remoteAddress.getAddress());
        }
        // The header is honoured only when proxy protocol is switched on. Otherwise an
        // HAProxyMessage goes downstream like any other message.
        if (AddressRules.isProxyProtocolEnabled() && msg instanceof HAProxyMessage) {
            // A header from a peer outside the trusted proxy set is dropped here and never
            // forwarded to later handlers.
            if (!AddressRules.isTrustedProxy(this.remoteAddress.getAddress())) {
                return;
            }
            HAProxyMessage proxyMsg = (HAProxyMessage) msg;
            // An UNKNOWN proxied protocol has no usable source address, so the socket address
            // stays in place. The header is still passed on below.
            if (proxyMsg.proxiedProtocol() != HAProxyProxiedProtocol.UNKNOWN) {
                this.remoteAddress = new InetSocketAddress(proxyMsg.sourceAddress(), proxyMsg.sourcePort());
                this.remoteIp = EncryptedStrings2.formatAddress(this.remoteAddress.getAddress());
                // When the check says reject, the handler releases the message itself, because it
                // is not forwarded to anyone who would release it.
                if (isRejectedProxy(ctx, this.remoteAddress)) {
                    ReferenceCountUtil.release(proxyMsg);
                    return;
                }
            }
        }
        // Anything not consumed above goes to the next inbound handler. This includes plain
        // packets and accepted proxy headers.
        super.channelRead(ctx, msg);
    }

    public boolean isRejectedProxy(ChannelHandlerContext channelHandlerContext, InetSocketAddress socketAddress) {
        // Ignores both arguments. The result depends only on rejectFlag, a static value fixed at
        // class load.
        return rejectFlag != 0;
    }

    @Override
    public boolean bindSession(AntiBotSession linkedSession) {
        // The session is stored only when tryFlag succeeds. If it fails, clientLink keeps its
        // earlier value and the decline result is returned.
        if (linkedSession.tryFlag()) {
            this.clientLink = linkedSession;
            return acceptFlag != 0;
        }
        return declineFlag != 0;
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method of this class by a name built from a byte array and a type
            // parsed from a decoded descriptor. It adapts the handle to the requested type and
            // wraps it in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(ConnectionGuardHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderC3.load("", (byte) 6, 70), ConnectionGuardHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes an unchecked error whose message includes
            // the requested name and type.
            throw new RuntimeException(ConfigStringDecoder.decode("", (byte) 6, 66) + name + ChannelDecoder.resolve("", (byte) 6, 68) + type.toString(), e);
        }
    }

    // Looked up by name from the bootstrap method; decrypts and caches an entry of the encoded table
    private static String a(int index, long rawKey) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Two fixed constants are XORed into the caller's key, so the effective DES key is never
        // the raw argument.
        long key = rawKey ^ 0x5bL ^ 0x1cf27e63b39f157aL;
        // Decryption runs only on a cache miss. Later calls with the same index return the stored
        // string, whatever key they pass.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringCipherD.resolve("", (byte) 3, 68));
            }
            // Splits the 64-bit key into eight big-endian bytes. For example, a key of
            // 0x0102030405060708 gives bytes 01, 02 through 08: each step shifts the wanted byte
            // to the top and then takes the top 8 bits.
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (key >>> 56);
            int pos = 1;
            while (pos < 8) {
                bytes[pos] = (byte) (key << pos * 8 >>> 56);
                ++pos;
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, so the same key and input
            // always give the same plaintext.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // Each entry is Base64-decoded, decrypted, and read as UTF-8 before it is cached.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTable[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    public ConnectionGuardHandler(Channel channel) {
        this.channel = channel;
        // The check runs on the channel's own event loop, so it never overlaps channelRead or
        // exceptionCaught on this channel.
        channel.eventLoop().schedule(() -> {
            // A channel that is already closed is skipped. Likewise, if no PlayerSession handler
            // is in the pipeline, the channel is left open.
            if (channel.isActive()) {
                PlayerSession state = (PlayerSession) channel.pipeline().get(PlayerSession.class);
                if (state != null) {
                    // Only the PRE_LOGIN and PLAY_AWAIT_BRAND states survive the timer. Every
                    // other state falls through to close.
                    switch (state.getState()) {
                        case PRE_LOGIN:
                        case PLAY_AWAIT_BRAND: {
                            return;
                        }
                    }
                    channel.close();
                }
            }
        }, closeDelayMillis, TimeUnit.MILLISECONDS);
    }

    private boolean shouldLog(Throwable throwable) {
        // The throwable is matched by its simple class name, not by type. A class from any package
        // with that name therefore takes this branch.
        if (decodeErrorName(textIndexD, errorNameKey).equals(throwable.getClass().getSimpleName())) {
            return errorFlag != 0;
        }
        if (throwable instanceof RuntimeException) {
            String message = throwable.getMessage();
            // For runtime exceptions, a message starting with the decoded prefix uses bit 0 of
            // cipherFlag, and any other message, including null, uses bit 0 of ignoreFlag.
            return message != null && message.startsWith(decodeRuntimeMessagePrefix(textIndexB, textKeyE))
                    ? (cipherFlag & 1) != 0
                    : (ignoreFlag & 1) != 0;
        }
        // Checked exceptions and errors that did not match the name above get the unknownFlag
        // answer.
        return unknownFlag != 0;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext channelHandlerContext, Throwable throwable) {
        // Handled errors are logged and the channel is closed here. All others go on down the
        // pipeline without being logged here.
        if (shouldLog(throwable)) {
            String message = throwable.getMessage();
            // A message is logged as a one-line warning. Without a message, the full throwable is
            // logged at error level so the stack trace is kept.
            if (message != null) {
                ErrorLogger.warn(decodeMessagePrefix(textIndexC, textKeyD) + message);
            } else {
                ErrorLogger.error(decodeErrorMessage(errorTagIndex, textKeyH), throwable);
            }
            channelHandlerContext.close();
        } else {
            super.exceptionCaught(channelHandlerContext, throwable);
        }
    }

    @Override
    public InetSocketAddress getSocketAddress() {
        return remoteAddress;
    }

    @Override
    public String getLabel() {
        return remoteIp;
    }

    // Fills the table of encoded strings
    private static void initTables() {
        // Any failure here is rethrown unchecked, so a problem during class initialization fails
        // the class load instead of leaving the table half filled.
        try {
            tableSeed = -5302445525672659720L;
            long key = tableSeed ^ 0x1cf27e63b39f157aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2,
                    secretKeyFactory.generateSecret(new DESKeySpec(bytes)),
                    new IvParameterSpec(new byte[8]));
            // The loop runs once with x equal to 0, so case 0 is the branch that fills slots 0 to
            // 5.
            for (int x = 0; x < 1; x++) {
                switch (x) {
                    case 0:
                        encodedTable[0] = CipherDecoder.lookup("", (byte) 87, 67);
                        encodedTable[1] = StringDecoderH.lookup("", (byte) 87, 67);
                        encodedTable[2] = StringDecoder6.resolve("", (byte) 87, 68);
                        encodedTable[3] = StringDecoderA.decode("", (byte) 87, 66);
                        encodedTable[4] = StringDecoderE.resolve("", (byte) 87, 68);
                        encodedTable[5] = CipherDecoder.decode("", (byte) 87, 66);
                        break;

                    case 1:
                        encodedTable[0] = LiteralDecoderFive.decode("", (byte) 87, 66);
                        encodedTable[1] = CipherStringDecoder.read("", (byte) 87, 65);
                        encodedTable[2] = DescriptorDecoder2.fetch("", (byte) 87, 69);
                        encodedTable[3] = DescriptorDecoder.resolve("", (byte) 87, 68);
                        encodedTable[4] = CipherDecoder.lookup("", (byte) 87, 67);
                        encodedTable[5] = StringDecoderD3.lookup("", (byte) 87, 67);
                        break;

                    case 2:
                        encodedTable[0] = LiteralDecoderFive.decode("", (byte) 87, 66);
                        break;

                    case 4:
                        encodedTable[0] = StringDecoder13.fetch("", (byte) 87, 69);
                        break;

                    default:
                        continue;
                }
            }
        } catch (Throwable e) {
            // rethrowUnchecked throws the original throwable unchanged. The throw keyword only
            // tells the compiler that this path ends.
            throw rethrowUnchecked(e);
        }
    }

    public AntiBotSession getClientLink() {
        return clientLink;
    }

    void resetSession() {
        // Nothing to reset until bindSession has stored a session.
        if (clientLink != null) {
            clientLink.resetFlag();
        }
    }

    @Override
    public Channel getChannel() {
        return channel;
    }

    /**
     * The cast to T is erased at run time, so a checked throwable passes through without being
     * wrapped or declared.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Links the call site once and keeps either the call site or the linkage error
    private static String decodeHeader(int index, long key) {
        // Slot 0 of the shared cell array holds this helper's call site, or the LinkageError hit
        // while linking it.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // If two threads link at the same time, keep lets only the first result into the
                // slot. Both threads then use that stored site.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSignatureType()), null);
            } catch (LinkageError error) {
                // A linking failure is cached too, so every later call rethrows the same error
                // instead of retrying.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long) String.
            // CallSiteLinkage.site has already checked this against decodeSignatureType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle, a static method of this class with the signature that
     * bootstrapType describes. All six decode helpers share it.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(ConnectionGuardHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        // get throws the stored LinkageError if the lookup failed, so callers see the failure at
        // every attempt.
        return (MethodHandle) linked.get();
    }

    /**
     * Describes (MethodHandles.Lookup, String, MethodType) returning Object, the usual bootstrap
     * parameter shape.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class
        };
        return MethodType.methodType(Object.class, params);
    }

    /**
     * The shared (int, long) String type used by every decode helper and checked in
     * CallSiteLinkage.site.
     */
    private static MethodType decodeSignatureType() {
        Class<?>[] parameterTypes = {int.class, long.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Same linking pattern as decodeHeader, using slot 2. The result becomes the name of
     * VALIDATED_KEY.
     */
    private static String decodeValidatedKey(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSignatureType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses slot 3. shouldLog compares the result with the simple class name of the caught
     * throwable.
     */
    private static String decodeErrorName(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSignatureType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses slot 4. The result is the message prefix that shouldLog checks on runtime exceptions.
     */
    private static String decodeRuntimeMessagePrefix(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSignatureType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses slot 5. The result is prepended to the message in the warning log.
     */
    private static String decodeMessagePrefix(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSignatureType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Uses slot 6. The result is the text logged with the throwable when it has no message.
     */
    private static String decodeErrorMessage(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSignatureType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * A write-once holder for either a linked value or the error hit while linking it. Exactly one
     * of the two is expected to be set.
     */
    private static final class CallSiteLinkage {

        /**
         * Seven slots: index 1 holds the bootstrap handle, and indexes 0 and 2 to 6 hold the call
         * sites of the six decode helpers.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        // Try to keep a value or error in the cell at the specified index.
        // Only sets the cell if it is currently empty.
        // Returns the stored CallSiteLinkage object.
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            CallSiteLinkage linkage = new CallSiteLinkage(value, error);
            // A second writer loses the race without error, and its new object is discarded.
            cells.compareAndSet(index, null, linkage); // Only succeeds if cell is empty
            return cells.get(index); // Return whatever is stored
        }

        // Retrieve the stored value. Throws the stored error if present.
        Object get() {
            if (error != null) {
                // The same stored error object is thrown on every call, not a new copy.
                throw error;
            }
            return value;
        }

        // Invoke a bootstrap MethodHandle to obtain a CallSite.
        // Ensures exceptions are wrapped and the target type matches.
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object obj = bootstrap.invokeWithArguments(args);
                // Checks the result before the cast so a wrong bootstrap result fails with a clear
                // ClassCastException. That exception is then wrapped below.
                if (!(obj instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite cs = (CallSite) obj;
                MethodType actualType = cs.getTarget().type();
                // args[2] is the MethodType the caller asked for. A mismatch here would otherwise
                // surface later as a failure in invokeExact.
                if (!actualType.equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return cs;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                // Errors pass through as they are, while checked and runtime exceptions become
                // BootstrapMethodError. Callers catch LinkageError, so both kinds get cached.
                throw new BootstrapMethodError(t);
            }
        }

        // Invoke a bootstrap MethodHandle to obtain a constant value.
        // Must have at least 2 parameters where the first is MethodHandles.Lookup.
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                MethodType type = bootstrap.type();
                if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = bootstrap.invokeWithArguments(args);
                Class<?> expectedType = (Class<?>) args[2];
                // Passing the result through an identity handle of the expected class casts it. A
                // mismatch throws ClassCastException, which is wrapped as BootstrapMethodError.
                return MethodHandles.identity(expectedType).invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        // Convert ReflectiveOperationException into a LinkageError.
        // Preserves original cause if it is already a LinkageError.
        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError error;
            // If the cause is already a LinkageError, it is returned as it stands and no new error
            // is built.
            boolean hasLinkageCause = e.getCause() instanceof LinkageError;
            if (hasLinkageCause) {
                error = (LinkageError) e.getCause();
            } else {
                error = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    error = new IllegalAccessError(e.getMessage());
                }
                if (e instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(e.getMessage());
                }
                if (e instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(e.getMessage());
                }
                // The new error's cause is the original cause if there is one, otherwise the
                // exception itself. For example, a NoSuchMethodException with no cause becomes a
                // NoSuchMethodError caused by that exception.
                error.initCause(e.getCause() == null ? e : e.getCause());
            }
            return error;
        }

        // Rethrow a Throwable as a RuntimeException without checking.
        // Uses generics to bypass compiler complaints.
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // The RuntimeException return type lets callers write throw pass(t), so the compiler
            // treats the path as ending even though the method itself always throws.
            throw (T) t;
        }
    }
}
