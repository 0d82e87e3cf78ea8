/*
 * Implements StorageProvider on top of Bukkit YAML: the config travels as a plain Object and every
 * accessor casts it back to FileConfiguration. loadFile reads the file as UTF-8 through a Reader
 * and falls back to load(File) when that method is missing. The fallback logs a message obtained
 * through linkedSite. linkedSite binds a MutableCallSite to the static method a through bootstrap
 * and caches the outcome in LinkageCache. The method a then turns a stored Base64 string into text
 * with DES and memoizes it.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.SneakyThrows;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

class YamlConfigAdapter implements StorageProvider {

    final AntiBotPlatform antiBot;
    /**
     * Set from legacyBit when load(Reader) throws NoSuchMethodError; while it is true, loadFile
     * uses load(File) directly.
     */
    private boolean legacyMode;

    YamlConfigAdapter(AntiBotPlatform antiBot) {
        this.antiBot = antiBot;
    }

    @Override
    public File getFile() {
        return antiBot.platform.getConfigFile();
    }

    @Override
    public FileConfiguration getValueOf(Object config) {
        // Every accessor in this class goes through this cast, so an object that is not a
        // FileConfiguration fails with ClassCastException.
        return (FileConfiguration) config;
    }

    @Override
    @SneakyThrows
    public Object loadFile(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (legacyMode) {
            config.load(file);
            return config;
        }

        // Reading through a UTF-8 reader keeps the decoding independent of the platform default
        // charset, and try-with-resources closes both streams; optionCount sizes the OpenOption
        // array.
        try (BufferedInputStream i = FileUtils.newBufferedInput(file, new OpenOption[optionCount]); InputStreamReader reader = new InputStreamReader(i, StandardCharsets.UTF_8)) {
            config.load(reader);
        } catch (NoSuchMethodError t) { // load(Reader) unavailable, fall back to load(File)
            // Once legacyMode is true, the recursive call below takes the load(File) branch and
            // returns instead of recursing again.
            legacyMode = legacyBit != 0;
            // The message comes from linkedSite, with siteIndex as the id and keyBase ^ keyMask as
            // the rotate argument.
            ConsoleLogger.log(linkedSite(siteIndex, keyBase ^ keyMask));
            config = (YamlConfiguration) loadFile(file); // reload
        }

        return config;
    }

    @Override
    public void setValue(Object config, String path, Object value) {
        getValueOf(config).set(path, value);
    }

    @Override
    public Object getObject(Object config, String key) {
        return getValueOf(config).get(key);
    }

    @Override
    public List<?> readList(Object config, String path, List<?> value) {
        // The isSet guard means an unset path returns the caller's list unchanged.
        return hasValue(config, path) ? getValueOf(config).getList(path, value) : value;
    }

    @Override
    public List<String> getStringList2(Object config, String key, List<String> def) {
        // Same guard as readList: an unset key yields def rather than whatever getStringList
        // returns.
        return hasValue(config, key) ? getValueOf(config).getStringList(key) : def;
    }

    @Override
    public Set<String> getKeys2(Object config, String path) {
        ConfigurationSection section = getValueOf(config).getConfigurationSection(path);
        // A missing or non-section path yields a new empty set; deepKeys chooses whether nested
        // keys are included.
        return section != null ? section.getKeys(deepKeys != 0) : new HashSet<>();
    }

    @Override
    @SneakyThrows
    public void saveFile(Object config, File file) {
        // @SneakyThrows lets the IOException from save escape without a throws clause.
        getValueOf(config).save(file);
    }

    @Override
    public void notifyChanged(Object config, String header) {
        // Only sets the header in memory; it reaches disk on the next saveFile.
        getValueOf(config).options().header(header);
    }

    @Override
    public boolean hasValue(Object config, String path) {
        return getValueOf(config).isSet(path);
    }

    /**
     * Assigned by initStrings; a does not read it and derives its mask from its rotate argument
     * instead.
     */
    private static long cipherKey;
    /**
     * Memo indexed like encryptedStrings; a null slot means that id has not been decrypted yet.
     */
    private static final String[] decryptedStrings = new String[4 >> 2];
    /**
     * Base64 ciphertexts filled by initStrings, one slot per id, read by a.
     */
    private static final String[] encryptedStrings = new String[1];

    @SneakyThrows
    private static void initStrings() {
        // Builds a DES key and IV, then fills encryptedStrings slot by slot, choosing the decoder
        // call in the switch by index.
        cipherKey = -895400034307622166L;
        long mask = cipherKey ^ 0x76ee0a1455ef06edL;
        Cipher cipher = Cipher.getInstance("");
        SecretKeyFactory factory = SecretKeyFactory.getInstance("");
        byte[] padding = new byte[1 << 3];
        padding[0] = (byte) (mask >>> 56);
        // Splits the 64-bit mask into eight key bytes, most significant first; for example, i = 1
        // shifts left by 8, so the top byte becomes the mask's second-highest byte.
        for (int i = 1; i < padding.length; ++i) {
            padding[i] = (byte) ((mask << (i << 3)) >>> 56);
        }
        SecretKey key = factory.generateSecret(new DESKeySpec(padding));
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
        for (int i = 0; i < encryptedStrings.length; ++i) {
            int id = i;
            switch (id) {
                case 0:
                    encryptedStrings[0] = Reflection.decrypt("", (byte) 110, 68);
                    break;
                case 1:
                    encryptedStrings[0] = StringDecoderJ.decode("", (byte) 110, 66);
                    break;
                case 2:
                    encryptedStrings[0] = XmlAttributes.unmask("", (byte) 110, 70);
                    break;
                case 4:
                    encryptedStrings[0] = MessageTextK.decrypt("", (byte) 110, 68);
                    break;
                default:
                    break;
            }
        }
    }

    static {
        // Runs at class initialization, so encryptedStrings is filled before a can be reached
        // through linkedSite.
        initStrings();
    }

    // Looked up by this name from the bootstrap method, so it must stay "a".
    private static String a(int id, long rotate) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key mask depends only on rotate, so the rotate value a caller passes determines the
        // key used for the id.
        long mask = rotate ^ 0x14L ^ 0x76ee0a1455ef06edL;
        // A cached result is returned directly, so each id normally goes through the cipher once.
        if (decryptedStrings[id] != null) {
            return decryptedStrings[id];
        }

        Cipher cipher;
        SecretKeyFactory factory;
        try {
            cipher = Cipher.getInstance("");
            factory = SecretKeyFactory.getInstance("");
        } catch (Exception e) {
            // Cipher setup failures become an unchecked exception with a decoded message.
            throw new RuntimeException(CipherMessages.decode("", (byte) 78, 66));
        }
        byte[] padding = new byte[1 << 3];
        padding[0] = (byte) (mask >>> 56);
        for (int i = 1; i < padding.length; ++i) {
            padding[i] = (byte) ((mask << (i << 3)) >>> 56);
        }
        SecretKey key = factory.generateSecret(new DESKeySpec(padding));
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
        // Base64-decodes the stored text, decrypts it with the zero IV, reads the result as UTF-8
        // and caches it before returning.
        decryptedStrings[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[id])), StandardCharsets.UTF_8);
        return decryptedStrings[id];
    }

    private static MethodHandle linkedHandle() {
        // Cell 1 caches either the bootstrap handle or the LinkageError from looking it up, so a
        // failed lookup throws the same error on every later call.
        LinkageCache linked = LinkageCache.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(YamlConfigAdapter.class, "", bootstrapType());
                linked = LinkageCache.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                // failure maps the reflective exception to the matching LinkageError before it is
                // cached.
                linked = LinkageCache.keep(1, null, LinkageCache.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Standard bootstrap shape (Lookup, name, MethodType) returning Object, the signature site
        // invokes with.
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The single byte 97 is ASCII 'a', so this finds the method a, with its descriptor
            // decoded at call time.
            MethodHandle handle = lookup.findStatic(YamlConfigAdapter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderJ.decrypt("", (byte) 81, 68), YamlConfigAdapter.class.getClassLoader()));
            // asType adapts a to the requested call type or throws; site then checks that the
            // resulting target type equals that type.
            MethodHandle adapted = handle.asType(type);
            return new MutableCallSite(adapted);
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException that names the call site
            // and its type.
            throw new RuntimeException(LinkMessages.decode("", (byte) 81, 66) + name + TypeMessages.unmask("", (byte) 81, 70) + type.toString(), e);
        }
    }

    private static String linkedSite(int index, long rotate) {
        // Cell 0 caches the linked call site, or its LinkageError, so bootstrap runs at most once
        // when it succeeds.
        LinkageCache linked = LinkageCache.cells.get(0);
        if (linked == null) {
            try {
                Object made = LinkageCache.site(linkedHandle(), MethodHandles.lookup(), "", siteType());
                linked = LinkageCache.keep(0, made, null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(0, null, error);
            }
        }
        try {
            Object made = linked.get();
            CallSite site = (CallSite) made;
            MethodHandle target = site.getTarget();
            // The explicit int and long casts make invokeExact's call type exactly
            // (int,long)String, matching siteType and the adapted target.
            String result = (String) target.invokeExact((int) index, (long) rotate);
            return result;
        } catch (Throwable t) {
            // pass rethrows any Throwable unchanged, so checked exceptions from a propagate
            // unwrapped.
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Two-slot, first-writer-wins cache: cell 0 holds the call site and cell 1 the bootstrap
     * handle, each stored as either a value or a LinkageError.
     */
    private static final class LinkageCache {
        static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        LinkageCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCache keep(int name, Object value, LinkageError error) {
            // compareAndSet keeps whichever entry landed first; a losing thread reads back the
            // winner, so all callers see one result per cell.
            cells.compareAndSet(name, null, new LinkageCache(value, error));
            return cells.get(name);
        }

        Object get() {
            // A cached failure is rethrown on each get rather than retried.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                // Requires a CallSite whose target type equals args[2]; other Errors pass through
                // and any other throwable is wrapped in BootstrapMethodError.
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                // Demands at least two parameters with Lookup first, then converts the bootstrap
                // result through identity on the class in args[2].
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                Object result = handle.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(result);
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A LinkageError cause is returned as is; otherwise the exception type picks the
            // error, for example NoSuchMethodException becomes NoSuchMethodError, with
            // IncompatibleClassChangeError as the default.
            if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
            LinkageError linked = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException)
                linked = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException)
                linked = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException)
                linked = new NoSuchFieldError(error.getMessage());
            Throwable cause = error.getCause();
            // Uses the reflective exception itself as the cause when it has none of its own.
            if (cause == null) cause = error;
            linked.initCause(cause);
            return linked;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            // The unchecked cast to T lets any throwable, checked ones included, leave without
            // being declared; the return type only lets callers write throw pass(t).
            throw (T) error;
        }
    }

    private static MethodType siteType() {
        // Must equal the type of the invokeExact call in linkedSite, because site compares the
        // target's type against it.
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * legacyBit decides what legacyMode becomes in the fallback, siteIndex and keyBase ^ keyMask
     * feed the log lookup, deepKeys is the getKeys flag, and optionCount sizes the OpenOption
     * array.
     */
    private static int legacyBit = Integer.reverse(Integer.MIN_VALUE);
    private static int siteIndex = (0 >>> 159 | 0 << -159) & ~0;
    private static long keyBase = Long.reverse(6295219695249738191L);
    private static long keyMask = Long.reverse(2882303761517117440L);
    private static int deepKeys = 0 >>> 21 | 0 << -21;
    private static int optionCount = Integer.reverse(0);
}
