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
    private static int VERIFIED_PLAYER = Integer.reverse(0);
    private static int TIME_OUT;
    private static int PING_COOLDOWN;
    private static int NAME_COUNT;
    private static int NAME_INDEX;
    private static int NAME_STRING_ID;
    private static long NAME_KEY;
    private static long NAME_KEY_MASK;
    private static int CAPTCHAS_PER_USER;
    private static int RESTRICTIONS;
    private static int CACHE_TIME;
    private static long TITLE_KEY;
    private static int DEFAULT_EXPIRY;
    private static int ADVANCED_DATA_UNIT;
    private static int NICKNAME_MATCH;
    private static int KEY_CARD;
    private static int PLAYER_STATE_INFORMED;
    private static int EXPIRING_DATA;
    private static int PRIMARY_FLAG;
    private static int MAX_ACTIVE_CAPTCHA_PER_USER;
    private static int MAX_CAPTCHA_ATTEMPTS;
    private static int REQUIRE_PING;
    private static int NBT_STRING_ID;
    private static long NBT_KEY;
    private static int STRING_CACHE_SIZE;
    private static int ENCRYPTED_COUNT;
    private static long KEY_MASK;
    private static String[] DECRYPTED_STRINGS;
    private static String[] ENCRYPTED_STRINGS;

    private final boolean verbose;
    private final int slot;
    private final int tier;

    private final Set<String> names;
    private final String label;
    private final int unit;
    private final long timestamp;

    private final int version;
    private final int width;
    private final int expiry;
    private final boolean hidden;

    private final String title;
    private final boolean enabled;
    private final boolean flagP;
    private final boolean strictMode;
    private final boolean reversed;

    private final CompoundTag sourceH;
    private final CompoundTag sourceG;
    private final CompoundTag sourceF;
    private final CompoundTag sourceC;
    private final CompoundTag sourceD;

    private final CompoundTag fallbackSource;
    private final CompoundTag sourceE;
    private final CompoundTag sourceB;
    private final CompoundTag sourceA;
    private final int code;

    @Override
    public PacketType2 getMode() {
        return PacketType2.DEFAULT;
    }

    public CaptchaPacket(int code, AntiBotPlugin3 plugin) {
        this(
                code, VERIFIED_PLAYER != 0,
                TIME_OUT, PING_COOLDOWN, buildNames(),
                plugin.getText(), plugin.getIndex(), 0L,
                CAPTCHAS_PER_USER, RESTRICTIONS, linkSecond(CACHE_TIME, TITLE_KEY), DEFAULT_EXPIRY, ADVANCED_DATA_UNIT != 0, NICKNAME_MATCH != 0,
                KEY_CARD != 0, PLAYER_STATE_INFORMED != 0, EXPIRING_DATA != 0, plugin.toCompound(PacketContext.FLAG_A),
                plugin.toCompound(PacketContext.FLAG_U), plugin.sourceOf(PacketContext.FLAG_B), plugin.sourceOf(PacketContext.FLAG_A), plugin.sourceOf(PacketContext.FLAG_U), plugin.sourceOf(PacketContext.FLAG_T), plugin.sourceOf(PacketContext.FLAG_S), plugin.sourceOf(PacketContext.FLAG_Q), plugin.sourceOf(PacketContext.FLAG_P));
    }

    private static Set<String> buildNames() {
        String[] arrayOfString = new String[NAME_COUNT];
        arrayOfString[NAME_INDEX] = linkFirst(NAME_STRING_ID, NAME_KEY ^ NAME_KEY_MASK);
        return WrappedSet.of(arrayOfString);
    }

    static {
        TIME_OUT = Integer.reverse(0);
        PING_COOLDOWN = Integer.reverse(0);
        NAME_COUNT = (1048576 >>> 180 | 1048576 << ~180 + 1) & ~0;
        NAME_INDEX = Integer.reverse(0);
        NAME_STRING_ID = 0 >>> 153 | 0 << ~153 + 1;
        NAME_KEY = Long.reverse(-1196903070865972104L);
        NAME_KEY_MASK = Long.reverse(-7061644215716937728L);
        CAPTCHAS_PER_USER = Integer.reverse(0);
        RESTRICTIONS = Integer.reverse(0);
        CACHE_TIME = (8388608 >>> 151 | 8388608 << ~151 + 1) & ~0;
        TITLE_KEY = Long.reverse(8170584154064659576L);
        DEFAULT_EXPIRY = Integer.reverse(0);
        ADVANCED_DATA_UNIT = Integer.reverse(Integer.MIN_VALUE);
        NICKNAME_MATCH = Integer.reverse(Integer.MIN_VALUE);
        KEY_CARD = (0 >>> 20 | 0 << -20) & ~0;
        PLAYER_STATE_INFORMED = Integer.reverse(0);
        EXPIRING_DATA = 268435456 >>> 188 | 268435456 << ~188 + 1;
        PRIMARY_FLAG = 0 >>> 234 | 0 << ~234 + 1;
        MAX_ACTIVE_CAPTCHA_PER_USER = (0 >>> 2 | 0 << ~2 + 1) & ~0;
        MAX_CAPTCHA_ATTEMPTS = Integer.reverse(0);
        REQUIRE_PING = (0 >>> 118 | 0 << -118) & ~0;
        NBT_STRING_ID = (32768 >>> 206 | 32768 << ~206 + 1) & ~0;
        NBT_KEY = Long.reverse(8170584154064659576L);
        STRING_CACHE_SIZE = (3 >>> 224 | 3 << -224) & ~0;
        ENCRYPTED_COUNT = (1536 >>> 137 | 1536 << -137) & ~0;
        DECRYPTED_STRINGS = new String[STRING_CACHE_SIZE];
        ENCRYPTED_STRINGS = new String[ENCRYPTED_COUNT];
        initStrings();
    }

    // Bootstrap for the string call sites; links them to a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(CaptchaPacket.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decode("",
                    (byte) 6, 65), CaptchaPacket.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorStrings.decode("",
                    (byte) 6, 69) + name + StringDecoderK.decodePart("", (byte) 6, 66)
                    + type.toString(), e);
        }
    }

    @Override
    public void write(ByteBuf buf, PacketContext context) {
        buf.writeInt(code);
        if (context.has(PacketContext.FLAG_A)) {
            buf.writeBoolean(verbose);
        }
        if (context.isEnabled(PacketContext.FLAG_O)) {
            buf.writeByte(slot);
        }
        if (context.has(PacketContext.FLAG_C)) {
            if (context.isEnabled(PacketContext.FLAG_O)) {
                buf.writeByte(tier);
            }
            BufferCodec.writeVarInt(buf, names.size());
            for (String str : names) {
                BufferCodec.writeString(buf, str);
            }
            if (context.isEnabled(PacketContext.FLAG_O)) {
                if (context.has(PacketContext.FLAG_P)) {
                    writeSource(buf, sourceA);
                } else if (context.has(PacketContext.FLAG_Q)) {
                    writeSource(buf, sourceE);
                } else if (context.has(PacketContext.FLAG_S)) {
                    writeSource(buf, sourceD);
                } else if (context == PacketContext.FLAG_T) {
                    writeSource(buf, sourceB);
                } else if (context == PacketContext.FLAG_U) {
                    writeSource(buf, sourceG);
                } else if (context.has(PacketContext.FLAG_A)) {
                    writeSource(buf, fallbackSource);
                } else {
                    writeSource(buf, sourceF);
                }
            }
            if (context.isEnabled(PacketContext.FLAG_O)) {
                if (!context.has(PacketContext.FLAG_T) && !context.lacks(PacketContext.FLAG_B)) {
                    if (context == PacketContext.FLAG_U) {
                        writeSource(buf, sourceC);
                    } else {
                        writeSource(buf, sourceH);
                    }
                } else {
                    BufferCodec.writeString(buf, label);
                }
                BufferCodec.writeString(buf, label);
            }
        } else if (context.test(PacketContext.FLAG_X)) {
            buf.writeInt(unit);
        } else {
            buf.writeByte(unit);
        }
        if ((context.has(PacketContext.FLAG_F)) && (context.isEnabled(PacketContext.FLAG_O))) {
            buf.writeLong(timestamp);
        }
        if (context.isEnabled(PacketContext.FLAG_K)) {
            buf.writeByte(version);
        }
        if (context.has(PacketContext.FLAG_A)) {
            BufferCodec.writeVarInt(buf, width);
        } else {
            buf.writeByte(width);
        }
        if (context.isEnabled(PacketContext.FLAG_C)) {
            BufferCodec.writeString(buf, title);
        }
        if (context.has(PacketContext.FLAG_K)) {
            BufferCodec.writeVarInt(buf, expiry);
        }
        if (context.has(PacketContext.FLAG_V)) {
            BufferCodec.writeVarInt(buf, expiry);
        }
        if (context.has(PacketContext.FLAG_Y)) {
            buf.writeBoolean(hidden);
        }
        if (context.has(PacketContext.FLAG_F)) {
            buf.writeBoolean(enabled);
        }
        if (context.has(PacketContext.FLAG_O)) {
            buf.writeBoolean(flagP);
            if (context.has(PacketContext.FLAG_M)) {
                BufferCodec.writeVarInt(buf, unit);
            } else {
                BufferCodec.writeString(buf, label);
            }
            BufferCodec.writeString(buf, label);
            buf.writeLong(timestamp);
            buf.writeByte(slot);
            buf.writeByte(tier);
        }
        if (context.has(PacketContext.FLAG_C)) {
            buf.writeBoolean(strictMode);
            buf.writeBoolean(reversed);
        }
        if (context.has(PacketContext.FLAG_T)) {
            buf.writeBoolean((0 != PRIMARY_FLAG));
        }
        if (context.has(PacketContext.FLAG_P)) {
            BufferCodec.writeVarInt(buf, MAX_ACTIVE_CAPTCHA_PER_USER);
        }
        if (context.has(PacketContext.FLAG_K2)) {
            BufferCodec.writeVarInt(buf, MAX_CAPTCHA_ATTEMPTS);
        }
        if (context.has(PacketContext.FLAG_M)) {
            buf.writeBoolean((0 != REQUIRE_PING));
        }
    }

    @Generated
    public CaptchaPacket(int code, boolean verbose, int slot, int tier, Set<String> names, String label, int unit, long timestamp, int version, int width, String title, int expiry, boolean hidden, boolean enabled, boolean flagP, boolean strictMode, boolean reversed, CompoundTag sourceH, CompoundTag sourceC, CompoundTag sourceF, CompoundTag fallbackSource, CompoundTag sourceG, CompoundTag sourceB, CompoundTag sourceD, CompoundTag sourceE, CompoundTag sourceA) {
        this.code = code;
        this.verbose = verbose;
        this.slot = slot;
        this.tier = tier;
        this.names = names;
        this.label = label;
        this.unit = unit;
        this.timestamp = timestamp;
        this.version = version;
        this.width = width;
        this.title = title;
        this.expiry = expiry;
        this.hidden = hidden;
        this.enabled = enabled;
        this.flagP = flagP;
        this.strictMode = strictMode;
        this.reversed = reversed;
        this.sourceH = sourceH;
        this.sourceC = sourceC;
        this.sourceF = sourceF;
        this.fallbackSource = fallbackSource;
        this.sourceG = sourceG;
        this.sourceB = sourceB;
        this.sourceD = sourceD;
        this.sourceE = sourceE;
        this.sourceA = sourceA;
    }

    private void writeSource(ByteBuf buf, CompoundTag tag) {
        BufferCodec.writeNbtCompound(buf, tag, linkThird(NBT_STRING_ID, NBT_KEY));
    }

    // Named "a" because the bootstrap method looks it up by that name.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long mixedKey = key ^ 0x79L ^ 0x4733c34b8f3da6a2L;
        if (DECRYPTED_STRINGS[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]
                        {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]
                        {}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoderL.decodeMessage("", (byte) 29, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixedKey >>> 56);
            int j = 1;
            while (j < 8) {
                keyBytes[j] = (byte) (mixedKey << j * 8 >>> 56);
                j++;
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            DECRYPTED_STRINGS[index] = new String(cipher.doFinal(Base64.getDecoder().decode(ENCRYPTED_STRINGS[index])), StandardCharsets.UTF_8);
        }
        return DECRYPTED_STRINGS[index];
    }

    private static void initStrings() {
        try {
            KEY_MASK = 2172334234276841207L;
            long key = KEY_MASK ^ 0x4733c34b8f3da6a2L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]
                    {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]
                    {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            int j = 1;
            while (j < 8) {
                keyBytes[j] = (byte) (key << j * 8 >>> 56);
                j++;
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int step = 1;
            for (int i = 0; i < step; i++) {
                switch (i) {
                    case 0:
                        ENCRYPTED_STRINGS[0] = KeyStrings.decode("", (byte) 41, 67);
                        ENCRYPTED_STRINGS[1] = StringDecoderK.decode("", (byte) 41, 68);
                        ENCRYPTED_STRINGS[2] = StringDecoderL.decode("", (byte) 41, 67);
                        break;
                    case 2:
                        ENCRYPTED_STRINGS[0] = StringDecoderG.decode("", (byte) 41, 70);
                        break;
                    case 1:
                        ENCRYPTED_STRINGS[0] = StringDecoderB3.decode("", (byte) 41, 70);
                        ENCRYPTED_STRINGS[1] = StringCipherF.decode("", (byte) 41, 65);
                        ENCRYPTED_STRINGS[2] = StringDecoderK.decodeAlt("", (byte) 41, 70);
                        break;
                    case 4:
                        ENCRYPTED_STRINGS[0] = StringDecoder4.decode("", (byte) 41, 68);
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String linkFirst(int id, long key) {
        CallSiteLinkage header = (CallSiteLinkage.cells.get(0x00000000000000000000000000000000 & 0xFFFFFFFF));
        if (header == null) {
            try {
                header = (CallSiteLinkage.keep(0x00000000000000000000000000000000 & 0xFFFFFFFF, (CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType())), null));
            } catch (LinkageError linkFailure) {
                header = (CallSiteLinkage.keep(0x00000000000000000000000000000000 & 0xFFFFFFFF, null, linkFailure));
            }
        }
        try {
            return (String) ((CallSite) (header.get())).getTarget().invokeExact(id, key);
        } catch (Throwable failure) {
            throw (CallSiteLinkage.pass(failure));
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage header = (CallSiteLinkage.cells.get(1));
        if (header == null) {
            try {
                header = (CallSiteLinkage.keep(1, (MethodHandles.lookup().findStatic(CaptchaPacket.class, "", bootstrapType())), null));
            } catch (ReflectiveOperationException linkFailure) {
                header = (CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(linkFailure)));
            } catch (LinkageError linkFailure) {
                header = (CallSiteLinkage.keep(1, null, linkFailure));
            }
        }
        return (MethodHandle) header.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return (MethodType.methodType(Object.class, params));
    }

    private static MethodType stringSiteType() {
        Class<?>[] paramtypes = new Class<?>[] {int.class, long.class};
        return (MethodType.methodType(String.class, paramtypes));
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = (new AtomicReferenceArray<>(4));
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, (new CallSiteLinkage(value, error)));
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
                Object obj = bootstrap.invokeWithArguments(arguments);
                if (!(obj instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) obj).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                return obj;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0x00000000000000000000000000000000 & 0xFFFFFFFF) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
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

    private static String linkSecond(int id, long key) {
        CallSiteLinkage header = (CallSiteLinkage.cells.get(2));
        if (header == null) {
            try {
                header = (CallSiteLinkage.keep(2, (CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType())), null));
            } catch (LinkageError linkFailure) {
                header = (CallSiteLinkage.keep(2, null, linkFailure));
            }
        }
        try {
            return (String) ((CallSite) (header.get())).getTarget().invokeExact(id, key);
        } catch (Throwable failure) {
            throw (CallSiteLinkage.pass(failure));
        }
    }

    private static String linkThird(int id, long key) {
        CallSiteLinkage header = (CallSiteLinkage.cells.get(3));
        if (header == null) {
            try {
                header = (CallSiteLinkage.keep(3, (CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType())), null));
            } catch (LinkageError linkFailure) {
                header = (CallSiteLinkage.keep(3, null, linkFailure));
            }
        }
        try {
            return (String) ((CallSite) (header.get())).getTarget().invokeExact(id, key);
        } catch (Throwable failure) {
            throw (CallSiteLinkage.pass(failure));
        }
    }
}
