/*
 * Keeps a map from string keys to byte arrays in memory and persists it to one binary file. The
 * constructor calls reload, which reads the file. If the file is absent, reload migrates entries
 * from a legacy text file beside it and saves them. The typed getters and putters (string, byte,
 * boolean) all go through setBytes and get3, so they share one map and one lock. Changes stay in
 * memory until save writes the whole map back. The static members produce message strings by
 * linking call sites lazily and decoding cached text by index.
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
import java.util.Collections;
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
 * Every public instance method is synchronized on the instance, so reads, writes, reload and save
 * exclude each other. Nested calls reenter the same lock, for example getFlag to getBoolean to
 * getByteOrNull to getByte to get3.
 */
public class FileCache {

    /**
     * Read only when building the legacy file name during migration.
     */
    private final String name;
    /**
     * Target of save and source of reload. Its parent directory is also where the legacy file is
     * looked up.
     */
    private final File file;
    /**
     * A HashMap, so save writes entries in no fixed order. Arrays are kept and handed out by
     * reference, not copied.
     */
    private final Map<String, byte[]> entries = new HashMap<>();

    @Nullable
    public synchronized byte[] get3(String key) {
        // Returns the stored array itself, so a caller that changes it also changes the cached
        // value. Returns null when the key is absent.
        return entries.get(key);
    }

    public synchronized void setString(String key, String value) {
        // Null is rejected. The text is encoded as UTF-8, matching getString, which decodes with
        // UTF-8.
        if (value != null) {
            this.setBytes(key, value.getBytes(StandardCharsets.UTF_8));
        } else {
            throw new IllegalArgumentException(site$0(nullValueMessageIndex, nullValueMessageKey));
        }
    }

    public synchronized boolean getBoolean(String key, boolean def) {
        Byte entry = getByteOrNull(key);
        // When the first stored byte equals trueByte, the result is bit 0 of trueResult; any other
        // byte gives bit 0 of falseResult. A missing key or an empty array gives def, because
        // getByteOrNull returns null for both.
        return entry != null ? entry.byteValue() == trueByte ? (trueResult & 1) != 0 : (falseResult & 1) != 0 : def;
    }

    public synchronized FileCache update(String key, Consumer<DataWriter> out) {
        // Stores whatever bytes StreamUtils.writeBinary produces from the consumer as one entry
        // and returns this for chaining; nothing reaches disk until save.
        return setBytes(key, StreamUtils.writeBinary(out));
    }

    public synchronized FileCache setBytes(String key, byte[] value) {
        if (value != null) {
            // Replaces any earlier value for the key. The caller's array is kept as is, so later
            // changes to it show in the cache.
            entries.put(key, value);
            return this;
        } else {
            throw new IllegalArgumentException(site$1(nullBytesMessageIndex, nullBytesMessageKey ^ nullBytesMessageMask));
        }
    }

    public synchronized Byte getByte(String key, @Nullable Byte def) {
        byte[] entry = get3(key);
        // Only the byte at firstByteIndex is read. An empty array counts as missing and yields
        // def, although contains still reports the key.
        return entry != null && entry.length > 0 ? Byte.valueOf(entry[firstByteIndex]) : def;
    }

    @Nullable
    public synchronized Byte getByteOrNull(String key) {
        return getByte(key, (Byte) null);
    }

    public synchronized boolean getFlag(String key) {
        // Passes a default of true exactly when defaultFlag is non-zero.
        return getBoolean(key, defaultFlag != 0);
    }

    public synchronized void reload() {
        try {
            // The map is cleared first. A load that fails partway keeps only the entries read
            // before the failure, and a missing file with no legacy file leaves the cache empty.
            entries.clear();
            if (file.exists()) {
                BufferedInputStream stream = FileUtils.newBufferedInput(file, new OpenOption[inputOptionCount]);
                try {
                    DataInputStream in = new DataInputStream(stream);
                    try {
                        // The file layout matches save: an int version, an int entry count, then
                        // one record per entry.
                        int version = in.readInt();
                        // A version above zero raises UnsupportedOperationException. That is not
                        // an IOException, so it escapes the catch at the end, leaving reload and
                        // the constructor.
                        if (version > 0) {
                            throw new UnsupportedOperationException(
                                    site$2(versionPrefixIndex, versionPrefixKey ^ versionPrefixMask) + file
                                            + site$3(versionMiddleIndex, versionMiddleKey ^ versionMiddleMask) + version
                                            + site$4(versionSuffixIndex & versionSuffixMask, versionSuffixKey) + supportedVersion);
                        }
                        int size = in.readInt();
                        // A count of zero or below reads no records.
                        for (int i = firstEntryIndex; i < size; i++) {
                            String key = in.readUTF();
                            // The length is a raw int. A negative value raises
                            // NegativeArraySizeException, which propagates. A truncated file
                            // raises EOFException, which is an IOException and gets logged.
                            byte[] bytes = new byte[in.readInt()];
                            in.readFully(bytes);
                            // If a key appears twice, the later record wins.
                            entries.put(key, bytes);
                        }
                    } catch (Throwable e) {
                        // On failure the data stream is closed before rethrowing; the outer
                        // handler then closes the buffered stream as well.
                        if (Collections.singletonList(in).get(inputDataErrorCloseIndex) != null) {
                            in.close();
                        }
                        throw e;
                    }
                    // On the normal path the data stream is closed first, then the buffered stream
                    // under it.
                    if (Collections.singletonList(in).get(inputDataCloseIndex) != null) {
                        in.close();
                    }
                } catch (Throwable e) {
                    if (Collections.singletonList(stream).get(inputErrorCloseIndex) != null) {
                        stream.close();
                    }
                    throw e;
                }
                if (Collections.singletonList(stream).get(inputCloseIndex) != null) {
                    stream.close();
                }
            } else {
                // migrate entries from the older storage format, then remove it
                File oldFile = new File(file.getParentFile(), name.toLowerCase(Locale.ENGLISH)
                        + site$5(legacyExtensionIndex, legacyExtensionKey ^ legacyExtensionMask));
                // The legacy name is built from name lower-cased with Locale.ENGLISH, so
                // locale-specific casing rules, such as Turkish dotted and dotless i, cannot
                // change it.
                if (oldFile.exists()) {
                    FileStorage fileStorage = new FileStorage(oldFile);
                    // Only keys under one section are read. Null or empty keys are skipped, and so
                    // are keys whose value reads back null.
                    for (String key : fileStorage.getKeys(site$6(legacySectionIndex, legacySectionKey))) {
                        if (key == null || key.isEmpty()) continue;

                        String encodedValue = fileStorage.getString(key);
                        if (encodedValue == null) continue;

                        // An empty string is kept without decoding. If decodeString returns null,
                        // the entry is dropped.
                        String value = !encodedValue.isEmpty() ? StringCipher2.decodeString(encodedValue) : encodedValue;
                        if (value != null) {
                            // In the key, each legacySeparator character becomes keySeparator. The
                            // value is stored as UTF-8 bytes, so getString reads it back
                            // unchanged.
                            entries.put(key.replace((char) legacySeparator, (char) keySeparator), value.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    // The new file is written before the legacy file is deleted. If save throws
                    // its RuntimeException, which the IOException catch does not take, the old
                    // file stays for the next attempt.
                    save();
                    // If immediate deletion fails, deletion is requested at JVM exit. Later
                    // reloads already skip this branch, because the new file now exists.
                    if (!oldFile.delete()) {
                        oldFile.deleteOnExit();
                    }
                }
            }
        } catch (IOException ex) {
            // Load I/O failures are logged, not thrown, and the cache keeps whatever was read up
            // to that point.
            ErrorLogger.log(site$7(loadErrorPrefixIndex, loadErrorPrefixKey) + file
                    + site$8(loadErrorSuffixIndex, loadErrorSuffixKey), ex);
        }
    }

    public FileCache(String name, File file) {
        this.name = name;
        this.file = file;
        // Loading runs inside the constructor, so a new instance already reflects the disk. An
        // unsupported version makes construction itself throw.
        reload();
    }

    @Nullable
    public synchronized String getString(String key, String def) {
        byte[] value = get3(key);
        // Decodes the stored bytes as UTF-8. def may be null, which is how getText reports a
        // missing key.
        return value != null ? new String(value, StandardCharsets.UTF_8) : def;
    }

    public synchronized void putBoolean(String key, boolean value) {
        // Booleans become single stored bytes, trueValue or falseValue narrowed to byte.
        // getBoolean later compares the first byte with trueByte.
        putByte(key, (byte) (value ? trueValue : falseValue));
    }

    public synchronized void putByte(String key, byte value) {
        // Allocates valueLength bytes and sets only the slot at valueIndex, so any other positions
        // stay zero.
        byte[] output = new byte[valueLength];
        output[valueIndex] = value;
        setBytes(key, output);
    }

    public synchronized void save() {
        try {
            // Creates the file before opening it for output.
            FileUtils.createFile(file);
            BufferedOutputStream stream = FileUtils.newBufferedOutput(file, new OpenOption[outputOptionCount]);
            try {
                DataOutputStream out = new DataOutputStream(stream);
                try {
                    // The layout mirrors reload. For each entry, writeUTF writes a two-byte length
                    // and the key in modified UTF-8, then an int value length and the raw bytes.
                    // For example, key "ab" with value {7} writes 00 02 61 62, then 00 00 00 01,
                    // then 07.
                    out.writeInt(fileVersion);
                    // The count is taken under the same lock as the loop, so it matches the number
                    // of records written.
                    out.writeInt(entries.size());
                    for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                        // A key whose modified UTF-8 form exceeds 65535 bytes makes writeUTF throw
                        // UTFDataFormatException. That is an IOException, so it surfaces as the
                        // RuntimeException below.
                        out.writeUTF(entry.getKey());
                        byte[] value = entry.getValue();
                        out.writeInt(value.length);
                        out.write(value);
                    }
                    // Flushes so buffered bytes reach the file before the streams close.
                    out.flush();
                } catch (Throwable e) {
                    if (Collections.singletonList(out).get(outputDataErrorCloseIndex) != null) {
                        out.close();
                    }
                    throw e;
                }
                if (Collections.singletonList(out).get(outputDataCloseIndex) != null) {
                    out.close();
                }
            } catch (Throwable e) {
                if (Collections.singletonList(stream).get(outputErrorCloseIndex) != null) {
                    stream.close();
                }
                throw e;
            }
            if (Collections.singletonList(stream).get(outputCloseIndex) != null) {
                stream.close();
            }
        } catch (IOException ex) {
            // Unlike reload, save reports I/O failure by throwing an unchecked exception whose
            // message includes the file.
            throw new RuntimeException(site$9(saveErrorPrefixIndex, saveErrorPrefixKey ^ saveErrorPrefixMask) + file
                    + site$10(saveErrorSuffixIndex, saveErrorSuffixKey ^ saveErrorSuffixMask), ex);
        }
    }

    public synchronized FileCache remove(String key) {
        // Does nothing if the key is absent, and the change is in memory only. Returns this for
        // chaining.
        entries.remove(key);
        return this;
    }

    public synchronized boolean contains(String key) {
        // Also true for keys stored with an empty array, which getByte treats as missing.
        return entries.containsKey(key);
    }

    @Nullable
    public synchronized String getText(String key) {
        // Returns null when the key is absent.
        return getString(key, null);
    }

    // links a call site to the static string decryptor of this class
    private static Object bootstrap(MethodHandles.Lookup lookup, String siteName, MethodType type) {
        // Looks up a static method of this class through the caller's lookup and adapts it with
        // asType to the type the site requested. The result is wrapped in a MutableCallSite, which
        // Linkage$.site then checks against that type.
        try {
            return new MutableCallSite(
                    lookup.findStatic(FileCache.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(LinkText.descriptor("", (byte) 116, 69), FileCache.class.getClassLoader()))
                            .asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException naming the requested
            // site and type.
            throw new RuntimeException(LinkErrorText.prefix("", (byte) 116, 68) + siteName
                    + LinkText.separator("", (byte) 116, 65) + type.toString(), e);
        }
    }

    /**
     * The static initializer below assigns these fields. Fields with initializers on their
     * declarations are set first, because they appear earlier in the class text.
     */
    private static long saveErrorPrefixMask;
    private static int legacySeparator;
    private static int outputCloseIndex;
    /**
     * Encoded text per index, filled by initStrings and read by a.
     */
    private static String[] zeroOffset;
    private static int falseResult;
    private static int loadErrorPrefixIndex;
    private static int legacySectionIndex;
    private static int outputDataErrorCloseIndex;
    private static long versionSuffixKey;
    private static long nullBytesMessageKey;
    /**
     * Final, assigned once at the end of the static initializer from sizeIndex.
     */
    private static final int sizeSnapshot;
    private static long legacySectionKey;
    private static int nullValueMessageIndex = Integer.reverse(0);
    private static int firstEntryIndex;
    private static long nullValueMessageKey = Long.reverse(-271438826206701916L);
    private static int inputErrorCloseIndex;
    private static long loadErrorPrefixKey;
    private static int outputOptionCount;
    private static long versionPrefixKey;
    private static int falseValue;
    private static long versionMiddleKey;
    private static int decryptedCount;
    private static int inputCloseIndex;
    private static int versionSuffixIndex;
    private static int trueResult;
    private static int keySeparator;
    private static int inputDataErrorCloseIndex;
    private static int sizeIndex;
    private static long versionPrefixMask;
    private static int versionSuffixMask;
    private static int inputOptionCount;
    private static int supportedVersion;
    private static long legacyExtensionMask;
    private static int encryptedCount;
    private static long saveErrorPrefixKey;
    private static int valueIndex;
    private static int legacyExtensionIndex;
    private static int loadErrorSuffixIndex;
    private static int trueValue;
    private static long loadErrorSuffixKey;
    private static long stringKeySeed;
    private static int inputDataCloseIndex;
    private static int fileVersion;
    private static int nullBytesMessageIndex;
    /**
     * Decoded results per index, filled lazily by a.
     */
    private static String[] decryptedCache;
    private static int valueLength;
    private static int outputDataCloseIndex;
    private static int versionMiddleIndex;
    private static long versionMiddleMask;
    private static int saveErrorPrefixIndex;
    private static int outputErrorCloseIndex;
    private static int firstByteIndex;
    private static int versionPrefixIndex;
    private static long saveErrorSuffixKey;
    private static long nullBytesMessageMask;
    private static int defaultFlag = 0 >>> 239 | 0 << ~239 + 1;
    private static long legacyExtensionKey;
    private static long saveErrorSuffixMask;
    private static int saveErrorSuffixIndex;
    private static int trueByte = (536870912 >>> 157 | 536870912 << -157) & ~0;

    static {
        trueResult = 16 >>> 196 | 16 << ~196 + 1;
        falseResult = (0 >>> 220 | 0 << ~220 + 1) & ~0;
        trueValue = (32 >>> 37 | 32 << -37) & ~0;
        falseValue = (0 >>> 93 | 0 << ~93 + 1) & ~0;
        firstByteIndex = 0 >>> 221 | 0 << ~221 + 1;
        valueLength = Integer.reverse(Integer.MIN_VALUE);
        valueIndex = Integer.reverse(0);
        nullBytesMessageIndex = Integer.reverse(Integer.MIN_VALUE);
        nullBytesMessageKey = Long.reverse(8951933210648073892L);
        nullBytesMessageMask = Long.reverse(Long.MIN_VALUE);
        inputOptionCount = Integer.reverse(0);
        versionPrefixIndex = (16777216 >>> 119 | 16777216 << ~119 + 1) & ~0;
        versionPrefixKey = Long.reverse(8951933210648073892L);
        versionPrefixMask = Long.reverse(Long.MIN_VALUE);
        versionMiddleIndex = Integer.reverse(-1073741824);
        versionMiddleKey = Long.reverse(8951933210648073892L);
        versionMiddleMask = Long.reverse(Long.MIN_VALUE);
        versionSuffixIndex = Integer.reverse(536870912);
        versionSuffixMask = -1 >>> 11 | -1 << -11;
        versionSuffixKey = Long.reverse(-271438826206701916L);
        supportedVersion = (0 >>> 140 | 0 << ~140 + 1) & ~0;
        firstEntryIndex = (0 >>> 218 | 0 << -218) & ~0;
        inputDataCloseIndex = 0 >>> 18 | 0 << ~18 + 1;
        inputDataErrorCloseIndex = Integer.reverse(0);
        inputCloseIndex = 0 >>> 222 | 0 << -222;
        inputErrorCloseIndex = (0 >>> 156 | 0 << ~156 + 1) & ~0;
        legacyExtensionIndex = Integer.reverse(-1610612736);
        legacyExtensionKey = Long.reverse(8951933210648073892L);
        legacyExtensionMask = Long.reverse(Long.MIN_VALUE);
        legacySectionIndex = Integer.reverse(1610612736);
        legacySectionKey = Long.reverse(-271438826206701916L);
        legacySeparator = (-402653184 >>> 90 | -402653184 << ~90 + 1) & ~0;
        keySeparator = 184 >>> 226 | 184 << -226;
        loadErrorPrefixIndex = Integer.reverse(-536870912);
        loadErrorPrefixKey = Long.reverse(-271438826206701916L);
        loadErrorSuffixIndex = Integer.reverse(268435456);
        loadErrorSuffixKey = Long.reverse(-271438826206701916L);
        outputOptionCount = Integer.reverse(0);
        fileVersion = Integer.reverse(0);
        outputDataCloseIndex = Integer.reverse(0);
        outputDataErrorCloseIndex = 0 >>> 154 | 0 << -154;
        outputCloseIndex = Integer.reverse(0);
        outputErrorCloseIndex = Integer.reverse(0);
        saveErrorPrefixIndex = Integer.reverse(-1879048192);
        saveErrorPrefixKey = Long.reverse(8951933210648073892L);
        saveErrorPrefixMask = Long.reverse(Long.MIN_VALUE);
        saveErrorSuffixIndex = (1073741825 >>> 221 | 1073741825 << -221) & ~0;
        saveErrorSuffixKey = Long.reverse(8951933210648073892L);
        saveErrorSuffixMask = Long.reverse(Long.MIN_VALUE);
        decryptedCount = Integer.reverse(-805306368);
        encryptedCount = Integer.reverse(-805306368);
        sizeIndex = Integer.reverse(0);
        // Both arrays are allocated before initStrings fills zeroOffset. Their two counts come
        // from the same expression, so the indexes line up.
        decryptedCache = new String[decryptedCount];
        zeroOffset = new String[encryptedCount];
        // Must run after both arrays exist, or the stores into zeroOffset would fail.
        initStrings();
        sizeSnapshot = sizeIndex;
    }

    // decrypts the encoded string at the given index and caches the result
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The working key mixes the caller's key with a fixed constant. Once an index is cached,
        // later calls return the cached text whatever key they pass.
        long derivedKey = key ^ 1L ^ 0x933bdf7fabada783L;
        // Each index is decoded at most once per successful call. There is no locking here, so two
        // concurrent first calls may both decode and both store.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherText.failure("", (byte) 108, 69));
            }

            byte[] keyData = new byte[8];
            // Key bytes are taken big-endian. Byte 0 is the top eight bits, and byte i comes from
            // shifting left by 8*i and keeping the top eight bits. For example, 0x0102030405060708
            // gives {1,2,3,4,5,6,7,8}.
            keyData[0] = (byte) (int) (derivedKey >>> 56);

            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE, and the initialization vector is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyData)),
                    new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, run through the cipher and read as UTF-8 before
            // caching.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(zeroOffset[index])), StandardCharsets.UTF_8);
        }

        return decryptedCache[index];
    }

    private static void initStrings() {
        try {
            stringKeySeed = 2696193305764813886L;
            // XORs the fixed seed with the same constant a uses, and builds the key bytes in the
            // same big-endian way.
            long key = stringKeySeed ^ 0x933bdf7fabada783L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            // With count fixed at 1, the loop runs once with counter 0, filling slots 0 through
            // 10.
            int count = 1;
            for (int counter = 0; counter < count; counter++) {
                switch (counter) {
                    case 0:
                        zeroOffset[0] = NullValueText.encoded("", (byte) 20, 69);
                        zeroOffset[1] = NullBytesText.encoded("", (byte) 20, 69);
                        zeroOffset[2] = VersionPrefixText.encoded("", (byte) 20, 70);
                        zeroOffset[3] = VersionMiddleText.encoded("", (byte) 20, 69);
                        zeroOffset[4] = VersionSuffixText.encoded("", (byte) 20, 69);
                        zeroOffset[5] = LegacyExtensionText.encoded("", (byte) 20, 67);
                        zeroOffset[6] = LegacySectionText.encoded("", (byte) 20, 70);
                        zeroOffset[7] = LoadErrorPrefixText.encoded("", (byte) 20, 70);
                        zeroOffset[8] = LoadErrorSuffixText.encoded("", (byte) 20, 69);
                        zeroOffset[9] = SaveErrorPrefixText.encoded("", (byte) 20, 69);
                        zeroOffset[10] = SaveErrorSuffixText.encoded("", (byte) 20, 67);
                        break;

                    case 1:
                        zeroOffset[0] = LoadErrorPrefixText.encoded("", (byte) 20, 70);
                        zeroOffset[1] = LoadErrorPrefixText.alternate("", (byte) 20, 68);
                        zeroOffset[2] = SpareText.encoded("", (byte) 20, 68);
                        zeroOffset[3] = LinkText.descriptor("", (byte) 20, 69);
                        zeroOffset[4] = BackupText.encoded("", (byte) 20, 66);
                        zeroOffset[5] = SpareText.alternate("", (byte) 20, 65);
                        zeroOffset[6] = SaveErrorSuffixText.alternate("", (byte) 20, 69);
                        zeroOffset[7] = ReserveText.encoded("", (byte) 20, 68);
                        zeroOffset[8] = LegacySectionText.alternate("", (byte) 20, 65);
                        zeroOffset[9] = LegacySectionText.fallback("", (byte) 20, 68);
                        zeroOffset[10] = LinkErrorText.encoded("", (byte) 20, 70);
                        break;

                    case 2:
                        zeroOffset[0] = ExtraText.encoded("", (byte) 20, 69);
                        break;

                    case 4:
                        zeroOffset[0] = LoadErrorPrefixText.fallback("", (byte) 20, 69);
                        break;

                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure is rethrown unchanged through sneakyThrow. Since this runs during static
            // initialization, a non-Error failure makes class initialization fail with
            // ExceptionInInitializerError.
            throw sneakyThrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The erased cast lets a checked throwable escape without a throws clause. The
        // RuntimeException return type lets callers write throw before the call.
        throw (T) thrown;
    }

    private static String site$0(int p0, long p1) {
        // Each site$ method owns one cell: site$0 uses cell 0, and site$1 through site$10 use
        // cells 2 through 11. Cell 1 holds the bootstrap handle shared by all of them.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // Links on first use by calling the bootstrap with this class's lookup, an empty
                // name and the type (int,long)String. A LinkageError is cached, so every later
                // call rethrows it.
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static type to be exactly (int,long)String. The String
            // cast and the int and long parameters supply this, and Linkage$.site has already
            // checked that the target has that type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, unwrapped, through Linkage$.pass.
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        // The bootstrap handle is resolved once and cached in cell 1 for all sites.
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(FileCache.class, "", type$0()),
                        null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure becomes the matching LinkageError, so it can be cached and
                // rethrown like the others.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        // Matches the parameters of bootstrap: lookup, site name and requested type.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type$1() {
        // The type every site$ method links to and invokes with.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String site$1(int p0, long p1) {
        // Same steps as site$0, using cell 2.
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$2(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$3(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$4(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$5(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$6(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$7(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$8(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$9(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$10(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError that linking raised, one per cell.
     */
    private static final class Linkage$ {
        /**
         * Twelve cells: eleven call sites plus the shared bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(12);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty cell. When threads race, the first stored
            // result wins, and every caller gets that one back from the following read.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A stored failure is rethrown on every use, so a failed link is never retried.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are the lookup, the name and the requested type, in that order, as
                // in the site$ callers.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The site's target type must equal the requested type, the third argument, or
                // linking fails.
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
                // Requires a bootstrap with at least two parameters, the first being a lookup. Its
                // result then passes through an identity handle for the class given as the third
                // argument, which checks it against that class.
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
            // A cause that is already a LinkageError is returned directly.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // The default is IncompatibleClassChangeError. IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException map to IllegalAccessError,
            // NoSuchMethodError and NoSuchFieldError.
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
            // The cause becomes the exception's own cause when it has one, otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same erased-cast rethrow as sneakyThrow, so a site's checked exceptions leave
            // without declaration.
            throw (T) thrown;
        }
    }
}
