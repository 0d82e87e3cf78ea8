/*
 * Supplies symmetric encrypt and decrypt helpers built on javax.crypto, plus a lazily decoded
 * string cache whose entries name the cipher transformation and key algorithm. The static
 * initializer fills the size and mode fields, allocates the encoded and decoded tables, fills the
 * encoded table, then resolves one entry eagerly. Transformation and key-algorithm lookups go
 * through cached call sites whose target, bound by bootstrapCallSite, takes an int index and a
 * long key and returns a String. The target is expected to read stringTable and decodedCache, so
 * the initializer's order matters.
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

public class DesCipherHelper {
    private static long cipherSeed;
    /**
     * Encoded entries, one per index, that the string decoder decrypts; sized by tableSize (3) in
     * the static block.
     */
    private static String[] stringTable;
    private static final String decodedConstant;
    private static int decryptedCacheSize;
    /**
     * Memo of decrypted entries indexed like stringTable; a null slot means the entry has not been
     * decoded yet.
     */
    private static String[] decodedCache;
    private static int algorithmMask;
    private static int cipherModeA;
    private static int prefixDestOffset;
    private static int cacheSize;
    private static int cipherModeC;
    private static long algorithmSeedA;
    private static long keyMaterialA;
    private static int inputOffset;
    private static int cipherModeB;
    private static long algorithmSeedB;
    private static int cipherModeD;
    private static int prefixSrcOffset;
    private static int cellIndexA;
    private static int transformMaskB;
    private static int dstOffset;
    private static int srcOffset;
    private static int cellIndexB;
    private static long keyMaterialB;
    private static int tableSize;

    // Resolved by name ("a") from the call-site bootstrap method.
    private static String a(int idx, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Both XORs are applied on every call, so callers pass the key before this adjustment and
        // the same index always gets the same derived key.
        key ^= (long)112;
        key ^= 0x427b7b9ac86ffb20L;
        // Decodes at most once per slot; later calls return the cached String, and idx must be
        // below cacheSize (3) or the array access throws.
        if (decodedCache[idx] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                // Any failure to obtain the cipher or key factory surfaces as an unchecked
                // RuntimeException, so callers never see the checked lookup exceptions.
                throw new RuntimeException(ErrorStrings.decodeMessage("", (byte)35, 69));
            }
            byte[] keyData = new byte[8];
            // Splits the adjusted 64-bit key into 8 big-endian bytes: byte i is (key << 8i) >>>
            // 56, so 0x0102030405060708 gives {1,2,3,4,5,6,7,8}.
            keyData[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyData[i] = (byte)(key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, so equal encoded inputs
            // under equal keys always decode to the same text.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            // Entries are Base64 text that is decoded to bytes, decrypted, then read as UTF-8.
            decodedCache[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(stringTable[idx])), StandardCharsets.UTF_8);
        }
        return decodedCache[idx];
    }

    public static byte[] decryptWithModeA(byte[] ciphertext, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The mode comes from cipherModeA as set in the static block; the whole ciphertext goes
        // through one doFinal call.
        return DesCipherHelper.createCipher(cipherModeA, key, iv).doFinal(ciphertext);
    }

    /**
     * Expects the layout written by encryptPrefixed: the first prefixLen bytes are the IV and the
     * rest is ciphertext.
     */
    public static byte[] decryptPrefixed(byte[] ciphertext, byte[] key, int prefixLen) {
        try {
            byte[] iv = new byte[prefixLen];
            // srcOffset and dstOffset are both 0, so this copies the leading prefixLen bytes;
            // input shorter than prefixLen makes arraycopy throw.
            System.arraycopy(ciphertext, srcOffset, iv, dstOffset, iv.length);
            Cipher cipher = DesCipherHelper.createCipher(cipherModeD, key, iv);
            // cipherModeD works out to 2 (decrypt): 2^23 rotated right by 54 mod 32 = 22 bits
            // leaves 2^1.
            return cipher.doFinal(ciphertext, iv.length, ciphertext.length - iv.length);
        }
        catch (Throwable throwable) {
            // Rethrows the original exception, checked or not, without wrapping it.
            throw DesCipherHelper.sneakyThrow(throwable);
        }
    }

    private static Cipher createCipher(int mode, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // decryptedCacheSize & transformMaskB is 0 & -1 = 0, so the transformation is always
        // decoded entry 0 with keyMaterialA as its key.
        Cipher cipher = Cipher.getInstance(DesCipherHelper.cipherTransform(decryptedCacheSize & transformMaskB, keyMaterialA));
        // algorithmMask is 1 (32 rotated right by 229 mod 32 = 5 bits), so the SecretKeySpec
        // algorithm is decoded entry 1, keyed by algorithmSeedA ^ algorithmSeedB; every mode
        // shares this setup and differs only in mode and IV.
        cipher.init(mode, new SecretKeySpec(key, DesCipherHelper.keyAlgorithm(algorithmMask, algorithmSeedA ^ algorithmSeedB)), new IvParameterSpec(iv));
        return cipher;
    }

    /**
     * Matches bootstrapType: (Lookup, String, MethodType) returning Object, which is how
     * bootstrapHandle finds it.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            MethodHandle target = caller.findStatic(DesCipherHelper.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC.decodeDescriptor("", (byte)33, 66), DesCipherHelper.class.getClassLoader()));
            // asType adapts the found handle to the requested site type; createCallSite later
            // checks the adapted type equals siteType exactly.
            MutableCallSite cs = new MutableCallSite(target.asType(type));
            return cs;
        }
        catch (Exception exception) {
            // The message includes the requested name and type, and the original exception is kept
            // as the cause.
            throw new RuntimeException(CipherMessages.decodeMessage("", (byte)33, 68) + name + MessageBundleEight.decodeMessage("", (byte)33, 69) + type.toString(), exception);
        }
    }

    /**
     * Output is IV followed by ciphertext, the layout decryptPrefixed reads back with the same key
     * and prefixLen.
     */
    public static byte[] encryptPrefixed(byte[] plaintext, byte[] key, int prefixLen) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException {
        // A fresh IV per call, so encrypting the same plaintext twice gives different output.
        byte[] iv = EncryptedStrings.randomBytes(prefixLen);
        Cipher cipher = DesCipherHelper.createCipher(cipherModeB, key, iv);
        // With an 8-byte-block padded transformation, prefixLen 8 and 10 plaintext bytes,
        // getOutputSize gives 16 and the buffer is 24 bytes.
        byte[] output = new byte[iv.length + cipher.getOutputSize(plaintext.length)];
        System.arraycopy(iv, prefixSrcOffset, output, prefixDestOffset, iv.length);
        // inputOffset is 0, and the ciphertext is written starting right after the IV at index
        // iv.length.
        cipher.doFinal(plaintext, inputOffset, plaintext.length, output, iv.length);
        return output;
    }

    /**
     * Fills stringTable; it must run after the array is allocated and before anything decodes an
     * entry.
     */
    private static void initStringTable() {
        try {
            cipherSeed = -4124783846385985933L;
            long seed = cipherSeed ^ 0x427b7b9ac86ffb20L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory paramFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyData = new byte[8];
            keyData[0] = (byte)(seed >>> 56);
            for (int paramsSize = 1; paramsSize < 8; ++paramsSize) {
                keyData[paramsSize] = (byte)(seed << paramsSize * 8 >>> 56);
            }
            cipher.init(2, paramFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            // With a bound of one the loop makes a single pass, filling slots 0 to 2 of the
            // three-slot table.
            int paramsSize = 1;
            for (int paramsIdx = 0; paramsIdx < paramsSize; ++paramsIdx) {
                switch (paramsIdx) {
                    case 0: {
                        DesCipherHelper.stringTable[0] = StringDecoderC.decodeEntry("", (byte)41, 70);
                        DesCipherHelper.stringTable[1] = ErrorStrings.decodeEntry("", (byte)41, 68);
                        DesCipherHelper.stringTable[2] = CipherStringsD.decodeEntry("", (byte)41, 70);
                        break;
                    }
                    case 1: {
                        DesCipherHelper.stringTable[0] = ArrayTextDecoder.decodeEntry("", (byte)41, 68);
                        DesCipherHelper.stringTable[1] = CaptionText.decodeEntry("", (byte)41, 67);
                        DesCipherHelper.stringTable[2] = StringDecoderEta.decodeEntry("", (byte)41, 69);
                        break;
                    }
                    case 2: {
                        DesCipherHelper.stringTable[0] = StringDecoderC2.decodeEntry("", (byte)41, 70);
                        break;
                    }
                    case 4: {
                        DesCipherHelper.stringTable[0] = StringDecoderC.decodeAltEntry("", (byte)41, 69);
                    }
                }
            }
        }
        catch (Throwable throwable) {
            throw DesCipherHelper.sneakyThrow(throwable);
        }
    }

    public static byte[] decryptWithModeC(byte[] ciphertext, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // cipherModeC is 2 (decrypt): 16 rotated right by 227 mod 32 = 3 bits gives 2.
        return DesCipherHelper.createCipher(cipherModeC, key, iv).doFinal(ciphertext);
    }

    /**
     * The unchecked cast to T is erased, so any Throwable is thrown as is; the RuntimeException
     * return type only lets callers write throw, and the method never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Lazily links call-site cell 0 and invokes its target with (param, key); a failed link is
     * cached and rethrown on every later call.
     */
    private static String decodeConstant(int param, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(0, CallSiteCache.createCallSite(DesCipherHelper.bootstrapHandle(), MethodHandles.lookup(), "", DesCipherHelper.siteType()), null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.store(0, null, error);
            }
        }
        try {
            CallSite cs = (CallSite)cache.get();
            MethodHandle mh = cs.getTarget();
            // invokeExact needs the exact (int, long)String shape, which createCallSite has
            // already verified against siteType.
            return (String)mh.invokeExact(param, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.propagate(throwable);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by all three call sites, so the reflective lookup
     * happens at most once.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(1, MethodHandles.lookup().findStatic(DesCipherHelper.class, "", DesCipherHelper.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // ReflectiveOperationExceptions are turned into LinkageErrors so they can be
                // cached and rethrown like other link failures.
                cache = CallSiteCache.store(1, null, CallSiteCache.failure(reflectiveOperationException));
            }
            catch (LinkageError error) {
                cache = CallSiteCache.store(1, null, error);
            }
        }
        // Throws the cached LinkageError if the lookup failed.
        return (MethodHandle)cache.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] classes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classes);
    }

    private static MethodType siteType() {
        // The int index and long key taken by each call-site target.
        Class<?>[] classes = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classes);
    }

    /**
     * Same pattern as decodeConstant but on cell 2; it gives createCipher its transformation name.
     */
    private static String cipherTransform(int param, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(2, CallSiteCache.createCallSite(DesCipherHelper.bootstrapHandle(), MethodHandles.lookup(), "", DesCipherHelper.siteType()), null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.store(2, null, error);
            }
        }
        try {
            CallSite cs = (CallSite)cache.get();
            MethodHandle mh = cs.getTarget();
            return (String)mh.invokeExact(param, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.propagate(throwable);
        }
    }

    /**
     * Same pattern on cell 3; it gives createCipher its SecretKeySpec algorithm name.
     */
    private static String keyAlgorithm(int param, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(3, CallSiteCache.createCallSite(DesCipherHelper.bootstrapHandle(), MethodHandles.lookup(), "", DesCipherHelper.siteType()), null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.store(3, null, error);
            }
        }
        try {
            CallSite cs = (CallSite)cache.get();
            MethodHandle mh = cs.getTarget();
            return (String)mh.invokeExact(param, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.propagate(throwable);
        }
    }

    static {
        // Integer.reverse(Integer.MIN_VALUE) moves the single top bit to bit 0, giving mode 1
        // (Cipher.ENCRYPT_MODE).
        DesCipherHelper.cipherModeB = Integer.reverse(Integer.MIN_VALUE);
        DesCipherHelper.prefixSrcOffset = 0 >>> 245 | 0 << -245;
        DesCipherHelper.prefixDestOffset = Integer.reverse(0);
        DesCipherHelper.inputOffset = Integer.reverse(0);
        DesCipherHelper.srcOffset = Integer.reverse(0);
        DesCipherHelper.dstOffset = (0 >>> 78 | 0 << -78) & ~0;
        DesCipherHelper.cipherModeD = (8388608 >>> 54 | 8388608 << -54) & ~0;
        DesCipherHelper.cipherModeA = Integer.reverse(Integer.MIN_VALUE);
        DesCipherHelper.cipherModeC = (16 >>> 227 | 16 << -227) & ~0;
        DesCipherHelper.decryptedCacheSize = (0 >>> 12 | 0 << -12) & ~0;
        DesCipherHelper.transformMaskB = (-1 >>> 25 | -1 << -25) & ~0;
        DesCipherHelper.keyMaterialA = Long.reverse(-4581525073117346973L);
        DesCipherHelper.algorithmMask = (32 >>> 229 | 32 << -229) & ~0;
        DesCipherHelper.algorithmSeedA = Long.reverse(-3572718756586355869L);
        DesCipherHelper.algorithmSeedB = Long.reverse(1008806316530991104L);
        // Reversing 0xC0000000 sets only the low two bits, so cacheSize is 3.
        DesCipherHelper.cacheSize = Integer.reverse(-1073741824);
        // 0x18000000 rotated right by 123 mod 32 = 27 bits gives 3, matching cacheSize so both
        // tables index alike.
        DesCipherHelper.tableSize = (402653184 >>> 123 | 402653184 << -123) & ~0;
        // 2^27 rotated right by 26 gives 2; ANDed with cellIndexB (-1) the eager decode below uses
        // index 2.
        DesCipherHelper.cellIndexA = (134217728 >>> 26 | 134217728 << -26) & ~0;
        DesCipherHelper.cellIndexB = (-1 >>> 61 | -1 << -61) & ~0;
        DesCipherHelper.keyMaterialB = Long.reverse(-4581525073117346973L);
        // Both arrays must exist before initStringTable and the eager decode below, or they would
        // hit null arrays.
        DesCipherHelper.decodedCache = new String[DesCipherHelper.cacheSize];
        DesCipherHelper.stringTable = new String[DesCipherHelper.tableSize];
        DesCipherHelper.initStringTable();
        // Runs last because it needs the filled stringTable and the allocated decodedCache.
        decodedConstant = DesCipherHelper.decodeConstant(DesCipherHelper.cellIndexA & DesCipherHelper.cellIndexB, DesCipherHelper.keyMaterialB);
    }

    /**
     * Per-cell result of a one-time link: either a value or the LinkageError from linking, never
     * rebuilt once set.
     */
    private static final class CallSiteCache {
        /**
         * Four cells: 0 for decodeConstant, 1 for the bootstrap handle, 2 for cipherTransform, 3
         * for keyAlgorithm.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(4);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache store(int index, Object value, LinkageError error) {
            // compareAndSet lets only the first writer win; re-reading the cell makes racing
            // threads all use that winner's result.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                // A failed link is rethrown on each access instead of retried.
                throw this.error;
            }
            return this.value;
        }

        static Object createCallSite(MethodHandle bootstrap, Object ... staticArgs) {
            try {
                // staticArgs are (Lookup, name, MethodType), the same order as the bootstrap
                // method's parameters.
                Object bootstrapResult = bootstrap.invokeWithArguments(staticArgs);
                if (!(bootstrapResult instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite)bootstrapResult;
                MethodType adaptedType = callSite.getTarget().type();
                // staticArgs[2] is the requested site type; a target whose type differs is
                // rejected rather than used.
                if (!adaptedType.equals(staticArgs[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object createConstant(MethodHandle bootstrap, Object ... staticArgs) {
            try {
                // Only accepts a bootstrap whose first parameter is a Lookup and that takes at
                // least two arguments.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    // Passing the bootstrap's result through an identity handle of the class in
                    // staticArgs[2] converts it to that type, so a mismatched value fails and is
                    // wrapped below.
                    return MethodHandles.identity((Class<?>)staticArgs[2]).invoke(bootstrap.invokeWithArguments(staticArgs));
                }
                throw new BootstrapMethodError();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned directly instead of being wrapped
            // again.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            // Defaults to IncompatibleClassChangeError; the checks below swap in the error
            // matching the reflective exception's kind.
            LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(e.getMessage());
            }
            // Keeps the deepest available cause: the original cause, or the exception itself when
            // it has none.
            linkageError.initCause(e.getCause() == null ? e : e.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException propagate(Throwable throwable) throws T {
            // Rethrows without wrapping, like sneakyThrow, so the catch blocks above rethrow what
            // the call-site target threw.
            throw (T)throwable;
        }
    }
}
