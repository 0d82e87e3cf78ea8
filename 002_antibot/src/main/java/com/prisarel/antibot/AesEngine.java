/*
 * Encrypts and decrypts packet payloads with a per-packet IV: encode writes a fresh random IV and
 * then the ciphertext, and decode2 reads that IV back before decrypting the rest. The cipher
 * transformation and key algorithm names are not literals; the constructor gets them from
 * cipherTransformation and keyAlgorithm, which link a call site once through bootstrapHandle and
 * LinkageCell and then call its target with an index and a long. The static initializer must run
 * first, because it sizes the string tables that method a reads and fills encodedStrings through
 * bootstrap. Each instance reuses one Cipher and one iv array across calls, so calls on the same
 * instance must not overlap.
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

public class AesEngine implements DecoderSettings {

    /**
     * These static values are set only in the static initializer and are then used as Cipher
     * modes, array offsets, selector indices and seeds for the name lookups.
     */
    private static int encryptMode;
    private static long algorithmSeed;
    private static int decryptMode;
    private static int algorithmIndexA;
    private static int decodeInOffset;
    private static long transformSeed;
    private static int algorithmIndexB;
    private static int encodeOutOffset;
    private static int encodeInOffset;
    private static int encodedTableSize;
    private static long keyMaterial;
    private static int transformIndex = 0;
    private static int decodedCacheSize;
    private static long transformKeyMask;
    /**
     * encodedStrings holds Base64 ciphertext by index, and decodedStrings caches the plaintext at
     * the same index, where null means that index has not been decoded yet.
     */
    private static String[] encodedStrings;
    private static String[] decodedStrings;

    // Decrypts the encoded string at the given index once and caches the result.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two constants, and only the mixed value is turned into
        // key bytes.
        long mixedKey = key ^ 0x73L ^ 0xb883c9e8037755aL;
        if (decodedStrings[index] == null) {
            Cipher desCipher;
            SecretKeyFactory keyFactory;
            try {
                desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(HexStringDecoder.decode("", (byte) 90, 69));
            }

            // The key bytes are taken big-endian: shifting left by i*8 and then right by 56
            // isolates byte i, so a mixed value of 0x0102030405060708 yields {1,2,3,4,5,6,7,8}.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(mixedKey >>> 56);
            for (int i = 1; i < 8; i += 1) {
                keyBytes[i] = (byte)(mixedKey << i*8 >>> 56);
            }

            // The IV is eight zero bytes, so each index always decrypts to the same plaintext for
            // a given key.
            desCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, and read as UTF-8 before it is cached.
            decodedStrings[index] = new String(desCipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * key and cipher are built once per instance; cipher is re-initialised for every packet, and
     * iv is a reused buffer whose length, set by the constructor, fixes how many IV bytes are read
     * and written.
     */
    private final SecretKeySpec key;
    private final Cipher cipher;
    private final byte[] iv;
    private final SecureRandom random;

    static {
        transformSeed = Long.reverse(-3705880644975185459L);
        transformKeyMask = Long.reverse(-3602879701896396800L);
        algorithmIndexA = Integer.reverse(Integer.MIN_VALUE);
        algorithmIndexB = Integer.reverse(-1);
        algorithmSeed = Long.reverse(185229433072923085L);
        encryptMode = (536870912 >>> 93 | 536870912 << ~93 + 1) & ~0;
        encodeOutOffset = (0 >>> 14 | 0 << ~14 + 1) & ~0;
        encodeInOffset = Integer.reverse(0);
        decryptMode = (1024 >>> 105 | 1024 << ~105 + 1) & ~0;
        decodeInOffset = Integer.reverse(0);

        // Indices passed to a must stay below both decodedCacheSize and encodedTableSize, or the
        // array access throws.
        decodedCacheSize = (1024 >>> 73 | 1024 << ~73 + 1);
        encodedTableSize = Integer.reverse(1073741824);
        decodedStrings = new String[decodedCacheSize];
        encodedStrings = new String[encodedTableSize];
        // bootstrap runs last because it stores into encodedStrings, which must already be
        // allocated.
        bootstrap();
    }

    private static void bootstrap() {
        try {
            // The key bytes are derived here the same way as in method a, by XOR with the shared
            // constant and big-endian byte extraction.
            keyMaterial = -5508955659023398605L;

            long desKey = keyMaterial ^ 0xb883c9e8037755aL;
            Cipher desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
            }
            desCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int i = 1;
            for (int index = 0; index < i; index++) {
                // Each case fills slots of encodedStrings from a different decoder class, and
                // every call passes 59 as the byte argument.
                switch (index) {
                    case 0:
                        encodedStrings[0] = StringDecoderB2.decode("", (byte) 59, 67);
                        encodedStrings[1] = ListTextDecoder.decode("", (byte) 59, 69);
                        break;
                    case 1:
                        encodedStrings[0] = CipherStringDecoder.decode("", (byte) 59, 66);
                        encodedStrings[1] = HostTextDecoder.StringDecryptorC("", (byte) 59, 68);
                        break;
                    case 2:
                        encodedStrings[0] = ConfigTextDecoder.decodeEntry("", (byte) 59, 70);
                        break;

                    case 4:
                        encodedStrings[0] = ErrorTextDecoder.decode("", (byte) 59, 66);
                        break;

                    default:
                        break;
                }
            }
        } catch (Throwable $ex) {
            // rethrow lets checked exceptions leave the static initializer without being declared
            // or wrapped.
            throw rethrow($ex);
        }
    }

    /**
     * Because the generic cast is erased, the original throwable is thrown unchanged even if it is
     * checked; the RuntimeException return type lets callers write "throw rethrow(x)" so the
     * compiler sees the path end.
     */
    @SuppressWarnings("unchecked")
    private static <$E extends Throwable> RuntimeException rethrow(Throwable $ex) throws $E {
        throw (($E) $ex);
    }

    /**
     * The IV length must suit the cipher that is resolved here, or every later init call fails
     * with the parameter exception that decode2 and encode rethrow.
     */
    public AesEngine(SecureRandom random, byte[] keyBytes, int ivLength) throws NoSuchAlgorithmException, NoSuchPaddingException {
        this.random = random;
        this.cipher = Cipher.getInstance(cipherTransformation(transformIndex, transformSeed ^ transformKeyMask));
        this.key = new SecretKeySpec(keyBytes, keyAlgorithm(algorithmIndexA & algorithmIndexB, algorithmSeed));
        this.iv = new byte[ivLength];
    }

    @Override
    public ByteBuf decode2(ByteBufAllocator allocator, ByteBuf in) {
        try {
            // This consumes exactly iv.length bytes and throws if fewer are readable.
            in.readBytes(iv);
            cipher.init(decryptMode, key, new IvParameterSpec(iv));
            int size = in.readableBytes();
            byte[] array = PacketDecryptor.copyReadable(in);
            ByteBuf out = allocator.heapBuffer(cipher.getOutputSize(size));
            out.writerIndex(cipher.doFinal(array, decodeInOffset, size, out.array(), out.arrayOffset()));
            return out;
        } catch (Throwable $ex) {
            throw rethrow($ex);
        }
    }

    @Override
    public void encode(ByteBuf in, ByteBuf out) {
        try {
            random.nextBytes(iv);
            cipher.init(encryptMode, key, new IvParameterSpec(iv));
            out.writeBytes(iv);

            int size = in.readableBytes();
            byte[] array = PacketDecryptor.copyReadable(in);
            // The pooled array is reused across calls. It is replaced and stored back only when it
            // is smaller than getOutputSize, so it grows to the largest packet seen and never
            // shrinks.
            byte[] outArray = PacketDecryptor.bufferPool.get();
            int outSize = cipher.getOutputSize(size);
            if (outArray.length < outSize) {
                outArray = new byte[outSize];
                PacketDecryptor.bufferPool.set(outArray);
            }

            // Only the byte count returned by doFinal is copied, so stale bytes left in the reused
            // array from earlier packets are not written.
            out.writeBytes(outArray, encodeOutOffset, cipher.doFinal(array, encodeInOffset, size, outArray));
        } catch (Throwable $ex) {
            throw rethrow($ex);
        }
    }

    /**
     * Looks up a static method of this class by a name and a descriptor built from decoded
     * strings, adapts it to the requested type with asType, and wraps it in a MutableCallSite; on
     * failure the message includes the requested name and type.
     */
    private static Object bootstrapCall(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AesEngine.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ConfigTextDecoder.decode("", (byte) 97, 66), AesEngine.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LogTextDecoder.decode("", (byte) 97, 68) + name + StringDecoderG.decode("", (byte) 97, 66) + type.toString(), e);
        }
    }

    /**
     * Slot 0 caches the site for cipherTransformation, slot 1 the bootstrap handle, and slot 2 the
     * site for keyAlgorithm.
     */
    private static final class LinkageCell {

        // Each cell stores either a successfully linked target value or the linkage
        // failure that prevented that site from becoming available on this runtime.
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);

        final Object value;

        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {

            this.value = value;

            this.error = error;

        }

        static LinkageCell keep(int index, Object value, LinkageError error) {

            // Cache the first completed outcome. Any later result must defer to
            // the cell that won the race instead of overwriting it.
            cells.compareAndSet(index, null, new LinkageCell(value, error));

            return cells.get(index);

        }

        Object get() {

            if (error != null) {

                // Sites cached as failed are rethrown unchanged.
                throw error;

            }

            return value;

        }

        /**
         * information is passed as lookup, name, type, so information[2] is the requested
         * MethodType. Errors pass through unchanged and any other throwable becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle factory, Object... information) {

            try {

                Object target = factory.invokeWithArguments(information);

                // Reject results that are not call sites or whose target type does
                // not match the requested type.
                if (!(target instanceof CallSite)) {

                    throw new ClassCastException();

                }

                if (!((CallSite) target).getTarget().type().equals(information[2])) {

                    throw new WrongMethodTypeException();

                }

                return target;

            } catch (Error error) {

                throw error;

            } catch (Throwable error) {

                throw new BootstrapMethodError(error);

            }

        }

        /**
         * The factory must take at least two parameters, the first being a Lookup. Its result is
         * passed through an identity handle for the class in information[2], so a result of the
         * wrong class fails and is wrapped as a BootstrapMethodError.
         */
        static Object constant(MethodHandle factory, Object... information) {

            try {

                if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) {

                    throw new BootstrapMethodError();

                }

                return MethodHandles.identity((Class<?>) information[2]).invoke(factory.invokeWithArguments(information));

            } catch (Error error) {

                throw error;

            } catch (Throwable error) {

                throw new BootstrapMethodError(error);

            }

        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and any other reflective exception to IncompatibleClassChangeError,
         * with the cause set to the underlying cause or to the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException error) {

            if (error.getCause() instanceof LinkageError) {

                return (LinkageError) error.getCause();

            }

            LinkageError failure = new IncompatibleClassChangeError(error.getMessage());

            if (error instanceof IllegalAccessException) {

                failure = new IllegalAccessError(error.getMessage());

            }

            if (error instanceof NoSuchMethodException) {

                failure = new NoSuchMethodError(error.getMessage());

            }

            if (error instanceof NoSuchFieldException) {

                failure = new NoSuchFieldError(error.getMessage());

            }

            failure.initCause(error.getCause() == null ? error : error.getCause());

            return failure;

        }

        @SuppressWarnings("unchecked")
        static <$E extends Throwable> RuntimeException pass(Throwable error) throws $E {

            throw (($E) error);

        }

    }

    /**
     * A failed lookup is cached as well, so later calls rethrow the same error without trying the
     * lookup again.
     */
    private static MethodHandle bootstrapHandle() {

        LinkageCell cell = LinkageCell.cells.get(1);

        if (cell == null) {

            try {

                MethodHandle handle = MethodHandles.lookup().findStatic(AesEngine.class, "", bootstrapType());

                cell = LinkageCell.keep(1, handle, null);

            } catch (ReflectiveOperationException error) {

                cell = LinkageCell.keep(1, null, LinkageCell.failure(error));

            } catch (LinkageError error) {

                cell = LinkageCell.keep(1, null, error);

            }

        }

        return (MethodHandle) cell.get();

    }

    /**
     * (Lookup, String, MethodType) returning Object matches the signature of bootstrapCall.
     */
    private static MethodType bootstrapType() {

        Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};

        return MethodType.methodType(Object.class, parameters);

    }

    /**
     * (int, long) returning String is the exact type that site checks, and it is what invokeExact
     * in both name lookups needs.
     */
    private static MethodType lookupType() {

        Class<?>[] parameters = new Class<?>[] {int.class, long.class};

        return MethodType.methodType(String.class, parameters);

    }

    /**
     * The site is linked once and shared through slot 0; after that, each call only invokes the
     * cached target with the given index and metric.
     */
    private static String cipherTransformation(int index, long metric) {

        LinkageCell cell = LinkageCell.cells.get(0);

        if (cell == null) {

            try {

                Object associatedValue = LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType());

                cell = LinkageCell.keep(0, associatedValue, null);

            } catch (LinkageError error) {

                cell = LinkageCell.keep(0, null, error);

            }

        }

        try {

            MethodHandle handle = ((CallSite) cell.get()).getTarget();

            // invokeExact needs the call's static types to match (int, long)String exactly, so the
            // String cast and the int and long arguments are required.
            return (String) handle.invokeExact(index, metric);

        } catch (Throwable error) {

            throw LinkageCell.pass(error);

        }

    }

    /**
     * This works like cipherTransformation but caches its own site in slot 2, so the two names
     * come from separately linked sites built by the same bootstrap.
     */
    private static String keyAlgorithm(int index, long metric) {

        LinkageCell cell = LinkageCell.cells.get(2);

        if (cell == null) {

            try {

                Object associatedValue = LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", lookupType());

                cell = LinkageCell.keep(2, associatedValue, null);

            } catch (LinkageError error) {

                cell = LinkageCell.keep(2, null, error);

            }

        }

        try {

            MethodHandle handle = ((CallSite) cell.get()).getTarget();

            return (String) handle.invokeExact(index, metric);

        } catch (Throwable error) {

            throw LinkageCell.pass(error);

        }

    }

}
