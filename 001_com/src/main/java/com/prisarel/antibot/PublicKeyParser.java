/*
 * Loads public keys from X.509-encoded bytes and private keys from PKCS#8 bytes or files, then
 * encrypts or decrypts byte arrays with those keys through the JCA Cipher API. Algorithm names,
 * cipher transformations and error messages are not written inline; each comes from a decodeSite
 * method. That method links a MutableCallSite once through the bootstrap method c, then invokes
 * its target with an int and a long held in static fields. CallSiteLinkage caches each linked
 * site, the bootstrap handle, or the linkage error, so each is resolved once. The encrypt path
 * prepends random bytes and the decrypt path drops the same count, so the two work only as a pair.
 * The static initializer must finish first, because it fills every numeric field and the encoded
 * string table.
 */
package com.prisarel.antibot;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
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

/**
 * The warnings are suppressed for the raw Class array built in bootstrapType and stringSiteType
 * and for the unchecked cast to T inside CallSiteLinkage.pass.
 */
@SuppressWarnings({"unchecked", "rawtypes"})
public class PublicKeyParser {

    // Base64 text for each string slot, filled by the static initializer; a reads an entry from
    // here and decrypts it.
    private static final String[] encodedStrings;
    // Cache parallel to encodedStrings; a slot stays null until a first decodes that index, and
    // later calls return the cached String without decrypting again.
    private static final String[] decodedStrings;
    // Seed set in the static initializer and XORed with a 64-bit constant there to form an
    // eight-byte key.
    private static final long stringKeySeed;

    // These int and long fields are assigned only in the static initializer, from shift and
    // bit-reverse expressions; each int and long pair (or XOR of two longs) is the argument list
    // given to one decodeSite call.
    private static int keyAlgorithmIdA;
    private static long keyAlgorithmIdB;
    private static int keyAlgorithmIdC;
    private static long keyHashHigh;
    private static long keyHashLow;
    private static int wrapErrorCode;
    private static long wrapErrorKey;
    private static int wrapErrorMessageKey;
    private static long errorMessageKey;
    // Evaluates to 4096: Integer.reverse moves the single set bit of 524288 (bit 19) to bit 12, so
    // loadPrivateKey reads the file in 4096-byte chunks.
    private static int readBufferSize;
    private static int readOffset;
    // Evaluates to -1, since reversing all 32 set bits leaves them set; it matches the value
    // InputStream.read returns at end of stream.
    private static int readEndMarker;
    private static int writeOffset;
    // Evaluates to 4 (bit 29 reversed to bit 2); randomPadSize, keyPadOffset and payloadOffset get
    // the same 4, which keeps the pad length, the data offset and the strip offset in step.
    private static int paddingLength;
    // Evaluates to 4: 256 >>> 6 is 4, and 256 << -6 shifts by 26, pushing bit 8 past bit 31 so
    // that term is 0.
    private static int minCipherLength;
    private static int randomPadSize;
    private static int sourceOffset;
    private static int destOffset;
    private static int sourceStart;
    private static int keyPadOffset;
    private static int transformOffset;
    private static long transformSeed;
    // encryptMode evaluates to 1 and decryptMode to 2, the values of Cipher.ENCRYPT_MODE and
    // Cipher.DECRYPT_MODE that Cipher.init expects.
    private static int encryptMode;
    private static int decryptMode;
    private static int lengthErrorCode;
    private static long lengthErrorValue;
    private static long lengthErrorSeed;
    private static int payloadOffset;
    private static int transformId;
    private static long transformSeedHigh;
    private static long transformSeedLow;
    // Both sizes evaluate to 7 (bits 29 to 31 reversed to bits 0 to 2), giving encodedStrings and
    // decodedStrings seven slots each.
    private static int stringCacheSize;
    private static int tableSize;

    // Decrypts the string table entry at the given index once and caches it
    private static final String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming long is XORed with two constants before it is cut into key bytes, so
        // callers pass a pre-mixed value rather than the raw key.
        key ^= 73L ^ 0xfe73c79ac9b3b623L;
        // Cache hit: the key is ignored and nothing is decrypted again.
        if (decodedStrings[index] != null) return decodedStrings[index];
        Cipher cipher; SecretKeyFactory factory;
        try {
            // Cipher and key factory names are built from byte arrays decoded as UTF-8; a provider
            // that lacks either lands in the catch below.
            cipher = Cipher.getInstance(new String(new byte[] { 68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103 } , StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Lookup failure is not recoverable here, so it is rethrown unchecked with a message
            // produced by a helper in another class.
            throw new RuntimeException(StringDecryptorD.C("\u0502\u050f\u050e\u04d1\u0511\u050d\u0508\u0511\u051c\u050b\u04d8\u050b\u0519\u0520\u0516\u0510\u051e\u0524\u04e0\u086e\u0876\u0867\u0878\u086b\u0875\u085e\u0871\u0879\u0883\u0884", (byte) 78, 67));
        }
        // Splits the long into eight bytes, most significant first: byte i is bits 63-8i down to
        // 56-8i, so key 0x0102030405060708 gives {1, 2, 3, 4, 5, 6, 7, 8}.
        byte[] key1 = new byte[8];
        key1[0] = (byte) (key >>> 56);
        for (int i = 1; i < key1.length; i++) {
            key1[i] = (byte) (key << i * 8 >>> 56);
        }
        // DESKeySpec takes the first eight bytes of key1 as the DES key, and the IV is a new
        // eight-byte array.
        cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key1)), new IvParameterSpec(new byte[8]));
        // Base64-decodes the slot, decrypts it, reads the result as UTF-8 and stores it; a bad key
        // or corrupted entry throws BadPaddingException or IllegalBlockSizeException and leaves
        // the slot null.
        decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        return decodedStrings[index];
    }

    // Bootstrap for the string call sites; links them to the static method looked up by name
    private static final Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Looks up a static method of this class whose name and descriptor are rebuilt from
        // encoded data, adapts it with asType to the site type the caller asked for, and wraps it
        // in a MutableCallSite; the name argument is used only in the error message.
        try {
            return new MutableCallSite(lookup.findStatic(PublicKeyParser.class, new String( new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedTextH.A("\u00e9\u010b\u010d\u00ed\u0111\u0130\u0128\u013e\u012a\u00f9\u0137\u012d\u013b\u0135\u00fe\u0123\u0145\u0144\u013c\u0142\u013c\u0111", (byte) 33, 65), PublicKeyParser.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or descriptor failure becomes a RuntimeException whose message ends with
            // the requested name and site type, then CallSiteLinkage.site passes it on.
            throw new RuntimeException(CipherStringsD.D("\u047b\u0488\u0487\u044a\u048a\u0486\u0481\u048a\u0495\u0484\u0451\u0484\u0492\u0499\u048f\u0489\u0497\u049d\u0459\u07e7\u07ef\u07e0\u07f1\u07e4\u07ee\u07d7\u07ea\u07f2\u07fc\u07fd\u0470", (byte) 33, 68) + name + ChatStringDecoder.C("\u0452", (byte) 33, 67) + type.toString(), e);
        }
    }

    // Cell 0 holds this site; the first call links it, and the compareAndSet in keep makes every
    // racing thread use whichever CallSite was stored first.
    private static final String decodeSite0( int key1, long key2) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep( 0, null, ex);
            }
        }
        try {
            // invokeExact needs the call shape to match the site type exactly, (int, long)
            // returning String, which is why the result is cast to String right at the call.
            return ( String) ((CallSite) linked.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable ex) {
            // pass rethrows the throwable unchanged, checked or not; the throw keyword only lets
            // the compiler see that the method ends here.
            throw CallSiteLinkage.pass(ex);
        }
    }

    // Shared by every decodeSite method; cell 1 caches the handle to the bootstrap c so the
    // reflective lookup runs once.
    private static final MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        1, MethodHandles.lookup().findStatic(PublicKeyParser.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                // A reflective failure is turned into the matching LinkageError by failure before
                // it is cached, because a cell can store only a LinkageError.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep( 1, null, ex);
            }
        }
        return ( MethodHandle) linked.get();
    }

    // Matches the signature of c: (Lookup, String, MethodType) returning Object; findStatic fails
    // if c's declaration changes.
    private static final MethodType bootstrapType() {
        Class<?>[] types = new Class[]{ MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    // Same pattern as decodeSite0, but with its own cell 2, so this site links and caches on its
    // own.
    private static final String decodeSite1( int key1, long key2) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep( 2, null, ex);
            }
        }
        try {
            return ( String) ((CallSite) linked.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    // Site type shared by all seven decodeSite methods; site checks the linked target against it,
    // so the adapted handle must take (int, long) and return String.
    private static final MethodType stringSiteType() {
        Class<?>[] types = new Class[]{ int.class, long.class};
        return MethodType.methodType(String.class, types);
    }

    // Own cell 3; otherwise identical to the other decodeSite methods.
    private static final String decodeSite2( int key1, long key2) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep( 3, null, ex);
            }
        }
        try {
            return ( String) ((CallSite) linked.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    // Own cell 4; used for the message of the short-input error in decryptStripPadding.
    private static final String decodeSite3( int key1, long key2) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep( 4, null, ex);
            }
        }
        try {
            return ( String) ((CallSite) linked.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    // Own cell 5; supplies the algorithm name for loadPublicKey.
    private static final String decodeSite4( int key1, long key2) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep( 5, null, ex);
            }
        }
        try {
            return ( String) ((CallSite) linked.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    // Own cell 6; supplies the algorithm name for parsePrivateKey.
    private static final String decodeSite5( int key1, long key2) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep( 6, null, ex);
            }
        }
        try {
            return ( String) ((CallSite) linked.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    // Own cell 7, the last of the eight cells in CallSiteLinkage.cells.
    private static final String decodeSite6( int key1, long key2) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get( 7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinkage.keep( 7, null, ex);
            }
        }
        try {
            return ( String) ((CallSite) linked.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    // bytes must hold an X.509 SubjectPublicKeyInfo encoding; wrong or truncated input makes
    // generatePublic throw InvalidKeySpecException.
    public static PublicKey loadPublicKey(byte[] bytes) throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory factory = KeyFactory.getInstance(decodeSite4(keyAlgorithmIdA, keyAlgorithmIdB));
        return factory.generatePublic(new X509EncodedKeySpec(bytes));
    }

    public static PrivateKey loadPrivateKey(File file) throws IOException, NoSuchAlgorithmException, InvalidKeySpecException {
        // Reads the whole file into memory before parsing, because PKCS8EncodedKeySpec needs the
        // complete encoding as one array.
        FileInputStream in = new FileInputStream(file);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[readBufferSize];
        int n;
        // Each read fills up to 4096 bytes from offset 0, and only the n bytes actually read are
        // copied, so a short final chunk adds no stale bytes.
        while ((n = in.read(buffer, readOffset, buffer.length)) != readEndMarker) {
            out.write(buffer, writeOffset, n);
        }
        byte[] fileBytes = out.toByteArray();

        return parsePrivateKey(fileBytes);
    }

    // bytes must be a PKCS#8 encoding; the same KeyFactory algorithm must fit the key inside or
    // generatePrivate throws InvalidKeySpecException.
    public static PrivateKey parsePrivateKey(byte[] bytes) throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory factory = KeyFactory.getInstance(decodeSite5(keyAlgorithmIdC, keyHashHigh ^ keyHashLow));
        return factory.generatePrivate(new PKCS8EncodedKeySpec(bytes));
    }

    public static byte[] decryptBlock(byte[] data, Key privateKey) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // A new Cipher is built on every call from the transformation name; doFinal processes the
        // whole array in one pass, so the input must fit the limits of that transformation and
        // key.
        Cipher cipher = Cipher.getInstance(decodeSite0(transformId, transformSeedHigh ^ transformSeedLow));
        cipher.init(decryptMode, privateKey);
        return cipher.doFinal(data);
    }

    // Decrypts and drops the random prefix added by encryptWithPadding
    public static byte[] decryptStripPadding(byte[] data, Key privateKey) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Rejects input shorter than 4 bytes before decrypting; the message is the decoded text
        // followed by the actual length.
        if (data.length < minCipherLength) {
            throw new IllegalArgumentException(decodeSite3(lengthErrorCode, lengthErrorSeed ^ lengthErrorValue) + data.length);
        }
        byte[] p = decryptBlock(data, privateKey);
        // Skips the first 4 decrypted bytes; if the decrypted result is shorter than 4,
        // copyOfRange throws IllegalArgumentException because from exceeds to.
        return Arrays.copyOfRange(p, payloadOffset, p.length);
    }

    // Same as decryptStripPadding, but checked crypto exceptions come back as a RuntimeException
    // with the original as cause; IllegalArgumentException for short input passes through
    // unwrapped.
    public static byte[] decryptSafe(byte[] data, Key privateKey) {
        try {
            return decryptStripPadding(data, privateKey);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(decodeSite6(wrapErrorMessageKey, errorMessageKey), e);
        }
    }

    public static byte[] encryptBlock(byte[] data, Key publicKey) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Transformation comes from decodeSite1 with int 3, while decryptBlock uses decodeSite0
        // with int 6; both sides must resolve to matching transformations for round trips to work.
        Cipher cipher = Cipher.getInstance(decodeSite1(transformOffset, transformSeed));
        cipher.init(encryptMode, publicKey);
        return cipher.doFinal(data);
    }

    // Prefixes the data with random bytes before encrypting it
    public static byte[] encryptWithPadding(byte[] data, Key publicKey) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Output is 4 bytes longer than the input: 10 data bytes give a 14-byte array, with bytes
        // 0 to 3 random and bytes 4 to 13 the data.
        byte[] actualData = new byte[data.length + paddingLength];
        byte[] padding = new byte[randomPadSize];
        // The pad bytes come from the random source held by EncryptedStrings, so encrypting the
        // same data twice gives different plaintext blocks.
        EncryptedStrings.random.nextBytes(padding);
        System.arraycopy(padding, sourceOffset, actualData, destOffset, padding.length);
        // Data starts at keyPadOffset, which equals the pad length of 4, so the copies never
        // overlap and fill every slot.
        System.arraycopy(data, sourceStart, actualData, keyPadOffset, data.length);
        return encryptBlock(actualData,   publicKey);
    }



    // Wraps checked crypto failures in an unchecked RuntimeException with the original as cause,
    // so callers need no throws clause.
    public static byte[] encryptSafe(byte[] data, Key publicKey) {
        try {
            return encryptWithPadding(data, publicKey);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(decodeSite2(wrapErrorCode, wrapErrorKey), e);
        }
    }

    static {
        // Shifts of zero stay zero, so this is 0; the same form gives 0 for readOffset,
        // writeOffset and destOffset.
        keyAlgorithmIdA = (0 >>> 252 | 0 << ~252 + 1) & ~0;
        keyAlgorithmIdB = Long.reverse(-4703346278317140080L);
        // Reversing the sign bit gives 1.
        keyAlgorithmIdC = Integer.reverse(Integer.MIN_VALUE);
        keyHashHigh = Long.reverse(3222989065854932880L);
        keyHashLow = Long.reverse(-7926335344172072960L);
        // Bit 30 reversed to bit 1 gives 2.
        wrapErrorCode = Integer.reverse(1073741824);
        wrapErrorKey = Long.reverse(-4703346278317140080L);
        wrapErrorMessageKey = Integer.reverse(536870912);
        errorMessageKey = Long.reverse(-4703346278317140080L);
        readBufferSize = Integer.reverse(524288);
        readOffset = (0 >>> 154 | 0 << -154) & ~0;
        readEndMarker = Integer.reverse(-1);
        writeOffset = (0 >>> 44 | 0 << ~44 + 1) & ~0;
        paddingLength = Integer.reverse(536870912);
        minCipherLength = 256 >>> 6 | 256 << -6;
        randomPadSize = Integer.reverse(536870912);
        sourceOffset = Integer.reverse(0);
        destOffset = (0 >>> 35 | 0 << ~35 + 1) & ~0;
        sourceStart = Integer.reverse(0);
        keyPadOffset = Integer.reverse(536870912);
        // 0x18000000 >>> 27 (187 mod 32) is 3, and << 5 (-187 mod 32) drops both set bits past bit
        // 31, giving 3.
        transformOffset = (402653184 >>> 187 | 402653184 << ~187 + 1) & ~0;
        transformSeed = Long.reverse(-4703346278317140080L);
        encryptMode = Integer.reverse(Integer.MIN_VALUE);
        // Shift counts of 224 and -224 are both 0 mod 32, so both terms are 2 and the result is 2.
        decryptMode = (2 >>> 224 | 2 << ~224 + 1) & ~0;
        // 0xA0000000 has bits 31 and 29 set; reversed they become bits 0 and 2, giving 5.
        lengthErrorCode = Integer.reverse(-1610612736);
        lengthErrorValue = Long.reverse(3222989065854932880L);
        lengthErrorSeed = Long.reverse(-7926335344172072960L);
        payloadOffset = Integer.reverse(536870912);
        // 0x0C000000 >>> 25 is 6, and << 7 moves both bits past bit 31, giving 6.
        transformId = (201326592 >>> 153 | 201326592 << ~153 + 1) & ~0;
        transformSeedHigh = Long.reverse(3222989065854932880L);
        transformSeedLow = Long.reverse(-7926335344172072960L);
        stringKeySeed = 714386297096658228L;
        stringCacheSize = Integer.reverse(-536870912);
        tableSize = Integer.reverse(-536870912);
        // Both arrays are sized 7 here, before any slot is written.
        decodedStrings = new String[stringCacheSize];
        encodedStrings = new String[tableSize];
        try {
            // Builds a DES cipher the same way a does, from the seed XORed with the shared
            // constant.
            long key = stringKeySeed ^ 0xfe73c79ac9b3b623L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] { 68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103 } , StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));
            byte[] _key = new byte[8];
            _key[0] = (byte) (key >>> 56);
            for (int i = 1; i < _key.length; i++) {
                _key[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(_key)), new IvParameterSpec(new byte[8]));
            // With cycle at 1 the loop body runs once, taking case 0, which fills all seven
            // encodedStrings slots from helpers in other classes.
            int cycle = 1;
            for (int cycled = 0; cycled < cycle; cycled++) {
                switch (cycled) {
                    case 0: {
                        encodedStrings[0] = ReasonMessages.E("\u0543\u0563\u056d\u054d\u056b\u055b\u0565\u054b\u053e\u0530\u053f\u053c", (byte) 56, 69);
                        encodedStrings[1] = EncodedTextF.F("\u0543\u0563\u056d\u054d\u056b\u055b\u0565\u054b\u053e\u0530\u053f\u053c", (byte) 56, 70);
                        encodedStrings[2] = MessageBundleFour.D("\u04b3\u04a2\u04ac\u04c3\u04b4\u04d0\u04d1\u049b\u04b1\u04ce\u049e\u04cf\u04b8\u04a1\u04cf\u04a2\u04e7\u04a2\u04d3\u04bd\u04c9\u049d\u04c4\u04a6\u04c5\u04ed\u04b9\u04ad\u04a8\u04e7\u04d2\u04f0\u04cf\u04a9\u04c1\u04ee\u04f6\u04cf\u04d6\u04d6\u04fe\u04dd\u04c8\u04c5", (byte) 56, 68);
                        encodedStrings[3] = EncodedTextO.A("\u013e\u015e\u0168\u0148\u0166\u0156\u0160\u0146\u0139\u012b\u013a\u0137", (byte) 56, 65);
                        encodedStrings[4] = EncodedTextL.F("\u054a\u0539\u0543\u055a\u054b\u0567\u0568\u0532\u0548\u0565\u0533\u054e\u0577\u0556\u053a\u0550\u057c\u055b\u0572\u053a\u054a\u055b\u057b\u055c\u0570\u057d\u053f\u0561\u0546\u0553\u0567\u058d\u055c\u058f\u058a\u0565\u0547\u057f\u057b\u0593\u0595\u0564\u0581\u055c", (byte) 56, 70);
                        encodedStrings[5] = EncodedTextH.B("\u013b\u0141\u0135\u0161\u0162\u0124\u014c\u0165\u016a\u0148\u0144\u0140\u015d\u012e\u0147\u0143\u0158\u012b\u0156\u0159\u016e\u0155\u015e\u015a\u014f\u014b\u017c\u017a\u0185\u014e\u0140\u0153", (byte) 56, 66);
                        encodedStrings[6] = ChatStringDecoder.D("\u04ac\u04cc\u04d6\u04b6\u04d4\u04c4\u04ce\u04b4\u04a7\u0499\u04a8\u04a5", (byte) 56, 68);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = EncodedTextF.E("\u0542\u0541\u052c\u054f\u0548\u0529\u055f\u052c\u0544\u0534\u0553\u053c", (byte) 56, 69);
                        encodedStrings[1] = EncodedTextO.E("\u0535\u055d\u0540\u054c\u052e\u0541\u056c\u052c\u0570\u0565\u0536\u053c", (byte) 56, 69);
                        encodedStrings[2] = ErrorText.C("\u04b3\u04a2\u04ac\u04c3\u04b4\u04d0\u04d1\u049b\u04b1\u04ce\u049e\u04cf\u04b8\u04a1\u04cf\u04a2\u04e7\u04a2\u04d3\u04bd\u04c9\u049d\u04c4\u04a6\u04c5\u04ed\u04b9\u04ad\u04a8\u04e7\u04d2\u04f0\u04ee\u04bf\u04ca\u04b2\u04b4\u04db\u04e9\u04f1\u04e9\u04d8\u04ea\u04c5", (byte) 56, 67);
                        encodedStrings[3] = AlertText.A("\u0145\u0135\u0145\u011d\u016b\u013d\u016b\u016e\u0159\u013c\u0160\u0137", (byte) 56, 65);
                        encodedStrings[4] = ReasonMessages.B("\u0145\u0134\u013e\u0155\u0146\u0162\u0163\u012d\u0143\u0160\u012e\u0149\u0172\u0151\u0135\u014b\u0177\u0156\u016d\u0135\u0145\u0156\u0176\u0157\u016b\u0178\u013a\u015c\u0141\u014e\u0162\u0188\u0179\u0187\u014a\u0168\u0160\u0145\u018b\u014e\u0187\u0151\u0184\u0157", (byte) 56, 66);
                        encodedStrings[5] = StringDecryptorD.A("\u013b\u0141\u0135\u0161\u0162\u0124\u014c\u0165\u016a\u0148\u0144\u0140\u015d\u012e\u0147\u0143\u0158\u012b\u0156\u0159\u016e\u0156\u0176\u016f\u0137\u0177\u015e\u0181\u0165\u0152\u0144\u0155\u0172\u0159\u015b\u017a\u016c\u015a\u0165\u017c\u0189\u017e\u0190\u0157", (byte) 56, 65);
                        encodedStrings[6] = MessageBundleFour.C("\u04b1\u04d5\u04b6\u04d6\u04b2\u04ae\u049b\u04aa\u04a6\u04ba\u04b0\u04a5", (byte) 56, 67);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = EncodedTextI.B("\u013f\u0164\u0147\u0157\u012a\u012c\u012e\u012f\u012c\u0146\u0166\u0166\u014f\u015f\u0155\u0173\u0148\u0137\u016e\u0175\u0172\u0175\u0146\u0159\u014f\u0159\u0160\u0155\u014f\u0170\u0184\u0161", (byte) 56, 66);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = MessageBundleFour.B("\u015a\u0168\u016b\u0167\u0159\u013a\u014e\u0167\u0145\u0128\u016a\u0132\u0145\u0162\u012c\u0155\u012f\u016c\u0173\u0134\u013b\u0155\u0142\u0143", (byte) 56, 66);
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // Any failure while building the table is rethrown unchanged, so the class fails to
            // initialize and later use raises NoClassDefFoundError.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final class CallSiteLinkage {
        /**
         * Eight slots: cell 1 holds the bootstrap handle, and cells 0 and 2 to 7 hold the seven
         * decodeSite call sites.
         */
        static final AtomicReferenceArray< CallSiteLinkage> cells = new AtomicReferenceArray<>(8);
        /**
         * Exactly one of value and error is meant to be set: keep receives either a linked object
         * with a null error or a null value with the error.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep( int cell, Object value,  LinkageError error) {
            // compareAndSet stores only into an empty cell, and reading the cell back returns
            // whichever entry won, so racing threads all share the first result.
            CallSiteLinkage.cells.compareAndSet(cell, null, new CallSiteLinkage(value, (LinkageError) error));
            return CallSiteLinkage.cells.get(cell);
        }

        Object get() {
            // A cached error is rethrown on every call, so a site that failed once never links
            // later.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * arguments are the lookup, the name and the expected MethodType in that order; index 2 is
         * compared with the target type so a mismatched bootstrap result fails here rather than at
         * invokeExact.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable _e) {
                throw new BootstrapMethodError(_e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity( Class.class.cast(arguments[2])).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable _e) {
                throw new BootstrapMethodError(_e);
            }
        }

        /**
         * If the reflective exception already wraps a LinkageError, that is returned as is;
         * otherwise the exception type picks IllegalAccessError, NoSuchMethodError,
         * NoSuchFieldError or, by default, IncompatibleClassChangeError.
         */
        static LinkageError failure( ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                result = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(exception.getMessage());
            }
            // The cause is the original exception's cause when present, otherwise the exception
            // itself, so the stack trace leads back to the reflective failure.
            result.initCause(exception.getCause() == null ? exception : exception.getCause());
            return result;
        }

        /**
         * Throws its argument unchanged without wrapping; the unchecked cast to T lets a checked
         * throwable escape without a throws clause, and the method never returns normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}
