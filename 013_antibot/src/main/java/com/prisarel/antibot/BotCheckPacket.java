/*
 * Builds a chunk-data packet whose body comes from static constants, not world state; only the two
 * ints given to the constructor differ between instances. write branches on the PacketType,
 * emitting each field in the layout that version range uses, and calls writeHeader for the nested
 * tag header. writeHeader gets its tag names from linkedString0, linkedString1 and linkedString2.
 * These lazily link a MutableCallSite through bootstrap to the caching decryptor a, which reads
 * the Base64 table filled by loadEncodedStrings. The static initializer must finish first, since
 * it sets every constant, sizes both string arrays and fills that table.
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
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.BitSet;
import java.util.Collections;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Instances hold only two final ints, and the static data is set once, so repeated write calls for
 * the same version emit the same bytes.
 */
public class BotCheckPacket implements Packet {

    // Decrypts the string at the given index once and caches it.
    private static String a(int s, long l)
    throws InvalidAlgorithmParameterException, InvalidKeyException,
    InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is XORed with two fixed values to give the 64-bit key material, so a
        // different key argument yields a different key and a different decryption.
        long l2 = l ^ 0x66L ^ 0x788cb32e8381dd57L;
        // A null slot marks an index not yet decrypted; once it is filled, the cipher is never
        // touched again for that index.
        if (decryptedCache[s] == null) {
            SecretKeyFactory secretKeyFctory;
        	Cipher deCipher;
            try {
		        deCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
		        secretKeyFctory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
		    }
            catch (Exception exception) {
		        // Provider lookup failures become an unchecked exception here, while key and
		        // padding errors from init and doFinal below propagate as the checked exceptions
		        // the method declares.
		        throw new RuntimeException(MessageCatmouse.decode("", (byte) 125, 69));
		    }
            // as2[0] takes the top byte; for each j, shifting left by 8*j moves byte j to the top
            // and >>>56 brings it down, so for j=1 bits 55..48 are kept. The result is l2 in
            // big-endian order, which is the eight bytes DESKeySpec reads.
            byte[] as2 = new byte[8];
            int i = 0;
            as2[i++] = (byte)(l2 >>> 56);
            for (int j = 1; j < 8; ++j) {
                as2[j] = (byte)(l2 << j * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes, so the same key and
            // ciphertext always give the same plaintext.
            deCipher.init(2, secretKeyFctory.generateSecret(new DESKeySpec(as2)), new IvParameterSpec(new byte[8]));
            // The Base64 text is decoded to ciphertext, decrypted and read as UTF-8; an index
            // outside the arrays fails here before anything is cached.
            decryptedCache[s] = new String(deCipher.doFinal(Base64.getDecoder().decode(encodedStrings[s])), StandardCharsets.UTF_8);
        }
        return decryptedCache[s];
    }

    /**
     * Written unchanged as the first two ints of every packet, before any version-dependent field.
     */
    private final int first;
    private final int second;
    /**
     * Parallel to encodedStrings by index: slot i holds the plaintext of encodedStrings[i] once a
     * has run for i.
     */
    private static String[] decryptedCache;
    private static String[] encodedStrings;
    /**
     * Set only inside loadEncodedStrings, where it is XORed with the same constant a uses to key
     * the cipher prepared there.
     */
    private static long encodedKey;
    /**
     * Initialized at its declaration, so it is set before the static block runs; like the other
     * flags, write emits it as a boolean by testing != 0.
     */
    private static int fullChunk = Integer.reverse(Integer.MIN_VALUE);
    /**
     * The int fields from here on hold counts, array positions, byte values and tag types that
     * write and writeHeader read; each is assigned once in the static block and not changed
     * afterwards.
     */
    private static int ignoreOldLight;
    private static int legacyBitMask;
    private static int bitMask;
    private static int bitSetStart;
    private static int bitSetLength;
    private static int bitSetValue;
    private static int maskLongStart;
    private static int biomeCount;
    private static int biomeStart;
    private static int biomeEnd;
    private static int biomeId;
    private static int legacyBiomeStart;
    private static int legacyBiomeEnd;
    private static int legacyBiomeId;
    private static int legacyDataLength;
    private static int biomeDataLength;
    private static int emptyDataLength;
    private static int sectionLength;
    private static int sectionPos0;
    private static int sectionVal0;
    private static int sectionPos1;
    private static int sectionVal1;
    private static int sectionPos2;
    private static int sectionVal2;
    private static int sectionPos3;
    private static int sectionVal3;
    private static int sectionPos4;
    private static int sectionVal4;
    private static int sectionPos5;
    private static int sectionVal5;
    private static int sectionPos6;
    private static int sectionVal6;
    private static int sectionPos7;
    private static int sectionVal7;
    private static int extendedSectionCount;
    private static int sectionCount;
    private static int sectionStart;
    private static int blockEntityCount;
    private static int lightStart;
    private static int lightFieldCount;
    private static int lightValue;
    private static int lightLength;
    private static int lightPos0;
    private static int lightVal0;
    private static int lightPos1;
    private static int lightVal1;
    private static int lightPos2;
    private static int lightVal2;
    private static int lightPos3;
    private static int lightVal3;
    private static int lightPos4;
    private static int lightVal4;
    private static int lightPos5;
    private static int lightVal5;
    private static int lightPos6;
    private static int lightVal6;
    private static int lightPos7;
    private static int lightVal7;
    private static int lightPos8;
    private static int lightVal8;
    private static int lightPos9;
    private static int lightVal9;
    private static int lightPos10;
    private static int lightVal10;
    private static int lightPos11;
    private static int lightVal11;
    private static int lightPos12;
    private static int lightVal12;
    private static int lightPos13;
    private static int lightVal13;
    private static int lightPos14;
    private static int lightVal14;
    private static int trimmedLightOffset;
    private static int trimmedLightBytes;
    private static int lightOffset;
    /**
     * Each tag name is described by an index, a mask ANDed with that index before use, and a long
     * key passed along to the decryptor.
     */
    private static int rootTagType;
    private static int rootNameIndex;
    private static int rootNameMask;
    private static long rootNameKey;
    private static int childTagType;
    private static int childNameIndex;
    private static int childNameMask;
    private static long childNameKey;
    private static int arrayTagType;
    private static int arrayNameIndex;
    private static int arrayNameMask;
    private static long arrayNameKey;
    private static int legacyLongCount;
    private static int longCount;
    private static int arrayStart;
    private static int childEndTag;
    private static int rootEndTag;
    /**
     * Both stream indexes select the only element of a singleton list before the stream is closed,
     * so each must be 0, or the close step throws IndexOutOfBoundsException.
     */
    private static int streamIndex;
    private static int failedStreamIndex;
    /**
     * Length of decryptedCache; every index passed to a must be below it.
     */
    private static int cacheSize;
    /**
     * Length of encodedStrings; loadEncodedStrings stores into slots 0 to 2, so it must be at
     * least 3.
     */
    private static int encodedCount;

    static {
        ignoreOldLight = 16777216 >>> 184 | 16777216 << -184;
        legacyBitMask = 1048576 >>> 20 | 1048576 << ~20 + 1;
        bitMask = 0 >>> 77 | 0 << ~77 + 1;
        bitSetStart = (0 >>> 29 | 0 << -29) & ~0;
        bitSetLength = 8 >>> 31 | 8 << -31;
        bitSetValue = Integer.reverse(0);
        maskLongStart = 0 >>> 73 | 0 << -73;
        biomeCount = Integer.reverse(2097152);
        biomeStart = (0 >>> 244 | 0 << -244) & ~0;
        biomeEnd = Integer.reverse(2097152);
        biomeId = Integer.reverse(Integer.MIN_VALUE);
        legacyBiomeStart = (0 >>> 106 | 0 << -106) & ~0;
        legacyBiomeEnd = Integer.reverse(2097152);
        legacyBiomeId = Integer.reverse(0);
        legacyDataLength = Integer.reverse(8388608);
        biomeDataLength = 4 >>> 248 | 4 << ~248 + 1;
        emptyDataLength = Integer.reverse(0);
        sectionLength = Integer.reverse(268435456);
        sectionPos0 = (0 >>> 164 | 0 << -164) & ~0;
        sectionVal0 = Integer.reverse(0);
        sectionPos1 = Integer.reverse(Integer.MIN_VALUE);
        sectionVal1 = Integer.reverse(0);
        sectionPos2 = Integer.reverse(1073741824);
        sectionVal2 = (0 >>> 24 | 0 << ~24 + 1) & ~0;
        sectionPos3 = Integer.reverse(-1073741824);
        sectionVal3 = Integer.reverse(0);
        sectionPos4 = (256 >>> 198 | 256 << ~198 + 1) & ~0;
        sectionVal4 = (0 >>> 8 | 0 << ~8 + 1) & ~0;
        sectionPos5 = 80 >>> 228 | 80 << -228;
        sectionVal5 = Integer.reverse(0);
        sectionPos6 = (6144 >>> 42 | 6144 << ~42 + 1) & ~0;
        sectionVal6 = (131072 >>> 113 | 131072 << ~113 + 1) & ~0;
        sectionPos7 = Integer.reverse(-536870912);
        sectionVal7 = (0 >>> 37 | 0 << -37) & ~0;
        extendedSectionCount = 786432 >>> 15 | 786432 << -15;
        sectionCount = Integer.reverse(134217728);
        sectionStart = Integer.reverse(0);
        blockEntityCount = Integer.reverse(0);
        lightStart = Integer.reverse(0);
        lightFieldCount = 25165824 >>> 22 | 25165824 << ~22 + 1;
        lightValue = Integer.reverse(0);
        lightLength = 15 >>> 128 | 15 << ~128 + 1;
        lightPos0 = Integer.reverse(0);
        lightVal0 = 8 >>> 195 | 8 << ~195 + 1;
        lightPos1 = (1048576 >>> 84 | 1048576 << -84) & ~0;
        lightVal1 = 0 >>> 21 | 0 << -21;
        lightPos2 = Integer.reverse(1073741824);
        lightVal2 = Integer.reverse(0);
        lightPos3 = 12 >>> 2 | 12 << -2;
        lightVal3 = Integer.reverse(0);
        lightPos4 = Integer.reverse(536870912);
        lightVal4 = Integer.reverse(Integer.MIN_VALUE);
        lightPos5 = Integer.reverse(-1610612736);
        lightVal5 = (0 >>> 143 | 0 << ~143 + 1) & ~0;
        lightPos6 = Integer.reverse(1610612736);
        lightVal6 = (0 >>> 75 | 0 << -75) & ~0;
        lightPos7 = 917504 >>> 81 | 917504 << -81;
        lightVal7 = (0 >>> 188 | 0 << -188) & ~0;
        lightPos8 = Integer.reverse(268435456);
        lightVal8 = 0 >>> 1 | 0 << ~1 + 1;
        lightPos9 = Integer.reverse(-1879048192);
        lightVal9 = Integer.reverse(0);
        lightPos10 = 41943040 >>> 214 | 41943040 << ~214 + 1;
        lightVal10 = Integer.reverse(-1073741824);
        lightPos11 = Integer.reverse(-805306368);
        lightVal11 = Integer.reverse(-1);
        lightPos12 = (50331648 >>> 54 | 50331648 << -54) & ~0;
        lightVal12 = Integer.reverse(-1);
        lightPos13 = Integer.reverse(-1342177280);
        lightVal13 = (0 >>> 125 | 0 << -125) & ~0;
        lightPos14 = 896 >>> 6 | 896 << ~6 + 1;
        lightVal14 = 0 >>> 178 | 0 << ~178 + 1;
        trimmedLightOffset = Integer.reverse(Integer.MIN_VALUE);
        trimmedLightBytes = (65536 >>> 144 | 65536 << -144) & ~0;
        lightOffset = Integer.reverse(0);
        rootTagType = 80 >>> 3 | 80 << -3;
        rootNameIndex = 0 >>> 219 | 0 << -219;
        rootNameMask = -1 >>> 211 | -1 << -211;
        rootNameKey = Long.reverse(-8637362847319227178L);
        childTagType = Integer.reverse(1342177280);
        childNameIndex = 512 >>> 41 | 512 << ~41 + 1;
        childNameMask = Integer.reverse(-1);
        childNameKey = Long.reverse(-8637362847319227178L);
        arrayTagType = (196608 >>> 206 | 196608 << -206) & ~0;
        arrayNameIndex = (65536 >>> 79 | 65536 << -79) & ~0;
        arrayNameMask = -1 >>> 145 | -1 << ~145 + 1;
        arrayNameKey = Long.reverse(-8637362847319227178L);
        legacyLongCount = 72 >>> 129 | 72 << -129;
        longCount = Integer.reverse(-1543503872);
        arrayStart = (0 >>> 211 | 0 << ~211 + 1) & ~0;
        childEndTag = Integer.reverse(0);
        rootEndTag = 0 >>> 163 | 0 << ~163 + 1;
        streamIndex = Integer.reverse(0);
        failedStreamIndex = Integer.reverse(0);
        cacheSize = -1073741824 >>> 94 | -1073741824 << ~94 + 1;
        encodedCount = Integer.reverse(-1073741824);
        // Both arrays are allocated before loadEncodedStrings runs, because it stores into
        // encodedStrings directly; a failure there aborts class initialization.
        decryptedCache = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        loadEncodedStrings();
    }

    /**
     * No validation: any two ints are accepted and later written verbatim as the packet's leading
     * fields.
     */
    public BotCheckPacket(int s, int s2) {
        this.first = s;
        this.second = s2;
    }

    @Override
    public PacketKind getKind() {
        // The kind does not depend on the version later passed to write.
        return PacketKind.CHUNK_DATA;
    }

    // Call site bootstrap that binds the string sites to the decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String s, MethodType type) {
        // Follows the invokedynamic bootstrap shape (Lookup, name, type). It finds a static method
        // of this class by a fixed name and a descriptor read from a helper, then adapts it with
        // asType to the requested type. The name argument s plays no part in the lookup and
        // appears only in the failure message.
        try {
            return new MutableCallSite(lookup.findStatic(BotCheckPacket.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MessageCatmouse.unscramble("",
                    (byte) 42, 70), BotCheckPacket.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or descriptor failure is wrapped with the requested name and type in its
            // message, keeping the original exception as the cause.
            throw new RuntimeException(TextMask.decode("",
                    (byte) 42, 65) + s + StringVault.decode("", (byte) 42, 69)
                    + type.toString(), e);
        }
    }

    @Override
    public void write(ByteBuf byteBuf, PacketType PC) {
        // Fields are positional in the byte stream, so reordering the version blocks below changes
        // the layout, not just the order of the code.
        byteBuf.writeInt(this.first);
        byteBuf.writeInt(this.second);
        // Versions before V1_17 carry a boolean ahead of the mask, derived from fullChunk.
        if (PC.isOlderThan(PacketType.V1_17)) {
            byteBuf.writeBoolean(fullChunk != 0);
        }
        // Only the range from V1_16 up to, but not including, V1_16_2 writes this second boolean.
        if (PC.isAtLeast(PacketType.V1_16) && PC.isOlderThan(PacketType.V1_16_2)) {
            byteBuf.writeBoolean(ignoreOldLight != 0);
        }
        if (PC.isOlderThan(PacketType.V1_17)) {
            // V1_8 alone sends the mask as a two-byte short, keeping only its low 16 bits; later
            // versions before V1_17 use a VarInt.
            if (PC == PacketType.V1_8) {
                byteBuf.writeShort(legacyBitMask);
            } else {
                PacketBuffers.writeVarInt(byteBuf, bitMask);
            }
        } else if (PC.isOlderThan(PacketType.V1_18)) {
            // From V1_17 until V1_18 the mask is a BitSet, sent as a VarInt count of longs
            // followed by the longs. Bits bitSetStart to bitSetLength-1 are set to bitSetValue !=
            // 0. If that is false, no bit is set, toLongArray returns an empty array and only a
            // count of 0 is written. Setting bits 0..7, for example, gives one long 0xFF and a
            // count of 1.
            BitSet bitset = new BitSet();
            for (int i = bitSetStart; i < bitSetLength; ++i) {
                bitset.set(i, bitSetValue != 0);
            }
            long[] arrlong = bitset.toLongArray();
            PacketBuffers.writeVarInt(byteBuf, arrlong.length);
            // maskLongStart must be 0 for the count written above to match the number of longs
            // that follow.
            for (int i = maskLongStart; i < arrlong.length; ++i) {
                byteBuf.writeLong(arrlong[i]);
            }
        }
        if (PC.isAtLeast(PacketType.V1_14)) {
            // From V1_14 the nested tag header comes next, written by writeHeader into the same
            // buffer.
            this.writeHeader(byteBuf, PC);
            if (PC.isAtLeast(PacketType.V1_15) && PC.isOlderThan(PacketType.V1_18)) {
                if (PC.isAtLeast(PacketType.V1_16_2)) {
                    // From V1_16_2 the ids carry a VarInt count prefix and each id is a VarInt;
                    // the count is biomeCount, independent of the loop bounds, so biomeEnd -
                    // biomeStart must equal it for the two to agree.
                    PacketBuffers.writeVarInt(byteBuf, biomeCount);
                    for (int i = biomeStart; i < biomeEnd; ++i) {
                        PacketBuffers.writeVarInt(byteBuf, biomeId);
                    }
                } else {
                    // From V1_15 up to V1_16_2 there is no count prefix: exactly legacyBiomeEnd -
                    // legacyBiomeStart four-byte ints are written.
                    for (int i = legacyBiomeStart; i < legacyBiomeEnd; ++i) {
                        byteBuf.writeInt(legacyBiomeId);
                    }
                }
            }
        }
        // Before V1_18 the section data is a zero-filled array, or from V1_15 only a VarInt length
        // with no data bytes after it.
        if (PC.isOlderThan(PacketType.V1_13)) {
            PacketBuffers.writeByteArray(byteBuf, new byte[legacyDataLength]);
        } else if (PC.isOlderThan(PacketType.V1_15)) {
            PacketBuffers.writeByteArray(byteBuf, new byte[biomeDataLength]);
        } else if (PC.isOlderThan(PacketType.V1_18)) {
            PacketBuffers.writeVarInt(byteBuf, emptyDataLength);
        } else {
            // From V1_18 one section template is built in arrby: zeros except the eight positions
            // set below, each value cut to its low byte by the cast. Every position must be below
            // sectionLength, or the store throws ArrayIndexOutOfBoundsException.
            byte[] arrby = new byte[sectionLength];
            arrby[sectionPos0] = (byte) sectionVal0;
            arrby[sectionPos1] = (byte) sectionVal1;
            arrby[sectionPos2] = (byte) sectionVal2;
            arrby[sectionPos3] = (byte) sectionVal3;
            arrby[sectionPos4] = (byte) sectionVal4;
            arrby[sectionPos5] = (byte) sectionVal5;
            arrby[sectionPos6] = (byte) sectionVal6;
            arrby[sectionPos7] = (byte) sectionVal7;
            // V1_20_3 and later repeat the template extendedSectionCount times, older versions
            // sectionCount times. The VarInt total is the template length times the count: an
            // 8-byte template repeated 3 times gives 24, followed by 24 bytes. sectionStart must
            // be 0 for the loop to write that many.
            int n = PC.isAtLeast(PacketType.V1_20_3) ? extendedSectionCount : sectionCount;
            PacketBuffers.writeVarInt(byteBuf, arrby.length * n);
            for (int i = sectionStart; i < n; ++i) {
                byteBuf.writeBytes(arrby);
            }
        }
        if (PC.isAtLeast(PacketType.V1_9_4)) {
            // From V1_9_4 a VarInt block-entity count follows, and this method writes no entries
            // after it.
            PacketBuffers.writeVarInt(byteBuf, blockEntityCount);
        }
        if (PC.isAtLeast(PacketType.V1_20_3)) {
            // V1_20_3 and later send the light data as lightFieldCount - lightStart VarInts, all
            // equal to lightValue.
            for (int i = lightStart; i < lightFieldCount; ++i) {
                PacketBuffers.writeVarInt(byteBuf, lightValue);
            }
        } else if (PC.isAtLeast(PacketType.V1_18)) {
            // From V1_18 up to V1_20_3 the light data is a byte template of lightLength bytes,
            // zero except fifteen set positions; a value of -1 would become byte 0xFF through the
            // cast.
            byte[] arrby = new byte[lightLength];
            arrby[lightPos0] = (byte) lightVal0;
            arrby[lightPos1] = (byte) lightVal1;
            arrby[lightPos2] = (byte) lightVal2;
            arrby[lightPos3] = (byte) lightVal3;
            arrby[lightPos4] = (byte) lightVal4;
            arrby[lightPos5] = (byte) lightVal5;
            arrby[lightPos6] = (byte) lightVal6;
            arrby[lightPos7] = (byte) lightVal7;
            arrby[lightPos8] = (byte) lightVal8;
            arrby[lightPos9] = (byte) lightVal9;
            arrby[lightPos10] = (byte) lightVal10;
            arrby[lightPos11] = (byte) lightVal11;
            arrby[lightPos12] = (byte) lightVal12;
            arrby[lightPos13] = (byte) lightVal13;
            arrby[lightPos14] = (byte) lightVal14;
            int offset;
            int length;
            // From V1_20 the first trimmedLightOffset bytes are skipped and trimmedLightBytes are
            // dropped from the length. writeBytes needs offset + length <= arrby.length, so
            // trimmedLightBytes must be at least trimmedLightOffset. Older versions start at
            // lightOffset with the full length, so that offset must be 0 to fit.
            if (PC.isAtLeast(PacketType.V1_20)) {
                offset = trimmedLightOffset;
                length = arrby.length - trimmedLightBytes;
            } else {
                offset = lightOffset;
                length = arrby.length;
            }
            byteBuf.writeBytes(arrby, offset, length);
        }
    }

    // Writes the nested tag structure directly through a data stream.
    private void writeHeader(ByteBuf byteBuf, PacketType PC) {
        try {
            // The stream writes straight into byteBuf, so its bytes and the direct byteBuf writes
            // below land in call order.
            ByteBufOutputStream dataOutputStream = new ByteBufOutputStream(byteBuf);
            try {
                // The layout is a root type byte and its name (dropped from V1_20_2 on), a child
                // type and name, then a typed long array with an int length. writeUTF prefixes
                // each name with a two-byte length in modified UTF-8.
                dataOutputStream.writeByte(rootTagType);
                if (PC.isOlderThan(PacketType.V1_20_2)) {
                    // The index is masked before decryption, and a caches the resulting text after
                    // the first call.
                    dataOutputStream.writeUTF(linkedString0(rootNameIndex & rootNameMask, rootNameKey));
                }
                dataOutputStream.writeByte(childTagType);
                dataOutputStream.writeUTF(linkedString1(childNameIndex & childNameMask, childNameKey));
                dataOutputStream.writeByte(arrayTagType);
                dataOutputStream.writeUTF(linkedString2(arrayNameIndex & arrayNameMask, arrayNameKey));
                // The int count must match the number of zero longs that follow, so arrayStart
                // must be 0.
                int n = PC.isOlderThan(PacketType.V1_18) ? legacyLongCount : longCount;
                dataOutputStream.writeInt(n);
                for (int i = arrayStart; i < n; ++i) {
                    dataOutputStream.writeLong(0L);
                }
                // The two end bytes go directly to byteBuf after the array, closing the child tag
                // and then the root tag.
                byteBuf.writeByte(childEndTag);
                byteBuf.writeByte(rootEndTag);
            }
            catch (Throwable throwable) {
                // On failure the stream is closed before the original throwable is rethrown, the
                // same order a try-with-resources block follows.
                if (Collections.singletonList(dataOutputStream).get(failedStreamIndex) != null) {
                    dataOutputStream.close();
                }
                throw throwable;
            }
            if (Collections.singletonList(dataOutputStream).get(streamIndex) != null) {
                dataOutputStream.close();
            }
        }
        catch (IOException iOException) {
            // An IOException from the stream becomes an unchecked RuntimeException; other
            // throwables leave the inner rethrow unchanged.
            throw new RuntimeException(iOException);
        }
    }

    // Fills the table of encrypted strings.
    private static void loadEncodedStrings() {
    	try {
    		encodedKey = 7719599202245248119L;
			// The key material is the stored long XORed with the constant that a also uses; a
			// additionally folds in 0x66.
			long l = encodedKey ^ 0x788cb32e8381dd57L;
			Cipher deCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			SecretKeyFactory secretKeyFctory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			byte[] as2 = new byte[8];
			int i = 0;
			// Same big-endian split as in a: byte j of l lands in as2[j].
			as2[i++] = (byte)(l >>> 56);
			for (int j = 1; j < 8; ++j) {
				as2[j] = (byte)(l << j * 8 >>> 56);
			}
			deCipher.init(2, secretKeyFctory.generateSecret(new DESKeySpec(as2)), new IvParameterSpec(new byte[8]));

            for (int j = 0; j < (0>>>118|0<<-118)*1+1; ++j) {
                // The switch fills encodedStrings slots from helper decoders, each slot getting
                // Base64 ciphertext that a later decrypts by index.
                switch (j) {
                	case 0: {
	        	            encodedStrings[0] = SecretTable.decode("", (byte) 29, 68);
	        	            encodedStrings[1] = StringVault.unscramble("", (byte) 29, 70);
	        	            encodedStrings[2] = KeyTable.decode("", (byte) 29, 65);
                		break;
                	}
                	case 1: {
	        	            encodedStrings[0] = ValueTable.decode("", (byte) 29, 65);
	        	            encodedStrings[1] = EntryTable.decode("", (byte) 29, 65);
	        	            encodedStrings[2] = SecretTable.unscramble("", (byte) 29, 69);
                		break;
                	}
                	case 2: {
	        	            encodedStrings[0] = BlockTable.decode("", (byte) 29, 67);
                		break;
                	}
                	case 4: {
	        	            encodedStrings[0] = CodeTable.decode("", (byte) 29, 66);
                		break;
                	}
                	default:
                		break;
                }
            }
    	} catch(Throwable throwable) {
    		// Any failure, checked or not, leaves through rethrow unwrapped; inside the static
    		// initializer a non-Error failure then surfaces as an ExceptionInInitializerError.
    		throw rethrow(throwable);
    	}
    }

    /**
     * Erasure makes the cast to T unchecked, so any Throwable, checked ones included, is thrown
     * without wrapping; the RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {throw (T) t;}

    private static String linkedString0(int index, long key) {
        // Slot 0 of cells holds this name's call site. The first call builds it by running the
        // bootstrap handle with a lookup, a name and the (int, long) String type, and later calls
        // reuse it. A LinkageError during linking is stored instead and rethrown on every later
        // call.
        IndyLinkage linked = IndyLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(0, IndyLinkage.expectSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String type, hence the String cast and the
            // unboxed arguments; failures from decryption leave through pass unwrapped.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle shared by all three linkedString methods; a
        // reflective failure is mapped to the matching LinkageError and cached, so later calls
        // rethrow it.
        IndyLinkage linked = IndyLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(BotCheckPacket.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = IndyLinkage.keep(1, null, IndyLinkage.failure(error));
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        // Matches the bootstrap signature: (Lookup, String, MethodType) returning Object.
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        // The decrypting target's type, (int, long) returning String; expectSite checks each new
        // call site against it.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkedString1(int index, long key) {
        // Same linking as linkedString0, but cached in slot 2.
        IndyLinkage linked = IndyLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(2, IndyLinkage.expectSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    private static String linkedString2(int index, long key) {
        // Same linking as linkedString0, but cached in slot 3.
        IndyLinkage linked = IndyLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = IndyLinkage.keep(3, IndyLinkage.expectSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = IndyLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw IndyLinkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, one per slot of cells:
     * slots 0, 2 and 3 hold call sites, and slot 1 holds the bootstrap handle.
     */
    private static class IndyLinkage {
        private static final java.util.concurrent.atomic.AtomicReferenceArray<IndyLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(4);
        private final Object value;
        private final LinkageError error;

        private IndyLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static IndyLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first stored result if two threads link at once; the loser's
            // object is discarded, and both return what the slot holds.
            cells.compareAndSet(index, null, new IndyLinkage(value, error));
            return cells.get(index);
        }

        private Object get() {
            // A cached error is rethrown on every access, so a failed link is never retried.
            if (error != null) throw error;
            return value;
        }

        private static Object expectSite(MethodHandle bootstrap, Object... args) {
            try {
                // The result must be a CallSite whose target type equals args[2]; otherwise the
                // ClassCastException or WrongMethodTypeException is wrapped in a
                // BootstrapMethodError, while Errors pass through as they are.
                Object fresh = bootstrap.invokeWithArguments(args);
                if (!(fresh instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) fresh).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return fresh;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        private static Object expectConstantSite(MethodHandle bootstrap, Object... args) {
            try {
                // Rejects a bootstrap taking fewer than two parameters or not starting with a
                // Lookup, then casts its result to the class in args[2] through an identity
                // handle; a mismatch ends as a wrapped ClassCastException.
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

        private static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned as it is. Otherwise each
            // reflective exception maps to its error counterpart, such as NoSuchMethodException to
            // NoSuchMethodError, with IncompatibleClassChangeError for other kinds, and the cause
            // chain is kept.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) out = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) out = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) out = new NoSuchFieldError(e.getMessage());
            out.initCause(e.getCause() == null ? e : e.getCause());
            return out;
        }

        /**
         * The same unchecked rethrow as the outer rethrow, letting call-site failures leave the
         * linkedString methods without wrapping.
         */
        private static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }
}
