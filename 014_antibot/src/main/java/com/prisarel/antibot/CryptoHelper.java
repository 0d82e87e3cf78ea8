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

public class CryptoHelper {

    private static int emptyMessageIndex;
    private static int alphabetIndex;
    private static long emptyMessageKey;
    static final SecureRandom random;
    private static long randomMessageKey;
    private static long alphabetKey;
    private static final char[] alphabet;
    private static int off;
    private static int decryptedCount;
    private static long emptyMessageMask;
    private static int len = Integer.reverse(0);
    private static int srcOff;
    private static int randomMessageIndex;
    private static long alphabetMask;
    private static String[] encryptedStrings;
    private static String[] decryptedStrings;
    private static long key;
    private static long randomMessageMask;
    private static int loop;
    private static int encryptedCount;

    static {
        emptyMessageIndex = (0 >>> 121 | 0 << -121) & ~0;
        emptyMessageKey = Long.reverse(-8874715738991729140L);
        emptyMessageMask = Long.reverse(576460752303423488L);
        off = (0 >>> 212 | 0 << ~212 + 1) & ~0;
        srcOff = (0 >>> 125 | 0 << ~125 + 1) & ~0;
        randomMessageIndex = Integer.reverse(Integer.MIN_VALUE);
        randomMessageKey = Long.reverse(-8874715738991729140L);
        randomMessageMask = Long.reverse(576460752303423488L);
        loop = Integer.reverse(0);
        decryptedCount = Integer.reverse(-1073741824);
        encryptedCount = 3145728 >>> 116 | 3145728 << ~116 + 1;
        alphabetIndex = 8192 >>> 204 | 8192 << ~204 + 1;
        alphabetKey = Long.reverse(-8874715738991729140L);
        alphabetMask = Long.reverse(576460752303423488L);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
        random = new SecureRandom();
        alphabet = decryptAlphabet(alphabetIndex, alphabetKey ^ alphabetMask).toCharArray();
    }

    public static byte[] randomBytes(int len) {
        if (len > 0) {
            byte[] ret = new byte[len];
            random.nextBytes(ret);
            return ret;
        }
        throw new IllegalArgumentException(decryptRandomMessage(randomMessageIndex, randomMessageKey ^ randomMessageMask) + len);
    }

    public static SecureRandom getRandom() {
        return random;
    }

    // resolved by name from the bootstrap method, decrypts and caches a table entry
    private static String a(int i, long k) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = k ^ 0x10l ^ 0xa592f6c59a1a428cL;
        String ret = decryptedStrings[i];
        Cipher cipher;
        SecretKeyFactory factory;
        if (ret == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(CipherSetupText.setupFailure("", (byte) 9, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = ((byte) (key >>> 8 * (8 - 1)));
            for (int indx = 1; indx < 8; indx++) keyBytes[indx] = ((byte) (key << indx * 8 >>> 8 * (8 - 1)));
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
            return decryptedStrings[i];
        }
        return ret;
    }

    public static String randomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        for (int i = loop; i < length; ++i) builder.append(alphabet[random.nextInt(alphabet.length)]);
        return builder.toString();
    }

    public static byte[] concatArrays(byte[]... arrays) {
        int totalSize = len;
        for (byte[] array : arrays) {
            if (array.length == 0) throw new IllegalArgumentException(decryptEmptyMessage(emptyMessageIndex, emptyMessageKey ^ emptyMessageMask));
            totalSize += array.length;
        }
        byte[] result = new byte[totalSize];
        int position = off;
        for (byte[] array : arrays) {
            System.arraycopy(array, srcOff, result, position, array.length);
            position += array.length;
        }
        return result;
    }

    private static void initStrings() {
        try {
            key = 3487522774911904545L;
            long desKey = key ^ 0xa592f6c59a1a428cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = ((byte) (desKey >>> 8 * (8 - 1)));
            for (int i = 1; i < 8; i++) keyBytes[i] = ((byte) (desKey << i * 8 >>> 8 * (8 - 1)));
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = LeadingEntryText.leadingEntry("", (byte) 103, 69);
                        encryptedStrings[1] = TrailingEntryText.middleEntry("", (byte) 103, 68);
                        encryptedStrings[2] = TrailingEntryText.lastEntry("", (byte) 103, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = SpareEntryText.firstSpare("", (byte) 103, 70);
                        encryptedStrings[1] = SpareMiddleText.spareMiddle("", (byte) 103, 66);
                        encryptedStrings[2] = SpareLastText.spareLast("", (byte) 103, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = SpareSingleText.spareSingle("", (byte) 103, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = SpareEntryText.laterSpare("", (byte) 103, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MutableCallSite ret = new MutableCallSite(lookup.findStatic(CryptoHelper.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorText.descriptor("", (byte) 14, 65), CryptoHelper.class.getClassLoader())).asType(type));
            return ret;
        } catch (Exception ex) { throw new RuntimeException(BootstrapErrorText.errorPrefix("", (byte) 14, 66) + name + BootstrapErrorSeparator.errorSeparator("", (byte) 14, 70) + type.toString(), ex); }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

    private static String decryptAlphabet(int counter, long ckey) {
        CallSiteCache cmap;
        if ((cmap = CallSiteCache.cells.get(0)) == null) {
            try { cmap = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null); }
            catch (LinkageError bootstrapError) { cmap = CallSiteCache.keep(0, null, bootstrapError); }
        }
        try { return (String) ((CallSite) cmap.get()).getTarget().invokeExact(counter, ckey); } catch (Throwable cthrowable) { throw CallSiteCache.pass(cthrowable); }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache cmap;
        if ((cmap = CallSiteCache.cells.get(1)) == null) {
            try { cmap = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(CryptoHelper.class, "", bootstrapType()), null); }
            catch (ReflectiveOperationException hostError) { cmap = CallSiteCache.keep(1, null, CallSiteCache.failure(hostError)); }
            catch (LinkageError bootstrapError) { cmap = CallSiteCache.keep(1, null, bootstrapError); }
        }
        return (MethodHandle) cmap.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] carray = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, carray);
    }

    private static MethodType decryptSiteType() {
        Class<?>[] carray = {int.class, long.class};
        return MethodType.methodType(String.class, carray);
    }

    private static String decryptRandomMessage(int counter, long ckey) {
        CallSiteCache cmap;
        if ((cmap = CallSiteCache.cells.get(2)) == null) {
            try { cmap = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null); }
            catch (LinkageError bootstrapError) { cmap = CallSiteCache.keep(2, null, bootstrapError); }
        }
        try { return (String) ((CallSite) cmap.get()).getTarget().invokeExact(counter, ckey); } catch (Throwable cthrowable) { throw CallSiteCache.pass(cthrowable); }
    }

    private static String decryptEmptyMessage(int counter, long ckey) {
        CallSiteCache cmap;
        if ((cmap = CallSiteCache.cells.get(3)) == null) {
            try { cmap = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null); }
            catch (LinkageError bootstrapError) { cmap = CallSiteCache.keep(3, null, bootstrapError); }
        }
        try { return (String) ((CallSite) cmap.get()).getTarget().invokeExact(counter, ckey); } catch (Throwable cthrowable) { throw CallSiteCache.pass(cthrowable); }
    }

    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(4);
        final Object value; final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value; this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            CallSiteCache cache = new CallSiteCache(value, error);
            cells.compareAndSet(index, null, cache);
            return cells.get(index);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object ret = bootstrap.invokeWithArguments(args);
                if (!(ret instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) ret).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return ret;
            } catch (Error error) { throw error; }
            catch (Throwable throwable) { throw new BootstrapMethodError(throwable); }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) { throw error; }
            catch (Throwable throwable) { throw new BootstrapMethodError(throwable); }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) err = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) err = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) err = new NoSuchFieldError(e.getMessage());
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T { throw (T) throwable; }
    }
}
