package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;
import lombok.Setter;

public class AntiBotDecoder extends ByteToMessageDecoder {

    private final ConnectionGuardHandler2 info;
    private final ConnectionGuard stats;
    private final ConnectionStats config;

    @Setter private int readLimit = BotGuard.isProtectionEnabled() ? AntiBotDecoder.seedE : AntiBotDecoder.limitSeed;

    public void resetReadLimit() {
        this.readLimit = resetLimitValue;
    }

    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        try {
            decodeFrames(ctx, in, out);
        } catch (Throwable t) {
            Logger2.logError(resolveString1(zeroSeedB, keyLongA), t, new Object[zeroSeed]);
        }
    }

    private void decodeFrames(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        if (!ctx.channel().isActive()) {
            in.skipBytes(in.readableBytes());
            return;
        }

        if (this.readLimit < AntiBotDecoder.minLimit && in.readableBytes() > AntiBotDecoder.minReadable) {
            rejectConnection(ctx, in);
            return;
        }

        in.markReaderIndex();

        // Skip over length-prefix bytes that carry the continuation bit, then read the frame length
        int validPackets = AntiBotDecoder.zero;
        while (validPackets < this.readLimit) {
            if (!in.isReadable()) {
                in.resetReaderIndex();
                return;
            }

            if (in.readByte() < 0) {
                validPackets++;
                continue;
            }

            in.resetReaderIndex();
            int i = PacketBufferUtil.readVarIntMax(in, this.readLimit);

            if (i <= 0) {
                break;
            }

            if (in.readableBytes() < i) {
                in.resetReaderIndex();
                return;
            }

            ByteBuf slice = in.slice(in.readerIndex(), i).retain();
            in.skipBytes(i);

            out.add(slice);
            return;
        }

        rejectConnection(ctx, in);
    }

    private void rejectConnection(ChannelHandlerContext ctx, ByteBuf in) {
        this.config.recordClose();

        if (this.config.getThreatLevel().getName()) {
            this.stats.recordAttempt(this.info.ipAddress);
        }

        if (BotGuard.checkRate((byte) AntiBotDecoder.seedF)) {
            String level = this.config.getThreatLevel().getName() ? resolveString2(AntiBotDecoder.indexSeedB, AntiBotDecoder.keyLongB ^ AntiBotDecoder.keyLongC) : resolveString3(AntiBotDecoder.indexSeed, AntiBotDecoder.keyLongI ^ AntiBotDecoder.keyLongF);
            Logger2.log(resolveString4(AntiBotDecoder.seedA, AntiBotDecoder.keyLongG) + level + resolveString5(AntiBotDecoder.seedB & AntiBotDecoder.seedD, AntiBotDecoder.keyLongH) + this.info.remoteAddress + resolveString6(AntiBotDecoder.seedC, AntiBotDecoder.keyLongD ^ AntiBotDecoder.keyLongE), new Object[AntiBotDecoder.logCount]);
        }

        in.skipBytes(in.readableBytes());
        ctx.channel().close();
    }

    private static int seedA = Integer.reverse(-1073741824);
    private static int seedB = 536870912 >>> 59 | 536870912 << ~59 + 1;
    private static int seedC = Integer.reverse(-1610612736);
    private static int seedD = (-1 >>> 52 | -1 << ~52 + 1) & ~0;
    private static int seedE = Integer.reverse(-1073741824);
    private static int seedF = 0 >>> 193 | 0 << ~193 + 1;
    private static int limitSeed = Integer.reverse(1073741824);
    private static int zero = 0 >>> (Integer.numberOfTrailingZeros(0) & 31) | 0 << ~(Integer.numberOfTrailingZeros(0) & 31) + 1;
    private static int zeroSeed = Integer.reverse(0);
    private static int zeroSeedB = 0 >>> 142 | 0 << -142;
    private static int indexSeed = 65536 >>> 143 | 65536 << -143;
    private static int indexSeedB = Integer.reverse(Integer.MIN_VALUE);
    private static int resetLimitValue = Integer.reverse(-1073741824);
    private static int minLimit = (6 >>> 1 | 6 << -1) & ~0;
    private static int minReadable = Integer.reverse(398458880);
    private static int logCount = 0 >>> 223 | 0 << -223;
    private static int labelIndex = Integer.reverse(1610612736);
    private static int labelMask = (-1 >>> 200 | -1 << -200) & ~0;
    private static int frameLimitValue = 1048576000 >>> 52 | 1048576000 << -52;
    private static int stringsCount = Integer.reverse(-536870912);
    private static int stringCacheSize = Integer.reverse(-536870912);
    private static String[] decryptedCache = new String[AntiBotDecoder.stringsCount];
    private static String[] encryptedStrings = new String[AntiBotDecoder.stringCacheSize];
    private static long keySeed;
    private static long keyLongA = Long.reverse(-5760776647359417457L);
    private static long keyLongB = Long.reverse(8794857348302025615L);
    private static long keyLongC = Long.reverse(-3891110078048108544L);
    private static long keyLongD = Long.reverse(8794857348302025615L);
    private static long keyLongE = Long.reverse(-3891110078048108544L);
    private static long keyLongF = Long.reverse(-3891110078048108544L);
    private static long keyLongG = Long.reverse(-5760776647359417457L);
    private static long keyLongH = Long.reverse(-5760776647359417457L);
    private static long keyLongI = Long.reverse(8794857348302025615L);
    private static long labelKey = Long.reverse(-5760776647359417457L);
    static {
        AntiBotDecoder.initEncryptedStrings();
    }
    private static final int frameLimit = AntiBotDecoder.frameLimitValue;
    public static final String label = AntiBotDecoder.resolveString0(AntiBotDecoder.labelIndex & AntiBotDecoder.labelMask, AntiBotDecoder.labelKey);

    // Looked up by name from bootstrapCallSite; decrypts and caches an entry of encryptedStrings
    private static String a(int key, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long longKey = seed ^ 83L ^ 0x9d4cda1722aa3736L;
        if (AntiBotDecoder.decryptedCache[key] == null) {
            Cipher desCipher;
            SecretKeyFactory keyFactory;
            try {
                desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageDecoder.decode("", (byte) 48, 66));
            }
            byte[] rawKeyData = new byte[8];
            rawKeyData[0] = (byte) (longKey >>> 56);
            for (int i = 1; i < 8; i++) {
                rawKeyData[i] = (byte) (longKey << i * 8 >>> 56);
            }
            desCipher.init(2, keyFactory.generateSecret(new DESKeySpec(rawKeyData)), new IvParameterSpec(new byte[8]));
            AntiBotDecoder.decryptedCache[key] = new String(desCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[key])), StandardCharsets.UTF_8);
        }
        return decryptedCache[key];
    }

    private static void initEncryptedStrings() {
        try {
            AntiBotDecoder.keySeed = -1023051603873517474L;
            long longKey = AntiBotDecoder.keySeed ^ 0x9d4cda1722aa3736L;
            Cipher desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] rawKeyData = new byte[8];
            rawKeyData[0] = (byte) (longKey >>> 56);
            for (int i = 1; i < 8; i++) {
                rawKeyData[i] = (byte) (longKey << i * 8 >>> 56);
            }
            desCipher.init(2, keyFactory.generateSecret(new DESKeySpec(rawKeyData)), new IvParameterSpec(new byte[8]));
            int caseLimit = 1;
            int caseVar = 0;
            while (caseVar < caseLimit) {
                switch (caseVar) {
                    case 0: {
                        encryptedStrings[0] = CaptchaLogStringDecoder.decode("", (byte) 21, 67);
                        encryptedStrings[1] = FieldNameStrings.decode("", (byte) 21, 65);
                        encryptedStrings[2] = StringDecoder07.decode("", (byte) 21, 69);
                        encryptedStrings[3] = StringDecoder08.decode("", (byte) 21, 67);
                        encryptedStrings[4] = CipherErrorMessages.decode("", (byte) 21, 67);
                        encryptedStrings[5] = StringDecoderF.decode("", (byte) 21, 69);
                        encryptedStrings[6] = ByteStringDecoder.decode("", (byte) 21, 68);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoderH.decode("", (byte) 21, 69);
                        encryptedStrings[1] = DescriptorDecoder.decode("", (byte) 21, 68);
                        encryptedStrings[2] = StringDecoderF.decode("", (byte) 21, 69);
                        encryptedStrings[3] = ErrorMessageDecoder.decode("", (byte) 21, 69);
                        encryptedStrings[4] = MessageStrings.decode("", (byte) 21, 68);
                        encryptedStrings[5] = StringDecoder10.decode("", (byte) 21, 67);
                        encryptedStrings[6] = StringDecoderB.decode("", (byte) 21, 65);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = ArrayDecoder.decode("", (byte) 21, 65);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = MessageStrings.decodeSecondary("", (byte) 21, 70);
                        break;
                    }
                }
                ++caseVar;
            }
        } catch (Throwable t) {
            throw AntiBotDecoder.rethrow(t);
        }
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotDecoder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder02.decode("", (byte) 81, 65), AntiBotDecoder.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder17.decode("", (byte) 81, 65) + name + StringDecoderF2.decode("", (byte) 81, 69) + type.toString(), e);
        }
    }

    @Generated
    public AntiBotDecoder(ConnectionGuardHandler2 info, ConnectionGuard stats, ConnectionStats config) {
        this.info = info;
        this.stats = stats;
        this.config = config;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String resolveString0(int i0, long l0) {
        CallSiteCache target = CallSiteCache.cells.get(0);
        if (target == null) {
            try {
                target = CallSiteCache.keep(0, CallSiteCache.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                target = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) target.get()).getTarget().invokeExact(i0, l0);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle resolveHandle() {
        CallSiteCache target = CallSiteCache.cells.get(1);
        if (target == null) {
            try {
                target = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(AntiBotDecoder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                target = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                target = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) target.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String resolveString1(int i0, long l0) {
        CallSiteCache target = CallSiteCache.cells.get(2);
        if (target == null) {
            try {
                target = CallSiteCache.keep(2, CallSiteCache.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                target = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) target.get()).getTarget().invokeExact(i0, l0);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String resolveString2(int i0, long l0) {
        CallSiteCache target = CallSiteCache.cells.get(3);
        if (target == null) {
            try {
                target = CallSiteCache.keep(3, CallSiteCache.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                target = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) target.get()).getTarget().invokeExact(i0, l0);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String resolveString3(int i0, long l0) {
        CallSiteCache target = CallSiteCache.cells.get(4);
        if (target == null) {
            try {
                target = CallSiteCache.keep(4, CallSiteCache.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                target = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) target.get()).getTarget().invokeExact(i0, l0);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String resolveString4(int i0, long l0) {
        CallSiteCache target = CallSiteCache.cells.get(5);
        if (target == null) {
            try {
                target = CallSiteCache.keep(5, CallSiteCache.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                target = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) target.get()).getTarget().invokeExact(i0, l0);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String resolveString5(int i0, long l0) {
        CallSiteCache target = CallSiteCache.cells.get(6);
        if (target == null) {
            try {
                target = CallSiteCache.keep(6, CallSiteCache.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                target = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) target.get()).getTarget().invokeExact(i0, l0);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String resolveString6(int i0, long l0) {
        CallSiteCache target = CallSiteCache.cells.get(7);
        if (target == null) {
            try {
                target = CallSiteCache.keep(7, CallSiteCache.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                target = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) target.get()).getTarget().invokeExact(i0, l0);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
