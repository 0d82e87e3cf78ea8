/*
 * Configures a Hikari connection pool for a server entry by setting the driver class name, the
 * JDBC URL, the user name and the password. The driver name and the URL pieces are not stored as
 * literals. They come from helper methods that link a call site on first use and cache it in a
 * shared five-slot table. The linked target returns decrypted strings, caching each one per index.
 * The static initializer must size the string arrays and load the encoded entries before any of
 * these helpers run.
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
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DatabaseConfig extends AbstractPoolConfig {

    /**
     * Builds the default variant, passing the optional hook through to the parent class together
     * with the DEFAULT bootstrap table.
     */
    public static DatabaseConfig createDefault(ProjectDirectory<?> directory, ServerEntry serverEntry, Consumer<HikariConfig> preInitHook) {
        return new DatabaseConfig(directory, serverEntry, preInitHook, BootstrapTable.DEFAULT);
    }

    /**
     * Builds the alternate variant, which has no pre-init hook and uses the ALTERNATE bootstrap
     * table.
     */
    public static DatabaseConfig createAlternate(ProjectDirectory<?> directory, ServerEntry serverEntry) {
        return new DatabaseConfig(directory, serverEntry, null, BootstrapTable.ALTERNATE);
    }

    /**
     * Kept private so that instances come only from the factories; every variant shares
     * ConnectionSettings.DEFAULT.
     */
    private DatabaseConfig(ProjectDirectory<?> directory, ServerEntry serverEntry, Consumer<HikariConfig> preInitHook, BootstrapTable bootstrapTable) {
        super(ConnectionSettings.DEFAULT, directory, serverEntry, preInitHook, bootstrapTable);
    }

    /**
     * Same as the three-argument factory but with a null hook.
     */
    public static DatabaseConfig createDefault(ProjectDirectory<?> directory, ServerEntry serverEntry) {
        return createDefault(directory, serverEntry, null);
    }

    @Override
    protected String getDriverClassName() {
        // Passes the stored index and the seed, after the seed is XORed with its mask, to the
        // linked lookup; the result is cached per index after its first decryption.
        return getDriverClassName(driverIndex, driverSeed ^ driverMask);
    }

    @Override
    protected String getJdbcUrl(ServerEntry serverEntry) {
        // Joins the pieces in a fixed order: prefix, name, middle, port, suffix, host. The four
        // seed and mask pairs are set from identical constants, so every piece is looked up with
        // the same seed and differs only by its index.
        return prefix(InstanceId, prefixSeed ^ prefixMask) + serverEntry.getName() +
                middle(middleIndex, middleSeed ^ middleMask) + serverEntry.getPort() +
                suffix(suffixIndex, suffixSeed ^ suffixMask) + serverEntry.getHost();
    }

    @Override
    protected void applySettings(HikariConfig hikariConfig, ServerEntry serverEntry) {
        // Called by the parent with the entry to connect to; the driver name is resolved here
        // again, so the first call triggers call-site linking.
        hikariConfig.setDriverClassName(getDriverClassName());
        hikariConfig.setJdbcUrl(getJdbcUrl(serverEntry));
        // The user name comes from the entry's path and the password from its secret, not from
        // dedicated fields.
        hikariConfig.setUsername(serverEntry.getPath());
        hikariConfig.setPassword(serverEntry.getSecret());
    }

    private static long driverMask;
    private static int suffixIndex;
    private static long middleSeed;
    private static int cacheSize;
    /**
     * Field initializers declared above the static block run before it in textual order, so
     * driverIndex and driverSeed are set first.
     */
    private static int driverIndex = 0 >>> 153 | 0 << ~153 + 1;
    private static long prefixMask;
    private static long suffixSeed;
    private static String[] cache;
    private static int InstanceId;
    private static long driverSeed = Long.reverse(-3561375875246246100L);
    private static String[] encoded;
    private static int middleIndex;
    private static int encodedSize;
    private static long middleMask;
    private static long prefixSeed;
    private static long keySeed;
    private static long suffixMask;

    static {
        driverMask = Long.reverse(2738188573441261568L);
        InstanceId = (65536 >>> 208 | 65536 << -208) & ~0;
        prefixSeed = Long.reverse(-3561375875246246100L);
        prefixMask = Long.reverse(2738188573441261568L);
        middleIndex = Integer.reverse(1073741824);
        middleSeed = Long.reverse(-3561375875246246100L);
        middleMask = Long.reverse(2738188573441261568L);
        suffixIndex = Integer.reverse(-1073741824);
        suffixSeed = Long.reverse(-3561375875246246100L);
        suffixMask = Long.reverse(2738188573441261568L);
        cacheSize = (2048 >>> 169 | 2048 << ~169 + 1) & ~0;
        encodedSize = Integer.reverse(536870912);
        // Both arrays must exist before loadStrings writes encoded entries and before a() reads
        // cache and encoded by the same index, so an index must fit within both sizes.
        cache = new String[cacheSize];
        encoded = new String[encodedSize];
        loadStrings();
    }

    private static void loadStrings() {
        try {
            keySeed = 3813618926283049331L;
            // The key is the stored seed XORed with a fixed constant; its eight bytes are then
            // taken most significant first.
            long key = keySeed ^ 0xDBB854B532EE3B11L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                // Shifting left by index*8 and then unsigned right by 56 isolates byte number
                // index; for key 0x0102030405060708, index 2 gives 0x03.
                keyBytes[index] = (byte) (key << (index * 8) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the key goes through DESKeySpec and the factory, and
            // the IV is eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int index = 0, count = 1; index < count; index++) {
                // Each pass of the loop selects which decoder helpers fill the encoded slots.
                switch (index) {
                    case 0:
                        encoded[0] = com.prisarel.antibot.MessageTextG.decode("", (byte) 26, 69);
                        encoded[1] = StringDecoderA.decode("", (byte) 26, 69);
                        encoded[2] = MessageTextD.decode("", (byte) 26, 70);
                        encoded[3] = DescriptorDecoder.decode("", (byte) 26, 65);
                        break;
                    case 1:
                        encoded[0] = StringDecoderH.decode("", (byte) 26, 67);
                        encoded[1] = StringDecoderD.decode("", (byte) 26, 70);
                        encoded[2] = CipherDecoder.decode("", (byte) 26, 67);
                        encoded[3] = DescriptorDecoder3.decode("", (byte) 26, 67);
                        break;
                    case 2:
                        encoded[0] = MessageTextD.decode("", (byte) 26, 70);
                        break;
                    case 4:
                        encoded[0] = ErrorMessages.decode("", (byte) 26, 65);
                        break;
                }

            }
        } catch (Throwable throwable) {
            // Rethrows the original throwable unchecked; thrown from the static initializer, a
            // non-Error exception reaches callers as ExceptionInInitializerError.
            throw rethrow(throwable);
        }
    }

    // Bootstrap for the string call sites, found by name; links them to a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            // Looks up a static method of this class and adapts it with asType to the type
            // requested at the call site, then wraps it in a MutableCallSite so its target could
            // be replaced later.
            return new MutableCallSite(lookup.findStatic(DatabaseConfig.class,
                    new String(new byte[] { 0x61 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(
                            com.prisarel.antibot.DescriptorDecoder2.decode("", (byte) 95, 65),
                            DatabaseConfig.class.getClassLoader())).asType(methodType));
        } catch (Exception exception) {
            // Lookup or type failures become a RuntimeException whose message includes the
            // requested name and type.
            throw new RuntimeException(MessageTextD.decodeText("", (byte) 95, 69) + name + StringDecoderL.decode("", (byte) 95, 65)
                    + methodType.toString(), exception);
        }
    }

    // Decrypts the encoded string at the given index once and caches it; found by name
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The cache check comes after the key is computed, so a cached hit still does the XOR but
        // skips all cipher work.
        long key = seed ^ 0x64L ^ 0xDBB854B532EE3B11L;
        if (cache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Failure to obtain the cipher or key factory is reported unchecked; init and
                // doFinal failures propagate as the declared checked exceptions.
                throw new RuntimeException(com.prisarel.antibot.LabelDecoder.decode("", (byte) 106, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (key << (position * 8) >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, then decrypted, then read as UTF-8, and the result is
            // stored so later calls for this index return the same String instance.
            cache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
        }
        return cache[index];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the inferred type T lets checked throwables escape undeclared; callers write
        // "throw rethrow(...)" only to satisfy flow analysis, since this method never returns.
        throw (T) thrown;
    }

    private static String getDriverClassName(int index, long seed) {
        // Slot 0 of the shared table holds this helper's call site; slots 1 to 4 belong to
        // bootstrapHandle, prefix, middle and suffix.
        Linkage cell = Linkage.cells.get(0);
        if (cell == null) {
            try {
                cell = Linkage.keep(0,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", getPoolSize()), null);
            } catch (
                    LinkageError exception) {
                // A linkage failure is stored in the slot, so every later call rethrows the same
                // error instead of retrying.
                cell = Linkage.keep(0, null, exception);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String signature, which getPoolSize supplies
            // when the site is linked; the cast to String is required for that match.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Resolves the bootstrap method once, with the (Lookup, String, MethodType)Object type, and
     * shares it across the four string helpers.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage cell = Linkage.cells.get(1);
        if (cell == null) {
            try {
                cell = Linkage.keep(1, MethodHandles.lookup().findStatic(DatabaseConfig.class,
                        "", bootstrapType()), null);
            } catch (
                    ReflectiveOperationException exception) {
                // Reflective lookup errors are converted into the matching LinkageError before
                // they are stored.
                cell = Linkage.keep(1, null, Linkage.failure(exception));
            } catch (LinkageError exception) {
                cell = Linkage.keep(1, null, exception);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class,
                MethodType.class });
    }

    /**
     * Despite its name, returns the (int, long)String call-site type that every string helper
     * links against and invokes with.
     */
    private static MethodType getPoolSize() {
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }

    private static String prefix(int index, long seed) {
        Linkage cell = Linkage.cells.get(2);
        if (cell == null) {
            try {
                cell = Linkage.keep(2,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", getPoolSize()), null);
            } catch (LinkageError exception) {
                cell = Linkage.keep(2, null, exception);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String middle(int index, long seed) {
        Linkage cell = Linkage.cells.get(3);
        if (cell == null) {
            try {
                cell = Linkage.keep(3,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", getPoolSize()), null);
            } catch (LinkageError exception) {
                cell = Linkage.keep(3, null, exception);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static String suffix(int index, long seed) {
        Linkage cell = Linkage.cells.get(4);
        if (cell == null) {
            try {
                cell = Linkage.keep(4,
                        Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", getPoolSize()), null);
            } catch (LinkageError exception) {
                cell = Linkage.keep(4, null, exception);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    // Holds a linked call site or method handle, or the error raised while linking it
    private static final class Linkage {
        /**
         * One slot per linked item; slots start as null and are filled at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet only fills an empty slot, so when threads race the first stored result
            // wins, and every caller returns that stored cell rather than its own.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // A stored error is thrown again on each access.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType; a bootstrap that returns a site with any
                // other target type is rejected.
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error fatal) {
                throw fatal;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap that takes at least two parameters, with Lookup first,
                // before invoking it.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity of the class in args[2] with invoke casts it
                // to that class, so a wrong type fails here.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error fatal) {
                throw fatal;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError already sitting in the cause is returned as it is.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            // Defaults to IncompatibleClassChangeError; the checks below replace it for access,
            // missing-method and missing-field failures.
            LinkageError failure = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                failure = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(exception.getMessage());
            }
            // The cause is the exception's own cause when present, otherwise the exception itself.
            failure.initCause(exception.getCause() == null ? exception : exception.getCause());
            return failure;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, kept local to this holder class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
