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

/**
 * Static helpers for reading, copying, hashing and Base64-decoding streams, and for loading
 * resources through MemClassLoader.
 */
public class ResourceLoader {

    private static int BUFFER_LEN = 8 >>> 55 | 8 << -55;

    private static int UNSUPPORTED_CLASSLOADER_INDEX;

    private static int DIGEST_RADIX;

    private static int sentinel;

    private static int DIGEST_INT_MASK;

    private static int BUFFER_FROM_INDEX;

    private static long UNSUPPORTED_CLASSLOADER_SEED;

    private static long keySeed;

    private static int DIGEST_BUFFER_LEN;

    private static int DECODED_CACHE_SIZE;

    private static int BUFFER_END;

    private static int BUFFER_CHUNK_LEN = Integer.reverse(524288);

    private static int DIGEST_RADIX_OFFSET;

    private static int DIGEST_BYTE_OFFSET;

    private static String[] encodedStrings;

    private static String[] decodedCache;

    private static int RESOURCE_PREFIX;

    private static int ENCODED_CACHE_SIZE;

    private static final int initialSentinel;

    static {
        // Every constant below must be set before loadEncodedStrings runs, because the static
        // block reads them in textual order.
        BUFFER_FROM_INDEX = (0 >>> 131 | 0 << ~131 + 1) & ~0;
        BUFFER_END = -1 >>> 226 | -1 << ~226 + 1;
        DIGEST_BUFFER_LEN = (128 >>> 90 | 128 << -90) & ~0;
        DIGEST_INT_MASK = 261120 >>> 170 | 261120 << ~170 + 1;
        DIGEST_BYTE_OFFSET = Integer.reverse(8388608);
        DIGEST_RADIX = Integer.reverse(134217728);
        DIGEST_RADIX_OFFSET = Integer.reverse(Integer.MIN_VALUE);
        UNSUPPORTED_CLASSLOADER_INDEX = Integer.reverse(0);
        UNSUPPORTED_CLASSLOADER_SEED = Long.reverse(8212320530035717762L);
        RESOURCE_PREFIX = (-536870907 >>> 157 | -536870907 << ~157 + 1) & ~0;
        DECODED_CACHE_SIZE = 8388608 >>> 151 | 8388608 << -151;
        ENCODED_CACHE_SIZE = 131072 >>> 81 | 131072 << -81;
        sentinel = Integer.reverse(524288);
        // Both arrays must exist before loadEncodedStrings, which writes encodedStrings[0], and
        // before a reads decodedCache.
        decodedCache = new String[DECODED_CACHE_SIZE];
        encodedStrings = new String[ENCODED_CACHE_SIZE];
        loadEncodedStrings();
        // Captured after loadEncodedStrings, so it holds whatever sentinel is once loading has
        // finished.
        initialSentinel = sentinel;
    }

    /**
     * The caller keeps ownership of inputStream; only the in-memory output stream is closed here.
     */
    @CheckReturnValue
    public static byte[] readBytes(InputStream inputStream, int bufferLen) throws IOException {
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            copyStreamChunked(inputStream, outputStream, bufferLen);
            return outputStream.toByteArray();
        }
    }

    // Decrypts the encoded string at the given index once and caches it; linked through the bootstrap method c
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // This key formula differs from the one in loadEncodedStrings by the extra XOR with 0x2a,
        // so seed and keySeed are not interchangeable.
        long key = seed ^ 0x2aL ^ 0xd62f90deb02b39f0L;
        // A slot is decrypted only on its first request; later calls return the cached String.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (9 + 60), (byte) (49 + 34),
                        (byte) (29 + 18), (byte) (38 + 29), (byte) (13 + 53), (byte) (48 + 19), (byte) (27 + 20),
                        (byte) (26 + 54), 75, (byte) (4 + 63), (byte) (25 + 58), (byte) (15 + 38), (byte) (65 + 15),
                        (byte) (30 + 67), (byte) (16 + 84), (byte) (5 + 95), (byte) (37 + 68), (byte) (89 + 21),
                        (byte) (30 + 73)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (41 + 28), (byte) (77 + 6)},
                        StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(CipherFailureText.decode("\u04ea\u04f7\u04f6\u04b9\u04f9\u04f5\u04f0\u04f9\u0504\u04f3\u04c0\u04f3\u0501\u0508\u04fe\u04f8\u0506\u050c\u04c8\u0852\u0836\u0852\u085a\u0850\u0842\u0846\u0854\u086b\u0836\u085b",
                        (byte) 70, 68));
            }
            // Spreads the 64-bit key into 8 bytes, most significant first: pos 1 shifts left by 8
            // and keeps bits 55..48 as the second byte.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int pos = 1; pos < 8; pos++) {
                keyBytes[pos] = (byte) (int) (key << pos * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    /**
     * The writer wraps an in-memory stream, so the consumer's output is complete once accept
     * returns.
     */
    public static byte[] buildBytes(Consumer<PacketWriter> consumer) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        consumer.accept(new PacketWriter(new DataOutputStream(outputStream)));
        return outputStream.toByteArray();
    }

    @CheckReturnValue
    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        return readBytes(inputStream, BUFFER_LEN);
    }

    public static String digestHex(InputStream is, MessageDigest md) throws IOException {
        byte[] buffer = new byte[DIGEST_BUFFER_LEN];
        int len;
        // Stops on a read of 0 as well as at end of stream, unlike copyStreamChunked, which
        // continues past zero-length reads.
        while ((len = is.read(buffer)) > 0) {
            md.update(buffer, 0, len);
        }

        // digest() also resets md, so the same instance can hash the next stream.
        byte[] digest = md.digest();
        StringBuilder sb = new StringBuilder();
        for (byte b : digest) {
            // Each byte is masked, offset and printed in DIGEST_RADIX, then the leading characters
            // up to DIGEST_RADIX_OFFSET are dropped so every byte contributes the same number of
            // digits.
            sb.append(Integer.toString((b & DIGEST_INT_MASK) + DIGEST_BYTE_OFFSET, DIGEST_RADIX).substring(DIGEST_RADIX_OFFSET));
        }
        return sb.toString();
    }

    @CheckReturnValue
    public static ByteArrayInputStream base64(byte[] buf) {
        return new ByteArrayInputStream(Base64.getDecoder().decode(buf));
    }

    @CheckReturnValue
    public static ByteArrayInputStream encodedStream(String str, Charset charset) {
        return base64(str.getBytes(charset));
    }

    @CheckReturnValue
    public static ByteArrayInputStream utf8Stream(String str) {
        return encodedStream(str, StandardCharsets.UTF_8);
    }

    public static void copyStream(InputStream from, OutputStream to) throws IOException {
        copyStreamChunked(from, to, BUFFER_CHUNK_LEN);
    }

    /**
     * chunkSize must be positive: with 0, read returns 0 on every call and the loop never reaches
     * BUFFER_END.
     */
    public static void copyStreamChunked(InputStream from, OutputStream to, int chunkSize) throws IOException {
        byte[] data = new byte[chunkSize];
        int count;
        while ((count = from.read(data, BUFFER_FROM_INDEX, chunkSize)) != BUFFER_END) {
            to.write(data, BUFFER_FROM_INDEX, count);
        }
        // Flushes once after the last chunk; neither stream is closed.
        to.flush();
    }

    @CheckReturnValue
    @Nullable
    public static InputStream getResourceStream(String path) {
        // Resources are served only by MemClassLoader; any other loader is rejected below.
        ClassLoader cl = ResourceLoader.class.getClassLoader();
        if (cl instanceof MemClassLoader) {
            MemClassLoader mcl = (MemClassLoader) cl;
            InputStream inputStream = mcl.getInJarResourceAsStream(path);
            // Falls back to the path with one prefix character taken from RESOURCE_PREFIX; returns
            // null if neither name exists.
            if (inputStream == null) {
                inputStream = mcl.getInJarResourceAsStream((char) RESOURCE_PREFIX + path);
            }
            return inputStream;
        } else {
            throw new IllegalArgumentException(callSiteDecrypt(UNSUPPORTED_CLASSLOADER_INDEX, UNSUPPORTED_CLASSLOADER_SEED) + cl.getClass().getCanonicalName());
        }
    }

    /**
     * Decrypts with a key built from keySeed, then fills encodedStrings[0]; any failure is
     * rethrown unwrapped through sneakyThrow.
     */
    private static void loadEncodedStrings() {
        try {
            keySeed = 4714343464527994788L;
            long key = keySeed ^ 0xd62f90deb02b39f0L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (49 + 20), 83, (byte) (38 + 9),
                    (byte) (39 + 28), (byte) (2 + 64), (byte) (40 + 27), (byte) (20 + 27), (byte) (38 + 42),
                    (byte) (8 + 67), (byte) (63 + 4), (byte) (60 + 23), (byte) (52 + 1), (byte) (33 + 47),
                    (byte) (70 + 27), (byte) (91 + 9), (byte) (85 + 15), (byte) (51 + 54), (byte) (59 + 51),
                    (byte) (60 + 43)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (15 + 53), 69,
                    (byte) (59 + 24)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int pos = 1; pos < 8; pos++) {
                keyBytes[pos] = (byte) (int) (key << pos * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            // count is 1, so this loop runs once, with index 0.
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = FirstStringSource.decode("\u0418\u042c\u0408\u03e3\u0430\u03ee\u0435\u0403\u0404\u0406\u0407\u040c\u03ec\u040e\u0435\u0430\u041a\u03ff\u042e\u0400\u040a\u0401\u043a\u03fc\u042e\u041b\u041c\u0422\u0427\u03fd\u042b\u040a",
                                (byte) 0, 68);
                        break;
                    case 1:
                        encodedStrings[0] = SecondStringSource.decode("\u051f\u0533\u050f\u04ea\u0537\u04f5\u053c\u050a\u050b\u050d\u050e\u0513\u04f3\u0515\u053c\u0537\u0521\u0506\u0535\u0507\u0511\u050a\u0543\u0525\u050d\u0522\u050e\u052b\u0507\u0542\u0534\u052c\u0528\u050c\u054d\u052b\u052e\u0559\u0544\u0557\u0548\u0527\u0516\u0524",
                                (byte) 0, 69);
                        break;
                    case 2:
                        encodedStrings[0] = ThirdStringSource.decode("\u040d\u0408\u03fe\u041a\u0429\u040b\u042d\u0430\u042c\u0404\u0424\u03f7\u0433\u0404\u042b\u0426\u0435\u0437\u042e\u042b\u042c\u0431\u0408\u0409",
                                (byte) 0, 67);
                        break;
                    case 4:
                        encodedStrings[0] = FifthStringSource.decode("\u00c2\u00ec\u00ba\u00e5\u00b9\u00c9\u00f0\u00b7\u00fa\u00c9\u00e2\u0103\u00de\u00f8\u00fc\u00d1\u00c7\u00c8\u00e8\u00fd\u00ec\u00d5\u00d2\u00d3",
                                (byte) 0, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Bootstrap method: binds the string decryptor a(int, long) into a call site
    private static Object c(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            // Looks up the static method named by a one-byte string with a descriptor from
            // AccountTexts, and adapts it to the requested methodType with asType.
            return new MutableCallSite(lookup.findStatic(ResourceLoader.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(AccountTexts.decode("\u00bf\u00e1\u00e3\u00c3\u00e7\u0106\u00fe\u0114\u0100\u00cf\u010d\u0103\u0111\u010b\u00d4\u00f9\u011b\u011a\u0112\u0118\u0112\u00e7",
                    (byte) 12, 66), ResourceLoader.class.getClassLoader())).asType(methodType));
        } catch (Exception exception) {
            // The message carries the requested name and type so a failed link can be traced.
            throw new RuntimeException(ErrorTextsA.decode("\u00fa\u0107\u0106\u00c9\u0109\u0105\u0100\u0109\u0114\u0103\u00d0\u0103\u0111\u0118\u010e\u0108\u0116\u011c\u00d8\u0462\u0446\u0462\u046a\u0460\u0452\u0456\u0464\u047b\u0446\u046b\u00ef",
                    (byte) 12, 65) + string + SeparatorText.decode("\u0502", (byte) 12, 70)
                    + methodType.toString(), exception);
        }
    }

    /**
     * Rethrows any Throwable, checked ones included, without declaring it; the cast to T is erased
     * at run time, so the original object is thrown.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links the call site on first use through bootstrap method c, then calls its target with (n,
     * pointer).
     */
    private static String callSiteDecrypt(int n, long pointer) {
        BootstrapCell cell = BootstrapCell.cells.get(0);
        if (cell == null) {
            try {
                cell = BootstrapCell.keep(
                        0, BootstrapCell.site(bootstrapHandle(), MethodHandles.lookup(),
                                "\u3e80",
                                decryptType()),
                        null);
            } catch (LinkageError linkageError) {
                // A link failure is stored in the cell, so every later call rethrows the same
                // LinkageError instead of retrying.
                cell = BootstrapCell.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type, so the cast to String is part of
            // the call's signature.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, pointer);
        } catch (Throwable throwable) {
            throw BootstrapCell.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        BootstrapCell cell = BootstrapCell.cells.get(1);
        if (cell == null) {
            try {
                cell = BootstrapCell.keep(
                        1,
                        MethodHandles.lookup().findStatic(ResourceLoader.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective failures are turned into the matching LinkageError so that
                // BootstrapCell.get can rethrow them unchecked.
                cell = BootstrapCell.keep(1, null, BootstrapCell.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                cell = BootstrapCell.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class[] {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        };
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType decryptType() {
        Class<?>[] parameterTypes = new Class[] {
                Integer.TYPE,
                Long.TYPE
        };
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Caches one lazily built value, or its link failure, per slot: slot 0 holds the call site and
     * slot 1 the bootstrap handle.
     */
    private static final class BootstrapCell {
        static final AtomicReferenceArray<BootstrapCell> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        BootstrapCell(Object object, LinkageError linkageError) {
            value = object;
            error = linkageError;
        }

        static BootstrapCell keep(int index, Object object, LinkageError linkageError) {
            // First writer wins; a thread that loses the race gets the cell already stored, so all
            // callers share one value.
            cells.compareAndSet(index, null, new BootstrapCell(object, linkageError));
            return (BootstrapCell) cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrapHandle, Object... objects) {
            try {
                Object object = bootstrapHandle.invokeWithArguments(objects);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // objects[2] is the requested MethodType; a target of any other type is rejected
                // before the site is returned.
                if (!((CallSite) object).getTarget().type().equals(objects[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrapHandle, Object... objects) {
            try {
                // The bootstrap handle must take a Lookup first and have at least two parameters.
                if (bootstrapHandle.type().parameterCount() < 2 || bootstrapHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) objects[2]).invoke(
                        bootstrapHandle.invokeWithArguments(objects));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps each reflective exception to its LinkageError counterpart, keeping the original
         * cause, or the exception itself when it has no cause.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
