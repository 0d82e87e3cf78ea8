package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;
import lombok.Getter;

@Getter
public class StatusReport {
    private static int seedA = Integer.reverse(0);
    private static long seedB = Long.reverse(6280029624801169652L);
    private static long seedD = Long.reverse(-2161727821137838080L);
    private static int seedE = Integer.reverse(0x80000000);
    private static long seedF = Long.reverse(-5393300609343155980L);
    private static int hashSeedG = 0x400000 >>> 245 | 0x400000 << -245;
    private static long seedH = Long.reverse(6280029624801169652L);
    private static long seedI = Long.reverse(-2161727821137838080L);
    private static int maskJ = Integer.reverse(0xC0000000);
    private static int maskK = 0xFFFFFFFF >>> 39 | 0xFFFFFFFF << ~39 + 1;
    private static long seedL = Long.reverse(-5393300609343155980L);
    private static int seedM = Integer.reverse(0x20000000);
    private static long seedN = Long.reverse(6280029624801169652L);
    private static long seedO = Long.reverse(-2161727821137838080L);

    private final String title;
    private final String label;
    private final List<String> entries;
    @Nullable
    private final Path location;

    private static long seedC;
    private static int cacheSize = Integer.reverse(0xA0000000);
    private static int encryptedSize = Integer.reverse(0xA0000000);
    private static String[] decryptedCache = new String[cacheSize];
    private static String[] encryptedStrings = new String[encryptedSize];

    static {
        initStrings();
    }

    @Generated
    public StatusReport(String title, String label, List<String> entries, @Nullable Path location) {
        this.title = title;
        this.label = label;
        this.entries = entries;
        this.location = location;
    }

    // Decrypts and caches the string at the given index; looked up by name from the bootstrap method
    private static String a(int idx, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key ^= 0x47L;
        key ^= 0x41b48fbd99507efeL;
        if (decryptedCache[idx] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(LabelDecoder.B("", (byte)68, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedCache[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decryptedCache[idx];
    }

    @Override
    @Generated
    public String toString() {
        return StatusReport.decryptSite0(seedA, seedB ^ seedD) + this.getTitle() + StatusReport.decryptSite1(seedE, seedF) + this.getLabel() + StatusReport.decryptSite2(hashSeedG, seedH ^ seedI) + this.getEntries() + StatusReport.decryptSite3(maskJ & maskK, seedL) + this.getLocation() + StatusReport.decryptSite4(seedM, seedN ^ seedO) ;
    }

    private static void initStrings() {
        try {
            seedC = 3389007844721616106L;
            long l = seedC ^ 0x41b48fbd99507efeL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(l >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(l << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int i1 = 0; i1 < count; i1++) {
                switch (i1) {
                    case 0: {
                        StatusReport.encryptedStrings[0] = MessageTextV.C("", (byte)117, 67);
                        StatusReport.encryptedStrings[1] = StringDecoderG.B("", (byte)117, 66);
                        StatusReport.encryptedStrings[2] = MessageTextX.A("", (byte)117, 65);
                        StatusReport.encryptedStrings[3] = ChannelDecoder.A("", (byte)117, 65);
                        StatusReport.encryptedStrings[4] = LiteralDecoderFive.C("", (byte)117, 67);
                        break;
                    }
                    case 1: {
                        StatusReport.encryptedStrings[0] = LiteralDecoderTwo.B("", (byte)117, 66);
                        StatusReport.encryptedStrings[1] = MessageTextT.D("", (byte)117, 68);
                        StatusReport.encryptedStrings[2] = StringDecoderG.E("", (byte)117, 69);
                        StatusReport.encryptedStrings[3] = CipherDecoder.B("", (byte)117, 66);
                        StatusReport.encryptedStrings[4] = LiteralDecoderSeven.C("", (byte)117, 67);
                        break;
                    }
                    case 2: {
                        StatusReport.encryptedStrings[0] = MessageTextT.B("", (byte)117, 66);
                        break;
                    }
                    case 4: {
                        StatusReport.encryptedStrings[0] = ErrorMessageDecoder.A("", (byte)117, 65);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String decryptSite0(int n, long l) {
        ThreadLocalCache threadLocalCache = ThreadLocalCache.cells.get(0);
        if (threadLocalCache == null) {
            try {
                threadLocalCache = ThreadLocalCache.keep(0, ThreadLocalCache.site(StatusReport.bootstrapHandle(), MethodHandles.lookup(), "", StatusReport.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                threadLocalCache = ThreadLocalCache.keep(0, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)threadLocalCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw ThreadLocalCache.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        ThreadLocalCache threadLocalCache = ThreadLocalCache.cells.get(1);
        if (threadLocalCache == null) {
            try {
                threadLocalCache = ThreadLocalCache.keep(1, MethodHandles.lookup().findStatic(StatusReport.class, "", StatusReport.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                threadLocalCache = ThreadLocalCache.keep(1, null, ThreadLocalCache.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                threadLocalCache = ThreadLocalCache.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)threadLocalCache.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] arrclass = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, arrclass);
    }

    private static MethodType decryptType() {
        Class<?>[] arrclass = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, arrclass);
    }

    private static String decryptSite1(int n, long l) {
        ThreadLocalCache threadLocalCache = ThreadLocalCache.cells.get(2);
        if (threadLocalCache == null) {
            try {
                threadLocalCache = ThreadLocalCache.keep(2, ThreadLocalCache.site(StatusReport.bootstrapHandle(), MethodHandles.lookup(), "", StatusReport.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                threadLocalCache = ThreadLocalCache.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)threadLocalCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw ThreadLocalCache.pass(throwable);
        }
    }

    private static String decryptSite2(int n, long l) {
        ThreadLocalCache threadLocalCache = ThreadLocalCache.cells.get(3);
        if (threadLocalCache == null) {
            try {
                threadLocalCache = ThreadLocalCache.keep(3, ThreadLocalCache.site(StatusReport.bootstrapHandle(), MethodHandles.lookup(), "", StatusReport.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                threadLocalCache = ThreadLocalCache.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)threadLocalCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw ThreadLocalCache.pass(throwable);
        }
    }

    private static String decryptSite3(int n, long l) {
        ThreadLocalCache threadLocalCache = ThreadLocalCache.cells.get(4);
        if (threadLocalCache == null) {
            try {
                threadLocalCache = ThreadLocalCache.keep(4, ThreadLocalCache.site(StatusReport.bootstrapHandle(), MethodHandles.lookup(), "", StatusReport.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                threadLocalCache = ThreadLocalCache.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)threadLocalCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw ThreadLocalCache.pass(throwable);
        }
    }

    private static String decryptSite4(int n, long l) {
        ThreadLocalCache threadLocalCache = ThreadLocalCache.cells.get(5);
        if (threadLocalCache == null) {
            try {
                threadLocalCache = ThreadLocalCache.keep(5, ThreadLocalCache.site(StatusReport.bootstrapHandle(), MethodHandles.lookup(), "", StatusReport.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                threadLocalCache = ThreadLocalCache.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)threadLocalCache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw ThreadLocalCache.pass(throwable);
        }
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            MutableCallSite mutableCallSite = new MutableCallSite(lookup.findStatic(StatusReport.class, "a", MethodType.fromMethodDescriptorString(ErrorMessageDecoder.D("", (byte)46, 68), StatusReport.class.getClassLoader())).asType(methodType));
            return mutableCallSite;
        }
        catch (Exception exception) {
            throw new RuntimeException(ErrorMessages.E("", (byte)46, 69) + string + LiteralDecoderSeven.E("", (byte)46, 69) + methodType.toString(), exception);
        }
    }

    // Lazily linked call sites and method handles, one cell per site
    private static final class ThreadLocalCache {
        static final AtomicReferenceArray<ThreadLocalCache> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        ThreadLocalCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static ThreadLocalCache keep(int slot, Object value, LinkageError error) {
            ThreadLocalCache.cells.compareAndSet(slot, null, new ThreadLocalCache(value, error));
            return ThreadLocalCache.cells.get(slot);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)value).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return value;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
