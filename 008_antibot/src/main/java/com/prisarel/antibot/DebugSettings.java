/*
 * Keeps settings values in a static jagged array, with one row per NameEntry and one slot per
 * reader count, and turns them into nested JSON. The store variants check values and can sanitize
 * them before placing a ConfigNode at (entry.index, reader.getCount()). load reads from that same
 * pair, and toJson walks every row. Error messages and two config keys come from a 14-slot string
 * table; a(int,long) decrypts each slot on first use, and the stringSite methods reach it through
 * cached call sites. The static initializer must finish first, because it sets every index and
 * flag field and then allocates and fills both string tables.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONObject;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Has only static members, so the arrays and flags below are shared by every caller in the
 * process.
 */
public abstract class DebugSettings {

    static int cursorStart;
    static int lastIndexOffset;
    static int readerStart;
    static int loadRangeMiddleIndex;
    /**
     * Set inside initEncodedStrings and XORed with a fixed constant to get the table key bits.
     */
    static long decryptKey;
    static long nullKeysKey;
    static long strictValueKey;
    static int storeAllFixFlag;
    /**
     * Base64 text of the string table, one slot per *Index value (0 to 13), filled by
     * initEncodedStrings.
     */
    static String[] encodedStrings;
    static int nullValueIndex;
    static int copyFromOffset;
    static int keyStart;
    static int loadRangeSuffixIndex;
    static int strictValueIndex;
    /**
     * Changed by setFlags, or by storeAll when the config contains the presence key.
     */
    static boolean strictFlag;
    static boolean verboseFlag;
    static int growCapacity;
    static int emptyKeysIndex;
    static long separatorSalt;
    static int sectionIndex;
    static long emptyKeysSalt;
    static int strictPresentIndex;
    /**
     * Outer index is NameEntry.index and inner index is reader.getCount(). The array stays null
     * until the first grow, and each grow appends exactly one row.
     */
    static ConfigNode[][] sections;
    static int unresolvedIndex;
    static long storeRangeSuffixKey;
    static long noFallbackKey;
    static long storeRangePrefixKey;
    static long separatorKey;
    static int storeRangeMiddleMask;
    static long loadRangeMiddleSalt;
    static int encodedCount;
    static int nullValueMask;
    static long loadRangeSuffixSalt;
    static int storeRangePrefixIndex;
    static int unresolvedMask;
    static long emptyKeysKey;
    static int loadRangePrefixIndex;
    static int resetIndex;
    static int growExtra;
    static int sectionStart;
    static int growInitial;
    /**
     * Integer.reverse(-1) is -1 because every bit is set, so this equals unsetIndex and marks an
     * entry that has no row yet.
     */
    static int noIndex = Integer.reverse(-1);
    static long strictPresentKey;
    static int nodeStart;
    static long loadRangeMiddleKey;
    static long loadRangePrefixKey;
    static int loopEndOffset;
    static int noFallbackIndex;
    static long unresolvedKey;
    static int loadRangePrefixMask;
    static int unsetIndex;
    static int copyToOffset;
    /**
     * Cache for encodedStrings with the same indexes; a null slot means that string has not been
     * decrypted yet.
     */
    static String[] decodedStrings;
    static long storeRangeMiddleKey;
    static int separatorIndex;
    static int keyedFixFlag;
    static int storeRangeMiddleIndex;
    static int copyOffsetDelta;
    static long nullKeysSalt;
    static int nullKeysIndex;
    static int decodedCount;
    static long strictPresentSalt;
    static long nullValueKey;
    static int storeRangeSuffixIndex;
    static int defaultFixFlag;
    static long loadRangeSuffixKey;

    /**
     * Appends one row of entry.size nodes and points entry.index at it, holding the class lock
     * while sections is replaced. First call: sections is null, so the entry gets index 0 in a new
     * one-row array (growCapacity 1, growInitial 0). Later calls with growExtra 1 and
     * copyOffsetDelta 1: for example, a two-row array becomes three rows, rows 0 and 1 are copied
     * over, and the entry gets row 2.
     */
    private static synchronized void grow(NameEntry entry) {
        if (sections != null) {
            ConfigNode[][] prev = sections;
            ConfigNode[][] next = new ConfigNode[prev.length + growExtra][];
            // Copies the old row references to the same positions (both offsets are 0), so rows
            // that were already filled keep their indexes.
            System.arraycopy(prev, copyFromOffset, next, copyToOffset, prev.length);
            entry.index = next.length - copyOffsetDelta;
            next[entry.index] = new ConfigNode[entry.size];
            // Publishes the new array only after the new row exists, so load never sees an index
            // without a row.
            sections = next;
        } else {
            entry.index = resetIndex;
            ConfigNode[][] next = new ConfigNode[growCapacity][];
            next[growInitial] = new ConfigNode[entry.size];
            sections = next;
        }
    }

    /**
     * Gives the entry a row if it lacks one, rejects null input and null resolution, optionally
     * sanitizes, then writes the node at the reader's count. Because the row is assigned before
     * the null check, a rejected value still leaves the entry with a row.
     */
    public static void store(SettingsReader reader, NameEntry entry, Object value, boolean fix) {
        if (entry.index == unsetIndex) {
            grow(entry);
        }
        if (value == null) {
            throw new IllegalArgumentException(stringSite0(nullValueIndex & nullValueMask, nullValueKey));
        }
        // What reader.resolve returns decides what is stored; a null result is refused, so a
        // stored node never holds null.
        Object resolvedValue = reader.resolve(reader, value);
        if (resolvedValue == null) {
            throw new IllegalArgumentException(stringSite1(unresolvedIndex & unresolvedMask, unresolvedKey));
        }
        // Strings go through Sanitizer.decodeDashSegments. Lists are copied into a new ArrayList,
        // so the caller's list is not changed; each String element is sanitized, other elements
        // are kept, and the copy is wrapped read-only. Values of any other type are stored
        // unchanged.
        if (fix) {
            if (resolvedValue instanceof String) {
                resolvedValue = Sanitizer.decodeDashSegments((String) resolvedValue);
            } else if (resolvedValue instanceof List) {
                List<Object> vlist = new ArrayList<>((List<?>) resolvedValue);
                if (!vlist.isEmpty()) {
                    vlist.replaceAll(DebugSettings::decodeString);
                }
                resolvedValue = ReadOnlyList.wrap(vlist);
            }
        }
        // Read after the possible grow, so entry.index refers to an existing row.
        ConfigNode[] nodes = sections[entry.index];
        int count = reader.getCount();
        // A node already in this slot is replaced. For example, with entry.size 3, counts 0 to 2
        // are stored and count 3 throws.
        if (count < nodes.length) {
            nodes[count] = new ConfigNode(reader, entry, resolvedValue);
        } else {
            // The message joins three decrypted fragments with the reader, the count and the row
            // length.
            throw new ArrayIndexOutOfBoundsException(stringSite2(storeRangePrefixIndex, storeRangePrefixKey) + reader + stringSite3(storeRangeMiddleIndex & storeRangeMiddleMask, storeRangeMiddleKey) + count + stringSite4(storeRangeSuffixIndex, storeRangeSuffixKey) + nodes.length);
        }
    }

    /**
     * defaultFixFlag is 1 after static initialization, so this always stores with fix set to true.
     */
    public static void storeDefault(SettingsReader reader, NameEntry entry, Object value) {
        store(reader, entry, value, defaultFixFlag != 0);
    }

    /**
     * Takes the entry from reader.getKey(); keyedFixFlag is 1, so fix is true.
     */
    public static void storeKeyed(SettingsReader reader, Object value) {
        store(reader, reader.getKey(), value, keyedFixFlag != 0);
    }

    /**
     * Takes the candidate keys from the reader's source and the fallback from the reader. It
     * stores the first compatible config value, or else the fallback. Null keys, an empty key
     * array and a missing fallback each throw before anything is stored.
     */
    public static void storeResolved(SettingsReader reader, NameEntry entry, ObjectFileCache config, boolean fix) {
        String[] keys = reader.getSource().getValues();
        if (keys == null) {
            throw new IllegalArgumentException(stringSite9(nullKeysIndex, nullKeysKey ^ nullKeysSalt));
        }
        if (keys.length == 0) {
            throw new IllegalArgumentException(stringSite10(emptyKeysIndex, emptyKeysKey ^ emptyKeysSalt));
        }
        Object value = reader.getFallback();
        if (value == null) {
            throw new IllegalArgumentException(stringSite11(noFallbackIndex, noFallbackKey) + reader);
        }
        // keyStart is 0, so the search begins at the first key.
        store(reader, entry, resolveKeys(keys, value, config, keyStart), fix);
    }

    /**
     * Walks keys from cursor and returns the first lookup result that fits the fallback type, or
     * the fallback if none fits. Example: fallback Integer 5 and keys ["x","y"]. If "x" maps to a
     * String it is skipped, because Integer is not assignable from String; if "y" maps to Integer
     * 7, the result is 7. With no hits the result is 5.
     */
    private static Object resolveKeys(String[] keys, Object value, ObjectFileCache config, int cursor) {
        if (cursor < keys.length) {
            Object newValue = config.lookup(keys[cursor++]);
            // An Iterable fallback accepts a found value of any type. Otherwise the found value
            // must be the fallback's class or a subclass of it.
            if (newValue != null && (value == null || value instanceof Iterable
                    || value.getClass().isAssignableFrom(newValue.getClass()))) {
                return newValue;
            } else {
                return resolveKeys(keys, value, config, cursor);
            }
        } else {
            return value;
        }
    }

    /**
     * Element mapper for list values in store; non-String elements pass through as they are.
     */
    static Object decodeString(Object value) {
        if (value instanceof String) {
            value = Sanitizer.decodeDashSegments((String) value);
        }
        return value;
    }

    /**
     * Returns null both when the entry has no row and when the slot is empty. Since store never
     * writes a null value, null always means nothing was stored.
     */
    @Nullable
    public static Object load(SettingsReader reader, NameEntry entry) {
        int index = entry.index;
        if (index == noIndex) { // no section assigned yet
            return null;
        }
        ConfigNode[] nodes = sections[index];
        int count = reader.getCount();
        if (count < nodes.length) {
            ConfigNode next = nodes[count];
            if (next != null) {
                return next.value;
            }
        } else {
            // Counts beyond the row length throw instead of returning null, with a message built
            // like store's.
            throw new ArrayIndexOutOfBoundsException(stringSite6(loadRangePrefixIndex & loadRangePrefixMask, loadRangePrefixKey) + reader + stringSite7(loadRangeMiddleIndex, loadRangeMiddleKey ^ loadRangeMiddleSalt) + count + stringSite8(loadRangeSuffixIndex, loadRangeSuffixKey ^ loadRangeSuffixSalt) + nodes.length);
        }
        return null;
    }

    /**
     * Reads the strict flag from the config only when the presence key exists; otherwise
     * strictFlag keeps its value. It then stores each reader from index 0 with fix true
     * (storeAllFixFlag is 1). If one reader throws, the readers before it stay stored.
     */
    public static void storeAll(SettingsReader[] readers, NameEntry entry, ObjectFileCache config) {
        if (config.contains(stringSite12(strictPresentIndex, strictPresentKey ^ strictPresentSalt))) {
            strictFlag = config.getBoolean(stringSite13(strictValueIndex, strictValueKey));
        }
        int length = readers.length;
        for (int i = readerStart; i < length; i++) {
            storeResolved(readers[i], entry, config, storeAllFixFlag != 0);
        }
    }

    /**
     * Builds one top-level object per entry name. Each node's first source value is split into
     * path segments; every segment but the last opens a nested object, and the last one receives
     * the value. Example: segments ["a","b","c"] create objects cached as "0a" and "1b" under the
     * name's object, then put the value under "c".
     */
    public static JSONObject toJson(boolean debug) {
        JSONObject json = new JSONObject();
        // With no stored data the result is an empty object.
        if (sections != null) {
            Map<String, JSONObject> jsonObjects = new HashMap<>();
            ConfigNode[][] allSections = sections;
            int sectionCount = allSections.length;
            for (int sectionIdx = sectionStart; sectionIdx < sectionCount; sectionIdx++) {
                ConfigNode[] nodes = allSections[sectionIdx];
                int nodeCount = nodes.length;
                for (int nodeIdx = nodeStart; nodeIdx < nodeCount; nodeIdx++) {
                    ConfigNode node = nodes[nodeIdx];
                    if (node != null) {
                        SettingsReader reader = node.reader;
                        // In debug mode, a PluginConfig reader ends the inner loop, so that node
                        // and every later node in the same row are left out.
                        if (debug && reader instanceof PluginConfig) {
                            break;
                        }
                        String name = node.entry.name;
                        String[] split;
                        String lastSplit;
                        // The name's object is created and put into the root only once; later
                        // nodes with the same name reuse it.
                        JSONObject lastObject = jsonObjects.computeIfAbsent(name, (Function<String, JSONObject>) (key -> openNamedChild(json, name, key)));
                        // sectionIndex is 0, so only the first source value supplies the path.
                        split = reader.getSource().getValues()[sectionIndex].split(stringSite5(separatorIndex, separatorKey ^ separatorSalt));
                        // loopEndOffset is 1, so the loop stops before the final segment, which is
                        // handled below.
                        for (int i = cursorStart; i < split.length - loopEndOffset; i++) {
                            int index = i;
                            JSONObject finalLastObject = lastObject;
                            // The cache key is the position followed by the segment text, so a
                            // repeated prefix reuses the object already created.
                            lastObject = jsonObjects.computeIfAbsent(index + split[index],
                                    (Function<String, JSONObject>) (key -> openChild(finalLastObject, split, index, key)));
                        }
                        // lastIndexOffset is 1, which picks the final segment; a null value is
                        // written as JSONObject.NULL so the key still appears.
                        lastSplit = split[split.length - lastIndexOffset];
                        lastObject.put(lastSplit, node.value != null ? node.value : JSONObject.NULL);
                    }
                }
            }
        }
        return json;
    }

    // Bootstrap of the string call sites; looked up by name and links them to a(int, long).
    static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle mh = lookup.findStatic(DebugSettings.class, new String(new byte[]{
                    97
            }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderE.unscramble("",
                    (byte) 24, 67), DebugSettings.class.getClassLoader()));
            // Adapts the found handle to the requested call type with asType; a type that cannot
            // be adapted throws and is wrapped below.
            return new MutableCallSite(mh.asType(type));
        } catch (Exception e) {
            // The message joins the requested name and type to two decrypted fragments, keeping
            // the original failure as the cause.
            throw new RuntimeException(StringDecryptor7.decrypt("", (byte) 24, 66) + name
                    + StringDecoderC.unscramble("", (byte) 24, 67) + type.toString(), e);
        }
    }

    /**
     * The key argument is not used; the child goes into the root under name and is returned so
     * computeIfAbsent can cache it.
     */
    private static JSONObject openNamedChild(JSONObject json, String name, String key) {
        JSONObject obj = new JSONObject();
        json.put(name, obj);
        return obj;
    }

    /**
     * Puts a fresh child under split[index] in the parent and returns it, so it becomes the parent
     * of the next segment.
     */
    private static JSONObject openChild(JSONObject lastObject, String[] split, int index, String key) {
        JSONObject obj = new JSONObject();
        lastObject.put(split[index], obj);
        return obj;
    }

    public static boolean isVerbose() {
        return verboseFlag;
    }

    public static boolean isStrict() {
        return strictFlag;
    }

    /**
     * Overwrites both flags together; storeAll can later change strictFlag again.
     */
    public static void setFlags(boolean strict, boolean verbose) {
        strictFlag = strict;
        verboseFlag = verbose;
    }

    // Decrypts and caches the string at the given index; reached by name through c(...).
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with a fixed constant and 105 before any bytes are taken from
        // it.
        key = key ^ 0x58384e0434a38bfaL ^ 105;
        // Each index is decrypted at most once; later calls return the cached String.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoder12.unmask("", (byte) 86, 68));
            }
            // Packs the long into eight bytes, most significant byte first. Example:
            // 0x0102030405060708L gives bytes 01 02 03 04 05 06 07 08, because (key << 8i) >>> 56
            // takes the i-th highest byte.
            byte[] key_bytes = new byte[8];
            key_bytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++)
                key_bytes[i] = (byte) (key << (i * 8) >>> 56);
            // Uses an all-zero eight-byte IV, so the key alone determines the output.
            cipher.init(Cipher.DECRYPT_MODE,
                    secretKeyFactory.generateSecret(new DESKeySpec(key_bytes)),
                    new IvParameterSpec(new byte[8]));
            // The slot text is Base64-decoded, decrypted, and read as UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder()
                    .decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Each stringSite method links its call site once and caches it in a fixed CallSiteLinkage
     * slot, here slot 0. If linking fails, the LinkageError is cached as well and rethrown on
     * every later call instead of linking again.
     */
    private static String stringSite0(int caseKey, long stringKey) {
        CallSiteLinkage siteCache = CallSiteLinkage.cells.get(0);
        if (siteCache == null) {
            try {
                // The bootstrap handle comes from slot 1; the call type is (int,long)String.
                siteCache = CallSiteLinkage.keep(0, CallSiteLinkage.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                siteCache = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int,long)String; the cast and the primitive
            // arguments give that type, and site() has already checked it.
            return (String) ((CallSite) siteCache.get()).getTarget().invokeExact(caseKey, stringKey);
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, including checked exceptions raised
            // during decryption.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Builds (Lookup, String, MethodType)Object, the same shape as c's signature.
     */
    private static MethodType resolveHandleType() {
        Class<?>[] types = new Class[3];
        types[0] = MethodHandles.Lookup.class;
        types[1] = String.class;
        types[2] = MethodType.class;
        return MethodType.methodType(Object.class, types);
    }

    /**
     * The (int,long)String type that every stringSite call site must have.
     */
    private static MethodType stringSiteType() {
        Class<?>[] types = new Class[2];
        types[0] = int.class;
        types[1] = long.class;
        return MethodType.methodType(String.class, types);
    }

    /**
     * Uses slot 2 because slot 1 holds the bootstrap handle; from here on, stringSiteN uses slot
     * N+1.
     */
    private static String stringSite1(int caseKey, long stringKey) {
        CallSiteLinkage siteCache = CallSiteLinkage.cells.get(2);
        if (siteCache == null) {
            try {
                siteCache = CallSiteLinkage.keep(2, CallSiteLinkage.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                siteCache = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) siteCache.get()).getTarget().invokeExact(caseKey, stringKey);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Supplies the first fragment of store's out-of-range message, from slot 3.
     */
    private static String stringSite2(int caseKey, long stringKey) {
        CallSiteLinkage siteCache = CallSiteLinkage.cells.get(3);
        if (siteCache == null) {
            try {
                siteCache = CallSiteLinkage.keep(3, CallSiteLinkage.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                siteCache = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) siteCache.get()).getTarget().invokeExact(caseKey, stringKey);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Supplies store's middle fragment, from slot 4.
     */
    private static String stringSite3(int caseKey, long stringKey) {
        CallSiteLinkage siteCache = CallSiteLinkage.cells.get(4);
        if (siteCache == null) {
            try {
                siteCache = CallSiteLinkage.keep(4, CallSiteLinkage.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                siteCache = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) siteCache.get()).getTarget().invokeExact(caseKey, stringKey);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * A cell holding either a linked value or the LinkageError raised while linking it.
     */
    private static final class CallSiteLinkage {

        /**
         * 15 slots: 0 and 2 to 14 serve stringSite0 to stringSite13, and 1 holds the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells =
                new AtomicReferenceArray<>(15);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only replaces null, so when threads race, the first stored cell wins and
         * every caller gets that same cell back.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * A cached failure is thrown again on every access.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args[2] must be the expected MethodType. The result must be a CallSite whose target has
         * exactly that type, otherwise ClassCastException or WrongMethodTypeException is raised.
         * Errors pass through unchanged, and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object seed = bootstrap.invokeWithArguments(args);
                Class<?> result = (Class<?>) args[2];
                return MethodHandles.identity(result).invoke(seed);
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Turns a reflective failure into the matching LinkageError. A LinkageError cause is
         * returned as it is. IllegalAccessException becomes IllegalAccessError,
         * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
         * NoSuchFieldError, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // Uses the exception's cause when there is one, otherwise the exception itself; the
            // new error has no cause yet, so initCause accepts it.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * T is inferred as an unchecked type at the call site, so checked throwables leave without
         * being declared or wrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Finds the bootstrap method once and caches it in slot 1. A failed lookup is stored as a
     * LinkageError, so every later stringSite link attempt fails the same way.
     */
    private static MethodHandle resolveHandle() {
        CallSiteLinkage siteCache = CallSiteLinkage.cells.get(1);
        if (siteCache == null) {
            try {
                siteCache = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(DebugSettings.class, "", resolveHandleType()),
                        null);
            } catch (ReflectiveOperationException linkage) {
                siteCache = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(linkage));
            } catch (LinkageError error) {
                siteCache = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) siteCache.get();
    }

    /**
     * Supplies the last fragment of store's out-of-range message, from slot 5.
     */
    private static String stringSite4(int caseKey, long stringKey) {
        CallSiteLinkage siteCache = CallSiteLinkage.cells.get(5);
        if (siteCache == null) {
            try {
                siteCache = CallSiteLinkage.keep(5, CallSiteLinkage.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                siteCache = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) siteCache.get()).getTarget().invokeExact(caseKey, stringKey);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Supplies the separator pattern that toJson splits paths on, from slot 6.
     */
    private static String stringSite5(int caseKey, long stringKey) {
        CallSiteLinkage siteCache = CallSiteLinkage.cells.get(6);
        if (siteCache == null) {
            try {
                siteCache = CallSiteLinkage.keep(6, CallSiteLinkage.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                siteCache = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) siteCache.get()).getTarget().invokeExact(caseKey, stringKey);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Supplies load's out-of-range message fragments; this method and the next two use slots 7, 8
     * and 9.
     */
    private static String stringSite6(int caseKey, long stringKey) {
        CallSiteLinkage siteCache = CallSiteLinkage.cells.get(7);
        if (siteCache == null) {
            try {
                siteCache = CallSiteLinkage.keep(7, CallSiteLinkage.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                siteCache = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) siteCache.get()).getTarget().invokeExact(caseKey, stringKey);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite7(int caseKey, long stringKey) {
        CallSiteLinkage siteCache = CallSiteLinkage.cells.get(8);
        if (siteCache == null) {
            try {
                siteCache = CallSiteLinkage.keep(8, CallSiteLinkage.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                siteCache = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) siteCache.get()).getTarget().invokeExact(caseKey, stringKey);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String stringSite8(int caseKey, long stringKey) {
        CallSiteLinkage siteCache = CallSiteLinkage.cells.get(9);
        if (siteCache == null) {
            try {
                siteCache = CallSiteLinkage.keep(9, CallSiteLinkage.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                siteCache = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) siteCache.get()).getTarget().invokeExact(caseKey, stringKey);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Supplies the message for null keys in storeResolved, from slot 10.
     */
    private static String stringSite9(int caseKey, long stringKey) {
        CallSiteLinkage siteCache = CallSiteLinkage.cells.get(10);
        if (siteCache == null) {
            try {
                siteCache = CallSiteLinkage.keep(10, CallSiteLinkage.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                siteCache = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) siteCache.get()).getTarget().invokeExact(caseKey, stringKey);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Supplies the message for an empty key array, from slot 11.
     */
    private static String stringSite10(int caseKey, long stringKey) {
        CallSiteLinkage siteCache = CallSiteLinkage.cells.get(11);
        if (siteCache == null) {
            try {
                siteCache = CallSiteLinkage.keep(11, CallSiteLinkage.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                siteCache = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) siteCache.get()).getTarget().invokeExact(caseKey, stringKey);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Supplies the message for a missing fallback, from slot 12; the reader is appended after it.
     */
    private static String stringSite11(int caseKey, long stringKey) {
        CallSiteLinkage siteCache = CallSiteLinkage.cells.get(12);
        if (siteCache == null) {
            try {
                siteCache = CallSiteLinkage.keep(12, CallSiteLinkage.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                siteCache = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) siteCache.get()).getTarget().invokeExact(caseKey, stringKey);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Supplies the config key whose presence makes storeAll read the strict flag, from slot 13.
     */
    private static String stringSite12(int caseKey, long stringKey) {
        CallSiteLinkage siteCache = CallSiteLinkage.cells.get(13);
        if (siteCache == null) {
            try {
                siteCache = CallSiteLinkage.keep(13, CallSiteLinkage.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                siteCache = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) siteCache.get()).getTarget().invokeExact(caseKey, stringKey);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Supplies the config key that holds the strict value, from slot 14.
     */
    private static String stringSite13(int caseKey, long stringKey) {
        CallSiteLinkage siteCache = CallSiteLinkage.cells.get(14);
        if (siteCache == null) {
            try {
                siteCache = CallSiteLinkage.keep(14, CallSiteLinkage.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                siteCache = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) siteCache.get()).getTarget().invokeExact(caseKey, stringKey);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Fills encodedStrings and must run after the static initializer has allocated that array.
     */
    static void initEncodedStrings() {
        try {
            decryptKey = 1146199669826243232L;
            long keyBits = decryptKey ^ 0x58384e0434a38bfaL ^ 0;
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] byteArray = new byte[8];
            byteArray[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) byteArray[i] = (byte) (keyBits << (i * 8) >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(byteArray)), new IvParameterSpec(new byte[8]));
            // With passCount 1 the loop runs once with pass 0, which fills slots 0 to 13, one for
            // each *Index value.
            int passCount = 1;
            for (int pass = 0; pass < passCount; pass++) {
                switch (pass) {
                    case 0:
                        encodedStrings[0] = StringDecoderC.restore("", (byte) 16, 70);
                        encodedStrings[1] = StringDecoderN2.restore("", (byte) 16, 70);
                        encodedStrings[2] = StringDecoderA2.decode("", (byte) 16, 65);
                        encodedStrings[3] = StringDecryptor8.unscramble("", (byte) 16, 67);
                        encodedStrings[4] = StringDecoderH.unscramble("", (byte) 16, 67);
                        encodedStrings[5] = StringDecoderN2.decode("", (byte) 16, 65);
                        encodedStrings[6] = StringDecoderF3.reveal("", (byte) 16, 69);
                        encodedStrings[7] = StringDecoderN.decrypt("", (byte) 16, 66);
                        encodedStrings[8] = StringDecoderD.decrypt("", (byte) 16, 66);
                        encodedStrings[9] = StringDecoderFive.decode("", (byte) 16, 65);
                        encodedStrings[10] = StringDecoderN.reveal("", (byte) 16, 69);
                        encodedStrings[11] = StringDecoderB3.reveal("", (byte) 16, 69);
                        encodedStrings[12] = StringDecoderN2.restore("", (byte) 16, 70);
                        encodedStrings[13] = StringDecryptor7.restore("", (byte) 16, 70);
                        break;
                    case 1:
                        encodedStrings[0] = DecoderZeta.unscramble("", (byte) 16, 67);
                        encodedStrings[1] = StringDecoderB.decrypt("", (byte) 16, 66);
                        encodedStrings[2] = StringDecoderF.restore("", (byte) 16, 70);
                        encodedStrings[3] = StringDecoderB2.unscramble("", (byte) 16, 67);
                        encodedStrings[4] = StringDecoderA.reveal("", (byte) 16, 69);
                        encodedStrings[5] = StringDecoderF2.decode("", (byte) 16, 65);
                        encodedStrings[6] = StringDecoderA.unscramble("", (byte) 16, 67);
                        encodedStrings[7] = StringDecoderF2.unmask("", (byte) 16, 68);
                        encodedStrings[8] = StringDecoderE.unscramble("", (byte) 16, 67);
                        encodedStrings[9] = StringDecoderFive.decrypt("", (byte) 16, 66);
                        encodedStrings[10] = StringDecoderB3.decrypt("", (byte) 16, 66);
                        encodedStrings[11] = StringDecoderC.decode("", (byte) 16, 65);
                        encodedStrings[12] = StringDecoder12.reveal("", (byte) 16, 69);
                        encodedStrings[13] = StringDecoderF2.unmask("", (byte) 16, 68);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderC.reveal("", (byte) 16, 69);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderB2.unscramble("", (byte) 16, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Lets checked exceptions leave unwrapped; when thrown from the static initializer,
            // the JVM reports them as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // Each value comes from Integer.reverse or from a rotate written as x >>> n | x << -n,
        // with the shift taken mod 32. Example: Integer.reverse(Integer.MIN_VALUE) moves bit 31 to
        // bit 0 and gives 1. Integer.reverse(-1073741824) moves bits 31 and 30 to bits 0 and 1 and
        // gives 3.
        loadRangePrefixIndex = Integer.reverse(0);
        loadRangePrefixMask = Integer.reverse(-1);
        loadRangePrefixKey = Long.reverse(-7830750918378776592L);
        loadRangeMiddleIndex = Integer.reverse(Integer.MIN_VALUE);
        loadRangeMiddleKey = Long.reverse(383814801945008112L);
        loadRangeMiddleSalt = Long.reverse(-7638104968020361216L);
        // 33554432 is 2^25; 184 mod 32 is 24, so rotating right by 24 gives 2, and the left shift
        // by 8 drops the bit.
        loadRangeSuffixIndex = (33554432 >>> 184 | 33554432 << -184) & ~0;
        loadRangeSuffixKey = Long.reverse(383814801945008112L);
        loadRangeSuffixSalt = Long.reverse(-7638104968020361216L);
        unsetIndex = Integer.reverse(-1);
        nullValueIndex = Integer.reverse(-1073741824);
        nullValueMask = Integer.reverse(-1);
        nullValueKey = Long.reverse(-7830750918378776592L);
        unresolvedIndex = Integer.reverse(536870912);
        unresolvedMask = Integer.reverse(-1);
        unresolvedKey = Long.reverse(-7830750918378776592L);
        // 239 mod 32 is 15; 163840 is 2^17 + 2^15, so the right shift gives 4 + 1 = 5, and the
        // left shift by 17 overflows to 0.
        storeRangePrefixIndex = 163840 >>> 239 | 163840 << ~239 + 1;
        storeRangePrefixKey = Long.reverse(-7830750918378776592L);
        storeRangeMiddleIndex = 49152 >>> 173 | 49152 << ~173 + 1;
        storeRangeMiddleMask = Integer.reverse(-1);
        storeRangeMiddleKey = Long.reverse(-7830750918378776592L);
        storeRangeSuffixIndex = Integer.reverse(-536870912);
        storeRangeSuffixKey = Long.reverse(-7830750918378776592L);
        defaultFixFlag = Integer.reverse(Integer.MIN_VALUE);
        keyedFixFlag = (Integer.MIN_VALUE >>> 95 | Integer.MIN_VALUE << -95) & ~0;
        nullKeysIndex = Integer.reverse(268435456);
        nullKeysKey = Long.reverse(383814801945008112L);
        nullKeysSalt = Long.reverse(-7638104968020361216L);
        emptyKeysIndex = Integer.reverse(-1879048192);
        emptyKeysKey = Long.reverse(383814801945008112L);
        emptyKeysSalt = Long.reverse(-7638104968020361216L);
        noFallbackIndex = 327680 >>> 207 | 327680 << -207;
        noFallbackKey = Long.reverse(-7830750918378776592L);
        keyStart = (0 >>> 203 | 0 << ~203 + 1) & ~0;
        strictPresentIndex = 1476395008 >>> 91 | 1476395008 << -91;
        strictPresentKey = Long.reverse(383814801945008112L);
        strictPresentSalt = Long.reverse(-7638104968020361216L);
        strictValueIndex = Integer.reverse(805306368);
        strictValueKey = Long.reverse(-7830750918378776592L);
        readerStart = (0 >>> 37 | 0 << ~37 + 1) & ~0;
        storeAllFixFlag = Integer.reverse(Integer.MIN_VALUE);
        // 4194304 is 2^22, rotated right by 22 (246 mod 32), giving 1, so each grow adds one row.
        growExtra = (4194304 >>> 246 | 4194304 << -246) & ~0;
        copyFromOffset = 0 >>> 225 | 0 << -225;
        copyToOffset = Integer.reverse(0);
        copyOffsetDelta = Integer.reverse(Integer.MIN_VALUE);
        resetIndex = Integer.reverse(0);
        growCapacity = Integer.reverse(Integer.MIN_VALUE);
        growInitial = (0 >>> 240 | 0 << -240) & ~0;
        sectionStart = Integer.reverse(0);
        nodeStart = Integer.reverse(0);
        sectionIndex = (0 >>> 140 | 0 << ~140 + 1) & ~0;
        separatorIndex = Integer.reverse(-1342177280);
        separatorKey = Long.reverse(383814801945008112L);
        separatorSalt = Long.reverse(-7638104968020361216L);
        cursorStart = Integer.reverse(0);
        loopEndOffset = 134217728 >>> 155 | 134217728 << ~155 + 1;
        lastIndexOffset = 16777216 >>> 24 | 16777216 << ~24 + 1;
        decodedCount = Integer.reverse(1879048192);
        encodedCount = Integer.reverse(1879048192);
        // Both tables hold 14 entries (Integer.reverse(1879048192) moves bits 30 to 28 down to
        // bits 1 to 3). They are allocated before initEncodedStrings writes into encodedStrings;
        // reversing this order would throw NullPointerException.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initEncodedStrings();
    }
}
