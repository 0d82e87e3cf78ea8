package com.prisarel.antibot;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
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

public class ReflectiveLoader {
    private final RuleSource loader;
    private final Constructor<?> constructor;
    private final Method method;

    public final static PlayerEntry[] sources = new PlayerEntry[] {
            PropertyKeys.FIRST,
            PropertyKeys.SECOND,
            PropertyKeys.THIRD
    };

    // Indices and keys passed to the linked string sites
    private static int classNameIndex = 0 >>> 244 | 0 << -244;
    private static long classNameKey = Long.reverse(3364460424576869227L);
    private static int methodNameIndex = (32768 >>> 207 | 32768 << ~207 + 1) & ~0;
    private static long methodNameKey = Long.reverse(3364460424576869227L);
    private static int keySuffixIndex = (8 >>> 2 | 8 << ~2 + 1) & ~0;
    private static long keySuffixKey = Long.reverse(3364460424576869227L);
    private static int formatIndex = Integer.reverse(-1073741824);
    private static int formatMask = Integer.reverse(-1);
    private static long formatKey = Long.reverse(3364460424576869227L);
    private static int valueSuffixIndex = (4194304 >>> 52 | 4194304 << -52) & ~0;
    private static long valueSuffixKeyLeft = Long.reverse(-4850105295746915477L);
    private static long valueSuffixKeyRight = Long.reverse(-7926335344172072960L);
    private static int hashIndexSlot = (20480 >>> 236 | 20480 << -236) & ~0;
    private static long hashIndexKey = Long.reverse(3364460424576869227L);
    private static int hashIndex2Slot = 786432 >>> 113 | 786432 << -113;
    private static int hashIndex2Mask = Integer.reverse(-1);
    private static long hashIndex2Key = Long.reverse(3364460424576869227L);
    private static int hashIndex3Slot = Integer.reverse(-536870912);
    private static long hashIndex3KeyLeft = Long.reverse(-4850105295746915477L);
    private static long hashIndex3KeyRight = Long.reverse(-7926335344172072960L);
    private static int constructorAccessible = Integer.reverse(Integer.MIN_VALUE);
    private static int methodAccessible = Integer.reverse(Integer.MIN_VALUE);
    private static int decryptedCount = 65536 >>> 173 | 65536 << -173;
    private static int encryptedCount = Integer.reverse(268435456);

    private static long cipherSeed;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    public static final String hashIndex;
    private static final String hashIndex2;
    private static final String hashIndex3;

    public ReflectiveLoader(RuleSource loader) {
        try {
            this.loader = loader;
            loader.load(sources);
            Class<?> targetClass = loader.getClassLoader(sources)
                    .loadClass(linkedString6(classNameIndex, classNameKey));
            Constructor<?> ctor = targetClass.getDeclaredConstructor(
                    new Class<?>[] { File.class, File.class, Map.class });
            ctor.setAccessible(constructorAccessible != 0);

            java.lang.reflect.Method m = targetClass
                    .getDeclaredMethod(linkedString7(methodNameIndex, methodNameKey), new Class<?>[] {});
            m.setAccessible(methodAccessible != 0);

            this.constructor = ctor;
            this.method = m;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(9);

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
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
                if (!(made instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) made).getTarget().type()
                    .equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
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
                return MethodHandles.identity((Class<?>) arguments[2])
                    .invoke(bootstrap.invokeWithArguments(arguments));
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

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    // Links a string site to the static decryptor a(int, long)
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new java.lang.invoke.MutableCallSite(caller.findStatic(ReflectiveLoader.class, new String(new byte[]{ 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder08.decodeDelta("", (byte) 86, 68), ReflectiveLoader.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageCatalogF.decodeAlpha("", (byte) 86, 65) + name + StringDecoderA.decodeBravo("", (byte) 86, 66) + type.toString(), e);
        }
    }

    private static void initStrings() {
        try {
        cipherSeed = -2970753096236462787L;
        long seed = cipherSeed ^ 0xd6da4afdb2c8aa9dL;

        Cipher cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
        SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));

        byte[] keyBytes = new byte[8];

        keyBytes[0] = (byte) (seed >>> 56);
        for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (seed << (i * 8) >>> 56);
        }

        cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)),
                new IvParameterSpec(new byte[8]));


            for (int i = 0, n = 1; i < n; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoderTwo.decodeEcho("", (byte) 81, 69);
                        encryptedStrings[1] = StringDecoder09.decodeDelta("", (byte) 81, 68);
                        encryptedStrings[2] = MessageCatalogL.decodeFoxtrot("", (byte) 81, 70);
                        encryptedStrings[3] = MessageCatalogM.decodeAlpha("", (byte) 81, 65);
                        encryptedStrings[4] = StringDecoderTwo.decodeEcho("", (byte) 81, 69);
                        encryptedStrings[5] = DescriptorCatalog.decodeDelta("", (byte) 81, 68);
                        encryptedStrings[6] = StringDecoderF.decodeEcho("", (byte) 81, 69);
                        encryptedStrings[7] = MessageCatalogU.decodeEcho("", (byte) 81, 69);
                        break;

                    case 1:
                        encryptedStrings[0] = ErrorMessageDecoder.decodeBravo("", (byte) 81, 66);
                        encryptedStrings[1] = DescriptorCatalog.decodeFoxtrot("", (byte) 81, 70);
                        encryptedStrings[2] = DescriptorCatalog.decodeBravo("", (byte) 81, 66);
                        encryptedStrings[3] = MessageCatalogL.decodeFoxtrot("", (byte) 81, 70);
                        encryptedStrings[4] = MessageCatalogA.decodeFoxtrot("", (byte) 81, 70);
                        encryptedStrings[5] = MessageCatalogP.decodeFoxtrot("", (byte) 81, 70);
                        encryptedStrings[6] = StringDecoderTwo.decodeAlpha("", (byte) 81, 65);
                        encryptedStrings[7] = MessageCatalogS.decodeCharlie("", (byte) 81, 67);
                        break;

                    case 2:
                        encryptedStrings[0] = DescriptorStringDecoder.decodeEcho("", (byte) 81, 69);
                        break;

                    case 4:
                        encryptedStrings[0] = MessageCatalogM.decodeFoxtrot("", (byte) 81, 70);
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Looked up by name from the bootstrap; decrypts and caches the string at index i
    private static String a(int i, long salt) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long seed = salt ^ 0x49L;
        seed = seed ^ 0xd6da4afdb2c8aa9dL;

        if (decryptedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory skf;

            try {
                cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(MessageCatalogJ.decodeEcho("", (byte) 92, 69));
            }

            byte[] keyBytes = new byte[8];

            keyBytes[0] = (byte) (seed >>> 56);
            for (int i2 = 1; i2 < 8; i2++) {
                keyBytes[i2] = (byte) (seed << (i2 * 8) >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder()
                    .decode(encryptedStrings[i])),
                    StandardCharsets.UTF_8);
        }

        return decryptedStrings[i];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
        hashIndex = linkedString0(hashIndexSlot, hashIndexKey);
        hashIndex2 = linkedString1(hashIndex2Slot & hashIndex2Mask, hashIndex2Key);
        hashIndex3 = linkedString2(hashIndex3Slot, hashIndex3KeyLeft ^ hashIndex3KeyRight);
    }

    public void transform(File source, File target, PlayerEntry playerEntry)
            throws IllegalAccessException, InstantiationException, InvocationTargetException {
        Map<String, String> values = new HashMap<>();

        for (ObfuscatedString value : playerEntry.getValues()) {
            String paramValue = value.getSuffix();
            String paramKey = value.getPrefix() + linkedString3(keySuffixIndex, keySuffixKey);
            String finalParamKey = String.format(linkedString4(formatIndex & formatMask, formatKey), loader.getName(), paramValue);

            values.put(paramKey, paramValue.isEmpty() ? finalParamKey : finalParamKey + linkedString5(valueSuffixIndex, valueSuffixKeyLeft ^ valueSuffixKeyRight));
        }

        Object transformer = constructor.newInstance(source, target, values);
        method.invoke(transformer, new Object[0]);
    }

    private static MethodType bootstrapType() { return MethodType.methodType(java.lang.Object.class,
            MethodHandles.Lookup.class, String.class, MethodType.class); }
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ReflectiveLoader.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(ex));
            } catch (LinkageError ex) {
                linked = CallSiteLinker.keep(1, null, ex);
            }
        }
        return (MethodHandle) linked.get();
    }
    private static MethodType stringSiteType() { return MethodType.methodType(String.class, int.class, long.class); }

    private static String linkedString0(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinker.keep(0, null, ex);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key); }
        catch (Throwable t) { throw CallSiteLinker.pass(t); }
    }
    private static String linkedString1(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinker.keep(2, null, ex);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key); }
        catch (Throwable t) { throw CallSiteLinker.pass(t); }
    }
    private static String linkedString2(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinker.keep(3, null, ex);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key); }
        catch (Throwable t) { throw CallSiteLinker.pass(t); }
    }
    private static String linkedString3(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinker.keep(4, null, ex);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key); }
        catch (Throwable t) { throw CallSiteLinker.pass(t); }
    }
    private static String linkedString4(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinker.keep(5, null, ex);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key); }
        catch (Throwable t) { throw CallSiteLinker.pass(t); }
    }
    private static String linkedString5(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinker.keep(6, null, ex);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key); }
        catch (Throwable t) { throw CallSiteLinker.pass(t); }
    }
    private static String linkedString6(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinker.keep(7, null, ex);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key); }
        catch (Throwable t) { throw CallSiteLinker.pass(t); }
    }
    private static String linkedString7(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                linked = CallSiteLinker.keep(8, null, ex);
            }
        }
        try { return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key); }
        catch (Throwable t) { throw CallSiteLinker.pass(t); }
    }
}
