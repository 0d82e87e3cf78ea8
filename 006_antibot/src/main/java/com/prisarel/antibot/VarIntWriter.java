/*
 * Reads and writes length-prefixed strings, byte arrays, VarInts and named tags on Netty ByteBufs.
 * Writers check a size limit, then write a VarInt length with writeVarInt and the raw bytes;
 * readers get the length from readVarInt or readVarIntBounded and either throw or return null when
 * it is out of range. Error messages are not kept as plain text: each message method links a call
 * site once, caches it in CallSiteCache, and invokes it with an index and a key to get the format
 * string, while a() decrypts Base64 entries of encryptedStrings with DES and caches them. Static
 * initialization must finish first, since it sets the numeric fields the methods read and fills
 * encryptedStrings.
 */
package com.prisarel.antibot;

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

import com.prisarel.antibot.captcha.nbt.Packet;

/**
 * Every member is static, so callers use the class without creating an instance.
 */
public abstract class VarIntWriter {
    private static int shiftC;
    private static int maskA;
    private static long messageKey1;
    private static int indexZero;
    private static int shiftD;
    private static int emptySize;
    private static int maskB;
    private static int shiftE;
    private static long messageKey2;
    /**
     * Base64 ciphertexts indexed like decryptedStrings; initStrings fills them and a() reads one
     * on a cache miss.
     */
    private static String[] encryptedStrings;
    private static int writeIndex;
    private static long messageKey3;
    private static int maskC;
    private static int logFlag;
    private static int maskD;
    private static long checkFlag;
    private static int shiftF;
    private static int shiftG;
    private static int entryFlag;
    private static int capacity;
    private static int maxLength;
    private static int decodedCount;
    private static int rawFlag;
    private static int shiftH;
    private static int maskE;
    private static int baseCount;
    private static int loopbackFlag;
    private static int maskF;
    private static int maskG;
    private static int shiftI;
    private static int keepFlag;
    private static int ignoredFlag;
    private static int maskH;
    private static int zeroIndex;
    private static int maskI;
    private static int maskJ;
    private static int shiftJ;
    private static int expiryMaskLow;
    /**
     * Used as the index argument of readBoundedString's message lookup.
     */
    private static int zeroValue = 0 >>> 250 | 0 << ~250 + 1;
    private static int maskK;
    private static long expiryDuration;
    /**
     * Decrypted text per index; a null slot means that entry has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static int maskL;
    private static int maskM;
    private static int maskN;
    private static int defaultBlocked;
    private static int delayFlag;
    private static int deferredFlag;
    private static int sweepFlag;
    /**
     * Assigned only in initStrings, where it is XORed with a fixed constant to build the DES key
     * bytes.
     */
    private static long cipherKey;
    private static int namedTagIndex;
    private static int probeIndex;
    private static int rejectFlag;
    private static int maskO;
    private static int maskP;
    private static int cacheSize;
    private static int maskQ;
    private static int maskR;
    private static int maskS;
    private static int maskT;
    private static int cacheCapacity;
    private static int maxAge;
    private static int decodeSlots;
    private static int sessionFlag;
    /**
     * XORed with expiryDuration to form the key that readBoundedString passes to
     * readBoundedMessage.
     */
    private static long messageKeyA = Long.reverse(5886310004463805309L);
    private static int blockedFlag;
    private static int shiftK;
    private static int indexOffset;
    private static int maskU;
    private static int shiftL;
    private static int maskV;
    private static int maskW;
    private static int fileFlag;
    private static int copyStart;
    private static int entries2;
    private static int maskX;
    private static int formatArgCount;
    private static int loggedFlag;
    private static int rejectedFlag;
    private static int shiftM;
    private static int messageIndex1;
    private static int logSeed;
    private static int windowMask;
    private static int maskY;
    private static int shiftN;
    private static int allowedFlag;
    private static int windowSeed;
    private static long loopStart;
    private static int logCode;
    private static int maskZ;

    // Constants are kept in scrambled form and decoded when the class loads.
    static {
        expiryDuration = Long.reverse(6773413839565225984L);
        entryFlag = (1 >>> 223 | 1 << -223) & ~0;
        defaultBlocked = Integer.reverse(0);
        rejectFlag = 262144 >>> 242 | 262144 << -242;
        blockedFlag = (0 >>> 50 | 0 << -50) & ~0;
        rejectedFlag = Integer.reverse(0);
        allowedFlag = (-134217725 >>> 59 | -134217725 << -59) & ~0;
        loopbackFlag = Integer.reverse(-536870912);
        logFlag = Integer.reverse(16777216);
        logCode = Integer.reverse(16777216);
        logSeed = Integer.reverse(-1);
        sessionFlag = 0 >>> 189 | 0 << ~189 + 1;
        entries2 = (-2147483646 >>> 255 | -2147483646 << -255) & ~0;
        fileFlag = 0 >>> 117 | 0 << ~117 + 1;
        deferredFlag = (66584576 >>> 243 | 66584576 << -243) & ~0;
        indexOffset = 939524096 >>> 187 | 939524096 << ~187 + 1;
        probeIndex = Integer.reverse(16777216);
        emptySize = Integer.reverse(16777216);
        delayFlag = Integer.reverse(Integer.MIN_VALUE);
        baseCount = -1 >>> 146 | -1 << ~146 + 1;
        loopStart = Long.reverse(1130508797960561533L);
        copyStart = 16776704 >>> 9 | 16776704 << -9;
        capacity = 4194304 >>> 245 | 4194304 << -245;
        checkFlag = Long.reverse(1130508797960561533L);
        windowSeed = 4 >>> 66 | 4 << ~66 + 1;
        indexZero = Integer.reverse(0);
        windowMask = 1073741792 >>> 190 | 1073741792 << ~190 + 1;
        expiryMaskLow = Integer.reverse(262143);
        loggedFlag = Integer.reverse(-33554432);
        ignoredFlag = 16 >>> 125 | 16 << -125;
        rawFlag = Integer.reverse(268435456);
        maxAge = Integer.reverse(-536870912);
        sweepFlag = -260097 >>> 43 | -260097 << -43;
        keepFlag = Integer.reverse(262143);
        cacheCapacity = 16256 >>> 167 | 16256 << ~167 + 1;
        decodeSlots = Integer.reverse(16777216);
        shiftE = 128 >>> 196 | 128 << ~196 + 1;
        maskZ = Integer.reverse(-536870912);
        maskI = Integer.reverse(2047);
        maskA = 266338304 >>> 149 | 266338304 << ~149 + 1;
        maskF = Integer.reverse(16777216);
        shiftH = Integer.reverse(134217728);
        maskR = Integer.reverse(-536870912);
        maskN = 8323072 >>> 48 | 8323072 << ~48 + 1;
        maskJ = 16384 >>> 231 | 16384 << ~231 + 1;
        shiftF = Integer.reverse(268435456);
        maskM = (114688 >>> 45 | 114688 << -45) & ~0;
        maskH = (-268435456 >>> 160 | -268435456 << -160) & ~0;
        maskD = Integer.reverse(-33554432);
        maskB = (32 >>> 62 | 32 << -62) & ~0;
        maskC = (1610612736 >>> 250 | 1610612736 << ~250 + 1) & ~0;
        writeIndex = Integer.reverse(-536870912);
        maskQ = Integer.reverse(-33554432);
        shiftM = 134217728 >>> 148 | 134217728 << -148;
        shiftG = 128 >>> 99 | 128 << -99;
        maskG = Integer.reverse(1879048192);
        maskV = 33292288 >>> 114 | 33292288 << ~114 + 1;
        maskO = (32 >>> 190 | 32 << -190) & ~0;
        maskP = (131072 >>> 78 | 131072 << -78) & ~0;
        maskK = Integer.reverse(-1476395008);
        maskL = (-2147483585 >>> 63 | -2147483585 << -63) & ~0;
        maskT = 67108864 >>> 147 | 67108864 << -147;
        shiftJ = (98304 >>> 236 | 98304 << ~236 + 1) & ~0;
        shiftD = Integer.reverse(-536870912);
        maskS = Integer.reverse(-33554432);
        shiftL = 65536 >>> 233 | 65536 << ~233 + 1;
        shiftC = Integer.reverse(134217728);
        shiftI = Integer.reverse(1879048192);
        maskW = 1065353216 >>> 151 | 1065353216 << ~151 + 1;
        maskY = 512 >>> 162 | 512 << ~162 + 1;
        maskU = (4194304 >>> 51 | 4194304 << -51) & ~0;
        shiftK = Integer.reverse(-1476395008);
        maskX = 266338304 >>> 21 | 266338304 << -21;
        maskE = (33554432 >>> 146 | 33554432 << ~146 + 1) & ~0;
        shiftN = Integer.reverse(939524096);
        maxLength = (-4194273 >>> 22 | -4194273 << -22) & ~0;
        messageIndex1 = Integer.reverse(-1073741824);
        messageKey1 = Long.reverse(1130508797960561533L);
        formatArgCount = Integer.reverse(Integer.MIN_VALUE);
        zeroIndex = 0 >>> 133 | 0 << ~133 + 1;
        namedTagIndex = Integer.reverse(536870912);
        messageKey3 = Long.reverse(5886310004463805309L);
        messageKey2 = Long.reverse(6773413839565225984L);
        decodedCount = 5 >>> 160 | 5 << ~160 + 1;
        cacheSize = Integer.reverse(-1610612736);
        // The arrays are created after decodedCount and cacheSize get their values and before
        // initStrings, which writes slots 0 to 4 of encryptedStrings; calling initStrings earlier
        // would make those writes fail on a null array.
        decryptedStrings = new String[decodedCount];
        encryptedStrings = new String[cacheSize];
        initStrings();
    }

    /**
     * Reads the length with readVarInt, which throws CorruptedFrameException if the prefix never
     * ends, and rejects a length above limit with a DecoderException whose format string comes
     * from readBoundedMessage. Otherwise the bytes are copied out and decoded as UTF-8; Netty's
     * readBytes throws IndexOutOfBoundsException if fewer than length bytes remain.
     */
    public static String readBoundedString(ByteBuf buf, int limit) {
        int length = readVarInt(buf);
        if (length > limit) {
            String message = readBoundedMessage(zeroValue, messageKeyA ^ expiryDuration);
            // The size of the args array and the slots for limit and length come from scrambled
            // int fields, so the argument order in the format string is fixed by defaultBlocked
            // and rejectFlag.
            Object[] args = new Object[entryFlag];
            args[defaultBlocked] = limit;
            args[rejectFlag] = length;
            throw new DecoderException(String.format(message, args));
        }
        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    // Bootstrap for the message call sites: binds them to the string decryptor below.
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up a static method of this class by a name built from a byte array and a
            // descriptor from another class, adapts it to the requested type with asType, and
            // wraps it in a MutableCallSite that CallSiteCache.site then checks against that type.
            return new MutableCallSite(lookup.findStatic(VarIntWriter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CipherStringsTen.C("", (byte) 119, 67), VarIntWriter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose text includes the
            // requested name and type, with the original exception kept as cause.
            throw new RuntimeException(EncodedStrings14.F("", (byte) 119, 70) + name + DecoderSeven.D("", (byte) 119, 68) + type.toString(), e);
        }
    }

    // Decrypts and caches a string constant; resolved by its name through bootstrapCallSite.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is XORed with two constants before use, so callers pass a mixed value
        // rather than the DES key itself.
        long keyBits = key ^ 0x7aL ^ 0x529ccfc823c54efdL;
        // A null slot triggers decryption once; later calls with the same index return the cached
        // String without touching the cipher.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // A failure to obtain either provider object is turned into an unchecked
                // RuntimeException, so setup adds no checked exception for callers.
                throw new RuntimeException(CipherStringsFive.F("", (byte) 14, 70));
            }
            // The eight key bytes come from keyBits in big-endian order: byte i is taken from bits
            // 63-8i down to 56-8i, so keyBits 0x0102030405060708 gives the bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyBits >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++)
                keyBytes[byteIndex] = (byte) (int) (keyBits << (byteIndex * 8) >>> 56);
            // Mode 2 is Cipher.DECRYPT_MODE, so the cipher turns ciphertext back into plaintext.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded before decryption, and the plaintext bytes are
            // read as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Rejects arrays longer than maxLength before writing anything, so the buffer is unchanged
     * when the exception is thrown; otherwise writes a VarInt length prefix followed by the raw
     * bytes.
     */
    public static void writeByteArray(ByteBuf buf, byte[] bytes) {
        if (bytes.length > maxLength) {
            String message = writeByteArrayMessage(messageIndex1, messageKey1);
            // The format arguments hold only the array length, at zeroIndex in an array of
            // formatArgCount slots.
            Object[] args = new Object[formatArgCount];
            args[zeroIndex] = bytes.length;
            throw new DecoderException(String.format(message, args));
        }
        writeVarInt(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    /**
     * The limit copyStart is compared with s.length(), a count of UTF-16 chars, while the prefix
     * written is the UTF-8 byte count, which can be larger: a string holding one "é" passes as
     * length 1 and is written as two bytes.
     */
    public static void writeString(ByteBuf buf, String s) {
        if (s.length() > copyStart) {
            String message = writeStringMessage(capacity, checkFlag);
            Object[] args = new Object[windowSeed];
            args[indexZero] = s.length();
            throw new DecoderException(String.format(message, args));
        }
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(buf, bytes.length);
        buf.writeBytes(bytes);
    }

    /**
     * Serialises packet into buf through a DataOutputStream over a ByteBufOutputStream, so the
     * bytes go straight into buf. The order is fixed: packet.write, then the optional name, then
     * packet.finish; with a null name only write and finish run.
     */
    public static void writeNamedTag(ByteBuf buf, Packet packet, @Nullable String name) {
        try {
            DataOutputStream stream = new DataOutputStream(new ByteBufOutputStream(buf));
            packet.write(stream);
            // writeUTF writes a two-byte length followed by modified UTF-8, unlike the
            // VarInt-prefixed strings of writeString.
            if (name != null) stream.writeUTF(name);
            packet.finish(stream);
        } catch (IOException e) {
            // An IOException is rethrown unchecked, with a fetched message and the original as
            // cause.
            throw new RuntimeException(writeNamedTagMessage(namedTagIndex, messageKey3 ^ messageKey2), e);
        }
    }

    // Writes a VarInt of one to five bytes, 7 bits per byte with the high bit as continuation flag.
    private static void writeVarIntWide(ByteBuf buf, int value) {
        // Each test checks whether value fits in fewer bits and picks the narrowest write: one
        // byte, then a short, a medium of three bytes, an int, and finally an int plus one byte.
        // Netty writes short, medium and int big-endian, so the byte order on the wire follows the
        // bit positions in each packed expression.
        if ((value & sweepFlag) == 0)
            buf.writeByte(value);
        else if ((value & keepFlag) == 0)
            buf.writeShort(((value & cacheCapacity) | decodeSlots) << shiftE | (value >>> maskZ));
        else if ((value & maskI) == 0)
            buf.writeMedium(((value & maskA) | maskF) << shiftH | (((value >>> maskR) & maskN) | maskJ) << shiftF | (value >>> maskM));
        else if ((value & maskH) == 0)
            buf.writeInt(((value & maskD) | maskB) << maskC | (((value >>> writeIndex) & maskQ) | shiftM) << shiftG | (((value >>> maskG) & maskV) | maskO) << maskP | (value >>> maskK));
        else {
            // ByteBuf has no five-byte write, so the widest case writes four bytes as one int and
            // the last byte on its own.
            buf.writeInt(((value & maskL) | maskT) << shiftJ | (((value >>> shiftD) & maskS) | shiftL) << shiftC | (((value >>> shiftI) & maskW) | maskY) << maskU | ((value >>> shiftK) & maskX | maskE));
            buf.writeByte(value >>> shiftN);
        }
    }

    @Nullable
    public static String readShortString(ByteBuf buf) {
        // The length is one signed byte, so at most 127 bytes can be read; a length byte of 0x80
        // or above reads as negative and gives null.
        byte length = buf.readByte();
        // null also covers a truncated payload, such as a length of 5 with 3 bytes readable; the
        // length byte has already been consumed in either case, so the reader index has moved by
        // one.
        if (length < 0 || buf.readableBytes() < length) {
            return null;
        }
        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Decodes a VarInt like readVarInt but reads at most limit bytes and does not throw when no
     * end byte appears; it returns logSeed instead. Bytes read before giving up stay consumed.
     */
    public static int readVarIntBounded(ByteBuf buf, int limit) {
        int result = blockedFlag;
        // Capping at readableBytes keeps readByte inside the buffer; with limit 0 or an empty
        // buffer the loop does not run and logSeed is returned.
        int count = Math.min(limit, buf.readableBytes());
        for (int i = rejectedFlag; i < count; i++) {
            byte readByte = buf.readByte();
            result |= (readByte & allowedFlag) << (i * loopbackFlag);
            if ((readByte & logFlag) != logCode) {
                return result;
            }
        }
        return logSeed;
    }

    /**
     * Handles the one- and two-byte cases here and hands every other value to writeVarIntWide,
     * which tests the ranges again with its own masks.
     */
    public static void writeVarInt(ByteBuf buf, int value) {
        if ((value & windowMask) == 0)
            buf.writeByte(value);
        else if ((value & expiryMaskLow) == 0)
            buf.writeShort(((value & loggedFlag) | ignoredFlag) << rawFlag | (value >>> maxAge));
        else
            writeVarIntWide(buf, value);
    }

    /**
     * Collects payload bits from up to min(entries2, readable) bytes, each shifted by i times
     * indexOffset, and returns as soon as a byte's probeIndex bits differ from emptySize.
     */
    public static int readVarInt(ByteBuf buf) {
        int value = sessionFlag;
        int limit = Math.min(entries2, buf.readableBytes());
        for (int i = fileFlag; i < limit; i++) {
            byte readByte = buf.readByte();
            value |= (readByte & deferredFlag) << (i * indexOffset);
            if ((readByte & probeIndex) != emptySize) {
                return value;
            }
        }
        // Reached when the bytes run out or the cap is hit first, for example with two readable
        // bytes whose probeIndex bits both equal emptySize; the frame is then rejected with
        // CorruptedFrameException.
        throw new CorruptedFrameException(readVarIntMessage(delayFlag & baseCount, loopStart));
    }

    @Nullable
    public static String readBoundedString2(ByteBuf buf, int limit) {
        // The byte cap for the length prefix comes from VarIntPacket.varIntSize(limit), so reading
        // stops after as many prefix bytes as that call allows.
        int length = readVarIntBounded(buf, VarIntPacket.varIntSize(limit));
        // Every failure gives null rather than an exception: logSeed or any other negative length,
        // a length above limit, or fewer bytes left than announced. Prefix bytes already read stay
        // consumed.
        if (length < 0 || length > limit || buf.readableBytes() < length) {
            return null;
        }
        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Builds a DES key in the same way as a(), from cipherKey XORed with the shared constant, and
     * fills encryptedStrings. With count set to 1 the loop runs once, with stringIndex 0, and case
     * 0 stores five entries from helper classes.
     */
    private static void initStrings() {
        try {
            cipherKey = -4700307030295310966L;
            long keyValue = cipherKey ^ 0x529ccfc823c54efdL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyValue >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) (int) (keyValue << (i * 8) >>> 56);
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int stringIndex = 0; stringIndex < count; stringIndex++) {
                switch (stringIndex) {
                    case 0:
                        encryptedStrings[0] = Decoder.D("", (byte) 0, 68);
                        encryptedStrings[1] = DecoderFour.C("", (byte) 0, 67);
                        encryptedStrings[2] = CipherStringsSeven.E("", (byte) 0, 69);
                        encryptedStrings[3] = EncodedStrings04.C("", (byte) 0, 67);
                        encryptedStrings[4] = CipherStringsFour.D("", (byte) 0, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = DescriptorDecoder.C("", (byte) 0, 67);
                        encryptedStrings[1] = MessageStringsJ.A("", (byte) 0, 65);
                        encryptedStrings[2] = MessageStringsJ.B("", (byte) 0, 66);
                        encryptedStrings[3] = DecoderSeven.E("", (byte) 0, 69);
                        encryptedStrings[4] = DecoderSix.C("", (byte) 0, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = EncodedStrings12.D("", (byte) 0, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = EncodedStrings12.C("", (byte) 0, 67);
                }
            }
        } catch (Throwable thrown) {
            // Any Throwable leaves through rethrow; thrown from the static initializer, an
            // Exception reaches the class's first user as ExceptionInInitializerError, while an
            // Error propagates as it is.
            throw rethrow(thrown);
        }
    }

    /**
     * Throws its argument unchanged: the cast to T is erased, so a checked exception passes
     * without being wrapped or declared. It never returns; the RuntimeException return type only
     * lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links its call site on first use through cell 0 of CallSiteCache.cells, then invokes the
     * site's target. A LinkageError during linking is stored in the cell, so every later call
     * throws the same error instead of retrying.
     */
    private static String readBoundedMessage(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the argument and return types to match the target exactly; the
            // (String) cast and the int and long arguments must stay as written, or the call
            // throws WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Throwables from the target pass through unchanged via pass, checked ones included.
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle shared by all five message methods; a
     * ReflectiveOperationException from the lookup is turned into the matching LinkageError by
     * failure and cached like any other linkage error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(VarIntWriter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the shape of a bootstrap method, taking Lookup, String and MethodType and
        // returning Object, as bootstrapCallSite does.
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringFromIntLongType() {
        // The type every message call site must have; CallSiteCache.site rejects a site whose
        // target type differs from it.
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same scheme as readBoundedMessage, using cell 2.
     */
    private static String writeByteArrayMessage(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same scheme as readBoundedMessage, using cell 3.
     */
    private static String writeStringMessage(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same scheme as readBoundedMessage, using cell 4.
     */
    private static String writeNamedTagMessage(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same scheme as readBoundedMessage, using cell 5.
     */
    private static String readVarIntMessage(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringFromIntLongType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Holds one lazily linked value, or the LinkageError from linking it, per cell of a shared
     * six-slot array: cell 1 for the bootstrap handle and cells 0 and 2 to 5 for the message call
     * sites.
     */
    private static final class CallSiteCache {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(6);

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty cell, so when threads race the first entry
            // wins and every caller gets back what is actually in the cell, not necessarily its
            // own entry.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached error is thrown on every call, so a failed link is never retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * arguments are lookup, name and type, so arguments[2] is the requested MethodType. A
         * result that is not a CallSite, or whose target type differs, is rejected; Errors pass
         * through as they are and any other Throwable is wrapped in BootstrapMethodError.
         */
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

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first, invokes it, and
         * passes the result through an identity handle for the class in arguments[2], which casts
         * it to that type; errors are handled as in site.
         */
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

        /**
         * Maps a reflective lookup failure to a LinkageError: a cause that already is one is
         * returned as it is; otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException get their matching Error, and anything else becomes
         * IncompatibleClassChangeError.
         */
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
            // The cause is the exception's own cause when there is one, else the exception itself,
            // so the trace of the lookup failure is kept.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The same unchecked rethrow as the outer rethrow, used by the message methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
