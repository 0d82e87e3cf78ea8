/*
 * Provides public-key encryption and decryption on top of Java's Cipher and KeyFactory, adding a
 * random prefix to each plaintext before encryption and removing it after decryption. Algorithm
 * names, the key resource path and error messages come from the stringSiteN helpers rather than
 * literals. On first use, each helper binds a MutableCallSite through bootstrapCallSite to method
 * a, which DES-decrypts an encryptedStrings entry and caches the result in decryptedStrings. The
 * static initializer must finish first: it sets every index, key part, prefix offset and cipher
 * mode, sizes both string arrays and fills encryptedStrings. Overloads without a Key argument use
 * the static publicKey, which only getPublicKey assigns.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Public-key encryption helpers. Payloads get a random prefix before encryption,
 * which is stripped again after decryption.
 */
public class CryptoUtil {
    // string table indexes and key parts passed to the string call sites
    private static int publicKeyResourceIndex = Integer.reverse(0);
    /**
     * Each Key/Mask pair is combined as key ^ mask into the long argument of a string call site.
     * Every pair in this class is built from the same two constants.
     */
    private static long publicKeyResourceKey = Long.reverse(-3641652420893914447L);
    private static long publicKeyResourceMask;
    private static int publicKeyErrorIndex;
    private static long publicKeyErrorKey;
    private static long publicKeyErrorMask;
    private static int publicKeyAlgorithmIndex;
    private static long publicKeyAlgorithmKey;
    private static long publicKeyAlgorithmMask;
    private static int privateKeyAlgorithmIndex;
    private static long privateKeyAlgorithmKey;
    private static long privateKeyAlgorithmMask;
    private static int encryptErrorIndex;
    private static long encryptErrorKey;
    private static long encryptErrorMask;
    private static int encryptTransformationIndex;
    private static long encryptTransformationKey;
    private static long encryptTransformationMask;
    private static int decryptErrorIndex;
    private static long decryptErrorKey;
    private static long decryptErrorMask;
    private static int decryptTransformationIndex;
    private static long decryptTransformationKey;
    private static long decryptTransformationMask;

    // indexes used for the stream null checks
    private static int streamCheckIndex;
    /**
     * Used as an index into a one-element list, so it must be 0; Collections.singletonList(x).get
     * throws IndexOutOfBoundsException for any other index.
     */
    private static int streamCheckIndexOnError;

    // random prefix layout
    private static int prefixExtraLength;
    /**
     * encryptPadded reads these fields. Its buffer length is payload length plus
     * prefixExtraLength, and the payload is copied to payloadTargetOffset, so payloadTargetOffset
     * must not exceed prefixExtraLength or arraycopy throws IndexOutOfBoundsException.
     */
    private static int prefixLength;
    private static int prefixSourceOffset;
    private static int prefixTargetOffset;
    private static int payloadSourceOffset;
    private static int payloadTargetOffset;
    /**
     * decryptPayload drops this many leading bytes. It must equal payloadTargetOffset for a
     * decrypt of an encryptPadded result to return exactly the original payload.
     */
    private static int prefixSkip;

    // cipher modes
    private static int encryptMode;
    private static int decryptMode;

    /**
     * Sizes decryptedStrings; every index handed to a(int, long) must be below it.
     */
    private static int stringCacheSize;
    /**
     * Sizes encryptedStrings; loadEncryptedStrings writes indexes 0 through 7 in its first case,
     * so this must be at least 8.
     */
    private static int encryptedStringCount;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    /**
     * Set by loadEncryptedStrings and XORed with a fixed constant to form that method's DES key.
     */
    private static long stringKeySeed;

    /**
     * Null until getPublicKey succeeds. The no-Key overloads pass whatever this holds, including
     * null.
     */
    private static PublicKey publicKey;
    /**
     * One shared SecureRandom supplies every prefix; it is assigned only after the string table is
     * loaded.
     */
    private static final SecureRandom random;

    static {
        publicKeyResourceMask = Long.reverse(-4467570830351532032L);
        // Expressions of the form x >>> n | x << ~n + 1 or x << -n rotate x right by n; Java uses
        // only n mod 32 for int shifts, and & ~0 leaves the value unchanged. Integer.reverse
        // reverses the bit order.
        streamCheckIndex = 0 >>> 47 | 0 << ~47 + 1;
        streamCheckIndexOnError = Integer.reverse(0);
        publicKeyErrorIndex = Integer.reverse(Integer.MIN_VALUE);
        publicKeyErrorKey = Long.reverse(-3641652420893914447L);
        publicKeyErrorMask = Long.reverse(-4467570830351532032L);
        publicKeyAlgorithmIndex = (16384 >>> 237 | 16384 << ~237 + 1) & ~0;
        publicKeyAlgorithmKey = Long.reverse(-3641652420893914447L);
        publicKeyAlgorithmMask = Long.reverse(-4467570830351532032L);
        privateKeyAlgorithmIndex = 50331648 >>> 24 | 50331648 << -24;
        privateKeyAlgorithmKey = Long.reverse(-3641652420893914447L);
        privateKeyAlgorithmMask = Long.reverse(-4467570830351532032L);
        encryptErrorIndex = (67108864 >>> 152 | 67108864 << -152) & ~0;
        encryptErrorKey = Long.reverse(-3641652420893914447L);
        encryptErrorMask = Long.reverse(-4467570830351532032L);
        prefixExtraLength = Integer.reverse(536870912);
        prefixLength = (524288 >>> 81 | 524288 << ~81 + 1) & ~0;
        prefixSourceOffset = Integer.reverse(0);
        prefixTargetOffset = 0 >>> 241 | 0 << -241;
        payloadSourceOffset = (0 >>> 231 | 0 << ~231 + 1) & ~0;
        payloadTargetOffset = Integer.reverse(536870912);
        encryptTransformationIndex = 1073741825 >>> 254 | 1073741825 << ~254 + 1;
        encryptTransformationKey = Long.reverse(-3641652420893914447L);
        encryptTransformationMask = Long.reverse(-4467570830351532032L);
        encryptMode = (1073741824 >>> 62 | 1073741824 << -62) & ~0;
        decryptErrorIndex = 48 >>> 163 | 48 << ~163 + 1;
        decryptErrorKey = Long.reverse(-3641652420893914447L);
        decryptErrorMask = Long.reverse(-4467570830351532032L);
        prefixSkip = 2097152 >>> 51 | 2097152 << -51;
        decryptTransformationIndex = (896 >>> 167 | 896 << ~167 + 1) & ~0;
        decryptTransformationKey = Long.reverse(-3641652420893914447L);
        decryptTransformationMask = Long.reverse(-4467570830351532032L);
        decryptMode = 134217728 >>> 250 | 134217728 << -250;
        stringCacheSize = Integer.MIN_VALUE >>> 28 | Integer.MIN_VALUE << ~28 + 1;
        encryptedStringCount = Integer.reverse(268435456);
        // Both arrays must exist before loadEncryptedStrings runs, because it writes into
        // encryptedStrings. Any exception it throws escapes this initializer, and the class then
        // fails to initialize.
        decryptedStrings = new String[stringCacheSize];
        encryptedStrings = new String[encryptedStringCount];
        loadEncryptedStrings();
        random = new SecureRandom();
    }

    /**
     * Encrypts a raw payload with the loaded public key.
     */
    public static byte[] encryptWithPublicKey(byte[] decrypted) {
        // Relies on getPublicKey having already populated publicKey. Failures surface as
        // RuntimeException from encrypt.
        return encrypt(decrypted, publicKey);
    }

    // Looked up by the name "a" from the call-site bootstrap; decrypts and caches a string table entry.
    private static String a(int idx, long addrMix) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key depends on the call-site long argument, so a given idx decrypts correctly
        // only with the matching key part.
        long desKey = addrMix ^ 0x43L ^ 0x2b906a6c84c128d2L;
        // Lazy per-index cache. It is unsynchronized, so concurrent first calls may each decrypt;
        // they store equal strings because the decryption is deterministic.
        if (decryptedStrings[idx] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A provider lookup failure is rethrown unchecked, with the original exception
                // dropped.
                throw new RuntimeException(StringCipher.decodeFoxtrot("", (byte) 16, 0x46));
            }
            byte[] bytes = new byte[8];
            // Unpacks the 64-bit key big-endian, byte 0 taking bits 63..56. For example,
            // 0x0102030405060708L yields bytes 01, 02, ... 08.
            bytes[0] = (byte) (desKey >>> 56);
            for (int indx = 1; indx < 8; indx++) {
                // Shifting left by indx*8 and then unsigned right by 56 isolates byte indx of the
                // key.
                bytes[indx] = (byte) (desKey << indx * 8 >>> 56);
            }
            DESKeySpec spec = new DESKeySpec(bytes);
            SecretKey key = skf.generateSecret(spec);
            // A fixed all-zero IV means the same key and ciphertext always yield the same
            // plaintext.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted and then read as UTF-8. A null
            // encryptedStrings entry makes the decoder throw before the cache is written.
            decryptedStrings[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[idx];
    }

    public static byte[] decryptBase64(String encryptedBase64, Key key) {
        // Invalid Base64 throws IllegalArgumentException from the decoder before decrypt runs, so
        // that case is not wrapped.
        return decrypt(Base64.getDecoder().decode(encryptedBase64), key);
    }

    /** Parse a PKCS#8-encoded private key. */
    public static PrivateKey parsePrivateKey(byte[] pkcs8EncodedKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The KeyFactory algorithm name is produced at runtime by string call site 0.
        KeyFactory keyFactory = KeyFactory.getInstance(stringSite0(privateKeyAlgorithmIndex, privateKeyAlgorithmKey ^ privateKeyAlgorithmMask));
        return keyFactory.generatePrivate(new PKCS8EncodedKeySpec(pkcs8EncodedKey));
    }

    /**
     * Encrypts and encodes a payload with the loaded public key.
     */
    public static String encryptToBase64(byte[] decrypted) {
        // Delegates to the two-argument overload with the static publicKey, so getPublicKey should
        // have run first.
        return encryptToBase64(decrypted, publicKey);
    }

    public static byte[] decrypt(byte[] encrypted, Key key) {
        try {
            // decrypt converts every GeneralSecurityException into a RuntimeException whose
            // message comes from stringSite1 and whose cause is the original. Unchecked exceptions
            // pass through unchanged.
            return decryptPayload(encrypted, key);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(stringSite1(decryptErrorIndex, decryptErrorKey ^ decryptErrorMask), e);
        }
    }

    /** Encrypt and encode a payload into Base64. */
    public static String encryptToBase64(byte[] decrypted, Key key) {
        // The whole padded ciphertext is encoded with the standard Base64 alphabet, padding
        // included.
        return Base64.getEncoder().encodeToString(encrypt(decrypted, key));
    }

    /** Decrypts a Base64 payload with the loaded public key. */
    public static byte[] decryptBase64WithPublicKey(String encrypted) {
        // Uses the static publicKey as the decryption key. It is null unless getPublicKey has
        // loaded it.
        return decryptBase64(encrypted, publicKey);
    }

    public static byte[] encryptBlock(byte[] input, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The transformation string comes from string call site 2. A fresh Cipher is created on
        // every call, so no Cipher state is shared between threads.
        Cipher cipher = Cipher.getInstance(stringSite2(encryptTransformationIndex, encryptTransformationKey ^ encryptTransformationMask));
        cipher.init(encryptMode, key);
        // The whole input is processed in one doFinal call, so any input size limit of the
        // transformation applies to the padded buffer from encryptPadded.
        return cipher.doFinal(input);
    }

    /** Loads the bundled public key once and returns it. */
    public static PublicKey getPublicKey()  {
        // Lazy load without locking: concurrent first calls may each read and parse the resource,
        // and the last assignment wins.
        if (publicKey == null) {
            try {
                // The resource path is produced by string call site 3.
                InputStream publicKeyInputStream = ResourceUtil.getResourceStream(stringSite3(publicKeyResourceIndex, publicKeyResourceKey ^ publicKeyResourceMask));
                try {
                    publicKey = parsePublicKey(ResourceUtil.readAllBytes(publicKeyInputStream));
                } catch (Throwable t) {
                    // The list holds only the stream, so get(0) returns the stream itself; this is
                    // a null check before close on the failure path.
                    if (Collections.singletonList(publicKeyInputStream).get(streamCheckIndexOnError) != null) {
                        publicKeyInputStream.close();
                    }
                    // The original throwable is rethrown after the stream is closed, so a parse
                    // failure still releases the stream.
                    throw t;
                }
                // On the success path the stream is closed after parsing. publicKey is assigned
                // first, so an IOException from close still leaves the key loaded.
                if (Collections.singletonList(publicKeyInputStream).get(streamCheckIndex) != null) {
                    publicKeyInputStream.close();
                }
            } catch (GeneralSecurityException | IOException e) {
                // On failure publicKey stays null, so the next call retries the whole load.
                throw new RuntimeException(stringSite4(publicKeyErrorIndex, publicKeyErrorKey ^ publicKeyErrorMask), e);
            }
        }
        return publicKey;
    }

    public static byte[] encrypt(byte[] decrypted, Key key) {
        try {
            // encryptPadded's checked crypto exceptions are all GeneralSecurityException
            // subclasses, so this single catch wraps every one of them.
            return encryptPadded(decrypted, key);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(stringSite5(encryptErrorIndex, encryptErrorKey ^ encryptErrorMask), e);
        }
    }

    /** Decrypts an encrypted payload with the loaded public key. */
    public static byte[] decryptWithPublicKey(byte[] encrypted) {
        // Decrypts with the public key and strips the prefix; the result is only the payload
        // bytes.
        return decrypt(encrypted, publicKey);
    }

    // Fills the encrypted string table read by a(int, long).
    private static void loadEncryptedStrings() {
        try {
            // The seed is stored in a static field before use so the key derivation below reads
            // the same value.
            stringKeySeed = -8263343872914854221L;
            // XORed with the same constant that a(int, long) uses.
            long key2 = stringKeySeed ^ 0x2b906a6c84c128d2L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] bytes = new byte[8];
            // Same big-endian unpacking into 8 DES key bytes as in a(int, long).
            bytes[0] = (byte) (key2 >>> 56);
            for (int t = 1; t < 8; t++) {
                bytes[t] = (byte) (key2 << t * 8 >>> 56);
            }

            // A zero IV again, matching the parameters used by a(int, long).
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));

            int groups = 1;
            // Each iteration selects one group of table entries by idx through the switch.
            for (int idx = 0; idx < groups; ++idx) {
                switch (idx) {
                    case 0:
                        // Each entry is produced by a separate decoder call with its own selector
                        // byte and mode value, and is later Base64-decoded and decrypted by a(int,
                        // long).
                        encryptedStrings[0] = StringDecoderK.decodeDelta("", (byte) 'O', 0x44);
                        encryptedStrings[1] = StringDecoderD.decodeCharlie("", (byte) 'O', 0x43);
                        encryptedStrings[2] = StringDecryptorB.decodeFoxtrot("", (byte) 'O', 0x46);
                        encryptedStrings[3] = CipherStringDecoderE.decodeBravo("", (byte) 'O', 0x42);
                        encryptedStrings[4] = StringDecoderF.decodeCharlie("", (byte) 'O', 0x43);
                        encryptedStrings[5] = StringDecoderA.decodeBravo("", (byte) 'O', 0x42);
                        encryptedStrings[6] = DescriptorDecoder.decodeEcho("", (byte) 'O', 0x45);
                        encryptedStrings[7] = StringDecoderD2.decodeAlpha("", (byte) 'O', 0x41);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder9.decodeFoxtrot("", (byte) 'O', 0x46);
                        encryptedStrings[1] = StringTableDecoder.decodeBravo("", (byte) 'O', 0x42);
                        encryptedStrings[2] = StringDecoderD2.decodeDelta("", (byte) 'O', 0x44);
                        encryptedStrings[3] = StringTableA.decodeEcho("", (byte) 'O', 0x45);
                        encryptedStrings[4] = StringDecoderB.decodeEcho("", (byte) 'O', 0x45);
                        encryptedStrings[5] = StringDecoderE.decodeBravo("", (byte) 'O', 0x42);
                        encryptedStrings[6] = CipherStringDecryptor.decodeDelta("", (byte) 'O', 0x44);
                        encryptedStrings[7] = ConfigStringD.decodeAlpha("", (byte) 'O', 0x41);
                        break;
                    case 2:
                        encryptedStrings[0] = ErrorMessageDecoder.decodeDelta("", (byte) 'O', 0x44);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderI.decodeAlpha("", (byte) 'O', 0x41);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // sneakyThrow rethrows the original throwable unchanged, checked or not, even though
            // this method declares no exceptions.
            throw sneakyThrow(t);
        }
    }

    public static byte[] decryptBlock(byte[] encrypted, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The transformation comes from string call site 7, and decryptMode must be the mode value
        // matching decryption.
        Cipher cipher = Cipher.getInstance(stringSite6(decryptTransformationIndex, decryptTransformationKey ^ decryptTransformationMask));
        cipher.init(decryptMode, key);
        return cipher.doFinal(encrypted);
    }

    // Decrypts and drops the random prefix.
    public static byte[] decryptPayload(byte[] encrypted, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] decrypted = decryptBlock(encrypted, key);
        // If the plaintext is shorter than prefixSkip, copyOfRange throws
        // IllegalArgumentException, which decrypt does not wrap. If the lengths are equal, the
        // result is an empty array.
        return Arrays.copyOfRange(decrypted, prefixSkip, decrypted.length);
    }

    // Prepends random bytes to the payload before encrypting it.
    public static byte[] encryptPadded(byte[] decrypted, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The buffer holds the payload plus room for the prefix. An empty payload still yields a
        // buffer of prefixExtraLength bytes.
        byte[] buffer = new byte[decrypted.length + prefixExtraLength];
        byte[] prefix = new byte[prefixLength];
        // Fresh random bytes on every call, so encrypting the same payload twice gives different
        // plaintext buffers.
        random.nextBytes(prefix);
        // Copies the whole random prefix first. The payload copy on the next line runs afterwards,
        // so on any overlap the payload bytes win.
        System.arraycopy(prefix, prefixSourceOffset, buffer, prefixTargetOffset, prefix.length);
        System.arraycopy(decrypted, payloadSourceOffset, buffer, payloadTargetOffset, decrypted.length);
        // The combined buffer is encrypted in one block operation by encryptBlock.
        return encryptBlock(buffer, key);
    }

    // Binds a string call site to the method named "a".
    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType oracleType) {
        try {
            // Looks up the static method named "a" using a method type parsed from a
            // runtime-decoded descriptor and this class's loader. asType then adapts the handle to
            // the type the call site requested.
            MethodHandle site = caller.findStatic(CryptoUtil.class, new String(new byte[] {'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecryptorF.decodeDelta("", (byte) 'n', 0x44), CryptoUtil.class.getClassLoader()));
            // A MutableCallSite is returned so CallSiteCache.site can check that its target type
            // equals the requested type.
            return new MutableCallSite(site.asType(oracleType));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the requested name and type.
            throw new RuntimeException(StringDecoderK.decodeDelta("", (byte) 'n', 0x44) + name + StringDecoderA.decodeAlpha("", (byte) 'n', 0x41) + oracleType.toString(), e);
        }
    }

    /** Parse an X.509-encoded public key. */
    public static PublicKey parsePublicKey(byte[] x509EncodedKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The algorithm name comes from string call site 8; the encoded bytes must be an X.509
        // SubjectPublicKeyInfo structure.
        KeyFactory keyFactory = KeyFactory.getInstance(stringSite7(publicKeyAlgorithmIndex, publicKeyAlgorithmKey ^ publicKeyAlgorithmMask));
        return keyFactory.generatePublic(new X509EncodedKeySpec(x509EncodedKey));
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The unchecked cast to T is erased, so any Throwable leaves unchanged without a throws
        // clause. The RuntimeException return type lets callers write throw sneakyThrow(t) so the
        // compiler sees the branch end.
        throw (T) t;
    }

    private static String stringSite0(final int arg0, final long arg1) {
        // Slot 0 of the shared cache holds this site once linked. The first caller bootstraps it;
        // later callers reuse it.
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(CryptoUtil.bootstrapHandle(), MethodHandles.lookup(), "", CryptoUtil.stringSiteType()), null);
            }
            catch (LinkageError error) {
                // A link failure is cached as well, so every later call rethrows the same
                // LinkageError instead of retrying.
                cache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            final MethodHandle target = ((CallSite) cache.get()).getTarget();
            // invokeExact needs the exact (int, long) to String type; CallSiteCache.site has
            // already verified the target has that type.
            return (String)target.invokeExact(arg0, arg1);
        }
        catch (Throwable t) {
            // pass rethrows the throwable from the target unchanged, including checked crypto
            // exceptions from a(int, long).
            throw CallSiteCache.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle that every string call site shares.
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                // Looks up a static method of this class with bootstrapType's signature.
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(CryptoUtil.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                // A reflective failure is converted to the matching LinkageError and cached, so
                // later calls throw the same error.
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            }
            catch (LinkageError error2) {
                cache = CallSiteCache.keep(1, null, error2);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrapCallSite's parameters: lookup, name and requested call-site type.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType stringSiteType() {
        // The type every string call site exposes; it must match a(int, long) after asType.
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    private static String stringSite1(final int arg0, final long arg1) {
        // Uses slot 2, because slot 1 holds the bootstrap handle; each stringSiteN from here on
        // uses slot N+1.
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(CryptoUtil.bootstrapHandle(), MethodHandles.lookup(), "", CryptoUtil.stringSiteType()), null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            final MethodHandle target = ((CallSite) cache.get()).getTarget();
            return (String)target.invokeExact(arg0, arg1);
        }
        catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String stringSite2(final int arg0, final long arg1) {
        // Slot 3; it supplies the transformation for encryptBlock.
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(CryptoUtil.bootstrapHandle(), MethodHandles.lookup(), "", CryptoUtil.stringSiteType()), null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            final MethodHandle target = ((CallSite) cache.get()).getTarget();
            return (String)target.invokeExact(arg0, arg1);
        }
        catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String stringSite3(final int arg0, final long arg1) {
        // Slot 4; it supplies the resource path for getPublicKey.
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4, CallSiteCache.site(CryptoUtil.bootstrapHandle(), MethodHandles.lookup(), "", CryptoUtil.stringSiteType()), null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            final MethodHandle target = ((CallSite) cache.get()).getTarget();
            return (String)target.invokeExact(arg0, arg1);
        }
        catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String stringSite4(final int arg0, final long arg1) {
        // Slot 5; it supplies the getPublicKey failure message.
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(5, CallSiteCache.site(CryptoUtil.bootstrapHandle(), MethodHandles.lookup(), "", CryptoUtil.stringSiteType()), null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            final MethodHandle target = ((CallSite) cache.get()).getTarget();
            return (String)target.invokeExact(arg0, arg1);
        }
        catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String stringSite5(final int arg0, final long arg1) {
        // Slot 6; it supplies the encrypt failure message.
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(6, CallSiteCache.site(CryptoUtil.bootstrapHandle(), MethodHandles.lookup(), "", CryptoUtil.stringSiteType()), null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            final MethodHandle target = ((CallSite) cache.get()).getTarget();
            return (String)target.invokeExact(arg0, arg1);
        }
        catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String stringSite6(final int arg0, final long arg1) {
        // Slot 7; it supplies the transformation for decryptBlock.
        CallSiteCache cache = CallSiteCache.cells.get(7);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(7, CallSiteCache.site(CryptoUtil.bootstrapHandle(), MethodHandles.lookup(), "", CryptoUtil.stringSiteType()), null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            final MethodHandle target = ((CallSite) cache.get()).getTarget();
            return (String)target.invokeExact(arg0, arg1);
        }
        catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String stringSite7(final int arg0, final long arg1) {
        // Slot 8, the last of the nine cache slots; it supplies the public-key algorithm name.
        CallSiteCache cache = CallSiteCache.cells.get(8);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(8, CallSiteCache.site(CryptoUtil.bootstrapHandle(), MethodHandles.lookup(), "", CryptoUtil.stringSiteType()), null);
            }
            catch (LinkageError error) {
                cache = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            final MethodHandle target = ((CallSite) cache.get()).getTarget();
            return (String)target.invokeExact(arg0, arg1);
        }
        catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Holds either a linked value or a LinkageError, one per slot. Slots 0 and 2 to 8 hold call
     * sites and slot 1 holds the bootstrap handle.
     */
    private static final class CallSiteCache
    {
        static final AtomicReferenceArray<CallSiteCache> cells;
        final Object value;
        final LinkageError error;

        static {
            // Nine slots, matching the highest index used, which is 8.
            cells = new AtomicReferenceArray<CallSiteCache>(9);
        }

        CallSiteCache(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(final int idx, final Object value, final LinkageError error) {
            // compareAndSet from null means the first stored entry wins. Re-reading the slot
            // returns that winner, so racing threads share one result.
            CallSiteCache.cells.compareAndSet(idx, null, new CallSiteCache(value, error));
            return CallSiteCache.cells.get(idx);
        }

        Object get() {
            if (this.error != null) {
                // A cached failure is rethrown on every access rather than retried.
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                // The varargs are passed as (lookup, name, type), so args[2] is the requested
                // MethodType used in the check below.
                final Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // A call site whose target type differs from the requested one is rejected, so
                // later invokeExact calls cannot fail on type.
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                // Non-Error throwables are wrapped as BootstrapMethodError; Errors pass through
                // unchanged.
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException root) {
            // An existing LinkageError cause is reused as is.
            if (root.getCause() instanceof LinkageError) {
                return (LinkageError)root.getCause();
            }
            // The later checks replace this default when they match. For example, a
            // NoSuchMethodException becomes a NoSuchMethodError whose cause is the exception
            // itself when it has no cause of its own.
            LinkageError result = new IncompatibleClassChangeError(root.getMessage());
            if (root instanceof IllegalAccessException) {
                result = new IllegalAccessError(root.getMessage());
            }
            if (root instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(root.getMessage());
            }
            if (root instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(root.getMessage());
            }
            result.initCause((root.getCause() == null) ? root : root.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            // Same erasure trick as sneakyThrow: it rethrows the throwable unchanged, and the
            // declared return type only serves callers' throw statements.
            throw (T)t;
        }
    }
}
