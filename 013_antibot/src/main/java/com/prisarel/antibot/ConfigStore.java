/*
 * Keeps configuration values in a static two-level table: each Entry gets its own row the first
 * time a value is written for it, and each ValueReader's index picks the column inside that row.
 * putAll and putPath look a value up in a ConfigFileReader by trying the reader's paths in order
 * and falling back to its default. putValue then converts strings and lists and stores the result
 * as a HandlerContext. findValue reads a value back, and toJson rebuilds a nested JSON view
 * grouped by source label. Message texts and lookup keys come from call sites that are linked on
 * first use and cached in Linkage cells, and they need the string tables that the static
 * initializer fills.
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
 * All state is static, so every caller in the process shares one table and one pair of flags.
 */
public abstract class ConfigStore {

    /**
     * Row number is Entry.index and column number is ValueReader.getIndex(); a row's length is
     * fixed by Entry.value when the row is created, and an empty cell holds null.
     */
    static HandlerContext[][] entries;
    /**
     * Read through isEnabled; putAll replaces it when the configuration file contains the checked
     * key.
     */
    private static boolean enabled;
    private static boolean secondFlag;

    /**
     * Sets both flags directly; a later putAll may still overwrite enabled from the file.
     */
    public static void setFlags(boolean enabled, boolean secondFlag) {
        ConfigStore.enabled = enabled;
        ConfigStore.secondFlag = secondFlag;
    }
    
    /**
     * Stores under the reader's own Entry and always applies the string and list conversion.
     */
    public static void put(ValueReader plugin, Object payload) {
        putValue(plugin, plugin.getKey(), payload, true);
    }
    
    /**
     * Same as put, but the caller chooses which Entry row receives the value.
     */
    public static void putEntry(ValueReader plugin, Entry sourceProvider, Object payload) {
        putValue(plugin, sourceProvider, payload, true);
    }
    
    /**
     * An index of -1 marks an Entry that has no row yet, so a row is added before the write. A
     * null payload, or a payload that orDefault turns into null, is rejected with
     * IllegalArgumentException before anything is stored.
     */
    public static void putValue(ValueReader valuePlugin, Entry entry, Object payload, boolean fallbackDefault) {
        if (entry.index == -1) {
            growEntries(entry);
        }

        if (payload == null) {
            throw new IllegalArgumentException(nullPayloadMessage(nullPayloadSlot, nullPayloadSeed ^ nullPayloadSeedMask));
        } else {
            // The reader may swap the raw payload for another value, for example its default; the
            // null check after this guards that result as well.
            payload = valuePlugin.orDefault(valuePlugin, payload);
            if (payload == null) {
                throw new IllegalArgumentException(nullResolvedMessage(nullResolvedSlot, nullResolvedSeed ^ nullResolvedSeedMask));
            }

            // Only when fallbackDefault is true are strings run through translateLegacyCodes; a
            // List is copied first, so the caller's list is never changed, and it is then wrapped
            // by ListOptions.wrap.
            if (fallbackDefault) {
                if (payload instanceof String) {
                    payload = StringFormatter.translateLegacyCodes((String) payload);
                } else if (payload instanceof List) {
                    List<Object> list = new ArrayList<>((List<Object>) payload);
                    if (!list.isEmpty()) {
                        // Only String elements are converted; other elements keep their position
                        // and identity.
                        list.replaceAll(o -> {
                            if (o instanceof String) {
                                o = StringFormatter.translateLegacyCodes((String) o);
                            }

                            return o;
                        });
                    }

                    payload = ListOptions.wrap(list);
                }
            }

            // The row must already exist here, because the growEntries call above has given the
            // Entry an index.
            HandlerContext[] slots = entries[entry.index];
            int index = valuePlugin.getIndex();
            // A column beyond the row length fixed by Entry.value raises
            // ArrayIndexOutOfBoundsException, with a message naming the reader, the index and the
            // row length; writing again to the same column replaces the earlier HandlerContext.
            if (index < slots.length) {
                slots[index] = new HandlerContext(valuePlugin, entry, payload);
            } else {
                throw new ArrayIndexOutOfBoundsException(writePrefix(writePrefixSlot & writePrefixSlotMask, writePrefixSeed) + valuePlugin + writeIndexLabel(writeIndexLabelSlot & writeIndexLabelSlotMask, writeIndexLabelSeed) + index + writeLengthLabel(writeLengthLabelSlot, writeLengthLabelSeed ^ writeLengthLabelSeedMask) + slots.length);
            }

        }
    }

    /**
     * Adds one row at the end by copying the outer array; the existing rows are shared, not
     * copied. For example, with two rows present, the Entry receives index 2 and a new row of
     * length entry.value. The method is synchronized, so two callers growing at the same moment
     * each get a different row.
     */
    private static synchronized void growEntries(Entry entry) {
        if (entries != null) {
            HandlerContext[][] iArr = entries;
            HandlerContext[][] entries2 = new HandlerContext[iArr.length + 1][];
            System.arraycopy(iArr, 0, entries2, 0, iArr.length);
            int newIndex = entries2.length - 1;
            entry.index = newIndex;
            entries2[newIndex] = new HandlerContext[entry.value];
            // The larger array is published only after the new row is filled in, so a reader never
            // sees a row that is still null at the new index.
            entries = entries2;
        } else {
            // First registration ever: the table starts with a single row at index 0.
            entry.index = 0;
            entries = new HandlerContext[1][];
            entries[0] = new HandlerContext[entry.value];
        }
    }

    @Nullable
    public static Object findValue(ValueReader querent, Entry entry) {
        var index = entry.index;
        if (index != -1) {
            HandlerContext[] slots = entries[index];
            index = querent.getIndex();
            if (index < slots.length) {
                HandlerContext entry2 = slots[index];
                // A stored HandlerContext always has a non-null payload, because putValue rejects
                // null, so null here means the cell is empty.
                return entry2 != null ? entry2.payload : null;
            } else {
                throw new ArrayIndexOutOfBoundsException(readPrefix(readPrefixSlot, readPrefixSeed ^ readPrefixSeedMask) + querent + readIndexLabel(readIndexLabelSlot & readIndexLabelSlotMask, readIndexLabelSeed) + index + readLengthLabel(readLengthLabelSlot, readLengthLabelSeed) + slots.length);
            }
        } else {
            return null;
        }
    }

    /**
     * Walks the candidate paths starting at i and returns the first file value that is non-null
     * and whose class is the default's class or a subclass of it; any non-null value is accepted
     * when the default is null or Iterable. Example: with default Integer 5 and paths [p0, p1], a
     * String at p0 is skipped, and an Integer 7 at p1 gives 7; if no path matches, 5 is returned.
     */
    private static Object resolvePath(String[] path, Object value, ConfigFileReader fileReader, int i) {
        if (i < path.length) {
            Object newValue = fileReader.get(path[i++]);
            // The i++ inside the argument moves the recursion on to the next path whether or not
            // this one matched.
            return newValue != null && (value == null || value instanceof Iterable || value.getClass().isAssignableFrom(newValue.getClass())) ? newValue : resolvePath(path, value, fileReader, i);
        } else {
            return value;
        }
    }
    
    /**
     * The file's enabled setting, when present, is applied before the readers are stored, and then
     * each reader is passed in array order to putPath with conversion turned on.
     */
    public static void putAll(ValueReader[] plugins, Entry entry, ConfigFileReader fileReader) {
        if (fileReader.contains(enabledCheckKey(enabledCheckSlot, enabledCheckSeed))) {
            enabled = fileReader.getBoolean(enabledValueKey(enabledValueSlot, enabledValueSeed ^ enabledValueSeedMask));
        }

        ValueReader[] readers = plugins;
        int count = plugins.length;

        for (int i = 0; i < count; ++i) {
            ValueReader plugin = readers[i];
            putPath(plugin, entry, fileReader, true);
        }

    }

    /**
     * Checks the reader's path list and default before any lookup. A null list, an empty list or a
     * null default each throws IllegalArgumentException, so resolvePath always gets at least one
     * path and a non-null fallback.
     */
    public static void putPath(ValueReader plugin, Entry entry, ConfigFileReader fileReader, boolean fallbackDefault) {
        String[] paths = plugin.getType().getPaths();
        if (paths == null) {
            throw new IllegalArgumentException(nullPathMessage(nullPathSlot & nullPathSlotMask, nullPathSeed));
        }
        if (paths.length == 0) {
            throw new IllegalArgumentException(emptyPathMessage(emptyPathSlot, emptyPathSeed));
        }
        Object value = plugin.getDefault();
        if (value == null) {
            throw new IllegalArgumentException(nullDefaultMessage(nullDefaultSlot & nullDefaultSlotMask, nullDefaultSeed) + plugin);
        }
        // The resolved value may be the file value or the default; putValue can still replace it
        // through orDefault.
        putValue(plugin, entry, resolvePath(paths, value, fileReader, 0), fallbackDefault);
    }

    /**
     * Builds a new JSONObject with one child per source label. Inside each child, the first path
     * of every stored reader is split on the separator: all segments but the last become nested
     * objects, and the last one holds the payload, or JSONObject.NULL when the payload is null.
     * When the table is empty, an empty object is returned.
     */
    public static JSONObject toJson(boolean skipLazy) {
        JSONObject base = new JSONObject();
        if (entries != null) {
            // Caches the objects already created so that values sharing a source or a path prefix
            // end up under the same node; source objects are keyed by their label.
            Map<String, JSONObject> mapped = new HashMap<>();

            for (HandlerContext[] row : entries) {
                for (HandlerContext handlerContext : row) {
                    if (handlerContext != null) {
                        var valueHandler = handlerContext.plugin;
                        // When skipLazy is set, the first LazyValue reader met in a row ends the
                        // scan of that whole row, so the cells after it in the same row are left
                        // out as well.
                        if (skipLazy && valueHandler instanceof LazyValue) {
                            break;
                        }

                        String source = handlerContext.source.label;
                        // The child for a source is created and attached to base only the first
                        // time that label is seen.
                        JSONObject jsonObject = mapped.computeIfAbsent(source, key -> {
                            var newJson = new JSONObject();
                            base.put(source, newJson);
                            return newJson;
                        });
                        var baseStack = valueHandler.getType().getPaths();
                        // Only the first configured path shapes the JSON layout; the other
                        // candidate paths are ignored here.
                        var path = baseStack[0];
                        String[] toSplit = path.split(pathSeparator(separatorSlot, separatorSeed ^ separatorSeedMask));

                        for (int i = 0; i < toSplit.length - 1; ++i) {
                            final int offset = i;
                            final int split = i;
                            final JSONObject remainder = jsonObject;
                            // Intermediate nodes are keyed by depth plus segment name. For a path
                            // with three segments s0, s1 and s2, the keys are 0s0 and 1s1, and s2
                            // receives the payload in the deepest node. A new node is attached
                            // under its parent, remainder, only when it is first created.
                            jsonObject = mapped.computeIfAbsent(split + toSplit[split], key -> {
                                var newJsonx = new JSONObject();
                                remainder.put(toSplit[offset], newJsonx);
                                return newJsonx;
                            });
                        }

                        // Writing the same final segment twice into one node keeps the later
                        // value.
                        jsonObject.put(toSplit[toSplit.length - 1], handlerContext.payload != null ? handlerContext.payload : JSONObject.NULL);
                    }
                }
            }
        } 

        return base;
    }

    /**
     * Reports the flag set by setFlags or loaded by putAll.
     */
    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * Reports the second value given to setFlags; nothing else in this class changes it.
     */
    public static boolean isSecondFlag() {
        return secondFlag;
    }

    // Bootstrap that binds a string call site to the decrypting method "a".
    private static Object linkStatic(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The found handle is adapted with asType to the type the call site asks for. Any lookup
        // or adaptation failure is rethrown as a RuntimeException carrying the site name and type.
        try {
            return new MutableCallSite(lookup.findStatic(ConfigStore.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageCatalogU.E("", (byte) 15, 69), ConfigStore.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageCatalogP.B("", (byte) 15, 66) + name + StringDecoderA.D("", (byte) 15, 68) + type.toString(), e);
        }
    }

    /**
     * Stays zero until loadEncodedStrings sets it during class initialization.
     */
    private static long stringSeed;
    /**
     * Cache for results that are already decoded, one cell per slot, filled by a on first use.
     */
    private static String[] decodedStrings;
    /**
     * Base64 text for each slot; loadEncodedStrings fills it, and a reads it only when the
     * matching decoded cell is still empty.
     */
    private static String[] encodedStrings;
    private static int decodedCount;
    private static int encodedCount;

    /**
     * Each text method takes a slot number and a key that come from the pairs of fields below; the
     * masked variants are combined with their base field through AND or XOR at the call site
     * before being passed in.
     */
    private static int readPrefixSlot = (0 >>> 216 | 0 << -216) & ~0;
    private static long readPrefixSeed;
    private static long readPrefixSeedMask;
    private static int readIndexLabelSlot;
    private static int readIndexLabelSlotMask;
    private static long readIndexLabelSeed;
    private static int readLengthLabelSlot;
    private static long readLengthLabelSeed;
    private static int separatorSlot;
    private static long separatorSeed;
    private static long separatorSeedMask;
    private static int enabledCheckSlot;
    private static long enabledCheckSeed;
    private static int enabledValueSlot;
    private static long enabledValueSeed;
    private static long enabledValueSeedMask;
    private static int nullPayloadSlot;
    private static long nullPayloadSeed;
    private static long nullPayloadSeedMask;
    private static int nullResolvedSlot;
    private static long nullResolvedSeed;
    private static long nullResolvedSeedMask;
    private static int writePrefixSlot;
    private static int writePrefixSlotMask;
    private static long writePrefixSeed;
    private static int writeIndexLabelSlot;
    private static int writeIndexLabelSlotMask;
    private static long writeIndexLabelSeed;
    private static int writeLengthLabelSlot;
    private static long writeLengthLabelSeed;
    private static long writeLengthLabelSeedMask;
    private static int nullPathSlot;
    private static int nullPathSlotMask;
    private static long nullPathSeed;
    private static int emptyPathSlot;
    private static long emptyPathSeed;
    private static int nullDefaultSlot;
    private static int nullDefaultSlotMask;
    private static long nullDefaultSeed;

    // Decrypts the string in the given slot once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is mixed before use, and the cache is checked first, so the cipher runs at most
        // once per slot, provided calls do not race for the same slot.
        long mixedKey = key ^ 4L ^ 0xa0f7b70eac94abb9L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch(Exception e) {
                throw new RuntimeException(MessageCatalogL.B("", (byte) 37, 66));
            }

            // Splits the 64-bit key into eight bytes, most significant first; for example
            // 0x0102030405060708 gives the bytes 01 through 08. Shifting left by 8·i and then
            // right by 56 moves byte i into the lowest position.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(mixedKey >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(mixedKey << i * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE; the cipher uses a DES key built from those eight
            // bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, and read as UTF-8, and the result is
            // cached for later calls.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }
    /**
     * Runs only from the static initializer, after both string arrays have been allocated; batch 0
     * writes indices 0 through 13, so encodedStrings must have at least fourteen cells.
     */
    private static void loadEncodedStrings() {
        try {
            stringSeed = -783032384982070157L;
            // The key bytes are derived here the same way as in a, most significant byte first.
            long key = stringSeed ^ 0xa0f7b70eac94abb9L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            int i;
            for(i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            i = 1;

            for(int batch = 0; batch < i; ++batch) {
                switch(batch) {
                    case 0:
                        encodedStrings[0] = MessageCatalogM.B("", (byte) 40, 66);
                        encodedStrings[1] = MessageCatalogA.C("", (byte) 40, 67);
                        encodedStrings[2] = MessageCatalogJ.A("", (byte) 40, 65);
                        encodedStrings[3] = MessageCatalogV.E("", (byte) 40, 69);
                        encodedStrings[4] = ExceptionMessages.C("", (byte) 40, 67);
                        encodedStrings[5] = StringDecoderTwo.B("", (byte) 40, 66);
                        encodedStrings[6] = StringDecoderE.B("", (byte) 40, 66);
                        encodedStrings[7] = MessageCatalogN.A("", (byte) 40, 65);
                        encodedStrings[8] = ErrorMessageDecoder.F("", (byte) 40, 70);
                        encodedStrings[9] = StringDecoderA.F("", (byte) 40, 70);
                        encodedStrings[10] = MessageCatalogU.C("", (byte) 40, 67);
                        encodedStrings[11] = MessageCatalogP.C("", (byte) 40, 67);
                        encodedStrings[12] = ExceptionMessages.D("", (byte) 40, 68);
                        encodedStrings[13] = MessageCatalogQ.C("", (byte) 40, 67);
                        break;
                    case 1:
                        encodedStrings[0] = MessageCatalogV.E("", (byte) 40, 69);
                        encodedStrings[1] = MessageCatalogL.A("", (byte) 40, 65);
                        encodedStrings[2] = StringDecoderEleven.A("", (byte) 40, 65);
                        encodedStrings[3] = MessageCatalogP.A("", (byte) 40, 65);
                        encodedStrings[4] = MessageCatalogA.E("", (byte) 40, 69);
                        encodedStrings[5] = ErrorMessageDecoder.C("", (byte) 40, 67);
                        encodedStrings[6] = MessageCatalogQ.B("", (byte) 40, 66);
                        encodedStrings[7] = StringDecoderE.C("", (byte) 40, 67);
                        encodedStrings[8] = MessageCatalogA.E("", (byte) 40, 69);
                        encodedStrings[9] = MessageCatalogQ.D("", (byte) 40, 68);
                        encodedStrings[10] = ExceptionMessages.D("", (byte) 40, 68);
                        encodedStrings[11] = MessageCatalogB.D("", (byte) 40, 68);
                        encodedStrings[12] = MessageCatalogV.B("", (byte) 40, 66);
                        encodedStrings[13] = MessageCatalogS.C("", (byte) 40, 67);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderTwo.C("", (byte) 40, 67);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderTwo.E("", (byte) 40, 69);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable thrown) {
            // Any failure, checked or not, is rethrown unchanged rather than wrapped, so class
            // initialization fails with the original error as its cause.
            throw sneakyThrow(thrown);
        }
    }
    /**
     * Throws the given throwable without declaring it: the unchecked cast to T lets a checked
     * exception pass through. The RuntimeException return type only lets callers write throw
     * before the call.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    static {
        readPrefixSeed = Long.reverse(-3588768898025503569L);
        readPrefixSeedMask = Long.reverse(2305843009213693952L);
        readIndexLabelSlot = Integer.MIN_VALUE >>> 63 | Integer.MIN_VALUE << ~63 + 1;
        readIndexLabelSlotMask = Integer.reverse(-1);
        readIndexLabelSeed = Long.reverse(-1282925888811809617L);
        readLengthLabelSlot = Integer.reverse(1073741824);
        readLengthLabelSeed = Long.reverse(-1282925888811809617L);
        nullPayloadSlot = (201326592 >>> 122 | 201326592 << ~122 + 1) & ~0;
        nullPayloadSeed = Long.reverse(-3588768898025503569L);
        nullPayloadSeedMask = Long.reverse(2305843009213693952L);
        nullResolvedSlot = Integer.reverse(536870912);
        nullResolvedSeed = Long.reverse(-3588768898025503569L);
        nullResolvedSeedMask = Long.reverse(2305843009213693952L);
        writePrefixSlot = 2560 >>> 9 | 2560 << ~9 + 1;
        writePrefixSlotMask = (-1 >>> 169 | -1 << -169) & ~0;
        writePrefixSeed = Long.reverse(-1282925888811809617L);
        writeIndexLabelSlot = 1536 >>> 8 | 1536 << ~8 + 1;
        writeIndexLabelSlotMask = Integer.reverse(-1);
        writeIndexLabelSeed = Long.reverse(-1282925888811809617L);
        writeLengthLabelSlot = 28672 >>> 108 | 28672 << ~108 + 1;
        writeLengthLabelSeed = Long.reverse(-3588768898025503569L);
        writeLengthLabelSeedMask = Long.reverse(2305843009213693952L);
        nullPathSlot = Integer.reverse(268435456);
        nullPathSlotMask = (-1 >>> 63 | -1 << -63) & ~0;
        nullPathSeed = Long.reverse(-1282925888811809617L);
        emptyPathSlot = Integer.reverse(-1879048192);
        emptyPathSeed = Long.reverse(-1282925888811809617L);
        nullDefaultSlot = 20480 >>> 235 | 20480 << ~235 + 1;
        nullDefaultSlotMask = Integer.reverse(-1);
        nullDefaultSeed = Long.reverse(-1282925888811809617L);
        enabledCheckSlot = Integer.reverse(-805306368);
        enabledCheckSeed = Long.reverse(-1282925888811809617L);
        enabledValueSlot = Integer.reverse(805306368);
        enabledValueSeed = Long.reverse(-3588768898025503569L);
        enabledValueSeedMask = Long.reverse(2305843009213693952L);
        separatorSlot = Integer.reverse(-1342177280);
        separatorSeed = Long.reverse(-3588768898025503569L);
        separatorSeedMask = Long.reverse(2305843009213693952L);
        decodedCount = Integer.reverse(1879048192);
        encodedCount = 56 >>> 130 | 56 << -130;
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        loadEncodedStrings();
    }

    /**
     * Cell 0 holds this method's call site. On first use the site is built through the bootstrap
     * handle and kept; a LinkageError is kept in place of the site, so every later call throws the
     * same error again without relinking.
     */
    private static String readPrefix(int slot, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the site's target to be exactly (int, long) returning String;
            // Linkage.site has already checked that the target type equals siteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            // Errors raised by the target reach the caller unchanged, without wrapping.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap MethodHandle that the text methods share. A failed lookup is
     * turned into a matching LinkageError through Linkage.failure and stored, so it is thrown
     * again on each later call.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ConfigStore.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The bootstrap shape is (Lookup, String, MethodType) returning Object, which is the shape of
     * linkStatic.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Every text method uses this (int, long) to String type, both as the requested site type and
     * for invokeExact.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking scheme as readPrefix, using cell 2.
     */
    private static String readIndexLabel(int slot, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking scheme, using cell 3.
     */
    private static String readLengthLabel(int slot, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking scheme, using cell 4; toJson uses the result as the regular expression passed
     * to String.split.
     */
    private static String pathSeparator(int slot, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking scheme, using cell 5; putAll uses the result as the key whose presence it
     * checks.
     */
    private static String enabledCheckKey(int slot, long seed) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking scheme, using cell 6; putAll uses the result as the key for reading the
     * boolean.
     */
    private static String enabledValueKey(int slot, long seed) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking scheme, using cell 7; used when putValue receives a null payload.
     */
    private static String nullPayloadMessage(int slot, long seed) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking scheme, using cell 8; used when orDefault returns null.
     */
    private static String nullResolvedMessage(int slot, long seed) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking scheme, using cell 9; the start of the out-of-range write message.
     */
    private static String writePrefix(int slot, long seed) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking scheme, using cell 10.
     */
    private static String writeIndexLabel(int slot, long seed) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking scheme, using cell 11.
     */
    private static String writeLengthLabel(int slot, long seed) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking scheme, using cell 12; used when a reader's type has no path list.
     */
    private static String nullPathMessage(int slot, long seed) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking scheme, using cell 13; used when the path list is empty.
     */
    private static String emptyPathMessage(int slot, long seed) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking scheme, using cell 14; used when a reader has no default.
     */
    private static String nullDefaultMessage(int slot, long seed) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, each kept in its own cell.
    private static final class Linkage {
        /**
         * There are fifteen cells: cell 1 holds the bootstrap handle, and cells 0 and 2 through 14
         * each hold the call site of one text method.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(15);
        final Object value;
        /**
         * Exactly one of value and error is meaningful: error is set when linking failed.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet makes the first stored result win. A thread that loses the race gets the
         * other thread's result back, so every caller of a cell sees the same site or the same
         * error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws a stored failure each time it is called, instead of returning null.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the requested MethodType. Any result that is not a CallSite, or whose
         * target type differs from the requested type, is rejected. Errors pass through unchanged;
         * any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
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

        /**
         * Requires the bootstrap to take at least two parameters with a Lookup first. Its result
         * is passed through an identity handle for the class in arguments[2], which casts it to
         * that class.
         */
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

        /**
         * A LinkageError cause is returned as it is. Otherwise the exception type is mapped to the
         * matching error: IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         * IncompatibleClassChangeError for anything else. The new error's cause is the original
         * cause if there is one, otherwise the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
         * Rethrows without declaring, the same way sneakyThrow does, so errors raised by call-site
         * targets keep their original type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
