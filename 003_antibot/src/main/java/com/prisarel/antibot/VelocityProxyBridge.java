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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a constructor taking the three final fields in declaration order.
 */
@RequiredArgsConstructor
public class VelocityProxyBridge implements UserRegistry {

    private final AbstractAntiBotPlugin pluginLoader;
    private final ProxyServer proxy;
    /**
     * Lombok generates getDatabase() for this field.
     */
    @Getter
    private final BotLogSink database;

    @Override
    public BotSession getProfile(Object o) {
        // The plugin loader and proxy are passed along so the registry can build a session for the
        // given player object.
        return PlayerSessionRegistry.forPlayer(pluginLoader, proxy, o);
    }

    @Override
    public BotSession getByName(String name) {
        return PlayerSessionRegistry.forName(pluginLoader, proxy, name);
    }

    @Override
    public BotSession getByUuid(UUID uuid) {
        // Returns null rather than throwing when no online player has this UUID.
        return proxy.getPlayer(uuid).map(this::getProfile).orElse(null);
    }

    @Override
    public Collection<BotSession> getAll() {
        // Builds a new list on each call, holding one session per player online at that moment.
        return proxy.getAllPlayers().stream().map(this::getProfile).collect(Collectors.toList());
    }

    @Override
    public void reload() {
        proxy.shutdown();
    }

    @Override
    public PluginFacade[] getEntries() {
        Collection<PluginContainer> c = proxy.getPluginManager().getPlugins();
        // The array is sized from the same collection that the loop walks, so each slot is filled
        // exactly once.
        PluginFacade[] fakeArr = new PluginFacade[c.size()];
        int i = 0;
        for (PluginContainer pc : c) {
            PluginDescription pd = pc.getDescription();
            // Optional.orElse evaluates its argument eagerly, so linkedString runs for every
            // plugin, even those that declare a version; its key is defaultVersionKey XORed with
            // defaultVersionMask.
            fakeArr[i++] = new PluginFacade(pd.getId(), pd.getVersion().orElse(linkedString(defaultVersionIndex, defaultVersionKey ^ defaultVersionMask)), pd.getAuthors(), pd.getSource().orElse(null));
        }

        return fakeArr;
    }

    @Nullable
    @Override
    public ObfuscatedStrings getSession(String name) {
        // Yields null when no plugin is registered under this name.
        return proxy.getPluginManager().getPlugin(name)
                .map(pluginContainer -> {
                    PluginDescription description = pluginContainer.getDescription();
                    // The identity map widens the instance type to Object, so the container itself
                    // can stand in when the plugin has no instance.
                    return new ObfuscatedStrings(description.getName().orElse(null), description.getVersion().orElse(null), pluginContainer.getInstance().<Object>map(value -> value).orElse(pluginContainer));
                })
                .orElse(null);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getProxy() {
        // The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
        // assignment, not here.
        return (T) proxy;
    }

    @Override
    public boolean containsName(String name) {
        // Checks the plugin manager by plugin id.
        return proxy.getPluginManager().isLoaded(name);
    }

    @Override
    public Callbacks createCommand(AbstractTextLookup<?> anti) {
        return new AntiBotCommand(proxy, anti);
    }

    /**
     * Parallel arrays indexed alike; a null entry in decryptedStrings means that index has not
     * been decrypted yet.
     */
    private static String[] encryptedStrings;
    private static String[] decryptedStrings;
    private static int defaultVersionIndex;
    private static long defaultVersionKey;
    private static long defaultVersionMask;

    static {
        // Both values are bit-reversed once at class load; they are combined by XOR only when
        // getEntries calls linkedString.
        defaultVersionKey = Long.reverse(-55081715181273260L);
        defaultVersionMask = Long.reverse(576460752303423488L);
        encryptedStrings = new String[1];
        decryptedStrings = new String[encryptedStrings.length];
        // Must run after both arrays are allocated, since initStrings writes into
        // encryptedStrings.
        initStrings();
    }
    /**
     * Declared after the static block but has no initializer, so the value initStrings assigns
     * here is not overwritten afterwards.
     */
    private static long stringSeed;

    // Decrypts and caches the string at the given index; resolved by name from the bootstrap method.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        Cipher cipher;
        SecretKeyFactory skf;
        byte[] keyBytes = new byte[8];
        // The caller's key is mixed with two fixed values before its bytes become the DES key.
        long keyLong = key ^ 16L ^ 0x886a3cc811bda5b2L;
        // The cache check is unsynchronised; concurrent first calls may both decrypt, but both
        // store the same result for that index.
        if (VelocityProxyBridge.decryptedStrings[index] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherUtil.decode("", (byte) 57, 69));
            }

            // Key bytes are laid out big-endian, so 0x0102030405060708 yields bytes 01 through 08.
            keyBytes[0] = (byte) (keyLong >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (keyLong << i * 8 >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = skf.generateSecret(desKeySpec);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded first, then decrypted, and the plaintext bytes
            // are read as UTF-8.
            VelocityProxyBridge.decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(VelocityProxyBridge.encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return VelocityProxyBridge.decryptedStrings[index];
    }

    private static void initStrings() {
        try {
            VelocityProxyBridge.stringSeed = 3097351413042396415L;
            long key = VelocityProxyBridge.stringSeed ^ 0x886a3cc811bda5b2L;
            byte[] byArray = new byte[8];
            Cipher cipher = null;
            byte[] byByteArray = new byte[]{};
            cipher = Cipher.getInstance(new String(byByteArray, StandardCharsets.UTF_8));
            byByteArray = new byte[]{};
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(byByteArray, StandardCharsets.UTF_8));
            byArray[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                byArray[i] = (byte)(key << i * 8 >>> 56);
            }
            DESKeySpec dESKeySpec = new DESKeySpec(byArray);
            SecretKey secretKey = secretKeyFactory.generateSecret(dESKeySpec);
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            int count = 1;
            // The loop runs once, so encryptedStrings[0] comes from the ChannelStringsA branch.
            for (int i = 0; i < count; ++i) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = ChannelStringsA.decode("", (byte)99, 70);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = ConnectionLimiter.decode("", (byte)99, 70);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = CipherTextDecoder.decode("", (byte)99, 70);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = ErrorMessageDecoder.decode("", (byte)99, 65);
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // Lets checked exceptions from the cipher setup escape without being declared or
            // wrapped.
            throw rethrow(thrown);
        }
    }

    /**
     * Finds a static method of this class by a name built from a byte array and a descriptor
     * decoded at run time, adapts it to the requested type and wraps it in a MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType mt) {
        try {
            return new MutableCallSite(lookup.findStatic(VelocityProxyBridge.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ChannelStringsF.decode("", (byte)84, 66), VelocityProxyBridge.class.getClassLoader())).asType(mt));
        }
        catch (Exception e) {
            // The error message carries the requested name and method type, and the lookup failure
            // is kept as its cause.
            throw new RuntimeException(MethodTypeDecoder.decode("", (byte)84, 66) + name + ChannelStringsC.decode("", (byte)84, 70) + mt.toString(), e);
        }
    }

    /**
     * Casting to an inferred unchecked type rethrows any Throwable unchanged while the compiler
     * treats it as unchecked.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Links the call site through the bootstrap method once and resolves the string through it.
    private static String linkedString(int index, long key) {
        // Slot 0 holds either the linked call site or the error from the first attempt, so a
        // failed link is not retried and later calls rethrow that same error.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.remember(0, CallSiteLinkage.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.remember(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types to match siteType exactly, which is why the
            // result is cast to String and the arguments stay int and long.
            return (String) ((CallSite) linked.resolve()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle, following the same first-result-wins scheme as slot
        // 0.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.remember(1,
                        MethodHandles.lookup().findStatic(VelocityProxyBridge.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError before they are
                // stored.
                linked = CallSiteLinkage.remember(1, null, CallSiteLinkage.toLinkageError(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.remember(1, null, error);
            }
        }
        return (MethodHandle) linked.resolve();
    }

    private static MethodType bootstrapType() {
        // Matches the bootstrap signature (Lookup, String, MethodType) returning Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // Matches a(int, long) returning String, which is the type the call site must expose.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static final class CallSiteLinkage {

        /**
         * Two slots: index 0 holds the call site and index 1 holds the bootstrap method handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage remember(int slot, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored value; a thread that loses the race gets
            // the winner's cell back from the following get.
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        Object resolve() {
            // A recorded error is thrown again on every resolve.
            if (error != null) throw error;
            return value;
        }

        static Object bootstrapSite(MethodHandle method, Object... args) {
            try {
                // The arguments are the lookup, the name and the requested type, so args[2] is the
                // MethodType that the site's target must equal.
                Object result = method.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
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

        static Object bootstrapConstant(MethodHandle method, Object... args) {
            try {
                // Rejects bootstrap methods with fewer than two parameters or without a Lookup
                // first.
                if (method.type().parameterCount() < 2 || method.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through an identity handle for the class in args[2] casts it
                // to that class.
                return MethodHandles.identity((Class<?>) args[2]).invoke(method.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException e) {
            // A LinkageError cause is returned as is; otherwise the reflective exception type
            // chooses the error subclass, with IncompatibleClassChangeError as the default.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            // The original cause is preferred, and the exception itself is used only when it has
            // none.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, kept inside this nested class.
         */
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
            throw (T) t;
        }
    }

}
