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

public class CaptchaPacket implements PacketCodec {
    private final int packetId;
    private final boolean enabledFlag;
    private final int typeByte;
    private final int subType;
    private final Set<String> names;
    private final String label;
    private final int valueInt;
    private final long timestamp;
    private final int keyCode;
    private final int levelCode;
    private final String text;
    private final int sizeHint;
    private final boolean wideFlag;
    private final boolean strictFlag;
    private final boolean altFlag;
    private final boolean verifiedFlag;
    private final boolean checkedFlag;
    private final CompoundTag primaryPart;
    private final CompoundTag secondaryPart;
    private final CompoundTag fallbackPart;
    private final CompoundTag extraPart;
    private final CompoundTag altPart;
    private final CompoundTag innerPart;
    private final CompoundTag part;
    private final CompoundTag outerPart;
    private final CompoundTag rootPart;
    private static int defaultEnabled = Integer.reverse(0);
    private static int defaultTypeByte = (0 >>> 130 | 0 << -130) & ~0;
    private static int defaultSubType;
    private static int nameCount;
    private static int nameSlot;
    private static int nameIndex;
    private static long nameKey;
    private static long nameKeyMask;
    private static int defaultKeyCode;
    private static int defaultLevelCode;
    private static int textIndex;
    private static int textIndexMask;
    private static long textKey;
    private static int defaultSizeHint;
    private static int defaultWide;
    private static int defaultStrict;
    private static int defaultAlt;
    private static int defaultVerified;
    private static int defaultChecked;
    private static int presenceFlag;
    private static int counterValue;
    private static int offsetValue;
    private static int closingFlag;
    private static int partKeyIndex;
    private static long partKey;
    private static long partKeyMask;
    private static int decryptedCount;
    private static int encryptedCount;
    private static long keySeed;
    private static String[] decrypted;
    private static String[] encrypted;

    public CaptchaPacket(int packetId, CaptchaConfig cfg) {
        this(packetId,
                defaultEnabled != 0,
                defaultTypeByte,
                defaultSubType,
                WrappedSet.of(nameArray()),
                cfg.getName(),
                cfg.getIndex(),
                0L,
                defaultKeyCode,
                defaultLevelCode,
                decryptText(textIndex & textIndexMask, textKey),
                defaultSizeHint,
                defaultWide != 0,
                defaultStrict != 0,
                defaultAlt != 0,
                defaultVerified != 0,
                defaultChecked != 0,
                cfg.getDimensionTag(AntiBotSettings.MINECRAFT_1_16_2),
                cfg.getDimensionTag(AntiBotSettings.MINECRAFT_1_18_2),
                cfg.getCodecTag(AntiBotSettings.MINECRAFT_1_16_1),
                cfg.getCodecTag(AntiBotSettings.MINECRAFT_1_16_2),
                cfg.getCodecTag(AntiBotSettings.MINECRAFT_1_18_2),
                cfg.getCodecTag(AntiBotSettings.MINECRAFT_1_19),
                cfg.getCodecTag(AntiBotSettings.MINECRAFT_1_19_1),
                cfg.getCodecTag(AntiBotSettings.MINECRAFT_1_19_4),
                cfg.getCodecTag(AntiBotSettings.MINECRAFT_1_20));
    }

    @Generated
    public CaptchaPacket(int packetId, boolean enabledFlag, int typeByte, int subType, Set<String> names, String label, int valueInt, long timestamp, int keyCode, int levelCode, String text, int sizeHint, boolean wideFlag, boolean strictFlag, boolean altFlag, boolean verifiedFlag, boolean checkedFlag, CompoundTag primaryPart, CompoundTag secondaryPart, CompoundTag fallbackPart, CompoundTag extraPart, CompoundTag altPart, CompoundTag innerPart, CompoundTag part, CompoundTag outerPart, CompoundTag rootPart) {
        this.packetId = packetId;
        this.enabledFlag = enabledFlag;
        this.typeByte = typeByte;
        this.subType = subType;
        this.names = names;
        this.label = label;
        this.valueInt = valueInt;
        this.timestamp = timestamp;
        this.keyCode = keyCode;
        this.levelCode = levelCode;
        this.text = text;
        this.sizeHint = sizeHint;
        this.wideFlag = wideFlag;
        this.strictFlag = strictFlag;
        this.altFlag = altFlag;
        this.verifiedFlag = verifiedFlag;
        this.checkedFlag = checkedFlag;
        this.primaryPart = primaryPart;
        this.secondaryPart = secondaryPart;
        this.fallbackPart = fallbackPart;
        this.extraPart = extraPart;
        this.altPart = altPart;
        this.innerPart = innerPart;
        this.part = part;
        this.outerPart = outerPart;
        this.rootPart = rootPart;
    }

    // Builds the single-entry name array passed to the name set.
    private static String[] nameArray() {
        String[] nameArray = new String[nameCount];
        nameArray[nameSlot] = decryptName(nameIndex, nameKey ^ nameKeyMask);
        return nameArray;
    }

    private void writeCaptchaPart(ByteBuf buf, CompoundTag tag) {
        ByteBufCodec.writeNbt(buf, tag, decryptPartKey(partKeyIndex, partKey ^ partKeyMask));
    }

    @Override
    public ProtectionMode getType() {
        return ProtectionMode.JOIN_GAME;
    }

    @Override
    public void encode(ByteBuf buf, AntiBotSettings protocol) {
        buf.writeInt(packetId);
        if (protocol.isAtLeast(AntiBotSettings.MINECRAFT_1_16_2)) {
            buf.writeBoolean(enabledFlag);
        }
        if (protocol.isBefore(AntiBotSettings.MINECRAFT_1_20_2)) {
            buf.writeByte(typeByte);
        }
        if (protocol.isAtLeast(AntiBotSettings.MINECRAFT_1_16)) {
            if (protocol.isBefore(AntiBotSettings.MINECRAFT_1_20_2)) {
                buf.writeByte(subType);
            }
            ByteBufCodec.writeVarInt(buf, names.size());
            for (String name : names) {
                ByteBufCodec.writeString(buf, name);
            }
            if (protocol.isBefore(AntiBotSettings.MINECRAFT_1_20_2)) {
                if (protocol.isAtLeast(AntiBotSettings.MINECRAFT_1_20)) {
                    writeCaptchaPart(buf, rootPart);
                } else if (protocol.isAtLeast(AntiBotSettings.MINECRAFT_1_19_4)) {
                    writeCaptchaPart(buf, outerPart);
                } else if (protocol.isAtLeast(AntiBotSettings.MINECRAFT_1_19_1)) {
                    writeCaptchaPart(buf, part);
                } else if (protocol == AntiBotSettings.MINECRAFT_1_19) {
                    writeCaptchaPart(buf, innerPart);
                } else if (protocol == AntiBotSettings.MINECRAFT_1_18_2) {
                    writeCaptchaPart(buf, altPart);
                } else if (protocol.isAtLeast(AntiBotSettings.MINECRAFT_1_16_2)) {
                    writeCaptchaPart(buf, extraPart);
                } else {
                    writeCaptchaPart(buf, fallbackPart);
                }
            }
            if (protocol.isBefore(AntiBotSettings.MINECRAFT_1_20_2)) {
                if (protocol.isAtLeast(AntiBotSettings.MINECRAFT_1_19) || protocol.isAtMost(AntiBotSettings.MINECRAFT_1_16_1)) {
                    ByteBufCodec.writeString(buf, label);
                } else if (protocol == AntiBotSettings.MINECRAFT_1_18_2) {
                    writeCaptchaPart(buf, secondaryPart);
                } else {
                    writeCaptchaPart(buf, primaryPart);
                }
                ByteBufCodec.writeString(buf, label);
            }
        } else if (protocol.isAfter(AntiBotSettings.MINECRAFT_1_9)) {
            buf.writeInt(valueInt);
        } else {
            buf.writeByte(valueInt);
        }
        if (protocol.isAtLeast(AntiBotSettings.MINECRAFT_1_15) && protocol.isBefore(AntiBotSettings.MINECRAFT_1_20_2)) {
            buf.writeLong(timestamp);
        }
        if (protocol.isBefore(AntiBotSettings.MINECRAFT_1_14)) {
            buf.writeByte(keyCode);
        }
        if (protocol.isAtLeast(AntiBotSettings.MINECRAFT_1_16_2)) {
            ByteBufCodec.writeVarInt(buf, levelCode);
        } else {
            buf.writeByte(levelCode);
        }
        if (protocol.isBefore(AntiBotSettings.MINECRAFT_1_16)) {
            ByteBufCodec.writeString(buf, text);
        }
        if (protocol.isAtLeast(AntiBotSettings.MINECRAFT_1_14)) {
            ByteBufCodec.writeVarInt(buf, sizeHint);
        }
        if (protocol.isAtLeast(AntiBotSettings.MINECRAFT_1_18)) {
            ByteBufCodec.writeVarInt(buf, sizeHint);
        }
        if (protocol.isAtLeast(AntiBotSettings.MINECRAFT_1_8)) {
            buf.writeBoolean(wideFlag);
        }
        if (protocol.isAtLeast(AntiBotSettings.MINECRAFT_1_15)) {
            buf.writeBoolean(strictFlag);
        }
        if (protocol.isAtLeast(AntiBotSettings.MINECRAFT_1_20_2)) {
            buf.writeBoolean(altFlag);
            if (protocol.isAtLeast(AntiBotSettings.MINECRAFT_1_20_5)) {
                ByteBufCodec.writeVarInt(buf, valueInt);
            } else {
                ByteBufCodec.writeString(buf, label);
            }
            ByteBufCodec.writeString(buf, label);
            buf.writeLong(timestamp);
            buf.writeByte(typeByte);
            buf.writeByte(subType);
        }
        if (protocol.isAtLeast(AntiBotSettings.MINECRAFT_1_16)) {
            buf.writeBoolean(verifiedFlag);
            buf.writeBoolean(checkedFlag);
        }
        if (protocol.isAtLeast(AntiBotSettings.MINECRAFT_1_19)) {
            buf.writeBoolean(presenceFlag != 0);
        }
        if (protocol.isAtLeast(AntiBotSettings.MINECRAFT_1_20)) {
            ByteBufCodec.writeVarInt(buf, counterValue);
        }
        if (protocol.isAtLeast(AntiBotSettings.MINECRAFT_1_21_2)) {
            ByteBufCodec.writeVarInt(buf, offsetValue);
        }
        if (protocol.isAtLeast(AntiBotSettings.MINECRAFT_1_20_5)) {
            buf.writeBoolean(closingFlag != 0);
        }
    }

    static {
        defaultSubType = 0 >>> 248 | 0 << -248;
        nameCount = Integer.reverse(Integer.MIN_VALUE);
        nameSlot = Integer.reverse(0);
        nameIndex = Integer.reverse(0);
        nameKey = Long.reverse(-229819293999574729L);
        nameKeyMask = Long.reverse(4899916394579099648L);
        defaultKeyCode = Integer.reverse(0);
        defaultLevelCode = 0 >>> 234 | 0 << -234;
        textIndex = 64 >>> 166 | 64 << -166;
        textIndexMask = Integer.reverse(-1);
        textKey = Long.reverse(-5129735688578674377L);
        defaultSizeHint = 0 >>> 107 | 0 << ~107 + 1;
        defaultWide = (128 >>> 71 | 128 << ~71 + 1) & ~0;
        defaultStrict = Integer.reverse(Integer.MIN_VALUE);
        defaultAlt = Integer.reverse(0);
        defaultVerified = (0 >>> 160 | 0 << ~160 + 1) & ~0;
        defaultChecked = (32 >>> 165 | 32 << ~165 + 1) & ~0;
        presenceFlag = Integer.reverse(0);
        counterValue = 0 >>> 136 | 0 << -136;
        offsetValue = Integer.reverse(0);
        closingFlag = Integer.reverse(0);
        partKeyIndex = 134217728 >>> 186 | 134217728 << ~186 + 1;
        partKey = Long.reverse(-229819293999574729L);
        partKeyMask = Long.reverse(4899916394579099648L);
        decryptedCount = Integer.reverse(-1073741824);
        encryptedCount = 6144 >>> 107 | 6144 << ~107 + 1;
        decrypted = new String[decryptedCount];
        encrypted = new String[encryptedCount];
        initStrings();
    }

    // Fills the table of encrypted strings.
    private static void initStrings() {
        try {
            keySeed = -1401752687457733825L;
            long key = keySeed ^ 0x56852de6ac07ad64L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encrypted[0] = StringPool.decode("", (byte) 70, 67);
                        encrypted[1] = TextPool.decode("", (byte) 70, 70);
                        encrypted[2] = NameTable.decode("", (byte) 70, 70);
                        break;
                    case 1:
                        encrypted[0] = KeyTable.decode("", (byte) 70, 66);
                        encrypted[1] = LabelTable.decode("", (byte) 70, 68);
                        encrypted[2] = ValueTable.decode("", (byte) 70, 70);
                        break;
                    case 2:
                        encrypted[0] = TextPool.unpack("", (byte) 70, 65);
                        break;
                    case 4:
                        encrypted[0] = EntryTable.decode("", (byte) 70, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Decrypts the string in the given slot once and caches it.
    private static String a(int index, long mask) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = mask ^ 0x22L ^ 0x56852de6ac07ad64L;
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageTable.decode("", (byte) 10, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (key << position * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    // Bootstrap that binds a call site to the static decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(CaptchaPacket.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorTable.decode("", (byte) 126, 68),
                            CaptchaPacket.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(KeyTable.unpack("", (byte) 126, 70) + name + StringPool.unpack("", (byte) 126, 66)
                    + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptPartKey(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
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
                        MethodHandles.lookup().findStatic(CaptchaPacket.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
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

    private static String decryptName(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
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

    private static String decryptText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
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

    // Lazily linked call sites and method handles, one cell each.
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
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
