package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class SystemInfo {

    public static void invokeSystemMethod(int value) {
        try {
            Class<?> systemClass = System.class;
            String methodName = decryptSite2(nameKeyA, (nameSeedA ^ nameSeedMaskA))
                    .concat(decryptSite1((nameKeyB & nameKeyMaskB), nameSeedB))
                    .concat(decryptSite0((nameKeyC & nameKeyMaskC), nameSeedC));
            Class<?>[] paramTypes = new Class[paramCount];
            paramTypes[zeroIndexA] = int.class;
            Method method = ReflectionHelper.findMethodSafely(systemClass, methodName, paramTypes);
            Object[] invokeArgs = new Object[argCount];
            invokeArgs[zeroIndexB] = value;
            method.invoke(null, invokeArgs);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    private static final int maskA = Integer.reverse(0);
    private static final int maskB = Integer.reverse(0xFFFFFFFF);
    private static final long prefixSeed = Long.reverse(5973553232661675958L);

    private static final int versionStart = Integer.reverse(0x40000000);
    private static final int versionEnd = Integer.reverse(0xC0000000);
    private static final int markerIndex = Integer.reverse(0x80000000);
    private static final long suffixSeed = Long.reverse(5685322856509964214L);
    private static final long suffixMask = Long.reverse(2017612633061982208L);
    private static final int notFound = Integer.reverse(0xFFFFFFFF);
    private static final int fallbackStart = (0 >>> 12 | 0 << (~12 + 1));
    private static final int digitStart = Integer.reverse(0);
    private static final int errorKeyA = Integer.reverse(1073741824);
    private static final long errorSeed = Long.reverse(5973553232661675958L);
    private static final int propertyKeyA = 1536 >>> 41 | 1536 << -41;
    private static final int propertyKeyB = Integer.reverse(-1);
    private static final long propertySeedC = Long.reverse(5973553232661675958L);
    private static final int nameKeyA = 268435456 >>> 250 | 268435456 << ~250 + 1;
    private static final long nameSeedA = Long.reverse(5685322856509964214L);
    private static final long nameSeedMaskA = Long.reverse(2017612633061982208L);
    private static final int nameKeyB = (81920 >>> 238 | 81920 << -238) & ~0;
    private static final int nameKeyMaskB = -1 >>> 81 | -1 << ~81 + 1;
    private static final long nameSeedB = Long.reverse(5973553232661675958L);
    private static final int nameKeyC = 24 >>> 130 | 24 << ~130 + 1;
    private static final int nameKeyMaskC = (-1 >>> 122 | -1 << ~122 + 1) & ~0;
    private static final long nameSeedC = Long.reverse(5973553232661675958L);
    private static final int paramCount = 4 >>> 34 | 4 << ~34 + 1;
    private static final int zeroIndexA = (0 >>> 107 | 0 << ~107 + 1) & ~0;
    private static final int argCount = Integer.reverse(Integer.MIN_VALUE);
    private static final int zeroIndexB = 0 >>> 103 | 0 << -103;
    private static final int stringCacheSize = Integer.reverse(-536870912);
    private static final int encryptedStringCount = 458752 >>> 144 | 458752 << -144;
    private static final String[] stringCache = new String[stringCacheSize];
    private static final String[] encryptedStrings = new String[encryptedStringCount];
    private static long desKeySeed;

    // Fills the string table once the class is loaded; failures propagate unchanged.
    static {
        try {
            initStringTables();
        } catch (GeneralSecurityException e) {
            throw CallSiteLinker.pass(e);
        }
    }

    public static String getJavaVersion() {
        return System.getProperty(decryptSite3((propertyKeyA & propertyKeyB), propertySeedC));
    }

    public static OperatingSystemMXBean getOsBean() {
        return ManagementFactory.getOperatingSystemMXBean();
    }

    private static void initStringTables() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        desKeySeed = 7926042805909743474L;
        long decryptionKey = (desKeySeed ^ 0xD22A7889CB61C031L);
        Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        byte[] desKeyData = new byte[8];
        desKeyData[0] = (byte) (decryptionKey >>> 56);
        for (int i = 1; i < 8; i++) {
            desKeyData[i] = (byte) (decryptionKey << (i * 8) >>> 56);
        }
        DESKeySpec desKeySpec = new DESKeySpec(desKeyData);
        SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
        IvParameterSpec iv = new IvParameterSpec(new byte[8]);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
        int switchSelector = 1;
        for (int i = 0; i < switchSelector; i++) {
            switch (i) {
                case 0:
                    encryptedStrings[0] = StringDecoderF2.decode("", (byte) 0x62, 70);
                    encryptedStrings[1] = StringDecoderE3.decode("", (byte) 0x62, 70);
                    encryptedStrings[2] = StringDecoder2.decode("", (byte) 0x62, 69);
                    encryptedStrings[3] = ErrorMessages.decode("", (byte) 0x62, 70);
                    encryptedStrings[4] = StringDecoderN2.decode("", (byte) 0x62, 69);
                    encryptedStrings[5] = DescriptorDecoder.decode("", (byte) 0x62, 67);
                    encryptedStrings[6] = StringDecoderF.decode("", (byte) 0x62, 67);
                    break;
                case 1:
                    encryptedStrings[0] = StringDecoderJ.decode("", (byte) 0x62, 66);
                    encryptedStrings[1] = StringDecoderN.decode("", (byte) 0x62, 70);
                    encryptedStrings[2] = StringDecoderB.decode("", (byte) 0x62, 70);
                    encryptedStrings[3] = StringDecoderD.decode("", (byte) 0x62, 65);
                    encryptedStrings[4] = StringDecoderB3.decode("", (byte) 0x62, 66);
                    encryptedStrings[5] = DecoderZeta.decode("", (byte) 0x62, 67);
                    encryptedStrings[6] = StringDecoderB2.decode("", (byte) 0x62, 69);
                    break;
                default:
                    break;
                case 2:
                    encryptedStrings[0] = StringDecoderH.decode("", (byte) 0x62, 65);
                    break;
                case 4:
                    encryptedStrings[0] = StringDecoderE3.decode("", (byte) 0x62, 70);
                    break;
            }
        }
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup thisLookup, String name, MethodType samMethodType) {
        try {
            byte[] methodNameBytes = {(byte) 97};
            String methodName = new String(methodNameBytes, StandardCharsets.UTF_8);
            MethodType methodType = MethodType.fromMethodDescriptorString(StringDecoderF2.decodeDescriptor("", (byte) 0x28, 68), ConstantTable2.class.getClassLoader());
            MethodHandle target = thisLookup.findStatic(ConstantTable2.class, methodName, methodType);
            MethodHandle finalizedTarget = target.asType(samMethodType);
            return new MutableCallSite(finalizedTarget);
        } catch (Exception e) {
            throw new RuntimeException(ErrorMessages.decode("", (byte) 0x28, 70) + name + ErrorMessages.decodeSeparator("", (byte) 0x28, 67) + samMethodType.toString(), e);
        }
    }

    public static int getJavaMajorVersion() {
        String version = getJavaVersion();

        if (version.startsWith(decryptSite4((maskA & maskB), prefixSeed))) {
            version = version.substring(versionStart, versionEnd);
        } else {
            int dotIndex = version.indexOf(decryptSite5(markerIndex, (suffixSeed ^ suffixMask)));
            if (dotIndex != notFound) {
                version = version.substring(fallbackStart, dotIndex);
            }
        }

        StringBuilder majorVersion = new StringBuilder();
        for (int i = digitStart; i < version.length(); i++) {
            char c = version.charAt(i);
            if (StringCipher2.isMarkerChar(c)) {
                majorVersion.append(c);
            } else {
                break;
            }
        }

        if (majorVersion.length() == 0) {
            throw new RuntimeException(decryptSite6(errorKeyA, errorSeed) + getJavaVersion());
        }

        return Integer.parseInt(majorVersion.toString());
    }

    private static String decryptSite0(int a, long b) {
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                String name = "";
                MethodType type = decryptSiteType();
                Object site = CallSiteLinker.site(bootstrap, caller, name, type);
                linker = CallSiteLinker.keep(0, site, null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            return (String) (
                    (CallSite) linker.get()
            ).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle handle = lookup.findStatic(ConstantTable2.class, "", bootstrapType());
                linker = CallSiteLinker.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linker.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class[3];
        parameterTypes[0] = MethodHandles.Lookup.class;
        parameterTypes[1] = String.class;
        parameterTypes[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType decryptSiteType() {
        Class<?>[] parameterTypes = new Class[2];
        parameterTypes[0] = int.class;
        parameterTypes[1] = long.class;
        return MethodType.methodType(String.class, parameterTypes);
    }

    private static String decryptSite1(int a, long b) {
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                String name = "";
                MethodType type = decryptSiteType();
                Object site = CallSiteLinker.site(bootstrap, caller, name, type);
                linker = CallSiteLinker.keep(2, site, null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) (
                    (CallSite) linker.get()
            ).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decryptSite2(int a, long b) {
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if (linker == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                String name = "";
                MethodType type = decryptSiteType();
                Object site = CallSiteLinker.site(bootstrap, caller, name, type);
                linker = CallSiteLinker.keep(3, site, null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) (
                    (CallSite) linker.get()
            ).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decryptSite3(int a, long b) {
        CallSiteLinker linker = CallSiteLinker.cells.get(4);
        if (linker == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                String name = "";
                MethodType type = decryptSiteType();
                Object site = CallSiteLinker.site(bootstrap, caller, name, type);
                linker = CallSiteLinker.keep(4, site, null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) (
                    (CallSite) linker.get()
            ).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decryptSite4(int a, long b) {
        CallSiteLinker linker = CallSiteLinker.cells.get(5);
        if (linker == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                String name = "";
                MethodType type = decryptSiteType();
                Object site = CallSiteLinker.site(bootstrap, caller, name, type);
                linker = CallSiteLinker.keep(5, site, null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) (
                    (CallSite) linker.get()
            ).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decryptSite5(int a, long b) {
        CallSiteLinker linker = CallSiteLinker.cells.get(6);
        if (linker == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                String name = "";
                MethodType type = decryptSiteType();
                Object site = CallSiteLinker.site(bootstrap, caller, name, type);
                linker = CallSiteLinker.keep(6, site, null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String) (
                    (CallSite) linker.get()
            ).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    private static String decryptSite6(int a, long b) {
        CallSiteLinker linker = CallSiteLinker.cells.get(7);
        if (linker == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup caller = MethodHandles.lookup();
                String name = "";
                MethodType type = decryptSiteType();
                Object site = CallSiteLinker.site(bootstrap, caller, name, type);
                linker = CallSiteLinker.keep(7, site, null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return (String) (
                    (CallSite) linker.get()
            ).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    // Links each call site once and caches either the result or the linkage error.
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle handle, Object... arguments) {
            try {
                Object site = handle.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle handle, Object... arguments) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(handle.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(exception.getMessage());
            }
            linkageError.initCause(exception.getCause() != null ? exception.getCause() : exception);
            return linkageError;
        }

        // Rethrows any throwable without wrapping it, checked or not.
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
