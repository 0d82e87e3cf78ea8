/*
 * Encodes and decodes length-prefixed strings, byte arrays and string arrays on Netty buffers,
 * using a VarInt codec for every length and count. Each writer checks its limit and throws a
 * DecoderException whose text comes from a cached string lookup; the readers check lengths before
 * they allocate. Text for those messages is fetched through `linkString0` to `linkString5`, which
 * link lazily built call sites to the decrypting method `a`. The static initializer must fill
 * every numeric field, size both string arrays and fill the encoded slots before it builds the
 * shared corrupted-frame exception, because that last step already goes through this lookup path.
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

/**
 * Every member is static, so the masks, limits, string caches and linked call sites are shared by
 * all callers and threads once the class has initialized.
 */
public class PacketIO {

    /**
     * The int and long fields from here down are assigned only in the static initializer. Each
     * one's meaning follows from where it is used (a mask, a shift, an array size or index, or a
     * message key), not from its name.
     */
    private static int active;
    private static int orMaskK;
    private static int intMaskA;
    private static int intShiftB;
    private static int fourthCounterIndex;
    private static int orMaskC;
    private static long seedLong;
    private static int maskM;
    private static int seedG;
    private static int maskAll;
    private static int zeroOffset;
    private static int finalShift;
    private static int encodedLength;
    private static int intTableIndexB;
    private static int maskE;
    private static int timeSeedB;
    private static long blockedFlags;
    private static long defaultAddressFlags;
    private static int shiftI;
    private static int keyByteU;
    private static int longTableSize;
    private static int maskF;
    private static int intervalMillis;
    private static int firstCounterIndex;
    private static int fifthIndex;
    private static int shiftG;
    private static int intTableIndexJ;
    private static int intTableIndexC;
    private static int trueResult;
    private static int intSeedI;
    private static int seventhIndex;
    private static int secondListEnabled;
    /**
     * Cache of decrypted texts, indexed like `encodedStrings`; a null slot means that entry has
     * not been decrypted yet.
     */
    private static String[] decodedStrings;
    private static int shiftK;
    private static int orMaskA;
    private static int orMaskB;
    private static int intTableIndexI;
    private static int trailerMask;
    /**
     * One exception instance built during class initialization and rethrown by every failing
     * `readVarInt`, so its stack trace always points at initialization rather than at the failing
     * read.
     */
    private static final DecoderException corruptedFrameError;
    private static long seedD;
    /**
     * Base64 ciphertexts filled by `initEncodedStrings`; `a` decrypts them on demand into the
     * matching slot of `decodedStrings`.
     */
    private static String[] encodedStrings;
    private static int shiftH;
    private static int cipherKeySeed;
    private static int intTableIndexG;
    private static int orMaskD;
    private static int shiftL;
    private static int emptyArrayLength;
    private static int intTableIndexE;
    private static int maskFull;
    private static int eighthIndex;
    private static int shiftM;
    private static int seedO;
    private static int seedH;
    private static long seedS;
    private static int maskH;
    private static long zeroFlag;
    private static int sizeIndex;
    private static int deniedResult;
    private static int orMaskF;
    private static long encryptedStringCount;
    private static int shiftN;
    private static int intTableIndexH;
    private static int orMaskG;
    private static int maskG;
    private static int orMaskH;
    /**
     * Its initializer runs before the static block, so `writeString` sees this value even for
     * calls made during class initialization.
     */
    private static int maxStringLength = 32767;
    private static int intSeedN;
    private static long stringKey;
    private static int allowedFlags;
    private static int maskI;
    private static int seedW;
    private static long keyByteT;
    private static int intTableIndexK;
    private static int orMaskI;
    private static long listSizeHint;
    private static int resetValue;
    private static int ninthIndex;
    private static int seedMask;
    private static int shiftO;
    private static int intTableIndexD;
    private static int timeSeedA;
    private static int shiftP;
    private static int limitTable;
    private static int shiftQ;
    private static int shiftR;
    private static int maskK;
    private static int shiftS;
    private static int longTableIndexB;
    private static int longTableIndexA;
    private static int sixthIndex;
    private static int hostNameDefaultFlags;
    private static int seedP;
    private static int stringCacheSize;
    private static int orMaskJ;
    private static int seedJ;
    private static int shiftT;
    private static int decodedLength;
    private static int intSeedF;
    private static int maskL;
    private static int counterArrayLength;

    /**
     * Applies the fixed `maxStringLength` limit; a null value is passed through and written as the
     * null marker.
     */
    public static void writeString(ByteBuf buf, @Nullable String value) {
        writeBoundedString(buf, value, maxStringLength);
    }

    @Nullable
    public static String readString(ByteBuf buf) {
        // The read bound is `intSeedI` rather than `maxStringLength`, so the read and write limits
        // come from separate fields.
        return readBoundedString(buf, intSeedI);
    }

    /**
     * The limit is checked against `value.length()`, which counts UTF-16 chars, while the prefix
     * written is the UTF-8 byte count. Non-ASCII text can therefore produce a prefix larger than
     * `maxLength`.
     */
    public static void writeBoundedString(ByteBuf buf, @Nullable String value, int maxLength) {
        if (value != null) {
            if (value.length() > maxLength) {
                // Message lookup happens only on this failing path, so call sites are linked
                // lazily the first time an oversized string is seen.
                String message = linkString4(zeroOffset & cipherKeySeed, seedD);
                // The format array is sized by `emptyArrayLength`, and the limit and actual length
                // go to the slots `intSeedF` and `seedG`, all taken from the static initializer.
                Object[] formatArgs = new Object[emptyArrayLength];
                formatArgs[intSeedF] = maxLength;
                formatArgs[seedG] = value.length();
                throw new DecoderException(String.format(message, formatArgs));
            } else {
                // Encoding happens once here, so the length prefix and the payload describe the
                // same byte array.
                byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
                writeVarInt(buf, bytes.length);
                buf.writeBytes(bytes);
            }
        } else {
            // A null string is written as a VarInt marker with no payload bytes after it.
            writeVarInt(buf, seedH);
        }

    }

    // Oversized or truncated strings are skipped when possible and read as null.
    @Nullable
    public static String readBoundedString(ByteBuf buf, int maxLength) {
        // Reading the prefix consumes its bytes whether or not the string is accepted below.
        int length = readVarInt(buf);
        // The prefix is accepted only when it is non-negative, within `maxLength` and fully
        // present in the buffer. The negative check matters because a five-byte VarInt can decode
        // to a negative int.
        if (length >= 0 && length <= maxLength && buf.readableBytes() >= length) {
            byte[] bytes = new byte[length];
            buf.readBytes(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        } else {
            // An oversized string that is fully present is skipped, so the next field lines up. A
            // truncated one is left in place: with a length of 10 and 4 readable bytes, nothing is
            // skipped and those 4 bytes stay unread.
            if (length > 0 && buf.isReadable(length)) {
                buf.skipBytes(length);
            }

            // Null here covers negative, oversized and truncated lengths alike, so callers cannot
            // tell these cases apart from the null marker.
            return null;
        }
    }

    public static void writeByteArray(ByteBuf buf, byte[] bytes) {
        // Over-limit arrays throw before any byte is written, so the buffer is unchanged on
        // failure.
        if (bytes.length > allowedFlags) {
            String message = linkString2(hostNameDefaultFlags, blockedFlags ^ defaultAddressFlags);
            Object[] formatArgs = new Object[intervalMillis];
            // The format array is sized by `intervalMillis` and receives the array length in slot
            // `resetValue`.
            formatArgs[resetValue] = bytes.length;
            throw new DecoderException(String.format(message, formatArgs));
        } else {
            writeVarInt(buf, bytes.length);
            buf.writeBytes(bytes);
        }
    }

    public static byte[] readByteArray(ByteBuf buf) {
        int length = readVarInt(buf);
        // The readable-bytes check comes before allocation, so a large claimed length cannot make
        // the reader allocate memory for data that is not there.
        if (length < 0 || length > trueResult || length > buf.readableBytes()) {
            String message = linkString3(deniedResult & stringCacheSize, encryptedStringCount);
            Object[] formatArgs = new Object[seventhIndex];
            formatArgs[intTableIndexJ] = length;
            // The length prefix has already been consumed when this throws, so the buffer is left
            // past the VarInt.
            throw new DecoderException(String.format(message, formatArgs));
        } else {
            byte[] bytes = new byte[length];
            buf.readBytes(bytes);
            return bytes;
        }
    }

    public static void writeStringArray(ByteBuf buf, String[] values) {
        // Only the element count is limited here. Each element is then checked by `writeString`
        // against `maxStringLength`, so a failure can come after some elements are already
        // written.
        if (values.length > seedJ) {
            String message = linkString5(timeSeedB, zeroFlag ^ listSizeHint);
            Object[] formatArgs = new Object[intSeedN];
            formatArgs[seedO] = values.length;
            throw new DecoderException(String.format(message, formatArgs));
        } else {
            writeVarInt(buf, values.length);
            int count = values.length;

            // Elements are written in order, each through `writeString`, so a null element becomes
            // the null marker rather than failing.
            for(int index = seedP; index < count; ++index) {
                String value = values[index];
                writeString(buf, value);
            }

        }
    }

    public static String[] readStringArray(ByteBuf buf) {
        int length = readVarInt(buf);
        // The count is checked against the remaining readable bytes because every element needs at
        // least one prefix byte. For example, a count of 8 with 5 bytes left is rejected before
        // the array is allocated.
        if (length < 0 || length > limitTable || length > buf.readableBytes()) {
            String message = linkString1(maskAll, seedS ^ keyByteT);
            Object[] formatArgs = new Object[intTableIndexE];
            formatArgs[timeSeedA] = length;
            throw new DecoderException(String.format(message, formatArgs));
        } else {
            String[] values = new String[length];

            for(int index = PacketIO.seedW; index < length; ++index) {
                // Elements go through `readString`, so each slot may be null for a null marker, or
                // for an oversized or truncated entry, without ending the loop.
                values[index] = readString(buf);
            }

            return values;
        }
    }

    // Writes the value as a VarInt, seven bits per byte with a continuation bit.
    public static void writeVarInt(ByteBuf buf, int value) {
        // The mask tests pick the shortest form. The first branch writes one byte and the second
        // packs two encoded bytes into one big-endian `writeShort`; anything wider goes to
        // `writeLargeVarInt`.
        if ((value & active) == 0) {
            buf.writeByte(value);
        } else if ((value & secondListEnabled) == 0) {
            // The low part is masked, marked by OR-ing in the continuation flag and shifted into
            // the high byte, while the remaining high bits drop into the low byte.
            buf.writeShort((value & intTableIndexG | eighthIndex) << intTableIndexK | value >>> intTableIndexI);
        } else {
            writeLargeVarInt(buf, value);
        }

    }

    /**
     * Repeats the one-byte and two-byte cases with its own set of fields, then adds three-, four-
     * and five-byte forms. Each form is built as one integer and written in a single Netty call.
     */
    private static void writeLargeVarInt(ByteBuf buf, int value) {
        if ((value & intTableIndexC) == 0) {
            buf.writeByte(value);
        } else if ((value & intTableIndexH) == 0) {
            buf.writeShort((value & intTableIndexD | longTableSize) << longTableIndexA | value >>> longTableIndexB);
        } else if ((value & intTableIndexB) == 0) {
            // The three-byte form places three seven-bit groups, the first two flagged as
            // continuing, into one `writeMedium`.
            buf.writeMedium((value & sizeIndex | orMaskH) << shiftH | (value >>> shiftL & maskI | orMaskK) << orMaskI | value >>> maskK);
        } else if ((value & trailerMask) == 0) {
            // The four-byte form writes four groups in one `writeInt`; only the last group carries
            // no OR-ed flag.
            buf.writeInt((value & intMaskA | orMaskG) << shiftM | (value >>> shiftO & maskH | orMaskB) << shiftT | (value >>> shiftN & maskE | orMaskC) << shiftK | value >>> shiftQ);
        } else {
            // Values that need a fifth byte write the first four groups, all flagged, in one int,
            // and then the final high bits below as a separate byte.
            buf.writeInt((value & maskF | orMaskA) << shiftS | (value >>> intShiftB & maskM | orMaskJ) << shiftI | (value >>> shiftG & maskL | orMaskF) << shiftP | (value >>> shiftR & maskG | finalShift));
            buf.writeByte(value >>> orMaskD);
        }

    }

    /**
     * Returns as soon as a byte's continuation test says the value ends. Every byte read is
     * consumed even when the read then fails.
     */
    public static int readVarInt(ByteBuf buf) {
        int result = keyByteU;
        // Capping by `readableBytes` means a value cut off at the end of the buffer, or an empty
        // buffer, ends the loop and throws instead of running past the data.
        int maxBytes = Math.min(ninthIndex, buf.readableBytes());

        for(int index = counterArrayLength; index < maxBytes; ++index) {
            byte current = buf.readByte();
            // Each byte contributes its masked low bits, shifted by `index * fifthIndex`, so later
            // bytes fill higher positions of `result`.
            result |= (current & firstCounterIndex) << index * fifthIndex;
            if ((current & sixthIndex) != fourthCounterIndex) {
                return result;
            }
        }

        // Reached when the byte cap is hit without a terminating byte, or when the buffer runs out
        // first. The same preallocated instance is thrown every time.
        throw corruptedFrameError;
    }

    // Decrypts and caches the string in the given slot; the bootstrap resolves this method by the name "a".
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is mixed with fixed constants before use, so callers pass a transformed
        // key rather than the raw cipher key.
        key = key ^ 0x77L ^ 0x94eafc367137482L;
        // Decryption runs only on the first request for a slot. There is no lock, so two threads
        // may both decrypt; both compute the same text and the last write wins.
        if (decodedStrings[index] == null) {
            SecretKeyFactory keyFactory;
            Cipher cipher;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Any failure to obtain the cipher or key factory is turned into an unchecked
                // RuntimeException, so the checked exceptions declared by this method come only
                // from the steps below.
                throw new RuntimeException(StringDecoderJ.unscramble("", (byte) 5, 67));
            }

            // The 64-bit key is split big-endian into eight bytes: byte 0 is the top eight bits,
            // and byte i is `(key << 8*i) >>> 56`.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int byteIndex = 1; byteIndex < 8; ++byteIndex) {
                keyBytes[byteIndex] = (byte)((int)(key << byteIndex * 8 >>> 56));
            }

            // Mode 2 is `Cipher.DECRYPT_MODE`, with a DES key built from the eight bytes and an
            // all-zero eight-byte IV.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored slot is Base64-decoded, decrypted and read as UTF-8. A bad key or corrupt
            // data throws here and leaves the slot null, so a later call retries.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    /**
     * Must run after `encodedStrings` has been allocated, because it writes into that array by
     * index.
     */
    private static void initEncodedStrings() {
        try {
            stringKey = 7539487521361926020L;
            // The key bytes are derived with the same big-endian split as in `a`, from `stringKey`
            // XOR a constant.
            long keyBits = stringKey ^ 0x94eafc367137482L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyBits >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (int) (keyBits << byteIndex * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With `stages` fixed at 1, the loop body runs once, so only `case 0` fills any slots:
            // entries 0 to 5.
            int stages = 1;
            for (int stage = 0; stage < stages; stage++) {
                switch (stage) {
                    case 0:
                        encodedStrings[0] = StringDecoderL.reveal("", (byte) 103, 70);
                        encodedStrings[1] = TextUnscrambler.restore("", (byte) 103, 69);
                        encodedStrings[2] = LabelDecoder.reveal("", (byte) 103, 70);
                        encodedStrings[3] = TextDecoder.unmask("", (byte) 103, 66);
                        encodedStrings[4] = CipherText.unscramble("", (byte) 103, 67);
                        encodedStrings[5] = TextUnscrambler.decode("", (byte) 103, 65);
                        break;
                    case 1:
                        encodedStrings[0] = EncodedText.decode("", (byte) 103, 65);
                        encodedStrings[1] = LabelDecoder.decipher("", (byte) 103, 68);
                        encodedStrings[2] = StringDecoderJ.unscramble("", (byte) 103, 67);
                        encodedStrings[3] = TextDecoder.decode("", (byte) 103, 65);
                        encodedStrings[4] = ScrambledText.unscramble("", (byte) 103, 67);
                        encodedStrings[5] = HiddenText.decipher("", (byte) 103, 68);
                        break;
                    case 2:
                        encodedStrings[0] = ObscuredText.unmask("", (byte) 103, 66);
                        break;
                    case 4:
                        encodedStrings[0] = ScrambledText.unscramble("", (byte) 103, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any Throwable, checked ones included, is rethrown unchanged through `rethrow` and
            // ends class initialization with an error.
            throw rethrow(thrown);
        }
    }

    /**
     * Runs as a bootstrap: it resolves the static method `a` in this class by name and descriptor
     * and adapts it to the requested `type`.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // A MutableCallSite is returned, so its target could later be replaced.
            // `CallSiteLinker.site` checks that its target type equals the requested one.
            return new MutableCallSite(lookup.findStatic(PacketIO.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(LabelDecoder.decode("", (byte) 28, 65), PacketIO.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            // Lookup or adaptation failures become a RuntimeException whose message includes the
            // requested name and type, with the original exception as cause.
            throw new RuntimeException(MessageTextT.decipher("", (byte) 28, 68) + name + LabelDecoderT.decode("", (byte) 28, 65) + type.toString(), exception);
        }
    }

    /**
     * Because of erasure the cast to `T` is not checked, so any Throwable, checked ones included,
     * leaves this method unwrapped without being declared. The RuntimeException return type lets
     * callers write `throw rethrow(...)`.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses cell 0 of the shared cache. The first call builds and stores a call site; later calls
     * reuse it, or rethrow the stored LinkageError if linking failed.
     */
    private static String linkString0(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                // `linkHandle` supplies the bootstrap handle, and `siteType` fixes the target
                // signature to `(int, long) String`, the same as `a`.
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                // A link failure is cached like a success, so it is reported on every later call
                // instead of linking being retried.
                linked = CallSiteLinker.keep(0, null, error);
            }
        }

        try {
            // `invokeExact` needs the call to match the target type exactly: an int and a long in,
            // with the result cast straight to String.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Anything thrown by the target, such as a decryption failure, is passed through
            // unwrapped via `pass`.
            throw CallSiteLinker.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Cell 1 is reserved for the bootstrap handle, so all six string methods share one lookup of
     * it.
     */
    private static MethodHandle linkHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(PacketIO.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is converted to the matching LinkageError subtype by
                // `failure` before it is cached.
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * The bootstrap signature `(Lookup, String, MethodType) Object` matches the `bootstrap` method
     * above.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Must match the parameter and return types of `a`, or `CallSiteLinker.site` throws
     * WrongMethodTypeException.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy link-and-invoke steps as `linkString0`, using cell 2.
     */
    private static String linkString1(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Same as `linkString0`, using cell 3.
     */
    private static String linkString2(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Same as `linkString0`, using cell 4.
     */
    private static String linkString3(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Same as `linkString0`, using cell 5.
     */
    private static String linkString4(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Same as `linkString0`, using cell 6, the last of the seven cells.
     */
    private static String linkString5(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.<RuntimeException>pass(thrown);
        }
    }

    /**
     * A write-once holder for either a linked value or the LinkageError from linking it. Cells are
     * shared by all threads through an atomic array.
     */
    private static final class CallSiteLinker {
        /**
         * Seven cells: 0 and 2 to 6 for the string methods, and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // `compareAndSet` from null means the first thread to store wins. Returning
            // `cells.get` rather than the new holder makes racing threads all use that first
            // result.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on every access, so a failed link keeps failing the same
         * way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap,
                           Object lookup,
                           String site,
                           Object method) {
            try {
                // The bootstrap is called with the lookup, site name and method type as its three
                // arguments.
                Object produced = bootstrap.invokeWithArguments(new Object[]{lookup, site, method});
                // The bootstrap must return a CallSite whose target type equals the requested type
                // exactly; either mismatch throws.
                if (!(produced instanceof CallSite produced_site)) {
                    throw new ClassCastException();
                } else {
                    if (!produced_site.getTarget().type().equals(method)) {
                        throw new WrongMethodTypeException();
                    } else {
                        return produced;
                    }
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }


        static Object constant(MethodHandle bootstrap, Object lookup, Object constant_name, Object constant_type) {
            try {
                // The handle is rejected unless it takes at least two parameters and the first is
                // a Lookup.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    // Passing the bootstrap result through an identity handle of the given type
                    // casts or converts it to that type, so a wrong type fails here.
                    return MethodHandles.identity((Class<?>) constant_type)
                            .invoke(bootstrap.invokeWithArguments(new Object[]{lookup, constant_name, constant_type}));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to the LinkageError subtype matching it, or returns the cause
         * as-is if the cause already is a LinkageError.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            } else {
                // IncompatibleClassChangeError is the fallback for any
                // ReflectiveOperationException not matched by the three checks below.
                LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());
                if (error instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(((Throwable)error).getMessage());
                }

                if (error instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(((Throwable)error).getMessage());
                }

                if (error instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(((Throwable)error).getMessage());
                }

                // The cause becomes the reflective exception's own cause when it has one,
                // otherwise the exception itself, so the stack is not lost.
                linkageError.initCause(error.getCause() == null ? error : error.getCause());
                return linkageError;
            }
        }

        /**
         * Same unchecked rethrow as `rethrow`, called with an explicit type argument at each use.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    static {
        // Every value below is computed with `Integer.reverse`, `Long.reverse` or the rotate idiom
        // `x >>> n | x << -n`. `~n + 1` equals `-n`, and `& -1` leaves a value unchanged.
        int zeroOffsetValue = Integer.reverse(0);
        zeroOffset = zeroOffsetValue;
        int cipherKeySeedValue = Integer.reverse(-1);
        cipherKeySeed = cipherKeySeedValue;
        long seedDValue = Long.reverse(-3465200134965066474L);
        seedD = seedDValue;
        int emptyArrayLengthValue = Integer.reverse(1073741824);
        emptyArrayLength = emptyArrayLengthValue;
        int intSeedFValue = Integer.reverse(0);
        intSeedF = intSeedFValue;
        int seedGValue = Integer.reverse(Integer.MIN_VALUE);
        seedG = seedGValue;
        int seedHValue = (-1 >>> 255 | -1 << -255) & -1;
        seedH = seedHValue;
        int intSeedIValue = Integer.reverse(-131072);
        intSeedI = intSeedIValue;
        int seedJValue = Integer.reverse(-33554432);
        seedJ = seedJValue;
        int timeSeedBValue = Integer.reverse(Integer.MIN_VALUE);
        timeSeedB = timeSeedBValue;
        long zeroFlagValue = Long.reverse(2443522576145024278L);
        zeroFlag = zeroFlagValue;
        long listSizeHintValue = Long.reverse(-1297036692682702848L);
        listSizeHint = listSizeHintValue;
        int intSeedNValue = 32 >>> 197 | 32 << ~197 + 1;
        intSeedN = intSeedNValue;
        int seedOValue = Integer.reverse(0);
        seedO = seedOValue;
        int seedPValue = Integer.reverse(0);
        seedP = seedPValue;
        int limitTableValue = (65024 >>> 169 | 65024 << -169) & -1;
        limitTable = limitTableValue;
        int maskAllValue = (16384 >>> 173 | 16384 << ~173 + 1) & -1;
        maskAll = maskAllValue;
        long seedSValue = Long.reverse(2443522576145024278L);
        seedS = seedSValue;
        long keyByteTValue = Long.reverse(-1297036692682702848L);
        keyByteT = keyByteTValue;
        int intTableIndexEValue = Integer.reverse(Integer.MIN_VALUE);
        intTableIndexE = intTableIndexEValue;
        int timeSeedAValue = Integer.reverse(0);
        timeSeedA = timeSeedAValue;
        int seedWValue = Integer.reverse(0);
        seedW = seedWValue;
        int allowedFlagsValue = (-1048569 >>> 20 | -1048569 << ~20 + 1) & -1;
        allowedFlags = allowedFlagsValue;
        int hostNameDefaultFlagsValue = 196608 >>> 240 | 196608 << -240;
        hostNameDefaultFlags = hostNameDefaultFlagsValue;
        long blockedFlagsValue = Long.reverse(2443522576145024278L);
        blockedFlags = blockedFlagsValue;
        long defaultAddressFlagsValue = Long.reverse(-1297036692682702848L);
        defaultAddressFlags = defaultAddressFlagsValue;
        int intervalMillisValue = 16384 >>> 174 | 16384 << ~174 + 1;
        intervalMillis = intervalMillisValue;
        int resetValueValue = Integer.reverse(0);
        resetValue = resetValueValue;
        int trueResultValue = (-2147467265 >>> 95 | -2147467265 << -95) & -1;
        trueResult = trueResultValue;
        int deniedResultValue = (128 >>> 101 | 128 << -101) & -1;
        deniedResult = deniedResultValue;
        int stringCacheSizeValue = (-1 >>> 150 | -1 << -150) & -1;
        stringCacheSize = stringCacheSizeValue;
        long encryptedStringCountValue = Long.reverse(-3465200134965066474L);
        encryptedStringCount = encryptedStringCountValue;
        int seventhIndexValue = 2048 >>> 203 | 2048 << ~203 + 1;
        seventhIndex = seventhIndexValue;
        int intTableIndexJValue = Integer.reverse(0);
        intTableIndexJ = intTableIndexJValue;
        int keyByteUValue = 0 >>> 43 | 0 << -43;
        keyByteU = keyByteUValue;
        int ninthIndexValue = (80 >>> 36 | 80 << ~36 + 1) & -1;
        ninthIndex = ninthIndexValue;
        int counterArrayLengthValue = 0 >>> 70 | 0 << -70;
        counterArrayLength = counterArrayLengthValue;
        int firstCounterIndexValue = (-1073741793 >>> 190 | -1073741793 << ~190 + 1) & -1;
        firstCounterIndex = firstCounterIndexValue;
        int fifthIndexValue = (112 >>> 228 | 112 << -228) & -1;
        fifthIndex = fifthIndexValue;
        int sixthIndexValue = Integer.reverse(16777216);
        sixthIndex = sixthIndexValue;
        int fourthCounterIndexValue = 256 >>> 33 | 256 << -33;
        fourthCounterIndex = fourthCounterIndexValue;
        int activeValue = 33554431 >>> 153 | 33554431 << -153;
        active = activeValue;
        int secondListEnabledValue = -1048513 >>> 6 | -1048513 << -6;
        secondListEnabled = secondListEnabledValue;
        int intTableIndexGValue = Integer.reverse(-33554432);
        intTableIndexG = intTableIndexGValue;
        int eighthIndexValue = Integer.reverse(16777216);
        eighthIndex = eighthIndexValue;
        int intTableIndexKValue = (1 >>> 221 | 1 << ~221 + 1) & -1;
        intTableIndexK = intTableIndexKValue;
        int intTableIndexIValue = (14680064 >>> 213 | 14680064 << ~213 + 1) & -1;
        intTableIndexI = intTableIndexIValue;
        int intTableIndexCValue = Integer.reverse(33554431);
        intTableIndexC = intTableIndexCValue;
        int intTableIndexHValue = Integer.reverse(262143);
        intTableIndexH = intTableIndexHValue;
        int intTableIndexDValue = (1040384 >>> 77 | 1040384 << ~77 + 1) & -1;
        intTableIndexD = intTableIndexDValue;
        int longTableSizeValue = Integer.reverse(16777216);
        longTableSize = longTableSizeValue;
        int longTableIndexAValue = Integer.reverse(268435456);
        longTableIndexA = longTableIndexAValue;
        int longTableIndexBValue = Integer.reverse(-536870912);
        longTableIndexB = longTableIndexBValue;
        int intTableIndexBValue = -268435329 >>> 71 | -268435329 << ~71 + 1;
        intTableIndexB = intTableIndexBValue;
        int sizeIndexValue = (1040384 >>> 173 | 1040384 << ~173 + 1) & -1;
        sizeIndex = sizeIndexValue;
        int orMaskHValue = Integer.reverse(16777216);
        orMaskH = orMaskHValue;
        int shiftHValue = 2097152 >>> 209 | 2097152 << -209;
        shiftH = shiftHValue;
        int shiftLValue = 1879048192 >>> 252 | 1879048192 << ~252 + 1;
        shiftL = shiftLValue;
        int maskIValue = Integer.reverse(-33554432);
        maskI = maskIValue;
        int orMaskKValue = (262144 >>> 11 | 262144 << -11) & -1;
        orMaskK = orMaskKValue;
        int orMaskIValue = Integer.reverse(268435456);
        orMaskI = orMaskIValue;
        int maskKValue = (56 >>> 2 | 56 << -2) & -1;
        maskK = maskKValue;
        int trailerMaskValue = Integer.reverse(15);
        trailerMask = trailerMaskValue;
        int intMaskAValue = -1073741793 >>> 190 | -1073741793 << -190;
        intMaskA = intMaskAValue;
        int orMaskGValue = Integer.reverse(16777216);
        orMaskG = orMaskGValue;
        int shiftMValue = (805306368 >>> 249 | 805306368 << ~249 + 1) & -1;
        shiftM = shiftMValue;
        int shiftOValue = Integer.reverse(-536870912);
        shiftO = shiftOValue;
        int maskHValue = Integer.reverse(-33554432);
        maskH = maskHValue;
        int orMaskBValue = Integer.reverse(16777216);
        orMaskB = orMaskBValue;
        int shiftTValue = Integer.reverse(134217728);
        shiftT = shiftTValue;
        int shiftNValue = 28672 >>> 235 | 28672 << -235;
        shiftN = shiftNValue;
        int maskEValue = Integer.reverse(-33554432);
        maskE = maskEValue;
        int orMaskCValue = (67108864 >>> 115 | 67108864 << -115) & -1;
        orMaskC = orMaskCValue;
        int shiftKValue = Integer.reverse(268435456);
        shiftK = shiftKValue;
        int shiftQValue = 42 >>> 33 | 42 << ~33 + 1;
        shiftQ = shiftQValue;
        int maskFValue = Integer.reverse(-33554432);
        maskF = maskFValue;
        int orMaskAValue = 16384 >>> 71 | 16384 << -71;
        orMaskA = orMaskAValue;
        int shiftSValue = 6291456 >>> 146 | 6291456 << ~146 + 1;
        shiftS = shiftSValue;
        int intShiftBValue = Integer.reverse(-536870912);
        intShiftB = intShiftBValue;
        int maskMValue = Integer.reverse(-33554432);
        maskM = maskMValue;
        int orMaskJValue = (268435456 >>> 85 | 268435456 << -85) & -1;
        orMaskJ = orMaskJValue;
        int shiftIValue = Integer.reverse(134217728);
        shiftI = shiftIValue;
        int shiftGValue = (458752 >>> 111 | 458752 << ~111 + 1) & -1;
        shiftG = shiftGValue;
        int maskLValue = (16646144 >>> 49 | 16646144 << ~49 + 1) & -1;
        maskL = maskLValue;
        int orMaskFValue = (268435456 >>> 181 | 268435456 << -181) & -1;
        orMaskF = orMaskFValue;
        int shiftPValue = 268435456 >>> 25 | 268435456 << ~25 + 1;
        shiftP = shiftPValue;
        int shiftRValue = 88080384 >>> 118 | 88080384 << -118;
        shiftR = shiftRValue;
        int maskGValue = Integer.reverse(-33554432);
        maskG = maskGValue;
        int finalShiftValue = Integer.reverse(16777216);
        finalShift = finalShiftValue;
        int orMaskDValue = Integer.reverse(939524096);
        orMaskD = orMaskDValue;
        int decodedLengthValue = Integer.reverse(1610612736);
        decodedLength = decodedLengthValue;
        int encodedLengthValue = 49152 >>> 45 | 49152 << -45;
        encodedLength = encodedLengthValue;
        int seedMaskValue = (640 >>> 135 | 640 << ~135 + 1) & -1;
        seedMask = seedMaskValue;
        int maskFullValue = Integer.reverse(-1);
        maskFull = maskFullValue;
        long seedLongValue = Long.reverse(-3465200134965066474L);
        seedLong = seedLongValue;
        // Both string arrays are sized only after all numeric fields are set, because their
        // lengths come from those fields.
        int decodedSize = decodedLength;
        decodedStrings = new String[decodedSize];
        int encodedSize = encodedLength;
        encodedStrings = new String[encodedSize];
        // Must follow the allocation of `encodedStrings`, and must precede the first lookup so
        // that `a` finds ciphertext in its slots.
        initEncodedStrings();
        // Built last because the message comes through `linkString0` and `a`, which need both
        // string arrays and the filled encoded slots. Any failure here fails class initialization.
        corruptedFrameError = new CorruptedFrameException(linkString0(seedMask & maskFull, seedLong));
    }

}
