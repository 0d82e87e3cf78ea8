/*
 * Encrypts and decrypts byte arrays with a caller-supplied Key, and parses encoded public and
 * private keys. On the way out, encryptToBase64 goes through encryptWithIvChecked and
 * encryptWithRandomIv, which put four random bytes in front of the data, and then through
 * encryptBlock. decryptFromBase64 reverses this through decryptUnwrapped, decryptWithoutIv and
 * decryptBlock, and drops those bytes again. Cipher transformations, key algorithm names and error
 * messages come from the stringSiteN methods, which link a call site once through the handles
 * cached by CallSiteLinkage and invoke its target with (index, seed). bootstrapCallSite builds
 * such a call site over a, which decrypts one entry of encryptedStrings and caches it.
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

public class CipherUtil {

    /**
     * Built from the same Long.reverse expression as wrapErrorSeed, encryptTransformSeed,
     * decryptTransformSeed and publicKeyAlgorithmSeed. Each is passed to a stringSiteN call
     * together with an index field that selects the table entry.
     */
    private static long privateKeyAlgorithmSeed = Long.reverse(6752898686324286650L);

    /**
     * Evaluates to 2. Shift counts use only their low five bits, so 32768 >>> 238 is 32768 >>> 14
     * = 2, and 32768 << -238 is 32768 << 18, which overflows to 0.
     */
    private static int wrapErrorIndexBase = 32768 >>> 238 | 32768 << -238;

    /**
     * All bits are set, because -1 >>> 10 | -1 << 22 gives -1. Masking wrapErrorIndexBase with it
     * leaves the index at 2.
     */
    private static int wrapErrorIndexMask = (-1 >>> 170 | -1 << ~170 + 1) & ~0;

    private static long wrapErrorSeed = Long.reverse(6752898686324286650L);

    /**
     * Evaluates to 4, since 33554432 >>> 23 = 4 and 33554432 << 9 overflows to 0. It must equal
     * ivLength and payloadDestOffset so that the random prefix and the payload fill the output
     * exactly.
     */
    private static int ivPaddingLength = (33554432 >>> 87 | 33554432 << ~87 + 1) & ~0;

    /**
     * Integer.reverse moves bit 29 to bit 2, giving 4 random bytes.
     */
    private static int ivLength = Integer.reverse(0x20000000);

    private static int ivSourceOffset = Integer.reverse(0);

    private static int ivDestOffset = Integer.reverse(0);

    private static int payloadSourceOffset = Integer.reverse(0);

    /**
     * Reversing bit 29 gives 4, so the payload starts right after the four random bytes written at
     * offset 0.
     */
    private static int payloadDestOffset = Integer.reverse(0x20000000);

    /**
     * A shift count of 192 reduces to 0, so both halves are 3 and the index is 3.
     */
    private static int encryptTransformIndex = (3 >>> 192 | 3 << ~192 + 1) & ~0;

    private static long encryptTransformSeed = Long.reverse(6752898686324286650L);

    /**
     * Reverses to 1, the value of Cipher.ENCRYPT_MODE.
     */
    private static int encryptMode = Integer.reverse(0x80000000);

    /**
     * Reverses to index 4; its seed is the XOR of the next two fields.
     */
    private static int decryptErrorIndex = Integer.reverse(0x20000000);

    private static long decryptErrorSeedA = Long.reverse(1564751915593475258L);

    private static long decryptErrorSeedB = Long.reverse(5188146770730811392L);

    /**
     * Evaluates to 4, since 512 >>> 7 = 4 and 512 << 25 overflows to 0. This matches the four
     * random bytes that encryptWithRandomIv prepends.
     */
    private static int decryptedHeaderLength = (512 >>> 231 | 512 << -231) & ~0;

    /**
     * Bits 31 and 29 reverse to bits 0 and 2, so the index is 5. decryptTransformMask reverses -1
     * to -1, so masking leaves the index unchanged.
     */
    private static int decryptTransformIndex = Integer.reverse(0xA0000000);

    private static int decryptTransformMask = Integer.reverse(-1);

    private static long decryptTransformSeed = Long.reverse(6752898686324286650L);

    /**
     * Evaluates to 2, the value of Cipher.DECRYPT_MODE: 32 >>> 4 = 2, and 32 << 28 overflows to 0.
     */
    private static int decryptMode = 32 >>> 68 | 32 << ~68 + 1;

    /**
     * Bits 30 and 29 reverse to bits 1 and 2, so both tables hold 6 entries, indices 0 to 5.
     */
    private static int decryptedStringCount = Integer.reverse(0x60000000);

    private static int encryptedStringCount = Integer.reverse(0x60000000);

    /**
     * Index 0 selects the public key algorithm name; privateKeyAlgorithmIndex below reverses to 1.
     */
    private static int publicKeyAlgorithmIndex = 0 >>> 70 | 0 << ~70 + 1;

    private static long publicKeyAlgorithmSeed = Long.reverse(6752898686324286650L);

    private static int privateKeyAlgorithmIndex = Integer.reverse(0x80000000);

    /**
     * Assigned only inside initEncryptedStrings, which XORs it with a fixed constant to get its
     * key bytes.
     */
    private static long desKeySeed;

    /**
     * Plaintext cache filled lazily by a. A null slot means that index has not been decrypted yet.
     */
    private static String[] decryptedStrings = new String[decryptedStringCount];

    /**
     * Base64 ciphertexts filled by initEncryptedStrings; a reads them by the same index as
     * decryptedStrings.
     */
    private static String[] encryptedStrings = new String[encryptedStringCount];

    /**
     * Shared by every call to encryptWithRandomIv for the random prefix.
     */
    private static final SecureRandom random;

    static {
        // The field initializers above run in textual order before this block, so both arrays
        // already exist. Filling encryptedStrings here puts it in place before any static method
        // can reach a.
        initEncryptedStrings();
        random = new SecureRandom();
    }

    /**
     * Decrypts with decryptBlock, then drops the first decryptedHeaderLength (4) bytes, which are
     * the random prefix. A plaintext shorter than four bytes makes copyOfRange throw an unchecked
     * exception, which the GeneralSecurityException handlers in callers do not catch.
     */
    public static byte[] decryptWithoutIv(byte[] encrypted, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] decrypted = decryptBlock(encrypted, key);
        return Arrays.copyOfRange(decrypted, decryptedHeaderLength, decrypted.length);
    }

    /**
     * Bootstrap method with the (Lookup, String, MethodType) shape of bootstrapType. It finds the
     * static method named by the one-byte array, using a type parsed from a descriptor string,
     * adapts that method to the requested methodType and wraps it in a MutableCallSite. Any
     * failure becomes a RuntimeException whose message carries the call site name and type.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String callSiteName, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(CipherUtil.class, new String(new byte[] {
                            97
                    }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MessageDecoder10.F("", (byte) 24, 70), CipherUtil.class.getClassLoader()))
                    .asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(StringDecryptor3.E("", (byte) 24, 69) + callSiteName + DecoderTen.A("", (byte) 24, 65) + methodType.toString(), e);
        }
    }

    // Prepends random bytes to the data before encrypting; decryptWithoutIv strips them again.
    public static byte[] encryptWithRandomIv(final byte[] data, final Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // With ivPaddingLength 4, a 10-byte input gives a 14-byte buffer: bytes 0 to 3 are random
        // and bytes 4 to 13 are the data. Empty data yields just the four random bytes.
        byte[] out = new byte[data.length + ivPaddingLength];
        byte[] iv = new byte[ivLength];
        random.nextBytes(iv);
        System.arraycopy(iv, ivSourceOffset, out, ivDestOffset, iv.length);
        System.arraycopy(data, payloadSourceOffset, out, payloadDestOffset, data.length);
        // The whole buffer, prefix included, is encrypted, so the prefix can only be told apart
        // after decryption.
        return encryptBlock(out, key);
    }

    public static byte[] encryptBlock(byte[] decrypted, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The transformation name comes from table index 3. A new Cipher is created on each call,
        // so no Cipher instance is shared between calls.
        Cipher cipher2 = Cipher.getInstance(stringSite1(encryptTransformIndex, encryptTransformSeed));

        cipher2.init(encryptMode, key);

        return cipher2.doFinal(decrypted);
    }

    public static byte[] decryptBlock(byte[] encrypted, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The transformation name comes from table index 5, and the cipher runs with decryptMode
        // 2. It is fetched separately from the index 3 name that encryptBlock uses.
        Cipher cipher2 = Cipher.getInstance(stringSite3(decryptTransformIndex & decryptTransformMask, decryptTransformSeed));

        cipher2.init(decryptMode, key);

        return cipher2.doFinal(encrypted);
    }

    // Looked up by the name "a" in bootstrapCallSite; decrypts and caches the string at the given index.
    private static String a(int ndx, long seed) throws
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException {
        // The key is derived by XORing the seed with 0x12 and a fixed 64-bit constant. A different
        // seed therefore gives a different DES key for the same slot.
        long s = seed ^ 0x12L ^ 0xf209736d19a7f3fdL;
        Cipher cipher;
        if (decryptedStrings[ndx] == null) {
            SecretKeyFactory secretKeyFactory;

            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringCipherF.A("", (byte) 47, 65));
            }
            // Splits s into eight bytes, most significant first: shifting left by 8*i and then
            // right by 56 isolates byte i counted from the top.
            byte[] desKeyData = new byte[8];
            desKeyData[0] = (byte) (s >>> 56);
            for (int i = 1; i < desKeyData.length; i++) {
                desKeyData[i] = (byte) (s << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE,
                    secretKeyFactory.generateSecret(new DESKeySpec(desKeyData)),
                    new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted and read as UTF-8. Once the slot is filled,
            // later calls with the same ndx return the cached string and ignore seed.
            decryptedStrings[ndx] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[ndx])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[ndx];
    }

    /**
     * Turns the checked exceptions of decryptWithoutIv into a RuntimeException that keeps the
     * original as its cause, so decryptFromBase64 needs no throws clause.
     */
    public static byte[] decryptUnwrapped(byte[] encrypted, Key key) {
        try {
            return decryptWithoutIv(encrypted, key);
        } catch (GeneralSecurityException e) {
            // The message comes from table index 4, with a seed made by XORing the two
            // decryptErrorSeed fields.
            throw new RuntimeException(stringSite0(decryptErrorIndex, decryptErrorSeedA ^ decryptErrorSeedB), e);
        }
    }

    /**
     * Output is accepted by decryptFromBase64 given a key that can undo this key's encryption.
     * Repeated calls on the same data give different text because of the random prefix.
     */
    public static String encryptToBase64(final byte[] data, final Key key) {
        return Base64.getEncoder().encodeToString(encryptWithIvChecked(data, key));
    }

    private static void initEncryptedStrings() {
        try {
            desKeySeed = 6712036170424446376L;
            long keySeed = desKeySeed ^ 0xf209736d19a7f3fdL;

            Cipher cipher;
            SecretKeyFactory secretKeyFactory;

            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] desKeyData = new byte[8];
            desKeyData[0] = (byte) (keySeed >>> 56);
            for (int i = 1; i < desKeyData.length; i++) {
                desKeyData[i] = (byte) (keySeed << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE,
                    secretKeyFactory.generateSecret(new DESKeySpec(desKeyData)),
                    new IvParameterSpec(new byte[8]));

            // The loop body runs once, with c = 0, so the case 0 block fills all six slots of
            // encryptedStrings.
            for (int i = 1, c = 0; c < i; c++)
                switch (c) {
                    case 1: {
                        encryptedStrings[0] = DescriptorDecoder.E("", (byte) 98, 69);
                        encryptedStrings[1] = StringCipherF.F("", (byte) 98, 70);
                        encryptedStrings[2] = Base64Decoder.E("", (byte) 98, 69);
                        encryptedStrings[3] = Base64Decoder.B("", (byte) 98, 66);
                        encryptedStrings[4] = StringCipherZeta.C("", (byte) 98, 67);
                        encryptedStrings[5] = DecoderFour.F("", (byte) 98, 70);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderNine.E("", (byte) 98, 69);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = DecoderTwo.D("", (byte) 98, 68);
                        break;
                    }
                case 0: {
                    encryptedStrings[0] = StringDecoderSix.D("", (byte) 98, 68);
                    encryptedStrings[1] = StringDecryptor2.D("", (byte) 98, 68);
                    encryptedStrings[2] = DecoderThree.F("", (byte) 98, 70);
                    encryptedStrings[3] = MessageDecoder1.F("", (byte) 98, 70);
                    encryptedStrings[4] = DecoderOne.A("", (byte) 98, 65);
                    encryptedStrings[5] = DecoderEleven.C("", (byte) 98, 67);
                    break;
                }
                default:
                    break;
            }
        } catch (Throwable undeclared) {
            // rethrow lets a checked exception leave the static initializer without being wrapped
            // here; the JVM then reports the failure as a class initialization error.
            throw rethrow(undeclared);
        }
    }

    /**
     * Decodes PKCS#8 bytes with a KeyFactory whose algorithm name comes from table index 1.
     * Malformed encodings surface as InvalidKeySpecException.
     */
    public static PrivateKey parsePrivateKey(byte[] encodedPrivateKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory kf = KeyFactory.getInstance(stringSite4(privateKeyAlgorithmIndex, privateKeyAlgorithmSeed));
        return kf.generatePrivate(new PKCS8EncodedKeySpec(encodedPrivateKey));
    }

    /**
     * Decodes X.509 SubjectPublicKeyInfo bytes, with the algorithm name taken from table index 0.
     */
    public static PublicKey parsePublicKey(byte[] encodedPublicKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        KeyFactory kf = KeyFactory.getInstance(stringSite5(publicKeyAlgorithmIndex, publicKeyAlgorithmSeed));
        return kf.generatePublic(new X509EncodedKeySpec(encodedPublicKey));
    }

    /**
     * Malformed Base64 makes the decoder throw IllegalArgumentException before any decryption.
     */
    public static byte[] decryptFromBase64(final String data, final Key key) {
        return decryptUnwrapped(Base64.getDecoder().decode(data), key);
    }

    /**
     * Wraps the checked exceptions of encryptWithRandomIv; the error message comes from table
     * index 2.
     */
    public static byte[] encryptWithIvChecked(final byte[] data, final Key key) {
        try {
            return encryptWithRandomIv(data, key);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(stringSite2(wrapErrorIndexBase & wrapErrorIndexMask, wrapErrorSeed), e);
        }
    }

    /**
     * The unchecked cast lets any Throwable escape without a throws clause. It never returns; the
     * RuntimeException return type only lets callers write throw rethrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds, for each slot, either a linked value or the LinkageError raised while linking it. A
     * slot is stored at most once, and a failed link keeps failing the same way.
     */
    private static final class CallSiteLinkage {

        /**
         * Seven slots: slot 1 holds the bootstrap handle, and slots 0 and 2 to 6 hold the call
         * sites of stringSite0 to stringSite5.
         */
        private static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);

        private final Object value;

        private final LinkageError error;

        private CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores the new entry only while the slot is still empty. Reading the slot
         * back afterwards makes racing threads all use whichever entry was stored first.
         */
        private static CallSiteLinkage keep(
                int ndx,
                final Object value,
                final LinkageError error
        ) {
            cells.compareAndSet(ndx, null, new CallSiteLinkage(value, error));

            return cells.get(ndx);
        }

        /**
         * Invokes the bootstrap with (lookup, name, type), then checks that it returned a CallSite
         * whose target type equals the requested type at arguments[2]. Errors pass through
         * unchanged; any other Throwable, including a failed check, becomes a
         * BootstrapMethodError.
         */
        private static Object site(
                final MethodHandle bootstrap,
                final Object... arguments
        ) {
            try {
                Object callSite = bootstrap.invokeWithArguments(arguments);

                if (!(callSite instanceof CallSite))
                    throw new ClassCastException();

                if (!((CallSite) callSite).getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();

                return callSite;

            } catch (Error error) {
                throw error;

            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Links a constant rather than a call site. The bootstrap must take at least two
         * parameters with a Lookup first, and its result passes through an identity handle typed
         * by the Class at arguments[2], which casts or unboxes it.
         */
        private static Object constant(
                final MethodHandle bootstrap,
                final Object... arguments
        ) {
            try {
                if ((bootstrap.type().parameterCount() < 2)
                        || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class))
                    throw new BootstrapMethodError();

                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));

            } catch (Error error) {
                throw error;

            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is;
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException get their
         * matching Error, and any other type gets IncompatibleClassChangeError.
         */
        private static LinkageError failure(final ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError)
                return (LinkageError) cause.getCause();

            LinkageError failure = new IncompatibleClassChangeError(cause.getMessage());

            if (cause instanceof IllegalAccessException)
                failure = new IllegalAccessError(cause.getMessage());

            if (cause instanceof NoSuchMethodException)
                failure = new NoSuchMethodError(cause.getMessage());

            if (cause instanceof NoSuchFieldException)
                failure = new NoSuchFieldError(cause.getMessage());

            // The new error's cause is the underlying cause when there is one, otherwise the
            // reflective exception itself.
            failure.initCause((cause.getCause() != null) ? cause.getCause() : cause);

            return failure;
        }

        /**
         * Throws the stored error on every call, so a slot that failed to link never yields a
         * value.
         */
        private Object get() throws LinkageError {
            if (error != null)
                throw error;

            return value;
        }

        /**
         * Used by the stringSite methods so that anything the call site target throws reaches
         * callers unwrapped.
         */
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException pass(final Throwable cause) throws T {
            throw (T) cause;
        }
    }

    /**
     * Resolves the bootstrap handle once and caches it in slot 1. A ReflectiveOperationException
     * is converted by failure and cached too, so later calls throw the same LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);

        if (linkage == null)
            try {
                linkage = CallSiteLinkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(CipherUtil.class, "", bootstrapType()),
                        null
                );

            } catch (ReflectiveOperationException cause) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(cause));

            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }

        return (MethodHandle) linkage.get();
    }

    /**
     * (Lookup, String, MethodType) -> Object, the signature bootstrapCallSite declares.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        };

        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long) -> String, matching the stringSite parameters and the signature of a; site
     * rejects any call site whose target type differs.
     */
    private static MethodType stringCallType() {
        Class<?>[] parameters = new Class<?>[] {
                int.class,
                long.class
        };

        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Links its call site into slot 0 on first use, then invokes the target with exactly (int,
     * long) returning String, as invokeExact requires. Any Throwable from the target is rethrown
     * through pass, so checked exceptions reach callers that do not declare them.
     */
    private static String stringSite0(
            final int index,
            final long seed
    ) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);

        if (linkage == null)
            try {
                linkage = CallSiteLinkage.keep(
                        0,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()),
                        null
                );
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable cause) {
            throw CallSiteLinkage.pass(cause);
        }
    }

    /**
     * Same linking as stringSite0, cached in slot 2; encryptBlock uses it for index 3.
     */
    private static String stringSite1(
            final int index,
            final long seed
    ) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);

        if (linkage == null)
            try {
                linkage = CallSiteLinkage.keep(
                        2,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()),
                        null
                );
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable cause) {
            throw CallSiteLinkage.pass(cause);
        }
    }

    /**
     * Slot 3; encryptWithIvChecked reads its error message at index 2 through it.
     */
    private static String stringSite2(
            final int index,
            final long seed
    ) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);

        if (linkage == null)
            try {
                linkage = CallSiteLinkage.keep(
                        3,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()),
                        null
                );
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable cause) {
            throw CallSiteLinkage.pass(cause);
        }
    }

    /**
     * Slot 4; decryptBlock fetches its transformation at index 5 through it.
     */
    private static String stringSite3(
            final int index,
            final long seed
    ) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);

        if (linkage == null)
            try {
                linkage = CallSiteLinkage.keep(
                        4,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()),
                        null
                );
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable cause) {
            throw CallSiteLinkage.pass(cause);
        }
    }

    /**
     * Slot 5; parsePrivateKey reads the private key algorithm at index 1.
     */
    private static String stringSite4(
            final int index,
            final long seed
    ) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);

        if (linkage == null)
            try {
                linkage = CallSiteLinkage.keep(
                        5,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()),
                        null
                );
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable cause) {
            throw CallSiteLinkage.pass(cause);
        }
    }

    /**
     * Slot 6; parsePublicKey reads the public key algorithm at index 0.
     */
    private static String stringSite5(
            final int index,
            final long seed
    ) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);

        if (linkage == null)
            try {
                linkage = CallSiteLinkage.keep(
                        6,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()),
                        null
                );
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }

        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable cause) {
            throw CallSiteLinkage.pass(cause);
        }
    }
}
