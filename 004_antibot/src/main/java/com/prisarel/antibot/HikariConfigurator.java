/*
 * Builds the pooled data source for the ConnectionDialect.dialect dialect: the factories choose a
 * ConfigFactory and an optional config modifier, and configure writes the driver class, JDBC URL,
 * username and password into the HikariConfig. The driver class and the fixed URL fragments are
 * not literals; each comes from one of four accessors that lazily link a CallSite through
 * bootstrap, cache it in a shared CallSiteLinkage slot, and invoke it with an index and a long
 * mask. The linked method decrypts a Base64, DES-encrypted entry of encryptedStrings and caches it
 * in decryptedStrings. The static initializer must finish first, since it sizes both arrays and
 * fills the encrypted entries through initStrings.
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

/**
 * {@link AbstractPoolDataSource} used for the {@link ConnectionDialect#dialect} dialect.
 */
public class HikariConfigurator extends AbstractPoolDataSource {

    /**
     * Private, so instances come only from the static factories, and the dialect passed to super
     * is always ConnectionDialect.dialect.
     */
    private HikariConfigurator(
            BotPlugin<?> plugin,
            ServerSpec specs,
            Consumer<HikariConfig> hikariConfigModifier,
            ConfigFactory factory
    ) {
        super(
                ConnectionDialect.dialect,
                plugin,
                specs,
                hikariConfigModifier,
                factory
        );
    }

    /**
     * Passes the caller's modifier through unchanged and always uses ConfigFactory.primary.
     */
    public static HikariConfigurator createSimple(BotPlugin<?> plugin, ServerSpec specs, Consumer<HikariConfig> hikariConfigModifier) {
        return new HikariConfigurator(
                plugin,
                specs,
                hikariConfigModifier,
                ConfigFactory.primary
        );
    }

    /**
     * Same as createSimple with a null modifier.
     */
    public static HikariConfigurator create(BotPlugin<?> plugin, ServerSpec specs) {
        return createSimple(plugin, specs, null);
    }

    /**
     * Differs from create only in using ConfigFactory.secondary instead of ConfigFactory.primary.
     */
    public static HikariConfigurator createDefault(BotPlugin<?> plugin, ServerSpec specs) {
        return new HikariConfigurator(
                plugin,
                specs,
                null,
                ConfigFactory.secondary
        );
    }

    @Override
    protected void configure(HikariConfig config, ServerSpec specs) {
        // setup config
        config.setDriverClassName(getDriverClassName());
        config.setJdbcUrl(getJdbcUrl(specs));
        // The ServerSpec path becomes the username and its label the password; swapping these two
        // lines swaps the credentials.
        config.setUsername(specs.getPath());
        config.setPassword(specs.getLabel());
    }

    // Bootstrap for the string call sites; links them to the decryptor looked up by name.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle t = lookup.findStatic(HikariConfigurator.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(LiteralPool.decodeText("", (byte) 43, 66), HikariConfigurator.class.getClassLoader()));
            // asType adapts the found handle to the type the call site asked for, which the
            // accessors give as siteType, (int, long) returning String; an incompatible handle
            // throws here and is wrapped below.
            return new MutableCallSite(t.asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message carries
            // the site name and requested type.
            throw new RuntimeException(MessageStore.decode("", (byte) 43, 65) + name + StringVault.decodeEntry("", (byte) 43, 70) + type.toString(), e);
        }
    }

    private static void initStrings() {
        try {
            // decryptSeed is assigned here, not in its declaration, so its value exists only once
            // the static block has called this method.
            decryptSeed = -7191558878753288992L;
            long key = decryptSeed;
            Cipher cipher;
            SecretKeyFactory keyFactory;
            key ^= 0xBFFE9F7A820C2F21L;
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The key is split big-endian: byte 0 is the top 8 bits, and for byte i the left shift
            // by i*8 drops the higher bytes before the unsigned shift by 56 keeps the next one, so
            // 0x0102030405060708 gives {1,2,3,4,5,6,7,8}.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // The 8-byte all-zero IV matches the DES block size and is the same IV that a uses.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int i = 0, limit = 1; i < limit; i++) {
                switch (i) {
                    case 0: {
                        // Each slot number here is the keyId that a later decrypts and caches
                        // under the same index in decryptedStrings.
                        encryptedStrings[0] = StringVault.decodeText("", (byte) 58, 66);
                        encryptedStrings[1] = PhraseTable.decodeEntry("", (byte) 58, 70);
                        encryptedStrings[2] = SymbolStore.decodeSymbol("", (byte) 58, 69);
                        encryptedStrings[3] = LiteralPool.decodeText("", (byte) 58, 66);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = MessageStore.decode("", (byte) 58, 65);
                        encryptedStrings[1] = LabelTable.decode("", (byte) 58, 65);
                        encryptedStrings[2] = TokenTable.decodeToken("", (byte) 58, 68);
                        encryptedStrings[3] = LiteralPool.decode("", (byte) 58, 65);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = ValueStore.decodeText("", (byte) 58, 66);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = EntryTable.decodeEntry("", (byte) 58, 70);
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // A failure leaves the static initializer unwrapped by this method; the JVM then
            // reports any non-Error as ExceptionInInitializerError and the class cannot be used.
            throw rethrow(thrown);
        }
    }

    /**
     * The cast to the erased type T is unchecked, so any Throwable, checked or not, is thrown as
     * is; the RuntimeException return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Decrypts and caches the string at the given index; found by name from the bootstrap.
    private static String a(int keyId, long initCtx) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key is initCtx XORed with two constants; callers pass the mask, for example
        // driverSalt ^ driverSeed, so index and mask must belong together or decryption fails with
        // a padding error or returns the wrong text.
        long key = initCtx;
        key ^= 0x17L;
        key ^= 0xBFFE9F7A820C2F21L;
        // Decryption runs once per index; later calls return the cached string. Concurrent first
        // calls may each decrypt, but DES is deterministic, so they store equal values.
        if (decryptedStrings[keyId] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is reported without the original
                // exception as cause.
                throw new RuntimeException(TextCodec.decodeMessage("", (byte) 117, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decode, then DES-decrypt, then read as UTF-8; an index beyond either array
            // throws ArrayIndexOutOfBoundsException.
            decryptedStrings[keyId] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[keyId])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[keyId];
    }

    /**
     * Holds one linking outcome per slot, either a value or the LinkageError raised while
     * producing it. Slots 0, 2, 3 and 4 hold the call sites of the four decrypt accessors and slot
     * 1 the shared bootstrap handle, hence the array of five.
     */
    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells =
                new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty slot, and the slot is reread afterwards, so
         * threads racing to link all get the first stored outcome, whether success or failure.
         */
        static CallSiteLinkage keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new CallSiteLinkage(value, error));
            return cells.get(id);
        }

        /**
         * A stored failure is rethrown on every later call, so a slot that failed to link is never
         * retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are the lookup, name and requested MethodType, so args[2] is the type the returned
         * site's target must equal. Errors pass through unchanged and any other failure becomes
         * BootstrapMethodError, as the JVM does for invokedynamic bootstrap results.
         */
        static Object site(MethodHandle factory, Object... args) {
            try {
                Object result = factory.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle factory, Object... args) {
            try {
                if (factory.type().parameterCount() < 2
                        || factory.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(factory.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflection failure to the matching LinkageError. A cause that is already a
         * LinkageError is returned as is; otherwise the later checks override the
         * IncompatibleClassChangeError fallback, so NoSuchMethodException becomes
         * NoSuchMethodError, with the exception itself as cause when it has none.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }

            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, used so invokeExact's Throwable leaves the accessors
         * unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable exception) throws T {
            throw (T) exception;
        }
    }

    @Override
    protected String getDriverClassName() {
        // driverSalt and driverSeed come from the same expressions as urlSalt and urlSeed, so this
        // mask equals the URL-prefix mask and the two lookups differ only in their index.
        return decryptDriverClass(driverKey, driverSalt ^ driverSeed);
    }

    @Override
    protected String getJdbcUrl(ServerSpec specs) {
        // The URL alternates decrypted fragments with the host, port and token from specs; the
        // last index is suffixKey masked with suffixMaskBits.
        return decryptUrlPrefix(urlKey, urlSalt ^ urlSeed)
                + specs.getHost()
                + decryptHostPortSeparator(prefixKey, prefixSeed)
                + specs.getPort()
                + decryptPathPrefix(suffixKey & suffixMaskBits, suffixSeed)
                + specs.getToken();
    }

    /**
     * Links slot 0 on first use and reuses it afterwards. invokeExact needs the call's symbolic
     * type to be exactly (int, long) returning String, which the int and long arguments and the
     * String cast supply; any other shape throws WrongMethodTypeException.
     */
    private static String decryptDriverClass(int constantIndex, long mask) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                Object fresh = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                linked = CallSiteLinkage.keep(0, fresh, null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(constantIndex, mask);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * One handle serves all four sites, cached in slot 1; a reflective failure is converted by
     * failure and then replayed on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle fresh = MethodHandles.lookup().findStatic(
                        HikariConfigurator.class,
                        "",
                        bootstrapType()
                );
                linked = CallSiteLinkage.keep(1, fresh, null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the bootstrap signature: lookup, site name and requested type, returning Object.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType siteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Same linking pattern as decryptDriverClass, on slot 2.
     */
    private static String decryptUrlPrefix(int constantIndex, long mask) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                Object fresh = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                linked = CallSiteLinkage.keep(2, fresh, null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(constantIndex, mask);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same linking pattern, on slot 3.
     */
    private static String decryptHostPortSeparator(int constantIndex, long mask) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                Object fresh = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                linked = CallSiteLinkage.keep(3, fresh, null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(constantIndex, mask);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same linking pattern, on slot 4.
     */
    private static String decryptPathPrefix(int constantIndex, long mask) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                Object fresh = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType());
                linked = CallSiteLinkage.keep(4, fresh, null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(constantIndex, mask);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Field initializers and the static block run in source order, so driverKey and driverSalt are
     * set before the block below, and every key, salt and seed is set before initStrings runs.
     */
    private static int driverKey = (0 >>> 184 | 0 << -184) & ~0;
    private static int prefixKey;
    private static int decryptedCount;
    private static int suffixMaskBits;
    private static int encryptedCount;
    private static long driverSeed;
    private static long prefixSeed;
    private static long decryptSeed;
    private static long suffixSeed;
    private static long driverSalt = Long.reverse(518293592306764857L);
    private static long urlSeed;
    private static int urlKey;
    private static long urlSalt;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static int suffixKey;

    static {
        driverSeed = Long.reverse(-1729382256910270464L);
        urlKey = (1024 >>> 74 | 1024 << -74) & ~0;
        urlSalt = Long.reverse(518293592306764857L);
        urlSeed = Long.reverse(-1729382256910270464L);
        prefixKey = (2097152 >>> 244 | 2097152 << -244) & ~0;
        // prefixSeed and suffixSeed come from the same expression, so both fragments after the
        // host use the same mask.
        prefixSeed = Long.reverse(-1211088664603505607L);
        suffixKey = Integer.reverse(-1073741824);
        suffixMaskBits = Integer.reverse(-1);
        suffixSeed = Long.reverse(-1211088664603505607L);
        decryptedCount = (33554432 >>> 23 | 33554432 << ~23 + 1) & ~0;
        encryptedCount = 4096 >>> 10 | 4096 << -10;
        // Both arrays are allocated before initStrings fills encryptedStrings; their sizes must
        // cover every index that initStrings writes and that the getters pass.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }
}
