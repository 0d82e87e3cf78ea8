/*
 * Encrypts and decrypts byte arrays with a key-based Cipher: encryptPadded puts random bytes from
 * one shared SecureRandom in front of the data before encryptWithKey, and decryptAndTrim strips
 * that prefix again after decryptRaw. The checked and Base64 methods wrap these two and turn
 * GeneralSecurityException into RuntimeException. The KeyFactory and Cipher names, the resource
 * path and the error messages are eight encrypted strings. The static initializer loads them, and
 * linkString0 to linkString7 fetch them by index through call sites built once and kept in
 * CallSiteLinkage.cells. The static publicKey is set only by getPublicKey, so the helpers that use
 * it need that call first.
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

public class RsaDesCipher {

    private static long resourcePathSeed;
    /**
     * Holds Base64 ciphertext filled by loadStrings; method a decrypts one slot on demand and
     * keeps the plain text in decodedStrings, so each slot is decrypted at most once per
     * successful call.
     */
    private static String[] encodedStrings;
    private static String[] decodedStrings;
    /**
     * Shared by every encryptPadded call; it is assigned after loadStrings, so nothing in
     * loadStrings may reach encryptPadded.
     */
    private static final SecureRandom secureRandom;
    private static int streamClose;
    private static long keyFactorySeed;
    private static long messageSeedD;
    private static long cipherSeedA;
    private static int encryptPadLength;
    private static int randomPadLength;
    private static long publicKeyErrorSeed;
    private static int encryptMode;
    private static int streamOffset;
    private static long messageSeedA;
    private static long cipherSeedD;
    private static long desSeed;
    private static PublicKey publicKey;
    private static int decryptMode;
    private static int padDestOffset;
    private static int randomSrcOffset;
    private static int streamIndex;
    private static int keyModeIndex;
    private static long cipherSeedC;
    private static long keySeedA;
    private static long pathSeedA;
    private static long cipherSeedB;
    private static int encryptErrorIndex;
    private static long cipherSeedE;
    private static int cipherModeSeed;
    private static int keyFactorySeedB;
    private static int decryptModeIndex;
    private static int errorIndex;
    private static int pathIndex = Integer.reverse(0);
    private static int unpadOffset;
    private static int keyFactoryIndex;
    private static long messageSeedB;
    private static int stringCount;
    private static int padSrcLength;
    private static int padSrcOffset;
    private static int decodedCount;
    private static long messageSeedC;

    // Constants are stored as bit-reversed or rotated values
    static {
        // Each pair of long seeds is combined by XOR where a string is fetched, and the result
        // becomes the key seed that method a mixes further.
        pathSeedA = Long.reverse(8728521898086475188L);
        resourcePathSeed = Long.reverse(-6196953087261802496L);
        streamIndex = Integer.reverse(0);
        // Rotating 0 by any amount gives 0, so streamClose is 0, a valid index into a one-element
        // list.
        streamClose = (0 >>> 183 | 0 << ~183 + 1) & ~0;
        streamOffset = 268435456 >>> 220 | 268435456 << -220;
        publicKeyErrorSeed = Long.reverse(-3233038712209562188L);
        keyFactoryIndex = 268435456 >>> 27 | 268435456 << -27;
        keyFactorySeed = Long.reverse(8728521898086475188L);
        keySeedA = Long.reverse(-6196953087261802496L);
        keyFactorySeedB = 24576 >>> 13 | 24576 << -13;
        messageSeedC = Long.reverse(8728521898086475188L);
        messageSeedD = Long.reverse(-6196953087261802496L);
        encryptErrorIndex = Integer.reverse(536870912);
        messageSeedA = Long.reverse(8728521898086475188L);
        messageSeedB = Long.reverse(-6196953087261802496L);
        // Reversing the single set bit 29 moves it to bit 2, so encryptPadLength is 4 extra bytes
        // per message.
        encryptPadLength = Integer.reverse(536870912);
        // Shifts use the count mod 32: 203 mod 32 is 11, 8192 >>> 11 is 4, and 8192 << 21
        // overflows to 0, so 4 random bytes are drawn, matching encryptPadLength.
        randomPadLength = 8192 >>> 203 | 8192 << -203;
        randomSrcOffset = (0 >>> 62 | 0 << -62) & ~0;
        padDestOffset = Integer.reverse(0);
        padSrcOffset = (0 >>> 204 | 0 << -204) & ~0;
        // 4194304 is 2^22; 52 mod 32 is 20, so 2^22 >>> 20 is 4 and the left shift by 12 overflows
        // to 0; the data is therefore copied to offset 4, just after the random prefix.
        padSrcLength = 4194304 >>> 52 | 4194304 << -52;
        keyModeIndex = Integer.reverse(-1610612736);
        cipherSeedB = Long.reverse(8728521898086475188L);
        cipherSeedD = Long.reverse(-6196953087261802496L);
        // 2^30 >>> 30 is 1 and the left shift by 2 overflows to 0, so encryptMode is 1, the value
        // of Cipher.ENCRYPT_MODE.
        encryptMode = (1073741824 >>> 30 | 1073741824 << -30) & ~0;
        errorIndex = 48 >>> 163 | 48 << ~163 + 1;
        cipherSeedA = Long.reverse(8728521898086475188L);
        cipherSeedE = Long.reverse(-6196953087261802496L);
        // 238 mod 32 is 14, so 65536 >>> 14 is 4 and the other shift overflows to 0;
        // decryptAndTrim thus drops exactly the 4 prefix bytes encryptPadded adds.
        unpadOffset = (65536 >>> 238 | 65536 << -238) & ~0;
        cipherModeSeed = (448 >>> 70 | 448 << -70) & ~0;
        decryptModeIndex = Integer.reverse(-1);
        cipherSeedC = Long.reverse(-3233038712209562188L);
        // 2^30 >>> 29 is 2 and the left shift overflows, giving 2, the value of
        // Cipher.DECRYPT_MODE.
        decryptMode = 1073741824 >>> 29 | 1073741824 << -29;
        // decodedCount is 2^28 reversed, which is 8, and stringCount is 2 << 2, also 8;
        // linkString0 to linkString7 ask for indices 4, 2, 7, 6, 0, 1, 5 and 3, so each slot is
        // used by exactly one of them.
        decodedCount = Integer.reverse(268435456);
        stringCount = 2 >>> 62 | 2 << -62;
        // Both arrays must exist before loadStrings writes into encodedStrings.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[stringCount];
        loadStrings();
        secureRandom = new SecureRandom();
    }

    // Binds a call site to the string decryption method named "a"
    private static Object bootstrapCallSite(java.lang.invoke.MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // Looks up a static method on this class whose descriptor comes from an encrypted
            // string, then adapts it to the type the call site asks for.
            Class<?> implementationClass = RsaDesCipher.class;
            MethodHandle handle =
                    caller.findStatic(
                            implementationClass,
                            new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    StringDecoderEta.B("", (byte) 11, 66), implementationClass.getClassLoader()));

            // asType makes the target type equal the requested type, which CallSiteLinkage.site
            // checks before it accepts the site.
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the requested name and type.
            throw new RuntimeException(EncodedTextN.B("", (byte) 11, 66) + name + StringDecrypterC.F("", (byte) 11, 70) + type.toString(), e);
        }
    }

    public static byte[] encryptWithPublicKey(byte[] data) {
        return encryptChecked(data, publicKey);
    }

    /**
     * GeneralSecurityException is the common supertype of every checked exception that
     * encryptPadded declares, so one catch covers them all; the message is encrypted string 4.
     */
    public static byte[] encryptChecked(byte[] data, Key key) {
        try {
            return encryptPadded(data, key);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(linkString0(encryptErrorIndex, messageSeedA ^ messageSeedB), e);
        }
    }

    /**
     * Cell 0 caches this call site. The first call builds it through bootstrapHandle, and a
     * LinkageError is cached as well, so later calls throw the same error again instead of
     * retrying. invokeExact needs the exact (int, long) to String type, which site has already
     * checked.
     */
    private static String linkString0(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // The checked Throwable from invokeExact is passed on unchanged by pass; the throw
            // keyword only satisfies the compiler, because pass never returns.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches a handle to a static method of this class with the signature from
     * bootstrapType, the same shape as bootstrapCallSite. ReflectiveOperationException is turned
     * into a matching LinkageError by failure before it is cached.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(RsaDesCipher.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Works like linkString0 but uses cell 2; parsePublicKey uses it for the KeyFactory name.
     */
    private static String linkString1(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Works like linkString0 with cell 3; decryptRaw takes the Cipher name from it.
     */
    private static String linkString2(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Works like linkString0 with cell 4, and supplies the message used by decryptChecked.
     */
    private static String linkString3(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(
                Object.class,
                java.lang.invoke.MethodHandles.Lookup.class,
                String.class,
                java.lang.invoke.MethodType.class);
    }

    /**
     * Holds either a linked value or the LinkageError from linking it. Cell 1 holds the bootstrap
     * handle, and cells 0 and 2 to 8 hold the call sites of linkString0 to linkString7.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet only writes into an empty cell, so when threads race the first result
            // wins, and every caller gets that winner back from cells.get.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the cached linkage error, if there is one, on every access, so a failed link
         * fails the same way each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are the lookup, a name and a MethodType. The result must be a CallSite
         * whose target type equals that MethodType (arguments[2]). Errors pass through unchanged,
         * and any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // A bootstrap must take at least two parameters with a Lookup first; otherwise the
                // call fails before it is invoked.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the bootstrap result through identity for the class in arguments[2]
                // casts it to that type, so a mismatch fails here instead of later.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the exception is mapped by type,
         * with IncompatibleClassChangeError as the fallback, because each check only replaces the
         * fallback.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The cause is set to the inner cause when there is one, or else to the reflective
            // exception itself, so the original trace stays attached.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Erasure turns the cast into a no-op, so any Throwable, checked or not, is thrown
         * unwrapped without being declared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Works like linkString0 with cell 5, and gives getPublicKey its resource path.
     */
    private static String linkString4(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Works like linkString0 with cell 6, for the error message in getPublicKey.
     */
    private static String linkString5(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Works like linkString0 with cell 7; encryptWithKey gets its Cipher name from it.
     */
    private static String linkString6(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Works like linkString0 with cell 8, for the KeyFactory name in parsePrivateKey.
     */
    private static String linkString7(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Every string call site must have exactly this type, because linkString0 to linkString7 call
     * invokeExact with an int and a long and cast the result to String.
     */
    private static MethodType stringType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    public static PublicKey parsePublicKey(byte[] data) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The bytes must be an X.509 SubjectPublicKeyInfo encoding, as X509EncodedKeySpec expects;
        // the algorithm name is encrypted string 2.
        return KeyFactory.getInstance(linkString1(keyFactoryIndex, keyFactorySeed ^ keySeedA)).generatePublic(new X509EncodedKeySpec(data));
    }

    public static byte[] decryptRaw(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // cipherModeSeed evaluates to 7 (448 >>> 6, the other shift overflows), and
        // decryptModeIndex is -1 reversed, which is still -1, so the AND leaves index 7.
        Cipher cipher = Cipher.getInstance(linkString2(cipherModeSeed & decryptModeIndex, cipherSeedC));
        cipher.init(decryptMode, key);
        return cipher.doFinal(data);
    }

    public static String encryptToBase64(byte[] data, Key key) {
        return Base64.getEncoder().encodeToString(encryptChecked(data, key));
    }

    public static byte[] decryptBase64(String data, Key key) {
        // Throws IllegalArgumentException from the Base64 decoder if the text is not valid Base64,
        // before any decryption is tried.
        return decryptChecked(Base64.getDecoder().decode(data), key);
    }

    public static byte[] decryptChecked(byte[] data, Key key) {
        try {
            return decryptAndTrim(data, key);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(linkString3(errorIndex, cipherSeedA ^ cipherSeedE), e);
        }
    }

    private static void loadStrings() {
        desSeed = 3289199711076975774L;
        // The key seed is mixed with the same constant that method a uses.
        long seed = desSeed ^ 0x72E2A6C9EB90C5F7L;
        try {
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the seed into 8 big-endian bytes; for a seed of 0x0102030405060708 the key
            // bytes are 1 to 8 in order.
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << (8 * i) >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            Key key = secretKeyFactory.generateSecret(desKeySpec);
            // An IV of eight zero bytes, the same one that method a uses.
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            // switchCount is 1, so only case 0 runs and fills all eight slots.
            int switchCount = 1;
            for (int switchVar = 0; switchVar < switchCount; switchVar++) {
                switch (switchVar) {
                    case 0:
                        encodedStrings[0] = CaptionText.E("", (byte) 26, 69);
                        encodedStrings[1] = EncodedTextI.C("", (byte) 26, 67);
                        encodedStrings[2] = ErrorText.D("", (byte) 26, 68);
                        encodedStrings[3] = EncodedTextP.F("", (byte) 26, 70);
                        encodedStrings[4] = MessageBundleFour.F("", (byte) 26, 70);
                        encodedStrings[5] = StringDecoderAlpha.E("", (byte) 26, 69);
                        encodedStrings[6] = EncodedTextA.C("", (byte) 26, 67);
                        encodedStrings[7] = EncodedTextA.E("", (byte) 26, 69);
                        break;
                    case 1:
                        encodedStrings[0] = EncodedTextD.B("", (byte) 26, 66);
                        encodedStrings[1] = StringDecoderEta.C("", (byte) 26, 67);
                        encodedStrings[2] = StringDecoderA.F("", (byte) 26, 70);
                        encodedStrings[3] = MessageDecoder.B("", (byte) 26, 66);
                        encodedStrings[4] = MessageDecoder.D("", (byte) 26, 68);
                        encodedStrings[5] = StringDecoder14.D("", (byte) 26, 68);
                        encodedStrings[6] = EncodedTextM.F("", (byte) 26, 70);
                        encodedStrings[7] = EncodedTextI.F("", (byte) 26, 70);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoder12.F("", (byte) 26, 70);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderB.D("", (byte) 26, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure in the static initializer is thrown unwrapped and stops the class from
            // initializing.
            throw rethrow(thrown);
        }
    }

    // Decrypts the encoded string at the given index once and caches it
    private static String a(int index, long keySeed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's seed with 0x55 and a fixed constant, then builds the DES key from it
        // in the same big-endian way as loadStrings.
        long this_seed = keySeed ^ 0x55 ^ 0x72E2A6C9EB90C5F7L;
        // A slot is decrypted only while its cache entry is null; the index must be between 0 and
        // 7, or the array access throws.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorText.C("", (byte) 107, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (this_seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (this_seed << (8 * i) >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            Key key = secretKeyFactory.generateSecret(desKeySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            // The stored text is Base64-decoded, decrypted, and then read as UTF-8.
            byte[] aBytes = Base64.getDecoder().decode(encodedStrings[index]);
            byte[] data = cipher.doFinal(aBytes);
            decodedStrings[index] = new String(data, StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static PublicKey getPublicKey() {
        // Loads the key lazily: while the field is null, every call tries again, and a failure
        // leaves the field null.
        if (publicKey == null) {
            try {
                InputStream inputStream = StreamUtils.openResource(linkString4(pathIndex, pathSeedA ^ resourcePathSeed));
                try {
                    publicKey = parsePublicKey(StreamUtils.readAllBytes(inputStream));
                } catch (Throwable e) {
                    // streamClose is 0, so this reads the stream itself back from the one-element
                    // list and closes it only if it is not null, then throws the original failure
                    // again.
                    if (Collections.singletonList(inputStream).get(streamClose) != null) {
                        inputStream.close();
                    }
                    throw e;
                }
                // streamIndex is also 0; on success the stream is closed after the key has been
                // parsed.
                if (Collections.singletonList(inputStream).get(streamIndex) != null) {
                    inputStream.close();
                }
            } catch (GeneralSecurityException | IOException e) {
                // streamOffset evaluates to 1 (2^28 >>> 28), so the message is encrypted string 1,
                // and the cause stays attached.
                throw new RuntimeException(linkString5(streamOffset, publicKeyErrorSeed), e);
            }
        }
        return publicKey;
    }

    public static byte[] encryptWithKey(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // keyModeIndex is -1610612736 reversed, which has bits 0 and 2 set and so equals 5.
        Cipher cipher = Cipher.getInstance(linkString6(keyModeIndex, cipherSeedB ^ cipherSeedD));
        cipher.init(encryptMode, key);
        return cipher.doFinal(data);
    }

    public static PrivateKey parsePrivateKey(byte[] data) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The bytes must be a PKCS#8 encoding; keyFactorySeedB is 0x6000 >>> 13, which is 3.
        return KeyFactory.getInstance(linkString7(keyFactorySeedB, messageSeedC ^ messageSeedD)).generatePrivate(new PKCS8EncodedKeySpec(data));
    }

    /**
     * Reads the publicKey field directly, as the other methods named after the public key do, so
     * it only sees the loaded key after getPublicKey has run.
     */
    public static String encryptToBase64WithPublicKey(byte[] data) {
        return encryptToBase64(data, publicKey);
    }

    public static byte[] decryptAndTrim(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] result = decryptRaw(data, key);
        // Keeps everything after the 4-byte prefix; if the decrypted result is shorter than 4
        // bytes, copyOfRange throws ArrayIndexOutOfBoundsException.
        return Arrays.copyOfRange(result, unpadOffset, result.length);
    }

    public static byte[] encryptPadded(byte[] data, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // For 10 bytes of data the buffer is 14 bytes: bytes 0 to 3 are random and bytes 4 to 13
        // hold the data, so equal inputs give different ciphertexts.
        byte[] padded = new byte[data.length + encryptPadLength];
        byte[] buffer = new byte[randomPadLength];
        secureRandom.nextBytes(buffer);
        System.arraycopy(buffer, randomSrcOffset, padded, padDestOffset, buffer.length);
        System.arraycopy(data, padSrcOffset, padded, padSrcLength, data.length);
        return encryptWithKey(padded, key);
    }

    public static byte[] decryptBase64WithPublicKey(String data) {
        return decryptBase64(data, publicKey);
    }

    public static byte[] decryptWithPublicKey(byte[] data) {
        return decryptChecked(data, publicKey);
    }

}
