/*
 * Encrypts and decrypts packet buffers with a symmetric JCE cipher, writing a freshly drawn random
 * IV in front of each ciphertext so that decrypt can read it back. The cipher transformation and
 * key algorithm names come from two lazily linked call sites that route to the static lookup a,
 * which decrypts Base64 entries from a table filled by the static initializer and caches the
 * results. CallSiteCache stores each linked call site, or its linkage failure, once, so later
 * calls reuse the same outcome. The static initializer must finish before any constructor runs,
 * because the constructor reads the seeds and offsets it sets.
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

/**
 * Each instance keeps one Cipher and one IV array and re-initializes the cipher on every encrypt
 * or decrypt, so calls on one instance must not overlap.
 */
public class CipherCodec implements BufferCipher {

    private static int algorithmId;
    private static long algorithmKey;
    /**
     * Holds the Base64 ciphertexts that a decrypts; a slot must be filled before a reads it.
     */
    private static String[] encryptedStrings;
    /**
     * Holds plaintext results of a, indexed like encryptedStrings; a null slot means not yet
     * decrypted.
     */
    private static String[] decryptedStrings;
    private static long keySeed;
    private static int transformId;
    private static long transformSeed;
    private static long transformMask;
    private static int outputOffset;
    private static int plainOffset;
    private static int cipherOffset;
    private static int encryptMode;
    private static int decryptMode;
    private static int cacheSize;
    private static int stringCount;

    private final SecureRandom random;
    /**
     * Overwritten in place by every call, with ivSize bytes from the random source on encrypt and
     * from the input on decrypt.
     */
    private final byte[] iv;
    private final SecretKeySpec keySpec;
    private final Cipher cipher;

    static {
        transformId = Integer.reverse(0);
        transformSeed = Long.reverse(7637222522331845285L);
        transformMask = Long.reverse(-7061644215716937728L);
        algorithmId = Integer.reverse(Integer.MIN_VALUE);
        algorithmKey = Long.reverse(-577343197991939419L);
        // Java takes int shift distances mod 32, so 210 becomes 18 and 262144 (2^18) >>> 18 is 1,
        // while << -210 shifts by 14 and overflows to 0; the result is 1, the opmode Cipher.init
        // uses for encryption.
        encryptMode = (262144 >>> 210 | 262144 << -210) & ~0;
        outputOffset = 0 >>> 156 | 0 << -156;
        plainOffset = Integer.reverse(0);
        // Likewise 109 mod 32 is 13, so 16384 >>> 13 is 2, and << -109 shifts by 19 and overflows
        // to 0; the result 2 is the decryption opmode.
        decryptMode = 16384 >>> 109 | 16384 << -109;
        cipherOffset = Integer.reverse(0);
        // 128 >>> 134 shifts by 6 and gives 2, while the left shift by 26 gives 0, so the
        // plaintext cache has two slots.
        decryptedStrings = new String[cacheSize = 128 >>> 134 | 128 << -134];
        // Integer.reverse moves bit 30 to bit 1, giving 2, so both tables have two slots and a
        // accepts only index 0 or 1.
        encryptedStrings = new String[stringCount = Integer.reverse(1 << 30)];
        // Runs last because it writes into encryptedStrings, which must already be allocated.
        initStrings();
    }

    public CipherCodec(SecureRandom random, byte[] key, int ivSize) throws NoSuchAlgorithmException, NoSuchPaddingException {
        this.random = random;
        // Both names go through separate call sites, cells 0 and 2, so each is linked at most once
        // per class.
        cipher = Cipher.getInstance(indyTransformationName(transformId, transformSeed ^ transformMask));
        keySpec = new SecretKeySpec(key, indyKeyAlgorithmName(algorithmId, algorithmKey));
        iv = new byte[ivSize];
    }

    @Override
    public void encrypt(ByteBuf in, ByteBuf out) {
        try {
            // A new IV per packet means equal plaintexts give different ciphertexts; the IV is
            // sent in clear ahead of the data.
            random.nextBytes(iv);

            cipher.init(encryptMode, keySpec, new IvParameterSpec(iv));
            // The output layout is the IV, then the ciphertext; decrypt depends on this order and
            // on both sides using the same ivSize.
            out.writeBytes(iv);

            int input = in.readableBytes();
            byte[] inArray = PacketEncoderWrapper.copyReadable(in);

            // The shared scratch array grows only when too small: if getOutputSize returns 100 and
            // the array holds 64, a 100-byte array replaces it and is stored back for later calls.
            byte[] heapOut = (byte[]) PacketEncoderWrapper.scratchBuffer.get();
            int size = cipher.getOutputSize(input);
            if (heapOut.length < size) {
                heapOut = new byte[size];
                PacketEncoderWrapper.scratchBuffer.set(heapOut);
            }

            int encrypted = cipher.doFinal(inArray, plainOffset, input, heapOut);
            // Only the first encrypted bytes are copied, since the scratch array may be larger
            // than this packet needs.
            out.writeBytes(heapOut, outputOffset, encrypted);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public ByteBuf decrypt(ByteBufAllocator alloc, ByteBuf in) {
        try {
            // Consumes exactly ivSize bytes as the IV; everything still readable after that is
            // ciphertext.
            in.readBytes(iv);
            cipher.init(decryptMode, keySpec, new IvParameterSpec(iv));

            int input = in.readableBytes();
            byte[] inArray = PacketEncoderWrapper.copyReadable(in);

            // A heap buffer is requested so that array() and arrayOffset() give direct access to
            // its backing storage for doFinal.
            ByteBuf out = alloc.heapBuffer(cipher.getOutputSize(input));

            int decrypted = cipher.doFinal(inArray, cipherOffset, input, out.array(), out.arrayOffset());
            // doFinal wrote straight into the backing array, so the writer index has to be set by
            // hand to the byte count it returned.
            out.writerIndex(decrypted);
            return out;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static void initStrings() {
        try {
            keySeed = -6535905747971391594L;
            // The seed is XORed with a constant to form the 64-bit value that becomes the DES key.
            long key = keySeed ^ 0xbdf2e6eab1437f68L;
            Cipher keyCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] materializedKey = new byte[8];
            // Key bytes are laid out big-endian: byte i is bits 63-8i down to 56-8i, so
            // 0x0102030405060708 gives bytes 01 through 08.
            materializedKey[0] = (byte)(key >>> 56 & 255L);
            for (int index = 1; index < 8; ++index) {
                int shift = index * 8;
                materializedKey[index] = (byte)(key << shift >>> 56 & 255L);
            }
            // The IV is eight zero bytes, matching the DES block size.
            keyCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(materializedKey)), new IvParameterSpec(new byte[8]));
            for (int index = 0; index < 1; ++index) {
                switch (index) {
                    case 0: {
                        encryptedStrings[0] = DescriptorCatalog.decode("", (byte)108, 67);
                        encryptedStrings[1] = MessageCatalogF.decode("", (byte)108, 67);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = MessageCatalogA.decode("", (byte)108, 67);
                        encryptedStrings[1] = MessageCatalogB.unscramble("", (byte)108, 70);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = MessageCatalogS.decode("", (byte)108, 66);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = MessageCatalogB.decode("", (byte)108, 67);
                    }
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Resolved by name from the bootstrap method, so the name must stay "a".
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's key with two constants before turning it into key bytes in the same
        // big-endian order as initStrings.
        key ^= 121L;
        key ^= 0xbdf2e6eab1437f68L;
        // Without locking, two threads may both decrypt the same slot; DES decryption is
        // deterministic, so both store the same string.
        if (decryptedStrings[index] == null) {
            Cipher keyCipher;
            SecretKeyFactory keyFactory;
            try {
                keyCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderE.decode("", (byte)61, 65));
            }
            byte[] materializedKey = new byte[8];
            materializedKey[0] = (byte)(key >>> 56 & 255L);
            for (int i = 1; i < 8; ++i) {
                int shift = i * 8;
                materializedKey[i] = (byte)(key << shift >>> 56 & 255L);
            }
            keyCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(materializedKey)), new IvParameterSpec(new byte[8]));
            // Base64 is decoded first, then the bytes are decrypted and read as UTF-8.
            decryptedStrings[index] = new String(keyCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String indyName, MethodType indyType) {
        try {
            // The handle is adapted with asType to the call site's type, so its type must be
            // convertible to (int, long)String.
            MutableCallSite callSite = new MutableCallSite(lookup.findStatic(CipherCodec.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderD.unscramble("", (byte)60, 70), CipherCodec.class.getClassLoader())).asType(indyType));
            return callSite;
        } catch (Exception e) {
            // The message carries the requested name and type to identify which call site failed
            // to link.
            throw new RuntimeException(ExceptionMessages.decode("", (byte)60, 67) + indyName + StringDecoder08.decode("", (byte)60, 67) + indyType.toString(), e);
        }
    }

    private static final class CallSiteCache {
        /**
         * Cell 0 holds the transformation call site, cell 1 the bootstrap handle and cell 2 the
         * key algorithm call site.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first result into an empty cell, and returning cells.get
            // means racing threads all use that winner.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored linkage error is rethrown on every access, so a failed link fails the same
            // way each time.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object point = bootstrap.invokeWithArguments(args);
                if (!(point instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType; a target of any other type would break the
                // later invokeExact.
                if (!((CallSite)point).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return point;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // A usable bootstrap needs at least two parameters and a Lookup first, as the JVM
                // passes them.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity for the class in args[2] casts it to the
                // requested constant type.
                return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Maps reflective exceptions to the LinkageError kinds the JVM raises, falling back to
         * IncompatibleClassChangeError; an existing LinkageError cause is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * T is inferred as an unchecked type at the call site, so checked exceptions escape
         * without a throws clause; the return type only lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T)ex;
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    private static String indyTransformationName(int n, long l) {
        CallSiteCache callSite = CallSiteCache.cells.get(0);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                callSite = CallSiteCache.keep(0, null, ex);
            }
        }
        try {
            // invokeExact needs the static types to match exactly, which is why the result is cast
            // to String and the arguments stay int and long, as in stringSiteType.
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(n, l);
        } catch (Throwable ex) {
            throw CallSiteCache.pass(ex);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache callSite = CallSiteCache.cells.get(1);
        if (callSite == null) {
            try {
                // Looked up with bootstrapType, so the target method must take Lookup, String and
                // MethodType and return Object.
                callSite = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(CipherCodec.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                callSite = CallSiteCache.keep(1, null, CallSiteCache.failure(ex));
            } catch (LinkageError ex) {
                callSite = CallSiteCache.keep(1, null, ex);
            }
        }
        // Throws the stored error if the lookup failed on an earlier call.
        return (MethodHandle)callSite.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringSiteType() {
        // The shared type of both string call sites, matching the (int, long)String signature of
        // a.
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    private static String indyKeyAlgorithmName(int n, long l) {
        // Identical to indyTransformationName except that it uses cell 2, so each name keeps its
        // own linked call site.
        CallSiteCache callSite = CallSiteCache.cells.get(2);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                callSite = CallSiteCache.keep(2, null, ex);
            }
        }
        try {
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(n, l);
        } catch (Throwable ex) {
            throw CallSiteCache.pass(ex);
        }
    }

}
