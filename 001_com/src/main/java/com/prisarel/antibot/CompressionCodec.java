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

/**
 * Compresses or decompresses the readable bytes of a Netty buffer into another buffer using
 * java.util.zip. Each setup call creates one engine, a Deflater or an Inflater, and both
 * directions pass data through one shared scratch array.
 */
public class CompressionCodec {
    private Deflater deflater;
    private Inflater inflater;
    /**
     * The scratch array is reused by every compress and decompress call, so one instance must not
     * be used by two threads at once. The static bufferSize is assigned during class
     * initialisation, before any instance exists.
     */
    private final byte[] outBuffer = new byte[bufferSize];

    /**
     * Ends any engines left from an earlier setup first, so their native zlib memory is released.
     * It then builds a Deflater at the given level when comp is true, or an Inflater when it is
     * false.
     */
    public void setup(boolean comp, int level) {
        this.close();
        
        if (comp) {
            this.deflater = new Deflater(level);
        } else {
            this.inflater = new Inflater();
        }
    }

    public void compress(ByteBuf in, ByteBuf out) {
        // Fails with IllegalStateException unless setup was last called with comp true.
        if (this.deflater == null) {
            throw new IllegalStateException(decryptSiteTwo(errorIndexTwo, cipherSaltOne ^ cipherSaltTwo));
        }

        // Copying all readable bytes moves the reader index of in up to its writer index, so the
        // whole input is consumed in one call.
        byte[] inBuf = new byte[in.readableBytes()];
        in.readBytes(inBuf);
        this.deflater.setInput(inBuf);
        // finish marks the input as complete, so the deflater emits the end of the stream and
        // finished() eventually turns true; without it the loop below would never end.
        this.deflater.finish();

        // Each pass writes one chunk of at most the scratch array's length to out. Input larger
        // than one chunk takes several passes.
        while (!this.deflater.finished()) {
            int length = this.deflater.deflate(this.outBuffer);
            out.writeBytes(this.outBuffer, deflateOffset, length);
        }

        // reset lets the same Deflater, at the same level, handle the next call without new native
        // state.
        this.deflater.reset();
    }

    /**
     * Reads all readable bytes of in, inflates them into out through the scratch array, and resets
     * the inflater. Any exception, including a checked DataFormatException from inflate, is
     * rethrown unchanged without being declared.
     */
    public void decompress(ByteBuf in, ByteBuf out) {
        try {
            if (this.inflater == null) {
                throw new IllegalStateException(decryptSiteOne(errorIndexOne, errorSaltOne ^ errorSaltTwo));
            }

            byte[] inBuf = new byte[in.readableBytes()];
            in.readBytes(inBuf);
            this.inflater.setInput(inBuf);

            // Stops at the end of the compressed stream or once this call's input is used up.
            // getTotalIn counts only this call's bytes because reset runs at the end of every
            // successful call.
            while (!this.inflater.finished() && (long) this.inflater.getTotalIn() < (long) inBuf.length) {
                int length = this.inflater.inflate(this.outBuffer);
                out.writeBytes(this.outBuffer, inflateOffset, length);
            }

            this.inflater.reset();
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public void close() {
        if (this.deflater != null) {
            this.deflater.end();
        }

        if (this.inflater != null) {
            this.inflater.end();
        }
    }

    /**
     * Runs once, from the static initialiser, and fills encryptedStrings for later lookups by
     * index. Any failure is rethrown unchanged and makes class initialisation fail.
     */
    private static void decryptStrings() {
        try {
            cipherKey = 4207023760645337133L;

            long k = cipherKey ^ 0xb01163877e32f68fL;
            Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory f = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            // 8-byte DES key taken from the long, most significant byte first
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (k >>> 0x38));

            int i = 1;
            int len = keyBytes.length;
            while (i < len) {
                // Shifting left by i*8 and then logically right by 56 isolates byte i, counting
                // from the most significant. For example, i = 1 keeps bits 55 to 48 of k.
                keyBytes[i] = (byte) ((int) (k << i * 8 >>> 0x38));
                ++i;
            }
            c.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int step = 0;
            len = 1;
            while (step < len) {
                switch (step) {
                case 0:
                    encryptedStrings[0] = InflaterErrorText.decode("", (byte) 107, 70);
                    encryptedStrings[1] = DeflaterErrorText.decode("", (byte) 107, 68);
                    break;
                case 1:
                    encryptedStrings[0] = AlternateInflaterErrorText.decode("", (byte) 107, 66);
                    encryptedStrings[1] = AlternateDeflaterErrorText.decode("", (byte) 107, 70);
                    break;
                case 2:
                    encryptedStrings[0] = FallbackErrorText.decode("", (byte) 107, 69);
                    break;
                case 4:
                    encryptedStrings[0] = ReserveErrorText.decode("", (byte) 107, 68);
                    break;
                default:
                    break;
                }
                ++step;
            }

        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Has the shape of an invokedynamic bootstrap (Lookup, name, type). It finds a static method
     * of this class, adapts it to the requested type with asType and wraps it in a
     * MutableCallSite. A lookup failure becomes a RuntimeException whose message carries the
     * requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(CompressionCodec.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.decode("", (byte) 83, 70),
                            CompressionCodec.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorPrefix.decode("", (byte) 83, 70) + name
                    + BootstrapErrorSeparator.decode("", (byte) 83, 65) + type.toString(), e);
        }
    }

    // looked up by name from the bootstrap method
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the DES key from the seed with two XORs. Because XOR can be undone, different
        // seeds give different keys.
        long key = seed ^ 2L ^ 0xb01163877e32f68fL;
        // Decrypts lazily and caches the result. The first call for an index Base64-decodes
        // encryptedStrings[index], decrypts it and stores the UTF-8 text, and later calls return
        // the cached text whatever seed they pass.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory f;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                f = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException, so it needs no throws clause.
                throw new RuntimeException(CipherErrorText.decode("", (byte) 56, 66));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 0x38));

            int i = 1;
            int len = keyBytes.length;
            while (i < len) {
                // Uses the same byte extraction as decryptStrings: byte i holds bits 63-8i down to
                // 56-8i of key.
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 0x38));
                ++i;
            }

            cipher.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static int cacheSize;
    /**
     * The form x >>> n | x << -n rotates x right by n mod 32 bits, because Java uses only the low
     * five bits of an int shift count. The trailing & ~0 leaves the value unchanged. Several of
     * the fields below use the same form.
     */
    private static int bufferSize = (1073741824 >>> 113 | 1073741824 << ~113 + 1) & ~0;
    /**
     * Long.reverse reverses the bit order of its argument. The XOR of the two salts is the key
     * handed to decryptSiteOne.
     */
    private static long errorSaltOne = Long.reverse(-5472674608927062436L);
    private static long errorSaltTwo = Long.reverse(4611686018427387904L);
    private static int inflateOffset = (0 >>> 0 | 0 << ~0 + 1) & ~0;
    private static int deflateOffset;
    private static int errorIndexOne = (0 >>> 177 | 0 << ~177 + 1) & ~0;
    private static int errorIndexTwo = 512 >>> 233 | 512 << -233;
    private static long cipherSaltOne;
    private static long cipherKey;
    private static long cipherSaltTwo;
    private static int encryptedCount;
    /**
     * Both arrays are indexed by the same index in a, so an index must be below both cacheSize and
     * encryptedCount.
     */
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    /**
     * The cast to an unchecked type variable lets a checked exception leave without a throws
     * clause. The RuntimeException return type lets callers write throw sneakyThrow(e), so the
     * compiler sees that path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable exception) throws T {
        throw (T) exception;
    }

    /**
     * Links cell 0 once, either by building a call site through the bootstrap handle or by caching
     * the LinkageError, which every later call then rethrows. It then invokes the site's target
     * with (int, long) to get the string.
     */
    private static String decryptSiteOne(int index, long key) {
        Linkage info = Linkage.cells.get(0);
        if (info == null) {
            try {
                // keep uses compareAndSet, so if two threads link at once, both go on with
                // whichever Linkage was stored first.
                info = Linkage.keep(0, Linkage.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                info = Linkage.keep(0, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite) info.get();
            return (String) (callSite.getTarget()).invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 1 caches the handle to a static method of type (Lookup, String, MethodType)Object.
     * Reflective failures are turned into LinkageErrors by Linkage.failure, so they are cached and
     * rethrown the same way as linkage errors.
     */
    private static MethodHandle decryptHandle() {
        Linkage info = Linkage.cells.get(1);
        if (info == null) {
            try {
                MethodHandle mH = MethodHandles.lookup().findStatic(CompressionCodec.class, "", bootstrapType());
                info = Linkage.keep(1, mH, null);
            } catch (ReflectiveOperationException exception) {
                info = Linkage.keep(1, null, Linkage.failure(exception));
            } catch (LinkageError error) {
                info = Linkage.keep(1, null, error);
            }
        }
        MethodHandle mH = (MethodHandle) info.get();
        return mH;
    }

    private static MethodType bootstrapType() {
        Class[] types = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType decryptType() {
        Class[] types = new Class[] { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, types);
    }

    /**
     * Works like decryptSiteOne but uses its own cell 2, so the two sites link and fail
     * independently.
     */
    private static String decryptSiteTwo(int index, long key) {
        Linkage info = Linkage.cells.get(2);
        if (info == null) {
            try {
                info = Linkage.keep(2, Linkage.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                info = Linkage.keep(2, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite) info.get();
            return (String) (callSite.getTarget()).invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    static {
        // The salts, sizes and arrays are set before decryptStrings runs, because that method
        // writes into encryptedStrings.
        cipherSaltOne = Long.reverse(-5472674608927062436L);
        cipherSaltTwo = Long.reverse(4611686018427387904L);
        deflateOffset = (0 >>> 116 | 0 << -116) & ~0;
        cacheSize = Integer.reverse(1073741824);
        encryptedCount = (32768 >>> 78 | 32768 << -78) & ~0;

        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        decryptStrings();
    }

    /**
     * Holds either a resolved value or the LinkageError raised while resolving it. The three cells
     * are slot 0 and slot 2 for the two string sites and slot 1 for the bootstrap handle.
     */
    private static final class Linkage {
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(3);

        /**
         * Stores only into an empty slot and returns whatever the slot holds afterwards, so the
         * first result stored wins and later ones are dropped.
         */
        static Linkage keep(int key, Object value, LinkageError error) {
            cells.compareAndSet(key, null, new Linkage(value, error));
            return cells.get(key);
        }

        /**
         * A cached failure is thrown again on every access rather than retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap handle with (lookup, name, type). It checks that the result is a
         * CallSite whose target type equals args[2], the requested type. Errors pass through
         * unchanged and anything else is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle hdl, Object... args) {
            try {
                Object res = hdl.invokeWithArguments(args);
                if (!(res instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) res).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return res;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Accepts only handles with at least two parameters whose first parameter is a Lookup.
         * Invoking an identity handle for the class in args[2] converts the bootstrap result to
         * that type and fails if it does not fit.
         */
        static Object constant(MethodHandle hdl, Object... args) {
            try {
                MethodType type = hdl.type();
                if (type.parameterCount() >= 2 && type.parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class) args[2]).invoke(hdl.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. A cause that is already a LinkageError is
         * returned as is. Otherwise it picks IllegalAccessError, NoSuchMethodError or
         * NoSuchFieldError by exception kind, or IncompatibleClassChangeError for other kinds, and
         * keeps the cause through initCause.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            } else {
                LinkageError linkage = new IncompatibleClassChangeError(exception.getMessage());
                if (exception instanceof IllegalAccessException) {
                    linkage = new IllegalAccessError(exception.getMessage());
                }
                if (exception instanceof NoSuchMethodException) {
                    linkage = new NoSuchMethodError(exception.getMessage());
                }
                if (exception instanceof NoSuchFieldException) {
                    linkage = new NoSuchFieldError(exception.getMessage());
                }
                linkage.initCause(exception.getCause() == null ? exception : exception.getCause());
                return linkage;
            }
        }

        /**
         * Uses the same unchecked-cast trick as sneakyThrow, so callers can rethrow any Throwable
         * from invokeExact unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
