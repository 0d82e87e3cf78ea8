/*
 * Keeps a named set of string keys mapped to byte arrays in memory and stores them in a binary
 * file as a version int, an entry count, and then each key as a modified-UTF string followed by a
 * length-prefixed byte block. Typed getters and putters for strings, bytes and booleans all go
 * through getRaw and put(String, byte[]), so every stored value ends up as a byte array. When the
 * binary file is missing, load imports an older text file next to it through ConfigOptions, saves
 * the binary form and deletes the old file. Message text for exceptions and logs comes from static
 * decodeSite methods, each of which links lazily through a MethodHandle-built call site and caches
 * the link in a shared CallSiteLinkage cell array. All public methods synchronize on the instance,
 * so one object can be shared across threads, but changes reach disk only when save is called.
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

public class PropertiesFile {

    private final String name;
    private final File file;
    /**
     * Values are held by reference: put stores the caller's array and getRaw returns that same
     * array, so changing it afterwards changes the stored value without any call to put.
     */
    private final Map<String, byte[]> entries = new HashMap<>();

    /**
     * Loading happens inside the constructor, so an UnsupportedOperationException for a file
     * written with a newer version escapes from construction, while an IOException is only logged
     * and leaves the map as far as it was read.
     */
    public PropertiesFile(String name, File file) {
        this.name = name;
        this.file = file;
        load();
    }

    public synchronized void load() {
        try {
            // Clearing first makes load a full reload: entries added in memory but not saved are
            // dropped, and nothing from an earlier load survives.
            entries.clear();
            if (file.exists()) {
                try (BufferedInputStream stream = FileUtil.openInput(file, new OpenOption[noOptionsLoad]);
                     DataInputStream in = new DataInputStream(stream)) {
                    int version = in.readInt();
                    // fileVersion evaluates to 0 (zero shifted either way stays zero), so any
                    // stored version above 0 is rejected; this exception is not an IOException and
                    // so is not caught below.
                    if (version > fileVersion) {
                        throw new UnsupportedOperationException(decodeSite1(keyMsg1, seedMsg1) + file + decodeSite2(keyMsg2, seedMsg2a ^ seedMsg2b) + version + decodeSite3(keyMsg3a & keyMsg3b, seedMsg3) + msgTail);
                    }
                    int size = in.readInt();
                    // loopStart is Integer.reverse(0), which is 0, so the loop reads exactly size
                    // entries; a size of 0 or a negative size reads none.
                    for (int i = loopStart; i < size; i++) {
                        String k = in.readUTF();
                        // The length comes straight from the file; a negative value makes the
                        // array allocation throw NegativeArraySizeException, which the IOException
                        // handler does not catch.
                        byte[] v = new byte[in.readInt()];
                        in.readFully(v);
                        // If the same key appears twice in the file, the later entry replaces the
                        // earlier one.
                        entries.put(k, v);
                    }
                }
            } else {
                // import the entries of the old text file, then remove it
                File oldFile = new File(file.getParentFile(), name.toLowerCase(Locale.ENGLISH) + decodeSite4(suffixKeyA & suffixKeyB, suffixSeed));
                if (oldFile.exists()) {
                    ConfigOptions options = new ConfigOptions(oldFile);
                    for (String key : options.keys(decodeSite5(lineKey, lineSeedA ^ lineSeedB))) {
                        // Blank or null keys and null values are skipped, so only entries with a
                        // real key and a value are carried over.
                        if (key == null || key.isEmpty()) continue;
                        String value = options.getValue(key);
                        if (value == null) continue;
                        // An empty value is stored as an empty byte array without passing through
                        // TextUtil.decodeString.
                        if (!value.isEmpty()) {
                            value = TextUtil.decodeString(value);
                        }
                        // One character in each imported key is swapped for another, so keys in
                        // the new map may differ from the spelling in the old file.
                        entries.put(key.replace((char) replaceFrom, (char) replaceTo), value.getBytes(StandardCharsets.UTF_8));
                    }
                    // Saving before deleting means the old file is removed only after save has
                    // returned; if save throws a RuntimeException, deletion is not reached and the
                    // old file stays.
                    save();
                    // When the file cannot be deleted now, deleteOnExit asks the JVM to remove it
                    // at shutdown, so the import would run once more at the next load if the
                    // binary file were also gone.
                    if (!oldFile.delete()) {
                        oldFile.deleteOnExit();
                    }
                }
            }
        } catch (IOException e) {
            // Read failures are logged rather than thrown, so callers cannot tell an unreadable
            // file from a missing one except through the log.
            Logger2.log(decodeSite6(keyErr1, seedErr1a) + file + decodeSite7(keyErr2, seedErr2a ^ seedErr2b), e, new Object[emptyArgCount]);
        }
    }

    /**
     * Writes the whole map each time; the HashMap decides the order of entries, and load does not
     * depend on that order.
     */
    public synchronized void save() {
        try {
            // The existing file is removed before the output stream is opened, so the file is
            // always rewritten from scratch.
            FileUtil.delete(file);
            try (BufferedOutputStream stream = FileUtil.openOutput(file, new OpenOption[noOptionsSave]);
                 DataOutputStream out = new DataOutputStream(stream)) {
                out.writeInt(fileVersion);
                // The count is written before the entries, and load reads exactly that many, so
                // the two must match for the file to be read back.
                out.writeInt(entries.size());
                for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                    // writeUTF throws UTFDataFormatException, an IOException, for a key whose
                    // encoded form exceeds 65535 bytes; that ends up in the RuntimeException
                    // below.
                    out.writeUTF(e.getKey());
                    byte[] v = e.getValue();
                    out.writeInt(v.length);
                    out.write(v);
                }
                // Flushing inside the try block pushes buffered bytes out before the streams are
                // closed.
                out.flush();
            }
        } catch (IOException e) {
            // Unlike load, write failures are rethrown unchecked with the file in the message, so
            // callers of save see them.
            throw new RuntimeException(decodeSite8(keyErr3, seedErr3a ^ seedErr3b) + file + decodeSite9(keyErr4a & keyErr4b, seedErr4), e);
        }
    }

    public synchronized boolean contains(String key) {
        return entries.containsKey(key);
    }

    /**
     * Removal affects memory only; the key stays on disk until the next save.
     */
    public synchronized PropertiesFile remove(String key) {
        entries.remove(key);
        return this;
    }

    @Nullable
    public synchronized String getString(String key) {
        return getString(key, null);
    }

    @Nullable
    public synchronized String getString(String key, String defaultValue) {
        byte[] bytes = getRaw(key);
        // A stored empty array gives the empty string, not defaultValue; defaultValue is used only
        // when the key is absent.
        return bytes != null ? new String(bytes, StandardCharsets.UTF_8) : defaultValue;
    }

    public synchronized PropertiesFile putString(String key, String value) {
        // Null values are refused here and in put, which keeps the map free of null values so
        // getRaw returning null always means the key is absent.
        if (value == null) {
            throw new IllegalArgumentException(decodeSite10(tailKey, seedTailA ^ seedTailB));
        }
        return put(key, value.getBytes(StandardCharsets.UTF_8));
    }

    @Nullable
    public synchronized byte[] getRaw(String key) {
        // The returned array is the stored one, not a copy.
        return entries.get(key);
    }

    /**
     * A null key is not checked and is accepted by the HashMap, but save would then fail at
     * writeUTF.
     */
    public synchronized PropertiesFile put(String key, byte[] value) {
        if (value == null) {
            throw new IllegalArgumentException(decodeSite0(keyNull, seedNullA ^ seedNullB));
        }
        entries.put(key, value);
        return this;
    }

    /**
     * The bytes built by StreamUtils.buildBytes pass through put(String, byte[]), so the same null
     * check applies to them.
     */
    public synchronized PropertiesFile put(String key, Consumer<PacketWriter> data) {
        return put(key, StreamUtils.buildBytes(data));
    }

    @Nullable
    public synchronized Byte getByte(String key) {
        return getByte(key, null);
    }

    public synchronized Byte getByte(String key, @Nullable Byte defaultValue) {
        byte[] bytes = getRaw(key);
        // firstIndex is 0, so only the first byte is read; an empty array gives defaultValue just
        // like a missing key.
        return bytes != null && bytes.length > 0 ? Byte.valueOf(bytes[firstIndex]) : defaultValue;
    }

    public synchronized PropertiesFile put(String key, byte value) {
        // singleLength works out to 1: 128 >>> 135 shifts by 135 mod 32 = 7 giving 1, and 128 <<
        // -135 shifts by 25 pushing the bit past 32 bits giving 0, so the OR is 1; singleIndex is
        // Integer.reverse(0), which is 0.
        byte[] bytes = new byte[singleLength];
        bytes[singleIndex] = value;
        return put(key, bytes);
    }

    public synchronized boolean getBoolean(String key) {
        // defaultBool is 0, so a missing key reads as false.
        return getBoolean(key, defaultBool != 0);
    }

    public synchronized boolean getBoolean(String key, boolean defaultValue) {
        Byte valueByte = getByte(key);
        // trueMarker is Integer.reverse(MIN_VALUE) = 1 and trueBits is 262144 rotated right by 242
        // mod 32 = 18, which is 1, so a stored byte of 1 gives true; any other byte, for example 0
        // or 2, gives (falseBits & 1) != 0 with falseBits 0, which is false.
        return valueByte != null ?
                valueByte == trueMarker ? (trueBits & 1) != 0 : (falseBits & 1) != 0
                : defaultValue;
    }

    public synchronized PropertiesFile putBoolean(String key, boolean value) {
        // trueByte is 2^29 rotated right by 157 mod 32 = 29, which is 1, and falseByte is 0, so
        // booleans are stored as a single byte 1 or 0 that getBoolean reads back correctly.
        return put(key, (byte) (value ? trueByte : falseByte));
    }

    /**
     * These static values are set in textual order before the static block below runs; moving that
     * block above them would make it see zeros, including the two array sizes.
     */
    private static int defaultBool = 0 >>> 100 | 0 << ~100 + 1;
    private static int trueMarker = Integer.reverse(Integer.MIN_VALUE);
    private static int trueBits = (262144 >>> 242 | 262144 << -242) & ~0;
    private static int falseBits = Integer.reverse(0);
    private static int trueByte = (536870912 >>> 157 | 536870912 << -157) & ~0;
    private static int falseByte = Integer.reverse(0);
    private static int firstIndex = 0 >>> 168 | 0 << ~168 + 1;
    private static int singleLength = 128 >>> 135 | 128 << ~135 + 1;
    private static int singleIndex = Integer.reverse(0);
    private static int keyNull = Integer.reverse(Integer.MIN_VALUE);
    private static long seedNullA = Long.reverse(-7898883384634407502L);
    private static long seedNullB = Long.reverse(-3026418949592973312L);
    private static int noOptionsLoad = 0 >>> 229 | 0 << -229;
    private static int keyMsg1 = Integer.reverse(1073741824);
    private static long seedMsg1 = Long.reverse(4927368354116765106L);
    private static int keyMsg2 = 1572864 >>> 115 | 1572864 << ~115 + 1;
    private static long seedMsg2a = Long.reverse(-7898883384634407502L);
    private static long seedMsg2b = Long.reverse(-3026418949592973312L);
    private static int keyMsg3a = 131072 >>> 111 | 131072 << ~111 + 1;
    private static int keyMsg3b = Integer.reverse(-1);
    private static long seedMsg3 = Long.reverse(4927368354116765106L);
    private static int msgTail = Integer.reverse(0);
    private static int loopStart = Integer.reverse(0);
    private static int suffixKeyA = Integer.reverse(-1610612736);
    private static int suffixKeyB = (-1 >>> 147 | -1 << -147) & ~0;
    private static long suffixSeed = Long.reverse(4927368354116765106L);
    private static int lineKey = Integer.reverse(1610612736);
    private static long lineSeedA = Long.reverse(-7898883384634407502L);
    private static long lineSeedB = Long.reverse(-3026418949592973312L);
    private static int replaceFrom = (58 >>> 96 | 58 << -96) & ~0;
    private static int replaceTo = Integer.reverse(1946157056);
    private static int keyErr1 = -536870912 >>> 93 | -536870912 << ~93 + 1;
    private static long seedErr1a = Long.reverse(4927368354116765106L);
    private static int keyErr2 = (262144 >>> 207 | 262144 << ~207 + 1) & ~0;
    private static long seedErr2a = Long.reverse(-7898883384634407502L);
    private static long seedErr2b = Long.reverse(-3026418949592973312L);
    private static int emptyArgCount = (0 >>> 197 | 0 << ~197 + 1) & ~0;
    private static int noOptionsSave = (0 >>> 216 | 0 << ~216 + 1) & ~0;
    private static int fileVersion = 0 >>> 80 | 0 << -80;
    private static int keyErr3 = Integer.reverse(-1879048192);
    private static long seedErr3a = Long.reverse(-7898883384634407502L);
    private static long seedErr3b = Long.reverse(-3026418949592973312L);
    private static int keyErr4a = -2147483646 >>> 62 | -2147483646 << -62;
    private static int keyErr4b = Integer.reverse(-1);
    private static long seedErr4 = Long.reverse(4927368354116765106L);
    private static int tailKey = (0 >>> 1 | 0 << ~1 + 1) & ~0;
    private static long seedTailA = Long.reverse(-7898883384634407502L);
    private static long seedTailB = Long.reverse(-3026418949592973312L);
    /**
     * Both sizes evaluate to 11: 23068672 is 22 times 2^20, and rotating it right by 53 mod 32 =
     * 21 gives 11; 46137344 is 44 times 2^20, and rotating it right by 182 mod 32 = 22 also gives
     * 11; that matches the indices 0 to 10 filled in initStrings.
     */
    private static int decodedCacheSize = 23068672 >>> 53 | 23068672 << -53;
    private static int encodedTableSize = 46137344 >>> 182 | 46137344 << ~182 + 1;
    private static int baseValue = Integer.reverse(0);
    private static String[] decodedCache;
    private static String[] encodedTable;
    private static long desSeed;
    static {
        decodedCache = new String[decodedCacheSize];
        encodedTable = new String[encodedTableSize];
        initStrings();
        // defaultIndex is a blank static final, so this block is the one place that may assign it;
        // baseValue is Integer.reverse(0), which is 0.
        defaultIndex = baseValue;
    }

    /**
     * Sets up a DES decrypting cipher with a key derived from desSeed and fills encodedTable with
     * eleven entries from the StringDecoder helpers; any failure is rethrown unchanged and so
     * aborts class initialization.
     */
    private static void initStrings() {
        try {
            desSeed = 5593898544238003785L;
            long hash = desSeed ^ 0xe7ae2ab76fce0c1L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // the DES key is the big-endian form of the seed
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (hash >>> 56);
            // Shifting left by i*8 drops the i higher bytes and the unsigned shift right by 56
            // then leaves byte i alone; for i = 1 that is bits 55 to 48 of hash.
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (hash << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // With passes set to 1 the loop runs only pass 0, so only the case 0 assignments take
            // effect.
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encodedTable[0] = StringDecoder29.decode("", (byte) 49, 68);
                        encodedTable[1] = StringDecoderD.decode("", (byte) 49, 68);
                        encodedTable[2] = StringDecoderC.decode("", (byte) 49, 68);
                        encodedTable[3] = StringDecoderD.reveal("", (byte) 49, 70);
                        encodedTable[4] = StringDecoderF.decipher("", (byte) 49, 66);
                        encodedTable[5] = StringDecoder24.unmask("", (byte) 49, 69);
                        encodedTable[6] = StringDecoder24.unscramble("", (byte) 49, 67);
                        encodedTable[7] = StringDecoder14.decrypt("", (byte) 49, 65);
                        encodedTable[8] = StringDecoderE.unscramble("", (byte) 49, 67);
                        encodedTable[9] = StringDecoder2A.decrypt("", (byte) 49, 65);
                        encodedTable[10] = StringDecoder32.decrypt("", (byte) 49, 65);
                        break;
                    case 1:
                        encodedTable[0] = StringDecoder26.unmask("", (byte) 49, 69);
                        encodedTable[1] = StringDecoder32.decode("", (byte) 49, 68);
                        encodedTable[2] = StringDecoder14.unmask("", (byte) 49, 69);
                        encodedTable[3] = StringDecoder2B.decode("", (byte) 49, 68);
                        encodedTable[4] = ByteDecoder.decrypt("", (byte) 49, 65);
                        encodedTable[5] = StringBuilderDecoder.decipher("", (byte) 49, 66);
                        encodedTable[6] = StringDecoder5.decipher("", (byte) 49, 66);
                        encodedTable[7] = InvalidCharDecoderA.unmask("", (byte) 49, 69);
                        encodedTable[8] = StringDecoder14.decode("", (byte) 49, 68);
                        encodedTable[9] = StringDecoder22.unmask("", (byte) 49, 69);
                        encodedTable[10] = StringDecoder8.decipher("", (byte) 49, 66);
                        break;
                    case 2:
                        encodedTable[0] = StringDecoder5.reveal("", (byte) 49, 70);
                        break;
                    case 4:
                        encodedTable[0] = StringDecoder16.unmask("", (byte) 49, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets a checked Throwable leave this method without a throws clause and
            // without being wrapped.
            throw rethrow(thrown);
        }
    }

    /**
     * Returns the text for table slot idx, decoding it only on first use: it builds an 8-byte DES
     * key from key, decrypts the Base64-decoded encodedTable entry with a zero IV and caches the
     * UTF-8 result in decodedCache so later calls for the same idx return the cached string.
     */
    private static String a(int idx, long key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is combined by XOR with two fixed constants before the bytes are
        // extracted, so different keys give different DES keys for the same slot.
        long hash = key ^ 0x6bL ^ 0xe7ae2ab76fce0c1L;
        // The null check and the store below are not synchronized, so two threads may both decode
        // the same slot; each stores a string for that slot, and later calls find it set.
        if (decodedCache[idx] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory becomes an unchecked exception,
                // while the crypto exceptions of the declared throws clause come from init and
                // doFinal.
                throw new RuntimeException(StringDecoderExtension.reveal("", (byte) 72, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (hash >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (hash << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // idx must be within the 11 slots; a value outside them throws
            // ArrayIndexOutOfBoundsException from the array access.
            decodedCache[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTable[idx])), StandardCharsets.UTF_8);
        }
        return decodedCache[idx];
    }
    private static final int defaultIndex;

    /**
     * Because T is inferred as an unchecked type at the call site and erased at runtime, the cast
     * never fails and the original Throwable is thrown as is; the declared RuntimeException return
     * only lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Builds a MutableCallSite around a static method of this class whose name comes from a byte
     * array and whose descriptor comes from StringBuilderDecoder, adapted with asType to the type
     * the caller asks for; lookup failures become a RuntimeException that names the requested name
     * and type.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(PropertiesFile.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringBuilderDecoder.reveal("", (byte) 112, 70), PropertiesFile.class.getClassLoader())
            ).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ChannelStringsF.decrypt("", (byte) 112, 65) + name + StringDecoderF.unmask("", (byte) 112, 69) + type.toString(), e);
        }
    }

    /**
     * Holds the outcome of a one-time link, either a value or a LinkageError, so a failed link is
     * replayed on every later use instead of being retried.
     */
    private static final class CallSiteLinkage {

        /**
         * Twelve cells: cell 1 holds the bootstrap handle, and cells 0 and 2 to 11 hold the call
         * sites of decodeSite0 to decodeSite10.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(12);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first outcome stored for an id; when two threads race, both
         * return the same stored cell.
         */
        static CallSiteLinkage keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new CallSiteLinkage(value, error));
            return cells.get(id);
        }

        /**
         * Throws the recorded error again, so every caller sees the same LinkageError for a failed
         * link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap handle with lookup, name and type, and accepts the result only if it
         * is a CallSite whose target type equals args[2], the requested MethodType; Errors pass
         * through and any other Throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle method, Object... args) {
            try {
                Object site = method.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Invokes the handle and passes the result through an identity handle for the class in
         * args[2], which checks that the value fits that class.
         */
        static Object constant(MethodHandle method, Object... args) {
            try {
                // The handle must take at least two parameters with a Lookup first, the shape of a
                // bootstrap method; otherwise it is refused before being called.
                if (method.type().parameterCount() < 2 || method.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(method.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Turns a reflective failure into the matching LinkageError: IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and any other to IncompatibleClassChangeError; a LinkageError already
         * present as the cause is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(exception.getMessage());
            }
            // The cause is kept for diagnosis: the underlying cause when there is one, otherwise
            // the reflective exception itself.
            linkageError.initCause(exception.getCause() == null ? exception : exception.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as rethrow, used by the decodeSite methods so exceptions from the
         * call site target leave them unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

    }

    /**
     * Finds the bootstrap method once and stores it in cell 1; both a reflective failure and a
     * LinkageError are recorded, so each later call throws the same error without another lookup.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                Object found = MethodHandles.lookup().findStatic(PropertiesFile.class, "", bootstrapType());
                linked = CallSiteLinkage.keep(1, found, null);
            } catch (ReflectiveOperationException exception) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(exception));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The type is (Lookup, String, MethodType) returning Object, the parameter list that bootstrap
     * takes.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class,
                new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * The call site type is (int, long) returning String, which every decodeSite target must match
     * exactly for invokeExact.
     */
    private static MethodType decodeType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Links its call site on first use through bootstrapHandle and CallSiteLinkage.site, stores
     * the outcome in cell 0 and then invokes the site's current target with the two arguments.
     */
    private static String decodeSite0(int encoded, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                Object result = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                linked = CallSiteLinkage.keep(0, result, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static argument types to be exactly int and long and the
            // result cast to String, matching decodeType; any other shape throws
            // WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same linking and call as decodeSite0 but with its own cell 2, so each site links once on its
     * own and a failure in one does not mark the others as failed.
     */
    private static String decodeSite1(int encoded, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                Object result = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                linked = CallSiteLinkage.keep(2, result, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeSite2(int encoded, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                Object result = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                linked = CallSiteLinkage.keep(3, result, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 4; load passes this site the AND of two ints as its first argument.
     */
    private static String decodeSite3(int encoded, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                Object result = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                linked = CallSiteLinkage.keep(4, result, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeSite4(int encoded, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                Object result = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                linked = CallSiteLinkage.keep(5, result, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 6; its result is the argument load passes to ConfigOptions.keys during the import.
     */
    private static String decodeSite5(int encoded, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                Object result = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                linked = CallSiteLinkage.keep(6, result, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeSite6(int encoded, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                Object result = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                linked = CallSiteLinkage.keep(7, result, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeSite7(int encoded, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                Object result = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                linked = CallSiteLinkage.keep(8, result, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 9 and builds the first part of the message that save throws on write failure.
     */
    private static String decodeSite8(int encoded, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                Object result = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                linked = CallSiteLinkage.keep(9, result, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeSite9(int encoded, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                Object result = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                linked = CallSiteLinkage.keep(10, result, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 11, the last of the twelve cells, and gives the message for a null value in
     * putString.
     */
    private static String decodeSite10(int encoded, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                Object result = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                linked = CallSiteLinkage.keep(11, result, null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

}
