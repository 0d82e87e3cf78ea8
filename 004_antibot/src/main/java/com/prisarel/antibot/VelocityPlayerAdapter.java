/*
 * Wraps a Velocity Player so the rest of the plugin can drive it through PlayerConnection: each
 * instance method forwards to the Player or to the ProxyServer command manager, and find turns a
 * username or a Player into an adapter. Exception and toString texts are not literals but come
 * from a small table. The static initializer fills encodedStrings; each text accessor then links
 * one call site, through bootstrap, to the static decrypting method, which decodes an entry once
 * and keeps it in decodedStrings. CallSiteLinkage slots keep each link, or the error raised while
 * making it, so later calls reuse the result.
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

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

/**
 * Lombok builds a private constructor over the final fields that have no initializer, in
 * declaration order (player, proxyServer), which is the argument order createWrapper uses; outside
 * code goes through find.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
public class VelocityPlayerAdapter implements PlayerConnection {

    /**
     * Drawn at random for each adapter and used only by equals, hashCode and toString, so two
     * adapters built separately for the same Player are never equal.
     */
    private final UUID uniqueId = UUID.randomUUID();
    private final Player player;
    private final ProxyServer proxyServer;
    /**
     * Set on the first getProfile call and returned unchanged after that.
     */
    private PacketSender channelSender;

    @Override
    public UUID getUniqueId() {
        // Returns the player's own id, not the random uniqueId field.
        return player.getUniqueId();
    }

    @Override
    public String getName() {
        return player.getUsername();
    }

    @Override
    public String getName3() {
        return player.getUsername();
    }

    @Override
    public void setDisplayName(String displayName) {
        throw new UnsupportedOperationException(setDisplayNameErrorText(0, 0x0F00C33CE604217AL));
    }

    @Override
    public boolean isActive() {
        return player.isActive();
    }

    @Override
    public String getLocale2() {
        // Converts the client's reported locale to a BCP 47 tag, for example a US English client
        // gives "en-US".
        return player.getPlayerSettings().getLocale().toLanguageTag();
    }

    @Override
    public int getProtocolVersion() {
        // Returns the player's ping as reported by Velocity, narrowed from long to int, not a
        // protocol number.
        return (int) player.getPing();
    }

    @Override
    @Nullable
    public InetSocketAddress getSocketAddress() {
        return player.getRemoteAddress();
    }

    @Override
    public void connect(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // Durations are given in ticks (50 ms each)
        player.showTitle(Title.title(
                TextComponentParser.deserialize(title, true),
                TextComponentParser.deserialize(subtitle, true),
                Title.Times.of(Duration.ofMillis(fadeIn * 50L), Duration.ofMillis(stay * 50L), Duration.ofMillis(fadeOut * 50L))
        ));
    }

    @Override
    public void setBrand(String brand) {
        // Shows the parsed text in the action bar; nothing in this method sets a client brand.
        player.sendActionBar(TextComponentParser.deserialize(brand, true));
    }

    @Override
    public void disconnect() {
        // Clears the current title; the connection itself stays open.
        player.resetTitle();
    }

    @Override
    public void kick(String message) {
        // Makes the player send the message as chat input, as if they had typed it.
        player.spoofChatInput(message);
    }

    @Override
    public void send2(Object message) {
        // A String is parsed into a Component first; a Component is sent as it is; any other type
        // is rejected with an exception that names the value and its class.
        if (message instanceof String) {
            player.sendMessage(TextComponentParser.deserialize((String) message, true));
        } else if (message instanceof Component) {
            player.sendMessage((Component) message);
        } else {
            throw new IllegalArgumentException(messageTypeErrorText(1, 0x0F00C33CE604217AL) + message + messageClassSeparatorText(2, 0x0F00C33CE604217AL) + message.getClass().getCanonicalName());
        }
    }

    @Override
    public boolean isEnabled(String permission) {
        return player.hasPermission(permission);
    }

    @Override
    public void setLanguage(String language) {
        // Strips a single leading slash so "/help" runs as "help"; a lone "/" is left unchanged
        // because it is shorter than two characters.
        if (language.length() >= 2 && language.charAt(0) == '/') {
            language = language.substring(1);
        }
        // Runs the text as a command with the player as its source; the async call returns at once
        // instead of waiting for the command to finish.
        proxyServer.getCommandManager().executeImmediatelyAsync(player, language);
    }

    @Override
    public CompletableFuture<Void> fetchInfo(String disconnectMessage) {
        CompletableFuture<Void> completableFuture = new CompletableFuture<>();
        // Disconnects the player with the parsed message, then hands back a future that is already
        // complete, so callers chaining on it continue at once.
        player.disconnect(TextComponentParser.deserialize(disconnectMessage, true));
        completableFuture.complete(null);
        return completableFuture;
    }

    @Override
    public PacketSender getProfile() {
        if (channelSender == null) {
            // The sender built here throws UnsupportedOperationException on every use, so callers
            // that fetch it get an object but cannot send through it.
            channelSender = (channel, data) -> {
                throw new UnsupportedOperationException(interceptorErrorText(12, 0x0F00C33CE604217AL));
            };
        }
        return channelSender;
    }

    @Override
    public void sendPluginMessage(BotPlugin<?> botPlugin,
                                  ChannelMode channelMode,
                                  Object channelO,
                                  byte[] data) {
        final ChannelIdentifier channel;
        if (channelO instanceof String) {
            String channelStr = (String) channelO;
            // A string with exactly two parts after the split becomes a namespaced Minecraft
            // channel (namespace, name); one part or more than two parts falls back to a legacy
            // channel named by the whole string.
            String[] parts = channelStr.split(channelSplitText(3, 0x0F00C33CE604217AL));
            if (parts.length == 2) {
                channel = MinecraftChannelIdentifier.create(parts[0], parts[1]);
            } else {
                channel = new LegacyChannelIdentifier(channelStr);
            }
        } else if (channelO instanceof ChannelIdentifier) {
            channel = (ChannelIdentifier) channelO;
        } else {
            throw new IllegalArgumentException(channelTypeErrorText(4, 0x0F00C33CE604217AL) + channelO + channelClassSeparatorText(5, 0x0F00C33CE604217AL) + channelO.getClass().getCanonicalName());
        }

        // INTERCEPTOR sends to the player's client; CURRENT_SERVER sends to the backend server the
        // player is on; any other mode throws.
        switch (channelMode) {
            case INTERCEPTOR: {
                player.sendPluginMessage(channel, data);
                break;
            }
            case CURRENT_SERVER: {
                // Nothing is sent if the player has no current server, or if that server reports
                // no connected players.
                player.getCurrentServer().ifPresent(server -> {
                    if (!server.getServer().getPlayersConnected().isEmpty()) {
                        server.sendPluginMessage(channel, data);
                    }
                });
                break;
            }
            default: throw new IllegalArgumentException(channelModeErrorText(6, 0x0F00C33CE604217AL) + channelMode);
        }
    }

    @Override
    public <T> T isEnabled2() {
        // Hands back the underlying Velocity Player through an unchecked cast, so a caller asking
        // for the wrong type gets a ClassCastException where it uses the result, not here.
        return (T) player;
    }

    @Override
    public String toString() {
        return toStringPrefixText(7, 0x0F00C33CE604217AL) + player + toStringSeparatorText(8, 0x0F00C33CE604217AL) + uniqueId + '}';
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) return false;
        VelocityPlayerAdapter that = (VelocityPlayerAdapter) o;
        // Compares the random uniqueId as well as the Player, so only adapters sharing the same
        // uniqueId can be equal.
        return Objects.equals(uniqueId, that.uniqueId) && Objects.equals(player, that.player);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uniqueId, player);
    }

    /**
     * Keyed by the Velocity Player; getOrCreate reads from it before building a new adapter.
     */
    static final Map<Player, VelocityPlayerAdapter> playerCache = new ConcurrentHashMap<>();

    /**
     * Synchronized on the class, so lookups from different threads run one at a time. A cached
     * adapter is returned if present; otherwise a new one comes from createWrapper.
     */
    private static synchronized VelocityPlayerAdapter getOrCreate(ProxyServer proxyServer, Player player) {
        VelocityPlayerAdapter wrapper = playerCache.get(player);
        if (wrapper == null) {
            wrapper = createWrapper(proxyServer, player);
        }
        return wrapper;
    }

    static VelocityPlayerAdapter createWrapper(ProxyServer proxyServer, Player player) {
        return new VelocityPlayerAdapter(player, proxyServer);
    }

    public static VelocityPlayerAdapter find(ProxyServer proxyServer, Object entity) {
        if (entity instanceof String) {
            // Lowercases the name with Locale.ENGLISH so the result does not depend on the
            // server's default locale (for example Turkish dotted and dotless i). Returns null
            // when no online player matches.
            return proxyServer.getPlayer(((String) entity).toLowerCase(Locale.ENGLISH)).map(player -> VelocityPlayerAdapter.getOrCreate(proxyServer, player)).orElse(null);
        } else if (entity instanceof Player) {
            return getOrCreate(proxyServer, (Player) entity);
        } else {
            // A null entity reaches this branch, and the message then uses nullClassText instead
            // of calling getClass on null.
            throw new IllegalArgumentException(findPlayerErrorText(9, 0x0F00C33CE604217AL) + entity + findClassSeparatorText(10, 0x0F00C33CE604217AL) + (entity != null ? entity.getClass().getCanonicalName() : nullClassText(11, 0x0F00C33CE604217AL)));
        }
    }

    // Fills the encrypted string table used by the call sites below
    private static void initStrings() {
        try {
            // Stores the key in a static field before it is derived into the eight raw DES key
            // bytes below.
            cipherKey = 1081078576893403393L;
            long k0 = cipherKey ^ 0x479321f14810a2f0L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf0 = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] raw0 = new byte[8];
            // Splits the 64-bit value into bytes, most significant first: raw0[i] is byte i
            // counted from the top, so for 0x0102030405060708 the array is {1,2,3,4,5,6,7,8}.
            raw0[0] = (byte) (k0 >>> 56);
            int i0 = 1;
            while (i0 < 8) {
                raw0[i0] = (byte) (k0 << 8 * i0 >>> 56);
                ++i0;
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the DES key comes from raw0 and the IV is eight
            // bytes.
            cipher.init(2, skf0.generateSecret(new DESKeySpec(raw0)), new IvParameterSpec(new byte[8]));
            int sectionCount = 1;
            int section = 0;
            // Each pass of the switch fills table entries for one section and then advances
            // section, so the loop ends once section reaches sectionCount.
            while (section < sectionCount) {
                switch (section) {
                    case 0: {
                        // Fills all thirteen slots 0..12 that the text accessors read through the
                        // decrypting method, before any accessor can run.
                        encodedStrings[0] = EncodedStrings13.decodeD("", (byte) 71, 68);
                        encodedStrings[1] = ChecksumDecoder.decodeC("", (byte) 71, 67);
                        encodedStrings[2] = ConfigStringD.decodeD("", (byte) 71, 68);
                        encodedStrings[3] = ErrorTextsA.decodeA("", (byte) 71, 65);
                        encodedStrings[4] = MessageStringDC.decodeD("", (byte) 71, 68);
                        encodedStrings[5] = ErrorTextsA.decodeB("", (byte) 71, 66);
                        encodedStrings[6] = BootstrapTextsC.decodeA("", (byte) 71, 65);
                        encodedStrings[7] = MessageDecryptor.decodeB("", (byte) 71, 66);
                        encodedStrings[8] = BootstrapTextsH.decodeB("", (byte) 71, 66);
                        encodedStrings[9] = ConfigStringD.decodeF("", (byte) 71, 70);
                        encodedStrings[10] = PathStringC.decodeF("", (byte) 71, 70);
                        encodedStrings[11] = EncodedStrings13.decodeB("", (byte) 71, 66);
                        encodedStrings[12] = AccountTexts.decodeF("", (byte) 71, 70);
                        ++section;
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = BootstrapTextsB.decodeE("", (byte) 71, 69);
                        encodedStrings[1] = BootstrapTextsF.decodeF("", (byte) 71, 70);
                        encodedStrings[2] = EncodedStrings03.decodeE("", (byte) 71, 69);
                        encodedStrings[3] = StringDecoderC.decodeD("", (byte) 71, 68);
                        encodedStrings[4] = BootstrapTextsE.decodeC("", (byte) 71, 67);
                        encodedStrings[5] = AccountTexts.decodeB("", (byte) 71, 66);
                        encodedStrings[6] = BootstrapTextsB.decodeC("", (byte) 71, 67);
                        encodedStrings[7] = PathStringC.decodeF("", (byte) 71, 70);
                        encodedStrings[8] = CipherStringDecryptor.decodeA("", (byte) 71, 65);
                        encodedStrings[9] = BootstrapTextsE.decodeB("", (byte) 71, 66);
                        encodedStrings[10] = AccountTexts.decodeC("", (byte) 71, 67);
                        encodedStrings[11] = BootstrapTextsC.decodeB("", (byte) 71, 66);
                        encodedStrings[12] = EncodedStrings01.decodeB("", (byte) 71, 66);
                        ++section;
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = BootstrapTextsD.decodeD("", (byte) 71, 68);
                        ++section;
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = EncodedStrings03.decodeA("", (byte) 71, 65);
                        ++section;
                        break;
                    }
                    default: {
                        ++section;
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            // Any failure is rethrown unchanged, without wrapping; thrown from the static
            // initializer, it leaves the class unusable.
            throw VelocityPlayerAdapter.sneakyThrow(t);
        }
    }

    // Decrypts and caches one entry of the string table; linked by name through the bootstrap method
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Each accessor passes its own index together with the same key argument; the key is
        // folded with two constants before being split into DES key bytes the same way initStrings
        // does it.
        long k0 = key ^ 0x7bL ^ 0x479321f14810a2f0L;
        // Decryption runs only the first time an index is asked for; later calls return the stored
        // plain text.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(CipherErrorTexts.decodeD("", (byte) 89, 68));
            }
            byte[] raw = new byte[8];
            raw[0] = (byte) (k0 >>> 56);
            int i = 1;
            while (i < 8) {
                raw[i] = (byte) (k0 << 8 * i >>> 56);
                ++i;
            }
            cipher.init(2, skf.generateSecret(new DESKeySpec(raw)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64 text: it is decoded to bytes, decrypted, and read back as
            // UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Sized to match encodedStrings so every table index has a cache slot.
     */
    private static String[] decodedStrings = new String[13];
    private static long cipherKey;
    private static String[] encodedStrings = new String[13];

    static {
        // Static initializers run in textual order, so this block runs after both arrays above
        // exist; placed before them, initStrings would write into a null array.
        initStrings();
    }

    /**
     * Erasure turns the cast to T into no check, so a checked exception can leave without being
     * declared; the RuntimeException return type lets callers write "throw sneakyThrow(t)" so the
     * compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Links every string call site to the decrypting method
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds the decrypting static method in this class and adapts it with asType to the
            // (int,long)String type each accessor asks for; the MutableCallSite wraps that target.
            return new MutableCallSite(lookup.findStatic(VelocityPlayerAdapter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorTexts.decodeE("", (byte) 25, 69),
                            VelocityPlayerAdapter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or type failure becomes a RuntimeException that names the requested call
            // site name and type, with the cause kept.
            throw new RuntimeException(BootstrapTextsB.decodeD("", (byte) 25, 68) + name
                    + LinkErrorTexts.decodeB("", (byte) 25, 66) + type.toString(), e);
        }
    }

    private static MethodType bootstrapType() {
        // Matches bootstrap's own signature: it takes a Lookup, a name and a MethodType and
        // returns Object.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap handle and is shared by all thirteen text accessors, so the
        // lookup happens only once.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(VelocityPlayerAdapter.class, "", VelocityPlayerAdapter.bootstrapType()),
                        null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                // A reflective failure is turned into the matching LinkageError and stored, so
                // every later call rethrows the same error instead of retrying.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType stringSiteType() {
        // The exact (int,long)String type that invokeExact in every accessor relies on; a
        // different type here would make invokeExact throw WrongMethodTypeException.
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    private static String setDisplayNameErrorText(int index, long key) {
        // Slot 0 belongs to this accessor; each text accessor owns one slot from 0 and 2 to 13,
        // with slot 1 kept for the bootstrap handle.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // Links the call site on first use; if linking fails, the LinkageError is stored
                // so later calls rethrow it through get().
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types to match exactly: the arguments must be int and
            // long, and the result is cast to String.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, checked or not, without wrapping it.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String toStringPrefixText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String toStringSeparatorText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String interceptorErrorText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String messageTypeErrorText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String messageClassSeparatorText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String channelSplitText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String channelTypeErrorText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String channelClassSeparatorText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String channelModeErrorText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String findPlayerErrorText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String findClassSeparatorText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String nullClassText(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    // Holds the lazily created call sites and bootstrap handle, or the error raised while linking them
    private static final class CallSiteLinkage {
        /**
         * Fourteen slots, indexes 0 to 13, one for each text accessor plus slot 1 for the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(14);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * Only the first value stored in a slot stays; a thread that loses the compareAndSet race
         * gets the winner's entry back, so every caller sees the same call site or error.
         */
        static CallSiteLinkage keep(int n, Object object, LinkageError linkageError) {
            CallSiteLinkage callSiteLinkage = new CallSiteLinkage(object, linkageError);
            cells.compareAndSet(n, null, callSiteLinkage);
            return (CallSiteLinkage)cells.get(n);
        }

        /**
         * A stored linkage error is thrown again on every read, so a failed link fails the same
         * way each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * objectArray is (lookup, name, type); the result must be a CallSite whose target type
         * equals that requested type, or linking fails with ClassCastException or
         * WrongMethodTypeException.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object made = methodHandle.invokeWithArguments(objectArray);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a handle with at least two parameters whose first is Lookup; the result is
         * passed through an identity handle on the class in objectArray[2], which casts it to that
         * class.
         */
        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                if (methodHandle.type().parameterCount() < 2
                        || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned directly. Otherwise the exception type picks the error:
         * IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
         * NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and any other gives
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The new error's cause is the original cause if there is one, otherwise the
            // reflective exception itself.
            error.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return error;
        }

        /**
         * Same erasure rethrow as sneakyThrow, used by the accessors to pass a target's throwable
         * through unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
