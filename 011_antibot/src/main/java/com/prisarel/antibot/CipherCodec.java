/*
 * Encrypts and decrypts Netty buffers with a JCE Cipher under one fixed key, writing a fresh
 * random IV in front of each ciphertext and reading it back before decrypting. The cipher
 * transformation and key algorithm names are not literals. The constructor gets them from
 * linkCipherName and linkAlgorithmName, which lazily link a MutableCallSite through bootstrap
 * whose target DES-decrypts and caches an entry of encryptedStrings. The static initializer must
 * run first: it fills the mode, offset and key fields and calls initStrings. Each instance holds
 * one Cipher and one IV array and reuses them on every call.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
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

public class CipherCodec implements BufferCipher {

    /**
     * Supplies the fresh IV bytes drawn in encrypt; decrypt never uses it.
     */
    private final SecureRandom random;

    private final Cipher cipher;

    private final SecretKeySpec keySpec;

    /**
     * Its length, fixed by ivLength, is the IV length on the wire: encrypt writes exactly this
     * many bytes and decrypt reads exactly this many, so both sides must use the same ivLength.
     */
    private final byte[] iv;

    /**
     * Assigned only in the static initializer; the index and key pairs select and unlock entries
     * of encryptedStrings, and the mode and offset fields feed Cipher.init and doFinal.
     */
    private static int cipherNameIndex;
    private static int algorithmNameIndex;
    private static long transformKeyA;
    private static long transformKeyB;
    private static long algorithmKeyBitsB;
    private static long algorithmKeyBits;
    private static int encryptMode;
    private static int outputOffset;
    private static int encryptOffset;
    private static int decryptMode;
    private static int decryptOffset;
    private static int stringCacheSize;
    private static int encryptedStringCount;
    private static String[] decryptedCache;
    private static String[] encryptedStrings;
    private static long desKeyBits;

    public CipherCodec(SecureRandom random, byte[] key, int ivLength) throws NoSuchAlgorithmException, NoSuchPaddingException {
        this.random = random;
        // The key passed along is the XOR of two static fields; the first construction links the
        // call site, and later ones reuse it.
        this.cipher = Cipher.getInstance(linkCipherName(cipherNameIndex, transformKeyA ^ transformKeyB));
        this.keySpec = new SecretKeySpec(key, linkAlgorithmName(algorithmNameIndex, algorithmKeyBitsB ^ algorithmKeyBits));
        this.iv = new byte[ivLength];
    }

    @Override
    public void encrypt(ByteBuf in, ByteBuf out) {
        try {
            // A new IV is drawn for every message and written in clear ahead of the ciphertext,
            // since the receiver needs it to initialise decryption.
            random.nextBytes(iv);
            cipher.init(encryptMode, keySpec, new IvParameterSpec(iv));
            out.writeBytes(iv);
            int length = in.readableBytes();
            byte[] stackIn = BufferUtils.toByteArray(in);
            // The scratch array is shared across calls and replaced only when it is smaller than
            // getOutputSize, and the larger one is stored back for later calls; doFinal's return
            // value, not the array length, limits what is copied to out.
            byte[] stackOut = (byte[]) BufferUtils.scratchBuffer.get();
            int required = cipher.getOutputSize(length);
            if (stackOut.length < required) {
                stackOut = new byte[required];
                BufferUtils.scratchBuffer.set(stackOut);
            }
            out.writeBytes(stackOut, outputOffset, cipher.doFinal(stackIn, encryptOffset, length, stackOut));
        } catch (Throwable t) {
            // rethrow lets checked crypto exceptions escape even though encrypt declares none.
            throw rethrow(t);
        }
    }

    @Override
    public ByteBuf decrypt(ByteBufAllocator alloc, ByteBuf in) {
        try {
            // Consumes exactly iv.length bytes, so the input must begin with the IV that encrypt
            // wrote; what remains is treated as ciphertext.
            in.readBytes(iv);
            cipher.init(decryptMode, keySpec, new IvParameterSpec(iv));
            int length = in.readableBytes();
            byte[] stackIn = BufferUtils.toByteArray(in);
            // A heap buffer is required so array() and arrayOffset() are available. getOutputSize
            // is only an upper bound, so the writer index is then set to the count doFinal
            // actually produced, which is smaller when padding is removed.
            ByteBuf out = alloc.heapBuffer(cipher.getOutputSize(length));
            out.writerIndex(cipher.doFinal(stackIn, decryptOffset, length, out.array(), out.arrayOffset()));
            return out;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Looked up by name from the bootstrap method; decrypts and caches the string at the given index.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants to give the 64-bit DES key material.
        long keyBits = key ^ 0x41L ^ 0x94cf444cd5281c30L;
        // Decryption runs once per index; later calls return the cached string.
        if (decryptedCache[index] == null) {
            Cipher decipher;
            SecretKeyFactory factory;
            try {
                decipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(FailureText.decode("", (byte) 58, 67));
            }
            // Splits keyBits into 8 bytes, most significant first: byte i comes from shifting left
            // i*8 and then right 56, so 0x0102030405060708 gives bytes 01, 02, … 08.
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte) (keyBits << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, so the result depends
            // only on the key and the stored text.
            decipher.init(2, factory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text; its decoded bytes are decrypted and read as UTF-8.
            decryptedCache[index] = new String(decipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Finds a static method of this class by a name built from bytes and a descriptor, adapts it
     * to the requested type, and wraps it in a MutableCallSite; name and type appear only in the
     * failure message.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(CipherCodec.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.decode("", (byte) 3, 69),
                            CipherCodec.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorText.decode("", (byte) 3, 70) + name
                    + LinkErrorDetail.decode("", (byte) 3, 70) + type.toString(), e);
        }
    }

    /**
     * The type parameter T is inferred as an unchecked exception, so any Throwable is thrown
     * without a throws clause; the RuntimeException return type lets callers write throw
     * rethrow(t) for flow analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Resolves the cipher transformation name through a lazily linked call site.
    private static String linkCipherName(int index, long key) {
        // Cell 0 caches the linked call site for cipher names. If two threads race on the first
        // call, both may link, but keep stores only the first result and both use that one.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptorType()), null);
            } catch (LinkageError error) {
                // The error is stored so that every later call rethrows the same LinkageError
                // instead of linking again.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape given by decryptorType, so
            // the argument types and the String cast must stay as written.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to bootstrap. Reflective failures are turned into a
        // LinkageError by failure, so they are stored and rethrown like linkage errors.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(CipherCodec.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the signature of bootstrap: lookup, name and type in, Object out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Requested by both link methods, so the bootstrap result must adapt to (int, long) returning
     * String.
     */
    private static MethodType decryptorType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Resolves the key algorithm name through a lazily linked call site.
    private static String linkAlgorithmName(int index, long key) {
        // Cell 2 is separate from cell 0, so the algorithm-name call site is linked and cached on
        // its own even though its target is the same.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptorType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Builds a DES decipher the same way as a, then fills encryptedStrings. With steps fixed at 1,
     * only case 0 runs, filling entries 0 and 1.
     */
    private static void initStrings() {
        
        try {
            desKeyBits = -4336835383485920162L;
            final long desKeyEnc = desKeyBits ^ 0x94cf444cd5281c30L;
            Cipher decipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyData = new byte[8];
            keyData[0] = (byte)(desKeyEnc >>> 56);
            for (int i=1; i<8; i++) {
                keyData[i] = (byte)(desKeyEnc << i * 8 >>> 56);
            }
            decipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            int step=0;
            final int steps = 1;
            while (step<steps) {
                switch(step) {
                    case 0:
                        encryptedStrings[0] = LabelDecoder.decode("", (byte)62, 68);
                        encryptedStrings[1] = MessageTextV.decode("", (byte)62, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderD2.decode("", (byte)62, 65);
                        encryptedStrings[1] = MessageTextG.decode("", (byte)62, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = LabelDecoder.decodeAlternate("", (byte)62, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = MessageTextL.decode("", (byte)62, 65);
                        break;
                }
                step++;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static {
        // The assignments below must stay in this order: both arrays are allocated before
        // initStrings writes into encryptedStrings, and before any constructor reaches the
        // decrypting target, which reads both.
        cipherNameIndex = (0 >>> 0) | ((0 << ((~(0) % 32)) >>> 0) >>> 0);
        algorithmNameIndex = 128 >>> 167 | 128 << -167;
        transformKeyA = Long.reverse(8804642533858479043L);
        transformKeyB = Long.reverse(-9079256848778919936L);
        algorithmKeyBitsB = Long.reverse(8804642533858479043L);
        algorithmKeyBits = Long.reverse(-9079256848778919936L);
        encryptMode = Integer.reverse(Integer.MIN_VALUE);
        outputOffset = Integer.reverse(0);
        encryptOffset = ((0 >>> 0) | (((0) << ((~(136) % 32)) >>> 0) >>> 0) ^ 0);
        decryptMode = Integer.reverse(1073741824);
        decryptOffset = ((0 >>> 0) | (((0) << ((~(174) % 32)) >>> 0) >>> 0) ^ 0);
        stringCacheSize = Integer.reverse(1073741824);
        encryptedStringCount = Integer.reverse(1073741824);
        decryptedCache = new String[stringCacheSize];
        encryptedStrings = new String[encryptedStringCount];
        initStrings();
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it. Cell 0 stores the
     * cipher-name call site, cell 1 the bootstrap handle and cell 2 the algorithm-name call site.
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
         * compareAndSet installs the entry only while the cell is empty, and the method then
         * returns whatever the cell holds, so racing first callers all end up with the winner's
         * result.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored failure is rethrown on every access rather than cleared.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with lookup, name and type. It rejects a result that is not a
         * CallSite or whose target type differs from the requested type in arguments[2]. Errors
         * pass through unchanged and other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                Object linked = bootstrap.invokeWithArguments(arguments);
                if (!(linked instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) linked).getTarget().type().equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return linked;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and Lookup first; the result goes
         * through identity of the class in arguments[2], which casts it to that class.
         */
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to the matching linkage error. A LinkageError cause is
         * returned as it is. IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException become IllegalAccessError, NoSuchMethodError and NoSuchFieldError,
         * and anything else becomes IncompatibleClassChangeError. The new error's cause is the
         * original cause, or the exception itself if there is none.
         */
        static LinkageError failure(ReflectiveOperationException input) {
            if (input.getCause() instanceof LinkageError) {
                return (LinkageError) input.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(input.getMessage());
            if (input instanceof IllegalAccessException) {
                error = new IllegalAccessError(input.getMessage());
            }
            if (input instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(input.getMessage());
            }
            if (input instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(input.getMessage());
            }
            error.initCause(input.getCause() == null ? input : input.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, kept local to this holder.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
