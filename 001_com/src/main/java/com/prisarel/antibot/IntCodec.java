/*
 * Reads and writes length-prefixed data on Netty ByteBufs: 7-bit variable-length ints (varints),
 * UTF-8 strings, raw byte arrays and NbtTag trees. Every writer that needs a length prefix calls
 * writeVarInt, which writes one- and two-byte values itself and hands larger or negative values to
 * writeVarLong. On the read side, readString uses readVarInt, which throws on a bad prefix, while
 * readStringOrNull uses readVarIntBounded, which returns -1, and it returns null instead of
 * throwing. Error message texts come from a table of Base64 ciphertexts that the static
 * initializer fills. The stringSite methods link a call site once per slot through bootstrapMethod
 * and keep the result, or the linkage failure, in LinkageCell slots.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import com.prisarel.antibot.captcha.nbt.NbtTag;

public abstract class IntCodec {

    /**
     * ANDed with zeroFlag to form the key that readString passes to stringSite4, so that key is 0
     * & -1 = 0.
     */
    private static int allBitsMask = -1;
    private static int varintValueInit = 0;
    private static int varintIndexStart = 0;
    /**
     * Used by readVarIntBounded: each byte gives its low seven bits (mask 127), shifted left by
     * seven times its index, and bit 128 means another byte follows.
     */
    private static int varintPayloadMask = 127;
    private static int varintShiftStep = 7;
    private static int varintContinueMaskA = 128;
    private static int varintContinueValue = 128;
    private static int varintFailResult = -1;
    private static int varintAccumInit = 0;
    /**
     * Used by readVarInt: five 7-bit groups (35 bits) are enough for a 32-bit int, so a sixth
     * continuation byte is never read and the prefix counts as corrupt.
     */
    private static int varintMaxBytes = 5;
    private static int varintIndexInit = 0;
    private static int varintPayloadMaskLow = 127;
    private static int varintShiftBits = 7;
    private static int varintContinueMaskB = 128;
    private static int varintContinueTest = 128;
    /**
     * Key passed to stringSite1 for the message readVarInt throws when the prefix does not end.
     */
    private static int varintLimitSiteKey = 1;
    /**
     * Limit that writeString checks against s.length(), which counts UTF-16 chars, before
     * encoding.
     */
    private static int stringMaxChars = 32767;
    /**
     * Seeds for the string-site lookups: readString passes stringKeySeedA alone, and writeString
     * passes stringKeySeedB ^ stringKeySeedC.
     */
    private static long stringKeySeedA = Long.reverse(-3554167925593366640L);
    private static long stringKeySeedB = Long.reverse(-7733508379793186928L);
    private static long stringKeySeedC = Long.reverse(6485183463413514240L);
    private static int stringArrayLen = 1;
    private static int stringArrayIndex = 0;
    /**
     * Masks for the writers: a value fits in one byte when i & -128 is zero (0..127) and in two
     * bytes when i & -16384 is zero (0..16383), and flag 128 sets the continuation bit on every
     * byte but the last.
     */
    private static int varintOneByteMask = -128;
    private static int varintTwoByteMask = -16384;
    private static int varintTwoByteMaskA = 127;
    private static int varintTwoByteFlag = 128;
    private static int varintTwoByteShift = 8;
    private static int varintTwoByteUnshift = 7;
    private static int varintOneByteMaskB = -128;
    private static int varintTwoByteMaskB = -16384;
    private static int varintTwoByteMaskC = 127;
    private static int varintTwoByteFlagB = 128;
    private static int varintTwoByteShiftB = 8;
    private static int varintTwoByteUnshiftB = 7;
    /**
     * writeVarLong's thresholds: -2097152 clears the low 21 bits (three bytes hold 0..2097151) and
     * -268435456 clears the low 28 bits (four bytes hold 0..268435455).
     */
    private static int varintThreeByteMask = -2097152;
    private static int varintThreeByteMaskA = 127;
    private static int varintThreeByteFlag = 128;
    private static int varintThreeByteShift = 16;
    private static int varintThreeByteUnshift = 7;
    private static int varintThreeByteMaskB = 127;
    private static int varintThreeByteFlagB = 128;
    private static int varintThreeByteShiftB = 8;
    private static int varintThreeByteUnshiftB = 14;
    private static int varintFourByteMask = -268435456;
    private static int varintFourByteMaskA = 127;
    private static int varintFourByteFlag = 128;
    /**
     * Used as a 24-bit shift that puts the first flagged 7-bit group into the top byte of the int
     * written in the four-byte case.
     */
    private static int varintFourByteMaskA2 = 24;
    private static int varintFourByteUnshift = 7;
    private static int varintFourByteMaskB = 127;
    private static int varintFourByteFlagB = 128;
    private static int varintFourByteShiftB = 16;
    private static int varintFourByteUnshiftB = 14;
    private static int varintFourByteMaskC = 127;
    private static int varintFourByteFlagC = 128;
    private static int varintFourByteShiftC = 8;
    private static int varintFourByteUnshiftC = 21;
    private static int varintFiveByteMask = 127;
    private static int varintFiveByteMaskA = 128;
    private static int varintFiveByteShift = 24;
    private static int varintFiveByteUnshift = 7;
    private static int varintFiveByteMaskB = 127;
    private static int varintFiveByteFlagA = 128;
    private static int varintFiveByteShiftA = 16;
    private static int varintFiveByteUnshiftA = 14;
    private static int varintFiveByteMaskC = 127;
    private static int varintFiveByteFlagB = 128;
    private static int varintFiveByteShiftB = 8;
    private static int varintFiveByteUnshiftB = 21;
    private static int varintFiveByteMaskD = 127;
    private static int varintFiveByteFlagC = 128;
    /**
     * The fifth byte holds i >>> 28, the top four bits, with no continuation flag.
     */
    private static int varintFiveByteTail = 28;
    /**
     * Byte-count limit checked by writeByteArray.
     */
    private static int stringMaxBytes = 32767;
    /**
     * Key and seed pair passed to stringSite0 for writeByteArray's over-length message.
     */
    private static int stringSiteKeyA = 3;
    private static long stringSiteSeedA = Long.reverse(-7733508379793186928L);
    private static long stringSiteSeedB = Long.reverse(6485183463413514240L);
    private static int stringArgCount = 1;
    private static int stringArgIndex = 0;
    /**
     * Key and seed pair passed to stringSite2 for the message writeNbt wraps an IOException in.
     */
    private static int nbtMessageSite = 4;
    private static long nbtSeedA = Long.reverse(-7733508379793186928L);
    private static long nbtSeedB = Long.reverse(6485183463413514240L);
    /**
     * Set in initStringTable and XORed there with a fixed constant to form the table key; method a
     * builds its own key from the long it receives instead.
     */
    private static long cipherSeed;
    private static int stringCacheSize = 5;
    private static int stringTableSize = 5;
    private static int zeroFlag = 0;
    private static int stringMessageSite = 2;
    private static long errorKeySeedA = Long.reverse(-7733508379793186928L);
    private static long errorKeySeedB = Long.reverse(6485183463413514240L);
    /**
     * Filled lazily by a; a null slot means that index has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertexts stored by initStringTable and read by a at the same index.
     */
    private static String[] encryptedStrings;

    private static void initStringTable() {
        try {
            // The key is rebuilt from cipherSeed on each class initialization, not read from a
            // stored field value.
            cipherSeed = 718842407171437865L;
            long key = cipherSeed ^ 0x7f0eed207193da2cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits the 64-bit key into eight bytes, most significant first: shifting left by
            // 8*index and then unsigned right by 56 isolates byte index, so a key of
            // 0x0102030405060708 gives 01 02 03 04 05 06 07 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for(int index = 1; index < 8; ++index) {
                keyBytes[index] = (byte)(key << index * 8 >>> 56);
            }
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            int chunkCount = 1;
            // chunkCount is 1, so the body runs once, with chunk 0, and case 0 fills all five
            // slots of encryptedStrings.
            for (int chunk = 0; chunk < chunkCount; ++chunk) {
                switch (chunk) {
                    case 0:
                        encryptedStrings[0] = CipherStrings.decrypt("", (byte) 2, 67);
                        encryptedStrings[1] = EncodedTextL.reveal("", (byte) 2, 70);
                        encryptedStrings[2] = EncodedTextD.unmask("", (byte) 2, 68);
                        encryptedStrings[3] = EncodedTextE.decrypt("", (byte) 2, 67);
                        encryptedStrings[4] = FooterText.decode("", (byte) 2, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = ProtocolStrings.decrypt("", (byte) 2, 67);
                        encryptedStrings[1] = MessageBundleEight.unscramble("", (byte) 2, 69);
                        encryptedStrings[2] = CipherMessages.reveal("", (byte) 2, 70);
                        encryptedStrings[3] = ErrorText.unscramble("", (byte) 2, 69);
                        encryptedStrings[4] = EncodedTextM.reveal("", (byte) 2, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = CipherMessages.decode("", (byte) 2, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = EncodedTextE.decode("", (byte) 2, 66);
                }
            }
        } catch (Throwable e) {
            // rethrowUnchecked throws e itself, checked or not; thrown from the static
            // initializer, an exception reaches the first user of the class as
            // ExceptionInInitializerError.
            throw rethrowUnchecked(e);
        }
    }

    static {
        // Both arrays must exist before initStringTable writes into encryptedStrings, and this
        // block must stay after the size fields, because static initializers run in textual order
        // and the sizes would still be 0 above them.
        decryptedStrings = new String[stringCacheSize];
        encryptedStrings = new String[stringTableSize];
        initStringTable();
    }

    /**
     * Reads a varint byte length of at most Packet.varIntSize(maxLen) bytes and then that many
     * UTF-8 bytes. It returns null instead of throwing when the prefix does not end
     * (readVarIntBounded gives -1), exceeds maxLen, or exceeds the readable bytes. maxLen bounds
     * encoded bytes, not chars, and on a null return the prefix bytes already read stay consumed.
     */
    @Nullable
    public static String readStringOrNull(ByteBuf buf, int maxLen) {
        int encodedLen = IntCodec.readVarIntBounded(buf, Packet.varIntSize(maxLen));
        if (encodedLen < 0 || encodedLen > maxLen || buf.readableBytes() < encodedLen) {
            return null;
        }
        byte[] bytes = new byte[encodedLen];
        buf.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Writes a varint length and then the raw bytes; arrays longer than 32767 bytes are rejected
     * before anything is written, with their length formatted into the text fetched through
     * stringSite0.
     */
    public static void writeByteArray(ByteBuf buf, byte[] b) {
        if (b.length > stringMaxBytes) {
            String format = stringSite0(stringSiteKeyA, (stringSiteSeedA ^ stringSiteSeedB));
            Object[] args = new Object[stringArgCount];
            args[stringArgIndex] = b.length;
            throw new DecoderException(String.format(format, args));
        }
        IntCodec.writeVarInt(buf, b.length);
        buf.writeBytes(b);
    }

    /**
     * Decodes low group first. Example: the bytes 0xAC 0x02 give 0xAC & 127 = 44 with the
     * continuation bit set, then 2 << 7 = 256, for a total of 300.
     */
    public static int readVarInt(ByteBuf buf) {
        int result = varintAccumInit;
        int maxSize = Math.min(varintMaxBytes, buf.readableBytes());
        // The counter is a byte index, not a bit count; the bit offset is shift * 7.
        for (int shift = varintIndexInit; shift < maxSize; shift++) {
            byte value = buf.readByte();
            result |= (value & varintPayloadMaskLow) << (shift * varintShiftBits);
            if ((value & varintContinueMaskB) != varintContinueTest) {
                return result;
            }
        }

        // Reached when five bytes all carry the continuation bit, or when the buffer runs out
        // first; bytes already read stay consumed.
        throw new CorruptedFrameException(stringSite1(varintLimitSiteKey, (errorKeySeedA ^ errorKeySeedB)));
    }

    /**
     * Reads one signed length byte, so only lengths 0..127 can succeed: a length byte of 0x80 or
     * above reads as negative and gives null, as does a length larger than the readable bytes.
     */
    @Nullable
    public static String readByteLengthString(ByteBuf buf) {
        byte encodedLen = buf.readByte();
        if (encodedLen < 0 || buf.readableBytes() < encodedLen) {
            return null;
        }
        byte[] bytes = new byte[encodedLen];
        buf.readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Decodes the same way as readVarInt, but reads at most maxSize bytes and returns
     * varintFailResult (-1) instead of throwing when no ending byte appears within that limit.
     */
    public static int readVarIntBounded(ByteBuf buf, int maxSize) {
        int result = varintValueInit;
        int maxBytes = Math.min(maxSize, buf.readableBytes());
        for (int shift = varintIndexStart; shift < maxBytes; shift++) {
            byte value = buf.readByte();
            result |= (value & varintPayloadMask) << (shift * varintShiftStep);
            if ((value & varintContinueMaskA) != varintContinueValue) {
                return result;
            }
        }
        return varintFailResult;
    }

    // Decrypts the table entry at the given index once and caches the result.
    private static String a(int cacheIndex, long decryptionKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Folds the passed long with two fixed constants into the 64-bit key, which is then split
        // into eight bytes the same way as in initStringTable.
        long key = decryptionKey ^ 0x5aL ^ 0x7f0eed207193da2cL;
        // The cache is keyed by index alone, so once a slot is filled, the key passed on later
        // calls for that index is not used.
        if (decryptedStrings[cacheIndex] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to get the cipher objects is rethrown unchecked, with a message taken
                // from MessageBundleEight.
                throw new RuntimeException(MessageBundleEight.unscramble("", (byte) 25, 69));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);

            for(int k = 1; k < 8; ++k) {
                keyBytes[k] = (byte)(key << k * 8 >>> 56);
            }

            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            // Base64-decodes the table entry, decrypts it and reads the plain bytes as UTF-8;
            // storing the result lets later calls skip the cipher.
            decryptedStrings[cacheIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[cacheIndex])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[cacheIndex];
    }

    /**
     * Example 300: it is not below 128, but 300 & -16384 is 0, so the short is ((300 & 127) | 128)
     * << 8 | 300 >>> 7 = 0xAC00 | 2 = 0xAC02, written big-endian as AC 02, which readVarInt
     * decodes back to 300.
     */
    public static void writeVarInt(ByteBuf buf, int i) {
        if ((i & varintOneByteMask) == 0) {
            buf.writeByte(i);
        } else if ((i & varintTwoByteMask) == 0) {
            buf.writeShort((i & varintTwoByteMaskA | varintTwoByteFlag) << varintTwoByteShift | i >>> varintTwoByteUnshift);
        } else {
            // Values of 16384 and above, and every negative value (its top bits are set), go to
            // writeVarLong.
            writeVarLong(buf, i);
        }
    }

    /**
     * Streams the tag straight into buf: first the tag header, then rootName in writeUTF form (a
     * two-byte length plus modified UTF-8) only when it is non-null, then the tag body. An
     * IOException is rethrown unchecked with a message from stringSite2, and bytes already written
     * stay in buf.
     */
    public static void writeNbt(ByteBuf buf, NbtTag nbt, @Nullable String rootName) {
        try {
            DataOutputStream output = new DataOutputStream(new ByteBufOutputStream(buf));
            nbt.writeHeader(output);
            if (rootName != null) {
                output.writeUTF(rootName);
            }
            nbt.write(output);
        } catch (IOException e) {
            throw new RuntimeException(stringSite2(nbtMessageSite, (nbtSeedA ^ nbtSeedB)), e);
        }
    }

    /**
     * Writes 1 to 5 bytes for an int, low 7-bit group first, with bit 128 set on every byte but
     * the last; the byte count is the first threshold whose mask the value clears.
     */
    private static void writeVarLong(ByteBuf buf, int i) {
        if ((i & varintOneByteMaskB) == 0) {
            buf.writeByte(i);
        } else if ((i & varintTwoByteMaskB) == 0) {
            buf.writeShort(((i & varintTwoByteMaskC) | varintTwoByteFlagB) << varintTwoByteShiftB | i >>> varintTwoByteUnshiftB);
        } else if ((i & varintThreeByteMask) == 0) {
            // Three bytes: group 0 with its flag in the top byte of the medium, group 1 with its
            // flag in the middle byte, and i >>> 14 (at most 127 here) in the last byte.
            buf.writeMedium(
                    (((i & varintThreeByteMaskA) | varintThreeByteFlag) << varintThreeByteShift) |
                            (((i >>> varintThreeByteUnshift) & varintThreeByteMaskB) | varintThreeByteFlagB) << varintThreeByteShiftB |
                            i >>> varintThreeByteUnshiftB
            );
        }
        else if ((i & varintFourByteMask) == 0) {
            // Four bytes in one big-endian int: three flagged groups, then i >>> 21, which is at
            // most 127 because bits 28 and up are clear.
            buf.writeInt(
                    (((i & varintFourByteMaskA) | varintFourByteFlag) << varintFourByteMaskA2) |
                                    (((i >>> varintFourByteUnshift) & varintFourByteMaskB) | varintFourByteFlagB) << varintFourByteShiftB |
                                    (((i >>> varintFourByteUnshiftB) & varintFourByteMaskC) | varintFourByteFlagC) << varintFourByteShiftC |
                                    i >>> varintFourByteUnshiftC
            );
        } else {
            // Five bytes, for values from 2^28 up and for every negative value: four flagged
            // groups in one int, then the top four bits. Example: -1 writes FF FF FF FF and then
            // 0x0F.
            buf.writeInt(
                            (((i & varintFiveByteMask) | varintFiveByteMaskA) << varintFiveByteShift) |
                                    (((i >>> varintFiveByteUnshift) & varintFiveByteMaskB) | varintFiveByteFlagA) << varintFiveByteShiftA |
                                    (((i >>> varintFiveByteUnshiftA) & varintFiveByteMaskC) | varintFiveByteFlagB) << varintFiveByteShiftB |
                                    (((i >>> varintFiveByteUnshiftB) & varintFiveByteMaskD) | varintFiveByteFlagC)
            );
            buf.writeByte((i >>> varintFiveByteTail) );
        }
    }

    /**
     * The limit counts UTF-16 chars before encoding; the varint prefix then carries the UTF-8 byte
     * count, which readString compares against its own maxLen.
     */
    public static void writeString(ByteBuf buf, String s) {
        if (s.length() > stringMaxChars) {
            String format = stringSite3(stringMessageSite, (stringKeySeedB ^ stringKeySeedC));
            Object[] args = new Object[stringArrayLen];
            args[stringArrayIndex] = s.length();
            throw new DecoderException(String.format(format, args));
        }
        byte[] bs = s.getBytes(StandardCharsets.UTF_8);
        IntCodec.writeVarInt(buf, bs.length);
        buf.writeBytes(bs);
    }

    // Call-site bootstrap that binds the static method "a" of this class.
    private static Object bootstrapMethod(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Looks up a static method of this class, using a descriptor taken from EncodedTextI,
        // adapts it with asType to the requested type and wraps it in a MutableCallSite; the
        // parameters match bootstrapType(). Any lookup failure becomes a RuntimeException whose
        // message includes the requested name and type.
        try {
            MethodHandle mh = lookup.findStatic(IntCodec.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedTextI.unmask("", (byte) 124, 68), IntCodec.class.getClassLoader()));
            return new MutableCallSite(mh.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(EncodedTextI.restore("", (byte) 124, 65) + name + FooterText.unmask("", (byte) 124, 68) + type.toString(), e);
        }
    }

    /**
     * Unlike readStringOrNull, every failure throws: a prefix that never ends throws from
     * readVarInt, a length over maxLen throws DecoderException with maxLen and the length
     * formatted in, and too few readable bytes make buf.readBytes throw.
     */
    public static String readString(ByteBuf buf, int maxLen) {
        int len = readVarInt(buf);
        if (len > maxLen) {
            // The key argument is zeroFlag & allBitsMask = 0, and the seed is stringKeySeedA on
            // its own.
            throw new DecoderException(String.format(stringSite4(zeroFlag & allBitsMask, stringKeySeedA), new Object[]{maxLen, len}));
        }
        byte[] bs = new byte[len];
        buf.readBytes(bs);
        return new String(bs, StandardCharsets.UTF_8);
    }

    /**
     * T is inferred as RuntimeException at the call site, so any Throwable can be thrown without a
     * throws clause. The return type only lets callers write throw rethrowUnchecked(e); the method
     * never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
        throw (T) e;
    }

    // Resolves an encrypted string through a lazily linked call site.
    private static String stringSite0(int key, long cipherSeed) {
        // Slot 0 of LinkageCell.cells holds either the linked call site or the LinkageError from
        // linking it; later calls reuse that slot, and a stored error is thrown again by get() on
        // each call.
        var linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                // bootstrapHandle shares slot 1; if that slot holds an error, get() throws it
                // here, and it is then cached in slot 0 as well.
                var t = bootstrapHandle();
                var lookup = MethodHandles.lookup();
                var name = new String(new byte[0], StandardCharsets.UTF_8);
                var type = siteType();
                var site = LinkageCell.site(t, lookup, name, type);
                // keep publishes with compareAndSet, so when threads race, only the first cell is
                // kept and every thread goes on with that one.
                linked = LinkageCell.keep(0, site, null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact type (int,long)String; the cast to String and the int
            // and long arguments produce that type, and checkedSite has already checked that the
            // target has it.
            return (String) ((CallSite) (linked.get())).getTarget().invokeExact(key, cipherSeed);
        } catch (Throwable e) {
            // pass rethrows whatever the target threw, without wrapping it.
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Slot 1 caches the handle, shared by all five string sites, for a static method of this class
     * with the bootstrapType() signature. failure turns a ReflectiveOperationException into a
     * LinkageError so that it can be stored and rethrown like any other linkage failure.
     */
    private static MethodHandle bootstrapHandle() {
        var linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                var lookup = MethodHandles.lookup();
                var name = "";
                var type = bootstrapType();
                var handle = lookup.findStatic(IntCodec.class, name, type);
                linked = LinkageCell.keep(1, handle, null);
            } catch (ReflectiveOperationException e) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                linked = LinkageCell.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The type (Lookup, String, MethodType)Object, which is the shape of bootstrapMethod.
     */
    private static MethodType bootstrapType() {
        var args = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, args);
    }

    /**
     * The type (int, long)String, which every string-site target must have exactly.
     */
    private static MethodType siteType() {
        var args = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, args);
    }

    /**
     * Same lazy-link steps as stringSite0, using slot 2; readVarInt uses it for its overrun
     * message.
     */
    private static String stringSite1(int key, long cipherSeed) {
        var linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                var t = bootstrapHandle();
                var lookup = MethodHandles.lookup();
                var name = new String(new byte[0], StandardCharsets.UTF_8);
                var type = siteType();
                var site = LinkageCell.site(t, lookup, name, type);
                linked = LinkageCell.keep(2, site, null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) (linked.get())).getTarget().invokeExact(key, cipherSeed);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Same steps, using slot 3; writeNbt uses it for its IOException message.
     */
    private static String stringSite2(int key, long cipherSeed) {
        var linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                var t = bootstrapHandle();
                var lookup = MethodHandles.lookup();
                var name = new String(new byte[0], StandardCharsets.UTF_8);
                var type = siteType();
                var site = LinkageCell.site(t, lookup, name, type);
                linked = LinkageCell.keep(3, site, null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) (linked.get())).getTarget().invokeExact(key, cipherSeed);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Same steps, using slot 4; writeString uses it for its length message.
     */
    private static String stringSite3(int key, long cipherSeed) {
        var linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                var t = bootstrapHandle();
                var lookup = MethodHandles.lookup();
                var name = new String(new byte[0], StandardCharsets.UTF_8);
                var type = siteType();
                var site = LinkageCell.site(t, lookup, name, type);
                linked = LinkageCell.keep(4, site, null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) (linked.get())).getTarget().invokeExact(key, cipherSeed);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Same steps, using slot 5; readString uses it for its length message.
     */
    private static String stringSite4(int key, long cipherSeed) {
        var linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                var t = bootstrapHandle();
                var lookup = MethodHandles.lookup();
                var name = new String(new byte[0], StandardCharsets.UTF_8);
                var type = siteType();
                var site = LinkageCell.site(t, lookup, name, type);
                linked = LinkageCell.keep(5, site, null);
            } catch (LinkageError e) {
                linked = LinkageCell.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) (linked.get())).getTarget().invokeExact(key, cipherSeed);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    /**
     * Pairs a linked object with the LinkageError from linking it. Of the six slots, 0 and 2..5
     * serve the string sites and 1 serves the bootstrap handle. In the shown code a slot, once
     * set, is never replaced.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Returns whatever the slot holds after the attempt, which is the new cell only if the
         * slot was still empty.
         */
        static LinkageCell keep(int slot, Object value, LinkageError error) {
            var next = new LinkageCell(value, error);
            cells.compareAndSet(slot, null, next);
            return cells.get(slot);
        }

        /**
         * A stored error is thrown again on each access, so a failed link fails the same way every
         * time instead of being retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args are the lookup, the name and the type, so args[2] is the expected MethodType.
         * Errors, LinkageErrors included, pass through unchanged. Anything else, such as the
         * RuntimeException from bootstrapMethod or the exceptions from checkedSite, is wrapped in
         * BootstrapMethodError, which the callers' LinkageError handlers then cache.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                return checkedSite(bootstrap.invokeWithArguments(args), (MethodType) args[2]);
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Rejects a bootstrap that takes fewer than two parameters or whose first parameter is not
         * a Lookup. It then runs the bootstrap and passes the result through an identity handle
         * for the class in args[2], which casts or unboxes it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    var unsupported = new BootstrapMethodError();
                    throw unsupported;
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        /**
         * Requires a CallSite whose target type exactly equals the expected type; the asType call
         * in bootstrapMethod is what makes the target match.
         */
        private static Object checkedSite(Object link, MethodType type) {
            if (!(link instanceof CallSite)) {
                throw new ClassCastException();
            }
            if (!((CallSite) link).getTarget().type().equals(type)) {
                throw new WrongMethodTypeException();
            }
            return link;
        }

        /**
         * An existing LinkageError cause is returned as it is. Otherwise the reflective exception
         * is mapped to the matching error (access, method or field), with
         * IncompatibleClassChangeError as the default, and its cause is set to the original cause
         * when there is one, or to the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            var translated = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                translated = new IllegalAccessError(error.getMessage());
            } else if (error instanceof NoSuchMethodException) {
                translated = new NoSuchMethodError(error.getMessage());
            } else if (error instanceof NoSuchFieldException) {
                translated = new NoSuchFieldError(error.getMessage());
            }
            translated.initCause(error.getCause() != null ? error.getCause() : error);
            return translated;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
