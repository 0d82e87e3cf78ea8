package com.prisarel.antibot;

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

final class BungeeBridge implements ServerBridge {

    private static long delimiterKey;
    private static long labelKey;
    private static long authorMask;
    private static int encodedCount;
    private static int cacheSize;
    private static int maskJ;
    private static int entryIndex;
    private static int suffixIndex;
    private static long keyM;
    private static long authorWarningKey;

    final BungeeAntibotBase plugin;

    private static long nameWarningKey;
    private static int VERBOSE = 0 >>> 4 | 0 << -4;
    private static String[] decodedCache;
    private static long authorWarningMask;
    private static long entryKey;
    private static long authorKey;
    private static long suffixMask;
    private static int maskI;
    private static String[] encodedStrings;
    private static int flagsO;
    private static int flagsH;
    private static long delimiterMask;
    private static int maskV;
    private static int authorWarningIndex;
    private static int authorIndex;
    private static int labelIndex = 0 >>> 221 | 0 << -221;
    private static int delimiterIndex;
    private static long cipherSeed;

    static {
        // table indexes and keys passed to the encrypted string call sites
        labelKey = Long.reverse(8370765144865565956L);
        delimiterIndex = Integer.reverse(Integer.MIN_VALUE);
        delimiterKey = Long.reverse(-5031947346189030140L);
        delimiterMask = Long.reverse(-3602879701896396800L);
        flagsH = (0 >>> 52 | 0 << -52) & ~0;
        maskI = (512 >>> 72 | 512 << ~72 + 1) & ~0;
        maskJ = Integer.reverse(-1);
        nameWarningKey = Long.reverse(8370765144865565956L);
        suffixIndex = Integer.reverse(-1073741824);
        keyM = Long.reverse(-5031947346189030140L);
        suffixMask = Long.reverse(-3602879701896396800L);
        flagsO = (2048 >>> 107 | 2048 << ~107 + 1) & ~0;
        authorIndex = Integer.reverse(536870912);
        authorKey = Long.reverse(-5031947346189030140L);
        authorMask = Long.reverse(-3602879701896396800L);
        authorWarningIndex = Integer.reverse(-1610612736);
        authorWarningKey = Long.reverse(-5031947346189030140L);
        authorWarningMask = Long.reverse(-3602879701896396800L);
        maskV = 1024 >>> 106 | 1024 << -106;
        entryIndex = Integer.reverse(1610612736);
        entryKey = Long.reverse(8370765144865565956L);
        cacheSize = (234881024 >>> 25 | 234881024 << -25) & ~0;
        encodedCount = Integer.reverse(-536870912);
        decodedCache = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        loadEncodedStrings();
    }

    @Override
    public ChatMessageType2 getPendingQueue() {
        return new BotChatFilter(this.plugin);
    }

    @Override
    public void start() {
        this.plugin.reloadCore();
    }

    @Override
    public CipherStrings getListener() {
        ProxyServer proxyServer = this.plugin.getProxy();
        return new CipherStrings(proxyServer.getName(), proxyServer.getVersion(), proxyServer.getVersion(), SideType.BUNGEE, VERBOSE != 0);
    }

    @Override
    public void load() {
        this.plugin.onDisableCore();
    }

    @Override
    public MessageHandler getStatistics() {
        return new ChannelRegistrar2(this.plugin);
    }

    @Override
    public ConfigAccessor getSessions() {
        return new YamlConfigProvider(this);
    }

    @Override
    public FileStorage[] getEntries() {
        return this.plugin.createStrategyArray();
    }

    @Override
    public ChatMessageType2 getQueue() {
        return new LoginListener(this.plugin.getProxy());
    }

    @Override
    public void flush() {
        this.plugin.stopCore();
    }

    @Override
    public void reset() {
        try {
            Map<String, ServerInfo> servers = this.plugin.getServers();
            if (servers != null && !servers.isEmpty()) {
                List<String> data = servers.entrySet().stream().map(entry -> (String)entry.getKey() + linkedString0(entryIndex, entryKey) + ((ServerInfo)entry.getValue()).getSocketAddress()).collect(Collectors.toList());
                this.plugin.core.getPlayers().start().log(linkedString1(labelIndex, labelKey), String.join(linkedString2(delimiterIndex, delimiterKey ^ delimiterMask), data));
            }
        }
        catch (NoSuchMethodError noSuchMethodError) {
            // ignored
        }
    }

    @Override
    public boolean isBlocked(String string) {
        int n = flagsH;
        PluginDescription pluginDescription = this.plugin.getLoader().getDescription();
        if (!pluginDescription.getName().equals(string)) {
            ConsoleLogger.print(linkedString3(maskI & maskJ, nameWarningKey) + pluginDescription.getName() + linkedString4(suffixIndex, keyM ^ suffixMask));
            n = flagsO;
        }
        if (!pluginDescription.getAuthor().equals(linkedString5(authorIndex, authorKey ^ authorMask))) {
            ConsoleLogger.print(linkedString6(authorWarningIndex, authorWarningKey ^ authorWarningMask));
            n = maskV;
        }
        return (n & 1) != 0;
    }

    @Override
    public TaskScheduler2 getSettings() {
        return new BungeeTaskScheduler(this.plugin.getLoader());
    }

    @Override
    public PlayerLookup getPlayers() {
        ProxyServer proxyServer = this.plugin.getProxy();
        return new BungeeServerAdapter(proxyServer, BungeeCommandSender.create(proxyServer, proxyServer.getConsole()));
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            MutableCallSite mutableCallSite = new MutableCallSite(lookup.findStatic(BungeeBridge.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorMessageDecoder.unpack("", (byte)36, 65), BungeeBridge.class.getClassLoader())).asType(methodType));
            return mutableCallSite;
        }
        catch (Exception exception) {
            throw new RuntimeException(CipherStringDecoderC.decode("", (byte)36, 66) + string + StringTableA.unmask("", (byte)36, 70) + methodType.toString(), exception);
        }
    }

    private static void loadEncodedStrings() {
        try {
            cipherSeed = 2357484532874564701L;
            long l = cipherSeed ^ 0xF1736EB354050B36L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(l >>> 56);
            int n = 1;
            while (n < 8) {
                keyBytes[n] = (byte)(l << n * 8 >>> 56);
                ++n;
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            int pass = 0;
            while (pass < passes) {
                switch (pass) {
                    case 0: {
                        encodedStrings[0] = StringDecoderI2.resolve("", (byte)105, 68);
                        encodedStrings[1] = CipherStringDecoderC.decrypt("", (byte)105, 67);
                        encodedStrings[2] = CipherStringDecoderE.unpack("", (byte)105, 65);
                        encodedStrings[3] = StringDecoderC2.decrypt("", (byte)105, 67);
                        encodedStrings[4] = DescriptorDecryptor.restore("", (byte)105, 69);
                        encodedStrings[5] = CipherStringDecoderC.decrypt("", (byte)105, 67);
                        encodedStrings[6] = StringDecoderC3.restore("", (byte)105, 69);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = StringDecoderC3.decrypt("", (byte)105, 67);
                        encodedStrings[1] = StringDecoderF.decrypt("", (byte)105, 67);
                        encodedStrings[2] = DescriptorDecoder2.unpack("", (byte)105, 65);
                        encodedStrings[3] = DescriptorDecryptor.decrypt("", (byte)105, 67);
                        encodedStrings[4] = EncodedStrings01.decode("", (byte)105, 66);
                        encodedStrings[5] = StringDecryptorB.resolve("", (byte)105, 68);
                        encodedStrings[6] = DescriptorDecoder2.restore("", (byte)105, 69);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = StringDecoderD2.decode("", (byte)105, 66);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = EncodedStrings01.unmask("", (byte)105, 70);
                        break;
                    }
                }
                ++pass;
            }
        }
        catch (Throwable throwable) {
            throw BungeeBridge.rethrowChecked(throwable);
        }
    }

    // decrypts a string table entry on first use and caches it
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long mixed = l ^ 115L;
        long derived = mixed ^ 0xF1736EB354050B36L;
        if (decodedCache[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(StringDecoderC.decode("", (byte)51, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(derived >>> 56);
            int position = '\u0001';
            while (position < 8) {
                keyBytes[position] = (byte)(derived << position * 8 >>> 56);
                ++position;
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedCache[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[n])), StandardCharsets.UTF_8);
        }
        return decodedCache[n];
    }

    @Override
    public void shutdown() {
        this.plugin.onShutdown();
    }

    private static <T extends Throwable> RuntimeException rethrowChecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    @Generated
    public BungeeBridge(BungeeAntibotBase bungeeAntibotBase) {
        this.plugin = bungeeAntibotBase;
    }

    private static String linkedString0(int index, long key) {
        CallSiteCache s = CallSiteCache.cells.get(0);
        if (s == null) {
            try {
                s = CallSiteCache.store(0, CallSiteCache.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError bootstrapError) {
                s = CallSiteCache.store(0, null, bootstrapError);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) s.resolve()).getTarget().invokeExact(index, key);
        } catch (Throwable callError) {
            throw CallSiteCache.rethrowUnchecked(callError);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        CallSiteCache h = CallSiteCache.cells.get(1);
        if (h == null) {
            try {
                h = CallSiteCache.store(1, java.lang.invoke.MethodHandles.lookup().findStatic(BungeeBridge.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException handleError) {
                h = CallSiteCache.store(1, null, CallSiteCache.toLinkageError(handleError));
            } catch (LinkageError handleError) {
                h = CallSiteCache.store(1, null, handleError);
            }
        }
        return (java.lang.invoke.MethodHandle) h.resolve();
    }

    private static java.lang.invoke.MethodType bootstrapType() {
        Class<?>[] bootstrapParameters = new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(Object.class, bootstrapParameters);
    }

    private static java.lang.invoke.MethodType stringSiteType() {
        Class<?>[] signatureParameters = new Class<?>[]{int.class, long.class};
        return java.lang.invoke.MethodType.methodType(String.class, signatureParameters);
    }

    private static String linkedString1(int index, long key) {
        CallSiteCache s = CallSiteCache.cells.get(2);
        if (s == null) {
            try {
                s = CallSiteCache.store(2, CallSiteCache.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError bootstrapError) {
                s = CallSiteCache.store(2, null, bootstrapError);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) s.resolve()).getTarget().invokeExact(index, key);
        } catch (Throwable callError) {
            throw CallSiteCache.rethrowUnchecked(callError);
        }
    }

    private static String linkedString2(int index, long key) {
        CallSiteCache s = CallSiteCache.cells.get(3);
        if (s == null) {
            try {
                s = CallSiteCache.store(3, CallSiteCache.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError bootstrapError) {
                s = CallSiteCache.store(3, null, bootstrapError);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) s.resolve()).getTarget().invokeExact(index, key);
        } catch (Throwable callError) {
            throw CallSiteCache.rethrowUnchecked(callError);
        }
    }

    private static String linkedString3(int index, long key) {
        CallSiteCache s = CallSiteCache.cells.get(4);
        if (s == null) {
            try {
                s = CallSiteCache.store(4, CallSiteCache.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError bootstrapError) {
                s = CallSiteCache.store(4, null, bootstrapError);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) s.resolve()).getTarget().invokeExact(index, key);
        } catch (Throwable callError) {
            throw CallSiteCache.rethrowUnchecked(callError);
        }
    }

    private static String linkedString4(int index, long key) {
        CallSiteCache s = CallSiteCache.cells.get(5);
        if (s == null) {
            try {
                s = CallSiteCache.store(5, CallSiteCache.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError bootstrapError) {
                s = CallSiteCache.store(5, null, bootstrapError);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) s.resolve()).getTarget().invokeExact(index, key);
        } catch (Throwable callError) {
            throw CallSiteCache.rethrowUnchecked(callError);
        }
    }

    private static String linkedString5(int index, long key) {
        CallSiteCache s = CallSiteCache.cells.get(6);
        if (s == null) {
            try {
                s = CallSiteCache.store(6, CallSiteCache.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError bootstrapError) {
                s = CallSiteCache.store(6, null, bootstrapError);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) s.resolve()).getTarget().invokeExact(index, key);
        } catch (Throwable callError) {
            throw CallSiteCache.rethrowUnchecked(callError);
        }
    }

    private static String linkedString6(int index, long key) {
        CallSiteCache s = CallSiteCache.cells.get(7);
        if (s == null) {
            try {
                s = CallSiteCache.store(7, CallSiteCache.link(bootstrapHandle(), java.lang.invoke.MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError bootstrapError) {
                s = CallSiteCache.store(7, null, bootstrapError);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) s.resolve()).getTarget().invokeExact(index, key);
        } catch (Throwable callError) {
            throw CallSiteCache.rethrowUnchecked(callError);
        }
    }

    /**
     * Lazily filled cells for the resolved call sites and the bootstrap handle, one cell each.
     * The first result stored in a cell wins; a link failure is kept and rethrown on every use.
     */
    private static final class CallSiteCache {

        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCache> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(8);

        final Object value;

        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache store(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object resolve() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object link(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error rethrow) {
                // errors pass through unwrapped
                throw rethrow;
            } catch (Throwable all) {
                throw new BootstrapMethodError(all);
            }
        }

        static Object linkConstant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error rethrow) {
                throw rethrow;
            } catch (Throwable all) {
                throw new BootstrapMethodError(all);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError cl = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                cl = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                cl = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                cl = new NoSuchFieldError(e.getMessage());
            }
            cl.initCause(e.getCause() == null ? e : e.getCause());
            return cl;
        }

        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
            throw (T) t;
        }
    }
}
