/*
 * Reads and writes length-prefixed data on Netty buffers: variable-length integers, UTF-8 strings,
 * byte arrays and the serialized form of a packet. Writers choose the shortest of several fixed
 * layouts by testing the value against masks, and readers loop over a bounded number of bytes,
 * stopping at the first byte whose flag bits mark the end. Error texts are produced by the
 * linkSiteN methods, each of which links a call site once through bootstrapMethod and then calls
 * its target with an id and a key. The table that target reads from is prepared by
 * initEncryptedStrings. The masks, shifts, limits and keys are static fields assigned during class
 * initialization, so that step must finish before any method runs.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.nbt.AbstractPacket;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.DecoderException;

import java.io.DataOutputStream;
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Declares only static members and holds no instance state.
 */
public abstract class VarIntWriter {
    /**
     * Every int and long field below is assigned once during class initialization and is then read
     * as a mask, shift, limit, array index or key by the methods of this class; changing one
     * changes the bytes written or read, or the message produced.
     */
    private static int writeShiftG;
    private static int writeMaskV;
    private static int errorArgCount;
    private static int writeShiftE;
    private static int writeShiftN;
    private static int writeShiftD;
    private static int stringIndexEnd;
    private static long stringKeyC;
    private static int writeMaskP;
    private static int writeMaskB;
    private static int maxStringLength;
    private static int writeShiftF;
    private static int varIntDataMask;
    private static int writeShiftJ;
    private static long stringKeyD;
    private static long stringKeyB;
    private static long errorKeyB;
    private static int errorIdA;
    private static int varIntInvalid;
    private static long desSeed;
    private static int writeMaskF;
    private static int stringSlotShiftA;
    private static long errorKey;
    private static int writeMaskL;
    private static int stringTableSize;
    private static int writeMaskN;
    private static int writeMaskJ;
    private static int stringSlotShiftD;
    private static int stringSlotMask;
    private static int writeShiftA;
    private static int varIntContinueValueB;
    private static int writeMaskQ;
    private static int encodedTableSize;
    private static int writeMaskY;
    private static int varIntDataMaskB;
    private static int varIntLimitA;
    private static int writeMaskD;
    private static int writeMaskO;
    private static int writeShiftO;
    /**
     * Base64 text of the encrypted entries, filled by initEncryptedStrings; a(int, long) decodes
     * the slot at the same index it uses in decryptedStrings.
     */
    private static String[] encryptedStrings;
    private static int errorArgIndex;
    private static int writeShiftB;
    private static int writeShiftK;
    private static int stringArrayIndex;
    private static int writeMaskU;
    private static int varIntAccumulatorB;
    private static int writeMaskK;
    private static int writeMaskI;
    private static int writeShiftL;
    private static int writeShiftH;
    private static int writeShiftM;
    private static int varIntStart;
    private static int varIntMaxBytes;
    private static int writeShiftP;
    private static int varIntContinueValue;
    private static int stringArrayLen;
    private static int varIntAccumulator;
    private static int stringSlotIndex;
    private static int varIntLimitMask;
    private static int writeMaskE;
    private static int stringSlotShiftB;
    private static int stringCharBase;
    private static int stringSlotShiftC;
    private static int writeShiftQ;

    private static int varIntBitsPerByte;
    private static int writeMaskZ;
    private static int writeMaskX;
    private static int writeMaskH;
    private static int stringIndexStart;
    private static int stringLimitMask;
    private static int varIntShiftStep;
    private static int writeMaskG;
    /**
     * Set by its own initializer, which runs before the static block because static initializers
     * run in textual order; readStringLimited passes it as the message id.
     */
    private static int packedIntA = (0x0 >>> 244 | 0x0 << -244);
    private static int writeShiftI;
    private static int writeShiftC;
    private static int varIntContinueMaskB;
    private static int writeMaskC;
    private static int maxVarIntLength;
    private static int varIntContinueMask;
    /**
     * Cache of decrypted entries, where a null slot means the entry has not been decrypted yet;
     * a(int, long) checks the slot before doing any work.
     */
    private static String[] decryptedStrings;
    private static int writeMaskA;
    private static int errorIdB;
    private static int varIntIndexStart;
    private static int writeMaskT;
    private static long keyMaskA;
    private static int writeMaskW;
    private static int writeMaskR;
    private static int writeMaskM;
    private static long stringKeyA;
    private static long keyMaskB;
    private static int writeMaskS;

    static {
        // These key halves are only used after being combined by XOR at the call sites, for
        // example keyMaskB ^ keyMaskA, so each pair must stay matched.
        keyMaskB = Long.reverse(-1948653879278622284L);
        keyMaskA = Long.reverse(-1729382256910270464L);
        stringCharBase = (0x8 >>> 194 | 0x8 << ~194 + 1);
        stringIndexStart = Integer.reverse(0);
        stringIndexEnd = Integer.MIN_VALUE >>> 127 | Integer.MIN_VALUE << -127;
        varIntAccumulatorB = Integer.reverse(0);
        varIntIndexStart = 0 >>> 131 | 0 << -131;
        varIntDataMaskB = Integer.reverse(-33554432);
        varIntShiftStep = Integer.reverse(-536870912);
        varIntContinueMaskB = Integer.reverse(16777216);
        varIntContinueValueB = Integer.reverse(16777216);
        varIntInvalid = Integer.reverse(-1);
        varIntAccumulator = Integer.reverse(0);
        varIntMaxBytes = Integer.reverse(-1610612736);
        varIntStart = (0x0 >>> 194 | 0x0 << ~194 + 1);
        varIntDataMask = Integer.reverse(-33554432);
        varIntBitsPerByte = Integer.reverse(-536870912);
        varIntContinueMask = (Integer.MIN_VALUE >>> 184 | Integer.MIN_VALUE << ~184 + 1);
        varIntContinueValue = (268435456 >>> 85 | 268435456 << ~85 + 1);
        varIntLimitA = (512 >>> 201 | 512 << ~201 + 1);
        varIntLimitMask = Integer.reverse(-1);
        errorKey = Long.reverse(933649882238495156L);
        maxVarIntLength = (-67108353 >>> 122 | -67108353 << -122);
        stringLimitMask = Integer.reverse(1073741824);
        stringKeyB = Long.reverse(-1948653879278622284L);
        stringKeyA = Long.reverse(-1729382256910270464L);
        stringArrayLen = (16384 >>> 46 | 16384 << -46);
        stringArrayIndex = (0x0 >>> 218 | 0x0 << ~218 + 1);
        stringSlotIndex = Integer.reverse(33554431);
        stringSlotMask = (-134209537 >>> 13 | -134209537 << ~13 + 1);
        stringSlotShiftA = Integer.reverse(-33554432);
        stringSlotShiftB = Integer.reverse(16777216);
        stringSlotShiftC = (512 >>> 166 | 512 << -166);
        stringSlotShiftD = (117440512 >>> 248 | 117440512 << -248);
        writeMaskA = (33554431 >>> 121 | 33554431 << ~121 + 1);
        writeMaskB = (-33552385 >>> 107 | -33552385 << -107);
        writeMaskC = Integer.reverse(-33554432);
        writeMaskD = (4 >>> 123 | 4 << -123);
        writeShiftA = Integer.reverse(268435456);
        writeShiftB = Integer.reverse(-536870912);
        writeMaskE = Integer.reverse(2047);
        writeMaskF = (1065353216 >>> 151 | 1065353216 << -151);
        writeMaskG = Integer.reverse(16777216);
        writeShiftC = Integer.reverse(134217728);
        writeShiftD = Integer.reverse(-536870912);
        writeMaskH = (-536870897 >>> 189 | -536870897 << -189);
        writeMaskI = Integer.reverse(16777216);
        writeShiftE = (131072 >>> 206 | 131072 << ~206 + 1);
        writeShiftF = Integer.reverse(1879048192);
        writeMaskJ = (7864320 >>> 215 | 7864320 << ~215 + 1);
        writeMaskK = (4064 >>> 165 | 4064 << ~165 + 1);
        writeMaskL = Integer.reverse(16777216);
        writeShiftG = (6144 >>> 8 | 6144 << -8);
        writeShiftH = Integer.reverse(-536870912);
        writeMaskM = Integer.reverse(-33554432);
        writeMaskN = Integer.reverse(16777216);
        writeShiftI = Integer.reverse(134217728);
        writeMaskO = (14336 >>> 170 | 14336 << ~170 + 1);
        writeMaskP = (-536870897 >>> 253 | -536870897 << -253);
        writeMaskQ = Integer.reverse(16777216);
        writeShiftJ = (8192 >>> 10 | 8192 << ~10 + 1);
        writeMaskR = (2752512 >>> 145 | 2752512 << ~145 + 1);
        writeMaskS = Integer.reverse(-33554432);
        writeMaskT = (512 >>> 34 | 512 << -34);
        writeShiftK = Integer.reverse(402653184);
        writeShiftL = (458752 >>> 240 | 458752 << ~240 + 1);
        writeMaskU = Integer.reverse(-33554432);
        writeMaskV = Integer.reverse(16777216);
        writeShiftM = (32 >>> 1 | 32 << ~1 + 1);
        writeShiftN = Integer.reverse(1879048192);
        writeMaskW = Integer.reverse(-33554432);
        writeMaskX = Integer.reverse(16777216);
        writeShiftO = (1024 >>> 199 | 1024 << -199);
        writeShiftP = Integer.reverse(-1476395008);
        writeMaskY = (8128 >>> 38 | 8128 << -38);
        writeMaskZ = Integer.reverse(16777216);
        writeShiftQ = Integer.reverse(939524096);
        maxStringLength = Integer.reverse(-131072);
        errorIdB = Integer.reverse(-1073741824);
        stringKeyC = Long.reverse(-1948653879278622284L);
        stringKeyD = Long.reverse(-1729382256910270464L);
        errorArgCount = (268435456 >>> 92 | 268435456 << -92);
        errorArgIndex = (0x0 >>> 186 | 0x0 << ~186 + 1);
        errorIdA = (2097152 >>> 115 | 2097152 << ~115 + 1);
        errorKeyB = Long.reverse(933649882238495156L);
        stringTableSize = (671088640 >>> 187 | 671088640 << ~187 + 1);
        encodedTableSize = (80 >>> 36 | 80 << ~36 + 1);
        // The two tables are allocated only after their size fields are set above, and
        // initEncryptedStrings runs last because it writes into encryptedStrings.
        decryptedStrings = new String[stringTableSize];
        encryptedStrings = new String[encodedTableSize];
        initEncryptedStrings();
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand.
    private static void initEncryptedStrings() {
        try {
            // desSeed is XORed with the same constant that a(int, long) applies to its key, so
            // both build their DES key bytes in the same way.
            desSeed = 3284415921266831143L;
            long key = VarIntWriter.desSeed ^ 0xe7b23fc4543d8c4cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{
            }, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{
            }, StandardCharsets.UTF_8));
            // Spreads the 64-bit key into eight bytes, most significant first. Shifting left by
            // i*8 and then right by 56 isolates byte i, so a key of 0x0102030405060708 yields 01,
            // 02 and so on up to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, factory.generateSecret(keySpec), ivSpec);
            // The loop runs once, with pass 0, so the case 0 branch fills slots 0 to 4.
            int passes = 1;
            for (int pass = 0; pass < passes; ++pass) {
                switch (pass) {
                    case 0: {
                        encryptedStrings[0] = DescriptorText.reveal("", (byte)47, 70);
                        encryptedStrings[1] = StringDecoderC.decode("", (byte)47, 66);
                        encryptedStrings[2] = StringDecoderC.decrypt("", (byte)47, 65);
                        encryptedStrings[3] = CipherStringDecryptor.resolve("", (byte)47, 68);
                        encryptedStrings[4] = ErrorTextsA.unscramble("", (byte)47, 67);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = ArrayDecoder.reveal("", (byte)47, 70);
                        encryptedStrings[1] = BootstrapTextsF.decode("", (byte)47, 66);
                        encryptedStrings[2] = StringDecoderC.unscramble("", (byte)47, 67);
                        encryptedStrings[3] = ByteStringReader.reveal("", (byte)47, 70);
                        encryptedStrings[4] = DescriptorDecoder.reveal("", (byte)47, 70);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = BitDecoder.decode("", (byte)47, 66);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = BootstrapTextsD.unscramble("", (byte)47, 67);
                        break;
                    }
                }
            }
        }
        catch (Throwable t) {
            // The throwable is rethrown unchanged through sneakyThrow. Because this runs from the
            // static block, an Error propagates as it is, while any other throwable reaches
            // callers wrapped by the JVM in ExceptionInInitializerError.
            throw VarIntWriter.sneakyThrow(t);
        }
    }

    /**
     * Reads a varint length and then that many bytes as UTF-8. readVarInt throws if the prefix
     * does not end within its byte limit. A length above maxLength throws DecoderException before
     * any string byte is consumed, which leaves the reader index just past the prefix.
     */
    public static String readStringLimited(ByteBuf buf, int maxLength) {
        int length = VarIntWriter.readVarInt(buf);
        if (length > maxLength) {
            // The format template comes from the linked call site. The args array, sized by
            // stringCharBase, receives maxLength and the actual length at the two index fields for
            // String.format.
            String format = VarIntWriter.linkSite0(packedIntA, keyMaskB ^ keyMaskA);
            Object[] args = new Object[stringCharBase];
            args[stringIndexStart] = maxLength;
            args[stringIndexEnd] = length;
            throw new DecoderException(String.format(format, args));
        }
        byte[] stringBytes = new byte[length];
        // ByteBuf.readBytes throws IndexOutOfBoundsException when fewer bytes remain than the
        // array length, so a truncated string fails here instead of returning partial text.
        buf.readBytes(stringBytes);
        return new String(stringBytes, StandardCharsets.UTF_8);
    }

    /**
     * Called through CallSiteCache.site with a lookup, a name and the requested MethodType. It
     * finds a static method of this class whose type is built from a decoded descriptor, adapts
     * that method with asType to the requested type, and wraps the result in a MutableCallSite. If
     * asType cannot adapt the types it throws WrongMethodTypeException, which lands in the catch.
     */
    private static Object bootstrapMethod(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            MethodHandle mh = caller.findStatic(VarIntWriter.class, new String(new byte[]{
                97
            }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(BitDecoder.decrypt("", (byte)20, 65), VarIntWriter.class.getClassLoader()));
            return new MutableCallSite(mh.asType(type));
        }
        catch (Exception e) {
            // The failure message carries the requested name and type, and the original exception
            // is kept as the cause.
            throw new RuntimeException(CaptchaTexts.resolve("", (byte)20, 68) + name + EncodedStrings03.resolve("", (byte)20, 68) + type.toString(), e);
        }
    }

    /**
     * Tries the one-byte and two-byte layouts inline and hands any wider value to writeVarIntFull,
     * which runs its own cascade starting from its first test. In the two-byte case, the low data
     * bits ORed with stringSlotShiftB are shifted into the high byte of the short. Netty's
     * writeShort is big-endian, so that byte goes out first and the remaining high bits follow in
     * the second byte.
     */
    public static void writeVarIntCompact(ByteBuf buf, int value) {
        if ((value & stringSlotIndex) == 0) {
            buf.writeByte(value);
        } else if ((value & stringSlotMask) == 0) {
            buf.writeShort((value & stringSlotShiftA | stringSlotShiftB) << stringSlotShiftC | value >>> stringSlotShiftD);
        } else {
            VarIntWriter.writeVarIntFull(buf, value);
        }
    }

    /**
     * Chooses one of five layouts, from 1 to 5 bytes, by testing the value against successive
     * masks. The first test that yields zero wins, so the branches must stay ordered from fewest
     * bytes to most. Each wider branch repeats one pattern: take a group of low bits, OR in a
     * marker, shift the group toward the front, then append the next group, so the lowest group is
     * written first.
     */
    private static void writeVarIntFull(ByteBuf buf, int value) {
        if ((value & writeMaskA) == 0) {
            buf.writeByte(value);
        } else if ((value & writeMaskB) == 0) {
            buf.writeShort((value & writeMaskC | writeMaskD) << writeShiftA | value >>> writeShiftB);
        } else if ((value & writeMaskE) == 0) {
            // writeMedium writes three bytes big-endian, so the term shifted by writeShiftC goes
            // out first and the unshifted value >>> writeShiftF goes out last.
            buf.writeMedium((value & writeMaskF | writeMaskG) << writeShiftC | (value >>> writeShiftD & writeMaskH | writeMaskI) << writeShiftE | value >>> writeShiftF);
        } else if ((value & writeMaskJ) == 0) {
            // Packs four groups into one writeInt; the term shifted by writeShiftG becomes the
            // first byte on the wire.
            buf.writeInt((value & writeMaskK | writeMaskL) << writeShiftG | (value >>> writeShiftH & writeMaskM | writeMaskN) << writeShiftI | (value >>> writeMaskO & writeMaskP | writeMaskQ) << writeShiftJ | value >>> writeMaskR);
        } else {
            // Five-byte form: writeInt carries four groups, each ORed with its marker, and the
            // last group, value >>> writeShiftQ, follows as a single byte.
            buf.writeInt((value & writeMaskS | writeMaskT) << writeShiftK | (value >>> writeShiftL & writeMaskU | writeMaskV) << writeShiftM | (value >>> writeShiftN & writeMaskW | writeMaskX) << writeShiftO | (value >>> writeShiftP & writeMaskY | writeMaskZ));
            buf.writeByte(value >>> writeShiftQ);
        }
    }

    /**
     * Reads one signed length byte, so valid lengths run only from 0 to 127. A negative byte, or
     * fewer readable bytes than the length, returns null with the length byte already consumed.
     * For example, a length byte of 0x85 reads as -123 and yields null.
     */
    @Nullable
    public static String readString(ByteBuf buf) {
        byte length = buf.readByte();
        if (length >= 0 && buf.readableBytes() >= length) {
            byte[] bytes = new byte[length];
            buf.readBytes(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
        return null;
    }

    /**
     * Limits the varint prefix to PacketFrame.varIntSize(maxLength) bytes. readVarIntBounded
     * returns its sentinel instead of throwing, and any length that is negative, above maxLength
     * or longer than the readable bytes gives null. Prefix bytes already read stay consumed on the
     * null path.
     */
    @Nullable
    public static String readBoundedString(ByteBuf buf, int maxLength) {
        int length = VarIntWriter.readVarIntBounded(buf, PacketFrame.varIntSize(maxLength));
        if (length >= 0 && length <= maxLength && buf.readableBytes() >= length) {
            byte[] bs = new byte[length];
            buf.readBytes(bs);
            return new String(bs, StandardCharsets.UTF_8);
        }
        return null;
    }

    /**
     * Checks s.length(), a count of UTF-16 chars, before encoding, while the prefix written is the
     * UTF-8 byte count. A string under the char limit can therefore encode to more bytes than that
     * limit: "é" is one char but two bytes.
     */
    public static void writeString(ByteBuf buf, String s) {
        if (s.length() > maxVarIntLength) {
            String format = VarIntWriter.linkSite1(stringLimitMask, stringKeyB ^ stringKeyA);
            Object[] args = new Object[stringArrayLen];
            args[stringArrayIndex] = s.length();
            // The args array is sized by stringArrayLen and holds the char count at
            // stringArrayIndex for the format template.
            throw new DecoderException(String.format(format, args));
        }
        byte[] bs = s.getBytes(StandardCharsets.UTF_8);
        // Writes a varint length prefix, then the raw bytes.
        VarIntWriter.writeVarIntCompact(buf, bs.length);
        buf.writeBytes(bs);
    }

    /**
     * Accumulates groups into value: byte i contributes (read & varIntDataMask) shifted left by
     * i*varIntBitsPerByte. The loop returns as soon as a byte's masked flag bits differ from
     * varIntContinueValue. Its bound is the smaller of varIntMaxBytes and the readable count, so
     * if only 2 readable bytes both carry the continue pattern, it reads both and then throws
     * CorruptedFrameException rather than letting readByte run past the end. Bytes read before the
     * throw stay consumed.
     */
    public static int readVarInt(ByteBuf buf) {
        int value = varIntAccumulator;
        int bytesRead = Math.min(varIntMaxBytes, buf.readableBytes());
        for (int i = varIntStart; i < bytesRead; ++i) {
            byte read = buf.readByte();
            value |= (read & varIntDataMask) << i * varIntBitsPerByte;
            if ((read & varIntContinueMask) == varIntContinueValue) continue;
            return value;
        }
        throw new CorruptedFrameException(VarIntWriter.linkSite2(varIntLimitA & varIntLimitMask, errorKey));
    }

    // Decrypts and caches a string of the table; looked up by name from bootstrapMethod.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is XORed with 23 and then with the same constant initEncryptedStrings
        // uses, which produces the 64-bit value split into DES key bytes below.
        long keySeed = key ^ 23L;
        key = keySeed ^ 0xe7b23fc4543d8c4cL;
        // Decryption runs only while the slot is still null; once filled, the cached String is
        // returned without building a cipher.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{
                }, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{
                }, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                // A failure to obtain the cipher or the key factory surfaces as a
                // RuntimeException.
                throw new RuntimeException(DecryptorTexts.reveal("", (byte)99, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(2, factory.generateSecret(keySpec), ivSpec);
            // Decodes the Base64 first and then decrypts. doFinal throws BadPaddingException or
            // IllegalBlockSizeException if the stored text does not fit this key and mode, and
            // those exceptions propagate to the caller as declared.
            byte[] decodedBytes = Base64.getDecoder().decode(encryptedStrings[index]);
            byte[] decryptedBytes = cipher.doFinal(decodedBytes);
            decryptedStrings[index] = new String(decryptedBytes, StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Uses the same accumulation as readVarInt, but with a caller-chosen byte limit. When no
     * terminating byte appears within the bytes examined, it returns the sentinel varIntInvalid
     * instead of throwing. A maxBytes of 0 or an empty buffer skips the loop and returns the
     * sentinel without reading anything.
     */
    public static int readVarIntBounded(ByteBuf source, int maxBytes) {
        int value = varIntAccumulatorB;
        int bytesRead = Math.min(maxBytes, source.readableBytes());
        for (int i = varIntIndexStart; i < bytesRead; ++i) {
            byte b = source.readByte();
            value |= (b & varIntDataMaskB) << i * varIntShiftStep;
            if ((b & varIntContinueMaskB) == varIntContinueValueB) continue;
            return value;
        }
        return varIntInvalid;
    }

    /**
     * Rejects arrays longer than maxStringLength with a DecoderException whose template comes from
     * linkSite3 and whose argument at errorArgIndex is the array length. Nothing is written to buf
     * when this check fails. Otherwise it writes a varint length through writeVarIntCompact,
     * followed by the bytes.
     */
    public static void writeByteArray(ByteBuf buf, byte[] bs) {
        if (bs.length > maxStringLength) {
            String format = VarIntWriter.linkSite3(errorIdB, stringKeyC ^ stringKeyD);
            Object[] args = new Object[errorArgCount];
            args[errorArgIndex] = bs.length;
            throw new DecoderException(String.format(format, args));
        }
        VarIntWriter.writeVarIntCompact(buf, bs.length);
        buf.writeBytes(bs);
    }

    /**
     * Writes through a DataOutputStream layered on the buffer in a fixed order. First comes what
     * packet.writeTo emits. Next comes the channel, as modified UTF-8 with a two-byte length, but
     * only when it is non-null. Last comes writePayload. A reader must follow the same order and
     * must know whether the channel was written. Any IOException is rethrown as a RuntimeException
     * that keeps it as the cause.
     */
    public static void writeNbt(ByteBuf buf, AbstractPacket packet, @Nullable String channel) {
        try {
            DataOutputStream out = new DataOutputStream(new ByteBufOutputStream(buf));
            packet.writeTo(out);
            if (channel != null) {
                out.writeUTF(channel);
            }
            packet.writePayload(out);
        }
        catch (IOException e) {
            throw new RuntimeException(VarIntWriter.linkSite4(errorIdA, errorKeyB), e);
        }
    }

    /**
     * The cast to the type parameter T is unchecked and erased, so the compiler accepts rethrowing
     * a checked Throwable without a throws clause. The method never returns; its RuntimeException
     * return type only lets callers write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable exception) throws T {
        throw (T) exception;
    }

    // Lazily links a call site through the bootstrap method and caches it in its own cell.
    private static String linkSite0(int id, long key) {
        // Cell 0 belongs to this site, cell 1 holds the bootstrap handle, and cells 2 to 5 belong
        // to linkSite1 to linkSite4, so each index must stay unique to one site.
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                // Linking passes the lookup, a name and siteType() to the bootstrap handle. A
                // LinkageError, including the BootstrapMethodError that site() raises, is stored,
                // so every later call rethrows it instead of trying to link again.
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the exact type (int, long)String, which the int and long
            // parameters and the String cast supply; changing any of them throws
            // WrongMethodTypeException at run time.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            // pass rethrows whatever was thrown, checked or not, so a cached LinkageError or an
            // exception from the target reaches the caller unchanged.
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Resolves a handle to a static method of this class with the bootstrap signature and keeps it
     * in cell 1, which all five link sites share. A ReflectiveOperationException is converted by
     * failure() into the matching LinkageError and cached, so later calls rethrow it.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(VarIntWriter.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Builds (Lookup, String, MethodType)Object, the signature bootstrapMethod declares and that
     * bootstrapHandle searches for.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Builds (int, long)String, the type each linkSiteN both requests from the bootstrap and
     * invokes exactly.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Uses the same scheme as linkSite0 with cell 2; writeString calls it for its length message.
     */
    private static String linkSite1(int id, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses cell 3; readVarInt calls it for the CorruptedFrameException text.
     */
    private static String linkSite2(int id, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses cell 4; writeByteArray calls it for its length message.
     */
    private static String linkSite3(int id, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Uses cell 5; writeNbt calls it for its IOException message.
     */
    private static String linkSite4(int id, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while producing it, one per slot of
     * cells; slots go only from null to filled and are never cleared.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs the new cell only if the slot is still null. When two threads
         * link at once, the first one wins, both callers return the stored cell, and the loser's
         * fresh value is discarded.
         */
        static CallSiteCache keep(int id, Object value, LinkageError error) {
            CallSiteCache created = new CallSiteCache(value, error);
            cells.compareAndSet(id, null, created);
            return cells.get(id);
        }

        /**
         * A cached failure is thrown again on every call rather than only the first.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Expects arguments of the form (lookup, name, type). The result must be a CallSite whose
         * current target type equals arguments[2] exactly. Errors pass through as they are; any
         * other throwable, including the ClassCastException and WrongMethodTypeException raised
         * here, is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Handles bootstraps that return a value rather than a CallSite. The handle must take at
         * least two parameters with a Lookup first. The result is passed through identity for the
         * class in arguments[2], which converts it to that class and throws if it cannot.
         */
        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object constant = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(constant);
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective failure to the LinkageError a linker would raise. A LinkageError cause
         * is returned as is. Otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException map to their Error counterparts, and anything else becomes
         * IncompatibleClassChangeError. The new error's cause is the original cause, or the
         * exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Uses the same unchecked-cast rethrow as sneakyThrow, so the linkSiteN methods can
         * rethrow any Throwable from invokeExact without declaring it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
