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

import com.prisarel.antibot.captcha.nbt.NbtCompound;

import lombok.Generated;

public class ChallengePacket2 implements TrafficTracker {

    @Override
    public PacketType getType() {
        return PacketType.encodedStrings2;
    }

    @Override
    public void write(ByteBuf buf, ProtocolVersion options) {
        buf.writeInt(version);
        // enabled
        if (options.isAtLeast(ProtocolVersion.encodedSize)) buf.writeBoolean(enabled);
        // count
        if (options.isBefore(ProtocolVersion.seedL)) buf.writeByte(count);

        if (options.isAtLeast(ProtocolVersion.indexZ)) {
            // slotP
            if (options.isBefore(ProtocolVersion.seedL)) buf.writeByte(slotP);
            // entries
            ByteBufCodec2.writeVarint(buf, entries.size());
            for (String entry : entries) {
                ByteBufCodec2.writeString(buf, entry);
            }
            if (options.isBefore(ProtocolVersion.seedL)) {
                // captcha
                if (options.isAtLeast(ProtocolVersion.seedM)) {
                    writeCaptcha(buf, captchaR);
                } else if (options.isAtLeast(ProtocolVersion.flagN)) {
                    writeCaptcha(buf, captchaQ);
                } else if (options.isAtLeast(ProtocolVersion.maskP)) {
                    writeCaptcha(buf, primary);
                } else if (options == ProtocolVersion.seedQ) {
                    writeCaptcha(buf, captchaO);
                } else if (options == ProtocolVersion.countR) {
                    writeCaptcha(buf, captchaN);
                } else if (options.isAtLeast(ProtocolVersion.encodedSize)) {
                    writeCaptcha(buf, captchaM);
                } else {
                    writeCaptcha(buf, captchaL);
                }
            }
            if (options.isBefore(ProtocolVersion.seedL)) {
                if (options.isAtLeast(ProtocolVersion.seedQ) || options.isAtMost(ProtocolVersion.flagY)) {
                    ByteBufCodec2.writeString(buf, token);
                } else {
                    if (options == ProtocolVersion.countR) {
                        writeCaptcha(buf, captchaK);
                    } else {
                        writeCaptcha(buf, fallback);
                    }
                }
                // token
                ByteBufCodec2.writeString(buf, token);
            }
        } else {
            // timeout
            if (options.isAfter(ProtocolVersion.TIMEOUT_INT)) {
                buf.writeInt(timeout);
            } else {
                buf.writeByte(timeout);
            }
        }
        if (options.isAtLeast(ProtocolVersion.SEED_FLAG) && options.isBefore(ProtocolVersion.seedL)) {
            // seed
            buf.writeLong(seed);
        }
        if (options.isBefore(ProtocolVersion.SLOT_FLAG)) {
            // slot
            buf.writeByte(slot);
        }
        if (options.isAtLeast(ProtocolVersion.encodedSize)) {
            // sessionR
            ByteBufCodec2.writeVarint(buf, sessionR);
        } else {
            // sessionR
            buf.writeByte(sessionR);
        }
        if (options.isBefore(ProtocolVersion.indexZ)) {
            // name
            ByteBufCodec2.writeString(buf, name);
        }
        if (options.isAtLeast(ProtocolVersion.SLOT_FLAG)) {
            // extra
            ByteBufCodec2.writeVarint(buf, extra);
        }
        if (options.isAtLeast(ProtocolVersion.seedHighA)) {
            // extra
            ByteBufCodec2.writeVarint(buf, extra);
        }
        if (options.isAtLeast(ProtocolVersion.VERIFIED_FLAG)) {
            // verified
            buf.writeBoolean(verified);
        }
        if (options.isAtLeast(ProtocolVersion.SEED_FLAG)) {
            // flagO4
            buf.writeBoolean(flagO4);
        }
        if (options.isAtLeast(ProtocolVersion.seedL)) {
            // ready
            buf.writeBoolean(ready);
            if (options.isAtLeast(ProtocolVersion.nullCountJ)) {
                // timeout
                ByteBufCodec2.writeVarint(buf, timeout);
            } else {
                // token
                ByteBufCodec2.writeString(buf, token);
            }
            // token
            ByteBufCodec2.writeString(buf, token);
            // seed
            buf.writeLong(seed);
            // count
            buf.writeByte(count);
            // slotP
            buf.writeByte(slotP);
        }
        if (options.isAtLeast(ProtocolVersion.indexZ)) {
            // flagQ
            buf.writeBoolean(flagQ);
            // flagR
            buf.writeBoolean(flagR);
        }
        if (options.isAtLeast(ProtocolVersion.seedQ)) {
            // mask != 0
            buf.writeBoolean(mask != 0);
        }
        if (options.isAtLeast(ProtocolVersion.seedM)) {
            // limit
            ByteBufCodec2.writeVarint(buf, limit);
        }
        if (options.isAtLeast(ProtocolVersion.maskH)) {
            // countV
            ByteBufCodec2.writeVarint(buf, countV);
        }
        if (options.isAtLeast(ProtocolVersion.nullCountJ)) {
            // countW != 0
            buf.writeBoolean(countW != 0);
        }
    }

    private final int count;
    private final int slotP;
    private final int version;
    private final boolean enabled;
    private final Set<String> entries;
    private final String token;
    private final boolean flagQ;
    private final boolean flagR;
    private final boolean flagO4;
    private final boolean ready;
    private final NbtCompound primary;
    private final NbtCompound captchaK;
    private final NbtCompound captchaL;
    private final NbtCompound captchaM;
    private final NbtCompound captchaN;
    private final NbtCompound captchaO;
    private final NbtCompound captchaQ;
    private final NbtCompound captchaR;
    private final NbtCompound fallback;
    private final int timeout;
    private final long seed;
    private final int slot;
    private final String name;
    private final int extra;
    private final int sessionR;
    private final boolean verified;

    private static int defaultEnabled = Integer.reverse(0);
    private static int defaultCount;
    private static int defaultSlotP;
    private static int stringCount;
    private static int stringIndex;
    private static int decodeIndex;
    private static long decodeSeed;
    private static int offset;
    private static int sizeJ;
    private static long keySeed;
    private static int decodeIdx;
    private static long decodeKey;
    private static long cipherMask;
    private static int mode;
    private static int flagO3;
    private static int flagP;
    private static int flagQ2;
    private static int flagR2;
    private static int hasFlag;
    private static int mask;
    private static int limit;
    private static int countV;
    private static int countW;
    private static int countX;
    private static long keyB;
    private static long keyC;
    private static int cacheSize;
    private static int stringTableLength;

    private static String[] cache;
    private static String[] strings;

    // Constants are computed through bit tricks so that their values are not stored directly.
    static {
        defaultCount = (0 >>> 36 | 0 << -36) & ~0;
        defaultSlotP = Integer.reverse(0);
        stringCount = Integer.reverse(Integer.MIN_VALUE);
        stringIndex = (0 >>> 203 | 0 << ~203 + 1) & ~0;
        decodeIndex = Integer.reverse(0);
        decodeSeed = Long.reverse(-3668488650279506584L);
        offset = (0 >>> 73 | 0 << -73) & ~0;
        sizeJ = (0 >>> 217 | 0 << ~217 + 1) & ~0;
        decodeIdx = Integer.reverse(Integer.MIN_VALUE);
        decodeKey = Long.reverse(-5686101283341488792L);
        cipherMask = Long.reverse(8935141660703064064L);
        mode = Integer.reverse(0);
        flagO3 = Integer.reverse(Integer.MIN_VALUE);
        flagP = Integer.reverse(Integer.MIN_VALUE);
        flagQ2 = Integer.reverse(0);
        flagR2 = Integer.reverse(0);
        hasFlag = 32768 >>> 47 | 32768 << ~47 + 1;
        mask = 0 >>> 194 | 0 << ~194 + 1;
        limit = Integer.reverse(0);
        countV = 0 >>> 175 | 0 << -175;
        countW = (0 >>> 154 | 0 << -154) & ~0;
        countX = Integer.reverse(1073741824);
        keyB = Long.reverse(-5686101283341488792L);
        keyC = Long.reverse(8935141660703064064L);
        cacheSize = Integer.reverse(-1073741824);
        stringTableLength = Integer.reverse(-1073741824);
        cache = new String[cacheSize];
        strings = new String[stringTableLength];
        loadStrings();
    }

    public ChallengePacket2(int version, CaptchaPacketBuilder builder) {
        this(version,
                defaultEnabled != 0,
                defaultCount, defaultSlotP,
                ReadOnlySet.of(linkedStrings()),
                builder.getToken(),
                builder.getTimeout(),
                0L,
                offset, sizeJ,
                linkSite1(decodeIdx, decodeKey ^ cipherMask),
                mode,
                flagO3 != 0,
                flagP != 0,
                flagQ2 != 0,
                flagR2 != 0,
                hasFlag != 0,
                builder.getFallback(ProtocolVersion.encodedSize),
                builder.getFallback(ProtocolVersion.countR),
                builder.getCaptcha(ProtocolVersion.flagY),
                builder.getCaptcha(ProtocolVersion.encodedSize),
                builder.getCaptcha(ProtocolVersion.countR),
                builder.getCaptcha(ProtocolVersion.seedQ),
                builder.getCaptcha(ProtocolVersion.maskP),
                builder.getCaptcha(ProtocolVersion.flagN),
                builder.getCaptcha(ProtocolVersion.seedM));
    }

    private static String[] linkedStrings() {
        String[] strings = new String[stringCount];
        strings[stringIndex] = linkSite0(decodeIndex, decodeSeed);
        return strings;
    }

    // Bootstrap for the string call sites; it links them to the static method "a".
    private static Object c(MethodHandles.Lookup callerClass, String dynamicMethodName, MethodType dynamicMethodType) {
        try {
            return new MutableCallSite(callerClass.findStatic(
                    ChallengePacket2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder.decode("\u04f4\u0516\u0518\u04f8\u051c\u053b\u0533\u0549\u0535\u0504\u0542\u0538\u0546\u0540\u0509\u052e\u0550\u054f\u0547\u054d\u0547\u051c",
                            (byte) 16, 69), ChallengePacket2.class.getClassLoader()))
                    .asType(dynamicMethodType));
        } catch (Exception e) {
            throw new RuntimeException(MessageDecoder.decode("\u0448\u0455\u0454\u0417\u0457\u0453\u044e\u0457\u0462\u0451\u041e\u0451\u045f\u0466\u045c\u0456\u0464\u046a\u0426\u07b5\u07aa\u07ae\u07bb\u07bf\u07b3\u07bf\u07ba\u07b4\u07c9\u043c",
                    (byte) 16, 68) + dynamicMethodName + TextDecoder.decode("\u041f", (byte) 16, 67)
                    + dynamicMethodType.toString(), e);
        }
    }

    @Generated
    public ChallengePacket2(int version, boolean enabled, int count, int slotP, Set<String> entries, String token, int timeout, long seed, int slot, int sessionR, String name, int extra, boolean verified, boolean flagO4, boolean ready, boolean flagQ, boolean flagR, NbtCompound fallback, NbtCompound captchaK, NbtCompound captchaL, NbtCompound captchaM, NbtCompound captchaN, NbtCompound captchaO, NbtCompound primary, NbtCompound captchaQ, NbtCompound captchaR) {
        this.version = version;
        this.enabled = enabled;
        this.count = count;
        this.slotP = slotP;
        this.entries = entries;
        this.token = token;
        this.timeout = timeout;
        this.seed = seed;
        this.slot = slot;
        this.sessionR = sessionR;
        this.name = name;
        this.extra = extra;
        this.verified = verified;
        this.flagO4 = flagO4;
        this.ready = ready;
        this.flagQ = flagQ;
        this.flagR = flagR;
        this.fallback = fallback;
        this.captchaK = captchaK;
        this.captchaL = captchaL;
        this.captchaM = captchaM;
        this.captchaN = captchaN;
        this.captchaO = captchaO;
        this.primary = primary;
        this.captchaQ = captchaQ;
        this.captchaR = captchaR;
    }

    private void writeCaptcha(ByteBuf buf, NbtCompound c) {
        ByteBufCodec2.writeNbt(buf, c, linkSite2(countX, keyB ^ keyC));
    }

    // Fills the encrypted string table.
    private static void loadStrings() {
        try {
            keySeed = 1636374062594222221L;
            long key = keySeed ^ 0x51490f9a061473a8L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (66 + 2), (byte) (56 + 13),
                    (byte) (13 + 70), (byte) (15 + 32), (byte) (45 + 22), (byte) (43 + 23), (byte) (47 + 20),
                    (byte) (37 + 10), (byte) (58 + 22), (byte) (5 + 70), (byte) (8 + 59), (byte) (63 + 20),
                    (byte) (4 + 49), (byte) (49 + 31), (byte) (62 + 35), (byte) (13 + 87), (byte) (89 + 11), 105,
                    (byte) (4 + 106), (byte) (30 + 73)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (5 + 63),
                    (byte) (62 + 7), 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        strings[0] = StringDecoder.unmask("\u052a\u04f5\u04f4\u04eb\u04e6\u0527\u050f\u04ec\u0510\u051c\u0528\u0512\u0508\u0525\u04ea\u0510\u0508\u0532\u0526\u0517\u04f4\u0537\u053f\u053b\u04fc\u0521\u0538\u0543\u0512\u051d\u0516\u0518",
                                (byte) 84, 67);
                        strings[1] = LiteralDecoder.decode("\u0542\u0576\u0546\u0542\u0577\u056b\u054e\u0585\u0592\u058e\u055b\u0558",
                                (byte) 84, 69);
                        strings[2] = SymbolDecoder.decode("\u018d\u018a\u0197\u019b\u0176\u0195\u01a3\u01a8\u017c\u01a5\u0161\u016f",
                                (byte) 84, 65);
                        break;
                    case 1:
                        strings[0] = ResourceDecoder.decode("\u01a0\u016b\u016a\u0161\u015c\u019d\u0185\u0162\u0186\u0192\u019e\u0188\u017e\u019b\u0160\u0186\u017e\u01a8\u019c\u018d\u016a\u01a9\u01b4\u016e\u0186\u0184\u01a2\u01ae\u01b7\u01b2\u01b0\u017b",
                                (byte) 84, 65);
                        strings[1] = ValueDecoder.decode("\u04f5\u0524\u0528\u050b\u050b\u04ee\u04ef\u0528\u050f\u0521\u0514\u04f9",
                                (byte) 84, 68);
                        strings[2] = LiteralDecoder.decode("\u0569\u0568\u0589\u0545\u054a\u057c\u0557\u057f\u0583\u054a\u056f\u0558",
                                (byte) 84, 69);
                        break;
                    case 2:
                        strings[0] = EntryDecoder.decode("\u0522\u04e6\u0516\u0504\u051f\u0502\u052e\u0530\u04fc\u0532\u0508\u04f9",
                                (byte) 84, 67);
                        break;
                    case 4:
                        strings[0] = TokenDecoder.decode("\u050a\u0502\u04e8\u0520\u052d\u0525\u0531\u0504\u0533\u0510\u052e\u04fd\u04fe\u0507\u0528\u04f6\u0537\u052c\u0509\u04ef\u04f9\u0507\u0504\u0505",
                                (byte) 84, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x3eL ^ 0x51490f9a061473a8L;
        if (cache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (10 + 58), (byte) (29 + 40),
                        (byte) (39 + 44), (byte) (46 + 1), (byte) (18 + 49), 66, (byte) (13 + 54), (byte) (42 + 5),
                        (byte) (40 + 40), (byte) (3 + 72), (byte) (44 + 23), (byte) (15 + 68), (byte) (17 + 36),
                        (byte) (50 + 30), (byte) (14 + 83), 100, (byte) (88 + 12), (byte) (79 + 26), (byte) (72 + 38),
                        (byte) (27 + 76)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (45 + 24), (byte) (33 + 50)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ConstantDecoder.decode("\u04de\u04eb\u04ea\u04ad\u04ed\u04e9\u04e4\u04ed\u04f8\u04e7\u04b4\u04e7\u04f5\u04fc\u04f2\u04ec\u04fa\u0500\u04bc\u084b\u0840\u0844\u0851\u0855\u0849\u0855\u0850\u084a\u085f",
                        (byte) 66, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(strings[index])), StandardCharsets.UTF_8);
        }
        return cache[index];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String linkSite0(int p0, long p1) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ChallengePacket2.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkSite1(int p0, long p1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkSite2(int p0, long p1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites, each stored once per cell.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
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
