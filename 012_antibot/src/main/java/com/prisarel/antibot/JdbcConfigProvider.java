/*
 * Supplies the JDBC settings for a pool built on AbstractConnectionPool: a driver class name, a
 * URL assembled from a ServerAddress, and a username and password. The driver name and the URL
 * fragments are kept as Base64 ciphertext in a static table that the class initializer fills. They
 * are decrypted on demand, one index at a time, through method-handle call sites that are linked
 * on first use and cached in Linkage cells. The static block must finish before any getter runs,
 * because it sets the index and key fields and fills the tables those getters read. After the
 * first successful decryption of an index, later calls return the cached plaintext.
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

public class JdbcConfigProvider extends AbstractConnectionPool {
    /**
     * The int and long fields below are the index and key arguments for the decrypt helpers. The
     * getters combine some of them with XOR or AND, so they only work in the pairs the static
     * block sets up.
     */
    private static int decimalOffset = Integer.reverse(0);
    private static long historyCode;
    private static int separatorChar;
    private static long wrapWidth;
    private static int visibleCharacter;
    private static int statusMask;
    /**
     * Plaintext cache indexed like cleanUpState; a null entry means that index has not been
     * decrypted yet.
     */
    private static String[] clearMessage;
    private static long disconnectMessage;
    private static int statusTip;
    /**
     * Base64 ciphertexts that a() decodes and decrypts by index.
     */
    private static String[] cleanUpState;
    private static int extraBottomLines;
    private static int lastRequest;
    /**
     * Seed written in initEncryptedStrings and XORed with a constant to form the key bytes there.
     */
    private static long statusWidth;
    private static long callback;
    private static long majorNumber;
    private static long voiceStatus;

    static {
        // Order matters: lastRequest and extraBottomLines must be set before the arrays are sized
        // from them, and initEncryptedStrings must run last because it writes into cleanUpState.
        historyCode = Long.reverse(-4660447940547080459L);
        separatorChar = Integer.reverse(Integer.MIN_VALUE);
        wrapWidth = Long.reverse(6292306353217965813L);
        callback = Long.reverse(-1729382256910270464L);
        visibleCharacter = Integer.reverse(1073741824);
        voiceStatus = Long.reverse(6292306353217965813L);
        disconnectMessage = Long.reverse(-1729382256910270464L);
        // x >>> k | x << -k rotates x right by k bits. Java masks int shift distances to their low
        // five bits, so 121 acts as a rotation by 25.
        statusTip = 100663296 >>> 121 | 100663296 << -121;
        statusMask = Integer.reverse(-1);
        majorNumber = Long.reverse(-4660447940547080459L);
        lastRequest = Integer.reverse(536870912);
        // ~116 + 1 is -116, so this is the same rotate-right form as statusTip.
        extraBottomLines = 4194304 >>> 116 | 4194304 << ~116 + 1;
        clearMessage = new String[lastRequest];
        cleanUpState = new String[extraBottomLines];
        initEncryptedStrings();
    }

    /**
     * The first super argument is always ConnectionPool2.DEFAULT; the public factories choose only
     * the HikariConfig modifier and the PoolMode.
     */
    private JdbcConfigProvider(final PluginContext<?> pluginContext, final ServerAddress serverAddress, final Consumer<HikariConfig> hikariConfigModifier, final PoolMode poolMode) {
        super(ConnectionPool2.DEFAULT, pluginContext, serverAddress, hikariConfigModifier, poolMode);
    }

    /**
     * Passes a null modifier and delegates to the overload below, so the result uses
     * PoolMode.CONFIGURABLE.
     */
    public static JdbcConfigProvider create(final PluginContext<?> pluginContext, final ServerAddress serverAddress) {
        return create(pluginContext, serverAddress, (Consumer<HikariConfig>)null);
    }

    /**
     * Hands the caller's modifier through unchanged and always selects PoolMode.CONFIGURABLE.
     */
    public static JdbcConfigProvider create(final PluginContext<?> pluginContext, final ServerAddress serverAddress, final Consumer<HikariConfig> hikariConfigModifier) {
        return new JdbcConfigProvider(pluginContext, serverAddress, hikariConfigModifier, PoolMode.CONFIGURABLE);
    }

    /**
     * Unlike create, never takes a modifier and selects PoolMode.DEFAULT.
     */
    public static JdbcConfigProvider createDefault(final PluginContext<?> pluginContext, final ServerAddress serverAddress) {
        return new JdbcConfigProvider(pluginContext, serverAddress, (Consumer<HikariConfig>)null, PoolMode.DEFAULT);
    }

    @Override
    protected String getDriverClassName() {
        // Decrypted through call-site cell 4; after the first call the plaintext comes from the
        // clearMessage cache.
        return decryptDriverClassName(JdbcConfigProvider.decimalOffset, JdbcConfigProvider.historyCode);
    }

    @Override
    protected String getJdbcUrl(final ServerAddress serverAddress) {
        // Concatenates in a fixed order: fragment one, host, fragment two, port, fragment three,
        // then getName(). The first two keys are XORs of two fields and the third index is
        // statusTip & statusMask, so changing any of these fields changes which entry or key is
        // used.
        return decryptUrlFirstPart(JdbcConfigProvider.separatorChar, JdbcConfigProvider.wrapWidth ^ JdbcConfigProvider.callback) + serverAddress.getHost() + decryptUrlSecondPart(JdbcConfigProvider.visibleCharacter, JdbcConfigProvider.voiceStatus ^ JdbcConfigProvider.disconnectMessage) + serverAddress.getPort() + decryptUrlThirdPart(JdbcConfigProvider.statusTip & JdbcConfigProvider.statusMask, JdbcConfigProvider.majorNumber) + serverAddress.getName();
    }

    @Override
    protected void configureHikari(final HikariConfig hikariConfig, final ServerAddress serverAddress) {
        // The username is taken from getToken() and the password from getPath(); the driver name
        // and URL come from the decrypting getters above.
        hikariConfig.setDriverClassName(this.getDriverClassName());
        hikariConfig.setJdbcUrl(this.getJdbcUrl(serverAddress));
        hikariConfig.setUsername(serverAddress.getToken());
        hikariConfig.setPassword(serverAddress.getPath());
    }

    private static void initEncryptedStrings() {
        try {
            JdbcConfigProvider.statusWidth = -5804648909040825622L;
            // The same constant is XORed into the key in a(), so both places derive key bytes the
            // same way.
            final long n = JdbcConfigProvider.statusWidth ^ 0x5f1088dfc9aa7e8fL;
            // A failure to find the cipher or the key factory is caught below and rethrown
            // unwrapped.
            final Cipher instance = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            final SecretKeyFactory instance2 = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            final byte[] array = new byte[8];
            // Unpacks the long big-endian into eight key bytes: shifting left by i*8 and then
            // right by 56 isolates byte i. For n = 0x0102030405060708L the array becomes 01 02 03
            // 04 05 06 07 08.
            array[0] = (byte)(n >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte)(n << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            // With count fixed at 1 the loop runs once with j = 0, so the case 0 branch fills
            // cleanUpState entries 0 to 3.
            final int count = 1;
            for (int j = 0; j < count; ++j) {
                switch (j) {
                    case 0: {
                        JdbcConfigProvider.cleanUpState[0] = StringTableCipher.decode("", (byte)71, 67);
                        JdbcConfigProvider.cleanUpState[1] = StringCipherG.decode("", (byte)71, 68);
                        JdbcConfigProvider.cleanUpState[2] = StringCipherL.decode("", (byte)71, 69);
                        JdbcConfigProvider.cleanUpState[3] = StringDecoderI.decodeText("", (byte)71, 65);
                        continue;
                    }
                    case 1: {
                        JdbcConfigProvider.cleanUpState[0] = MethodDescriptorDecoder.decode("", (byte)71, 68);
                        JdbcConfigProvider.cleanUpState[1] = StringDecoderI.decode("", (byte)71, 66);
                        JdbcConfigProvider.cleanUpState[2] = MessageDecoder.decode("", (byte)71, 65);
                        JdbcConfigProvider.cleanUpState[3] = StringCipherC2.decode("", (byte)71, 70);
                        continue;
                    }
                    case 2: {
                        JdbcConfigProvider.cleanUpState[0] = ChatTextDecoder.decode("", (byte)71, 70);
                        continue;
                    }
                    case 4: {
                        JdbcConfigProvider.cleanUpState[0] = StringDecryptorD.decode("", (byte)71, 70);
                        continue;
                    }
                }
            }
        }
        catch (final Throwable thrown) {
            // Rethrows the original Throwable without wrapping, even a checked one. Because this
            // runs in the static initializer, the JVM reports a non-Error exception as
            // ExceptionInInitializerError.
            throw sneakyThrow(thrown);
        }
    }

    // Decrypts the string at the given index once and caches it; the name is looked up by the call site bootstrap.
    private static String a(final int n, final long n2) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is not the key itself; it is XORed with 0x17 and the initializer's
        // constant first.
        final long n3 = n2 ^ 0x17L ^ 0x5f1088dfc9aa7e8fL;
        // Not synchronized: two threads that both see null may decrypt the same index and store
        // equal strings, which is harmless.
        if (JdbcConfigProvider.clearMessage[n] == null) {
            Cipher instance;
            SecretKeyFactory instance2;
            try {
                instance = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                instance2 = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (final Exception ex) {
                // Converts a checked lookup failure into an unchecked one with a decoded message.
                throw new RuntimeException(ErrorMessageDecoder.decodeCipherError("", (byte)5, 69));
            }
            final byte[] array = new byte[8];
            array[0] = (byte)(n3 >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte)(n3 << i * 8 >>> 56);
            }
            instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            // Precondition: n is within both arrays and cleanUpState[n] is non-null. Otherwise
            // indexing or Base64 decoding throws before the cache is written, and a later call
            // retries.
            JdbcConfigProvider.clearMessage[n] = new String(instance.doFinal(Base64.getDecoder().decode(JdbcConfigProvider.cleanUpState[n])), StandardCharsets.UTF_8);
        }
        return JdbcConfigProvider.clearMessage[n];
    }

    // Links a string call site to the static decrypting method "a".
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            // asType adapts the found handle to the type the caller requested. The name argument
            // is used only in the failure message below.
            return new MutableCallSite(lookup.findStatic(JdbcConfigProvider.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorCipher.decode("", (byte)111, 65),
                            JdbcConfigProvider.class.getClassLoader())).asType(type));
        }
        catch (final Exception ex) {
            throw new RuntimeException(ErrorMessageDecoder.decodeLinkError("", (byte)111, 68) + name
                    + LinkMessageDecoder.decode("", (byte)111, 67) + type.toString(), ex);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast to T is erased, so any Throwable, checked or not, propagates without being
        // declared or wrapped.
        throw (T) thrown;
    }

    private static String decryptUrlFirstPart(final int index, final long key) {
        // Cell layout: 0, 2 and 3 hold the URL fragment call sites, 1 holds the bootstrap handle,
        // and 4 holds the driver-name call site.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Site() calls the bootstrap with (lookup, name, type). A LinkageError is stored
                // in the cell, so later calls rethrow the same error instead of relinking.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (final LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int, long)String. The primitive arguments and the
            // String cast match decryptType(), and any mismatch throws WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (final Throwable thrown) {
            // Rethrows whatever the target threw without wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cached once in cell 1 and shared by every call-site helper.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(JdbcConfigProvider.class, "", bootstrapType()),
                        null);
            }
            catch (final ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError, so they
                // can be stored and rethrown like linkage errors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (final LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // Rethrows the stored error if linking failed, so every later call fails the same way.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Must match bootstrap's signature (Lookup, String, MethodType)Object, or findStatic
        // cannot find it.
        final Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        // Must match a()'s (int, long)String shape, since the bootstrap adapts a() to this type.
        final Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptUrlSecondPart(final int index, final long key) {
        // Same pattern as decryptUrlFirstPart, using cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (final LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptUrlThirdPart(final int index, final long key) {
        // Same pattern, using cell 3.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (final LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptDriverClassName(final int index, final long key) {
        // Same pattern, using cell 4.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (final LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        }
        catch (final Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, each stored once together with any linkage failure.
    private static final class Linkage {
        /**
         * One slot per linked item. A slot is written at most once and never cleared, so a success
         * or a failure is permanent for the class's lifetime.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(final int cell, final Object value, final LinkageError error) {
            // compareAndSet only installs into an empty slot. Reading the slot back makes every
            // racing thread use the first stored Linkage, even a thread whose own value lost the
            // race.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored failure wins over any value and is thrown on every get.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType, because callers pass (lookup, name,
                // type); the new site's target must have exactly that type.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (final Error error) {
                // Errors such as the ClassCastException... only Errors pass through unchanged
                // here; every other Throwable, including the ClassCastException and
                // WrongMethodTypeException above, is wrapped in BootstrapMethodError.
                throw error;
            }
            catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(final ReflectiveOperationException thrown) {
            // A LinkageError cause is returned directly. Otherwise the exception type picks the
            // error, with IncompatibleClassChangeError as the default for any other reflective
            // failure.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // Chains the original cause when there is one, or else the reflective exception
            // itself, so the stack trace keeps the root failure.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            // Same unchecked rethrow as sneakyThrow, kept here for Linkage's callers.
            throw (T) thrown;
        }
    }
}
