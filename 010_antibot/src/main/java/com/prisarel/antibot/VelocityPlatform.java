/*
 * Adapts the Velocity proxy to the plugin's registry interface: player lookups are passed to
 * SessionRegistry, and plugin queries go to the proxy's plugin manager. When a plugin has no
 * version, a fallback string is built by a decrypting method reached through a call site. The
 * static initializer fills a one-entry encoded table when the class loads. The first
 * decryptViaCallSite call then links slot 0 through the bootstrap method, and each index is
 * decrypted once and afterwards served from decryptedCache.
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
import java.nio.file.Path;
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

import lombok.AllArgsConstructor;
import lombok.Getter;

@AllArgsConstructor
public class VelocityPlatform implements PlayerRegistry {

    private final AbstractVelocityBootstrap settings;
    private final ProxyServer proxy;
    @Getter
    private final ServerHolder store;

    @Override
    public BotSession findByObject(Object object) {
        return SessionRegistry.findByObject(settings, proxy, object);
    }

    /**
     * Returns null when no player with this UUID is connected; otherwise the player object goes
     * through the same lookup as findByObject.
     */
    @Override
    public BotSession findByUuid(UUID uuid) {
        return proxy.getPlayer(uuid).map(this::findByObject).orElse(null);
    }

    @Override
    public BotSession findByExactName(String name) {
        return SessionRegistry.findByExactName(settings, proxy, name);
    }

    /**
     * Builds a new list holding one session lookup per player connected at the time of the call.
     */
    @Override
    public Collection<BotSession> getAllProfiles() {
        return proxy.getAllPlayers().stream().map(this::findByObject).collect(Collectors.toList());
    }

    /**
     * The caller picks T without a check here, so asking for a type the proxy is not fails with
     * ClassCastException where the result is assigned.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T provide() {
        return (T) proxy;
    }

    @Override
    public boolean hasName(String name) {
        return proxy.getPluginManager().isLoaded(name);
    }

    /**
     * Returns null for an unknown plugin. Name and version become null when absent, and the
     * container itself stands in when the plugin has no instance.
     */
    @Override
    @Nullable
    public PluginDetails findEntry(String name) {
        return proxy.getPluginManager().getPlugin(name).map(pc -> {
            PluginDescription entry = pc.getDescription();
            Object instance = pc.getInstance().map(o -> o).orElse(pc);
            return new PluginDetails(entry.getName().orElse(null), entry.getVersion().orElse(null), instance);
        }).orElse(null);
    }

    @Override
    public TaskLifecycle createRepository(AbstractCheck<?> check) {
        return new ProxyCommand(proxy, check);
    }

    /**
     * Makes one entry per loaded plugin, in the order the plugin manager's collection is iterated.
     */
    @Override
    public EncryptedResource[] getProfiles() {
        Collection<PluginContainer> plugins = proxy.getPluginManager().getPlugins();
        EncryptedResource[] f = new EncryptedResource[plugins.size()];
        // baseIndex is 0, so the array fills from its first slot and n ends at plugins.size().
        int n = baseIndex;
        for (PluginContainer container : plugins) {
            PluginDescription pd = container.getDescription();
            EncryptedResource entry = new EncryptedResource(
                    pd.getId(),
                    (String)pd.getVersion().orElse(decryptViaCallSite(fallbackIndex, versionSeed)),
                    pd.getAuthors(),
                    (Path)pd.getSource().orElse(null)
            );
            f[n++] = entry;
        }
        return f;
    }

    /**
     * Shuts the whole proxy down instead of reloading anything.
     */
    @Override
    public void refresh() {
        proxy.shutdown();
    }

    /**
     * Resolves the bootstrap method handle once and keeps it in cell slot 1. If the lookup fails,
     * the error is stored instead, and this call and every later one rethrow it from get().
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(VelocityPlatform.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] args = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, args);
    }

    private static MethodType decryptType() {
        Class<?>[] args = {int.class, long.class};
        return MethodType.methodType(String.class, args);
    }

    /**
     * Caches a linked value or its LinkageError in one of two slots. Each slot is written at most
     * once.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object v, LinkageError e) {
            this.value = v;
            this.error = e;
        }

        /**
         * compareAndSet lets only the first writer win, and re-reading the slot gives racing
         * threads that same stored object.
         */
        static CallSiteLinkage keep(int slot, Object v, LinkageError e) {
            cells.compareAndSet(slot, null, new CallSiteLinkage(v, e));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type). The result must be a CallSite whose target
         * type equals the requested type at staticArgs[2]. Errors pass through unchanged, and any
         * other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bsm, Object... staticArgs) {
            try {
                Object v = bsm.invokeWithArguments(staticArgs);
                if (!(v instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite cs = (CallSite) v;
                if (!cs.getTarget().type().equals(staticArgs[2])) {
                    throw new WrongMethodTypeException();
                }
                return v;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap of at least two parameters whose first is Lookup, then passes its
         * result through an identity handle of the class at staticArgs[2].
         */
        static Object constant(MethodHandle bsm, Object... staticArgs) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) staticArgs[2]).invoke(bsm.invokeWithArguments(staticArgs));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Turns a reflective exception into the matching LinkageError and keeps the original as
         * cause. For example, NoSuchMethodException "x" becomes NoSuchMethodError "x". If the
         * cause is already a LinkageError, that cause is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        /**
         * The unchecked cast to T is erased, so any throwable, checked ones included, is rethrown
         * unchanged. The RuntimeException return type lets callers write "throw pass(t)".
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * The call site is linked once into slot 0 and then reused. invokeExact needs the static types
     * (int, long) to String to match decryptType exactly.
     */
    private static String decryptViaCallSite(int index, long encodedKey) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(0, null, e);
            }
        }
        // Checked exceptions from the target are rethrown as they are, without being wrapped.
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, encodedKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    // Links a mutable call site to the static method named "a" below.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // asType adapts the found method to the requested call-site type, so the invokeExact in
        // decryptViaCallSite matches.
        try {
            return new MutableCallSite(lookup.findStatic(VelocityPlatform.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MethodTypeDecoder.decode("", (byte) 86, 66),
                            VelocityPlatform.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any failure during lookup comes out as a RuntimeException whose message carries the
            // requested name and type.
            throw new RuntimeException(BootstrapErrorDecoder.decode("", (byte) 86, 65) + name
                    + BootstrapErrorTypeDecoder.decode("", (byte) 86, 67) + type.toString(), e);
        }
    }

    // Looked up by its name; decrypts a string table entry once and caches it.
    private static String a(int index, long encodedKey) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is recovered by undoing two XOR masks on the caller's value. An entry already in
        // the cache skips the cipher work entirely.
        long raw = encodedKey ^ 1L ^ 0xc886449f5eb8f0baL;
        if (decryptedCache[index] == null) {
            Cipher cp;
            SecretKeyFactory f;
            try {
                cp = Cipher.getInstance("");
                f = SecretKeyFactory.getInstance("");
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorDecoder.decode("", (byte) 101, 70));
            }
            // Splits raw into 8 key bytes, most significant first. For raw 0x0102030405060708, the
            // loop shifts byte i to the top and then down to the low bits, giving
            // {1,2,3,4,5,6,7,8}.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = ((byte)(int)(raw >>> 56));
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = ((byte)(int)(raw << i * 8 >>> 56));
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes. The Base64 text at
            // the index is decoded, then decrypted, then read as UTF-8.
            cp.init(2, f.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedCache[index] = new String(cp.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Rethrows any throwable unchecked through an erased cast, like CallSiteLinkage.pass.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Every operand is zero, so baseIndex and fallbackIndex both evaluate to 0.
     */
    static int baseIndex = (0 >>> 75 | 0 << ~75 + 1) & ~0;
    static int fallbackIndex = 0 >>> 251 | 0 << ~251 + 1;
    static long versionSeed = Long.reverse(-454298355288258610L);

    private static String[] encodedStrings = null;
    private static String[] decryptedCache = null;
    /**
     * Integer.reverse of 0x80000000 is 1, so the cache holds one entry.
     */
    private static int cacheSize = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Java masks shift counts to five bits, so this is a rotate by 25. 2^25 >>> 25 gives 1, and
     * 2^25 << 7 overflows to 0, so tableSize is 1.
     */
    private static int tableSize = 33554432 >>> 185 | 33554432 << -185;
    private static long keySeed = 0L;

    /**
     * Runs from the static block. It depends on cacheSize and tableSize having been set by the
     * field initializers above it.
     */
    private static void initStrings()
    {
        decryptedCache = new String[cacheSize];
        encodedStrings = new String[tableSize];
        try {
            keySeed = 8350798929108946334L;
            long raw = keySeed;
            raw ^= 0xc886449f5eb8f0baL;
            Cipher cp = Cipher.getInstance("");
            SecretKeyFactory f = SecretKeyFactory.getInstance("");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = ((byte)(int)(raw >>> 56));
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = ((byte)(int)(raw << i * 8 >>> 56));
            }
            IvParameterSpec ips = new IvParameterSpec(new byte[8]);
            cp.init(2, f.generateSecret(new DESKeySpec(keyBytes)), ips);
            // The loop only runs with i = 0, so only case 0 assigns the table entry.
            for (int i = 0; i < 1; i++)
            {
                switch (i)
                {
                    case 0: 
                        encodedStrings[0] = StringDecoderF2.decode("", (byte)'\036', 66);
                        break;
                    case 1: 
                        encodedStrings[0] = DescriptorDecoder.decode("", (byte)'\036', 70);
                        break;
                    case 2: 
                        encodedStrings[0] = StringDecoderG.decode("", (byte)'\036', 68);
                        break;
                    default: 
                        break;
                    case 4: 
                        encodedStrings[0] = StringDecoderF.decode("", (byte)'\036', 66);
                    }
            }
        } catch (Throwable t) {
            // Any failure here is rethrown unchecked from the static initializer, so class
            // initialization fails.
            throw sneakyThrow(t);
        }
    }

    /**
     * This block sits after every static field, so textual initialization order has already set
     * the sizes and the null arrays before initStrings replaces the arrays.
     */
    static
    {
        initStrings();
    }
}
