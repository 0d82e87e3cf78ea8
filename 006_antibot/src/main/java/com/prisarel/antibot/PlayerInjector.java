/*
 * Hooks handlers into a Bukkit server's Netty network stack by reflection. The static initializer
 * resolves server classes and two field chains once and shares them: one runs from the server
 * object to a connection holder whose List fields hold the listening ChannelFutures, the other
 * from a player's handle down to that player's Channel. start() registers the join listener and
 * calls injectExisting(), which puts the guard handler first in every listening channel's
 * pipeline; if that fails, it tries once more through the scheduler. attach() adds a per-session
 * traffic counter to a player's pipeline, and disable() removes prefixed handlers from online
 * players' pipelines and then the guard handler. Message text and handler names come from an
 * encoded table that is deciphered on demand through cached call sites, so the static block must
 * fill that table before any of those lookups run.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.guava.common.collect.Lists;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Instances keep their own handler objects, recorded channels and disable state, while every
 * reflective lookup is static and shared by all instances.
 */
public class PlayerInjector implements PipelineHook {

    /**
     * Field declared on nmsClass whose type is pipelineClass, taken at ordinal 0. injectExisting
     * reads it from Bukkit.getServer() to reach the server-side connection object.
     */
    private static final Field defaultBlocked;
    /**
     * Field of connectionClass typed as fieldTypeClass, at ordinal 0. It is the first hop of
     * channelOf and is read from the player's handle.
     */
    private static final Field stepSize;
    /**
     * Channel-typed field of decodedCache, at ordinal 0. It is the last hop of channelOf, which
     * casts the value it reads to Channel.
     */
    private static final Field entries;
    /**
     * Field of type decodedCache, looked up on fieldTypeClass and, when that class has none, on
     * its direct superclass. It is the middle hop of channelOf.
     */
    private static final Field innerField;
    /**
     * Field of pipelineClass whose type is handlerClass. It is read from the server-side object to
     * get the holder whose List fields injectExisting scans.
     */
    private static final Field entryFactory;
    /**
     * Method on handlerClass that returns List and takes one handlerClass parameter. It may be
     * null, and then injectExisting leaves pendingFutures unset.
     */
    private static final Method cipherKey;
    /**
     * Class located from two candidate names in the static block; it declares the entries field.
     */
    private static final Class<?> decodedCache;
    /**
     * Class found by two candidate names or, failing those, by the finder lambda in the static
     * block; it declares cipherKey.
     */
    private static final Class<?> handlerClass;
    /**
     * Class found by two candidate names; it declares the entryFactory field and is the type of
     * defaultBlocked.
     */
    private static final Class<?> pipelineClass;
    /**
     * Handler put at the head of each listening channel's pipeline. The same instance goes into
     * every channel, and removeHandlers takes it out by identity. It stays null until initHandlers
     * runs, which removeHandlers checks.
     */
    private ChannelInboundHandlerAdapter adapter;
    /**
     * Built in initHandlers together with adapter and channelInitializer, each given this
     * injector.
     */
    ChannelInitializer<Channel> encodedStrings;
    ChannelInitializer<Channel> channelInitializer;
    /**
     * List that cipherKey returns for the connection holder; it stays null when cipherKey is null.
     */
    private List<Object> pendingFutures;
    /**
     * Listening channels that received adapter, in the order they were found; removeHandlers walks
     * this list.
     */
    private final List<Channel> channels = Lists.newArrayList();
    /**
     * Set by disable so that a second disable call returns at once; being volatile, a call on
     * another thread sees the change.
     */
    protected volatile boolean active;

    /**
     * Built in start from the rules' cache manager, alert handler, player manager, captcha handler
     * and captcha service; it is null before start runs.
     */
    ConnectionMonitor pluginHolder;
    /**
     * Supplies the services, settings, listener registration and scheduler that start uses.
     */
    final ConnectionMonitorRules rules;
    /**
     * Read once from AllocatorProvider when the object is built.
     */
    final boolean enabled;

    /**
     * Only stores state. The static lookups have already run by the time a constructor can
     * execute, so a failed lookup surfaces when the class is first initialized, not here.
     */
    public PlayerInjector(ConnectionMonitorRules rules) {
        this.enabled = AllocatorProvider.isEnabled();
        this.rules = rules;
    }

    /**
     * Inserts a new TrafficCounterHandler for the session after an existing handler whose name
     * comes from stringSite18, under the name that stringSite19 yields. The int arguments work out
     * to 5 (2560 rotated right by 9) and 6 (Integer.reverse of 0x60000000). Netty's addAfter
     * throws NoSuchElementException when the base name is absent and IllegalArgumentException when
     * the new name is already taken, so a second call on the same channel fails.
     */
    @Override
    public void attach(Channel channel, AntiBotSession session) {
        channel.pipeline().addAfter(stringSite18(capacity, checkFlag ^ windowSeed),
                stringSite19(windowLength, windowMask ^ expiryMaskLow), new TrafficCounterHandler(session));
    }

    /**
     * Each call replaces all three handler objects with new instances bound to this injector.
     */
    private void initHandlers() {
        channelInitializer = new AntiBotChannelInitializer(this);
        encodedStrings = new PipelineInitializer(this);
        adapter = new ConnectionGuardHandler(this);
    }

    /**
     * Walks the server object to the connection-side object through defaultBlocked, then to the
     * holder through entryFactory. It optionally stores the cipherKey result, creates the
     * handlers, and scans the holder's List fields by rising ordinal. The first list whose leading
     * elements are ChannelFutures decides the result: each such future's channel gets adapter at
     * the head of its pipeline and is recorded in channels. Lists that are empty or start with
     * anything else are skipped, and a RuntimeException ends the search when the ordinals run out
     * first.
     */
    @SuppressWarnings("unchecked")
    private void injectExisting() throws ReflectiveOperationException {
        // The server object is read through a field declared on nmsClass, so it must be an
        // instance of that class or a subclass, or Field.get throws IllegalArgumentException.
        Object server = defaultBlocked.get(Bukkit.getServer());
        Object serverConnections = entryFactory.get(server);
        boolean pending = true;
        // cipherKey is optional. It is invoked with null as receiver, which Method.invoke accepts
        // only for a static method.
        if (cipherKey != null) {
            pendingFutures = (List<Object>) cipherKey.invoke(null, serverConnections);
        }

        // The handlers are created only after the reflective reads succeed, so a failure above
        // leaves the previous adapter in place.
        initHandlers();
        // Ordinal among the holder's List-typed fields; 0 asks for the first one.
        int fieldIndex = 0;

        // Walks the List fields of the connection holder until one of them holds ChannelFutures.
        while (pending) {
            Field field = ReflectionUtil.findFieldAt(serverConnections.getClass(), List.class, fieldIndex);
            // No List field exists at this ordinal. The message joins stringSite20, the ordinal
            // reached, stringSite21, the holder's canonical class name and stringSite22.
            if (field == null) {
                throw new RuntimeException(stringSite20(logFlag & logCode, logSeed) + fieldIndex + stringSite21(sessionFlag & entries2, fileFlag) +
                        serverConnections.getClass().getCanonicalName() + stringSite22(deferredFlag, indexOffset));
            }

            // The unchecked cast assumes List<Object>; only elements that turn out to be
            // ChannelFuture are used.
            List<Object> futures = (List<Object>) field.get(serverConnections);
            for (Object future : futures) {
                // A non-future element ends this list, and later elements are not examined. If
                // even the first element fails this test, pending stays true and the next List
                // field is tried.
                if (!(future instanceof ChannelFuture)) {
                    break;
                }

                Channel channel = ((ChannelFuture) future).channel();
                channels.add(channel);
                // Without a name argument, Netty generates one from the handler class. Putting the
                // handler at the head lets it see inbound events on the listening channel before
                // any handler already there.
                channel.pipeline().addFirst(adapter);
                // Finding any future marks the search as done, but the rest of this list is still
                // processed.
                pending = false;
            }
            ++fieldIndex;
        }
    }

    /**
     * rejectFlag is Integer.reverse(Integer.MIN_VALUE), which is 1, so the first call sets active
     * to true and proceeds, and every later call returns at the check.
     */
    @Override
    public void disable() {
        if (active) {
            return;
        }
        active = rejectFlag != 0;

        // Each player's removal is posted to that channel's event loop, so it runs in order with
        // the channel's I/O rather than on the calling thread, and disable returns before the
        // removals finish. channelOf throws RuntimeException when the reflective chain fails for a
        // player, and that stops the loop for the remaining players.
        for (Player player : ServerBridge.getOnlinePlayers()) {
            Channel channel = channelOf(player);
            channel.eventLoop().execute(() -> {
                ChannelPipeline channelPipeline = channel.pipeline();

                // Names are gathered from toMap() first and removed afterwards. The prefix comes
                // from stringSite24 with int argument 7 (Integer.reverse of 0xE0000000), and every
                // handler whose name starts with it is removed, whichever code added it.
                channelPipeline.toMap().keySet().stream()
                        .filter(name -> name.startsWith(stringSite24(prefixSiteIndex, ignoredFlag ^ rawFlag)))
                        .forEach(channelPipeline::remove);
            });
        }
        // Runs straight after the per-player tasks are posted, without waiting for them to
        // complete.
        removeHandlers();
    }

    @Override
    public void start() {
        // pluginHolder is built before anything else, so it exists even when injection fails.
        this.pluginHolder = new ConnectionMonitor(
                this.rules.getCacheManager(), this.rules.getAlertHandler(), this.rules.getPlayerManager(),
                this.rules.getCaptchaHandler(), this.rules.getCaptchaService());

        PlayerActionHandler actionHandler = this.rules.getSettings();
        // listenerOptionCount evaluates to 0, so an empty option array is passed.
        this.rules.registerListener(new JoinListener(this, actionHandler), new ListenerOption[listenerOptionCount]);
        try {
            // Any Exception from the first attempt, including the RuntimeException raised when the
            // List fields run out, leads to the retry path.
            this.injectExisting();
        } catch (Exception e) {
            // The notice text comes from stringSite25 with int argument 0.
            AntiBotLogger.info(stringSite25(retryNoticeIndex, expiryDuration ^ entryFlag));
            // The retry runs injectExisting once more through the rules' scheduler. retryFlag is
            // Integer.reverse(0), which is 0, so the first argument is false. Only
            // ReflectiveOperationException is caught inside the task, so a RuntimeException on the
            // retry propagates out of the task to the scheduler.
            this.rules.getScheduler().runTask(retryFlag != 0, () -> {
                try {
                    this.injectExisting();
                    AntiBotLogger.info(stringSite26(maxAge, sweepFlag ^ keepFlag));
                } catch (ReflectiveOperationException retryError) {
                    AntiBotLogger.warn(stringSite27(cacheCapacity, decodeSlots));
                }

            });
        }
    }

    /**
     * Follows handle, stepSize, innerField and entries to the player's Netty Channel. Each hop
     * reads with Field.get, so a null object along the way gives a NullPointerException, which is
     * not caught here. Only reflective failures are wrapped, in a RuntimeException whose message
     * ends with the player.
     */
    public Channel channelOf(Player player) {
        try {
            Object handle = ServerReflection.getHandle(player);
            Object playerHorse = stepSize.get(handle);
            Object entry = innerField.get(playerHorse);
            return (Channel) entries.get(entry);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(stringSite23(baseCount, loopStart ^ copyStart) + player, e);
        }
    }

    /**
     * Removes adapter from each recorded listening channel on that channel's event loop. It
     * returns at once when injectExisting never reached initHandlers. Netty's
     * NoSuchElementException means adapter was already gone and is ignored, so repeated calls do
     * no further work.
     */
    private void removeHandlers() {
        if (this.adapter == null) {
            return;
        }

        for (Channel channel : this.channels) {
            // The pipeline is fetched on the calling thread; only the removal runs on the event
            // loop.
            ChannelPipeline pipeline = channel.pipeline();
            channel.eventLoop().execute(() -> {
                try {
                    pipeline.remove(adapter);
                } catch (NoSuchElementException ignored) {
                }
            });
        }
    }

    /**
     * These values are fixed in the static block and feed the stringSite arguments, array sizes
     * and slots, field ordinals and branch flags whose low bit picks a result. They are not final,
     * but no code in this class writes them after initialization.
     */
    private static long expiryDuration;
    private static long entryFlag;
    private static int retryFlag;
    private static int rejectFlag;
    private static int logFlag;
    private static int logCode;
    private static long logSeed;
    private static int sessionFlag;
    private static int entries2;
    private static long fileFlag;
    private static int deferredFlag;
    private static long indexOffset;
    private static int baseCount;
    private static long loopStart;
    private static long copyStart;
    private static int capacity;
    private static long checkFlag;
    private static long windowSeed;
    private static int windowLength;
    private static long windowMask;
    private static long expiryMaskLow;
    private static int prefixSiteIndex;
    private static long ignoredFlag;
    private static long rawFlag;
    private static int maxAge;
    private static long sweepFlag;
    private static long keepFlag;
    private static int cacheCapacity;
    private static long decodeSlots;
    private static int entityErrorIndex;
    private static long entityErrorKey;
    private static int addressParamCount;
    private static int addressParamIndex;
    private static int portParamIndex;
    private static int constructorIndex;
    private static int constructorParamCount;
    private static int constructorParamIndex;
    private static int paramMatchFlag;
    private static int paramMismatchFlag;
    private static int constructorCount;
    private static int countMatchFlag;
    private static int countMismatchFlag;
    private static int decryptedCacheSize;
    private static int encodedTableSize;
    private static int writeIndex;
    private static int connectionErrorMask;
    private static long connectionErrorKey;
    private static int fieldTypeErrorIndex;
    private static long fieldTypeErrorKey;
    private static int nmsErrorIndex;
    private static long nmsErrorKeyHigh;
    private static long nmsErrorKeyLow;
    private static int cacheNamesSize;
    private static int cacheFirstNameSlot;
    private static int cacheFirstNameIndex;
    private static int cacheFirstNameMask;
    private static long cacheFirstNameKey;
    private static int cacheSecondNameSlot;
    private static int cacheSecondNameIndex;
    private static long cacheSecondNameKeyHigh;
    private static long cacheSecondNameKeyLow;
    private static int cacheErrorIndex;
    private static long cacheErrorKey;
    private static int pipelineNamesSize;
    private static int pipelineFirstNameSlot;
    private static int pipelineFirstNameIndex;
    private static long pipelineFirstNameKeyHigh;
    private static long pipelineFirstNameKeyLow;
    private static int pipelineSecondNameSlot;
    private static int pipelineSecondNameIndex;
    private static long pipelineSecondNameKey;
    private static int pipelineErrorIndex;
    private static long pipelineErrorKeyHigh;
    private static long pipelineErrorKeyLow;
    private static int handlerNamesSize;
    private static int handlerFirstNameSlot;
    private static int handlerFirstNameIndex;
    private static long handlerFirstNameKeyHigh;
    private static long handlerFirstNameKeyLow;
    private static int handlerSecondNameSlot;
    private static int handlerSecondNameIndex;
    private static long handlerSecondNameKeyHigh;
    private static long handlerSecondNameKeyLow;
    private static int handlerErrorIndex;
    private static long handlerErrorKey;
    private static int stepSizeOrdinal;
    private static int stepSizeErrorIndex;
    private static int stepSizeErrorMask;
    private static long stepSizeErrorKey;
    private static int innerFieldOrdinal;
    private static int innerFieldSuperOrdinal;
    private static int innerFieldErrorIndex;
    private static int innerFieldErrorMask;
    private static long innerFieldErrorKey;
    private static int entriesOrdinal;
    private static int entriesErrorIndex;
    private static long entriesErrorKeyHigh;
    private static long entriesErrorKeyLow;
    private static int defaultBlockedOrdinal;
    private static int defaultBlockedErrorIndex;
    private static long defaultBlockedErrorKey;
    private static int entryFactoryOrdinal;
    private static int entryFactoryErrorIndex;
    private static long entryFactoryErrorKey;
    private static int methodParamCount;
    private static int methodParamIndex;
    /**
     * Its initializer comes before the static block in the text, so it already holds 0 (zero
     * rotated stays zero) when that block runs; start uses it as the listener option array length.
     */
    private static int listenerOptionCount = 0 >>> 208 | 0 << ~208 + 1;
    /**
     * Integer.reverse(0) is 0; it is the int argument for the notice logged when the first
     * injection attempt fails.
     */
    private static int retryNoticeIndex = Integer.reverse(0);

    /**
     * Cache with one slot per table entry; each slot stays null until a() fills it, and then holds
     * the deciphered text.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 entries written by initStrings; a() deciphers the entry at its index.
     */
    private static String[] hitResult;
    /**
     * Set in initStrings and XORed there with a constant to form that method's own key.
     */
    private static long decryptSeed;

    static {
        // Order matters. Every constant is assigned first, then both 28-slot arrays are allocated
        // and initStrings fills the table, and only after that do the lookups run, because every
        // error message and class name below comes through a stringSite call. A RuntimeException
        // anywhere here aborts class initialization, which the JVM reports as
        // ExceptionInInitializerError; later uses of the class then fail with
        // NoClassDefFoundError.
        expiryDuration = Long.reverse(6808861366152576975L);
        entryFlag = Long.reverse(-2449958197289549824L);
        retryFlag = Integer.reverse(0);
        // Integer.reverse moves bit 31 of Integer.MIN_VALUE to bit 0, giving 1.
        rejectFlag = Integer.reverse(Integer.MIN_VALUE);
        // The form x >>> n | x << ~n + 1 equals Integer.rotateRight(x, n), because ~n + 1 is -n
        // and int shifts use only the low five bits of the count. Here 33554432 is 2^25, and
        // rotating it right by 25 gives 1. The trailing & ~0 masks with -1 and changes nothing.
        logFlag = (33554432 >>> 25 | 33554432 << ~25 + 1) & ~0;
        logCode = Integer.reverse(-1);
        logSeed = Long.reverse(-9187924510267424817L);
        sessionFlag = 2097152 >>> 20 | 2097152 << -20;
        entries2 = Integer.reverse(-1);
        fileFlag = Long.reverse(-9187924510267424817L);
        deferredFlag = Integer.reverse(-1073741824);
        indexOffset = Long.reverse(-9187924510267424817L);
        // 177 mod 32 is 17, so 2^19 rotated right by 17 gives 4, the int argument of the channelOf
        // error message.
        baseCount = 524288 >>> 177 | 524288 << ~177 + 1;
        loopStart = Long.reverse(6808861366152576975L);
        copyStart = Long.reverse(-2449958197289549824L);
        // 2560 is 5 << 9, so rotating right by 9 gives 5; the shift of -9 acts as a left shift by
        // 23.
        capacity = 2560 >>> 9 | 2560 << -9;
        checkFlag = Long.reverse(6808861366152576975L);
        windowSeed = Long.reverse(-2449958197289549824L);
        windowLength = Integer.reverse(1610612736);
        windowMask = Long.reverse(6808861366152576975L);
        expiryMaskLow = Long.reverse(-2449958197289549824L);
        prefixSiteIndex = Integer.reverse(-536870912);
        ignoredFlag = Long.reverse(6808861366152576975L);
        rawFlag = Long.reverse(-2449958197289549824L);
        maxAge = (64 >>> 131 | 64 << ~131 + 1) & ~0;
        sweepFlag = Long.reverse(6808861366152576975L);
        keepFlag = Long.reverse(-2449958197289549824L);
        cacheCapacity = Integer.reverse(-1879048192);
        decodeSlots = Long.reverse(-9187924510267424817L);
        entityErrorIndex = Integer.reverse(1342177280);
        entityErrorKey = Long.reverse(-9187924510267424817L);
        // 262144 is 2^18, and 177 mod 32 is 17, so the result is 2: the length of the
        // (InetAddress, int) parameter array, whose slots 0 and 1 are set by the next two values.
        addressParamCount = 262144 >>> 177 | 262144 << -177;
        addressParamIndex = (0 >>> 227 | 0 << ~227 + 1) & ~0;
        portParamIndex = Integer.reverse(Integer.MIN_VALUE);
        constructorIndex = (0 >>> 214 | 0 << ~214 + 1) & ~0;
        constructorParamCount = Integer.reverse(Integer.MIN_VALUE);
        constructorParamIndex = 0 >>> 32 | 0 << -32;
        // paramMatchFlag is 1 and paramMismatchFlag is 0, and likewise countMatchFlag is 1 and
        // countMismatchFlag is 0, so in the finder a passing test yields true and a failing one
        // yields false.
        paramMatchFlag = Integer.reverse(Integer.MIN_VALUE);
        paramMismatchFlag = Integer.reverse(0);
        constructorCount = Integer.reverse(Integer.MIN_VALUE);
        countMatchFlag = Integer.reverse(Integer.MIN_VALUE);
        countMismatchFlag = 0 >>> 145 | 0 << ~145 + 1;
        // 0xC0000001 rotated right by 28 (252 mod 32) is 0x1C, so 28 cache slots.
        decryptedCacheSize = (-1073741823 >>> 252 | -1073741823 << ~252 + 1) & ~0;
        // 3670016 is 7 << 19, and rotating it right by 17 (241 mod 32) gives 28, matching the 28
        // entries that initStrings writes.
        encodedTableSize = (3670016 >>> 241 | 3670016 << ~241 + 1) & ~0;
        // 720896 is 11 << 16 and 144 mod 32 is 16, so writeIndex is 11, and the & with
        // connectionErrorMask (-1) keeps it.
        writeIndex = 720896 >>> 144 | 720896 << -144;
        connectionErrorMask = Integer.reverse(-1);
        connectionErrorKey = Long.reverse(-9187924510267424817L);
        fieldTypeErrorIndex = 1610612736 >>> 123 | 1610612736 << -123;
        fieldTypeErrorKey = Long.reverse(-9187924510267424817L);
        nmsErrorIndex = Integer.reverse(-1342177280);
        nmsErrorKeyHigh = Long.reverse(6808861366152576975L);
        nmsErrorKeyLow = Long.reverse(-2449958197289549824L);
        // Each name list has two slots: Integer.reverse(0x40000000) is 2, the first slot is 0, and
        // the second is 1 (2^19 rotated right by 51 mod 32, which is 19).
        cacheNamesSize = Integer.reverse(1073741824);
        cacheFirstNameSlot = Integer.reverse(0);
        cacheFirstNameIndex = Integer.reverse(1879048192);
        cacheFirstNameMask = -1 >>> 200 | -1 << -200;
        cacheFirstNameKey = Long.reverse(-9187924510267424817L);
        cacheSecondNameSlot = 524288 >>> 51 | 524288 << -51;
        cacheSecondNameIndex = 15360 >>> 74 | 15360 << ~74 + 1;
        cacheSecondNameKeyHigh = Long.reverse(6808861366152576975L);
        cacheSecondNameKeyLow = Long.reverse(-2449958197289549824L);
        cacheErrorIndex = (8192 >>> 73 | 8192 << ~73 + 1) & ~0;
        cacheErrorKey = Long.reverse(-9187924510267424817L);
        pipelineNamesSize = Integer.reverse(1073741824);
        pipelineFirstNameSlot = (0 >>> 56 | 0 << ~56 + 1) & ~0;
        pipelineFirstNameIndex = Integer.reverse(-2013265920);
        pipelineFirstNameKeyHigh = Long.reverse(6808861366152576975L);
        pipelineFirstNameKeyLow = Long.reverse(-2449958197289549824L);
        pipelineSecondNameSlot = (131072 >>> 145 | 131072 << -145) & ~0;
        pipelineSecondNameIndex = Integer.reverse(1207959552);
        pipelineSecondNameKey = Long.reverse(-9187924510267424817L);
        pipelineErrorIndex = Integer.reverse(-939524096);
        pipelineErrorKeyHigh = Long.reverse(6808861366152576975L);
        pipelineErrorKeyLow = Long.reverse(-2449958197289549824L);
        handlerNamesSize = Integer.reverse(1073741824);
        handlerFirstNameSlot = Integer.reverse(0);
        handlerFirstNameIndex = 80 >>> 194 | 80 << ~194 + 1;
        handlerFirstNameKeyHigh = Long.reverse(6808861366152576975L);
        handlerFirstNameKeyLow = Long.reverse(-2449958197289549824L);
        handlerSecondNameSlot = Integer.reverse(Integer.MIN_VALUE);
        handlerSecondNameIndex = Integer.reverse(-1476395008);
        handlerSecondNameKeyHigh = Long.reverse(6808861366152576975L);
        handlerSecondNameKeyLow = Long.reverse(-2449958197289549824L);
        handlerErrorIndex = Integer.reverse(1744830464);
        handlerErrorKey = Long.reverse(-9187924510267424817L);
        // This and the other field ordinals below all work out to 0, which asks for the first
        // field of the requested type.
        stepSizeOrdinal = (0 >>> 57 | 0 << -57) & ~0;
        stepSizeErrorIndex = Integer.reverse(-402653184);
        stepSizeErrorMask = -1 >>> 83 | -1 << ~83 + 1;
        stepSizeErrorKey = Long.reverse(-9187924510267424817L);
        innerFieldOrdinal = Integer.reverse(0);
        innerFieldSuperOrdinal = (0 >>> 82 | 0 << -82) & ~0;
        innerFieldErrorIndex = 6 >>> 62 | 6 << -62;
        innerFieldErrorMask = Integer.reverse(-1);
        innerFieldErrorKey = Long.reverse(-9187924510267424817L);
        entriesOrdinal = Integer.reverse(0);
        entriesErrorIndex = 102400 >>> 140 | 102400 << ~140 + 1;
        entriesErrorKeyHigh = Long.reverse(6808861366152576975L);
        entriesErrorKeyLow = Long.reverse(-2449958197289549824L);
        defaultBlockedOrdinal = (0 >>> 176 | 0 << ~176 + 1) & ~0;
        defaultBlockedErrorIndex = Integer.reverse(1476395008);
        defaultBlockedErrorKey = Long.reverse(-9187924510267424817L);
        entryFactoryOrdinal = 0 >>> 5 | 0 << ~5 + 1;
        entryFactoryErrorIndex = (14155776 >>> 243 | 14155776 << -243) & ~0;
        entryFactoryErrorKey = Long.reverse(-9187924510267424817L);
        // 2^23 rotated right by 23 (215 mod 32) is 1, so cipherKey is looked up with one parameter
        // at index 0.
        methodParamCount = (8388608 >>> 215 | 8388608 << -215) & ~0;
        methodParamIndex = (0 >>> 178 | 0 << ~178 + 1) & ~0;
        // Both arrays must exist before initStrings runs and before the first stringSite call.
        decryptedStrings = new String[decryptedCacheSize];
        hitResult = new String[encodedTableSize];
        initStrings();
        // Each ServerReflection class is checked before use, and each absent one fails with its
        // own message.
        if (ServerReflection.connectionClass == null)
            throw new RuntimeException(stringSite0(writeIndex & connectionErrorMask, connectionErrorKey));
        if (ServerReflection.fieldTypeClass == null)
            throw new RuntimeException(stringSite1(fieldTypeErrorIndex, fieldTypeErrorKey));
        if (ServerReflection.nmsClass == null)
            throw new RuntimeException(stringSite2(nmsErrorIndex, nmsErrorKeyHigh ^ nmsErrorKeyLow));
        String[] cacheNames = new String[cacheNamesSize];
        cacheNames[cacheFirstNameSlot] = stringSite3(cacheFirstNameIndex & cacheFirstNameMask, cacheFirstNameKey);
        cacheNames[cacheSecondNameSlot] = stringSite4(cacheSecondNameIndex, cacheSecondNameKeyHigh ^ cacheSecondNameKeyLow);
        // A null result is treated as neither candidate name resolving.
        decodedCache = ServerReflection.findClass(cacheNames);
        if (decodedCache == null)
            throw new RuntimeException(stringSite5(cacheErrorIndex, cacheErrorKey));
        String[] pipelineNames = new String[pipelineNamesSize];
        pipelineNames[pipelineFirstNameSlot] = stringSite6(pipelineFirstNameIndex, pipelineFirstNameKeyHigh ^ pipelineFirstNameKeyLow);
        pipelineNames[pipelineSecondNameSlot] = stringSite7(pipelineSecondNameIndex, pipelineSecondNameKey);
        pipelineClass = ServerReflection.findClass(pipelineNames);
        if (pipelineClass == null)
            throw new RuntimeException(stringSite8(pipelineErrorIndex, pipelineErrorKeyHigh ^ pipelineErrorKeyLow));
        // Picks a public return type of the entity class whose constructor takes only the entity class
        // and which declares a method taking (InetAddress, int).
        Callable<Class<?>> finder = () -> {
            // The entity class is checked only when the finder runs, and whether it runs is up to
            // findClassOr.
            if (ServerReflection.entityClass == null) {
                throw new RuntimeException(stringSite9(entityErrorIndex, entityErrorKey));
            }
            // The public-method filter happens before mapping to return types, so the same return
            // type can appear more than once, and findFirst returns the first match.
            // getConstructors counts only public constructors, and getDeclaredMethods has no
            // specified order, so with several matching types the choice can vary between JVMs.
            return Arrays.stream(ServerReflection.entityClass.getDeclaredMethods())
                    .filter(method -> Modifier.isPublic(method.getModifiers()))
                    .map(Method::getReturnType)
                    .filter(candidate -> candidate.getConstructors().length == constructorCount
                            ? (countMatchFlag & 1) != 0
                            : (countMismatchFlag & 1) != 0)
                    .filter(candidate -> {
                        // Reads the first public constructor. The previous filter left exactly
                        // one, so index 0 is always in range.
                        Parameter[] parameters = candidate.getConstructors()[constructorIndex].getParameters();
                        // && binds tighter than ?:, so the whole condition picks between the two
                        // flags: exactly one parameter, of exactly the entity class, yields true.
                        return parameters.length == constructorParamCount
                                && parameters[constructorParamIndex].getType().equals(ServerReflection.entityClass)
                                ? (paramMatchFlag & 1) != 0
                                : (paramMismatchFlag & 1) != 0;
                    })
                    .filter(candidate -> Arrays.stream(candidate.getDeclaredMethods())
                            .anyMatch(method -> {
                                Class<?>[] parameterTypes = method.getParameterTypes();
                                // A new array is built for each method compared. Arrays.equals
                                // needs the same length and order, so (InetAddress, int) matches
                                // but (int, InetAddress) does not.
                                Class<?>[] expectedTypes = new Class[addressParamCount];
                                expectedTypes[addressParamIndex] = InetAddress.class;
                                expectedTypes[portParamIndex] = int.class;
                                return Arrays.equals(parameterTypes, expectedTypes);
                            }))
                    .findFirst()
                    .orElse(null);
        };
        String[] handlerNames = new String[handlerNamesSize];
        handlerNames[handlerFirstNameSlot] = stringSite10(handlerFirstNameIndex, handlerFirstNameKeyHigh ^ handlerFirstNameKeyLow);
        handlerNames[handlerSecondNameSlot] = stringSite11(handlerSecondNameIndex, handlerSecondNameKeyHigh ^ handlerSecondNameKeyLow);
        // The finder is passed as the fallback for when the two names do not resolve.
        handlerClass = ServerReflection.findClassOr(finder, handlerNames);
        if (handlerClass == null)
            throw new RuntimeException(stringSite12(handlerErrorIndex, handlerErrorKey));
        stepSize = ReflectionUtil.findFieldAt(ServerReflection.connectionClass, ServerReflection.fieldTypeClass, stepSizeOrdinal);
        if (stepSize == null)
            throw new RuntimeException(stringSite13(stepSizeErrorIndex & stepSizeErrorMask, stepSizeErrorKey));
        // Tried on fieldTypeClass first and then on its superclass; only when both fail does
        // initialization stop.
        Field field = ReflectionUtil.findFieldAt(ServerReflection.fieldTypeClass, decodedCache, innerFieldOrdinal);
        if (field == null) {
            field = ReflectionUtil.findFieldAt(ServerReflection.fieldTypeClass.getSuperclass(), decodedCache, innerFieldSuperOrdinal);
            if (field == null) {
                throw new RuntimeException(stringSite14(innerFieldErrorIndex & innerFieldErrorMask, innerFieldErrorKey));
            }
        }
        innerField = field;
        // Must run after decodedCache is resolved, since the Channel field is looked up on that
        // class.
        entries = ReflectionUtil.findFieldAt(decodedCache, Channel.class, entriesOrdinal);
        if (entries == null)
            throw new RuntimeException(stringSite15(entriesErrorIndex, entriesErrorKeyHigh ^ entriesErrorKeyLow));
        // The field's type must be pipelineClass, so this line needs pipelineClass to be resolved
        // first.
        defaultBlocked = ReflectionUtil.findFieldAt(ServerReflection.nmsClass, pipelineClass, defaultBlockedOrdinal);
        if (defaultBlocked == null)
            throw new RuntimeException(stringSite16(defaultBlockedErrorIndex, defaultBlockedErrorKey));
        // Needs both pipelineClass and handlerClass, so it comes after both class lookups.
        entryFactory = ReflectionUtil.findFieldAt(pipelineClass, handlerClass, entryFactoryOrdinal);
        if (entryFactory == null)
            throw new RuntimeException(stringSite17(entryFactoryErrorIndex, entryFactoryErrorKey));
        // Unlike every lookup above, cipherKey may be null without failing initialization.
        Class<?>[] parameterTypes = new Class[methodParamCount];
        parameterTypes[methodParamIndex] = handlerClass;
        cipherKey = ReflectionUtil.findDeclaredMethod(handlerClass, null, List.class, parameterTypes);
    }

    /**
     * Links a call site. It finds a static method of this class by name, using a method descriptor
     * from BeigeFragments resolved with this class's loader, adapts it to the requested type with
     * asType and wraps it in a MutableCallSite. Any failure, including a type that asType cannot
     * adapt to, becomes a RuntimeException whose message includes the caller name and the type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String caller, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PlayerInjector.class, new String(new byte[]{97},
                    StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(BeigeFragments.fourthPart("", (byte) 56, 68),
                    PlayerInjector.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(CoralFragments.secondPart("", (byte) 56, 66) + caller +
                    CrimsonFragments.secondPart("", (byte) 56, 66) + type.toString(), e);
        }
    }

    // Decrypts one entry of hitResult on first use and caches it; looked up by name in bootstrap().
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is XORed with 0x7b and a fixed 64-bit constant, so each call site
        // brings its own part of the key.
        long key = seed ^ 0x7b ^ 0x73662b8376527797L;

        // Only the first call for an index does cipher work; later calls return the stored String.
        // index must lie in 0 to 27, the size of both arrays, or an ArrayIndexOutOfBoundsException
        // is thrown.
        if (decryptedStrings[index] == null) {
            Cipher decoder;
            SecretKeyFactory secretKeyFactory;
            try {
                decoder = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failing to obtain either engine is reported as a RuntimeException whose message
                // comes from CyanFragments, and the underlying exception is not attached.
                throw new RuntimeException(CyanFragments.fourthPart("", (byte) 60, 68));
            }

            // Spreads the long big-endian over 8 bytes: shifting left by i*8 and then unsigned
            // right by 56 isolates byte i, taken from bits 63-8i down to 56-8i. For example,
            // 0x0102030405060708L gives the bytes 01, 02 and so on up to 08.
            byte[] desKeyData = new byte[8];
            desKeyData[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                desKeyData[i] = (byte) (key << i * 8 >>> 56);
            }
            // DESKeySpec takes the first 8 bytes of the array as key material.
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(desKeyData));
            decoder.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, deciphered in a single doFinal call and read as
            // UTF-8; deciphering errors leave as the checked exceptions this method declares, and
            // the slot stays null.
            decryptedStrings[index] = new String(decoder.doFinal(Base64.getDecoder()
                .decode(hitResult[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Fills hitResult with the encoded entries after building a cipher from a key derived from
     * decryptSeed. Any Throwable, checked or not, is rethrown unchanged through sneakyThrow, and
     * here that aborts class initialization.
     */
    private static void initStrings() {
        try {
            decryptSeed = -865282157110116742L;
            long key = decryptSeed ^ 0x73662b8376527797L;
            Cipher decoder = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] desKeyData = new byte[8];
            desKeyData[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                desKeyData[i] = (byte) (key << i * 8 >>> 56);
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(desKeyData));
            decoder.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            // Only the first table is loaded.
            int encryptedCount = 1;
            // With encryptedCount at 1, the loop body runs only for i = 0, so of the switch cases
            // just case 0 executes, and it writes all 28 slots.
            for (int i = 0; i < encryptedCount; i++) {
                switch (i) {
                    case 0:
                        // Some slots are filled by the same call with the same arguments; for
                        // example, slots 18 and 26 both call TealFragments.firstPart with byte 24
                        // and 65.
                        hitResult[0] = EbonyFragments.sixthPart("", (byte) 24, 70);
                        hitResult[1] = EmeraldFragments.sixthPart("", (byte) 24, 70);
                        hitResult[2] = FuchsiaFragments.thirdPart("", (byte) 24, 67);
                        hitResult[3] = GoldFragments.fourthPart("", (byte) 24, 68);
                        hitResult[4] = IndigoFragments.firstPart("", (byte) 24, 65);
                        hitResult[5] = IvoryFragments.firstPart("", (byte) 24, 65);
                        hitResult[6] = KhakiFragments.secondPart("", (byte) 24, 66);
                        hitResult[7] = LavenderFragments.fifthPart("", (byte) 24, 69);
                        hitResult[8] = LimeFragments.fourthPart("", (byte) 24, 68);
                        hitResult[9] = MagentaFragments.firstPart("", (byte) 24, 65);
                        hitResult[10] = MaroonFragments.secondPart("", (byte) 24, 66);
                        hitResult[11] = NavyFragments.firstPart("", (byte) 24, 65);
                        hitResult[12] = NavyFragments.thirdPart("", (byte) 24, 67);
                        hitResult[13] = OrangeFragments.firstPart("", (byte) 24, 65);
                        hitResult[14] = IndigoFragments.secondPart("", (byte) 24, 66);
                        hitResult[15] = ScarletFragments.firstPart("", (byte) 24, 65);
                        hitResult[16] = EbonyFragments.fourthPart("", (byte) 24, 68);
                        hitResult[17] = LavenderFragments.fourthPart("", (byte) 24, 68);
                        hitResult[18] = TealFragments.firstPart("", (byte) 24, 65);
                        hitResult[19] = CobaltFragments.firstPart("", (byte) 24, 65);
                        hitResult[20] = KhakiFragments.fourthPart("", (byte) 24, 68);
                        hitResult[21] = CrimsonFragments.firstPart("", (byte) 24, 65);
                        hitResult[22] = EbonyFragments.firstPart("", (byte) 24, 65);
                        hitResult[23] = FuchsiaFragments.firstPart("", (byte) 24, 65);
                        hitResult[24] = CyanFragments.thirdPart("", (byte) 24, 67);
                        hitResult[25] = CyanFragments.secondPart("", (byte) 24, 66);
                        hitResult[26] = TealFragments.firstPart("", (byte) 24, 65);
                        hitResult[27] = KhakiFragments.sixthPart("", (byte) 24, 70);
                        break;
                    case 1:
                        hitResult[0] = NavyFragments.thirdPart("", (byte) 24, 67);
                        hitResult[1] = OrangeFragments.sixthPart("", (byte) 24, 70);
                        hitResult[2] = TealFragments.thirdPart("", (byte) 24, 67);
                        hitResult[3] = BronzeFragments.sixthPart("", (byte) 24, 70);
                        hitResult[4] = CoralFragments.fourthPart("", (byte) 24, 68);
                        hitResult[5] = IndigoFragments.firstPart("", (byte) 24, 65);
                        hitResult[6] = CobaltFragments.sixthPart("", (byte) 24, 70);
                        hitResult[7] = CopperFragments.secondPart("", (byte) 24, 66);
                        hitResult[8] = LimeFragments.fifthPart("", (byte) 24, 69);
                        hitResult[9] = SilverFragments.fourthPart("", (byte) 24, 68);
                        hitResult[10] = CrimsonFragments.fourthPart("", (byte) 24, 68);
                        hitResult[11] = MagentaFragments.firstPart("", (byte) 24, 65);
                        hitResult[12] = CrimsonFragments.thirdPart("", (byte) 24, 67);
                        hitResult[13] = SilverFragments.sixthPart("", (byte) 24, 70);
                        hitResult[14] = SlateFragments.sixthPart("", (byte) 24, 70);
                        hitResult[15] = ScarletFragments.secondPart("", (byte) 24, 66);
                        hitResult[16] = IndigoFragments.secondPart("", (byte) 24, 66);
                        hitResult[17] = ScarletFragments.sixthPart("", (byte) 24, 70);
                        hitResult[18] = NavyFragments.fourthPart("", (byte) 24, 68);
                        hitResult[19] = CopperFragments.fifthPart("", (byte) 24, 69);
                        hitResult[20] = UmberFragments.firstPart("", (byte) 24, 65);
                        hitResult[21] = KhakiFragments.fifthPart("", (byte) 24, 69);
                        hitResult[22] = OchreFragments.thirdPart("", (byte) 24, 67);
                        hitResult[23] = SlateFragments.secondPart("", (byte) 24, 66);
                        hitResult[24] = BeigeFragments.fifthPart("", (byte) 24, 69);
                        hitResult[25] = BeigeFragments.secondPart("", (byte) 24, 66);
                        hitResult[26] = CrimsonFragments.secondPart("", (byte) 24, 66);
                        hitResult[27] = CopperFragments.secondPart("", (byte) 24, 66);
                        break;
                    case 2:
                        hitResult[0] = UmberFragments.sixthPart("", (byte) 24, 70);
                        break;
                    case 4:
                        hitResult[0] = CeruleanFragments.firstPart("", (byte) 24, 65);
                        break;
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Throws any Throwable without wrapping it: the cast to T is erased, so a checked exception
     * passes the compiler as unchecked. The RuntimeException return type lets callers write throw
     * sneakyThrow(t); the method never actually returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * One memo cell per link slot, holding either the linked value or the LinkageError that
     * linking produced. The shared 29-slot array gives slot 0 to stringSite0, slot 1 to
     * bootstrapHandle and slots 2 to 28 to stringSite1 through stringSite27.
     */
    private static final class CallSiteCell {
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCell> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(29);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet succeeds only on an empty slot. When threads race, the first cell stored
         * wins, and every caller gets that same cell back from the get that follows, even a caller
         * whose own value lost.
         */
        static CallSiteCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        /**
         * A stored error is rethrown on every call, so a failed link is never retried for that
         * slot.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and checks the result: it must be a
         * CallSite whose target type equals args[2] exactly. Errors pass through unchanged. Any
         * other Throwable, including the ClassCastException and WrongMethodTypeException raised
         * here, is wrapped in BootstrapMethodError, a LinkageError that the stringSite callers
         * then cache.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Rejects a bootstrap with fewer than two parameters or without a Lookup first, before
         * calling it. It then converts the bootstrap's result to the class in args[2] through an
         * identity handle, so a result of the wrong type fails with ClassCastException, wrapped in
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective lookup exception to the matching LinkageError. If its cause already is
         * one, that cause is returned; otherwise it becomes IllegalAccessError, NoSuchMethodError
         * or NoSuchFieldError by exception type, and IncompatibleClassChangeError for anything
         * else. For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError
         * with the same message, whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError linkage = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(e.getMessage());
            }
            // initCause may be called only once, and each error built above was made with a
            // message only and has no cause yet, so this call succeeds.
            linkage.initCause(e.getCause() == null ? e : e.getCause());
            return linkage;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, applied to whatever a call-site target throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * (Lookup, String, MethodType) returning Object, the shape of bootstrap; site passes exactly
     * these three arguments in this order.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class,
            MethodType.class});
    }

    /**
     * (int, long) returning String: the type that every string call site is checked against and
     * invoked with.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Looks up the bootstrap handle once and keeps it in slot 1. A ReflectiveOperationException is
     * turned into a LinkageError by failure and stored, and a LinkageError is stored as it is.
     * cell.get then throws the stored error now and on every later call, so every string site
     * fails the same way.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(PlayerInjector.class,
                        "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Returns the text for (a, b) through the call site cached in slot 0; the first call links it
     * via bootstrapHandle and site. Only LinkageError is cached, so another Error from linking
     * propagates, leaves the slot empty and lets the next call try again. invokeExact needs an
     * exact type match, which holds because site checked the target against (int, long)String and
     * the arguments and cast here are exactly int, long and String. Used for the message about an
     * absent connection class.
     */
    private static String stringSite0(int a, long b) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same linking and caching as stringSite0, using slot 2; gives the message about an absent
     * fieldTypeClass.
     */
    private static String stringSite1(int a, long b) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same as stringSite0 with slot 3; gives the message about an absent nmsClass.
     */
    private static String stringSite2(int a, long b) {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same as stringSite0 with slot 4; gives the first candidate name for the decodedCache class.
     */
    private static String stringSite3(int a, long b) {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same as stringSite0 with slot 5; gives the second candidate name for the decodedCache class.
     */
    private static String stringSite4(int a, long b) {
        CallSiteCell cell = CallSiteCell.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same as stringSite0 with slot 6; gives the message when neither decodedCache name resolves.
     */
    private static String stringSite5(int a, long b) {
        CallSiteCell cell = CallSiteCell.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same as stringSite0 with slot 7; gives the first candidate name for pipelineClass.
     */
    private static String stringSite6(int a, long b) {
        CallSiteCell cell = CallSiteCell.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same as stringSite0 with slot 8; gives the second candidate name for pipelineClass.
     */
    private static String stringSite7(int a, long b) {
        CallSiteCell cell = CallSiteCell.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same as stringSite0 with slot 9; gives the message when pipelineClass cannot be found.
     */
    private static String stringSite8(int a, long b) {
        CallSiteCell cell = CallSiteCell.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same as stringSite0 with slot 10; called inside the finder when the entity class is absent.
     */
    private static String stringSite9(int a, long b) {
        CallSiteCell cell = CallSiteCell.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(10, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same as stringSite0 with slot 11; gives the first candidate name for handlerClass.
     */
    private static String stringSite10(int a, long b) {
        CallSiteCell cell = CallSiteCell.cells.get(11);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(11, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same as stringSite0 with slot 12; gives the second candidate name for handlerClass.
     */
    private static String stringSite11(int a, long b) {
        CallSiteCell cell = CallSiteCell.cells.get(12);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(12, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same as stringSite0 with slot 13; gives the message when neither the names nor the finder
     * produce handlerClass.
     */
    private static String stringSite12(int a, long b) {
        CallSiteCell cell = CallSiteCell.cells.get(13);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(13, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(13, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same as stringSite0 with slot 14; gives the message when the stepSize field cannot be found.
     */
    private static String stringSite13(int a, long b) {
        CallSiteCell cell = CallSiteCell.cells.get(14);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(14, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(14, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same as stringSite0 with slot 15; gives the message when innerField is found neither on
     * fieldTypeClass nor on its superclass.
     */
    private static String stringSite14(int a, long b) {
        CallSiteCell cell = CallSiteCell.cells.get(15);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(15, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(15, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same as stringSite0 with slot 16; gives the message when the Channel field of decodedCache
     * cannot be found.
     */
    private static String stringSite15(int a, long b) {
        CallSiteCell cell = CallSiteCell.cells.get(16);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(16, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(16, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same as stringSite0 with slot 17; gives the message when the defaultBlocked field cannot be
     * found.
     */
    private static String stringSite16(int a, long b) {
        CallSiteCell cell = CallSiteCell.cells.get(17);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(17, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(17, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same as stringSite0 with slot 18; gives the message when the entryFactory field cannot be
     * found.
     */
    private static String stringSite17(int a, long b) {
        CallSiteCell cell = CallSiteCell.cells.get(18);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(18, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(18, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same as stringSite0 with slot 19; attach uses it for the name of the existing handler that
     * the traffic counter follows.
     */
    private static String stringSite18(int a, long b) {
        CallSiteCell cell = CallSiteCell.cells.get(19);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(19, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(19, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same as stringSite0 with slot 20; attach uses it for the name under which the traffic
     * counter is added.
     */
    private static String stringSite19(int a, long b) {
        CallSiteCell cell = CallSiteCell.cells.get(20);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(20, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(20, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same as stringSite0 with slot 21; gives the opening part of the injectExisting error, with
     * int argument 1.
     */
    private static String stringSite20(int a, long b) {
        CallSiteCell cell = CallSiteCell.cells.get(21);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(21, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(21, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same as stringSite0 with slot 22; gives the part between the ordinal and the class name in
     * the injectExisting error, with int argument 2.
     */
    private static String stringSite21(int a, long b) {
        CallSiteCell cell = CallSiteCell.cells.get(22);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(22, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(22, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same as stringSite0 with slot 23; gives the closing part of the injectExisting error, with
     * int argument 3 (Integer.reverse of 0xC0000000).
     */
    private static String stringSite22(int a, long b) {
        CallSiteCell cell = CallSiteCell.cells.get(23);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(23, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(23, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same as stringSite0 with slot 24; gives the channelOf error text that precedes the player.
     */
    private static String stringSite23(int a, long b) {
        CallSiteCell cell = CallSiteCell.cells.get(24);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(24, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(24, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same as stringSite0 with slot 25; gives the handler-name prefix that disable matches.
     */
    private static String stringSite24(int a, long b) {
        CallSiteCell cell = CallSiteCell.cells.get(25);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(25, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(25, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same as stringSite0 with slot 26; gives the notice logged when the first injection attempt
     * fails.
     */
    private static String stringSite25(int a, long b) {
        CallSiteCell cell = CallSiteCell.cells.get(26);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(26, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(26, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same as stringSite0 with slot 27; gives the notice logged when the scheduled retry succeeds,
     * with int argument 8.
     */
    private static String stringSite26(int a, long b) {
        CallSiteCell cell = CallSiteCell.cells.get(27);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(27, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(27, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Same as stringSite0 with slot 28, the last slot of the 29-cell array; gives the warning
     * logged when the retry fails with a reflective exception, with int argument 9.
     */
    private static String stringSite27(int a, long b) {
        CallSiteCell cell = CallSiteCell.cells.get(28);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(28, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(28, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
}
