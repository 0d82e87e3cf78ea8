/*
 * Wraps one file on disk as a configuration source: a static, shared DataStorage parses the file
 * into a raw object kept in cooldownChain, and every read, write and key query hands that object
 * back to the storage. The read methods (getValue, hasKey, keys and the list getters) return
 * fallbacks when isLoaded is false, while setValue and touch first try ensureLoaded and then check
 * isLoaded again. setDataStore must run before any storage-backed call or the constructors that
 * take no directory, because dataStore is static and starts as null. Log and exception text is
 * built at runtime by decodeSite methods: each links a call site once, through bootstrapCallSite,
 * to the private method a, which decrypts and caches one entry of a static string table.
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

/**
 * Implements both DataSource and DataSourceAdapter; the Object-keyed overrides further down cast
 * the key to String and forward to the String-keyed methods.
 */
public class ConfigFileReader implements DataSource, DataSourceAdapter {
    private static int maskU;
    private static int digitsDecimal;
    private static int attemptCount;
    private static long argCount;
    private static int keyJ;
    private static int joinAllowedFlag;
    private static int maskG;
    private static int addressLimit;
    private static int indexP;
    private static long divisorThreshold;
    private static long cutoffTimeHigh;
    private static long partCount;
    private static int cutoffTimeLow;
    private static int joinBlockedFlag;
    private static long decodedCache;
    private static long keySeedA;
    private static long arrayLenX;
    private static int indexAw;
    private static long limitZ;
    private static long indexAf;
    private static int flagAn;
    private static long counterN;
    private static int denyFlag;
    private static int arrayLengthAu;
    /**
     * Base64 ciphertext slots, filled by initStrings and read by a using the same index; sized
     * from indexAw in the static block.
     */
    private static String[] encryptedStrings;
    private static long keyOmega;
    private static int partsExpected;
    private static int queueChain;
    private static int writeOffset;
    private static int indexI;
    private static int createdValueFlag;
    private static long divisorAt;
    private static int divisorAr;
    /**
     * The parsed object returned by dataStore.load; it is passed back on every storage call,
     * replaced on each successful loadFile and reset to null only when deleteFile actually removes
     * the file.
     */
    private Object cooldownChain;
    private static int flagAl;
    private static int flagY;
    private static int clock;
    private static int toStringSiteIndex;
    private static int indexAb;
    /**
     * Its non-zero test supplies the load flag for the name-only constructor.
     */
    private static int emptyChain = 2048 >>> 11 | 2048 << ~11 + 1;
    private static int denyChain;
    private static long countAa;
    private static long keyH;
    private static long joinChain;
    private static int createFailIndex;
    /**
     * Cache of plain strings, one slot per index, filled by a on the first request for that index;
     * sized from writeOffset.
     */
    private static String[] decryptedStrings;
    private static long indexOne;
    private static int secondFlag;
    /**
     * The backing file, set only by the (File, boolean) constructor; every other constructor
     * chains to it.
     */
    private final File connectionState;
    /**
     * Shared by every instance, so replacing it through setDataStore affects all readers at once.
     */
    private static DataStorage dataStore;
    private static int flagQ;
    private static int maskR;
    private static int existingFileFlag;
    private static int blockValueV;
    private static int keyKappa;

    // Flag and key constants used by the encrypted string sites
    static {
        // Each boolean result elsewhere in the class is taken from these fields, either by a
        // non-zero test or by their lowest bit.
        clock = 64 >>> 6 | 64 << ~6 + 1;
        denyChain = Integer.reverse(Integer.MIN_VALUE);
        createFailIndex = 0 >>> 46 | 0 << -46;
        keySeedA = Long.reverse(3907272620622413357L);
        denyFlag = Integer.reverse(Integer.MIN_VALUE);
        secondFlag = -1 >>> 201 | -1 << ~201 + 1;
        keyH = Long.reverse(3907272620622413357L);
        indexI = (1048576 >>> 116 | 1048576 << -116) & ~0;
        keyJ = Integer.reverse(Integer.MIN_VALUE);
        keyKappa = Integer.reverse(1073741824);
        joinChain = Long.reverse(3907272620622413357L);
        queueChain = (12582912 >>> 246 | 12582912 << -246) & ~0;
        counterN = Long.reverse(-8918979118128759251L);
        partCount = Long.reverse(-5620492334958379008L);
        indexP = Integer.reverse(0);
        flagQ = 0 >>> 26 | 0 << ~26 + 1;
        maskR = 16777216 >>> 24 | 16777216 << -24;
        createdValueFlag = 1 >>> 0 | 1 << ~0 + 1;
        existingFileFlag = Integer.reverse(0);
        maskU = 8388608 >>> 151 | 8388608 << ~151 + 1;
        blockValueV = 16777216 >>> 246 | 16777216 << -246;
        keyOmega = Long.reverse(-8918979118128759251L);
        arrayLenX = Long.reverse(-5620492334958379008L);
        flagY = Integer.reverse(-1610612736);
        limitZ = Long.reverse(-8918979118128759251L);
        countAa = Long.reverse(-5620492334958379008L);
        indexAb = (0 >>> 235 | 0 << ~235 + 1) & ~0;
        attemptCount = Integer.reverse(0);
        partsExpected = Integer.reverse(1610612736);
        indexOne = Long.reverse(-8918979118128759251L);
        indexAf = Long.reverse(-5620492334958379008L);
        maskG = Integer.reverse(-536870912);
        cutoffTimeHigh = Long.reverse(3907272620622413357L);
        cutoffTimeLow = Integer.reverse(0);
        joinAllowedFlag = Integer.reverse(Integer.MIN_VALUE);
        joinBlockedFlag = (4194304 >>> 214 | 4194304 << ~214 + 1) & ~0;
        flagAl = (0 >>> 246 | 0 << -246) & ~0;
        addressLimit = Integer.reverse(Integer.MIN_VALUE);
        flagAn = Integer.reverse(0);
        toStringSiteIndex = 16 >>> 193 | 16 << -193;
        argCount = Long.reverse(-8918979118128759251L);
        divisorThreshold = Long.reverse(-5620492334958379008L);
        divisorAr = (-1879048192 >>> 28 | -1879048192 << -28) & ~0;
        digitsDecimal = Integer.reverse(-1);
        divisorAt = Long.reverse(3907272620622413357L);
        arrayLengthAu = (2000 >>> 132 | 2000 << -132) & ~0;
        writeOffset = (1073741825 >>> 221 | 1073741825 << ~221 + 1) & ~0;
        indexAw = Integer.reverse(1342177280);
        // Both tables must exist before initStrings runs, because it writes into encryptedStrings;
        // a later reads both.
        decryptedStrings = new String[writeOffset];
        encryptedStrings = new String[indexAw];
        initStrings();
    }

    /**
     * Builds a DES decrypt cipher from a key derived from decodedCache, then fills
     * encryptedStrings. Because count is 1, the loop runs once with i = 0, so only the case 0
     * branch executes and fills slots 0 through 9.
     */
    private static void initStrings() {
        try {
            decodedCache = -5440503325204767711L;
            // The key is decodedCache XORed with the same mask that a uses, so a key built in a
            // matches this one when its x ^ 0x4d equals decodedCache.
            long key = decodedCache ^ 0x593b42a7a5bf888cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits the long into 8 bytes in big-endian order: byte 0 is the top 8 bits, and byte
            // j is taken by shifting left j*8 and keeping the top 8 bits. For example,
            // 0x0102030405060708 gives {1, 2, 3, 4, 5, 6, 7, 8}.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int j = 1; j < keyBytes.length; j++) {
                keyBytes[j] = (byte) (key << (j * 8) >>> 56);
            }
            // An 8-byte all-zero IV matches the 8-byte DES block size.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = MessageCatalogT.decryptC("", (byte) 90, 67);
                        encryptedStrings[1] = MessageCatalogL.decryptC("", (byte) 90, 67);
                        encryptedStrings[2] = MessageCatalogG.decryptC("", (byte) 90, 67);
                        encryptedStrings[3] = MessageCatalogU.decryptD("", (byte) 90, 68);
                        encryptedStrings[4] = StringDecoderE.decryptC("", (byte) 90, 67);
                        encryptedStrings[5] = StringDecoderD.decryptE("", (byte) 90, 69);
                        encryptedStrings[6] = StringDecoderG.decryptD("", (byte) 90, 68);
                        encryptedStrings[7] = MessageCatalogV.decryptA("", (byte) 90, 65);
                        encryptedStrings[8] = MessageCatalogT.decryptE("", (byte) 90, 69);
                        encryptedStrings[9] = MessageCatalogR.decryptD("", (byte) 90, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = MessageCatalogP.decryptA("", (byte) 90, 65);
                        encryptedStrings[1] = MessageCatalogO.decryptA("", (byte) 90, 65);
                        encryptedStrings[2] = MessageCatalogA.decryptD("", (byte) 90, 68);
                        encryptedStrings[3] = StringDecoderG.decryptD("", (byte) 90, 68);
                        encryptedStrings[4] = MessageCatalogG.decryptA("", (byte) 90, 65);
                        encryptedStrings[5] = MessageCatalogQ.decryptD("", (byte) 90, 68);
                        encryptedStrings[6] = MessageCatalogC.decryptD("", (byte) 90, 68);
                        encryptedStrings[7] = MessageCatalogL.decryptE("", (byte) 90, 69);
                        encryptedStrings[8] = MessageCatalogB.decryptD("", (byte) 90, 68);
                        encryptedStrings[9] = MessageCatalogQ.decryptF("", (byte) 90, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = DescriptorCatalog.decryptB("", (byte) 90, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = MessageCatalogV.decryptA("", (byte) 90, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unwrapped. A non-Error thrown here leaves the static
            // initializer as an ExceptionInInitializerError, so the class fails to initialize.
            throw rethrow(thrown);
        }
    }

    // Resolved by name from bootstrapCallSite
    private static String a(int i, long x) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the key from x with the same masks as initStrings and decrypts slot i only on
        // its first request; later calls return the cached string. Slot i must already hold Base64
        // text, because Base64 decoding of a null slot throws.
        long key = x ^ 0x4dL ^ 0x593b42a7a5bf888cL;
        if (decryptedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageCatalogS.decryptC("", (byte) 102, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int j = 1; j < keyBytes.length; j++) {
                keyBytes[j] = (byte) (key << (j * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // Decrypts the Base64-decoded bytes of slot i and reads them as UTF-8 before caching.
            decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[i];
    }

    /**
     * Serves as the bootstrap method for every decodeSite link. It finds the static method named
     * by the single byte 'a', using a descriptor supplied by StringDecoderG, adapts it with asType
     * to the requested site type and wraps it in a MutableCallSite. Any lookup failure becomes a
     * RuntimeException whose message includes the requested name and type.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup
                    .findStatic(com.prisarel.antibot.ConfigFileReader.class,
                            new String(new byte[]{(byte) 'a'}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    StringDecoderG.decryptC("", (byte) 69, 67),
                                    com.prisarel.antibot.ConfigFileReader.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ExceptionMessages.decryptA("", (byte) 69, 65) + name
                    + StringDecoderD.decryptC("", (byte) 69, 67) + type.toString(), e);
        }
    }

    /**
     * If the file is absent, calls deleteFile and then copies the resource into the file, turning
     * an IOException into a RuntimeException. When end is true, it then parses the file with
     * loadFile. The return value depends only on whether the file existed at entry.
     */
    private synchronized boolean extractIfMissing(String resource, boolean end) {
        boolean existed = connectionState.exists();
        if (!existed) {
            deleteFile();
            try {
                FileUtils.extractResource(resource, connectionState);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        if (end) {
            loadFile();
        }

        // A freshly extracted file takes the low bit of createdValueFlag, and an existing file
        // takes the low bit of existingFileFlag.
        return !existed ? (createdValueFlag & 1) != 0 : (existingFileFlag & 1) != 0;
    }

    public ConfigFileReader(String name, File dir, boolean load) {
        // Resolves name relative to dir, then loads the file right away if load is true.
        this(new File(dir, name), load);

    }

    public ConfigFileReader(String name, File dir) {
        // The load flag comes from clock being non-zero.
        this(name, dir, (clock != 0));
    }

    public ConfigFileReader(String name) {
        // Goes through the (String, boolean) constructor, which reads dataStore's directory, so
        // setDataStore must have been called first.
        this(name, (emptyChain != 0));
    }

    @Override
    public String toString() {
        // Joins two runtime-decoded fragments with the file and the shared dataStore, and ends
        // with the char whose code is arrayLengthAu.
        return decodeSite0(toStringSiteIndex, argCount ^ divisorThreshold) + connectionState + decodeSite1(divisorAr & digitsDecimal, divisorAt) + dataStore
                + (char) arrayLengthAu;
    }

    /**
     * When nothing has been parsed yet, it creates the file and parses it. When an object is
     * already held, it writes that object back to the file. An IOException on either path is
     * logged and turns into the indexP result instead of escaping.
     */
    public synchronized boolean ensureLoaded() {
        boolean loaded;

        try {
            if (cooldownChain == null) {
                // A false result from createFile is turned into an IOException, which the catch
                // below then logs.
                if (!FileUtils.createFile(connectionState))
                    throw new IOException(decodeSite2(createFailIndex, keySeedA) + this.connectionState
                            + decodeSite3(denyFlag & secondFlag, keyH));
                loadFile();
                // The result of loadFile is not used; the outcome depends only on indexI.
                loaded = (indexI != 0);
            } else {
                // The save path writes the in-memory object over the file, so changes made through
                // setValue reach disk only when this branch runs.
                dataStore.saveTo(cooldownChain, connectionState);
                loaded = (keyJ != 0);
            }
        } catch (IOException e) {
            Logger2.error(decodeSite4(keyKappa, joinChain) + connectionState + decodeSite5(queueChain, counterN ^ partCount), e);
            loaded = (indexP != 0);
        }

        return loaded;
    }

    public ConfigFileReader(String name, boolean load) {
        // Calls getDirectory on the static dataStore, which throws NullPointerException if
        // setDataStore has not run.
        this(new File(dataStore.getDirectory(), name), load);
    }

    public Object getValue(@Nonnull String key) {
        // Returns null without asking the storage while isLoaded is false.
        return isLoaded() ? dataStore.get(cooldownChain, key) : null;
    }

    public synchronized boolean extractFrom(String resource) {
        // Forwards to extractIfMissing, with flagQ deciding whether the file is parsed afterwards.
        return extractIfMissing(resource, (flagQ != 0));
    }

    public boolean isLoaded() {
        // The answer is chosen by whether cooldownChain is null; each branch takes the low bit of
        // its own flag.
        return cooldownChain != null ? (joinBlockedFlag & 1) != 0 : (flagAl & 1) != 0;
    }

    public void setValue(String key, Object value) {
        // Tries once to load the file and then checks isLoaded again; if it is still false, the
        // value is dropped without an error.
        if (!isLoaded()) ensureLoaded();
        if (isLoaded()) dataStore.set(cooldownChain, key, value);
    }

    public ConfigFileReader(File file, boolean load) {
        // The file is fixed here for the object's lifetime. An eager load still parses only if the
        // file exists, because loadFile checks that first.
        this.connectionState = file;
        if (load) {
            loadFile();
        }
    }

    public synchronized boolean extractDefault(String resource) {
        // Same as extractFrom, except that maskR decides whether the file is parsed afterwards.
        return extractIfMissing(resource, (maskR != 0));
    }

    public boolean hasKey(String key) {
        boolean hasKey;

        // Asks the storage only when loaded; otherwise the result is the low bit of flagAn.
        if (isLoaded() && dataStore.contains(cooldownChain, key)) hasKey = (addressLimit & 1) != 0;
        else hasKey = (flagAn & 1) != 0;

        return hasKey;
    }

    /**
     * On success it replaces cooldownChain with the freshly parsed object. A missing file and a
     * parse failure both return the indexAb result and leave any previously loaded object in
     * place; parse failures are logged first.
     */
    public synchronized boolean loadFile() {
        boolean load;

        if (connectionState.exists()) {
            try {
                this.cooldownChain = dataStore.load(connectionState);
                load = (maskU != 0);
            } catch (Exception e) {
                Logger2.error(decodeSite6(blockValueV, keyOmega ^ arrayLenX) + connectionState + decodeSite7(flagY, limitZ ^ countAa), e);
                load = (indexAb != 0);
            }
        } else load = (indexAb != 0);

        return load;
    }

    public ConfigFileReader(File file) {
        // The load flag comes from denyChain being non-zero.
        this(file, (denyChain != 0));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getRaw() {
        // The unchecked cast is not checked at runtime here; a wrong T fails with
        // ClassCastException where the caller uses the result.
        return isLoaded() ? (T) this.cooldownChain : null;
    }

    public synchronized boolean exists() {
        return this.connectionState.exists();
    }

    public boolean contains(@Nonnull String key) {
        return hasKey(key);
    }

    public Set<String> keys(String key) {
        // Returns a new empty mutable set when not loaded; otherwise key is passed through
        // unchanged to the storage.
        return isLoaded() ? dataStore.keys(cooldownChain, key) : new HashSet<>();
    }

    public static void setDataStore(DataStorage dataStore) {
        // Static, so every existing and future instance uses the new storage from this point on.
        ConfigFileReader.dataStore = dataStore;
    }

    @Nullable
    public List<?> getListOrDefault(String key, @Nullable List<?> defaultList) {
        if (isLoaded()) {
            // The default is passed to the storage and also substituted if the storage still
            // returns null.
            List<?> list = dataStore.getListValue(cooldownChain, key, defaultList);
            return ((list != null) ? list : defaultList);
        } else return defaultList;
    }

    @Nullable
    public List<String> getStringListOrDefault(String key, @Nullable List<String> defaultList) {
        if (isLoaded()) {
            // Same fallback rule as getListOrDefault, for string lists.
            List<String> list = dataStore.getStringListValue(cooldownChain, key, defaultList);
            return ((list != null) ? list : defaultList);
        } else return defaultList;
    }

    /**
     * Has three outcomes: the file is missing, the delete fails, or the delete succeeds. Only a
     * successful delete clears cooldownChain. A failed delete logs a warning and keeps the loaded
     * object.
     */
    public synchronized boolean deleteFile() {
        boolean delete;

        if (!connectionState.exists()) delete = (attemptCount != 0);
        else if (!connectionState.delete()) {
            Logger2.logWarning(decodeSite8(partsExpected, indexOne ^ indexAf) + connectionState + decodeSite9(maskG, cutoffTimeHigh));
            delete = (cutoffTimeLow != 0);
        } else {
            this.cooldownChain = null;
            delete = (joinAllowedFlag != 0);
        }

        return delete;
    }

    @Override
    public Object getValue(@Nonnull Object key) {
        // Casts the key to String, so a non-String key throws ClassCastException before the
        // storage is reached.
        return getValue((String) key);
    }

    @Override
    public boolean hasValue(@Nonnull Object key) {
        return contains((String) key);
    }

    @Override
    @Nullable
    public List getListOrDefault(Object key, @Nullable List defaultList) {
        return getListOrDefault((String) key, defaultList);
    }

    @Override
    @Nonnull
    public List getList(Object key) {
        // Goes through the String overload, which uses ListOptions.empty as the default.
        return getList((String) key);
    }

    @Nonnull
    public List<?> getList(String key) {
        // ListOptions.empty is returned when not loaded, and also when the storage yields null.
        return getListOrDefault(key, ListOptions.empty);
    }

    @Override
    @Nonnull
    public List getStringList(Object key) {
        // Goes through the String overload, which uses ListOptions.emptyStrings as the default.
        return getStringList((String) key);
    }

    @Nonnull
    public List<String> getStringList(String key) {
        // ListOptions.emptyStrings is returned when not loaded, and also when the storage yields
        // null.
        return getStringListOrDefault(key, ListOptions.emptyStrings);
    }

    @Override
    @Nullable
    public List getStringListOrDefault(Object key, @Nullable List defaultList) {
        // Casts the key and forwards; a non-String key throws ClassCastException.
        return getStringListOrDefault((String) key, defaultList);
    }

    public File getFile() {
        // Returns the same File given at construction, whether or not it exists yet.
        return connectionState;
    }

    public void touch(String key) {
        // Follows the same load-then-recheck pattern as setValue; if loading fails, nothing is
        // touched.
        if (!isLoaded()) ensureLoaded();
        if (isLoaded()) dataStore.touch(cooldownChain, key);
    }

    /**
     * T is inferred as an unchecked type at the call site, so a checked throwable passes through
     * without being declared. The RuntimeException return type lets callers write throw
     * rethrow(...) so the compiler treats that branch as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds the outcome of one lazy link, either a value or a LinkageError, in a shared 11-cell
     * array. Cell 1 holds the bootstrap handle; cells 0 and 2 through 10 hold the call sites for
     * decodeSite0 through decodeSite9.
     */
    private static final class IndyLinkage {
        static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        IndyLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static IndyLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored outcome, so racing threads all return the
            // same cell content, and a cached failure is rethrown on every later use.
            cells.compareAndSet(cell, null, new IndyLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type). The result must be a CallSite whose target
         * type equals args[2], otherwise a ClassCastException or WrongMethodTypeException is
         * raised. Errors pass through as they are, and anything else is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Converts a reflective exception into a LinkageError, reusing its cause if that is
         * already one. Later checks override earlier ones, and IncompatibleClassChangeError is the
         * default. For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError
         * whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Rethrows a throwable from a call-site target unchanged and undeclared, so the decodeSite
         * methods can call invokeExact without a throws clause.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }

    /**
     * Looks up the static bootstrap method with bootstrapType once and caches either the handle or
     * the mapped failure in cell 1. After a failure, every later call rethrows the same error.
     */
    private static MethodHandle bootstrapHandle() {
        IndyLinkage linkage = IndyLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(com.prisarel.antibot.ConfigFileReader.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = IndyLinkage.keep(1, null, IndyLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = IndyLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrapCallSite's parameters (Lookup, String, MethodType) with an Object
        // result.
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType siteType() {
        // Matches a's (int, long) to String signature; invokeExact in the decodeSite methods needs
        // exactly this type.
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Links cell 0 once, then calls its target with p0 as the table index and p1 as the key input
     * for a. Exceptions from the target reach the caller unwrapped through pass.
     */
    private static String decodeSite0(int p0, long p1) {
        IndyLinkage linkage = IndyLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(0, IndyLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                linkage = IndyLinkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw IndyLinkage.pass(e);
        }
    }

    private static String decodeSite1(int p0, long p1) {
        // Same as decodeSite0, using cell 2.
        IndyLinkage linkage = IndyLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(2, IndyLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                linkage = IndyLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw IndyLinkage.pass(e);
        }
    }

    private static String decodeSite2(int p0, long p1) {
        // Same as decodeSite0, using cell 3.
        IndyLinkage linkage = IndyLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(3, IndyLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                linkage = IndyLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw IndyLinkage.pass(e);
        }
    }

    private static String decodeSite3(int p0, long p1) {
        // Same as decodeSite0, using cell 4.
        IndyLinkage linkage = IndyLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(4, IndyLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                linkage = IndyLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw IndyLinkage.pass(e);
        }
    }

    private static String decodeSite4(int p0, long p1) {
        // Same as decodeSite0, using cell 5.
        IndyLinkage linkage = IndyLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(5, IndyLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                linkage = IndyLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw IndyLinkage.pass(e);
        }
    }

    private static String decodeSite5(int p0, long p1) {
        // Same as decodeSite0, using cell 6.
        IndyLinkage linkage = IndyLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(6, IndyLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                linkage = IndyLinkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw IndyLinkage.pass(e);
        }
    }

    private static String decodeSite6(int p0, long p1) {
        // Same as decodeSite0, using cell 7.
        IndyLinkage linkage = IndyLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(7, IndyLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                linkage = IndyLinkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw IndyLinkage.pass(e);
        }
    }

    private static String decodeSite7(int p0, long p1) {
        // Same as decodeSite0, using cell 8.
        IndyLinkage linkage = IndyLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(8, IndyLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                linkage = IndyLinkage.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw IndyLinkage.pass(e);
        }
    }

    private static String decodeSite8(int p0, long p1) {
        // Same as decodeSite0, using cell 9.
        IndyLinkage linkage = IndyLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(9, IndyLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                linkage = IndyLinkage.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw IndyLinkage.pass(e);
        }
    }

    private static String decodeSite9(int p0, long p1) {
        // Same as decodeSite0, using cell 10, the last cell in the array.
        IndyLinkage linkage = IndyLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = IndyLinkage.keep(10, IndyLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                linkage = IndyLinkage.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable e) {
            throw IndyLinkage.pass(e);
        }
    }
}
