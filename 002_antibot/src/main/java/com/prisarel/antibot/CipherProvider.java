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
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class CipherProvider {
    static final SecureRandom random;
    private static final char[] alphabet;
    private static long alphabetKey;
    private static long alphabetKeyMask;
    private static long emptyArrayMessageKey;
    private static long invalidSizeMessageKey;
    private static int alphabetIndex;
    private static int stringCount;
    private static int emptyArrayMessageIndex;
    private static int invalidSizeMessageIndex;
    private static int initialLength = 0 >>> 95 | 0 << ~95 + 1;
    private static int initialPosition;
    private static int sourceOffset;
    private static int firstCharIndex;
    private static int stringSlots;

    private static String[] decryptedCache;
    private static String[] encryptedStrings;
    private static long desKeySeed;

    static {
        emptyArrayMessageIndex = Integer.reverse(0);
        emptyArrayMessageKey = Long.reverse(3991043422274198710L);
        initialPosition = Integer.reverse(0);
        sourceOffset = Integer.reverse(0);
        invalidSizeMessageIndex = (4096 >>> 44 | 4096 << ~44 + 1) & ~0;
        invalidSizeMessageKey = Long.reverse(3991043422274198710L);
        firstCharIndex = Integer.reverse(0);
        stringCount = Integer.reverse(-1073741824);
        stringSlots = (96 >>> 69 | 96 << -69) & ~0;
        alphabetIndex = Integer.reverse(1073741824);
        alphabetKey = Long.reverse(6008656055336180918L);
        alphabetKeyMask = Long.reverse(7205759403792793600L);
        decryptedCache = new String[stringCount];
        encryptedStrings = new String[stringSlots];
        initStrings();
        random = new SecureRandom();
        alphabet = linkDecrypt0(alphabetIndex, alphabetKey ^ alphabetKeyMask).toCharArray();
    }

    public static byte[] concatBytes(byte[]... arrays) {
        int totalLength = initialLength;
        for (byte[] array : arrays) {
            if (array.length == 0) throw new IllegalArgumentException(linkDecrypt1(emptyArrayMessageIndex, emptyArrayMessageKey));
            totalLength += array.length;
        }
        byte[] result = new byte[totalLength];
        int currentPos = initialPosition;
        for (byte[] array : arrays) {
            System.arraycopy(array, sourceOffset, result, currentPos, array.length);
            currentPos += array.length;
        }
        return result;
    }

    public static SecureRandom getSecureRandom() {
        return random;
    }

    public static byte[] randomBytes(int size) {
        if (size > 0) {
            byte[] bytes = new byte[size];
            random.nextBytes(bytes);
            return bytes;
        } else {
            throw new IllegalArgumentException(linkDecrypt2(invalidSizeMessageIndex, invalidSizeMessageKey)
                    + size);
        }
    }

    public static String randomString(int length) {
        StringBuilder result = new StringBuilder(length);
        for (int i = firstCharIndex; i < length; i++) {
            result.append(alphabet[random.nextInt(alphabet.length)]);
        }
        return result.toString();
    }

    private static void initStrings() {
        try {
            desKeySeed = 7870053384509769418L;
            long keySeed = desKeySeed ^ 0xdc71d30bc17dd7caL;

            Cipher c;
            SecretKeyFactory factory;

            c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            // Key generation
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keySeed >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (keySeed << (i * 8) >>> 56);
            }
            c.init(Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(
                            new byte[8]
                    ));
            for (int i = 0; i < 1; i++) {
                String encrypted;
                switch (i) {
                    case 0:
                        encrypted = "";
                        encryptedStrings[0] = StringDecoderK.decode(encrypted, (byte) 91, 70);
                        encrypted = "";
                        encryptedStrings[1] = ConfigStrings.decode(encrypted, (byte) 91, 70);
                        encrypted = "";
                        encryptedStrings[2] = AlgorithmStrings.decode(encrypted, (byte) 91, 70);
                        break;
                    case 1:
                        encrypted = "";
                        encryptedStrings[0] = ChatStrings.decode(encrypted, (byte) 91, 65);
                        encrypted = "";
                        encryptedStrings[1] = ExceptionMessageDecoder.decode(encrypted, (byte) 91, 68);
                        encrypted = "";
                        encryptedStrings[2] = StringDecoderTwo.decode(encrypted, (byte) 91, 66);
                        break;
                    case 2:
                        encrypted = "";
                        encryptedStrings[0] = StringDecoderE2.decode(encrypted, (byte) 91, 65);
                        break;
                    case 4:
                        encrypted = "";
                        encryptedStrings[0] = StringDecoderF.decode(encrypted, (byte) 91, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static Object createCallSite(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        try {
            MethodHandle target = lookup.findStatic(CipherProvider.class, new String(new byte[]{
                    97
                }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(
                    StringDecoderA.decode("", (byte) 16, 66), CipherProvider.class.getClassLoader()));
            return new MutableCallSite(target.asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder04.decode(
                    "", (byte) 16, 67)
                    + methodName
                    + CipherStrings.decode(
                    "", (byte) 16, 68)
                    + methodType.toString(), e);
        }
    }

    // Resolved by name from createCallSite, so the name has to stay "a".
    private static String a(int stringIndex, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keySeed = key ^ 0x26L ^ 0xdc71d30bc17dd7caL;

        Cipher c;
        if (decryptedCache[stringIndex] == null) {
            SecretKeyFactory factory;
            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderK.decodeError("", (byte) 86, 69));
            }

            // Key generation
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keySeed >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (keySeed << (i * 8) >>> 56);
            }
            c.init(Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            decryptedCache[stringIndex] = new String(
                    c.doFinal(
                            Base64.getDecoder()
                                    .decode(encryptedStrings[stringIndex])
                    ), StandardCharsets.UTF_8);
        }
        return decryptedCache[stringIndex];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) (Throwable) t;
    }

    private static String linkDecrypt0(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        0,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(CipherProvider.class, "", bootstrapType()),
                        null
                );
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class
        });
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class<?>[]{
            Integer.TYPE,
            Long.TYPE
        });
    }

    private static String linkDecrypt1(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        2,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkDecrypt2(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        3,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return (CallSiteLinkage) cells.get(cell);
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
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!(((CallSite) made).getTarget().type().equals(arguments[2]))) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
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
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
