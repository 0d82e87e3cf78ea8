/*
 * Keeps a map of string keys to byte arrays in memory and persists it to one binary file. The
 * constructor loads the file, the typed getters and putters read and write the map, and save
 * writes the map back. load reads a header version, an entry count and then each key with a
 * length-prefixed value. When the file is absent, load imports entries from a legacy text file in
 * the same directory, saves them in the binary format and removes the legacy file. Every instance
 * method is synchronized on the object, so that one monitor guards the map. Error messages come
 * from linkedString methods, which bind a call site on first use to the static method a; a
 * decrypts a stored Base64 string and caches the result.
 */
package com.prisarel.antibot;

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

public class CacheFile {

    /**
     * Used only to build the legacy file's name during load, lowercased with Locale.ENGLISH.
     */
    private final String name;
    private final File file;
    /**
     * Holds the stored arrays themselves, and get hands out those same objects. A caller that
     * mutates a returned array changes the cached value and what the next save writes.
     */
    private final Map<String, byte[]> entries = new HashMap<>();

    public CacheFile(String name, File file) {
        this.name = name;
        this.file = file;
        // Loading here means a new instance already reflects the file or the migrated legacy data.
        // A version newer than supported throws out of the constructor, because load does not
        // catch that exception.
        this.load();
    }

    public synchronized boolean contains(String key) {
        return this.entries.containsKey(key);
    }

    @Nullable
    public synchronized byte[] get(String key) {
        // Because every put path rejects null and load never stores null, a null result here
        // always means the key is absent.
        return this.entries.get(key);
    }

    public synchronized CacheFile put(String key, byte[] data) {
        if (data == null) {
            // Null data is rejected before the map changes, so no key ever maps to null.
            throw new IllegalArgumentException(linkedString1(nullArgIdx, nullArgKey ^ nullArgMask));
        }
        this.entries.put(key, data);
        return this;
    }

    public synchronized CacheFile put(String key, Consumer<DataWriter> writer) {
        // The bytes from ResourceUtils.buildBytes go through the byte[] overload, so a null result
        // is rejected the same way.
        return this.put(key, ResourceUtils.buildBytes(writer));
    }

    public synchronized CacheFile remove(String key) {
        this.entries.remove(key);
        return this;
    }

    @Nullable
    public synchronized String getString(String key) {
        return this.getStringOr(key, null);
    }

    @Nullable
    public synchronized String getStringOr(String key, String defaultValue) {
        byte[] data = this.get(key);
        // Decodes the whole array as UTF-8, so an empty stored array yields an empty string, not
        // the default.
        return data != null ? new String(data, StandardCharsets.UTF_8) : defaultValue;
    }

    public synchronized void put(String key, String value) {
        if (value == null) {
            // Rejected for the same reason as the byte[] overload, so the map never holds null.
            throw new IllegalArgumentException(linkedString2(nullStringIdx, nullStringKey));
        }
        this.put(key, value.getBytes(StandardCharsets.UTF_8));
    }

    public synchronized boolean getBoolean(String key) {
        // defaultFlag is only compared with zero, so a missing or empty entry reads as that fixed
        // default.
        return this.getBooleanOr(key, defaultFlag != 0);
    }

    public synchronized boolean getBooleanOr(String key, boolean defaultValue) {
        Byte value = this.getByte(key);
        // A missing or empty entry returns defaultValue; otherwise only the first byte counts. A
        // byte equal to trueByte yields the low bit of trueFlag, and any other byte yields the low
        // bit of falseFlag. putBoolean writes byteTrue, so byteTrue must equal trueByte for a
        // stored true to read back as true.
        return value != null ? value == trueByte ? (trueFlag & 1) != 0 : (falseFlag & 1) != 0 : defaultValue;
    }

    public synchronized void putBoolean(String key, boolean value) {
        this.putByte(key, (byte) (value ? byteTrue : byteFalse));
    }

    @Nullable
    public synchronized Byte getByte(String key) {
        return this.getByteOr(key, (Byte) null);
    }

    @Nullable
    public synchronized Byte getByteOr(String key, @Nullable Byte defaultValue) {
        byte[] data = this.get(key);
        // An empty array returns the default instead of throwing. Longer arrays are read only at
        // byteIdx, and the other bytes are ignored.
        return data != null && data.length > 0 ? data[byteIdx] : defaultValue;
    }

    public synchronized void putByte(String key, byte value) {
        // A fresh array of byteBufferSize bytes holds the value at zeroIdx. getByteOr reads
        // byteIdx, so the two indexes must match for a round trip, and the size must exceed
        // zeroIdx.
        byte[] b = new byte[byteBufferSize];
        b[zeroIdx] = value;
        this.put(key, b);
    }

    public synchronized void load() {
        try {
            // Clearing first makes load a full reload: unsaved puts are lost, and keys missing
            // from the file disappear.
            entries.clear();
            File legacyFile = null;
            if (file.exists()) {
                // An empty OpenOption array leaves the open mode to FileUtils.openInput.
                try (DataInputStream is = new DataInputStream(FileUtils.openInput(file, new OpenOption[readOptionCount]))) {
                    // The header version must not exceed headerVersion, the value save writes, so
                    // a file written by save always passes this check.
                    int version = is.readInt();
                    if (version > headerVersion) {
                        // UnsupportedOperationException is not an IOException, so it escapes the
                        // catch below and reaches the caller.
                        throw new UnsupportedOperationException(linkedString3(versionErrorIdx & versionErrorIdxMask, versionErrorKey) + file + linkedString4(versionFoundIdx, versionFoundKey ^ versionFoundMask) + version + linkedString5(versionLimitIdx, versionLimitKey ^ versionLimitMask) + maxVersion);
                    }
                    // A zero or negative count runs the loop no times and leaves the map empty.
                    int size = is.readInt();
                    for (int i = firstIndex; i < size; i++) {
                        String key = is.readUTF();
                        // A negative length throws NegativeArraySizeException, which is not caught
                        // here. A file cut short throws EOFException, which is caught below and
                        // logged; the entries read before the cut stay in the map.
                        byte[] data = new byte[is.readInt()];
                        is.readFully(data);
                        // A key repeated in the file keeps its later value.
                        entries.put(key, data);
                    }
                }
            } else {
                // The legacy file sits beside the primary file, and Locale.ENGLISH keeps the
                // lowercasing independent of the default locale. If the file has no parent, the
                // File constructor resolves the child name on its own.
                legacyFile = new File(file.getParentFile(), name.toLowerCase(Locale.ENGLISH) + linkedString6(legacySuffixIdx, legacySuffixKey ^ legacySuffixMask));
                if (legacyFile.exists()) {
                    LegacyConfigReader cache = new LegacyConfigReader(legacyFile);
                    // Only identifiers from one section of the legacy file are imported.
                    for (String identifier : cache.getKeySet(linkedString7(legacySectionIdx, legacySectionKey))) {
                        if (identifier == null || identifier.isEmpty()) {
                            continue;
                        }
                        String value = cache.readString(identifier);
                        if (value == null) {
                            continue;
                        }
                        // Empty values skip StringCodec.decodeString and are stored as empty
                        // arrays. A decode that returns null drops the entry at the next check.
                        if (!value.isEmpty()) {
                            value = StringCodec.decodeString(value);
                        }

                        if (value != null) {
                            // Each key is rewritten by replacing every replaceOld character with
                            // charReplacement before it joins the map.
                            this.entries.put(identifier.replace((char) replaceOld, (char) charReplacement), value.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    // Saving first means the legacy file is removed only after the binary file is
                    // written. If save fails, its RuntimeException leaves load and the legacy file
                    // stays in place.
                    save();
                    if (!legacyFile.delete()) {
                        // If the file cannot be deleted now, deletion is requested again at JVM
                        // exit.
                        legacyFile.deleteOnExit();
                    }
                }
            }
        } catch (IOException e) {
            // Read failures are logged rather than thrown, so the instance stays usable with
            // whatever entries were read.
            ErrorLogger.log(linkedString8(loadErrorIdx & loadErrorIdxMask, loadErrorKey) + file + linkedString9(loadErrorSuffixIdx & loadErrorSuffixIdxMask, loadErrorSuffixKey), e);
        }
    }

    public synchronized void save() {
        try {
            FileUtils.prepareFile(file);
            // The layout written here is what load reads: an int version, an int count, then a UTF
            // key, an int length and the raw bytes for each entry.
            try (DataOutputStream os = new DataOutputStream(FileUtils.openOutput(file, new OpenOption[zeroOptions]))) {
                os.writeInt(headerVersion);
                // HashMap iteration order is not fixed, so entry order on disk can differ between
                // saves; load does not depend on it.
                os.writeInt(entries.size());
                for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                    // writeUTF throws UTFDataFormatException for a key whose encoded form exceeds
                    // 65535 bytes. Being an IOException, it is rethrown below.
                    os.writeUTF(entry.getKey());
                    byte[] value = entry.getValue();
                    os.writeInt(value.length);
                    os.write(value);
                }
                os.flush();
            }
        } catch (IOException e) {
            // Unlike load, a write failure reaches the caller as a RuntimeException with the cause
            // attached.
            throw new RuntimeException(linkedString10(saveErrorIdx, saveErrorKey ^ saveErrorMask) + file + linkedString11(saveErrorSuffixIdx & saveErrorSuffixIdxMask, saveErrorSuffixKey), e);
        }
    }

    /**
     * Each error message is built from an index into the decrypted message table and a long key,
     * sometimes XORed with a mask at the call site. This group feeds put's null-data message.
     */
    private static int nullArgIdx = (262144 >>> 50 | 262144 << -50) & ~0;

    private static long nullArgKey = Long.reverse(-5028955314827145799L);

    private static long nullArgMask = Long.reverse(-7638104968020361216L);

    private static int nullStringIdx = Integer.reverse(0);

    private static long nullStringKey = Long.reverse(3185610405496638905L);

    private static int defaultFlag = Integer.reverse(0);

    private static int trueByte = (1073741824 >>> 62 | 1073741824 << ~62 + 1) & ~0;

    private static int trueFlag = (1024 >>> 42 | 1024 << ~42 + 1) & ~0;

    private static int falseFlag = 0 >>> 164 | 0 << ~164 + 1;

    private static int byteTrue = 262144 >>> 18 | 262144 << -18;

    private static int byteFalse = Integer.reverse(0);

    private static int byteIdx = Integer.reverse(0);

    /**
     * Sets the length of putByte's array.
     */
    private static int byteBufferSize = Integer.reverse(Integer.MIN_VALUE);

    private static int zeroIdx = 0 >>> 182 | 0 << ~182 + 1;

    private static int readOptionCount = (0 >>> 243 | 0 << ~243 + 1) & ~0;

    private static int versionErrorIdx = (32 >>> 36 | 32 << ~36 + 1) & ~0;

    private static int versionErrorIdxMask = Integer.reverse(-1);

    private static long versionErrorKey = Long.reverse(3185610405496638905L);

    private static int versionFoundIdx = (196608 >>> 80 | 196608 << -80) & ~0;

    private static long versionFoundKey = Long.reverse(-5028955314827145799L);

    private static long versionFoundMask = Long.reverse(-7638104968020361216L);

    private static int versionLimitIdx = (67108864 >>> 24 | 67108864 << ~24 + 1) & ~0;

    private static long versionLimitKey = Long.reverse(-5028955314827145799L);

    private static long versionLimitMask = Long.reverse(-7638104968020361216L);

    /**
     * Appears only in the version error text; the check itself compares against headerVersion.
     */
    private static int maxVersion = (0 >>> 90 | 0 << ~90 + 1) & ~0;

    private static int firstIndex = Integer.reverse(0);

    /**
     * Operands for the legacy file name suffix and the section name read from it.
     */
    private static int legacySuffixIdx = Integer.reverse(-1610612736);

    private static long legacySuffixKey = Long.reverse(-5028955314827145799L);

    private static long legacySuffixMask = Long.reverse(-7638104968020361216L);

    private static int legacySectionIdx = 98304 >>> 142 | 98304 << -142;

    private static long legacySectionKey = Long.reverse(3185610405496638905L);

    /**
     * The character pair swapped in legacy keys during migration.
     */
    private static int replaceOld = (3712 >>> 166 | 3712 << -166) & ~0;

    private static int charReplacement = (385875968 >>> 151 | 385875968 << -151) & ~0;

    private static int loadErrorIdx = -2147483645 >>> 191 | -2147483645 << ~191 + 1;

    private static int loadErrorIdxMask = Integer.reverse(-1);

    private static long loadErrorKey = Long.reverse(3185610405496638905L);

    private static int loadErrorSuffixIdx = Integer.reverse(268435456);

    private static int loadErrorSuffixIdxMask = (-1 >>> 249 | -1 << ~249 + 1) & ~0;

    private static long loadErrorSuffixKey = Long.reverse(3185610405496638905L);

    /**
     * Length of the OpenOption array passed to FileUtils.openOutput.
     */
    private static int zeroOptions = Integer.reverse(0);

    /**
     * Written as the first int of every saved file, and also the highest version load accepts.
     */
    private static int headerVersion = Integer.reverse(0);

    private static int saveErrorIdx = Integer.reverse(-1879048192);

    private static long saveErrorKey = Long.reverse(-5028955314827145799L);

    private static long saveErrorMask = Long.reverse(-7638104968020361216L);

    private static int saveErrorSuffixIdx = Integer.reverse(1342177280);

    private static int saveErrorSuffixIdxMask = -1 >>> 84 | -1 << ~84 + 1;

    private static long saveErrorSuffixKey = Long.reverse(3185610405496638905L);

    /**
     * Sizes of the two message tables. loadEncryptedStrings writes slots 0 through 10 of
     * encryptedCache, so encryptedCount must exceed 10.
     */
    private static int decryptedCount = Integer.reverse(-805306368);

    private static int encryptedCount = Integer.reverse(-805306368);

    private static int stringTotalSource = (0 >>> 98 | 0 << -98) & ~0;

    /**
     * Assigned in loadEncryptedStrings just before its key derivation reads it.
     */
    private static long cipherKey;

    /**
     * Static fields initialize in text order, so these arrays must be declared after the count
     * fields and before the static block that fills them.
     */
    private static String[] decryptedCache = new String[decryptedCount];

    private static String[] encryptedCache = new String[encryptedCount];

    /**
     * Assigned once in the static block below from stringTotalSource.
     */
    private static final int stringTotal;

    static {
        // Runs after every static field initializer above, so encryptedCache already exists when
        // it is filled. Class initialization finishes before any instance method runs, so every
        // linkedString call sees the table loaded.
        loadEncryptedStrings();
        stringTotal = stringTotalSource;
    }

    private static void loadEncryptedStrings() {
        try {
            cipherKey = -7083504548799468451L;
            // Derives a long key by XOR with a fixed constant; a applies the same constant to the
            // key it receives.
            long deriveKey = cipherKey ^ 0xe5272f16828533e8L;

            Cipher encryptionCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            // Splits the long into eight bytes, most significant first: (deriveKey << 8i) >>> 56
            // isolates byte i. For 0x0102030405060708L this gives 01 02 03 04 05 06 07 08.
            byte[] keySpecBytes = new byte[8];
            keySpecBytes[0] = (byte) (deriveKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keySpecBytes[i] = (byte) ((deriveKey << (i * 8)) >>> 56);
            }

            encryptionCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keySpecBytes)), new IvParameterSpec(new byte[8]));

            int idx = 0;
            // The loop runs once for each idx below count, and each branch stores Base64 text that
            // a later decrypts by slot number.
            final int count = 1;

            while (idx < count) {
                switch (idx) {
                    case 0:
                        encryptedCache[0] = StringDecoderB4.decodeFirst("", (byte) 37, 65);
                        encryptedCache[1] = StringDecoderA4.decodeFifth("", (byte) 37, 69);
                        encryptedCache[2] = StringDecoderC3.decodeFirst("", (byte) 37, 65);
                        encryptedCache[3] = StringDecoderB2.decodeFifth("", (byte) 37, 69);
                        encryptedCache[4] = StringDecoderB2.decodeFourth("", (byte) 37, 68);
                        encryptedCache[5] = StringDecoderC2.decodeSecond("", (byte) 37, 66);
                        encryptedCache[6] = Cipher16.decodeFourth("", (byte) 37, 68);
                        encryptedCache[7] = StringDecoderI.decodeFirst("", (byte) 37, 65);
                        encryptedCache[8] = Cipher11.decodeFirst("", (byte) 37, 65);
                        encryptedCache[9] = StringDecoderB3.decodeThird("", (byte) 37, 67);
                        encryptedCache[10] = StringDecoderE.decodeSecond("", (byte) 37, 66);
                        break;
                    case 1:
                        encryptedCache[0] = StringDecoderF2.decodeFifth("", (byte) 37, 69);
                        encryptedCache[1] = StringDecoderF.decodeSixth("", (byte) 37, 70);
                        encryptedCache[2] = StringDecoderB3.decodeFourth("", (byte) 37, 68);
                        encryptedCache[3] = StringDecoderD.decodeSixth("", (byte) 37, 70);
                        encryptedCache[4] = StringDecoderF.decodeFifth("", (byte) 37, 69);
                        encryptedCache[5] = Cipher11.decodeSecond("", (byte) 37, 66);
                        encryptedCache[6] = StringDecoderA2.decodeFifth("", (byte) 37, 69);
                        encryptedCache[7] = ProtocolStrings.decodeSixth("", (byte) 37, 70);
                        encryptedCache[8] = StringDecoderD.decodeThird("", (byte) 37, 67);
                        encryptedCache[9] = StringDecoderD2.decodeSixth("", (byte) 37, 70);
                        encryptedCache[10] = StringDecoderF.decodeSixth("", (byte) 37, 70);
                        break;
                    case 2:
                        encryptedCache[0] = StringDecoderA3.decodeFifth("", (byte) 37, 69);
                        break;
                    case 4:
                        encryptedCache[0] = StringDecoderC2.decodeFirst("", (byte) 37, 65);
                        break;
                    default:
                        break;
                }
                idx++;
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves the static initializer unwrapped by this method,
            // and the class fails to initialize.
            throw rethrow(thrown);
        }
    }

    // Looked up by name from the bootstrap method, so the name must stay "a".
    private static String a(int stringIndex, long xorKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends on xorKey, so decrypting a slot depends on the key its call site passes.
        long effectiveKey = xorKey ^ 0x69L ^ 0xe5272f16828533e8L;

        // Results are cached per slot, so later calls return the stored string and ignore xorKey.
        // An index outside the table throws ArrayIndexOutOfBoundsException here.
        if (decryptedCache[stringIndex] == null) {
            Cipher cipher;
            SecretKeyFactory skf;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory becomes an unchecked exception
                // that does not carry the original cause.
                throw new RuntimeException(Cipher11.decodeFifth("", (byte) 13, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (effectiveKey >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) ((effectiveKey << (k * 8)) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE,
                    skf.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            // Base64-decodes the slot's text, decrypts it with the key built above, and reads the
            // plaintext as UTF-8.
            String decoded = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedCache[stringIndex])), StandardCharsets.UTF_8);
            decryptedCache[stringIndex] = decoded;
        }
        return decryptedCache[stringIndex];
    }

    // Bootstrap for the linked string call sites: binds them to the decrypting method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String siteName, MethodType type) {
        try {
            // Finds a by name and descriptor, then adapts it with asType to the type the call site
            // requested. Linkage.site then checks that the target's type equals that request.
            return new MutableCallSite(lookup.findStatic(CacheFile.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderA3.decodeFifth("", (byte) 117, 69),
                            CacheFile.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // A lookup failure is wrapped with the site name and type in its message.
            throw new RuntimeException(BootstrapStrings.decodeFifth("", (byte) 117, 69) + siteName
                    + Cipher16.decodeThird("", (byte) 117, 67) + type.toString(), e);
        }
    }

    /**
     * Type erasure lets this throw any Throwable without declaring it. The RuntimeException return
     * type lets callers write throw rethrow(t), so the compiler treats the path as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links its own call site once, in cell 0, then invokes the target. A LinkageError from
     * linking is stored, so every later call rethrows that same error instead of retrying.
     */
    private static String linkedString1(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the (int, long) arguments and the String cast to match siteType
            // exactly; otherwise it throws WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, checked exceptions from a included, without
            // wrapping.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by every linkedString method. Reflective failures
     * are turned into matching LinkageErrors by Linkage.failure, so they can be cached like other
     * link errors.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(CacheFile.class, "", bootstrapType()),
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
        // Matches bootstrap's signature: lookup, site name and requested type, returning Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // The (int, long) to String type that every message site is linked to and invoked with.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkedString2(int index, long key) {
        // Same pattern as linkedString1, using cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String linkedString10(int index, long key) {
        // Each linkedString method owns a distinct cell: 0 and 2 through 11, with 1 for the
        // bootstrap handle. Two methods sharing a cell would share one CallSite.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String linkedString11(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String linkedString3(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String linkedString4(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String linkedString5(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String linkedString6(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String linkedString7(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String linkedString8(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String linkedString9(int index, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    // Lazily linked call sites and handles, one cell each; a failed link is remembered and rethrown.
    private static final class Linkage {
        /**
         * Twelve cells: one for each linkedString method plus one for the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(12);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs only the first Linkage, so threads linking at the same time
            // all return whichever won. Each cell settles on one value or one error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A recorded link failure is rethrown on every access.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // The bootstrap must return a CallSite whose target type equals the requested type
                // passed as arguments[2]; otherwise linking fails.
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
                // Requires a bootstrap whose first parameter is a Lookup and that takes at least
                // two arguments. The result passes through an identity handle for the class in
                // arguments[2], which casts it to that class.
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
            // A LinkageError already carried as the cause is returned as it is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Maps the reflective exception to the matching LinkageError subtype, defaulting to
            // IncompatibleClassChangeError, and keeps the underlying cause.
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The same unchecked rethrow as rethrow above, for use inside Linkage.
            throw (T) thrown;
        }
    }

}
