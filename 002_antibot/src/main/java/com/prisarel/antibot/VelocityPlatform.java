/*
 * Adapts a Velocity ProxyServer to PlatformApi: session lookups go through PlayerSessionRegistry
 * with the bootstrap and proxy, and plugin metadata is copied into PluginInfo entries. Some text
 * is kept as DES-encrypted Base64 in a static table that class initialization fills. invokeDecrypt
 * links a MutableCallSite to the static method a on first use, then calls it, and a decrypts and
 * caches the string for an index. The linked call site and bootstrap handle are kept in shared
 * atomic cells, so every thread reuses the first successful link or the first recorded failure.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.plugin.PluginContainer;
import com.velocitypowered.api.plugin.PluginDescription;
import com.velocitypowered.api.proxy.ProxyServer;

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
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

public class VelocityPlatform implements PlatformApi {
    /**
     * Lombok generates getConfig() for this field.
     */
    @Getter private final Config config;
    private final VelocityBootstrap bootstrap;
    private final ProxyServer proxyServer;

    /**
     * Length of the decryptedStrings cache, which the static block sets to 1.
     */
    private static int cacheSize;
    private static int encryptedSize;
    private static long stringSeed;
    private static String[] decryptedStrings;
    /**
     * Integer.reverse(0) is 0, so getPlugins fills its array from the first slot.
     */
    private static int pluginStartIndex = Integer.reverse(0);
    private static int versionIndex = Integer.reverse(0);
    private static String[] encryptedStrings;
    /**
     * Passed as the seed argument to a when the fallback version text is decrypted.
     */
    private static long versionKey = Long.reverse(-4828364030688061565L);

    static {
        // Worked value: 32 >>> 101 shifts by 101 mod 32 = 5, giving 1; the shift count -101 is 27
        // mod 32, and 32 << 27 moves the bit out, giving 0; the OR is 1, and & ~0 keeps it.
        cacheSize = (32 >>> 101 | 32 << ~101 + 1) & ~0;
        // Same rotation pattern: 2^26 >>> 26 is 1, and the left shift by 6 overflows to 0, so
        // encryptedSize is 1.
        encryptedSize = 67108864 >>> 26 | 67108864 << ~26 + 1;
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[encryptedSize];
        // Must run after both arrays are allocated, because initStrings writes into
        // encryptedStrings.
        initStrings();
    }

    @Override
    public TaskHandle createHandle(Task<?> adapter) {
        // Each call builds a new AntiBotCommand bound to this proxy and the given adapter.
        return new AntiBotCommand(this.proxyServer, adapter);
    }

    @Override
    public LoginSession getByName(String name) {
        return PlayerSessionRegistry.fromName(this.bootstrap, this.proxyServer, name);
    }

    @Override
    public void clear() {
        this.proxyServer.shutdown();
    }

    @Override
    public <T> T getServer() {
        // Unchecked cast; a caller asking for the wrong T gets a ClassCastException only where it
        // uses the result.
        return (T) this.proxyServer;
    }

    @Override
    public Collection<LoginSession> getAll() {
        // Builds a new list at call time with one session per online player, each resolved through
        // getByPlayer.
        return (Collection)this.proxyServer.getAllPlayers().stream().map(this::getByPlayer).collect(Collectors.toList());
    }

    @Override
    public LoginSession getByPlayer(Object playerObj) {
        return PlayerSessionRegistry.fromPlayer(this.bootstrap, this.proxyServer, playerObj);
    }

    @Override
    public PluginInfo[] getPlugins() {
        Collection<PluginContainer> plugins = this.proxyServer.getPluginManager().getPlugins();
        PluginInfo[] pluginInfos = new PluginInfo[plugins.size()];
        // z moves forward once per plugin, so entries follow the plugin manager's iteration order.
        int z = pluginStartIndex;
        for (PluginContainer velocityPlugin: plugins) {

            // orElse evaluates its argument eagerly, so the decryption call runs for every plugin
            // even when a version is present; after the first run it returns the cached string.
            PluginDescription description = velocityPlugin.getDescription();
            // the fallback version text is an encrypted string resolved through a dynamic call site
            pluginInfos[z] = new PluginInfo(description.getId(), description.getVersion().orElse(invokeDecrypt(versionIndex, versionKey)), description.getAuthors(), description.getSource().orElse(null));
            z++;
        }

        return pluginInfos;
    }

    @Override
    public LoginSession getByUuid(UUID id) {
        // An unknown UUID gives null, not an exception.
        return this.proxyServer.getPlayer(id).map(this::getByPlayer).orElse((LoginSession)null);
    }

    @Override
    public boolean containsName(String name) {
        // Checks the plugin manager for a loaded plugin id, not the online players.
        return this.proxyServer.getPluginManager().isLoaded(name);
    }


    // Decrypts the string at the given index once and caches it; looked up by its name "a" in bootstrap.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the 64-bit DES key from the caller's seed, so a correct result depends on the
        // seed the call site passes.
        long key = seed ^ 0x7bL ^ 0xcfb88f476629bba7L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                String xor = new String(new byte[]{}, StandardCharsets.UTF_8);
                keyFactory = SecretKeyFactory.getInstance(xor);
            } catch (Exception str) {
                // A failure to obtain the cipher or key factory surfaces as an unchecked
                // exception.
                throw new RuntimeException(Base64StringDecoder.decode("", (byte)84, 67));
            }
            byte[] keyBytes = new byte[8];
            // Key bytes are taken big-endian: byte 0 is the top eight bits, and for i = 1 the
            // shift left by 8 then right by 56 yields the second-highest byte.
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(key << i*8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, used with an eight-byte IV.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted and read as UTF-8, then kept in the
            // cache slot so later calls skip the cipher.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }


    public VelocityPlatform(VelocityBootstrap bridge, ProxyServer proxyServer, Config config) {
        this.bootstrap = bridge;
        this.proxyServer = proxyServer;
        this.config = config;
    }


    // Bootstrap of the dynamic call site that resolves to the string decryption method.
    private static Object bootstrap(MethodHandles.Lookup methodHandleLookup, String arg, MethodType methodType) {
        try {
            // The handle for a is adapted with asType to the type the call site asks for, so
            // invokeExact on the target must use that type.
            return new MutableCallSite(methodHandleLookup.findStatic(VelocityPlatform.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderN.decode("", (byte)42, 66), VelocityPlatform.class.getClassLoader())).asType(methodType));
        } catch (Exception ex) {
            // A lookup or adaptation failure is rethrown with the requested name and type in the
            // message and the original exception as cause.
            throw new RuntimeException(StringDecoderE.decode("", (byte)42, 68) + arg + HexStringDecoder.decode("", (byte)42, 68) + methodType.toString(), ex);
        }
    }


    private static void initStrings() {
        try {
            stringSeed = -4474034792669872314L;
            long key = stringSeed ^ 0xcfb88f476629bba7L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            String xor = new String(new byte[]{}, StandardCharsets.UTF_8);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(xor);
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(key << i*8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // count is 1, so only case 0 runs and fills encryptedStrings[0].
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0 -> encryptedStrings[0] = DescriptorDecoder.decode("", (byte)122, 70);
                    case 1 -> encryptedStrings[0] = StringDecoderK.decode("", (byte)122, 68);
                    case 2 -> encryptedStrings[0] = StringDecoderG2.decode("", (byte)122, 65);
                    case 4 -> encryptedStrings[0] = Base64TextDecoder.decode("", (byte)122, 69);
                    default -> {
                    }
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked ones included, is rethrown unchanged without a wrapper.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The cast to T is erased, so the compiler treats the throw as unchecked; the RuntimeException
     * return type lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String invokeDecrypt(int index, long key) {
        // Cell 0 holds the linked call site; only the first caller, or callers racing it, attempt
        // the link.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // A link failure is stored so later calls rethrow the same error instead of
                // retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String signature, which the String cast and
            // the argument types supply.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, unwrapped.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle of the bootstrap method.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(VelocityPlatform.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError before
                // being stored.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the bootstrap signature (Lookup, String, MethodType) returning Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        // Matches the signature of a: (int, long) returning String.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Holds either a linked value or the LinkageError that linking raised, never both in the paths
     * shown.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The first writer to a cell wins; a later writer drops its own result and returns the
            // stored one, so all threads share one linkage.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is rethrown on every access.
            if (this.error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType; a site whose target has another type
                // is rejected.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Checks that the bootstrap takes a Lookup first and at least two parameters, then
         * converts its result through an identity handle for the class given as the third
         * argument.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as it is.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default; the checks below replace it, so a
            // NoSuchMethodException becomes a NoSuchMethodError.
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
            // The new error's cause is the exception's own cause when present, otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as sneakyThrow, letting any throwable escape without a throws
         * clause.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
