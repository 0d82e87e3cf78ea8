/*
 * Encrypts or decrypts the readable bytes of a Netty buffer with one javax.crypto Cipher built in
 * the constructor, writing into a caller buffer or a new heap buffer. The constructor gets its
 * algorithm and transformation names from resolveAlgorithm and resolveTransformation. Each links a
 * call site through a bootstrap handle, then invokes it with an int index and a long; the target,
 * a, decrypts an entry of encodedStrings and caches the text in decodedStrings. The static
 * initializer must run first, because it sizes both arrays and fills encodedStrings. Linked
 * handles and link failures are kept once per slot in CallSiteCache.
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

/**
 * Each instance is fixed to one direction by its constructor, and both transform methods end in
 * doFinal. Each call therefore treats its input as one complete message, and the cipher returns to
 * its initialized state for the next call.
 */
public class DesCipherHandler implements BufferCipher {
    /**
     * The offset fields are the start positions handed to doFinal and writeBytes, and the mode
     * fields are the opmodes handed to cipher.init.
     */
    private static int inputOffsetHeap;
    private static String[] decodedStrings;
    private static long transformSeedB;
    private static long algorithmSeed;
    private static int cacheSize;
    private static long desKeySeed;
    private static int inputOffset;
    private static int decryptMode;
    private static int outputOffset;
    private static int algorithmIndex;
    private static int encryptMode = (536870912 >>> 189 | 536870912 << -189) & ~0;
    private static String[] encodedStrings;
    private static int algorithmMask;
    private static int encodedSize;
    /**
     * Set once in the constructor and shared by both transform methods; Cipher is not thread-safe,
     * so calls on one instance must not overlap.
     */
    private final Cipher cipher;
    private static int transformIndex;
    private static long transformSeedA;

    static {
        // The order of these assignments matters: cacheSize and encodedSize must be set before the
        // arrays are created, and populateEncodedStrings writes into encodedStrings, so it has to
        // come after that array exists.
        decryptMode = 131072 >>> 16 | 131072 << ~16 + 1;
        algorithmIndex = (0 >>> 73 | 0 << -73) & ~0;
        algorithmMask = Integer.reverse(-1);
        algorithmSeed = Long.reverse(5323112143478690421L);
        transformIndex = (524288 >>> 211 | 524288 << -211) & ~0;
        transformSeedA = Long.reverse(1287886877354726005L);
        transformSeedB = Long.reverse(6341068275337658368L);
        outputOffset = (0 >>> 165 | 0 << -165) & ~0;
        inputOffset = Integer.reverse(0);
        inputOffsetHeap = (0 >>> 252 | 0 << -252) & ~0;
        cacheSize = (1048576 >>> 179 | 1048576 << ~179 + 1) & ~0;
        encodedSize = 512 >>> 72 | 512 << ~72 + 1;
        // decodedStrings is indexed like encodedStrings; a null slot means that entry has not been
        // decrypted yet.
        decodedStrings = new String[cacheSize];
        encodedStrings = new String[encodedSize];
        populateEncodedStrings();
    }

    /**
     * Finds a static method of this class by a name and a descriptor and adapts it with asType to
     * the type the caller asked for. It then wraps it in a MutableCallSite. Any failure becomes a
     * RuntimeException whose message includes the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup callerClass, String dynMethodName, MethodType dynMethodType) {
        try {
            return new MutableCallSite(callerClass.findStatic(
                    DesCipherHandler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderC4.decodeDescriptor("", (byte) 60, 66), DesCipherHandler.class.getClassLoader())
            ).asType(dynMethodType));
        } catch (Exception e) {
            throw new RuntimeException(LiteralDecoderOne.decodeErrorPrefix("", (byte) 60, 70) + dynMethodName + StringDecoderC4.decodeSeparator("", (byte) 60, 70) + dynMethodType.toString(), e);
        }
    }

    /**
     * The key bytes are wrapped with the resolved algorithm name, and an IV is always required.
     * Failures from getInstance or init propagate as the declared checked exceptions.
     */
    public DesCipherHandler(boolean encrypt, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        int mode = encrypt ? encryptMode : decryptMode;
        SecretKeySpec k = new SecretKeySpec(key, resolveAlgorithm(algorithmIndex & algorithmMask, algorithmSeed));
        this.cipher = Cipher.getInstance(resolveTransformation(transformIndex, transformSeedA ^ transformSeedB));
        this.cipher.init(mode, k, new IvParameterSpec(iv));
    }

    /**
     * Derives an 8-byte key from desKeySeed and sets up a decrypting cipher. The loop then runs
     * step 0, which fills entries 0 and 1 of encodedStrings. Any Throwable is rethrown unwrapped.
     */
    private static void populateEncodedStrings() {
        try {
            desKeySeed = -5887970694767117432L;
            long GOTTA = desKeySeed ^ 0x9f2346c929eeb0dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyData = new byte[8];
            // The long is split into 8 bytes, most significant first, with byte i computed as
            // (value << 8i) >>> 56. For 0x0102030405060708 this gives keyData[1] = 0x02 and
            // keyData[7] = 0x08.
            keyData[0] = (byte) (GOTTA >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyData[i] = (byte) (GOTTA << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encodedStrings[0] = ErrorMessageDecoder.decodeFirstEntry("", (byte) 110, 69);
                        encodedStrings[1] = StringDecoderF.decodeSecondEntry("", (byte) 110, 65);
                        break;

                    case 1:
                        encodedStrings[0] = DescriptorDecoder2.decodeFirstEntry("", (byte) 110, 66);
                        encodedStrings[1] = StringDecoderF4.decodeSecondEntry("", (byte) 110, 65);
                        break;

                    case 2:
                        encodedStrings[0] = StringDecoderF.decodeFirstEntry("", (byte) 110, 70);
                        break;

                    case 4:
                        encodedStrings[0] = LiteralDecoderOne.decodeFirstEntry("", (byte) 110, 68);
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
     * The input is copied into a thread-local array, and the result goes through a thread-local
     * scratch array before being appended to output.
     */
    @Override
    public void transform(ByteBuf input, ByteBuf output) {
        try {
            // Read before readIntoThreadLocal, so the length given to doFinal is the byte count
            // present on entry.
            int readableBytes = input.readableBytes();
            byte[] in = PacketCodecWrapper.readIntoThreadLocal(input);
            byte[] out = PacketCodecWrapper.scratchBuffer.get();
            int neededBytes = this.cipher.getOutputSize(readableBytes);
            // getOutputSize is an upper bound. If the scratch array is 256 bytes and 264 are
            // needed, a 264-byte array replaces it and is stored back, so later calls on this
            // thread reuse it.
            if (out.length < neededBytes) {
                out = new byte[neededBytes];
                PacketCodecWrapper.scratchBuffer.set(out);
            }
            int written = this.cipher.doFinal(in, inputOffset, readableBytes, out);
            // Only written bytes are copied, which may be fewer than neededBytes.
            output.writeBytes(out, outputOffset, written);
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Allocates a heap buffer sized to the output bound and lets doFinal write straight into its
     * backing array at arrayOffset. Setting the writer index to written then exposes exactly the
     * produced bytes.
     */
    @Override
    public ByteBuf transformToHeap(ByteBufAllocator allocator, ByteBuf input) {
        try {
            int readableBytes = input.readableBytes();
            byte[] in = PacketCodecWrapper.readIntoThreadLocal(input);
            ByteBuf output = allocator.heapBuffer(this.cipher.getOutputSize(readableBytes));
            int written = this.cipher.doFinal(in, inputOffsetHeap, readableBytes, output.array(), output.arrayOffset());
            output.writerIndex(written);
            return output;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Looked up by name from bootstrap
    private static String a(int index, long timestamp) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is derived from the caller's long XORed with two constants. Different longs give
        // different keys, so callers must pass the value that matches the entry.
        long GOTTA = timestamp ^ 0x1a;
        GOTTA ^= 0x9f2346c929eeb0dL;
        // Decoding happens once per index. Later calls return the cached string, and index must be
        // within both arrays.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception E) {
                throw new RuntimeException(CipherStringDecoder.decodeErrorMessage("", (byte) 100, 67));
            }
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (GOTTA >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyData[i] = (byte) (GOTTA << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted and read as UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Throws x unchanged, including checked exceptions, through an unchecked generic cast. The
     * RuntimeException return type lets callers write throw rethrow(t) so the compiler sees the
     * branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

    /**
     * Uses slot 0. The first call links a site through the bootstrap handle with type (int,
     * long)String; later calls reuse it. A LinkageError is cached as well, so every later call
     * rethrows that same error.
     */
    private static String resolveAlgorithm(int key, long sub) {
        CallSiteCache site;
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache != null) {
            site = cache;
        } else {
            try {
                site = CallSiteCache.keep(0, CallSiteCache.site(findBootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                site = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the call's static type, (int, long)String, to match the target
            // exactly, which CallSiteCache.site checked against the requested type.
            return (String) ((CallSite) site.get()).getTarget().invokeExact(key, sub);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Slot 1 caches a handle to a static method of this class with the bootstrap signature
     * (Lookup, String, MethodType)Object. A reflective failure is turned into a LinkageError by
     * failure and cached in place of the handle.
     */
    private static MethodHandle findBootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        CallSiteCache site;
        if (cache != null) {
            site = cache;
        } else {
            try {
                site = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(
                        DesCipherHandler.class,
                        "",
                        bootstrapType()
                ), null);
            } catch (ReflectiveOperationException e) {
                site = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                site = CallSiteCache.keep(1, null, e);
            }
        }
        return (MethodHandle) site.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType decryptType() {
        Class<?>[] params = {int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * Same steps as resolveAlgorithm but in slot 2, so the two names are resolved through separate
     * call sites.
     */
    private static String resolveTransformation(int key, long sub) {
        CallSiteCache site;
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache != null) {
            site = cache;
        } else {
            try {
                site = CallSiteCache.keep(2, CallSiteCache.site(findBootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                site = CallSiteCache.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(key, sub);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Three write-once slots, each holding either a value or the LinkageError raised while
     * producing it.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            // compareAndSet only fills an empty slot. When threads race, the first stored entry
            // wins and every caller returns that entry, even if its own attempt had the other
            // outcome.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is thrown again on every call, so a failed link never retries.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap handle with (lookup, name, type) and checks that it returned a
         * CallSite whose target type equals args[2]. Errors pass through as they are, and any
         * other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        @SuppressWarnings("unused")
        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * A LinkageError cause is returned as it is; otherwise the error type follows the
         * exception type, with IncompatibleClassChangeError as the default. For example, a
         * NoSuchMethodException without a cause becomes a NoSuchMethodError whose cause is that
         * exception.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }

            LinkageError newError = new IncompatibleClassChangeError(exception.getMessage());

            if (exception instanceof IllegalAccessException) {
                newError = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                newError = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                newError = new NoSuchFieldError(exception.getMessage());
            }

            newError.initCause(exception.getCause() == null ? exception : exception.getCause());
            return newError;
        }

        /**
         * Like rethrow, throws t unwrapped and unchecked, and its return type lets callers end a
         * branch with throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
