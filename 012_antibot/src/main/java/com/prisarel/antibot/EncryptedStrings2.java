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

public class EncryptedStrings2 implements Provider {

    private final String name;
    private final String version;
    private final Object payload;

    private static int site0Index = 0 >>> 37 | 0 << -37;
    private static long site0Key = Long.reverse(8029530549018189598L);
    private static long site0Mask;
    private static int site1Index;
    private static long site1Key;
    private static int site2Index;
    private static int site2IndexMask;
    private static long site2Key;
    private static int site3Index;
    private static long site3Key;
    private static long site3Mask;
    private static int cacheSize;
    private static int tableSize;
    private static String[] encryptedTable;
    private static String[] decryptedCache;

    private static long seed;

    static {
        site0Mask = Long.reverse(-1297036692682702848L);
        site1Index = (2048 >>> 171 | 2048 << ~171 + 1) & ~0;
        site1Key = Long.reverse(-9120176832008659170L);
        site2Index = 16384 >>> 45 | 16384 << -45;
        site2IndexMask = Integer.reverse(-1);
        site2Key = Long.reverse(-9120176832008659170L);
        site3Index = 201326592 >>> 122 | 201326592 << -122;
        site3Key = Long.reverse(8029530549018189598L);
        site3Mask = Long.reverse(-1297036692682702848L);
        cacheSize = (512 >>> 39 | 512 << ~39 + 1) & ~0;
        tableSize = Integer.reverse(536870912);
        decryptedCache = new String[cacheSize];
        encryptedTable = new String[tableSize];
        initTables();
    }

    private static void initTables() {
        try {
            seed = 8717287655499986678L;
            long effectiveSeed = seed ^ 0x39f8146955c08f4cL;

            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(effectiveSeed >>> 56);
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte)(effectiveSeed << (i * 8) >>> 56);
            javax.crypto.SecretKey secretKey = skf.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new javax.crypto.spec.IvParameterSpec(new byte[8]));

            int sz = 1;

            for (int i = 0; i < sz; i++) {
                switch (i) {
                    case 0: { encryptedTable[0] = ErrorTextDecoder.unmask("", (byte)108, 69); encryptedTable[1] = DecryptErrorHelper.decrypt("", (byte)108, 68); encryptedTable[2] = DecryptErrorHelper.decode("", (byte)108, 67); encryptedTable[3] = StringCipherB.reveal("", (byte)108, 65); } break;
                    case 1: { encryptedTable[0] = MenuTextDecoder.decrypt("", (byte)108, 68); encryptedTable[1] = MethodDescriptorDecoder.restore("", (byte)108, 66); encryptedTable[2] = ErrorMessageDecoder1.restore("", (byte)108, 66); encryptedTable[3] = MethodDescriptorDecoder.reveal("", (byte)108, 65); } break;
                    case 2: { encryptedTable[0] = StringCipherL.decode("", (byte)108, 67); } break;
                    case 4: { encryptedTable[0] = ChatTextDecoder.unmask("", (byte)108, 69); } break;
                    default: break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Looked up by name from the bootstrap method.
    private static String a(int idx, long hash) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long effKey = hash ^ 0x77L ^ 0x39f8146955c08f4cL;

        if (decryptedCache[idx] == null) {
            Cipher cipher;
            SecretKeyFactory skf;

            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringCipherD.decode("", (byte)115, 67));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (effKey >>> 56);
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (effKey << (i * 8) >>> 56);

            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedCache[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedTable[idx])), StandardCharsets.UTF_8);
        }

        return decryptedCache[idx];
    }

    // Bootstrap that links the toString call sites to a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String siteName, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(EncryptedStrings2.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringCipherL.decrypt("", (byte)77, 68),
                            EncryptedStrings2.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkFailureText.unmask("", (byte)77, 69) + siteName
                    + LinkFailureDetail.unscramble("", (byte)77, 70) + type.toString(), e);
        }
    }

    @Generated
    public EncryptedStrings2(String name, String version, Object payload) {
        this.name = name;
        this.version = version;
        this.payload = payload;
    }

    @Generated
    public String getName() {
        return name;
    }

    @Generated
    public String getVersion() {
        return version;
    }

    @Generated
    public Object getPayload() {
        return payload;
    }

    @Override
    public <T> T get() {
        return (T) payload;
    }

    @Override
    @Generated
    public String toString() {
        return decryptSite0(site0Index, site0Key ^ site0Mask) + getName() + decryptSite1(site1Index, site1Key) + getVersion() + decryptSite2(site2Index & site2IndexMask, site2Key) + getPayload() + decryptSite3(site3Index, site3Key ^ site3Mask);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object o, LinkageError e) { value = o; error = e; }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle boot, Object... args) {
            try {
                Object callSite = boot.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) le = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) le = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) le = new NoSuchFieldError(e.getMessage());
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }

    private static MethodType decryptType() {
        Class<?>[] pt = { int.class, long.class };
        return MethodType.methodType(String.class, pt);
    }

    private static MethodType bootstrapType() {
        Class<?>[] pt = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, pt);
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(EncryptedStrings2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) { linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e)); }
            catch (LinkageError e) { linkage = CallSiteLinkage.keep(1, null, e); }
        }
        return (MethodHandle) linkage.get();
    }

    private static String decryptSite0(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) { linkage = CallSiteLinkage.keep(0, null, e); }
        }
        try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1); } catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }

    private static String decryptSite1(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) { linkage = CallSiteLinkage.keep(2, null, e); }
        }
        try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1); } catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }

    private static String decryptSite2(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) { linkage = CallSiteLinkage.keep(3, null, e); }
        }
        try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1); } catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }

    private static String decryptSite3(int p0, long p1) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) { linkage = CallSiteLinkage.keep(4, null, e); }
        }
        try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1); } catch (Throwable t) { throw CallSiteLinkage.pass(t); }
    }
}
