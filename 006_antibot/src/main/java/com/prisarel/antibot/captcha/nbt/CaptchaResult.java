/*
 * Holds an array of 64-bit values as a packet. It writes the array as an int count followed by
 * each long, and read parses that layout back; on any IOException, read returns an NbtCaptcha2
 * carrying a message instead of throwing. The type name, label, suffix prefix and read-error
 * prefix are not held as plain text. Each is fetched through a lazily linked call site that calls
 * a static decrypting method with an index and a key, and the result is cached per index. Class
 * initialisation sets every index, key and flag, allocates both string tables and fills the
 * encrypted one before any accessor runs. CallSiteCell keeps the first link result or link failure
 * stored for each slot.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.CaptchaStringDecoder;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.StringDecoderBeta;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringCipherM;
import com.prisarel.antibot.AddressStrings;
import com.prisarel.antibot.StringCipherG;
import com.prisarel.antibot.StringDecoder3;
import com.prisarel.antibot.BlacklistTexts;
import com.prisarel.antibot.StringCipherE;
import com.prisarel.antibot.XorStringDecoder;

import java.io.DataInputStream;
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
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CaptchaResult extends Packet {

    /**
     * The constructor stores this reference as given, and getData, getLongArray and getValues
     * return it as is, so changes made through any of them are seen by equals, hashCode and
     * write8.
     */
    public final long[] values;

    /**
     * The static ints and longs below are set once in the static block; the ints pick slots of the
     * string tables or act as flags, and the longs are passed as keys to the decrypting method.
     */
    private static int encryptedCount;
    private static int validFlag;
    private static int equalFlag;
    private static int invalidFlag;
    private static long labelKey;
    /**
     * Base64 text for each slot, filled by loadEncrypted and read by index in a().
     */
    private static String[] encrypted;
    private static long suffixKey;
    private static long readErrorKey;
    private static int decryptedCount;
    private static int readErrorMask;
    private static int writeStart;
    private static long typeNameKey;
    /**
     * Plain-text cache for the slots of encrypted; a null slot means that slot has not yet been
     * decrypted.
     */
    private static String[] decrypted;
    private static int readErrorIndex;
    private static int unequalFlag;
    private static int longSize;
    private static int typeId;
    private static int typeNameIndex;
    private static int labelIndex;
    private static long labelKeyMask;
    private static long keySeed;
    private static int suffixIndex;
    private static long suffixKeyMask;

    static {
        // An int shift uses only the low five bits of its count, and shifting 0 always yields 0,
        // so readErrorIndex is 0.
        readErrorIndex = (0 >>> 127 | 0 << -127) & ~0;
        // Count 116 acts as 20 and -116 acts as 12, so -1 >>> 20 is 0xFFF and -1 << 12 is
        // 0xFFFFF000; the mask is -1 and keeps every bit of the index.
        readErrorMask = -1 >>> 116 | -1 << ~116 + 1;
        readErrorKey = Long.reverse(6165920339641782520L);
        writeStart = 0 >>> 12 | 0 << -12;
        // Reversing bit 28 gives bit 3, so longSize is 8, the byte width of a long used by
        // skipArray0.
        longSize = Integer.reverse(268435456);
        // 1048576 is 2^20; >>> 212 acts as >>> 20 giving 1, and << -212 acts as << 12, pushing the
        // bit out, so suffixIndex is 1.
        suffixIndex = (1048576 >>> 212 | 1048576 << -212) & ~0;
        suffixKey = Long.reverse(-1328069440302722824L);
        suffixKeyMask = Long.reverse(-5188146770730811392L);
        // Bit 30 reversed is bit 1, so typeNameIndex is 2; in the same way, 0xC0000000 reversed
        // makes labelIndex 3.
        typeNameIndex = Integer.reverse(1073741824);
        typeNameKey = Long.reverse(6165920339641782520L);
        labelIndex = Integer.reverse(-1073741824);
        labelKey = Long.reverse(-1328069440302722824L);
        labelKeyMask = Long.reverse(-5188146770730811392L);
        // 100663296 is 3·2^25; >>> 215 acts as >>> 23 giving 12, and the left part overflows to 0,
        // so typeId is 12.
        typeId = 100663296 >>> 215 | 100663296 << ~215 + 1;
        // 16 >>> 4 is 1 and 16 << -4 acts as << 28, which overflows to 0, so validFlag is 1; the
        // same pattern makes equalFlag 1, while invalidFlag and unequalFlag are 0.
        validFlag = 16 >>> 4 | 16 << -4;
        invalidFlag = 0 >>> 131 | 0 << ~131 + 1;
        equalFlag = (16 >>> 100 | 16 << ~100 + 1) & ~0;
        unequalFlag = Integer.reverse(0);
        // 2^20 >>> 18 is 4 and the left part overflows, while encryptedCount is bit 29 reversed,
        // also 4, so both tables have four slots.
        decryptedCount = 1048576 >>> 82 | 1048576 << ~82 + 1;
        encryptedCount = Integer.reverse(536870912);
        // The tables must exist before loadEncrypted writes into encrypted, so this order matters.
        decrypted = new String[decryptedCount];
        encrypted = new String[encryptedCount];
        loadEncrypted();
    }

    public long[] getData() {
        return values;
    }

    @Override
    public String getTypeName() {
        // Decrypted slot 2, reached through call-site slot 0.
        return typeNameString(typeNameIndex, typeNameKey);
    }

    @Override
    public long[] getLongArray() {
        return values;
    }

    @Override
    public int getType() {
        return typeId;
    }

    @Override
    public String getSuffix() {
        // Decrypted slot 1 followed by the element count, so a three-element array ends in "3".
        return suffixString(suffixIndex, suffixKey ^ suffixKeyMask) + values.length;
    }

    /**
     * It is declared after the static block but is still set during class initialisation, before
     * read can run; it evaluates to 0.
     */
    private static int readStart = 0 >>> 226 | 0 << ~226 + 1;

    @Override
    public void write8(DataOutputStream stream) throws IOException {
        // The layout is a big-endian int count, then eight bytes per element, which is what read
        // expects; writeStart is 0, so every element is written.
        stream.writeInt(values.length);
        for (int index = writeStart; index < values.length; index++) {
            stream.writeLong(values[index]);
        }
    }

    public static Packet read(DataInputStream stream) {
        try {
            int length = stream.readInt();
            // A negative count raises an IOException, so it ends in the error packet below rather
            // than in an array allocation failure.
            if (length < 0) {
                throw new IOException("Negative array length: " + length);
            }
            // The first allocation is capped at 1024 elements, so a large declared count does not
            // reserve memory before its data actually arrives.
            long[] array = new long[Math.min(length, 1024)];

            for (int index = readStart; index < length; index++) {
                if (index >= array.length) {
                    // The array grows to double its size, at least index+1 and never beyond
                    // length; with length 3000 it goes 1024, then 2048 at index 1024, then 3000 at
                    // index 2048.
                    array = Arrays.copyOf(array, (int) Math.min(length, Math.max(2L * array.length, index + 1L)));
                }
                // A stream that ends before length longs throws EOFException, an IOException,
                // which yields the error packet.
                array[index] = stream.readLong();
            }

            return new CaptchaResult(array);
        } catch (IOException e) {
            // The message is decrypted slot 0 followed by the exception message; the mask of -1
            // leaves index 0 unchanged.
            return new NbtCaptcha2(readErrorString(readErrorIndex & readErrorMask, readErrorKey) + e.getMessage());
        }
    }

    public CaptchaResult(long[] values) {
        this.values = values;
    }

    @Override
    public boolean equals(Object object) {
        // With the flag values, this returns true when object is this or another CaptchaResult
        // with element-wise equal values, and false otherwise, including for null.
        return this != object && (!(object instanceof CaptchaResult)
                || !Arrays.equals(((CaptchaResult) object).values, values)) ? (unequalFlag & 1) != 0
                : (equalFlag & 1) != 0;
    }

    @Override
    public int hashCode() {
        // This agrees with equals, since equal arrays give equal Arrays.hashCode results.
        return Arrays.hashCode(this.values);
    }

    public String getLabel() {
        // Decrypted slot 3, reached through call-site slot 3.
        return labelString(labelIndex, labelKey ^ labelKeyMask);
    }

    @Override
    public boolean isValidIndex(int index) {
        // With the flag values, this returns true when index is at most the length; for length 4
        // it accepts 0 through 4 and rejects 5.
        return this.values.length >= index ? (validFlag & 1) != 0 : (invalidFlag & 1) != 0;
    }

    static void skipArray0(DataInputStream stream) {
        try {
            // Reads the count and skips count times 8 bytes; any IOException is swallowed, leaving
            // the stream wherever it stopped.
            stream.skipBytes(stream.readInt() * longSize);
        } catch (IOException e) {
        }
    }

    @Override
    public long[] getValues(long[] array) {
        return this.values;
    }

    // Decrypts the stored string at the given index once and caches it; looked up by name from the bootstrap.
    private static String a(int i, long l) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two constants, and the result is split into eight key
        // bytes below.
        long key = l ^ 0x1dL ^ 0xceed892cd0b4471bL;
        if (CaptchaResult.decrypted[i] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException here.
                throw new RuntimeException(StringDecoderA.decodeMessage("",
                        (byte) 99, 70));
            }
            byte[] keyBytes = new byte[8];
            // Byte 0 takes the top eight bits; for each later index, the left shift drops the
            // bytes already taken and >>> 56 keeps the next one, giving big-endian order.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded before decryption, and the output is read as UTF-8
            // and cached in its slot.
            CaptchaResult.decrypted[i] = new String(cipher.doFinal(Base64.getDecoder()
                    .decode(encrypted[i])), StandardCharsets.UTF_8);
        }
        return CaptchaResult.decrypted[i];
    }

    private static void loadEncrypted() {
        try {
            CaptchaResult.keySeed = 2236650358212233655L;
            long key = CaptchaResult.keySeed ^ 0xceed892cd0b4471bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count fixed at 1, the loop body runs once, for index 0, which fills all four
            // slots.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encrypted[0] = ErrorMessages.decode("",
                                (byte) 20, 67);
                        encrypted[1] = StringDecoderE2.decode("",
                                (byte) 20, 69);
                        encrypted[2] = AddressStrings.decode("",
                                (byte) 20, 67);
                        encrypted[3] = StringCipherG.decode("",
                                (byte) 20, 66);
                        break;
                    case 1:
                        encrypted[0] = StringDecoderBeta.decode("",
                                (byte) 20, 67);
                        encrypted[1] = BlacklistTexts.decode("",
                                (byte) 20, 66);
                        encrypted[2] = StringCipherM.decode("",
                                (byte) 20, 67);
                        encrypted[3] = CaptchaStringDecoder.decode("",
                                (byte) 20, 67);
                        break;
                    case 2:
                        encrypted[0] = StringCipherE.decode("",
                                (byte) 20, 67);
                        break;
                    case 4:
                        encrypted[0] = XorStringDecoder.decode("",
                                (byte) 20, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any throwable, checked ones included, leaves unchanged; an exception escaping the
            // static block surfaces as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    /**
     * The cast to T is unchecked, so a checked throwable is thrown without being declared; the
     * RuntimeException return type lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String typeNameString(int index, long key) {
        // Slot 0 is linked on first use; a LinkageError is stored, so later calls rethrow that
        // same error instead of linking again.
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrap0(), MethodHandles.lookup(), "", bootstrap2()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call to match (int,long)String exactly, which site() already
            // checked against bootstrap2.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Whatever the target throws is rethrown unchanged.
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String readErrorString(int index, long key) {
        // The same pattern as typeNameString, using slot 2 for the read-error prefix.
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrap0(), MethodHandles.lookup(), "", bootstrap2()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static MethodHandle bootstrap0() {
        // Slot 1 holds the method handle that the four accessors pass to site(); it is looked up
        // with the type from bootstrap1.
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1,
                        MethodHandles.lookup()
                                .findStatic(CaptchaResult.class, "", bootstrap1()),
                        null);
            } catch (ReflectiveOperationException error) {
                // failure converts reflective exceptions into a matching LinkageError, so they are
                // cached and rethrown like other link errors.
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
            }
        }
        // get rethrows the stored error if the lookup failed.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrap1() {
        // (Lookup, String, MethodType) returning Object, the same parameter shape as bootstrap
        // below.
        Class[] classArray = new Class[]{
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        };
        return MethodType.methodType(
                Object.class,
                classArray
        );
    }

    private static MethodType bootstrap2() {
        // (int, long) returning String, the signature of the accessors and of a().
        Class[] classArray = new Class[]{int.class, long.class};
        return MethodType.methodType(
                String.class,
                classArray
        );
    }

    // Links the call sites to the string decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            // The found handle is adapted by asType to the requested type, so it passes the exact
            // type check in site().
            return new MutableCallSite(lookup.findStatic(CaptchaResult.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderE2.decodeDescriptor("",
                            (byte) 20, 66), CaptchaResult.class.getClassLoader()))
                    .asType(methodType));
        } catch (Exception e) {
            // A lookup or descriptor failure becomes a RuntimeException naming the requested name
            // and type; site() then wraps it in BootstrapMethodError.
            throw new RuntimeException(StringDecoder3.decode("",
                    (byte) 20, 69) + name + StringDecoderA.decodePart("", (byte) 20, 65)
                    + methodType.toString(), e);
        }
    }

    private static String labelString(int index, long key) {
        // The same pattern, using slot 3 for the label text.
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(3, CallSiteCell.site(bootstrap0(), MethodHandles.lookup(), "", bootstrap2()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String suffixString(int index, long key) {
        // The same pattern, using slot 4 for the suffix prefix.
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(4, CallSiteCell.site(bootstrap0(), MethodHandles.lookup(), "", bootstrap2()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it; cells slots are 0 type
     * name, 1 bootstrap handle, 2 read error, 3 label and 4 suffix.
     */
    private static final class CallSiteCell {

        static final AtomicReferenceArray<CaptchaResult.CallSiteCell> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CaptchaResult.CallSiteCell keep(
                int cell, Object value, LinkageError error
        ) {
            // compareAndSet from null keeps only the first cell stored, and returning cells.get
            // makes racing threads all use that winner, even if their own attempt differed.
            cells.compareAndSet(cell, null, new CaptchaResult.CallSiteCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // A failed link makes every later use fail with the same error.
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(
                MethodHandle bootstrap, Object... arguments
        ) {
            try {
                // arguments[2] is the expected type; the result must be a CallSite whose target
                // has exactly that type.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made)
                        .getTarget()
                        .type()
                        .equals(arguments[2])
                ) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(
                MethodHandle bootstrap, Object... arguments
        ) {
            try {
                // The bootstrap must take at least two parameters with Lookup first; its result
                // then goes through identity of arguments[2], which converts it to that class or
                // throws.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2])
                            .invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A cause that is already a LinkageError is reused as is.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            } else {
                IncompatibleClassChangeError error = new IncompatibleClassChangeError(
                        exception.getMessage()
                );
                // The default is IncompatibleClassChangeError, and each matching check below
                // replaces it with the error type that fits the exception.
                if (exception instanceof IllegalAccessException) {
                    error = new IllegalAccessError(exception.getMessage());
                }

                if (exception instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(exception.getMessage());
                }

                if (exception instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(exception.getMessage());
                }

                // The cause is the exception's own cause when there is one, otherwise the
                // exception itself.
                error.initCause(
                        exception.getCause() != null
                                ? exception.getCause()
                                : exception
                );
                return error;
            }
        }

        /**
         * The same unchecked-cast throw as rethrow, used to pass call-site failures on unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
