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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class ObfuscatedTask implements Cloneable {
    String label;
    private static int cacheSize = Integer.reverse(0x4000_0000);
    private static int encryptedCount = (0x4000 >>> 173) | (0x4000 << (-173));
    private static long keySeed;
    private static String[] encryptedStrings;
    private static int keyMask = (0 >>> 168 | 0 << -168) & ~0;
    private static long keyPart2;
    TimeUnit unit;
    private static long keyPart1;
    int delay;
    private static long keyPart3;
    private static String[] decryptedCache;
    static ObfuscatedTask PROTOTYPE;
    private static int keyOffset = Integer.reverse(-1);
    private static int decryptMask;
    private static int decryptFlags;
    String name;

    @Generated
    public ObfuscatedTask setLabel(String label) {
        this.label = label;
        return this;
    }

    private static void initEncryptedStrings() {
        try {
            String name;
            String decrypted;
            keySeed = -1461520810931213323L;
            long key = keySeed ^ 0xF1227FA158081535L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyData = new byte[8];
            keyData[0] = (byte)(key >>> 56);
            int interval = 1;
            while (interval < 8) {
                keyData[interval] = (byte)(key << (interval * 8) >>> 56);
                ++interval;
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            int method = 1;
            interval = 0;
            while (interval < method) {
                switch (interval) {
                    case 0: {
                        name = MethodDescriptorDecoder.decode("", (byte)52, 65);
                        decrypted = DescriptorDecoder.decode("", (byte)52, 65);
                        encryptedStrings[0] = name;
                        encryptedStrings[1] = decrypted;
                        break;
                    }
                    case 1: {
                        name = StringCipherL.decode("", (byte)52, 65);
                        decrypted = StringCipherD.decode("", (byte)52, 68);
                        encryptedStrings[0] = name;
                        encryptedStrings[1] = decrypted;
                        break;
                    }
                    case 2: {
                        name = DecryptErrorHelper.decode("", (byte)52, 69);
                        encryptedStrings[0] = name;
                        break;
                    }
                    case 4: {
                        name = StringDecoderG.decode("", (byte)52, 65);
                        encryptedStrings[0] = name;
                        break;
                    }
                }
                ++interval;
            }
        }
        catch (Throwable cause) {
            throw ObfuscatedTask.rethrow(cause);
        }
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ObfuscatedTask.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(SignatureDecoder.decode("", (byte)51, 69), ObfuscatedTask.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            throw new RuntimeException(StringCipherL.decode("", (byte)51, 65) + name + ErrorMessageDecoder.decode("", (byte)51, 65) + type.toString(), e);
        }
    }

    @Generated
    public ObfuscatedTask setDelay(int delay) {
        this.delay = delay;
        return this;
    }

    @Generated
    public ObfuscatedTask(String name, String label, TimeUnit unit, int delay) {
        this.name = name;
        this.label = label;
        this.unit = unit;
        this.delay = delay;
    }

    @Generated
    public ObfuscatedTask setUnit(TimeUnit unit) {
        this.unit = unit;
        return this;
    }

    public static ObfuscatedTask copy() {
        try {
            return (ObfuscatedTask)PROTOTYPE.clone();
        }
        catch (CloneNotSupportedException ignored) {
            throw new RuntimeException(ignored);
        }
    }

    // Looked up by name from the call-site bootstrap.
    private static String a(int idx, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher;
        SecretKeyFactory keyFactory;
        long key2 = key ^ 0x33L;
        long key3 = key2 ^ 0xF1227FA158081535L;
        if (decryptedCache[idx] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                throw new RuntimeException(ErrorMessageDecoder.decipher("", (byte)118, 67));
            }
            byte[] keyData = new byte[8];
            keyData[0] = (byte)(key3 >>> 56);
            int interval = 1;
            while (interval < 8) {
                keyData[interval] = (byte)(key3 << (interval * 8) >>> 56);
                ++interval;
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            decryptedCache[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decryptedCache[idx];
    }

    @Generated
    public ObfuscatedTask setName(String name) {
        this.name = name;
        return this;
    }

    /*
     * Per-call-site cache of the linked value or of the error raised while linking it.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int callSite, Object value, LinkageError error) {
            CallSiteLinkage result = new CallSiteLinkage(value, error);
            cells.compareAndSet(callSite, null, result);
            return cells.get(callSite);
        }

        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (((CallSite)site).getTarget().type().equals(args[2])) return site;
                throw new WrongMethodTypeException();
            }
            catch (Error ex) {
                throw ex;
            }
            catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2) throw new BootstrapMethodError();
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error ex) {
                throw ex;
            }
            catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError)failure.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
    static {
        keyPart1 = Long.reverse(7193753866549456343L);
        decryptFlags = (0x400_0000 >>> 122) | (0x400_0000 << (-122));
        keyPart2 = Long.reverse(-5776613060277572137L);
        keyPart3 = Long.reverse(-3746994889972252672L);
        decryptMask = Integer.reverse(-1_073_741_824);
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        ObfuscatedTask.initEncryptedStrings();
        PROTOTYPE = new ObfuscatedTask(ObfuscatedTask.linkSite0(keyMask & keyOffset, keyPart1), ObfuscatedTask.linkSite1(decryptFlags, keyPart2 ^ keyPart3), TimeUnit.MILLISECONDS, decryptMask);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

    private static String linkSite0(int a0, long a1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(0, CallSiteLinkage.site(ObfuscatedTask.linkHandle0(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), ObfuscatedTask.linkType1()), null);
            }
            catch (LinkageError failure) {
                link = CallSiteLinkage.keep(0, null, failure);
            }
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(a0, a1);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle linkHandle0() {
        CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ObfuscatedTask.class, new String(new byte[]{}, StandardCharsets.UTF_8), ObfuscatedTask.linkType0()), null);
            }
            catch (ReflectiveOperationException failure) {
                link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            }
            catch (LinkageError failure) {
                link = CallSiteLinkage.keep(1, null, failure);
            }
        }
        return (MethodHandle)link.get();
    }

    private static MethodType linkType0() {
        Class<?>[] params = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType linkType1() {
        Class<?>[] params = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, params);
    }

    private static String linkSite1(int a0, long a1) {
        CallSiteLinkage link = CallSiteLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(2, CallSiteLinkage.site(ObfuscatedTask.linkHandle0(), MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), ObfuscatedTask.linkType1()), null);
            }
            catch (LinkageError failure) {
                link = CallSiteLinkage.keep(2, null, failure);
            }
        }
        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(a0, a1);
        }
        catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
}
