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

final class BungeeAntiBotBridge implements BotCheckHandler {
    private static int encodedCount;
    private static int verboseFlag;
    private static int nameWarningArgCount;
    private static String[] encodedStrings;
    private static int delimiterIndexMask;
    private static long authorWarningKey;
    private static long authorSeed;
    private static int debugFlag = 0 >>> 148 | 0 << -148;
    private static int authorWarningIndex;
    private static int decodedCount;
    private static int resultBase;
    private static String[] decodedStrings;
    private static int authorIndex;
    private static long delimiterKey;
    private final AntiBotCore plugin;
    private static long nameWarningPrefixKey;
    private static int authorMismatchResult;
    private static long separatorKey;
    private static long serversKeyMask;
    private static int separatorIndexMask;
    private static int nameMismatchResult;
    private static long serversKeySeed;
    private static int nameWarningSuffixIndex;
    private static int serversKeyIndex;
    private static int separatorIndex;
    private static int delimiterIndex;
    private static int secureFlag;
    private static int authorWarningIndexMask;
    private static long nameWarningSuffixKey;
    private static long cipherKey;
    private static int authorWarningArgCount;
    private static int nameWarningPrefixIndex;
    private static long authorMask;

    static {
        verboseFlag = Integer.reverse(Integer.MIN_VALUE);
        secureFlag = (0 >>> 227 | 0 << ~227 + 1) & ~0;
        serversKeyIndex = (0 >>> 237 | 0 << ~237 + 1) & ~0;
        serversKeySeed = Long.reverse(7156159284818051746L);
        serversKeyMask = Long.reverse(-3314649325744685056L);
        delimiterIndex = Integer.reverse(Integer.MIN_VALUE);
        delimiterIndexMask = Integer.reverse(-1);
        delimiterKey = Long.reverse(-5670092453933120862L);
        resultBase = Integer.reverse(0);
        nameWarningPrefixIndex = (262144 >>> 241 | 262144 << ~241 + 1) & ~0;
        nameWarningPrefixKey = Long.reverse(-5670092453933120862L);
        nameWarningSuffixIndex = Integer.reverse(-1073741824);
        nameWarningSuffixKey = Long.reverse(-5670092453933120862L);
        nameWarningArgCount = Integer.reverse(0);
        nameMismatchResult = 524288 >>> 147 | 524288 << -147;
        authorIndex = Integer.reverse(536870912);
        authorSeed = Long.reverse(7156159284818051746L);
        authorMask = Long.reverse(-3314649325744685056L);
        authorWarningIndex = 5120 >>> 10 | 5120 << -10;
        authorWarningIndexMask = Integer.reverse(-1);
        authorWarningKey = Long.reverse(-5670092453933120862L);
        authorWarningArgCount = Integer.reverse(0);
        authorMismatchResult = Integer.reverse(Integer.MIN_VALUE);
        separatorIndex = Integer.reverse(1610612736);
        separatorIndexMask = Integer.reverse(-1);
        separatorKey = Long.reverse(-5670092453933120862L);
        decodedCount = Integer.reverse(-536870912);
        encodedCount = (7340032 >>> 84 | 7340032 << ~84 + 1) & ~0;
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initStrings();
    }

    @Override
    public void onJoin() {
        Logger2.configure(plugin, debugFlag != 0, verboseFlag != 0);
    }

    @Override
    public BotProfile getProtocolHandler() {
        ProxyServer server = plugin.getProxy();
        return new BotProfile(server.getName(), server.getVersion(), server.getVersion(), ActionKind.PROXY, secureFlag != 0);
    }

    @Override
    public void stop() {
        plugin.onDisableCore();
    }

    @Override
    public void onLeave() {
        try {
            Map<String, ServerInfo> servers = plugin.getServers();
            if (servers == null || servers.isEmpty()) {
                return;
            }
            List<String> values = servers.entrySet().stream().map(entry -> entry.getKey() + decodeString0(separatorIndex & separatorIndexMask, separatorKey) + entry.getValue().getSocketAddress()).collect(Collectors.toList());
            plugin.core.getRegistry().getEntries().put(decodeString1(serversKeyIndex, serversKeySeed ^ serversKeyMask), String.join(decodeString2(delimiterIndex & delimiterIndexMask, delimiterKey), values));
        } catch (NoSuchMethodError ignored) {}
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(BungeeAntiBotBridge.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderK.decode("", (byte) 14, 68), BungeeAntiBotBridge.class.getClassLoader())).asType(type));
        } catch (Exception failure) {
            throw new RuntimeException(ErrorStrings.decode("", (byte) 14, 69) + name + CipherMessages.decode("", (byte) 14, 68) + type.toString(), failure);
        }
    }

    @Override
    public PlatformBridge getConfig() {
        ProxyServer server = plugin.getProxy();
        return new BungeePlatform(plugin, server, BungeeCommandSender.of(server, server.getConsole()));
    }

    @Override
    public Dispatcher getBackupState() {
        return new AntiBotListener2(plugin, plugin.getProxy());
    }

    @Override
    public boolean isBlocked(String type) {
        int result = resultBase;
        PluginDescription description = plugin.getLoader().getDescription();
        if (!description.getName().equals(type)) {
            Logger2.warn(decodeString3(nameWarningPrefixIndex, nameWarningPrefixKey) + description.getName() + decodeString4(nameWarningSuffixIndex, nameWarningSuffixKey), new Object[nameWarningArgCount]);
            result = nameMismatchResult;
        }
        if (!description.getAuthor().equals(decodeString5(authorIndex, authorSeed ^ authorMask))) {
            Logger2.warn(decodeString6(authorWarningIndex & authorWarningIndexMask, authorWarningKey), new Object[authorWarningArgCount]);
            result = authorMismatchResult;
        }
        return (result & 1) != 0;
    }

    @Override
    public Dispatcher getConnectionState() {
        return new AntiBotChatListener(plugin);
    }

    // Looked up by name from the call-site bootstrap; decrypts and caches one string entry.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x646dbc4a0bb8f264L ^ 0x4bL;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderNine.decode("", (byte) 30, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            int position = 1;
            while (position < 8) {
                keyBytes[position] = (byte) (key << position * 8 >>> 56);
                ++position;
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    @Generated
    public BungeeAntiBotBridge(AntiBotCore plugin) {
        this.plugin = plugin;
    }

    private static void initStrings() {
        cipherKey = 4990425967774397126L;
        long key = cipherKey ^ 0x646dbc4a0bb8f264L;
        try {
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            int position = 1;
            while (position < 8) {
                keyBytes[position] = (byte) (key << position * 8 >>> 56);
                ++position;
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int round = 0;
            int rounds = 1;
            while (true) {
                if (round >= rounds) {
                    return;
                }
                switch (round) {
                    case 0: {
                        encodedStrings[0] = StringDecoderE2.decode("", (byte) 47, 67);
                        encodedStrings[1] = StringDecoder11.decode("", (byte) 47, 68);
                        encodedStrings[2] = StringDecoderA.decode("", (byte) 47, 65);
                        encodedStrings[3] = CipherErrorMessages.decode("", (byte) 47, 66);
                        encodedStrings[4] = ErrorMessages.decode("", (byte) 47, 67);
                        encodedStrings[5] = StringDecoder06.decode("", (byte) 47, 69);
                        encodedStrings[6] = Base64Decoder.decode("", (byte) 47, 67);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = StringDecoder04.decode("", (byte) 47, 68);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = ConfigStrings.decode("", (byte) 47, 65);
                        encodedStrings[1] = StringDecoder03.decode("", (byte) 47, 67);
                        encodedStrings[2] = StringDecoderC3.decode("", (byte) 47, 65);
                        encodedStrings[3] = StringDecoderC3.decodeSecondary("", (byte) 47, 70);
                        encodedStrings[4] = StringDecoderG.decode("", (byte) 47, 66);
                        encodedStrings[5] = CipherMessages.decodeSecondary("", (byte) 47, 67);
                        encodedStrings[6] = StringDecoder26.decode("", (byte) 47, 66);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = StringDecoderC2.decode("", (byte) 47, 70);
                    }
                    default: {
                        break;
                    }
                }
                ++round;
            }
        } catch (Throwable thrown) {
            throw BungeeAntiBotBridge.rethrow(thrown);
        }
    }

    @Override
    public StorageConfig[] getEvents() {
        return plugin.createSettings();
    }

    @Override
    public void start() {
        plugin.onEnableCore();
    }

    @Override
    public void onTick() {
        plugin.onReloadCore();
    }

    @Override
    public TaskScheduler2 withEnabled(boolean enabled) {
        return new PluginTaskScheduler(plugin.getLoader());
    }

    @Override
    public void reset() {
        plugin.onLoadCore();
    }

    @Override
    public PayloadCodec2 getSessionTracker() {
        return new BungeeChannelRegistrar(plugin);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each decodeString helper lazily links its own call site to the string decoder.
    private static String decodeString0(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.createSite(decoderBootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    private static MethodHandle decoderBootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(BungeeAntiBotBridge.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decoderType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeString1(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.createSite(decoderBootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    private static String decodeString2(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.createSite(decoderBootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    private static String decodeString3(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.createSite(decoderBootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    private static String decodeString4(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.createSite(decoderBootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    private static String decodeString5(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.createSite(decoderBootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    private static String decodeString6(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.createSite(decoderBootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrowUnchecked(thrown);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(8);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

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

        static Object createSite(MethodHandle bootstrap, Object... arguments) {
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
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
                throw new BootstrapMethodError();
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

        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
