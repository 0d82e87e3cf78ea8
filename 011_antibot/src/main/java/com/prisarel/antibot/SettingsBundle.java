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

public class SettingsBundle implements MessageSource, ConfigAccessor {

    private static int loadErrorTailIndex;
    private static int missingPathFlag;
    private static int loadErrorHeadIndex;
    private static int defaultLoad = (8192 >>> 13 | 8192 << -13) & ~0;
    private static int createErrorTailIndex;
    private static int saveWrittenResult;
    private static long loadErrorTailKey;
    private static long encryptKey;
    private static String[] encryptCache;
    private static int loadSucceededResult;
    private static int loadedFlag;
    private static int hasPathFlag;
    private static StorageProvider backend;
    private static int writeTextReload;
    private static String[] decryptCache;
    private static long toStringHeadKeyPart;
    private static int createErrorHeadIndexBits;
    private static long deleteWarningTailKeyMask;
    private static int encryptCacheSize;
    private static long toStringHeadKeyMask;
    private static int deleteWarningTailIndex;
    private static long toStringMiddleKeyPart;
    private static int saveErrorHeadIndex;
    private static long saveErrorHeadKey;
    private static long toStringMiddleKeyMask;
    private static int saveErrorTailIndexMask;
    private static int defaultDirectoryLoad = (8388608 >>> 215 | 8388608 << -215) & ~0;
    private static int saveErrorTailIndexBits;
    private static long deleteWarningTailKeyPart;
    private static int keptResult;
    private static int deleteFailedResult;
    private static long createErrorHeadKey;
    private static int writeTextDefaultReload;
    private static int decryptCacheSize;
    private static int deleteMissingResult;
    private static long saveErrorTailKey;
    private static int toStringMiddleIndex;
    private static int saveCreatedResult;
    private static int unloadedFlag;
    private static long loadErrorHeadKey;
    private static long createErrorTailKey;
    private static int saveFailedResult;
    private static int deleteSucceededResult;
    private static int copiedResult;
    private static int toStringClosingChar;
    private static int defaultFileLoad = Integer.reverse(Integer.MIN_VALUE);
    private static int createErrorHeadIndexMask;
    private static long deleteWarningHeadKey;
    private Object value;
    private static int loadFailedResult;
    private static int deleteWarningHeadIndex;
    private final File file;
    private static int toStringHeadIndex;

    static {
        createErrorHeadIndexBits = 0 >>> 134 | 0 << -134;
        createErrorHeadIndexMask = Integer.reverse(-1);
        createErrorHeadKey = Long.reverse(8485724640743117638L);
        createErrorTailIndex = Integer.reverse(Integer.MIN_VALUE);
        createErrorTailKey = Long.reverse(8485724640743117638L);
        saveCreatedResult = (16 >>> 100 | 16 << ~100 + 1) & ~0;
        saveWrittenResult = Integer.reverse(Integer.MIN_VALUE);
        saveErrorHeadIndex = Integer.reverse(1073741824);
        saveErrorHeadKey = Long.reverse(8485724640743117638L);
        saveErrorTailIndexBits = 12 >>> 162 | 12 << -162;
        saveErrorTailIndexMask = Integer.reverse(-1);
        saveErrorTailKey = Long.reverse(8485724640743117638L);
        saveFailedResult = 0 >>> 165 | 0 << -165;
        writeTextReload = Integer.reverse(0);
        writeTextDefaultReload = Integer.reverse(Integer.MIN_VALUE);
        copiedResult = 4096 >>> 12 | 4096 << -12;
        keptResult = (0 >>> 87 | 0 << ~87 + 1) & ~0;
        loadSucceededResult = Integer.reverse(Integer.MIN_VALUE);
        loadErrorHeadIndex = (1048576 >>> 82 | 1048576 << -82) & ~0;
        loadErrorHeadKey = Long.reverse(8485724640743117638L);
        loadErrorTailIndex = (5120 >>> 170 | 5120 << -170) & ~0;
        loadErrorTailKey = Long.reverse(8485724640743117638L);
        loadFailedResult = Integer.reverse(0);
        deleteMissingResult = 0 >>> 62 | 0 << ~62 + 1;
        deleteWarningHeadIndex = Integer.reverse(1610612736);
        deleteWarningHeadKey = Long.reverse(8485724640743117638L);
        deleteWarningTailIndex = 224 >>> 165 | 224 << ~165 + 1;
        deleteWarningTailKeyPart = Long.reverse(3009347493860594502L);
        deleteWarningTailKeyMask = Long.reverse(6629298651489370112L);
        deleteFailedResult = Integer.reverse(0);
        deleteSucceededResult = Integer.reverse(Integer.MIN_VALUE);
        loadedFlag = Integer.reverse(Integer.MIN_VALUE);
        unloadedFlag = Integer.reverse(0);
        hasPathFlag = Integer.reverse(Integer.MIN_VALUE);
        missingPathFlag = (0 >>> 210 | 0 << -210) & ~0;
        toStringHeadIndex = Integer.reverse(268435456);
        toStringHeadKeyPart = Long.reverse(3009347493860594502L);
        toStringHeadKeyMask = Long.reverse(6629298651489370112L);
        toStringMiddleIndex = Integer.reverse(-1879048192);
        toStringMiddleKeyPart = Long.reverse(3009347493860594502L);
        toStringMiddleKeyMask = Long.reverse(6629298651489370112L);
        toStringClosingChar = Integer.reverse(-1107296256);
        decryptCacheSize = (2621440 >>> 178 | 2621440 << -178) & ~0;
        encryptCacheSize = Integer.reverse(1342177280);
        decryptCache = new String[decryptCacheSize];
        encryptCache = new String[encryptCacheSize];
        initStrings();
    }

    // Fills the table of encrypted strings that are decrypted on demand.
    private static void initStrings() {
        try {
            encryptKey = 7118962442349757332L;
            long key = encryptKey ^ 0x55c962b440c36ad5L;
            final Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            final SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int stageCount = 1;
            for (int si = 0; si < stageCount; si++) {
                switch (si) {
                    case 0:
                        encryptCache[0] = SealedCatalog.open("", (byte) 11, 65);
                        encryptCache[1] = SealedDepot.unseal("", (byte) 11, 69);
                        encryptCache[2] = SealedReserve.open("", (byte) 11, 65);
                        encryptCache[3] = SealedRepository.fetch("", (byte) 11, 67);
                        encryptCache[4] = SealedStockpile.take("", (byte) 11, 68);
                        encryptCache[5] = SealedCellar.extract("", (byte) 11, 70);
                        encryptCache[6] = SealedHoard.open("", (byte) 11, 65);
                        encryptCache[7] = SealedTrove.read("", (byte) 11, 66);
                        encryptCache[8] = SealedLocker.unseal("", (byte) 11, 69);
                        encryptCache[9] = SealedVault.extract("", (byte) 11, 70);
                        break;
                    case 1:
                        encryptCache[0] = SealedChest.fetch("", (byte) 11, 67);
                        encryptCache[1] = SealedCrate.open("", (byte) 11, 65);
                        encryptCache[2] = SealedShelf.read("", (byte) 11, 66);
                        encryptCache[3] = SealedHoard.open("", (byte) 11, 65);
                        encryptCache[4] = SealedChest.unseal("", (byte) 11, 69);
                        encryptCache[5] = SealedBin.read("", (byte) 11, 66);
                        encryptCache[6] = SealedVault.unseal("", (byte) 11, 69);
                        encryptCache[7] = SealedDepot.unseal("", (byte) 11, 69);
                        encryptCache[8] = SealedCache.fetch("", (byte) 11, 67);
                        encryptCache[9] = SealedBin.open("", (byte) 11, 65);
                        break;
                    case 2:
                        encryptCache[0] = SealedCabinet.open("", (byte) 11, 65);
                        break;
                    case 4:
                        encryptCache[0] = SealedHoard.extract("", (byte) 11, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public SettingsBundle(String fileName) {
        this(fileName, defaultLoad != 0);
    }

    public synchronized boolean load() {
        boolean defaultReturnValue;
        if (file.exists()) {
            try {
                this.value = backend.loadFile(this.file);
                defaultReturnValue = loadSucceededResult != 0;
            } catch (final Exception ex) {
                defaultReturnValue = loadFailedResult != 0;
                ErrorLogger.error(loadErrorHead(loadErrorHeadIndex, loadErrorHeadKey) + this.file
                        + loadErrorTail(loadErrorTailIndex, loadErrorTailKey), ex);
            }
        } else {
            defaultReturnValue = loadFailedResult != 0;
        }
        return defaultReturnValue;
    }

    public String toString() {
        return toStringHead(toStringHeadIndex, toStringHeadKeyPart ^ toStringHeadKeyMask) + this.file
                + toStringMiddle(toStringMiddleIndex, toStringMiddleKeyPart ^ toStringMiddleKeyMask) + backend
                + (char) toStringClosingChar;
    }

    public Object get(@Nonnull final String path) {
        return this.isLoaded() ? backend.getObject(this.value, path) : null;
    }

    @Override
    public Object getRaw(@Nonnull final Object path) {
        return get((String) path);
    }

    public static void setBackend(final StorageProvider backend) {
        SettingsBundle.backend = backend;
    }

    public synchronized boolean deleteFile() {
        boolean defaultReturnValue;
        if (!this.file.exists()) {
            defaultReturnValue = deleteMissingResult != 0;
        } else if (!this.file.delete()) {
            ErrorLogger.warn(deleteWarningHead(deleteWarningHeadIndex, deleteWarningHeadKey) + this.file
                    + deleteWarningTail(deleteWarningTailIndex, deleteWarningTailKeyPart ^ deleteWarningTailKeyMask));
            defaultReturnValue = deleteFailedResult != 0;
        } else {
            this.value = null;
            defaultReturnValue = deleteSucceededResult != 0;
        }
        return defaultReturnValue;
    }

    public boolean isLoaded() {
        return this.value != null ? (loadedFlag & 1) != 0 : (unloadedFlag & 1) != 0;
    }

    public void put(final String path, final Object object) {
        if (!this.isLoaded()) {
            save();
        }
        if (this.isLoaded()) {
            backend.setValue(this.value, path, object);
        }
    }

    @Generated
    public File getFile() {
        return file;
    }

    public boolean has(@Nonnull final String path) {
        return this.hasKey(path);
    }

    @Override
    public boolean contains(@Nonnull final Object path) {
        return has((String) path);
    }

    public Set<String> getKeys(final String path) {
        return this.isLoaded() ? backend.getKeys(this.value, path) : new HashSet<>();
    }

    @Nonnull
    public List<String> getStrings(final String path) {
        return this.getStrings(path, WrappedList.emptyStrings);
    }

    public boolean hasKey(final String path) {
        return this.isLoaded() && backend.hasValue(this.value, path) ? (hasPathFlag & 1) != 0 : (missingPathFlag & 1) != 0;
    }

    @Nonnull
    public List<?> getDefaultList(final String path) {
        return this.getList(path, WrappedList.emptyList);
    }

    @Nullable
    public List<?> getList(final String path, @Nullable final List<?> defaultReturnValue) {
        if (isLoaded()) {
            final List list = backend.getList(value, path, defaultReturnValue);
            return list == null ? defaultReturnValue : list;
        }
        return defaultReturnValue;
    }

    public void remove(final String path) {
        if (!this.isLoaded()) {
            save();
        }
        if (this.isLoaded()) {
            backend.notifyChanged(this.value, path);
        }
    }

    @Override
    @Nonnull
    public List getStringList(final Object path) {
        return getStrings((String) path);
    }

    @Override
    @Nullable
    public List getStringList(final Object path, @Nullable final List defaultReturnValue) {
        return getStrings((String) path, defaultReturnValue);
    }

    public SettingsBundle(final String fileName, final boolean load) {
        this(new File(backend.getFile(), fileName), load);
    }

    public SettingsBundle(final String fileName, final File file) {
        this(fileName, file, defaultDirectoryLoad != 0);
    }

    public SettingsBundle(final String fileName, final File file, final boolean load) {
        this(new File(file, fileName), load);
    }

    @Nullable
    public List<String> getStrings(final String path, @Nullable final List<String> defaultReturnValue) {
        if (isLoaded()) {
            final List list = backend.getStringList(value, path, defaultReturnValue);
            return list == null ? defaultReturnValue : list;
        }
        return defaultReturnValue;
    }

    public synchronized boolean exists() {
        return this.file.exists();
    }

    public synchronized boolean save() {
        boolean defaultReturnValue;
        try {
            if (this.value == null) {
                if (!FileUtils.createFile(this.file)) {
                    throw new IOException(createErrorHead(createErrorHeadIndexBits & createErrorHeadIndexMask, createErrorHeadKey)
                            + this.file + createErrorTail(createErrorTailIndex, createErrorTailKey));
                }
                load();
                defaultReturnValue = saveCreatedResult != 0;
            } else {
                backend.saveFile(this.value, this.file);
                defaultReturnValue = saveWrittenResult != 0;
            }
        } catch (final IOException ex) {
            ErrorLogger.error(saveErrorHead(saveErrorHeadIndex, saveErrorHeadKey) + this.file
                    + saveErrorTail(saveErrorTailIndexBits & saveErrorTailIndexMask, saveErrorTailKey), ex);
            defaultReturnValue = saveFailedResult != 0;
        }
        return defaultReturnValue;
    }

    @Override
    @Nonnull
    public List getList(final Object path) {
        return this.getDefaultList((String) path);
    }

    @Override
    @Nullable
    public List getList(final Object path, @Nullable final List defaultReturnValue) {
        return this.getList((String) path, defaultReturnValue);
    }

    public synchronized boolean writeText(final String resourceName) {
        return this.writeFile(resourceName, writeTextReload != 0);
    }

    public synchronized boolean writeTextDefault(final String resourceName) {
        return this.writeFile(resourceName, writeTextDefaultReload != 0);
    }

    private synchronized boolean writeFile(final String resourceName, final boolean defaultReverse) {
        final boolean exists = file.exists();
        if (!exists) {
            deleteFile();
            try {
                FileUtils.extractResource(resourceName, this.file);
            } catch (final IOException ex) {
                throw new RuntimeException(ex);
            }
        }
        if (defaultReverse) {
            load();
        }
        return !exists ? (copiedResult & 1) != 0 : (keptResult & 1) != 0;
    }

    @Override
    public <T> T getValue() {
        return this.isLoaded() ? (T) this.value : null;
    }

    public SettingsBundle(final File file) {
        this(file, defaultFileLoad != 0);
    }

    public SettingsBundle(final File file, final boolean load) {
        this.file = file;
        if (load) {
            this.load();
        }
    }

    private static Object BSM(final MethodHandles.Lookup lookup, final String methodName, final MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(SettingsBundle.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(SealedVault.extract("", (byte) 58, 70),
                            SettingsBundle.class.getClassLoader()))
                    .asType(methodType));
        } catch (final Exception cause) {
            throw new RuntimeException(SealedLedger.unseal("", (byte) 58, 69) + methodName
                    + SealedRegistry.unseal("", (byte) 58, 69) + methodType.toString(), cause);
        }
    }

    // Decrypts and caches one entry of the encrypted string table; linked by name from BSM.
    private static String a(final int n, final long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 0x3aL ^ 0x55c962b440c36ad5L;
        if (decryptCache[n] == null) {
            final Cipher strCipher;
            final SecretKeyFactory strKeyFactory;
            try {
                strCipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                strKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (final Exception ex) {
                throw new RuntimeException(SealedArchive.read("", (byte) 113, 66));
            }
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            strCipher.init(Cipher.DECRYPT_MODE,
                    strKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptCache[n] = new String(strCipher.doFinal(Base64.getDecoder().decode(encryptCache[n])),
                    StandardCharsets.UTF_8);
        }
        return decryptCache[n];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Caches linked call sites and linkage errors per slot.
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(11);
        final LinkageError error;
        final Object value;

        CallSiteCache(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            final Object result;
            try {
                result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (final Error error) {
                throw error;
            } catch (final Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
            return result;
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            final Object result;
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                result = MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error error) {
                throw error;
            } catch (final Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
            return result;
        }

        static LinkageError failure(final ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache cached = CallSiteCache.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(SettingsBundle.class, "", bootstrapType()),
                        null);
            } catch (final ReflectiveOperationException cause) {
                cached = CallSiteCache.keep(1, null, CallSiteCache.failure(cause));
            } catch (final LinkageError cause) {
                cached = CallSiteCache.keep(1, null, cause);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] {
                MethodHandles.Lookup.class, String.class, MethodType.class
        });
    }

    private static MethodType decodeSiteType() {
        return MethodType.methodType(String.class, new Class<?>[] {
                int.class, long.class
        });
    }

    private static String linkedDecode(final int cell, final int index, final long key) {
        CallSiteCache cached = CallSiteCache.cells.get(cell);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(cell,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (final LinkageError error) {
                cached = CallSiteCache.keep(cell, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (final Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String deleteWarningHead(final int index, final long key) {
        return linkedDecode(0, index, key);
    }

    private static String deleteWarningTail(final int index, final long key) {
        return linkedDecode(2, index, key);
    }

    private static String createErrorHead(final int index, final long key) {
        return linkedDecode(3, index, key);
    }

    private static String createErrorTail(final int index, final long key) {
        return linkedDecode(4, index, key);
    }

    private static String saveErrorHead(final int index, final long key) {
        return linkedDecode(5, index, key);
    }

    private static String saveErrorTail(final int index, final long key) {
        return linkedDecode(6, index, key);
    }

    private static String loadErrorHead(final int index, final long key) {
        return linkedDecode(7, index, key);
    }

    private static String loadErrorTail(final int index, final long key) {
        return linkedDecode(8, index, key);
    }

    private static String toStringHead(final int index, final long key) {
        return linkedDecode(9, index, key);
    }

    private static String toStringMiddle(final int index, final long key) {
        return linkedDecode(10, index, key);
    }

}
