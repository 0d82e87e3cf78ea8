/*
 * Provides stream helpers (copying, reading a stream fully, building bytes through a
 * DataOutputWriter, hex digests, Base64-decoded streams) and a resource opener that works only
 * under a MemClassLoader. The static initializer computes the numeric settings the helpers use,
 * allocates the string tables and fills them through initStrings before bufferSize is assigned.
 * Text is decrypted lazily by a(index, key), which DES-decrypts a Base64 entry of encryptedStrings
 * and caches the result in decryptedStrings. decryptViaSite reaches a through a MutableCallSite
 * made by bootstrap, and CallSiteLinker.cells memoizes both the call site and the bootstrap
 * handle.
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

public class ResourceCodec {

    /**
     * Both arrays share one index; a null slot in decryptedStrings means that entry has not been
     * decrypted yet, and the lengths come from encryptedCount and cacheCount.
     */
    private static String[] encryptedStrings, decryptedStrings;

    // Buffer Data

    private static int copyBufferSize;

    /**
     * Chunk size that readBytes(InputStream) passes down to copy.
     */
    private static int defaultBufferSize = (1 << 26 >>> 238 | 1 << 26 << ~238 + 1) & ~0;

    private static int baseBufferSize;

    /**
     * Assigned at the end of the static block from baseBufferSize, after initStrings has run.
     */
    private static final int bufferSize;

    /**
     * Index given to a one-element singletonList in readBytes, so only 0 is a valid value there;
     * firstIndex plays the same role on the normal path.
     */
    private static int firstIndexOnError;

    private static int firstIndex;

    private static int endOfStream;

    private static int zeroOffset;

    private static int writeOffset;

    private static int byteMask;

    private static int hexOffset;

    private static int digestBufferSize;

    private static int digestOffset;

    private static int hexRadix;

    private static int startIndex;

    private static int hexSubstringStart;

    private static int resourcePrefix;

    private static int siteIndex;

    /**
     * XORed together in openResource to form the key argument handed to decryptViaSite.
     */
    private static long siteKeyA, siteKeyB;

    private static int cacheCount, encryptedCount;

    private static long desKeySeed;

    static {
        firstIndex = Integer.reverse(0);
        firstIndexOnError = Integer.reverse(0);
        copyBufferSize = Integer.reverse(524288);
        zeroOffset = (0>>>4|0<<~4+1)&~0;

        endOfStream = -1 >>> 225 | -1 << -225;

        writeOffset = (0<<(0>>>(229+452)|1<<~((229+452)-1)))&~(0>>>(76+258)|0<<~((76+258)-1));
        digestBufferSize = Integer.reverse(262144);
        digestOffset = 0 >>> 152 | 0 << -152;
        startIndex = Integer.reverse(0);
        byteMask = Integer.reverse(-1 << 24);
        hexOffset = Integer.reverse(8388608);
        hexRadix = Integer.reverse(134217728);
        hexSubstringStart = Integer.reverse(Integer.MIN_VALUE);
        siteIndex = Integer.reverse(0);
        siteKeyA = Long.reverse(-267130755160292656L);
        siteKeyB = Long.reverse(-2449958197289549824L);
        resourcePrefix = -1073741813 >>> 190 | -1073741813 << -190;
        cacheCount = Integer.reverse(Integer.MIN_VALUE);
        encryptedCount = Integer.reverse(-1 << 31);

        baseBufferSize = Integer.reverse(524288);
        // The arrays must exist before initStrings runs, because it stores into
        // encryptedStrings[0]; encryptedCount must therefore be at least one.
        decryptedStrings = new String[cacheCount];
        encryptedStrings = new String[encryptedCount];
        // Anything thrown inside initStrings is rethrown unwrapped, so it surfaces as a failure to
        // initialize ResourceCodec.
        initStrings();
        bufferSize = baseBufferSize;
    }

    private static void initStrings() {
        try {
            {
                // DES Decryption
                desKeySeed = 811607164474839615L;
                // The key is the seed XOR a fixed mask, split big-endian into eight bytes: byte i
                // shifts the key left by i bytes and keeps the top byte, so a key
                // 0x0102030405060708 gives bytes 01 through 08.
                long desKey = desKeySeed ^ 0x8423a17e17654928L;
                Cipher desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                SecretKeyFactory desFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                byte[] desKeyBytes = new byte[8];
                desKeyBytes[0] = (byte) (desKey >>> 56);
                for (int i = 1; i < 8; i++)
                    desKeyBytes[i] = (byte) ((desKey << (i * 8)) >>> 56);
                // The IV is eight zero bytes, matching the DES block size.
                desCipher.init(Cipher.DECRYPT_MODE, desFactory.generateSecret(new DESKeySpec(desKeyBytes)), new IvParameterSpec(new byte[8]));
            }
            // 1 >> 1 is 0 and 4 >> 2 is 1, so the body runs once with index 0; only case 0 is
            // taken.
            for (int index = 1 >> 1; index < 4 >> 2; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = FirstStringPool.decode("", (byte) 10, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = SecondStringPool.decode("", (byte) 10, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = ThirdStringPool.decode("", (byte) 10, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = FifthStringPool.decode("", (byte) 10, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so checked throwables leave without
     * being declared; the cast is erased, so the throwable is rethrown as is.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * One buffer is reused for every read, and exactly the n bytes read are written, until read
     * returns endOfStream; the output is flushed once at the end and neither stream is closed.
     * bufferSize must be positive, because a negative size fails when the array is created.
     */
    public static void copy(final InputStream in, final OutputStream out, final int bufferSize) throws IOException {
        final byte[] buf = new byte[bufferSize];
        int n;
        while (((n = in.read(buf, zeroOffset, bufferSize)) != endOfStream)) out.write(buf, writeOffset, n);
        out.flush();
    }

    @CheckReturnValue
    public static byte[] readBytes(final InputStream in, final int bufferSize) throws IOException {
        // Everything is collected in memory through copy; the caller's stream is left open, and
        // the buffer is closed on both the normal and the failing path.
        final java.io.ByteArrayOutputStream buf = new java.io.ByteArrayOutputStream();
        final byte[] bytes;
        try {
            copy(in, buf, bufferSize);
            bytes = buf.toByteArray();
        } catch (Throwable t) {
            // get(0) on a one-element list returns buf itself, which is never null here, so close
            // always runs.
            if (Collections.singletonList(buf).get(firstIndexOnError) != null) {
                buf.close();
            }
            // The original throwable is rethrown unchanged; precise rethrow lets the compiler
            // accept it under the IOException clause.
            throw t;
        }
        if (Collections.singletonList(buf).get(firstIndex) != null) {
            buf.close();
        }
        return bytes;
    }

    /**
     * Looks up the static method "a" of this class with a descriptor from StringDecoderG2,
     * resolved against this class's loader, adapts it to the requested type with asType and wraps
     * it in a MutableCallSite. The name argument appears only in the error message. Any lookup
     * failure becomes a RuntimeException that carries name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ResourceCodec.class,
                new String(new byte[]{97}, StandardCharsets.UTF_8),
                MethodType.fromMethodDescriptorString(StringDecoderG2.decode("", (byte) 93, 65), ResourceCodec.class.getClassLoader()))
                .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderD.decode("", (byte) 93, 69) + name + Base64StringDecoder.decode("", (byte) 93, 68) + type.toString(), e);
        }
    }

    @CheckReturnValue
    public static byte[] readBytes(final InputStream in) throws IOException {
        return readBytes(in, defaultBufferSize);
    }

    /**
     * The consumer writes through a DataOutputWriter over an in-memory DataOutputStream, and
     * whatever it wrote is returned; an exception from the consumer propagates instead.
     */
    public static byte[] buildBytes(final Consumer<DataOutputWriter> consumer) {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        final DataOutputStream dos = new DataOutputStream(baos);
        consumer.accept(new DataOutputWriter(dos));
        return baos.toByteArray();
    }

    public static String hexDigest(final InputStream in, final MessageDigest digest) throws IOException {
        // The whole stream is fed into digest chunk by chunk; the loop also stops if read returns
        // 0, and the stream is not closed.
        byte[] buf = new byte[digestBufferSize];
        int read;
        while ((read = in.read(buf)) > 0) {
            digest.update(buf, digestOffset, read);
        }
        // digest() completes the hash and resets the MessageDigest, so the same instance can be
        // reused for the next stream.
        byte[] hash = digest.digest();
        StringBuilder hexString = new StringBuilder();
        for (int i = startIndex,
            n = hash.length; i < n; ++i) {
            // Each hash byte is masked with byteMask, offset by hexOffset, written in radix
            // hexRadix, and only the part from hexSubstringStart onward is kept and appended.
            int unsignedByte = (hash[i] & byteMask) + hexOffset;
            String hex = Integer.toString(unsignedByte, hexRadix).substring(hexSubstringStart);
            hexString.append(hex);
        }
        return hexString.toString();
    }

    public static void copy(final InputStream in, final OutputStream out) throws IOException {
        copy(in, out, copyBufferSize);
    }

    // Looked up by its name "a" from bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key is key XOR 0x7b XOR the same fixed mask initStrings uses. An index outside
        // the arrays throws on the next line, before any cipher work.
        long decKey = key ^ 0x7bL ^ 0x8423a17e17654928L;
        // Only the first request for an index decrypts; later ones return the cached text. The
        // check is not synchronized, so concurrent first calls may each decrypt and store the same
        // text.
        if (decryptedStrings[index] == null) {
            Cipher desCipher;
            SecretKeyFactory desFactory;
            try {
                desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                desFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoderA2.decode("", (byte) 81, 69));
            }
            byte[] desKeyBytes = new byte[8];
            desKeyBytes[0] = (byte) (decKey >>> 56);
            for (int i = 1; i < 8; i++)
                desKeyBytes[i] = (byte) ((decKey << (i * 8)) >>> 56);
            desCipher.init(Cipher.DECRYPT_MODE, desFactory.generateSecret(new DESKeySpec(desKeyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, DES-decrypted with the key bytes above and a zero IV,
            // and read as UTF-8.
            decryptedStrings[index] = new String(desCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    @CheckReturnValue
    @Nullable
    public static InputStream openResource(String name) {
        // Any other loader gets an IllegalArgumentException whose message is the decryptViaSite
        // text followed by the loader's class name.
        final ClassLoader ld = ResourceCodec.class.getClassLoader();
        if (!(ld instanceof MemClassLoader)) {
            // siteIndex << 0 | 0 equals siteIndex, and siteKeyA ^ siteKeyB becomes the key passed
            // on to a.
            throw new IllegalArgumentException(decryptViaSite((siteIndex << (siteIndex - siteIndex)) | 0, siteKeyA ^ siteKeyB) + ld.getClass().getCanonicalName());
        }
        final MemClassLoader cl = (MemClassLoader) ld;
        InputStream stream = cl.getInJarResourceAsStream(name);
        if (stream == null) {
            // A missed lookup is retried once with resourcePrefix, cast to a char, put in front of
            // name; null is returned if both miss.
            stream = cl.getInJarResourceAsStream((char) resourcePrefix + name);
        }
        return stream;
    }

    @CheckReturnValue
    public static ByteArrayInputStream base64Stream(final String base64) {
        return base64Stream(base64, StandardCharsets.UTF_8);
    }

    @CheckReturnValue
    public static ByteArrayInputStream base64Stream(final String base64, final Charset charset) {
        return base64Stream(base64.getBytes(charset));
    }

    @CheckReturnValue
    public static ByteArrayInputStream base64Stream(final byte[] base64) {
        // The basic Base64 decoder rejects characters outside its alphabet with
        // IllegalArgumentException; the String overloads encode the text first, as UTF-8 by
        // default.
        return new ByteArrayInputStream(Base64.getDecoder().decode(base64));
    }

    private static String decryptViaSite(int idx0, long idx1) {
        // Cell 0 holds the call site, built on first use by calling the bootstrap handle with this
        // class's lookup, an empty name and the (int, long) to String type. A LinkageError is
        // cached too, so later calls rethrow it rather than retry.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly (int, long) returning String, which site has already
            // checked against decryptType; anything thrown passes through unchanged.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(idx0, idx1);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static MethodHandle lookupHandle() {
        // Cell 1 memoizes a handle to a static method of this class with the bootstrap signature;
        // a ReflectiveOperationException is turned into a matching LinkageError by failure and
        // cached like any other error.
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ResourceCodec.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Each instance holds either a value or the LinkageError that stopped the value from being
     * made; get returns the first or throws the second.
     */
    private static final class CallSiteLinker {

        /**
         * Index 0 is being use for method: decryptViaSite
         * Index 1 is being use for method: lookupHandle
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        CallSiteLinker(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int index, final Object value, final LinkageError error) {
            // compareAndSet keeps only the first result stored per index, so racing threads that
            // each built one all get back the stored winner.
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }


        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * The bootstrap result must be a CallSite whose target type equals args[2], the requested
         * MethodType. Errors pass through unchanged and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object kee = bootstrap.invokeWithArguments(args);
                if (!(kee instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) kee).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return kee;
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * The bootstrap must take at least two parameters, the first a Lookup; its result then
         * passes through an identity handle of the class in args[2], which converts it to that
         * type.
         */
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (final Error e) {
                throw e;
            } catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException e) {
            // A LinkageError cause is returned as is. Otherwise the exception type picks the
            // error: IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or
            // IncompatibleClassChangeError for any other type. The message is kept, and the cause
            // is the original cause or else the exception itself.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError x = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) x = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) x = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) x = new NoSuchFieldError(e.getMessage());
            x.initCause(e.getCause() != null ? e.getCause() : e);
            return x;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, used to pass call-site failures through without
         * wrapping.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable e) throws T {
            throw (T) e;
        }
    }
}
