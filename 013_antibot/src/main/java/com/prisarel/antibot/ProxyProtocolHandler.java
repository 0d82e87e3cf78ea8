/*
 * Netty inbound handler that settles each connection's client address, taking it from an HAProxy
 * header when a trusted proxy sends one. It closes connections that have not reached a proxy state
 * within a delay, and it logs then closes the channel on selected exceptions. The text it compares
 * and logs, and its attribute key name, come from encrypted strings that method a decrypts lazily
 * through call sites cached per slot. The static initializer must allocate both string arrays and
 * run initStrings before any site is used, because a reads encryptedStrings. channelRead and
 * process set the per-connection state, and the ClientConnection getters read it back.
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

public class ProxyProtocolHandler extends ChannelInboundHandlerAdapter
implements ClientConnection {

    /**
     * Set once from closeDelayValue during static initialization.
     */
    private static final int closeDelayMillis;
    private static long warnKey;
    private static int blockedResult;
    private static long attributeKeyMask;
    private static long attributeKeySeed;
    /**
     * Attribute key named by the string decrypted from slot attributeKeyIndex;
     * AttributeKey.valueOf returns the same pooled key for the same name.
     */
    public static final AttributeKey<Boolean> proxyAttributeKey;
    public static final String attributeKeyName;
    private static int warnIndex;
    private static int decryptedCount;
    private static int prefixMatchResult;
    private static long exceptionNameKey;
    private static long keySeed;
    private static int nameMatchResult;
    private static long attributeNameKey;
    /**
     * Base64 ciphertexts written by initStrings, indexed by the same slot numbers that callers
     * pass to a.
     */
    private static String[] encryptedStrings;
    private static int prefixMismatchResult;
    /**
     * Delay in milliseconds before the constructor's scheduled state check runs.
     */
    private static long closeDelay = Long.reverse(2148217022255726592L);
    private static int closeDelayValue;
    private static long messagePrefixKey;
    private static int messagePrefixIndex;
    private static int errorIndex;
    private static int attributeKeyIndex;
    private static int encryptedCount;
    private static int rejectedResult;
    private static int exceptionNameMask;
    private static long messagePrefixMask;
    private static int exceptionNameIndex;
    private static long errorKey;
    private static long errorMask;
    private static long warnMask;
    private static int acceptedResult;
    private static int attributeNameIndex;
    private static int otherErrorResult;
    /**
     * Plaintext cache parallel to encryptedStrings; a null entry means that slot has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings;
    private final Channel channel;
    private String ipAddress;
    private InetSocketAddress remoteAddress;
    /**
     * Null until process accepts a valid session.
     */
    private LoginSession proxyState;
    private ChunkType throttleState;

    public ProxyProtocolHandler(Channel channel) {
        this.channel = channel;
        // The check runs on the channel's own event loop, so it never runs concurrently with
        // channelRead for this channel.
        channel.eventLoop().schedule(() -> {
            if (channel.isActive()) {
                ConnectionTracker connectionTracker = channel.pipeline().get(
                ConnectionTracker.class);
                if (connectionTracker != null) {
                    // Only the two proxy states keep the connection; any other tracker state
                    // closes it, while a missing tracker or an inactive channel leaves it alone.
                    switch (connectionTracker.getState()) {
                        case THROTTLED_PROXY: 
                        case PROXY_LOGIN: break;
                        default: {
                            channel.close();
                        }
                    }
                }
            }
        }, closeDelay, TimeUnit.MILLISECONDS);
    }

    @Override
    public String getName() {
        // Null until the first channelRead records the address.
        return this.ipAddress;
    }

    @Override
    public Channel getChannel() {
        return this.channel;
    }

    @Override
    public boolean process(LoginSession loginSession) {
        // Only a valid session replaces proxyState; an invalid one leaves the earlier session in
        // place.
        if (loginSession.isValid()) {
            this.proxyState = loginSession;
            // acceptedResult is 1 from the static initializer, so a valid session returns true and
            // an invalid one returns false.
            return acceptedResult != 0;
        }
        return rejectedResult != 0;
    }

    public boolean isBlockedProxy(ChannelHandlerContext channelHandlerContext, InetSocketAddress inetSocketAddress) {
        // Ignores both arguments and returns blockedResult != 0; blockedResult is
        // Integer.reverse(0), which is 0.
        return blockedResult != 0;
    }

    private boolean isIgnorableError(Throwable ex) {
        // exceptionNameMask is Integer.reverse(-1), which is still -1, so the AND passes the index
        // through unchanged.
        String name = exceptionNameSite(exceptionNameIndex & exceptionNameMask, exceptionNameKey);
        // Compares against the simple class name, so an exception class with that name in any
        // package matches.
        if (name.equals(ex.getClass().getSimpleName())) {
            return nameMatchResult != 0;
        }
        if (ex instanceof RuntimeException) {
            String msg = ex.getMessage();
            // A null message counts as a mismatch, and both result fields are tested on their low
            // bit only.
            return msg != null && msg.startsWith(messagePrefixSite(messagePrefixIndex, messagePrefixKey ^ messagePrefixMask)) ? (prefixMatchResult & 1) != 0 : (prefixMismatchResult & 1) != 0;
        }
        return otherErrorResult != 0;
    }

    void resetState() {
        if (this.proxyState != null) {
            this.proxyState.reset();
        }
    }

    // Bootstrap for the string call sites; links them to the decryption method "a".
    private static Object c(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        // Every call site binds to the same static method whatever name it passes; the name shows
        // up only in the failure message, and asType adapts the handle to the (int, long) to
        // String type that callers request.
        try {
            return new MutableCallSite(lookup.findStatic(ProxyProtocolHandler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderA3.decode("\u0133\u0155\u0157\u0137\u015b\u017a\u0172\u0188\u0174\u0143\u0181\u0177\u0185\u017f\u0148\u016d\u018f\u018e\u0186\u018c\u0186\u015b", (byte)70, 66), ProxyProtocolHandler.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            throw new RuntimeException(StringCipher2.reveal("\u0565\u0572\u0571\u0534\u0574\u0570\u056b\u0574\u057f\u056e\u053b\u056e\u057c\u0583\u0579\u0573\u0581\u0587\u0543\u08b8\u08bc\u08bd\u08d5\u08d2\u08cd\u08dd\u08e2\u0557", (byte)70, 69) + string + StringDecoderF2.unmask("\u0145", (byte)70, 65) + methodType.toString(), exception);
        }
    }

    @Override
    public ChunkType getStats() {
        return this.throttleState;
    }

    // Decrypts the string at the given index once and caches the result.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key comes from the caller's argument XORed with 0x5f and then a fixed constant, so a
        // wrong argument fails in doFinal or yields different text.
        long l2 = l ^ 0x5fL;
        long l3 = l2 ^ 0x7f0e2303bf2048f8L;
        // No lock guards the cache; two threads may decrypt the same slot, and each stores the
        // text it decrypted.
        if (decryptedStrings[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte)(52 + 16), (byte)(28 + 41), (byte)(48 + 35), (byte)(4 + 43), (byte)(34 + 33), (byte)(9 + 57), (byte)(2 + 65), (byte)(34 + 13), (byte)(21 + 59), (byte)(43 + 32), (byte)(40 + 27), 83, 53, (byte)(46 + 34), (byte)(2 + 95), (byte)(21 + 79), (byte)(37 + 63), (byte)(69 + 36), (byte)(33 + 77), (byte)(70 + 33)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)(12 + 56), (byte)(13 + 56), (byte)(27 + 56)}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(StringDecoderB3.restore("\u049c\u04a9\u04a8\u046b\u04ab\u04a7\u04a2\u04ab\u04b6\u04a5\u0472\u04a5\u04b3\u04ba\u04b0\u04aa\u04b8\u04be\u047a\u07ef\u07f3\u07f4\u080c\u0809\u0804\u0814\u0819", (byte)44, 68));
            }
            // Bytes are taken big-endian from l3; for n2 = 1, shifting left 8 drops the top byte
            // and >>> 56 keeps the next, so keyBytes[1] holds bits 55 to 48.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(int)(l3 >>> 56);
            for (int n2 = 1; n2 < 8; n2++) {
                keyBytes[n2] = (byte)(int)(l3 << n2 * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with the same fixed eight-byte IV that initStrings
            // uses.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded before decryption and the result is read as UTF-8.
            decryptedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[n];
    }

    @Override
    public void channelRead(ChannelHandlerContext channelHandlerContext, Object object) {
        if (this.remoteAddress == null) {
            // Recorded on the first read only; the cast expects the channel's remote address to be
            // an InetSocketAddress.
            this.remoteAddress = (InetSocketAddress)channelHandlerContext.channel().remoteAddress();
            this.ipAddress = AddressFormatter.toAddressString(this.remoteAddress.getAddress());
        }
        if (ProxySettings.isProxyProtocolEnabled() && object instanceof HAProxyMessage) {
            // A header from an untrusted peer is released and dropped without being forwarded, and
            // the address stays the socket's own.
            if (!ProxySettings.isTrustedProxy(this.remoteAddress.getAddress())) {
                ReferenceCountUtil.release(object);
                return;
            }
            HAProxyMessage hAProxyMessage = (HAProxyMessage)object;
            // For UNKNOWN the header carries no usable source, so the socket address is kept.
            if (hAProxyMessage.proxiedProtocol() != HAProxyProxiedProtocol.UNKNOWN) {
                InetSocketAddress address = new InetSocketAddress(hAProxyMessage.sourceAddress(), hAProxyMessage.sourcePort());
                this.remoteAddress = address;
                this.ipAddress = AddressFormatter.toAddressString(address.getAddress());
                if (this.isBlockedProxy(channelHandlerContext, address)) {
                    ReferenceCountUtil.release(hAProxyMessage);
                    return;
                }
            }
        }
        // All other messages, trusted HAProxy headers included, go on down the pipeline, so a
        // later handler must release them.
        super.channelRead(channelHandlerContext, object);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext channelHandlerContext, Throwable e) {
        if (this.isIgnorableError(e)) {
            String message = e.getMessage();
            // A non-null message is appended to the warning text; otherwise the throwable itself
            // goes to the error log with its stack.
            if (message != null) {
                Logger2.warn(warnMessageSite(warnIndex, warnKey ^ warnMask) + message);
            } else {
                Logger2.error(errorMessageSite(errorIndex, errorKey ^ errorMask), e);
            }
            // Closing here stops the exception from reaching later handlers.
            channelHandlerContext.close();
        } else {
            super.exceptionCaught(channelHandlerContext, e);
        }
    }

    @Override
    public InetSocketAddress getRemoteAddress() {
        return this.remoteAddress;
    }

    public LoginSession getProxyState() {
        return this.proxyState;
    }

    static {
        // The idiom x >>> k | x << -k rotates x right by k mod 32; for acceptedResult, 524288
        // (2^19) rotated right by 243 mod 32 = 19 gives 1.
        warnIndex = Integer.reverse(0);
        warnKey = Long.reverse(218740321565543650L);
        warnMask = Long.reverse(-432345564227567616L);
        // Integer.reverse moves bit 31 to bit 0, so errorIndex is 1, while warnIndex is 0.
        errorIndex = Integer.reverse(Integer.MIN_VALUE);
        errorKey = Long.reverse(218740321565543650L);
        errorMask = Long.reverse(-432345564227567616L);
        exceptionNameIndex = 1 >>> 223 | 1 << -223;
        exceptionNameMask = Integer.reverse(-1);
        exceptionNameKey = Long.reverse(-501835618813735710L);
        nameMatchResult = 134217728 >>> 59 | 134217728 << -59;
        messagePrefixIndex = (786432 >>> 82 | 786432 << -82) & ~0;
        messagePrefixKey = Long.reverse(218740321565543650L);
        messagePrefixMask = Long.reverse(-432345564227567616L);
        prefixMatchResult = (4194304 >>> 150 | 4194304 << ~150 + 1) & ~0;
        // Zero stays zero under any rotation, so a RuntimeException whose message lacks the prefix
        // is not ignorable.
        prefixMismatchResult = 0 >>> 155 | 0 << -155;
        otherErrorResult = Integer.reverse(0);
        blockedResult = Integer.reverse(0);
        acceptedResult = (524288 >>> 243 | 524288 << -243) & ~0;
        rejectedResult = Integer.reverse(0);
        decryptedCount = (12288 >>> 107 | 12288 << -107) & ~0;
        encryptedCount = Integer.reverse(1610612736);
        attributeNameIndex = Integer.reverse(536870912);
        attributeNameKey = Long.reverse(-501835618813735710L);
        closeDelayValue = Integer.reverse(500170752);
        // 163840 is 5 × 2^15; rotated right by 143 mod 32 = 15 it gives 5, the last of the six
        // slots that initStrings fills.
        attributeKeyIndex = (163840 >>> 143 | 163840 << ~143 + 1) & ~0;
        attributeKeySeed = Long.reverse(218740321565543650L);
        attributeKeyMask = Long.reverse(-432345564227567616L);
        // Both arrays must exist before initStrings writes encryptedStrings and before a reads
        // them.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Must come before the two site calls below, because they decrypt slots that this call
        // fills.
        initStrings();
        attributeKeyName = attributeNameSite(attributeNameIndex, attributeNameKey);
        closeDelayMillis = closeDelayValue;
        proxyAttributeKey = AttributeKey.valueOf(attributeKeySite(attributeKeyIndex, attributeKeySeed ^ attributeKeyMask));
    }

    /**
     * Builds a decryption cipher from keySeed, while the slots receive Base64 text from the helper
     * decoders; the actual decryption happens later in a. With count set to 1, the loop body runs
     * for index 0, whose case fills slots 0 through 5.
     */
    private static void initStrings() {
        try {
            keySeed = 5129634316337844416L;
            long l = keySeed ^ 0x7f0e2303bf2048f8L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte)(43 + 25), (byte)(59 + 10), (byte)(66 + 17), (byte)(45 + 2), (byte)(18 + 49), (byte)(20 + 46), (byte)(48 + 19), (byte)(34 + 13), (byte)(6 + 74), (byte)(54 + 21), 67, (byte)(82 + 1), (byte)(39 + 14), (byte)(18 + 62), (byte)(5 + 92), (byte)(78 + 22), (byte)(13 + 87), (byte)(81 + 24), (byte)(25 + 85), (byte)(84 + 19)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte)(44 + 25), 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(int)(l >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(int)(l << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = TextCodec.reveal("\u054b\u052c\u0520\u0520\u0522\u0553\u0528\u0513\u052d\u0551\u055b\u050e\u052a\u0532\u0529\u053f\u0535\u0534\u0534\u0539\u0541\u053b\u053d\u0533\u0562\u056a\u0566\u055b\u0558\u0566\u0548\u0529\u0572\u054a\u0545\u0532\u0549\u0563\u055f\u0544\u0531\u0573\u0536\u0540", (byte)28, 69);
                        encryptedStrings[1] = StringMask.unmask("\u012a\u010b\u00ff\u00ff\u0101\u0132\u0107\u00f2\u010c\u0130\u013a\u00ed\u0109\u0111\u0108\u011e\u0114\u0113\u0113\u0118\u0120\u011a\u011c\u0112\u0141\u0149\u0145\u013a\u0137\u0145\u0127\u0108\u0140\u0132\u0144\u0110\u0132\u014f\u0141\u013f\u0128\u0137\u0148\u011f", (byte)28, 65);
                        encryptedStrings[2] = TextScrambler.decode("\u00fd\u00ee\u010e\u0113\u0113\u0114\u00ec\u00ef\u012e\u00f6\u0130\u0116\u0138\u010a\u00f6\u0119\u0116\u0133\u00f8\u0141\u013b\u0134\u013e\u0119\u0108\u0103\u013f\u0129\u0123\u011a\u0120\u010c\u0128\u014f\u0145\u0123\u0112\u0136\u0155\u0141\u014a\u0116\u0111\u011f", (byte)28, 66);
                        encryptedStrings[3] = CharShifter.unscramble("\u0474\u0472\u046e\u0445\u0441\u0457\u0456\u045f\u0487\u0458\u0476\u0487\u0463\u048a\u0468\u044a\u0486\u0460\u046d\u0470\u047f\u0495\u045c\u045d", (byte)28, 67);
                        encryptedStrings[4] = StringVault.decode("\u010f\u011c\u00e8\u0110\u010d\u0121\u0137\u010a\u0137\u0111\u00f2\u013b\u0127\u012c\u013a\u00fe\u010a\u0136\u0111\u0116\u0114\u011d\u010a\u010b", (byte)28, 66);
                        encryptedStrings[5] = SymbolDecoder.unwrap("\u052b\u0549\u0551\u050f\u0540\u0552\u0525\u0518\u0528\u0536\u0532\u0515\u055d\u053c\u0550\u052d\u0534\u0555\u0562\u055a\u0563\u0518\u0530\u0536\u053c\u0537\u0543\u0561\u0555\u0568\u0562\u053c", (byte)28, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = GlyphDecoder.unmask("\u012a\u010b\u00ff\u00ff\u0101\u0132\u0107\u00f2\u010c\u0130\u013a\u00ed\u0109\u0111\u0108\u011e\u0114\u0113\u0113\u0118\u0120\u011a\u011c\u0112\u0141\u0149\u0145\u013a\u0137\u0145\u0127\u0108\u010b\u010e\u0140\u0109\u010a\u0127\u0113\u0134\u0139\u0137\u0119\u0115\u0156\u0138\u0155\u011e\u0159\u013f\u0158\u0161\u0122\u012d\u012a\u012b", (byte)28, 65);
                        encryptedStrings[1] = CharShifter.unmask("\u012a\u010b\u00ff\u00ff\u0101\u0132\u0107\u00f2\u010c\u0130\u013a\u00ed\u0109\u0111\u0108\u011e\u0114\u0113\u0113\u0118\u0120\u011a\u011c\u0112\u0141\u0149\u0145\u013a\u0137\u0145\u0127\u0108\u013a\u012b\u0129\u0147\u0114\u010c\u0137\u014f\u012f\u0158\u0150\u011f", (byte)28, 65);
                        encryptedStrings[2] = TextScrambler.reveal("\u051e\u050f\u052f\u0534\u0534\u0535\u050d\u0510\u054f\u0517\u0551\u0537\u0559\u052b\u0517\u053a\u0537\u0554\u0519\u0562\u055c\u0555\u055f\u053a\u0529\u0524\u0560\u054a\u0544\u053b\u0541\u052d\u0567\u0545\u0564\u0547\u056f\u0547\u0576\u0579\u0573\u0531\u056d\u0540", (byte)28, 69);
                        encryptedStrings[3] = StringVault.reveal("\u0543\u0541\u053d\u0514\u0510\u0526\u0525\u052e\u0556\u0527\u0547\u054d\u0546\u0547\u0533\u0540\u0530\u052a\u052c\u055e\u0532\u053e\u052b\u052c", (byte)28, 69);
                        encryptedStrings[4] = SymbolDecoder.decode("\u010f\u011c\u00e8\u0110\u010d\u0121\u0137\u010a\u0137\u0111\u00f1\u0131\u00f3\u00f4\u00f9\u010c\u011c\u013d\u0120\u012e\u0111\u011d\u013f\u0135\u0133\u0111\u014b\u012c\u0140\u00ff\u0128\u011a", (byte)28, 66);
                        encryptedStrings[5] = StringUnpacker.restore("\u045c\u047a\u0482\u0440\u0471\u0483\u0456\u0449\u0459\u0467\u0463\u0446\u048e\u046d\u0481\u045e\u0465\u0486\u0493\u048b\u0494\u0457\u0489\u0455\u0488\u0496\u0464\u0453\u0458\u047a\u0471\u0470", (byte)28, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = CodePointMapper.reveal("\u0528\u054c\u0546\u050f\u050d\u052b\u0555\u050a\u052d\u0517\u0517\u050e\u0537\u051b\u0553\u0532\u0540\u0520\u051a\u0522\u0565\u0564\u052b\u052c", (byte)28, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = TextRestorer.decode("\u0131\u0101\u010d\u0104\u010c\u0113\u0130\u0113\u0123\u00f0\u0114\u0130\u00ee\u0109\u010d\u012e\u0111\u0141\u0116\u0111\u0130\u011d\u010a\u010b", (byte)28, 66);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable thrown) {
            // Running inside the static initializer, any failure here surfaces as
            // ExceptionInInitializerError for this class.
            throw rethrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Uses cache slot 0; the first call links by invoking the bootstrap, and a LinkageError is
     * cached so every later call rethrows it. invokeExact needs exactly (int, long) in and String
     * out.
     */
    private static String attributeNameSite(int n, long l) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(0);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(0, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cache slot 1 holds the handle to c; a failed lookup is turned into a LinkageError and cached
     * like the other slots.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(1);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ProxyProtocolHandler.class, "c", bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteCache = CallSiteCache.keep(1, null, CallSiteCache.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteCache.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] objectArray = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, objectArray);
    }

    /**
     * Must match the (int, long) signature that the site methods pass to invokeExact.
     */
    private static MethodType decryptType() {
        Class<?>[] objectArray = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, objectArray);
    }

    /**
     * Same linking pattern on cache slot 2, used once for the attribute key name.
     */
    private static String attributeKeySite(int n, long l) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(2);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same pattern on slot 3; isIgnorableError calls it on each exception.
     */
    private static String exceptionNameSite(int n, long l) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(3);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same pattern on slot 4, for the message prefix.
     */
    private static String messagePrefixSite(int n, long l) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(4);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same pattern on slot 5, for the warning text.
     */
    private static String warnMessageSite(int n, long l) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(5);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same pattern on slot 6, for the error text.
     */
    private static String errorMessageSite(int n, long l) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(6);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(6, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Seven slots shared by all instances, each owned by one of the site methods above; an entry
     * holds either a value or the LinkageError from linking it.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet keeps only the first stored result; a thread that loses the race gets
            // the winner's entry back.
            cells.compareAndSet(n, null, new CallSiteCache(object, linkageError));
            return cells.get(n);
        }

        /**
         * A failed link is replayed with the same error object on every call.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * The arguments are (lookup, name, type), so index 2 is the requested type that the
         * returned target must equal exactly.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite)object;
                if (!callSite.getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Rejects handles with fewer than two parameters or without a leading Lookup, then checks
         * the bootstrap result against the class in argument 2 through an identity handle.
         */
        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is; otherwise the error type
         * follows the exception kind, defaulting to IncompatibleClassChangeError, with the
         * original cause or the exception itself as its cause.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            LinkageError linkageError;
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(reflectiveOperationException.getCause() != null ? reflectiveOperationException.getCause() : reflectiveOperationException);
            return linkageError;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
