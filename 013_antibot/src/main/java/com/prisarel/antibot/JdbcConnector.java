/*
 * Opens connections to a file-based local database through a driver class loaded at run time into
 * its own class loader. create calls the constructor, which resolves the driver class and a
 * constructor matching the given DriverMode, makes sure the file's directory exists and keeps its
 * absolute path; connect then builds the driver's connection object reflectively from a prefixed
 * path. The driver class name, the path prefix and the directory error text are stored encrypted
 * and recovered through decodeString0 to decodeString3. Each of these links a MutableCallSite
 * once, through bootstrap c, to the decrypting method a, and caches the link in CallSiteLink. The
 * static initializer must set the key fields and fill encryptedStrings before any of this decoding
 * runs.
 */
package com.prisarel.antibot;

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

/**
 * Supplies connect and getType to LazyConnectionSource; all instance state is fixed in the
 * constructor.
 */
public class JdbcConnector extends LazyConnectionSource {
    /**
     * Each key is XORed with its mask where it is used, and the result is the long passed to a,
     * which mixes it further into the cipher seed.
     */
    private static long driverClassKey;
    private static long driverClassKeyMask;
    private static long directoryErrorKey;
    private static long directoryErrorKeyMask;
    private static long directorySuffixKey;
    private static long directorySuffixKeyMask;
    private static long urlPrefixKey;
    private static long urlPrefixKeyMask;
    /**
     * Set in initStrings and used only there to seed a decrypting cipher.
     */
    private static long fallbackKey;
    /**
     * Plaintext cache indexed like encryptedStrings; a slot stays null until a first decrypts that
     * index.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertexts written by initStrings; slots 0 to 3 match the index arguments passed to
     * decodeString0 to decodeString3.
     */
    private static String[] encryptedStrings;

    /**
     * Selects which driver constructor signature was resolved and which argument list connect
     * passes.
     */
    private final DriverMode driverType;
    /**
     * Holds the database file's absolute path, not a full JDBC URL; connect adds the prefix.
     */
    private final String url;
    private final Properties properties;
    private final Constructor<?> driverConstructor;

    static {
        // The keys are assigned here, before initStrings, so every later decoding call sees them
        // set.
        driverClassKey = Long.reverse(533925763690351321L);
        driverClassKeyMask = Long.reverse(7926335344172072960L);
        directoryErrorKey = Long.reverse(533925763690351321L);
        directoryErrorKeyMask = Long.reverse(7926335344172072960L);
        directorySuffixKey = Long.reverse(533925763690351321L);
        directorySuffixKeyMask = Long.reverse(7926335344172072960L);
        urlPrefixKey = Long.reverse(533925763690351321L);
        urlPrefixKeyMask = Long.reverse(7926335344172072960L);
        decryptedStrings = new String[4];
        encryptedStrings = new String[4];
        // Runs after both arrays are allocated because it writes into encryptedStrings; a would
        // fail on a null ciphertext slot.
        initStrings();
    }

    private JdbcConnector(PluginWrapper<?> plugin, DriverMode mode, Properties properties, File file) {
        // The loader is given only the dependency of the chosen mode, so the driver class is
        // resolved from that library.
        DriverClassLoader loader = plugin.getRegistryAdapter().createClassLoader(new LibraryDependency[]{mode.dependency});

        try {
            Class driverClass = loader.loadClass(decodeString0(0, driverClassKey ^ driverClassKeyMask));
            Constructor constructor;
            // LEGACY drivers take (String, Properties); other modes need the five-argument form,
            // and connect must pass arguments in the same shape.
            if (mode == DriverMode.LEGACY) {
                constructor = driverClass.getConstructor(String.class, Properties.class);
            } else {
                constructor = driverClass.getConstructor(String.class, Properties.class, String.class, Object.class, Boolean.TYPE);
            }

            this.driverConstructor = constructor;
        } catch (ReflectiveOperationException e) {
            // Reflection failures become unchecked, so a missing driver class or constructor
            // aborts construction before any directory is created.
            throw new RuntimeException(e);
        }

        // The file must have a parent path, because getParentFile returns null otherwise; mkdirs
        // is tried only when the directory is missing, and its failure throws with the directory
        // path inside the message.
        File parentFile = file.getParentFile();
        if (!parentFile.exists() && !parentFile.mkdirs()) {
            throw new RuntimeException(decodeString1(1, directoryErrorKey ^ directoryErrorKeyMask) + parentFile + decodeString2(2, directorySuffixKey ^ directorySuffixKeyMask));
        } else {
            this.driverType = mode;
            // An absolute path keeps its meaning even if the process working directory changes.
            this.url = file.getAbsolutePath();
            this.properties = properties;
        }
    }

    // Decrypts the string at the given index once and caches it; the call sites reach it by its name.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Combines the caller's key with two fixed values into the 64-bit seed for the DES key.
        long seed = key ^ 118L ^ 0xa75f51a50c461441L;
        // Decryption runs only on the first request for an index; later calls return the cached
        // string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or the key factory is turned into an unchecked
                // exception.
                throw new RuntimeException(MaskedStrings.unmask("\u0156\u0163\u0162\u0125\u0165\u0161\u015c\u0165\u0170\u015f\u012c\u015f\u016d\u0174\u016a\u0164\u0172\u0178\u0134\u04ca\u04cd\u04c0\u04d0\u049e\u04bc\u04af\u04c0\u04d2\u04d5\u04d2", (byte) 58, 65));
            }

            // Splits the seed into bytes, most significant first; for seed 0x0102030405060708, i =
            // 1 shifts left 8 bits to 0x0203040506070800, and >>> 56 leaves 0x02, so keyBytes
            // becomes 01 to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(seed >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(seed << i * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored ciphertext, decrypts it, reads the result as UTF-8 and
            // caches it.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    // Bootstrap for the string call sites, looked up by its name.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up a static method of this class whose name is built from bytes and whose type
            // is parsed from a descriptor, then adapts it with asType to the type the call site
            // asks for; the name argument is used only in the error message.
            return new MutableCallSite(lookup.findStatic(JdbcConnector.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(HiddenStrings.decipher("\u0431\u0453\u0455\u0435\u0459\u0478\u0470\u0486\u0472\u0441\u047f\u0475\u0483\u047d\u0446\u046b\u048d\u048c\u0484\u048a\u0484\u0459", (byte) 28, 68), JdbcConnector.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or parse failure is reported with the requested name and type appended.
            throw new RuntimeException(EncodedText.unmask("\u011a\u0127\u0126\u00e9\u0129\u0125\u0120\u0129\u0134\u0123\u00f0\u0123\u0131\u0138\u012e\u0128\u0136\u013c\u00f8\u048e\u0491\u0484\u0494\u0462\u0480\u0473\u0484\u0496\u0499\u0496\u010f", (byte) 28, 65) + name + ScrambledText.decode("\u0512", (byte) 28, 69) + type.toString(), e);
        }
    }

    private static void initStrings() {
        try {
            // The cipher built from this key is initialized for decryption in the same way as in
            // a.
            fallbackKey = -7254581444251019552L;
            long seed = fallbackKey ^ 0xa75f51a50c461441L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(seed >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(seed << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;

            // With rounds set to 1, this loop fills slots 0 to 3 through the round-0 branch.
            for(int round = 0; round < rounds; ++round) {
                switch(round) {
                    case 0:
                        encryptedStrings[0] = PackedStrings.unscramble("\u0115\u0119\u0113\u011f\u0140\u0146\u0132\u0126\u0107\u0139\u0117\u0115\u0115\u0108\u0121\u014e\u0146\u010d\u014b\u010e\u0120\u0124\u0142\u0152\u0116\u0134\u0126\u0143\u0154\u012b\u013b\u0157\u0112\u0137\u011f\u0160\u0142\u0162\u013e\u0125\u0145\u011f\u0164\u012f", (byte) 36, 66);
                        encryptedStrings[1] = ShiftedText.unmask("\u011c\u0129\u0100\u012e\u0101\u0102\u013e\u0103\u0141\u0146\u0100\u0106\u013c\u0103\u014d\u0145\u0143\u0107\u014c\u014e\u0114\u0140\u0110\u0131\u014a\u010f\u0132\u0144\u0116\u011c\u0146\u0127\u0128\u0135\u0133\u0132\u0141\u0125\u012e\u015c\u0149\u0165\u0168\u012f", (byte) 36, 65);
                        encryptedStrings[2] = CodedStrings.unshift("\u046c\u046a\u0454\u046b\u0477\u0474\u048a\u0470\u0494\u047b\u0496\u0469", (byte) 36, 67);
                        encryptedStrings[3] = StringPool.decode("\u054a\u0527\u054d\u053c\u0558\u0510\u0528\u0519\u0556\u0543\u0557\u0534\u055f\u0566\u0546\u0551\u0566\u051c\u0557\u0523\u055d\u0546\u0533\u0534", (byte) 36, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = HiddenStrings.decipher("\u046f\u0473\u046d\u0479\u049a\u04a0\u048c\u0480\u0461\u0493\u0471\u046f\u046f\u0462\u047b\u04a8\u04a0\u0467\u04a5\u0468\u047a\u047e\u049c\u04ac\u0470\u048e\u0480\u049d\u04ae\u0485\u0495\u04b1\u04b8\u049c\u047b\u0477\u049f\u04a8\u0490\u048b\u047b\u049b\u04ae\u0489", (byte) 36, 68);
                        encryptedStrings[1] = StringTable.unwrap("\u0535\u0542\u0519\u0547\u051a\u051b\u0557\u051c\u055a\u055f\u0519\u051f\u0555\u051c\u0566\u055e\u055c\u0520\u0565\u0567\u052d\u0559\u0529\u054a\u0563\u0528\u054b\u055d\u052f\u0535\u055f\u0540\u0561\u0578\u0532\u053c\u057b\u0554\u053d\u0576\u053f\u053f\u053e\u0548", (byte) 36, 70);
                        encryptedStrings[2] = TextStore.unshift("\u0464\u0471\u048c\u045d\u0450\u048a\u0471\u047a\u0473\u0462\u0484\u0469", (byte) 36, 67);
                        encryptedStrings[3] = LiteralPool.unshift("\u048b\u0468\u048e\u047d\u0499\u0451\u0469\u045a\u0497\u0484\u0497\u0464\u0466\u047a\u0489\u04a9\u0487\u0468\u04a8\u045f\u0496\u049d\u0474\u0475", (byte) 36, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = LiteralTable.decode("\u0517\u0549\u0551\u0518\u051c\u0530\u0540\u055b\u0535\u0543\u0522\u0541\u051e\u0534\u0557\u0531\u054a\u053a\u0544\u0540\u056e\u0546\u0533\u0534", (byte) 36, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = ScrambledText.decipher("\u0453\u0494\u0469\u0454\u048c\u047f\u0495\u0490\u0458\u0472\u047b\u0490\u047e\u0480\u0464\u04a4\u0467\u0496\u0480\u046a\u0468\u04ad\u0474\u0475", (byte) 36, 68);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, even a checked one, so static
            // initialization fails with the real cause.
            throw rethrow(thrown);
        }
    }

    /**
     * The argument order differs from the constructor's, where properties comes before file.
     */
    public static JdbcConnector create(PluginWrapper<?> plugin, DriverMode mode, File file, Properties properties) {
        return new JdbcConnector(plugin, mode, properties, file);
    }

    @Override
    public DatabaseProvider getType() {
        return DatabaseProvider.LOCAL;
    }

    @Override
    protected Connection connect() throws SQLException {
        try {
            // The decoded prefix is prepended to the stored absolute path to form the URL given to
            // the driver.
            String jdbcUrl = decodeString3(3, urlPrefixKey ^ urlPrefixKeyMask) + this.url;
            Object connection;
            if (this.driverType == DriverMode.LEGACY) {
                connection = this.driverConstructor.newInstance(jdbcUrl, this.properties);
            } else {
                // The three trailing arguments fill the extra constructor parameters with null,
                // null and false.
                connection = this.driverConstructor.newInstance(jdbcUrl, this.properties, null, null, false);
            }

            // The driver class is expected to implement Connection; the cast throws
            // ClassCastException otherwise.
            return (Connection)connection;
        } catch (ReflectiveOperationException e) {
            // A driver that throws inside its constructor arrives as an exception whose cause is
            // the driver's exception, so an SQLException is unwrapped and rethrown as itself; any
            // other cause, or none, is wrapped unchecked.
            if (e.getCause() instanceof SQLException) {
                throw (SQLException)e.getCause();
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * The unchecked cast to T lets a checked throwable pass undeclared; callers write throw
     * rethrow(x) so the compiler treats the call as ending the path, since it never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decodeString0(int index, long key) {
        // Cell 0 holds this call site's link; cell 1 holds the bootstrap handle, and cells 2 to 4
        // serve the other decoders.
        CallSiteLink link = CallSiteLink.cells.get(0);
        if (link == null) {
            try {
                // Builds the call site on first use by running bootstrap c with a lookup, a name
                // and the (int, long) String type.
                link = CallSiteLink.keep(0, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (LinkageError error) {
                // A linkage failure is stored instead, so every later call rethrows the same error
                // without retrying.
                link = CallSiteLink.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the call shape (int, long) String exactly; site has already
            // checked that the target has this type.
            return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Passes any throwable from the target through unchanged, checked or not.
            throw CallSiteLink.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLink link = CallSiteLink.cells.get(1);
        if (link == null) {
            try {
                // Resolves the bootstrap method c once and caches its handle in cell 1.
                link = CallSiteLink.keep(1, MethodHandles.lookup().findStatic(JdbcConnector.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is converted to the matching LinkageError so it can be
                // cached and rethrown like the other link failures.
                link = CallSiteLink.keep(1, null, CallSiteLink.failure(error));
            } catch (LinkageError error) {
                link = CallSiteLink.keep(1, null, error);
            }
        }

        return (MethodHandle)link.get();
    }

    private static MethodType bootstrapType() {
        // Matches c's signature: Lookup, name and requested type, returning the call site as
        // Object.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    private static String decodeString1(int index, long key) {
        // Same linking scheme as decodeString0, using cell 2.
        CallSiteLink link = CallSiteLink.cells.get(2);
        if (link == null) {
            try {
                link = CallSiteLink.keep(2, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
            } catch (LinkageError error) {
                link = CallSiteLink.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String decodeString2(int index, long key) {
        CallSiteLink link = CallSiteLink.cells.get(3);
        if (link == null) {
            try {
                link = CallSiteLink.keep(3, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringType()), null);
            } catch (LinkageError error) {
                link = CallSiteLink.keep(3, null, error);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    private static String decodeString3(int index, long key) {
        CallSiteLink link = CallSiteLink.cells.get(4);
        if (link == null) {
            try {
                link = CallSiteLink.keep(4, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (LinkageError error) {
                link = CallSiteLink.keep(4, null, error);
            }
        }

        try {
            return (String)((CallSite)link.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLink.pass(thrown);
        }
    }

    // Links each call site once and keeps either the result or the linkage error.
    private static final class CallSiteLink {
        /**
         * Five cells: 0, 2, 3 and 4 for the decoders and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLink> cells;
        final Object value;
        final LinkageError error;

        private CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLink keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first result stored for a cell, so when threads race every
            // caller gets that same link back.
            cells.compareAndSet(cell, null, new CallSiteLink(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown on every access, which makes a failed link permanent.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments are the lookup, the name and the MethodType, so arguments[2] is the
                // type checked below.
                Object made = bootstrap.invokeWithArguments(arguments);
                // The result must be a CallSite whose target type equals the requested type
                // exactly; anything else is rejected before it is cached.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Accepts only bootstraps with at least two parameters whose first is a Lookup.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    // The identity handle for the class in arguments[2] converts the bootstrap's
                    // result to that class, which fails if it has another type.
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned directly; otherwise the exception type picks the
            // error: IllegalAccessException to IllegalAccessError, NoSuchMethodException to
            // NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
            // IncompatibleClassChangeError.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
                LinkageError error = thrown instanceof IllegalAccessException ? new IllegalAccessError(thrown.getMessage()) : (thrown instanceof NoSuchMethodException ? new NoSuchMethodError(thrown.getMessage()) : (thrown instanceof NoSuchFieldException ? new NoSuchFieldError(thrown.getMessage()) : new IncompatibleClassChangeError(thrown.getMessage())));
                // The new error's cause is the exception's own cause if there is one, else the
                // exception itself.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same unchecked rethrow as rethrow: the original throwable leaves unchanged.
            throw (T) thrown;
        }

        static {
            // Cells start empty, which the decoders read as not yet linked.
            cells = new AtomicReferenceArray<>(5);
        }
    }
}
