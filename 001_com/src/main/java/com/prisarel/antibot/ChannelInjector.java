/*
 * Hooks the server's Netty networking for an anti-bot plugin. The static initializer resolves
 * server-internal classes and reflective fields, and aborts class loading if any of them is
 * missing. install() registers a player listener and puts one handler at the front of each
 * listening channel's pipeline. start(), despite its name, marks the injector stopped and strips
 * the plugin's handlers from player and listening channels. Class names and messages are kept as
 * encrypted Base64 strings, which a(int, long) decodes into decryptedCache using the static
 * index/key/mask fields. getChannel walks from a player through two reflective fields to its Netty
 * Channel, and handleChannel adds a per-session byte-counting handler to a channel.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.guava.common.collect.Lists;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Instance state is the handlers built by initHandlers and the channels they were added to. All
 * reflective lookups are static and fixed once the class has loaded.
 */
public class ChannelInjector implements AntiBotHandler3 {

    private static long missingHandleClassMask;
    private static final Class<?> serverClass;
    private static int addressParameterPosition;
    private static int searchDoneFlag;
    private static final Field networkManagerField;
    /**
     * Supplies the services, listener registration and scheduler used by install().
     */
    final AntiBotPlugin host;
    private static long missingServerConnectionClassMask;
    private static final Field playerConnectionGetter;
    private static final Field connectionListField;
    private static long missingChannelInitializerClassMask;
    private static int stoppedFlag;
    private static int channelInitializerClassNameAPosition;
    private static final Class<?> channelInitializerClass;
    private static int channelInitializerClassNamesLength;
    private static int missingHandleClassIndex;
    private static int missingPlayerHandleClassIndex;
    private static final Field channelField;
    private static long missingServerClassMask;
    private static long serverConnectionClassNameBKey;
    private static int retryFailureIndex;
    private static int channelInitializerClassNameAIndex;
    private static int serverClassNameAIndexMask;
    private static long missingNetworkManagerFieldKey;
    private static long serverClassNameAKey;
    private static int encryptedStringsSize;
    private static long missingConnectionListFieldKey;
    private static long keySeed;
    private static int injectedHandlerPosition;
    private static int channelLookupFailureIndex;
    private static int missingServerConnectionFieldIndex;
    private static long serverConnectionClassNameAKey;
    private static int serverClassNameAPosition;
    private static int retrySuccessIndex;
    private static int listFactoryParameterCount;
    private static int serverConnectionClassNameBIndex;
    private static long channelLookupFailureKey;
    private static long missingConnectionClassMask;
    private static int missingLookupClassIndex;
    private static long missingListFieldMiddleKey;
    private static int listFactoryParameterPosition;
    /**
     * Stays null until initHandlers runs. removeInjectedHandlers treats null as "nothing was
     * injected".
     */
    private ChannelInboundHandlerAdapter injectedHandler;
    private static int missingChannelInitializerClassIndex;
    private static int serverConnectionFieldIndex;
    private static int otherParameterFlag;
    private static int searchStartFlag;
    private static long retryFailureKey;
    private static long missingServerConnectionClassKey;
    private static final Field serverConnectionField;
    private static int handlerNamePrefixIndexMask;
    private static long missingChannelFieldMask;
    private static long channelLookupFailureMask;
    private static long missingListFieldSuffixMask;
    /**
     * Holds one decoded string per slot of encryptedStrings, filled lazily by a(); a null slot
     * means the slot is not decoded yet.
     */
    private static String[] decryptedCache;
    private static int portParameterPosition;
    private static int firstConstructorPosition;
    private static int serverClassNameBPosition;
    private static int decryptedCacheSize;
    private static int serverClassNamesLength;
    private static long missingPlayerConnectionFieldKey;
    /**
     * Records every listening channel that received injectedHandler, so removeInjectedHandlers can
     * take it off again. The list is never cleared.
     */
    private final List<Channel> injectedChannels = Lists.newArrayList();
    private static int channelInitializerClassNameBIndexMask;
    private static int missingNetworkManagerFieldIndexMask;
    /**
     * Set only when listFactoryMethod was found, from that method's result in
     * injectServerChannels.
     */
    private List<Object> serverChannelFutures;
    private static int missingPlayerConnectionFieldIndexMask;
    private static int expectedConstructorCount;
    private static int missingChannelFieldIndex;
    private static long injectFailureKey;
    private static int networkManagerSuperFieldIndex;
    private static int matchingParameterFlag;
    private static long injectFailureMask;
    private static int playerConnectionFieldIndex;
    private static int missingListFieldMiddleIndex;
    private static int serverConnectionClassNameBPosition;
    private static int retryAsyncFlag;
    private static long missingLookupClassKey;
    /**
     * Built in install() from the host's services.
     */
    ProxyGuard injectionContext;
    private static int channelFieldIndex;
    private static long missingPlayerHandleClassKey;
    private static int missingNetworkManagerFieldIndex;
    private static final Method listFactoryMethod;
    private static long pipelineHandlerNameKey;
    private static int connectionListFieldIndex;
    private static long channelInitializerClassNameAKey;
    /**
     * Created together with handshakeHandler and injectedHandler in initHandlers, and each of them
     * is given this injector.
     */
    ChannelInitializer<Channel> connectionHandler;
    private static long missingHandleClassKey;
    final boolean enabledOnLoad = BotGuard.isModernVersion();
    private static long missingListFieldSuffixKey;
    private static int serverConnectionClassNamesLength;
    private static int injectedHandlerCount;
    private static int channelInitializerClassNameBIndex;
    private static int matchingConstructorFlag;
    private static int pipelineHandlerNameIndex;
    private static int serverConnectionClassNameAIndexMask;
    private static int firstListFieldIndex;
    private static int serverClassNameAIndex;
    private static int missingServerClassIndex;
    private static int factoryArgumentCount;
    private static int channelInitializerClassNameBPosition;
    private static int missingListFieldSuffixIndex;
    private static int pipelineBaseNameIndex;
    private static long serverClassNameBKey;
    private static int networkManagerFieldIndex;
    private static long missingServerConnectionFieldKey;
    private static long missingConnectionListFieldMask;
    /**
     * Integer.reverse(0) is 0, so install() passes an empty ListenerOption array.
     */
    private static int listenerOptionCount = Integer.reverse(0);
    private static long handlerNamePrefixKey;
    private static int missingConnectionClassIndex;
    private static long missingConnectionClassKey;
    private static int handlerNamePrefixIndex;
    private static long pipelineBaseNameKey;
    private static int otherConstructorFlag;
    private static int constructorParameterCount;
    private static int addressParameterCount;
    private static int missingPlayerConnectionFieldIndex;
    /**
     * Base64 ciphertexts indexed by the index fields, filled by initEncryptedStrings before any
     * call to a().
     */
    private static String[] encryptedStrings;
    private static final Class<?> serverConnectionClass;
    private static long retrySuccessKey;
    ChannelInitializer<Channel> handshakeHandler;
    private static long missingListFieldPrefixKey;
    private static int missingServerConnectionClassIndex;
    private static int missingLookupClassIndexMask;
    private static long missingChannelFieldKey;
    private static long serverClassNameBMask;
    private static int missingConnectionListFieldIndex;
    private static long missingChannelInitializerClassKey;
    private static long missingPlayerHandleClassMask;
    private static int pipelineBaseNameIndexMask;
    private static int serverClassNameBIndex;
    private static int factoryArgumentPosition;
    private static int missingServerConnectionFieldIndexMask;
    private static int constructorParameterPosition;
    private static int serverConnectionClassNameAPosition;
    private static long missingServerClassKey;
    private static long serverConnectionClassNameBMask;
    /**
     * Every shift and mask of 0 gives 0, so the first-attempt failure message is slot 0.
     */
    private static int injectFailureIndex = (0 >>> 1 | 0 << -1) & ~0;
    private static long channelInitializerClassNameBKey;
    /**
     * Volatile so that a stop done on one thread is seen by the others. start() checks it so its
     * cleanup runs once per instance.
     */
    protected volatile boolean stopped;
    private static int serverConnectionClassNameAIndex;
    private static int missingListFieldPrefixIndex;

    static {
        // Each string fetched through a() uses an index field and a key field. Some call sites XOR
        // the key with a mask field before passing it, so the index, key and mask of one entry
        // must change together.
        injectFailureKey = Long.reverse(337884311550156073L);
        injectFailureMask = Long.reverse(7926335344172072960L);
        retryAsyncFlag = (0 >>> 127 | 0 << -127) & ~0;
        // Shift distances are taken mod 32, so this is a rotation. 205 mod 32 is 13, and 8192
        // (2^13) >>> 13 is 1. ~205 + 1 is -205, which is 19 mod 32, so 8192 << 19 overflows to 0.
        // stoppedFlag is therefore 1.
        stoppedFlag = (8192 >>> 205 | 8192 << ~205 + 1) & ~0;
        // Integer.reverse(Integer.MIN_VALUE) is 1, so the search loop in injectServerChannels
        // starts. searchDoneFlag below works out to 0 and ends it.
        searchStartFlag = Integer.reverse(Integer.MIN_VALUE);
        factoryArgumentCount = Integer.reverse(Integer.MIN_VALUE);
        factoryArgumentPosition = Integer.reverse(0);
        firstListFieldIndex = Integer.reverse(0);
        missingListFieldPrefixIndex = 16384 >>> 206 | 16384 << -206;
        missingListFieldPrefixKey = Long.reverse(7687758903418805545L);
        missingListFieldMiddleIndex = Integer.reverse(1073741824);
        missingListFieldMiddleKey = Long.reverse(7687758903418805545L);
        missingListFieldSuffixIndex = 12 >>> 130 | 12 << -130;
        missingListFieldSuffixKey = Long.reverse(337884311550156073L);
        missingListFieldSuffixMask = Long.reverse(7926335344172072960L);
        // 16777216 is 2^24. 88 mod 32 is 24, so the right shift gives 1; -88 mod 32 is 8, so the
        // left shift gives 2^32, which overflows to 0. The handler array in injectServerChannels
        // therefore holds exactly one entry.
        injectedHandlerCount = 16777216 >>> 88 | 16777216 << -88;
        injectedHandlerPosition = 0 >>> 219 | 0 << ~219 + 1;
        searchDoneFlag = (0 >>> 114 | 0 << -114) & ~0;
        channelLookupFailureIndex = Integer.reverse(536870912);
        channelLookupFailureKey = Long.reverse(337884311550156073L);
        channelLookupFailureMask = Long.reverse(7926335344172072960L);
        pipelineBaseNameIndex = Integer.reverse(-1610612736);
        pipelineBaseNameIndexMask = (-1 >>> 125 | -1 << ~125 + 1) & ~0;
        pipelineBaseNameKey = Long.reverse(7687758903418805545L);
        pipelineHandlerNameIndex = 12582912 >>> 181 | 12582912 << -181;
        pipelineHandlerNameKey = Long.reverse(7687758903418805545L);
        handlerNamePrefixIndex = Integer.reverse(-536870912);
        handlerNamePrefixIndexMask = Integer.reverse(-1);
        handlerNamePrefixKey = Long.reverse(7687758903418805545L);
        retrySuccessIndex = Integer.reverse(268435456);
        retrySuccessKey = Long.reverse(7687758903418805545L);
        retryFailureIndex = Integer.reverse(-1879048192);
        retryFailureKey = Long.reverse(7687758903418805545L);
        missingLookupClassIndex = Integer.reverse(1342177280);
        missingLookupClassIndexMask = -1 >>> 40 | -1 << -40;
        missingLookupClassKey = Long.reverse(7687758903418805545L);
        addressParameterCount = Integer.reverse(1073741824);
        addressParameterPosition = Integer.reverse(0);
        portParameterPosition = (64 >>> 70 | 64 << ~70 + 1) & ~0;
        firstConstructorPosition = Integer.reverse(0);
        constructorParameterCount = Integer.reverse(Integer.MIN_VALUE);
        constructorParameterPosition = Integer.reverse(0);
        matchingParameterFlag = (268435456 >>> 28 | 268435456 << -28) & ~0;
        otherParameterFlag = Integer.reverse(0);
        // 196 mod 32 is 4, so 16 >>> 4 is 1. -196 mod 32 is 28, so 16 << 28 overflows to 0. The
        // expected constructor count is 1, and matchingConstructorFlag traces the same way to 1.
        expectedConstructorCount = (16 >>> 196 | 16 << ~196 + 1) & ~0;
        matchingConstructorFlag = (2097152 >>> 117 | 2097152 << ~117 + 1) & ~0;
        otherConstructorFlag = Integer.reverse(0);
        // 161 mod 32 is 1, so 56 >>> 1 is 28. -161 mod 32 is 31, and 56 << 31 is 0 because bit 0
        // of 56 is clear. decryptedCache gets 28 slots.
        decryptedCacheSize = (56 >>> 161 | 56 << -161) & ~0;
        // 1879048192 is 0x70000000, and 250 mod 32 is 26, so the right shift gives 28. The left
        // shift by 6 pushes every set bit out. Both string tables are sized 28, which matches the
        // 28 entries initEncryptedStrings writes.
        encryptedStringsSize = 1879048192 >>> 250 | 1879048192 << -250;
        missingPlayerHandleClassIndex = (1408 >>> 7 | 1408 << ~7 + 1) & ~0;
        missingPlayerHandleClassKey = Long.reverse(337884311550156073L);
        missingPlayerHandleClassMask = Long.reverse(7926335344172072960L);
        missingConnectionClassIndex = 12582912 >>> 244 | 12582912 << -244;
        missingConnectionClassKey = Long.reverse(337884311550156073L);
        missingConnectionClassMask = Long.reverse(7926335344172072960L);
        missingHandleClassIndex = Integer.reverse(-1342177280);
        missingHandleClassKey = Long.reverse(337884311550156073L);
        missingHandleClassMask = Long.reverse(7926335344172072960L);
        serverClassNamesLength = Integer.reverse(1073741824);
        serverClassNameAPosition = (0 >>> 142 | 0 << -142) & ~0;
        serverClassNameAIndex = Integer.reverse(1879048192);
        serverClassNameAIndexMask = -1 >>> 179 | -1 << -179;
        serverClassNameAKey = Long.reverse(7687758903418805545L);
        serverClassNameBPosition = Integer.reverse(Integer.MIN_VALUE);
        serverClassNameBIndex = Integer.reverse(-268435456);
        serverClassNameBKey = Long.reverse(337884311550156073L);
        serverClassNameBMask = Long.reverse(7926335344172072960L);
        missingServerClassIndex = Integer.reverse(134217728);
        missingServerClassKey = Long.reverse(337884311550156073L);
        missingServerClassMask = Long.reverse(7926335344172072960L);
        serverConnectionClassNamesLength = Integer.reverse(1073741824);
        serverConnectionClassNameAPosition = (0 >>> 140 | 0 << ~140 + 1) & ~0;
        serverConnectionClassNameAIndex = Integer.reverse(-2013265920);
        serverConnectionClassNameAIndexMask = -1 >>> 215 | -1 << ~215 + 1;
        serverConnectionClassNameAKey = Long.reverse(7687758903418805545L);
        serverConnectionClassNameBPosition = (2048 >>> 139 | 2048 << ~139 + 1) & ~0;
        serverConnectionClassNameBIndex = (2359296 >>> 145 | 2359296 << -145) & ~0;
        serverConnectionClassNameBKey = Long.reverse(337884311550156073L);
        serverConnectionClassNameBMask = Long.reverse(7926335344172072960L);
        missingServerConnectionClassIndex = (637534208 >>> 185 | 637534208 << ~185 + 1) & ~0;
        missingServerConnectionClassKey = Long.reverse(337884311550156073L);
        missingServerConnectionClassMask = Long.reverse(7926335344172072960L);
        channelInitializerClassNamesLength = Integer.reverse(1073741824);
        channelInitializerClassNameAPosition = Integer.reverse(0);
        channelInitializerClassNameAIndex = 167772160 >>> 23 | 167772160 << -23;
        channelInitializerClassNameAKey = Long.reverse(7687758903418805545L);
        channelInitializerClassNameBPosition = 8388608 >>> 87 | 8388608 << ~87 + 1;
        channelInitializerClassNameBIndex = Integer.reverse(-1476395008);
        channelInitializerClassNameBIndexMask = Integer.reverse(-1);
        channelInitializerClassNameBKey = Long.reverse(7687758903418805545L);
        missingChannelInitializerClassIndex = (738197504 >>> 121 | 738197504 << ~121 + 1) & ~0;
        missingChannelInitializerClassKey = Long.reverse(337884311550156073L);
        missingChannelInitializerClassMask = Long.reverse(7926335344172072960L);
        playerConnectionFieldIndex = (0 >>> 2 | 0 << -2) & ~0;
        missingPlayerConnectionFieldIndex = (-536870910 >>> 93 | -536870910 << -93) & ~0;
        missingPlayerConnectionFieldIndexMask = (-1 >>> 167 | -1 << ~167 + 1) & ~0;
        missingPlayerConnectionFieldKey = Long.reverse(7687758903418805545L);
        networkManagerFieldIndex = Integer.reverse(0);
        networkManagerSuperFieldIndex = Integer.reverse(0);
        missingNetworkManagerFieldIndex = (201326592 >>> 119 | 201326592 << -119) & ~0;
        missingNetworkManagerFieldIndexMask = Integer.reverse(-1);
        missingNetworkManagerFieldKey = Long.reverse(7687758903418805545L);
        channelFieldIndex = 0 >>> 190 | 0 << ~190 + 1;
        missingChannelFieldIndex = (25 >>> 0 | 25 << ~0 + 1) & ~0;
        missingChannelFieldKey = Long.reverse(337884311550156073L);
        missingChannelFieldMask = Long.reverse(7926335344172072960L);
        serverConnectionFieldIndex = 0 >>> 84 | 0 << -84;
        missingServerConnectionFieldIndex = (208 >>> 99 | 208 << -99) & ~0;
        missingServerConnectionFieldIndexMask = Integer.reverse(-1);
        missingServerConnectionFieldKey = Long.reverse(7687758903418805545L);
        connectionListFieldIndex = (0 >>> 194 | 0 << -194) & ~0;
        missingConnectionListFieldIndex = Integer.reverse(-671088640);
        missingConnectionListFieldKey = Long.reverse(337884311550156073L);
        missingConnectionListFieldMask = Long.reverse(7926335344172072960L);
        listFactoryParameterCount = (131072 >>> 17 | 131072 << -17) & ~0;
        listFactoryParameterPosition = (0 >>> 191 | 0 << -191) & ~0;
        // Both arrays must exist before initEncryptedStrings fills one of them and before the
        // first a() call below reads the other.
        decryptedCache = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedStringsSize];
        initEncryptedStrings();
        // A RuntimeException from this static block surfaces as ExceptionInInitializerError on
        // first use of the class, and later uses get NoClassDefFoundError. Each check below
        // therefore disables the injector for as long as this class is loaded.
        if (PacketSender2.playerHandleClass == null) {
            throw new RuntimeException(a(missingPlayerHandleClassIndex,
                    missingPlayerHandleClassKey ^ missingPlayerHandleClassMask));
        }
        if (PacketSender2.connectionClass == null) {
            throw new RuntimeException(a(missingConnectionClassIndex,
                    missingConnectionClassKey ^ missingConnectionClassMask));
        }
        if (PacketSender2.handleClass == null) {
            throw new RuntimeException(a(missingHandleClassIndex, missingHandleClassKey ^ missingHandleClassMask));
        }
        // serverClassNamesLength is Integer.reverse(2^30) = 2, and the two names go to positions 0
        // and 1 (serverClassNameBPosition is Integer.reverse(MIN_VALUE) = 1). The connection and
        // channel-initializer name arrays below are built the same way.
        String[] serverClassNames = new String[serverClassNamesLength];
        serverClassNames[serverClassNameAPosition] = a(serverClassNameAIndex & serverClassNameAIndexMask,
                serverClassNameAKey);
        serverClassNames[serverClassNameBPosition] = a(serverClassNameBIndex, serverClassNameBKey ^ serverClassNameBMask);
        // resolveFirstClass receives both candidate names. A null result aborts initialization.
        serverClass = PacketSender2.resolveFirstClass(serverClassNames);
        if (serverClass == null) {
            throw new RuntimeException(a(missingServerClassIndex, missingServerClassKey ^ missingServerClassMask));
        }
        String[] serverConnectionClassNames = new String[serverConnectionClassNamesLength];
        serverConnectionClassNames[serverConnectionClassNameAPosition] = a(
                serverConnectionClassNameAIndex & serverConnectionClassNameAIndexMask, serverConnectionClassNameAKey);
        serverConnectionClassNames[serverConnectionClassNameBPosition] = a(serverConnectionClassNameBIndex,
                serverConnectionClassNameBKey ^ serverConnectionClassNameBMask);
        serverConnectionClass = PacketSender2.resolveFirstClass(serverConnectionClassNames);
        if (serverConnectionClass == null) {
            throw new RuntimeException(a(missingServerConnectionClassIndex,
                    missingServerConnectionClassKey ^ missingServerConnectionClassMask));
        }
        // Fallback search: the return type of a public lookup-class method whose constructor takes the
        // lookup class and which declares a method taking (InetAddress, int)
        Callable context = () -> {
            // The lambda is only created here. A null lookupClass raises its RuntimeException only
            // when resolveClassWithFallback calls the lambda.
            if (PacketSender2.lookupClass == null) {
                throw new RuntimeException(a(missingLookupClassIndex & missingLookupClassIndexMask,
                        missingLookupClassKey));
            }
            return (Class) Arrays.stream(PacketSender2.lookupClass.getDeclaredMethods())
                    .filter(method -> Modifier.isPublic(method.getModifiers()))
                    .map(Method::getReturnType)
                    .filter(type -> type.getConstructors().length == expectedConstructorCount
                            ? (matchingConstructorFlag & 1) != 0 : (otherConstructorFlag & 1) != 0)
                    .filter(type -> {
                        // Index 0 is valid because the previous filter left exactly one public
                        // constructor. constructorParameterCount traces to 1 and
                        // matchingParameterFlag to 1, so the constructor must take a single
                        // argument of lookupClass.
                        Parameter[] parameters = type.getConstructors()[firstConstructorPosition].getParameters();
                        return parameters.length == constructorParameterCount
                                && parameters[constructorParameterPosition].getType().equals(PacketSender2.lookupClass)
                                ? (matchingParameterFlag & 1) != 0 : (otherParameterFlag & 1) != 0;
                    })
                    .filter(type -> Arrays.stream(type.getDeclaredMethods()).anyMatch(method -> {
                        Class[] parameterTypes = method.getParameterTypes();
                        // addressParameterCount is Integer.reverse(2^30) = 2.
                        // portParameterPosition rotates 64 right by 6 to 1, so the wanted
                        // signature is (InetAddress, int). Arrays.equals compares in order, so
                        // (int, InetAddress) does not match.
                        Class[] addressTypes = new Class[addressParameterCount];
                        addressTypes[addressParameterPosition] = InetAddress.class;
                        addressTypes[portParameterPosition] = int.class;
                        return Arrays.equals(parameterTypes, addressTypes);
                    }))
                    .findFirst()
                    .orElse(null);
        };
        String[] channelInitializerClassNames = new String[channelInitializerClassNamesLength];
        channelInitializerClassNames[channelInitializerClassNameAPosition] = a(channelInitializerClassNameAIndex,
                channelInitializerClassNameAKey);
        channelInitializerClassNames[channelInitializerClassNameBPosition] = a(
                channelInitializerClassNameBIndex & channelInitializerClassNameBIndexMask,
                channelInitializerClassNameBKey);
        // The named candidates and the search lambda both go to resolveClassWithFallback. Only a
        // null result from it aborts.
        channelInitializerClass = PacketSender2.resolveClassWithFallback(context, channelInitializerClassNames);
        if (channelInitializerClass == null) {
            throw new RuntimeException(a(missingChannelInitializerClassIndex,
                    missingChannelInitializerClassKey ^ missingChannelInitializerClassMask));
        }
        // The first hop of getChannel is a field of the player-handle class typed as
        // connectionClass, at index 0.
        playerConnectionGetter = ReflectionHelper.findFieldByIndexAndType(
                PacketSender2.playerHandleClass,
                PacketSender2.connectionClass,
                playerConnectionFieldIndex
        );
        if (playerConnectionGetter == null) {
            throw new RuntimeException(a(missingPlayerConnectionFieldIndex & missingPlayerConnectionFieldIndexMask,
                    missingPlayerConnectionFieldKey));
        }
        // The second hop is a serverClass-typed field, tried first on connectionClass and then on
        // its direct superclass, both at index 0. Initialization aborts only when both lookups
        // fail.
        Field networkManagerFieldTmp = ReflectionHelper.findFieldByIndexAndType(
                PacketSender2.connectionClass,
                serverClass,
                networkManagerFieldIndex
        );
        if (networkManagerFieldTmp == null) {
            networkManagerFieldTmp = ReflectionHelper.findFieldByIndexAndType(
                    PacketSender2.connectionClass.getSuperclass(),
                    serverClass,
                    networkManagerSuperFieldIndex
            );
            if (networkManagerFieldTmp == null) {
                throw new RuntimeException(a(missingNetworkManagerFieldIndex & missingNetworkManagerFieldIndexMask,
                        missingNetworkManagerFieldKey));
            }
        }
        networkManagerField = networkManagerFieldTmp;
        // The last hop of getChannel is the Channel-typed field on serverClass.
        channelField = ReflectionHelper.findFieldByIndexAndType(
                serverClass,
                Channel.class,
                channelFieldIndex
        );
        if (channelField == null) {
            throw new RuntimeException(a(missingChannelFieldIndex, missingChannelFieldKey ^ missingChannelFieldMask));
        }
        // A field of handleClass typed as serverConnectionClass. injectServerChannels reads it
        // from the object returned by Bukkit.getServer().
        serverConnectionField = ReflectionHelper.findFieldByIndexAndType(
                PacketSender2.handleClass,
                serverConnectionClass,
                serverConnectionFieldIndex
        );
        if (serverConnectionField == null) {
            throw new RuntimeException(a(missingServerConnectionFieldIndex & missingServerConnectionFieldIndexMask,
                    missingServerConnectionFieldKey));
        }
        // A field of serverConnectionClass typed as channelInitializerClass. injectServerChannels
        // scans the class of its value for List fields.
        connectionListField = ReflectionHelper.findFieldByIndexAndType(
                serverConnectionClass,
                channelInitializerClass,
                connectionListFieldIndex
        );
        if (connectionListField == null) {
            throw new RuntimeException(a(missingConnectionListFieldIndex,
                    missingConnectionListFieldKey ^ missingConnectionListFieldMask));
        }
        Class<?> ownerClass = channelInitializerClass;
        Class<?> returnType = List.class;
        // listFactoryParameterCount rotates 2^17 by 17 to 1. The lookup therefore wants a
        // List-returning method with one channelInitializerClass parameter and no fixed name.
        // Unlike the fields above, a null result is kept, and injectServerChannels skips the call
        // when it is null.
        Class<?>[] parameterTypes = new Class[listFactoryParameterCount];
        parameterTypes[listFactoryParameterPosition] = channelInitializerClass;
        listFactoryMethod = ReflectionHelper.findMethod(ownerClass, null, returnType, parameterTypes);
    }

    /**
     * Runs once from the static block and fills every slot of encryptedStrings. Any failure
     * escapes unchecked and aborts class initialization.
     */
    private static void initEncryptedStrings() {
        try {
            keySeed = -7729310841599292128L;
            // The 64-bit DES key material is keySeed XORed with a fixed constant. a() derives its
            // keys with the same constant.
            long key = keySeed ^ 0xbc1743ae4a55c90dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the key big-endian: keyBytes[i] is byte i counted from the most significant.
            // For 0x0102030405060708, (key << 8) >>> 56 is 0x02, so the bytes come out 01 through
            // 08.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with an eight-byte IV.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With stageCount 1 the loop executes stage 0, which writes slots 0 through 27, the
            // whole 28-slot table.
            int stageCount = 1;
            for (int stage = 0; stage < stageCount; stage++) {
                switch (stage) {
                    case 0:
                        encryptedStrings[0] = StringDecoder12.restore("", (byte) 115, 69);
                        encryptedStrings[1] = ErrorMessageDecoder.decode("", (byte) 115, 65);
                        encryptedStrings[2] = StringDecoder12.restore("", (byte) 115, 69);
                        encryptedStrings[3] = Base64Decoder.decrypt("", (byte) 115, 66);
                        encryptedStrings[4] = CipherErrorTextDecoder.decrypt("", (byte) 115, 66);
                        encryptedStrings[5] = ChatStringDecoder.decode("", (byte) 115, 65);
                        encryptedStrings[6] = CipherStringsD.restore("", (byte) 115, 69);
                        encryptedStrings[7] = StringTableB.decrypt("", (byte) 115, 66);
                        encryptedStrings[8] = ErrorMessages.unscramble("", (byte) 115, 68);
                        encryptedStrings[9] = MessageStrings.unscramble("", (byte) 115, 68);
                        encryptedStrings[10] = StringDecoderD.resolve("", (byte) 115, 70);
                        encryptedStrings[11] = StringDecoder12.unmask("", (byte) 115, 67);
                        encryptedStrings[12] = ErrorMessages.resolve("", (byte) 115, 70);
                        encryptedStrings[13] = MessageDecoder2.unscramble("", (byte) 115, 68);
                        encryptedStrings[14] = ButtonStrings.unscramble("", (byte) 115, 68);
                        encryptedStrings[15] = StringDecoder12.resolve("", (byte) 115, 70);
                        encryptedStrings[16] = ActionTextDecoder.unscramble("", (byte) 115, 68);
                        encryptedStrings[17] = ChatStringDecoder.unscramble("", (byte) 115, 68);
                        encryptedStrings[18] = StringTableB.unscramble("", (byte) 115, 68);
                        encryptedStrings[19] = ChatStringDecoder.decode("", (byte) 115, 65);
                        encryptedStrings[20] = MessageDecoder2.restore("", (byte) 115, 69);
                        encryptedStrings[21] = CipherErrorTextDecoder.unmask("", (byte) 115, 67);
                        encryptedStrings[22] = StringTableB.unmask("", (byte) 115, 67);
                        encryptedStrings[23] = MessageStrings.resolve("", (byte) 115, 70);
                        encryptedStrings[24] = StringDecryptorD.decrypt("", (byte) 115, 66);
                        encryptedStrings[25] = ChatStringDecoder.unmask("", (byte) 115, 67);
                        encryptedStrings[26] = MessageDecoder2.decode("", (byte) 115, 65);
                        encryptedStrings[27] = ChatStringDecoder.restore("", (byte) 115, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = ErrorMessageDecoder.decrypt("", (byte) 115, 66);
                        encryptedStrings[1] = MessageDecoder2.unscramble("", (byte) 115, 68);
                        encryptedStrings[2] = ErrorMessages.unscramble("", (byte) 115, 68);
                        encryptedStrings[3] = ErrorMessageDecoder.resolve("", (byte) 115, 70);
                        encryptedStrings[4] = StringDecoderB.unscramble("", (byte) 115, 68);
                        encryptedStrings[5] = ActionTextDecoder.unscramble("", (byte) 115, 68);
                        encryptedStrings[6] = StringDecoderD.decrypt("", (byte) 115, 66);
                        encryptedStrings[7] = StringDecoderC.decode("", (byte) 115, 65);
                        encryptedStrings[8] = StringDecoderC.decrypt("", (byte) 115, 66);
                        encryptedStrings[9] = ErrorMessages.resolve("", (byte) 115, 70);
                        encryptedStrings[10] = StringDecoderC.unscramble("", (byte) 115, 68);
                        encryptedStrings[11] = ChatStringDecoder.decode("", (byte) 115, 65);
                        encryptedStrings[12] = ErrorMessageDecoder.restore("", (byte) 115, 69);
                        encryptedStrings[13] = StringDecoderA.restore("", (byte) 115, 69);
                        encryptedStrings[14] = StringDecoderC2.unscramble("", (byte) 115, 68);
                        encryptedStrings[15] = StringDecoderC.decrypt("", (byte) 115, 66);
                        encryptedStrings[16] = StringDecryptorD.unmask("", (byte) 115, 67);
                        encryptedStrings[17] = ErrorMessages.unmask("", (byte) 115, 67);
                        encryptedStrings[18] = StringDecoderB.unmask("", (byte) 115, 67);
                        encryptedStrings[19] = ActionTextDecoder.restore("", (byte) 115, 69);
                        encryptedStrings[20] = StringDecryptor4.unscramble("", (byte) 115, 68);
                        encryptedStrings[21] = StringDecryptorD.unscramble("", (byte) 115, 68);
                        encryptedStrings[22] = EncodedTextF.unscramble("", (byte) 115, 68);
                        encryptedStrings[23] = StringDecoder01.unscramble("", (byte) 115, 68);
                        encryptedStrings[24] = StringDecoder01.restore("", (byte) 115, 69);
                        encryptedStrings[25] = StringDecoderC.resolve("", (byte) 115, 70);
                        encryptedStrings[26] = StringDecoder12.decrypt("", (byte) 115, 66);
                        encryptedStrings[27] = CipherStringsD.unscramble("", (byte) 115, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = ChunkStringDecoder.resolve("", (byte) 115, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = CipherErrorTextDecoder.decrypt("", (byte) 115, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Rethrows the original throwable, checked or not, without wrapping it.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Undoes the front-of-pipeline insertion made by injectServerChannels on every recorded
     * listening channel. It removes only the handler instance held at call time.
     */
    private void removeInjectedHandlers() {
        if (injectedHandler == null) {
            return;
        }
        for (Channel channel : injectedChannels) {
            ChannelPipeline channelPipeline = channel.pipeline();
            // The removal is queued on each channel's event loop, so it is serialized with that
            // channel's own I/O and pipeline work.
            channel.eventLoop().execute(() -> {
                try {
                    channelPipeline.remove(injectedHandler);
                } catch (NoSuchElementException ignored) {
                }
            });
        }
    }

    public ChannelInjector(AntiBotPlugin host) {
        // No reflective work happens here. That is done in the static initializer and in
        // install().
        this.host = host;
    }

    // Decrypts and caches the string at the given index; resolved by name from bootstrap
    private static String a(int index, long seed) {
        try {
            // The key is the caller's seed XORed with two constants. Callers that pass key ^ mask
            // therefore shape the key through both fields.
            long key = seed ^ 0x76L ^ 0xbc1743ae4a55c90dL;
            // Each index is decoded at most once per cache entry and then served from
            // decryptedCache. The index must be between 0 and 27, or the array access throws.
            if (decryptedCache[index] == null) {
                Cipher cipher;
                SecretKeyFactory keyFactory;
                try {
                    cipher = Cipher.getInstance(new String(new byte[] {},
                            StandardCharsets.UTF_8));
                    keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {},
                            StandardCharsets.UTF_8));
                } catch (Exception e) {
                    // Failure to obtain the cipher or key factory becomes an unchecked exception
                    // with a decoded message.
                    throw new RuntimeException(CipherFailureText.decode("",
                            (byte) 46, 65));
                }
                // Builds the same big-endian byte split of the 64-bit key as initEncryptedStrings.
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; i++) {
                    keyBytes[i] = (byte) (key << i * 8 >>> 56);
                }
                cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
                // Base64-decodes the slot, decrypts it and reads the plaintext as UTF-8. A null
                // slot in encryptedStrings would fail inside the Base64 decoder.
                decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                        StandardCharsets.UTF_8);
            }
            return decryptedCache[index];
        } catch (GeneralSecurityException e) {
            // Key or padding errors from init and doFinal are GeneralSecurityExceptions and are
            // rethrown unchecked.
            throw sneakyThrow(e);
        }
    }

    public Channel getChannel(Player player) {
        try {
            // Follows player to handle, to the field value, to the serverClass object, and finally
            // casts the Channel field value. Each hop uses a field resolved by the static
            // initializer.
            Object handle = PacketSender2.getPlayerHandle(player);
            Object playerConnection = playerConnectionGetter.get(handle);
            Object networkManager = networkManagerField.get(playerConnection);
            return (Channel) channelField.get(networkManager);
        } catch (ReflectiveOperationException e) {
            // Reflective access failures are wrapped with a decoded message prefix followed by the
            // player's toString.
            throw new RuntimeException(a(channelLookupFailureIndex, channelLookupFailureKey ^ channelLookupFailureMask)
                    + player, e);
        }
    }

    @Override
    public void install() {
        // Built from the host's services before the listener is registered.
        injectionContext = new ProxyGuard(
                host.getPermissions(),
                host.getNotifier(),
                host.getSettings(),
                host.getVerifier(),
                host.getHttpClient()
        );
        VerificationHandler handler = host.getCaptchaStore();
        // The player listener gets this injector and the host's captcha store.
        host.registerListener(new AntiBotPlayerListener(this, handler), new ListenerOption[listenerOptionCount]);
        try {
            // The first injection attempt runs inline. Any Exception, including the
            // RuntimeException for a missing List field, is logged and leads to one scheduled
            // retry.
            injectServerChannels();
        } catch (Exception e) {
            Logger3.info(a(injectFailureIndex, injectFailureKey ^ injectFailureMask));
            // retryAsyncFlag works out to 0, so false is passed as the scheduler's first argument.
            host.getChannel().schedule(retryAsyncFlag != 0, () -> {
                try {
                    injectServerChannels();
                    Logger3.info(a(retrySuccessIndex, retrySuccessKey));
                } catch (ReflectiveOperationException e2) {
                    Logger3.error(a(retryFailureIndex, retryFailureKey));
                }
            });
        }
    }

    @Override
    public void handleChannel(Channel channel, VerificationSession session) {
        // Places a ByteCountingHandler for the session right after the handler with the decoded
        // base name, under the decoded handler name. Netty's addAfter throws
        // NoSuchElementException if the base name is absent. It throws IllegalArgumentException if
        // that name is already in use, so a second call on the same channel fails.
        channel.pipeline().addAfter(a(pipelineBaseNameIndex & pipelineBaseNameIndexMask, pipelineBaseNameKey),
                a(pipelineHandlerNameIndex, pipelineHandlerNameKey), new ByteCountingHandler(session));
    }

    // Bootstrap that links call sites to the string decryption method a(int, long)
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up a static method of this class by its one-character name and a decoded
            // descriptor. It adapts the handle to the call site's type with asType and links it
            // through a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(ChannelInjector.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder12.decode("",
                    (byte) 17, 65), ChannelInjector.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // A lookup or adaptation failure becomes a RuntimeException that carries the call-site
            // name and its MethodType.
            throw new RuntimeException(LinkErrorPrefix.resolve("",
                    (byte) 17, 70) + name
                    + LinkErrorInfix.resolve("", (byte) 17, 70)
                    + type.toString(), e);
        }
    }

    @Override
    public void start() {
        // The check-then-set on stopped makes the cleanup run once per instance. stoppedFlag is 1,
        // so stopped becomes true before any channel is touched.
        if (!stopped) {
            stopped = stoppedFlag != 0;
            for (Player player : ServerCompat.getOnlinePlayers2()) {
                // getChannel throws if the reflective hops fail, which ends the loop for the
                // remaining players.
                Channel channel = getChannel(player);
                channel.eventLoop().execute(() -> {
                    ChannelPipeline channelPipeline = channel.pipeline();
                    // Netty's toMap returns a copy of the name-to-handler map, so handlers can be
                    // removed while the stream walks it. Every handler whose name starts with the
                    // decoded prefix is removed.
                    channelPipeline.toMap().keySet().stream()
                            .filter(s -> s.startsWith(a(handlerNamePrefixIndex & handlerNamePrefixIndexMask,
                                    handlerNamePrefixKey)))
                            .forEach(channelPipeline::remove);
                });
            }
            // After the player channels are queued for cleanup, the listening channels recorded by
            // injectServerChannels lose their front handler too.
            removeInjectedHandlers();
        }
    }

    /**
     * Each call creates three new handlers bound to this injector. A retry in install() therefore
     * replaces the instance that removeInjectedHandlers will later look for.
     */
    private void initHandlers() {
        connectionHandler = new AntiBotChannelInitializer(this);
        handshakeHandler = new ChannelHandlerInitializer(this);
        injectedHandler = new AntiBotConnectionHandler(this);
    }

    private void injectServerChannels() throws ReflectiveOperationException {
        // Reads the handleClass-typed field of the Bukkit server object, then reads from that
        // value the channel-initializer-typed object used below.
        Object minecraftServer = serverConnectionField.get(Bukkit.getServer());
        Object connection = connectionListField.get(minecraftServer);
        int channelSearch = searchStartFlag;
        // factoryArgumentCount is 1 and factoryArgumentPosition is 0, so the static factory is
        // called with that object as its only argument.
        if (listFactoryMethod != null) {
            Object[] arguments = new Object[factoryArgumentCount];
            arguments[factoryArgumentPosition] = connection;
            serverChannelFutures = (List) listFactoryMethod.invoke(null, arguments);
        }
        // The handlers must exist before the loop adds injectedHandler to any pipeline.
        initHandlers();
        int channelFieldIndex = firstListFieldIndex;
        // Tries List-typed fields of the object's class by index, starting at 0, until one of them
        // holds a ChannelFuture. For example, if field 0 holds an empty list, channelSearch stays
        // 1 and field 1 is examined.
        while (channelSearch != 0) {
            Field listField = ReflectionHelper.findFieldByIndexAndType(connection.getClass(), List.class, channelFieldIndex);
            // Running past the last List field throws a RuntimeException that names the index and
            // the class. install() catches it and schedules its retry.
            if (listField == null) {
                throw new RuntimeException(a(missingListFieldPrefixIndex, missingListFieldPrefixKey) + channelFieldIndex
                        + a(missingListFieldMiddleIndex, missingListFieldMiddleKey)
                        + connection.getClass().getCanonicalName()
                        + a(missingListFieldSuffixIndex, missingListFieldSuffixKey ^ missingListFieldSuffixMask));
            }
            List<Object> channels = (List) listField.get(connection);
            for (Object futureObj : channels) {
                // The scan of a list stops at its first element that is not a ChannelFuture. A
                // list that starts with another type is skipped entirely.
                if (!(futureObj instanceof ChannelFuture)) {
                    break;
                }
                Channel channel = ((ChannelFuture) futureObj).channel();
                // Recorded before the pipeline change, so removeInjectedHandlers covers every
                // channel that was reached.
                injectedChannels.add(channel);
                ChannelPipeline channelPipeline = channel.pipeline();
                ChannelHandler[] handlers = new ChannelHandler[injectedHandlerCount];
                handlers[injectedHandlerPosition] = injectedHandler;
                // addFirst puts the single-entry handler array ahead of every existing handler.
                // The same injectedHandler instance goes on each listening channel.
                channelPipeline.addFirst(handlers);
                // Setting channelSearch to 0 ends the outer loop, but the rest of this list's
                // futures still get the handler.
                channelSearch = searchDoneFlag;
            }
            ++channelFieldIndex;
        }
    }

    // Rethrows any throwable without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At each call site T is inferred as RuntimeException, so checked throwables pass through
        // undeclared. The RuntimeException return type lets callers write throw sneakyThrow(e),
        // which ends the path for the compiler.
        throw (T) thrown;
    }
}
