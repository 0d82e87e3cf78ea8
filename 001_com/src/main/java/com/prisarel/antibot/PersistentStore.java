/*
 * Keeps a named map from string keys to byte arrays, backed by one file, with string, byte and
 * boolean accessors layered over the raw bytes. The constructor loads the file at once. load
 * clears the map and reads a versioned binary format. If that file is absent, load imports a
 * legacy config file from the same directory, writes it out in the new format and removes it.
 * Mutators change only memory until save is called, and every instance method synchronizes on the
 * store. Exception and log messages come from a static table of encrypted strings, decrypted on
 * first use through lazily linked call sites whose links are cached in one shared atomic array.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PersistentStore {

    // Bootstrap method: links a call site to the string decrypter resolved by name.
    private static Object c(MethodHandles.Lookup l, String n, MethodType t) {
        // Resolves a static method of this class from a one-byte name, adapts it to the requested
        // site type t and wraps it in a MutableCallSite. Any lookup or adaptation failure becomes
        // a RuntimeException whose message includes n and t.
        try {
            return new MutableCallSite(
                l.findStatic(
                    PersistentStore.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ErrorTextTable.E("", (byte) 86, 69), PersistentStore.class.getClassLoader()))
                    .asType(t));
        } catch (Exception e) {
            throw new RuntimeException(
                EncodedTextN.C("", (byte) 86, 67) + n + EncodedTextP.C("", (byte) 86, 67) + t.toString(), e);
        }
    }

    /**
     * Every string site must have the type (int, long) returning String, matching the index and
     * key that the decrypter takes; site checks the linked target against exactly this type.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * The bootstrap signature (Lookup, String, MethodType) returning Object, used only to look up
     * the bootstrap handle in bootstrapHandle.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle. A failed lookup is cached too, as a LinkageError, so
        // later calls rethrow that same error instead of retrying the lookup.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PersistentStore.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Checked reflective exceptions are turned into the matching LinkageError by
                // failure, so that only errors are ever stored in a cell.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    // Each string site lazily links its call site once and resolves an encrypted string by index and key.
    private static String stringSite0(int index, long key) {
        // Cell 0 belongs to this site. stringSite1 through stringSite10 use cells 2 through 11, so
        // cell 1 stays free for the bootstrap handle.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // If two threads link at the same moment, keep stores only the first result and
                // both threads continue with that stored record.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the target type to be exactly (int, long) String, which site has
            // already verified during linking.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // pass rethrows the throwable unchanged, so checked cipher exceptions from the
            // decrypter escape without being declared or wrapped.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite1(int index, long key) {
        // Same lazy link-then-invoke pattern as stringSite0, bound to cell 2. Each site owns a
        // separate cell, so linking one site never affects another.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite2(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite3(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite4(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite5(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite6(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite7(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite8(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite9(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite10(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so the unchecked cast lets any checked
     * throwable be thrown undeclared. The RuntimeException return type lets callers write "throw
     * rethrow(e)" so the compiler treats that branch as ending there.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds the outcome of one linking attempt for one cell: either the linked value or the
     * LinkageError it raised.
     */
    private static final class CallSiteLinkage {
        /**
         * Twelve cells: cells 0 and 2 to 11 hold the eleven string call sites, and cell 1 holds
         * the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(12);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs the record only while the cell is still null. Reading the
            // cell afterwards returns whichever record won, so a thread that lost the race drops
            // its own record.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A failed link is rethrown on every use, so an error raised while linking keeps
                // surfacing at each later call.
                throw error;
            } else {
                return value;
            }
        }

        /**
         * Calls the bootstrap with the lookup, name and type, and accepts only a CallSite whose
         * target type equals the requested type in arguments[2]. Errors propagate as they are, and
         * any other throwable is wrapped in a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (made instanceof CallSite) {
                    CallSite callSite = (CallSite) made;
                    if (!callSite.getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    }

                    return callSite;
                } else {
                    throw new ClassCastException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. If the cause is already a LinkageError,
         * that cause is returned as it is. Otherwise the default is IncompatibleClassChangeError,
         * replaced by IllegalAccessError, NoSuchMethodError or NoSuchFieldError to match the
         * exception type. For example, a NoSuchMethodException with no cause becomes a
         * NoSuchMethodError whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error;
            if (thrown.getCause() instanceof LinkageError) {
                error = (LinkageError) thrown.getCause();
            } else {
                error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                // The new error's cause is the original exception's cause when it has one,
                // otherwise the exception itself.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            }

            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Keys passed to the decrypter. Each call site passes either longKeyA or longKeyB ^ longKeyC,
     * and the bit reversal is applied once during class initialization.
     */
    private static final long longKeyA = Long.reverse(4392319654526339735L);
    private static final long longKeyB = Long.reverse(-6272204263086994793L);
    private static final long longKeyC = Long.reverse(-7782220156096217088L);

    private static long tableSeed;
    /**
     * One slot for each index, 0 to 10, passed by the string sites. decryptedCache fills lazily,
     * while encryptedStrings is filled by initStringTable.
     */
    private static String[] decryptedCache = new String[11];
    private static String[] encryptedStrings = new String[11];

    static {
        // Must finish before any string site is used, because the decrypter reads encryptedStrings
        // by index.
        initStringTable();
    }

    private final String name;
    private final File file;
    /**
     * Arrays are stored and returned as given, so a caller that changes an array after putBytes or
     * getBytes changes the stored value as well. Iteration order is HashMap order, which is the
     * order save writes entries in.
     */
    private final Map<String, byte[]> entries = new HashMap<>();

    public PersistentStore(String name, File file) {
        this.name = name;
        this.file = file;
        // Read failures inside load are logged rather than thrown. A RuntimeException from save
        // during a legacy import, or a version error, does propagate out of the constructor.
        load();
    }

    @Nullable
    public synchronized String getString(String key) {
        // Returns null for an absent key; present values are decoded as UTF-8.
        return getStringOr(key, null);
    }

    public synchronized PersistentStore remove(String key) {
        entries.remove(key);
        return this;
    }

    @Nullable
    public synchronized byte[] getBytes(String key) {
        return entries.get(key);
    }

    public synchronized boolean containsKey(String key) {
        return entries.containsKey(key);
    }

    public synchronized void putString(String key, String value) {
        // A null value is rejected here, before putBytes would reject it as well.
        if (value == null) throw new IllegalArgumentException(stringSite9(0, longKeyB ^ longKeyC));
        putBytes(key, value.getBytes(StandardCharsets.UTF_8));
    }

    public synchronized Byte getByteOr(String key, @Nullable Byte fallback) {
        byte[] arr = getBytes(key);
        // An empty array yields the fallback rather than an exception. Only the first byte is
        // read, so a stored string "ab" returns its first byte.
        return arr != null && arr.length > 0 ? Byte.valueOf(arr[0]) : fallback;
    }

    @Nullable
    public synchronized Byte getByte(String key) {
        return getByteOr(key, null);
    }

    public synchronized void putByte(String key, byte value) {
        byte[] arr = new byte[1];
        arr[0] = value;
        putBytes(key, arr);
    }

    public synchronized void putBoolean(String key, boolean value) {
        // Booleans are stored as a single byte, 1 for true and 0 for false.
        putByte(key, (byte) (value ? 1 : 0));
    }

    public synchronized boolean getBoolean(String key) {
        return getBooleanOr(key, false);
    }

    public synchronized boolean getBooleanOr(String key, boolean fallback) {
        Byte b = getByte(key);
        // Only a first byte of exactly 1 reads as true. A stored string "1" starts with byte 49
        // and therefore reads as false.
        return b != null ? b == 1 : fallback;
    }

    @Nullable
    public synchronized String getStringOr(String key, String fallback) {
        byte[] arr = getBytes(key);
        // Any bytes decode as UTF-8, and malformed sequences become replacement characters instead
        // of failing.
        return arr != null ? new String(arr, StandardCharsets.UTF_8) : fallback;
    }

    public synchronized PersistentStore putBytes(String key, byte[] value) {
        if (value == null) throw new IllegalArgumentException(stringSite10(1, longKeyB ^ longKeyC));
        entries.put(key, value);
        return this;
    }

    public synchronized PersistentStore edit(String key, Consumer<StreamEditor> editor) {
        // The consumer's output replaces the whole value for the key; nothing is merged with the
        // old bytes.
        return putBytes(key, StreamUtils.buildBytes(editor));
    }

    public synchronized void load() {
        try {
            // Clearing first means a reload drops keys that are no longer in the file. If a read
            // fails partway, the map keeps only the entries read before the failure.
            entries.clear();
            if (file.exists()) {
                try (BufferedInputStream bis = CodeSourceResolver.openBufferedInputStream(file, new OpenOption[0]);
                     DataInputStream dis = new DataInputStream(bis)) {
                    // Format: an int version, an int entry count, then for each entry a writeUTF
                    // key, an int length and that many bytes. Only versions up to 0 are accepted.
                    // A higher version throws UnsupportedOperationException, which is not an
                    // IOException and so escapes load.
                    int ver = dis.readInt();
                    if (ver > 0) {
                        throw new UnsupportedOperationException(stringSite0(2, longKeyA) + file + stringSite1(3, longKeyB ^ longKeyC) + ver +
                            stringSite2(4, longKeyA) + 0);
                    }
                    int count = dis.readInt();
                    for (int i = 0; i < count; i++) {
                        String key = dis.readUTF();
                        int length = dis.readInt();
                        byte[] value = new byte[length];
                        // readFully throws EOFException on a truncated file, which the IOException
                        // handler below logs.
                        dis.readFully(value);

                        // If the file repeats a key, the later entry overwrites the earlier one.
                        entries.put(key, value);
                    }
                }
            } else {
                //<editor-fold defaultstate="collapsed" desc="Load Legacy">
                File legacy = new File(file.getParentFile(), name.toLowerCase(Locale.ENGLISH) + stringSite3(5, longKeyA));
                if (legacy.exists()) {
                    ConfigFile legacyConfig = new ConfigFile(legacy);
                    for (String key : legacyConfig.getKeys(stringSite4(6, longKeyA))) {
                        // Null or empty keys and null values from the legacy file are skipped.
                        if (key == null || key.isEmpty()) {
                            continue;
                        }

                        String unsafeStr = legacyConfig.getString(key);
                        if (unsafeStr == null) {
                            continue;
                        }

                        // Non-empty values go through StringCodec, while empty ones are kept as
                        // they are. A null decode result skips that key.
                        if (!unsafeStr.isEmpty()) {
                            unsafeStr = StringCodec.decodeString(unsafeStr);
                        }

                        if (unsafeStr != null) {
                            // Colons in legacy keys become dots, so "a:b" is stored as "a.b".
                            key = key.replace(':', '.');
                            entries.put(key, unsafeStr.getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    // Writing the new format makes the next load take the first branch. save
                    // throws a RuntimeException on failure, which the IOException handler does not
                    // catch. If the legacy file cannot be deleted now, deletion is scheduled for
                    // JVM exit.
                    save();
                    if (!legacy.delete()) {
                        legacy.deleteOnExit();
                    }
                }
                //</editor-fold>
            }
        } catch (IOException e) {
            // IOExceptions from either branch are logged with the file name, and load then returns
            // normally.
            Logger2.error(stringSite5(7, longKeyA) + file + stringSite6(8, longKeyB ^ longKeyC), e);
        }
    }

    public synchronized void save() {
        try {
            CodeSourceResolver.ensureFile(file);
            try (BufferedOutputStream bos = CodeSourceResolver.openBufferedOutputStream(file, new OpenOption[0]);
                 DataOutputStream dos = new DataOutputStream(bos)) {
                // Writes version 0, the only version load accepts. writeUTF limits each key to
                // 65535 encoded bytes and throws UTFDataFormatException, an IOException, for
                // longer keys.
                dos.writeInt(0);
                // The count matches the number of records, because the loop below writes every
                // entry exactly once.
                dos.writeInt(entries.size());
                for (Map.Entry<String, byte[]> pair : entries.entrySet()) {
                    String key = pair.getKey();
                    byte[] value = pair.getValue();
                    dos.writeUTF(key);
                    dos.writeInt(value.length);
                    dos.write(value);
                }
                // Pushes buffered bytes through both streams before try-with-resources closes
                // them.
                dos.flush();
            }
        } catch (IOException e) {
            // Unlike load, save reports I/O failure to the caller, wrapped in a RuntimeException.
            throw new RuntimeException(stringSite7(9, longKeyA) + file + stringSite8(10, longKeyB ^ longKeyC), e);
        }
    }

    // Decrypts and caches the string table entry at the given index; linked by name from the bootstrap method.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is the key XORed with two fixed constants. Its eight bytes, most significant
        // first, become the key material. For example, keyBytes[1] is (seed << 8) >>> 56, the
        // second-highest byte.
        long seed = key ^ 0x29L ^ 0x8b1c22b5712c3c15L;
        // The cache check is not synchronized, so two threads may decrypt the same index at once.
        // Both produce the same string, and the last write stays.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException.
                throw new RuntimeException(ButtonStrings.E("", (byte) 13, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            // Uses an all-zero 8-byte initialization vector.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Each entry is Base64-decoded, decrypted and read as UTF-8, then cached so later
            // calls skip the cipher entirely.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    private static void initStringTable() {
        try {
            tableSeed = -1634173130502754539L;
            // Derives eight key bytes from tableSeed, most significant first, the same way the
            // decrypter does.
            long seedKey = tableSeed ^ 0x8b1c22b5712c3c15L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (seedKey >>> 56);
            for (int i = 1; i < 8; ++i)
                key[i] = (byte) (seedKey << 8 * i >>> 56);
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(key));
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[key.length]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);

            int tableCount = 1;
            for (int i = 0; i < tableCount; ++i) {
                switch (i) {
                    case 0:
                        // Slots line up with the indices the call sites pass. 0 and 1 are the
                        // null-value messages, 2 to 4 the version error, 5 the legacy file suffix,
                        // 6 the legacy key path, 7 and 8 the load error, and 9 and 10 the save
                        // error.
                        encryptedStrings[0] = ErrorText.F("", (byte) 116, 70);
                        encryptedStrings[1] = CipherStrings.F("", (byte) 116, 70);
                        encryptedStrings[2] = EncodedTextH.D("", (byte) 116, 68);
                        encryptedStrings[3] = EncodedTextN.E("", (byte) 116, 69);
                        encryptedStrings[4] = ProtocolStrings.D("", (byte) 116, 68);
                        encryptedStrings[5] = ButtonStrings.D("", (byte) 116, 68);
                        encryptedStrings[6] = EncodedTextF.B("", (byte) 116, 66);
                        encryptedStrings[7] = AlertText.F("", (byte) 116, 70);
                        encryptedStrings[8] = MessageBundleFour.E("", (byte) 116, 69);
                        encryptedStrings[9] = CipherStrings.E("", (byte) 116, 69);
                        encryptedStrings[10] = StringDecrypterC.D("", (byte) 116, 68);
                        break;
                        case 1:
                        encryptedStrings[0] = ButtonStrings.F("", (byte) 116, 70);
                        encryptedStrings[1] = FooterText.E("", (byte) 116, 69);
                        encryptedStrings[2] = EncodedTextH.B("", (byte) 116, 66);
                        encryptedStrings[3] = ErrorTextTable.E("", (byte) 116, 69);
                        encryptedStrings[4] = StringDecoderAlpha.C("", (byte) 116, 67);
                        encryptedStrings[5] = FooterText.C("", (byte) 116, 67);
                        encryptedStrings[6] = StringDecoderA.A("", (byte) 116, 65);
                        encryptedStrings[7] = CaptionText.C("", (byte) 116, 67);
                        encryptedStrings[8] = CipherStrings.C("", (byte) 116, 67);
                        encryptedStrings[9] = EncodedTextD.E("", (byte) 116, 69);
                        encryptedStrings[10] = AlertText.E("", (byte) 116, 69);
                        break;
                        case 2:
                        encryptedStrings[0] = EncodedTextI.B("", (byte) 116, 66);
                        break;
                        case 4:
                        encryptedStrings[0] = HintText.F("", (byte) 116, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            // Any failure, checked or not, escapes the static initializer unwrapped by this code.
            // The JVM then reports non-Error throwables as ExceptionInInitializerError.
            throw rethrow(e);
        }
    }
}
