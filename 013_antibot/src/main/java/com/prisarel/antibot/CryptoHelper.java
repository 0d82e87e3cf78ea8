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

public class CryptoHelper {

    private static String[] decryptedCache;
    private static String[] encodedStrings;
    private static int stringCount;
    private static int encodedCount;
    private static long cipherKeyHigh;
    private static long cipherKeyLow ;
    private static int cipherKeyIndex;
    private static long keyHighBits;
    private static long keyLowBits;
    private static long cipherParamB;
    private static int cipherParamA;
    private static int cipherNameIndex;
    private static final String lookupName;
    private static long seedValue;
    private static int encryptMode = Integer.MIN_VALUE >>> 63 | Integer.MIN_VALUE << ~63 + 1;
    private static int decryptionMode;
    private static int prefixOffset;
    private static int ivCopyOffset;
    private static int encryptOffset;
    private static int sourceOffset;
    private static int copyOffset;
    private static int decryptOffset;

    // Looked up by its name "a" from bootstrap(); decrypts and caches one entry of encodedStrings.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long desKey = key ^ 22L  ^ 0x3a71b54a76a1793bL;
        if (decryptedCache[index] == null) {
            javax.crypto.Cipher cipher;
            javax.crypto.SecretKeyFactory keyFactory;
            try {
                cipher = javax.crypto.Cipher.getInstance(new String(new byte[] {  }, StandardCharsets.UTF_8));
                keyFactory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[] {  }, StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                throw new RuntimeException(MessageCatalogV.B("", (byte)113, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedCache[index];
    }

    public static byte[] encryptWithRandomIv(byte[] data, byte[] key, int ivLength)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException {
        byte[] iv = SecureUtil.randomBytes(ivLength);
        Cipher cipherT = CryptoHelper.createCipher(encryptMode, key, iv);
        byte[] result = new byte[iv.length + cipherT.getOutputSize(data.length)];
        System.arraycopy(iv, prefixOffset, result, ivCopyOffset, iv.length);
        cipherT.doFinal(data, encryptOffset, data.length, result, iv.length);
        return result;
    }

    private static void initEncodedStrings() {
        CryptoHelper.seedValue = 2576035206536075431L;
        long seedValueT = CryptoHelper.seedValue ^ 0x3a71b54a76a1793bL;
        Cipher cipherT = null;
        try {
            cipherT = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactoryT = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] arrayT = new byte[8];
            arrayT[0] = (byte)(seedValueT >>> 56);
            for (int i = 1; i < 8; ++i) {
                arrayT[i] = (byte)(seedValueT << i * 8 >>> 56);
            }
            cipherT.init(Cipher.DECRYPT_MODE, secretKeyFactoryT.generateSecret(new javax.crypto.spec.DESKeySpec(arrayT)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
            int count = 1;

            for (int step = 0; step < count; ++step) {
                switch (step) {
                    case 0:
                        CryptoHelper.encodedStrings[0] = StringDecoder09.A("", (byte)47, 65);
                        CryptoHelper.encodedStrings[1] = MessageCatalogQ.C("", (byte)47, 67);
                        CryptoHelper.encodedStrings[2] = MessageCatalogP.E("", (byte)47, 69);
                        break;

                    case 1:
                        CryptoHelper.encodedStrings[0] = StringDecoderG.D("", (byte)47, 68);
                        CryptoHelper.encodedStrings[1] = ExceptionMessages.A("", (byte)47, 65);
                        CryptoHelper.encodedStrings[2] = DescriptorCatalog.A("", (byte)47, 65);
                        break;

                    case 2:
                        CryptoHelper.encodedStrings[0] = StringTableDecoder.F("", (byte)47, 70);
                        break;

                    default:
                        break;

                    case 4:
                        CryptoHelper.encodedStrings[0] = MessageCatalogQ.C("", (byte)47, 67);
                }
            }
        }
        catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }


    public static byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return createCipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(data);
    }

    public static byte[] decryptWithPrefixIv(byte[] data, byte[] key, int length) {
        try {
            byte[] iv = new byte[length];
            System.arraycopy(data, CryptoHelper.sourceOffset, iv, CryptoHelper.copyOffset, iv.length);
            return CryptoHelper.createCipher(CryptoHelper.decryptOffset, key, iv)
                    .doFinal(data, iv.length, data.length - iv.length);
        } catch (Throwable thrown) {
            throw CryptoHelper.rethrow(thrown);
        }
    }


    private static Cipher createCipher(int decryptMode, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(resolveCipherName(cipherNameIndex, cipherKeyLow ^ keyLowBits));
        cipher.init(decryptMode, new SecretKeySpec(key, resolveKeyName(cipherKeyIndex, keyHighBits)), new IvParameterSpec(iv));
        return cipher;
    }

    public static byte[] decrypt(byte[] data, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return createCipher(decryptionMode, key, iv).doFinal(data);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String resolveLookupName(int cipherParamA, long cipherParamB) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(0);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(),"", stringSiteType()), null);
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(cipherParamA, cipherParamB);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(1);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(CryptoHelper.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                callSiteCache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(1, null, error);
            }
        }

        return (MethodHandle) callSiteCache.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameterTypes = new Class[3];
        parameterTypes[0] = MethodHandles.Lookup.class;
        parameterTypes[1] = String.class;
        parameterTypes[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType stringSiteType() {
        Class[] parameterTypes = new Class[2];
        parameterTypes[0] = Integer.TYPE;
        parameterTypes[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static String resolveCipherName(int paramA, long paramB) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(2);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(paramA, paramB);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String resolveKeyName(int paramA, long paramB) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(3);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(3,CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(),"", stringSiteType()), null);
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(paramA, paramB);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static final class CallSiteCache {

        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(4);

        final Object value;

        final LinkageError error;

        CallSiteCache(Object obj, LinkageError err) {
            this.value = obj;
            this.error = err;
        }

        static CallSiteCache keep(int i, Object obj, LinkageError err) {
            CallSiteCache.cells.compareAndSet(i, null, new CallSiteCache(obj, err));
            return (CallSiteCache) CallSiteCache.cells.get(i);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object obj = bootstrap.invokeWithArguments(args);
                if (!(obj instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) obj).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return obj;
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2
                        && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            } else {
                LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    linkageError = new IllegalAccessError(ex.getMessage());
                }

                if (ex instanceof NoSuchMethodException) {
                    linkageError = new NoSuchMethodError(ex.getMessage());
                }

                if (ex instanceof NoSuchFieldException) {
                    linkageError = new NoSuchFieldError(ex.getMessage());
                }
                linkageError.initCause(ex.getCause() == null ? ex : ex.getCause());
                return (LinkageError) linkageError;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable err) throws T {
            throw (T) err;
        }
    }

    static {
        CryptoHelper.prefixOffset = (0 >>> 140| 0 << ~140 + '\u0001') & ~0;
        CryptoHelper.ivCopyOffset = Integer.reverse(0);
        CryptoHelper.encryptOffset = 0 >>> 37 | 0 << -37;
        CryptoHelper.sourceOffset = Integer.reverse(0);
        CryptoHelper.copyOffset = (0>>>220| 0<<-220) & ~0;
        CryptoHelper.decryptOffset = 262144 >>> 209|262144 << ~209 + 1;
        CryptoHelper.decryptionMode = (Integer.MIN_VALUE >>> 94 | Integer.MIN_VALUE << ~94 + 1) & ~0;
        CryptoHelper.cipherNameIndex = (0 >>> 242 | 0 << ~242 + 1) & ~0;
        CryptoHelper.cipherKeyLow = Long.reverse(-1938273604968383036L);
        CryptoHelper.keyLowBits = Long.reverse(7493989779944505344L);
        CryptoHelper.cipherKeyIndex = (8388608 >>> 87 | 8388608 << ~87 + 1) & ~0;
        CryptoHelper.keyHighBits = Long.reverse(-8279341880306041404L);
        CryptoHelper.decryptedCache = new String[CryptoHelper.stringCount = Integer.reverse(-1073741824)];
        CryptoHelper.encodedStrings = new String[CryptoHelper.encodedCount = 3145728 >>> 84 | 3145728 << ~84 + 1];

        CryptoHelper.initEncodedStrings();
        lookupName = resolveLookupName(CryptoHelper.cipherParamA = 8192 >>> 236 | 8192 << ~236 + 1, (CryptoHelper.cipherKeyHigh = Long.reverse(-1938273604968383036L)) ^ (CryptoHelper.cipherParamB = Long.reverse(7493989779944505344L)));
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(CryptoHelper.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ExceptionMessages.D("", (byte)74, 68), CryptoHelper.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(DescriptorStringDecoder.D("", (byte)74, 68) + name + StringDecoderD.E("", (byte)74, 69) + methodType.toString(), e);
        }
    }

}
