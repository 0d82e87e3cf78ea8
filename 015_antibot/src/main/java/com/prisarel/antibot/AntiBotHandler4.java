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

import lombok.Generated;

public class AntiBotHandler4 extends ChannelInboundHandlerAdapter implements ProxyConnection {

    private static long errorTextMask;
    private static long legacyTagMask;
    private static int attributeKeyIndex;
    private static long errorTextKey;
    private static int otherErrorResult;
    String ip;
    private static int blockFlag;
    private static int noArgs;
    private static int acceptFlag;
    private static long messagePrefixKey;
    private static int prefixMatchResult;
    private static int messagePrefixMask;
    private static long logPrefixKey;
    PacketContext2 settings;
    private static long simpleNameKey;
    private static String[] encodedStrings;
    public static final AttributeKey<Boolean> verifiedKey;
    private static int legacyTagIndex;
    InetSocketAddress remoteAddress;
    public static final String legacyTag;
    private static int errorTextIndex;
    private static int simpleNameIndex;
    private JoinTracker session;
    private static long baseKey;
    private static long legacyTagKey;
    private static int prefixMismatchResult;
    private static final int HANDLER_CODE;
    private static String[] decryptCache;
    private static long timeoutMillis = Long.reverse(2148217022255726592L);
    private static int logPrefixIndex = (0 >>> 128 | 0 << ~128 + 1) & ~0;
    private final Channel channel;
    private static long attributeKeySeed;
    private static int errorArgs;
    private static int handlerCode;
    private static int rejectFlag;
    private static int messagePrefixIndex;
    private static int encodedCount;
    private static int cacheSize;
    private static int simpleNameResult;
    private static long attributeKeyMask;

    static {
        // the constants are kept bit-reversed or rotated
        logPrefixKey = Long.reverse(-7232040923822387074L);
        noArgs = Integer.reverse(0);
        errorTextIndex = Integer.reverse(Integer.MIN_VALUE);
        errorTextKey = Long.reverse(838409608425541758L);
        errorTextMask = Long.reverse(-8070450532247928832L);
        errorArgs = (0 >>> 64 | 0 << ~64 + 1) & ~0;
        simpleNameIndex = Integer.reverse(1073741824);
        simpleNameKey = Long.reverse(-7232040923822387074L);
        simpleNameResult = (2097152 >>> 85 | 2097152 << ~85 + 1) & ~0;
        messagePrefixIndex = 786432 >>> 50 | 786432 << -50;
        messagePrefixMask = -1 >>> 106 | -1 << ~106 + 1;
        messagePrefixKey = Long.reverse(-7232040923822387074L);
        prefixMatchResult = 128 >>> 231 | 128 << ~231 + 1;
        prefixMismatchResult = Integer.reverse(0);
        otherErrorResult = Integer.reverse(0);
        blockFlag = Integer.reverse(0);
        acceptFlag = 33554432 >>> 89 | 33554432 << -89;
        rejectFlag = Integer.reverse(0);
        cacheSize = 50331648 >>> 247 | 50331648 << -247;
        encodedCount = Integer.reverse(1610612736);
        legacyTagIndex = Integer.reverse(536870912);
        legacyTagKey = Long.reverse(838409608425541758L);
        legacyTagMask = Long.reverse(-8070450532247928832L);
        handlerCode = Integer.reverse(500170752);
        attributeKeyIndex = Integer.reverse(-1610612736);
        attributeKeySeed = Long.reverse(838409608425541758L);
        attributeKeyMask = Long.reverse(-8070450532247928832L);
        decryptCache = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        initEncodedStrings();
        legacyTag = decodeLegacyTag(legacyTagIndex, legacyTagKey ^ legacyTagMask);
        HANDLER_CODE = handlerCode;
        verifiedKey = AttributeKey.valueOf(decodeVerifiedKey(attributeKeyIndex, attributeKeySeed ^ attributeKeyMask));
    }

    private static Object bootstrap(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
        try {
            // links every call site to the string decoder method "a"
            return new MutableCallSite(caller.findStatic(AntiBotHandler4.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decipher("", (byte) 116, 66), AntiBotHandler4.class.getClassLoader()))
                    .asType(invokedType));
        } catch (Exception e) {
            throw new RuntimeException(ErrorText.decode("", (byte) 116, 65) + invokedName + ErrorDetail.unmask("", (byte) 116, 67) + invokedType.toString(), e);
        }
    }

    private static void initEncodedStrings() {
        try {
            baseKey = 9081893903275476432L;
            long xorKey = baseKey ^ 0xC5B6F34800DC6183L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (xorKey >>> 56);
            for(int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (xorKey << (i * 8) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            int blockCount = 1;
            for (int i = 0; i < blockCount; i += 1) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = StringPool.decrypt("", (byte) 4, 69);
                        encodedStrings[1] = TextDecoder.decrypt("", (byte) 4, 69);
                        encodedStrings[2] = ConstantTable.decrypt("", (byte) 4, 69);
                        encodedStrings[3] = DescriptorDecoder.decipher("", (byte) 4, 66);
                        encodedStrings[4] = LiteralStore.unmask("", (byte) 4, 67);
                        encodedStrings[5] = SymbolTable.decode("", (byte) 4, 65);
                        break;
                    case 2:
                        encodedStrings[0] = ConstantStore.restore("", (byte) 4, 70);
                        break;
                    case 4:
                        encodedStrings[0] = ResourceStrings.decode("", (byte) 4, 65);
                        break;
                    case 1:
                        encodedStrings[0] = TextVault.restore("", (byte) 4, 70);
                        encodedStrings[1] = TextDecoder.unmask("", (byte) 4, 67);
                        encodedStrings[2] = TextVault.restore("", (byte) 4, 70);
                        encodedStrings[3] = StringCodec.unscramble("", (byte) 4, 68);
                        encodedStrings[4] = LiteralDecoder.unscramble("", (byte) 4, 68);
                        encodedStrings[5] = MessagePool.unscramble("", (byte) 4, 68);
                        break;
                }
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    public AntiBotHandler4(Channel channel) {
        this.channel = channel;
        channel.eventLoop().schedule(() -> {
            if (channel.isActive()) {
                ChannelPipelineLookup clientLists = channel.pipeline().get(ChannelPipelineLookup.class);
                if (clientLists != null) {
                    switch (clientLists.getMode()) {
                        case BUNGEECORD_V1_ARTRAT:
                        case RAKNET_RELAY:
                            break;
                        default: {
                            channel.close();
                            break;
                        }
                    }
                }
            }
        }, timeoutMillis, TimeUnit.MILLISECONDS);
    }

    private boolean isSilentError(Throwable cause) {
        String simpleName = cause.getClass().getSimpleName();
        if (decodeSimpleName(simpleNameIndex, simpleNameKey).equals(simpleName)) {
            return simpleNameResult != 0;
        }
        if (cause instanceof RuntimeException) {
            String message = cause.getMessage();
            if (message != null && message.startsWith(decodeMessagePrefix(messagePrefixIndex & messagePrefixMask, messagePrefixKey))) {
                return ((prefixMatchResult & 1) != 0);
            } else {
                return ((prefixMismatchResult & 1) != 0);
            }
        }
        return otherErrorResult != 0;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        if (isSilentError(cause)) {
            String message = cause.getMessage();
            if (message == null) {
                Logger2.error(decodeErrorText(errorTextIndex, errorTextKey ^ errorTextMask), cause, new Object[errorArgs]);
            } else {
                Logger2.warn(decodeLogPrefix(logPrefixIndex, logPrefixKey) + message, new Object[noArgs]);
            }
            ctx.close();
        } else {
            super.exceptionCaught(ctx, cause);
        }
    }

    private static String a(int index, long param) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long baseKey = param ^ (0L ^ 9L);
        long xorKey = (baseKey ^ 0xC5B6F34800DC6183L);
        if (AntiBotHandler4.decryptCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(TextDecoder.decrypt("", (byte) 51, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (xorKey >>> 56);
            for(int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (xorKey << (i * 8) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            AntiBotHandler4.decryptCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(AntiBotHandler4.encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return AntiBotHandler4.decryptCache[index];
    }

    private static MethodHandle bootstrapHandle() {
        LinkageCache site = LinkageCache.cells.get(1);
        if (site == null) {
            try {
                site = LinkageCache.keep((1 & 0xFFF) >>> 0, MethodHandles.lookup().findStatic(AntiBotHandler4.class,
                                                                          "",
                                                                          bootstrapType()),
                                          null);
            } catch (ReflectiveOperationException bridgeException) {
                site = LinkageCache.keep((1 & 0xFFF) >>> 0, null, LinkageCache.failure(bridgeException));
            } catch (LinkageError error) {
                site = LinkageCache.keep((1 & 0xFFF) >>> 0, null, error);
            }
        }
        return (MethodHandle) site.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType decodeType() {
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String decodeLegacyTag(int index, long param) {
        LinkageCache site = LinkageCache.cells.get(0);
        if (site == null) {
            try {
                site = LinkageCache.keep(0 & 0xFFF,
                                          LinkageCache.site(bootstrapHandle(),
                                                                         MethodHandles.lookup(),
                                                                         "",
                                                                         decodeType()),
                                          null);
            } catch (LinkageError error) {
                site = LinkageCache.keep(0 & 0xFFF, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(index, param);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    private static String decodeVerifiedKey(int index, long param) {
        LinkageCache site = LinkageCache.cells.get(2);
        if (site == null) {
            try {
                site = LinkageCache.keep(2 & 0xFFF,
                                          LinkageCache.site(bootstrapHandle(),
                                                                         MethodHandles.lookup(),
                                                                         "",
                                                                         decodeType()),
                                          null);
            } catch (LinkageError error) {
                site = LinkageCache.keep(2 & 0xFFF, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(index, param);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    private static String decodeLogPrefix(int index, long param) {
        LinkageCache site = LinkageCache.cells.get(3);
        if (site == null) {
            try {
                site = LinkageCache.keep(3 & 0xFFF,
                                          LinkageCache.site(bootstrapHandle(),
                                                                         MethodHandles.lookup(),
                                                                         "",
                                                                         decodeType()),
                                          null);
            } catch (LinkageError error) {
                site = LinkageCache.keep(3 & 0xFFF, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(index, param);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    private static String decodeErrorText(int index, long param) {
        LinkageCache site = LinkageCache.cells.get(4);
        if (site == null) {
            try {
                site = LinkageCache.keep(4 & 0xFFF,
                                          LinkageCache.site(bootstrapHandle(),
                                                                         MethodHandles.lookup(),
                                                                         "",
                                                                         decodeType()),
                                          null);
            } catch (LinkageError error) {
                site = LinkageCache.keep(4 & 0xFFF, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(index, param);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    private static String decodeSimpleName(int index, long param) {
        LinkageCache site = LinkageCache.cells.get(5);
        if (site == null) {
            try {
                site = LinkageCache.keep(5 & 0xFFF,
                                          LinkageCache.site(bootstrapHandle(),
                                                                         MethodHandles.lookup(),
                                                                         "",
                                                                         decodeType()),
                                          null);
            } catch (LinkageError error) {
                site = LinkageCache.keep(5 & 0xFFF, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(index, param);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    private static String decodeMessagePrefix(int index, long param) {
        LinkageCache site = LinkageCache.cells.get(6);
        if (site == null) {
            try {
                site = LinkageCache.keep(6 & 0xFFF,
                                          LinkageCache.site(bootstrapHandle(),
                                                                         MethodHandles.lookup(),
                                                                         "",
                                                                         decodeType()),
                                          null);
            } catch (LinkageError error) {
                site = LinkageCache.keep(6 & 0xFFF, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(index, param);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    private static final class LinkageCache {
        static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        LinkageCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCache keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new LinkageCache(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrapHandle, Object... args) {
            try {
                Object current = bootstrapHandle.invokeWithArguments(args);
                if (!(current instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) current).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return current;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrapHandle, Object... args) {
            try {
                MethodHandle probe = bootstrapHandle;
                if (probe.type().parameterCount() < 2 || probe.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object current = bootstrapHandle.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(current);
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }

            LinkageError failure = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                failure = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(exception.getMessage());
            }
            failure.initCause(exception.getCause() == null ? exception : exception.getCause());
            return failure;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    public boolean shouldBlock(ChannelHandlerContext ctx, InetSocketAddress remote) {
        return blockFlag != 0;
    }

    @Override
    @Generated
    public String getDescription() {
        return this.ip;
    }

    @Override
    public boolean handle(JoinTracker session) {
        if (session.isValid()) {
            this.session = session;
            return acceptFlag != 0;
        } else {
            return rejectFlag != 0;
        }
    }

    void completeSession() {
        if (session != null) {
            session.complete();
        }
    }

    @Override
    @Generated
    public Channel getChannel() {
        return this.channel;
    }

    @Override
    @Generated
    public InetSocketAddress getRemoteAddress() {
        return this.remoteAddress;
    }

    @Override
    @Generated
    public PacketContext2 getSettings() {
        return this.settings;
    }

    @Generated
    public JoinTracker getSession() {
        return this.session;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object obj) {
        if (remoteAddress == null) {
            remoteAddress = (InetSocketAddress)ctx.channel().remoteAddress();
            ip = AddressFormatter.toAddressString(remoteAddress.getAddress());
        }
        if (AddressRules.isAttackDetected() && obj instanceof HAProxyMessage) {
            if (AddressRules.isTrustedProxy(remoteAddress.getAddress())) {
                HAProxyMessage proxyMessage = (HAProxyMessage)obj;
                if (proxyMessage.proxiedProtocol() != HAProxyProxiedProtocol.UNKNOWN) {
                    remoteAddress = new InetSocketAddress(proxyMessage.sourceAddress(), proxyMessage.sourcePort());
                    ip = AddressFormatter.toAddressString(remoteAddress.getAddress());
                    if (shouldBlock(ctx, remoteAddress)) {
                        ReferenceCountUtil.release(obj);
                        return;
                    }
                }
            } else {
                // proxy headers from untrusted sources are dropped
                ReferenceCountUtil.release(obj);
                return;
            }
        }
        super.channelRead(ctx, obj);
    }
}
