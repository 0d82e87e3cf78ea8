/*
 * Reads and writes length-prefixed values on Netty ByteBufs: variable-length ints in 7-bit groups,
 * UTF-8 strings, byte arrays and string arrays, each prefixed by a VarInt length. Writers check
 * size limits before touching the buffer and throw DecoderException with a formatted message. Each
 * message comes from a pool of Base64 cipher texts that the static initializer loads. It is
 * fetched through a lazily linked MutableCallSite whose target decrypts and caches the pool entry.
 * Linkage cells keep each linked site, or its linkage error, so linking is attempted once per
 * site. The static block must fill the pool before it builds the shared VarInt exception, whose
 * message is decrypted immediately.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.DecoderException;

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

public class ByteBufCodec {

    /**
     * Upper bound on bytes readVarInt consumes; the static block sets it to 5, since
     * Integer.reverse of 0xA0000000 leaves only bits 0 and 2 set.
     */
    private static int varIntMaxBytes;

    private static long stringKeySeed;

    private static long arrayWriteKey;

    private static long arrayReadKey;

    private static int shortLowBits;

    private static int wideShortLowShift;

    private static int stringTooLongSlot;

    private static int shortContinuation;

    /**
     * Integer.reverse moves the 15 high set bits of -131072 (0xFFFE0000) to the bottom, giving
     * 32767, the char limit writeString applies.
     */
    private static int defaultMaxStringLength = Integer.reverse(-131072);

    private static int shortHighShift;

    private static int byteArrayWriteSlot;

    private static int fiveThirdContinuation;

    /**
     * Base64 cipher texts indexed by message slot, filled by loadEncryptedStrings;
     * decryptedStrings caches the plain text per slot and stays null until a slot is first
     * requested.
     */
    private static String[] encryptedStrings;

    private static int defaultReadLength;

    private static int arrayReadStart;

    /**
     * Length prefix written for a null string; set to -1, which readString turns back into null
     * because a negative length fails both of its checks.
     */
    private static int nullStringLength;

    private static int byteArrayWriteArgCount;

    private static int mediumLowBits;

    private static int mediumHighShift;

    private static int fiveLowPosition;

    private static int varIntInitial;

    private static int arrayWriteArgIndex;

    private static int intSecondPosition;

    private static int corruptedSlot;

    private static int intMask;

    private static int arrayWriteArgCount;

    private static long byteArrayWriteKeyMask;

    private static int fiveSecondPosition;

    private static int decryptedCacheSize;

    private static long corruptedKeyPart;

    private static int arrayReadSlot;

    private static int byteArrayWriteLimit;

    private static int wideTwoByteMask;

    private static int intSecondContinuation;

    private static int wideShortHighShift;

    private static int stringTooLongMaxArg;

    private static int arrayWriteLimit;

    private static int shortLowShift;

    private static int intHighShift;

    private static int mediumMidBits;

    private static long stringTooLongKey;

    private static int wideShortLowBits;

    private static long byteArrayReadKeyMask;

    private static int intLowContinuation;

    private static long byteArrayReadKeyPart;

    private static int varIntFinalFlag;

    /**
     * One shared instance thrown by readVarInt for both overlong and truncated VarInts, so its
     * stack trace points at class initialization rather than at the failing read.
     */
    private static final DecoderException varIntTooBig;

    private static int fiveHighShift;

    private static int byteArrayReadArgCount;

    private static int intLowPosition;

    private static int intLowBits;

    private static int fiveFourthShift;

    private static int varIntValueMask;

    private static int fiveLowBits;

    private static int byteArrayReadLimit;

    private static int fiveThirdPosition;

    private static int arrayReadLimit;

    private static int intSecondBits;

    private static int stringTooLongLengthArg;

    private static int arrayWriteStart;

    private static int fiveLowContinuation;

    private static int arrayWriteSlotMask;

    private static int varIntStart;

    private static int intThirdShift;

    private static String[] decryptedStrings;

    private static int stringTooLongArgCount;

    private static int intThirdBits;

    private static int mediumMidContinuation;

    private static int wideOneByteMask;

    private static int arrayWriteSlot;

    private static int oneByteMask;

    private static int fiveSecondContinuation;

    private static int byteArrayReadArgIndex;

    private static int byteArrayWriteArgIndex;

    private static int byteArrayReadSlot;

    private static int arrayReadArgCount;

    private static int mediumMidPosition;

    private static int wideShortContinuation;

    private static int mediumLowPosition;

    private static int encryptedPoolSize;

    private static int fiveSecondShift;

    private static int intThirdPosition;

    private static int mediumLowContinuation;

    private static int arrayReadSlotMask;

    private static int arrayReadArgIndex;

    private static int mediumMidShift;

    private static int fiveSecondBits;

    private static int fiveFourthBits;

    private static int fiveFourthContinuation;

    private static int intSecondShift;

    private static int intThirdContinuation;

    private static long corruptedKeyMask;

    private static long byteArrayWriteKeyPart;

    private static int varIntShiftStep;

    private static int varIntContinuationBit;

    private static int fiveThirdBits;

    private static int mediumMask;

    private static int fiveThirdShift;

    private static int stringTooLongSlotMask;

    private static int twoByteMask;

    static {
        // Each int here is Integer.reverse of a literal or the rotate-right idiom x >>> n | x <<
        // -n (~n + 1 equals -n), with int shift distances taken mod 32; for example 16384 >>> 46 |
        // 16384 << -46 rotates 2^14 right by 14 and gives 1, and the trailing & ~0 changes
        // nothing.
        stringTooLongSlot = 0 >>> 60 | 0 << ~60 + 1;
        stringTooLongSlotMask = Integer.reverse(-1);
        stringTooLongKey = Long.reverse(-5059109058620538522L);
        stringTooLongArgCount = Integer.reverse(1073741824);
        stringTooLongMaxArg = Integer.reverse(0);
        stringTooLongLengthArg = 16384 >>> 46 | 16384 << -46;
        // Integer.reverse(-1) is -1, the null-string marker.
        nullStringLength = Integer.reverse(-1);
        defaultReadLength = Integer.reverse(-131072);
        arrayWriteLimit = Integer.reverse(-33554432);
        arrayWriteSlot = 8 >>> 227 | 8 << ~227 + 1;
        arrayWriteSlotMask = Integer.reverse(-1);
        arrayWriteKey = Long.reverse(-5059109058620538522L);
        arrayWriteArgCount = 512 >>> 233 | 512 << ~233 + 1;
        arrayWriteArgIndex = (0 >>> 190 | 0 << -190) & ~0;
        arrayWriteStart = 0 >>> 222 | 0 << -222;
        arrayReadLimit = 2080768 >>> 238 | 2080768 << ~238 + 1;
        arrayReadSlot = (33554432 >>> 184 | 33554432 << -184) & ~0;
        arrayReadSlotMask = Integer.reverse(-1);
        arrayReadKey = Long.reverse(-5059109058620538522L);
        arrayReadArgCount = (16384 >>> 206 | 16384 << ~206 + 1) & ~0;
        arrayReadArgIndex = (0 >>> 211 | 0 << ~211 + 1) & ~0;
        arrayReadStart = 0 >>> 103 | 0 << -103;
        byteArrayWriteLimit = Integer.reverse(-131072);
        byteArrayWriteSlot = Integer.reverse(-1073741824);
        byteArrayWriteKeyPart = Long.reverse(6181875611296219494L);
        byteArrayWriteKeyMask = Long.reverse(-1441151880758558720L);
        byteArrayWriteArgCount = Integer.reverse(Integer.MIN_VALUE);
        byteArrayWriteArgIndex = (0 >>> 167 | 0 << ~167 + 1) & ~0;
        byteArrayReadLimit = Integer.reverse(-131072);
        byteArrayReadSlot = (1024 >>> 168 | 1024 << ~168 + 1) & ~0;
        byteArrayReadKeyPart = Long.reverse(6181875611296219494L);
        byteArrayReadKeyMask = Long.reverse(-1441151880758558720L);
        byteArrayReadArgCount = (8192 >>> 109 | 8192 << -109) & ~0;
        byteArrayReadArgIndex = Integer.reverse(0);
        varIntInitial = Integer.reverse(0);
        // Reverses 0xA0000000 to 5, the longest VarInt readVarInt accepts.
        varIntMaxBytes = Integer.reverse(-1610612736);
        varIntStart = 0 >>> 23 | 0 << ~23 + 1;
        // The next four give mask 0x7F, shift step 7, and continuation bit 128 compared against
        // 128: a byte with its top bit clear ends the VarInt.
        varIntValueMask = (2130706432 >>> 120 | 2130706432 << ~120 + 1) & ~0;
        varIntShiftStep = 58720256 >>> 151 | 58720256 << ~151 + 1;
        varIntContinuationBit = 64 >>> 31 | 64 << -31;
        varIntFinalFlag = Integer.reverse(16777216);
        // Rotating gives 0xFFFFFF80, so writeVarInt emits one byte only for 0..127; twoByteMask
        // below is 0xFFFFC000, covering 128..16383.
        oneByteMask = -133169153 >>> 212 | -133169153 << ~212 + 1;
        twoByteMask = Integer.reverse(262143);
        shortLowBits = (16646144 >>> 81 | 16646144 << ~81 + 1) & ~0;
        shortContinuation = Integer.reverse(16777216);
        shortLowShift = (32768 >>> 108 | 32768 << ~108 + 1) & ~0;
        shortHighShift = Integer.reverse(-536870912);
        wideOneByteMask = Integer.reverse(33554431);
        wideTwoByteMask = Integer.reverse(262143);
        wideShortLowBits = Integer.reverse(-33554432);
        wideShortContinuation = 64 >>> 63 | 64 << ~63 + 1;
        wideShortLowShift = (536870912 >>> 122 | 536870912 << ~122 + 1) & ~0;
        wideShortHighShift = Integer.reverse(-536870912);
        // Rotates to 0xFFE00000, so three bytes cover values below 2^21; intMask (0xF0000000) sets
        // the four-byte bound at 2^28, and larger or negative values take five.
        mediumMask = 1073217536 >>> 94 | 1073217536 << ~94 + 1;
        mediumLowBits = (-1073741793 >>> 126 | -1073741793 << ~126 + 1) & ~0;
        mediumLowContinuation = Integer.reverse(16777216);
        mediumLowPosition = Integer.reverse(134217728);
        mediumMidShift = (14 >>> 225 | 14 << -225) & ~0;
        mediumMidBits = (2080768 >>> 14 | 2080768 << ~14 + 1) & ~0;
        mediumMidContinuation = (33554432 >>> 210 | 33554432 << ~210 + 1) & ~0;
        mediumMidPosition = (2 >>> 94 | 2 << -94) & ~0;
        mediumHighShift = (896 >>> 70 | 896 << ~70 + 1) & ~0;
        intMask = Integer.reverse(15);
        intLowBits = Integer.reverse(-33554432);
        intLowContinuation = 4 >>> 187 | 4 << ~187 + 1;
        intLowPosition = Integer.reverse(402653184);
        intSecondShift = 448 >>> 230 | 448 << -230;
        intSecondBits = 8128 >>> 230 | 8128 << ~230 + 1;
        intSecondContinuation = Integer.reverse(16777216);
        intSecondPosition = (67108864 >>> 86 | 67108864 << ~86 + 1) & ~0;
        intThirdShift = 1792 >>> 167 | 1792 << -167;
        intThirdBits = Integer.reverse(-33554432);
        intThirdContinuation = Integer.reverse(16777216);
        intThirdPosition = (1073741824 >>> 59 | 1073741824 << ~59 + 1) & ~0;
        intHighShift = 352321536 >>> 120 | 352321536 << -120;
        fiveLowBits = 16646144 >>> 241 | 16646144 << ~241 + 1;
        fiveLowContinuation = (536870912 >>> 22 | 536870912 << ~22 + 1) & ~0;
        fiveLowPosition = (12288 >>> 9 | 12288 << ~9 + 1) & ~0;
        fiveSecondShift = -1073741823 >>> 62 | -1073741823 << -62;
        fiveSecondBits = (1065353216 >>> 23 | 1065353216 << -23) & ~0;
        fiveSecondContinuation = Integer.reverse(16777216);
        fiveSecondPosition = Integer.reverse(134217728);
        fiveThirdShift = 896 >>> 102 | 896 << -102;
        fiveThirdBits = Integer.reverse(-33554432);
        fiveThirdContinuation = (1073741824 >>> 247 | 1073741824 << ~247 + 1) & ~0;
        fiveThirdPosition = (262144 >>> 47 | 262144 << ~47 + 1) & ~0;
        fiveFourthShift = Integer.reverse(-1476395008);
        fiveFourthBits = 260096 >>> 75 | 260096 << -75;
        fiveFourthContinuation = (8388608 >>> 80 | 8388608 << -80) & ~0;
        fiveHighShift = 917504 >>> 143 | 917504 << -143;
        decryptedCacheSize = Integer.reverse(1610612736);
        encryptedPoolSize = Integer.reverse(1610612736);
        corruptedSlot = Integer.reverse(-1610612736);
        corruptedKeyPart = Long.reverse(6181875611296219494L);
        corruptedKeyMask = Long.reverse(-1441151880758558720L);
        // Both arrays must exist before loadEncryptedStrings fills the pool, and the pool must be
        // full before decryptSite0 builds the message for varIntTooBig.
        decryptedStrings = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedPoolSize];
        loadEncryptedStrings();
        varIntTooBig = new CorruptedFrameException(decryptSite0(corruptedSlot, corruptedKeyPart ^ corruptedKeyMask));
    }

    public static void writeString(ByteBuf buf, @Nullable String string) {
        // Applies the 32767 char limit from defaultMaxStringLength.
        writeStringLimited(buf, string, defaultMaxStringLength);
    }

    @Nullable
    public static String readString(ByteBuf buf, int maxLength) {
        // The prefix counts UTF-8 bytes, so maxLength bounds the encoded size, not the char count.
        int length = readVarInt(buf);
        // Accepts only a length from 0 to maxLength that the buffer can fully supply.
        if (length >= 0 && length <= maxLength && buf.readableBytes() >= length) {
            byte[] bytes = new byte[length];
            buf.readBytes(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
        // A rejected positive length that the buffer can cover is skipped so the next field starts
        // aligned; a negative length such as the -1 null marker, or one beyond the remaining
        // bytes, consumes only the prefix.
        if (length > 0 && buf.isReadable(length)) {
            buf.skipBytes(length);
        }
        return null;
    }

    public static int readVarInt(ByteBuf buf) {
        // Example: bytes 0xAC 0x02 give 0x2C (44) on the first, whose top bit is set, then 2 << 7
        // = 256 on the second, whose top bit is clear, so the result is 300.
        int k = varIntInitial;
        // Stops after five bytes or at the end of readable data; either way, without a terminating
        // byte it throws varIntTooBig, leaving the consumed bytes read.
        int cnt = Math.min(varIntMaxBytes, buf.readableBytes());
        for (int j = varIntStart; j < cnt; j++) {
            byte b0 = buf.readByte();
            // On the fifth byte the shift is 28, so only its low 4 bits fit into the int and
            // higher bits drop out.
            k |= (b0 & varIntValueMask) << j * varIntShiftStep;
            if ((b0 & varIntContinuationBit) != varIntFinalFlag) {
                return k;
            }
        }
        throw varIntTooBig;
    }

    public static byte[] readByteArray(ByteBuf buf) {
        int length = readVarInt(buf);
        // The limit is 32767 bytes; the message comes from its own pool slot and is formatted with
        // one argument, the rejected length.
        if (length > byteArrayReadLimit) {
            String format = decryptSite1(byteArrayReadSlot, byteArrayReadKeyPart ^ byteArrayReadKeyMask);
            Object[] args = new Object[byteArrayReadArgCount];
            args[byteArrayReadArgIndex] = length;
            throw new DecoderException(String.format(format, args));
        } else {
            byte[] bs = new byte[length];
            // Netty's readBytes fills the whole array and throws IndexOutOfBoundsException when
            // fewer bytes are readable.
            buf.readBytes(bs);
            return bs;
        }
    }

    public static String[] readStringArray(ByteBuf buf) {
        int length = readVarInt(buf);
        // Arrays of more than 127 elements are rejected before any element is read.
        if (length > arrayReadLimit) {
            String format = decryptSite2(arrayReadSlot & arrayReadSlotMask, arrayReadKey);
            Object[] args = new Object[arrayReadArgCount];
            args[arrayReadArgIndex] = length;
            throw new DecoderException(String.format(format, args));
        } else {
            String[] strings = new String[length];
            for (int i = arrayReadStart; i < length; ++i) {
                // Each element uses the 32767 limit, so invalid or null-marked entries come back
                // as null elements.
                strings[i] = readStringValue(buf);
            }
            return strings;
        }
    }

    public static void writeByteArray(ByteBuf buf, byte[] bytes) {
        // The limit is checked before anything is written, so a rejected array leaves the buffer
        // unchanged.
        if (bytes.length > byteArrayWriteLimit) {
            String format = decryptSite3(byteArrayWriteSlot, byteArrayWriteKeyPart ^ byteArrayWriteKeyMask);
            Object[] args = new Object[byteArrayWriteArgCount];
            args[byteArrayWriteArgIndex] = bytes.length;
            throw new DecoderException(String.format(format, args));
        } else {
            writeVarInt(buf, bytes.length);
            buf.writeBytes(bytes);
        }
    }

    @Nullable
    public static String readStringValue(ByteBuf buf) {
        // Reads with the 32767 limit set in the static block.
        return readString(buf, defaultReadLength);
    }

    public static void writeVarInt(ByteBuf buf, int value) {
        // A value from 0 to 127 is written as its single byte, whose top bit is already clear.
        if ((value & oneByteMask) == 0) {
            buf.writeByte(value);
        } else if ((value & twoByteMask) == 0) {
            // Packs two bytes into one big-endian short: low 7 bits plus 0x80 first, then value
            // >>> 7; 300 becomes 0xAC02, written as 0xAC 0x02.
            buf.writeShort((value & shortLowBits | shortContinuation) << shortLowShift | value >>> shortHighShift);
        } else {
            // Values from 16384 upward and all negatives are handed to writeVarIntWide.
            writeVarIntWide(buf, value);
        }
    }

    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // The target is a static method of this class found through the caller's lookup, with
            // its name built from a byte array and its descriptor from a helper; asType adapts it
            // to the requested type so the type check in Linkage.site passes.
            return new MutableCallSite(caller.findStatic(ByteBufCodec.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.unshuffle("",
                    (byte) 13, 67), ByteBufCodec.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup failure is wrapped in a RuntimeException whose message includes the
            // requested name and type.
            throw new RuntimeException(MessageStrings.unmask("",
                    (byte) 13, 65) + name + SeparatorStrings.unpack("", (byte) 13, 70)
                    + type.toString(), e);
        }
    }

    private static void loadEncryptedStrings() {
        try {
            stringKeySeed = 7386588426389574570L;
            // The working key is the seed XOR a constant; key values are kept as code only.
            long key = stringKeySeed ^ 0x9b45d3be74529003L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // Splits the 64-bit key into 8 big-endian bytes: byte i is shifted to the top by i * 8
            // and then down by 56.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count 1 the loop runs once, for step 0, which fills all six pool slots.
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = HeadStrings.unfold("",
                                (byte) 52, 69);
                        encryptedStrings[1] = MessageStrings.unshuffle("",
                                (byte) 52, 67);
                        encryptedStrings[2] = DescriptorStrings.unshuffle("",
                                (byte) 52, 67);
                        encryptedStrings[3] = MiddleStrings.unpack("",
                                (byte) 52, 70);
                        encryptedStrings[4] = SharedStrings.unscramble("",
                                (byte) 52, 66);
                        encryptedStrings[5] = TailStrings.unwrap("",
                                (byte) 52, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = LeadStrings.unfold("",
                                (byte) 52, 69);
                        encryptedStrings[1] = DescriptorStrings.unscramble("",
                                (byte) 52, 66);
                        encryptedStrings[2] = PairedStrings.unscramble("",
                                (byte) 52, 66);
                        encryptedStrings[3] = PairedStrings.unpack("",
                                (byte) 52, 70);
                        encryptedStrings[4] = InnerStrings.unpack("",
                                (byte) 52, 70);
                        encryptedStrings[5] = ClosingStrings.unmask("",
                                (byte) 52, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = SharedStrings.unscramble("",
                                (byte) 52, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = ExtraStrings.unmask("",
                                (byte) 52, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow passes checked exceptions up unchanged, so the static initializer fails with
            // the original cause.
            throw rethrow(thrown);
        }
    }

    // Decrypts and caches a pooled string; looked up by name from bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The decryption key depends on the caller's long argument, so each call site passes the
        // key that matches its slot.
        long derivedKey = key ^ 0x37L ^ 0x9b45d3be74529003L;
        // Decrypts only on the first request for a slot; later calls return the cached text.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is reported as a RuntimeException
                // with a pooled message.
                throw new RuntimeException(CipherErrorStrings.unscramble("",
                        (byte) 61, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The pool entry is Base64-decoded, decrypted in one doFinal, and read as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Called from writeVarInt for values needing three to five bytes; its first two tests use the
     * same bounds as writeVarInt's.
     */
    private static void writeVarIntWide(ByteBuf buf, int value) {
        if ((value & wideOneByteMask) == 0) {
            buf.writeByte(value);
        } else if ((value & wideTwoByteMask) == 0) {
            buf.writeShort((value & wideShortLowBits | wideShortContinuation) << wideShortLowShift
                    | value >>> wideShortHighShift);
        } else if ((value & mediumMask) == 0) {
            // Three big-endian bytes: low 7 bits plus 0x80, next 7 bits plus 0x80, then value >>>
            // 14; 100000 becomes 0xA0 0x8D 0x06.
            buf.writeMedium((value & mediumLowBits | mediumLowContinuation) << mediumLowPosition
                    | (value >>> mediumMidShift & mediumMidBits | mediumMidContinuation) << mediumMidPosition
                    | value >>> mediumHighShift);
        } else if ((value & intMask) == 0) {
            // Four bytes in one big-endian int, each of the first three groups carrying 0x80, the
            // last holding value >>> 21.
            buf.writeInt((value & intLowBits | intLowContinuation) << intLowPosition
                    | (value >>> intSecondShift & intSecondBits | intSecondContinuation) << intSecondPosition
                    | (value >>> intThirdShift & intThirdBits | intThirdContinuation) << intThirdPosition
                    | value >>> intHighShift);
        } else {
            // The first four 7-bit groups, each with 0x80, go out as one int, and the top 4 bits
            // follow as a fifth byte; -1 becomes 0xFF 0xFF 0xFF 0xFF 0x0F.
            buf.writeInt((value & fiveLowBits | fiveLowContinuation) << fiveLowPosition
                    | (value >>> fiveSecondShift & fiveSecondBits | fiveSecondContinuation) << fiveSecondPosition
                    | (value >>> fiveThirdShift & fiveThirdBits | fiveThirdContinuation) << fiveThirdPosition
                    | (value >>> fiveFourthShift & fiveFourthBits | fiveFourthContinuation));
            buf.writeByte(value >>> fiveHighShift);
        }
    }

    public static void writeStringArray(ByteBuf buf, String[] array) {
        // Arrays longer than 127 are rejected before anything is written.
        if (array.length > arrayWriteLimit) {
            String format = decryptSite4(arrayWriteSlot & arrayWriteSlotMask, arrayWriteKey);
            Object[] args = new Object[arrayWriteArgCount];
            args[arrayWriteArgIndex] = array.length;
            throw new DecoderException(String.format(format, args));
        } else {
            writeVarInt(buf, array.length);

            String[] strings = array;
            int length = strings.length;
            for (int i = arrayWriteStart; i < length; i++) {
                // Each element gets the 32767 char limit; null elements become the -1 marker.
                writeString(buf, strings[i]);
            }

        }
    }

    public static void writeStringLimited(ByteBuf buf, @Nullable String string, int maxLength) {
        if (string != null) {
            // Compares chars before encoding, so a string within the limit may still encode to
            // more UTF-8 bytes than maxLength.
            if (string.length() > maxLength) {
                String format = decryptSite5(stringTooLongSlot & stringTooLongSlotMask, stringTooLongKey);
                // The message takes two arguments: maxLength at index 0 and the actual char count
                // at index 1.
                Object[] args = new Object[stringTooLongArgCount];
                args[stringTooLongMaxArg] = maxLength;
                args[stringTooLongLengthArg] = string.length();
                throw new DecoderException(String.format(format, args));
            }

            byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
            writeVarInt(buf, bytes.length);
            buf.writeBytes(bytes);
        } else {
            // -1 is written as five bytes, 0xFF 0xFF 0xFF 0xFF 0x0F.
            writeVarInt(buf, ByteBufCodec.nullStringLength);
        }

    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // The cast to T is erased, so the original throwable, checked or not, is thrown as is; the
        // return type lets callers write throw rethrow(...).
        throw (T) throwable;
    }

    private static String decryptSite0(int arg0, long arg1) {
        // Cell 0 holds this site; cell 1 holds the bootstrap handle, and cells 2 to 6 hold
        // decryptSite1 to decryptSite5.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Links on first use; a LinkageError is stored in the cell, so later calls rethrow
                // that same error instead of linking again.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long) to String, which
            // bootstrap's asType and the check in Linkage.site ensure.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            // Exceptions from decryption pass through unchanged.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Caches the bootstrap method handle in cell 1, shared by every decryptSite method.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ByteBufCodec.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are converted to the matching LinkageError before
                // being stored.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        // Matches the (Lookup, String, MethodType) to Object signature of bootstrap.
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        // The (int slot, long key) to String type each call site must have.
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSite1(int arg0, long arg1) {
        // Same linking pattern on cell 2; used by readByteArray for its size message.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite2(int arg0, long arg1) {
        // Cell 3; used by readStringArray.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite3(int arg0, long arg1) {
        // Cell 4; used by writeByteArray.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite4(int arg0, long arg1) {
        // Cell 5; used by writeStringArray.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite5(int arg0, long arg1) {
        // Cell 6; used by writeStringLimited.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily links and caches call sites, keeping either the linked value or the linkage error.
    private static final class Linkage {
        /**
         * Seven slots, matching the cell numbers used by the six decryptSite methods and
         * bootstrapHandle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored entry, so when threads race, every caller gets
            // the winner's result, which may be another thread's error or success.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A stored linkage error is rethrown on every access.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // The bootstrap result must be a CallSite whose target type equals the requested
                // MethodType in arguments[2], or linking fails.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through as they are; any other throwable is wrapped in
                // BootstrapMethodError.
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
            // A LinkageError already present as the cause is returned as is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // The default is IncompatibleClassChangeError, replaced by the specific error for
            // access, missing method or missing field.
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
            // The cause is the original exception's cause when it has one, otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Throws the argument unchanged, checked or not, since the cast to T is erased.
            throw (T) thrown;
        }
    }

}
