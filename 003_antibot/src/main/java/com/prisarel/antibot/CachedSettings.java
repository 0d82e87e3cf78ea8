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

public abstract class CachedSettings {

    static LinkTarget[][] cacheGroups;
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static int decodedCount = Integer.reverse(268435456);
    private static int encodedCount = 4 >>> 223 | 4 << ~223 + 1;
    private static int unsetLevel = Integer.reverse(-1);
    private static int keyIndex = Integer.reverse(0);
    private static long keyA = Long.reverse(-1652944151993176423L);
    private static long keyB = Long.reverse(7493989779944505344L);
    private static int argCount = 25165824 >>> 247 | 25165824 << ~247 + 1;
    private static int accessorIndex = Integer.reverse(0);
    private static int argIndex = Integer.reverse(Integer.MIN_VALUE);
    private static int argLength = Integer.reverse(1073741824);
    private static int emptyLevel = Integer.reverse(-1);
    private static int nullValueKey = 4 >>> 194 | 4 << ~194 + 1;
    private static long nullValueSeed = Long.reverse(-9146933931937681767L);
    private static int nullResultKey = Integer.reverse(1073741824);
    private static long nullResultSeed = Long.reverse(-9146933931937681767L);
    private static int storeIndexKey = Integer.reverse(-1073741824);
    private static long storeIndexSeed = Long.reverse(-9146933931937681767L);
    private static int storeArgCount = (12 >>> 162 | 12 << -162) & ~0;
    private static int storeAccessorIndex = Integer.reverse(0);
    private static int storeArgIndex = Integer.reverse(Integer.MIN_VALUE);
    private static int storeArgLength = 4 >>> 225 | 4 << -225;
    private static int putTranslateFlag = (524288 >>> 51 | 524288 << ~51 + 1) & ~0;
    private static int setTranslateFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int nullPathsKey = 536870912 >>> 91 | 536870912 << ~91 + 1;
    private static int nullPathsMask = Integer.reverse(-1);
    private static long nullPathsSeed = Long.reverse(-9146933931937681767L);
    private static int emptyPathsKey = (40960 >>> 205 | 40960 << ~205 + 1) & ~0;
    private static int emptyPathsMask = (-1 >>> 109 | -1 << ~109 + 1) & ~0;
    private static long emptySeed = Long.reverse(-9146933931937681767L);
    private static int missingKey = 768 >>> 39 | 768 << -39;
    private static long missingSeed = Long.reverse(-9146933931937681767L);
    private static int startIndex = Integer.reverse(0);
    private static int accessorStart = 0 >>> 130 | 0 << -130;
    private static int loadAllTranslateFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int indexOffset = Integer.reverse(Integer.MIN_VALUE);
    private static int copySourceStart = Integer.reverse(0);
    private static int copyTargetStart = Integer.reverse(0);
    private static int lastGroupOffset = (8388608 >>> 215 | 8388608 << ~215 + 1) & ~0;
    private static int initialLevel = 0 >>> 92 | 0 << ~92 + 1;
    private static int initialGroups = 8192 >>> 237 | 8192 << ~237 + 1;
    private static int initialGroupIndex = Integer.reverse(0);
    private static int groupStart = 0 >>> 143 | 0 << ~143 + 1;
    private static int entryStart = Integer.reverse(0);
    private static int labelRow = Integer.reverse(0);
    private static int splitKey = Integer.reverse(-536870912);
    private static long splitSeed = Long.reverse(-9146933931937681767L);
    private static int pathStart = (0 >>> 216 | 0 << ~216 + 1) & ~0;
    private static int tailSkip = (1024 >>> 106 | 1024 << ~106 + 1) & ~0;
    private static int valueTailOffset = Integer.reverse(Integer.MIN_VALUE);
    private static long stringKey;
    private static boolean enabled;

    static {
        CachedSettings.decodedStrings = new String[decodedCount];
        CachedSettings.encodedStrings = new String[encodedCount];
        initEncodedStrings();
    }

    public static void registerAll(ValueAccessor[] accessors, LabelPriority priority,
                                   ConfigOptions options) {
        ValueAccessor[] array2;
        int length = (array2 = accessors).length;
        for (int j = CachedSettings.accessorStart; j < length; ++j) {
            ValueAccessor accessor = array2[j];
            load(accessor, priority, options, CachedSettings.loadAllTranslateFlag != 0);
        }
    }

    public static void set(ValueAccessor accessor, Object value) {
        store(accessor, accessor.getKey(), value, CachedSettings.setTranslateFlag != 0);
    }

    @Generated
    public static boolean isEnabled() {
        return enabled;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Nullable
    public static Object getCached(final ValueAccessor accessor, final LabelPriority priority) {
        final int level = priority.level;
        if (level == CachedSettings.unsetLevel) {
            return null;
        }
        final LinkTarget[] group = cacheGroups[level];
        final int index = accessor.getIndex();
        if (index < group.length) {
            final LinkTarget linkTarget = group[index];
            return (linkTarget != null) ? linkTarget.value : null;
        }
        final String format = indexErrorFormat(CachedSettings.keyIndex, CachedSettings.keyA ^ CachedSettings.keyB);
        final Object[] args = new Object[CachedSettings.argCount];
        args[CachedSettings.accessorIndex] = accessor;
        args[CachedSettings.argIndex] = index;
        args[CachedSettings.argLength] = group.length;
        throw new ArrayIndexOutOfBoundsException(String.format(format, args));
    }

    // The name of this method is looked up reflectively by bootstrapMethod.
    private static String a(final int index, final long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x16L ^ 0x4267781e0ac4163L;
        if (CachedSettings.decodedStrings[index] == null) {
            Cipher instance;
            SecretKeyFactory instance2;
            try {
                instance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                instance2 = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(ErrorTextDecoder.decipher("", (byte) 96, 67));
            }
            final byte[] array = new byte[8];
            array[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte) (key << i * 8 >>> 56);
            }
            instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            CachedSettings.decodedStrings[index] = new String(instance.doFinal(Base64.getDecoder().decode(CachedSettings.encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return CachedSettings.decodedStrings[index];
    }

    private static Object resolveValue(final String[] paths, Object fallback, final ConfigOptions options,
                                       int index) {
        if (index >= paths.length) {
            return fallback;
        }
        final Object lookup = options.lookup(paths[index++]);
        return ((lookup != null) && ((fallback == null) || (fallback instanceof Iterable) || fallback.getClass().isAssignableFrom(lookup.getClass()))) ? lookup : resolveValue(paths, fallback, options,
                index);
    }

    private static synchronized void ensureGroup(final LabelPriority labelPriority) {
        if (CachedSettings.cacheGroups != null) {
            final LinkTarget[][] array = new LinkTarget[CachedSettings.cacheGroups.length + CachedSettings.indexOffset][];
            System.arraycopy(CachedSettings.cacheGroups, CachedSettings.copySourceStart, array, CachedSettings.copyTargetStart,
                    CachedSettings.cacheGroups.length);
            final int n = array.length - CachedSettings.lastGroupOffset;
            labelPriority.level = n;
            array[n] = new LinkTarget[labelPriority.priority];
            CachedSettings.cacheGroups = array;
        } else {
            labelPriority.level = CachedSettings.initialLevel;
            final LinkTarget[][] cacheGroups = new LinkTarget[CachedSettings.initialGroups][];
            cacheGroups[CachedSettings.initialGroupIndex] = new LinkTarget[labelPriority.priority];
            CachedSettings.cacheGroups = cacheGroups;
        }
    }

    public static void put(ValueAccessor accessor, LabelPriority priority, Object value) {
        store(accessor, priority, value, CachedSettings.putTranslateFlag != 0);
    }

    public static JSONObject toJson(final boolean skipExcluded) {
        final JSONObject jsonObject = new JSONObject();
        if (CachedSettings.cacheGroups == null) {
            return jsonObject;
        }
        final Map<String, JSONObject> map = new HashMap<String, JSONObject>();
        final LinkTarget[][] cacheGroups = CachedSettings.cacheGroups;
        for (int length = cacheGroups.length, i = CachedSettings.groupStart; i < length; ++i) {
            final LinkTarget[] array = cacheGroups[i];
            for (int length2 = array.length, j = CachedSettings.entryStart; j < length2; ++j) {
                final LinkTarget target = array[j];
                if (target != null) {
                    final ValueAccessor site = target.site;
                    if (skipExcluded && site instanceof ExcludedValue) {
                        break;
                    }
                    final String label = target.type.label;
                    JSONObject jsonObject2 = map.computeIfAbsent(label, name -> {
                        final JSONObject jsonObject4 = new JSONObject();
                        jsonObject.put(label, (Object) jsonObject4);
                        return jsonObject4;
                    });
                    final String[] split = site.getConfig().getPaths()[CachedSettings.labelRow].split(splitPattern(CachedSettings.splitKey, CachedSettings.splitSeed));
                    int n = CachedSettings.pathStart;
                    while (true) {
                        if (n >= split.length - CachedSettings.tailSkip) {
                            jsonObject2.put(split[split.length - CachedSettings.valueTailOffset], (target.value != null) ? target.value : JSONObject.NULL);
                            break;
                        }
                        final JSONObject jsonObject3 = new JSONObject();
                        final Map<String, JSONObject> map2 = map;
                        final String s = n + split[n];
                        final JSONObject value = jsonObject2;
                        final String[] array2 = split;
                        final int n2 = n;
                        jsonObject2 = map2.computeIfAbsent(s, name -> {
                            final JSONObject jsonObject5 = jsonObject3;
                            value.put(array2[n2], jsonObject5);
                            return jsonObject5;
                        });
                        ++n;
                    }
                }
            }
        }
        return jsonObject;
    }

    private static void initEncodedStrings() {
        try {
            CachedSettings.stringKey = -7389061922063519593L;
            long key = CachedSettings.stringKey ^ 0x4267781e0ac4163L;
            final Cipher instance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final SecretKeyFactory instance2 = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final byte[] array = new byte[8];
            array[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte) (key << i * 8 >>> 56);
            }
            instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            int passCount = 1;
            int j = 0;
            while (j < passCount) {
                switch (j) {
                    case 0: {
                        CachedSettings.encodedStrings[0] = StringDecoderD.reveal("", (byte) 120, 65);
                        CachedSettings.encodedStrings[1] = StringDecoder3.decode("", (byte) 120, 66);
                        CachedSettings.encodedStrings[2] = StringDecoder72.unmask("", (byte) 120, 69);
                        CachedSettings.encodedStrings[3] = StringDecoderB5.decode("", (byte) 120, 66);
                        CachedSettings.encodedStrings[4] = StringDecoder72.decode("", (byte) 120, 66);
                        CachedSettings.encodedStrings[5] = StringDecoder22.restore("", (byte) 120, 70);
                        CachedSettings.encodedStrings[6] = StringDecoderC.decode("", (byte) 120, 66);
                        CachedSettings.encodedStrings[7] = StringDecoderB6.decode("", (byte) 120, 66);
                        break;
                    }
                    case 1: {
                        CachedSettings.encodedStrings[0] = StringDecoderG2.unmask("", (byte) 120, 69);
                        CachedSettings.encodedStrings[1] = ExceptionMessageDecoder.reveal("", (byte) 120, 65);
                        CachedSettings.encodedStrings[2] = StringDecoderB2.unscramble("", (byte) 120, 68);
                        CachedSettings.encodedStrings[3] = StringDecoderG2.decipher("", (byte) 120, 67);
                        CachedSettings.encodedStrings[4] = StringDecoderI.reveal("", (byte) 120, 65);
                        CachedSettings.encodedStrings[5] = StringDecoder7.unscramble("", (byte) 120, 68);
                        CachedSettings.encodedStrings[6] = StringDecoderD.unmask("", (byte) 120, 69);
                        CachedSettings.encodedStrings[7] = StringDecoderC.unscramble("", (byte) 120, 68);
                        break;
                    }
                    case 2: {
                        CachedSettings.encodedStrings[0] = StringDecoder11.reveal("", (byte) 120, 65);
                        break;
                    }
                    case 4: {
                        CachedSettings.encodedStrings[0] = StringDecoderB.unscramble("", (byte) 120, 68);
                        break;
                    }
                    default:
                        break;
                }
                ++j;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static Object bootstrapMethod(final MethodHandles.Lookup caller, final String name,
                                          final MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(CachedSettings.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 11, 66),
                            CachedSettings.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(LinkageTextDecoder.unscramble("", (byte) 11, 68) + name
                    + ErrorTextDecoder.decipher("", (byte) 11, 67) + type.toString(), ex);
        }
    }

    public static void load(final ValueAccessor accessor, final LabelPriority priority, final ConfigOptions options, final boolean translateAmpersand) {
        final String[] paths = accessor.getConfig().getPaths();
        if (paths == null) {
            throw new IllegalArgumentException(nullPathsMessage(CachedSettings.nullPathsKey & CachedSettings.nullPathsMask, CachedSettings.nullPathsSeed));
        }
        if (paths.length == 0) {
            throw new IllegalArgumentException(emptyPathsMessage(CachedSettings.emptyPathsKey & CachedSettings.emptyPathsMask, CachedSettings.emptySeed));
        }
        Object value = accessor.getFallback();
        if (value == null) {
            throw new IllegalArgumentException(nullFallbackMessage(CachedSettings.missingKey, CachedSettings.missingSeed) + String.valueOf(accessor));
        }
        value = resolveValue(paths, value, options, CachedSettings.startIndex);
        store(accessor, priority, value, translateAmpersand);
    }

    public static void setEnabled(final boolean enabled) {
        Logger2.setEnabled(enabled);
        CachedSettings.enabled = enabled;
    }

    // Lazily linked call sites that decrypt the string constants through bootstrapMethod.
    private static String indexErrorFormat(final int key, final long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(CachedSettings.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String nullValueMessage(final int key, final long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String nullResultMessage(final int key, final long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String storeIndexMessage(final int key, final long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String splitPattern(final int key, final long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String nullPathsMessage(final int key, final long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String emptyPathsMessage(final int key, final long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String nullFallbackMessage(final int key, final long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    public static void store(ValueAccessor accessor, LabelPriority priority, Object value, boolean translateAmpersand) {
        // initialize cache
        if (priority.level == CachedSettings.emptyLevel) {
            ensureGroup(priority);
        }

        if (value == null) {
            // null value
            throw new IllegalArgumentException(nullValueMessage(CachedSettings.nullValueKey, CachedSettings.nullValueSeed));
        }

        // let the accessor resolve the value
        value = accessor.resolve(accessor, value);

        if (value == null) {
            // resolved value is null
            throw new IllegalArgumentException(nullResultMessage(CachedSettings.nullResultKey, CachedSettings.nullResultSeed));
        }

        if (translateAmpersand) {
            if (value instanceof String) {
                value = TextDecoder.translateAmpersands((String) value);
            } else if (value instanceof List) {
                List<Object> list = new ArrayList((List<?>) value);
                if (!list.isEmpty()) {
                    list.replaceAll(text -> {
                        if (text instanceof String) {
                            text = TextDecoder.translateAmpersands((String) text);
                        }
                        return text;
                    });
                }
                value = ReadOnlyList.copyOf(list);
            }
        }

        final LinkTarget[] array = cacheGroups[priority.level];
        final int index = accessor.getIndex();
        if (index < array.length) {
            array[index] = new LinkTarget(accessor, priority, value);
        } else {
            final String format = CachedSettings.storeIndexMessage(CachedSettings.storeIndexKey, CachedSettings.storeIndexSeed);
            final Object[] args = new Object[CachedSettings.storeArgCount];
            args[CachedSettings.storeAccessorIndex] = accessor;
            args[CachedSettings.storeArgIndex] = index;
            args[CachedSettings.storeArgLength] = array.length;
            throw new ArrayIndexOutOfBoundsException(String.format(format, args));
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells =
                new AtomicReferenceArray<>(9);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(final int cell, final Object value,
                                    final LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0)
                        != MethodHandles.Lookup.class) {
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

        static LinkageError failure(final ReflectiveOperationException error) {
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
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable error) throws T {
            throw (T) error;
        }
    }

}
