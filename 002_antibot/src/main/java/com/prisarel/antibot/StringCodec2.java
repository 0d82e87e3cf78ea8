/*
 * Reads and writes length-prefixed strings, string arrays and byte arrays on Netty ByteBufs, each
 * preceded by a variable-length integer. Writers check sizes against static limits before writing
 * anything, and readers decode the prefix, check it, then copy bytes. Error messages for rejected
 * sizes come from the decodeSite methods. Each links a call site once through bootstrap to method
 * a, which decrypts a Base64 text from encryptedStrings and caches it in decodedStrings. The
 * static initializer must fill both arrays before building varIntError, whose message also passes
 * through that path.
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

public class StringCodec2 {
    /**
     * The static int and long fields below are fixed at class load by bit operations and supply
     * the limits, masks, shifts, array sizes and key parts read by the methods; each field's role
     * is shown where it is read.
     */
    private static int formatArgCountTwo = Integer.reverse(1073741824);
    private static int formatIndexTwo = Integer.reverse(0);
    private static int formatIndexOne = Integer.reverse(Integer.MIN_VALUE);
    private static int nullStringMarker = -1 >>> 176 | -1 << -176;
    private static int maxStringLength = 262136 >>> 131 | 262136 << ~131 + 1;
    private static int maxArrayLength = Integer.reverse(-33554432);
    private static int formatErrorKey = (134217728 >>> 123 | 134217728 << -123) & ~0;
    private static long longKeyM = Long.reverse(6714829976102751440L);
    private static long arrayErrorLongKey = Long.reverse(-2161727821137838080L);
    private static int formatArgSizeOne = Integer.reverse(Integer.MIN_VALUE);
    private static int zeroIndex = (0 >>> 198 | 0 << -198) & ~0;
    private static int zeroStart = (0 >>> 250 | 0 << ~250 + 1) & ~0;
    private static int maxStringArrayLength = Integer.reverse(-33554432);
    private static int arrayErrorKey = Integer.reverse(1073741824);
    private static long longKeyT = Long.reverse(-4670269881889862448L);
    private static int formatArgSize = 1024 >>> 138 | 1024 << ~138 + 1;
    private static int formatIndexZero = Integer.reverse(0);
    private static int arrayLoopStart = (0 >>> 116 | 0 << ~116 + 1) & ~0;
    private static int maxByteArrayLength = (268427264 >>> 13 | 268427264 << ~13 + 1) & ~0;
    private static int intMaskY = Integer.reverse(-1073741824);
    private static int intMaskZ = Integer.reverse(-1);
    private static long longKeyAa = Long.reverse(-4670269881889862448L);
    private static int maxStringErrorLength = (262144 >>> 82 | 262144 << ~82 + 1) & ~0;
    private static int nullIndexZero = Integer.reverse(0);
    private static int maxArrayErrorLength = Integer.reverse(-131072);
    private static int maxByteArrayErrorKey = 32768 >>> 141 | 32768 << ~141 + 1;
    private static long longKeyAf = Long.reverse(-4670269881889862448L);
    private static int lengthErrorFormatSize = Integer.reverse(Integer.MIN_VALUE);
    private static int nullByteIndex = (0 >>> 62 | 0 << -62) & ~0;
    private static int varIntAccumulator = Integer.reverse(0);
    private static int varIntMaxBytes = Integer.reverse(-1610612736);
    private static int varIntLoopStart = Integer.reverse(0);
    private static int varIntPayloadMask = Integer.reverse(-33554432);
    private static int varIntShiftAm = Integer.reverse(-536870912);
    private static int varIntContinueMask = 4 >>> 27 | 4 << -27;
    private static int varIntHeaderValue = Integer.reverse(16777216);
    private static int varIntOverflowMask = (-2130706433 >>> 120 | -2130706433 << -120) & ~0;
    private static int varIntTwoByteMask = Integer.reverse(262143);
    private static int intShiftAr = 520192 >>> 140 | 520192 << ~140 + 1;
    private static int intMaskAs = (262144 >>> 11 | 262144 << -11) & ~0;
    private static int varIntShiftMid = Integer.reverse(268435456);
    private static int varIntShiftAu = Integer.reverse(-536870912);
    private static int varIntOneByteMask = 1073741792 >>> 126 | 1073741792 << -126;
    private static int varIntTwoMask = -2097025 >>> 71 | -2097025 << ~71 + 1;
    private static int intMaskAx = Integer.reverse(-33554432);
    private static int intShiftAy = 1024 >>> 35 | 1024 << -35;
    private static int intShiftAz = 8388608 >>> 148 | 8388608 << ~148 + 1;
    private static int varIntShiftHigh = Integer.reverse(-536870912);
    private static int intMaskBb = 1048064 >>> 20 | 1048064 << -20;
    private static int intMaskBc = Integer.reverse(-33554432);
    private static int intMaskBd = (67108864 >>> 243 | 67108864 << ~243 + 1) & ~0;
    private static int mediumShiftBe = 1048576 >>> 80 | 1048576 << ~80 + 1;
    private static int intMaskBf = Integer.reverse(-536870912);
    private static int intMaskBg = Integer.reverse(-33554432);
    private static int intMaskBh = 64 >>> 223 | 64 << ~223 + 1;
    private static int intShiftBi = 268435456 >>> 249 | 268435456 << ~249 + 1;
    private static int mediumShiftTop = Integer.reverse(1879048192);
    private static int varIntLimitBk = Integer.reverse(15);
    private static int intMaskBl = Integer.reverse(-33554432);
    private static int mediumMaskLow = 8388608 >>> 176 | 8388608 << -176;
    private static int intShiftBn = Integer.reverse(402653184);
    private static int intShiftMid = Integer.reverse(-536870912);
    private static int intMaskHigh = Integer.reverse(-33554432);
    private static int intMaskBq = Integer.reverse(16777216);
    private static int intShiftBr = 128 >>> 99 | 128 << ~99 + 1;
    private static int intShiftBs = -536870912 >>> 92 | -536870912 << ~92 + 1;
    private static int intMaskBt = 2080768 >>> 206 | 2080768 << ~206 + 1;
    private static int intShiftBu = 4 >>> 187 | 4 << ~187 + 1;
    private static int intShiftBv = Integer.reverse(268435456);
    private static int intShiftBw = Integer.reverse(-1476395008);
    private static int intMaskBx = 130048 >>> 74 | 130048 << ~74 + 1;
    private static int shortMaskLow = Integer.reverse(16777216);
    private static int intShiftBz = 100663296 >>> 86 | 100663296 << ~86 + 1;
    private static int intShiftCa = 117440512 >>> 184 | 117440512 << -184;
    private static int intMaskCb = 66584576 >>> 83 | 66584576 << -83;
    private static int shortShiftCc = 8388608 >>> 112 | 8388608 << -112;
    private static int intShiftCd = (1048576 >>> 48 | 1048576 << ~48 + 1) & ~0;
    private static int intShiftCe = 3584 >>> 104 | 3584 << ~104 + 1;
    private static int intMaskCf = (520192 >>> 140 | 520192 << -140) & ~0;
    private static int intMaskCg = Integer.reverse(16777216);
    private static int shortMaskHigh = (2 >>> 158 | 2 << ~158 + 1) & ~0;
    private static int intMaskCi = (21504 >>> 234 | 21504 << -234) & ~0;
    private static int intShiftCj = 2080768 >>> 46 | 2080768 << -46;
    private static int intMaskCk = (128 >>> 64 | 128 << -64) & ~0;
    private static int byteShiftCl = (1792 >>> 102 | 1792 << ~102 + 1) & ~0;
    private static int varIntMaxShift = Integer.reverse(1610612736);
    private static int encodedStringCount = Integer.reverse(1610612736);
    private static int intMaskCo = (335544320 >>> 90 | 335544320 << -90) & ~0;
    private static int intMaskAll = Integer.reverse(-1);
    private static long longKeyCq = Long.reverse(-4670269881889862448L);
    private static int defaultMaxLength = Integer.reverse(-131072);
    private static int stringErrorKey = Integer.reverse(0);
    private static long stringKeyA = Long.reverse(6714829976102751440L);
    private static long stringKeyB = Long.reverse(-2161727821137838080L);
    /**
     * Lazily filled plaintext cache used by a, indexed by slot; a null entry means that slot has
     * not been decrypted yet.
     */
    private static String[] decodedStrings;
    /**
     * Base64 ciphertexts filled by initEncryptedStrings; slot n here pairs with decodedStrings[n].
     */
    private static String[] encryptedStrings;
    /**
     * A single exception instance thrown by readVarInt on every failure, so a bad frame costs no
     * new exception and no decryption.
     */
    private static final DecoderException varIntError;
    /**
     * Assigned in initEncryptedStrings and XORed with a constant there to form the eight key
     * bytes.
     */
    private static long desKeySeed;

    /**
     * Fast path: when no bit of varIntOverflowMask is set, the value fits in one byte and is
     * written directly; when no bit of varIntTwoByteMask is set, both bytes are packed into one
     * short. Every wider value is handled by writeLongVarInt.
     */
    public static void writeVarInt(ByteBuf byteBuf, int i) {
        if ((i & varIntOverflowMask) == 0) {
            byteBuf.writeByte(i);
            return;
        }
        if ((i & varIntTwoByteMask) == 0) {
            // writeShort is big-endian, so the low group with the flag bit from intMaskAs is
            // shifted into the high half to go out first, and the remaining upper bits become the
            // second byte.
            byteBuf.writeShort((i & intShiftAr | intMaskAs) << varIntShiftMid | i >>> varIntShiftAu);
            return;
        }
        writeLongVarInt(byteBuf, i);
    }

    /**
     * Uses maxStringLength as the limit and inherits the null result readBoundedString gives for a
     * rejected prefix instead of throwing.
     */
    public static @Nullable String readString(ByteBuf byteBuf) {
        return readBoundedString(byteBuf, maxStringLength);
    }

    /**
     * The count is checked before anything is written, so an oversized array leaves the buffer
     * untouched. Otherwise the count prefix is followed by each element, each with its own prefix,
     * and null elements get the null marker from writeBoundedString.
     */
    public static void writeStringArray(ByteBuf byteBuf, String[] stringArray) {
        if (stringArray.length > maxArrayLength) {
            // The format text is fetched only on this error path, so its decryption first happens
            // when the limit is first exceeded.
            String format = decodeSite1(formatErrorKey, longKeyM ^ arrayErrorLongKey);
            Object[] args = new Object[formatArgSizeOne];
            args[zeroIndex] = stringArray.length;
            throw new DecoderException(String.format(format, args));
        }
        writeVarInt(byteBuf, stringArray.length);
        String[] stringArray2 = stringArray;
        int n = stringArray2.length;
        for (int i = zeroStart; i < n; ++i) {
            String string = stringArray2[i];
            writeString(byteBuf, string);
        }
    }

    /**
     * Applies defaultMaxLength as the character limit.
     */
    public static void writeString(ByteBuf byteBuf, @Nullable String string) {
        writeBoundedString(byteBuf, string, defaultMaxLength);
    }

    /**
     * The limit n is compared with String.length(), which counts UTF-16 chars, not encoded bytes.
     * For example, ten characters of three UTF-8 bytes each pass n = 10 but write a prefix of 30.
     * A matching readBoundedString then compares 30 with its own limit.
     */
    public static void writeBoundedString(ByteBuf byteBuf, @Nullable String string, int n) {
        if (string != null) {
            if (string.length() > n) {
                // On overflow, the message is formatted with the limit first and the actual length
                // second, and nothing is written to the buffer.
                String format = decodeSite2(stringErrorKey, stringKeyA ^ stringKeyB);
                Object[] args = new Object[formatArgCountTwo];
                args[formatIndexTwo] = n;
                args[formatIndexOne] = string.length();
                throw new DecoderException(String.format(format, args));
            }
            byte[] byArray = string.getBytes(StandardCharsets.UTF_8);
            writeVarInt(byteBuf, byArray.length);
            byteBuf.writeBytes(byArray);
            return;
        }
        // A null string is written as nullStringMarker in the length position with no bytes after
        // it.
        writeVarInt(byteBuf, nullStringMarker);
    }

    /**
     * Each byte contributes its payload bits, masked and shifted left by i * varIntShiftAm, and
     * reading stops at the first byte whose continuation bits differ from varIntHeaderValue. Bytes
     * read before a failure stay consumed.
     */
    public static int readVarInt(ByteBuf byteBuf) {
        int n = varIntAccumulator;
        // Capping the loop at readableBytes makes a prefix cut off at the end of the buffer throw
        // the shared error rather than wait for more data. The same error is thrown when the byte
        // cap is reached with the continuation bits still set.
        int n2 = Math.min(varIntMaxBytes, byteBuf.readableBytes());
        for (int i = varIntLoopStart; i < n2; ++i) {
            byte by = byteBuf.readByte();
            // The byte is signed, and masking before the shift keeps its sign extension from
            // leaking into the result.
            n |= (by & varIntPayloadMask) << i * varIntShiftAm;
            if ((by & varIntContinueMask) != varIntHeaderValue) {
                return n;
            }
        }
        throw varIntError;
    }

    /**
     * Same check-then-write order as writeStringArray: an array over maxByteArrayLength throws
     * before the prefix is written.
     */
    public static void writeByteArray(ByteBuf byteBuf, byte[] byArray) {
        if (byArray.length > maxByteArrayLength) {
            String format = decodeSite3(intMaskY & intMaskZ, longKeyAa);
            Object[] args = new Object[maxStringErrorLength];
            args[nullIndexZero] = byArray.length;
            throw new DecoderException(String.format(format, args));
        }
        writeVarInt(byteBuf, byArray.length);
        byteBuf.writeBytes(byArray);
    }

    /**
     * A negative or oversized prefix throws, but readable bytes are not checked first. If the
     * buffer holds fewer than n bytes, Netty's readBytes throws IndexOutOfBoundsException after
     * the array is allocated.
     */
    public static byte[] readByteArray(ByteBuf byteBuf) {
        int n = readVarInt(byteBuf);
        if (n < 0 || n > maxArrayErrorLength) {
            String format = decodeSite4(maxByteArrayErrorKey, longKeyAf);
            Object[] args = new Object[lengthErrorFormatSize];
            args[nullByteIndex] = n;
            throw new DecoderException(String.format(format, args));
        }
        byte[] byArray = new byte[n];
        byteBuf.readBytes(byArray);
        return byArray;
    }

    /**
     * Rejects by returning null instead of throwing. A negative prefix, one over n, or one longer
     * than the readable bytes all lead to that null.
     */
    public static @Nullable String readBoundedString(ByteBuf byteBuf, int n) {
        int n2 = StringCodec2.readVarInt(byteBuf);
        if (n2 < 0 || n2 > n || byteBuf.readableBytes() < n2) {
            // This skip only runs when the prefix exceeds n but the bytes are present, keeping the
            // reader aligned on the next field. Example: with n = 16, prefix 20 and 25 readable
            // bytes, 20 are skipped and 5 remain. With only 10 readable, nothing is skipped.
            if (n2 > 0 && byteBuf.isReadable(n2)) {
                byteBuf.skipBytes(n2);
            }
            return null;
        }
        byte[] byArray = new byte[n2];
        byteBuf.readBytes(byArray);
        // The String constructor with a Charset replaces malformed UTF-8 sequences rather than
        // throwing.
        return new String(byArray, StandardCharsets.UTF_8);
    }

    /**
     * An out-of-range count throws, but each element goes through readString, so a rejected
     * element leaves null in its slot and reading continues with the next one.
     */
    public static String[] readStringArray(ByteBuf byteBuf) {
        int n = StringCodec2.readVarInt(byteBuf);
        if (n < 0 || n > maxStringArrayLength) {
            String format = decodeSite5(arrayErrorKey, longKeyT);
            Object[] args = new Object[formatArgSize];
            args[formatIndexZero] = n;
            throw new DecoderException(String.format(format, args));
        }
        String[] stringArray = new String[n];
        for (int i = arrayLoopStart; i < n; ++i) {
            stringArray[i] = StringCodec2.readString(byteBuf);
        }
        return stringArray;
    }

    /**
     * Picks the width by testing successively wider masks: one byte, a short, a three-byte medium,
     * an int, or an int plus a trailing byte. In each multi-byte branch, the first group is placed
     * in the highest position because Netty writes big-endian, and a flag is ORed into every byte
     * but the last.
     */
    private static void writeLongVarInt(ByteBuf byteBuf, int i) {
        if ((i & varIntOneByteMask) == 0) {
            byteBuf.writeByte(i);
        } else if ((i & varIntTwoMask) == 0) {
            byteBuf.writeShort((i & intMaskAx | intShiftAy) << intShiftAz | i >>> varIntShiftHigh);
        } else if ((i & intMaskBb) == 0) {
            // writeMedium emits three bytes: the low group flagged, then the middle group flagged,
            // then the top bits.
            byteBuf.writeMedium((i & intMaskBc | intMaskBd) << mediumShiftBe | (i >>> intMaskBf & intMaskBg | intMaskBh) << intShiftBi | i >>> mediumShiftTop);
        } else if ((i & varIntLimitBk) == 0) {
            byteBuf.writeInt((i & intMaskBl | mediumMaskLow) << intShiftBn | (i >>> intShiftMid & intMaskHigh | intMaskBq) << intShiftBr | (i >>> intShiftBs & intMaskBt | intShiftBu) << intShiftBv | i >>> intShiftBw);
        } else {
            // The five-byte case puts four flagged groups into the int, and the next line writes
            // the remaining top bits as the final byte.
            byteBuf.writeInt((i & intMaskBx | shortMaskLow) << intShiftBz | (i >>> intShiftCa & intMaskCb | shortShiftCc) << intShiftCd | (i >>> intShiftCe & intMaskCf | intMaskCg) << shortMaskHigh | (i >>> intMaskCi & intShiftCj | intMaskCk));
            byteBuf.writeByte(i >>> byteShiftCl);
        }
    }

    // Found by name from bootstrap; decrypts and caches the string in the given slot.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher;
        SecretKeyFactory secretKeyFactory;
        long l2 = l ^ 0x47L ^ 0xD9BDA1048E71E8AEL;
        if (decodedStrings[n] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                // Failing to obtain the cipher or key factory is reported as a RuntimeException
                // whose message comes from MessageDecoder.
                throw new RuntimeException(MessageDecoder.restore("", (byte)47, 70));
            }
            byte[] byArray = new byte[8];
            byArray[0] = (byte) (l2 >>> 56);
            // Byte i is taken by shifting left i * 8 bits and then right 56, giving the i-th byte
            // from the top. For l2 = 0x0102030405060708 the key bytes are 01 to 08.
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte) (l2 << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            decodedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return decodedStrings[n];
    }

    /**
     * Builds a DES decryptor from desKeySeed the same way a builds its key, then fills
     * encryptedStrings from helper decoders. The loop body runs once, with n equal to 0, so the
     * case 0 branch sets slots 0 to 5.
     */
    private static void initEncryptedStrings() {
        try {
            desKeySeed = 807267186236978362L;
            long l = desKeySeed ^ 0xD9BDA1048E71E8AEL;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            byArray[0] = (byte) (l >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte) (l << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            for (int n = 0; n < 1; ++n) {
                switch (n) {
                    case 0: {
                        encryptedStrings[0] = StringDecoderD.decode("", (byte)125, 65);
                        encryptedStrings[1] = StringDecoderE.unscramble("", (byte)125, 67);
                        encryptedStrings[2] = StringDecoderD3.reveal("", (byte)125, 69);
                        encryptedStrings[3] = CipherStrings.unscramble("", (byte)125, 67);
                        encryptedStrings[4] = StringDecoder04.decode("", (byte)125, 65);
                        encryptedStrings[5] = StringDecoderA2.restore("", (byte)125, 70);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoderH2.reveal("", (byte)125, 69);
                        encryptedStrings[1] = StringDecoderH2.restore("", (byte)125, 70);
                        encryptedStrings[2] = StringDecoderE.decode("", (byte)125, 65);
                        encryptedStrings[3] = StringDecoderC.decipher("", (byte)125, 66);
                        encryptedStrings[4] = StringDecoderH.reveal("", (byte)125, 69);
                        encryptedStrings[5] = StringDecoderC2.unscramble("", (byte)125, 67);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderK.unscramble("", (byte)125, 67);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = BaseDecryptorC.decrypt("", (byte)125, 68);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        catch (Throwable throwable) {
            // Any failure is rethrown unchanged through rethrow. Escaping the static initializer,
            // a non-Error exception surfaces as ExceptionInInitializerError.
            throw rethrow(throwable);
        }
    }

    static {
        // Order matters: both arrays must exist before initEncryptedStrings fills them.
        // varIntError comes last because decodeSite0 reaches a, which reads both arrays.
        decodedStrings = new String[varIntMaxShift];
        encryptedStrings = new String[encodedStringCount];
        StringCodec2.initEncryptedStrings();
        varIntError = new CorruptedFrameException(StringCodec2.decodeSite0(intMaskCo & intMaskAll, longKeyCq));
    }

    /**
     * Finds a static method of this class by the name encoded in the byte array and the descriptor
     * from BlockDecryptor, adapts it to the requested type with asType, and wraps it in a
     * MutableCallSite. Any lookup failure is rethrown with the requested name and type in its
     * message.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(StringCodec2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(BlockDecryptor.restore("", (byte)85, 70), StringCodec2.class.getClassLoader())).asType(methodType));
        } catch (Exception exception) {
            throw new RuntimeException(ConfigStrings.decode("", (byte)85, 65) + string + StringDecoderH2.decode("", (byte)85, 65) + methodType.toString(), exception);
        }
    }

    /**
     * The cast to the type variable T is erased, so any Throwable, checked ones included, is
     * thrown without being declared. The return type lets callers write throw rethrow(...) to end
     * control flow.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * The first call links slot 0 by running the bootstrap handle with a lookup, a name and
     * stringDecodeType, then stores either the call site or the LinkageError. Later calls reuse
     * that entry, and a stored error is rethrown by get on every call.
     */
    private static String decodeSite0(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(StringCodec2.bootstrapHandle(), MethodHandles.lookup(), "", StringCodec2.stringDecodeType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the static call type to equal (int, long) String exactly, and the
            // cast and argument types here supply that match. Exceptions from the target pass
            // through unchanged.
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Caches the bootstrap method handle in slot 1. Reflective failures are turned into the
     * matching LinkageError through failure, so they are stored and rethrown like any other link
     * error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle methodHandle = lookup.findStatic(StringCodec2.class, "", StringCodec2.bootstrapType());
                callSiteLinkage = CallSiteLinkage.keep(1, methodHandle, null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteLinkage.get();
    }

    /**
     * Same shape as a standard invokedynamic bootstrap: lookup, name and method type in, call site
     * out as Object.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Matches the (int, long) signature of a, and CallSiteLinkage.site requires each linked target
     * to have exactly this type.
     */
    private static MethodType stringDecodeType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    /**
     * Same linking as decodeSite0, using slot 2. Each site keeps its own slot: slots 0 and 2 to 6
     * hold call sites, slot 1 holds the bootstrap handle, which together fill all seven entries of
     * cells.
     */
    private static String decodeSite1(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(StringCodec2.bootstrapHandle(), MethodHandles.lookup(), "", StringCodec2.stringDecodeType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same linking as decodeSite0, using slot 3; it supplies the writeBoundedString length
     * message.
     */
    private static String decodeSite2(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(StringCodec2.bootstrapHandle(), MethodHandles.lookup(), "", StringCodec2.stringDecodeType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same linking as decodeSite0, using slot 4; it supplies the writeByteArray length message.
     */
    private static String decodeSite3(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(4);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(StringCodec2.bootstrapHandle(), MethodHandles.lookup(), "", StringCodec2.stringDecodeType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same linking as decodeSite0, using slot 5; it supplies the readByteArray length message.
     */
    private static String decodeSite4(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(5);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(StringCodec2.bootstrapHandle(), MethodHandles.lookup(), "", StringCodec2.stringDecodeType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same linking as decodeSite0, using slot 6; it supplies the readStringArray count message.
     */
    private static String decodeSite5(int n, long l) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(6);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(StringCodec2.bootstrapHandle(), MethodHandles.lookup(), "", StringCodec2.stringDecodeType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteLinkage.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Holds one link outcome: either a value (call site or method handle) or the LinkageError that
     * replaced it, never consulted as both because get checks the error first.
     */
    private static final class CallSiteLinkage {
        /**
         * One entry per slot index used above; a null entry means that slot has not been linked
         * yet.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(7);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError linkageError) {
            this.value = value;
            this.error = linkageError;
        }

        /**
         * compareAndSet installs the new entry only if the slot is still empty, and the read
         * afterwards returns whatever won. Racing threads therefore all use the first stored
         * outcome, even if one of them got a different result.
         */
        static CallSiteLinkage keep(int n, Object object, LinkageError linkageError) {
            cells.compareAndSet(n, null, new CallSiteLinkage(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap handle with the given arguments, requires a CallSite, and requires
         * its target type to equal the third argument, the requested type. Errors pass through as
         * they are, and anything else becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite)object;
                if (!callSite.getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a handle that takes at least two parameters with a Lookup first, invokes it,
         * then passes the result through MethodHandles.identity of the class in the third
         * argument, which casts it to that type.
         */
        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object object = methodHandle.invokeWithArguments(objectArray);
                return MethodHandles.identity((Class)objectArray[2]).invoke(object);
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Prefers an existing LinkageError cause. Otherwise it maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to their Error counterparts, and any
         * other kind to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The new error's cause is the original cause when there is one, else the reflective
            // exception itself, so the underlying failure is kept.
            error.initCause((Throwable)(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause()));
            return error;
        }

        /**
         * Same erased-cast rethrow as the outer rethrow, letting the decodeSite methods propagate
         * a target's checked exceptions unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
