package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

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
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import com.prisarel.antibot.captcha.nbt.CompoundTag;

import lombok.Generated;

public class CaptchaDataPacket implements PacketListener {

    private final int type;
    private final boolean enabled;
    private final int level;
    private final int attempts;
    private final Set<String> answers;
    private final String sessionKey;
    private final int code;
    private final long nonce;
    private final int extra;
    private final int countR;
    private final String text;
    private final int maxS;
    private final boolean checked;
    private final boolean requireAck;

    private final boolean hasHash;
    private final boolean verified;
    private final boolean passed;

    private final CompoundTag primaryCaptcha;
    private final CompoundTag altCaptcha;
    private final CompoundTag fallbackCaptcha;
    private final CompoundTag emojiCaptcha;
    private final CompoundTag customCaptcha;
    private final CompoundTag mathCaptcha;
    private final CompoundTag textCaptcha;
    private final CompoundTag imageCaptcha;
    private final CompoundTag audioCaptcha;

    @Override
    public void write(ByteBuf buf, ProtocolDirection packetProtocolDirection) {
        buf.writeInt(this.type);
        if (packetProtocolDirection.isAtLeast(ProtocolDirection.V1_16_2)) {
            buf.writeBoolean(this.enabled);
        }
        if (packetProtocolDirection.isBefore(ProtocolDirection.V1_20_2)) {
            buf.writeByte(this.level);
        }
        if (packetProtocolDirection.isAtLeast(ProtocolDirection.V1_16)) {
            if (packetProtocolDirection.isBefore(ProtocolDirection.V1_20_2)) {
                buf.writeByte(this.attempts);
            }
            PacketBufWriter.writeVarInt(buf, answers.size());
            for (String answer : answers) PacketBufWriter.writeString(buf, answer);
            if (packetProtocolDirection.isBefore(ProtocolDirection.V1_20_2)) {
                if (packetProtocolDirection.isAtLeast(ProtocolDirection.V1_20)) {
                    writeCaptcha(buf, audioCaptcha);
                } else if (packetProtocolDirection.isAtLeast(ProtocolDirection.V1_19_4)) {
                    writeCaptcha(buf, imageCaptcha);
                } else if (packetProtocolDirection.isAtLeast(ProtocolDirection.V1_19_1)) {
                    writeCaptcha(buf, textCaptcha);
                } else if (packetProtocolDirection == ProtocolDirection.V1_19) {
                    writeCaptcha(buf, mathCaptcha);
                } else if (packetProtocolDirection == ProtocolDirection.V1_18_2) {
                    writeCaptcha(buf, customCaptcha);
                } else if (packetProtocolDirection.isAtLeast(ProtocolDirection.V1_16_2)) {
                    writeCaptcha(buf, emojiCaptcha);
                } else {
                    writeCaptcha(buf, fallbackCaptcha);
                }
            }
            if (packetProtocolDirection.isBefore(ProtocolDirection.V1_20_2)) {
                if (packetProtocolDirection.isAtLeast(ProtocolDirection.V1_19) || packetProtocolDirection.isAtMost(ProtocolDirection.V1_16_1)) {
                    PacketBufWriter.writeString(buf, sessionKey);
                } else if (packetProtocolDirection == ProtocolDirection.V1_18_2) {
                    writeCaptcha(buf, altCaptcha);
                } else {
                    writeCaptcha(buf, primaryCaptcha);
                }
                PacketBufWriter.writeString(buf, sessionKey);
            }
        } else {
            if (packetProtocolDirection.isAfter(ProtocolDirection.V1_9)) {
                buf.writeInt(this.code);
            } else {
                buf.writeByte(this.code);
            }
        }

        if (packetProtocolDirection.isAtLeast(ProtocolDirection.V1_15) && packetProtocolDirection.isBefore(ProtocolDirection.V1_20_2)) {
            buf.writeLong(this.nonce);
        }
        if (packetProtocolDirection.isBefore(ProtocolDirection.V1_14)) {
            buf.writeByte(this.extra);
        }
        if (packetProtocolDirection.isAtLeast(ProtocolDirection.V1_16_2)) {
            PacketBufWriter.writeVarInt(buf, this.countR);
        } else {
            buf.writeByte(this.countR);
        }
        if (packetProtocolDirection.isBefore(ProtocolDirection.V1_16)) {
            PacketBufWriter.writeString(buf, this.text);
        }
        if (packetProtocolDirection.isAtLeast(ProtocolDirection.V1_14)) {
            PacketBufWriter.writeVarInt(buf, this.maxS);
        }
        if (packetProtocolDirection.isAtLeast(ProtocolDirection.V1_18)) {
            PacketBufWriter.writeVarInt(buf, this.maxS);
        }
        if (packetProtocolDirection.isAtLeast(ProtocolDirection.V1_8)) {
            buf.writeBoolean(this.checked);
        }
        if (packetProtocolDirection.isAtLeast(ProtocolDirection.V1_15)) {
            buf.writeBoolean(this.requireAck);
        }
        if (packetProtocolDirection.isAtLeast(ProtocolDirection.V1_20_2)) {
            buf.writeBoolean(this.hasHash);
            if (packetProtocolDirection.isAtLeast(ProtocolDirection.V1_20_5)) {
                PacketBufWriter.writeVarInt(buf, this.code);
            } else {
                PacketBufWriter.writeString(buf, this.sessionKey);
            }
            PacketBufWriter.writeString(buf, this.sessionKey);
            buf.writeLong(this.nonce);
            buf.writeByte(this.level);
            buf.writeByte(this.attempts);
        }
        if (packetProtocolDirection.isAtLeast(ProtocolDirection.V1_16)) {
            buf.writeBoolean(this.verified);
            buf.writeBoolean(this.passed);
        }
        if (packetProtocolDirection.isAtLeast(ProtocolDirection.V1_19)) {
            buf.writeBoolean(flagS != 0);
        }
        if (packetProtocolDirection.isAtLeast(ProtocolDirection.V1_20)) {
            PacketBufWriter.writeVarInt(buf, errorMaskB);
        }
        if (packetProtocolDirection.isAtLeast(ProtocolDirection.V1_21_2)) {
            PacketBufWriter.writeVarInt(buf, maxStringLength);
        }
        if (packetProtocolDirection.isAtLeast(ProtocolDirection.V1_20_5)) {
            buf.writeBoolean(codeV != 0);
        }
    }

    private static final int sizeA = (0 >>> 188 | 0 << -188) & ~0;
    private static final int flagB = (0 >>> 250 | 0 << ~250 + 1) & ~0;
    private static final int markerC = Integer.reverse(0);
    private static final int keyBaseA = (1073741824 >>> 126 | 1073741824 << -126) & ~0;
    private static final int flagE = (0 >>> 119 | 0 << -119) & ~0;
    private static final int flagMaskA = (0 >>> 194 | 0 << -194) & ~0;
    private static final long markerSeedA = Long.reverse(5028819336906353542L);
    private static final long keyLongH = Long.reverse(2017612633061982208L);
    private static final int indexI = Integer.reverse(0);
    private static final int codeJ = 0 >>> 136 | 0 << -136;
    private static final int keyBaseD = (134217728 >>> 91 | 134217728 << -91) & ~0;
    private static final long limitL = Long.reverse(6469971217664912262L);
    private static final int flagM = Integer.reverse(0);
    private static final int errorCodeA = Integer.reverse(Integer.MIN_VALUE);
    private static final int flagO = Integer.reverse(Integer.MIN_VALUE);
    private static final int flagP = 0 >>> 242 | 0 << -242;
    private static final int markerSeedC = (0 >>> 110 | 0 << ~110 + 1) & ~0;
    private static final int errorCodeB = (8 >>> 227 | 8 << -227) & ~0;
    private static final int flagS = Integer.reverse(0);
    private static final int errorMaskB = (0 >>> 113 | 0 << ~113 + 1) & ~0;
    private static final int maxStringLength = (0 >>> 180 | 0 << ~180 + 1) & ~0;
    private static final int codeV = Integer.reverse(0);
    private static final int errorSaltC = (Integer.MIN_VALUE >>> 30 | Integer.MIN_VALUE << ~30 + 1) & ~0;
    private static final long codeX = Long.reverse(6469971217664912262L);
    private static final int cacheSize = Integer.reverse(-1073741824);
    private static final int seedZ = (1572864 >>> 243 | 1572864 << -243) & ~0;

    private static final String[] decryptedStrings = new String[cacheSize];
    private static final String[] encryptedStrings = new String[seedZ];
    private static long cipherKeySeed;

    static {
        decryptStrings();
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand.
    private static void decryptStrings() {
        try {
            cipherKeySeed = 7049496677323871138L;
            long cipherKey = cipherKeySeed ^ 0x5d34327135c1eb4dL;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyData = new byte[8];
            keyData[0] = (byte) (cipherKey >>> 56);
            for (int i = 1; i < 8; i++)
                keyData[i] = (byte) (cipherKey << i * 8 >>> 56);

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));

            int chunk = 1;

            for (int i = 0; i < chunk; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringVault.decode("", (byte) 23, 66);
                        encryptedStrings[1] = TextScrambler.unscramble("", (byte) 23, 68);
                        encryptedStrings[2] = CharMixer.unmask("", (byte) 23, 67);
                        break;

                    case 1:
                        encryptedStrings[0] = KeyShifter.unmask("", (byte) 23, 67);
                        encryptedStrings[1] = KeyShifter.restore("", (byte) 23, 70);
                        encryptedStrings[2] = ByteMasker.reveal("", (byte) 23, 69);
                        break;

                    case 2:
                        encryptedStrings[0] = StreamDecoder.decode("", (byte) 23, 66);
                        break;

                    case 4:
                        encryptedStrings[0] = XorTable.restore("", (byte) 23, 70);
                        break;

                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    private void writeCaptcha(ByteBuf buf, CompoundTag customCaptcha) {
        PacketBufWriter.writeNbtCompound(buf, customCaptcha, siteA(errorSaltC, codeX));
    }

    @Generated
    public CaptchaDataPacket(int type, boolean enabled, int level, int attempts, Set<String> answers, String sessionKey, int code, long nonce, int extra, int countR, String text, int maxS, boolean checked, boolean requireAck, boolean hasHash, boolean verified, boolean passed, CompoundTag primaryCaptcha, CompoundTag altCaptcha, CompoundTag fallbackCaptcha, CompoundTag emojiCaptcha, CompoundTag customCaptcha, CompoundTag mathCaptcha, CompoundTag textCaptcha, CompoundTag imageCaptcha, CompoundTag audioCaptcha) {
        this.type = type;
        this.enabled = enabled;
        this.level = level;
        this.attempts = attempts;
        this.answers = answers;
        this.sessionKey = sessionKey;
        this.code = code;
        this.nonce = nonce;
        this.extra = extra;
        this.countR = countR;
        this.text = text;
        this.maxS = maxS;
        this.checked = checked;
        this.requireAck = requireAck;
        this.hasHash = hasHash;
        this.verified = verified;
        this.passed = passed;
        this.primaryCaptcha = primaryCaptcha;
        this.altCaptcha = altCaptcha;
        this.fallbackCaptcha = fallbackCaptcha;
        this.emojiCaptcha = emojiCaptcha;
        this.customCaptcha = customCaptcha;
        this.mathCaptcha = mathCaptcha;
        this.textCaptcha = textCaptcha;
        this.imageCaptcha = imageCaptcha;
        this.audioCaptcha = audioCaptcha;
    }

    public CaptchaDataPacket(int type, AntiBotState state) {
        this(type, sizeA != 0, flagB, markerC, WrappedSet.of(decodeKeyStrings()), state.getSessionKey(), state.getCode(), 0L, indexI, codeJ, siteC(keyBaseD, limitL), flagM, errorCodeA != 0, flagO != 0, flagP != 0, markerSeedC != 0, errorCodeB != 0,
                state.getCaptcha(ProtocolDirection.V1_16_2),
                state.getCaptcha(ProtocolDirection.V1_18_2),
                state.getCaptchaData(ProtocolDirection.V1_16_1),
                state.getCaptchaData(ProtocolDirection.V1_16_2),
                state.getCaptchaData(ProtocolDirection.V1_18_2),
                state.getCaptchaData(ProtocolDirection.V1_19),
                state.getCaptchaData(ProtocolDirection.V1_19_1),
                state.getCaptchaData(ProtocolDirection.V1_19_4),
                state.getCaptchaData(ProtocolDirection.V1_20));
    }

    private static String[] decodeKeyStrings() {
        String[] keyStrings = new String[keyBaseA];
        keyStrings[flagE] = siteB(flagMaskA, markerSeedA ^ keyLongH);
        return keyStrings;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String siteA(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", stringType()}), (LinkageError) null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(CaptchaDataPacket.class, "", bootstrapType()), (LinkageError) null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, (Object) null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, (Object) null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String siteB(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", stringType()}), (LinkageError) null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String siteC(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), new Object[]{MethodHandles.lookup(), "", stringType()}), (LinkageError) null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle target = lookup.findStatic(CaptchaDataPacket.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StreamDecoder.reveal("", (byte) 101, 69), CaptchaDataPacket.class.getClassLoader()));
            return new MutableCallSite(target.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(CodeBook.restore("", (byte) 101, 70) + name + SymbolTable.decode("", (byte) 101, 66) + type.toString(), e);
        }
    }

    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long cipherKey = seed ^ 0x38L ^ 0x5d34327135c1eb4dL;

        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringVault.decode("", (byte) 54, 66));
            }

            byte[] keyData = new byte[8];
            keyData[0] = (byte) (cipherKey >>> 56);
            for (int i = 1; i < 8; i++)
                keyData[i] = (byte) (cipherKey << i * 8 >>> 56);

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));

            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    @Override
    public PacketState getState() {
        return PacketState.PLAY;
    }

    // Caches linked call sites and the bootstrap handle; a linkage failure is kept and rethrown on each use.
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            CallSiteCache.cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return CallSiteCache.cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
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
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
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
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
