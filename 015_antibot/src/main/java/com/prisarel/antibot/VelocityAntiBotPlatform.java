/*
 * Adapts a Velocity ProxyServer to the AntiBotPlatform interface: player lookups are wrapped
 * through PlayerFactory, plugin queries read the proxy's plugin manager, and clear shuts the proxy
 * down. When a plugin has no version, the text put in its place comes from resolveString.
 * resolveString links a MutableCallSite once, through bootstrapHandle and bootstrap, to the static
 * method a, and then calls it with an index and a key. a decrypts one Base64 entry of
 * encryptedStrings with DES and caches the result in decryptedCache. Linkage keeps the first
 * linked value or error for each cell in an atomic array, so concurrent first calls all use one
 * outcome.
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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class VelocityAntiBotPlatform implements AntiBotPlatform {

    /**
     * Passed to PlayerFactory for every player this platform wraps.
     */
    private final PluginContext handler;
    private final ProxyServer proxyServer;
    @Getter
    private final PluginSettings config;

    @Override
    public PlatformSender add(SenderRef<?> ref) {
        return new ProxyCommandSender(proxyServer, ref);
    }

    @Override
    public boolean containsName(String name) {
        // Asks the plugin manager whether a plugin with this id is loaded; online players are not
        // consulted.
        return proxyServer.getPluginManager().isLoaded(name);
    }

    @Override
    public PlatformPlayer getByName(String name) {
        return PlayerFactory.forName(handler, proxyServer, name);
    }

    @Nullable
    @Override
    public PluginInfo getProfile(String id) {
        // Returns null when no plugin has the id; name and version become null when the
        // description lacks them, and the instance falls back to the container itself when the
        // plugin exposes no instance object.
        return proxyServer.getPluginManager().getPlugin(id).map(container -> {
            PluginDescription description = container.getDescription();
            return new PluginInfo(
                    description.getName().orElse(null),
                    description.getVersion().orElse(null),
                    container.getInstance().map(o -> (Object) o).orElse(container)
            );
        }).orElse(null);
    }

    @Override
    public PluginData[] toArray() {
        Collection<PluginContainer> plugins = proxyServer.getPluginManager().getPlugins();
        PluginData[] data = new PluginData[plugins.size()];
        // Filling starts at pluginIndex, and the array holds exactly as many slots as there are
        // plugins; with pluginIndex at zero, each plugin takes one slot in iteration order.
        int position = pluginIndex;
        for (PluginContainer container : plugins) {
            PluginDescription description = container.getDescription();
            data[position++] = new PluginData(
                    description.getId(),
                    description.getVersion().orElse(resolveString(cacheIndexSeed, keySeed ^ decryptKeyA)),
                    description.getAuthors(),
                    description.getSource().orElse(null)
            );
        }
        return data;
    }

    @Override
    public PlatformPlayer wrap(Object sender) {
        return PlayerFactory.forSender(handler, proxyServer, sender);
    }

    @Override
    public PlatformPlayer getByUuid(UUID uuid) {
        // Returns null when no connected player has this UUID.
        return proxyServer.getPlayer(uuid).map(this::wrap).orElse(null);
    }

    @Override
    public Collection<PlatformPlayer> getAll() {
        // Builds a new list on each call, so later joins or quits do not change a list already
        // returned.
        return proxyServer.getAllPlayers().stream().map(this::wrap).collect(Collectors.toList());
    }

    @Override
    public void clear() {
        // Shuts down the whole proxy, not only this plugin's state.
        proxyServer.shutdown();
    }

    @Override
    public <T> T getNativeProxy() {
        // Unchecked cast: the caller picks T, and a wrong choice fails with ClassCastException
        // where the caller uses the result.
        return (T) proxyServer;
    }

    /**
     * Key material and tables for string decryption; the static block below fills them, and it
     * must have run before resolveString or a is used.
     */
    private static long decryptKeyA;
    private static long decryptKeyB;
    private static int cacheIndexSeed;
    private static long keySeed;
    private static String[] encryptedStrings;
    private static String[] decryptedCache;
    private static int encryptedCount;
    private static int cacheSize;
    private static int pluginIndex = Integer.reverse(0);

    static {
        decryptKeyA = Long.reverse(-2594073385365405696L);
        keySeed = Long.reverse(-6929081243573183656L);
        cacheIndexSeed = Integer.reverse(0);
        encryptedCount = (1024 >>> 74 | 1024 << -74) & ~0;
        cacheSize = 1 >>> 64 | 1 << ~64 + 1;
        // Both arrays are indexed by the same index in a: one holds the Base64 entries and the
        // other their decrypted text.
        encryptedStrings = new String[encryptedCount];
        decryptedCache = new String[cacheSize];
        // A failure inside initStrings is rethrown unchanged, so class initialisation fails.
        initStrings();
    }

    private static void initStrings() {
        try {
            decryptKeyB = 1934857908830301177L;
            // The working key is the XOR of two constants; its eight bytes, most significant
            // first, become the DES key.
            long plainKey = decryptKeyB ^ 0xFB6684FB34C7E6EEL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            // Shifting left by i*8 and then unsigned right by 56 isolates byte i counted from the
            // top, e.g. i = 1 keeps bits 55 to 48 of plainKey.
            for (int i = 0; i < 8; ++i) key[i] = (byte) (plainKey << i * 8 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));

            int index = 0;
            for (int id = 1; index < id; ++index) {
                switch (index) {
                    case 0: {
                        encryptedStrings[0] = PrimaryEntryText.decode("", (byte) 68, 69);
                        continue;
                    }
                    case 1: {
                        encryptedStrings[0] = SecondaryEntryText.decode("", (byte) 68, 68);
                        continue;
                    }
                    case 2: {
                        encryptedStrings[0] = TertiaryEntryText.decode("", (byte) 68, 65);
                        continue;
                    }
                    case 4: {
                        encryptedStrings[0] = FourthEntryText.decode("", (byte) 68, 66);
                        continue;
                    }
                }
            }
        } catch (Throwable failure) {
            // rethrow never returns; the throw statement only satisfies the compiler's flow check.
            throw rethrow(failure);
        }
    }

    /*
     * Decrypts and caches the string at the given index. Linked through the bootstrap
     * method by its name, so it has to keep it.
     */
    private static String a(int index, long noNoteKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with a fixed byte and the same constant as in initStrings to
        // form the DES key, so only the matching key for an index yields readable text.
        long plainKey = noNoteKey ^ 0x3bL ^ 0xFB6684FB34C7E6EEL;
        // Decrypts only on the first request for an index; later calls return the cached string
        // without touching the cipher.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            } catch (Exception failure) {
                // A failure to obtain the cipher or key factory becomes a RuntimeException with a
                // fixed message, and the original exception is not attached.
                String decryptFailed = CipherFailureText.decode("", (byte) 106, 68);
                throw new RuntimeException(decryptFailed);
            }
            byte[] key = new byte[8];
            // Byte 0 is the top byte; the loop fills bytes 1 to 7 with the same two shifts as
            // initStrings, so both build keys in the same byte order.
            key[0] = (byte) (plainKey >>> 56);
            for (int i = 1; i < 8; ++i) key[i] = (byte) (plainKey << i * 8 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // Each entry is Base64 text; the decoded bytes are decrypted and the plaintext is read
            // as UTF-8.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    // Bootstrap for the string call site: links it to the decrypting method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method of this class by name and descriptor, adapts it with asType to
            // the type the call site asks for, and wraps it in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(VelocityAntiBotPlatform.class,
                    new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.decode("", (byte) 7, 69), VelocityAntiBotPlatform.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // A failure to find or adapt the method is reported with the call-site name and type,
            // and the cause is kept.
            throw new RuntimeException(LinkFailureText.decode("", (byte) 7, 65) + name
                    + LinkTypeText.decode("", (byte) 7, 67) + type.toString(), e);
        }
    }

    /**
     * Throws any Throwable without declaring it: T is inferred as RuntimeException at call sites
     * and the cast is unchecked, so checked exceptions pass through unchanged.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Resolves a string through the lazily linked call site.
    private static String resolveString(int index, long key) {
        // Cell 0 caches the linked call site; if linking throws a LinkageError, the error is
        // stored instead, so every later call rethrows that same error rather than linking again.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type; decryptType gives the site that
            // type, and the argument types and String cast here match it.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Any failure from decryption, including the checked cipher exceptions a declares, is
            // rethrown unchanged.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle; reflective lookup failures are turned into the
        // matching LinkageError by failure before they are stored.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(VelocityAntiBotPlatform.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // get rethrows the stored error when the lookup failed.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Must match the bootstrap signature (Lookup, String, MethodType)Object, or findStatic
        // cannot find it.
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        // Matches the signature of a, (int, long)String, which the call-site target must have for
        // invokeExact.
        Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    // Holds a linked value or the error met while linking it.
    private static final class Linkage {
        /**
         * Two cells: 0 holds the call site and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first writer store a value; reading the cell back
            // returns whichever Linkage won, so racing threads all use the same one.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with the lookup, name and type, then requires a CallSite whose
         * target type equals the requested type in arguments[2]; Errors pass through unchanged,
         * and any other failure is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters, the first a Lookup, or linking
                // fails at once.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity over the class in arguments[2] converts the bootstrap result to that
                // type and fails if the result is not an instance of it.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as it is; otherwise the exception
            // type picks the error: IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or
            // IncompatibleClassChangeError for any other type.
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
            // The new error's cause is the reflective exception's own cause when it has one, and
            // the exception itself otherwise.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Uses the same unchecked generic throw as rethrow, so resolveString can pass checked
         * exceptions on without declaring them.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
