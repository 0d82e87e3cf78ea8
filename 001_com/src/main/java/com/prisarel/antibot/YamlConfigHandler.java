/*
 * Adapts Bukkit's YAML configuration API to ConfigAccessor: each accessor casts the opaque config
 * object to FileConfiguration and forwards the call, and the list getters return the caller's
 * default when the path is unset. loadFile builds a fresh YamlConfiguration by reading the file as
 * UTF-8 through a buffered stream; after a NoSuchMethodError it sets a flag so that later calls
 * load the File directly. The static initializer sizes one-slot string tables and fills the stored
 * slot, and a(int, long) decrypts and caches that entry. callSiteString reaches a through a
 * MutableCallSite that is linked lazily and cached, so the retry log message is produced only when
 * needed.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

class YamlConfigHandler implements ConfigAccessor {

    /**
     * Rotating zero leaves zero, so this is 0 after static init and getKeys requests shallow keys.
     */
    private static int sortKeys;
    /**
     * One slot: encryptedTableSize is Integer.reverse(Integer.MIN_VALUE), which moves the lone top
     * bit to bit 0, giving 1.
     */
    private static String[] encryptedStrings;
    /**
     * Used only to reach the platform data folder.
     */
    final PluginBridge plugin;
    private static int encryptedTableSize;
    private static String[] decryptedStrings;
    private static long commandMapKeyLow;
    /**
     * False until a stream load throws NoSuchMethodError; once true, every later loadFile on this
     * instance skips the reader path.
     */
    private boolean recordLogin;
    private static int decryptedCacheSize;
    private static int commandMapKey;
    private static int firstFontSize;
    private static long keySeed;

    static {
        // A rotate right by 108, which Java takes mod 32 as 12: 4096 >>> 12 is 1, and 4096 << 20
        // is 2^32, which overflows to 0. The result is 1, so this is non-zero.
        firstFontSize = 4096 >>> 108 | 4096 << ~108 + 1;
        commandMapKey = (0 >>> 38 | 0 << -38) & ~0;
        commandMapKeyLow = Long.reverse(122252152379887789L);
        sortKeys = (0 >>> 73 | 0 << -73) & ~0;
        decryptedCacheSize = Integer.reverse(Integer.MIN_VALUE);
        encryptedTableSize = Integer.reverse(Integer.MIN_VALUE);
        // Both tables must exist before initEncryptedStrings writes index 0, which is why that
        // call comes last.
        decryptedStrings = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedTableSize];
        initEncryptedStrings();
    }

    YamlConfigHandler(PluginBridge plugin) {
        this.plugin = plugin;
    }

    @Override
    public FileConfiguration getConfig(Object config) {
        // Unchecked cast, so every config argument to these methods must be a FileConfiguration or
        // a ClassCastException is thrown.
        return (FileConfiguration) config;
    }

    @Override
    public List<?> getList2(Object config, String path, List<?> defaultValue) {
        // When the path is unset, defaultValue is returned without asking Bukkit; when it is set,
        // Bukkit's getList still falls back to defaultValue if the value is not a list.
        return isSet2(config, path) ? getConfig(config).getList(path, defaultValue) : defaultValue;
    }

    @Override
    public List<String> getStringList2(Object config, String path, List<String> defaultValue) {
        // defaultValue applies only to an unset path; a set path always takes whatever
        // getStringList returns.
        return isSet2(config, path) ? getConfig(config).getStringList(path) : defaultValue;
    }

    @Override
    public Object get2(Object config, String path) {
        return getConfig(config).get(path);
    }

    @Override
    public boolean isSet2(Object config, String path) {
        return getConfig(config).isSet(path);
    }

    @Override
    public void set2(Object config, String path, Object value) {
        getConfig(config).set(path, value);
    }

    @Override
    public void save2(Object config, File file) throws IOException {
        getConfig(config).save(file);
    }

    @Override
    public void setHeader(Object config, String header) {
        // The header is written at the top of the file on the next save2.
        getConfig(config).options().header(header);
    }

    @Override
    public Set<String> getKeys(Object config, String path) {
        ConfigurationSection section = getConfig(config).getConfigurationSection(path);
        // A missing section yields a new empty set rather than null; because sortKeys is 0, only
        // direct child keys come back.
        return section != null ? section.getKeys(sortKeys != 0) : new HashSet<>();
    }

    // Decrypts the string at the given index once and caches it
    private static String a(int i, long k) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
        BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants to form the 64-bit key material, and
        // initEncryptedStrings applies the same second constant to keySeed.
        long key = k ^ 0x7cL;
        key ^= 0x55f02058a33fc7eL;
        // Decryption runs only on the first request for slot i and later calls return the cached
        // text; i must be 0 because both tables have one slot.
        if (decryptedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(LookupStrings.decode("", (byte) 95, 69));
            }
            // The key is split big-endian into 8 bytes: b[0] is the top byte, and for byte i,
            // shifting left by 8*i and then right by 56 isolates it, e.g. i = 1 moves bits 55..48
            // down to 7..0.
            byte[] b = new byte[8];
            b[0] = (byte) ((int) (key >>> 56));
            for (int i1 = 1; i1 < 8; i1++) {
                b[i1] = (byte) ((int) (key << i1 * 8 >>> 56));
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is fixed.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(b)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text that is decoded, decrypted and read as UTF-8 before
            // it is cached.
            decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[i];
    }

    private static void initEncryptedStrings() {
        try {
            keySeed = -5401357696323924484L;
            // Builds the key bytes with the same XOR and big-endian split as a, but starting from
            // keySeed.
            long key = keySeed ^ 0x55f02058a33fc7eL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] b = new byte[8];
            b[0] = (byte) ((int) (key >>> 56));
            for (int i = 1; i < 8; i++) {
                b[i] = (byte) ((int) (key << i * 8 >>> 56));
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(b)), new IvParameterSpec(new byte[8]));
            // The loop runs once with i = 0, so only the case 0 branch sets encryptedStrings[0].
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 4:
                        encryptedStrings[0] = ErrorStrings.decode("", (byte) 69, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderD.decode("", (byte) 69, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderC.decode("", (byte) 69, 69);
                        break;
                    case 0:
                        encryptedStrings[0] = EncodedTextA.decode("", (byte) 69, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Rethrows the original throwable unchanged, checked or not, so class initialization
            // fails.
            throw rethrow(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches either the bootstrap handle or the error from finding it, so the lookup
        // runs at most once and a failure is rethrown on every later call.
        CallSiteLinker cacheEntry = CallSiteLinker.cells.get(1);
        if (cacheEntry == null) {
            try {
                cacheEntry = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(YamlConfigHandler.class, "",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException roe) {
                // failure maps the reflective exception to the matching LinkageError before it is
                // cached.
                cacheEntry = CallSiteLinker.keep(1, null, CallSiteLinker.failure(roe));
            } catch (LinkageError le) {
                cacheEntry = CallSiteLinker.keep(1, null, le);
            }
        }
        return (MethodHandle) cacheEntry.get();
    }

    // Links a call site to the string decryptor a(int, long)
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Adapts the found handle to the requested type; a MutableCallSite with that target lets
        // site() confirm that the type equals callSiteType.
        try {
            return new MutableCallSite(lookup.findStatic(YamlConfigHandler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderD.decodeDescriptor("", (byte) 81, 69),
                            YamlConfigHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException that carries the
            // requested name and type.
            throw new RuntimeException(MessageDecoder.decode("", (byte) 81, 68) + name
                    + TextDecoder.decode("", (byte) 81, 66) + type.toString(), e);
        }
    }

    @Override
    public Object loadFile(File in) {
        try {
            // A new YamlConfiguration on each call, so each load returns an independent tree.
            YamlConfiguration cfg = new YamlConfiguration();
            // Once the flag is set, Bukkit reads the File itself.
            if (recordLogin) {
                cfg.load(in);
                return cfg;
            }
            // try-with-resources closes both the reader and the stream even when cfg.load throws.
            try (BufferedInputStream bufferedInputStream = FileOps.openBufferedInputStream(in, new OpenOption[0]);
                InputStreamReader isr = new InputStreamReader(bufferedInputStream, StandardCharsets.UTF_8)) {
                cfg.load(isr);
                return cfg;
            } catch (NoSuchMethodError ex) {
                // Reading through a stream is unsupported here: switch to loading the file directly
                recordLogin = firstFontSize != 0;
                // The message is obtained through callSiteString and logged before the retry.
                Logger3.log(callSiteString(commandMapKey, commandMapKeyLow));
                return loadFile(in);
            }
        } catch (Throwable t) {
            // Checked IOException and InvalidConfigurationException reach the caller unwrapped,
            // even though the signature declares none.
            throw rethrow(t);
        }
    }

    @Override
    public File getDataFolder() {
        return plugin.platform.dataFolder();
    }

    /**
     * The generic cast makes the compiler treat t as unchecked, so checked exceptions pass
     * through; the declared return type lets callers write throw rethrow(t).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String callSiteString(int indy, long key) {
        // Cell 0 caches the linked call site, or the LinkageError from linking it, so linking
        // happens at most once.
        CallSiteLinker entry = CallSiteLinker.cells.get(0);
        if (entry == null) {
            try {
                entry = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        callSiteType()), null);
            } catch (LinkageError loe) {
                entry = CallSiteLinker.keep(0, null, loe);
            }
        }
        try {
            // invokeExact requires the static signature (int, long) returning String to match
            // exactly, hence the cast on the result.
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(indy, key);
        } catch (Throwable t) {
            // pass rethrows the throwable as it is.
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Must match bootstrap(Lookup, String, MethodType) returning Object, or findStatic fails.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Must match the (int, long) to String shape of a, which site() checks against the target's
     * type.
     */
    private static MethodType callSiteType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Holds a value or a LinkageError for one cell of a two-slot table, so each linking step is
     * tried once and its outcome, success or failure, is replayed.
     */
    private static final class CallSiteLinker {

        /**
         * Index 0 holds the call site and index 1 the bootstrap handle.
         */
        private static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(2);

        private final Object value;

        private final LinkageError error;

        private CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static CallSiteLinker keep(final int i, final Object value, final LinkageError error) {
            // compareAndSet keeps only the first entry stored in a cell; a thread that loses the
            // race returns the winner's entry, so all callers see the same outcome.
            cells.compareAndSet(i, null, new CallSiteLinker(value, error));
            return cells.get(i);
        }

        private Object get() {
            // A cached failure is thrown again on every get.
            if (error != null) {
                throw error;
            }
            return value;
        }

        private static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                // Rejects a handle whose first parameter is not a Lookup; args[2] must be a Class,
                // and the identity handle casts the bootstrap result to it.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));

            } catch (Error e) {
                // Errors pass through unchanged, and any other throwable is wrapped in
                // BootstrapMethodError.
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        private static LinkageError failure(final ReflectiveOperationException roe) {
            // A LinkageError cause is returned as it is; otherwise the exception type picks the
            // subclass, with IncompatibleClassChangeError as the default.
            if (roe.getCause() instanceof LinkageError) {
                return (LinkageError) roe.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException) {
                error = new IllegalAccessError(roe.getMessage());
            }
            if (roe instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(roe.getMessage());
            }
            if (roe instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(roe.getMessage());
            }
            // Records the root cause when there is one, else the reflective exception itself.
            error.initCause(roe.getCause() != null ? roe.getCause() : roe);
            return error;
        }

        private static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object site = bootstrap.invokeWithArguments(args);
                // args[2] is the expected MethodType; a result that is not a CallSite, or whose
                // target type differs, is rejected.
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }

    }

}
