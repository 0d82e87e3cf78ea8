/*
 * Static helpers that copy bytes between streams, collect a stream into an array, hash a stream
 * into hex, turn Base64 text into an in-memory stream, and look up resources through the
 * MemClassLoader that loaded this class. copyStream is the core loop, and readBytes and readFully
 * wrap it. The static initializer sets the buffer sizes, offsets and end-of-stream sentinel these
 * methods read, and it also fills the encoded string table. An error message in findResource comes
 * from that table: decryptSite links a call site once through Linkage and invokes its target with
 * an index and a key, the same shape as the caching decryptor a.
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

public class StreamUtils {
    private static int hexMask;
    private static int readOffset;
    private static int messageIndex;
    private static long cipherKeyA;
    private static int digestBufferSize;
    private static int hexDigitStart;
    private static long desKey;
    private static int decodedCount;
    private static int hexOffset;
    /**
     * Integer.reverse moves bit 19 to bit 12, so readFully buffers 4096 bytes at a time.
     */
    private static int readAllBufferSize = Integer.reverse(524288);
    private static int writeOffset;
    private static final int SPARE_SIZE;
    private static int parentSlashChar;
    private static int inJarSlashChar;
    private static int spareSize;
    private static int endOfStream;
    private static int hexRadix;
    private static String[] decoded;
    private static int defaultBufferSize;
    private static int parentLoaderFlag;
    private static int closeIndex;
    private static int encodedCount;
    private static int finalCloseIndex = Integer.reverse(0);
    private static int digestStart;
    private static String[] encoded;
    private static long cipherKeyB;
    private static int updateOffset;

    // The constants are kept as bit-shifted or reversed expressions.
    static {
        // Every index and offset set to 0 here is used as a plain zero; closeIndex and
        // finalCloseIndex pick the only element of a one-element list in readBytes.
        closeIndex = Integer.reverse(0);
        // Shift counts use only their low five bits, so 128 and -128 both act as 0 and
        // defaultBufferSize is 4096.
        defaultBufferSize = 4096 >>> 128 | 4096 << -128;
        readOffset = (0 >>> 151 | 0 << ~151 + 1) & ~0;
        // Reversing all 32 one-bits leaves -1, the value read returns at end of stream.
        endOfStream = Integer.reverse(-1);
        writeOffset = 0 >>> 241 | 0 << ~241 + 1;
        // 175 & 31 is 15 and -175 & 31 is 17, so 2^28 rotates right by 15 to 8192, and the
        // left-shifted half overflows to 0.
        digestBufferSize = (268435456 >>> 175 | 268435456 << ~175 + 1) & ~0;
        updateOffset = (0 >>> 226 | 0 << ~226 + 1) & ~0;
        digestStart = Integer.reverse(0);
        // hexMask is 0xFF000 rotated right by 12, giving 255; hexOffset reverses to 256, hexRadix
        // to 16, and hexDigitStart rotates to 1; digestStream combines all four.
        hexMask = (1044480 >>> 172 | 1044480 << ~172 + 1) & ~0;
        hexOffset = Integer.reverse(8388608);
        hexRadix = Integer.reverse(134217728);
        hexDigitStart = 268435456 >>> 60 | 268435456 << -60;
        // parentLoaderFlag is 0 and is not reassigned in this class, so openResource passes false
        // to findResource.
        parentLoaderFlag = Integer.reverse(0);
        messageIndex = (0 >>> 32 | 0 << -32) & ~0;
        // These two keys are only used XORed together, as the key for message 0 in findResource.
        cipherKeyA = Long.reverse(2818630537341635834L);
        cipherKeyB = Long.reverse(5764607523034234880L);
        // Both slash fields rotate down to 47, the '/' character, and their left-shifted halves
        // overflow to 0.
        parentSlashChar = 12032 >>> 168 | 12032 << ~168 + 1;
        inJarSlashChar = (1577058304 >>> 57 | 1577058304 << ~57 + 1) & ~0;
        // decodedCount and encodedCount are both 1, so the cache and the encoded table each hold
        // only index 0.
        decodedCount = 16384 >>> 174 | 16384 << ~174 + 1;
        encodedCount = Integer.reverse(Integer.MIN_VALUE);
        spareSize = Integer.reverse(524288);
        decoded = new String[decodedCount];
        encoded = new String[encodedCount];
        // Runs after both arrays exist because it writes encoded[0]; a failure here escapes the
        // initializer.
        loadEncodedStrings();
        SPARE_SIZE = spareSize;
    }

    public static void copyStream(InputStream input, OutputStream output) throws IOException {
        copyStream(input, output, defaultBufferSize);
    }

    /**
     * Reads until read returns -1 and writes each chunk as it arrives, including zero-length ones.
     * It flushes but closes neither stream, and a negative bufferSize fails when the array is
     * allocated.
     */
    public static void copyStream(InputStream input, OutputStream output, int bufferSize) throws IOException {
        byte[] inputBuffer = new byte[bufferSize];
        int readBytes;
        while ((readBytes = input.read(inputBuffer, readOffset, bufferSize)) != endOfStream) {
            output.write(inputBuffer, writeOffset, readBytes);
        }
        output.flush();
    }

    /**
     * Runs the writer against a PacketWriter over an in-memory DataOutputStream and returns
     * everything written during accept, in write order.
     */
    public static byte[] buildBytes(Consumer<PacketWriter> writer) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        writer.accept(new PacketWriter(new DataOutputStream(baos)));
        return baos.toByteArray();
    }

    /**
     * Collects the rest of input into a new array; input itself stays open for the caller.
     */
    @CheckReturnValue
    public static byte[] readBytes(InputStream input, int bufferSize) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        byte[] bytes;
        try {
            copyStream(input, baos, bufferSize);
            bytes = baos.toByteArray();
        } catch (Throwable e) {
            // singletonList(baos).get(0) is baos itself, so this acts as a non-null check. The
            // buffer is closed on failure too, before the same throwable propagates.
            if (Collections.singletonList(baos).get(closeIndex) != null) {
                baos.close();
            }
            throw e;
        }

        if (Collections.singletonList(baos).get(finalCloseIndex) != null) {
            baos.close();
        }

        return bytes;
    }

    @CheckReturnValue
    public static byte[] readFully(InputStream input) throws IOException {
        return readBytes(input, readAllBufferSize);
    }

    /**
     * Feeds input to messageDigest in 8192-byte chunks and stops at the first read that returns 0
     * or -1. It then returns the digest as lowercase hex, two characters per byte, and leaves
     * input open.
     */
    public static String digestStream(InputStream input, MessageDigest messageDigest) throws IOException {
        byte[] buf = new byte[digestBufferSize];
        int n;
        while ((n = input.read(buf)) > 0) {
            messageDigest.update(buf, updateOffset, n);
        }

        byte[] result = messageDigest.digest();
        StringBuilder digested = new StringBuilder();
        byte[] bytes = result;
        int len = bytes.length;

        for (int index = digestStart; index < len; index++) {
            byte b = bytes[index];
            // Adding 256 forces three hex digits, and dropping the first keeps two: byte -1 gives
            // 255+256=511, "1ff", then "ff"; byte 10 gives 266, "10a", then "0a".
            digested.append(Integer.toString((b & hexMask) + hexOffset, hexRadix).substring(hexDigitStart));
        }

        return digested.toString();
    }

    @CheckReturnValue
    @Nullable
    public static InputStream findResource(String resource, boolean hasPriority) {
        ClassLoader classLoader = StreamUtils.class.getClassLoader();
        if (!(classLoader instanceof MemClassLoader)) {
            throw new IllegalArgumentException(decryptSite(messageIndex, cipherKeyA ^ cipherKeyB) + classLoader.getClass().getCanonicalName());
        } else {
            MemClassLoader memClassLoader = (MemClassLoader)classLoader;
            InputStream inputStream = hasPriority ? memClassLoader.getParentLoader().getResourceAsStream(resource) : memClassLoader.getInJarResourceAsStream(resource);
            if (inputStream == null) {
                // Retry with a leading separator
                inputStream = hasPriority
                        ? memClassLoader.getParentLoader().getResourceAsStream((char) parentSlashChar + resource)
                        : memClassLoader.getInJarResourceAsStream((char) inJarSlashChar + resource);
            }

            return inputStream;
        }
    }

    @CheckReturnValue
    public static ByteArrayInputStream utf8Stream(String text) {
        return encodedStream(text, StandardCharsets.UTF_8);
    }

    @CheckReturnValue
    public static ByteArrayInputStream encodedStream(String text, Charset charset) {
        return base64Stream(text.getBytes(charset));
    }

    @CheckReturnValue
    public static ByteArrayInputStream base64Stream(byte[] encoded) {
        return new ByteArrayInputStream(Base64.getDecoder().decode(encoded));
    }

    @CheckReturnValue
    @Nullable
    public static InputStream openResource(String path) {
        return findResource(path, parentLoaderFlag != 0);
    }

    // Decrypts an entry of the encoded table once and caches it; bound by name from the bootstrap method.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Both XORs are applied to the key the caller passes, so the key from decryptSite is
        // transformed again before use.
        long mixedKey = key ^ 0xaL ^ 0xbacbb4aa9705f04cL;
        // Only the first request for an index decrypts, and later ones return the cached string;
        // index must be 0, because both tables have length 1.
        if (decoded[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorStrings.decodeVariant("", (byte) 109, 68));
            }
            byte[] keyBytes = new byte[8];
            // Splits mixedKey into eight bytes, most significant first: for i=1 it shifts left 8
            // and then right 56, which takes the second-highest byte.
            keyBytes[0] = (byte)((int)(mixedKey >>> 56));
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(mixedKey << i * 8 >>> 56));
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64 text; its decoded bytes are decrypted and read as UTF-8.
            decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
        }
        return decoded[index];
    }

    private static void loadEncodedStrings() {
        try {
            desKey = 6859134911351339236L;
            long passMask = desKey ^ 0xbacbb4aa9705f04cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(passMask >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(passMask << 8 * i >>> 56));
            }

            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count at 1, the loop body runs once, with index 0, and fills the only slot of
            // encoded.
            int count = 1;

            for(int index = 0; index < count; ++index) {
                switch (index) {
                    case 0 -> encoded[0] = StringVault.decode("", (byte) 42, 70);
                    case 1 -> encoded[0] = StringStore.decode("", (byte) 42, 70);
                    case 2 -> encoded[0] = StringStore.decodeVariant("", (byte) 42, 66);
                    case 4 -> encoded[0] = StringBank.decode("", (byte) 42, 70);
                }
            }

        } catch (Throwable thrown) {
            // rethrow lets checked exceptions leave this method without a throws clause.
            throw rethrow(thrown);
        }
    }

    // Bootstrap method that binds a call site to the string decryptor.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up a static method of this class, parses its type from a descriptor string,
            // and adapts it with asType to the type the call site requests; the MutableCallSite
            // holds that target.
            return new MutableCallSite(lookup.findStatic(StreamUtils.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte) 57, 70),
                            StreamUtils.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // A failure in lookup or adaptation becomes a RuntimeException whose message includes
            // the requested name and type.
            throw new RuntimeException(ErrorStrings.decode("", (byte) 57, 70) + name
                    + MessageStrings.decode("", (byte) 57, 65) + type.toString(), e);
        }
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, is thrown unchanged; the
     * RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptSite(int index, long key) {
        // Cell 0 holds the linked call site: the first caller links it and later callers reuse it.
        // A LinkageError is stored, so every later call throws that same error.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target to be exactly (int, long)String, which Linkage.site
            // checked against decryptType; anything thrown passes through unwrapped.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle; a reflective failure is turned into the matching
        // LinkageError before it is stored.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(StreamUtils.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the parameter list of c, (Lookup, String, MethodType), returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Matches the (int, long) String signature of a.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Lazily links and caches the dynamic call sites, remembering link failures.
    private static final class Linkage {
        /**
         * Index 0 holds the decryption call site and index 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only stores into an empty cell, so the first result wins, and a thread
         * that loses the race gets the stored entry back instead of its own.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals arguments[2]. Errors pass unchanged, and any other throwable is wrapped in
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
         * Requires a bootstrap with at least two parameters whose first is a Lookup. Its result
         * then goes through an identity handle for the class in arguments[2], which casts it to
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
         * A LinkageError cause is returned as is. Otherwise the exception type picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, defaulting to
         * IncompatibleClassChangeError, and attaches the original cause, or the exception itself
         * when it has none.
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
         * The same erased-cast rethrow as the outer rethrow, so a throwable from invocation leaves
         * decryptSite unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
