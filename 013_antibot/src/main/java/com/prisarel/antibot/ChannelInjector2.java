/*
 * Finds the Bukkit server's Netty objects through reflection and adds this plugin's handlers to
 * them. The static initializer resolves the needed classes, fields and an optional getter once. If
 * any required piece is missing it throws a RuntimeException, which fails class initialization.
 * Message and class-name strings come from a Base64 table that a() decrypts on first use, reached
 * through per-site call sites cached in LinkageCache. install() registers a join listener and puts
 * a ConnectionGuardHandler2 at the head of each listening channel, retrying through the event
 * manager on failure. onChannel() adds a TrafficCountHandler to one connection, start() strips the
 * handlers and marks the injector disabled, and getChannel() follows three reflected fields from a
 * player to its Channel.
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
import java.lang.reflect.Constructor;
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

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Implements ChannelInjector. The reflection handles are static and shared by every instance. The
 * handler objects, the list of injected channels and the disabled flag belong to one instance.
 */
public class ChannelInjector2 implements ChannelInjector {

    /**
     * Classes resolved from candidate name lists in the static initializer. A null result from any
     * of the three lookups throws before initialization finishes, so once the class is usable
     * these are non-null.
     */
    private static final Class<?> playerConnectionClass;
    private static final Class<?> serverConnectionClass;
    private static final Class<?> networkManagerClass;

    /**
     * The chain getChannel walks. playerConnectionField reads a nestedClass value from a dataClass
     * object. networkManagerField reads a playerConnectionClass value from that result, and
     * channelField reads the Channel from that. The field names do not match the types they hold,
     * so go by this order.
     */
    private static final Field playerConnectionField;
    private static final Field networkManagerField;
    private static final Field channelField;

    /**
     * Used by injectHandlers. serverConnectionField reads a serverConnectionClass value from the
     * Bukkit server object, and connectionListField reads a networkManagerClass value from that.
     * channelListGetter may stay null; it is a List-returning method that is invoked with a null
     * receiver.
     */
    private static final Field serverConnectionField;
    private static final Field connectionListField;
    private static final Method channelListGetter;

    /**
     * decryptedStrings caches plaintext by slot and is filled on first use by a().
     * encryptedStrings holds the Base64 ciphertext for each slot and is filled by
     * loadEncryptedStrings. Both are allocated in the static initializer before any string is
     * requested.
     */
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    /**
     * Assigned by loadEncryptedStrings just before it derives its key from it.
     */
    private static long cipherSeed;

    /**
     * Both evaluate to Integer.reverse(939524096) = 28: bits 27, 28 and 29 reversed become bits 4,
     * 3 and 2. Offsets 0 to 27 are therefore the valid slots for a().
     */
    private static int stringCacheSize;
    private static int encryptedSize;
    /**
     * Integer.reverse(0) is 0, so install() passes an empty EventType array to registerEvents.
     */
    private static int eventTypeCount = Integer.reverse(0);
    /**
     * Control constants set in the static initializer, where x >>> n | x << -n rotates x right by
     * n mod 32. asyncFlag is 0 and enabledFlag is 1. loopGuard is 2^14 rotated right by 14, i.e.
     * 1. argCount is 1, argIndex and startIndex are 0, handlerArraySize is 2^19 rotated right by
     * 19, i.e. 1, and handlerIndex and resetValue are 0.
     */
    private static int asyncFlag;
    private static int enabledFlag;
    private static int loopGuard;
    private static int argCount;
    private static int argIndex;
    private static int startIndex;
    private static int handlerArraySize;
    private static int handlerIndex;
    private static int resetValue;

    /**
     * Each Missing or Name group pairs an offset into the string table with a seed for a(). Where
     * a Mask field exists, the caller first ANDs it into the int offset or XORs it into the long
     * seed, and only the combined value reaches the call.
     */
    private static int dataClassMissingIndex;
    private static long dataClassMissingKey;
    private static long dataClassMissingKeyMask;
    private static int nestedClassMissingIndex;
    private static int nestedClassMissingIndexMask;
    private static long nestedClassMissingKey;
    private static int craftClassMissingIndex;
    private static long craftClassMissingKey;
    private static long craftClassMissingKeyMask;

    /**
     * NameCount sizes a candidate-name array, and PrimarySlot and FallbackSlot pick where each
     * decrypted name goes. For example, playerConnectionNameCount is 1 rotated right by 31, which
     * is 2, and the fallback slot is 2^25 rotated right by 25, which is 1. So both names fit.
     */
    private static int playerConnectionNameCount;
    private static int playerConnectionPrimarySlot;
    private static int playerConnectionPrimaryNameIndex;
    private static long playerConnectionPrimaryNameKey;
    private static int playerConnectionFallbackSlot;
    private static int playerConnectionFallbackNameIndex;
    private static long playerConnectionFallbackNameKey;
    private static int playerConnectionMissingIndex;
    private static long playerConnectionMissingKey;
    private static long playerConnectionMissingKeyMask;

    private static int serverConnectionNameCount;
    private static int serverConnectionPrimarySlot;
    private static int serverConnectionPrimaryNameIndex;
    private static int serverConnectionPrimaryNameIndexMask;
    private static long serverConnectionPrimaryNameKey;
    private static int serverConnectionFallbackSlot;
    private static int serverConnectionFallbackNameIndex;
    private static int serverConnectionFallbackNameIndexMask;
    private static long serverConnectionFallbackNameKey;
    private static int serverConnectionMissingIndex;
    private static int serverConnectionMissingIndexMask;
    private static long serverConnectionMissingKey;

    private static int serverClassMissingIndex;
    private static int serverClassMissingIndexMask;
    private static long serverClassMissingKey;
    /**
     * Shape the server-connection resolver looks for. listenSignatureLength is
     * Integer.reverse(2^30) = 2, addressParamIndex is 0, and portParamIndex is 2^21 rotated right
     * by 21 (213 mod 32), i.e. 1. The constructor counts are 1, and each Match/Mismatch pair is 1
     * and 0, so the filter ternaries reduce to plain comparisons.
     */
    private static int listenSignatureLength;
    private static int addressParamIndex;
    private static int portParamIndex;
    private static int constructorIndex;
    private static int constructorParamCount;
    private static int constructorParamIndex;
    private static int constructorParamMatch;
    private static int constructorParamMismatch;
    private static int constructorCount;
    private static int constructorCountMatch;
    private static int constructorCountMismatch;

    private static int networkManagerNameCount;
    private static int networkManagerPrimarySlot;
    private static int networkManagerPrimaryNameIndex;
    private static long networkManagerPrimaryNameKey;
    private static long networkManagerPrimaryNameKeyMask;
    private static int networkManagerFallbackSlot;
    private static int networkManagerFallbackNameIndex;
    private static int networkManagerFallbackNameIndexMask;
    private static long networkManagerFallbackNameKey;
    private static int networkManagerMissingIndex;
    private static long networkManagerMissingKey;
    private static long networkManagerMissingKeyMask;

    /**
     * Field-order arguments for ReflectionUtil.findFieldOfType; all evaluate to 0.
     * getterParamCount is 1024 rotated right by 10, i.e. 1, and getterParamIndex is 0, which gives
     * the getter a single networkManagerClass parameter.
     */
    private static int playerConnectionFieldIndex;
    private static int playerConnectionFieldMissingIndex;
    private static long playerConnectionFieldMissingKey;
    private static int networkManagerFieldIndex;
    private static int networkManagerSuperFieldIndex;
    private static int networkManagerFieldMissingIndex;
    private static long networkManagerFieldMissingKey;
    private static long networkManagerFieldMissingKeyMask;
    private static int channelFieldIndex;
    private static int channelFieldMissingIndex;
    private static long channelFieldMissingKey;
    private static long channelFieldMissingKeyMask;
    private static int serverConnectionFieldIndex;
    private static int serverConnectionFieldMissingIndex;
    private static long serverConnectionFieldMissingKey;
    private static long serverConnectionFieldMissingKeyMask;
    private static int connectionListFieldIndex;
    private static int connectionListFieldMissingIndex;
    private static int connectionListFieldMissingIndexMask;
    private static long connectionListFieldMissingKey;
    private static int getterParamCount;
    private static int getterParamIndex;

    /**
     * Three text pieces that injectHandlers joins around the field index and the class name when
     * it runs out of List fields.
     */
    private static int listFieldMissingPrefixIndex;
    private static int listFieldMissingPrefixMask;
    private static long listFieldMissingPrefixKey;
    private static int listFieldMissingMiddleIndex;
    private static long listFieldMissingMiddleKey;
    private static long listFieldMissingMiddleKeyMask;
    private static int listFieldMissingSuffixIndex;
    private static long listFieldMissingSuffixKey;

    /**
     * Offsets and seeds for the text install() logs when injection fails, when the retry succeeds,
     * and when the retry fails.
     */
    private static int injectFailedIndex = Integer.reverse(0);
    private static int injectFailedIndexMask = -1 >>> 197 | -1 << ~197 + 1;
    private static long injectFailedKey;
    private static int injectRetriedIndex;
    private static long injectRetriedKey;
    private static long injectRetriedKeyMask;
    private static int injectRetryFailedIndex;
    private static long injectRetryFailedKey;
    private static long injectRetryFailedKeyMask;

    /**
     * Pipeline names: the handler onChannel inserts after, the name given to TrafficCountHandler,
     * and the prefix start() matches when stripping entries. channelLookupFailed starts the text
     * of getChannel's error.
     */
    private static int pipelineAnchorIndex;
    private static long pipelineAnchorKey;
    private static long pipelineAnchorKeyMask;
    private static int trafficHandlerNameIndex;
    private static long trafficHandlerNameKey;
    private static int handlerPrefixIndex;
    private static long handlerPrefixKey;
    private static int channelLookupFailedIndex;
    private static int channelLookupFailedIndexMask;
    private static long channelLookupFailedKey;

    /**
     * Owning plugin. install() reads config, settings, captcha, the connection handler and the
     * event manager from it.
     */
    final AntiBotPlugin host;
    /**
     * Captured once from Verification.isVerified() at construction and never reassigned.
     */
    final boolean verified;
    /**
     * Listening channels that received packetHandler in injectHandlers. removeHandlers walks this
     * list to take the handler off again.
     */
    private final List<Channel> injectedChannels = Lists.newArrayList();
    ProxyHandlerInjector proxyInjector;
    /**
     * Created in createHandlers together with packetHandler. Each call replaces them with new
     * instances bound to this injector.
     */
    ChannelInitializer<Channel> initializer;
    ChannelInitializer<Channel> loginInitializer;
    /**
     * The handler added to the head of each listening channel. It stays null until createHandlers
     * runs, and removeHandlers uses that to tell that nothing was injected.
     */
    private ChannelInboundHandlerAdapter packetHandler;
    /**
     * Set from channelListGetter when that method was found; otherwise it is left as it was.
     */
    private List<Object> channelFutures;
    /**
     * Volatile so a start() on one thread is seen by others. Once it is true, later start() calls
     * return at once.
     */
    protected volatile boolean disabled;

    static {
        // Values below are built with Integer.reverse and rotation. For example, 16384 >>> 238 |
        // 16384 << -238 shifts by 238 mod 32 = 14 each way, which rotates 2^14 right by 14 and
        // yields 1.
        injectFailedKey = Long.reverse(4267047293272285566L);
        asyncFlag = 0 >>> 202 | 0 << -202;
        enabledFlag = Integer.reverse(Integer.MIN_VALUE);
        loopGuard = 16384 >>> 238 | 16384 << -238;
        argCount = Integer.reverse(Integer.MIN_VALUE);
        argIndex = Integer.reverse(0);
        startIndex = Integer.reverse(0);
        listFieldMissingPrefixIndex = (2097152 >>> 53 | 2097152 << -53) & ~0;
        listFieldMissingPrefixMask = -1 >>> 55 | -1 << ~55 + 1;
        listFieldMissingPrefixKey = Long.reverse(4267047293272285566L);
        listFieldMissingMiddleIndex = (8388608 >>> 182 | 8388608 << ~182 + 1) & ~0;
        listFieldMissingMiddleKey = Long.reverse(-5821015872037625474L);
        listFieldMissingMiddleKeyMask = Long.reverse(-7782220156096217088L);
        listFieldMissingSuffixIndex = Integer.reverse(-1073741824);
        listFieldMissingSuffixKey = Long.reverse(4267047293272285566L);
        handlerArraySize = (524288 >>> 147 | 524288 << -147) & ~0;
        handlerIndex = 0 >>> 62 | 0 << -62;
        resetValue = Integer.reverse(0);
        channelLookupFailedIndex = (524288 >>> 209 | 524288 << ~209 + 1) & ~0;
        channelLookupFailedIndexMask = (-1 >>> 202 | -1 << ~202 + 1) & ~0;
        channelLookupFailedKey = Long.reverse(4267047293272285566L);
        pipelineAnchorIndex = 41943040 >>> 119 | 41943040 << -119;
        pipelineAnchorKey = Long.reverse(-5821015872037625474L);
        pipelineAnchorKeyMask = Long.reverse(-7782220156096217088L);
        trafficHandlerNameIndex = Integer.reverse(1610612736);
        trafficHandlerNameKey = Long.reverse(4267047293272285566L);
        handlerPrefixIndex = Integer.reverse(-536870912);
        handlerPrefixKey = Long.reverse(4267047293272285566L);
        injectRetriedIndex = Integer.reverse(268435456);
        injectRetriedKey = Long.reverse(-5821015872037625474L);
        injectRetriedKeyMask = Long.reverse(-7782220156096217088L);
        injectRetryFailedIndex = Integer.reverse(-1879048192);
        injectRetryFailedKey = Long.reverse(-5821015872037625474L);
        injectRetryFailedKeyMask = Long.reverse(-7782220156096217088L);
        serverClassMissingIndex = Integer.reverse(1342177280);
        serverClassMissingIndexMask = Integer.reverse(-1);
        serverClassMissingKey = Long.reverse(4267047293272285566L);
        listenSignatureLength = Integer.reverse(1073741824);
        addressParamIndex = Integer.reverse(0);
        portParamIndex = 2097152 >>> 213 | 2097152 << -213;
        constructorIndex = Integer.reverse(0);
        constructorParamCount = Integer.reverse(Integer.MIN_VALUE);
        constructorParamIndex = Integer.reverse(0);
        constructorParamMatch = Integer.reverse(Integer.MIN_VALUE);
        constructorParamMismatch = Integer.reverse(0);
        constructorCount = Integer.reverse(Integer.MIN_VALUE);
        constructorCountMatch = 262144 >>> 146 | 262144 << -146;
        constructorCountMismatch = Integer.reverse(0);
        stringCacheSize = Integer.reverse(939524096);
        encryptedSize = Integer.reverse(939524096);
        dataClassMissingIndex = 1408 >>> 7 | 1408 << ~7 + 1;
        dataClassMissingKey = Long.reverse(-5821015872037625474L);
        dataClassMissingKeyMask = Long.reverse(-7782220156096217088L);
        nestedClassMissingIndex = Integer.reverse(805306368);
        nestedClassMissingIndexMask = Integer.reverse(-1);
        nestedClassMissingKey = Long.reverse(4267047293272285566L);
        craftClassMissingIndex = 13631488 >>> 180 | 13631488 << -180;
        craftClassMissingKey = Long.reverse(-5821015872037625474L);
        craftClassMissingKeyMask = Long.reverse(-7782220156096217088L);
        playerConnectionNameCount = (1 >>> 127 | 1 << -127) & ~0;
        playerConnectionPrimarySlot = Integer.reverse(0);
        playerConnectionPrimaryNameIndex = Integer.reverse(1879048192);
        playerConnectionPrimaryNameKey = Long.reverse(4267047293272285566L);
        playerConnectionFallbackSlot = (33554432 >>> 249 | 33554432 << ~249 + 1) & ~0;
        playerConnectionFallbackNameIndex = (61440 >>> 12 | 61440 << -12) & ~0;
        playerConnectionFallbackNameKey = Long.reverse(4267047293272285566L);
        playerConnectionMissingIndex = 536870912 >>> 249 | 536870912 << -249;
        playerConnectionMissingKey = Long.reverse(-5821015872037625474L);
        playerConnectionMissingKeyMask = Long.reverse(-7782220156096217088L);
        serverConnectionNameCount = (64 >>> 165 | 64 << ~165 + 1) & ~0;
        serverConnectionPrimarySlot = 0 >>> 235 | 0 << ~235 + 1;
        serverConnectionPrimaryNameIndex = Integer.reverse(-2013265920);
        serverConnectionPrimaryNameIndexMask = Integer.reverse(-1);
        serverConnectionPrimaryNameKey = Long.reverse(4267047293272285566L);
        serverConnectionFallbackSlot = Integer.reverse(Integer.MIN_VALUE);
        serverConnectionFallbackNameIndex = -2147483644 >>> 94 | -2147483644 << -94;
        serverConnectionFallbackNameIndexMask = Integer.reverse(-1);
        serverConnectionFallbackNameKey = Long.reverse(4267047293272285566L);
        serverConnectionMissingIndex = (155648 >>> 77 | 155648 << -77) & ~0;
        serverConnectionMissingIndexMask = Integer.reverse(-1);
        serverConnectionMissingKey = Long.reverse(4267047293272285566L);
        networkManagerNameCount = (2048 >>> 202 | 2048 << ~202 + 1) & ~0;
        networkManagerPrimarySlot = 0 >>> 254 | 0 << ~254 + 1;
        networkManagerPrimaryNameIndex = Integer.reverse(671088640);
        networkManagerPrimaryNameKey = Long.reverse(-5821015872037625474L);
        networkManagerPrimaryNameKeyMask = Long.reverse(-7782220156096217088L);
        networkManagerFallbackSlot = (33554432 >>> 185 | 33554432 << -185) & ~0;
        networkManagerFallbackNameIndex = 176160768 >>> 55 | 176160768 << -55;
        networkManagerFallbackNameIndexMask = (-1 >>> 106 | -1 << -106) & ~0;
        networkManagerFallbackNameKey = Long.reverse(4267047293272285566L);
        networkManagerMissingIndex = Integer.reverse(1744830464);
        networkManagerMissingKey = Long.reverse(-5821015872037625474L);
        networkManagerMissingKeyMask = Long.reverse(-7782220156096217088L);
        playerConnectionFieldIndex = Integer.reverse(0);
        playerConnectionFieldMissingIndex = Integer.reverse(-402653184);
        playerConnectionFieldMissingKey = Long.reverse(4267047293272285566L);
        networkManagerFieldIndex = 0 >>> 222 | 0 << ~222 + 1;
        networkManagerSuperFieldIndex = Integer.reverse(0);
        networkManagerFieldMissingIndex = Integer.reverse(402653184);
        networkManagerFieldMissingKey = Long.reverse(-5821015872037625474L);
        networkManagerFieldMissingKeyMask = Long.reverse(-7782220156096217088L);
        channelFieldIndex = (0 >>> 211 | 0 << -211) & ~0;
        channelFieldMissingIndex = (209715200 >>> 87 | 209715200 << -87) & ~0;
        channelFieldMissingKey = Long.reverse(-5821015872037625474L);
        channelFieldMissingKeyMask = Long.reverse(-7782220156096217088L);
        serverConnectionFieldIndex = Integer.reverse(0);
        serverConnectionFieldMissingIndex = 3407872 >>> 49 | 3407872 << -49;
        serverConnectionFieldMissingKey = Long.reverse(-5821015872037625474L);
        serverConnectionFieldMissingKeyMask = Long.reverse(-7782220156096217088L);
        connectionListFieldIndex = Integer.reverse(0);
        connectionListFieldMissingIndex = (216 >>> 195 | 216 << -195) & ~0;
        connectionListFieldMissingIndexMask = -1 >>> 20 | -1 << ~20 + 1;
        connectionListFieldMissingKey = Long.reverse(4267047293272285566L);
        getterParamCount = 1024 >>> 170 | 1024 << -170;
        getterParamIndex = Integer.reverse(0);
        // Both arrays must exist before loadEncryptedStrings writes into encryptedStrings and
        // before any decryptSite call below reaches a(), which indexes them.
        decryptedStrings = new String[stringCacheSize];
        encryptedStrings = new String[encryptedSize];
        // Fills the ciphertext table. Every decryptSite call later in this block depends on it
        // having run.
        loadEncryptedStrings();

        // A RuntimeException thrown anywhere in this block fails class initialization. The first
        // use of ChannelInjector2 then raises ExceptionInInitializerError, and later uses raise
        // NoClassDefFoundError.
        if (PlayerReflectionBridge.dataClass == null) {
            throw new RuntimeException(decryptSite0(dataClassMissingIndex, dataClassMissingKey ^ dataClassMissingKeyMask));
        }
        if (PlayerReflectionBridge.nestedClass == null) {
            throw new RuntimeException(decryptSite1(nestedClassMissingIndex & nestedClassMissingIndexMask, nestedClassMissingKey));
        }
        if (PlayerReflectionBridge.craftClass == null) {
            throw new RuntimeException(decryptSite2(craftClassMissingIndex, craftClassMissingKey ^ craftClassMissingKeyMask));
        }

        // Two candidates, primary in slot 0 and fallback in slot 1; findFirstClass receives both.
        String[] playerConnectionClassNames = new String[playerConnectionNameCount];
        playerConnectionClassNames[playerConnectionPrimarySlot] = decryptSite3(playerConnectionPrimaryNameIndex, playerConnectionPrimaryNameKey);
        playerConnectionClassNames[playerConnectionFallbackSlot] = decryptSite4(playerConnectionFallbackNameIndex, playerConnectionFallbackNameKey);
        playerConnectionClass = PlayerReflectionBridge.findFirstClass(playerConnectionClassNames);
        if (playerConnectionClass == null) {
            throw new RuntimeException(decryptSite5(playerConnectionMissingIndex, playerConnectionMissingKey ^ playerConnectionMissingKeyMask));
        }

        // Same two-candidate pattern. Here the offsets are ANDed with Integer.reverse(-1), which
        // is -1 (all ones), so they reach the call unchanged.
        String[] serverConnectionClassNames = new String[serverConnectionNameCount];
        serverConnectionClassNames[serverConnectionPrimarySlot] = decryptSite6(serverConnectionPrimaryNameIndex & serverConnectionPrimaryNameIndexMask, serverConnectionPrimaryNameKey);
        serverConnectionClassNames[serverConnectionFallbackSlot] = decryptSite7(serverConnectionFallbackNameIndex & serverConnectionFallbackNameIndexMask, serverConnectionFallbackNameKey);
        serverConnectionClass = PlayerReflectionBridge.findFirstClass(serverConnectionClassNames);
        if (serverConnectionClass == null) {
            throw new RuntimeException(decryptSite8(serverConnectionMissingIndex & serverConnectionMissingIndexMask, serverConnectionMissingKey));
        }

        // Fallback: a public return type of the server class with a single (server) constructor and a (InetAddress, int) method
        Callable<Class<?>> serverConnectionClassResolver = () -> {
            // Checked only when the lambda runs, so a missing serverClass throws only if
            // resolveClass actually calls the resolver.
            if (PlayerReflectionBridge.serverClass == null) {
                throw new RuntimeException(decryptSite9(serverClassMissingIndex & serverClassMissingIndexMask, serverClassMissingKey));
            }

            // Candidates are the return types of the server class's public declared methods, in
            // getDeclaredMethods order, which Java does not specify. findFirst keeps the first
            // type that passes all three filters, or null if none does.
            return Arrays.stream(PlayerReflectionBridge.serverClass.getDeclaredMethods())
                    .filter(m -> Modifier.isPublic(m.getModifiers()))
                    .map(Method::getReturnType)
                    .filter(c -> {
                        // With constructorCount 1 and match/mismatch 1 and 0, this keeps only
                        // types that have exactly one public constructor.
                        Constructor<?>[] constructors = c.getConstructors();
                        return constructors.length == constructorCount ? (constructorCountMatch & 1) != 0 : (constructorCountMismatch & 1) != 0;
                    })
                    .filter(c -> {
                        Constructor<?>[] constructors = c.getConstructors();
                        // Index 0 is in range because the previous filter already required exactly
                        // one public constructor.
                        Parameter[] parameters = constructors[constructorIndex].getParameters();
                        // Keeps the type only if that constructor takes exactly one parameter
                        // whose type is the server class itself.
                        return parameters.length == constructorParamCount && parameters[constructorParamIndex].getType().equals(PlayerReflectionBridge.serverClass)
                                ? (constructorParamMatch & 1) != 0 : (constructorParamMismatch & 1) != 0;
                    })
                    .filter(c -> {
                        Method[] methods = c.getDeclaredMethods();
                        return Arrays.stream(methods).anyMatch(m -> {
                            Class<?>[] parameterTypes = m.getParameterTypes();
                            // Builds a fresh two-slot signature for each method and compares it
                            // with Arrays.equals, which checks length and order. So (InetAddress,
                            // int) matches, while (int, InetAddress) or (InetAddress, int,
                            // boolean) do not.
                            Class<?>[] listenSignature = new Class[listenSignatureLength];
                            listenSignature[addressParamIndex] = InetAddress.class;
                            listenSignature[portParamIndex] = int.class;
                            return Arrays.equals(parameterTypes, listenSignature);
                        });
                    })
                    .findFirst()
                    .orElse(null);
        };

        // Resolution goes through resolveClass, which receives both the structural resolver above
        // and the decrypted candidate names.
        String[] networkManagerClassNames = new String[networkManagerNameCount];
        networkManagerClassNames[networkManagerPrimarySlot] = decryptSite10(networkManagerPrimaryNameIndex, networkManagerPrimaryNameKey ^ networkManagerPrimaryNameKeyMask);
        networkManagerClassNames[networkManagerFallbackSlot] = decryptSite11(networkManagerFallbackNameIndex & networkManagerFallbackNameIndexMask, networkManagerFallbackNameKey);
        networkManagerClass = PlayerReflectionBridge.resolveClass(serverConnectionClassResolver, networkManagerClassNames);
        if (networkManagerClass == null) {
            throw new RuntimeException(decryptSite12(networkManagerMissingIndex, networkManagerMissingKey ^ networkManagerMissingKeyMask));
        }

        // First field of dataClass whose type is nestedClass (order index 0). getChannel reads
        // this first.
        playerConnectionField = ReflectionUtil.findFieldOfType(PlayerReflectionBridge.dataClass, PlayerReflectionBridge.nestedClass, playerConnectionFieldIndex);
        if (playerConnectionField == null) {
            throw new RuntimeException(decryptSite13(playerConnectionFieldMissingIndex, playerConnectionFieldMissingKey));
        }

        // The field may be declared on nestedClass or on its direct superclass. Only one level up
        // is tried before failing.
        Field managerField = ReflectionUtil.findFieldOfType(PlayerReflectionBridge.nestedClass, playerConnectionClass, networkManagerFieldIndex);
        if (managerField == null) {
            managerField = ReflectionUtil.findFieldOfType(PlayerReflectionBridge.nestedClass.getSuperclass(), playerConnectionClass, networkManagerSuperFieldIndex);
            if (managerField == null) {
                throw new RuntimeException(decryptSite14(networkManagerFieldMissingIndex, networkManagerFieldMissingKey ^ networkManagerFieldMissingKeyMask));
            }
        }
        networkManagerField = managerField;

        // The Channel field on playerConnectionClass; it is the last hop in getChannel.
        channelField = ReflectionUtil.findFieldOfType(playerConnectionClass, Channel.class, channelFieldIndex);
        if (channelField == null) {
            throw new RuntimeException(decryptSite15(channelFieldMissingIndex, channelFieldMissingKey ^ channelFieldMissingKeyMask));
        }

        // Field on craftClass holding the serverConnectionClass value that injectHandlers reads
        // from Bukkit.getServer().
        serverConnectionField = ReflectionUtil.findFieldOfType(PlayerReflectionBridge.craftClass, serverConnectionClass, serverConnectionFieldIndex);
        if (serverConnectionField == null) {
            throw new RuntimeException(decryptSite16(serverConnectionFieldMissingIndex, serverConnectionFieldMissingKey ^ serverConnectionFieldMissingKeyMask));
        }

        // Field on serverConnectionClass holding a networkManagerClass value. injectHandlers scans
        // that object's List fields.
        connectionListField = ReflectionUtil.findFieldOfType(serverConnectionClass, networkManagerClass, connectionListFieldIndex);
        if (connectionListField == null) {
            throw new RuntimeException(decryptSite17(connectionListFieldMissingIndex & connectionListFieldMissingIndexMask, connectionListFieldMissingKey));
        }

        // A one-element parameter list. Unlike the fields, a missing getter does not fail
        // initialization: injectHandlers skips the call when it is null.
        Class<?>[] getterParams = new Class[getterParamCount];
        getterParams[getterParamIndex] = networkManagerClass;
        channelListGetter = ReflectionUtil.findMethodByReturnType(networkManagerClass, null, List.class, getterParams);
    }

    /**
     * Records only the host and the verification result. All reflective setup already happened in
     * the static initializer.
     */
    public ChannelInjector2(AntiBotPlugin host) {
        this.verified = Verification.isVerified();
        this.host = host;
    }

    // Looked up by name from the call site bootstrap
    private static String a(int offset, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // a() decrypts slot offset of encryptedStrings once and caches the plaintext in
        // decryptedStrings. Later calls with the same offset return the cache and never use seed.
        // Here the call-site seed is mixed with two fixed constants to form the key material.
        long actualSeed = seed ^ 0x29L ^ 0x48789a6a50fe3c76L;
        if (decryptedStrings[offset] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(TextSafe.unmask("", (byte) 32, 67));
            }

            // Splits actualSeed into 8 big-endian bytes. Byte i is taken by shifting left i*8 and
            // keeping the top 8 bits, so 0x0102030405060708 gives 01, 02 and so on up to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (actualSeed >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (actualSeed << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes. Failures from the
            // cipher propagate as the checked exceptions a() declares.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64 text. It is decoded to bytes, decrypted, and read back as
            // UTF-8 before being cached.
            decryptedStrings[offset] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[offset])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[offset];
    }

    /**
     * Fills encryptedStrings from the Text* helpers. Any Throwable, checked or not, is rethrown
     * unwrapped through sneakyThrow; inside the static initializer that ends class initialization.
     */
    private static void loadEncryptedStrings() {
        try {
            cipherSeed = 9117135934471138549L;
            long seed = cipherSeed ^ 0x48789a6a50fe3c76L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Derives an 8-byte key from cipherSeed the same way a() does from its seed, then
            // initializes a decrypting cipher with a zero IV.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With parts set to 1 the loop makes one pass, part 0, which writes slots 0 to 27:
            // exactly the 28 slots the array holds.
            int parts = 1;
            for (int part = 0; part < parts; part++) {
                switch (part) {
                    case 0:
                        encryptedStrings[0] = TextVault.unpack("", (byte) 56, 65);
                        encryptedStrings[1] = TextStore.unpack("", (byte) 56, 65);
                        encryptedStrings[2] = TextArchive.expand("", (byte) 56, 69);
                        encryptedStrings[3] = TextVault.expand("", (byte) 56, 69);
                        encryptedStrings[4] = TextLedger.expand("", (byte) 56, 69);
                        encryptedStrings[5] = TextBundle.decode("", (byte) 56, 68);
                        encryptedStrings[6] = TextCatalog.unpack("", (byte) 56, 65);
                        encryptedStrings[7] = TextRegistry.expand("", (byte) 56, 69);
                        encryptedStrings[8] = TextDepot.unpack("", (byte) 56, 65);
                        encryptedStrings[9] = TextVault.decode("", (byte) 56, 68);
                        encryptedStrings[10] = TextReservoir.unwrap("", (byte) 56, 66);
                        encryptedStrings[11] = TextLibrary.decode("", (byte) 56, 68);
                        encryptedStrings[12] = TextIndex.decode("", (byte) 56, 68);
                        encryptedStrings[13] = TextRepository.unwrap("", (byte) 56, 66);
                        encryptedStrings[14] = TextCache.restore("", (byte) 56, 70);
                        encryptedStrings[15] = TextPool.decode("", (byte) 56, 68);
                        encryptedStrings[16] = TextCache.expand("", (byte) 56, 69);
                        encryptedStrings[17] = TextTable.unpack("", (byte) 56, 65);
                        encryptedStrings[18] = TextIndex.restore("", (byte) 56, 70);
                        encryptedStrings[19] = TextShelf.restore("", (byte) 56, 70);
                        encryptedStrings[20] = TextLibrary.restore("", (byte) 56, 70);
                        encryptedStrings[21] = TextSafe.restore("", (byte) 56, 70);
                        encryptedStrings[22] = TextReservoir.expand("", (byte) 56, 69);
                        encryptedStrings[23] = TextDepot.expand("", (byte) 56, 69);
                        encryptedStrings[24] = TextCatalog.unpack("", (byte) 56, 65);
                        encryptedStrings[25] = TextReservoir.unwrap("", (byte) 56, 66);
                        encryptedStrings[26] = TextBundle.unmask("", (byte) 56, 67);
                        encryptedStrings[27] = TextChest.unpack("", (byte) 56, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = TextCrate.unwrap("", (byte) 56, 66);
                        encryptedStrings[1] = TextArchive.unmask("", (byte) 56, 67);
                        encryptedStrings[2] = TextTable.decode("", (byte) 56, 68);
                        encryptedStrings[3] = TextCabinet.expand("", (byte) 56, 69);
                        encryptedStrings[4] = TextLibrary.unwrap("", (byte) 56, 66);
                        encryptedStrings[5] = TextPool.expand("", (byte) 56, 69);
                        encryptedStrings[6] = TextCache.restore("", (byte) 56, 70);
                        encryptedStrings[7] = TextCrate.unwrap("", (byte) 56, 66);
                        encryptedStrings[8] = TextLocker.unpack("", (byte) 56, 65);
                        encryptedStrings[9] = TextSilo.restore("", (byte) 56, 70);
                        encryptedStrings[10] = TextSafe.expand("", (byte) 56, 69);
                        encryptedStrings[11] = TextSafe.restore("", (byte) 56, 70);
                        encryptedStrings[12] = TextRepository.unwrap("", (byte) 56, 66);
                        encryptedStrings[13] = TextStash.unpack("", (byte) 56, 65);
                        encryptedStrings[14] = TextStash.expand("", (byte) 56, 69);
                        encryptedStrings[15] = TextLedger.expand("", (byte) 56, 69);
                        encryptedStrings[16] = TextHoard.restore("", (byte) 56, 70);
                        encryptedStrings[17] = TextCatalog.expand("", (byte) 56, 69);
                        encryptedStrings[18] = TextRegistry.restore("", (byte) 56, 70);
                        encryptedStrings[19] = TextCellar.restore("", (byte) 56, 70);
                        encryptedStrings[20] = TextCatalog.unwrap("", (byte) 56, 66);
                        encryptedStrings[21] = TextShelf.unpack("", (byte) 56, 65);
                        encryptedStrings[22] = TextDepot.decode("", (byte) 56, 68);
                        encryptedStrings[23] = TextBin.unpack("", (byte) 56, 65);
                        encryptedStrings[24] = TextStore.decode("", (byte) 56, 68);
                        encryptedStrings[25] = TextArchive.expand("", (byte) 56, 69);
                        encryptedStrings[26] = TextLocker.restore("", (byte) 56, 70);
                        encryptedStrings[27] = TextCache.restore("", (byte) 56, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = TextCellar.decode("", (byte) 56, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = TextRepository.decode("", (byte) 56, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    @Override
    public void install() {
        // Built from five host accessors before anything is injected.
        this.proxyInjector = new ProxyHandlerInjector(this.host.getConfig2(), this.host.getCommandManagerImpl(), this.host.getSettings(), this.host.getSettings2(), this.host.getCaptcha());
        ConnectionListener2 connectionListener = this.host.getHandler();
        // The listener is registered before injection, so registration happens even when the
        // injection below fails and is retried.
        this.host.registerEvents(new PlayerJoinListener(this, connectionListener), new EventType[eventTypeCount]);

        // Any Exception triggers the logged retry. That includes the RuntimeException
        // injectHandlers throws when no List field is left.
        try {
            injectHandlers();
        } catch (Exception e) {
            Logger2.info(decryptSite21(injectFailedIndex & injectFailedIndexMask, injectFailedKey));
            // asyncFlag is 0, so runIf receives false. The task calls injectHandlers again, which
            // rebuilds all handlers through createHandlers. Only ReflectiveOperationException is
            // caught inside, so a RuntimeException from the second attempt leaves the task.
            this.host.getEventManager().runIf(asyncFlag != 0, () -> {
                try {
                    injectHandlers();
                    Logger2.info(decryptSite22(injectRetriedIndex, injectRetriedKey ^ injectRetriedKeyMask));
                } catch (ReflectiveOperationException exception) {
                    Logger2.warning(decryptSite23(injectRetryFailedIndex, injectRetryFailedKey ^ injectRetryFailedKeyMask));
                }
            });
        }
    }

    @Override
    public void onChannel(Channel channel, SessionGuard guard) {
        // Inserts a new TrafficCountHandler for the given guard right after a named handler.
        // Netty's addAfter throws NoSuchElementException when the anchor name is absent and
        // IllegalArgumentException when the new name is already taken, so a second call on the
        // same channel throws.
        channel.pipeline().addAfter(decryptSite24(pipelineAnchorIndex, pipelineAnchorKey ^ pipelineAnchorKeyMask), decryptSite25(trafficHandlerNameIndex, trafficHandlerNameKey), new TrafficCountHandler(guard));
    }

    @Override
    public void start() {
        // Teardown runs once. The first call sets disabled, strips handlers and removes
        // packetHandler; later calls see disabled and return.
        if (this.disabled) {
            return;
        }

        // enabledFlag is 1, so this sets disabled to true before the teardown starts.
        this.disabled = enabledFlag != 0;
        // Strip this plugin's handlers from every online player's pipeline
        for (Player player : ServerCompat.getOnlinePlayers2()) {
            // getChannel wraps reflective failures in a RuntimeException, which stops this loop
            // for the remaining players.
            Channel channel = getChannel(player);
            // Removal is queued on the channel's own event loop, so it runs in order with that
            // channel's other pipeline work.
            channel.eventLoop().execute(() -> {
                ChannelPipeline pipeline = channel.pipeline();
                // toMap() returns a copy of the name-to-handler map, so removing entries while
                // streaming its keys does not disturb the iteration.
                pipeline.toMap().keySet().stream().filter(key -> key.startsWith(decryptSite26(handlerPrefixIndex, handlerPrefixKey))).forEach(pipeline::remove);
            });
        }
        // Then takes packetHandler off the listening channels recorded by injectHandlers.
        removeHandlers();
    }

    /**
     * Reads the connection object through two reflected fields and calls channelListGetter when
     * present. It then creates fresh handlers and scans that object's List fields in order until
     * one starts with ChannelFutures. packetHandler goes to the head of each such channel's
     * pipeline.
     */
    private void injectHandlers() throws ReflectiveOperationException {
        // serverConnectionField is read from the Bukkit server, and connectionListField from that
        // result. The local names follow this order, not the field names.
        Object server = serverConnectionField.get(Bukkit.getServer());
        Object serverConnection = connectionListField.get(server);
        // loopGuard is 1, so the scan below starts. It ends only when index is set to resetValue,
        // which is 0.
        int index = loopGuard;

        if (channelListGetter != null) {
            // argCount is 1 and argIndex 0: the single argument is the object read above, and the
            // receiver is null.
            Object[] getterArgs = new Object[argCount];
            getterArgs[argIndex] = serverConnection;
            channelFutures = (List<Object>) channelListGetter.invoke(null, getterArgs);
        }
        // Must come before the scan, because the loop adds packetHandler, which createHandlers
        // assigns.
        createHandlers();

        int fieldIndex = startIndex;
        // Walk the List fields until one holding ChannelFutures is found
        while (index != 0) {
            // fieldIndex counts up from 0, so each pass asks for the next List-typed field of the
            // runtime class. When none is left, the thrown message contains the index and the
            // class name.
            Field listField = ReflectionUtil.findFieldOfType(serverConnection.getClass(), List.class, fieldIndex);
            if (listField == null) {
                throw new RuntimeException(decryptSite18(listFieldMissingPrefixIndex & listFieldMissingPrefixMask, listFieldMissingPrefixKey) + fieldIndex + decryptSite19(listFieldMissingMiddleIndex, listFieldMissingMiddleKey ^ listFieldMissingMiddleKeyMask) + serverConnection.getClass().getCanonicalName() + decryptSite20(listFieldMissingSuffixIndex, listFieldMissingSuffixKey));
            }

            List<Object> connectionList = (List<Object>) listField.get(serverConnection);
            // Stops at the first entry that is not a ChannelFuture. An empty list, or one starting
            // with another type, leaves index nonzero and the scan moves to the next field. For
            // example, a first field holding [future, future] injects into both channels and ends
            // the scan.
            for (Object entry : connectionList) {
                if (!(entry instanceof ChannelFuture)) {
                    break;
                }

                ChannelFuture channelFuture = (ChannelFuture) entry;
                Channel channel = channelFuture.channel();
                // Recorded before the handler is added, so removeHandlers later visits this
                // channel.
                injectedChannels.add(channel);
                ChannelPipeline pipeline = channel.pipeline();
                // A one-slot array (handlerArraySize 1, handlerIndex 0), so addFirst puts
                // packetHandler ahead of every existing handler. When a list holds several
                // futures, the same instance goes into each pipeline; Netty allows that only for
                // handlers marked @Sharable.
                ChannelHandler[] handlers = new ChannelHandler[handlerArraySize];
                handlers[handlerIndex] = packetHandler;
                pipeline.addFirst(handlers);

                // Set to 0 once any channel is injected, ending the while loop after this list is
                // done.
                index = resetValue;
            }
            fieldIndex++;
        }
    }

    /**
     * Replaces all three handler objects with new ones bound to this injector. A retry from
     * install() therefore adds a different packetHandler than any earlier call did.
     */
    private void createHandlers() {
        this.loginInitializer = new AntiBotChannelInitializer(this);
        this.initializer = new PipelineInitializer(this);
        this.packetHandler = new ConnectionGuardHandler2(this);
    }

    /**
     * Returns at once when createHandlers never ran. Otherwise it queues removal of the current
     * packetHandler from each recorded channel on that channel's event loop.
     */
    private void removeHandlers() {
        if (packetHandler == null) {
            return;
        }
        for (Channel channel : injectedChannels) {
            ChannelPipeline pipeline = channel.pipeline();
            channel.eventLoop().execute(() -> {
                try {
                    // Removal matches by instance, so only the handler from the latest
                    // createHandlers call is looked for.
                    pipeline.remove(packetHandler);
                } catch (NoSuchElementException e) {
                    // handler was already removed
                }
            });
        }
    }

    /**
     * Follows three reflected fields from the player's server-side object to its Netty Channel.
     * Only reflective failures are wrapped, with the player appended to the message.
     */
    public Channel getChannel(Player player) {
        try {
            Object entityPlayer = PlayerReflectionBridge.getNmsPlayer(player);
            Object playerConnection = playerConnectionField.get(entityPlayer);
            Object networkManager = networkManagerField.get(playerConnection);
            return (Channel) channelField.get(networkManager);
        } catch (ReflectiveOperationException exception) {
            throw new RuntimeException(decryptSite27(channelLookupFailedIndex & channelLookupFailedIndexMask, channelLookupFailedKey) + player, exception);
        }
    }

    /**
     * Has the (Lookup, String, MethodType) shape that bootstrapType describes. It finds a static
     * method of this class, adapts it to the requested type with asType, and wraps it in a
     * MutableCallSite. Any failure becomes a RuntimeException carrying the site name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ChannelInjector2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextWarehouse.restore("", (byte) 106, 70),
                    ChannelInjector2.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(TextTable.restore("", (byte) 106, 70) + name
                    + TextIndex.expand("", (byte) 106, 69) + type.toString(), exception);
        }
    }

    /**
     * The cast to T is erased, so the throwable is rethrown unchanged and checked exceptions
     * escape without a throws clause. The RuntimeException return type only lets callers write
     * throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Supplies the text for the dataClass check. Each decryptSite method owns one LinkageCache
     * cell: site0 uses cell 0, cell 1 holds the bootstrap handle, and siteN uses cell N+1 for N
     * from 1 to 27. That fills all 29 cells, so another site would need a larger array.
     */
    private static String decryptSite0(int offset, long seed) {
        LinkageCache cache = LinkageCache.cells.get(0);
        // The first call links the site. A LinkageError is stored in place of the site, so every
        // later call rethrows it instead of linking again.
        if (cache == null) {
            try {
                cache = LinkageCache.keep(0, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = LinkageCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly (int, long)String. LinkageCache.site has already checked
            // that the target has siteType, and the String cast with int and long arguments
            // matches it.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable error) {
            // Errors and checked throwables from the target pass through unchanged by way of pass.
            throw LinkageCache.pass(error);
        }
    }

    /**
     * Resolves, once, a static method of this class with bootstrapType's shape and caches it in
     * cell 1. A ReflectiveOperationException is first turned into a LinkageError by failure and
     * then cached, so later calls throw it too.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCache cache = LinkageCache.cells.get(1);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(1,
                        MethodHandles.lookup().findStatic(ChannelInjector2.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                cache = LinkageCache.keep(1, null, LinkageCache.failure(error));
            } catch (LinkageError error) {
                cache = LinkageCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cache.get();
    }

    /**
     * Matches bootstrap's signature: (MethodHandles.Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type every decryptSite call uses: (int offset, long seed) returning String, the same
     * shape as a().
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2; supplies the text for the nestedClass check.
     */
    private static String decryptSite1(int offset, long seed) {
        LinkageCache cache = LinkageCache.cells.get(2);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(2, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = LinkageCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable error) {
            throw LinkageCache.pass(error);
        }
    }

    /**
     * Cell 3; supplies the text for the craftClass check.
     */
    private static String decryptSite2(int offset, long seed) {
        LinkageCache cache = LinkageCache.cells.get(3);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(3, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = LinkageCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable error) {
            throw LinkageCache.pass(error);
        }
    }

    /**
     * Cell 4; supplies the primary candidate name for playerConnectionClass.
     */
    private static String decryptSite3(int offset, long seed) {
        LinkageCache cache = LinkageCache.cells.get(4);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(4, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = LinkageCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable error) {
            throw LinkageCache.pass(error);
        }
    }

    /**
     * Cell 5; supplies the fallback candidate name for playerConnectionClass.
     */
    private static String decryptSite4(int offset, long seed) {
        LinkageCache cache = LinkageCache.cells.get(5);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(5, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = LinkageCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable error) {
            throw LinkageCache.pass(error);
        }
    }

    /**
     * Cell 6; supplies the text thrown when neither playerConnectionClass candidate resolves.
     */
    private static String decryptSite5(int offset, long seed) {
        LinkageCache cache = LinkageCache.cells.get(6);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(6, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = LinkageCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable error) {
            throw LinkageCache.pass(error);
        }
    }

    /**
     * Cell 7; supplies the primary candidate name for serverConnectionClass.
     */
    private static String decryptSite6(int offset, long seed) {
        LinkageCache cache = LinkageCache.cells.get(7);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(7, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = LinkageCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable error) {
            throw LinkageCache.pass(error);
        }
    }

    /**
     * Cell 8; supplies the fallback candidate name for serverConnectionClass.
     */
    private static String decryptSite7(int offset, long seed) {
        LinkageCache cache = LinkageCache.cells.get(8);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(8, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = LinkageCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable error) {
            throw LinkageCache.pass(error);
        }
    }

    /**
     * Cell 9; supplies the text thrown when serverConnectionClass does not resolve.
     */
    private static String decryptSite8(int offset, long seed) {
        LinkageCache cache = LinkageCache.cells.get(9);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(9, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = LinkageCache.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable error) {
            throw LinkageCache.pass(error);
        }
    }

    /**
     * Cell 10; used only inside the resolver lambda when serverClass is null.
     */
    private static String decryptSite9(int offset, long seed) {
        LinkageCache cache = LinkageCache.cells.get(10);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(10, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = LinkageCache.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable error) {
            throw LinkageCache.pass(error);
        }
    }

    /**
     * Cell 11; supplies the primary candidate name for networkManagerClass.
     */
    private static String decryptSite10(int offset, long seed) {
        LinkageCache cache = LinkageCache.cells.get(11);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(11, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = LinkageCache.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable error) {
            throw LinkageCache.pass(error);
        }
    }

    /**
     * Cell 12; supplies the fallback candidate name for networkManagerClass.
     */
    private static String decryptSite11(int offset, long seed) {
        LinkageCache cache = LinkageCache.cells.get(12);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(12, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = LinkageCache.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable error) {
            throw LinkageCache.pass(error);
        }
    }

    /**
     * Cell 13; supplies the text thrown when networkManagerClass does not resolve.
     */
    private static String decryptSite12(int offset, long seed) {
        LinkageCache cache = LinkageCache.cells.get(13);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(13, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = LinkageCache.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable error) {
            throw LinkageCache.pass(error);
        }
    }

    /**
     * Cell 14; supplies the text thrown when the dataClass field is missing.
     */
    private static String decryptSite13(int offset, long seed) {
        LinkageCache cache = LinkageCache.cells.get(14);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(14, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = LinkageCache.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable error) {
            throw LinkageCache.pass(error);
        }
    }

    /**
     * Cell 15; supplies the text thrown when neither nestedClass nor its superclass has the field.
     */
    private static String decryptSite14(int offset, long seed) {
        LinkageCache cache = LinkageCache.cells.get(15);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(15, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = LinkageCache.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable error) {
            throw LinkageCache.pass(error);
        }
    }

    /**
     * Cell 16; supplies the text thrown when the Channel field is missing.
     */
    private static String decryptSite15(int offset, long seed) {
        LinkageCache cache = LinkageCache.cells.get(16);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(16, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = LinkageCache.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable error) {
            throw LinkageCache.pass(error);
        }
    }

    /**
     * Cell 17; supplies the text thrown when the craftClass field is missing.
     */
    private static String decryptSite16(int offset, long seed) {
        LinkageCache cache = LinkageCache.cells.get(17);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(17, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = LinkageCache.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable error) {
            throw LinkageCache.pass(error);
        }
    }

    /**
     * Cell 18; supplies the text thrown when the serverConnectionClass field is missing.
     */
    private static String decryptSite17(int offset, long seed) {
        LinkageCache cache = LinkageCache.cells.get(18);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(18, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = LinkageCache.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable error) {
            throw LinkageCache.pass(error);
        }
    }

    /**
     * Cell 19; the text placed before the field index in injectHandlers' error.
     */
    private static String decryptSite18(int offset, long seed) {
        LinkageCache cache = LinkageCache.cells.get(19);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(19, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = LinkageCache.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable error) {
            throw LinkageCache.pass(error);
        }
    }

    /**
     * Cell 20; the text placed between the field index and the class name.
     */
    private static String decryptSite19(int offset, long seed) {
        LinkageCache cache = LinkageCache.cells.get(20);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(20, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = LinkageCache.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable error) {
            throw LinkageCache.pass(error);
        }
    }

    /**
     * Cell 21; the text placed after the class name.
     */
    private static String decryptSite20(int offset, long seed) {
        LinkageCache cache = LinkageCache.cells.get(21);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(21, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = LinkageCache.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable error) {
            throw LinkageCache.pass(error);
        }
    }

    /**
     * Cell 22; logged by install() when the first injection throws.
     */
    private static String decryptSite21(int offset, long seed) {
        LinkageCache cache = LinkageCache.cells.get(22);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(22, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = LinkageCache.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable error) {
            throw LinkageCache.pass(error);
        }
    }

    /**
     * Cell 23; logged after the retry succeeds.
     */
    private static String decryptSite22(int offset, long seed) {
        LinkageCache cache = LinkageCache.cells.get(23);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(23, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = LinkageCache.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable error) {
            throw LinkageCache.pass(error);
        }
    }

    /**
     * Cell 24; logged as a warning when the retry hits a reflective failure.
     */
    private static String decryptSite23(int offset, long seed) {
        LinkageCache cache = LinkageCache.cells.get(24);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(24, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = LinkageCache.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable error) {
            throw LinkageCache.pass(error);
        }
    }

    /**
     * Cell 25; supplies the anchor name onChannel inserts after.
     */
    private static String decryptSite24(int offset, long seed) {
        LinkageCache cache = LinkageCache.cells.get(25);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(25, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = LinkageCache.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable error) {
            throw LinkageCache.pass(error);
        }
    }

    /**
     * Cell 26; supplies the name under which TrafficCountHandler is added.
     */
    private static String decryptSite25(int offset, long seed) {
        LinkageCache cache = LinkageCache.cells.get(26);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(26, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = LinkageCache.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable error) {
            throw LinkageCache.pass(error);
        }
    }

    /**
     * Cell 27; supplies the prefix start() matches. It is called once per pipeline entry, which is
     * cheap after the first call because a() caches by slot.
     */
    private static String decryptSite26(int offset, long seed) {
        LinkageCache cache = LinkageCache.cells.get(27);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(27, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = LinkageCache.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable error) {
            throw LinkageCache.pass(error);
        }
    }

    /**
     * Cell 28, the last slot of the 29-cell array; supplies the start of getChannel's error text.
     */
    private static String decryptSite27(int offset, long seed) {
        LinkageCache cache = LinkageCache.cells.get(28);
        if (cache == null) {
            try {
                cache = LinkageCache.keep(28, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = LinkageCache.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(offset, seed);
        } catch (Throwable error) {
            throw LinkageCache.pass(error);
        }
    }

    /**
     * One immutable result per call site: either a linked value or the LinkageError from linking.
     * Cells are set at most once through compareAndSet, so racing threads all end up sharing
     * whichever result was stored first.
     */
    private static final class LinkageCache {
        /**
         * Sized 29 to cover the 28 decryptSite cells plus the bootstrap-handle cell.
         */
        static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<>(29);
        final Object value;
        final LinkageError error;

        LinkageCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCache keep(int index, Object value, LinkageError error) {
            // If another thread already filled the cell, the new object is dropped and the stored
            // one returned, so every caller sees the same value or the same error.
            cells.compareAndSet(index, null, new LinkageCache(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the stored error on every access, so a failed link stays failed for that cell.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * values are (lookup, name, type). The bootstrap result must be a CallSite whose target
         * type equals values[2]; otherwise ClassCastException or WrongMethodTypeException is
         * raised. Those, like any non-Error failure, are wrapped in BootstrapMethodError, while
         * Errors pass through unwrapped.
         */
        static Object site(MethodHandle handle, Object... values) {
            try {
                Object result = handle.invokeWithArguments(values);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // MethodType equality compares return and parameter types exactly, so an
                // Object-returning target would be rejected here.
                if (!((CallSite) result).getTarget().type().equals(values[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Requires at least two parameters with Lookup first, then calls the handle with values.
         * The result goes through an identity handle of class values[2], whose generic invoke
         * casts it to that class. A mismatch throws ClassCastException, which is wrapped in
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle handle, Object... values) {
            try {
                if (handle.type().parameterCount() < 2
                        || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) values[2]).invoke(handle.invokeWithArguments(values));
            } catch (Error error) {
                throw error;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Converts a reflective lookup failure into a LinkageError. A LinkageError cause is
         * returned as it is. IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException become IllegalAccessError, NoSuchMethodError and NoSuchFieldError;
         * anything else becomes IncompatibleClassChangeError. For example, a NoSuchMethodException
         * with no cause yields a NoSuchMethodError whose cause is that exception.
         */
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
            // The cause is the original cause when there is one, else the exception itself.
            // initCause succeeds because each new error was built with a message only and no
            // cause.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as sneakyThrow. Callers write throw LinkageCache.pass(e) so the
         * compiler sees the method end there.
         */
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }
}
