/*
 * Encrypts and decrypts byte arrays and Base64 text with a public key. The entry points delegate
 * to CipherCore and fall back to CipherCore.publicKey when no key is given; getPublicKey fills
 * that key lazily from a bundled resource. Cipher names, key algorithm names and error messages
 * come from callSite0 to callSite4 rather than literals. Each of those links a MutableCallSite
 * once through bootstrapHandle and caches the outcome, success or LinkageError, in one
 * CallSiteLinker cell. decode and setupCipherTexts turn a 64-bit value into an 8-byte DES key and
 * decrypt Base64 table entries, and decode caches each result by index.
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
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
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

public class CipherUtil {
    private static int cipherMode;
    private static String[] encrypted;
    private static int spareIndex;
    private static int decryptErrorIndex;
    private static long decryptErrorKeyMask;
    private static int keyResourceMask;
    private static int saltSourceOffset;
    private static int spareMask;
    private static long cipherNameKey;
    private static long spareKey;
    private static int reserveIndex;
    private static int keyAlgorithmIndex;
    private static int cipherNameIndex;
    private static long decryptErrorKey;
    private static long keyResourceKey;
    private static int keyAlgorithmMask;
    private static long reserveKey;
    private static int reserveMask;
    private static int extraIndex;
    private static long cipherNameKeyMask;
    private static int closeCheckIndex;
    private static int dataSourceOffset;
    private static long cr;
    private static int errorCloseCheckIndex;
    private static long extraKey;
    private static int extraMask;
    private static int saltTargetOffset;
    private static int dataTargetOffset;
    private static int loadErrorIndex;
    private static SecureRandom random;
    private static String[] stringCache;
    private static long extraKeyMask;

    /**
     * Reads CipherCore.publicKey directly rather than through getPublicKey, so it uses whatever
     * that field holds at the time of the call.
     */
    public static String encodeB64(byte[] bytes) {
        return CipherCore.encodeB64(bytes, CipherCore.publicKey);
    }

    public static PublicKey generatePublicKey(byte[] bytes) throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The algorithm name comes from callSite0, with the index masked by
        // CipherCore.keyAlgorithmMask. The bytes must be an X.509 SubjectPublicKeyInfo encoding or
        // generatePublic throws InvalidKeySpecException.
        KeyFactory keyFactory = KeyFactory.getInstance(callSite0(CipherCore.keyAlgorithmIndex & CipherCore.keyAlgorithmMask, CipherCore.keyAlgorithmKey));
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(bytes);
        return keyFactory.generatePublic(keySpec);
    }

    public static byte[] decryptB64(String encrypted, Key key) {
        // Base64 decoding throws IllegalArgumentException on malformed text before any decryption
        // is attempted.
        return CipherCore.decrypt(Base64.getDecoder().decode(encrypted), key);
    }

    // Prepends random salt bytes to the data before encrypting it
    public static byte[] encrypt(byte[] bytes, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The buffer exceeds the input by CipherCore.extraLength, which must leave room for the
        // salt. For instance, an extraLength of 16 with 100 data bytes gives a 116-byte buffer.
        byte[] wholeBytes = new byte[bytes.length + CipherCore.extraLength];
        byte[] saltBytes = new byte[CipherCore.saltLength];
        // Each call draws fresh salt from CipherCore.rng, so encrypting the same bytes twice feeds
        // different input to the cipher.
        CipherCore.rng.nextBytes(saltBytes);
        // Salt is copied before data, so if the two target ranges overlapped, the data bytes would
        // overwrite salt bytes. Offsets that run past either array make arraycopy throw
        // IndexOutOfBoundsException.
        System.arraycopy(saltBytes, CipherCore.saltSourceOffset, wholeBytes, CipherCore.saltTargetOffset, saltBytes.length);
        System.arraycopy(bytes, CipherCore.dataSourceOffset, wholeBytes, CipherCore.dataTargetOffset, bytes.length);
        return CipherCore.encryptRaw(wholeBytes, key);
    }

    public static byte[] decryptB64(String encrypted) {
        // Same as the two-argument decryptB64 but with the stored public key, read straight from
        // CipherCore.publicKey.
        return CipherCore.decryptB64(encrypted, CipherCore.publicKey);
    }

    public static byte[] encrypt(byte[] bytes) {
        return CipherCore.encrypt(bytes, CipherCore.publicKey);
    }

    public static byte[] decrypt(byte[] encrypted) {
        return CipherCore.decrypt(encrypted, CipherCore.publicKey);
    }

    // Decrypts the string stored at the given index once and caches the result
    private static String decode(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Both constants are XORed into the seed, so the same seed always yields the same DES key
        // and the same cached string.
        long key = seed ^ 0x76L ^ 0xea0bf62c4c08c670L;
        // A null slot means the index has not been decoded yet. If decryption throws, the slot
        // stays null and the next call tries again.
        if (CipherCore.encryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing cipher or key factory becomes an unchecked RuntimeException, so
                // callers see no checked exception for it.
                throw new RuntimeException(StringDecoderB.reveal("", (byte) 48, 69));
            }

            byte[] keyBytes = new byte[8];
            // Key bytes are taken big-endian. Byte 0 is the top 8 bits, and byte i shifts left by
            // 8*i before keeping the top 8. For a value of 0x0102030405060708 the bytes are 01, 02
            // and so on up to 08.
            keyBytes[0] = (byte) ((int) (key >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (key << 8 * i >>> 56));
            }

            byte[] iv = new byte[8];
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is a freshly allocated 8-byte array,
            // matching the DES block size.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(iv));
            // The table entry is Base64 text, and the decrypted bytes are read as UTF-8. The
            // stored String is what every later call with this index returns.
            CipherCore.encryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(CipherCore.encrypted[index])), StandardCharsets.UTF_8);
        }

        return CipherCore.encryptedCache[index];
    }

    // Loads the public key from the bundled resource on first use
    public static PublicKey getPublicKey() {
        // The resource is read only while the field is null; later calls return the stored key
        // without I/O.
        if (CipherCore.publicKey == null) {
            try {
                // The resource name comes from callSite1 using the key-resource index masked by
                // CipherCore.keyResourceMask.
                InputStream inputStream = StreamUtils.getResourceStream(callSite1(CipherCore.keyResourceIndex & CipherCore.keyResourceMask, CipherCore.keyResourceKey));
                try {
                    CipherCore.publicKey = CipherCore.generatePublicKey(StreamUtils.readAllBytes(inputStream));
                } catch (Throwable e) {
                    // singletonList(x).get(i) returns x only for i equal to 0 and throws
                    // IndexOutOfBoundsException otherwise. So the stream is closed here, before
                    // the original error is rethrown, only when errorCloseCheckIndex is 0 and the
                    // stream is non-null.
                    if (Collections.singletonList(inputStream).get(CipherCore.errorCloseCheckIndex) != null) {
                        inputStream.close();
                    }
                    throw e;
                }
                // Same check as on the failure path, but with closeCheckIndex, which must be 0 for
                // the close to run without an exception.
                if (Collections.singletonList(inputStream).get(CipherCore.closeCheckIndex) != null) {
                    inputStream.close();
                }
            } catch (GeneralSecurityException | IOException e) {
                // Only security and I/O failures are wrapped, keeping the cause. The message comes
                // from callSite2 with the load-error key XORed with its mask.
                throw new RuntimeException(callSite2(CipherCore.loadErrorIndex, CipherCore.loadErrorKey ^ CipherCore.loadErrorKeyMask), e);
            }
        }

        return CipherCore.publicKey;
    }

    public static byte[] transform(byte[] bytes, Key key) throws InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // The transformation name comes from callSite3, and the mode comes from
        // CipherCore.cipherMode. Whether this call encrypts or decrypts therefore depends on that
        // field, not on the method.
        Cipher cipher = Cipher.getInstance(callSite3(CipherCore.cipherNameIndex, CipherCore.cipherNameKey ^ CipherCore.cipherNameKeyMask));
        cipher.init(CipherCore.cipherMode, key);
        return cipher.doFinal(bytes);
    }

    public static byte[] decrypt(byte[] encrypted, Key key) {
        try {
            // Checked security failures become a RuntimeException whose message comes from
            // callSite4; runtime exceptions from decryptRaw pass through unchanged.
            return CipherCore.decryptRaw(encrypted, key);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(callSite4(CipherCore.decryptErrorIndex, CipherCore.decryptErrorKey ^ CipherCore.decryptErrorKeyMask), e);
        }
    }

    public static String encodeB64(byte[] bytes, Key key) {
        // The basic Base64 alphabet is used with no line breaks, which is what decryptB64 expects
        // to decode.
        return Base64.getEncoder().encodeToString(CipherCore.encrypt(bytes, key));
    }

    private static void setupCipherTexts() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        // keyValue uses the same XOR constant as decode. So the key built here matches the one
        // decode derives from a seed of cr ^ 0x76, because the two 0x76 terms cancel.
        CipherCore.cr = 1412324803388262433L;
        long keyValue = CipherCore.cr ^ 0xea0bf62c4c08c670L;
        Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) ((int) (keyValue >>> 56));

        for (int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte) ((int) (keyValue << 8 * i >>> 56));
        }

        byte[] iv = new byte[8];
        cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(iv));
        // The loop runs once for each index below count, so with count at 1 only index 0 runs.
        // Each case writes from slot 0 upward, so a later index overwrites slots an earlier one
        // filled.
        int count = 1;

        for (int index = 0; index < count; ++index) {
            switch (index) {
                case 0:
                    CipherCore.encrypted[0] = StringDecoder7.unmask("", (byte) 78, 67);
                    CipherCore.encrypted[1] = StringDecoderE2.restore("", (byte) 78, 70);
                    CipherCore.encrypted[2] = StringDecoderE3.decode("", (byte) 78, 65);
                    CipherCore.encrypted[3] = DecoderZeta.unmask("", (byte) 78, 67);
                    CipherCore.encrypted[4] = StringDecoderF.decipher("", (byte) 78, 66);
                    CipherCore.encrypted[5] = Decoder6.decipher("", (byte) 78, 66);
                    CipherCore.encrypted[6] = StringDecoderN2.reveal("", (byte) 78, 69);
                    CipherCore.encrypted[7] = StringDecoderH.decipher("", (byte) 78, 66);
                    break;
                case 1:
                    CipherCore.encrypted[0] = StringDecoderF2.restore("", (byte) 78, 70);
                    CipherCore.encrypted[1] = DescriptorDecoder.decode("", (byte) 78, 65);
                    CipherCore.encrypted[2] = StringDecoderB2.restore("", (byte) 78, 70);
                    CipherCore.encrypted[3] = ErrorMessages.decipher("", (byte) 78, 66);
                    CipherCore.encrypted[4] = StringDecoderB2.reveal("", (byte) 78, 69);
                    CipherCore.encrypted[5] = StringDecoderTwo.decode("", (byte) 78, 65);
                    CipherCore.encrypted[6] = StringDecoderC.unscramble("", (byte) 78, 68);
                    CipherCore.encrypted[7] = StringDecoderFive.decode("", (byte) 78, 65);
                    break;
                case 2:
                    CipherCore.encrypted[0] = StringDecoderTwo.unscramble("", (byte) 78, 68);
                    break;
                case 4:
                    CipherCore.encrypted[0] = StringDecoder12.reveal("", (byte) 78, 69);
                    break;
                default:
                    break;
            }
        }

    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method of CipherCore whose name is built from a byte array and whose
            // descriptor comes from StringDecoderA2. It adapts that method to the requested type
            // and wraps it in a MutableCallSite, whose target can later be replaced.
            return new MutableCallSite(lookup.findStatic(CipherCore.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA2.unmask("", (byte) 87, 67), CipherCore.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Lookup or adaptation failures are rethrown with the requested name and type in the
            // message, keeping the cause.
            throw new RuntimeException(StringDecoderB.unmask("", (byte) 87, 67) + name + StringDecoderF3.unmask("", (byte) 87, 67) + type.toString(), e);
        }
    }

    private static String callSite0(int index, long key) {
        // Cell 0 caches this site. After a failed link, get rethrows the stored LinkageError on
        // every call instead of retrying.
        CipherUtil.CallSiteLinker linked = CipherUtil.CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                // keep uses compareAndSet, so if two threads link at once only the first stored
                // result survives, and both threads use it.
                linked = CipherUtil.CallSiteLinker.keep(0, CipherUtil.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = CipherUtil.CallSiteLinker.keep(0, (Object) null, error);
            }
        }

        try {
            // invokeExact needs the target type to be exactly (int, long)String, which site has
            // already checked against callSiteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // pass rethrows any Throwable, checked ones included, as it is and without wrapping.
            throw CipherUtil.CallSiteLinker.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap MethodHandle shared by all five call sites; cells 0 and 2 to
        // 5 hold the sites themselves.
        CipherUtil.CallSiteLinker linked = CipherUtil.CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CipherUtil.CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(CipherCore.class, "", bootstrapType()), (LinkageError) null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError, so the cell
                // stores an Error that get can throw unchecked.
                linked = CipherUtil.CallSiteLinker.keep(1, (Object) null, CipherUtil.CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CipherUtil.CallSiteLinker.keep(1, (Object) null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The standard invokedynamic bootstrap shape: lookup, name and type, returning Object.
        Class<?>[] parameterTypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType callSiteType() {
        Class<?>[] parameterTypes = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static String callSite1(int index, long key) {
        // Same scheme as callSite0 but in cell 2. callSite2, callSite3 and callSite4 use cells 3,
        // 4 and 5.
        CipherUtil.CallSiteLinker linked = CipherUtil.CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CipherUtil.CallSiteLinker.keep(2, CipherUtil.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = CipherUtil.CallSiteLinker.keep(2, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CipherUtil.CallSiteLinker.pass(thrown);
        }
    }

    private static String callSite2(int index, long key) {
        CipherUtil.CallSiteLinker linked = CipherUtil.CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CipherUtil.CallSiteLinker.keep(3, CipherUtil.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = CipherUtil.CallSiteLinker.keep(3, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CipherUtil.CallSiteLinker.pass(thrown);
        }
    }

    private static String callSite3(int index, long key) {
        CipherUtil.CallSiteLinker linked = CipherUtil.CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CipherUtil.CallSiteLinker.keep(4, CipherUtil.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = CipherUtil.CallSiteLinker.keep(4, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CipherUtil.CallSiteLinker.pass(thrown);
        }
    }

    private static String callSite4(int index, long key) {
        CipherUtil.CallSiteLinker linked = CipherUtil.CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CipherUtil.CallSiteLinker.keep(5, CipherUtil.CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), (LinkageError) null);
            } catch (LinkageError error) {
                linked = CipherUtil.CallSiteLinker.keep(5, (Object) null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CipherUtil.CallSiteLinker.pass(thrown);
        }
    }

    // Lazily links call sites and remembers either the result or the linkage failure
    private static final class CallSiteLinker {
        /**
         * Six cells: index 1 for the bootstrap handle and the rest for callSite0 to callSite4. A
         * null cell means not linked yet.
         */
        static final AtomicReferenceArray<CipherUtil.CallSiteLinker> cells = new AtomicReferenceArray<>(6);
        /**
         * On success keep stores a null error, and on failure a null value, so get can tell the
         * two apart by checking error alone.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CipherUtil.CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // compareAndSet replaces only null, so the first result in a cell is final. The get
            // that follows returns that result even when this call's own result was discarded.
            cells.compareAndSet(cell, (CipherUtil.CallSiteLinker) null, new CipherUtil.CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // The bootstrap result must be a CallSite whose target type equals the requested
                // type in arguments[2]. Otherwise a ClassCastException or WrongMethodTypeException
                // is thrown and then wrapped below.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    CallSite callSite = (CallSite) made;
                    if (!callSite.getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    } else {
                        return callSite;
                    }
                }
            } catch (Error error) {
                // Errors pass through as they are, while any other Throwable, including the two
                // checks above, becomes a BootstrapMethodError, as the JVM does for invokedynamic
                // linkage.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap needs at least two parameters with a Lookup first. Its result goes
                // through identity for the class in arguments[2], which casts it to that type; a
                // mismatch ends up as a BootstrapMethodError.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error;
            // A cause that is already a LinkageError is returned as it is. Otherwise the exception
            // type picks the error: NoSuchMethodException becomes NoSuchMethodError, and anything
            // unmatched stays IncompatibleClassChangeError.
            if (thrown.getCause() instanceof LinkageError) {
                error = (LinkageError) thrown.getCause();
                return error;
            } else {
                error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                // The cause is the reflective exception's own cause when there is one, otherwise
                // the exception itself, so the root failure stays in the stack trace.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The cast to T is erased, so the original Throwable is thrown unchanged. The
            // RuntimeException return type lets callers write throw pass(...) and satisfy the
            // compiler.
            throw (T) thrown;
        }
    }
}
