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

import lombok.Generated;

public abstract class DebugFlags {

    private static int getIndexArgIndex;
    private static long getErrorKeyHigh;
    private static int decodedStringCount;
    private static long emptyKeysKeyLow;
    private static int nullFallbackMask;
    private static int nullValueMask;
    private static int pathStart;
    private static long emptyKeysKeyHigh;
    private static int copyOffset;
    private static int getErrorSeed;
    private static int encodedStringCount;
    private static long nullKeysKey;
    private static int columnStart;
    private static int initialRowIndex;
    private static int getFormatArgCount;
    private static String[] encodedStrings;
    private static int getLengthArgIndex;
    private static int readerStart;
    private static int nullValueSeed;
    private static int nullConvertedSeed;
    private static long storeErrorKey;
    private static long decodedCache;
    private static int growOffset;
    private static long getErrorKeyLow;
    private static long nullFallbackKey;
    private static int storeReaderArgIndex;
    private static int nullFallbackSeed;
    private static int pathIndex;
    private static int storeFormatArgCount;
    private static int unassignedIndex;
    private static int setTransform;
    private static int initialIndex;
    private static long splitKeyLong;
    private static long nullConvertedKey;
    private static int outerSize;
    private static int rowStart;
    private static int keyTransform;
    private static int leafOffset;
    private static int storeLengthArgIndex;
    private static int applyTransform;
    private static int storeErrorSeed;
    private static int emptyKeysSeed;
    private static int pathTailOffset;
    private static int initialRowCount;
    private static int nullKeysSeed;
    private static String[] decodedStrings;
    private static int storeIndexArgIndex;
    private static boolean debugMode;
    static CallSiteBinding[][] entries;
    private static int firstKeyIndex;
    private static long nullValueKey;
    private static int unsetIndex = Integer.reverse(-1);
    private static int getReaderArgIndex;
    private static int firstIndex;
    private static int splitSeed;

    static {
        getErrorSeed = Integer.reverse(0);
        getErrorKeyHigh = Long.reverse(5602576184519561264L);
        getErrorKeyLow = Long.reverse(-2017612633061982208L);
        getFormatArgCount = (12582912 >>> 54 | 12582912 << ~54 + 1) & ~0;
        getReaderArgIndex = Integer.reverse(0);
        getIndexArgIndex = 131072 >>> 209 | 131072 << -209;
        getLengthArgIndex = Integer.reverse(1073741824);
        unassignedIndex = (-1 >>> 62 | -1 << ~62 + 1) & ~0;
        nullValueSeed = Integer.reverse(Integer.MIN_VALUE);
        nullValueMask = Integer.reverse(-1);
        nullValueKey = Long.reverse(-6214869237700620240L);
        nullConvertedSeed = (2 >>> 64 | 2 << ~64 + 1) & ~0;
        nullConvertedKey = Long.reverse(-6214869237700620240L);
        storeErrorSeed = 96 >>> 69 | 96 << ~69 + 1;
        storeErrorKey = Long.reverse(-6214869237700620240L);
        storeFormatArgCount = (50331648 >>> 24 | 50331648 << -24) & ~0;
        storeReaderArgIndex = 0 >>> 42 | 0 << -42;
        storeIndexArgIndex = Integer.reverse(Integer.MIN_VALUE);
        storeLengthArgIndex = Integer.reverse(1073741824);
        setTransform = 536870912 >>> 253 | 536870912 << ~253 + 1;
        keyTransform = Integer.reverse(Integer.MIN_VALUE);
        nullKeysSeed = Integer.reverse(536870912);
        nullKeysKey = Long.reverse(-6214869237700620240L);
        emptyKeysSeed = 671088640 >>> 219 | 671088640 << -219;
        emptyKeysKeyHigh = Long.reverse(5602576184519561264L);
        emptyKeysKeyLow = Long.reverse(-2017612633061982208L);
        nullFallbackSeed = (393216 >>> 80 | 393216 << ~80 + 1) & ~0;
        nullFallbackMask = Integer.reverse(-1);
        nullFallbackKey = Long.reverse(-6214869237700620240L);
        firstKeyIndex = (0 >>> 49 | 0 << -49) & ~0;
        readerStart = Integer.reverse(0);
        applyTransform = (2097152 >>> 21 | 2097152 << ~21 + 1) & ~0;
        outerSize = 8192 >>> 13 | 8192 << ~13 + 1;
        firstIndex = (0 >>> 202 | 0 << ~202 + 1) & ~0;
        copyOffset = Integer.reverse(0);
        growOffset = 32768 >>> 175 | 32768 << -175;
        initialIndex = Integer.reverse(0);
        initialRowCount = 1 >>> 96 | 1 << ~96 + 1;
        initialRowIndex = Integer.reverse(0);
        rowStart = (0 >>> 151 | 0 << ~151 + 1) & ~0;
        columnStart = 0 >>> 124 | 0 << -124;
        pathIndex = (0 >>> 56 | 0 << ~56 + 1) & ~0;
        splitSeed = Integer.reverse(-536870912);
        splitKeyLong = Long.reverse(-6214869237700620240L);
        pathStart = (0 >>> 127 | 0 << ~127 + 1) & ~0;
        pathTailOffset = (4096 >>> 236 | 4096 << ~236 + 1) & ~0;
        leafOffset = 67108864 >>> 122 | 67108864 << -122;
        decodedStringCount = (8192 >>> 10 | 8192 << -10) & ~0;
        encodedStringCount = Integer.reverse(268435456);
        decodedStrings = new String[decodedStringCount];
        encodedStrings = new String[encodedStringCount];
        initTables();
    }

    private static void initTables() {
        try {
            decodedCache = 867042523638006706L;
            long derived = decodedCache ^ 0xd42e0e94f136466L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derived >>> 56);
            for (int i1 = 1; i1 < 8; i1++) {
                keyBytes[i1] = (byte) (int) (derived << i1 * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int idx = 0; idx < count; idx++) {
                switch (idx) {
                    case 0:
                        encodedStrings[0] = StringDecoderA.decode("",
                                (byte) 40, 65);
                        encodedStrings[1] = StringDecoderC.decode("",
                                (byte) 40, 65);
                        encodedStrings[2] = StringDecoderF.reveal("",
                                (byte) 40, 70);
                        encodedStrings[3] = StringDecoder.decrypt("",
                                (byte) 40, 66);
                        encodedStrings[4] = StringDecoder15.unmask("",
                                (byte) 40, 68);
                        encodedStrings[5] = StringDecoder5.decode("",
                                (byte) 40, 65);
                        encodedStrings[6] = StringDecoderF.decrypt("",
                                (byte) 40, 66);
                        encodedStrings[7] = StringDecoder5.deobfuscate("",
                                (byte) 40, 69);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoder12.reveal("",
                                (byte) 40, 70);
                        encodedStrings[1] = StringDecoder2.reveal("",
                                (byte) 40, 70);
                        encodedStrings[2] = StringDecoder1.deobfuscate("",
                                (byte) 40, 69);
                        encodedStrings[3] = StringDecryptorD.unscramble("",
                                (byte) 40, 67);
                        encodedStrings[4] = CipherStringsDelta.reveal("",
                                (byte) 40, 70);
                        encodedStrings[5] = StringDecoderH.deobfuscate("",
                                (byte) 40, 69);
                        encodedStrings[6] = StringDecryptorD.reveal("",
                                (byte) 40, 70);
                        encodedStrings[7] = CipherTextDecoderOne.unscramble("",
                                (byte) 40, 67);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderD2.unscramble("",
                                (byte) 40, 67);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoder12.unscramble("",
                                (byte) 40, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String s, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(DebugFlags.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder.decrypt("",
                    (byte) 15, 66), DebugFlags.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder1.decrypt("",
                    (byte) 15, 66) + s + MessageDecoder.decrypt("", (byte) 15, 66)
                    + type.toString(), e);
        }
    }

    public static void applyAll(SettingsReader[] readers, NameIndex names, ConfigFile2 config) {
        SettingsReader[] readerArray = readers;
        int length = readerArray.length;
        for (int idx = readerStart; idx < length; idx++) {
            setWithFallback(readerArray[idx], names, config, applyTransform != 0);
        }
    }

    public static JSONObject toJson(boolean skipLegacy) {
        JSONObject object = new JSONObject();
        if (entries == null) {
            return object;
        }
        Map nodes = new HashMap();
        CallSiteBinding[][] arrayOfInfo = entries;
        int length = arrayOfInfo.length;
        for (int rowIdx = rowStart; rowIdx < length; rowIdx++) {
            CallSiteBinding[] row = arrayOfInfo[rowIdx];
            int length1 = row.length;
            for (int colIdx = columnStart; colIdx < length1; colIdx++) {
                CallSiteBinding binding = row[colIdx];
                if (binding != null) {
                    SettingsReader reader = binding.handleInfo;
                    if (skipLegacy && reader instanceof LegacyReader) {
                        break;
                    }
                    String name = binding.methodType.name;
                    JSONObject object1 = (JSONObject) nodes.computeIfAbsent(name, s -> {
                        JSONObject object5 = new JSONObject();
                        object.put(name, object5);
                        return object5;
                    });
                    String[] names = reader.getRegistry().getKeys()[pathIndex].split(DebugFlags.splitSeparator(splitSeed, splitKeyLong));
                    JSONObject node = object1;
                    int part = pathStart;
                    // walk the path segments, creating nested objects as needed
                    while (part < names.length - pathTailOffset) {
                        final int partIndex = part;
                        final JSONObject jSONObject = node;
                        node = (JSONObject) nodes.computeIfAbsent(part + names[part], s -> {
                            JSONObject object5 = new JSONObject();
                            jSONObject.put(names[partIndex], object5);
                            return object5;
                        });
                        part++;
                    }
                    Object value = binding.target;
                    node.put(names[names.length - leafOffset], value == null ? JSONObject.NULL : value);
                }
            }
        }
        return object;
    }

    private static synchronized void growEntries(NameIndex names) {
        NameIndex indexHolder = names;
        if (entries != null) {
            CallSiteBinding[][] oldTable = entries;
            CallSiteBinding[][] newTable = new CallSiteBinding[oldTable.length + outerSize][];
            System.arraycopy(oldTable, firstIndex, newTable, copyOffset, oldTable.length);
            int newIndex = newTable.length - growOffset;
            indexHolder.index = newIndex;
            newTable[newIndex] = new CallSiteBinding[indexHolder.length];
            entries = newTable;
        } else {
            indexHolder.index = initialIndex;
            CallSiteBinding[][] newTable = new CallSiteBinding[initialRowCount][];
            newTable[initialRowIndex] = new CallSiteBinding[indexHolder.length];
            entries = newTable;
        }
    }

    public static void store(SettingsReader reader, NameIndex names, Object value, boolean keepOriginal) {
        if (names.index == unassignedIndex) {
            DebugFlags.growEntries(names);
        }
        if (value == null) {
            throw new IllegalArgumentException(nullArgumentMessage(nullValueSeed & nullValueMask, nullValueKey));
        }
        Object converted = reader.convert(reader, value);
        if (converted == null) {
            throw new IllegalArgumentException(nullResultMessage(nullConvertedSeed, nullConvertedKey));
        }
        if (keepOriginal) {
            if (converted instanceof String) {
                converted = TextTransformer.replaceCharRuleD((String) converted);
            } else if (converted instanceof List) {
                List originalList = new ArrayList((List) converted);
                if (!originalList.isEmpty()) {
                    originalList.replaceAll(option2Obj -> {
                        Object option2Obj2 = option2Obj;
                        if (option2Obj instanceof String) {
                            option2Obj2 = TextTransformer.replaceCharRuleD((String) option2Obj);
                        }
                        return option2Obj2;
                    });
                }
                converted = CaptchaLoader.copyOf(originalList);
            }
        }
        CallSiteBinding[] row = entries[names.index];
        int idx = reader.getCount();
        if (idx < row.length) {
            row[idx] = new CallSiteBinding(reader, names, converted);
            return;
        }
        String s = indexErrorFormat(storeErrorSeed, storeErrorKey);
        Object[] os = new Object[storeFormatArgCount];
        os[storeReaderArgIndex] = reader;
        os[storeIndexArgIndex] = idx;
        os[storeLengthArgIndex] = row.length;
        throw new ArrayIndexOutOfBoundsException(String.format(s, os));
    }

    public static void setWithFallback(SettingsReader reader, NameIndex names, ConfigFile2 config, boolean keepOriginal) {
        String[] names2 = reader.getRegistry().getKeys();
        if (names2 == null) {
            throw new IllegalArgumentException(nullNamesMessage(nullKeysSeed, nullKeysKey));
        }
        if (names2.length == 0) {
            throw new IllegalArgumentException(emptyNamesMessage(emptyKeysSeed, emptyKeysKeyHigh ^ emptyKeysKeyLow));
        }
        Object def = reader.getFallback();
        if (def == null) {
            throw new IllegalArgumentException(nullFallbackMessage(nullFallbackSeed & nullFallbackMask, nullFallbackKey) + reader);
        }
        DebugFlags.store(reader, names, DebugFlags.findValue(names2, def, config, firstKeyIndex), keepOriginal);
    }

    @Nullable
    public static Object getValue(SettingsReader reader, NameIndex names) {
        int index = names.index;
        if (index == unsetIndex) {
            return null;
        }
        CallSiteBinding[] row = entries[index];
        int turn = reader.getCount();
        if (turn < row.length) {
            CallSiteBinding binding = row[turn];
            return binding != null ? binding.target : null;
        }
        String s = indexErrorFormatGet(getErrorSeed, getErrorKeyHigh ^ getErrorKeyLow);
        Object[] os = new Object[getFormatArgCount];
        os[getReaderArgIndex] = reader;
        os[getIndexArgIndex] = turn;
        os[getLengthArgIndex] = row.length;
        throw new ArrayIndexOutOfBoundsException(String.format(s, os));
    }

    private static Object findValue(String[] keys, Object value, ConfigFile2 config, int i) {
        if (i >= keys.length) {
            return value;
        }
        Object currentValue = config.get(keys[i++]);
        return currentValue != null && (value == null || value instanceof Iterable || value.getClass().isAssignableFrom(currentValue.getClass())) ? currentValue
                : findValue(keys, value, config, i);
    }

    public static void set(SettingsReader reader, NameIndex names, Object value) {
        DebugFlags.store(reader, names, value, setTransform != 0);
    }

    public static void setByKey(SettingsReader reader, Object value) {
        DebugFlags.store(reader, reader.getKey(), value, keyTransform != 0);
    }

    public static void setDebugMode(boolean mode) {
        debugMode = mode;
    }

    @Generated
    public static boolean isDebugMode() {
        return debugMode;
    }

    // The name is looked up reflectively by bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derived = key ^ 0x27L ^ 0xd42e0e94f136466L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder5.unscramble("",
                        (byte) 71, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derived >>> 56);
            for (int i1 = 1; i1 < 8; i1++) {
                keyBytes[i1] = (byte) (int) (derived << i1 * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String splitSeparator(int seed, long key) {
        CallSiteCache linked1 = CallSiteCache.cells.get(0);
        if (linked1 == null) {
            try {
                linked1 = CallSiteCache.keep(0, CallSiteCache.site(lookupHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError thrown) {
                linked1 = CallSiteCache.keep(0, null, thrown);
            }
        }
        CallSite cs = (CallSite) linked1.get();
        try {
            return (String) cs.getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle lookupHandle() {
        CallSiteCache linked1 = CallSiteCache.cells.get(1);
        if (linked1 == null) {
            try {
                linked1 = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(DebugFlags.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException thrown) {
                linked1 = CallSiteCache.keep(1, null, CallSiteCache.failure(thrown));
            } catch (LinkageError thrown) {
                linked1 = CallSiteCache.keep(1, null, thrown);
            }
        }
        return (MethodHandle) linked1.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String nullArgumentMessage(int seed, long key) {
        CallSiteCache linked1 = CallSiteCache.cells.get(2);
        if (linked1 == null) {
            try {
                linked1 = CallSiteCache.keep(2, CallSiteCache.site(lookupHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError thrown) {
                linked1 = CallSiteCache.keep(2, null, thrown);
            }
        }
        CallSite cs = (CallSite) linked1.get();
        try {
            return (String) cs.getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String nullResultMessage(int seed, long key) {
        CallSiteCache linked1 = CallSiteCache.cells.get(3);
        if (linked1 == null) {
            try {
                linked1 = CallSiteCache.keep(3, CallSiteCache.site(lookupHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError thrown) {
                linked1 = CallSiteCache.keep(3, null, thrown);
            }
        }
        CallSite cs = (CallSite) linked1.get();
        try {
            return (String) cs.getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String indexErrorFormat(int seed, long key) {
        CallSiteCache linked1 = CallSiteCache.cells.get(4);
        if (linked1 == null) {
            try {
                linked1 = CallSiteCache.keep(4, CallSiteCache.site(lookupHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError thrown) {
                linked1 = CallSiteCache.keep(4, null, thrown);
            }
        }
        CallSite cs = (CallSite) linked1.get();
        try {
            return (String) cs.getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String nullNamesMessage(int seed, long key) {
        CallSiteCache linked1 = CallSiteCache.cells.get(5);
        if (linked1 == null) {
            try {
                linked1 = CallSiteCache.keep(5, CallSiteCache.site(lookupHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError thrown) {
                linked1 = CallSiteCache.keep(5, null, thrown);
            }
        }
        CallSite cs = (CallSite) linked1.get();
        try {
            return (String) cs.getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String emptyNamesMessage(int seed, long key) {
        CallSiteCache linked1 = CallSiteCache.cells.get(6);
        if (linked1 == null) {
            try {
                linked1 = CallSiteCache.keep(6, CallSiteCache.site(lookupHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError thrown) {
                linked1 = CallSiteCache.keep(6, null, thrown);
            }
        }
        CallSite cs = (CallSite) linked1.get();
        try {
            return (String) cs.getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String nullFallbackMessage(int seed, long key) {
        CallSiteCache linked1 = CallSiteCache.cells.get(7);
        if (linked1 == null) {
            try {
                linked1 = CallSiteCache.keep(7, CallSiteCache.site(lookupHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError thrown) {
                linked1 = CallSiteCache.keep(7, null, thrown);
            }
        }
        CallSite cs = (CallSite) linked1.get();
        try {
            return (String) cs.getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String indexErrorFormatGet(int seed, long key) {
        CallSiteCache linked1 = CallSiteCache.cells.get(8);
        if (linked1 == null) {
            try {
                linked1 = CallSiteCache.keep(8, CallSiteCache.site(lookupHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError thrown) {
                linked1 = CallSiteCache.keep(8, null, thrown);
            }
        }
        CallSite cs = (CallSite) linked1.get();
        try {
            return (String) cs.getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError result;
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            result = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                result = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(thrown.getMessage());
            }
            result.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
