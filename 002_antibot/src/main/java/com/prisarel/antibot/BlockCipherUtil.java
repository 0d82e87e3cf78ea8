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

public class BlockCipherUtil {

    private static long stringKeyA;
    private static long stringKeyB;
    private static int prefixSrcOffset = 0 >>> 122 | 0 << -122;
    private static int prefixDestOffset = 0 >>> 5 | 0 << -5;
    private static int inputOffset = 0 >>> 218 | 0 << ~218 + 1;
    private static int ivSrcOffset = 0 >>> 122 | 0 << -122;
    private static int ivDestOffset = 0 >>> 5 | 0 << -5;
    private static int ivDecryptMode = Integer.MIN_VALUE >>> 126 | Integer.MIN_VALUE << ~126 + 1 & ~0;
    private static int ivEncryptMode = Integer.reverse(Integer.MIN_VALUE);
    private static int keyEncryptMode = Integer.reverse(Integer.MIN_VALUE);
    private static int keyDecryptMode = (4194304 >>> 213 | 4194304 << ~213 + 1) & ~0;
    private static int transformIndex = Integer.reverse(0);
    private static long transformKeyA = Long.reverse(-207833333989583064L);
    private static long transformKeyB = Long.reverse(-4323455642275676160L);
    private static int algorithmIndex = Integer.reverse(Integer.MIN_VALUE);
    private static int algorithmMask = (-1 >>> 139 | -1 << -139) & ~0;
    private static long algorithmKey = Long.reverse(4115622308286093096L);
    private static int cacheSize = Integer.reverse(-1073741824);
    private static int encryptedTableSize = 768 >>> 104 | 768 << -104;
    private static int siteIndex = (4194304 >>> 181 | 4194304 << ~181 + 1) & ~0;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static final String decodedSiteString;
    private static long seedKey;

    static {
        stringKeyA = Long.reverse(-207833333989583064L);
        stringKeyB = Long.reverse(-4323455642275676160L);
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[encryptedTableSize];
        initStrings();
        decodedSiteString = siteCall0(siteIndex, stringKeyA ^ stringKeyB);
    }

    private static void initStrings() {
        try {
            long key = (seedKey = 1507308159482837183L) ^ 0x13cbead56a4d451fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            for (int j = 0; j < 8; j++) keyBytes[j] = (byte) ((key << (j * 8)) >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int step = 0, steps = 1; step < steps; step++) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = DescriptorDecoder.decode("", (byte) 85, 66);
                        encryptedStrings[1] = StringDecoderC.decrypt("", (byte) 85, 67);
                        encryptedStrings[2] = MessageTextDecoder.reveal("", (byte) 85, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = KeyStringDecoder.decrypt("", (byte) 85, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = DescriptorDecoder.resolve("", (byte) 85, 70);
                        encryptedStrings[1] = ErrorTextDecoder.reveal("", (byte) 85, 69);
                        encryptedStrings[2] = StringDecoderG2.resolve("", (byte) 85, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = HostTextDecoder.decode("", (byte) 85, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Resolved by the name "a" from the call-site bootstrap; decrypts and caches one entry of the string table.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 0x23L ^ 0x13cbead56a4d451fL;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(CipherStringDecoder.decode("", (byte) 102, 66));
            }
            byte[] keyBytes = new byte[8];
            for (int j = 0; j < 8; j++) keyBytes[j] = (byte) ((derivedKey << (j * 8)) >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(BlockCipherUtil.class, new String(new byte[] {0x61}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(HostTextDecoder.unmask("", (byte) 121, 65), BlockCipherUtil.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(DescriptorDecoder.reveal("", (byte) 121, 69) + name + HexStringDecoder.resolve("", (byte) 121, 70) + type.toString(), e);
        }
    }

    public static byte[] decryptWithIv(byte[] data, byte[] key, int ivLength) {
        try {
            byte[] iv = new byte[ivLength];
            System.arraycopy(data, prefixSrcOffset, iv, prefixDestOffset, iv.length);

            Cipher cipher = createCipher(ivDecryptMode, key, iv);
            return cipher.doFinal(data, iv.length, data.length - iv.length);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public static byte[] encryptWithKey(byte[] data, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return createCipher(keyEncryptMode, key, iv).doFinal(data);
    }

    private static Cipher createCipher(int cipherMode, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(siteCall1(transformIndex, transformKeyA ^ transformKeyB));
        cipher.init(cipherMode,
                new SecretKeySpec(key, siteCall2(algorithmIndex & (algorithmMask), algorithmKey)),
                new IvParameterSpec(iv));
        return cipher;
    }

    public static byte[] encryptWithIv(byte[] data, byte[] key, int ivLength) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException {
        byte[] iv = CipherProvider.randomBytes(ivLength);
        Cipher cipher = createCipher(ivEncryptMode, key, iv);
        byte[] buffer = new byte[iv.length + cipher.getOutputSize(data.length)];
        System.arraycopy(iv, ivSrcOffset, buffer, ivDestOffset, iv.length);
        cipher.doFinal(data, inputOffset, data.length, buffer, iv.length);
        return buffer;
    }

    public static byte[] decryptWithKey(byte[] data, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return createCipher(keyDecryptMode, key, iv).doFinal(data);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String siteCall1(int index, long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(2);

        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(2, CallSiteLinker.site(BlockCipherUtil.bootstrapHandle(), MethodHandles.lookup(), "", BlockCipherUtil.stringType()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(2, null, e);
            }
        }

        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String siteCall2(int index, long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(3);

        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(3, CallSiteLinker.site(BlockCipherUtil.bootstrapHandle(), MethodHandles.lookup(), "", BlockCipherUtil.stringType()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(3, null, e);
            }
        }

        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(BlockCipherUtil.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linker = CallSiteLinker.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linker.get();
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static String siteCall0(int index, long key) {
        CallSiteLinker linker = CallSiteLinker.cells.get(0);

        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(0, CallSiteLinker.site(BlockCipherUtil.bootstrapHandle(), MethodHandles.lookup(), "", BlockCipherUtil.stringType()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(0, null, e);
            }
        }

        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(4);

        final Object value;

        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle bootstrapMethod, Object... args) {
            try {
                Object result = bootstrapMethod.invokeWithArguments(args);
                if (result instanceof CallSite) {
                    if (((CallSite) result).getTarget().type().equals(args[2]))
                        return result;
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrapMethod, Object... args) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                linkageError = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                linkageError = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                linkageError = new NoSuchFieldError(e.getMessage());
            linkageError.initCause((e.getCause() == null) ? e : e.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
