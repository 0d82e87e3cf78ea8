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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

final class PluginBridge2 implements PlayerSession2 {

    private static long bootMaskLong;
    private static long maskLongB;
    private static long maskLongC;
    private static long maskLongD;
    private static long maskLongE;
    private static long maskLongF;
    private static long dataLongKey;
    private static long errorLongKey;
    private static long nameLongKey;
    private static int noArgCount;
    private static long nameSeedLong;
    private static int decodeSeedInt;
    private static long urlSeedLong;
    private static int websiteSizeInt;
    private static long seedLongB;
    private static long seedLongC;
    private static long cipherKeyLong;
    private static long errorSeedLong;
    private static int errorCodeInt;
    private static int successCodeInt;
    private static int zeroArgCount;
    private static int stringTableSize;
    private static int cacheSizeInt;
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static int nameMaskInt;
    private static int authorMaskInt;
    private static int urlMaskInt;
    private static int websiteIntKey;
    private static long cipherMaskLong;
    private static int verificationFlags;
    private static int mismatchFlag;
    private static int nameMaskInt2;
    private static int mismatchIntC;
    private static int authorIntKey;
    private static long cipherKeyLong2;
    private static int decodeOffsetInt;
    private static int emptyArgCount;
    private static int decodeIndex;
    private static long seedLongA;
    private static int shiftIntB;
    private static int decodeStepCount;
    private static int nameSeedInt;

    static {
        bootMaskLong = Long.reverse(4611686018427387904L);
        maskLongB = Long.reverse(4611686018427387904L);
        maskLongC = Long.reverse(3270296816847358434L);
        maskLongD = Long.reverse(3270296816847358434L);
        maskLongE = Long.reverse(4611686018427387904L);
        maskLongF = Long.reverse(4611686018427387904L);
        dataLongKey = Long.reverse(3270296816847358434L);
        errorLongKey = Long.reverse(4611686018427387904L);
        nameLongKey = Long.reverse(7881982835274746338L);
        noArgCount = Integer.reverse(0);
        nameSeedLong = Long.reverse(7881982835274746338L);
        decodeSeedInt = 18432 >>> 107 | 18432 << -107;
        urlSeedLong = Long.reverse(3270296816847358434L);
        websiteSizeInt = 20 >>> 65 | 20 << ~65 + 1;
        seedLongB = Long.reverse(3270296816847358434L);
        seedLongC = Long.reverse(3270296816847358434L);
        errorSeedLong = Long.reverse(4611686018427387904L);
        errorCodeInt = (50331648 >>> 88 | 50331648 << -88) & ~0;
        successCodeInt = 32 >>> 5 | 32 << -5;
        zeroArgCount = 0 >>> 62 | 0 << -62;
        stringTableSize = Integer.reverse(-805306368);
        cacheSizeInt = (-1342177280 >>> 60 | -1342177280 << -60) & ~0;
        decodedStrings = new String[stringTableSize];
        encodedStrings = new String[cacheSizeInt];
        nameMaskInt = (64 >>> 164 | 64 << ~164 + 1) & ~0;
        authorMaskInt = (-1 >>> 108 | -1 << ~108 + 1) & ~0;
        urlMaskInt = (100663296 >>> 120 | 100663296 << ~120 + 1) & ~0;
        websiteIntKey = Integer.reverse(268435456);
        cipherMaskLong = Long.reverse(7881982835274746338L);
        verificationFlags = 0 >>> 87 | 0 << -87;
        mismatchFlag = Integer.reverse(Integer.MIN_VALUE);
        nameMaskInt2 = Integer.reverse(-1);
        mismatchIntC = Integer.reverse(-1610612736);
        authorIntKey = Integer.reverse(-536870912);
        cipherKeyLong2 = Long.reverse(7881982835274746338L);
        decodeOffsetInt = Integer.reverse(Integer.MIN_VALUE);
        emptyArgCount = 0 >>> 41 | 0 << ~41 + 1;
        decodeIndex = Integer.reverse(0);
        seedLongA = Long.reverse(7881982835274746338L);
        shiftIntB = 512 >>> 136 | 512 << ~136 + 1;
        decodeStepCount = Integer.reverse(0);
        nameSeedInt = Integer.reverse(Integer.MIN_VALUE);
        cipherInit();
    }

    final BukkitBootstrap plugin;

    @Generated
    public PluginBridge2(BukkitBootstrap plugin) {
        this.plugin = plugin;
    }

    @Override
    public CommandList getChannel() {
        return new CommandFilter2(this.plugin);
    }

    @Override
    public CommandList getHandler() {
        if (MinecraftVersion.current().isAtLeast(MinecraftVersion.PLAYER_LISTENER_VERSION) && ReflectionUtils.isClassPresent(callSite0(decodeIndex, dataLongKey ^ bootMaskLong), new String[decodeStepCount])) {
            return new PlayerListener(this.plugin, this.plugin.getServer());
        } else {
            return new PlayerSessionListener(this.plugin, this.plugin.getServer());
        }
    }

    @Override
    public ProtectedRecord getChannelHandler() {
        Server server = this.plugin.getServer();
        return new ProtectedRecord(server.getName(), server.getVersion(), callSite1(nameSeedInt, nameSeedLong) + server.getBukkitVersion() + callSite2(shiftIntB, urlSeedLong ^ maskLongB) + server.getVersion(), ActionMode.BUKKIT, VersionInfo.getInstance().getVersion());
    }

    @Override
    public ServerBridge getWriter() {
        Server server = this.plugin.getServer();
        return new BukkitServerBridge(this.plugin, server, ConsoleSender.create(server, server.getConsoleSender()));
    }

    /**
     * Compares the plugin description against the expected name, author and website.
     * Returns true when any of them does not match.
     */
    @Override
    public boolean hasPermission(String pluginName) {
        int failed = verificationFlags;
        PluginDescriptionFile description = this.plugin.getPlugin().getDescription();
        String message;
        if (!description.getName().equals(pluginName)) {
            message = callSite3(nameMaskInt & nameMaskInt2, nameLongKey) + this.plugin.getPlugin().getName() + callSite4(mismatchIntC, seedLongC ^ errorSeedLong);
            ErrorLogger.log(message, new Object[zeroArgCount]);
            failed = mismatchFlag;
        }
        if (!description.getAuthors().contains(callSite5(urlMaskInt & authorMaskInt, cipherMaskLong))) {
            ErrorLogger.log(callSite6(authorIntKey, cipherKeyLong2), new Object[emptyArgCount]);
            failed = decodeOffsetInt;
        }
        if (description.getWebsite() != null && !description.getWebsite().equals(callSite7(websiteIntKey, maskLongD ^ maskLongE))) {
            message = callSite8(decodeSeedInt, seedLongA) + description.getWebsite() + callSite9(websiteSizeInt, seedLongB ^ maskLongF);
            ErrorLogger.log(message, new Object[noArgCount]);
            failed = successCodeInt;
        }
        return (failed & 1) != 0;
    }

    @Override
    public void reset() {
        this.plugin.startCore();
    }

    @Override
    public void close() {
        this.plugin.reloadCore();
    }

    @Override
    public ResourceLocation[] getHandles() {
        return this.plugin.createArray();
    }

    @Override
    public BotCoreHandle configure(boolean async) {
        return AntiBotUtil.useTaskFactory() ? new BukkitTaskFactory(this.plugin.getPlugin(), async) : new BukkitSchedulerAdapter(this.plugin.getPlugin(), async);
    }

    // Bootstrap for the string call sites; links them to a(int, long).
    private static Object bootstrap(MethodHandles.Lookup l, String c, MethodType rt) {
        try {
            return new MutableCallSite(l.findStatic(PluginBridge2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderC.unscramble("", (byte)123, 69), PluginBridge2.class.getClassLoader())).asType(rt));
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoderD.deobfuscate("", (byte)123, 67) + c + StringDecoderH.deobfuscate("", (byte)123, 67) + rt.toString(), ex);
        }
    }

    @Override
    public void disconnect() {
        this.plugin.shutdownCore();
    }

    @Override
    public MessageCodec getInfo() {
        return new ChannelRegistrar2(this.plugin);
    }

    @Override
    public void clearSession() {
        try {
            if (MinecraftVersion.current().isAtLeast(MinecraftVersion.PRELOAD_VERSION)) {
                MinecraftVersion.current();
                AntiBotHandler.getInstance();
                DataStore.getInstance();
                VersionInfo.getInstance();
                ModuleType.values();
                PlayerReflection.initialize();
            }
            AntiBotUtil.setup(this.plugin);
        } catch (Throwable ex) {
            throw new RuntimeException(callSite10(errorCodeInt, maskLongC ^ errorLongKey), ex);
        }
    }

    // Decrypts and caches the string at the given index; linked by name from bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long mixedKey = key ^ 2L ^ 0x9399c59e42a998baL;

        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecryptorD.decode("", (byte)39, 65));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(mixedKey >>> 56));

            for(int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)((int)(mixedKey << 8 * i >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    @Override
    public void tick() {
        this.plugin.saveCore();
    }

    private static void cipherInit() {
        try {
            cipherKeyLong = 5156870556984166068L;
            long key = cipherKeyLong ^ 0x9399c59e42a998baL;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)((int)(key << 8 * i >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int stages = 1;

            for(int stage = 0; stage < stages; stage++) {
                switch (stage) {
                    case 0:
                        encodedStrings[0] = StringDecoderA2.resolve("", (byte)115, 70);
                        encodedStrings[1] = StringDecoder12.unscramble("", (byte)115, 69);
                        encodedStrings[2] = StringDecoder16.decrypt("", (byte)115, 66);
                        encodedStrings[3] = StringDecoder7.deobfuscate("", (byte)115, 67);
                        encodedStrings[4] = StringDecoder8.unmask("", (byte)115, 68);
                        encodedStrings[5] = StringDecoder13.unscramble("", (byte)115, 69);
                        encodedStrings[6] = StringDecoder.resolve("", (byte)115, 70);
                        encodedStrings[7] = StringDecoder2.deobfuscate("", (byte)115, 67);
                        encodedStrings[8] = StringDecoderD.deobfuscate("", (byte)115, 67);
                        encodedStrings[9] = StringDecoder5.resolve("", (byte)115, 70);
                        encodedStrings[10] = StringDecoder12.deobfuscate("", (byte)115, 67);
                        break;
                    case 1:
                        encodedStrings[0] = ChannelIdentifierFactory.resolve("", (byte)115, 70);
                        encodedStrings[1] = StringDecoder12.decrypt("", (byte)115, 66);
                        encodedStrings[2] = StringDecoder13.unscramble("", (byte)115, 69);
                        encodedStrings[3] = StringDecoder15.decode("", (byte)115, 65);
                        encodedStrings[4] = StringDecoder7.decode("", (byte)115, 65);
                        encodedStrings[5] = StringDecoder7.unscramble("", (byte)115, 69);
                        encodedStrings[6] = TextDecoderC.resolve("", (byte)115, 70);
                        encodedStrings[7] = StringDecoderA3.resolve("", (byte)115, 70);
                        encodedStrings[8] = ChannelIdentifierFactory.resolve("", (byte)115, 70);
                        encodedStrings[9] = StringDecoder13.deobfuscate("", (byte)115, 67);
                        encodedStrings[10] = StringDecoderD2.decode("", (byte)115, 65);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoder1.resolve("", (byte)115, 70);
                        break;
                    case 4:
                        encodedStrings[0] = ErrorMessageDecoder.decrypt("", (byte)115, 66);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    @Override
    public StorageBackend getStorage() {
        return new YamlConfigAdapter2(this);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String callSite0(int a, long b) {
        CallSiteCache cached = CallSiteCache.cells.get(0);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(0, null, error);
            }
        }

        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache cached = CallSiteCache.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(PluginBridge2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cached = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(1, null, error);
            }
        }

        return (MethodHandle)cached.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] classes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classes);
    }

    private static MethodType decryptType() {
        Class<?>[] classes = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classes);
    }

    private static String callSite1(int a, long b) {
        CallSiteCache cached = CallSiteCache.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String callSite2(int a, long b) {
        CallSiteCache cached = CallSiteCache.cells.get(3);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(3, null, error);
            }
        }

        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String callSite3(int a, long b) {
        CallSiteCache cached = CallSiteCache.cells.get(4);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(4, null, error);
            }
        }

        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String callSite4(int a, long b) {
        CallSiteCache cached = CallSiteCache.cells.get(5);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(5, null, error);
            }
        }

        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String callSite5(int a, long b) {
        CallSiteCache cached = CallSiteCache.cells.get(6);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(6, null, error);
            }
        }

        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String callSite6(int a, long b) {
        CallSiteCache cached = CallSiteCache.cells.get(7);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(7, null, error);
            }
        }

        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String callSite7(int a, long b) {
        CallSiteCache cached = CallSiteCache.cells.get(8);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(8, null, error);
            }
        }

        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String callSite8(int a, long b) {
        CallSiteCache cached = CallSiteCache.cells.get(9);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(9, null, error);
            }
        }

        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String callSite9(int a, long b) {
        CallSiteCache cached = CallSiteCache.cells.get(10);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(10, null, error);
            }
        }

        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String callSite10(int a, long b) {
        CallSiteCache cached = CallSiteCache.cells.get(11);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(11, null, error);
            }
        }

        try {
            return (String)((CallSite)cached.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static final class CallSiteCache {

        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(12);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return value;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            } else {
                Object error = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    error = new IllegalAccessError(e.getMessage());
                }

                if (e instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(e.getMessage());
                }

                if (e instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(e.getMessage());
                }

                ((Throwable)error).initCause(e.getCause() == null ? e : e.getCause());
                return (LinkageError)error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
