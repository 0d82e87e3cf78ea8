/*
 * Encodes and decodes wire fields on Netty ByteBufs: variable-length ints written in one to five
 * bytes, length-prefixed UTF-8 strings and byte arrays, and NBT tags written through a
 * DataOutputStream. Every mask, shift, limit and index the codecs use is a static field assigned
 * in the static initializer, so the codecs rely on that block having run. Error message text is
 * fetched through linkString0 to linkString4, which lazily link call sites whose target is method
 * a. Method a decrypts an entry of encodedStringTable and caches the result in decodedStringCache,
 * so the static block must create both arrays before initStringTable fills the encoded one.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.captcha.nbt.NbtTag;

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

public abstract class PacketWriter {

    /**
     * Like most fields below, this stays zero until the static initializer assigns it, so any
     * codec call that ran before that block would test against zero masks and limits.
     */
    private static int sizeTwo;
    private static int varIntFlag32;
    private static int stringLengthOffset;
    private static int varIntAccumulator;
    private static int startIndex;
    private static int varIntMask15;
    private static int varIntShift50;
    private static int varIntFlag36;
    private static int varIntFlag61;
    private static int varIntEndValue;
    private static int varIntAccumulatorInit;
    private static int maxVarIntBytes;
    private static int zeroLoopStart;
    private static int stringByteMask;
    private static int varIntShift35;
    private static int varIntFlag07;
    private static int varIntFlag55;
    private static int varIntLimitMask;
    private static int varIntLimitMask2;
    /**
     * The long fields named decryptKey are passed, alone or XORed in pairs, with an int index to
     * the linkString methods, and method a derives its decryption key from that long.
     */
    private static long decryptKeyH;
    private static int maxStringChars;
    private static int varIntLimit53;
    private static long decryptKeyC;
    private static int arrayLengthTwo;
    private static int zeroIndex;
    private static int varIntLimit29;
    private static int varIntLimit30;
    private static int varIntMask28;
    private static int varIntShift05;
    private static int varIntShift21;
    private static int varIntMask33;
    private static int varIntMask22;
    private static int varIntMask02;
    private static int varIntMask14;
    private static int varIntFlag41;
    private static int varIntShift23;
    private static int varIntFlag26;
    private static int varIntLimit43;
    private static int varIntMask49;
    private static int varIntFlag39;
    private static int varIntShift16;
    private static int varIntShift03;
    private static int varIntMask27;
    private static int varIntFlag04;
    private static int varIntFlag60;
    private static int varIntFlag18;
    private static int varIntLimit40;
    private static int varIntMask42;
    private static int varIntFlag59;
    private static int varIntShift44;
    private static int varIntShift17;
    private static int varIntMask57;
    private static int varIntFlag11;
    private static int varIntFlag20;
    private static int varIntMask56;
    private static int varIntShift12;
    private static int varIntFlag51;
    private static int varIntFlag52;
    private static int varIntShift34;
    private static int varIntMask19;
    private static int varIntMask09;
    private static int varIntFlag13;
    private static int varIntShift58;
    private static int varIntMask47;
    private static int varIntFlag06;
    private static int varIntShift24;
    private static int varIntShift31;
    private static int varIntMask37;
    private static int varIntFlag48;
    private static int varIntShift10;
    private static int varIntMask46;
    private static int varIntMask38;
    private static int varIntFlag62;
    private static int varIntShift08;
    private static int maxByteArrayLength;
    private static int varIntLimit54;
    private static int varIntMask25;
    private static long decryptKeyG;
    private static int arrayLengthOne;
    private static int zeroIndexB;
    private static int decryptIndexA;
    private static long decryptKeyB;
    private static long decryptKeyE;
    private static long decryptKeyF;
    /**
     * These three are set in their declarations, which run before the static block because field
     * initializers and static blocks execute in textual order.
     */
    private static int reverseZeroInt = Integer.reverse(0);
    private static long decryptKeyD = Long.reverse(-5198791165730103207L);
    private static long decryptKeyI = Long.reverse(-6629298651489370112L);

    /**
     * Handles values that pass the first two mask tests inline and delegates every other value to
     * writeVarIntFull, which repeats those tests with its own fields before trying the longer
     * forms.
     */
    public static void writeVarInt(ByteBuf buf, int val) {
        if ((val & varIntLimit29) == 0) {
            // writeByte keeps only the low eight bits of val, so this branch relies on the mask
            // test having excluded every higher bit.
            buf.writeByte(val);
        } else if ((val & varIntLimit30) == 0) {
            // Netty writes a short big-endian, so the masked and flagged low group, shifted into
            // the high byte, is sent first and the remaining bits follow in the second byte, all
            // with one bounds check.
            buf.writeShort((val & varIntMask28 | varIntShift05) << varIntShift21 | val >>> varIntMask33);
        } else {
            writeVarIntFull(buf, val);
        }
    }

    /**
     * Picks the shortest of five widths by testing val against a series of masks, then emits the
     * bytes in as few writes as possible: byte, short, medium, int, or int plus a trailing byte.
     */
    private static void writeVarIntFull(ByteBuf buf, int val) {
        if ((val & varIntMask22) == 0) {
            buf.writeByte(val);
        } else if ((val & varIntMask02) == 0) {
            buf.writeShort((val & varIntMask14 | varIntFlag41) << varIntShift23 | val >>> varIntFlag26);
        } else if ((val & varIntLimit43) == 0) {
            // writeMedium also writes big-endian, so the lowest group, shifted highest, goes out
            // first and the top bits land in the last of the three bytes.
            buf.writeMedium((val & varIntMask49 | varIntFlag39) << varIntShift16 | (val >>> varIntShift03 & varIntMask27 | varIntFlag04) << varIntFlag60 | val >>> varIntFlag18);
        } else if ((val & varIntLimit40) == 0) {
            buf.writeInt((val & varIntMask42 | varIntFlag59) << varIntShift44 | (val >>> varIntShift17 & varIntMask57 | varIntFlag11) << varIntFlag20 | (val >>> varIntMask56 & varIntShift12 | varIntFlag51) << varIntFlag52 | val >>> varIntShift34);
        } else {
            // Values that pass none of the earlier tests take five bytes: four flagged groups go
            // out in one writeInt and the remaining top bits follow as a separate byte.
            buf.writeInt((val & varIntMask19 | varIntMask09) << varIntFlag13 | (val >>> varIntShift58 & varIntMask47 | varIntFlag06) << varIntShift24 | (val >>> varIntShift31 & varIntMask37 | varIntFlag48) << varIntShift10 | (val >>> varIntMask46 & varIntMask38 | varIntFlag62));
            buf.writeByte(val >>> varIntShift08);
        }
    }

    /**
     * Reads at most maxBytes bytes and never more than are readable; it returns the accumulated
     * value at the first byte whose flag test marks the end, and returns varIntEndValue instead of
     * throwing when the loop runs out.
     */
    public static int readVarIntLimited(ByteBuf buf, int maxBytes) {
        int i = varIntAccumulator;
        int j = Math.min(maxBytes, buf.readableBytes());

        for(int k = startIndex; k < j; ++k) {
            int l = buf.readByte();
            // Each byte contributes its masked low bits at offset k times the group width, so
            // earlier bytes hold lower bits of the result.
            i |= (l & varIntMask15) << k * varIntShift50;
            // varIntFlag36 and varIntFlag61 are assigned the same expression; a byte whose masked
            // flag bits differ from it ends the number.
            if ((l & varIntFlag36) != varIntFlag61)
                return i;
        }
        // The bytes read before this point stay consumed, so a caller that gets the fallback value
        // cannot re-read the prefix.
        return varIntEndValue;
    }
    
    /**
     * Same decoding loop as readVarIntLimited, but bounded by maxVarIntBytes and throwing instead
     * of returning a fallback value.
     */
    public static int readVarInt(ByteBuf buf) {
        int i = varIntAccumulatorInit;
        int j = Math.min(maxVarIntBytes, buf.readableBytes());

        for(int k = zeroLoopStart; k < j; ++k) {
            int l = buf.readByte();
            i |= (l & stringByteMask) << k * varIntShift35;
            if ((l & varIntFlag07) != varIntFlag55) {
                return i;
            }
        }
        // Reached when no byte within the limit ended the number, which includes an empty buffer
        // where the loop never runs; the message comes from the string table through linkString2.
        throw new CorruptedFrameException(linkString2(varIntLimitMask & varIntLimitMask2, decryptKeyH));
    }

    @Nullable
    public static String readNullableByteString(ByteBuf buf) {
        // The single signed byte is the length, so at most 127 bytes can be read; a negative
        // length or too few readable bytes gives null with that byte already consumed, and an
        // empty buffer makes readByte throw.
        byte b0 = buf.readByte();
        if (b0 >= 0 && buf.readableBytes() >= b0) {
            byte[] abyte = new byte[b0];
            buf.readBytes(abyte);
            return new String(abyte, StandardCharsets.UTF_8);
        } else {
            return null;
        }
    }

    @Nullable
    public static String readNullableString(ByteBuf buf, int maxLength) {
        // Limits the prefix read to EncodedPacket.varIntSize(maxLength) bytes, so an over-long
        // prefix stops early and yields readVarIntLimited's fallback value rather than reading on
        // into the payload.
        int originalLength = readVarIntLimited(buf, EncodedPacket.varIntSize(maxLength));
        // Rejects lengths outside 0 to maxLength and lengths beyond the readable bytes by
        // returning null; maxLength is checked against the UTF-8 byte count, not the decoded char
        // count.
        if (originalLength >= 0 && originalLength <= maxLength && buf.readableBytes() >= originalLength) {
            byte[] abyte = new byte[originalLength];
            buf.readBytes(abyte);
            return new String(abyte, StandardCharsets.UTF_8);
        } else {
            return null;
        }
    }

    /**
     * Unlike the nullable readers, this throws DecoderException for each bad length, checked in
     * order: above maxLength, negative, then longer than what remains readable.
     */
    public static String readLimitedString(ByteBuf buf, int maxLength) {
        int length = readVarInt(buf);
        if (length > maxLength) {
            String message = linkString1(reverseZeroInt, decryptKeyD ^ decryptKeyI);
            // The array size and slot indexes come from static fields, so where maxLength and
            // length sit among the format arguments depends on the values the static block
            // assigns.
            Object[] args = new Object[sizeTwo];
            args[varIntFlag32] = maxLength;
            args[stringLengthOffset] = length;
            throw new DecoderException(String.format(message, args));
        } else if (length < 0) {
            throw new DecoderException("The received encoded string buffer length is less than zero");
        } else if (length > buf.readableBytes()) {
            throw new DecoderException("The received encoded string buffer length is longer than the readable bytes");
        } else {
            byte[] bytes = new byte[length];
            buf.readBytes(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    public static void writeString(ByteBuf buf, String string) {
        // Limits the UTF-16 char count, not the encoded size, so a string within maxStringChars
        // can still produce more bytes than that many.
        if (string.length() > maxStringChars) {
            String message = linkString4(varIntLimit53, decryptKeyC);
            Object[] args = new Object[arrayLengthTwo];
            args[zeroIndex] = string.length();
            // Throws DecoderException on the write path too, with the char count as the only
            // format argument.
            throw new DecoderException(String.format(message, args));
        } else {
            // The prefix is the UTF-8 byte length, the same unit that readLimitedString reads back
            // and checks.
            byte[] bytes = string.getBytes(StandardCharsets.UTF_8);
            writeVarInt(buf, bytes.length);
            buf.writeBytes(bytes);
        }
    }

    /**
     * Writes, in this order, the output of tag.write2, then the name if given, then tag.write, all
     * straight into buf; a reader must expect the name only when one was written.
     */
    public static void writeNbt(ByteBuf buf, NbtTag tag, @Nullable String name) {
        try {
            // The stream is not closed or flushed; DataOutputStream passes each write through to
            // ByteBufOutputStream, which appends to buf at once.
            DataOutputStream output = new DataOutputStream(new ByteBufOutputStream(buf));

            tag.write2(output);

            if (name != null) {
                // writeUTF emits a two-byte length followed by modified UTF-8, not the VarInt
                // prefix used by writeString.
                output.writeUTF(name);
            }

            tag.write(output);
        } catch (IOException e) {
            // IOException is wrapped unchecked so callers need no throws clause; the message comes
            // from the string table through linkString3.
            throw new RuntimeException(linkString3(decryptIndexA, decryptKeyB ^ decryptKeyE), e);
        }
    }

    /**
     * Rejects arrays longer than maxByteArrayLength with DecoderException, otherwise writes a
     * VarInt length prefix followed by the raw bytes.
     */
    public static void writeByteArray(ByteBuf buf, byte[] array) {
        if (array.length > maxByteArrayLength) {
            String message = linkString0(varIntLimit54 & varIntMask25, decryptKeyG);
            Object[] args = new Object[arrayLengthOne];
            args[zeroIndexB] = array.length;
            throw new DecoderException(String.format(message, args));
        } else {
            writeVarInt(buf, array.length);
            buf.writeBytes(array);
        }
    }

    /**
     * Casts thrown to the inferred type T, so a checked exception leaves without being declared or
     * wrapped; the method never returns, and the return type only lets callers write throw
     * rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Caches, per slot in cells, either a linked object or the LinkageError raised while linking
     * it, so each slot resolves once and later calls repeat the same result or the same error.
     */
    private static final class CallSiteLinkage {
        /**
         * Six slots: slot 1 holds the handle from bootstrapHandle, and slots 0, 2, 3, 4 and 5 hold
         * the call sites for linkString0 through linkString4.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(6);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first entry stored when threads race, and reading the
            // cell back hands every caller the winning entry.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }
        Object get() {
            // A cached failure is rethrown on every call instead of retrying the link.
            if (error != null) throw error;
            return value;
        }
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Invokes the handle with lookup, name and type, then requires a CallSite whose
                // target type equals arguments[2], the requested MethodType.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) { throw error; }
            catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
        }
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a handle taking at least two parameters with a Lookup first, then runs
                // it and passes the result through an identity handle of the class in
                // arguments[2].
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) { throw error; }
            catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
        }
        /**
         * Maps a reflective exception to a LinkageError: a LinkageError cause is reused as is,
         * otherwise the later instanceof checks override the IncompatibleClassChangeError default.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            // Chains the original cause when there is one, else the reflective exception itself,
            // so the stack trace still reaches the real failure.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }
        /**
         * Same unchecked rethrow trick as rethrow, used by the linkString methods so the target's
         * exceptions propagate unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
    }

    // Links call sites to the string decryption method, looked up by the name "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found method to the requested type, so a signature mismatch fails
            // here and surfaces as the RuntimeException below.
            return new MutableCallSite(lookup.findStatic(PacketWriter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC3.decode("",
                    (byte) 55, 65), PacketWriter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The failure message includes the requested name and type.
            throw new RuntimeException(StringDecoder09.decodeMessage("",
                    (byte) 55, 67) + name + Descriptor.decode("",
                    (byte) 55, 70) + type.toString(), e);
        }
    }

    /**
     * Object (Lookup, String, MethodType), the same three arguments that site passes to the
     * handle.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    /**
     * Lazily resolves into slot 1 a static of PacketWriter with that signature, looked up under an
     * empty name; a reflective failure is converted by failure and cached, so it is thrown again
     * on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PacketWriter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }
    /**
     * invokeExact in the linkString methods requires exactly this (int, long) to String type,
     * which site checks against the target before caching.
     */
    private static MethodType stringType() { return MethodType.methodType(String.class, int.class, long.class); }
    /**
     * Links slot 0 on first use, then invokes the call site's current target with the int and
     * long; any Throwable from the target leaves unwrapped through pass.
     */
    private static String linkString0(int offset0, long key0) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(offset0, key0);
        } catch (Throwable thrown) { throw CallSiteLinkage.<RuntimeException>pass(thrown); }
    }
    /**
     * Same pattern as linkString0, using slot 2.
     */
    private static String linkString1(int offset1, long key1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(offset1, key1);
        } catch (Throwable thrown) { throw CallSiteLinkage.<RuntimeException>pass(thrown); }
    }
    /**
     * Same pattern as linkString0, using slot 3.
     */
    private static String linkString2(int offset2, long key2) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(offset2, key2);
        } catch (Throwable thrown) { throw CallSiteLinkage.<RuntimeException>pass(thrown); }
    }
    /**
     * Same pattern as linkString0, using slot 4.
     */
    private static String linkString3(int offset3, long key3) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(offset3, key3);
        } catch (Throwable thrown) { throw CallSiteLinkage.<RuntimeException>pass(thrown); }
    }
    /**
     * Same pattern as linkString0, using slot 5.
     */
    private static String linkString4(int offset4, long key4) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(offset4, key4);
        } catch (Throwable thrown) { throw CallSiteLinkage.<RuntimeException>pass(thrown); }
    }

    /**
     * Size of decodedStringCache, the cache that method a indexes.
     */
    private static int encodedStringCount;
    /**
     * Size of encodedStringTable, which initStringTable fills.
     */
    private static int encodedStringIndexLimit;
    private static String[] encodedStringTable;
    private static String[] decodedStringCache;
    /**
     * Called once from the end of the static block, after both arrays exist; it stores the encoded
     * entries that method a later decrypts on demand.
     */
    private static void initStringTable() {
        int i = 0;
        try {
            // The only assignment to decryptKeyF; the key is derived from it the same way method a
            // derives its key from keyB.
            decryptKeyF = -7347644140735931411L;
            long key = decryptKeyF ^ 0xfe492c64f78ddef5L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key8 = new byte[8];
            // Splits the 64-bit key into eight bytes, most significant first: for k equal to 1,
            // key << 8 drops the top byte and >>> 56 leaves what was the second byte.
            key8[0] = (byte) (key >>> 56);
            int k = 1;
            while(k < 8) {
                key8[k] = (byte) (key << k * 8 >>> 56);
                ++k;
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(key8)), new IvParameterSpec(new byte[8]));
            int someInteger = 1;
            // With i at 0 and someInteger at 1, the loop visits only index 0, so the case 0 branch
            // fills slots 0 to 4.
            for (int someIndex = i; someIndex < someInteger; someIndex++) {
                switch (someIndex) {
                    case 0:
                        encodedStringTable[0] = StringDecoder9.decode("",
                                (byte) 111, 69);
                        encodedStringTable[1] = StringDecoder09.decode("",
                                (byte) 111, 65);
                        encodedStringTable[2] = ByteStringTool.decode("",
                                (byte) 111, 66);
                        encodedStringTable[3] = StringDecoderJ.decode("",
                                (byte) 111, 69);
                        encodedStringTable[4] = StringDecoder08.decode("",
                                (byte) 111, 67);
                        break;
                    case 1:
                        encodedStringTable[0] = StringDecoder3.decode("",
                                (byte) 111, 68);
                        encodedStringTable[1] = StringDecoder05.decode("",
                                (byte) 111, 66);
                        encodedStringTable[2] = StringDecoder104.decode("",
                                (byte) 111, 67);
                        encodedStringTable[3] = StringDecoder06.decode("",
                                (byte) 111, 66);
                        encodedStringTable[4] = PipelineHelper.decode("",
                                (byte) 111, 69);
                        break;
                    case 2:
                        encodedStringTable[0] = StringDecoder8.decode("",
                                (byte) 111, 65);
                        break;
                    case 4:
                        encodedStringTable[0] = ErrorMessages.decode("",
                                (byte) 111, 68);
                        break;
                    default:
                        break;
                }
            }
            return;
        } catch (Throwable thrown) {
            // Any failure leaves the static initializer, where the JVM rethrows an Error as is and
            // wraps anything else in ExceptionInInitializerError, so the class fails to load.
            throw rethrow(thrown);
        }
    }

    // Decrypts and caches an entry of the string table; resolved by name from bootstrap
    private static String a(int index, long keyB) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The long key is keyB XORed with two constants, so each caller's long alone decides the
        // decryption key for its entry.
        long keyB2 = keyB ^ 0x25L;
        long key = keyB2 ^ 0xfe492c64f78ddef5L;
        // Decrypts only on a cache miss; later calls with the same index return the cached text
        // and ignore keyB.
        if (decodedStringCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder8.decodeMessage("",
                        (byte) 41, 69));
            }
            byte[] key8 = new byte[8];
            // Same most-significant-first byte split as in initStringTable.
            key8[0] = (byte) (key >>> 56);
            int k = 1;
            while(k < 8) {
                key8[k] = (byte) (key << k * 8 >>> 56);
                ++k;
            }
            // Eight zero bytes form the IV, and DESKeySpec takes its key from the first eight
            // bytes of key8.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(key8)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and decodes the result as UTF-8; an
            // index that initStringTable never filled still holds null and fails at the Base64
            // step.
            decodedStringCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStringTable[index])), StandardCharsets.UTF_8);
        }
        return decodedStringCache[index];
    }

    static {
		// Each value is x >>> n | x << -n, a right rotation by n because int shift counts use only
		// their low five bits, or an Integer.reverse; the trailing & -1 changes nothing.
		sizeTwo = 2 >>> 128 | 2 << -128 & -1;
		varIntFlag32 = 0 >>> 15 | 0 << -15 & -1;
		stringLengthOffset = 64 >>> 102 | 64 << -102 & -1;
		varIntAccumulator = 0 >>> 76 | 0 << -76 & -1;
		startIndex = Integer.reverse(0);
		varIntMask15 = -268435449 >>> 220 | -268435449 << -220 & -1;
		varIntShift50 = Integer.reverse(-536870912);
		varIntFlag36 = Integer.reverse(16777216);
		varIntFlag61 = Integer.reverse(16777216);
		varIntEndValue = Integer.reverse(-1);
		varIntAccumulatorInit = Integer.reverse(0);
		maxVarIntBytes = 83886080 >>> 88 | 83886080 << -88 & -1;
		zeroLoopStart = Integer.reverse(0);
		stringByteMask = 4064 >>> 37 | 4064 << -37 & -1;
		varIntShift35 = Integer.reverse(-536870912);
		varIntFlag07 = 2 >>> 90 | 2 << -90 & -1;
		varIntFlag55 = Integer.reverse(16777216);
		varIntLimitMask = Integer.reverse(-2147483648);
		varIntLimitMask2 = -1 >>> 122 | -1 << -122 & -1;
		decryptKeyH = Long.reverse(1430507485759266905L);
		maxStringChars = Integer.reverse(-131072);
		varIntLimit53 = Integer.reverse(1073741824);
		decryptKeyC = Long.reverse(1430507485759266905L);
		arrayLengthTwo = 32768 >>> 207 | 32768 << -207 & -1;
		zeroIndex = Integer.reverse(0);
		varIntLimit29 = 1073741792 >>> 254 | 1073741792 << -254 & -1;
		varIntLimit30 = Integer.reverse(262143);
		varIntMask28 = Integer.reverse(-33554432);
		varIntShift05 = 32 >>> 62 | 32 << -62 & -1;
		varIntShift21 = 262144 >>> 15 | 262144 << -15 & -1;
		varIntMask33 = 917504 >>> 145 | 917504 << -145 & -1;
		varIntMask22 = Integer.reverse(33554431);
		varIntMask02 = Integer.reverse(262143);
		varIntMask14 = Integer.reverse(-33554432);
		varIntFlag41 = 128 >>> 64 | 128 << -64 & -1;
		varIntShift23 = Integer.reverse(268435456);
		varIntFlag26 = Integer.reverse(-536870912);
		varIntLimit43 = Integer.reverse(2047);
		varIntMask49 = Integer.reverse(-33554432);
		varIntFlag39 = Integer.reverse(16777216);
		varIntShift16 = Integer.reverse(134217728);
		varIntShift03 = Integer.reverse(-536870912);
		varIntMask27 = 2080768 >>> 110 | 2080768 << -110 & -1;
		varIntFlag04 = 67108864 >>> 115 | 67108864 << -115 & -1;
		varIntFlag60 = Integer.reverse(268435456);
		varIntFlag18 = Integer.reverse(1879048192);
		varIntLimit40 = 245760 >>> 18 | 245760 << -18 & -1;
		varIntMask42 = Integer.reverse(-33554432);
		varIntFlag59 = 64 >>> 63 | 64 << -63 & -1;
		varIntShift44 = 24 >>> 0 | 24 << -0 & -1;
		varIntShift17 = 117440512 >>> 216 | 117440512 << -216 & -1;
		varIntMask57 = Integer.reverse(-33554432);
		varIntFlag11 = Integer.reverse(16777216);
		varIntFlag20 = 16 >>> 192 | 16 << -192 & -1;
		varIntMask56 = -2147483645 >>> 30 | -2147483645 << -30 & -1;
		varIntShift12 = 2032 >>> 68 | 2032 << -68 & -1;
		varIntFlag51 = Integer.reverse(16777216);
		varIntFlag52 = Integer.reverse(268435456);
		varIntShift34 = 22020096 >>> 52 | 22020096 << -52 & -1;
		varIntMask19 = -134217725 >>> 155 | -134217725 << -155 & -1;
		varIntMask09 = 8388608 >>> 48 | 8388608 << -48 & -1;
		varIntFlag13 = Integer.reverse(402653184);
		varIntShift58 = Integer.reverse(-536870912);
		varIntMask47 = 8323072 >>> 176 | 8323072 << -176 & -1;
		varIntFlag06 = Integer.reverse(16777216);
		varIntShift24 = 67108864 >>> 86 | 67108864 << -86 & -1;
		varIntShift31 = Integer.reverse(1879048192);
		varIntMask37 = Integer.reverse(-33554432);
		varIntFlag48 = 32 >>> 62 | 32 << -62 & -1;
		varIntShift10 = 65536 >>> 205 | 65536 << -205 & -1;
		varIntMask46 = Integer.reverse(-1476395008);
		varIntMask38 = Integer.reverse(-33554432);
		varIntFlag62 = Integer.reverse(16777216);
		varIntShift08 = 117440512 >>> 22 | 117440512 << -22 & -1;
		maxByteArrayLength = Integer.reverse(-131072);
		varIntLimit54 = Integer.reverse(-1073741824);
		varIntMask25 = Integer.reverse(-1);
		decryptKeyG = Long.reverse(1430507485759266905L);
		arrayLengthOne = 8 >>> 131 | 8 << -131 & -1;
		zeroIndexB = Integer.reverse(0);
		decryptIndexA = 32 >>> 35 | 32 << -35 & -1;
		decryptKeyB = Long.reverse(-5198791165730103207L);
		decryptKeyE = Long.reverse(-6629298651489370112L);
		// The sizes are assigned before the arrays are created, and both arrays exist before
		// initStringTable runs; reordering these lines would build zero-length arrays or leave an
		// array null when it is filled.
		encodedStringCount = 160 >>> 229 | 160 << -229 & -1;
		encodedStringIndexLimit = Integer.reverse(-1610612736);
		decodedStringCache = new String[encodedStringCount];
		encodedStringTable = new String[encodedStringIndexLimit];
		initStringTable();
	}


}
