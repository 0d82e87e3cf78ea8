/*
 * Keeps a process-wide table of configuration values, with one row per label and one slot per
 * accessor, and moves those values between a resolver, the table and a JSON tree. A label gets its
 * row lazily on its first store through allocateSlot, which writes the row index into the label's
 * priority; load and toJson only read rows. storeResolved and storeAllResolved pick a value by
 * trying each of the accessor's paths against the resolver. storeValue then converts the value
 * through the accessor, optionally rewrites markers, and places a FilterBinding. Error texts and
 * path names come from helper methods that each link a call site once, through a cached bootstrap
 * handle, and then call it with an index and a key.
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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Declared abstract and has only static members, so all state below is shared by every caller in
 * the process.
 */
public abstract class EntryTable {

    /**
     * Global switch read by isEnabled; setFlags sets it together with verbose, and
     * storeAllResolved may overwrite it from the resolver.
     */
    private static boolean enabled;
    private static boolean verbose;
    /**
     * The outer index is a label's priority as assigned by allocateSlot, and the inner index is an
     * accessor's size. A null outer array means no label has been allocated yet, and toJson checks
     * for that before walking.
     */
    static FilterBinding[][] entries;
    /**
     * load compares a label's priority with this value to spot a label that has no row yet;
     * storeValue makes the same test against unassigned before allocating.
     */
    private static int sentinel = -1 >>> 117 | -1 << -117;
    private static int unassigned;
    private static int growthStep;
    private static int copySrcOffset;
    private static int copyDestOffset;
    private static int lastSlotOffset;
    private static int firstSlot;
    private static int initialSize;
    private static int initialSlot;
    private static int accessorStart;
    private static int firstPathIndex;
    private static int primaryPathIndex;
    private static int segmentStart;
    private static int trailingSegments;
    private static int lastSegmentOffset;
    private static int putFormatted;
    private static int storeFormatted;
    private static int storeAllFormatted;
    private static int stringCount;
    private static int tableSize;
    /**
     * Lazily filled cache of plaintexts, indexed like encodedStrings; a null cell means that entry
     * has not been decrypted yet.
     */
    private static String[] decodedStrings;
    /**
     * Base64 ciphertexts written once by initStrings; method a decodes and decrypts an entry the
     * first time it is requested.
     */
    private static String[] encodedStrings;
    /**
     * Mixed with a fixed constant in initStrings to derive the 8-byte cipher key.
     */
    private static long keySeed;
    private static int loadPrefixIndex;
    private static long loadPrefixKey;
    private static int loadMiddleIndex;
    private static long loadMiddleKey;
    private static int loadSuffixIndex;
    private static int loadSuffixMask;
    private static long loadSuffixKey;
    private static int nullValueIndex;
    private static int nullValueMask;
    private static long nullValueKey;
    private static int nullResultIndex;
    private static long nullResultKey;
    private static long nullResultKeyMask;
    private static int storePrefixIndex;
    private static long storePrefixKey;
    private static long storePrefixKeyMask;
    private static int storeMiddleIndex;
    private static long storeMiddleKey;
    private static long storeMiddleKeyMask;
    private static int storeSuffixIndex;
    private static long storeSuffixKey;
    private static long storeSuffixKeyMask;
    private static int nullPathsIndex;
    private static int nullPathsMask;
    private static long nullPathsKey;
    private static int emptyPathsIndex;
    private static long emptyPathsKey;
    private static long emptyPathsKeyMask;
    private static int nullFallbackIndex;
    private static long nullFallbackKey;
    private static long nullFallbackKeyMask;
    private static int toggleCheckIndex;
    private static int toggleCheckMask;
    private static long toggleCheckKey;
    private static int toggleReadIndex;
    private static long toggleReadKey;
    private static int separatorIndex;
    private static long separatorKey;
    private static long separatorKeyMask;

    static {
        // Constants are kept in encoded form; most resolve to small indices, offsets or flags.
        loadPrefixIndex = 0 >>> 243 | 0 << ~243 + 1;
        loadPrefixKey = Long.reverse(8208079448030056416L);
        loadMiddleIndex = Integer.reverse(Integer.MIN_VALUE);
        loadMiddleKey = Long.reverse(8208079448030056416L);
        loadSuffixIndex = (268435456 >>> 91 | 268435456 << ~91 + 1) & ~0;
        loadSuffixMask = Integer.reverse(-1);
        loadSuffixKey = Long.reverse(8208079448030056416L);
        unassigned = -1 >>> 85 | -1 << -85;
        nullValueIndex = (393216 >>> 177 | 393216 << -177) & ~0;
        nullValueMask = Integer.reverse(-1);
        nullValueKey = Long.reverse(8208079448030056416L);
        nullResultIndex = Integer.reverse(536870912);
        nullResultKey = Long.reverse(5469890874588794848L);
        nullResultKeyMask = Long.reverse(4179340454199820288L);
        storePrefixIndex = -2147483646 >>> 31 | -2147483646 << ~31 + 1;
        storePrefixKey = Long.reverse(5469890874588794848L);
        storePrefixKeyMask = Long.reverse(4179340454199820288L);
        storeMiddleIndex = Integer.reverse(1610612736);
        storeMiddleKey = Long.reverse(5469890874588794848L);
        storeMiddleKeyMask = Long.reverse(4179340454199820288L);
        storeSuffixIndex = Integer.reverse(-536870912);
        storeSuffixKey = Long.reverse(5469890874588794848L);
        storeSuffixKeyMask = Long.reverse(4179340454199820288L);
        putFormatted = Integer.reverse(Integer.MIN_VALUE);
        storeFormatted = Integer.reverse(Integer.MIN_VALUE);
        nullPathsIndex = (65536 >>> 173 | 65536 << ~173 + 1) & ~0;
        nullPathsMask = Integer.reverse(-1);
        nullPathsKey = Long.reverse(8208079448030056416L);
        emptyPathsIndex = Integer.reverse(-1879048192);
        emptyPathsKey = Long.reverse(5469890874588794848L);
        emptyPathsKeyMask = Long.reverse(4179340454199820288L);
        nullFallbackIndex = Integer.reverse(1342177280);
        nullFallbackKey = Long.reverse(5469890874588794848L);
        nullFallbackKeyMask = Long.reverse(4179340454199820288L);
        firstPathIndex = Integer.reverse(0);
        toggleCheckIndex = Integer.reverse(-805306368);
        toggleCheckMask = -1 >>> 157 | -1 << ~157 + 1;
        toggleCheckKey = Long.reverse(8208079448030056416L);
        toggleReadIndex = Integer.reverse(805306368);
        toggleReadKey = Long.reverse(8208079448030056416L);
        accessorStart = 0 >>> 140 | 0 << ~140 + 1;
        storeAllFormatted = Integer.reverse(Integer.MIN_VALUE);
        growthStep = Integer.reverse(Integer.MIN_VALUE);
        copySrcOffset = 0 >>> 184 | 0 << -184;
        copyDestOffset = 0 >>> 87 | 0 << ~87 + 1;
        lastSlotOffset = Integer.reverse(Integer.MIN_VALUE);
        firstSlot = (0 >>> 112 | 0 << -112) & ~0;
        initialSize = Integer.reverse(Integer.MIN_VALUE);
        initialSlot = (0 >>> 136 | 0 << ~136 + 1) & ~0;
        primaryPathIndex = 0 >>> 1 | 0 << ~1 + 1;
        separatorIndex = Integer.reverse(-1342177280);
        separatorKey = Long.reverse(5469890874588794848L);
        separatorKeyMask = Long.reverse(4179340454199820288L);
        segmentStart = Integer.reverse(0);
        trailingSegments = (1 >>> 160 | 1 << ~160 + 1) & ~0;
        lastSegmentOffset = Integer.reverse(Integer.MIN_VALUE);
        stringCount = Integer.reverse(1879048192);
        tableSize = 1879048192 >>> 91 | 1879048192 << -91;
        // Both arrays must exist before initStrings runs, because it writes encodedStrings slots
        // directly and a later reads decodedStrings by the same indices.
        decodedStrings = new String[stringCount];
        encodedStrings = new String[tableSize];
        // Runs last, so every constant assigned above is already set when the table is filled.
        initStrings();
    }

    /**
     * Derives an 8-byte DES key from keySeed, initialises a cipher for decryption, then fills
     * encodedStrings through the staged switch. Any failure, checked or not, leaves through
     * sneakyThrow, so class initialisation fails outright.
     */
    private static void initStrings() {
        try {
            keySeed = 571992545944344530L;
            long key = keySeed ^ 0x7FBFB572A4B2E5DFL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Key bytes are taken most significant first: byte i is (key << 8i) >>> 56, so a key
            // of 0x0102030405060708 yields the bytes 01 through 08 in that order.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // Only the first stage runs; the later stages are never reached.
            int state = 1;
            for (int i = 0; i < state; i++) {
                switch (i) {
                    case 0:
                        // Each slot index written here is the index later passed to a, which reads
                        // encodedStrings at that index; one source may fill several slots, as
                        // slots 6 and 12 show.
                        encodedStrings[0] = CaptionText.decipher("", (byte) 85, 67);
                        encodedStrings[1] = CipherStrings.reveal("", (byte) 85, 70);
                        encodedStrings[2] = EncodedTextO.decrypt("", (byte) 85, 66);
                        encodedStrings[3] = DescriptorStrings.unscramble("", (byte) 85, 68);
                        encodedStrings[4] = AlertText.unmask("", (byte) 85, 69);
                        encodedStrings[5] = EncodedTextF.reveal("", (byte) 85, 70);
                        encodedStrings[6] = MessageBundleEight.reveal("", (byte) 85, 70);
                        encodedStrings[7] = StringDecrypterC.decode("", (byte) 85, 65);
                        encodedStrings[8] = CaptionText.decode("", (byte) 85, 65);
                        encodedStrings[9] = EncodedTextN.unmask("", (byte) 85, 69);
                        encodedStrings[10] = EncodedTextE.decrypt("", (byte) 85, 66);
                        encodedStrings[11] = EncodedTextI.decipher("", (byte) 85, 67);
                        encodedStrings[12] = MessageBundleEight.reveal("", (byte) 85, 70);
                        encodedStrings[13] = StringDecoderAlpha.decrypt("", (byte) 85, 66);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecrypterC.decrypt("", (byte) 85, 66);
                        encodedStrings[1] = EncodedTextO.reveal("", (byte) 85, 70);
                        encodedStrings[2] = EncodedTextF.unmask("", (byte) 85, 69);
                        encodedStrings[3] = MessageBundleEight.unmask("", (byte) 85, 69);
                        encodedStrings[4] = ErrorText.reveal("", (byte) 85, 70);
                        encodedStrings[5] = EncodedTextA.decrypt("", (byte) 85, 66);
                        encodedStrings[6] = EncodedTextO.decrypt("", (byte) 85, 66);
                        encodedStrings[7] = ErrorTextTable.unmask("", (byte) 85, 69);
                        encodedStrings[8] = DetailText.decipher("", (byte) 85, 67);
                        encodedStrings[9] = CipherStrings.unmask("", (byte) 85, 69);
                        encodedStrings[10] = EncodedTextF.decode("", (byte) 85, 65);
                        encodedStrings[11] = AlertText.decode("", (byte) 85, 65);
                        encodedStrings[12] = EncodedTextF.decipher("", (byte) 85, 67);
                        encodedStrings[13] = StringDecoderAlpha.decrypt("", (byte) 85, 66);
                        break;
                    case 2:
                        encodedStrings[0] = ReasonMessages.unscramble("", (byte) 85, 68);
                        break;
                    case 4:
                        encodedStrings[0] = CaptionText.decode("", (byte) 85, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // sneakyThrow rethrows the original throwable unchanged; the throw keyword only tells
            // the compiler that this path ends here.
            throw sneakyThrow(throwable);
        }
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Sets both flags together; a later storeAllResolved whose resolver holds the toggle path
     * overwrites enabled again.
     */
    public static void setFlags(boolean enabled, boolean verbose) {
        EntryTable.enabled = enabled;
        EntryTable.verbose = verbose;
    }

    public static boolean isVerbose() {
        return verbose;
    }

    /**
     * Validates the accessor's codec before resolving. A null or empty path list, or a null
     * fallback, throws IllegalArgumentException, and the fallback message has the accessor
     * appended. The chosen value is then stored through storeValue with the caller's label and
     * formatting flag.
     */
    public static void storeResolved(DataAccessor accessor, LabeledValue label, Resolver resolver, boolean formatted) {
        String[] keys = accessor.getCodec().paths();
        if (keys == null) {
            // The index is masked, and for some messages the key is XORed with its mask at the
            // call; each helper receives only the combined values.
            throw new IllegalArgumentException(nullPathsMessage(nullPathsIndex & nullPathsMask, nullPathsKey));
        }
        if (keys.length == 0) {
            throw new IllegalArgumentException(emptyPathsMessage(emptyPathsIndex, emptyPathsKey ^ emptyPathsKeyMask));
        }
        // The fallback serves twice: as the value when no path resolves, and as the type filter in
        // resolveFirst.
        Object valueOrNull = accessor.getFallback();
        if (valueOrNull == null) {
            throw new IllegalArgumentException(nullFallbackMessage(nullFallbackIndex, nullFallbackKey ^ nullFallbackKeyMask) + accessor);
        }
        // The search starts at firstPathIndex, so paths before that index are never consulted.
        storeValue(accessor, label, resolveFirst(keys, valueOrNull, resolver, firstPathIndex), formatted);
    }

    /**
     * Walks keys recursively from index and returns the first non-null resolved value whose class
     * is the fallback's class or a subclass of it; an Iterable fallback accepts any type. Example:
     * keys {x, y}, fallback Integer 5, and the resolver gives "abc" for x and 7 for y. x is
     * rejected as a String and y yields 7; if y were missing too, 5 would come back. Recursion
     * depth grows with the number of keys.
     */
    private static Object resolveFirst(String[] keys, Object fallback, Resolver resolver, int index) {
        if (index < keys.length) {
            Object resolved = resolver.get(keys[index++]);
            // A null fallback accepts any non-null result, and the order of tests keeps getClass
            // from being called on null.
            return resolved != null && (fallback == null || fallback instanceof Iterable || fallback.getClass().isAssignableFrom(resolved.getClass()))
                    ? resolved
                    : resolveFirst(keys, fallback, resolver, index);
        }
        return fallback;
    }

    /**
     * When the resolver holds the toggle path, enabled is reloaded from a second path before any
     * accessor is stored. Accessors are then stored in array order from accessorStart, and the
     * first failing one throws and leaves the rest unstored.
     */
    public static void storeAllResolved(DataAccessor[] accessors, LabeledValue label, Resolver resolver) {
        if (resolver.contains(toggleCheckPath(toggleCheckIndex & toggleCheckMask, toggleCheckKey))) {
            enabled = resolver.getBoolean(toggleReadPath(toggleReadIndex, toggleReadKey));
        }
        DataAccessor[] all = accessors;
        int length = all.length;
        for (int index = accessorStart; index < length; index++) {
            storeResolved(all[index], label, resolver, storeAllFormatted != 0);
        }
    }

    /**
     * Uses the accessor's own key as the label, so the value lands in that key's row.
     */
    public static void store(DataAccessor accessor, Object value) {
        storeValue(accessor, accessor.getKey(), value, storeFormatted != 0);
    }

    public static void put(DataAccessor accessor, LabeledValue label, Object value) {
        storeValue(accessor, label, value, putFormatted != 0);
    }

    /**
     * Ensures the label has a row, rejects a null value, passes the value through the accessor and
     * rejects a null result, then optionally rewrites markers before writing the binding at the
     * accessor's size. The label is allocated before the null check, so a rejected value still
     * leaves its new row in place.
     */
    public static void storeValue(DataAccessor accessor, LabeledValue label, Object value, boolean replaceMarkers) {
        if (label.priority == unassigned) {
            // allocateSlot writes the new row index into label.priority, and the entries lookup
            // below relies on that index.
            allocateSlot(label);
        }
        if (value == null) {
            throw new IllegalArgumentException(nullValueMessage(nullValueIndex & nullValueMask, nullValueKey));
        }
        // The converted value replaces the original, so when passthrough returns a different
        // object, that object is what gets stored.
        Object tmp = accessor.passthrough(accessor, value);
        if (tmp == null) {
            throw new IllegalArgumentException(nullResultMessage(nullResultIndex, nullResultKey ^ nullResultKeyMask));
        }
        value = tmp;
        if (replaceMarkers) {
            // A String is translated directly. A List is copied first so the caller's list is left
            // untouched; its String elements are translated, other elements are kept, and the copy
            // is wrapped by ValueType.wrap. Values of any other type pass through unchanged.
            if (tmp instanceof String) {
                value = ColorCodeTranslator.replaceMarkersM((String) tmp);
            } else if (tmp instanceof List) {
                List<Object> list = new ArrayList<>((List<?>) tmp);
                if (!list.isEmpty()) {
                    list.replaceAll(o -> o instanceof String ? ColorCodeTranslator.replaceMarkersM((String) o) : o);
                }
                value = ValueType.wrap(list);
            }
        }
        FilterBinding[] bindingTable = entries[label.priority];
        int size = accessor.getSize();
        // Row length is the label's value captured at allocation. Example: a row of length 4
        // accepts sizes 0 to 3, and size 4 throws an ArrayIndexOutOfBoundsException whose message
        // names the accessor, the size 4 and the length 4. A negative size passes this test and
        // fails in the array write itself.
        if (size < bindingTable.length) {
            // Storing again at the same size replaces the earlier binding for that slot.
            bindingTable[size] = new FilterBinding(accessor, label, value);
        } else {
            throw new ArrayIndexOutOfBoundsException(storeOverflowPrefix(storePrefixIndex, storePrefixKey ^ storePrefixKeyMask) + accessor
                    + storeOverflowMiddle(storeMiddleIndex, storeMiddleKey ^ storeMiddleKeyMask) + size
                    + storeOverflowSuffix(storeSuffixIndex, storeSuffixKey ^ storeSuffixKeyMask) + bindingTable.length);
        }
    }

    @Nullable
    public static Object load(DataAccessor accessor, LabeledValue key) {
        int tableCapacity = key.priority;
        if (tableCapacity != sentinel) {
            FilterBinding[] bindingTable = entries[tableCapacity];
            int size = accessor.getSize();
            if (size >= bindingTable.length) {
                throw new ArrayIndexOutOfBoundsException(loadOverflowPrefix(loadPrefixIndex, loadPrefixKey) + accessor
                        + loadOverflowMiddle(loadMiddleIndex, loadMiddleKey) + size
                        + loadOverflowSuffix(loadSuffixIndex & loadSuffixMask, loadSuffixKey) + bindingTable.length);
            }
            FilterBinding binding = bindingTable[size];
            if (binding != null) {
                return binding.payload;
            }
        }
        return null;
    }

    /**
     * Builds a nested JSON tree with one top-level object per handler label and one nested object
     * per intermediate segment of the accessor's primary path; the payload goes under the last
     * segment. Nodes are reused through cachedPathNodes, so accessors that share a prefix end up
     * in the same object.
     */
    public static JSONObject toJson(boolean skipTransient) {
        JSONObject root = new JSONObject();
        if (entries != null) {
            Map<String, JSONObject> cachedPathNodes = new HashMap<>();
            for (FilterBinding[] bindings : entries) {
                for (FilterBinding binding : bindings) {
                    if (binding != null) {
                        DataAccessor accessor = binding.owner;
                        // With skipTransient set, meeting a Transient accessor ends the scan of
                        // the current row; later rows are still visited.
                        if (skipTransient && accessor instanceof Transient) {
                            break;
                        }
                        String moduleName = binding.handler.label;
                        // The creating lambda builds the section and attaches it to root in one
                        // step, so each label is attached once and later bindings with the same
                        // label reuse it.
                        JSONObject jsonRef = cachedPathNodes.computeIfAbsent(moduleName, s -> {
                            JSONObject subSection = new JSONObject();
                            root.put(moduleName, subSection);
                            return subSection;
                        });
                        // Only the path at primaryPathIndex decides where the value appears; the
                        // codec's other paths play no part here.
                        String[] structure = accessor.getCodec().paths()[primaryPathIndex].split(pathSeparator(separatorIndex, separatorKey ^ separatorKeyMask));
                        JSONObject subRef = jsonRef;
                        // Segments from segmentStart up to length minus trailingSegments become
                        // nested objects. The cache key prefixes each segment with its depth, so
                        // the same name at depth 0 and at depth 1 gets separate nodes.
                        for (int i = segmentStart; i < structure.length - trailingSegments; i++) {
                            // The lambda can capture only effectively final locals, so the current
                            // index and parent are copied here on each pass.
                            int finalI = i;
                            JSONObject finalJsonRef = subRef;
                            subRef = cachedPathNodes.computeIfAbsent(i + structure[i], s -> {
                                JSONObject subSection = new JSONObject();
                                finalJsonRef.put(structure[finalI], subSection);
                                return subSection;
                            });
                        }
                        // A null payload is written as JSONObject.NULL, so the key still appears
                        // in the output.
                        subRef.put(structure[structure.length - lastSegmentOffset],
                                binding.payload != null ? (Object) binding.payload : JSONObject.NULL);
                    }
                }
            }
        }
        return root;
    }

    /**
     * Synchronized so that two concurrent allocations do not both copy the same old array and lose
     * a row. The first call creates entries with initialSize rows; later calls grow the outer
     * array by growthStep, copy the existing rows, and put the new row at length minus
     * lastSlotOffset. Each new row has key.value slots, and its index is written to key.priority.
     */
    private static synchronized void allocateSlot(LabeledValue key) {
        if (entries != null) {
            FilterBinding[][] magazine = entries;
            FilterBinding[][] reference = new FilterBinding[magazine.length + growthStep][];
            // Rows are copied by reference, so bindings already stored stay reachable through the
            // new outer array.
            System.arraycopy(magazine, copySrcOffset, reference, copyDestOffset, magazine.length);
            int shifts = reference.length - lastSlotOffset;
            key.priority = shifts;
            reference[shifts] = new FilterBinding[key.value];
            // entries is reassigned only after the new row has been filled in.
            entries = reference;
        } else {
            key.priority = firstSlot;
            FilterBinding[][] magazine = new FilterBinding[initialSize][];
            magazine[initialSlot] = new FilterBinding[key.value];
            entries = magazine;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable exception) throws T {
        throw (T) exception;
    }

    // Decrypts and caches an entry of the string table; looked up by name from linkString.
    private static String a(int index, long decryptionSeed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is mixed with two constants to form the DES key. A later call with a different
        // seed for the same index still returns the plaintext cached by the first call.
        long key = decryptionSeed ^ 0x5CL ^ 0x7FBFB572A4B2E5DFL;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory is reported as an unchecked
                // RuntimeException whose text comes from another helper class.
                throw new RuntimeException(ErrorText.decrypt("", (byte) 11, 66));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                int shift = i * 8;
                keyBytes[i] = (byte) (key << shift >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // The text is Base64-decoded first, then decrypted, then read as UTF-8; padding and
            // block-size errors propagate as the checked exceptions declared above.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    // Bootstrap that binds a string call site to the decrypting method.
    private static Object linkString(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up a static method of this class whose descriptor comes from a helper, adapts
            // it to the requested type with asType, and wraps it in a MutableCallSite. A failing
            // lookup or a type mismatch in asType is rethrown with the name and type in the
            // message.
            return new MutableCallSite(lookup.findStatic(EntryTable.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(AlertText.unscramble("", (byte) 113, 68),
                            EntryTable.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkageText.decrypt("", (byte) 113, 66) + name
                    + DetailText.decipher("", (byte) 113, 67) + type.toString(), e);
        }
    }

    /**
     * Holds the once-computed outcome of one linkage: either the value, or the LinkageError it
     * failed with. cells has fifteen fixed slots: slot 1 holds the bootstrap handle, and slots 0
     * and 2 to 14 hold the fourteen message helpers.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(15);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first result stored for an index, and a thread that loses
         * the race gets the winner's cell, so every caller of one index sees the same outcome.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError err) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, err));
            return cells.get(index);
        }

        /**
         * A stored failure is rethrown on every use, so a linkage error repeats rather than being
         * retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap and accepts its result only if it is a CallSite whose target type
         * equals the requested type in args[2]. Otherwise it throws ClassCastException or
         * WrongMethodTypeException, which the catch below wraps in BootstrapMethodError; Errors
         * pass through unwrapped.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result =
                        bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type()
                        .equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap that takes at least two parameters with a Lookup first, then
         * invokes it and passes the result through an identity handle of the class in args[2],
         * which casts the result to that type. Non-Error failures become BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to the matching linkage error. A LinkageError cause is
         * returned as is; IllegalAccessException gives IllegalAccessError, NoSuchMethodException
         * gives NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
         * gives IncompatibleClassChangeError. The new error's cause is the original cause, or the
         * exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(e.
                    getMessage());
            if (e instanceof IllegalAccessException) {
                err = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(e.getMessage());
            }
            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }

    /**
     * Resolves once a static method of this class with the lookupType shape, caches it in cell 1,
     * and serves it as the bootstrap for every message helper. A lookup failure is cached as well
     * and rethrown on each later call.
     */
    private static MethodHandle lookupHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup()
                        .findStatic(EntryTable.class, new String(new byte[] {
                        }, StandardCharsets.UTF_8), lookupType()), (LinkageError)null);
            } catch (ReflectiveOperationException e) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.
                        failure(e));
            } catch (LinkageError e) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) callSiteLinkage.get();
    }

    /**
     * The bootstrap shape returns Object and takes Lookup, String and MethodType, the same
     * parameter list as linkString.
     */
    private static MethodType lookupType() {
        Class<?>[] classes = new Class[] {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        };
        return MethodType.methodType(Object.class, classes);
    }

    /**
     * The String(int, long) type that each helper's call site must have, matching the signature of
     * a.
     */
    private static MethodType stringType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Links its call site once into cell 0 through lookupHandle, then invokes the target with the
     * index and key. invokeExact needs the cast to String and the exact int and long argument
     * types, and any Throwable, checked ones included, is rethrown unchanged through pass.
     */
    private static String nullPathsMessage(int index, long value) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.
                        site(lookupHandle(), MethodHandles.lookup(), new String(new byte[] {
                        }, StandardCharsets.UTF_8), stringType()), (LinkageError)null);
            } catch (LinkageError e) {
                // A failed link is cached, so each later call throws the same error without
                // linking again.
                callSiteLinkage = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            return (String)((CallSite) callSiteLinkage.get()).getTarget().
                    invokeExact(index, value);
        } catch (Throwable t) {
            throw (RuntimeException)((Object) CallSiteLinkage.pass(t));
        }
    }

    /**
     * Same scheme as nullPathsMessage, cached in cell 2; it supplies the text for an empty path
     * list.
     */
    private static String emptyPathsMessage(int index, long value) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.
                        site(lookupHandle(), MethodHandles.lookup(), new String(new byte[] {
                        }, StandardCharsets.UTF_8), stringType()), (LinkageError)null);
            } catch (LinkageError e) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String)((CallSite) callSiteLinkage.get()).getTarget().
                    invokeExact(index, value);
        } catch (Throwable t) {
            throw (RuntimeException)((Object) CallSiteLinkage.pass(t));
        }
    }

    /**
     * Same scheme, using cell 3; storeResolved appends the accessor to the returned text.
     */
    private static String nullFallbackMessage(int index, long value) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(3, CallSiteLinkage.
                        site(lookupHandle(), MethodHandles.lookup(), new String(new byte[] {
                        }, StandardCharsets.UTF_8), stringType()), (LinkageError)null);
            } catch (LinkageError e) {
                callSiteLinkage = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String)((CallSite) callSiteLinkage.get()).getTarget().
                    invokeExact(index, value);
        } catch (Throwable t) {
            throw (RuntimeException)((Object) CallSiteLinkage.pass(t));
        }
    }

    /**
     * Same scheme, using cell 4; the result is the resolver path whose presence decides whether
     * enabled is reloaded.
     */
    private static String toggleCheckPath(int index, long value) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(4);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(4, CallSiteLinkage.
                        site(lookupHandle(), MethodHandles.lookup(), new String(new byte[] {
                        }, StandardCharsets.UTF_8), stringType()), (LinkageError)null);
            } catch (LinkageError e) {
                callSiteLinkage = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String)((CallSite) callSiteLinkage.get()).getTarget().
                    invokeExact(index, value);
        } catch (Throwable t) {
            throw (RuntimeException)((Object) CallSiteLinkage.pass(t));
        }
    }

    /**
     * Same scheme, using cell 5; the result is the resolver path that enabled is read from.
     */
    private static String toggleReadPath(int index, long value) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(5);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(5, CallSiteLinkage.
                        site(lookupHandle(), MethodHandles.lookup(), new String(new byte[] {
                        }, StandardCharsets.UTF_8), stringType()), (LinkageError)null);
            } catch (LinkageError e) {
                callSiteLinkage = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            return (String)((CallSite) callSiteLinkage.get()).getTarget().
                    invokeExact(index, value);
        } catch (Throwable t) {
            throw (RuntimeException)((Object) CallSiteLinkage.pass(t));
        }
    }

    /**
     * Same scheme, using cell 6; toJson passes the result to String.split, so it is treated as a
     * regular expression.
     */
    private static String pathSeparator(int index, long value) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(6);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(6, CallSiteLinkage.
                        site(lookupHandle(), MethodHandles.lookup(), new String(new byte[] {
                        }, StandardCharsets.UTF_8), stringType()), (LinkageError)null);
            } catch (LinkageError e) {
                callSiteLinkage = CallSiteLinkage.keep(6, null, e);
            }
        }
        try {
            return (String)((CallSite) callSiteLinkage.get()).getTarget().
                    invokeExact(index, value);
        } catch (Throwable t) {
            throw (RuntimeException)((Object) CallSiteLinkage.pass(t));
        }
    }

    /**
     * Same scheme, using cell 7, for the null-value rejection in storeValue.
     */
    private static String nullValueMessage(int index, long value) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(7);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(7, CallSiteLinkage.
                        site(lookupHandle(), MethodHandles.lookup(), new String(new byte[] {
                        }, StandardCharsets.UTF_8), stringType()), (LinkageError)null);
            } catch (LinkageError e) {
                callSiteLinkage = CallSiteLinkage.keep(7, null, e);
            }
        }
        try {
            return (String)((CallSite) callSiteLinkage.get()).getTarget().
                    invokeExact(index, value);
        } catch (Throwable t) {
            throw (RuntimeException)((Object) CallSiteLinkage.pass(t));
        }
    }

    /**
     * Same scheme, using cell 8, for a null result from the accessor's passthrough.
     */
    private static String nullResultMessage(int index, long value) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(8);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(8, CallSiteLinkage.
                        site(lookupHandle(), MethodHandles.lookup(), new String(new byte[] {
                        }, StandardCharsets.UTF_8), stringType()), (LinkageError)null);
            } catch (LinkageError e) {
                callSiteLinkage = CallSiteLinkage.keep(8, null, e);
            }
        }
        try {
            return (String)((CallSite) callSiteLinkage.get()).getTarget().
                    invokeExact(index, value);
        } catch (Throwable t) {
            throw (RuntimeException)((Object) CallSiteLinkage.pass(t));
        }
    }

    /**
     * Same scheme, using cell 9; this is the first of three fragments that storeValue joins around
     * the accessor, the size and the row length.
     */
    private static String storeOverflowPrefix(int index, long value) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(9);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(9, CallSiteLinkage.
                        site(lookupHandle(), MethodHandles.lookup(), new String(new byte[] {
                        }, StandardCharsets.UTF_8), stringType()), (LinkageError)null);
            } catch (LinkageError e) {
                callSiteLinkage = CallSiteLinkage.keep(9, null, e);
            }
        }
        try {
            return (String)((CallSite) callSiteLinkage.get()).getTarget().
                    invokeExact(index, value);
        } catch (Throwable t) {
            throw (RuntimeException)((Object) CallSiteLinkage.pass(t));
        }
    }

    /**
     * Same scheme, using cell 10, for the fragment placed between the accessor and the size.
     */
    private static String storeOverflowMiddle(int index, long value) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(10);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(10, CallSiteLinkage.
                        site(lookupHandle(), MethodHandles.lookup(), new String(new byte[] {
                        }, StandardCharsets.UTF_8), stringType()), (LinkageError)null);
            } catch (LinkageError e) {
                callSiteLinkage = CallSiteLinkage.keep(10, null, e);
            }
        }
        try {
            return (String)((CallSite) callSiteLinkage.get()).getTarget().
                    invokeExact(index, value);
        } catch (Throwable t) {
            throw (RuntimeException)((Object) CallSiteLinkage.pass(t));
        }
    }

    /**
     * Same scheme, using cell 11, for the fragment placed before the row length.
     */
    private static String storeOverflowSuffix(int index, long value) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(11);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(11, CallSiteLinkage.
                        site(lookupHandle(), MethodHandles.lookup(), new String(new byte[] {
                        }, StandardCharsets.UTF_8), stringType()), (LinkageError)null);
            } catch (LinkageError e) {
                callSiteLinkage = CallSiteLinkage.keep(11, null, e);
            }
        }
        try {
            return (String)((CallSite) callSiteLinkage.get()).getTarget().
                    invokeExact(index, value);
        } catch (Throwable t) {
            throw (RuntimeException)((Object) CallSiteLinkage.pass(t));
        }
    }

    /**
     * Same scheme, using cell 12; this starts the out-of-range message in load.
     */
    private static String loadOverflowPrefix(int index, long value) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(12);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(12, CallSiteLinkage.
                        site(lookupHandle(), MethodHandles.lookup(), new String(new byte[] {
                        }, StandardCharsets.UTF_8), stringType()), (LinkageError)null);
            } catch (LinkageError e) {
                callSiteLinkage = CallSiteLinkage.keep(12, null, e);
            }
        }
        try {
            return (String)((CallSite) callSiteLinkage.get()).getTarget().
                    invokeExact(index, value);
        } catch (Throwable t) {
            throw (RuntimeException)((Object) CallSiteLinkage.pass(t));
        }
    }

    /**
     * Same scheme, using cell 13, for load's fragment placed between the accessor and the size.
     */
    private static String loadOverflowMiddle(int index, long value) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(13);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(13, CallSiteLinkage.
                        site(lookupHandle(), MethodHandles.lookup(), new String(new byte[] {
                        }, StandardCharsets.UTF_8), stringType()), (LinkageError)null);
            } catch (LinkageError e) {
                callSiteLinkage = CallSiteLinkage.keep(13, null, e);
            }
        }
        try {
            return (String)((CallSite) callSiteLinkage.get()).getTarget().
                    invokeExact(index, value);
        } catch (Throwable t) {
            throw (RuntimeException)((Object) CallSiteLinkage.pass(t));
        }
    }

    /**
     * Same scheme, using cell 14, the last slot of cells, for load's fragment placed before the
     * row length.
     */
    private static String loadOverflowSuffix(int index, long value) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(14);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(14, CallSiteLinkage.
                        site(lookupHandle(), MethodHandles.lookup(), new String(new byte[] {
                        }, StandardCharsets.UTF_8), stringType()), (LinkageError)null);
            } catch (LinkageError e) {
                callSiteLinkage = CallSiteLinkage.keep(14, null, e);
            }
        }
        try {
            return (String)((CallSite) callSiteLinkage.get()).getTarget().
                    invokeExact(index, value);
        } catch (Throwable t) {
            throw (RuntimeException)((Object) CallSiteLinkage.pass(t));
        }
    }
}
