/*
 * Builds Hikari pool settings for a remote SQL database. The three factory methods pick a config
 * factory and an optional HikariConfig consumer, configureHikari sets driver class, JDBC URL,
 * username and password, and applyDataSourceProperties adds twelve fixed name/value pairs when
 * auth properties are requested. Every fixed string comes from an encrypted table: the static
 * initializer sets per-string index and seed fields, sizes both string arrays and fills
 * encryptedStrings. Each stringSiteN lazily links and caches a call site, then invokes it with an
 * index and a seed; bootstrapCallSite builds such a site around the static method a, which
 * decrypts one entry and caches it. Because a reads both arrays, no string site may run before the
 * static initializer has finished.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.hikari.HikariConfig;

import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Properties;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DatabaseSourceConfig extends AbstractSqlDatabase {
    /**
     * Index fields hold positions in the string tables and seed fields hold key parts; in
     * applyDataSourceProperties an index with a matching ...IndexMask is ANDed with it, and a seed
     * with a matching ...SeedMask is XORed with it, before both go to a string site.
     */
    private static int prop1NameIndexMask;
    private static long prop9ValueSeed;
    private static long prop3NameSeed;
    private static int prop11ValueIndex;
    /**
     * Sizes encryptedStrings; initCipherTable writes indices 0 through 27, so this must be at
     * least 28 or the initializer throws ArrayIndexOutOfBoundsException.
     */
    private static int encryptedStringCount;
    private static int prop3NameIndex;
    private static int prop10NameIndex;
    private static int prop9NameIndexMask;
    private static int urlPrefixIndex;
    /**
     * Together with driverSeed, selects and keys the table entry that getDriverClassName returns;
     * unlike most index and seed fields, these two are set in their declarations rather than in
     * the static block.
     */
    private static int driverIndex = Integer.reverse(0);
    private static int prop8NameIndex;
    private static int prop2ValueIndex;
    private static long prop11NameSeed;
    private static int prop3ValueIndex;
    private static long afterHostSeed;
    private static long prop5ValueSeed;
    private static long prop7ValueSeed;
    private static int prop12NameIndex;
    private static long prop4NameSeed;
    private static int prop6ValueIndex;
    /**
     * Base64 text, one entry per table index, written once by initCipherTable; a decodes and
     * decrypts entry index on its first request.
     */
    private static String[] encryptedStrings;
    private static int prop6NameIndex;
    private static int prop4NameIndexMask;
    private static int prop2NameIndexMask;
    private static int prop8ValueIndexMask;
    private static int prop4NameIndex;
    private static long prop3ValueSeed;
    private static long urlPrefixSeed;
    private static long prop10ValueSeedMask;
    private static int afterPortIndex;
    private static int prop7NameIndex;
    private static long prop7NameSeed;
    private static long prop1NameSeed;
    private static int prop2NameIndex;
    private static int prop3NameIndexMask;
    private static int prop5NameIndex;
    private static long prop10NameSeed;
    private static long afterPortSeed;
    private static long prop9NameSeed;
    private static long prop6ValueSeed;
    private static long prop11ValueSeedMask;
    private static long urlPrefixSeedMask;
    private static long prop8NameSeed;
    private static long prop11NameSeedMask;
    private static int prop9NameIndex;
    private static long prop6NameSeed;
    private static long prop1ValueSeed;
    private static long prop5NameSeedMask;
    private static long prop7NameSeedMask;
    private static int prop9ValueIndex;
    private static long prop2NameSeed;
    private static long prop12ValueSeed;
    private static long prop4ValueSeed;
    /**
     * Cache of plaintexts filled lazily by a; a null slot means that index has not been decrypted
     * yet, so a stored value is never recomputed.
     */
    private static String[] decryptedStrings;
    private static long prop5NameSeed;
    private static int prop4ValueIndex;
    private static long afterHostSeedMask;
    private static int prop1ValueIndexMask;
    private static long prop9ValueSeedMask;
    private static int prop8ValueIndex;
    private static int prop12ValueIndex;
    private static long prop4ValueSeedMask;
    private static long prop10NameSeedMask;
    private static int prop10ValueIndex;
    private static long prop8ValueSeed;
    private static long prop6NameSeedMask;
    private static int prop7ValueIndex;
    private static int prop11NameIndex;
    /**
     * Sizes decryptedStrings; every index that reaches a must be below this count.
     */
    private static int decryptedStringCount;
    private static int prop1ValueIndex;
    private static long prop12NameSeed;
    private static int prop7ValueIndexMask;
    private static long driverSeed = Long.reverse(-2100936294431755605L);
    private static long prop2ValueSeed;
    private static int prop5ValueIndex;
    private static long prop11ValueSeed;
    private static int afterHostIndex;
    /**
     * Set by initCipherTable and XORed with the same constant that a uses when building its own
     * key.
     */
    private static long tableSeed;
    private static int prop1NameIndex;
    private static int prop8NameIndexMask;
    private static long prop12ValueSeedMask;
    private static long prop10ValueSeed;
    private static long prop2ValueSeedMask;

    /**
     * Passes no HikariConfig consumer and selects ConfigFactories.PLAIN; what the factory does
     * with these is up to AbstractSqlDatabase.
     */
    public static DatabaseSourceConfig create(PluginDelegate<?> pluginDelegate, ServerEntry credentials) {
        return new DatabaseSourceConfig(pluginDelegate, credentials, null, ConfigFactories.PLAIN);
    }

    /**
     * Hands the consumer, which may be null, to the base class together with
     * ConfigFactories.CONFIGURABLE.
     */
    public static DatabaseSourceConfig createWithConsumer(PluginDelegate<?> pluginDelegate, ServerEntry credentials, Consumer<HikariConfig> consumer) {
        return new DatabaseSourceConfig(pluginDelegate, credentials, consumer, ConfigFactories.CONFIGURABLE);
    }
    /**
     * Differs from create only in the factory: it still passes a null consumer, but through
     * createWithConsumer it picks CONFIGURABLE instead of PLAIN.
     */
    public static DatabaseSourceConfig createDefault(PluginDelegate<?> pluginDelegate, ServerEntry credentials) {
        return createWithConsumer(pluginDelegate, credentials, null);
    }
    /**
     * Throws t unchanged. The unchecked cast to the erased T lets checked exceptions escape
     * without a throws clause, and the RuntimeException return type lets callers write throw
     * rethrow(t) so the compiler treats the branch as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T) t; }

    /**
     * Private, so instances come only from the three factories, and every instance is built with
     * ConnectionConfig.REMOTE.
     */
    private DatabaseSourceConfig(PluginDelegate<?> pluginDelegate, ServerEntry credentials, Consumer<HikariConfig> configModifier, ConfigFactories factoryType) {
        super(ConnectionConfig.REMOTE, pluginDelegate, credentials, configModifier, factoryType);
    }

    @Override
    protected void configureHikari(HikariConfig hikariConfig, ServerEntry credentials) {
        // The driver name and the URL parts come through the string table, so the first call here
        // also links those call sites and decrypts their entries.
        hikariConfig.setDriverClassName(getDriverClassName());
        hikariConfig.setJdbcUrl(getJdbcUrl(credentials));
        hikariConfig.setUsername(credentials.getUsername());
        hikariConfig.setPassword(credentials.getPassword());
    }

    @Override
    protected String getDriverClassName() {
        // The first call links slot 0 and decrypts the entry; later calls return the string cached
        // in decryptedStrings.
        return stringSite0(driverIndex, driverSeed);
    }

    @Override
    protected String getJdbcUrl(ServerEntry credentials) {
        // Joins prefix, host, a fixed part, port, a fixed part and database, with the three fixed
        // parts from stringSite25 to 27. Host "db", port 3306 and database "main" give prefix +
        // "db" + part + "3306" + part + "main". Under Java string concatenation a null host or
        // database appears as the text "null".
        return stringSite25(urlPrefixIndex, urlPrefixSeed ^ urlPrefixSeedMask) + credentials.getHost() + stringSite26(afterHostIndex, afterHostSeed ^ afterHostSeedMask) + credentials.getPort() + stringSite27(afterPortIndex, afterPortSeed) + credentials.getDatabase();
    }

    @Override
    protected void applyDataSourceProperties(Properties properties, boolean useAuthProperties) {
        // Base properties are applied first, so with putIfAbsent any key that they or the caller
        // already set keeps its value, and the entries below only fill gaps.
        super.applyDataSourceProperties(properties, useAuthProperties);
        // When useAuthProperties is false, only the base class's properties are applied.
        if (useAuthProperties) {
            // Each line reads a name and a value from the string table. Index masks and seed masks
            // are combined into the arguments here, at the call. If two of these twelve names were
            // equal, only the first value would be kept.
            properties.putIfAbsent(stringSite1(prop1NameIndex & prop1NameIndexMask, prop1NameSeed), stringSite2(prop1ValueIndex & prop1ValueIndexMask, prop1ValueSeed));
            properties.putIfAbsent(stringSite3(prop2NameIndex & prop2NameIndexMask, prop2NameSeed), stringSite4(prop2ValueIndex, prop2ValueSeed ^ prop2ValueSeedMask));
            properties.putIfAbsent(stringSite5(prop3NameIndex & prop3NameIndexMask, prop3NameSeed), stringSite6(prop3ValueIndex, prop3ValueSeed));
            properties.putIfAbsent(stringSite7(prop4NameIndex & prop4NameIndexMask, prop4NameSeed), stringSite8(prop4ValueIndex, prop4ValueSeed ^ prop4ValueSeedMask));
            properties.putIfAbsent(stringSite9(prop5NameIndex, prop5NameSeed ^ prop5NameSeedMask), stringSite10(prop5ValueIndex, prop5ValueSeed));
            properties.putIfAbsent(stringSite11(prop6NameIndex, prop6NameSeed ^ prop6NameSeedMask), stringSite12(prop6ValueIndex, prop6ValueSeed));
            properties.putIfAbsent(stringSite13(prop7NameIndex, prop7NameSeed ^ prop7NameSeedMask), stringSite14(prop7ValueIndex & prop7ValueIndexMask, prop7ValueSeed));
            properties.putIfAbsent(stringSite15(prop8NameIndex & prop8NameIndexMask, prop8NameSeed), stringSite16(prop8ValueIndex & prop8ValueIndexMask, prop8ValueSeed));
            properties.putIfAbsent(stringSite17(prop9NameIndex & prop9NameIndexMask, prop9NameSeed), stringSite18(prop9ValueIndex, prop9ValueSeed ^ prop9ValueSeedMask));
            properties.putIfAbsent(stringSite19(prop10NameIndex, prop10NameSeed ^ prop10NameSeedMask), stringSite20(prop10ValueIndex, prop10ValueSeed ^ prop10ValueSeedMask));
            properties.putIfAbsent(stringSite21(prop11NameIndex, prop11NameSeed ^ prop11NameSeedMask), stringSite22(prop11ValueIndex, prop11ValueSeed ^ prop11ValueSeedMask));
            properties.putIfAbsent(stringSite23(prop12NameIndex, prop12NameSeed), stringSite24(prop12ValueIndex, prop12ValueSeed ^ prop12ValueSeedMask));
        }
    }

    /**
     * Prepares a decrypt cipher keyed through DESKeySpec and fills encryptedStrings from helper
     * decoders. It must run after encryptedStrings is allocated, and the static initializer
     * guarantees that order. Any Throwable, checked or not, is thrown on unchanged through
     * rethrow; inside the static initializer a non-Error surfaces as ExceptionInInitializerError
     * and the class can't be used afterwards.
     */
    private static void initCipherTable() {
        try {
            tableSeed = -3076286946048218291L;
            // The key is tableSeed XORed with a fixed constant; a derives its key the same way
            // from its seed, with an extra XOR by 0xa.
            long key = tableSeed ^ 0x405913ce68f5720fL;
            Cipher cipher;
            SecretKeyFactory keyFactory;
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits the 64-bit key into eight bytes, most significant first, exactly as a does.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            // The IV is eight zero bytes, the same as in a.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The switch on round picks which batch of entries to write, and the loop bound rounds
            // decides how many batches run.
            for (int round = 0, rounds = 1; round < rounds; round++) {
                switch (round) {
                    case 0:
                        // Each entry comes from a helper decoder called with a key byte and a
                        // selector number; the value it returns is what a later Base64-decodes and
                        // decrypts.
                        encryptedStrings[0] = CipherStrings.decode("", (byte) 30, 65);
                        encryptedStrings[1] = EncodedTextD.decode("", (byte) 30, 65);
                        encryptedStrings[2] = CaptionText.decrypt("", (byte) 30, 66);
                        encryptedStrings[3] = ProtocolStrings.reveal("", (byte) 30, 68);
                        encryptedStrings[4] = ReasonMessages.reveal("", (byte) 30, 68);
                        encryptedStrings[5] = ButtonText.decode("", (byte) 30, 65);
                        encryptedStrings[6] = StringDecrypterC.restore("", (byte) 30, 70);
                        encryptedStrings[7] = EncodedTextP.unscramble("", (byte) 30, 67);
                        encryptedStrings[8] = EncodedTextH.decode("", (byte) 30, 65);
                        encryptedStrings[9] = MessageBundleFour.restore("", (byte) 30, 70);
                        encryptedStrings[10] = EncodedTextH.restore("", (byte) 30, 70);
                        encryptedStrings[11] = EncodedTextD.unscramble("", (byte) 30, 67);
                        encryptedStrings[12] = StringDecoderAlpha.decrypt("", (byte) 30, 66);
                        encryptedStrings[13] = EncodedTextL.decode("", (byte) 30, 65);
                        encryptedStrings[14] = ReasonMessages.decode("", (byte) 30, 65);
                        encryptedStrings[15] = AlertText.decode("", (byte) 30, 65);
                        encryptedStrings[16] = MessageBundleFour.resolve("", (byte) 30, 69);
                        encryptedStrings[17] = AlertText.unscramble("", (byte) 30, 67);
                        encryptedStrings[18] = ButtonText.decode("", (byte) 30, 65);
                        encryptedStrings[19] = MessageBundleSeven.restore("", (byte) 30, 70);
                        encryptedStrings[20] = EncodedTextE.reveal("", (byte) 30, 68);
                        encryptedStrings[21] = MessageBundleFour.resolve("", (byte) 30, 69);
                        encryptedStrings[22] = EncodedTextM.decode("", (byte) 30, 65);
                        encryptedStrings[23] = StringDecoderAlpha.unscramble("", (byte) 30, 67);
                        encryptedStrings[24] = EncodedTextA.restore("", (byte) 30, 70);
                        encryptedStrings[25] = StringDecrypterC.resolve("", (byte) 30, 69);
                        encryptedStrings[26] = CaptionText.restore("", (byte) 30, 70);
                        encryptedStrings[27] = AlertText.decrypt("", (byte) 30, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = CaptionText.resolve("", (byte) 30, 69);
                        encryptedStrings[1] = ProtocolStrings.decode("", (byte) 30, 65);
                        encryptedStrings[2] = StringDecoderAlpha.reveal("", (byte) 30, 68);
                        encryptedStrings[3] = NoticeText.restore("", (byte) 30, 70);
                        encryptedStrings[4] = EncodedTextJ.decode("", (byte) 30, 65);
                        encryptedStrings[5] = MessageBundleFour.restore("", (byte) 30, 70);
                        encryptedStrings[6] = EncodedTextP.decode("", (byte) 30, 65);
                        encryptedStrings[7] = FooterText.decode("", (byte) 30, 65);
                        encryptedStrings[8] = FooterText.restore("", (byte) 30, 70);
                        encryptedStrings[9] = EncodedTextD.resolve("", (byte) 30, 69);
                        encryptedStrings[10] = ButtonText.resolve("", (byte) 30, 69);
                        encryptedStrings[11] = EncodedTextJ.decode("", (byte) 30, 65);
                        encryptedStrings[12] = EncodedTextN.decrypt("", (byte) 30, 66);
                        encryptedStrings[13] = HintText.reveal("", (byte) 30, 68);
                        encryptedStrings[14] = AlertText.reveal("", (byte) 30, 68);
                        encryptedStrings[15] = EncodedTextD.reveal("", (byte) 30, 68);
                        encryptedStrings[16] = EncodedTextD.reveal("", (byte) 30, 68);
                        encryptedStrings[17] = EncodedTextE.reveal("", (byte) 30, 68);
                        encryptedStrings[18] = EncodedTextO.reveal("", (byte) 30, 68);
                        encryptedStrings[19] = MessageBundleSeven.reveal("", (byte) 30, 68);
                        encryptedStrings[20] = EncodedTextE.restore("", (byte) 30, 70);
                        encryptedStrings[21] = MessageBundleSeven.decrypt("", (byte) 30, 66);
                        encryptedStrings[22] = EncodedTextN.restore("", (byte) 30, 70);
                        encryptedStrings[23] = MessageBundleSeven.decrypt("", (byte) 30, 66);
                        encryptedStrings[24] = EncodedTextO.restore("", (byte) 30, 70);
                        encryptedStrings[25] = LabelText.decrypt("", (byte) 30, 66);
                        encryptedStrings[26] = EncodedTextA.decrypt("", (byte) 30, 66);
                        encryptedStrings[27] = AlertText.resolve("", (byte) 30, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = DetailText.unscramble("", (byte) 30, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = FooterText.reveal("", (byte) 30, 68);
                        break;
                }
            }
        } catch (Throwable thrown) {
            // The throws clause of rethrow lets this catch rethrow checked crypto exceptions from
            // a static context without declaring them.
            throw rethrow(thrown);
        }
    }

    // Looked up by name ("a") from bootstrapCallSite; the name must stay.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // On the first request for index, builds a cipher keyed from seed, Base64-decodes
        // encryptedStrings[index], decrypts it, stores the UTF-8 result in decryptedStrings and
        // returns it; later calls return the stored string. Nothing locks the slot, so two threads
        // that miss at once both decrypt and both store the same text. An index outside
        // decryptedStrings throws ArrayIndexOutOfBoundsException.
        String result;
        // Callers pass a seed that is already XORed with any seed mask, so the key depends on both
        // the seed and its mask.
        long key = seed ^ 0xaL ^ 0x405913ce68f5720fL;
        // A null slot means not yet decrypted; a cached string skips all cipher work.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or the key factory becomes an unchecked
                // RuntimeException whose message comes from a helper decoder.
                throw new RuntimeException(StringDecrypterC.resolve("", (byte) 52, 69));
            }
            // Packs the key big-endian. For key 0x0102030405060708, keyBytes[0] is key >>> 56 =
            // 0x01; for i = 3, key << 24 gives 0x0405060708000000, then >>> 56 gives 0x04, so the
            // bytes run 01 to 08. Shifting left first drops the higher bytes, so >>> 56 isolates
            // byte i.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            // The cipher is rebuilt on every cache miss and is not kept between calls.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Text that is not valid Base64 throws IllegalArgumentException, and wrong padding or
            // block size throws the declared crypto exceptions, which stringSiteN passes on
            // unchanged.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
            result = decryptedStrings[index];
            return result;
        }
        result = decryptedStrings[index];
        return result;
    }

    /**
     * Records the outcome of one link step per slot: either a value (a call site or a method
     * handle) or the LinkageError it failed with. A failed link is therefore reported the same way
     * on every later call instead of being retried.
     */
    private static final class CallSiteLinkage {

        /**
         * 29 slots: slot 1 holds the bootstrap handle, and slots 0 and 2 to 28 belong to
         * stringSite0 through stringSite27.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage>(29);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * Stores a new cell only while the slot is still empty, then returns whatever the slot
         * holds. When two threads link at once, both end up using the first stored cell, and the
         * other thread's result is dropped.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }
        /**
         * Rethrows the stored LinkageError on every call, or returns the stored value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * Runs a bootstrap that yields a constant. The handle must take at least two parameters
         * with a Lookup first, or BootstrapMethodError is thrown. The result goes through an
         * identity handle for the class in arguments[2], so a result of another type fails with
         * ClassCastException, which the catch wraps in BootstrapMethodError.
         */
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        /**
         * Runs a call-site bootstrap and checks its result. It must be a CallSite, or
         * ClassCastException is thrown, and its target type must equal arguments[2], the requested
         * method type, or WrongMethodTypeException is thrown. Both become BootstrapMethodError in
         * the catch below, while Errors from the bootstrap pass through unwrapped.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                Object invoke = bootstrap.invokeWithArguments(arguments);
                if (!(invoke instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                } else if (!((java.lang.invoke.CallSite) invoke).getTarget()
                        .type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return invoke;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        /**
         * Turns a reflective failure into a LinkageError. A LinkageError cause is returned as is.
         * Otherwise the error type follows the exception type (IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError), with IncompatibleClassChangeError as the
         * fallback.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(
                        thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }
                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }
                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }
                // The new error's cause is the original cause, or the exception itself when it has
                // none.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }
        /**
         * The same unchecked throw as rethrow; it lets stringSiteN pass on whatever the call-site
         * target throws, including a's checked crypto exceptions, without wrapping.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Finds the static method named "a" with a type parsed from a descriptor string returned by a
     * helper decoder, adapts it to the requested type with asType, and wraps it in a
     * MutableCallSite. The check in CallSiteLinkage.site then passes whenever type is the one
     * given to site.
     */
    private static Object bootstrapCallSite(java.lang.invoke.MethodHandles.Lookup lookup, String name,
            java.lang.invoke.MethodType type) {
        try {
            return new java.lang.invoke.MutableCallSite(lookup.findStatic(DatabaseSourceConfig.class,
                    new String(new byte[]{'a'}, java.nio.charset.StandardCharsets.UTF_8),
                    java.lang.invoke.MethodType.fromMethodDescriptorString(
                            MessageBundleFour.unscramble("", (byte) 51, 67),
                            DatabaseSourceConfig.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // A failed lookup, descriptor parse or asType adaptation becomes a RuntimeException
            // whose message includes the requested name and type.
            throw new RuntimeException(EncodedTextD.decode("", (byte) 51, 65) + name + EncodedTextI
                    .restore("", (byte) 51, 70) + type.toString(), e);
        }
    }

    /**
     * Looks up, once, a static method of this class with bootstrapType, the same shape as
     * bootstrapCallSite, and caches it in slot 1. A lookup failure is converted by failure and
     * cached, so every later string-site link rethrows that same error.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1,
                        java.lang.invoke.MethodHandles.lookup().findStatic(DatabaseSourceConfig.class,
                                "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (java.lang.invoke.MethodHandle) linkage.get();
    }

    /**
     * (Lookup, String, MethodType) returning Object, matching the argument list that each
     * stringSiteN passes to site.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] parameters = {java.lang.invoke.MethodHandles.Lookup.class, String.class,
                java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(Object.class, parameters);
    }

    /**
     * Sets the pattern that every stringSiteN follows: link the call site once per slot, then
     * invoke its target with the table index and the seed. stringSite0 uses slot 0, and
     * stringSiteN for N of 1 or more uses slot N + 1, because slot 1 belongs to bootstrapHandle. A
     * link failure is cached, so later calls rethrow the same error.
     */
    private static String stringSite0(int decoded, long xor) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                // Bootstrap arguments are this class's Lookup, a name and siteType(); site checks
                // the returned target against that type.
                linkage = CallSiteLinkage.keep(0,
                        CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                                "", siteType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int, long)String, which the String cast and the
            // int and long parameters supply; changing either would throw
            // WrongMethodTypeException.
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(decoded, xor);
        } catch (Throwable thrown) {
            // Anything the target throws, including a's checked crypto exceptions, leaves
            // unwrapped through pass.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 2; supplies the first property name in applyDataSourceProperties.
     */
    private static String stringSite1(int decoded, long xor) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2,
                        CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                                "", siteType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(decoded, xor);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 3; supplies the first property value.
     */
    private static String stringSite2(int decoded, long xor) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3,
                        CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                                "", siteType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(decoded, xor);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 4; supplies the second property name.
     */
    private static String stringSite3(int decoded, long xor) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4,
                        CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                                "", siteType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(decoded, xor);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 5; supplies the second property value.
     */
    private static String stringSite4(int decoded, long xor) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5,
                        CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                                "", siteType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(decoded, xor);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 6; supplies the third property name.
     */
    private static String stringSite5(int decoded, long xor) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6,
                        CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                                "", siteType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(decoded, xor);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 7; supplies the third property value.
     */
    private static String stringSite6(int decoded, long xor) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7,
                        CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                                "", siteType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(decoded, xor);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 8; supplies the fourth property name.
     */
    private static String stringSite7(int decoded, long xor) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8,
                        CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                                "", siteType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(decoded, xor);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 9; supplies the fourth property value.
     */
    private static String stringSite8(int decoded, long xor) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(9,
                        CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                                "", siteType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(decoded, xor);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 10; supplies the fifth property name.
     */
    private static String stringSite9(int decoded, long xor) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(10,
                        CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                                "", siteType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(decoded, xor);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 11; supplies the fifth property value.
     */
    private static String stringSite10(int decoded, long xor) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(11,
                        CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                                "", siteType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(decoded, xor);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 12; supplies the sixth property name.
     */
    private static String stringSite11(int decoded, long xor) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(12,
                        CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                                "", siteType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(decoded, xor);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 13; supplies the sixth property value.
     */
    private static String stringSite12(int decoded, long xor) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(13,
                        CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                                "", siteType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(decoded, xor);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 14; supplies the seventh property name.
     */
    private static String stringSite13(int decoded, long xor) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(14,
                        CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                                "", siteType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(decoded, xor);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 15; supplies the seventh property value.
     */
    private static String stringSite14(int decoded, long xor) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(15,
                        CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                                "", siteType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(decoded, xor);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 16; supplies the eighth property name.
     */
    private static String stringSite15(int decoded, long xor) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(16,
                        CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                                "", siteType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(decoded, xor);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 17; supplies the eighth property value.
     */
    private static String stringSite16(int decoded, long xor) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(17,
                        CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                                "", siteType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(decoded, xor);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 18; supplies the ninth property name.
     */
    private static String stringSite17(int decoded, long xor) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(18,
                        CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                                "", siteType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(decoded, xor);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 19; supplies the ninth property value.
     */
    private static String stringSite18(int decoded, long xor) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(19);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(19,
                        CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                                "", siteType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(decoded, xor);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 20; supplies the tenth property name.
     */
    private static String stringSite19(int decoded, long xor) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(20);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(20,
                        CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                                "", siteType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(decoded, xor);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 21; supplies the tenth property value.
     */
    private static String stringSite20(int decoded, long xor) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(21);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(21,
                        CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                                "", siteType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(decoded, xor);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 22; supplies the eleventh property name.
     */
    private static String stringSite21(int decoded, long xor) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(22);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(22,
                        CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                                "", siteType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(decoded, xor);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 23; supplies the eleventh property value.
     */
    private static String stringSite22(int decoded, long xor) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(23);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(23,
                        CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                                "", siteType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(decoded, xor);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 24; supplies the twelfth property name.
     */
    private static String stringSite23(int decoded, long xor) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(24);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(24,
                        CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                                "", siteType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(decoded, xor);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 25; supplies the twelfth property value.
     */
    private static String stringSite24(int decoded, long xor) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(25);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(25,
                        CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                                "", siteType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(decoded, xor);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 26; supplies the URL prefix in getJdbcUrl.
     */
    private static String stringSite25(int decoded, long xor) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(26);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(26,
                        CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                                "", siteType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(decoded, xor);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 27; supplies the URL part placed between host and port.
     */
    private static String stringSite26(int decoded, long xor) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(27);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(27,
                        CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                                "", siteType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(27, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(decoded, xor);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 28; supplies the URL part placed between port and database.
     */
    private static String stringSite27(int decoded, long xor) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(28);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(28,
                        CallSiteLinkage.site(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(),
                                "", siteType()),
                        null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(28, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linkage.get()).getTarget().invokeExact(decoded, xor);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * (int, long)String, the type of each stringSiteN's invokeExact call and the type that
     * bootstrapCallSite adapts method a to.
     */
    private static java.lang.invoke.MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return java.lang.invoke.MethodType.methodType(String.class, parameters);
    }

    // String-table indices and key parts handed to the string call sites.
    static {
        // Many index fields use the rotate-right form x >>> n | x << -n. Java uses only the low
        // five bits of an int shift distance, so 8 >>> 1 | 8 << -1 gives 4 | 0 = 4. The form ~n +
        // 1 equals -n in two's complement, and a trailing & ~0 leaves the value unchanged.
        urlPrefixIndex = 32 >>> 197 | 32 << -197;
        // Seeds are stored bit-reversed and restored with Long.reverse; this seed is further XORed
        // with urlPrefixSeedMask at its call in getJdbcUrl.
        urlPrefixSeed = Long.reverse(-5559700808252296533L);
        urlPrefixSeedMask = Long.reverse(5764607523034234880L);
        afterHostIndex = (1048576 >>> 19 | 1048576 << ~19 + 1) & ~0;
        afterHostSeed = Long.reverse(-5559700808252296533L);
        afterHostSeedMask = Long.reverse(5764607523034234880L);
        afterPortIndex = (-2147483647 >>> 31 | -2147483647 << ~31 + 1) & ~0;
        afterPortSeed = Long.reverse(-2100936294431755605L);
        // Integer.reverse restores an index that is stored with its bits reversed.
        prop1NameIndex = Integer.reverse(536870912);
        // Rotating -1 by any distance gives -1, and Integer.reverse(-1) is -1, so each
        // ...IndexMask is all ones and index & mask equals the index.
        prop1NameIndexMask = -1 >>> 118 | -1 << ~118 + 1;
        prop1NameSeed = Long.reverse(-2100936294431755605L);
        prop1ValueIndex = Integer.reverse(-1610612736);
        prop1ValueIndexMask = (-1 >>> 133 | -1 << -133) & ~0;
        prop1ValueSeed = Long.reverse(-2100936294431755605L);
        prop2NameIndex = 6 >>> 160 | 6 << ~160 + 1;
        prop2NameIndexMask = Integer.reverse(-1);
        prop2NameSeed = Long.reverse(-2100936294431755605L);
        prop2ValueIndex = Integer.reverse(-536870912);
        prop2ValueSeed = Long.reverse(-5559700808252296533L);
        prop2ValueSeedMask = Long.reverse(5764607523034234880L);
        prop3NameIndex = 1 >>> 93 | 1 << ~93 + 1;
        prop3NameIndexMask = Integer.reverse(-1);
        prop3NameSeed = Long.reverse(-2100936294431755605L);
        prop3ValueIndex = Integer.reverse(-1879048192);
        prop3ValueSeed = Long.reverse(-2100936294431755605L);
        prop4NameIndex = Integer.reverse(1342177280);
        prop4NameIndexMask = -1 >>> 83 | -1 << -83;
        prop4NameSeed = Long.reverse(-2100936294431755605L);
        prop4ValueIndex = (5632 >>> 73 | 5632 << -73) & ~0;
        prop4ValueSeed = Long.reverse(-5559700808252296533L);
        prop4ValueSeedMask = Long.reverse(5764607523034234880L);
        prop5NameIndex = 3145728 >>> 242 | 3145728 << -242;
        prop5NameSeed = Long.reverse(-5559700808252296533L);
        prop5NameSeedMask = Long.reverse(5764607523034234880L);
        prop5ValueIndex = (13312 >>> 106 | 13312 << -106) & ~0;
        prop5ValueSeed = Long.reverse(-2100936294431755605L);
        prop6NameIndex = 1879048192 >>> 91 | 1879048192 << -91;
        prop6NameSeed = Long.reverse(-5559700808252296533L);
        prop6NameSeedMask = Long.reverse(5764607523034234880L);
        prop6ValueIndex = (-536870911 >>> 253 | -536870911 << -253) & ~0;
        prop6ValueSeed = Long.reverse(-2100936294431755605L);
        prop7NameIndex = Integer.MIN_VALUE >>> 27 | Integer.MIN_VALUE << ~27 + 1;
        prop7NameSeed = Long.reverse(-5559700808252296533L);
        prop7NameSeedMask = Long.reverse(5764607523034234880L);
        prop7ValueIndex = 139264 >>> 237 | 139264 << ~237 + 1;
        prop7ValueIndexMask = Integer.reverse(-1);
        prop7ValueSeed = Long.reverse(-2100936294431755605L);
        prop8NameIndex = Integer.reverse(1207959552);
        prop8NameIndexMask = (-1 >>> 49 | -1 << ~49 + 1) & ~0;
        prop8NameSeed = Long.reverse(-2100936294431755605L);
        prop8ValueIndex = Integer.reverse(-939524096);
        prop8ValueIndexMask = Integer.reverse(-1);
        prop8ValueSeed = Long.reverse(-2100936294431755605L);
        prop9NameIndex = Integer.reverse(671088640);
        prop9NameIndexMask = -1 >>> 73 | -1 << ~73 + 1;
        prop9NameSeed = Long.reverse(-2100936294431755605L);
        prop9ValueIndex = Integer.reverse(-1476395008);
        prop9ValueSeed = Long.reverse(-5559700808252296533L);
        prop9ValueSeedMask = Long.reverse(5764607523034234880L);
        prop10NameIndex = Integer.reverse(1744830464);
        prop10NameSeed = Long.reverse(-5559700808252296533L);
        prop10NameSeedMask = Long.reverse(5764607523034234880L);
        prop10ValueIndex = (48234496 >>> 213 | 48234496 << ~213 + 1) & ~0;
        prop10ValueSeed = Long.reverse(-5559700808252296533L);
        prop10ValueSeedMask = Long.reverse(5764607523034234880L);
        prop11NameIndex = Integer.reverse(402653184);
        prop11NameSeed = Long.reverse(-5559700808252296533L);
        prop11NameSeedMask = Long.reverse(5764607523034234880L);
        prop11ValueIndex = 104857600 >>> 54 | 104857600 << ~54 + 1;
        prop11ValueSeed = Long.reverse(-5559700808252296533L);
        prop11ValueSeedMask = Long.reverse(5764607523034234880L);
        prop12NameIndex = (416 >>> 36 | 416 << ~36 + 1) & ~0;
        prop12NameSeed = Long.reverse(-2100936294431755605L);
        prop12ValueIndex = (1610612739 >>> 253 | 1610612739 << -253) & ~0;
        prop12ValueSeed = Long.reverse(-5559700808252296533L);
        prop12ValueSeedMask = Long.reverse(5764607523034234880L);
        // Both counts use the same rotate form and must be set before the arrays below are
        // allocated.
        decryptedStringCount = 28672 >>> 10 | 28672 << ~10 + 1;
        encryptedStringCount = (56 >>> 1 | 56 << ~1 + 1) & ~0;
        // The arrays are allocated before initCipherTable, which writes into encryptedStrings and
        // would throw NullPointerException on a null array.
        decryptedStrings = new String[decryptedStringCount];
        encryptedStrings = new String[encryptedStringCount];
        // Runs last, so every index, seed and array above is already in place; a failure here
        // leaves the class unusable.
        initCipherTable();
    }
}
