package com.prisarel.antibot;

import com.prisarel.antibot.lib.guava.common.collect.Lists;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class ChannelInjector implements ChannelInjector2 {

    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(30);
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
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable error) {
                throw new BootstrapMethodError(error);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) result = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) result = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) result = new NoSuchFieldError(error.getMessage());
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    public static final Class<?> networkManagerClass;
    private static final Class<?> minecraftServerClass;
    private static final Class<?> serverConnectionClass;
    private static final Field connectionField;
    private static final Field channelField;
    private static final Field handleField;
    private static final Field serverInstanceField;
    private static final Field serverConnectionsField;

    private static final Method listFactoryMethod;

    // decoded string cache, filled lazily by a(int, long)
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static long stringKeySeed;

    private final List<Channel> injectedChannels = Lists.newArrayList();
    final boolean supported = LicenseChecker.isVerifiedHost();
    ProxyProtocolInjector injectionContext;
    ChannelInitializer<Channel> serverInitializer;
    ChannelInitializer<Channel> playerInitializer;
    private ChannelInboundHandlerAdapter injectedHandler;
    private List<Object> serverConnections;
    protected volatile boolean disabled;

    final AntiBotPlugin plugin;

    static {
        decryptedStrings = new String[29];
        encryptedStrings = new String[29];
        initEncryptedStrings();
        if (PlayerSoundReflector.handleClass == null) {
            throw new RuntimeException(stringSite0(11,
                    Long.reverse(-3526249849070001208L) ^ Long.reverse(-7205759403792793600L)));
        }
        if (PlayerSoundReflector.connectionClass == null) {
            throw new RuntimeException(stringSite1(12,
                    Long.reverse(-3526249849070001208L) ^ Long.reverse(-7205759403792793600L)));
        }
        if (PlayerSoundReflector.entityClass == null) {
            throw new RuntimeException(stringSite2(13, Long.reverse(5985352563936486344L)));
        }
        String[] networkManagerNames = new String[3];
        networkManagerNames[0] = stringSite3(14,
                Long.reverse(-3526249849070001208L) ^ Long.reverse(-7205759403792793600L));
        networkManagerNames[1] = stringSite4(15, Long.reverse(5985352563936486344L));
        networkManagerNames[2] = stringSite5(16, Long.reverse(5985352563936486344L));
        if ((networkManagerClass = PlayerSoundReflector.findClassByName(networkManagerNames)) == null) {
            throw new RuntimeException(stringSite6(17, Long.reverse(5985352563936486344L)));
        }
        String[] minecraftServerNames = new String[2];
        minecraftServerNames[0] = stringSite7(18, Long.reverse(5985352563936486344L));
        minecraftServerNames[1] = stringSite8(19, Long.reverse(5985352563936486344L));
        if ((minecraftServerClass = PlayerSoundReflector.findClassByName(minecraftServerNames)) == null) {
            throw new RuntimeException(stringSite9(20, Long.reverse(5985352563936486344L)));
        }
        // fallback: the class returned by a public player method whose only constructor takes the player
        // and which has a (InetAddress, int) method
        Callable serverConnectionLookup = () -> {
            if (PlayerSoundReflector.playerClass == null) {
                throw new RuntimeException(stringSite10(10,
                        Long.reverse(-3526249849070001208L) ^ Long.reverse(-7205759403792793600L)));
            }
            return Arrays.stream(PlayerSoundReflector.playerClass.getDeclaredMethods())
                    .filter(method -> Modifier.isPublic(method.getModifiers()))
                    .map(Method::getReturnType)
                    .filter(clazz -> clazz.getConstructors().length == 1)
                    .filter(clazz -> {
                        Parameter[] params = clazz.getConstructors()[0].getParameters();
                        return params.length == 1 && params[0].getType().equals(PlayerSoundReflector.playerClass);
                    })
                    .filter(clazz -> Arrays.stream(clazz.getDeclaredMethods())
                            .anyMatch(method -> Arrays.equals(method.getParameterTypes(), new Class[]{InetAddress.class, int.class})))
                    .findFirst()
                    .orElse(null);
        };
        String[] serverConnectionNames = new String[2];
        serverConnectionNames[0] = stringSite11(21, Long.reverse(5985352563936486344L));
        serverConnectionNames[1] = stringSite12(22,
                Long.reverse(-3526249849070001208L) ^ Long.reverse(-7205759403792793600L));
        if ((serverConnectionClass = PlayerSoundReflector.findClassWithFallback(serverConnectionLookup,
                serverConnectionNames)) == null) {
            throw new RuntimeException(stringSite13(23,
                    Long.reverse(-3526249849070001208L) ^ Long.reverse(-7205759403792793600L)));
        }
        if ((handleField = ReflectionHelper.findFieldOfType(PlayerSoundReflector.handleClass,
                PlayerSoundReflector.connectionClass, 0)) == null) {
            throw new RuntimeException(stringSite14(24,
                    Long.reverse(-3526249849070001208L) ^ Long.reverse(-7205759403792793600L)));
        }
        Field field;
        if ((field = ReflectionHelper.findFieldOfType(PlayerSoundReflector.connectionClass, networkManagerClass, 0)) == null
                && (field = ReflectionHelper.findFieldOfType(PlayerSoundReflector.connectionClass.getSuperclass(),
                networkManagerClass, 0)) == null) {
            throw new RuntimeException(stringSite15(25, Long.reverse(5985352563936486344L)));
        }
        connectionField = field;
        if ((channelField = ReflectionHelper.findFieldOfType(networkManagerClass, Channel.class, 0)) == null) {
            throw new RuntimeException(stringSite16(26, Long.reverse(5985352563936486344L)));
        }
        if ((serverInstanceField = ReflectionHelper.findFieldOfType(PlayerSoundReflector.entityClass,
                minecraftServerClass, 0)) == null) {
            throw new RuntimeException(stringSite17(27,
                    Long.reverse(-3526249849070001208L) ^ Long.reverse(-7205759403792793600L)));
        }
        if ((serverConnectionsField = ReflectionHelper.findFieldOfType(minecraftServerClass,
                serverConnectionClass, 0)) == null) {
            throw new RuntimeException(stringSite18(28,
                    Long.reverse(-3526249849070001208L) ^ Long.reverse(-7205759403792793600L)));
        }
        listFactoryMethod = ReflectionHelper.findMethodMatching(serverConnectionClass, null, List.class,
                new Class[]{serverConnectionClass});
    }

    @Generated
    public ChannelInjector(AntiBotPlugin plugin) {
        this.plugin = plugin;
    }

    private void initHandlers() {
        serverInitializer = new AntiBotChannelInitializer(this);
        playerInitializer = new PlayerInitializer(this);
        injectedHandler = new ConnectionGuardHandler(this);
    }

    public Channel channelOf(Player player) {
        try {
            Object connection = handleField.get(PlayerSoundReflector.getPlayerHandle(player));
            Object networkManager = connectionField.get(connection);
            return (Channel) channelField.get(networkManager);
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException(stringSite19(4, Long.reverse(5985352563936486344L)) + player, ex);
        }
    }

    @Override
    public void invokeHook() {
        injectionContext = new ProxyProtocolInjector(plugin.getSettingsView(), plugin.getServers(), plugin.getSettingsStore(), plugin.getConnectionGuard(), plugin.getCaptchaManager());
        ConnectionFilter capturedRejectHandler = plugin.createServerArray();
        plugin.registerListener(new JoinPipelineListener(this, capturedRejectHandler), new ListenerOption[0]);
        try {
            injectServerConnections();
        } catch (Exception ex) {
            ErrorLogger.info(stringSite20(0, Long.reverse(5985352563936486344L)), new Object[0]);
            plugin.scheduler(false).runTask(() -> {
                try {
                    // injectServerConnections rethrows reflective failures unchecked; this lets the catch below compile
                    if (false) {
                        throw (ReflectiveOperationException) null;
                    }
                    injectServerConnections();
                    ErrorLogger.info(stringSite21(8,
                            Long.reverse(-3526249849070001208L) ^ Long.reverse(-7205759403792793600L)), new Object[0]);
                } catch (ReflectiveOperationException ex2) {
                    ErrorLogger.severe(stringSite22(9, Long.reverse(5985352563936486344L)), new Object[0]);
                }
            });
        }
    }

    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long seed = key ^ 0x39L ^ 0x1812fb7864659d9cL;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringLedger.reveal("",
                        (byte) 89, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private void injectServerConnections() {
        try {
            Object minecraftServer = serverInstanceField.get(Bukkit.getServer());
            Object serverConnection = serverConnectionsField.get(minecraftServer);
            boolean searching = true;
            if (listFactoryMethod != null) {
                serverConnections = (List) listFactoryMethod.invoke(null, serverConnection);
            }
            initHandlers();
            // stops after the first list that holds channel futures
            for (int listIndex = 0; searching; listIndex++) {
                Field listField = ReflectionHelper.findFieldOfType(serverConnection.getClass(), List.class, listIndex);
                if (listField == null) {
                    throw new RuntimeException(stringSite23(1,
                            Long.reverse(-3526249849070001208L) ^ Long.reverse(-7205759403792793600L)) + listIndex
                            + stringSite24(2, Long.reverse(-3526249849070001208L) ^ Long.reverse(-7205759403792793600L))
                            + serverConnection.getClass().getCanonicalName()
                            + stringSite25(3, Long.reverse(5985352563936486344L)));
                }
                List<?> list = (List) listField.get(serverConnection);
                for (Object object : list) {
                    if (!(object instanceof ChannelFuture)) {
                        break;
                    }
                    Channel channel = ((ChannelFuture) object).channel();
                    injectedChannels.add(channel);
                    ChannelPipeline pipeline = channel.pipeline();
                    pipeline.addFirst(new ChannelHandler[]{injectedHandler});
                    searching = false;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private void removeAllHandlers() {
        if (injectedHandler == null) return;
        for (Channel c : injectedChannels) {
            ChannelPipeline pipeline = c.pipeline();
            c.eventLoop().execute(() -> {
                try {
                    pipeline.remove(injectedHandler);
                } catch (NoSuchElementException ignored) {}
            });
        }
    }

    @Override
    public void release() {
        if (!disabled) {
            disabled = true;
            for (Player player : BukkitBridge.getOnlinePlayers2()) {
                Channel channel = channelOf(player);
                channel.eventLoop().execute(() -> {
                    ChannelPipeline pipeline = channel.pipeline();
                    pipeline.toMap().keySet().stream().filter(k -> k.startsWith(stringSite26(7,
                            Long.reverse(5985352563936486344L)))).forEach(pipeline::remove);
                });
            }
            removeAllHandlers();
        }
    }

    private static Object bootstrap(MethodHandles.Lookup l, String idx, MethodType t) {
        try {
            return new MutableCallSite(l.findStatic(ChannelInjector.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringSource.unmask("",
                    (byte) 113, 68), ChannelInjector.class.getClassLoader()))
                    .asType(t));
        } catch (Exception e) {
            throw new RuntimeException(TextHolder.unwrap("",
                    (byte) 113, 69) + idx + TextCatalog.decode("",
                    (byte) 113, 65) + t.toString(), e);
        }
    }

    private static void initEncryptedStrings() {
        try {
            stringKeySeed = 1424851825130735859L;
            long key = stringKeySeed ^ 0x1812fb7864659d9cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] iv = new byte[8];
            for (int i = 0; i < 8; i++) {
                iv[i] = (byte) (key << 8 * i >>> 8 * 7);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(iv)), new IvParameterSpec(new byte[8]));

            int sets = 1;
            for (int i = 0; i < sets; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringVault.unmask("",
                                (byte) 71, 68);
                        encryptedStrings[1] = StringStore.unwrap("",
                                (byte) 71, 69);
                        encryptedStrings[2] = TextTable.unmask("",
                                (byte) 71, 68);
                        encryptedStrings[3] = TextSource.unscramble("",
                                (byte) 71, 67);
                        encryptedStrings[4] = StringSource.unscramble("",
                                (byte) 71, 67);
                        encryptedStrings[5] = StringBank.unscramble("",
                                (byte) 71, 67);
                        encryptedStrings[6] = TextBank.decode("",
                                (byte) 71, 65);
                        encryptedStrings[7] = StringPool.unscramble("",
                                (byte) 71, 67);
                        encryptedStrings[8] = TextPool.decrypt("",
                                (byte) 71, 66);
                        encryptedStrings[9] = TextStore.decode("",
                                (byte) 71, 65);
                        encryptedStrings[10] = TextBank.unmask("",
                                (byte) 71, 68);
                        encryptedStrings[11] = StringRepository.decrypt("",
                                (byte) 71, 66);
                        encryptedStrings[12] = TextRepository.unwrap("",
                                (byte) 71, 69);
                        encryptedStrings[13] = StringCache.unmask("",
                                (byte) 71, 68);
                        encryptedStrings[14] = StringBank.unmask("",
                                (byte) 71, 68);
                        encryptedStrings[15] = TextCache.unwrap("",
                                (byte) 71, 69);
                        encryptedStrings[16] = StringRepository.unwrap("",
                                (byte) 71, 69);
                        encryptedStrings[17] = StringStore.unmask("",
                                (byte) 71, 68);
                        encryptedStrings[18] = StringHolder.decrypt("",
                                (byte) 71, 66);
                        encryptedStrings[19] = TextHolder.unscramble("",
                                (byte) 71, 67);
                        encryptedStrings[20] = StringKeeper.unscramble("",
                                (byte) 71, 67);
                        encryptedStrings[21] = TextBank.unwrap("",
                                (byte) 71, 69);
                        encryptedStrings[22] = StringSource.unmask("",
                                (byte) 71, 68);
                        encryptedStrings[23] = TextTable.reveal("",
                                (byte) 71, 70);
                        encryptedStrings[24] = TextKeeper.unwrap("",
                                (byte) 71, 69);
                        encryptedStrings[25] = TextRepository.decode("",
                                (byte) 71, 65);
                        encryptedStrings[26] = StringArchive.unmask("",
                                (byte) 71, 68);
                        encryptedStrings[27] = TextArchive.decode("",
                                (byte) 71, 65);
                        encryptedStrings[28] = StringLedger.decode("",
                                (byte) 71, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = TextLedger.unwrap("",
                                (byte) 71, 69);
                        encryptedStrings[1] = StringSource.unscramble("",
                                (byte) 71, 67);
                        encryptedStrings[2] = TextHolder.reveal("",
                                (byte) 71, 70);
                        encryptedStrings[3] = StringRegistry.unscramble("",
                                (byte) 71, 67);
                        encryptedStrings[4] = StringKeeper.decode("",
                                (byte) 71, 65);
                        encryptedStrings[5] = TextStore.unwrap("",
                                (byte) 71, 69);
                        encryptedStrings[6] = StringSource.unmask("",
                                (byte) 71, 68);
                        encryptedStrings[7] = TextRegistry.unscramble("",
                                (byte) 71, 67);
                        encryptedStrings[8] = StringArchive.reveal("",
                                (byte) 71, 70);
                        encryptedStrings[9] = TextSource.decrypt("",
                                (byte) 71, 66);
                        encryptedStrings[10] = TextLedger.decode("",
                                (byte) 71, 65);
                        encryptedStrings[11] = StringCatalog.unwrap("",
                                (byte) 71, 69);
                        encryptedStrings[12] = StringCache.decrypt("",
                                (byte) 71, 66);
                        encryptedStrings[13] = TextCatalog.unmask("",
                                (byte) 71, 68);
                        encryptedStrings[14] = StringArchive.unmask("",
                                (byte) 71, 68);
                        encryptedStrings[15] = TextPool.unscramble("",
                                (byte) 71, 67);
                        encryptedStrings[16] = StringCache.decode("",
                                (byte) 71, 65);
                        encryptedStrings[17] = TextKeeper.reveal("",
                                (byte) 71, 70);
                        encryptedStrings[18] = StringKeeper.decrypt("",
                                (byte) 71, 66);
                        encryptedStrings[19] = TextKeeper.reveal("",
                                (byte) 71, 70);
                        encryptedStrings[20] = StringCache.unwrap("",
                                (byte) 71, 69);
                        encryptedStrings[21] = TextCatalog.unscramble("",
                                (byte) 71, 67);
                        encryptedStrings[22] = StringIndex.unmask("",
                                (byte) 71, 68);
                        encryptedStrings[23] = TextTable.unscramble("",
                                (byte) 71, 67);
                        encryptedStrings[24] = StringRegistry.decrypt("",
                                (byte) 71, 66);
                        encryptedStrings[25] = TextRegistry.reveal("",
                                (byte) 71, 70);
                        encryptedStrings[26] = TextPool.unwrap("",
                                (byte) 71, 69);
                        encryptedStrings[27] = StringBank.reveal("",
                                (byte) 71, 70);
                        encryptedStrings[28] = StringIndex.unscramble("",
                                (byte) 71, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = TextRepository.decode("",
                                (byte) 71, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = TextSource.decrypt("",
                                (byte) 71, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @Override
    public void inject(Channel channel, ClientSession3 bypassSocket) {
        ChannelPipeline pipeline = channel.pipeline();
        pipeline.addAfter(stringSite27(5, Long.reverse(5985352563936486344L)),
                stringSite28(6, Long.reverse(5985352563936486344L)), new ByteCountingHandler(bypassSocket));
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable e) throws T {
        throw (T) e;
    }

    private static String stringSite0(int len, long idx2) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(len, idx2);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ChannelInjector.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static String stringSite1(int len, long idx2) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(len, idx2);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    private static String stringSite2(int len, long idx2) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(len, idx2);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    private static String stringSite3(int len, long idx2) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(len, idx2);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    private static String stringSite4(int len, long idx2) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(len, idx2);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    private static String stringSite5(int len, long idx2) {
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(len, idx2);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    private static String stringSite6(int len, long idx2) {
        CallSiteCache cache = CallSiteCache.cells.get(7);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(len, idx2);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    private static String stringSite7(int len, long idx2) {
        CallSiteCache cache = CallSiteCache.cells.get(8);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(len, idx2);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    private static String stringSite8(int len, long idx2) {
        CallSiteCache cache = CallSiteCache.cells.get(9);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(len, idx2);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    private static String stringSite9(int len, long idx2) {
        CallSiteCache cache = CallSiteCache.cells.get(10);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(len, idx2);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    private static String stringSite10(int len, long idx2) {
        CallSiteCache cache = CallSiteCache.cells.get(11);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(len, idx2);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    private static String stringSite11(int len, long idx2) {
        CallSiteCache cache = CallSiteCache.cells.get(12);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(12, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(len, idx2);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    private static String stringSite12(int len, long idx2) {
        CallSiteCache cache = CallSiteCache.cells.get(13);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(13, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(len, idx2);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    private static String stringSite13(int len, long idx2) {
        CallSiteCache cache = CallSiteCache.cells.get(14);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(14, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(len, idx2);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    private static String stringSite14(int len, long idx2) {
        CallSiteCache cache = CallSiteCache.cells.get(15);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(15, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(len, idx2);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    private static String stringSite15(int len, long idx2) {
        CallSiteCache cache = CallSiteCache.cells.get(16);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(16, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(len, idx2);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    private static String stringSite16(int len, long idx2) {
        CallSiteCache cache = CallSiteCache.cells.get(17);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(17, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(len, idx2);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    private static String stringSite17(int len, long idx2) {
        CallSiteCache cache = CallSiteCache.cells.get(18);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(18, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(len, idx2);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    private static String stringSite18(int len, long idx2) {
        CallSiteCache cache = CallSiteCache.cells.get(19);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(19, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(len, idx2);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    private static String stringSite19(int len, long idx2) {
        CallSiteCache cache = CallSiteCache.cells.get(20);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(20, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(len, idx2);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    private static String stringSite20(int len, long idx2) {
        CallSiteCache cache = CallSiteCache.cells.get(21);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(21, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(len, idx2);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    private static String stringSite21(int len, long idx2) {
        CallSiteCache cache = CallSiteCache.cells.get(22);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(22, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(len, idx2);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    private static String stringSite22(int len, long idx2) {
        CallSiteCache cache = CallSiteCache.cells.get(23);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(23, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(len, idx2);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    private static String stringSite23(int len, long idx2) {
        CallSiteCache cache = CallSiteCache.cells.get(24);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(24, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(len, idx2);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    private static String stringSite24(int len, long idx2) {
        CallSiteCache cache = CallSiteCache.cells.get(25);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(25, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(len, idx2);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    private static String stringSite25(int len, long idx2) {
        CallSiteCache cache = CallSiteCache.cells.get(26);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(26, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(len, idx2);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    private static String stringSite26(int len, long idx2) {
        CallSiteCache cache = CallSiteCache.cells.get(27);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(27, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(len, idx2);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    private static String stringSite27(int len, long idx2) {
        CallSiteCache cache = CallSiteCache.cells.get(28);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(28, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(len, idx2);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }

    private static String stringSite28(int len, long idx2) {
        CallSiteCache cache = CallSiteCache.cells.get(29);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(29, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(len, idx2);
        } catch (Throwable error) {
            throw CallSiteCache.pass(error);
        }
    }
}
