package com.prisarel.antibot;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ReflectiveExporter {

    private static long methodNameKey;
    private static long formatKey;
    private static int separatorSlot;
    private static long stringKeySeed;
    private static int mapParamIndex;
    private static int methodAccessibleFlag;
    private static String[] encodedStrings;
    private static int methodParamCount;
    private static int formatSlot;
    private static int labelThreeSlot;
    private static int hostArgIndex;
    private static long labelThreeKey;
    private static int logsArgIndex;
    private static int firstLocatorIndex;
    private static long labelOneKey;
    private static int labelTwoSlot;
    public static final String labelOne;
    private static long labelOneMask;
    private static int logsParamIndex;
    private static int decodedCount;
    private static int encodedCount;
    private static int constructorAccessibleFlag;
    private static String[] decodedStrings;
    private static int constructorParamCount;
    private static int constructorArgCount;
    private static long separatorKey;
    private static final String labelTwo;
    private static long methodNameMask;
    public static final FileLocator[] bootstrapHandles;
    private static int nameArgIndex;
    private static int thirdLocatorIndex;
    private static long classNameKey;
    private static long labelThreeMask;
    private static int exportArgIndex;
    private static long suffixMask;
    private static long suffixKey;
    private static int separatorSlotMask;
    private static int labelOneSlot;
    private static int invokeArgCount;
    private static final String labelThree;
    private static long labelTwoKey;
    private static long formatMask;
    private static int formatArgCount;
    private static int locatorCount;
    private static int methodNameSlot;
    private static int secondLocatorIndex;
    private static int exportParamIndex;
    private static int classNameSlot = 0;
    private static int suffixSlot;
    private static int classNameSlotMask = -1;
    private static int fieldMapArgIndex;

    private final ClassLoaderHost classLoaderHost;
    private final Constructor<?> exportConstructor;
    private final Method exportMethod;

    static {
        classNameKey = Long.reverse(2496777041135541446L);
        constructorParamCount = 3;
        logsParamIndex = 0;
        exportParamIndex = 1;
        mapParamIndex = 2;
        constructorAccessibleFlag = 1;
        methodNameSlot = 1;
        methodNameKey = Long.reverse(8837845316473199814L);
        methodNameMask = Long.reverse(6341068275337658368L);
        methodParamCount = 0;
        methodAccessibleFlag = 1;
        separatorSlot = 2;
        separatorSlotMask = -1;
        separatorKey = Long.reverse(2496777041135541446L);
        formatSlot = 3;
        formatKey = Long.reverse(8837845316473199814L);
        formatMask = Long.reverse(6341068275337658368L);
        formatArgCount = 2;
        hostArgIndex = 0;
        nameArgIndex = 1;
        suffixSlot = 4;
        suffixKey = Long.reverse(8837845316473199814L);
        suffixMask = Long.reverse(6341068275337658368L);
        constructorArgCount = 3;
        logsArgIndex = 0;
        exportArgIndex = 1;
        fieldMapArgIndex = 2;
        invokeArgCount = 0;
        decodedCount = 8;
        encodedCount = 8;
        labelThreeSlot = 5;
        labelThreeKey = Long.reverse(8837845316473199814L);
        labelThreeMask = Long.reverse(6341068275337658368L);
        labelOneSlot = 6;
        labelOneKey = Long.reverse(8837845316473199814L);
        labelOneMask = Long.reverse(6341068275337658368L);
        labelTwoSlot = 7;
        labelTwoKey = Long.reverse(2496777041135541446L);
        locatorCount = 3;
        firstLocatorIndex = 0;
        secondLocatorIndex = 1;
        thirdLocatorIndex = 2;
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initStrings();
        labelThree = decodeLabelThree(labelThreeSlot, labelThreeKey ^ labelThreeMask);
        labelOne = decodeLabelOne(labelOneSlot, labelOneKey ^ labelOneMask);
        labelTwo = decodeLabelTwo(labelTwoSlot, labelTwoKey);
        FileLocator[] handles = new FileLocator[locatorCount];
        handles[firstLocatorIndex] = BootstrapConstants.FIRST_LOCATOR;
        handles[secondLocatorIndex] = BootstrapConstants.SECOND_LOCATOR;
        handles[thirdLocatorIndex] = BootstrapConstants.THIRD_LOCATOR;
        bootstrapHandles = handles;
    }

    private static void initStrings() {
        try {
            stringKeySeed = 7149530592800564574L;
            long keyBits = stringKeySeed ^ 0x5a17be33493362eeL;
            Cipher instance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] key = new byte[8];
            key[0] = (byte) (int) (keyBits >>> 56);

            for (int j = 1; j < 8; ++j) {
                key[j] = (byte) (int) (keyBits << j * 8 >>> 56);
            }

            instance.init(2, secretKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));

            // fills the table of encrypted strings read by a(int, long)
            for (int i = 0, passes = 1; i < passes; i++)
                switch (i) {
                case 0: {
                    encodedStrings[0] = StringTable.decodeFourth("", (byte) 30, 68);
                    encodedStrings[1] = StringStore.decodeFirst("", (byte) 30, 65);
                    encodedStrings[2] = StringPool.decodeSixth("", (byte) 30, 70);
                    encodedStrings[3] = DescriptorDecoder.decodeFourth("", (byte) 30, 68);
                    encodedStrings[4] = StringBank.decodeSecond("", (byte) 30, 66);
                    encodedStrings[5] = StringTable.decodeSecond("", (byte) 30, 66);
                    encodedStrings[6] = TextTable.decodeFourth("", (byte) 30, 68);
                    encodedStrings[7] = StringBank.decodeFirst("", (byte) 30, 65);
                    break;
                }

                case 1: {
                    encodedStrings[0] = StringTable.decodeSixth("", (byte) 30, 70);
                    encodedStrings[1] = TextStore.decodeSixth("", (byte) 30, 70);
                    encodedStrings[2] = TextPool.decodeFifth("", (byte) 30, 69);
                    encodedStrings[3] = StringBank.decodeFifth("", (byte) 30, 69);
                    encodedStrings[4] = TextBank.decodeFifth("", (byte) 30, 69);
                    encodedStrings[5] = CipherTable.decodeThird("", (byte) 30, 67);
                    encodedStrings[6] = ActionTextDecoder.decodeThird("", (byte) 30, 67);
                    encodedStrings[7] = CipherStore.decodeFirst("", (byte) 30, 65);
                    break;
                }

                case 2: {
                    encodedStrings[0] = CipherPool.decodeSecond("", (byte) 30, 66);
                    break;
                }

                case 4:
                    encodedStrings[0] = ErrorStrings.decodeSixth("", (byte) 30, 70);
                    break;

                default:
                    break;
                }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // bootstrap for the string call sites; binds them to a(int, long)
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ReflectiveExporter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decodeFourth("", (byte) 125, 68),
                            ReflectiveExporter.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ActionTextDecoder.decodeFirst("", (byte) 125, 65) + name
                    + ErrorDetailDecoder.decodeSixth("", (byte) 125, 70)
                    + type.toString(), e);
        }
    }

    public ReflectiveExporter(ClassLoaderHost classLoaderHost) {

        try {
            this.classLoaderHost = classLoaderHost;
            classLoaderHost.prepare(bootstrapHandles);
            Class exportClass = classLoaderHost.createClassLoader(bootstrapHandles).loadClass(decodeClassName(classNameSlot & classNameSlotMask, classNameKey));
            Class[] parameterTypes = new Class[constructorParamCount];
            parameterTypes[logsParamIndex] = File.class;
            parameterTypes[exportParamIndex] = File.class;
            parameterTypes[mapParamIndex] = Map.class;
            exportConstructor = exportClass.getDeclaredConstructor(parameterTypes);
            exportConstructor.setAccessible(constructorAccessibleFlag != 0);
            exportMethod = exportClass.getDeclaredMethod(decodeExportMethodName(methodNameSlot, methodNameKey ^ methodNameMask), new Class[methodParamCount]);
            exportMethod.setAccessible(methodAccessibleFlag != 0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

    }

    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyBits = seed ^ 0x1aL ^ 0x5a17be33493362eeL;
        if (decodedStrings[index] == null) {
            Cipher instance;
            SecretKeyFactory secretKeyFactory;
            try {
                instance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(ActionTextDecoder.decodeSecond("", (byte) 101, 66));
            }

            byte[] key = new byte[8];
            key[0] = (byte) (int) (keyBits >>> 56);

            for (int j = 1; j < 8; ++j) {
                key[j] = (byte) (int) (keyBits << j * 8 >>> 56);
            }

            instance.init(2, secretKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(instance.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    public void export(File logsFolder, File exportFolder, FileLocator datasetResolver) throws IllegalAccessException, InstantiationException, InvocationTargetException {
        Map<String, String> fieldMap = new HashMap<>();
        for (MessageTemplate2 field : datasetResolver.getTemplates()) {
            String fieldName = field.getSuffix();
            String key = field.getPrefix() + decodeKeySeparator(separatorSlot & separatorSlotMask, separatorKey);
            String format = decodeFormat(formatSlot, formatKey ^ formatMask);
            Object[] formatArgs = new Object[formatArgCount];
            formatArgs[hostArgIndex] = classLoaderHost.getBaseName();
            formatArgs[nameArgIndex] = fieldName;
            String value = String.format(format, formatArgs);
            if (!fieldName.isEmpty()) {
                value += decodeSuffix(suffixSlot, suffixKey ^ suffixMask);
            }

            fieldMap.put(key, value);
        }

        Object[] constructorArgs = new Object[constructorArgCount];
        constructorArgs[logsArgIndex] = logsFolder;
        constructorArgs[exportArgIndex] = exportFolder;
        constructorArgs[fieldMapArgIndex] = fieldMap;
        Object reflectiveExportInstance = exportConstructor.newInstance(constructorArgs);
        exportMethod.invoke(reflectiveExportInstance, new Object[invokeArgCount]);
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String decodeLabelThree(int slot, long entropy) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, entropy);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ReflectiveExporter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static String decodeLabelOne(int slot, long entropy) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, entropy);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeLabelTwo(int slot, long entropy) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, entropy);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeClassName(int slot, long entropy) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, entropy);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeExportMethodName(int slot, long entropy) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, entropy);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeKeySeparator(int slot, long entropy) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, entropy);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeFormat(int slot, long entropy) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, entropy);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeSuffix(int slot, long entropy) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(slot, entropy);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
