/*
 * Supplies the MySQL pieces of a Hikari connection pool on top of AbstractConnectionPool: the data
 * source class and its connection properties, the driver class name, a JDBC URL built from server,
 * port and database, and the timeout properties once two keys are removed. Every literal key,
 * class name and URL fragment in these overrides comes from a linkedDecryptN call at run time.
 * Each of those calls links once, through bootstrap, to the private method a and caches the link
 * in CallSiteLinkage.cells. Method a decrypts a Base64 entry of encryptedStrings4 and keeps the
 * text in decryptedStrings3. Static initialization fills both arrays, and it finishes before any
 * instance can exist.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.hikari.HikariConfig;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.function.Consumer;

public class MySqlDataSourceConfig extends AbstractConnectionPool {
    /**
     * Builds a pool in SECONDARY mode with no HikariConfig post-initializer, so any extra tuning
     * has to come from the parent class.
     */
    public static MySqlDataSourceConfig createSecondary(AntiBotPlatform<?> platform, PoolProperties properties) {
        return new MySqlDataSourceConfig(platform, properties, null, PoolMode.SECONDARY);
    }

    /**
     * Shorthand for the three-argument create with a null configurator, giving a DEFAULT-mode pool
     * with no extra HikariConfig step.
     */
    public static MySqlDataSourceConfig create(AntiBotPlatform<?> platform, PoolProperties properties) {
        return create(platform, properties, null);
    }

    /**
     * The configurator is handed to the parent as its post-initializer, so it can adjust the
     * HikariConfig that this class's overrides have filled; null means no such step.
     */
    public static MySqlDataSourceConfig create(AntiBotPlatform<?> platform, PoolProperties properties, Consumer<HikariConfig> configurator) {
        return new MySqlDataSourceConfig(platform, properties, configurator, PoolMode.DEFAULT);
    }

    /**
     * Private, so the static factories are the only way to get an instance, and each one fixes the
     * PoolMode. The pool kind passed to the parent is always ConnectionPool2.MYSQL.
     */
    private MySqlDataSourceConfig(AntiBotPlatform<?> platform, PoolProperties properties, Consumer<HikariConfig> postInitializer, PoolMode poolMode) {
        super(ConnectionPool2.MYSQL, platform, properties, postInitializer, poolMode);
    }

/**
 * Copies the five connection settings from PoolProperties into data-source properties, each under
 * a key decrypted on the spot. The port is converted to a string before it is stored, so every
 * value set here is a String apart from what the getters themselves return. Each mask such as
 * dataSourceClassNameMaskB is all ones, so the AND leaves the index part unchanged.
 */
@Override protected void configureHikari(HikariConfig config, PoolProperties properties) {
        config.setDataSourceClassName(linkedDecrypt0(MySqlDataSourceConfig.dataSourceClassNameMaskA & MySqlDataSourceConfig.dataSourceClassNameMaskB, MySqlDataSourceConfig.dataSourceClassNameKey));
        config.addDataSourceProperty(linkedDecrypt1(serverNameKeyPart, serverNameKeySeedA ^ serverNameKeySeedB), properties.getServerName());
        config.addDataSourceProperty(linkedDecrypt2(portKeyPart & portKeyMask, portKeyTail), Integer.toString(properties.getPort()));
        config.addDataSourceProperty(linkedDecrypt3(databaseKeyPart, databaseKeyTail), properties.getDatabase());
        config.addDataSourceProperty(linkedDecrypt4(userKeyPart, userKeySeedA ^ userKeySeedB), properties.getUser());
        config.addDataSourceProperty(linkedDecrypt5(passwordKeyPart & passwordKeyMask, passwordKeyTail), properties.getPassword());
    }

/**
 * Each call goes through slot 7 of the link cache, and the decrypted text is cached in
 * decryptedStrings3, so repeated calls do no new decryption.
 */
@Override protected String getDriverClassName() {
        return linkedDecrypt6(MySqlDataSourceConfig.driverKeyOffset, driverKeySeedA ^ driverKeySeedB);
    }

/**
 * Joins six pieces in a fixed order: prefix, server name, separator, port, path separator,
 * database. For example, server "db.local", port 3306 and database "bots" give prefix + "db.local"
 * + separator + "3306" + path separator + "bots". The int port is turned into decimal text by
 * string concatenation.
 */
@Override protected String getJdbcUrl(PoolProperties properties) {
        return linkedDecrypt7(MySqlDataSourceConfig.urlPrefixPart & MySqlDataSourceConfig.urlPrefixMask, MySqlDataSourceConfig.serverNameKeyTail) + properties.getServerName() +
                linkedDecrypt8(MySqlDataSourceConfig.urlSeparatorPart, MySqlDataSourceConfig.urlSeparatorKeySeed) + properties.getPort() +
                linkedDecrypt9(MySqlDataSourceConfig.urlPathSeparatorPart & MySqlDataSourceConfig.urlPathSeparatorMask, MySqlDataSourceConfig.urlPathSeparatorKeySeed) + properties.getDatabase();
    }

/**
 * The parent's timeout properties are written first and then two keys are removed. If the removals
 * ran before the super call, any of those two keys that the parent writes would stay in place. The
 * mariaDb flag is passed on unchanged.
 */
@Override protected void addTimeoutProperty(Properties properties, boolean mariaDb) {
        super.addTimeoutProperty(properties, mariaDb);
        properties.remove(linkedDecrypt10(MySqlDataSourceConfig.removedKeyPartA & MySqlDataSourceConfig.removedKeyMaskB, MySqlDataSourceConfig.removedKeySeedA));
        properties.remove(linkedDecrypt11(MySqlDataSourceConfig.removedKeyPartB, MySqlDataSourceConfig.removedKeySeedC ^ MySqlDataSourceConfig.removedKeySeedB));
    }

    /**
     * The int fields below feed the string-index arguments and the long fields feed the key
     * arguments of the linkedDecryptN calls. Several pairs are combined with & or ^ at the call
     * site. Static initializers run in text order, so these fields and the arrays after them are
     * set before the static block calls initEncryptedStrings.
     */
    private static int driverKeyOffset = 0 >>> 88 | 0 << ~88 + 1;
    private static long driverKeySeedA = Long.reverse(-8059440275631420762L);
    private static long driverKeySeedB = Long.reverse(-4899916394579099648L);
    /**
     * x >>> n | x << -n rotates x right by n mod 32. For example, 130 mod 32 = 2 and -130 mod 32 =
     * 30, so the mask on the next line rotates -1 and stays -1, all ones.
     */
    private static int urlPrefixPart = (4194304 >>> 150 | 4194304 << -150) & ~0;
    private static int urlPrefixMask = -1 >>> 130 | -1 << -130;
    private static long serverNameKeyTail = Long.reverse(3181544394285337254L);
    private static int urlSeparatorPart = Integer.reverse(1073741824);
    private static long urlSeparatorKeySeed = Long.reverse(3181544394285337254L);
    private static int urlPathSeparatorPart = (-2147483647 >>> 255 | -2147483647 << -255) & ~0;
    private static int urlPathSeparatorMask = (-1 >>> 175 | -1 << ~175 + 1) & ~0;
    private static long urlPathSeparatorKeySeed = Long.reverse(3181544394285337254L);
    private static int dataSourceClassNameMaskA = (16 >>> 66 | 16 << -66) & ~0;
    /**
     * Integer.reverse(-1) is still -1, so this mask passes any value through an AND unchanged.
     */
    private static int dataSourceClassNameMaskB = Integer.reverse(-1);
    private static long dataSourceClassNameKey = Long.reverse(3181544394285337254L);
    private static int serverNameKeyPart = (2621440 >>> 243 | 2621440 << -243) & ~0;
    private static long serverNameKeySeedA = Long.reverse(-8059440275631420762L);
    private static long serverNameKeySeedB = Long.reverse(-4899916394579099648L);
    private static int portKeyPart = 384 >>> 70 | 384 << -70;
    private static int portKeyMask = (-1 >>> 26 | -1 << -26) & ~0;
    private static long portKeyTail = Long.reverse(3181544394285337254L);
    private static int databaseKeyPart = Integer.reverse(-536870912);
    private static long databaseKeyTail = Long.reverse(3181544394285337254L);
    private static int userKeyPart = Integer.reverse(268435456);
    private static long userKeySeedA = Long.reverse(-8059440275631420762L);
    private static long userKeySeedB = Long.reverse(-4899916394579099648L);
    private static int passwordKeyPart = (294912 >>> 111 | 294912 << -111) & ~0;
    private static int passwordKeyMask = -1 >>> 43 | -1 << -43;
    private static long passwordKeyTail = Long.reverse(3181544394285337254L);
    private static int removedKeyPartA = Integer.reverse(1342177280);
    private static int removedKeyMaskB = Integer.reverse(-1);
    private static long removedKeySeedA = Long.reverse(3181544394285337254L);
    private static int removedKeyPartB = 11264 >>> 138 | 11264 << ~138 + 1;
    private static long removedKeySeedC = Long.reverse(-8059440275631420762L);
    private static long removedKeySeedB = Long.reverse(-4899916394579099648L);
    /**
     * Both counts come out as 12. For 1610612736 (0x60000000), >>> 251 shifts by 27 and gives 12,
     * while << -251 shifts by 5 and pushes every set bit out. Integer.reverse(805306368) moves
     * bits 28 and 29 to bits 3 and 2, which is also 12. So both arrays cover indices 0 to 11.
     */
    private static int decryptedStringCount = 1610612736 >>> 251 | 1610612736 << -251;
    private static int encryptedStringCount = Integer.reverse(805306368);

    /**
     * Set by initEncryptedStrings and then only read there, where it is XORed with the fixed
     * constant to form the DES key.
     */
    private static long cipherSeed;
    /**
     * Holds decrypted text by index. A null entry means not yet decrypted, and method a fills it
     * on first use.
     */
    private static String[] decryptedStrings3 = new String[decryptedStringCount];
    /**
     * Holds the Base64 text that method a decodes and decrypts. The static block fills it once
     * when the class is initialized.
     */
    private static String[] encryptedStrings4 = new String[encryptedStringCount];
    static {
        initEncryptedStrings();
    }

    /**
     * Any failure here, checked or not, is rethrown unchanged through sneakyThrow. Because this
     * runs from the static block, the failure aborts class initialization.
     */
    private static void initEncryptedStrings() {
        try {
            cipherSeed = 7301110446469735433L;
            // The eight key bytes are taken from this long in big-endian order, the same way
            // method a derives its key.
            long cipherKey = cipherSeed ^ 0xF86C97DD2207AEB3L;
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            javax.crypto.SecretKeyFactory factory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (cipherKey >>> 56);
            // Byte i is the i-th byte from the top: shifting left by 8*i brings it to the top, and
            // >>> 56 moves it down to the low byte. For example, 0x0102030405060708L gives the
            // bytes 01, 02 up to 08.
            for (int keyIndex = 1; keyIndex < 8; keyIndex++) {
                keyBytes[keyIndex] = (byte) ((cipherKey << (keyIndex * 8)) >>> 56);
            }
            // A zero-filled eight-byte IV is used, the same one method a uses.
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, factory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
            // The loop runs once, with index 0, so only the first case runs and it fills entries 0
            // to 11, matching the array length of 12.
            for (int groupEntryIndex = 0; groupEntryIndex < 1; groupEntryIndex++) {
                switch (groupEntryIndex) {
                    case 0 -> {
                        encryptedStrings4[0] = StringDecoder2.decode("", (byte) 17, 65);
                        encryptedStrings4[1] = MethodDescriptorDecoder.unmask("", (byte) 17, 69);
                        encryptedStrings4[2] = StringDecoder42.reveal("", (byte) 17, 70);
                        encryptedStrings4[3] = StringDecoder.reveal("", (byte) 17, 70);
                        encryptedStrings4[4] = ErrorMessageDecoder2.decipher("", (byte) 17, 67);
                        encryptedStrings4[5] = StringDecryptorD.unmask("", (byte) 17, 69);
                        encryptedStrings4[6] = MenuTextDecoder.unscramble("", (byte) 17, 68);
                        encryptedStrings4[7] = MessageCipher.reveal("", (byte) 17, 70);
                        encryptedStrings4[8] = DescriptorDecoder.decode("", (byte) 17, 65);
                        encryptedStrings4[9] = ErrorTextDecoder.reveal("", (byte) 17, 70);
                        encryptedStrings4[10] = StringCipherC.decipher("", (byte) 17, 67);
                        encryptedStrings4[11] = DescriptorDecoder.decipher("", (byte) 17, 67);
                    }
                    case 1 -> {
                        encryptedStrings4[0] = StringCipherC.unmask("", (byte) 17, 69);
                        encryptedStrings4[1] = StringCipherI.unmask("", (byte) 17, 69);
                        encryptedStrings4[2] = StringDecoder2.unmask("", (byte) 17, 69);
                        encryptedStrings4[3] = MessageCipher.unscramble("", (byte) 17, 68);
                        encryptedStrings4[4] = StringDecoderG.unmask("", (byte) 17, 69);
                        encryptedStrings4[5] = StringDecoder42.unscramble("", (byte) 17, 68);
                        encryptedStrings4[6] = ButtonTextDecoder.decipher("", (byte) 17, 67);
                        encryptedStrings4[7] = DescriptorDecoder.unmask("", (byte) 17, 69);
                        encryptedStrings4[8] = MethodDescriptorDecoder.reveal("", (byte) 17, 70);
                        encryptedStrings4[9] = ChatTextDecoder.decipher("", (byte) 17, 67);
                        encryptedStrings4[10] = StringCipherI.decrypt("", (byte) 17, 66);
                        encryptedStrings4[11] = ButtonTextDecoder.decipher("", (byte) 17, 67);
                    }
                    case 2 -> encryptedStrings4[0] = StringDecoder42.unmask("", (byte) 17, 69);
                    case 4 -> encryptedStrings4[0] = ErrorTextDecoder.decrypt("", (byte) 17, 66);
                    default -> {
                    }
                }
            }
        } catch (Throwable exception) {
            throw sneakyThrow(exception);
        }
    }

    // Decrypts and caches the string at the given index; linked by name through the bootstrap method.
    private static String a(int stringId, long classKey) throws java.security.InvalidAlgorithmParameterException, java.security.InvalidKeyException, java.security.spec.InvalidKeySpecException, javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException {
        int key3 = 61;
        // The key actually used is classKey XOR 61 XOR the constant, so callers pass classKey and
        // never the final DES key.
        long cipherKey = classKey ^ key3 ^ 0xF86C97DD2207AEB3L;
        if (decryptedStrings3[stringId] == null) {
            javax.crypto.Cipher cipher;
            javax.crypto.SecretKeyFactory factory;
            try {
                cipher = javax.crypto.Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Any failure to get the cipher or key factory is replaced by a RuntimeException,
                // and the original exception is not attached as its cause.
                throw new RuntimeException(ErrorMessageDecoder2.unmask("", (byte) 106, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (cipherKey >>> 56);
            for (int keyByteIndex = 1; keyByteIndex < 8; keyByteIndex++) {
                keyBytes[keyByteIndex] = (byte) ((cipherKey << (keyByteIndex * 8)) >>> 56);
            }
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, factory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded, decrypted in one doFinal call and read as UTF-8.
            // A bad key or bad padding throws the declared exception and leaves the slot null, so
            // a later call tries again.
            decryptedStrings3[stringId] = new String(cipher.doFinal(java.util.Base64.getDecoder().decode(encryptedStrings4[stringId])), StandardCharsets.UTF_8);
        }
        return decryptedStrings3[stringId];
    }

    // Links a call site to the string decryption method.
    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String callSiteName, java.lang.invoke.MethodType methodType) {
        try {
            // A MutableCallSite is returned, and CallSiteLinkage.site checks that its target type
            // equals the requested type before the caller uses it.
            return new java.lang.invoke.MutableCallSite(lookup.findStatic(MySqlDataSourceConfig.class, new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8), java.lang.invoke.MethodType.fromMethodDescriptorString(StringDecoder2.reveal("", (byte) 119, 70), MySqlDataSourceConfig.class.getClassLoader())).asType(methodType));
        } catch (Exception bootstrapException) {
            throw new RuntimeException(DecryptErrorHelper.decode("", (byte) 119, 65) + callSiteName + StringCipherL.decrypt("", (byte) 119, 66) + methodType.toString(), bootstrapException);
        }
    }

    /**
     * The unchecked cast to T is erased at run time, so any Throwable, checked or not, leaves as
     * itself. The RuntimeException return type lets callers write throw sneakyThrow(e) so the
     * compiler sees the path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds the result of one linking attempt, either a value or a LinkageError, in one of 13
     * shared slots. Slot 1 holds the bootstrap handle and slots 0 and 2 to 12 hold the call sites
     * of linkedDecrypt0 to linkedDecrypt11.
     */
    private static final class CallSiteLinkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(13);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only stores into an empty slot, so when threads race the first result
         * wins. Each caller then reads that stored result back, so all callers see the same link
         * or the same error.
         */
        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        /**
         * A stored error is thrown again on every call, so a failed link is never retried for that
         * slot.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * callerInfo must be (lookup, name, MethodType), since index 2 is compared with the new
         * target's type. A result that is not a CallSite gives ClassCastException, and a type
         * mismatch gives WrongMethodTypeException, and both end up wrapped in
         * BootstrapMethodError. Errors thrown by the bootstrap method pass through as they are.
         */
        static Object site(java.lang.invoke.MethodHandle factory, Object... callerInfo) {
            try {
                Object created = factory.invokeWithArguments(callerInfo);
                if (!(created instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) created).getTarget().type().equals(callerInfo[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return created;
            } catch (Error linkageError) {
                throw linkageError;
            } catch (Throwable bootstrapFailure) {
                throw new BootstrapMethodError(bootstrapFailure);
            }
        }

        /**
         * Rejects a factory whose first parameter is not Lookup or that takes fewer than two
         * parameters. The value it returns goes through an identity handle of the class in
         * callerInfo[2], which casts or unboxes it to that type.
         */
        static Object constant(java.lang.invoke.MethodHandle factory, Object... callerInfo) {
            try {
                if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                var value = factory.invokeWithArguments(callerInfo);
                return java.lang.invoke.MethodHandles.identity((Class<?>) callerInfo[2]).invoke(value);
            } catch (Error linkageError) {
                throw linkageError;
            } catch (Throwable bootstrapFailure) {
                throw new BootstrapMethodError(bootstrapFailure);
            }
        }

        /**
         * Turns a reflective exception into the matching LinkageError. A LinkageError cause is
         * returned as it is. Otherwise the default is IncompatibleClassChangeError, replaced by
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError according to the exception
         * type. The cause is the original cause if there is one, otherwise the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError linkageError) return linkageError;
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) result = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) result = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) result = new NoSuchFieldError(error.getMessage());
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        @SuppressWarnings("unchecked")
        static <E extends Throwable> RuntimeException pass(Throwable bootstrapFailure) throws E {
            throw (E) bootstrapFailure;
        }
    }

    /**
     * Describes bootstrap's shape, returning Object and taking Lookup, String and MethodType, and
     * is used to look that method up.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * (int, long) to String must match the exact types used in invokeExact below and the signature
     * of method a, or the call throws WrongMethodTypeException.
     */
    private static MethodType linkedCallType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Links slot 0 on first use and then calls the site's current target with the index and key.
     * The other linkedDecryptN methods repeat this with their own slots, which gives each call
     * path its own cached call site.
     */
    private static String linkedDecrypt0(int stringIndex, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedCallType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the cast to String and the (int, long) arguments to match the site
            // type exactly; any exception the target throws is rethrown as it is by pass.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(stringIndex, key);
        } catch (Throwable linkedCallFailure) {
            throw CallSiteLinkage.pass(linkedCallFailure);
        }
    }

    /**
     * Cached in slot 1 and shared by every linkedDecryptN method, so the bootstrap lookup happens
     * at most once unless threads race on the first call. A reflective failure is turned into a
     * LinkageError by failure and kept, so later calls throw the same error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(MySqlDataSourceConfig.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException linkageError) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(linkageError));
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Slot 2, used for a server-name property key in configureHikari.
     */
    private static String linkedDecrypt1(int stringIndex, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedCallType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(stringIndex, key);
        } catch (Throwable linkedCallFailure) {
            throw CallSiteLinkage.pass(linkedCallFailure);
        }
    }

    /**
     * Slot 3, used for a port property key in configureHikari.
     */
    private static String linkedDecrypt2(int stringIndex, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedCallType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(stringIndex, key);
        } catch (Throwable linkedCallFailure) {
            throw CallSiteLinkage.pass(linkedCallFailure);
        }
    }

    /**
     * Slot 4, used for a database property key in configureHikari.
     */
    private static String linkedDecrypt3(int stringIndex, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedCallType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(stringIndex, key);
        } catch (Throwable linkedCallFailure) {
            throw CallSiteLinkage.pass(linkedCallFailure);
        }
    }

    /**
     * Slot 5, used for a user property key in configureHikari.
     */
    private static String linkedDecrypt4(int stringIndex, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedCallType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(stringIndex, key);
        } catch (Throwable linkedCallFailure) {
            throw CallSiteLinkage.pass(linkedCallFailure);
        }
    }

    /**
     * Slot 6, used for a password property key in configureHikari.
     */
    private static String linkedDecrypt5(int stringIndex, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedCallType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(stringIndex, key);
        } catch (Throwable linkedCallFailure) {
            throw CallSiteLinkage.pass(linkedCallFailure);
        }
    }

    /**
     * Slot 7, used by getDriverClassName.
     */
    private static String linkedDecrypt6(int stringIndex, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedCallType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(stringIndex, key);
        } catch (Throwable linkedCallFailure) {
            throw CallSiteLinkage.pass(linkedCallFailure);
        }
    }

    /**
     * Slot 8, used for the first URL piece, which comes before the server name, in getJdbcUrl.
     */
    private static String linkedDecrypt7(int stringIndex, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedCallType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(8, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(stringIndex, key);
        } catch (Throwable linkedCallFailure) {
            throw CallSiteLinkage.pass(linkedCallFailure);
        }
    }

    /**
     * Slot 9, used for the piece between server name and port in getJdbcUrl.
     */
    private static String linkedDecrypt8(int stringIndex, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedCallType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(9, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(stringIndex, key);
        } catch (Throwable linkedCallFailure) {
            throw CallSiteLinkage.pass(linkedCallFailure);
        }
    }

    /**
     * Slot 10, used for the piece between port and database in getJdbcUrl.
     */
    private static String linkedDecrypt9(int stringIndex, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedCallType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(10, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(stringIndex, key);
        } catch (Throwable linkedCallFailure) {
            throw CallSiteLinkage.pass(linkedCallFailure);
        }
    }

    /**
     * Slot 11, used for the first key removed in addTimeoutProperty.
     */
    private static String linkedDecrypt10(int stringIndex, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedCallType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(11, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(stringIndex, key);
        } catch (Throwable linkedCallFailure) {
            throw CallSiteLinkage.pass(linkedCallFailure);
        }
    }

    /**
     * Slot 12, the last of the 13 slots, used for the second key removed in addTimeoutProperty.
     */
    private static String linkedDecrypt11(int stringIndex, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedCallType()), null);
            } catch (LinkageError linkageError) {
                linkage = CallSiteLinkage.keep(12, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(stringIndex, key);
        } catch (Throwable linkedCallFailure) {
            throw CallSiteLinkage.pass(linkedCallFailure);
        }
    }
}
