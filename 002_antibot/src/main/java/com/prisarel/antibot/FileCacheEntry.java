package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class FileCacheEntry implements ValueProvider,
        ValueReader {

    private static DataStore backend;

    public static void setBackend(DataStore backend1) {
        backend = backend1;
    }

    private final File file;
    private Object value;

    public FileCacheEntry(String path, boolean load) {
        this(new File(backend.getFile(), path), load);
    }

    public FileCacheEntry(String path, File configFile, boolean load) {
        this(new File(configFile, path), load);
    }

    public FileCacheEntry(String path) {
        this(path, loadByPath);
    }

    public FileCacheEntry(File file, boolean loadNow) {
        this.file = file;
        if (loadNow) {
            this.reload();
        }
    }

    public FileCacheEntry(String path, File configFile) {
        this(path, configFile, loadByParent);
    }

    public FileCacheEntry(File file) {
        this(file, loadByFile);
    }

    @Override
    @Nonnull
    public List getListValue(Object path) {
        return getList((String) path);
    }

    @Override
    public <T> T get2() {
        return isLoaded() ? (T) value : null;
    }

    @Override
    public Object getRaw(@Nonnull Object location) {
        return getObject((String) location);
    }

    @Override
    public boolean isKeyPresent(@Nonnull Object location) {
        return hasPath((String) location);
    }

    public Set<String> getKeySet(String location) {
        return isLoaded() ? backend.readKeys(value, location) : new HashSet<>();
    }

    @Override
@Nullable public List getListOr(Object path, @Nullable List defaultValue) {
        return getListOrDefault((String) path, defaultValue);
    }

    @Override
    @Nullable
    public List getStringListOr(Object path, @Nullable List defaultValue) {
        return getStringListOrDefault((String) path, defaultValue);
    }

    public synchronized boolean load() {
        try {
            if (this.value == null) {
                if (!FileUtils.createIfAbsent(this.file)) {
                    throw new IOException(linkedString2(0, Long.reverse(-3679960617152220171L)) + this.file
                            + linkedString3(1, Long.reverse(-3679960617152220171L)));
                }
                this.reload();
                return createdOk;
            } else {
                backend.save2(this.value, this.file);
                return loadedOk;
            }
        } catch (IOException e) {
            Logger2.log(linkedString4(2, Long.reverse(-3679960617152220171L)) + this.file
                    + linkedString5(3, Long.reverse(-8868107387883031563L) ^ Long.reverse(5188146770730811392L)), e,
                    new Object[0]);
        }

        return loadFailed;
    }

    public synchronized boolean reload() {
        if (this.file.exists()) {
            try {
                this.value = backend.load2(this.file);
                return reloadOk;
            } catch (Exception e) {
                Logger2.log(linkedString6(4, Long.reverse(-8868107387883031563L) ^ Long.reverse(5188146770730811392L))
                        + this.file + linkedString7(5, Long.reverse(-3679960617152220171L)), e, new Object[0]);
            }
        }
        return reloadFailed;
    }


    public synchronized boolean delete() {
        if (!this.file.exists()) {
            return deleteMissing;
        }

        if (!this.file.delete()) {
            Logger2.logMessage(linkedString8(6, Long.reverse(-3679960617152220171L)) + this.file
                    + linkedString9(7, Long.reverse(-8868107387883031563L) ^ Long.reverse(5188146770730811392L)),
                    new Object[0]);
            return deleteFailed;
        }

        this.value = null;
        return deleteOk;
    }

    public boolean isLoaded() {
        return value != null ? isLoadedFlag : isNotLoadedFlag;
    }

    public boolean containsKey(String location) {
        return isLoaded() && backend.hasKey(value, location) ? hasKeyTrue : hasKeyFalse;
    }

    public boolean hasPath(@Nonnull String location) {
        return containsKey(location);
    }

    public Object getObject(@Nonnull String location) {
        return isLoaded() ? backend.readValue(value, location) : null;
    }

    public synchronized boolean saveDefault(String path) {
        return createAndLoad(path, shouldLoadDefaultNow);
    }

    public synchronized boolean saveContents(String path) {
        return createAndLoad(path, shouldLoadContentsNow);
    }

    public void putValue(String location, Object value) {
        if (!this.isLoaded()) {
            this.load();
        }

        if (this.isLoaded()) {
            backend.writeValue(this.value, location, value);
        }
    }

    public void removeKey(String location) {
        if (!this.isLoaded()) {
            this.load();
        }

        if (this.isLoaded()) {
            backend.onLoaded(this.value, location);
        }
    }

@Nullable public List<?> getListOrDefault(String location, @Nullable List<?> dv) {
        if (this.isLoaded()) {
            List<?> value = backend.readList(this.value, location, dv);
            return value != null ? value : dv;
        }
        return dv;
    }

    @Override
    @Nonnull
    public List getStringList(Object o) {
        return getStringList((String) o);
    }


    @Nonnull
    public List<String> getStringList(String location) {
        return getStringListOrDefault(location, ReadOnlyList.EMPTY_STRINGS);
    }

    @Nullable
    public List<String> getStringListOrDefault(String location, @Nullable List<String> dv) {
        if (this.isLoaded()) {
            List<String> value = backend.readStrings(this.value, location, dv);
            return value != null ? value : dv;
        }
        return dv;
    }

    @Nonnull
    public List<?> getList(String location) {
        return getListOrDefault(location, ReadOnlyList.EMPTY);
    }

    private synchronized boolean createAndLoad(String path, boolean load) {
        boolean exists = this.file.exists();
        if (!exists) {
            this.delete();

            try {
                FileUtils.extractResource(path, this.file);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        if (load) {
            this.reload();
        }

        return !exists ? createACCDefaultReturnValue : acccDefaultReturnValue;
    }

    public synchronized boolean exists() {
        return this.file.exists();
    }

    @Generated
    public File getFile() {
        return this.file;
    }

    @Override
    public String toString() {
        return linkedString0(8, Long.reverse(-3679960617152220171L)) + this.file
                + linkedString1(9, Long.reverse(-3679960617152220171L)) + this.value + '}';
    }

    private static final boolean loadByPath = true;

    private static final boolean loadByParent = true;

    private static final boolean loadByFile = true;

    private static final boolean shouldLoadDefaultNow = true;

    private static final boolean createACCDefaultReturnValue = true;

    private static final boolean acccDefaultReturnValue = false;

    private static final boolean shouldLoadContentsNow = false;

    private static final boolean createdOk = true;

    private static final boolean loadedOk = true;

    private static final boolean loadFailed = false;

    private static final boolean reloadOk = true;

    private static final boolean reloadFailed = false;

    private static final boolean deleteMissing = false;

    private static final boolean deleteFailed = false;

    private static final boolean deleteOk = true;

    private static final boolean isLoadedFlag = true;

    private static final boolean isNotLoadedFlag = false;

    private static final boolean hasKeyTrue = true;

    private static final boolean hasKeyFalse = false;

    private static long keySeed;
    // plain texts, filled lazily by a(int, long)
    private static String[] decrypted = new String[10];
    // Base64 cipher texts, indexed like decrypted
    private static String[] encrypted = new String[10];

    static {
        initStrings();
    }

    private static void initStrings() {
        try {
            keySeed = -5778280194756020447L;
            long key = keySeed ^ 0x150a1ae2c91033d5L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encrypted[0] = StringCipher.restore("",
                                (byte) 17, 69);
                        encrypted[1] = TextCipher.unscramble("",
                                (byte) 17, 67);
                        encrypted[2] = CharCipher.unmask("",
                                (byte) 17, 68);
                        encrypted[3] = ByteCipher.decrypt("",
                                (byte) 17, 66);
                        encrypted[4] = SymbolCipher.restore("",
                                (byte) 17, 69);
                        encrypted[5] = TokenCipher.unscramble("",
                                (byte) 17, 67);
                        encrypted[6] = GlyphCipher.decrypt("",
                                (byte) 17, 66);
                        encrypted[7] = ByteCipher.decrypt("",
                                (byte) 17, 66);
                        encrypted[8] = LiteralCipher.restore("",
                                (byte) 17, 69);
                        encrypted[9] = WordCipher.decode("",
                                (byte) 17, 65);
                        break;
                    case 1:
                        encrypted[0] = CharCipher.decode("",
                                (byte) 17, 65);
                        encrypted[1] = PhraseCipher.reveal("",
                                (byte) 17, 70);
                        encrypted[2] = MessageCipher.decrypt("",
                                (byte) 17, 66);
                        encrypted[3] = LabelCipher.unmask("",
                                (byte) 17, 68);
                        encrypted[4] = NameCipher.decrypt("",
                                (byte) 17, 66);
                        encrypted[5] = TokenCipher.unmask("",
                                (byte) 17, 68);
                        encrypted[6] = LetterCipher.unscramble("",
                                (byte) 17, 67);
                        encrypted[7] = LineCipher.unscramble("",
                                (byte) 17, 67);
                        encrypted[8] = LiteralCipher.decrypt("",
                                (byte) 17, 66);
                        encrypted[9] = SignCipher.decrypt("",
                                (byte) 17, 66);
                        break;
                    case 2:
                        encrypted[0] = ConstantCipher.reveal("",
                                (byte) 17, 70);
                        break;
                    case 4:
                        encrypted[0] = MessageCipher.restore("",
                                (byte) 17, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // bootstrap of the string call sites, links them to a(int, long)
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(FileCacheEntry.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringCipher.unscramble("",
                    (byte) 90, 67), FileCacheEntry.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(TokenCipher.restore("",
                    (byte) 90, 69) + name + MessageCipher.unmask("", (byte) 90, 68)
                    + type.toString(), e);
        }
    }

    // looked up by name from bootstrap; decrypts and caches the string at the given index
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x12L ^ 0x150a1ae2c91033d5L;
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ValueCipher.decrypt("",
                        (byte) 3, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])),
                    StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String linkedString0(int index, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(FileCacheEntry.class, "", bootstrapType()), null);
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

    private static String linkedString1(int index, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedString2(int index, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedString3(int index, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedString4(int index, long seed) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedString5(int index, long seed) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedString6(int index, long seed) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedString7(int index, long seed) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedString8(int index, long seed) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedString9(int index, long seed) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // caches each linked call site, or the error raised while linking it
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(11);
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
