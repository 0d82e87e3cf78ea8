/*
 * Adapts Bukkit YAML configuration to the plugin's ConfigAccessor interface, so every config
 * handle passed in as Object is really a FileConfiguration cast back by getValue. Reads and writes
 * go straight to that configuration, while loadFile parses files as UTF-8 through a reader and
 * permanently switches to YamlConfiguration.load(File) once a NoSuchMethodError shows the reader
 * path cannot run. The one log message it emits comes from a DES-encrypted string table that the
 * static initializer fills. A lazily linked MutableCallSite decrypts and caches that message on
 * first use, and both the call site and its bootstrap handle are stored in Linkage slots.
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

class YamlConfigAdapter
implements ConfigAccessor {
    private static int legacyLoadFlag;
    final BotPlugin plugin;
    /**
     * Holds decrypted text per table index, filled lazily by a; its length comes from cacheSize,
     * which the static block sets to 1.
     */
    private static String[] decryptCache;
    private static long messageKey;
    private static int messageIndex;
    private static int tableSize;
    // Set once load(Reader) is unavailable; loading then falls back to load(File).
    private boolean legacyLoad;
    private static int readerIndex;
    /**
     * Base64 ciphertexts indexed the same way as decryptCache; only slot 0 is written, by
     * loadEncryptedStrings.
     */
    private static String[] encryptedStrings;
    private static int deepKeysFlag;
    private static int streamIndex;
    private static int readerErrorIndex;
    /**
     * Integer.reverse(0) is 0, so loadFile always passes an empty OpenOption array to
     * FileStreams.openBuffered.
     */
    private static int openOptionCount = Integer.reverse(0);
    private static int streamErrorIndex;
    private static int cacheSize;
    private static long keySeed;

    @Override
    public void setObject(Object config, String string, Object value) {
        this.getValue(config).set(string, value);
    }

    YamlConfigAdapter(BotPlugin botPlugin) {
        this.plugin = botPlugin;
    }

    @Override
    public File getFile() {
        return this.plugin.platform.getDataFolder();
    }

    @Override
    public List<?> getList2(Object config, String string, List<?> list) {
        return this.hasKey(config, string) ? this.getValue(config).getList(string, list) : list;
    }

    @Override
    public void removeKey(Object config, String string) {
        this.getValue(config).options().header(string);
    }

    @Override
    public List<String> getStringList2(Object config, String string, List<String> list) {
        return this.hasKey(config, string) ? this.getValue(config).getStringList(string) : list;
    }

    @Override
    public boolean hasKey(Object config, String string) {
        return this.getValue(config).isSet(string);
    }

    /**
     * Runs once from the static initializer after the arrays exist, and writes the table entry
     * that a later decrypts; any failure is rethrown unchecked, which stops class initialization.
     */
    private static void loadEncryptedStrings() {
        try {
            keySeed = 196967006875577592L;
            long key = keySeed ^ 0x925D4B8A2017AB11L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Spreads the 64-bit key into 8 bytes, most significant first: shifting left by 8·i
            // and then right by 56 isolates byte i, so 0x0102030405060708 gives bytes 01,02,…,08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count fixed at 1, only case 0 runs; the other cases are never reached.
            int count = 1;
            for (int n = 0; n < count; ++n) {
                switch (n) {
                    case 0: {
                        encryptedStrings[0] = TableDecoder.decode("", (byte) 9, 68);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = BackupTableDecoder.decode("", (byte) 9, 66);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = SpareTableDecoder.decode("", (byte) 9, 68);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = ReserveTableDecoder.decode("", (byte) 9, 66);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        catch (Throwable throwable) {
            throw YamlConfigAdapter.sneakyThrow(throwable);
        }
    }

    @Override
    public Object loadFile(File file) {
        try {
            YamlConfiguration yamlConfiguration = new YamlConfiguration();
            // Set after a previous NoSuchMethodError, so later loads skip the reader path
            // entirely.
            if (this.legacyLoad) {
                yamlConfiguration.load(file);
                return yamlConfiguration;
            }
            try {
                // Singleton-list lookups below use indices that the static block sets to 0, so
                // each check just tests whether the stream or reader is non-null before closing
                // it.
                BufferedInputStream bufferedInputStream = FileStreams.openBuffered(file, new OpenOption[openOptionCount]);
                YamlConfiguration yamlConfiguration2;
                try {
                    InputStreamReader inputStreamReader = new InputStreamReader(bufferedInputStream, StandardCharsets.UTF_8);
                    try {
                        yamlConfiguration.load(inputStreamReader);
                        yamlConfiguration2 = yamlConfiguration;
                    }
                    catch (Throwable throwable) {
                        if (Collections.singletonList(inputStreamReader).get(readerErrorIndex) != null) {
                            inputStreamReader.close();
                        }
                        throw throwable;
                    }
                    if (Collections.singletonList(inputStreamReader).get(readerIndex) != null) {
                        inputStreamReader.close();
                    }
                }
                catch (Throwable throwable) {
                    if (Collections.singletonList(bufferedInputStream).get(streamErrorIndex) != null) {
                        bufferedInputStream.close();
                    }
                    throw throwable;
                }
                if (Collections.singletonList(bufferedInputStream).get(streamIndex) != null) {
                    bufferedInputStream.close();
                }
                return yamlConfiguration2;
            }
            catch (NoSuchMethodError noSuchMethodError) {
                this.legacyLoad = legacyLoadFlag != 0;
                AntiBotLogger.log(YamlConfigAdapter.linkedString(messageIndex, messageKey));
                return this.loadFile(file);
            }
        }
        catch (Throwable throwable) {
            throw YamlConfigAdapter.sneakyThrow(throwable);
        }
    }

    @Override
    public Object getObject(Object config, String string) {
        return this.getValue(config).get(string);
    }

    // Looked up by name from the bootstrap; decrypts and caches one entry of the string table.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Combines the caller's key with two constants to form the DES key; the result is cached
        // per index, so each entry is decrypted only on its first request.
        long derivedKey = key ^ 0x37L ^ 0x925D4B8A2017AB11L;
        // The index must be below the array length (1), or the lookup throws
        // ArrayIndexOutOfBoundsException before any decryption.
        if (decryptCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(CipherErrorDecoder.decode("", (byte) 107, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it, and reads the plaintext as UTF-8.
            decryptCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptCache[index];
    }

    @Override
    public Set<String> getSet(Object config, String string) {
        ConfigurationSection configurationSection = this.getValue(config).getConfigurationSection(string);
        // A missing section yields a fresh empty mutable set instead of null; deepKeysFlag is 0,
        // so only the section's direct child keys are returned.
        if (configurationSection != null) {
            return configurationSection.getKeys(deepKeysFlag != 0);
        }
        return new HashSet<String>();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Override
    public void saveFile(Object config, File file) {
        try {
            this.getValue(config).save(file);
        }
        catch (Throwable throwable) {
            throw YamlConfigAdapter.sneakyThrow(throwable);
        }
    }

    /**
     * Slot 0 caches the call site built by the bootstrap. A LinkageError during linking is stored
     * as well, so every later call rethrows that same error instead of retrying.
     */
    private static String linkedString(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(YamlConfigAdapter.bootstrapHandle(), MethodHandles.lookup(), "", YamlConfigAdapter.linkedStringType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static type (int,long)String, which the String cast and the
            // primitive int and long arguments supply exactly.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Finds a static method of this class by name and descriptor, adapts it to the requested type
     * with asType, and wraps it in a MutableCallSite; lookup failures become a RuntimeException
     * carrying the call-site name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(YamlConfigAdapter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 30, 65), YamlConfigAdapter.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            throw new RuntimeException(LinkErrorDecoder.decode("", (byte) 30, 65) + string + TypeLabelDecoder.decode("", (byte) 30, 69) + methodType.toString(), exception);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle or its failure. Reflective exceptions are converted
        // to the matching LinkageError so that Linkage.get can throw them unchecked.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(YamlConfigAdapter.class, "", YamlConfigAdapter.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                linked = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the bootstrap signature (Lookup, String, MethodType) returning Object, which is what
     * findStatic needs to resolve it.
     */
    private static MethodType bootstrapType() {
        Class<?>[] arrc = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        MethodType methodType = MethodType.methodType(Object.class, arrc);
        return methodType;
    }

    @Override
    public FileConfiguration getValue(Object object) {
        return (FileConfiguration) object;
    }

    /**
     * Call-site type (int index, long key) -> String, checked by Linkage.site against the target's
     * type.
     */
    private static MethodType linkedStringType() {
        Class<?>[] arrc = new Class<?>[]{Integer.TYPE, Long.TYPE};
        MethodType methodType = MethodType.methodType(String.class, arrc);
        return methodType;
    }

    static {
        // All of these bit expressions reduce to 0, except legacyLoadFlag, cacheSize and
        // tableSize, which are Integer.reverse(MIN_VALUE) = 1.
        readerIndex = Integer.reverse(0);
        streamIndex = (0 >>> 168 | 0 << ~168 + 1) & ~0;
        readerErrorIndex = (0 >>> 36 | 0 << ~36 + 1) & ~0;
        streamErrorIndex = (0 >>> 228 | 0 << ~228 + 1) & ~0;
        legacyLoadFlag = Integer.reverse(Integer.MIN_VALUE);
        messageIndex = (0 >>> 101 | 0 << -101) & ~0;
        messageKey = Long.reverse(-921458092147483328L);
        deepKeysFlag = (0 >>> 81 | 0 << ~81 + 1) & ~0;
        cacheSize = Integer.reverse(Integer.MIN_VALUE);
        tableSize = Integer.reverse(Integer.MIN_VALUE);
        // Array sizes are assigned first and the arrays built next, because loadEncryptedStrings
        // writes into encryptedStrings.
        decryptCache = new String[cacheSize];
        encryptedStrings = new String[tableSize];
        YamlConfigAdapter.loadEncryptedStrings();
    }

    // Lazily linked call sites and handles, cached per slot together with any linkage failure.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first entry stored in a slot, and re-reading the cell makes
         * racing threads all use that same winner, whether it is a value or an error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Stored failures are rethrown on every access, so a broken link fails consistently rather
         * than being retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] must be the requested MethodType. A result that is not a CallSite, or whose
         * target type differs, is rejected, and non-Error failures are wrapped in
         * BootstrapMethodError.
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
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters; the result is passed through identity on the class in arguments[2], which
         * checks its type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception type picks the error,
         * defaulting to IncompatibleClassChangeError; for example, a NoSuchMethodException with no
         * cause becomes a NoSuchMethodError whose cause is that exception.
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

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
