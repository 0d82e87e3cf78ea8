/*
 * Keeps one outbound Netty client connection to a host taken from the plugin config, retries it on
 * a fixed schedule, and pushes pending address updates over whichever session is current. The
 * constructor loads a public key from a bundled resource, chooses epoll or NIO by probing native
 * epoll, restores a cached server entry and schedules the periodic push. start() builds the event
 * loop group and schedules connect2(), which uses pickServer() to choose an untried host, resolves
 * it and connects, while a listener counts failures and clears the tried-host list on success.
 * setSession(), reset() and stop() change the shared session, connecting and closed state that the
 * scheduled tasks read. Literal strings come from linkedStringN helpers, which lazily link a
 * cached call site per string, and from a(), which decrypts and caches entries of the
 * encodedStrings table filled by loadStrings().
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.guava.common.util.concurrent.ThreadFactoryBuilder;
import com.prisarel.antibot.lib.json.JSONArray;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.channel.epoll.Native;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.channel.unix.FileDescriptor;

import java.io.IOException;
import java.io.InputStream;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class BotShieldConnector {

    /**
     * Picks the channel class in connect2(); it must agree with eventLoopFactory, because an epoll
     * channel can only register on an epoll event loop group and a NIO channel on a NIO group.
     */
    private final boolean useEpoll;
    /**
     * Builds the event loop group from a thread count; start() calls it once with
     * eventLoopThreads.
     */
    private final Function<Integer, EventLoopGroup> eventLoopFactory;
    /**
     * Set once by stop(); start() and each scheduled connect tick check it and return early, so
     * nothing reconnects after shutdown.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Guards connect2() so only one attempt runs at a time; the no-server, unresolved and
     * failed-connect paths, reset() and the catch in start() are what set it again.
     */
    private final AtomicBoolean connecting = new AtomicBoolean();
    /**
     * Source of the config, credentials, storage cache and scheduler used throughout.
     */
    private final AntiBotPlugin plugin;
    /**
     * Supplies the pending set for the periodic push and is cleared by reset().
     */
    private final ConnectionTracker2 settings;
    private final PublicKey publicKey;
    /**
     * Consecutive-failure counter shared by the no-server, unresolved-host and failed-connect
     * paths; a successful connect resets it to failureResetValue.
     */
    private final AtomicInteger failures = new AtomicInteger();
    /**
     * Current session handler; null until setSession() is called and again after reset().
     * isReady(), getSession() and the push task all read it.
     */
    private final AtomicReference<PacketHandler> session = new AtomicReference<>(null);
    /**
     * Null until start() runs; stop() only shuts it down when it is set.
     */
    private EventLoopGroup eventLoopGroup;
    /**
     * Hosts already chosen since the last success or exhaustion; it has its own lock because the
     * connect listener touches it from an event loop thread, outside this object's monitor.
     */
    private final List<String> triedHosts = new ArrayList<>();
    /**
     * Whether session settings have been sent; setSession() only applies a new handler while this
     * is true, and applySession() and resume() overwrite it from flag constants.
     */
    private boolean enabled;
    @Nullable
    private PlayerProfile2 server;

    /**
     * Tested for non-zero in the constructor to set the starting value of enabled.
     */
    private static int initiallyEnabledFlag = Integer.reverse(Integer.MIN_VALUE);

    /**
     * Each stringN group holds the index and key arguments for one linkedStringN call; fields
     * ending A and B are combined at the call site, indexes with & and keys with ^, before being
     * passed on.
     */
    private static int string0Index;
    private static long string0Key;
    private static int string1Index;
    private static long string1KeyA;
    private static long string1KeyB;
    private static int string2Index;
    private static long string2KeyA;
    private static long string2KeyB;
    private static int string3IndexA;
    private static int string3IndexB;
    private static long string3Key;
    private static int string4Index;
    private static long string4KeyA;
    private static long string4KeyB;
    private static int string5Index;
    private static long string5Key;
    private static int string6Index;
    private static long string6KeyA;
    private static long string6KeyB;
    private static int string7Index;
    private static long string7Key;
    private static int string8Index;
    private static long string8KeyA;
    private static long string8KeyB;
    private static int string9IndexA;
    private static int string9IndexB;
    private static long string9Key;
    private static int string10Index;
    private static long string10Key;
    private static int string11IndexA;
    private static int string11IndexB;
    private static long string11Key;
    private static int string12IndexA;
    private static int string12IndexB;
    private static long string12Key;
    private static int string13IndexA;
    private static int string13IndexB;
    private static long string13Key;
    private static int string14Index;
    private static long string14Key;
    private static int string15Index;
    private static long string15Key;
    private static int string16Index;
    private static long string16KeyA;
    private static long string16KeyB;
    private static int string17Index;
    private static long string17Key;
    private static int string18Index;
    private static long string18Key;
    private static int string19Index;
    private static long string19Key;
    private static int string20Index;
    private static long string20Key;
    private static int string21Index;
    private static long string21Key;
    private static int string22Index;
    private static long string22KeyA;
    private static long string22KeyB;
    private static int string23Index;
    private static long string23Key;

    /**
     * Parsing constants for the cached server entry: the expected part count and the positions of
     * the name and address within it.
     */
    private static int serverPartCount;
    private static int serverNameIndex;
    private static int serverAddressIndex;
    /**
     * Scheduling constants: whether the push task runs in async mode, its period in milliseconds,
     * the array size handed to toArray, the event loop thread count, and the connect period in
     * seconds.
     */
    private static int pushAsyncFlag;
    private static long pushIntervalMillis;
    private static int pendingArraySize;
    private static int eventLoopThreads;
    private static long connectIntervalSeconds;
    /**
     * Flag words whose lowest bit (isReady) or non-zero test (the others) decides a boolean
     * result.
     */
    private static int sessionReadyFlag;
    private static int noSessionReadyFlag;
    private static int resumedFlag;
    private static int appliedFlag;
    /**
     * Failure-notice counts are compared for equality with the shared failures counter, and the
     * reset flags decide what connecting is set to after each failure path.
     */
    private static int noServersNoticeCount;
    private static int noServersResetFlag;
    /**
     * Host entry layout: the host is at hostIndex, and the port at portIndex is only read when the
     * entry has at least minHostParts parts; otherwise fallbackPort is used.
     */
    private static int hostIndex;
    private static int minHostParts;
    private static int portIndex;
    private static int defaultPort;
    private static int fallbackPort;
    private static int unresolvedNoticeCount;
    private static int unresolvedResetFlag;
    /**
     * Socket options and the connect timeout passed to the Netty bootstrap in connect2().
     */
    private static int keepAliveFlag;
    private static int noDelayFlag;
    private static int connectTimeoutMillis;
    private static int listStartIndex;
    private static int connectFailureNoticeCount;
    private static int connectFailedResetFlag;
    private static int failureResetValue;
    private static int recoveryNoticeThreshold;
    /**
     * Sizes of the decoded-string cache and of the encoded table; a() reads decodedStrings and
     * encodedStrings at the same index, so both must cover every index passed in.
     */
    private static int decodedStringCount;
    private static int encodedStringCount;

    /**
     * Assigned in loadStrings() and XOR-ed there to form the DES key bytes.
     */
    private static long stringKeySeed;

    /**
     * Lazily filled cache of decrypted strings; a null slot means the entry has not been decrypted
     * yet.
     */
    private static String[] decodedStrings;

    /**
     * Base64 ciphertexts filled by loadStrings(); a() decodes and decrypts them on demand.
     */
    private static String[] encodedStrings;

    // Constants are kept in encoded form and decoded once when the class loads
    static {
        // Every index, key and tuning value is computed with shifts, rotations and Integer.reverse
        // or Long.reverse, so the field values only exist once this block has run.
        string9IndexA = 0 >>> 73 | 0 << -73;
        string9IndexB = -1 >>> 6 | -1 << ~6 + 1;
        string9Key = Long.reverse(-3119186950942454032L);
        string10Index = (8192 >>> 77 | 8192 << ~77 + 1) & ~0;
        string10Key = Long.reverse(-3119186950942454032L);
        string11IndexA = Integer.reverse(1073741824);
        string11IndexB = Integer.reverse(-1);
        string11Key = Long.reverse(-3119186950942454032L);
        string12IndexA = (393216 >>> 177 | 393216 << ~177 + 1) & ~0;
        string12IndexB = (-1 >>> 191 | -1 << ~191 + 1) & ~0;
        string12Key = Long.reverse(-3119186950942454032L);
        string13IndexA = (16777216 >>> 214 | 16777216 << ~214 + 1) & ~0;
        string13IndexB = Integer.reverse(-1);
        string13Key = Long.reverse(-3119186950942454032L);
        string16Index = Integer.reverse(-1610612736);
        string16KeyA = Long.reverse(-7586757781293986064L);
        string16KeyB = Long.reverse(4755801206503243776L);
        string17Index = Integer.reverse(1610612736);
        string17Key = Long.reverse(-3119186950942454032L);
        serverPartCount = Integer.reverse(1073741824);
        serverNameIndex = Integer.reverse(0);
        serverAddressIndex = (32 >>> 165 | 32 << ~165 + 1) & ~0;
        pushAsyncFlag = 67108864 >>> 218 | 67108864 << ~218 + 1;
        pushIntervalMillis = Long.reverse(6845471433603153920L);
        string3IndexA = Integer.reverse(-536870912);
        string3IndexB = Integer.reverse(-1);
        string3Key = Long.reverse(-3119186950942454032L);
        eventLoopThreads = (128 >>> 199 | 128 << ~199 + 1) & ~0;
        connectIntervalSeconds = Long.reverse(-6917529027641081856L);
        string8Index = (16 >>> 193 | 16 << ~193 + 1) & ~0;
        string8KeyA = Long.reverse(-7586757781293986064L);
        string8KeyB = Long.reverse(4755801206503243776L);
        sessionReadyFlag = Integer.reverse(Integer.MIN_VALUE);
        noSessionReadyFlag = Integer.reverse(0);
        string5Index = 150994944 >>> 88 | 150994944 << ~88 + 1;
        string5Key = Long.reverse(-3119186950942454032L);
        string6Index = 163840 >>> 78 | 163840 << -78;
        string6KeyA = Long.reverse(-7586757781293986064L);
        string6KeyB = Long.reverse(4755801206503243776L);
        string7Index = (-1073741822 >>> 94 | -1073741822 << ~94 + 1) & ~0;
        string7Key = Long.reverse(-3119186950942454032L);
        resumedFlag = (4096 >>> 108 | 4096 << ~108 + 1) & ~0;
        appliedFlag = Integer.reverse(0);
        string0Index = 768 >>> 166 | 768 << ~166 + 1;
        string0Key = Long.reverse(-3119186950942454032L);
        noServersNoticeCount = Integer.MIN_VALUE >>> 95 | Integer.MIN_VALUE << -95;
        string1Index = Integer.reverse(-1342177280);
        string1KeyA = Long.reverse(-7586757781293986064L);
        string1KeyB = Long.reverse(4755801206503243776L);
        noServersResetFlag = 0 >>> 220 | 0 << -220;
        hostIndex = Integer.reverse(0);
        minHostParts = Integer.reverse(1073741824);
        portIndex = 4096 >>> 44 | 4096 << -44;
        defaultPort = (1056964677 >>> 119 | 1056964677 << ~119 + 1) & ~0;
        fallbackPort = Integer.reverse(2119237632);
        unresolvedNoticeCount = 49152 >>> 142 | 49152 << ~142 + 1;
        string2Index = 1792 >>> 199 | 1792 << -199;
        string2KeyA = Long.reverse(-7586757781293986064L);
        string2KeyB = Long.reverse(4755801206503243776L);
        unresolvedResetFlag = (0 >>> 161 | 0 << -161) & ~0;
        keepAliveFlag = Integer.reverse(0);
        noDelayFlag = (16384 >>> 46 | 16384 << -46) & ~0;
        connectTimeoutMillis = Integer.reverse(149159936);
        listStartIndex = Integer.reverse(0);
        string21Index = (30720 >>> 107 | 30720 << -107) & ~0;
        string21Key = Long.reverse(-3119186950942454032L);
        string22Index = (67108864 >>> 246 | 67108864 << ~246 + 1) & ~0;
        string22KeyA = Long.reverse(-7586757781293986064L);
        string22KeyB = Long.reverse(4755801206503243776L);
        string23Index = 4456448 >>> 210 | 4456448 << ~210 + 1;
        string23Key = Long.reverse(-3119186950942454032L);
        connectFailureNoticeCount = 1610612736 >>> 253 | 1610612736 << ~253 + 1;
        string19Index = Integer.reverse(1207959552);
        string19Key = Long.reverse(-3119186950942454032L);
        string18Index = (39845888 >>> 53 | 39845888 << -53) & ~0;
        string18Key = Long.reverse(-3119186950942454032L);
        connectFailedResetFlag = Integer.reverse(0);
        failureResetValue = (0 >>> 111 | 0 << ~111 + 1) & ~0;
        recoveryNoticeThreshold = Integer.reverse(-1073741824);
        string20Index = (10 >>> 95 | 10 << ~95 + 1) & ~0;
        string20Key = Long.reverse(-3119186950942454032L);
        string4Index = Integer.reverse(-1476395008);
        string4KeyA = Long.reverse(-7586757781293986064L);
        string4KeyB = Long.reverse(4755801206503243776L);
        pendingArraySize = Integer.reverse(0);
        string15Index = Integer.reverse(1744830464);
        string15Key = Long.reverse(-3119186950942454032L);
        string14Index = Integer.reverse(-402653184);
        string14Key = Long.reverse(-3119186950942454032L);
        decodedStringCount = Integer.reverse(402653184);
        encodedStringCount = Integer.reverse(402653184);
        // Both arrays have to be allocated before loadStrings() writes into encodedStrings and
        // before any a() call touches decodedStrings.
        decodedStrings = new String[decodedStringCount];
        encodedStrings = new String[encodedStringCount];
        // Runs last, after every count is set; any failure inside is rethrown unchanged, so the
        // class fails to initialize instead of running without its strings.
        loadStrings();
    }

    /**
     * The result depends only on whether a session is stored: the lowest bit of sessionReadyFlag
     * when one is present, and of noSessionReadyFlag when none is.
     */
    public boolean isReady() {
        return this.session.get() != null ? (sessionReadyFlag & 1) != 0 : (noSessionReadyFlag & 1) != 0;
    }

    /**
     * One connection attempt, run on each scheduler tick from start(); it is synchronized, and
     * awaitUninterruptibly() at the end holds the monitor until the connect future completes,
     * fails or times out.
     */
    private synchronized void connect2() {
        // With no credentials configured, no attempt is made and connecting is left untouched.
        if (this.plugin.getConfig().getCredentials() == null) {
            return;
        }
        // getAndSet makes the check and the claim a single step: a second caller that arrives
        // while an attempt is in flight sees true and returns.
        if (this.connecting.getAndSet(true)) {
            return;
        }
        Logger2.debug(linkedString0(string0Index, string0Key));
        InetAddress byName;
        int i;
        try {
            // A null result means the primary host list is absent or empty; this counts as a
            // failure.
            String[] ss = this.pickServer();
            if (ss == null) {
                // The warning is logged only when the counter equals the notice count exactly, so
                // a run of failures logs once. Because three paths share the counter, each
                // checking its own count, a mixed run can step past one path's count without that
                // path logging.
                if (this.failures.incrementAndGet() == noServersNoticeCount) {
                    Logger2.warn(linkedString1(string1Index, string1KeyA ^ string1KeyB));
                }
                // Connecting is set from the reset flag instead of false, and that flag decides
                // whether the next tick may try again.
                connecting.set(noServersResetFlag != 0);
                return;
            }
            // Resolution happens on the calling thread; a host that cannot be resolved raises
            // UnknownHostException, which the catch below turns into a counted failure.
            byName = InetAddress.getByName(ss[hostIndex]);
            // For example, with minHostParts parts or more the port is parsed from ss[portIndex],
            // with defaultPort given for text that does not parse; a shorter entry, such as a bare
            // host, goes straight to fallbackPort.
            i = ss.length >= minHostParts ? TextUtils
                    .parseIntegerOrDefault(ss[portIndex], defaultPort)
                    : fallbackPort;
        } catch (UnknownHostException e) {
            // Same counting as the no-server path, with its own notice count.
            if (failures.incrementAndGet() == unresolvedNoticeCount) {
                Logger2.warn(linkedString2(string2Index, string2KeyA ^ string2KeyB));
            }
            connecting.set(unresolvedResetFlag != 0);
            return;
        }
        Bootstrap bootstrap = new Bootstrap();
        // Runs when the connect future completes, on a Netty thread rather than under this
        // object's monitor, which is why triedHosts is locked separately.
        ChannelFutureListener listener = future -> {
            if (!future.isSuccess()) {
                if (failures.incrementAndGet() == connectFailureNoticeCount) {
                    Throwable e = future.cause();
                    // IO failures get a short warning unless debug logging is on; any other cause,
                    // or debug mode, logs the full throwable.
                    if (e instanceof IOException && !Logger2.isDebugEnabled()) {
                        Logger2.warn(linkedString18(string18Index, string18Key));
                    } else {
                        Logger2.error(linkedString19(string19Index, string19Key), e);
                    }
                }
                connecting.set(connectFailedResetFlag != 0);
            } else {
                // After a success every host becomes eligible again, so the next pickServer() sees
                // the full list.
                synchronized (triedHosts) {
                    triedHosts.clear();
                }
                // getAndSet both resets the counter and returns the earlier streak; a recovery
                // message is logged only if that streak reached recoveryNoticeThreshold. On
                // success connecting is not cleared, so later ticks return early until reset()
                // clears it.
                if (failures.getAndSet(failureResetValue) >= recoveryNoticeThreshold) {
                    Logger2.info(linkedString20(string20Index, string20Key));
                }
            }
        };
        // eventLoopGroup must be non-null here, so connect2() relies on start() having created it
        // first.
        bootstrap.group(eventLoopGroup)
                .channel(useEpoll ? EpollSocketChannel.class : NioSocketChannel.class)
                .handler(new ConnectorChannelInitializer(this))
                .option(ChannelOption.SO_KEEPALIVE, keepAliveFlag != 0)
                .option(ChannelOption.TCP_NODELAY, noDelayFlag != 0)
                .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectTimeoutMillis)
                .connect(byName, i)
                .addListener(listener)
                .awaitUninterruptibly();
    }

    /**
     * Stores the handler first so getSession() and the push task see it, then sends settings right
     * away only if enabled is already true; otherwise resume() does it later.
     */
    public synchronized void setSession(PacketHandler handler) {
        this.session.set(handler);
        if (this.enabled) {
            this.applySession(handler);
        }
    }

    /**
     * Creates the event loop group, then schedules connect2() with no initial delay and a period
     * of connectIntervalSeconds. Returns early once stop() has run.
     */
    public void start() {
        if (this.closed.get()) {
            return;
        }
        Logger2.info(linkedString3(string3IndexA & string3IndexB, string3Key));
        this.eventLoopGroup = this.eventLoopFactory.apply(eventLoopThreads);
        // The task checks closed itself because the scheduler keeps calling it after stop().
        this.plugin.getScheduler().schedule(true, () -> {
            if (this.closed.get()) {
                return;
            }
            try {
                this.connect2();
            } catch (Exception e) {
                this.connecting.set(false);
                Logger2.error(linkedString4(string4Index, string4KeyA ^ string4KeyB), e);
            }
        }, 0L, connectIntervalSeconds, TimeUnit.SECONDS);
    }

    /**
     * Persists the profile as name, separator and address joined into one string under a cache
     * key, then updates the in-memory server and notifies the plugin.
     */
    public synchronized void setServer(PlayerProfile2 profile) {
        FileDataCache store = this.plugin.getStorage().getCache();
        store.setString(linkedString5(string5Index, string5Key),
                profile.getName() + linkedString6(string6Index, string6KeyA ^ string6KeyB) + profile.getAddress());
        try {
            // A failed save is logged and not thrown, so the in-memory server and the plugin
            // callback still update even though the cache may be stale.
            store.save();
        } catch (Exception e) {
            Logger2.error(linkedString7(string7Index, string7Key), e);
        }
        this.server = profile;
        this.plugin.accept(this.plugin);
    }

    /**
     * Drops the session, allows a new connect attempt on the next tick and clears the tracker's
     * state; enabled is left unchanged.
     */
    public synchronized void reset() {
        this.session.set(null);
        this.connecting.set(false);
        this.settings.clear();
    }

    /**
     * getAndSet makes shutdown run once even when stop() is called repeatedly or concurrently.
     */
    public void stop() {
        if (this.closed.getAndSet(true)) {
            return;
        }
        Logger2.info(linkedString8(string8Index, string8KeyA ^ string8KeyB));
        // The group is null if start() never ran; syncUninterruptibly blocks until the graceful
        // shutdown has finished.
        if (this.eventLoopGroup != null) {
            this.eventLoopGroup.shutdownGracefully().syncUninterruptibly();
        }
    }

    /**
     * Construction loads the public key, probes epoll, restores the cached server and schedules
     * the pending-address push, all before start() is called.
     */
    public BotShieldConnector(AntiBotPlugin plugin, ConnectionTracker2 settings) {
        this.enabled = initiallyEnabledFlag != 0;
        this.plugin = plugin;
        this.settings = settings;
        // The return value is ignored; the call only links cell 10 ahead of later use.
        linkedString9(string9IndexA & string9IndexB, string9Key);
        // try-with-resources closes the stream and accepts a null resource, which the check below
        // then rejects.
        try (InputStream in = StringCrypto
                .getResource(linkedString10(string10Index, string10Key))) {
            // A missing resource, or one reporting no available bytes, is fatal: construction
            // throws rather than leaving publicKey unset.
            if (in != null && in.available() != 0) {
                publicKey = SecureKeyCipher.toPublicKey(StringCrypto.readAll(in));
            } else {
                throw new RuntimeException(linkedString11(string11IndexA & string11IndexB, string11Key));
            }
        } catch (IOException e) {
            // IO and key-parsing failures are both wrapped in unchecked exceptions, each with its
            // own message.
            throw new RuntimeException(linkedString12(string12IndexA & string12IndexB, string12Key), e);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(linkedString13(string13IndexA & string13IndexB, string13Key), e);
        }

        // determine if runtime is epoll-enabled
        FileDescriptor epollFd = null;
        // Both descriptors start out null so that the finally block closes only the ones that were
        // actually created.
        FileDescriptor eventFd = null;
        boolean isEpollEnabled = false;
        Function<Integer, EventLoopGroup> eventLoopFactory;
        try {
            // Creating an epoll descriptor and an event descriptor proves the native transport
            // works; any Throwable, including a linkage error when the native library is absent,
            // falls through to the NIO factory.
            epollFd = Native.newEpollCreate();
            eventFd = Native.newEventFd();
            // Each factory names its threads with a format string and creates a group of the
            // requested size; it only runs later, when start() applies it.
            eventLoopFactory = (Function<Integer, EventLoopGroup>) integer -> {
                ThreadFactory factory = new ThreadFactoryBuilder()
                        .setNameFormat(linkedString14(string14Index, string14Key))
                        .build();
                return new EpollEventLoopGroup(integer, factory);
            };
            isEpollEnabled = true;
        } catch (Throwable t) {
            eventLoopFactory = (Function<Integer, EventLoopGroup>) integer -> {
                ThreadFactory factory = new ThreadFactoryBuilder()
                        .setNameFormat(linkedString15(string15Index, string15Key))
                        .build();
                return new NioEventLoopGroup(integer, factory);
            };
        } finally {
            // The probe descriptors are closed whether or not the probe succeeded, and errors
            // while closing are ignored so they cannot replace the chosen factory.
            if (epollFd != null) {
                try {
                    epollFd.close();
                } catch (Exception ignored) {
                }
            }
            if (eventFd != null) {
                try {
                    eventFd.close();
                } catch (Exception ignored) {
                }
            }
        }
        this.useEpoll = isEpollEnabled;
        this.eventLoopFactory = eventLoopFactory;
        // Restores the server from the cache entry; an absent entry or one that splits into other
        // than serverPartCount parts leaves server null.
        String serverString = plugin.getStorage().getCache().getString(linkedString16(string16Index, string16KeyA ^ string16KeyB));
        if (serverString != null) {
            String[] parts = serverString.split(linkedString17(string17Index, string17Key));
            if (parts.length == serverPartCount) {
                this.server = new PlayerProfile2(parts[serverNameIndex],
                        parts[serverAddressIndex]);
            }
        }
        // Scheduled at construction, independent of start(): every pushIntervalMillis it sends the
        // tracker's pending set over the current session. It skips when there is no session or the
        // set is null, while an empty set still sends an empty array.
        plugin.getScheduler().schedule(pushAsyncFlag != 0, () -> {
            PacketHandler connection = this.getSession();
            if (connection == null) {
                return;
            }
            Set<PendingAddress> attempts = this.settings.getPending();
            if (attempts != null) {
                // toArray allocates a new array of the right size when the given one is too small.
                PendingAddress[] updates = attempts
                        .toArray(new PendingAddress[pendingArraySize]);
                connection.getConnection().send(new EntryArrayCodec(updates));
            }
        }, 0L, pushIntervalMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Synchronized to pair with setServer(), so readers see the latest profile.
     */
    @Nullable
    public synchronized PlayerProfile2 getServer() {
        return this.server;
    }

    public AntiBotPlugin getPlugin() {
        return this.plugin;
    }

    // Bootstrap for the string call sites; binds them to the static method a(int, long)
    private static Object _bsm(MethodHandles.Lookup lookup$pdp, String string, MethodType type) {
        try {
            // Looks up the target by name and descriptor, adapts it with asType to the call site's
            // type, and wraps it in a MutableCallSite so the target can later be replaced.
            return new MutableCallSite(lookup$pdp.findStatic(BotShieldConnector.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringBankUmber.zeta("", (byte) 16, 70), BotShieldConnector.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            // Any lookup or adaptation failure becomes an unchecked exception whose message
            // carries the requested name and type.
            throw new RuntimeException(StringBankEbony.alpha("", (byte) 16, 65) + string + StringBankAzure.delta("", (byte) 16, 68) + type.toString(), ex);
        }
    }

    /**
     * Returns a copy of a config array as strings, or null when the key is absent; the cast means
     * a present value that is not a JSONArray throws ClassCastException.
     */
    @Nullable
    private List<String> readList(String key) {
        JSONArray array = (JSONArray) plugin.getConfig().getData().get(key);
        if (array != null) {
            int size = array.length();
            List<String> values = new ArrayList<>(size);
            // Copies from listStartIndex to the end, so an empty array yields an empty list rather
            // than null.
            for (int index = listStartIndex; index < size; index++) {
                values.add(array.getString(index));
            }
            return values;
        }
        return null;
    }

    /**
     * Sends the current toggle state over the handler's connection, then sets enabled from
     * appliedFlag; callers hold the monitor, so this does not interleave with setSession() or
     * resume().
     */
    private synchronized void applySession(PacketHandler handler) {
        Toggle toggle = new Toggle(MessageTemplates.current.isEnabled());
        handler.getConnection().send(new ToggleSettingsCodec(toggle));

        this.enabled = appliedFlag != 0;
    }

    /**
     * Only acts while enabled is false: it sets enabled from resumedFlag and, if a session exists,
     * sends the settings at once; otherwise setSession() sends them once a handler arrives.
     */
    public synchronized void resume() {
        if (!this.enabled) {
            this.enabled = resumedFlag != 0;
            PacketHandler handler = session.get();
            if (handler != null) {
                this.applySession(handler);
            }
        }
    }

    private static void loadStrings() {
        try {
            // The seed is XOR-ed with a fixed mask to form the 64-bit value that supplies the DES
            // key bytes.
            stringKeySeed = 1112759168782462313L;
            long longKey = stringKeySeed ^ 0x32b7ed1a6cd904e7L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            // DESKeySpec reads the first 8 bytes, so the key is exactly the 8 bytes of longKey.
            byte[] keyBytes = new byte[8];

            // Big-endian split: shifting left by 8k drops the k higher bytes, and the unsigned
            // shift right by 56 keeps the next one. For longKey 0x0102030405060708 the bytes come
            // out as 01, 02 through 08.
            keyBytes[0] = (byte) (longKey >>> 56);
            keyBytes[1] = (byte) (longKey << 1 * 8 >>> 56);
            keyBytes[2] = (byte) (longKey << 2 * 8 >>> 56);
            keyBytes[3] = (byte) (longKey << 3 * 8 >>> 56);
            keyBytes[4] = (byte) (longKey << 4 * 8 >>> 56);
            keyBytes[5] = (byte) (longKey << 5 * 8 >>> 56);
            keyBytes[6] = (byte) (longKey << 6 * 8 >>> 56);
            keyBytes[7] = (byte) (longKey << 7 * 8 >>> 56);

            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            // An all-zero 8-byte IV; it matches the one a() uses when decrypting.
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);

            int loopCount = 1;

            // With loopCount 1 the switch is entered once, with caseIndex 0, whose assignments
            // fill indexes 0 through 23 of encodedStrings.
            for (int caseIndex = 0; caseIndex < loopCount; ++caseIndex) {
                switch (caseIndex) {
                    case 0:
                        encodedStrings[0] = StringBankAmber.zeta("", (byte) 105, 70);
                        encodedStrings[1] = StringBankAzure.beta("", (byte) 105, 66);
                        encodedStrings[2] = StringBankBronze.epsilon("", (byte) 105, 69);
                        encodedStrings[3] = StringBankCedar.delta("", (byte) 105, 68);
                        encodedStrings[4] = StringBankCobalt.epsilon("", (byte) 105, 69);
                        encodedStrings[5] = StringBankCoral.beta("", (byte) 105, 66);
                        encodedStrings[6] = StringBankCrimson.alpha("", (byte) 105, 65);
                        encodedStrings[7] = StringBankEbony.zeta("", (byte) 105, 70);
                        encodedStrings[8] = StringBankGarnet.alpha("", (byte) 105, 65);
                        encodedStrings[9] = StringBankCrimson.beta("", (byte) 105, 66);
                        encodedStrings[10] = StringBankHazel.delta("", (byte) 105, 68);
                        encodedStrings[11] = StringBankCrimson.gamma("", (byte) 105, 67);
                        encodedStrings[12] = StringBankAzure.gamma("", (byte) 105, 67);
                        encodedStrings[13] = StringBankIndigo.alpha("", (byte) 105, 65);
                        encodedStrings[14] = StringBankIvory.beta("", (byte) 105, 66);
                        encodedStrings[15] = StringBankAmber.zeta("", (byte) 105, 70);
                        encodedStrings[16] = StringBankJade.epsilon("", (byte) 105, 69);
                        encodedStrings[17] = StringBankCobalt.alpha("", (byte) 105, 65);
                        encodedStrings[18] = StringBankLilac.beta("", (byte) 105, 66);
                        encodedStrings[19] = StringBankBronze.delta("", (byte) 105, 68);
                        encodedStrings[20] = StringBankMaple.zeta("", (byte) 105, 70);
                        encodedStrings[21] = StringBankOlive.delta("", (byte) 105, 68);
                        encodedStrings[22] = StringBankGarnet.beta("", (byte) 105, 66);
                        encodedStrings[23] = StringBankIvory.delta("", (byte) 105, 68);
                        break;

                    case 1:
                        encodedStrings[0] = StringBankBronze.zeta("", (byte) 105, 70);
                        encodedStrings[1] = StringBankBronze.gamma("", (byte) 105, 67);
                        encodedStrings[2] = StringBankCedar.gamma("", (byte) 105, 67);
                        encodedStrings[3] = StringBankBronze.epsilon("", (byte) 105, 69);
                        encodedStrings[4] = StringBankOnyx.delta("", (byte) 105, 68);
                        encodedStrings[5] = StringBankPearl.zeta("", (byte) 105, 70);
                        encodedStrings[6] = StringBankEbony.zeta("", (byte) 105, 70);
                        encodedStrings[7] = StringBankMaple.epsilon("", (byte) 105, 69);
                        encodedStrings[8] = StringBankQuartz.epsilon("", (byte) 105, 69);
                        encodedStrings[9] = StringBankAmber.zeta("", (byte) 105, 70);
                        encodedStrings[10] = StringBankCobalt.delta("", (byte) 105, 68);
                        encodedStrings[11] = StringBankRuby.epsilon("", (byte) 105, 69);
                        encodedStrings[12] = StringBankSage.alpha("", (byte) 105, 65);
                        encodedStrings[13] = StringBankSlate.epsilon("", (byte) 105, 69);
                        encodedStrings[14] = StringBankGarnet.gamma("", (byte) 105, 67);
                        encodedStrings[15] = StringBankMaple.delta("", (byte) 105, 68);
                        encodedStrings[16] = StringBankBronze.gamma("", (byte) 105, 67);
                        encodedStrings[17] = StringBankTeal.epsilon("", (byte) 105, 69);
                        encodedStrings[18] = StringBankTopaz.gamma("", (byte) 105, 67);
                        encodedStrings[19] = StringBankMaple.alpha("", (byte) 105, 65);
                        encodedStrings[20] = StringBankCedar.epsilon("", (byte) 105, 69);
                        encodedStrings[21] = StringBankCobalt.zeta("", (byte) 105, 70);
                        encodedStrings[22] = StringBankIndigo.alpha("", (byte) 105, 65);
                        encodedStrings[23] = StringBankOlive.beta("", (byte) 105, 66);
                        break;

                    case 2:
                        encodedStrings[0] = StringBankLilac.epsilon("", (byte) 105, 69);
                        break;
                    case 4:
                        encodedStrings[0] = StringBankAzure.gamma("", (byte) 105, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // rethrow passes the original throwable on unchanged, checked or not, without wrapping
            // it.
            throw rethrow(throwable);
        }
    }

    // Decrypts and caches a string table entry; resolved by name from _bsm
    private static String a(int index, long j) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is derived on every call, from the caller's key argument XOR-ed with two fixed
        // masks.
        long longKey = j ^ 0x42L ^ 0x32b7ed1a6cd904e7L;
        // Decrypts only on first use of an index; later calls return the cached string without
        // touching the cipher.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            SecretKey secretKey;
            IvParameterSpec ivSpec;
            try {
                // Failing to obtain the cipher or key factory becomes an unchecked exception with
                // no cause attached.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringBankSlate.alpha("", (byte) 34, 65));
            }

            byte[] keyBytes = new byte[8];

            // Same big-endian byte split as in loadStrings(), here applied to the key derived from
            // the caller's argument.
            keyBytes[0] = (byte) (longKey >>> 56);
            keyBytes[1] = (byte) (longKey << 1 * 8 >>> 56);
            keyBytes[2] = (byte) (longKey << 2 * 8 >>> 56);
            keyBytes[3] = (byte) (longKey << 3 * 8 >>> 56);
            keyBytes[4] = (byte) (longKey << 4 * 8 >>> 56);
            keyBytes[5] = (byte) (longKey << 5 * 8 >>> 56);
            keyBytes[6] = (byte) (longKey << 6 * 8 >>> 56);
            keyBytes[7] = (byte) (longKey << 7 * 8 >>> 56);

            secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            ivSpec = new IvParameterSpec(new byte[8]);

            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            // Base64-decodes the table entry, decrypts it and reads the bytes as UTF-8; padding or
            // key errors propagate as the checked exceptions this method declares.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    @Nullable
    public PacketHandler getSession() {
        return session.get();
    }

    /**
     * Chooses a random untried host from the primary list, falling back to the second list once
     * every primary host has been tried. It returns null only when the primary list is absent or
     * empty, even if the fallback list has entries.
     */
    @Nullable
    private synchronized String[] pickServer() {
        List<String> servers = readList(linkedString21(string21Index, string21Key));
        List<String> crackedServers = readList(
                linkedString22(string22Index, string22KeyA ^ string22KeyB));

        if (servers != null && !servers.isEmpty()) {
            // Works on a copy, so removeIf never changes the list read from config.
            List<String> pickList = new ArrayList<>(servers);
            synchronized (triedHosts) {
                pickList.removeIf(host -> triedHosts.contains(host));
            }
            String host = null;
            if (!pickList.isEmpty()) {
                // For example, with primary hosts A and B and A already tried, B is chosen; on the
                // next call both are tried, so an untried host from the fallback list, say C, is
                // used.
                host = pickList.get(StringDecryptor5.nextBounded(pickList.size()));
            } else if (crackedServers != null && !crackedServers.isEmpty()) {
                List<String> fallback = new ArrayList<>(crackedServers);
                synchronized (triedHosts) {
                    fallback.removeIf(host0 -> triedHosts.contains(host0));
                }
                if (!fallback.isEmpty()) {
                    host = fallback.get(StringDecryptor5.nextBounded(fallback.size()));
                }
            }
            // Nothing is left in either list, so the tried set is cleared and selection restarts;
            // the recursive call then finds every primary host untried and returns, as long as the
            // config still holds a non-empty list. Being synchronized, the method re-enters its
            // own monitor here.
            if (host == null) {
                synchronized (triedHosts) {
                    triedHosts.clear();
                }
                return this.pickServer();
            }
            // Recording the host before returning means that if this attempt fails, the next tick
            // moves on to a different host.
            synchronized (triedHosts) {
                triedHosts.add(host);
            }
            // Splits the entry into host and optional port parts, which connect2() reads through
            // hostIndex and portIndex.
            return host.split(linkedString23(string23Index, string23Key));
        }
        return null;
    }

    /**
     * Generic erasure turns the cast into a no-op, so any throwable, checked ones included, leaves
     * this method undeclared; the RuntimeException return type only lets callers write throw,
     * since the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Backs string 0, the debug message logged at the start of connect2(). It links once into cell
     * 0, caching a linkage error as well, then calls the site's target with exactly (int, long)
     * returning String, the type invokeExact requires.
     */
    private static String linkedString0(int n, long l) {
        IndyLinkage cell = IndyLinkage.cells.get(0);
        if (cell == null) {
            try {
                // If two threads link at once, keep() stores only the first cell and both continue
                // with that one.
                cell = IndyLinkage.keep(0, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = IndyLinkage.keep(0, null, error);
            }
        }
        try {
            // cell.get() rethrows a cached linkage error, so a failed link fails the same way on
            // every call.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * Resolves the bootstrap method handle used by every linkedStringN and caches it, or the
     * failure, in cell 1, which is the only cell holding a handle rather than a call site.
     */
    private static MethodHandle bootstrapHandle() {
        IndyLinkage cell = IndyLinkage.cells.get(1);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(1, MethodHandles.lookup().findStatic(BotShieldConnector.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                // Reflective failures are turned into the matching LinkageError so they can be
                // cached and rethrown like linkage errors.
                cell = IndyLinkage.keep(1, null, IndyLinkage.failure(exception));
            } catch (LinkageError error) {
                cell = IndyLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // The bootstrap signature: lookup, name and type in, call site out as Object.
        Class<?>[] parameters1 = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters1);
    }

    private static MethodType stringSiteType() {
        // The (int, long) to String type every string call site must have; site() checks the
        // linked target against it.
        Class<?>[] parameters1 = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters1);
    }

    /**
     * String 1, the warning for the no-server case in connect2(); it uses cell 2, so linkedStringN
     * uses cell N+1.
     */
    private static String linkedString1(int n, long l) {
        IndyLinkage cell = IndyLinkage.cells.get(2);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(2, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = IndyLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * String 2, the warning for an unresolvable host; cell 3.
     */
    private static String linkedString2(int n, long l) {
        IndyLinkage cell = IndyLinkage.cells.get(3);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(3, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = IndyLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * String 3, the info message logged by start(); cell 4.
     */
    private static String linkedString3(int n, long l) {
        IndyLinkage cell = IndyLinkage.cells.get(4);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(4, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = IndyLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * String 4, the error logged when a scheduled connect attempt throws; cell 5.
     */
    private static String linkedString4(int n, long l) {
        IndyLinkage cell = IndyLinkage.cells.get(5);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(5, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = IndyLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * String 5, the cache key under which setServer() stores the profile; cell 6.
     */
    private static String linkedString5(int n, long l) {
        IndyLinkage cell = IndyLinkage.cells.get(6);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(6, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = IndyLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * String 6, the separator placed between name and address in setServer(); cell 7.
     */
    private static String linkedString6(int n, long l) {
        IndyLinkage cell = IndyLinkage.cells.get(7);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(7, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = IndyLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * String 7, the error logged when saving the cache fails; cell 8.
     */
    private static String linkedString7(int n, long l) {
        IndyLinkage cell = IndyLinkage.cells.get(8);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(8, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = IndyLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * String 8, the info message logged once by stop(); cell 9.
     */
    private static String linkedString8(int n, long l) {
        IndyLinkage cell = IndyLinkage.cells.get(9);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(9, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = IndyLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * String 9, linked by the constructor with its result discarded; cell 10.
     */
    private static String linkedString9(int n, long l) {
        IndyLinkage cell = IndyLinkage.cells.get(10);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(10, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = IndyLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * String 10, the resource name the public key is read from; cell 11.
     */
    private static String linkedString10(int n, long l) {
        IndyLinkage cell = IndyLinkage.cells.get(11);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(11, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = IndyLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * String 11, the message for a missing or empty key resource; cell 12.
     */
    private static String linkedString11(int n, long l) {
        IndyLinkage cell = IndyLinkage.cells.get(12);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(12, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = IndyLinkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * String 12, the message wrapping an IOException while loading the key; cell 13.
     */
    private static String linkedString12(int n, long l) {
        IndyLinkage cell = IndyLinkage.cells.get(13);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(13, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = IndyLinkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * String 13, the message wrapping a security exception while parsing the key; cell 14.
     */
    private static String linkedString13(int n, long l) {
        IndyLinkage cell = IndyLinkage.cells.get(14);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(14, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = IndyLinkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * String 14, the thread name format for epoll event loop threads; cell 15.
     */
    private static String linkedString14(int n, long l) {
        IndyLinkage cell = IndyLinkage.cells.get(15);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(15, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = IndyLinkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * String 15, the thread name format for NIO event loop threads; cell 16.
     */
    private static String linkedString15(int n, long l) {
        IndyLinkage cell = IndyLinkage.cells.get(16);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(16, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = IndyLinkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * String 16, the cache key the constructor reads the saved server from; cell 17.
     */
    private static String linkedString16(int n, long l) {
        IndyLinkage cell = IndyLinkage.cells.get(17);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(17, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = IndyLinkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * String 17, the separator the constructor splits the saved server entry on; cell 18.
     */
    private static String linkedString17(int n, long l) {
        IndyLinkage cell = IndyLinkage.cells.get(18);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(18, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = IndyLinkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * String 18, the short warning for IO connect failures; cell 19.
     */
    private static String linkedString18(int n, long l) {
        IndyLinkage cell = IndyLinkage.cells.get(19);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(19, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = IndyLinkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * String 19, the error logged with the full cause of a connect failure; cell 20.
     */
    private static String linkedString19(int n, long l) {
        IndyLinkage cell = IndyLinkage.cells.get(20);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(20, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = IndyLinkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * String 20, the info message logged on recovery after a failure streak; cell 21.
     */
    private static String linkedString20(int n, long l) {
        IndyLinkage cell = IndyLinkage.cells.get(21);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(21, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = IndyLinkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * String 21, the config key of the primary host list; cell 22.
     */
    private static String linkedString21(int n, long l) {
        IndyLinkage cell = IndyLinkage.cells.get(22);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(22, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = IndyLinkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * String 22, the config key of the fallback host list; cell 23.
     */
    private static String linkedString22(int n, long l) {
        IndyLinkage cell = IndyLinkage.cells.get(23);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(23, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = IndyLinkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * String 23, the separator that splits a host entry into host and port; cell 24, the last of
     * the 25 slots.
     */
    private static String linkedString23(int n, long l) {
        IndyLinkage cell = IndyLinkage.cells.get(24);
        if (cell == null) {
            try {
                cell = IndyLinkage.keep(24, IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = IndyLinkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw IndyLinkage.pass(throwable);
        }
    }

    /**
     * A write-once holder for a linked value or the linkage error that replaced it; cells holds
     * one per slot, with index 0 for string 0, index 1 for the bootstrap handle and indexes 2 to
     * 24 for strings 1 to 23.
     */
    private static final class IndyLinkage {
        /**
         * Fixed at 25 slots; any index used by keep() or get() must stay below that.
         */
        static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<>(25);
        final Object value;
        final LinkageError error;

        IndyLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static IndyLinkage keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet against null makes the first stored cell win; later attempts are
            // dropped and the winner is returned, so all callers share one result.
            cells.compareAndSet(n, null, new IndyLinkage(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            // A stored error is thrown on every get(), so one failed link is not retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals the requested type in objects[2]. Errors pass through unchanged, and other
         * throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object... objects) {
            try {
                Object object2 = methodHandle.invokeWithArguments(objects);
                if (!(object2 instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object2).getTarget().type().equals(objects[2])) {
                    throw new WrongMethodTypeException();
                }
                return object2;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters, invokes it, then passes the result through identity for the class in
         * objects[2], which checks and converts it to that type.
         */
        static Object constant(MethodHandle methodHandle, Object... objects) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object object2 = methodHandle.invokeWithArguments(objects);
                return MethodHandles.identity((Class<?>)objects[2]).invoke(object2);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError: a LinkageError cause is returned as is,
         * otherwise the type follows the exception (IllegalAccessError, NoSuchMethodError,
         * NoSuchFieldError), with IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is the original cause when there is one and the exception itself
            // otherwise, so the reflective detail is kept.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as rethrow(): it never returns, and the return type lets callers
         * write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
