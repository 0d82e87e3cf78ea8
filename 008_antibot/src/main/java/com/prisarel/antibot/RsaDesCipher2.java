/*
 * Provides key parsing and cipher calls: X.509 public and PKCS#8 private keys are built through
 * KeyFactory, data is encrypted with a random prefix and decrypted with that prefix removed, and
 * single-shot Cipher calls run in modes taken from CryptoHelper3. Algorithm names and error
 * messages come from the linkedString helpers, which each invoke a lazily linked call site taking
 * an int index and a long seed; linking goes through linkedBootstrapHandle and the result is
 * cached per cell in CallSiteLinkage. Buffer sizes, offsets and modes are static fields of
 * CryptoHelper3, so the byte layout depends on them. A separate path decrypts Base64 strings with
 * a DES key derived from a 64-bit seed and caches the text in CryptoHelper3.stringCache.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class RsaDesCipher2
{
    private static long desSeed;
    private static long rsaTransformSeed;
    private static long errorSeedB;
    private static long errorSeedA;
    private static long publicKeyFactorySeed;
    private static int keyFactoryMask;
    private static long keyFactorySeedB;
    private static long keyFactorySeedA;
    private static int spareFlag;
    private static int spareIndex;
    private static int keyFactoryId;
    private static int minInputLength;
    private static int transformAlgorithmId;
    private static int randomPrefixOffset;
    private static int randomSourceOffset;
    private static int randomPrefixLength;
    private static int headerLength;
    private static int plaintextOffset;
    private static int errorMessageId;
    private static int rsaTransformId;
    private static long transformSeed;
    private static int encryptCipherMode;
    private static int ciphertextOffset;
    private static int errorFlag;
    private static int plaintextStart;
    private static int shortInputMessageId;
    private static long shortInputSeed;
    private static int secureRandom;
    private static int spareCounter;
    private static String[] encodedStrings;
    private static String[] decodedStrings;
    
    // Fills the encrypted string table; only the first branch runs because the loop bound stays 1
    private static void initStringTable() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        // The seed is stored in the shared CryptoHelper3 field before key derivation, so other
        // code reading stringKeySeed sees the same value this method used.
        CryptoHelper3.stringKeySeed = 5231616413437222725L;
        // The key material is the seed XORed with a fixed mask; decryptCachedString applies the
        // same mask after an extra XOR with 0x2C, so a seed there equal to stringKeySeed ^ 0x2C
        // yields this same key.
        final long n = CryptoHelper3.stringKeySeed ^ 0x63645E5AD1B7CB6EL;
        final Cipher instance = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        final SecretKeyFactory instance2 = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        // Splits the 64-bit value into eight bytes, most significant first: for 0x0102030405060708
        // the array becomes {1, 2, 3, 4, 5, 6, 7, 8}.
        final byte[] array = new byte[8];
        array[0] = (byte)(n >>> 56);
        for (int i = 1; i < 8; ++i) {
            // Shifting left by 8*i drops the i higher bytes, and the unsigned shift right by 56
            // keeps the next byte; for i = 1 with the value above this yields 0x02.
            array[i] = (byte)(n << i * 8 >>> 56);
        }
        // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, and DESKeySpec reads the
        // first eight bytes of the array as the key.
        instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
        for (int n2 = 1, j = 0; j < n2; ++j) {
            switch (j) {
                case 0: {
                    // Fills slots 0 to 6 of the shared encryptedStrings array, which
                    // decryptCachedString later Base64-decodes and decrypts by index.
                    CryptoHelper3.encryptedStrings[0] = Decoder10.A(new String("".getBytes(), StandardCharsets.UTF_8), (byte)99, 65);
                    CryptoHelper3.encryptedStrings[1] = Decoder14.C(new String("".getBytes(), StandardCharsets.UTF_8), (byte)99, 67);
                    CryptoHelper3.encryptedStrings[2] = ErrorStrings.B(new String("".getBytes(), StandardCharsets.UTF_8), (byte)99, 66);
                    CryptoHelper3.encryptedStrings[3] = CipherMessageDecoder.B(new String("".getBytes(), StandardCharsets.UTF_8), (byte)99, 66);
                    CryptoHelper3.encryptedStrings[4] = CountDecoder.B(new String("".getBytes(), StandardCharsets.UTF_8), (byte)99, 66);
                    CryptoHelper3.encryptedStrings[5] = ChainDecoder.C(new String("".getBytes(), StandardCharsets.UTF_8), (byte)99, 67);
                    CryptoHelper3.encryptedStrings[6] = DecryptorA.F(new String("".getBytes(), StandardCharsets.UTF_8), (byte)99, 70);
                    break;
                }
                case 1: {
                    CryptoHelper3.encryptedStrings[0] = CipherFailureFactory.A(new String("".getBytes(), StandardCharsets.UTF_8), (byte)99, 65);
                    CryptoHelper3.encryptedStrings[1] = Decoder3.D(new String("".getBytes(), StandardCharsets.UTF_8), (byte)99, 68);
                    CryptoHelper3.encryptedStrings[2] = CodeDecoder.C(new String("".getBytes(), StandardCharsets.UTF_8), (byte)99, 67);
                    CryptoHelper3.encryptedStrings[3] = Decoder10.A(new String("".getBytes(), StandardCharsets.UTF_8), (byte)99, 65);
                    CryptoHelper3.encryptedStrings[4] = ChainDecoder.B(new String("".getBytes(), StandardCharsets.UTF_8), (byte)99, 66);
                    CryptoHelper3.encryptedStrings[5] = CodeDecoder.F(new String("".getBytes(), StandardCharsets.UTF_8), (byte)99, 70);
                    CryptoHelper3.encryptedStrings[6] = ChatStrings.C(new String("".getBytes(), StandardCharsets.UTF_8), (byte)99, 67);
                    break;
                }
                // Case labels need not be in numeric order; the switch dispatches on the value of
                // j alone.
                case 4: {
                    CryptoHelper3.encryptedStrings[0] = ChatStrings.F(new String("".getBytes(), StandardCharsets.UTF_8), (byte)99, 70);
                    break;
                }
                case 2: {
                    CryptoHelper3.encryptedStrings[0] = Decoder4.E(new String("".getBytes(), StandardCharsets.UTF_8), (byte)99, 69);
                    break;
                }
                case 3: {}
            }
        }
    }
    
    // Decrypts the string at the given index with a DES key derived from the seed and caches it
    private static String decryptCachedString(final int n, final long n2) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        final long n3 = n2 ^ 0x2CL ^ 0x63645E5AD1B7CB6EL;
        // A null slot means the string has not been decrypted yet; once stored, later calls with
        // the same index return the cached text and skip all cipher work, whatever seed they pass.
        if (CryptoHelper3.stringCache[n] == null) {
            Cipher instance;
            SecretKeyFactory instance2;
            try {
                instance = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                instance2 = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception ex) {
                throw new RuntimeException(Decoder4.E(new String("".getBytes(), StandardCharsets.UTF_8), (byte)77, 69));
            }
            final byte[] array = new byte[8];
            // Same most-significant-first byte split as in initStringTable, so equal derived
            // values give equal DES keys.
            array[0] = (byte)(n3 >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte)(n3 << i * 8 >>> 56);
            }
            instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the bytes as UTF-8; wrong key
            // or corrupted data surfaces to the caller as BadPaddingException or
            // IllegalBlockSizeException, and the cache slot stays null.
            CryptoHelper3.stringCache[n] = new String(instance.doFinal(Base64.getDecoder().decode(CryptoHelper3.encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return CryptoHelper3.stringCache[n];
    }
    
    /**
     * The algorithm name comes from the call site in cell 5, using the index masked with
     * allBitsMask; the bytes must be an X.509 encoded public key, otherwise generatePublic throws
     * InvalidKeySpecException.
     */
    public static PublicKey parsePublicKey(final byte[] array) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance(linkedString4(CryptoHelper3.publicKeyAlgorithmIndex & CryptoHelper3.allBitsMask, CryptoHelper3.publicKeySeed)).generatePublic(new X509EncodedKeySpec(array));
    }
    
    /**
     * The algorithm name comes from the call site in cell 0 with a seed formed by XORing two
     * CryptoHelper3 fields; the bytes must be a PKCS#8 encoded private key.
     */
    public static PrivateKey parsePrivateKey(final byte[] array) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance(linkedString0(CryptoHelper3.keyAlgorithmIndex, CryptoHelper3.privateKeySeedA ^ CryptoHelper3.privateKeySeedB)).generatePrivate(new PKCS8EncodedKeySpec(array));
    }
    
    /**
     * Wraps padAndEncrypt so callers need not handle checked security exceptions; any
     * GeneralSecurityException is rethrown as a RuntimeException with a message from cell 6 and
     * the original kept as the cause.
     */
    public static byte[] encryptUnchecked(final byte[] array, final Key key) {
        try {
            return CryptoHelper3.padAndEncrypt(array, key);
        }
        catch (GeneralSecurityException ex) {
            throw new RuntimeException(linkedString5(CryptoHelper3.failureMessageIndex, CryptoHelper3.failureSeedA ^ CryptoHelper3.failureSeedB), ex);
        }
    }
    
    // Prepends random bytes to the data before encrypting it
    public static byte[] encryptPadded(final byte[] array, final Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The output buffer is the input length plus a fixed overhead; with a 20-byte input and an
        // overhead of 8 it holds 28 bytes before transform runs.
        final byte[] array2 = new byte[array.length + CryptoHelper3.paddingOverhead];
        final byte[] array3 = new byte[CryptoHelper3.randomPadLength];
        // A fresh prefix is drawn on each call, so encrypting the same input twice puts different
        // bytes in front of it.
        CryptoUtils.random.nextBytes(array3);
        // Both copies place data by CryptoHelper3 offsets; if an offset plus its length passes the
        // buffer end, System.arraycopy throws IndexOutOfBoundsException. decryptPadded assumes the
        // payload starts at payloadOffset, so the two layouts must agree.
        System.arraycopy(array3, CryptoHelper3.randomPadSourceOffset, array2, CryptoHelper3.randomPadDestOffset, array3.length);
        System.arraycopy(array, CryptoHelper3.dataSourceOffset, array2, CryptoHelper3.dataDestOffset, array.length);
        return CryptoHelper3.transform(array2, key);
    }
    
    // Decrypts the data and drops the random prefix
    public static byte[] decryptPadded(final byte[] array, final Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Short input is rejected before any cipher work; with a minimum of 16, a 10-byte array
        // throws IllegalArgumentException whose message ends in "10".
        if (array.length < CryptoHelper3.minCipherLength) {
            throw new IllegalArgumentException(linkedString1(CryptoHelper3.lengthErrorIndex, CryptoHelper3.lengthErrorSeed) + array.length);
        }
        final byte[] decrypt = CryptoHelper3.decrypt(array, key);
        // Keeps everything from payloadOffset to the end; if payloadOffset equals the decrypted
        // length the result is empty, and if it is larger copyOfRange throws.
        return Arrays.copyOfRange(decrypt, CryptoHelper3.payloadOffset, decrypt.length);
    }
    
    /**
     * Creates a new Cipher on each call with the name from cell 4 and the mode encryptTransformId;
     * no IV or parameters are passed to init, and the whole input is processed in one doFinal.
     */
    public static byte[] encryptSecondary(final byte[] array, final Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final Cipher instance = Cipher.getInstance(linkedString3(CryptoHelper3.secondaryAlgorithmIndex, CryptoHelper3.secondaryAlgorithmSeed));
        instance.init(CryptoHelper3.encryptTransformId, key);
        return instance.doFinal(array);
    }
    
    /**
     * Mirrors encryptSecondary but takes the name from cell 3 and the mode decryptTransformId; the
     * Cipher is not reused between calls.
     */
    public static byte[] applyCipher(final byte[] array, final Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        final Cipher instance = Cipher.getInstance(linkedString2(CryptoHelper3.cipherAlgorithmIndex, CryptoHelper3.cipherAlgorithmSeed));
        instance.init(CryptoHelper3.decryptTransformId, key);
        return instance.doFinal(array);
    }
    
    /**
     * Has the bootstrap signature (Lookup, String, MethodType) returning Object: it finds a static
     * method of CryptoHelper3 with a single-character name and a descriptor decoded at run time,
     * adapts it to the requested type with asType and wraps it in a MutableCallSite.
     */
    private static Object bootstrapCallSite(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(CryptoHelper3.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ConfigStrings.B(new String("".getBytes(), StandardCharsets.UTF_8), (byte)56, 66), CryptoHelper3.class.getClassLoader())).asType(type));
        }
        catch (Exception cause) {
            // The failure message includes the requested name and type, and the original exception
            // is kept as the cause.
            throw new RuntimeException(DescriptorDecoder.F(new String("".getBytes(), StandardCharsets.UTF_8), (byte)56, 70) + name + StringDecoder7.A(new String("".getBytes(), StandardCharsets.UTF_8), (byte)56, 65) + type.toString(), cause);
        }
    }
    
    /**
     * Serves applyCipher through cell 3. The first call links the site through
     * linkedBootstrapHandle; keep installs only the first entry, and a LinkageError is stored so
     * every later call rethrows it instead of retrying.
     */
    private static String linkedString2(final int cell, final long rsaTransformSeed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(linkedBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long) String; site has already
            // checked this against stringSiteType.
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(cell, rsaTransformSeed);
        }
        catch (final Throwable t) {
            // pass rethrows any Throwable unchanged, so checked exceptions from the target reach
            // the caller unwrapped.
            throw CallSiteLinkage.pass(t);
        }
    }
    
    /**
     * Resolves, once, the handle every string call site is built from: a static method of this
     * class with the bootstrapType signature. Reflective failures are turned into LinkageErrors by
     * failure, and get rethrows them, so each linkedString helper catches that error and stores it
     * in its own cell too.
     */
    private static MethodHandle linkedBootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(RsaDesCipher2.class, "", bootstrapType()), null);
            }
            catch (final ReflectiveOperationException failure) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            }
            catch (final LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }
    
    /**
     * Serves parsePublicKey through cell 5 with the same link-once, fail-permanently rules as
     * linkedString2.
     */
    private static String linkedString4(final int cell, final long rsaTransformSeed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(linkedBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(cell, rsaTransformSeed);
        }
        catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    /**
     * Matches bootstrapCallSite's signature: Lookup, String and MethodType in, Object out.
     */
    private static MethodType bootstrapType() {
        final Class[] array = { null, null, null };
        array[0] = MethodHandles.Lookup.class;
        array[1] = String.class;
        array[2] = MethodType.class;
        return MethodType.methodType(Object.class, array);
    }
    
    /**
     * Serves the failure message in encryptUnchecked through cell 6.
     */
    private static String linkedString5(final int cell, final long rsaTransformSeed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(linkedBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(cell, rsaTransformSeed);
        }
        catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    /**
     * The (int, long) String type every string call site must have; site compares the linked
     * target's type against it.
     */
    private static MethodType stringSiteType() {
        final Class[] array = { null, null };
        array[0] = Integer.TYPE;
        array[1] = Long.TYPE;
        return MethodType.methodType(String.class, array);
    }
    
    /**
     * Serves parsePrivateKey through cell 0.
     */
    private static String linkedString0(final int cell, final long rsaTransformSeed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkedBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(cell, rsaTransformSeed);
        }
        catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    /**
     * Serves encryptSecondary through cell 4.
     */
    private static String linkedString3(final int cell, final long rsaTransformSeed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(linkedBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(cell, rsaTransformSeed);
        }
        catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    /**
     * Serves the length error message in decryptPadded through cell 2.
     */
    private static String linkedString1(final int cell, final long rsaTransformSeed) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(linkedBootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(cell, rsaTransformSeed);
        }
        catch (final Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    // Lazily linked call sites and handles, one cell each; a linkage failure is stored and rethrown on use
    private static final class CallSiteLinkage
    {
        /**
         * Seven slots, one per linkage: cell 1 holds the bootstrap handle and cells 0 and 2 to 6
         * hold the string call sites.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        /**
         * Callers pass either a value or an error, so get either returns the value or throws.
         */
        final Object value;
        final LinkageError error;
        
        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static CallSiteLinkage keep(final int n, final Object o, final LinkageError ex) {
            // compareAndSet installs an entry only into an empty slot; re-reading the slot returns
            // whichever entry won, so concurrent first calls all end up using the same linkage.
            CallSiteLinkage.cells.compareAndSet(n, null, new CallSiteLinkage(o, ex));
            return CallSiteLinkage.cells.get(n);
        }
        
        Object get() {
            // A stored failure is thrown again on every use, so a cell that failed to link never
            // retries.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                // Runs the bootstrap handle with the lookup, name and type; a result that is not a
                // CallSite, or whose target type differs from array[2], is rejected.
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                // Requires a bootstrap handle with at least two parameters whose first is Lookup;
                // the result is passed through identity of the class in array[2], which checks
                // that it has that type.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static LinkageError failure(final ReflectiveOperationException ex) {
            // A LinkageError already present as the cause is returned as it is.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            // Chooses the error subtype from the exception kind: IllegalAccessException gives
            // IllegalAccessError, NoSuchMethodException gives NoSuchMethodError,
            // NoSuchFieldException gives NoSuchFieldError, and anything else
            // IncompatibleClassChangeError.
            IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                incompatibleClassChangeError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                incompatibleClassChangeError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                incompatibleClassChangeError = new NoSuchFieldError(ex.getMessage());
            }
            // The new error's cause is the exception's own cause when present, otherwise the
            // exception itself.
            incompatibleClassChangeError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return incompatibleClassChangeError;
        }
        
        /**
         * Never returns; the RuntimeException return type lets callers write "throw pass(t)" so
         * the compiler sees the branch end.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
        
        static {
            // Seven cells, covering indices 0 to 6 used by the helpers above.
            cells = new AtomicReferenceArray<CallSiteLinkage>(7);
        }
    }
}
