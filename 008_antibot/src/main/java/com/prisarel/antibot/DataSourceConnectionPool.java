/*
 * Sets up a HikariCP pool from a data source class name plus separate user, password, port,
 * database and server properties, instead of a driver URL. Each property name, the class name and
 * the pieces of the JDBC URL come from small helpers that run a call site linked on first use. The
 * call site, or its linkage failure, is cached in the shared RefSiteLinkage.cells array. All
 * helpers also share one bootstrap handle kept in slot 1. After the base timeout setup,
 * applyTimeoutProperty strips two properties.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.hikari.HikariConfig;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Configures a HikariCP connection pool through a data source class.
 */
public class DataSourceConnectionPool extends AbstractConnectionPool {

    private static int reservedFlag;
    private static long localLoginKey;
    private static long reservedKey;
    private static int localRemoveKeyShift;
    private static int localDatabasePropertyShift;
    private static int localSessionMask;
    private static long localPortSeed;
    private static int reservedShift;
    private static int localLoginShift;
    private static long localRemoveSecondKey;
    private static long localSeparatorKey;
    private static long localRemoveKey;
    private static int localRemoveFirstShift;
    private static long localSessionKey;
    private static long localSeparatorSeed;
    private static long localServerKey;
    private static int localDataSourceClassShift;
    private static String[] localDecryptedValues;
    private static long reservedSeed;
    private static int localSessionFlag;
    private static int localServerPropertyShift;
    private static int localDataSourceClassMask;
    private static long localDesKeySeed;
    private static long localDatabaseKey;
    private static String[] encodedValues;
    private static int localRemoveKeyMask;
    private static long localPortKey;
    private static long localUserPropertyKey;
    private static int reservedMask;
    private static int localSeparatorShift;
    private static int localPasswordPropertyShift;
    private static int reservedIndex;
    private static long localDataSourceKey;
    private static int reservedCount;

    /**
     * Private, so only code inside this class can construct it. The database type is fixed to
     * DatabaseType.defaultType, and every other argument goes unchanged to AbstractConnectionPool.
     */
    private DataSourceConnectionPool(PluginWrapper<?> plugin, String user, String password, String port, String database, Properties properties, Consumer<HikariConfig> configurator, byte flag) {
        super(DatabaseType.defaultType, plugin, user, password, port, database, properties, configurator, flag);
    }

    // Derives the DES key from the seed and fills the shared string table.
    private static void initDecoders() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        DataSourceFactory.desKeySeed = 4814828986549207161L;
        // The seed is XORed with a constant to give the 64-bit value whose bytes become the DES
        // key material.
        long ck = DataSourceFactory.desKeySeed ^ 0x87c6c738791fb968L;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

        byte[] kb = new byte[8];
        // Splits ck into eight bytes, most significant first. For ck = 0x0102030405060708 the
        // array becomes {1, 2, 3, 4, 5, 6, 7, 8}.
        kb[0] = (byte) (ck >>> 56);
        // Shifting left by i*8 moves byte i to the top, and >>> 56 brings it down alone. For i = 1
        // that picks bits 48 to 55.
        for (int i = 1; i < 8; i++) kb[i] = (byte) ((ck << i * 8) >>> 56);

        // DESKeySpec reads the first eight bytes of kb, so kb must hold at least eight; it throws
        // InvalidKeyException otherwise.
        DESKeySpec spec = new DESKeySpec(kb);
        Key key = factory.generateSecret(spec);
        // The IV is eight bytes, matching the DES block size that CBC-style modes need for their
        // IV.
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));

        // The loop runs pass from 0 to passes - 1, so with passes at 1 only the case 0 branch
        // runs. It writes slots 0 through 12, so DataSourceFactory.decryptedValues must have at
        // least 13 entries or an ArrayIndexOutOfBoundsException follows.
        int passes = 1;
        for (int pass = 0; pass < passes; pass++) {
            switch (pass) {
                case 0:
                    DataSourceFactory.decryptedValues[0] = TextCodec.unmask("", (byte) 20, 68);
                    DataSourceFactory.decryptedValues[1] = StringCodec.unmask("", (byte) 20, 68);
                    DataSourceFactory.decryptedValues[2] = StringCodec.decode("", (byte) 20, 65);
                    DataSourceFactory.decryptedValues[3] = LabelCodec.unscramble("", (byte) 20, 69);
                    DataSourceFactory.decryptedValues[4] = NameCodec.unmask("", (byte) 20, 68);
                    DataSourceFactory.decryptedValues[5] = ValueCodec.reveal("", (byte) 20, 70);
                    DataSourceFactory.decryptedValues[6] = ConstantCodec.reveal("", (byte) 20, 70);
                    DataSourceFactory.decryptedValues[7] = LiteralCodec.reveal("", (byte) 20, 70);
                    DataSourceFactory.decryptedValues[8] = MessageCodec.decrypt("", (byte) 20, 67);
                    DataSourceFactory.decryptedValues[9] = StringCodec.decrypt("", (byte) 20, 67);
                    DataSourceFactory.decryptedValues[10] = ConstantCodec.decrypt("", (byte) 20, 67);
                    DataSourceFactory.decryptedValues[11] = SymbolCodec.decode("", (byte) 20, 65);
                    DataSourceFactory.decryptedValues[12] = PhraseCodec.unmask("", (byte) 20, 68);
                    break;
                case 1:
                    DataSourceFactory.decryptedValues[0] = WordCodec.decrypt("", (byte) 20, 67);
                    DataSourceFactory.decryptedValues[1] = TermCodec.unscramble("", (byte) 20, 69);
                    DataSourceFactory.decryptedValues[2] = WordCodec.decode("", (byte) 20, 65);
                    DataSourceFactory.decryptedValues[3] = TokenCodec.unscramble("", (byte) 20, 69);
                    DataSourceFactory.decryptedValues[4] = ConstantCodec.unmask("", (byte) 20, 68);
                    DataSourceFactory.decryptedValues[5] = TokenCodec.unmask("", (byte) 20, 68);
                    DataSourceFactory.decryptedValues[6] = EntryCodec.unmask("", (byte) 20, 68);
                    DataSourceFactory.decryptedValues[7] = FieldCodec.decrypt("", (byte) 20, 67);
                    DataSourceFactory.decryptedValues[8] = KeyCodec.decode("", (byte) 20, 65);
                    DataSourceFactory.decryptedValues[9] = CharCodec.decrypt("", (byte) 20, 67);
                    DataSourceFactory.decryptedValues[10] = ValueCodec.unscramble("", (byte) 20, 69);
                    DataSourceFactory.decryptedValues[11] = ConstantCodec.unscramble("", (byte) 20, 69);
                    DataSourceFactory.decryptedValues[12] = FieldCodec.decrypt("", (byte) 20, 67);
                    break;
                case 2:
                    DataSourceFactory.decryptedValues[0] = PhraseCodec.decode("", (byte) 20, 65);
                    break;
                case 4:
                    DataSourceFactory.decryptedValues[0] = TermCodec.decipher("", (byte) 20, 66);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Static entry point that forwards the six arguments to DataSourceFactory.create and passes
     * null for its last parameter. The result is a DataSourceFactory, not an instance of this
     * class.
     */
    public static DataSourceFactory create(PluginWrapper<?> plugin, String user, String password, String port, String database, Properties properties) {
        return DataSourceFactory.create(plugin, user, password, port, database, properties, null);
    }

    /**
     * Each name is resolved from DataSourceFactory static fields that are combined before the
     * call. Some pass shift & mask, others the shift alone; some pass a key, others key ^ seed.
     * For example 13 & 6 gives 4 as the int argument. Changing how a pair is combined changes the
     * name the call site returns.
     */
    @Override
    protected void configure(HikariConfig config, String user, String password, String port, String database, String connJdbcUrl) {
        // HikariCP instantiates this DataSource class itself and applies the added data source
        // properties to it. That is why the connection details below are set as properties.
        config.setDataSourceClassName(dataSourceClassName(DataSourceFactory.dataSourceClassShift & DataSourceFactory.dataSourceClassMask, DataSourceFactory.dataSourceKey));
        config.addDataSourceProperty(userPropertyName(DataSourceFactory.userPropertyShift & DataSourceFactory.userPropertyMask, DataSourceFactory.userPropertyKey), user);
        config.addDataSourceProperty(passwordPropertyName(DataSourceFactory.passwordPropertyShift, DataSourceFactory.passwordKey ^ DataSourceFactory.passwordSeed), password);
        config.addDataSourceProperty(portPropertyName(DataSourceFactory.portPropertyShift, DataSourceFactory.portKey ^ DataSourceFactory.portSeed), port);
        config.addDataSourceProperty(databasePropertyName(DataSourceFactory.databasePropertyShift & DataSourceFactory.databasePropertyMask, DataSourceFactory.databaseKey), database);
        // The URL from buildJdbcUrl is stored as a plain data source property, unchanged, under
        // the name from serverPropertyName.
        config.addDataSourceProperty(serverPropertyName(DataSourceFactory.serverPropertyShift, DataSourceFactory.serverKey), connJdbcUrl);
    }

    /**
     * Bootstrap method shaped like bootstrapType: (Lookup, String, MethodType) returning Object.
     * It finds a static method on DataSourceFactory, adapts it to the requested type with asType
     * and wraps it in a MutableCallSite. Any failure, including a type mismatch from asType,
     * becomes a RuntimeException whose message includes the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle handle = lookup.findStatic(DataSourceFactory.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(NameCodec.reveal("", (byte) 96, 70), DataSourceFactory.class.getClassLoader()));
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ByteCodec.decipher("", (byte) 96, 66) + name + TokenCodec.decipher("", (byte) 96, 66) + type.toString(), e);
        }
    }

    @Override
    protected void applyTimeoutProperty(Properties props, boolean keepalive) {
        // The base method runs first, so the two removals act on whatever it placed in props.
        // Properties.remove returns null and changes nothing when a key is absent.
        super.applyTimeoutProperty(props, keepalive);
        props.remove(removedPropertyName(DataSourceFactory.removeKeyShift & DataSourceFactory.removeKeyMask, DataSourceFactory.removeKey));
        props.remove(secondRemovedPropertyName(DataSourceFactory.removeFirstShift, DataSourceFactory.removeFirstKey ^ DataSourceFactory.removeSecondKey));
    }

    @Override
    protected String buildJdbcUrl(String host, String port, String database) {
        // Concatenates prefix, host, separator, port, separator and database in that order. With
        // host "db", port "3306" and database "main" the result is prefix + "db" + sep1 + "3306" +
        // sep2 + "main". A null argument appears as the text "null".
        return urlPrefix(DataSourceFactory.separatorShift, DataSourceFactory.separatorKey ^ DataSourceFactory.separatorSeed) + host + hostPortSeparator(DataSourceFactory.loginShift, DataSourceFactory.loginKey) + port + databaseSeparator(DataSourceFactory.sessionMask & DataSourceFactory.sessionFlag, DataSourceFactory.sessionKey) + database;
    }

    protected String getDefaultDatabase() {
        throw new AbstractMethodError();
    }

    protected String getDriverClassName() {
        throw new AbstractMethodError();
    }

    // Each string below is resolved through its own lazily linked call site.
    private static String dataSourceClassName(int masks, long key) {
        // Slot 0 is read first, so once linking has succeeded or failed, later calls skip linking
        // entirely.
        RefSiteLinkage linked = RefSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // Linking calls the shared bootstrap handle with this class's lookup, an empty
                // name and the (int, long) to String type. RefSiteLinkage.site then checks that
                // the result is a CallSite of exactly that type.
                linked = RefSiteLinkage.keep(0, RefSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // A LinkageError, including one rethrown from a failed lookupHandle or a
                // BootstrapMethodError from site, is cached. Every later call then rethrows that
                // same error instead of retrying.
                linked = RefSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to match (int, long) to String exactly. The int
            // and long arguments and the String cast give that shape, so changing either breaks
            // the call.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(masks, key);
        } catch (Throwable thrown) {
            // pass rethrows the original throwable unchanged, checked or not. The throw keyword
            // only tells the compiler the method ends here.
            throw RefSiteLinkage.pass(thrown);
        }
    }

    // Lazily resolves the bootstrap method of the factory.
    private static MethodHandle lookupHandle() {
        // Slot 1 caches the bootstrap handle used by every string helper, so the reflective lookup
        // runs at most once per successful store.
        RefSiteLinkage l = RefSiteLinkage.cells.get(1);
        if (l == null) {
            try {
                l = RefSiteLinkage.keep(1, MethodHandles.lookup().findStatic(DataSourceFactory.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures become the matching LinkageError so they can be cached and
                // rethrown like the other slots.
                l = RefSiteLinkage.keep(1, null, RefSiteLinkage.failure(e));
            } catch (LinkageError e) {
                l = RefSiteLinkage.keep(1, null, e);
            }
        }
        // get rethrows a cached failure on every call. A helper linking for the first time catches
        // it as a LinkageError and caches it in its own slot too.
        return (MethodHandle) l.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        // Matches the three arguments that site passes to invokeWithArguments: lookup, name and
        // type.
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = { int.class, long.class };
        // site compares the linked target type against this value, which arrives as arguments[2].
        return MethodType.methodType(String.class, parameters);
    }

    private static String userPropertyName(int masks, long key) {
        // Same linking and caching as dataSourceClassName, in slot 2. configure sets the user
        // value under the name returned here.
        RefSiteLinkage linked = RefSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = RefSiteLinkage.keep(2, RefSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = RefSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(masks, key);
        } catch (Throwable thrown) {
            throw RefSiteLinkage.pass(thrown);
        }
    }

    private static String passwordPropertyName(int masks, long key) {
        // Slot 3. configure sets the password under the name returned here.
        RefSiteLinkage linked = RefSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = RefSiteLinkage.keep(3, RefSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = RefSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(masks, key);
        } catch (Throwable thrown) {
            throw RefSiteLinkage.pass(thrown);
        }
    }

    private static String portPropertyName(int masks, long key) {
        // Slot 4. configure sets the port under the name returned here.
        RefSiteLinkage linked = RefSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = RefSiteLinkage.keep(4, RefSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = RefSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(masks, key);
        } catch (Throwable thrown) {
            throw RefSiteLinkage.pass(thrown);
        }
    }

    private static String databasePropertyName(int masks, long key) {
        // Slot 5. configure sets the database under the name returned here.
        RefSiteLinkage linked = RefSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = RefSiteLinkage.keep(5, RefSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = RefSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(masks, key);
        } catch (Throwable thrown) {
            throw RefSiteLinkage.pass(thrown);
        }
    }

    private static String serverPropertyName(int masks, long key) {
        // Slot 6. configure stores the JDBC URL under the name returned here.
        RefSiteLinkage linked = RefSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = RefSiteLinkage.keep(6, RefSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = RefSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(masks, key);
        } catch (Throwable thrown) {
            throw RefSiteLinkage.pass(thrown);
        }
    }

    private static String removedPropertyName(int masks, long key) {
        // Slot 7. applyTimeoutProperty removes the property with this name.
        RefSiteLinkage linked = RefSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = RefSiteLinkage.keep(7, RefSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = RefSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(masks, key);
        } catch (Throwable thrown) {
            throw RefSiteLinkage.pass(thrown);
        }
    }

    private static String secondRemovedPropertyName(int masks, long key) {
        // Slot 8. applyTimeoutProperty removes the property with this name.
        RefSiteLinkage linked = RefSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = RefSiteLinkage.keep(8, RefSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = RefSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(masks, key);
        } catch (Throwable thrown) {
            throw RefSiteLinkage.pass(thrown);
        }
    }

    private static String urlPrefix(int masks, long key) {
        // Slot 9. buildJdbcUrl puts this string before the host.
        RefSiteLinkage linked = RefSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = RefSiteLinkage.keep(9, RefSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = RefSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(masks, key);
        } catch (Throwable thrown) {
            throw RefSiteLinkage.pass(thrown);
        }
    }

    private static String hostPortSeparator(int masks, long key) {
        // Slot 10. buildJdbcUrl puts this string between host and port.
        RefSiteLinkage linked = RefSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = RefSiteLinkage.keep(10, RefSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = RefSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(masks, key);
        } catch (Throwable thrown) {
            throw RefSiteLinkage.pass(thrown);
        }
    }

    private static String databaseSeparator(int masks, long key) {
        // Slot 11. buildJdbcUrl puts this string between port and database, the last slot in the
        // twelve-cell array.
        RefSiteLinkage linked = RefSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = RefSiteLinkage.keep(11, RefSiteLinkage.site(lookupHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = RefSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(masks, key);
        } catch (Throwable thrown) {
            throw RefSiteLinkage.pass(thrown);
        }
    }

    // Caches each linked call site or its linkage failure per slot; failures are re-thrown on every use.
    private static final class RefSiteLinkage {
        /**
         * Twelve cells: slot 1 holds the bootstrap handle, and slots 0 and 2 to 11 hold one call
         * site each. A new helper needs a new index and a larger array.
         */
        static final AtomicReferenceArray<RefSiteLinkage> cells = new AtomicReferenceArray<RefSiteLinkage>(12);
        /**
         * Holds the linked object when error is null. An entry built with a non-null error is what
         * get rethrows.
         */
        final Object value;
        final LinkageError error;
        RefSiteLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        static RefSiteLinkage keep(int i, Object value, LinkageError error) {
            // compareAndSet only fills an empty slot, so when threads race, the first stored entry
            // wins. Every caller then returns that stored entry, even if its own attempt differed.
            cells.compareAndSet(i, null, new RefSiteLinkage(value, error));
            return cells.get(i);
        }
        Object get() {
            // Throws the same error instance on every call, so a failed link stays failed for the
            // life of the class.
            if (error != null) throw error;
            return value;
        }
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments arrive as lookup, name and type, in the order bootstrapType
                // declares.
                Object made = bootstrap.invokeWithArguments(arguments);
                // A non-CallSite result and a type mismatch both raise exceptions that the
                // Throwable catch below wraps in BootstrapMethodError.
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires at least two parameters with Lookup first; anything else is rejected
                // before the bootstrap is invoked.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the bootstrap result through identity for the class in arguments[2]
                // checks it against that class. A mismatch raises ClassCastException, which is
                // wrapped as BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        static LinkageError failure(ReflectiveOperationException error) {
            // A cause that is already a LinkageError is returned as it is, without a new wrapper.
            if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
            // IncompatibleClassChangeError is the default, replaced when the exception type
            // matches a more specific case. A NoSuchMethodException with no cause becomes a
            // NoSuchMethodError whose cause is that exception.
            LinkageError f = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) f = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) f = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) f = new NoSuchFieldError(error.getMessage());
            // The cause is the original cause when present, otherwise the reflective exception
            // itself, so the stack trace reaches the real failure.
            f.initCause(error.getCause() == null ? error : error.getCause());
            return f;
        }
        /**
         * The unchecked cast lets T be inferred as RuntimeException at call sites, so checked
         * throwables escape without a throws clause. The declared return type lets callers write
         * throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
