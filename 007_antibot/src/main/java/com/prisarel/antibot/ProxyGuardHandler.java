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
import lombok.SneakyThrows;

public class ProxyGuardHandler extends ChannelInboundHandlerAdapter implements RemoteConnection {

    String ipHash;

    private static final int limit;
    public static final String label;
    private static long nameSeed;
    private static long labelSeed;
    private static int nameCode;
    private static int bitMask;
    private static int counterI;
    private static long tagSeed;
    private static long keyMix;
    public static final AttributeKey<Boolean> proxyFlagKey;

    private static long keySeedA;
    private static int messageSeed = Integer.reverse(0);
    private static int tagBitsA;

    private static int gateMask;
    private static int decodedCount;
    private static int sizeW;
    private static int encodedCount;
    private static int maskX;
    private static int tableLimit;
    private static String[] decryptedStrings;
    private static int xorMask;
    private static int blockFlag;
    private static int bindFlag;
    private static int rejectFlag;
    private static long prefixSeed;
    private static int prefixCode;
    private static int closeOnErrorFlag;
    private static int ignoreBits;
    private static int alertFlagA;
    private static int otherErrorFlag;

    private static String[] encryptedStrings;

    private static long desKeySeed;
    private static long lengthSeed;
    private static long reverseSeed = Long.reverse(2148217022255726592L);
    private final Channel channel;
    InetSocketAddress remoteAddress;
    ProtocolVersion connectionFilter;
    private ClientSession3 session;

    static {
        keySeedA = Long.reverse(-2879823618633890285L);
        tagBitsA = 0 >>> 173 | 0 << ~173 + 1;
        bitMask = Integer.reverse(Integer.MIN_VALUE);
        gateMask = Integer.reverse(-1);
        labelSeed = Long.reverse(-2879823618633890285L);
        counterI = Integer.reverse(0);
        nameCode = Integer.reverse(1073741824);
        nameSeed = Long.reverse(-2879823618633890285L);
        closeOnErrorFlag = 128 >>> 71 | 128 << -71;
        prefixCode = Integer.reverse(-1073741824);
        prefixSeed = Long.reverse(-2879823618633890285L);
        ignoreBits = (268435456 >>> 60 | 268435456 << ~60 + 1) & ~0;
        alertFlagA = Integer.reverse(0);
        otherErrorFlag = (0 >>> 240 | 0 << ~240 + 1) & ~0;
        blockFlag = (0 >>> 178 | 0 << -178) & ~0;
        bindFlag = Integer.reverse(Integer.MIN_VALUE);
        rejectFlag = 0 >>> 194 | 0 << ~194 + 1;
        decodedCount = (24576 >>> 236 | 24576 << -236) & ~0;
        encodedCount = Integer.reverse(1610612736);
        sizeW = (64 >>> 228 | 64 << ~228 + 1) & ~0;
        maskX = -1 >>> 27 | -1 << -27;
        lengthSeed = Long.reverse(-2879823618633890285L);
        tableLimit = (49152000 >>> 110 | 49152000 << ~110 + 1) & ~0;
        xorMask = Integer.reverse(-1610612736);
        tagSeed = Long.reverse(1875977587869353491L);
        keyMix = Long.reverse(-4467570830351532032L);
        decryptedStrings = new String[decodedCount];
        encryptedStrings = new String[encodedCount];
        initEncryptedStrings();
        label = linkString0(sizeW & maskX, lengthSeed);
        limit = tableLimit;
        proxyFlagKey = AttributeKey.valueOf(linkString1(xorMask, tagSeed ^ keyMix));
    }

    private static void initEncryptedStrings() {
        try {
            desKeySeed = -4008148956013719464L;
            long keyMaterial = desKeySeed ^ 0x282a20b82bb928c6L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            int keyLength = 8;
            byte[] keyBytes = new byte[keyLength];
            keyBytes[0] = (byte) (keyMaterial >>> 56);
            for (int i = 1; i < keyLength; ++i) {
                keyBytes[i] = (byte) (keyMaterial << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int stageCount = 1;
            for (int stage = 0; stage < stageCount; stage++) {
                switch (stage) {
                    case 0:
                        encryptedStrings[0] = EncodedStringTable5.expand("", (byte) 121, 69);
                        encryptedStrings[1] = StringCipherG.resolve("", (byte) 121, 70);
                        encryptedStrings[2] = PackedStrings.expand("", (byte) 121, 69);
                        encryptedStrings[3] = SealedStrings.unmask("", (byte) 121, 67);
                        encryptedStrings[4] = StringVault.unseal("", (byte) 121, 66);
                        encryptedStrings[5] = EncodedStringTable5.resolve("", (byte) 121, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = StringStore.resolve("", (byte) 121, 70);
                        encryptedStrings[1] = TextPool.unseal("", (byte) 121, 66);
                        encryptedStrings[2] = StringArchive.unmask("", (byte) 121, 67);
                        encryptedStrings[3] = StringCipherG.resolve("", (byte) 121, 70);
                        encryptedStrings[4] = CredentialTexts.unseal("", (byte) 121, 66);
                        encryptedStrings[5] = StringVault.unpack("", (byte) 121, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = EncodedTexts.unpack("", (byte) 121, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = SealedStrings.unpack("", (byte) 121, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // decrypts and caches the string at the given index; looked up by name from bootstrap
    private static String a(
            int stringIndex,
            long runtimeSeed
    ) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long baseSeed = runtimeSeed ^ 0x43L ^ 0x282a20b82bb928c6L;
        if (decryptedStrings[stringIndex] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(CipherTexts.resolve("", (byte) 8, 70));
            }
            int keyLength = 8;
            byte[] keyBytes = new byte[keyLength];
            keyBytes[0] = (byte) (baseSeed >>> 56);
            for (int i = 1; i < keyLength; ++i) {
                keyBytes[i] = (byte) (baseSeed << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[stringIndex] =
                    new String(
                            cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[stringIndex])),
                            StandardCharsets.UTF_8);
        }
        return decryptedStrings[stringIndex];
    }

    // flow: lifecycle, logging, exception handling

    private boolean isIgnoredException(Throwable e) {
        if (linkString4(nameCode, nameSeed).equals(e.getClass().getSimpleName())) {
            return closeOnErrorFlag != 0;
        }
        if (e instanceof RuntimeException) {
            String message = e.getMessage();
            return message == null || !message.startsWith(linkString5(prefixCode, prefixSeed)) ? (alertFlagA & 1) != 0 : (ignoreBits & 1) != 0;
        }
        return otherErrorFlag != 0;
    }

    @Override
    @SneakyThrows
    public void exceptionCaught(
            ChannelHandlerContext ctx,
            Throwable cause
    ) {
        if (isIgnoredException(cause)) {
            final String message = cause.getMessage();
            if (message != null) {
                Logger2.log(linkString2(messageSeed, keySeedA) + message, new Object[tagBitsA]);
            } else {
                Logger2.logException(linkString3(bitMask & gateMask, labelSeed), cause, new Object[counterI]);
            }
            ctx.close();
            return;
        }
        super.exceptionCaught(ctx, cause);
    }

    public boolean isBlockedAddress(ChannelHandlerContext ctx, InetSocketAddress address) {
        return blockFlag != 0;
    }

    @Override
    public boolean accepts(final ClientSession3 session) {
        if (session.checkAndSetFlag()) {
            this.session = session;
            return bindFlag != 0;
        }
        return rejectFlag != 0;
    }

    public ProxyGuardHandler(final Channel channel) {
        this.channel = channel;
        // after the delay, closes the channel unless its forward handler reached one of the two accepted states
        channel.eventLoop().schedule(() -> {
            if (channel.isActive()) {
                final ProxyForwardHandler proxyForwardHandler = (ProxyForwardHandler) channel.pipeline()
                        .get(ProxyForwardHandler.class);
                if (proxyForwardHandler != null) {
                    switch (proxyForwardHandler.getState()) {
                        case INGESTED:
                        case FORWARDED:
                            break;
                        default:
                            channel.close();
                    }
                }
            }
        }, reverseSeed, TimeUnit.MILLISECONDS);
    }

    // flow: accessors

    @Override
    public @Generated InetSocketAddress getAddress() {
        return remoteAddress;
    }

    @Override
    public @Generated Channel getChannel() {
        return channel;
    }

    @Override
    public @Generated String getName() {
        return ipHash;
    }

    @Override
    public @Generated ProtocolVersion getInfo() {
        return connectionFilter;
    }

    @Generated
    public ClientSession3 getSession() {
        return session;
    }

    @Override
    @SneakyThrows
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        if (remoteAddress == null) {
            remoteAddress = (InetSocketAddress) ctx.channel().remoteAddress();
            ipHash = AddressFormatter.format(remoteAddress.getAddress());
        }

        if (BotGuard.isLockdown()) {
            if (msg instanceof HAProxyMessage) {
                if (!BotGuard.isBlockedAddress(remoteAddress.getAddress())) {
                    return;
                }

                HAProxyMessage m = (HAProxyMessage) msg;
                if (m.proxiedProtocol() != HAProxyProxiedProtocol.UNKNOWN) {
                    remoteAddress = new InetSocketAddress(m.sourceAddress(), m.sourcePort());

                    ipHash = AddressFormatter.format(remoteAddress.getAddress());
                    if (isBlockedAddress(ctx, remoteAddress)) {
                        ReferenceCountUtil.release(msg);
                        return;
                    }
                }
            }
        }

        super.channelRead(ctx, msg);
    }

    void releaseSession() {
        if (session != null) {
            session.clearFlag();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // bootstrap that links the string call sites to a(int, long)
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType mt) {
        try {
            MethodHandle handler = lookup.findStatic(
                    ProxyGuardHandler.class,
                    new String(new byte[] { 'a' }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            com.prisarel.antibot.StringCipherG.decode("", (byte) 82, 68),
                            ProxyGuardHandler.class.getClassLoader()
                    )
            );
            return new MutableCallSite(handler.asType(mt));
        } catch (Exception e) {
            throw new RuntimeException(
                    com.prisarel.antibot.CredentialTexts.decode("", (byte) 82, 68)
                            + name
                            + com.prisarel.antibot.EncodedStringTable5.resolve("", (byte) 82, 70)
                            + mt.toString(), e);
        }
    }

    private static final class CallLinkage {

        static final AtomicReferenceArray<CallLinkage> cells =
                new AtomicReferenceArray<>(6 + 1);

        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() != null ? e.getCause() : e);
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static String linkString0(int code, long seed) {
        CallLinkage cl = CallLinkage.cells.get(0);
        if (cl == null) {
            try {
                cl = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    stringType()), null);
            } catch (LinkageError e) {
                cl = CallLinkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) cl.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallLinkage h = CallLinkage.cells.get(1);
        if (h == null) {
            try {
                h = CallLinkage.keep(1, MethodHandles.lookup().findStatic(ProxyGuardHandler.class, "",
                    bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                h = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                h = CallLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) h.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class,
            new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }

    private static String linkString1(int code, long seed) {
        CallLinkage cl = CallLinkage.cells.get(2);
        if (cl == null) {
            try {
                cl = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    stringType()), null);
            } catch (LinkageError e) {
                cl = CallLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cl.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String linkString2(int code, long seed) {
        CallLinkage cl = CallLinkage.cells.get(3);
        if (cl == null) {
            try {
                cl = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    stringType()), null);
            } catch (LinkageError e) {
                cl = CallLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cl.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String linkString3(int code, long seed) {
        CallLinkage cl = CallLinkage.cells.get(4);
        if (cl == null) {
            try {
                cl = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    stringType()), null);
            } catch (LinkageError e) {
                cl = CallLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cl.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String linkString4(int code, long seed) {
        CallLinkage cl = CallLinkage.cells.get(5);
        if (cl == null) {
            try {
                cl = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    stringType()), null);
            } catch (LinkageError e) {
                cl = CallLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) cl.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String linkString5(int code, long seed) {
        CallLinkage cl = CallLinkage.cells.get(6);
        if (cl == null) {
            try {
                cl = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                    stringType()), null);
            } catch (LinkageError e) {
                cl = CallLinkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) cl.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
}
