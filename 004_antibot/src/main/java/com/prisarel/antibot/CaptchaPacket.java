/*
 * Serializes a packet that reports itself as PacketType.JOIN_GAME, writing a different sequence of
 * fields for each client ProtocolVersion from values fixed at construction. The settings-based
 * constructor takes the token, duration and NBT tags from CaptchaSettings and fills most other
 * fields from static constants set during class initialization. It gets two strings through
 * MutableCallSite call sites, and writeTag gets a third the same way. Those sites are linked
 * lazily through a bootstrap handle and kept in CallSiteCache slots. a() turns Base64 entries of
 * stringTable into strings, decrypting each once and memoizing it, so the static initializer must
 * fill stringTable before any call site runs.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.nbt.CompoundTag;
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

public class CaptchaPacket implements Packet {
    /**
     * These declaration initializers run before the static block below, since static
     * initialization follows textual order. The static ints and longs are read by the settings
     * constructor and the call-site helpers; int flags become booleans by comparing with zero, and
     * paired longs are combined with XOR before use.
     */
    private static int flagA = Integer.reverse(0);
    private static int flagB = (0 >>> 167 | 0 << -167) & ~0;
    private static int flagC = (0 >>> 151 | 0 << ~151 + 1) & ~0;
    private static int arraySize = Integer.reverse(Integer.MIN_VALUE);
    private static int zeroInit;
    private static int seedA;
    private static long keyG;
    private static long keyHigh;
    private static int flagI;
    private static int cachedState;
    private static int levelTypeSeed;
    private static long levelTypeKey;
    private static long levelTypeMask;
    private static int countInit;
    private static int flagO;
    private static int flagP;
    private static int flagQ;
    private static int flagR;
    private static int errorCode;
    private static int nbtFlag;
    private static int pageCount;
    private static int flagV;
    private static int flagW;
    private static int flagX;
    private static long keyY;
    private static int tableSize;
    private static int tableLength;
    /**
     * Memo of decrypted strings indexed like stringTable; a null slot means not yet decrypted, so
     * any stringIndex given to a() must be valid for both arrays.
     */
    private static String[] decodedStrings;
    /**
     * Holds Base64 ciphertext that a() decodes and decrypts; filled by loadStringTable while the
     * class initializes.
     */
    private static String[] stringTable;
    private static long tableSeed;

    /**
     * All instance fields are final and set once by the full constructor; write only reads them,
     * so one packet can be written many times for different protocols.
     */
    private final int version;
    private final boolean enabled;
    private final int mode, flags;
    /**
     * Stored as given; write sends its size as a compact VarInt followed by each element in the
     * set's iteration order.
     */
    private final Set<String> addresses;
    private final String token;
    private final int durationSeconds;
    private final long timestamp;
    private final int attempts, sizeValue;
    private final String label;
    private final int delay;
    private final boolean captchaSolved, skipped, hasTimer, accepted, verified;

    /**
     * Each tag serves one protocol range in write; the settings constructor fills them from
     * CaptchaSettings under the version that range starts at.
     */
    private final CompoundTag extraTagA, extraTagB, extraTagC, extraTagD, extraTagE;
    private final CompoundTag primaryTag, secondaryTag, fallbackTag, defaultTag;

    static {
        zeroInit = Integer.reverse(0);
        seedA = 0 >>> 17 | 0 << ~17 + 1;
        keyG = Long.reverse(6503184414362250862L);
        keyHigh = Long.reverse(7638104968020361216L);
        flagI = (0 >>> 93 | 0 << -93) & ~0;
        cachedState = 0 >>> 146 | 0 << -146;
        levelTypeSeed = Integer.reverse(Integer.MIN_VALUE);
        levelTypeKey = Long.reverse(6503184414362250862L);
        levelTypeMask = Long.reverse(7638104968020361216L);
        countInit = 0 >>> 253 | 0 << ~253 + 1;
        flagO = (33554432 >>> 153 | 33554432 << -153) & ~0;
        flagP = Integer.reverse(Integer.MIN_VALUE);
        flagQ = 0 >>> 157 | 0 << -157;
        flagR = Integer.reverse(0);
        errorCode = Integer.reverse(Integer.MIN_VALUE);
        nbtFlag = (0 >>> 185 | 0 << ~185 + 1) & ~0;
        pageCount = Integer.reverse(0);
        flagV = (0 >>> 78 | 0 << -78) & ~0;
        flagW = (0 >>> 30 | 0 << -30) & ~0;
        flagX = (131072 >>> 48 | 131072 << ~48 + 1) & ~0;
        keyY = Long.reverse(3476765464769277550L);
        tableSize = Integer.reverse(-1073741824);
        tableLength = 1572864 >>> 19 | 1572864 << -19;
        // Both arrays must exist before loadStringTable, which writes into stringTable by index.
        decodedStrings = new String[tableSize];
        stringTable = new String[tableLength];
        loadStringTable();
    }

    /**
     * Writes fields in a fixed order, each gated by protocol comparisons. Example for V1_20: int
     * version, enabled, mode byte, flags byte, addresses, primaryTag, token, token, timestamp,
     * sizeValue as VarInt, delay twice, captchaSolved, skipped, accepted, verified, the nbtFlag
     * boolean and pageCount; the V1_20_2, V1_20_5 and V1_21_2 blocks are skipped.
     */
    @Override
    public void write(ByteBuf buf, ProtocolVersion protocol) {
        buf.writeInt(version);
        if (protocol.isAtLeast(ProtocolVersion.V1_16_2)) {
            buf.writeBoolean(enabled);
        }

        // Before V1_20_2 mode and flags go here; from V1_20_2 on they are written in the block
        // near the end instead.
        if (protocol.isOlderThan(ProtocolVersion.V1_20_2)) {
            buf.writeByte(mode);
        }

        // From V1_16 on this branch writes addresses, tags and token; older protocols write
        // durationSeconds instead, as an int above V1_9 and as a single byte for V1_9 and older,
        // where writeByte keeps only the low 8 bits (300 is sent as 44).
        if (protocol.isAtLeast(ProtocolVersion.V1_16)) {
            if (protocol.isOlderThan(ProtocolVersion.V1_20_2)) {
                buf.writeByte(flags);
            }

            PacketCodec.writeVarIntCompact(buf, addresses.size());
            for (String address : addresses) {
                PacketCodec.writeString(buf, address);
            }

            // The chain tests the newest ranges first, so each version lands on exactly one tag.
            // Example: V1_19_2 fails the V1_20 and V1_19_4 tests, passes V1_19_1 and writes
            // extraTagC, which came from getTag(V1_19_1). V1_19 and V1_18_2 match only by
            // equality, any other version at or above V1_16_2 that misses the earlier tests writes
            // extraTagD, and V1_16 or V1_16_1 reach fallbackTag.
            if (protocol.isOlderThan(ProtocolVersion.V1_20_2)) {
                if (protocol.isAtLeast(ProtocolVersion.V1_20)) {
                    this.writeTag(buf, primaryTag);
                } else if (protocol.isAtLeast(ProtocolVersion.V1_19_4)) {
                    this.writeTag(buf, secondaryTag);
                } else if (protocol.isAtLeast(ProtocolVersion.V1_19_1)) {
                    this.writeTag(buf, extraTagC);
                } else if (protocol == ProtocolVersion.V1_19) {
                    this.writeTag(buf, extraTagE);
                } else if (protocol == ProtocolVersion.V1_18_2) {
                    this.writeTag(buf, defaultTag);
                } else if (protocol.isAtLeast(ProtocolVersion.V1_16_2)) {
                    this.writeTag(buf, extraTagD);
                } else {
                    this.writeTag(buf, fallbackTag);
                }
            }

            if (protocol.isOlderThan(ProtocolVersion.V1_20_2)) {
                // True only for versions newer than V1_16_1 and older than V1_19: V1_18_2 writes
                // extraTagA, which came from getExtraTag(V1_18_2), and the rest of that range
                // writes extraTagB, which came from getExtraTag(V1_16_2). Outside that range the
                // token string takes the tag's place, and the token is then written once more for
                // every version in this branch.
                if (!protocol.isAtLeast(ProtocolVersion.V1_19) && !protocol.isAtMost(ProtocolVersion.V1_16_1)) {
                    if (protocol == ProtocolVersion.V1_18_2) {
                        this.writeTag(buf, extraTagA);
                    } else {
                        this.writeTag(buf, extraTagB);
                    }
                } else {
                    PacketCodec.writeString(buf, token);
                }

                PacketCodec.writeString(buf, token);
            }
        } else if (protocol.isNewerThan(ProtocolVersion.V1_9)) {
            buf.writeInt(durationSeconds);
        } else {
            buf.writeByte(durationSeconds);
        }

        // Only V1_15 up to below V1_20_2 send timestamp here; V1_20_2 and newer send it in the
        // later block.
        if (protocol.isAtLeast(ProtocolVersion.V1_15) && protocol.isOlderThan(ProtocolVersion.V1_20_2)) {
            buf.writeLong(timestamp);
        }

        // attempts exists on the wire only before V1_14.
        if (protocol.isOlderThan(ProtocolVersion.V1_14)) {
            buf.writeByte(attempts);
        }

        // sizeValue switches from one byte to a compact VarInt at V1_16_2, so values above 255
        // survive only on newer protocols.
        if (protocol.isAtLeast(ProtocolVersion.V1_16_2)) {
            PacketCodec.writeVarIntCompact(buf, sizeValue);
        } else {
            buf.writeByte(sizeValue);
        }

        if (protocol.isOlderThan(ProtocolVersion.V1_16)) {
            PacketCodec.writeString(buf, label);
        }

        // delay goes out as a VarInt from V1_14, and the next test adds a second copy from V1_18,
        // so V1_18 and newer carry it twice.
        if (protocol.isAtLeast(ProtocolVersion.V1_14)) {
            PacketCodec.writeVarIntCompact(buf, delay);
        }

        if (protocol.isAtLeast(ProtocolVersion.V1_18)) {
            PacketCodec.writeVarIntCompact(buf, delay);
        }

        if (protocol.isAtLeast(ProtocolVersion.V1_8)) {
            buf.writeBoolean(captchaSolved);
        }

        if (protocol.isAtLeast(ProtocolVersion.V1_15)) {
            buf.writeBoolean(skipped);
        }

        // From V1_20_2 the fields older protocols send earlier come here: hasTimer, then
        // durationSeconds as a VarInt for V1_20_5 and newer or the token string for V1_20_2 up to
        // below V1_20_5, then token, timestamp, mode and flags.
        if (protocol.isAtLeast(ProtocolVersion.V1_20_2)) {
            buf.writeBoolean(hasTimer);
            if (protocol.isAtLeast(ProtocolVersion.V1_20_5)) {
                PacketCodec.writeVarIntCompact(buf, durationSeconds);
            } else {
                PacketCodec.writeString(buf, token);
            }

            PacketCodec.writeString(buf, token);
            buf.writeLong(timestamp);
            buf.writeByte(mode);
            buf.writeByte(flags);
        }

        // accepted and verified go out together, only from V1_16.
        if (protocol.isAtLeast(ProtocolVersion.V1_16)) {
            buf.writeBoolean(accepted);
            buf.writeBoolean(verified);
        }

        // The last four values come from static fields rather than the instance, so every packet
        // sends the same ones; nbtFlag and flagW become booleans by a non-zero test.
        if (protocol.isAtLeast(ProtocolVersion.V1_19)) {
            buf.writeBoolean(CaptchaPacket.nbtFlag != 0);
        }

        if (protocol.isAtLeast(ProtocolVersion.V1_20)) {
            PacketCodec.writeVarIntCompact(buf, CaptchaPacket.pageCount);
        }

        if (protocol.isAtLeast(ProtocolVersion.V1_21_2)) {
            PacketCodec.writeVarIntCompact(buf, CaptchaPacket.flagV);
        }

        if (protocol.isAtLeast(ProtocolVersion.V1_20_5)) {
            buf.writeBoolean(CaptchaPacket.flagW != 0);
        }
    }

    /**
     * Returns the same type whatever the packet holds.
     */
    @Override
    public PacketType type2() {
        return PacketType.JOIN_GAME;
    }

    /**
     * Passes static constants for most fields and 0 for timestamp. The label comes from call site
     * slot 2 via stringSite1, with the key formed as levelTypeKey ^ levelTypeMask, and the
     * addresses come from newAddresses wrapped by ReadOnlySet.of. Tag arguments are positional and
     * must follow the full constructor's parameter order exactly.
     */
    public CaptchaPacket(
        int version, CaptchaSettings settings) {
        this(
            version,
            CaptchaPacket.flagA != 0,
            CaptchaPacket.flagB,
            CaptchaPacket.flagC,
            ReadOnlySet.of(
                CaptchaPacket.newAddresses()
            ),
            settings.getToken(),
            settings.getDurationSeconds(),
            0L,
            CaptchaPacket.flagI,
            CaptchaPacket.cachedState,
            stringSite1(CaptchaPacket.levelTypeSeed, CaptchaPacket.levelTypeKey ^ CaptchaPacket.levelTypeMask),
            CaptchaPacket.countInit,
            CaptchaPacket.flagO != 0,
            CaptchaPacket.flagP != 0,
            CaptchaPacket.flagQ != 0,
            CaptchaPacket.flagR != 0,
            CaptchaPacket.errorCode != 0,
            settings.getExtraTag(ProtocolVersion.V1_16_2),
            settings.getExtraTag(ProtocolVersion.V1_18_2),
            settings.getTag(ProtocolVersion.V1_16_1),
            settings.getTag(ProtocolVersion.V1_16_2),
            settings.getTag(ProtocolVersion.V1_18_2),
            settings.getTag(ProtocolVersion.V1_19),
            settings.getTag(ProtocolVersion.V1_19_1),
            settings.getTag(ProtocolVersion.V1_19_4),
            settings.getTag(ProtocolVersion.V1_20)
        );
    }

    /**
     * Stores each argument as given, with no copy or null check. The tag parameters run extraTagB,
     * extraTagA, fallbackTag, extraTagD, defaultTag, extraTagE, extraTagC, secondaryTag,
     * primaryTag, and all share the CompoundTag type. Swapping two positions here or in the
     * settings constructor still compiles but sends the wrong tag to a protocol range.
     */
    public CaptchaPacket(
        int version,
        boolean enabled,
        int mode,
        int flags,
        Set<String> addresses,
        String token,
        int durationSeconds,
        long timestamp,
        int attempts,
        int sizeValue,
        String label,
        int delay,
        boolean captchaSolved,
        boolean skipped,
        boolean hasTimer,
        boolean accepted,
        boolean verified,
        CompoundTag extraTagB,
        CompoundTag extraTagA,
        CompoundTag fallbackTag,
        CompoundTag extraTagD,
        CompoundTag defaultTag,
        CompoundTag extraTagE,
        CompoundTag extraTagC,
        CompoundTag secondaryTag,
        CompoundTag primaryTag) {
        this.version = version;
        this.enabled = enabled;
        this.mode = mode;
        this.flags = flags;
        this.addresses = addresses;
        this.token = token;
        this.durationSeconds = durationSeconds;
        this.timestamp = timestamp;
        this.attempts = attempts;
        this.sizeValue = sizeValue;
        this.label = label;
        this.delay = delay;
        this.captchaSolved = captchaSolved;
        this.skipped = skipped;
        this.hasTimer = hasTimer;
        this.accepted = accepted;
        this.verified = verified;
        this.extraTagB = extraTagB;
        this.extraTagA = extraTagA;
        this.fallbackTag = fallbackTag;
        this.extraTagD = extraTagD;
        this.defaultTag = defaultTag;
        this.extraTagE = extraTagE;
        this.extraTagC = extraTagC;
        this.secondaryTag = secondaryTag;
        this.primaryTag = primaryTag;
    }

    /**
     * The array length is arraySize, and only the slot at zeroInit is filled, using call site slot
     * 0 with seedA and keyG ^ keyHigh; other slots stay null, and zeroInit must be below
     * arraySize.
     */
    private static String[] newAddresses() {
        String[] addresses = new String[arraySize];
        addresses[zeroInit] = stringSite0(seedA, keyG ^ keyHigh);
        return addresses;
    }

    /**
     * The third writeNbt argument is fetched through stringSite2 on every call; only the first
     * call links the site, and later calls reuse slot 3.
     */
    private void writeTag(ByteBuf buf, CompoundTag tag) {
        PacketCodec.writeNbt(buf, tag, stringSite2(flagX, keyY));
    }

    // Decrypts and caches one entry of the string table; looked up by name from the call site bootstrap.
    private static String a(int stringIndex, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two fixed constants; the 0xbbe749a179fb2bffL term is the
        // same one loadStringTable applies to its seed.
        long mixedKey = key ^ 0x56L ^ 0xbbe749a179fb2bffL;
        // Decrypts only on the first request for an index; later calls skip straight to the
        // memoized string.
        if (CaptchaPacket.decodedStrings[stringIndex] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // Cipher and key-factory names are assembled from byte arrays at run time; if
                // getInstance fails, the RuntimeException below is thrown and no slot is filled.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (48 + 20), (byte) (34 + 35),
                        (byte) (20 + 63), (byte) (6 + 41), (byte) (40 + 27), (byte) (2 + 64), (byte) (27 + 40),
                        (byte) (14 + 33), (byte) (45 + 35), (byte) (21 + 54), (byte) (55 + 12), (byte) (48 + 35),
                        (byte) (42 + 11), 80, 97, (byte) (75 + 25), (byte) (31 + 69), (byte) (89 + 16),
                        (byte) (38 + 72), (byte) (88 + 15)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (28 + 41), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorMessages.decode("\u0176\u0183\u0182\u0145\u0185\u0181\u017c\u0185\u0190\u017f\u014c\u017f\u018d\u0194\u018a\u0184\u0192\u0198\u0154\u04e3\u04d8\u04dc\u04e9\u04ed\u04e1\u04ed\u04e8\u04e2\u04f7",
                        (byte) 74, 65));
            }

            // Splits mixedKey into 8 big-endian bytes: byte i is shifted left 8*i bits and then
            // right 56, so 0x0102030405060708L yields 01, 02, through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (mixedKey >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (mixedKey << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec takes the 8 bytes just built as the key
            // material.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the table entry, decrypts it and stores the UTF-8 text, so each index
            // pays for cipher setup only once.
            CaptchaPacket.decodedStrings[stringIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(CaptchaPacket.stringTable[stringIndex])), StandardCharsets.UTF_8);
        }

        return CaptchaPacket.decodedStrings[stringIndex];
    }

    /**
     * Builds a cipher with the same 8-byte big-endian key split as a(), then fills stringTable
     * entries from helper decoder calls. Any Throwable, checked or not, is rethrown unchanged
     * through rethrow, so a failure here aborts class initialization.
     */
    private static void loadStringTable() {
        try {
            tableSeed = 8535684134835584090L;
            long key = tableSeed ^ 0xbbe749a179fb2bffL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (37 + 31), (byte) (5 + 64),
                    (byte) (70 + 13), (byte) (27 + 20), (byte) (61 + 6), (byte) (58 + 8), (byte) (33 + 34),
                    (byte) (36 + 11), (byte) (72 + 8), 75, (byte) (4 + 63), (byte) (42 + 41), (byte) (23 + 30),
                    (byte) (56 + 24), (byte) (57 + 40), (byte) (6 + 94), (byte) (16 + 84), (byte) (3 + 102),
                    (byte) (40 + 70), 103}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (52 + 16), 69, 83},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                // Each case writes whole stringTable entries by fixed index; the round 0 case
                // writes indices 0 to 2, so tableLength must be at least 3.
                switch (round) {
                    case 0:
                        stringTable[0] = EntryDecoder.decode("\u043d\u0474\u0466\u0461\u048f\u0479\u0451\u046d\u0466\u0488\u044e\u048d\u0481\u0457\u0450\u0495\u0452\u0470\u0492\u047d\u0470\u049a\u0470\u047f\u045f\u0493\u0475\u0471\u0476\u0475\u0496\u0488",
                                (byte) 31, 68);
                        stringTable[1] = ChunkDecoder.decode("\u050e\u0555\u050e\u0548\u050f\u0545\u0522\u050d\u0556\u0548\u052e\u0523",
                                (byte) 31, 69);
                        stringTable[2] = SegmentDecoder.decode("\u054d\u0546\u0533\u0517\u052c\u0552\u052c\u053b\u0554\u0519\u0554\u0523",
                                (byte) 31, 70);
                        break;
                    case 1:
                        stringTable[0] = FragmentDecoder.decode("\u0506\u053d\u052f\u052a\u0558\u0542\u051a\u0536\u052f\u0551\u0517\u0556\u054a\u0520\u0519\u055e\u051b\u0539\u055b\u0546\u0539\u0565\u0557\u053d\u0527\u0536\u0563\u054f\u052a\u0530\u052e\u053d",
                                (byte) 31, 69);
                        stringTable[1] = FragmentDecoder.unmask("\u044a\u0478\u047b\u044e\u048c\u0461\u0449\u0492\u0453\u047e\u048b\u045a",
                                (byte) 31, 67);
                        stringTable[2] = PieceDecoder.decode("\u044b\u046b\u046a\u0445\u0465\u0479\u0481\u0461\u0483\u0494\u048f\u045a",
                                (byte) 31, 68);
                        break;
                    case 2:
                        stringTable[0] = BlockDecoder.decode("\u0544\u0521\u050d\u0517\u0546\u050b\u0523\u0557\u0518\u0532\u053a\u0550\u0548\u0555\u0534\u0563\u051d\u0565\u0559\u0559\u055b\u0567\u052e\u052f",
                                (byte) 31, 69);
                        break;
                    case 4:
                        stringTable[0] = EntryDecoder.unmask("\u010d\u012d\u00f8\u0123\u0126\u0136\u00f9\u011d\u0114\u0137\u012c\u0119\u0113\u00fd\u011a\u0102\u00f8\u0148\u011d\u013a\u0115\u0123\u0110\u0111",
                                (byte) 31, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The unchecked cast to T lets a checked Throwable leave without a throws clause. The method
     * never returns normally; its RuntimeException return type only lets callers write throw
     * rethrow(x) so the compiler sees that path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Call site bootstrap; looked up by name from bootstrapHandle().
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up a static method of this class whose name and descriptor are built from
            // encoded data, adapts it to the requested type with asType, and wraps it in a
            // MutableCallSite. The name argument is used only in the error message, which is why
            // stringSite0 and stringSite2 can pass the same name and still link separately.
            return new MutableCallSite(lookup.findStatic(CaptchaPacket.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u015f\u0181\u0183\u0163\u0187\u01a6\u019e\u01b4\u01a0\u016f\u01ad\u01a3\u01b1\u01ab\u0174\u0199\u01bb\u01ba\u01b2\u01b8\u01b2\u0187",
                    (byte) 92, 65), CaptchaPacket.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorMessages.decode("\u019a\u01a7\u01a6\u0169\u01a9\u01a5\u01a0\u01a9\u01b4\u01a3\u0170\u01a3\u01b1\u01b8\u01ae\u01a8\u01b6\u01bc\u0178\u0507\u04fc\u0500\u050d\u0511\u0505\u0511\u050c\u0506\u051b\u018e",
                    (byte) 92, 65) + name
                    + DetailDecoder.decode("\u0171", (byte) 92, 66)
                    + type.toString(), e);
        }
    }

    /**
     * Finds c once and caches the handle in slot 1. A reflective failure is converted by failure
     * into a LinkageError and cached too, so every later call rethrows that same error from get
     * instead of retrying the lookup.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cell = CallSiteCache.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(CaptchaPacket.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cell = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Must match c's signature exactly, taking Lookup, String and MethodType and returning Object,
     * or findStatic fails.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, (Class<?>) MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * Uses slot 0. The first caller links the site through bootstrapHandle and site; a
     * LinkageError during linking is cached, so this site then fails on every call.
     */
    private static String stringSite0(int a, long b) {
        CallSiteCache cell = CallSiteCache.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static call type to equal the target type, (int, long) to
            // String; the String cast and the int and long arguments supply it, and site has
            // already checked the target against stringSiteType.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * The type passed to the bootstrap as the third argument, which site compares with the linked
     * target's type.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, (Class<?>) int.class, (Class<?>) long.class);
    }

    /**
     * Uses slot 2, separate from the bootstrap handle in slot 1; it supplies the label built by
     * the settings constructor.
     */
    private static String stringSite1(int a, long b) {
        CallSiteCache cell = CallSiteCache.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses slot 3 and serves writeTag, so it runs on every NBT write after linking once.
     */
    private static String stringSite2(int a, long b) {
        CallSiteCache cell = CallSiteCache.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Four-slot store: slots 0, 2 and 3 hold call sites and slot 1 holds the bootstrap handle.
     * Each slot is set at most once and keeps either a value or the LinkageError met while
     * producing it.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int slot, Object value, LinkageError error) {
            // compareAndSet from null lets only the first store win; a thread that loses a race
            // gets the winner's cell back, so all threads share one object even if each linked its
            // own.
            cells.compareAndSet(slot, null, new CallSiteCache(value, error));
            return cells.get(slot);
        }

        Object get() {
            // A cached error is thrown on every call, never cleared.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args are lookup, name and type. The result must be a CallSite whose target type equals
         * args[2]; Errors pass through as they are, and any other Throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap with at least two parameters and Lookup first; the result
                // is passed through the identity handle for the class in args[2], which converts
                // it to that type via invoke.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // An existing LinkageError cause is returned as is. Otherwise the kind of exception
            // picks the error, with each later test overriding the IncompatibleClassChangeError
            // default: a NoSuchMethodException becomes a NoSuchMethodError with the same message,
            // and its cause is set to the exception itself when that had no cause.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        /**
         * Same unchecked-cast trick as rethrow; the stringSite methods use it so any Throwable
         * from invokeExact leaves unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}
