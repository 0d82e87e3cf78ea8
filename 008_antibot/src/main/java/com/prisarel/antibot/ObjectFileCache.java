/*
 * Keeps one configuration object loaded from a file in memory and hands every read, write, list
 * lookup, load and save of it to the shared static ServerBridge. Callers must set the bridge with
 * setSerializer before building an instance, because constructors and all accessors go through it.
 * The log and toString messages are built from text fragments that text() fetches. It links a call
 * site for each cell on first use, and that call site runs a() to decrypt a Base64 entry of
 * encodedStrings. Class initialization fills encodedStrings, and a() caches each decrypted result
 * in decodedStrings.
 */
package com.prisarel.antibot;

import java.io.File;
import java.io.IOException;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ObjectFileCache implements TypedConfigAccessor<Object>, Supplier2 {

    /**
     * Shared by every instance. It stays null until setSerializer runs, so a constructor with
     * autoLoad, or the name-only constructors that call getDataFolder, would throw a
     * NullPointerException before then.
     */
    static ServerBridge bridge;

    public static void setSerializer(ServerBridge serializer) {
        bridge = serializer;
    }

    // keys handed to the string decoder for the message fragments
    private static final long KEY_A = Long.reverse(2114950457032074615L);
    private static final long KEY_B = Long.reverse(8600133920445588855L) ^ Long.reverse(7638104968020361216L);

    final File cacheFile;

    /**
     * Null means nothing is loaded. hasValue tests this, reload fills it and a successful delete
     * clears it.
     */
    Object value;

    public ObjectFileCache(String name) {
        this(name, true);
    }

    /**
     * The name is resolved inside the bridge's data folder, so the bridge must already be set.
     */
    public ObjectFileCache(String name, boolean autoLoad) {
        this(new File(bridge.getDataFolder(), name), autoLoad);
    }

    public ObjectFileCache(String name, File parent) {
        this(name, parent, true);
    }

    public ObjectFileCache(String name, File parent, boolean autoLoad) {
        this(new File(parent, name), autoLoad);
    }

    public ObjectFileCache(File cacheFile) {
        this(cacheFile, true);
    }

    /**
     * Every other constructor ends here. With autoLoad, reload leaves value null when the file is
     * missing or fails to load, so the instance can exist without a value.
     */
    public ObjectFileCache(File cacheFile, boolean autoLoad) {
        this.cacheFile = cacheFile;

        if (autoLoad) {
            reload();
        }
    }

    public boolean hasValue() {
        return !((value == null));
    }

    /**
     * Returns null when nothing is loaded, without trying to load.
     */
    public Object getValue(@Nonnull String path) {
        return hasValue() ? bridge.getValue(value, path) : null;
    }

    /**
     * Loads lazily before writing. If load or reload leaves value null, the write is dropped
     * silently. The change stays in memory until load() is called while a value is held, which
     * saves it.
     */
    public void put(String path, Object value) {
        if (!hasValue()) {
            load();
        }

        if (hasValue()) {
            bridge.setValue(this.value, path, value);
        }
    }

    public void remove(String path) {
        if (!hasValue()) {
            load();
        }

        if (hasValue()) {
            bridge.clearValue(this.value, path);
        }
    }

    /**
     * Unlike put and remove, this never attempts a load, so it reports false for any path while
     * nothing is loaded.
     */
    public boolean containsEntry(String path) {
        return hasValue() && bridge.hasKey(this.value, path);
    }

    public boolean has(@Nonnull String path) {
        return containsEntry(path);
    }

    @Nonnull
    public List<?> getList(String path) {
        return readList(path, ReadOnlyList.EMPTY);
    }

    @Nonnull
    public List<String> defaultListFor(String name) {
        return readListOrDefault(name, ReadOnlyList.EMPTY_STRINGS);
    }

    /**
     * Falls back to def both when nothing is loaded and when the bridge returns null, so a null
     * def is the only way to get null back.
     */
    @Nullable
    public List<?> readList(String path, @Nullable List<?> def) {
        if (hasValue()) {
            List<?> list = bridge.readList(this.value, path, def);
            return list == null ? def : list;
        } else {
            return def;
        }
    }

    /**
     * Same fallback rules as readList, but the bridge's mergeList decides how the stored list and
     * def combine.
     */
    @Nullable
    public List<String> readListOrDefault(String name, @Nullable List<String> def) {
        if (hasValue()) {
            List<String> result = bridge.mergeList(this.value, name, def);
            return result == null ? def : result;
        } else {
            return def;
        }
    }

    /**
     * Returns a new mutable empty set when nothing is loaded, so callers may add to the result
     * either way.
     */
    public Set<String> keys(String path) {
        return hasValue() ? bridge.getKeys2(this.value, path) : new HashSet<>();
    }

    /**
     * Does two jobs, chosen by value. With nothing loaded it prepares the file and reloads it.
     * With a value held it writes that value to cacheFile. Any IOException is logged and turned
     * into false.
     */
    public synchronized boolean load() {
        try {
            if (value == null) {
                // A false result from prepareFile becomes an IOException so that it shares the
                // logging path below.
                if (!(FileUtils4.prepareFile(cacheFile))) {
                    throw new IOException(text(0, 0, KEY_A) + cacheFile + text(2, 1, KEY_B));
                }

                // Returns true even when reload fails and value stays null, so a true result does
                // not prove a value exists.
                reload();
                return true;
            }

            bridge.saveTo(value, cacheFile);
            return true;
        } catch (IOException e) {
            Logger2.error(text(3, 2, KEY_B) + cacheFile + text(4, 3, KEY_A), e);
            return false;
        }
    }

    /**
     * Leaves value unchanged on failure. It returns false both for a missing file and for any
     * exception from loadFrom, and only the second case is logged.
     */
    public synchronized boolean reload() {
        if (cacheFile.exists()) {
            try {
                value = bridge.loadFrom(cacheFile);
                return true;
            } catch (Exception e) {
                Logger2.error(text(9, 4, KEY_A) + cacheFile + text(10, 5, KEY_A), e);
            }
        }
        return false;
    }

    public synchronized boolean initializeFromIfMissing(String def) {
        return createFrom(def, false);
    }

    public synchronized boolean initializeFrom(String def) {
        return createFrom(def, true);
    }

    public synchronized boolean exists() {
        return cacheFile.exists();
    }

    /**
     * Copies the resource def to cacheFile only when the file is absent. The flag decides whether
     * to reload afterwards. For example, initializeFromIfMissing on an existing file neither
     * copies nor reloads and returns false.
     */
    private synchronized boolean createFrom(String def, boolean exists) {
        boolean fileExists = cacheFile.exists();
        if (!fileExists) {
            delete();

            try {
                FileUtils4.extractResource(def, cacheFile);
            } catch (IOException e) {
                // Extraction failures surface as unchecked exceptions, unlike load, which logs and
                // returns false.
                throw new RuntimeException(e);
            }
        }

        if (exists) {
            reload();
        }
        // True means this call created the file, whatever the reload result.
        return !fileExists;
    }

    /**
     * Returns false without a warning when the file is absent. Only a failed delete of an existing
     * file is logged, and then value is kept.
     */
    public synchronized boolean delete() {
        if (!cacheFile.exists()) {
            return false;
        }

        if (!(cacheFile.delete())) {
            Logger2.warn(text(7, 6, KEY_A) + cacheFile + text(8, 7, KEY_B));
            return false;
        } else {
            value = null;
            return true;
        }
    }

    @Override
    public <T> T get3() {
        // The cast to T is unchecked here, so a type mismatch shows up as ClassCastException where
        // the caller assigns the result.
        return this.hasValue() ? (T) this.value : null;
    }

    @Override
    @Nonnull
    public List getStringList(Object key) {
        // These interface methods cast key to String, so a non-String key throws
        // ClassCastException.
        return defaultListFor((String) key);
    }

    @Override
    public boolean contains(@Nonnull Object key) {
        return has((String) key);
    }

    @Override
    @Nullable
    public List getStringListOr(Object key, @Nullable List def) {
        return readListOrDefault((String) key, def);
    }

    @Override
    @Nullable
    public List getListOr(Object key, @Nullable List def) {
        return readList((String) key, def);
    }

    @Override
    public Object getRaw(@Nonnull Object key) {
        return getValue((String) key);
    }

    @Override
    @Nonnull
    public List getList(Object key) {
        return getList((String) key);
    }

    public File getFile() {
        return cacheFile;
    }

    @Override
    public String toString() {
        return text(5, 8, KEY_B) + cacheFile + text(6, 9, KEY_A) + bridge + '}';
    }

    /**
     * decodedStrings caches decrypted text and encodedStrings holds the Base64 input, both indexed
     * 0 to 9.
     */
    static String[] decodedStrings;
    static String[] encodedStrings;
    static long keySeed;

    static {
        // Static initializers run in textual order, so KEY_A and KEY_B are already set, and both
        // arrays exist before loadEncodedStrings writes into them.
        decodedStrings = new String[10];
        encodedStrings = new String[10];
        loadEncodedStrings();
    }

    static void loadEncodedStrings() {
        try {
            keySeed = -1250224795144185106L;
            long key = keySeed ^ 0x24ba3491d20010c3L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // Splits the 64-bit key into eight big-endian bytes. For example, key
            // 0x0102030405060708 gives keyData {1,2,3,4,5,6,7,8}, since each step shifts byte idx
            // to the top and then down to the low eight bits.
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (key >>> 56);
            for (int idx = 1; idx < 8; idx++) {
                keyData[idx] = (byte) (key << idx * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyData)),
                    new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = ErrorMessages.decode("", (byte) 107, 65);
                        encodedStrings[1] = StringDecoderF2.decode("", (byte) 107, 65);
                        encodedStrings[2] = StringDecoderF.unscramble("", (byte) 107, 67);
                        encodedStrings[3] = DescriptorDecoder.unscramble("", (byte) 107, 67);
                        encodedStrings[4] = StringDecoderE3.unscramble("", (byte) 107, 67);
                        encodedStrings[5] = StringDecoderE.reveal("", (byte) 107, 70);
                        encodedStrings[6] = StringDecryptor8.unscramble("", (byte) 107, 67);
                        encodedStrings[7] = StringDecoderN2.unpack("", (byte) 107, 69);
                        encodedStrings[8] = StringDecoderN.unshift("", (byte) 107, 68);
                        encodedStrings[9] = StringDecoderA2.unscramble("", (byte) 107, 67);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderB3.decode("", (byte) 107, 65);
                        encodedStrings[1] = DescriptorDecoder.unpack("", (byte) 107, 69);
                        encodedStrings[2] = StringDecoderJ.unscramble("", (byte) 107, 67);
                        encodedStrings[3] = StringDecoderE.reveal("", (byte) 107, 70);
                        encodedStrings[4] = DescriptorDecoder.unscramble("", (byte) 107, 67);
                        encodedStrings[5] = StringDecoderN2.unmask("", (byte) 107, 66);
                        encodedStrings[6] = CountDecoder.reveal("", (byte) 107, 70);
                        encodedStrings[7] = ChainDecoder.decode("", (byte) 107, 65);
                        encodedStrings[8] = StringDecryptor7.reveal("", (byte) 107, 70);
                        encodedStrings[9] = ChatStrings.unscramble("", (byte) 107, 67);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderJ.decode("", (byte) 107, 65);
                        break;
                    case 4:
                        encodedStrings[0] = ErrorMessages.unmask("", (byte) 107, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Any failure, checked or not, propagates unwrapped and fails class initialization.
            throw rethrow(t);
        }
    }

    // decrypts and caches an encoded string; looked up by name from the bootstrap method
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key only matters on the first call for an index. Later calls return the cached
        // string without any crypto work.
        long k = key ^ 0x56L ^ 0x24ba3491d20010c3L;
        if (decodedStrings[index] == null) {
            Cipher c;
            SecretKeyFactory sf;
            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                sf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderE3.unmask("", (byte) 111, 66));
            }
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (k >>> 56);
            for (int idx = 1; idx < 8; idx++) {
                keyData[idx] = (byte) (k << idx * 8 >>> 56);
            }
            c.init(Cipher.DECRYPT_MODE, sf.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded, then decrypted, then read as UTF-8, and the
            // result is kept for reuse.
            decodedStrings[index] = new String(c.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    // links a call site to the string decoder above
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ObjectFileCache.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderE.decode("", (byte) 4, 65),
                            ObjectFileCache.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapMessages.unmask("", (byte) 4, 66) + name
                    + StringDecoderE3.reveal("", (byte) 4, 70) + type.toString(), e);
        }
    }

    /**
     * Resolves the bootstrap method handle once and keeps it in cell 1. A lookup failure is stored
     * too, so every later call rethrows the same LinkageError instead of retrying.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(1,
                        MethodHandles.lookup().findStatic(ObjectFileCache.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) linker.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] p = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, p);
    }

    /**
     * (int, long) returning String. This matches a() and the invokeExact call in text.
     */
    private static MethodType decodeType() { Class<?>[] p = new Class<?>[2]; p[0] = int.class; p[1] = long.class; return MethodType.methodType(String.class, p); }

    /**
     * The unchecked generic cast lets checked exceptions escape without a throws clause. Returning
     * RuntimeException lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds either a linked value or the LinkageError that stopped linking, so each cell is
     * resolved once.
     */
    private static final class CallSiteLinker {
        /**
         * Eleven slots. bootstrapHandle uses slot 1, and text uses the other ten, one per message
         * index from 0 to 9.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(11);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first writer for a slot wins. Threads racing here all get back the linker that
         * was stored, not necessarily their own.
         */
        static CallSiteLinker keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinker(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type). The result must be a CallSite whose
         * target type equals args[2]. Errors pass through as they are, and any other throwable
         * becomes a BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object ... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with Lookup first. It then passes
         * the result through an identity handle for the class in args[2], which casts or unboxes
         * it to that type.
         */
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Prefers a LinkageError cause if there is one. Otherwise it maps by exception type, and
         * later checks override earlier ones. Unmatched types default to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }

            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }
            // Chains the original cause, or the reflective exception itself when it has none.
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    // resolves the decoded string at the given index through the call site kept in the given cell
    private static String text(int cell, int index, long key) {
        // Links this cell on first use and caches a linking failure the same way. The index picks
        // the string, while the key only shapes decryption the first time that index is decoded.
        CallSiteLinker linker = CallSiteLinker.cells.get(cell);
        if (linker == null) {
            try {
                Object linked = CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType());
                linker = CallSiteLinker.keep(cell, linked, null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(cell, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape, which the argument types
            // and the String cast here provide. Any failure is rethrown unchanged through pass.
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinker.pass(e);
        }
    }
}
