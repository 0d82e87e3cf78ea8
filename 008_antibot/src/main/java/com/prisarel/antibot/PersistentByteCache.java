/*
 * Keeps a map from string keys to byte arrays in memory and stores it in one binary file: an int
 * version, an int entry count, then for each entry a modified-UTF-8 key, an int length and the raw
 * bytes. The constructor loads the file at once. If the file is absent, entries are moved over
 * from a legacy file in the same directory and written in the new format. Byte, boolean and string
 * accessors all map onto the byte-array store. Puts and removes change only memory until save()
 * runs. Message texts come from a static table that is filled when the class initialises and read
 * through call sites cached in CallSiteLinkage.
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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PersistentByteCache {

    static long entryCountKey;
    static int closeIndexAr;
    static int closeIndexAt;
    static long nullMessageKeyP;
    static int falseBits;
    static int zeroOffset;
    static long trailingKeyY;
    static long ioMessageKeyTwo;
    static int fileSuffixIndex;
    static int closeIndexAd;
    static int falseValue;
    static int unsupportedVersionIndex;
    static int ioMessageIndex;
    static int replaceFromChar;
    /**
     * Filled once by the static initializer, one slot per text, and read by index;
     * decryptedStrings holds the text produced from the same slot.
     */
    static String[] encryptedStrings;
    static int legacyListIndex;
    final File cacheFile;
    static int byteIndex;
    static int entryCountIndex;
    static int formatVersion;
    static int openOptionCount;
    /**
     * Lazy per-index results: a null slot means that index has not been turned into text yet.
     */
    static String[] decryptedStrings;
    static long writeMessageKey;
    static long messageKeyD;
    static int trailingIndex;
    static int ioMessageIndexTwo;
    static int nullMessageIndex;
    final String cacheName;
    static int trueBits;
    static int closeIndexAs;
    static int trueValue;
    static long fileSuffixKey;
    static int decryptedCount;
    static int closeIndexAu;
    static int closeIndexAc;
    static long desKeySeed;
    static long trailingKeyX;
    static long nullMessageKeyO;
    static int trueByteMarker;
    /**
     * The live contents. Every public method that touches it is synchronized on this instance, and
     * load() clears and refills it in place.
     */
    final Map<String, byte[]> entries = new HashMap<>();
    static long versionKeyT;
    static int byteArrayLength;
    static int writeMessageIndex;
    static long writeMessageKeyThree;
    static int closeIndexAb;
    static long ioMessageKey;
    static int fileTailIndex;
    static long writeMessageKeyFour;
    static long writeMessageKeyTwo;
    static long legacyListKey;
    static int closeIndexAe;
    static long versionKeyS;
    static int zeroIndex;
    static int encryptedCount;
    static int writeOptionCount;
    static int zeroStart;
    static int replaceToChar;
    static int messageIndexA;
    static int defaultFlag;
    static final int defaultTrueIndex;
    static int writeMessageIndexTwo;
    static long messageKeyB;

    /**
     * Changes only the in-memory map, so a later load() without save() brings the entry back from
     * disk. It returns this so calls can be chained.
     */
    public synchronized PersistentByteCache removeEntry(String key) {
        this.entries.remove(key);
        return this;
    }

    /**
     * defaultFlag is 0, so an absent or empty entry reads as false.
     */
    public synchronized boolean getBooleanOrFalse(String key) {
        return this.getBoolean(key, defaultFlag != 0);
    }

    /**
     * Reading the file happens here, so a missing store may trigger legacy migration and a write
     * to cacheFile during construction. Any I/O failure surfaces as a RuntimeException from the
     * constructor.
     */
    public PersistentByteCache(String cacheName, File file) {
        this.cacheName = cacheName;
        this.cacheFile = file;
        this.load();
    }

    public synchronized void putByte(String key, byte value) {
        // byteArrayLength is 1 and byteIndex is 0, so a single byte is stored as a one-element
        // array: putByte("k", 7) stores [7].
        byte[] data = new byte[byteArrayLength];
        data[byteIndex] = value;
        this.putBytes(key, data);
    }

    public synchronized Byte getByte(String key, @Nullable Byte def) {
        byte[] data = this.getBytes(key);
        // Only the first element is read, and an empty array counts as missing. For example, []
        // with def 5 gives 5, and [9, 4] gives 9.
        return data != null && data.length > 0 ? Byte.valueOf(data[zeroIndex]) : def;
    }

    @Nullable
    public synchronized String getString(String key) {
        // Delegates with a null default, so absent keys give null and an empty array gives "".
        return this.getStringOrDefault(key, (String) null);
    }

    @Nullable
    public synchronized String getStringOrDefault(String key, String def) {
        byte[] data = this.getBytes(key);
        // Any stored bytes are decoded as UTF-8, including bytes written by putByte. Malformed
        // sequences become replacement characters rather than an error.
        return data != null ? new String(data, StandardCharsets.UTF_8) : def;
    }

    public synchronized void putString(String key, String value) {
        // A null value is rejected here rather than reaching putBytes, which would reject it with
        // its own message.
        if (value == null) {
            throw new IllegalArgumentException(linkedString0(messageIndexA, messageKeyB ^ messageKeyD));
        } else {
            this.putBytes(key, value.getBytes(StandardCharsets.UTF_8));
        }
    }

    public synchronized boolean containsKey(String key) {
        return this.entries.containsKey(key);
    }

    public synchronized void putBoolean(String key, boolean value) {
        // Booleans are stored as one byte: 1 for true (trueValue) and 0 for false (falseValue).
        this.putByte(key, (byte) (value ? trueValue : falseValue));
    }

    @Nullable
    public synchronized Byte getByteObject(String key) {
        return this.getByte(key, null);
    }

    public synchronized boolean getBoolean(String key, boolean def) {
        Byte value = this.getByteObject(key);
        // Only a stored byte equal to trueByteMarker (1) reads as true, because trueBits is 1. Any
        // other byte, such as 0 or 2, reads as false because falseBits is 0. An absent or empty
        // entry returns def.
        return value != null ? value == trueByteMarker ? (trueBits & 1) != 0 : (falseBits & 1) != 0 : def;
    }

    // Decrypts and caches the string at the given index; looked up by name from bootstrap
    private static String a(int index, long salt) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The salt is XORed with 0xf and a fixed constant to form the 64-bit key. A salt built as
        // x ^ 15 therefore has its 15 cancelled here.
        long decryptionKey = salt ^ 0xfL ^ 0xc688031fc9d13deaL;
        // Each index is worked out once and then served from decryptedStrings. A race between
        // threads can only repeat the same work for the same slot.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                // Cipher and key-factory lookup failures of any kind are turned into one
                // RuntimeException.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception _error) {
                throw new RuntimeException(StringDecoderJ2.decodeB("", (byte) 51, 66));
            }

            // The long is split big-endian into eight key bytes. Byte i is (key << 8i) >>> 56, so
            // 0x0102030405060708 becomes 01 02 03 04 05 06 07 08.
            byte[] decryptionKeyBytes = new byte[8];
            decryptionKeyBytes[0] = (byte) (int) (decryptionKey >>> 56);
            for (int i = 1; i < 8; i++) {
                decryptionKeyBytes[i] = (byte) (int) (decryptionKey << (i * 8) >>> 56);
            }

            // DESKeySpec uses the first eight bytes, and the IV is eight zero bytes.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(decryptionKeyBytes)),
                    new IvParameterSpec(new byte[8]));

            // The stored text is Base64-decoded, run through the cipher, and read as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    @Nullable
    public synchronized byte[] getBytes(String key) {
        // The stored array itself comes back, not a copy, so writing into it changes the cached
        // value.
        return this.entries.get(key);
    }

    public synchronized void load() {
        try {
            // Clearing first means a reload drops every unsaved put and remove, and a missing file
            // with no legacy file leaves the cache empty.
            this.entries.clear();
            if (this.cacheFile.exists()) {
                // openOptionCount is 0, so an empty option array is passed.
                try (BufferedInputStream fileInput = FileUtils4.newBufferedInput(this.cacheFile, new OpenOption[openOptionCount])) {
                    try (DataInputStream dataInput = new DataInputStream(fileInput)) {
                        int version = dataInput.readInt();
                        // Only versions not above zero pass. save() writes formatVersion, which is
                        // 0, so its own files are accepted. Anything larger aborts with the file
                        // path and version in the message.
                        if (version > 0) {
                            throw new UnsupportedOperationException(linkedString1(unsupportedVersionIndex, versionKeyS ^ versionKeyT) + this.cacheFile
                                    + linkedString2(entryCountIndex, entryCountKey) + version + linkedString3(trailingIndex, trailingKeyX ^ trailingKeyY)
                                    + fileTailIndex);
                        }

                        // With a count of zero or below the loop body never runs. A key read twice
                        // keeps its later value.
                        int size = dataInput.readInt();
                        for (int i = zeroStart; i < size; ++i) {
                            String key = dataInput.readUTF();
                            int length = dataInput.readInt();
                            // A negative stored length throws NegativeArraySizeException. A file
                            // cut short makes readFully throw EOFException, which the outer catch
                            // reports.
                            byte[] data = new byte[length];
                            dataInput.readFully(data);
                            this.entries.put(key, data);
                        }
                    }
                }
            } else {
                // The legacy file sits next to cacheFile, and its name is the cache name
                // lower-cased with the English locale so the result does not depend on the default
                // locale.
                File legacyCacheFile = new File(this.cacheFile.getParentFile(), this.cacheName.toLowerCase(Locale.ENGLISH) + linkedString4(fileSuffixIndex, fileSuffixKey));
                if (legacyCacheFile.exists()) {
                    ObjectFileCache legacyCache = new ObjectFileCache(legacyCacheFile);

                    // Only keys from the legacy list are migrated. Null or empty keys are skipped.
                    for (String key : legacyCache.keys(linkedString5(legacyListIndex, legacyListKey))) {
                        if (key != null && !key.isEmpty()) {
                            String value = legacyCache.getString(key);
                            if (value != null) {
                                // An empty value is kept as an empty string without decoding. A
                                // non-empty value that decodes to null is dropped by the check
                                // that follows.
                                if (!value.isEmpty()) {
                                    value = StringCodec.decodeString(value);
                                }

                                if (value != null) {
                                    // Keys are rewritten by replacing every ':' with '.', so a
                                    // legacy key "a:b" becomes "a.b", and values are stored as
                                    // UTF-8.
                                    this.entries.put(key.replace((char) replaceFromChar, (char) replaceToChar), value.getBytes(StandardCharsets.UTF_8));
                                }
                            }
                        }
                    }

                    // The migrated data is written to cacheFile before the legacy file is removed,
                    // so a later run loads the new file and does not migrate again.
                    this.save();
                    // If immediate deletion fails, removal is deferred until the JVM exits.
                    if (!legacyCacheFile.delete()) {
                        legacyCacheFile.deleteOnExit();
                    }
                }
            }
        } catch (IOException e) {
            // Only IOException is wrapped here. The version check's UnsupportedOperationException
            // and runtime errors pass through unchanged.
            throw new RuntimeException(linkedString6(ioMessageIndex, ioMessageKey) + this.cacheFile + linkedString7(ioMessageIndexTwo, ioMessageKeyTwo), e);
        }
    }

    public synchronized PersistentByteCache putBytes(String key, byte[] value) {
        // Null values are refused so that save() never has to write a null array.
        if (value == null) {
            throw new IllegalArgumentException(linkedString8(nullMessageIndex, nullMessageKeyO ^ nullMessageKeyP));
        } else {
            // The caller's array is stored by reference, and an existing key is overwritten.
            this.entries.put(key, value);
            return this;
        }
    }

    static {
        // Order matters in this block: the counts are set before the arrays are sized, and the
        // arrays exist before initEncryptedStrings fills them.
        messageIndexA = 0;
        messageKeyB = Long.reverse(4924420134073369137L);
        messageKeyD = 15L;
        defaultFlag = 0;
        trueByteMarker = 1;
        trueBits = 1;
        falseBits = 0;
        trueValue = 1;
        falseValue = 0;
        zeroIndex = 0;
        byteArrayLength = 1;
        byteIndex = 0;
        nullMessageIndex = 1;
        nullMessageKeyO = Long.reverse(4924420134073369137L);
        nullMessageKeyP = 15L;
        openOptionCount = 0;
        unsupportedVersionIndex = 2;
        versionKeyS = Long.reverse(4924420134073369137L);
        versionKeyT = 15L;
        entryCountIndex = 3;
        entryCountKey = Long.reverse(-5451873407388253647L);
        trailingIndex = 4;
        trailingKeyX = Long.reverse(4924420134073369137L);
        trailingKeyY = 15L;
        fileTailIndex = 0;
        zeroStart = 0;
        closeIndexAb = 0;
        closeIndexAc = 0;
        closeIndexAd = 0;
        closeIndexAe = 0;
        fileSuffixIndex = 5;
        fileSuffixKey = Long.reverse(-5451873407388253647L);
        legacyListIndex = 6;
        legacyListKey = Long.reverse(-5451873407388253647L);
        replaceFromChar = ':';
        replaceToChar = '.';
        ioMessageIndex = 7;
        ioMessageKey = Long.reverse(-5451873407388253647L);
        ioMessageIndexTwo = 8;
        ioMessageKeyTwo = Long.reverse(-5451873407388253647L);
        writeOptionCount = 0;
        formatVersion = 0;
        closeIndexAr = 0;
        closeIndexAs = 0;
        closeIndexAt = 0;
        closeIndexAu = 0;
        writeMessageIndex = 9;
        writeMessageKey = Long.reverse(4924420134073369137L);
        writeMessageKeyTwo = 15L;
        writeMessageIndexTwo = 10;
        writeMessageKeyThree = Long.reverse(4924420134073369137L);
        writeMessageKeyFour = 15L;
        decryptedCount = 11;
        encryptedCount = 11;
        zeroOffset = 0;

        // Both tables have 11 slots, indices 0 to 10, matching the indices passed by the message
        // helpers and by a.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
        // defaultTrueIndex is final, so it must be assigned exactly once in this block; it gets
        // zeroOffset, which is 0.
        defaultTrueIndex = zeroOffset;
    }

    static void initEncryptedStrings() {
        try {
            desKeySeed = -8340213448278218206L;

            // The key bytes are derived the same way as in a, from desKeySeed XOR the shared
            // constant.
            long decryptionKey = desKeySeed ^ 0xc688031fc9d13deaL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] decryptionKeyBytes = new byte[8];
            decryptionKeyBytes[0] = (byte) (int) (decryptionKey >>> 56);
            for (int i = 1; i < 8; i++) {
                decryptionKeyBytes[i] = (byte) (int) (decryptionKey << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(decryptionKeyBytes)),
                    new IvParameterSpec(new byte[8]));

            // stateEnd is 1, so the loop runs only state 0.
            int stateEnd = 1;
            for (int state = 0; state < stateEnd; state++) {
                switch (state) {
                    case 0:
                        // State 0 fills all 11 slots of encryptedStrings in index order.
                        encryptedStrings[0] = StringDecoderE.decodeF("", (byte) 62, 70);
                        encryptedStrings[1] = StringDecoderC.decodeC("", (byte) 62, 67);
                        encryptedStrings[2] = StringDecoderB2.decodeE("", (byte) 62, 69);
                        encryptedStrings[3] = StringDecoderD.decodeD("", (byte) 62, 68);
                        encryptedStrings[4] = StringDecoderE3.decodeC("", (byte) 62, 67);
                        encryptedStrings[5] = StringDecoderN2.decodeB("", (byte) 62, 66);
                        encryptedStrings[6] = StringDecoderDelta.decodeC("", (byte) 62, 67);
                        encryptedStrings[7] = StringDecoderC.decodeF("", (byte) 62, 70);
                        encryptedStrings[8] = StringDecoderE3.decodeE("", (byte) 62, 69);
                        encryptedStrings[9] = StringDecoder2.decodeB("", (byte) 62, 66);
                        encryptedStrings[10] = StringDecoderC.decodeE("", (byte) 62, 69);

                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderC.decodeE("",
                                (byte) 62, 69);
                        encryptedStrings[1] = StringDecoderF3.decodeC("", (byte) 62, 67);
                        encryptedStrings[2] = StringDecoderFive.decodeF("", (byte) 62, 70);
                        encryptedStrings[3] = StringDecoderE3.decodeB("",
                                (byte) 62, 66);
                        encryptedStrings[4] = StringDecoderD.decodeE("", (byte) 62, 69);
                        encryptedStrings[5] = StringDecoderJ2.decodeC("", (byte) 62, 67);
                        encryptedStrings[6] = StringDecoderE3.decodeC("", (byte) 62, 67);
                        encryptedStrings[7] = StringDecoderB.decodeF("", (byte) 62, 70);
                        encryptedStrings[8] = StringDecoderJ.decodeD("", (byte) 62, 68);
                        encryptedStrings[9] = StringDecoderE.decodeB("", (byte) 62, 66);
                        encryptedStrings[10] = StringDecoderF.decodeD("", (byte) 62, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderB2.decodeA("",
                                (byte) 62, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderF3.decodeF("", (byte) 62, 70);
                        break;
                    default:
                        break;
                }
            }
        }

        catch (Throwable undeclared$) {
            // Any failure, checked or not, is rethrown without wrapping. Because it happens during
            // class initialisation, the JVM reports it as an initialisation error.
            throw sneakyThrow(undeclared$);
        }
    }

    /**
     * Serves as the bootstrap for the message call sites. It receives the caller's lookup, a name
     * and the wanted type, and returns a MutableCallSite aimed at a static method of this class.
     */
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType mt) {
        try {
            // The target is found by a fixed name and a descriptor resolved with this class's
            // loader, so the class loader must be able to see every type in the descriptor.
            MethodHandle stm = lookup.findStatic(PersistentByteCache.class, new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderB.decodeB("", (byte) 26, 66), PersistentByteCache.class.getClassLoader()));
            // asType adapts the handle to exactly the type requested, which CallSiteLinkage.site
            // later checks for equality.
            return new MutableCallSite(stm.asType(mt));
        } catch (Exception e) {
            // Lookup or adaptation failures are reported with the requested name and type
            // appended.
            throw new RuntimeException(StringDecoderE.decodeB("", (byte) 26, 66)
                    + name + TextDecoder.decodeD("", (byte) 26, 68) + mt.toString(), e);
        }
    }

    public synchronized void save() {
        try {
            // The old file or directory is removed first, so the new file is written from scratch
            // rather than over earlier contents.
            FileUtils4.deleteRecursive(this.cacheFile);
            // writeOptionCount is 0, so an empty option array is passed.
            try (BufferedOutputStream fileOutput = FileUtils4.newBufferedOutput(this.cacheFile, new OpenOption[this.writeOptionCount])) {
                try (DataOutputStream dataOutput = new DataOutputStream(fileOutput)) {
                    // Readers accept this version because load() rejects only values above zero.
                    dataOutput.writeInt(formatVersion);
                    // The count is written before the loop, so the map must not change during the
                    // write. That holds here because save() holds the instance lock.
                    dataOutput.writeInt(this.entries.size());

                    // Entries are written in HashMap iteration order, not insertion order, and
                    // load() does not depend on the order.
                    for (Map.Entry<String, byte[]> entry : this.entries.entrySet()) {
                        // writeUTF rejects a key longer than 65535 encoded bytes with
                        // UTFDataFormatException, which is reported by the catch below.
                        dataOutput.writeUTF(entry.getKey());
                        byte[] data = entry.getValue();
                        // The length prefix lets load() size each array before reading it with
                        // readFully.
                        dataOutput.writeInt(data.length);
                        dataOutput.write(data);
                    }

                    // Flushing here pushes buffered bytes to the file before the streams are
                    // closed.
                    dataOutput.flush();
                }
            }
        } catch (IOException e) {
            // The message wraps the file path between two table texts, and the original
            // IOException stays attached as the cause.
            throw new RuntimeException(linkedString9(writeMessageIndex, writeMessageKey ^ writeMessageKeyTwo) + this.cacheFile + linkedString10(writeMessageIndexTwo, writeMessageKeyThree ^ writeMessageKeyFour), e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        // The unchecked cast lets T be inferred as RuntimeException at the call site, so checked
        // exceptions leave without a throws clause. The return type only exists so callers can
        // write throw.
        throw (T) t;
    }


    private static String linkedString0(int _index, long _key) {
        // Cell 0 holds this helper's call site. Once a cell is set, whether it holds a site or an
        // error, later calls reuse it.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                // The site is built through the bootstrap handle with a (int, long) -> String
                // type.
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                // A linkage failure is also stored, so every later call rethrows the same error
                // instead of retrying.
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String shape. The String cast and the int and
            // long arguments keep the call matching textType().
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(_index, _key);
        } catch (Throwable error) {
            // Any Throwable from the target, checked or not, is rethrown as is.
            throw CallSiteLinkage.pass(error);
        }
    }

    private static MethodHandle linkedHandle() {
        // Cell 1 is shared by every linkedString helper, so the bootstrap handle is looked up at
        // most once.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                // The lookup uses the (Lookup, String, MethodType) -> Object shape built by
                // bootstrapType().
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PersistentByteCache.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into matching LinkageErrors before being stored.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        // Throws the stored error if the lookup failed.
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // This is the standard parameter list of an invokedynamic bootstrap method, returning
        // Object.
        Class[] a = new Class[3];
        a[0] = MethodHandles.Lookup.class;
        a[1] = String.class;
        a[2] = MethodType.class;
        return MethodType.methodType(Object.class, a);
    }

    /**
     * This is the shape of every message call site: an index and a long key in, text out.
     */
    private static MethodType textType() {
        Class[] a = new Class[2];
        a[0] = int.class;
        a[1] = long.class;
        return MethodType.methodType(String.class, a);
    }

    private static String linkedString1(int _index, long _key) {
        // This follows the same pattern as linkedString0, using cell 2.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(_index, _key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String linkedString2(int _index, long _key) {
        // Cell 3. Each linkedString helper keeps its own cell, so the sites link independently.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(_index, _key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String linkedString3(int _index, long _key) {
        // Cell 4. The index and key are passed through unchanged to the linked target.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(_index, _key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String linkedString4(int _index, long _key) {
        // Cell 5, used for the legacy file-name suffix.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(_index, _key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String linkedString5(int _index, long _key) {
        // Cell 6, used for the list name passed to the legacy cache.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(_index, _key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String linkedString6(int _index, long _key) {
        // Cell 7 supplies the text before the path in load()'s I/O error message.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(_index, _key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String linkedString7(int _index, long _key) {
        // Cell 8 supplies the text after the path in that same message.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(_index, _key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String linkedString8(int _index, long _key) {
        // Cell 9 supplies putBytes' null-value message.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(_index, _key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String linkedString9(int _index, long _key) {
        // Cell 10 supplies the text before the path in save()'s error message.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(_index, _key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    private static String linkedString10(int _index, long _key) {
        // Cell 11 is the last of the 12 cells, indices 0 to 11.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(11, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(_index, _key);
        } catch (Throwable error) {
            throw CallSiteLinkage.pass(error);
        }
    }

    /**
     * Holds one link result, either a value or the LinkageError that blocked it, in a shared set
     * of write-once cells.
     */
    private static final class CallSiteLinkage {

        /**
         * There are 12 cells: one for the bootstrap handle and one per linkedString helper.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(12);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored result when threads race. Returning cells.get
            // rather than the new object makes every thread use that same result.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A null error marks success. Otherwise the stored error is thrown again on every
            // access.
            if (this.error == null) {
                return this.value;
            } else {
                throw this.error;
            }
        }

        static Object site(MethodHandle delegate, Object... args) {
            try {
                // args is (lookup, name, type), so args[2] is the expected MethodType.
                Object site = delegate.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return site;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static Object constant(MethodHandle delegate, Object... args) {
            try {
                if (delegate.type().parameterCount() >= 2 && delegate.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class) args[2]).invoke(delegate.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A cause that is already a LinkageError is returned directly.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            } else {
                // IncompatibleClassChangeError is the fallback. The three checks below cover
                // disjoint exception types, so at most one replaces it.
                LinkageError failure = new IncompatibleClassChangeError(error.getMessage());
                if (error instanceof IllegalAccessException) {
                    failure = new IllegalAccessError(error.getMessage());
                }
                if (error instanceof NoSuchMethodException) {
                    failure = new NoSuchMethodError(error.getMessage());
                }
                if (error instanceof NoSuchFieldException) {
                    failure = new NoSuchFieldError(error.getMessage());
                }
                // The original cause is kept, or the reflective exception itself when it has none.
                failure.initCause(error.getCause() == null ? error : error.getCause());
                return failure;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Rethrows any throwable unchecked, in the same way as sneakyThrow.
            throw (T) throwable;
        }
    }

}
