/*
 * Keeps named byte-array values in a map and persists the whole map to one binary file. The
 * constructor calls load, which reads the file or, when it is missing, imports an older cache
 * stored beside it and rewrites it in the current format. The typed getters and setters turn
 * strings, single bytes and booleans into byte arrays and back; changes stay in memory until save
 * rewrites the file. Error messages come from an encrypted string table, decrypted on first use
 * through call sites that are linked once per slot and then cached.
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

public class ConfigStore {

    /**
     * Set by initStrings before any string is decrypted.
     */
    private static long decryptKey;
    private final String cacheName;
    private final File storageFile;
    private static final int defaultFlagValue;
    /**
     * Cache of decrypted texts, filled one index at a time by a(int, long); a null slot means the
     * text has not been decrypted yet.
     */
    private static String[] decodedStrings;
    /**
     * Base64 ciphertexts, indexed the same way as decodedStrings.
     */
    private static String[] encodedStrings;
    /**
     * This and the other static key values are passed in pairs to the linkedString methods, which
     * forward them to a(int, long): the int picks the table index and the long goes into the
     * cipher key.
     */
    private static long nullMessageKey = Long.reverse(-2294179449132547035L);
    private static long nullValueKey = Long.reverse(-7349874591868649472L);
    private static int nullKeySlot = 0 >>> 215 | 0 << ~215 + 1;
    /**
     * The only live copy of the stored values; load and save replace the file contents from and to
     * this map.
     */
    private final Map<String, byte[]> entries = new HashMap<>();
    /**
     * Compared with the stored byte in getBooleanOrDefault to decide which result bit to return.
     */
    private static int trueByte = Integer.reverse(Integer.MIN_VALUE);
    private static long nullBytesKeyLong = Long.reverse(8802690032708355109L);
    private static int nullBytesSlot = (-1 >>> 59 | -1 << ~59 + 1) & ~0;
    private static int nullBytesSlotB = (32 >>> 101 | 32 << ~101 + 1) & ~0;
    private static int nullNameKey = (-1 >>> 41 | -1 << ~41 + 1) & ~0;
    private static int zeroFlag = Integer.reverse(0);
    /**
     * trueValue and falseValue are the bytes setBoolean writes for true and false.
     */
    private static int trueValue = (536870912 >>> 125 | 536870912 << ~125 + 1) & ~0;
    private static int trueBits = 524288 >>> 83 | 524288 << -83;
    private static int messageKeyC = Integer.reverse(-1879048192);
    private static long readErrorKey = Long.reverse(8802690032708355109L);
    private static int fallbackBoolFlag = Integer.reverse(0);
    private static int falseValue = (0 >>> 211 | 0 << ~211 + 1) & ~0;
    private static int byteIndex = 0 >>> 166 | 0 << -166;
    private static int replaceFromChar = Integer.reverse(1543503872);
    private static int replaceToChar = Integer.reverse(1946157056);
    private static int valueIndex = Integer.reverse(0);
    private static long nullStringKey = Long.reverse(8802690032708355109L);
    private static long listKeyLongA = Long.reverse(-2294179449132547035L);
    private static long readInvalidKey = Long.reverse(8802690032708355109L);
    private static long listKeyLong = Long.reverse(-7349874591868649472L);
    private static long writeErrorKey = Long.reverse(8802690032708355109L);
    private static int nullNameSlot = Integer.reverse(1073741824);
    private static int readInvalidSlot = 2048 >>> 73 | 2048 << ~73 + 1;
    private static int messageSlotC = 234881024 >>> 153 | 234881024 << ~153 + 1;
    private static long messageKeyB = Long.reverse(-7349874591868649472L);
    private static long nullBytesKey = Long.reverse(8802690032708355109L);
    private static int falseBits = 0 >>> 231 | 0 << -231;
    private static int readCountKey = Integer.reverse(0);
    private static int writeVersion = (0 >>> 139 | 0 << ~139 + 1) & ~0;
    private static int messageSlotB = 81920 >>> 109 | 81920 << -109;
    private static int writeOptionCount = Integer.reverse(0);
    private static int messageSlot = 65536 >>> 109 | 65536 << ~109 + 1;
    private static int listKeyInt = Integer.reverse(1610612736);
    private static long messageKeyA = Long.reverse(-2294179449132547035L);
    private static int encodedCacheSize = Integer.reverse(-805306368);
    private static int decodedCacheSize = Integer.reverse(-805306368);
    private static long writeErrorKeyB = Long.reverse(8802690032708355109L);
    private static int readOptionCount = Integer.reverse(0);
    private static long fileNameKey = Long.reverse(8802690032708355109L);
    private static int nameSlot = 5242880 >>> 148 | 5242880 << -148;
    private static int readErrorSlot = Integer.reverse(-1073741824);
    private static int loopStart = Integer.reverse(0);
    /**
     * Length of the array setByte allocates; valueIndex is the slot that receives the byte.
     */
    private static int valueArrayLength = 262144 >>> 114 | 262144 << -114;

    public synchronized void load() {
        try {
            // Clearing first makes a reload replace the map rather than merge into it. A read that
            // fails part way leaves only the entries read so far.
            this.entries.clear();

            if (this.storageFile.exists()) {
                try (BufferedInputStream inputStream = FileUtils.openInput(this.storageFile, new OpenOption[readOptionCount]);
                     DataInputStream input = new DataInputStream(inputStream)) {
                    // Any header value above zero is rejected. UnsupportedOperationException is
                    // not an IOException, so it is not caught below and reaches the caller,
                    // including the constructor.
                    int format = input.readInt();

                    if (format > 0) {
                        throw new UnsupportedOperationException(linkedString0(nullNameSlot & nullNameKey, nullStringKey) + this.storageFile + linkedString1(readErrorSlot, readErrorKey) + format + linkedString2(readInvalidSlot, readInvalidKey) + readCountKey);
                    } else {
                        // A count of zero or less reads no entries. A truncated file ends in
                        // EOFException, which is caught and logged.
                        int entryCount = input.readInt();

                        for (int i = loopStart; i < entryCount; ++i) {
                            String key = input.readUTF();
                            // Each value is a length-prefixed byte block. If a key appears twice,
                            // the later copy overwrites the earlier one in the map.
                            byte[] value = new byte[input.readInt()];
                            input.readFully(value);
                            this.entries.put(key, value);
                        }
                    }
                }
            } else {
                // The older cache sits in the same directory and is named from the lower-cased
                // cache name. Locale.ENGLISH keeps the lower-casing the same whatever the default
                // locale is.
                File oldCache = new File(this.storageFile.getParentFile(), this.cacheName.toLowerCase(Locale.ENGLISH) + linkedString3(nameSlot, fileNameKey));
                if (oldCache.exists()) {
                    StringDecoderLegacy oldDataStore = new StringDecoderLegacy(oldCache);

                    for (String key : oldDataStore.getKeys(linkedString4(listKeyInt, listKeyLongA ^ listKeyLong))) {
                        // Null and empty keys from the old store are dropped.
                        if (key != null && !key.isEmpty()) {
                            String val = oldDataStore.getString(key);
                            if (val == null) {
                                continue;
                            }

                            // Only non-empty values are passed to decodeString; empty values are
                            // stored as empty arrays. If decoding returns null, the entry is
                            // skipped.
                            if (!val.isEmpty()) {
                                val = StringCipher3.decodeString(val);
                            }

                            if (val != null) {
                                // Keys are rewritten by swapping one character for another before
                                // they are stored, and values are kept as UTF-8 bytes.
                                this.entries.put(key.replace((char) replaceFromChar, (char) replaceToChar), val.getBytes(StandardCharsets.UTF_8));
                            }
                        }
                    }

                    // Writing the imported entries comes before deleting the old file. If save
                    // throws, the RuntimeException leaves this method and the old cache stays on
                    // disk.
                    this.save();
                    if (!oldCache.delete()) {
                        // If immediate deletion fails, the JVM retries it at exit.
                        oldCache.deleteOnExit();
                    }
                }
            }
        } catch (IOException e) {
            // Read failures are logged, not thrown. The store stays usable with whatever the map
            // holds.
            ConsoleLogger.error(linkedString5(messageSlotC, messageKeyA ^ messageKeyB) + this.storageFile + linkedString6(messageSlot, nullBytesKey), e);
        }
    }

    /**
     * Returns the first byte of the stored array. Both a missing key and an empty array yield def.
     */
    public synchronized Byte getByteOrDefault(String key, @Nullable Byte def) {
        byte[] value = this.getBytes(key);
        return value != null && value.length > 0 ? Byte.valueOf(value[byteIndex]) : def;
    }

    /**
     * Rewrites the whole file from the map. Layout: an int version, an int entry count, then for
     * each entry a modified-UTF-8 key, an int length and the raw bytes. This is the same layout
     * load reads back.
     */
    public synchronized void save() {
        try {
            FileUtils.touchFile(this.storageFile);

            try (BufferedOutputStream outputStream = FileUtils.openBufferedOutput(this.storageFile, new OpenOption[writeOptionCount]);
                 DataOutputStream output = new DataOutputStream(outputStream)) {
                output.writeInt(writeVersion);
                // The count is written before the entries, so it must match the number written in
                // the loop. Both come from the same map while this instance is locked.
                output.writeInt(this.entries.size());

                for (Map.Entry<String, byte[]> entry : this.entries.entrySet()) {
                    // writeUTF fails with an IOException for keys longer than 65535 encoded bytes.
                    // That failure is wrapped below like any other write error.
                    output.writeUTF(entry.getKey());
                    byte[] value = entry.getValue();
                    output.writeInt(value.length);
                    output.write(value);
                }

                output.flush();
            }

        } catch (IOException e) {
            // Unlike load, save turns I/O failures into an unchecked exception. Callers, including
            // load's migration path, see the failure.
            throw new RuntimeException(linkedString7(messageKeyC, writeErrorKeyB) + this.storageFile + linkedString8(messageSlotB, writeErrorKey), e);
        }
    }

    @Nullable
    public synchronized String getString(String key) {
        // Missing keys give null. An empty stored array gives an empty string.
        return this.getStringOrDefault(key, null);
    }

    public synchronized boolean contains(String key) {
        // True for any stored key, even one whose value is an empty array.
        return this.entries.containsKey(key);
    }

    @Nullable
    public synchronized byte[] getBytes(String key) {
        // Returns the array held in the map, not a copy. Writing into it changes the stored value
        // without a setter call.
        return this.entries.get(key);
    }

    /**
     * Strings are stored as UTF-8 bytes. A null value is rejected before the map is touched.
     */
    public synchronized void setString(String key, String value) {
        if (value == null) {
            throw new IllegalArgumentException(linkedString9(nullKeySlot, nullMessageKey ^ nullValueKey));
        }
        this.setBytes(key, value.getBytes(StandardCharsets.UTF_8));
    }

    public synchronized void setBoolean(String key, boolean value) {
        // A boolean is stored as a one-element-style byte array through setByte, so getByte can
        // read it back as well.
        this.setByte(key, (byte)(value ? trueValue : falseValue));
    }

    /**
     * Stores the given array itself, so later changes the caller makes to it show up in the store.
     * Returns this so calls can be chained.
     */
    public synchronized ConfigStore setBytes(String key, byte[] value) {
        if (value == null) {
            throw new IllegalArgumentException(linkedString10(nullBytesSlotB & nullBytesSlot, nullBytesKeyLong));
        }
        this.entries.put(key, value);
        return this;
    }

    public synchronized void setByte(String key, byte value) {
        byte[] bytes = new byte[valueArrayLength];
        bytes[valueIndex] = value;
        this.setBytes(key, bytes);
    }

    public synchronized ConfigStore setBytesFrom(String key, Consumer<PacketWriter> handler) {
        // The consumer writes into a PacketWriter, and the bytes that buildBytes returns are
        // stored under the key.
        return this.setBytes(key, ResourceLoader.buildBytes(handler));
    }

    @Nullable
    public synchronized Byte getByte(String key) {
        return this.getByteOrDefault(key, null);
    }

    public synchronized boolean getBoolean(String key) {
        // The default used when the key is absent comes from fallbackBoolFlag: true if it is
        // non-zero.
        return this.getBooleanOrDefault(key, fallbackBoolFlag != 0);
    }

    @Nullable
    public synchronized String getStringOrDefault(String key, String def) {
        byte[] value = this.getBytes(key);
        return value != null ? new String(value, StandardCharsets.UTF_8) : def;
    }

    /**
     * Loading happens during construction, so the instance reflects the file at once. A header
     * error or a failed migration save makes construction throw.
     */
    public ConfigStore(String cacheName, File storageFile) {
        this.cacheName = cacheName;
        this.storageFile = storageFile;
        this.load();
    }

    // Looked up by name from bootstrapCallSite.
    private static String a(int index, long cipherKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // On the first request for an index, this decrypts that index. The long key is split into
        // eight bytes, most significant first, to form a DES key. Mode 2 is Cipher.DECRYPT_MODE.
        // The Base64-decoded ciphertext is decrypted and the UTF-8 result is cached. Later calls
        // with the same index return the cached string without touching the cipher.
        long key = cipherKey ^ 0x59L ^ 0x86dc5e8f69a89292L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(CryptoErrors.decodeText2("", (byte) 52, 65));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte)((int)(key << k * 8 >>> 56));
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * A stored byte equal to trueByte yields the low bit of trueBits, and any other byte yields
     * the low bit of falseBits. A missing key, or an empty array (getByteOrDefault returns null
     * for it), yields def.
     */
    public synchronized boolean getBooleanOrDefault(String key, boolean def) {
        Byte value = this.getByte(key);
        return value != null ? (value == trueByte ? (trueBits & 1) != 0 : (falseBits & 1) != 0) : def;
    }

    public synchronized ConfigStore remove(String key) {
        // Removing a key that is not present leaves the map unchanged.
        this.entries.remove(key);
        return this;
    }

    static {
        // Both arrays must exist before initStrings fills encodedStrings and before a(int, long)
        // caches into decodedStrings.
        decodedStrings = new String[decodedCacheSize];
        encodedStrings = new String[encodedCacheSize];
        initStrings();
        defaultFlagValue = zeroFlag;
    }

    /**
     * Resolves a static method of this class by name and type, adapts it to the requested type
     * with asType, and wraps it in a MutableCallSite. Any failure is rethrown with the requested
     * name and type in the message.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String factoryName, MethodType samType) {
        try {
            return new MutableCallSite(caller.findStatic(ConfigStore.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CallSiteErrors.decodeText2("", (byte) 114, 66), ConfigStore.class.getClassLoader())).asType(samType));
        } catch (Exception ex) {
            throw new RuntimeException(BootstrapErrors.bootstrapCallSiteError("", (byte) 114, 66) + factoryName + DecryptErrors.decryptEntryError("", (byte) 114, 69) + samType.toString(), ex);
        }
    }

    // Fills the encoded string table that a(int, long) decrypts on demand.
    private static void initStrings() {
        try {
            // Sets decryptKey and builds a DES decryption cipher the same way a(int, long) does,
            // then fills the encoded table from the helper classes.
            decryptKey = -6620239997184863225L;
            long localKey = decryptKey ^ 0x86dc5e8f69a89292L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(localKey >>> 56));
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)((int)(localKey << i * 8 >>> 56));
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int groupCount = 1;
            for (int group = 0; group < groupCount; group++) {
                switch (group) {
                    case 0:
                        encodedStrings[0] = OptionStrings.readOptionError("", (byte) 91, 66);
                        encodedStrings[1] = OptionStrings.decodedString("", (byte) 91, 70);
                        encodedStrings[2] = DecryptErrors.decryptEntryError("", (byte) 91, 69);
                        encodedStrings[3] = ByteDefaultStrings.getByteOrDefaultError("", (byte) 91, 66);
                        encodedStrings[4] = ByteDefaultStrings.decodedString("", (byte) 91, 68);
                        encodedStrings[5] = StringFormatUtils.decodeString2("", (byte) 91, 66);
                        encodedStrings[6] = StringTableReader.decodeString1("", (byte) 91, 70);
                        encodedStrings[7] = ClinitStrings.decodedString("", (byte) 91, 69);
                        encodedStrings[8] = ClinitStrings.secondString("", (byte) 91, 67);
                        encodedStrings[9] = FormatStrings.decodeString("", (byte) 91, 65);
                        encodedStrings[10] = ByteDefaultStrings.decodedString("", (byte) 91, 68);
                        break;
                    case 1:
                        encodedStrings[0] = CallSiteStrings.callSiteText("", (byte) 91, 67);
                        encodedStrings[1] = StoreColumnStrings.columnString("", (byte) 91, 70);
                        encodedStrings[2] = EntryErrors.getByteOrDefaultError("", (byte) 91, 67);
                        encodedStrings[3] = EntryErrors.decryptEntryError("", (byte) 91, 69);
                        encodedStrings[4] = CallSiteErrors.decodeText1("", (byte) 91, 68);
                        encodedStrings[5] = BootstrapErrors.bootstrapCallSiteError1("", (byte) 91, 69);
                        encodedStrings[6] = TokenedStringTable.decodeString1("", (byte) 91, 67);
                        encodedStrings[7] = CallSiteStrings.callSiteSuffix("", (byte) 91, 70);
                        encodedStrings[8] = StoreFileStrings.filesString("", (byte) 91, 70);
                        encodedStrings[9] = ConfigLoadStrings.configLoad("", (byte) 91, 70);
                        encodedStrings[10] = FormatStrings.decodeString("", (byte) 91, 65);
                        break;
                    case 2:
                        encodedStrings[0] = TokenedStringTable.decodeString2("", (byte) 91, 68);
                        break;
                    case 4:
                        encodedStrings[0] = ByteDefaultStrings.tableString("", (byte) 91, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves the static initializer through rethrowUnchecked
            // without being declared.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * The cast to T is unchecked because of erasure, so the original throwable is thrown
     * unchanged. The RuntimeException return type only lets callers write "throw" in front of the
     * call.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Links its call site on first use and keeps it in cell 0. A LinkageError is stored in the
     * cell instead, so every later call rethrows the same error. invokeExact needs the target type
     * to be exactly (int, long)String; site() checks this before the cell is filled.
     */
    private static String linkedString0(int keyA, long keyB) {
        linkedCell0 linked = linkedCell0.cells.get(0);
        if (linked == null) {
            try {
                linked = linkedCell0.ex(0, linkedCell0.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = linkedCell0.ex(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(keyA, keyB);
        } catch (Throwable thrown) {
            throw linkedCell0.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap method handle that all the string call sites share. A reflective
     * lookup failure is turned into the matching LinkageError and cached like any other link
     * failure.
     */
    private static MethodHandle linkedBootstrap() {
        linkedCell0 linked = linkedCell0.cells.get(1);
        if (linked == null) {
            try {
                linked = linkedCell0.ex(1, MethodHandles.lookup().findStatic(ConfigStore.class, "", linkedMethod()), null);
            } catch (ReflectiveOperationException error) {
                linked = linkedCell0.ex(1, null, linkedCell0.failure(error));
            } catch (LinkageError error) {
                linked = linkedCell0.ex(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType linkedMethod() {
        // Matches bootstrapCallSite's parameters (Lookup, String, MethodType) and its Object
        // return type.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        // Matches a(int, long), which returns String, so the call site built for it passes the
        // type check in site().
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same steps as linkedString0. Each linkedStringN uses cell N+1 because cell 1 holds the
     * bootstrap handle; for example, linkedString10 uses cell 11. That is why the cell array has
     * 12 slots.
     */
    private static String linkedString1(int keyA, long keyB) {
        linkedCell0 linked = linkedCell0.cells.get(2);
        if (linked == null) {
            try {
                linked = linkedCell0.ex(2, linkedCell0.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = linkedCell0.ex(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(keyA, keyB);
        } catch (Throwable thrown) {
            throw linkedCell0.pass(thrown);
        }
    }

    /**
     * Cell 3; otherwise identical to linkedString0.
     */
    private static String linkedString2(int keyA, long keyB) {
        linkedCell0 linked = linkedCell0.cells.get(3);
        if (linked == null) {
            try {
                linked = linkedCell0.ex(3, linkedCell0.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = linkedCell0.ex(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(keyA, keyB);
        } catch (Throwable thrown) {
            throw linkedCell0.pass(thrown);
        }
    }

    private static String linkedString3(int keyA, long keyB) {
        linkedCell0 linked = linkedCell0.cells.get(4);
        if (linked == null) {
            try {
                linked = linkedCell0.ex(4, linkedCell0.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = linkedCell0.ex(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(keyA, keyB);
        } catch (Throwable thrown) {
            throw linkedCell0.pass(thrown);
        }
    }

    /**
     * Cell 5. load uses this text as the argument for reading the old cache's keys.
     */
    private static String linkedString4(int keyA, long keyB) {
        linkedCell0 linked = linkedCell0.cells.get(5);
        if (linked == null) {
            try {
                linked = linkedCell0.ex(5, linkedCell0.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = linkedCell0.ex(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(keyA, keyB);
        } catch (Throwable thrown) {
            throw linkedCell0.pass(thrown);
        }
    }

    /**
     * Cell 6, used for the first half of load's failure message.
     */
    private static String linkedString5(int keyA, long keyB) {
        linkedCell0 linked = linkedCell0.cells.get(6);
        if (linked == null) {
            try {
                linked = linkedCell0.ex(6, linkedCell0.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = linkedCell0.ex(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(keyA, keyB);
        } catch (Throwable thrown) {
            throw linkedCell0.pass(thrown);
        }
    }

    private static String linkedString6(int keyA, long keyB) {
        linkedCell0 linked = linkedCell0.cells.get(7);
        if (linked == null) {
            try {
                linked = linkedCell0.ex(7, linkedCell0.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = linkedCell0.ex(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(keyA, keyB);
        } catch (Throwable thrown) {
            throw linkedCell0.pass(thrown);
        }
    }

    /**
     * Cell 8, used in save's failure message.
     */
    private static String linkedString7(int keyA, long keyB) {
        linkedCell0 linked = linkedCell0.cells.get(8);
        if (linked == null) {
            try {
                linked = linkedCell0.ex(8, linkedCell0.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = linkedCell0.ex(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(keyA, keyB);
        } catch (Throwable thrown) {
            throw linkedCell0.pass(thrown);
        }
    }

    private static String linkedString8(int keyA, long keyB) {
        linkedCell0 linked = linkedCell0.cells.get(9);
        if (linked == null) {
            try {
                linked = linkedCell0.ex(9, linkedCell0.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = linkedCell0.ex(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(keyA, keyB);
        } catch (Throwable thrown) {
            throw linkedCell0.pass(thrown);
        }
    }

    /**
     * Cell 10, used for setString's null-value message.
     */
    private static String linkedString9(int keyA, long keyB) {
        linkedCell0 linked = linkedCell0.cells.get(10);
        if (linked == null) {
            try {
                linked = linkedCell0.ex(10, linkedCell0.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = linkedCell0.ex(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(keyA, keyB);
        } catch (Throwable thrown) {
            throw linkedCell0.pass(thrown);
        }
    }

    /**
     * Cell 11, the last slot in the cell array, used for setBytes' null-value message.
     */
    private static String linkedString10(int keyA, long keyB) {
        linkedCell0 linked = linkedCell0.cells.get(11);
        if (linked == null) {
            try {
                linked = linkedCell0.ex(11, linkedCell0.site(linkedBootstrap(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = linkedCell0.ex(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(keyA, keyB);
        } catch (Throwable thrown) {
            throw linkedCell0.pass(thrown);
        }
    }

    // Caches each linked call site; a failed link is kept and rethrown on every use.
    private static final class linkedCell0 {
        /**
         * One slot per linked item; a slot stays null until its first link attempt finishes.
         */
        static final AtomicReferenceArray<linkedCell0> cells = new AtomicReferenceArray<>(12);
        final Object value;
        final LinkageError error;

        linkedCell0(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps whichever cell was stored first. Re-reading the slot means a thread
         * that lost a race returns the winner's cell, so all callers share one result for each
         * slot.
         */
        static linkedCell0 ex(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new linkedCell0(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // A cell holding an error fails on every access, so a failed link is never
                // retried.
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are the lookup, name and type a bootstrap method receives. The
                // result must be a CallSite whose target type equals the requested type at
                // arguments[2]. Errors pass through as they are; anything else is wrapped in
                // BootstrapMethodError.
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
                // Requires a bootstrap method with at least two parameters whose first is a
                // Lookup. Its result is passed through an identity handle of the class at
                // arguments[2], which applies that type's conversion.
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
            // A LinkageError cause is returned directly. Otherwise the exception type picks the
            // error: for example, NoSuchMethodException becomes NoSuchMethodError, and unmatched
            // types become IncompatibleClassChangeError. The original exception, or its cause, is
            // attached as the cause.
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
         * Same unchecked rethrow as rethrowUnchecked, so a checked exception from invokeExact
         * leaves the linkedString methods without a throws clause.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
