/*
 * Opens JDBC connections to a database kept in a local file, and creates the file's parent folder
 * when the provider is built. The constructor picks the driver path. On a hybrid Bukkit server it
 * only checks that a driver class is already loaded, and openConnection then uses DriverManager.
 * Otherwise it loads a driver class through the plugin's class loader for the SQL driver
 * dependency and keeps that class's (String, String, Properties) constructor. URL prefixes, class
 * names and error texts come from the decode methods, which link lazily through CallSiteLinkage
 * into method a. Method a decrypts entries that the static initializer must have stored first.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.ncore.bukkit.enums.BukkitSoftware;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class FileSqlConnectionProvider extends AbstractDatabaseConnection {

    /**
     * Index and key arguments for the decode methods. Each A/B mask pair is combined with &, and
     * every B is -1, so the A value passes through unchanged: urlMaskA & urlMaskB = 5 & -1 = 5
     * selects encryptedStrings[5].
     */
    static int driverIdx = 0;
    static long driverKey = Long.reverse(726845526410125253L);
    static int msgMaskA = 1;
    static int msgMaskB = -1;
    static long fileMsgKey = Long.reverse(726845526410125253L);
    static int loaderMaskA = 2;
    static int loaderMaskB = -1;
    static long loaderClassKey = Long.reverse(726845526410125253L);
    static int folderMsgMaskA = 3;
    static int folderMsgMaskB = -1;
    static long folderMsgKey = Long.reverse(726845526410125253L);
    static int parentMsgMaskA = 4;
    static int parentMsgMaskB = -1;
    static long parentMsgKey = Long.reverse(726845526410125253L);
    static int urlMaskA = 5;
    static int urlMaskB = -1;
    static long urlKey = Long.reverse(726845526410125253L);
    static int connIdx = 6;
    /**
     * These two keys are XOR-ed together at the call site, and only their combination reaches
     * method a.
     */
    static long connKeyA = Long.reverse(-8064180946217082939L);
    static long connKeyB = Long.reverse(-7349874591868649472L);
    /**
     * Both sizes must cover every index passed to a, which runs from 0 to 6, so each is 7.
     */
    static int cacheSize = 7;
    static int encryptedSize = 7;

    /**
     * Assigned in the static initializer before any decryption runs.
     */
    static long decryptKey;

    /**
     * A null entry means that string has not been decrypted yet; method a fills it on first use
     * and reuses it afterwards.
     */
    static String[] decryptedCache = new String[cacheSize];
    static String[] encryptedStrings = new String[encryptedSize];

    /**
     * Null when DriverManager is used; otherwise openConnection instantiates the loaded driver
     * class directly.
     */
    final Constructor<?> driverConstructor;
    final String filePath;
    final Properties properties;

    public static FileSqlConnectionProvider create(BotPlugin<?> plugin, File file, Properties properties) {
        return new FileSqlConnectionProvider(plugin, file, properties);
    }

    @Override
    protected Connection openConnection() throws SQLException {
        if (driverConstructor != null) {
            try {
                // The first argument is the URL prefix decoded from entry 5 plus the absolute
                // path; the path and properties are passed separately as well.
                return (Connection) driverConstructor.newInstance(decodeUrl(urlMaskA & urlMaskB, urlKey) + filePath, filePath, properties);
            } catch (ReflectiveOperationException e) {
                // Exceptions thrown inside the driver constructor arrive wrapped in a reflective
                // exception, so an SQLException cause is unwrapped to keep the method's declared
                // contract; any other cause becomes unchecked.
                if (e.getCause() instanceof SQLException) {
                    throw (SQLException) e.getCause();
                }
                throw new RuntimeException(e);
            }
        }
        // Path used on hybrid servers, where the driver was already located by Class.forName in
        // the constructor; the URL prefix comes from entry 6.
        return DriverManager.getConnection(decodeConnUrl(connIdx, connKeyA ^ connKeyB) + filePath, properties);
    }

    FileSqlConnectionProvider(BotPlugin<?> plugin, File file, Properties properties) {
        // The branch depends on both conditions. Non-Bukkit platforms and plain Bukkit servers
        // take the class-loader path.
        if (plugin.getCommandManager().getType() == PluginType.BUKKIT
                && BukkitSoftware.getSoftware().isHybrid()) {
            try {
                // Only verifies that the driver class named by entry 0 is loadable. A missing
                // class aborts construction with the message from entry 1.
                Class.forName(decodeDriverName(driverIdx, driverKey));
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(decodeFileMessage(msgMaskA & msgMaskB, fileMsgKey), e);
            }
            driverConstructor = null;
        } else {
            // Loading through this loader lets the driver live outside the server classpath; the
            // class name comes from entry 2.
            ParallelUrlClassLoader3 pluginClassLoader = plugin.getPluginConfig().getClassLoader(Dependency.SQL_DRIVER);
            try {
                Class<?> clazz = pluginClassLoader.loadClass(decodeLoaderClass(loaderMaskA & loaderMaskB, loaderClassKey));
                // The constructor signature must match the three arguments openConnection passes,
                // or creation fails here with a wrapped NoSuchMethodException.
                driverConstructor = clazz.getConstructor(
                        String.class,
                        String.class,
                        Properties.class
                );
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }

        // The file must have a parent path, because getParentFile returns null for a bare name,
        // and the existence check would then throw NullPointerException.
        File parentFile = file.getParentFile();
        // mkdirs runs only when the folder is missing; a false result there aborts construction
        // with a message built from entries 3 and 4 around the folder path.
        if (!parentFile.exists() && !parentFile.mkdirs()) {
            throw new RuntimeException(decodeFolderMessage(folderMsgMaskA & folderMsgMaskB, folderMsgKey) + parentFile + decodeParentMessage(parentMsgMaskA & parentMsgMaskB, parentMsgKey));
        }

        // Stored as an absolute path so the connection URL does not depend on the working
        // directory.
        this.filePath = file.getAbsolutePath();
        this.properties = properties;
    }

    static {
        decryptKey = -6630563073144756215L;
        try {
            // Derives the 64-bit DES key from decryptKey with a fixed XOR. Method a arrives at the
            // same value when its key argument XOR 0x59 equals decryptKey.
            long decryptKey1 = decryptKey ^ 0x2f40a5f0319eec21L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] rawKey = new byte[8];
            // The bytes are packed big-endian: byte i is bits 63-8i down to 56-8i. For example,
            // 0x0102030405060708L gives {1,2,3,4,5,6,7,8}.
            rawKey[0] = (byte) (decryptKey1 >>> 56);
            for (int i = 1; i < 8; ++i) {
                rawKey[i] = (byte) (decryptKey1 << i * 8 >>> 56);
            }
            // A zero IV of 8 bytes matches the DES block size.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(rawKey)), new IvParameterSpec(new byte[8]));
            int count = 1;
            // With count at 1 only case 0 executes, and it fills all seven slots of
            // encryptedStrings that method a later decrypts by index.
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = StringDecoderF.decrypt("", (byte) 55, 66);
                        encryptedStrings[1] = StringDecoderB2.reveal("", (byte) 55, 70);
                        encryptedStrings[2] = StringDecryptor7.reveal("", (byte) 55, 70);
                        encryptedStrings[3] = DescriptorDecoder.decrypt("", (byte) 55, 66);
                        encryptedStrings[4] = StringDecoderB.deobfuscate("", (byte) 55, 69);
                        encryptedStrings[5] = DescriptorDecoder.reveal("", (byte) 55, 70);
                        encryptedStrings[6] = StringDecoder2.decode("", (byte) 55, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderE2.decrypt("", (byte) 55, 66);
                        encryptedStrings[1] = StringDecoderF3.decode("", (byte) 55, 65);
                        encryptedStrings[2] = DecoderZeta.unscramble("", (byte) 55, 67);
                        encryptedStrings[3] = StringDecoderB.unmask("", (byte) 55, 68);
                        encryptedStrings[4] = StringDecoderE.unmask("", (byte) 55, 68);
                        encryptedStrings[5] = StringDecoderE.decrypt("", (byte) 55, 66);
                        encryptedStrings[6] = StringDecoderD2.deobfuscate("", (byte) 55, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderJ.decode("", (byte) 55, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderF.decrypt("", (byte) 55, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Rethrows any failure unchanged, including checked exceptions, so class
            // initialization fails with the original throwable as its cause.
            throw sneakyThrow(t);
        }
    }

    @Override
    public DatabaseSettings getDialect() {
        return DatabaseSettings.LOCAL_FILE;
    }

    // Bootstrap that links each call site below to the string decryption method.
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The found method is adapted with asType to the caller's requested type, which
            // CallSiteLinkage.site then checks for an exact match. Lookup failures are wrapped
            // with the requested name and type in the message.
            return new MutableCallSite(lookup.findStatic(FileSqlConnectionProvider.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder12.deobfuscate("", (byte) 26, 69),
                            FileSqlConnectionProvider.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderE3.unscramble("", (byte) 26, 67) + name
                    + DecoderZeta.reveal("", (byte) 26, 70) + type.toString(), e);
        }
    }

    /**
     * Generic erasure makes the cast to E unchecked, so a checked Throwable escapes without being
     * declared. The declared return type lets callers write "throw sneakyThrow(t)".
     */
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable t) throws E {
        throw (E) t;
    }

    // Looked up by name from the bootstrap; decrypts and caches the encrypted string at index n.
    private static String a(int n, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The extra 0x59 XOR means callers pass a key that differs from decryptKey in its low
        // bits. The result is then turned into the same eight key bytes as in the static
        // initializer.
        long decryptKey1 = key ^ 0x59L ^ 0x2f40a5f0319eec21L;
        // The cache check is not synchronized. Concurrent first calls may each decrypt the entry,
        // but they produce the same string.
        if (decryptedCache[n] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is reported as unchecked, losing the
                // original exception.
                throw new RuntimeException(StringDecoderJ2.unmask("", (byte) 118, 68));
            }
            byte[] rawKey = new byte[8];
            rawKey[0] = (byte) (decryptKey1 >>> 56);
            for (int i = 1; i < 8; ++i) {
                rawKey[i] = (byte) (decryptKey1 << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(rawKey)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted, and read as UTF-8. A wrong key or corrupt
            // entry surfaces as BadPaddingException or IllegalBlockSizeException.
            decryptedCache[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return decryptedCache[n];
    }

    private static String decodeUrl(int idx, long key) {
        // Cell 0 belongs only to this method, so the call site is bootstrapped once and then
        // reused. If linking failed, the stored LinkageError is rethrown on every later call.
        CallSiteLinkage link = CallSiteLinkage.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type that decodeType describes; the
            // cast to String is part of that signature.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable throwable) {
            // Rethrows whatever the target threw, checked or not, without wrapping.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap method handle shared by all decode methods, so the lookup
        // runs at most once.
        CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(FileSqlConnectionProvider.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are converted to the matching LinkageError, so later
                // calls see the same error type as a failed JVM link.
                link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        // Matches the parameter list of bootstrap: lookup, name and requested call-site type.
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeType() {
        // The (int, long) → String shape shared by method a and every decode call site.
        Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeConnUrl(int idx, long key) {
        // Same pattern as decodeUrl, using cell 2; called with index 6 and the combined connKeyA ^
        // connKeyB.
        CallSiteLinkage link = CallSiteLinkage.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeDriverName(int idx, long key) {
        // Same pattern using cell 3; the constructor calls it with index 0.
        CallSiteLinkage link = CallSiteLinkage.cells.get(3);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeFileMessage(int idx, long key) {
        // Same pattern using cell 4; the constructor calls it with index 1 for the driver-missing
        // message.
        CallSiteLinkage link = CallSiteLinkage.cells.get(4);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeLoaderClass(int idx, long key) {
        // Same pattern using cell 5; the constructor calls it with index 2.
        CallSiteLinkage link = CallSiteLinkage.cells.get(5);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeFolderMessage(int idx, long key) {
        // Same pattern using cell 6; the constructor calls it with index 3 for the text before the
        // folder path.
        CallSiteLinkage link = CallSiteLinkage.cells.get(6);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeParentMessage(int idx, long key) {
        // Same pattern using cell 7; the constructor calls it with index 4 for the text after the
        // folder path.
        CallSiteLinkage link = CallSiteLinkage.cells.get(7);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                link = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Stores the outcome of a one-time link step, either a value or the LinkageError it raised, in
     * one of eight shared slots.
     */
    private static final class CallSiteLinkage {
        /**
         * Slots 0 and 2–7 hold call sites for the decode methods, and slot 1 holds the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int idx, Object value, LinkageError error) {
            // compareAndSet lets only the first result into a slot. A racing thread discards its
            // own result and returns the stored one, so all callers see one outcome.
            cells.compareAndSet(idx, null, new CallSiteLinkage(value, error));
            return cells.get(idx);
        }

        Object get() {
            if (error != null) {
                // A stored error is thrown again on each access instead of retrying the link.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType. A CallSite whose target type differs is
                // rejected before anything is cached.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                // Errors propagate as-is, and any other throwable from the bootstrap is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                // Only handles that take a Lookup first and have at least two parameters are
                // accepted.
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passes the bootstrap result through an identity handle of class args[2], so a
                // value of another type fails the conversion.
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A LinkageError cause is returned directly. Otherwise the exception type chooses the
            // error: IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
            // NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
            // gives IncompatibleClassChangeError.
            if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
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
            // The cause is the original exception's cause when present, else the exception itself.
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        static <E extends Throwable> RuntimeException pass(Throwable throwable) throws E {
            // Same unchecked rethrow as sneakyThrow, used by the decode methods.
            throw (E) throwable;
        }
    }
}
