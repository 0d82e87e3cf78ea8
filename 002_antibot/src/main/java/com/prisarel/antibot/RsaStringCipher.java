/*
 * Holds RSA helpers that encrypt and decrypt byte arrays and Base64 text with a public key read
 * from a bundled resource. Encryption places a block of SecureRandom bytes ahead of the input and
 * runs an RSA Cipher; decryption runs the Cipher and drops the leading bytes. Algorithm names, the
 * resource path and error messages are fetched by index through the stringSite methods. Each of
 * those links a MutableCallSite once, caches it in CallSiteLinkage.cells, and the call site runs
 * a(), which DES-decrypts an entry of encryptedStrings and caches the plain text. The static block
 * must fill the numeric fields and both string arrays before any of this runs.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class RsaStringCipher {
    private static long seedH;
    private static long seedAe;
    /**
     * Passed to Cipher.init by cipherWithMode, so encryptPadded's direction comes from this static
     * block value rather than a Cipher constant.
     */
    private static int encryptMode;
    private static PublicKey publicKey;
    private static long zeroMask;
    private static long cipherKey;
    /**
     * Count of leading bytes that decryptTrimmed drops from the decrypted block; it has to match
     * the prefix length that encryptPadded writes.
     */
    private static int trimOffset;
    private static long maskB2;
    private static int seedAh;
    private static int maskAg;
    private static int  seedG;
    private static int  seedS;
    /**
     * Shared by every encryptPadded call and assigned last in the static block; nothing earlier in
     * that block reads it.
     */
    private static final  SecureRandom random;
    private static int sizeI;
    private static int  maskY;
    private static int decryptMode;
    private static int  seedM;
    private static int  shiftP;
    private static int seedAd;
    private static int  zeroE;
    private static int  seedO;
    private static long seedD;
    private static int  maskF;
    private static int shiftAc;
    private static long sixValue;
    /**
     * Base64 ciphertexts indexed by the int argument of a(); initStrings fills slots 0 to 7.
     */
    private static int maskQ; private static String [] encryptedStrings; private static long seedAa;
    private static long maskV; private static long maskW;
    private static int decodedStrings = Integer.reverse(0);
    private static int  seedR;
    /**
     * Cache for a(): a null slot means that index has not been decrypted yet, and a filled slot is
     * returned with no cipher work.
     */
    private static int shiftK; private static String [] decryptedStrings; private static int maxNameLength;
    private static long maskL;
    private static long zeroJ;
    private static int noClassArgCount;
    
    /**
     * Loads the key only once: later calls return the cached field, and encrypt, encryptToString,
     * decrypt and decryptString read that field directly, so this must run before them.
     */
    public static PublicKey loadPublicKey() {
        if (publicKey == null) {
            // try-with-resources closes the stream even when parsing fails; the resource name
            // comes from string site 0.
            try (InputStream input = ResourceCodec.openResource(stringSite0(decodedStrings, maskB2 ^ seedD))) {
                publicKey = parsePublicKey(ResourceCodec.readBytes(input));
            } catch (GeneralSecurityException | IOException e) {
                // IO and key-spec failures are both turned into an unchecked exception that keeps
                // the cause.
                throw new RuntimeException(stringSite1(seedG, seedH), e);
            }
        }
        return publicKey;
    }
    
    /**
     * Wraps any GeneralSecurityException as a RuntimeException, with the cached public key.
     */
    public static byte[] encrypt(byte[] bytes) {
        return encryptChecked(bytes, publicKey);
    }
    
    public static String encryptToString(byte[] bytes) {
        return encryptToBase64(bytes, publicKey);
    }
    
    /**
     * Decrypts with the same public key field that encrypt uses; no private key is involved here.
     */
    public static byte[] decrypt(byte[] bytes) {
        return decryptBytes(bytes, publicKey);
    }
    
    public static byte[] decryptString(String text) {
        return decryptBase64(text, publicKey);
    }
    
    // Resolved by name through the call-site bootstrap, so this method keeps its short name.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The cache key is derived from the seed by two XORs, so each call site's long argument
        // selects the DES key used for its index.
        final long keyBits = (seed ^ 0x6DL) ^ 0x547C56A2EF201EC7L;
        if (RsaStringCipher.decryptedStrings[index] == null) {
            Cipher instance;
            SecretKeyFactory keyFactory;
            try {
                // Both engines are created per miss; if either lookup throws, the cause is dropped
                // and a RuntimeException is raised with a message from StringDecoderA3.C.
                instance = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception ex) {
                throw new RuntimeException(StringDecoderA3.C("", (byte)87, 67));
            }
            // Splits keyBits into the eight bytes that DESKeySpec needs, most significant first.
            final byte[] array = new byte[8];
            array[0] = (byte)(keyBits >>> 56);
            int i = 1;
            while (i < 8) {
                // Shifting left by i*8 and then right by 56 isolates byte i. With keyBits
                // 0x1122334455667788 and i=1, the left shift gives 0x2233445566778800 and the
                // right shift gives 0x22, so the array ends up as 11, 22, ..., 88.
                array[i] = (byte)(keyBits << i * 8 >>> 56);
                ++i;
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            instance.init(2, keyFactory.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            // Decrypts the Base64 entry, reads the result as UTF-8 and stores it. Decryption runs
            // once per index, and later calls with the same index return this stored text whatever
            // seed they pass.
            RsaStringCipher.decryptedStrings[index] = new String(instance.doFinal(Base64.getDecoder().decode(RsaStringCipher.encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return RsaStringCipher.decryptedStrings[index];
    }
    
    /**
     * Bootstrap for the string sites: links a MutableCallSite whose target is this class's static
     * method named by the byte array, adapted with asType to the type the caller asked for.
     */
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        try {
            // The target's own type comes from a method descriptor string resolved with this
            // class's loader; asType then has to convert it to stringSiteType, or linking fails.
            return new MutableCallSite((lookup.findStatic(RsaStringCipher.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(HexStringDecoder.F("", (byte)64, 70), RsaStringCipher.class.getClassLoader()))).asType(methodType));
        }
        catch (Exception ex) {
            // Any lookup or adaptation failure is rethrown unchecked, with the requested name and
            // type in the message.
            throw new RuntimeException(StringDecoderF.D("", (byte)64, 68) + s + StringDecoderD.E("", (byte)64, 69) + methodType.toString(), ex);
        }
    }
    
    /**
     * Reads X.509 SubjectPublicKeyInfo bytes; the KeyFactory algorithm name is fetched from string
     * site 2.
     */
    public static PublicKey parsePublicKey(final byte[] encoded) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return KeyFactory.getInstance(stringSite2(RsaStringCipher.sizeI, zeroJ)).generatePublic(new X509EncodedKeySpec(encoded));
    }
    
    /**
     * Runs one doFinal over the whole input, so the input has to fit into a single block for the
     * chosen transformation and key size.
     */
    public static byte[] cipherWithMode(final byte[] input, final Key key) throws NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, InvalidKeyException, NoSuchPaddingException {
        final Cipher instance = Cipher.getInstance(stringSite3(RsaStringCipher.noClassArgCount, RsaStringCipher.maskV ^ RsaStringCipher.maskW));
        // Uses encryptMode from the static block; the transformation name comes from string site
        // 3.
        instance.init(RsaStringCipher.encryptMode, key);
        return instance.doFinal(input);
    }
    
    /**
     * Unchecked wrapper around decryptTrimmed; the message comes from string site 4.
     */
    public static byte[] decryptBytes(final byte[] bytes, final Key key) {
        try {
            return decryptTrimmed(bytes, key);
        }
        catch (GeneralSecurityException ex) {
            throw new RuntimeException(stringSite4(RsaStringCipher.maskY, RsaStringCipher.zeroMask ^ RsaStringCipher.seedAa), ex);
        }
    }

    /**
     * Reverses encryptPadded: decrypts the block, then strips the random prefix.
     */
    public static byte[] decryptTrimmed(final byte[] input,final Key key)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
    {
        byte[] decrypted = cipherWithDecryptMode(input,key);
        int len = decrypted.length;
        // Keeps bytes from trimOffset to the end; if trimOffset is larger than the decrypted
        // length, copyOfRange throws.
        byte [] newNum = Arrays.copyOfRange(decrypted,trimOffset,len);
        return newNum;
    }



    /**
     * Reads PKCS#8 bytes into a private key; the algorithm name comes from string site 5.
     */
    public static PrivateKey parsePrivateKey(final byte[] encoded) throws NoSuchAlgorithmException, InvalidKeySpecException {
        return (KeyFactory.getInstance(stringSite5(RsaStringCipher.shiftK, RsaStringCipher.maskL))).generatePrivate(new PKCS8EncodedKeySpec(encoded));
    }

    /**
     * Builds a buffer of prefix plus payload, then encrypts it, so each call yields a different
     * ciphertext for the same input.
     */
    public static byte[] encryptPadded(final byte[] input, final Key key) throws NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, InvalidKeyException, NoSuchPaddingException {
        // seedO extra bytes are reserved for the random prefix.
        final byte[] padded = new byte[input.length + RsaStringCipher.seedO];
        final byte[] salt = new byte[RsaStringCipher.shiftP];
        // A fresh salt is drawn on every call from the shared SecureRandom.
        RsaStringCipher.random.nextBytes(salt);
        // The salt is copied into the front of the buffer, since both offsets are zero (zero
        // rotated or bit-reversed stays zero).
        System.arraycopy(salt, RsaStringCipher.maskQ, padded, RsaStringCipher.seedR, salt.length);
        // The input starts at maxNameLength, which equals seedO, so it fills exactly the last
        // input.length bytes of the buffer.
        System.arraycopy(input, RsaStringCipher.seedS, padded, RsaStringCipher.maxNameLength, input.length);
        return cipherWithMode(padded, key);
    }
    
    /**
     * Base64.getDecoder rejects malformed text with IllegalArgumentException before any cipher
     * work starts.
     */
    public static byte[] decryptBase64(final String s, final Key key) {
        return decryptBytes(Base64.getDecoder().decode(s), key);
    }
    
    /**
     * Converts checked security failures into RuntimeException, with a message from string site 6.
     */
    public static byte[] encryptChecked(final byte[] array, final Key key) {
        try {
            return encryptPadded(array, key);
        }
        catch (GeneralSecurityException ex) {
            throw new RuntimeException(stringSite6(RsaStringCipher.seedM, RsaStringCipher.sixValue), ex);
        }
    }
    
    /**
     * Base64 of encryptChecked output, which decryptBase64 with the matching key reverses.
     */
    public static String encryptToBase64(final byte[] array, final Key key) {
        return Base64.getEncoder().encodeToString(encryptChecked(array, key));
    }

    /**
     * Same shape as cipherWithMode, but with decryptMode and the transformation from string site
     * 7.
     */
    public static byte[] cipherWithDecryptMode(final byte[] input, final Key key)
            throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher encrypt = Cipher.getInstance(stringSite7(RsaStringCipher.shiftAc & RsaStringCipher.seedAd, RsaStringCipher.seedAe));
        encrypt.init(RsaStringCipher.decryptMode,key);
        return encrypt.doFinal(input);
    }



    static {
        // Fields are built from bit-reverse and rotate expressions. Several share an input:
        // maskB2/seedD, maskV/maskW and zeroMask/seedAa use the same pair, and seedH, zeroJ,
        // maskL, sixValue and seedAe use one value, so those sites receive equal long keys.
        RsaStringCipher.maskB2 = Long.reverse(-2333388653493255668L);
        RsaStringCipher.seedD = Long.reverse(-5332261958806667264L);
        RsaStringCipher.zeroE = (0 >>> 168 | 0 << -168) & ~0;
        RsaStringCipher.maskF = Integer.reverse(0);
        RsaStringCipher.seedG = 8 >>> 163 | 8 << ~163 + 1;
        RsaStringCipher.seedH = Long.reverse(7610559323740799500L);
        RsaStringCipher.sizeI = 2048 >>> 106 | 2048 << ~106 + 1;
        RsaStringCipher.zeroJ = Long.reverse(7610559323740799500L);
        RsaStringCipher.shiftK = (24576 >>> 205 | 24576 << ~205 + 1) & ~0;
        RsaStringCipher.maskL = Long.reverse(7610559323740799500L);
        RsaStringCipher.seedM = Integer.reverse(536870912);
        RsaStringCipher.sixValue = Long.reverse(7610559323740799500L);
        RsaStringCipher.seedO = 4096 >>> 138 | 4096 << ~138 + 1;
        RsaStringCipher.shiftP = Integer.MIN_VALUE >>> 253 | Integer.MIN_VALUE << ~253 + 1;
        RsaStringCipher.maskQ = 0 >>> 46 | 0 << ~46 + 1;
        RsaStringCipher.seedR = Integer.reverse(0);
        RsaStringCipher.seedS = 0 >>> 230 | 0 << -230;
        // Same expression as seedO: ~138 + 1 equals -138, and & ~0 changes nothing, so the two
        // fields are equal.
        RsaStringCipher.maxNameLength = (4096 >>> 138 | 4096 << -138) & ~0;
        RsaStringCipher.noClassArgCount = Integer.reverse(-1610612736);
        RsaStringCipher.maskV = Long.reverse(-2333388653493255668L);
        RsaStringCipher.maskW = Long.reverse(-5332261958806667264L);
        RsaStringCipher.encryptMode = Integer.reverse(Integer.MIN_VALUE);
        RsaStringCipher.maskY = Integer.reverse(1610612736);
        RsaStringCipher.zeroMask = Long.reverse(-2333388653493255668L);
        RsaStringCipher.seedAa = Long.reverse(-5332261958806667264L);
        RsaStringCipher.trimOffset = (4 >>> 96 | 4 << -96) & ~0;
        RsaStringCipher.shiftAc = Integer.reverse(-536870912);
        RsaStringCipher.seedAd = (-1 >>> 139 | -1 << -139) & ~0;
        RsaStringCipher.seedAe = Long.reverse(7610559323740799500L);
        RsaStringCipher.decryptMode = Integer.reverse(1073741824);
        RsaStringCipher.maskAg = Integer.reverse(268435456);
        RsaStringCipher.seedAh = 8 >>> 64 | 8 << ~64 + 1;
        // Both arrays have to exist before initStrings writes them and before any string site
        // calls a(); seedAh must be at least eight for the writes in step 0.
        RsaStringCipher.decryptedStrings = new String[RsaStringCipher.maskAg];
        RsaStringCipher.encryptedStrings = new String[RsaStringCipher.seedAh];
        // Runs before random is assigned, so nothing reached from initStrings may call
        // encryptPadded.
        initStrings();
        random = new SecureRandom();
    }
    
    /**
     * Fills encryptedStrings during class initialization; any failure is rethrown as-is through
     * rethrow, which makes the class unusable.
     */
    private static void initStrings() {
        try {
            RsaStringCipher.cipherKey = 3477299632131045883L;
            // Derives the eight-byte DES key the same way a() does, starting from cipherKey.
            final long keyBits = RsaStringCipher.cipherKey ^ 0x547C56A2EF201EC7L;
            final Cipher instance = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            final byte[] array = new byte[8];
            array[0] = (byte)(keyBits >>> 56);
            int i = 1;
            while (i < 8) {
                array[i] = (byte)(keyBits << i * 8 >>> 56);
                ++i;
            }
            // Mode 2 is Cipher.DECRYPT_MODE with an eight-byte zero IV, the same setup that a()
            // uses.
            instance.init(2, keyFactory.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0: {
                        // Every slot gets a string produced by a helper class, all called with the
                        // same byte and a trailing int that matches the helper's method letter.
                        RsaStringCipher.encryptedStrings[0] = ListTextDecoder.A("", (byte)105, 65);
                        RsaStringCipher.encryptedStrings[1] = LogTextDecoder.A("", (byte)105, 65);
                        RsaStringCipher.encryptedStrings[2] = Base64StringDecoder.F("", (byte)105, 70);
                        RsaStringCipher.encryptedStrings[3] = StringDecoderN.C("", (byte)105, 67);
                        RsaStringCipher.encryptedStrings[4] = HostTextDecoder.C("", (byte)105, 67);
                        RsaStringCipher.encryptedStrings[5] = StringDecoderA2.F("", (byte)105, 70);
                        RsaStringCipher.encryptedStrings[6] = StringDecoderN.E("", (byte)105, 69);
                        RsaStringCipher.encryptedStrings[7] = HexStringDecoder.F("", (byte)105, 70);
                        break;
                    }
                    case 1: {
                        RsaStringCipher.encryptedStrings[0] = StringDecoderH.A("", (byte)105, 65);
                        RsaStringCipher.encryptedStrings[1] = StringDecoderD.C("", (byte)105, 67);
                        RsaStringCipher.encryptedStrings[2] = StringDecoderN.E("", (byte)105, 69);
                        RsaStringCipher.encryptedStrings[3] = HostTextDecoder.A("", (byte)105, 65);
                        RsaStringCipher.encryptedStrings[4] = HexStringDecoder.E("", (byte)105, 69);
                        RsaStringCipher.encryptedStrings[5] = KeyStringDecoder.D("", (byte)105, 68);
                        RsaStringCipher.encryptedStrings[6] = StringDecoderB.B("", (byte)105, 66);
                        RsaStringCipher.encryptedStrings[7] = HexStringDecoder.C("", (byte)105, 67);
                        break;
                    }
                    case 2: {
                        RsaStringCipher.encryptedStrings[0] = CipherStringDecoder.F("", (byte)105, 70);
                        break;
                    }
                    case 4: {
                        RsaStringCipher.encryptedStrings[0] = StringDecoderG2.D("", (byte)105, 68);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // The generic rethrow lets a checked Throwable escape without a throws clause or
            // wrapping.
            throw rethrow(thrown);
        }
    }

    /**
     * The cast to T is unchecked and erased, so the Throwable is thrown unchanged; the
     * RuntimeException return type only lets callers write throw rethrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }


    /**
     * Lazily links string site 0 in cell 0, then calls its target with the index and key.
     */
    private static  String stringSite0 ( int   seeds ,  long keys)
     {
        var callSites = CallSiteLinkage.cells;
        var cell = callSites.get(0);
        // Two threads can both link at once; keepCell keeps only the first stored cell, and both
        // threads use that one.
        if(cell==null)
        {
            // The link error is stored too, so every later call rethrows the same LinkageError
            // instead of linking again.
            try {cell = CallSiteLinkage.keepCell(0,
                    CallSiteLinkage.linkSite(
                            bootstrapHandle(), MethodHandles.lookup(), "",
                            stringSiteType()),
                    null);}
            catch(LinkageError errors)
            {cell = CallSiteLinkage.keepCell(0, null, errors);}
        }
        try {
            // invokeExact needs the call shape (int, long)String exactly; changing the parameter
            // types or the String cast leads to WrongMethodTypeException.
            return (String)((CallSite)cell.get()).getTarget().invokeExact(seeds,keys);
        } catch (Throwable throwables)
        {
            throw CallSiteLinkage.rethrowUnchecked(throwables);
        }
    }

    /**
     * One cell per lazily linked value in the cells array: slot 1 holds the bootstrap handle, and
     * slots 0 and 2 to 8 hold the call sites for stringSite0 through stringSite7.
     */
    private static final class CallSiteLinkage {
        /**
         * Holds nine slots, one per cell index that the stringSite methods and bootstrapHandle
         * use.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null means the first cell stored wins; the returned value is whatever
         * the slot holds afterwards, possibly another thread's cell.
         */
        static CallSiteLinkage keepCell(int idx, Object value, LinkageError err) {
            cells.compareAndSet(idx, null, new CallSiteLinkage(value, err));
            return cells.get(idx);
        }

        /**
         * A cell holds either a value or an error; the error is thrown on every access.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * objects are (lookup, name, type), so objects[2] is the requested MethodType that the
         * linked target has to match.
         */
        static Object linkSite(MethodHandle handle, Object... objects) {
            try {
                Object original = handle.invokeWithArguments(objects);
                // A bootstrap that returns anything other than a CallSite is rejected.
                if (!(original instanceof CallSite)) throw new ClassCastException();
                // A target type differing from the requested type is rejected here rather than at
                // the later invokeExact.
                if (!((CallSite) original).getTarget().type().equals(objects[2]))
                    throw new WrongMethodTypeException();
                return original;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Checks that the handle looks like a bootstrap, with a Lookup first and at least two
         * parameters, invokes it, and casts the result through an identity handle for the class in
         * objects[2].
         */
        static Object linkConstant(MethodHandle handle, Object... objects) {
            try {
                MethodType type1 = handle.type();
                if (type1.parameterCount() < 2 || type1.parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) objects[2]).invoke(handle.invokeWithArguments(objects));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException e) {
            Throwable cause = e;
            // A LinkageError already carried as the cause is returned as it is.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                out = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                out = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                out = new NoSuchFieldError(e.getMessage());
            // The new error's cause is the inner cause when one exists, otherwise the reflective
            // exception itself.
            out.initCause(cause.getCause() == null ? cause : cause.getCause());
            return out;
        }

        /**
         * The same unchecked-cast rethrow as in the outer class, used to pass along Throwables
         * from invokeExact.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Resolves the bootstrap method handle once into cell 1, turning reflective failures into
     * LinkageErrors that get() then throws on each call.
     */
    private static MethodHandle  bootstrapHandle ()
    {
        var cell = CallSiteLinkage.cells.get(1);
        if (cell== null) {
            try {cell = CallSiteLinkage.keepCell(1,
                    MethodHandles.lookup().findStatic(RsaStringCipher.class, "", bootType()),
                    null);}
            catch (ReflectiveOperationException linkage) { cell = CallSiteLinkage.keepCell(1, null, CallSiteLinkage.toLinkageError(linkage));}
            catch (LinkageError errors) {cell = CallSiteLinkage.keepCell(1, null, errors);}
        }
        // Throws the stored LinkageError if the lookup failed.
        return (MethodHandle) cell.get();
    }

    /**
     * The (Lookup, String, MethodType)Object signature that the bootstrap lookup must match.
     */
    private static MethodType bootType()
    {
        Class<?>[]types = new Class[]{
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
        };
        return MethodType.methodType(Object.class,types);
    }
    /**
     * The (int, long)String type requested for every string site; it has to agree with the
     * invokeExact calls.
     */
    private static  MethodType   stringSiteType   ( )
    {
       Class <?>[]types = new  Class[]{
               Integer.TYPE,
               Long.TYPE,
       };
       return  MethodType.methodType(String.class,types);
    }

    /**
     * Same as stringSite0, but uses cell 2; the message for loadPublicKey comes from here.
     */
    private static  String stringSite1 ( int   seeds ,  long keys)
    {
        var callSites = CallSiteLinkage.cells;
        var cell = callSites.get(2);
        if(cell==null)
        {
            try {cell = CallSiteLinkage.keepCell(2,
                    CallSiteLinkage.linkSite(
                            bootstrapHandle(), MethodHandles.lookup(), "",
                            stringSiteType()),
                    null);}
            catch(LinkageError errors)
            {cell = CallSiteLinkage.keepCell(2, null, errors);}
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(seeds,keys);
        } catch (Throwable throwables)
        {
            throw CallSiteLinkage.rethrowUnchecked(throwables);
        }
    }

    /**
     * Same as stringSite0, using cell 3; parsePublicKey takes its key algorithm name from here.
     */
    private static  String stringSite2 ( int   seeds ,  long keys)
    {
        var callSites = CallSiteLinkage.cells;
        var cell = callSites.get(3);
        if(cell==null)
        {
            try {cell = CallSiteLinkage.keepCell(3,
                    CallSiteLinkage.linkSite(
                            bootstrapHandle(), MethodHandles.lookup(), "",
                            stringSiteType()),
                    null);}
            catch(LinkageError errors)
            {cell = CallSiteLinkage.keepCell(3, null, errors);}
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(seeds,keys);
        } catch (Throwable throwables)
        {
            throw CallSiteLinkage.rethrowUnchecked(throwables);
        }
    }

    /**
     * Same as stringSite0, using cell 4; it supplies the transformation for cipherWithMode.
     */
    private static  String stringSite3 ( int   seeds ,  long keys)
    {
        var callSites = CallSiteLinkage.cells;
        var cell = callSites.get(4);
        if(cell==null)
        {
            try {cell = CallSiteLinkage.keepCell(4,
                    CallSiteLinkage.linkSite(
                            bootstrapHandle(), MethodHandles.lookup(), "",
                            stringSiteType()),
                    null);}
            catch(LinkageError errors)
            {cell = CallSiteLinkage.keepCell(4, null, errors);}
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(seeds,keys);
        } catch (Throwable throwables)
        {
            throw CallSiteLinkage.rethrowUnchecked(throwables);
        }
    }

    /**
     * Same as stringSite0, using cell 5; it supplies the error message for decryptBytes.
     */
    private static  String stringSite4 ( int   seeds ,  long keys)
    {
        var callSites = CallSiteLinkage.cells;
        var cell = callSites.get(5);
        if(cell==null)
        {
            try {cell = CallSiteLinkage.keepCell(5,
                    CallSiteLinkage.linkSite(
                            bootstrapHandle(), MethodHandles.lookup(), "",
                            stringSiteType()),
                    null);}
            catch(LinkageError errors)
            {cell = CallSiteLinkage.keepCell(5, null, errors);}
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(seeds,keys);
        } catch (Throwable throwables)
        {
            throw CallSiteLinkage.rethrowUnchecked(throwables);
        }
    }

    /**
     * Same as stringSite0, using cell 6; it supplies the key algorithm name for parsePrivateKey.
     */
    private static  String stringSite5 ( int   seeds ,  long keys)
    {
        var callSites = CallSiteLinkage.cells;
        var cell = callSites.get(6);
        if(cell==null)
        {
            try {cell = CallSiteLinkage.keepCell(6,
                    CallSiteLinkage.linkSite(
                            bootstrapHandle(), MethodHandles.lookup(), "",
                            stringSiteType()),
                    null);}
            catch(LinkageError errors)
            {cell = CallSiteLinkage.keepCell(6, null, errors);}
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(seeds,keys);
        } catch (Throwable throwables)
        {
            throw CallSiteLinkage.rethrowUnchecked(throwables);
        }
    }

    /**
     * Same as stringSite0, using cell 7; it supplies the error message for encryptChecked.
     */
    private static  String stringSite6 ( int   seeds ,  long keys)
    {
        var callSites = CallSiteLinkage.cells;
        var cell = callSites.get(7);
        if(cell==null)
        {
            try {cell = CallSiteLinkage.keepCell(7,
                    CallSiteLinkage.linkSite(
                            bootstrapHandle(), MethodHandles.lookup(), "",
                            stringSiteType()),
                    null);}
            catch(LinkageError errors)
            {cell = CallSiteLinkage.keepCell(7, null, errors);}
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(seeds,keys);
        } catch (Throwable throwables)
        {
            throw CallSiteLinkage.rethrowUnchecked(throwables);
        }
    }

    /**
     * Same as stringSite0, using cell 8, the last slot in cells; it supplies the transformation
     * for cipherWithDecryptMode.
     */
    private static  String stringSite7 ( int   seeds ,  long keys)
    {
        var callSites = CallSiteLinkage.cells;
        var cell = callSites.get(8);
        if(cell==null)
        {
            try {cell = CallSiteLinkage.keepCell(8,
                    CallSiteLinkage.linkSite(
                            bootstrapHandle(), MethodHandles.lookup(), "",
                            stringSiteType()),
                    null);}
            catch(LinkageError errors)
            {cell = CallSiteLinkage.keepCell(8, null, errors);}
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(seeds,keys);
        } catch (Throwable throwables)
        {
            throw CallSiteLinkage.rethrowUnchecked(throwables);
        }
    }
}
