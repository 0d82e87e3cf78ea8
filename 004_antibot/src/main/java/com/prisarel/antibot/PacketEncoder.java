/*
 * Serializes a chunk-data packet whose content comes from class-level constants, not from any
 * world state, and picks the field layout by comparing the supplied LoadMode against a series of
 * version thresholds. The write method emits the two constructor integers, then optional flags, a
 * section mask, heightmap data from writeExtendedInfo, biomes, section data and a trailer, each
 * gated by version. Every payload number lives in a static field set during class initialization.
 * Three tag names are fetched at run time through call sites that CallSiteLinker links lazily and
 * caches in a four-slot atomic array. Strings are decrypted on demand by a and cached in
 * decodedStrings, so the static initializer has to fill encodedStrings before any name is
 * requested.
 */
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

/**
 * Each instance holds only the two integers that open the packet; every other value written is
 * shared static state, so all instances with the same LoadMode produce identical bytes after those
 * first eight.
 */
public class PacketEncoder implements Packet {

    /**
     * Apart from the two final instance fields, these statics are assigned only during class
     * initialization, in their declarations, the static block or initEncodedStrings. The write
     * paths then only read them, except that a fills entries of decodedStrings.
     */
    private static long rootNameMask;
    private static int trailerIndex2;
    private static long arrayNameMask;
    private static int newSectionIndex2;
    private static int oldSectionLength;
    private static int trailerIndex12;
    private static int emptyVarInt;
    private static int oldSectionByte5;
    private static String[] decodedStrings;
    private static int heightmapLoopStart;
    private static int varIntBiomeId;
    private static int nestedCompoundTag;
    private static int trailerIndex1;
    private static int trailerByte1;
    private static int decodedStringCount;
    private static long cipherKeyBits;
    private static int oldSectionByte3;
    private static int trailerIndex11;
    private static int trailerByte3;
    private static int heightmapLongLimit;
    private static int trailerTrim;
    private static int trailerByte5;
    private static int trailerByte9;
    private static int varIntBiomeLimit;
    private static int trailerByte12;
    private static int oldSectionByte0;
    private static int newSectionLength;
    private static int trailerByte11;
    private static int encodedStringCount;
    private static int varIntBiomeCount;
    private static int trailerIndex0;
    private static String[] encodedStrings;
    /**
     * Read by write only as a boolean: any non-zero result writes true.
     */
    private static int primaryFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int emptyVarIntCount;
    private static int intBiomeLimit;
    private static int oldSectionIndex3;
    private static int trailerByte10;
    private static int legacyLongArrayLength;
    private static int closeIndex;
    private static int bitLoopStart;
    private static int bitValue;
    private static int oldSectionIndex2;
    private static int extendedSectionCount;
    private static int trailerByte13;
    private static int trailerByte6;
    private static int sectionLoopStart;
    private static int intBiomeId;
    private static int newSectionByte5;
    private static int newSectionIndex0;
    private final int protocolMajor;
    private static int trailerIndex6;
    private static int trailerIndex7;
    private static int rootNameIndex;
    private static int newSectionByte3;
    private static int trailerIndex8;
    private static int oldSectionByte4;
    private static int newSectionIndex1;
    private static int trailerIndex14;
    private static int newSectionByte2;
    private static long compoundNameKey;
    private final int protocolMinor;
    private static int oldSectionByte7;
    private static int heightmapLongCount;
    private static int outerEndTag;
    private static int trailerIndex3;
    private static int trailerIndex4;
    private static int oldSectionIndex5;
    private static int trailerLength;
    private static int compoundTag;
    private static int newSectionIndex3;
    private static int trailerByte7;
    private static int longArrayTag;
    private static int newSectionIndex5;
    private static int trailerIndex10;
    private static int oldSectionIndex4;
    private static int emptyDataLength;
    private static int trailerIndex9;
    private static int endTag;
    private static int varIntMask;
    private static int arrayNameIndex;
    private static long rootNameKey;
    private static long compoundNameMask;
    private static int trailerByte0;
    private static int oldSectionByte2;
    private static int compoundNameIndex;
    private static int newSectionByte0;
    private static int trailerIndex13;
    private static int oldSectionByte1;
    private static int trailerByte4;
    private static int closeIndexOnError;
    private static int varIntBiomeLoopStart;
    private static int trailerByte2;
    private static int oldSectionIndex6;
    private static int newSectionByte4;
    private static int oldSectionIndex7;
    private static int trimmedTrailerOffset;
    private static int shortMask;
    private static int mediumDataLength;
    private static int longArrayLoopStart;
    private static int maskLoopStart;
    private static int bitCount;
    private static int newSectionIndex4;
    private static int trailerIndex5;
    private static int trailingCount;
    private static int emptyVarIntLoopStart;
    private static int oldSectionIndex0;
    /**
     * Like primaryFlag, only its zero or non-zero state matters, since write emits it through
     * writeBoolean.
     */
    private static int secondaryFlag = 8192 >>> 13 | 8192 << ~13 + 1;
    private static int sectionCount;
    private static int oldSectionIndex1;
    private static int trailerOffset;
    private static int oldSectionByte6;
    private static int heightmapType;
    private static int trailerByte14;
    private static long arrayNameKey;
    private static int newSectionByte1;
    private static int trailerByte8;
    private static int intBiomeLoopStart;
    private static int largeDataLength;
    private static int heightmapCount;
    private static int longArrayLength;

    // Constant values are stored in obfuscated (reversed or rotated) form
    static {
        // The assignments below use two bit forms: Integer.reverse mirrors the bit order, and x
        // >>> n | x << -n rotates x right by n. Java masks int shift distances to their low five
        // bits, so n can exceed 31, ~n + 1 equals -n, and the trailing & ~0 leaves the value
        // unchanged.
        shortMask = Integer.reverse(Integer.MIN_VALUE);
        varIntMask = 0 >>> 112 | 0 << -112;
        bitLoopStart = Integer.reverse(0);
        bitCount = (16384 >>> 106 | 16384 << -106) & ~0;
        bitValue = (0 >>> 241 | 0 << ~241 + 1) & ~0;
        maskLoopStart = 0 >>> 100 | 0 << ~100 + 1;
        varIntBiomeCount = (2097152 >>> 43 | 2097152 << ~43 + 1) & ~0;
        varIntBiomeLoopStart = (0 >>> 163 | 0 << ~163 + 1) & ~0;
        varIntBiomeLimit = (256 >>> 30 | 256 << ~30 + 1) & ~0;
        varIntBiomeId = (1048576 >>> 84 | 1048576 << -84) & ~0;
        intBiomeLoopStart = (0 >>> 32 | 0 << ~32 + 1) & ~0;
        intBiomeLimit = (134217728 >>> 81 | 134217728 << ~81 + 1) & ~0;
        intBiomeId = (0 >>> 57 | 0 << ~57 + 1) & ~0;
        largeDataLength = Integer.reverse(8388608);
        mediumDataLength = Integer.reverse(2097152);
        emptyDataLength = 0 >>> 150 | 0 << -150;
        newSectionLength = Integer.reverse(1610612736);
        newSectionIndex0 = Integer.reverse(0);
        newSectionByte0 = Integer.reverse(0);
        newSectionIndex1 = (1073741824 >>> 254 | 1073741824 << ~254 + 1) & ~0;
        newSectionByte1 = Integer.reverse(0);
        newSectionIndex2 = (268435456 >>> 123 | 268435456 << ~123 + 1) & ~0;
        newSectionByte2 = Integer.reverse(0);
        newSectionIndex3 = 3072 >>> 234 | 3072 << -234;
        newSectionByte3 = Integer.reverse(0);
        newSectionIndex4 = Integer.reverse(536870912);
        newSectionByte4 = Integer.reverse(0);
        newSectionIndex5 = Integer.reverse(-1610612736);
        newSectionByte5 = 32 >>> 101 | 32 << ~101 + 1;
        oldSectionLength = 1073741824 >>> 187 | 1073741824 << -187;
        oldSectionIndex0 = Integer.reverse(0);
        oldSectionByte0 = 0 >>> 17 | 0 << -17;
        oldSectionIndex1 = Integer.reverse(Integer.MIN_VALUE);
        oldSectionByte1 = (0 >>> 137 | 0 << ~137 + 1) & ~0;
        oldSectionIndex2 = (128 >>> 6 | 128 << -6) & ~0;
        oldSectionByte2 = 0 >>> 157 | 0 << ~157 + 1;
        oldSectionIndex3 = Integer.reverse(-1073741824);
        oldSectionByte3 = Integer.reverse(0);
        oldSectionIndex4 = Integer.reverse(536870912);
        oldSectionByte4 = (0 >>> 40 | 0 << ~40 + 1) & ~0;
        oldSectionIndex5 = (167772160 >>> 121 | 167772160 << -121) & ~0;
        oldSectionByte5 = 0 >>> 148 | 0 << -148;
        oldSectionIndex6 = Integer.reverse(1610612736);
        oldSectionByte6 = Integer.reverse(Integer.MIN_VALUE);
        oldSectionIndex7 = Integer.reverse(-536870912);
        oldSectionByte7 = Integer.reverse(0);
        extendedSectionCount = Integer.reverse(402653184);
        sectionCount = 33554432 >>> 53 | 33554432 << ~53 + 1;
        sectionLoopStart = Integer.reverse(0);
        trailingCount = Integer.reverse(0);
        emptyVarIntLoopStart = 0 >>> 83 | 0 << ~83 + 1;
        emptyVarIntCount = Integer.reverse(1610612736);
        emptyVarInt = Integer.reverse(0);
        trailerLength = (15360 >>> 170 | 15360 << ~170 + 1) & ~0;
        trailerIndex0 = Integer.reverse(0);
        trailerByte0 = 16777216 >>> 184 | 16777216 << ~184 + 1;
        trailerIndex1 = (2048 >>> 235 | 2048 << ~235 + 1) & ~0;
        trailerByte1 = Integer.reverse(0);
        trailerIndex2 = 64 >>> 37 | 64 << ~37 + 1;
        trailerByte2 = Integer.reverse(0);
        trailerIndex3 = 786432 >>> 178 | 786432 << ~178 + 1;
        trailerByte3 = 0 >>> 81 | 0 << -81;
        trailerIndex4 = (4096 >>> 106 | 4096 << ~106 + 1) & ~0;
        trailerByte4 = Integer.reverse(Integer.MIN_VALUE);
        trailerIndex5 = 20971520 >>> 86 | 20971520 << ~86 + 1;
        trailerByte5 = Integer.reverse(0);
        trailerIndex6 = 384 >>> 134 | 384 << -134;
        trailerByte6 = Integer.reverse(0);
        trailerIndex7 = 114688 >>> 142 | 114688 << ~142 + 1;
        trailerByte7 = (0 >>> 88 | 0 << ~88 + 1) & ~0;
        trailerIndex8 = 16777216 >>> 85 | 16777216 << ~85 + 1;
        trailerByte8 = Integer.reverse(0);
        trailerIndex9 = Integer.reverse(-1879048192);
        trailerByte9 = (0 >>> 240 | 0 << ~240 + 1) & ~0;
        trailerIndex10 = 10485760 >>> 84 | 10485760 << ~84 + 1;
        trailerByte10 = 100663296 >>> 121 | 100663296 << -121;
        trailerIndex11 = Integer.reverse(-805306368);
        trailerByte11 = Integer.reverse(-1);
        trailerIndex12 = Integer.reverse(805306368);
        trailerByte12 = -1 >>> 102 | -1 << -102;
        trailerIndex13 = 832 >>> 198 | 832 << ~198 + 1;
        trailerByte13 = (0 >>> 46 | 0 << ~46 + 1) & ~0;
        trailerIndex14 = Integer.reverse(1879048192);
        trailerByte14 = Integer.reverse(0);
        trimmedTrailerOffset = (32768 >>> 207 | 32768 << ~207 + 1) & ~0;
        trailerTrim = 2 >>> 129 | 2 << -129;
        trailerOffset = Integer.reverse(0);
        heightmapCount = Integer.reverse(Integer.MIN_VALUE);
        heightmapType = Integer.reverse(536870912);
        heightmapLongCount = Integer.reverse(-1543503872);
        heightmapLoopStart = Integer.reverse(0);
        heightmapLongLimit = Integer.reverse(-1543503872);
        compoundTag = Integer.reverse(1342177280);
        rootNameIndex = Integer.reverse(0);
        rootNameKey = Long.reverse(3758943088242388349L);
        rootNameMask = Long.reverse(5188146770730811392L);
        nestedCompoundTag = (20 >>> 193 | 20 << ~193 + 1) & ~0;
        compoundNameIndex = Integer.reverse(Integer.MIN_VALUE);
        compoundNameKey = Long.reverse(3758943088242388349L);
        compoundNameMask = Long.reverse(5188146770730811392L);
        longArrayTag = Integer.reverse(805306368);
        arrayNameIndex = Integer.MIN_VALUE >>> 254 | Integer.MIN_VALUE << ~254 + 1;
        arrayNameKey = Long.reverse(3758943088242388349L);
        arrayNameMask = Long.reverse(5188146770730811392L);
        legacyLongArrayLength = (1179648 >>> 111 | 1179648 << ~111 + 1) & ~0;
        longArrayLength = Integer.reverse(-1543503872);
        longArrayLoopStart = (0 >>> 154 | 0 << ~154 + 1) & ~0;
        endTag = (0 >>> 11 | 0 << -11) & ~0;
        outerEndTag = Integer.reverse(0);
        closeIndex = 0 >>> 10 | 0 << ~10 + 1;
        closeIndexOnError = Integer.reverse(0);
        decodedStringCount = (12582912 >>> 150 | 12582912 << ~150 + 1) & ~0;
        encodedStringCount = 3072 >>> 10 | 3072 << ~10 + 1;
        // Both arrays must exist before initEncodedStrings runs, which is why it is the last step
        // of the block. A null entry in decodedStrings is how a tells that a slot has not been
        // decrypted yet.
        decodedStrings = new String[decodedStringCount];
        encodedStrings = new String[encodedStringCount];
        initEncodedStrings();
    }

    /**
     * Matches the (Lookup, String, MethodType) shape that bootstrapType describes and that
     * bootstrapHandle looks up. It returns a MutableCallSite whose target is a static method of
     * this class, converted with asType to the exact type the caller asked for.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PacketEncoder.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(EncodedStrings09.decode("", (byte) 80, 69),
                            PacketEncoder.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or descriptor failure is wrapped with the requested name and type text in
            // the message, so linking failures surface as an unchecked exception.
            throw new RuntimeException(ByteStringReader.decode("", (byte) 80, 69) + name
                    + ChecksumDecoder.unpack("", (byte) 80, 66) + type.toString(), e);
        }
    }

    @Override
    public PacketType getPacketType() {
        return PacketType.CHUNK_DATA;
    }

    @Override
    public void write(ByteBuf buf, LoadMode version) {
        // The two constructor values always come first as fixed four-byte ints, whatever the
        // version.
        buf.writeInt(protocolMajor);
        buf.writeInt(protocolMinor);
        if (version.isAtMost(LoadMode.LEGACY_MASK)) {
            // The same LEGACY_MASK bound gates the mask block below, so every version that gets
            // this flag also gets the short or VarInt mask.
            buf.writeBoolean(primaryFlag != 0);
        }

        if (version.isAtLeast(LoadMode.SECOND_FLAG) && version.isAtMost(LoadMode.VARINT_BIOMES)) {
            buf.writeBoolean(secondaryFlag != 0);
        }

        if (version.isAtMost(LoadMode.LEGACY_MASK)) {
            // Among the older versions, only SHORT_MASK takes a fixed two-byte mask; every other
            // version up to LEGACY_MASK writes it as a VarInt.
            if (version == LoadMode.SHORT_MASK) {
                buf.writeShort(shortMask);
            } else {
                VarIntWriter.writeVarIntCompact(buf, varIntMask);
            }
        } else if (version.isAtMost(LoadMode.BITSET_MASK)) {
            // Sets each bit in [bitLoopStart, bitCount) to one shared value. BitSet.toLongArray
            // drops trailing zero words, so if bitValue is zero or the range is empty the array is
            // empty and only a VarInt 0 is written. For example, with a range of 0 to 16 and a
            // non-zero value, one word with its low 16 bits set is produced.
            BitSet set = new BitSet();
            for (int bit = bitLoopStart; bit < bitCount; bit++) {
                set.set(bit, bitValue != 0);
            }

            long[] words = set.toLongArray();
            // The word count goes first so a reader knows how many eight-byte longs follow.
            VarIntWriter.writeVarIntCompact(buf, words.length);
            long[] maskWords = words;
            int length = maskWords.length;
            for (int index = maskLoopStart; index < length; index++) {
                buf.writeLong(maskWords[index]);
            }
        }

        if (version.isAtLeast(LoadMode.HEIGHTMAPS)) {
            this.writeExtendedInfo(buf, version);
            // Biomes are written here only for versions from CHUNK_BIOMES up to BITSET_MASK, and
            // only inside the HEIGHTMAPS branch. Newer versions send none at this point.
            if (version.isAtLeast(LoadMode.CHUNK_BIOMES) && version.isAtMost(LoadMode.BITSET_MASK)) {
                if (version.isAtLeast(LoadMode.VARINT_BIOMES)) {
                    // In the VarInt form a count precedes the entries, but the loop runs to
                    // varIntBiomeLimit rather than varIntBiomeCount, so the two constants must
                    // agree or the count will not match what follows.
                    VarIntWriter.writeVarIntCompact(buf, varIntBiomeCount);
                    for (int index = varIntBiomeLoopStart; index < varIntBiomeLimit; index++) {
                        VarIntWriter.writeVarIntCompact(buf, varIntBiomeId);
                    }
                } else {
                    // The older int form carries no count prefix, so a reader must already know
                    // how many four-byte entries to expect.
                    for (int index = intBiomeLoopStart; index < intBiomeLimit; index++) {
                        buf.writeInt(intBiomeId);
                    }
                }
            }
        }

        if (version.isAtMost(LoadMode.LEGACY_DATA)) {
            // writeByteArray receives a zero-filled array of the chosen size; in the first two
            // branches only the length differs.
            VarIntWriter.writeByteArray(buf, new byte[largeDataLength]);
        } else if (version.isAtMost(LoadMode.CHUNK_BIOMES)) {
            VarIntWriter.writeByteArray(buf, new byte[mediumDataLength]);
        } else if (version.isAtMost(LoadMode.BITSET_MASK)) {
            // Versions from CHUNK_BIOMES through BITSET_MASK get a bare VarInt length here, and
            // the section bytes that would follow are omitted.
            VarIntWriter.writeVarIntCompact(buf, emptyDataLength);
        } else {
            byte[] section;
            // Newer versions build a six-entry section template and older ones an eight-entry
            // template. Each index constant must lie below its array length, or the store throws
            // ArrayIndexOutOfBoundsException during write.
            if (version.isAtLeast(LoadMode.NETWORK_HEIGHTMAPS)) {
                section = new byte[newSectionLength];
                section[newSectionIndex0] = (byte) newSectionByte0;
                section[newSectionIndex1] = (byte) newSectionByte1;
                section[newSectionIndex2] = (byte) newSectionByte2;
                section[newSectionIndex3] = (byte) newSectionByte3;
                section[newSectionIndex4] = (byte) newSectionByte4;
                section[newSectionIndex5] = (byte) newSectionByte5;
            } else {
                section = new byte[oldSectionLength];
                section[oldSectionIndex0] = (byte) oldSectionByte0;
                section[oldSectionIndex1] = (byte) oldSectionByte1;
                section[oldSectionIndex2] = (byte) oldSectionByte2;
                section[oldSectionIndex3] = (byte) oldSectionByte3;
                section[oldSectionIndex4] = (byte) oldSectionByte4;
                section[oldSectionIndex5] = (byte) oldSectionByte5;
                section[oldSectionIndex6] = (byte) oldSectionByte6;
                section[oldSectionIndex7] = (byte) oldSectionByte7;
            }

            byte[] sectionBytes = section;
            // Extended-height versions repeat the template more times. The declared length is
            // computed as template length times repeat count, so it always equals the bytes the
            // loop writes.
            int sections = version.isAtLeast(LoadMode.EXTENDED_HEIGHT) ? extendedSectionCount : sectionCount;
            // For example, a 6-byte template repeated 24 times declares 144 and then writes 144
            // bytes. The product is an int, so it would overflow only for constants far beyond
            // these sizes.
            VarIntWriter.writeVarIntCompact(buf, sectionBytes.length * sections);
            for (int index = sectionLoopStart; index < sections; index++) {
                buf.writeBytes(sectionBytes);
            }
        }

        if (version.isAtLeast(LoadMode.TRAILING_COUNT)) {
            // From TRAILING_COUNT on, a VarInt count is inserted between the section data and the
            // trailer.
            VarIntWriter.writeVarIntCompact(buf, trailingCount);
        }

        // Extended-height versions replace the byte trailer with a run of identical VarInts. Below
        // that, versions from BITSET_MASK up get a fixed trailer built byte by byte, and earlier
        // versions end the packet here.
        if (version.isAtLeast(LoadMode.EXTENDED_HEIGHT)) {
            for (int index = emptyVarIntLoopStart; index < emptyVarIntCount; index++) {
                VarIntWriter.writeVarIntCompact(buf, emptyVarInt);
            }
        } else if (version.isAtLeast(LoadMode.BITSET_MASK)) {
            // The trailer starts zeroed, so only the fifteen indexed slots can carry non-zero
            // values; any index equal to or above trailerLength throws
            // ArrayIndexOutOfBoundsException.
            byte[] trailer = new byte[trailerLength];
            trailer[trailerIndex0] = (byte) trailerByte0;
            trailer[trailerIndex1] = (byte) trailerByte1;
            trailer[trailerIndex2] = (byte) trailerByte2;
            trailer[trailerIndex3] = (byte) trailerByte3;
            trailer[trailerIndex4] = (byte) trailerByte4;
            trailer[trailerIndex5] = (byte) trailerByte5;
            trailer[trailerIndex6] = (byte) trailerByte6;
            trailer[trailerIndex7] = (byte) trailerByte7;
            trailer[trailerIndex8] = (byte) trailerByte8;
            trailer[trailerIndex9] = (byte) trailerByte9;
            trailer[trailerIndex10] = (byte) trailerByte10;
            trailer[trailerIndex11] = (byte) trailerByte11;
            trailer[trailerIndex12] = (byte) trailerByte12;
            trailer[trailerIndex13] = (byte) trailerByte13;
            trailer[trailerIndex14] = (byte) trailerByte14;
            byte[] trailerBytes = trailer;
            int offset;
            int length;
            // Trimmed versions write a slice starting at trimmedTrailerOffset that is trailerTrim
            // bytes shorter. Offset plus length must not exceed the array length, otherwise
            // ByteBuf.writeBytes throws IndexOutOfBoundsException.
            if (version.isAtLeast(LoadMode.TRIMMED_TRAILER)) {
                offset = trimmedTrailerOffset;
                length = trailerBytes.length - trailerTrim;
            } else {
                offset = trailerOffset;
                length = trailerBytes.length;
            }
            buf.writeBytes(trailerBytes, offset, length);
        }
    }

    // Decrypts and caches the string at the given index
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants, so the same index paired with a different
        // key derives different cipher key bytes.
        long mixedKey = key ^ 0x12L ^ 0x93de4517dd5db2L;
        // Decryption happens once per index; later calls return the cached string. Two threads
        // racing on an empty slot may each decrypt it, and the later store replaces the earlier
        // one.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(BootstrapTextsE.reveal("", (byte) 64, 68));
            }

            // Builds an eight-byte key in big-endian order. Position p takes (mixedKey << 8p) >>>
            // 56, the p-th byte from the top; for example, 0x0102030405060708L yields bytes 01
            // through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (mixedKey >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (mixedKey << position * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE, with an all-zero eight-byte IV. The stored text is
            // Base64-decoded before decryption and the plaintext is read as UTF-8.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    /**
     * Called only from the static initializer, after both string arrays exist.
     */
    private static void initEncodedStrings() {
        try {
            cipherKeyBits = -4704263191120686036L;
            // Derives key bytes in the same big-endian way as a, but from the class-level
            // cipherKeyBits instead of a caller-supplied key.
            long key = cipherKeyBits ^ 0x93de4517dd5db2L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (key << position * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With rounds at 1 only case 0 runs, which fills encodedStrings slots 0 to 2, so
            // encodedStringCount must be at least 3.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = BootstrapTextsE.restore("", (byte) 97, 70);
                        encodedStrings[1] = EncodedStrings13.decode("", (byte) 97, 69);
                        encodedStrings[2] = BootstrapTextsH.unpack("", (byte) 97, 66);
                        break;
                    case 1:
                        encodedStrings[0] = EncodedStrings01.decode("", (byte) 97, 69);
                        encodedStrings[1] = BitDecoder.restore("", (byte) 97, 70);
                        encodedStrings[2] = CipherStringDecryptor.unscramble("", (byte) 97, 67);
                        break;
                    case 2:
                        encodedStrings[0] = BootstrapTextsE.unscramble("", (byte) 97, 67);
                        break;
                    case 4:
                        encodedStrings[0] = ChecksumDecoder.restore("", (byte) 97, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow passes any failure out unchanged without declaring it. Because this runs
            // during class initialization, a non-Error surfaces to the first user of the class as
            // ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    /**
     * Writes the heightmap portion, which write calls only for versions from HEIGHTMAPS on. Newer
     * versions use a compact VarInt header plus zero longs; older ones write a tagged nested
     * structure through a DataOutput stream.
     */
    private void writeExtendedInfo(ByteBuf buf, LoadMode version) {
        if (version.isAtLeast(LoadMode.NETWORK_HEIGHTMAPS)) {
            // The declared long count and the loop limit are separate constants, so
            // heightmapLongCount and heightmapLongLimit must match for a reader to consume exactly
            // the longs written.
            VarIntWriter.writeVarIntCompact(buf, heightmapCount);
            VarIntWriter.writeVarIntCompact(buf, heightmapType);
            VarIntWriter.writeVarIntCompact(buf, heightmapLongCount);
            for (int index = heightmapLoopStart; index < heightmapLongLimit; index++) {
                buf.writeLong(0L);
            }
        } else {
            try {
                // ByteBufOutputStream writes straight into buf, so bytes written through the
                // stream and direct buf writes interleave in call order.
                ByteBufOutputStream stream = new ByteBufOutputStream(buf);
                try {
                    stream.writeByte(compoundTag);
                    // A root name string is included only up to NAMED_ROOT_TAG; later versions
                    // write the root tag byte with no name.
                    if (version.isAtMost(LoadMode.NAMED_ROOT_TAG)) {
                        // writeUTF emits a two-byte length and modified UTF-8. Each name comes
                        // from its call-site helper, which receives the index and the key XORed
                        // with a mask.
                        stream.writeUTF(rootNameSite(rootNameIndex, rootNameKey ^ rootNameMask));
                    }

                    stream.writeByte(nestedCompoundTag);
                    stream.writeUTF(compoundNameSite(compoundNameIndex, compoundNameKey ^ compoundNameMask));
                    stream.writeByte(longArrayTag);
                    stream.writeUTF(arrayNameSite(arrayNameIndex, arrayNameKey ^ arrayNameMask));
                    // Versions up to BITSET_MASK use the legacy long count. The same value is
                    // written as the array length and used as the loop bound, so the declared
                    // length always matches the longs written.
                    int arrayLength = version.isAtMost(LoadMode.BITSET_MASK) ? legacyLongArrayLength : longArrayLength;
                    stream.writeInt(arrayLength);
                    for (int index = longArrayLoopStart; index < arrayLength; index++) {
                        stream.writeLong(0L);
                    }

                    // These two end bytes go directly to buf after the stream's writes, closing
                    // the nested and then the outer structure.
                    buf.writeByte(endTag);
                    buf.writeByte(outerEndTag);
                } catch (Throwable e) {
                    // On failure the stream is closed before the original throwable is rethrown.
                    // Java's precise rethrow lets an IOException continue to the outer catch,
                    // where it is wrapped.
                    if (Collections.singletonList(stream).get(closeIndexOnError) != null) {
                        stream.close();
                    }

                    throw e;
                }

                // Closing requires the index constant to select the list's single element; the
                // stream itself is never null.
                if (Collections.singletonList(stream).get(closeIndex) != null) {
                    stream.close();
                }
            } catch (IOException e) {
                // Checked stream errors become unchecked, so write can keep its signature free of
                // IOException.
                throw new RuntimeException(e);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public PacketEncoder(int major, int minor) {
        this.protocolMajor = major;
        this.protocolMinor = minor;
    }

    private static String rootNameSite(int index, long key) {
        // Slot 0 holds this site's linked CallSite. The first caller links it, and later callers
        // read the cached cell or its cached error.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.store(0,
                        CallSiteLinker.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()),
                        null);
            } catch (LinkageError error) {
                // A linkage failure is stored too, so every later call rethrows the same
                // LinkageError from get() instead of retrying.
                linked = CallSiteLinker.store(0, null, error);
            }
        }

        try {
            // invokeExact needs the target to have exactly the (int, long)String type.
            // createCallSite checked that before the site was stored, so this call cannot fail on
            // a type mismatch.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.passThrough(thrown);
        }
    }

    /**
     * Slot 1 caches the bootstrap method handle, which the three name sites share.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.store(1,
                        MethodHandles.lookup().findStatic(PacketEncoder.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError and cached
                // like the other errors.
                linked = CallSiteLinker.store(1, null, CallSiteLinker.toLinkageError(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.store(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringCallType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern as rootNameSite, using cell 2.
     */
    private static String compoundNameSite(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.store(2,
                        CallSiteLinker.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.store(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.passThrough(thrown);
        }
    }

    /**
     * Same linking pattern as rootNameSite, using cell 3.
     */
    private static String arrayNameSite(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.store(3,
                        CallSiteLinker.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.store(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.passThrough(thrown);
        }
    }

    /**
     * Caches a linked value or its linking error per slot, so each call site or handle is resolved
     * at most once in effect.
     */
    private static final class CallSiteLinker {

        /**
         * Four slots: 0, 2 and 3 hold the name call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored entry. A thread that loses the race gets the
         * winner's entry back from cells.get, so every caller sees the same value or error.
         */
        static CallSiteLinker store(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * arguments is (lookup, name, type). The result must be a CallSite whose target type
         * equals arguments[2], so later invokeExact calls match. Errors pass through unchanged,
         * and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object createCallSite(MethodHandle bootstrap, Object... arguments) {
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

        /**
         * Checks that the bootstrap takes at least two parameters and a Lookup first. It then
         * casts the result through an identity handle for the class at arguments[2], so a value of
         * the wrong type fails here.
         */
        static Object createConstant(MethodHandle bootstrap, Object... arguments) {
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

        /**
         * Uses a LinkageError cause directly when there is one. Otherwise it maps the exception
         * kind to the matching error, falling back to IncompatibleClassChangeError; at most one
         * instanceof test matches, since the three exception types are distinct.
         */
        static LinkageError toLinkageError(ReflectiveOperationException thrown) {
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

            // The error's cause is the original cause when present, otherwise the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException passThrough(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
