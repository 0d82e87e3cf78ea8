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

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class AntiBotProxyHandler implements BotCheckHandler {

    private final AbstractVelocityBootstrap proxy;

    @Override
    public BotProfile getProtocolHandler() {
        ProxyVersion version = proxy.getProxy().getVersion();
        return new BotProfile(version.getName(), version.getVersion(), version.getVersion() + decodeVersion(versionFlagA & versionMaskA, versionKeyA)
                + version.getVendor() + decodeVendor(versionMaskB, versionKeyB ^ versionKeyC), ActionKind.PROXY, (versionFlagB != 0));
    }

    @Override
    public void reset() {
        proxy.notifyReload();
    }

    @Override
    public PayloadCodec2 getSessionTracker() {
        return new ChannelManager(proxy);
    }

    @Override
    public StorageConfig[] getEvents() {
        return proxy.createCommands();
    }

    @Override
    public void onLeave() {
        try {
            Collection<RegisteredServer> servers = proxy.getProxy().getAllServers();
            if (servers != null && !servers.isEmpty()) {
                List<String> list = servers.stream().map(server -> {
                    ServerInfo serverInfo =  server.getServerInfo();
                    return serverInfo.getName() + decodeAddressSeparator(serverMaskC, serverKeyC ^ serverKeyD) + serverInfo.getAddress();
                }).collect(Collectors.toList());
                proxy.core.getContext().getStore().set(decodeCommand(serverMaskA, serverKeyA), String.join(decodeListSeparator(serverMaskB, serverKeyB), list));
            }
        } catch (NoSuchMethodError ignored) {}
    }

    @Override
    public Dispatcher getConnectionState() {
        return new CommandFilter2(proxy);
    }

    @Override
    public boolean isBlocked(String str) {
        return enabledFlag != 0;
    }

    @Override
    public Platform getConfig() {
        ProxyServer server = proxy.getProxy();
        return new VelocityPlatform(proxy, server, VelocityConsoleSender.create(server, server.getConsoleCommandSource()));
    }

    @Override
    public TaskScheduler2 withEnabled(boolean isPremium) {
        return new VelocityTaskScheduler(proxy.getLoader());
    }

    @Override
    public void onTick() {
        proxy.notifyStart();
    }

    @Override
    public void onJoin() {
        Logger2.setup(proxy, (proxyFlagA != 0), (proxyFlagB != 0));
    }

    @Override
    public void start() {
        proxy.notifyStop();
    }

    @Override
    public Dispatcher getBackupState() {
        return new LoginListener2(proxy, proxy.getProxy());
    }

    @Override
    public void stop() {
        proxy.notifyShutdown();
    }

    private static int proxyFlagA = Integer.reverse(0);
    private static int proxyFlagB;
    private static int enabledFlag;

    private static int versionFlagA;
    private static int versionMaskA;
    private static long versionKeyA;
    private static int versionMaskB;
    private static long versionKeyB;
    private static long versionKeyC;
    private static int versionFlagB;

    private static int serverMaskA;
    private static long serverKeyA;
    private static int serverMaskB;
    private static long serverKeyB;
    private static int serverMaskC;
    private static long serverKeyC;
    private static long serverKeyD;

    private static int cacheSize;
    private static long timeoutKey;

    private static String[] decryptedCache;

    private static int encryptedSize;

    private static String[] encryptedStrings;

    static {
        proxyFlagB = Integer.reverse(0);
        versionFlagA = 0 >>> 154 | 0 << ~154 + 1;
        versionMaskA = -1 >>> 60 | -1 << -60;
        versionKeyA = Long.reverse(4074222384397223039L);
        versionMaskB = (1024 >>> 170 | 1024 << -170) & ~0;
        versionKeyB = Long.reverse(-393348445954308993L);
        versionKeyC = Long.reverse(-4467570830351532032L);
        versionFlagB = 0 >>> 63 | 0 << -63;
        serverMaskA = (4 >>> 129 | 4 << ~129 + 1) & ~0;
        serverKeyA = Long.reverse(4074222384397223039L);
        serverMaskB = (786432 >>> 242 | 786432 << ~242 + 1) & ~0;
        serverKeyB = Long.reverse(4074222384397223039L);
        enabledFlag = Integer.reverse(0);
        serverMaskC = (262144 >>> 80 | 262144 << ~80 + 1) & ~0;
        serverKeyC = Long.reverse(-393348445954308993L);
        serverKeyD = Long.reverse(-4467570830351532032L);
        cacheSize = -2147483646 >>> 31 | -2147483646 << ~31 + 1;
        encryptedSize = Integer.reverse(-1610612736);
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedSize];
        initStrings();
    }


    private static void initStrings() {
        try {
            timeoutKey = -134950053380796065L;
            long key = timeoutKey ^ 0x536d48ac0c22db2aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < keyBytes.length; ++i) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            SecretKey secretKey = factory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int i = 0; i < rounds; i++) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = StringDecoderH.decrypt("", (byte) 73, 0x43);
                        encryptedStrings[1] = CipherMessages.decode("", (byte) 73, 0x42);
                        encryptedStrings[2] = StringDecoder4.decrypt("", (byte) 73, 0x43);
                        encryptedStrings[3] = CipherMessages.decode("", (byte) 73, 0x42);
                        encryptedStrings[4] = StringDecoder12.unscramble("", (byte) 73, 0x45);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = ErrorMessages.unscramble("", (byte) 73, 0x45);
                        encryptedStrings[1] = StringDecoderH.decrypt("", (byte) 73, 0x43);
                        encryptedStrings[2] = StringDecoderA2.deobfuscate("", (byte) 73, 0x46);
                        encryptedStrings[3] = ErrorStrings.unmask("", (byte) 73, 0x44);
                        encryptedStrings[4] = StringDecoderE2.decipher("", (byte) 73, 0x41);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderG.decipher("", (byte) 73, 0x41);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoder15.decipher("", (byte) 73, 0x41);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    // Decrypts the string stored at the given index on first use and caches it
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long mixedKey = key ^ 0x43L ^ 0x536d48ac0c22db2aL;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderC4.decrypt("", (byte) 17, 0x43));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int i = 1; i < keyBytes.length; ++i) {
                keyBytes[i] = (byte) (mixedKey << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotProxyHandler.class, new String(new byte[]{97},
                    StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder4.decode("", (byte) 0, 0x42),
                            AntiBotProxyHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderA2.decrypt("", (byte) 0, 0x43) + methodName + StringDecoderC2.unscramble("", (byte) 0, 0x45) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

    private static String decodeVersion(int i, long j) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(AntiBotProxyHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.reportFailure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class[] types = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType decodeType() {
        Class[] types = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, types);
    }

    private static String decodeVendor(int i, long j) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeAddressSeparator(int i, long j) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeCommand(int i, long j) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeListSeparator(int i, long j) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.bootstrap(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(6);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        // Stores the first linkage result for the cell and returns whichever one won
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object bootstrap(MethodHandle target, Object... args) {
            try {
                final Object result = target.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                final CallSite callSite = (CallSite) result;
                if (!callSite.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle mh, Object... bsmArgs) {
            try {
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final MethodHandle identity = MethodHandles.identity((Class<?>) bsmArgs[2]);
                final Object invokeWithArguments = mh.invokeWithArguments(bsmArgs);
                return identity.invoke(invokeWithArguments);
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError reportFailure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(e.getMessage());
            }
            linkageError.initCause(e.getCause() == null ? e : e.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }

    }

}
