/*
 * Wraps one file on disk whose parsed contents are held in an instance field, handing parsing,
 * writing and key lookups to a single static DataStore backend shared by every instance.
 * Constructors resolve the file and usually load it at once; saveFile, loadFile, deleteFile and
 * the copyDefaults pair change the file and the held contents under the instance lock, while the
 * getters read the held contents without locking. Whether an instance counts as loaded depends
 * only on whether the held contents are null. Log messages and toString text are taken from a
 * table of Base64 DES ciphertexts, filled at class init and decrypted on first use.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

public class LegacyConfigReader implements BaseSender, TypedStore {

    /**
     * One backend for all instances, replaced through setBackend. The constructor taking a
     * resource name calls backend.getFile(), so the backend must be set before that constructor
     * runs.
     */
    private static DataStore backend;
    /**
     * Base64 ciphertexts indexed by the *Index fields below; filled by loadEncryptedStrings.
     */
    private static String[] encryptedStrings;
    /**
     * Cache parallel to encryptedStrings; a null slot means that entry has not been decrypted yet.
     */
    private static String[] decodedStrings;
    /**
     * Assigned in loadEncryptedStrings and XORed with a constant to form the key that initializes
     * the cipher there.
     */
    private static long stringKeySeed;

    /**
     * Each message is built as prefix + file + suffix: an *Index field picks the table slot, and
     * its KeyA/KeyB pair is XORed, or its single Key used directly, as the second argument of
     * decodeString.
     */
    private static int createErrorPrefixIndex;
    private static long createErrorPrefixKeyA;
    private static long createErrorPrefixKeyB;
    private static int createErrorSuffixIndex;
    private static long createErrorSuffixKeyA;
    private static long createErrorSuffixKeyB;
    /**
     * Flag fields hold the methods' boolean results; they are read with != 0 or with & 1, so a
     * value with only higher bits set reads differently in the two forms.
     */
    private static int flagSaveCreated;
    private static int flagSaveWritten;
    private static int saveErrorPrefixIndex;
    private static long saveErrorPrefixKeyA;
    private static long saveErrorPrefixKeyB;
    private static int saveErrorSuffixIndex;
    /**
     * Mask fields are ANDed with their index before the table lookup.
     */
    private static int saveErrorSuffixMask;
    private static long saveErrorSuffixKey;
    private static int flagSaveFailed;
    private static int copyDefaultsLoadFlag;
    private static int copyDefaultsAndLoadFlag;
    private static int flagCreated;
    private static int flagAlreadyExisted;
    private static int flagLoadOk;
    private static int loadErrorPrefixIndex;
    private static long loadErrorPrefixKeyA;
    private static long loadErrorPrefixKeyB;
    private static int loadErrorSuffixIndex;
    private static long loadErrorSuffixKeyA;
    private static long loadErrorSuffixKeyB;
    private static int flagLoadFailed;
    private static int flagNothingToDelete;
    private static int deleteErrorPrefixIndex;
    private static long deleteErrorPrefixKey;
    private static int deleteErrorSuffixIndex;
    private static int deleteErrorSuffixMask;
    private static long deleteErrorSuffixKey;
    private static int flagDeleteFailed;
    private static int flagDeleteOk;
    private static int flagLoaded;
    private static int flagNotLoaded;
    private static int flagContained;
    private static int flagNotContained;
    private static int toStringPrefixIndex;
    private static int toStringPrefixMask;
    private static long toStringPrefixKey;
    private static int toStringSuffixIndex;
    private static long toStringSuffixKeyA;
    private static long toStringSuffixKeyB;
    private static int toStringClosingChar;
    /**
     * These two counts size the decoded cache and the ciphertext table.
     */
    private static int decodedStringCount;
    private static int encryptedStringCount;

    // Flag values, string indices and decryption keys are computed at class init.
    static {
        createErrorPrefixIndex = 0 >>> 101 | 0 << -101;
        createErrorPrefixKeyA = Long.reverse(-5279147038841853575L);
        createErrorPrefixKeyB = Long.reverse(288230376151711744L);
        createErrorSuffixIndex = (4194304 >>> 182 | 4194304 << -182) & ~0;
        createErrorSuffixKeyA = Long.reverse(-5279147038841853575L);
        createErrorSuffixKeyB = Long.reverse(288230376151711744L);
        flagSaveCreated = Integer.reverse(Integer.MIN_VALUE);
        flagSaveWritten = Integer.reverse(Integer.MIN_VALUE);
        saveErrorPrefixIndex = Integer.reverse(1073741824);
        saveErrorPrefixKeyA = Long.reverse(-5279147038841853575L);
        saveErrorPrefixKeyB = Long.reverse(288230376151711744L);
        saveErrorSuffixIndex = Integer.reverse(-1073741824);
        saveErrorSuffixMask = Integer.reverse(-1);
        saveErrorSuffixKey = Long.reverse(-5567377414993565319L);
        flagSaveFailed = Integer.reverse(0);
        copyDefaultsLoadFlag = Integer.reverse(0);
        copyDefaultsAndLoadFlag = 8 >>> 67 | 8 << ~67 + 1;
        flagCreated = Integer.reverse(Integer.MIN_VALUE);
        flagAlreadyExisted = 0 >>> 43 | 0 << -43;
        flagLoadOk = 536870912 >>> 29 | 536870912 << -29;
        loadErrorPrefixIndex = Integer.reverse(536870912);
        loadErrorPrefixKeyA = Long.reverse(-5279147038841853575L);
        loadErrorPrefixKeyB = Long.reverse(288230376151711744L);
        loadErrorSuffixIndex = Integer.reverse(-1610612736);
        loadErrorSuffixKeyA = Long.reverse(-5279147038841853575L);
        loadErrorSuffixKeyB = Long.reverse(288230376151711744L);
        flagLoadFailed = 0 >>> 101 | 0 << ~101 + 1;
        flagNothingToDelete = (0 >>> 64 | 0 << ~64 + 1) & ~0;
        deleteErrorPrefixIndex = Integer.reverse(1610612736);
        deleteErrorPrefixKey = Long.reverse(-5567377414993565319L);
        deleteErrorSuffixIndex = Integer.reverse(-536870912);
        deleteErrorSuffixMask = -1 >>> 109 | -1 << -109;
        deleteErrorSuffixKey = Long.reverse(-5567377414993565319L);
        flagDeleteFailed = Integer.reverse(0);
        flagDeleteOk = Integer.reverse(Integer.MIN_VALUE);
        flagLoaded = Integer.reverse(Integer.MIN_VALUE);
        flagNotLoaded = Integer.reverse(0);
        flagContained = 16 >>> 196 | 16 << ~196 + 1;
        flagNotContained = Integer.reverse(0);
        toStringPrefixIndex = 134217728 >>> 120 | 134217728 << -120;
        toStringPrefixMask = Integer.reverse(-1);
        toStringPrefixKey = Long.reverse(-5567377414993565319L);
        toStringSuffixIndex = Integer.reverse(-1879048192);
        toStringSuffixKeyA = Long.reverse(-5279147038841853575L);
        toStringSuffixKeyB = Long.reverse(288230376151711744L);
        toStringClosingChar = 8192000 >>> 48 | 8192000 << -48;
        decodedStringCount = Integer.reverse(1342177280);
        encryptedStringCount = (1280 >>> 231 | 1280 << ~231 + 1) & ~0;
        // Both arrays must exist before loadEncryptedStrings writes into encryptedStrings, so this
        // order cannot be swapped.
        decodedStrings = new String[decodedStringCount];
        encryptedStrings = new String[encryptedStringCount];
        loadEncryptedStrings();
    }

    /**
     * Lombok generates getFile() for this field.
     */
    @Getter
    private final File file;
    /**
     * Parsed contents returned by backend.readFile; null means not loaded, and deleteFile sets it
     * back to null.
     */
    private Object value;

    /**
     * Loads immediately.
     */
    public LegacyConfigReader(File file) {
        this(file, true);
    }

    /**
     * Goes through the (String, boolean) constructor, which resolves the name against the
     * backend's file.
     */
    public LegacyConfigReader(String fileName) {
        this(fileName, true);
    }

    /**
     * With load false, value stays null until loadFile, or until a saveFile call made by put or
     * remove.
     */
    public LegacyConfigReader(File file, boolean load) {
        this.file = file;
        if (load) {
            loadFile();
        }
    }

    /**
     * Loads immediately from fileName inside defaultDir.
     */
    public LegacyConfigReader(String fileName, File defaultDir) {
        this(fileName, defaultDir, true);
    }

    /**
     * Resolves the resource name relative to backend.getFile().
     */
    public LegacyConfigReader(String resource, boolean load) {
        this(new File(backend.getFile(), resource), load);
    }

    public LegacyConfigReader(String fileName, File defaultDir, boolean load) {
        this(new File(defaultDir, fileName), load);
    }

    public static void setBackend(DataStore backend) {
        LegacyConfigReader.backend = backend;
    }

    /**
     * Returns null without calling the backend when nothing is loaded; a missing key's result is
     * whatever backend.get2 returns.
     */
    public Object get3(@Nonnull String key) {
        return isLoaded() ?
                backend.get2(value, key) :
                null;
    }

    /**
     * Casts to String, so a key of another type throws ClassCastException.
     */
    @Override
    public Object get3(@Nonnull Object key) {
        return get3((String) key);
    }

    /**
     * Chooses between two static flags by whether value is null; it does not check that the file
     * still exists.
     */
    public boolean isLoaded() {
        return value != null ?
                (flagLoaded & 1) != 0 :
                (flagNotLoaded & 1) != 0;
    }

    /**
     * A missing file returns early through flagNothingToDelete and leaves value as it is.
     */
    public synchronized boolean deleteFile() {
        if (!file.exists()) {
            return flagNothingToDelete != 0;
        }
        if (file.delete()) {
            // Clearing value after a successful delete makes isLoaded choose its not-loaded flag,
            // so getters fall back to their defaults.
            value = null;
            return flagDeleteOk != 0;
        }
        // A failed delete logs and returns flagDeleteFailed, keeping the held contents.
        ActionLog.logMessage(decodeString(deleteErrorPrefixIndex, deleteErrorPrefixKey) + file
                + decodeString(deleteErrorSuffixIndex & deleteErrorSuffixMask, deleteErrorSuffixKey));
        return flagDeleteFailed != 0;
    }

    /**
     * If the file is absent, or readFile throws, value keeps whatever it held before and
     * flagLoadFailed is returned.
     */
    public synchronized boolean loadFile() {
        if (file.exists()) {
            try {
                value = backend.readFile(file);
                return flagLoadOk != 0;
            } catch (Exception ex) {
                // Any exception from the backend is logged here rather than propagated.
                ActionLog.logError(decodeString(loadErrorPrefixIndex, loadErrorPrefixKeyA ^ loadErrorPrefixKeyB) + file
                        + decodeString(loadErrorSuffixIndex, loadErrorSuffixKeyA ^ loadErrorSuffixKeyB), ex);
            }
        }
        return flagLoadFailed != 0;
    }

    /**
     * Two paths: with nothing loaded it makes sure the file exists and reloads it, writing
     * nothing; with contents loaded it writes them through the backend.
     */
    public synchronized boolean saveFile() {
        try {
            if (value == null) {
                // A false result from prepareFile is turned into an IOException so that the catch
                // below logs it the same way as a write failure.
                if (!FileStreams.prepareFile(file)) {
                    throw new IOException(decodeString(createErrorPrefixIndex, createErrorPrefixKeyA ^ createErrorPrefixKeyB) + file
                            + decodeString(createErrorSuffixIndex, createErrorSuffixKeyA ^ createErrorSuffixKeyB));
                }
                // The result of loadFile is ignored; this path returns flagSaveCreated even if the
                // reload failed.
                loadFile();
                return flagSaveCreated != 0;
            }
            backend.writeFile(value, file);
            return flagSaveWritten != 0;
        } catch (IOException ex) {
            ActionLog.logError(decodeString(saveErrorPrefixIndex, saveErrorPrefixKeyA ^ saveErrorPrefixKeyB) + file
                    + decodeString(saveErrorSuffixIndex & saveErrorSuffixMask, saveErrorSuffixKey), ex);
        }
        return flagSaveFailed != 0;
    }

    /**
     * Extracts resource to the file only when the file is absent, then optionally loads it.
     */
    private synchronized boolean createIfMissing(String resource, boolean load) {
        boolean exists = file.exists();
        if (!exists) {
            deleteFile();
            try {
                // An extraction failure is rethrown unchecked, so callers of copyDefaults get a
                // RuntimeException instead of a false result.
                FileStreams.extractResource(resource, file);
            } catch (IOException ex) {
                throw new RuntimeException(ex);
            }
        }
        if (load) {
            loadFile();
        }
        // The result depends on whether the file existed on entry, not on whether extraction or
        // loading succeeded.
        return !exists ? (flagCreated & 1) != 0 : (flagAlreadyExisted & 1) != 0;
    }

    public synchronized boolean copyDefaultsAndLoad(String resource) {
        // The load argument comes from copyDefaultsAndLoadFlag.
        return createIfMissing(resource, copyDefaultsAndLoadFlag != 0);
    }

    public synchronized boolean copyDefaults(String resource) {
        // The load argument comes from copyDefaultsLoadFlag.
        return createIfMissing(resource, copyDefaultsLoadFlag != 0);
    }

    public synchronized boolean exists() {
        return file.exists();
    }

    /**
     * Returns a new empty HashSet when not loaded, so callers may modify the result in that case.
     */
    public Set<String> getKeySet(String key) {
        return isLoaded() ?
                backend.listKeys(value, key) :
                new HashSet<>();
    }

    /**
     * When not loaded, saveFile creates the file and reloads it, after which the put goes through
     * if loading worked; the change stays in memory until the next saveFile.
     */
    public void put(String key, Object obj) {
        if (!isLoaded()) {
            saveFile();
        }
        if (isLoaded()) {
            backend.put(value, key, obj);
        }
    }


    /**
     * Removal is delegated to backend.onEvent after the same create-and-reload step used by put.
     */
    public void remove(String key) {
        if (!isLoaded()) {
            saveFile();
        }
        if (isLoaded()) {
            backend.onEvent(value, key);
        }
    }

    /**
     * isLoaded is tested first, so backend.contains is never called with a null value.
     */
    public boolean containsKey(String key) {
        return isLoaded() && backend.contains(value, key) ?
                (flagContained & 1) != 0 :
                (flagNotContained & 1) != 0;
    }

    public boolean contains(@Nonnull String key) {
        return containsKey(key);
    }

    @Override
    public boolean contains(@Nonnull Object key) {
        return contains((String) key);
    }

    /**
     * Uses ArrayUtils.EMPTY as the default, so the result falls back to that when nothing is
     * loaded or the key is absent.
     */
    @Nonnull
    public List<?> getKeys(String key) {
        return getList(key, ArrayUtils.EMPTY);
    }

    @Override
    @Nonnull
    public List getKeys(Object key) {
        return getKeys((String) key);
    }

    /**
     * A null from backend.putAll is replaced by defaultValue; the result can still be null when
     * defaultValue is null.
     */
    @Nullable
    public List<?> getList(String key, @Nullable List<?> defaultValue) {
        if (isLoaded()) {
            List list = backend.putAll(value, key, defaultValue);
            return list == null ? defaultValue : list;
        }
        return defaultValue;
    }

    @Override
    @Nullable
    public List getList(Object key, @Nullable List defaultValue) {
        return getList((String) key, defaultValue);
    }

    @Nonnull
    public List<String> getStrings(String key) {
        // Defaults to ArrayUtils.EMPTY_STRINGS.
        return getStrings(key, ArrayUtils.EMPTY_STRINGS);
    }

    @Override
    @Nonnull
    public List getStrings(Object key) {
        return getStrings((String) key);
    }

    /**
     * Same fallback rule as getList, using backend.mergeList.
     */
    @Nullable
    public List<String> getStrings(String key, @Nullable List<String> defaultValue) {
        if (isLoaded()) {
            List list = backend.mergeList(value, key, defaultValue);
            return list == null ? defaultValue : list;
        }
        return defaultValue;
    }

    @Override
    @Nullable
    public List getStrings(Object key, @Nullable List defaultValue) {
        return getStrings((String) key, defaultValue);
    }

    /**
     * The cast to T is unchecked, so a wrong type shows up as ClassCastException where the caller
     * uses the result.
     */
    @Override
    public <T> T getValue() {
        return isLoaded() ?
                (T) value :
                null;
    }

    @Override
    public String toString() {
        // Joins a decoded prefix, the file, a decoded suffix, the backend's own toString and one
        // closing character taken from toStringClosingChar.
        return decodeString(toStringPrefixIndex & toStringPrefixMask, toStringPrefixKey) + file
                + decodeString(toStringSuffixIndex, toStringSuffixKeyA ^ toStringSuffixKeyB) + backend + (char) toStringClosingChar;
    }

    // Fills the encrypted string table; only the first pass is run.
    private static void loadEncryptedStrings() {
        // Any Throwable here is rethrown unchecked, so a failure makes class initialization fail.
        try {
            stringKeySeed = -7019595589351555731L;
            long key = stringKeySeed ^ 0x21d77f65800a6a00L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // The 64-bit key is split big-endian into eight bytes: byte i is taken by shifting
            // left by i*8 and then right by 56, so a key of 0x0102030405060708 gives bytes 1
            // through 8.
            byte[] key8 = new byte[8];
            key8[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                key8[i] = (byte)(key << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(key8)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            // The loop bound is passes, so raising passes is the only way the later cases would
            // run, and each case overwrites slots filled by earlier ones.
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encryptedStrings[0] = TextVault.unscramble("", (byte) 108, 67);
                        encryptedStrings[1] = TextStash.reveal("", (byte) 108, 68);
                        encryptedStrings[2] = TextCache.unwrap("", (byte) 108, 70);
                        encryptedStrings[3] = TextCache.unscramble("", (byte) 108, 67);
                        encryptedStrings[4] = TextHolder.unscramble("", (byte) 108, 67);
                        encryptedStrings[5] = TextSource.reveal("", (byte) 108, 68);
                        encryptedStrings[6] = TextRing.decode("", (byte) 108, 65);
                        encryptedStrings[7] = TextTable.reveal("", (byte) 108, 68);
                        encryptedStrings[8] = TextPool.reveal("", (byte) 108, 68);
                        encryptedStrings[9] = TextBank.unpack("", (byte) 108, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = TextChest.unscramble("", (byte) 108, 67);
                        encryptedStrings[1] = TextShelf.decode("", (byte) 108, 65);
                        encryptedStrings[2] = TextCrate.unwrap("", (byte) 108, 70);
                        encryptedStrings[3] = TextDepot.reveal("", (byte) 108, 68);
                        encryptedStrings[4] = TextStash.unwrap("", (byte) 108, 70);
                        encryptedStrings[5] = TextLocker.unwrap("", (byte) 108, 70);
                        encryptedStrings[6] = TextSafe.reveal("", (byte) 108, 68);
                        encryptedStrings[7] = TextChest.reveal("", (byte) 108, 68);
                        encryptedStrings[8] = TextShelf.unpack("", (byte) 108, 66);
                        encryptedStrings[9] = TextArchive.reveal("", (byte) 108, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = TextBundle.reveal("", (byte) 108, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = TextBank.restore("", (byte) 108, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Decrypts one entry of the string table and caches the result.
    private static String decodeString(int index, long extra) {
        long key = extra ^ 0x20 ^ 0x21d77f65800a6a00L;
        // The cache is read and written without locking, so concurrent first calls may each
        // decrypt the same entry and store the same result.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Failure to obtain the cipher or key factory becomes a RuntimeException.
                throw new RuntimeException(TextRegistry.unwrap("", (byte) 3, 70));
            }
            byte[] key8 = new byte[8];
            // Same big-endian byte split as in loadEncryptedStrings.
            key8[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                key8[i] = (byte)(key << (i * 8) >>> 56);
            }
            try {
                cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(key8)), new IvParameterSpec(new byte[8]));
                // Base64-decodes the entry, decrypts it in one doFinal call and reads the bytes as
                // UTF-8 before caching.
                decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
            } catch (InvalidAlgorithmParameterException | InvalidKeyException | InvalidKeySpecException | BadPaddingException | IllegalBlockSizeException ex) {
                throw sneakyThrow(ex);
            }
        }
        return decodedStrings[index];
    }

    /**
     * The cast to T is erased, so checked exceptions pass through without a throws clause; the
     * RuntimeException return type lets callers write throw sneakyThrow(x) to end the path.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
