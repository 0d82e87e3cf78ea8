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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public final class StringDecoder11 {
    private static long seedM;
    private static int encodedCount;
    private static int maskL;
    private static long seedD;
    private static long seedJ;
    private static int maskK;
    private static int maskF;
    private static int cacheSize;
    private static int flagH;
    private static String[] encoded;
    private static String[] decryptedCache;
    private static int nullFlag;
    private static long desKeySeed;
    private static int flagE;

    // Fills the shared codec state, then loads the encoded strings.
    static {
        StringCodec.nullFlag = Integer.reverse(0);
        StringCodec.seedB = Long.reverse(6260540999745146493L);
        StringCodec.seedD = Long.reverse(-6052837899185946624L);
        StringCodec.flagE = Integer.reverse(Integer.MIN_VALUE);
        StringCodec.maskF = -1 >>> 49 | -1 << ~49 + 1;
        StringCodec.seedG = Long.reverse(-368757651744223619L);
        StringCodec.flagH = Integer.reverse(1073741824);
        StringCodec.seedI = Long.reverse(6260540999745146493L);
        StringCodec.seedJ = Long.reverse(-6052837899185946624L);
        StringCodec.maskK = (12288 >>> 204 | 12288 << -204) & ~0;
        StringCodec.maskL = (-1 >>> 65 | -1 << ~65 + 1) & ~0;
        StringCodec.seedM = Long.reverse(-368757651744223619L);
        StringCodec.cacheSize = (2097152 >>> 147 | 2097152 << -147) & ~0;
        StringCodec.encodedCount = Integer.reverse(536870912);
        StringCodec.decryptedCache = new String[StringCodec.cacheSize];
        StringCodec.encoded = new String[StringCodec.encodedCount];
        StringCodec.loadEncodedStrings();
    }

    private static String decryptAt(int index, long keyExpr) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = keyExpr ^ 0x35L ^ 0x398692C60D14279FL;
        if (StringCodec.decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderJ.decodeString("", (byte)102, 66));
            }

            byte[] key8 = new byte[]{
                    (byte) (key >>> 56),
                    (byte) (key << 8 >>> 56),
                    (byte) (key << 16 >>> 56),
                    (byte) (key << 24 >>> 56),
                    (byte) (key << 32 >>> 56),
                    (byte) (key << 40 >>> 56),
                    (byte) (key << 48 >>> 56),
                    (byte) (key << 56 >>> 56),
            };

            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(key8)), new IvParameterSpec(new byte[8]));
            StringCodec.decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(StringCodec.encoded[index])), StandardCharsets.UTF_8);
        }

        return StringCodec.decryptedCache[index];
    }

    public static byte[] decodeBase64(byte[] input) {
        byte[] output;
        try {
            output = Base64.getDecoder().decode(input);
        } catch (Exception e) {
            throw new RuntimeException(linkDecodeFailure(StringCodec.flagE & StringCodec.maskF, StringCodec.seedG), e);
        }
        return output;
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        MutableCallSite callSite;
        try {
            callSite = new MutableCallSite(caller.findStatic(StringCodec.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderE3.resolveString("", (byte)5, 70), StringCodec.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderN.resolveString("", (byte)5, 70) + name + StringDecoderDelta.restoreString("", (byte)5, 69) + type.toString(), e);
        }
        return callSite;
    }

    public static String encryptString(String plain) {
        if (plain == null) {
            throw new IllegalArgumentException(linkEncryptNull(StringCodec.flagH, StringCodec.seedI ^ StringCodec.seedJ));
        }
        return StringCodec.base64Encode(plain.getBytes(StandardCharsets.UTF_8));
    }

    public static String decryptString(String encrypted) {
        if (encrypted == null) {
            throw new IllegalArgumentException(linkDecryptNull(StringCodec.nullFlag, StringCodec.seedB ^ StringCodec.seedD));
        }
        byte[] decodedBytes = StringCodec.base64Decode(encrypted.getBytes(StandardCharsets.UTF_8));
        return new String(decodedBytes);
    }

    private static void initEncodedStrings() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        StringCodec.desKeySeed = -4724229926342391958L;
        long key = StringCodec.desKeySeed ^ 0x398692C60D14279FL;

        Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

        byte[] key8 = new byte[]{
                (byte) (key >>> 56),
                (byte) (key << 8 >>> 56),
                (byte) (key << 16 >>> 56),
                (byte) (key << 24 >>> 56),
                (byte) (key << 32 >>> 56),
                (byte) (key << 40 >>> 56),
                (byte) (key << 48 >>> 56),
                (byte) (key << 56 >>> 56),
        };

        cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(key8)), new IvParameterSpec(new byte[8]));

        int passes = 1;
        for (int index = 0; index < passes; index++) {
            switch (index) {
                case 0:
                    StringCodec.encoded[0] = StringDecoderJ2.unmaskString("", (byte)57, 67);
                    StringCodec.encoded[1] = DescriptorDecoder.unmaskString("", (byte)57, 67);
                    StringCodec.encoded[2] = DescriptorDecoder.decryptString("", (byte)57, 65);
                    StringCodec.encoded[3] = StringDecoderC.decryptString("", (byte)57, 65);
                    break;
                case 2:
                    StringCodec.encoded[0] = StringDecoderJ.decryptString("", (byte)57, 65);
                    break;
                case 1:
                    StringCodec.encoded[0] = StringCipherF.decodeString("", (byte)57, 66);
                    StringCodec.encoded[1] = StringDecoderB3.revealString("", (byte)57, 68);
                    StringCodec.encoded[2] = StringDecoderC.decodeString("", (byte)57, 66);
                    StringCodec.encoded[3] = StringDecoderC.decryptString("", (byte)57, 65);
                    break;
                case 4:
                    StringCodec.encoded[0] = StringDecoderFive.decodeString("", (byte)57, 66);
                    break;
            }
        }
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType stringIntLongType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringCodec.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.toError(failure));
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static String linkDecodeFailure(int a, long b) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(0, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }

    private static String linkEncryptNull(int a, long b) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }

    private static String linkDecryptNull(int a, long b) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(3, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }

    private static final class CallSiteLinkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object createSite(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object createConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError toError(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                result = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(failure.getMessage());
            }
            result.initCause(failure.getCause() == null ? failure : failure.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decipher(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decode(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decodeDescriptor(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decodeTableEntry(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decrypt(String text, int key, int mode) {
        return text;
    }
}
