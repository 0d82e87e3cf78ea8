/*
 * Moves whole Netty ByteBuf payloads through a java.util.zip Deflater or Inflater, staging each
 * output chunk in one reusable per-instance byte array. configure must run first to create the
 * engine for the chosen direction. compress and decompress each drain the source's readable bytes
 * and reset the engine so the next payload starts a fresh stream. release ends the engines' native
 * resources. Error-message strings come from a static table that is decrypted on first use through
 * a method handle, linked once per call site and cached in CallSiteCache.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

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
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CompressionCodec {

    /**
     * Chunk size for each deflate or inflate call; a payload that produces more output just takes
     * more loop passes.
     */
    private static int BUFFER_SIZE = 1048576 >>> 39 | 1048576 << -39;
    /**
     * compress and decompress both write into this one array, so one instance must not run them
     * from two threads at once.
     */
    private final byte[] buffer = new byte[BUFFER_SIZE];

    private static int linkBase = Integer.reverse(0);
    private static long keyA = Long.reverse(-1312250018608103603L);
    private static long keyB = Long.reverse(-2449958197289549824L);

    /**
     * Shifting zero in either direction stays zero, so copies into the target start at the
     * beginning of the buffer.
     */
    private static int inflateOffset = 0 >>> 6 | 0 << -6;
    private static int deflateSize = 536870912 >>> 93 | 536870912 << ~93 + 1;
    private static long keyC = Long.reverse(3731781564046851917L);
    private static int deflateOffset = (0 >>> 55 | 0 << -55) & ~0;

    /**
     * configure creates only the engine for the requested direction; the other field keeps
     * whatever it held before.
     */
    private Inflater inflater;
    private Deflater deflater;

    private static int stringCacheSize = 32768 >>> 14 | 32768 << -14;
    private static int encodedStringCount = Integer.reverse(1073741824);
    /**
     * Decoded strings by index, filled lazily by a; encryptedStrings holds the Base64 input for
     * the same index.
     */
    private static String[] decryptedStrings = new String[stringCacheSize];
    private static String[] encryptedStrings = new String[encodedStringCount];

    /**
     * Set in the static initializer and XOR-ed with a fixed mask to derive the key bytes.
     */
    private static long decodeKey;

    static {
        // Runs once at class load, so the encrypted table is filled before any error message can
        // be looked up.
        initEncryptedStrings();
    }

    /**
     * Releases any previous engine first so its native memory is freed before the replacement is
     * created; true builds a Deflater at the given level (Deflater accepts -1 to 9), false builds
     * an Inflater.
     */
    public void configure(boolean compressionMode, int level) {
        release();
        if (compressionMode) {
            deflater = new Deflater(level);
        } else {
            inflater = new Inflater();
        }
    }

    public void compress(ByteBuf source, ByteBuf target) {
        if (deflater == null) {
            // compress needs configure(true) to have run first.
            throw new IllegalStateException(linkStringTwo(deflateSize, keyC));
        }
        // Reading advances the source's reader index, so the source is fully drained.
        byte[] data = new byte[source.readableBytes()];
        source.readBytes(data);
        deflater.setInput(data);
        // finish marks the input as complete so deflate flushes everything; the loop then copies
        // up to buffer.length bytes per pass until the stream end is written.
        deflater.finish();
        while (!deflater.finished()) {
            int size = deflater.deflate(buffer);
            target.writeBytes(buffer, deflateOffset, size);
        }
        // reset keeps the level but clears stream state, so each call emits an independent
        // compressed stream.
        deflater.reset();
    }

    public void decompress(ByteBuf source, ByteBuf target) {
        try {
            if (inflater == null) {
                throw new IllegalStateException(linkStringOne(linkBase, keyA ^ keyB));
            }
            byte[] data = new byte[source.readableBytes()];
            source.readBytes(data);
            inflater.setInput(data);
            // Stops at the stream end or once every input byte is consumed; for a 100-byte input
            // that is truncated, getTotalIn reaches 100 and the output produced so far is kept.
            while (!inflater.finished() && inflater.getTotalIn() < data.length) {
                int size = inflater.inflate(buffer);
                target.writeBytes(buffer, inflateOffset, size);
            }
            inflater.reset();
        } catch (Throwable t) {
            // Any failure, including DataFormatException from inflate, leaves unchanged and
            // unwrapped through rethrow.
            throw rethrow(t);
        }
    }

    /**
     * Ends whichever engines exist; the fields are left set.
     */
    public void release() {
        if (deflater != null) {
            deflater.end();
        }
        if (inflater != null) {
            inflater.end();
        }
    }

    private static void initEncryptedStrings() {
        decodeKey = -5549356054593170505L;
        // The long is split into eight key bytes, most significant first: byte i is shifted left
        // by i*8 and then right by 56, so 0x0102030405060708 becomes 01 through 08.
        long key = decodeKey ^ 0xfeeab9502f879926L;
        try {
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] secret = new byte[8];
            secret[0] = ((byte) (key >>> 56));
            for (int i = 1; i < 8; i++) {
                secret[i] = ((byte) (key << i * 8 >>> 56));
            }
            SecretKey key2 = keyFactory.generateSecret(new DESKeySpec(secret));
            // Mode 2 is Cipher.DECRYPT_MODE, with an all-zero IV.
            cipher.init(2, key2, (new IvParameterSpec(new byte[8])));
            // The loop runs only for i = 0, so just the first case fills both table slots.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoder1.decode("", (byte) 66, 70);
                        encryptedStrings[1] = DescriptorDecoder.decode("", (byte) 66, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = ConfigStrings.decode("", (byte) 66, 69);
                        encryptedStrings[1] = StringDecoderC.decode("", (byte) 66, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderC.decode("", (byte) 66, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = BlockDecryptor.decode("", (byte) 66, 68);
                        break;
                }
            }
        } catch (Throwable t) {
            rethrow(t);
        }
    }

    /**
     * The cast to T is erased at runtime, so checked throwables propagate without a throws clause;
     * the RuntimeException return type lets callers write throw rethrow(t), but the method never
     * returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw((T)t);
    }

    // Decrypts and caches the string at the given index; looked up by name from the call site bootstrap.
    private static String a(int pos, long decryptKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The same byte split as initEncryptedStrings is applied; each index is decrypted once and
        // later calls return the cached string.
        long key = decryptKey ^ 0x7bL ^ 0xfeeab9502f879926L;
        if (decryptedStrings[pos] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderF2.decode("", (byte) 76, 70));
            }
            byte[] secret = new byte[8];
            secret[0] = ((byte) (key >>> 56));
            for (int i = 1; i < 8; i++) {
                secret[i] = ((byte) (key << i * 8 >>> 56));
            }
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(secret));
            cipher.init(2, secretKey, (new IvParameterSpec(new byte[8])));
            // The entry is Base64-decoded, decrypted, then read as UTF-8.
            decryptedStrings[pos] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[pos])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[pos];
    }

    /**
     * Finds a static method of this class by name and descriptor, adapts it to the requested
     * call-site type and wraps it in a MutableCallSite; any lookup failure becomes a
     * RuntimeException naming the site and its type.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            MethodHandle target = caller.findStatic(CompressionCodec.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderD.decode("", (byte) 82, 68), CompressionCodec.class.getClassLoader()));
            return new MutableCallSite(target.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderH.decode("", (byte) 82, 70) + name + StringDecoderK.decode("", (byte) 82, 67) + type.toString(), e);
        }
    }

    /**
     * Slot 0 is linked on first use through bootstrapHandle and CallSiteCache.site. A linkage
     * failure is stored too, so later calls rethrow it instead of retrying. invokeExact needs
     * exactly (int, long) arguments returning String.
     */
    private static String linkStringOne(int mine, long realKey) { CallSiteCache linked = CallSiteCache.cells.get(0); if (linked == null) { try { linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError keptError) { linked = CallSiteCache.keep(0, null, keptError); } } try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(mine, realKey); } catch (Throwable thrown) { throw CallSiteCache.pass(thrown); } }
    /**
     * Slot 1 caches the bootstrap handle; a reflective lookup failure is converted by failure into
     * the matching LinkageError before it is stored.
     */
    private static MethodHandle bootstrapHandle() { CallSiteCache linked = CallSiteCache.cells.get(1); if (linked == null) { try { linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(CompressionCodec.class, "", bootstrapType()), null); } catch (ReflectiveOperationException reflectiveFailure) { linked = CallSiteCache.keep(1, null, CallSiteCache.failure(reflectiveFailure)); } catch (LinkageError keptError) { linked = CallSiteCache.keep(1, null, keptError); } } return (MethodHandle) linked.get(); }
    private static MethodType bootstrapType() { Class<?>[] argumentTypes = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class }; return MethodType.methodType(Object.class, argumentTypes); }
    private static MethodType stringSiteType() { Class<?>[] argumentTypes = new Class<?>[] { int.class, long.class }; return MethodType.methodType(String.class, argumentTypes); }
    /**
     * Same linking as linkStringOne but cached in slot 2, so each of the two callers keeps its own
     * call site.
     */
    private static String linkStringTwo(int same, long final0) { CallSiteCache linked = CallSiteCache.cells.get(2); if (linked == null) { try { linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null); } catch (LinkageError keptError) { linked = CallSiteCache.keep(2, null, keptError); } } try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(same, final0); } catch (Throwable thrown) { throw CallSiteCache.pass(thrown); } }

    /**
     * Three lazily filled slots, each holding either a linked value or the LinkageError from
     * linking it. keep uses compareAndSet, so under a race the first stored entry wins and every
     * thread reads that one.
     */
    private static final class CallSiteCache {

        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) { this.value = value; this.error = error; }

        static CallSiteCache keep(int index, Object value, LinkageError error) { cells.compareAndSet(index, null, new CallSiteCache(value, error)); return cells.get(index); }
        Object get() { if (error != null) throw error; return value; }
        /**
         * Invokes the bootstrap with lookup, name and type. The result must be a CallSite whose
         * target type equals the requested type (args[2]). Errors pass through and other
         * throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error fail) { throw fail; } catch (Throwable fail) { throw new BootstrapMethodError(fail); }
        }
        static Object constant(MethodHandle handle, Object... args) {
            try {
                // The handle must take at least two parameters with a Lookup first; the bootstrap
                // result is then cast to the class in args[2] through an identity handle.
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error fail) { throw fail; } catch (Throwable fail) { throw new BootstrapMethodError(fail); }
        }
        /**
         * A LinkageError cause is returned as is; otherwise the exception type maps to
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveFailure) { if (reflectiveFailure.getCause() instanceof LinkageError) return (LinkageError) reflectiveFailure.getCause(); LinkageError converted = new IncompatibleClassChangeError(reflectiveFailure.getMessage()); if (reflectiveFailure instanceof IllegalAccessException) converted = new IllegalAccessError(reflectiveFailure.getMessage()); if (reflectiveFailure instanceof NoSuchMethodException) converted = new NoSuchMethodError(reflectiveFailure.getMessage()); if (reflectiveFailure instanceof NoSuchFieldException) converted = new NoSuchFieldError(reflectiveFailure.getMessage()); converted.initCause(reflectiveFailure.getCause() == null ? reflectiveFailure : reflectiveFailure.getCause()); return converted; }
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
    }
}
