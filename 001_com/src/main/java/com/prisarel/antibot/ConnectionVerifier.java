/*
 * Keeps one outbound Netty connection to a remote host and feeds that session. start builds a
 * one-thread event loop and runs tryConnect every five seconds; each attempt takes a host and port
 * from pickHost and connects with epoll channels or NIO, chosen when the constructor probes native
 * descriptors. When setSession installs a session, it is sent the current verification toggle, and
 * a 250-millisecond task started by the constructor forwards pending JoinTracker batches to it.
 * Log texts and store keys come from lookupString, which links one call site per cell and decrypts
 * and caches an entry of the static encrypted table the first time it is asked for.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ConnectionVerifier {

    // Keys passed to the string lookup call sites
    private static final long SITE_KEY = Long.reverse(-4591891062641404242L);
    private static final long MIXED_SITE_KEY = Long.reverse(8522591052261480110L) ^ Long.reverse(-5332261958806667264L);

    /**
     * Loaded in the static block before any string is decrypted; it feeds only the key bytes built
     * in loadEncryptedStrings.
     */
    private static long keySeed;
    /**
     * Holds the decrypted form of encrypted[i] at index i; a slot stays null until method a first
     * fills it, and is reused after that.
     */
    private static String[] decrypted;
    /**
     * Both arrays have 24 slots, so the index given to lookupString must be 0 to 23.
     */
    private static String[] encrypted;

    private final AntiBotPlugin plugin;
    private final PublicKey publicKey;
    private final Function<Integer, EventLoopGroup> eventLoopGroupFactory;
    /**
     * Stays null until start runs, which is why close checks it before shutting it down.
     */
    private EventLoopGroup eventLoopGroup;
    /**
     * Becomes true once and stays true; start, the scheduled retry and close all check it.
     */
    private final AtomicBoolean closed = new AtomicBoolean();
    /**
     * Allows at most one connection attempt at a time. tryConnect sets it, and a failure, reset()
     * or an exception in the retry task clears it. After a successful connect it stays set, so the
     * five-second ticks do nothing until reset.
     */
    private final AtomicBoolean connecting = new AtomicBoolean();
    /**
     * Counts failures in a row. Warnings are logged only when the count first reaches 1 or 3, so a
     * long outage logs once instead of every five seconds.
     */
    private final AtomicInteger failureCount = new AtomicInteger();
    private final AtomicReference<AntiBotMessageRouter> session = new AtomicReference<>(null);
    private final JoinTracker whitelist;
    private final boolean useEpoll;
    /**
     * Hosts picked since the last success or the last full cycle. Every access locks the list
     * itself, including inside the listener that runs on the event loop.
     */
    private final List<String> triedHosts = new ArrayList<>();
    /**
     * When true, the next session handed to setSession is sent a handshake. sendHandshake clears
     * it and flush sets it again. It starts true, so the first session always gets a handshake.
     */
    private boolean connected = true;
    @Nullable
    private StringPair serverAddress;

    static {
        decrypted = new String[24];
        encrypted = new String[24];
        loadEncryptedStrings();
    }

    public @Nullable AntiBotMessageRouter getSession() {
        return session.get();
    }

    public void close() {
        // getAndSet lets only the first caller log and shut down; later calls return at once.
        if (!closed.getAndSet(true)) {
            Logger3.info(lookupString(0, 8, SITE_KEY));
            if (eventLoopGroup != null) {
                // Blocks until the event loop has fully stopped, so no connect listener runs after
                // close returns.
                eventLoopGroup.shutdownGracefully().syncUninterruptibly();
            }
        }
    }

    public synchronized void setServerAddress(StringPair serverAddress) {
        PersistentStore store = plugin.getCache().getStore();
        // Joins both parts with a separator string. The constructor splits on its own looked-up
        // string and accepts the value only when the split gives exactly two parts.
        store.putString(lookupString(2, 9, MIXED_SITE_KEY), serverAddress.getFirst() + lookupString(3, 10, MIXED_SITE_KEY) + serverAddress.getSecond());
        try {
            // A failed save is only logged. The address still takes effect in memory below, so it
            // holds until restart even when it was not written.
            store.save();
        } catch (Exception e) {
            Logger3.error(lookupString(4, 11, SITE_KEY), e);
        }

        // The field is set only after the store has been written, and plugin.handle runs last so
        // that it sees the new address.
        this.serverAddress = serverAddress;
        plugin.handle(plugin);
    }

    public void start() {
        if (!closed.get()) {
            Logger3.info(lookupString(5, 7, SITE_KEY));
            // A single event-loop thread runs all connection I/O. The factory was chosen in the
            // constructor by the epoll probe.
            eventLoopGroup = eventLoopGroupFactory.apply(1);

            plugin.getChannel()
                    .schedule(true, () -> {
                        if (!closed.get()) {
                            try {
                                tryConnect();
                            } catch (Exception e) {
                                // Clears the in-flight flag so an unexpected exception does not
                                // block every later tick.
                                connecting.set(false);
                                Logger3.error(lookupString(6, 21, SITE_KEY), e);
                            }
                        }
                    }, 0L, 5L, TimeUnit.SECONDS);
        }
    }

    /**
     * Holding this monitor orders the handshake against flush and against the connected flag.
     */
    public synchronized void setSession(AntiBotMessageRouter session) {
        this.session.set(session);
        if (connected) {
            sendHandshake(session);
        }
    }

    private synchronized void sendHandshake(AntiBotMessageRouter session) {
        Toggle verification = new Toggle(Settings.verification.isEnabled());
        // Sends the verification setting read at the time of sending, so a later change needs
        // flush to go out again.
        session.getConnection().send(new BooleanStateCodec(verification));
        connected = false;
    }

    /**
     * With a session in place, the toggle is sent again at once. With none, connected is left true
     * so the next setSession sends it. Example: flush with no session sets connected to true;
     * setSession(s) then sends to s and sets it back to false.
     */
    public synchronized void flush() {
        if (!connected) {
            connected = true;
            AntiBotMessageRouter session = this.session.get();
            if (session != null) {
                sendHandshake(session);
            }
        }
    }

    private synchronized @Nullable String[] pickHost() {
        // Both lists are read again on every call, so new values from the command handler apply at
        // the next attempt.
        List<String> onlineHosts = readStringList(lookupString(10, 15, MIXED_SITE_KEY));
        List<String> cachedHosts = readStringList(lookupString(11, 16, MIXED_SITE_KEY));
        // With no first list, the method gives up and returns null even when the second list has
        // entries; tryConnect counts that as a failure.
        if (onlineHosts == null || onlineHosts.isEmpty()) {
            return null;
        }

        List<String> onlineFiltered = new ArrayList<>(onlineHosts);
        synchronized (triedHosts) {
            // Hosts already tried are removed from a copy, so the list from the handler is never
            // changed.
            onlineFiltered.removeIf(triedHosts::contains);
        }

        String selected = null;
        if (!onlineFiltered.isEmpty()) {
            // Picks the host at index nextBounded(size). The second list is used only when every
            // host in the first has been tried.
            selected = onlineFiltered.get(EncryptedStrings3.nextBounded(onlineFiltered.size()));
        } else if (cachedHosts != null && !cachedHosts.isEmpty()) {
            List<String> cachedFiltered = new ArrayList<>(cachedHosts);
            synchronized (triedHosts) {
                cachedFiltered.removeIf(triedHosts::contains);
            }
            if (!cachedFiltered.isEmpty()) {
                selected = cachedFiltered.get(EncryptedStrings3.nextBounded(cachedFiltered.size()));
            }
        }

        // Once every host in both lists has been tried, the tried set is cleared and the method
        // starts again. Example: first list [A, B], tried {A, B}, second list empty; after the
        // clear, the new call sees A and B again and picks one. The recursion ends because the
        // first list was not empty.
        if (selected == null) {
            synchronized (triedHosts) {
                triedHosts.clear();
            }
            return pickHost();
        }

        synchronized (triedHosts) {
            // Records the pick so the next attempt tries another host, until a success clears the
            // set.
            triedHosts.add(selected);
        }
        // Splits the entry into host and optional port; tryConnect reads index 0 as host and index
        // 1, if any, as port.
        return selected.split(lookupString(12, 17, SITE_KEY));
    }

    public AntiBotPlugin getPlugin() {
        return plugin;
    }

    private @Nullable List<String> readStringList(String key) {
        // The cast fails with ClassCastException if the key maps to something other than a
        // JSONArray. A missing key gives null, not an empty list.
        JSONArray array = (JSONArray) plugin.getDelegate().getCommandHandler().get(key);
        if (array != null) {
            int length = array.length();
            List<String> list = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                list.add(array.getString(i));
            }
            return list;
        }
        return null;
    }

    public boolean isOnline() {
        return session.get() != null;
    }

    /**
     * Clears the session and the in-flight flag together, so the next five-second tick can open a
     * new connection. It also resets the tracker's flush state.
     */
    public synchronized void reset() {
        session.set(null);
        connecting.set(false);
        whitelist.resetFlushing();
    }

    public synchronized @Nullable StringPair getServerAddress() {
        return serverAddress;
    }

    private synchronized void tryConnect() {
        // With no event bus the attempt is skipped without setting connecting, so the next tick
        // tries again.
        if (plugin.getDelegate().getEventBus() == null) {
            return;
        }

        // Only the thread that changes connecting from false to true goes on; any other caller
        // returns with nothing done.
        if (!connecting.getAndSet(true)) {
            Logger3.debug(lookupString(13, 12, SITE_KEY));

            InetAddress address;
            int port;
            try {
                String[] hostAndPort = pickHost();
                if (hostAndPort == null) {
                    // Logs only on the first failure in a row. A run of empty host lists gives one
                    // warning.
                    if (failureCount.incrementAndGet() == 1) {
                        Logger3.warn(lookupString(14, 13, MIXED_SITE_KEY));
                    }
                    connecting.set(false);
                    return;
                }
                // Name resolution is blocking and runs on the scheduler thread while this monitor
                // is held.
                address = InetAddress.getByName(hostAndPort[0]);
                // A missing port, or one that parseIntOrDefault cannot read, falls back to 35454.
                port = hostAndPort.length >= 2 ? EncryptedStrings2.parseIntOrDefault(hostAndPort[1], 35454) : 35454;
            } catch (UnknownHostException e) {
                // Resolution failures share failureCount with connect failures. The warning is
                // logged only at exactly the third failure in a row.
                if (failureCount.incrementAndGet() == 3) {
                    Logger3.warn(lookupString(15, 14, MIXED_SITE_KEY));
                }
                connecting.set(false);
                return;
            }

            Bootstrap bootstrap = new Bootstrap();
            // Runs on the event loop when the connect completes, fails or times out.
            ChannelFutureListener listener = future -> {
                if (!future.isSuccess()) {
                    if (failureCount.incrementAndGet() == 3) {
                        Throwable cause = future.cause();
                        // At the third failure, an IOException without debug logging gives a short
                        // warning with no stack trace. Any other cause, or debug mode, logs the
                        // full error.
                        if (cause instanceof IOException && !Logger3.isDebugEnabled()) {
                            Logger3.warn(lookupString(7, 19, SITE_KEY));
                        } else {
                            Logger3.error(lookupString(8, 18, SITE_KEY), cause);
                        }
                    }

                    connecting.set(false);
                    return;
                }

                // A success clears the tried hosts, so the next reconnect may pick from the whole
                // list again.
                synchronized (triedHosts) { triedHosts.clear(); }
                // Resets the streak. A recovery message is logged only if the streak had reached
                // the warning level of three.
                if (failureCount.getAndSet(0) >= 3) {
                    Logger3.info(lookupString(9, 20, SITE_KEY));
                }
            };

            // Uses epoll channels only if the epoll group was built. The two must match, since an
            // epoll group cannot drive NIO channels.
            bootstrap.group(eventLoopGroup)
                    .channel(useEpoll ? EpollSocketChannel.class : NioSocketChannel.class)
                    .handler(new PipelineInitializer(this))
                    .option(ChannelOption.SO_KEEPALIVE, false)
                    .option(ChannelOption.TCP_NODELAY, true)
                    .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000)
                    .connect(address, port)
                    .addListener(listener)
                    .awaitUninterruptibly();
        }
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public ConnectionVerifier(AntiBotPlugin plugin, JoinTracker whitelist) {
        this.plugin = plugin;
        this.whitelist = whitelist;
        lookupString(16, 0, SITE_KEY);

        // The key comes from a bundled resource. A missing or empty stream ends construction with
        // a RuntimeException, so the object never exists without a key.
        try (InputStream stream = StreamUtils.openResource(lookupString(17, 1, MIXED_SITE_KEY))) {
            if (stream == null || stream.available() == 0) {
                throw new RuntimeException(lookupString(18, 2, SITE_KEY));
            }
            // I/O and key-parsing failures are each wrapped in a RuntimeException with its own
            // message.
            publicKey = PublicKeyParser.loadPublicKey(StreamUtils.readAllBytes(stream));
        } catch (IOException e) {
            throw new RuntimeException(lookupString(19, 3, MIXED_SITE_KEY), e);
        } catch (GeneralSecurityException e) {
            throw new RuntimeException(lookupString(20, 4, SITE_KEY), e);
        }

        FileDescriptor epoll = null, event = null;
        boolean hasEpoll;
        Function<Integer, EventLoopGroup> factory;
        try {
            // Probes native epoll by creating an epoll descriptor and an event descriptor. A
            // Throwable from either, such as a missing native library, selects the NIO factory.
            epoll = Native.newEpollCreate();
            event = Native.newEventFd();
            // The factory is only stored here; start calls it with one thread.
            factory = threads -> {
                ThreadFactory threadFactory = new ThreadFactoryBuilder()
                        .setNameFormat(lookupString(21, 23, MIXED_SITE_KEY))
                        .build();
                return new EpollEventLoopGroup(threads, threadFactory);
            };
            hasEpoll = true;
        } catch (Throwable t) {
            hasEpoll = false;
            factory = threads -> {
                ThreadFactory threadFactory = new ThreadFactoryBuilder()
                        .setNameFormat(lookupString(22, 22, SITE_KEY))
                        .build();
                return new NioEventLoopGroup(threads, threadFactory);
            };
        } finally {
            // The probe descriptors are only tests. They are closed whether or not the probe
            // worked, and close errors are ignored.
            if (epoll != null) {
                try {
                    epoll.close();
                } catch (Exception ignored) {}
            }
            if (event != null) {
                try {
                    event.close();
                } catch (Exception ignored) {}
            }
        }
        useEpoll = hasEpoll;
        eventLoopGroupFactory = factory;

        // Restores the address saved by setServerAddress. A missing or badly formed value leaves
        // serverAddress null.
        String raw = plugin.getCache().getStore().getString(lookupString(23, 5, MIXED_SITE_KEY));
        if (raw != null) {
            String[] split = raw.split(lookupString(24, 6, MIXED_SITE_KEY));
            if (split.length == 2) {
                serverAddress = new StringPair(split[0], split[1]);
            }
        }

        plugin.getChannel()
                .schedule(true, () -> {
                    AntiBotMessageRouter session = getSession();
                    if (session == null) {
                        return;
                    }

                    // A null batch means nothing is pending. Otherwise all the entries go out in
                    // one message.
                    Set<EncryptedStringHolder2> batch = whitelist.takePendingBatch();
                    if (batch != null) {
                        session.getConnection().send(new EntryListCodec(batch.toArray(new EncryptedStringHolder2[0])));
                    }
                }, 0L, 250L, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs once from the static block, after both arrays exist and before any lookupString call,
     * so every index a() reads is already filled.
     */
    private static void loadEncryptedStrings() {
        try {
            keySeed = 8461120010550141550L;
            long key = keySeed ^ 0xcc67e3724160dd05L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] bytes = new byte[8];
            // Builds the eight DES key bytes from the long, most significant first. Example:
            // 0x0102030405060708 gives bytes 01 through 08. The shift by i*8 moves byte i to the
            // top, and >>> 56 takes it.
            bytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            int stages = 1;
            for (int stage = 0; stage < stages; stage++) {
                switch (stage) {
                    case 0: {
                        encrypted[0] = LookupStrings.decryptC("", (byte) 43, 67);
                        encrypted[1] = ErrorMessageDecoder.decryptD("", (byte) 43, 68);
                        encrypted[2] = StringDecoderD.decryptB("", (byte) 43, 66);
                        encrypted[3] = MessageStrings.decryptD("", (byte) 43, 68);
                        encrypted[4] = Base64Decoder.decryptB("", (byte) 43, 66);
                        encrypted[5] = StringDecoderC2.decryptE("", (byte) 43, 69);
                        encrypted[6] = StringDecoderA.decryptE("", (byte) 43, 69);
                        encrypted[7] = StringDecryptorD.decryptE("", (byte) 43, 69);
                        encrypted[8] = StringDecoderEta.decryptB("", (byte) 43, 66);
                        encrypted[9] = StringDecoder15.decryptE("", (byte) 43, 69);
                        encrypted[10] = StringDecoderC2.decryptB("", (byte) 43, 66);
                        encrypted[11] = StringDecoderEta.decryptA("", (byte) 43, 65);
                        encrypted[12] = ChunkStringDecoder.decryptD("", (byte) 43, 68);
                        encrypted[13] = StringDecoder2.decryptC("", (byte) 43, 67);
                        encrypted[14] = ErrorStrings.decryptE("", (byte) 43, 69);
                        encrypted[15] = StringDecoderD.decryptD("", (byte) 43, 68);
                        encrypted[16] = CipherErrorTextDecoder.decryptD("", (byte) 43, 68);
                        encrypted[17] = MessageStrings.decryptF("", (byte) 43, 70);
                        encrypted[18] = LookupStrings.decryptC("", (byte) 43, 67);
                        encrypted[19] = AlertText.decryptE("", (byte) 43, 69);
                        encrypted[20] = ErrorMessageDecoder.decryptB("", (byte) 43, 66);
                        encrypted[21] = MessageStrings.decryptF("", (byte) 43, 70);
                        encrypted[22] = StringDecoderA.decryptC("", (byte) 43, 67);
                        encrypted[23] = StringDecoder12.decryptD("", (byte) 43, 68);
                        break;
                    }
                    case 1: {
                        encrypted[0] = StringDecoderEta.decryptF("", (byte) 43, 70);
                        encrypted[1] = ChatStringDecoder.decryptB("", (byte) 43, 66);
                        encrypted[2] = StringTableB.decryptB("", (byte) 43, 66);
                        encrypted[3] = StringDecoder2.decryptF("", (byte) 43, 70);
                        encrypted[4] = StringDecoderD.decryptE("", (byte) 43, 69);
                        encrypted[5] = StringDecryptor4.decryptE("", (byte) 43, 69);
                        encrypted[6] = StringTableB.decryptF("", (byte) 43, 70);
                        encrypted[7] = MessageDecoder2.decryptD("", (byte) 43, 68);
                        encrypted[8] = StringDecoder12.decryptD("", (byte) 43, 68);
                        encrypted[9] = StringDecoder01.decryptF("", (byte) 43, 70);
                        encrypted[10] = StringTableB.decryptB("", (byte) 43, 66);
                        encrypted[11] = MessageStrings.decryptA("", (byte) 43, 65);
                        encrypted[12] = StringDecoderC2.decryptA("", (byte) 43, 65);
                        encrypted[13] = ChatStringDecoder.decryptA("", (byte) 43, 65);
                        encrypted[14] = CipherStringsD.decryptD("", (byte) 43, 68);
                        encrypted[15] = StringDecryptorD.decryptB("", (byte) 43, 66);
                        encrypted[16] = ActionTextDecoder.decryptB("", (byte) 43, 66);
                        encrypted[17] = StringDecoderC2.decryptA("", (byte) 43, 65);
                        encrypted[18] = ErrorMessageDecoder.decryptF("", (byte) 43, 70);
                        encrypted[19] = StringDecoder12.decryptC("", (byte) 43, 67);
                        encrypted[20] = StringDecryptorD.decryptB("", (byte) 43, 66);
                        encrypted[21] = StringDecryptorD.decryptA("", (byte) 43, 65);
                        encrypted[22] = StringDecoder15.decryptE("", (byte) 43, 69);
                        encrypted[23] = StringDecoder2.decryptD("", (byte) 43, 68);
                        break;
                    }
                    case 2: {
                        encrypted[0] = StringTableB.decryptA("", (byte) 43, 65);
                        break;
                    }
                    case 4: {
                        encrypted[0] = CipherErrorTextDecoder.decryptD("", (byte) 43, 68);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Throws the original Throwable without wrapping it. A checked exception therefore
            // leaves the static block unchanged and fails class initialization.
            throw rethrow(t);
        }
    }

    // Decrypts and caches the string at the given index; bootstrapCallSite finds this method by its name
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is combined with fixed constants before use, so the caller's key alone is not
        // the DES key.
        long mixedKey = key ^ 0x6dL ^ 0xcc67e3724160dd05L;
        // Decrypts only on the first request for an index. Two threads may both decrypt the same
        // index, but they store the same text.
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CodecUtils.decryptA("", (byte) 29, 65));
            }
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                bytes[i] = (byte) (mixedKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The input is Base64 text from the encrypted table,
            // and the result is decoded as UTF-8.
            cipher.init(2, factory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Wraps the static method in a MutableCallSite whose target is adapted with asType to
            // the requested type. The adapted type is what CallSiteLinkage.site checks.
            return new MutableCallSite(lookup.findStatic(ConnectionVerifier.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorStrings.decryptC("", (byte) 100, 67), ConnectionVerifier.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message includes the requested name and type, so a linkage failure shows which
            // site broke.
            throw new RuntimeException(ErrorMessageDecoder.decryptA("", (byte) 100, 65) + name + StringDecoder2.decryptC("", (byte) 100, 67) + type.toString(), e);
        }
    }

    /**
     * T is inferred as an unchecked type at the call site, so checked exceptions are thrown as
     * they are and need no throws clause.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Links the call site kept in the given cell once, then returns the string it resolves
    private static String lookupString(int cell, int index, long key) {
        // Each cell is linked at most once. Cell 1 holds the bootstrap handle, so string lookups
        // use other cells.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(cell, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                // A linkage failure is stored in the cell, so every later call through that cell
                // throws the same error and linking is not tried again.
                linked = CallSiteLinkage.keep(cell, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int, long) String. The String cast makes the call
            // match the type given by stringSiteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            // Throws whatever the target threw without wrapping it, including the checked
            // exceptions of a.
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Caches the bootstrap method handle in cell 1 for all lookupString cells to share.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ConnectionVerifier.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure becomes the matching LinkageError, so every caller sees one
                // kind of error.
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

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * One cell per site, holding either a linked value or the LinkageError it failed with.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(25);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet keeps the first value stored. A thread that loses the race gets the
         * winner's entry back, so all callers share one link.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) { cells.compareAndSet(cell, null, new CallSiteLinkage(value, error)); return cells.get(cell); }
        /**
         * Throws the cached error on every call instead of returning a value, so a failed cell
         * never yields null.
         */
        Object get() { if (error != null) throw error; return value; }
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) throw new ClassCastException();
                // args[2] is the requested MethodType. A site whose target has any other type is
                // rejected before it is cached.
                if (!((CallSite) value).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return value;
            } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args)); } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        /**
         * Uses the LinkageError cause when there is one. Otherwise it maps access, missing-method
         * and missing-field failures to their errors, and anything else to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) { if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause(); LinkageError error = new IncompatibleClassChangeError(cause.getMessage()); if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage()); if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage()); if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage()); error.initCause(cause.getCause() == null ? cause : cause.getCause()); return error; }
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }
}
