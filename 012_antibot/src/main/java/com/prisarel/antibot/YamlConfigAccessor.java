/*
 * Adapts Bukkit YAML configurations to the ConfigAccessor interface: each config argument arrives
 * as an Object and is cast to FileConfiguration by toNative before any read, write or save.
 * loadFile first reads the file through a UTF-8 reader over a stream from ClassLoaders.openInput.
 * If that path throws NoSuchMethodError, it sets useFallbackLoader, logs a message and retries
 * with YamlConfiguration.load(File), which every later call then uses. The log message is stored
 * encrypted in encodedStrings, decrypted by a() on first use and cached in decodedStrings, and
 * reached through a MutableCallSite that fallbackMessage links lazily via the nested Linkage
 * cache. The static initializer must allocate both arrays before initEncodedStrings runs, because
 * that method writes into encodedStrings.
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
import java.util.Collections;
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

class YamlConfigAccessor implements ConfigAccessor {
    private static int fallbackFlag;
    private static int deepKeys;
    private static int logArgCount;
    /**
     * Starts false, so the reader-based path is tried first; once set, it stays set for the life
     * of this instance, and loadFile never tries the reader path again.
     */
    private boolean useFallbackLoader = false;
    /**
     * Base64 ciphertexts indexed the same way as decodedStrings; an entry is read only by a(),
     * which decrypts it once.
     */
    private static String[] encodedStrings;
    private static int zeroB;
    private static int siteMask;
    private static long keySeed;
    private static int zeroE;
    /**
     * Cache of decrypted text; a null slot means that index has not been decrypted yet.
     */
    private static String[] decodedStrings;
    private static int zeroD;
    private static int zeroC;
    private static int zeroA = Integer.reverse(0);
    private static long siteKey;
    private static int encodedSize;
    /**
     * Owning plugin; the only use here is getDataFile, which reads its settings.
     */
    final PluginGuard plugin;
    private static int siteIndex;
    private static int decodedSize;

    static {
        // Integer.reverse(0) is 0, so zeroA through zeroE, siteIndex, logArgCount and deepKeys all
        // end up 0, which makes them empty-array lengths or the index 0 of a one-element list.
        zeroB = Integer.reverse(0);
        zeroC = Integer.reverse(0);
        zeroD = Integer.reverse(0);
        zeroE = (0 >>> 86 | 0 << ~86 + 1) & ~0;
        // Integer.reverse(Integer.MIN_VALUE) moves the single top bit to bit 0, giving 1;
        // fallbackFlag is therefore nonzero, so the fallback branch in loadFile sets
        // useFallbackLoader to true.
        fallbackFlag = Integer.reverse(Integer.MIN_VALUE);
        siteIndex = 0 >>> 155 | 0 << -155;
        // Reversing all-ones gives -1, so siteIndex & siteMask keeps siteIndex unchanged as 0.
        siteMask = Integer.reverse(-1);
        siteKey = Long.reverse(-222245188420868645L);
        logArgCount = (0 >>> 103 | 0 << -103) & ~0;
        deepKeys = (0 >>> 83 | 0 << -83) & ~0;
        decodedSize = Integer.reverse(Integer.MIN_VALUE);
        // 2097152 is 2^21, so the unsigned shift gives 1, while the left shift by -21 (masked to
        // 11) gives 2^32, which overflows to 0; the OR is 1, so each array holds one slot.
        encodedSize = 2097152 >>> 21 | 2097152 << -21;
        decodedStrings = new String[decodedSize];
        encodedStrings = new String[encodedSize];
        // Must follow the array allocations above, since it stores into encodedStrings[0].
        initEncodedStrings();
    }

    @Override
    public File getDataFile() {
        return this.plugin.settings.getDataFile();
    }

    @Override
    public Object readValue(Object config, String key) {
        // Throws ClassCastException through toNative if config is not a FileConfiguration; the
        // same precondition holds for every method that takes a config.
        return this.toNative(config).get(key);
    }

    @Override
    public boolean containsKey(Object config, String key) {
        // isSet reports only keys that hold a value, so a key that is merely defaulted counts as
        // absent here and in listStrings and readObjectList.
        return this.toNative(config).isSet(key);
    }

    // Decrypts and caches an entry of encodedStrings; looked up by name from the call-site bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's key with two constants; keyBits supplies the eight DES key bytes
        // below.
        long keyBits = key ^ 0x39L ^ 0x80b070bc950f33e8L;
        // Decrypts at most once per index when calls do not overlap; later calls return the cached
        // string directly.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (40 + 28), (byte) (59 + 10),
                        (byte) (47 + 36), (byte) (28 + 19), (byte) (30 + 37), (byte) (26 + 40), (byte) (53 + 14),
                        (byte) (31 + 16), (byte) (18 + 62), (byte) (12 + 63), (byte) (59 + 8), (byte) (30 + 53),
                        (byte) (18 + 35), (byte) (42 + 38), (byte) (31 + 66), (byte) (42 + 58), (byte) (20 + 80),
                        (byte) (50 + 55), 110, (byte) (101 + 2)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (32 + 37), (byte) (69 + 14)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory becomes an unchecked exception,
                // so callers never see NoSuchAlgorithmException.
                throw new RuntimeException(CipherErrorText.decode("\u04cf\u04dc\u04db\u049e\u04de\u04da\u04d5\u04de\u04e9\u04d8\u04a5\u04d8\u04e6\u04ed\u04e3\u04dd\u04eb\u04f1\u04ad\u0848\u0848\u0814\u0839\u0838\u082d\u0837\u083e\u083b\u0848",
                        (byte) 61, 68));
            }
            // Unpacks keyBits big-endian: byte n is (keyBits << 8n) >>> 56, so n = 1 takes bits 55
            // to 48 and n = 7 takes the lowest byte.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyBits >>> 56);
            for (int n = 1; n < 8; n++) {
                keyBytes[n] = (byte) (int) (keyBits << n * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight bytes, matching the DES block size.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the plaintext as UTF-8 before
            // caching it.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    @Override
    public Set<String> readStringSet(Object config, String key) {
        ConfigurationSection section = this.toNative(config).getConfigurationSection(key);
        // deepKeys is 0, so getKeys(false) returns only the section's direct child keys; a missing
        // key or a non-section value yields a new, empty, mutable HashSet.
        return section != null ? section.getKeys(deepKeys != 0) : new HashSet<>();
    }

    YamlConfigAccessor(PluginGuard plugin) {
        this.plugin = plugin;
    }

    @Override
    public void writeValue(Object config, String key, Object value) {
        this.toNative(config).set(key, value);
    }

    @Override
    public List<String> listStrings(Object config, String key, List<String> def) {
        // Returns def unchanged when the key is not set; otherwise Bukkit's getStringList converts
        // the stored list.
        return this.containsKey(config, key) ? this.toNative(config).getStringList(key) : def;
    }

    @Override
    public Object loadFile(File file) {
        try {
            // A fresh YamlConfiguration per call, so a failed load never leaves partial data in a
            // shared object.
            YamlConfiguration config = new YamlConfiguration();
            // Taken on every call after the first NoSuchMethodError, and by the recursive retry
            // below.
            if (this.useFallbackLoader) {
                config.load(file);
                return config;
            }
            try {
                // zeroA is 0, so no open options are passed and openInput gets an empty array.
                BufferedInputStream inputStream = ClassLoaders.openInput(file, new OpenOption[zeroA]);
                YamlConfiguration loaded;
                try {
                    InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
                    try {
                        config.load(reader);
                        loaded = config;
                    } catch (Throwable e) {
                        // singletonList(x).get(0) just returns x, so this is a null check before
                        // closing; the reader is closed before the stream on both the success and
                        // the failure paths.
                        if (Collections.singletonList(reader).get(zeroD) != null) {
                            reader.close();
                        }
                        throw e;
                    }
                    if (Collections.singletonList(reader).get(zeroB) != null) {
                        reader.close();
                    }
                } catch (Throwable e) {
                    // If building the reader or loading fails, the stream is closed before the
                    // error propagates, so the file handle is not leaked.
                    if (Collections.singletonList(inputStream).get(zeroE) != null) {
                        inputStream.close();
                    }
                    throw e;
                }
                if (Collections.singletonList(inputStream).get(zeroC) != null) {
                    inputStream.close();
                }
                // Both resources are closed by this point on the success path.
                return loaded;
            } catch (NoSuchMethodError e) {
                // A method is missing at runtime: switch to loading by file from now on.
                this.useFallbackLoader = fallbackFlag != 0;
                // Fetches the message text via a(0, siteKey) through the linked call site;
                // logArgCount is 0, so no format arguments are passed.
                LoggerWrap.log(fallbackMessage(siteIndex & siteMask, siteKey), new Object[logArgCount]);
                // Ends after one retry because useFallbackLoader is now true; if fallbackFlag were
                // 0, this would recurse until the stack overflowed.
                return this.loadFile(file);
            }
        } catch (Throwable thrown) {
            // Rethrows the original exception unchanged, including the checked IOException and
            // InvalidConfigurationException, without wrapping it.
            throw rethrow(thrown);
        }
    }

    // Sets the header text of the configuration.
    @Override
    public void clearKey(Object config, String key) {
        // Writes through options(), so stored values are left as they are.
        this.toNative(config).options().header(key);
    }

    private static void initEncodedStrings() {
        try {
            keySeed = -2619330414259054842L;
            // Derives a DES key from keySeed the same way a() derives its key.
            long cipherKey = keySeed ^ 0x80b070bc950f33e8L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (28 + 40), (byte) (26 + 43),
                    (byte) (81 + 2), (byte) (30 + 17), (byte) (14 + 53), (byte) (45 + 21), (byte) (52 + 15),
                    (byte) (26 + 21), (byte) (73 + 7), (byte) (74 + 1), (byte) (16 + 51), (byte) (17 + 66),
                    (byte) (24 + 29), (byte) (35 + 45), (byte) (74 + 23), (byte) (5 + 95), 100, 105, (byte) (104 + 6),
                    (byte) (52 + 51)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (46 + 23), 83},
                    StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (int) (cipherKey >>> 56);
            for (int n = 1; n < 8; n++) {
                key[n] = (byte) (int) (cipherKey << n * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // With entryCount 1, the loop runs once and only case 0 fills encodedStrings[0].
            int entryCount = 1;
            for (int entry = 0; entry < entryCount; entry++) {
                switch (entry) {
                    case 0:
                        encodedStrings[0] = PrimaryEntryText.decode("\u0414\u044b\u0454\u043c\u045a\u0439\u0461\u041f\u0457\u0436\u0431\u043e\u045b\u0444\u046a\u0421\u0464\u0446\u0466\u0445\u043d\u0427\u045d\u0447\u0445\u0441\u0455\u042c\u0431\u0453\u0438\u0453\u044c\u0475\u046f\u0451\u044d\u047b\u0450\u043b\u044f\u047c\u0475\u043d\u0473\u0482\u0443\u0457\u0449\u0482\u045e\u047d\u0488\u0458\u045e\u0462\u0453\u0480\u0488\u045f\u044f\u0477\u0490\u0498\u0452\u0485\u048e\u048a\u048e\u048b\u0490\u047c\u046f\u0483\u0496\u04a0\u0462\u0491\u0466\u046a\u047b\u04a2\u0484\u04ac\u047e\u0469\u0469\u046d\u04b3\u047d\u0494\u0495\u04ab\u0494\u049a\u048e\u04bc\u04ae\u04ae\u048e\u0487\u047e\u0498\u04bc\u0490\u048f\u04b5\u04be\u04bd\u0492\u04be\u04a0\u04a4\u04a9\u04c8\u04cb\u04a5\u04ba\u04cf\u04a8\u04ad\u04d1\u048d\u04d3\u04bf\u04a6\u04b7\u04a6\u04cc\u049c\u04be\u04cf\u04a9\u04b3\u04c9\u04b9\u04cb\u04c1\u04c5\u04aa",
                                (byte) 15, 67);
                        break;
                    case 1:
                        encodedStrings[0] = SecondaryEntryText.decode("\u0414\u044b\u0454\u043c\u045a\u0439\u0461\u041f\u0457\u0436\u0431\u043e\u045b\u0444\u046a\u0421\u0464\u0446\u0466\u0445\u043d\u0427\u045d\u0447\u0445\u0441\u0455\u042c\u0431\u0453\u0438\u0453\u044c\u0475\u046f\u0451\u044d\u047b\u0450\u043b\u044f\u047c\u0475\u043d\u0473\u0482\u0443\u0457\u0449\u0482\u045e\u047d\u0488\u0458\u045e\u0462\u0453\u0480\u0488\u045f\u044f\u0477\u0490\u0498\u0452\u0485\u048e\u048a\u048e\u048b\u0490\u047c\u046f\u0483\u0496\u04a0\u0462\u0491\u0466\u046a\u047b\u04a2\u0484\u04ac\u047e\u0469\u0469\u046d\u04b3\u047d\u0494\u0495\u04ab\u0494\u049a\u048e\u04bc\u04ae\u04ae\u048e\u0487\u047e\u0498\u04bc\u0490\u048f\u04b5\u04be\u04bd\u0492\u04be\u04a0\u04a4\u04a9\u04c8\u04cb\u04a5\u04ba\u04cf\u04a8\u04ad\u04d1\u048d\u04d3\u04bf\u04a6\u04b7\u04a6\u0493\u0494\u04c8\u0490\u04d4\u04d9\u04ca\u049b\u04b4\u04c3\u04b8\u04a2\u04b4\u04d1\u049b\u04e9\u04df\u04b4\u04c4\u04ea\u04a7\u04de\u04b5\u04b6",
                                (byte) 15, 67);
                        break;
                    case 2:
                        encodedStrings[0] = ShortEntryText.decode("\u044a\u041a\u0430\u043a\u0438\u0454\u044f\u043d\u0421\u042f\u043d\u042a",
                                (byte) 15, 67);
                        break;
                    case 4:
                        encodedStrings[0] = SharedText.decodeEntry("\u0431\u0415\u0449\u042b\u0429\u045c\u044b\u045f\u043d\u041c\u0456\u0434\u0432\u0434\u0462\u043f\u041d\u0436\u0439\u0424\u042d\u046e\u0435\u0436",
                                (byte) 15, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Bootstrap for the message call site: binds it to the decrypting method.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the requested type, which Linkage.site then checks
            // against messageType.
            return new MutableCallSite(lookup.findStatic(YamlConfigAccessor.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.decode("\u0131\u0153\u0155\u0135\u0159\u0178\u0170\u0186\u0172\u0141\u017f\u0175\u0183\u017d\u0146\u016b\u018d\u018c\u0184\u018a\u0184\u0159",
                    (byte) 69, 66), YamlConfigAccessor.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message includes the requested name and type, and the lookup failure is kept as
            // the cause.
            throw new RuntimeException(LinkErrorText.decode("\u0564\u0571\u0570\u0533\u0573\u056f\u056a\u0573\u057e\u056d\u053a\u056d\u057b\u0582\u0578\u0572\u0580\u0586\u0542\u08dd\u08dd\u08a9\u08ce\u08cd\u08c2\u08cc\u08d3\u08d0\u08dd\u0558",
                    (byte) 69, 69) + name + SharedText.decodeMessage("\u053b", (byte) 69, 69) + type.toString(),
                    e);
        }
    }

    @Override
    public List<?> readObjectList(Object config, String key, List<?> def) {
        // def serves both as the value for an unset key and as Bukkit's default when the stored
        // value is not a list.
        return this.containsKey(config, key) ? this.toNative(config).getList(key, def) : def;
    }

    @Override
    public void saveFile(Object config, File file) {
        try {
            // Save errors such as IOException escape unchecked through rethrow.
            this.toNative(config).save(file);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public FileConfiguration toNative(Object config) {
        return (FileConfiguration) config;
    }

    /**
     * T is inferred as RuntimeException at call sites, so checked exceptions pass the compiler;
     * the declared return type only lets callers write "throw rethrow(x)", and the method never
     * returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String fallbackMessage(int index, long key) {
        // Cell 0 holds the linked call site; it is built on the first call and reused afterwards.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Passes the lookup, a name and messageType to the bootstrap, the same three
                // arguments a bootstrap method expects.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", messageType()), null);
            } catch (LinkageError error) {
                // Caches the linkage failure, so every later call rethrows the same error from
                // get() rather than retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types to match (int, long)String exactly, which is why
            // the result is cast to String and the arguments are an int and a long.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Propagates whatever the target threw, unwrapped.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to bootstrap method c, or the error from finding it.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(YamlConfigAccessor.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are converted into the matching LinkageError so they can
                // be cached and rethrown like linkage errors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the signature of c: a lookup, a name and a requested type, returning Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType messageType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static final class Linkage {
        /**
         * Two slots: index 0 for the message call site and index 1 for the bootstrap handle; each
         * is written at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first Linkage stored, so under a race both callers get the
            // same winner through the following get.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error takes precedence; a Linkage holds either a value or an error, never both
         * from the callers here.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // Rejects bootstrap results that are not call sites, and any whose target type
                // differs from the requested type (arguments[2]).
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned directly; otherwise the checks run in order and a
            // later match replaces the default IncompatibleClassChangeError.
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
            // The cause is the original exception's cause when there is one, else that exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
