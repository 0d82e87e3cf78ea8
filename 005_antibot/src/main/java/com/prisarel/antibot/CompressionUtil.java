/*
 * Offers zip-archive helpers built on the bundled zip4j ZipFile, plus byte-array deflate and
 * inflate over java.util.zip streams. The error messages for failures are not literals: each is
 * fetched through a lazily linked MutableCallSite whose target decrypts a Base64 string from cache
 * and stores the plain text in decodedValues. The static block must finish first, because it sizes
 * both arrays and fills cache before any message is asked for. The Linkage cells hold the
 * bootstrap handle and one call site per message, so linking happens at most once per cell.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.zip4j.ZipFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CompressionUtil {

    /**
     * Set in initConstants; its XOR with a fixed constant forms the key seed.
     */
    private static long keySeed;
    /**
     * Plain-text strings decrypted by a, filled lazily, one slot per call index.
     */
    private static String[] decodedValues;
    private static int totalDecodedValues;
    private static int emptyListIndex = 0 >>> 35 | 0 << -35;
    private static int inflateErrorIndex;
    private static int inflateErrorMask;
    private static int deflateErrorMask;
    private static int emptyListMask = -1 >>> 206 | -1 << ~206 + 1;
    /**
     * Base64 ciphertexts filled by initConstants; a decrypts the entry at the same index it caches
     * in decodedValues.
     */
    private static String[] cache;
    private static int currentDecodeIndex;
    private static long emptyListKey = Long.reverse(8051982219392986214L);
    private static int deflateErrorIndex = 1073741824 >>> 222 | 1073741824 << -222;
    private static long deflateErrorKey;
    private static long inflateErrorKey;

    static {
        // Field initializers above run before this block in textual order, so the arrays below are
        // sized before initConstants writes into cache.
        deflateErrorMask = Integer.reverse(-1);
        deflateErrorKey = Long.reverse(8051982219392986214L);
        inflateErrorIndex = (4096 >>> 171 | 4096 << ~171 + 1) & ~0;
        inflateErrorMask = (-1 >>> 161 | -1 << -161) & ~0;
        inflateErrorKey = Long.reverse(8051982219392986214L);
        totalDecodedValues = (3145728 >>> 244 | 3145728 << -244) & ~0;
        currentDecodeIndex = 3145728 >>> 244 | 3145728 << ~244 + 1;
        decodedValues = new String[totalDecodedValues];
        cache = new String[currentDecodeIndex];
        initConstants();
    }

    /**
     * A directory is added with its contents through addFolder, a plain file through addFile; the
     * archive is closed when the try block exits.
     */
    public static void addToZip(File file, File zip) {
        try (ZipFile zipFile = new ZipFile(zip)) {
            if (file.isDirectory()) {
                zipFile.addFolder(file);
            } else {
                zipFile.addFile(file);
            }
        }
    }

    /**
     * Bootstrap for the message call sites: finds the static decrypting method, adapts it to the
     * requested type and wraps it in a MutableCallSite; any lookup failure becomes a
     * RuntimeException naming the site and its type.
     */
    private static Object init(MethodHandles.Lookup l, String str, MethodType callSiteType) {
        try {
            // the decrypting method is found by its name "a"
            MethodHandle handle = l.findStatic(CompressionUtil.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageDecoder.decode("", (byte) 3, 66), CompressionUtil.class.getClassLoader()));
            // asType adapts the handle to the exact call-site type, which Linkage.site checks
            // before the site is used.
            handle = handle.asType(callSiteType);
            return new MutableCallSite(handle);
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderC4.decodeMessage("", (byte) 3, 68) + str + Base64Decoder.decodeMessage("", (byte) 3, 68) + callSiteType.toString(), e);
        }
    }

    /**
     * Compresses the whole array in one write into an in-memory stream.
     */
    public static byte[] deflate(byte[] bytes) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Closing the DeflaterOutputStream writes the final deflate block; reading bos before
            // the close would give truncated data.
            try (DeflaterOutputStream dos = new DeflaterOutputStream(bos)) {
                dos.write(bytes);
            }
            return bos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(deflateFailureMessage(deflateErrorIndex & deflateErrorMask, deflateErrorKey), e);
        }
    }

    public static void extractZip(File file, File output) {
        try (ZipFile zipFile = new ZipFile(file)) {
            zipFile.extractAll(output.toString());
        }
    }

    /**
     * Decrypts and caches the string at callIndex, so the cipher work runs only on the first
     * request per index; later calls return the cached value.
     */
    private static String a(int callIndex, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        seed ^= 0x41L ^ 0xB004828EFD19AA27L;
        // The cache check skips the cipher setup entirely once a value has been stored.
        if (decodedValues[callIndex] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DecoderEight.decode("", (byte) 95, 67));
            }
            // The key is the seed's eight bytes in big-endian order: byte i comes from shifting
            // left by 8·i and keeping the top byte, so a seed of 0x0102030405060708 gives bytes 01
            // through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) ((seed << byteIndex * 8) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the key is built through DESKeySpec and the cipher is
            // given an explicit IV.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The ciphertext is Base64-decoded, decrypted, and read as UTF-8 before it is stored.
            decodedValues[callIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(cache[callIndex])), StandardCharsets.UTF_8);
        }
        return decodedValues[callIndex];
    }

    /**
     * Fills the cache array with encoded entries; any failure is rethrown unchanged through
     * rethrow, which makes class initialization fail.
     */
    private static void initConstants() {
        try {
            keySeed = 7364640119623941559L;
            // The same constant is XORed into the seed in a, where the result becomes the key
            // bytes.
            long seed = keySeed ^ 0xB004828EFD19AA27L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) ((seed << byteIndex * 8) >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int callIndex = 0; callIndex < passes; callIndex++) {
                switch (callIndex) {
                    case 0:
                        cache[0] = StringDecoderD.decode("", (byte) 56, 65);
                        cache[1] = EntryStringDecoder.decode("", (byte) 56, 70);
                        cache[2] = DecoderThree.decode("", (byte) 56, 67);
                        break;
                    case 1:
                        cache[0] = ErrorMessageDecoder.decode("", (byte) 56, 70);
                        cache[1] = CipherErrorMessages.decode("", (byte) 56, 66);
                        cache[2] = StringDecoderC4.decodeEntry("", (byte) 56, 70);
                        break;
                    case 2:
                        cache[0] = Base64Decoder.decodeEntry("", (byte) 56, 65);
                        break;
                    case 4:
                        cache[0] = StringDecoderC.decode("", (byte) 56, 70);
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * The generic cast is erased, so a checked Throwable is thrown without being declared or
     * wrapped; the return type only lets callers write throw rethrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * flush pushes pending output and close finishes the stream; both must come before
     * toByteArray.
     */
    public static byte[] inflate(byte[] data) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (InflaterOutputStream ios = new InflaterOutputStream(bos)) {
                ios.write(data);
                ios.flush();
            }
            return bos.toByteArray();
        } catch (IOException e) {
            // Malformed compressed input surfaces here as an IOException and is wrapped with the
            // linked failure message.
            throw new RuntimeException(inflateFailureMessage(inflateErrorIndex & inflateErrorMask, inflateErrorKey), e);
        }
    }

    /**
     * An empty list is rejected before the archive is opened, so no zip file is created or touched
     * in that case.
     */
    public static void zipFiles(List<File> filesToZip, File zipFile) {
        if (filesToZip.isEmpty()) {
            throw new IllegalArgumentException(emptyListMessage(emptyListIndex & emptyListMask, emptyListKey));
        }
        try (ZipFile zip = new ZipFile(zipFile)) {
            for (File file : filesToZip) {
                if (file.isDirectory()) {
                    zip.addFolder(file);
                } else {
                    zip.addFile(file);
                }
            }
        }
    }

    /**
     * Links cell 0 on first use by running the bootstrap through Linkage.site; a LinkageError is
     * cached as well, so every later call rethrows the same error instead of retrying.
     */
    private static String deflateFailureMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the (int, long) to String type exactly, which is why the result is
            // cast to String and the site is checked against messageType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to this class's static method of bootstrap shape (Lookup, String,
     * MethodType) to Object; reflective failures are turned into LinkageErrors so they can be
     * cached like the others.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(CompressionUtil.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The call-site type shared by all three message methods: (int, long) returning String.
     */
    private static MethodType messageType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking scheme as deflateFailureMessage, using cell 2.
     */
    private static String inflateFailureMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking scheme, using cell 3.
     */
    private static String emptyListMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily links the call sites once and caches either the result or the linkage error.
    private static final class Linkage {
        /**
         * Cells 0, 2 and 3 hold the message call sites; cell 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first stored result win; a thread that loses the race
         * returns the winner's entry, so every caller sees the same site or error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is thrown again on every access rather than returning null.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with the lookup, name and type; a non-CallSite result or a target
         * whose type differs from arguments[2] is rejected, and non-Error failures are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Runs a bootstrap that must take a Lookup first and at least two parameters, then passes
         * its result through an identity handle for the type in arguments[2], which casts it to
         * that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError; each later check overrides the
         * earlier default, and a cause that is already a LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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

        /**
         * Throws any Throwable unchecked through generic erasure, so failures inside invokeExact
         * reach the caller unwrapped.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
