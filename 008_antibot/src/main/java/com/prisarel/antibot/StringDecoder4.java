/*
 * Joins byte arrays, builds random strings from a shared alphabet, and fetches table strings
 * through lazily linked call sites, with the counters and tables kept in CryptoUtils. The static
 * block fills those CryptoUtils fields first, then creates the SecureRandom, and builds the
 * alphabet last by calling linkDecrypt, so randomString depends on that block having finished.
 * linkDecrypt and linkError each link a CallSite once, through a bootstrap handle found on
 * CryptoUtils, and cache either the site or its LinkageError in CallSiteLinkage.cells.
 * decryptString turns a Base64 table entry into plain text with a DES cipher and caches it in
 * CryptoUtils.decodedStrings.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringDecoder4 {

    static SecureRandom alphabet;

    // Joins all parts in order; every part must be non-empty.
    public static byte[] concat(byte[]... arrays) {
        // A first pass sums the lengths and rejects empty parts, and a second pass copies each
        // part in turn; for example, parts of 3 and 5 bytes give an 8-byte result with the second
        // part starting at offset 3.
        int totalLen = CryptoUtils.zeroLength;

        byte[][] sources = arrays;
        int count = sources.length;

        for (int index = CryptoUtils.zeroIndex; index < count; ++index) {
            byte[] array = sources[index];
            // An empty part throws before anything is allocated, and fetching its message makes
            // linkError link its call site.
            if (array.length == 0) {
                throw new IllegalArgumentException(linkError(CryptoUtils.seedA, CryptoUtils.seedE ^ CryptoUtils.seedB));
            }

            totalLen += array.length;
        }

        byte[] result = new byte[totalLen];
        int offset = CryptoUtils.zeroPosition;
        byte[][] copySources = arrays;
        int copyCount = copySources.length;

        // startOffset and zeroOffset are set to zero in the static block, so every part is copied
        // whole from its first byte.
        for (int index = CryptoUtils.startOffset; index < copyCount; ++index) {
            byte[] array = copySources[index];
            System.arraycopy(array, CryptoUtils.zeroOffset, result, offset, array.length);
            offset += array.length;
        }

        return result;
    }

    /**
     * Each character is chosen on its own by nextInt over the alphabet length, so characters can
     * repeat; a length of 0 gives "", and a negative length makes the StringBuilder constructor
     * throw.
     */
    public static String randomString(int length) {
        StringBuilder builder = new StringBuilder(length);

        for (int index = CryptoUtils.zero; index < length; ++index) {
            builder.append(CryptoUtils.alphabet[CryptoUtils.random.nextInt(CryptoUtils.alphabet.length)]);
        }

        return builder.toString();
    }

    /**
     * Hands out the same SecureRandom that randomString draws from.
     */
    public static SecureRandom getRandom() {
        return CryptoUtils.random;
    }

    static {
        // Shifting or masking 0 always yields 0, so zeroLength, zeroIndex, zeroPosition,
        // startOffset and zeroOffset all start at zero for concat.
        CryptoUtils.zeroLength = (0 >>> 238 | 0 << -238) & ~0;
        CryptoUtils.zeroIndex = 0 >>> 252 | 0 << -252;
        CryptoUtils.seedA = Integer.reverse(0);
        CryptoUtils.seedE = Long.reverse(1718493678930012460L);
        CryptoUtils.seedB = Long.reverse(-2305843009213693952L);
        CryptoUtils.zeroPosition = (0 >>> 222 | 0 << -222) & ~0;
        CryptoUtils.startOffset = 0 >>> 53 | 0 << -53;
        CryptoUtils.zeroOffset = (0 >>> 193 | 0 << ~193 + 1) & ~0;
        CryptoUtils.minInt = Integer.reverse(Integer.MIN_VALUE);
        CryptoUtils.seedD = Long.reverse(1718493678930012460L);
        CryptoUtils.seedC = Long.reverse(-2305843009213693952L);
        CryptoUtils.zero = Integer.reverse(0);
        CryptoUtils.decodedCount = Integer.reverse(-1073741824);
        CryptoUtils.encodedCount = Integer.reverse(-1073741824);
        CryptoUtils.alphabetStart = Integer.reverse(1073741824);
        CryptoUtils.alphabetLength = -1 >>> 142 | -1 << -142;
        CryptoUtils.alphabetKey = Long.reverse(-587349330283681492L);
        // Both tables are sized before initStringTable fills them, and the order matters because
        // filling writes into these arrays.
        CryptoUtils.decodedStrings = new String[CryptoUtils.decodedCount];
        CryptoUtils.encodedStrings = new String[CryptoUtils.encodedCount];
        CryptoUtils.initStringTable();
        // The alphabet comes last because linkDecrypt reads the tables set up above, and
        // randomString needs both random and alphabet.
        CryptoUtils.random = new SecureRandom();
        CryptoUtils.alphabet = linkDecrypt(CryptoUtils.alphabetStart & CryptoUtils.alphabetLength,
                CryptoUtils.alphabetKey).toCharArray();
    }

    private static int decodedSize;
    private static long seedA;
    private static int encodedSize;
    private static int messageKey;
    private static String[] decodedStrings;
    private static int startIndex;
    private static int signBit;
    private static long keyMask;
    private static int startOffset;
    private static String[] encodedStrings;
    private static long seedB;
    private static int copyStart;
    private static int destOffset;
    private static int seedHigh;
    private static int srcOffset;
    private static int decodedCacheUnused;

    // Decrypts the table entry at the given index once and caches the result.
    private static String decryptString(int index, long keyA) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is mixed with constants before use, and an entry is decrypted only while its
        // decodedStrings slot is still null, so later calls return the cached text without
        // touching the cipher.
        long key = keyA ^ 7L ^ 0x6d945165b1a5afa5L;
        if (CryptoUtils.decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory surfaces as an unchecked
                // RuntimeException.
                throw new RuntimeException(Decoder14.decode("",
                        (byte) 25, 70));
            }

            // The 64-bit key is split big-endian: byte i is taken from the top 8 bits after
            // shifting left by i*8, so 0x0102030405060708 gives bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE, with an IV of eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted, then read as UTF-8, and the result is stored
            // back so the slot stops being null.
            CryptoUtils.decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(CryptoUtils.encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }

        return CryptoUtils.decodedStrings[index];
    }

    private static void initTables() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        CryptoUtils.cipherKey = 3788941836900015080L;
        // Builds and initialises a decrypt cipher the same way decryptString does, then fills
        // encodedStrings.
        long key = CryptoUtils.cipherKey ^ 0x6d945165b1a5afa5L;
        Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) ((int) (key >>> 56));

        for (int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
        }

        cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        // With rounds at 1, the switch runs once with round 0 and fills entries 0 to 2.
        int rounds = 1;

        for (int round = 0; round < rounds; ++round) {
            switch (round) {
                case 0:
                    CryptoUtils.encodedStrings[0] = TableDecoder.decode("",  (byte) 108, 67);
                    CryptoUtils.encodedStrings[1] = DescriptorDecoder.decode("", (byte) 108, 69);
                    CryptoUtils.encodedStrings[2] = CipherMessageDecoder.decode("",(byte) 108, 70);
                    break;
                case 1:
                    CryptoUtils.encodedStrings[0] = ChatStrings.decode("",  (byte) 108, 67);
                    CryptoUtils.encodedStrings[1] = MessageDecoderE.decode("", (byte) 108, 70);
                    CryptoUtils.encodedStrings[2] = MessageDecoderH.decode("", (byte) 108, 69);
                    break;
                case 2:
                    CryptoUtils.encodedStrings[0] = MessageDecoderE.unscramble("", (byte) 108, 65);
                    break;
                default:
                    break;
                case 4:
                    CryptoUtils.encodedStrings[0] = MessageDecoderE.decode("", (byte) 108, 70);
            }
        }

    }

    /**
     * Holds one linking outcome, either a value or the LinkageError raised while producing it, and
     * cells keeps three of them: 0 for linkDecrypt's site, 1 for the bootstrap handle, 2 for
     * linkError's site.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            CallSiteLinkage linkage = new CallSiteLinkage(value, error);
            // compareAndSet stores only into an empty slot and the slot is then read back, so
            // threads that race all get the first stored outcome, even when it is an error.
            cells.compareAndSet(index, null, linkage);
            return cells.get(index);
        }

        /**
         * A stored error is thrown again on every call, so a slot that once failed to link fails
         * the same way from then on.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are (lookup, name, type); the bootstrap result must be a CallSite whose
         * target type equals args[2]. Errors pass through unchanged, and any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) result;
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Only accepts a bootstrap with at least two parameters whose first is a Lookup, and
         * passes its result through an identity handle for the class in args[2], which acts as a
         * checked cast.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                MethodType type = bootstrap.type();
                if (type.parameterCount() >= 2 && type.parameterType(0) == MethodHandles.Lookup.class) {
                    Object value = bootstrap.invokeWithArguments(args);
                    return MethodHandles.identity((Class<?>) args[2]).invoke(value);
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the checks below pick the subtype,
         * each overriding the last, with IncompatibleClassChangeError as the default and the cause
         * set to the original cause or the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException)  {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * The unchecked cast lets callers rethrow checked throwables without declaring them; the
         * return type only allows writing "throw pass(t)", and the method never returns.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    // Links the call site on first use, then invokes it.
    private static String linkDecrypt(int index, long key) {
        // Slot 0 is linked on first use against decryptType, so the target takes (int, long) and
        // returns String, which is exactly the shape invokeExact below needs.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // The bootstrap handle is looked up once, and any failure is converted by failure and
        // cached in slot 1, so both call sites share the same handle or error.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(CryptoUtils.class, "", bootstrapType());
                linkage = CallSiteLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException exception) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(exception));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // Matches the three arguments that site passes to the bootstrap: lookup, name, method
        // type.
        Class<?>[] parameters = new Class[]{ MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        // site compares the linked target's type against this type, so both must stay the same.
        Class<?>[] parameters = new Class[]{ Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkError(int index, long key) {
        // Works like linkDecrypt but caches in slot 2, so the two sites link and fail separately
        // while sharing the bootstrap handle.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decode(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String unscramble(String text, int key, int mode) {
        return text;
    }
}
