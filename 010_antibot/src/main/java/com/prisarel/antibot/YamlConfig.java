package com.prisarel.antibot;

import com.prisarel.antibot.lib.snakeyaml.DumperOptions;
import com.prisarel.antibot.lib.snakeyaml.LoaderOptions;
import com.prisarel.antibot.lib.snakeyaml.Yaml;
import com.prisarel.antibot.lib.snakeyaml.constructor.Constructor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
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
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class YamlConfig implements ValueAccessor {
    private static int decryptedSize;
    private static int startMask;
    private static int middleIndex;
	protected ConfigSection root;
    private static long keySeed;
    private static int presentFlag;
    private static int regexIndex;
    private static long nullTextKeyMask;
	protected final ThreadLocal<Yaml> yamlHolder = ThreadLocal.withInitial(() -> {
		DumperOptions options = new DumperOptions();
		options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);

		CustomRepresenter representer = new CustomRepresenter(this, options);
		return new Yaml(new Constructor(new LoaderOptions()), representer, options);
	});
    private static int startIndex;
    private static long nullTextKey;
    private static long replacementKeyMask;
    private static long endKey;
    private static int sectionFlag;
    private static int absentFlag;
    private static String[] decrypted;
    private static int replacementIndex;
    private static int loadResult;
    private static long keysKey;
    private static long endKeyMask;
    private static int encryptedSize;
    private static long joinerKey;
    private static int loadedFlag = (536870912 >>> 93 | 536870912 << -93) & ~0;
    private static int joinerIndex;
    private static long regexKey;
    private static int regexMask;
    private static int nullTextIndex;
    private static int endIndex;
    private static long replacementKey;
    private static int joinerMask;
    private static int unloadedFlag = Integer.reverse(0);
    private static String[] encrypted;
    private static int noSectionFlag;
    private static long startKey;
    private static long middleKey;
    private static int keysIndex;

    static {
        joinerIndex = Integer.reverse(0);
        joinerMask = -1 >>> 246 | -1 << -246;
        joinerKey = Long.reverse(7092473929150457906L);
        regexIndex = 524288 >>> 19 | 524288 << -19;
        regexMask = (-1 >>> 130 | -1 << -130) & ~0;
        regexKey = Long.reverse(7092473929150457906L);
        replacementIndex = Integer.reverse(1073741824);
        replacementKey = Long.reverse(-5589662621524858830L);
        replacementKeyMask = Long.reverse(-3458764513820540928L);
        loadResult = Integer.reverse(Integer.MIN_VALUE);
        presentFlag = Integer.reverse(Integer.MIN_VALUE);
        absentFlag = Integer.reverse(0);
        keysIndex = (48 >>> 100 | 48 << ~100 + 1) & ~0;
        keysKey = Long.reverse(7092473929150457906L);
        sectionFlag = (268435456 >>> 188 | 268435456 << ~188 + 1) & ~0;
        noSectionFlag = (0 >>> 22 | 0 << -22) & ~0;
        startIndex = Integer.reverse(536870912);
        startMask = Integer.reverse(-1);
        startKey = Long.reverse(7092473929150457906L);
        middleIndex = Integer.reverse(-1610612736);
        middleKey = Long.reverse(7092473929150457906L);
        endIndex = 49152 >>> 45 | 49152 << ~45 + 1;
        endKey = Long.reverse(-5589662621524858830L);
        endKeyMask = Long.reverse(-3458764513820540928L);
        nullTextIndex = (1792 >>> 200 | 1792 << ~200 + 1) & ~0;
        nullTextKey = Long.reverse(-5589662621524858830L);
        nullTextKeyMask = Long.reverse(-3458764513820540928L);
        decryptedSize = Integer.reverse(268435456);
        encryptedSize = Integer.reverse(268435456);
        decrypted = new String[decryptedSize];
        encrypted = new String[encryptedSize];
        loadStrings();
    }

    public void put(String path, Object object) {
        if (isEnabled()) {
            root.set(path, object);
        }
    }

    @Override
    @Generated
    public String toString() {
        return toStringStart(startIndex & startMask, startKey) + yamlHolder + toStringMiddle(middleIndex, middleKey) + root
                + toStringEnd(endIndex, endKey ^ endKeyMask);
    }

    @Nonnull
    public List<String> getStringList(String path) {
        return getStringList(path, ListDefaults.defaultStrings);
    }

    // Fills the encrypted string table; only the first pass of the loop runs.
    private static void loadStrings() {
        try {
            keySeed = 5482813277494949453L;
            long key = keySeed ^ 0x64948c1f3e191b0fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encrypted[0] = StringVault.unshift("",
                                (byte) 24, 68);
                        encrypted[1] = StringSource.unscramble("",
                                (byte) 24, 67);
                        encrypted[2] = StringStore.unscramble("",
                                (byte) 24, 67);
                        encrypted[3] = StringTable.unmask("",
                                (byte) 24, 66);
                        encrypted[4] = StringPool.unwrap("",
                                (byte) 24, 70);
                        encrypted[5] = StringBank.unmask("",
                                (byte) 24, 66);
                        encrypted[6] = StringCache.unmask("",
                                (byte) 24, 66);
                        encrypted[7] = StringStore.unpack("",
                                (byte) 24, 69);
                        break;
                    case 1:
                        encrypted[0] = StringSource.unwrap("",
                                (byte) 24, 70);
                        encrypted[1] = StringSafe.unmask("",
                                (byte) 24, 66);
                        encrypted[2] = StringSource.unscramble("",
                                (byte) 24, 67);
                        encrypted[3] = StringBox.unscramble("",
                                (byte) 24, 67);
                        encrypted[4] = StringChest.unmask("",
                                (byte) 24, 66);
                        encrypted[5] = StringShelf.unscramble("",
                                (byte) 24, 67);
                        encrypted[6] = StringSource.unmask("",
                                (byte) 24, 66);
                        encrypted[7] = StringCrate.decode("",
                                (byte) 24, 65);
                        break;
                    case 2:
                        encrypted[0] = StringBank.unpack("",
                                (byte) 24, 69);
                        break;
                    case 4:
                        encrypted[0] = StringDepot.decode("",
                                (byte) 24, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Generated
    YamlConfig() {}

    public boolean isEnabled() {
        return root != null ? (loadedFlag & 1) != 0 : (unloadedFlag & 1) != 0;
    }

    // Bootstrap for the string call sites: links them to the static method named "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(YamlConfig.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringKeeper.unwrap("",
                    (byte) 60, 70), YamlConfig.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringArchive.unwrap("",
                    (byte) 60, 70) + name + StringBox.unscramble("", (byte) 60, 67)
                    + type.toString(), e);
        }
    }

    @Override
    public Object get(@Nonnull Object path) {
        return get((String) path);
    }

    @Override
    public boolean contains(@Nonnull Object path) {
        return contains((String) path);
    }

    public boolean load(InputStream stream, boolean normalize) {
        try {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8))) {
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    if (builder.length() > 0) {
                        builder.append(lineJoiner(joinerIndex & joinerMask, joinerKey));
                    }
                    builder.append(line);
                }
                String content = builder.toString();
                if (normalize) {
                    content = content.replaceAll(replaceRegex(regexIndex & regexMask, regexKey),
                            replaceWith(replacementIndex, replacementKey ^ replacementKeyMask));
                }
                Map map = (Map) yamlHolder.get().loadAs(content, LinkedHashMap.class);
                if (map == null) {
                    map = new LinkedHashMap<>();
                }
                root = new ConfigSection(map, null);
                return loadResult != 0;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    @Nonnull
    public List getStringList(Object path) {
        return getStringList((String) path);
    }

    // Decrypts and caches the string at the given index.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 0xbL ^ 0x64948c1f3e191b0fL;
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringSafe.decode("",
                        (byte) 34, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (derivedKey << position * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])),
                    StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    public YamlConfig(InputStream stream, boolean normalize) {
        load(stream, normalize);
    }

    @Nullable
    public List<?> getList(String path, @Nullable List<?> def) {
        if (!isEnabled()) {
            return def;
        }
        List list = root.getList(path, def);
        return list == null ? def : list;
    }

    @Nonnull
    public List<?> getList(String path) {
        return getList(path, ListDefaults.defaultValues);
    }

    public Object get(@Nonnull String path) {
        return isEnabled() ? root.get(path) : null;
    }

    public boolean isSection(String path) {
        return isEnabled() && root.isSection(path) ? (sectionFlag & 1) != 0 : (noSectionFlag & 1) != 0;
    }

    public boolean contains(@Nonnull String path) {
        return isEnabled() && root.get(path) != null ? (presentFlag & 1) != 0 : (absentFlag & 1) != 0;
    }

    @Override
    @Nullable
    public List getList(Object path, @Nullable List def) {
        return getList((String) path, def);
    }

    @Override
    @Nullable
    public List getStringList(Object path, @Nullable List def) {
        return getStringList((String) path, def);
    }

    @Override
    @Nonnull
    public List getList(Object path) {
        return getList((String) path);
    }

    public Set<String> getKeys() {
        return getKeys(keysPath(keysIndex, keysKey));
    }

    public Set<String> getKeys(String path) {
        if (!isEnabled()) {
            return SetDefaults.defaultKeys;
        }
        Collection collection = path.isEmpty() ? root.getKeys() : root.getSection(path).getKeys();
        collection.removeIf((Predicate<String>) String::isEmpty);
        return new LinkedHashSet<>(collection);
    }

    @Nullable
    public List<String> getStringList(String path, @Nullable List<String> def) {
        if (!isEnabled()) {
            return def;
        }
        List list = root.getList(path, null);
        if (list == null) {
            return def;
        }
        return (List) list.stream().map(value -> value != null ? value.toString()
                : nullValueText(nullTextIndex, nullTextKey ^ nullTextKeyMask))
                .collect(Collectors.toList());
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String toStringStart(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(YamlConfig.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String toStringMiddle(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String toStringEnd(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String lineJoiner(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String replaceRegex(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String replaceWith(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String keysPath(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String nullValueText(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, one cell each.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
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
}
