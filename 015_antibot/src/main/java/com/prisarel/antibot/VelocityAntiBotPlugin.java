package com.prisarel.antibot;

import com.velocitypowered.api.proxy.ConsoleCommandSource;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.util.ProxyVersion;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class VelocityAntiBotPlugin implements BotCheckEngine {

    private final PluginContext context;
    private static String[] decodedStrings;
    private static long maskG;
    private static int maskL;
    private static int keyJ;
    private static int stringCount;
    private static int maskF;
    private static long keyK;
    private static int maskC;
    private static long keyE;
    private static int maskA = Integer.reverse(0);
    private static int maskI;
    private static int encodedCount;
    private static long keyD;
    private static int encryptedStrings = 0 >>> 133 | 0 << -133;
    private static int seedH;
    private static int decodedSize;
    private static long seedN;
    private static int cacheSize;
    private static String[] decryptedCache;
    private static int encodedMask;
    private static long encodedSeed;
    private static long maskM;
    private static long cipherKey;

    static {
        maskC = (0 >>> 126 | 0 << ~126 + 1) & ~0;
        keyD = Long.reverse(6755626631542188729L);
        keyE = Long.reverse(8070450532247928832L);
        maskF = Integer.reverse(Integer.MIN_VALUE);
        maskG = Long.reverse(3296862117721647801L);
        seedH = Integer.reverse(0);
        maskI = 32 >>> 100 | 32 << ~100 + 1;
        keyJ = (-1 >>> 30 | -1 << -30) & ~0;
        keyK = Long.reverse(3296862117721647801L);
        maskL = Integer.reverse(-1073741824);
        maskM = Long.reverse(6755626631542188729L);
        seedN = Long.reverse(8070450532247928832L);
        stringCount = Integer.reverse(0);
        encodedCount = (1024 >>> 8 | 1024 << ~8 + 1) & ~0;
        encodedMask = (-1 >>> 90 | -1 << ~90 + 1) & ~0;
        encodedSeed = Long.reverse(3296862117721647801L);
        cacheSize = (10 >>> 129 | 10 << -129) & ~0;
        decodedSize = Integer.reverse(-1610612736);
        decryptedCache = new String[cacheSize];
        decodedStrings = new String[decodedSize];
        initStrings();
    }

    @Override
    public void load() {
        context.load();
    }

    @Override
    public void save() {
        try {
            Collection<RegisteredServer> allServers = context.getServer().getAllServers();
            if (allServers != null && !allServers.isEmpty()) {
                List<String> servers = allServers.stream().map(server -> {
                    ServerInfo serverInfo = server.getServerInfo();
                    return serverInfo.getName() + decryptString2(encodedCount & encodedMask, encodedSeed)
                            + serverInfo.getAddress();
                }).collect(Collectors.toList());
                ((PluginContext) context).bridge.getMessages().getStore()
                        .put(decryptString3(maskI & keyJ, keyK), String.join(decryptString4(maskL, maskM ^ seedN), servers));
            }
        } catch (NoSuchMethodError e) {}
    }

    @Override
    public void reset() {
        context.reset();
    }

    @Override
    public void flush() {
        context.flush();
    }

    @Override
    public void start() {
        context.start();
    }

    @Override
    public CheckResult enable(boolean s) {
        return new VelocityTaskScheduler(context.getLoader());
    }

    @Override
    public Callback2 getOutgoingQueue() {
        ProxyServer proxyServer = context.getServer();
        return new LoginListener(context, proxyServer);
    }

    @Override
    public Callback2 getIncomingQueue() {
        return new CommandFilter2(context);
    }

    @Override
    public PluginDataFile[] getEntries() {
        return context.getDataFiles();
    }

    @Override
    public AntiBotPlatform getStatistics() {
        ProxyServer proxyServer = context.getServer();
        ConsoleCommandSource consoleCommandSource = proxyServer.getConsoleCommandSource();
        return new VelocityAntiBotPlatform(context, proxyServer, ConsoleSender.create(proxyServer, consoleCommandSource));
    }

    @Override
    public boolean isBlocked(String s) {
        return stringCount != 0;
    }

    @Override
    public void stop() {
        ErrorReporter.report(context, maskA != 0, encryptedStrings != 0);
    }

    @Override
    public ClassSession getSettings() {
        return new ChannelBridge(context);
    }

    @Override
    public EncryptedRecord getConfig() {
        ProxyVersion proxyVersion = context.getServer().getVersion();
        return new EncryptedRecord(
        proxyVersion.getName(),
        proxyVersion.getVersion(),
        proxyVersion.getVersion() + decryptString0(maskC, keyD ^ keyE) + proxyVersion.getVendor()
        + decryptString1(maskF, maskG),
        ServerType.VELOCITY,
        seedH != 0);
    }

    private static java.lang.Object bootstrap(
    java.lang.invoke.MethodHandles.Lookup lookup,
    java.lang.String name,
    java.lang.invoke.MethodType descriptor) {
        try {
            return new java.lang.invoke.MutableCallSite(
            lookup
                .findStatic(
                VelocityAntiBotPlugin.class,
                new String(new byte[] {(byte) 97}, java.nio.charset.StandardCharsets.UTF_8),
                java.lang.invoke.MethodType.fromMethodDescriptorString(
                StringDecoder14.decodeB("", (byte) 118, 66), VelocityAntiBotPlugin.class.getClassLoader()))
                .asType(descriptor));
        } catch (Exception exception) {
            throw new RuntimeException(StringDecoder8.decodeC("", (byte) 118, 67) + name + StringDecoder6.decodeF("", (byte) 118,
            70) + descriptor.toString(), exception);
        }
    }

    // Decrypts and caches one string; resolved by name from the call-site bootstrap
    private static String a(int stringIdx, long key)
    throws InvalidAlgorithmParameterException,
    InvalidKeyException,
    InvalidKeySpecException,
    BadPaddingException,
    IllegalBlockSizeException {
        long actualKey = key ^ 0xeL ^ 0xdf7d6dd7e899cef2L;
        if (decryptedCache[stringIdx] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ChunkStringHelper.decodeF("", (byte) 58, 70));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (actualKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((actualKey << (i * 8)) >>> 56); // Shift to get each byte
            }
            cipher.init(Cipher.DECRYPT_MODE,
            factory.generateSecret(new DESKeySpec(keyBytes)),
            new IvParameterSpec(new byte[8]));

            decryptedCache[stringIdx] =
            new String(cipher.doFinal(Base64.getDecoder().decode(decodedStrings[stringIdx])),
            StandardCharsets.UTF_8);
        }
        return decryptedCache[stringIdx];
    }

    private static void initStrings() {
        try {
            cipherKey = -7109569629672766534L;
            long actualKey = cipherKey ^ 0xdf7d6dd7e899cef2L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (actualKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((actualKey << (i * 8)) >>> 56); // Shift to get each byte
            }
            cipher.init(
            Cipher.DECRYPT_MODE,
            factory.generateSecret(new DESKeySpec(keyBytes)),
            new IvParameterSpec(new byte[8]));

            int stringCount = 1;
            for (int i = 0; i < stringCount; i++) {
                switch (i) {
                    case 0 -> {
                        decodedStrings[0] =
                        StringDecoder2.decodeD("", (byte) 115, 68);
                        decodedStrings[1] =
                        ChunkStringHelper.decodeE("", (byte) 115, 69);
                        decodedStrings[2] =
                        StringDecoder10.decodeF("", (byte) 115, 70);
                        decodedStrings[3] =
                        ExceptionStrings.decodeB("", (byte) 115, 66);
                        decodedStrings[4] =
                        StringDecoder5.decodeA("", (byte) 115, 65);
                    }
                    case 1 -> {
                        decodedStrings[0] =
                        ByteStringHelper.decodeF("", (byte) 115, 70);
                        decodedStrings[1] =
                        StringDecoder12.decodeA("", (byte) 115, 65);
                        decodedStrings[2] =
                        ExceptionStrings.decodeD("", (byte) 115, 68);
                        decodedStrings[3] =
                        StringDecoder10.decodeF("", (byte) 115, 70);
                        decodedStrings[4] =
                        StringCrypt.decodeA("", (byte) 115, 65);
                    }
                    case 2 -> {
                        decodedStrings[0] =
                        TextDecoder.decodeF("", (byte) 115, 70);
                    }
                    case 4 -> {
                        decodedStrings[0] =
                        CharDecoder.decodeD("", (byte) 115, 68);
                    }
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static final class CallSiteLink {

        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLink> cells =
        new java.util.concurrent.atomic.AtomicReferenceArray<>(6);

        final Object value;

        final LinkageError error;

        CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLink keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLink(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) result)
                .getTarget()
                .type()
                .equals(arguments[2])) throw new java.lang.invoke.WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2])
                .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError t = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
            t = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) t = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) t = new NoSuchFieldError(e.getMessage());
            t.initCause(e.getCause() == null ? e : e.getCause());
            return t;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        CallSiteLink link = CallSiteLink.cells.get(1);
        if (link == null) try {
            link = CallSiteLink.keep(
            1,
            java.lang.invoke
            .MethodHandles
            .lookup()
            .findStatic(VelocityAntiBotPlugin.class, "", bootstrapType()),
            null);
        } catch (ReflectiveOperationException e) {
            link =
            CallSiteLink.keep(
            1,
            null,
            CallSiteLink.failure(e));
        } catch (LinkageError e) {
            link =
            CallSiteLink.keep(
            1,
            null,
            e);
        }
        return (java.lang.invoke.MethodHandle) link.get();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        return java.lang.invoke.MethodType.methodType(
        Object.class,
        new Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class });
    }

    private static java.lang.invoke.MethodType decryptType() {
        return java.lang.invoke.MethodType.methodType(
        String.class,
        new Class<?>[] { Integer.TYPE, Long.TYPE });
    }

    private static String decryptString0(int stringIdx, long key) {
        CallSiteLink link =
        CallSiteLink.cells.get(0);
        if (link == null) try {
            link =
            CallSiteLink.keep(
            0,
            CallSiteLink.site(
            bootstrapHandle(),
            java.lang.invoke.MethodHandles.lookup(),
            "",
            decryptType()),
            null);
        } catch (LinkageError e) {
            link =
            CallSiteLink.keep(
            0,
            null,
            e);
        }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(stringIdx, key);
        } catch (Throwable e) {
            throw CallSiteLink.pass(e);
        }
    }

    private static String decryptString1(int stringIdx, long key) {
        CallSiteLink link =
        CallSiteLink.cells.get(2);
        if (link == null) try {
            link =
            CallSiteLink.keep(
            2,
            CallSiteLink.site(
            bootstrapHandle(),
            java.lang.invoke.MethodHandles.lookup(),
            "",
            decryptType()),
            null);
        } catch (LinkageError e) {
            link =
            CallSiteLink.keep(
            2,
            null,
            e);
        }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(stringIdx, key);
        } catch (Throwable e) {
            throw CallSiteLink.pass(e);
        }
    }

    private static String decryptString2(int stringIdx, long key) {
        CallSiteLink link =
        CallSiteLink.cells.get(3);
        if (link == null) try {
            link =
            CallSiteLink.keep(
            3,
            CallSiteLink.site(
            bootstrapHandle(),
            java.lang.invoke.MethodHandles.lookup(),
            "",
            decryptType()),
            null);
        } catch (LinkageError e) {
            link =
            CallSiteLink.keep(
            3,
            null,
            e);
        }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(stringIdx, key);
        } catch (Throwable e) {
            throw CallSiteLink.pass(e);
        }
    }

    private static String decryptString3(int stringIdx, long key) {
        CallSiteLink link =
        CallSiteLink.cells.get(4);
        if (link == null) try {
            link =
            CallSiteLink.keep(
            4,
            CallSiteLink.site(
            bootstrapHandle(),
            java.lang.invoke.MethodHandles.lookup(),
            "",
            decryptType()),
            null);
        } catch (LinkageError e) {
            link =
            CallSiteLink.keep(
            4,
            null,
            e);
        }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(stringIdx, key);
        } catch (Throwable e) {
            throw CallSiteLink.pass(e);
        }
    }

    private static String decryptString4(int stringIdx, long key) {
        CallSiteLink link =
        CallSiteLink.cells.get(5);
        if (link == null) try {
            link =
            CallSiteLink.keep(
            5,
            CallSiteLink.site(
            bootstrapHandle(),
            java.lang.invoke.MethodHandles.lookup(),
            "",
            decryptType()),
            null);
        } catch (LinkageError e) {
            link =
            CallSiteLink.keep(
            5,
            null,
            e);
        }
        try {
            return (String) ((java.lang.invoke.CallSite) link.get()).getTarget().invokeExact(stringIdx, key);
        } catch (Throwable e) {
            throw CallSiteLink.pass(e);
        }
    }
}
