/*
 * Wraps a Bukkit Player as a BotConnection, forwarding permission checks, chat, commands, titles,
 * kicks and plugin messages to the player or to helper classes. A static block first fills a table
 * of 24 encrypted strings, then uses strings decrypted from it to resolve optional reflective
 * fields, classes and methods; any of these may stay null, and the methods that use them check for
 * null first. Decrypted strings are kept in a parallel array after their first use. Instances come
 * from of(), which accepts either a player name or a Player and consults the shared cache map.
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

import net.kyori.adventure.text.Component;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class BukkitPlayer implements BotConnection {
   // Keys of the encrypted string table; each entry is decrypted with one of them.
   private static final long STRING_KEY = Long.reverse(-7928483220903864852L);
   /**
    * Second key for the string table, built by XOR of two bit-reversed constants; each index is
    * always decrypted with the same one of the two keys.
    */
   private static final long MIXED_STRING_KEY = Long.reverse(-3749142766704044564L) ^ Long.reverse(6485183463413514240L);
   /**
    * Assigned inside initStringTable and combined there with a fixed constant to form the table
    * key.
    */
   private static long tableSeed;
   /**
    * Lazily filled by decrypt(); a slot stays null until its index is first requested.
    */
   private static String[] decrypted = new String[24];
   /**
    * Holds Base64 text per index, set once by initStringTable before any decryption; valid indices
    * are 0 to 23.
    */
   private static String[] encrypted = new String[24];
   /**
    * Shared across threads, hence the concurrent map; getOrCreate reads it under the class lock.
    */
   static final Map<Player, BukkitPlayer> cache = new ConcurrentHashMap<>();
   private static final Field protocolVersionField;
   private static final Field serverNameField;
   private static final Class<?> handleClass;
   private static Method getHandleMethod;
   private static final Class<?> componentClass;
   private static Method sendComponentMethod;
   private static Method sendMessageMethod;
   private final Server server;
   final Player player;
    private final UUID uuid = UUID.randomUUID();
    /**
     * Created on the first getPacketSender call and reused afterwards.
     */
    private PacketSender settings;
    static {

            // Must run before every decryptString call below, since decrypt() reads the encrypted
            // array that this fills.
            initStringTable();
            // Both connection fields are left null when PlayerConnections has no connection class,
            // which makes getProtocolVersion return 0 and getServerName return a fixed fallback.
            protocolVersionField = PlayerConnections.connectionClass != null
                    ? ReflectionHelper.findField(PlayerConnections.connectionClass, new String[] {decryptString(15, STRING_KEY)})
                    : null;
            serverNameField = PlayerConnections.connectionClass != null
                    ? ReflectionHelper.findField(PlayerConnections.connectionClass, new String[] {decryptString(16, STRING_KEY)})
                    : null;
            handleClass = ReflectionUtils.findClass(decryptString(17, MIXED_STRING_KEY), new String[0]);
            // The handle getter and component sender are only looked up when this class exists, so
            // send2 checks all three before taking the BaseComponent path.
            if (handleClass != null) {
                getHandleMethod = ReflectionHelper.findMethod(Player.class, decryptString(18, STRING_KEY), new Class[0]);
                Class<?> baseComponentClass = ReflectionUtils.findClass(decryptString(19, MIXED_STRING_KEY), new String[0]);
                if (baseComponentClass != null) {
                    sendComponentMethod = ReflectionHelper.findMethod(handleClass, decryptString(20, STRING_KEY), new Class[]{baseComponentClass});
                }
            }

            componentClass = ReflectionUtils.findClass(decryptString(21, MIXED_STRING_KEY), new String[0]);
            Class<?> receiverClass = ReflectionUtils.findClass(decryptString(22, STRING_KEY), new String[0]);
            // The assignability check guarantees that invoking sendMessageMethod on a Player is
            // valid; otherwise the method stays null and strings fall back to plain colorized
            // text.
            if (componentClass != null && receiverClass != null && receiverClass.isAssignableFrom(Player.class)) {
                sendMessageMethod = ReflectionHelper.findMethod(receiverClass, decryptString(23, MIXED_STRING_KEY), new Class[]{componentClass});
            }

   }

    private BukkitPlayer(Player player, Server server) {
        this.player = player;
        this.server = server;
    }

    @Override
    public boolean hasPermission(String permission) {
        return this.player.hasPermission(permission);
    }

    @Override
    public PacketSender getPacketSender() {
        // Not synchronized, so two threads calling at once could each build a PacketDispatcher;
        // after that the stored one is returned.
        if(this.settings == null) this.settings = new PacketDispatcher(this);
        return this.settings;
    }

    @Override
    public CompletableFuture<Void> kick(String packet) {
        // Colors are translated before the text reaches ServerCompat, whose future completes when
        // the kick is done.
        return ServerCompat.kick(this.player, TextFormatter.colorize(packet, true));
    }

    @Override
    @Nullable
    public InetSocketAddress getAddress() {
        return this.player.getAddress();
    }

    @Override
    public int hashCode() {
        // Includes the random per-wrapper uuid, matching equals, so two wrappers built separately
        // for the same Player hash and compare as different.
        return Objects.hash(new Object[]{this.uuid, this.player});
    }

    @Override
    public void sendPluginMessage(ProjectDirectory<?> projectDirectory, ChannelMode mode, Object channel, byte[] data) {
        // Only String channels are accepted; the plugin from projectDirectory is cast to Bukkit's
        // Plugin, so a non-Plugin object fails with ClassCastException.
        if(!(channel instanceof String)) {
                    throw new IllegalArgumentException(decryptString(9, STRING_KEY));
        } else {
            this.player.sendPluginMessage((Plugin)projectDirectory.getPlugin(), (String)channel, data);
        }
    }

    @Override
    public <T> T unwrap() {
        // Unchecked cast; asking for a type the Player is not fails with ClassCastException where
        // the caller uses the result.
        return (T) this.player;
    }

    public static BukkitPlayer of(Server server, Object player) {
     // A name is lower-cased with the English locale so the result does not depend on the server's
     // default locale, then looked up exactly; an offline name yields null rather than an
     // exception.
     if (player instanceof String) {
        Player mp = server.getPlayerExact(player.toString().toLowerCase(Locale.ENGLISH));
        return mp == null ? null : getOrCreate(server, mp);
     } else if (player instanceof Player) {
        return getOrCreate(server, (Player)player);
     } else {
           // Reached for null and any other type; the message includes the value and its canonical
           // class name, or a fixed text in place of the class when the value is null.
           throw new IllegalArgumentException(decryptString(12, MIXED_STRING_KEY) + player + decryptString(13, STRING_KEY) + (player != null ? player.getClass().getCanonicalName() : decryptString(14, STRING_KEY)));
     }
    }

    @Override
    public String toString() {
        return decryptString(10, MIXED_STRING_KEY) + this.uuid + decryptString(11, MIXED_STRING_KEY) + this.player + '}';
    }

    @Override
    public String getLabel() {
        return this.player.getDisplayName();
    }

    @Override
    public void setName(String label) {
        // Strips a single leading slash so "/spawn" is dispatched as "spawn"; a lone "/" is
        // shorter than two characters and is passed on unchanged.
        if(label.length() >= 2 && label.charAt(0) == '/') label = label.substring(1);
        this.server.dispatchCommand(this.player, label);
    }

    @Override
    public void send2(Object message) {
        // Strings take the component route when sendMessageMethod was resolved, converted by
        // LegacyText, and otherwise go out as colorized legacy text.
        if(message instanceof String) {
            if(sendMessageMethod != null) {
                ReflectionHelper.invoke(sendMessageMethod, this.player, new Object[]{LegacyText.toComponent((String)message, true)});
            } else {
                this.player.sendMessage(TextFormatter.colorize((String)message, true));
            }
        } else if(sendMessageMethod != null && message instanceof Component) {
            ReflectionHelper.invoke(sendMessageMethod, this.player, new Object[]{message});
        } else if(handleClass != null && getHandleMethod != null && sendComponentMethod != null && message instanceof BaseComponent) {
            try {
                // Fetches the player's handle first because sendComponentMethod is declared on
                // handleClass, not on Player.
                Object handle = getHandleMethod.invoke(this.player, new Object[0]);
                sendComponentMethod.invoke(handle, new Object[]{message});
            } catch (ReflectiveOperationException e) {
                // Reflection failures are rethrown unchecked, with the player's name added to the
                // message.
                throw new RuntimeException(decryptString(4, STRING_KEY) + this.getName(), e);
            }
        } else {
            throw new IllegalArgumentException(decryptString(5, STRING_KEY) + message + decryptString(6, STRING_KEY) + message.getClass().getCanonicalName());
        }
    }

   public static boolean isLegacy() {
      // True exactly when the static block resolved the component-based send method.
      return sendMessageMethod != null;
   }

   @Override
    public String getServerName() {
      decryptString(0, MIXED_STRING_KEY);
      // Each failure case returns its own fixed string: field missing, no connection object, or a
      // failed read or cast.
      if (serverNameField == null) {
         return decryptString(1, MIXED_STRING_KEY);
      } else {
         Object ch = PlayerConnections.getConnection(this.player);
         if (ch == null) {
            return decryptString(2, STRING_KEY);
         } else {
            try {
               return (String)serverNameField.get(ch);
            } catch (Exception e) {
               return decryptString(3, STRING_KEY);
            }
         }
      }
   }

   @Override
    public void disconnect() {
        // Only resets the player's titles through TitleSender; it does not kick or close the
        // connection.
        TitleSender.getInstance().reset(this.player);
    }

    /**
     * Synchronized on the class so concurrent lookups see a consistent cache read; returns the
     * cached wrapper when present, otherwise a new one from create.
     */
    private static synchronized BukkitPlayer getOrCreate(Server server, Player player) {
      BukkitPlayer cached = cache.get(player);
      return cached != null ? cached : create(server, player);
    }

    static BukkitPlayer create(Server server, Player player) {
      return new BukkitPlayer(player, server);
    }

    @Override
    public boolean isOnline() {
        // Returns false when no player with that exact name is online, or when the online player
        // is not equal to the wrapped object.
        Player online = this.server.getPlayerExact(this.player.getName());
        return online != null && online.equals(this.player);
    }

    @Override
    public void chat(String message) {
        this.player.chat(message);
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // Both lines are colorized before TitleSender receives them; the three timing values pass
        // through untouched.
        TitleSender.getInstance().send(this.player, TextFormatter.colorize(title, true), TextFormatter.colorize(subtitle, true), fadeIn, stay, fadeOut);
    }

    @Override
    public String getName() {
        return this.player.getName();
    }

   @Override
    public void setLabel(String serverName) {
        // Sends the colorized text as a message to the player through MessageSender; nothing is
        // renamed.
        MessageSender.getInstance().send(this.player, TextFormatter.colorize(serverName, true));
    }

    @Override
    public void setDisplayName(String displayName) {
        this.player.setDisplayName(displayName);
    }

    @Override
    public boolean equals(Object o) {
        if(o != null && this.getClass() == o.getClass()) {
            BukkitPlayer that = (BukkitPlayer)o;
            // Both the wrapper uuid and the Player must match, so equality holds only between this
            // instance and itself or a copy sharing its uuid.
            return Objects.equals(this.uuid, that.uuid) && Objects.equals(this.player, that.player);
        } else {
            return false;
        }
    }

    @Override
    public UUID getUniqueId() {
        // Returns the player's own id, not the random uuid that identifies this wrapper in equals
        // and hashCode.
        return this.player.getUniqueId();
    }

    @Override
    public int getProtocolVersion() {
        // Returns 0 when the field is missing, the connection is absent, or reading fails; a
        // non-Integer value throws ClassCastException, which is caught, logged with this wrapper's
        // toString, and also gives 0.
        if(protocolVersionField == null) {
            return 0;
        } else {
            Object ch = PlayerConnections.getConnection(this.player);
            if(ch == null) {
                return 0;
            } else {
                try {
                    return ((Integer)protocolVersionField.get(ch)).intValue();
                } catch (Exception e) {
                    ErrorLogger.error(decryptString(7, MIXED_STRING_KEY) + this + decryptString(8, MIXED_STRING_KEY), e);
                    return 0;
                }
            }
        }
    }

    // Fills the table of encrypted strings that decrypt() reads from.
    private static void initStringTable() {
        try {
            tableSeed = 4011166156973547475L;
            // The table key comes from the seed XOR a fixed constant; decrypt() uses the same
            // constant when it derives per-entry keys.
            long key = tableSeed ^ 0x92336ea4f8f3401eL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // Splits the 64-bit key into 8 bytes, most significant first; for key
            // 0x0102030405060708 and i = 3, shifting left 24 gives 0x0405060708000000 and >>> 56
            // leaves 0x04.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // A zero IV of 8 bytes matches the DES block size; the same IV is used again in
            // decrypt().
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    // Assigns each of the 24 slots, indices 0 to 23, that decryptString later
                    // reads by index.
                    case 0:
                        encrypted[0] = TextVault.expand("", (byte) 35, 67);
                        encrypted[1] = TextStore.expand("", (byte) 35, 67);
                        encrypted[2] = StringPool.resolve("", (byte) 35, 66);
                        encrypted[3] = StringBank.recover("", (byte) 35, 69);
                        encrypted[4] = StringBank.resolve("", (byte) 35, 66);
                        encrypted[5] = StringPool.unpack("", (byte) 35, 68);
                        encrypted[6] = StringArchive.decode("", (byte) 35, 65);
                        encrypted[7] = StringCatalog.decode("", (byte) 35, 65);
                        encrypted[8] = StringLedger.unpack("", (byte) 35, 68);
                        encrypted[9] = StringRegistry.resolve("", (byte) 35, 66);
                        encrypted[10] = StringDepot.unpack("", (byte) 35, 68);
                        encrypted[11] = StringLibrary.resolve("", (byte) 35, 66);
                        encrypted[12] = StringReserve.decode("", (byte) 35, 65);
                        encrypted[13] = StringCache.decode("", (byte) 35, 65);
                        encrypted[14] = StringArchive.decode("", (byte) 35, 65);
                        encrypted[15] = StringIndex.unpack("", (byte) 35, 68);
                        encrypted[16] = StringRecords.recover("", (byte) 35, 69);
                        encrypted[17] = StringTable.decode("", (byte) 35, 65);
                        encrypted[18] = StringLocker.restore("", (byte) 35, 70);
                        encrypted[19] = TextVault.restore("", (byte) 35, 70);
                        encrypted[20] = StringIndex.decode("", (byte) 35, 65);
                        encrypted[21] = StringSafe.restore("", (byte) 35, 70);
                        encrypted[22] = StringChest.decode("", (byte) 35, 65);
                        encrypted[23] = StringShelf.expand("", (byte) 35, 67);
                        break;
                    case 1:
                        encrypted[0] = StringChest.resolve("", (byte) 35, 66);
                        encrypted[1] = TextVault.restore("", (byte) 35, 70);
                        encrypted[2] = StringCrate.resolve("", (byte) 35, 66);
                        encrypted[3] = StringChest.resolve("", (byte) 35, 66);
                        encrypted[4] = StringLedger.expand("", (byte) 35, 67);
                        encrypted[5] = StringShelf.recover("", (byte) 35, 69);
                        encrypted[6] = StringDepot.decode("", (byte) 35, 65);
                        encrypted[7] = StringCrate.recover("", (byte) 35, 69);
                        encrypted[8] = StringLocker.resolve("", (byte) 35, 66);
                        encrypted[9] = StringArchive.restore("", (byte) 35, 70);
                        encrypted[10] = StringReserve.restore("", (byte) 35, 70);
                        encrypted[11] = StringCrate.recover("", (byte) 35, 69);
                        encrypted[12] = StringRegistry.decode("", (byte) 35, 65);
                        encrypted[13] = StringHoard.decode("", (byte) 35, 65);
                        encrypted[14] = StringCatalog.unpack("", (byte) 35, 68);
                        encrypted[15] = StringShelf.recover("", (byte) 35, 69);
                        encrypted[16] = StringStash.recover("", (byte) 35, 69);
                        encrypted[17] = StringLocker.restore("", (byte) 35, 70);
                        encrypted[18] = TextVault.recover("", (byte) 35, 69);
                        encrypted[19] = TextStore.decode("", (byte) 35, 65);
                        encrypted[20] = StringShelf.unpack("", (byte) 35, 68);
                        encrypted[21] = StringCellar.decode("", (byte) 35, 65);
                        encrypted[22] = StringTrove.recover("", (byte) 35, 69);
                        encrypted[23] = StringRegistry.recover("", (byte) 35, 69);
                        break;
                    case 2:
                        encrypted[0] = StringPool.recover("", (byte) 35, 69);
                        break;
                    case 4:
                        encrypted[0] = StringChest.resolve("", (byte) 35, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows any failure unwrapped, so an error here aborts class initialization.
            throw sneakyThrow(thrown);
        }
    }

    // Decrypts and caches one entry of the string table.
    private static String decrypt(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The per-call key is the caller's key XOR 0x5a XOR the same constant used for the table
        // key.
        long mixedKey = key ^ 0x5aL ^ 0x92336ea4f8f3401eL;
        // Decryption runs only while the slot is empty; later calls with the same index return the
        // stored string without touching the cipher.
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Cipher lookup failures become an unchecked exception with a fixed message.
                throw new RuntimeException(StringDepot.recover("",
                        (byte) 106, 69));
            }
            // Same most-significant-first byte split as in initStringTable, applied to the mixed
            // key.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (mixedKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded, decrypted, and read as UTF-8; a wrong key or
            // damaged entry throws BadPaddingException or IllegalBlockSizeException.
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    // Passes the checked exceptions of decrypt() on without wrapping them.
    private static String decryptString(int index, long key) {
        try {
            // Callers pass an index from 0 to 23 and always pair a given index with the same key,
            // since the first result is cached regardless of key.
            return decrypt(index, key);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
