/*
 * Encrypts and decrypts byte payloads with a Cipher whose transformation is read from a private
 * string table, putting four random bytes in front of each plaintext before encryption and
 * removing them after decryption. Keys come from X.509 or PKCS#8 encoded bytes, and one shared
 * public key is read from a resource by loadPublicKey and reused by the methods that take no key
 * argument. Algorithm names, the resource path and error messages are not literals: each comes
 * from a private accessor that links a MutableCallSite once, through a cached bootstrap handle,
 * and passes its own index into an eight-entry table of Base64 strings. a() decrypts an entry on
 * first use and caches the text, and the static initializer fills the table before any accessor
 * can run.
 */
package com.prisarel.antibot;

import java.io.IOException;
import java.io.InputStream;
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
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class RsaPayloadCipher {

    // Layout of a padded payload: random prefix followed by the data.
    private static final int paddedLength = 4;
    /**
     * Size of the random prefix; paddedLength, dataDestOffset and outputOffset must all stay equal
     * to it, or decryptPayload would keep random bytes or cut off real data.
     */
    private static final int randomLength = 4;
    private static final int randomSrcOffset = 0;
    private static final int randomDestOffset = 0;
    private static final int dataSrcOffset = 0;
    /**
     * Data starts right after the random prefix, so for a 3-byte input the padded buffer holds
     * random bytes at 0 to 3 and the data at 4 to 6.
     */
    private static final int dataDestOffset = 4;
    /**
     * decryptPayload drops this many leading bytes, which undoes the prefix added by
     * encryptPadded.
     */
    private static final int outputOffset = 4;

    /**
     * One shared generator supplies the random prefix for every encryptPadded call.
     */
    private static final SecureRandom secureRandom = new SecureRandom();
    /**
     * Assigned only by loadPublicKey; encryptWithPublicKey, decryptWithPublicKey and
     * decodeBase64WithPublicKey read it as is, so loadPublicKey has to run before them.
     */
    private static PublicKey publicKey;

    private static long stringSeed;
    /**
     * Cache of decrypted table entries, indexed like encodedStrings; a null slot means that entry
     * has not been decrypted yet.
     */
    private static final String[] decodedStrings = new String[8];
    /**
     * Base64 ciphertexts filled by initStringTable; each accessor owns one index from 0 to 7.
     */
    private static final String[] encodedStrings = new String[8];

    static {
        // Fills encodedStrings during class initialization, so the table is ready before any
        // accessor calls a().
        initStringTable();
    }

    // Looked up by name from bootstrap(); decrypts one string table entry and caches it.
    private static String a(int index, long token) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key below is built from this seed, so a different token gives a different key
        // and a different decrypted string.
        long seed = token ^ 0x72L ^ 0xa75a86ac8e1041b7L;
        // Only the first call for an index decrypts; later calls return the cached string whatever
        // token they pass.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception error) {
                throw new RuntimeException(StringPool.decipher("", (byte) 83, 70));
            }
            byte[] key = new byte[8];
            // Key bytes are the seed in big-endian order: a seed of 0x0102030405060708 gives key
            // bytes 01, 02, 03, 04, 05, 06, 07, 08.
            key[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; ++i) {
                // Shifting left by 8 times i and then right by 56 isolates byte i counted from the
                // most significant end.
                key[i] = (byte) (seed << i * 8 >>> 56);
            }
            // The IV is eight zero bytes, so the same key and ciphertext always decrypt to the
            // same text.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted, and read as UTF-8 before it is cached.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    public static byte[] encryptBytes(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The transformation name comes from table entry 5 through encryptTransformation.
        Cipher cipher = Cipher.getInstance(encryptTransformation(5, Long.reverse(6788613476574233384L) ^ Long.reverse(5620492334958379008L)));
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    public static PublicKey parsePublicKey(byte[] data) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Parses X.509-encoded public key bytes with the algorithm named by table entry 2.
        return KeyFactory.getInstance(publicKeyAlgorithm(2, Long.reverse(1168121141615854376L))).generatePublic(new X509EncodedKeySpec(data));
    }

    public static byte[] decryptWithPublicKey(byte[] data) {
        return decrypt(data, publicKey);
    }

    public static PrivateKey parsePrivateKey(byte[] data) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // Parses PKCS#8-encoded private key bytes with the algorithm named by table entry 3.
        return KeyFactory.getInstance(privateKeyAlgorithm(3, Long.reverse(1168121141615854376L))).generatePrivate(new PKCS8EncodedKeySpec(data));
    }

    public static String decryptToString(byte[] data) {
        return encryptToBase64(data, publicKey);
    }

    /**
     * Unchecked counterpart of decryptPayload: any GeneralSecurityException is wrapped in a
     * RuntimeException whose message comes from table entry 6.
     */
    public static byte[] decrypt(byte[] data, Key key) {
        try {
            return decryptPayload(data, key);
        } catch (GeneralSecurityException error) {
            throw new RuntimeException(decryptFailureMessage(6, Long.reverse(1168121141615854376L)), error);
        }
    }

    public static byte[] encryptPadded(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The buffer is four bytes longer than the input; an empty input still gets a 4-byte block
        // of random bytes alone.
        byte[] padded = new byte[data.length + paddedLength];
        byte[] randomBytes = new byte[randomLength];
        // A fresh random prefix on each call means that encrypting the same data twice gives the
        // cipher different inputs.
        secureRandom.nextBytes(randomBytes);
        System.arraycopy(randomBytes, randomSrcOffset, padded, randomDestOffset, randomBytes.length);
        System.arraycopy(data, dataSrcOffset, padded, dataDestOffset, data.length);
        return encryptBytes(padded, key);
    }

    /**
     * Builds a MutableCallSite whose target is a static method of this class, adapted with asType
     * to the requested type; any lookup or type failure becomes a RuntimeException that names the
     * site and its type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup
                    .findStatic(RsaPayloadCipher.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(TextPool.decipher("", (byte) 29, 70), RsaPayloadCipher.class.getClassLoader()))
                    .asType(type));
        } catch (Exception error) {
            throw new RuntimeException(MessagePool.unmask("", (byte) 29, 66) + name + LabelPool.decipher("", (byte) 29, 70) + type.toString(), error);
        }
    }

    public static byte[] decryptBase64(String base64, Key key) {
        // The basic Base64 decoder throws IllegalArgumentException on malformed input before any
        // decryption is tried.
        return decrypt(Base64.getDecoder().decode(base64), key);
    }

    public static byte[] decryptPayload(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The decrypted bytes must number at least outputOffset: for a 6-byte plaintext of four
        // random bytes and "hi", copyOfRange(4, 6) returns "hi", while a plaintext shorter than 4
        // bytes makes copyOfRange throw.
        byte[] decrypted = processCipher(data, key);
        return Arrays.copyOfRange(decrypted, outputOffset, decrypted.length);
    }

    public static PublicKey loadPublicKey() {
        // Reads the resource only while no key is cached; if parsing fails, publicKey stays null
        // and the next call tries again.
        if (publicKey == null) {
            try {
                // The resource path comes from table entry 0.
                InputStream inputStream = ResourceUtil.openResource(publicKeyResource(0, Long.reverse(6788613476574233384L) ^ Long.reverse(5620492334958379008L)));
                try {
                    publicKey = parsePublicKey(ResourceUtil.readAllBytes(inputStream));
                } catch (Throwable throwable) {
                    // The singletonList wrapper only tests inputStream for null; the stream is
                    // closed before the parse failure is rethrown.
                    if (Collections.singletonList(inputStream).get(0) != null) {
                        inputStream.close();
                    }
                    throw throwable;
                }
                // Success path: the stream is closed only after the key has been parsed and
                // stored.
                if (Collections.singletonList(inputStream).get(0) != null) {
                    inputStream.close();
                }
            } catch (GeneralSecurityException | IOException error) {
                // IO and key-spec failures become an unchecked exception whose message comes from
                // table entry 1.
                throw new RuntimeException(keyLoadFailureMessage(1, Long.reverse(1168121141615854376L)), error);
            }
        }
        return publicKey;
    }

    public static String encryptToBase64(byte[] data, Key key) {
        // Output is the standard Base64 text of the padded ciphertext.
        return Base64.getEncoder().encodeToString(encryptPayload(data, key));
    }

    public static byte[] encryptWithPublicKey(byte[] data) {
        return encryptPayload(data, publicKey);
    }

    public static byte[] decodeBase64WithPublicKey(String base64) {
        return decryptBase64(base64, publicKey);
    }

    /**
     * Unchecked counterpart of encryptPadded; security failures are wrapped with the message from
     * table entry 4.
     */
    public static byte[] encryptPayload(byte[] data, Key key) {
        try {
            return encryptPadded(data, key);
        } catch (GeneralSecurityException error) {
            throw new RuntimeException(encryptFailureMessage(4, Long.reverse(1168121141615854376L)), error);
        }
    }

    private static void initStringTable() {
        try {
            // Fixed seed for the table cipher set up below; the entries stored here stay Base64
            // ciphertext, and each one is decrypted only later by a().
            stringSeed = 1495411829327768698L;
            long seed = stringSeed ^ 0xa75a86ac8e1041b7L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; ++i) {
                key[i] = (byte) (seed << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // With counter at 1 the loop body runs once, for i = 0, and that pass fills all eight
            // entries.
            int counter = 1;
            for (int i = 0; i < counter; ++i) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = TextPool.decode("", (byte) 46, 65);
                        encodedStrings[1] = CharPool.unmask("", (byte) 46, 66);
                        encodedStrings[2] = WordPool.decipher("", (byte) 46, 70);
                        encodedStrings[3] = PhrasePool.restore("", (byte) 46, 68);
                        encodedStrings[4] = StringPool.decode("", (byte) 46, 65);
                        encodedStrings[5] = PhrasePool.decipher("", (byte) 46, 70);
                        encodedStrings[6] = SymbolPool.unmask("", (byte) 46, 66);
                        encodedStrings[7] = TokenPool.unscramble("", (byte) 46, 67);
                        break;
                    case 1:
                        encodedStrings[0] = EntryPool.decode("", (byte) 46, 65);
                        encodedStrings[1] = RecordPool.decipher("", (byte) 46, 70);
                        encodedStrings[2] = TokenPool.restore("", (byte) 46, 68);
                        encodedStrings[3] = SnippetPool.unscramble("", (byte) 46, 67);
                        encodedStrings[4] = FragmentPool.restore("", (byte) 46, 68);
                        encodedStrings[5] = PiecePool.unmask("", (byte) 46, 66);
                        encodedStrings[6] = ChunkPool.unmask("", (byte) 46, 66);
                        encodedStrings[7] = LabelPool.reveal("", (byte) 46, 69);
                        break;
                    case 2:
                        encodedStrings[0] = RecordPool.decode("", (byte) 46, 65);
                        break;
                    case 4:
                        encodedStrings[0] = SnippetPool.unscramble("", (byte) 46, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Passes any failure on unchanged, including checked exceptions, from inside the
            // static initializer.
            throw rethrow(throwable);
        }
    }

    public static byte[] processCipher(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Decryption transformation comes from table entry 7 through decryptTransformation.
        Cipher cipher = Cipher.getInstance(decryptTransformation(7, Long.reverse(1168121141615854376L)));
        cipher.init(Cipher.DECRYPT_MODE, key);
        return cipher.doFinal(data);
    }

    /**
     * The cast to T is unchecked, so a checked Throwable leaves without being wrapped; the
     * RuntimeException return type only lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each accessor links its call site once through bootstrap() and returns the decrypted string.
    private static String encryptTransformation(int index, long token) {
        // Cell 0 caches this accessor's linked call site, so bootstrapping happens on the first
        // call only.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                // A linkage failure is stored in the cell and thrown again by get() on every later
                // call instead of being retried.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types to match siteType exactly (int and long in,
            // String out); changing the cast or the argument types would throw
            // WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, token);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 1 caches the bootstrap method handle that all eight accessors pass to site().
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(RsaPayloadCipher.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup errors are turned into the matching LinkageError before being
                // cached, so callers only ever see Errors.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the signature of bootstrap(): a Lookup, a name and a MethodType in, an Object out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Type every accessor's call site must have; site() checks the bootstrapped target against it.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String publicKeyAlgorithm(int index, long token) {
        // Same pattern as encryptTransformation, using cell 2.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, token);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    private static String privateKeyAlgorithm(int index, long token) {
        // Same pattern, using cell 3.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, token);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    private static String decryptFailureMessage(int index, long token) {
        // Same pattern, using cell 4.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, token);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    private static String publicKeyResource(int index, long token) {
        // Same pattern, using cell 5.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, token);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    private static String keyLoadFailureMessage(int index, long token) {
        // Same pattern, using cell 6.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, token);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    private static String encryptFailureMessage(int index, long token) {
        // Same pattern, using cell 7.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, token);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    private static String decryptTransformation(int index, long token) {
        // Same pattern, using cell 8, the last of the nine cells.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, token);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    // One cell per call site, holding either the linked value or the linkage error.
    private static final class CallSiteLinkage {
        /**
         * Nine cells: 0 and 2 to 8 hold one call site per accessor, and 1 holds the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(9);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps whichever value was stored first, so when threads race they all end
         * up reading the same cell contents.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Holds either a value or an error, never both in the shown callers; a stored error is
         * thrown on every access.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args are the lookup, name and type; the result must be a CallSite whose target
                // type equals args[2], the requested type.
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return callSite;
                }
            } catch (Error err) {
                // Errors pass through unchanged, and any other throwable is wrapped in
                // BootstrapMethodError.
                throw err;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Accepts only a bootstrap with at least two parameters whose first is a Lookup;
                // the result is passed through an identity handle for the class in args[2], which
                // checks it against that type.
                if (!(bootstrap.type().parameterCount() < 2) && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error err) {
                throw err;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // A LinkageError cause is returned as is; otherwise the exception type picks the
            // Error: IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or
            // IncompatibleClassChangeError for anything else.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            } else {
                LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    err = new IllegalAccessError(ex.getMessage());
                }

                if (ex instanceof NoSuchMethodException) {
                    err = new NoSuchMethodError(ex.getMessage());
                }

                if (ex instanceof NoSuchFieldException) {
                    err = new NoSuchFieldError(ex.getMessage());
                }

                // The new Error's cause is the original cause when there is one, otherwise the
                // reflective exception itself.
                err.initCause(ex.getCause() == null ? ex : ex.getCause());
                return (LinkageError) err;
            }
        }

        /**
         * Same unchecked rethrow as rethrow(), letting accessors throw whatever the call-site
         * target threw without wrapping it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }
    }
}
