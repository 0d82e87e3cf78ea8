/*
 * A tag that holds a raw byte array and moves it through data streams as a four-byte length
 * followed by that many bytes. read builds a tag from a stream (or a holder object carrying an
 * error message) and write emits the matching form. Its text parts (prefix, suffix, display string
 * and read-error message) come from four helper methods. Each helper links a call site once and
 * caches it in a shared CallSiteLinkage cell. Each call site's target decrypts an entry of a
 * Base64 table with a key derived from two numbers, and caches the decrypted text. The static
 * initializer must size both string arrays before initStrings fills the encoded table, and that
 * table must be filled before any text lookup runs.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoderEpsilon;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringDecoder10;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringDecryptorH;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.CipherErrors;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.StringDecoderA4;
import com.prisarel.antibot.StringDecoderB4;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * represent an array of bytes.
 */
public class CaptchaBytes extends Tag {
    private static int cacheSize;
    private static int encodedSize;
    private static int toStringSeed;
    private static long toStringKey;
    private static int describeSeed;
    private static long describeKeyLow;
    private static long describeKeyHigh;
    private static int typeNameSeed;
    private static long typeNameKeyLow;
    private static long typeNameKeyHigh;
    private static int typeCode;
    private static long keySeed;
    /**
     * Base64 ciphertexts, filled by initStrings and read by a() at the index it is given.
     */
    private static String[] encodedStrings7;
    /**
     * Lazily filled cache of decrypted texts, parallel to the encoded table by index; a null slot
     * means "not yet decrypted".
     */
    private static String[] dataStrings;
    private static int errorKeySeed;
    private static long errorKeyLow;
    private static long errorKeyHigh;
    private static int lengthShortFlag;
    private static int lengthReachedFlag;
    private static int equalFlag;
    private static int unequalFlag;
    private static int readOffset;

    static {
        // The seeds and key halves set here are passed in pairs to the text helpers, each key as
        // high ^ low. The describe, type-name and error pairs use identical literals, so they give
        // the same key and differ only in their seed.
        CaptchaBytes.readOffset = Integer.reverse(0);
        CaptchaBytes.errorKeyHigh = Long.reverse(-6137250538481342696L);
        CaptchaBytes.errorKeyLow = Long.reverse(-6917529027641081856L);
        CaptchaBytes.errorKeySeed = (0 >>> 245 | 0 << -245) & 0xFFFFFFFF;
        CaptchaBytes.describeKeyHigh = Long.reverse(-6137250538481342696L);
        CaptchaBytes.describeKeyLow = Long.reverse(-6917529027641081856L);
        CaptchaBytes.describeSeed = Integer.reverse(-2147483648);
        CaptchaBytes.toStringSeed = 8388608 >>> 214 | 8388608 << ~214 + 1;
        CaptchaBytes.toStringKey = Long.reverse(780278489159739160L);
        CaptchaBytes.typeNameSeed = 12 >>> 2 | 12 << -2;
        CaptchaBytes.typeNameKeyHigh = Long.reverse(-6137250538481342696L);
        CaptchaBytes.typeNameKeyLow = Long.reverse(-6917529027641081856L);
        CaptchaBytes.typeCode = Integer.reverse(-536870912);
        CaptchaBytes.lengthReachedFlag = (8192 >>> 141 | 8192 << -141) & 0xFFFFFFFF;
        CaptchaBytes.lengthShortFlag = 0 >>> 249 | 0 << ~249 + 1;
        CaptchaBytes.equalFlag = (2048 >>> 235 | 2048 << ~235 + 1) & 0xFFFFFFFF;
        CaptchaBytes.unequalFlag = (0 >>> 6 | 0 << -6) & 0xFFFFFFFF;
        CaptchaBytes.cacheSize = Integer.reverse(536870912);
        CaptchaBytes.encodedSize = 128 >>> 197 | 128 << ~197 + 1;
        // Both arrays are allocated before initStrings runs, since it writes into encodedStrings7
        // and a() later indexes dataStrings.
        CaptchaBytes.dataStrings = new String[CaptchaBytes.cacheSize];
        CaptchaBytes.encodedStrings7 = new String[CaptchaBytes.encodedSize];
        initStrings();
    }

    /**
     * The array is stored and handed out as given, so callers of the constructor, getData,
     * identityBytes and createBuffer all share the same array with this tag.
     */
    public final byte[] data;

    @Override
    public byte[] identityBytes(final byte[] decodedBytes) { // ignore decodedBytes
        return this.getData();
    }

    public CaptchaBytes(final byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return this.data;
    }

    /**
     * Returns the decrypted suffix text followed by the array length, e.g. a 12-byte tag ends in
     * "12".
     */
    @Override
    public String getSuffix() {
        return suffixSite(describeSeed, describeKeyHigh ^ describeKeyLow) + this.data.length;
    }

    /**
     * Picks the low bit of lengthReachedFlag when the array has at least length bytes, and the low
     * bit of lengthShortFlag otherwise; the boolean comes from those flags, not from the
     * comparison itself.
     */
    @Override
    public boolean isWide(final int length) {
        return (this.getData().length >= length) ? ((CaptchaBytes.lengthReachedFlag & 0x1) != 0x0)
                : ((CaptchaBytes.lengthShortFlag & 0x1) != 0x0);
    }

    @Override
    public byte[] createBuffer() {
        return this.getData();
    }

    @Override
    public String getPrefix() {
        return prefixSite(typeNameSeed, typeNameKeyHigh ^ typeNameKeyLow);
    }

    @Override
    public int getTypeId() {
        return CaptchaBytes.typeCode;
    }

    /**
     * Resolved through call-site cell 0 with its own seed and key, independently of getPrefix and
     * getSuffix.
     */
    public String toDisplayString() {
        return displaySite(toStringSeed, toStringKey);
    }

    /**
     * Failures do not propagate: any IOException, including a negative length or a stream that
     * ends early, yields an EncryptedStringHolder whose text is the decrypted error prefix plus
     * the exception message. For an EOFException that message is null and is appended as "null".
     */
    public static Tag read(final DataInputStream in) {
        try {
            int length = in.readInt();
            byte[] data = readPayload(in, length);
            return new CaptchaBytes(data);
        } catch (IOException e) {
            return new EncryptedStringHolder(messageSite(errorKeySeed, errorKeyHigh ^ errorKeyLow) + e.getMessage());
        }
    }

    /**
     * Reads exactly length bytes or fails. A negative length raises IOException, and a length of 0
     * skips the loop and returns an empty array.
     */
    private static byte[] readPayload(final DataInputStream in, final int length) throws IOException {
        if (length < 0) {
            throw new IOException("Negative length: " + length);
        }
        // Caps the working buffer at 8192 bytes, so a large declared length does not allocate that
        // much memory before the bytes actually arrive; the output buffer grows as data is copied.
        int chunkSize = Math.min(length, 8192);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        // read may return fewer bytes than asked for, so the loop repeats until nothing remains.
        // For example, length 20000 takes reads of at most 8192, 8192 and 3616 bytes. A result
        // below zero means the stream ended early.
        while (remaining > 0) {
            int n = in.read(chunk, CaptchaBytes.readOffset, Math.min(remaining, chunk.length));
            if (n < 0) {
                throw new EOFException();
            }
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }

    /**
     * Writes the same layout that read expects: an int length, then the raw bytes.
     */
    @Override
    public void write(final DataOutputStream out)
            throws IOException {
        out.writeInt(this.getData().length);
        out.write(this.getData());
    }

    /**
     * Advances past one payload by reading its length and calling skipBytes, which may skip fewer
     * bytes than asked for. Any IOException is swallowed, so the caller cannot tell how far the
     * stream moved.
     */
    static void skipPayload(final DataInputStream in) {
        try {
            in.skipBytes(in.readInt());
        } catch (IOException ignored) {
            // ignored
        }
    }

    /**
     * Throwables from cipher setup or decoding escape through passThrow unchanged, so a checked
     * exception surfaces from the static initializer without being wrapped here.
     */
    private static void initStrings() {
        try {
            CaptchaBytes.keySeed = 1793976621113813845L;
            long initKey = CaptchaBytes.keySeed ^ 0xA4F425715B72CBD4L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            // Packs the 64-bit key big-endian into eight bytes: byte i is bits 63-8i down to
            // 56-8i, so 0x0102030405060708L gives 01 02 03 04 05 06 07 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (initKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((initKey << i * 8) >>> 56);
            }
            SecretKey key = factory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, key, iv);
            int count = 1;
            // With count fixed at 1 only case 0 runs, filling the first four entries of the
            // encoded table.
            for (int index = 0; index < count; ++index) {
                switch (index) {
                    case 0: {
                        CaptchaBytes.encodedStrings7[0] = StringDecoder10.decode("", (byte) 112, 65);
                        CaptchaBytes.encodedStrings7[1] = StringDecoderB4.decode("", (byte) 112, 68);
                        CaptchaBytes.encodedStrings7[2] = StringDecoderEpsilon.decode("", (byte) 112, 69);
                        CaptchaBytes.encodedStrings7[3] = StringDecoderI.decode("", (byte) 112, 66);
                        continue;
                    }
                    case 1: {
                        CaptchaBytes.encodedStrings7[0] = StringDecoderA4.decode("", (byte) 112, 67);
                        CaptchaBytes.encodedStrings7[1] = StringDecoderE.decode("", (byte) 112, 70);
                        CaptchaBytes.encodedStrings7[2] = StringDecryptorH.decode("", (byte) 112, 68);
                        CaptchaBytes.encodedStrings7[3] = StringDecoderJ.decode("", (byte) 112, 68);
                        continue;
                    }
                    case 2: {
                        CaptchaBytes.encodedStrings7[0] = StringDecoderE2.decode("", (byte) 112, 70);
                        continue;
                    }
                    case 4: {
                        CaptchaBytes.encodedStrings7[0] = CipherErrors.decode("", (byte) 112, 68);
                    }
                    default: {}
                }
            }
        } catch (Throwable throwable) {
            throw passThrow(throwable);
        }
    }

    // looked up by its name "a" in bootstrap
    private static String a(final int idx, final long keyHigh)
            throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException {
        // The key mixes the caller's value with 5 and a fixed constant, so each (idx, key) pair
        // names one ciphertext slot and the key needed to decrypt it.
        long initKey = keyHigh ^ 5L ^ 0xA4F425715B72CBD4L;
        // Only the first call for an index decrypts; later calls return the cached text. An index
        // outside either array raises ArrayIndexOutOfBoundsException.
        if (CaptchaBytes.dataStrings[idx] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderF2.decodeError("", (byte) 97, 65));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (initKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((initKey << i * 8) >>> 56);
            }
            SecretKey key = factory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(2, key, iv);
            // Base64-decodes the stored entry, then decrypts it; bad padding or a wrong key raises
            // the declared exceptions to the call-site invoker.
            byte[] decrypted = cipher.doFinal(Base64.getDecoder().decode(CaptchaBytes.encodedStrings7[idx]));
            CaptchaBytes.dataStrings[idx] = new String(decrypted, StandardCharsets.UTF_8);
        }
        return CaptchaBytes.dataStrings[idx];
    }

    /**
     * The equal case is the same object, or another CaptchaBytes whose array has the same
     * contents; it returns the low bit of equalFlag, and every other case returns the low bit of
     * unequalFlag.
     */
    @Override
    public boolean equals(final Object other) {
        return (this != other)
                && (!(other instanceof CaptchaBytes) || !Arrays.equals(((CaptchaBytes) other).data, this.data))
                ? ((CaptchaBytes.unequalFlag & 0x1) != 0x0) : ((CaptchaBytes.equalFlag & 0x1) != 0x0);
    }

    /**
     * Hashes by array contents, matching the content comparison in equals.
     */
    @Override
    public int hashCode() {
        return Arrays.hashCode(this.data);
    }

    /**
     * Builds a MutableCallSite whose target is a() with a descriptor decoded at run time, adapted
     * with asType to the type the caller asks for. Any lookup failure becomes a RuntimeException
     * naming methodName and methodType.
     */
    private static Object bootstrap(final MethodHandles.Lookup lookup,
                                    final String methodName,
                                    final MethodType methodType) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(CaptchaBytes.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    StringDecoderH.decodeDescriptor("", (byte) 112, 66),
                                    CaptchaBytes.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(
                    StringDecoderH.decodeErrorPrefix("", (byte) 112, 65) + methodName +
                            StringDecoderF2.decodeSeparator("", (byte) 112, 70) +
                            methodType.toString(), e);
        }
    }

    /**
     * Rethrows any throwable without wrapping or declaring it. It never returns normally; the
     * return type only lets callers write "throw passThrow(t)".
     */
    private static <T extends Throwable> RuntimeException passThrow(final Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Uses cell 3. The first call links the call site and stores either it or its LinkageError,
     * and later calls reuse that result, so a failed link fails the same way every time. The
     * target takes (int, long) and returns String, matching decryptType.
     */
    private static String suffixSite(final int i0, final long l0) {
        int cell = 3;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(cell);
        // Two threads may both see null and both link, but keep stores only the first result and
        // returns whichever won.
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(cell,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(cell, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long) -> String shape, which site() has already
            // checked against decryptType.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i0, l0);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same scheme as suffixSite, using cell 2; read uses it for its error prefix.
     */
    private static String messageSite(final int i0, final long l0) {
        int cell = 2;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(cell);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(cell,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i0, l0);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same scheme as suffixSite, using cell 0.
     */
    private static String displaySite(final int i0, final long l0) {
        int cell = 0;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(cell);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(cell,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i0, l0);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same scheme as suffixSite, using cell 4.
     */
    private static String prefixSite(final int i0, final long l0) {
        int cell = 4;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(cell);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(cell,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(cell, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i0, l0);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Looks up, in cell 1, a static method of this class with the bootstrap shape (Lookup, String,
     * MethodType) -> Object. A reflective failure is stored as the equivalent LinkageError, and
     * that error is thrown on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        int cell = 1;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(cell);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(cell,
                        MethodHandles.lookup().findStatic(CaptchaBytes.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(cell, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(cell, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * The shape (Lookup, String, MethodType) -> Object that the bootstrap method must have.
     */
    private static MethodType bootstrapType() {
        MethodType methodType;
        Class<?>[] parameterTypes;
        Class<?>[] array = parameterTypes = new Class[3];
        int n = 0;
        final Class<?> clazz = MethodHandles.Lookup.class;
        array[n] = clazz;
        int n2 = 1;
        final Class<String> clazz2 = String.class;
        array[n2] = clazz2;
        int n3 = 2;
        final Class<MethodType> clazz3 = MethodType.class;
        array[n3] = clazz3;
        methodType = MethodType.methodType(Object.class, parameterTypes);
        return methodType;
    }

    /**
     * The (int, long) -> String shape shared by all four text call sites and checked in site().
     */
    private static MethodType decryptType() {
        MethodType methodType;
        Class<?>[] parameterTypes;
        Class<?>[] array = parameterTypes = new Class[2];
        int n = 0;
        final Class<Integer> clazz = int.class;
        array[n] = clazz;
        int n2 = 1;
        final Class<Long> clazz2 = long.class;
        array[n2] = clazz2;
        methodType = MethodType.methodType(String.class, parameterTypes);
        return methodType;
    }

    /**
     * One cached link result per cell, holding either a value or the LinkageError raised while
     * producing it.
     */
    private static final class CallSiteLinkage {
        /**
         * Five cells: 0 display text, 1 bootstrap handle, 2 read-error text, 3 suffix, 4 prefix.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first result stored in a slot; the returned entry is the
         * stored one, which may come from another thread.
         */
        static CallSiteLinkage keep(final int slot, final Object value, final LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        /**
         * Throws the stored error rather than returning, so callers never see a null value for a
         * failed link.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args are (lookup, name, type). The result must be a CallSite whose target type equals
         * args[2]. Errors pass through unchanged, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup, then converts its
         * result to the class in args[2] through an identity handle.
         */
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object constant = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(constant);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps reflective exceptions to the matching LinkageError subclass, falling back to
         * IncompatibleClassChangeError. A LinkageError cause is returned as is.
         */
        static LinkageError failure(final ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the original cause when there is one, else the exception
            // itself.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as passThrow, used by the call-site helpers.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
