/*
 * Adapts Bukkit's YamlConfiguration to the DataStore interface: load2 reads a YAML file through a
 * UTF-8 reader, or through YamlConfiguration.load(File) once a NoSuchMethodError has shown that
 * the reader overload is missing, and the other accessors cast the Object handle back to
 * FileConfiguration for key lookups, list reads, writes, the header and saving. The text logged on
 * that fallback comes from a one-entry encrypted table: the static initializer fills the Base64
 * entry, and site$0 links a call site through the bootstrap c to method a, which decrypts with DES
 * and caches the result. Linkage$ stores the linked call site and bootstrap handle, or the
 * LinkageError from linking them, in a two-slot atomic array so linking is attempted only once.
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

class YamlConfigAdapter implements DataStore {

    /**
     * getFile returns the File produced by plugin.plugin.getCommands().
     */
    final AntiBotGuard plugin;
    /**
     * Set the first time the reader-based load throws NoSuchMethodError; after that, every load
     * uses the File overload.
     */
    private boolean directLoad = false;
    private static String[] encodedStrings = new String[1];
    /**
     * Plaintext cache indexed like encodedStrings; a null slot has not been decrypted yet.
     */
    private static String[] decodedStrings;
    /**
     * Written by initEncodedStrings and XORed with a constant to form the table's DES key
     * material.
     */
    private static long cipherSeed;

    static {
        // Integer.reverse moves MIN_VALUE's single top bit to bit 0, giving 1, so the cache has
        // one slot, matching encodedStrings.
        decodedStrings = new String[Integer.reverse(Integer.MIN_VALUE)];
        initEncodedStrings();
    }

    @Override
    public void save2(Object config, File file) {
        read(config).save(file);
    }

    @Override
    public Object load2(File file) {
        try {
            // A fresh configuration per call, so separate loads never share parsed state.
            YamlConfiguration configuration = new YamlConfiguration();
            if (directLoad) {
                configuration.load(file);
                return configuration;
            } else {
                // Passing an explicit UTF-8 charset to the reader keeps decoding independent of
                // the platform default.
                try (BufferedInputStream inputStream = FileStreams.openBuffered(file, new OpenOption[0])) {
                    try (InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
                        configuration.load(reader);
                    }
                } catch (NoSuchMethodError ignored) {
                    // Older servers cannot load from a reader, so fall back to loading the file directly.
                    directLoad = true;
                    // The fallback message is obtained from table index 0 through site$0.
                    AppLogger.log(site$0(0, Long.reverse(-3541725017888183839L)
                            ^ Long.reverse(-3746994889972252672L)), new Object[0]);
                    // This recursion happens only once: directLoad is already true, so the retry
                    // takes the File branch.
                    return load2(file);
                }
            }
            return configuration;
        } catch (Throwable undeclared) {
            // rethrow$ lets checked exceptions from loading escape unchanged and undeclared; it
            // never returns, so the throw only satisfies the compiler.
            throw rethrow$(undeclared);
        }
    }

    @Override
    public FileConfiguration read(Object config) {
        // Every accessor goes through this unchecked cast, so a handle that is not a
        // FileConfiguration fails with ClassCastException on first use.
        return (FileConfiguration) config;
    }

    @Override
    public File getFile() {
        return plugin.plugin.getCommands();
    }

    @Override
    public Set<String> readKeys(Object config, String key) {
        ConfigurationSection section = read(config).getConfigurationSection(key);
        // A missing key, or one that is not a section, yields a new empty set instead of null;
        // getKeys(false) lists only direct children.
        return section != null ? section.getKeys(false) : new HashSet<>();
    }

    @Override
    public boolean hasKey(Object config, String key) {
        return read(config).isSet(key);
    }

    @Override
    public Object readValue(Object config, String key) {
        return read(config).get(key);
    }

    @Override
    public List<?> readList(Object config, String key, List<?> def) {
        // When the key is absent, def is returned as given.
        return hasKey(config, key) ? read(config).getList(key, def) : def;
    }

    @Override
    public List<String> readStrings(Object config, String key, List<String> def) {
        // getStringList takes no default here, so this hasKey check is the only way def is
        // returned for an absent key.
        return hasKey(config, key) ? read(config).getStringList(key) : def;
    }

    @Override
    public void writeValue(Object config, String key, Object value) {
        // In Bukkit, setting a null value removes the key.
        read(config).set(key, value);
    }

    @Override
    public void onLoaded(Object config, String description) {
        FileConfiguration configuration = read(config);
        // The description becomes the YAML header and is written on the next save.
        configuration.options().header(description);
    }

    YamlConfigAdapter(AntiBotGuard plugin) {
        this.plugin = plugin;
    }

    // Bootstrap for the string call site: binds to the static method "a" below.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // findStatic resolves the target by a name and a descriptor decoded at run time, and
            // asType adapts that handle to the type the caller requested.
            return new MutableCallSite(lookup.findStatic(YamlConfigAdapter.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorTextDecoder.decode("",
                            (byte) 1, 65), YamlConfigAdapter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup failure is reported with the requested name and type in the message.
            throw new RuntimeException(ErrorTextDecoder.decode("",
                    (byte) 1, 70) + name + DetailTextDecoder.decode("", (byte) 1, 68)
                    + type.toString(), e);
        }
    }

    // Decrypts and caches the string at the given index; looked up by name from the bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Combines the caller's key with two constants to produce the 64-bit DES key material.
        long st = key ^ 0x33L ^ 0xeb3d64fb0b1c05ebL;
        // Decryption happens only on the first request for an index; later calls return the cached
        // text.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(HostTextDecoder.decode("",
                        (byte) 82, 68));
            }
            byte[] enc = new byte[8];
            // Splits st big-endian: shifting left by 8*i and then unsigned-right by 56 isolates
            // byte i, so 0x0102030405060708 gives the bytes 01 through 08 in order.
            enc[0] = (byte) (st >>> 56);
            for (int i = 1; i < 8; i++) {
                enc[i] = (byte) (st << (8 * i) >>> 56);
            }
            // DESKeySpec uses the eight bytes as the key, and the IV is fixed, so each entry
            // decrypts the same way on every call.
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(enc)),
                    new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and caches the result as UTF-8 text.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static void initEncodedStrings() {
        try {
            cipherSeed = -8677146693671412877L;
            long casSt = cipherSeed ^ 0xeb3d64fb0b1c05ebL;
            Cipher cc = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory ckf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] cenc = new byte[8];
            // Same big-endian byte split as in a.
            cenc[0] = (byte) (casSt >>> 56);
            for (int i = 1; i < 8; i++) {
                cenc[i] = (byte) (casSt << (8 * i) >>> 56);
            }
            cc.init(Cipher.DECRYPT_MODE, ckf.generateSecret(new DESKeySpec(cenc)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0: {
                        // Slot 0 is what a later decrypts at index 0.
                        encodedStrings[0] = Base64TextDecoder.decode("",
                                (byte) 8, 66);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = HexStringDecoder.decode("",
                                (byte) 8, 67);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = CipherStringDecoder.decode("",
                                (byte) 8, 67);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = LogTextDecoder.decode("",
                                (byte) 8, 69);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // A failure here escapes the static initializer, which the JVM reports as
            // ExceptionInInitializerError.
            throw rethrow$(undeclared);
        }
    }

    /**
     * T is inferred as RuntimeException at call sites, so any throwable passes undeclared; the
     * erased cast never fails.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String site$0(int index, long key) {
        // Cell 0 holds either the linked call site or the LinkageError from linking it; later
        // calls reuse it.
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // Calls the bootstrap the same way invokedynamic would, with a lookup, an empty
                // name and the (int,long)String type.
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String target type, which Linkage$.site has
            // already checked.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        // Cell 1 caches the bootstrap handle found with type$0's signature.
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup().findStatic(YamlConfigAdapter.class, "", type$0()),
                        null);
            } catch (ReflectiveOperationException error) {
                // failure converts reflective exceptions into LinkageErrors, so both cells only
                // ever store LinkageErrors.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        // Lookup, String and MethodType returning Object is the shape of c.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type$1() {
        // Matches the parameters and return type of a.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Each instance pairs a linked value with a LinkageError, exactly one of which is set; cells
     * slot 0 is the call site and slot 1 is the bootstrap handle.
     */
    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored result, and a thread that loses the race
            // returns the winner's entry, so all threads see the same outcome.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A failed link is rethrown on every use and never retried.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The result must be a CallSite whose target type equals arguments[2]; Errors pass
                // through unchanged, and other throwables are wrapped in BootstrapMethodError.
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
                // Accepts only bootstraps with at least two parameters whose first is a Lookup;
                // the identity handle over arguments[2] checks and converts the result to that
                // class.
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
            // An existing LinkageError cause is returned directly; otherwise the error type is
            // chosen by the exception type, defaulting to IncompatibleClassChangeError.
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
            // The cause is the inner cause if there is one, otherwise the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same undeclared rethrow as rethrow$, used so failures from a reach callers
            // unchanged.
            throw (T) thrown;
        }
    }
}
