/*
 * Reads and writes length-prefixed values on Netty ByteBufs: variable-length ints, UTF-8 strings,
 * string arrays and byte arrays. Every length or count prefix goes through writeVarInt on the way
 * out and readVarInt on the way in. Readers and writers reject sizes above a limit with a
 * DecoderException whose message format comes from one of the linkSite methods. The static
 * initializer computes every limit, mask and shift, builds the string tables and creates the
 * exception for an unterminated varint, so all of it is ready before any codec method runs. Each
 * link site is resolved once and cached in a shared atomic array; a linking failure is cached too
 * and rethrown on every later call.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.CorruptedFrameException;
import io.netty.handler.codec.DecoderException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class BufferCodec4 {
    private static int pairLowMask;
    private static int zeroOffset;
    private static int byteEncodeMask;
    private static int varIntStartIndex;
    private static int varNegFirstLimit;
    private static int shortWriteShiftA;
    private static int longNameMask;
    private static int oneIndex;
    private static int intWriteShiftD;
    private static int fullMask;
    private static int writeIntShiftB;
    private static int varIntShiftBits;
    private static String[] decryptedStrings;
    private static int zeroIndex;
    private static int writeTagShift;
    private static int argCountOne;
    private static int zeroIndex2;
    private static int errorSiteCode;
    private static String[] encryptedStrings;
    private static int varOneLimit;
    private static int zeroIndexA;
    private static int writeIntHighMask;
    private static int writeIntTopMask;
    private static int mediumMaskB;
    private static int mediumShiftB;
    private static int writeMediumLimit;
    private static int writeShortShiftB;
    private static int mediumShiftC;
    private static int writeShortLowMask;
    private static long errorSiteKeyB;
    private static int writeTopMask2;
    private static int intShiftBase;
    private static int maxStringArrayLength;
    private static int writeShortMaskD;
    private static int mediumMaskC;
    private static long cipherKeySeed;
    private static int writeIntLimit;
    private static int writeIntMaskE;
    private static int nullStringLength;
    private static int shortWriteBaseA;
    private static int defaultStringLimit;
    private static int varMaskFirst;
    private static int writeIntShiftC;
    private static int writeIntLowBase;
    private static int writeIntMaskBase;
    private static int maxStringLength;
    private static int varIntContinueMask;
    private static int writeIntTopMaskB;
    private static int allBitsMask;
    private static int decryptSiteLength;
    private static int writeMaskBase;
    private static long longKeyB;
    private static int writeIntShiftE;
    private static int varIntSeed;
    private static int writeIntTopShift;
    private static int maxErrorArgs;
    private static int writeShortShiftA;
    private static int writeIntShiftD;
    private static int zeroKeyMask;
    private static long longKeyC;
    private static int writeIntMaskD;
    private static int varIntMaxBytes;
    private static long longKeyD;
    private static int writeLimitB;
    private static int writeIntShiftF;
    private static int writeMediumMaskD;
    private static int formatArgCount;
    private static int writeIntShiftG;
    private static int writeShortMaskC;
    private static long decryptKeyC;
    private static int formatArgCount2;
    private static int maxIntLimit2;
    private static int writeLongShift;
    private static int maxByteArrayLimit;
    private static int zeroIndexC;
    private static long errorSiteKeyA;
    private static int varIntValueMask;
    private static int writeSizeA;
    private static int varInt1ByteMask;
    private static DecoderException tooLongVarIntException;
    private static int maxStringTooLong;
    private static int maxMaskB;
    private static int varIntZeroLimit;
    private static int writeIntMaskF;
    private static int formatArgCount3;
    private static int writeTopConst;
    private static int writeMediumBaseC;
    private static int writeShortMaskB;

    // The codec constants live on VarIntReader and are computed here.
    static {
        // Each constant is computed by Integer.reverse, Long.reverse, or a pair x >>> n | x << -n,
        // which is a rotate right by n mod 32; ~n + 1 is the same as -n in two's complement. To
        // change a limit, pick a new literal so that the expression gives the value you want, and
        // remember that each method reading the field picks up the change.
        VarIntReader.maxStringLength = Integer.reverse(-131072);
        VarIntReader.zeroKeyMask = Integer.reverse(0);
        VarIntReader.allBitsMask = Integer.reverse(-1);
        VarIntReader.decryptKeyA = Long.reverse(-4456493743556242766L);
        VarIntReader.argCountOne = 1048576 >>> 19 | 1048576 << ~19 + 1;
        VarIntReader.zeroIndexA = Integer.reverse(0);
        VarIntReader.oneIndex = (32 >>> 165 | 32 << ~165 + 1) & ~0;
        VarIntReader.nullStringLength = Integer.reverse(-1);
        VarIntReader.defaultStringLimit = Integer.reverse(-131072);
        VarIntReader.maxStringArrayLength = 254 >>> 161 | 254 << ~161 + 1;
        VarIntReader.maxIntLimit2 = 8388608 >>> 215 | 8388608 << -215;
        VarIntReader.maxMaskB = Integer.reverse(-1);
        VarIntReader.longKeyD = Long.reverse(-4456493743556242766L);
        VarIntReader.formatArgCount3 = 131072 >>> 145 | 131072 << -145;
        VarIntReader.zeroIndexC = Integer.reverse(0);
        VarIntReader.loopStartZero = Integer.reverse(0);
        VarIntReader.maxStringTooLong = Integer.reverse(-33554432);
        VarIntReader.writeLimitB = Integer.reverse(1073741824);
        VarIntReader.fullMask = Integer.reverse(-1);
        VarIntReader.errorSiteKeyB = Long.reverse(-4456493743556242766L);
        VarIntReader.formatArgCount2 = (4 >>> 194 | 4 << ~194 + 1) & ~0;
        VarIntReader.zeroIndex2 = (0 >>> 0 | 0 << -0) & ~0;
        VarIntReader.zeroOffset = (0 >>> 54 | 0 << ~54 + 1) & ~0;
        VarIntReader.maxByteArrayLimit = Integer.reverse(-131072);
        VarIntReader.longNameMask = Integer.reverse(-1073741824);
        VarIntReader.longKeyB = Long.reverse(-4456493743556242766L);
        VarIntReader.maxErrorArgs = Integer.reverse(Integer.MIN_VALUE);
        VarIntReader.zeroIndexB = Integer.reverse(0);
        VarIntReader.maxByteArrayLength = Integer.reverse(-131072);
        VarIntReader.errorSiteCode = Integer.reverse(536870912);
        VarIntReader.errorSiteKeyA = Long.reverse(-3880032991252819278L);
        VarIntReader.longKeyC = Long.reverse(576460752303423488L);
        VarIntReader.formatArgCount = (65536 >>> 112 | 65536 << -112) & ~0;
        VarIntReader.zeroIndex = Integer.reverse(0);
        VarIntReader.varIntSeed = 0 >>> 31 | 0 << ~31 + 1;
        VarIntReader.varIntMaxBytes = Integer.reverse(-1610612736);
        VarIntReader.varIntStartIndex = Integer.reverse(0);
        VarIntReader.varIntValueMask = Integer.reverse(-33554432);
        VarIntReader.varIntShiftBits = Integer.reverse(-536870912);
        VarIntReader.varIntContinueMask = Integer.reverse(16777216);
        VarIntReader.varIntContinueValue = Integer.reverse(16777216);
        VarIntReader.varIntZeroLimit = Integer.reverse(33554431);
        VarIntReader.varNegFirstLimit = Integer.reverse(262143);
        VarIntReader.varMaskFirst = Integer.reverse(-33554432);
        VarIntReader.varOneLimit = Integer.reverse(16777216);
        VarIntReader.writeShortShiftA = Integer.reverse(268435456);
        VarIntReader.writeShortMaskB = Integer.reverse(-536870912);
        VarIntReader.varInt1ByteMask = Integer.reverse(33554431);
        VarIntReader.varInt2ByteMask = Integer.reverse(262143);
        VarIntReader.writeShortMaskD = 508 >>> 34 | 508 << ~34 + 1;
        VarIntReader.shortWriteBaseA = Integer.reverse(16777216);
        VarIntReader.writeShortMaskC = (4 >>> 255 | 4 << -255) & ~0;
        VarIntReader.writeIntShiftC = Integer.reverse(-536870912);
        VarIntReader.writeMediumLimit = (536608768 >>> 125 | 536608768 << ~125 + 1) & ~0;
        VarIntReader.byteEncodeMask = (16256 >>> 71 | 16256 << -71) & ~0;
        VarIntReader.writeMediumBaseC = 134217728 >>> 180 | 134217728 << ~180 + 1;
        VarIntReader.mediumShiftA = 32768 >>> 75 | 32768 << ~75 + 1;
        VarIntReader.mediumShiftC = 3670016 >>> 179 | 3670016 << -179;
        VarIntReader.mediumMaskC = Integer.reverse(-33554432);
        VarIntReader.mediumMaskB = 4194304 >>> 239 | 4194304 << ~239 + 1;
        VarIntReader.mediumShiftB = 512 >>> 134 | 512 << ~134 + 1;
        VarIntReader.writeIntHighMask = Integer.reverse(1879048192);
        VarIntReader.writeIntLimit = Integer.reverse(15);
        VarIntReader.writeIntMaskF = 1040384 >>> 109 | 1040384 << ~109 + 1;
        VarIntReader.writeIntMaskBase = (256 >>> 97 | 256 << ~97 + 1) & ~0;
        VarIntReader.writeIntShiftG = 805306368 >>> 153 | 805306368 << ~153 + 1;
        VarIntReader.writeIntShiftD = Integer.reverse(-536870912);
        VarIntReader.writeIntMaskD = Integer.reverse(-33554432);
        VarIntReader.writeIntShiftB = Integer.reverse(16777216);
        VarIntReader.writeIntShiftF = Integer.reverse(134217728);
        VarIntReader.writeIntShiftE = Integer.reverse(1879048192);
        VarIntReader.writeShortShiftB = 8323072 >>> 16 | 8323072 << -16;
        VarIntReader.writeIntLowBase = Integer.reverse(16777216);
        VarIntReader.intShiftBase = 8 >>> 0 | 8 << -0;
        VarIntReader.intWriteShiftD = Integer.reverse(-1476395008);
        VarIntReader.writeMaskA = Integer.reverse(-33554432);
        VarIntReader.writeMaskBase = (4194304 >>> 143 | 4194304 << -143) & ~0;
        VarIntReader.writeMediumMaskD = (384 >>> 132 | 384 << -132) & ~0;
        VarIntReader.shortWriteShiftA = Integer.reverse(-536870912);
        VarIntReader.writeTopMask2 = (1016 >>> 195 | 1016 << ~195 + 1) & ~0;
        VarIntReader.writeTopConst = Integer.reverse(16777216);
        VarIntReader.writeMediumShiftE = 536870912 >>> 121 | 536870912 << ~121 + 1;
        VarIntReader.writeIntTopMask = Integer.reverse(1879048192);
        VarIntReader.writeShortLowMask = 508 >>> 34 | 508 << -34;
        VarIntReader.pairLowMask = Integer.reverse(16777216);
        VarIntReader.writeTagShift = 536870912 >>> 186 | 536870912 << -186;
        VarIntReader.writeIntMaskE = (1376256 >>> 112 | 1376256 << -112) & ~0;
        VarIntReader.writeIntTopMaskB = Integer.reverse(-33554432);
        VarIntReader.writeIntMaskG = Integer.reverse(16777216);
        VarIntReader.writeLongShift = Integer.reverse(939524096);
        VarIntReader.writeSizeA = Integer.reverse(1610612736);
        VarIntReader.writeIntTopShift = Integer.reverse(1610612736);
        VarIntReader.decryptSiteLength = (-2147483646 >>> 31 | -2147483646 << ~31 + 1) & ~0;
        VarIntReader.decryptKeyC = Long.reverse(-4456493743556242766L);
        // Both string arrays must be allocated, with their sizes taken from constants set just
        // above, before decryptStringTable runs. Moving these lines after that call would leave
        // the tables null while they are filled.
        VarIntReader.decryptedStrings = new String[VarIntReader.writeSizeA];
        VarIntReader.encryptedStrings = new String[VarIntReader.writeIntTopShift];
        VarIntReader.decryptStringTable();
        // Built once here and rethrown by readVarInt, so every throw carries the stack trace from
        // class initialization, not from the failing read. It is created last, after the tables
        // and all constants it depends on are in place.
        VarIntReader.tooLongVarIntException = new CorruptedFrameException(linkSite0(VarIntReader.decryptSiteLength, VarIntReader.decryptKeyC));
    }

    /**
     * A null string is written as the null-length marker alone, with no bytes after it. The limit
     * is checked against s.length(), which counts UTF-16 chars, before encoding. The UTF-8 byte
     * count written as the prefix can therefore be larger than limit: a string of limit chars that
     * each take three UTF-8 bytes passes the check.
     */
    public static void writeLimitedString(ByteBuf buf, @Nullable String s, int limit) {
        if (s != null) {
            if (s.length() > limit) {
                // The format text is fetched only when the check fails, so the link site is
                // resolved on the first oversized string, not at class load.
                String format = linkSite1(VarIntReader.zeroKeyMask & VarIntReader.allBitsMask, VarIntReader.decryptKeyA);
                // The limit and the actual length go into separate slots of the format arguments.
                // A format string that does not use both slots just ignores the extra one.
                Object[] args = new Object[VarIntReader.argCountOne];
                args[VarIntReader.zeroIndexA] = limit;
                args[VarIntReader.oneIndex] = s.length();
                throw new DecoderException(String.format(format, args));
            } else {
                // The length prefix is the UTF-8 byte count, not the char count, so a reader must
                // read exactly that many bytes back.
                byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
                VarIntReader.writeVarInt(buf, bytes.length);
                buf.writeBytes(bytes);
            }
        } else {
            VarIntReader.writeVarInt(buf, VarIntReader.nullStringLength);
        }
    }

    /**
     * Reads a varint length, then exactly that many bytes. A length above the maximum raises
     * DecoderException before any allocation, which bounds memory use for untrusted input. A
     * negative length passes that check, and new byte[i] then throws NegativeArraySizeException.
     */
    public static byte[] readByteArray(ByteBuf buf) {
        int i = VarIntReader.readVarInt(buf);
        if (i > VarIntReader.maxByteArrayLength) {
            String format = linkSite2(VarIntReader.errorSiteCode, VarIntReader.errorSiteKeyA ^ VarIntReader.longKeyC);
            Object[] args = new Object[VarIntReader.formatArgCount];
            args[VarIntReader.zeroIndex] = i;
            throw new DecoderException(String.format(format, args));
        } else {
            byte[] bytes = new byte[i];
            // ByteBuf.readBytes throws IndexOutOfBoundsException when fewer than i bytes are
            // readable. The reader index has already moved past the varint prefix by then.
            buf.readBytes(bytes);
            return bytes;
        }
    }

    /**
     * Picks the shortest form by testing the value against masks in order of growing size: one
     * byte, a short, a medium of three bytes, an int, and finally an int plus one extra byte. Each
     * test asks whether the value has no bits outside the range the form can hold, so checking the
     * smaller forms first is what keeps the output minimal. In the multi-byte forms, each earlier
     * group is masked, has a constant OR'd in, and is shifted into its byte position; the last
     * group is the value's top bits shifted down.
     */
    private static void writeVarIntLong(ByteBuf buf, int value) {
        if ((value & VarIntReader.varInt1ByteMask) == 0) {
            buf.writeByte(value);
        } else if ((value & VarIntReader.varInt2ByteMask) == 0) {
            // Two-byte form: the low group is masked, merged with its constant and shifted into
            // the high byte; the remaining high bits fill the low byte of the short.
            buf.writeShort((value & VarIntReader.writeShortMaskD | VarIntReader.shortWriteBaseA) << VarIntReader.writeShortMaskC | value >>> VarIntReader.writeIntShiftC);
        } else if ((value & VarIntReader.writeMediumLimit) == 0) {
            // Three-byte form: three groups are laid out from the most significant byte down, the
            // lowest bits of the value first on the wire.
            buf.writeMedium((value & VarIntReader.byteEncodeMask | VarIntReader.writeMediumBaseC) << VarIntReader.mediumShiftA | ((value >>> VarIntReader.mediumShiftC & VarIntReader.mediumMaskC) | VarIntReader.mediumMaskB) << VarIntReader.mediumShiftB | value >>> VarIntReader.writeIntHighMask);
        } else if ((value & VarIntReader.writeIntLimit) == 0) {
            // Four-byte form, built the same way with one more group; each group is shifted into
            // its own byte of the int.
            buf.writeInt(((value & VarIntReader.writeIntMaskF) | VarIntReader.writeIntMaskBase) << VarIntReader.writeIntShiftG | (((value >>> VarIntReader.writeIntShiftD) & VarIntReader.writeIntMaskD) | VarIntReader.writeIntShiftB) << VarIntReader.writeIntShiftF | ((value >>> VarIntReader.writeIntShiftE & VarIntReader.writeShortShiftB) | VarIntReader.writeIntLowBase) << VarIntReader.intShiftBase | value >>> VarIntReader.intWriteShiftD);
        } else {
            // Five-byte form: four groups go out in one writeInt, and the value's top bits follow
            // as a separate byte on the next line. This branch is the fallback, so any value not
            // caught above lands here, including every negative int.
            buf.writeInt(((value & VarIntReader.writeMaskA) | VarIntReader.writeMaskBase) << VarIntReader.writeMediumMaskD | ((value >>> VarIntReader.shortWriteShiftA & VarIntReader.writeTopMask2) | VarIntReader.writeTopConst) << VarIntReader.writeMediumShiftE | ((value >>> VarIntReader.writeIntTopMask & VarIntReader.writeShortLowMask) | VarIntReader.pairLowMask) << VarIntReader.writeTagShift | (value >>> VarIntReader.writeIntMaskE & VarIntReader.writeIntTopMaskB) | VarIntReader.writeIntMaskG);
            buf.writeByte(value >>> VarIntReader.writeLongShift);
        }
    }

    // One and two byte forms are written here, longer ones by writeVarIntLong.
    public static void writeVarInt(ByteBuf buf, int value) {
        // writeByte keeps only the low eight bits, so this path is correct only because the mask
        // test has already ruled out higher bits.
        if ((value & VarIntReader.varIntZeroLimit) == 0) {
            buf.writeByte(value);
        } else if ((value & VarIntReader.varNegFirstLimit) == 0) {
            // Same packing as the two-byte case in writeVarIntLong, with its own constants. Both
            // must stay in step, or the two methods would encode one value two different ways.
            buf.writeShort((value & VarIntReader.varMaskFirst | VarIntReader.varOneLimit) << VarIntReader.writeShortShiftA | value >>> VarIntReader.writeShortMaskB);
        } else  {
            VarIntReader.writeVarIntLong(buf, value);
        }
    }

    /**
     * Fills the encrypted-string table with text from the decoder helpers and prepares a DES
     * cipher. The 64-bit key is split big-endian into eight bytes for DESKeySpec.
     */
    private static void initTextTables() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        VarIntReader.cipherKeySeed = 5569310054481060947L;

        int count = 1;

        long key = VarIntReader.cipherKeySeed ^ 0xa2edb868bfd9b6bbL;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        byte[] bytes = new byte[8];
        // bytes[0] takes the top byte. For i from 1 to 7, shifting left by 8*i and then unsigned
        // right by 56 isolates the i-th byte from the top. For a key 0x0102030405060708 the array
        // comes out as 01 02 03 04 05 06 07 08.
        bytes[0] = (byte)(key >>> 56);
        for(int i = 1; i < 8; ++i) {
            bytes[i] = (byte)(key << (i * 8) >>> 56);
        }
        // Mode 2 is Cipher.DECRYPT_MODE.
        cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(bytes)),
                new IvParameterSpec(new byte[8]));

        // The loop index chooses which group of table slots to fill. With count fixed at one, only
        // the case 0 group runs; cases 1, 2 and 4 overwrite the same low slots and would run only
        // if count were raised.
        for(int i = 0; i < count; ++i) {
            switch (i) {
                case 0: {
                    VarIntReader.encryptedStrings[0] = TextDecoder.decode("", (byte) 43, 65);
                    VarIntReader.encryptedStrings[1] = StringUnmasker.unscramble("", (byte) 43, 67);
                    VarIntReader.encryptedStrings[2] = LiteralDecoder.unmask("", (byte) 43, 66);
                    VarIntReader.encryptedStrings[3] = ConstantDecoder.decode("", (byte) 43, 65);
                    VarIntReader.encryptedStrings[4] = MessageDecoder.unmask("", (byte) 43, 66);
                    VarIntReader.encryptedStrings[5] = KeyStringDecoder.decipher("", (byte) 43, 68);
                    break;
                }
                case 1: {
                    VarIntReader.encryptedStrings[0] = TableDecoder.translate("", (byte) 43, 69);
                    VarIntReader.encryptedStrings[1] = CharDecoder.decode("", (byte) 43, 65);
                    VarIntReader.encryptedStrings[2] = ByteStringDecoder.decipher("", (byte) 43, 68);
                    VarIntReader.encryptedStrings[3] = TableDecoder.unmask("", (byte) 43, 66);
                    VarIntReader.encryptedStrings[4] = SymbolDecoder.decipher("", (byte) 43, 68);
                    VarIntReader.encryptedStrings[5] = NameDecoder.unscramble("", (byte) 43, 67);
                    break;
                }
                case 2: {
                    VarIntReader.encryptedStrings[0] = LabelDecoder.translate("", (byte) 43, 69);
                    break;
                }
                case 4: {
                    VarIntReader.encryptedStrings[0] = MessageDecoder.unscramble("", (byte) 43, 67);
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * May return null, because the string reader maps the null-length marker back to null. The
     * default limit applied here is a separate constant from the one writeString uses.
     */
    @Nullable
    public static String readString(ByteBuf buf) {
        return VarIntReader.readStringWithLimit(buf, VarIntReader.defaultStringLimit);
    }

    /**
     * Reads a varint element count and then that many strings through readString, so elements may
     * be null. A count above the limit raises DecoderException before the array is allocated; a
     * negative count passes the check and throws NegativeArraySizeException at the allocation.
     */
    public static String[] readStringArray(ByteBuf buf) {
        int i = VarIntReader.readVarInt(buf);
        if (i > VarIntReader.maxStringTooLong) {
            String format = linkSite3(VarIntReader.writeLimitB & VarIntReader.fullMask, VarIntReader.errorSiteKeyB);
            Object[] args = new Object[VarIntReader.formatArgCount2];
            args[VarIntReader.zeroIndex2] = i;
            throw new DecoderException(String.format(format, args));
        } else {
            String[] strings = new String[i];
            // The loop starts at a constant index; if that index were set above zero, the leading
            // elements would stay null.
            for(int j = VarIntReader.zeroOffset; j < i; ++j) {
                strings[j] = VarIntReader.readString(buf);
            }
            return strings;
        }
    }

    /**
     * Writes the element count as a varint, then each element through writeNullableString, so null
     * elements are allowed and become null markers. A null array throws NullPointerException at
     * strings.length. Going over the limit throws DecoderException on the write side too, before
     * anything is written, so the buffer is left untouched.
     */
    public static void writeStringArray(ByteBuf buf, String[] strings) {
        if (strings.length > VarIntReader.maxStringArrayLength) {
            String format = linkSite4(VarIntReader.maxIntLimit2 & VarIntReader.maxMaskB, VarIntReader.longKeyD);
            Object[] args = new Object[VarIntReader.formatArgCount3];
            args[VarIntReader.zeroIndexC] = strings.length;
            throw new DecoderException(String.format(format, args));
        } else {
            VarIntReader.writeVarInt(buf, strings.length);
            String[] array = strings;
            int length = array.length;
            for(int index = VarIntReader.loopStartZero; index < length; ++index) {
                VarIntReader.writeNullableString(buf, array[index]);
            }
        }
    }

    /**
     * Throws DecoderException before writing if the array is longer than the limit, so nothing
     * partial reaches the buffer. Otherwise it writes the length prefix followed by the raw bytes,
     * which readByteArray reads back in the same order.
     */
    public static void writeByteArray(ByteBuf buf, byte[] array) {
        if (array.length > VarIntReader.maxByteArrayLimit) {
            String format = linkSite5(VarIntReader.longNameMask, VarIntReader.longKeyB);
            Object[] args = new Object[VarIntReader.maxErrorArgs];
            args[VarIntReader.zeroIndexB] = array.length;
            throw new DecoderException(String.format(format, args));
        } else {
            VarIntReader.writeVarInt(buf, array.length);
            buf.writeBytes(array);
        }
    }

    /**
     * Builds the result from up to varIntMaxBytes bytes, never reading past the readable bytes.
     * Byte k contributes its masked value bits shifted left by k times the group width, and
     * reading stops at the first byte whose continuation bits do not match the continue value. On
     * an empty buffer the loop never runs and the exception is thrown at once.
     */
    public static int readVarInt(ByteBuf buf) {
        int i = VarIntReader.varIntSeed;
        int j = Math.min(VarIntReader.varIntMaxBytes, buf.readableBytes());
        for(int k = VarIntReader.varIntStartIndex; k < j; ++k) {
            // The byte is signed and is sign-extended to int before masking, so the mask alone
            // decides which bits survive.
            byte current = buf.readByte();

            i |= (current & VarIntReader.varIntValueMask) << k * VarIntReader.varIntShiftBits;
            if ((current & VarIntReader.varIntContinueMask) != VarIntReader.varIntContinueValue) {
                return i;
            }
        }
        // Reached when the byte limit or the readable bytes run out before a terminating byte
        // arrives. The bytes read so far stay consumed, so the reader index is not rewound.
        throw VarIntReader.tooLongVarIntException;
    }

    /**
     * Uses maxStringLength, a separate constant from readString's default limit.
     */
    public static void writeString(ByteBuf buf, @Nullable String string) {
        VarIntReader.writeString(buf, string, VarIntReader.maxStringLength);
    }

    /**
     * Caches one link result per slot of a seven-cell atomic array. Slot 1 holds the bootstrap
     * method handle; slots 0 and 2 to 6 hold the call sites of linkSite0 to linkSite5. Each entry
     * stores either the linked object or the LinkageError raised while linking, never both, since
     * every caller passes null for one of them.
     */
    private static final class LinkSiteCache {
        static final AtomicReferenceArray<LinkSiteCache> cells = new AtomicReferenceArray<>(7);

        final Object obj;
        final LinkageError linkageError;

        LinkSiteCache(Object obj, LinkageError linkageError) {
            this.obj = obj;
            this.linkageError = linkageError;
        }

        /**
         * compareAndSet only installs the entry when the cell is still empty, and the method
         * returns whatever the cell holds afterwards. When two threads race, both therefore use
         * the first entry stored, and the loser's fresh entry is dropped.
         */
        static LinkSiteCache encode(int index, Object obj, LinkageError linkageError) {
            LinkSiteCache entry = new LinkSiteCache(obj, linkageError);
            cells.compareAndSet(index, null, entry);
            return cells.get(index);
        }

        /**
         * Rethrows the stored LinkageError on every call, so a site that failed once keeps failing
         * the same way instead of trying to link again.
         */
        Object decode() {
            if (linkageError != null) {
                throw linkageError;
            }
            return obj;
        }

        /**
         * Runs a bootstrap handle and checks that it returned a CallSite whose target type equals
         * the expected MethodType in args[2]. An Error passes through unchanged; any other
         * Throwable is wrapped in BootstrapMethodError, which is itself a LinkageError and so can
         * be cached by the callers.
         */
        static Object linkSite2_call(MethodHandle methodHandle, Object... args) {
            try {
                Object result = methodHandle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();

                MethodHandle target = ((CallSite) result).getTarget();
                Object expectedType = args[2];
                if (!target.type().equals(expectedType)) throw new WrongMethodTypeException();

                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * The unchecked cast to T lets any Throwable, including a checked one, leave a method that
         * does not declare it. The declared RuntimeException return type lets callers write throw
         * in front of the call to satisfy the compiler; the method never returns normally.
         */
        static <T extends Throwable> RuntimeException $rethrow$(Throwable throwable) throws T {
            throw (T) throwable;
        }

        /**
         * Requires the handle to take at least two parameters with a Lookup first, and throws
         * BootstrapMethodError otherwise. The result is passed through an identity handle of the
         * type named by args[2], so a mismatched result type fails here.
         */
        static Object linkSite2_invoke(MethodHandle methodHandle, Object... args) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(methodHandle.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Turns a reflective lookup failure into the matching LinkageError so it can be cached and
         * rethrown. A cause that is already a LinkageError is returned as is. Otherwise
         * IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError.
         */
        static LinkageError fillErrorReasons(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError le = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());

            if (reflectiveOperationException instanceof IllegalAccessException) {
                le = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                le = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                le = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The chained cause is the original cause when there is one, otherwise the exception
            // itself, so the root failure stays visible in the stack trace.
            le.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return le;
        }
    }

    /**
     * Looks up the static bootstrap method on VarIntReader with type (Lookup, String, MethodType)
     * returning Object, and caches the result in cell 1. It is shared by all six link sites, so a
     * failure here caches an error in cell 1 and makes every later link attempt rethrow it.
     */
    private static MethodHandle bootstrapHandle() {
        LinkSiteCache linkSite = LinkSiteCache.cells.get(1);
        if (linkSite == null) try {
            MethodHandles.Lookup l = MethodHandles.lookup();
            linkSite = LinkSiteCache.encode(1, l.findStatic(VarIntReader.class, "", bootstrapSiteMethodType()), null);
        } catch (ReflectiveOperationException error) {
            linkSite = LinkSiteCache.encode(1, null, LinkSiteCache.fillErrorReasons(error));
        } catch (LinkageError error) {
            linkSite = LinkSiteCache.encode(1, null, error);
        }
        return (MethodHandle) linkSite.decode();
    }

    private static MethodType bootstrapSiteMethodType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }
    /**
     * Each link site's target takes an int index and a long key and returns the message String.
     */
    private static MethodType decryptMethodType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Resolves its call site once into cell 0, then invokes the target with the index and key.
     * This site supplies the message of the prebuilt varint exception during class initialization,
     * so a failure to link it surfaces as a class initialization error.
     */
    private static String linkSite0(int index, long key) {
        LinkSiteCache linkSite = LinkSiteCache.cells.get(0);

        if (linkSite == null) {
            try {
                linkSite = LinkSiteCache.encode(0, LinkSiteCache.linkSite2_call(bootstrapHandle(), MethodHandles.lookup(), "", decryptMethodType()), null);
            } catch (LinkageError error) {
                linkSite = LinkSiteCache.encode(0, null, error);
            }
        }
        // invokeExact needs the static types int, long and a String cast to match the target type
        // exactly; changing either argument's declared type would throw WrongMethodTypeException.
        try { return (String) ((CallSite) linkSite.decode()).getTarget().invokeExact(index, key); }
        catch (Throwable thrown) {
            throw LinkSiteCache.$rethrow$(thrown);
        }
    }

    /**
     * Same pattern as linkSite0 but cached in cell 2; it supplies the format for an oversized
     * string in writeLimitedString.
     */
    private static String linkSite1(int index, long key) {
        LinkSiteCache linkSite = LinkSiteCache.cells.get(2);

        if (linkSite == null) {
            try {
                linkSite = LinkSiteCache.encode(2, LinkSiteCache.linkSite2_call(bootstrapHandle(), MethodHandles.lookup(), "", decryptMethodType()), null);
            } catch (LinkageError e) {
                linkSite = LinkSiteCache.encode(2, null, e);
            }
        }
        try {return (String) ((CallSite) linkSite.decode()).getTarget().invokeExact(index, key); }
        catch (Throwable thrown) {
            throw LinkSiteCache.$rethrow$(thrown);
        }
    }

    /**
     * Cached in cell 3; supplies the format for an oversized length in readByteArray.
     */
    private static String linkSite2(int index, long key) {
        LinkSiteCache linkSite = LinkSiteCache.cells.get(3);

        if (linkSite == null) {
            try { linkSite = LinkSiteCache.encode(3, LinkSiteCache.linkSite2_call(bootstrapHandle(), MethodHandles.lookup(), "", decryptMethodType()), null); }
            catch (LinkageError error) {
                linkSite = LinkSiteCache.encode(3, null, error);
            }
        }
        try {return (String) ((CallSite) linkSite.decode()).getTarget().invokeExact(index, key); }
        catch (Throwable thrown) {
            throw LinkSiteCache.$rethrow$(thrown);
        }
    }

    /**
     * Cached in cell 4; supplies the format for an oversized count in readStringArray.
     */
    private static String linkSite3(int index, long key) {
        LinkSiteCache linkSite = LinkSiteCache.cells.get(4);

        if (linkSite == null) {
            try {
                linkSite = LinkSiteCache.encode(4, LinkSiteCache.linkSite2_call(bootstrapHandle(), MethodHandles.lookup(), "", decryptMethodType()), null);
            } catch (LinkageError error) {
                linkSite = LinkSiteCache.encode(4, null, error);
            }
        }
        try {return (String) ((CallSite) linkSite.decode()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkSiteCache.$rethrow$(thrown);
        }
    }

    /**
     * Cached in cell 5; supplies the format for too many elements in writeStringArray.
     */
    private static String linkSite4(int index, long key) {
        LinkSiteCache linkSite = LinkSiteCache.cells.get(5);

        if (linkSite == null) {
            try {
                linkSite = LinkSiteCache.encode(5, LinkSiteCache.linkSite2_call(bootstrapHandle(), MethodHandles.lookup(), "", decryptMethodType()), null);
            } catch (LinkageError error) {
                linkSite = LinkSiteCache.encode(5, null, error);
            }
        }
        try { return (String) ((CallSite) linkSite.decode()).getTarget().invokeExact(index, key); }
        catch (Throwable thrown) {
            throw LinkSiteCache.$rethrow$(thrown);
        }
    }

    /**
     * Cached in cell 6; supplies the format for an oversized array in writeByteArray. Each of the
     * six sites needs its own cell, since sharing one would return another site's cached target.
     */
    private static String linkSite5(int index, long key) {
        LinkSiteCache linkSite = LinkSiteCache.cells.get(6);

        if (linkSite == null) {
            try {
                linkSite = LinkSiteCache.encode(6, LinkSiteCache.linkSite2_call(bootstrapHandle(), MethodHandles.lookup(), "", decryptMethodType()), null);
            } catch (LinkageError error) {
                linkSite = LinkSiteCache.encode(6, null, error);
            }
        }
        try { return (String) ((CallSite) linkSite.decode()).getTarget().invokeExact(index, key); }
        catch (Throwable thrown) {
            throw LinkSiteCache.$rethrow$(thrown);
        }
    }
}
