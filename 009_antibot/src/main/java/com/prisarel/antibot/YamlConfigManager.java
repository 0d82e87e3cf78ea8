/*
 * Implements DataStore on Bukkit YAML: readFile builds a YamlConfiguration, and the other methods
 * cast the data object back to FileConfiguration to read, test or write paths. Loading first tries
 * a UTF-8 reader. When the server lacks that method, loading switches for good to the file, after
 * logging a message. That message comes from invokeDecrypt, which links a MutableCallSite through
 * a reflectively found bootstrap method to a(). a() DES-decrypts a Base64 entry that the static
 * initializer put in stringCache and caches the text.
 */
package com.prisarel.antibot;

import java.io.BufferedInputStream;
import java.io.File;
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

class YamlConfigManager
implements DataStore {
    /**
     * Becomes true once the reader-based load throws NoSuchMethodError; afterwards each readFile
     * on this instance loads straight from the file.
     */
    private boolean legacyLoading;
    final PluginBridge plugin;
    private static int noOptions;
    private static String[] stringCache;
    private static int siteSeed;
    private static int legacyTrigger;
    private static int stringCacheSize;
    private static long keyBits;
    private static String[] decryptedCache;
    private static long cipherKey;
    private static int decryptCacheSize;
    private static int includeKeys;

    static {
        // The shift expressions below are 32-bit rotations. siteSeed rotates 0 and stays 0, while
        // decryptCacheSize and stringCacheSize each rotate one set bit down to bit 0 and become 1,
        // so both caches hold one slot. legacyTrigger is 1, and includeKeys 0 makes listKeys
        // shallow.
        noOptions = Integer.reverse(0);
        legacyTrigger = Integer.reverse(Integer.MIN_VALUE);
        siteSeed = (Integer.reverse(0) >>> 96 | Integer.reverse(0) << ~96 + 1) & ~0;
        cipherKey = Long.reverse(-7815297257126054407L);
        includeKeys = Integer.reverse(0);
        decryptCacheSize = (Integer.MIN_VALUE >>> 255 | Integer.MIN_VALUE << ~255 + 1) & ~0;
        stringCacheSize = (536870912 >>> 29 | 536870912 << ~29 + 1) & ~0;
        // The arrays must exist before initStrings runs, because it writes into stringCache.
        decryptedCache = new String[decryptCacheSize];
        stringCache = new String[stringCacheSize];
        YamlConfigManager.initStrings();
    }

    @Override
    public File getFile() {
        return this.plugin.delegate.getFile();
    }

    YamlConfigManager(PluginBridge delegate) {
        this.plugin = delegate;
    }

    @Override
    public FileConfiguration load2(Object data) {
        return (FileConfiguration)data;
    }

    @Override
    public void writeFile(Object data, File file) {
        this.load2(data).save(file);
    }

    @Override
    public Object readFile(File file) {
        try {
            YamlConfiguration config = new YamlConfiguration();
            if (this.legacyLoading) {
                config.load(file);
            } else {
                // noOptions is 0, so an empty OpenOption array is passed; try-with-resources
                // closes the reader and the stream even when load fails.
                try (BufferedInputStream in = FileUtils.openInput(file, new OpenOption[noOptions]);
                     InputStreamReader inputReader = new InputStreamReader(in, StandardCharsets.UTF_8);){
                    config.load(inputReader);
                } catch (NoSuchMethodError ignored) {
                    // Older servers lack the reader-based loader; fall back to loading from the file directly
                    this.legacyLoading = legacyTrigger != 0;
                    // The logged text is cache entry siteSeed (0), resolved through invokeDecrypt
                    // with cipherKey as the mask.
                    ErrorLogger.log(YamlConfigManager.invokeDecrypt(siteSeed, cipherKey));
                    // legacyTrigger is nonzero, so this call takes the config.load(file) branch
                    // and cannot recurse again.
                    return this.readFile(file);
                }
            }
            return config;
        } catch (Throwable throwable) {
            // Every throwable, checked ones included, leaves unchanged rather than wrapped.
            throw YamlConfigManager.rethrow(throwable);
        }
    }

    @Override
    public List<String> mergeList(Object data, String path, List<String> defaults) {
        // Falls back to defaults only when the path is unset, so a set but empty list still wins.
        return this.contains(data, path) ? this.load2(data).getStringList(path) : defaults;
    }

    @Override
    public Set<String> listKeys(Object data, String path) {
        ConfigurationSection section = this.load2(data).getConfigurationSection(path);
        // getKeys(false) returns only direct child keys; a missing section yields a new empty
        // HashSet rather than null.
        return section != null ? section.getKeys(includeKeys != 0) : new HashSet<String>();
    }

    @Override
    public List<?> putAll(Object data, String path, List<?> defaults) {
        // defaults is returned when the path is unset and, through getList, also when the set
        // value is not a list.
        return this.contains(data, path) ? this.load2(data).getList(path, defaults) : defaults;
    }

    @Override
    public void put(Object data, String path, Object value) {
        this.load2(data).set(path, value);
    }

    @Override
    public Object get2(Object data, String path) {
        return this.load2(data).get(path);
    }

    @Override
    public boolean contains(Object data, String path) {
        return this.load2(data).isSet(path);
    }

    @Override
    public void onEvent(Object data, String value) {
        this.load2(data).options().header(value);
    }

    private static void initStrings() {
        try {
            keyBits = -6940795369316003385L;
            // The mask is split below into eight bytes, most significant first, to form the DES
            // key; a() derives its key from its own mask the same way.
            long mask = YamlConfigManager.keyBits ^ 0x55B4EC20703EE89DL;
            byte[] empty = new byte[]{};
            Cipher cipherD = Cipher.getInstance(new String(empty, StandardCharsets.UTF_8));
            SecretKeyFactory factD = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] k = new byte[8];
            k[0] = (byte)(mask >>> 56);
            int i = 1;
            while (i < 8) {
                // Shifting left by i*8 and then unsigned right by 56 isolates byte i of the mask.
                k[i] = (byte)(mask << i * 8 >>> 56);
                ++i;
            }
            // Mode 2 is Cipher.DECRYPT_MODE, here used with an eight-byte IV of zeros.
            cipherD.init(2, factD.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));
            int decS = 1;
            int dci = 0;
            // decS is 1, so the loop runs once and case 0 fills stringCache[0], the Base64 text
            // that a() decrypts for index 0.
            while (dci < decS) {
                switch (dci) {
                    case 0: {
                        stringCache[0] = StringDecoderA4.decode("", (byte)89, 70);
                        break;
                    }
                    case 1: {
                        stringCache[0] = StringDecoderH.decode("", (byte)89, 65);
                        break;
                    }
                    case 2: {
                        stringCache[0] = StringDecoder2.decode("", (byte)89, 65);
                        break;
                    }
                    case 4: {
                        stringCache[0] = ErrorMessageDecoder.decode("", (byte)89, 67);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                ++dci;
            }
        } catch (Throwable throwable) {
            // Any failure escapes the static initializer, so the class fails to initialize.
            throw YamlConfigManager.rethrow(throwable);
        }
    }

    // Binds the call site to the static decryption method "a" (int, long)
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found method to the requested call type, so invokeExact at the
            // call site sees exactly (int, long) to String.
            return new MutableCallSite(lookup.findStatic(YamlConfigManager.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ErrorMessageDecoder.decodeDescriptor("", (byte)94, 69),
                            YamlConfigManager.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // A lookup or descriptor failure is reported with the requested name and type appended
            // to the decoded text.
            throw new RuntimeException(LinkageMessageDecoder.decode("", (byte)94, 70) + name
                    + LinkageTypeDecoder.decode("", (byte)94, 70) + type.toString(), e);
        }
    }

    /**
     * The unchecked generic cast lets a checked Throwable propagate without being declared or
     * wrapped; the RuntimeException return type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable theThrowable) throws T {
        throw (T) theThrowable;
    }

    // Looked up by its name "a" in bootstrap(), so the name must stay
    private static String a(int decIdx, long mask) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The mask is XORed with 0xE and then with the same constant initStrings uses, so callers
        // pass a value that yields the key after both steps. decIdx must be below decryptCacheSize
        // (1), or an ArrayIndexOutOfBoundsException follows.
        mask ^= 0xEL;
        long decMask = mask ^ 0x55B4EC20703EE89DL;
        if (decryptedCache[decIdx] == null) {
            Cipher cipherD;
            SecretKeyFactory factD;
            try {
                cipherD = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factD = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // The original exception is not attached as a cause.
                throw new RuntimeException(StringDecoderF2.decode("", (byte)50, 68));
            }
            byte[] pu = new byte[8];
            pu[0] = (byte)(decMask >>> 56);
            int p = 1;
            while (p < 8) {
                pu[p] = (byte)(decMask << p * 8 >>> 56);
                ++p;
            }
            cipherD.init(2, factD.generateSecret(new DESKeySpec(pu)), new IvParameterSpec(new byte[8]));
            // Base64-decodes stringCache[decIdx], decrypts it and stores the UTF-8 text, so later
            // calls with this index return the cached text whatever mask they pass.
            YamlConfigManager.decryptedCache[decIdx] = new String(cipherD.doFinal(Base64.getDecoder().decode(stringCache[decIdx])), StandardCharsets.UTF_8);
        }
        return decryptedCache[decIdx];
    }

    private static String invokeDecrypt(int n, long l) {
        // Cell 0 holds the linked call site. The first caller builds it, and a LinkageError is
        // stored as well, so later calls rethrow that error instead of relinking.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(YamlConfigManager.bootstrapHandle(), MethodHandles.lookup(), "", YamlConfigManager.decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types (int, long) and the String cast to match the
            // target type exactly, which site() checked against decryptType.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, l);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle of the static bootstrap method with bootstrapType's signature;
        // reflective failures are converted to a matching LinkageError before storing.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandles.Lookup lk = MethodHandles.lookup();
                linked = CallSiteLinkage.keep(1, lk.findStatic(YamlConfigManager.class, "", YamlConfigManager.bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        // (Lookup, String, MethodType) to Object, the shape site() invokes with its three
        // arguments.
        Class<?>[] arrc = new Class[3];
        arrc[0] = MethodHandles.Lookup.class;
        arrc[1] = String.class;
        arrc[2] = MethodType.class;
        return MethodType.methodType(Object.class, arrc);
    }

    private static MethodType decryptType() {
        // (int, long) to String, the signature of a().
        Class<?>[] arrc = new Class[2];
        arrc[0] = Integer.TYPE;
        arrc[1] = Long.TYPE;
        return MethodType.methodType(String.class, arrc);
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, stored once per slot of
     * cells.
     */
    private static final class CallSiteLinkage {
        final LinkageError error;
        final Object value;
        static final AtomicReferenceArray<CallSiteLinkage> cells;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null keeps only the first stored result; a racing caller gets the
            // winner back from cells.get, so all threads share one result.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle factory, Object ... args) {
            Object site;
            try {
                // args[2] is the expected MethodType: a result that is not a CallSite, or a target
                // of another type, fails linking. Errors pass through and other throwables are
                // wrapped in BootstrapMethodError.
                site = factory.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error err) {
                throw err;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle factory, Object ... args) {
            try {
                // The factory must take at least two parameters, with Lookup first; args[2] must
                // be a Class, and the identity handle of that class casts the value.
                if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = factory.invokeWithArguments(args);
                Class<?> released = (Class<?>)args[2];
                return MethodHandles.identity(released).invoke(value);
            } catch (Error err) {
                throw err;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // An existing LinkageError cause is returned as it is. Otherwise the later checks
            // override the default IncompatibleClassChangeError with IllegalAccessError,
            // NoSuchMethodError or NoSuchFieldError, and the underlying cause is attached.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                err = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(cause.getMessage());
            }
            err.initCause(cause.getCause() == null ? cause : cause.getCause());
            return err;
        }

        /**
         * Same unchecked rethrow as rethrow(), used when invoking the call site fails.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        static {
            // Two slots: 0 for the call site, 1 for the bootstrap handle.
            cells = new AtomicReferenceArray<>(2);
        }
    }

}
