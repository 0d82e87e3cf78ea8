/*
 * Keeps a string-keyed map of byte arrays in memory and writes it to, or reads it from, one binary
 * file, with boolean, byte and string helpers layered over the raw byte[] calls. The constructor
 * runs load, which either replaces the map with the file's contents or, when that file is absent,
 * imports a sibling legacy file and saves it in the new format. Changes made through put and
 * remove stay in memory until save is called. Each public instance method synchronizes on the
 * cache. Message and name texts come from helpers that lazily link a call site through the
 * bootstrap c; the target decodes a Base64 slot filled during static initialization and caches the
 * result.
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
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PersistentCache {
    /**
     * All cached values, keyed by the caller's string. put stores the caller's array itself and
     * get2 hands that same array back, so a later change to it is visible to readers and to the
     * next save.
     */
    private final Map<String, byte[]> entries = new HashMap<String, byte[]>();

    /**
     * Path of the binary data file that load reads and save writes.
     */
    private final File file;
    /**
     * Used only in load, lowercased to build the legacy file name when the data file is missing.
     */
    private final String fileName;

    /**
     * Loading happens at once, so a new cache already reflects the disk. An
     * UnsupportedOperationException from an unknown version, or a RuntimeException from the
     * migration's save, escapes to the caller of this constructor.
     */
    public PersistentCache(String fileName, File file) {
        this.fileName = fileName;
        this.file = file;
        this.load();
    }

    /**
     * Loads the cached data from the file's path.
     * If the file does not exist the internal cache will be emptied.
     */
    public synchronized void load() {
        try {
            // Clearing first makes a reload replace the map rather than merge into it, and leaves
            // it empty when neither file exists.
            entries.clear();

            if (file.exists()) {
                try (BufferedInputStream stream = FileResourceUtils.openInput(file, new OpenOption[0]);
                     DataInputStream fis = new DataInputStream(stream)) {
                    // The leading int is the format id; save always writes 0.
                    int id = fis.readInt();
                    // Any id of 0 or below is read with the same layout. A larger id throws
                    // UnsupportedOperationException, which the IOException handler does not catch.
                    // Example: one entry "k" -> {7} is stored as 00000000 00000001 0001 6B
                    // 00000001 07, which is 16 bytes.
                    if (id <= 0) { // default
                        int size = fis.readInt();
                        for (int i = 0; i < size; ++i) {
                            String key = fis.readUTF();
                            // Each value is length-prefixed. If the file ends early, readFully
                            // throws EOFException, an IOException, so the entries read before that
                            // point stay in the map.
                            byte[] value = new byte[fis.readInt()];
                            fis.readFully(value);
                            entries.put(key, value);
                        }
                    } else {
                        // version not supported (id > default version)
                        throw new UnsupportedOperationException(versionErrorHead(2, versionErrorHeadSeed) + file + versionErrorMiddle(3, versionErrorMiddleSeed ^ versionErrorMiddleMask) + id + versionErrorTail(4, versionErrorTailSeed ^ versionErrorTailMask) + 0);
                    }
                }
            } else {
                // Migration path: the legacy file sits in the same directory as the data file, and
                // its name is the lowercased fileName plus a suffix supplied by legacyFileSuffix.
                File old = new File(file.getParentFile(), fileName.toLowerCase(Locale.ENGLISH) + legacyFileSuffix(5, legacyFileSuffixSeed ^ legacyFileSuffixMask));
                if (old.exists()) {
                    FileBackedStore backedStore = new FileBackedStore(old);
                    // Keys come from a string list in the legacy store. Null or empty keys are
                    // skipped, and so are keys that have no string value.
                    for (String key : backedStore.getStringList(legacyListKey(6, legacyListSeed ^ legacyListMask))) {
                        if (key == null || key.isEmpty()) {
                            continue;
                        }

                        String value = backedStore.getString(key);
                        if (value == null) {
                            continue;
                        }

                        // An empty value is stored as an empty array without going through
                        // decodeText.
                        if (!value.isEmpty()) {
                            value = StringDecoder4.decodeText(value);
                        }

                        // Colons in legacy keys become dots, so "a:b" is stored as "a.b"; the
                        // value is saved as its UTF-8 bytes.
                        entries.put(key.replace(':', '.'), value.getBytes(StandardCharsets.UTF_8));
                    }

                    // The new file is written before the old one is removed. If save throws, the
                    // legacy file stays in place and the next load imports it again.
                    save();

                    // If immediate deletion fails, deletion is left to JVM exit, so the data file
                    // takes over from the next start on.
                    if (!old.delete()) {
                        old.deleteOnExit();
                    }
                }
            }
        } catch (IOException e) {
            // Read failures are logged rather than thrown, so callers get a cache holding whatever
            // was read before the error.
            ErrorLogger.log(loadErrorHead(7, loadErrorHeadSeed ^ loadErrorHeadMask) + file + loadErrorTail(8, loadErrorTailSeed), e, new Object[0]);
        }
    }

    /**
     * Saves cached data to the file's path.
     */
    public synchronized void save() {
        try {
            // The file is created before the output stream is opened on it.
            FileResourceUtils.createFile(file);
            try (BufferedOutputStream stream = FileResourceUtils.openOutput(file, new OpenOption[0]);
                 DataOutputStream fos = new DataOutputStream(stream)) {
                // Format id 0 is the value load's first branch accepts.
                fos.writeInt(0); // id

                Set<Entry<String, byte[]>> entrySet = entries.entrySet();
                // The count comes before the entries so that load knows how many records to read.
                // HashMap order is arbitrary, and load does not depend on it.
                fos.writeInt(entrySet.size()); // entries size

                for (Entry<String, byte[]> entry : entrySet) {
                    // writeUTF writes a two-byte length and the key in modified UTF-8. A key whose
                    // encoding exceeds 65535 bytes throws UTFDataFormatException, which surfaces
                    // as the RuntimeException below.
                    fos.writeUTF(entry.getKey());

                    byte[] value = entry.getValue();
                    // The length prefix lets load size its array before it calls readFully.
                    fos.writeInt(value.length);
                    fos.write(value);
                }

                // Flushes the buffered bytes while the stream is still open; closing the
                // try-with-resources stream also writes them.
                fos.flush();
            }
        } catch (IOException e) {
            // Unlike load, save reports failure by throwing, with the IOException attached as the
            // cause.
            throw new RuntimeException(saveErrorHead(9, saveErrorHeadSeed) + file + saveErrorTail(10, saveErrorTailSeed ^ saveErrorTailMask), e);
        }
    }

    /**
     * Puts the stored value at this key as byte[] into the internal cache.
     * Returns this cache.
     */
    public synchronized PersistentCache put(String key, byte[] value) {
        // Null values are rejected so that get2 returning null always means the key is absent.
        if (value == null) {
            throw new IllegalArgumentException(nullBytesMessage(1, nullBytesSeed));
        }
        entries.put(key, value);
        return this;
    }

    /**
     * Passes the array that ResourceUtils.collectBytes builds from the writer to put(String,
     * byte[]), so the same null check applies.
     */
    public synchronized PersistentCache put(String key, Consumer<DataWriter> writer) {
        return put(key, ResourceUtils.collectBytes(writer));
    }

    /**
     * Returns a byte[] object associated with the specified key
     * or <code>null</code> if the key is not defined in the cache.
     */
    @Nullable
    public synchronized byte[] get2(String key) {
        // Returns the stored array itself, not a copy, or null when the key is absent.
        return entries.get(key);
    }

    /**
     * Stores true or false at this key.
     * Returns this cache.
     */
    public synchronized PersistentCache putBoolean(String key, boolean value) {
        // Stores true as the single byte 1 and false as 0.
        return putByte(key, (byte) (value ? (byte) 0x01 : (byte) 0x00));
    }

    /**
     * Returns whether the binary data value associated with the specified key is true
     * or <code>false</code> if not defined in the cache.
     */
    public synchronized boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    /**
     * Only a first byte of exactly 1 reads as true. A stored {2} reads as false, and a missing or
     * empty value returns def.
     */
    public synchronized boolean getBoolean(String key, boolean def) {
        Byte b = getByte(key);
        if (b != null) {
            return b == (byte) 0x01;
        }
        return def;
    }

    /**
     * Stores a single byte at this key.
     * Returns this cache.
     */
    public synchronized PersistentCache putByte(String key, byte value) {
        // Allocates a one-element array, so the value is stored exactly as putByte's single byte.
        byte[] bytes = new byte[(byte) 0x01];
        bytes[(byte) 0x00] = value;
        return put(key, bytes);
    }

    /**
     * Returns the byte value associated with the specified key.
     */
    @Nullable
    public synchronized Byte getByte(String key) {
        return getByte(key, null);
    }

    @Nullable
    public synchronized Byte getByte(String key, @Nullable Byte def) {
        byte[] bytes = get2(key);
        // Returns def when the key is absent or its array is empty; otherwise it returns the first
        // byte and ignores any others. For example, a value written by putString("k", "AB") reads
        // back as 65.
        return bytes == null || bytes.length <= (byte) 0x00
                ? def
                : Byte.valueOf(bytes[(short) 0x0000]);
    }

    /**
     * Stores a string at this key.
     * Returns this cache.
     */
    public synchronized PersistentCache putString(String key, String value) {
        if (value == null) {
            throw new IllegalArgumentException(nullStringMessage(0, nullStringSeed));
        }
        // Strings are stored as UTF-8 bytes, which getString decodes with the same charset.
        return put(key, value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Returns the string associated with the specified key
     * as a UTF-8 String.
     * Returns <code>def</code> is the key is not defined in the cache.
     */
    @Nullable
    public synchronized String getString(String key, String def) {
        byte[] s = get2(key);
        // Decodes the whole stored array as UTF-8, whichever put method wrote it.
        return s != null ? new String(s, StandardCharsets.UTF_8) : def;
    }

    @Nullable
    public synchronized String getString(String key) {
        return getString(key, null);
    }

    /**
     * Removes the stored value at this key.
     *
     * @param key The key of the preferences item to remove.
     */
    public synchronized PersistentCache remove(String key) {
        // Removing an absent key has no effect; like put, the change reaches disk only on the next
        // save.
        entries.remove(key);
        return this;
    }

    /**
     * True for any key present in the map, including one that holds an empty array.
     */
    public synchronized boolean contains(String key) {
        return entries.containsKey(key);
    }

    // Bootstrap for the string call sites; looked up by the name "c"
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Finds the static target in this class using a descriptor decoded from the masked string,
        // then adapts it with asType to the type the caller requested. Wrapping it in a
        // MutableCallSite gives the linker a CallSite whose target type can be checked against
        // that request.
        try {
            return new MutableCallSite(lookup.findStatic(PersistentCache.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TauDecoder.unmask("\u04f4\u0516\u0518\u04f8\u051c\u053b\u0533\u0549\u0535\u0504\u0542\u0538\u0546\u0540\u0509\u052e\u0550\u054f\u0547\u054d\u0547\u051c",
                    (byte) 93, 68), PersistentCache.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the requested name and type.
            throw new RuntimeException(UpsilonDecoder.decode("\u019c\u01a9\u01a8\u016b\u01ab\u01a7\u01a2\u01ab\u01b6\u01a5\u0172\u01a5\u01b3\u01ba\u01b0\u01aa\u01b8\u01be\u017a\u04ec\u0514\u0506\u0513\u0503\u0511\u0518\u04fb\u050f\u0518\u0190",
                    (byte) 93, 66) + name + PhiDecoder.unmask("\u0506", (byte) 93, 68)
                    + type.toString(), e);
        }
    }

    // Decrypts and caches the string at the given index; looked up by the name "a"
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two constants to get the 64-bit DES key material.
        long keyBits = key ^ 0x47L ^ 0xdc6c1c95b827d836L;
        // Each slot is decoded at most once per cache fill; later calls return the cached string
        // without building a cipher.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // A cipher and key factory are obtained on each first use of a slot. A provider
                // failure here becomes a RuntimeException and drops the original exception.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (13 + 55), (byte) (8 + 61), (byte) (3 + 80),
                        47, (byte) (28 + 39), (byte) (52 + 14), (byte) (14 + 53), (byte) (8 + 39), (byte) (5 + 75),
                        (byte) (29 + 46), (byte) (38 + 29), (byte) (44 + 39), (byte) (15 + 38), (byte) (54 + 26),
                        (byte) (45 + 52), 100, (byte) (51 + 49), (byte) (54 + 51), (byte) (72 + 38), (byte) (96 + 7)},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (39 + 30), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ChiDecoder.decode("\u015e\u016b\u016a\u012d\u016d\u0169\u0164\u016d\u0178\u0167\u0134\u0167\u0175\u017c\u0172\u016c\u017a\u0180\u013c\u04ae\u04d6\u04c8\u04d5\u04c5\u04d3\u04da\u04bd\u04d1\u04da",
                        (byte) 62, 66));
            }
            byte[] keyBytes = new byte[8];
            // Splits keyBits into eight big-endian bytes, most significant first: shifting left by
            // i*8 and then right by 56 isolates byte i. For example, 0x0102030405060708 gives
            // {1,2,3,4,5,6,7,8}.
            keyBytes[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyBits << i * 8 >>> 56);
            }
            // DESKeySpec reads the first eight bytes of keyBytes, and the IV is a fixed eight-byte
            // array.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The slot's Base64 text is decoded, decrypted and read as UTF-8. A wrong key
            // typically surfaces as BadPaddingException, which is declared on this method.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Lazily filled results of a, one per slot; all 11 start null.
     */
    private static String[] decryptedStrings;

    /**
     * Base64 ciphertext per slot, filled by initStrings. It must be allocated before initStrings
     * runs.
     */
    private static String[] encryptedStrings;

    /**
     * Set by initStrings and mixed there into the cipher key bits.
     */
    private static long bootstrap;

    /**
     * Assigned only after initStrings returns, so class initialization completes only when that
     * setup threw nothing.
     */
    private static final int initStatus;

    /**
     * The remaining seed and mask fields are set once in the static block. Each helper call passes
     * either a seed alone or seed XOR mask as the long key for its slot.
     */
    private static long nullStringSeed;

    private static long nullBytesSeed;

    private static long versionErrorHeadSeed;

    private static long versionErrorMiddleSeed;

    private static long versionErrorMiddleMask;

    private static long versionErrorTailSeed;

    private static long versionErrorTailMask;

    private static long legacyFileSuffixSeed;

    private static long legacyFileSuffixMask;

    private static long legacyListSeed;

    private static long legacyListMask;

    private static long loadErrorHeadSeed;

    private static long loadErrorHeadMask;

    private static long loadErrorTailSeed;

    private static long saveErrorHeadSeed;

    private static long saveErrorTailSeed;

    private static long saveErrorTailMask;

    /**
     * Builds and initializes a decrypt cipher from bootstrap, then fills encryptedStrings slot by
     * slot from decoder calls. The loop bound count decides which switch cases run.
     */
    private static void initStrings() {
        try {
            bootstrap = 8011774385637290453L;
            // Same derivation as in a, but starting from the stored bootstrap value instead of a
            // caller-supplied key.
            long keyBits = bootstrap ^ 0xdc6c1c95b827d836L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (3 + 65), 69, (byte) (22 + 61), 47,
                    (byte) (19 + 48), (byte) (8 + 58), (byte) (41 + 26), (byte) (5 + 42), (byte) (3 + 77),
                    (byte) (74 + 1), (byte) (20 + 47), (byte) (46 + 37), (byte) (47 + 6), (byte) (3 + 77),
                    (byte) (8 + 89), (byte) (89 + 11), (byte) (25 + 75), (byte) (54 + 51), (byte) (96 + 14),
                    (byte) (43 + 60)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (62 + 7), 83},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyBits >>> 56);
            // Same big-endian byte split as in a.
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyBits << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int slot = 0; slot < count; slot++) {
                switch (slot) {
                    case 0:
                        encryptedStrings[0] = AlphaDecoder.decode("\u0197\u01c1\u0190\u01bf\u01cb\u01a9\u0190\u01c5\u01b6\u0190\u01a6\u01c8\u01b7\u01cf\u01b4\u01d4\u0196\u01b0\u01c9\u01ae\u01bc\u01d4\u01be\u01c4\u01ce\u01a4\u01d5\u01c5\u01d3\u01df\u01b8\u01c2",
                                (byte) 107, 66);
                        encryptedStrings[1] = BetaDecoder.reveal("\u0569\u0593\u0562\u0591\u059d\u057b\u0562\u0597\u0588\u0562\u0578\u059a\u0589\u05a1\u0586\u05a6\u0568\u0582\u059b\u0580\u058e\u05a6\u0590\u0596\u05a0\u0576\u05a7\u0597\u05a5\u05b1\u058a\u0594",
                                (byte) 107, 69);
                        encryptedStrings[2] = GammaDecoder.reveal("\u057d\u0597\u0558\u056f\u0597\u0595\u0580\u0559\u057a\u0589\u0577\u0573\u057a\u05a2\u05a6\u05a3\u05a8\u05ac\u0585\u0594\u056f\u05a3\u057a\u057b",
                                (byte) 107, 69);
                        encryptedStrings[3] = DeltaDecoder.reveal("\u0577\u05a2\u057a\u059b\u056f\u0563\u058e\u0588\u0598\u0560\u05a2\u0596\u059b\u058e\u056d\u0585\u0589\u058d\u057b\u0594\u05a6\u0588\u05a5\u05a4\u0595\u0588\u0573\u0574\u0576\u05b6\u058d\u05b9\u05b1\u057e\u05ae\u0580\u05b2\u0584\u05a1\u05b7\u05a3\u0588\u05ba\u05c6\u05c6\u05bc\u05af\u05c7\u05bb\u0590\u05ad\u05cc\u05d4\u05a9\u058e\u0595\u05cb\u0598\u05ba\u0594\u0595\u05de\u05ad\u05de",
                                (byte) 107, 69);
                        encryptedStrings[4] = EpsilonDecoder.unscramble("\u01cb\u0185\u01b8\u01c7\u01c1\u01a8\u01a6\u01cb\u01a6\u01b6\u018f\u019d",
                                (byte) 107, 65);
                        encryptedStrings[5] = ZetaDecoder.unmask("\u056c\u0564\u056a\u056c\u0540\u0572\u0573\u0531\u052e\u0552\u0541\u053e",
                                (byte) 107, 68);
                        encryptedStrings[6] = EtaDecoder.restore("\u0578\u0593\u059b\u0572\u0578\u057d\u0570\u0599\u0568\u059e\u0572\u056f",
                                (byte) 107, 70);
                        encryptedStrings[7] = ThetaDecoder.decipher("\u054c\u0566\u0527\u053e\u0566\u0564\u054f\u0528\u0549\u0558\u0545\u0537\u0532\u0568\u053a\u0569\u057d\u0569\u0552\u0541\u0540\u0582\u0549\u054a",
                                (byte) 107, 67);
                        encryptedStrings[8] = IotaDecoder.unmask("\u0521\u0562\u054c\u0546\u0530\u0526\u0572\u0568\u0575\u0531\u0530\u053e",
                                (byte) 107, 68);
                        encryptedStrings[9] = KappaDecoder.decipher("\u054c\u0566\u0527\u053e\u0566\u0564\u054f\u0528\u0549\u0558\u0546\u0543\u0544\u0550\u0547\u054b\u0559\u0570\u053a\u0559\u057e\u055c\u0549\u054a",
                                (byte) 107, 67);
                        encryptedStrings[10] = LambdaDecoder.decode("\u0180\u01c1\u01ab\u01a5\u018f\u0185\u01d1\u01c7\u01d4\u0190\u018f\u019d",
                                (byte) 107, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = MuDecoder.decode("\u0197\u01c1\u0190\u01bf\u01cb\u01a9\u0190\u01c5\u01b6\u0190\u01a6\u01c8\u01b7\u01cf\u01b4\u01d4\u0196\u01b0\u01c9\u01ae\u01bc\u01d1\u01c2\u01d7\u01a5\u01d1\u01c4\u01bb\u01d3\u01aa\u01e2\u01e2",
                                (byte) 107, 66);
                        encryptedStrings[1] = NuDecoder.decode("\u0197\u01c1\u0190\u01bf\u01cb\u01a9\u0190\u01c5\u01b6\u0190\u01a6\u01c8\u01b7\u01cf\u01b4\u01d4\u0196\u01b0\u01c9\u01ae\u01bc\u01d8\u01e2\u01bc\u01da\u01af\u01a1\u01c9\u01e2\u01c6\u01b8\u01e3\u01e8\u01b9\u01c5\u01d9\u01af\u01d1\u01c3\u01e3\u01f1\u01ca\u01e6\u01bd",
                                (byte) 107, 66);
                        encryptedStrings[2] = EtaDecoder.decode("\u01ab\u01c5\u0186\u019d\u01c5\u01c3\u01ae\u0187\u01a8\u01b7\u01a5\u01ba\u0192\u01bc\u01a9\u01ce\u01b3\u01d6\u01d5\u01d8\u01ca\u01b1\u01a1\u01c4\u01ae\u01dc\u01a0\u01e6\u01a8\u01ec\u01ba\u01d9",
                                (byte) 107, 66);
                        encryptedStrings[3] = XiDecoder.reveal("\u0577\u05a2\u057a\u059b\u056f\u0563\u058e\u0588\u0598\u0560\u05a2\u0596\u059b\u058e\u056d\u0585\u0589\u058d\u057b\u0594\u05a6\u0588\u05a5\u05a4\u0595\u0588\u0573\u0574\u0576\u05b6\u058d\u05b9\u05b1\u057e\u05ae\u0580\u05b2\u0584\u05a1\u05b7\u05a3\u0588\u05ba\u05c6\u05c6\u05bc\u05af\u05c7\u05bb\u0590\u05ad\u05cc\u05d4\u05aa\u05a2\u05c2\u05b9\u05a8\u059a\u05d1\u059a\u0594\u05dc\u05ab\u05c9\u05cf\u05de\u05e2\u05ba\u05b4\u05c1\u05bd\u05b7\u05d7\u05a9\u05af",
                                (byte) 107, 69);
                        encryptedStrings[4] = OmicronDecoder.decode("\u01cf\u01a1\u01b9\u018d\u01bc\u01ca\u01ae\u018c\u018c\u01cb\u01a8\u019d",
                                (byte) 107, 66);
                        encryptedStrings[5] = PiDecoder.restore("\u0576\u057b\u058e\u0576\u059c\u0586\u0595\u0594\u0598\u0560\u05a8\u056f",
                                (byte) 107, 70);
                        encryptedStrings[6] = EpsilonDecoder.decode("\u01c2\u01a9\u01a0\u01af\u01ca\u01d1\u018a\u01c1\u01c4\u0197\u01d2\u019d",
                                (byte) 107, 66);
                        encryptedStrings[7] = RhoDecoder.restore("\u057d\u0597\u0558\u056f\u0597\u0595\u0580\u0559\u057a\u0589\u0578\u05ab\u05a4\u0575\u056b\u0588\u056e\u0571\u05a1\u0584\u05b1\u05b0\u056c\u058c\u0570\u0591\u0582\u05a7\u058a\u056f\u05af\u05b7",
                                (byte) 107, 70);
                        encryptedStrings[8] = KappaDecoder.unscramble("\u01c1\u018a\u01ad\u01c1\u0190\u01b3\u01c3\u01c1\u01b6\u018f\u01a4\u01d0\u0196\u01cc\u01dc\u01dd\u01c9\u01cf\u01b5\u0199\u01de\u01d1\u01a8\u01a9",
                                (byte) 107, 65);
                        encryptedStrings[9] = MuDecoder.decode("\u01ab\u01c5\u0186\u019d\u01c5\u01c3\u01ae\u0187\u01a8\u01b7\u01a5\u01c4\u01ba\u01cc\u01b9\u0199\u01b6\u01b3\u01d7\u0198\u01c2\u0195\u01db\u01e6\u01b4\u01e0\u01dc\u01b2\u01e3\u01c5\u01b9\u01bf",
                                (byte) 107, 66);
                        encryptedStrings[10] = EpsilonDecoder.unmask("\u0543\u0526\u0542\u0571\u0565\u0545\u053d\u0542\u052e\u0530\u0530\u053e",
                                (byte) 107, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = SigmaDecoder.restore("\u058f\u0578\u05a0\u056f\u0570\u057a\u0576\u0581\u059e\u05a7\u0587\u0576\u057e\u0583\u059a\u05a8\u0589\u056c\u05a4\u0588\u0587\u058d\u057a\u057b",
                                (byte) 107, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = TauDecoder.decipher("\u0569\u055a\u0569\u0573\u0565\u0563\u0548\u0575\u0556\u0561\u054e\u0544\u0549\u057c\u0559\u0539\u053d\u0539\u0562\u053c\u057c\u053a\u0584\u0570\u0582\u0558\u0574\u0543\u057c\u0555\u0564\u054b",
                                (byte) 107, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, is rethrown unchanged. Because this runs in the static
            // block, an exception here fails class initialization.
            throw rethrow(thrown);
        }
    }

    static {
        // Seeds are set first because every string helper reads them. Long.reverse reverses the
        // bit order of each constant.
        nullStringSeed = Long.reverse(5300699519121487094L);
        nullBytesSeed = Long.reverse(5300699519121487094L);
        versionErrorHeadSeed = Long.reverse(5300699519121487094L);
        versionErrorMiddleSeed = Long.reverse(-6084400338871126794L);
        versionErrorMiddleMask = Long.reverse(-2161727821137838080L);
        versionErrorTailSeed = Long.reverse(-6084400338871126794L);
        versionErrorTailMask = Long.reverse(-2161727821137838080L);
        legacyFileSuffixSeed = Long.reverse(-6084400338871126794L);
        legacyFileSuffixMask = Long.reverse(-2161727821137838080L);
        legacyListSeed = Long.reverse(-6084400338871126794L);
        legacyListMask = Long.reverse(-2161727821137838080L);
        loadErrorHeadSeed = Long.reverse(-6084400338871126794L);
        loadErrorHeadMask = Long.reverse(-2161727821137838080L);
        loadErrorTailSeed = Long.reverse(5300699519121487094L);
        saveErrorHeadSeed = Long.reverse(5300699519121487094L);
        saveErrorTailSeed = Long.reverse(-6084400338871126794L);
        saveErrorTailMask = Long.reverse(-2161727821137838080L);
        // Both arrays must exist before initStrings writes into encryptedStrings and before a
        // reads decryptedStrings, so their size 11 bounds the slot indexes used.
        decryptedStrings = new String[11];
        encryptedStrings = new String[11];
        initStrings();
        initStatus = 0;
    }

    /**
     * The unchecked cast to T is erased, so the original throwable, even a checked one, is thrown
     * without being declared or wrapped. The RuntimeException return type lets callers write throw
     * rethrow(x), so the compiler sees that the path ends.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Returns the head of the save error message. On first use it links call site cell 0; later
     * calls reuse the stored site. Index and seed pass unchanged to the site's target.
     */
    private static String saveErrorHead(int index, long seed) {
        // Each helper owns one cell in CallSiteLinker.cells: 0 here, 1 for the bootstrap handle,
        // and 2 to 11 for the other helpers in the order they appear.
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                // Links through c with this class's lookup, a one-character site name and the
                // (int,long)String type. The name only shows up in c's error message.
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                // A linking failure is stored in the cell, so every later call rethrows the same
                // error instead of linking again.
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String shape, which the String cast and the
            // int and long arguments provide.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            // Errors from the target are rethrown unchanged, checked ones included.
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Resolves and caches, in cell 1, a handle to the bootstrap method c with the type from
     * bootstrapType. The other helpers call this and share the cached handle.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1,
                        MethodHandles.lookup().findStatic(PersistentCache.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is converted to the matching LinkageError and stored, so
                // get rethrows it on every later call.
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Shape of the standard bootstrap signature (Lookup, String, MethodType) returning Object,
     * which c matches.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Type every string call site must have: it takes the slot index and key and returns the text.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy linking as saveErrorHead, on cell 2; it supplies the text that follows the file
     * path in save's exception.
     */
    private static String saveErrorTail(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 3; its text is the message of the exception put throws for a null array.
     */
    private static String nullBytesMessage(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 4; its text is the message of the exception putString throws for a null value.
     */
    private static String nullStringMessage(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 5; its text comes before the file path in load's unsupported-version exception.
     */
    private static String versionErrorHead(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 6; its text goes between the file path and the read id in that message.
     */
    private static String versionErrorMiddle(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 7; its text goes between the read id and the trailing 0 in that message.
     */
    private static String versionErrorTail(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 8; its text is appended to the lowercased fileName to form the legacy file name.
     */
    private static String legacyFileSuffix(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 9; its text is the key of the string list that lists the legacy keys.
     */
    private static String legacyListKey(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 10; its text comes before the file path in the load error log message.
     */
    private static String loadErrorHead(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 11; its text follows the file path in that log message.
     */
    private static String loadErrorTail(int index, long seed) {
        CallSiteLinker linked = CallSiteLinker.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Write-once holder for either a linked object or the LinkageError raised while linking it. It
     * is shared by the static helpers through the cells array.
     */
    private static final class CallSiteLinker {
        /**
         * Twelve cells, one per helper plus the shared bootstrap handle; an empty cell means
         * nothing has been linked yet.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(12);

        /**
         * Linked result, either a CallSite or a MethodHandle; null when error is set.
         */
        final Object value;

        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first store into a cell succeeds. The cell is then read back, so threads that
         * raced all use whichever holder was stored first, and a losing thread discards its own
         * holder.
         */
        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return (CallSiteLinker) cells.get(cell);
        }

        /**
         * Rethrows a stored linking error on each call; otherwise returns the linked value.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * shape is (lookup, name, type). The bootstrap's result must be a CallSite whose target
         * type equals the requested type at index 2, or the method throws.
         */
        static Object site(MethodHandle boot, Object... shape) {
            try {
                // invokeWithArguments adapts the Object varargs to the bootstrap's declared
                // parameters.
                Object site = boot.invokeWithArguments(shape);
                if (!(site instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(shape[(short) 0b0000000000000000000000000000010]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                // Errors pass through unchanged, so a stored LinkageError keeps its own type.
                throw e;
            } catch (Throwable t) {
                // Any other failure, including the ClassCastException and WrongMethodTypeException
                // thrown above, is wrapped in BootstrapMethodError.
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Calls the bootstrap and passes its result through an identity handle for the class at
         * index 2, which checks and casts the value to that class.
         */
        static Object constant(MethodHandle boot, Object... shape) {
            try {
                // The bootstrap must take at least two parameters, and the first must be a Lookup.
                if (boot.type().parameterCount() < 2 || boot.type().parameterType((short) 0b0000000000000000000000000000000) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) shape[(short) 0b0000000000000000000000000000010]).invoke(boot.invokeWithArguments(shape));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to the matching linkage error. An existing LinkageError cause
         * is returned as is; otherwise IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
         * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                result = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                result = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                result = new NoSuchFieldError(e.getMessage());
            // The new error's cause is the original cause, or e itself when e has none.
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        /**
         * Throws t unchanged through an erased cast, like rethrow, so checked throwables from
         * invokeExact need no declaration.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

}
