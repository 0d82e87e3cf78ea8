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

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class ClientInfoPacket implements Packet {

    private final int protocolVersion;
    private final int serverVersion;

    private static int lightIndex1;
    private static int shortBitMask;
    private static int compactByte3;
    private static int encryptedCount;
    private static int compactByte2;
    private static int bitSetEnd;
    private static int sectionByte3;
    private static int sectionIndex7;
    private static int lightIndex11;
    private static int compactByte1;
    private static int longArrayTagId;
    private static int trimmedLightCut;
    private static int varIntBitMask;
    private static int sectionIndex4;
    private static String[] encryptedStrings;
    private static int heightmapArrayLength;
    private static int lightByte4;
    private static int biomeVarIntStart;
    private static int sectionByte1;
    private static int legacyLongArrayLength;
    private static int lightByte6;
    private static int streamIndex;
    private static int sectionByte0;
    private static int lightIndex4;
    private static String[] decryptedStrings;
    private static int sectionByte7;
    private static int biomeIntByteLength;
    private static int sectionIndex5;
    private static int lightIndex12;
    private static int lightIndex9;
    private static int rootTagId;
    private static int biomeVarIntValue;
    private static int lightByte1;
    private static int lightByte14;
    private static int sectionIndex1;
    private static int compoundNameIndex;
    private static int lightVarIntEnd;
    private static int compactIndex3;
    private static int sectionLength;
    private static int compactSectionLength;
    private static int firstEndTag;
    private static int bitSetValue;
    private static int decryptedCount;
    private static long rootNameKey;
    private static int longArrayNameIndex;
    private static int biomeIntStart;
    private static int biomeIntValue;
    private static int longArrayLength;
    private static int longArrayLoopStart;
    private static int lightIndex7;
    private static int compactByte0;
    private static int lightByte8;
    private static int compactIndex1;
    private static int lightByte2;
    private static int heightmapLoopEnd;
    private static int heightmapLoopStart;
    private static int heightmapCount;
    private static int sectionLoopStart;
    private static int compactIndex2;
    private static int bitSetStart;
    private static long compoundNameMask;
    private static int lightByte13;
    private static long compoundNameKey;
    private static int lightIndex8;
    private static int lightVarIntValue;
    private static long stringSeed;
    private static int sectionIndex3;
    private static int lightIndex10;
    private static int blockEntityCount;
    private static int lightIndex2;
    private static int lightByte3;
    private static int lightByte9;
    private static int fullLightOffset;
    private static int lightByte12;
    private static int heightmapType;
    private static int lightIndex6;
    private static long longArrayNameKey;
    private static int lightIndex14;
    private static int trimmedLightOffset;
    private static int lightIndex3;
    private static int secondEndTag;
    private static int sectionIndex6;
    private static int sectionByte6;
    private static long longArrayNameMask;
    private static int biomeIntEnd;
    private static int biomeCount;
    private static int compoundTagId;
    private static int sectionIndex0;
    private static int failedStreamIndex;
    private static int sectionByte4;
    private static int lightByte11;
    private static int sectionByte2;
    private static int compactByte5;
    private static int ignoreOldDataFlag;
    private static int lightIndex5;
    private static int lightIndex13;
    private static int longIndexStart;
    private static int extendedSectionCount;
    private static int fullChunkFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int compactIndex5;
    private static int lightByte5;
    private static int sectionByte5;
    private static int lightVarIntStart;
    private static int lightByte0;
    private static long rootNameMask;
    private static int sectionIndex2;
    private static int compactIndex0;
    private static int biomeByteLength;
    private static int lightByte10;
    private static int lightDataLength;
    private static int compactByte4;
    private static int lightByte7;
    private static int rootNameIndex;
    private static int biomeVarIntEnd;
    private static int compactIndex4;
    private static int sectionCount;
    private static int emptyDataLength;
    private static int lightIndex0;

    // Constants are computed at class load time.
    static {
        ignoreOldDataFlag = Integer.reverse(Integer.MIN_VALUE);
        shortBitMask = Integer.reverse(Integer.MIN_VALUE);
        varIntBitMask = Integer.reverse(0);
        bitSetStart = Integer.reverse(0);
        bitSetEnd = Integer.reverse(134217728);
        bitSetValue = (0 >>> 147 | 0 << ~147 + 1) & ~0;
        longIndexStart = 0 >>> 165 | 0 << -165;
        biomeCount = Integer.reverse(2097152);
        biomeVarIntStart = Integer.reverse(0);
        biomeVarIntEnd = Integer.MIN_VALUE >>> 181 | Integer.MIN_VALUE << -181;
        biomeVarIntValue = (Integer.MIN_VALUE >>> 31 | Integer.MIN_VALUE << -31) & ~0;
        biomeIntStart = 0 >>> 146 | 0 << -146;
        biomeIntEnd = (1 >>> 54 | 1 << ~54 + 1) & ~0;
        biomeIntValue = (0 >>> 67 | 0 << ~67 + 1) & ~0;
        biomeByteLength = Integer.reverse(8388608);
        biomeIntByteLength = (4096 >>> 130 | 4096 << -130) & ~0;
        emptyDataLength = (0 >>> 143 | 0 << ~143 + 1) & ~0;
        compactSectionLength = (196608 >>> 47 | 196608 << ~47 + 1) & ~0;
        compactIndex0 = Integer.reverse(0);
        compactByte0 = Integer.reverse(0);
        compactIndex1 = Integer.reverse(Integer.MIN_VALUE);
        compactByte1 = (0 >>> 88 | 0 << ~88 + 1) & ~0;
        compactIndex2 = Integer.reverse(1073741824);
        compactByte2 = (0 >>> 10 | 0 << -10) & ~0;
        compactIndex3 = 201326592 >>> 90 | 201326592 << -90;
        compactByte3 = Integer.reverse(0);
        compactIndex4 = Integer.reverse(536870912);
        compactByte4 = (0 >>> 109 | 0 << ~109 + 1) & ~0;
        compactIndex5 = Integer.reverse(-1610612736);
        compactByte5 = (134217728 >>> 251 | 134217728 << ~251 + 1) & ~0;
        sectionLength = Integer.reverse(268435456);
        sectionIndex0 = Integer.reverse(0);
        sectionByte0 = Integer.reverse(0);
        sectionIndex1 = Integer.reverse(Integer.MIN_VALUE);
        sectionByte1 = 0 >>> 34 | 0 << ~34 + 1;
        sectionIndex2 = (1 >>> 223 | 1 << -223) & ~0;
        sectionByte2 = Integer.reverse(0);
        sectionIndex3 = 96 >>> 69 | 96 << -69;
        sectionByte3 = 0 >>> 58 | 0 << -58;
        sectionIndex4 = 2048 >>> 73 | 2048 << ~73 + 1;
        sectionByte4 = Integer.reverse(0);
        sectionIndex5 = (80 >>> 68 | 80 << -68) & ~0;
        sectionByte5 = Integer.reverse(0);
        sectionIndex6 = Integer.reverse(1610612736);
        sectionByte6 = (65536 >>> 16 | 65536 << -16) & ~0;
        sectionIndex7 = Integer.reverse(-536870912);
        sectionByte7 = 0 >>> 109 | 0 << -109;
        extendedSectionCount = 1572864 >>> 16 | 1572864 << ~16 + 1;
        sectionCount = Integer.reverse(134217728);
        sectionLoopStart = (0 >>> 90 | 0 << -90) & ~0;
        blockEntityCount = Integer.reverse(0);
        lightVarIntStart = (0 >>> 163 | 0 << -163) & ~0;
        lightVarIntEnd = (1572864 >>> 178 | 1572864 << -178) & ~0;
        lightVarIntValue = 0 >>> 67 | 0 << ~67 + 1;
        lightDataLength = 31457280 >>> 213 | 31457280 << ~213 + 1;
        lightIndex0 = 0 >>> 73 | 0 << -73;
        lightByte0 = Integer.reverse(Integer.MIN_VALUE);
        lightIndex1 = 268435456 >>> 156 | 268435456 << -156;
        lightByte1 = Integer.reverse(0);
        lightIndex2 = Integer.reverse(1073741824);
        lightByte2 = Integer.reverse(0);
        lightIndex3 = (12 >>> 66 | 12 << -66) & ~0;
        lightByte3 = Integer.reverse(0);
        lightIndex4 = 32768 >>> 141 | 32768 << ~141 + 1;
        lightByte4 = Integer.reverse(Integer.MIN_VALUE);
        lightIndex5 = (655360 >>> 241 | 655360 << -241) & ~0;
        lightByte5 = Integer.reverse(0);
        lightIndex6 = Integer.reverse(1610612736);
        lightByte6 = 0 >>> 201 | 0 << -201;
        lightIndex7 = Integer.reverse(-536870912);
        lightByte7 = 0 >>> 251 | 0 << -251;
        lightIndex8 = 1048576 >>> 145 | 1048576 << ~145 + 1;
        lightByte8 = Integer.reverse(0);
        lightIndex9 = 9 >>> 32 | 9 << -32;
        lightByte9 = Integer.reverse(0);
        lightIndex10 = (10240 >>> 74 | 10240 << -74) & ~0;
        lightByte10 = Integer.reverse(-1073741824);
        lightIndex11 = Integer.reverse(-805306368);
        lightByte11 = -1 >>> 117 | -1 << -117;
        lightIndex12 = 6291456 >>> 83 | 6291456 << ~83 + 1;
        lightByte12 = Integer.reverse(-1);
        lightIndex13 = Integer.reverse(-1342177280);
        lightByte13 = Integer.reverse(0);
        lightIndex14 = (224 >>> 164 | 224 << ~164 + 1) & ~0;
        lightByte14 = (0 >>> 40 | 0 << ~40 + 1) & ~0;
        trimmedLightOffset = Integer.reverse(Integer.MIN_VALUE);
        trimmedLightCut = 32 >>> 133 | 32 << ~133 + 1;
        fullLightOffset = (0 >>> 188 | 0 << -188) & ~0;
        heightmapCount = Integer.reverse(Integer.MIN_VALUE);
        heightmapType = (65536 >>> 46 | 65536 << -46) & ~0;
        heightmapArrayLength = Integer.reverse(-1543503872);
        heightmapLoopStart = 0 >>> 1 | 0 << -1;
        heightmapLoopEnd = Integer.reverse(-1543503872);
        rootTagId = Integer.reverse(1342177280);
        rootNameIndex = Integer.reverse(0);
        rootNameKey = Long.reverse(-2523899233595333702L);
        rootNameMask = Long.reverse(-7061644215716937728L);
        compoundTagId = (41943040 >>> 86 | 41943040 << -86) & ~0;
        compoundNameIndex = Integer.reverse(Integer.MIN_VALUE);
        compoundNameKey = Long.reverse(-2523899233595333702L);
        compoundNameMask = Long.reverse(-7061644215716937728L);
        longArrayTagId = Integer.reverse(805306368);
        longArrayNameIndex = 256 >>> 231 | 256 << -231;
        longArrayNameKey = Long.reverse(-2523899233595333702L);
        longArrayNameMask = Long.reverse(-7061644215716937728L);
        legacyLongArrayLength = Integer.reverse(603979776);
        longArrayLength = Integer.reverse(-1543503872);
        longArrayLoopStart = (0 >>> 168 | 0 << -168) & ~0;
        firstEndTag = Integer.reverse(0);
        secondEndTag = (0 >>> 144 | 0 << ~144 + 1) & ~0;
        streamIndex = Integer.reverse(0);
        failedStreamIndex = (0 >>> 144 | 0 << ~144 + 1) & ~0;
        decryptedCount = Integer.reverse(-1073741824);
        encryptedCount = (192 >>> 166 | 192 << -166) & ~0;
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    @Override
    public PacketType getType() {
        return PacketType.CLIENT_INFO;
    }

    @Override
    public void write(ByteBuf buf, ProtocolVersion2 version) {
        buf.writeInt(this.protocolVersion);
        buf.writeInt(this.serverVersion);
        if (version.isBefore(ProtocolVersion2.V1_17)) buf.writeBoolean(fullChunkFlag != 0);
        if (version.isAtLeast(ProtocolVersion2.V1_16) && version.isBefore(ProtocolVersion2.V1_16_2)) buf.writeBoolean(ignoreOldDataFlag != 0);
        if (version.isBefore(ProtocolVersion2.V1_17)) {
            if (version == ProtocolVersion2.V1_8) {
                buf.writeShort(shortBitMask);
            } else {
                PacketBufferUtil.writeVarInt(buf, varIntBitMask);
            }
        } else if (version.isBefore(ProtocolVersion2.V1_18)) {
            BitSet bitSet = new BitSet();
            for (int i = bitSetStart; i < bitSetEnd; ++i)
                bitSet.set(i, bitSetValue != 0);
            long[] longs = bitSet.toLongArray();
            PacketBufferUtil.writeVarInt(buf, longs.length);
            for (long aLong : longs) buf.writeLong(aLong);
        }
        if (version.isAtLeast(ProtocolVersion2.V1_14)) {
            writeSection(buf, version);
            if (version.isAtLeast(ProtocolVersion2.V1_15) && version.isBefore(ProtocolVersion2.V1_18)) {
                if (version.isAtLeast(ProtocolVersion2.V1_16_2)) {
                    PacketBufferUtil.writeVarInt(buf, biomeCount);
                    for (int i = biomeVarIntStart; i < biomeVarIntEnd; ++i)
                        PacketBufferUtil.writeVarInt(buf, biomeVarIntValue);
                } else {
                    for (int i = biomeIntStart; i < biomeIntEnd; ++i)
                        buf.writeInt(biomeIntValue);
                }
            }
        }
        if (version.isBefore(ProtocolVersion2.V1_13)) {
            PacketBufferUtil.writeByteArray(buf, new byte[biomeByteLength]);
        } else if (version.isBefore(ProtocolVersion2.V1_15)) {
            PacketBufferUtil.writeByteArray(buf, new byte[biomeIntByteLength]);
        } else if (version.isBefore(ProtocolVersion2.V1_18)) {
            PacketBufferUtil.writeVarInt(buf, emptyDataLength);
        } else {
            byte[] bytes;
            if (version.isAtLeast(ProtocolVersion2.V1_21_5)) {
                bytes = new byte[compactSectionLength];
                bytes[compactIndex0] = (byte) compactByte0;
                bytes[compactIndex1] = (byte) compactByte1;
                bytes[compactIndex2] = (byte) compactByte2;
                bytes[compactIndex3] = (byte) compactByte3;
                bytes[compactIndex4] = (byte) compactByte4;
                bytes[compactIndex5] = (byte) compactByte5;
            } else {
                bytes = new byte[sectionLength];
                bytes[sectionIndex0] = (byte) sectionByte0;
                bytes[sectionIndex1] = (byte) sectionByte1;
                bytes[sectionIndex2] = (byte) sectionByte2;
                bytes[sectionIndex3] = (byte) sectionByte3;
                bytes[sectionIndex4] = (byte) sectionByte4;
                bytes[sectionIndex5] = (byte) sectionByte5;
                bytes[sectionIndex6] = (byte) sectionByte6;
                bytes[sectionIndex7] = (byte) sectionByte7;
            }
            int size = version.isAtLeast(ProtocolVersion2.EXTENDED_HEIGHT) ? extendedSectionCount : sectionCount;
            PacketBufferUtil.writeVarInt(buf, bytes.length * size);
            for (int i = sectionLoopStart; i < size; ++i) buf.writeBytes(bytes);
        }
        if (version.isAtLeast(ProtocolVersion2.V1_9_4)) PacketBufferUtil.writeVarInt(buf, blockEntityCount);
        if (version.isAtLeast(ProtocolVersion2.EXTENDED_HEIGHT)) {
            for (int i = lightVarIntStart; i < lightVarIntEnd; ++i)
                PacketBufferUtil.writeVarInt(buf, lightVarIntValue);
        } else if (version.isAtLeast(ProtocolVersion2.V1_18)) {
            byte[] bytes = new byte[lightDataLength];
            bytes[lightIndex0] = (byte) lightByte0;
            bytes[lightIndex1] = (byte) lightByte1;
            bytes[lightIndex2] = (byte) lightByte2;
            bytes[lightIndex3] = (byte) lightByte3;
            bytes[lightIndex4] = (byte) lightByte4;
            bytes[lightIndex5] = (byte) lightByte5;
            bytes[lightIndex6] = (byte) lightByte6;
            bytes[lightIndex7] = (byte) lightByte7;
            bytes[lightIndex8] = (byte) lightByte8;
            bytes[lightIndex9] = (byte) lightByte9;
            bytes[lightIndex10] = (byte) lightByte10;
            bytes[lightIndex11] = (byte) lightByte11;
            bytes[lightIndex12] = (byte) lightByte12;
            bytes[lightIndex13] = (byte) lightByte13;
            bytes[lightIndex14] = (byte) lightByte14;
            int offset;
            int length;
            if (version.isAtLeast(ProtocolVersion2.V1_20)) {
                length = bytes.length - trimmedLightCut;
                offset = trimmedLightOffset;
            } else {
                length = bytes.length;
                offset = fullLightOffset;
            }
            buf.writeBytes(bytes, offset, length);
        }
    }

    private void writeSection(ByteBuf buf, ProtocolVersion2 version) {
        if (version.isAtLeast(ProtocolVersion2.V1_21_5)) {
            PacketBufferUtil.writeVarInt(buf, heightmapCount);
            PacketBufferUtil.writeVarInt(buf, heightmapType);
            PacketBufferUtil.writeVarInt(buf, heightmapArrayLength);
            for (int i = heightmapLoopStart; i < heightmapLoopEnd; ++i) buf.writeLong(0L);
        } else {
            try {
                ByteBufOutputStream outputStream = new ByteBufOutputStream(buf);
                try {
                    outputStream.writeByte(rootTagId);
                    if (version.isBefore(ProtocolVersion2.V1_20_2)) outputStream.writeUTF(rootTagName(rootNameIndex, rootNameKey ^ rootNameMask));
                    outputStream.writeByte(compoundTagId);
                    outputStream.writeUTF(compoundTagName(compoundNameIndex, compoundNameKey ^ compoundNameMask));
                    outputStream.writeByte(longArrayTagId);
                    outputStream.writeUTF(longArrayTagName(longArrayNameIndex, longArrayNameKey ^ longArrayNameMask));
                    int size = version.isBefore(ProtocolVersion2.V1_18) ? legacyLongArrayLength : longArrayLength;
                    outputStream.writeInt(size);
                    for (int i = longArrayLoopStart; i < size; ++i) outputStream.writeLong(0L);
                    buf.writeByte(firstEndTag);
                    buf.writeByte(secondEndTag);
                } catch (Throwable e) {
                    if (Collections.singletonList(outputStream).get(failedStreamIndex) != null) {
                        outputStream.close();
                    }
                    throw e;
                }
                if (Collections.singletonList(outputStream).get(streamIndex) != null) {
                    outputStream.close();
                }
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    // Looked up by name from the bootstrap method; decrypts and caches a string.
    private static String a(int p1, long p2) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = p2 ^ 0x79L ^ 0x746f14345dd825ebL;
        if (decryptedStrings[p1] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            } catch (Exception ignored) {
                throw new RuntimeException(StringDecoder10.decrypt("", (byte) 61, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << 8 * i >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[p1] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[p1])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[p1];
    }

    private static String rootTagName(int n, long l) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(ClientInfoPacket.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String compoundTagName(int n, long l) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String longArrayTagName(int n, long l) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable p) throws T {
        throw (T) p;
    }

    private static void initStrings() {
        try {
            stringSeed = 6757322723668696891L;
            long key = stringSeed ^ 0x746f14345dd825ebL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << 8 * i >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int i = 0; i < count; ++i) {
                switch (i) {
                    default:
                        continue;
                    case 0: {
                        encryptedStrings[0] = StringDecoder07.decrypt("", (byte) 35, 68);
                        encryptedStrings[1] = ArrayDecoder.decode("", (byte) 35, 67);
                        encryptedStrings[2] = MethodDescriptorDecoder.unmask("", (byte) 35, 65);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoder01.decode("", (byte) 35, 67);
                        encryptedStrings[1] = DescriptorStrings.unscramble("", (byte) 35, 69);
                        encryptedStrings[2] = StringDecoderF.decrypt("", (byte) 35, 68);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderF.unscramble("", (byte) 35, 69);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoder01.unmask("", (byte) 35, 65);
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static Object bootstrap(MethodHandles.Lookup p, String p2, MethodType p3) {
        try {
            return new MutableCallSite(p.findStatic(ClientInfoPacket.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder02.decrypt("", (byte) 122, 68), ClientInfoPacket.class.getClassLoader())).asType(p3));
        } catch (Exception exception) {
            throw new RuntimeException(MessageDecoder.unscramble("", (byte) 122, 69) + p2 + FieldNameStrings.unmask("", (byte) 122, 65) + p3.toString(), exception);
        }
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int idx, Object value, LinkageError error) {
            cells.compareAndSet(idx, null, new Linkage(value, error));
            return cells.get(idx);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrapper, Object... args) {
            try {
                Object csObj = bootstrapper.invokeWithArguments(args);
                if (!(csObj instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) csObj).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return csObj;
            } catch (Error fatal) {
                throw fatal;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static Object constant(MethodHandle bootstrapper, Object... args) {
            try {
                if (bootstrapper.type().parameterCount() < 2 || bootstrapper.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapper.invokeWithArguments(args));
            } catch (Error bootstrapError) {
                throw bootstrapError;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException roex) {
            if (roex.getCause() instanceof LinkageError)
                return (LinkageError) roex.getCause();

            LinkageError jvmLinkageError = new IncompatibleClassChangeError(roex.getMessage());
            if (roex instanceof IllegalAccessException) jvmLinkageError = new IllegalAccessError(roex.getMessage());
            if (roex instanceof NoSuchMethodException) jvmLinkageError = new NoSuchMethodError(roex.getMessage());
            if (roex instanceof NoSuchFieldException) jvmLinkageError = new NoSuchFieldError(roex.getMessage());

            jvmLinkageError.initCause((roex.getCause() == null) ? roex : roex.getCause());
            return jvmLinkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
            throw (T) exception;
        }
    }
}
