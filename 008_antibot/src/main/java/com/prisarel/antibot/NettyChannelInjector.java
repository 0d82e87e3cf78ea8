/*
 * Hooks anti-bot handlers into the server's Netty networking and takes them out again on close.
 * The static initializer first fills an encrypted string table, then uses decrypted names to
 * resolve, through BukkitReflection, the classes and fields that lead from the Bukkit server to
 * its listening channels and from a player to that player's Channel. The constructor builds the
 * shared handler objects and adds a guard handler to the front of each listening channel's
 * pipeline, retrying through the plugin's scheduler if that walk throws. Every handler name and
 * log message comes from the decryptSite methods, which lazily link a call site to the caching
 * decryption method a(). close() removes handlers whose names share a prefix from each online
 * player's channel, then the guard from each recorded listening channel, with every change run on
 * that channel's event loop.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.guava.common.collect.Lists;
import com.prisarel.antibot.lib.ncore.bukkit.reflection.BukkitReflection;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.haproxy.HAProxyMessageDecoder;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;
import java.util.NoSuchElementException;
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
 * Implements ConnectionHandle5 through close() and attachHandler(). One instance owns the guard
 * handler and the list of channels it was added to, so removal has to go through the same instance
 * that did the injection.
 */
public class NettyChannelInjector implements ConnectionHandle5 {
    final boolean enabled;
    /**
     * Listening channels that received connectionGuardHandler, in the order they were found.
     * removeAllInjections walks this list, and nothing in this class removes entries from it.
     */
    final List<Channel> injectedChannels = Lists.newArrayList();

    /**
     * These three fields and handlerRegistry are read from the plugin once and handed to every
     * per-connection handler that injectChannel builds, so all connections share the same
     * instances.
     */
    final CacheStore protocolHelper;
    final BungeeContext configuration;
    final ConnectionFilter3 sessionTracker;
    /**
     * Built by initHandlers together with connectionGuardHandler; each receives this injector.
     */
    ChannelInitializer<Channel> playerInitializer, serverInitializer;
    /**
     * One shared object added to the front of every listening channel's pipeline. removeGuard
     * removes it by identity, so it must be the very object that was added.
     */
    ChannelInboundHandlerAdapter connectionGuardHandler;
    /**
     * Set once by close(). Being volatile, a read outside the synchronized close() sees that
     * write.
     */
    protected volatile boolean closed;
    /**
     * Result of connectionListGetter, filled only when the static initializer found that method.
     */
    List<Object> serverChannels;

    /**
     * Stays null when the static initializer could not find the method; injectExistingChannels
     * checks for null before calling it.
     */
    static BukkitReflection.MethodInvoker connectionListGetter;

    final AntiBotGuard handlerRegistry;
    /**
     * The listener and AuthHandler are set up before the channels are injected, and a failed
     * injection does not undo them.
     */
    public NettyChannelInjector(AntiBotPlugin plugin) {
        enabled = VersionChecker.isNewVersion();
        this.handlerRegistry = plugin.getRouter();
        this.protocolHelper = plugin.getCacheStore();
        this.configuration = plugin.getStatistics();
        this.sessionTracker = plugin.getScheduler();
        AntiBotManager messages = plugin.getMessages();
        // emptyOptionCount is 0, so the listener is registered with an empty ListenerOption array.
        plugin.registerListener(new JoinPipelineListener(this, plugin, messages), new ListenerOption[emptyOptionCount]);
        AuthHandler.init(configuration);
        // Any exception from the reflective walk, such as a failing field lookup, is caught here
        // so constructing the injector still succeeds.
        try {
            injectExistingChannels();
        } catch (Exception e) {
            // Logs the warning text held at string-table slot injectFailedIndex.
            Logger2.warn(decryptSite8(injectFailedIndex, injectFailedKey));
            // retryAsyncFlag is 0, so the first argument is false. reinjectAll repeats the same
            // walk later and logs a second message only if that walk gets through.
            plugin.getBootstrapper().schedule(retryAsyncFlag != 0, this::reinjectAll);
        }
    }

    /**
     * Walks from the Bukkit server to its connection object by reflection and adds the guard to
     * the listening channels found there. It throws on any lookup failure; the constructor catches
     * that and schedules reinjectAll.
     */
    final void injectExistingChannels() {
        // serverHandleField reads the underlying server object from the Bukkit server, and
        // serverConnectionsField then reads that object's connection object. Both accessors were
        // resolved in the static initializer.
        Object server = serverHandleField.get(Bukkit.getServer());
        Object connection = serverConnectionsField.get(server);

        if (connectionListGetter != null) {
            // getterArgCount is 1 and getterArgIndex is 0, so the connection object is the single
            // argument; the null target makes this a static call.
            Object[] arguments = new Object[getterArgCount];
            arguments[getterArgIndex] = connection;
            serverChannels = (List<Object>) connectionListGetter.invoke(null, arguments);
        }

        // Must run before the loop below, which adds connectionGuardHandler and would otherwise
        // pass null to addFirst.
        initHandlers();

        // searchingFlag is 1, so found starts false and the outer loop runs at least once.
        boolean found = searchingFlag == 0;
        // Asks for the connection object's List fields by index, starting at firstListFieldIndex,
        // which is 0. The loop ends only once a list has yielded a ChannelFuture or getField
        // throws.
        for (int i = firstListFieldIndex; !found; i++) {
            // Inject our channel handler
            for (Object item : (List<?>) BukkitReflection.getField(connection.getClass(), List.class, i).get(connection)) {
                // The scan of one list stops at its first element that is not a ChannelFuture;
                // futures before that element have already been injected.
                if (!(item instanceof ChannelFuture)) {
                    break;
                }
                Channel channel = ((ChannelFuture) item).channel();
                // Recorded so removeAllInjections can later take the guard off this channel.
                injectedChannels.add(channel);
                ChannelPipeline pipeline = channel.pipeline();
                // addFirst puts the guard ahead of every handler already in the listening
                // channel's pipeline.
                pipeline.addFirst(this.connectionGuardHandler);
                // doneFlag is 0, so found becomes true after the first future. The rest of this
                // list is still processed, but no further List field is read.
                found = doneFlag == 0;
            }
        }
    }

    /**
     * Removes from a channel every handler whose name starts with the prefix held at string-table
     * slot handlerPrefixIndex. The names are taken from toMap(), a snapshot, so removing handlers
     * while streaming does not disturb the iteration.
     */
    static void removeInjectedHandlers(Channel channel) {
        ChannelPipeline pipeline = channel.pipeline();
        // The key is the XOR of the two stored halves, the split form most call sites in this
        // class use.
        pipeline.toMap().keySet().stream().filter(name -> name.startsWith(decryptSite27(handlerPrefixIndex, handlerPrefixKeyA ^ handlerPrefixKeyB))).forEach(pipeline::remove);
    }

    /**
     * Swallows the NoSuchElementException that Netty throws when the handler is not in the
     * pipeline, so a second removal, or one on a channel that never got the guard, does nothing.
     */
    final void removeGuard(ChannelPipeline pipeline) {
        try {
            pipeline.remove(this.connectionGuardHandler);
        } catch (NoSuchElementException ignored) {
        }
    }

    /**
     * Schedules guard removal on each recorded channel's event loop and returns without waiting
     * for any of it to run.
     */
    final void removeAllInjections() {
        // connectionGuardHandler is null when the walk failed before initHandlers ran; then no
        // guard was added and there is nothing to remove.
        if (connectionGuardHandler == null) return;
        for (Channel channel : this.injectedChannels) {
            ChannelPipeline pipeline = channel.pipeline();
            // The pipeline is captured outside the task, while the removal itself runs on the
            // channel's own event loop, in order with that channel's other events.
            channel.eventLoop().execute(() -> removeGuard(pipeline));
        }
    }

    /**
     * Creates new handler objects on every call; the guard stored here is the one removeGuard
     * later looks for.
     */
    final void initHandlers() {
        this.playerInitializer = new ChannelGuard5(this);
        this.serverInitializer = new PipelineInitializer6(this);
        this.connectionGuardHandler = new ConnectionHandler6(this);
    }

    /**
     * Runs once: the synchronized check of closed stops a second or concurrent call from repeating
     * the cleanup.
     */
    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        // closedFlag is 1, so this sets closed to true.
        closed = closedFlag != 0;

        // injectPlayer schedules removal of the prefixed handlers from each online player's
        // channel; the listening channels are handled afterwards by removeAllInjections.
        for (Player player : AsyncSender.getOnlinePlayers()) {
            injectPlayer(player);
        }
        removeAllInjections();
    }

    /**
     * Resolves the player's Channel by reflection and schedules removeInjectedHandlers on its
     * event loop, returning before the removal runs.
     */
    public void injectPlayer(Player player) {
        Channel channel = getPlayerChannel(player);
        channel.eventLoop().execute(() -> removeInjectedHandlers(channel));
    }

    /**
     * Adds the anti-bot handlers to a connection pipeline.
     *
     * @param channel The channel to inject
     * @return FALSE if the pipeline lacks the handler the injection relies on, TRUE otherwise.
     */
    private boolean injectChannel(Channel channel) {
        ChannelPipeline pipeline = channel.pipeline();
        // requiredHandlerMask is -1, so the AND leaves the index unchanged. missingHandlerResult
        // is 0, so a pipeline without the named handler yields false before anything is added.
        if (pipeline.get(decryptSite9(requiredHandlerIndex & requiredHandlerMask, requiredHandlerKey)) == null) return missingHandlerResult != 0;
        Channel parent = channel.parent();
        // A channel whose parent's canonical class name starts with the prefix from slot
        // skippedParentIndex is left untouched, and skippedParentResult, which is 1, reports it as
        // true.
        if (parent != null && parent.getClass().getCanonicalName().startsWith(decryptSite10(skippedParentIndex, skippedParentKeyA ^ skippedParentKeyB))) {
            return skippedParentResult != 0;
        }
        try {
            // Read once, so the choice of proxy handler and the HAProxy step below agree for this
            // channel.
            boolean joinGuard = JoinGuard.isAttackActive();
            // PipelineBindHook is used as a ProxyProtocolHandler. A single instance is shared by
            // the decoder, the filter and the check handler built next.
            ProxyProtocolHandler proxyHandler = joinGuard ? new PipelineBindHook(channel) : new ProxyProtocolHandler(channel);
            LegacyPingDecoder legacyPingDecoder = new LegacyPingDecoder(this.handlerRegistry, proxyHandler);
            BotFilterHandler2 botFilterHandler = new BotFilterHandler2(this.configuration, this.sessionTracker, proxyHandler);
            ConnectionCheckHandler connectionHandler = new ConnectionCheckHandler(this.configuration, this.sessionTracker, this.handlerRegistry, this.protocolHelper, proxyHandler);
            // Each addAfter looks up its anchor by name and throws NoSuchElementException when the
            // anchor is absent. Handlers added by earlier lines of this block stay in the pipeline
            // when a later one throws.
            pipeline.addAfter(decryptSite11(legacyAnchorIndex, legacyAnchorKey), decryptSite12(legacyNameIndex & legacyNameMask, legacyNameKey), legacyPingDecoder);
            pipeline.addAfter(decryptSite13(encoderAnchorIndex, encoderAnchorKey), decryptSite14(encoderNameIndex, encoderNameKeyA ^ encoderNameKeyB), PacketEncoder6.getInstance());
            pipeline.addAfter(decryptSite15(proxyAnchorIndex, proxyAnchorKeyA ^ proxyAnchorKeyB), decryptSite16(proxyNameIndex, proxyNameKeyA ^ proxyNameKeyB), proxyHandler);
            // AuthHandler.createHandler() is called once per channel; AuthHandler was given the
            // configuration by init in the constructor.
            pipeline.addAfter(decryptSite17(authAnchorIndex, authAnchorKey), decryptSite18(authNameIndex & authNameMask, authNameKey), AuthHandler.createHandler());
            // replace puts botFilterHandler, under a new name, in the position of the handler
            // registered under the old name, and throws NoSuchElementException when that old name
            // is missing.
            pipeline.replace(decryptSite19(replacedNameIndex & replacedNameMask, replacedNameKey), decryptSite20(filterNameIndex, filterNameKeyA ^ filterNameKeyB), botFilterHandler);
            pipeline.addAfter(decryptSite21(checkAnchorIndex, checkAnchorKeyA ^ checkAnchorKeyB), decryptSite22(checkNameIndex, checkNameKey), connectionHandler);

            // Only while JoinGuard reports an attack: any existing HAProxyMessageDecoder is taken
            // out, and a new one is put back at the front only under the condition below.
            if (joinGuard) {
                if (pipeline.get(HAProxyMessageDecoder.class) != null) pipeline.remove(HAProxyMessageDecoder.class);
                // remoteAddress can be null at this point; the parent's local address is used
                // instead.
                SocketAddress socketAddress = channel.remoteAddress();
                if (socketAddress == null) {
                    socketAddress = channel.parent().localAddress();
                }
                // Evaluated left to right: when notify is on, or the address is not an
                // InetSocketAddress, isAddressBlocked is never called, and the cast is reached
                // only for an InetSocketAddress.
                if (JoinGuard.isNotifyEnabled() || !(socketAddress instanceof InetSocketAddress) || JoinGuard.isAddressBlocked(((InetSocketAddress) socketAddress).getAddress())) {
                    // A new decoder for each channel, placed ahead of every other handler.
                    pipeline.addFirst(new HAProxyMessageDecoder());
                }
            }

        } catch (NoSuchElementException e) {
            // Builds a listing of the pipeline's handler names to go with the error. Each name is
            // preceded by the separator from slot dumpSeparatorIndex and a number formatted with
            // the pattern from slot dumpFormatIndex.
            StringBuilder messageBuilder = new StringBuilder();
            String fmt = decryptSite23(dumpFormatIndex, dumpFormatKeyA ^ dumpFormatKeyB);
            // dumpFirstNumber is 0, so numbering starts at 0. For a pipeline holding names x and
            // y, the loop appends separator, format(0), x, then separator, format(1), y.
            int num = dumpFirstNumber;
            for (String id : pipeline.toMap().keySet()) {
                messageBuilder
                        .append(decryptSite24(dumpSeparatorIndex, dumpSeparatorKey))
                        .append(String.format(fmt, num++))
                        .append(id);
            }

            // The exception is logged, not rethrown, so the method still reaches the return below.
            Logger2.error(decryptSite25(dumpMessageIndex, dumpMessageKey) + messageBuilder, e);
        }

        // injectedResult is 1, so this returns true both after a full injection and after a logged
        // NoSuchElementException.
        return injectedResult != 0;
    }

    /**
     * Follows three reflective hops from the player's server handle: its player connection, then
     * the network manager, then the manager's Channel. The accessors are resolved in the static
     * initializer, so classes that do not match make this class fail to initialize instead of
     * failing here.
     */
    public Channel getPlayerChannel(Player player) {
        Object connection = playerConnectionField.get(BukkitReflection.getHandle(player));
        Object manager = networkManagerField.get(connection);
        return channelField.get(manager);
    }

    /**
     * The retry that the constructor schedules. It logs its message only if injectExistingChannels
     * returns without throwing.
     */
    final void reinjectAll() {
        injectExistingChannels();
        Logger2.warn(decryptSite26(reinjectedMessageIndex, reinjectedMessageKeyA ^ reinjectedMessageKeyB));
    }
    /**
     * Adds a BotCheckHandler for the given session after a named anchor handler. Netty throws
     * NoSuchElementException if the anchor is absent and IllegalArgumentException if the new name
     * is already in the pipeline.
     */
    @Override
    public void attachHandler(Channel channel, PlayerSession2 playerSession) {
        channel.pipeline().addAfter(
                decryptSite6(sessionAnchorIndex, sessionAnchorKeyA ^ sessionAnchorKeyB),
                decryptSite7(sessionNameIndex, sessionNameKeyA ^ sessionNameKeyB),
                new BotCheckHandler(playerSession)
        );
    }

    // Bootstrap method that binds each string call site to the static method "a".
    static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Looks up a static method of this class whose name and descriptor are built from the byte
        // array and the StringDecoderB result, resolving the descriptor with this class's loader.
        // asType adapts the handle to the type the caller asked for, and the handle is wrapped in
        // a MutableCallSite. The name parameter plays no part in the lookup, so every call site
        // gets the same target; name appears only in the error message.
        try {
            return new MutableCallSite(
                    lookup.findStatic(
                        NettyChannelInjector.class,
                        new String(new byte[]{97}, StandardCharsets.UTF_8),
                        MethodType.fromMethodDescriptorString(StringDecoderB.unwrap("\u050f\u0531\u0533\u0513\u0537\u0556\u054e\u0564\u0550\u051f\u055d\u0553\u0561\u055b\u0524\u0549\u056b\u056a\u0562\u0568\u0562\u0537", (byte)102, 67), NettyChannelInjector.class.getClassLoader())
                    )
                    .asType(type)
            );
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException that carries the
            // requested name and type, with the original exception as its cause.
            throw new RuntimeException(DescriptorDecoder.decode("\u01ae\u01bb\u01ba\u017d\u01bd\u01b9\u01b4\u01bd\u01c8\u01b7\u0184\u01b7\u01c5\u01cc\u01c2\u01bc\u01ca\u01d0\u018c\u0517\u0513\u0521\u0522\u0528\u052a\u051a\u052b\u0522\u01a1", (byte)102, 65) + name + StringDecoderC.restore("\u0521", (byte)102, 68) + type.toString(), e);
        }
    }

    /**
     * The int and long fields from here on are set in the static block below. Index fields pick a
     * string-table slot for a decryptSite call, Key fields, often two halves XORed together,
     * travel with them, Mask fields are ANDed with an index, Count and Slot fields size and fill
     * the candidate-name arrays, and Flag or Result fields are compared with 0 to give booleans.
     */
    static int minecraftServerSecondIndex;
    static long encoderNameKeyA;
    static int serverConnectionFirstSlot;
    static long handlerPrefixKeyB;
    static long checkAnchorKeyA;
    static int replacedNameMask;
    static int networkManagerNameCount;
    static int getterParamCount;
    static int proxyAnchorIndex;
    static int dumpFormatIndex;
    static long dumpSeparatorKey;
    static long sessionAnchorKeyA;
    static long minecraftServerFirstKeyA;
    static long proxyAnchorKeyA;
    static int dumpFormatArgIndex;
    /**
     * Cache of decrypted text, indexed like encodedStrings; a slot stays null until a() first
     * decrypts it.
     */
    static String[] decryptedStrings;
    /**
     * Assigned at the start of initStringTable and combined there with a constant into a key.
     */
    static long cipherKey;
    static int checkNameIndex;
    static int sessionAnchorIndex;
    static long replacedNameKey;
    static int encodedCount;
    /**
     * The class and accessor fields marked final are resolved once in the static block; a failed
     * lookup there makes this class fail to initialize.
     */
    static final Class<Object> serverConnectionClass;
    static int replacedNameIndex;
    static int playerConnectionFieldIndex;
    static int skippedParentIndex;
    static int networkManagerFirstSlot;
    static int encoderAnchorIndex;
    static int getterParamIndex;
    static long injectFailedKey;
    static long networkManagerFirstKeyA;
    static long minecraftServerSecondKeyB;
    static int networkManagerSecondMask;
    static int handlerArrayIndex;
    static int authNameMask;
    static long encoderAnchorKey;
    static long minecraftServerSecondKeyA;
    static long serverConnectionSecondKey;
    static int networkManagerSecondSlot;
    static int minecraftServerFirstSlot;
    static int serverHandleFieldIndex;
    static int decryptedCount;
    static int injectedResult;
    static long minecraftServerFirstKeyB;
    static int serverConnectionSecondSlot;
    static int injectFailedIndex;
    static int serverConnectionNameCount;
    static int channelFieldIndex;
    static int requiredHandlerIndex;
    static int serverConnectionSecondIndex;
    static long skippedParentKeyB;
    static int closedFlag;
    static long legacyNameKey;
    static long serverConnectionFirstKeyB;
    static int legacyAnchorIndex;
    static long checkNameKey;
    static long encoderNameKeyB;
    static int minecraftServerNameCount;
    static int serverConnectionFirstIndex;
    static int searchingFlag;
    static int getterArgIndex;
    static int skippedParentResult;
    static final Class<Object> minecraftServerClass;
    static long filterNameKeyA;
    static int minecraftServerFirstIndex;
    static final BukkitReflection.FieldAccessor<Channel> channelField;
    static int getterArgCount;
    static int networkManagerFirstIndex;
    static int minecraftServerSecondSlot;
    static int checkAnchorIndex;
    static long proxyAnchorKeyB;
    static final Class<?> networkManagerClass;
    static int doneFlag;
    static int serverConnectionsFieldIndex;
    static final BukkitReflection.FieldAccessor<?> networkManagerField;
    static int dumpFormatArgCount;
    static int dumpMessageIndex;
    static int authAnchorIndex;
    static int reinjectedMessageIndex;
    static long skippedParentKeyA;
    static long filterNameKeyB;
    static long authNameKey;
    static final BukkitReflection.FieldAccessor<Object> serverConnectionsField;
    static long legacyAnchorKey;
    static int dumpSeparatorIndex;
    static long networkManagerFirstKeyB;
    /**
     * Base64 text for each slot, filled once by initStringTable; a() decodes and decrypts a slot
     * when it is first asked for.
     */
    static String[] encodedStrings;
    static int handlerArrayLength;
    static int handlerPrefixIndex;
    static long sessionNameKeyB;
    static int requiredHandlerMask;
    static int proxyDecoderArrayLength;
    static int legacyNameMask;
    static int proxyDecoderArrayIndex;
    static long sessionNameKeyA;
    static long handlerPrefixKeyA;
    static long dumpMessageKey;
    static long networkManagerSecondKey;
    static int dumpFirstNumber;
    static int networkManagerSecondIndex;
    static long serverConnectionFirstKeyA;
    static int firstListFieldIndex;
    static int filterNameIndex;
    static int missingHandlerResult;
    static long authAnchorKey;
    static long reinjectedMessageKeyA;
    static int authNameIndex;
    static int sessionNameIndex;
    static long proxyNameKeyA;
    static int encoderNameIndex;
    static int proxyNameIndex;
    static final BukkitReflection.FieldAccessor<?> playerConnectionField;
    static long requiredHandlerKey;
    static long reinjectedMessageKeyB;
    static long dumpFormatKeyB;
    static int legacyNameIndex;
    static long sessionAnchorKeyB;
    static int retryAsyncFlag;
    static int networkManagerFieldIndex;
    static long dumpFormatKeyA;
    static long proxyNameKeyB;
    static final BukkitReflection.FieldAccessor<Object> serverHandleField;
    static long checkAnchorKeyB;
    /**
     * Evaluates to 0 and gives the constructor its empty ListenerOption array.
     */
    static int emptyOptionCount = Integer.reverse(0);

    static {
        // Every value in this block is fixed arithmetic on literals. Integer.reverse(0) is 0,
        // Integer.reverse(Integer.MIN_VALUE) is 1, and the pattern (x >>> n | x << -n), also
        // written with ~n + 1, rotates x right by n mod 32 bits.
        injectFailedIndex = Integer.reverse(0);
        injectFailedKey = Long.reverse(-7091281937094546877L);
        retryAsyncFlag = Integer.reverse(0);
        searchingFlag = Integer.reverse(Integer.MIN_VALUE);
        // 112 mod 32 is 16, and 65536 is 2^16, so rotating right by 16 gives 1; the & ~0 changes
        // nothing.
        getterArgCount = (65536 >>> 112 | 65536 << ~112 + 1) & ~0;
        getterArgIndex = Integer.reverse(0);
        firstListFieldIndex = Integer.reverse(0);
        handlerArrayLength = Integer.reverse(Integer.MIN_VALUE);
        handlerArrayIndex = (0 >>> 200 | 0 << ~200 + 1) & ~0;
        doneFlag = 0 >>> 246 | 0 << -246;
        requiredHandlerIndex = Integer.reverse(Integer.MIN_VALUE);
        // Integer.reverse(-1) is -1, an all-ones mask that leaves any index unchanged when ANDed.
        requiredHandlerMask = Integer.reverse(-1);
        requiredHandlerKey = Long.reverse(-7091281937094546877L);
        missingHandlerResult = 0 >>> 251 | 0 << -251;
        skippedParentIndex = Integer.reverse(1073741824);
        skippedParentKeyA = Long.reverse(-8100088253625537981L);
        skippedParentKeyB = Long.reverse(1297036692682702848L);
        skippedParentResult = Integer.reverse(Integer.MIN_VALUE);
        legacyAnchorIndex = Integer.reverse(-1073741824);
        legacyAnchorKey = Long.reverse(-7091281937094546877L);
        legacyNameIndex = (67108864 >>> 88 | 67108864 << ~88 + 1) & ~0;
        legacyNameMask = Integer.reverse(-1);
        legacyNameKey = Long.reverse(-7091281937094546877L);
        encoderAnchorIndex = 1073741825 >>> 30 | 1073741825 << -30;
        encoderAnchorKey = Long.reverse(-7091281937094546877L);
        encoderNameIndex = 12582912 >>> 181 | 12582912 << -181;
        encoderNameKeyA = Long.reverse(-8100088253625537981L);
        encoderNameKeyB = Long.reverse(1297036692682702848L);
        proxyAnchorIndex = Integer.reverse(-536870912);
        proxyAnchorKeyA = Long.reverse(-8100088253625537981L);
        proxyAnchorKeyB = Long.reverse(1297036692682702848L);
        proxyNameIndex = Integer.reverse(268435456);
        proxyNameKeyA = Long.reverse(-8100088253625537981L);
        proxyNameKeyB = Long.reverse(1297036692682702848L);
        authAnchorIndex = (36864 >>> 172 | 36864 << ~172 + 1) & ~0;
        authAnchorKey = Long.reverse(-7091281937094546877L);
        authNameIndex = Integer.reverse(1342177280);
        authNameMask = Integer.reverse(-1);
        authNameKey = Long.reverse(-7091281937094546877L);
        replacedNameIndex = Integer.reverse(-805306368);
        replacedNameMask = Integer.reverse(-1);
        replacedNameKey = Long.reverse(-7091281937094546877L);
        filterNameIndex = (805306368 >>> 250 | 805306368 << -250) & ~0;
        filterNameKeyA = Long.reverse(-8100088253625537981L);
        filterNameKeyB = Long.reverse(1297036692682702848L);
        checkAnchorIndex = Integer.reverse(-1342177280);
        checkAnchorKeyA = Long.reverse(-8100088253625537981L);
        checkAnchorKeyB = Long.reverse(1297036692682702848L);
        checkNameIndex = Integer.reverse(1879048192);
        checkNameKey = Long.reverse(-7091281937094546877L);
        proxyDecoderArrayLength = 8 >>> 131 | 8 << -131;
        proxyDecoderArrayIndex = Integer.reverse(0);
        dumpFormatIndex = Integer.reverse(-268435456);
        dumpFormatKeyA = Long.reverse(-8100088253625537981L);
        dumpFormatKeyB = Long.reverse(1297036692682702848L);
        dumpFirstNumber = (0 >>> 245 | 0 << -245) & ~0;
        dumpSeparatorIndex = Integer.reverse(134217728);
        dumpSeparatorKey = Long.reverse(-7091281937094546877L);
        dumpFormatArgCount = (32768 >>> 143 | 32768 << -143) & ~0;
        dumpFormatArgIndex = 0 >>> 84 | 0 << -84;
        dumpMessageIndex = Integer.reverse(-2013265920);
        dumpMessageKey = Long.reverse(-7091281937094546877L);
        injectedResult = Integer.reverse(Integer.MIN_VALUE);
        closedFlag = Integer.reverse(Integer.MIN_VALUE);
        sessionAnchorIndex = (9 >>> 223 | 9 << -223) & ~0;
        sessionAnchorKeyA = Long.reverse(-8100088253625537981L);
        sessionAnchorKeyB = Long.reverse(1297036692682702848L);
        sessionNameIndex = 77824 >>> 236 | 77824 << ~236 + 1;
        sessionNameKeyA = Long.reverse(-8100088253625537981L);
        sessionNameKeyB = Long.reverse(1297036692682702848L);
        handlerPrefixIndex = Integer.reverse(671088640);
        handlerPrefixKeyA = Long.reverse(-8100088253625537981L);
        handlerPrefixKeyB = Long.reverse(1297036692682702848L);
        reinjectedMessageIndex = (352321536 >>> 88 | 352321536 << ~88 + 1) & ~0;
        reinjectedMessageKeyA = Long.reverse(-8100088253625537981L);
        reinjectedMessageKeyB = Long.reverse(1297036692682702848L);
        // 939524096 has bits 27 to 29 set; reversed, they become bits 2 to 4, which gives 28.
        decryptedCount = Integer.reverse(939524096);
        // 14336 is 28 × 512, and rotating right by 169 mod 32, which is 9, also gives 28, so both
        // tables have 28 slots, matching the 28 entries initStringTable writes.
        encodedCount = 14336 >>> 169 | 14336 << ~169 + 1;
        // 2^29 rotated right by 156 mod 32, which is 28, gives 2: two candidate names, stored at
        // the slots 0 and 1 set next.
        networkManagerNameCount = 536870912 >>> 156 | 536870912 << -156;
        networkManagerFirstSlot = (0 >>> 17 | 0 << -17) & ~0;
        networkManagerFirstIndex = Integer.reverse(1744830464);
        networkManagerFirstKeyA = Long.reverse(-8100088253625537981L);
        networkManagerFirstKeyB = Long.reverse(1297036692682702848L);
        networkManagerSecondSlot = Integer.reverse(Integer.MIN_VALUE);
        networkManagerSecondIndex = (3014656 >>> 17 | 3014656 << -17) & ~0;
        // -1 rotated by any amount stays -1.
        networkManagerSecondMask = -1 >>> 134 | -1 << -134;
        networkManagerSecondKey = Long.reverse(-7091281937094546877L);
        playerConnectionFieldIndex = Integer.reverse(0);
        networkManagerFieldIndex = 0 >>> 196 | 0 << ~196 + 1;
        channelFieldIndex = 0 >>> 117 | 0 << ~117 + 1;
        // 2^20 rotated right by 115 mod 32, which is 19, gives 2 candidate names; the second slot
        // works out to 1.
        minecraftServerNameCount = 1048576 >>> 115 | 1048576 << ~115 + 1;
        minecraftServerFirstSlot = Integer.reverse(0);
        minecraftServerFirstIndex = (1536 >>> 6 | 1536 << -6) & ~0;
        minecraftServerFirstKeyA = Long.reverse(-8100088253625537981L);
        minecraftServerFirstKeyB = Long.reverse(1297036692682702848L);
        minecraftServerSecondSlot = (536870912 >>> 189 | 536870912 << ~189 + 1) & ~0;
        minecraftServerSecondIndex = Integer.reverse(-1744830464);
        minecraftServerSecondKeyA = Long.reverse(-8100088253625537981L);
        minecraftServerSecondKeyB = Long.reverse(1297036692682702848L);
        // 2^11 rotated right by 202 mod 32, which is 10, gives 2 candidate names, again filled at
        // slots 0 and 1.
        serverConnectionNameCount = 2048 >>> 202 | 2048 << ~202 + 1;
        serverConnectionFirstSlot = 0 >>> 57 | 0 << -57;
        serverConnectionFirstIndex = Integer.reverse(1476395008);
        serverConnectionFirstKeyA = Long.reverse(-8100088253625537981L);
        serverConnectionFirstKeyB = Long.reverse(1297036692682702848L);
        serverConnectionSecondSlot = (512 >>> 41 | 512 << ~41 + 1) & ~0;
        serverConnectionSecondIndex = (54 >>> 33 | 54 << ~33 + 1) & ~0;
        serverConnectionSecondKey = Long.reverse(-7091281937094546877L);
        serverHandleFieldIndex = Integer.reverse(0);
        serverConnectionsFieldIndex = 0 >>> 44 | 0 << ~44 + 1;
        getterParamCount = Integer.reverse(Integer.MIN_VALUE);
        getterParamIndex = (0 >>> 143 | 0 << -143) & ~0;
        // The tables must exist before initStringTable fills them, and initStringTable must finish
        // before the first decryptSite call just below.
        decryptedStrings = new String[decryptedCount];
        encodedStrings = new String[encodedCount];
        initStringTable();
        String[] networkManagerNames = new String[networkManagerNameCount];
        // Two candidate names for the network manager class are decrypted from the table and
        // handed together to BukkitReflection.getClass.
        networkManagerNames[networkManagerFirstSlot] = decryptSite0(networkManagerFirstIndex, networkManagerFirstKeyA ^ networkManagerFirstKeyB);
        networkManagerNames[networkManagerSecondSlot] = decryptSite1(networkManagerSecondIndex & networkManagerSecondMask, networkManagerSecondKey);
        networkManagerClass = BukkitReflection.getClass(networkManagerNames);
        // These three accessors form the chain that getPlayerChannel follows.
        playerConnectionField = BukkitReflection.getField(BukkitReflection.entityPlayerClass, BukkitReflection.playerConnectionClass, playerConnectionFieldIndex);
        networkManagerField = BukkitReflection.getField(BukkitReflection.playerConnectionClass, networkManagerClass, networkManagerFieldIndex);
        channelField = BukkitReflection.getField(networkManagerClass, Channel.class, channelFieldIndex);
        String[] minecraftServerNames = new String[minecraftServerNameCount];
        minecraftServerNames[minecraftServerFirstSlot] = decryptSite2(minecraftServerFirstIndex, minecraftServerFirstKeyA ^ minecraftServerFirstKeyB);
        minecraftServerNames[minecraftServerSecondSlot] = decryptSite3(minecraftServerSecondIndex, minecraftServerSecondKeyA ^ minecraftServerSecondKeyB);
        minecraftServerClass = BukkitReflection.getUntypedClass(minecraftServerNames);
        String[] serverConnectionNames = new String[serverConnectionNameCount];
        serverConnectionNames[serverConnectionFirstSlot] = decryptSite4(serverConnectionFirstIndex, serverConnectionFirstKeyA ^ serverConnectionFirstKeyB);
        serverConnectionNames[serverConnectionSecondSlot] = decryptSite5(serverConnectionSecondIndex, serverConnectionSecondKey);
        serverConnectionClass = BukkitReflection.getUntypedClass(serverConnectionNames);
        // These two accessors form the chain that injectExistingChannels follows.
        serverHandleField = BukkitReflection.getField(BukkitReflection.craftServerClass, minecraftServerClass, serverHandleFieldIndex);
        serverConnectionsField = BukkitReflection.getField(minecraftServerClass, serverConnectionClass, serverConnectionsFieldIndex);
        // The getter is optional: if getTypedMethod throws IllegalStateException,
        // connectionListGetter stays null and injectExistingChannels skips the call.
        try {
            // getterParamCount is 1 and getterParamIndex 0, so the search is for a method taking
            // one parameter of the connection class and returning a List.
            Class<?>[] parameterTypes = new Class<?>[getterParamCount];
            parameterTypes[getterParamIndex] = serverConnectionClass;
            connectionListGetter = BukkitReflection.getTypedMethod(serverConnectionClass, null, List.class, parameterTypes);
        } catch (IllegalStateException ignored) {
        }
    }

    // Decrypts the string table entry at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants, and the eight bytes of the result become
        // the DES key.
        long derivedKey = key ^ 0x48L ^ 0x306f5d3a8be57e6dL;
        // The cache is keyed by index alone: once a slot is filled, later calls get that text back
        // whatever key they pass.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // The Cipher and key factory are local objects created on each cache miss, so no
                // Cipher instance is shared between calls.
                cipher = Cipher.getInstance(new String(new byte[]{(byte)(33 + 35), (byte)(25 + 44), (byte)(70 + 13), 47, (byte)(15 + 52), (byte)(51 + 15), (byte)(8 + 59), (byte)(39 + 8), (byte)(37 + 43), (byte)(36 + 39), (byte)(17 + 50), (byte)(7 + 76), (byte)(42 + 11), (byte)(27 + 53), (byte)(49 + 48), (byte)(20 + 80), (byte)(61 + 39), (byte)(102 + 3), 110, (byte)(92 + 11)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte)(37 + 31), 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing algorithm or provider becomes a RuntimeException; the other crypto
                // exceptions are declared and leave as they are.
                throw new RuntimeException(StringDecoderE.unpack("\u015e\u016b\u016a\u012d\u016d\u0169\u0164\u016d\u0178\u0167\u0134\u0167\u0175\u017c\u0172\u016c\u017a\u0180\u013c\u04c7\u04c3\u04d1\u04d2\u04d8\u04da\u04ca\u04db\u04d2", (byte)62, 66));
            }

            // Big-endian split: byte 0 is the top eight bits, and byte i is (derivedKey << 8i) >>>
            // 56. For 0x0102030405060708 the bytes are 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(derivedKey >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(derivedKey << i * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE; the IV is a new eight-byte array.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The slot's Base64 text is decoded, decrypted and read as UTF-8, and the result is
            // stored for later calls.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    /**
     * Fills encodedStrings during class initialization and leaves the decryption of each slot to
     * a().
     */
    static void initStringTable() {
        try {
            cipherKey = -4442895030357759503L;
            // The same big-endian byte split as in a() turns this long into the eight key bytes.
            long key = cipherKey ^ 0x306f5d3a8be57e6dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, (byte)(45 + 24), 83, (byte)(20 + 27), (byte)(45 + 22), (byte)(56 + 10), (byte)(57 + 10), (byte)(20 + 27), (byte)(4 + 76), (byte)(13 + 62), (byte)(37 + 30), (byte)(25 + 58), (byte)(20 + 33), (byte)(21 + 59), (byte)(67 + 30), (byte)(51 + 49), (byte)(61 + 39), (byte)(103 + 2), (byte)(51 + 59), (byte)(100 + 3)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte)(49 + 34)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // passes is 1, so the loop runs once, with pass 0, and the case 0 branch writes slots
            // 0 through 27.
            int passes = 1;

            for (int pass = 0; pass < passes; ++pass) {
                switch (pass) {
                    case 0:
                        encodedStrings[0] = StringDecoderJ.expand("\u059d\u0560\u05a6\u0564\u0589\u0595\u0566\u0564\u0564\u058c\u05a5\u05aa\u05ac\u059e\u0591\u056c\u059c\u05ae\u05ad\u0582\u0576\u0594\u05a7\u05a7\u0592\u0597\u05ae\u059d\u05c0\u058b\u05c3\u0596\u059d\u0595\u05a3\u0584\u05c1\u05b3\u057c\u059f\u05b6\u0599\u05bd\u05c5\u05c6\u05c6\u059d\u05bd\u05d1\u05d2\u0593\u05d3\u05d0\u05da\u05c6\u05d3\u05af\u05cb\u05b1\u05b1\u05ca\u05d4\u05b3\u05ce\u0596\u05b1\u05b8\u05b0\u05e7\u05e8\u05b2\u05a5\u05c2\u05ee\u05dc\u05e8\u05cc\u05af\u05d1\u05ab\u05f0\u05ed\u05b3\u05ec\u05eb\u05c1\u05be\u05bf", (byte)111, 70);
                        encodedStrings[1] = StringDecoderC.unpack("\u01a2\u01a1\u01cb\u01d1\u018c\u0197\u01d9\u018f\u01dd\u01d7\u01b8\u01a5", (byte)111, 66);
                        encodedStrings[2] = StringDecoderF3.decode("\u01a8\u01b4\u0194\u01b2\u01d1\u0194\u0196\u019c\u01d5\u01b8\u01ce\u01bb\u01af\u0199\u01dc\u01c6\u01bc\u01d9\u01a3\u01b5\u01d6\u01e7\u01c8\u01a7\u01ad\u01db\u01ec\u01c0\u01c0\u01cb\u01b4\u01ea", (byte)111, 65);
                        encodedStrings[3] = StringCipherF.unwrap("\u0547\u0546\u0570\u0576\u0531\u053c\u057e\u0534\u0582\u057c\u055d\u054a", (byte)111, 67);
                        encodedStrings[4] = StringDecoder2.unpack("\u01cd\u018d\u01c3\u01b5\u0194\u01b8\u0198\u01ae\u019b\u01da\u01bb\u01da\u01db\u01c2\u01d7\u01c1\u01a4\u01b2\u01c6\u01c0\u01a7\u01a7\u01e9\u01c8\u01b8\u01be\u01e6\u01b1\u01de\u01c7\u01c3\u01ef", (byte)111, 66);
                        encodedStrings[5] = StringDecoderH.restore("\u0547\u0546\u0570\u0576\u0531\u053c\u057e\u0534\u0582\u057c\u055d\u054a", (byte)111, 68);
                        encodedStrings[6] = StringDecoderJ.unwrap("\u0572\u0532\u0568\u055a\u0539\u055d\u053d\u0553\u0540\u057f\u055f\u0577\u055c\u0555\u055b\u054a\u0561\u0566\u0557\u0549\u0559\u0558\u0555\u0556", (byte)111, 67);
                        encodedStrings[7] = ErrorMessages.unwrap("\u0547\u0546\u0570\u0576\u0531\u053c\u057e\u0534\u0582\u057c\u055d\u054a", (byte)111, 67);
                        encodedStrings[8] = StringDecoderF2.unpack("\u01cd\u018d\u01c3\u01b5\u0194\u01b8\u0198\u01ae\u019b\u01da\u01ba\u01bc\u01c3\u01d0\u019a\u01e0\u01a2\u01d4\u01a0\u01c0\u01d8\u01e9\u01b0\u01b1", (byte)111, 66);
                        encodedStrings[9] = StringDecoderB.unpack("\u01a2\u01a1\u01cb\u01d1\u018c\u0197\u01d9\u018f\u01dd\u01d7\u01b8\u01a5", (byte)111, 66);
                        encodedStrings[10] = StringDecoderE.expand("\u059b\u055b\u0591\u0583\u0562\u0586\u0566\u057c\u0569\u05a8\u0589\u05a9\u059d\u05a9\u05a4\u05aa\u056c\u0593\u0592\u05b5\u0599\u05b7\u057e\u057f", (byte)111, 70);
                        encodedStrings[11] = StringDecoderB3.expand("\u055a\u0574\u0597\u055d\u0596\u059f\u0565\u0565\u0584\u0598\u058a\u058f\u05ab\u058f\u0572\u05b0\u057c\u059f\u0597\u05a3\u0596\u05a7\u057e\u057f", (byte)111, 70);
                        encodedStrings[12] = ErrorMessages.reveal("\u055a\u0574\u0597\u055d\u0596\u059f\u0565\u0565\u0584\u0598\u058a\u058f\u05ab\u058f\u0572\u05b0\u057c\u059f\u0597\u05a3\u0596\u05a7\u057e\u057f", (byte)111, 69);
                        encodedStrings[13] = DescriptorDecoder.unpack("\u018c\u01a6\u01c9\u018f\u01c8\u01d1\u0197\u0197\u01b6\u01ca\u01bc\u01c1\u01dd\u01c1\u01a4\u01e2\u01ae\u01d1\u01c9\u01d5\u01c8\u01d9\u01b0\u01b1", (byte)111, 66);
                        encodedStrings[14] = CodeDecoder.restore("\u0572\u0532\u0568\u055a\u0539\u055d\u053d\u0553\u0540\u057f\u055f\u057e\u0563\u0560\u0587\u0563\u0544\u055f\u057f\u054e\u0548\u057e\u0555\u0556", (byte)111, 68);
                        encodedStrings[15] = StringDecoderJ2.unpack("\u01cc\u01ca\u0196\u018f\u01d1\u01c7\u01ae\u01cf\u01a8\u01b7\u01b8\u01a5", (byte)111, 66);
                        encodedStrings[16] = StringDecoderDelta.decode("\u01d2\u01a1\u01c9\u01d7\u01d7\u01ca\u01c6\u01bd\u01d9\u01d0\u01de\u01a5", (byte)111, 65);
                        encodedStrings[17] = StringDecoderE3.restore("\u0544\u0532\u0575\u055d\u053d\u056a\u053e\u056f\u0543\u0553\u057b\u0561\u0554\u0572\u057b\u0580\u0585\u0561\u055b\u054c\u0568\u0548\u0572\u0562\u0586\u058a\u056d\u0552\u054f\u056f\u0574\u0571\u0570\u0569\u058d\u056f\u056a\u059a\u055e\u0558\u0576\u058c\u0592\u0563\u0581\u0560\u0589\u0565\u0578\u05a8\u05a7\u059e\u05ae\u0588\u0575\u0576", (byte)111, 68);
                        encodedStrings[18] = StringDecoderTwo.restore("\u0531\u054b\u056e\u0534\u056d\u0576\u053c\u053c\u055b\u056f\u0561\u0566\u0582\u0566\u0549\u0587\u0553\u0576\u056e\u057a\u056d\u057e\u0555\u0556", (byte)111, 68);
                        encodedStrings[19] = StringDecoderD.expand("\u059b\u055b\u0591\u0583\u0562\u0586\u0566\u057c\u0569\u05a8\u0589\u05a4\u057d\u05ac\u05a5\u0581\u056e\u058d\u056f\u05b6\u0572\u05ac\u05bb\u058d\u05a4\u05be\u058c\u0596\u0572\u057d\u0578\u05a2\u05b4\u05bb\u0596\u058f\u05a7\u05bc\u05b8\u05c5\u05b9\u0588\u05aa\u0593", (byte)111, 70);
                        encodedStrings[20] = StringDecoderB3.unpack("\u01cd\u018d\u01c3\u01b5\u0194\u01b8\u0198\u01ae\u019b\u01da\u01bb\u019c\u01cd\u01b0\u01c0\u01a5\u01b9\u01a3\u01c8\u01e3\u01de\u01b3\u01b0\u01b1", (byte)111, 66);
                        encodedStrings[21] = StringDecoderC.unpack("\u01cf\u0192\u01d8\u0196\u01bb\u01c7\u0198\u0196\u0196\u01be\u01d8\u01b9\u01c0\u01c0\u01a1\u019c\u01d5\u01bc\u01ba\u01b1\u01da\u01b7\u01a5\u01ec\u01bb\u01cc\u01e9\u01eb\u01d2\u01f4\u01b3\u01e6\u01ef\u01ce\u01b1\u01b2\u01cc\u01b6\u01f1\u01bd\u01b5\u01d9\u01f6\u01fc\u01f3\u01f0\u01de\u01d0\u01d9\u01d1\u01c6\u01ea\u0203\u01d6\u01df\u020b\u01ef\u020b\u01de\u01d9\u01ff\u01fe\u01e6\u0207", (byte)111, 66);
                        encodedStrings[22] = DescriptorDecoder.unpack("\u01a0\u01c8\u01ae\u01d9\u0199\u01ba\u01b3\u01c8\u01cb\u01db\u01db\u01cc\u01ad\u01df\u01dc\u019f\u01b0\u01dc\u01b5\u01c9\u01a5\u01b4\u01c4\u01d9\u01ab\u01e0\u01ad\u01f1\u01f2\u01e7\u01ae\u01ea\u01f2\u01e2\u01d3\u01cc\u01b8\u01e7\u01e9\u01bc\u01ef\u01f0\u01d3\u01bb\u01f2\u01d0\u01b6\u01dd\u01f6\u01e5\u0201\u01c1\u01d9\u0209\u01d0\u01d1", (byte)111, 66);
                        encodedStrings[23] = CipherMessageDecoder.expand("\u0572\u0591\u055d\u055d\u0567\u055b\u0564\u0581\u0581\u057b\u0569\u0584\u0598\u05ae\u0568\u059e\u057f\u0590\u05a9\u058d\u058e\u0578\u0589\u05b3\u05b2\u05b3\u057a\u05b2\u05a9\u057a\u05bb\u0596", (byte)111, 70);
                        encodedStrings[24] = StringDecoderF3.unpack("\u01a0\u01c8\u01ae\u01d9\u0199\u01ba\u01b3\u01c8\u01cb\u01db\u01dc\u01ae\u01d1\u01d9\u01bc\u01b0\u01b0\u01bd\u01a4\u01b7\u01d9\u01e7\u01b7\u01e2\u01c6\u01aa\u01e0\u01ee\u01c2\u01e0\u01e6\u01c7\u01b2\u01b2\u01b2\u01c9\u01e3\u01fc\u01ca\u01d2\u01c8\u01eb\u01cf\u01e9\u01dc\u01dd\u01ba\u01ce\u01f3\u01d8\u01ff\u01dc\u01dd\u0209\u01d0\u01d1", (byte)111, 66);
                        encodedStrings[25] = StringDecoderE2.decode("\u01a2\u0193\u01b2\u01af\u0190\u01b7\u01bb\u01a7\u01af\u01ab\u01b5\u01be\u01b1\u01af\u01ad\u01df\u01a4\u01a1\u01c3\u01b7\u01a7\u01d4\u01c5\u01ca\u01c3\u01e6\u01d8\u01a3\u01ed\u01ad\u01f4\u01ae", (byte)111, 65);
                        encodedStrings[26] = StringDecoderFive.expand("\u056e\u0596\u057c\u05a7\u0567\u0588\u0581\u0596\u0599\u05a9\u05aa\u057c\u059f\u05a7\u058a\u057e\u057e\u058b\u0572\u0585\u05a7\u05b2\u05ab\u058d\u058e\u05ab\u0590\u05ad\u058d\u0573\u05b1\u05a2\u059d\u057d\u05c4\u05bd\u05a6\u05a6\u0585\u0583\u05cc\u05c4\u059e\u0585\u0588\u05a4\u0589\u05a6\u05d1\u05d5\u05ac\u05c9\u05d8\u05cc\u05a8\u059b\u05b4\u05d5\u05aa\u05ae\u05bb\u05b3\u05af\u059f", (byte)111, 70);
                        encodedStrings[27] = StringDecoderD2.unpack("\u01ce\u01cc\u01b9\u01c8\u01a4\u01db\u01cf\u01bb\u01d5\u01b2\u01db\u01d0\u01c1\u01bf\u01b2\u01a5\u019f\u01b5\u01c6\u01c1\u01e3\u01d9\u01dc\u01ed\u01a8\u01aa\u01e6\u01a7\u01e3\u01be\u01b2\u01b3", (byte)111, 66);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderE.restore("\u0574\u0537\u057d\u053b\u0560\u056c\u053d\u053b\u053b\u0563\u057c\u0581\u0583\u0575\u0568\u0543\u0573\u0585\u0584\u0559\u054d\u056b\u057e\u057e\u0569\u056e\u0585\u0574\u0597\u0562\u059a\u056d\u0574\u056c\u057a\u055b\u0598\u058a\u0553\u0576\u058d\u0570\u0594\u059c\u059d\u059d\u0574\u0594\u05a8\u05a9\u056a\u05aa\u05a7\u05b1\u059d\u05aa\u0586\u05a2\u0588\u0588\u05a1\u05ab\u058a\u05a5\u056d\u0588\u058f\u0587\u05be\u05bf\u0589\u057c\u0599\u05c5\u05b3\u059d\u0593\u05b4\u05ba\u05a7\u057d\u0595\u059b\u05cc\u059f\u05b8\u05ba\u05aa\u05d2\u05c3\u05a3\u058d\u05d7\u05a9\u05a7\u0594", (byte)111, 68);
                        encodedStrings[1] = StringDecoderN2.expand("\u0573\u059c\u05a2\u059a\u05a1\u05a7\u0598\u058a\u0596\u0587\u05ab\u059d\u0591\u05a8\u0590\u058b\u05af\u0587\u058a\u0580\u0573\u0581\u057e\u057f", (byte)111, 70);
                        encodedStrings[2] = CodeDecoder.decode("\u01a8\u01b4\u0194\u01b2\u01d1\u0194\u0196\u019c\u01d5\u01b8\u01ce\u01bb\u01af\u0199\u01dc\u01c6\u01bc\u01d9\u01a3\u01b5\u01d6\u01db\u01b5\u01ac\u01bf\u01e1\u01bf\u01b0\u01bb\u01c2\u01f4\u01ae", (byte)111, 65);
                        encodedStrings[3] = StringDecoderE.expand("\u055f\u05a2\u0558\u0596\u0577\u0566\u056a\u0573\u056c\u0564\u0579\u05a4\u0569\u058c\u0591\u05ac\u056e\u05b5\u0584\u05b6\u0570\u0581\u057e\u057f", (byte)111, 70);
                        encodedStrings[4] = StringDecoderTwo.expand("\u059b\u055b\u0591\u0583\u0562\u0586\u0566\u057c\u0569\u05a8\u0589\u05a8\u05a9\u0590\u05a5\u058f\u0572\u0580\u0594\u058e\u0575\u0579\u0586\u0571\u0577\u05b6\u0586\u0593\u05a9\u05ac\u059b\u05b0\u0584\u05a5\u0590\u059c\u05c8\u057f\u05bb\u05c8\u05a5\u0584\u05a2\u0593", (byte)111, 70);
                        encodedStrings[5] = StringDecoderJ2.decode("\u01cd\u018d\u01d0\u01b1\u01c4\u01d8\u01c4\u01ca\u0199\u01d6\u0198\u01be\u01da\u019a\u01b1\u01b5\u01b4\u0199\u01b6\u01a1\u01db\u01e9\u01b0\u01b1", (byte)111, 65);
                        encodedStrings[6] = StringDecoderJ.restore("\u0572\u0532\u0568\u055a\u0539\u055d\u053d\u0553\u0540\u057f\u0560\u0550\u0574\u0547\u0544\u0553\u0545\u0542\u0543\u0588\u056c\u055d\u0547\u055c\u0594\u055e\u0547\u056c\u058a\u0599\u058c\u0575", (byte)111, 68);
                        encodedStrings[7] = StringDecoderH.restore("\u0557\u056f\u0534\u0550\u0568\u054b\u056b\u056f\u053e\u054f\u057d\u0580\u0576\u0563\u0582\u055f\u0562\u0584\u0567\u056d\u0563\u0558\u0555\u0556", (byte)111, 68);
                        encodedStrings[8] = StringDecoderE.unwrap("\u0572\u0532\u0568\u055a\u0539\u055d\u053d\u0553\u0540\u057f\u055e\u0584\u057a\u057a\u0574\u0542\u0583\u056b\u057b\u0576\u0577\u0583\u054d\u0587\u058e\u055c\u055f\u0580\u0592\u058f\u0599\u056c", (byte)111, 67);
                        encodedStrings[9] = ErrorMessages.unwrap("\u0571\u055b\u053d\u0571\u0537\u054e\u057d\u0580\u053d\u0572\u0557\u0545\u053d\u0584\u0565\u0583\u054a\u054a\u0548\u058c\u0585\u057e\u0555\u0556", (byte)111, 67);
                        encodedStrings[10] = StringDecoderC.restore("\u0572\u0532\u0568\u055a\u0539\u055d\u053d\u0553\u0540\u057f\u055f\u0580\u055b\u0572\u0547\u056b\u057c\u0554\u053f\u0561\u0581\u058a\u0591\u058d\u0593\u0567\u0596\u0563\u058b\u054a\u0553\u0585", (byte)111, 68);
                        encodedStrings[11] = StringDecoderA2.unwrap("\u0531\u054b\u056e\u0534\u056d\u0576\u053c\u053c\u055b\u056f\u0561\u0565\u0579\u0560\u0583\u0566\u0564\u0586\u0575\u0565\u0584\u0558\u0555\u0556", (byte)111, 67);
                        encodedStrings[12] = StringDecoderTwo.expand("\u055a\u0574\u0597\u055d\u0596\u059f\u0565\u0565\u0584\u0598\u058c\u058c\u058f\u0590\u057d\u056e\u059c\u0567\u05ac\u0597\u05a7\u05b7\u057e\u057f", (byte)111, 70);
                        encodedStrings[13] = StringDecoderN2.restore("\u0531\u054b\u056e\u0534\u056d\u0576\u053c\u053c\u055b\u056f\u0561\u0563\u0541\u0559\u0579\u055d\u0561\u0576\u0589\u0556\u054b\u0558\u0555\u0556", (byte)111, 68);
                        encodedStrings[14] = StringDecoderN.decode("\u01cd\u018d\u01c3\u01b5\u0194\u01b8\u0198\u01ae\u019b\u01da\u01b8\u01be\u01d3\u01be\u01b2\u01d5\u01b5\u01af\u01a3\u01a0\u01df\u01e9\u01a5\u01d7\u01da\u01e1\u01f1\u01ca\u01ed\u01c9\u01ee\u01ea", (byte)111, 65);
                        encodedStrings[15] = StringDecoderTwo.restore("\u054b\u0576\u0577\u0539\u0553\u0569\u054f\u0562\u056b\u053b\u0563\u057d\u0553\u0559\u0571\u056a\u056a\u0556\u055f\u0576\u058f\u058e\u0555\u0556", (byte)111, 68);
                        encodedStrings[16] = CipherMessageDecoder.reveal("\u055a\u0583\u0584\u0563\u0578\u0569\u057f\u0573\u059a\u0588\u057a\u0573", (byte)111, 69);
                        encodedStrings[17] = StringDecryptor8.reveal("\u056d\u055b\u059e\u0586\u0566\u0593\u0567\u0598\u056c\u057c\u05a4\u058a\u057d\u059b\u05a4\u05a9\u05ae\u058a\u0584\u0575\u0591\u0571\u059b\u058b\u05af\u05b3\u0596\u057b\u0578\u0598\u059d\u059a\u0599\u0592\u05b6\u0598\u0593\u05c3\u0587\u0581\u059f\u05b5\u05ba\u05b0\u05cc\u059e\u05b0\u05ab\u05a2\u05b5\u05d7\u05b7\u05af\u05b1\u059e\u059f", (byte)111, 69);
                        encodedStrings[18] = StringDecoderE.reveal("\u055a\u0574\u0597\u055d\u0596\u059f\u0565\u0565\u0584\u0598\u058b\u056d\u058d\u057b\u057e\u05a8\u0580\u05ae\u057f\u05b8\u05b4\u05a7\u057e\u057f", (byte)111, 69);
                        encodedStrings[19] = StringCipherF.decode("\u01cd\u018d\u01c3\u01b5\u0194\u01b8\u0198\u01ae\u019b\u01da\u01bb\u01d6\u01af\u01de\u01d7\u01b3\u01a0\u01bf\u01a1\u01e8\u01a4\u01de\u01ed\u01bf\u01d6\u01f0\u01be\u01c8\u01a4\u01af\u01aa\u01d4\u01d4\u01f6\u01cc\u01eb\u01e7\u01c7\u01db\u01da\u01c6\u01d8\u01d0\u01c5", (byte)111, 65);
                        encodedStrings[20] = StringCipherF.decode("\u01cd\u018d\u01c3\u01b5\u0194\u01b8\u0198\u01ae\u019b\u01da\u01b9\u01dd\u01d8\u01b9\u01c4\u01e4\u01e5\u01e0\u01bf\u019f\u01d6\u01c3\u01b0\u01b1", (byte)111, 65);
                        encodedStrings[21] = StringDecoderJ2.expand("\u059d\u0560\u05a6\u0564\u0589\u0595\u0566\u0564\u0564\u058c\u05a6\u0587\u058e\u058e\u056f\u056a\u05a3\u058a\u0588\u057f\u05a8\u0585\u0573\u05ba\u0589\u059a\u05b7\u05b9\u05a0\u05c2\u0581\u05b4\u05bd\u059c\u057f\u0580\u059a\u0584\u05bf\u058b\u0583\u05a7\u05c4\u05ca\u05c1\u05be\u05ac\u059e\u05a7\u059f\u0594\u05b8\u05d1\u05a3\u05b3\u05c8\u05b8\u05be\u05a8\u05bd\u05cc\u05bc\u05ca\u059b", (byte)111, 70);
                        encodedStrings[22] = DecoderZeta.reveal("\u056e\u0596\u057c\u05a7\u0567\u0588\u0581\u0596\u0599\u05a9\u05a9\u059a\u057b\u05ad\u05aa\u056d\u057e\u05aa\u0583\u0597\u0573\u0582\u0592\u05a7\u0579\u05ae\u057b\u05bf\u05c0\u05b5\u057c\u05b8\u05c0\u05b0\u05a1\u059a\u0586\u05b5\u05b7\u058a\u05bd\u05be\u059f\u05bd\u05c6\u05cb\u0584\u059b\u059c\u05cc\u05ae\u05c7\u05a2\u05b1\u059e\u059f", (byte)111, 69);
                        encodedStrings[23] = StringDecoderD2.expand("\u0572\u0591\u055d\u055d\u0567\u055b\u0564\u0581\u0581\u057b\u0569\u0584\u0598\u05ae\u0568\u059e\u057f\u0590\u05a9\u058d\u058e\u0577\u0578\u058d\u05b7\u0597\u0594\u0596\u05c0\u05ae\u0582\u059b\u05b2\u0581\u05b0\u05b7\u0595\u05a0\u0596\u05cc\u05ba\u05aa\u05aa\u0593", (byte)111, 70);
                        encodedStrings[24] = StringDecoderFive.decode("\u01a0\u01c8\u01ae\u01d9\u0199\u01ba\u01b3\u01c8\u01cb\u01db\u01dc\u01ae\u01d1\u01d9\u01bc\u01b0\u01b0\u01bd\u01a4\u01b7\u01d9\u01e7\u01b7\u01e2\u01c6\u01aa\u01e0\u01ee\u01c2\u01e0\u01e6\u01c7\u01b2\u01b2\u01b2\u01c9\u01e3\u01fc\u01ca\u01d2\u01c8\u01eb\u01cc\u01ec\u01cb\u01e4\u01de\u01fe\u01d1\u01d8\u01c3\u01f2\u01fd\u01dc\u0209\u01e5\u01e6\u020a\u01ee\u01e0\u0206\u01fe\u01dd\u0209", (byte)111, 65);
                        encodedStrings[25] = StringDecoderD2.expand("\u0570\u0561\u0580\u057d\u055e\u0585\u0589\u0575\u057d\u0579\u0583\u058c\u057f\u057d\u057b\u05ad\u0572\u056f\u0591\u0585\u0575\u05a3\u0575\u0588\u05b4\u05a9\u0595\u0576\u05b1\u057d\u05c0\u05c1", (byte)111, 70);
                        encodedStrings[26] = StringDecoderN2.expand("\u056e\u0596\u057c\u05a7\u0567\u0588\u0581\u0596\u0599\u05a9\u05aa\u057c\u059f\u05a7\u058a\u057e\u057e\u058b\u0572\u0585\u05a7\u05b2\u05ab\u058d\u058e\u05ab\u0590\u05ad\u058d\u0573\u05b1\u05a2\u059d\u057d\u05c4\u05bd\u05a6\u05a6\u0585\u0583\u05cc\u05c4\u059e\u0585\u0588\u05a4\u0589\u05a6\u05d1\u05d5\u05ac\u05c9\u05d8\u05ca\u058c\u05d0\u05d8\u05cc\u05af\u05c7\u05a0\u05cc\u05e0\u05e4", (byte)111, 70);
                        encodedStrings[27] = StringDecoderN2.reveal("\u059c\u059a\u0587\u0596\u0572\u05a9\u059d\u0589\u05a3\u0580\u05a9\u059e\u058f\u058d\u0580\u0573\u056d\u0583\u0594\u058f\u05b1\u05a8\u0584\u05b3\u05a8\u05b6\u057d\u059f\u05b9\u05a9\u0578\u059f\u0595\u057f\u05a3\u05bb\u05a8\u0583\u0584\u059c\u05a3\u05cd\u05ae\u0593", (byte)111, 69);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderN.decode("\u018c\u01d5\u01c0\u01a2\u01ae\u01d1\u01d4\u01aa\u01bc\u01b7\u01da\u01ac\u01df\u01cb\u01c2\u01e0\u01e0\u01da\u01e0\u01d7\u01e5\u01b3\u01b0\u01b1", (byte)111, 65);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderA.restore("\u0551\u0566\u0576\u0558\u0572\u055e\u057b\u053d\u0558\u0570\u0537\u0563\u0582\u0544\u057e\u0542\u0587\u058c\u056c\u058d\u0548\u054a\u0568\u058a\u0552\u056f\u0581\u056e\u0554\u0599\u058d\u0569", (byte)111, 68);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves through rethrowUnchecked without wrapping;
            // thrown from the static initializer, it stops this class from initializing.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Rethrows any Throwable unchanged. The cast to T is erased, so a checked exception escapes
     * without being declared, and the RuntimeException return type lets callers write throw
     * rethrowUnchecked(t); the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links cell 0 on first use to a call site built by the bootstrap method c, then calls the
     * site's target with the index and key. invokeExact requires the String cast and the (int,
     * long) argument types to match the call site's type exactly.
     */
    private static String decryptSite0(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        // If two threads link at once, keep() lets only the first result into the cell, and both
        // go on with that one.
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (LinkageError error) {
                // A LinkageError is stored rather than thrown, so this call and every later one
                // rethrow the same error from get().
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // pass rethrows the target's exception unchanged, including the checked exceptions
            // that a() declares.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle for c itself, shared by every decryptSite method. A reflective
     * failure is turned into a LinkageError by failure() and stored, so it repeats on every later
     * call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(NettyChannelInjector.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match c's signature, (Lookup, String, MethodType) returning Object, or findStatic
     * fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Type of every decryptSite call site and its target, (int, long) returning String; site()
     * checks the linked target against it.
     */
    private static MethodType stringType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as decryptSite0, using cell 2; from here on each decryptSite method owns the
     * cell numbered one above its suffix.
     */
    private static String decryptSite1(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 3; called only from the static block, for the first candidate name of the server class.
     */
    private static String decryptSite2(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite3(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 5; like decryptSite0 to decryptSite3, called only from the static block, so it links
     * while this class initializes.
     */
    private static String decryptSite4(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite5(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 7; supplies attachHandler's anchor name.
     */
    private static String decryptSite6(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 8; supplies the name under which attachHandler adds its BotCheckHandler.
     */
    private static String decryptSite7(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 9; used only for the constructor's injection warning.
     */
    private static String decryptSite8(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 10; gives injectChannel the name of the handler a pipeline must already hold.
     */
    private static String decryptSite9(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 11; gives injectChannel the class-name prefix of parents whose channels are skipped.
     */
    private static String decryptSite10(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 12; anchor after which the legacy ping decoder is added.
     */
    private static String decryptSite11(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite12(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 14; anchor after which the packet encoder is added.
     */
    private static String decryptSite13(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite14(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 16; anchor after which the proxy handler is added.
     */
    private static String decryptSite15(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite16(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 18; anchor after which the AuthHandler handler is added.
     */
    private static String decryptSite17(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite18(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 20; name of the handler that replace swaps for botFilterHandler.
     */
    private static String decryptSite19(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite20(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 22; anchor after which the connection check handler is added.
     */
    private static String decryptSite21(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite22(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 24; format pattern for the numbers in the pipeline listing, read once per failed
     * injection.
     */
    private static String decryptSite23(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(24);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 25; separator placed before each entry of the pipeline listing, fetched once per entry.
     */
    private static String decryptSite24(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(25);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(25, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ead", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 26; message text placed before the pipeline listing in the logged error.
     */
    private static String decryptSite25(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(26);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(26, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 27; used only by reinjectAll's message after a successful retry.
     */
    private static String decryptSite26(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(27);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(27, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 28; gives removeInjectedHandlers its name prefix. The filter lambda calls it once per
     * handler name, and after the first call the linked site and the cached text are reused.
     */
    private static String decryptSite27(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(28);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(28, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Holds, for each cell, either a linked value or the LinkageError from trying to link it. The
     * 29 cells cover the 28 decryptSite methods plus cell 1 for the bootstrap handle.
     */
    private static final class CallSiteLinkage {
        /**
         * AtomicReferenceArray gives a per-slot compare-and-set without locking; once a cell is
         * set it never changes.
         */
        static final AtomicReferenceArray<NettyChannelInjector.CallSiteLinkage> cells = new AtomicReferenceArray<>(29);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Returns whatever the cell holds after the attempt, which is the caller's linkage only if
         * it won the race; a losing value or error is dropped.
         */
        static NettyChannelInjector.CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new NettyChannelInjector.CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on each call, so a cell that failed to link never retries.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals the requested type, arguments[2]; c meets this through asType.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                MethodType targetType = ((CallSite) made).getTarget().type();
                if (!targetType.equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                return made;
            } catch (Error error) {
                // Errors pass through unchanged; anything else, including the two checks above, is
                // wrapped in BootstrapMethodError, a LinkageError that the decryptSite callers
                // catch and store.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Variant for bootstraps that produce a plain value: it requires at least two parameters
         * with a Lookup first, invokes the bootstrap, and passes the result through identity of
         * the class in arguments[2], which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as it is;
         * otherwise the default IncompatibleClassChangeError is replaced by IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError to match the exception's type.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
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

                // The new error's cause is the original cause when there is one, else the
                // exception itself.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * The same unchanged rethrow as rethrowUnchecked, used by the decryptSite methods to pass
         * on whatever the call site's target throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
