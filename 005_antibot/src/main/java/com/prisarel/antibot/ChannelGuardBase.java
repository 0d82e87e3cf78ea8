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

public class ChannelGuardBase extends ChannelInboundHandlerAdapter implements ClientConnection {

    public static final String TAG;
    public static final AttributeKey<Boolean> PROXY_KEY;
    private static final int CLOSE_TIMEOUT;

    private static int prefixMask;
    private static long prefixKey;
    private static int prefixArgCount;
    private static int errorIndex;
    private static long errorKey;
    private static int errorArgCount;
    private static int exceptionNameIndex;
    private static int exceptionNameMask;
    private static long exceptionNameKey;
    private static int ignoreNamed;
    private static int messageIndex;
    private static long messageKey;
    private static long messageKeyMask;
    private static int ignoreMatching;
    private static int ignoreOther;
    private static int ignoreChecked;
    private static int proxyHandled;
    private static int sessionAccepted;
    private static int sessionRejected;
    private static int decodedCount;
    private static int encodedCount;
    private static int tagIndex;
    private static long tagKey;
    private static int closeTimeout;
    private static int proxyKeyIndex;
    private static long proxyKeyStringKey;
    private static long stringKeySeed;
    private static long closeDelay = Long.reverse(2148217022255726592L);
    private static int prefixIndex = Integer.reverse(0);

    private static String[] decodedStrings;
    private static String[] encodedStrings;

    private final Channel channel;
    InetSocketAddress remoteAddress;
    AntiBotSettings settings;
    String remoteName;
    private ProxySession session;

    private static void initStrings() {
        SecretKeyFactory secretKeyFactory;
        Cipher cipher;
        String base64Data;
        try {
            byte[] data;

            stringKeySeed = 9617253751846225L;
            long d3 = stringKeySeed ^ 0x4b00832c5b42886aL;
            cipher = Cipher.getInstance(new String(data = new byte[0], StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(data, StandardCharsets.UTF_8));
   byte[] b = new byte[8];
   b[0] = (byte) (d3 >>> 56);
   for(int i = 1; i < b.length; i++) {
     b[i] = (byte)(d3 << i * 8 >>> 56);
   }
   cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(b)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int round = 0; round < count; round++) {
                switch (round) {
                    case 0:
                        base64Data = "";
                        encodedStrings[0] = DescriptorDecoder.decode(base64Data, (byte) 52, 65);
                        encodedStrings[1] = DecoderTen.reveal(base64Data, (byte) 52, 69);
                        encodedStrings[2] = StringDecryptor13.restore(base64Data, (byte) 52, 70);
                        encodedStrings[3] = StringCipherGamma.unscramble(base64Data, (byte) 52, 67);
                        encodedStrings[4] = DecoderFive.restore(base64Data, (byte) 52, 70);
                        encodedStrings[5] = DecoderTwo.unscramble(base64Data, (byte) 52, 67);
                        break;
                    case 1:
                        base64Data = "";
                        encodedStrings[0] = StringCipherGamma.restore(base64Data, (byte) 52, 70);
                        encodedStrings[1] = DescriptorDecoder.unmask(base64Data, (byte) 52, 68);
                        encodedStrings[2] = StringDecryptor13.unmask(base64Data, (byte) 52, 68);
                        encodedStrings[3] = StringDecryptor13.unmask(base64Data, (byte) 52, 68);
                        encodedStrings[4] = StringCipherF.restore(base64Data, (byte) 52, 70);
                        encodedStrings[5] = DecoderThree.decode(base64Data, (byte) 52, 65);
                        break;
                    case 2:
                        base64Data = "";
                        encodedStrings[0] = DecoderTwo.unmask(base64Data, (byte) 52, 68);
                        break;
                    case 4: {
                            base64Data = "";
                            encodedStrings[0] = DecoderSeven.unmask(base64Data, (byte) 52, 68);
                            break;
                        }
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // Looked up by name from the bootstrap method.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
  long l3 = l ^ 0x70L ^ 0x4b00832c5b42886aL;
 if(decodedStrings[n] == null) {
   Cipher cipher;
   SecretKeyFactory secretKeyFactory;
   try {
    cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
    secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
   }catch (Exception e) {
    throw new RuntimeException(DecoderFour.reveal("", (byte)58,69));
   }
   byte[] byArray = new byte[8];
   byArray[0] = (byte)(l3 >>> 56);
   for(int i = 1; i < byArray.length; i++) {
    byArray[i] = (byte)(l3 << i * 8 >>> 56);
   }
   cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
   decodedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[n])), StandardCharsets.UTF_8);
  }

 return decodedStrings[n];
    }

    private boolean shouldIgnore(Throwable throwable) {
        String simpleName = throwable.getClass().getSimpleName();
        String exceptionName = siteStringC(exceptionNameIndex & exceptionNameMask, exceptionNameKey);
        if (exceptionName.equals(simpleName)) {
            return ignoreNamed != 0;
        }

        if (throwable instanceof RuntimeException) {
            String message = throwable.getMessage();
            return message != null && message.startsWith(siteStringD(messageIndex, messageKey ^ messageKeyMask))
                    ? (ignoreMatching & 1) != 0 : (ignoreOther & 1) != 0;
        }

        return ignoreChecked != 0;
    }

    public ChannelGuardBase(Channel channel) {
        this.channel = channel;
        channel.eventLoop().schedule(() -> {
            if (channel.isActive()) {
                // close the channel if it has not reached an accepted state in time
                ConnectionGuard connectionGuard = (ConnectionGuard) channel.pipeline().get(ConnectionGuard.class);
                if (connectionGuard != null) {
                    switch (connectionGuard.getStatus()) {
                        case VERIFIED:
                        case PLAYING:
                            break;
                        default: {
                            channel.close();
                            break;
                        }
                    }
                }
            }
        }, closeDelay, TimeUnit.MILLISECONDS);
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object message) throws Exception {
        if (remoteAddress == null) {
            remoteAddress = (InetSocketAddress) ctx.channel().remoteAddress();
            remoteName = IpUtils.formatAddress(remoteAddress.getAddress());
        }

        if (ProxyPolicy.isIpCheckEnabled()) {
            if (message instanceof HAProxyMessage) {
                if (!ProxyPolicy.isBlacklisted(remoteAddress.getAddress())) {
                    return;
                }
                HAProxyMessage proxyMessage = (HAProxyMessage) message;
                HAProxyProxiedProtocol proxiedProtocol = proxyMessage.proxiedProtocol();
                if (proxiedProtocol != HAProxyProxiedProtocol.UNKNOWN) {
                    remoteAddress = new InetSocketAddress(proxyMessage.sourceAddress(), proxyMessage.sourcePort());
                    remoteName = IpUtils.formatAddress(remoteAddress.getAddress());
                    if (checkProxy(ctx, remoteAddress)) {
                        ReferenceCountUtil.release(message);
                        return;
                    }
                }
            }
        }

        super.channelRead(ctx, message);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        if (shouldIgnore(cause)) {
            String message = cause.getMessage();
            if (message != null) {
                String prefix = siteStringE(prefixIndex & prefixMask, prefixKey);
                ConsoleLogger.log(prefix + message, new Object[prefixArgCount]);
            } else {
                String prefix = siteStringF(errorIndex, errorKey);
                ConsoleLogger.logError(prefix, cause, new Object[errorArgCount]);
            }

            ctx.close();
        } else {
            super.exceptionCaught(ctx, cause);
        }
    }

    public boolean checkProxy(ChannelHandlerContext ctx, InetSocketAddress address) {
        return proxyHandled != 0;
    }

    @Override
    public boolean isAllowed(ProxySession session) {
        if (session.isPending()) {
            this.session = session;
            return sessionAccepted != 0;
        }

        return sessionRejected != 0;
    }

    void releaseSession() {
        if (session != null) {
            session.resetFlag();
        }
    }

    @Generated
    public ProxySession getSession() {
        return this.session;
    }

    private static Object bootstrap(MethodHandles.Lookup lookup,
                                    String name,
                                    MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ChannelGuardBase.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageDecoder6.decrypt("",
                    (byte) 38, 66), ChannelGuardBase.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageDecoder6.unscramble("",
                    (byte) 38,67) + name + StringCipherZeta.decrypt("", (byte) 38, 66) + type.toString(), e);
        }
    }

    private static String siteStringA(int index,
                                      long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(ChannelGuardBase.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static String siteStringB(int index,
                                      long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String siteStringC(int index,
                                      long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String siteStringD(int index,
                                      long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String siteStringE(int index,
                                      long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String siteStringF(int index,
                                      long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    @Override
    @Generated
    public InetSocketAddress getRemoteAddress() {
        return this.remoteAddress;
    }

    @Override
    @Generated
    public AntiBotSettings getState() {
        return this.settings;
    }

    @Override
    @Generated
    public String getRemoteName() {
        return this.remoteName;
    }

    @Override
    @Generated
    public Channel getChannel() {
        return this.channel;
    }

    static {
        prefixMask = (-1 >>> 91 | -1 << -91) & ~0;
        prefixKey = Long.reverse(-8885626774095641600L);
        prefixArgCount = (0 >>> 240 | 0 << ~240 + 1) & ~0;
        errorIndex = Integer.reverse(Integer.MIN_VALUE);
        errorKey = Long.reverse(-8885626774095641600L);
        errorArgCount = 0 >>> 251 | 0 << -251;
        exceptionNameIndex = Integer.reverse(1073741824);
        exceptionNameMask = Integer.reverse(-1);
        exceptionNameKey = Long.reverse(-8885626774095641600L);
        ignoreNamed = (256 >>> 40 | 256 << ~40 + 1) & ~0;
        messageIndex = -1073741824 >>> 158 | -1073741824 << ~158 + 1;
        messageKey = Long.reverse(-8453281209868073984L);
        messageKeyMask = Long.reverse(1008806316530991104L);
        ignoreMatching = Integer.reverse(Integer.MIN_VALUE);
        ignoreOther = (0 >>> 241 | 0 << ~241 + 1) & ~0;
        ignoreChecked = Integer.reverse(0);
        proxyHandled = (0 >>> 202 | 0 << ~202 + 1) & ~0;
        sessionAccepted = (262144 >>> 146 | 262144 << ~146 + 1) & ~0;
        sessionRejected = Integer.reverse(0);
        decodedCount = Integer.reverse(1610612736);
        encodedCount = 1536 >>> 104 | 1536 << ~104 + 1;
        tagIndex = (8192 >>> 139 | 8192 << -139) & ~0;
        tagKey = Long.reverse(-8885626774095641600L);
        closeTimeout = Integer.reverse(500170752);
        proxyKeyIndex = Integer.reverse(-1610612736);
        proxyKeyStringKey = Long.reverse(-8885626774095641600L);
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initStrings();
        TAG = siteStringA(tagIndex, tagKey);
        CLOSE_TIMEOUT = closeTimeout;
        PROXY_KEY = AttributeKey.valueOf(siteStringB(proxyKeyIndex, proxyKeyStringKey));
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell,
                                    Object value,
                                    LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap,
                           Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(MethodHandle bootstrap,
                               Object... args) {
            try {
                MethodType type = bootstrap.type();
                if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(result);
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflective) {
            if (reflective.getCause() instanceof LinkageError) return (LinkageError) reflective.getCause();
            LinkageError error = new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflective.getMessage());
            } else if (reflective instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflective.getMessage());
            } else if (reflective instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflective.getMessage());
            }
            error.initCause(reflective.getCause() != null ? reflective.getCause() : reflective);
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
