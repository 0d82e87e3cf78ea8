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

public class ConnectionFilterHandler extends ChannelInboundHandlerAdapter implements PlayerConnection {

    public static final String PROXY_HEADER;
    public static final AttributeKey<Boolean> VERIFIED_ATTR;

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            MethodHandle methodHandle = lookup.findStatic(ConnectionFilterHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder22.restore("", (byte)3, 70), ConnectionFilterHandler.class.getClassLoader()));
            return new MutableCallSite(methodHandle.asType(methodType));
        }
        catch (Exception exception) {
            throw new RuntimeException(StringDecoderG.unscramble("", (byte)3, 67) + name + ChannelStringsH.decode("", (byte)3, 65) + methodType.toString(), exception);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteLinkage keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new CallSiteLinkage(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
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

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object object = methodHandle.invokeWithArguments(objectArray);
                return MethodHandles.identity((Class<?>)objectArray[2]).invoke(object);
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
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

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ConnectionFilterHandler.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] classArray = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classArray);
    }

    private static MethodType decryptType() {
        Class<?>[] classArray = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classArray);
    }

    private static String decodeAttributeName(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(ConnectionFilterHandler.bootstrapHandle(), MethodHandles.lookup(), "", ConnectionFilterHandler.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
            return string;
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeExceptionName(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(ConnectionFilterHandler.bootstrapHandle(), MethodHandles.lookup(), "", ConnectionFilterHandler.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
            return string;
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeMessagePrefix(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(4);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(ConnectionFilterHandler.bootstrapHandle(), MethodHandles.lookup(), "", ConnectionFilterHandler.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
            return string;
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeLogPrefix(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(5);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(ConnectionFilterHandler.bootstrapHandle(), MethodHandles.lookup(), "", ConnectionFilterHandler.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
            return string;
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeLogMessage(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(6);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(ConnectionFilterHandler.bootstrapHandle(), MethodHandles.lookup(), "", ConnectionFilterHandler.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(6, null, linkageError);
            }
        }
        try {
            String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
            return string;
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private final Channel channel;
    private static int emptyArgCount;
    private static int noLogArgCount;
    private static long keyH;
    private static long keyI;
    private static long keyL;
    private static long keyM;
    private static int classCode;
    private static long xorKeyP;
    private static int messageMatchOffset;
    private static int keyB3;
    private static long pipelineKeyA;
    private static long sessionKeyLow;
    private static int bufferSize;
    private static int errorFlagN;
    private static int nonRuntimeFlag;
    private static int rtFlagR;
    private static int rtFlagQ;
    private static int cacheSize;
    private static int stringTableSize;
    private static long delayMillis = Long.reverse(2148217022255726592L);
    private static int acceptFlag;
    private static int rejectFlag;
    private static int blockFlag;
    private static int markerValue;
    private static final int marker;
    private static int headerIndexBits;
    private static int headerIndexMask;
    private static long headerKey;
    private static int attributeIndex;
    private static long attributeKeyHigh;
    private static long attributeKeyLow;
    private static long cipherKeySeed;
    private static String[] decryptCache;
    private static String[] stringCache;
    private ConnectionTracker session;
    InetSocketAddress remoteAddress;
    String clientIp;
    ProtocolVersion profile;

    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        byte[] byArray;
        int n2;
        Cipher cipher;
        SecretKeyFactory secretKeyFactory;
        long l2 = l ^ 0x59L ^ 0x29e183f12c2a0037L;
        if (decryptCache[n] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(StringDecoderE.reveal("", (byte)57, 69));
            }
            byArray = new byte[8];
            byArray[0] = (byte)(l2 >>> 56);
            for (n2 = 1; n2 < 8; ++n2) {
                byArray[n2] = (byte)(l2 << n2 * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            decryptCache[n] = new String(cipher.doFinal(Base64.getDecoder().decode(stringCache[n])), StandardCharsets.UTF_8);
        }
        return decryptCache[n];
    }

    public ConnectionFilterHandler(Channel channel) {
        this.channel = channel;
        // Close the connection after the delay unless the client reached an accepted state
        channel.eventLoop().schedule(() -> {
            if (channel.isActive()) {
                ClientContext clientContext = channel.pipeline().get(ClientContext.class);
                if (clientContext != null) {
                    switch (clientContext.getState()) {
                        case LOGIN: 
                        case PLAY: {
                            break;
                        }
                        default: {
                            channel.close();
                        }
                    }
                }
            }
        }, delayMillis, TimeUnit.MILLISECONDS);
    }

    @Override
    public void channelRead(ChannelHandlerContext channelHandlerContext, Object object) throws Exception {
        if (this.remoteAddress == null) {
            this.remoteAddress = (InetSocketAddress)channelHandlerContext.channel().remoteAddress();
            this.clientIp = AddressFormatter.format(this.remoteAddress.getAddress());
        }
        // A proxy header replaces the remote address with the real client address
        if (AntiBotGuard2.isEnabled() && object instanceof HAProxyMessage) {
            if (!AntiBotGuard2.isBlockedHost(this.remoteAddress.getAddress())) {
                return;
            }
            HAProxyMessage hAProxyMessage = (HAProxyMessage)object;
            if (hAProxyMessage.proxiedProtocol() != HAProxyProxiedProtocol.UNKNOWN) {
                InetSocketAddress inetSocketAddress = new InetSocketAddress(hAProxyMessage.sourceAddress(), hAProxyMessage.sourcePort());
                this.remoteAddress = inetSocketAddress;
                this.clientIp = AddressFormatter.format(inetSocketAddress.getAddress());
                if (this.isBlocked(channelHandlerContext, inetSocketAddress)) {
                    ReferenceCountUtil.release(hAProxyMessage);
                    return;
                }
            }
        }
        super.channelRead(channelHandlerContext, object);
    }

    void release() {
        if (this.session != null) {
            this.session.close();
        }
    }

    private boolean shouldClose(Throwable throwable) {
        if (decodeExceptionName(classCode, keyL ^ keyM).equals(throwable.getClass().getSimpleName())) {
            return errorFlagN != 0;
        }
        if (throwable instanceof RuntimeException) {
            String string = throwable.getMessage();
            return string == null || !string.startsWith(decodeMessagePrefix(messageMatchOffset, xorKeyP)) ? (rtFlagR & 1) != 0 : (rtFlagQ & 1) != 0;
        }
        return nonRuntimeFlag != 0;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext channelHandlerContext, Throwable throwable) throws Exception {
        if (this.shouldClose(throwable)) {
            String string = throwable.getMessage();
            if (string != null) {
                Logger2.warn(decodeLogPrefix(keyB3, pipelineKeyA ^ sessionKeyLow) + string, new Object[emptyArgCount]);
            } else {
                Logger2.error(decodeLogMessage(bufferSize, keyH ^ keyI), throwable, new Object[noLogArgCount]);
            }
            channelHandlerContext.close();
        } else {
            super.exceptionCaught(channelHandlerContext, throwable);
        }
    }

    public boolean isBlocked(ChannelHandlerContext channelHandlerContext, InetSocketAddress inetSocketAddress) {
        return blockFlag != 0;
    }

    @Override
    public boolean sendPacket(ConnectionTracker connectionTracker) {
        if (connectionTracker.isValid()) {
            this.session = connectionTracker;
            return acceptFlag != 0;
        }
        return rejectFlag != 0;
    }

    private static void initStrings() {
        try {
            cipherKeySeed = 2226158948475069748L;
            long l = cipherKeySeed ^ 0x29e183f12c2a0037L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l >>> 56);
            for (int n3 = 1; n3 < 8; ++n3) {
                byArray[n3] = (byte)(l << n3 * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            for (int n = 1, n2 = 0; n2 < n; ++n2) {
                switch (n2) {
                    case 0: {
                        stringCache[0] = StringDecoder1.decipher("", (byte)120, 68);
                        stringCache[1] = StringDecoder72.decode("", (byte)120, 65);
                        stringCache[2] = StringDecoderI.decode("", (byte)120, 65);
                        stringCache[3] = StringDecoder8.unscramble("", (byte)120, 67);
                        stringCache[4] = StringDecoder6.reveal("", (byte)120, 69);
                        stringCache[5] = StringDecoderD.decipher("", (byte)120, 68);
                        break;
                    }
                    case 1: {
                        stringCache[0] = StringDecoderE.unmask("", (byte)120, 66);
                        stringCache[1] = StringDecoderK.unscramble("", (byte)120, 67);
                        stringCache[2] = StringDecoderA.unscramble("", (byte)120, 67);
                        stringCache[3] = StringDecoder1.unmask("", (byte)120, 66);
                        stringCache[4] = StringDecoder6.decipher("", (byte)120, 68);
                        stringCache[5] = StringDecoderB5.restore("", (byte)120, 70);
                        break;
                    }
                    case 2: {
                        stringCache[0] = CommandStrings.decode("", (byte)120, 65);
                        break;
                    }
                    case 4: {
                        stringCache[0] = StringDecoderD.restore("", (byte)120, 70);
                        break;
                    }
                }
            }
        }
        catch (Throwable throwable) {
            throw ConnectionFilterHandler.sneakyThrow(throwable);
        }
    }

    @Override
    @Generated
    public Channel getChannel() {
        return this.channel;
    }

    @Generated
    public ConnectionTracker getSession() {
        return this.session;
    }

    @Override
    @Generated
    public InetSocketAddress getRemoteAddress() {
        return this.remoteAddress;
    }

    @Override
    @Generated
    public ProtocolVersion getProfile() {
        return this.profile;
    }

    @Override
    @Generated
    public String getName() {
        return this.clientIp;
    }

    static {
        keyB3 = (0 >>> 147 | 0 << ~147 + 1) & ~0;
        pipelineKeyA = Long.reverse(3217706051845957496L);
        sessionKeyLow = Long.reverse(-7349874591868649472L);
        emptyArgCount = (0 >>> 230 | 0 << -230) & ~0;
        bufferSize = (1048576 >>> 148 | 1048576 << ~148 + 1) & ~0;
        keyH = Long.reverse(3217706051845957496L);
        keyI = Long.reverse(-7349874591868649472L);
        noLogArgCount = Integer.reverse(0);
        classCode = Integer.reverse(1073741824);
        keyL = Long.reverse(3217706051845957496L);
        keyM = Long.reverse(-7349874591868649472L);
        errorFlagN = Integer.reverse(Integer.MIN_VALUE);
        messageMatchOffset = Integer.reverse(-1073741824);
        xorKeyP = Long.reverse(-5285090044629538952L);
        rtFlagQ = Integer.reverse(Integer.MIN_VALUE);
        rtFlagR = (0 >>> 4 | 0 << -4) & ~0;
        nonRuntimeFlag = Integer.reverse(0);
        blockFlag = 0 >>> 121 | 0 << -121;
        acceptFlag = (2 >>> 33 | 2 << -33) & ~0;
        rejectFlag = Integer.reverse(0);
        cacheSize = 768 >>> 135 | 768 << -135;
        stringTableSize = (786432 >>> 49 | 786432 << ~49 + 1) & ~0;
        markerValue = (-1149239296 >>> 244 | -1149239296 << -244) & ~0;
        headerIndexBits = Integer.reverse(536870912);
        headerIndexMask = (-1 >>> 45 | -1 << ~45 + 1) & ~0;
        headerKey = Long.reverse(-5285090044629538952L);
        attributeIndex = 10240 >>> 203 | 10240 << -203;
        attributeKeyHigh = Long.reverse(3217706051845957496L);
        attributeKeyLow = Long.reverse(-7349874591868649472L);
        decryptCache = new String[cacheSize];
        stringCache = new String[stringTableSize];
        ConnectionFilterHandler.initStrings();
        marker = markerValue;
        PROXY_HEADER = decodeProxyHeader(headerIndexBits & headerIndexMask, headerKey);
        VERIFIED_ATTR = AttributeKey.valueOf(decodeAttributeName(attributeIndex, attributeKeyHigh ^ attributeKeyLow));
    }

    private static String decodeProxyHeader(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(ConnectionFilterHandler.bootstrapHandle(), MethodHandles.lookup(), "", ConnectionFilterHandler.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            String string = (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
            return string;
        }
        catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
}
