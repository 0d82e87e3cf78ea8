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

public class ReflectiveTemplateRunner {

    private final FileRoot host;
    private final Constructor<?> runnerConstructor;
    private final Method runMethod;

    public ReflectiveTemplateRunner(FileRoot host) {
        try {
            this.host = host;
            host.prepare(CALL_SITE_LOADER_MODES);
            Class<?> type = host.createClassLoader(CALL_SITE_LOADER_MODES).loadClass(linkedString3(classNameSlot, ctorLookupKey ^ ctorLookupMask));
            runnerConstructor = type.getDeclaredConstructor(File.class, File.class, Map.class);
            runnerConstructor.setAccessible(accessibleFlagA != 0);
            runMethod = type.getDeclaredMethod(linkedString4(methodNameSlot, methodLookupKey ^ methodLookupMask));
            runMethod.setAccessible(accessibleFlagB != 0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public void runWith(File firstFile, File secondFile, StorageLocation registry) throws IllegalAccessException, InstantiationException, InvocationTargetException {
        Map<String, String> mapStringString = new HashMap<>();
        for (StringPair2 entry : registry.getEntries()) {
            String key = entry.getSuffix();
            String value = entry.getPrefix() + linkedString5(keySuffixSlot, keyLookupKey ^ keyLookupMask);
            String formatted = linkedString6(formatSlot & formatSlotMask, valueLookupKey);
            String v = String.format(formatted, new Object[] {host.getFormatArgument(), key});
            v = key.isEmpty() ? v : v + linkedString7(valueSuffixSlot, resourceLookupKey);
            mapStringString.put(value, v);
        }
        Object runner = runnerConstructor.newInstance(firstFile, secondFile, mapStringString);
        runMethod.invoke(runner, new Object[runArgCount]);
    }
    private static final int classNameSlot = Integer.reverse(0);
    private static final int accessibleFlagA = Integer.reverse(Integer.MIN_VALUE);
    private static final int accessibleFlagB = Integer.reverse(Integer.MIN_VALUE);
    private static final int keySuffixSlot = (524288 >>> 178 | 524288 << -178) & ~0;
    private static final int formatSlot = (201326592 >>> 154 | 201326592 << -154) & ~0;
    private static final int formatSlotMask = Integer.reverse(-1);
    private static final int valueSuffixSlot = Integer.reverse(536870912);
    private static final int runArgCount = 0 >>> 127 | 0 << ~127 + 1;
    private static final int decryptedStringCount = Integer.reverse(268435456);
    private static final int encryptedStringCount = 1024 >>> 231 | 1024 << ~231 + 1;

    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    static {
        decryptedStrings = new String[decryptedStringCount];
        encryptedStrings = new String[encryptedStringCount];
        initEncryptedStrings();
    }

    // Looked up by name by the bootstrap method.
    private static String a(int index, long ctx) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = ctx ^ 41L ^ 0xd8a84cc4100e7f9eL;
        if (decryptedStrings[index] == null) {
            Cipher c;
            SecretKeyFactory sak;
            try {
                c = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                sak = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderA3.restore("", (byte) 72, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            c.init(Cipher.DECRYPT_MODE, sak.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(c.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static final int methodNameSlot = Integer.reverse(Integer.MIN_VALUE);

    private static final long methodLookupKey = Long.reverse(-2892534465235814055L);

    private static final long methodLookupMask = Long.reverse(-7782220156096217088L);

    private static final int textSlot = 10240 >>> 107 | 10240 << -107;

    private static final long textLookupKey = Long.reverse(4889685690860403033L);

    private static final int secondTextSlot = -2147483647 >>> 126 | -2147483647 << ~126 + 1;

    private static final long secondTextLookupKey = Long.reverse(-2892534465235814055L);

    private static final long secondTextLookupMask = Long.reverse(-7782220156096217088L);

    private static final int thirdTextSlot = Integer.reverse(-536870912);

    private static final int thirdTextSlotMask = (-1 >>> 118 | -1 << ~118 + 1) & ~0;

    private static final long thirdTextLookupKey = Long.reverse(4889685690860403033L);

    private static final long ctorLookupKey = Long.reverse(-2892534465235814055L);

    private static final long ctorLookupMask = Long.reverse(-7782220156096217088L);

    public static final StorageLocation[] CALL_SITE_LOADER_MODES;

    private static final long keyLookupKey = Long.reverse(-2892534465235814055L);
    private static final long keyLookupMask = Long.reverse(-7782220156096217088L);
    private static final long valueLookupKey = Long.reverse(4889685690860403033L);
    private static final long resourceLookupKey = Long.reverse(4889685690860403033L);

    public static final String decodedText = linkedString0(textSlot, textLookupKey);
    private static final String secondDecodedText = linkedString1(secondTextSlot, secondTextLookupKey ^ secondTextLookupMask);
    private static final String thirdDecodedText = linkedString2(thirdTextSlot & thirdTextSlotMask, thirdTextLookupKey);

    static {
        CALL_SITE_LOADER_MODES = new StorageLocation[] {LoaderMode.PRIMARY, LoaderMode.SECONDARY, LoaderMode.TERTIARY};
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType callerType) {
        try {
            MethodHandle decryptHandle = lookup.findStatic(ReflectiveTemplateRunner.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderD.reveal("", (byte) 95, 69), ReflectiveTemplateRunner.class.getClassLoader()));
            return new MutableCallSite(decryptHandle.asType(callerType));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderC.decipher("", (byte) 95, 68) + name + ErrorMessageDecoder.decode("", (byte) 95, 66) + callerType.toString(), e);
        }
    }

    private static void initEncryptedStrings() {
        try {
            long seed = -7305171930743186453L;
            long key = seed ^ 0xd8a84cc4100e7f9eL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory sak = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, sak.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int i = 0; i < 1; ++i) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoderE.decode("", (byte) 76, 66);
                        encryptedStrings[1] = StringDecoderB2.restore("", (byte) 76, 70);
                        encryptedStrings[2] = StringDecoderH.unwrap("", (byte) 76, 65);
                        encryptedStrings[3] = StringDecoderD2.unwrap("", (byte) 76, 65);
                        encryptedStrings[4] = StringDecoderA2.reveal("", (byte) 76, 69);
                        encryptedStrings[5] = StringDecoderB3.decode("", (byte) 76, 66);
                        encryptedStrings[6] = StringDecoderC.decode("", (byte) 76, 66);
                        encryptedStrings[7] = StringDecoderH.reveal("", (byte) 76, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderE2.reveal("", (byte) 76, 69);
                        encryptedStrings[1] = StringDecoderB5.decipher("", (byte) 76, 68);
                        encryptedStrings[2] = StringDecoder2.decipher("", (byte) 76, 68);
                        encryptedStrings[3] = StringDecoderC.decipher("", (byte) 76, 68);
                        encryptedStrings[4] = StringDecoder2.decipher("", (byte) 76, 68);
                        encryptedStrings[5] = DescriptorDecoder2.reveal("", (byte) 76, 69);
                        encryptedStrings[6] = DescriptorDecoder2.decode("", (byte) 76, 66);
                        encryptedStrings[7] = StringDecoderC2.unscramble("", (byte) 76, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderA.decode("", (byte) 76, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderD.decipher("", (byte) 76, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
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
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String linkedString0(int slot, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle method = MethodHandles.lookup().findStatic(ReflectiveTemplateRunner.class, "", bootstrapType());
                linked = CallSiteLinkage.keep(1, method, null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkedString1(int slot, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String linkedString2(int slot, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String linkedString3(int slot, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String linkedString4(int slot, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String linkedString5(int slot, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String linkedString6(int slot, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String linkedString7(int slot, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
}
