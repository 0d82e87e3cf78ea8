/*
 * Keeps a map from string keys to byte arrays in memory and stores it as one binary file: the
 * constructor loads it, the put and remove methods change only memory, and save() rewrites the
 * whole file. Typed helpers store a byte, a boolean or a UTF-8 string as byte arrays and read them
 * back. When the file is missing, load() brings in entries from an older config file next to it,
 * saves them, then deletes that file. Every instance method is synchronized on the store. Error
 * messages come from an encrypted table filled in the static block, which is reached through the
 * decodeText methods, cached call sites and a(int, long).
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

public class PersistentByteStore {
    private static int loggedFlag;
    private static int dataInFailIndex;
    private static int fileInFailIndex;
    private static int expiryMaskLow;
    private static int allowedFlag;
    /**
     * Holds one Base64 ciphertext per message id, indexes 0 to 10. initStrings fills it and a(int,
     * long) reads it.
     */
    private static String[] hitResult;
    private static long loadErrorKey;
    private static int fileOutCloseIndex;
    private static long loadErrorSuffixKey;
    private static long saveErrorSuffixMask;
    private static int legacySectionMask;
    private static long nullDataKey;
    /**
     * Set as the last step of the static block, after initStrings has filled the table.
     */
    private static final int initState;
    private static int saveErrorSuffixIndex;
    private static long nullStringKey;
    private static int rejectFlag;
    private static long saveErrorSuffixKey;
    private static long sweepFlag;
    private static int outputOptionCount;
    private static long versionExpectedKey;
    private static int fileOutFailIndex;
    private static int rejectedFlag;
    private static int inputOptionCount;
    private static int logged;
    private static int legacySectionIndex;
    private static long saveErrorKey;
    /**
     * The live contents of the store. It keeps the caller's arrays themselves, so later changes to
     * an array passed to put show up in reads and in the next save.
     */
    private final Map<String, byte[]> entries = new HashMap<>();
    private static int versionFoundIndex;
    private static long versionExpectedMask;
    private static int supportedVersion;
    /**
     * Lazily filled plaintext for each message id. A null slot means a(int, long) has not
     * decrypted that id yet.
     */
    private static String[] decodedCache;
    private static int defaultBlocked;
    private static int nullDataIndex;
    private static int versionExpectedIndex;
    private static long versionErrorKey;
    private static int formatVersion;
    private static int dataInCloseIndex;
    private static int initMarker;
    private static int byteLength;
    private static long tableSeed;
    private static int windowMask;
    private static int nullStringIndex = 0 >>> 51 | 0 << ~51 + 1;
    private static long versionFoundMask;
    private static int loadErrorSuffixIndex;
    /**
     * The file that load reads and save writes. Its parent directory is also where load looks for
     * the older config file.
     */
    private final File rules;
    private static int tableSize;
    private static int cacheSize;
    private static long nullStringMask;
    private static int cacheCapacity;
    private static int entryFlag;
    private static long loadErrorMask;
    private static int saveErrorIndex;
    private static int windowSeed;
    private static int capacity;
    /**
     * Used only in lower case, to build the name of the older config file that load migrates.
     */
    private final String baseName;
    private static int fileFlag;
    private static int loadErrorIndex;
    private static long legacySuffixKey;
    private static int fileInCloseIndex;
    private static long probeIndex;
    private static int loadErrorSuffixMask;
    private static int blockedFlag;
    private static int dataOutCloseIndex;
    private static int dataOutFailIndex;

    static {
        // The static fields are computed with bit reversals and rotations. For example,
        // Integer.reverse(Integer.MIN_VALUE) moves the single top bit to bit 0 and gives 1, while
        // Integer.reverse(0) stays 0.
        nullStringKey = Long.reverse(2520110157847259726L);
        nullStringMask = Long.reverse(-4323455642275676160L);
        entryFlag = Integer.reverse(0);
        // Shift distances are taken mod 32. Here 16 >>> 196 shifts by 4 and gives 1, and 16 <<
        // -196 shifts by 28 and overflows to 0, so defaultBlocked is 1.
        defaultBlocked = 16 >>> 196 | 16 << -196;
        rejectFlag = (536870912 >>> 221 | 536870912 << ~221 + 1) & ~0;
        blockedFlag = Integer.reverse(0);
        allowedFlag = Integer.reverse(Integer.MIN_VALUE);
        rejectedFlag = Integer.reverse(0);
        windowMask = (0 >>> 44 | 0 << -44) & ~0;
        byteLength = Integer.reverse(Integer.MIN_VALUE);
        windowSeed = 0 >>> 112 | 0 << -112;
        nullDataIndex = Integer.reverse(Integer.MIN_VALUE);
        nullDataKey = Long.reverse(-1803345484428416434L);
        inputOptionCount = 0 >>> 68 | 0 << -68;
        fileFlag = Integer.reverse(1073741824);
        versionErrorKey = Long.reverse(-1803345484428416434L);
        versionFoundIndex = Integer.reverse(-1073741824);
        probeIndex = Long.reverse(2520110157847259726L);
        versionFoundMask = Long.reverse(-4323455642275676160L);
        versionExpectedIndex = Integer.reverse(536870912);
        versionExpectedKey = Long.reverse(2520110157847259726L);
        versionExpectedMask = Long.reverse(-4323455642275676160L);
        supportedVersion = (0 >>> 26 | 0 << ~26 + 1) & ~0;
        capacity = (0 >>> 222 | 0 << ~222 + 1) & ~0;
        dataInCloseIndex = (0 >>> 206 | 0 << ~206 + 1) & ~0;
        dataInFailIndex = Integer.reverse(0);
        fileInCloseIndex = (0 >>> 31 | 0 << ~31 + 1) & ~0;
        fileInFailIndex = Integer.reverse(0);
        expiryMaskLow = 40 >>> 131 | 40 << -131;
        loggedFlag = (-1 >>> 28 | -1 << -28) & ~0;
        legacySuffixKey = Long.reverse(-1803345484428416434L);
        legacySectionIndex = Integer.reverse(1610612736);
        legacySectionMask = -1 >>> 212 | -1 << ~212 + 1;
        sweepFlag = Long.reverse(-1803345484428416434L);
        logged = Integer.reverse(1543503872);
        cacheCapacity = (94208 >>> 107 | 94208 << ~107 + 1) & ~0;
        loadErrorIndex = 28672 >>> 204 | 28672 << ~204 + 1;
        loadErrorKey = Long.reverse(2520110157847259726L);
        loadErrorMask = Long.reverse(-4323455642275676160L);
        loadErrorSuffixIndex = Integer.reverse(268435456);
        loadErrorSuffixMask = -1 >>> 250 | -1 << ~250 + 1;
        loadErrorSuffixKey = Long.reverse(-1803345484428416434L);
        outputOptionCount = (0 >>> 50 | 0 << ~50 + 1) & ~0;
        formatVersion = 0 >>> 151 | 0 << ~151 + 1;
        dataOutCloseIndex = (0 >>> 129 | 0 << -129) & ~0;
        dataOutFailIndex = 0 >>> 46 | 0 << -46;
        fileOutCloseIndex = (0 >>> 242 | 0 << ~242 + 1) & ~0;
        fileOutFailIndex = Integer.reverse(0);
        saveErrorIndex = Integer.reverse(-1879048192);
        saveErrorKey = Long.reverse(-1803345484428416434L);
        saveErrorSuffixIndex = Integer.reverse(1342177280);
        saveErrorSuffixKey = Long.reverse(2520110157847259726L);
        saveErrorSuffixMask = Long.reverse(-4323455642275676160L);
        // By the same rotation arithmetic, cacheSize and tableSize both come out as 11, which
        // matches message ids 0 to 10 and the eleven slots initStrings writes.
        cacheSize = 369098752 >>> 249 | 369098752 << ~249 + 1;
        tableSize = Integer.reverse(-805306368);
        initMarker = 0 >>> 129 | 0 << -129;
        decodedCache = new String[cacheSize];
        hitResult = new String[tableSize];
        // Must run after both arrays are allocated, because it writes into hitResult and a(int,
        // long) later reads both arrays.
        initStrings();
        initState = initMarker;
    }

    /**
     * load() runs here, so a new store already holds the file's entries. An IOException is only
     * logged, but the UnsupportedOperationException for a newer format version is not caught and
     * escapes the constructor.
     */
    public PersistentByteStore(String name, File rules) {
        baseName = name;
        this.rules = rules;
        load();
    }

    /**
     * The null check comes before the map is touched, so a rejected call leaves the store
     * unchanged. Nothing is written to disk until save() is called. Returning this lets calls be
     * chained.
     */
    public synchronized PersistentByteStore put(String key, byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException(decodeText0(nullDataIndex, PersistentByteStore.nullDataKey));
        }
        entries.put(key, data);
        return this;
    }

    /**
     * Removing an absent key has no effect. As with put, only the in-memory map changes.
     */
    public synchronized PersistentByteStore remove(String key) {
        entries.remove(key);
        return this;
    }

    /**
     * The writer callback fills the array that CryptoUtils.buildBytes returns, and that array then
     * goes through the byte[] put with its null check.
     */
    public synchronized PersistentByteStore put(String key, Consumer<PacketWriter> save) {
        return put(key, CryptoUtils.buildBytes(save));
    }

    public synchronized boolean containsKey(String key) {
        return entries.containsKey(key);
    }

    /**
     * Returns the stored array itself, not a copy, so changing it changes the store.
     */
    public synchronized @Nullable byte[] getBytes(String key) {
        return entries.get(key);
    }

    /**
     * byteLength and windowSeed evaluate to 1 and 0, so the value is stored as a one-element array
     * holding just that byte.
     */
    public synchronized void putByte(String key, byte data) {
        byte[] dat = new byte[byteLength];
        dat[windowSeed] = data;
        put(key, dat);
    }

    /**
     * allowedFlag is 1 and rejectedFlag is 0. These match getBoolean, which treats only a first
     * byte equal to 1 as true.
     */
    public synchronized void putBoolean(String key, boolean data) {
        putByte(key, (byte) (data ? allowedFlag : rejectedFlag));
    }

    /**
     * Rejected before encoding, so a null string is never stored. The bytes are stored as UTF-8,
     * which getString also uses.
     */
    public synchronized void putString(String key, String data) {
        if (data == null) {
            throw new IllegalArgumentException(decodeText1(nullStringIndex, nullStringKey ^ nullStringMask));
        }
        put(key, data.getBytes(StandardCharsets.UTF_8));
    }

    public synchronized @Nullable Byte getByte(String key) {
        return getByte(key, (Byte) null);
    }

    /**
     * entryFlag is 0, so a missing key reads as false.
     */
    public synchronized boolean getFlag(String key) {
        return getBoolean(key, entryFlag != 0);
    }

    public synchronized boolean getBoolean(String key, boolean defaultValue) {
        Byte value = getByte(key);
        // A first byte of 1 gives true and any other byte gives false; rejectFlag is 1 and
        // blockedFlag is 0. For example, a key stored by putString("yes") starts with byte 121 and
        // reads as false. A missing key or an empty array gives defaultValue.
        return value != null ? (value.byteValue() == defaultBlocked ? (rejectFlag & 1) != 0 : (blockedFlag & 1) != 0) : defaultValue;
    }

    public synchronized Byte getByte(String key, @Nullable Byte defaultValue) {
        byte[] data = getBytes(key);
        // windowMask is 0, so this reads the first byte. The length check makes an empty array
        // fall back to defaultValue instead of throwing ArrayIndexOutOfBoundsException.
        return data != null && data.length > 0 ? Byte.valueOf(data[windowMask]) : defaultValue;
    }

    public synchronized @Nullable String getString(String key) {
        return getString(key, (String) null);
    }

    public synchronized @Nullable String getString(String key, String defaultValue) {
        byte[] data = getBytes(key);
        // Any stored bytes are decoded as UTF-8, including entries written by putByte. Byte
        // sequences that are not valid UTF-8 become replacement characters instead of causing an
        // error.
        return data != null ? new String(data, StandardCharsets.UTF_8) : defaultValue;
    }

    /**
     * File layout: an int version, an int entry count, then for each entry a modified-UTF-8 key,
     * an int length and that many bytes. save() writes the same layout.
     */
    public synchronized void load() {
        try {
            // The map is cleared first so that a reload drops keys that are no longer in the file.
            // If reading fails partway, the map keeps the entries read so far.
            entries.clear();
            if (rules.exists()) {
                // inputOptionCount is 0, so FileUtil gets an empty option array.
                BufferedInputStream input = FileUtil.openInput(this.rules, new OpenOption[inputOptionCount]);
                try {
                    DataInputStream stream = new DataInputStream(input);
                    try {
                        int length = stream.readInt();
                        // save() always writes version 0, and a positive version stops the load.
                        // The message carries the file, the version found and supportedVersion.
                        // This exception is not an IOException, so the handler at the end of load
                        // does not catch it.
                        if (length > 0) {
                            throw new UnsupportedOperationException(decodeText2(fileFlag, versionErrorKey) + this.rules
                                    + decodeText3(versionFoundIndex, probeIndex ^ versionFoundMask) + length
                                    + decodeText4(versionExpectedIndex, versionExpectedKey ^ versionExpectedMask) + supportedVersion);
                        }

                        // A count of zero or less reads no entries. The loop starts at capacity,
                        // which is 0.
                        int count = stream.readInt();
                        for (int index = capacity; index < count; index++) {
                            String key = stream.readUTF();
                            // A file cut short ends in EOFException from readInt or readFully.
                            // That is an IOException, so it is logged.
                            byte[] data = new byte[stream.readInt()];
                            stream.readFully(data);
                            // If a key appears twice in the file, the later value wins.
                            entries.put(key, data);
                        }
                    } catch (Throwable e) {
                        // get(0) on a one-element list returns the stream itself, so this is a
                        // null test. The stream is closed before the failure is rethrown, so the
                        // file handle is not left open.
                        if (Collections.singletonList(stream).get(dataInFailIndex) != null) {
                            stream.close();
                        }
                        throw e;
                    }
                    // Closing the DataInputStream also closes the buffered input beneath it, so
                    // the close further down runs on a stream that is already closed.
                    if (Collections.singletonList(stream).get(dataInCloseIndex) != null) {
                        stream.close();
                    }
                } catch (Throwable e) {
                    if (Collections.singletonList(input).get(fileInFailIndex) != null) {
                        input.close();
                    }
                    throw e;
                }
                if (Collections.singletonList(input).get(fileInCloseIndex) != null) {
                    input.close();
                }
            } else {
                // Migrates entries from the older configuration file, then removes it
                File oldConfig = new File(this.rules.getParentFile(), baseName.toLowerCase(Locale.ENGLISH) + decodeText5(expiryMaskLow & loggedFlag, legacySuffixKey));
                if (oldConfig.exists()) {
                    ConfigReader2 source = new ConfigReader2(oldConfig);
                    // Entries with a null or empty key are skipped, and so are keys whose
                    // decrypted value is null.
                    for (String key : source.getKeys(decodeText6(legacySectionIndex & legacySectionMask, sweepFlag))) {
                        if (key != null && !key.isEmpty()) {
                            String base64 = source.getDecryptedValue(key);
                            if (base64 == null) {
                                continue;
                            }

                            // An empty value is stored as an empty array without being decoded. A
                            // value whose decoding returns null is dropped.
                            String decoded = base64.isEmpty() ? base64 : TextDecoder.decodeString(base64);
                            if (decoded != null) {
                                // One key character is swapped for another, both computed in the
                                // static block, and the value is stored as UTF-8.
                                entries.put(key.replace((char) logged, (char) cacheCapacity), decoded.getBytes(StandardCharsets.UTF_8));
                            }
                        }
                    }
                    // The migrated entries are saved before the old file is deleted. If save
                    // throws, the old file stays, and the next load, which finds no rules file,
                    // migrates again.
                    save();
                    // If the delete fails, deleteOnExit asks for the file to be removed when the
                    // JVM ends.
                    if (!oldConfig.delete()) {
                        oldConfig.deleteOnExit();
                    }
                }
            }
        } catch (IOException e) {
            // Read failures are only logged, so callers go on with whatever entries were read
            // before the failure.
            ErrorLogger.log(decodeText7(loadErrorIndex, loadErrorKey ^ loadErrorMask) + rules + decodeText8(loadErrorSuffixIndex & loadErrorSuffixMask, loadErrorSuffixKey), e);
        }
    }

    /**
     * Rewrites the whole file from the current map, using the layout that load reads.
     */
    public synchronized void save() {
        try {
            // FileUtil.ensureFile is called before the output stream is opened.
            FileUtil.ensureFile(rules);
            BufferedOutputStream output = FileUtil.newBufferedOutput(this.rules, new OpenOption[outputOptionCount]);
            try {
                DataOutputStream stream = new DataOutputStream(output);
                try {
                    // formatVersion is 0, which passes load's check that the version is not
                    // positive. The count written is the map size, so it matches the number of
                    // records that follow.
                    stream.writeInt(formatVersion);
                    stream.writeInt(entries.size());
                    // HashMap iteration order is unspecified, so records can come out in a
                    // different order from one save to the next. load does not depend on their
                    // order.
                    for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                        // writeUTF throws UTFDataFormatException, an IOException, for a key over
                        // 65535 encoded bytes. That failure reaches the RuntimeException below.
                        stream.writeUTF(entry.getKey());
                        byte[] value = entry.getValue();
                        stream.writeInt(value.length);
                        stream.write(value);
                    }
                    // Flushing inside the try makes a write error from the buffer show up here,
                    // where the stream is still closed before the error is rethrown.
                    stream.flush();
                } catch (Throwable e) {
                    if (Collections.singletonList(stream).get(dataOutFailIndex) != null) {
                        stream.close();
                    }
                    throw e;
                }
                if (Collections.singletonList(stream).get(dataOutCloseIndex) != null) {
                    stream.close();
                }
            } catch (Throwable e) {
                if (Collections.singletonList(output).get(fileOutFailIndex) != null) {
                    output.close();
                }
                throw e;
            }
            if (Collections.singletonList(output).get(fileOutCloseIndex) != null) {
                output.close();
            }
        } catch (IOException e) {
            // Unlike load, which only logs, save turns an IOException into an unchecked
            // RuntimeException naming the file. That stops migration before the old file is
            // deleted.
            throw new RuntimeException(decodeText9(saveErrorIndex, saveErrorKey) + rules + decodeText10(saveErrorSuffixIndex, saveErrorSuffixKey ^ saveErrorSuffixMask), e);
        }
    }

    // Fills the encrypted string table used by a(int, long)
    private static void initStrings() {
        try {
            tableSeed = 8239171160267071300L;
            long seed = tableSeed ^ 0x5d15330ed723ba37L;
            Cipher e = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory f = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            // Builds an 8-byte DES key from the seed, most significant byte first. For i = 1, seed
            // << 8 drops the top byte and >>> 56 leaves what was the second byte in the low bits.
            byte[] key = new byte[8];
            key[0] = (byte) (seed >>> 56);

            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (seed << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE.
            e.init(2,
                    f.generateSecret(new DESKeySpec(key)),
                    new IvParameterSpec(new byte[8])
            );

            // The loop runs once, with n = 0, and fills hitResult slots 0 to 10, which match the
            // eleven message ids.
            int rounds = 1;
            for (int n = 0; n < rounds; n++) {
                switch (n) {
                    case 0:
                        hitResult[0] = EntryDecoder.restore("", (byte) 66, 70);
                        hitResult[1] = SlotDecoder.decode("", (byte) 66, 65);
                        hitResult[2] = CellDecoder.decode("", (byte) 66, 65);
                        hitResult[3] = RowDecoder.decode("", (byte) 66, 65);
                        hitResult[4] = FieldDecoder.restore("", (byte) 66, 70);
                        hitResult[5] = IndexDecoder.unmask("", (byte) 66, 66);
                        hitResult[6] = StringDecoderA.reveal("", (byte) 66, 69);
                        hitResult[7] = BlockDecoder.unwrap("", (byte) 66, 68);
                        hitResult[8] = SlotDecoder.decode("", (byte) 66, 65);
                        hitResult[9] = ChunkDecoder.restore("", (byte) 66, 70);
                        hitResult[10] = RowDecoder.restore("", (byte) 66, 70);
                        break;
                    case 1:
                        hitResult[0] = RowDecoder.unmask("", (byte) 66, 66);
                        hitResult[1] = IndexDecoder.unscramble("", (byte) 66, 67);
                        hitResult[2] = SegmentDecoder.unscramble("", (byte) 66, 67);
                        hitResult[3] = FieldDecoder.restore("", (byte) 66, 70);
                        hitResult[4] = SegmentDecoder.unscramble("", (byte) 66, 67);
                        hitResult[5] = RecordDecoder.reveal("", (byte) 66, 69);
                        hitResult[6] = ItemDecoder.unmask("", (byte) 66, 66);
                        hitResult[7] = TokenDecoder.unmask("", (byte) 66, 66);
                        hitResult[8] = ColumnDecoder.reveal("", (byte) 66, 69);
                        hitResult[9] = BlockDecoder.unwrap("", (byte) 66, 68);
                        hitResult[10] = PageDecoder.unwrap("", (byte) 66, 68);
                        break;
                    case 2:
                        hitResult[0] = ItemDecoder.unscramble("", (byte) 66, 67);
                        break;
                    case 4:
                        hitResult[0] = CellDecoder.unmask("", (byte) 66, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Any failure here, checked or not, escapes the static initializer, where the JVM
            // wraps it in ExceptionInInitializerError and the class fails to initialize.
            throw rethrow(t);
        }
    }

    /**
     * The unchecked cast to T is erased, so t is thrown as it is, even a checked exception, with
     * no throws clause needed. The RuntimeException return type lets callers write throw
     * rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // Bootstrap that binds the call sites to the string decoder a(int, long)
    private static Object bootstrapCallSite(MethodHandles.Lookup l, String n, MethodType t) {
        // asType(t) adapts the looked-up method handle to the call site's type. A mismatch throws
        // here and is wrapped with the call site's name and type in the message.
        try {
            return new MutableCallSite(l.findStatic(PersistentByteStore.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder3.unmask("",
                            (byte) 36, 66), PersistentByteStore.class.getClassLoader())).asType(t));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder27.reveal("", (byte) 36, 69) + n + StringDecoderA.unwrap("",
                    (byte) 36, 68) + t.toString(), e);
        }
    }

    /**
     * Matches bootstrapCallSite's parameters, which are Lookup, String and MethodType, returning
     * Object.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Cell 1 caches the bootstrap handle, or the error from failing to find it. After the first
     * call, later calls do no reflective lookup.
     */
    private static MethodHandle lookupHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1,
                        MethodHandles.lookup().findStatic(PersistentByteStore.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is turned into a LinkageError and cached, so every later
                // call rethrows the same error instead of trying again.
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        // get() rethrows a cached error, or returns the handle.
        return (MethodHandle) linked.get();
    }

    /**
     * Every decodeText method calls the call site target through invokeExact with (int, long)
     * returning String, so this type must stay exactly that.
     */
    private static MethodType decodeType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    /**
     * id selects a slot in both hitResult and decodedCache, so it must lie in 0 to 10. The
     * incoming key is XORed with two constants before it becomes DES key bytes, in the same way
     * initStrings derives its key.
     */
    private static String a(int id, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key = key ^ 0x23L ^ 0x5d15330ed723ba37L;
        // Decryption runs only on the first request for an id. Later calls return the cached
        // string.
        if (decodedCache[id] == null) {
            Cipher e;
            SecretKeyFactory f;
            try {
                e = Cipher.getInstance(new String());
                f = SecretKeyFactory.getInstance(new String());
            } catch (Exception e1) {
                throw new RuntimeException(TokenDecoder.unwrap("",
                        (byte) 68, 68));
            }

            byte[] key1 = new byte[8];
            key1[0] = (byte) (key >>> 56);

            for (int i = 1; i < 8; ++i) {
                key1[i] = (byte) (key << i * 8 >>> 56);
            }

            // Decrypts in mode 2 (DECRYPT_MODE) with an 8-byte IV.
            e.init(2, f.generateSecret(new DESKeySpec(key1)), new IvParameterSpec(new byte[8]));

            // The table entry is Base64-decoded, decrypted, and read as UTF-8 before it is cached.
            decodedCache[id] = new String(e.doFinal(Base64.getDecoder().decode(hitResult[id])),
                    StandardCharsets.UTF_8);
        }
        return decodedCache[id];
    }

    /**
     * Twelve cells of lazily set link results: cell 1 holds the bootstrap handle, and cells 0 and
     * 2 to 11 each hold the call site of one decodeText method.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(12);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only into an empty cell and the method returns whatever the cell
         * then holds. If two threads race, both get the first value stored, and a stored value or
         * error is never replaced.
         */
        static CallSiteLinker keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinker(value, error));
            return cells.get(slot);
        }

        /**
         * A cached failure is thrown again on every call, so a link error shows up each time the
         * slot is used.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are (Lookup, name, MethodType). The result must be a CallSite whose target type
         * equals args[2], or the call fails. Errors pass through unchanged, and any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object out = bootstrap.invokeWithArguments(args);
                if (!(out instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) out).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return out;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap handle with at least two parameters, the first being Lookup. Its
         * result goes through an identity handle for the class in args[2], so a value of the wrong
         * type fails and is wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to the matching Error type, and any
         * other exception becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                out = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(e.getMessage());
            }
            // The cause is the original exception's cause if it has one, or else the exception
            // itself.
            out.initCause(e.getCause() == null ? e : e.getCause());
            return out;
        }

        /**
         * Works like rethrow: it lets checked exceptions from an invokeExact target leave the
         * decodeText methods unchanged and undeclared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Uses cell 0. The first call links the call site through lookupHandle and site. A link
     * failure is cached, so later calls rethrow it instead of linking again.
     */
    private static String decodeText0(int seed, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(lookupHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types (int, long) returning String at this call, which
            // the String cast and the primitive arguments supply.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Uses cell 2, because cell 1 holds the bootstrap handle. It gives the message for a null
     * string passed to putString.
     */
    private static String decodeText1(int seed, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(lookupHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Uses cell 3. It gives the opening text of load's unsupported-version message.
     */
    private static String decodeText2(int seed, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(lookupHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Uses cell 4. It gives the text between the file name and the version read in load's version
     * error.
     */
    private static String decodeText3(int seed, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(lookupHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Uses cell 5. It gives the text before the supported version in load's version error.
     */
    private static String decodeText4(int seed, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(lookupHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Uses cell 6. It gives the file name suffix of the older config file that load migrates.
     */
    private static String decodeText5(int seed, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.site(lookupHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Uses cell 7. It gives the section name whose keys load reads from the older config.
     */
    private static String decodeText6(int seed, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(7, CallSiteLinker.site(lookupHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Uses cell 8. It gives the text before the file name in load's logged IOException message.
     */
    private static String decodeText7(int seed, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(8, CallSiteLinker.site(lookupHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Uses cell 9. It gives the text after the file name in load's logged message.
     */
    private static String decodeText8(int seed, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(9, CallSiteLinker.site(lookupHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Uses cell 10. It gives the text before the file name in the RuntimeException thrown by save.
     */
    private static String decodeText9(int seed, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(10, CallSiteLinker.site(lookupHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Uses cell 11, the last of the twelve. It gives the text after the file name in save's
     * exception message.
     */
    private static String decodeText10(int seed, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(11, CallSiteLinker.site(lookupHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
}
