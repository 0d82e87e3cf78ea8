/*
 * Groups stream helpers (draining to a byte array, chunked copying, hex digests, Base64 decoding,
 * building bytes through a BinaryWriter) with resource lookup through a MemClassLoader. Message
 * texts are kept as Base64 DES ciphertext: initStrings fills encodedStrings during class
 * initialization, and a() decrypts an entry on first use and caches it in decodedStrings.
 * decryptSite gets its target through a MutableCallSite made by a bootstrap handle. That site is
 * linked once and kept, together with any linkage error, in Linkage.cells. All sizes, offsets and
 * indices are static fields set in the static initializer before initStrings runs.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.MemClassLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.annotation.CheckReturnValue;
import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ResourceUtil {
    private static final int reverseSentinel;
    private static long cipherKeyHigh;
    private static long cipherKeyLow;
    private static int digitOffset;
    private static int byteMask;
    private static int substringStart;
    private static int radix;
    private static int decodedCacheSize;
    private static int encodedCacheSize;
    /**
     * Holds Base64 ciphertexts by string number; decodedStrings holds the decrypted text at the
     * same index once a() has produced it, and null before that.
     */
    private static String[] encodedStrings;
    private static String[] decodedStrings;
    private static int maskA;
    private static int closeIndex;
    private static int zeroIndex;
    private static int bufferSize;
    private static int digestOffset;
    private static int eofMarker;
    private static int zeroOffset;
    private static int loopStart;
    private static int defaultChunkSize;
    private static int readOffset;
    private static int sentinelValue;
    private static long keySeed;
    private static int siteIndex;
    /**
     * Nonzero makes getResource search the parent loader instead of the in-jar resources.
     */
    private static int useParentLoader;
    /**
     * Cast to a char and prepended to the name for the second parent lookup when the first returns
     * null; inJarPrefix plays the same role for in-jar lookups.
     */
    private static int parentPrefix;
    private static int inJarPrefix;

    /**
     * Resolves a static method of this class by a fixed name and descriptor, adapts it to the
     * requested type with asType, and wraps it in a MutableCallSite; any failure, including an
     * asType mismatch, becomes a RuntimeException whose message carries the requested name and
     * type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle target = lookup.findStatic(ResourceUtil.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorText.decode("", (byte)51, 68), ResourceUtil.class.getClassLoader())).asType(type);
            return new MutableCallSite(target);
        } catch (Exception e) {
            throw new RuntimeException(LinkFailureText.decode("", (byte)51, 70) + name + LinkTypeText.decode("", (byte)51, 67) + type.toString(), e);
        }
    }

    /**
     * Drains the stream through copyChunks into memory; the output is closed whether copying
     * succeeds or fails, and the original Throwable is rethrown unchanged. The input stream is
     * left open for the caller.
     */
    @CheckReturnValue
    public static byte[] readBytes(InputStream stream, int chunkSize) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        byte[] bytes;
        try {
            copyChunks(stream, output, chunkSize);
            bytes = output.toByteArray();
        } catch (Throwable e) {
            if (Collections.singletonList(output).get(zeroIndex) != null) {
                output.close();
            }

            throw e;
        }

        if (Collections.singletonList(output).get(closeIndex) != null) {
            output.close();
        }

        return bytes;
    }

    /**
     * Same as copyChunks with defaultChunkSize; neither stream is closed.
     */
    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        copyChunks(input, output, defaultChunkSize);
    }

    // Looked up by name from the bootstrap method; decrypts and caches an encoded string.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's key with two constants; the resulting 64 bits become the eight DES
        // key bytes below.
        long keyBits = key ^ 25L ^ 0x7a65b6477b2e32dfL;
        // Decryption runs only while the slot is empty, and later calls return the cached text;
        // two threads racing here both decrypt and store the same result.
        if (decodedStrings[index] == null) {
            byte[] keyBytes = new byte[8];
            Cipher cipher;
            SecretKeyFactory keyFactory;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherFailureText.decode("", (byte)62, 68));
            }

            // Splits keyBits into bytes from the most significant down: shifting left by i*8 and
            // then unsigned right by 56 isolates byte i, so 0x0102030405060708 yields 01, 02, up
            // to 08.
            keyBytes[0] = (byte)((int) (keyBits >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (keyBits << i * 8 >>> 56));
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            // Mode 2 is Cipher.DECRYPT_MODE; the IV array is eight bytes, matching the DES block
            // size.
            cipher.init(2, keyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            // The order matters: the Base64 text is decoded to ciphertext, decrypted, then read as
            // UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    private static void initStrings() {
        try {
            // Derives key bytes from keySeed with the same byte split that a() uses.
            keySeed = -1897866613949932927L;
            long keyBits = keySeed ^ 0x7a65b6477b2e32dfL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int) (keyBits >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (keyBits << i * 8 >>> 56));
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            cipher.init(2, keyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            int count = 1;

            // Each loop index picks one table whose text is stored in encodedStrings[0]; count
            // decides how many indices run, and an index with no case stores nothing.
            for(int i = 0; i < count; ++i) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = PrimaryStringTable.decode("", (byte)39, 66);
                        break;
                    case 1:
                        encodedStrings[0] = SecondaryStringTable.decode("", (byte)39, 67);
                        break;
                    case 2:
                        encodedStrings[0] = TertiaryStringTable.decode("", (byte)39, 68);
                        break;
                    case 4:
                        encodedStrings[0] = FallbackStringTable.decode("", (byte)39, 65);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable e) {
            // Rethrows the original Throwable, checked or not, without wrapping; during class
            // initialization the JVM then reports it as an ExceptionInInitializerError or as the
            // Error itself.
            throw rethrow(e);
        }
    }

    // Hashes the whole stream and returns the digest as a hex string.
    public static String hexDigest(InputStream stream, MessageDigest digest) throws IOException {
        // Reads until read returns a non-positive count, so end of stream (-1) stops the loop; the
        // digest is updated only with the bytes actually read.
        byte[] buffer = new byte[bufferSize];

        int read;
        while((read = stream.read(buffer)) > 0) {
            digest.update(buffer, digestOffset, read);
        }

        byte[] hash = digest.digest();
        StringBuilder builder = new StringBuilder();
        byte[] bytes = hash;
        // A local copy of the shared start index, so advancing it in the loop leaves the static
        // field unchanged for later calls.
        int loopStart = ResourceUtil.loopStart;

        for(int length = bytes.length; loopStart < length; ++loopStart) {
            byte value = bytes[loopStart];
            // Each byte is masked with byteMask, offset by digitOffset, written in radix and cut
            // from substringStart, then appended in digest order.
            builder.append(Integer.toString((value & byteMask) + digitOffset, radix).substring(substringStart));
        }

        return builder.toString();
    }

    @CheckReturnValue
    public static ByteArrayInputStream decodeBase64Stream(byte[] data) {
        // Decodes eagerly, so malformed Base64 throws IllegalArgumentException here rather than
        // when the stream is read.
        return new ByteArrayInputStream(Base64.getDecoder().decode(data));
    }

    @CheckReturnValue
    public static byte[] readAll(InputStream stream) throws IOException {
        // Uses maskA as the chunk size for readBytes.
        return readBytes(stream, maskA);
    }

    public static void copyChunks(InputStream input, OutputStream output, int chunkSize) throws IOException {
        // chunkSize sets the buffer length and the most bytes read per call; a negative value
        // fails with NegativeArraySizeException.
        byte[] buffer = new byte[chunkSize];

        int read;
        // Reads until read returns eofMarker and writes each chunk as it arrives; both streams
        // stay open, and only output is flushed.
        while((read = input.read(buffer, readOffset, chunkSize)) != eofMarker) {
            output.write(buffer, zeroOffset, read);
        }

        output.flush();
    }

    @CheckReturnValue
    public static ByteArrayInputStream stringToStream(String text, Charset charset) {
        // The text is expected to hold Base64; charset only turns it into bytes before decoding.
        byte[] bytes = text.getBytes(charset);
        return decodeBase64Stream(bytes);
    }

    @CheckReturnValue
    @Nullable
    public static InputStream openResource(String name, boolean fromParent) {
        ClassLoader classLoader = ResourceUtil.class.getClassLoader();
        // Lookup depends on MemClassLoader; any other defining loader is rejected below.
        if (classLoader instanceof MemClassLoader) {
            MemClassLoader loader = (MemClassLoader)classLoader;
            // fromParent picks the parent loader or the in-jar lookup; the result may be null.
            InputStream stream = fromParent ? loader.getParentLoader().getResourceAsStream(name) : loader.getInJarResourceAsStream(name);
            if (stream == null) {
                // On a miss, retries once with the matching prefix character; a second miss
                // returns null to the caller.
                stream = fromParent ? loader.getParentLoader().getResourceAsStream((char) parentPrefix + name) : loader.getInJarResourceAsStream((char) inJarPrefix + name);
            }

            return stream;
        } else {
            // The message prefix is decrypted through decryptSite and followed by the loader's
            // canonical class name, which is null for anonymous or local classes.
            throw new IllegalArgumentException(decryptSite(siteIndex, cipherKeyHigh ^ cipherKeyLow) + classLoader.getClass().getCanonicalName());
        }
    }

    /**
     * Runs the consumer against a BinaryWriter over a DataOutputStream on an in-memory buffer and
     * returns everything it wrote.
     */
    public static byte[] writeData(Consumer<BinaryWriter> writerConsumer) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        DataOutputStream dataOutput = new DataOutputStream(output);
        BinaryWriter writer = new BinaryWriter(dataOutput);
        writerConsumer.accept(writer);
        return output.toByteArray();
    }

    @CheckReturnValue
    public static ByteArrayInputStream utf8Stream(String text) {
        return stringToStream(text, StandardCharsets.UTF_8);
    }

    @CheckReturnValue
    @Nullable
    public static InputStream getResource(String name) {
        return openResource(name, useParentLoader != 0);
    }

    /**
     * Throws its argument as an unchecked type through an erased cast; the declared return type
     * lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptSite(int index, long key) {
        // Cell 0 holds the linked call site or the LinkageError from linking. Once it is filled,
        // every call reuses it, and get rethrows a stored error each time.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long) String signature, which site checks against
            // decryptType when linking; anything the target throws is passed on unchanged.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle found by name with bootstrapType's signature; failure
        // converts reflective failures to LinkageError, and they are cached like any other linkage
        // error.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ResourceUtil.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static final class Linkage {
        /**
         * Has two slots: 0 for the call site and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored result; a thread that loses the race discards
            // its own and returns the winner read back from the cell.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals the requested type in arguments[2]; Errors pass through, and other
         * throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, then casts its
         * result to the class in arguments[2] through an identity handle; errors are handled as in
         * site.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError. A cause that is already a
         * LinkageError is returned as is. Otherwise IllegalAccess, NoSuchMethod and NoSuchField
         * get their Error counterparts, and anything else becomes IncompatibleClassChangeError,
         * with the original cause or the exception itself attached.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    static {
        // Every value is set before initStrings, which writes into encodedStrings, so the array
        // must already exist; reverseSentinel is final and is assigned once at the end.
        encodedCacheSize = 16384 >>> 174 | 16384 << ~174 + 1;
        decodedCacheSize = 512 >>> 137 | 512 << ~137 + 1;
        closeIndex = 0 >>> 213 | 0 << ~213 + 1;
        zeroIndex = 0 >>> 352 | 0 << ~352 + 1;
        byteMask = 133693440 >>> 83 | 133693440 << ~83 + 1;
        substringStart = 64 >>> 6 | 64 << ~6 + 1;
        loopStart = 0 >>> 114 | 0 << ~114 + 1;
        siteIndex = 0 >>> 198 | 0 << ~198 + 1;
        parentPrefix = 1504 >>> 229 | 1504 << -229;
        sentinelValue = Integer.reverse(524288);
        maskA = Integer.reverse(524288);
        eofMarker = -1 >>> 61 | -1 << -61;
        zeroOffset = 0 >>> 204 | 0 << ~204 + 1;
        bufferSize = Integer.reverse(262144);
        digestOffset = 0 >>> 1 | 0 << ~1 + 1;
        decodedStrings = new String[decodedCacheSize];
        encodedStrings = new String[encodedCacheSize];
        defaultChunkSize = Integer.reverse(524288);
        readOffset = 0 >>> 18 | 0 << ~18 + 1;
        digitOffset = Integer.reverse(8388608);
        radix = Integer.reverse(134217728);
        useParentLoader = 0 >>> 21 | 0 << ~21 + 1;
        cipherKeyHigh = Long.reverse(-9125684631449463385L);
        cipherKeyLow = Long.reverse(-7493989779944505344L);
        inJarPrefix = Integer.reverse(-201326592);
        initStrings();
        reverseSentinel = sentinelValue;
    }
}
