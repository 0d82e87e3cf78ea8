/*
 * Wraps a Bukkit Player as an AntiBotPlayer. Each interface call goes to the Bukkit API, to helper
 * singletons such as BotAction, MessageSender2 and ServerBridge, or to members resolved by
 * reflection. The static initializer runs once per class load: it fills the string table first,
 * then resolves optional fields, classes and methods by looked-up names, leaving each null when
 * absent so later calls can pick a fallback. Wrappers are obtained through of, which accepts a
 * player name or a Player; fromPlayer returns an entry from the shared cache map when present,
 * otherwise create picks a per-player scheduler on Paper or the bootstrap's shared one.
 */
package com.prisarel.antibot;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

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
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * The generated private constructor takes the three final fields that have no initializer, player,
 * server and scheduler, in declaration order; uuid gets a fresh random value per instance, so two
 * wrappers built for the same Player do not compare equal.
 */
@RequiredArgsConstructor(access = AccessLevel.PRIVATE)
@SuppressWarnings({"deprecation", "rawtypes", "unchecked"})
public class BukkitPlayer implements AntiBotPlayer {

    // key passed to decryptString for every entry of the string table
    private static final long STRING_KEY = Long.reverse(8791697707035027900L);
    // Decoded strings by table index; a null slot means that entry has not been decoded yet.
    private static String[] decryptedCache;
    // Base64 text read by decryptString; both arrays have 26 slots, so valid indexes run from 0 to
    // 25.
    private static String[] encryptedTable;
    // Set in initStringTable and XORed there with a fixed mask to form the table's DES key bytes.
    private static long tableKey;

    // Read by getLocale only when Player.getLocale is missing at runtime; null when the entity
    // handle class or the field could not be found.
    private static final Field localeField;
    // Read by getPing; null under the same conditions as localeField, in which case ping is
    // reported as 0.
    private static final Field pingField;
    private static final Class<?> componentClass;
    private static final Class<?> chatComponentClass;
    // Non-null only when both the chat component class and the player class resolved and the
    // latter is assignable from Player; supportsComponents reports exactly this.
    private static Method componentSendMethod;
    private static Method componentMethod;
    private static Method spigotMethod;
    // Keyed by Player and read by fromPlayer; as a ConcurrentHashMap it rejects null keys and
    // values.
    static final Map<Player, BukkitPlayer> cache;

    static {
        // Must run first: every decrypt call below reads the arrays it allocates, and without it
        // they would still be null.
        initStringTable();
        // Both lookups depend on SoundInvoker having resolved the entity handle class; when it did
        // not, ping and locale fall back to their defaults.
        pingField = SoundInvoker.entityHandleClass != null ? ReflectionHelper.findFirstField(SoundInvoker.entityHandleClass, new String[]{decrypt(17, STRING_KEY)}) : null;
        localeField = SoundInvoker.entityHandleClass != null ? ReflectionHelper.findFirstField(SoundInvoker.entityHandleClass, new String[]{decrypt(18, STRING_KEY)}) : null;
        componentClass = ReflectionUtils.forNameAny(decrypt(19, STRING_KEY), new String[0]);
        if (componentClass != null) {
            // The spigot accessor and componentMethod are looked up only when componentClass
            // exists; sendObject needs all three non-null to deliver BaseComponent values.
            spigotMethod = ReflectionHelper.findMethod(Player.class, decrypt(20, STRING_KEY), new Class[0]);
            Class<?> spigotClass = ReflectionUtils.forNameAny(decrypt(21, STRING_KEY), new String[0]);
            if (spigotClass != null) {
                componentMethod = ReflectionHelper.findMethod(componentClass, decrypt(22, STRING_KEY), new Class[]{spigotClass});
            }
        }
        chatComponentClass = ReflectionUtils.forNameAny(decrypt(23, STRING_KEY), new String[0]);
        Class<?> craftPlayerClass = ReflectionUtils.forNameAny(decrypt(24, STRING_KEY), new String[0]);
        // isAssignableFrom(Player.class) confirms Player is the resolved class or a subtype of it,
        // so invoking componentSendMethod with a Player receiver is valid.
        if (chatComponentClass != null && craftPlayerClass != null && craftPlayerClass.isAssignableFrom(Player.class)) {
            componentSendMethod = ReflectionHelper.findMethod(craftPlayerClass, decrypt(25, STRING_KEY), new Class[]{chatComponentClass});
        }
        cache = new ConcurrentHashMap<>();
    }

    private final Player player;
    private final Server server;
    private final TaskScheduler2 scheduler;
    private final UUID uuid = UUID.randomUUID();
    // Built on the first getSession call and reused afterwards.
    private PacketSender packetSender;

    @Override
    public boolean isOnline() {
        // Looks the name up again instead of trusting player.isOnline and requires the result to
        // equal the wrapped object, so a different Player object for the same name, as after a
        // reconnect, yields false.
        Player check = server.getPlayerExact(player.getName());
        return check != null && check.equals(player);
    }

    @Override
    public Optional<String> getLocale() {
        // Player.getLocale is tried first; on an API without it the call throws NoSuchMethodError
        // and the value is read from the handle's field instead, with each failure mapped to
        // empty.
        try {
            return Optional.of(player.getLocale());
        } catch (NoSuchMethodError e) {
            if (localeField == null) {
                return Optional.empty();
            }

            Object handle = SoundInvoker.getHandle(player);
            if (handle == null) {
                return Optional.empty();
            }

            try {
                // ofNullable turns a null field value into empty; a value that is not a String
                // fails the cast and is caught below.
                return Optional.ofNullable((String) localeField.get(handle));
            } catch (Exception e1) {
                return Optional.empty();
            }
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        return player.hasPermission(permission);
    }

    @Override
    public <T> T supply() {
        // Unchecked cast: the caller chooses T, and a T that is not a Player supertype fails with
        // ClassCastException at the call site.
        return (T) player;
    }

    @Override
    public UUID getUniqueId() {
        return player.getUniqueId();
    }

    @Override
    public String getIp() {
        // Returns the player's display name text, not a network address; getAddress supplies the
        // socket address.
        return player.getDisplayName();
    }

    @Override
    public boolean isVerified() {
        // True when any of three metadata keys from the string table is present; checks
        // short-circuit in index order 0, 1, 2.
        return player.hasMetadata(decrypt(0, STRING_KEY))
                || player.hasMetadata(decrypt(1, STRING_KEY))
                || player.hasMetadata(decrypt(2, STRING_KEY));
    }

    @Override
    @Nullable
    public InetSocketAddress getAddress() {
        // A NullPointerException raised while Bukkit builds the address becomes a null result,
        // matching the Nullable contract.
        try {
            return player.getAddress();
        } catch (NullPointerException e) {
            return null;
        }
    }

    @Override
    public void sendTitle(String title, String subtitle, int stay, int fadeIn, int fadeOut) {
        // Both texts pass through convertHexColors with the flag true before BotAction sends them;
        // timings are forwarded unchanged in stay, fadeIn, fadeOut order.
        BotAction.getInstance().sendAction(
                player,
                TextTransformer.convertHexColors(title, true),
                TextTransformer.convertHexColors(subtitle, true),
                stay, fadeIn, fadeOut
        );
    }

    @Override
    public void sendActionBar(String cmd) {
        // Strips one leading slash so dispatchCommand gets the bare command: "/spawn" becomes
        // "spawn", while a lone "/" is kept because its length is below two.
        if (cmd.length() >= 2 && cmd.charAt(0) == '/') {
            cmd = cmd.substring(1);
        }
        // The player is the command sender, so the player's own permissions decide what the
        // command may do.
        server.dispatchCommand(player, cmd);
    }

    @Override
    public void kick(String reason) {
        // Only sends the colour-converted text through MessageSender2; ending the connection is
        // left to disconnect via BotAction.
        MessageSender2.getInstance().send(player, TextTransformer.convertHexColors(reason, true));
    }

    @Override
    public void disconnect() {
        BotAction.getInstance().kick(player);
    }

    @Override
    public void setNickname(String nick) {
        // Player.chat sends the text as the player's chat message, and Bukkit runs it as a command
        // when it starts with a slash.
        player.chat(nick);
    }

    @Override
    public void setDisplayName(String name) {
        player.setDisplayName(name);
    }

    @Override
    public String getName() {
        return player.getName();
    }

    @Override
    public int getPing() {
        // Returns 0 whenever the field, the handle or the read is unavailable, so callers cannot
        // tell a missing value from a real zero ping.
        if (pingField == null) {
            return 0;
        }

        Object handle = SoundInvoker.getHandle(player);
        if (handle == null) {
            return 0;
        }

        try {
            // Unboxes the field value; a non-Integer or null value throws, is logged with this
            // wrapper's toString, and is mapped to 0.
            return (Integer) pingField.get(handle);
        } catch (Exception e) {
            Logger2.log(decrypt(6, STRING_KEY) + this + decrypt(7, STRING_KEY), e, new Object[0]);
            return 0;
        }
    }

    @Override
    public PacketSender getSession() {
        if (packetSender == null) {
            // Takes a packet id and a payload collection, returns silently for an offline player,
            // and passes the id first and then each payload in iteration order to
            // SoundInvoker.sendSound.
            packetSender = (packetId, payloads) -> {
                if (!player.isOnline()) {
                    return;
                }

                try {
                    SoundInvoker.sendSound(player, packetId);
                    for (Object payload : payloads) {
                        SoundInvoker.sendSound(player, payload);
                    }
                } catch (ReflectiveOperationException e) {
                    // Reflection failures are rethrown unchecked with the player's name appended;
                    // payloads after the failing one are not sent.
                    throw new RuntimeException(decrypt(16, STRING_KEY) + getName(), e);
                }
            };
        }
        return packetSender;
    }

    @Override
    public TaskScheduler2 getProfile() {
        // The scheduler chosen in create: per player on Paper, shared otherwise.
        return scheduler;
    }

    @Override
    public CompletableFuture<Void> sendPacketAsync(String json) {
        // The text is colour-converted and handed to ServerBridge.kickPlayer, whose future is
        // returned as is.
        return ServerBridge.kickPlayer(player, TextTransformer.convertHexColors(json, true));
    }

    @Override
    public void sendObject(final Object packet) {
        // Order of checks: a String uses the component send method when it was found, else plain
        // sendMessage; an adventure Component needs componentSendMethod; a BaseComponent goes
        // through the spigot accessor; anything else throws.
        if (packet instanceof String) {
            if (componentSendMethod != null) ReflectionHelper.invokeSafely(componentSendMethod, player, new Object[]{LegacyTextUtil.parse((String) packet, true)});
            else player.sendMessage(TextTransformer.convertHexColors((String) packet, true));
        } else if (componentSendMethod != null && packet instanceof Component) {
            ReflectionHelper.invokeSafely(componentSendMethod, player, new Object[]{packet});
        } else if (componentClass != null && spigotMethod != null && componentMethod != null && packet instanceof BaseComponent) {
            try {
                // Calls the spigot accessor on the player, then componentMethod on its result with
                // the packet as argument.
                componentMethod.invoke(spigotMethod.invoke(player, new Object[0]), packet);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(decrypt(3, STRING_KEY) + getName(), e);
            }
        } else {
            // For a null packet, getClass throws NullPointerException while this message is being
            // built.
            throw new IllegalArgumentException(decrypt(4, STRING_KEY) + packet + decrypt(5, STRING_KEY) + packet.getClass().getCanonicalName());
        }
    }

    @Override
    public void sendRaw(final PluginWrapper<?> plugin, PluginChannel cachedChannel, Object channel, final byte[] data) {
        // Only String channel names are accepted; plugin.getPlugin() is cast to a Bukkit Plugin,
        // so a wrapper holding another type fails with ClassCastException.
        if (!(channel instanceof String)) {
            throw new IllegalArgumentException(decrypt(8, STRING_KEY));
        }
        player.sendPluginMessage((Plugin) plugin.getPlugin(), (String) channel, data);
    }

    @Override
    public String toString() {
        // Joins the random uuid and the player's own string form between two table strings and a
        // closing brace.
        return decrypt(9, STRING_KEY) + uuid + decrypt(10, STRING_KEY) + player + '}';
    }

    @Override
    public boolean equals(Object o) {
        // Matches only wrappers of the same class with the same uuid and Player; hashCode hashes
        // the same two fields so equal objects share a hash.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        BukkitPlayer other = (BukkitPlayer) o;
        return Objects.equals(uuid, other.uuid) && Objects.equals(player, other.player);
    }

    @Override
    public int hashCode() {
        return Objects.hash(new Object[]{uuid, player});
    }

    // A name is lowercased with the English locale before getPlayerExact, and an unknown name
    // yields null rather than an exception; any other type, null included, throws
    // IllegalArgumentException naming the value and its class, or a table string for null.
    public static BukkitPlayer of(final PluginBootstrap bootstrap, final Server server, final Object obj) {
        if (obj instanceof String) {
            Player player = server.getPlayerExact(((String) obj).toLowerCase(Locale.ENGLISH));
            return player == null ? null : fromPlayer(bootstrap, server, player);
        } else if (obj instanceof Player) {
            return fromPlayer(bootstrap, server, (Player) obj);
        }

        throw new IllegalArgumentException(decrypt(11, STRING_KEY) + obj + decrypt(12, STRING_KEY) + (obj != null ? obj.getClass().getCanonicalName() : decrypt(13, STRING_KEY)));
    }

    private static BukkitPlayer fromPlayer(final PluginBootstrap bootstrap, final Server server, final Player player) {
        // A cached wrapper is returned as is; this method does not add to the map, so each miss
        // builds a new wrapper with a new uuid.
        BukkitPlayer bukkitPlayer = cache.get(player);
        if (bukkitPlayer != null) {
            return bukkitPlayer;
        }

        // In debug mode it logs the player name and one caller frame; index min(3, length - 1)
        // picks the fourth frame, e.g. element 3 of 10 frames, or element 1 when only 2 exist.
        if (Logger2.isDebug()) {
            String calledFrom;
            StackTraceElement[] elements = new Exception().getStackTrace();
            calledFrom = elements.length > 0 ? elements[Math.min(3, elements.length - 1)].toString() : decrypt(14, STRING_KEY);
            Logger2.log(decrypt(15, STRING_KEY), new Object[]{player.getName(), calledFrom});
        }
        return create(bootstrap, server, player);
    }

    static BukkitPlayer create(final PluginBootstrap bootstrap, final Server server, final Player player) {
        // On Paper each player gets a BukkitTaskRunner bound to the plugin and that player;
        // elsewhere the bootstrap's scheduler is fetched with the flag false.
        TaskScheduler2 scheduler = ServerBridge.isPaper() ? new BukkitTaskRunner(bootstrap.getBukkitPlugin(), player) : bootstrap.getScheduler(false);
        return new BukkitPlayer(player, server, scheduler);
    }

    public static boolean supportsComponents() {
        return componentSendMethod != null;
    }

    // Fills the table of encoded strings; entries are decrypted lazily by decryptString.
    private static void initStringTable() {
        // 26 slots cover indexes 0 to 25, the range decrypt is called with across the class.
        encryptedTable = new String[26];
        decryptedCache = new String[26];
        try {
            tableKey = 4437749944136646764L;
            // The table key is the stored tableKey XORed with a fixed mask; decryptString applies
            // the same mask plus 0x32 to the key it receives.
            long key = tableKey ^ 0x4fa9a408fa7b541eL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Writes the 64-bit key big-endian: byte 0 is the top 8 bits, and for byte i the left
            // shift by 8*i moves that byte to the top before the unsigned shift by 56, so
            // 0x0102030405060708 gives bytes 01 through 08.
            keyBytes[0] = (byte) (key >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int rounds = 1;
            // rounds is 1, so the loop runs once with round 0 and only case 0 executes, filling
            // all 26 slots.
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encryptedTable[0] = StringDecoderA.reveal("", (byte) 120, 69);
                        encryptedTable[1] = ErrorMessages.restore("", (byte) 120, 70);
                        encryptedTable[2] = StringDecoder12.decode("", (byte) 120, 65);
                        encryptedTable[3] = StringDecoderH.unscramble("", (byte) 120, 68);
                        encryptedTable[4] = StringDecoderNine.decrypt("", (byte) 120, 66);
                        encryptedTable[5] = StringDecoder26.restore("", (byte) 120, 70);
                        encryptedTable[6] = StringDecoder15.decode("", (byte) 120, 65);
                        encryptedTable[7] = ErrorMessages.decrypt("", (byte) 120, 66);
                        encryptedTable[8] = Base64Decoder.reveal("", (byte) 120, 69);
                        encryptedTable[9] = StringDecoder11.decode("", (byte) 120, 65);
                        encryptedTable[10] = StringDecoder06.unmask("", (byte) 120, 67);
                        encryptedTable[11] = StringDecoderG.reveal("", (byte) 120, 69);
                        encryptedTable[12] = StringDecoder03.reveal("", (byte) 120, 69);
                        encryptedTable[13] = ErrorStrings.reveal("", (byte) 120, 69);
                        encryptedTable[14] = StringDecoderC2.reveal("", (byte) 120, 69);
                        encryptedTable[15] = StringDecoderNine.unscramble("", (byte) 120, 68);
                        encryptedTable[16] = StringDecoder04.decode("", (byte) 120, 65);
                        encryptedTable[17] = StringDecoder12.restore("", (byte) 120, 70);
                        encryptedTable[18] = StringDecoderD.unmask("", (byte) 120, 67);
                        encryptedTable[19] = StringDecoderG.unmask("", (byte) 120, 67);
                        encryptedTable[20] = StringDecoder15.unscramble("", (byte) 120, 68);
                        encryptedTable[21] = ConfigStrings.reveal("", (byte) 120, 69);
                        encryptedTable[22] = CipherMessages.unscramble("", (byte) 120, 68);
                        encryptedTable[23] = StringDecoder03.reveal("", (byte) 120, 69);
                        encryptedTable[24] = MessageDecoder.decode("", (byte) 120, 65);
                        encryptedTable[25] = StringDecoderG.unscramble("", (byte) 120, 68);
                        break;
                    case 1:
                        encryptedTable[0] = StringDecoderC3.decode("", (byte) 120, 65);
                        encryptedTable[1] = StringDecoderC3.unscramble("", (byte) 120, 68);
                        encryptedTable[2] = StringDecoderA.decode("", (byte) 120, 65);
                        encryptedTable[3] = StringDecoderH.decode("", (byte) 120, 65);
                        encryptedTable[4] = CipherErrorMessages.decrypt("", (byte) 120, 66);
                        encryptedTable[5] = ConfigStrings.reveal("", (byte) 120, 69);
                        encryptedTable[6] = StringDecoderC.reveal("", (byte) 120, 69);
                        encryptedTable[7] = ErrorStrings.restore("", (byte) 120, 70);
                        encryptedTable[8] = MessageDecoder.decode("", (byte) 120, 65);
                        encryptedTable[9] = StringDecoderD.unmask("", (byte) 120, 67);
                        encryptedTable[10] = StringDecoderC4.decrypt("", (byte) 120, 66);
                        encryptedTable[11] = MessageDecoder.decode("", (byte) 120, 65);
                        encryptedTable[12] = StringDecoderC4.unscramble("", (byte) 120, 68);
                        encryptedTable[13] = StringDecoderC2.unmask("", (byte) 120, 67);
                        encryptedTable[14] = StringDecoder12.decode("", (byte) 120, 65);
                        encryptedTable[15] = ConfigStrings.decrypt("", (byte) 120, 66);
                        encryptedTable[16] = StringDecoderE.reveal("", (byte) 120, 69);
                        encryptedTable[17] = StringDecoderE2.restore("", (byte) 120, 70);
                        encryptedTable[18] = StringDecoderE.unscramble("", (byte) 120, 68);
                        encryptedTable[19] = StringDecoderNine.unmask("", (byte) 120, 67);
                        encryptedTable[20] = StringDecoderH.unscramble("", (byte) 120, 68);
                        encryptedTable[21] = StringDecoderE.restore("", (byte) 120, 70);
                        encryptedTable[22] = StringDecoderH.decrypt("", (byte) 120, 66);
                        encryptedTable[23] = Base64Decoder.restore("", (byte) 120, 70);
                        encryptedTable[24] = ErrorMessages.restore("", (byte) 120, 70);
                        encryptedTable[25] = ErrorStrings.unscramble("", (byte) 120, 68);
                        break;
                    case 2:
                        encryptedTable[0] = StringDecoderC2.reveal("", (byte) 120, 69);
                        break;
                    case 4:
                        encryptedTable[0] = StringDecoder06.unscramble("", (byte) 120, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure while setting up the cipher or filling the table is rethrown unchanged,
            // which aborts class initialization.
            throw sneakyThrow(thrown);
        }
    }

    // Wraps decryptString so callers need not declare its checked crypto exceptions; the original
    // throwable propagates unchanged.
    private static String decrypt(int index, long key) {
        try {
            return decryptString(index, key);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static String decryptString(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the DES key from the caller's key with the same mask initStringTable uses, plus
        // 0x32.
        long desKey = key ^ 0x32L ^ 0x4fa9a408fa7b541eL;
        // Each index is decoded once and served from decryptedCache afterwards; concurrent first
        // calls may both decode it and store equal strings.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderC2.decode("", (byte) 106, 65));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the table entry, decrypts it and reads the bytes as UTF-8; an index
            // outside 0 to 25 throws ArrayIndexOutOfBoundsException.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedTable[index])), StandardCharsets.UTF_8);
        }

        return decryptedCache[index];
    }

    // The cast to T is erased at runtime, so any throwable, checked or not, is thrown unchanged;
    // the RuntimeException return type lets callers write throw sneakyThrow(...) but no value is
    // ever returned.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
