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

/**
 * Utility class for managing debug settings and configuration binding.
 */
public abstract class DebugSettings {
    private static long siteKey1B;
    private static int siteSeed10;
    private static long siteKey7A;
    private static int lastOffset;
    private static int siteSeed12;
    private static long siteKey3B;
    private static int primaryPartIndex;
    private static long siteKey9B;
    private static int replaceMarkersDefault;
    private static long siteKey5B;
    private static int siteSeed8;
    private static long siteKey5A;
    private static boolean debug;
    private static long siteKey6A;
    private static String[] encodedStrings;
    private static int lastPartOffset;
    private static int siteSeed11;
    private static int pathTailOffset;
    private static long siteKey12B;
    private static int siteSeed1;
    private static int pathStart;
    private static int replaceMarkersDirect;
    private static boolean verbose;
    private static int siteMask4;
    private static long desKey;
    private static long siteKey7B;
    private static long siteKey4;
    private static long siteKey9A;
    private static long siteKey2A;
    private static int replaceMarkersBulk;
    private static int firstKeyIndex;
    private static int growStep;
    private static long siteKey2B;
    private static int bindingStart;
    private static long siteKey13A;
    private static int groupStart;
    private static long siteKey0A;
    private static String[] decryptedCache;
    private static int copySourceStart;
    private static int noIndex = Integer.reverse(-1);
    private static int accessorStart;
    private static long siteKey13B;
    private static int copyDestStart;
    private static long siteKey6B;
    private static int unassignedGroup;
    private static long siteKey10A;
    private static int siteSeed0;
    private static int siteSeed13;
    private static int encodedCount;
    private static int siteSeed3;
    private static int siteSeed2;
    private static long siteKey11;
    private static int initialCapacity;
    static Binding[][] bindingGroups;
    private static long siteKey10B;
    private static int initialIndex;
    private static long siteKey3A;
    private static long siteKey1A;
    private static int cacheSize;
    private static int initialSlot;
    private static long siteKey8;
    private static int siteSeed4;
    private static int siteSeed7;
    private static int siteSeed5;
    private static long siteKey12A;
    private static int siteSeed6;
    private static long siteKey0B;
    private static int siteSeed9 = 0 >>> 50 | 0 << ~50 + 1;

    static {
        siteKey9A = Long.reverse(4685030071325879203L);
        siteKey9B = Long.reverse(-3170534137668829184L);
        siteSeed10 = 8388608 >>> 215 | 8388608 << ~215 + 1;
        siteKey10A = Long.reverse(4685030071325879203L);
        siteKey10B = Long.reverse(-3170534137668829184L);
        siteSeed11 = (2097152 >>> 180 | 2097152 << ~180 + 1) & ~0;
        siteKey11 = Long.reverse(-7708876103197725789L);
        unassignedGroup = -1 >>> 109 | -1 << -109;
        siteSeed3 = 48 >>> 228 | 48 << -228;
        siteKey3A = Long.reverse(4685030071325879203L);
        siteKey3B = Long.reverse(-3170534137668829184L);
        siteSeed4 = (134217728 >>> 57 | 134217728 << ~57 + 1) & ~0;
        siteMask4 = Integer.reverse(-1);
        siteKey4 = Long.reverse(-7708876103197725789L);
        siteSeed5 = Integer.reverse(-1610612736);
        siteKey5A = Long.reverse(4685030071325879203L);
        siteKey5B = Long.reverse(-3170534137668829184L);
        siteSeed6 = Integer.reverse(1610612736);
        siteKey6A = Long.reverse(4685030071325879203L);
        siteKey6B = Long.reverse(-3170534137668829184L);
        siteSeed7 = (-1073741823 >>> 94 | -1073741823 << ~94 + 1) & ~0;
        siteKey7A = Long.reverse(4685030071325879203L);
        siteKey7B = Long.reverse(-3170534137668829184L);
        replaceMarkersDirect = Integer.reverse(Integer.MIN_VALUE);
        replaceMarkersDefault = Integer.reverse(Integer.MIN_VALUE);
        siteSeed0 = (524288 >>> 144 | 524288 << -144) & ~0;
        siteKey0A = Long.reverse(4685030071325879203L);
        siteKey0B = Long.reverse(-3170534137668829184L);
        siteSeed1 = Integer.reverse(-1879048192);
        siteKey1A = Long.reverse(4685030071325879203L);
        siteKey1B = Long.reverse(-3170534137668829184L);
        siteSeed2 = 10240 >>> 170 | 10240 << ~170 + 1;
        siteKey2A = Long.reverse(4685030071325879203L);
        siteKey2B = Long.reverse(-3170534137668829184L);
        firstKeyIndex = Integer.reverse(0);
        siteSeed12 = Integer.reverse(-805306368);
        siteKey12A = Long.reverse(4685030071325879203L);
        siteKey12B = Long.reverse(-3170534137668829184L);
        siteSeed13 = Integer.reverse(805306368);
        siteKey13A = Long.reverse(4685030071325879203L);
        siteKey13B = Long.reverse(-3170534137668829184L);
        accessorStart = Integer.reverse(0);
        replaceMarkersBulk = (536870912 >>> 93 | 536870912 << -93) & ~0;
        growStep = (67108864 >>> 58 | 67108864 << ~58 + 1) & ~0;
        copySourceStart = Integer.reverse(0);
        copyDestStart = 0 >>> 225 | 0 << -225;
        lastOffset = Integer.reverse(Integer.MIN_VALUE);
        initialIndex = Integer.reverse(0);
        initialCapacity = (1024 >>> 10 | 1024 << ~10 + 1) & ~0;
        initialSlot = (0 >>> 42 | 0 << ~42 + 1) & ~0;
        groupStart = Integer.reverse(0);
        bindingStart = Integer.reverse(0);
        primaryPartIndex = Integer.reverse(0);
        siteSeed8 = 104 >>> 227 | 104 << -227;
        siteKey8 = Long.reverse(-7708876103197725789L);
        pathStart = (0 >>> 158 | 0 << ~158 + 1) & ~0;
        pathTailOffset = 8 >>> 195 | 8 << ~195 + 1;
        lastPartOffset = 32768 >>> 111 | 32768 << ~111 + 1;
        cacheSize = Integer.reverse(1879048192);
        encodedCount = (1792 >>> 71 | 1792 << -71) & ~0;
        decryptedCache = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        initStrings();
    }

    private synchronized static void growGroups(TaggedValue data) {
        if (bindingGroups != null) {
            Binding[][] old = bindingGroups;
            Binding[][] array = new Binding[old.length + growStep][];
            System.arraycopy(old, copySourceStart, array, copyDestStart, old.length);
            array[data.flags = array.length - lastOffset] = new Binding[data.id];
            bindingGroups = array;
        } else {
            data.flags = initialIndex;
            Binding[][] array = new Binding[initialCapacity][];
            array[initialSlot] = new Binding[data.id];
            bindingGroups = array;
        }
    }

    /**
     * Bind a value from a configuration reader.
     *
     * @param accessor the value accessor
     * @param data the tagged value data
     * @param config the configuration reader
     * @param replaceMarkers whether to replace markers in the value
     */
    public static void bindFromConfig(ValueAccessor accessor, TaggedValue data, LegacyConfigReader config, boolean replaceMarkers) {
        String[] keys = accessor.getHolder().getParts();
        if (keys == null) throw new IllegalArgumentException(siteString0(siteSeed0, siteKey0A ^ siteKey0B));
        if (keys.length == 0) throw new IllegalArgumentException(siteString1(siteSeed1, siteKey1A ^ siteKey1B));
        final Object def = accessor.getDefault();
        if (def == null) throw new IllegalArgumentException(siteString2(siteSeed2, siteKey2A ^ siteKey2B) + accessor);
        bindValue(accessor, data, resolveValue(keys, def, config, firstKeyIndex), replaceMarkers);
    }

    /**
     * Bind a value based on an accessor.
     *
     * @param accessor the value accessor
     * @param value the value to bind
     */
    public static void bindValue(ValueAccessor accessor, Object value) {
        bindValue(accessor, accessor.getKey(), value, replaceMarkersDefault != 0);
    }

    /**
     * Bind a value to a specified accessor.
     *
     * @param accessor the value accessor
     * @param data the tagged value data
     * @param value the value to bind
     */
    public static void bindValue(ValueAccessor accessor, TaggedValue data, Object value) {
        bindValue(accessor, data, value, replaceMarkersDirect != 0);
    }

    /**
     * Bind a value to a specified accessor, optionally replacing markers.
     *
     * @param accessor the value accessor
     * @param data the tagged value data
     * @param value the value to bind
     * @param replaceMarkers whether to replace markers in the value
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void bindValue(ValueAccessor accessor, TaggedValue data, Object value, boolean replaceMarkers) {
        if (data.flags == unassignedGroup) growGroups(data);
        if (value == null) {
            throw new IllegalArgumentException(siteString3(siteSeed3, siteKey3A ^ siteKey3B));
        }
        Object object = accessor.getString(accessor, value);
        if (object == null) {
            throw new IllegalArgumentException(siteString4(siteSeed4 & siteMask4, siteKey4));
        }
        if (replaceMarkers) {
            if (object instanceof String) {
                object = StringTransformer.replaceMarkersAlt((String) object);
            } else if (object instanceof List) {
                List<?> old = (List<?>) object;
                List<Object> list = new ArrayList<>(old);
                if (!list.isEmpty()) {
                    list.replaceAll(e -> e instanceof String ? StringTransformer.replaceMarkersAlt((String) e) : e);
                }
                object = ArrayUtils.wrap(list);
            }
        }
        Binding[] group = bindingGroups[data.flags];
        int count = accessor.getCount();
        if (count < group.length) {
            group[count] = new Binding(accessor, data, object);
        } else {
            throw new ArrayIndexOutOfBoundsException(siteString5(siteSeed5, siteKey5A ^ siteKey5B) + accessor
                    + siteString6(siteSeed6, siteKey6A ^ siteKey6B) + count + siteString7(siteSeed7, siteKey7A ^ siteKey7B)
                    + group.length);
        }
    }

    /**
     * Resolve a value by traversing keys.
     *
     * @param keys the keys to resolve
     * @param def the default value
     * @param config the configuration reader
     * @param commons the index of the next key to try
     * @return the resolved value
     */
    private static Object resolveValue(String[] keys, Object def, LegacyConfigReader config, int commons) {
        if (commons < keys.length) {
            Object value = config.getObject(keys[commons++]);
            if (value != null && (def == null || def instanceof Iterable<?> || def.getClass().isAssignableFrom(value.getClass()))) {
                return value;
            }
            return resolveValue(keys, def, config, commons);
        }
        return def;
    }

    /**
     * Bind all values based on provided accessors and configuration.
     *
     * @param accessors the array of value accessors
     * @param configKey the tagged value data
     * @param config the configuration reader
     */
    public static void bindAll(ValueAccessor[] accessors, TaggedValue configKey, LegacyConfigReader config) {
        if (config.containsKey(siteString12(siteSeed12, siteKey12A ^ siteKey12B))) {
            debug = config.getStrings(siteString13(siteSeed13, siteKey13A ^ siteKey13B));
        }
        ValueAccessor[] all = accessors;
        int length = all.length;
        for (int index = accessorStart; index < length; index++) {
            DebugSettings.bindFromConfig(all[index], configKey, config, replaceMarkersBulk != 0);
        }
    }

    public static JSONObject toJson(boolean skipMarkers) {
        JSONObject json = new JSONObject();
        if (bindingGroups != null) {
            Map<String, JSONObject> cache = new HashMap<>();
            Binding[][] groups = bindingGroups;
            int groupCount = groups.length;
            for (int groupIndex = groupStart; groupIndex < groupCount; groupIndex++) {
                Binding[] group = groups[groupIndex];
                int bindingCount = group.length;
                for (int bindingIndex = bindingStart; bindingIndex < bindingCount; bindingIndex++) {
                    Binding binding = group[bindingIndex];
                    if (binding != null) {
                        ValueAccessor accessor = binding.listener;
                        if (skipMarkers && accessor instanceof SkipMarker) break;
                        String key = binding.codec.name;
                        JSONObject lastAnchor = cache.computeIfAbsent(key, s -> {
                            JSONObject cur = new JSONObject();
                            json.put(key, cur);
                            return cur;
                        });
                        String[] splits = accessor.getHolder().getParts()[primaryPartIndex].split(siteString8(siteSeed8, siteKey8));
                        for (int k = pathStart; k < splits.length - pathTailOffset; k++) {
                            final int value = k;
                            final JSONObject parent = lastAnchor;
                            lastAnchor = cache.computeIfAbsent(k + splits[k], s -> {
                                JSONObject cur = new JSONObject();
                                parent.put(splits[value], cur);
                                return cur;
                            });
                        }
                        lastAnchor.put(splits[splits.length - lastPartOffset], binding.payload != null ? binding.payload : JSONObject.NULL);
                    }
                }
            }
        }
        return json;
    }

    public static void setFlags(boolean debug, boolean verbose) {
        DebugSettings.debug = debug;
        DebugSettings.verbose = verbose;
    }

    /**
     * Call site bootstrap: links to a static method of this class named "a".
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(DebugSettings.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ChannelTextDecoder.decodeE("", (byte) 95, 69),
                            DebugSettings.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkageTextDecoder.decodeD("", (byte) 95, 68) + name
                    + StringDecoderB.decodeF("", (byte) 95, 70) + type.toString(), e);
        }
    }

    @Nullable
    public static Object getValue(ValueAccessor accessor, TaggedValue data) {
        int groupId = data.flags;
        if (groupId != noIndex) {
            Binding[] group = bindingGroups[groupId];
            int count = accessor.getCount();
            if (count < group.length) {
                Binding binding = group[count];
                if (binding != null) return binding.payload;
            } else
                throw new ArrayIndexOutOfBoundsException(siteString9(siteSeed9, siteKey9A ^ siteKey9B) + accessor
                        + siteString10(siteSeed10, siteKey10A ^ siteKey10B) + count + siteString11(siteSeed11, siteKey11)
                        + group.length);
        }
        return null;
    }

    @Generated
    public static boolean isDebug() {
        return debug;
    }

    @Generated
    public static boolean isVerbose() {
        return verbose;
    }

    private static void initStrings() {
        try {
            desKey = -4190767880942837630L;
            long key = desKey ^ 0xa9a0d2ac404dfa19L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int step = 1, i = 0;
            while (i < step) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = Cipher24.decodeF("", (byte) 25, 70);
                        encodedStrings[1] = StringDecoderB.decodeC("", (byte) 25, 67);
                        encodedStrings[2] = StringDecoderB2.decodeB("", (byte) 25, 66);
                        encodedStrings[3] = Cipher3.decodeA("", (byte) 25, 65);
                        encodedStrings[4] = StringDecoderC.decodeA("", (byte) 25, 65);
                        encodedStrings[5] = ErrorTextDecoder.decodeA("", (byte) 25, 65);
                        encodedStrings[6] = StringDecoderB2.decodeB("", (byte) 25, 66);
                        encodedStrings[7] = ErrorTextDecoder.decodeD("", (byte) 25, 68);
                        encodedStrings[8] = StringDecoderB2.decodeA("", (byte) 25, 65);
                        encodedStrings[9] = ErrorTextDecoder.decodeE("", (byte) 25, 69);
                        encodedStrings[10] = Cipher6.decodeC("", (byte) 25, 67);
                        encodedStrings[11] = ProtocolTextDecoder.decodeA("", (byte) 25, 65);
                        encodedStrings[12] = StringDecoderE.decodeA("", (byte) 25, 65);
                        encodedStrings[13] = Cipher11.decodeE("", (byte) 25, 69);
                        break;
                    case 1:
                        encodedStrings[0] = Cipher12.decodeB("", (byte) 25, 66);
                        encodedStrings[1] = StringDecoderC.decodeE("", (byte) 25, 69);
                        encodedStrings[2] = StringDecoderK.decodeA("", (byte) 25, 65);
                        encodedStrings[3] = Cipher3.decodeD("", (byte) 25, 68);
                        encodedStrings[4] = Cipher7.decodeA("", (byte) 25, 65);
                        encodedStrings[5] = Cipher24.decodeF("", (byte) 25, 70);
                        encodedStrings[6] = ChannelTextDecoder.decodeD("", (byte) 25, 68);
                        encodedStrings[7] = ChannelTextDecoder.decodeA("", (byte) 25, 65);
                        encodedStrings[8] = StringDecoderB2.decodeD("", (byte) 25, 68);
                        encodedStrings[9] = Cipher24.decodeF("", (byte) 25, 70);
                        encodedStrings[10] = DebugMessages.decodeA("", (byte) 25, 65);
                        encodedStrings[11] = MessageKeys.decodeD("", (byte) 25, 68);
                        encodedStrings[12] = ProtocolStrings.decodeA("", (byte) 25, 65);
                        encodedStrings[13] = ChannelTextDecoder.decodeD("", (byte) 25, 68);
                        break;
                    case 2:
                        encodedStrings[0] = ErrorTextDecoder.decodeE("", (byte) 25, 69);
                        break;
                    case 4:
                        encodedStrings[0] = ProtocolTextDecoder.decodeD("", (byte) 25, 68);
                        break;
                }
                i++;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Decrypts and caches string {@code index}; looked up by name from the call site bootstrap.
     */
    private static String a(int index, long seedValue)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        seedValue ^= 0x2bL;
        seedValue ^= 0xa9a0d2ac404dfa19L;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {},
                    StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderE.decodeB("", (byte) 126, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seedValue >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seedValue << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(
                new byte[8]));
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    private static String siteString0(int A, long B) {
        CallLinkage local0 = CallLinkage.cells.get(0);
        if (local0 == null) {
            try {
                local0 = CallLinkage.keep(0, CallLinkage.link(siteHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError) null);
            } catch (LinkageError err) {
                local0 = CallLinkage.keep(0, (Object) null, err);
            }
        }
        try {
            return (String) ((CallSite) local0.get()).getTarget().invokeExact(A, B);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static MethodHandle siteHandle() {
        CallLinkage local0 = CallLinkage.cells.get(1);
        if (local0 == null) {
            try {
                local0 = CallLinkage.keep(1, MethodHandles.lookup().findStatic(DebugSettings.class, "",
                    bootstrapType()), (LinkageError) null);
            } catch (ReflectiveOperationException bsmRex) {
                local0 = CallLinkage.keep(1, (Object) null, CallLinkage.failure(bsmRex));
            } catch (LinkageError err) {
                local0 = CallLinkage.keep(1, (Object) null, err);
            }
        }
        return (MethodHandle) local0.get();
    }

    private static MethodType bootstrapType() {
        Class[] paramTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, paramTypes);
    }

    private static MethodType siteType() {
        Class[] paramTypes = {int.class, long.class};
        return MethodType.methodType(String.class, paramTypes);
    }

    private static String siteString1(int A, long B) {
        CallLinkage local0 = CallLinkage.cells.get(2);
        if (local0 == null) {
            try {
                local0 = CallLinkage.keep(2, CallLinkage.link(siteHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError) null);
            } catch (LinkageError err) {
                local0 = CallLinkage.keep(2, (Object) null, err);
            }
        }
        try {
            return (String) ((CallSite) local0.get()).getTarget().invokeExact(A, B);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static String siteString2(int A, long B) {
        CallLinkage local0 = CallLinkage.cells.get(3);
        if (local0 == null) {
            try {
                local0 = CallLinkage.keep(3, CallLinkage.link(siteHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError) null);
            } catch (LinkageError err) {
                local0 = CallLinkage.keep(3, (Object) null, err);
            }
        }
        try {
            return (String) ((CallSite) local0.get()).getTarget().invokeExact(A, B);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static String siteString3(int A, long B) {
        CallLinkage local0 = CallLinkage.cells.get(4);
        if (local0 == null) {
            try {
                local0 = CallLinkage.keep(4, CallLinkage.link(siteHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError) null);
            } catch (LinkageError err) {
                local0 = CallLinkage.keep(4, (Object) null, err);
            }
        }
        try {
            return (String) ((CallSite) local0.get()).getTarget().invokeExact(A, B);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static String siteString4(int A, long B) {
        CallLinkage local0 = CallLinkage.cells.get(5);
        if (local0 == null) {
            try {
                local0 = CallLinkage.keep(5, CallLinkage.link(siteHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError) null);
            } catch (LinkageError err) {
                local0 = CallLinkage.keep(5, (Object) null, err);
            }
        }
        try {
            return (String) ((CallSite) local0.get()).getTarget().invokeExact(A, B);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static String siteString5(int A, long B) {
        CallLinkage local0 = CallLinkage.cells.get(6);
        if (local0 == null) {
            try {
                local0 = CallLinkage.keep(6, CallLinkage.link(siteHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError) null);
            } catch (LinkageError err) {
                local0 = CallLinkage.keep(6, (Object) null, err);
            }
        }
        try {
            return (String) ((CallSite) local0.get()).getTarget().invokeExact(A, B);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static String siteString6(int A, long B) {
        CallLinkage local0 = CallLinkage.cells.get(7);
        if (local0 == null) {
            try {
                local0 = CallLinkage.keep(7, CallLinkage.link(siteHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError) null);
            } catch (LinkageError err) {
                local0 = CallLinkage.keep(7, (Object) null, err);
            }
        }
        try {
            return (String) ((CallSite) local0.get()).getTarget().invokeExact(A, B);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static String siteString7(int A, long B) {
        CallLinkage local0 = CallLinkage.cells.get(8);
        if (local0 == null) {
            try {
                local0 = CallLinkage.keep(8, CallLinkage.link(siteHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError) null);
            } catch (LinkageError err) {
                local0 = CallLinkage.keep(8, (Object) null, err);
            }
        }
        try {
            return (String) ((CallSite) local0.get()).getTarget().invokeExact(A, B);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static String siteString8(int A, long B) {
        CallLinkage local0 = CallLinkage.cells.get(9);
        if (local0 == null) {
            try {
                local0 = CallLinkage.keep(9, CallLinkage.link(siteHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError) null);
            } catch (LinkageError err) {
                local0 = CallLinkage.keep(9, (Object) null, err);
            }
        }
        try {
            return (String) ((CallSite) local0.get()).getTarget().invokeExact(A, B);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static String siteString9(int A, long B) {
        CallLinkage local0 = CallLinkage.cells.get(10);
        if (local0 == null) {
            try {
                local0 = CallLinkage.keep(10, CallLinkage.link(siteHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError) null);
            } catch (LinkageError err) {
                local0 = CallLinkage.keep(10, (Object) null, err);
            }
        }
        try {
            return (String) ((CallSite) local0.get()).getTarget().invokeExact(A, B);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static String siteString10(int A, long B) {
        CallLinkage local0 = CallLinkage.cells.get(11);
        if (local0 == null) {
            try {
                local0 = CallLinkage.keep(11, CallLinkage.link(siteHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError) null);
            } catch (LinkageError err) {
                local0 = CallLinkage.keep(11, (Object) null, err);
            }
        }
        try {
            return (String) ((CallSite) local0.get()).getTarget().invokeExact(A, B);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static String siteString11(int A, long B) {
        CallLinkage local0 = CallLinkage.cells.get(12);
        if (local0 == null) {
            try {
                local0 = CallLinkage.keep(12, CallLinkage.link(siteHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError) null);
            } catch (LinkageError err) {
                local0 = CallLinkage.keep(12, (Object) null, err);
            }
        }
        try {
            return (String) ((CallSite) local0.get()).getTarget().invokeExact(A, B);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static String siteString12(int A, long B) {
        CallLinkage local0 = CallLinkage.cells.get(13);
        if (local0 == null) {
            try {
                local0 = CallLinkage.keep(13, CallLinkage.link(siteHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError) null);
            } catch (LinkageError err) {
                local0 = CallLinkage.keep(13, (Object) null, err);
            }
        }
        try {
            return (String) ((CallSite) local0.get()).getTarget().invokeExact(A, B);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static String siteString13(int A, long B) {
        CallLinkage local0 = CallLinkage.cells.get(14);
        if (local0 == null) {
            try {
                local0 = CallLinkage.keep(14, CallLinkage.link(siteHandle(), MethodHandles.lookup(), "", siteType()), (LinkageError) null);
            } catch (LinkageError err) {
                local0 = CallLinkage.keep(14, (Object) null, err);
            }
        }
        try {
            return (String) ((CallSite) local0.get()).getTarget().invokeExact(A, B);
        } catch (Throwable e) {
            throw CallLinkage.pass(e);
        }
    }

    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(15);

        final Object value;

        final LinkageError error;

        CallLinkage(Object v, LinkageError e) {
            value = v;
            error = e;
        }

        static CallLinkage keep(int i, Object v, LinkageError e) {
            cells.compareAndSet(i, null, new CallLinkage(v, e));
            return (CallLinkage) cells.get(i);
        }

        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        static Object link(MethodHandle bsm, Object... args) {
            try {
                Object r = bsm.invokeWithArguments(args);
                if (!(r instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) r).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return r;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class) args[2])
                        .invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException rex) {
            if (rex.getCause() instanceof LinkageError)
                return (LinkageError) rex.getCause();
            LinkageError err = new IncompatibleClassChangeError(rex.getMessage());
            if (rex instanceof IllegalAccessException)
                err = new IllegalAccessError(rex.getMessage());
            if (rex instanceof NoSuchMethodException)
                err = new NoSuchMethodError(rex.getMessage());
            if (rex instanceof NoSuchFieldException)
                err = new NoSuchFieldError(rex.getMessage());
            err.initCause(rex.getCause() == null ? rex : rex.getCause());
            return err;
        }

        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }
    }
}
