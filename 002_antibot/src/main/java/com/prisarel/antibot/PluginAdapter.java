package com.prisarel.antibot;

import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.util.ProxyVersion;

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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class PluginAdapter implements ProxyFacade {
    private static int serverDelimiterIndex;
    private static String[] decryptedStrings;
    private static int decryptedCount;
    private static long addressSeparatorMask;
    private static long serverDelimiterMask;
    private static int vendorSuffixIndex;
    private static long vendorSuffixKey;
    final VelocityPlugin plugin;
    private static long versionSeparatorKey;
    private static int encryptedCount;
    private static int addressSeparatorIndex;
    private static long vendorSuffixMask;
    private static int permissionResult;
    private static int versionSeparatorIndex = 0 >>> 87 | 0 << ~87 + 1;
    private static long serverListKeySeed;
    private static long serverDelimiterKey;
    private static long stringSeed;
    private static int versionFlag;
    private static String[] encryptedStrings;
    private static int serverListKeyIndex;
    private static long addressSeparatorKey;

    static {
        versionSeparatorKey = Long.reverse(2275272936285620887L);
        vendorSuffixIndex = (Integer.MIN_VALUE >>> 159 | Integer.MIN_VALUE << -159) & ~0;
        vendorSuffixKey = Long.reverse(8904571587774990999L);
        vendorSuffixMask = Long.reverse(7205759403792793600L);
        versionFlag = (0 >>> 108 | 0 << -108) & ~0;
        serverListKeyIndex = (128 >>> 230 | 128 << -230) & ~0;
        serverListKeySeed = Long.reverse(2275272936285620887L);
        serverDelimiterIndex = Integer.reverse(-1073741824);
        serverDelimiterKey = Long.reverse(8904571587774990999L);
        serverDelimiterMask = Long.reverse(7205759403792793600L);
        permissionResult = (0 >>> 16 | 0 << -16) & ~0;
        addressSeparatorIndex = 131072 >>> 207 | 131072 << ~207 + 1;
        addressSeparatorKey = Long.reverse(8904571587774990999L);
        addressSeparatorMask = Long.reverse(7205759403792793600L);
        decryptedCount = Integer.reverse(-1610612736);
        encryptedCount = (41943040 >>> 247 | 41943040 << ~247 + 1) & ~0;
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    @Override
    public ServerHandle getServer() {
        return new VelocityServerHandle(plugin);
    }

    @Override
    public Registrar getCommands() {
        return new VelocityCommandRegistrar(plugin, plugin.getProxyServer());
    }

    @Override
    public PlatformDelegate getDelegate() {
        return new VelocityDelegate(this);
    }

    @Override
    public void flush() {
        plugin.flush();
    }

    // Decrypts the string at the given index once and caches it; looked up by name from the call site bootstrap
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x26L ^ 0x3fd14b62544cea1dL;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringVault.decode("", (byte) 17, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    @Override
    public void publishServers() {
        try {
            Collection<RegisteredServer> allServers = plugin.getProxyServer().getAllServers();
            if (allServers != null && !allServers.isEmpty()) {
                List<String> list = allServers.stream().map(server -> {
                    ServerInfo serverInfo = server.getServerInfo();
                    return serverInfo.getName()
                            + addressSeparator(addressSeparatorIndex, addressSeparatorKey ^ addressSeparatorMask)
                            + serverInfo.getAddress();
                }).collect(Collectors.toList());
                plugin.core.getStats().getData().set(serverListKey(serverListKeyIndex, serverListKeySeed),
                        String.join(serverDelimiter(serverDelimiterIndex, serverDelimiterKey ^ serverDelimiterMask),
                                list));
            }
        } catch (NoSuchMethodError e) {
            // proxies without this API are skipped
        }
    }

    @Override
    public void reload() {
        plugin.reload();
    }

    // Bootstrap for the string call sites: binds them to the decrypting method
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PluginAdapter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStore.fetch("", (byte) 87, 67),
                            PluginAdapter.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorTextStore.decode("", (byte) 87, 70) + name
                    + ErrorDetailStore.load("", (byte) 87, 68) + type.toString(), e);
        }
    }

    @Override
    public Registrar getListeners() {
        return new VelocityListenerRegistrar(plugin);
    }

    @Override
    public ConfigHandle getConfig(boolean async) {
        return new VelocityConfigHandle(plugin.getConfigSource());
    }

    @Override
    public WorldInfo[] getWorlds() {
        return plugin.getWorlds();
    }

    @Override
    public void close() {
        plugin.close();
    }

    @Override
    public VersionInfo getVersionInfo() {
        ProxyVersion version = plugin.getProxyServer().getVersion();
        return new VersionInfo(version.getName(), version.getVersion(),
                version.getVersion() + versionSeparator(versionSeparatorIndex, versionSeparatorKey)
                        + version.getVendor() + vendorSuffix(vendorSuffixIndex, vendorSuffixKey ^ vendorSuffixMask),
                PlatformType.VELOCITY, versionFlag != 0);
    }

    private static void initStrings() {
        try {
            stringSeed = -1634038671077881378L;
            long key = stringSeed ^ 0x3fd14b62544cea1dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = StringVault.decode("", (byte) 112, 70);
                        encryptedStrings[1] = TextStore.resolve("", (byte) 112, 65);
                        encryptedStrings[2] = MessageStore.resolve("", (byte) 112, 65);
                        encryptedStrings[3] = LabelStore.resolve("", (byte) 112, 65);
                        encryptedStrings[4] = PhraseStore.resolve("", (byte) 112, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = StringVault.resolve("", (byte) 112, 65);
                        encryptedStrings[1] = LiteralStore.decode("", (byte) 112, 70);
                        encryptedStrings[2] = PhraseStore.lookup("", (byte) 112, 66);
                        encryptedStrings[3] = TokenStore.read("", (byte) 112, 69);
                        encryptedStrings[4] = SymbolStore.fetch("", (byte) 112, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = WordStore.resolve("", (byte) 112, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = NameStore.load("", (byte) 112, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    public void stop() {
        plugin.stop();
    }

    @Override
    public ConsoleHandle getConsole() {
        ProxyServer server = plugin.getProxyServer();
        return new VelocityConsole(plugin, server,
                CommandSourceAdapter.wrap(server, server.getConsoleCommandSource()));
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissionResult != 0;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String addressSeparator(int index, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(PluginAdapter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String serverListKey(int index, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String serverDelimiter(int index, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String versionSeparator(int index, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String vendorSuffix(int index, long seed) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites, each cell holding either its value or the linkage error
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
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
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
}
