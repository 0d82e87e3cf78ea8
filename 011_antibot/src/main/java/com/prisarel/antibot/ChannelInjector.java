/*
 * Hooks the plugin's handlers into the server's Netty pipelines and finds the server internals it
 * needs by reflection. The static initializer resolves the network manager, server and connection
 * classes, and then the fields that lead from a player to its Channel and from the Bukkit server
 * to its connection object. enable() builds the shared ConnectionContext, registers the
 * InjectionListener and adds packetHandler to the front of every listening channel, retrying once
 * through the scheduler if that fails. disable() strips the prefixed handlers from online players'
 * channels and packetHandler from the recorded listening channels. Message and class-name strings
 * come from lookup methods that link call sites through the Linkage cells and then decode and
 * cache each string by index.
 */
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
import java.util.Iterator;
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

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * One instance per plugin; enable(), inject() and disable() are the ListenerConfig entry points,
 * and the static Field and Class members are shared by every instance once class initialization
 * succeeds.
 */
public class ChannelInjector implements ListenerConfig {
    /**
     * Built in initHandlers() together with backInitializer and packetHandler, so all three are
     * null until injectExistingChannels() has run at least once.
     */
    ChannelInitializer<Channel> frontInitializer;
    /**
     * Like the other static int and long members, this is set only in the static initializer and
     * then read as an array size, array index, flag, string slot id or string key.
     */
    private static int listParamIndex;
    private static int constructorParamMismatch;
    private static int connectionNameId;
    final AntiBotPlugin plugin;
    private static int serverAltMask;
    private static int networkManagerNameCount;
    private static long connectionNameKey;
    private static int searchDone;
    private static long injectFailedKey;
    private static long keySeed;
    private static int serverNameIndex;
    private static int injectRetriedId;
    private static int serverErrorId;
    private static int networkManagerFieldErrorId;
    private static long craftServerErrorKey;
    private static int asyncFlag;
    private static int connectionAltId;
    /**
     * Holds whatever listMethod returned for the connection object; it stays null when listMethod
     * could not be found.
     */
    private List<Object> handlerList;
    private static int constructorParamIndex;
    private static int minecraftServerErrorId;
    private static int playerConnectionFieldIndex;
    private static long networkManagerNameKey;
    private static int serverFieldIndex;
    private static int searchFlag;
    private static int retryFailedId;
    private static int craftServerErrorId;
    private static int handlerIndex;
    private static long injectFailedSalt;
    private static long connectionAltKey;
    /**
     * Evaluates to 28, the number of string slots, and sizes decryptedStrings.
     */
    private static int decryptedCount;
    private static long retryFailedKey;
    private static int listArgCount;
    /**
     * 0 rotated by any distance is still 0, so enable() passes an empty ListenerOption array.
     */
    private static int listenerOptionCount = 0 >>> 117 | 0 << -117;
    private static int networkManagerAltMask;
    private static long playerConnectionErrorKey;
    private static int handlerPrefixId;
    private static int serverNameId;
    private static long channelFieldErrorKey;
    private static int channelFieldErrorId;
    private static long connectionErrorSalt;
    private static int constructorCountMatch;
    private static long networkManagerAltKey;
    private static int constructorIndex;
    private static long serverErrorKey;
    /**
     * Integer.reverse(0) is 0, so the injection-failed message is read from string slot 0.
     */
    private static int injectFailedId = Integer.reverse(0);
    private static long serverNameKey;
    private static int serverAltIndex;
    private static int constructorParamMatch;
    /**
     * Created in enable() from the plugin's settings, firewall, storage, verifier and statistics;
     * stays null until enable() runs.
     */
    ConnectionContext context;
    private static long listFieldSuffixSalt;
    private static long minecraftServerErrorKey;
    private static int listFieldOwnerId;
    private static int connectionErrorId;
    private static int addressParamIndex;
    private static int connectionsFieldErrorId;
    private static long retryFailedSalt;
    private static long minecraftServerErrorSalt;
    private static int constructorParamCount;
    private static int firstListFieldIndex;
    private static final Field connectionsField;
    private static int playerConnectionErrorId;
    private static long listFieldOwnerKey;
    private static int listFieldSuffixId;
    private static int playerConnectionFieldErrorId;
    private static long serverAltKey;
    private static int connectionNameCount;
    private static int networkManagerNameMask;
    private static long listFieldErrorSalt;
    private static int listParamCount;
    private static long serverFieldErrorKey;
    ChannelInitializer<Channel> backInitializer;
    /**
     * Listening channels that received packetHandler; removeHandlers() walks this list, so a
     * channel not recorded here keeps its handler after disable().
     */
    private final List<Channel> channels = Lists.newArrayList();
    /**
     * Set to true by the first disable() call and used to make any later disable() call do
     * nothing.
     */
    protected volatile boolean active;
    /**
     * Cache filled lazily by a(): a null slot means that string has not been decoded yet.
     */
    private static String[] decryptedStrings;
    private static int networkManagerAltId;
    private static int serverFieldErrorId;
    private static long channelErrorKey;
    private static int networkManagerSuperFieldIndex;
    private static long listFieldErrorKey;
    private static long listFieldSuffixKey;
    private static int addressParamCount;
    private static int entityPlayerErrorId;
    private static final Field networkManagerField;
    private static int listFieldErrorId;
    private static int craftServerErrorMask;
    /**
     * Captured once, when the instance is constructed, from VersionChecker.isFlagged().
     */
    final boolean hasBukkitPlayerList = VersionChecker.isFlagged();
    private static int networkManagerAltIndex;
    private static int constructorCountMismatch;
    private static int networkManagerNameIndex;
    private static int playerConnectionErrorMask;
    private static final Field playerConnectionField;
    private static long networkManagerErrorKey;
    private static int serverAltId;
    private static int networkManagerFieldErrorMask;
    private static int networkManagerErrorId;
    private static int serverNameCount;
    private static long playerConnectionFieldErrorSalt;
    private static long networkManagerFieldErrorKey;
    private static int baseHandlerNameId;
    private static int shutdownFlag;
    /**
     * Filled by loadEncryptedStrings(); a() Base64-decodes and decrypts the entry at the same
     * index, so both arrays must stay the same length.
     */
    private static String[] encryptedStrings;
    private static long playerConnectionFieldErrorKey;
    /**
     * The handler added first in every listening channel pipeline; removeHandlers() relies on it
     * being the same object that was added.
     */
    private ChannelInboundHandlerAdapter packetHandler;
    private static int connectionConstructorCount;
    private static int networkManagerFieldIndex;
    private static int handlerCount;
    private static int encryptedCount;
    private static int connectionNameIndex;
    private static int handlerNameId;
    private static int channelErrorId;
    private static long handlerPrefixKey;
    private static int entityPlayerErrorMask;
    private static long handlerNameKey;
    private static int channelFieldIndex;
    private static final Field channelField;
    private static int connectionsFieldIndex;
    private static long connectionsFieldErrorKey;
    private static int portParamIndex;
    private static final Method listMethod;
    private static long baseHandlerNameKey;
    private static int connectionAltIndex;
    private static long channelFieldErrorSalt;
    private static long baseHandlerNameSalt;
    private static int listArgIndex;
    private static final Class<?> connectionClass;
    private static long entityPlayerErrorKey;
    private static long injectRetriedKey;
    private static int networkManagerNameId;
    private static final Field serverField;
    private static long connectionErrorKey;
    private static final Class<?> networkManagerClass;
    private static final Class<?> serverClass;

    static {
        // Every static value below must be assigned before loadEncryptedStrings() and the class
        // lookups read it, and the statement order here guarantees that.
        injectFailedKey = Long.reverse(-7432558701656421005L);
        injectFailedSalt = Long.reverse(-4467570830351532032L);
        // Expressions of the form x >>> n | x << -n rotate x right by n mod 32, and & ~0 is an AND
        // with all ones that changes nothing; 0 rotated is 0, so asyncFlag is 0.
        asyncFlag = (0 >>> 84 | 0 << ~84 + 1) & ~0;
        // 16384 is 2^14 and 78 mod 32 is 14, so the right shift gives 1; the left shift distance
        // -78 mod 32 is 18, and 2^14 shifted by 18 overflows to 0, so shutdownFlag is 1.
        shutdownFlag = (16384 >>> 78 | 16384 << ~78 + 1) & ~0;
        // Integer.reverse moves bit 31 to bit 0, so searchFlag is 1 and the field search in
        // injectExistingChannels() starts running.
        searchFlag = Integer.reverse(Integer.MIN_VALUE);
        // 8192 is 2^13 and 77 mod 32 is 13, so the rotation gives 1: listMethod receives a single
        // argument, placed at listArgIndex 0.
        listArgCount = 8192 >>> 77 | 8192 << -77;
        listArgIndex = Integer.reverse(0);
        firstListFieldIndex = (0 >>> 92 | 0 << ~92 + 1) & ~0;
        listFieldErrorId = Integer.reverse(Integer.MIN_VALUE);
        listFieldErrorKey = Long.reverse(-7432558701656421005L);
        listFieldErrorSalt = Long.reverse(-4467570830351532032L);
        // 536870912 is 2^29; rotating right by 28 gives 2, so the list-field owner text comes from
        // slot 2.
        listFieldOwnerId = (536870912 >>> 28 | 536870912 << -28) & ~0;
        listFieldOwnerKey = Long.reverse(6546614541701598579L);
        listFieldSuffixId = Integer.reverse(-1073741824);
        listFieldSuffixKey = Long.reverse(-7432558701656421005L);
        listFieldSuffixSalt = Long.reverse(-4467570830351532032L);
        // handlerCount is 1 and handlerIndex is 0, so the addFirst call gets a one-element array
        // that holds only packetHandler.
        handlerCount = Integer.reverse(Integer.MIN_VALUE);
        handlerIndex = Integer.reverse(0);
        // searchDone is 0; storing it in the loop flag ends the field search after the first List
        // that held ChannelFutures.
        searchDone = 0 >>> 121 | 0 << ~121 + 1;
        channelErrorId = Integer.reverse(536870912);
        channelErrorKey = Long.reverse(6546614541701598579L);
        baseHandlerNameId = (83886080 >>> 184 | 83886080 << ~184 + 1) & ~0;
        baseHandlerNameKey = Long.reverse(-7432558701656421005L);
        baseHandlerNameSalt = Long.reverse(-4467570830351532032L);
        handlerNameId = 3 >>> 159 | 3 << ~159 + 1;
        handlerNameKey = Long.reverse(6546614541701598579L);
        handlerPrefixId = Integer.reverse(-536870912);
        handlerPrefixKey = Long.reverse(6546614541701598579L);
        injectRetriedId = (536870912 >>> 186 | 536870912 << ~186 + 1) & ~0;
        injectRetriedKey = Long.reverse(6546614541701598579L);
        retryFailedId = (-1879048192 >>> 60 | -1879048192 << -60) & ~0;
        retryFailedKey = Long.reverse(-7432558701656421005L);
        retryFailedSalt = Long.reverse(-4467570830351532032L);
        minecraftServerErrorId = Integer.reverse(1342177280);
        minecraftServerErrorKey = Long.reverse(-7432558701656421005L);
        minecraftServerErrorSalt = Long.reverse(-4467570830351532032L);
        // 524288 is 2^19 and 146 mod 32 is 18, so the rotation gives 2: the expected parameter
        // array has two slots, InetAddress at index 0 and int at index 1.
        addressParamCount = (524288 >>> 146 | 524288 << -146) & ~0;
        addressParamIndex = Integer.reverse(0);
        portParamIndex = Integer.reverse(Integer.MIN_VALUE);
        constructorIndex = 0 >>> 108 | 0 << -108;
        constructorParamCount = Integer.reverse(Integer.MIN_VALUE);
        constructorParamIndex = Integer.reverse(0);
        constructorParamMatch = 16384 >>> 238 | 16384 << -238;
        constructorParamMismatch = 0 >>> 175 | 0 << ~175 + 1;
        // 131072 is 2^17 and 81 mod 32 is 17, so the count is 1 and the fallback filter keeps only
        // types with exactly one public constructor.
        connectionConstructorCount = 131072 >>> 81 | 131072 << ~81 + 1;
        // With match 1 and mismatch 0, each ternary in the fallback filters reduces to its plain
        // comparison: (1 & 1) != 0 is true and (0 & 1) != 0 is false.
        constructorCountMatch = 4194304 >>> 118 | 4194304 << -118;
        constructorCountMismatch = 0 >>> 91 | 0 << -91;
        // 939524096 has bits 27, 28 and 29 set; reversing moves them to bits 4, 3 and 2, which
        // gives 28, the number of slots that loadEncryptedStrings() fills.
        decryptedCount = Integer.reverse(939524096);
        encryptedCount = Integer.reverse(939524096);
        entityPlayerErrorId = Integer.reverse(-805306368);
        // Integer.reverse(-1) and any rotation of -1 are still all ones, so every id & mask below
        // leaves the id unchanged.
        entityPlayerErrorMask = Integer.reverse(-1);
        entityPlayerErrorKey = Long.reverse(6546614541701598579L);
        playerConnectionErrorId = Integer.reverse(805306368);
        playerConnectionErrorMask = (-1 >>> 91 | -1 << ~91 + 1) & ~0;
        playerConnectionErrorKey = Long.reverse(6546614541701598579L);
        craftServerErrorId = (109051904 >>> 119 | 109051904 << -119) & ~0;
        craftServerErrorMask = Integer.reverse(-1);
        craftServerErrorKey = Long.reverse(6546614541701598579L);
        // 1073741824 is 2^30, which reverses to bit 1, so two candidate names are tried for the
        // network manager class.
        networkManagerNameCount = Integer.reverse(1073741824);
        networkManagerNameIndex = Integer.reverse(0);
        networkManagerNameId = Integer.reverse(1879048192);
        networkManagerNameMask = -1 >>> 12 | -1 << -12;
        networkManagerNameKey = Long.reverse(6546614541701598579L);
        // Rotating 2^30 right by 222 mod 32, which is 30, gives 1, so the second candidate name
        // goes to index 1.
        networkManagerAltIndex = (1073741824 >>> 222 | 1073741824 << -222) & ~0;
        networkManagerAltId = Integer.reverse(-268435456);
        networkManagerAltMask = (-1 >>> 212 | -1 << ~212 + 1) & ~0;
        networkManagerAltKey = Long.reverse(6546614541701598579L);
        networkManagerErrorId = Integer.reverse(134217728);
        networkManagerErrorKey = Long.reverse(6546614541701598579L);
        // 32 rotated right by 36 mod 32, which is 4, gives 2, so two server class names are tried,
        // at indices 0 and 1.
        serverNameCount = (32 >>> 36 | 32 << -36) & ~0;
        serverNameIndex = Integer.reverse(0);
        serverNameId = (136 >>> 163 | 136 << -163) & ~0;
        serverNameKey = Long.reverse(6546614541701598579L);
        serverAltIndex = Integer.reverse(Integer.MIN_VALUE);
        serverAltId = 37748736 >>> 213 | 37748736 << -213;
        serverAltMask = (-1 >>> 156 | -1 << ~156 + 1) & ~0;
        serverAltKey = Long.reverse(6546614541701598579L);
        serverErrorId = Integer.reverse(-939524096);
        serverErrorKey = Long.reverse(6546614541701598579L);
        // 2^20 rotated right by 147 mod 32, which is 19, gives 2 connection class names, with the
        // second at index 1.
        connectionNameCount = 1048576 >>> 147 | 1048576 << -147;
        connectionNameIndex = 0 >>> 58 | 0 << ~58 + 1;
        connectionNameId = -2147483646 >>> 61 | -2147483646 << -61;
        connectionNameKey = Long.reverse(6546614541701598579L);
        connectionAltIndex = Integer.reverse(Integer.MIN_VALUE);
        connectionAltId = Integer.reverse(-1476395008);
        connectionAltKey = Long.reverse(6546614541701598579L);
        connectionErrorId = Integer.reverse(1744830464);
        connectionErrorKey = Long.reverse(-7432558701656421005L);
        connectionErrorSalt = Long.reverse(-4467570830351532032L);
        // Every field search index below is 0, so each findField call asks for the first matching
        // field.
        playerConnectionFieldIndex = Integer.reverse(0);
        playerConnectionFieldErrorId = 1543503872 >>> 90 | 1543503872 << ~90 + 1;
        playerConnectionFieldErrorKey = Long.reverse(-7432558701656421005L);
        playerConnectionFieldErrorSalt = Long.reverse(-4467570830351532032L);
        networkManagerFieldIndex = (0 >>> 3 | 0 << ~3 + 1) & ~0;
        networkManagerSuperFieldIndex = (0 >>> 19 | 0 << ~19 + 1) & ~0;
        networkManagerFieldErrorId = 192 >>> 227 | 192 << -227;
        networkManagerFieldErrorMask = (-1 >>> 132 | -1 << ~132 + 1) & ~0;
        networkManagerFieldErrorKey = Long.reverse(6546614541701598579L);
        channelFieldIndex = Integer.reverse(0);
        channelFieldErrorId = Integer.reverse(-1744830464);
        channelFieldErrorKey = Long.reverse(-7432558701656421005L);
        channelFieldErrorSalt = Long.reverse(-4467570830351532032L);
        serverFieldIndex = Integer.reverse(0);
        serverFieldErrorId = Integer.reverse(1476395008);
        serverFieldErrorKey = Long.reverse(6546614541701598579L);
        connectionsFieldIndex = 0 >>> 10 | 0 << -10;
        connectionsFieldErrorId = Integer.reverse(-671088640);
        connectionsFieldErrorKey = Long.reverse(6546614541701598579L);
        // 16 rotated right by 228 mod 32, which is 4, gives 1, so listMethod is searched with a
        // single parameter of connectionClass.
        listParamCount = 16 >>> 228 | 16 << ~228 + 1;
        listParamIndex = (0 >>> 86 | 0 << -86) & ~0;
        // Both arrays hold 28 entries, slots 0 to 27, matching the indices that
        // loadEncryptedStrings() assigns.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // This must run before any of the lookup methods below, because a() reads encryptedStrings
        // the first time each slot is needed.
        loadEncryptedStrings();
        // A RuntimeException thrown here fails class initialization: the first user of the class
        // gets an ExceptionInInitializerError, and any later use gets NoClassDefFoundError.
        if (ClassResolver.entityPlayerClass == null) {
            throw new RuntimeException(entityPlayerError(entityPlayerErrorId & entityPlayerErrorMask, entityPlayerErrorKey));
        }
        if (ClassResolver.playerConnectionClass == null) {
            throw new RuntimeException(playerConnectionError(playerConnectionErrorId & playerConnectionErrorMask,
                    playerConnectionErrorKey));
        }
        if (ClassResolver.craftServerClass == null) {
            throw new RuntimeException(craftServerError(craftServerErrorId & craftServerErrorMask, craftServerErrorKey));
        }
        // Both candidate names are handed to ClassResolver.findClass; a null result stops
        // initialization.
        String[] networkManagerNames = new String[networkManagerNameCount];
        networkManagerNames[networkManagerNameIndex] = networkManagerName(networkManagerNameId & networkManagerNameMask,
                networkManagerNameKey);
        networkManagerNames[networkManagerAltIndex] = networkManagerAltName(networkManagerAltId & networkManagerAltMask,
                networkManagerAltKey);
        if ((networkManagerClass = ClassResolver.findClass(networkManagerNames)) == null) {
            throw new RuntimeException(networkManagerError(networkManagerErrorId, networkManagerErrorKey));
        }
        String[] serverNames = new String[serverNameCount];
        serverNames[serverNameIndex] = serverName(serverNameId, serverNameKey);
        serverNames[serverAltIndex] = serverAltName(serverAltId & serverAltMask, serverAltKey);
        if ((serverClass = ClassResolver.findClass(serverNames)) == null) {
            throw new RuntimeException(serverError(serverErrorId, serverErrorKey));
        }
        // Fallback lookup: a public return type of the server class with a single (server) constructor
        // and a method taking (InetAddress, int)
        Callable callable = () -> {
            // Checked inside the lambda, so a missing class only fails when the fallback lookup
            // actually runs.
            if (ClassResolver.minecraftServerClass == null) {
                throw new RuntimeException(minecraftServerError(minecraftServerErrorId,
                        minecraftServerErrorKey ^ minecraftServerErrorSalt));
            }
            // Walks the public methods of the server class and keeps their return types. It then
            // narrows these to types with one public constructor that takes only the server class,
            // and to types that declare a method taking (InetAddress, int). The first survivor is
            // the result, or null if none is found.
            return (Class) Arrays.stream(ClassResolver.minecraftServerClass.getDeclaredMethods())
                    .filter(method -> Modifier.isPublic(method.getModifiers())).map(Method::getReturnType)
                    .filter(type -> type.getConstructors().length == connectionConstructorCount
                            ? (constructorCountMatch & 1) != 0 : (constructorCountMismatch & 1) != 0).filter(type -> {
                // Index 0 cannot be out of range, because the previous filter already removed
                // types whose public constructor count is not 1, such as primitive or void return
                // types, which have none.
                Parameter[] parameters = type.getConstructors()[constructorIndex].getParameters();
                return parameters.length == constructorParamCount
                        && parameters[constructorParamIndex].getType().equals(ClassResolver.minecraftServerClass)
                        ? (constructorParamMatch & 1) != 0 : (constructorParamMismatch & 1) != 0;
            }).filter(type -> Arrays.stream(type.getDeclaredMethods()).anyMatch(method -> {
                Class[] parameterTypes = method.getParameterTypes();
                // Arrays.equals compares length and order, so a method taking (int, InetAddress)
                // or extra parameters does not match.
                Class[] expected = new Class[addressParamCount];
                expected[addressParamIndex] = InetAddress.class;
                expected[portParamIndex] = int.class;
                return Arrays.equals(parameterTypes, expected);
            })).findFirst().orElse(null);
        };
        String[] connectionNames = new String[connectionNameCount];
        connectionNames[connectionNameIndex] = connectionName(connectionNameId, connectionNameKey);
        connectionNames[connectionAltIndex] = connectionAltName(connectionAltId, connectionAltKey);
        // The callable and the two names are handed to findClassWithLookup; a null result stops
        // initialization.
        if ((connectionClass = ClassResolver.findClassWithLookup(callable, connectionNames)) == null) {
            throw new RuntimeException(connectionError(connectionErrorId, connectionErrorKey ^ connectionErrorSalt));
        }
        // First link of the player chain: the handle of a player holds a field of the player
        // connection type.
        if ((playerConnectionField = ReflectionUtil.findField(ClassResolver.entityPlayerClass,
                ClassResolver.playerConnectionClass, playerConnectionFieldIndex)) == null) {
            throw new RuntimeException(playerConnectionFieldError(playerConnectionFieldErrorId,
                    playerConnectionFieldErrorKey ^ playerConnectionFieldErrorSalt));
        }
        Field field;
        // Searches the player connection class first and falls back to its superclass only when
        // that search yields null.
        if ((field = ReflectionUtil.findField(ClassResolver.playerConnectionClass, networkManagerClass,
                networkManagerFieldIndex)) == null
                && (field = ReflectionUtil.findField(ClassResolver.playerConnectionClass.getSuperclass(),
                networkManagerClass, networkManagerSuperFieldIndex)) == null) {
            throw new RuntimeException(networkManagerFieldError(networkManagerFieldErrorId & networkManagerFieldErrorMask,
                    networkManagerFieldErrorKey));
        }
        // Assigned through a local because a static final field may be assigned only once, and the
        // two-step search may set the local twice.
        networkManagerField = field;
        // Last link of the player chain; getChannel() reads the Channel stored in this field of
        // the network manager.
        if ((channelField = ReflectionUtil.findField(networkManagerClass, Channel.class, channelFieldIndex)) == null) {
            throw new RuntimeException(channelFieldError(channelFieldErrorId, channelFieldErrorKey ^ channelFieldErrorSalt));
        }
        // First link of the server chain: the Bukkit server object holds a field of serverClass.
        if ((serverField = ReflectionUtil.findField(ClassResolver.craftServerClass, serverClass,
                serverFieldIndex)) == null) {
            throw new RuntimeException(serverFieldError(serverFieldErrorId, serverFieldErrorKey));
        }
        // Second link: the server object holds the connection object that injectExistingChannels()
        // searches for listening futures.
        if ((connectionsField = ReflectionUtil.findField(serverClass, connectionClass, connectionsFieldIndex)) == null) {
            throw new RuntimeException(connectionsFieldError(connectionsFieldErrorId, connectionsFieldErrorKey));
        }
        // Looks for a method on connectionClass that returns List and takes one connectionClass
        // argument, passing null as the second argument of findMethod. listMethod may end up null,
        // and injectExistingChannels() checks for that before calling it.
        Class listOwner = connectionClass;
        Class listType = List.class;
        Class[] listParameters = new Class[listParamCount];
        listParameters[listParamIndex] = connectionClass;
        listMethod = ReflectionUtil.findMethod(listOwner, null, listType, listParameters);
    }

    /**
     * Does nothing when packetHandler was never created, that is when no injection attempt got as
     * far as initHandlers().
     */
    private void removeHandlers() {
        if (this.packetHandler != null) {
            Iterator<Channel> iterator = this.channels.iterator();

            while(iterator.hasNext()) {
                Channel channel = iterator.next();
                ChannelPipeline pipeline = channel.pipeline();
                // Removal is queued on each channel's own event loop, so it runs in order with
                // that channel's other pipeline work.
                channel.eventLoop().execute(() -> {
                    try {
                        // Netty's remove(handler) throws NoSuchElementException when the handler
                        // is no longer in the pipeline, for example after the channel has closed,
                        // so that case is skipped.
                        pipeline.remove(this.packetHandler);
                    } catch (NoSuchElementException ignored) {
                    }

                });
            }

        }
    }

    /**
     * Reads player handle → player connection → network manager → Channel through the three static
     * fields resolved during class initialization.
     */
    public Channel getChannel(Player player) {
        try {
            Object playerConnection = playerConnectionField.get(ClassResolver.getHandle(player));
            Object networkManager = networkManagerField.get(playerConnection);
            return (Channel)channelField.get(networkManager);
        } catch (ReflectiveOperationException e) {
            // Any reflective failure becomes an unchecked exception whose message ends with the
            // player's string form, with the original exception kept as the cause.
            throw new RuntimeException(channelError(channelErrorId, channelErrorKey) + player, e);
        }
    }

    /**
     * Places a new ConnectionHandler for this connection directly after the pipeline handler with
     * the base name. Netty's addAfter throws when no handler has that base name or when the new
     * name is already in use, so it can only be called once per channel.
     */
    @Override
    public void inject(Channel channel, ConnectionData connectionData) {
        channel.pipeline()
                .addAfter(baseHandlerName(baseHandlerNameId, baseHandlerNameKey ^ baseHandlerNameSalt),
                        handlerName(handlerNameId, handlerNameKey), new ConnectionHandler(connectionData));
    }

    @Override
    public void disable() {
        // The guard makes a second call do nothing; active is set before any removal work starts.
        if (!active) {
            // shutdownFlag is 1, so this always sets active to true.
            active = shutdownFlag != 0;
            for (Player player : Players.getOnlinePlayers()) {
                // getChannel() throws an unchecked exception on reflective failure, which ends
                // this loop early and skips removeHandlers().
                Channel channel = getChannel(player);
                channel.eventLoop().execute(() -> {
                    ChannelPipeline pipeline = channel.pipeline();
                    // Removes every handler whose pipeline name starts with the prefix text;
                    // handlerPrefix() is called for each name, but a() caches the string after the
                    // first decode.
                    pipeline.toMap().keySet().stream()
                            .filter(name -> name.startsWith(handlerPrefix(handlerPrefixId, handlerPrefixKey)))
                            .forEach(pipeline::remove);
                });
            }
            // Runs after the player channels are handled and removes packetHandler from the
            // recorded listening channels.
            removeHandlers();
        }
    }

    /**
     * Fills encryptedStrings with the texts that a() later Base64-decodes and decrypts; any
     * failure is rethrown unchanged and fails class initialization.
     */
    private static void loadEncryptedStrings() {
        try {
            // keySeed is XORed with the same constant that a() applies, so the key here is derived
            // the same way a() derives its keys.
            keySeed = -3552247196856591591L;
            long key = keySeed ^ 0xa513b8d802032eb9L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (9 + 59), (byte) (17 + 52),
                    (byte) (18 + 65), (byte) (8 + 39), (byte) (49 + 18), (byte) (7 + 59), (byte) (48 + 19),
                    (byte) (5 + 42), 80, (byte) (30 + 45), (byte) (10 + 57), (byte) (59 + 24), (byte) (18 + 35),
                    (byte) (78 + 2), (byte) (9 + 88), 100, (byte) (98 + 2), (byte) (88 + 17), (byte) (39 + 71),
                    (byte) (55 + 48)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (60 + 8), 69,
                    (byte) (56 + 27)}, StandardCharsets.UTF_8));
            // Splits the 64-bit key into 8 big-endian bytes: key 0x0102030405060708 gives the
            // bytes 01, 02 up to 08, because i * 8 left shifts drop the higher bytes and >>> 56
            // keeps the top one.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, and DESKeySpec uses the
            // first 8 key bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Only the first string set is loaded
            int setCount = 1;
            for (int set = 0; set < setCount; set++) {
                switch (set) {
                    case 0:
                        // Each of the 28 slots is filled by a decoder call on a literal, a byte
                        // argument and a selector; the result is the Base64 text that a() later
                        // decodes for the same index.
                        encryptedStrings[0] = AlphaDecoder.unmask("\u04fd\u04e2\u0522\u04f4\u04d7\u0500\u0500\u051b\u0527\u051f\u052b\u051b\u04ed\u04ed\u0517\u04f9\u052f\u051c\u0506\u0526\u050d\u0513\u0500\u052d\u0526\u0523\u052f\u050a\u0539\u050a\u04f5\u04fd\u0520\u0522\u04f9\u053f\u0538\u053d\u0542\u053a\u051d\u0527\u0520\u0541\u050a\u052e\u052a\u052e\u054f\u0532\u054e\u051e\u0533\u0556\u0520\u0543\u0535\u0511\u051a\u0533\u0529\u0518\u0539\u053a\u0537\u0537\u051f\u053f\u0517\u0532\u0564\u0562\u0527\u053c\u0526\u056b\u0560\u052d\u0521\u053c\u052e\u056b\u054f\u0568\u0567\u0564\u053b\u053c",
                                (byte) 81, 68);
                        encryptedStrings[1] = BetaDecoder.decode("\u0170\u0152\u0187\u0153\u015e\u0192\u017a\u0180\u0180\u016e\u0192\u019f\u015e\u0172\u0178\u0196\u016a\u01aa\u0183\u016b\u0179\u016e\u0166\u018f\u0190\u01ab\u0182\u01a0\u01ac\u0174\u0193\u0171",
                                (byte) 81, 65);
                        encryptedStrings[2] = GammaDecoder.unshift("\u04df\u0514\u051b\u04f5\u0500\u04fa\u04e5\u04e8\u0502\u0507\u0501\u04fc\u04f6\u04fd\u04ec\u0505\u050e\u0508\u0524\u0513\u04f5\u0534\u0511\u0536\u0532\u052f\u0518\u0538\u04fc\u04f4\u0508\u0533",
                                (byte) 81, 67);
                        encryptedStrings[3] = DeltaDecoder.unmask("\u04fc\u04ec\u04f8\u04fc\u0511\u0522\u0514\u04e2\u0522\u0504\u0507\u04f0",
                                (byte) 81, 68);
                        encryptedStrings[4] = EpsilonDecoder.unpack("\u0586\u0558\u0546\u0563\u0586\u055a\u0542\u057e\u0567\u0558\u057f\u054b\u0586\u0560\u0566\u0552\u056e\u0592\u058d\u058c\u0588\u0575\u059a\u0569\u0574\u057b\u057e\u057c\u0560\u059a\u0596\u0586\u059e\u0567\u059e\u0589\u0598\u05aa\u0564\u05a4\u057e\u0590\u056f\u0575",
                                (byte) 81, 69);
                        encryptedStrings[5] = ZetaDecoder.decode("\u0186\u0193\u0156\u0165\u018d\u019f\u01a0\u019a\u01a2\u0171\u017d\u0195\u0158\u017f\u0177\u0180\u01a0\u0177\u015e\u0178\u01a1\u0177\u0174\u0175",
                                (byte) 81, 65);
                        encryptedStrings[6] = EtaDecoder.unshift("\u050d\u04ee\u04dc\u0514\u04db\u051d\u04f3\u0520\u0526\u0505\u0526\u052c\u050b\u04f8\u04fb\u051e\u051d\u0533\u0514\u0525\u051f\u0537\u0506\u0528\u052e\u0524\u0537\u050c\u0527\u04fb\u04fe\u04fe\u052c\u0537\u0520\u051d\u0519\u051b\u0546\u0502\u0540\u0507\u0535\u0510",
                                (byte) 81, 67);
                        encryptedStrings[7] = ThetaDecoder.unwrap("\u0572\u0553\u0541\u0579\u0540\u0582\u0558\u0585\u058b\u056a\u058a\u0582\u0548\u0587\u0564\u0585\u0550\u0585\u054f\u0576\u0582\u0599\u0560\u0561",
                                (byte) 81, 70);
                        encryptedStrings[8] = IotaDecoder.unwrap("\u0562\u0547\u0587\u0559\u053c\u0565\u0565\u0580\u058c\u0584\u0591\u056a\u058c\u0580\u058f\u057e\u0575\u0596\u0573\u056e\u0559\u059c\u0586\u055a\u059b\u058a\u0581\u059a\u0576\u0595\u0577\u055e\u055e\u0579\u0583\u05a5\u057f\u0585\u057a\u0577\u057c\u0583\u0598\u05a2\u05a2\u05ad\u0586\u05b2\u0571\u0596\u05ab\u05b6\u05b3\u05b6\u05ad\u05b9\u05b5\u059a\u05c0\u05a0\u05bd\u05c3\u05b2\u0590",
                                (byte) 81, 70);
                        encryptedStrings[9] = KappaDecoder.unmask("\u04fd\u04e2\u0522\u04f4\u04d7\u0500\u0500\u051b\u0527\u051f\u052b\u0519\u04ed\u0508\u04ea\u052b\u0500\u0512\u0508\u051c\u051e\u052d\u0514\u04f1\u0503\u0507\u0526\u04f4\u0514\u0518\u0531\u0500\u0501\u052f\u052e\u0501\u053e\u0532\u0504\u0503\u051b\u0546\u0504\u0507\u0536\u0523\u0543\u050f\u054c\u053f\u052a\u053d\u053d\u0557\u054f\u054d\u0547\u0543\u0519\u0512\u0514\u055f\u0537\u0551",
                                (byte) 81, 68);
                        encryptedStrings[10] = LambdaDecoder.decode("\u0170\u0152\u0187\u0153\u015e\u0192\u017a\u0180\u0180\u016e\u0195\u0183\u0186\u017f\u017c\u0192\u0163\u0199\u019b\u017a\u0196\u0198\u019d\u016a\u0168\u016a\u0182\u01a2\u0192\u01a3\u01ae\u019a\u01a3\u01a6\u018d\u019a\u0191\u01ac\u017b\u0189\u0197\u01c1\u017a\u01c3\u0182\u01b5\u01b4\u01a1\u01a5\u019a\u01c3\u01ab\u01c2\u01bd\u0194\u0195",
                                (byte) 81, 65);
                        encryptedStrings[11] = MuDecoder.unmask("\u04f7\u04d9\u050e\u04da\u04e5\u0519\u0501\u0507\u0507\u04f5\u051b\u04f5\u0526\u04ea\u04ea\u051d\u0529\u04f0\u050d\u0505\u0525\u0502\u052a\u050b\u0528\u04f9\u04f4\u0532\u053a\u04f5\u0534\u0531\u0518\u0535\u04fb\u050e\u050d\u050f\u053a\u0507\u04fb\u0500\u0518\u0504\u04ff\u054f\u053b\u050b\u0520\u0543\u0544\u0512\u0522\u0544\u051b\u051c",
                                (byte) 81, 68);
                        encryptedStrings[12] = NuDecoder.unpack("\u055c\u053e\u0573\u053f\u054a\u057e\u0566\u056c\u056c\u055a\u0580\u0568\u058e\u0549\u0563\u0584\u0566\u0555\u0566\u0562\u056e\u0567\u0566\u058a\u057c\u0569\u059f\u057a\u058f\u0592\u05a1\u0584\u057f\u05a4\u0565\u0573\u057e\u0562\u0574\u0576\u0568\u05ae\u0590\u0589\u057e\u05a4\u0574\u056e\u05a8\u05ac\u056f\u05a5\u05a6\u0598\u05b4\u05b4\u059d\u05b7\u0589\u058d\u057b\u05b7\u05ae\u059d",
                                (byte) 81, 69);
                        encryptedStrings[13] = AlphaDecoder.unscramble("\u0170\u0152\u0187\u0153\u015e\u0192\u017a\u0180\u0180\u016e\u0192\u0199\u0182\u01a6\u0178\u019b\u019d\u0173\u017a\u01a2\u0183\u01ac\u01ae\u019d\u0193\u0192\u0183\u019d\u01ae\u0184\u0198\u0173\u01ab\u01b5\u0184\u0174\u01b8\u0198\u017e\u01bb\u01a2\u01b6\u01b2\u0197\u0182\u01ba\u0199\u01b1\u01b6\u01a7\u01bf\u01c5\u01c3\u01cd\u0194\u0195",
                                (byte) 81, 66);
                        encryptedStrings[14] = LambdaDecoder.decode("\u019a\u016c\u0178\u016d\u0179\u017a\u0176\u017d\u0177\u019b\u015c\u0176\u017c\u0161\u0199\u017a\u018a\u018a\u017d\u019b\u017b\u019b\u018a\u0167\u017e\u0181\u0184\u018d\u01a5\u01a9\u0181\u0185\u0177\u01b1\u016e\u01af\u019e\u019f\u0197\u01b9\u01b7\u01a2\u0194\u0180\u01a6\u017e\u01b4\u017f\u01a7\u0186\u01c1\u018d\u01c3\u01a7\u0194\u0195",
                                (byte) 81, 65);
                        encryptedStrings[15] = EtaDecoder.unscramble("\u0176\u0183\u0197\u0153\u0189\u0189\u0191\u0193\u0172\u0178\u018e\u019b\u015e\u0159\u0187\u0175\u0165\u01a4\u01ab\u0169\u019d\u01a4\u01a7\u0191\u019c\u0169\u019e\u01ab\u0194\u016e\u0189\u0196",
                                (byte) 81, 66);
                        encryptedStrings[16] = DeltaDecoder.unpack("\u055c\u053e\u0573\u053f\u054a\u057e\u0566\u056c\u056c\u055a\u0581\u058f\u0592\u0589\u054f\u058e\u0564\u056d\u056e\u056e\u054c\u0564\u0571\u058a\u0577\u058b\u058f\u059b\u0592\u0555\u0579\u0584\u0561\u0581\u055a\u058a\u0565\u0566\u0568\u05ac\u0580\u05ae\u057c\u059a\u056b\u05ad\u05af\u0591\u05a1\u05ae\u05b4\u05b2\u0589\u0572\u05ad\u05b2\u059d\u057e\u05ba\u058e\u05ab\u05ab\u057b\u05b9\u05ba\u05af\u059d\u059c\u05c1\u05b5\u057e\u0598\u05af\u05ca\u05a4\u0595",
                                (byte) 81, 69);
                        encryptedStrings[17] = NuDecoder.unscramble("\u019a\u016c\u0178\u016d\u0179\u017a\u0176\u017d\u0177\u019b\u015d\u0176\u017c\u0197\u0173\u0191\u0192\u0181\u0174\u0187\u018b\u018c\u016e\u0185\u016f\u01a2\u01a0\u01b2\u0190\u0170\u01a3\u01b0\u0177\u016d\u0172\u019d\u01be\u0193\u01a0\u0199\u018d\u0181\u01b7\u0183\u01af\u018f\u01b5\u019c\u019f\u01b9\u018a\u01ac\u0198\u01cd\u0194\u0195",
                                (byte) 81, 66);
                        encryptedStrings[18] = XiDecoder.unmask("\u04f3\u04e0\u04e0\u04da\u0512\u0526\u0512\u0524\u04e6\u04f3\u04ea\u052c\u04f5\u0521\u04fa\u051b\u0509\u051a\u052e\u04eb\u0527\u0511\u0527\u0506\u050d\u050a\u052f\u0516\u0531\u0529\u053e\u0534",
                                (byte) 81, 68);
                        encryptedStrings[19] = OmicronDecoder.unscramble("\u0170\u0152\u0187\u0153\u015e\u0192\u017a\u0180\u0180\u016e\u0195\u01a3\u01a6\u019d\u0163\u01a2\u0178\u0181\u0182\u0182\u0160\u0178\u0185\u019e\u018b\u019f\u01a3\u01af\u01a6\u0169\u018d\u0198\u01a9\u0193\u018b\u01a7\u01b0\u01b8\u01b3\u01b8\u0181\u01af\u01b8\u01af\u0194\u01b5\u0180\u01c7\u01a1\u0193\u01cc\u01bd\u01a5\u01be\u01a4\u019e\u018e\u018a\u019d\u0190\u01d3\u018f\u01c1\u01c9\u01af\u01b2\u01b7\u01d5\u01b9\u01d2\u01b7\u01d3\u019c\u01b2\u01d6\u01a9",
                                (byte) 81, 66);
                        encryptedStrings[20] = PiDecoder.unshift("\u0521\u04f3\u04ff\u04f4\u0500\u0501\u04fd\u0504\u04fe\u0522\u04e4\u04fd\u0503\u051e\u04fa\u0518\u0519\u0508\u04fb\u050e\u0512\u0515\u052b\u052e\u0539\u0531\u04fa\u0506\u053e\u04f4\u052c\u052c\u0522\u053c\u0538\u0520\u050e\u053d\u0535\u0533\u0537\u051b\u051e\u0515\u0546\u0526\u0542\u0523\u0547\u0533\u0520\u052d\u0534\u0554\u0521\u0555\u0555\u0512\u0511\u0527\u0532\u0530\u053e\u055d",
                                (byte) 81, 67);
                        encryptedStrings[21] = RhoDecoder.unshift("\u04d9\u051a\u051c\u04ec\u0522\u0524\u04e2\u0509\u04fd\u0529\u051f\u050b\u04f9\u0517\u0508\u04ed\u0528\u0508\u0512\u0514\u0528\u0505\u052c\u0523\u052a\u050b\u04fb\u0510\u0526\u0516\u0513\u0500",
                                (byte) 81, 67);
                        encryptedStrings[22] = IotaDecoder.unscramble("\u0170\u0152\u0187\u0153\u015e\u0192\u017a\u0180\u0180\u016e\u0195\u01a3\u01a6\u019d\u0163\u01a2\u0178\u0181\u0182\u0182\u0160\u0178\u0185\u019e\u018b\u019f\u01a3\u01af\u01a6\u0169\u018d\u0198\u01a9\u0193\u018b\u01a7\u01b0\u01b8\u01b3\u01b8\u0181\u01af\u01b9\u0181\u01b5\u01a7\u0197\u01c1\u0195\u01c5\u01c3\u01a2\u0185\u01ac\u019e\u01bf\u01c2\u01a7\u0192\u01ae\u018d\u01d4\u01aa\u01d5\u018c\u01b7\u0194\u01cc\u01d8\u01d1\u01b4\u01d0\u01c1\u01b2\u01b1\u01be\u01d6\u01dc\u01ba\u01a5\u01d7\u01c3\u01a7\u01eb\u01d8\u01a5\u01d0\u01a7\u01d0\u01e9\u01dd\u01a7\u01f7\u01e9\u01cb\u01d2",
                                (byte) 81, 66);
                        encryptedStrings[23] = XiDecoder.unwrap("\u055c\u053e\u0573\u053f\u054a\u057e\u0566\u056c\u056c\u055a\u057e\u0566\u0584\u0551\u0589\u0582\u0570\u0572\u058b\u0569\u0571\u0586\u0555\u0594\u056f\u056d\u0598\u0594\u055f\u0582\u057a\u0578\u05a4\u05a1\u0596\u0592\u05a6\u0599\u0565\u0580\u05a7\u059e\u0591\u057c\u0587\u05a4\u05ab\u056e\u058f\u0573\u0570\u05a3\u0593\u0593\u0580\u0581",
                                (byte) 81, 70);
                        encryptedStrings[24] = KappaDecoder.unpack("\u055c\u053e\u0573\u053f\u054a\u057e\u0566\u056c\u056c\u055a\u057e\u054f\u0573\u0562\u0594\u058d\u0582\u0568\u0550\u0589\u0571\u056f\u056d\u0553\u058e\u056c\u059d\u055a\u0595\u055f\u057f\u05a1\u0580\u0566\u05a0\u05a7\u05a6\u0566\u05a7\u05ab\u05ad\u05a7\u056b\u0575",
                                (byte) 81, 69);
                        encryptedStrings[25] = SigmaDecoder.unscramble("\u0170\u0152\u0187\u0153\u015e\u0192\u017a\u0180\u0180\u016e\u0192\u017a\u0198\u0165\u019d\u0196\u0184\u0186\u019f\u017d\u0185\u018a\u017b\u01b2\u0170\u01a5\u01a6\u0183\u0187\u0172\u0177\u01ab\u01a6\u018f\u0191\u01af\u019e\u019a\u01b7\u018b\u01b1\u019b\u017b\u0189",
                                (byte) 81, 66);
                        encryptedStrings[26] = XiDecoder.decode("\u0170\u0152\u0187\u0153\u015e\u0192\u017a\u0180\u0180\u016e\u0192\u0163\u0187\u0176\u01a8\u01a1\u0196\u017c\u0164\u019d\u0185\u0184\u017a\u0191\u016d\u01a8\u01aa\u0183\u018f\u0187\u01ad\u018b\u016c\u01a4\u01ab\u0190\u01b4\u01ba\u017f\u0173\u01b4\u019d\u019a\u0183\u0186\u01a5\u0199\u01c6\u0189\u01a0\u01a2\u0187\u019a\u01a7\u0194\u0195",
                                (byte) 81, 65);
                        encryptedStrings[27] = KappaDecoder.decode("\u0170\u0152\u0187\u0153\u015e\u0192\u017a\u0180\u0180\u016e\u0194\u0171\u0160\u0167\u01a4\u0176\u0197\u0189\u016a\u019e\u01a4\u0179\u01a9\u0163\u01a3\u018c\u0192\u016b\u01a9\u018b\u01b6\u0189\u0189\u0197\u0184\u0189\u019b\u0177\u01c1\u0190\u01aa\u01ae\u01bf\u017b\u01ae\u01bc\u019d\u01b9\u01a2\u01b8\u01a5\u01bc\u01a3\u01bd\u0194\u0195",
                                (byte) 81, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = TauDecoder.unshift("\u04fd\u04e2\u0522\u04f4\u04d7\u0500\u0500\u051b\u0527\u051f\u052b\u051b\u04ed\u04ed\u0517\u04f9\u052f\u051c\u0506\u0526\u050d\u0513\u0500\u052d\u0526\u0523\u052f\u050a\u0539\u050a\u04f5\u04fd\u0520\u0522\u04f9\u053f\u0538\u053d\u0542\u053a\u051d\u0527\u0520\u0541\u050a\u052e\u052a\u052e\u054f\u0532\u054e\u051e\u0533\u0556\u0520\u0543\u0535\u0511\u051a\u0533\u0529\u0518\u0539\u053a\u0537\u0537\u051f\u053f\u0517\u0532\u0564\u0562\u0527\u053c\u0527\u0522\u0539\u056c\u053e\u0570\u0563\u0572\u0568\u0552\u0547\u056e\u056b\u0579\u057a\u0550\u0543\u052e\u0539\u0572\u0552\u055f",
                                (byte) 81, 67);
                        encryptedStrings[1] = EtaDecoder.unscramble("\u0170\u0152\u0187\u0153\u015e\u0192\u017a\u0180\u0180\u016e\u0192\u019f\u015e\u0172\u0178\u0196\u016a\u01aa\u0183\u016b\u0179\u016a\u01b1\u01b1\u017a\u01a3\u01b3\u0170\u016d\u018c\u018c\u0177",
                                (byte) 81, 66);
                        encryptedStrings[2] = UpsilonDecoder.unshift("\u04df\u0514\u051b\u04f5\u0500\u04fa\u04e5\u04e8\u0502\u0507\u0501\u04fc\u04f6\u04fd\u04ec\u0505\u050e\u0508\u0524\u0513\u04f5\u04f4\u04ff\u0518\u050e\u0509\u0534\u052d\u051e\u0517\u04fb\u0539",
                                (byte) 81, 67);
                        encryptedStrings[3] = DeltaDecoder.unwrap("\u054e\u0547\u055f\u0544\u0543\u057c\u056b\u0558\u0589\u058d\u057e\u0555",
                                (byte) 81, 70);
                        encryptedStrings[4] = AlphaDecoder.unscramble("\u019a\u016c\u015a\u0177\u019a\u016e\u0156\u0192\u017b\u016c\u0193\u015f\u019a\u0174\u017a\u0166\u0182\u01a6\u01a1\u01a0\u019c\u0189\u01ae\u017d\u0188\u018f\u0192\u0190\u0174\u01ae\u01aa\u019a\u01ae\u01a8\u01bc\u01b3\u018c\u0197\u0176\u0198\u01ab\u0182\u01ae\u0189",
                                (byte) 81, 66);
                        encryptedStrings[5] = OmicronDecoder.unmask("\u050d\u051a\u04dd\u04ec\u0514\u0526\u0527\u0521\u0529\u04f8\u0504\u04f4\u052d\u0524\u0526\u04fa\u0500\u04f2\u0503\u04fe\u050b\u0524\u04fb\u04fc",
                                (byte) 81, 68);
                        encryptedStrings[6] = IotaDecoder.unpack("\u0572\u0553\u0541\u0579\u0540\u0582\u0558\u0585\u058b\u056a\u058b\u0591\u0570\u055d\u0560\u0583\u0582\u0598\u0579\u058a\u0584\u059c\u056b\u058d\u0593\u0589\u059c\u0571\u058c\u0560\u0563\u0563\u0558\u0588\u059d\u059e\u057f\u0593\u0566\u0589\u05a9\u0561\u0588\u0575",
                                (byte) 81, 69);
                        encryptedStrings[7] = KappaDecoder.unscramble("\u0186\u0167\u0155\u018d\u0154\u0196\u016c\u0199\u019f\u017e\u01a1\u01a0\u0177\u015f\u01a1\u01a4\u0193\u019b\u0166\u0180\u0178\u0187\u0174\u0175",
                                (byte) 81, 66);
                        encryptedStrings[8] = PhiDecoder.unwrap("\u0562\u0547\u0587\u0559\u053c\u0565\u0565\u0580\u058c\u0584\u0591\u056a\u058c\u0580\u058f\u057e\u0575\u0596\u0573\u056e\u0559\u059c\u0586\u055a\u059b\u058a\u0581\u059a\u0576\u0595\u0577\u055e\u055e\u0579\u0583\u05a5\u057f\u0585\u057a\u0577\u057c\u0583\u0598\u05a2\u05a2\u05ad\u0586\u05b2\u0571\u0596\u05ab\u05b6\u05b3\u05b4\u05aa\u05b5\u059e\u059f\u0598\u057b\u059f\u05bc\u057a\u05ae",
                                (byte) 81, 70);
                        encryptedStrings[9] = GammaDecoder.decode("\u0176\u015b\u019b\u016d\u0150\u0179\u0179\u0194\u01a0\u0198\u01a4\u0192\u0166\u0181\u0163\u01a4\u0179\u018b\u0181\u0195\u0197\u01a6\u018d\u016a\u017c\u0180\u019f\u016d\u018d\u0191\u01aa\u0179\u017a\u01a8\u01a7\u017a\u01b7\u01ab\u017d\u017c\u0194\u01bf\u017d\u0180\u01af\u019c\u01bc\u0188\u01c5\u01b8\u01a3\u01b6\u01b6\u018a\u0198\u01b0\u018a\u019d\u01c5\u01cb\u01c3\u01bf\u01c5\u01af",
                                (byte) 81, 65);
                        encryptedStrings[10] = AlphaDecoder.unmask("\u04f7\u04d9\u050e\u04da\u04e5\u0519\u0501\u0507\u0507\u04f5\u051c\u050a\u050d\u0506\u0503\u0519\u04ea\u0520\u0522\u0501\u051d\u051f\u0524\u04f1\u04ef\u04f1\u0509\u0529\u0519\u052a\u0535\u0521\u052a\u052d\u0514\u0521\u0518\u0533\u0502\u0510\u051e\u0548\u050b\u0527\u0538\u0525\u0542\u0521\u0531\u0524\u0551\u053f\u0554\u0532\u0534\u0521\u0536\u0545\u0552\u0547\u0516\u0532\u054e\u0528",
                                (byte) 81, 68);
                        encryptedStrings[11] = EpsilonDecoder.unshift("\u04f7\u04d9\u050e\u04da\u04e5\u0519\u0501\u0507\u0507\u04f5\u051b\u04f5\u0526\u04ea\u04ea\u051d\u0529\u04f0\u050d\u0505\u0525\u0502\u052a\u050b\u0528\u04f9\u04f4\u0532\u053a\u04f5\u0534\u0531\u0518\u0535\u04fb\u050e\u050d\u050f\u053a\u0507\u04fb\u0500\u0518\u054a\u051d\u050e\u0505\u051f\u051d\u0547\u051b\u052f\u052e\u0555\u054c\u0540\u0518\u0554\u0523\u051a\u051d\u055d\u055b\u0550",
                                (byte) 81, 67);
                        encryptedStrings[12] = UpsilonDecoder.unpack("\u055c\u053e\u0573\u053f\u054a\u057e\u0566\u056c\u056c\u055a\u0580\u0568\u058e\u0549\u0563\u0584\u0566\u0555\u0566\u0562\u056e\u0567\u0566\u058a\u057c\u0569\u059f\u057a\u058f\u0592\u05a1\u0584\u057f\u05a4\u0565\u0573\u057e\u0562\u0574\u0576\u0568\u05ae\u0590\u0589\u057e\u05a4\u0574\u056e\u05a8\u05ac\u056f\u05a5\u05a6\u0598\u057c\u05ad\u0598\u057c\u058e\u057c\u05ae\u058b\u05ae\u05bf",
                                (byte) 81, 69);
                        encryptedStrings[13] = XiDecoder.unpack("\u055c\u053e\u0573\u053f\u054a\u057e\u0566\u056c\u056c\u055a\u057e\u0585\u056e\u0592\u0564\u0587\u0589\u055f\u0566\u058e\u056f\u0598\u059a\u0589\u057f\u057e\u056f\u0589\u059a\u0570\u0584\u055f\u0597\u05a1\u0570\u0560\u05a4\u0584\u056a\u05a7\u058e\u05a2\u059f\u058b\u057b\u0589\u059d\u0573\u058d\u0595\u05b7\u05ad\u0576\u0593\u0580\u0581",
                                (byte) 81, 69);
                        encryptedStrings[14] = PiDecoder.unshift("\u0521\u04f3\u04ff\u04f4\u0500\u0501\u04fd\u0504\u04fe\u0522\u04e3\u04fd\u0503\u04e8\u0520\u0501\u0511\u0511\u0504\u0522\u0502\u0522\u0511\u04ee\u0505\u0508\u050b\u0514\u052c\u0530\u0508\u050c\u04fe\u0538\u04f5\u0536\u0525\u0526\u051e\u0540\u053e\u0529\u051c\u051d\u0547\u054a\u0538\u051a\u0522\u0533\u053c\u054f\u050d\u051e\u051b\u051c",
                                (byte) 81, 67);
                        encryptedStrings[15] = RhoDecoder.unpack("\u0562\u056f\u0583\u053f\u0575\u0575\u057d\u057f\u055e\u0564\u057a\u0587\u054a\u0545\u0573\u0561\u0551\u0590\u0597\u0555\u0589\u0597\u056e\u0599\u058f\u0571\u0558\u0593\u056c\u0572\u058f\u0565",
                                (byte) 81, 69);
                        encryptedStrings[16] = ChiDecoder.unmask("\u04f7\u04d9\u050e\u04da\u04e5\u0519\u0501\u0507\u0507\u04f5\u051c\u052a\u052d\u0524\u04ea\u0529\u04ff\u0508\u0509\u0509\u04e7\u04ff\u050c\u0525\u0512\u0526\u052a\u0536\u052d\u04f0\u0514\u051f\u04fc\u051c\u04f5\u0525\u0500\u0501\u0503\u0547\u051b\u0549\u0517\u0535\u0506\u0548\u054a\u052c\u053c\u0549\u054f\u054d\u0524\u050d\u0548\u054d\u0538\u0519\u0555\u0529\u0546\u0546\u0516\u0554\u053c\u053b\u052d\u055c\u0555\u053c\u0552\u0549\u053c\u0524\u0543\u0546\u0524\u055e\u0570\u053a\u0568\u0565\u0543\u0544\u0532\u0574\u053b\u053c",
                                (byte) 81, 68);
                        encryptedStrings[17] = PsiDecoder.unwrap("\u0586\u0558\u0564\u0559\u0565\u0566\u0562\u0569\u0563\u0587\u0549\u0562\u0568\u0583\u055f\u057d\u057e\u056d\u0560\u0573\u0577\u0578\u055a\u0571\u055b\u058e\u058c\u059e\u057c\u055c\u058f\u059c\u0563\u0559\u055e\u0589\u05aa\u057f\u058c\u0585\u0579\u056d\u05a4\u05ae\u0571\u058f\u05b4\u05a6\u05ab\u0576\u05af\u0595\u0574\u05b9\u0580\u0581",
                                (byte) 81, 70);
                        encryptedStrings[18] = EpsilonDecoder.unwrap("\u0558\u0545\u0545\u053f\u0577\u058b\u0577\u0589\u054b\u0558\u054f\u0591\u055a\u0586\u055f\u0580\u056e\u057f\u0593\u0550\u058c\u057b\u059a\u059a\u0598\u057a\u0576\u059f\u058a\u0574\u057a\u0597",
                                (byte) 81, 70);
                        encryptedStrings[19] = TauDecoder.unpack("\u055c\u053e\u0573\u053f\u054a\u057e\u0566\u056c\u056c\u055a\u0581\u058f\u0592\u0589\u054f\u058e\u0564\u056d\u056e\u056e\u054c\u0564\u0571\u058a\u0577\u058b\u058f\u059b\u0592\u0555\u0579\u0584\u0595\u057f\u0577\u0593\u059c\u05a4\u059f\u05a4\u056d\u059b\u05a4\u059b\u0580\u05a1\u056c\u05b3\u058d\u057f\u05b8\u05a9\u0591\u05aa\u0590\u058a\u057a\u0576\u0589\u057c\u05bf\u057b\u05ad\u05b5\u05c2\u0579\u0599\u05c8\u05a2\u05c1\u05a1\u05b9\u0596\u0586\u0586\u059b\u05a9\u05c6\u05b0\u05d3\u0596\u0596\u05ad\u05c7\u05b5\u05c9\u05a0\u05a1",
                                (byte) 81, 69);
                        encryptedStrings[20] = NuDecoder.unscramble("\u019a\u016c\u0178\u016d\u0179\u017a\u0176\u017d\u0177\u019b\u015d\u0176\u017c\u0197\u0173\u0191\u0192\u0181\u0174\u0187\u018b\u018e\u01a4\u01a7\u01b2\u01aa\u0173\u017f\u01b7\u016d\u01a5\u01a5\u019b\u01b5\u01b1\u0199\u0187\u01b6\u01ae\u01ac\u01b0\u0194\u0197\u018e\u01bf\u019f\u01bb\u019c\u01c0\u01ac\u0199\u01a6\u01ad\u0185\u01bf\u0190\u01a3\u01a8\u01c6\u01a8\u01ca\u01ca\u018e\u01c2",
                                (byte) 81, 66);
                        encryptedStrings[21] = UpsilonDecoder.decode("\u0152\u0193\u0195\u0165\u019b\u019d\u015b\u0182\u0176\u01a2\u0198\u0184\u0172\u0190\u0181\u0166\u01a1\u0181\u018b\u018d\u01a1\u0181\u01a5\u0199\u0186\u016e\u017f\u016d\u01b7\u0188\u0170\u0188\u0185\u01af\u01b7\u01be\u019f\u018f\u01b8\u01b9\u01bd\u018e\u01a0\u0189",
                                (byte) 81, 65);
                        encryptedStrings[22] = RhoDecoder.decode("\u0170\u0152\u0187\u0153\u015e\u0192\u017a\u0180\u0180\u016e\u0195\u01a3\u01a6\u019d\u0163\u01a2\u0178\u0181\u0182\u0182\u0160\u0178\u0185\u019e\u018b\u019f\u01a3\u01af\u01a6\u0169\u018d\u0198\u01a9\u0193\u018b\u01a7\u01b0\u01b8\u01b3\u01b8\u0181\u01af\u01b9\u0181\u01b5\u01a7\u0197\u01c1\u0195\u01c5\u01c3\u01a2\u0185\u01ac\u019e\u01bf\u01c2\u01a7\u0192\u01ae\u018d\u01d4\u01aa\u01d5\u018c\u01b7\u0194\u01cc\u01d8\u01d1\u01b4\u01d0\u01c1\u01b2\u01b1\u01be\u01d6\u01dc\u01ba\u01a5\u01d7\u01c3\u01a7\u01eb\u01d8\u01ef\u01bb\u01c3\u01d2\u01b0\u01ef\u01ac\u01c1\u01ec\u01d1\u01e8",
                                (byte) 81, 65);
                        encryptedStrings[23] = GammaDecoder.unmask("\u04f7\u04d9\u050e\u04da\u04e5\u0519\u0501\u0507\u0507\u04f5\u0519\u0501\u051f\u04ec\u0524\u051d\u050b\u050d\u0526\u0504\u050c\u0521\u04f0\u052f\u050a\u0508\u0533\u052f\u04fa\u051d\u0515\u0513\u053f\u053c\u0531\u052d\u0541\u0534\u0500\u051b\u0542\u0539\u0534\u0523\u04ff\u0523\u053d\u053d\u0539\u0553\u052b\u0533\u053d\u052e\u051b\u051c",
                                (byte) 81, 68);
                        encryptedStrings[24] = AlphaDecoder.unmask("\u04f7\u04d9\u050e\u04da\u04e5\u0519\u0501\u0507\u0507\u04f5\u0519\u04ea\u050e\u04fd\u052f\u0528\u051d\u0503\u04eb\u0524\u050c\u050a\u0508\u04ee\u0529\u0507\u0538\u04f5\u0530\u04fa\u051a\u053c\u0520\u0500\u04fc\u051f\u0538\u04fe\u0545\u0532\u051a\u04fc\u0536\u0547\u0535\u0527\u0539\u051f\u051c\u0550\u0548\u0533\u051d\u052e\u051b\u051c",
                                (byte) 81, 68);
                        encryptedStrings[25] = OmicronDecoder.unpack("\u055c\u053e\u0573\u053f\u054a\u057e\u0566\u056c\u056c\u055a\u057e\u0566\u0584\u0551\u0589\u0582\u0570\u0572\u058b\u0569\u0571\u0576\u0567\u059e\u055c\u0591\u0592\u056f\u0573\u055e\u0563\u0597\u0561\u0565\u0571\u05a8\u057e\u0574\u0563\u05a1\u0587\u058b\u057d\u057b\u058f\u058c\u0586\u0580\u05b0\u0594\u05a5\u0577\u05aa\u0593\u0580\u0581",
                                (byte) 81, 69);
                        encryptedStrings[26] = OmegaDecoder.unscramble("\u0170\u0152\u0187\u0153\u015e\u0192\u017a\u0180\u0180\u016e\u0192\u0163\u0187\u0176\u01a8\u01a1\u0196\u017c\u0164\u019d\u0185\u0184\u017a\u0191\u016d\u01a8\u01aa\u0183\u018f\u0187\u01ad\u018b\u016c\u01a4\u01ab\u0190\u01b4\u01ba\u017f\u0173\u01b4\u019d\u0199\u01c0\u01bd\u017f\u0188\u01a7\u01ab\u01b7\u0183\u019c\u01bf\u01aa\u0182\u01d2\u01c4\u018a\u0192\u019d\u0191\u01c4\u01c7\u01ae",
                                (byte) 81, 66);
                        encryptedStrings[27] = OmicronDecoder.decode("\u0170\u0152\u0187\u0153\u015e\u0192\u017a\u0180\u0180\u016e\u0194\u0171\u0160\u0167\u01a4\u0176\u0197\u0189\u016a\u019e\u01a4\u0179\u01a9\u0163\u01a3\u018c\u0192\u016b\u01a9\u018b\u01b6\u0189\u0189\u0197\u0184\u0189\u019b\u0177\u01c1\u0190\u01aa\u01ae\u01be\u0198\u0193\u01c0\u01b3\u01c5\u01b9\u01a4\u01b5\u01aa\u01a7\u01c5\u0189\u018e\u019b\u01d3\u01b4\u01ab\u01cf\u0195\u0190\u01d3",
                                (byte) 81, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = XiDecoder.unwrap("\u0543\u054f\u057a\u055d\u058b\u0580\u0581\u056c\u055d\u058d\u058a\u0570\u057f\u0593\u0551\u0551\u0572\u056f\u0550\u0557\u058d\u0583\u058e\u056e\u055e\u0599\u0569\u058c\u056e\u0579\u0576\u0594",
                                (byte) 81, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = UpsilonDecoder.decode("\u0179\u016c\u0167\u017c\u019e\u0151\u0171\u015b\u017b\u0155\u015a\u0165\u01a4\u0196\u015f\u01a6\u017e\u0185\u0187\u0197\u0169\u01af\u016a\u0190\u017c\u0173\u01a1\u019f\u01b1\u017f\u01ac\u0185",
                                (byte) 81, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Passes the original Throwable on unchanged, checked exceptions included, rather than
            // wrapping it.
            throw rethrown(throwable);
        }
    }

    @Override
    public void enable() {
        // Must run before injection, because the handlers built later may read this context from
        // the injector.
        context = new ConnectionContext(plugin.getSettings(), plugin.getFirewall(), plugin.getStorage(),
                plugin.getVerifier(), plugin.getStatistics());
        MessageConfig messages = plugin.getMessages();
        // The listener is registered before the listening channels are injected, and it receives
        // an empty option array because listenerOptionCount is 0.
        plugin.registerListener(new InjectionListener(this, messages), new ListenerOption[listenerOptionCount]);
        try {
            injectExistingChannels();
        } catch (Exception e) {
            // Any exception from the first attempt, including checked exceptions passed on
            // unchanged by rethrown(), is logged and leads to one scheduled retry; Errors are not
            // caught.
            PluginLogger.info(injectFailed(injectFailedId, injectFailedKey ^ injectFailedSalt));
            // asyncFlag is 0, so false is passed as the scheduler's first argument.
            plugin.getScheduler().schedule(asyncFlag != 0, () -> {
                try {
                    injectExistingChannels();
                    PluginLogger.info(injectRetried(injectRetriedId, injectRetriedKey));
                } catch (ReflectiveOperationException retryError) {
                    PluginLogger.error(retryFailed(retryFailedId, retryFailedKey ^ retryFailedSalt));
                }
            });
        }
    }

    // Bootstrap that links the call sites to a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method of this class by the name and descriptor built here, adapts it
            // with asType to the requested type so the check in Linkage.site passes, and wraps it
            // in a MutableCallSite. The name argument is used only in the error message.
            return new MutableCallSite(lookup.findStatic(ChannelInjector.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(PhiDecoder.decode("\u0119\u013b\u013d\u011d\u0141\u0160\u0158\u016e\u015a\u0129\u0167\u015d\u016b\u0165\u012e\u0153\u0175\u0174\u016c\u0172\u016c\u0141",
                    (byte) 57, 65), ChannelInjector.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup failure becomes an unchecked exception that reports the requested name
            // and type, with the original exception kept as the cause.
            throw new RuntimeException(DigammaDecoder.unshift("\u04c3\u04d0\u04cf\u0492\u04d2\u04ce\u04c9\u04d2\u04dd\u04cc\u0499\u04cc\u04da\u04e1\u04d7\u04d1\u04df\u04e5\u04a1\u0828\u0826\u083c\u0836\u080b\u083e\u0833\u0831\u0837\u04b6",
                    (byte) 57, 67) + name + ThetaDecoder.unmask("\u049a", (byte) 57, 68)
                    + type.toString(), e);
        }
    }

    // Decrypts and caches the string at the given index
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key used is the caller's key XORed with 0x43 and then with the shared constant; only
        // these three together give the cipher key.
        key ^= 0x43L;
        key ^= 0xa513b8d802032eb9L;
        // The cache is keyed by index alone, so once a slot has been filled the key is ignored on
        // later calls for that index.
        if (decryptedStrings[index] == null) {
            Cipher cipher = null;
            SecretKeyFactory keyFactory = null;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (48 + 20), (byte) (44 + 25),
                        (byte) (24 + 59), (byte) (46 + 1), (byte) (13 + 54), (byte) (27 + 39), (byte) (30 + 37),
                        (byte) (4 + 43), (byte) (78 + 2), (byte) (72 + 3), (byte) (7 + 60), 83, (byte) (46 + 7),
                        (byte) (75 + 5), (byte) (28 + 69), (byte) (87 + 13), (byte) (98 + 2), (byte) (55 + 50), 110,
                        (byte) (19 + 84)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (5 + 63), 69, 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing cipher or key factory turns into an unchecked exception with no cause
                // attached.
                throw new RuntimeException(SampiDecoder.decode("\u0176\u0183\u0182\u0145\u0185\u0181\u017c\u0185\u0190\u017f\u014c\u017f\u018d\u0194\u018a\u0184\u0192\u0198\u0154\u04db\u04d9\u04ef\u04e9\u04be\u04f1\u04e6\u04e4\u04ea",
                        (byte) 74, 65));
            }

            // Same big-endian split as in loadEncryptedStrings(): byte i is bits 63 - 8i down to
            // 56 - 8i of the key.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted and read as UTF-8; a wrong key or
            // corrupted text shows up as BadPaddingException or IllegalBlockSizeException.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    /**
     * Keeps only the plugin; no reflection or injection happens until enable() is called.
     */
    public ChannelInjector(AntiBotPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Reads the Bukkit server's internal server object, then its connection object, and adds
     * packetHandler to the front of every listening channel it finds there.
     */
    private void injectExistingChannels() throws ReflectiveOperationException {
        try {
            Object server = serverField.get(Bukkit.getServer());
            Object connection = connectionsField.get(server);
            int searching = searchFlag;
            // listMethod is called with a null receiver, so this works only when the found method
            // is static; its List result is kept in handlerList.
            if (listMethod != null) {
                Method method = listMethod;
                Object[] arguments = new Object[listArgCount];
                arguments[listArgIndex] = connection;
                this.handlerList = (List) method.invoke(null, arguments);
            }

            // Creates packetHandler before the loop adds it; a retry from enable() therefore
            // builds new handler objects.
            this.initHandlers();
            // Searches the List-typed fields of the connection's runtime class in order, starting
            // from index 0.
            int index = firstListFieldIndex;
            // Walks the List fields of the connection until one holds the listening channel futures
            while (searching != 0) {
                Field field = ReflectionUtil.findField(connection.getClass(), List.class, index);
                // When the field index passes the last List field without finding futures, the
                // message reports the index reached and the connection class name.
                if (field == null) {
                    throw new RuntimeException(listFieldError(listFieldErrorId, listFieldErrorKey ^ listFieldErrorSalt) + index
                            + listFieldOwner(listFieldOwnerId, listFieldOwnerKey) + connection.getClass().getCanonicalName()
                            + listFieldSuffix(listFieldSuffixId, listFieldSuffixKey ^ listFieldSuffixSalt));
                }

                // Example: if List field 0 starts with a non-future entry, the inner loop breaks
                // at once and index becomes 1. If field 1 holds two ChannelFutures, both channels
                // get packetHandler, searching becomes 0 and the outer loop ends.
                for (Object entry : (List) field.get(connection)) {
                    // Stops at the first non-future entry, so an empty list or one that starts
                    // with another type sends the search on to the next field.
                    if (!(entry instanceof ChannelFuture)) {
                        break;
                    }

                    Channel channel = ((ChannelFuture) entry).channel();
                    // Recorded so that removeHandlers() can take the handler off this channel
                    // later.
                    this.channels.add(channel);
                    ChannelPipeline pipeline = channel.pipeline();
                    ChannelHandler[] handlers = new ChannelHandler[handlerCount];
                    handlers[handlerIndex] = this.packetHandler;
                    // Adding it first means packetHandler sees a listening channel's events before
                    // any handler already in the pipeline; the pipeline generates the handler
                    // name.
                    pipeline.addFirst(handlers);
                    searching = searchDone;
                }

                // Runs for every List field examined, but the loop condition ends the search once
                // a field has held futures.
                index++;
            }
        } catch (Throwable throwable) {
            throw rethrown(throwable);
        }
    }

    /**
     * Replaces all three handler objects on each call; the injector is passed to each so they can
     * reach its state.
     */
    private void initHandlers() {
        this.frontInitializer = new AntiBotInitializer(this);
        this.backInitializer = new HandlerInitializer(this);
        this.packetHandler = new AntiBotHandler3(this);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrown(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * The first call links a call site in cell 0 and caches it, including any LinkageError; each
     * later call reads the cell and invokes the call site's target with the slot id and key.
     */
    private static String entityPlayerError(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // If two threads race here, Linkage.keep stores only the first result and both
                // threads continue with that stored entry.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // instead of trying to link again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String call type; removing the String cast or
            // widening index or key would throw WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to c; every string lookup links its own call site through this
     * handle.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // findStatic matches c's exact signature, so c must keep the (Lookup, String,
                // MethodType) Object shape that bootstrapType() describes.
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ChannelInjector.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError and cached like
                // any other failure.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The bootstrap signature: a Lookup, a name and a MethodType in, an Object out, exactly as c
     * declares it.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The call type that each cached call site must have, and the type Linkage.site checks the
     * target against; it matches the (int, long) String declaration of a.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2; used by the static initializer when the player connection class is missing.
     */
    private static String playerConnectionError(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 3; gives the message for a missing craft server class during class initialization.
     */
    private static String craftServerError(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 4; gives the first candidate name for the network manager class.
     */
    private static String networkManagerName(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 5; gives the second candidate name for the network manager class, stored at index 1.
     */
    private static String networkManagerAltName(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6; gives the message thrown when neither network manager candidate resolves.
     */
    private static String networkManagerError(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 7; gives the first candidate name for the server class.
     */
    private static String serverName(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8; gives the second candidate name for the server class.
     */
    private static String serverAltName(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 9; gives the message thrown when no server class candidate resolves.
     */
    private static String serverError(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 10; called only inside the fallback lookup, with the key XORed with its salt before the
     * call.
     */
    private static String minecraftServerError(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 11; gives the first candidate name for the connection class.
     */
    private static String connectionName(int index, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 12; gives the second candidate name for the connection class.
     */
    private static String connectionAltName(int index, long key) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 13; gives the message thrown when the connection class cannot be resolved, using the
     * salted key.
     */
    private static String connectionError(int index, long key) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 14; gives the message thrown when the player handle has no player connection field.
     */
    private static String playerConnectionFieldError(int index, long key) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 15; gives the message thrown when neither the player connection class nor its
     * superclass holds a network manager field.
     */
    private static String networkManagerFieldError(int index, long key) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 16; gives the message thrown when the network manager has no Channel field.
     */
    private static String channelFieldError(int index, long key) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 17; gives the message thrown when the craft server has no server field.
     */
    private static String serverFieldError(int index, long key) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ead", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 18; gives the message thrown when the server has no connection field.
     */
    private static String connectionsFieldError(int index, long key) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 19; gives the text that getChannel() puts in front of the player in its error message.
     */
    private static String channelError(int index, long key) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 20; gives the name of the existing pipeline handler that inject() inserts after.
     */
    private static String baseHandlerName(int index, long key) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 21; gives the pipeline name under which inject() registers the ConnectionHandler.
     */
    private static String handlerName(int index, long key) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 22; gives the name prefix that disable() uses to pick the handlers it removes from
     * player channels.
     */
    private static String handlerPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 23; gives the message enable() logs when the first injection attempt fails.
     */
    private static String injectFailed(int index, long key) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 24; gives the message logged after a scheduled retry succeeds.
     */
    private static String injectRetried(int index, long key) {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 25; gives the message logged when the scheduled retry fails with a reflective error.
     */
    private static String retryFailed(int index, long key) {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 26; gives the start of the message thrown when the List field search runs out of
     * fields.
     */
    private static String listFieldError(int index, long key) {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 27; gives the text placed between the field index and the connection class name.
     */
    private static String listFieldOwner(int index, long key) {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 28, the last of the 29 cells; gives the end of the List field search error message.
     */
    private static String listFieldSuffix(int index, long key) {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * One immutable entry per lookup site: either the linked value or the LinkageError that
     * stopped it, never retried once stored.
     */
    private static final class Linkage {
        /**
         * 29 cells: cell 1 holds the bootstrap MethodHandle, and cells 0 and 2 to 28 each hold the
         * CallSite of one string lookup.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(29);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first write to an empty cell wins; returning the cell's contents means a thread
         * that lost a race uses the winner's entry, not its own.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored failure is thrown again on every read, so callers see the same error each time.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target has exactly the requested type, which is arguments[2].
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts a bootstrap whose first parameter is a Lookup and that has at least two
         * parameters, calls it, and checks the result against the class in arguments[2] through an
         * identity handle; any other shape fails with BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to the LinkageError that the same failure would cause during
         * linking: an existing LinkageError cause is returned as is, otherwise IllegalAccess,
         * NoSuchMethod and NoSuchField get their matching errors, and anything else becomes
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflective) {
            if (reflective.getCause() instanceof LinkageError) {
                return (LinkageError)reflective.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(reflective.getMessage());
                if (reflective instanceof IllegalAccessException) {
                    error = new IllegalAccessError(reflective.getMessage());
                }

                if (reflective instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(reflective.getMessage());
                }

                if (reflective instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(reflective.getMessage());
                }

                // The original cause, or the exception itself when it has none, is attached so the
                // stack trace of the reflective failure is kept.
                error.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
                return error;
            }
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
