/*
 * Wraps a Bukkit Player as a BotPlayer, forwarding most calls directly to the player and using
 * reflection where the server API may lack a method. The static initializer fills the string
 * tables first, then resolves reflective fields, classes and methods whose names come from the
 * string-returning helpers. Each helper links a call site once per cell of Linkage.cells through
 * the bootstrap c(...), and that call site's target a(int, long) decrypts and caches one entry of
 * encryptedStrings. The resolved members are shared static state that getPing, getLocale and
 * sendMessage test for null before using. Callers obtain instances through resolve, which checks
 * senderCache before building a sender with createSender.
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

public class PlayerSender implements BotPlayer {

    /**
     * Read from the player handle in getPing. Null when ClassResolver.playerClass is null or no
     * field matches; getPing then reports 0.
     */
    private static final Field pingField;
    /**
     * Used by getLocale only when Player.getLocale is missing at runtime. A null value disables
     * that fallback.
     */
    private static final Field localeField;

    /**
     * Keyed by the Bukkit Player object and read by senderFor under the class lock.
     */
    static final Map<Player, PlayerSender> senderCache;

    /**
     * Resolved once in the static block. A null playerHandleClass skips the packet lookups, so
     * getHandleMethod and sendPacketMethod also stay null.
     */
    private static final Class<?> playerHandleClass, componentClass;
    /**
     * Not final because each is assigned only when its lookup chain succeeds. A null value selects
     * a different route in sendMessage.
     */
    private static Method getHandleMethod, sendPacketMethod, componentSendMethod;

    // Decrypted string cache and the encrypted source strings, indexed alike.
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    /**
     * Set at the start of loadEncryptedStrings and XORed with a fixed constant to form the table
     * key.
     */
    private static long stringKeySeed;

    static {
        // Both arrays need twenty slots before loadEncryptedStrings or any name helper runs,
        // because a(int, long) indexes both with the indices 0 through 19 passed by the helpers.
        decryptedStrings = new String[20];
        encryptedStrings = new String[20];
        // Must run before the lookups below, since every name helper ends in a(int, long), which
        // reads encryptedStrings.
        loadEncryptedStrings();
        Field foundPingField;
        // A missing player class leaves pingField null instead of failing class initialization.
        if (ClassResolver.playerClass != null) {
            Class resolvedPlayerClass = ClassResolver.playerClass;
            String[] names = new String[1];
            // The helper's result is the single candidate name passed to findFirstField. Index 11
            // selects the table entry, and the seed is passed through to the key derivation in
            // a(int, long).
            names[0] = pingFieldName(11, Long.reverse(8394149381466083019L) ^ Long.reverse(-3026418949592973312L));
            foundPingField = ReflectionUtil.findFirstField(resolvedPlayerClass, names);
        } else {
            foundPingField = null;
        }
        pingField = foundPingField;
        Field foundLocaleField;
        // Same null guard as for the ping field, so a missing player class also disables the
        // locale fallback.
        if (ClassResolver.playerClass != null) {
            Class resolvedPlayerClass = ClassResolver.playerClass;
            String[] names = new String[1];
            names[0] = localeFieldName(12, Long.reverse(-6737945366498783541L));
            foundLocaleField = ReflectionUtil.findFirstField(resolvedPlayerClass, names);
        } else {
            foundLocaleField = null;
        }
        localeField = foundLocaleField;

        // The empty array means findClass gets no alternative names to try.
        playerHandleClass = ClassFinder.findClass(handleClassName(13, Long.reverse(-6737945366498783541L)), new String[0]);
        if (playerHandleClass != null) {
            // Looked up with no parameter types. sendMessage invokes it on the player and passes
            // the returned handle to sendPacketMethod.
            getHandleMethod = ReflectionUtil.findMethodNamed(Player.class,
                    getHandleMethodName(14, Long.reverse(-6737945366498783541L)), new Class[0]);
            // sendPacketMethod is searched only when both the handle class and this packet class
            // resolve, and it must take exactly one argument of the packet class.
            Class<?> packetClass = ClassFinder.findClass(packetClassName(15, Long.reverse(-6737945366498783541L)), new String[0]);
            if (packetClass != null) {
                sendPacketMethod = ReflectionUtil.findMethodNamed(playerHandleClass,
                        sendPacketMethodName(16, Long.reverse(8394149381466083019L) ^ Long.reverse(-3026418949592973312L)),
                        new Class[]{packetClass});
            }
        }

        componentClass = ClassFinder.findClass(componentClassName(17,
                Long.reverse(8394149381466083019L) ^ Long.reverse(-3026418949592973312L)), new String[0]);
        Class<?> receiverClass = ClassFinder.findClass(receiverClassName(18, Long.reverse(-6737945366498783541L)), new String[0]);
        // Requiring the receiver class to be a supertype of Player makes it valid to invoke the
        // found method on a Player. If any condition fails, componentSendMethod stays null and
        // sendMessage uses legacy text or packets.
        if (componentClass != null && receiverClass != null && receiverClass.isAssignableFrom(Player.class)) {
            componentSendMethod = ReflectionUtil.findMethodNamed(receiverClass,
                    componentSendMethodName(19, Long.reverse(8394149381466083019L) ^ Long.reverse(-3026418949592973312L)),
                    new Class[]{componentClass});
        }

        // Created after all lookups. An exception thrown earlier by loadEncryptedStrings or a name
        // helper aborts class initialization before this point.
        senderCache = new ConcurrentHashMap<>();
    }

    /**
     * True only when the component send method was found. In that case sendMessage routes String
     * and Component arguments through it.
     */
    public static boolean supportsComponents() {
        return componentSendMethod != null;
    }

    protected final Player player;
    protected final Server server;
    protected final BukkitBootstrap bootstrap;

    /**
     * Random for each instance and unrelated to the player's own id, which getUniqueId returns. It
     * makes two separately created senders for the same Player unequal.
     */
    protected final UUID uuid = UUID.randomUUID();

    /**
     * Created on the first getExtras call.
     */
    protected SenderExtras extras;

    /**
     * Package-private; createSender chooses between this class and PlayerMessenger.
     */
    PlayerSender(BukkitBootstrap bootstrap, Player player, Server server) {
        this.bootstrap = bootstrap;
        this.player = player;
        this.server = server;
    }

    @Override
    public <T> T unwrap() {
        // The cast is unchecked. A caller that expects something other than the Player gets a
        // ClassCastException where the result is assigned.
        return (T) player;
    }

    @Override
    public String getName() {
        return player.getName();
    }

    @Override
    public String getDisplayName() {
        return player.getDisplayName();
    }

    @Override
    public void chat(String message) {
        player.chat(message);
    }

    @Override
    public Optional<String> getLocale() {
        // Servers without Player.getLocale throw NoSuchMethodError here, and the code falls
        // through to reading the field on the handle.
        try {
            return Optional.of(player.getLocale());
        } catch (NoSuchMethodError ignore) {
        }
        if (localeField == null) {
            return Optional.empty();
        }
        // A null handle, for example when the player cannot be unwrapped, yields an empty Optional
        // rather than an error.
        Object playerHandle = ClassResolver.getHandle(player);
        if (playerHandle == null) {
            return Optional.empty();
        }

        try {
            // ofNullable turns a null field value into an empty Optional. A value that is not a
            // String throws ClassCastException, which the catch below also maps to empty.
            return Optional.ofNullable((String) localeField.get(playerHandle));
        } catch (Exception ignore) {
            return Optional.empty();
        }
    }

    @Override
    public int getPing() {
        // Returns 0 when the field is unknown, so callers cannot tell a missing field from a real
        // zero ping.
        if (pingField == null) {
            return 0;
        }
        Object playerHandle = ClassResolver.getHandle(player);
        if (playerHandle == null) {
            return 0;
        }

        try {
            // The field value comes back boxed. If it is not an Integer, the ClassCastException is
            // caught below, logged with this sender's toString, and 0 is returned.
            return (Integer) pingField.get(playerHandle);
        } catch (Exception e) {
            AppLogger.error(pingErrorPrefix(3, Long.reverse(-6737945366498783541L)) + this
                    + pingErrorSuffix(4, Long.reverse(8394149381466083019L) ^ Long.reverse(-3026418949592973312L)),
                    e, new Object[0]);
            return 0;
        }
    }

    @Override
    public void setDisplayName(String name) {
        player.setDisplayName(name);
    }

    @Override
    public UUID getUniqueId() {
        return player.getUniqueId();
    }

    @Override
    public SenderExtras getExtras() {
        // Built once and reused, so state kept in the extras object lives as long as this sender.
        if (extras == null) {
            extras = new SenderExtrasImpl(this);
        }
        return extras;
    }

    @Override
    public TaskScheduler2 getScheduler() {
        return bootstrap.getScheduler(false);
    }

    @Override
    public void sendPluginMessage(PluginFacade<?> plugin, PacketKind kind, Object channel, byte[] data) {
        // Only String channels are accepted, because Bukkit's sendPluginMessage takes a channel
        // name. Any other type, null included, throws before the plugin is unwrapped.
        if (!(channel instanceof String)) {
            throw new IllegalArgumentException(nonStringChannelMessage(5, Long.reverse(-6737945366498783541L)));
        }
        // The facade's plugin is cast to a Bukkit Plugin, so a facade wrapping anything else fails
        // here with ClassCastException.
        player.sendPluginMessage((Plugin) plugin.getPlugin(), (String) channel, data);
    }

    @Override
    public void resetTitle() {
        TitleHandler.getInstance().resetTitle(player);
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // Title and subtitle are both colorized with the same flag before TitleHandler sends them.
        TitleHandler.getInstance().sendTitle(player, ColorUtil.colorize(title, true),
                ColorUtil.colorize(subtitle, true), fadeIn, stay, fadeOut);
    }

    @Override
    public CompletableFuture<Void> kick(String reason) {
        // The returned future comes from BukkitCompat and completes according to its kick
        // handling.
        return BukkitCompat.kick(player, ColorUtil.colorize(reason, true));
    }

    @Override
    public void performCommand(String command) {
        // Strips one leading slash only when something follows it. For example, "/spawn" becomes
        // "spawn", "//x" becomes "/x", and "/" alone is dispatched as "/".
        if (command.length() >= 2 && command.charAt(0) == '/') {
            command = command.substring(1);
        }
        // Dispatched as the player, so the server checks the player's own permissions for the
        // command.
        server.dispatchCommand(player, command);
    }

    @Override
    public void sendActionBar(String message) {
        MessageSender.getInstance().send(player, ColorUtil.colorize(message, true));
    }

    @Override
    public boolean hasPermission(String permission) {
        return player.hasPermission(permission);
    }

    @Override
    public void sendMessage(Object object) {
        // A String becomes a parsed component when components are supported; otherwise it is sent
        // as colorized legacy text.
        if (object instanceof String) {
            String textMessage = (String) object;
            if (componentSendMethod != null) {
                ReflectionUtil.invokeChecked(componentSendMethod, player,
                        new Object[]{ChatComponents.parse(textMessage, true)});
            } else {
                player.sendMessage(ColorUtil.colorize(textMessage, true));
            }
        } else if (componentSendMethod != null && object instanceof Component) {
            ReflectionUtil.invokeChecked(componentSendMethod, player, new Object[]{object});
        } else {
            // The packet route needs all three reflective members and a BaseComponent argument.
            // Any other value throws with the object and its class name in the message, and a null
            // argument fails with NullPointerException while that message is built.
            if (playerHandleClass == null || getHandleMethod == null || sendPacketMethod == null
                    || !(object instanceof BaseComponent)) {
                throw new IllegalArgumentException(
                        unsupportedMessagePrefix(1, Long.reverse(8394149381466083019L) ^ Long.reverse(-3026418949592973312L))
                        + object + unsupportedMessageTypeSeparator(2, Long.reverse(-6737945366498783541L))
                        + object.getClass().getCanonicalName());
            }

            try {
                // The handle is fetched again on every send, so no handle is kept across calls.
                Object playerHandle = getHandleMethod.invoke(player);
                sendPacketMethod.invoke(playerHandle, object);
            } catch (ReflectiveOperationException e) {
                // Reflection failures are wrapped with the player's name appended, so the caller
                // sees an unchecked exception.
                throw new RuntimeException(
                        sendFailureMessage(0, Long.reverse(8394149381466083019L) ^ Long.reverse(-3026418949592973312L))
                        + getName(), e);
            }
        }
    }

    @Override
    public boolean isOnline() {
        // Looks the player up by exact name and compares the result to the wrapped Player. It
        // returns false when no one has that name or the online player found is not equal to this
        // one.
        Player online = server.getPlayerExact(player.getName());
        return online != null && online.equals(player);
    }

    @Override
    public boolean equals(Object o) {
        // Requires the exact same class, so a PlayerSender never equals a PlayerMessenger. Because
        // uuid is random for each instance, two separately built senders for one Player also
        // compare unequal.
        if (o == null || getClass() != o.getClass()) return false;
        PlayerSender that = (PlayerSender) o;
        return Objects.equals(uuid, that.uuid) && Objects.equals(player, that.player);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, keeping the two methods consistent.
        return Objects.hash(uuid, player);
    }

    @Override
    public String toString() {
        // Produces the decrypted prefix, the uuid, the decrypted separator, the player's own
        // toString and a closing brace, in that order.
        return toStringPrefix(6, Long.reverse(8394149381466083019L) ^ Long.reverse(-3026418949592973312L)) + uuid
                + toStringSeparator(7, Long.reverse(-6737945366498783541L)) + player + '}';
    }

    @Override
    @Nullable
    public InetSocketAddress getAddress() {
        return player.getAddress();
    }

    static PlayerSender createSender(BukkitBootstrap bootstrap, Server server, Player player) {
        // The compatibility check decides once per call which type wraps the player. Both types
        // are returned as PlayerSender.
        return BukkitCompat.isModern()
                ? new PlayerMessenger(bootstrap, player, server)
                : new PlayerSender(bootstrap, player, server);
    }

    /**
     * Synchronized on the class, so concurrent lookups through resolve run one at a time. The
     * sender is taken from senderCache when present; otherwise createSender builds a new one.
     */
    private static synchronized PlayerSender senderFor(BukkitBootstrap bootstrap, Server server, Player player) {
        PlayerSender sender = senderCache.get(player);
        if (sender != null) {
            return sender;
        }
        return createSender(bootstrap, server, player);
    }

    public static PlayerSender resolve(BukkitBootstrap bootstrap, Server server, Object key) {
        if (key instanceof String) {
            // The name is lower-cased with Locale.ENGLISH so the result does not depend on the
            // server's default locale. For example, "Steve" is looked up as "steve", and an
            // unknown name returns null instead of throwing.
            Player player = server.getPlayerExact(((String) key).toLowerCase(Locale.ENGLISH));
            return player != null ? senderFor(bootstrap, server, player) : null;
        } else if (key instanceof Player) {
            // A Player key always produces a sender, whether or not that player is still online.
            return senderFor(bootstrap, server, (Player) key);
        } else {
            // Any other key type, null included, throws. For a null key the message uses the
            // nullTypeName string in place of a class name.
            throw new IllegalArgumentException(unexpectedKeyPrefix(8, Long.reverse(-6737945366498783541L)) + key
                    + unexpectedKeyTypeSeparator(9, Long.reverse(8394149381466083019L) ^ Long.reverse(-3026418949592973312L))
                    + (key != null ? key.getClass().getCanonicalName()
                    : nullTypeName(10, Long.reverse(8394149381466083019L) ^ Long.reverse(-3026418949592973312L))));
        }
    }

    private static void loadEncryptedStrings() {
        try {
            stringKeySeed = -3210051037511516626L;
            // The key is the seed XORed with a fixed constant. Its eight bytes are then taken most
            // significant first.
            long key = stringKeySeed ^ 0x7ef024f2c340a5dbL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Byte i holds bits 63-8i down to 56-8i, because shifting left by 8i and then
            // logically right by 56 isolates one byte. For example, key 0x0102030405060708 gives
            // the bytes 1, 2, 3, 4, 5, 6, 7, 8.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        // Each slot receives the text returned by a helper class called with the
                        // same byte argument and a per-slot int. a(int, long) later decodes these
                        // texts from Base64 before decrypting them.
                        encryptedStrings[0] = StringVault.reveal("", (byte) 116, 69);
                        encryptedStrings[1] = TextVault.unscramble("", (byte) 116, 67);
                        encryptedStrings[2] = LiteralStore.restore("", (byte) 116, 70);
                        encryptedStrings[3] = SymbolTable.reveal("", (byte) 116, 69);
                        encryptedStrings[4] = MessageVault.unmask("", (byte) 116, 66);
                        encryptedStrings[5] = MessageVault.unmask("", (byte) 116, 66);
                        encryptedStrings[6] = ConstantPool.decode("", (byte) 116, 65);
                        encryptedStrings[7] = TextVault.unpack("", (byte) 116, 68);
                        encryptedStrings[8] = CipherTable.unmask("", (byte) 116, 66);
                        encryptedStrings[9] = SymbolTable.restore("", (byte) 116, 70);
                        encryptedStrings[10] = PhraseBook.decode("", (byte) 116, 65);
                        encryptedStrings[11] = WordList.unmask("", (byte) 116, 66);
                        encryptedStrings[12] = WordList.restore("", (byte) 116, 70);
                        encryptedStrings[13] = SymbolTable.unpack("", (byte) 116, 68);
                        encryptedStrings[14] = LabelStore.restore("", (byte) 116, 70);
                        encryptedStrings[15] = StringVault.restore("", (byte) 116, 70);
                        encryptedStrings[16] = LabelStore.reveal("", (byte) 116, 69);
                        encryptedStrings[17] = TokenStore.decode("", (byte) 116, 65);
                        encryptedStrings[18] = TextVault.unmask("", (byte) 116, 66);
                        encryptedStrings[19] = LabelStore.unscramble("", (byte) 116, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = MessageVault.unpack("", (byte) 116, 68);
                        encryptedStrings[1] = Codebook.unmask("", (byte) 116, 66);
                        encryptedStrings[2] = Glossary.unpack("", (byte) 116, 68);
                        encryptedStrings[3] = WordList.reveal("", (byte) 116, 69);
                        encryptedStrings[4] = Lexicon.unmask("", (byte) 116, 66);
                        encryptedStrings[5] = WordList.reveal("", (byte) 116, 69);
                        encryptedStrings[6] = Vocabulary.restore("", (byte) 116, 70);
                        encryptedStrings[7] = Thesaurus.decode("", (byte) 116, 65);
                        encryptedStrings[8] = Catalog.unscramble("", (byte) 116, 67);
                        encryptedStrings[9] = PhraseBook.decode("", (byte) 116, 65);
                        encryptedStrings[10] = Vocabulary.unmask("", (byte) 116, 66);
                        encryptedStrings[11] = Ledger.unscramble("", (byte) 116, 67);
                        encryptedStrings[12] = CipherTable.decode("", (byte) 116, 65);
                        encryptedStrings[13] = StringVault.decode("", (byte) 116, 65);
                        encryptedStrings[14] = Codebook.restore("", (byte) 116, 70);
                        encryptedStrings[15] = Almanac.unscramble("", (byte) 116, 67);
                        encryptedStrings[16] = TokenStore.unscramble("", (byte) 116, 67);
                        encryptedStrings[17] = WordList.unpack("", (byte) 116, 68);
                        encryptedStrings[18] = Keyring.decode("", (byte) 116, 65);
                        encryptedStrings[19] = Archive.restore("", (byte) 116, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = Archive.reveal("", (byte) 116, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = Compendium.reveal("", (byte) 116, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // Rethrows any failure unchanged, including checked ones, so it surfaces from the
            // static initializer as an initialization error.
            throw rethrow(undeclared);
        }
    }

    // Call-site bootstrap; it is resolved by name and links to the decrypting method a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Finds the static target, adapts it with asType to the requested call-site type, and
        // wraps it in a MutableCallSite. Linkage.site then checks that the target type equals
        // stringSiteType.
        try {
            return new MutableCallSite(lookup.findStatic(PlayerSender.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(LiteralStore.unpack("", (byte) 86, 68),
                            PlayerSender.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is rethrown with the requested name and type
            // appended to the message.
            throw new RuntimeException(StringVault.restore("", (byte) 86, 70) + name
                    + Digest.unscramble("", (byte) 86, 67) + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it; looked up by name from c(...).
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Combines the caller's seed with 0x6b and the same constant used in loadEncryptedStrings.
        // The bytes are then split most significant first, exactly as there.
        long key = seed ^ 0x6bL ^ 0x7ef024f2c340a5dbL;
        // The index must be between 0 and 19, or the array access throws. A slot is decrypted
        // once, and later calls return the stored string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is reported as an unchecked
                // exception with a fixed message.
                throw new RuntimeException(Codebook.decode("", (byte) 20, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted, and read as UTF-8 before it is stored in the
            // cache.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * T is inferred as an unchecked type at the call site, so a checked Throwable can be thrown
     * without being declared. The RuntimeException return type lets callers write throw rethrow(x)
     * and satisfy flow analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Owns cell 0. The first call links a call site through Linkage.site and stores either the
     * site or the LinkageError it threw, so every later call reuses the site or rethrows that same
     * error.
     */
    private static String pingFieldName(int index, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call to match (int, long)String exactly. The primitive
            // arguments and the String cast make that match, and a mismatch would throw
            // WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            // Target exceptions, checked ones included, propagate unchanged through Linkage.pass.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Owns cell 1 and caches the handle for c(...) that every string helper passes to
     * Linkage.site.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(PlayerSender.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is converted into a LinkageError so it is cached and
                // rethrown like other link failures.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match the signature of c(...), which is (Lookup, String, MethodType) returning Object,
     * or findStatic fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * This type is handed to c(...) for asType, and Linkage.site compares the linked target's type
     * against it.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern on cell 2. The result becomes the locale field name in the static
     * block.
     */
    private static String localeFieldName(int index, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 3. The result names the handle class that gates the packet route.
     */
    private static String handleClassName(int index, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 4. The result is the name of the no-argument method looked up on Player.
     */
    private static String getHandleMethodName(int index, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 5. The result names the packet class used as the send method's parameter type.
     */
    private static String packetClassName(int index, long seed) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6. The result is the method name searched on the handle class.
     */
    private static String sendPacketMethodName(int index, long seed) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 7. The result names the component class whose presence enables component messages.
     */
    private static String componentClassName(int index, long seed) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8. The result names the receiver class, which must be a supertype of Player.
     */
    private static String receiverClassName(int index, long seed) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 9. The result is the name of the component-sending method on the receiver class.
     */
    private static String componentSendMethodName(int index, long seed) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 10. The result starts the message for unsupported sendMessage arguments.
     */
    private static String unsupportedMessagePrefix(int index, long seed) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 11. The result separates the rejected object from its class name.
     */
    private static String unsupportedMessageTypeSeparator(int index, long seed) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 12. The result precedes the player's name when the packet route fails.
     */
    private static String sendFailureMessage(int index, long seed) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 13. The result precedes this sender's toString in the ping error log.
     */
    private static String pingErrorPrefix(int index, long seed) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 14. The result follows the sender in the ping error log.
     */
    private static String pingErrorSuffix(int index, long seed) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 15. The result starts the message for unexpected resolve keys.
     */
    private static String unexpectedKeyPrefix(int index, long seed) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 16. The result separates the rejected key from its type name.
     */
    private static String unexpectedKeyTypeSeparator(int index, long seed) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 17. The result stands in for the class name when the resolve key is null.
     */
    private static String nullTypeName(int index, long seed) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 18. The result is the message for non-String plugin channels.
     */
    private static String nonStringChannelMessage(int index, long seed) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 19. The result starts toString output.
     */
    private static String toStringPrefix(int index, long seed) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 20. The result separates the uuid from the player in toString.
     */
    private static String toStringSeparator(int index, long seed) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Holds each lazily linked call site (or its linkage failure) once per cell.
    private static final class Linkage {
        /**
         * Twenty-one cells: cell 1 holds the bootstrap handle, and cells 0 and 2 through 20 each
         * hold one string helper's call site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(21);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps whichever result is stored first. Racing threads all get that winner
         * back from cells.get, so a stored failure stays permanent for its cell.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // Rethrows the stored error on every call, so each use of a failed cell fails the same
            // way.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments[2] is the requested MethodType. The result must be a CallSite whose
                // target has exactly that type.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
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
                // Rejects a bootstrap with fewer than two parameters or one whose first parameter
                // is not a Lookup.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the bootstrap's result through an identity handle for the class in
                // arguments[2] converts it to that class. An incompatible value therefore fails
                // here.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is. Otherwise the exception type picks the
            // error, so NoSuchMethodException becomes NoSuchMethodError and IllegalAccessException
            // becomes IllegalAccessError.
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
            // The cause is the original cause when one exists, else the reflective exception
            // itself, so no stack information is lost.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used by the string helpers to pass on what
         * their call-site target throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
