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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class ProxyBridge
        implements ChallengeHandler {
    private static long seedB = Long.reverse(2900010947915138950L);
    private static int versionKeyB = 1073741824 >>> 94 | 1073741824 << ~94 + 1;
    private static long keyLongD = Long.reverse(2900010947915138950L);
    private static int keyLongE = Integer.reverse(0);
    private static int intKeyF = Integer.reverse(1073741824);
    private static int keyLongG = Integer.reverse(-1);
    private static long keyLongH = Long.reverse(2900010947915138950L);
    private static int intKeyI = (-2147483647 >>> 255 | -2147483647 << ~255 + 1) & ~0;
    private static int nameIndexJ = Integer.reverse(-1);
    private static long keyLongK = Long.reverse(2900010947915138950L);
    private static int keyLongL = 0;
    private static int levelM = (1024 >>> 232 | 1024 << ~232 + 1) & ~0;
    private static long intKeyN = Long.reverse(2900010947915138950L);
    private static int keyLongO = Integer.reverse(-1610612736);
    private static int intKeyP = (40 >>> 35 | 40 << ~35 + 1) & ~0;
    private static String[] decryptedCache = new String[keyLongO];
    private static String[] encryptedStrings = new String[intKeyP];
    private static long keySeed;
    final VelocityAntiBotBootstrap core;
    private static int versionKeyA = 0;

    @Override
    public void refresh() {
        this.core.onHeartbeat();
    }

    private static void initStrings() {
        try {
            keySeed = 7053653901124795411L;
            long seed = keySeed ^ 0x7092154777bf9b5aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey key = keyFactory.generateSecret(keySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);

            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoderF2.resolve("", (byte) 79, 67);
                        encryptedStrings[1] = StringDecoderC2.lookup("", (byte) 79, 68);
                        encryptedStrings[2] = StringDecoderC3.decode("", (byte) 79, 65);
                        encryptedStrings[3] = StringDecoderA.resolve("", (byte) 79, 67);
                        encryptedStrings[4] = StringDecoderE2.resolve("", (byte) 79, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderK.lookup("", (byte) 79, 68);
                        encryptedStrings[1] = StringDecoderA.decode("", (byte) 79, 65);
                        encryptedStrings[2] = DescriptorDecoder3.decrypt("", (byte) 79, 66);
                        encryptedStrings[3] = StringDecoder2.fetch("", (byte) 79, 69);
                        encryptedStrings[4] = StringDecryptorE2.decrypt("", (byte) 79, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderC3.fetch("", (byte) 79, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = ByteStringDecoder.fetch("", (byte) 79, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    @Override
    public ObjectHandler getSecondaryHandler() {
        return new SecondaryHandler(this.core, this.core.getProxy());
    }

    @Override
    public void stop() {
        try {
            Collection<RegisteredServer> registeredServers = this.core.getProxy().getAllServers();
            if (registeredServers == null || registeredServers.isEmpty()) {
                return;
            }

            List<String> servers = registeredServers.stream().map((s) -> {
                ServerInfo info = s.getServerInfo();
                return info.getName() + separatorFor(levelM, intKeyN) + info.getAddress();
            }).collect(Collectors.toList());
            this.core.antiBot.getDataManager().getStore().put(pluginKeyFor(intKeyF & keyLongG, keyLongH), String.join(joinSeparatorFor(intKeyI & nameIndexJ, keyLongK), servers));
        } catch (NoSuchMethodError ignored) {
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        return keyLongL != 0;
    }

    // Bootstrap for the string call sites: links them to a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ProxyBridge.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(BootstrapStrings.fetch("", (byte) 114, 69),
                            ProxyBridge.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderF2.load("", (byte) 114, 70) + name
                    + MessageStrings.decode("", (byte) 114, 65) + type.toString(), e);
        }
    }

    @Override
    public ProxyAdapter getConfig() {
        ProxyServer proxyServer = this.core.getProxy();
        return new VelocityProxyAdapter(this.core, proxyServer, ProxyConsoleSender.create(proxyServer, proxyServer.getConsoleCommandSource()));
    }

    @Override
    public void flush() {
        this.core.onDisableCore();
    }

    @Override
    public ConfigAccessor getSettings() {
        return new ConfigStorageAdapter(this);
    }

    @Override
    public DataFileNaming[] getPlugins() {
        return this.core.newFilterArray();
    }

    @Override
    public TaskScheduler configure(boolean async) {
        return new SchedulerFacade(this.core.getLoader());
    }

    @Override
    public void reset() {
        this.core.onReload();
    }

    @Override
    public AntiBotCipherText getScheduler() {
        ProxyVersion version = this.core.getProxy().getVersion();
        return new AntiBotCipherText(version.getName(), version.getVersion(), version.getVersion() + versionSeparatorFor(versionKeyA, seedB) + version.getVendor() + vendorSeparatorFor(versionKeyB, keyLongD), BotCheckSettings.DEFAULT, keyLongE != 0);
    }

    @Override
    public void start() {
        this.core.onShutdown();
    }

    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long desSeed = 7L;
        long seed2 = desSeed ^ seed ^ 0x7092154777bf9b5aL;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecryptorF.load("", (byte) 76, 70));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed2 >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed2 << i * 8 >>> 56);
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey key = keyFactory.generateSecret(keySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    @Override
    public StorageProvider getStorage() {
        return new PluginChannelHandler(this.core);
    }

    @Override
    public ObjectHandler getPrimaryHandler() {
        return new CommandFilter(this.core);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String separatorFor(int id, long location) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType());
                linkage = CallSiteLinkage.keep(0, site, null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(0, null, e);
            }
        }

        try {
            Object value = linkage.get();
            return (String)((CallSite)value).getTarget().invokeExact(id, location);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = (CallSiteLinkage) CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle current = MethodHandles.lookup().findStatic(ProxyBridge.class, "", bootstrapType());
                linkage = CallSiteLinkage.keep(1, current, (LinkageError)null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(1, (Object)null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(1, (Object)null, e);
            }
        }

        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringIntLongType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    private static String pluginKeyFor(int id, long location) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType());
                linkage = CallSiteLinkage.keep(2, site, null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(2, null, e);
            }
        }

        try {
            Object value = linkage.get();
            return (String)((CallSite)value).getTarget().invokeExact(id, location);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    private static String joinSeparatorFor(int id, long location) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType());
                linkage = CallSiteLinkage.keep(3, site, null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(3, null, e);
            }
        }

        try {
            Object value = linkage.get();
            return (String)((CallSite)value).getTarget().invokeExact(id, location);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    private static String versionSeparatorFor(int id, long location) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType());
                linkage = CallSiteLinkage.keep(4, site, null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(4, null, e);
            }
        }

        try {
            Object value = linkage.get();
            return (String)((CallSite)value).getTarget().invokeExact(id, location);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    private static String vendorSeparatorFor(int id, long location) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringIntLongType());
                linkage = CallSiteLinkage.keep(5, site, null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(5, null, e);
            }
        }

        try {
            Object value = linkage.get();
            return (String)((CallSite)value).getTarget().invokeExact(id, location);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(6);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int id, Object value, LinkageError error) {
            CallSiteLinkage linkage = new CallSiteLinkage(value, error);
            cells.compareAndSet(id, null, linkage);
            return (CallSiteLinkage)cells.get(id);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... parameters) {
            try {
                Object value = bootstrap.invokeWithArguments(parameters);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    CallSite site = (CallSite)value;
                    if (!site.getTarget().type().equals(parameters[2])) {
                        throw new WrongMethodTypeException();
                    } else {
                        return value;
                    }
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... parameters) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object value = bootstrap.invokeWithArguments(parameters);
                    return MethodHandles.identity((Class)parameters[2]).invoke(value);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError error;
            if (e.getCause() instanceof LinkageError) {
                error = (LinkageError)e.getCause();
            } else {
                error = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    error = new IllegalAccessError(e.getMessage());
                }

                if (e instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(e.getMessage());
                }

                if (e instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(e.getMessage());
                }

                error.initCause(e.getCause() == null ? e : e.getCause());
            }

            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }

    @Generated
    public ProxyBridge(VelocityAntiBotBootstrap core) {
        this.core = core;
    }

    static {
        initStrings();
    }
}
