/*
 * Keeps configuration values per server entry in a static two-level array, bucketTable, where a
 * ServerEntry owns one row (its slot, sized by its port field) and a ConfigReader owns one column
 * (its getInt()). storeAll feeds each reader into the ConfigReader2 overload of store, which picks
 * a value across the reader's source keys. The value store then adapts and optionally formats that
 * value and writes a Bucket, calling grow first to give a new entry its row. getValue reads a
 * single cell back, and toJson walks the whole table into nested JSON grouped by server name.
 * Error messages and config keys come from text helpers that link a call site once through Linkage
 * and then call a(int, long), which decodes an entry of encodedStrings on first use and caches it
 * in decodedStrings.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONObject;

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
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Holds no instance state: every field and method is static, so all callers and threads share one
 * table, one pair of string arrays and one set of flags.
 */
public abstract class ConfigRegistry {

    private static int storeReaderId;
    private static long storeErrorKey;
    private static int nullValueId;
    private static int lookupLengthId;
    private static int defaultFormat;
    private static int defaultFormatEntry;
    private static long emptyKeysKey;
    private static long storeLengthKey;
    private static long nullRawMask;
    private static long verboseCheckKey;
    private static int lookupErrorId;
    private static int firstReader;
    /**
     * Cache with the same indexes as encodedStrings; a slot stays null until a(int, long) first
     * decodes that index.
     */
    private static String[] decodedStrings;
    private static int copyDestPos;
    private static long verboseReadMask;
    private static int nullRawId;
    private static int leafSegmentOffset;
    private static int firstKeyIndex;
    private static long lookupErrorKey;
    private static int storeErrorId;
    private static int lastOffset;
    private static int primaryKeyIndex;
    private static long lookupErrorMask;
    private static int nullAdaptedId;
    private static int initialSlot;
    private static long nullValueKey;
    private static int growStep;
    private static int decodedCount;
    /**
     * Rotating an all-ones int by any distance still gives all ones, so this is -1, the same value
     * the initializer gives unsetSlot. getValue compares a slot against it.
     */
    private static int missingSlot = -1 >>> 231 | -1 << -231;
    private static long keySeed;
    private static int separatorId;
    private static int encodedCount;
    private static int copySrcPos;
    private static long nullKeysKey;
    private static int storeLengthId;
    private static int emptyKeysId;
    private static long storeReaderKey;
    private static long lookupReaderKey;
    private static int firstSlot;
    private static long separatorKey;
    /**
     * Source texts that a(int, long) decodes, filled by loadStrings while the class initializes.
     */
    private static String[] encodedStrings;
    private static int unsetSlot;
    private static int lookupReaderId;
    private static int firstSegment;
    private static int initialTableSize;
    private static long verboseCheckMask;
    private static long lookupLengthKey;
    /**
     * Only setFlags writes this and only getStrict reads it in this class.
     */
    private static boolean strict;
    private static long nullRawKey;
    private static long nullValueMask;
    private static int parentSegmentOffset;
    private static int verboseCheckId;
    private static int verboseReadId;
    private static long verboseReadKey;
    /**
     * Row i belongs to the ServerEntry whose slot is i, and column k of a row holds the Bucket for
     * the reader whose getInt() is k. It stays null until the first grow. grow never resizes a
     * row; it replaces the whole outer array. Readers use whichever array the field references at
     * the moment they read it.
     */
    static Bucket[][] bucketTable;
    private static int nullKeysId;
    /**
     * Set by setFlags, and storeAll may overwrite it from the config, so the last of those calls
     * decides the value.
     */
    private static boolean verbose;
    private static int formatOnStoreAll;
    private static int firstColumn;
    private static long nullAdaptedKey;
    private static int firstRow;
    private static int nullAdaptedMask;

    static {
        // Each id/key pair here, together with a mask where one exists, is later passed to one
        // text helper as its (index, key) arguments. Where a mask exists, the key is XORed with it
        // at the call site.
        lookupErrorId = Integer.reverse(0);
        lookupErrorKey = Long.reverse(2167203122585122971L);
        lookupErrorMask = Long.reverse(864691128455135232L);
        lookupReaderId = Integer.reverse(Integer.MIN_VALUE);
        lookupReaderKey = Long.reverse(1302511994129987739L);
        lookupLengthId = Integer.reverse(1073741824);
        lookupLengthKey = Long.reverse(1302511994129987739L);
        // Rotating -1 in any direction yields -1 and "& ~0" keeps every bit, so unsetSlot equals
        // missingSlot. store therefore grows exactly for the entries that getValue treats as
        // having no row.
        unsetSlot = (-1 >>> 194 | -1 << ~194 + 1) & ~0;
        nullValueId = 3 >>> 224 | 3 << ~224 + 1;
        nullValueKey = Long.reverse(2167203122585122971L);
        nullValueMask = Long.reverse(864691128455135232L);
        nullAdaptedId = (16777216 >>> 86 | 16777216 << ~86 + 1) & ~0;
        nullAdaptedMask = -1 >>> 18 | -1 << ~18 + 1;
        nullAdaptedKey = Long.reverse(1302511994129987739L);
        storeErrorId = Integer.reverse(-1610612736);
        storeErrorKey = Long.reverse(1302511994129987739L);
        storeReaderId = 786432 >>> 177 | 786432 << -177;
        storeReaderKey = Long.reverse(1302511994129987739L);
        storeLengthId = Integer.reverse(-536870912);
        storeLengthKey = Long.reverse(1302511994129987739L);
        defaultFormatEntry = Integer.reverse(Integer.MIN_VALUE);
        defaultFormat = (8 >>> 99 | 8 << -99) & ~0;
        nullKeysId = (16 >>> 1 | 16 << ~1 + 1) & ~0;
        nullKeysKey = Long.reverse(1302511994129987739L);
        emptyKeysId = (1179648 >>> 81 | 1179648 << -81) & ~0;
        emptyKeysKey = Long.reverse(1302511994129987739L);
        nullRawId = Integer.reverse(1342177280);
        nullRawKey = Long.reverse(2167203122585122971L);
        nullRawMask = Long.reverse(864691128455135232L);
        firstKeyIndex = 0 >>> 151 | 0 << ~151 + 1;
        verboseCheckId = (360448 >>> 207 | 360448 << -207) & ~0;
        verboseCheckKey = Long.reverse(2167203122585122971L);
        verboseCheckMask = Long.reverse(864691128455135232L);
        verboseReadId = 6144 >>> 41 | 6144 << -41;
        verboseReadKey = Long.reverse(2167203122585122971L);
        verboseReadMask = Long.reverse(864691128455135232L);
        firstReader = (0 >>> 128 | 0 << -128) & ~0;
        formatOnStoreAll = Integer.reverse(Integer.MIN_VALUE);
        growStep = 16777216 >>> 248 | 16777216 << -248;
        copySrcPos = Integer.reverse(0);
        copyDestPos = (0 >>> 162 | 0 << ~162 + 1) & ~0;
        lastOffset = Integer.reverse(Integer.MIN_VALUE);
        firstSlot = Integer.reverse(0);
        initialTableSize = 1048576 >>> 20 | 1048576 << ~20 + 1;
        initialSlot = Integer.reverse(0);
        firstRow = (0 >>> 77 | 0 << -77) & ~0;
        firstColumn = (0 >>> 198 | 0 << ~198 + 1) & ~0;
        primaryKeyIndex = (0 >>> 49 | 0 << ~49 + 1) & ~0;
        separatorId = Integer.reverse(-1342177280);
        separatorKey = Long.reverse(1302511994129987739L);
        firstSegment = Integer.reverse(0);
        parentSegmentOffset = 262144 >>> 178 | 262144 << ~178 + 1;
        leafSegmentOffset = Integer.reverse(Integer.MIN_VALUE);
        // decodedCount and encodedCount come from the same expression, so both arrays have the
        // same length. a(int, long) depends on this because it reads both arrays at one index.
        decodedCount = Integer.reverse(1879048192);
        encodedCount = Integer.reverse(1879048192);
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // Must run after both arrays are allocated because it writes into encodedStrings. Any
        // exception it raises makes class initialization fail.
        loadStrings();
    }

    /**
     * Synchronized on the class, so two entries growing at once cannot both copy the same old
     * table and lose one another's row. With an old table of n rows, the new table has n +
     * growStep rows, and the entry gets row (n + growStep) - lastOffset.
     */
    private static synchronized void grow(ServerEntry mconf) {
        if (bucketTable != null) {
            Bucket[][] configs = bucketTable;

            Bucket[][] newConfigs = new Bucket[configs.length + growStep][];
            // Copies only the row references, so the existing Bucket arrays and everything stored
            // in them stay reachable through the new table.
            System.arraycopy(configs, copySrcPos, newConfigs, copyDestPos, configs.length);
            int largestHeightIndex = newConfigs.length - lastOffset;
            // The entry learns its row before the table is published. Any later store or getValue
            // for the entry indexes this row.
            mconf.slot = largestHeightIndex;
            newConfigs[largestHeightIndex] = new Bucket[mconf.port];
            // The new row is filled in before the field is replaced, so any reader that sees the
            // new table also finds the new entry's row allocated.
            bucketTable = newConfigs;
        } else {
            // First call: creates a table of initialTableSize rows but allocates only the row at
            // initialSlot. The entry receives firstSlot as its row.
            mconf.slot = firstSlot;
            Bucket[][] buckets = new Bucket[initialTableSize][];
            buckets[initialSlot] = new Bucket[mconf.port];
            bucketTable = buckets;
        }
    }

    /**
     * Set configuration flags
     *
     * @param verbose Verbose mode flag
     * @param strict  Strict mode flag
     */
    public static void setFlags(boolean verbose, boolean strict) {
        // Both values simply overwrite the statics. verbose may be overwritten again later by
        // storeAll.
        ConfigRegistry.verbose = verbose;
        ConfigRegistry.strict = strict;
    }

    /**
     * Fills the table of encrypted strings.
     */
    private static void loadStrings() {
        try {
            // The working key is the seed XORed with a fixed mask. a(int, long) applies the same
            // mask to the key it receives.
            keySeed = -2801885826742564744L;
            long decryptedKey = keySeed ^ 0x4d054de18bc942fcL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyData = new byte[8];
            {
                // Splits the long into bytes, high byte first. Shifting left by i*8 and then right
                // by 56 isolates byte i, so 0x0102030405060708L becomes {1, 2, 3, 4, 5, 6, 7, 8}.
                keyData[0] = (byte) (int) (decryptedKey >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyData[i] = (byte) (int) (decryptedKey << i * 8 >>> 56);
                }
            }
            SecretKey key = factory.generateSecret(new DESKeySpec(keyData));
            // Decrypt mode with an all-zero 8-byte IV, the same setup that a(int, long) uses.
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));

            // The round number picks which block of assignments fills encodedStrings. Each slot
            // receives the text returned by one of the Text* helper classes.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = TextVault.restore("", (byte) 69, 70);
                        encodedStrings[1] = TextArchive.unmask("", (byte) 69, 65);
                        encodedStrings[2] = TextLedger.unmask("", (byte) 69, 65);
                        encodedStrings[3] = TextCache.unscramble("", (byte) 69, 66);
                        encodedStrings[4] = TextPool.reveal("", (byte) 69, 69);
                        encodedStrings[5] = TextStore.unwrap("", (byte) 69, 68);
                        encodedStrings[6] = TextBank.reveal("", (byte) 69, 69);
                        encodedStrings[7] = TextLedger.restore("", (byte) 69, 70);
                        encodedStrings[8] = TextDepot.unwrap("", (byte) 69, 68);
                        encodedStrings[9] = TextReserve.unscramble("", (byte) 69, 66);
                        encodedStrings[10] = TextReserve.unpack("", (byte) 69, 67);
                        encodedStrings[11] = TextCatalog.unmask("", (byte) 69, 65);
                        encodedStrings[12] = TextIndex.unmask("", (byte) 69, 65);
                        encodedStrings[13] = TextShelf.unscramble("", (byte) 69, 66);
                        break;
                    case 1:
                        encodedStrings[0] = TextPool.unmask("", (byte) 69, 65);
                        encodedStrings[1] = TextArchive.unmask("", (byte) 69, 65);
                        encodedStrings[2] = TextCrate.reveal("", (byte) 69, 69);
                        encodedStrings[3] = TextDepot.unwrap("", (byte) 69, 68);
                        encodedStrings[4] = TextChest.reveal("", (byte) 69, 69);
                        encodedStrings[5] = TextBundle.reveal("", (byte) 69, 69);
                        encodedStrings[6] = TextArchive.unscramble("", (byte) 69, 66);
                        encodedStrings[7] = TextStore.restore("", (byte) 69, 70);
                        encodedStrings[8] = TextLibrary.reveal("", (byte) 69, 69);
                        encodedStrings[9] = TextSafe.unscramble("", (byte) 69, 66);
                        encodedStrings[10] = TextLocker.restore("", (byte) 69, 70);
                        encodedStrings[11] = TextLibrary.unpack("", (byte) 69, 67);
                        encodedStrings[12] = TextLibrary.unmask("", (byte) 69, 65);
                        encodedStrings[13] = TextReserve.unwrap("", (byte) 69, 68);
                        break;
                    case 2:
                        encodedStrings[0] = TextSafe.reveal("", (byte) 69, 69);
                        break;
                    case 4:
                        encodedStrings[0] = TextTable.unpack("", (byte) 69, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows checked crypto exceptions unchanged and undeclared, so a failure here
            // surfaces from the static initializer and class initialization fails.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * get the value of a reader associated with a already initialized configuration
     *
     * @param reader  ConfigReader shouldn't be null
     * @param entries
     * @return the raw value or null otherwise
     */
    @Nullable
    public static Object getValue(ConfigReader reader, ServerEntry entries) {

        // An entry that has never been given a row holds missingSlot, and the method returns null
        // for it without touching the table.
        int index = entries.slot;
        if (index != missingSlot) {
            Bucket[] buckets = bucketTable[index];
            // The column is the reader's int; only the upper bound is checked explicitly, and a
            // negative value falls to Java's own array check.
            int configKey = reader.getInt();
            // The explicit check builds a message that names the reader, its column and the row
            // length. Decoded message parts are joined between these values.
            if (configKey >= buckets.length)
                throw new ArrayIndexOutOfBoundsException(lookupErrorText(lookupErrorId, lookupErrorKey ^ lookupErrorMask) + reader + lookupReaderText(lookupReaderId, lookupReaderKey) + configKey + lookupLengthText(lookupLengthId, lookupLengthKey) + buckets.length);

            Bucket e = buckets[configKey];
            // An empty cell, meaning this reader never stored for this entry, falls through to
            // null.
            if (e != null) return e.value;
        }

        return null;
    }

    /**
     * Walks keys from index i and returns the first config value that fits; if none fits, it
     * returns rawValue. A value is skipped when it is null, or when rawValue is non-null, not
     * Iterable, and its class is not a supertype of the found value's class. Example: keys
     * {"a","b"}, rawValue Integer 5, config a→"x", b→7: "x" is skipped because Integer is not
     * assignable from String, and 7 is returned.
     */
    private static Object resolveFrom(String[] keys, Object rawValue, ConfigReader2 config, int i) {
        if (i < keys.length) {
            Object nextRawValue = config.getRaw2(keys[i++]);
            if (nextRawValue == null || rawValue != null
                    && !(rawValue instanceof Iterable)
                    && !rawValue.getClass().isAssignableFrom(nextRawValue.getClass())) {
                // Recursion goes one level per skipped key, so the depth never exceeds
                // keys.length.
                return resolveFrom(keys, rawValue, config, i);
            }

            return nextRawValue;
        }

        return rawValue;
    }

    /**
     * Stores the given value into this entries configuration.
     *
     * @param reader  ConfigReader shouln't be null
     * @param entries
     * @param value   Value shouln't be null
     */
    public static void store(ConfigReader reader, ServerEntry entries, Object value, boolean formatValue) {

        // A row is allocated on an entry's first store. This happens before the null check, so a
        // rejected null value still leaves the entry with a row.
        if (entries.slot == unsetSlot) {
            grow(entries);
        }

        if (value == null) throw new IllegalArgumentException(nullValueText(nullValueId, nullValueKey ^ nullValueMask));

        // The reader converts the value into its stored form. A null result is rejected just like
        // a null input.
        Object configValue = reader.adapt(reader, value);
        if (configValue == null) throw new IllegalArgumentException(nullAdaptedText(nullAdaptedId & nullAdaptedMask, nullAdaptedKey));

        if (formatValue) {
            // Only Strings and Lists are formatted. Any other adapted value is stored exactly as
            // returned.
            if (configValue instanceof String) {
                configValue = TextSanitizer.capitalizeTitle((String) configValue);
            } else if (configValue instanceof List) {
                // Copies the list so formatting never mutates the caller's list. String elements
                // are passed through capitalizeTitle and all other elements are kept as they are.
                List<Object> list = new ArrayList<>((List<?>) configValue);
                if (!list.isEmpty()) {
                    list.replaceAll(o -> o instanceof String ? TextSanitizer.capitalizeTitle((String) o) : o);
                }
                // The copy, formatted or not, is always stored through ReadOnlyList.wrap,
                // including an empty list.
                configValue = ReadOnlyList.wrap(list);
            }
        }
        Bucket[] buckets = bucketTable[entries.slot];
        int configKey = reader.getInt();
        // A later store for the same reader and entry replaces the earlier Bucket, so the last
        // write wins. An out-of-range column throws before anything is written.
        if (configKey < buckets.length) {
            buckets[configKey] = new Bucket(reader, entries, configValue);
        } else {
            throw new ArrayIndexOutOfBoundsException(storeErrorText(storeErrorId, storeErrorKey) + reader + storeReaderText(storeReaderId, storeReaderKey) + configKey + storeLengthText(storeLengthId, storeLengthKey) + buckets.length);
        }
    }

    /**
     * initializes the array of configs that were storage in this provider
     *
     * @param readers readers to initialize
     * @param config
     */
    public static void storeAll(ConfigReader[] readers, ServerEntry mconf, ConfigReader2 config) {
        // The key is checked before it is read, so a config without it leaves the verbose flag
        // from setFlags unchanged.
        if (config.containsKey(verboseCheckText(verboseCheckId, verboseCheckKey ^ verboseCheckMask))) {
            verbose = config.getBoolean(verboseReadText(verboseReadId, verboseReadKey ^ verboseReadMask));
        }

        // Readers are stored in array order. If one reader throws, the readers before it stay
        // stored and the rest are skipped.
        for (int i = firstReader, len = readers.length; i < len; i++) {
            // Uses the ConfigReader2 overload, so each value is looked up in config and falls back
            // to the reader's raw value.
            store(readers[i], mconf, config, formatOnStoreAll != 0);
        }
    }

    /**
     * Links a call site to the string decoder {@code a(int, long)}.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Resolves the target by name and descriptor, then uses asType to adapt it to the type
            // the call site asks for. A type the target cannot be adapted to throws here.
            MethodHandle target = lookup.findStatic(ConfigRegistry.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(TextTable.restore("", (byte) 55, 70), ConfigRegistry.class.getClassLoader())).asType(type);
            // A MutableCallSite lets the target be replaced later. Linkage.site rejects it unless
            // its target type equals the requested type.
            return new MutableCallSite(target);
        } catch (Exception e) {
            // Any lookup or adaptation failure is wrapped with the call site's name and type in
            // the message.
            throw new RuntimeException(TextChest.unwrap("", (byte) 55, 68) + name + TextLedger.unmask("", (byte) 55, 65) + type.toString(), e);
        }
    }

    /**
     * Stores the given value into this entries configuration.
     *
     * @param reader ConfigReader shouln't be null
     * @param value  Value shouln't be null
     */
    public static void store(ConfigReader reader, Object value) {
        // The entry comes from the reader itself, and formatting follows defaultFormat.
        store(reader, reader.getKey(), value, defaultFormat != 0);
    }

    /**
     * Stores the given value into this entries configuration.
     *
     * @param reader ConfigReader shouln't be null
     * @param value  Value shouln't be null
     */
    public static void store(ConfigReader reader, ServerEntry entries, Object value) {
        // Formatting follows defaultFormatEntry instead of a caller's flag.
        store(reader, entries, value, defaultFormatEntry != 0);
    }

    public static boolean getStrict() {
        return strict;
    }

    /**
     * Decrypts the string at the given index once and caches it.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Strips the same mask that loadStrings applied, plus one more constant. All text helpers
        // pass keys through this single step.
        key = key ^ 0x30L ^ 0x4d054de18bc942fcL;

        // Decodes only on the first request for an index, and later calls return the cached
        // string. The check is not synchronized, so two threads can both decode the same index,
        // each storing its own result.
        if (decodedStrings[index] == null) {
            SecretKeyFactory secretKeyFactory;
            Cipher cipher;

            try {
                // Creates a new Cipher on every decode rather than sharing one, because a Cipher
                // keeps state between init and doFinal.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(TextReserve.reveal("", (byte) 7, 69));
            }

            byte[] keyData = new byte[8];
            {
                // Same big-endian byte split as in loadStrings.
                keyData[0] = (byte) (int) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyData[i] = (byte) (int) (key << i * 8 >>> 56);
                }
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyData));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            // The stored text is Base64 of the cipher output: it is Base64-decoded, decrypted and
            // read as UTF-8. A malformed entry throws from decode or doFinal, and the cache slot
            // stays null.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder()
                    .decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    /**
     * Builds a JSON tree of all stored values, grouped by server name. When {@code ignoreHidden} is set, a row stops
     * at its first hidden reader.
     */
    public static JSONObject toJson(boolean ignoreHidden) {
        // An empty object is returned when no store has run yet.
        JSONObject json = new JSONObject();
        if (bucketTable != null) {
            // Caches nodes by server name and by depth plus segment text, so readers sharing a
            // path prefix extend the same nested objects instead of overwriting one another.
            Map<String, JSONObject> chain = new HashMap<>();
            Bucket[][] table = bucketTable;
            int rows = table.length;
            for (int row = firstRow; row < rows; row++) {
                Bucket[] bucketsArray = table[row];
                int columns = bucketsArray.length;
                for (int column = firstColumn; column < columns; column++) {
                    Bucket bucket = bucketsArray[column];
                    if (bucket != null) {
                        ConfigReader reader = bucket.reader;
                        // break leaves only the current row. The other entries' rows are still
                        // walked.
                        if (ignoreHidden && reader instanceof ProxyPluginApi) {
                            break;
                        }
                        String servername = bucket.entry.servername;
                        // The first bucket seen for a server creates that server's top-level
                        // object and attaches it to the result. Later buckets for the same server
                        // reuse it.
                        JSONObject head = chain.computeIfAbsent(servername, key -> {
                            JSONObject object = new JSONObject();
                            json.put(servername, object);
                            return object;
                        });
                        // Only the reader's primary key is used to build the path, split on the
                        // separator text.
                        String[] split = reader.getSource()
                                .getKeys()[primaryKeyIndex].split(separatorText(separatorId, separatorKey));
                        JSONObject preSub = head;
                        // Every segment before the last parentSegmentOffset segments becomes a
                        // nested object. The segment at split.length - leafSegmentOffset names the
                        // leaf.
                        for (int i = firstSegment; i < split.length - parentSegmentOffset; i++) {
                            int finalI = i;
                            JSONObject finalPreSub = preSub;
                            // Prefixing the depth keeps the same segment name at different depths
                            // apart.
                            preSub = chain.computeIfAbsent(i + split[i], key1 -> {
                                JSONObject object = new JSONObject();
                                finalPreSub.put(split[finalI], object);
                                return object;
                            });
                        }
                        // A null value is written as JSONObject.NULL so the key still appears in
                        // the output.
                        preSub.put(split[split.length - leafSegmentOffset], bucket.value != null ? bucket.value : JSONObject.NULL);
                    }
                }
            }
        }
        return json;
    }

    /**
     * Extracts this entry value if any in the given config
     *
     * @param reader
     * @param entries
     * @param cc
     * @param formatValue
     */
    public static void store(ConfigReader reader, ServerEntry entries, ConfigReader2 cc, boolean formatValue) {
        // The reader's source keys list where to look in the config, and they are tried in order
        // by resolveFrom.
        String[] keys = reader.getSource()
                .getKeys();
        if (keys == null) throw new IllegalArgumentException(nullKeysText(nullKeysId, nullKeysKey));
        else if (keys.length == 0)
            throw new IllegalArgumentException(emptyKeysText(emptyKeysId, emptyKeysKey));
        // The reader's raw value is both the fallback and the type that any config value must fit,
        // so it must not be null. The error message includes the reader.
        Object rawValue = reader.getRawValue();
        if (rawValue == null) {
            throw new IllegalArgumentException(nullRawText(nullRawId, nullRawKey ^ nullRawMask) + reader);
        }
        // The resolved value may be rawValue itself when no key gives a fitting value.
        Object r = resolveFrom(keys, rawValue, cc, firstKeyIndex);
        store(reader, entries, r, formatValue);
    }

    public static boolean getVerbose() {
        return verbose;
    }

    /**
     * T is inferred as an unchecked type at the call, so a checked exception escapes without a
     * throws clause. The RuntimeException return type lets callers write "throw sneakyThrow(x)",
     * but the method never returns.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0. On the first call this links a call site through bootstrapHandle and caches it.
     * Later calls reuse the cached call site and invoke its target with (index, key).
     */
    private static String lookupErrorText(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        // If linking fails, the LinkageError is cached in place of the call site, and every later
        // call rethrows that same error from get().
        if (linked == null) {
            try {
                // The arguments reach bootstrap as (Lookup, name, MethodType). textType supplies
                // the (int, long) → String type that Linkage.site checks the target against.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call to match (int, long) → String exactly, which the cast and
            // the argument types provide.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, unchanged.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle to bootstrap, shared by all text helpers, so the lookup runs once.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ConfigRegistry.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted to a LinkageError so they can be cached and
                // rethrown the same way as other linkage errors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrap's (Lookup, String, MethodType) → Object signature, which findStatic
     * requires.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type of a(int, long), which every text call site must have.
     */
    private static MethodType textType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2; same lazy link and invoke as lookupErrorText. Its text follows the reader in
     * getValue's bound message.
     */
    private static String lookupReaderText(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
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

    /**
     * Cell 3; supplies the text placed before the row length in getValue's bound message.
     */
    private static String lookupLengthText(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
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

    /**
     * Cell 4; supplies store's message when a null value is rejected.
     */
    private static String nullValueText(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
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

    /**
     * Cell 5; supplies store's message when adapt returns null.
     */
    private static String nullAdaptedText(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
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

    /**
     * Cell 6; supplies the start of store's out-of-range message.
     */
    private static String storeErrorText(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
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

    /**
     * Cell 7; supplies the text after the reader in store's out-of-range message.
     */
    private static String storeReaderText(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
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

    /**
     * Cell 8; supplies the text before the row length in store's out-of-range message.
     */
    private static String storeLengthText(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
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

    /**
     * Cell 9; supplies the config key that storeAll checks for.
     */
    private static String verboseCheckText(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 10; supplies the key that storeAll reads the verbose flag from.
     */
    private static String verboseReadText(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 11; supplies the message for a null key array.
     */
    private static String nullKeysText(int index, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 12; supplies the message for an empty key array.
     */
    private static String emptyKeysText(int index, long key) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 13; supplies the message for a null raw value, which is followed by the reader.
     */
    private static String nullRawText(int index, long key) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 14; supplies the separator that toJson splits primary keys on.
     */
    private static String separatorText(int index, long key) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Lazily linked call sites and handles, caching either the result or the linkage error.
     */
    private static final class Linkage {
        /**
         * Fifteen cells cover indexes 0 to 14: cell 1 holds the bootstrap handle and each other
         * index belongs to one text helper. A record holds either a value or an error.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(15);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs a record only into an empty cell. Threads that link at the same
         * time all receive whichever record landed first, and a losing thread's result is
         * discarded.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is rethrown on every call, so a failed link never retries.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The bootstrap must return a CallSite whose target type equals arguments[2], the
         * requested MethodType. Errors pass through unchanged, and any other throwable is wrapped
         * in BootstrapMethodError.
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

        /**
         * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters. Its result is passed through an identity handle for the class in
         * arguments[2], which makes invoke check the result against that class.
         */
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
         * A LinkageError cause is returned as is. Otherwise the exception type picks the error
         * subclass, with IncompatibleClassChangeError as the default. The new error's cause is the
         * exception's own cause, or the exception itself when it has none.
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
         * Same unchecked rethrow as sneakyThrow, used for exceptions raised by invoked call site
         * targets.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
