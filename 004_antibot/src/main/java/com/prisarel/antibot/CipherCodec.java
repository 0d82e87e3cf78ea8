/*
 * Encrypts and decrypts network frames held in Netty buffers with a JCA Cipher, putting a fresh
 * random IV in front of each encrypted frame. The static initializer fills the encoded string
 * table first. The constructor then gets the transformation and key algorithm names through
 * callSite0 and callSite1, which link lazily through CallSiteLinkage to the caching decoder a.
 * encrypt and decrypt share the instance's Cipher and iv array, so calls on one instance must not
 * overlap.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherCodec implements FrameCodec {

    /**
     * XORed with transformationMask in the constructor to form the seed that selects the cipher
     * transformation name.
     */
    private static final long transformationSeed;
    private static final long transformationMask;
    private static final int keyAlgorithmIndex;
    /**
     * Reused by every call: encrypt fills it with random bytes and decrypt overwrites it from the
     * frame head. Its length is the size of the IV prefix, which both ends must agree on.
     */
    private final byte[] iv;
    private final Cipher cipher;
    private final SecretKeySpec key;
    private final SecureRandom random;
    private static final int keyAlgorithmIndexMask;
    private static final int encryptMode;
    private static final int encryptOutputOffset;
    /**
     * Cache filled lazily by a; a slot stays null until its index is first decoded.
     */
    private static final String[] decodedStrings;
    private static final long keyAlgorithmSeed;
    /**
     * Not final because initStrings assigns it during class initialization.
     */
    private static long stringKeySeed;
    private static final String[] encodedStrings;
    private static final int encodedStringCount;
    private static final int encryptInputOffset;
    private static final int decodedStringCount;
    private static final int decryptMode;
    private static final int decryptInputOffset;
    private static final int transformationIndex = Integer.reverse(0);

    /**
     * ivLength must suit the chosen transformation, or Cipher.init fails on the first encrypt or
     * decrypt rather than here.
     */
    public CipherCodec(SecureRandom random, byte[] rawKey, int ivLength) throws NoSuchAlgorithmException, NoSuchPaddingException {
        this.random = random;
        // The transformation name is resolved through the cached call site in cell 0 of
        // CallSiteLinkage.
        this.cipher = Cipher.getInstance(callSite0(transformationIndex, transformationSeed ^ transformationMask));
        this.key = new SecretKeySpec(rawKey, callSite1(keyAlgorithmIndex & keyAlgorithmIndexMask, keyAlgorithmSeed));
        this.iv = new byte[ivLength];
    }

    /**
     * Builds an 8-byte DES key from the big-endian bytes of the seed, sets up a decrypting Cipher,
     * then stores encoded strings for the steps below i. Any failure escapes the static
     * initializer as ExceptionInInitializerError.
     */
    private static void initStrings() {
        try {
            stringKeySeed = 5606973620865739951L;
            long l = stringKeySeed;

            l ^= 0xCACD489888427E3FL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];

            key[0] = (byte) (l >>> 56);

            for (int i = 1; i < 8; ++i) {
                // Shifting left by i*8 and then unsigned right by 56 isolates byte i. For i=1 this
                // keeps bits 55..48, the second-highest byte.
                key[i] = (byte) ((l << (i * 8)) >>> 56);
            }

            DESKeySpec keySpec = new DESKeySpec(key);

            SecretKey secretKey = factory.generateSecret(keySpec);

            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            int i = 1;

            // Steps run in order from 0 up to, but not including, i, and each one overwrites slots
            // of encodedStrings.
            for (int step = 0; step < i; ++step) {
                switch (step) {
                    case 0:
                        encodedStrings[0] = ErrorTextsA.B("", (byte) 46, 66);
                        encodedStrings[1] = EncodedStrings09.B("", (byte) 46, 66);
                        break;

                    case 1:
                        encodedStrings[0] = ChecksumDecoder.A("", (byte) 46, 65);
                        encodedStrings[1] = DescriptorText.D("", (byte) 46, 68);
                        break;

                    case 2:
                        encodedStrings[0] = BootstrapTextsC.B("", (byte) 46, 66);
                        break;

                    default:
                        break;

                    case 4:
                        encodedStrings[0] = MessageDecryptor.C("", (byte) 46, 67);
                }
            }
        } catch (Exception exception) {
            throw sneakyThrow(exception);
        }
    }

    /**
     * Writes the IV and then the ciphertext into dst, so dst grows by iv.length plus the doFinal
     * result.
     */
    @Override
    public void encrypt(ByteBuf data, ByteBuf dst) {
        try {
            this.random.nextBytes(this.iv);

            this.cipher.init(encryptMode, this.key, new IvParameterSpec(this.iv));
            dst.writeBytes(this.iv);

            // The length is captured before the array conversion and used as the doFinal input
            // length.
            int readableBytes = data.readableBytes();

            byte[] bytes = FrameCodecDelegate.toByteArray(data);
            // Per-thread scratch array. When it is too small it is replaced and stored back, so
            // later calls on the same thread reuse the larger array. For example, a 1024-byte
            // buffer facing an output size of 1040 becomes a new 1040-byte array.
            byte[] out = (byte[]) FrameCodecDelegate.threadBuffer.get();
            int outLength = this.cipher.getOutputSize(readableBytes);
            if (out.length < outLength) {
                out = new byte[outLength];
                FrameCodecDelegate.threadBuffer.set(out);
            }

            // doFinal returns the number of bytes actually written, which limits how much of the
            // scratch array is copied.
            dst.writeBytes(out, encryptOutputOffset, this.cipher.doFinal(bytes, encryptInputOffset, readableBytes, out));
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads exactly iv.length bytes as the IV, so message must start with the prefix written by
     * encrypt. A shorter message makes Netty throw before decryption starts.
     */
    @Override
    public ByteBuf decrypt(ByteBufAllocator allocator, ByteBuf message) {
        try {
            message.readBytes(this.iv);

            this.cipher.init(decryptMode, this.key, new IvParameterSpec(this.iv));
            int readableBytes = message.readableBytes();

            byte[] bytes = FrameCodecDelegate.toByteArray(message);
            // A heap buffer is required because its backing array() is written directly.
            // getOutputSize may overestimate, so it only sizes the buffer.
            ByteBuf decrypted = allocator.heapBuffer(this.cipher.getOutputSize(readableBytes));

            int outLength = this.cipher.doFinal(bytes, decryptInputOffset, readableBytes, decrypted.array(), decrypted.arrayOffset());
            // The writer index is set to the true plaintext length, so padding slack never becomes
            // readable. The caller owns the returned buffer.
            decrypted.writerIndex(outLength);

            return decrypted;
        } catch (Exception exception) {
            throw sneakyThrow(exception);
        }
    }

    // Decodes and caches a string; found reflectively by its name from the call site bootstrap.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The call-site seed is mixed with two constants to form the DES key. Only the first call
        // for an index decrypts; later calls return the cached string.
        long l = seed ^ 106L;

        l ^= 0xCACD489888427E3FL;
        if (decodedStrings[index] == null)
        {
            Cipher cipher;
            SecretKeyFactory factory;
            try
            {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            }
            catch (Exception e)
            {
                throw new RuntimeException(ErrorTextsA.D("", (byte)87, 68));
            }

            byte[] key = new byte[8];

            key[0] = (byte)(l >>> 56);

            for (int index1 = 1; index1 < 8; ++index1) {
                key[index1] = (byte)(l << index1 * 8 >>> 56);
            }

            DESKeySpec keySpec = new DESKeySpec(key);
            SecretKey secretKey = factory.generateSecret(keySpec);
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it, and reads the result as UTF-8. The
            // index must be within both arrays.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    // Bootstrap for the string call sites: links them to the static decoder above.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the type the call site requested, which site later
            // checks for an exact match.
            return new MutableCallSite(lookup.findStatic(CipherCodec.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MethodDescriptorText.C("", (byte) 23, 67),
                            CipherCodec.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The failure message carries the call-site name and type to aid diagnosis.
            throw new RuntimeException(LinkFailureText.E("", (byte) 23, 69) + name
                    + LinkFailureDetailText.E("", (byte) 23, 69) + type.toString(), e);
        }
    }

    static {
        // Cipher modes, offsets and table sizes are computed at class load.
        transformationSeed = Long.reverse(-777982435892661326L);
        transformationMask = Long.reverse(6196953087261802496L);
        keyAlgorithmIndex = Integer.reverse(Integer.MIN_VALUE);
        keyAlgorithmIndexMask = -1 >>> 223 | -1 << -223;
        keyAlgorithmSeed = Long.reverse(-6686705147002752078L);
        encryptMode = Integer.reverse(Integer.MIN_VALUE);
        encryptOutputOffset = Integer.reverse(0);
        encryptInputOffset = 0 >>> 189 | 0 << ~189 + 1;
        decryptMode = 65536 >>> 175 | 65536 << -175;
        decryptInputOffset = 0 >>> 52 | 0 << ~52 + 1;
        decodedStringCount = 256 >>> 199 | 256 << -199;
        encodedStringCount = (4194304 >>> 85 | 4194304 << -85) & ~0;
        // Both tables must exist before initStrings writes to encodedStrings, so this ordering is
        // required.
        decodedStrings = new String[decodedStringCount];
        encodedStrings = new String[encodedStringCount];
        initStrings();
    }

    /**
     * At call sites T is inferred as RuntimeException, so checked exceptions pass through without
     * being declared. The method never returns; its return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Cell 0 keeps the first linkage result for good. If the first attempt fails with a
     * LinkageError, every later call rethrows that same error without retrying.
     */
    private static String callSite0(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type, and site has already checked
            // that the target matches it.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * The bootstrap handle is cached in cell 1. Reflective failures are turned into a LinkageError
     * by failure and then stored like any other error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(CipherCodec.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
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
     * Same as callSite0, but uses cell 2, so the key algorithm name gets its own CallSite.
     */
    private static String callSite1(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }


    /**
     * Holds either a linked value or the LinkageError raised while linking it. cells has three
     * slots: 0 for callSite0, 1 for the bootstrap handle and 2 for callSite1.
     */
    private static final class CallSiteLinkage {
        private static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);

        private final Object value;
        private final LinkageError error;

        private CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // intentional: first completed linkage wins for a given indy callsite.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        private Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with lookup, name and type. It rejects a result that is not a
         * CallSite or whose target type differs from the requested MethodType. Non-Error
         * throwables are wrapped in BootstrapMethodError.
         */
        private static Object site(MethodHandle bootstrap, Object... canonicalArgs) {
            try {
                Object callSite = bootstrap.invokeWithArguments(canonicalArgs);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(canonicalArgs[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        private static Object constant(MethodHandle bootstrap, Object... canonicalArgs) {
            try {
                boolean lookupFirstArg = bootstrap.type().parameterCount() >= 2
                        && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class;
                if (!lookupFirstArg) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) canonicalArgs[2])
                        .invoke(bootstrap.invokeWithArguments(canonicalArgs));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError subclass, with
         * IncompatibleClassChangeError as the default. A LinkageError cause is returned as is;
         * otherwise the cause, or the exception itself, is attached.
         */
        private static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }

            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        /**
         * Same unchecked rethrow as the outer sneakyThrow, used for exceptions thrown by call-site
         * targets.
         */
        private static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
