/*
 * Wraps one Velocity Player as a BotPlayer and maps each interface method onto a player, proxy or
 * backend-connection action. The method names do not always describe the action: sendAsync
 * disconnects the player, setTitle sends chat input as the player, and getProtocolVersion returns
 * the ping. Instances come from of, which takes a username or a Player and passes it to obtain;
 * obtain returns the entry in sessions for that player or a new wrapper. Text used in exception
 * messages and toString comes from a 13-entry table. The static initializer fills that table, and
 * a entry is decrypted on its first use through a call site linked on demand and stored in a
 * Linkage cell.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.messages.ChannelIdentifier;
import com.velocitypowered.api.proxy.messages.LegacyChannelIdentifier;
import com.velocitypowered.api.proxy.messages.MinecraftChannelIdentifier;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.time.Duration;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

/**
 * Apart from the lazily created sender, each instance holds only final references. Its random uuid
 * is part of equality, so two wrappers built for the same Player are never equal to each other.
 */
public class PlayerSessionRegistry implements BotPlayer {

    // Keys handed to the string call sites.
    private static final long TEXT_KEY = Long.reverse(-6629059726770792858L);
    /**
     * The key is the XOR of two bit-reversed constants. Helpers receive either this key or
     * TEXT_KEY together with an index.
     */
    private static final long MIXED_TEXT_KEY = Long.reverse(2882542686235694694L) ^ Long.reverse(-8358680908399640576L);

    // Title times are given in ticks.
    private static final long TICK_MILLIS = 50L;

    /**
     * This is set once in creatingDecrypting. XOR with the shared constant turns it into the
     * load-time key.
     */
    private static long keySeed;
    /**
     * These are lazily filled plain-text entries. An entry stays null until a decrypts that index,
     * and after that the stored value is returned.
     */
    private static String[] decryptedStrings;
    /**
     * These are Base64 ciphertext entries that a decodes. The static initializer assigns all 13
     * slots.
     */
    private static String[] encryptedStrings;

    /**
     * obtain reads this map, which is keyed by the Velocity Player. ConcurrentHashMap permits
     * lookups from many threads, but it rejects null keys.
     */
    static final Map<Player, PlayerSessionRegistry> sessions;

    static {
        // The table size of 13 covers every index the text helpers pass, from 0 to 12.
        decryptedStrings = new String[13];
        encryptedStrings = new String[13];
        // This must run after both arrays exist, because it writes into encryptedStrings.
        creatingDecrypting();
        sessions = new ConcurrentHashMap<>();
    }

    private final Player player;
    /**
     * A fresh random value is drawn per wrapper instead of using the player's id, which makes
     * equals and hashCode depend on the instance.
     */
    private final UUID uuid = UUID.randomUUID();
    private final ProxyServer proxyServer;
    private final VelocityBootstrap core;
    /**
     * This stays null until getLocale2 first runs. It then holds a sender that throws on every
     * use.
     */
    private PacketSender2 sender;

    private PlayerSessionRegistry(VelocityBootstrap core, Player player, ProxyServer proxyServer) {
        this.core = core;
        this.player = player;
        this.proxyServer = proxyServer;
    }

    @Override
    public String getDisplayName() {
        return player.getUsername();
    }

    @Override
    public TaskScheduler2 getDataStore() {
        // This delegates to core.createState(true) on every call and keeps nothing here.
        return core.createState(true);
    }

    @Override
    public <T> T get2() {
        // This is an unchecked cast of the Player to the caller's T. A wrong T fails with
        // ClassCastException at the caller's assignment, not here.
        return (T) player;
    }

    @Override
    public Optional<String> getNickname() {
        // This returns the client locale as a BCP 47 tag, so Locale.US gives "en-US". The Optional
        // is built with of, so it is never empty.
        return Optional.of(player.getPlayerSettings().getLocale().toLanguageTag());
    }

    @Override
    public UUID getUniqueId() {
        return player.getUniqueId();
    }

    @Override
    public int getProtocolVersion() {
        // Velocity reports ping as a long in milliseconds. The int cast keeps only the low 32
        // bits.
        return (int) player.getPing();
    }

    @Override
    public PacketSender2 getLocale2() {
        // The first call creates the lambda and later calls reuse it. Any send through it throws
        // UnsupportedOperationException with table entry 12.
        if (sender == null) {
            sender = (channel, data) -> {
                throw new UnsupportedOperationException(packetSenderText(12, TEXT_KEY));
            };
        }
        return sender;
    }

    @Override
    @Nullable
    public InetSocketAddress getAddress2() {
        return player.getRemoteAddress();
    }

    @Override
    public boolean isOnline() {
        return player.isActive();
    }

    @Override
    public boolean hasPermission(String permission) {
        return player.hasPermission(permission);
    }

    @Override
    public CompletableFuture<Void> sendAsync(String message) {
        CompletableFuture<Void> future = new CompletableFuture<>();
        // The player is disconnected with the parsed message as the reason. The future is
        // completed before it is returned, so callers never wait on it.
        player.disconnect(TextParser.parse(message, true));
        future.complete(null);
        return future;
    }

    @Override
    public void send2(Object message) {
        // A String is parsed into a Component first, and a Component is sent unchanged. Any other
        // type, null included, reaches the else branch.
        if (message instanceof String) {
            player.sendMessage(TextParser.parse((String) message, true));
        } else if (message instanceof Component) {
            player.sendMessage((Component) message);
        } else {
            // For a null message, instanceof is false for both checks, so getClass here throws
            // NullPointerException instead.
            throw new IllegalArgumentException(messageErrorPrefix(1, MIXED_TEXT_KEY) + message + messageErrorInfix(2, MIXED_TEXT_KEY) + message.getClass().getCanonicalName());
        }
    }

    @Override
    public void sendActionBar(String command) {
        // One leading slash is removed only when something follows it. "/spawn" runs as "spawn",
        // while "/" alone is passed on unchanged.
        if (command.length() >= 2 && command.charAt(0) == '/') {
            command = command.substring(1);
        }
        // The command runs as if this player had typed it. The returned future is not awaited.
        proxyServer.getCommandManager().executeImmediatelyAsync(player, command);
    }

    @Override
    public void writePacket(PluginFacade<?> facade, PacketKind kind, Object channel, byte[] data) {
        ChannelIdentifier identifier;

        // A String channel is split on the separator text from table entry 3.
        if (channel instanceof String) {
            String stringChannel = (String) channel;
            String[] split = stringChannel.split(channelSeparatorText(3, TEXT_KEY));
            // Exactly two parts become a namespaced identifier built from the namespace and the
            // path. One part, or three or more, keeps the whole string as a legacy identifier.
            identifier = split.length == 2
                    ? MinecraftChannelIdentifier.create(split[0], split[1])
                    : new LegacyChannelIdentifier(stringChannel);
        } else if (channel instanceof ChannelIdentifier) {
            identifier = (ChannelIdentifier) channel;
        } else {
            // This branch is reached for any other type. A null channel throws
            // NullPointerException on getClass before the message is built.
            throw new IllegalArgumentException(channelErrorPrefix(4, MIXED_TEXT_KEY) + channel + channelErrorInfix(5, TEXT_KEY)
                    + channel.getClass().getCanonicalName());
        }

        switch (kind) {
            case CHANNEL_CLIENT:
                // This sends directly to the client connection.
                player.sendPluginMessage(identifier, data);
                break;
            case CHANNEL_SERVER:
                // It does nothing when the player is not connected to a backend server.
                player.getCurrentServer().ifPresent(conn -> {
                    // It also skips sending when the backend lists no connected players.
                    if (conn.getServer().getPlayersConnected().isEmpty()) {
                        return;
                    }
                    conn.sendPluginMessage(identifier, data);
                });
                break;
            default:
                // Any other PacketKind value is rejected with entry 6 followed by the kind.
                throw new IllegalArgumentException(packetKindErrorText(6, MIXED_TEXT_KEY) + kind);
        }
    }

    @Override
    public void setServerName(String serverName) {
        // It always throws, with table entry 0 as the message.
        throw new UnsupportedOperationException(setServerNameText(0, TEXT_KEY));
    }

    @Override
    public void connect(String disconnecMessage, String errorMessage, int retryInterval, int timeout, int retryAttempts) {
        // The two strings become the title and subtitle. The three ints are tick counts for
        // fade-in, stay and fade-out.
        player.showTitle(Title.title(
                TextParser.parse(disconnecMessage, true),
                TextParser.parse(errorMessage, true),
                Title.Times.of(Duration.ofMillis(retryInterval * TICK_MILLIS), Duration.ofMillis(timeout * TICK_MILLIS), Duration.ofMillis(retryAttempts * TICK_MILLIS))
        ));
    }

    @Override
    public String getName() {
        return player.getUsername();
    }

    @Override
    public void setTitle(String title) {
        // The text is injected as chat input from the player, so a leading slash is treated as a
        // command by the proxy.
        player.spoofChatInput(title);
    }

    @Override
    public void disconnect() {
        // This clears any title shown to the player and does not disconnect them.
        player.resetTitle();
    }

    @Override
    public boolean equals(Object obj) {
        // Both uuid and player must match. Because uuid is random per instance, only an object
        // compared with itself can pass.
        if (obj == null || getClass() != obj.getClass()) return false;
        PlayerSessionRegistry that = (PlayerSessionRegistry) obj;
        return Objects.equals(uuid, that.uuid) && Objects.equals(player, that.player);
    }

    @Override
    public int hashCode() {
        // This uses the same two fields as equals, so equal objects hash alike.
        return Objects.hash(uuid, player);
    }

    @Override
    public String toString() {
        // The output is entry 7, the player, entry 8, the uuid, and then a closing brace.
        return toStringPrefix(7, MIXED_TEXT_KEY) + player + toStringInfix(8, TEXT_KEY) + uuid + '}';
    }

    @Override
    public void kickWithReason(String reason) {
        // The reason is shown in the action bar and the player is not kicked.
        player.sendActionBar(TextParser.parse(reason, true));
    }

    public static PlayerSessionRegistry of(VelocityBootstrap core, ProxyServer proxyServer, Object player) {
        if (player instanceof String) {
            // The name is lowercased with Locale.ENGLISH before lookup, so "Steve" is looked up as
            // "steve". An unknown or offline name returns null and no exception is thrown.
            return proxyServer.getPlayer(((String) player).toLowerCase(Locale.ENGLISH))
                    .map(value -> obtain(core, proxyServer, value))
                    .orElse(null);
        } else if (player instanceof Player) {
            return obtain(core, proxyServer, (Player) player);
        }

        // Other types end here. For null, entry 11 replaces the class name, which avoids calling
        // getClass on null.
        throw new IllegalArgumentException(playerErrorPrefix(9, TEXT_KEY) + player + playerErrorInfix(10, MIXED_TEXT_KEY) + (player != null ? player.getClass().getCanonicalName() : nullTypeText(11, TEXT_KEY)));
    }

    private static synchronized PlayerSessionRegistry obtain(VelocityBootstrap velocityBootloader, ProxyServer proxyServer, Player player) {
        // This is synchronized on the class, so concurrent lookups run one at a time. It returns
        // the stored wrapper, or a new one from create when sessions has none.
        PlayerSessionRegistry playerWrapper = sessions.get(player);
        return playerWrapper == null ? create(velocityBootloader, proxyServer, player) : playerWrapper;
    }

    static PlayerSessionRegistry create(VelocityBootstrap core, ProxyServer proxyServer, Player player) {
        // This only constructs the wrapper, with the constructor's argument order of core, player
        // and proxy.
        return new PlayerSessionRegistry(core, player, proxyServer);
    }

    // Links the string call sites to the static method named "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The static method is resolved by name and descriptor, and asType adapts it to the
            // requested type. The adapted handle is held in a MutableCallSite, so the target can
            // be replaced later.
            return new MutableCallSite(lookup.findStatic(PlayerSessionRegistry.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringPoolAlpha.decodeSecond("",
                    (byte) 38, 66), PlayerSessionRegistry.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is wrapped in a RuntimeException that names the
            // requested name and type.
            throw new RuntimeException(StringPoolBeta.decodeThird("",
                    (byte) 38, 67) + name + StringPoolGamma.decodeFirst("", (byte) 38, 65)
                    + type.toString(), e);
        }
    }

    private static void creatingDecrypting() {
        try {
            // The seed is fixed. The XOR on the next line derives the 64-bit key that the key
            // bytes are cut from.
            keySeed = 7379534464337772564L;
            long key = keySeed ^ 0xc6b619063edc0e2dL;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];

            // Byte 0 is the top 8 bits of the key.
            keyBytes[0] = (byte) (key >>> 56);

            // Shifting left by 8*i and then logically right by 56 isolates byte i in big-endian
            // order. For example, key 0x0102030405060708 gives the bytes 01 through 08.
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }

            // DESKeySpec reads the first 8 bytes as the key, which is why exactly 8 are built.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // count is (0 & 25) + 1, which is 1, so only i = 0 runs and case 0 assigns all 13
            // entries.
            for (int i = 0, count = (0 & 25) + 1; i < count; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringPoolDelta.decodeFourth("", (byte) 41, 68);
                        encryptedStrings[1] = StringPoolEpsilon.decodeSixth("", (byte) 41, 70);
                        encryptedStrings[2] = StringPoolZeta.decodeSecond("", (byte) 41, 66);
                        encryptedStrings[3] = StringPoolEta.decodeThird("", (byte) 41, 67);
                        encryptedStrings[4] = StringPoolEta.decodeSixth("", (byte) 41, 70);
                        encryptedStrings[5] = StringPoolDelta.decodeFourth("", (byte) 41, 68);
                        encryptedStrings[6] = StringPoolBeta.decodeFifth("", (byte) 41, 69);
                        encryptedStrings[7] = StringPoolTheta.decodeSixth("", (byte) 41, 70);
                        encryptedStrings[8] = StringPoolIota.decodeFirst("", (byte) 41, 65);
                        encryptedStrings[9] = StringPoolKappa.decodeThird("", (byte) 41, 67);
                        encryptedStrings[10] = StringPoolLambda.decodeFirst("", (byte) 41, 65);
                        encryptedStrings[11] = StringPoolMu.decodeFourth("", (byte) 41, 68);
                        encryptedStrings[12] = StringPoolNu.decodeFirst("", (byte) 41, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = StringPoolDelta.decodeSecond("", (byte) 41, 66);
                        encryptedStrings[1] = StringPoolMu.decodeFifth("", (byte) 41, 69);
                        encryptedStrings[2] = StringPoolAlpha.decodeSecond("", (byte) 41, 66);
                        encryptedStrings[3] = StringPoolLambda.decodeThird("", (byte) 41, 67);
                        encryptedStrings[4] = StringPoolXi.decodeFourth("", (byte) 41, 68);
                        encryptedStrings[5] = StringPoolOmicron.decodeSixth("", (byte) 41, 70);
                        encryptedStrings[6] = StringPoolEta.decodeSixth("", (byte) 41, 70);
                        encryptedStrings[7] = StringPoolGamma.decodeThird("", (byte) 41, 67);
                        encryptedStrings[8] = StringPoolEta.decodeThird("", (byte) 41, 67);
                        encryptedStrings[9] = StringPoolBeta.decodeSecond("", (byte) 41, 66);
                        encryptedStrings[10] = StringPoolAlpha.decodeSecond("", (byte) 41, 66);
                        encryptedStrings[11] = StringPoolPi.decodeFifth("", (byte) 41, 69);
                        encryptedStrings[12] = StringPoolRho.decodeFifth("", (byte) 41, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringPoolOmicron.decodeFifth("", (byte) 41, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = StringPoolSigma.decodeSecond("", (byte) 41, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, propagates unchanged out of the static initializer.
            // This makes class loading fail with an initializer error.
            throw rethrow(thrown);
        }
    }

    // Decrypts the table entry at the given index once and caches it.
    private static String a(int i, long keyIfc) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Each call derives its own key from the caller's key, the constant 0x31 and the shared
        // constant. Which key a helper passes therefore decides the plain text.
        long decryptionKey = keyIfc ^ 0x31L ^ 0xc6b619063edc0e2dL;

        // Decryption happens only on the first request for an index. Later calls return the cached
        // string without touching the cipher.
        if (decryptedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or the key factory is reported as a
                // RuntimeException, without the original exception as its cause.
                throw new RuntimeException(StringPoolTau.decodeSixth("", (byte) 84, 70));
            }

            byte[] keyBytes = new byte[8];
            // The 8 key bytes are taken from decryptionKey in the same big-endian way as in
            // creatingDecrypting.
            keyBytes[0] = (byte) (decryptionKey >>> 56);

            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (decryptionKey << (j * 8) >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted in a single doFinal and read as UTF-8. A bad
            // key or corrupt text raises the declared padding or block-size exception.
            decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[i];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The compiler infers T as an unchecked type, so checked exceptions leave without being
        // declared. The RuntimeException return type lets callers write throw rethrow(x).
        throw (T) thrown;
    }

    private static String setServerNameText(int index, long key) {
        // On first use, a call site for table text is linked and stored in cell 0. A link failure
        // is stored as well, so every later call rethrows the same error.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The site is requested with type (int, long) -> String, and Linkage.site checks
                // that the bootstrap's result matches it.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact static types, which is why the (String) cast and the int
            // and long arguments are required. This returns a's output for the given index and
            // key.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Throwables from linking or from a pass through unchanged, including checked ones.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle that every text helper shares. It is resolved only
        // once per class, even under races, because keep stores the first value.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(PlayerSessionRegistry.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted into the matching LinkageError before being
                // stored, so that get can rethrow them.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // get throws the stored error when lookup failed.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // (Lookup, String, MethodType) -> Object is the parameter shape that bootstrap declares.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType textType() {
        // This is the shape of a: an int index and a long key that return a String.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String channelSeparatorText(int index, long key) {
        // This follows the same pattern using cell 2, and supplies the channel separator for
        // writePacket.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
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

    private static String channelErrorPrefix(int index, long key) {
        // This uses cell 3 and provides the text placed before an unsupported channel value.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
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

    private static String channelErrorInfix(int index, long key) {
        // This uses cell 4 and provides the text between the channel value and its class name.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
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

    private static String packetKindErrorText(int index, long key) {
        // This uses cell 5 and provides the message prefix for an unsupported PacketKind.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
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

    private static String messageErrorPrefix(int index, long key) {
        // This uses cell 6 and provides the text placed before an unsupported message object in
        // send2.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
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

    private static String messageErrorInfix(int index, long key) {
        // This uses cell 7 and provides the text between the message and its class name.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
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

    private static String playerErrorPrefix(int index, long key) {
        // This uses cell 8 and provides the text placed before an unsupported player argument in
        // of.
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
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

    private static String playerErrorInfix(int index, long key) {
        // This uses cell 9 and provides the text between the player argument and its type.
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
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

    private static String nullTypeText(int index, long key) {
        // This uses cell 10 and provides the type text shown when the player argument is null.
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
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

    private static String toStringPrefix(int index, long key) {
        // This uses cell 11 and provides the opening text of toString.
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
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

    private static String toStringInfix(int index, long key) {
        // This uses cell 12 and provides the text between the player and the uuid in toString.
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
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

    private static String packetSenderText(int index, long key) {
        // This uses cell 13 and provides the message of the exception thrown by the sender from
        // getLocale2.
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textType()), null);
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

    // Lazily linked call site cells; a failed link is kept and rethrown on every use.
    private static final class Linkage {
        /**
         * There are 14 cells: 0 and 2 to 13 belong to the text helpers, and 1 to the bootstrap
         * handle. A null cell means it has not been linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored result. A losing thread then reads back
            // the winner, so all threads share one value or one error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored failure is rethrown on every access and is never retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments are the lookup, the name and the requested type, in the bootstrap's
                // parameter order.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType. A call site with any other target type
                // is rejected, so the invokeExact calls in the helpers cannot mismatch.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take a Lookup first and at least two parameters, otherwise
                // BootstrapMethodError is thrown before it is invoked.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The bootstrap's result is sent through an identity handle of the class in
                // arguments[2], so a value of another type fails the invoke.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is instead of being wrapped.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // The default is IncompatibleClassChangeError. The checks below replace it when the
            // exception is an access, method or field failure.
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
            // The cause is the original cause when one exists, otherwise the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // This works like rethrow. It lets helpers throw checked exceptions from a and from
            // linking without declaring them.
            throw (T) thrown;
        }
    }

}
