package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;

import java.io.IOException;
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
import java.util.BitSet;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class PacketEncoder3 implements PacketWritable {
    private static long arrayNameKey;
    private static int skyArrayCountIndex;
    private static int sectionBiomeBitsIndex;
    private static long rootNameKey;
    private static int longArrayTag;
    private static int lightFieldCount;
    private static int sectionBiomeDataLengthIndex;
    private static int compactBlockBitsIndex;
    private static int legacyBiomeCount;
    private static int maskByte7Index;
    private static int compactSectionSize;
    private static int emptyLightLength;
    private static int biomeEntries;
    private static int encryptedCount;
    private static int heightmapCount;
    private static int lightDataOffset;
    private static int innerNameIndex;
    private static int heightmapLongStart;
    private static int sectionBlockValue;
    private static int sectionBiomeValue;
    private static int compactBlockValue;
    private static int maskByte3Index;
    private static int biomeStart;
    private static int biomeCount;
    private static int sectionSize;
    private static int heightmapType;
    private static int legacyBiomeBytes;
    private static int sectionBiomeBits;
    private static int compactBlockValueIndex;
    private static int fullChunk = Integer.reverse(Integer.MIN_VALUE);
    private static int sectionCount;
    private static int sectionBlockCountLowIndex;
    private static int compactBlockBits;
    private static int maskByte5;
    private static int arrayNameIndex;
    private static int compactBiomeBitsIndex;
    private static int legacyBiomeId;
    private static int ignoreOldData = (16384 >>> 46 | 16384 << -46) & ~0;
    private static int bitSetWordStart;
    private static int sectionBlockCountHighIndex;
    private static int blockMaskLengthIndex;
    private static int emptyDataSize;
    private static int blockEntityCount;
    private static int maskByte5Index;
    private static int rootNameIndex;
    private static int trustEdgesSkip;
    private static int compactBlockCountHighIndex;
    private static int heightmapLongs;
    private static int sectionPresent;
    private static int maskByte2Index;
    private static int compactBlockCountHigh;
    private static long innerNameKey;
    private static int sectionBlockValueIndex;
    private static int innerCompoundTag;
    private static int sectionBlockCountLow;
    private static int maskByte3;
    private static int trustEdges;
    private static int compoundTag;
    private static int skyMaskLengthIndex;
    private static int sectionBlockDataLength;
    private static int endTag;
    private static int skyArrayCount;
    private static int bitMask;
    private static int emptyBlockMaskLengthIndex;
    private static int maskByte0;
    private static int rootEndTag;
    private static int sectionBiomeValueIndex;
    private static int sectionStart;
    private static int maskByte7;
    private static int trustEdgesIndex;
    private static int compactBiomeValueIndex;
    private static int compactBlockCountLow;
    private static int maskByte1Index;
    private static int bitSetSize;
    private static int emptyBlockMaskLength;
    private static int blockArrayCount;
    private static int compactBiomeValue;
    private static int biomeBytes;
    private static int innerNameMask;
    private static long keySeed;
    private static int streamIndex;
    private static String[] decrypted;
    private static int maskByte4;
    private static int heightmapLength;
    private static int compactBiomeBits;
    private static String[] encrypted;
    private final int chunkZ;
    private static int bitSetStart;
    private static int lightStart;
    private static int blockMaskLength;
    private static int blockArrayCountIndex;
    private static int maskByte6Index;
    private static int shortHeightmapLongs;
    private static int sectionBiomeDataLength;
    private static int emptySkyMaskLengthIndex;
    private static int maskByte0Index;
    private static int biomeId;
    private static int maskByte4Index;
    private static int tallHeightmapLongs;
    private static int heightmapStart;
    private static int sectionBlockBitsIndex;
    private static int streamIndexOnError;
    private static int compactBlockCountLowIndex;
    private static int maskByte1;
    private static int decryptedCount;
    private static int sectionBlockCountHigh;
    private static int legacyBitMask = (67108864 >>> 250 | 67108864 << ~250 + 1) & ~0;
    private static int emptySkyMaskLength;
    private static int maskByte6;
    private static int legacyBiomeStart;
    private static int maskByte2;
    private static int lightDataSize;
    private static int sectionBlockDataLengthIndex;
    private static int skyMaskLength;
    private final int chunkX;
    private static int legacySectionCount;
    private static int trustEdgesLength;
    private static int sectionBlockBits;

    static {
        bitMask = 0 >>> 21 | 0 << -21;
        bitSetStart = Integer.reverse(0);
        bitSetSize = (2048 >>> 199 | 2048 << -199) & ~0;
        sectionPresent = Integer.reverse(0);
        bitSetWordStart = Integer.reverse(0);
        biomeCount = Integer.reverse(2097152);
        biomeStart = Integer.reverse(0);
        biomeEntries = 131072 >>> 231 | 131072 << -231;
        biomeId = Integer.reverse(Integer.MIN_VALUE);
        legacyBiomeStart = Integer.reverse(0);
        legacyBiomeCount = Integer.reverse(2097152);
        legacyBiomeId = Integer.reverse(0);
        legacyBiomeBytes = 16384 >>> 198 | 16384 << ~198 + 1;
        biomeBytes = 1048576 >>> 202 | 1048576 << ~202 + 1;
        emptyDataSize = 0 >>> 97 | 0 << -97;
        compactSectionSize = (25165824 >>> 150 | 25165824 << -150) & ~0;
        compactBlockCountHighIndex = Integer.reverse(0);
        compactBlockCountHigh = (0 >>> 247 | 0 << -247) & ~0;
        compactBlockCountLowIndex = (131072 >>> 145 | 131072 << ~145 + 1) & ~0;
        compactBlockCountLow = 0 >>> 47 | 0 << -47;
        compactBlockBitsIndex = Integer.reverse(1073741824);
        compactBlockBits = Integer.reverse(0);
        compactBlockValueIndex = 402653184 >>> 59 | 402653184 << ~59 + 1;
        compactBlockValue = Integer.reverse(0);
        compactBiomeBitsIndex = 8388608 >>> 53 | 8388608 << ~53 + 1;
        compactBiomeBits = (0 >>> 145 | 0 << ~145 + 1) & ~0;
        compactBiomeValueIndex = Integer.reverse(-1610612736);
        compactBiomeValue = Integer.reverse(Integer.MIN_VALUE);
        sectionSize = (Integer.MIN_VALUE >>> 252 | Integer.MIN_VALUE << -252) & ~0;
        sectionBlockCountHighIndex = (0 >>> 188 | 0 << ~188 + 1) & ~0;
        sectionBlockCountHigh = 0 >>> 28 | 0 << ~28 + 1;
        sectionBlockCountLowIndex = Integer.MIN_VALUE >>> 255 | Integer.MIN_VALUE << -255;
        sectionBlockCountLow = (0 >>> 122 | 0 << ~122 + 1) & ~0;
        sectionBlockBitsIndex = Integer.reverse(1073741824);
        sectionBlockBits = 0 >>> 252 | 0 << ~252 + 1;
        sectionBlockValueIndex = (98304 >>> 15 | 98304 << -15) & ~0;
        sectionBlockValue = Integer.reverse(0);
        sectionBlockDataLengthIndex = (8 >>> 33 | 8 << -33) & ~0;
        sectionBlockDataLength = 0 >>> 73 | 0 << -73;
        sectionBiomeBitsIndex = Integer.reverse(-1610612736);
        sectionBiomeBits = Integer.reverse(0);
        sectionBiomeValueIndex = 96 >>> 4 | 96 << -4;
        sectionBiomeValue = 1024 >>> 42 | 1024 << -42;
        sectionBiomeDataLengthIndex = (28 >>> 130 | 28 << ~130 + 1) & ~0;
        sectionBiomeDataLength = (0 >>> 208 | 0 << -208) & ~0;
        sectionCount = Integer.reverse(402653184);
        legacySectionCount = Integer.reverse(134217728);
        sectionStart = 0 >>> 95 | 0 << ~95 + 1;
        blockEntityCount = 0 >>> 176 | 0 << ~176 + 1;
        lightStart = Integer.reverse(0);
        lightFieldCount = Integer.reverse(1610612736);
        emptyLightLength = Integer.reverse(0);
        lightDataSize = (3932160 >>> 50 | 3932160 << -50) & ~0;
        trustEdgesIndex = 0 >>> 37 | 0 << ~37 + 1;
        trustEdges = (524288 >>> 83 | 524288 << ~83 + 1) & ~0;
        skyMaskLengthIndex = 67108864 >>> 218 | 67108864 << ~218 + 1;
        skyMaskLength = (0 >>> 250 | 0 << ~250 + 1) & ~0;
        blockMaskLengthIndex = 524288 >>> 242 | 524288 << ~242 + 1;
        blockMaskLength = (0 >>> 121 | 0 << -121) & ~0;
        emptySkyMaskLengthIndex = 25165824 >>> 87 | 25165824 << -87;
        emptySkyMaskLength = Integer.reverse(0);
        emptyBlockMaskLengthIndex = Integer.reverse(536870912);
        emptyBlockMaskLength = Integer.reverse(Integer.MIN_VALUE);
        maskByte0Index = Integer.reverse(-1610612736);
        maskByte0 = Integer.reverse(0);
        maskByte1Index = Integer.reverse(1610612736);
        maskByte1 = Integer.reverse(0);
        maskByte2Index = (7340032 >>> 244 | 7340032 << ~244 + 1) & ~0;
        maskByte2 = 0 >>> 91 | 0 << -91;
        maskByte3Index = 4096 >>> 73 | 4096 << ~73 + 1;
        maskByte3 = (0 >>> 46 | 0 << -46) & ~0;
        maskByte4Index = 73728 >>> 237 | 73728 << -237;
        maskByte4 = (0 >>> 6 | 0 << -6) & ~0;
        maskByte5Index = Integer.reverse(1342177280);
        maskByte5 = (25165824 >>> 151 | 25165824 << ~151 + 1) & ~0;
        maskByte6Index = 1476395008 >>> 91 | 1476395008 << -91;
        maskByte6 = Integer.reverse(-1);
        maskByte7Index = Integer.reverse(805306368);
        maskByte7 = -1 >>> 91 | -1 << ~91 + 1;
        skyArrayCountIndex = Integer.reverse(-1342177280);
        skyArrayCount = (0 >>> 114 | 0 << -114) & ~0;
        blockArrayCountIndex = Integer.reverse(1879048192);
        blockArrayCount = 0 >>> 144 | 0 << ~144 + 1;
        trustEdgesSkip = 128 >>> 135 | 128 << ~135 + 1;
        trustEdgesLength = Integer.reverse(Integer.MIN_VALUE);
        lightDataOffset = Integer.reverse(0);
        heightmapCount = Integer.reverse(Integer.MIN_VALUE);
        heightmapType = (8192 >>> 107 | 8192 << ~107 + 1) & ~0;
        heightmapLength = Integer.reverse(-1543503872);
        heightmapStart = Integer.reverse(0);
        heightmapLongs = Integer.reverse(-1543503872);
        compoundTag = Integer.reverse(1342177280);
        rootNameIndex = 0 >>> 198 | 0 << -198;
        rootNameKey = Long.reverse(-4283380502365132040L);
        innerCompoundTag = 1280 >>> 199 | 1280 << ~199 + 1;
        innerNameIndex = (134217728 >>> 59 | 134217728 << -59) & ~0;
        innerNameMask = (-1 >>> 132 | -1 << -132) & ~0;
        innerNameKey = Long.reverse(-4283380502365132040L);
        longArrayTag = (-2147483647 >>> 189 | -2147483647 << ~189 + 1) & ~0;
        arrayNameIndex = (64 >>> 165 | 64 << ~165 + 1) & ~0;
        arrayNameKey = Long.reverse(-4283380502365132040L);
        shortHeightmapLongs = (72 >>> 1 | 72 << -1) & ~0;
        tallHeightmapLongs = 37888 >>> 10 | 37888 << -10;
        heightmapLongStart = 0 >>> 89 | 0 << ~89 + 1;
        endTag = 0 >>> 150 | 0 << ~150 + 1;
        rootEndTag = Integer.reverse(0);
        streamIndex = Integer.reverse(0);
        streamIndexOnError = Integer.reverse(0);
        decryptedCount = (1572864 >>> 179 | 1572864 << ~179 + 1) & ~0;
        encryptedCount = (3145728 >>> 116 | 3145728 << ~116 + 1) & ~0;
        decrypted = new String[decryptedCount];
        encrypted = new String[encryptedCount];
        loadStrings();
    }

    // Newer clients take a list of heightmaps, older ones an NBT compound.
    private void writeHeightmaps(ByteBuf buf, ProtocolVersion version) {
        if (version.isAtLeast(ProtocolVersion.V1_21_5)) {
            BufferUtils.writeVarInt(buf, heightmapCount);
            BufferUtils.writeVarInt(buf, heightmapType);
            BufferUtils.writeVarInt(buf, heightmapLength);
            for (int index = heightmapStart; index < heightmapLongs; index++) {
                buf.writeLong(0L);
            }
        } else {
            try {
                ByteBufOutputStream stream = new ByteBufOutputStream(buf);
                try {
                    stream.writeByte(compoundTag);
                    if (version.isBefore(ProtocolVersion.V1_20_2)) {
                        stream.writeUTF(rootTagName(rootNameIndex, rootNameKey));
                    }
                    stream.writeByte(innerCompoundTag);
                    stream.writeUTF(innerTagName(innerNameIndex & innerNameMask, innerNameKey));
                    stream.writeByte(longArrayTag);
                    stream.writeUTF(arrayTagName(arrayNameIndex, arrayNameKey));
                    int longs = version.isBefore(ProtocolVersion.V1_18) ? shortHeightmapLongs : tallHeightmapLongs;
                    stream.writeInt(longs);
                    for (int index = heightmapLongStart; index < longs; index++) {
                        stream.writeLong(0L);
                    }
                    buf.writeByte(endTag);
                    buf.writeByte(rootEndTag);
                } catch (Throwable e) {
                    if (Collections.singletonList(stream).get(streamIndexOnError) != null) {
                        stream.close();
                    }
                    throw e;
                }
                if (Collections.singletonList(stream).get(streamIndex) != null) {
                    stream.close();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

    // Bootstrap for the string call sites; links them to the decrypting method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PacketEncoder3.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decode("",
                    (byte) 48, 66), PacketEncoder3.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkageStrings.prefix("",
                    (byte) 48, 67) + name
                    + LinkageStrings.suffix("", (byte) 48, 69)
                    + type.toString(), e);
        }
    }

    @Override
    public PacketType getType() {
        return PacketType.CHUNK_DATA;
    }

    @Generated
    public PacketEncoder3(int chunkX, int chunkZ) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long mixed = key ^ 0x40L ^ 0x516a416faf30da86L;
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherStrings.decode("",
                        (byte) 95, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (mixed << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    @Override
    public void write(ByteBuf buf, ProtocolVersion version) {
        buf.writeInt(chunkX);
        buf.writeInt(chunkZ);
        if (version.isBefore(ProtocolVersion.V1_17)) {
            buf.writeBoolean(fullChunk != 0);
        }
        if (version.isAtLeast(ProtocolVersion.V1_16)
                && version.isBefore(ProtocolVersion.V1_16_2)) {
            buf.writeBoolean(ignoreOldData != 0);
        }
        if (version.isBefore(ProtocolVersion.V1_17)) {
            if (version == ProtocolVersion.V1_8) {
                buf.writeShort(legacyBitMask);
            } else {
                BufferUtils.writeVarInt(buf, bitMask);
            }
        } else if (version.isBefore(ProtocolVersion.V1_18)) {
            BitSet set = new BitSet();
            for (int index = bitSetStart; index < bitSetSize; index++) {
                set.set(index, sectionPresent != 0);
            }
            long[] words = set.toLongArray();
            BufferUtils.writeVarInt(buf, words.length);
            for (int index = bitSetWordStart; index < words.length; index++) {
                buf.writeLong(words[index]);
            }
        }
        if (version.isAtLeast(ProtocolVersion.V1_14)) {
            writeHeightmaps(buf, version);
            if (version.isAtLeast(ProtocolVersion.V1_15)
                    && version.isBefore(ProtocolVersion.V1_18)) {
                if (version.isAtLeast(ProtocolVersion.V1_16_2)) {
                    BufferUtils.writeVarInt(buf, biomeCount);
                    for (int index = biomeStart; index < biomeEntries; index++) {
                        BufferUtils.writeVarInt(buf, biomeId);
                    }
                } else {
                    for (int index = legacyBiomeStart; index < legacyBiomeCount; index++) {
                        buf.writeInt(legacyBiomeId);
                    }
                }
            }
        }
        if (version.isBefore(ProtocolVersion.V1_13)) {
            BufferUtils.writeByteArray(buf, new byte[legacyBiomeBytes]);
        } else if (version.isBefore(ProtocolVersion.V1_15)) {
            BufferUtils.writeByteArray(buf, new byte[biomeBytes]);
        } else if (version.isBefore(ProtocolVersion.V1_18)) {
            BufferUtils.writeVarInt(buf, emptyDataSize);
        } else {
            byte[] section;
            if (version.isAtLeast(ProtocolVersion.V1_21_5)) {
                section = new byte[compactSectionSize];
                section[compactBlockCountHighIndex] = (byte) compactBlockCountHigh;
                section[compactBlockCountLowIndex] = (byte) compactBlockCountLow;
                section[compactBlockBitsIndex] = (byte) compactBlockBits;
                section[compactBlockValueIndex] = (byte) compactBlockValue;
                section[compactBiomeBitsIndex] = (byte) compactBiomeBits;
                section[compactBiomeValueIndex] = (byte) compactBiomeValue;
            } else {
                section = new byte[sectionSize];
                section[sectionBlockCountHighIndex] = (byte) sectionBlockCountHigh;
                section[sectionBlockCountLowIndex] = (byte) sectionBlockCountLow;
                section[sectionBlockBitsIndex] = (byte) sectionBlockBits;
                section[sectionBlockValueIndex] = (byte) sectionBlockValue;
                section[sectionBlockDataLengthIndex] = (byte) sectionBlockDataLength;
                section[sectionBiomeBitsIndex] = (byte) sectionBiomeBits;
                section[sectionBiomeValueIndex] = (byte) sectionBiomeValue;
                section[sectionBiomeDataLengthIndex] = (byte) sectionBiomeDataLength;
            }
            int count = version.isAtLeast(ProtocolVersion.V1_20_5) ? sectionCount : legacySectionCount;
            BufferUtils.writeVarInt(buf, section.length * count);
            for (int index = sectionStart; index < count; index++) {
                buf.writeBytes(section);
            }
        }
        if (version.isAtLeast(ProtocolVersion.V1_9_4)) {
            BufferUtils.writeVarInt(buf, blockEntityCount);
        }
        if (version.isAtLeast(ProtocolVersion.V1_20_5)) {
            for (int index = lightStart; index < lightFieldCount; index++) {
                BufferUtils.writeVarInt(buf, emptyLightLength);
            }
        } else if (version.isAtLeast(ProtocolVersion.V1_18)) {
            byte[] lightData = new byte[lightDataSize];
            lightData[trustEdgesIndex] = (byte) trustEdges;
            lightData[skyMaskLengthIndex] = (byte) skyMaskLength;
            lightData[blockMaskLengthIndex] = (byte) blockMaskLength;
            lightData[emptySkyMaskLengthIndex] = (byte) emptySkyMaskLength;
            lightData[emptyBlockMaskLengthIndex] = (byte) emptyBlockMaskLength;
            lightData[maskByte0Index] = (byte) maskByte0;
            lightData[maskByte1Index] = (byte) maskByte1;
            lightData[maskByte2Index] = (byte) maskByte2;
            lightData[maskByte3Index] = (byte) maskByte3;
            lightData[maskByte4Index] = (byte) maskByte4;
            lightData[maskByte5Index] = (byte) maskByte5;
            lightData[maskByte6Index] = (byte) maskByte6;
            lightData[maskByte7Index] = (byte) maskByte7;
            lightData[skyArrayCountIndex] = (byte) skyArrayCount;
            lightData[blockArrayCountIndex] = (byte) blockArrayCount;
            int offset;
            int length;
            if (version.isAtLeast(ProtocolVersion.V1_20)) {
                // Newer clients no longer read the leading trust-edges flag.
                offset = trustEdgesSkip;
                length = lightData.length - trustEdgesLength;
            } else {
                offset = lightDataOffset;
                length = lightData.length;
            }
            buf.writeBytes(lightData, offset, length);
        }
    }

    private static void loadStrings() {
        try {
            keySeed = 2257584864117551459L;
            long key = keySeed ^ 0x516a416faf30da86L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encrypted[0] = TagStrings.decode("",
                                (byte) 0, 70);
                        encrypted[1] = NameStrings.decode("",
                                (byte) 0, 65);
                        encrypted[2] = KeyStrings.decode("",
                                (byte) 0, 65);
                        break;
                    case 1:
                        encrypted[0] = FieldStrings.first("",
                                (byte) 0, 70);
                        encrypted[1] = ValueStrings.decode("",
                                (byte) 0, 65);
                        encrypted[2] = FieldStrings.second("",
                                (byte) 0, 67);
                        break;
                    case 2:
                        encrypted[0] = KeyStrings.decode("",
                                (byte) 0, 65);
                        break;
                    case 4:
                        encrypted[0] = TextStrings.decode("",
                                (byte) 0, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String rootTagName(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(PacketEncoder3.class, "", bootstrapType()),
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

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String innerTagName(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String arrayTagName(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Holds the lazily linked call sites and handles, or the error that linking raised.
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

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
