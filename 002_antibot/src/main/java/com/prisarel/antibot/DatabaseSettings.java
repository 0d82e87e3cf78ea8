/*
 * Builds the Hikari connection-pool settings for the plugin's database. The factory methods choose
 * a ConfigFactories mode and pass the plugin, BotConfig and optional HikariConfig modifier to
 * AbstractDatabase, and configurePool then sets the driver class, JDBC URL and credentials. The
 * driver name and the three URL prefixes are not literals: the static initializer fills the
 * encoded table, and a(int, long) decrypts each entry on first use and keeps it in cache. Each
 * resolveStringN method links its own call site through bootstrap once, stores it in a LinkageCell
 * slot, and then invokes it with a table index and a key seed.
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

public class DatabaseSettings extends AbstractDatabase {

    /**
     * Key seed for the host prefix, used unchanged by resolveSetting.
     */
    private static long hostPrefixKey;
    /**
     * XORed with portPrefixKey in resolveSetting, and the result is the seed handed to a(int,
     * long).
     */
    private static long portPrefixMask;
    /**
     * Index of the driver class name in encoded and cache.
     */
    private static int driverIndex = 0;
    private static int hostPrefixIndex;
    private static long driverKey = Long.reverse(8933070204796183135L);
    /**
     * Decrypted strings by index; a null entry means that index has not been decrypted yet.
     */
    private static String[] cache;
    private static long portPrefixKey;
    /**
     * Base64 ciphertexts for indexes 0 to 3, written by initStrings.
     */
    private static String[] encoded;
    private static long driverKeyMask = Long.reverse(2594073385365405696L);
    private static int namePrefixIndex;
    private static long namePrefixKey;
    /**
     * Set to -1, so hostPrefixIndex & indexMask leaves the index unchanged, for example 1 & -1 =
     * 1.
     */
    private static int indexMask;
    private static long initKeySeed;
    private static int cacheSize;
    private static int encodedSize;
    private static int portPrefixIndex;

    static {
        hostPrefixIndex = 1;
        indexMask = -1;
        hostPrefixKey = Long.reverse(6915457571734200927L);
        portPrefixIndex = 2;
        portPrefixKey = Long.reverse(8933070204796183135L);
        portPrefixMask = Long.reverse(2594073385365405696L);
        namePrefixIndex = 3;
        namePrefixKey = Long.reverse(6915457571734200927L);
        cacheSize = 4;
        encodedSize = 4;
        // Both arrays must exist before initStrings runs, because it writes into encoded; moving
        // this call above these lines would throw NullPointerException.
        cache = new String[cacheSize];
        encoded = new String[encodedSize];
        initStrings();
    }

    public static DatabaseSettings createPlain(PluginFacade<?> plugin, BotConfig botConfig) {
        // Plain mode with no HikariConfig modifier.
        return new DatabaseSettings(plugin, botConfig, null, ConfigFactories.PLAIN);
    }

    // Links each string call site to the static decryption method a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found method to the requested site type, so the invokeExact calls
            // in resolveStringN match it exactly.
            return new MutableCallSite(lookup.findStatic(DatabaseSettings.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorStringDecoder.decodeName("", (byte)68, 70), DatabaseSettings.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            // The failure message carries the requested name and type, with the original exception
            // as cause.
            throw new RuntimeException(BootstrapMessageDecoder.decodeString("", (byte)68, 66) + name + CipherStringDecoder.decodeString("", (byte)68, 66) + type.toString(), ex);
        }
    }

    @Override
    protected String resolveSetting(BotConfig botConfig) {
        // The URL is prefix, host, prefix, port, prefix, name, in that order; each prefix comes
        // from its own table index (1, 2, 3) with its own key seed.
        return resolveString0(hostPrefixIndex & indexMask, hostPrefixKey) + botConfig.getHost() + resolveString1(portPrefixIndex, portPrefixKey ^ portPrefixMask) + botConfig.getPort() + resolveString2(namePrefixIndex, namePrefixKey) + botConfig.getName();
    }

    private static void initStrings() {
        try {
            initKeySeed = -412922237664550946L;
            // Derives the DES key material by XORing the seed with a fixed constant.
            long cipherKey = initKeySeed ^ 0xb30fa4fb3a0bd872L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            // Packs the long big-endian into 8 bytes; shifting left by i*8 and then right by 56
            // isolates byte i, so 0x0102030405060708 becomes 01 02 … 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(cipherKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)((cipherKey << i * 8) >>> 56);
            }
            // Decryption uses an all-zero 8-byte IV.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int caseCode = 1;
            for (int i = 0; i < caseCode; i++) {
                switch (i) {
                    case 0: {
                        // Fills all four table entries that a(int, long) later decodes.
                        encoded[0] = ByteStringDecoder.decodeText("", (byte)66, 67);
                        encoded[1] = LiteralDecoder.decodeEntry("", (byte)66, 69);
                        encoded[2] = ConstantDecoder.decodeName("", (byte)66, 70);
                        encoded[3] = LiteralDecoder.decodeString("", (byte)66, 66);
                        break;
                    }
                    case 1: {
                        encoded[0] = ResourceStringDecoder.decode("", (byte)66, 65);
                        encoded[1] = Base64TextDecoder.decodeText("", (byte)66, 67);
                        encoded[2] = DescriptorDecoder.decodeEntry("", (byte)66, 69);
                        encoded[3] = TableStringDecoder.decodeValue("", (byte)66, 68);
                        break;
                    }
                    case 2: {
                        encoded[0] = ArrayStringDecoder.decodeValue("", (byte)66, 68);
                        break;
                    }
                    case 4: {
                        encoded[0] = KeyStringDecoder.decode("", (byte)66, 65);
                        break;
                    }
                }
            }
        } catch (Throwable messageThrowable) {
            // Rethrows the original throwable unchanged, including checked exceptions, without
            // wrapping it.
            throw rethrow(messageThrowable);
        }
    }

    // Decrypts and caches the encoded string at the given index; looked up by name from bootstrap.
    private static String a(int messageIndex, long keySeed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed passed in is XORed with 0x24 and then the same constant used in initStrings, so
        // a caller's seed has to undo both to produce the right key.
        long decryptedKey = keySeed ^ 0x24L ^ 0xb30fa4fb3a0bd872L;
        // Decrypts at most once per index while the entry stays non-null; later calls return the
        // cached string.
        if (cache[messageIndex] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // A failure to obtain the cipher or key factory becomes an unchecked exception
                // without the original cause.
                throw new RuntimeException(FailureMessageDecoder.decodeName("", (byte)92, 70));
            }
            // Same big-endian packing as initStrings, applied to the key derived here.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(decryptedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)((decryptedKey << i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the entry, decrypts it with DES using a zero IV, and reads the
            // plaintext as UTF-8.
            cache[messageIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[messageIndex])), StandardCharsets.UTF_8);
        }
        return cache[messageIndex];
    }

    @Override
    protected String getDriverClassName() {
        // Table index 0, with a seed formed by XORing the key and mask.
        return resolveString3(driverIndex, driverKey ^ driverKeyMask);
    }

    public static DatabaseSettings create(PluginFacade<?> plugin, BotConfig botConfig) {
        // Uses consumer mode with no modifier.
        return create(plugin, botConfig, null);
    }

    public static DatabaseSettings create(PluginFacade<?> plugin, BotConfig botConfig, Consumer<HikariConfig> modifyHikariConfig) {
        // The modifier may be null; AbstractDatabase receives it together with the consumer
        // factory mode.
        return new DatabaseSettings(plugin, botConfig, modifyHikariConfig, ConfigFactories.CONSUMER);
    }

    @Override
    protected void configurePool(HikariConfig config, BotConfig botConfig) {
        // Each value is resolved afresh, but the decrypted prefixes come from cache after their
        // first use.
        config.setDriverClassName(this.getDriverClassName());
        config.setJdbcUrl(this.resolveSetting(botConfig));
        config.setUsername(botConfig.getUsername());
        config.setPassword(botConfig.getPassword());
    }

    private DatabaseSettings(PluginFacade<?> plugin, BotConfig botConfig, Consumer<HikariConfig> modifyHikariConfig, ConfigFactories configFactories) {
        // Always passes ConfigSource.DEFAULT, whatever the factory.
        super(ConfigSource.DEFAULT, plugin, botConfig, modifyHikariConfig, configFactories);
    }

    /**
     * T is inferred as an unchecked type at the call site, so checked throwables escape without a
     * throws clause; the RuntimeException return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable targetThrowable) throws T {
        throw (T) targetThrowable;
    }

    private static String resolveString0(int a, long b) {
        // Call-site slots are 0, 2, 3 and 4; slot 1 holds the shared bootstrap handle.
        LinkageCell slot = LinkageCell.cells.get(0);
        if (slot == null) {
            try {
                // A LinkageError is stored in the slot, so later calls rethrow the same error
                // instead of retrying the link.
                slot = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                slot = LinkageCell.keep(0, null, ex);
            }
        }
        try {
            // invokeExact needs the target to be exactly (int, long) to String, which site() has
            // already checked.
            return (String)((CallSite)slot.get()).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            // Passes any throwable from the target on unchanged.
            throw LinkageCell.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        LinkageCell slot = LinkageCell.cells.get(1);
        if (slot == null) {
            try {
                // If the lookup fails, the reflective exception is turned into the matching
                // LinkageError and cached like a link failure.
                slot = LinkageCell.keep(1, MethodHandles.lookup().findStatic(DatabaseSettings.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                slot = LinkageCell.keep(1, null, LinkageCell.failure(ex));
            } catch (LinkageError ex) {
                slot = LinkageCell.keep(1, null, ex);
            }
        }
        // Throws the cached error if linking failed.
        return (MethodHandle)slot.get();
    }

    private static MethodType bootstrapType() {
        // (Lookup, String, MethodType) returning Object, the signature bootstrap has.
        Class<?>[] parameters = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        // (int, long) returning String, the signature shared by the four resolveStringN methods
        // and a(int, long).
        Class<?>[] parameters = new Class[] {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String resolveString1(int a, long b) {
        LinkageCell slot = LinkageCell.cells.get(2);
        if (slot == null) {
            try {
                slot = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                slot = LinkageCell.keep(2, null, ex);
            }
        }
        try {
            return (String)((CallSite)slot.get()).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String resolveString2(int a, long b) {
        LinkageCell slot = LinkageCell.cells.get(3);
        if (slot == null) {
            try {
                slot = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                slot = LinkageCell.keep(3, null, ex);
            }
        }
        try {
            return (String)((CallSite)slot.get()).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    private static String resolveString3(int a, long b) {
        LinkageCell slot = LinkageCell.cells.get(4);
        if (slot == null) {
            try {
                slot = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError ex) {
                slot = LinkageCell.keep(4, null, ex);
            }
        }
        try {
            return (String)((CallSite)slot.get()).getTarget().invokeExact(a, b);
        } catch (Throwable throwable) {
            throw LinkageCell.pass(throwable);
        }
    }

    /**
     * Remembers the outcome of one linking step, either a value or the LinkageError it raised, for
     * the lifetime of the class.
     */
    private static final class LinkageCell {
        /**
         * Five slots: four call sites and the bootstrap handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<LinkageCell>(5);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int slot, Object value, LinkageError error) {
            // Only the first cell stored in a slot is kept; a thread that loses the race gets the
            // winner's cell back, so every caller sees the same site or error.
            cells.compareAndSet(slot, null, new LinkageCell(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (this.error != null) {
                // A stored error is rethrown on every access.
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                // The bootstrap result must be a CallSite whose target type equals the requested
                // type, args[2].
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through as they are; any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A LinkageError cause is returned directly; otherwise the exception type picks the
            // error: IllegalAccessException becomes IllegalAccessError, NoSuchMethodException
            // becomes NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and
            // anything else becomes IncompatibleClassChangeError.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }
            LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(error.getMessage());
            }
            // The cause is the exception's own cause if it has one, otherwise the exception
            // itself.
            linkage.initCause(error.getCause() == null ? error : error.getCause());
            return linkage;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            // Same unchecked rethrow as rethrow, used when invoking linked sites.
            throw (T) error;
        }
    }
}
