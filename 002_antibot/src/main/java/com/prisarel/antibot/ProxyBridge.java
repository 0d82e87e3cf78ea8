package com.prisarel.antibot;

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
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.plugin.PluginDescription;

final class ProxyBridge implements ProxyFacade {

    final BungeeAntiBotBootstrap host;

    @Override
    public void close() {
        this.host.reset();
    }

    @Override
    public TaskScheduler getConfig(boolean flag) {
        return new BungeeTaskScheduler(this.host.getItems());
    }

    @Override
    public PlatformApi getConsole() {
        ProxyServer proxyServer = this.host.getSettings();
        return new BungeeBotPlatform(this.host, proxyServer, BungeeCommandSender.of(proxyServer, proxyServer.getConsole()));
    }

    @Override
    public void broadcastServers() {
        try {
            Map<String, ServerInfo> servers = this.host.getServers();
            if (servers != null && !servers.isEmpty()) {
                List<String> serverInfoList = servers.entrySet().stream().map((entry) -> entry.getKey() + entrySeparator(maskFour, seedEta ^ seedIota) + entry.getValue().getSocketAddress()).collect(Collectors.toList());
                this.host.core.getServices().getDiagnostics().put(serversKey(flagBitsTwo & maskOne, seedTheta), String.join(listDelimiter(signBit, seedDelta ^ seedGamma), serverInfoList));
            }
        } catch (NoSuchMethodError ignored) {
        }
    }

    @Override
    public Sink getCommands() {
        return new PlayerSessionListener2(host, host.getSettings());
    }

    @Override
    public void reload() {
        this.host.reloadIfEnabled();
    }

    @Override
    public void flush() {
        this.host.flush();
    }

    @Override
    public Sink getListeners() {
        return new TaskRunnerImpl(this.host);
    }

    @Override
    public void stop() {
        this.host.stop();
    }

    @Generated
    public ProxyBridge(BungeeAntiBotBootstrap host) {
        this.host = host;
    }

    @Override
    public PacketChannel getDelegate() {
        return new YamlConfigAdapter2(this);
    }

    @Override
    public EncryptedConfig getVersionInfo() {
        ProxyServer server = host.getSettings();
        return new EncryptedConfig(
                server.getName(), server.getVersion(), server.getVersion(),
                Severity.NORMAL, flagBits != 0);
    }

    // Returns true when the plugin's name or author differs from the expected values.
    @Override
    public boolean hasPermission(final String id) {
        int result = resultBaseFlag;
        PluginDescription description = this.host.getItems().getDescription();
        if (!description.getName().equals(id)) {
            AppLogger.d(nameMismatchPrefix(maskSeven, seedLambda ^ seedEpsilon) + description.getName()
                    + nameMismatchSuffix(maskFive & maskThree, seedZeta), new Object[zeroCount]);
            result = resultFlagA;
        }

        if (!description.getAuthor().equals(expectedAuthor(maskTwo, seedMu ^ seedKappa))) {
            AppLogger.d(authorMismatchMessage(maskSix, seedAlpha ^ seedBeta), new Object[zeroCountTwo]);
            result = flagMask;
        }

        return (result & 1) != 0;
    }

    @Override
    public LogFileLayout[] getServer() {
        return host.close();
    }

    // Decrypts and caches the string at the given index; resolved by name through the call-site bootstrap.
    private static String a(final int index, final long seed) throws
            InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException {
        long key = seed ^ 0x0000000000000036L ^ 0x12fbca85aa13bcfaL;
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderG.B("", (byte) 61, 66));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56L));

            for (int position = 1; position < 8; ++position) {
                keyBytes[position] = (byte) ((int) (key << position * 8 >>> 56L));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedCache[index];
    }

    private static long cipherKey;

    private static void loadEncryptedStrings() {
        try {
            cipherKey = 4004053498513131674L;
            long keyBits = cipherKey ^ 0x12fbca85aa13bcfaL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = ((byte) (keyBits >>> 56));
            int index;
            for (index = 1; index < 8; ++index) {
                keyBytes[index] = ((byte) (keyBits << index * 8 >>> 56));
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (index = 0; index < 1; ++index) {
                switch (index) {
                    case 0: {
                        encodedStrings[0] =
                                StringDecoderC2.A("", (byte) 46, 65);
                        encodedStrings[1] =
                                KeyStringDecoder.A("", (byte) 46, 65);
                        encodedStrings[2] =
                                StringDecoderA2.E("", (byte) 46, 69);
                        encodedStrings[3] =
                                StringDecoderE.C("", (byte) 46, 67);
                        encodedStrings[4] =
                                StringDecoderD.A("", (byte) 46, 65);
                        encodedStrings[5] =
                                StringDecoderB.F("", (byte) 46, 70);
                        encodedStrings[6] =
                                ErrorTextDecoder.A("", (byte) 46, 65);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] =
                                StringDecoderE.B("", (byte) 46, 66);
                        encodedStrings[1] =
                                Base64StringDecoder.B("", (byte) 46, 66);
                        encodedStrings[2] =
                                StringDecoderA2.F("", (byte) 46, 70);
                        encodedStrings[3] =
                                StringDecoderK.C("", (byte) 46, 67);
                        encodedStrings[4] =
                                StringDecoderA.E("", (byte) 46, 69);
                        encodedStrings[5] =
                                StringDecoderA2.C("", (byte) 46, 67);
                        encodedStrings[6] =
                                StringDecoderA.E("", (byte) 46, 69);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] =
                                StringDecoderC.A("", (byte) 46, 65);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] =
                                Base64StringDecoder.F("", (byte) 46, 70);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public ChannelRegistrar getChannelRegistrar() {
        return new BungeeChannelRegistrar(host);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String[] encodedStrings;
    private static String[] decodedCache;
    private static int decodedCount;
    private static int encodedCount;
    private static int resultBaseFlag;
    private static int maskSeven;
    private static int maskFive;
    private static long seedLambda;
    private static int maskThree;
    private static int resultFlagA;
    private static int signBit;
    private static long seedMu;
    private static long seedKappa;
    private static int zeroCountTwo;
    private static int maskSix;
    private static long seedAlpha;
    private static long seedBeta;
    private static int flagBits = Integer.reverse(0);
    private static int flagMask;
    private static long seedEpsilon;
    private static long seedZeta;
    private static int zeroCount;
    private static int maskFour;
    private static long seedEta;
    private static long seedIota;
    private static int maskTwo;
    private static long seedTheta;
    private static long seedDelta;
    private static long seedGamma;
    private static int flagBitsTwo = Integer.reverse(0);
    private static int maskOne;

    static {
        maskOne = ~0 & (-1 >>> 196 | -1 << ~196 + 1);
        seedTheta = Long.reverse(3823715592523909612L);
        signBit = Integer.reverse(-2147483648);
        seedDelta = Long.reverse(6417788977889315308L);
        seedGamma = Long.reverse(7782220156096217088L);
        resultBaseFlag = ~0 & (0 >>> 200 | 0 << -200);
        maskSeven = Integer.reverse(1073741824);
        seedLambda = Long.reverse(6417788977889315308L);
        seedEpsilon = Long.reverse(7782220156096217088L);
        maskFive = 402653184 >>> 59 | 402653184 << -59;
        maskThree = ~0 & (-1 >>> 183 | -1 << -183);
        seedZeta = Long.reverse(3823715592523909612L);
        zeroCount = ~0 & (0 >>> 178 | 0 << -178);
        resultFlagA = Integer.reverse(-2147483648);
        maskTwo = ~0 & (64 >>> 196 | 64 << -196);
        seedMu = Long.reverse(6417788977889315308L);
        seedKappa = Long.reverse(7782220156096217088L);
        maskSix = Integer.reverse(-1610612736);
        seedAlpha = Long.reverse(6417788977889315308L);
        seedBeta = Long.reverse(7782220156096217088L);
        zeroCountTwo = Integer.reverse(0);
        flagMask = ~0 & (8192 >>> 77 | 8192 << ~77 + 1);
        maskFour = 12582912 >>> 149 | 12582912 << -149;
        seedEta = Long.reverse(6417788977889315308L);
        seedIota = Long.reverse(7782220156096217088L);
        decodedCount = 7 >>> 0 | 7 << -0;
        encodedCount =
                Integer.reverse(-536870912);
        decodedCache = new String[decodedCount];
        encodedStrings = new String[encodedCount];

        loadEncryptedStrings();
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(8);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError)
                return (LinkageError) error.getCause();
            LinkageError failure = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException)
                failure = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException)
                failure = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException)
                failure = new NoSuchFieldError(error.getMessage());
            failure.initCause((error.getCause() == null) ? error : error.getCause());
            return failure;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    // Each of the following string accessors links lazily to the decryption method through its own call site.
    private static String entrySeparator(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null)
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null)
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(
                        ProxyBridge.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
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

    // Bootstrap for the string call sites: binds them to the static method named "a".
    private static Object d(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(
                    ProxyBridge.class, new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ErrorStringDecoder.E("", (byte) 61, 69),
                            ProxyBridge.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageTextDecoder.A("", (byte) 61, 65) +
                    name + ConfigTextDecoder.A("", (byte) 61, 65) + type.toString(), e);
        }
    }

    private static String serversKey(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String listDelimiter(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String nameMismatchPrefix(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String nameMismatchSuffix(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String expectedAuthor(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String authorMismatchMessage(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
}
