/*
 * Encrypts and decrypts Netty byte buffers with a symmetric cipher and a fresh random IV per
 * message: transfer writes the IV and then the ciphertext, and encode reads that IV back from the
 * front before decrypting the rest. The constructor gets the cipher transformation and key
 * algorithm names from lazily linked call sites built by bootstrap. Method a turns indexed Base64
 * entries of encodedStrings into text with a DES key derived from a long, and caches the results
 * in decodedStrings. CallSiteLinkage keeps each linked handle, call site or linkage failure in a
 * three-slot atomic array, so linking happens at most once per slot.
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

public class IvCipherCodec implements ByteBufTransformer {

    /**
     * Key and seed handed to linkCipherName by the constructor to name the cipher transformation.
     */
    static int transformKey = 0 >>> 82 | 0 << -82;
    static long transformSeed = Long.reverse(-5616220619846681772L);
    /**
     * Operation mode given to cipher.init in transfer, formed by a 32-bit rotation of a constant;
     * decryptMode plays the same part in encode.
     */
    static int encryptMode = 256 >>> 40 | 256 << ~40 + 1;
    static int decryptMode = Integer.reverse(1073741824);

    /**
     * Array offsets passed to doFinal: where ciphertext is read from the scratch buffer and where
     * input starts in the read bytes.
     */
    static int encryptOutputOffset = (0 >>> 141 | 0 << -141) & ~0;
    static int encryptInputOffset = Integer.reverse(0);
    static int decryptInputOffset = Integer.reverse(0);

    /**
     * The constructor XORs these two seeds together to form the seed for linkKeyAlgorithm.
     */
    static long algorithmSeedA = Long.reverse(-4607414303315690668L), algorithmSeedB = Long.reverse(8214565720323784704L);
    static int algorithmKeyIndex = 4096 >>> 44 | 4096 << -44;

    static long keySeed;
    /**
     * decodedStrings caches decoded text by index, with null meaning not yet decoded;
     * encodedStrings holds the Base64 sources at the same indexes.
     */
    static int decodedCacheSize = Integer.reverse(1073741824);
    static int encodedCount = Integer.reverse(1073741824);
    static String[] decodedStrings = new String[decodedCacheSize];
    static String[] encodedStrings = new String[encodedCount];

    /**
     * Per-instance state reused by every call, so calls on one instance must not overlap.
     */
    final Cipher cipher;
    final SecretKeySpec keySpec;
    final byte[] iv;
    final SecureRandom random;

    /**
     * sizeIV sets how many bytes transfer prepends and encode strips, so both ends must use the
     * same size and key.
     */
    public IvCipherCodec(SecureRandom random, byte[] key, int sizeIV) throws NoSuchAlgorithmException, NoSuchPaddingException {
        this.random = random;
        this.cipher = Cipher.getInstance(linkCipherName(transformKey, transformSeed));
        this.keySpec = new SecretKeySpec(key, linkKeyAlgorithm(algorithmKeyIndex, algorithmSeedA ^ algorithmSeedB));
        this.iv = new byte[sizeIV];
    }
    static {
        // Runs at class initialization, before any constructor, so the encoded entries exist by
        // the time the call sites need them.
        initStrings();
    }
    static void initStrings() {
        try {
            keySeed = 3088919263633010691L;
            // The key is masked by XOR with a fixed constant before it is split into bytes.
            long directKey = keySeed ^ 0x8dcac510a73e79bdL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            // Splits the long into 8 key bytes, most significant first; 0x0102030405060708 gives
            // bytes 01 through 08.
            byte[] bytes = new byte[8];
            bytes[ 0 ] = (byte) ( directKey >>> 56 );
            for ( int i = 1; i < bytes.length; i++ ) {
                bytes[ i ] = (byte) ( directKey << ( 8 * i ) >>> 56 );
            }

            cipher.init( Cipher.DECRYPT_MODE, factory.generateSecret( new DESKeySpec( bytes ) ), new IvParameterSpec( new byte[8] ) );
            // The loop bound is 1, so only case 0 runs; it writes indexes 0 and 1, so
            // encodedStrings needs a length of at least 2.
            int totalStrings = 1;
            for ( int i = 0; i < totalStrings; i++ ) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = ChatStrings.encodedString("", (byte) 74, 67);
                        encodedStrings[1] = CipherMessageDecoder.encodedString("", (byte) 74, 65);
                        break;
                    case 1:
                        encodedStrings[0] = MessageDecoderF.encodedString("", (byte) 74, 70);
                        encodedStrings[1] = DecryptorA.encodedString("", (byte) 74, 66);
                        break;
                    case 2:
                        encodedStrings[0] = ConfigStrings.encodedString("", (byte) 74, 67);
                        break;
                    case 4:
                        encodedStrings[0] = BitDecoder.encodedString("", (byte) 74, 66);
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure propagates unwrapped, so the class fails to initialize.
            throw rethrow(thrown);
        }
    }
    // Resolved by name from bootstrap
    private static String a(int stringId, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes 78 into the key along with the same mask initStrings uses.
        long directKey = key ^ 78 ^ 0x8dcac510a73e79bdL;
        // The cache check is not synchronized, so two threads may both decode an entry; each
        // stores the same text.
        if (decodedStrings[stringId] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                throw new RuntimeException(ChatStrings.failureMessage("", (byte) 33, 65));
            }

            byte[] bytes = new byte[8];
            bytes[ 0 ] = (byte) ( directKey >>> 56 );
            for ( int i = 1; i < bytes.length; i++ ) {
                bytes[ i ] = (byte) ( directKey << ( 8 * i ) >>> 56 );
            }

            cipher.init( Cipher.DECRYPT_MODE, factory.generateSecret( new DESKeySpec( bytes ) ), new IvParameterSpec( new byte[8] ) );
            // Base64-decodes the entry, decrypts it and reads the bytes as UTF-8.
            decodedStrings[stringId] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[stringId])), StandardCharsets.UTF_8);
        }

        return decodedStrings[stringId];
    }

    @Override
    public void transfer(ByteBuf in, ByteBuf out) {
        try {
            // A fresh IV for each message, written unencrypted ahead of the ciphertext so that
            // encode can rebuild the cipher state.
            random.nextBytes(iv);
            cipher.init(encryptMode, keySpec, new IvParameterSpec(iv));

            out.writeBytes(iv);

            // The byte count is taken before the read and used as the input length passed to
            // doFinal.
            int inSize = in.readableBytes();
            byte[] inB = BufferCodecWrapper.readAllBytes(in);
            // Thread-local scratch array, grown only when too small: if getOutputSize reports 48
            // and the array holds 32, a new 48-byte array replaces it and is kept for later calls.
            byte[] buffer = BufferCodecWrapper.writeBuffers.get();
            int outSize = cipher.getOutputSize(inSize);
            if (buffer.length < outSize) {
                buffer = new byte[outSize];
                BufferCodecWrapper.writeBuffers.set(buffer);
            }

            // doFinal returns the number of bytes produced, which becomes the length copied into
            // out.
            out.writeBytes(buffer, encryptOutputOffset, cipher.doFinal(inB, encryptInputOffset, inSize, buffer));
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public ByteBuf encode(ByteBufAllocator alloc, ByteBuf encoded) {
        try {
            // Reads exactly iv.length bytes; a shorter buffer fails here and the error is
            // rethrown.
            encoded.readBytes(iv);
            cipher.init(decryptMode, keySpec, new IvParameterSpec(iv));

            int inSize = encoded.readableBytes();
            byte[] inB = BufferCodecWrapper.readAllBytes(encoded);
            // A heap buffer is required because array() is written to directly; getOutputSize is
            // an upper bound on the plaintext size.
            ByteBuf buf = alloc.heapBuffer(cipher.getOutputSize(inSize));
            int written = cipher.doFinal(inB, decryptInputOffset, inSize, buf.array(), buf.arrayOffset());
            // Setting the writer index to the written count makes the buffer expose only the
            // plaintext.
            buf.writerIndex(written);
            return buf;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Returns a MutableCallSite whose target is a static method of this class, with the descriptor
     * built by Decoder15, adapted by asType to the requested type. A failed lookup becomes a
     * RuntimeException whose message includes the name and type.
     */
    static Object bootstrap(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
        try {
            return new MutableCallSite(
                    caller.findStatic(IvCipherCodec.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Decoder15.methodDescriptor("", (byte) 94, 69), IvCipherCodec.class.getClassLoader())).asType(invokedType));
        } catch (Exception e) {
            throw new RuntimeException(MessageDecoderF.failurePrefix("", (byte) 94, 68) + invokedName + CountDecoder.failureSeparator("", (byte) 94, 65) + invokedType.toString(), e);
        }
    }

    /**
     * T is inferred as an unchecked type, so checked exceptions escape undeclared; it never
     * returns, and the return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

    /**
     * Slot 0 holds this call site. A LinkageError from linking is stored, so every later call
     * rethrows it instead of retrying.
     */
    private static String linkCipherName(int key, long seed) {
        CallSiteLinkage current = CallSiteLinkage.cells.get(0);
        if (current == null) {
            try {
                current = CallSiteLinkage.keep(0, CallSiteLinkage
                        .site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                current = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type, which site has already
            // checked against decodeType.
            return (String) ((CallSite) current.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 1 is shared by both link methods. Reflective failures are turned into a matching
     * LinkageError so they can be cached the same way.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage current = CallSiteLinkage.cells.get(1);
        if (current == null) {
            try {
                current = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(IvCipherCodec.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                current = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                current = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) current.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decodeType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Same scheme as linkCipherName but in slot 2, so this call site is linked on its own while
     * sharing the bootstrap handle.
     */
    private static String linkKeyAlgorithm(int key, long seed) {
        CallSiteLinkage current = CallSiteLinkage.cells.get(2);
        if (current == null) {
            try {
                current = CallSiteLinkage.keep(2, CallSiteLinkage
                        .site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                current = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) current.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the error from linking it.
     */
    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first stored cell win; racing callers get that winner back,
         * so every thread sees the same site or error.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * args are the lookup, name and expected type; the result must be a CallSite whose target
         * type equals args[2]. Errors pass through unchanged, and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap handle must take at least two parameters, the first a Lookup.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The result passes through an identity handle of the class in args[2], which
                // casts it to that class.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is used as is; otherwise the exception type
            // picks IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
            // IncompatibleClassChangeError as the fallback.
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
