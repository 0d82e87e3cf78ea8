/*
 * Keeps an in-memory map from string keys to byte arrays and writes it to one binary file as an
 * int header, an entry count, then each key in modified UTF-8 followed by a length-prefixed
 * payload. The constructor loads at once. load clears the map and refills it from the file, or,
 * when the file is absent, imports keys from an older text file beside it, saves, and deletes that
 * file. Typed put and get methods store booleans, single bytes and UTF-8 strings as byte arrays in
 * the same map, and every instance method synchronizes on the store. Message texts come from the
 * linkedString helpers, which bind a call site through a bootstrap handle once per helper and
 * cache both the binding and each decrypted string.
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
 * Each instance owns its own map and file; only the string tables and the linker cells in
 * CallSiteLinker are static and shared by all instances.
 */
public class FileByteStore {
    /**
     * The static int and long fields here are either index and key arguments for the linkedString
     * helpers or small constants of the byte format; the fields themselves are only assigned
     * during class initialization.
     */
    private static int nullBytesSite;
    private static int loadStreamFailIndex;
    private static int falseByte;
    private static int loadSuffixSite;
    private static long legacySuffixKey;
    private static int loadDataFailIndex;
    /**
     * Cache of plain strings by index; a null slot means method a has not decrypted that index
     * yet.
     */
    private static String[] decryptedStrings;
    private static long legacySectionKeyA;
    private static int inputOptionCount;
    private static int keySeparator;
    /**
     * Live contents of the store; values are kept as the very arrays handed to put, and nothing
     * reaches disk until save runs.
     */
    private final Map<String, byte[]> entries = new HashMap<>();
    private static long versionErrorKey;
    private static long nullStringKeyA;
    private static int saveErrorSite;
    private static int nullStringSite = Integer.reverse(0);
    private static int decryptedCount;
    private static int loadDataCloseIndex;
    private static int versionExpectedSite;
    /**
     * File that save writes and load reads.
     */
    private final File file;
    private static int legacySuffixSite;
    private static long versionExpectedKeyB;
    private static int encryptedCount;
    private static long keySeed;
    private static int versionFoundMask;
    private static int matchResult;
    private static long versionFoundKey;
    private static int otherResult;
    private static int outputOptionCount;
    private static int saveSuffixSite;
    private static int versionErrorSite;
    private static int storedTrue;
    private static long versionExpectedKeyA;
    private static int loadStreamCloseIndex;
    private static long nullStringKeyB;
    private static int legacySeparator;
    private static long saveErrorKeyB;
    private static int logArgCount;
    private static int firstByteIndex;
    private static int saveDataCloseIndex;
    private static int loadErrorSite;
    private static int supportedVersion;
    private static long nullBytesKey;
    private static int markerSeed;
    /**
     * Used only to build the legacy file name during migration in load.
     */
    private final String fileName;
    private static int legacySectionSite;
    private static long saveSuffixKey;
    private static long legacySectionKeyB;
    private static long loadSuffixKey;
    private static int defaultBoolean;
    private static int loadSuffixMask;
    private static long loadErrorKeyB;
    private static long loadErrorKeyA;
    private static int formatVersion;
    private static int singleByteIndex;
    /**
     * Final, so it must be assigned exactly once; the static initializer does so last, after
     * initStrings has run.
     */
    private static final int marker;
    private static int saveDataFailIndex;
    private static long saveErrorKeyA;
    private static int singleByteLength;
    private static int trueByte;
    private static int saveSuffixMask;
    private static int saveStreamCloseIndex;
    private static int versionFoundSite;
    /**
     * Base64 ciphertext per index, filled by initStrings and read by method a.
     */
    private static String[] encryptedStrings;
    private static int firstEntry;
    private static int saveStreamFailIndex;

    static {
        // Expressions of the form x >>> n | x << -n rotate x right by n mod 32; with x equal to 0
        // the result is 0 whatever the shift, so every index and count field set that way is zero.
        nullStringKeyA = Long.reverse(4501175234501030111L);
        nullStringKeyB = Long.reverse(4467570830351532032L);
        defaultBoolean = 0 >>> 190 | 0 << ~190 + 1;
        // 512 rotated right by 105 is a rotation by 105 mod 32 = 9 places, giving 512 >>> 9 = 1,
        // and & ~0 keeps all bits, so storedTrue is 1; matchResult, 256 rotated by 40 mod 32 = 8
        // places, is also 1, while otherResult is 0.
        storedTrue = (512 >>> 105 | 512 << -105) & ~0;
        matchResult = 256 >>> 40 | 256 << -40;
        otherResult = 0 >>> 41 | 0 << ~41 + 1;
        // Integer.reverse moves the sole top bit of MIN_VALUE to bit 0, so trueByte and
        // singleByteLength are 1; with falseByte at 0, putBoolean(true) stores the single byte 1
        // that getBoolean compares against storedTrue.
        trueByte = Integer.reverse(Integer.MIN_VALUE);
        falseByte = 0 >>> 237 | 0 << ~237 + 1;
        firstByteIndex = Integer.reverse(0);
        singleByteLength = Integer.reverse(Integer.MIN_VALUE);
        singleByteIndex = 0 >>> 96 | 0 << -96;
        nullBytesSite = (262144 >>> 242 | 262144 << -242) & ~0;
        nullBytesKey = Long.reverse(33604404149498079L);
        // A count of 0 yields empty OpenOption arrays in load and save, so no open options are
        // passed.
        inputOptionCount = Integer.reverse(0);
        versionErrorSite = (64 >>> 69 | 64 << ~69 + 1) & ~0;
        versionErrorKey = Long.reverse(33604404149498079L);
        versionFoundSite = (805306368 >>> 220 | 805306368 << ~220 + 1) & ~0;
        versionFoundMask = Integer.reverse(-1);
        versionFoundKey = Long.reverse(33604404149498079L);
        versionExpectedSite = Integer.reverse(536870912);
        versionExpectedKeyA = Long.reverse(4501175234501030111L);
        versionExpectedKeyB = Long.reverse(4467570830351532032L);
        // supportedVersion and formatVersion are both 0, so the header save writes passes the
        // check in load, which only rejects values above zero.
        supportedVersion = Integer.reverse(0);
        firstEntry = 0 >>> 199 | 0 << ~199 + 1;
        loadDataCloseIndex = (0 >>> 62 | 0 << ~62 + 1) & ~0;
        loadDataFailIndex = Integer.reverse(0);
        loadStreamCloseIndex = (0 >>> 227 | 0 << -227) & ~0;
        loadStreamFailIndex = 0 >>> 222 | 0 << -222;
        legacySuffixSite = (10485760 >>> 21 | 10485760 << -21) & ~0;
        legacySuffixKey = Long.reverse(33604404149498079L);
        legacySectionSite = (48 >>> 35 | 48 << -35) & ~0;
        legacySectionKeyA = Long.reverse(4501175234501030111L);
        legacySectionKeyB = Long.reverse(4467570830351532032L);
        legacySeparator = (15204352 >>> 146 | 15204352 << -146) & ~0;
        keySeparator = 23 >>> 191 | 23 << ~191 + 1;
        loadErrorSite = (229376 >>> 47 | 229376 << -47) & ~0;
        loadErrorKeyA = Long.reverse(4501175234501030111L);
        loadErrorKeyB = Long.reverse(4467570830351532032L);
        loadSuffixSite = (134217728 >>> 120 | 134217728 << -120) & ~0;
        loadSuffixMask = (-1 >>> 238 | -1 << ~238 + 1) & ~0;
        loadSuffixKey = Long.reverse(33604404149498079L);
        logArgCount = (0 >>> 152 | 0 << ~152 + 1) & ~0;
        outputOptionCount = Integer.reverse(0);
        formatVersion = (0 >>> 134 | 0 << ~134 + 1) & ~0;
        saveDataCloseIndex = 0 >>> 77 | 0 << ~77 + 1;
        saveDataFailIndex = Integer.reverse(0);
        saveStreamCloseIndex = (0 >>> 10 | 0 << ~10 + 1) & ~0;
        saveStreamFailIndex = (0 >>> 177 | 0 << ~177 + 1) & ~0;
        saveErrorSite = Integer.reverse(-1879048192);
        saveErrorKeyA = Long.reverse(4501175234501030111L);
        saveErrorKeyB = Long.reverse(4467570830351532032L);
        saveSuffixSite = 1280 >>> 199 | 1280 << -199;
        saveSuffixMask = Integer.reverse(-1);
        saveSuffixKey = Long.reverse(33604404149498079L);
        // -805306368 is 0xD0000000; reversing its bits gives 0xB = 11, so both string arrays get
        // eleven slots, matching indices 0 through 10 written by initStrings.
        decryptedCount = Integer.reverse(-805306368);
        encryptedCount = Integer.reverse(-805306368);
        markerSeed = (0 >>> 37 | 0 << -37) & ~0;
        // The arrays must exist before initStrings writes into encryptedStrings, or that call
        // would fail with a NullPointerException.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
        marker = markerSeed;
    }

    /**
     * load runs before the constructor returns; IOExceptions inside it are only logged, but a
     * rejected header or a failing save during migration propagates out of the constructor.
     */
    public FileByteStore(String fileName, File file) {
        this.fileName = fileName;
        this.file = file;
        this.load();
    }

    /**
     * true becomes the byte 1 and false the byte 0, stored as a one-byte array through putByte.
     */
    public synchronized FileByteStore putBoolean(String key, boolean value) {
        return this.putByte(key, (byte) (value ? trueByte : falseByte));
    }

    /**
     * One-element array holding the value at index 0, the same index getByte reads.
     */
    public synchronized FileByteStore putByte(String key, byte value) {
        byte[] buffer = new byte[singleByteLength];
        buffer[singleByteIndex] = value;
        return this.put(key, buffer);
    }

    /**
     * Null is rejected before encoding; an empty string is stored as a zero-length array, which
     * getString returns as an empty string but getByte treats as absent.
     */
    public synchronized FileByteStore putString(String key, String value) {
        if (value == null) {
            throw new IllegalArgumentException(linkedString3(nullStringSite, nullStringKeyA ^ nullStringKeyB));
        }
        return this.put(key, value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Replaces any earlier value for the key and returns this for chaining; the caller's array
     * itself is kept, so later changes to it alter the stored value and what save writes.
     */
    public synchronized FileByteStore put(String key, byte[] buffer) {
        if (buffer == null) {
            throw new IllegalArgumentException(linkedString0(nullBytesSite, FileByteStore.nullBytesKey));
        }
        this.entries.put(key, buffer);
        return this;
    }

    /**
     * Whatever array StreamCodec.writeWith produces goes through put, so it is subject to the same
     * null check.
     */
    public synchronized FileByteStore edit(String key, Consumer<DataOutputWriter> writer) {
        return this.put(key, StreamCodec.writeWith(writer));
    }

    /**
     * Removing a missing key does nothing; the change stays in memory until save.
     */
    public synchronized FileByteStore remove(String key) {
        this.entries.remove(key);
        return this;
    }

    public synchronized boolean contains(String key) {
        return this.entries.containsKey(key);
    }

    /**
     * Returns the stored array itself rather than a copy, or null when the key is absent.
     */
    @Nullable
    public synchronized byte[] getBytes(String key) {
        return this.entries.get(key);
    }

    @Nullable
    public synchronized Byte getByte(String key) {
        return this.getByte(key, (Byte) null);
    }

    /**
     * A missing key and a zero-length value both yield def; otherwise only the first byte is read,
     * so a three-byte value returns its byte at index 0.
     */
    public synchronized Byte getByte(String key, @Nullable Byte def) {
        byte[] result = this.getBytes(key);
        return result != null && result.length > 0 ? Byte.valueOf(result[firstByteIndex]) : def;
    }

    /**
     * defaultBoolean is 0, so a missing key reads as false.
     */
    public synchronized boolean getBoolean(String key) {
        return this.getBoolean(key, defaultBoolean != 0);
    }

    /**
     * Only a first byte equal to storedTrue (1) gives true; any other byte gives false, e.g. a
     * value written by putString whose first byte is 2 reads as false, while a missing or empty
     * value gives def.
     */
    public synchronized boolean getBoolean(String key, boolean def) {
        Byte result = this.getByte(key);
        return result != null
                ? result.byteValue() == storedTrue ? (matchResult & 1) != 0 : (otherResult & 1) != 0
                : def;
    }

    @Nullable
    public synchronized String getString(String key) {
        return this.getString(key, (String) null);
    }

    /**
     * The whole array is decoded as UTF-8; the String constructor substitutes the replacement
     * character for malformed sequences instead of failing.
     */
    @Nullable
    public synchronized String getString(String key, String def) {
        byte[] buffer = this.getBytes(key);
        return buffer != null ? new String(buffer, StandardCharsets.UTF_8) : def;
    }

    /**
     * Writes the whole map, replacing the file's contents; one entry with key "ab" and value {5}
     * takes 4 + 4 + 2 + 2 + 4 + 1 = 17 bytes, and entry order follows HashMap iteration, so it may
     * differ between saves.
     */
    public synchronized void save() {
        try {
            FileUtil.createFileSafely(this.file);
            BufferedOutputStream fos = FileUtil.openOutput(this.file, new OpenOption[outputOptionCount]);
            try {
                DataOutputStream dos = new DataOutputStream(fos);
                try {
                    // Header first, then the entry count, so load knows how many key and payload
                    // pairs follow.
                    dos.writeInt(formatVersion);
                    dos.writeInt(this.entries.size());

                    for (Map.Entry<String, byte[]> entry : this.entries.entrySet()) {
                        // writeUTF prefixes two length bytes; a key longer than 65535 encoded
                        // bytes raises UTFDataFormatException, which surfaces as the
                        // RuntimeException below.
                        dos.writeUTF(entry.getKey());
                        byte[] data = entry.getValue();
                        dos.writeInt(data.length);
                        dos.write(data);
                    }

                    // Pushes buffered bytes through to the file stream before the streams are
                    // closed.
                    dos.flush();
                } catch (Throwable e) {
                    // The index is 0, so the singleton list returns the stream itself and the test
                    // only checks that it is non-null; the data stream is closed before the file
                    // stream and the original throwable is rethrown, as with try-with-resources.
                    if (Collections.singletonList(dos).get(saveDataFailIndex) != null) {
                        dos.close();
                    }
                    throw e;
                }
                if (Collections.singletonList(dos).get(saveDataCloseIndex) != null) {
                    dos.close();
                }
            } catch (Throwable e) {
                if (Collections.singletonList(fos).get(saveStreamFailIndex) != null) {
                    fos.close();
                }
                throw e;
            }
            // Normal path: the file stream is closed after the data stream that wraps it.
            if (Collections.singletonList(fos).get(saveStreamCloseIndex) != null) {
                fos.close();
            }
        } catch (IOException e) {
            // IOExceptions become unchecked, with the file path in the message, so callers of save
            // need not catch checked exceptions.
            throw new RuntimeException(linkedString1(saveErrorSite, saveErrorKeyA ^ saveErrorKeyB)
                    + this.file + linkedString2(saveSuffixSite & saveSuffixMask, saveSuffixKey), e);
        }
    }

    public synchronized void load() {
        try {
            // Clearing first means keys absent from the file disappear on reload; if reading fails
            // partway, the map keeps only the entries read before the failure.
            this.entries.clear();
            if (this.file.exists()) {
                BufferedInputStream fis = FileUtil.openInput(this.file, new OpenOption[inputOptionCount]);
                try {
                    DataInputStream dis = new DataInputStream(fis);
                    try {
                        int magic = dis.readInt();
                        // A header above zero is rejected with a message holding the file, the
                        // value found and supportedVersion; zero and negative headers pass, and
                        // this exception is not caught by the IOException handler below.
                        if (magic > 0) {
                            throw new UnsupportedOperationException(linkedString4(versionErrorSite, versionErrorKey)
                                    + this.file
                                    + linkedString5(FileByteStore.versionFoundSite & versionFoundMask, versionFoundKey)
                                    + magic
                                    + linkedString6(versionExpectedSite, versionExpectedKeyA ^ versionExpectedKeyB)
                                    + supportedVersion);
                        }

                        // The loop runs count times, so a count of zero or below reads no entries.
                        int count = dis.readInt();

                        for (int i = firstEntry; i < count; i++) {
                            String key = dis.readUTF();
                            // Each payload is length-prefixed; a truncated file ends in
                            // EOFException, which reaches the logging handler below.
                            int length = dis.readInt();
                            byte[] data = new byte[length];
                            dis.readFully(data);
                            // If a key occurs twice in the file, the later payload replaces the
                            // earlier one.
                            this.entries.put(key, data);
                        }
                    } catch (Throwable e) {
                        if (Collections.singletonList(dis).get(loadDataFailIndex) != null) {
                            dis.close();
                        }
                        throw e;
                    }
                    // Same close pattern as in save, applied to the input streams.
                    if (Collections.singletonList(dis).get(loadDataCloseIndex) != null) {
                        dis.close();
                    }
                } catch (Throwable e) {
                    if (Collections.singletonList(fis).get(loadStreamFailIndex) != null) {
                        fis.close();
                    }
                    throw e;
                }
                if (Collections.singletonList(fis).get(loadStreamCloseIndex) != null) {
                    fis.close();
                }
            } else {
                // Migrate the legacy file next to this one, if present
                File old = new File(this.file.getParentFile(), this.fileName
                        .toLowerCase(Locale.ENGLISH) + linkedString7(legacySuffixSite, legacySuffixKey));
                // The legacy name is fileName lowercased with Locale.ENGLISH, so the result does
                // not depend on the default locale; if file has no parent, the name resolves
                // against the current directory.
                if (old.exists()) {
                    // Keys are taken from one section of the legacy file; null or empty keys and
                    // keys without a value are skipped.
                    ConfigFile2 reader = new ConfigFile2(old);

                    for (String oldKey : reader.keys(linkedString8(legacySectionSite,
                            legacySectionKeyA ^ legacySectionKeyB))) {
                        if (oldKey != null && !oldKey.isEmpty()) {
                            String oldValue = reader.getValue(oldKey);
                            if (oldValue == null) {
                                continue;
                            }

                            // Only non-empty values pass through TextUtil.decodeUtf8; an empty
                            // value is stored as a zero-length array.
                            if (!oldValue.isEmpty()) {
                                oldValue = TextUtil.decodeUtf8(oldValue);
                            }

                            // Every occurrence of the legacy separator character in a key is
                            // replaced by the current separator character before storing.
                            String realKey = oldKey.replace((char) legacySeparator, (char) keySeparator);
                            this.entries.put(realKey, oldValue.getBytes(StandardCharsets.UTF_8));
                        }
                    }

                    // The new file is written before the old one is removed, so if save throws,
                    // the delete below is never reached and the legacy data stays on disk.
                    this.save();
                    // If immediate deletion fails, deleteOnExit asks the JVM to remove the file at
                    // normal shutdown.
                    if (!old.delete()) {
                        old.deleteOnExit();
                    }
                }
            }
        } catch (IOException e) {
            // Read errors are logged with the file path rather than thrown, so the store keeps
            // whatever was loaded; logArgCount is 0, giving an empty argument array.
            PluginLogger.log(linkedString9(loadErrorSite, loadErrorKeyA ^ loadErrorKeyB)
                    + this.file + linkedString10(loadSuffixSite & loadSuffixMask, loadSuffixKey), e,
                    new Object[logArgCount]);
        }
    }

    /**
     * Decrypts and caches the string at the given index. Resolved by its name "a" from the bootstrap method.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key argument is mixed with two constants to give the 64-bit seed from which the DES
        // key bytes are cut.
        long seed = key ^ 0x7cL ^ 0x3c602c708b9999d2L;
        // Each index is decrypted at most once per successful call; later calls return the cached
        // string directly.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // Cipher and key factory are created on every cache miss; if either cannot be
                // created, a RuntimeException is thrown.
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(TextCodec.unshift("",
                        (byte) 2, 70));
            }
            // Key bytes are the seed's bytes, most significant first: rawKey[0] is bits 63..56,
            // and rawKey[i] = (seed << 8i) >>> 56, so i = 1 yields bits 55..48.
            byte[] rawKey = new byte[8];
            rawKey[0] = (byte) (int) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                rawKey[i] = (byte) (int) (seed << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(rawKey)), new IvParameterSpec(new byte[8]));
            // Ciphertext is Base64-decoded, decrypted, read as UTF-8 and stored in the cache slot
            // for this index.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Runs once from the static initializer and fills encryptedStrings before any linkedString
     * helper can use it.
     */
    private static void initStrings() {
        try {
            keySeed = -356879274213970308L;
            long seed = keySeed ^ 0x3c602c708b9999d2L;
            Cipher desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] rawDesKey = new byte[8];
            rawDesKey[0] = (byte) (int) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                rawDesKey[i] = (byte) (int) (seed << i * 8 >>> 56);
            }
            desCipher.init(2, keyFactory.generateSecret(new DESKeySpec(rawDesKey)), new IvParameterSpec(new byte[8]));
            // With rounds equal to 1, the loop runs only for j = 0, so case 0 supplies all the
            // stored ciphertexts.
            int rounds = 1;
            for (int j = 0; j < rounds; j++) {
                switch (j) {
                    case 0:
                        encryptedStrings[0] = TextVault.decode("",
                                (byte) 76, 65);
                        encryptedStrings[1] = TextMask.unpack("",
                                (byte) 76, 68);
                        encryptedStrings[2] = TextCodec.unshift("",
                                (byte) 76, 70);
                        encryptedStrings[3] = TextCodec.decode("",
                                (byte) 76, 65);
                        encryptedStrings[4] = TextShift.unmask("",
                                (byte) 76, 67);
                        encryptedStrings[5] = TextCipher.unpack("",
                                (byte) 76, 68);
                        encryptedStrings[6] = TextScrambler.unpack("",
                                (byte) 76, 68);
                        encryptedStrings[7] = TextShift.decode("",
                                (byte) 76, 65);
                        encryptedStrings[8] = TextKey.unwrap("",
                                (byte) 76, 69);
                        encryptedStrings[9] = TextSeed.unscramble("",
                                (byte) 76, 66);
                        encryptedStrings[10] = TextStore.decode("",
                                (byte) 76, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = TextPool.decode("",
                                (byte) 76, 65);
                        encryptedStrings[1] = TextSeed.unwrap("",
                                (byte) 76, 69);
                        encryptedStrings[2] = TextScrambler.unscramble("",
                                (byte) 76, 66);
                        encryptedStrings[3] = TextBlock.unpack("",
                                (byte) 76, 68);
                        encryptedStrings[4] = TextFrame.unscramble("",
                                (byte) 76, 66);
                        encryptedStrings[5] = TextChunk.unscramble("",
                                (byte) 76, 66);
                        encryptedStrings[6] = TextCipher.unscramble("",
                                (byte) 76, 66);
                        encryptedStrings[7] = TextMask.unmask("",
                                (byte) 76, 67);
                        encryptedStrings[8] = TextFrame.unmask("",
                                (byte) 76, 67);
                        encryptedStrings[9] = TextSlice.unwrap("",
                                (byte) 76, 69);
                        encryptedStrings[10] = TextCodec.unmask("",
                                (byte) 76, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = TextKey.unshift("",
                                (byte) 76, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = TextKey.unscramble("",
                                (byte) 76, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // Any throwable, checked ones included, escapes unchanged through rethrow; since this
            // runs during class initialization, it makes that initialization fail.
            throw rethrow(undeclared);
        }
    }

    /**
     * Bootstrap for the string call sites: binds them to the decrypting method.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up a static method of this class by name and descriptor, adapts it to the
            // requested call type with asType, and wraps it in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(FileByteStore.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextMask.decode("",
                            (byte) 112, 65), FileByteStore.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Failures are wrapped with the requested name and call type in the message.
            throw new RuntimeException(TextShift.decode("",
                    (byte) 112, 65) + name + TextPiece.unpack("", (byte) 112, 68)
                    + type.toString(), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked because of erasure, so a checked throwable leaves without
        // wrapping; the RuntimeException return type lets callers write throw rethrow(e) so the
        // compiler sees that path end.
        throw (T) thrown;
    }

    /**
     * Uses cell 0; the first call binds and stores the call site, and later calls reuse it; a
     * LinkageError is stored too, so every later call rethrows it without retrying.
     */
    private static String linkedString0(int index, long key) {
        CallSiteLinker state = CallSiteLinker.states.get(0);
        if (state == null) {
            try {
                state = CallSiteLinker.store(0, CallSiteLinker.bind(bootstrapHandle(), MethodHandles.lookup(), "",
                        siteType()), null);
            } catch (LinkageError failure) {
                state = CallSiteLinker.store(0, null, failure);
            }
        }
        try {
            // invokeExact needs the symbolic type (int, long)String exactly; the String cast and
            // the primitive arguments form that type, and changing either raises
            // WrongMethodTypeException.
            return (String) ((CallSite) state.value()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinker.relay(failure);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by all linkedString helpers; reflective failures
     * are turned into a LinkageError by failure and cached, so every later use throws it.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker state = CallSiteLinker.states.get(1);
        if (state == null) {
            try {
                state = CallSiteLinker.store(1,
                        MethodHandles.lookup().findStatic(FileByteStore.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException failure) {
                state = CallSiteLinker.store(1, null, CallSiteLinker.failure(failure));
            } catch (LinkageError failure) {
                state = CallSiteLinker.store(1, null, failure);
            }
        }
        return (MethodHandle) state.value();
    }

    /**
     * (Lookup, String, MethodType)Object, the signature bootstrap declares.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long)String, passed to bind as the expected target type and matching the invokeExact
     * calls.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as linkedString0 with its own cell, 2; each helper needs a separate cell so one
     * binding does not overwrite another.
     */
    private static String linkedString1(int index, long key) {
        CallSiteLinker state = CallSiteLinker.states.get(2);
        if (state == null) {
            try {
                state = CallSiteLinker.store(2, CallSiteLinker.bind(bootstrapHandle(), MethodHandles.lookup(), "",
                        siteType()), null);
            } catch (LinkageError failure) {
                state = CallSiteLinker.store(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) state.value()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinker.relay(failure);
        }
    }

    /**
     * Cell 3; used for the suffix of the save error message.
     */
    private static String linkedString2(int index, long key) {
        CallSiteLinker state = CallSiteLinker.states.get(3);
        if (state == null) {
            try {
                state = CallSiteLinker.store(3, CallSiteLinker.bind(bootstrapHandle(), MethodHandles.lookup(), "",
                        siteType()), null);
            } catch (LinkageError failure) {
                state = CallSiteLinker.store(3, null, failure);
            }
        }
        try {
            return (String) ((CallSite) state.value()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinker.relay(failure);
        }
    }

    /**
     * Cell 4; used for the message when putString receives null.
     */
    private static String linkedString3(int index, long key) {
        CallSiteLinker state = CallSiteLinker.states.get(4);
        if (state == null) {
            try {
                state = CallSiteLinker.store(4, CallSiteLinker.bind(bootstrapHandle(), MethodHandles.lookup(), "",
                        siteType()), null);
            } catch (LinkageError failure) {
                state = CallSiteLinker.store(4, null, failure);
            }
        }
        try {
            return (String) ((CallSite) state.value()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinker.relay(failure);
        }
    }

    /**
     * Cells 5, 6 and 7 belong to the three parts of the header rejection message in load.
     */
    private static String linkedString4(int index, long key) {
        CallSiteLinker state = CallSiteLinker.states.get(5);
        if (state == null) {
            try {
                state = CallSiteLinker.store(5, CallSiteLinker.bind(bootstrapHandle(), MethodHandles.lookup(), "",
                        siteType()), null);
            } catch (LinkageError failure) {
                state = CallSiteLinker.store(5, null, failure);
            }
        }
        try {
            return (String) ((CallSite) state.value()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinker.relay(failure);
        }
    }

    private static String linkedString5(int index, long key) {
        CallSiteLinker state = CallSiteLinker.states.get(6);
        if (state == null) {
            try {
                state = CallSiteLinker.store(6, CallSiteLinker.bind(bootstrapHandle(), MethodHandles.lookup(), "",
                        siteType()), null);
            } catch (LinkageError failure) {
                state = CallSiteLinker.store(6, null, failure);
            }
        }
        try {
            return (String) ((CallSite) state.value()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinker.relay(failure);
        }
    }

    private static String linkedString6(int index, long key) {
        CallSiteLinker state = CallSiteLinker.states.get(7);
        if (state == null) {
            try {
                state = CallSiteLinker.store(7, CallSiteLinker.bind(bootstrapHandle(), MethodHandles.lookup(), "",
                        siteType()), null);
            } catch (LinkageError failure) {
                state = CallSiteLinker.store(7, null, failure);
            }
        }
        try {
            return (String) ((CallSite) state.value()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinker.relay(failure);
        }
    }

    /**
     * Cell 8; supplies the suffix of the legacy file name.
     */
    private static String linkedString7(int index, long key) {
        CallSiteLinker state = CallSiteLinker.states.get(8);
        if (state == null) {
            try {
                state = CallSiteLinker.store(8, CallSiteLinker.bind(bootstrapHandle(), MethodHandles.lookup(), "",
                        siteType()), null);
            } catch (LinkageError failure) {
                state = CallSiteLinker.store(8, null, failure);
            }
        }
        try {
            return (String) ((CallSite) state.value()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinker.relay(failure);
        }
    }

    /**
     * Cell 9; supplies the legacy section whose keys are migrated.
     */
    private static String linkedString8(int index, long key) {
        CallSiteLinker state = CallSiteLinker.states.get(9);
        if (state == null) {
            try {
                state = CallSiteLinker.store(9, CallSiteLinker.bind(bootstrapHandle(), MethodHandles.lookup(), "",
                        siteType()), null);
            } catch (LinkageError failure) {
                state = CallSiteLinker.store(9, null, failure);
            }
        }
        try {
            return (String) ((CallSite) state.value()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinker.relay(failure);
        }
    }

    /**
     * Cells 10 and 11 supply the two parts of the load error log message.
     */
    private static String linkedString9(int index, long key) {
        CallSiteLinker state = CallSiteLinker.states.get(10);
        if (state == null) {
            try {
                state = CallSiteLinker.store(10, CallSiteLinker.bind(bootstrapHandle(), MethodHandles.lookup(), "",
                        siteType()), null);
            } catch (LinkageError failure) {
                state = CallSiteLinker.store(10, null, failure);
            }
        }
        try {
            return (String) ((CallSite) state.value()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinker.relay(failure);
        }
    }

    /**
     * Last helper; 11 is the highest cell in the twelve-slot states array.
     */
    private static String linkedString10(int index, long key) {
        CallSiteLinker state = CallSiteLinker.states.get(11);
        if (state == null) {
            try {
                state = CallSiteLinker.store(11, CallSiteLinker.bind(bootstrapHandle(), MethodHandles.lookup(), "",
                        siteType()), null);
            } catch (LinkageError failure) {
                state = CallSiteLinker.store(11, null, failure);
            }
        }
        try {
            return (String) ((CallSite) state.value()).getTarget().invokeExact(index, key);
        } catch (Throwable failure) {
            throw CallSiteLinker.relay(failure);
        }
    }

    /**
     * Lazily linked call site or method handle, or the error that linking raised.
     */
    private static final class CallSiteLinker {
        /**
         * Twelve cells: 0 and 2 to 11 for linkedString0 to linkedString10, and 1 for the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> states = new AtomicReferenceArray<>(12);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer fill a cell; returning the cell's current
         * content makes threads that raced all use the winning state.
         */
        static CallSiteLinker store(int cell, Object value, LinkageError error) {
            states.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return states.get(cell);
        }

        /**
         * A stored error is thrown again on every access instead of returning a value.
         */
        Object value() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the expected MethodType; the bootstrap result must be a CallSite whose
         * target has exactly that type.
         */
        static Object bind(MethodHandle bootstrap, Object... arguments) {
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
         * Requires a bootstrap handle with at least two parameters whose first is Lookup; the
         * identity handle for the class in arguments[2] checks that the result has that type.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is; otherwise the reflective exception is mapped
            // to the nearest LinkageError subclass.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            // Later checks override earlier ones, so NoSuchMethodException becomes
            // NoSuchMethodError and NoSuchFieldException becomes NoSuchFieldError.
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The new error was built without a cause, so initCause is allowed; it records the
            // original cause, or the exception itself when there is none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException relay(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
