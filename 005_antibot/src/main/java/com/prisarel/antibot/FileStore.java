/*
 * Keeps a map from string keys to byte arrays in memory and persists it as one binary file. The
 * constructor calls load, which reads the file, or, if the file is missing, imports entries from a
 * legacy file next to it and then saves. The typed getters and putters for strings, bytes,
 * booleans and stream-written payloads all reduce to getBytes and putBytes on the shared entries
 * map. Changes stay in memory until save rewrites the whole file. Message texts for exceptions and
 * logs come from static helpers that resolve a call site once, cache it in Linkage.cells and then
 * invoke it.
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
 * Every public instance method is synchronized on the store, so reads, writes, load and save on
 * one instance do not interleave. Stored byte arrays are kept and handed out by reference, so a
 * caller that changes an array it passed in or got back changes the stored value too.
 */
public class FileStore {

    /**
     * Lazily filled cache of decrypted texts, using the same index as encryptedStrings; method a
     * fills one slot on first use and returns it afterwards.
     */
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static long cipherKey;
    /**
     * Final field assigned as the last step of the static initializer, after initStrings has run.
     */
    private static final int initMarker;
    private static int initMarkerValue;
    private static int decryptedCount;
    private static int encryptedCount;

    /**
     * Each message is produced by passing an index and a long key to a text helper; where a mask
     * field exists, the key is XORed with it at the call site before the call.
     */
    private static int nullStringMessageIndex = Integer.reverse(0);
    private static long nullStringMessageKey;
    private static long nullStringMessageMask;
    private static int nullBytesMessageIndex;
    private static long nullBytesMessageKey;
    private static long nullBytesMessageMask;

    /**
     * Booleans are stored as small byte arrays: putBoolean writes trueValue or falseValue, and
     * getBooleanOrDefault compares the stored byte against trueByte.
     */
    private static int defaultBooleanFlag;
    private static int trueByte;
    private static int trueMask;
    private static int falseMask;
    private static int trueValue;
    private static int falseValue;
    private static int firstByteIndex;
    private static int byteArraySize;
    private static int byteSlot;

    /**
     * The option counts size the OpenOption arrays passed when files are opened, and the close
     * indices are looked up in one-element lists before each stream is closed.
     */
    private static int readOptionCount;
    private static int writeOptionCount;
    private static int formatVersion;
    private static int supportedVersion;
    private static int firstEntryIndex;
    private static int dataInCloseIndex;
    private static int dataInFailCloseIndex;
    private static int inCloseIndex;
    private static int inFailCloseIndex;
    private static int dataOutCloseIndex;
    private static int dataOutFailCloseIndex;
    private static int outCloseIndex;
    private static int outFailCloseIndex;

    private static int versionMessageIndex;
    private static int versionMessageIndexMask;
    private static long versionMessageKey;
    private static int versionFoundIndex;
    private static long versionFoundKey;
    private static long versionFoundMask;
    private static int versionExpectedIndex;
    private static long versionExpectedKey;

    private static int legacySuffixIndex;
    private static int legacySuffixIndexMask;
    private static long legacySuffixKey;
    private static int legacySectionIndex;
    private static long legacySectionKey;
    private static int legacySeparator;
    private static int keySeparator;

    private static int loadErrorIndex;
    private static long loadErrorKey;
    private static long loadErrorMask;
    private static int loadErrorSuffixIndex;
    private static long loadErrorSuffixKey;
    private static long loadErrorSuffixMask;
    private static int logArgumentCount;

    private static int saveErrorIndex;
    private static long saveErrorKey;
    private static long saveErrorMask;
    private static int saveErrorSuffixIndex;
    private static long saveErrorSuffixKey;
    private static long saveErrorSuffixMask;

    /**
     * Used only to build the legacy file name during migration in load.
     */
    private final String cacheName;
    private final File file;
    /**
     * The in-memory state that load fills and save writes out; one entry per key, so putting a key
     * again replaces its value.
     */
    private final Map<String, byte[]> entries = new HashMap<>();

    @Nullable
    public synchronized String getString(String key) {
        // Returns null when the key is absent, because null is passed as the default.
        return this.getStringOrDefault(key, (String) null);
    }

    public synchronized boolean getBoolean(String key) {
        // The default for a missing key is whether defaultBooleanFlag is non-zero.
        return this.getBooleanOrDefault(key, defaultBooleanFlag != 0);
    }

    @Nullable
    public synchronized String getStringOrDefault(String key, String defaultValue) {
        // Bytes are decoded as UTF-8, matching putString; a stored empty array yields the empty
        // string, not the default.
        byte[] value = this.getBytes(key);
        return value != null ? new String(value, StandardCharsets.UTF_8) : defaultValue;
    }

    public synchronized boolean contains(String key) {
        // A key counts as present even when its value is an empty array, although getByte treats
        // such a value as absent.
        return this.entries.containsKey(key);
    }

    /**
     * Builds a MutableCallSite whose target is a static method of this class, found by name and
     * descriptor and adapted with asType to the type the site asks for.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(FileStore.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringCipherAlpha.decrypt("",
                    (byte) 125, 66), FileStore.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or descriptor failure is wrapped in a RuntimeException whose message
            // contains the requested name and type.
            throw new RuntimeException(StringCipherBeta.reveal("",
                    (byte) 125, 68) + name + StringCipherGamma.unscramble("", (byte) 125, 69)
                    + type.toString(), e);
        }
    }

    public synchronized void load() {
        try {
            // The map is cleared before reading, so if an IOException stops the read partway, the
            // store keeps the entries read so far, because the catch below only logs.
            entries.clear();
            if (this.file.exists()) {
                // A zero-length options array leaves the open behaviour to
                // FileUtils.openInputStream.
                BufferedInputStream in = FileUtils.openInputStream(this.file, new OpenOption[readOptionCount]);
                try {
                    DataInputStream din = new DataInputStream(in);
                    try {
                        int version = din.readInt();
                        // Newer file formats are not supported
                        if (version > 0) {
                            // UnsupportedOperationException is not an IOException, so it is not
                            // caught by the catch below; it escapes load and, on first use, the
                            // constructor.
                            throw new UnsupportedOperationException(versionText(versionMessageIndex
                                    & versionMessageIndexMask, versionMessageKey) + this.file
                                    + versionFoundText(versionFoundIndex, versionFoundKey ^ versionFoundMask) + version
                                    + versionExpectedText(versionExpectedIndex, versionExpectedKey) + supportedVersion);
                        }
                        // A zero or negative count makes the loop below read no entries.
                        int entriesSize = din.readInt();
                        for (int i = firstEntryIndex; i < entriesSize; ++i) {
                            // Each entry is a modified-UTF-8 key with a two-byte length prefix, an
                            // int byte count and that many bytes, the same layout save writes.
                            String key = din.readUTF();
                            // A truncated file makes readFully throw EOFException, which is logged
                            // below; a negative length throws NegativeArraySizeException, which is
                            // not an IOException and propagates.
                            byte[] bytes = new byte[din.readInt()];
                            din.readFully(bytes);
                            // If a key appears twice in the file, the later value replaces the
                            // earlier one.
                            entries.put(key, bytes);
                        }
                    } catch (Throwable e) {
                        // On the failure path the data stream is closed before the original
                        // throwable is rethrown, so the file handle is not left open.
                        if (Collections.singletonList(din).get(dataInFailCloseIndex) != null) {
                            din.close();
                        }
                        throw e;
                    }
                    // Normal path: the data stream is closed once all entries are read.
                    if (Collections.singletonList(din).get(dataInCloseIndex) != null) {
                        din.close();
                    }
                } catch (Throwable e) {
                    // Same cleanup for the buffered input stream when reading or closing the data
                    // stream failed.
                    if (Collections.singletonList(in).get(inFailCloseIndex) != null) {
                        in.close();
                    }
                    throw e;
                }
                if (Collections.singletonList(in).get(inCloseIndex) != null) {
                    in.close();
                }
            } else {
                // Migrate the entries of the legacy file, then remove it
                File legacyFile = new File(this.file.getParentFile(), this.cacheName.toLowerCase(Locale.ENGLISH)
                        + legacySuffixText(legacySuffixIndex & legacySuffixIndexMask, legacySuffixKey));
                // Migration only happens when the new file is missing and the legacy file exists;
                // otherwise the store stays empty.
                if (legacyFile.exists()) {
                    ConfigCache old = new ConfigCache(legacyFile);
                    // Only keys listed under one section of the legacy cache are imported.
                    for (String k : old.listKeys(legacySectionText(legacySectionIndex, legacySectionKey))) {
                        // Null or empty keys and null values are skipped rather than imported.
                        if (k == null || k.isEmpty()) continue;
                        String v = old.getValue(k);
                        if (v == null) continue;
                        // Empty values are imported as empty arrays without decoding; other values
                        // go through StringCrypto.decodeBase64Text and are then stored as UTF-8
                        // bytes.
                        if (!v.isEmpty()) {
                            v = StringCrypto.decodeBase64Text(v);
                        }
                        // One separator character in legacy keys is replaced with another, so
                        // imported keys match the key form used by the new store.
                        entries.put(k.replace((char) legacySeparator, (char) keySeparator), v.getBytes(StandardCharsets.UTF_8));
                    }
                    // Saving right away creates the new file, so the next load reads it instead of
                    // migrating again; if save throws, that RuntimeException is not caught here
                    // and the legacy file is kept.
                    this.save();
                    // If the legacy file cannot be deleted now, deletion is retried when the JVM
                    // exits.
                    if (!legacyFile.delete()) {
                        legacyFile.deleteOnExit();
                    }
                }
            }
        } catch (IOException e) {
            // Read failures are logged rather than thrown, so construction still succeeds and the
            // store keeps whatever entries were loaded.
            Logger2.log(loadErrorText(loadErrorIndex, loadErrorKey ^ loadErrorMask) + this.file
                    + loadErrorSuffixText(loadErrorSuffixIndex, loadErrorSuffixKey ^ loadErrorSuffixMask), e,
                    new Object[logArgumentCount]);
        }
    }

    @Nullable
    public synchronized Byte getByte(String key) {
        // Returns null for a missing key or an empty stored array.
        return this.getByteOrDefault(key, (Byte) null);
    }

    public synchronized FileStore putString(String key, String value) {
        // A null value is rejected here; a null key is passed on, since HashMap accepts one.
        if (value == null) {
            throw new IllegalArgumentException(nullStringText(nullStringMessageIndex, nullStringMessageKey ^ nullStringMessageMask));
        }
        return this.putBytes(key, value.getBytes(StandardCharsets.UTF_8));
    }

    public synchronized FileStore putByte(String key, byte b) {
        // The byte goes into slot byteSlot of a fresh array of byteArraySize bytes, and the other
        // slots stay zero. getByteOrDefault reads slot firstByteIndex, so a byte only reads back
        // unchanged while those two indices agree.
        byte[] bytes = new byte[byteArraySize];
        bytes[byteSlot] = b;
        return this.putBytes(key, bytes);
    }

    public synchronized FileStore remove(String key) {
        // Removing only changes memory; save must be called to drop the entry from the file.
        this.entries.remove(key);
        return this;
    }

    public FileStore(String cacheName, File file) {
        this.cacheName = cacheName;
        this.file = file;
        // The store is loaded as soon as it is constructed, so the constructor can throw what load
        // lets escape, such as the version error.
        this.load();
    }

    /**
     * Sets up the cipher state and fills encryptedStrings, which method a later decrypts on
     * demand.
     */
    private static void initStrings() {
        try {
            cipherKey = -2922596949375970794L;
            long decryptKey = cipherKey ^ 0x32c2231aef9b9d94L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The long is split into eight bytes, most significant first; for example,
            // 0x0102030405060708L gives the bytes 1, 2, 3, 4, 5, 6, 7, 8.
            keyBytes[0] = (byte) (decryptKey >>> 56);
            for (int keyIdx = 1; keyIdx < 8; ++keyIdx) {
                // Multiplication binds tighter than shift, so byte k is (decryptKey << 8k) >>> 56,
                // the k-th byte counted from the top.
                keyBytes[keyIdx] = (byte) (decryptKey << keyIdx * 8 >>> 56);
            }
            // The initialization vector is eight zero bytes; the same derivation is repeated in
            // method a.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int initResult = 1;
            for (int initIndex = 0; initIndex < initResult; ++initIndex) {
                switch (initIndex) {
                    case 0: {
                        // Fills slots 0 to 10 of encryptedStrings from the helper classes; these
                        // are the slots method a decodes with Base64 and decrypts.
                        encryptedStrings[0] = StringCipherDelta.reveal("", (byte) 46, 68);
                        encryptedStrings[1] = StringCipherEpsilon.decode("", (byte) 46, 65);
                        encryptedStrings[2] = StringCipherZeta.reveal("", (byte) 46, 68);
                        encryptedStrings[3] = StringCipherEta.unscramble("", (byte) 46, 69);
                        encryptedStrings[4] = StringCipherTheta.unscramble("", (byte) 46, 69);
                        encryptedStrings[5] = StringCipherAlpha.decode("", (byte) 46, 65);
                        encryptedStrings[6] = StringCipherAlpha.decode("", (byte) 46, 65);
                        encryptedStrings[7] = StringCipherIota.resolve("", (byte) 46, 70);
                        encryptedStrings[8] = StringCipherKappa.decode("", (byte) 46, 65);
                        encryptedStrings[9] = StringCipherLambda.unmask("", (byte) 46, 67);
                        encryptedStrings[10] = StringCipherMu.reveal("", (byte) 46, 68);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringCipherEpsilon.decode("", (byte) 46, 65);
                        encryptedStrings[1] = StringCipherGamma.decode("", (byte) 46, 65);
                        encryptedStrings[2] = StringCipherNu.decrypt("", (byte) 46, 66);
                        encryptedStrings[3] = StringCipherXi.reveal("", (byte) 46, 68);
                        encryptedStrings[4] = StringCipherOmicron.unmask("", (byte) 46, 67);
                        encryptedStrings[5] = StringCipherGamma.unscramble("", (byte) 46, 69);
                        encryptedStrings[6] = StringCipherKappa.unscramble("", (byte) 46, 69);
                        encryptedStrings[7] = StringCipherPi.decrypt("", (byte) 46, 66);
                        encryptedStrings[8] = StringCipherOmicron.unmask("", (byte) 46, 67);
                        encryptedStrings[9] = StringCipherIota.decrypt("", (byte) 46, 66);
                        encryptedStrings[10] = StringCipherRho.decode("", (byte) 46, 65);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringCipherSigma.decrypt("", (byte) 46, 66);
                        break;
                    }
                    case 4:
                        encryptedStrings[0] = StringCipherPi.resolve("", (byte) 46, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // Passes any throwable on unchanged, checked ones included, without declaring it;
            // thrown from the static initializer it fails class initialization.
            throw rethrow(undeclared);
        }
    }

    public synchronized FileStore putBoolean(String key, boolean value) {
        // The boolean becomes one byte, trueValue or falseValue, stored through putByte.
        return this.putByte(key, (byte) (value ? trueValue : falseValue));
    }

    public synchronized boolean getBooleanOrDefault(String key, boolean defaultValue) {
        Byte value = this.getByte(key);
        // A missing or empty value gives the default; a stored byte equal to trueByte gives the
        // low bit of trueMask, and any other byte gives the low bit of falseMask.
        return value != null ? value == trueByte ? (trueMask & 1) != 0 : (falseMask & 1) != 0 : defaultValue;
    }

    public synchronized FileStore putWith(String key, Consumer<PacketWriter> consumer) {
        // The bytes that EncryptedResources.writeWithDataStream builds from the consumer are
        // stored as one value under the key.
        return this.putBytes(key, EncryptedResources.writeWithDataStream(consumer));
    }

    @Nullable
    public synchronized byte[] getBytes(String key) {
        // Returns the stored array itself, or null when the key is absent.
        return this.entries.get(key);
    }

    public synchronized FileStore putBytes(String key, byte[] value) {
        // Null values are refused, so a null from getBytes always means the key is absent.
        if (value == null) {
            throw new IllegalArgumentException(nullBytesText(nullBytesMessageIndex, nullBytesMessageKey ^ nullBytesMessageMask));
        }
        this.entries.put(key, value);
        return this;
    }

    // Looked up by its name from the call site bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key passed in is XORed with two constants to form the cipher key; index must be
        // valid for both decryptedStrings and encryptedStrings.
        long decryptKey = key ^ 0x5bL ^ 0x32c2231aef9b9d94L;
        // A cached result is returned before any cipher work, so each slot is decrypted once in
        // the normal case.
        if (decryptedStrings[index] != null) {
            return decryptedStrings[index];
        }
        Cipher cipher;
        SecretKeyFactory factory;
        try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Failure to obtain the cipher or key factory is turned into an unchecked
            // RuntimeException.
            throw new RuntimeException(StringCipherAlpha.reveal("", (byte) 86, 68));
        }
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (decryptKey >>> 56);
        for (int keyIdx = 1; keyIdx < 8; ++keyIdx) {
            keyBytes[keyIdx] = (byte) (decryptKey << keyIdx * 8 >>> 56);
        }
        cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        // The stored text is Base64-decoded, decrypted, read as UTF-8 and cached in the same slot.
        decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        return decryptedStrings[index];
    }

    public synchronized Byte getByteOrDefault(String key, @Nullable Byte defaultValue) {
        byte[] value = this.getBytes(key);
        // An empty array is treated like a missing key and yields the default.
        return value != null && value.length > 0 ? value[firstByteIndex] : defaultValue;
    }

    public synchronized void save() {
        try {
            // The file is created before it is opened for writing.
            FileUtils.createFile(this.file);
            BufferedOutputStream out = FileUtils.openBufferedOutput(this.file, new OpenOption[writeOptionCount]);
            try {
                DataOutputStream dout = new DataOutputStream(out);
                try {
                    // Layout example: one entry "ab" mapped to {7} writes the version int (4
                    // bytes), the count 1 (4), the key length 2 (2), the bytes 'a' and 'b' (2),
                    // the value length 1 (4) and the byte 7 (1), so 17 bytes in all. The version
                    // written must not be above 0, or load rejects the file.
                    dout.writeInt(formatVersion);
                    // HashMap iteration order is not fixed, so entry order in the file can change
                    // between saves; load does not depend on it.
                    dout.writeInt(this.entries.size());
                    for (Map.Entry<String, byte[]> entry : this.entries.entrySet()) {
                        // writeUTF throws UTFDataFormatException, an IOException, for a key whose
                        // encoded form exceeds 65535 bytes, which fails the whole save.
                        dout.writeUTF(entry.getKey());
                        byte[] value = entry.getValue();
                        dout.writeInt(value.length);
                        dout.write(value);
                    }
                    // Flushing pushes the buffered bytes down to the file stream before the
                    // streams are closed.
                    dout.flush();
                } catch (Throwable e) {
                    // On failure the data stream is closed before the original throwable is
                    // rethrown.
                    if (Collections.singletonList(dout).get(dataOutFailCloseIndex) != null) {
                        dout.close();
                    }
                    throw e;
                }
                if (Collections.singletonList(dout).get(dataOutCloseIndex) != null) {
                    dout.close();
                }
            } catch (Throwable e) {
                // The buffered output stream is closed on the failure path too, then the error is
                // rethrown.
                if (Collections.singletonList(out).get(outFailCloseIndex) != null) {
                    out.close();
                }
                throw e;
            }
            if (Collections.singletonList(out).get(outCloseIndex) != null) {
                out.close();
            }
        } catch (IOException e) {
            // Unlike load, save does not swallow I/O errors; it wraps them in a RuntimeException
            // naming the file.
            throw new RuntimeException(saveErrorText(saveErrorIndex, saveErrorKey ^ saveErrorMask) + this.file
                    + saveErrorSuffixText(saveErrorSuffixIndex, saveErrorSuffixKey ^ saveErrorSuffixMask), e);
        }
    }

    /**
     * Generic rethrow: T is inferred as an unchecked type at the call site, so any throwable
     * passes out undeclared, and the RuntimeException return type lets callers write throw before
     * the call.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Message for a null string value; its call site is resolved once into cell 0, and a
     * LinkageError from resolution is stored there and thrown again on each later call.
     */
    private static String nullStringText(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape, which siteType supplies and
            // Linkage.site checks.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap method handle once into cell 1, shared by every text helper.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(FileStore.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are converted to the matching LinkageError so they
                // can be stored and rethrown the same way as other linkage failures.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the parameters of bootstrap: a lookup, a name and a method type, returning
        // Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // The shape every text call site must have: (int, long) returning String.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy pattern using cell 2; supplies the start of the unsupported-version message in
     * load.
     */
    private static String versionText(int index, long key) {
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

    /**
     * Cell 3; supplies the text placed before the version found in the file.
     */
    private static String versionFoundText(int index, long key) {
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

    /**
     * Cell 4; supplies the text placed before the supported version number.
     */
    private static String versionExpectedText(int index, long key) {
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

    /**
     * Cell 5; supplies the suffix of the legacy file name.
     */
    private static String legacySuffixText(int index, long key) {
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

    /**
     * Cell 6; supplies the section name whose keys are imported from the legacy file.
     */
    private static String legacySectionText(int index, long key) {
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

    /**
     * Cell 7; supplies the start of the message logged when loading fails.
     */
    private static String loadErrorText(int index, long key) {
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

    /**
     * Cell 8; supplies the text placed after the file path in the load failure message.
     */
    private static String loadErrorSuffixText(int index, long key) {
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

    /**
     * Cell 9; supplies the message for a null byte array in putBytes.
     */
    private static String nullBytesText(int index, long key) {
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

    /**
     * Cell 10; supplies the start of the save failure message.
     */
    private static String saveErrorText(int index, long key) {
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

    /**
     * Cell 11, the last of the twelve cells; supplies the text placed after the file path in the
     * save failure message.
     */
    private static String saveErrorSuffixText(int index, long key) {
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

    /**
     * Holds either a resolved value or the LinkageError met while resolving it, one holder per
     * cell, so each cell is resolved at most once and a failure is repeated instead of retried.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(12);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first holder stick; a thread that loses the race gets
            // the stored holder, so all callers see the same value.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A stored failure is thrown on every access.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Calls the bootstrap with the lookup, name and type, then checks that the result
                // is a CallSite whose target type equals the requested type.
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
            // A LinkageError already present as the cause is reused directly.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Maps illegal access, missing method and missing field to their matching errors, with
            // IncompatibleClassChangeError as the fallback.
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
            // The new error keeps the underlying cause, or the reflective exception itself when it
            // has none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Throws its argument unchanged; callers write throw pass(...) to satisfy the
            // compiler.
            throw (T) thrown;
        }
    }

    static {
        nullStringMessageKey = Long.reverse(7514382718216113899L);
        nullStringMessageMask = Long.reverse(-2738188573441261568L);
        defaultBooleanFlag = Integer.reverse(0);
        // Expressions of the form x >>> n | x << -n rotate x right by n bits, with n taken mod 32
        // for an int.
        trueByte = 1 >>> 160 | 1 << -160;
        trueMask = (2 >>> 65 | 2 << ~65 + 1) & ~0;
        falseMask = Integer.reverse(0);
        trueValue = (2097152 >>> 245 | 2097152 << ~245 + 1) & ~0;
        falseValue = Integer.reverse(0);
        firstByteIndex = Integer.reverse(0);
        byteArraySize = 2 >>> 193 | 2 << ~193 + 1;
        byteSlot = 0 >>> 147 | 0 << -147;
        nullBytesMessageIndex = 65536 >>> 144 | 65536 << ~144 + 1;
        nullBytesMessageKey = Long.reverse(7514382718216113899L);
        nullBytesMessageMask = Long.reverse(-2738188573441261568L);
        readOptionCount = Integer.reverse(0);
        versionMessageIndex = Integer.reverse(1073741824);
        versionMessageIndexMask = Integer.reverse(-1);
        versionMessageKey = Long.reverse(-5600099396686770453L);
        versionFoundIndex = Integer.reverse(-1073741824);
        versionFoundKey = Long.reverse(7514382718216113899L);
        versionFoundMask = Long.reverse(-2738188573441261568L);
        versionExpectedIndex = 4 >>> 192 | 4 << ~192 + 1;
        versionExpectedKey = Long.reverse(-5600099396686770453L);
        supportedVersion = (0 >>> 225 | 0 << ~225 + 1) & ~0;
        firstEntryIndex = Integer.reverse(0);
        dataInCloseIndex = Integer.reverse(0);
        dataInFailCloseIndex = 0 >>> 52 | 0 << ~52 + 1;
        inCloseIndex = 0 >>> 229 | 0 << ~229 + 1;
        inFailCloseIndex = (0 >>> 179 | 0 << -179) & ~0;
        legacySuffixIndex = Integer.reverse(-1610612736);
        legacySuffixIndexMask = Integer.reverse(-1);
        legacySuffixKey = Long.reverse(-5600099396686770453L);
        legacySectionIndex = Integer.reverse(1610612736);
        legacySectionKey = Long.reverse(-5600099396686770453L);
        legacySeparator = 3712 >>> 70 | 3712 << ~70 + 1;
        keySeparator = (3014656 >>> 48 | 3014656 << ~48 + 1) & ~0;
        loadErrorIndex = Integer.reverse(-536870912);
        loadErrorKey = Long.reverse(7514382718216113899L);
        loadErrorMask = Long.reverse(-2738188573441261568L);
        loadErrorSuffixIndex = Integer.reverse(268435456);
        loadErrorSuffixKey = Long.reverse(7514382718216113899L);
        loadErrorSuffixMask = Long.reverse(-2738188573441261568L);
        logArgumentCount = Integer.reverse(0);
        writeOptionCount = Integer.reverse(0);
        formatVersion = Integer.reverse(0);
        dataOutCloseIndex = 0 >>> 206 | 0 << -206;
        dataOutFailCloseIndex = Integer.reverse(0);
        outCloseIndex = 0 >>> 240 | 0 << -240;
        outFailCloseIndex = 0 >>> 15 | 0 << ~15 + 1;
        saveErrorIndex = Integer.reverse(-1879048192);
        saveErrorKey = Long.reverse(7514382718216113899L);
        saveErrorMask = Long.reverse(-2738188573441261568L);
        saveErrorSuffixIndex = 1310720 >>> 113 | 1310720 << ~113 + 1;
        saveErrorSuffixKey = Long.reverse(7514382718216113899L);
        saveErrorSuffixMask = Long.reverse(-2738188573441261568L);
        decryptedCount = 720896 >>> 80 | 720896 << -80;
        encryptedCount = (92274688 >>> 215 | 92274688 << ~215 + 1) & ~0;
        initMarkerValue = Integer.reverse(0);
        // Both arrays must exist, sized by the counts set just above, before initStrings writes
        // into encryptedStrings and before any call to method a.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Runs after every constant is assigned, and its failure aborts class initialization.
        initStrings();
        // Assigned last, so this final field is set only once everything above has run.
        initMarker = initMarkerValue;
    }
}
