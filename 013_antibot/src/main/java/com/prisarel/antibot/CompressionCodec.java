/*
 * Compresses and decompresses Netty buffers with one java.util.zip Deflater or Inflater per
 * instance, draining output through the instance's 8192-byte array. init picks the direction and
 * must run before compress or decompress, and release ends both native streams. The messages
 * thrown when the needed stream is missing come from encrypted strings: the static initializer
 * fills encryptedStrings, and a lazily linked MutableCallSite routes each message request to the
 * decrypting method, which caches plaintext in decodedStrings. Linkage keeps the call sites and
 * the bootstrap handle in an atomic array so each is built once.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CompressionCodec {
    /**
     * Shift distances on int use only their low five bits, so this rotates 2^24 right by 11: 2^24
     * >>> 11 is 8192 and 2^24 << 21 overflows to 0, making the buffer 8192 bytes.
     */
    private static int bufferSize = 16777216 >>> 43 | 16777216 << ~43 + 1;
    private static int cacheSize;
    private static int encodedCount;
    private static String[] decodedStrings;
    private static String[] encryptedStrings;
    /**
     * Scratch output array reused by every compress and decompress call on this instance.
     */
    private final byte[] buffer = new byte[CompressionCodec.bufferSize];
    private Deflater deflater;
    private Inflater inflater;
    private static int seedInt;
    private static int maskInt;
    private static int siteIntKey;
    private static long siteLongKey;
    private static long siteLongKey2;
    private static int deflateOffset;
    private static int inflateOffset;
    private static long keySeed;

    static {
        // rotated and bit-reversed constants
        siteIntKey = 0 >>> 246 | 0 << -246;
        siteLongKey2 = Long.reverse(-5848574935160284536L);
        inflateOffset = Integer.reverse(0);
        // seedInt becomes 1, and maskInt stays -1 because rotating all ones changes nothing, so
        // compress passes index 1 & -1 = 1; siteIntKey and both offsets are 0.
        seedInt = Integer.reverse(Integer.MIN_VALUE);
        maskInt = (-1 >>> 209 | -1 << ~209 + 1) & ~0;
        siteLongKey = Long.reverse(-5848574935160284536L);
        deflateOffset = Integer.reverse(0);
        // Reversing 2^30 gives 2, so both string arrays hold two entries and a(index, key) accepts
        // only index 0 or 1.
        cacheSize = Integer.reverse(1073741824);
        encodedCount = Integer.reverse(1073741824);
        decodedStrings = new String[cacheSize];
        encryptedStrings = new String[encodedCount];
        // Runs last because it writes into encryptedStrings, which must already be allocated.
        initEncodedStrings();
    }

    private static void initEncodedStrings() {
        try {
            keySeed = 1250067508678732560L;
            long key = keySeed ^ 0xbcdb87a6f7266d4cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // Splits the long into eight bytes, most significant first: byte i is taken by
            // shifting its bits to the top and then down to the low byte.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count 1 the loop makes a single pass at index 0, which fills both entries of
            // encryptedStrings.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = TextDecoder.decode("", (byte) 63, 68);
                        encryptedStrings[1] = LabelDecoder.decode("", (byte) 63, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = MessageDecoder.decode("", (byte) 63, 67);
                        encryptedStrings[1] = MessageDecoder.decode("", (byte) 63, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = PhraseDecoder.decode("", (byte) 63, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = WordDecoder.decode("", (byte) 63, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, checked or not, instead of wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    // decrypts and caches an encoded string; resolved by name from the bootstrap method
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The received key is XORed with 0x65 and the fixed mask before being split into DES key
        // bytes.
        long mixedKey = key ^ 0x65L ^ 0xbcdb87a6f7266d4cL;
        // Decrypts only on the first request for an index; later calls return the cached
        // plaintext.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(NoteDecoder.decode("", (byte) 46, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (mixedKey << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored ciphertext, decrypts it and reads the resulting bytes as
            // UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Ends any existing streams first, then creates only the requested one; level is used only for
     * deflation.
     */
    public void init(boolean forDeflation, int level) {
        this.release();
        if (forDeflation) {
            this.deflater = new Deflater(level);
        } else {
            this.inflater = new Inflater();
        }
    }

    /**
     * Calls end on each non-null stream to free its native memory; the fields keep their
     * references.
     */
    public void release() {
        if (this.deflater != null) {
            this.deflater.end();
        }
        if (this.inflater != null) {
            this.inflater.end();
        }
    }

    public void compress(ByteBuf source, ByteBuf target) {
        // Fails unless init was called with forDeflation true; the message is fetched for index 1
        // through the linked call site.
        if (this.deflater == null) {
            throw new IllegalStateException(deflaterStateMessage(seedInt & maskInt, siteLongKey));
        }
        // Copies all readable bytes out, advancing the source reader index to its writer index.
        byte[] data = new byte[source.readableBytes()];
        source.readBytes(data);
        this.deflater.setInput(data);
        // finish marks the input complete so the loop drains everything; for example 20000 bytes
        // of output arrive as chunks of 8192, 8192 and 3616.
        this.deflater.finish();
        while (!this.deflater.finished()) {
            int count = this.deflater.deflate(this.buffer);
            target.writeBytes(this.buffer, deflateOffset, count);
        }
        // reset lets the same Deflater serve the next call without a new native stream.
        this.deflater.reset();
    }

    public void decompress(ByteBuf source, ByteBuf target) {
        try {
            if (this.inflater == null) {
                throw new IllegalStateException(inflaterStateMessage(siteIntKey, siteLongKey2));
            }
            byte[] data = new byte[source.readableBytes()];
            source.readBytes(data);
            this.inflater.setInput(data);
            // Stops at the end of the compressed stream or once every input byte has been
            // consumed.
            while (!this.inflater.finished() && this.inflater.getTotalIn() < data.length) {
                int count = this.inflater.inflate(this.buffer);
                target.writeBytes(this.buffer, inflateOffset, count);
            }
            // reset prepares the Inflater for the next independent input.
            this.inflater.reset();
        } catch (Throwable thrown) {
            // DataFormatException from bad input and the IllegalStateException above leave through
            // sneakyThrow without being wrapped.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Called through bootstrapHandle; finds the decrypting static method of this class by name and
     * descriptor, wraps it in a MutableCallSite and adapts it with asType to the type the caller
     * requested.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(CompressionCodec.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 40, 70),
                    CompressionCodec.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup failure becomes a RuntimeException that includes the requested site name
            // and type.
            throw new RuntimeException(PhraseDecoder.decode("", (byte) 40, 67) + name
                    + TokenDecoder.decode("", (byte) 40, 66) + type.toString(), e);
        }
    }

    /**
     * The cast to T is erased, so the original throwable is thrown as is while the compiler sees
     * no checked exception; the RuntimeException return type lets callers write throw
     * sneakyThrow(x).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // links the decoding call site once and caches it in a cell
    private static String deflaterStateMessage(int index, long key) {
        // Cell 0 holds either the call site or the LinkageError from the first attempt; later
        // calls reuse it and rethrow the same error.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String signature, which the asType in
            // bootstrap and the type check in Linkage.site ensure.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap method handle; reflective lookup failures are converted to
     * LinkageErrors by Linkage.failure and cached too.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(CompressionCodec.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Type of a bootstrap method: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Signature of the decrypting method and of every call site target.
     */
    private static MethodType decoderType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as deflaterStateMessage but cached in cell 2; decompress calls it with index 0 and
     * siteLongKey2.
     */
    private static String inflaterStateMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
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
     * Caches linking outcomes: cells 0 and 2 hold the two call sites and cell 1 the bootstrap
     * handle, each stored as a value or as the error that prevented it.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored outcome and the re-read returns that winner, so
            // racing threads all use one result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows a stored error on every access, so a failed link stays failed.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments are lookup, name and type; the result must be a CallSite whose target type
         * equals arguments[2]. Errors pass through and other throwables become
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
         * Requires a bootstrap with at least two parameters, the first a Lookup; the result passes
         * through an identity handle of class arguments[2], which casts it to that type.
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
         * Returns the cause directly when it is already a LinkageError; otherwise picks the
         * matching error type, defaulting to IncompatibleClassChangeError, and attaches the cause
         * or the exception itself.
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
         * Same unchecked-cast trick as sneakyThrow, used to rethrow whatever invokeExact threw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
