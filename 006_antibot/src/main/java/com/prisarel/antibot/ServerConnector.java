/*
 * Keeps this plugin's link to a remote server and the current BotVerifier session. The constructor
 * loads a public key resource, chooses the Netty epoll transport if native epoll works and NIO if
 * not, restores a saved server address, and starts a 250 ms task that pushes pending
 * ConnectionCache entries to the session. enable() creates a one-thread event loop and retries
 * tryConnect every 5 seconds; tryConnect picks a host from cloud config lists, skipping recently
 * tried ones, and counts failures so that warnings are not repeated. register, refresh and
 * sendSession share the started flag, which decides when the current toggle state is sent. Text
 * constants come from a Base64 table that is decoded by index on first use and reached through
 * cached method handles.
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

public class ServerConnector {

    /**
     * Bit-reversed constant passed as the key to every decodeTextN call in this class, together
     * with a per-string index.
     */
    private static final long SITE_KEY = Long.reverse(-5302783933349071382L);
    /**
     * Used when the chosen host entry has only a host part, and passed as the default to
     * ConfigDecoder.parseInteger otherwise.
     */
    private static final int DEFAULT_PORT = 35454;
    private static final int CONNECT_TIMEOUT_MILLIS = 10000;

    private final Function<Integer, EventLoopGroup> eventLoopFactory;
    private final boolean useEpoll;
    private final AntiBotPlugin plugin;
    private final ConnectionCache hostListProvider;
    private final PublicKey publicKey;
    /**
     * True while an attempt or a live connection exists, so the 5-second task skips tryConnect.
     * Failure paths, the scheduled task's catch and disconnect() reset it; a successful connect
     * leaves it true until disconnect().
     */
    private final AtomicBoolean connecting = new AtomicBoolean();
    /**
     * Set once by stop(); after that, enable() and each run of the connect task do nothing.
     */
    private final AtomicBoolean shutdown = new AtomicBoolean();
    /**
     * Failures since the last successful connect. Warnings fire only when the count reaches
     * exactly 1 or 3, so a long outage logs once rather than every 5 seconds.
     */
    private final AtomicInteger failureCount = new AtomicInteger();
    private final AtomicReference<BotVerifier> currentSession = new AtomicReference<>(null);
    /**
     * Hosts tried since the last success or since every candidate was used up. It is guarded by
     * its own monitor because the connect listener runs on the event loop thread, not under this
     * instance's lock.
     */
    private final List<String> recentHosts = new ArrayList<>();

    /**
     * Null until a saved "key separator value" entry is parsed in the constructor or
     * setServerAddress is called.
     */
    @Nullable
    private StringPair serverAddress;
    /**
     * Created by enable(); stays null if enable() is never called, which is why stop() checks it.
     */
    private EventLoopGroup eventLoopGroup;
    /**
     * Starts true so the first registered session gets the toggle packet; sendSession clears it,
     * and only refresh() sets it again.
     */
    private boolean started = true;

    /**
     * Replaces the current session. The state packet goes out only while started is true, so a
     * second register without a refresh in between stores the session but sends nothing.
     */
    public synchronized void register(BotVerifier session) {
        currentSession.set(session);
        if (started) {
            sendSession(session);
        }
    }

    @Nullable
    public BotVerifier getHandler() {
        return currentSession.get();
    }

    public boolean isEnabled() {
        return currentSession.get() != null;
    }

    /**
     * Writes the address to the store as key, separator and value, then saves. A failed save is
     * only logged, so the field and plugin.handle are still updated even if the value is not on
     * disk. If the key or value contains the separator, the constructor's split on reload will not
     * yield two parts and the saved address is ignored.
     */
    public synchronized void setServerAddress(StringPair address) {
        PersistentByteCache store = plugin.getStorage().getStore();
        store.putString(decodeText3(9, SITE_KEY), address.getKey() + decodeText4(10, SITE_KEY) + address.getValue());
        try {
            store.save();
        } catch (Exception e) {
            ConsoleLogger.error(decodeText5(11, SITE_KEY), e);
        }
        this.serverAddress = address;
        plugin.handle(plugin);
    }

    public AntiBotPlugin getManager() {
        return plugin;
    }

    @Nullable
    public synchronized StringPair getServerAddress() {
        return serverAddress;
    }

    /**
     * Clears the session, then lets the next scheduled run of tryConnect start a new attempt, and
     * resets the ConnectionCache batch so a later session starts fresh.
     */
    public synchronized void disconnect() {
        currentSession.set(null);
        connecting.set(false);
        hostListProvider.resetBatch();
    }

    /**
     * Order matters: the key is loaded first, then the transport is chosen, then the saved address
     * is read, and finally the drain task is scheduled. The task may run before the caller has
     * finished wiring up this object, which is why it checks for a null session.
     */
    public ServerConnector(AntiBotPlugin plugin, ConnectionCache hostListProvider) {
        this.plugin = plugin;
        this.hostListProvider = hostListProvider;
        // result is not used
        decodeText6(0, SITE_KEY);
        String inputText = decodeText7(1, SITE_KEY);
        // A missing resource or one with no bytes available throws, so a ServerConnector cannot
        // exist without a parsed public key. I/O and key-parsing failures are wrapped in
        // RuntimeException with their own messages.
        try (InputStream stream = StreamUtils.getResourceStream(inputText)) {
            if (stream != null && stream.available() != 0) {
                byte[] encoded = StreamUtils.readAll(stream);
                this.publicKey = RsaCipher.parsePublicKey(encoded);
            } else {
                throw new RuntimeException(decodeText8(2, SITE_KEY));
            }
        } catch (IOException e) {
            throw new RuntimeException(decodeText9(3, SITE_KEY), e);
        } catch (GeneralSecurityException e2) {
            throw new RuntimeException(decodeText10(4, SITE_KEY), e2);
        }
        // Probes native epoll by creating an epoll descriptor and an eventfd. Either call can
        // throw, for example an UnsatisfiedLinkError where the native library is missing, and
        // catching Throwable routes every such case to NIO.
        FileDescriptor epollEvent = null;
        FileDescriptor epollEventTimer = null;
        boolean useEpoll0 = false;
        Function<Integer, EventLoopGroup> eventLoopFactory0;
        try {
            epollEvent = Native.newEpollCreate();
            epollEventTimer = Native.newEventFd();
            // The factory is stored and only called in enable(), so no threads start here. The
            // thread name format differs between the epoll and NIO branches.
            eventLoopFactory0 = (threads) -> {
                ThreadFactory threadFactory = (new ThreadFactoryBuilder()).setNameFormat(decodeText11(23, SITE_KEY)).build();
                return new EpollEventLoopGroup(threads, threadFactory);
            };
            useEpoll0 = true;
        } catch (Throwable t) {
            eventLoopFactory0 = (threads) -> {
                ThreadFactory threadFactory = (new ThreadFactoryBuilder()).setNameFormat(decodeText12(22, SITE_KEY)).build();
                return new NioEventLoopGroup(threads, threadFactory);
            };
        } finally {
            // The probe descriptors are closed on both paths, since they existed only to test
            // epoll. Close errors are ignored so they cannot undo the choice already made.
            if (epollEvent != null) {
                try {
                    epollEvent.close();
                } catch (Exception ignored) {
                    // empty catch block
                }
            }
            if (epollEventTimer != null) {
                try {
                    epollEventTimer.close();
                } catch (Exception ignored) {
                    // empty catch block
                }
            }
        }
        this.useEpoll = useEpoll0;
        this.eventLoopFactory = eventLoopFactory0;
        // Restores the address saved by setServerAddress. Only a value that splits into exactly
        // two parts is used; anything else leaves serverAddress null.
        String address = this.plugin.getStorage().getStore().getString(decodeText13(5, SITE_KEY));
        if (address != null) {
            String[] split = address.split(decodeText14(6, SITE_KEY));
            if (split.length == 2) {
                this.serverAddress = new StringPair(split[0], split[1]);
            }
        }
        // Runs immediately and then every 250 ms. It does nothing without a session, and a null
        // result from drainPending means there is nothing to send. The raw Set is copied into an
        // EncryptedTextHolder array for the packet.
        plugin.getRemote().schedule(true, () -> {
            BotVerifier session = getHandler();
            if (session == null) {
                return;
            }
            Set set = hostListProvider.drainPending();
            if (set != null) {
                session.getContext().sendPacketWithoutCallback(new EncodedStringPacket((EncryptedTextHolder[]) set.toArray(new EncryptedTextHolder[0])));
            }

        }, 0L, 250L, TimeUnit.MILLISECONDS);
    }

    /**
     * Sends the current BotPunisher enabled state wrapped in a Toggle. Clearing started here is
     * what makes register send only once until the next refresh().
     */
    private synchronized void sendSession(BotVerifier session) {
        Toggle stateFunction = new Toggle(BotPunisher.INSTANCE.isEnabled());
        session.getContext().sendPacketWithoutCallback(new BooleanPacket2(stateFunction));
        started = false;
    }

    /**
     * Synchronized and blocking: while it waits up to the connect timeout, register, refresh and
     * the other synchronized methods wait too. It returns early until cloud credentials exist.
     */
    private synchronized void tryConnect() {
        if (plugin.getCloud().getCredentials() == null) {
            return;
        }
        // getAndSet makes checking and claiming the flag one atomic step, so overlapping scheduled
        // runs cannot both start an attempt.
        if (!connecting.getAndSet(true)) {
            String inputText = decodeText15(12, SITE_KEY);
            ConsoleLogger.debug(inputText);
            String[] rawAddress;
            InetAddress address;
            int port;
            try {
                rawAddress = this.pickHosts();
                // Null means the cloud config has no primary host list. The warning fires only on
                // the first such failure, then the flag is released so the next 5-second run
                // retries.
                if (rawAddress == null) {
                    if (failureCount.incrementAndGet() == 1) {
                        ConsoleLogger.warn(decodeText16(13, SITE_KEY));
                    }
                    connecting.set(false);
                    return;
                }
                // Name resolution can throw UnknownHostException; that failure warns only when the
                // count reaches exactly 3.
                address = InetAddress.getByName(rawAddress[0]);
                // An entry with no port part, such as just a host, gets port 35454. With a second
                // part, ConfigDecoder.parseInteger parses it and DEFAULT_PORT is passed as its
                // fallback.
                port = rawAddress.length >= 2 ? ConfigDecoder.parseInteger(rawAddress[1], Integer.valueOf(DEFAULT_PORT)).intValue() : DEFAULT_PORT;
            } catch (UnknownHostException e) {
                if (failureCount.incrementAndGet() == 3) {
                    ConsoleLogger.warn(decodeText17(14, SITE_KEY));
                }
                connecting.set(false);
                return;
            }
            Bootstrap bootstrap = new Bootstrap();
            // Runs on the event loop once the connect completes or times out. On failure it frees
            // the connecting flag for the next attempt; on success it keeps the flag set.
            ChannelFutureListener channelFutureListener = (f) -> {
                if (!f.isSuccess()) {
                    if (failureCount.incrementAndGet() == 3) {
                        Throwable cause = f.cause();
                        // Plain I/O errors get a short warning unless debug logging is on. Any
                        // other cause, or any cause in debug mode, is logged with its stack trace.
                        if (cause instanceof IOException && !ConsoleLogger.isDebug()) {
                            ConsoleLogger.warn(decodeText0(19, SITE_KEY));
                        } else {
                            ConsoleLogger.error(decodeText1(18, SITE_KEY), cause);
                        }
                    }
                    connecting.set(false);
                } else {
                    synchronized(recentHosts) {
                        // A successful connect clears the tried-host list so later picks can
                        // choose any host again.
                        recentHosts.clear();
                    }

                    // Resets the count atomically and reports recovery only after a warned outage.
                    // For example, a count of 4 logs the info message, while a count of 2 resets
                    // silently.
                    int count = failureCount.getAndSet(0);
                    if (count >= 3) {
                        ConsoleLogger.info(decodeText2(20, SITE_KEY));
                    }

                }
            };
            int connectTimeoutMillis = CONNECT_TIMEOUT_MILLIS;
            (bootstrap.group(eventLoopGroup)).channel(useEpoll ? EpollSocketChannel.class : NioSocketChannel.class)
                    .handler(new PipelineInitializer5(this))
                    .option(ChannelOption.SO_KEEPALIVE, false)
                    .option(ChannelOption.TCP_NODELAY, true)
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, connectTimeoutMillis).connect(address, port)
                    .addListener(channelFutureListener).awaitUninterruptibly();
        }
    }

    /**
     * Builds a one-thread event loop group and schedules tryConnect every 5 seconds, starting at
     * once. Nothing happens after stop() has run.
     */
    public void enable() {
        if (!shutdown.get()) {
            String inputText = decodeText18(7, SITE_KEY);
            ConsoleLogger.info(inputText);
            this.eventLoopGroup = eventLoopFactory.apply(1);
            plugin.getRemote().schedule(true, () -> {
                if (!shutdown.get()) {
                    try {
                        tryConnect();
                    } catch (Exception e) {
                        connecting.set(false);
                        ConsoleLogger.error(decodeText19(21, SITE_KEY), e);
                    }
                }
            }, 0L, 5L, TimeUnit.SECONDS);
        }
    }

    /**
     * Resends the toggle state to the current session. With no session it only sets started, so
     * the next register sends the packet instead.
     */
    public synchronized void refresh() {
        if (!started) {
            started = true;
            BotVerifier session = currentSession.get();
            if (session != null) {
                sendSession(session);
            }
        }
    }

    /**
     * Only the first call acts. It waits for the event loop to finish, which closes its channels;
     * the scheduled tasks keep firing but return at once because of the shutdown check.
     */
    public void stop() {
        if (!shutdown.getAndSet(true)) {
            ConsoleLogger.info(decodeText20(8, SITE_KEY));
            if (eventLoopGroup != null) {
                eventLoopGroup.shutdownGracefully().syncUninterruptibly();
            }
        }
    }

    public PublicKey getPublicKey() {
        return this.publicKey;
    }

    /**
     * Returns the chosen entry split on a delimiter, with the host at index 0 and an optional port
     * at index 1, or null if the primary list is missing or empty. The fallback list is read on
     * every call but used only when every primary host is in recentHosts.
     */
    @Nullable
    private synchronized String[] pickHosts() {
        String key1 = decodeText21(15, SITE_KEY);
        List<String> hosts = this.fetchHosts(key1);
        String key2 = decodeText22(16, SITE_KEY);
        List<String> fallbackHosts = this.fetchHosts(key2);
        if (hosts == null || hosts.isEmpty()) {
            return null;
        }
        // Works on a copy so that removing recently tried hosts never changes the list built from
        // the config.
        List<String> available = new ArrayList(hosts);
        synchronized(recentHosts) {
            available.removeIf(recentHosts::contains);
        }
        String selected = null;
        // Picks at random from primary hosts not yet tried. For example, with primary [A, B],
        // recent [A] and fallback [C], only B can be chosen.
        if (!available.isEmpty()) {
            int index = RandomUtil.randomBelow(available.size());
            selected = (String)available.get(index);
        } else if (fallbackHosts != null && !fallbackHosts.isEmpty()) {
            List<String> fallbackAvailable = new ArrayList(fallbackHosts);
            synchronized(recentHosts) {
                fallbackAvailable.removeIf(recentHosts::contains);
            }
            if (!fallbackAvailable.isEmpty()) {
                int index = RandomUtil.randomBelow(fallbackAvailable.size());
                selected = (String)fallbackAvailable.get(index);
            }
        }
        // Every primary and fallback host has been tried. The recent list is cleared and the
        // method calls itself once more; since the primary list was non-empty, the second call
        // finds an entry unless the config changed in between.
        if (selected == null) {
            synchronized(recentHosts) {
                recentHosts.clear();
            }
            return this.pickHosts();
        } else {
            // Records the pick so the next attempt, if this one fails, tries a different host. For
            // example, after A fails with primary [A, B], the next pick is B.
            synchronized(recentHosts) {
                recentHosts.add(selected);
            }
            String delimiter = decodeText23(17, SITE_KEY);
            return selected.split(delimiter);
        }
    }

    @Nullable
    private List<String> fetchHosts(String arrayKey) {
        JSONArray flavorArray = (JSONArray)this.plugin.getCloud().getConfig().get(arrayKey);
        if (flavorArray != null) {
            int len = flavorArray.length();
            List<String> hosts = new ArrayList(len);

            for(int i = 0; i < len; ++i) {
                hosts.add(flavorArray.getString(i));
            }

            return hosts;
        } else {
            return null;
        }
    }

    /**
     * Base64 text for each index, filled in once by initStringTable when the class loads.
     */
    private static String[] ENCODED_STRINGS;

    /**
     * Decoded text for each index; an entry stays null until method a first decodes it, and after
     * that the cached string is returned.
     */
    private static String[] DECODED_STRINGS;

    private static long tableSeed;

    /**
     * Bootstrap with the (Lookup, String, MethodType) shape. It finds a static method of this
     * class, adapts it to the requested type with asType, and wraps it in a MutableCallSite. A
     * failed lookup or adaptation becomes a RuntimeException that names the requested function and
     * type.
     */
    private static Object createCallSite(MethodHandles.Lookup lookup, String functionName, MethodType methodType) {
        try {
            MethodHandle handle = lookup.findStatic(ServerConnector.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ErrorMessages2.decode("", (byte) 18, 65), ServerConnector.class.getClassLoader()));
            MethodHandle forwarder = handle.asType(methodType);
            return new MutableCallSite(forwarder);
        } catch (Exception e) {
            throw new RuntimeException(AddressStrings.unscramble("", (byte) 18, 69) + functionName + CaptchaStringDecoder.unmask("", (byte) 18, 67) + methodType.toString(), e);
        }
    }

    // looked up by its name "a" in createCallSite
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Every decodeTextN call passes SITE_KEY, so this derived key is the same for every index;
        // only the index picks the table entry.
        long resolvedKey = key ^ 70L ^ Long.parseLong("79a12125aa4705e4", 16);

        // Each index is decoded at most once and then served from DECODED_STRINGS.
        if (DECODED_STRINGS[index] == null){
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try{
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderC4.unmask("", (byte) 60, 67));}
            // Splits the 64-bit key into 8 big-endian bytes: shifting left by i*8 and then
            // unsigned right by 56 isolates byte i. For example, 0x0102030405060708 gives bytes 01
            // through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (resolvedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (resolvedKey << (i * 8) >>> 56);
            }
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            // Every entry is decrypted with this same eight-byte IV.
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);

            // Base64-decodes the stored text, decrypts it, and reads the result as UTF-8 before
            // caching it.
            DECODED_STRINGS[index] = new String(cipher.doFinal(Base64.getDecoder().decode(ENCODED_STRINGS[index])), StandardCharsets.UTF_8);
        }
        return DECODED_STRINGS[index];
    }

    /**
     * Builds its own key from tableSeed using the same byte split as method a, then fills
     * ENCODED_STRINGS. It must run after both arrays are allocated.
     */
    private static void initStringTable() {
        try {
        tableSeed = 6318031470256264747L;
        long key = tableSeed ^ 0x79a12125aa4705e4L;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (key >>> 56);
        for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (key << (i * 8) >>> 56);
        }
        cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        // With modeCount 1 the loop runs once, with mode 0, and that case fills all 24 entries.
        int modeCount = 1;
        for (int mode = 0; mode < modeCount; mode++) {
        switch (mode) {
        case 0:
        ENCODED_STRINGS[0] = StringCipherE.unscramble("", (byte) 44, 69);
        ENCODED_STRINGS[1] = StringDecoderH.restore("", (byte) 44, 70);
        ENCODED_STRINGS[2] = StringDecoderSeven.restore("", (byte) 44, 70);
        ENCODED_STRINGS[3] = AddressStrings.unscramble("", (byte) 44, 69);
        ENCODED_STRINGS[4] = ErrorMessages.unmask("", (byte) 44, 67);
        ENCODED_STRINGS[5] = StringDecoder27.unmask("", (byte) 44, 67);
        ENCODED_STRINGS[6] = StringDecoderI.decode("", (byte) 44, 65);
        ENCODED_STRINGS[7] = ErrorMessages2.decode("", (byte) 44, 65);
        ENCODED_STRINGS[8] = StringDecoder2.unmask("", (byte) 44, 67);
        ENCODED_STRINGS[9] = CaptchaStringDecoder.restore("", (byte) 44, 70);
        ENCODED_STRINGS[10] = ConfigStringDecoder.unmask("", (byte) 44, 67);
        ENCODED_STRINGS[11] = ErrorMessages.reveal("", (byte) 44, 68);
        ENCODED_STRINGS[12] = StringDecoder2.unmask("", (byte) 44, 67);
        ENCODED_STRINGS[13] = StringDecoderI.decrypt("", (byte) 44, 66);
        ENCODED_STRINGS[14] = StringDecoderC4.decrypt("", (byte) 44, 66);
        ENCODED_STRINGS[15] = StringDecoderA.reveal("", (byte) 44, 68);
        ENCODED_STRINGS[16] = StringDecoderI.restore("", (byte) 44, 70);
        ENCODED_STRINGS[17] = BlacklistTexts.reveal("", (byte) 44, 68);
        ENCODED_STRINGS[18] = DecoderTwo.reveal("", (byte) 44, 68);
        ENCODED_STRINGS[19] = DecoderTwo.reveal("", (byte) 44, 68);
        ENCODED_STRINGS[20] = StringDecoderBeta.reveal("", (byte) 44, 68);
        ENCODED_STRINGS[21] = StringDecoderH.reveal("", (byte) 44, 68);
        ENCODED_STRINGS[22] = StringDecoderE2.reveal("", (byte) 44, 68);
        ENCODED_STRINGS[23] = StringDecoderN.reveal("", (byte) 44, 68);
                break;
        case 1:
        ENCODED_STRINGS[0] = StringDecoderSeven.unscramble("", (byte) 44, 69);
        ENCODED_STRINGS[1] = StringDecoderJ.reveal("", (byte) 44, 68);
        ENCODED_STRINGS[2] = StringDecoderBeta.restore("", (byte) 44, 70);
        ENCODED_STRINGS[3] = StringDecoder3.decrypt("", (byte) 44, 66);
        ENCODED_STRINGS[4] = StringDecoder27.restore("", (byte) 44, 70);
        ENCODED_STRINGS[5] = StringDecoderD.unmask("", (byte) 44, 67);
        ENCODED_STRINGS[6] = StringDecoderC4.decode("", (byte) 44, 65);
        ENCODED_STRINGS[7] = StringDecoderC2.unmask("", (byte) 44, 67);
        ENCODED_STRINGS[8] = StringCipherM.decode("", (byte) 44, 65);
        ENCODED_STRINGS[9] = StringDecoderC.decrypt("", (byte) 44, 66);
        ENCODED_STRINGS[10] = StringDecoderC3.reveal("", (byte) 44, 68);
        ENCODED_STRINGS[11] = ErrorMessages2.unmask("", (byte) 44, 67);
        ENCODED_STRINGS[12] = StringCipherE.decrypt("", (byte) 44, 66);
        ENCODED_STRINGS[13] = StringDecoderE2.unscramble("", (byte) 44, 69);
        ENCODED_STRINGS[14] = StringDecoderD.reveal("", (byte) 44, 68);
        ENCODED_STRINGS[15] = StringDecoderA.reveal("", (byte) 44, 68);
        ENCODED_STRINGS[16] = BlacklistTexts.decrypt("", (byte) 44, 66);
        ENCODED_STRINGS[17] = StringDecoderBeta.unmask("", (byte) 44, 67);
        ENCODED_STRINGS[18] = StringDecoderC2.unmask("", (byte) 44, 67);
        ENCODED_STRINGS[19] = AddressStrings.restore("", (byte) 44, 70);
        ENCODED_STRINGS[20] = StringDecoder3.unmask("", (byte) 44, 67);
        ENCODED_STRINGS[21] = StringDecoder2.decrypt("", (byte) 44, 66);
        ENCODED_STRINGS[22] = StringDecoderE2.unscramble("", (byte) 44, 69);
        ENCODED_STRINGS[23] = StringDecoderJ.decrypt("", (byte) 44, 66);

        break;
        case 2:
        ENCODED_STRINGS[0] = StringDecoderC.unscramble("", (byte) 44, 69);
        break;
        case 4:
        ENCODED_STRINGS[0] = DecoderTwo.reveal("", (byte) 44, 68);

        break;
        default:
        break;}
            }
        } catch (Throwable t) {
            // Passes any failure on unchecked, so it escapes the static initializer and class
            // loading fails rather than leaving the table half filled.
            throw rethrow(t);
        }

    }

    /**
     * Because of erasure the cast to T is never checked at runtime, so a checked exception leaves
     * without being declared. The RuntimeException return type only lets callers write "throw
     * rethrow(t)" so the compiler sees the branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // Both arrays have 24 slots, one per string index, and must exist before initStringTable
        // writes to them.
        DECODED_STRINGS = new String[24];
        ENCODED_STRINGS = new String[24];
        initStringTable();
    }

    /**
     * Holds either the result of linking one slot or the LinkageError from that attempt. Slot 1
     * holds the bootstrap handle, and slots 0 and 2 to 24 hold the call sites for decodeText0 to
     * decodeText23, which is why there are 25 slots.
     */
    private static final class CallSiteCell {

        final Object value;

        final LinkageError error;

        final static AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(25);

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Throws the stored error on every call, so a slot that failed to link fails the same way
         * each time instead of retrying.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Compare-and-set means the first cell stored wins. Reading the slot back afterwards gives
         * every racing thread that same cell, even if its own value was discarded.
         */
        static CallSiteCell store(int idx, Object value, LinkageError error) {
            cells.compareAndSet(idx, null, new CallSiteCell(value, error));
            return cells.get(idx);
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and requires a CallSite whose target type
         * equals args[2]. Errors pass through unchanged; any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object bootstrapSite(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters, the first a Lookup. Invoking an
         * identity handle for class args[2] on the result checks the result against that class.
         */
        static Object bootstrapConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        /**
         * Returns the cause directly if it is already a LinkageError. Otherwise it maps the
         * reflective exception to the matching error type, defaulting to
         * IncompatibleClassChangeError, and keeps the original cause, or the exception itself, as
         * the cause.
         */
        static LinkageError linkageErrorOf(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }

            LinkageError r = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                r = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                r = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                r = new NoSuchFieldError(e.getMessage());
            }
            r.initCause(e.getCause() == null ? e : e.getCause());
            return r;
        }

        /**
         * The same erasure cast as rethrow, so any Throwable from invokeExact leaves the
         * decodeTextN methods unchecked.
         */
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
            throw (T) e;
        }
    }

/**
 * decodeText0, for the warning on I/O connect failures, links slot 0 on first use and caches it.
 * bootstrapHandle caches in slot 1 the static bootstrap found with the bootstrapType shape, and
 * stores reflective failures as LinkageErrors. invokeExact needs arguments of exactly (int, long)
 * returning String, the shape given by siteType; any other types make the call fail.
 */
private static String decodeText0(int index, long key) { CallSiteCell cell = CallSiteCell.cells.get(0);if (cell == null) {try {cell= CallSiteCell.store(0, CallSiteCell.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(),"", siteType()),null);} catch (LinkageError error) {cell=CallSiteCell.store(0,null,error);}} try { return (String)((CallSite) cell.get()).getTarget().invokeExact(index, key);} catch (Throwable t) {throw CallSiteCell.rethrowUnchecked(t);}} private static MethodHandle bootstrapHandle() { CallSiteCell cell = CallSiteCell.cells.get(1);if (cell == null) {try {cell = CallSiteCell.store(1, MethodHandles.lookup().findStatic(ServerConnector.class, "",bootstrapType()),null);} catch (ReflectiveOperationException e) {cell= CallSiteCell.store(1,null, CallSiteCell.linkageErrorOf(e));} catch (LinkageError error) {cell=CallSiteCell.store(1,null,error);}}  return (MethodHandle) cell.get();} private static MethodType bootstrapType() { Class<?>[] paramClasses = {MethodHandles.Lookup.class, String.class, MethodType.class}; return MethodType.methodType(Object.class, paramClasses);}private static MethodType siteType() { Class<?>[] paramClasses = {int.class, long.class}; return MethodType.methodType(String.class,paramClasses);}
    /**
     * Slot 2; gives the message for connect failures logged with their stack trace.
     */
    private static String decodeText1(int i, long j) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(2);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.store(2, CallSiteCell.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                callSiteCell = CallSiteCell.store(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteCell.rethrowUnchecked(th);
        }
    }

    /**
     * Slot 3; gives the message logged when a connect succeeds after at least three failures.
     */
    private static String decodeText2(int i, long j) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(3);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.store(3, CallSiteCell.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                callSiteCell = CallSiteCell.store(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteCell.rethrowUnchecked(th);
        }
    }

    /**
     * Slot 4; gives the store key under which setServerAddress saves the address.
     */
    private static String decodeText3(int i, long j) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(4);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.store(4, CallSiteCell.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                callSiteCell = CallSiteCell.store(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteCell.rethrowUnchecked(th);
        }
    }

    /**
     * Slot 5; gives the separator placed between the key and the value of the saved address.
     */
    private static String decodeText4(int i, long j) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(5);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.store(5, CallSiteCell.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                callSiteCell = CallSiteCell.store(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteCell.rethrowUnchecked(th);
        }
    }

    /**
     * Slot 6; gives the message logged when saving the store fails.
     */
    private static String decodeText5(int i, long j) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(6);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.store(6, CallSiteCell.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                callSiteCell = CallSiteCell.store(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteCell.rethrowUnchecked(th);
        }
    }

    /**
     * Slot 7; the constructor calls it first, before loading the key resource.
     */
    private static String decodeText6(int i, long j) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(7);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.store(7, CallSiteCell.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                callSiteCell = CallSiteCell.store(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteCell.rethrowUnchecked(th);
        }
    }

    /**
     * Slot 8; gives the name of the public key resource loaded by the constructor.
     */
    private static String decodeText7(int i, long j) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(8);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.store(8, CallSiteCell.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                callSiteCell = CallSiteCell.store(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteCell.rethrowUnchecked(th);
        }
    }

    /**
     * Slot 9; gives the message for a missing or empty key resource.
     */
    private static String decodeText8(int i, long j) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(9);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.store(9, CallSiteCell.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                callSiteCell = CallSiteCell.store(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteCell.rethrowUnchecked(th);
        }
    }

    /**
     * Slot 10; gives the message for I/O failures while reading the key.
     */
    private static String decodeText9(int i, long j) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(10);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.store(10, CallSiteCell.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                callSiteCell = CallSiteCell.store(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteCell.rethrowUnchecked(th);
        }
    }

    /**
     * Slot 11; gives the message for key-parsing failures.
     */
    private static String decodeText10(int i, long j) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(11);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.store(11, CallSiteCell.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                callSiteCell = CallSiteCell.store(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteCell.rethrowUnchecked(th);
        }
    }

    /**
     * Slot 12; gives the thread name format for the epoll event loop.
     */
    private static String decodeText11(int i, long j) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(12);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.store(12, CallSiteCell.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                callSiteCell = CallSiteCell.store(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteCell.rethrowUnchecked(th);
        }
    }

    /**
     * Slot 13; gives the thread name format for the NIO event loop.
     */
    private static String decodeText12(int i, long j) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(13);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.store(13, CallSiteCell.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                callSiteCell = CallSiteCell.store(13, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteCell.rethrowUnchecked(th);
        }
    }

    /**
     * Slot 14; gives the store key read by the constructor to restore the saved address.
     */
    private static String decodeText13(int i, long j) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(14);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.store(14, CallSiteCell.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                callSiteCell = CallSiteCell.store(14, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteCell.rethrowUnchecked(th);
        }
    }

    /**
     * Slot 15; gives the separator the constructor splits the saved address on.
     */
    private static String decodeText14(int i, long j) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(15);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.store(15, CallSiteCell.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                callSiteCell = CallSiteCell.store(15, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteCell.rethrowUnchecked(th);
        }
    }

    /**
     * Slot 16; gives the debug message logged at the start of each connect attempt.
     */
    private static String decodeText15(int i, long j) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(16);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.store(16, CallSiteCell.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                callSiteCell = CallSiteCell.store(16, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteCell.rethrowUnchecked(th);
        }
    }

    /**
     * Slot 17; gives the warning used when the primary host list is missing.
     */
    private static String decodeText16(int i, long j) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(17);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.store(17, CallSiteCell.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                callSiteCell = CallSiteCell.store(17, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteCell.rethrowUnchecked(th);
        }
    }

    /**
     * Slot 18; gives the warning used when host name resolution fails.
     */
    private static String decodeText17(int i, long j) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(18);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.store(18, CallSiteCell.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                callSiteCell = CallSiteCell.store(18, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteCell.rethrowUnchecked(th);
        }
    }

    /**
     * Slot 19; gives the info message logged by enable().
     */
    private static String decodeText18(int i, long j) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(19);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.store(19, CallSiteCell.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                callSiteCell = CallSiteCell.store(19, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteCell.rethrowUnchecked(th);
        }
    }

    /**
     * Slot 20; gives the message logged when a scheduled connect attempt throws.
     */
    private static String decodeText19(int i, long j) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(20);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.store(20, CallSiteCell.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                callSiteCell = CallSiteCell.store(20, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteCell.rethrowUnchecked(th);
        }
    }

    /**
     * Slot 21; gives the info message logged by stop().
     */
    private static String decodeText20(int i, long j) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(21);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.store(21, CallSiteCell.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                callSiteCell = CallSiteCell.store(21, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteCell.rethrowUnchecked(th);
        }
    }

    /**
     * Slot 22; gives the cloud config key of the primary host list.
     */
    private static String decodeText21(int i, long j) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(22);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.store(22, CallSiteCell.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                callSiteCell = CallSiteCell.store(22, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteCell.rethrowUnchecked(th);
        }
    }

    /**
     * Slot 23; gives the cloud config key of the fallback host list.
     */
    private static String decodeText22(int i, long j) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(23);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.store(23, CallSiteCell.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                callSiteCell = CallSiteCell.store(23, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteCell.rethrowUnchecked(th);
        }
    }

    /**
     * Slot 24; gives the delimiter that splits a host entry into host and port.
     */
    private static String decodeText23(int i, long j) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(24);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.store(24, CallSiteCell.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                callSiteCell = CallSiteCell.store(24, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteCell.rethrowUnchecked(th);
        }
    }

}
