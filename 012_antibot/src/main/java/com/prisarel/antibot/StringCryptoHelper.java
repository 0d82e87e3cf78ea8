/*
 * Wraps javax.crypto Cipher for byte data with a key and IV. The transformation and key algorithm
 * names come from two lazily linked call sites rather than literals. The static initializer fills
 * the encoded string table and then resolves bootString through cell 0, while createCipher later
 * resolves names through cells 2 and 3. Each cell stores its first linkage result in the shared
 * CallSiteLinkage.cells array, and the sites target method a, which DES-decrypts a Base64 entry of
 * encodedStrings and memoizes it in decryptedCache. The prefix variants store the IV in front of
 * the ciphertext, so decryptWithPrefix can recover it by length.
 */
package com.prisarel.antibot;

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
import javax.crypto.ShortBufferException;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cipher helpers for data carrying a random IV prefix, plus lazy DES decryption
 * of the class's own encoded strings through call sites.
 */
public class StringCryptoHelper {

    // cipher modes
    private static int encryptModeAlt;
    private static int decryptModeAlt;

    // DES key seed for the encoded string table
    private static long keySeed;

    // arguments for the call sites that resolve the cipher transformation and key algorithm
    private static int transformId;
    /**
     * transformKeyA and transformKeyB are combined by XOR in createCipher to form the long
     * argument of the transformation site; neither is used alone.
     */
    private static long transformKeyA;
    private static long transformKeyB;
    private static int algorithmId;
    private static long algorithmSeed;
    /**
     * cacheLength sizes decryptedCache and encodedCount sizes encodedStrings; the static block
     * sets both before the arrays are allocated, since the array creations read them.
     */
    private static int cacheLength;
    private static int encodedCount;
    /**
     * bootArgA is masked with bootArgMask to form the int index that is passed, with bootArgSeed,
     * to the first string site when bootString is resolved.
     */
    private static int bootArgA;
    private static int bootArgMask;
    private static long bootArgSeed;

    /**
     * Indexed in parallel with encodedStrings by method a; a non-null entry is returned without
     * decrypting again.
     */
    private static String[] decryptedCache;
    private static String[] encodedStrings;

    private static int decryptMode;
    private static int encryptMode;

    // array copy offsets
    private static int payloadOffset;
    /**
     * Offsets passed to System.arraycopy and Cipher.doFinal; each is computed by shifting zero,
     * which yields zero for any shift distance, so the copies start at index 0.
     */
    private static int inputOffset;
    private static int headerSourceOffset;
    private static int targetOffset;
    private static int sourceOffset;

    /**
     * Resolved during class initialization through the first string site, so the bootstrap, method
     * a and the encoded table are exercised before any public method runs.
     */
    private static final String bootString;

    static {
        // Mode values are computed with rotations and bit reversals, and each is handed unchanged
        // to Cipher.init through createCipher.
        encryptModeAlt = Integer.rotateLeft(1, 160);
        headerSourceOffset = 0 >>> 201 | 0 << -201;
        payloadOffset = 0 >>> 142 | 0 << -142;
        inputOffset = 0 >>> 192 | 0 << -192;
        sourceOffset = 0 >>> 251 | 0 << -251;
        targetOffset = 0 >>> 50 | 0 << -50;
        decryptMode = Integer.reverse(0x40000000);
        encryptMode = Integer.rotateRight(0x10000000, 220);
        decryptModeAlt = Integer.reverse(0x40000000);
        transformId = 0 >>> 142 | 0 << -142;
        transformKeyA = Long.reverse(-6665828832223519926L);
        transformKeyB = Long.reverse(0x400000000000000L);
        algorithmId = Integer.rotateRight(2, 65);
        algorithmSeed = Long.reverse(-6377598456071808182L);
        cacheLength = Integer.reverse(-0x40000000);
        encodedCount = Integer.rotateRight(6, 161);
        bootArgA = Integer.reverse(0x40000000);
        bootArgMask = Integer.reverse(0xFFFFFFFF);
        bootArgSeed = Long.reverse(-6377598456071808182L);
        // The arrays must exist before initEncodedStrings writes into encodedStrings and before
        // method a reads and fills decryptedCache.
        decryptedCache = new String[cacheLength];
        encodedStrings = new String[encodedCount];
        // Must precede the bootString call, because the site target Base64-decodes
        // encodedStrings[index] and would fail on a null entry.
        initEncodedStrings();
        bootString = decryptStringSite(bootArgA & bootArgMask, bootArgSeed);
    }

    // fills the table of encoded strings
    private static void initEncodedStrings() {
        try {
            keySeed = 5969877004532350661L;
            int i = 0;
            // XORed with the same constant that method a applies, so both derive DES key bytes the
            // same way.
            long seed = keySeed ^ 0x70d8345423d5dc31L;
            Cipher c = Cipher.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            SecretKeyFactory f = SecretKeyFactory.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            byte[] k = new byte[8];
            // Unpacks the 64-bit seed big-endian into eight key bytes: the first statement stores
            // the top byte, and each later step shifts byte i into the top position before taking
            // it. For example, seed 0x0102030405060708 gives k = {1,2,3,4,5,6,7,8}.
            for (k[i++] = (byte) (seed >>> 56); i < 8; i++) {
                k[i] = (byte) (seed << i * 8 >>> 56);
            }
            // Opmode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, matching DES's
            // eight-byte block.
            c.init(2, f.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        // Each slot filled here is read back by method a under the same index.
                        encodedStrings[0] = PrimaryStringDecoder.decodeString("", (byte) 6, 65);
                        encodedStrings[1] = SecondaryStringDecoder.decodeValue("", (byte) 6, 68);
                        encodedStrings[2] = StringCipherF.decodeLiteral("", (byte) 6, 70);
                        break;
                    case 1:
                        encodedStrings[0] = DecryptErrorHelper.decodeChars("", (byte) 6, 67);
                        encodedStrings[1] = AlternateStringDecoder.decodeValue("", (byte) 6, 68);
                        encodedStrings[2] = FallbackStringDecoder.decodeText("", (byte) 6, 66);
                        break;
                    case 2:
                        encodedStrings[0] = ReserveStringDecoder.decodeValue("", (byte) 6, 68);
                        break;
                    case 4:
                        encodedStrings[0] = StringCipherF.decodeLiteral("", (byte) 6, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable failure) {
            // Any failure, including checked cipher exceptions, is rethrown unchanged through
            // sneakyThrow without declaring checked types.
            throw sneakyThrow(failure);
        }
    }

    // builds a cipher whose transformation and key algorithm names are resolved through call sites
    private static Cipher createCipher(int mode, byte[] aesKey, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // Both names are fetched through call sites on each call; once linked, the strings behind
        // them come from decryptedCache, so repeated ciphers skip the DES work.
        Cipher cipher = Cipher.getInstance(transformSite(transformId, transformKeyA ^ transformKeyB));
        SecretKeySpec keySpec = new SecretKeySpec(aesKey, algorithmSite(algorithmId, algorithmSeed));
        // A key or IV that the resolved transformation does not accept makes init throw
        // InvalidKeyException or InvalidAlgorithmParameterException to the caller.
        cipher.init(mode, keySpec, new IvParameterSpec(iv));
        return cipher;
    }

    /**
     * Encrypts data with a random IV and prefixes the IV to the ciphertext.
     *
     * @param data     plaintext to encrypt
     * @param aesKey   key bytes
     * @param ivLength number of random bytes to generate as IV
     * @return combined [iv | ciphertext]
     */
    public static byte[] encryptWithPrefix(byte[] data, byte[] aesKey, int ivLength) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException {
        // The IV length is the caller's ivLength and must be one the cipher accepts.
        byte[] iv = SecureStrings.randomBytes(ivLength);
        Cipher cipher = createCipher(encryptModeAlt, aesKey, iv);
        // getOutputSize is an upper bound, so the array holds the IV plus room for the ciphertext.
        // For example, a 16-byte IV and 20 bytes of input under a cipher padding to 16-byte blocks
        // give 16 + 32 = 48 bytes.
        byte[] result = new byte[iv.length + cipher.getOutputSize(data.length)];
        System.arraycopy(iv, headerSourceOffset, result, payloadOffset, iv.length);
        // Ciphertext is written straight after the IV, at offset iv.length, so no second copy is
        // needed.
        cipher.doFinal(data, inputOffset, data.length, result, iv.length);
        return result;
    }

    // decrypts the encoded string at the given index once and caches it;
    // the call site bootstrap looks this method up by its name
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Two XORs with fixed constants turn the caller's seed into the DES key material; the
        // second constant matches initEncodedStrings.
        seed ^= 32L;
        seed ^= 0x70d8345423d5dc31L;
        // Only the first call for an index does the cipher work; later calls return the stored
        // string.
        if (decryptedCache[index] == null) {
            Cipher c;
            byte[] k;
            SecretKeyFactory f;
            try {
                int i = 0;
                c = Cipher.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
                f = SecretKeyFactory.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
                k = new byte[8];
                for (k[i++] = (byte) (seed >>> 56); i < 8; i++) {
                    k[i] = (byte) (seed << i * 8 >>> 56);
                }
            } catch (Exception e) {
                // Setup failures become an unchecked RuntimeException with a decoded message,
                // unlike the key and cipher errors below, which are declared.
                throw new RuntimeException(DecryptErrorHelper.decodeValue("", (byte) 109, 68));
            }
            c.init(2, f.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded to ciphertext, decrypted and read as UTF-8; if
            // decryption throws, the slot stays null and the next call retries.
            decryptedCache[index] = new String(c.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Encrypts data with the given key and IV.
     */
    public static byte[] encryptData(byte[] data, byte[] aesKey, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Unlike encryptWithPrefix, the caller supplies and keeps the IV, and only the ciphertext
        // is returned.
        Cipher cipher = createCipher(encryptMode, aesKey, iv);
        return cipher.doFinal(data);
    }

    /**
     * Decrypts a combined [iv | ciphertext] blob.
     * The first {@code ivLength} bytes are treated as the IV.
     */
    public static byte[] decryptWithPrefix(byte[] data, byte[] aesKey, int ivLength) {
        try {
            byte[] iv = new byte[ivLength];
            // Copies the leading ivLength bytes as the IV; data shorter than ivLength makes
            // arraycopy throw, and that exception is rethrown unchanged below.
            System.arraycopy(data, sourceOffset, iv, targetOffset, iv.length);
            Cipher cipher = createCipher(decryptMode, aesKey, iv);
            // Decrypts only the bytes after the IV, which is the layout encryptWithPrefix
            // produces.
            return cipher.doFinal(data, iv.length, data.length - iv.length);
        } catch (Throwable failure) {
            // Checked cipher exceptions escape undeclared, so callers see the original exception
            // type even though the signature declares none.
            throw sneakyThrow(failure);
        }
    }

    // call site bootstrap: links a call site to the string decryptor
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // Resolves a static method of this class by name, with its type parsed from a decoded
            // descriptor string against this class's loader.
            MethodHandle target = caller.findStatic(StringCryptoHelper.class, new String(new byte[]{97}, java.nio.charset.StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherG.decodeLiteral("", (byte) 54, 70), StringCryptoHelper.class.getClassLoader()));
            // asType adapts the target to the requested site type, so the site methods'
            // invokeExact with (int, long) to String matches.
            return new MutableCallSite(target.asType(type));
        } catch (Exception failure) {
            // Lookup and type failures become a RuntimeException whose message includes the site
            // name and type, with the original kept as cause.
            throw new RuntimeException(MethodDescriptorDecoder.decodeLiteral("", (byte) 54, 70) + name + StringCipherF.decodeString("", (byte) 54, 65) + type.toString(), failure);
        }
    }

    /**
     * Decrypts data with the given key and IV.
     */
    public static byte[] decryptData(byte[] data, byte[] aesKey, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Counterpart of encryptData: the caller must pass the same key and IV that were used to
        // encrypt.
        Cipher cipher = createCipher(decryptModeAlt, aesKey, iv);
        return cipher.doFinal(data);
    }

    // rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates as is; the
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) t;
    }

    // links cell 0 on first use and invokes its call site
    private static String decryptStringSite(int p0, long p1) {
        // A null cell means no thread has linked this site yet.
        CallSiteLinkage l = CallSiteLinkage.cells.get(0);
        if (l == null) {
            try {
                // keep publishes with compareAndSet, so threads linking at the same time all
                // continue with whichever result was stored first.
                l = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                // A LinkageError is stored as well, so later calls rethrow the same error from
                // l.get() instead of linking again.
                l = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type, which site verified against
            // stringSiteType when linking.
            return (String) ((CallSite) l.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            // Throwables from the target pass through unchanged.
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Caches the bootstrap handle in cell 1 so all three sites share one lookup; a failure is
     * stored and rethrown by get on every call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage l = CallSiteLinkage.cells.get(1);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringCryptoHelper.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective exceptions are mapped to matching LinkageError subclasses by failure.
                l = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                l = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) l.get();
    }

    /**
     * Must match the bootstrap method's (Lookup, String, MethodType) to Object signature, or
     * findStatic fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] ps = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, ps);
    }

    /**
     * Type shared by cells 0, 2 and 3: an int index and a long seed, returning a String.
     */
    private static MethodType stringSiteType() {
        Class<?>[] ps = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, ps);
    }

    /**
     * Same linking pattern as decryptStringSite, kept in cell 2; createCipher uses the result as
     * the Cipher transformation name.
     */
    private static String transformSite(int p0, long p1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(2);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                l = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 3 version; createCipher uses its result as the key algorithm for SecretKeySpec.
     */
    private static String algorithmSite(int p0, long p1) {
        CallSiteLinkage l = CallSiteLinkage.cells.get(3);
        if (l == null) {
            try {
                l = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                l = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    // per-cell linkage result: the linked value or the error linking failed with
    private static final class CallSiteLinkage {
        /**
         * One slot per linkage: 0 for bootString's site, 1 for the bootstrap handle, 2 and 3 for
         * the transformation and algorithm sites.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first stored entry is kept; the return value is whatever occupies slot i, which
         * may be another thread's result.
         */
        static CallSiteLinkage keep(int i, Object v, LinkageError e) {
            cells.compareAndSet(i, null, new CallSiteLinkage(v, e));
            return cells.get(i);
        }

        Object get() {
            // A failed linkage rethrows its stored error on each access.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // Calls the bootstrap with (lookup, name, type) and then requires a CallSite whose
                // target type equals args[2]. Any other result raises ClassCastException or
                // WrongMethodTypeException, which is wrapped in BootstrapMethodError.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                // Errors pass through unwrapped; any other throwable is wrapped in
                // BootstrapMethodError.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first; its result
                // is then converted to the class in args[2] through an identity handle.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as is; otherwise the error subclass matching the
            // reflective exception is chosen, defaulting to IncompatibleClassChangeError, with the
            // cause attached.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) out = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) out = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) out = new NoSuchFieldError(e.getMessage());
            out.initCause(e.getCause() == null ? e : e.getCause());
            return out;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            // Same erased-cast rethrow as sneakyThrow, used by the site methods.
            throw (T) t;
        }
    }
}
