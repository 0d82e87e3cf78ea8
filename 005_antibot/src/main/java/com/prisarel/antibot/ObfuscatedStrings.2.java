/*
 * Holds a table of Base64-encoded, DES-encrypted strings and decrypts them on demand into a cache,
 * then uses them to build two constant strings and three ServerProfile entries that
 * MisbehaviourDetector callers check against. The static initializer fills the encoded table, and
 * then each resolve method links a lazily created call site whose target is the decrypting method.
 * Each call passes an index and a key derived from static fields. Call-site links and link
 * failures are stored once per slot in an atomic array inside CallSiteLinkage. The order matters:
 * the arrays must exist and initialize() must fill the table before any resolve call, because
 * every decryption reads encrypted and cache.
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
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Static-only holder for the decoded profile table; its public entry points are isDetected, detect
 * and the constant placeholderB.
 */
public class ObfuscatedStrings {
    
    /**
     * The profile fields feed the ServerProfile constructors at the end of the static initializer,
     * grouped as slot, index, key, key mask, flags and extra-array length for each of the three
     * profiles.
     */
    private static int profileTwoSlot;
    
    private static int profileTwoExtraCount;
    
    private static int profileOneFirstFlag;
    
    private static int profileTwoThirdIndex;
    
    private static int profileOneExtraCount;
    
    private static int profileTwoSecondIndex;
    
    private static long profileThreeSecondKey;
    
    private static int profileThreeFirstIndexMask;
    
    private static long profileTwoSecondKey;
    
    private static long profileTwoFirstKeyMask;
    
    private static long profileOneSecondKeyMask;
    
    private static int placeholderAIndex;
    
    private static int profileCount;
    
    /**
     * Rotate-right expression: Java masks an int shift distance to its low 5 bits, so 83 acts as
     * 19 and ~83 + 1 equals -83, which makes the two halves a rotation by 19; this gives the
     * length of cache.
     */
    private static int cacheSize = 7340032 >>> 83 | 7340032 << ~83 + 1;
    
    private static int profileThreeFourthIndex;
    
    private static int profileThreeThirdIndex;
    
    private static int profileTwoFirstIndex;
    
    private static int placeholderBIndex;
    
    private static long profileThreeThirdKey;
    
    private static long profileTwoFirstKey;
    
    /**
     * Base64 ciphertexts indexed by the same int that a(...) receives; filled by initialize() and
     * never written again afterwards in this class.
     */
    private static String[] encrypted;
    
    private static long profileTwoFourthKey;
    
    private static int profileOneSecondFlag;
    
    private static int profileThreeFourthIndexMask;
    
    private static long profileThreeFirstKey;
    
    private static long profileTwoThirdKey;
    
    private static long profileOneFirstKey;
    
    private static long profileThreeSecondKeyMask;
    
    private static int profileOneFourthIndex;
    
    /**
     * Decrypted plaintexts, same indexes as encrypted; a null slot means that entry has not been
     * decrypted yet.
     */
    private static String[] cache;
    
    /**
     * Set once in the static initializer from table index placeholderAIndex; it is private and is
     * not read again in this class.
     */
    private static final String placeholderA;
    
    private static int profileOneFirstIndex;
    
    private static int profileTwoFourthIndex;
    
    private static long profileThreeFourthKey;
    
    private static int placeholderBIndexMask;
    
    private static long profileTwoSecondKeyMask;
    
    private static int profileOneSecondIndex;
    
    private static int profileOneThirdIndex;
    
    private static int profileOneSlot;
    
    /**
     * Written inside initialize() and XORed there with a fixed constant to form the 8-byte DES key
     * material.
     */
    private static long keySeed;
    
    private static int profileThreeSecondIndex;
    
    private static long profileOneFourthKeyMask;
    
    private static long profileTwoThirdKeyMask;
    
    private static long profileOneFourthKey;
    
    private static int profileThreeSecondFlag;
    
    private static long profileOneThirdKey;
    
    private static int profileThreeFirstFlag;
    
    private static int profileThreeSlot;
    
    private static int profileThreeExtraCount;
    
    private static long placeholderAKey;
    
    /**
     * Built in the static initializer and handed unchanged to every MisbehaviourDetector call, so
     * all detector calls see the same three-profile array.
     */
    private static final StorageConfig[] profiles;
    
    private static int profileTwoFirstFlag;
    
    private static long profileOneSecondKey;
    
    /**
     * Another rotate-right expression, by 30 here; the trailing & ~0 ANDs with all ones and
     * changes nothing. The result sizes encrypted, which must cover every index initialize()
     * writes and a(...) reads.
     */
    private static int tableSize = (-2147483645 >>> 30 | -2147483645 << ~30 + 1) & ~0;
    
    public static final String placeholderB;
    
    private static int profileThreeFirstIndex;
    
    private static long placeholderBKey;
    
    private static int profileTwoSecondFlag;
    
    static {
        // Every field is set here before any resolve method runs, because the resolve calls below
        // read these values as indexes and keys.
        placeholderAIndex = Integer.reverse(0);
        placeholderAKey = Long.reverse(685185733137996411L);
        placeholderBIndex = 33554432 >>> 185 | 33554432 << -185;
        placeholderBIndexMask = Integer.reverse(-1);
        placeholderBKey = Long.reverse(685185733137996411L);
        // profileCount sizes the profile array, so it must be larger than each of the three slot
        // values used below or the stores throw ArrayIndexOutOfBoundsException.
        profileCount = Integer.reverse(-1073741824);
        profileOneSlot = (0 >>> 38 | 0 << -38) & ~0;
        profileOneFirstIndex = Integer.reverse(1073741824);
        profileOneFirstKey = Long.reverse(685185733137996411L);
        profileOneSecondIndex = Integer.reverse(-1073741824);
        profileOneSecondKey = Long.reverse(-8249955927565067653L);
        profileOneSecondKeyMask = Long.reverse(-8935141660703064064L);
        profileOneThirdIndex = (16 >>> 2 | 16 << -2) & ~0;
        profileOneThirdKey = Long.reverse(685185733137996411L);
        profileOneFourthIndex = (1342177280 >>> 188 | 1342177280 << -188) & ~0;
        profileOneFourthKey = Long.reverse(-8249955927565067653L);
        profileOneFourthKeyMask = Long.reverse(-8935141660703064064L);
        profileOneFirstFlag = Integer.reverse(0);
        profileOneSecondFlag = 0 >>> 130 | 0 << ~130 + 1;
        profileOneExtraCount = Integer.reverse(0);
        profileTwoSlot = Integer.reverse(Integer.MIN_VALUE);
        profileTwoFirstIndex = Integer.reverse(1610612736);
        profileTwoFirstKey = Long.reverse(-8249955927565067653L);
        profileTwoFirstKeyMask = Long.reverse(-8935141660703064064L);
        profileTwoSecondIndex = (58720256 >>> 87 | 58720256 << ~87 + 1) & ~0;
        profileTwoSecondKey = Long.reverse(-8249955927565067653L);
        profileTwoSecondKeyMask = Long.reverse(-8935141660703064064L);
        profileTwoThirdIndex = 536870912 >>> 122 | 536870912 << ~122 + 1;
        profileTwoThirdKey = Long.reverse(-8249955927565067653L);
        profileTwoThirdKeyMask = Long.reverse(-8935141660703064064L);
        profileTwoFourthIndex = (-2147483644 >>> 191 | -2147483644 << -191) & ~0;
        profileTwoFourthKey = Long.reverse(685185733137996411L);
        profileTwoFirstFlag = 0 >>> 132 | 0 << ~132 + 1;
        profileTwoSecondFlag = Integer.reverse(0);
        profileTwoExtraCount = Integer.reverse(0);
        profileThreeSlot = Integer.reverse(1073741824);
        profileThreeFirstIndex = Integer.reverse(1342177280);
        profileThreeFirstIndexMask = Integer.reverse(-1);
        profileThreeFirstKey = Long.reverse(685185733137996411L);
        profileThreeSecondIndex = Integer.reverse(-805306368);
        profileThreeSecondKey = Long.reverse(-8249955927565067653L);
        profileThreeSecondKeyMask = Long.reverse(-8935141660703064064L);
        profileThreeThirdIndex = Integer.reverse(805306368);
        profileThreeThirdKey = Long.reverse(685185733137996411L);
        profileThreeFourthIndex = 109051904 >>> 119 | 109051904 << -119;
        profileThreeFourthIndexMask = Integer.reverse(-1);
        profileThreeFourthKey = Long.reverse(685185733137996411L);
        profileThreeFirstFlag = 0 >>> 65 | 0 << -65;
        profileThreeSecondFlag = Integer.reverse(0);
        profileThreeExtraCount = (0 >>> 111 | 0 << ~111 + 1) & ~0;
        // Both arrays must be allocated before initialize(), which writes encrypted, and before
        // the first decryption, which reads and writes cache.
        cache = new String[cacheSize];
        encrypted = new String[tableSize];
        // Fills the encoded table; if it throws, the class fails to initialize and later uses of
        // this class report an initialization error.
        initialize();
        // Goes through the call site in cell 0 to a(...), which decrypts
        // encrypted[placeholderAIndex] using a key derived from placeholderAKey.
        placeholderA = resolvePlaceholderA(placeholderAIndex, placeholderAKey);
        // The AND with the mask keeps only the bits the mask keeps; some fields are passed raw and
        // others are combined with a mask first, and each pairing must stay as written for the
        // derived key to match its ciphertext.
        placeholderB = resolvePlaceholderB(placeholderBIndex & placeholderBIndexMask, placeholderBKey);
        // Filled by slot number rather than in order, so each profile lands at whatever index its
        // slot field gives.
        StorageConfig[] tables = new StorageConfig[profileCount];
        // Each ServerProfile receives four decrypted strings, two booleans from the flag fields
        // (any nonzero value is true) and an empty ProtectedString array whose length is the
        // extra-count field.
        tables[profileOneSlot] = new ServerProfile(resolveProfileOneFirst(profileOneFirstIndex, profileOneFirstKey), resolveProfileOneSecond(profileOneSecondIndex, profileOneSecondKey ^ profileOneSecondKeyMask), resolveProfileOneThird(profileOneThirdIndex, profileOneThirdKey), resolveProfileOneFourth(profileOneFourthIndex, profileOneFourthKey ^ profileOneFourthKeyMask), profileOneFirstFlag != 0, profileOneSecondFlag != 0, new ProtectedString[profileOneExtraCount]);
        tables[profileTwoSlot] = new ServerProfile(resolveProfileTwoFirst(profileTwoFirstIndex, profileTwoFirstKey ^ profileTwoFirstKeyMask), resolveProfileTwoSecond(profileTwoSecondIndex, profileTwoSecondKey ^ profileTwoSecondKeyMask), resolveProfileTwoThird(profileTwoThirdIndex, profileTwoThirdKey ^ profileTwoThirdKeyMask), resolveProfileTwoFourth(profileTwoFourthIndex, profileTwoFourthKey), profileTwoFirstFlag != 0, profileTwoSecondFlag != 0, new ProtectedString[profileTwoExtraCount]);
        // The third profile masks two of its indexes with all-ones-derived masks and XORs only its
        // second key with a mask; each resolve method uses its own cell, so none shares a linked
        // call site with another.
        tables[profileThreeSlot] = new ServerProfile(resolveProfileThreeFirst(profileThreeFirstIndex & profileThreeFirstIndexMask, profileThreeFirstKey), resolveProfileThreeSecond(profileThreeSecondIndex, profileThreeSecondKey ^ profileThreeSecondKeyMask), resolveProfileThreeThird(profileThreeThirdIndex, profileThreeThirdKey), resolveProfileThreeFourth(profileThreeFourthIndex & profileThreeFourthIndexMask, profileThreeFourthKey), profileThreeFirstFlag != 0, profileThreeSecondFlag != 0, new ProtectedString[profileThreeExtraCount]);
        // Assigned last, so profiles is only visible once all three slots are filled.
        profiles = tables;
    }
    
    /**
     * Builds a DES decrypt cipher from keySeed and then fills encrypted through helper decoder
     * classes; those helpers are called with an empty string, a byte and an int, and their return
     * values become the stored ciphertext strings.
     */
    private static void initialize() {
        try {
            keySeed = -2424947456721403471L;
            // XOR with the same constant that a(...) also folds into its key, giving the 64-bit
            // value split into key bytes below.
            final long key = keySeed ^ 0x6c53750aed957b5dL;
            final Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            // Big-endian split: keyBytes[0] is the top byte and byte i is (key << 8*i) >>> 56; for
            // key 0x0102030405060708 this yields 01, 02, ..., 08.
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec reads the first 8 bytes, and the IV is
            // eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Only step 0 runs under this loop bound, so the case 0 block is the one that fills
            // indexes 0 through 13.
            for (int step = 0; step < 1; ++step) {
                switch (step) {
                    case 0: {
                        encrypted[0] = DecoderTwelve.restore("", (byte)7, 70);
                        encrypted[1] = DecoderSix.restore("", (byte)7, 70);
                        encrypted[2] = DecoderOne.reveal("", (byte)7, 69);
                        encrypted[3] = StringCipherGamma.restore("", (byte)7, 70);
                        encrypted[4] = StringDecryptor3.unmask("", (byte)7, 66);
                        encrypted[5] = StringDecryptor3.decode("", (byte)7, 68);
                        encrypted[6] = StringDecryptor2.unscramble("", (byte)7, 65);
                        encrypted[7] = DecoderThree.decode("", (byte)7, 68);
                        encrypted[8] = MessageDecoder8.unmask("", (byte)7, 66);
                        encrypted[9] = DecoderThree.restore("", (byte)7, 70);
                        encrypted[10] = StringCipherGamma.reveal("", (byte)7, 69);
                        encrypted[11] = MessageDecoder8.reveal("", (byte)7, 69);
                        encrypted[12] = StringDecoderSix.decipher("", (byte)7, 67);
                        encrypted[13] = StringDecoderNine.unscramble("", (byte)7, 65);
                        break;
                    }
                    case 1: {
                        encrypted[0] = MessageDecoder6.restore("", (byte)7, 70);
                        encrypted[1] = MessageDecoder8.decipher("", (byte)7, 67);
                        encrypted[2] = DecoderSix.decode("", (byte)7, 68);
                        encrypted[3] = StringDecryptor2.decode("", (byte)7, 68);
                        encrypted[4] = DecoderSeven.restore("", (byte)7, 70);
                        encrypted[5] = StringDecoderNine.decode("", (byte)7, 68);
                        encrypted[6] = DecoderTwo.unscramble("", (byte)7, 65);
                        encrypted[7] = MessageDecoder6.restore("", (byte)7, 70);
                        encrypted[8] = MessageDecoder8.reveal("", (byte)7, 69);
                        encrypted[9] = StringDecoderTwo.unscramble("", (byte)7, 65);
                        encrypted[10] = MessageDecoder1.restore("", (byte)7, 70);
                        encrypted[11] = DecoderEleven.decipher("", (byte)7, 67);
                        encrypted[12] = MessageDecoder7.restore("", (byte)7, 70);
                        encrypted[13] = DecoderNine.reveal("", (byte)7, 69);
                        break;
                    }
                    case 2: {
                        encrypted[0] = StringDecryptor3.restore("", (byte)7, 70);
                        break;
                    }
                    case 4: {
                        encrypted[0] = StringDecryptor2.unmask("", (byte)7, 66);
                        break;
                    }
                }
            }
        }
        catch (Throwable t) {
            // Rethrows any failure, checked or not, without wrapping, so the caller sees the
            // original exception type.
            throw sneakyThrow(t);
        }
    }
    
    // Decrypts and caches one table entry; the bootstrap method finds this method by its name "a".
    private static String a(final int index, final long signer) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Folds both 0x21 and the shared constant into the caller's key, so the signer argument
        // must equal the intended DES key XOR those two values; a different signer yields a
        // different key and usually a BadPaddingException.
        final long keyPart = signer ^ 0x21L ^ 0x6c53750aed957b5dL;
        // Cache check is not synchronized; two threads may both decrypt the same slot, and each
        // writes the same plaintext for the same inputs.
        if (cache[index] == null) {
            final Cipher cipher;
            final SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                // Lookup failures of the cipher or key factory become an unchecked
                // RuntimeException whose message comes from a helper decoder.
                throw new RuntimeException(MessageDecoder1.restore("", (byte)92, 70));
            }
            // Same big-endian byte split as in initialize(), applied to keyPart.
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(keyPart >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(keyPart << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 decoding, DES decryption and UTF-8 decoding happen in that order; a malformed
            // encrypted[index] fails at Base64 decoding with IllegalArgumentException, and an
            // index outside the array throws ArrayIndexOutOfBoundsException.
            cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return cache[index];
    }
    
    /**
     * Delegates to the detector with the shared profiles array; the result depends only on what
     * matches returns.
     */
    public static boolean isDetected(final MisbehaviourDetector misbehaviourDetector) {
        return misbehaviourDetector.matches(profiles);
    }
    
    /**
     * Same delegation as isDetected but returns the detector's full DetectionResult.
     */
    public static DetectionResult detect(final MisbehaviourDetector misbehaviourDetector) {
        return misbehaviourDetector.detect(profiles);
    }
    
    /**
     * Bootstrap-shaped method (Lookup, name, MethodType) that returns a MutableCallSite targeting
     * a(...). The handle is adapted with asType to the requested site type, so the (int, long)
     * String sites the resolve methods request invoke a(...) directly.
     */
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String methodName, final MethodType methodType) {
        try {
            // The method descriptor comes from a helper decoder and must describe a(...)'s
            // parameters and return type, or findStatic throws and the catch below reports the
            // name and type.
            return new MutableCallSite(lookup.findStatic(ObfuscatedStrings.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherZeta.reveal("", (byte)59, 69), ObfuscatedStrings.class.getClassLoader())).asType(methodType));
        }
        catch (Exception e) {
            // Wraps the failure and appends the requested name and type text to a helper-decoded
            // message so the broken link can be identified.
            throw new RuntimeException(MessageDecoder7.unscramble("", (byte)59, 65) + methodName + StringCipherGamma.decipher("", (byte)59, 67) + methodType.toString(), e);
        }
    }
    
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable ex) throws T {
        throw (T) ex;
    }
    
    /**
     * Links cell 0 on the first call and reuses the stored CallSite afterwards; a LinkageError
     * during linking is stored too, so every later call rethrows that same error instead of
     * retrying.
     */
    private static String resolvePlaceholderA(final int signer, final long key) {
        CallSiteLinkage resolution = CallSiteLinkage.cells.get(0);
        if (resolution == null) {
            try {
                resolution = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                resolution = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String shape; signer and key are already int
            // and long, and the String cast matches the return type.
            return (String)((CallSite)resolution.get()).getTarget().invokeExact(signer, key);
        }
        catch (Throwable t) {
            // Any exception thrown by the target, including the checked ones a(...) declares, is
            // rethrown unchanged.
            throw CallSiteLinkage.pass(t);
        }
    }
    
    /**
     * Looks up the static bootstrap method once and stores it in cell 1, which is why the string
     * cells skip index 1.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage resolution = CallSiteLinkage.cells.get(1);
        if (resolution == null) {
            try {
                resolution = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ObfuscatedStrings.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                // Reflective failures are turned into matching LinkageError subclasses so they can
                // be stored in a CallSiteLinkage, whose error field only holds LinkageError.
                resolution = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            }
            catch (LinkageError error2) {
                resolution = CallSiteLinkage.keep(1, null, error2);
            }
        }
        // Throws the stored LinkageError if the lookup failed, so every caller of the handle sees
        // that failure.
        return (MethodHandle)resolution.get();
    }
    
    /**
     * Signature a bootstrap method must have here: (Lookup, String, MethodType) returning Object,
     * matching bootstrap(...) above.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] parameterTypes = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameterTypes);
    }
    
    /**
     * Call-site shape used by every resolve method: (int, long) String, the same shape as a(...).
     */
    private static MethodType stringSiteType() {
        final Class<?>[] parameterTypes = { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, parameterTypes);
    }
    
    /**
     * Same lazy link-then-invoke pattern as resolvePlaceholderA, on cell 2.
     */
    private static String resolvePlaceholderB(final int signer, final long key) {
        CallSiteLinkage resolution = CallSiteLinkage.cells.get(2);
        if (resolution == null) {
            try {
                resolution = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                resolution = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)resolution.get()).getTarget().invokeExact(signer, key);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    /**
     * Cell 3; the remaining resolve methods repeat this pattern with cells 4 through 14, one cell
     * per method.
     */
    private static String resolveProfileOneFirst(final int signer, final long key) {
        CallSiteLinkage resolution = CallSiteLinkage.cells.get(3);
        if (resolution == null) {
            try {
                resolution = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                resolution = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)resolution.get()).getTarget().invokeExact(signer, key);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    /**
     * Cell 4; called with the second key already XORed with its mask by the static initializer.
     */
    private static String resolveProfileOneSecond(final int signer, final long key) {
        CallSiteLinkage resolution = CallSiteLinkage.cells.get(4);
        if (resolution == null) {
            try {
                resolution = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                resolution = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)resolution.get()).getTarget().invokeExact(signer, key);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    /**
     * Cell 5; receives its key without a mask.
     */
    private static String resolveProfileOneThird(final int signer, final long key) {
        CallSiteLinkage resolution = CallSiteLinkage.cells.get(5);
        if (resolution == null) {
            try {
                resolution = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                resolution = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)resolution.get()).getTarget().invokeExact(signer, key);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    /**
     * Cell 6; fourth string of the first profile, key XORed with its mask by the caller.
     */
    private static String resolveProfileOneFourth(final int signer, final long key) {
        CallSiteLinkage resolution = CallSiteLinkage.cells.get(6);
        if (resolution == null) {
            try {
                resolution = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                resolution = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)resolution.get()).getTarget().invokeExact(signer, key);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    /**
     * Cell 7; first string of the second profile.
     */
    private static String resolveProfileTwoFirst(final int signer, final long key) {
        CallSiteLinkage resolution = CallSiteLinkage.cells.get(7);
        if (resolution == null) {
            try {
                resolution = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                resolution = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String)((CallSite)resolution.get()).getTarget().invokeExact(signer, key);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    /**
     * Cell 8; second string of the second profile.
     */
    private static String resolveProfileTwoSecond(final int signer, final long key) {
        CallSiteLinkage resolution = CallSiteLinkage.cells.get(8);
        if (resolution == null) {
            try {
                resolution = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                resolution = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String)((CallSite)resolution.get()).getTarget().invokeExact(signer, key);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    /**
     * Cell 9; third string of the second profile.
     */
    private static String resolveProfileTwoThird(final int signer, final long key) {
        CallSiteLinkage resolution = CallSiteLinkage.cells.get(9);
        if (resolution == null) {
            try {
                resolution = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                resolution = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String)((CallSite)resolution.get()).getTarget().invokeExact(signer, key);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    /**
     * Cell 10; fourth string of the second profile, key passed unmasked.
     */
    private static String resolveProfileTwoFourth(final int signer, final long key) {
        CallSiteLinkage resolution = CallSiteLinkage.cells.get(10);
        if (resolution == null) {
            try {
                resolution = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                resolution = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String)((CallSite)resolution.get()).getTarget().invokeExact(signer, key);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    /**
     * Cell 11; the caller ANDs the index with a mask before passing it in.
     */
    private static String resolveProfileThreeFirst(final int signer, final long key) {
        CallSiteLinkage resolution = CallSiteLinkage.cells.get(11);
        if (resolution == null) {
            try {
                resolution = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                resolution = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String)((CallSite)resolution.get()).getTarget().invokeExact(signer, key);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    /**
     * Cell 12; second string of the third profile.
     */
    private static String resolveProfileThreeSecond(final int signer, final long key) {
        CallSiteLinkage resolution = CallSiteLinkage.cells.get(12);
        if (resolution == null) {
            try {
                resolution = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                resolution = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String)((CallSite)resolution.get()).getTarget().invokeExact(signer, key);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    /**
     * Cell 13; third string of the third profile.
     */
    private static String resolveProfileThreeThird(final int signer, final long key) {
        CallSiteLinkage resolution = CallSiteLinkage.cells.get(13);
        if (resolution == null) {
            try {
                resolution = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                resolution = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String)((CallSite)resolution.get()).getTarget().invokeExact(signer, key);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    /**
     * Cell 14, the last slot in the 15-entry cells array; adding another resolve method requires
     * enlarging that array.
     */
    private static String resolveProfileThreeFourth(final int signer, final long key) {
        CallSiteLinkage resolution = CallSiteLinkage.cells.get(14);
        if (resolution == null) {
            try {
                resolution = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (LinkageError error) {
                resolution = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (String)((CallSite)resolution.get()).getTarget().invokeExact(signer, key);
        }
        catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
    
    /**
     * One-shot result holder: each instance holds either a linked value or the LinkageError raised
     * while linking, and the static cells array keeps one instance per resolve slot.
     */
    private static final class CallSiteLinkage
    {
        /**
         * Fifteen slots (0 to 14) whose compare-and-set updates let concurrent first calls agree
         * on a single stored result.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;
        
        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * First writer wins: compareAndSet only succeeds on a null slot, and the method always
         * returns whatever the slot holds, so a losing thread discards its own result and uses the
         * winner's.
         */
        static CallSiteLinkage keep(final int cell, final Object value, final LinkageError error) {
            CallSiteLinkage.cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return CallSiteLinkage.cells.get(cell);
        }
        
        /**
         * Rethrows the same stored error object on every call, so a failed link is never retried.
         */
        Object get() throws LinkageError {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Runs the bootstrap handle with (lookup, name, type) and checks that the result is a
         * CallSite whose target type equals args[2]; Errors pass through unchanged and any other
         * Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Runs a bootstrap whose first parameter must be Lookup and whose parameter count must be
         * at least two, then passes the result through an identity handle for the class in
         * args[2], which checks the value against that class.
         */
        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        /**
         * Prefers an existing LinkageError cause; otherwise starts from
         * IncompatibleClassChangeError and replaces it by the more specific error for access,
         * missing-method or missing-field failures, since those checks run after the default is
         * set.
         */
        static LinkageError failure(final ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                failure = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(error.getMessage());
            }
            // The new error's cause is the original exception's cause when it has one, otherwise
            // the original exception itself.
            failure.initCause((error.getCause() == null) ? error : error.getCause());
            return failure;
        }
        
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
        
        static {
            // Size must equal the number of distinct cell indexes used above, which run from 0 to
            // 14.
            cells = new AtomicReferenceArray<CallSiteLinkage>(15);
        }
    }
}
