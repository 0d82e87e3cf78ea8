/*
 * Keeps an in-memory map from string keys to byte arrays and persists it to one file in a small
 * binary layout: an int version, an entry count, then a modified-UTF-8 key, an int length and the
 * raw bytes for each entry. The constructor loads at once, and save writes the same layout back.
 * When the data file is absent, entries from a legacy file in the same directory are migrated,
 * saved in the new layout, and the legacy file is removed. Byte, boolean and string accessors all
 * work on that one map, and their error texts come from static helpers that call through lazily
 * linked method-handle call sites.
 */
package com.prisarel.antibot;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.OpenOption;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Every public instance method is synchronized on the store, so load, save and the accessors never
 * interleave on one instance; the static fields are set once per class load and shared by all
 * instances.
 */
public class DataStore {

    /**
     * Cache filled by a: slot i holds the decrypted text of encodedStrings[i] after its first
     * request and stays null before that.
     */
    private static String[] decodedStrings;
    /**
     * Base64 cipher text written by initStrings; its slots line up with decodedStrings.
     */
    private static String[] encodedStrings;
    /**
     * Set in initStrings and XORed there with a fixed mask to form the eight DES key bytes.
     */
    private static long keySeed;

    /**
     * The int and long fields down to reservedSeed are written only in the static block and then
     * read as constants: byte slots and lengths, option and argument counts, and index and key
     * pairs passed to the message helpers.
     */
    private static int defaultFlag;
    private static int trueByte;
    private static int trueBits;
    private static int falseBits;
    private static int trueValue;
    private static int falseValue;
    private static int byteIndex;
    private static int byteLength;
    private static int byteSlot;
    private static int nullBytesIndex;
    private static int nullBytesMask;
    private static long nullBytesKey;
    private static int readOptionCount;
    private static int versionPrefixIndex;
    private static int versionPrefixMask;
    private static long versionPrefixKey;
    private static int versionMiddleIndex;
    private static long versionMiddleKey;
    private static int versionSuffixIndex;
    private static long versionSuffixKey;
    private static long versionSuffixSalt;
    private static int supportedVersion;
    private static int firstEntry;
    private static int legacySuffixIndex;
    private static long legacySuffixKey;
    private static long legacySuffixSalt;
    private static int legacySectionIndex;
    private static long legacySectionKey;
    private static long legacySectionSalt;
    private static int legacySeparator;
    private static int keySeparator;
    private static int loadPrefixIndex;
    private static long loadPrefixKey;
    private static long loadPrefixSalt;
    private static int loadSuffixIndex;
    private static long loadSuffixKey;
    private static long loadSuffixSalt;
    private static int logArgCount;
    private static int writeOptionCount;
    private static int currentVersion;
    private static int savePrefixIndex;
    private static long savePrefixKey;
    private static int saveSuffixIndex;
    private static int saveSuffixMask;
    private static long saveSuffixKey;
    private static int decodedCount;
    private static int encodedCount;
    private static int reservedSeed;
    /**
     * Final, so it can be assigned only once; the static block does that after initStrings has
     * run.
     */
    private static final int reserved;
    private static int nullStringIndex = Integer.reverse(0);
    private static long nullStringKey = Long.reverse(998495404895901536L);
    private static long nullStringSalt;

    static {
        // Order matters here: the constants are computed first, then the two string arrays are
        // sized before initStrings writes into encodedStrings, and only then is reserved assigned.
        // An exception from initStrings leaves the static block, so the class fails to initialize.
        nullStringSalt = Long.reverse(6485183463413514240L);
        defaultFlag = (0 >>> 74 | 0 << -74) & ~0;
        // Integer.reverse moves bit 31 of Integer.MIN_VALUE to bit 0, giving 1, and reverse(0) is
        // 0. So trueByte, trueBits and trueValue are 1, while falseBits and falseValue are 0.
        trueByte = Integer.reverse(Integer.MIN_VALUE);
        trueBits = Integer.reverse(Integer.MIN_VALUE);
        falseBits = Integer.reverse(0);
        trueValue = Integer.reverse(Integer.MIN_VALUE);
        falseValue = Integer.reverse(0);
        byteIndex = Integer.reverse(0);
        // Java uses an int shift distance mod 32, so 193 becomes 1 and -193 becomes 31. Then 2>>>1
        // | 2<<31 = 1 | 0 = 1, making byteLength 1; the same rotate form applied to 0 yields 0 for
        // the counts below.
        byteLength = (2 >>> 193 | 2 << -193) & ~0;
        byteSlot = Integer.reverse(0);
        nullBytesIndex = Integer.reverse(Integer.MIN_VALUE);
        // ~38+1 is -38, a distance of 26. -1>>>6 | -1<<26 sets every bit, so the mask is -1 and
        // nullBytesIndex (1) passes through the & unchanged.
        nullBytesMask = (-1 >>> 38 | -1 << ~38 + 1) & ~0;
        nullBytesKey = Long.reverse(6330757363702568800L);
        readOptionCount = (0 >>> 65 | 0 << -65) & ~0;
        // Reversing a single high bit gives a small index: 2^30 becomes 2, 0xC0000000 becomes 3
        // and 2^29 becomes 4. Together with the later fields, the message helpers receive the
        // slots 0 through 10.
        versionPrefixIndex = Integer.reverse(1073741824);
        versionPrefixMask = Integer.reverse(-1);
        versionPrefixKey = Long.reverse(6330757363702568800L);
        versionMiddleIndex = Integer.reverse(-1073741824);
        versionMiddleKey = Long.reverse(6330757363702568800L);
        versionSuffixIndex = Integer.reverse(536870912);
        versionSuffixKey = Long.reverse(998495404895901536L);
        versionSuffixSalt = Long.reverse(6485183463413514240L);
        supportedVersion = Integer.reverse(0);
        firstEntry = Integer.reverse(0);
        legacySuffixIndex = 327680 >>> 144 | 327680 << -144;
        legacySuffixKey = Long.reverse(998495404895901536L);
        legacySuffixSalt = Long.reverse(6485183463413514240L);
        legacySectionIndex = Integer.reverse(1610612736);
        legacySectionKey = Long.reverse(998495404895901536L);
        legacySectionSalt = Long.reverse(6485183463413514240L);
        legacySeparator = Integer.reverse(1543503872);
        keySeparator = 771751936 >>> 248 | 771751936 << -248;
        loadPrefixIndex = Integer.reverse(-536870912);
        loadPrefixKey = Long.reverse(998495404895901536L);
        loadPrefixSalt = Long.reverse(6485183463413514240L);
        loadSuffixIndex = 65536 >>> 77 | 65536 << -77;
        loadSuffixKey = Long.reverse(998495404895901536L);
        loadSuffixSalt = Long.reverse(6485183463413514240L);
        logArgCount = 0 >>> 110 | 0 << ~110 + 1;
        writeOptionCount = 0 >>> 189 | 0 << -189;
        currentVersion = (0 >>> 11 | 0 << -11) & ~0;
        savePrefixIndex = Integer.reverse(-1879048192);
        savePrefixKey = Long.reverse(6330757363702568800L);
        saveSuffixIndex = Integer.reverse(1342177280);
        saveSuffixMask = Integer.reverse(-1);
        saveSuffixKey = Long.reverse(6330757363702568800L);
        // 11264 is 11·1024; the distance 170 mod 32 = 10 gives 11, and the other shift overflows
        // to 0. 176>>>4 is also 11, so both string arrays get 11 slots, one per index 0 through
        // 10.
        decodedCount = 11264 >>> 170 | 11264 << ~170 + 1;
        encodedCount = 176 >>> 4 | 176 << -4;
        reservedSeed = 0 >>> 103 | 0 << -103;
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initStrings();
        reserved = reservedSeed;
    }

    /**
     * Arrays are stored as passed in and returned as stored, so changing a returned array changes
     * the store's contents.
     */
    private final Map<String, byte[]> map;
    private final File dataFile;
    /**
     * Used only to build the legacy file name during migration.
     */
    private final String fileName;

    /**
     * Because load runs here, a version error it throws (UnsupportedOperationException) escapes
     * construction. I/O errors are only logged and can leave a partly filled map.
     */
    public DataStore(String fileName, File dataFile) {
        map = new HashMap<>();
        this.fileName = fileName;
        this.dataFile = dataFile;
        load();
    }

    /**
     * Hands the consumer to EmbeddedResources.toByteArray and stores the returned array through
     * put, so a null result is rejected just like any null value.
     */
    public synchronized DataStore edit(String path, Consumer<DataWriter> consumer) {
        return put(path, EmbeddedResources.toByteArray(consumer));
    }

    /**
     * Returns the first byte (byteIndex 0). For example, putByte("x", (byte) 7) stores {7} and
     * getByte("x", null) then gives 7; a missing key or an empty array yields def.
     */
    public synchronized Byte getByte(String k, @Nullable Byte def) {
        byte[] a = getBytes(k);
        return a != null && a.length > 0 ? Byte.valueOf(a[byteIndex]) : def;
    }

    @Nullable
    public synchronized Byte getByteOrNull(String k) {
        return getByte(k, (Byte) null);
    }

    /**
     * True only when the stored byte equals trueByte (1). On a match the nested ternary evaluates
     * (trueBits & 1) != 0, which is true; otherwise it evaluates (falseBits & 1) != 0, which is
     * false, so a stored 2 reads as false. A missing or empty entry gives def.
     */
    public synchronized boolean getBoolean(String k, boolean def) {
        Byte b = getByteOrNull(k);
        return b != null
                ? b.byteValue() == trueByte
                ? (trueBits & 1) != 0
                : (falseBits & 1) != 0
                : def;
    }

    /**
     * defaultFlag is 0, so an absent key reads as false.
     */
    public synchronized boolean getBooleanDefault(String s) {
        return getBoolean(s, defaultFlag != 0);
    }

    /**
     * Writes 1 for true and 0 for false, the same values getBoolean tests.
     */
    public synchronized DataStore putBoolean(String k, boolean v) {
        return putByte(k, (byte) (v ? trueValue : falseValue));
    }

    /**
     * byteLength is 1 and byteSlot is 0, so the value becomes a one-byte array that replaces any
     * earlier entry.
     */
    public synchronized DataStore putByte(String k, byte value) {
        byte[] b = new byte[byteLength];
        b[byteSlot] = value;
        return put(k, b);
    }

    @Nullable
    public synchronized byte[] getBytes(String key) {
        return map.get(key);
    }

    /**
     * Changes only the in-memory map, as every put does; nothing reaches disk until save runs.
     */
    public synchronized DataStore remove(String k) {
        map.remove(k);
        return this;
    }

    public synchronized boolean contains(String k) {
        return map.containsKey(k);
    }

    /**
     * Decodes the stored bytes as UTF-8. def is returned only when the key is absent, so an empty
     * array yields "".
     */
    @Nullable
    public synchronized String getString(String k, String def) {
        byte[] abyte = getBytes(k);
        return abyte != null ? new String(abyte, StandardCharsets.UTF_8) : def;
    }

    @Nullable
    public synchronized String getStringOrNull(String k) {
        return getString(k, (String) null);
    }

    /**
     * A null value is rejected with an IllegalArgumentException whose text comes from message slot
     * 1. An existing key is overwritten.
     */
    public synchronized DataStore put(String k, byte[] v) {
        if (v == null) {
            throw new IllegalArgumentException(nullBytesMessage(nullBytesIndex & nullBytesMask, nullBytesKey));
        }
        map.put(k, v);
        return this;
    }

    /**
     * A null string is rejected (message slot 0). The UTF-8 encoding here matches getString, so
     * the text round-trips.
     */
    public synchronized DataStore putString(String k, String v) {
        if (v == null) {
            throw new IllegalArgumentException(nullStringMessage(nullStringIndex, nullStringKey ^ nullStringSalt));
        }
        return put(k, v.getBytes(StandardCharsets.UTF_8));
    }

    public synchronized void load() {
        try {
            // Cleared first so a reload replaces the contents instead of merging with them.
            map.clear();
            if (dataFile.exists()) {
                // Passes an empty option array, since readOptionCount is 0.
                try (BufferedInputStream stream = FileUtils.openInputStream(dataFile, new OpenOption[readOptionCount]);
                        DataInputStream in = new DataInputStream(stream)) {
                    int version = in.readInt();
                    // Any version above 0 is rejected with a message that names the file, the
                    // version found and supportedVersion (0).
                    if (version > 0) {
                        throw new UnsupportedOperationException(versionErrorPrefix(versionPrefixIndex
                                & versionPrefixMask, versionPrefixKey)
                                + dataFile
                                + versionErrorMiddle(versionMiddleIndex, versionMiddleKey)
                                + version
                                + versionErrorSuffix(versionSuffixIndex, versionSuffixKey ^ versionSuffixSalt)
                                + supportedVersion);
                    }
                    int entries = in.readInt();
                    // readUTF matches save's writeUTF. A truncated file makes readInt or readFully
                    // throw EOFException, an IOException that is logged below; entries put before
                    // that point stay in the map.
                    for (int i = firstEntry; i < entries; i++) {
                        String key = in.readUTF();
                        byte[] value = new byte[in.readInt()];
                        in.readFully(value);
                        map.put(key, value);
                    }
                }
            } else {
                // Lowercasing with Locale.ENGLISH keeps the legacy name independent of the default
                // locale, where the Turkish dotted I, for example, would change it. The file sits
                // in dataFile's directory, and its suffix comes from message slot 5.
                File oldFile = new File(dataFile.getParentFile(),
                        fileName.toLowerCase(Locale.ENGLISH) + legacyFileSuffix(legacySuffixIndex,
                                legacySuffixKey ^ legacySuffixSalt));
                if (oldFile.exists()) { // migration mode
                    FileBackedStore store = new FileBackedStore(oldFile);
                    // Keys are read from the legacy section named by message slot 6.
                    for (String key : store.getKeys(legacySection(legacySectionIndex,
                            legacySectionKey ^ legacySectionSalt))) {
                        // Null or empty keys and null values are skipped. Non-empty values go
                        // through StringCrypto.decodeString, and empty ones are stored as empty
                        // arrays.
                        if (key != null && !key.isEmpty()) {
                            String value = store.getValue(key);
                            if (value == null)
                                continue;
                            if (!value.isEmpty()) {
                                value = StringCrypto.decodeString(value);
                            }
                            // Keys have one separator character swapped for another before they
                            // enter the map.
                            map.put(key.replace((char) legacySeparator, (char) keySeparator),
                                    value.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    // Saving before the delete means the data is already in the new file when the
                    // old one goes. If save throws, the exception stops load here and the legacy
                    // file stays. If the delete fails, deleteOnExit schedules it for JVM shutdown.
                    save();
                    if (!oldFile.delete()) {
                        oldFile.deleteOnExit();
                    }
                }
            }
        } catch (IOException e) {
            // I/O failures are logged rather than thrown, using message slots 7 and 8 around the
            // file. logArgCount is 0, so the varargs array is empty.
            Logger.error(loadErrorPrefix(loadPrefixIndex, loadPrefixKey ^ loadPrefixSalt) + dataFile
                    + loadErrorSuffix(loadSuffixIndex, loadSuffixKey ^ loadSuffixSalt), e,
                    new Object[logArgCount]);
        }
    }

    public synchronized void save() {
        try {
            // Creates the file if it does not exist before the stream is opened over it.
            FileUtils.createFileIfMissing(dataFile);
            try (BufferedOutputStream stream = FileUtils.openOutputStream(dataFile, new OpenOption[writeOptionCount]);
                    DataOutputStream out = new DataOutputStream(stream)) {
                // currentVersion is 0, which load's version check accepts.
                out.writeInt(currentVersion);

                out.writeInt(map.size());
                // Entries are written in HashMap iteration order, which is unspecified, so two
                // saves of equal contents can differ byte for byte.
                for (Map.Entry<String, byte[]> en : map.entrySet()) {
                    // writeUTF throws UTFDataFormatException, an IOException, when a key's encoded
                    // form exceeds 65535 bytes; that surfaces as the RuntimeException below.
                    out.writeUTF(en.getKey());
                    byte[] value = en.getValue();
                    out.writeInt(value.length);
                    out.write(value);
                }

                out.flush();
            }
        } catch (IOException e) {
            // Unlike load, save wraps an IOException in an unchecked exception (message slots 9
            // and 10), so callers see the failure.
            throw new RuntimeException(saveErrorPrefix(savePrefixIndex, savePrefixKey) + dataFile
                    + saveErrorSuffix(saveSuffixIndex & saveSuffixMask, saveSuffixKey), e);
        }
    }

    // Decrypts the encoded string at the given index once and caches it
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with fixed masks, one of which initStrings also uses on
        // keySeed.
        long derivedKey = key ^ 0x5aL ^ 0xcd42ec0b15fdfbf8L;
        // Only the first request for an index decrypts; later calls return the cached text. The
        // check is not synchronized.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory is rethrown as a RuntimeException
                // without the original exception attached.
                throw new RuntimeException(TextLibrary.alpha("",
                        (byte) 71, 65));
            }
            // Unpacks the long big-endian: for 0x0102030405060708 the left shift by i·8 followed
            // by >>>56 yields bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec takes the eight key bytes, and the IV is a
            // fixed eight-byte array.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The slot's text is Base64-decoded, decrypted and read as UTF-8, then cached before
            // it is returned.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Looks up a static method of DataStore by the name and descriptor built here, adapts it to
     * the requested type with asType and wraps it in a MutableCallSite. Any failure becomes a
     * RuntimeException whose message includes the site name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(DataStore.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextCollection.alpha("",
                    (byte) 66, 65), DataStore.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(TextCatalog.zeta("",
                    (byte) 66, 70) + name + TextSupply.gamma("", (byte) 66, 67) + type.toString(),
                    e);
        }
    }

    private static void initStrings() {
        try {
            // keySeed is set here, inside the static block, before it is used to derive the key
            // below.
            keySeed = 497776899405831088L;
            long key = keySeed ^ 0xcd42ec0b15fdfbf8L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, as in a.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With rounds at 1 the loop body runs for round 0 only, filling encodedStrings slots 0
            // through 10.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = TextVault.delta("",
                                (byte) 36, 68);
                        encodedStrings[1] = TextArchive.alpha("",
                                (byte) 36, 65);
                        encodedStrings[2] = TextLedger.beta("",
                                (byte) 36, 66);
                        encodedStrings[3] = TextRegistry.alpha("",
                                (byte) 36, 65);
                        encodedStrings[4] = TextCatalog.epsilon("",
                                (byte) 36, 69);
                        encodedStrings[5] = TextDepot.epsilon("",
                                (byte) 36, 69);
                        encodedStrings[6] = TextReserve.beta("",
                                (byte) 36, 66);
                        encodedStrings[7] = TextVault.zeta("",
                                (byte) 36, 70);
                        encodedStrings[8] = TextStock.alpha("",
                                (byte) 36, 65);
                        encodedStrings[9] = TextBank.epsilon("",
                                (byte) 36, 69);
                        encodedStrings[10] = TextCache.gamma("",
                                (byte) 36, 67);
                        break;
                    case 1:
                        encodedStrings[0] = TextDepot.delta("",
                                (byte) 36, 68);
                        encodedStrings[1] = TextRegistry.zeta("",
                                (byte) 36, 70);
                        encodedStrings[2] = TextShelf.epsilon("",
                                (byte) 36, 69);
                        encodedStrings[3] = TextShelf.zeta("",
                                (byte) 36, 70);
                        encodedStrings[4] = TextCrate.delta("",
                                (byte) 36, 68);
                        encodedStrings[5] = TextChest.zeta("",
                                (byte) 36, 70);
                        encodedStrings[6] = TextTable.delta("",
                                (byte) 36, 68);
                        encodedStrings[7] = TextVault.epsilon("",
                                (byte) 36, 69);
                        encodedStrings[8] = TextReserve.epsilon("",
                                (byte) 36, 69);
                        encodedStrings[9] = TextCrate.alpha("",
                                (byte) 36, 65);
                        encodedStrings[10] = TextArchive.gamma("",
                                (byte) 36, 67);
                        break;
                    case 2:
                        encodedStrings[0] = TextIndex.alpha("",
                                (byte) 36, 65);
                        break;
                    case 4:
                        encodedStrings[0] = TextRecord.epsilon("",
                                (byte) 36, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Every throwable, checked ones included, leaves unchanged through rethrow.
            throw rethrow(t);
        }
    }

    /**
     * Generic erasure makes the cast unchecked, so a checked Throwable is thrown without being
     * declared. The RuntimeException return type lets callers write "throw rethrow(t)" so the
     * compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable input) throws T {
        throw (T) input;
    }

    /**
     * Cell 0 caches the linked call site, or the LinkageError from linking it, so linking happens
     * at most once. Every later call reuses that result or rethrows the same error.
     */
    private static String versionErrorPrefix(int p0, long p1) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Links through the handle from bootstrapHandle, with this class's lookup, an
                // empty name and the (int, long)String type.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // The (String) cast and the int and long arguments must match the site type exactly;
            // otherwise invokeExact throws WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            // Whatever the target throws is passed through unchanged by Linkage.pass.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches a handle to a static method of this class of type (Lookup, String,
     * MethodType)Object. A reflective lookup failure is turned into the matching LinkageError by
     * Linkage.failure and cached like any other error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(DataStore.class, "", bootstrapType()),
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

    /**
     * Every message helper's call site must have this (int, long)String type, and Linkage.site
     * compares against it.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same scheme as versionErrorPrefix on cell 2; load calls it with index 3.
     */
    private static String versionErrorMiddle(int p0, long p1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme on cell 3; load calls it with index 4.
     */
    private static String versionErrorSuffix(int p0, long p1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme on cell 4; load calls it with index 5.
     */
    private static String legacyFileSuffix(int p0, long p1) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme on cell 5; load calls it with index 6.
     */
    private static String legacySection(int p0, long p1) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme on cell 6; load calls it with index 7.
     */
    private static String loadErrorPrefix(int p0, long p1) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme on cell 7; load calls it with index 8.
     */
    private static String loadErrorSuffix(int p0, long p1) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme on cell 8; putString calls it with index 0.
     */
    private static String nullStringMessage(int p0, long p1) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme on cell 9; put calls it with index 1.
     */
    private static String nullBytesMessage(int p0, long p1) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme on cell 10; save calls it with index 9.
     */
    private static String saveErrorPrefix(int p0, long p1) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same scheme on cell 11; save calls it with index 10.
     */
    private static String saveErrorSuffix(int p0, long p1) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily links the call sites that resolve the encrypted strings
    private static final class Linkage {
        /**
         * Twelve cells: cell 1 holds the bootstrap handle, and cells 0 and 2 through 11 hold one
         * call site each for the eleven message helpers.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(12);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first result into an empty cell. Reading the cell back
            // makes racing threads agree on that winner, even if their own attempt produced a
            // different site or error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cell that stored an error rethrows the same error on every call, so a failed link
         * stays failed.
         */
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
                // arguments[2] is the requested MethodType. A site whose target has any other type
                // is refused before it can be cached.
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
                // The bootstrap must take at least two parameters, the first a Lookup; otherwise
                // it fails as a BootstrapMethodError.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The bootstrap's result is passed through an identity handle for the class in
                // arguments[2], which converts it to that class.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already present as the cause is reused as is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // The later checks override the default: IllegalAccessException maps to
            // IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
            // to NoSuchFieldError, and anything else stays IncompatibleClassChangeError.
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
            // The new error's cause is the reflective exception's own cause when there is one,
            // otherwise the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked-cast trick as rethrow, so any throwable from a linked call reaches the
         * caller without wrapping.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
