/*
 * Opens JDBC connections to an embedded, file-based database without linking to the driver at
 * compile time. The constructor loads a driver class through the plugin's configured
 * DATABASE_DRIVER setting, keeps its (String, Properties) constructor, and makes sure the database
 * file's parent directory exists. openConnection then calls that constructor with a URL prefix
 * plus the file's absolute path. The class name, URL prefix and error texts are not literals: the
 * static block fills an encrypted string table, and each decode method links a call site, lazily
 * and once, whose target decrypts one entry with DES and caches it.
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

public class DatabaseConnector extends AbstractDatabaseConnection {

    /**
     * Base64 ciphertexts written by initEncryptedStrings; decryptedCache holds the plaintext for
     * the same index once it has been decrypted.
     */
    static String[] encryptedStrings = new String[4];
    static String[] decryptedCache = new String[4];
    static long desKeySeed;
    final String absolutePath;
    final Properties properties;
    /**
     * Reflective handle on the driver's connection class, resolved once per connector and reused
     * for every connection.
     */
    final Constructor<?> connectionConstructor;
    /**
     * These four seeds are set in the static block before initEncryptedStrings runs. Each is
     * passed alongside a table index, so a decoded value depends on both.
     */
    static long indyClassNameSeed;
    static long indyErrorMsgSeed;
    static long indyErrorSuffixSeed;
    static long indyUrlSeed;

    public static DatabaseConnector create(PluginWrapper3<?> plugin, File file, Properties properties) {
        return new DatabaseConnector(plugin, file, properties);
    }

    // Decrypts and caches the string stored at the given index.
    private static String a(int idx, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The 64-bit DES key material is the seed XORed with two constants. A different seed gives
        // different key bytes, so each index must be paired with the seed it was encrypted under.
        long key = seed ^ 0x31L ^ 0xFEA350F744170EE9L;
        if (decryptedCache[idx] == null) {
            Cipher des;
            SecretKeyFactory skf;
            try {
                des = Cipher.getInstance(new String(new byte[]{(byte) (7 + 61), (byte) (39 + 30), 83,
                        (byte) (46 + 1), (byte) (20 + 47), 66, (byte) (6 + 61), (byte) (44 + 3), (byte) (7 + 73),
                        (byte) (33 + 42), (byte) (31 + 36), (byte) (37 + 46), (byte) (41 + 12), (byte) (14 + 66),
                        (byte) (58 + 39), (byte) (80 + 20), (byte) (93 + 7), (byte) (104 + 1), (byte) (101 + 9),
                        (byte) (67 + 36)}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (11 + 58), 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderA2.decode("\u0100\u010d\u010c\u00cf\u010f\u010b\u0106\u010f\u011a\u0109\u00d6\u0109\u0117\u011e\u0114\u010e\u011c\u0122\u00de\u0479\u0476\u0464\u0465\u0465\u046f\u0479\u046b\u047c\u0472\u045a\u045e\u0479",
                        (byte) 15, 66));
            }
            byte[] desKey = new byte[8];
            // Key bytes are taken most significant first: shifting left by i*8 and then right by
            // 56 isolates byte i. For key 0x0102030405060708 the array becomes {1,2,3,4,5,6,7,8}.
            desKey[0] = (byte) (key >>> 56);
            for (int i = 1; i < desKey.length; i++) {
                desKey[i] = (byte) (key << i * 8 >>> 56);
            }
            des.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(desKey)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads it as UTF-8. Only the first
            // call for an index pays this cost, because later calls return the cached string.
            decryptedCache[idx] = new String(des.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decryptedCache[idx];
    }

    private static void initEncryptedStrings() {
        try {
            desKeySeed = 1721063940073997358L;
            // Same key derivation as in a, but without the extra 0x31 mask.
            long key = desKeySeed ^ 0xFEA350F744170EE9L;
            Cipher des = Cipher.getInstance(new String(new byte[]{(byte) (41 + 27), (byte) (66 + 3),
                    (byte) (80 + 3), 47, (byte) (50 + 17), (byte) (31 + 35), (byte) (65 + 2), 47, (byte) (79 + 1),
                    (byte) (14 + 61), (byte) (53 + 14), (byte) (68 + 15), (byte) (44 + 9), (byte) (31 + 49),
                    (byte) (81 + 16), (byte) (43 + 57), (byte) (73 + 27), (byte) (95 + 10), (byte) (105 + 5),
                    (byte) (17 + 86)}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (10 + 58), 69, 83}, StandardCharsets.UTF_8));
            byte[] desKey = new byte[8];
            desKey[0] = (byte) (key >>> 56);
            for (int i = 1; i < desKey.length; i++) {
                desKey[i] = (byte) (key << i * 8 >>> 56);
            }
            des.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(desKey)), new IvParameterSpec(new byte[8]));
            // Only the first table is loaded.
            int tableCount = 1;
            // With tableCount at 1, only case 0 runs, and it fills all four slots that the decode
            // methods later read.
            for (int indy = 0; indy < tableCount; indy++) {
                switch (indy) {
                    case 0:
                        encryptedStrings[0] = StringDecryptor8.decode("\u054b\u0561\u0553\u0575\u0559\u0556\u0553\u0583\u055f\u0585\u0555\u0544\u0564\u0586\u058d\u0548\u054d\u0547\u0585\u057d\u0592\u0563\u0550\u0582\u0595\u058c\u0579\u055b\u0572\u0599\u0594\u0590\u0568\u0582\u058e\u0573\u056f\u0561\u056f\u057f\u0573\u0569\u0598\u056f",
                                (byte) 75, 69);
                        encryptedStrings[1] = StringDecoderB3.decode("\u018f\u014f\u0189\u0179\u0181\u0193\u018a\u0196\u0187\u0168\u016d\u0194\u0166\u019b\u019d\u016e\u018b\u018f\u0181\u017f\u01a0\u017f\u0170\u01a0\u0186\u0192\u0167\u018a\u0194\u017e\u015e\u01ae\u0166\u016a\u019d\u01b0\u01a9\u0183\u0172\u016b\u01a0\u01a1\u01aa\u017d",
                                (byte) 75, 66);
                        encryptedStrings[2] = ErrorMessages.decode("\u014c\u0161\u0165\u014f\u0171\u018f\u014d\u0154\u0190\u018b\u0153\u015d",
                                (byte) 75, 65);
                        encryptedStrings[3] = ErrorMessages.decrypt("\u056b\u057b\u0539\u0540\u057e\u0558\u0541\u0544\u0589\u0558\u0540\u0583\u058b\u0580\u054d\u0549\u0563\u0579\u0549\u0563\u055c\u055d\u055a\u055b",
                                (byte) 75, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = StringUnscrambler.decode("\u054b\u0561\u0553\u0575\u0559\u0556\u0553\u0583\u055f\u0585\u0555\u0544\u0564\u0586\u058d\u0548\u054d\u0547\u0585\u057d\u0592\u0563\u0550\u0582\u0595\u058c\u0579\u055b\u0572\u0599\u0594\u0590\u059d\u05a1\u0574\u0559\u0594\u0565\u059a\u0572\u0590\u05a2\u05a8\u056f",
                                (byte) 75, 69);
                        encryptedStrings[1] = StringDecoderDelta.decode("\u0510\u04d0\u050a\u04fa\u0502\u0514\u050b\u0517\u0508\u04e9\u04ee\u0515\u04e7\u051c\u051e\u04ef\u050c\u0510\u0502\u0500\u0521\u0500\u04f1\u0521\u0507\u0513\u04e8\u050b\u0515\u04ff\u04df\u052f\u0509\u0501\u0504\u0506\u0507\u0506\u052d\u0506\u050e\u04ea\u052f\u04fe",
                                (byte) 75, 67);
                        encryptedStrings[2] = StringDecoderA.decode("\u055e\u0553\u054c\u057c\u055a\u0584\u0560\u0553\u055f\u055d\u0545\u054f",
                                (byte) 75, 69);
                        encryptedStrings[3] = StringDecoderF3.decode("\u0179\u0189\u0147\u014e\u018c\u0166\u014f\u0152\u0197\u0166\u014a\u014f\u0195\u018b\u0199\u0153\u0158\u0194\u0192\u0197\u019f\u01a1\u0168\u0169",
                                (byte) 75, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderB.decode("\u055c\u0562\u054d\u0553\u053b\u0573\u0581\u0546\u0582\u055b\u057e\u0588\u057e\u057c\u0547\u0580\u0583\u0572\u0592\u0587\u0588\u054e\u056d\u0549\u058a\u057a\u0594\u056c\u0576\u058d\u055a\u0557",
                                (byte) 75, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderF2.decode("\u0573\u054f\u0553\u056d\u057e\u0541\u0561\u0563\u0559\u0579\u0554\u056c\u055f\u0561\u056f\u0558\u0546\u056f\u055c\u058d\u0568\u055d\u055a\u055b",
                                (byte) 75, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            // Any failure is rethrown unchanged. Because this runs from the static initializer, a
            // checked exception or runtime exception surfaces as ExceptionInInitializerError, and
            // the class cannot be used.
            throw rethrow(e);
        }
    }

    private static String decodeClassName(int p0, long p1) {
        // Cell 0 caches the linked call site for this method. Cells 2, 3 and 4 serve the other
        // decode methods, and cell 1 holds the bootstrap handle.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // Links on first use. If another thread linked first, keep returns that thread's
                // result, so every caller shares one call site per cell.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3e80", decodeMethodType()), null);
            } catch (LinkageError error) {
                // A linkage failure is stored as well. get() then rethrows the same error on every
                // later call instead of retrying.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target to have exactly the type (int, long)String. site()
            // checks this before a call site is stored.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeErrorPrefix(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3e83", decodeMethodType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeErrorSuffix(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3e86", decodeMethodType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Uses the same name argument as decodeClassName, but its own cell, so it links its own call
     * site.
     */
    private static String decodeUrlPrefix(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrap(), MethodHandles.lookup(), "\u3e80", decodeMethodType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodType decodeMethodType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    /**
     * Resolves the bootstrap method c once and keeps it in cell 1. A reflective failure is
     * converted to the matching LinkageError and cached in the same way.
     */
    private static MethodHandle bootstrap() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(DatabaseConnector.class, "c", bootstrapMethodType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches c's signature: caller lookup, call-site name and requested type, returning the call
     * site as Object.
     */
    private static MethodType bootstrapMethodType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * Generic cast trick: the cast to T is erased, so a checked Throwable escapes without being
     * declared. The RuntimeException return type lets callers write throw rethrow(e) to satisfy
     * flow analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    DatabaseConnector(PluginWrapper3<?> plugin, File file, Properties properties) {
        try {
            // The driver class is loaded through the configured setting rather than this class's
            // own loader. It must offer a public constructor taking (String, Properties).
            Class<?> clazz = plugin.getPluginConfig().getSetting(Phase.DATABASE_DRIVER).loadClass(decodeClassName(0, indyClassNameSeed));
            this.connectionConstructor = clazz.getConstructor(String.class, Properties.class);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        File parent = file.getParentFile();
        // A parent that already exists is accepted. A parent that does not exist and cannot be
        // created aborts construction, and the error message is built from two decoded pieces
        // around the path.
        if (!parent.exists() && !parent.mkdirs()) {
            throw new RuntimeException(decodeErrorPrefix(1, indyErrorMsgSeed) + parent + decodeErrorSuffix(2, indyErrorSuffixSeed));
        } else {
            this.absolutePath = file.getAbsolutePath();
            this.properties = properties;
        }
    }

    @Override
    protected Connection openConnection() throws SQLException {
        try {
            // Each call creates a new connection object from the decoded URL prefix and the
            // absolute file path, passing the properties given at construction.
            return (Connection) this.connectionConstructor.newInstance(decodeUrlPrefix(3, indyUrlSeed) + this.absolutePath, this.properties);
        } catch (ReflectiveOperationException e) {
            // Reflection wraps an exception thrown by the driver constructor. Unwrapping it here
            // lets callers see the driver's own SQLException.
            if (e.getCause() instanceof SQLException) {
                throw (SQLException) e.getCause();
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public DatabaseType getDialect() {
        // Reports the embedded dialect, which matches the file-path URL built in openConnection.
        return DatabaseType.EMBEDDED;
    }

    // Bootstrap that links the string call sites to the static method named "a".
    static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            MethodHandle handle = caller.findStatic(DatabaseConnector.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder10.decode("\u0105\u0127\u0129\u0109\u012d\u014c\u0144\u015a\u0146\u0115\u0153\u0149\u0157\u0151\u011a\u013f\u0161\u0160\u0158\u015e\u0158\u012d",
                    (byte) 47, 66), DatabaseConnector.class.getClassLoader())).asType(type);
            return new MutableCallSite(handle);
        } catch (Exception e) {
            throw new RuntimeException(MessageDecoderE.decode("\u04a5\u04b2\u04b1\u0474\u04b4\u04b0\u04ab\u04b4\u04bf\u04ae\u047b\u04ae\u04bc\u04c3\u04b9\u04b3\u04c1\u04c7\u0483\u081e\u081b\u0809\u080a\u080a\u0814\u081e\u0810\u0821\u0817\u07ff\u0803\u081e\u049c",
                    (byte) 47, 68) + name
                    + StringDecoderF3.decrypt("\u047c", (byte) 47, 67)
                    + type.toString(), e);
        }
    }

    static {
        // The class-name and URL seeds come from the same expression, so they are equal; the two
        // error seeds are equal too. Long.reverse flips the bit order, so Long.reverse(1L) is
        // Long.MIN_VALUE.
        indyClassNameSeed = Long.reverse(8368281805569017832L) ^ Long.reverse(-8358680908399640576L);
        indyErrorMsgSeed = Long.reverse(-566859855134046232L);
        indyErrorSuffixSeed = Long.reverse(-566859855134046232L);
        indyUrlSeed = Long.reverse(8368281805569017832L) ^ Long.reverse(-8358680908399640576L);
        // Must run after the seeds and the static arrays are set. The array initializers appear
        // earlier in the text, so they run first.
        initEncryptedStrings();
    }

    /**
     * One immutable result per cell: either a value or the LinkageError raised while producing it.
     * The five cells are indexed 0 to 4.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first result stored for a cell. Losing racers discard their
         * own result and return the winner's.
         */
        static CallSiteLinkage keep(int n, Object o, LinkageError e) {
            cells.compareAndSet(n, null, new CallSiteLinkage(o, e));
            return cells.get(n);
        }

        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }

        /**
         * Rethrows the stored error on each call, so a failed link fails the same way every time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError subclass. A later check
         * overrides an earlier one, and IncompatibleClassChangeError is the fallback.
         */
        static LinkageError failure(ReflectiveOperationException o) {
            if (o.getCause() instanceof LinkageError) {
                return (LinkageError) o.getCause();
            } else {
                LinkageError d = new IncompatibleClassChangeError(o.getMessage());
                if (o instanceof IllegalAccessException) {
                    d = new IllegalAccessError(o.getMessage());
                }
                if (o instanceof NoSuchMethodException) {
                    d = new NoSuchMethodError(o.getMessage());
                }
                if (o instanceof NoSuchFieldException) {
                    d = new NoSuchFieldError(o.getMessage());
                }
                // The new error's cause is the original's cause if it has one, otherwise the
                // original exception itself.
                d.initCause(o.getCause() == null ? o : o.getCause());
                return d;
            }
        }

        /**
         * Runs a bootstrap with (lookup, name, type). Errors pass through unchanged, and any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle o, Object... arguments) {
            try {
                Object object = o.invokeWithArguments(arguments);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) object).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return object;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts only a bootstrap whose first parameter is a Lookup. Its result is passed through
         * an identity handle of the class in arguments[2], which casts it to that type.
         */
        static Object constant(MethodHandle o, Object... arguments) {
            try {
                if (o.type().parameterCount() >= 2 && o.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(o.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
    }
}
