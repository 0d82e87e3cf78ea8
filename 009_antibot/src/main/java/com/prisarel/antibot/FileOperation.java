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

import lombok.Generated;
import lombok.Getter;

public class FileOperation {
    private static String[] decryptedStrings;
    private static long mixE;
    private static long mixB;
    private static int flagMask;
    private static long mixA;
    private static int index;
    @Getter
    private final boolean enabled;
    @Getter
    private final int level;
    @Getter
    private final long seed;
    private static int maskJ;
    private static int stringCount;
    private static String[] encryptedStrings;
    private static long mixC;
    private static long keySeed;
    private static int maskM;
    private static int cacheSize;
    private static long mixD;
    private static int sizeG;
    private static int maskI;
    private static int maskL;
    private static long mixF;
    @Getter
    private final Throwable cause;

    public FileOperation(boolean enabled, int level, long seed) {
        this(enabled, level, seed, null);
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) ((Throwable)throwable);
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType descriptor) {
        try {
            return new MutableCallSite(lookup.findStatic(FileOperation.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Cipher22.bootstrapDescriptor("", (byte)'\'', 67), FileOperation.class.getClassLoader())).asType(descriptor));
        }
        catch (Exception e) {
            throw new RuntimeException(Cipher22.bootstrapErrorMessage("", (byte)'\'', 70) + name + Cipher16.bootstrapErrorDetail("", (byte)'\'', 65) + descriptor.toString(), e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker cached = CallSiteLinker.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(FileOperation.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException e) {
                cached = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            }
            catch (LinkageError error) {
                cached = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle)cached.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static String linkSite0(int key, long seed) {
        CallSiteLinker cached = CallSiteLinker.cells.get(0);
        if (cached == null) {
            try {
                cached = CallSiteLinker.keep(0, CallSiteLinker.site(FileOperation.bootstrapHandle(), MethodHandles.lookup(), "", FileOperation.stringSiteType()), null);
            }
            catch (LinkageError error) {
                cached = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String linkSite1(int key, long seed) {
        CallSiteLinker cached = CallSiteLinker.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteLinker.keep(2, CallSiteLinker.site(FileOperation.bootstrapHandle(), MethodHandles.lookup(), "", FileOperation.stringSiteType()), null);
            }
            catch (LinkageError error) {
                cached = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String linkSite2(int key, long seed) {
        CallSiteLinker cached = CallSiteLinker.cells.get(3);
        if (cached == null) {
            try {
                cached = CallSiteLinker.keep(3, CallSiteLinker.site(FileOperation.bootstrapHandle(), MethodHandles.lookup(), "", FileOperation.stringSiteType()), null);
            }
            catch (LinkageError error) {
                cached = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String linkSite3(int key, long seed) {
        CallSiteLinker cached = CallSiteLinker.cells.get(4);
        if (cached == null) {
            try {
                cached = CallSiteLinker.keep(4, CallSiteLinker.site(FileOperation.bootstrapHandle(), MethodHandles.lookup(), "", FileOperation.stringSiteType()), null);
            }
            catch (LinkageError error) {
                cached = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String linkSite4(int key, long seed) {
        CallSiteLinker cached = CallSiteLinker.cells.get(5);
        if (cached == null) {
            try {
                cached = CallSiteLinker.keep(5, CallSiteLinker.site(FileOperation.bootstrapHandle(), MethodHandles.lookup(), "", FileOperation.stringSiteType()), null);
            }
            catch (LinkageError error) {
                cached = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(key, seed);
        }
        catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    @Override
    @Generated
    public String toString() {
        return linkSite0(index, mixA ^ mixB) + isEnabled() + linkSite1(flagMask, mixC) + getLevel() + linkSite2(sizeG, mixD) + getSeed() + linkSite3(maskI & maskJ, mixE) + getCause() + linkSite4(maskL & maskM, mixF);
    }

    public FileOperation(boolean enabled, int level, long seed, Throwable cause) {
        this.enabled = enabled;
        this.level = level;
        this.seed = seed;
        this.cause = cause;
    }

    private static void initStrings() {
        keySeed = 2588572917992688138L;
        try {
            byte[] iv = new byte[8];
            long k = keySeed ^ 0x89A6847CA465E1F6L;
            Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(k >>> 56);
            for (int b = 1; b < 8; ++b) {
                keyBytes[b] = (byte)(k << b * 8 >>> 56);
            }
            c.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(iv));
            for (int i = 0; i < 1; ++i) {
                switch (i) {
                    case 0: {
                        FileOperation.encryptedStrings[0] = Cipher13.encodedEntry("", (byte)'6', 66);
                        FileOperation.encryptedStrings[1] = StringDecoderB.encodedEntry("", (byte)'6', 67);
                        FileOperation.encryptedStrings[2] = Cipher6.leadingEntry("", (byte)'6', 68);
                        FileOperation.encryptedStrings[3] = Cipher20.encodedEntry("", (byte)'6', 66);
                        FileOperation.encryptedStrings[4] = Cipher6.trailingEntry("", (byte)'6', 65);
                        break;
                    }
                    case 1: {
                        FileOperation.encryptedStrings[0] = Cipher17.leadingEntry("", (byte)'6', 69);
                        FileOperation.encryptedStrings[1] = Cipher24.encodedEntry("", (byte)'6', 66);
                        FileOperation.encryptedStrings[2] = ProtocolTextDecoder.leadingEntry("", (byte)'6', 67);
                        FileOperation.encryptedStrings[3] = Cipher17.trailingEntry("", (byte)'6', 70);
                        FileOperation.encryptedStrings[4] = ProtocolTextDecoder.trailingEntry("", (byte)'6', 66);
                        break;
                    }
                    case 2: {
                        FileOperation.encryptedStrings[0] = Cipher1.encodedEntry("", (byte)'6', 68);
                        break;
                    }
                    case 4: {
                        FileOperation.encryptedStrings[0] = Cipher11.encodedEntry("", (byte)'6', 70);
                        break;
                    }
                }
            }
        }
        catch (Throwable throwable) {
            throw FileOperation.sneakyThrow(throwable);
        }
    }

    // Decrypts and caches the string at the given index; the bootstrap resolves this method by its name "a"
    private static String a(int idx, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        Cipher c;
        SecretKeyFactory skf;
        key ^= 0x51L ^ 0x89A6847CA465E1F6L;
        byte[] iv = new byte[8];
        if (FileOperation.decryptedStrings[idx] == null) {
            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                throw new RuntimeException(ByteStringDecoder.cipherErrorMessage("", (byte)'K', 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            c.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(iv));
            FileOperation.decryptedStrings[idx] = new String(c.doFinal(Base64.getDecoder().decode(FileOperation.encryptedStrings[idx])), StandardCharsets.UTF_8);
        }
        return FileOperation.decryptedStrings[idx];
    }

    static {
        cacheSize = Integer.reverse(-1610612736);
        decryptedStrings = new String[FileOperation.cacheSize];
        stringCount = 10 >>> 225 | 10 << ~225 + 1;
        encryptedStrings = new String[FileOperation.stringCount];
        mixA = Long.reverse(5787517107745732548L);
        mixB = Long.reverse(-8502796096475496448L);
        flagMask = 134217728 >>> 251 | 134217728 << ~251 + 1;
        mixC = Long.reverse(-2715278988729763900L);
        sizeG = 32768 >>> 174 | 32768 << ~174 + 1;
        mixD = Long.reverse(-2715278988729763900L);
        maskI = 786432 >>> 242 | 786432 << ~242 + 1;
        maskJ = Integer.reverse(-1);
        mixE = Long.reverse(-2715278988729763900L);
        maskL = Integer.reverse(536870912);
        maskM = -1 >>> 142 | -1 << ~142 + 1;
        mixF = Long.reverse(-2715278988729763900L);
        index = (0 >>> 184 | 0 << ~184 + 1) & ~0;
        FileOperation.initStrings();
    }

    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(6);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int name, Object value, LinkageError error) {
            cells.compareAndSet(name, null, new CallSiteLinker(value, error));
            return cells.get(name);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle boot, Object ... arguments) {
            try {
                Object fromBootstrap = boot.invokeWithArguments(arguments);
                if (!(fromBootstrap instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)fromBootstrap).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return fromBootstrap;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle boot, Object ... arguments) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)((Class)arguments[2])).invoke(boot.invokeWithArguments(arguments));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
