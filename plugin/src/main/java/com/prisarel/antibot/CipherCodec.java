/*
 * Wraps a javax.crypto Cipher as a ByteBufTransformer and runs each Netty buffer's readable bytes
 * through one doFinal call, in encrypt or decrypt mode. The key algorithm and transformation names
 * are not literals. keyAlgorithm and cipherTransformation each link a MutableCallSite once through
 * bootstrap, cache it in a CallSiteCell slot, and invoke its target with an index and a long key.
 * That target decrypts an entry of encryptedStrings, which the static initializer fills through
 * initStrings, and stores the result in decryptedStrings. The JVM runs the static initializer
 * before any constructor, so these tables exist before the first lookup.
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

public class CipherCodec implements ByteBufTransformer {
    static int ALL_BITS;
    static int ENCRYPT_MODE = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Holds decoded entries at the same indexes as encryptedStrings; a null slot means that entry
     * has not been decoded yet.
     */
    static String[] decryptedStrings;
    static int INPUT_OFFSET;
    static int ENCRYPTED_STRING_COUNT;
    static long SITE_KEY;
    static int CIPHER_SITE_INDEX;
    static long KEY;
    static int OUTPUT_OFFSET;
    static int DECRYPTED_CACHE_SIZE;
    /**
     * Initialized once in the constructor. doFinal returns the cipher to its initialized state, so
     * each encode or transfer call starts again with the same key and IV; calls on one instance
     * must not overlap.
     */
    final Cipher cipher;
    /**
     * Base64 text of the encrypted entries, written by initStrings and read by a() the first time
     * each index is needed.
     */
    static String[] encryptedStrings;
    static int SITE_SALT;
    static int DECRYPT_MODE = Integer.reverse(1073741824);
    static long LOOKUP_KEY;
    static int ZERO_OFFSET;

    static {
        SITE_SALT = (0 >>> 29 | 0 << -29) & ~0;
        SITE_KEY = Long.reverse(-8604258021960093216L);
        CIPHER_SITE_INDEX = 134217728 >>> 59 | 134217728 << -59;
        ALL_BITS = Integer.reverse(-1);
        LOOKUP_KEY = Long.reverse(-8604258021960093216L);
        OUTPUT_OFFSET = Integer.reverse(0);
        INPUT_OFFSET = (0 >>> 206 | 0 << -206) & ~0;
        ZERO_OFFSET = Integer.reverse(0);
        DECRYPTED_CACHE_SIZE = (262144 >>> 241 | 262144 << -241) & ~0;
        ENCRYPTED_STRING_COUNT = 16384 >>> 13 | 16384 << -13;
        // Both arrays must exist before initStrings writes into encryptedStrings and before any
        // constructor triggers a lookup.
        CipherCodec.decryptedStrings = new String[CipherCodec.DECRYPTED_CACHE_SIZE];
        CipherCodec.encryptedStrings = new String[CipherCodec.ENCRYPTED_STRING_COUNT];
        CipherCodec.initStrings();
    }

    public CipherCodec(boolean encrypt, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // The flag only picks the mode; key, IV and transformation are the same for both
        // directions.
        final int mode = encrypt ? CipherCodec.ENCRYPT_MODE : CipherCodec.DECRYPT_MODE;
        // The key bytes go in as given, so a length that does not suit the looked-up algorithm
        // surfaces as an InvalidKeyException from init below.
        final SecretKeySpec keySpec = new SecretKeySpec(key, keyAlgorithm(CipherCodec.SITE_SALT, CipherCodec.SITE_KEY));
        this.cipher = Cipher.getInstance(cipherTransformation(CipherCodec.CIPHER_SITE_INDEX & CipherCodec.ALL_BITS, CipherCodec.LOOKUP_KEY));
        // The IV must suit the transformation, or init throws InvalidAlgorithmParameterException
        // out of the constructor.
        this.cipher.init(mode, keySpec, new IvParameterSpec(iv));
    }

    @Override
    public ByteBuf encode(ByteBufAllocator byteBufAllocator, ByteBuf byteBuf) {
        try {
            // The length is read before BufferCodecWrapper.readAllBytes runs, and only that many
            // bytes are passed to doFinal.
            final int readableBytes = byteBuf.readableBytes();
            final byte[] allBytes = BufferCodecWrapper.readAllBytes(byteBuf);
            // getOutputSize gives an upper bound for this input, so doFinal can write straight
            // into the heap buffer's backing array at arrayOffset without overflowing.
            final ByteBuf heapBuffer = byteBufAllocator.heapBuffer(this.cipher.getOutputSize(readableBytes));
            // doFinal returns how many bytes it wrote, and moving writerIndex to that count leaves
            // only real output readable, not the unused tail of the bound.
            heapBuffer.writerIndex(this.cipher.doFinal(allBytes, CipherCodec.ZERO_OFFSET, readableBytes, heapBuffer.array(), heapBuffer.arrayOffset()));
            return heapBuffer;
        }
        catch (Throwable t) {
            // Rethrows checked crypto failures such as BadPaddingException unchanged, even though
            // encode declares no checked exceptions.
            throw sneakyThrow(t);
        }
    }

    @Override
    public void transfer(ByteBuf byteBuf, ByteBuf byteBuf2) {
        try {
            final int readableBytes = byteBuf.readableBytes();
            final byte[] allBytes = BufferCodecWrapper.readAllBytes(byteBuf);
            // The scratch array is shared through BufferCodecWrapper.writeBuffers, so this call
            // does not allocate when the array is already big enough.
            byte[] array = BufferCodecWrapper.writeBuffers.get();
            final int outputSize = this.cipher.getOutputSize(readableBytes);
            // The array only grows. For example, if getOutputSize returns 112 and the stored array
            // holds 64, a 112-byte array replaces it and is stored back for later calls.
            if (array.length < outputSize) {
                array = new byte[outputSize];
                BufferCodecWrapper.writeBuffers.set(array);
            }
            // Only the count returned by doFinal is copied, so stale bytes left in the reused
            // array past that point never reach byteBuf2.
            byteBuf2.writeBytes(array, CipherCodec.OUTPUT_OFFSET, this.cipher.doFinal(allBytes, CipherCodec.INPUT_OFFSET, readableBytes, array));
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Bootstrap for the string call sites. It finds a static method of this class by name and
     * descriptor, adapts it to the requested call type with asType, and wraps it in a
     * MutableCallSite.
     */
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(CipherCodec.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MethodDescriptorDecoder.decode("", (byte)105, 68), CipherCodec.class.getClassLoader())).asType(methodType));
        }
        catch (Exception ex) {
            // Lookup and type failures become a RuntimeException whose message carries the
            // requested name and method type.
            throw new RuntimeException(ErrorPrefixDecoder.decode("", (byte)105, 67) + name + ErrorSuffixDecoder.decode("", (byte)105, 69) + methodType.toString(), ex);
        }
    }

    // Resolved by name from bootstrap(); decrypts and caches the string at the given index.
    private static String a(final int index, final long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The index picks the entry, while this derived value only feeds the DES key, so a wrong
        // key yields a padding failure or unreadable text rather than a different entry.
        final long stringKey = key ^ 0x41L ^ 0xDD6848643883E7D3L;
        // Each index is decoded once and then served from the cache. Two threads racing on one
        // slot both store the same decrypted string.
        if (CipherCodec.decryptedStrings[index] == null) {
            Cipher stringCipher;
            SecretKeyFactory keyFactory;
            try {
                stringCipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            }
            catch (Exception ex) {
                throw new RuntimeException(ErrorMessageDecoder.decode("", (byte)72, 65));
            }
            // DES key bytes taken from the long key, most significant byte first
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(stringKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                // Shifting left by 8*i and then unsigned right by 56 isolates byte i. For i=1 the
                // top byte is dropped and the next one lands in the low eight bits.
                keyBytes[i] = (byte)(stringKey << i * 8 >>> 56);
            }
            // An eight-byte zero IV matches the DES block size, and DESKeySpec reads the first
            // eight key bytes.
            stringCipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Each entry is Base64-decoded, decrypted and read as UTF-8, and only then cached.
            CipherCodec.decryptedStrings[index] = new String(stringCipher.doFinal(Base64.getDecoder().decode(CipherCodec.encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return CipherCodec.decryptedStrings[index];
    }

    static void initStrings() {
        try {
            // KEY is assigned here rather than at its declaration, and the derived key is split
            // into bytes the same way as in a().
            CipherCodec.KEY = 544586637524461904L;
            final long key = CipherCodec.KEY ^ 0xDD6848643883E7D3L;
            final Cipher stringCipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            stringCipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int length = 1;
            for (int i = 0; i < length; ++i) {
                switch (i) {
                    case 0: {
                        // Slots 0 and 1 receive Base64 text that a() decrypts on demand.
                        CipherCodec.encryptedStrings[0] = StringDecoderTwo.decode("", (byte)75, 69);
                        CipherCodec.encryptedStrings[1] = DescriptorDecoder.decode("", (byte)75, 69);
                        break;
                    }
                    case 1: {
                        CipherCodec.encryptedStrings[0] = StringDecoderA2.decode("", (byte)75, 67);
                        CipherCodec.encryptedStrings[1] = StringDecoderE2.decode("", (byte)75, 67);
                        break;
                    }
                    case 2: {
                        CipherCodec.encryptedStrings[0] = StringDecoderF.decode("", (byte)75, 68);
                        break;
                    }
                    case 4: {
                        CipherCodec.encryptedStrings[0] = StringDecoderA2.decodeAlternate("", (byte)75, 70);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * The cast to T is erased, so a checked Throwable leaves unchecked. The RuntimeException
     * return type lets callers write throw sneakyThrow(t), so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T) t;
    }

    private static String keyAlgorithm(final int index, final long key) {
        // Slot 0 caches either the linked call site or the LinkageError raised while linking.
        // Linking is tried once, and a failure is rethrown on every later call.
        final CallSiteCell entry = CallSiteCell.cells.get(0);
        CallSiteCell callSiteCell;
        if (entry != null) {
            callSiteCell = entry;
        }
        else {
            try {
                // linkSite accepts only a CallSite whose target type is exactly String(int, long),
                // which invokeExact below relies on.
                callSiteCell = CallSiteCell.keep(0, CallSiteCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the static types here, int and long in and String out, to match
            // the target exactly; the cast to String provides the return type.
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            // Throwables from the target, checked ones included, propagate unchanged.
            throw CallSiteCell.sneakyPass(t);
        }
    }

    /**
     * Slot 1 holds the handle to bootstrap, looked up once. Reflective failures become the
     * matching LinkageError so they can be cached and rethrown like linking errors.
     */
    private static MethodHandle bootstrapHandle() {
        final CallSiteCell entry = CallSiteCell.cells.get(1);
        CallSiteCell callSiteCell;
        if (entry != null) {
            callSiteCell = entry;
        }
        else {
            try {
                callSiteCell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(CipherCodec.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                callSiteCell = CallSiteCell.keep(1, null, CallSiteCell.toLinkageError(ex));
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteCell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
    }

    /**
     * Uses the same linking pattern as keyAlgorithm with slot 2; the two sites are linked and
     * cached independently.
     */
    private static String cipherTransformation(final int index, final long key) {
        final CallSiteCell entry = CallSiteCell.cells.get(2);
        CallSiteCell callSiteCell;
        if (entry != null) {
            callSiteCell = entry;
        }
        else {
            try {
                callSiteCell = CallSiteCell.keep(2, CallSiteCell.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCell.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable t) {
            throw CallSiteCell.sneakyPass(t);
        }
    }

    /**
     * Immutable holder of either a linked value or the LinkageError raised while producing it,
     * stored in a shared slot table.
     */
    private static final class CallSiteCell
    {
        static final AtomicReferenceArray<CallSiteCell> cells;
        final Object value;
        final LinkageError error;

        CallSiteCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(final int n, final Object o, final LinkageError linkageError) {
            // compareAndSet from null means the first finished cell wins. A thread that loses
            // discards its own cell and returns the stored one, so every caller sees the same
            // result.
            CallSiteCell.cells.compareAndSet(n, null, new CallSiteCell(o, linkageError));
            return CallSiteCell.cells.get(n);
        }

        Object get() {
            // A cached failure is rethrown as the same error object on each call.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes a bootstrap handle with lookup, name and type, and requires a CallSite whose
         * target type equals array[2]. Errors pass through as they are; other throwables are
         * wrapped in BootstrapMethodError.
         */
        static Object linkSite(final MethodHandle methodHandle, final Object... array) {
            Object invokeWithArguments;
            try {
                invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals((MethodType)array[2])) {
                    throw new WrongMethodTypeException();
                }
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return invokeWithArguments;
        }

        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup, and casts its
         * result to the class in array[2] through an identity handle.
         */
        static Object linkConstant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise
         * IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError.
         */
        static LinkageError toLinkageError(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            // Keeps the underlying cause when there is one, otherwise the reflective exception
            // itself.
            linkageError.initCause(ex.getCause() == null ? ex : ex.getCause());
            return linkageError;
        }

        /**
         * Uses the same erased-cast rethrow as sneakyThrow, so failures from call-site targets
         * keep their original type.
         */
        static <T extends Throwable> RuntimeException sneakyPass(final Throwable t) throws T {
            throw (T) t;
        }

        static {
            // Three slots, one each for keyAlgorithm (0), bootstrapHandle (1) and
            // cipherTransformation (2).
            cells = new AtomicReferenceArray<CallSiteCell>(3);
        }
    }
}
