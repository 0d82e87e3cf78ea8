/*
 * Stores string constants as Base64 text that is DES-decrypted on demand, and offers symmetric
 * encrypt and decrypt helpers built on javax.crypto. Static initialisation sets key halves and
 * slot numbers, allocates the string arrays, fills encodedStrings and then resolves RESOLVED_NAME.
 * Each string lookup goes through resolveName, resolveTransform or resolveAlgorithm. On first use
 * each one links a MutableCallSite through bootstrap, caches it in CallSiteLinker.cells and
 * invokes it with a slot and a key to reach the caching decoder a. The cipher helpers get their
 * transformation and key-algorithm names this way, so they depend on that initialisation having
 * completed.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class StringCipher {
    /**
     * Assigned inside initEncodedStrings, where it is XORed with a constant to form the DES key
     * bytes.
     */
    static long seedKey;

    /**
     * Each A/B pair is XORed at its use site to form the long key handed to the decoder; the
     * static block stores bit-reversed literals.
     */
    static long transformKeyA;
    static long transformKeyB;
    static long algorithmKeyA;
    static long algorithmKeyB;
    static long siteKeyA;
    static long siteKeyB;
    static
    {
        transformKeyA = java.lang.Long.reverse(2741922231934939503L);

        transformKeyB = Long.reverse(4755801206503243776L);

        algorithmKeyA = Long.reverse(2741922231934939503L);
        algorithmKeyB = Long.reverse(4755801206503243776L);

        siteKeyA = Long.reverse(2741922231934939503L);
        siteKeyB = Long.reverse(4755801206503243776L);
    }

    /**
     * Every offset below is computed from zero, and rotating or bit-reversing zero gives zero, so
     * the IV copies in encryptWithRandomIv and decryptWithEmbeddedIv start at index 0.
     */
    static int inputOffset;
    static int outputOffset;
    static int dataOffset;
    static int blockOffset;
    static {

        // (v >>> n) | (v << -n) rotates right by n mod 32, because an int shift uses only the low
        // five bits of its count; 152 acts as 24 and -152 acts as 8.
        inputOffset = (0 >>> 152) | (0 << -152);
        outputOffset = Integer.reverse(0);

        dataOffset = (0 >>> 37) | (0 << -37);
        blockOffset = (0 >>> 116) | (0 << -116);
        // bufferOffset and decryptKeySlot are assigned here but declared further down; this is
        // legal for static fields, and their declarations have no initializer that would overwrite
        // the values.
        bufferOffset = Integer.reverse(0);
        decryptKeySlot = (1024 >>> 233) | (1024 << -233);
    }

    static int bufferOffset;
    static int encryptSlot;
    static int decryptSlot;
    static int cipherSlot;
    static {

        // The same rule applies to siteIndex and encryptMode, which are declared after this block.
        siteIndex = (1024 >>> 105) | (1024 << -105);
        encryptMode = java.lang.Integer.reverse(java.lang.Integer.MIN_VALUE);

        // encryptSlot and decryptSlot are the cipherMode values that encrypt and decrypt pass
        // through createCipher to Cipher.init.
        encryptSlot = (4194304 >>> 54) | (4194304 << -54);
        decryptSlot = java.lang.Integer.reverse(1073741824);

        // Reversing zero gives zero, so resolveTransform asks the decoder for slot 0.
        cipherSlot = Integer.reverse(0);
    }

    static int keyAlgorithmSlot;
    static int cacheSize;
    static int encodedSize;
    static {

        keyAlgorithmSlot = java.lang.Integer.reverse(java.lang.Integer.MIN_VALUE);
        // These sizes are used by the array initializers of decodedStrings and encodedStrings, so
        // this block must stay above them; static initialisation runs in textual order, and a size
        // still at its default 0 would produce empty arrays.
        cacheSize = (201326592 >>> 90) | (201326592 << -90);
        encodedSize = (12288 >>> 236) | (12288 << -236);
    }

    static int siteIndex;
    static int encryptMode;
    static int decryptKeySlot;

    /**
     * decodedStrings caches plaintext per slot, with null meaning not yet decrypted;
     * encodedStrings holds the Base64 ciphertext for the same slot numbers.
     */
    static String[] decodedStrings = new String[cacheSize];
    static String[] encodedStrings = new String[encodedSize];

    static final String RESOLVED_NAME;

    static {
        // encodedStrings must be filled before resolveName makes a decode a slot, and
        // RESOLVED_NAME then stays fixed while the class is loaded.
        initEncodedStrings();
        RESOLVED_NAME = resolveName(siteIndex, siteKeyA ^ siteKeyB);
    }

    /**
     * Builds a DES decrypting cipher from seedKey and fills encodedStrings slot by slot. Any
     * Throwable is rethrown unchanged; during class initialisation a non-Error exception then
     * surfaces as ExceptionInInitializerError.
     */
    static void initEncodedStrings() {
        try {
            seedKey = -680505095988531100L;
            byte[] keyBytes;
            long x = seedKey;
            x = x ^ 0x3b5e176572ca3a4eL;
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            javax.crypto.SecretKeyFactory skf = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            keyBytes = new byte[8];
            // The long is split big-endian into eight bytes, so 0x0102030405060708L becomes the
            // bytes 01, 02, 03 and so on up to 08.
            keyBytes[0x0] = (byte) ((x >>> 56) & 0xFF);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((x << (i * 8)) >>> 56) ;
            }
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, skf.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)), new javax.crypto.spec.IvParameterSpec(new byte[8]));

            int records = 1;
            int recordIndex = 0;
            // Each recordIndex from 0 to records - 1 selects one case that writes into
            // encodedStrings; an index without a case writes nothing.
            while (recordIndex < records) {
                switch (recordIndex) {
                    case 0:
                        encodedStrings[0] = PayloadDecoder.decode("", (byte) 112, 65);
                        encodedStrings[1] = Decoder4.unscramble("", (byte) 112, 69);
                        encodedStrings[2] = DescriptorDecoder.decode("", (byte) 112, 65);

                        break;
                    case 1:
                        encodedStrings[0] = RecordDecoder.decrypt("", (byte) 112, 68);
                        encodedStrings[1] = DescriptorDecoder.decrypt("", (byte) 112, 68);
                        encodedStrings[2] = Encoder2.reveal("", (byte) 112, 70);

                        break;
                    case 2:
                        encodedStrings[0] = BlockDecoder.decipher("", (byte) 112, 66);

                        break;
                    case 4:
                        encodedStrings[0] = Encoder.decrypt("", (byte) 112, 68);

                        break;
                }
                ++recordIndex;
            }
        } catch (java.lang.Throwable ex) {
            throw rethrow(ex);
        }

    }

    /**
     * Runs a single doFinal with the caller's IV and the mode held in decryptSlot; the checked
     * crypto exceptions reach the caller.
     */
    public static byte[] decrypt(byte[] message, byte[] key, byte[] ivBytes) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return createCipher(decryptSlot, key, ivBytes).doFinal(message);
    }

    public static byte[] encrypt(byte[] message, byte[] key, byte[] ivBytes) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return createCipher(encryptSlot, key, ivBytes).doFinal(message);
    }

    /**
     * The output is the IV followed by the ciphertext. For example, a 16-byte IV with
     * getOutputSize 32 gives a 48-byte array, with the IV at 0-15 and the cipher output from 16.
     */
    public static byte[] encryptWithRandomIv(byte[] data, byte[] key, int ivLength) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException {
        byte[] iv = CryptoUtils.randomBytes(ivLength);
        Cipher cipher = createCipher(encryptMode, key, iv);
        // The array is sized by getOutputSize and returned as is, without being trimmed to the
        // count that doFinal reports.
        byte[] result = new byte[iv.length + cipher.getOutputSize(data.length)];
        System.arraycopy(iv, inputOffset, result, outputOffset, iv.length);
        cipher.doFinal(data, dataOffset, data.length, result, iv.length);
        return result;
    }

    /**
     * Reverses encryptWithRandomIv: the first ivLength bytes become the IV and the rest is
     * decrypted. A 48-byte input with ivLength 16 decrypts the 32 bytes from offset 16. Input
     * shorter than ivLength makes arraycopy throw, and every failure is rethrown unchecked.
     */
    public static byte[] decryptWithEmbeddedIv(byte[] data, byte[] key, int ivLength) {
        try {
            byte[] iv = new byte[ivLength];
            System.arraycopy(data, blockOffset, iv, bufferOffset, iv.length);
            return createCipher(decryptKeySlot, key, iv).doFinal(data, iv.length, data.length - iv.length);
        } catch (java.lang.Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * Each call builds a fresh Cipher, so no instance is shared between calls; both names come
     * from decoder slots, and a key length that doesn't fit the algorithm fails in init.
     */
    private static Cipher createCipher(int cipherMode, byte[] keyBytes, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(resolveTransform(cipherSlot, transformKeyA ^ transformKeyB));
        cipher.init(cipherMode, new SecretKeySpec(keyBytes, resolveAlgorithm(keyAlgorithmSlot, algorithmKeyA ^ algorithmKeyB)), new IvParameterSpec(iv));
        return cipher;
    }

    // Decrypts and caches the string of the given slot; the bootstrap looks this method up by its name "a".
    private static String a(int value0, long value1) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key is value1 XORed with 0x42 and then with the same constant used in
        // initEncodedStrings, so callers must pass the long that produces the key for that slot.
        long x = value1;
        x = x ^ 0x42L;
        x = x ^ 0x3b5e176572ca3a4eL;
        // Once a slot is cached, later calls return it and ignore value1; value0 must be a valid
        // index into both arrays.
        if (decodedStrings[value0] == null) {
            javax.crypto.Cipher cipher = null;
            javax.crypto.SecretKeyFactory skf = null;
            Exception exc = null;
            try {
                cipher = javax.crypto.Cipher.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
                skf = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            } catch (Exception e) {
                exc = e;
            }
            // If the cipher or key factory can't be obtained, a RuntimeException is thrown before
            // any key is built.
            if (exc != null)
                throw new RuntimeException(Decoder15.decipher("", (byte) 12, 66));
            byte[] keyBytes = new byte[8];
            keyBytes[0x0] = (byte) ((x >>> 56) & 0xFF);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((x << (i * 8)) >>> 56) ;
            }
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, skf.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
            // The slot's text is Base64-decoded, then decrypted and read as UTF-8; a null
            // encodedStrings slot fails in the Base64 decoder.
            decodedStrings[value0] = new String(cipher.doFinal(java.util.Base64.getDecoder().decode(encodedStrings[value0])), java.nio.charset.StandardCharsets.UTF_8);
        }
        return decodedStrings[value0];
    }

    // Bootstrap: links a call site to the string decoder of this class.
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The found handle is adapted with asType to the requested type, so the call site's target
        // has exactly the type site() checks. A failed lookup is wrapped with the site name and
        // type in its message.
        try {
            return new MutableCallSite(lookup.findStatic(StringCipher.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decrypt("", (byte) 86, 68),
                            StringCipher.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(Decoder4.unscramble("", (byte) 86, 69) + name
                    + MessageDecoder.unmask("", (byte) 86, 67) + type.toString(), e);
        }
    }

    /**
     * Type erasure makes the cast to T unchecked, so the original throwable, checked or not,
     * propagates unwrapped; the RuntimeException return type lets callers write throw rethrow(ex).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String resolveName(int stringIndex, long stringKey) {
        // Cell 0 holds the call site for names. A LinkageError is stored as well, so later calls
        // rethrow the same error without relinking.
        CallSiteLinker state = CallSiteLinker.cells.get(0);
        if (state == null)
            try {
                state = CallSiteLinker.keep(0, CallSiteLinker.site(StringCipher.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", StringCipher.siteType()), null);
            } catch (java.lang.LinkageError error) {
                state = CallSiteLinker.keep(0, null, error);
            }
        try {
            // invokeExact needs the exact (int,long)String type, which the int and long arguments
            // and the String cast supply; any change to them throws WrongMethodTypeException.
            return (String) ((java.lang.invoke.CallSite) state.get()).getTarget().invokeExact(stringIndex, stringKey);

        } catch (java.lang.Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle that all three call sites share; reflective failures
        // are turned into LinkageErrors by failure.
        CallSiteLinker state = CallSiteLinker.cells.get(1);
        if (state == null)
            try {
                state = CallSiteLinker.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(StringCipher.class, "", StringCipher.bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException error) {
                state = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (java.lang.LinkageError error) {
                state = CallSiteLinker.keep(1, null, error);
            }
        return (java.lang.invoke.MethodHandle) state.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        // Must match bootstrap's (Lookup, String, MethodType) parameters and Object return, or
        // findStatic cannot find it.
        Class<?>[] params = new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(Object.class, params);
    }

    private static java.lang.invoke.MethodType siteType() {
        // int,long descriptor required by callers of this site
        Class<?>[] params = new Class<?>[]{int.class, long.class};
        return java.lang.invoke.MethodType.methodType(String.class, params);
    }

    private static String resolveTransform(int transformSlot, long transformKey) {
        // Follows the same link-once pattern as resolveName, using cell 2 for the transformation
        // name.
        CallSiteLinker state = CallSiteLinker.cells.get(2);
        if (state == null)
            try {
                state = CallSiteLinker.keep(2, CallSiteLinker.site(StringCipher.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", StringCipher.siteType()), null);
            } catch (java.lang.LinkageError error) {
                state = CallSiteLinker.keep(2, null, error);
            }
        try {
            return (String) ((java.lang.invoke.CallSite) state.get()).getTarget().invokeExact(transformSlot, transformKey);

        } catch (java.lang.Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String resolveAlgorithm(int algorithmSlot, long algorithmKey) {
        // Uses cell 3 for the key-algorithm name and otherwise links and invokes like resolveName.
        CallSiteLinker state = CallSiteLinker.cells.get(3);
        if (state == null)
            try {
                state = CallSiteLinker.keep(3, CallSiteLinker.site(StringCipher.bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", StringCipher.siteType()), null);
            } catch (java.lang.LinkageError error) {
                state = CallSiteLinker.keep(3, null, error);
            }
        try {
            return (String) ((java.lang.invoke.CallSite) state.get()).getTarget().invokeExact(algorithmSlot, algorithmKey);

        } catch (java.lang.Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * An immutable record holding either a linked value or the LinkageError that linking raised.
     */
    private final static class CallSiteLinker {

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object v, LinkageError e) {
            value = v;
            error = e;
        }

        static CallSiteLinker keep(int key, Object callSite, LinkageError failure) {
            // compareAndSet lets only the first store win, and reading the cell back gives racing
            // threads that same record.
            cells.compareAndSet(key, null, new CallSiteLinker(callSite, failure));
            return cells.get(key);
        }

        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle bsm, Object... staticArgs) {
            try {
                // staticArgs is (lookup, name, type), so staticArgs[2] is the expected site type.
                Object linked = bsm.invokeWithArguments(staticArgs);
                if (!(linked instanceof CallSite))
                    throw new ClassCastException();
                // The target's type must equal the requested type exactly, or linking fails here
                // instead of at invokeExact.
                if (!(((CallSite) linked).getTarget().type().equals(staticArgs[2]))) throw new WrongMethodTypeException();
                return linked;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bsm, Object... staticArgs) {
            try {
                // The handle must take at least two parameters with a Lookup first; the result is
                // then passed through identity of the class in staticArgs[2], which casts it to
                // that class.
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) staticArgs[2]).invoke(bsm.invokeWithArguments(staticArgs));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError that is already the cause is returned directly. Otherwise the
            // exception is mapped to its error counterpart, with IncompatibleClassChangeError as
            // the fallback; the three instanceof checks cover disjoint types.
            if (cause.getCause() instanceof LinkageError)
                return (LinkageError) cause.getCause();
            LinkageError protocol = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException)
                protocol = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException)
                protocol = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException)
                protocol = new NoSuchFieldError(cause.getMessage());
            // The inner cause is attached if there is one, otherwise the reflective exception
            // itself.
            protocol.initCause(cause.getCause() != null ? cause.getCause() : cause);
            return protocol;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

        /**
         * There are four cells: 0 for the name site, 1 for the bootstrap handle, 2 for the
         * transformation site and 3 for the key-algorithm site.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(4);
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decode(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decodeLiteral(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String restore(String text, int key, int mode) {
        return text;
    }
}
