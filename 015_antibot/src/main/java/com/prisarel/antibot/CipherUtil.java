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
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CipherUtil {

    /**
     * All four modes are set in the static block: Integer.reverse moves bit 31 to bit 0 and bit 30
     * to bit 1, so the encrypt modes are 1 and the decrypt modes are 2, matching
     * Cipher.ENCRYPT_MODE and Cipher.DECRYPT_MODE.
     */
    private static final int ENCRYPT_MODE;
    private static final int DECRYPT_MODE;
    private static final int RANDOM_IV_ENCRYPT_MODE;
    private static final int PREFIXED_DECRYPT_MODE;
    /**
     * Each of these evaluates to 0, because shifting or reversing 0 by any amount gives 0, and
     * S_MARK is 0 & ~0 = 0; all of them serve as array offsets.
     */
    private static final int ALOAD_ZERO = (0 >>> 49) | (0 << -49);
    private static final int NEW_ZERO = (0 >>> 165) | (0 << -165);
    private static final int BIPUSH_NEGATIVE_1 = Integer.reverse(0);
    private static final int S_MARK = (ALOAD_ZERO & (~BIPUSH_NEGATIVE_1));
    private static final int S_FRAME = (0 >>> 139) | (0 << -139);
    private static final int T_MARK;
    private static final int T_FRAME;
    private static final long localIndexMask;
    private static final long localXorMask;
    private static final long MARK_MINS_NUM;
    private static final int CACHE_SIZE;
    private static final int DLEN;
    private static final int FRAME_TYPE;
    private static final long TRACE_ID;
    private static final long CONSTANT_KEY;
    private static final long CONSTANT_MASK;
    private static long keySeed;
    private static final String[] cache;
    private static final String[] encryptedStrings;
    private static final String DECODED_CONSTANT;

    /**
     * The transformation and key algorithm names come from encryptedStrings[0] and [1], so this
     * works only after the static block has run initEncryptedStrings.
     */
    private static Cipher createCipher(int mode, byte[] bias, byte[] region) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        // T_FRAME is 0, and localIndexMask is Long.reverse(0xC000000000000000L) = 3, which method
        // a XORs out again.
        Cipher cipher = Cipher.getInstance(decryptSite1(T_FRAME, TRACE_ID ^ localIndexMask));
        cipher.init(mode, new SecretKeySpec(bias, decryptSite2(T_MARK, MARK_MINS_NUM ^ localXorMask)), new IvParameterSpec(region));
        return cipher;
    }

    public static byte[] encrypt(byte[] inputBytes, byte[] bias, byte[] region) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return CipherUtil.createCipher(ENCRYPT_MODE, bias, region).doFinal(inputBytes);
    }

    /**
     * The result is the length-byte prefix followed by the ciphertext, the layout decryptWithIv
     * expects.
     */
    public static byte[] encryptWithRandomIv(byte[] inputBytes, byte[] bias, int length) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException {
        byte[] randomBytes = StringCrypto2.randomBytes(length);
        Cipher cipher = CipherUtil.createCipher(RANDOM_IV_ENCRYPT_MODE, bias, randomBytes);
        // getOutputSize leaves room for padding, so doFinal writing at offset randomBytes.length
        // cannot overflow the array.
        byte[] outputBytes = new byte[randomBytes.length + cipher.getOutputSize(inputBytes.length)];
        System.arraycopy(randomBytes, ALOAD_ZERO, outputBytes, NEW_ZERO, randomBytes.length);
        cipher.doFinal(inputBytes, BIPUSH_NEGATIVE_1, inputBytes.length, outputBytes, randomBytes.length);
        return outputBytes;
    }

    /**
     * length must equal the prefix length used when encrypting. Input shorter than length fails in
     * arraycopy, and checked cipher exceptions escape undeclared through rethrow.
     */
    public static byte[] decryptWithIv(byte[] inputBytes, byte[] bias, int length) {
        try {
            byte[] randomBytes = new byte[length];
            int calc = S_FRAME;
            System.arraycopy(inputBytes, S_MARK, randomBytes, calc, randomBytes.length);
            // The IV prefix is followed by the ciphertext.
            return CipherUtil.createCipher(PREFIXED_DECRYPT_MODE, bias, randomBytes).doFinal(inputBytes, randomBytes.length, inputBytes.length - randomBytes.length);
        }
        catch (Throwable throwable) {
            throw CipherUtil.rethrow(throwable);
        }
    }

    public static byte[] decrypt(byte[] inputBytes, byte[] bias, byte[] region) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return CipherUtil.createCipher(DECRYPT_MODE, bias, region).doFinal(inputBytes);
    }

    /**
     * Must run after cache and encryptedStrings are allocated and before any decryptSite call,
     * since method a reads encryptedStrings.
     */
    private static void initEncryptedStrings() {
        try {
            keySeed = -6556440014958360325L;
            long l = keySeed ^ 0xA4F0702F2693F7FDL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (16 + 52), (byte) (62 + 7),
                    (byte) (73 + 10), (byte) (8 + 39), (byte) (15 + 52), (byte) (5 + 61), (byte) (6 + 61),
                    (byte) (3 + 44), (byte) (4 + 76), (byte) (73 + 2), (byte) (50 + 17), (byte) (60 + 23),
                    (byte) (51 + 2), (byte) (64 + 16), (byte) (41 + 56), (byte) (15 + 85), 100, 105, (byte) (48 + 62),
                    (byte) (77 + 26)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (50 + 19), 83},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Key bytes are l in big-endian order; for l = 0x0102030405060708 the array is
            // {1,2,3,4,5,6,7,8}.
            keyBytes[0] = (byte) (int) (l >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (int) (l << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with an all-zero eight-byte IV.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            // A single pass, so only the first case fills the table.
            for (int step = 0; step < passes; ++step) {
                switch (step) {
                    case 0: {
                        encryptedStrings[0] = EncodedStringDecoder.decodeF("\u058a\u0581\u0598\u057f\u0590\u05ae\u059a\u05a3\u05af\u056d\u058f\u05b6\u05b8\u0576\u0588\u0585\u0571\u0591\u05a9\u0592\u058e\u05b2\u05a2\u0578\u05ad\u05b4\u0598\u05b4\u057e\u05c4\u059d\u05b2",
                                (byte) 118, 70);
                        encryptedStrings[1] = CipherStringHelper.decodeA("\u01cf\u01c4\u01db\u01c7\u01b8\u01d5\u01e0\u01bf\u01bf\u01a8\u01be\u01b3",
                                (byte) 118, 65);
                        encryptedStrings[2] = DescriptorDecoder.decodeD("\u056f\u0566\u057d\u0564\u0575\u0593\u057f\u0588\u0594\u0552\u0574\u059b\u059d\u055b\u056d\u056a\u0556\u0576\u058e\u0577\u0573\u0597\u0587\u055d\u0592\u0599\u057d\u0599\u0563\u05a9\u0582\u0597",
                                (byte) 118, 68);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = ExceptionMessages.decodeB("\u01c3\u01ba\u01d1\u01b8\u01c9\u01e7\u01d3\u01dc\u01e8\u01a6\u01c8\u01ef\u01f1\u01af\u01c1\u01be\u01aa\u01ca\u01e2\u01cb\u01c7\u01f5\u01c9\u01c8\u01ca\u01b6\u01ff\u01f2\u01e8\u01f1\u01fa\u01f9",
                                (byte) 118, 66);
                        encryptedStrings[1] = MethodDescriptorParser.decodeC("\u056e\u055e\u0548\u0562\u054a\u0561\u0582\u0578\u056e\u0594\u0566\u055f",
                                (byte) 118, 67);
                        encryptedStrings[2] = DecryptionErrors.decodeA("\u01c3\u01ba\u01d1\u01b8\u01c9\u01e7\u01d3\u01dc\u01e8\u01a6\u01c8\u01ef\u01f1\u01af\u01c1\u01be\u01aa\u01ca\u01e2\u01cb\u01c7\u01e8\u01b6\u01e6\u01b6\u01ce\u01b0\u01d4\u01cf\u01da\u01f2\u01cc",
                                (byte) 118, 65);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = EncodedTextDecoder.decodeC("\u0583\u0562\u058d\u055d\u054a\u0560\u0553\u0597\u0563\u059a\u0558\u057b\u0585\u0569\u055b\u0592\u0568\u058d\u057c\u059c\u0571\u0576\u0573\u0590\u05a1\u058a\u0566\u057f\u05a0\u0565\u05af\u05aa",
                                (byte) 118, 67);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoder19.decodeB("\u01e0\u01e0\u01a5\u01e4\u01a1\u01b8\u019c\u01a8\u01e3\u01bb\u01df\u01a8\u01e9\u01d2\u01bd\u01ee\u01de\u01b5\u01e0\u01b0\u01b8\u01d1\u01be\u01bf",
                                (byte) 118, 66);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        catch (Throwable throwable) {
            throw CipherUtil.rethrow(throwable);
        }
    }

    // Looked up by name and descriptor from the bootstrap method c.
    private static String a(int index, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Undoes the XOR with 3 that every caller applies to its key argument.
        long l2 = l ^ 3L;
        long l3 = l2 ^ 0xA4F0702F2693F7FDL;
        // The cache is keyed by index alone, so later calls with a different l return the first
        // decrypted value. The check is not synchronized, so concurrent first calls may each
        // decrypt.
        if (cache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (44 + 25), (byte) (46 + 37), 47,
                        (byte) (14 + 53), (byte) (27 + 39), (byte) (30 + 37), (byte) (10 + 37), (byte) (7 + 73),
                        (byte) (17 + 58), (byte) (9 + 58), (byte) (60 + 23), (byte) (7 + 46), (byte) (46 + 34),
                        (byte) (82 + 15), (byte) (40 + 60), (byte) (56 + 44), (byte) (84 + 21), (byte) (100 + 10),
                        (byte) (21 + 82)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (40 + 29), 83},
                        StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(StringDecoder22.decodeD("\u04cf\u04dc\u04db\u049e\u04de\u04da\u04d5\u04de\u04e9\u04d8\u04a5\u04d8\u04e6\u04ed\u04e3\u04dd\u04eb\u04f1\u04ad\u0822\u0841\u081c\u0837\u0816\u083b\u0819\u0838\u084e\u0851\u083e\u0853\u0831\u084a",
                        (byte) 61, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (l3 >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (int) (l3 << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // encryptedStrings holds Base64 text; the decrypted bytes are read as UTF-8.
            cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        String string = cache[index];
        return string;
    }

    // Bootstrap method for the string call sites.
    private static Object c(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(CipherUtil.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder23.decodeC("\u049d\u04bf\u04c1\u04a1\u04c5\u04e4\u04dc\u04f2\u04de\u04ad\u04eb\u04e1\u04ef\u04e9\u04b2\u04d7\u04f9\u04f8\u04f0\u04f6\u04f0\u04c5",
                    (byte) 64, 67), CipherUtil.class.getClassLoader()))
                    .asType(methodType));
        }
        catch (Exception exception) {
            throw new RuntimeException(ExceptionMessageDecoder2.decodeB("\u0162\u016f\u016e\u0131\u0171\u016d\u0168\u0171\u017c\u016b\u0138\u016b\u0179\u0180\u0176\u0170\u017e\u0184\u0140\u04b5\u04d4\u04af\u04ca\u04a9\u04ce\u04ac\u04cb\u04e1\u04e4\u04d1\u04e6\u04c4\u04dd\u015a",
                    (byte) 64, 66) + string + MethodDescriptorParser.decodeE("\u0536", (byte) 64, 69)
                    + methodType.toString(), exception);
        }
    }

    /**
     * The type parameter is erased, so the cast is unchecked and the original throwable, checked
     * or not, propagates unwrapped. Declaring a return type lets callers write throw so the
     * compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String decryptSite0(int n, long l) {
        // Cell 0 holds this site's CallSite; once stored it is reused and never relinked.
        LinkageCell c = LinkageCell.cells.get(0);
        if (c == null) {
            try {
                c = LinkageCell.keep(0, LinkageCell.site(CipherUtil.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", CipherUtil.decryptSiteType()), (LinkageError)null);
            }
            catch (LinkageError le) {
                // A linkage failure is cached too, so every later call rethrows the same error.
                c = LinkageCell.keep(0, (Object)null, le);
            }
        }
        try {
            String k = (String)((CallSite)c.get()).getTarget().invokeExact(n, l);
            return k;
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to c and is shared by all three decryptSite methods.
        LinkageCell c = LinkageCell.cells.get(1);
        if (c == null) {
            try {
                c = LinkageCell.keep(1, MethodHandles.lookup().findStatic(CipherUtil.class, "c", CipherUtil.decryptSiteCallbackType()), (LinkageError)null);
            }
            catch (ReflectiveOperationException roe) {
                c = LinkageCell.keep(1, (Object)null, LinkageCell.failure(roe));
            }
            catch (LinkageError le) {
                c = LinkageCell.keep(1, (Object)null, le);
            }
        }
        MethodHandle m = (MethodHandle)c.get();
        return m;
    }

    private static MethodType decryptSiteCallbackType() {
        Class<?>[] constructorTokens = new Class[3];
        constructorTokens[0] = MethodHandles.Lookup.class;
        constructorTokens[1] = String.class;
        constructorTokens[2] = MethodType.class;
        return MethodType.methodType(Object.class, constructorTokens);
    }

    private static MethodType decryptSiteType() {
        Class<?>[] constructorTokens = new Class[2];
        constructorTokens[0] = Integer.TYPE;
        constructorTokens[1] = Long.TYPE;
        return MethodType.methodType(String.class, constructorTokens);
    }

    /**
     * Cell 2; called with index 0 to obtain the cipher transformation name.
     */
    private static String decryptSite1(int n, long l) {
        LinkageCell c = LinkageCell.cells.get(2);
        if (c == null) {
            try {
                c = LinkageCell.keep(2, LinkageCell.site(CipherUtil.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", CipherUtil.decryptSiteType()), (LinkageError)null);
            }
            catch (LinkageError le) {
                c = LinkageCell.keep(2, (Object)null, le);
            }
        }
        try {
            String k = (String)((CallSite)c.get()).getTarget().invokeExact(n, l);
            return k;
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Cell 3; called with index 1 to obtain the key algorithm name for SecretKeySpec.
     */
    private static String decryptSite2(int n, long l) {
        LinkageCell c = LinkageCell.cells.get(3);
        if (c == null) {
            try {
                c = LinkageCell.keep(3, LinkageCell.site(CipherUtil.bootstrapHandle(), MethodHandles.lookup(), "\u3e83", CipherUtil.decryptSiteType()), (LinkageError)null);
            }
            catch (LinkageError le) {
                c = LinkageCell.keep(3, (Object)null, le);
            }
        }
        try {
            String k = (String)((CallSite)c.get()).getTarget().invokeExact(n, l);
            return k;
        }
        catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    static {
        ENCRYPT_MODE = Integer.reverse(Integer.MIN_VALUE);
        DECRYPT_MODE = Integer.reverse(1073741824);
        RANDOM_IV_ENCRYPT_MODE = Integer.reverse(Integer.MIN_VALUE);
        PREFIXED_DECRYPT_MODE = Integer.reverse(1073741824);
        T_FRAME = Integer.reverse(0);
        TRACE_ID = Long.reverse(-2373393993638920027L);
        localIndexMask = Long.reverse(-4611686018427387904L);
        // Rotating 16384 right by 14 gives 1, because the left shift by 18 overflows to 0.
        T_MARK = 16384 >>> 14 | 16384 << -14;
        MARK_MINS_NUM = Long.reverse(-2373393993638920027L);
        localXorMask = Long.reverse(-4611686018427387904L);
        // Integer.reverse of 0xC0000000 is 3, one slot for each index 0 to 2.
        CACHE_SIZE = Integer.reverse(-1073741824);
        DLEN = Integer.reverse(-1073741824);
        // FRAME_TYPE is 2, the third encrypted string.
        FRAME_TYPE = Integer.reverse(1073741824);
        CONSTANT_KEY = Long.reverse(-2373393993638920027L);
        CONSTANT_MASK = Long.reverse(-4611686018427387904L);
        // Both arrays must exist before initEncryptedStrings fills one and decryptSite0 reads
        // through the cache.
        cache = new String[CACHE_SIZE];
        encryptedStrings = new String[DLEN];
        CipherUtil.initEncryptedStrings();
        DECODED_CONSTANT = CipherUtil.decryptSite0(FRAME_TYPE, CONSTANT_KEY ^ CONSTANT_MASK);
    }

    /**
     * Each slot is written once by compareAndSet, so racing threads end up sharing whichever cell
     * was stored first.
     */
    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError problem;

        LinkageCell(Object value, LinkageError problem) {
            this.value = value;
            this.problem = problem;
        }

        static LinkageCell keep(int lookup, Object value, LinkageError problem) {
            // If another thread already stored a cell, the new one is discarded and the stored one
            // returned.
            cells.compareAndSet(lookup, (LinkageCell)null, new LinkageCell(value, problem));
            return (LinkageCell)cells.get(lookup);
        }

        Object get() {
            if (this.problem != null) {
                throw this.problem;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object t = methodHandle.invokeWithArguments(objectArray);
                if (!(t instanceof CallSite)) {
                    throw new ClassCastException();
                }
                MethodType methodType = ((CallSite)t).getTarget().type();
                // objectArray[2] is the MethodType the call site was requested with; a target of
                // any other type is rejected.
                if (!methodType.equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                Object obj = t;
                return obj;
            }
            catch (Error exception) {
                // Errors pass through unchanged; anything else is wrapped in BootstrapMethodError,
                // matching how the JVM reports bootstrap failures.
                throw exception;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object obj = MethodHandles.identity((Class)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
                return obj;
            }
            catch (Error exception) {
                throw exception;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned as-is; otherwise the reflective exception is mapped
            // to the matching linkage error, with the default being IncompatibleClassChangeError.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            }
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
