/*
 * Reads and writes length-prefixed values on Netty ByteBufs: variable-length ints, strings, string
 * arrays and byte arrays. Each read method reads a varint length with readVarInt, checks it
 * against a limit and against the readable bytes, then copies that many bytes; each write method
 * checks its own limit, writes the varint length and then the payload. Error messages come from
 * linkString0 to linkString5, which link a call site once through bootstrapHandle and
 * bootstrapCallSite to method a, which decrypts and caches a table entry. The static initializer
 * must finish first, since it sets the key fields, allocates both string tables, runs initStrings
 * and builds the shared varint exception.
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

public class PacketCodec {

    /**
     * A single shared instance, built in the static initializer and thrown by readVarInt each time
     * a value has no terminating byte within its limit.
     */
    private static final DecoderException varIntTooLongError;

    /**
     * Java uses only the low five bits of an int shift distance, so >>> 74 acts as >>> 10 and <<
     * -74 (or << ~74 + 1) as << 22; each such pair is a 32-bit rotation, and & ~0 keeps every bit.
     */
    private static final int byteArrayLimit = (33553408 >>> 74 | 33553408 << -74) & ~0;
    private static final int zeroIndexM = (0 >>> 111 | 0 << ~111 + 1) & ~0;
    /**
     * Integer.reverse mirrors the 32 bits, moving bit 0 to bit 31 and so on; these constants serve
     * below as limits, masks and shift counts, so changing one changes the wire format or a size
     * limit.
     */
    private static final int allBitsMask = Integer.reverse(-1);
    private static final int nullStringMarker = (-1 >>> 63 | -1 << -63);
    private static final int intLimitCode = Integer.reverse(-131072);
    private static final int stringArrayWriteLimit = Integer.reverse(-33554432);
    private static final int stringArrayErrorCode = Integer.reverse(Integer.MIN_VALUE);
    private static final int stringArrayReadLimit = (-268435449 >>> 156 | -268435449 << ~156 + 1) & ~0;
    private static final int stringErrorCodeA = (4 >>> 65 | 4 << ~65 + 1) & ~0;
    private static final int zeroIndexI = Integer.reverse(0);
    private static final int byteArrayLengthLimit = (-536866817 >>> 61 | -536866817 << ~61 + 1);
    private static final int stringLimitCode = 48 >>> 164 | 48 << -164;
    private static final int byteArrayLimitCode = Integer.reverse(-131072);
    private static final int byteArrayErrorCode = (4 >>> 64 | 4 << -64) & ~0;
    private static final int varIntAccumulator = (0 >>> 227 | 0 << ~227 + 1) & ~0;
    private static final int varIntLengthLimit = Integer.reverse(-1610612736);
    private static final int zeroIndexB = Integer.reverse(0);
    private static final int varIntMaskD = Integer.reverse(-33554432);
    private static final int varIntBitsPerByte = Integer.reverse(-536870912);
    private static final int varIntShiftA = 4096 >>> 37 | 4096 << -37;
    private static final int varIntContinueValue = (4194304 >>> 207 | 4194304 << ~207 + 1) & ~0;
    private static final int varIntMaskA = Integer.reverse(33554431);
    private static final int varIntMaskMedium = Integer.reverse(262143);
    private static final int mediumShiftA = (133169152 >>> 52 | 133169152 << ~52 + 1);
    private static final int intShiftL = Integer.reverse(16777216);
    private static final int intShiftA = Integer.reverse(268435456);
    private static final int varIntShiftC = Integer.reverse(-536870912);
    private static final int varIntMaskB = Integer.reverse(33554431);
    private static final int varIntMaskC = (-4194049 >>> 200 | -4194049 << -200);
    private static final int varIntShiftB = (33292288 >>> 242 | 33292288 << ~242 + 1) & ~0;
    private static final int intMaskB = Integer.reverse(16777216);
    private static final int shortHighShift = Integer.reverse(268435456);
    private static final int varIntShiftF = Integer.reverse(-536870912);
    private static final int mediumMaskA = Integer.reverse(2047);
    private static final int mediumMaskB = (2080768 >>> 110 | 2080768 << ~110 + 1) & ~0;
    private static final int intMaskC = Integer.reverse(16777216);
    private static final int varIntShiftE = Integer.reverse(134217728);
    private static final int mediumShiftB = Integer.reverse(-536870912);
    private static final int mediumMaskC = Integer.reverse(-33554432);
    private static final int mediumMaskD = (512 >>> 194 | 512 << ~194 + 1) & ~0;
    private static final int intMaskA = (2 >>> 94 | 2 << -94) & ~0;
    private static final int varIntShiftI = Integer.reverse(1879048192);
    private static final int varIntMaskHigh = Integer.reverse(15);
    private static final int intMaskF = Integer.reverse(-33554432);
    private static final int intContinueBit = Integer.reverse(16777216);
    private static final int intShiftJ = (6 >>> 158 | 6 << ~158 + 1) & ~0;
    private static final int intShiftG = Integer.reverse(-536870912);
    private static final int mediumMaskE = (65024 >>> 201 | 65024 << -201);
    private static final int mediumMaskG = Integer.reverse(16777216);
    private static final int intShiftB = (67108864 >>> 118 | 67108864 << ~118 + 1);
    private static final int intShiftC = (56 >>> 34 | 56 << -34) & ~0;
    private static final int intShiftD = (130048 >>> 138 | 130048 << -138) & ~0;
    private static final int mediumMaskF = Integer.reverse(16777216);
    private static final int intShiftE = Integer.reverse(268435456);
    private static final int intShiftF = Integer.reverse(-1476395008);
    private static final int varIntMaskE = (16256 >>> 103 | 16256 << -103);
    private static final int intMaskH = (65536 >>> 73 | 65536 << -73);
    private static final int varIntShiftD = Integer.reverse(402653184);
    private static final int intMaskG = (896 >>> 103 | 896 << -103) & ~0;
    private static final int intMaskD = Integer.reverse(-33554432);
    private static final int intMaskL = (16777216 >>> 49 | 16777216 << -49);
    private static final int intMaskM = (256 >>> 196 | 256 << ~196 + 1) & ~0;
    private static final int intShiftI = Integer.reverse(1879048192);
    private static final int intMaskI = (130048 >>> 10 | 130048 << ~10 + 1) & ~0;
    private static final int intMaskJ = Integer.reverse(16777216);
    private static final int intShiftH = Integer.reverse(268435456);
    private static final int varIntMaskF = (1409286144 >>> 250 | 1409286144 << ~250 + 1);
    private static final int intMaskE = Integer.reverse(-33554432);
    private static final int intMaskK = Integer.reverse(16777216);
    private static final int varIntShiftG = (29360128 >>> 20 | 29360128 << ~20 + 1) & ~0;
    private static final int stringTableLimit = (384 >>> 198 | 384 << -198) & ~0;
    private static final int stringTableSize = (768 >>> 7 | 768 << -7);
    private static final int stringLengthLimit = (10240 >>> 107 | 10240 << ~107 + 1);

    /**
     * Indexed by string id: a fills a slot the first time that id is asked for, and a null slot
     * means not yet decrypted. encryptedStrings holds the Base64 input that a reads at the same
     * index.
     */
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    /**
     * The key fields are set at class load; the linkString calls pass one of them, or the XOR of
     * two, as the salt from which a derives its key.
     */
    private static long obfuscatedKeyA;
    private static long obfuscatedKeyB;
    private static long obfuscatedKeyC;
    private static long obfuscatedKeyD;
    private static long obfuscatedKeyE;
    private static long obfuscatedKeyF;
    private static long obfuscatedKeyG;
    private static long obfuscatedKeyH;
    private static long obfuscatedKeyI;
    private static long obfuscatedKeyJ;
    private static long obfuscatedKeyK;

    static {

        // The key fields are set before varIntTooLongError is built, because building it calls
        // linkString0, which needs them and the string tables.
        obfuscatedKeyJ = Long.reverse(5612043824874838523L);
        obfuscatedKeyI = Long.reverse(4026776756040423931L);
        obfuscatedKeyH = Long.reverse(8791026472627208192L);
        obfuscatedKeyG = Long.reverse(4026776756040423931L);
        obfuscatedKeyF = Long.reverse(4026776756040423931L);
        obfuscatedKeyE = Long.reverse(8791026472627208192L);
        obfuscatedKeyD = Long.reverse(8791026472627208192L);
        obfuscatedKeyC = Long.reverse(4026776756040423931L);
        obfuscatedKeyB = Long.reverse(8791026472627208192L);
        obfuscatedKeyK = Long.reverse(5612043824874838523L);

        // Both tables must exist before initStrings writes into encryptedStrings and before the
        // first lookup through a.
        decryptedStrings = new String[stringTableLimit];
        encryptedStrings = new String[stringTableSize];
        initStrings();

        // The first string lookup in the class, so this call links slot 0 and is the first pass
        // through bootstrapHandle, bootstrapCallSite and a.
        varIntTooLongError = new CorruptedFrameException(linkString0(stringLengthLimit, obfuscatedKeyG ^ obfuscatedKeyD));
    }

    /**
     * Derives a 64-bit value, splits it into eight bytes, initialises a DES cipher with it and
     * then fills encryptedStrings; any Throwable, checked or not, is passed on unchanged through
     * rethrow.
     */
    private static void initStrings() {
        try {
            obfuscatedKeyA = -2334155777356363796L;
            long l = obfuscatedKeyA ^ 0x412a2dd1b9fa0e57L;
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;

            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] arrayOfByte = new byte[8];
            // Byte 0 takes the top eight bits; for i from 1 to 7, << 8*i then >>> 56 isolates byte
            // i counted from the top, giving big-endian order. For 0x0102030405060708, i = 1
            // yields 0x0203040506070800 and then 0x02.
            arrayOfByte[0] = (byte) (int) (l >>> 56);
            for (int i = 1; i < 8; i++) {
                arrayOfByte[i] = (byte) (int) (l << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes, the DES block size.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(arrayOfByte)), new IvParameterSpec(new byte[8]));

            int count = 1;

            for(int count2 = 0; count2 < count; ++count2) {
                switch (count2) {
                    case 0:
                        encryptedStrings[0] = StringDecoderB2.decodeVariant70("", (byte) 92, 70);
                        encryptedStrings[1] = ProtocolStrings.decodeVariant70("", (byte) 92, 70);
                        encryptedStrings[2] = StringDecoderH2.decodeVariant69("", (byte)92, 69);
                        encryptedStrings[3] = StringDecoderE.decodeVariant70("", (byte) 92, 70);
                        encryptedStrings[4] = StringDecoderA3.decodeVariant70("", (byte) 92, 70);
                        encryptedStrings[5] = StringDecoderC3.decodeVariant68("", (byte) 92, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderB4.decodeVariant68("", (byte)92, 68);
                        encryptedStrings[1] = StringDecoderD2.decodeVariant65("", (byte)92, 65);
                        encryptedStrings[2] = StringDecoderB2.decodeVariant69("", (byte) 92, 69);
                        encryptedStrings[3] = StringDecoderB.decodeVariant69("", (byte)92, 69);
                        encryptedStrings[4] = StringDecoderN.decodeVariant68("", (byte)92, 68);
                        encryptedStrings[5] = StringDecoderH2.decodeVariant65("", (byte) 92, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderG.decodeVariant68("", (byte)92, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderA4.decodeVariant69("", (byte)92, 69);
                        break;
                    default:
                        break;
                }
            }

        } catch(Throwable undeclared) {
            // The declared RuntimeException return type only lets the caller write throw; rethrow
            // itself never returns.
            throw rethrow(undeclared);
        }
    }

    // Decrypts and caches the string at the given index; found by name and descriptor from bootstrapCallSite.
    private static String a(int id, long subKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends only on subKey, so every call for a given id has to pass a salt that
        // yields the key that entry was encrypted under; a wrong salt makes decryption fail or
        // produce different text.
        long l = subKey ^ 0x5eL ^ 0x412a2dd1b9fa0e57L;
        // Decryption runs only while the slot is null; after the first success the cached string
        // is returned directly.
        if (decryptedStrings[id] == null) {

            Cipher cipher;
            SecretKeyFactory secretKeyFactory;

            try {

                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // A failed cipher lookup drops the original exception and raises a
                // RuntimeException with a message built at run time.
                throw new RuntimeException(StringDecoderA5.decodeStringB("", (byte)11, 70));
            }

            byte[] arrayOfByte = new byte[8];

            // The same big-endian split as in initStrings; the byte casts on shift counts keep
            // their values, since all are below 128.
            arrayOfByte[0] = (byte)(int) (l >>> (byte)56);
            for (int i = (byte)1; i < (byte)8; ++i) {
                arrayOfByte[i] = (byte)(int) (l << (byte)(i * (byte)8) >>> (byte)56);
            }

            cipher.init((byte)2, secretKeyFactory.generateSecret(new DESKeySpec(arrayOfByte)), new IvParameterSpec(new byte[(byte)8]));
            // Base64-decodes the entry, decrypts it and reads the bytes as UTF-8; storing the
            // result before returning lets later calls for this id skip the cipher.
            decryptedStrings[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[id])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[id];
    }

    /**
     * Reads groups least significant first: each byte is masked, shifted left by i times the
     * bits-per-byte constant and ORed into result. If the loop ends without a byte that fails the
     * continue test, because the limit was hit or the buffer ran out, the shared exception is
     * thrown and the bytes read stay consumed; an empty buffer throws at once.
     */
    public static int readVarInt(ByteBuf in) {
        int result = varIntAccumulator;
        // Capping at readableBytes means the loop never reads past the buffer, so a truncated
        // value raises the same exception as an overlong one.
        int bytesRead = Math.min(varIntLengthLimit, in.readableBytes());
        for (int i = zeroIndexB; i < bytesRead; i++) {
            byte part = in.readByte();
            result |= (part & varIntMaskD) << i * varIntBitsPerByte;
            // Returning at the first byte that fails the continue test keeps a value from
            // consuming any byte after its own last byte.
            if ((part & varIntShiftA) != varIntContinueValue) return result;
        }
        throw varIntTooLongError;
    }

    /**
     * Picks the shortest form by testing the value against masks: one byte, two bytes through
     * writeShort, or the longer forms in writeLargeVarInt.
     */
    public static void writeVarInt(ByteBuf out, int value) {
        if ((value & varIntMaskA) == 0) out.writeByte(value);
        else if ((value & varIntMaskMedium) == 0)
            out.writeShort((value & mediumShiftA | intShiftL) << intShiftA | value >>> varIntShiftC);
        else writeLargeVarInt(out, value);
    }

    /**
     * Repeats the one- and two-byte tests, then uses three bytes (writeMedium), four (writeInt) or
     * five (writeInt plus writeByte); each multi-byte form packs its groups into one int so the
     * big-endian write emits them lowest group first.
     */
    private static void writeLargeVarInt(ByteBuf out, int value) {
        if ((value & varIntMaskB) == 0) out.writeByte(value);
        else if ((value & varIntMaskC) == 0)
            out.writeShort((value & varIntShiftB | intMaskB) << shortHighShift | value >>> varIntShiftF);
        else if ((value & mediumMaskA) == 0)
            out.writeMedium((value & mediumMaskB | intMaskC) << varIntShiftE | (value >>> mediumShiftB & mediumMaskC | mediumMaskD) << intMaskA | value >>> varIntShiftI);
        else if ((value & varIntMaskHigh) == 0)
            out.writeInt((value & intMaskF | intContinueBit) << intShiftJ | (value >>> intShiftG & mediumMaskE | mediumMaskG) << intShiftB | (value >>> intShiftC & intShiftD | mediumMaskF) << intShiftE | value >>> intShiftF);
        else {
            // Four groups go out in one int, and the remaining high bits follow as a fifth byte.
            out.writeInt((value & varIntMaskE | intMaskH) << varIntShiftD | (value >>> intMaskG & intMaskD | intMaskL) << intMaskM | (value >>> intShiftI & intMaskI | intMaskJ) << intShiftH | (value >>> varIntMaskF & intMaskE | intMaskK));
            out.writeByte(value >>> varIntShiftG);
        }
    }

    /**
     * Elements can be null, because readNullableString returns null on a bad length instead of
     * throwing.
     */
    public static String[] readStringArray(ByteBuf in) {
        int length = readVarInt(in);
        // Each element needs at least one byte for its own length prefix, so a count above
        // readableBytes cannot be met; for example, count 3 with 2 readable bytes is rejected
        // before the array is allocated.
        if (length >= 0 && length <= stringArrayReadLimit && length <= in.readableBytes()) {
            String[] ret = new String[length];
            for (int i = zeroIndexI; i < length; i++) {
                ret[i] = readNullableString(in);
            }
            return ret;
        }
        // The message is formatted with the length that was read, so a negative or oversized count
        // appears in the error.
        throw new DecoderException(String.format(linkString1(stringErrorCodeA, obfuscatedKeyI ^ PacketCodec.obfuscatedKeyH), length));
    }

    /**
     * The array must not be null; null elements are written by writeString as the null marker
     * alone.
     */
    public static void writeStringArray(ByteBuf out, String[] array) {
        if (array.length <= stringArrayWriteLimit) {
            writeVarInt(out, array.length);
            for (String s : array) writeString(out, s);
        } else
            throw new DecoderException(String.format(linkString3(stringArrayErrorCode, obfuscatedKeyK), array.length));
    }

    /**
     * A zero length gives an empty array; the readableBytes check rejects a too-large length
     * before allocation.
     */
    public static byte[] readByteArray(ByteBuf in) {
        int length = readVarInt(in);
        if (length >= 0 && length <= byteArrayLimitCode && length <= in.readableBytes()) {
            byte[] ret = new byte[length];
            // Copies exactly length bytes and advances the reader index by that much.
            in.readBytes(ret);
            return ret;
        }
        throw new DecoderException(String.format(linkString2(byteArrayErrorCode, obfuscatedKeyC ^ obfuscatedKeyE), length));
    }

    public static void writeByteArray(ByteBuf out, byte[] array) {
        // The length is checked before anything is written, so a rejected array leaves out
        // unchanged.
        if (array.length <= byteArrayLengthLimit) {
            writeVarInt(out, array.length);
            out.writeBytes(array);
        } else
            throw new DecoderException(String.format(linkString4(stringLimitCode, obfuscatedKeyF ^ obfuscatedKeyB), array.length));
    }

    /**
     * Returns null instead of throwing when the length is negative, over maxLength or past the
     * readable bytes. maxLength limits the UTF-8 byte count, not characters.
     */
    @Nullable
    public static String readString(ByteBuf in, int maxLength) {
        int length = readVarInt(in);
        if (length >= 0 && length <= maxLength && in.readableBytes() >= length) {
            byte[] ret = new byte[length];
            in.readBytes(ret);
            return new String(ret, StandardCharsets.UTF_8);
        }
        // Only the over-limit case with enough bytes gets here, so skipping the payload keeps the
        // buffer aligned with the next field. With maxLength 16, prefix 20 and 25 readable, 20 are
        // skipped and 5 remain; with only 10 readable, nothing is skipped. A negative prefix
        // consumes only itself.
        if (length > 0 && in.isReadable(length)) in.skipBytes(length);
        return null;
    }

    @Nullable
    public static String readNullableString(ByteBuf in) {
        // Same null rules as readString, with a fixed byte limit.
        return readString(in, intLimitCode);
    }

    public static void writeString(ByteBuf out, @Nullable String string) {
        // Uses byteArrayLimit as the character limit.
        writeStringLimited(out, string, byteArrayLimit);
    }

    public static void writeStringLimited(ByteBuf out, @Nullable String string, int maxLength) {
        if (string != null) {
            // The check counts UTF-16 chars, but the prefix holds the UTF-8 byte count: "é" counts
            // as 1 here and is written as 2 bytes.
            if (string.length() <= maxLength) {
                byte[] ret = string.getBytes(StandardCharsets.UTF_8);
                writeVarInt(out, ret.length);
                out.writeBytes(ret);
            } else
                throw new DecoderException(String.format(linkString5(zeroIndexM & allBitsMask, obfuscatedKeyJ), maxLength, string.length()));
        } else {
            // A null string writes only this prefix, with no payload.
            writeVarInt(out, nullStringMarker);
        }
    }

    /**
     * Holds the result of one linkage step, either a value or a LinkageError. cells has seven
     * slots: slot 1 holds the bootstrap handle, and slots 0 and 2 to 6 hold the call sites of the
     * six linkString methods.
     */
    private static final class CallLinkage {

        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(7);

        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty slot, so under a race the first stored result
         * wins and every caller gets that same object back.
         */
        static CallLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallLinkage(value, error));
            return cells.get(slot);
        }

        /**
         * A stored failure is rethrown on each call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and requires a CallSite whose target type
         * equals args[2]; Errors pass through unchanged and any other Throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            Object site;
            try {
                site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return site;
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                Class<?> expected = (Class<?>) args[2];
                Object value = bootstrap.invokeWithArguments(args);
                // identity(c).invoke(v) verifies v is a c (works for primitives too).
                return MethodHandles.identity(expected).invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Returns the cause directly when it is already a LinkageError; otherwise it maps
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to their Error
         * counterparts, and any other exception to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError wrapper = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                wrapper = new IllegalAccessError(e.getMessage());
            else if (e instanceof NoSuchMethodException)
                wrapper = new NoSuchMethodError(e.getMessage());
            else if (e instanceof NoSuchFieldException)
                wrapper = new NoSuchFieldError(e.getMessage());
            // The cause is the original cause when there is one, else the exception itself.
            wrapper.initCause(e.getCause() == null ? e : e.getCause());
            return wrapper;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Finds the static method named a in this class using a descriptor built at run time, adapts
     * it with asType to the requested type, which is the (int, long) String shape from
     * stringLinkType, and wraps it in a MutableCallSite. A lookup failure becomes a
     * RuntimeException whose message includes name and type.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type)  {
        try {
            return new MutableCallSite(caller.findStatic(PacketCodec.class,
                    new String(new byte[]{'a'}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderB2.decodeVariant68("", (byte) 82, 68), PacketCodec.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderB4.decodeVariant69("", (byte) 82, 69) + name + StringDecoderC2.decodeVariant68("", (byte) 82, 68) + type.toString(), e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle, so the reflective lookup runs at most once unless two threads
        // race, and then keep makes both use the first result.
        CallLinkage cached = CallLinkage.cells.get(1);
        if (cached == null) {
            try {
                cached = CallLinkage.keep(1, MethodHandles.lookup().findStatic(PacketCodec.class, "", bootstrapMethodType()), null);
            } catch (ReflectiveOperationException bootstrapFailure) {
                // Reflective failures are turned into a LinkageError by failure and cached, so
                // later calls rethrow the same error.
                cached = CallLinkage.keep(1, null, CallLinkage.failure(bootstrapFailure));
            } catch (LinkageError linkFailure) {
                cached = CallLinkage.keep(1, null, linkFailure);
            }
        }
        return (MethodHandle) cached.get();
    }

    /**
     * The (Lookup, String, MethodType) to Object shape matches bootstrapCallSite's signature.
     */
    private static MethodType bootstrapMethodType() {
        Class<?>[] p = new Class[3];
        p[0] = java.lang.invoke.MethodHandles.Lookup.class;
        p[1] = java.lang.String.class;
        p[2] = java.lang.invoke.MethodType.class;
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, p);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }

    /**
     * invokeExact in the linkString methods requires exactly this type: the index must stay int,
     * the salt long, and the result cast to String.
     */
    private static MethodType stringLinkType() {
        Class<?>[] p = new Class[2];
        p[0] = int.class;
        p[1] = long.class;
        return MethodType.methodType(String.class, p);
    }

    // Each linkStringN lazily links its own call site and resolves an encrypted string through it.
    private static String linkString0(int index, long salt) {
        // Slot 0 belongs to this method; each linkString method uses its own slot, so each links
        // its own call site.
        CallLinkage cached = CallLinkage.cells.get(0);
        if (cached == null) {
            try {
                cached = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLinkType()), null);
            } catch (LinkageError linkFailure) {
                cached = CallLinkage.keep(0, null, linkFailure);
            }
        }
        try {
            // After linking, each call goes straight to the call site's target with index and
            // salt.
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable thrown) {
            // pass lets checked exceptions from a, such as BadPaddingException, propagate even
            // though this method declares none.
            throw CallLinkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Like linkString0 but on slot 2; it supplies the readStringArray error text.
     */
    private static String linkString1(int index, long salt) {
        CallLinkage cached = CallLinkage.cells.get(2);
        if (cached == null) {
            try {
                cached = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLinkType()), null);
            } catch (LinkageError linkFailure) {
                cached = CallLinkage.keep(2, null, linkFailure);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable thrown) {
            throw CallLinkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Slot 3; it supplies the readByteArray error text.
     */
    private static String linkString2(int index, long salt) {
        CallLinkage cached = CallLinkage.cells.get(3);
        if (cached == null) {
            try {
                cached = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLinkType()), null);
            } catch (LinkageError linkFailure) {
                cached = CallLinkage.keep(3, null, linkFailure);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable thrown) {
            throw CallLinkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Slot 4; it supplies the writeStringArray error text.
     */
    private static String linkString3(int index, long salt) {
        CallLinkage cached = CallLinkage.cells.get(4);
        if (cached == null) {
            try {
                cached = CallLinkage.keep(4, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLinkType()), null);
            } catch (LinkageError linkFailure) {
                cached = CallLinkage.keep(4, null, linkFailure);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable thrown) {
            throw CallLinkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Slot 5; it supplies the writeByteArray error text.
     */
    private static String linkString4(int index, long salt) {
        CallLinkage cached = CallLinkage.cells.get(5);
        if (cached == null) {
            try {
                cached = CallLinkage.keep(5, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLinkType()), null);
            } catch (LinkageError linkFailure) {
                cached = CallLinkage.keep(5, null, linkFailure);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable thrown) {
            throw CallLinkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Slot 6; it supplies the writeStringLimited text, which is formatted with maxLength and the
     * string's char count.
     */
    private static String linkString5(int index, long salt) {
        CallLinkage cached = CallLinkage.cells.get(6);
        if (cached == null) {
            try {
                cached = CallLinkage.keep(6, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringLinkType()), null);
            } catch (LinkageError linkFailure) {
                cached = CallLinkage.keep(6, null, linkFailure);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, salt);
        } catch (Throwable thrown) {
            throw CallLinkage.<RuntimeException>pass(thrown);
        }
    }
}
