/*
 * Implements ConfigApi over Bukkit YAML configuration: callers pass configurations as plain
 * Objects, and each forwarding method casts them to FileConfiguration before calling get, set,
 * isSet, list, key, header or save methods. load reads a file into a new YamlConfiguration through
 * a UTF-8 reader, and after a NoSuchMethodError it switches that adapter to
 * YamlConfiguration.load(File) for good. The log text for that switch comes through indyCall,
 * which builds a call site once with this class's bootstrap method and caches it in CallSiteCache;
 * the call site routes to a static method that decrypts strings by index and caches them. The
 * static initializer sizes both string tables and fills the encrypted one before any lookup can
 * run.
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

/**
 * Each instance holds only the owning plugin and the direct-load switch; all string and call-site
 * state is static and shared by every adapter.
 */
class YamlConfigAdapter implements ConfigApi {

    /**
     * Read as a boolean by getKeys; nonzero would list nested paths, but the static block sets it
     * to Integer.reverse(0), which is 0, so only direct children are listed.
     */
    private static int deepKeys;

    private static int decryptedCount;

    private static long cipherKey;

    private static int fallbackFlag;

    /**
     * Integer.reverse(0) is 0, the only valid index into the one-element lists that load uses for
     * its null checks before closing.
     */
    private static int readerCloseIndex = Integer.reverse(0);

    private static String[] encryptedStrings;

    private static int readerCatchIndex = Integer.reverse(0);

    private static int encryptedCount;

    static {
        // Int shift distances use only their low five bits: 16 >>> 132 shifts by 4 and gives 1,
        // and 16 << -132 shifts by 28 and gives 2^32, which wraps to 0, so the flag is 1 and
        // load's fallback switch does turn on.
        fallbackFlag = 16 >>> 132 | 16 << -132;
        siteSelector = (0 >>> 66 | 0 << ~66 + 1) & ~0;
        siteKeyHigh = Long.reverse(123089092706516162L);
        siteKeyLow = Long.reverse(1729382256910270464L);
        deepKeys = Integer.reverse(0);
        // Reversing MIN_VALUE moves the sign bit to bit 0 and gives 1; 2 >>> 193 | 2 << -193 is 1
        // | 0 (shifts of 1 and 31, the second overflowing), so both string tables get one slot.
        decryptedCount = Integer.reverse(Integer.MIN_VALUE);
        encryptedCount = 2 >>> 193 | 2 << -193;
        decryptedCache = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Must come after both arrays exist, because initStrings writes slot 0 of
        // encryptedStrings.
        initStrings();
    }

    private static String[] decryptedCache;

    private static long siteKeyLow;

    /**
     * Field initializers below the static block run after it, in textual order, so this and the
     * other index fields receive their value after initStrings; only load reads them.
     */
    private static int streamCloseIndex = Integer.reverse(0);

    /**
     * Starts false; once load's NoSuchMethodError branch sets it, it stays set for this adapter
     * and every later load reads the file directly.
     */
    private boolean useDirectLoad;

    @Override
    public void set2(Object config, String path, Object value) {
        this.toConfiguration(config).set(path, value);
    }

    /**
     * In the code shown, only getDataFolder reads this.
     */
    final PluginGuard plugin;

    private static int streamCatchIndex = Integer.reverse(0);

    private static long siteKeyHigh;

    YamlConfigAdapter(PluginGuard plugin) {
        this.plugin = plugin;
    }

    @Override
    public FileConfiguration toConfiguration(Object config) {
        // A plain cast, so passing any other object makes every forwarding method fail with
        // ClassCastException.
        return (FileConfiguration)config;
    }

    // Decrypts the string at the given index once and caches it; looked up by name from bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Results are cached by index alone, so the key given on the first call for an index
        // decides the text that every later call receives.
        long l = key ^ 0x18L ^ 0x612db23882790085L;
        if (YamlConfigAdapter.decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                // Failure to obtain either the cipher or the key factory becomes an unchecked
                // RuntimeException.
                throw new RuntimeException(MessageCatalogN.decode("", (byte)32, 69));
            }
            // Splits l into eight bytes, big-endian: shifting left by 8*i and then right by 56
            // isolates byte i, so l = 0x0102030405060708 gives 01 02 03 04 05 06 07 08.
            byte[] cipherBytes = new byte[8];
            cipherBytes[0] = (byte)(l >>> 56 & 0xFFL);
            for (int i = 1; i < 8; i++) {
                cipherBytes[i] = (byte)(l << i * 8 >>> 56 & 0xFFL);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, the IV is eight zero bytes, and DESKeySpec takes its
            // key from the first eight bytes of the array.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(cipherBytes)), new IvParameterSpec(new byte[8]));
            // Stored entries are Base64 text; the decoded bytes are decrypted and read as UTF-8,
            // and the cached result means the cipher work happens once per index.
            YamlConfigAdapter.decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(YamlConfigAdapter.encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return YamlConfigAdapter.decryptedCache[index];
    }

    @Override
    public boolean isSet2(Object config, String path) {
        return this.toConfiguration(config).isSet(path);
    }

    @Override
    public void touch(Object config, String path) {
        // Uses path as the header text in the configuration's options, not as a key, so nothing is
        // stored under that path.
        this.toConfiguration(config).options().header(path);
    }

    @Override
    public Set<String> getKeys(Object config, String path) {
        ConfigurationSection section = this.toConfiguration(config).getConfigurationSection(path);
        // A missing section gives a new empty HashSet instead of null, so callers can iterate it
        // or add to it.
        if (section != null) {
            return section.getKeys(deepKeys != 0);
        }
        return new HashSet<String>();
    }

    @Override
    public Object get2(Object config, String path) {
        return this.toConfiguration(config).get(path);
    }

    @Override
    public List<?> getList2(Object config, String path, List<?> fallback) {
        // Unset paths return the caller's fallback as it is; set paths go through getList with the
        // same fallback, which Bukkit also returns when the value there is not a list.
        if (this.isSet2(config, path)) {
            return this.toConfiguration(config).getList(path, fallback);
        }
        return fallback;
    }

    @Override
    public List<String> getStringList2(Object config, String path, List<String> fallback) {
        // Unlike getList2, a set path ignores the fallback, so a set value that is not a list
        // yields Bukkit's empty list.
        if (this.isSet2(config, path)) {
            return this.toConfiguration(config).getStringList(path);
        }
        return fallback;
    }

    /**
     * Runs once from the static initializer; any failure is rethrown unchanged by sneakyThrow and
     * so surfaces as a class-initialization error.
     */
    private static void initStrings() {
        try {
            cipherKey = 4845027077729201536L;
            long l = YamlConfigAdapter.cipherKey ^ 0x612db23882790085L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] cipherBytes = new byte[8];
            cipherBytes[0] = (byte)(l >>> 56 & 0xFFL);
            for (int j = 1; j < 8; j++) {
                cipherBytes[j] = (byte)(l << j * 8 >>> 56 & 0xFFL);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(cipherBytes)), new IvParameterSpec(new byte[8]));
            // The single pass runs with i = 0, so case 0 supplies slot 0.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0: {
                        YamlConfigAdapter.encryptedStrings[0] = StringDecoderE.unmask("", (byte)119, 70);
                        break;
                    }
                    case 1: {
                        YamlConfigAdapter.encryptedStrings[0] = MessageCatalogG.decipher("", (byte)119, 68);
                        break;
                    }
                    case 2: {
                        YamlConfigAdapter.encryptedStrings[0] = MessageCatalogP.decode("", (byte)119, 69);
                        break;
                    }
                    case 4: {
                        YamlConfigAdapter.encryptedStrings[0] = MessageCatalogT.decrypt("", (byte)119, 66);
                        break;
                    }
                    default:
                        break;
                }
            }
            return;
        }
        catch (Throwable throwable) {
            throw YamlConfigAdapter.sneakyThrow(throwable);
        }
    }

    private static int siteSelector;

    private static int optionCount = Integer.reverse(0);

    @Override
    public Object load(File file) {
        try {
            YamlConfiguration config = new YamlConfiguration();
            // This branch skips the stream path; it is only reached after the NoSuchMethodError
            // branch below sets the flag, so the retry there cannot recurse again.
            if (this.useDirectLoad) {
                config.load(file);
                return config;
            }
            try {
                // optionCount is 0, so the file is opened with an empty option array.
                BufferedInputStream in = FileUtils.openInputStream(file, new OpenOption[optionCount]);
                try {
                    // Each resource is closed on both paths: on failure it is closed and the error
                    // rethrown, on success it is closed after loading, and the reader is always
                    // closed before the stream.
                    InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
                    try {
                        config.load(reader);
                    }
                    catch (Throwable e) {
                        // Collections.singletonList(x).get(0) is just x, so each of these tests is
                        // a plain null check.
                        if (Collections.singletonList(reader).get(readerCatchIndex) != null) {
                            reader.close();
                        }
                        throw e;
                    }
                    if (Collections.singletonList(reader).get(readerCloseIndex) != null) {
                        reader.close();
                    }
                }
                catch (Throwable e) {
                    if (Collections.singletonList(in).get(streamCatchIndex) != null) {
                        in.close();
                    }
                    throw e;
                }
                if (Collections.singletonList(in).get(streamCloseIndex) != null) {
                    in.close();
                }
                return config;
            }
            catch (NoSuchMethodError e) {
                // Fall back to loading the file directly from now on
                this.useDirectLoad = fallbackFlag != 0;
                // The log text is fetched through the call site with siteSelector, which is 0
                // because both shifted zeros stay zero, and the XOR of the two site keys; load
                // then recurses once, now taking the direct branch.
                Logger2.log((String)YamlConfigAdapter.indyCall(YamlConfigAdapter.siteSelector, YamlConfigAdapter.siteKeyHigh ^ YamlConfigAdapter.siteKeyLow));
                return this.load(file);
            }
        }
        catch (Throwable throwable) {
            // Checked exceptions from YamlConfiguration.load, such as I/O or invalid YAML errors,
            // leave here undeclared through sneakyThrow.
            throw YamlConfigAdapter.sneakyThrow(throwable);
        }
    }

    // Links call sites to the string decryption method
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            // Finds a static method of this class from a name held in a byte array and a
            // descriptor decoded at run time, then adapts it with asType to the type the call site
            // requests; a MutableCallSite holds that adapted target.
            MethodHandle method = lookup.findStatic(YamlConfigAdapter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageCatalogJ.unmask("", (byte)78, 70), YamlConfigAdapter.class.getClassLoader()));
            return new MutableCallSite(method.asType(methodType));
        }
        catch (Exception e) {
            // Lookup or adaptation failures are wrapped, with the site's name and type in the
            // message.
            throw new RuntimeException(MessageCatalogE.unscramble("", (byte)78, 67) + name + StringDecoder08.decipher("", (byte)78, 68) + methodType.toString(), e);
        }
    }

    @Override
    public void save2(Object config, File file) {
        this.toConfiguration(config).save(file);
    }

    @Override
    public File getDataFolder() {
        return this.plugin.host.reset();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable ex) throws T {
        throw (T)ex;
    }

    private static String indyCall(int index, long key) {
        // Cell 0 holds the call site built on first use; a LinkageError from building it is cached
        // too, so later calls rethrow that error instead of retrying.
        CallSiteCache callSiteCache = (CallSiteCache)CallSiteCache.cells.get(0);
        if (callSiteCache == null) {
            try {
                // Bootstrap arguments follow the invokedynamic order: lookup, name, then the
                // call-site type (int, long)String.
                callSiteCache = CallSiteCache.keep(0, CallSiteCache.site(YamlConfigAdapter.bootstrapHandle(), MethodHandles.lookup(), "", YamlConfigAdapter.callSiteType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long)String; site() has
            // already checked this, and the int and long arguments with the String cast match it.
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            // Anything the target throws, decryption failures included, passes through unwrapped.
            throw CallSiteCache.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to the bootstrap method; reflective failures become the
        // LinkageError that a JVM link would raise, and that error is cached as well.
        CallSiteCache callSiteCache = (CallSiteCache)CallSiteCache.cells.get(1);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(YamlConfigAdapter.class, "", YamlConfigAdapter.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteCache = CallSiteCache.keep(1, null, CallSiteCache.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteCache.get();
    }

    private static MethodType bootstrapType() {
        // Must match bootstrap's signature exactly, (Lookup, String, MethodType) returning Object,
        // or findStatic fails.
        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType callSiteType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Each cell is written at most once, with either a value or a LinkageError that is never
     * replaced, so all threads see one outcome per cell.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells;
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray<>(2);
        }

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null lets only the first writer win; reading the cell back
            // returns the winner, even to a thread whose own entry was discarded.
            CallSiteCache.cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return (CallSiteCache)CallSiteCache.cells.get(cell);
        }

        Object get() {
            // A stored error is rethrown on every call, and it is the same instance each time.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                // arguments are (lookup, name, type); the result must be a CallSite whose target
                // type equals arguments[2], and any other result is rejected.
                Object object = bootstrap.invokeWithArguments(arguments);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                // Errors propagate unchanged, while any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                // Requires a Lookup first parameter and at least two parameters, then passes the
                // bootstrap result through an identity handle for the Class in arguments[2], which
                // casts or unboxes it to that type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A LinkageError cause is returned as it is; otherwise the exception type picks the
            // matching error, with IncompatibleClassChangeError as the default, so a
            // NoSuchMethodException becomes a NoSuchMethodError.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The new error's cause is the original cause when there is one, otherwise the
            // reflective exception itself.
            error.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }

}
