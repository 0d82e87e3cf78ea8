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

public class BundleLoader {
    private static final String nameA;
    private static final String nameB;
    public static final String nameC;

    public static final ModuleInfo[] context;

    private final LoaderFactory loaderFactory;
    private final Constructor<?> constructor;
    private final Method method;

    static {
        cache = new String[134217728 >>> 24 | 134217728 << ~24 + 1];
        encoded = new String[8 >>> 32 | 8 << ~32 + 1];
        loadEncoded();

        int indexA = Integer.reverse(0);
        int indexD = (128 >>> 102 | 128 << -102) & ~0;

        long siteKeyA1 = Long.reverse(3370557493014799950L);
        long siteKeyB1 = siteKeyA1;
        long siteKeyC1 = siteKeyA1;
        int siteIdA = 10485760 >>> 85 | 10485760 << -85;

        long siteKeyA2 = Long.reverse(-3891110078048108544L);
        long siteKeyB2 = siteKeyA2;
        long siteKeyC2 = siteKeyA2;

        int siteIdB = 196608 >>> 207 | 196608 << -207;
        int siteIdC = Integer.reverse(-536870912);

        nameA = decodeNameA(siteIdA, siteKeyA1 ^ siteKeyA2);
        nameB = decodeNameB(siteIdB, siteKeyB1 ^ siteKeyB2);
        nameC = decodeNameC(siteIdC, siteKeyC1 ^ siteKeyC2);

        ModuleInfo[] infos = new ModuleInfo[(48 >>> 4 | 48 << -4) & ~0];
        infos[indexA] = CipherModes.BASE;
        infos[262144 >>> 210 | 262144 << -210] = CipherModes.COMMON;
        infos[indexD] = CipherModes.EXTRA;
        context = infos;
    }

    public void load(
            File pluginFile,
            File users,
            ModuleInfo players
    ) throws IllegalAccessException, InstantiationException, InvocationTargetException {
        Map<String, String> bundleMessages = new HashMap<>();
        for (TextSegments provider : players.getPlayers()) {
            String unique = provider.getSuffix();
            String key = provider.getPrefix() + decodeKeySuffix(
                    1 >>> 127 | 1 << ~127 + 1, Long.reverse(-1961704465791867314L));
            String value = decodeFormat(
                    (192 >>> 6 | 192 << -6) & ~0, Long.reverse(-1961704465791867314L));

            Object[] args = new Object[(262144 >>> 209 | 262144 << -209) & ~0];
            args[0 >>> 166 | 0 << ~166 + 1] = loaderFactory.getNamespace();
            args[Integer.reverse(Integer.MIN_VALUE)] = unique;
            value = String.format(value, args);

            if (!unique.isEmpty())
                value += decodeValueSuffix(
                        (16777216 >>> 182 | 16777216 << -182) & ~0, Long.reverse(-1961704465791867314L));
            bundleMessages.put(key, value);
        }

        Constructor<?> step = this.constructor;
        Object[] arguments = new Object[Integer.reverse(-1073741824)];
        arguments[Integer.reverse(0)] = pluginFile;
        arguments[Integer.reverse(Integer.MIN_VALUE)] = users;
        arguments[8388608 >>> 118 | 8388608 << -118] = bundleMessages;
        Object instance = step.newInstance(arguments);

        Method invoke = this.method;
        Object target = instance;
        Object[] params = new Object[Integer.reverse(0)];
        invoke.invoke(target, params);
    }

    // Decrypted strings, filled lazily by a(int, long)
    private static String[] cache;
    // Base64 cipher texts behind the cached strings
    private static String[] encoded;
    private static long keySeed;

    private static void loadEncoded() {
        try {
            keySeed = 8243192920543683444L;
            long key = keySeed ^ 0x586e50ef0eb04dd2L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int total = 1;
            for (int i = 0; i < total; i++) {
                switch (i) {
                    case 0:
                        encoded[0] = ConstantDecoder.decode("", (byte) 40, 66);
                        encoded[1] = StringCipher.decrypt("", (byte) 40, 67);
                        encoded[2] = TextDecoder.reveal("", (byte) 40, 70);
                        encoded[3] = NameDecoder.decrypt("", (byte) 40, 67);
                        encoded[4] = NameDecoder.decode("", (byte) 40, 66);
                        encoded[5] = ErrorTextDecoder.unscramble("", (byte) 40, 68);
                        encoded[6] = ValueDecoder.unmask("", (byte) 40, 65);
                        encoded[7] = ErrorTextDecoder.reveal("", (byte) 40, 70);
                        break;
                    case 1:
                        encoded[0] = ConstantDecoder.decrypt("", (byte) 40, 67);
                        encoded[1] = SymbolDecoder.restore("", (byte) 40, 69);
                        encoded[2] = ValueDecoder.reveal("", (byte) 40, 70);
                        encoded[3] = StringCipher.unmask("", (byte) 40, 65);
                        encoded[4] = LabelDecoder.reveal("", (byte) 40, 70);
                        encoded[5] = LabelDecoder.decrypt("", (byte) 40, 67);
                        encoded[6] = ConstantDecoder.restore("", (byte) 40, 69);
                        encoded[7] = TokenDecoder.decrypt("", (byte) 40, 67);
                        break;
                    case 2:
                        encoded[0] = PathDecoder.reveal("", (byte) 40, 70);
                        break;
                    case 4:
                        encoded[0] = EntryDecoder.restore("", (byte) 40, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Decrypts the string at the given index once and caches it; the call sites link to this method by name
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key2 = key ^ 0x53L ^ 0x586e50ef0eb04dd2L;
        if (cache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorTextDecoder.restore("", (byte) 34, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key2 >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key2 << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
        }
        return cache[index];
    }

    // Bootstrap for the string call sites: binds them to a(int, long)
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(BundleLoader.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MessageDecoder.unmask("", (byte) 61, 65), BundleLoader.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorDecoder.unmask("", (byte) 61, 65) + name
                    + BootstrapDetailDecoder.unmask("", (byte) 61, 65) + type.toString(), e);
        }
    }

    public BundleLoader(
            LoaderFactory loaderFactory
    ) {
        try {
            this.loaderFactory = loaderFactory;

            this.loaderFactory.prepare(context);
            ClassLoader contextLoader = this.loaderFactory.createClassLoader(context);

            Class<?> fileFactory = contextLoader.loadClass(decodeClassName(
                    Integer.reverse(0), Long.reverse(-1961704465791867314L)));

            Class<?>[] parameterTypes = new Class<?>[1536 >>> 41 | 1536 << ~41 + 1];
            parameterTypes[(0 >>> 10 | 0 << -10) & ~0] = File.class;
            parameterTypes[Integer.reverse(Integer.MIN_VALUE)] = File.class;
            parameterTypes[Integer.MIN_VALUE >>> 62 | Integer.MIN_VALUE << -62] = Map.class;
            Constructor<?> step = fileFactory.getDeclaredConstructor(parameterTypes);
            step.setAccessible(Integer.reverse(Integer.MIN_VALUE) != 0);
            this.constructor = step;

            this.method = fileFactory.getDeclaredMethod(
                    decodeMethodName(268435456 >>> 252 | 268435456 << -252,
                            Long.reverse(3370557493014799950L) ^ Long.reverse(-3891110078048108544L)),
                    new Class[Integer.reverse(0)]);

            this.method.setAccessible(Integer.reverse(Integer.MIN_VALUE) != 0);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decodeNameA(int index, long key) {
        LinkageCell cell = LinkageCell.cells.get(0);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact((int) index, (long) key);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkageCell cell = LinkageCell.cells.get(1);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(1, MethodHandles.lookup()
                        .findStatic(BundleLoader.class, "", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException e) {
                cell = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                cell = LinkageCell.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] values = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, values);
    }

    private static MethodType siteType() {
        Class<?>[] values = {int.class, long.class};
        return MethodType.methodType(String.class, values);
    }

    private static String decodeNameB(int index, long key) {
        LinkageCell cell = LinkageCell.cells.get(2);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact((int) index, (long) key);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    private static String decodeNameC(int index, long key) {
        LinkageCell cell = LinkageCell.cells.get(3);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact((int) index, (long) key);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    private static String decodeKeySuffix(int index, long key) {
        LinkageCell cell = LinkageCell.cells.get(4);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact((int) index, (long) key);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    private static String decodeFormat(int index, long key) {
        LinkageCell cell = LinkageCell.cells.get(5);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact((int) index, (long) key);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    private static String decodeValueSuffix(int index, long key) {
        LinkageCell cell = LinkageCell.cells.get(6);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact((int) index, (long) key);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    private static String decodeClassName(int index, long key) {
        LinkageCell cell = LinkageCell.cells.get(7);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(7, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact((int) index, (long) key);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    private static String decodeMethodName(int index, long key) {
        LinkageCell cell = LinkageCell.cells.get(8);
        if (cell == null) {
            try {
                cell = LinkageCell.keep(8, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                cell = LinkageCell.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact((int) index, (long) key);
        } catch (Throwable e) {
            throw LinkageCell.pass(e);
        }
    }

    private static final class LinkageCell {
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(9);

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new LinkageCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arg) {
            try {
                Object found = bootstrap.invokeWithArguments(arg);
                if (!(found instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) found).getTarget().type().equals(arg[2]))
                    throw new WrongMethodTypeException();
                return found;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arg) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arg[2])
                        .invoke(bootstrap.invokeWithArguments(arg));
            } catch
                    (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(java.lang.ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError)
                return (LinkageError) cause.getCause();

            LinkageError e = new IncompatibleClassChangeError(cause.getMessage());

            if (cause instanceof IllegalAccessException)
                e = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException)
                e = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException)
                e = new NoSuchFieldError(cause.getMessage());

            e.initCause(cause.getCause() == null ? cause : cause.getCause());
            return e;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
