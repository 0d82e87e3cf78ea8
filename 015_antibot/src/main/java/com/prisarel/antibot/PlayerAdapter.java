/*
 * Wraps a Bukkit Player behind the PlatformPlayer interface, mapping each interface call onto
 * Bukkit API calls, server command dispatch, the verification handler or reflective calls on the
 * server's internal player object. Instances come from of(), which takes a player name or a
 * Player, consults adapterCache and otherwise builds this class or PlayerMessenger, as
 * PlayerHelper decides. The static initializer runs first: it allocates and fills the string
 * tables, then resolves internal fields, classes and methods by name, leaving each null when
 * absent, and callers check them before use. Most message and lookup text comes from siteString
 * methods, which link a cached call site per method and route to a(), where a Base64 table entry
 * is decrypted on first use and kept.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.kyori.adventure.text.Component;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

/**
 * Each instance carries its own random uuid, so equality and hashing tell apart two adapters that
 * wrap the same Player. The subclass PlayerMessenger is chosen by create() when
 * PlayerHelper.isLegacyPlayerApi() returns true.
 */
public class PlayerAdapter implements PlatformPlayer {

    // Key passed to every string site together with the index of the string
    private static final long STRING_SITE_KEY = 0xFCAEC6A2C17D81C7L;

    /**
     * Resolved only when chatComponentClass was found. Used together with sendMethod to send a
     * BaseComponent through the internal handle.
     */
    private static Method getHandleMethod;
    /**
     * Looked up on chatComponentClass with the packet class as its single parameter. It stays null
     * when either class is missing, which turns off the BaseComponent path in send2.
     */
    private static Method sendMethod;
    /**
     * Non-null only when the text component class and a supertype of Player were both found. It
     * makes send2 prefer component messages and makes isLegacyServer return true.
     */
    private static Method componentSendMethod;
    private static final Class<?> chatComponentClass;
    private static final Class<?> textComponentClass;
    /**
     * Read from the internal player handle by getDisplayName when Player.getLocale is missing.
     * Null when the internal player class is unknown or no field matched.
     */
    private static final Field localeField;
    /**
     * Int field read by getProtocolVersion; when it is null that method returns 0 without touching
     * the handle.
     */
    private static final Field pingField;
    /**
     * Keyed by the Bukkit Player object. A ConcurrentHashMap assigned at the very end of the
     * static initializer.
     */
    static final Map<Player, PlayerAdapter> adapterCache;
    /**
     * Filled lazily by a(): slot i holds the plaintext of encryptedStrings[i] after its first
     * lookup. Both arrays have 26 slots, matching string indices 0 to 25.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertexts written by initStrings(). They must be in place before any siteString
     * call reaches a().
     */
    private static String[] encryptedStrings;
    /**
     * Set by initStrings() and mixed there with a constant to form that method's key.
     */
    private static long stringKeySeed;

    /**
     * Synchronized, so lookups for players run one at a time. A cache hit returns the stored
     * adapter without logging. On a miss, create() builds the adapter and its result is returned
     * as is.
     */
    private static synchronized PlayerAdapter getOrCreate(AbstractBukkitBootstrap bootstrap, Server server, Player player) {
        PlayerAdapter cached = adapterCache.get(player);
        if (cached != null)
            return cached;

        if (ErrorReporter.isDebugEnabled()) {
            StackTraceElement[] stackTraceElements = new Exception().getStackTrace();
            // Picks frame min(3, length - 1): a 10-frame trace logs frame 3, a 2-frame trace logs
            // frame 1, and an empty trace falls back to a fixed string.
            String stack = stackTraceElements.length > 0 ? stackTraceElements[Math.min(3, stackTraceElements.length - 1)].toString()
                    : siteString18(14, STRING_SITE_KEY);
            ErrorReporter.debug(siteString19(15, STRING_SITE_KEY), new Object[] {player.getName(), stack});
        }
        return create(bootstrap, server, player);
    }

    /**
     * A String is lowercased with Locale.ENGLISH ("Steve" becomes "steve") and then matched with
     * getPlayerExact; the result is null when nobody online has that exact name. Any value that is
     * neither a String nor a Player, including null (instanceof is false for null), throws
     * IllegalArgumentException naming the value and its canonical class, or a fallback string for
     * null.
     */
    public static PlayerAdapter of(AbstractBukkitBootstrap bootstrap, Server server, Object player) {
        if (player instanceof String) {
            Player foundPlayer = server.getPlayerExact(((String) player).toLowerCase(Locale.ENGLISH));
            if (foundPlayer == null)
                return null;
            return getOrCreate(bootstrap, server, foundPlayer);
        }
        if (player instanceof Player) {
            return getOrCreate(bootstrap, server, (Player) player);
        }
        throw new IllegalArgumentException(
                siteString20(11, STRING_SITE_KEY) + player + siteString21(12, STRING_SITE_KEY)
                        + (player != null ? player.getClass().getCanonicalName() : siteString22(13, STRING_SITE_KEY)));
    }

    /**
     * Skips the cache and returns a fresh adapter on each call. PlayerMessenger is used when
     * PlayerHelper.isLegacyPlayerApi() is true, otherwise this class.
     */
    static PlayerAdapter create(AbstractBukkitBootstrap bootstrap, Server server, Player player) {
        if (PlayerHelper.isLegacyPlayerApi()) {
            return new PlayerMessenger(bootstrap, player, server);
        } else {
            return new PlayerAdapter(bootstrap, player, server);
        }
    }

    protected final AbstractBukkitBootstrap bootstrap;
    protected final Player player;
    protected final Server server;
    /**
     * Random per adapter and separate from the player's own id, which getUniqueId returns. It
     * feeds equals, hashCode and toString.
     */
    protected final UUID uuid = UUID.randomUUID();
    /**
     * Created lazily by getSession() and reused after that.
     */
    protected PacketSender2 packetSender;

    PlayerAdapter(AbstractBukkitBootstrap bootstrap, Player player, Server server) {
        this.bootstrap = bootstrap;
        this.player = player;
        this.server = server;
    }

    @Override
    public boolean isOnline() {
        // Looks the player up again by current name and compares, so the result is false when
        // nobody holds that name or a different Player object does.
        Player player = server.getPlayerExact(this.player.getName());
        return player != null && player.equals(this.player);
    }

    @Override
    public boolean isMarked() {
        // True when the player carries metadata under any of three keys. The || checks
        // short-circuit in order, so later keys are fetched only when the earlier ones are absent.
        return player.hasMetadata(siteString9(0, STRING_SITE_KEY))
                || player.hasMetadata(siteString10(1, STRING_SITE_KEY))
                || player.hasMetadata(siteString11(2, STRING_SITE_KEY));
    }

    @Override
    @Nullable
    public InetSocketAddress findAddress() {
        // A NullPointerException from getAddress becomes a null result, so callers see null
        // instead of an exception.
        try {
            return player.getAddress();
        } catch (NullPointerException ignored) {
            return null;
        }
    }

    @Override
    public void sendChat(String command) {
        // Removes exactly one leading slash, so "/spawn" is dispatched as "spawn". A lone "/" is
        // left as is because it is shorter than two characters. The command runs with the player
        // as its sender.
        if (command.length() >= 2 && command.charAt(0) == '/') {
            command = command.substring(1);
        }
        server.dispatchCommand(player, command);
    }

    @Override
    public void showTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // Both strings go through hex-code expansion. The verification handler then receives them
        // with the three timing values unchanged.
        VerificationHandler.getInstance().sendCaptcha(player, MessageFormatter.expandHexCodes(title, true),
                MessageFormatter.expandHexCodes(subtitle, true), fadeIn, stay, fadeOut);
    }

    @Override
    public UUID getUniqueId() {
        return player.getUniqueId();
    }

    @Override
    public CheckResult getProfile() {
        // Ignores the player and returns what bootstrap.setActive(false) yields, so each call also
        // passes false to the bootstrap.
        return bootstrap.setActive(false);
    }

    @Override
    public int getProtocolVersion() {
        // Zero is the fallback for each failure: no field, no handle or a failed read. A failed
        // read is also logged with this adapter's toString.
        if (pingField == null)
            return 0;
        Object handle = ReflectionHooks.getPlayerHandle(player);
        if (handle == null)
            return 0;
        try {
            // The field value is unboxed to int; a value of another type lands in the catch below.
            return (int) pingField.get(handle);
        } catch (Exception e) {
            ErrorReporter.error(siteString12(6, STRING_SITE_KEY) + this + siteString13(7, STRING_SITE_KEY), e,
                    new Object[0]);
            return 0;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setVersion(String version) {
        // Sends the given text as chat from the player.
        player.chat(version);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void setBrand(String brand) {
        // Expands hex codes, then hands the text to the default PlayerMessenger2 sender for this
        // player.
        PlayerMessenger2.defaultSender().send(player, MessageFormatter.expandHexCodes(brand, true));
    }

    @Override
    public boolean hasPermission(String permission) {
        return player.hasPermission(permission);
    }

    @Override
    public String getLoginName() {
        // Returns the display name, which kick() overwrites, not the account name that getName
        // returns.
        return player.getDisplayName();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void kick(String message) {
        // Sets the player's display name to the given text; no other call is made here.
        player.setDisplayName(message);
    }

    @Override
    public void send2(Object message) {
        // Dispatch order: String first, then an adventure Component, then a BaseComponent; any
        // other type ends in IllegalArgumentException. A String is turned into a component by
        // LegacyTextUtil when the component method exists, otherwise it goes to sendMessage after
        // hex expansion.
        if (message instanceof String) {
            if (componentSendMethod != null) {
                ReflectionUtil.invokeSafely(componentSendMethod, player,
                        new Object[] {LegacyTextUtil.deserialize2((String) message, true)});
            } else {
                player.sendMessage(MessageFormatter.expandHexCodes((String) message, true));
            }
            return;
        }
        // Components are passed through untouched. Without the component method they fall through
        // to the BaseComponent check and then to the exception.
        if (componentSendMethod != null && message instanceof Component) {
            ReflectionUtil.invokeSafely(componentSendMethod, player, new Object[] {message});
            return;
        }
        // All three reflective pieces must have resolved. The internal handle is fetched on each
        // call, and the message is passed straight to sendMethod.
        if (!(chatComponentClass == null || getHandleMethod == null || sendMethod == null)) {
            if (message instanceof BaseComponent) {
                try {
                    Object handle = getHandleMethod.invoke(player);
                    sendMethod.invoke(handle, message);
                } catch (ReflectiveOperationException e) {
                    // A reflective failure is wrapped, with the player's name appended to the
                    // text.
                    throw new RuntimeException(siteString25(3, STRING_SITE_KEY) + getName(), e);
                }
                return;
            }
        }
        // The message must be non-null at this point, because its class name is read while the
        // exception text is built.
        throw new IllegalArgumentException(siteString23(4, STRING_SITE_KEY) + message + siteString24(5, STRING_SITE_KEY)
                + message.getClass().getCanonicalName());
    }

    @Override
    public void sendPluginMessage(PluginContext2<?> plugin, ChannelFlag channel, Object receiver, byte[] bytes) {
        // The receiver must be a String channel name; anything else, including null, throws before
        // sending. The plugin wrapper's object is cast to a Bukkit Plugin.
        if (!(receiver instanceof String))
            throw new IllegalArgumentException(siteString14(8, STRING_SITE_KEY));
        player.sendPluginMessage((Plugin) plugin.getPlugin(), (String) receiver, bytes);
    }

    @Override
    public CompletableFuture<Void> sendCommand(String command) {
        // The expanded text goes to PlayerHelper.kickPlayerAsync, and its future is returned
        // unchanged for the caller to chain or await.
        return PlayerHelper.kickPlayerAsync(player, MessageFormatter.expandHexCodes(command, true));
    }

    @Override
    public void disconnect() {
        // Hands the player to the verification handler and does nothing else.
        VerificationHandler.getInstance().verify(player);
    }

    @Override
    public PacketSender2 getSession() {
        // Built on the first call and stored in the field, so later calls return the same lambda.
        if (packetSender == null) {
            packetSender = (packet, packets) -> {
                // Checked once per send. If the player is offline, the whole batch is dropped
                // without error. Otherwise the first packet goes out before the extra ones, which
                // follow in iteration order.
                if (player.isOnline()) {
                    try {
                        ReflectionHooks.sendToPlayer(player, packet);
                        for (Object generic : packets) {
                            ReflectionHooks.sendToPlayer(player, generic);
                        }
                    } catch (ReflectiveOperationException e) {
                        // A reflective failure stops the batch at the failing packet; packets
                        // already sent stay sent.
                        throw new RuntimeException(siteString17(16, STRING_SITE_KEY) + getName(), e);
                    }
                }
            };
        }
        return packetSender;
    }

    @Override
    public Optional<String> getDisplayName() {
        try {
            // The value returned is the player's locale string.
            String locale = player.getLocale();
            return Optional.of(locale);
        } catch (NoSuchMethodError ignored) {
            if (localeField == null) {
                return Optional.empty();
            }
        }
        Object o = ReflectionHooks.getPlayerHandle(player);
        if (o == null) {
            return Optional.empty();
        }

        try {
            // A null field value gives an empty Optional. A failed read or a non-String value
            // (ClassCastException) is caught and also gives empty.
            return Optional.ofNullable((String) localeField.get(o));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    @Override
    public String getName() {
        return player.getName();
    }

    @Override
    public <T> T resolve() {
        // Unchecked cast of the wrapped Player; a wrong T shows up as a ClassCastException at the
        // caller's assignment.
        return (T) player;
    }

    @Override
    public boolean equals(Object o) {
        // Requires the exact same runtime class, so a PlayerAdapter never equals a
        // PlayerMessenger, even for the same player.
        if (o == null || getClass() != o.getClass())
            return false;
        PlayerAdapter that = (PlayerAdapter) o;
        return Objects.equals(uuid, that.uuid) && Objects.equals(player, that.player);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, keeping the two consistent.
        return Objects.hash(uuid, player);
    }

    @Override
    public String toString() {
        return siteString15(9, STRING_SITE_KEY) + uuid + siteString16(10, STRING_SITE_KEY) + player + '}';
    }

    static {
        // Both tables are allocated before initStrings() and before the first siteString call
        // below, since a() indexes them. The 26 slots cover string indices 0 to 25.
        decryptedStrings = new String[26];
        encryptedStrings = new String[26];
        initStrings();
        // Each field lookup is skipped, leaving null, when the internal player class was not
        // found.
        pingField = ReflectionHooks.nmsPlayerClass != null
                ? ReflectionUtil.findFieldByNames(ReflectionHooks.nmsPlayerClass,
                        new String[] {siteString0(17, STRING_SITE_KEY)})
                : null;
        localeField = ReflectionHooks.nmsPlayerClass != null
                ? ReflectionUtil.findFieldByNames(ReflectionHooks.nmsPlayerClass,
                        new String[] {siteString1(18, STRING_SITE_KEY)})
                : null;
        // The BaseComponent path needs both the component class and the packet class; if either is
        // missing, sendMethod stays null.
        chatComponentClass = ClassFinder.forName(siteString2(19, STRING_SITE_KEY), new String[0]);
        if (chatComponentClass != null) {
            getHandleMethod = ReflectionUtil.findMethodOrNull(Player.class, siteString3(20, STRING_SITE_KEY), new Class<?>[0]);
            Class<?> packetPlayClass = ClassFinder.forName(siteString4(21, STRING_SITE_KEY), new String[0]);
            if (packetPlayClass != null)
                sendMethod = ReflectionUtil.findMethodOrNull(chatComponentClass, siteString5(22, STRING_SITE_KEY),
                        new Class<?>[] {packetPlayClass});
        }
        textComponentClass = ClassFinder.forName(siteString6(23, STRING_SITE_KEY), new String[0]);
        Class<?> playerClass = ClassFinder.forName(siteString7(24, STRING_SITE_KEY), new String[0]);
        // The component-send method is looked up only when the found class is Player itself or one
        // of its supertypes, so invoking it on a Player is valid.
        if (textComponentClass != null && playerClass != null && playerClass.isAssignableFrom(Player.class)) {
            componentSendMethod = ReflectionUtil.findMethodOrNull(playerClass, siteString8(25, STRING_SITE_KEY),
                    new Class<?>[] {textComponentClass});
        }

        // Assigned last, after all string and reflection work. An exception above fails class
        // initialization before this line runs.
        adapterCache = new ConcurrentHashMap<>();
    }

    /**
     * True exactly when componentSendMethod was found, the same condition under which send2
     * prefers component messages.
     */
    public static boolean isLegacyServer() {
        return componentSendMethod != null;
    }

    /*- ---------- sites ---------- */

    // Looked up by name ("a") from the bootstrap method
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key argument is mixed with two fixed constants. The index plays no part, so every
        // entry requested with the same key gets the same cipher key.
        key = key ^ 0x4eL ^ 0xab4b323aacc320eL;
        // Decryption runs only on the first request for an index; later calls return the stored
        // plaintext.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory key2;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                key2 = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to get the cipher or key factory becomes one RuntimeException with a
                // fixed message.
                throw new RuntimeException(StringDecoder19.decodeRe("", (byte) 82, 66));
            }
            // Splits the 64-bit key into 8 bytes, most significant first. Shifting left by 8*i and
            // then right by 56 isolates byte i, so 0x0102030405060708 yields 01, 02, up to 08.
            byte[] value = new byte[8];
            value[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i += 1) {
                value[i] = (byte) (key << (i * 8) >>> 56);
            }
            // The cipher gets a DES key made from those bytes and an 8-byte zero IV. The stored
            // Base64 text is decoded, decrypted and read as UTF-8.
            cipher.init(Cipher.DECRYPT_MODE, key2.generateSecret(new DESKeySpec(value)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Runs once from the static initializer to fill encryptedStrings. Any throwable, checked or
     * not, is rethrown unchanged through rethrow().
     */
    private static void initStrings() {
        try {
            stringKeySeed = -239035327870828151L;
            long key = stringKeySeed ^ 0xab4b323aacc320eL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count at 1 the loop makes a single pass, step 0, and that step fills every
            // index from 0 to 25.
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = StringDecoder1.decodeD("", (byte) 98, 68);
                        encryptedStrings[1] = StringDecoder3.decodeF("", (byte) 98, 70);
                        encryptedStrings[2] = StringDecoder4.decodeF("", (byte) 98, 70);
                        encryptedStrings[3] = StringDecoder5.decodeC("", (byte) 98, 67);
                        encryptedStrings[4] = StringDecoder6.decodeD("", (byte) 98, 68);
                        encryptedStrings[5] = StringDecoder7.decodeE("", (byte) 98, 69);
                        encryptedStrings[6] = StringDecoder5.decodeB("", (byte) 98, 66);
                        encryptedStrings[7] = StringDecoder2.decodeA("", (byte) 98, 65);
                        encryptedStrings[8] = StringDecoder8.decodeB("", (byte) 98, 66);
                        encryptedStrings[9] = StringDecoder9.decodeA("", (byte) 98, 65);
                        encryptedStrings[10] = StringDecoder10.decodeD("", (byte) 98, 68);
                        encryptedStrings[11] = StringDecoder11.decodeC("", (byte) 98, 67);
                        encryptedStrings[12] = StringDecoder12.decodeC("", (byte) 98, 67);
                        encryptedStrings[13] = CipherErrorStrings.decodeF("", (byte) 98, 70);
                        encryptedStrings[14] = StringDecoder13.decodeB("", (byte) 98, 66);
                        encryptedStrings[15] = StringDecoder9.decodeA("", (byte) 98, 65);
                        encryptedStrings[16] = StringDecoder3.decodeA("", (byte) 98, 65);
                        encryptedStrings[17] = StringDecoder15.decodeB("", (byte) 98, 66);
                        encryptedStrings[18] = StringDecoder3.decodeC("", (byte) 98, 67);
                        encryptedStrings[19] = StringDecoder13.decodeC("", (byte) 98, 67);
                        encryptedStrings[20] = StringDecoder5.decodeE("", (byte) 98, 69);
                        encryptedStrings[21] = StringDecoder16.decodeE("", (byte) 98, 69);
                        encryptedStrings[22] = StringDecoder8.decodeA("", (byte) 98, 65);
                        encryptedStrings[23] = StringDecoder9.decodeE("", (byte) 98, 69);
                        encryptedStrings[24] = StringDecoder16.decodeB("", (byte) 98, 66);
                        encryptedStrings[25] = StringDecoder17.decodeC("", (byte) 98, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = CipherErrorStrings.decodeE("", (byte) 98, 69);
                        encryptedStrings[1] = StringDecoder19.decodeC("", (byte) 98, 67);
                        encryptedStrings[2] = StringDecoder18.decodeD("", (byte) 98, 68);
                        encryptedStrings[3] = StringDecoder1.decodeB("", (byte) 98, 66);
                        encryptedStrings[4] = StringDecoder20.decodeF("", (byte) 98, 70);
                        encryptedStrings[5] = StringDecoder18.decodeD("", (byte) 98, 68);
                        encryptedStrings[6] = StringDecoder9.decodeC("", (byte) 98, 67);
                        encryptedStrings[7] = StringDecoder4.decodeF("", (byte) 98, 70);
                        encryptedStrings[8] = StringDecoder21.decodeA("", (byte) 98, 65);
                        encryptedStrings[9] = StringDecoder9.decodeA("", (byte) 98, 65);
                        encryptedStrings[10] = StringDecoder22.decodeE("", (byte) 98, 69);
                        encryptedStrings[11] = StringDecoder14.decodeA("", (byte) 98, 65);
                        encryptedStrings[12] = StringDecoder21.decodeD("", (byte) 98, 68);
                        encryptedStrings[13] = StringDecoder20.decodeE("", (byte) 98, 69);
                        encryptedStrings[14] = StringDecoder23.decodeD("", (byte) 98, 68);
                        encryptedStrings[15] = StringDecoder2.decodeB("", (byte) 98, 66);
                        encryptedStrings[16] = StringDecoder12.decodeF("", (byte) 98, 70);
                        encryptedStrings[17] = StringDecoder16.decodeB("", (byte) 98, 66);
                        encryptedStrings[18] = StringDecoder9.decodeE("", (byte) 98, 69);
                        encryptedStrings[19] = StringDecoder8.decodeF("", (byte) 98, 70);
                        encryptedStrings[20] = StringDecoder2.decodeB("", (byte) 98, 66);
                        encryptedStrings[21] = StringDecoder12.decodeE("", (byte) 98, 69);
                        encryptedStrings[22] = StringDecoder21.decodeC("", (byte) 98, 67);
                        encryptedStrings[23] = StringDecoder16.decodeA("", (byte) 98, 65);
                        encryptedStrings[24] = StringDecoder18.decodeE("", (byte) 98, 69);
                        encryptedStrings[25] = StringDecoder24.decodeF("", (byte) 98, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder17.decodeA("", (byte) 98, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder8.decodeF("", (byte) 98, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    /**
     * The generic cast erases to Throwable, so any exception, checked ones included, leaves
     * without being wrapped. The RuntimeException return type lets callers write throw rethrow(t)
     * and satisfy the compiler.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each site resolves its string once through the bootstrap method and caches the call site
    private static String siteString0(int input1, long input2) {
        // Cell 0 belongs to this site. Cell 1 holds the bootstrap handle, and cells 2 to 26 belong
        // to siteString1 through siteString25. A LinkageError during linking is stored in place of
        // the site, so each later call rethrows that same error from get(). This site serves
        // string index 17, the ping field name.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type, which Linkage.site checked
            // when the site was made. Checked exceptions from the target pass through unwrapped
            // via pass().
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(input1, input2);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Stored in cell 1 and shared by all sites. A reflective lookup failure is turned into the
     * matching LinkageError and stored, so every site fails the same way afterwards.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(PlayerAdapter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // Bootstrap shape: a lookup, a name and the requested type go in; the call site comes back
        // typed as Object.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType stringSiteType() {
        // The type every siteString target must match exactly, and the one Linkage.site compares
        // against.
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Same linking as siteString0, on cell 2. Its caller passes string index 18 for the locale
     * field name.
     */
    private static String siteString1(int input1, long input2) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(input1, input2);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Same linking on cell 3. Serves index 19, the chat component class name.
     */
    private static String siteString2(int input1, long input2) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(input1, input2);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Same linking on cell 4. Serves index 20, the Player method that yields the internal handle.
     */
    private static String siteString3(int input1, long input2) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(input1, input2);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Same linking on cell 5. Serves index 21, the packet class name that gates sendMethod.
     */
    private static String siteString4(int input1, long input2) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(input1, input2);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Same linking on cell 6. Serves index 22, the name of sendMethod.
     */
    private static String siteString5(int input1, long input2) {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(input1, input2);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Same linking on cell 7. Serves index 23, the text component class name.
     */
    private static String siteString6(int input1, long input2) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(input1, input2);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Same linking on cell 8. Serves index 24, the class checked as a supertype of Player.
     */
    private static String siteString7(int input1, long input2) {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(input1, input2);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Same linking on cell 9. Serves index 25, the name of componentSendMethod.
     */
    private static String siteString8(int input1, long input2) {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(input1, input2);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Same linking on cell 10. Serves index 0, the first metadata key in isMarked.
     */
    private static String siteString9(int input1, long input2) {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(input1, input2);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Same linking on cell 11. Serves index 1, the second metadata key.
     */
    private static String siteString10(int input1, long input2) {
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(input1, input2);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Same linking on cell 12. Serves index 2, the third metadata key.
     */
    private static String siteString11(int input1, long input2) {
        Linkage linkage = Linkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(input1, input2);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Same linking on cell 13. Serves index 6, the text before the adapter in the protocol read
     * error.
     */
    private static String siteString12(int input1, long input2) {
        Linkage linkage = Linkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(input1, input2);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Same linking on cell 14. Serves index 7, the text after the adapter in that error.
     */
    private static String siteString13(int input1, long input2) {
        Linkage linkage = Linkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(input1, input2);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Same linking on cell 15. Serves index 8, the message for a non-String receiver.
     */
    private static String siteString14(int input1, long input2) {
        Linkage linkage = Linkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(input1, input2);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Same linking on cell 16. Serves index 9, the toString prefix before the uuid.
     */
    private static String siteString15(int input1, long input2) {
        Linkage linkage = Linkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(input1, input2);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Same linking on cell 17. Serves index 10, the toString text between uuid and player.
     */
    private static String siteString16(int input1, long input2) {
        Linkage linkage = Linkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(input1, input2);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Same linking on cell 18. Serves index 16, the prefix of the packet send failure.
     */
    private static String siteString17(int input1, long input2) {
        Linkage linkage = Linkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(input1, input2);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Same linking on cell 19. Serves index 14, the fallback used when the stack trace is empty.
     */
    private static String siteString18(int input1, long input2) {
        Linkage linkage = Linkage.cells.get(19);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(input1, input2);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Same linking on cell 20. Serves index 15, the debug message for adapter creation.
     */
    private static String siteString19(int input1, long input2) {
        Linkage linkage = Linkage.cells.get(20);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(input1, input2);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Same linking on cell 21. Serves index 11, the text before the value in of()'s exception.
     */
    private static String siteString20(int input1, long input2) {
        Linkage linkage = Linkage.cells.get(21);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(input1, input2);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Same linking on cell 22. Serves index 12, the text between the value and its class name.
     */
    private static String siteString21(int input1, long input2) {
        Linkage linkage = Linkage.cells.get(22);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(input1, input2);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    private static String siteString22(int input1, long input2) {
        Linkage linkage = Linkage.cells.get(23);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(input1, input2);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Same linking on cell 24. Serves index 4, the text before the message in send2's exception.
     */
    private static String siteString23(int input1, long input2) {
        Linkage linkage = Linkage.cells.get(24);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(input1, input2);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Same linking on cell 25. Serves index 5, the text before the message's class name.
     */
    private static String siteString24(int input1, long input2) {
        Linkage linkage = Linkage.cells.get(25);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(input1, input2);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Same linking on cell 26, the last cell. Serves index 3, the prefix of send2's reflective
     * failure.
     */
    private static String siteString25(int input1, long input2) {
        Linkage linkage = Linkage.cells.get(26);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(input1, input2);
        } catch (Throwable thrown) {
            throw Linkage.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Builds a MutableCallSite whose target is this class's static method named in the call, with
     * its descriptor taken from the string table and adapted by asType to the requested type. Any
     * failure becomes a RuntimeException that names the requested name and type.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(PlayerAdapter.class, new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder2.decodeF("", (byte) 101, 70), PlayerAdapter.class.getClassLoader())).asType(methodType));
        } catch (Exception staged) {
            throw new RuntimeException(StringDecoder14.decodeE("", (byte) 101, 69) + string
                    + CipherErrorStrings.decodeC("", (byte) 101, 67) + methodType.toString(), staged);
        }
    }

    /**
     * Holds one resolved value or one linkage error per cell, so each site is linked at most once
     * and a failure is remembered.
     */
    private static final class Linkage {

        /**
         * 27 cells: cells 0 and 2 to 26 serve the 26 siteString methods, and cell 1 the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(27);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first Linkage stored. A thread that loses the race gets the
            // winner's entry from the re-read, so all callers see the same site.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A stored error is thrown again on every access.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle handle, Object... arguments) {
            try {
                // The arguments are a lookup, a name and a type. The result must be a CallSite
                // whose target type equals the requested type in arguments[2]; otherwise the
                // mismatch is reported.
                Object value = handle.invokeWithArguments(arguments);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!(((CallSite) value).getTarget().type().equals(arguments[2]))) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable unlinked) {
                throw new BootstrapMethodError(unlinked);
            }
        }

        /**
         * Accepts only a handle with at least two parameters whose first is a Lookup. Its result
         * is passed through identity for the class in arguments[2], which casts it to that class.
         * Any other handle gets a BootstrapMethodError.
         */
        static Object constant(MethodHandle handle, Object... arguments) {
            try {
                if ((handle.type().parameterCount() >= 2) && ((handle.type().parameterType(0) == MethodHandles.Lookup.class))) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(handle.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable unlinked) {
                throw new BootstrapMethodError(unlinked);
            }
            throw new BootstrapMethodError();
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A LinkageError cause is returned as is. Otherwise the exception type picks the
            // error: IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
            // NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
            // gives IncompatibleClassChangeError.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(error.getMessage());
            }
            // The new error's cause is the reflective exception's own cause when it has one,
            // otherwise the exception itself.
            linkage.initCause(error.getCause() == null ? error : error.getCause());
            return linkage;
        }

        /**
         * Same unchecked rethrow as rethrow(), used by the site methods to let target exceptions
         * out unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
