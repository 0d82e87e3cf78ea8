/*
 * Encrypts and decrypts Netty buffers with a javax.crypto Cipher, putting a freshly generated IV
 * in front of each ciphertext and reading it back before decrypting. The cipher transformation and
 * key algorithm names come from a string table resolved at run time. linkedStringA and
 * linkedStringB call CallSiteCache, which links a call site once per cell and then invokes its
 * target with an index and a long key. The method a decrypts the Base64 entry for that index with
 * DES and caches the plain text. The static initializer must fill encodedStrings before any
 * instance is built, because the constructor reads through it.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherCodec2 implements BufferTransformer {

    /**
     * XORed with keyMaskA to form the key that linkedStringA receives together with keyOffset.
     */
    private static long keyMaterial = Long.reverse(827719728314530830L);
    private static long keyMaskA;
    private static int keyOffset;
    private static int bufferSize;
    private static int outputOffset = 0;
    private static int zeroOffset = 0;
    private static long keyMaskB;
    private static int inputOffset;
    private static int decryptMode;
    private static int encryptMode;
    private static long cipherKeyLow;
    private static long stringKeySeed;
    /**
     * Base64 ciphertexts indexed by table index; decodedStrings caches their plain text, and each
     * slot stays null until a decodes it.
     */
    private static String[] encodedStrings;
    private static String[] decodedStrings;
    private static int decodedCount;
    private static int stringCount;

    // rotated constants resolve to the table indexes, cipher modes, offsets and table sizes
    static {
        keyOffset = 0 >>> 238 | 0 << -238;
        keyMaskA = Long.reverse(8502796096475496448L);
        bufferSize = 4096 >>> 236 | 4096 << ~236+1;
        cipherKeyLow = Long.reverse(827719728314530830L);
        keyMaskB = Long.reverse(8502796096475496448L);
        encryptMode = 536870912 >>> 253 | 536870912 << ~253+1;
        outputOffset = Integer.reverse(0);
        zeroOffset = 0 >>> 132 | 0 << ~132+1;
        decryptMode = 536870912 >>> 92 | 536870912 << ~92+1;
        inputOffset = Integer.reverse(0);
        decodedCount = Integer.reverse(1073741824);
        stringCount = Integer.reverse(1073741824);
        // Both arrays must exist before initStrings writes into encodedStrings, so this allocation
        // comes first.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[stringCount];
        // Any failure here is rethrown unchanged, so the class fails to initialize.
        initStrings();
    }

    /**
     * Every encrypt and decrypt call reinitializes the cipher and overwrites the IV array, so
     * calls on one instance must not overlap.
     */
    private final Cipher cipher;
    private final SecureRandom random;
    private final SecretKeySpec keySpec;
    private final byte[] iv;

    /**
     * The int argument is the IV length in bytes; encrypt and decrypt hand this array to the
     * cipher as its IV, so the length must be one the resolved transformation accepts.
     */
    public CipherCodec2(SecureRandom random, byte[] key, int iv) throws NoSuchAlgorithmException, NoSuchPaddingException {
        this.random = random;
        this.cipher = Cipher.getInstance(linkedStringA(keyOffset, keyMaterial ^ keyMaskA));
        this.keySpec = new SecretKeySpec(key, linkedStringB(bufferSize, cipherKeyLow ^ keyMaskB));
        this.iv = new byte[iv];
    }

    @Override
    public void encrypt(ByteBuf in, ByteBuf out) {
        try {
            // A new random IV for each message means equal plaintexts give different ciphertexts.
            // It is written to out first so that decrypt can read the same iv.length bytes back.
            random.nextBytes(iv);
            cipher.init(encryptMode, keySpec, new IvParameterSpec(iv));
            out.writeBytes(iv);

            int n = in.readableBytes();
            byte[] inBytes = PooledBufferCodec.copyToThreadBuffer(in);
            // If the shared buffer is smaller than getOutputSize(n), a larger one replaces it and
            // is stored back for reuse. For example, a 4096-byte buffer with an output size of
            // 5000 is swapped for a 5000-byte array.
            byte[] outBytes = PooledBufferCodec.sharedBuffers.get();
            int outSize = cipher.getOutputSize(n);
            if (outBytes.length < outSize) {
                outBytes = new byte[outSize];
                PooledBufferCodec.sharedBuffers.set(outBytes);
            }
            // doFinal returns how many bytes it wrote, and only that many are copied, because
            // outBytes may be longer than the ciphertext.
            out.writeBytes(outBytes, outputOffset, cipher.doFinal(inBytes, zeroOffset, n, outBytes));
        } catch (Throwable t) {
            // Checked crypto exceptions are rethrown unchanged through sneakyThrow, since this
            // method declares none.
            throw sneakyThrow(t);
        }
    }

    @Override
    public ByteBuf decrypt(ByteBufAllocator alloc, ByteBuf in) {
        try {
            // Consumes exactly iv.length bytes, the prefix that encrypt writes; the remaining
            // readable bytes are the ciphertext.
            in.readBytes(iv);
            cipher.init(decryptMode, keySpec, new IvParameterSpec(iv));

            int n = in.readableBytes();
            byte[] inBytes = PooledBufferCodec.copyToThreadBuffer(in);
            // A heap buffer is used so that array() can be written directly. getOutputSize is an
            // upper bound, so writerIndex is set to the count that doFinal returns, written at
            // arrayOffset because the backing array may be shared.
            ByteBuf out = alloc.heapBuffer(cipher.getOutputSize(n));
            out.writerIndex(cipher.doFinal(inBytes, inputOffset, n, out.array(), out.arrayOffset()));
            return out;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Builds a DES cipher keyed from stringKeySeed and then fills encodedStrings.
     */
    private static void initStrings() {
        try {
            stringKeySeed = 8087519181867925200L;
            long k = stringKeySeed ^ 0x5392f109d3ef7c69L;
            Cipher c = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory f = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(k >>> 56);
            // Packs k big-endian: byte i is taken by shifting left i*8 and then unsigned right 56.
            // For example, k=0x0102030405060708 gives bytes 01 to 08.
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(k << i * 8 >>> 56);
            }
            // The IV is eight zero bytes.
            c.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // Since m is 1, the loop runs only with i=0, so case 0 sets entries 0 and 1.
            for (int i = 0, m = 1; i < m; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = StringTableG.decrypt("", (byte)72, 69);
                        encodedStrings[1] = StringDecoder01.deobfuscate("", (byte)72, 70);
                        break;
                    case 1:
                        encodedStrings[0] = ErrorMessageDecoder.deobfuscate("", (byte)72, 70);
                        encodedStrings[1] = StringDecoder06.decrypt("", (byte)72, 69);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderD.deobfuscate("", (byte)72, 70);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderH.deobfuscate("", (byte)72, 70);
                        break;
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // looked up by its name "a" from the call-site bootstrap; decrypts and caches a string table entry
    private static String a(int idx, long tp) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key mixes tp with the char 'n' and the same constant that initStrings uses. Decoding
        // happens only on the first request for an index. Two threads racing may both decrypt, and
        // both then store the same text.
        long k = tp ^ (long) 'n' ^ 0x5392f109d3ef7c69L;
        if (decodedStrings[idx] == null) {
            Cipher c;
            SecretKeyFactory f;
            try {
                c = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                f = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or the key factory becomes an unchecked
                // RuntimeException.
                throw new RuntimeException(StringDecoder1.deobfuscate("", (byte)62, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(k >>> 56);
            for (int i = 1; i < 8; i += 1) {
                keyBytes[i] = (byte)(k << i * 8 >>> 56);
            }
            c.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[idx] = new String(c.doFinal(Base64.getDecoder().decode(encodedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decodedStrings[idx];
    }
    /**
     * Targets the static method whose name is the single byte 97, using a descriptor read from a
     * decoder. asType adapts it to the requested call type, and a lookup failure reports both name
     * and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(CipherCodec2.class, new String(new byte[] {97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(StringDecoder11.decode("", (byte)38, 68),
                                    CipherCodec2.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder15.decode("", (byte)38, 68) + name + StringDecoder1.deobfuscate("", (byte)38, 70) + type.toString(), e);
        }
    }

    /**
     * The cast to T is erased, so the throwable leaves undeclared; the return type only lets
     * callers write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses cell 0, linkedStringB uses cell 2, and cell 1 holds the bootstrap handle.
     */
    private static String linkedStringA(int p0, long p1) {
        return CallSiteCache.invoke(0, "", p0, p1);
    }
    private static String linkedStringB(int p0, long p1) {
        return CallSiteCache.invoke(2, "", p0, p1);
    }

    // links the string call sites on first use and keeps the result or the failure per cell
    private static final class CallSiteCache {
        /**
         * Each of the three slots is set at most once, by compareAndSet in keep.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(3);
        final Object value;
        final LinkageError failure;

        CallSiteCache(Object value, LinkageError failure) {
            this.value = value;
            this.failure = failure;
        }

        /**
         * The first call links the site. A LinkageError is cached as well, so later calls rethrow
         * the same error instead of linking again.
         */
        static String invoke(int cell, String name, int p0, long p1) {
            CallSiteCache cached = cells.get(cell);
            if (cached == null) {
                try {
                    Object site = site(bootstrapHandle(), MethodHandles.lookup(), name, decodeType());
                    cached = keep(cell, site, null);
                } catch (LinkageError e) {
                    cached = keep(cell, null, e);
                }
            }
            try {
                // invokeExact needs the exact (int,long)String type that site has already checked;
                // any throwable propagates unchanged through pass.
                return (String) ((CallSite) cached.get()).getTarget().invokeExact(p0, p1);
            } catch (Throwable t) {
                throw pass(t);
            }
        }

        /**
         * compareAndSet installs an entry only into an empty slot, so after a race every caller
         * gets the first stored entry from the re-read.
         */
        static CallSiteCache keep(int cell, Object value, LinkageError failure) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, failure));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored failure on every call, so a failed link is never retried.
         */
        Object get() {
            if (failure != null) {
                throw failure;
            }
            return value;
        }

        /**
         * args are the lookup, the name and the expected type; index 2 is compared with the
         * target's type. Errors pass through, and anything else is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle boot, Object... args) {
            try {
                Object raw = boot.invokeWithArguments(args);
                if (!(raw instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) raw;
                MethodType actual = site.getTarget().type();
                int index = 2;
                MethodType expected = (MethodType) args[index];
                if (!actual.equals(expected)) {
                    throw new WrongMethodTypeException();
                }
                return raw;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Demands at least two bootstrap parameters with Lookup first, then passes the result
         * through identity on the class in args[2].
         */
        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError subtype, falling back to
         * IncompatibleClassChangeError; a cause that is already a LinkageError is returned as it
         * is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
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
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Cell 1 caches either the handle or the converted failure.
         */
        static MethodHandle bootstrapHandle() {
            CallSiteCache cached = cells.get(1);
            if (cached == null) {
                try {
                    MethodHandles.Lookup lookup = MethodHandles.lookup();
                    MethodHandle target = lookup.findStatic(CipherCodec2.class, "", bootstrapType());
                    cached = keep(1, target, null);
                } catch (ReflectiveOperationException e) {
                    cached = keep(1, null, failure(e));
                } catch (LinkageError e) {
                    cached = keep(1, null, e);
                }
            }
            return (MethodHandle) cached.get();
        }

        /**
         * The bootstrap signature is (Lookup, String, MethodType)Object.
         */
        static MethodType bootstrapType() {
            Class<?>[] def = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
            return MethodType.methodType(Object.class, def);
        }

        /**
         * The string target signature is (int, long)String.
         */
        static MethodType decodeType() {
            Class<?>[] def = new Class[] { int.class, long.class };
            return MethodType.methodType(String.class, def);
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

}
