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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class VelocityServerAdapter implements PlayerLookup {

    private static int cacheSize;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static long keySeed;
    private static long keyPartA;
    private static long keyPartB;
    private static int encryptedCount;
    private final ProxyServer proxy;
    private final LogSink config;
    private static int keyIndex;
    private static int startIndex = Integer.reverse(0);

    @Generated
    public VelocityServerAdapter(ProxyServer proxy, LogSink config) {
        this.proxy = proxy;
        this.config = config;
    }

    @Override
    public void reload() {
        proxy.shutdown();
    }

    @Override
    public Lifecycle findByCriteria(AbstractAntiBotCheck<?> check) {
        return new AntiBotCommand(proxy, check);
    }

    @Override
    public PlayerSession getByName(String name) {
        return VelocityPlayerAdapter.find(proxy, name);
    }

    @Override
    public <T> T getProxy() {
        return (T) proxy;
    }

    @Override
    @Generated
    public LogSink getConfig() {
        return config;
    }

    @Override
    public ConfigSnapshot[] toArray() {
        Collection<PluginContainer> plugins = proxy.getPluginManager().getPlugins();

        ConfigSnapshot[] pluginInfos = new ConfigSnapshot[plugins.size()];
        int i = startIndex;
        for (PluginContainer container : plugins) {
            PluginDescription description = container.getDescription();
            pluginInfos[i++] = new ConfigSnapshot(
                    description.getId(),
                    description.getVersion().orElse(siteCall(keyIndex, keyPartA ^ keyPartB)),
                    description.getAuthors(),
                    description.getSource().orElse(null)
            );
        }

        return pluginInfos;
    }

    @Override
    public PlayerSession getByKey(Object key) {
        return VelocityPlayerAdapter.find(proxy, key);
    }

    @Override
    public PlayerSession getByUuid(UUID uuid) {
        return proxy.getPlayer(uuid).map(this::getByKey).orElse(null);
    }

    @Override
    public Collection<PlayerSession> getAllEntries() {
        return proxy.getAllPlayers().stream().map(this::getByKey).collect(Collectors.toList());
    }

    @Override
    public boolean contains(String pluginId) {
        return proxy.getPluginManager().isLoaded(pluginId);
    }

    // Lazily linked call sites and method handles, cached once per cell
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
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
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    // Resolves an encrypted string through a dynamically bootstrapped call site
    private static String siteCall(int index, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(siteHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle siteHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(
                        1, MethodHandles.lookup().findStatic(VelocityServerAdapter.class, "", bootstrapType()), null
                );
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[] {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(VelocityServerAdapter.class, new String(new byte[] {97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(BootstrapTextsB.decode("", (byte) 83, 66), VelocityServerAdapter.class.getClassLoader())
                    ).asType(type)
            );
        } catch (Exception e) {
            throw new RuntimeException(BootstrapTextsF.decode("", (byte) 83, 66) + name + ErrorMessageDecoder.decode("", (byte) 83, 65) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Looked up reflectively by its name from bootstrap(), so the name must stay "a"
    private static String a(int index, long seed)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long decryptionKey = seed ^ 51L ^ 0x667f4054c7f97403L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(BitDecoder.decode("", (byte) 103, 68));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decryptionKey >>> 56);
            for (int j = 1; j < 8; ++j) {
                keyBytes[j] = (byte) ((decryptionKey << j * 8) >>> 56);
            }

            cipher.init(
                    Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8])
            );
            decryptedStrings[index] =
                    new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static void initStrings() {
        try {
            keySeed = 4538715398347411091L;
            long key = keySeed ^ 0x667f4054c7f97403L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; ++j) {
                keyBytes[j] = (byte) ((key << j * 8) >>> 56);
            }
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8])
            );

            int count = 1;
            for (int step = 0; step < count; ++step) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = EncodedStrings13.decode("", (byte) 16, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = EncodedStrings01.decode("", (byte) 16, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = AccountTexts.decode("", (byte) 16, 65);
                        break;
                    case 3:
                        break;
                    case 4:
                        encryptedStrings[0] = GuiTexts.decode("", (byte) 16, 65);
                        break;
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    static {
        keyIndex = Integer.reverse(0);
        keyPartA = Long.reverse(-3930541924330291332L);
        keyPartB = Long.reverse(-3746994889972252672L);
        cacheSize = (32768 >>> 47 | 32768 << ~47 + 1) & ~0;
        encryptedCount = Integer.reverse(Integer.MIN_VALUE);
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }
}
