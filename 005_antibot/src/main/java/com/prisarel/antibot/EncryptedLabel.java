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
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AccessLevel;
import lombok.Generated;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class EncryptedLabel implements TextSupplier {

    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static int decodedCount = Integer.reverse(1 << 30);
    private static int encodedCount = 1 << 19 >>> 18 | 1 << 19 << -18;
    private static int intSeed;
    private static long maskA;
    private static long maskB;
    private static int intMask;
    private static long longMask;
    private static long key;

    static {
        maskA = Long.reverse(7612252095652807588L);
        maskB = Long.reverse(-4035225266123964416L);
        intMask = Integer.reverse(Integer.MIN_VALUE);
        longMask = Long.reverse(-6799266711932779612L);
        intSeed = (0 >>> 133 | 0 << -133) & ~0;

        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];

        EncryptedLabel.fillEncodedStrings();
    }

    private final String label;

    // Looked up by name from the bootstrap method, so the name must stay "a"
    private static String a(int idx, long keyFromExec) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long decodedKey = keyFromExec ^ 0x13L ^ 0x1c9ebad184950e7eL;
        if (decodedStrings[idx] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder7.C("", (byte) 56, 56 + 11));
            }

            byte[] thekey = new byte[8];
            thekey[0] = (byte) (decodedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                thekey[i] = (byte) (decodedKey << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(thekey)), new IvParameterSpec(new byte[8]));

            decodedStrings[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decodedStrings[idx];
    }

    @SneakyThrows
    private static void fillEncodedStrings() {
        key = 2721256544529556886L;
        long decodedKey = key ^ 0x1c9ebad184950e7eL;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

        byte[] thekey = new byte[8];
        thekey[0] = (byte) (decodedKey >>> 56);
        for (int i = 1; i < 8; i++) {
            thekey[i] = (byte) (decodedKey << i * 8 >>> 56);
        }

        cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(thekey)), new IvParameterSpec(new byte[8]));

        int max = 1;
        for (int idx = 0; idx < max; idx++) {
            switch (idx) {
                case 0:
                    encodedStrings[0] = MessageDecoder10.E("", (byte) 44, 44 + 25);
                    encodedStrings[1] = DescriptorDecoder.F("", (byte) 44, 114 - 44);
                    break;
                case 1:
                    encodedStrings[0] = StringDecryptor13.B("", (byte) 44, 110 - 44);
                    encodedStrings[1] = DecoderTwo.F("", (byte) 44, 152 - 82);
                    break;
                case 2:
                    encodedStrings[0] = DecoderTwo.B("", (byte) 44, 110 - 44);
                    break;
                case 4:
                    encodedStrings[0] = MessageDecoder10.D("", (byte) 44, 68);
                    break;
            }
        }
    }

    @Override
    public String text() {
        return label;
    }

    @Override
    @Generated
    public String toString() {
        return decodePrefix(intSeed, maskA ^ maskB) + label + decodeSuffix(intMask, longMask);
    }

    // Links a call site to the string decryption method "a"
    private static Object bootstrap(MethodHandles.Lookup lookup1, String string, MethodType mt) {
        try {
            return new MutableCallSite(lookup1.findStatic(EncryptedLabel.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherF.B("", (byte) (97 - 11), 66), EncryptedLabel.class.getClassLoader())).asType(mt));
        } catch (Exception e) {
            throw new RuntimeException(MessageDecoder8.F("", (byte) 86, 70) + string + StringCipherGamma.D("", (byte) (97 - 11), 68) + mt.toString(), e);
        }
    }

    private static String decodePrefix(int idx, long key) {
        CallSite cs;
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null)
            try {
                cs = (CallSite) CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                cache = CallSiteCache.retain(0, cs, null);
            } catch (LinkageError e) {
                cache = CallSiteCache.retain(0, null, e);
            }
        cs = (CallSite) cache.get();
        try {
            return (String) cs.getTarget().invokeExact(idx, key);
        } catch (Throwable e) {
            throw CallSiteCache.propagate(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null)
            try {
                cache = CallSiteCache.retain(1, MethodHandles.lookup().findStatic(EncryptedLabel.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cache = CallSiteCache.retain(1, null, CallSiteCache.toError(e));
            } catch (LinkageError e) {
                cache = CallSiteCache.retain(1, null, e);
            }
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] ptypes = new Class[3];
        ptypes[0] = MethodHandles.Lookup.class;
        ptypes[1] = String.class;
        ptypes[2] = MethodType.class;
        return MethodType.methodType(Object.class, ptypes);
    }

    private static MethodType decodeType() {
        Class<?>[] ptypes = new Class[2];
        ptypes[0] = int.class;
        ptypes[1] = long.class;
        return MethodType.methodType(String.class, ptypes);
    }

    private static String decodeSuffix(int idx, long key) {
        CallSite cs;
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null)
            try {
                cs = (CallSite) CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                cache = CallSiteCache.retain(2, cs, null);
            } catch (LinkageError e) {
                cache = CallSiteCache.retain(2, null, e);
            }
        cs = (CallSite) cache.get();
        try {
            return (String) cs.getTarget().invokeExact(idx, key);
        } catch (Throwable e) {
            throw CallSiteCache.propagate(e);
        }
    }

    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache retain(int idx, Object value, LinkageError error) {
            cells.compareAndSet(idx, null, new CallSiteCache(value, error));
            return cells.get(idx);
        }

        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        static Object link(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError toError(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                result = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                result = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                result = new NoSuchFieldError(e.getMessage());
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException propagate(Throwable e) throws T {
            throw (T) e;
        }
    }
}
