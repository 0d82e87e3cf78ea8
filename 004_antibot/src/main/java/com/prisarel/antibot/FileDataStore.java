/*
 * Keeps one loaded configuration object per file and reads, changes and saves keys in it through a
 * single static ConfigAccessor, which does the parsing, lookup and writing. Each instance owns one
 * File and the object its last successful load returned; a null object means not loaded, and put
 * and remove first call flush, which creates and loads the file in that case. Boolean results and
 * several defaults come from static ints set during class initialization. The text of log messages
 * and toString is fetched by index from a string table that the static block fills and a Cipher
 * keyed through DESKeySpec turns into text on first use. setStorageAdapter must run before any
 * constructor that resolves a path against the adapter's data folder and before any file is
 * loaded.
 */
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

import lombok.Getter;

/**
 * The Object-keyed interface methods cast the key to String, so a key of any other type throws
 * ClassCastException.
 */
public class FileDataStore implements ValueSupplier, TypedValueStore {

    /**
     * The one file that exists, loadFromFile, flush, deleteFile and writeFile act on; it is fixed
     * at construction.
     */
    @Getter private final File file;
    /**
     * Set only by a load that returns without throwing, and cleared only by a successful
     * deleteFile; the synchronized file methods and the unsynchronized read methods all read it.
     */
    private Object loadedValue;

    /**
     * Resolves path against the adapter's data folder. loadOnCreate is 1: both shift distances
     * reduce to 128 mod 32 = 0, so 1 | 1 = 1, and the file is loaded at once.
     */
    public FileDataStore(String path) {
        this(path, loadOnCreate != 0);
    }

    /**
     * defaultFileFlag rotates 2^25 right by 185 mod 32 = 25, which gives 1, so the file under
     * directory is loaded immediately.
     */
    public FileDataStore(String path, File directory) {
        this(path, directory, defaultFileFlag != 0);
    }

    /**
     * Path is taken relative to the given directory instead of the adapter's data folder.
     */
    public FileDataStore(String path, File directory, boolean loadFile) {
        this(new File(directory, path), loadFile);
    }

    /**
     * Checks the disk on each call, so it can be true before anything is loaded, or false after
     * the file was removed elsewhere.
     */
    public synchronized boolean exists() {
        return file.exists();
    }

    /**
     * existsTrueFlag works out to 1 and hasFlag to 0, so this is true exactly when loadedValue is
     * non-null; it does not check whether the file is still on disk.
     */
    public boolean isLoaded() {
        return loadedValue != null ? (existsTrueFlag & 1) != 0 : (hasFlag & 1) != 0;
    }

    /**
     * Hands out the loaded object itself, cast to the caller's type, or null when nothing is
     * loaded; the cast is unchecked, so a wrong T fails only where the caller uses the result.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T isEnabled2() {
        return (T) (isLoaded() ? loadedValue : null);
    }

    @Override
    public boolean isEnabled2Flag(@Nonnull Object key) {
        return contains((String) key);
    }

    public boolean contains(@Nonnull String key) {
        return containsEntry(key);
    }

    /**
     * Returns a new empty HashSet when nothing is loaded, so callers can iterate without a null
     * check; otherwise the adapter's result is returned as it is.
     */
    public Set<String> getKeys(String key) {
        return isLoaded() ? storageAdapter.getKeys(loadedValue, key) : new HashSet<>();
    }

    /**
     * Changes only the in-memory object; nothing reaches disk until flush runs while loaded. When
     * nothing is loaded, flush creates and loads the file, and the second isLoaded check skips the
     * write if that load failed, so the value is not stored.
     */
    public void put(String key, Object value) {
        if (!isLoaded()) {
            flush();
        }
        if (isLoaded()) {
            storageAdapter.set(loadedValue, key, value);
        }
    }

    /**
     * Same pattern as put: try to create and load first, then remove only if a load succeeded; the
     * change stays in memory until flush.
     */
    public void remove(String key) {
        if (!isLoaded()) {
            flush();
        }
        if (isLoaded()) {
            storageAdapter.remove(loadedValue, key);
        }
    }

    /**
     * Unlike put and remove, this never triggers a load; it gives null whenever nothing is loaded.
     */
    public Object get4(@Nonnull String key) {
        return isLoaded() ? storageAdapter.get(loadedValue, key) : null;
    }

    @Override
    public Object getValue(@Nonnull Object key) {
        return get4((String) key);
    }

    /**
     * Falls back to ListWrapper.emptyList when nothing is loaded or the adapter yields null.
     */
    @Nonnull
    public List<?> getListOrDefault(String key) {
        return getList(key, ListWrapper.emptyList);
    }

    @Override
    @Nonnull
    public List getListOf(Object key) {
        return getListOrDefault((String) key);
    }

    /**
     * String-list variant of getListOrDefault, with ListWrapper.emptyStrings as the fallback.
     */
    @Nonnull
    public List<String> getStringList(String key) {
        return readList(key, ListWrapper.emptyStrings);
    }

    @Override
    @Nonnull
    public List getStringListOf(Object key) {
        return getStringList((String) key);
    }

    /**
     * The default is passed to the adapter and is also returned if the adapter yields null, so a
     * null default gives null both when nothing is loaded and when the lookup yields nothing.
     */
    @Nullable
    public List<?> getList(String key, @Nullable List<?> defaultValue) {
        if (isLoaded()) {
            List readValue = storageAdapter.getList(loadedValue, key, defaultValue);
            return readValue == null ? defaultValue : readValue;
        } else {
            return defaultValue;
        }
    }

    @Override
    @Nullable
    public List getListOf(Object key, @Nullable List defaultValue) {
        return getList((String) key, defaultValue);
    }

    /**
     * The adapter's raw List is returned as List<String> without a check, so its elements are
     * whatever the adapter produced.
     */
    @Nullable
    public List<String> readList(String key, @Nullable List<String> defaultValue) {
        if (isLoaded()) {
            List readValue = storageAdapter.getStringList(loadedValue, key, defaultValue);
            return readValue == null ? defaultValue : readValue;
        } else {
            return defaultValue;
        }
    }

    @Override
    @Nullable
    public List getStringListOf(Object key, @Nullable List defaultValue) {
        return readList((String) key, defaultValue);
    }

    /**
     * defaultLoadFlag is 0, so this only extracts the named resource when the file is missing and
     * does not load it; the result is true only when the resource was extracted.
     */
    public synchronized boolean load(String resourceName) {
        return writeFile(resourceName, defaultLoadFlag != 0);
    }

    /**
     * Replaces loadedValue only when the adapter's load returns. On an exception the old value is
     * kept, the error is logged with the file path, and the result is false (loadFailResult is 0).
     * A missing file also gives false and leaves loadedValue alone.
     */
    public synchronized boolean loadFromFile() {
        if (file.exists()) {
            try {
                loadedValue = storageAdapter.load(file);
                return loadResult != 0;
            } catch (Exception e) {
                // Message halves come from table slots 4 and 5; each index is masked with -1,
                // which leaves it unchanged.
                ConsoleLogger.error(resolveString0(loadErrorPrefixIndex & loadErrorPrefixMask, loadErrorPrefixKey) + file + resolveString1(loadErrorSuffixIndex & loadErrorSuffixMask, loadErrorSuffixKey), e);
            }
        }
        return loadFailResult != 0;
    }

    /**
     * defaultSaveFlag rotates 2^27 right by 219 mod 32 = 27, which gives 1, so this extracts the
     * resource if the file is missing and then loads the file; writing loadedValue to disk is done
     * by flush.
     */
    public synchronized boolean save(String resourceName) {
        return writeFile(resourceName, FileDataStore.defaultSaveFlag != 0);
    }

    /**
     * Returns false when the file is already missing, leaving loadedValue as it is, or when the
     * delete fails; only a real delete clears loadedValue and returns true.
     */
    public synchronized boolean deleteFile() {
        if (!file.exists()) {
            return deleteMissingResult != 0;
        }
        if (!file.delete()) {
            // Warning text comes from table slots 6 and 7.
            ConsoleLogger.warn(resolveString2(deleteErrorPrefixIndex & deleteErrorPrefixMask, deleteErrorPrefixKey) + file + resolveString3(deleteErrorSuffixIndex & deleteErrorSuffixMask, deleteErrorSuffixKey));
            return deleteFailResult != 0;
        }
        loadedValue = null;
        return deletedResult != 0;
    }

    /**
     * There are two paths. With nothing loaded, it creates the file if needed and loads it,
     * returning true even if that load fails. With a value loaded, it writes that value through
     * the adapter. An IOException on either path is logged and turns into false instead of
     * propagating.
     */
    public synchronized boolean flush() {
        try {
            if (loadedValue == null) {
                if (!FileUtils.touchFile(file)) {
                    // A false result from touchFile becomes an IOException with text from slots 0
                    // and 1, so the catch below logs it like any other write failure.
                    throw new IOException(resolveString4(createErrorPrefixIndex, createErrorPrefixKeyHigh ^ createErrorPrefixKeyLow) + file + resolveString5(createErrorSuffixIndex & createErrorSuffixMask, createErrorSuffixKey));
                }
                loadFromFile();
                return (createdResult != 0);
            }
            storageAdapter.save(loadedValue, file);
            return saveResult != 0;
        } catch (IOException e) {
            // Logged with slots 2 and 3. saveErrorSuffixIndex is 0x80000001 rotated left by one
            // bit: 1 | 2 = 3.
            ConsoleLogger.error(resolveString6(saveErrorPrefixIndex, saveErrorPrefixKey) + file + resolveString7(saveErrorSuffixIndex, saveErrorSuffixKeyHigh ^ saveErrorSuffixKeyLow), e);
        }
        return failureResult != 0;
    }

    /**
     * defaultCopyFlag rotates 2^24 right by 248 mod 32 = 24, which gives 1, so a file passed
     * directly is loaded at once.
     */
    public FileDataStore(File file) {
        this(file, defaultCopyFlag != 0);
    }

    /**
     * Every other constructor ends here. A failed load is only logged, so a new instance can still
     * be unloaded.
     */
    public FileDataStore(File file, boolean loadFile) {
        this.file = file;
        if (loadFile) {
            loadFromFile();
        }
    }

    /**
     * Reads the static storageAdapter, so setStorageAdapter must already have run; otherwise
     * getDataFolder is called on null and throws NullPointerException.
     */
    public FileDataStore(String path, boolean loadFile) {
        this(new File(storageAdapter.getDataFolder(), path), loadFile);
    }

    /**
     * True only when something is loaded and the adapter reports the key. containsTrueFlag is
     * Integer.reverse(MIN_VALUE), which is 1, and containsFalseFlag is 0.
     */
    public boolean containsEntry(String key) {
        return isLoaded() && storageAdapter.contains(loadedValue, key) ? (containsTrueFlag & 1) != 0 : (containsFalseFlag & 1) != 0;
    }

    /**
     * All instances share one adapter, so replacing it changes how already loaded objects are read
     * and saved afterwards.
     */
    public static void setStorageAdapter(ConfigAccessor storageAdapter) {
        FileDataStore.storageAdapter = storageAdapter;
    }

    @Override
    public String toString() {
        // Prefix from slot 8 and suffix from slot 9, then the adapter's own toString and one char
        // built from toStringCharCode. For example, toStringPrefixIndex rotates 1 right by 253 mod
        // 32 = 29, which moves the bit to position 3 and gives 8.
        return resolveString8(toStringPrefixIndex, toStringPrefixKeyHigh ^ toStringPrefixKeyLow) + file + resolveString9(toStringSuffixIndex & toStringSuffixMask, toStringSuffixKey) + storageAdapter + (char) toStringCharCode;
    }

    /**
     * Copies resourceName to the file only when the file is missing, optionally loads, and reports
     * whether a copy happened; an existing file is left untouched.
     */
    private synchronized boolean writeFile(String resourceName, boolean load) {
        boolean exists = file.exists();
        if (!exists) {
            // This runs only while the file is missing, so deleteFile returns false at once and
            // leaves loadedValue as it is.
            deleteFile();
            try {
                FileUtils.extractResource(resourceName, file);
            } catch (IOException e) {
                // An extraction failure is rethrown unchecked, whereas load and save failures are
                // only logged.
                throw new RuntimeException(e);
            }
        }
        if (load) {
            loadFromFile();
        }
        // existsFalseFlag is 0 and createdFlag is 1, so the result is true only when the resource
        // was just extracted.
        return exists ? (existsFalseFlag & 1) != 0 : (createdFlag & 1) != 0;
    }

    /**
     * These static ints serve as booleans or table indexes. Each x >>> n | x << -n form rotates x
     * right by n, because Java uses only the low five bits of an int shift distance.
     */
    private static int loadOnCreate = (1 >>> 128 | 1 << ~128 + 1) & ~0;
    private static int defaultFileFlag = 33554432 >>> 185 | 33554432 << -185;
    private static int defaultLoadFlag;
    private static int loadResult;
    private static int defaultSaveFlag;
    private static int saveResult;
    private static int defaultCopyFlag;
    private static int loadFailResult;
    private static int existsTrueFlag;
    private static int hasFlag;
    private static int containsTrueFlag;
    private static int containsFalseFlag;
    /**
     * Left null until setStorageAdapter runs; no static initializer assigns it.
     */
    private static ConfigAccessor storageAdapter;
    private static int createdFlag;
    private static int existsFalseFlag;
    private static int failureResult;
    private static int deleteMissingResult;
    private static int deleteFailResult;
    private static int deletedResult;
    private static int createdResult;
    private static int toStringCharCode;
    /**
     * Both work out to 10, since Integer.reverse of 0x50000000 sets bits 1 and 3. That gives one
     * slot for each message part indexed 0 to 9.
     */
    private static int stringTableLength;
    private static int stringTableSize;
    /**
     * Filled lazily by a, one entry per index; null means that index has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 text per index, filled by initStrings during class initialization.
     */
    private static String[] encryptedStrings;
    private static long decryptKey;
    /**
     * Each message part uses an index, an optional int mask, and either a long key or two longs
     * XORed together; every mask here is -1, so index & mask equals index.
     */
    private static int loadErrorPrefixIndex;
    private static int loadErrorPrefixMask;
    private static long loadErrorPrefixKey;
    private static int loadErrorSuffixIndex;
    private static int loadErrorSuffixMask;
    private static long loadErrorSuffixKey;
    private static int deleteErrorPrefixIndex;
    private static int deleteErrorPrefixMask;
    private static long deleteErrorPrefixKey;
    private static int deleteErrorSuffixIndex;
    private static int deleteErrorSuffixMask;
    private static long deleteErrorSuffixKey;
    private static int createErrorPrefixIndex;
    private static long createErrorPrefixKeyHigh;
    private static long createErrorPrefixKeyLow;
    private static int createErrorSuffixIndex;
    private static int createErrorSuffixMask;
    private static long createErrorSuffixKey;
    private static int saveErrorPrefixIndex;
    private static long saveErrorPrefixKey;
    private static int saveErrorSuffixIndex;
    private static long saveErrorSuffixKeyHigh;
    private static long saveErrorSuffixKeyLow;
    private static int toStringPrefixIndex;
    private static long toStringPrefixKeyHigh;
    private static long toStringPrefixKeyLow;
    private static int toStringSuffixIndex;
    private static int toStringSuffixMask;
    private static long toStringSuffixKey;

    static {
        // loadOnCreate and defaultFileFlag are set at their declarations, which run before this
        // block.
        defaultCopyFlag = 16777216 >>> 248 | 16777216 << ~248 + 1;
        createErrorPrefixIndex = 0 >>> 220 | 0 << -220;
        createErrorPrefixKeyHigh = Long.reverse(434258648289937856L);
        createErrorPrefixKeyLow = Long.reverse(3170534137668829184L);
        createErrorSuffixIndex = (67108864 >>> 218 | 67108864 << -218) & ~0;
        createErrorSuffixMask = Integer.reverse(-1);
        createErrorSuffixKey = Long.reverse(3028332033655343552L);
        createdResult = 536870912 >>> 221 | 536870912 << -221;
        saveResult = Integer.reverse(Integer.MIN_VALUE);
        saveErrorPrefixIndex = (131072 >>> 80 | 131072 << -80) & ~0;
        saveErrorPrefixKey = Long.reverse(3028332033655343552L);
        saveErrorSuffixIndex = -2147483647 >>> 31 | -2147483647 << ~31 + 1;
        saveErrorSuffixKeyHigh = Long.reverse(434258648289937856L);
        saveErrorSuffixKeyLow = Long.reverse(3170534137668829184L);
        failureResult = Integer.reverse(0);
        defaultLoadFlag = Integer.reverse(0);
        defaultSaveFlag = (134217728 >>> 219 | 134217728 << ~219 + 1) & ~0;
        createdFlag = Integer.reverse(Integer.MIN_VALUE);
        existsFalseFlag = (0 >>> 202 | 0 << -202) & ~0;
        loadResult = 2097152 >>> 117 | 2097152 << ~117 + 1;
        // 16384 is 2^14; rotating it right by 76 mod 32 = 12 leaves 2^2, so loadErrorPrefixIndex
        // is 4.
        loadErrorPrefixIndex = (16384 >>> 76 | 16384 << -76) & ~0;
        loadErrorPrefixMask = -1 >>> 16 | -1 << -16;
        loadErrorPrefixKey = Long.reverse(3028332033655343552L);
        loadErrorSuffixIndex = Integer.reverse(-1610612736);
        loadErrorSuffixMask = Integer.reverse(-1);
        loadErrorSuffixKey = Long.reverse(3028332033655343552L);
        loadFailResult = (0 >>> 127 | 0 << -127) & ~0;
        deleteMissingResult = (0 >>> 115 | 0 << ~115 + 1) & ~0;
        // 100663296 is 0x06000000; rotating it right by 88 mod 32 = 24 leaves 6, the slot of the
        // delete warning's prefix.
        deleteErrorPrefixIndex = 100663296 >>> 88 | 100663296 << ~88 + 1;
        deleteErrorPrefixMask = -1 >>> 61 | -1 << -61;
        deleteErrorPrefixKey = Long.reverse(3028332033655343552L);
        // Integer.reverse of 0xE0000000 moves bits 31, 30 and 29 to 0, 1 and 2, giving 7.
        deleteErrorSuffixIndex = Integer.reverse(-536870912);
        deleteErrorSuffixMask = -1 >>> 176 | -1 << -176;
        deleteErrorSuffixKey = Long.reverse(3028332033655343552L);
        deleteFailResult = Integer.reverse(0);
        deletedResult = Integer.reverse(Integer.MIN_VALUE);
        existsTrueFlag = 33554432 >>> 185 | 33554432 << ~185 + 1;
        hasFlag = (0 >>> 244 | 0 << -244) & ~0;
        containsTrueFlag = Integer.reverse(Integer.MIN_VALUE);
        containsFalseFlag = Integer.reverse(0);
        toStringPrefixIndex = (1 >>> 253 | 1 << ~253 + 1) & ~0;
        toStringPrefixKeyHigh = Long.reverse(434258648289937856L);
        toStringPrefixKeyLow = Long.reverse(3170534137668829184L);
        toStringSuffixIndex = Integer.reverse(-1879048192);
        toStringSuffixMask = (-1 >>> 205 | -1 << ~205 + 1) & ~0;
        toStringSuffixKey = Long.reverse(3028332033655343552L);
        toStringCharCode = Integer.reverse(-1107296256);
        stringTableLength = Integer.reverse(1342177280);
        stringTableSize = Integer.reverse(1342177280);
        // The arrays are sized here so the lengths computed just above are used.
        decryptedStrings = new String[stringTableLength];
        encryptedStrings = new String[stringTableSize];
        // This must run last because it writes into encryptedStrings, which is allocated on the
        // line before.
        initStrings();
    }

    // Bootstrap for the string lookups: links a call site to the static method "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        // Adapts the found static method with asType to the requested call-site type, so its
        // target type equals what BootstrapCell.site checks. Any lookup or adaptation failure
        // becomes a RuntimeException naming the requested name and type.
        try {
            return new MutableCallSite(lookup.findStatic(FileDataStore.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorTable.decipher("",
                    (byte) 59, 68), FileDataStore.class.getClassLoader()))
                    .asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(ErrorTexts.reveal("",
                    (byte) 59, 70) + name + TermTable.unmask("", (byte) 59, 65)
                    + methodType.toString(), e);
        }
    }

    // Decrypts the pooled string at the given index once and caches it; found by name from bootstrap.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key comes from the caller's seed by two XORs. The seed matters only on the first
        // call for an index, since later calls return the cached text without using it.
        long mask = 0x36e0f5756e454402L;
        long salted = seed ^ 0x34L;
        long key = salted ^ mask;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherMessages.unwrap("", (byte) 67, 69));
            }

            // Unpacks the long big-endian into eight key bytes: byte i holds bits 63-8i down to
            // 56-8i, so 0x0102030405060708 gives 01, 02, up to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int offset = 1; offset < 8; ++offset) {
                keyBytes[offset] = (byte)((int)(key << offset * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The Base64 text for this index is decoded and decrypted, and the UTF-8 result is
            // cached, so the cipher work happens once per index.
            byte[] plain = cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index]));
            decryptedStrings[index] = new String(plain, StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    /**
     * Runs during class initialization; any failure is rethrown unchecked, which makes the static
     * initializer fail and leaves the class unusable.
     */
    private static void initStrings() {
        try {
            decryptKey = 257109700520403040L;
            long seed = decryptKey;
            long mask = 0x36e0f5756e454402L;
            long key = seed ^ mask;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int offset = 1; offset < 8; ++offset) {
                keyBytes[offset] = (byte)((int)(key << offset * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count at 1 the loop runs once, so case 0 supplies all ten slots.
            int count = 1;

            for(int chunk = 0; chunk < count; ++chunk) {
                switch (chunk) {
                    case 0:
                        encryptedStrings[0] = TextTable.decode("", (byte) 98, 67);
                        encryptedStrings[1] = StringTable.decode("", (byte) 98, 67);
                        encryptedStrings[2] = LabelStore.unscramble("", (byte) 98, 66);
                        encryptedStrings[3] = PhraseBook.reveal("", (byte) 98, 70);
                        encryptedStrings[4] = TextCodec.decode("", (byte) 98, 67);
                        encryptedStrings[5] = WordList.decode("", (byte) 98, 67);
                        encryptedStrings[6] = SymbolTable.reveal("", (byte) 98, 70);
                        encryptedStrings[7] = TokenTable.reveal("", (byte) 98, 70);
                        encryptedStrings[8] = Glossary.decode("", (byte) 98, 67);
                        encryptedStrings[9] = PhraseBook.reveal("", (byte) 98, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = NoteTable.unwrap("", (byte) 98, 69);
                        encryptedStrings[1] = TextCodec.decipher("", (byte) 98, 68);
                        encryptedStrings[2] = TextCodec.reveal("", (byte) 98, 70);
                        encryptedStrings[3] = CaptionTable.unwrap("", (byte) 98, 69);
                        encryptedStrings[4] = TermTable.unwrap("", (byte) 98, 69);
                        encryptedStrings[5] = CipherMessages.unmask("", (byte) 98, 65);
                        encryptedStrings[6] = Vocabulary.unmask("", (byte) 98, 65);
                        encryptedStrings[7] = CipherMessages.reveal("", (byte) 98, 70);
                        encryptedStrings[8] = Lexicon.decipher("", (byte) 98, 68);
                        encryptedStrings[9] = WordBank.decode("", (byte) 98, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = TextBank.unmask("", (byte) 98, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = Glossary.decode("", (byte) 98, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Erasure turns the cast to T into a no-op, so the original throwable, checked or not, is
     * thrown as it is. The RuntimeException return type only lets callers write throw
     * rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Slot 0 is linked on first use by calling bootstrapHandle with the type (int, long) String,
     * and later calls reuse the stored site. A LinkageError during linking is stored too, so later
     * calls rethrow it instead of retrying. invokeExact needs exactly an int and a long and a
     * String result.
     */
    private static String resolveString0(int index, long key) {
        BootstrapCell linked = BootstrapCell.cells.get(0);
        if (linked == null) {
            try {
                linked = BootstrapCell.keep(0, BootstrapCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStrings2()), null);
            } catch (LinkageError error) {
                linked = BootstrapCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw BootstrapCell.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the handle of the method that has the bootstrap shape. Reflective failures are
     * turned into LinkageErrors and cached like the handle, so a failed lookup is not repeated.
     */
    private static MethodHandle bootstrapHandle() {
        BootstrapCell linked = BootstrapCell.cells.get(1);
        if (linked == null) {
            try {
                linked = BootstrapCell.keep(1,
                        MethodHandles.lookup()
                        .findStatic(FileDataStore.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = BootstrapCell.keep(1, null, BootstrapCell.failure(error));
            } catch (LinkageError error) {
                linked = BootstrapCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Shape (Lookup, String, MethodType) returning Object, which matches the bootstrap method
     * above.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The call-site type that is requested and also the type BootstrapCell.site compares against
     * the linked target.
     */
    private static MethodType decodeStrings2() {
        return MethodType.methodType(String.class, new Class[] { Integer.TYPE, Long.TYPE });
    }

    /**
     * Same as resolveString0 but cached in slot 2; each resolveStringN has its own slot, so each
     * links on its own. Used for the load error suffix.
     */
    private static String resolveString1(int index, long key) {
        BootstrapCell linked = BootstrapCell.cells.get(2);
        if (linked == null) {
            try {
                linked = BootstrapCell.keep(2, BootstrapCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStrings2()), null);
            } catch (LinkageError error) {
                linked = BootstrapCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw BootstrapCell.pass(thrown);
        }
    }

    /**
     * Slot 3; gives the delete warning prefix.
     */
    private static String resolveString2(int index, long key) {
        BootstrapCell linked = BootstrapCell.cells.get(3);
        if (linked == null) {
            try {
                linked = BootstrapCell.keep(3, BootstrapCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStrings2()), null);
            } catch (LinkageError error) {
                linked = BootstrapCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw BootstrapCell.pass(thrown);
        }
    }

    /**
     * Slot 4; gives the delete warning suffix.
     */
    private static String resolveString3(int index, long key) {
        BootstrapCell linked = BootstrapCell.cells.get(4);
        if (linked == null) {
            try {
                linked = BootstrapCell.keep(4, BootstrapCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStrings2()), null);
            } catch (LinkageError error) {
                linked = BootstrapCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw BootstrapCell.pass(thrown);
        }
    }

    /**
     * Slot 5; gives the prefix of the file-creation error.
     */
    private static String resolveString4(int index, long key) {
        BootstrapCell linked = BootstrapCell.cells.get(5);
        if (linked == null) {
            try {
                linked = BootstrapCell.keep(5, BootstrapCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStrings2()), null);
            } catch (LinkageError error) {
                linked = BootstrapCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw BootstrapCell.pass(thrown);
        }
    }

    /**
     * Slot 6; gives the suffix of the file-creation error.
     */
    private static String resolveString5(int index, long key) {
        BootstrapCell linked = BootstrapCell.cells.get(6);
        if (linked == null) {
            try {
                linked = BootstrapCell.keep(6, BootstrapCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStrings2()), null);
            } catch (LinkageError error) {
                linked = BootstrapCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw BootstrapCell.pass(thrown);
        }
    }

    /**
     * Slot 7; gives the prefix of the write error that flush logs.
     */
    private static String resolveString6(int index, long key) {
        BootstrapCell linked = BootstrapCell.cells.get(7);
        if (linked == null) {
            try {
                linked = BootstrapCell.keep(7, BootstrapCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStrings2()), null);
            } catch (LinkageError error) {
                linked = BootstrapCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw BootstrapCell.pass(thrown);
        }
    }

    /**
     * Slot 8; gives the suffix of the write error that flush logs.
     */
    private static String resolveString7(int index, long key) {
        BootstrapCell linked = BootstrapCell.cells.get(8);
        if (linked == null) {
            try {
                linked = BootstrapCell.keep(8, BootstrapCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStrings2()), null);
            } catch (LinkageError error) {
                linked = BootstrapCell.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw BootstrapCell.pass(thrown);
        }
    }

    /**
     * Slot 9; gives the toString prefix.
     */
    private static String resolveString8(int index, long key) {
        BootstrapCell linked = BootstrapCell.cells.get(9);
        if (linked == null) {
            try {
                linked = BootstrapCell.keep(9, BootstrapCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStrings2()), null);
            } catch (LinkageError error) {
                linked = BootstrapCell.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw BootstrapCell.pass(thrown);
        }
    }

    /**
     * Slot 10; gives the toString suffix.
     */
    private static String resolveString9(int index, long key) {
        BootstrapCell linked = BootstrapCell.cells.get(10);
        if (linked == null) {
            try {
                linked = BootstrapCell.keep(10, BootstrapCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStrings2()), null);
            } catch (LinkageError error) {
                linked = BootstrapCell.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw BootstrapCell.pass(thrown);
        }
    }

    // Holds a linked call site or handle per slot, or the linkage error to rethrow.
    private static final class BootstrapCell {
        /**
         * Eleven slots: slot 1 holds the bootstrap handle, and slots 0 and 2 to 10 hold the ten
         * resolveString call sites.
         */
        static final AtomicReferenceArray<BootstrapCell> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        BootstrapCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first cell stored, so when threads race on first use, all of
         * them return that one cell, even if their own result differed.
         */
        static BootstrapCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new BootstrapCell(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored linkage error on every call, so a link that failed once keeps failing.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are (lookup, name, type), so arguments[2] is the requested MethodType; the
         * target must match it exactly because callers use invokeExact. Errors pass through
         * unchanged, and other throwables are wrapped in BootstrapMethodError.
         */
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

        /**
         * A LinkageError cause is returned directly. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException become their Error counterparts and
         * anything else becomes IncompatibleClassChangeError, with the original's cause, or the
         * original itself, set as cause.
         */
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

        /**
         * Same unchecked rethrow as FileDataStore.rethrow, so the resolveString methods need no
         * throws clause.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
