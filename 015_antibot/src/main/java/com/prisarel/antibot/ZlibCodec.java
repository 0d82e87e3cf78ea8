/*
 * Compresses and decompresses byte buffers with java.util.zip, producing or consuming one complete
 * stream per call. setMode must run first to create the Deflater or Inflater. deflate and inflate
 * then copy every readable input byte into an array, pump it through that engine in chunks of the
 * per-instance scratch buffer, and reset the engine. Their error messages for a missing engine
 * come from a two-slot table of ciphertext filled at class load; decryptSite and deflateSite
 * resolve call sites, cached in CallSiteCache, whose targets decrypt and memoize a slot.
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

public class ZlibCodec {

    /**
     * Both tables have two slots (see the static block); decryptedStrings caches what a returns
     * per index, so later lookups reuse the decrypted text.
     */
    private static String[] encryptedStrings, decryptedStrings;
    private static int encryptedStringCount, decryptedStringCount;
    /**
     * cipherKeyD and cipherKeyE are combined by XOR only when inflate builds its message key;
     * cipherKeyC is assigned in initStrings.
     */
    private static long cipherKeyD=Long.reverse(1104960952202040498L), cipherKeyE = Long.reverse(-5620492334958379008L), cipherKeyC;
    /**
     * Java masks an int shift count to its low five bits, so this rotates 0x2000000 right by 12,
     * giving 8192; the left-shift half overflows to zero.
     */
    private static int bufferSize = ((0x2000000 >>> 44) | (0x2000000 << -44)) & ~0;
    /**
     * One scratch buffer per instance, used by both inflate and deflate, so calls on one instance
     * must not overlap.
     */
    private final byte[] buffer = new byte[bufferSize];
    /**
     * Integer.reverse(0) is 0, so the message index and the write offset into buffer are both
     * zero.
     */
    private static int siteIndex = Integer.reverse(0), inflateOffset = Integer.reverse(0);
    /**
     * With the same five-bit masking, flags rotates to 1 and flagMask is all ones rotated, still
     * -1, so deflate passes index 1.
     */
    private static int flags = ((0x200000 >>> 245) | (0x200000 << -245)) & ~0, flagMask = (0xffffffff >>> 242 | 0xffffffff << -242);
    private Deflater deflater;
    private static int deflateOffset = Integer.reverse(0);
    private static long siteKey = Long.reverse(-4803761758908050254L);
    private Inflater inflater;

    static {
        // Integer.reverse moves bit 30 to bit 1, giving 2; the next line rotates bit 27 by 26,
        // also giving 2.
        encryptedStringCount = Integer.reverse(1073741824);
        decryptedStringCount = (0x8000000 >>> 250 | 0x8000000 << 250);
        encryptedStrings = new String[encryptedStringCount];
        decryptedStrings = new String[decryptedStringCount];
        // Must run after both arrays exist, because it writes slots 0 and 1 of encryptedStrings.
        initStrings();
    }

    /**
     * Frees the native zlib memory of each engine that has been created; setMode calls this before
     * making a new engine.
     */
    public void release() {
        if (this.deflater != null) {
            this.deflater.end();
        }
        if (this.inflater != null) {
            this.inflater.end();
        }
    }

    /**
     * Builds an 8-byte key from cipherKeyC XOR a constant, initializes a decrypting cipher, then
     * stores the ciphertext for both slots; any failure escapes through rethrow and fails class
     * initialization.
     */
    private static void initStrings() {
        try {
            cipherKeyC = 5559822853219134192L;
            long v = cipherKeyC ^ 0xa7ebbffae753ad11L;
            final Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keys = new byte[8];
            // Big-endian split: byte i is taken by shifting bits 63-8i..56-8i to the top, then
            // down to the low byte.
            keys[0] = (byte) (v >>> 56);
            for (int i = 1; i < 8; i++) {
                keys[i] = (byte) (v << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keys)), new IvParameterSpec(new byte[8]));

            // Only the first case is reached; the loop runs once.
            for (int counter = 0, n = 1; counter < n; counter++) {
                switch (counter) {
                    case 0:
                        encryptedStrings[0] = StringCipherF.decode("", (byte) 64, 69);
                        encryptedStrings[1] = StringDecoderF.decode("", (byte) 64, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderD.decode("", (byte) 64, 69);
                        encryptedStrings[1] = StringDecoderB3.decode("", (byte) 64, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringTableG.decodeD("", (byte) 64, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder16.decode("", (byte) 64, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Looked up by name through createCallSite; decrypts and caches the string at the given index.
    private static String a(int index, long keyE) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key long is keyE XORed with 'M' and with the constant initStrings also uses; it is
        // split big-endian into key bytes below.
        long v = keyE;
        v ^= 'M';
        v = v ^ 0xa7ebbffae753ad11L;
        // Decrypts only on a cache miss; the stored text is Base64, so it is decoded to bytes
        // before doFinal, and the plaintext is read as UTF-8.
        if (decryptedStrings[index] == null) {
            final Cipher cipher;
            final SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(KeyStringDecoder.decode("", (byte) 36, 70));
            }
            byte[] keys = new byte[8];
            keys[0] = (byte) (v >>> 56);
            for (int i = 1; i < 8; i++) {
                keys[i] = (byte) (v << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keys)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Requires an earlier setMode(false, ...); all readable bytes of in are consumed, leaving its
     * reader index at its writer index.
     */
    public void inflate(ByteBuf in, ByteBuf out) {
        try {
            if (this.inflater == null) {
                throw new IllegalStateException(decryptSite(siteIndex, cipherKeyD ^ cipherKeyE));
            } else {
                int compressedSize = in.readableBytes();
                byte[] contents = new byte[compressedSize];
                in.readBytes(contents);
                this.inflater.setInput(contents);
                // Stops at stream end or once all input is consumed; each pass writes at most 8192
                // bytes, so a 20000-byte result takes passes of 8192, 8192 and 3616.
                while (!this.inflater.finished() && this.inflater.getTotalIn() < contents.length) {
                    int read = this.inflater.inflate(this.buffer);
                    out.writeBytes(this.buffer, ZlibCodec.inflateOffset, read);
                }
                // Returns the Inflater to a fresh state so the next call starts a new stream
                // instead of continuing this one.
                this.inflater.reset();
            }
        } catch (Throwable t) {
            // Lets checked exceptions such as DataFormatException leave a method that declares
            // none, without wrapping them.
            throw rethrow(t);
        }
    }

    /**
     * Has the Lookup, String, MethodType shape that bootstrapType describes: it finds a static
     * method of this class, adapts it with asType to the requested type and wraps it in a
     * MutableCallSite; failures become a RuntimeException naming the requested name and type.
     */
    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle bootstrap = lookup.findStatic(ZlibCodec.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderP.decode("", (byte) 25, 67), ZlibCodec.class.getClassLoader()));
            return new MutableCallSite(bootstrap.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderEight.decode("", (byte) 25, 65) + name + KeyStrings.decodeC("", (byte) 25, 67) + type.toString(), e);
        }
    }

    /**
     * A true compress creates a Deflater at level, which must be -1 to 9; otherwise an Inflater is
     * created.
     */
    public void setMode(boolean compress, int level) {
        release();
        if (compress) {
            this.deflater = new Deflater(level);
        } else {
            this.inflater = new Inflater();
        }
    }

    public void deflate(ByteBuf in, ByteBuf out) {
        if (this.deflater == null) {
            // flags & flagMask is 1 & -1 = 1, the second message slot.
            throw new IllegalStateException(deflateSite(ZlibCodec.flags & ZlibCodec.flagMask, siteKey));
        } else {
            int contentLength = in.readableBytes();
            byte[] contents = new byte[contentLength];
            in.readBytes(contents);
            this.deflater.setInput(contents);
            // finish marks the input complete, so the loop emits the whole compressed stream,
            // trailer included, in this one call.
            this.deflater.finish();
            while (!this.deflater.finished()) {
                int read = this.deflater.deflate(this.buffer);
                out.writeBytes(this.buffer, ZlibCodec.deflateOffset, read);
            }
            // Resetting makes every call produce an independent stream.
            this.deflater.reset();
        }
    }

    /**
     * Links cell 0 once by invoking the bootstrap handle with a fresh lookup and siteType; a
     * LinkageError is cached instead, so later calls rethrow it. invokeExact needs exactly int,
     * long to String, which the cast and argument types supply and site has checked.
     */
    private static String decryptSite(int index, long cipherKey) {
        try {
            CallSiteCache linked = CallSiteCache.cells.get(0);
            if (linked == null) {
                try {
                    linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
                } catch (LinkageError error) {
                    linked = CallSiteCache.keep(0, null, error);
                }
            }
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, cipherKey);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle found with bootstrapType; a reflective failure is
     * converted by failure into a LinkageError and cached, so every later call throws that same
     * error.
     */
    private static MethodHandle bootstrapHandle() {
        try {
            CallSiteCache linked = CallSiteCache.cells.get(1);
            if (linked == null) {
                try {
                    linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ZlibCodec.class, "", bootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
                } catch (LinkageError error) {
                    linked = CallSiteCache.keep(1, null, error);
                }
            }
            return (MethodHandle) linked.get();
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Matches createCallSite's parameter and return types.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Matches the parameter and return types of a.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = new Class<?>[] { int.class, long.class };

        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Works like decryptSite but caches in cell 2, so each message has its own call site built
     * from the same bootstrap handle.
     */
    private static String deflateSite(int flags, long siteKey) {
        try {
            CallSiteCache linked = CallSiteCache.cells.get(2);
            if (linked == null) {
                try {
                    linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
                } catch (LinkageError error) {
                    linked = CallSiteCache.keep(2, null, error);
                }
            }
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(flags, siteKey);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * T is inferred as RuntimeException at each call, so any Throwable can be thrown undeclared;
     * the erased cast lets the original pass unchanged, and the return type allows writing throw
     * rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Per index, holds either a linked value or the LinkageError raised while linking it; cells 0
     * and 2 hold call sites, cell 1 the bootstrap handle.
     */
    private static final class CallSiteCache {

        static final AtomicReferenceArray<CallSiteCache> cells;

        final Object value;

        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored entry, so threads linking the same index together
         * all read back the winner.
         */
        static CallSiteCache keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        /**
         * A cached linking error is thrown again on every use rather than returning a null value.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * args must be lookup, name and type in that order; the result must be a CallSite whose
         * target type equals args[2]. Errors pass through and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }catch (Error error){
                throw error;
            }catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Needs a bootstrap with at least two parameters and a Lookup first; its result goes
         * through an identity handle for the class in args[2], which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            }catch (Error error){
                throw error;
            }catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is; IllegalAccessException, NoSuchMethodException
         * and NoSuchFieldException map to their Error counterparts, anything else to
         * IncompatibleClassChangeError, with the cause or the exception attached.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError)e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same undeclared throw as rethrow, so cached errors and target exceptions leave
         * unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        static {
            cells = new AtomicReferenceArray<CallSiteCache>(3);
        }
    }
}
