/*
 * Reads and writes length-prefixed fields on Netty ByteBufs: VarInts, UTF-8 strings, byte arrays
 * and string arrays, each checked against a size cap. Write paths emit a VarInt length with
 * writeVarInt and then the raw bytes. Read paths take the length from readVarInt and check it
 * before copying. Error text for oversized data comes from private message methods; each links a
 * MutableCallSite once, caches it in a Linkage.cells slot, and calls it with an index and key. The
 * static initializer fills encodedStrings before it builds corruptedFrameError, because building
 * that exception already runs the message path.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PacketIO {
    
    /**
     * Five bytes of 7 payload bits give 35 bits, which is enough for any 32-bit int, including
     * negatives.
     */
    private static final int MAX_VAR_INT_BYTES = 5;
    /**
     * The write cap is compared with string.length() in chars, but the read cap is compared with
     * the encoded UTF-8 byte count. A string that passes the write check can therefore exceed the
     * read cap, since one char can take up to 3 bytes.
     */
    private static final int MAX_READ_STRING_DEFAULT = 32767;
    private static final int MAX_WRITE_STRING_DEFAULT = 32767;
    /**
     * 127 is the largest count whose VarInt prefix is a single byte.
     */
    private static final int MAX_READ_STRING_ARRAY_LENGTH = 127;
    private static final int MAX_WRITE_STRING_ARRAY_LENGTH = 127;
    private static final int MAX_READ_BYTE_ARRAY_LENGTH = 32767;
    private static final int MAX_WRITE_BYTE_ARRAY_LENGTH = 32767;

    /**
     * These values are passed as the long argument of the message methods, either alone or XORed
     * in A/B pairs. Long.reverse runs once, at class load.
     */
    private static long maxLengthMsgKeyA = Long.reverse(6880669656708647238L);
    private static long maxLengthMsgKeyB = Long.reverse(8646911284551352320L);
    private static long writeStringArrayKey = Long.reverse(2845444390584682822L);
    private static long readStringArrayKey = Long.reverse(2845444390584682822L);
    private static long writeByteArrayMsgKeyA = Long.reverse(6880669656708647238L);
    private static long writeByteArrayMsgKeyB = Long.reverse(8646911284551352320L);
    private static long readByteArrayMsgKeyA = Long.reverse(6880669656708647238L);
    private static long readByteArrayMsgKeyB = Long.reverse(8646911284551352320L);
    private static long corruptionKey = Long.reverse(2845444390584682822L);

    /**
     * Both arrays are allocated with length 6 in the static block, so message indices must be 0 to
     * 5. decodedStrings caches the decrypted text, and encodedStrings holds the Base64 input.
     */
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static long stringSeed;

    /**
     * This single shared instance is thrown by readVarInt every time a VarInt is malformed, so
     * every throw carries the same stack trace.
     */
    private static final DecoderException corruptedFrameError;

    // a VarInt is not allowed to be longer than 5 bytes
    public static int readVarInt(ByteBuf buffer) {
        int out = 0;
        int bytes = 0;
        // Capping len at the readable byte count keeps reads inside the buffer. An empty buffer
        // gives len 0, so the loop is skipped and the method throws at once.
        int len = Math.min(MAX_VAR_INT_BYTES, buffer.readableBytes());
        byte in;
        while (bytes < len) {
            in = buffer.readByte();
            // Byte number n supplies bits 7n to 7n+6. For example, the bytes 0xAC 0x02 give 44 |
            // (2 << 7) = 300.
            out |= (in & 0x7F) << (bytes++ * 7);
            // A byte with its high bit clear is the last byte of the VarInt.
            if ((in & 0x80) != 0x80) {
                return out;
            }
        }
        // The method reaches this line when five bytes all had the continuation bit set, or when
        // the buffer ran out before a terminating byte.
        throw corruptedFrameError;
    }

    @Nullable
    public static String readString(ByteBuf buffer) {
        // Uses the default cap of 32767 bytes.
        return readStringLimited(buffer, MAX_READ_STRING_DEFAULT);
    }

    @Nullable
    public static String readStringLimited(ByteBuf buffer, int cap) {
        // A null string is written as VarInt -1, so the len < 0 branch turns it back into null.
        int len = readVarInt(buffer);
        if (len < 0 || len > cap || buffer.readableBytes() < len) {
            // An over-cap payload that is fully present is skipped, so the next read starts at the
            // next field. For example, cap 16, len 20 and 25 readable bytes skip 20 bytes and
            // return null. A truncated payload is left unread.
            if (len > 0 && buffer.isReadable(len)) {
                buffer.skipBytes(len);
            }
            return null;
        }

        // Exactly len bytes are consumed and decoded as UTF-8.
        byte[] buf = new byte[len];
        buffer.readBytes(buf);
        return new String(buf, StandardCharsets.UTF_8);
    }

    public static byte[] readByteArray(ByteBuf buffer) {
        int len = readVarInt(buffer);
        // A length above 32767 raises a DecoderException whose message is formatted with the
        // length that was read.
        if (len <= MAX_READ_BYTE_ARRAY_LENGTH) {
            byte[] data = new byte[len];
            buffer.readBytes(data);
            return data;
        } else {
            throw new DecoderException(String.format(readByteArrayMessage(4, PacketIO.readByteArrayMsgKeyA ^ PacketIO.readByteArrayMsgKeyB), len));
        }
    }

    public static String[] readStringArray(ByteBuf buf) {
        // Each element is read through readString, so a single element can be null without failing
        // the whole array.
        int readStringArrayLength = readVarInt(buf);
        if (readStringArrayLength <= MAX_READ_STRING_ARRAY_LENGTH) {
            String[] arr = new String[readStringArrayLength];
            for (int i = 0; i < readStringArrayLength; i++) {
                arr[i] = readString(buf);
            }
            return arr;
        } else {
            throw new DecoderException(String.format(readStringArrayMessage(2, PacketIO.readStringArrayKey), readStringArrayLength));
        }
    }

    public static void writeVarInt(ByteBuf buf, int value) {
        // Values below 128 take one byte, and values below 16384 take two. Anything else,
        // including every negative value, goes to writeVarIntWide.
        if ((value & 0xFFFFFF80) == 0) {
            buf.writeByte(value);
        } else if ((value & 0xFFFFC000) == 0) {
            // The low 7 bits with the continuation bit set form the high byte, and the rest forms
            // the low byte. writeShort is big-endian, so the low group is written first. For
            // example, 300 gives (0x2C | 0x80) << 8 | 2 = 0xAC02, which is written as AC 02.
            int w = (value & 0x7F | 0x80) << 8 | (value >>> 7);
            buf.writeShort(w);
        } else {
            writeVarIntWide(buf, value);
        }
    }

    public static void writeByteArray(ByteBuf buffer, byte[] data) {
        // Writes the VarInt length and then the bytes. An array longer than 32767 throws before
        // anything is written.
        if (data.length <= MAX_WRITE_BYTE_ARRAY_LENGTH) {
            writeVarInt(buffer, data.length);
            buffer.writeBytes(data);
        } else {
            throw new DecoderException(String.format(writeByteArrayMessage(3, PacketIO.writeByteArrayMsgKeyA ^ PacketIO.writeByteArrayMsgKeyB), data.length));
        }
    }



    public static void writeStringArray(ByteBuf buf, String[] strArr) {
        // Writes the count and then each element through writeString, so null elements are written
        // as -1.
        if (strArr.length <= MAX_WRITE_STRING_ARRAY_LENGTH) {
            writeVarInt(buf, strArr.length);
            for (String s : strArr) {
                writeString(buf, s);
            }
        } else {
            throw new DecoderException(String.format(writeStringArrayMessage(1, PacketIO.writeStringArrayKey), strArr.length));
        }
    }

    public static void writeString(ByteBuf buffer, @Nullable String string) {
        // Uses the default limit of 32767 chars.
        writeStringLimited(buffer, string, MAX_WRITE_STRING_DEFAULT);
    }

    public static void writeStringLimited(ByteBuf buffer, @Nullable String string, int limit) {
        if (string != null) {
            // The limit applies to the char count; the length prefix written below is the UTF-8
            // byte count.
            if (string.length() > limit) {
                throw new DecoderException(String.format(writeStringMessage(0, PacketIO.maxLengthMsgKeyA ^ PacketIO.maxLengthMsgKeyB), limit, string.length()));
            } else {
                byte[] data = string.getBytes(StandardCharsets.UTF_8);
                writeVarInt(buffer, data.length);
                buffer.writeBytes(data);
            }
        } else {
            // -1 has its top bits set, so it takes the five-byte path in writeVarIntWide.
            writeVarInt(buffer, -1);
        }
    }

    // writes the value as a VarInt of one to five bytes
    private static void writeVarIntWide(ByteBuf buf, int value) {
        // The two short cases repeat writeVarInt so that this method gives correct output on its
        // own. It then picks the width from the highest set bit: below 2^21 three bytes, below
        // 2^28 four bytes, otherwise five.
        if ((value & 0xFFFFFF80) == 0) {
            buf.writeByte(value);
        } else if ((value & 0xFFFFC000) == 0) {
            int w = (value & 0x7F | 0x80) << 8 | (value >>> 7);
            buf.writeShort(w);
        } else if ((value & 0xFFE00000) == 0) {
            int w = (value & 0x7F | 0x80) << 16 | ((value >>> 7) & 0x7F | 0x80) << 8 | (value >>> 14);
            // writeMedium writes three big-endian bytes, so the lowest 7-bit group, carrying its
            // continuation bit, comes out first.
            buf.writeMedium(w);
        } else if ((value & 0xF0000000) == 0) {
            int w = (value & 0x7F | 0x80) << 24 | ((value >>> 7) & 0x7F | 0x80) << 16 | ((value >>> 14) & 0x7F | 0x80) << 8 | (value >>> 21);
            buf.writeInt(w);
        } else {
            int w = (value & 0x7F | 0x80) << 24 | ((value >>> 7) & 0x7F | 0x80) << 16 | ((value >>> 14) & 0x7F | 0x80) << 8 | ((value >>> 21) & 0x7F | 0x80);
            buf.writeInt(w);
            // After four 7-bit groups, at most 4 bits remain, so the fifth byte is 0 to 15. For
            // example, -1 is written as FF FF FF FF 0F.
            buf.writeByte(value >>> 28);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged, even a checked
        // one, without being declared.
        throw (T) thrown;
    }

    // the message methods below resolve their strings through a lazily linked call site
    private static String corruptedFrameMessage(int index, long key) {
        // Slot 0 serves this method. Slots 2 to 6 serve the other message methods, and slot 1
        // holds the bootstrap handle. A LinkageError from the first link attempt is cached, so
        // every later call rethrows it through get.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError err) {
                linked = Linkage.keep(0, null, err);
            }
        }
        try {
            // invokeExact needs the call-site type to be exactly (int, long)String, which is why
            // the result is cast to String and both arguments keep their declared types.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            // Any throwable from the target is rethrown unchanged, not wrapped.
            throw Linkage.pass(t);
        }
    }

    private static String writeByteArrayMessage(int index, long key) {
        // Uses the same linking steps as corruptedFrameMessage, cached in slot 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError err) {
                linked = Linkage.keep(2, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String readByteArrayMessage(int index, long key) {
        // Uses the same linking steps, cached in slot 3.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError err) {
                linked = Linkage.keep(3, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String readStringArrayMessage(int index, long key) {
        // Uses the same linking steps, cached in slot 4.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError err) {
                linked = Linkage.keep(4, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String writeStringMessage(int index, long key) {
        // Uses the same linking steps, cached in slot 5.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError err) {
                linked = Linkage.keep(5, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String writeStringArrayMessage(int index, long key) {
        // Uses the same linking steps, cached in slot 6.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError err) {
                linked = Linkage.keep(6, null, err);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Looks up a static method of PacketIO with bootstrapType once and caches it in slot 1. A
        // failed lookup is cached as well: failure turns a ReflectiveOperationException into a
        // LinkageError, so every caller sees the same error.
        Linkage linked = (Linkage) Linkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle target = lookup.findStatic(PacketIO.class, "", bootstrapType());
                linked = Linkage.keep(1, target, null);
            } catch (ReflectiveOperationException ex) {
                linked = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError err) {
                linked = Linkage.keep(1, null, err);
            }
        }
        // If the lookup failed, get throws the cached LinkageError here instead of returning null.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // This (Lookup, String, MethodType)Object type matches the signature of bootstrap.
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType messageType() {
        // This (int, long)String type is the type every message call site must have.
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static Object bootstrap(MethodHandles.Lookup lkp, String name, MethodType discard) {
        CallSite store;
        try {
            MethodHandles.Lookup lookup = lkp;
            // The target is found with a method descriptor resolved through PacketIO's class
            // loader.
            MethodHandle findStatic = lookup.findStatic(PacketIO.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(BootstrapErrorPrefix.restore("", (byte) 46, 69), PacketIO.class.getClassLoader()));
            // asType adapts the target to the requested type, so the type check in Linkage.site
            // passes.
            store = new MutableCallSite(findStatic.asType(discard));
        } catch (Exception e) {
            // A failed lookup or adaptation is reported with the requested name and type included
            // in the message.
            throw new RuntimeException(MessageDecoder.decode("", (byte) 46, 66) + name + FailureTextDecoder.decode("", (byte) 46, 66) + discard.toString(), e);
        }
        return store;
    }

    private static final class Linkage {

        /**
         * Seven slots, indices 0 to 6, one for each linked item. A slot is written once and never
         * cleared.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int i, Object value, LinkageError error) {
            // compareAndSet keeps only the first Linkage stored in a slot. Concurrent first
            // callers therefore all get back the same value or error.
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        Object get() {
            // A cached failure is rethrown on every access, not only on the first.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle handle, Object... params) {
            try {
                // params are the lookup, the name and the MethodType, and params[2] is the type
                // the result must match. The result must be a CallSite whose target type is
                // exactly that type.
                Object object = handle.invokeWithArguments(params);
                if (object == null || !(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) object).getTarget().type().equals(params[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle handle, Object... params) {
            try {
                // The handle must take at least two parameters, the first being a Lookup.
                if (handle.type().parameterCount() < 2
                        || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle identity = MethodHandles.identity((Class<?>) params[2]);
                Object constant = handle.invokeWithArguments(params);
                // invoke converts the handle's result to the class in params[2]. A value of
                // another class fails this conversion and surfaces as a BootstrapMethodError.
                return identity.invoke(constant);
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex0) {
            // A LinkageError cause is returned as it is. Otherwise IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException map to the matching Error, and any
            // other exception maps to IncompatibleClassChangeError.
            if (ex0.getCause() instanceof LinkageError) {
                return (LinkageError) ex0.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(ex0.getMessage());
            if (ex0 instanceof IllegalAccessException) {
                err = new IllegalAccessError(ex0.getMessage());
            }
            if (ex0 instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(ex0.getMessage());
            }
            if (ex0 instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(ex0.getMessage());
            }
            // The cause is the original exception's cause when it has one, and the exception
            // itself otherwise.
            err.initCause(ex0.getCause() == null ? ex0 : ex0.getCause());
            return err;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // Like rethrow, this throws t unchanged; the declared return type only lets callers
            // write "throw Linkage.pass(t)".
            throw (T) t;
        }
    }

    // looked up by name from the bootstrap method
    private static String a(int index, long argSeed) throws BadPaddingException, IllegalBlockSizeException, InvalidAlgorithmParameterException, InvalidKeySpecException, InvalidKeyException {
        int xorVal = 30;
        // The key seed mixes the caller's key with fixed values. Decryption runs only while the
        // index's cache entry is null, and later calls return the cached text.
        long keySeed = argSeed ^ xorVal ^ 0x17f3668e69f55afaL;
        if (PacketIO.decodedStrings[index] == null) {
            Cipher cipher = null;
            SecretKeyFactory secretFactory = null;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoder14.unmask("", (byte) 111, 68));
            }
            byte[] key = new byte[8];
            // The key holds the eight bytes of keySeed in big-endian order: the shift moves byte
            // ki to the top and >>> 56 extracts it. For example, 0x0102030405060708 gives the
            // bytes 01 to 08.
            key[0] = (byte) (keySeed >>> 56);
            for (int ki = 1; ki < 8; ki++) {
                key[ki] = (byte) (keySeed << (ki * 8) >>> 56);
            }
            SecretKey secretKey1 = secretFactory.generateSecret(new DESKeySpec(key));
            // Decryption uses a DES key with an all-zero 8-byte IV.
            cipher.init(Cipher.DECRYPT_MODE, secretKey1, new IvParameterSpec(new byte[8]));
            // The Base64 text for the index is decoded and decrypted, and the result is stored as
            // UTF-8 text.
            byte[] strByte = Base64.getDecoder().decode(PacketIO.encodedStrings[index]);
            PacketIO.decodedStrings[index] = new String(cipher.doFinal(strByte), StandardCharsets.UTF_8);
        }
        return PacketIO.decodedStrings[index];
    }

    private static void initStrings() {
        try {
            // The key is built in the same big-endian way as in a, from this seed and the same
            // mask.
            stringSeed = 7102659362815000314L;
            long keySeed = stringSeed ^ 0x17f3668e69f55afaL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] key = new byte[8];
            key[0] = (byte) (keySeed >>> 56);
            for (int ki = 1; ki < 8; ki++) {
                key[ki] = (byte) (keySeed << (ki * 8) >>> 56);
            }
            SecretKey secretKey1 = secretFactory.generateSecret(new DESKeySpec(key));
            cipher.init(Cipher.DECRYPT_MODE, secretKey1, new IvParameterSpec(new byte[8]));

            // x only takes the value 0, so the case-0 branch runs once and fills all six entries
            // that a reads.
            for (int x = 0; x < 1; x++) {
                switch (x) {
                    case 0:
                        PacketIO.encodedStrings[0] = ErrorMessages.decipher("", (byte) 118, 67);
                        PacketIO.encodedStrings[1] = BootstrapErrorPrefix.restore("", (byte) 118, 69);
                        PacketIO.encodedStrings[2] = ByteStringDecoder.recover("", (byte) 118, 70);
                        PacketIO.encodedStrings[3] = MessageDecoder.restore("", (byte) 118, 69);
                        PacketIO.encodedStrings[4] = DescriptorDecoder.decipher("", (byte) 118, 67);
                        PacketIO.encodedStrings[5] = ErrorStringDecoder.recover("", (byte) 118, 70);
                        break;
                    case 1:
                        PacketIO.encodedStrings[0] = StringDecoderE.recover("", (byte) 118, 70);
                        PacketIO.encodedStrings[1] = ErrorMessages.unscramble("", (byte) 118, 65);
                        PacketIO.encodedStrings[2] = DetailMessageDecoder.unmask("", (byte) 118, 68);
                        PacketIO.encodedStrings[3] = FieldNameStrings.decode("", (byte) 118, 66);
                        PacketIO.encodedStrings[4] = ErrorMessageDecoder.restore("", (byte) 118, 69);
                        PacketIO.encodedStrings[5] = CaptchaLogStringDecoder.unmask("", (byte) 118, 68);
                        break;
                    case 2:
                        PacketIO.encodedStrings[0] = HintStringDecoder.decode("", (byte) 118, 66);
                        break;
                    case 4:
                        PacketIO.encodedStrings[0] = ErrorMessages.unmask("", (byte) 118, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Any failure propagates unchanged out of the static initializer, which stops the
            // class from loading.
            throw rethrow(t);
        }
    }

    static {
        decodedStrings = new String[6];
        encodedStrings = new String[6];

        initStrings();

        corruptedFrameError = new CorruptedFrameException(PacketIO.corruptedFrameMessage(5, PacketIO.corruptionKey));
    }
}
