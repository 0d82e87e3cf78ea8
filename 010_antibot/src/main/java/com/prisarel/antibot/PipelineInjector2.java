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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

public class PipelineInjector2 implements ChannelHandler2 {

    final boolean active = VersionCheck.isSupportedVersion();
    final AntiBotPlugin plugin;
    protected volatile boolean uninjected;
    private final List<Channel> injectedChannels = Lists.newArrayList();
    ProxyProtocolInstaller injectionState;
    ChannelInitializer<Channel> bootstrapInitializer;
    ChannelInitializer<Channel> childInitializer;
    private List<Object> channelFutures;
    private ChannelInboundHandlerAdapter injectedHandler;
    private static final Field playerHandleField;
    private static final Field playerConnectionField;
    private static final Field channelField;
    private static final Field serverConnectionField;
    private static final Field connectionListField;
    private static final Class<?> networkListenerClass;
    private static final Method channelListMethod;
    public static final Class<?> minecraftServerClass;
    private static final Class<?> serverConnectionClass;
    private static String[] decryptedCache;
    private static String[] encryptedStrings;
    private static long cipherKey;

    // Obfuscated indexes, slots and keys feeding the encrypted string call sites.
    private static int injectFailedIndex;
    private static int injectFailedIndexMask;
    private static long injectFailedKey;
    private static int injectFailedArgCount;
    private static int retryScheduleFlag;
    private static int uninjectedFlag;
    private static int searchStart;
    private static int channelListArgCount;
    private static int channelListArgSlot;
    private static int firstListFieldIndex;
    private static int missingListFieldIndex;
    private static long missingListFieldKey;
    private static long missingListFieldKeyMask;
    private static int missingListFieldMiddleIndex;
    private static long missingListFieldMiddleKey;
    private static int missingListFieldSuffixIndex;
    private static long missingListFieldSuffixKey;
    private static long missingListFieldSuffixKeyMask;
    private static int serverHandlerCount;
    private static int serverHandlerSlot;
    private static int searchStop;
    private static int channelLookupErrorIndex;
    private static long channelLookupErrorKey;
    private static long channelLookupErrorKeyMask;
    private static int baseHandlerIndex;
    private static long baseHandlerKey;
    private static long baseHandlerKeyMask;
    private static int trafficHandlerIndex;
    private static long trafficHandlerKey;
    private static int handlerPrefixIndex;
    private static long handlerPrefixKey;
    private static int retrySucceededIndex;
    private static long retrySucceededKey;
    private static long retrySucceededKeyMask;
    private static int retrySucceededArgCount;
    private static int retryFailedIndex;
    private static long retryFailedKey;
    private static int retryFailedArgCount;
    private static int serverClassErrorIndex;
    private static long serverClassErrorKey;
    private static int listenParamCount;
    private static int listenAddressSlot;
    private static int listenPortSlot;
    private static int firstConstructorSlot;
    private static int constructorParamCount;
    private static int constructorServerSlot;
    private static int constructorMatches;
    private static int constructorMismatch;
    private static int constructorCount;
    private static int constructorCountMatches;
    private static int constructorCountMismatch;
    private static int decryptedCacheSize;
    private static int encryptedStringCount;
    private static int playerClassErrorIndex;
    private static int playerClassErrorIndexMask;
    private static long playerClassErrorKey;
    private static int connectionClassErrorIndex;
    private static long connectionClassErrorKey;
    private static long connectionClassErrorKeyMask;
    private static int craftPlayerClassErrorIndex;
    private static long craftPlayerClassErrorKey;
    private static long craftPlayerClassErrorKeyMask;
    private static int minecraftServerNameCount;
    private static int minecraftServerFirstSlot;
    private static int minecraftServerFirstIndex;
    private static long minecraftServerFirstKey;
    private static int minecraftServerSecondSlot;
    private static int minecraftServerSecondIndex;
    private static long minecraftServerSecondKey;
    private static long minecraftServerSecondKeyMask;
    private static int minecraftServerThirdSlot;
    private static int minecraftServerThirdIndex;
    private static long minecraftServerThirdKey;
    private static int minecraftServerErrorIndex;
    private static long minecraftServerErrorKey;
    private static long minecraftServerErrorKeyMask;
    private static int serverConnectionNameCount;
    private static int serverConnectionFirstSlot;
    private static int serverConnectionFirstIndex;
    private static int serverConnectionFirstIndexMask;
    private static long serverConnectionFirstKey;
    private static int serverConnectionSecondSlot;
    private static int serverConnectionSecondIndex;
    private static int serverConnectionSecondIndexMask;
    private static long serverConnectionSecondKey;
    private static int serverConnectionErrorIndex;
    private static int serverConnectionErrorIndexMask;
    private static long serverConnectionErrorKey;
    private static int networkListenerNameCount;
    private static int networkListenerFirstSlot;
    private static int networkListenerFirstIndex;
    private static long networkListenerFirstKey;
    private static long networkListenerFirstKeyMask;
    private static int networkListenerSecondSlot;
    private static int networkListenerSecondIndex;
    private static long networkListenerSecondKey;
    private static int networkListenerErrorIndex;
    private static long networkListenerErrorKey;
    private static long networkListenerErrorKeyMask;
    private static int playerHandleFieldSlot;
    private static int playerHandleErrorIndex;
    private static long playerHandleErrorKey;
    private static long playerHandleErrorKeyMask;
    private static int playerConnectionFieldSlot;
    private static int playerConnectionSuperFieldSlot;
    private static int playerConnectionErrorIndex;
    private static long playerConnectionErrorKey;
    private static long playerConnectionErrorKeyMask;
    private static int channelFieldSlot;
    private static int channelErrorIndex;
    private static int channelErrorIndexMask;
    private static long channelErrorKey;
    private static int serverConnectionFieldSlot;
    private static int serverConnectionFieldErrorIndex;
    private static long serverConnectionFieldErrorKey;
    private static long serverConnectionFieldErrorKeyMask;
    private static int connectionListFieldSlot;
    private static int connectionListErrorIndex;
    private static long connectionListErrorKey;
    private static int channelListParamCount;
    private static int channelListParamSlot;
    private static int listenerOptionCount = Integer.reverse(0);

    @Override
    public void uninject() {
        if (!uninjected) {
            uninjected = uninjectedFlag != 0;
            for (Player player : PlayerRegistry.getOnlinePlayersCompat()) {
                Channel channel = channelOf(player);
                channel.eventLoop().execute(() -> {
                    ChannelPipeline pipe = channel.pipeline();
                    pipe.toMap()
                            .keySet()
                            .stream()
                            .filter(key -> key.startsWith(decryptSite19(handlerPrefixIndex, handlerPrefixKey)))
                            .forEach(pipe::remove);
                });
            }
            removeServerHandler();
        }
    }

    @Override
    public void addSessionHandler(Channel channel, BotCheckSession session) {
        channel.pipeline().addAfter(decryptSite20(baseHandlerIndex, baseHandlerKey ^ baseHandlerKeyMask),
                decryptSite21(trafficHandlerIndex, trafficHandlerKey),
                new TrafficCounterHandler(session)
        );
    }

    private void injectServerChannels() throws ReflectiveOperationException {
        Object serverConnection;
        try {
            serverConnection = serverConnectionField.get(Bukkit.getServer());
            Object connectionList = connectionListField.get(serverConnection);

            int searching = searchStart;
            if (channelListMethod != null) {
                Object[] args = new Object[channelListArgCount];
                args[channelListArgSlot] = connectionList;
                channelFutures = (List<Object>) channelListMethod.invoke(null, args);
            }
            createInitializers();
            int fieldIndex = firstListFieldIndex;
            // Walk the List fields of the connection holder until one holds the server's channel futures.
            while (searching != 0) {
                Field f = ReflectionUtil.findFieldByIndex(connectionList.getClass(), List.class, fieldIndex);
                if (f == null) {
                    throw new RuntimeException(decryptSite25(missingListFieldIndex, missingListFieldKey ^ missingListFieldKeyMask) + fieldIndex
                            + decryptSite26(missingListFieldMiddleIndex, missingListFieldMiddleKey) + connectionList.getClass().getCanonicalName()
                            + decryptSite27(missingListFieldSuffixIndex, missingListFieldSuffixKey ^ missingListFieldSuffixKeyMask));
                }

                List<Object> list = (List<Object>) f.get(connectionList);
                for (Object instance : list) {
                    if (!(instance instanceof ChannelFuture)) {
                        break;
                    }

                    Channel channel = ((ChannelFuture) instance).channel();
                    injectedChannels.add(channel);

                    ChannelPipeline pipe = channel.pipeline();
                    ChannelHandler[] handlers = new ChannelHandler[serverHandlerCount];
                    handlers[serverHandlerSlot] = injectedHandler;
                    pipe.addFirst(handlers);
                    searching = searchStop;
                }
                fieldIndex++;
            }
        } catch (Throwable $ex) {
            throw rethrow($ex);
        }
    }

    private void removeServerHandler() {
        if (injectedHandler == null) {
            return;
        }
        for (Channel channel : injectedChannels) {
            ChannelPipeline pipe = channel.pipeline();
            channel.eventLoop().execute(() -> {
                try {
                    pipe.remove(injectedHandler);
                } catch (NoSuchElementException ignored) {
                }
            });
        }
    }

    @Generated
    public PipelineInjector2(AntiBotPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void inject() {
        injectionState = new ProxyProtocolInstaller(plugin.getCore(), plugin.getGuard(), plugin.getGuardCore(),
                plugin.getTracker(), plugin.getBootstrap()
        );
        VerificationListener handler = plugin.getDataFolder2();
        plugin.registerListener(new BotJoinListener(this, handler), new ListenerOption[listenerOptionCount]);
        try {
            injectServerChannels();
        } catch (Exception e) {
            ConsoleLogger.info(decryptSite22(injectFailedIndex & injectFailedIndexMask, injectFailedKey),
                    new Object[injectFailedArgCount]);
            plugin.schedule(retryScheduleFlag != 0).run(() -> {
                try {
                    injectServerChannels();
                    ConsoleLogger.info(decryptSite23(retrySucceededIndex, retrySucceededKey ^ retrySucceededKeyMask),
                            new Object[retrySucceededArgCount]);
                } catch (ReflectiveOperationException ex) {
                    ConsoleLogger.warning(decryptSite24(retryFailedIndex, retryFailedKey),
                            new Object[retryFailedArgCount]);
                }
            });
        }
    }

    private void createInitializers() {
        childInitializer = new BotChannelInitializer2(this);
        bootstrapInitializer = new BotChannelInitializer(this);
        injectedHandler = new ServerChannelHandler(this);
    }

    public Channel channelOf(Player player) {
        try {
            Object entityPlayer = playerHandleField.get(ClassResolver.toNative(player));
            Object connection = playerConnectionField.get(entityPlayer);
            return (Channel) channelField.get(connection);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(decryptSite28(channelLookupErrorIndex, channelLookupErrorKey ^ channelLookupErrorKeyMask) + player, e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(final Throwable x) throws T {
        throw (T) x;
    }

    static {
        injectFailedIndex = Integer.reverse(0);
        injectFailedIndexMask = -1 >>> 226 | -1 << ~226 + 1;
        injectFailedKey = Long.reverse(-6609140747684306866L);
        injectFailedArgCount = 0 >>> 65 | 0 << ~65 + 1;
        retryScheduleFlag = Integer.reverse(0);
        uninjectedFlag = Integer.reverse(Integer.MIN_VALUE);
        searchStart = Integer.reverse(Integer.MIN_VALUE);
        channelListArgCount = Integer.reverse(Integer.MIN_VALUE);
        channelListArgSlot = Integer.reverse(0);
        firstListFieldIndex = 0 >>> 138 | 0 << ~138 + 1;
        missingListFieldIndex = Integer.reverse(Integer.MIN_VALUE);
        missingListFieldKey = Long.reverse(8811184376432271438L);
        missingListFieldKeyMask = Long.reverse(-2449958197289549824L);
        missingListFieldMiddleIndex = Integer.reverse(1073741824);
        missingListFieldMiddleKey = Long.reverse(-6609140747684306866L);
        missingListFieldSuffixIndex = Integer.reverse(-1073741824);
        missingListFieldSuffixKey = Long.reverse(8811184376432271438L);
        missingListFieldSuffixKeyMask = Long.reverse(-2449958197289549824L);
        serverHandlerCount = (524288 >>> 115 | 524288 << -115) & ~0;
        serverHandlerSlot = Integer.reverse(0);
        searchStop = Integer.reverse(0);
        channelLookupErrorIndex = Integer.reverse(536870912);
        channelLookupErrorKey = Long.reverse(8811184376432271438L);
        channelLookupErrorKeyMask = Long.reverse(-2449958197289549824L);
        baseHandlerIndex = Integer.reverse(-1610612736);
        baseHandlerKey = Long.reverse(8811184376432271438L);
        baseHandlerKeyMask = Long.reverse(-2449958197289549824L);
        trafficHandlerIndex = (48 >>> 163 | 48 << ~163 + 1) & ~0;
        trafficHandlerKey = Long.reverse(-6609140747684306866L);
        handlerPrefixIndex = (229376 >>> 111 | 229376 << ~111 + 1) & ~0;
        handlerPrefixKey = Long.reverse(-6609140747684306866L);
        retrySucceededIndex = Integer.reverse(268435456);
        retrySucceededKey = Long.reverse(8811184376432271438L);
        retrySucceededKeyMask = Long.reverse(-2449958197289549824L);
        retrySucceededArgCount = Integer.reverse(0);
        retryFailedIndex = -2147483644 >>> 191 | -2147483644 << ~191 + 1;
        retryFailedKey = Long.reverse(-6609140747684306866L);
        retryFailedArgCount = Integer.reverse(0);
        serverClassErrorIndex = (41943040 >>> 246 | 41943040 << -246) & ~0;
        serverClassErrorKey = Long.reverse(-6609140747684306866L);
        listenParamCount = Integer.reverse(1073741824);
        listenAddressSlot = Integer.reverse(0);
        listenPortSlot = Integer.reverse(Integer.MIN_VALUE);
        firstConstructorSlot = Integer.reverse(0);
        constructorParamCount = Integer.reverse(Integer.MIN_VALUE);
        constructorServerSlot = (0 >>> 241 | 0 << ~241 + 1) & ~0;
        constructorMatches = Integer.reverse(Integer.MIN_VALUE);
        constructorMismatch = 0 >>> 193 | 0 << ~193 + 1;
        constructorCount = Integer.reverse(Integer.MIN_VALUE);
        constructorCountMatches = Integer.reverse(Integer.MIN_VALUE);
        constructorCountMismatch = (0 >>> 228 | 0 << ~228 + 1) & ~0;
        decryptedCacheSize = (1856 >>> 166 | 1856 << -166) & ~0;
        encryptedStringCount = (-805306367 >>> 156 | -805306367 << ~156 + 1) & ~0;
        playerClassErrorIndex = (11534336 >>> 20 | 11534336 << -20) & ~0;
        playerClassErrorIndexMask = Integer.reverse(-1);
        playerClassErrorKey = Long.reverse(-6609140747684306866L);
        connectionClassErrorIndex = 402653184 >>> 249 | 402653184 << -249;
        connectionClassErrorKey = Long.reverse(8811184376432271438L);
        connectionClassErrorKeyMask = Long.reverse(-2449958197289549824L);
        craftPlayerClassErrorIndex = (26 >>> 225 | 26 << ~225 + 1) & ~0;
        craftPlayerClassErrorKey = Long.reverse(8811184376432271438L);
        craftPlayerClassErrorKeyMask = Long.reverse(-2449958197289549824L);
        minecraftServerNameCount = Integer.reverse(-1073741824);
        minecraftServerFirstSlot = Integer.reverse(0);
        minecraftServerFirstIndex = Integer.reverse(1879048192);
        minecraftServerFirstKey = Long.reverse(-6609140747684306866L);
        minecraftServerSecondSlot = (1048576 >>> 244 | 1048576 << -244) & ~0;
        minecraftServerSecondIndex = (15 >>> 32 | 15 << -32) & ~0;
        minecraftServerSecondKey = Long.reverse(8811184376432271438L);
        minecraftServerSecondKeyMask = Long.reverse(-2449958197289549824L);
        minecraftServerThirdSlot = Integer.reverse(1073741824);
        minecraftServerThirdIndex = Integer.reverse(134217728);
        minecraftServerThirdKey = Long.reverse(-6609140747684306866L);
        minecraftServerErrorIndex = Integer.reverse(-2013265920);
        minecraftServerErrorKey = Long.reverse(8811184376432271438L);
        minecraftServerErrorKeyMask = Long.reverse(-2449958197289549824L);
        serverConnectionNameCount = Integer.reverse(1073741824);
        serverConnectionFirstSlot = 0 >>> 69 | 0 << ~69 + 1;
        serverConnectionFirstIndex = (1152 >>> 70 | 1152 << ~70 + 1) & ~0;
        serverConnectionFirstIndexMask = Integer.reverse(-1);
        serverConnectionFirstKey = Long.reverse(-6609140747684306866L);
        serverConnectionSecondSlot = Integer.reverse(Integer.MIN_VALUE);
        serverConnectionSecondIndex = (2490368 >>> 145 | 2490368 << -145) & ~0;
        serverConnectionSecondIndexMask = Integer.reverse(-1);
        serverConnectionSecondKey = Long.reverse(-6609140747684306866L);
        serverConnectionErrorIndex = (41943040 >>> 85 | 41943040 << ~85 + 1) & ~0;
        serverConnectionErrorIndexMask = (-1 >>> 210 | -1 << -210) & ~0;
        serverConnectionErrorKey = Long.reverse(-6609140747684306866L);
        networkListenerNameCount = Integer.reverse(1073741824);
        networkListenerFirstSlot = Integer.reverse(0);
        networkListenerFirstIndex = Integer.reverse(-1476395008);
        networkListenerFirstKey = Long.reverse(8811184376432271438L);
        networkListenerFirstKeyMask = Long.reverse(-2449958197289549824L);
        networkListenerSecondSlot = Integer.reverse(Integer.MIN_VALUE);
        networkListenerSecondIndex = Integer.reverse(1744830464);
        networkListenerSecondKey = Long.reverse(-6609140747684306866L);
        networkListenerErrorIndex = 94208 >>> 172 | 94208 << ~172 + 1;
        networkListenerErrorKey = Long.reverse(8811184376432271438L);
        networkListenerErrorKeyMask = Long.reverse(-2449958197289549824L);
        playerHandleFieldSlot = (0 >>> 197 | 0 << -197) & ~0;
        playerHandleErrorIndex = 1536 >>> 70 | 1536 << -70;
        playerHandleErrorKey = Long.reverse(8811184376432271438L);
        playerHandleErrorKeyMask = Long.reverse(-2449958197289549824L);
        playerConnectionFieldSlot = Integer.reverse(0);
        playerConnectionSuperFieldSlot = Integer.reverse(0);
        playerConnectionErrorIndex = 400 >>> 36 | 400 << ~36 + 1;
        playerConnectionErrorKey = Long.reverse(8811184376432271438L);
        playerConnectionErrorKeyMask = Long.reverse(-2449958197289549824L);
        channelFieldSlot = Integer.reverse(0);
        channelErrorIndex = 106496 >>> 44 | 106496 << -44;
        channelErrorIndexMask = (-1 >>> 118 | -1 << -118) & ~0;
        channelErrorKey = Long.reverse(-6609140747684306866L);
        serverConnectionFieldSlot = 0 >>> 55 | 0 << -55;
        serverConnectionFieldErrorIndex = Integer.reverse(-671088640);
        serverConnectionFieldErrorKey = Long.reverse(8811184376432271438L);
        serverConnectionFieldErrorKeyMask = Long.reverse(-2449958197289549824L);
        connectionListFieldSlot = 0 >>> 230 | 0 << -230;
        connectionListErrorIndex = Integer.reverse(939524096);
        connectionListErrorKey = Long.reverse(-6609140747684306866L);
        channelListParamCount = Integer.reverse(Integer.MIN_VALUE);
        channelListParamSlot = Integer.reverse(0);
        decryptedCache = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedStringCount];
        initStrings();

        if (ClassResolver.playerClass == null) {
            throw new RuntimeException(decryptSite0(playerClassErrorIndex & playerClassErrorIndexMask, playerClassErrorKey));
        }
        if (ClassResolver.connectionClass == null) {
            throw new RuntimeException(decryptSite1(connectionClassErrorIndex, connectionClassErrorKey ^ connectionClassErrorKeyMask));
        }
        if (ClassResolver.craftPlayerClass == null) {
            throw new RuntimeException(decryptSite2(craftPlayerClassErrorIndex, craftPlayerClassErrorKey ^ craftPlayerClassErrorKeyMask));
        }
        String[] minecraftServerNames = new String[minecraftServerNameCount];
        minecraftServerNames[minecraftServerFirstSlot] = decryptSite3(minecraftServerFirstIndex, minecraftServerFirstKey);
        minecraftServerNames[minecraftServerSecondSlot] = decryptSite4(minecraftServerSecondIndex, minecraftServerSecondKey ^ minecraftServerSecondKeyMask);
        minecraftServerNames[minecraftServerThirdSlot] = decryptSite5(minecraftServerThirdIndex, minecraftServerThirdKey);
        minecraftServerClass = ClassResolver.findClass(minecraftServerNames);
        if (minecraftServerClass == null) {
            throw new RuntimeException(decryptSite6(minecraftServerErrorIndex, minecraftServerErrorKey ^ minecraftServerErrorKeyMask));
        }
        String[] serverConnectionNames = new String[serverConnectionNameCount];
        serverConnectionNames[serverConnectionFirstSlot] = decryptSite7(serverConnectionFirstIndex & serverConnectionFirstIndexMask, serverConnectionFirstKey);
        serverConnectionNames[serverConnectionSecondSlot] = decryptSite8(serverConnectionSecondIndex & serverConnectionSecondIndexMask, serverConnectionSecondKey);
        serverConnectionClass = ClassResolver.findClass(serverConnectionNames);
        if (serverConnectionClass == null) {
            throw new RuntimeException(decryptSite9(serverConnectionErrorIndex & serverConnectionErrorIndexMask, serverConnectionErrorKey));
        }

        // Fallback: a public return type of the server class built from the server and listening on an address and port.
        Callable<Class<?>> findNetworkListenerClass = () -> {
            if (ClassResolver.serverClass == null) {
                throw new RuntimeException(decryptSite10(serverClassErrorIndex, serverClassErrorKey));
            }
            return Arrays.stream(ClassResolver.serverClass.getDeclaredMethods())
                    .filter(method -> Modifier.isPublic(method.getModifiers()))
                    .map(Method::getReturnType)
                    .filter(clazz -> clazz.getConstructors().length == constructorCount
                            ? (constructorCountMatches & 1) != 0 : (constructorCountMismatch & 1) != 0)
                    .filter(clazz -> {
                        Parameter[] parameters = clazz.getConstructors()[firstConstructorSlot].getParameters();
                        return parameters.length == constructorParamCount
                                && parameters[constructorServerSlot].getType().equals(ClassResolver.serverClass)
                                ? (constructorMatches & 1) != 0 : (constructorMismatch & 1) != 0;
                    })
                    .filter(clazz -> Arrays.stream(clazz.getDeclaredMethods()).anyMatch(m -> {
                        Class<?>[] expected = new Class<?>[listenParamCount];
                        expected[listenAddressSlot] = InetAddress.class;
                        expected[listenPortSlot] = int.class;

                        return Arrays.equals(m.getParameterTypes(), expected);
                    }))
                    .findFirst()
                    .orElse(null);
        };

        String[] networkListenerNames = new String[networkListenerNameCount];
        networkListenerNames[networkListenerFirstSlot] = decryptSite11(networkListenerFirstIndex, networkListenerFirstKey ^ networkListenerFirstKeyMask);
        networkListenerNames[networkListenerSecondSlot] = decryptSite12(networkListenerSecondIndex, networkListenerSecondKey);
        networkListenerClass = ClassResolver.findClass(findNetworkListenerClass, networkListenerNames);
        if (networkListenerClass == null) {
            throw new RuntimeException(decryptSite13(networkListenerErrorIndex, networkListenerErrorKey ^ networkListenerErrorKeyMask));
        }

        playerHandleField = ReflectionUtil.findFieldByIndex(ClassResolver.playerClass, ClassResolver.connectionClass, playerHandleFieldSlot);
        if (playerHandleField == null) {
            throw new RuntimeException(decryptSite14(playerHandleErrorIndex, playerHandleErrorKey ^ playerHandleErrorKeyMask));
        }

        Field f = ReflectionUtil.findFieldByIndex(ClassResolver.connectionClass, minecraftServerClass, playerConnectionFieldSlot);
        playerConnectionField = f != null ? f : ReflectionUtil.findFieldByIndex(ClassResolver.connectionClass.getSuperclass(), minecraftServerClass, playerConnectionSuperFieldSlot);
        if (playerConnectionField == null) {
            throw new RuntimeException(decryptSite15(playerConnectionErrorIndex, playerConnectionErrorKey ^ playerConnectionErrorKeyMask));
        }

        channelField = ReflectionUtil.findFieldByIndex(minecraftServerClass, Channel.class, channelFieldSlot);
        if (channelField == null) {
            throw new RuntimeException(decryptSite16(channelErrorIndex & channelErrorIndexMask, channelErrorKey));
        }

        serverConnectionField = ReflectionUtil.findFieldByIndex(ClassResolver.craftPlayerClass, serverConnectionClass, serverConnectionFieldSlot);
        if (serverConnectionField == null) {
            throw new RuntimeException(decryptSite17(serverConnectionFieldErrorIndex, serverConnectionFieldErrorKey ^ serverConnectionFieldErrorKeyMask));
        }

        connectionListField = ReflectionUtil.findFieldByIndex(serverConnectionClass, networkListenerClass, connectionListFieldSlot);
        if (connectionListField == null) {
            throw new RuntimeException(decryptSite18(connectionListErrorIndex, connectionListErrorKey));
        }

        Class<?>[] channelListParams = new Class<?>[channelListParamCount];
        channelListParams[channelListParamSlot] = networkListenerClass;
        channelListMethod = ReflectionUtil.findMethodByReturnType(
                networkListenerClass,
                null,
                List.class,
                channelListParams
        );
    }

    private static void initStrings() {
        try {
            cipherKey = 8216234699546813022L;
            final long keyBits = cipherKey ^ 0xfcef8ddf41f0fecL;
            final Cipher cipher = Cipher.getInstance(
                    new String(new byte[] {}, StandardCharsets.UTF_8));
            final SecretKeyFactory skf = SecretKeyFactory.getInstance(
                    new String(new byte[] {}, StandardCharsets.UTF_8));
            final byte[] bKey = new byte[8];
            bKey[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                bKey[i] = (byte) ((keyBits << (i * 8)) >>> 56);
            }
            final SecretKey key = skf.generateSecret(new DESKeySpec(bKey));
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
            for (int i = 0, m = 1; i < m; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoderK.decodeFifth("", (byte) 25, 69);
                        encryptedStrings[1] = MessageDecoder.decodeSixth("", (byte) 25, 70);
                        encryptedStrings[2] = FailureTextDecoder.decodeThird("", (byte) 25, 67);
                        encryptedStrings[3] = DebugTextDecoder.decodeSecond("", (byte) 25, 66);
                        encryptedStrings[4] = FieldNameStrings.decodeSixth("", (byte) 25, 70);
                        encryptedStrings[5] = CaptchaLogStringDecoder.decodeSixth("", (byte) 25, 70);
                        encryptedStrings[6] = StringDecoder04.decodeFourth("", (byte) 25, 68);
                        encryptedStrings[7] = FieldNameStrings.decodeThird("", (byte) 25, 67);
                        encryptedStrings[8] = DescriptorDecoder2.decodeSixth("", (byte) 25, 70);
                        encryptedStrings[9] = ErrorStringDecoder.decodeFourth("", (byte) 25, 68);
                        encryptedStrings[10] = DescriptorDecoder.decodeSecond("", (byte) 25, 66);
                        encryptedStrings[11] = LookupMessages.decodeFourth("", (byte) 25, 68);
                        encryptedStrings[12] = FailureTextDecoder.decodeThird("", (byte) 25, 67);
                        encryptedStrings[13] = ConfigStringDecoder.decodeFifth("", (byte) 25, 69);
                        encryptedStrings[14] = ErrorMessages.decodeThird("", (byte) 25, 67);
                        encryptedStrings[15] = ErrorStringDecoder.decodeThird("", (byte) 25, 67);
                        encryptedStrings[16] = FailureTextDecoder.decodeSixth("", (byte) 25, 70);
                        encryptedStrings[17] = ErrorStringDecoder.decodeFifth("", (byte) 25, 69);
                        encryptedStrings[18] = ErrorMessageDecoder.decodeSecond("", (byte) 25, 66);
                        encryptedStrings[19] = StringDecoder06.decodeThird("", (byte) 25, 67);
                        encryptedStrings[20] = ActionStrings.decodeFirst("", (byte) 25, 65);
                        encryptedStrings[21] = ConfigStringDecoder.decodeSecond("", (byte) 25, 66);
                        encryptedStrings[22] = BootstrapErrorSuffix.decodeFifth("", (byte) 25, 69);
                        encryptedStrings[23] = StringDecoder10.decodeSixth("", (byte) 25, 70);
                        encryptedStrings[24] = MessageDecoder.decodeFourth("", (byte) 25, 68);
                        encryptedStrings[25] = StringDecoder14.decodeFirst("", (byte) 25, 65);
                        encryptedStrings[26] = BootstrapErrorPrefix.decodeFirst("", (byte) 25, 65);
                        encryptedStrings[27] = StringDecoder14.decodeFirst("", (byte) 25, 65);
                        encryptedStrings[28] = StringDecoder06.decodeThird("", (byte) 25, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = DetailMessageDecoder.decodeSixth("", (byte) 25, 70);
                        encryptedStrings[1] = ErrorFactory.decodeSecond("", (byte) 25, 66);
                        encryptedStrings[2] = ErrorMessageDecoder.decodeFourth("", (byte) 25, 68);
                        encryptedStrings[3] = CaptchaLogStringDecoder.decodeFourth("", (byte) 25, 68);
                        encryptedStrings[4] = CipherErrorMessages.decodeFourth("", (byte) 25, 68);
                        encryptedStrings[5] = ActionStrings.decodeThird("", (byte) 25, 67);
                        encryptedStrings[6] = StringDecoderQ.decodeSecond("", (byte) 25, 66);
                        encryptedStrings[7] = ErrorStringDecoder.decodeFifth("", (byte) 25, 69);
                        encryptedStrings[8] = ConfigStringDecoder.decodeSecond("", (byte) 25, 66);
                        encryptedStrings[9] = MethodNameStrings.decodeThird("", (byte) 25, 67);
                        encryptedStrings[10] = ConfigStringDecoder.decodeSixth("", (byte) 25, 70);
                        encryptedStrings[11] = ConfigTextDecoder.decodeFifth("", (byte) 25, 69);
                        encryptedStrings[12] = StringDecoder10.decodeSixth("", (byte) 25, 70);
                        encryptedStrings[13] = StringDecoder04.decodeFifth("", (byte) 25, 69);
                        encryptedStrings[14] = MethodNameStrings.decodeFirst("", (byte) 25, 65);
                        encryptedStrings[15] = StringDecoder10.decodeFirst("", (byte) 25, 65);
                        encryptedStrings[16] = LookupMessages.decodeFifth("", (byte) 25, 69);
                        encryptedStrings[17] = StringDecoder06.decodeFirst("", (byte) 25, 65);
                        encryptedStrings[18] = DescriptorDecoder.decodeFourth("", (byte) 25, 68);
                        encryptedStrings[19] = ErrorStringDecoder.decodeThird("", (byte) 25, 67);
                        encryptedStrings[20] = LookupMessages.decodeFourth("", (byte) 25, 68);
                        encryptedStrings[21] = StringDecoder10.decodeFourth("", (byte) 25, 68);
                        encryptedStrings[22] = ErrorMessageDecoder.decodeSixth("", (byte) 25, 70);
                        encryptedStrings[23] = StringDecoder06.decodeSecond("", (byte) 25, 66);
                        encryptedStrings[24] = MessageDecoder.decodeSixth("", (byte) 25, 70);
                        encryptedStrings[25] = StringDecoder10.decodeFirst("", (byte) 25, 65);
                        encryptedStrings[26] = ErrorMessageDecoder.decodeSecond("", (byte) 25, 66);
                        encryptedStrings[27] = CaptchaLogStringDecoder.decodeSixth("", (byte) 25, 70);
                        encryptedStrings[28] = ErrorMessages.decodeSixth("", (byte) 25, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = ErrorMessageDecoder.decodeFirst("", (byte) 25, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = FailureTextDecoder.decodeSecond("", (byte) 25, 66);
                        break;
                }
            }
        } catch (Throwable $ex) {
            throw rethrow($ex);
        }
    }

    // Looked up reflectively by this name from the call-site bootstrap.
    private static String a(int n, long e) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        final long keyBits = e ^ 0x7bL ^ 0xfcef8ddf41f0fecL;
        if (decryptedCache[n] == null) {
            final Cipher cipher;
            final SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(
                        new String(new byte[] {}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(
                        new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(FailureTextDecoder.decodeFirst("", (byte) 6, 65));
            }
            final byte[] bKey = new byte[8];
            bKey[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                bKey[i] = (byte) ((keyBits << (i * 8)) >>> 56);
            }
            final SecretKey key = skf.generateSecret(new DESKeySpec(bKey));
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
            decryptedCache[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return decryptedCache[n];
    }

    private static Object bootstrap(MethodHandles.Lookup l, String n, MethodType t) {
        try {
            return new MutableCallSite(l.findStatic(PipelineInjector2.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder04.decodeSixth("", (byte) 78, 70), PipelineInjector2.class.getClassLoader())).asType(t));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder06.decodeSecond("", (byte) 78, 66) + n + LookupMessages.decodeFifth("", (byte) 78, 69) + t.toString(),
                    e
            );
        }
    }

    private static String decryptSite0(int key1, long key2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1,
                        MethodHandles.lookup().findStatic(PipelineInjector2.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static String decryptSite1(int key1, long key2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite2(int key1, long key2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite3(int key1, long key2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite4(int key1, long key2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite5(int key1, long key2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite6(int key1, long key2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite7(int key1, long key2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite8(int key1, long key2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite9(int key1, long key2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite10(int key1, long key2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite11(int key1, long key2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite12(int key1, long key2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite13(int key1, long key2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite14(int key1, long key2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(15, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite15(int key1, long key2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(16, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite16(int key1, long key2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(17, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite17(int key1, long key2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(18, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite18(int key1, long key2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(19, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite19(int key1, long key2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(20, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite20(int key1, long key2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(21, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite21(int key1, long key2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(22, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite22(int key1, long key2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(23, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite23(int key1, long key2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(24);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(24, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite24(int key1, long key2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(25);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(25, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite25(int key1, long key2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(26);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(26, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite26(int key1, long key2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(27);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(27, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite27(int key1, long key2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(28);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(28, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite28(int key1, long key2) {
        CallSiteLinker linked = CallSiteLinker.cells.get(29);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(29, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key1, key2);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(30);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
            LinkageError mapped = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) mapped = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) mapped = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) mapped = new NoSuchFieldError(exception.getMessage());
            mapped.initCause(exception.getCause() == null ? exception : exception.getCause());
            return mapped;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
