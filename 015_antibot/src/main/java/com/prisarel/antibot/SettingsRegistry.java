/*
 * Keeps setting values in a static table of Envelope rows. A row is picked by ScoredLabel.score
 * and a column by ConfigReader.getSize(). putResolved picks a value from a FileCache by trying
 * candidate paths, or falls back to the reader's default. store may translate alt color codes,
 * then writes an Envelope, creating the label's row when its score equals growFlag. get reads a
 * value back, and toJson rebuilds nested JSON grouped by label and path segment. Error texts and
 * the path separator come from per-index strings, decrypted lazily through memoized call sites
 * over encodedStrings, which the static initializer fills.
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

import lombok.Getter;

public abstract class SettingsRegistry {

    /**
     * Written only by setEnabled, which also forwards the same value to LocalItemLookup.
     */
    @Getter private static boolean enabled;

    /**
     * Uses the reader's own key as the label, and takes the replace flag from whether
     * replaceOnSetA is nonzero.
     */
    public static void put(ConfigReader configReader, Object value) {
        store(configReader, configReader.getKey(), value, replaceOnSetA != 0);
    }

    /**
     * Checks run in a fixed order: null paths, then empty paths, then a null fallback; each throws
     * IllegalArgumentException. Only the third message appends the reader's string form.
     * Resolution then starts at index zeroFlag.
     */
    public static void putResolved(ConfigReader configReader, ScoredLabel scoredLabel, FileCache filesContainer, boolean alt) {
        String[] keys = configReader.getKeyFactory().getPaths();
        if (keys == null) {
            throw new IllegalArgumentException(callSite0(bitFlagC, cipherSeedI ^ cipherMaskHigh));
        } else if (keys.length == 0) {
            throw new IllegalArgumentException(callSite1(bigTableSize, cipherSeedE ^ cipherMaskThree));
        }
        Object def = configReader.getFallback();
        if (def == null) {
            throw new IllegalArgumentException(callSite2(bitFlagA & bitFlagB, cipherSeedG) + configReader);
        }
        store(configReader, scoredLabel, resolve(keys, def, filesContainer, zeroFlag), alt);
    }

    /**
     * Recursive scan over keys from index onward; depth grows by one per key tried. Returns the
     * first non-null cached value that fits: any value if def is null or Iterable, otherwise one
     * whose class can be assigned to def's class. Example: keys {k1, k2}, def Integer 5, k1 holds
     * a String, k2 holds Integer 7; k1 is rejected and 7 is returned. If nothing fits, def is
     * returned.
     */
    private static Object resolve(String[] keys, Object def, FileCache filesContainer, int index) {
        if (index < keys.length) {
            Object res = filesContainer.get(keys[index++]);
            if (res != null && (def == null || def instanceof Iterable || def.getClass().isAssignableFrom(res.getClass()))) {
                return res;
            } else {
                return resolve(keys, def, filesContainer, index);
            }
        }
        return def;
    }

    /**
     * Each reader is resolved against the same label and cache, with the flag taken from
     * applyAllFlag. An exception from one reader stops the loop, and entries already stored stay
     * in place.
     */
    public static void putAll(ConfigReader[] configReaders, ScoredLabel scoredLabel, FileCache filesContainer) {
        for (ConfigReader configReader : configReaders) {
            putResolved(configReader, scoredLabel, filesContainer, applyAllFlag != 0);
        }
    }

    /**
     * The lookup component is updated before the local flag, so the two stay in step unless that
     * call throws.
     */
    public static void setEnabled(boolean enabled) {
        LocalItemLookup.setEnabled(enabled);
        SettingsRegistry.enabled = enabled;
    }

    /**
     * Returns null when the label's score equals nullBindingIndex or when the slot is empty. A
     * size past the row's end throws with a formatted message naming the reader, the size and the
     * row length. A negative size fails in the array access itself.
     */
    @Nullable
    public static Object get(ConfigReader configReader, ScoredLabel scoredLabel) {
        int row = scoredLabel.score;
        if (row == nullBindingIndex) {
            return null;
        }
        Envelope[] envelopes = nodeTable[row];
        int size = configReader.getSize();
        if (size < envelopes.length) {
            Envelope valueWrapper = envelopes[size];
            return valueWrapper != null ? valueWrapper.payload : null;
        }
        throw new ArrayIndexOutOfBoundsException(String.format(callSite3(maskBits & maskFull, cipherSeedA), configReader, size, envelopes.length));
    }

    /**
     * Same as the four-argument store, with the flag taken from replaceOnSetB.
     */
    public static void store(ConfigReader configReader, ScoredLabel scoredLabel, Object value) {
        store(configReader, scoredLabel, value, replaceOnSetB != 0);
    }

    public static void store(ConfigReader configReader, ScoredLabel scoredLabel, Object value, boolean alt) {
        // Allocates the label's row before anything is validated, so a call that then fails on a
        // null value still leaves the row created.
        if (scoredLabel.score == growFlag) {
            growTable(scoredLabel);
        }
        if (value == null) {
            throw new IllegalArgumentException(callSite4(negativeOne, cipherSeedC ^ cipherSeedB));
        }
        // passThrough converts the raw value. A null from it is rejected just like a null input.
        Object defaultValue = configReader.passThrough(configReader, value);
        if (defaultValue == null) {
            throw new IllegalArgumentException(callSite5(maxLength, cipherSeedD ^ cipherSeedH));
        }
        // With alt set, Strings and String elements of Lists get translated. Any other type passes
        // through unchanged.
        if (alt) {
            if (defaultValue instanceof String) {
                defaultValue = TextFormatter.translateAltColorCodes((String) defaultValue);
            } else if (defaultValue instanceof List) {
                // Works on a copy, so the caller's list is never changed by replaceAll.
                List<Object> copy = new ArrayList<>((List<?>) defaultValue);
                if (!copy.isEmpty()) {
                    copy.replaceAll(next -> next instanceof String ? TextFormatter.translateAltColorCodes((String) next) : next);
                }
                // The translated list is stored through ReadOnlyList.copyOf rather than as the
                // mutable copy.
                defaultValue = ReadOnlyList.copyOf(copy);
            }
        }
        // Read after the possible growTable call, so the score now points at an allocated row.
        Envelope[] envelopes = nodeTable[scoredLabel.score];
        int size = configReader.getSize();
        if (size < envelopes.length) {
            // Overwrites any envelope already in that column, so a later store for the same reader
            // replaces the earlier one.
            envelopes[size] = new Envelope(configReader, scoredLabel, defaultValue);
        } else {
            throw new ArrayIndexOutOfBoundsException(String.format(callSite6(keyIndex, cipherSeedF ^ cipherMaskTwo), configReader, size, envelopes.length));
        }
    }

    /**
     * Rows are indexed by ScoredLabel.score, and each row's length is the label's priority when it
     * was created. Stays null until the first growTable call, which is why get and toJson must
     * cope with that.
     */
    static Envelope[][] nodeTable;

    /**
     * Synchronized so that two threads adding labels cannot both copy the old table and lose a
     * row. Each later call copies every existing row reference into an array growCount longer, so
     * adding a label costs time linear in the row count. The new row sits tableTrim from the end.
     * The first call builds an array of initialRows rows instead.
     */
    private static synchronized void growTable(ScoredLabel scoredLabel) {
        if (nodeTable != null) {
            Envelope[][] newNodeTable = new Envelope[nodeTable.length + growCount][];
            System.arraycopy(nodeTable, srcStart, newNodeTable, copyOffset, nodeTable.length);
            int newScore = newNodeTable.length - tableTrim;
            scoredLabel.score = newScore;
            newNodeTable[newScore] = new Envelope[scoredLabel.priority];
            nodeTable = newNodeTable;
        } else {
            scoredLabel.score = defaultTableIndex;
            Envelope[][] bucket = new Envelope[initialRows][];
            bucket[zeroIndex] = new Envelope[scoredLabel.priority];
            nodeTable = bucket;
        }
    }

    /**
     * Score value that get treats as "no row", answering null.
     */
    private static int nullBindingIndex;

    private static long keyHashSeed;

    /**
     * Length of encodedStrings, set in the static block.
     */
    private static int encodedCount;

    /**
     * Cache of decrypted texts, one slot per index, filled on first use by the decrypt method.
     */
    private static String[] decodedStrings;

    /**
     * Base64 ciphertexts, filled by initStrings and read by index when a decrypted slot is still
     * empty.
     */
    private static String[] encodedStrings;

    // Decrypts and caches one string; looked up by its name "a" in createCallSite.
    private static String a(int arrayIndex, long secretKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The per-call key is mixed from the argument and fixed constants. It matters only on a
        // cache miss.
        long initialKey = secretKey ^ 0x2aL ^ 0xe3f76e2f180d4030L;
        // Decrypts at most once per index in the usual case. Without locking, two threads may both
        // decrypt the same index and store equal results.
        if (decodedStrings[arrayIndex] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderP.decodeA("", (byte) 87, 65));
            }
            // The 8 key bytes are the long's bytes, most significant first.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (initialKey >>> 56);

            // Each pass shifts the wanted byte to the top and then shifts it down without sign.
            // For example, index 3 takes bits 39 to 32 of the key.
            for (int index = 1; index < 8; ++index) {
                keyBytes[index] = (byte) (initialKey << index * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE. DESKeySpec reads the first eight bytes of keyBytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the result as UTF-8 before
            // caching it.
            decodedStrings[arrayIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[arrayIndex])), StandardCharsets.UTF_8);
        }
        return decodedStrings[arrayIndex];
    }

    /**
     * Constants built from shifts, rotations and reversals at class load. They supply the flags,
     * indices, growth amounts and per-message key arguments read by the methods above, so changing
     * any of them changes which branch, slot or string those methods use.
     */
    private static int maskBits = 0 >>> 128 | 0 << -128;
    private static int maskFull = (-1 >>> 224 | -1 << ~224 + 1) & ~0;
    private static long cipherSeedA = Long.reverse(546782631339653621L);
    private static int errorArgCount = (768 >>> 72 | 768 << -72) & ~0;
    private static int errorIndexA = Integer.reverse(0);
    private static int nullSentinel = Integer.reverse(Integer.MIN_VALUE);
    private static int oneSlot = 2 >>> 160 | 2 << ~160 + 1;
    private static int growFlag = Integer.reverse(-1);
    private static int negativeOne = 8 >>> 163 | 8 << -163;
    private static long cipherSeedC = Long.reverse(6023159778222176757L);
    private static long cipherSeedB = Long.reverse(6052837899185946624L);
    private static int maxLength = (262144 >>> 49 | 262144 << ~49 + 1) & ~0;
    private static long cipherSeedD = Long.reverse(6023159778222176757L);
    private static long cipherSeedH = Long.reverse(6052837899185946624L);
    private static int keyIndex = 48 >>> 68 | 48 << -68;
    private static long cipherSeedF = Long.reverse(6023159778222176757L);
    private static long cipherMaskTwo = Long.reverse(6052837899185946624L);
    private static int bufferSize = (6144 >>> 139 | 6144 << -139) & ~0;
    private static int zeroSlot = Integer.reverse(0);
    private static int extraSlot = 64 >>> 6 | 64 << ~6 + 1;
    private static int tableSlot = 256 >>> 39 | 256 << -39;
    private static int replaceOnSetB = (8 >>> 227 | 8 << -227) & ~0;
    private static int replaceOnSetA = (Integer.MIN_VALUE >>> 127 | Integer.MIN_VALUE << ~127 + 1) & ~0;
    private static int bitFlagC = Integer.reverse(536870912);
    private static long cipherSeedI = Long.reverse(6023159778222176757L);
    private static long cipherMaskHigh = Long.reverse(6052837899185946624L);
    private static int bigTableSize = 1310720 >>> 242 | 1310720 << ~242 + 1;
    private static long cipherSeedE = Long.reverse(6023159778222176757L);
    private static long cipherMaskThree = Long.reverse(6052837899185946624L);
    private static int bitFlagA = Integer.reverse(1610612736);
    private static int bitFlagB = Integer.reverse(-1);
    private static long cipherSeedG = Long.reverse(546782631339653621L);
    private static int zeroFlag = Integer.reverse(0);
    private static int startZero = 0 >>> 43 | 0 << ~43 + 1;
    private static int applyAllFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int growCount = (2097152 >>> 149 | 2097152 << ~149 + 1) & ~0;
    private static int srcStart = Integer.reverse(0);
    private static int copyOffset = 0 >>> 179 | 0 << ~179 + 1;
    private static int tableTrim = (1048576 >>> 180 | 1048576 << ~180 + 1) & ~0;
    private static int defaultTableIndex = Integer.reverse(0);
    private static int initialRows = Integer.reverse(Integer.MIN_VALUE);
    private static int zeroIndex = (0 >>> 226 | 0 << ~226 + 1) & ~0;
    private static int rowStart = (0 >>> 247 | 0 << -247) & ~0;
    private static int startIndex = 0 >>> 200 | 0 << -200;
    private static int pathIndex = (0 >>> 186 | 0 << -186) & ~0;
    private static int separatorIndex = Integer.reverse(-536870912);
    private static long cipherMaskLow = Long.reverse(546782631339653621L);
    private static int segmentStart = Integer.reverse(0);
    private static int trailingSkip = (67108864 >>> 250 | 67108864 << ~250 + 1) & ~0;
    private static int tailOffset = Integer.reverse(Integer.MIN_VALUE);
    private static int tableCapacity = 268435456 >>> 89 | 268435456 << ~89 + 1;

    static {
        // Static initializers run in textual order, so tableCapacity is already set here. If this
        // block moved above the field list, the arrays would be sized from unset zero values.
        nullBindingIndex = Integer.reverse(-1);
        encodedCount = 67108864 >>> 215 | 67108864 << -215;
        decodedStrings = new String[tableCapacity];
        encodedStrings = new String[encodedCount];
        // Must run after both arrays exist, because it writes straight into encodedStrings.
        initStrings();
    }

    /**
     * Returns an empty object when no row was ever created. Otherwise each envelope becomes a leaf
     * under a top-level object named by its label, nested through the segments of the reader's
     * path at pathIndex. One map caches both label objects and intermediate sections, so each
     * section is created and attached to its parent only once.
     */
    public static JSONObject toJson(boolean excludeAntibotDB) {
        JSONObject jsonObject = new JSONObject();
        if (nodeTable == null) {
            return jsonObject;
        }
        Map<String, JSONObject> cache = new HashMap<>();

        for (Envelope[] wrappers : nodeTable) {
            for (Envelope wrapper : wrappers) {
                if (wrapper != null) {

                    ConfigReader configReader = wrapper.header;
                    // break ends the scan of the current row, so envelopes after a DatabaseAccess
                    // reader in that row are skipped as well.
                    if (excludeAntibotDB && configReader instanceof DatabaseAccess) {
                        break;
                    }

                    String label = wrapper.metadata.label;
                    JSONObject parent = cache.computeIfAbsent(label, s -> {
                        JSONObject jo = new JSONObject();
                        jsonObject.put(label, jo);
                        return jo;
                    });

                    // The separator passed to split is itself a decrypted string, so it is treated
                    // as a regular expression.
                    String[] path = configReader.getKeyFactory().getPaths()[pathIndex].split(callSite7(separatorIndex, cipherMaskLow));
                    // Intermediate sections are cached by depth plus segment name.
                    for (int i = segmentStart; i < path.length - trailingSkip; i++) {
                        final int key = i;
                        final JSONObject current = parent;
                        parent = cache.computeIfAbsent(i + path[i], s -> {
                            JSONObject jo = new JSONObject();
                            current.put(path[key], jo);
                            return jo;
                        });
                    }

                    // A null payload is written as JSONObject.NULL instead of a Java null.
                    parent.put(path[path.length - tailOffset], wrapper.payload != null ?
                            wrapper.payload : JSONObject.NULL);
                }
            }
        }

        return jsonObject;
    }

    /**
     * Builds the key from keyHashSeed the same way the decrypt method does, then fills
     * encodedStrings. Because rounds is 1, only case 0 runs, and it writes slots 0 through 7. Any
     * failure is rethrown unchecked, and during static init it surfaces as an
     * ExceptionInInitializerError.
     */
    private static void initStrings() {
        try {
            keyHashSeed = -5792092565353174582L;
            long keyForDecoding = keyHashSeed ^ 0xe3f76e2f180d4030L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyForDecoding >>> 56);

            for (int index = 1; index < 8; ++index) {
                keyBytes[index] = (byte) (keyForDecoding << index * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int rounds = 1;
            for (int encodedIndex = 0; encodedIndex < rounds; ++encodedIndex) {
                switch (encodedIndex) {
                    case 0:
                        encodedStrings[0] =
                                KeyStrings.decodeA("", (byte) 86, 65);
                        encodedStrings[1] =
                                StringDecoderL.decodeE("", (byte) 86, 69);
                        encodedStrings[2] =
                                DescriptorStrings.decodeE("", (byte) 86, 69);
                        encodedStrings[3] =
                                StringDecoderG.decodeB("", (byte) 86, 66);
                        encodedStrings[4] =
                                StringDecoderC.decodeD("", (byte) 86, 68);
                        encodedStrings[5] =
                                StringDecoderNine.decodeD("", (byte) 86, 68);
                        encodedStrings[6] =
                                StringDecoderC2.decodeA("", (byte) 86, 65);
                        encodedStrings[7] =
                                StringDecoderL.decodeA("", (byte) 86, 65);
                        break;
                    case 1:
                        encodedStrings[0] =
                                StringCipherH.decodeD("", (byte) 86, 68);
                        encodedStrings[1] =
                                StringDecoderG.decodeB("", (byte) 86, 66);
                        encodedStrings[2] =
                                StringDecoderC2.decodeE("", (byte) 86, 69);
                        encodedStrings[3] =
                                CipherStringHelper.decodeF("", (byte) 86, 70);
                        encodedStrings[4] =
                                StringDecoderP.decodeF("", (byte) 86, 70);
                        encodedStrings[5] =
                                StringDecoderB2.decodeF("", (byte) 86, 70);
                        encodedStrings[6] =
                                StringCipherH.decodeC("", (byte) 86, 67);
                        encodedStrings[7] =
                                StringDecoderP.decodeA("", (byte) 86, 65);
                        break;
                    case 2:
                        encodedStrings[0] =
                                StringDecoderG.decodeB("", (byte) 86, 66);
                        break;
                    case 4:
                        encodedStrings[0] =
                                StringDecoderC.decodeB("", (byte) 86, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * Erasure makes the cast unchecked, so the original throwable is thrown unchanged even when it
     * is checked. The return type lets callers write throw rethrow(x).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Memoizes one linkage result per cell: either a value or the LinkageError raised while
     * linking. Cell 1 holds the bootstrap handle; cells 0 and 2 to 8 hold one call site each.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(9);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;

            this.error = error;

        }

        /**
         * compareAndSet means the first result stored wins. A caller that loses the race gets the
         * winner's entry, not its own.
         */
        static CallSiteLinkage cache(int cellIndex, Object value, LinkageError linkageError) {
            cells.compareAndSet(cellIndex, null, new CallSiteLinkage(value, linkageError));
            return cells.get(cellIndex);
        }

        /**
         * A cached error is thrown again on every call, so a failed link fails the same way each
         * later time without retrying.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type). It accepts the result only if it is a
         * CallSite whose target type equals the requested type in args[2], which is what makes the
         * later invokeExact calls match. Errors propagate as they are, and other throwables are
         * wrapped in BootstrapMethodError.
         */
        static Object link(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires at least two bootstrap parameters, the first being Lookup. The identity handle
         * over args[2] casts the bootstrap result to that class.
         */
        static Object constantValue(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) !=
                                MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps reflective failures to the matching LinkageError. A cause that is already a
         * LinkageError is returned as it is, and the new error keeps the cause, or the exception
         * itself when there is none.
         */
        static LinkageError toError(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        @SuppressWarnings({ "rawtypes", "unchecked" })
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    /**
     * Finds the static decrypt method, adapts it to the requested type with asType, and wraps it
     * in a MutableCallSite. Any failure becomes a RuntimeException whose message includes the
     * requested name and type.
     */
    private static Object createCallSite(MethodHandles.Lookup caller, String lookupMethodName, MethodType methodType) {
        try {
            MethodHandle lookupMethod = caller.findStatic(
                    SettingsRegistry.class,
                    new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            StringDecoderA.decodeE("", (byte) 110, 69),
                            SettingsRegistry.class.getClassLoader()));
            return new MutableCallSite(lookupMethod.asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(CipherStringHelper.decodeE("", (byte) 110, 69) +
                    lookupMethodName +
                    StringDecoderD.decodeA("", (byte) 110, 65) +
                    methodType.toString(), e);
        }
    }

    /**
     * Memoized in cell 1, so the reflective lookup happens once. Later calls reuse either the
     * handle or the stored error.
     */
    private static MethodHandle bootstrapHandle() {
        final int cell = 1;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(cell);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.cache(
                        cell,
                        MethodHandles.lookup().findStatic(SettingsRegistry.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.cache(cell, null, CallSiteLinkage.toError(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.cache(cell, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Matches createCallSite's (Lookup, String, MethodType) parameters.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class,
                new Class<?>[] {
                        MethodHandles.Lookup.class, String.class, MethodType.class
                });
    }

    /**
     * Matches the decrypt method's (int, long) parameters and String result, so invokeExact on the
     * linked target type-checks.
     */
    private static MethodType callSiteType() {
        return MethodType.methodType(String.class,
                new Class<?>[] {
                        int.class, long.class
                });
    }

    /**
     * Links on first use and caches the result in cell 0; later calls only invoke. Produces the
     * message for a null path array in putResolved.
     */
    private static String callSite0(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.cache(0, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.cache(0, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite) linked.get();
            return (String) callSite.getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Cell 2; produces the message for an empty path array in putResolved.
     */
    private static String callSite1(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.cache(2, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.cache(2, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite) linked.get();
            return (String) callSite.getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Cell 3; produces the prefix of the null-fallback message in putResolved.
     */
    private static String callSite2(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.cache(3, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.cache(3, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite) linked.get();
            return (String) callSite.getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Cell 4; produces the format string used when get is given a column past the row's end.
     */
    private static String callSite3(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.cache(4, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.cache(4, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite) linked.get();
            return (String) callSite.getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Cell 5; produces the message for a null value passed to store.
     */
    private static String callSite4(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.cache(5, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.cache(5, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite) linked.get();
            return (String) callSite.getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Cell 6; produces the message for a null result from passThrough in store.
     */
    private static String callSite5(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.cache(6, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.cache(6, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite) linked.get();
            return (String) callSite.getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Cell 7; produces the format string used when store is given a column past the row's end.
     */
    private static String callSite6(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.cache(7, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.cache(7, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite) linked.get();
            return (String) callSite.getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    /**
     * Cell 8; produces the separator toJson uses to split each reader's first path.
     */
    private static String callSite7(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.cache(8, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.cache(8, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite) linked.get();
            return (String) callSite.getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

}
