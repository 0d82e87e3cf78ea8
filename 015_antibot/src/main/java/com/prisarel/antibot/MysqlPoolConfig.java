/*
 * Builds a database connection pool configuration for the Hikari-based AbstractHikariPool. It
 * supplies the JDBC URL, the data source class, the data source properties and the driver class
 * name, and it strips two properties after the superclass sets the validation timeout. Every
 * literal text piece is kept as Base64 ciphertext in encryptedStrings. Each piece is decrypted
 * with DES on first use and cached in decryptedCache. The decryptSite methods reach that
 * decryption through call sites that are linked lazily and stored in Linkage.cells. The static
 * initializer must finish first, because it sizes both arrays and fills the ciphertext table.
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
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * The constructor is private, so instances come only from the three static factories below.
 */
public class MysqlPoolConfig extends AbstractHikariPool {
    /**
     * These long and int fields are set in the static block and then passed in pairs to the
     * decryptSite methods: the int selects a table index and the long, sometimes XORed with
     * another key, is the decryption seed.
     */
    private static long keyBb;
    private static long keyW;
    private static int maskAt;
    private static long keyX;
    private static int sizeBa;
    private static int flagAd;
    private static long keyAz;
    private static long stringCount;
    private static int maskAw;
    private static int sizeBd;
    private static int maskG;
    private static long keyAk;
    private static int encodedCount;
    private static long keyAa;
    /**
     * Integer.reverse(0) is 0, and this initializer runs before the static block.
     * getDriverClassName's index zeroMask & maskG is therefore 0 & -1 = 0.
     */
    private static int zeroMask = Integer.reverse(0);
    private static long keyR;
    private static long keyAy;
    private static long keyM;
    private static long keyI;
    private static int maskV;
    private static long keyU;
    private static int maskAq;
    private static long keyAh;
    private static long keyAe;
    private static long keyAo;
    private static int maskJ;
    private static int maskY;
    private static int maskN;
    /**
     * A null slot means the string at that index has not been decrypted yet. a() fills each slot
     * once and returns it on later calls.
     */
    private static String[] decryptedCache;
    private static int maskAj;
    private static long keyL;
    private static int sizeBc;
    /**
     * Holds one Base64 ciphertext per index and is filled by initDecryptionTable. a() decodes and
     * decrypts the entry for the index it receives.
     */
    private static String[] encryptedStrings;
    private static long keyAv;
    private static long keyF;
    private static int maskAl;
    private static long keyAm;

    static {
        // Ints come from Integer.reverse or a rotate-right idiom x >>> n | x << -n, where shifts
        // use n mod 32. For example, maskJ = 4 rotated right by 194 mod 32 = 2, giving 1, and
        // maskN = 32768 rotated right by 14, giving 2.
        maskG = Integer.reverse(-1);
        keyI = Long.reverse(-6895395266959333557L);
        maskJ = 4 >>> 194 | 4 << ~194 + 1;
        keyL = Long.reverse(1607400829516162891L);
        keyM = Long.reverse(-5332261958806667264L);
        maskN = (32768 >>> 238 | 32768 << ~238 + 1) & ~0;
        stringCount = Long.reverse(-6895395266959333557L);
        encodedCount = Integer.reverse(-1073741824);
        keyR = Long.reverse(1607400829516162891L);
        keyU = Long.reverse(-5332261958806667264L);
        maskV = 64 >>> 68 | 64 << -68;
        keyW = Long.reverse(1607400829516162891L);
        keyX = Long.reverse(-5332261958806667264L);
        maskY = Integer.reverse(-1610612736);
        keyAa = Long.reverse(-6895395266959333557L);
        flagAd = Integer.reverse(1610612736);
        keyAe = Long.reverse(1607400829516162891L);
        keyAh = Long.reverse(-5332261958806667264L);
        maskAj = Integer.reverse(-536870912);
        keyAk = Long.reverse(-6895395266959333557L);
        maskAl = 2097152 >>> 18 | 2097152 << -18;
        keyAm = Long.reverse(1607400829516162891L);
        keyAo = Long.reverse(-5332261958806667264L);
        maskAq = (18 >>> 161 | 18 << ~161 + 1) & ~0;
        maskAt = (-1 >>> 40 | -1 << -40) & ~0;
        keyAv = Long.reverse(-6895395266959333557L);
        maskAw = Integer.reverse(1342177280);
        keyAy = Long.reverse(1607400829516162891L);
        keyAz = Long.reverse(-5332261958806667264L);
        // Integer.reverse(-805306368), that is of 0xD0000000, sets bits 3, 1 and 0, giving 11. The
        // other masks work out the same way, so the twelve call sites use indexes 0 through 11
        // once each.
        sizeBa = Integer.reverse(-805306368);
        keyBb = Long.reverse(-6895395266959333557L);
        // Integer.reverse(805306368) is 12 (bits 29 and 28 map to bits 2 and 3), so both tables
        // hold indexes 0 through 11.
        sizeBc = Integer.reverse(805306368);
        sizeBd = Integer.reverse(805306368);
        // Both arrays must exist before initDecryptionTable runs, since it writes
        // encryptedStrings, and a() later reads both arrays by index.
        decryptedCache = new String[sizeBc];
        encryptedStrings = new String[sizeBd];
        initDecryptionTable();
    }

    /**
     * Caches the result of each lazy link step, either a value or the LinkageError it failed with.
     * Later calls then reuse or rethrow the same outcome without linking again.
     */
    private static final class Linkage {
        /**
         * Thirteen cells are used. Cell 0 and cells 2 to 12 belong to decryptSite0 through
         * decryptSite11, and cell 1 holds the bootstrap method handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(13);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only installs into an empty cell, and the method returns whatever the cell
         * holds. When threads race, all of them therefore use the first stored Linkage and later
         * ones are discarded.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is thrown again on every call, so a failed link stays failed for the
         * life of the class.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type). The result must be a CallSite whose
         * target type equals arguments[2], otherwise linking fails. Errors pass through unchanged
         * and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup. It then
         * passes the bootstrap's result through an identity handle of the class in arguments[2],
         * which casts the value to that class or fails.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError. A LinkageError cause is
         * returned as is. The later checks override the IncompatibleClassChangeError default, so
         * NoSuchMethodException becomes NoSuchMethodError, and the original cause, or the
         * exception itself, is attached.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The cast to T is erased, so any throwable, checked or not, leaves here unchanged without
         * being declared. The RuntimeException return type lets callers write throw pass(...) as a
         * statement that ends the method.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    @Override
    protected String getJdbcUrl(ServerEndpoint PoolSettings) {
        // Joins the decrypted pieces at indexes 1, 2 and 3 (maskJ = 1, maskN = 2, encodedCount =
        // 3) with the endpoint's host, port and name, in the order text, host, text, port, text,
        // name.
        return decryptSite0(maskJ, keyL ^ keyM) + PoolSettings.getHost() + decryptSite1(maskN, stringCount) + PoolSettings.getPort() + decryptSite2(encodedCount, keyR ^ keyU) + PoolSettings.getName();
    }

    @Override
    protected void putValidationTimeout(Properties properties, boolean flag) {
        // The superclass runs first, so the two keys at indexes 10 and 11 are removed even if the
        // superclass has just put them.
        super.putValidationTimeout(properties, flag);
        properties.remove(decryptSite3(maskAw, keyAy ^ keyAz));
        properties.remove(decryptSite4(sizeBa, keyBb));
    }

    // Bootstrap for the string call sites: binds them to the static decryption method "a".
    private static Object bootstrapDecrypt(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Finds a static method of this class by name with the type parsed from a descriptor,
        // using this class's loader to resolve types. It is wrapped in a MutableCallSite after
        // asType adapts it to the requested type, which Linkage.site then compares exactly.
        try {
            return new MutableCallSite(lookup.findStatic(MysqlPoolConfig.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decodeC("", (byte) 119, 67), MysqlPoolConfig.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // The call site name and type are added to the message. Linkage.site rewraps this
            // RuntimeException in BootstrapMethodError, because it is not an Error.
            throw new RuntimeException(LinkErrorStrings.decodeC("", (byte) 119, 67) + name + LinkErrorDetailStrings.decodeA("", (byte) 119, 65) + type.toString(), e);
        }
    }

    @Override
    protected void configureDataSource(HikariConfig config, ServerEndpoint PoolSettings) {
        // Index 4 gives the data source class name. Indexes 5 to 9 give the property keys for
        // host, port, name, token and secret, and the port is stored as its decimal string.
        config.setDataSourceClassName(decryptSite5(maskV, keyW ^ keyX));
        config.addDataSourceProperty(decryptSite6(maskY, keyAa), PoolSettings.getHost());
        config.addDataSourceProperty(decryptSite7(flagAd, keyAe ^ keyAh), Integer.toString(PoolSettings.getPort()));
        config.addDataSourceProperty(decryptSite8(maskAj, keyAk), PoolSettings.getName());
        config.addDataSourceProperty(decryptSite9(maskAl, keyAm ^ keyAo), PoolSettings.getToken());
        // maskAq is 18 rotated right by 1, which is 9, and maskAt is -1 rotated, still -1, so the
        // AND leaves index 9.
        config.addDataSourceProperty(decryptSite10(maskAq & maskAt, keyAv), PoolSettings.getSecret());
    }

    public static MysqlPoolConfig createDefault(PluginBridge<?> PluginHost, ServerEndpoint PoolSettings) {
        // Uses no customizer and DEFAULT mode.
        return new MysqlPoolConfig(PluginHost, PoolSettings, null, PoolMode.DEFAULT);
    }

    public static MysqlPoolConfig create(PluginBridge<?> PluginHost, ServerEndpoint PoolSettings) {
        // Although no customizer is given, this overload still selects CUSTOM mode by delegating
        // with a null consumer.
        return MysqlPoolConfig.create(PluginHost, PoolSettings, null);
    }

    public static MysqlPoolConfig create(PluginBridge<?> PluginHost, ServerEndpoint PoolSettings, Consumer<HikariConfig> consumer) {
        return new MysqlPoolConfig(PluginHost, PoolSettings, consumer, PoolMode.CUSTOM);
    }

    // Decrypts and caches the string at the given index; looked up by name from the bootstrap.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The cache is checked only after the key is derived. Every index uses the same
        // seed-to-key mix, seed XOR 0x6d XOR a fixed constant, so the caller's long decides the
        // key.
        long key = seed ^ 0x6dL ^ 0x49b8a9e6813e128aL;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoder10.decodeF("", (byte) 89, 70));
            }
            // Splits the long into eight key bytes, most significant first. Shifting left by 8k
            // and then unsigned right by 56 isolates byte k, so 0x0102030405060708 yields bytes 01
            // through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) (key << k * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, and the plaintext is read
            // as UTF-8 after Base64 decoding.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    @Override
    protected String getDriverClassName() {
        // zeroMask & maskG is 0, so the driver name is the string at index 0.
        return decryptSite11(zeroMask & maskG, keyI);
    }

    private static void initDecryptionTable() {
        try {
            keyF = -3250086563165146520L;
            // Derives the table key from keyF with the same byte layout as a(), but without a()'s
            // extra XOR with 0x6d.
            long key = keyF ^ 0x49b8a9e6813e128aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) (key << k * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0: {
                        // Fills all twelve slots, 0 through 11, which match the indexes the
                        // decryptSite callers pass. Any later slot read by a() must have been set
                        // here.
                        encryptedStrings[0] = StringDecoder19.decodeC("", (byte) 1, 67);
                        encryptedStrings[1] = CipherStringHelper.decodeC("", (byte) 1, 67);
                        encryptedStrings[2] = CipherErrorStrings.decodeF("", (byte) 1, 70);
                        encryptedStrings[3] = StringDecoder1.decodeC("", (byte) 1, 67);
                        encryptedStrings[4] = ChunkStringHelper.decodeD("", (byte) 1, 68);
                        encryptedStrings[5] = StringDecryptorB.decodeA("", (byte) 1, 65);
                        encryptedStrings[6] = StringDecoder10.decodeA("", (byte) 1, 65);
                        encryptedStrings[7] = StringDecryptorB.decodeE("", (byte) 1, 69);
                        encryptedStrings[8] = ExceptionMessages.decodeC("", (byte) 1, 67);
                        encryptedStrings[9] = StringDecoder14.decodeB("", (byte) 1, 66);
                        encryptedStrings[10] = StringDecoder3.decodeC("", (byte) 1, 67);
                        encryptedStrings[11] = StringDecoder19.decodeE("", (byte) 1, 69);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = MethodDescriptorParser.decodeD("", (byte) 1, 68);
                        encryptedStrings[1] = ExceptionMessageDecoder1.decodeA("", (byte) 1, 65);
                        encryptedStrings[2] = DecryptionErrors.decodeD("", (byte) 1, 68);
                        encryptedStrings[3] = StringDecoder11.decodeA("", (byte) 1, 65);
                        encryptedStrings[4] = ExceptionMessageDecoder2.decodeA("", (byte) 1, 65);
                        encryptedStrings[5] = DescriptorDecoder.decodeF("", (byte) 1, 70);
                        encryptedStrings[6] = StringDecoder10.decodeF("", (byte) 1, 70);
                        encryptedStrings[7] = ErrorMessages.decodeD("", (byte) 1, 68);
                        encryptedStrings[8] = MethodDescriptorParser.decodeD("", (byte) 1, 68);
                        encryptedStrings[9] = StringDecoder23.decodeF("", (byte) 1, 70);
                        encryptedStrings[10] = DescriptorDecoder.decodeB("", (byte) 1, 66);
                        encryptedStrings[11] = StringDecoder3.decodeC("", (byte) 1, 67);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = ExceptionMessages.decodeA("", (byte) 1, 65);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = MethodDescriptorParser.decodeF("", (byte) 1, 70);
                        break;
                    }
                }
            }
        } catch (Throwable error$) {
            // Any failure, checked or not, leaves unchanged through rethrow and aborts class
            // initialization. The JVM then reports it as ExceptionInInitializerError if it is not
            // an Error.
            throw MysqlPoolConfig.rethrow(error$);
        }
    }

    private MysqlPoolConfig(PluginBridge<?> PluginHost, ServerEndpoint PoolSettings, Consumer<HikariConfig> consumer, PoolMode PoolType) {
        // The first argument is ConnectionSettings.maskC. The other arguments are passed to
        // AbstractHikariPool unchanged.
        super(ConnectionSettings.maskC, PluginHost, PoolSettings, consumer, PoolType);
    }

    /**
     * Same unchecked rethrow as Linkage.pass. It is used by the static initializer, where checked
     * exceptions cannot be declared.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links on first use, caching in cell 0 either the CallSite or the LinkageError. It then calls
     * the target with invokeExact, whose symbolic type (int,long)String must match the target
     * exactly. Any throwable, including a's checked crypto exceptions, propagates unwrapped.
     */
    private static String decryptSite0(int arg0, long arg1) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(MysqlPoolConfig.bootstrapHandle(), MethodHandles.lookup(), "", MysqlPoolConfig.decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The bootstrap handle is cached in cell 1 and shared by all twelve call sites. Reflective
     * failures are converted by Linkage.failure before caching, so every later call rethrows the
     * same error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(MysqlPoolConfig.class, "", MysqlPoolConfig.bootstrapType()), null);
            } catch (ReflectiveOperationException error$) {
                linked = Linkage.keep(1, null, Linkage.failure(error$));
            } catch (LinkageError error$) {
                linked = Linkage.keep(1, null, error$);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The shape (Lookup, String, MethodType) returning Object matches bootstrapDecrypt, the form
     * Linkage.site invokes with three arguments.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The shape (int, long) returning String matches a() and the invokeExact calls. Linkage.site
     * rejects any CallSite whose target differs from it.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as decryptSite0 but cached in cell 2. getJdbcUrl calls it with index 2.
     */
    private static String decryptSite1(int arg0, long arg1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(MysqlPoolConfig.bootstrapHandle(), MethodHandles.lookup(), "", MysqlPoolConfig.decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 3. getJdbcUrl calls it with index 3.
     */
    private static String decryptSite2(int arg0, long arg1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(MysqlPoolConfig.bootstrapHandle(), MethodHandles.lookup(), "", MysqlPoolConfig.decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 4. putValidationTimeout calls it with index 10.
     */
    private static String decryptSite3(int arg0, long arg1) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(MysqlPoolConfig.bootstrapHandle(), MethodHandles.lookup(), "", MysqlPoolConfig.decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 5. putValidationTimeout calls it with index 11.
     */
    private static String decryptSite4(int arg0, long arg1) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(MysqlPoolConfig.bootstrapHandle(), MethodHandles.lookup(), "", MysqlPoolConfig.decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6. configureDataSource calls it with index 4 for the data source class name.
     */
    private static String decryptSite5(int arg0, long arg1) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(MysqlPoolConfig.bootstrapHandle(), MethodHandles.lookup(), "", MysqlPoolConfig.decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 7. It is called with index 5 for the host property key.
     */
    private static String decryptSite6(int arg0, long arg1) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(MysqlPoolConfig.bootstrapHandle(), MethodHandles.lookup(), "", MysqlPoolConfig.decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8. It is called with index 6 for the port property key.
     */
    private static String decryptSite7(int arg0, long arg1) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(MysqlPoolConfig.bootstrapHandle(), MethodHandles.lookup(), "", MysqlPoolConfig.decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 9. It is called with index 7 for the name property key.
     */
    private static String decryptSite8(int arg0, long arg1) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(MysqlPoolConfig.bootstrapHandle(), MethodHandles.lookup(), "", MysqlPoolConfig.decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 10. It is called with index 8 for the token property key.
     */
    private static String decryptSite9(int arg0, long arg1) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(MysqlPoolConfig.bootstrapHandle(), MethodHandles.lookup(), "", MysqlPoolConfig.decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 11. It is called with index 9 for the secret property key.
     */
    private static String decryptSite10(int arg0, long arg1) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(MysqlPoolConfig.bootstrapHandle(), MethodHandles.lookup(), "", MysqlPoolConfig.decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 12, the last cell of the thirteen. getDriverClassName calls it with index 0.
     */
    private static String decryptSite11(int arg0, long arg1) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(MysqlPoolConfig.bootstrapHandle(), MethodHandles.lookup(), "", MysqlPoolConfig.decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }
}
