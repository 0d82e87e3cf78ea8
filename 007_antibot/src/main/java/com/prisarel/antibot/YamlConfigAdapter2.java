/*
 * Adapts Bukkit YAML configurations to the ObjectSerializer interface, so every instance method
 * casts its untyped argument to a FileConfiguration and forwards the call to it. load2 reads a
 * file as UTF-8 through a reader and, if that path throws NoSuchMethodError, switches this
 * instance to loading from the file directly and logs a message. The message text comes from a
 * call site that is linked lazily: bootstrapHandle finds the bootstrap c, c binds a
 * MutableCallSite to the decrypting method a, and CallLinkage caches both results in an atomic
 * array. The static initializers must run in their written order, because initStrings fills
 * encryptedValues, which is created just above it, and a reads the cache and encryptedValues
 * arrays.
 */
package com.prisarel.antibot;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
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
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

class YamlConfigAdapter2 implements ObjectSerializer {

    /**
     * Both shifted operands are 0, so this is 0 and keys() passes false to getKeys, which lists
     * only a section's direct children.
     */
    private static int deepKeys = 0 >>> 202 | 0 << ~202 + 1;

    final PluginBridge2 plugin;

    /**
     * Starts false and becomes true after a reader-based load throws NoSuchMethodError, after
     * which every later load2 on this instance reads the file directly.
     */
    private boolean useFileLoad;

    YamlConfigAdapter2(PluginBridge2 plugin) {
        this.plugin = plugin;
    }

    /**
     * Every other instance method goes through this cast, so an argument that is not a
     * FileConfiguration fails with ClassCastException.
     */
    @Override
    public FileConfiguration snapshot(Object serializable) {
        return (FileConfiguration) serializable;
    }

    @Override
    public File getFile() {
        return plugin.plugin.getHandler();
    }

    @Override
    public boolean contains(Object serializable, String path) {
        return snapshot(serializable).isSet(path);
    }

    @Override
    public void save2(Object serializable, File file) throws IOException {
        snapshot(serializable).save(file);
    }

    @Override
    public void set2(Object serializable, String path, Object obj) {
        snapshot(serializable).set(path, obj);
    }

    @Override
    public Object get2(Object serializable, String path) {
        return snapshot(serializable).get(path);
    }

    @Override
    public void remove(Object serializable, String path) {
        snapshot(serializable).options().header(path);
    }

    /**
     * Returns a new YamlConfiguration on each call, never a shared one, and surfaces every
     * failure, checked or not, as an unchecked rethrow of the original throwable.
     */
    @Override
    public Object load2(File file) {
        try {
            YamlConfiguration mem = new YamlConfiguration();
            if (useFileLoad) {
                mem.load(file);
                return mem;
            }
            // noOpenOptions is 0, so no open options are passed. The reader closes before the
            // stream, and both close before the NoSuchMethodError handler runs.
            try (BufferedInputStream is = FileIo.openInput(file, new OpenOption[noOpenOptions])) {
                try (InputStreamReader reader = new InputStreamReader(is, StandardCharsets.UTF_8)) {
                    mem.load(reader);
                    return mem;
                }
            } catch (NoSuchMethodError e) {
                // Reader-based loading is unavailable; fall back to loading from the file directly
                useFileLoad = fileLoadFlag != 0;
                // The message text comes from callSite with index 0 and a seed formed by XORing
                // the two key parts. The retry below relies on useFileLoad now being true, because
                // fileLoadFlag is nonzero, so it takes the direct-file branch instead of recursing
                // again.
                ErrorLogger.log(callSite(siteIndex, keyPartOne ^ keyPartTwo), new Object[noArguments]);
                return load2(file);
            }
        } catch (Throwable t) {
            // sneakyThrow0 lets a checked IOException or parse exception escape a method that
            // declares none.
            throw sneakyThrow0(t);
        }
    }

    @Override
    public Set<String> keys(Object serializable, String path) {
        ConfigurationSection section = snapshot(serializable).getConfigurationSection(path);
        // A missing section yields a fresh, empty HashSet, so callers never receive null.
        return section != null ? section.getKeys(deepKeys != 0) : new HashSet<>();
    }

    @Override
    public List<?> filter(Object serializable, String path, List<?> list) {
        // When the path is set, Bukkit's getList is asked for the stored list with the given list
        // as its default. When the path is unset, the given list comes back unchanged.
        return contains(serializable, path) ? snapshot(serializable).getList(path, list) : list;
    }

    @Override
    public List<String> merge(Object serializable, String path, List<String> list) {
        // Once the path is set, the stored string list is returned and the given list is ignored.
        // The given list is only a fallback for unset paths.
        return contains(serializable, path) ? snapshot(serializable).getStringList(path) : list;
    }

    /**
     * Integer.reverse(0) is 0, so the logger receives an empty argument array.
     */
    private static int noArguments = Integer.reverse(0);

    private static int noOpenOptions = 0 >>> 70 | 0 << ~70 + 1;

    private static int fileLoadFlag;

    static {
        // A shift distance uses only its low five bits. 144 mod 32 is 16, so 65536>>>16 is 1, and
        // -144 mod 32 is also 16, so 65536<<16 overflows to 0. The flag is therefore 1|0 = 1.
        fileLoadFlag = 65536 >>> 144 | 65536 << ~144 + 1;
    }

    /**
     * These two are never used alone. Their XOR is the seed that load2 passes to callSite.
     */
    private static long keyPartOne;
    private static long keyPartTwo;

    static {
        keyPartOne = Long.reverse(-3437301120895574282L);
        keyPartTwo = Long.reverse(-4323455642275676160L);
    }

    // The name is fixed: the bootstrap method c resolves this method by the name "a".
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is mixed with two constants to give the 64-bit key material, so a different
        // seed gives a different key.
        long key = seed ^ 0x23L ^ 0xcc0a8c4b737bc6e8L;
        // Decryption runs only on the first request for an index, and later calls return the
        // cached string. The index must be below the cache length, which is 1.
        if (cache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (11 + 57), (byte) (13 + 56),
                        (byte) (67 + 16), 47, (byte) (53 + 14), (byte) (12 + 54), (byte) (30 + 37), (byte) (45 + 2),
                        (byte) (69 + 11), (byte) (40 + 35), (byte) (39 + 28), (byte) (25 + 58), (byte) (10 + 43),
                        (byte) (59 + 21), (byte) (24 + 73), 100, (byte) (61 + 39), (byte) (25 + 80), (byte) (97 + 13),
                        (byte) (81 + 22)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (25 + 43), 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(EncodedStringsE.decode("\u0102\u010f\u010e\u00d1\u0111\u010d\u0108\u0111\u011c\u010b\u00d8\u010b\u0119\u0120\u0116\u0110\u011e\u0124\u00e0\u047b\u047b\u0447\u046c\u046b\u0460\u046a\u0471\u046e\u047b", (byte) 16, 66));
            }
            // The long is split into eight bytes, most significant first. For example, a key of
            // 0x0102030405060708 gives the bytes 01 02 03 04 05 06 07 08, because shifting left by
            // i*8 and then right by 56 isolates byte i.
            byte[] bytes = new byte[8];
            bytes[0] = (byte) ((long) key >>> 56);
            for (int i = 1; i < 8; ++i) {
                bytes[i] = (byte) ((long) key << (long) i * 8L >>> 56);
            }
            // DESKeySpec takes the first eight bytes as the key, which is exactly the array built
            // above.
            DESKeySpec keySpec = new DESKeySpec(bytes);
            SecretKey derivedKey = keyFactory.generateSecret(keySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, derivedKey, ivSpec);
            // The stored value is Base64 text. It is decoded to ciphertext, decrypted, and the
            // result is read as UTF-8.
            byte[] secretBytes = Base64.getDecoder().decode(encryptedValues[index]);
            cache[index] = new String(cipher.doFinal(secretBytes), StandardCharsets.UTF_8);
        }
        return cache[index];
    }

    private static int siteIndex;

    static {
        // Reversing 0 gives 0, so the only call site uses index 0, which is the single slot in
        // both arrays.
        siteIndex = Integer.reverse(0x0);
    }

    private static long keySeed;

    private static int encryptedCount;

    static {
        // Shifting right by 25 and then by 5 moves bit 30 down to bit 0, so exactly one encrypted
        // value is stored.
        encryptedCount = 0x40000000 >>> 25 >>> 5;
    }

    private static int cacheSize;

    static {
        // Reversing the bits moves bit 31 to bit 0, giving 1, which matches encryptedCount so that
        // both arrays are indexed alike.
        cacheSize = Integer.reverse(0x80000000);
    }

    private static String[] cache;

    static {
        cache = new String[cacheSize];
    }

    private static String[] encryptedValues;

    static {
        // This must run before the block that calls initStrings, which writes into this array.
        encryptedValues = new String[encryptedCount];
    }

    static {
        initStrings();
    }

    /**
     * Runs once during class initialization. Any failure escapes unchecked, which makes the class
     * fail to initialize.
     */
    private static void initStrings() {
        try {
            keySeed = 8032714648585384459L;
            long seed = keySeed;
            long key = seed ^ 0xcc0a8c4b737bc6e8L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (50 + 18), (byte) (26 + 43), 83, 47,
                    (byte) (2 + 65), (byte) (7 + 59), (byte) (50 + 17), (byte) (4 + 43), (byte) (24 + 56),
                    (byte) (10 + 65), (byte) (59 + 8), (byte) (66 + 17), (byte) (16 + 37), (byte) (53 + 27),
                    (byte) (78 + 19), (byte) (72 + 28), (byte) (57 + 43), (byte) (10 + 95), (byte) (104 + 6),
                    (byte) (18 + 85)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (35 + 33), 69, 83}, StandardCharsets.UTF_8));
            byte[] secretBytes = new byte[8];
            secretBytes[0] = (byte) ((long) key >>> 56);
            for (int i = 1; i < 8; ++i) {
                secretBytes[i] = (byte) ((long) key << (long) i * 8L >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(secretBytes);
            SecretKey derivedKey = keyFactory.generateSecret(keySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, derivedKey, ivSpec);
            // The bound is 1, so the loop body runs only with i equal to 0 and fills slot 0
            // through the first case.
            for (int i = 0, length = 1; i < length; ++i) {
                switch (i) {
                    case 0:
                        encryptedValues[0] = StringCipherG.decode("\u00d9\u00d8\u00f6\u00fd\u00f8\u00d3\u00d8\u00ca\u00fb\u00e2\u0104\u00fb\u0100\u00e9\u00e9\u00ec\u010c\u00e6\u00f2\u00f9\u0106\u00e6\u0107\u011c\u00d8\u00f4\u00fd\u010f\u0101\u00db\u00f2\u00ef\u00f3\u00f6\u011e\u0119\u0126\u00fe\u00eb\u00ec\u00f9\u00ee\u00fb\u00e7\u0113\u0126\u00ef\u0135\u0117\u012f\u0115\u0121\u010f\u0129\u0125\u013b\u0138\u010c\u0129\u012b\u010c\u00f5\u0114\u0102\u011b\u011f\u0132\u0148\u0129\u0128\u0128\u013e\u0138\u0122\u010b\u011e\u012c\u013e\u0132\u0148\u0129\u014d\u012a\u0138\u0148\u0126\u0133\u012b\u0151\u0159\u0116\u0140\u0133\u0159\u011e\u0120\u014e\u0162\u015a\u0149\u0120\u015b\u013b\u016e\u0124\u0137\u0140\u0123\u0167\u0142\u014d\u0155\u0173\u0160\u0160\u0174\u0151\u0153\u014e\u0176\u014d\u013f\u0157\u013c\u0172\u0142\u0180\u0152\u0159\u015b\u0181\u017f\u0158\u0142\u0178\u0189\u0181\u0180\u018a\u0155", (byte) 7, 65);
                        break;
                    case 1:
                        encryptedValues[0] = CredentialTexts.decode("\u0416\u0415\u0433\u043a\u0435\u0410\u0415\u0407\u0438\u041f\u0441\u0438\u043d\u0426\u0426\u0429\u0449\u0423\u042f\u0436\u0443\u0423\u0444\u0459\u0415\u0431\u043a\u044c\u043e\u0418\u042f\u042c\u0430\u0433\u045b\u0456\u0463\u043b\u0428\u0429\u0436\u042b\u0438\u0424\u0450\u0463\u042c\u0472\u0454\u046c\u0452\u045e\u044c\u0466\u0462\u0478\u0475\u0449\u0466\u0468\u0449\u0432\u0451\u043f\u0458\u045c\u046f\u0485\u0466\u0465\u0465\u047b\u0475\u045f\u0448\u045b\u0469\u047b\u046f\u0485\u0466\u048a\u0467\u0475\u0485\u0463\u0470\u0468\u048e\u0496\u0453\u047d\u0470\u0496\u045b\u045d\u048b\u049f\u0497\u0486\u045d\u0498\u0478\u04ab\u0461\u0474\u047d\u0460\u04a4\u047f\u048a\u0492\u04b0\u049d\u049d\u04b1\u048e\u0490\u048b\u04b3\u048a\u047c\u0494\u0479\u04af\u047f\u04bd\u048f\u04bd\u0496\u0484\u049c\u0495\u0498\u04a7\u049e\u04a5\u0484\u04bf\u0492", (byte) 7, 67);
                        break;
                    case 2:
                        encryptedValues[0] = TextDecoder.decode("\u00d1\u00fa\u00f5\u00e1\u00ca\u00fa\u010b\u010b\u00d6\u010f\u00f0\u00d5", (byte) 7, 65);
                        break;
                    case 4:
                        encryptedValues[0] = DescriptorDecoder.unmask("\u041a\u0410\u040e\u0406\u0422\u0404\u0401\u0425\u0449\u0438\u0419\u0412", (byte) 7, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow0(t);
        }
    }

    /**
     * The unchecked cast is erased at runtime, so any throwable, including checked ones, is
     * rethrown as is. The RuntimeException return type lets callers write "throw", so the compiler
     * sees that the path ends.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow0(Throwable t) throws T {
        throw (T) t;
    }

    // Bootstrap for callSite; resolved by the name "c" in bootstrapHandle.
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // asType adapts the found handle to the type requested at link time. Wrapping it in a
            // MutableCallSite gives CallLinkage.site a CallSite whose target type it can check.
            return new MutableCallSite(caller.findStatic(YamlConfigAdapter2.class, new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA.decode("\u04f1\u0513\u0515\u04f5\u0519\u0538\u0530\u0546\u0532\u0501\u053f\u0535\u0543\u053d\u0506\u052b\u054d\u054c\u0544\u054a\u0544\u0519", (byte) 92, 68), YamlConfigAdapter2.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(EncodedStringTable13.decode("\u019a\u01a7\u01a6\u0169\u01a9\u01a5\u01a0\u01a9\u01b4\u01a3\u0170\u01a3\u01b1\u01b8\u01ae\u01a8\u01b6\u01bc\u0178\u0513\u0513\u04df\u0504\u0503\u04f8\u0502\u0509\u0506\u0513\u018e", (byte) 92, 65) + name + DescriptorDecoder.decode("\u0552", (byte) 92, 70) + type.toString(), e);
        }
    }

    /**
     * Links the call site on first use through cell 0, then calls its target with the index and
     * seed to get the decrypted string.
     */
    private static String callSite(int id, long seed) {
        CallLinkage linkage = CallLinkage.cells.get(0);
        if (linkage == null) {
            try {
                // The site type (int,long)String is checked against the target returned by the
                // bootstrap. A LinkageError is stored in the cell so that later calls rethrow it
                // instead of retrying.
                linkage = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs an exact match with (int,long)String, so changing the String cast
            // or the argument types would make this throw WrongMethodTypeException.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, seed);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Finds and caches the bootstrap method c in cell 1. A reflective failure is first turned into
     * a matching LinkageError and cached like a direct LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(1, (MethodHandles.lookup()).findStatic(YamlConfigAdapter2.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // This must match the parameter list of c exactly, or findStatic fails with
        // NoSuchMethodException.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType callSiteType() {
        // This is the shape of a's parameters and result after asType, and the exact type that
        // callSite uses with invokeExact.
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Holds either a resolved value or the error from resolving it. Only two slots exist: slot 0
     * for the call site and slot 1 for the bootstrap handle.
     */
    private static final class CallLinkage {

        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(2);

        final Object value;

        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first writer wins: compareAndSet stores only into an empty cell, and the stored
         * entry is then re-read. Under a race, every thread therefore sees the same value or
         * error.
         */
        static CallLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }

        /**
         * A cached failure is rethrown on every access, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are the lookup, the name and the MethodType. The result must be a CallSite whose
         * target type equals args[2]. Errors pass through unchanged, and any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (result instanceof CallSite) {
                    CallSite site = (CallSite) result;
                    if (site.getTarget().type().equals(args[2])) {
                        return site;
                    }
                    throw new WrongMethodTypeException();
                }
                throw new ClassCastException();
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a handle that takes at least two parameters and whose first parameter is a
         * Lookup. The bootstrap result is passed through identity on the class in args[2], which
         * casts it to that class.
         */
        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the closest LinkageError is chosen,
         * with IncompatibleClassChangeError as the default, and the original cause, or else the
         * exception itself, is kept as its cause.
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
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Works like sneakyThrow0: it rethrows whatever the call-site target threw without
         * wrapping it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

    }

}
