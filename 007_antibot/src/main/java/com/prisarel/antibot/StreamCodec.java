/*
 * Bundles stream helpers with a small table of encoded strings. The helpers Base64-decode text
 * into in-memory streams, copy and fully read streams, build byte arrays through a
 * DataOutputWriter, hex-encode a message digest and open resources through a MemClassLoader. The
 * static initializer sizes the two string arrays and fills the encoded slot, so it must finish
 * before any entry is decoded. decryptSite reaches the decoder a through a MutableCallSite that is
 * linked once and kept in CallSiteCache, and a decodes an entry on first request and then serves
 * it from the cache.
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

public class StreamCodec {

    /**
     * Converts the text to UTF-8 bytes and passes them to base64DecodeToStream; invalid Base64
     * makes the decoder throw IllegalArgumentException.
     */
    @CheckReturnValue
    public static ByteArrayInputStream decodeToStream(String base64) {
        return decodeToStreamWithCharset(base64, StandardCharsets.UTF_8);
    }

    // Base64-encoded encrypted entries and their decrypted cache
    private static String[] encryptedStrings;
    /**
     * Slot i holds the decoded form of encryptedStrings[i]; a null slot tells a that the entry
     * still has to be decoded.
     */
    private static String[] decryptedStrings;

    @CheckReturnValue
    public static ByteArrayInputStream decodeToStreamWithCharset(String base64, Charset charset) {
        return base64DecodeToStream(base64.getBytes(charset));
    }

    /**
     * Copies until read returns -1, writing only the bytes actually read on each pass, then
     * flushes; neither stream is closed, so the caller owns both.
     */
    public static void copyStream(InputStream inputStream, OutputStream outputStream, int bufferSize) throws IOException {
        byte[] buffer = new byte[bufferSize];
        int bytesRead;
        while ((bytesRead = inputStream.read(buffer, 0, bufferSize)) != -1)
            outputStream.write(buffer, 0, bytesRead);
        outputStream.flush();
    }

    public static void copyAll(InputStream inputStream, OutputStream outputStream) throws IOException {
        copyStream(inputStream, outputStream, 4096);
    }

    @CheckReturnValue
    public static ByteArrayInputStream base64DecodeToStream(byte[] data) {
        return new ByteArrayInputStream(Base64.getDecoder().decode(data));
    }

    @CheckReturnValue
    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        return readBytes(inputStream, 4096);
    }

    /**
     * Collects the whole stream in memory; the output buffer is closed in finally even if copying
     * throws, but the input stream is left open.
     */
    @CheckReturnValue
    public static byte[] readBytes(InputStream inputStream, int bufferSize) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

        byte[] byte0;
        try {
            copyStream(inputStream, byteArrayOutputStream, bufferSize);
            byte0 = byteArrayOutputStream.toByteArray();
        } finally {
            byteArrayOutputStream.close();
        }

        return byte0;
    }

    /**
     * The consumer must finish all writes before it returns, because the array is taken right
     * after accept; later writes through a kept reference would not appear.
     */
    public static byte[] writeWith(Consumer<DataOutputWriter> consumer) {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        consumer.accept(new DataOutputWriter(new DataOutputStream(byteArrayOutputStream)));
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Feeds the stream through the digest in 8 KB chunks, stopping once read returns zero or less,
     * then renders each digest byte as two lowercase hex digits.
     */
    public static String digestToHex(InputStream inputStream, MessageDigest messageDigest) throws IOException {
        byte[] buffer = new byte[8192];

        int bytesRead;
        while ((bytesRead = inputStream.read(buffer)) > 0)
            messageDigest.update(buffer, 0, bytesRead);
        byte[] digest = messageDigest.digest();
        StringBuilder stringBuilder = new StringBuilder();
        for (int j = 0; j < digest.length; j++) {
            // Adding 256 forces three hex digits, so substring(1) keeps a leading zero: byte 0x0A
            // gives 266, "10a", then "0a"; byte -1 masks to 255, giving 511, "1ff", then "ff".
            stringBuilder.append(Integer.toString((digest[j] & 255) + 256, 16).substring(1));
        }

        return stringBuilder.toString();
    }

    /**
     * Returns null when the resource is found under neither name.
     */
    @CheckReturnValue
    @Nullable
    public static InputStream getResourceStream(String name) {
        ClassLoader classLoader = StreamCodec.class.getClassLoader();
        // Only a MemClassLoader can serve in-jar resources here; any other loader gets an
        // IllegalArgumentException whose message ends with that loader's class name.
        if (!(classLoader instanceof MemClassLoader))
            throw new IllegalArgumentException(
                    decryptSite(0, Long.reverse(-3695881374358337275L) ^ Long.reverse(-6773413839565225984L))
                            + classLoader.getClass().getCanonicalName());
        MemClassLoader memoryClassLoader = (MemClassLoader) classLoader;
        InputStream inputStream = memoryClassLoader.getInJarResourceAsStream(name);
        if (inputStream == null)
            inputStream = memoryClassLoader.getInJarResourceAsStream('/' + name);
        return inputStream;
    }

    /**
     * Runs once from the static initializer, after both arrays exist, and rethrows any failure
     * unchanged through rethrowUnchecked so that it surfaces during class initialization.
     */
    private static void initStringTable() {
        try {
            long seed = -6876496640448287437L;
            long key = seed ^ 0xa44547813747f39L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory
                    .getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) (key << k * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            int count = 1;
            // The loop runs once, with i equal to 0, and fills the only table slot from
            // StringBank.
            for (int i = 0; i < count; i++)
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringBank.decode("", (byte) 62, 66);
                        break;

                    case 1:
                        encryptedStrings[0] = DescriptorDecoder2.decodeEntry("", (byte) 62, 70);
                        break;

                    case 2:
                        encryptedStrings[0] = StringStore.decode("", (byte) 62, 65);
                        break;

                    case 4:
                        encryptedStrings[0] = StringVault.decode("", (byte) 62, 65);
                        break;

                    default:
                        break;
                }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    // Keeps the name "a": the call site bootstrap looks this method up by that name.
    private static String a(int i, long j) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the key from the caller's j by XOR with two constants, so j must match slot i;
        // with a different j the key differs, and doFinal may throw BadPaddingException or return
        // other text.
        long l = j ^ 0x45L ^ 0xa44547813747f39L;

        // Decoding happens only on the first request for slot i; later calls return the cached
        // string.
        if (decryptedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory
                        .getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain either factory becomes an unchecked RuntimeException.
                throw new RuntimeException(EncodedStringTable3.decode("",
                        (byte) 22, 70));
            }
            byte[] abyte0 = new byte[8];
            // Splits the long into eight big-endian bytes: shifting left by 8k and then right by
            // 56 isolates byte k, so 0x0102030405060708 gives bytes 01 through 08.
            abyte0[0] = (byte) (l >>> 56);
            for (int k = 1; k < 8; k++) {
                abyte0[k] = (byte) (l << k * 8 >>> 56);
            }

            // The key goes through a DESKeySpec and the cipher uses an 8-byte IV of zeros.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory
                    .generateSecret(new DESKeySpec(abyte0)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text; its decoded bytes are deciphered and read as UTF-8
            // before being cached.
            decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])),
                    StandardCharsets.UTF_8);
        }

        return decryptedStrings[i];
    }

    /**
     * Throws any Throwable without wrapping it: the cast to T is erased, so checked exceptions
     * escape undeclared, and the RuntimeException return type lets callers write throw
     * rethrowUnchecked(t) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Calls through a cached call site instead of invoking a directly. Cell 0 of CallSiteCache
     * holds the linked site and cell 1 the bootstrap handle, and each is resolved on first use
     * only.
     */
    private static String decryptSite(int i, long j) {
        CallSiteCache entry = CallSiteCache.cells.get(0);

        if (entry == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = MethodType.methodType(String.class, int.class, long.class);
                MethodHandle bootstrapMH = null;
                {
                    // The bootstrap handle takes (Lookup, String, MethodType) and returns Object;
                    // a reflective failure is turned into a LinkageError by failure and cached in
                    // its place.
                    CallSiteCache bsEntry = CallSiteCache.cells.get(1);
                    if (bsEntry == null) {
                        try {
                            MethodHandles.Lookup lookup2 = MethodHandles.lookup();
                            MethodType mt;
                            mt = MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class,
                                    MethodType.class);
                            MethodHandle mh = lookup2.findStatic(StreamCodec.class, "", mt);
                            bsEntry = CallSiteCache.keep(1, mh, null);
                        } catch (ReflectiveOperationException e) {
                            bsEntry = CallSiteCache.keep(1, null,
                                    CallSiteCache.failure(e));
                        } catch (LinkageError e) {
                            bsEntry = CallSiteCache.keep(1, null, e);
                        }
                    }
                    // get rethrows a cached LinkageError, so a failed lookup makes every later
                    // call fail the same way instead of retrying.
                    bootstrapMH = (MethodHandle) bsEntry.get();
                }
                // site checks that the bootstrap returned a CallSite whose target type is exactly
                // (int, long)String, which the invokeExact below depends on.
                Object callSite = CallSiteCache.site(bootstrapMH, lookup,
                        "", type);
                entry = CallSiteCache.keep(0, callSite, null);
            } catch (LinkageError e) {
                entry = CallSiteCache.keep(0, null, e);
            }
        }

        try {
            // invokeExact needs the static types to match exactly, hence the int and long
            // arguments and the String cast; anything the target throws is rethrown unchanged
            // through pass.
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Links the call site: finds a static method of StreamCodec from a descriptor decoded at run
     * time, adapts it with asType to the requested type and wraps it in a MutableCallSite. Any
     * failure is rethrown with the site name and type in the message and the original exception as
     * cause.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(
                    StreamCodec.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            DescriptorDecoder2.decode("",
                                    (byte) 23, 69),
                            StreamCodec.class.getClassLoader()))
                    .asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(
                    EncodedStringTable3.decode("", (byte) (23), 70) + string
                            + ChannelIdentifierFactory.decode("",
                            (byte) 23, 68)
                            + methodType.toString(),
                    e);
        }
    }

    /**
     * Holds one linking result, either a value or the LinkageError it failed with; decryptSite
     * stores the call site in cell 0 and the bootstrap handle in cell 1.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(2);

        private final Object value;
        private final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * A stored error is rethrown on every call, so a failed link stays failed.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * compareAndSet from null lets only the first entry stick; a thread that loses the race
         * discards its own entry and returns the winner's, so all callers share one result.
         */
        static CallSiteCache keep(int index, Object value, LinkageError error) {
            CallSiteCache newEntry = new CallSiteCache(value, error);
            cells.compareAndSet(index, null, newEntry);
            return cells.get(index);
        }

        /**
         * args are lookup, name and type, so args[2] is the expected MethodType. Errors pass
         * through unchanged, while any other throwable, including the ClassCastException and
         * WrongMethodTypeException raised here, is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrapMH, Object... args) {
            try {
                Object result = bootstrapMH.invokeWithArguments(args);

                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                else if (!((CallSite) result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrapMH, Object... args) {
            try {
                if (bootstrapMH.type().parameterCount() < 2
                        || bootstrapMH.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrapMH.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception onto a LinkageError: a LinkageError cause is returned as is;
         * otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException become
         * their Error counterparts, and anything else becomes IncompatibleClassChangeError. For
         * example, a NoSuchMethodException with no cause becomes a NoSuchMethodError caused by
         * that exception.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError fail = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                fail = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                fail = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                fail = new NoSuchFieldError(e.getMessage());
            fail.initCause(e.getCause() == null ? e : e.getCause());
            return fail;
        }

        /**
         * The same unchecked rethrow as rethrowUnchecked, used by decryptSite for anything the
         * target throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            throw (T) x;
        }
    }

    static {
        // Both arrays must exist before initStringTable writes slot 0 and before a reads them;
        // each has one entry, so 0 is the only valid index.
        decryptedStrings = new String[1];
        encryptedStrings = new String[1];
        initStringTable();
    }

}
