/*
 * Encrypts or decrypts the readable bytes of Netty ByteBufs with one javax.crypto Cipher per
 * handler, using one doFinal call per buffer and writing either into a caller's buffer or into a
 * newly allocated heap buffer. The cipher's key algorithm and transformation names come from a
 * small table of encoded strings, which the static initializer fills through initStrings.
 * keyAlgorithm and transformation reach the decoder method a through MutableCallSites that are
 * built lazily and cached in CallSiteLinkage cells. The decoder a turns its seed into an 8-byte
 * DES key spec, decrypts one Base64 entry, and caches the text in decodedStrings. Checked
 * exceptions leave the class unchecked through rethrow or pass.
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

public class CipherHandler implements CipherCodec2 {
    /**
     * Shift distances are taken mod 32, so 262144 >>> 82 acts as >>> 18 and gives 1, while 262144
     * << -82 acts as << 14 and gives 2^32, which wraps to 0. The result is 1, the value of
     * Cipher.ENCRYPT_MODE.
     */
    private static int encryptMode = (262144 >>> 82 | 262144 << -82) & ~0;
    private static int transformIndex;
    /**
     * The constructor initializes this cipher once, and every call reuses it. Cipher instances are
     * not thread-safe, so calls on one handler must not overlap.
     */
    private final Cipher cipher;
    private static long algorithmKey;
    /**
     * Integer.reverse moves bit 30 to bit 1, giving 2, the value of Cipher.DECRYPT_MODE.
     */
    private static int decryptMode = Integer.reverse(1073741824);
    private static int stringCount;
    private static int encodedCount;
    /**
     * Each entry stays null until the decoder a first asks for that index, and later calls return
     * the cached text.
     */
    private static String[] decodedStrings;
    private static int heapInputOffset;
    private static long keySeed;
    private static long transformMask;
    /**
     * Evaluates to 0, the table index of the key algorithm name.
     */
    private static int algorithmIndex = (0 >>> 18 | 0 << ~18 + 1) & ~0;
    private static int inputOffset;
    private static int outputOffset;
    private static long algorithmMask;
    private static String[] encodedStrings;
    private static long transformKey;

    static {
        // The key fields and the mask fields hold matching pairs, and only their XOR reaches the
        // decoder, as its seed argument.
        algorithmKey = Long.reverse(4730802410138473270L);
        algorithmMask = Long.reverse(-432345564227567616L);
        // 512 >>> 9 is 1, and 512 << -9 acts as << 23 and gives 2^32, which wraps to 0. This makes
        // 1 the table index of the transformation name.
        transformIndex = 512 >>> 9 | 512 << -9;
        transformKey = Long.reverse(4730802410138473270L);
        transformMask = Long.reverse(-432345564227567616L);
        // These three offsets all evaluate to 0, so doFinal reads from the start of each copied
        // array and writeBytes copies from the start of the output array.
        outputOffset = 0 >>> 197 | 0 << ~197 + 1;
        inputOffset = (0 >>> 101 | 0 << ~101 + 1) & ~0;
        heapInputOffset = 0 >>> 10 | 0 << -10;
        // Both counts reverse to 2, and the arrays must be sized before initStrings stores entries
        // 0 and 1.
        stringCount = Integer.reverse(1073741824);
        encodedCount = Integer.reverse(1073741824);
        decodedStrings = new String[stringCount];
        encodedStrings = new String[encodedCount];
        initStrings();
    }

    /**
     * Creates the cipher handler.
     *
     * @param encrypt true to encrypt mode, false to decrypt mode.
     * @param key     the key for the cipher.
     * @param iv      the iv for the cipher.
     * @throws InvalidAlgorithmParameterException if the given algorithm parameters are inappropriate for the cipher.
     * @throws InvalidKeyException                if the specified key is inappropriate for initializing the cipher.
     * @throws NoSuchAlgorithmException           if the specified transformation is not available by any provider.
     * @throws NoSuchPaddingException             if transformation contains a padding scheme that is not available.
     */
    public CipherHandler(boolean encrypt, byte[] key, byte[] iv)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            NoSuchPaddingException {
        int mode = encrypt ? encryptMode : decryptMode;
        // The caller's key bytes are used as given, under the algorithm name decoded from table
        // entry 0.
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, keyAlgorithm(algorithmIndex, algorithmKey ^ algorithmMask));
        cipher = Cipher.getInstance(transformation(transformIndex, transformKey ^ transformMask));
        // The IV length must suit the transformation decoded from entry 1, or init throws
        // InvalidAlgorithmParameterException.
        cipher.init(mode, secretKeySpec, new IvParameterSpec(iv));
    }

    /**
     * Transform the input data to the output data.
     *
     * @param input  the bytebuf with the data to process.
     * @param output the bytebuf receiving the processed data.
     */
    @Override
    public void transform(ByteBuf input, ByteBuf output) {
        try {
            // The byte count is read before toArray so that it covers exactly the bytes that were
            // readable on entry.
            int consumed = input.readableBytes();
            byte[] byteArray = BufferArrays.toArray(input);
            byte[] outArray = (byte[]) BufferArrays.outputBuffer.get();
            // The scratch array is grown when the output can exceed it and stored back for reuse.
            // For example, a cached 8-byte array with an output size of 16 is replaced by a new
            // 16-byte array.
            int size = cipher.getOutputSize(consumed);
            if (outArray.length < size) {
                outArray = new byte[size];
                BufferArrays.outputBuffer.set(outArray);
            }
            // doFinal returns the number of bytes it produced, and only that many are appended to
            // output.
            output.writeBytes(outArray, outputOffset, cipher.doFinal(byteArray, inputOffset, consumed, outArray));
        } catch (Throwable throwable) {
            // Any failure, checked or not, propagates unchanged without a throws clause.
            throw rethrow(throwable);
        }
    }

    /**
     * Adapts the decoder handle to the call site's type with asType. Any lookup failure becomes a
     * RuntimeException whose message carries the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        try {
            // binds the call site to the static string decoder named "a"
            return new MutableCallSite(lookup.findStatic(CipherHandler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decode("",
                    (byte) 50, 66), CipherHandler.class.getClassLoader()))
                    .asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(ErrorStrings.decode("",
                    (byte) 50, 70) + methodName + MessageStrings.decode("", (byte) 50, 67) + methodType.toString(),
                    e);
        }
    }

    // Looked up by its name "a" from the bootstrap method; decodes and caches an encoded string.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Undoes the XOR applied by the caller's seed to recover the 64-bit value that the key
        // bytes are cut from.
        long salt = seed ^ 0x5fL ^ 0x10a29fcfd378f696L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherStrings.decodeMessage("",
                        (byte) 73, 69));
            }
            // Splits salt into big-endian bytes. Byte i is salt shifted left by 8*i and then right
            // by 56, so byte 1 is the second-highest byte.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (salt >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (salt << i * 8 >>> 56);
            }
            // The IV is eight zero bytes, so each entry decrypts from the same fixed IV.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64 text, decrypted and read as UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Creates a bytebuf and transform the input data to the output data.
     *
     * @param alloc      the allocator to allocate the output bytebuf.
     * @param heapBuffer the buffer to read.
     * @return the generated bytebuffer.
     */
    @Override
    public ByteBuf allocateAndTransform(ByteBufAllocator alloc, ByteBuf heapBuffer) {
        try {
            int consumed = heapBuffer.readableBytes();
            byte[] byteArray = BufferArrays.toArray(heapBuffer);
            // A heap buffer is requested so that result.array() exists, and it is sized to the
            // cipher's worst-case output.
            ByteBuf result = alloc.heapBuffer(cipher.getOutputSize(consumed));
            // The cipher writes straight into the backing array at arrayOffset, and the writer
            // index is then set to the count produced.
            result.writerIndex(cipher.doFinal(byteArray, heapInputOffset, consumed, result.array(), result.arrayOffset()));
            return result;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Must run inside the static initializer before any decode, because a reads encodedStrings by
     * index.
     */
    private static void initStrings() {
        try {
            keySeed = 7839002666162513282L;
            long seed = keySeed ^ 0x10a29fcfd378f696L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With switchValue at 1 the loop runs only for i = 0, so case 0 supplies entries 0 and
            // 1.
            int switchValue = 1;
            for (int i = 0; i < switchValue; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = KeyStrings.decodePrimary("",
                                (byte) 107, 69);
                        encodedStrings[1] = CipherStrings.decodeData("",
                                (byte) 107, 65);
                        break;
                    case 1:
                        encodedStrings[0] = DataStrings.decode("",
                                (byte) 107, 65);
                        encodedStrings[1] = EncodedStrings.decode("",
                                (byte) 107, 70);
                        break;
                    case 2:
                        encodedStrings[0] = TableStrings.decode("",
                                (byte) 107, 65);
                        break;
                    case 4:
                        encodedStrings[0] = KeyStrings.decodeSecondary("",
                                (byte) 107, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * The unchecked cast to T lets a checked Throwable leave without being declared. The
     * RuntimeException return type only lets callers write "throw rethrow(t)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String keyAlgorithm(int index, long key) {
        // Cell 0 caches the call site for the key algorithm name. The first caller builds it, and
        // later callers reuse it or rethrow the cached LinkageError.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                // The bootstrap receives a lookup, a name and decoderType(), and site checks that
                // the returned target matches that type.
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs an exact (int, long)String type, which decoderType() and the check
            // in site guarantee.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 1 caches the bootstrap MethodHandle shared by both call sites. Reflective failures are
     * converted to LinkageErrors and cached, so every later call rethrows the same error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(CipherHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decoderType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same steps as keyAlgorithm but in cell 2, so the transformation name has its own call site.
     */
    private static String transformation(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking, so a failed link is
     * not retried.
     */
    private static final class CallSiteLinkage {
        /**
         * Cell 0 holds the key algorithm site, cell 1 the bootstrap handle, and cell 2 the
         * transformation site.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first of several racing threads install its result, and
            // every caller gets back whatever the cell holds.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on each access, otherwise returns the linked value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with the given arguments. Errors pass through as they are, and any
         * other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType, and the target must match it exactly.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters. Its result is passed through an identity handle for the class in
         * arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError. A LinkageError cause is
         * returned as it is, and otherwise the default is IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException x) {
            if (x.getCause() instanceof LinkageError) {
                return (LinkageError) x.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(x.getMessage());
            if (x instanceof IllegalAccessException) {
                failure = new IllegalAccessError(x.getMessage());
            }
            if (x instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(x.getMessage());
            }
            if (x instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(x.getMessage());
            }
            // The cause chain keeps the underlying cause when there is one, and the reflective
            // exception itself otherwise.
            failure.initCause(x.getCause() == null ? x : x.getCause());
            return failure;
        }

        /**
         * Works like rethrow, letting link-time and decoder failures leave the call sites
         * unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
