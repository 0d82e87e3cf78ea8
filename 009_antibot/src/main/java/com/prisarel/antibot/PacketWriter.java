/*
 * Reads and writes length-prefixed strings, byte arrays and variable-length integers on Netty
 * ByteBufs, and writes a captcha packet through a DataOutputStream. Every mask, shift and limit
 * these methods use is a static field set in the static initializer, which also fills the table of
 * Base64 entries that method a decrypts on demand. Error messages come from five string sites,
 * each linked lazily on first use through bootstrap to a target of type (int, long)String, with
 * every link outcome cached in one shared atomic array. Class initialization must finish before
 * any method runs, and a failed link stays cached and is rethrown on each later use.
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

import com.prisarel.antibot.captcha.cipher.CaptchaPacket;
import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Every member is static and the class keeps no instance state; each encode and decode method
 * reads its masks, shifts and limits from fields assigned in the static initializer.
 */
public abstract class PacketWriter {

    // Writes a VarInt of up to five bytes with as few buffer calls as possible
    private static void writeVarIntLarge(ByteBuf buf, int value) {
        // Each test checks whether any bits outside the range that fits that many output bytes are
        // set; the first test that finds none picks the smallest encoding, so a value meets at
        // most four tests before the five-byte fallback.
        if ((value & PacketWriter.varIntOneByteLimit) == 0) {
            buf.writeByte(value);
        } else if ((value & PacketWriter.varIntEncodeTwoByteLimit) == 0) {
            // Both groups are packed into one short with a flag on the low group; Netty writes it
            // big-endian, so the low-order group, shifted up, is the first byte on the wire.
            buf.writeShort((value & PacketWriter.shortLowMask | PacketWriter.shortLowFlag) << PacketWriter.shortLowShift | value >>> PacketWriter.shortHighShift);
        } else if ((value & PacketWriter.varIntLimitMask) == 0) {
            // Three groups go out in one writeMedium call: the lowest group sits highest, the
            // middle group is shifted down out of the value and placed in the middle byte, and the
            // remaining high bits fill the last byte with no flag.
            buf.writeMedium((value & PacketWriter.mediumLowMask | PacketWriter.mediumLowFlag) << PacketWriter.mediumLowShift
                    | (value >>> PacketWriter.mediumMidShift & PacketWriter.mediumMidMask | PacketWriter.mediumMidFlag) << PacketWriter.mediumMidPosition
                    | value >>> PacketWriter.mediumHighShift);
        } else if ((value & PacketWriter.varIntEncodeFourByteLimit) == 0) {
            // Four groups are packed into one writeInt with the lowest group first on the wire;
            // only the final, most significant group carries no flag.
            buf.writeInt(
                    (value & PacketWriter.intLowMask | PacketWriter.intLowFlag) << PacketWriter.intLowShift |
                    (value >>> PacketWriter.intSecondShift & PacketWriter.intSecondMask | PacketWriter.intSecondFlag) << PacketWriter.intSecondPosition |
                    (value >>> PacketWriter.intThirdShift & PacketWriter.intThirdMask | PacketWriter.intThirdFlag) << PacketWriter.intThirdPosition |
                    value >>> PacketWriter.intHighShift
            );
        } else {
            // The five-byte form is wider than an int, so the four low groups, each flagged, go
            // out in one writeInt and the leftover top bits follow as a single unflagged byte that
            // ends the sequence.
            buf.writeInt(
                    (value & PacketWriter.fiveLowMask | PacketWriter.fiveLowFlag) << PacketWriter.fiveLowShift |
                    (value >>> PacketWriter.fiveSecondShift & PacketWriter.fiveSecondMask | PacketWriter.fiveSecondFlag) << PacketWriter.fiveSecondPosition |
                    (value >>> PacketWriter.fiveThirdShift & PacketWriter.fiveThirdMask | PacketWriter.fiveThirdFlag) << PacketWriter.fiveThirdPosition |
                    (value >>> PacketWriter.fiveFourthShift & PacketWriter.fiveFourthMask | PacketWriter.fiveFourthFlag)
            );
            buf.writeByte(value >>> PacketWriter.fiveHighShift);
        }
    }

    /**
     * Handles the one- and two-byte cases inline and hands anything larger to writeVarIntLarge,
     * which repeats those two tests before trying the wider forms; the inline tests use their own
     * mask fields, separate from those writeVarIntLarge reads.
     */
    public static void writeVarInt(ByteBuf buf, int value) {
        if ((value & PacketWriter.varIntOneByteMask) == 0) {
            buf.writeByte(value);
        } else if ((value & PacketWriter.varIntTwoByteLimit) == 0) {
            // Same two-group packing into one big-endian short as the matching branch of
            // writeVarIntLarge.
            buf.writeShort((value & PacketWriter.varIntEncodeMask2 | PacketWriter.varIntEncodeMask2b) << PacketWriter.varIntEncodeShift1 | (value >>> PacketWriter.varIntEncodeShift2));
        } else {
            PacketWriter.writeVarIntLarge(buf, value);
        }
    }

    /**
     * Returns null instead of throwing; the length prefix is read with a byte cap equal to what
     * VarIntSized.varIntSize returns for maxLen.
     */
    @Nullable
    public static String readPrefixedString(ByteBuf buf, int maxLen) {
        int len = PacketWriter.readVarIntLimited(buf, VarIntSized.varIntSize(maxLen));
        // The three tests reject a negative length, one above maxLen, and one the buffer cannot
        // supply; in each case the prefix bytes already read stay consumed, because the reader
        // index is not reset.
        if (len < 0 || len > maxLen || buf.readableBytes() < len) {
            return null;
        }
        // Reaching here guarantees len is within both maxLen and readableBytes, so readBytes
        // cannot run past the buffer.
        byte[] str = new byte[len];
        buf.readBytes(str);
        return new String(str, StandardCharsets.UTF_8);
    }

    /**
     * Writes the same layout readPrefixedString reads back: a VarInt length followed by the raw
     * bytes, with no terminator.
     */
    public static void writeByteArray(ByteBuf buf, byte[] byteArray) {
        if (byteArray.length > PacketWriter.maxByteArrayLength) {
            // The message format comes from the first string site, keyed by an XOR of two static
            // longs computed at each call; the array length is the only format argument.
            String format = PacketWriter.siteString0(PacketWriter.stringSiteLimitKey, PacketWriter.decryptKeyHigh ^ PacketWriter.decryptKeyLow);
            Object[] args = new Object[PacketWriter.formatArgCountLong];
            args[PacketWriter.formatIndexZeroAlt] = byteArray.length;
            throw new DecoderException(String.format(format, args));
        } else {
            PacketWriter.writeVarInt(buf, byteArray.length);
            buf.writeBytes(byteArray);
        }
    }

    /**
     * The length is one signed byte, so only 0 to 127 bytes can be read: a length byte of 0xC8
     * reads as -56 and gives null, as does a length larger than what remains. A zero length yields
     * an empty string, while an empty buffer makes readByte itself throw, since only the length
     * test returns null.
     */
    @Nullable
    public static String readByteLengthString(ByteBuf buf) {
        byte len = buf.readByte();
        if (len < 0 || buf.readableBytes() < len) {
            return null;
        }
        byte[] str = new byte[len];
        buf.readBytes(str);
        return new String(str, StandardCharsets.UTF_8);
    }

    /**
     * Unlike readPrefixedString this throws: an over-limit length gives a DecoderException naming
     * maxLen and the actual length, a bad prefix lets readVarInt's CorruptedFrameException
     * through, and a length the buffer cannot supply makes readBytes throw.
     */
    public static String readLimitedString(ByteBuf buf, int maxLen) {
        int len = PacketWriter.readVarInt(buf);
        if (len > maxLen) {
            String format = PacketWriter.siteString1(PacketWriter.stringSiteKeyA, PacketWriter.stringSiteKeyB ^ PacketWriter.stringSiteSeed);
            Object[] args = new Object[PacketWriter.formatArgsLength];
            // The format expects maxLen in the first slot and the received length in the second.
            args[PacketWriter.formatIndexZero] = maxLen;
            args[PacketWriter.formatIndexOne] = len;
            throw new DecoderException(String.format(format, args));
        }
        byte[] str = new byte[len];
        buf.readBytes(str);
        return new String(str, StandardCharsets.UTF_8);
    }

    // Links the string call sites to the decryption method "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The found handle is adapted with asType to the exact type the call site requests,
            // which CallSiteCache.site then checks by equality.
            return new MutableCallSite(lookup.findStatic(PacketWriter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("",
                    (byte) 18, 67), PacketWriter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or descriptor failure becomes a RuntimeException whose message ends with
            // the requested site name and type, keeping the original as its cause.
            throw new RuntimeException(LinkMessageDecoder.decrypt("",
                    (byte) 18, 68) + name + StringDecoderF.decode("", (byte) 18, 67) + type.toString(),
                    e);
        }
    }

    /**
     * Reads at most varIntMaxBytes bytes and never more than are readable; each byte's masked
     * payload is ORed in at a position that grows by varIntBitsPerByte per byte, so earlier bytes
     * carry lower bits.
     */
    public static int readVarInt(ByteBuf buf) {
        int result = PacketWriter.varIntAccumulatorInit;
        int maxRead = Math.min(PacketWriter.varIntMaxBytes, buf.readableBytes());
        for (int i = PacketWriter.varIntLoopStart; i < maxRead; i++) {
            byte k = buf.readByte();
            result |= (k & PacketWriter.varIntPayloadMask) << i * PacketWriter.varIntBitsPerByte;
            // The first byte whose continuation test fails ends the value, and only the bytes up
            // to and including it are consumed.
            if ((k & PacketWriter.varIntContinuationMask) != PacketWriter.varIntContinuationValue) {
                return result;
            }
        }
        // Reaching here means no terminating byte was found within the cap or the buffer ran
        // short; an empty buffer gives zero iterations and lands here too, and the bytes already
        // read stay consumed.
        throw new CorruptedFrameException(PacketWriter.siteString2(PacketWriter.corruptFrameMask & PacketWriter.corruptFrameSeed, PacketWriter.corruptFrameKey));
    }

    /**
     * Same decoding loop as readVarInt but with a caller-given byte cap and its own mask fields;
     * it returns varIntFailureValue instead of throwing, so callers must test the result, as
     * readPrefixedString does.
     */
    public static int readVarIntLimited(ByteBuf buf, int maxBytes) {
        int result = PacketWriter.varIntLongInitial;
        int maxRead = Math.min(maxBytes, buf.readableBytes());
        for (int i = PacketWriter.varIntLongLoopStart; i < maxRead; i++) {
            byte k = buf.readByte();
            result |= (k & PacketWriter.varIntLongPayloadMask) << i * PacketWriter.varIntLongBitsPerByte;
            if ((k & PacketWriter.varIntLongContinuationMask) != PacketWriter.varIntLongContinuationValue) {
                return result;
            }
        }
        return PacketWriter.varIntFailureValue;
    }

    /**
     * The write order is fixed: packet header through writeTo, then the user agent only when it is
     * non-null, then the payload, and this method writes no marker of its own saying whether the
     * user agent is present. writeUTF uses a two-byte length and modified UTF-8, unlike the
     * VarInt-prefixed strings elsewhere in this class.
     */
    public static void writeCaptchaPacket(ByteBuf buffer, CaptchaPacket packet, @Nullable String userAgent) {
        try {
            // The stream writes straight into buffer, so each call's bytes land at its writer
            // index as it runs.
            DataOutputStream dos = new DataOutputStream(new ByteBufOutputStream(buffer));
            packet.writeTo(dos);
            if (userAgent != null) {
                dos.writeUTF(userAgent);
            }
            packet.writePayload(dos);
        } catch (IOException e) {
            // An IOException from any of the three writes is rethrown unchecked with a message
            // from the fourth string site.
            throw new RuntimeException(PacketWriter.siteString3(PacketWriter.stringSiteLengthKey, PacketWriter.stringSiteKeyC), e);
        }
    }

    // Decrypts the string at the given index on first use and caches it
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two fixed constants, and only the result feeds the cipher
        // key.
        long derivedKey = key ^ 0x43L ^ 0xd76bbc60bed1adacL;
        // Decryption runs only on a cache miss; later calls for the same index return the stored
        // String without touching the cipher.
        if (PacketWriter.decryptedStringCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain either the cipher or the key factory becomes a
                // RuntimeException with a message from StringDecoderB2.
                throw new RuntimeException(StringDecoderB2.decipher("", (byte) 126, 69));
            }
            // The eight key bytes are derivedKey in big-endian order: byte 0 is the top eight
            // bits, and byte i comes from shifting i bytes left and keeping the top eight, so
            // 0x0102030405060708L gives 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text; it is decoded, decrypted and read as UTF-8, and the
            // result fills the empty cache slot for this index.
            PacketWriter.decryptedStringCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(PacketWriter.encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return PacketWriter.decryptedStringCache[index];
    }

    /**
     * Runs once from the static initializer after both string arrays exist; it sets desCipherSeed
     * and fills encryptedStrings, which a decrypts later on demand.
     */
    private static void initDecryptedStrings() {
        try {
            PacketWriter.desCipherSeed = 1434340514362959024L;
            // The key material is derived as in a: a seed XORed with the same constant, then split
            // big-endian into eight bytes.
            long key = PacketWriter.desCipherSeed ^ 0xd76bbc60bed1adacL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        // Step zero fills slots 0 to 4 of encryptedStrings from helper decoders.
                        PacketWriter.encryptedStrings[0] = TextDecoder.decrypt("", (byte) 98, 68);
                        PacketWriter.encryptedStrings[1] = LiteralDecoder.reveal("", (byte) 98, 70);
                        PacketWriter.encryptedStrings[2] = ConstantDecoder.reveal("", (byte) 98, 70);
                        PacketWriter.encryptedStrings[3] = DescriptorDecoder.decrypt("", (byte) 98, 68);
                        PacketWriter.encryptedStrings[4] = SymbolDecoder.unmask("", (byte) 98, 65);
                        break;
                    case 1:
                        PacketWriter.encryptedStrings[0] = StringDecoderB.decipher("", (byte) 98, 69);
                        PacketWriter.encryptedStrings[1] = Cipher8.decipher("", (byte) 98, 69);
                        PacketWriter.encryptedStrings[2] = Cipher3.decrypt("", (byte) 98, 68);
                        PacketWriter.encryptedStrings[3] = Cipher1.decode("", (byte) 98, 67);
                        PacketWriter.encryptedStrings[4] = MessageKeys.reveal("", (byte) 98, 70);
                        break;
                    case 2:
                        PacketWriter.encryptedStrings[0] = Cipher1.decode("", (byte) 98, 67);
                        break;
                    case 4:
                        PacketWriter.encryptedStrings[0] = StringDecoderF.unscramble("", (byte) 98, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // Any Throwable is rethrown unchanged through rethrow; since this runs during class
            // initialization, a non-Error reaches the first user of the class as
            // ExceptionInInitializerError.
            throw rethrow(undeclared);
        }
    }

    /**
     * The limit is checked against value.length(), a count of UTF-16 chars, while the prefix holds
     * the UTF-8 byte count: "é" is one char but two bytes, so the prefix written is 2, and
     * non-ASCII text can encode to more bytes than the char limit.
     */
    public static void writeString(ByteBuf buf, String value) {
        if (value.length() > PacketWriter.maxStringChars) {
            // The over-limit message comes from the fifth string site, with the string's char
            // count as its only argument.
            String format = PacketWriter.siteString4(PacketWriter.corruptFrameKeyMask & PacketWriter.corruptFrameKeyInvert, PacketWriter.stringSiteKeyD);
            Object[] args = new Object[PacketWriter.formatArgCountShort];
            args[PacketWriter.formatIndexZeroShort] = value.length();
            throw new DecoderException(String.format(format, args));
        } else {
            byte[] byteArray = value.getBytes(StandardCharsets.UTF_8);
            PacketWriter.writeVarInt(buf, byteArray.length);
            buf.writeBytes(byteArray);
        }
    }

    /**
     * The unchecked cast to T lets a checked Throwable leave without a throws clause; the
     * RuntimeException return type only lets callers write throw rethrow(...), so the compiler
     * sees the path end, and the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links this call site on first use and stores the outcome in cell 0, success or LinkageError
     * alike, so a failed link is rethrown on every later call instead of being retried.
     */
    private static String siteString0(int key, long seed) {
        PacketWriter.CallSiteCache linked = PacketWriter.CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = PacketWriter.CallSiteCache.keep(0, PacketWriter.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = PacketWriter.CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static type to match the target exactly: the (String)
            // cast and the int and long arguments form (int,long)String, which siteType produces
            // and CallSiteCache.site has already checked.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            // Throwables from the target, checked or not, pass through unwrapped via pass.
            throw PacketWriter.CallSiteCache.pass(thrown);
        }
    }

    /**
     * Caches the bootstrap handle in cell 1, shared by all five string sites; a reflective lookup
     * failure is first mapped to a LinkageError by failure so that it can be cached and rethrown
     * like the others.
     */
    private static MethodHandle bootstrapHandle() {
        PacketWriter.CallSiteCache linked = PacketWriter.CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = PacketWriter.CallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(PacketWriter.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = PacketWriter.CallSiteCache.keep(1, null, PacketWriter.CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = PacketWriter.CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The (Lookup, String, MethodType)Object type matches the parameters and return type of
     * bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long)String type matches method a and is the exact type every string site must
     * have.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy link and invoke as siteString0, cached in cell 2 and used for readLimitedString's
     * message.
     */
    private static String siteString1(int key, long seed) {
        PacketWriter.CallSiteCache linked = PacketWriter.CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = PacketWriter.CallSiteCache.keep(2, PacketWriter.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = PacketWriter.CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw PacketWriter.CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same pattern, cached in cell 3; it supplies readVarInt's corrupt-frame message.
     */
    private static String siteString2(int key, long seed) {
        PacketWriter.CallSiteCache linked = PacketWriter.CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = PacketWriter.CallSiteCache.keep(3, PacketWriter.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = PacketWriter.CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw PacketWriter.CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same pattern, cached in cell 4; it supplies writeCaptchaPacket's failure message.
     */
    private static String siteString3(int key, long seed) {
        PacketWriter.CallSiteCache linked = PacketWriter.CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = PacketWriter.CallSiteCache.keep(4, PacketWriter.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = PacketWriter.CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw PacketWriter.CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same pattern, cached in cell 5; it supplies writeString's over-limit message.
     */
    private static String siteString4(int key, long seed) {
        PacketWriter.CallSiteCache linked = PacketWriter.CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = PacketWriter.CallSiteCache.keep(5, PacketWriter.CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = PacketWriter.CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw PacketWriter.CallSiteCache.pass(thrown);
        }
    }

    /**
     * One immutable record per cell, holding either a linked value or the LinkageError from
     * linking; the static cells array is the only shared state, and only keep writes to it.
     */
    private static final class CallSiteCache {
        /**
         * Six cells: 0 and 2 to 5 for the string sites and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<PacketWriter.CallSiteCache> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object target, LinkageError error) {
            this.value = target;
            this.error = error;
        }

        /**
         * compareAndSet from null lets the first record stored win when threads race; each caller
         * returns what is actually in the cell, so all callers see one outcome even if their own
         * attempt differed.
         */
        static PacketWriter.CallSiteCache keep(int position, Object result, LinkageError error) {
            PacketWriter.CallSiteCache.cells.compareAndSet(position, null, new PacketWriter.CallSiteCache(result, error));
            return PacketWriter.CallSiteCache.cells.get(position);
        }

        /**
         * After a failed link every call rethrows the same stored LinkageError instance.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals args[2]; Errors propagate as they are and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!(((CallSite) result).getTarget().type().equals(args[2]))) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts only a bootstrap that takes at least two parameters, the first a Lookup; its
         * result is passed through an identity handle for the class in args[2], which converts it
         * to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError: a LinkageError cause is returned as it
         * is, IllegalAccessException, NoSuchMethodException and NoSuchFieldException become their
         * Error counterparts, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return ((LinkageError) cause.getCause());
            } else {
                LinkageError updateSite = new IncompatibleClassChangeError(cause.getMessage());
                if (cause instanceof IllegalAccessException) {
                    updateSite = new IllegalAccessError(cause.getMessage());
                }

                if (cause instanceof NoSuchMethodException) {
                    updateSite = new NoSuchMethodError(cause.getMessage());
                }

                if (cause instanceof NoSuchFieldException) {
                    updateSite = new NoSuchFieldError(cause.getMessage());
                }

                // The new error's cause is the inner cause when there is one, else the reflective
                // exception itself, so the original stack stays reachable.
                updateSite.initCause(cause.getCause() == null ? cause : cause.getCause());
                return updateSite;
            }
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable reason) throws T {
            throw (T) reason;
        }
    }

    /**
     * Set by its initializer before the static block runs; with stringSiteKeyB and stringSiteSeed
     * it forms the arguments passed to siteString1 in readLimitedString.
     */
    private static int stringSiteKeyA = 0 >>> 183 | 0 << -183;
    private static long stringSiteKeyB = Long.reverse(947006842124625864L);
    private static long stringSiteSeed;
    private static int formatArgsLength;
    private static int formatIndexZero;
    private static int formatIndexOne;
    /**
     * The varIntLong fields and varIntFailureValue configure readVarIntLimited only.
     */
    private static int varIntLongInitial;
    private static int varIntLongLoopStart;
    private static int varIntLongPayloadMask;
    private static int varIntLongBitsPerByte;
    private static int varIntLongContinuationMask;
    private static int varIntLongContinuationValue;
    private static int varIntFailureValue;
    /**
     * Fields read only by readVarInt, with the corruptFrame ones below forming its error-message
     * arguments.
     */
    private static int varIntAccumulatorInit;
    private static int varIntMaxBytes;
    private static int varIntLoopStart;
    private static int varIntPayloadMask;
    private static int varIntBitsPerByte;
    private static int varIntContinuationMask;
    private static int varIntContinuationValue;
    private static int corruptFrameMask;
    private static int corruptFrameSeed;
    private static long corruptFrameKey;
    /**
     * Char limit for writeString; the two fields after it and stringSiteKeyD form its message key.
     */
    private static int maxStringChars;
    private static int corruptFrameKeyMask;
    private static int corruptFrameKeyInvert;
    private static long stringSiteKeyD;
    private static int formatArgCountShort;
    private static int formatIndexZeroShort;
    /**
     * Fields read by writeVarInt's inline one- and two-byte paths.
     */
    private static int varIntOneByteMask;
    private static int varIntTwoByteLimit;
    private static int varIntEncodeMask2;
    private static int varIntEncodeMask2b;
    private static int varIntEncodeShift1;
    private static int varIntEncodeShift2;
    /**
     * From here through fiveHighShift come the masks, flags and shifts writeVarIntLarge uses, one
     * group per output width.
     */
    private static int varIntOneByteLimit;
    private static int varIntEncodeTwoByteLimit;
    private static int shortLowMask;
    private static int shortLowFlag;
    private static int shortLowShift;
    private static int shortHighShift;
    private static int varIntLimitMask;
    private static int mediumLowMask;
    private static int mediumLowFlag;
    private static int mediumLowShift;
    private static int mediumMidShift;
    private static int mediumMidMask;
    private static int mediumMidFlag;
    private static int mediumMidPosition;
    private static int mediumHighShift;
    private static int varIntEncodeFourByteLimit;
    private static int intLowMask;
    private static int intLowFlag;
    private static int intLowShift;
    private static int intSecondShift;
    private static int intSecondMask;
    private static int intSecondFlag;
    private static int intSecondPosition;
    private static int intThirdShift;
    private static int intThirdMask;
    private static int intThirdFlag;
    private static int intThirdPosition;
    private static int intHighShift;
    private static int fiveLowMask;
    private static int fiveLowFlag;
    private static int fiveLowShift;
    private static int fiveSecondShift;
    private static int fiveSecondMask;
    private static int fiveSecondFlag;
    private static int fiveSecondPosition;
    private static int fiveThirdShift;
    private static int fiveThirdMask;
    private static int fiveThirdFlag;
    private static int fiveThirdPosition;
    private static int fiveFourthShift;
    private static int fiveFourthMask;
    private static int fiveFourthFlag;
    private static int fiveHighShift;
    /**
     * Length limit for writeByteArray; the fields up to formatIndexZeroAlt build its error
     * message.
     */
    private static int maxByteArrayLength;
    private static int stringSiteLimitKey;
    private static long decryptKeyHigh;
    private static long decryptKeyLow;
    private static int formatArgCountLong;
    private static int formatIndexZeroAlt;
    private static int stringSiteLengthKey;
    private static long stringSiteKeyC;
    /**
     * decryptedStringSize and encryptedStringCount size the two string arrays in the static
     * initializer.
     */
    private static int decryptedStringSize;
    private static int encryptedStringCount;
    /**
     * Filled lazily by a and indexed the same way as encryptedStrings; a null slot means not yet
     * decrypted.
     */
    private static String[] decryptedStringCache;
    /**
     * Base64 entries filled by initDecryptedStrings and decrypted by a.
     */
    private static String[] encryptedStrings;
    private static long desCipherSeed;

    static {
        // Static initializers run in textual order, so stringSiteKeyA and stringSiteKeyB are
        // already set here; the JVM finishes this block before any static method of the class can
        // run.
        PacketWriter.stringSiteSeed = Long.reverse(-4467570830351532032L);
        PacketWriter.formatArgsLength = 2048 >>> 42 | 2048 << -42;
        PacketWriter.formatIndexZero = Integer.reverse(0);
        PacketWriter.formatIndexOne = 64 >>> 198 | 64 << -198;
        PacketWriter.varIntLongInitial = (0 >>> 23 | 0 << -23) & ~0;
        PacketWriter.varIntLongLoopStart = (0 >>> 212 | 0 << -212) & ~0;
        PacketWriter.varIntLongPayloadMask = 130048 >>> 74 | 130048 << -74;
        PacketWriter.varIntLongBitsPerByte = Integer.reverse(-536870912);
        PacketWriter.varIntLongContinuationMask = Integer.reverse(16777216);
        PacketWriter.varIntLongContinuationValue = Integer.reverse(16777216);
        PacketWriter.varIntFailureValue = Integer.reverse(-1);
        PacketWriter.varIntAccumulatorInit = Integer.reverse(0);
        PacketWriter.varIntMaxBytes = Integer.reverse(-1610612736);
        PacketWriter.varIntLoopStart = Integer.reverse(0);
        PacketWriter.varIntPayloadMask = Integer.reverse(-33554432);
        PacketWriter.varIntBitsPerByte = Integer.reverse(-536870912);
        PacketWriter.varIntContinuationMask = Integer.reverse(16777216);
        PacketWriter.varIntContinuationValue = Integer.reverse(16777216);
        PacketWriter.corruptFrameMask = Integer.reverse(Integer.MIN_VALUE);
        PacketWriter.corruptFrameSeed = Integer.reverse(-1);
        PacketWriter.corruptFrameKey = Long.reverse(-3520563988226906168L);
        PacketWriter.maxStringChars = 32767 >>> 128 | 32767 << -128;
        PacketWriter.corruptFrameKeyMask = Integer.reverse(1073741824);
        PacketWriter.corruptFrameKeyInvert = -1 >>> 166 | -1 << -166;
        PacketWriter.stringSiteKeyD = Long.reverse(-3520563988226906168L);
        PacketWriter.formatArgCountShort = (16 >>> 196 | 16 << -196) & ~0;
        PacketWriter.formatIndexZeroShort = 0 >>> 136 | 0 << -136;
        PacketWriter.varIntOneByteMask = Integer.reverse(33554431);
        PacketWriter.varIntTwoByteLimit = (67108608 >>> 250 | 67108608 << -250) & ~0;
        PacketWriter.varIntEncodeMask2 = Integer.reverse(-33554432);
        PacketWriter.varIntEncodeMask2b = Integer.reverse(16777216);
        PacketWriter.varIntEncodeShift1 = 1024 >>> 7 | 1024 << -7;
        PacketWriter.varIntEncodeShift2 = (28672 >>> 236 | 28672 << -236) & ~0;
        PacketWriter.varIntOneByteLimit = (33554431 >>> 89 | 33554431 << -89) & ~0;
        PacketWriter.varIntEncodeTwoByteLimit = -2097025 >>> 231 | -2097025 << -231;
        PacketWriter.shortLowMask = 260096 >>> 43 | 260096 << -43;
        PacketWriter.shortLowFlag = (4096 >>> 69 | 4096 << -69) & ~0;
        PacketWriter.shortLowShift = 134217728 >>> 216 | 134217728 << -216;
        PacketWriter.shortHighShift = Integer.reverse(-536870912);
        PacketWriter.varIntLimitMask = 32752 >>> 15 | 32752 << -15;
        PacketWriter.mediumLowMask = Integer.reverse(-33554432);
        PacketWriter.mediumLowFlag = (268435456 >>> 117 | 268435456 << -117) & ~0;
        PacketWriter.mediumLowShift = (4 >>> 190 | 4 << -190) & ~0;
        PacketWriter.mediumMidShift = (234881024 >>> 249 | 234881024 << -249) & ~0;
        PacketWriter.mediumMidMask = (16646144 >>> 209 | 16646144 << -209) & ~0;
        PacketWriter.mediumMidFlag = Integer.reverse(16777216);
        PacketWriter.mediumMidPosition = Integer.reverse(268435456);
        PacketWriter.mediumHighShift = 1835008 >>> 49 | 1835008 << -49;
        PacketWriter.varIntEncodeFourByteLimit = -2147483641 >>> 35 | -2147483641 << -35;
        PacketWriter.intLowMask = Integer.reverse(-33554432);
        PacketWriter.intLowFlag = Integer.reverse(16777216);
        PacketWriter.intLowShift = 25165824 >>> 244 | 25165824 << -244;
        PacketWriter.intSecondShift = Integer.reverse(-536870912);
        PacketWriter.intSecondMask = 8323072 >>> 240 | 8323072 << -240;
        PacketWriter.intSecondFlag = Integer.reverse(16777216);
        PacketWriter.intSecondPosition = Integer.reverse(134217728);
        PacketWriter.intThirdShift = Integer.reverse(1879048192);
        PacketWriter.intThirdMask = Integer.reverse(-33554432);
        PacketWriter.intThirdFlag = Integer.reverse(16777216);
        PacketWriter.intThirdPosition = Integer.reverse(268435456);
        PacketWriter.intHighShift = Integer.reverse(-1476395008);
        PacketWriter.fiveLowMask = Integer.reverse(-33554432);
        PacketWriter.fiveLowFlag = Integer.reverse(16777216);
        PacketWriter.fiveLowShift = 1536 >>> 134 | 1536 << -134;
        PacketWriter.fiveSecondShift = Integer.reverse(-536870912);
        PacketWriter.fiveSecondMask = (1040384 >>> 77 | 1040384 << -77) & ~0;
        PacketWriter.fiveSecondFlag = (131072 >>> 106 | 131072 << -106) & ~0;
        PacketWriter.fiveSecondPosition = Integer.reverse(134217728);
        PacketWriter.fiveThirdShift = Integer.reverse(1879048192);
        PacketWriter.fiveThirdMask = Integer.reverse(-33554432);
        PacketWriter.fiveThirdFlag = Integer.reverse(16777216);
        PacketWriter.fiveThirdPosition = 134217728 >>> 248 | 134217728 << -248;
        PacketWriter.fiveFourthShift = Integer.reverse(-1476395008);
        PacketWriter.fiveFourthMask = 130048 >>> 138 | 130048 << -138;
        PacketWriter.fiveFourthFlag = Integer.reverse(16777216);
        PacketWriter.fiveHighShift = 234881024 >>> 183 | 234881024 << -183;
        PacketWriter.maxByteArrayLength = Integer.reverse(-131072);
        PacketWriter.stringSiteLimitKey = -1073741824 >>> 190 | -1073741824 << -190;
        PacketWriter.decryptKeyHigh = Long.reverse(947006842124625864L);
        PacketWriter.decryptKeyLow = Long.reverse(-4467570830351532032L);
        PacketWriter.formatArgCountLong = Integer.reverse(Integer.MIN_VALUE);
        PacketWriter.formatIndexZeroAlt = 0 >>> 230 | 0 << -230;
        PacketWriter.stringSiteLengthKey = Integer.reverse(536870912);
        PacketWriter.stringSiteKeyC = Long.reverse(-3520563988226906168L);
        PacketWriter.decryptedStringSize = (83886080 >>> 216 | 83886080 << -216) & ~0;
        PacketWriter.encryptedStringCount = (5242880 >>> 116 | 5242880 << -116) & ~0;
        // Both arrays must exist before initDecryptedStrings writes into encryptedStrings, so this
        // order has to stay.
        PacketWriter.decryptedStringCache = new String[PacketWriter.decryptedStringSize];
        PacketWriter.encryptedStrings = new String[PacketWriter.encryptedStringCount];
        initDecryptedStrings();
    }
}
