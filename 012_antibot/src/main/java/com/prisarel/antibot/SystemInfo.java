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

public class SystemInfo {
    private static int allBitsMask;
    private static long cipherKey;
    private static long cipherKeyPartA;
    private static long cipherKeyPartB;
    private static long cipherKeyPartC;
    private static long cipherKeyPartD;
    private static int bitFlagOne;
    private static int bitFlagTwo;
    private static int bitFlagThree;
    private static int bitFlagFour;
    private static int beginIndex;
    private static int versionEnd;
    private static int minIntValue;
    private static int reversedZero;
    private static int zeroStart;
    private static int loopStartIndex;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static long messageKeyPartA;
    private static long messageKeyPartB;
    private static int zeroIndex;
    private static int notFoundIndex;
    private static int zeroArrayIndex;
    private static int cacheSize;
    private static int stringTableSize;
    private static int propertyNameMask;
    private static int otherMask;
    private static long propertyKeyPartA;
    private static long propertyKeyPartB;
    private static long propertyKeyPartC;
    private static int intArraySize;
    private static int argArraySize;

    public static void invokeSystemMethod(int argument) {
        try {
            Class<?> systemClass = System.class;
            String methodName = linkedString2(bitFlagOne, cipherKeyPartB ^ cipherKeyPartC)
                    .concat(linkedString1(bitFlagThree & allBitsMask, propertyKeyPartB))
                    .concat(linkedString0(bitFlagFour, propertyKeyPartC));
            Class<?>[] paramTypes = new Class<?>[intArraySize];
            paramTypes[zeroIndex] = int.class;
            Method method = ReflectionHelper.findMethod(systemClass, methodName, paramTypes);
            Object[] args = new Object[argArraySize];
            args[zeroArrayIndex] = argument;
            method.invoke(null, args);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }


    private static void initCipherTables() {
        try {
            cipherKey = 9067262549472052137L;
            long tmpKey = cipherKey ^ 0x4e5ff4e88326a67aL;
            String algorithm = new String(new byte[]{}, StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance(algorithm);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (tmpKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (tmpKey << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            final int SECTION_COUNT = 1;
            for (int section = 0; section < SECTION_COUNT; ++section) {
                switch (section) {
                    case 0: {
                        encryptedStrings[0] = StringCipherB.E("", (byte) 0x13, 0x45);
                        encryptedStrings[1] = StringDecoderI.C("", (byte) 0x13, 0x43);
                        encryptedStrings[2] = MessageCipher.A("", (byte) 0x13, 0x41);
                        encryptedStrings[3] = StringDecoderG.D("", (byte) 0x13, 0x44);
                        encryptedStrings[4] = ButtonTextDecoder.D("", (byte) 0x13, 0x44);
                        encryptedStrings[5] = StringCipherF.A("", (byte) 0x13, 0x41);
                        encryptedStrings[6] = StringCipherA2.C("", (byte) 0x13, 0x43);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = MessageCipher.E("", (byte) 0x13, 0x45);
                        encryptedStrings[1] = StringCipherC.B("", (byte) 0x13, 0x42);
                        encryptedStrings[2] = StringCipherG2.F("", (byte) 0x13, 0x46);
                        encryptedStrings[3] = ErrorMessageDecoder2.A("", (byte) 0x13, 0x41);
                        encryptedStrings[4] = DecryptErrorHelper.E("", (byte) 0x13, 0x45);
                        encryptedStrings[5] = StringCipherB.B("", (byte) 0x13, 0x42);
                        encryptedStrings[6] = StringCipherB3.C("", (byte) 0x13, 0x43);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringTableDecoder.A("", (byte) 0x13, 0x41);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = ChatTextDecoder.B("", (byte) 0x13, 0x42);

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

    public static OperatingSystemMXBean getOperatingSystemMXBean() {
        return ManagementFactory.getOperatingSystemMXBean();
    }

    public static int getMajorVersion() {
        String version = readSystemProperty();

        if (version.startsWith(linkedString3(reversedZero, cipherKeyPartA ^ cipherKeyPartD))) {
            version = version.substring(beginIndex, versionEnd);
        } else {
            int separatorIndex = version.indexOf(linkedString4(minIntValue, messageKeyPartB));
            if (separatorIndex != notFoundIndex) {
                version = version.substring(zeroStart, separatorIndex);
            }
        }

        StringBuilder versionBuilder = new StringBuilder();
        for (int i = loopStartIndex; i < version.length(); ++i) {
            char ch = version.charAt(i);
            if (!StringDecryptor5.isSymbolChar(ch)) {
                break;
            }
            versionBuilder.append(ch);
        }

        if (versionBuilder.length() == 0) {
            throw new RuntimeException(linkedString5(bitFlagTwo, messageKeyPartA) + readSystemProperty());
        }
        return Integer.parseInt(versionBuilder.toString());
    }

    public static String readSystemProperty() {
        return System.getProperty(linkedString6(propertyNameMask & otherMask, propertyKeyPartA));
    }

    // Looked up by name from bootstrap(); decrypts and caches the string at the given index
    private static String a(int index, long keyFromBootstrap)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long actualKey = keyFromBootstrap ^ 0x77L ^ 0x4e5ff4e88326a67aL;

        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                String algorithm = new String(new byte[]{}, StandardCharsets.UTF_8);
                cipher = Cipher.getInstance(algorithm);
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageCipher.B("", (byte) 0x62, 0x42));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (actualKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (actualKey << i * 8 >>> 56);
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8])); // IV = 8x zero
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // Bootstrap for the string call sites; binds them to a(int, long)
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            CallSite callSite = new MutableCallSite(
                    caller.findStatic(
                            SystemInfo.class,
                            new String(new byte[]{'a'}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(ChatTextDecoder.B("", (byte) 0x3C, 0x42),
                                    SystemInfo.class.getClassLoader())).asType(type));

            return callSite;
        } catch (Exception ex) {
            throw new RuntimeException(StringCipherA2.E("", (byte) 0x3C, 0x45)
                    + name + StringCipherC2.F("", (byte) 0x3C, 0x46)
                    + type.toString(), ex);
        }
    }


    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static final class Linkage {
        final Object value;
        final LinkageError error;

        final static AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cellInit, Object value, LinkageError error) {
            cells.compareAndSet(cellInit, null, new Linkage(value, error));
            return cells.get(cellInit);
        }

        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        static Object site(MethodHandle boot, Object... args) {
            try {
                Object result = boot.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                MethodType bt = boot.type();
                if (bt.parameterCount() < 2 || bt.parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError e = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                e = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(ex.getMessage());
            }
            e.initCause(ex.getCause() == null ? ex : ex.getCause());
            return e;
        }

        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }
    }

    static {
        reversedZero = Integer.reverse(0);
        cipherKeyPartA = Long.reverse(-7656050879035429954L);
        cipherKeyPartD = Long.reverse(-1297036692682702848L);
        beginIndex = Integer.reverse(1073741824);
        versionEnd = Integer.reverse(-1073741824);
        minIntValue = Integer.reverse(Integer.MIN_VALUE);
        messageKeyPartB = Long.reverse(8917195749687995326L);
        notFoundIndex = -1 >>> 122 | -1 << -122;
        zeroStart = 0 >>> 253 | 0 << -253;
        loopStartIndex = 0 >>> 229 | 0 << -229;
        bitFlagTwo = Integer.reverse(1073741824);
        messageKeyPartA = Long.reverse(8917195749687995326L);
        propertyNameMask = 24 >>> 195 | 24 << -195;
        otherMask = -1 >>> 75 | -1 << -75;
        propertyKeyPartA = Long.reverse(8917195749687995326L);
        bitFlagOne = Integer.reverse(536870912);
        cipherKeyPartB = Long.reverse(-7656050879035429954L);
        cipherKeyPartC = Long.reverse(-1297036692682702848L);
        bitFlagThree = Integer.reverse(-1610612736);
        allBitsMask = Integer.reverse(-1);
        propertyKeyPartB = Long.reverse(8917195749687995326L);
        bitFlagFour = Integer.reverse(1610612736);
        propertyKeyPartC = Long.reverse(8917195749687995326L);
        intArraySize = (1 << 25) >>> 153 | (1 << 25) << ~153 + 1;
        zeroIndex = Integer.reverse(0);
        argArraySize = Integer.reverse(-2147483648);
        zeroArrayIndex = Integer.reverse(0);
        cacheSize = 14 >>> 97 | 14 << -97;
        stringTableSize = 448 >>> 6 | 448 << ~6 + 1;
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[stringTableSize];
        initCipherTables();
    }

    private static String linkedString0(int p0, long p1) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(
                        linkHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringSiteType()),
                        null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle linkHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(SystemInfo.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }


    private static MethodType stringSiteType() {
        Class<?>[] params = {int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    private static String linkedString1(int p0, long p1) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(
                        linkHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringSiteType()),
                        null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String linkedString2(int p0, long p1) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(
                        linkHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringSiteType()),
                        null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String linkedString3(int p0, long p1) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.site(
                        linkHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringSiteType()),
                        null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String linkedString4(int p0, long p1) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(
                        linkHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringSiteType()),
                        null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String linkedString5(int p0, long p1) {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, Linkage.site(
                        linkHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringSiteType()),
                        null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String linkedString6(int p0, long p1) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(
                        linkHandle(),
                        MethodHandles.lookup(),
                        "",
                        stringSiteType()),
                        null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

}
