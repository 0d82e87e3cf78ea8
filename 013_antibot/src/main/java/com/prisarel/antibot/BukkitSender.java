/*
 * Wraps one Bukkit Player as a PlayerConnection, forwarding names, chat, permissions, commands,
 * titles, kicks and plugin messages to the player or the server. At class load the static block
 * first fills the encrypted text table, then uses reflection to find a protocol-version field, a
 * name field, a Spigot component send path and an Adventure send path; sendRaw picks among these
 * at call time. Every hidden text comes from a small wrapper method that lazily links a
 * MutableCallSite through the bootstrap c, keeps the linked site or its linkage error in a
 * CallSiteLinkage slot, and invokes it with an index and a seed. The linked target DES-decrypts
 * the Base64 text at that index and caches the plaintext, so initStrings must run before any
 * wrapper is called, which the static block ensures by calling it first.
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
 * Each instance pairs one Player with the Server it came from; equality and hashing depend only on
 * the player, so two wrappers of the same Player behave as one key in a map or set.
 */
public class BukkitSender implements PlayerConnection {
  // Key seeds passed to the string decryption call sites.
  private static final long KEY_SEED = Long.reverse(-1629847498314596256L) ^ Long.reverse(-432345564227567616L);
  /**
   * Every text lookup passes one of these two seeds, and a() folds the seed into the DES key, so a
   * different seed for the same index produces a different key.
   */
  private static final long ALT_KEY_SEED = Long.reverse(1396571451278377056L);

  /**
   * Plaintext cache with the same indices as encryptedStrings; a null slot means that index has
   * not been decrypted yet.
   */
  private static String[] decryptedStrings;
  /**
   * Holds Base64 text for a() to decode and decrypt; filled only by initStrings.
   */
  private static String[] encryptedStrings;
  /**
   * Written only in initStrings, where it is combined with a constant into local key material.
   */
  private static long stringSeed;
  /**
   * Null when the reflection data class is absent or has no matching field; getProtocolVersion
   * then reports 0.
   */
  private static final Field protocolVersionField;
  private static final Field nameField;
  private static final Class<?> spigotClass;
  /**
   * Not final because the static block assigns it only when the Spigot class resolves; otherwise
   * it stays null and sendRaw rejects component messages.
   */
  private static Method spigotMethod;
  private static Method spigotSendMethod;
  private static final Class<?> adventureComponentClass;
  /**
   * Non-null only when both Adventure classes resolve and Player implements the audience type;
   * sendRaw and isAdventureSupported test it to choose the Adventure path.
   */
  private static Method adventureSendMethod;
  /**
   * Keyed by Player; get looks here before falling back to a freshly built wrapper.
   */
  static final Map<Player, BukkitSender> senders;
  final Player player;
  private final Server server;
  /**
   * Built on the first getProfile call and returned unchanged afterwards, one per wrapper.
   */
  private PlayerProfile profileCache;

  @Override
  public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
    // Title and subtitle both pass through capitalizeMatches with the flag set; the three timing
    // values are forwarded unchanged.
    ServiceRegistry.getInstance().sendTitle(player,
        StringFormatter.capitalizeMatches(title, true),
        StringFormatter.capitalizeMatches(subtitle, true),
        fadeIn, stay, fadeOut);
  }

  @Override
  public String getDisplayName() {
    return player.getDisplayName();
  }

  @Override
  public void sendActionBar(String message) {
    // The message is formatted the same way as titles before being handed to MessageSender.
    MessageSender.getInstance().send(player, StringFormatter.capitalizeMatches(message, true));
  }

  @Override
  public String getName() {
    return player.getName();
  }

  @Override
  public void chat(String message) {
    player.chat(message);
  }

  @Override
  @Nullable
  public InetSocketAddress getRemoteAddress() {
    return player.getAddress();
  }

  static BukkitSender create(Server server, Player player) {
    return new BukkitSender(player, server);
  }

  /**
   * A String is treated as a player name and resolved to an online player; a Player is wrapped
   * directly; any other value, null included, throws. For example, of(server, 42) throws with a
   * message holding "42" and "java.lang.Integer", while of(server, null) uses a fixed decrypted
   * piece in place of the class name.
   */
  public static BukkitSender of(Server server, Object obj) {
    if (obj instanceof String) {
      // Lowercasing uses the English locale so the result does not vary with the server's default
      // locale; an unknown name yields null, not an exception.
      Player player = server.getPlayerExact(((String)obj).toLowerCase(Locale.ENGLISH));
      return player == null ? null : get(server, player);
    }

    if (obj instanceof Player) {
      return get(server, (Player) obj);
    }

    throw new IllegalArgumentException(invalidTargetPrefix(10, KEY_SEED) + obj + invalidTargetInfix(11, KEY_SEED) + (obj != null ? obj.getClass().getCanonicalName() : nullTargetType(12, KEY_SEED)));
  }

  /**
   * Synchronized on the class; returns the wrapper already mapped to this player when there is
   * one, otherwise the newly constructed wrapper.
   */
  private static synchronized BukkitSender get(Server server, Player player) {
    return senders.getOrDefault(player, BukkitSender.create(server, player));
  }

  @Override
  public void sendRaw(Object msg) {
    // Order of checks: a String goes through Adventure when available, else through plain
    // sendMessage after formatting; an Adventure Component goes straight to the Adventure method;
    // anything else must be a BaseComponent sent through the Spigot path.
    if (msg instanceof String) {
      if (adventureSendMethod != null) {
        // The String is turned into a component by ChatComponents.deserialize before being passed
        // to the reflected send method.
        ReflectionUtil.invokeSafelyOn(adventureSendMethod, player, new Object[]{ChatComponents.deserialize((String) msg, true)});
      } else {
        player.sendMessage(StringFormatter.capitalizeMatches((String) msg, true));
      }
    } else if (adventureSendMethod != null && msg instanceof Component) {
      ReflectionUtil.invokeSafelyOn(adventureSendMethod, player, new Object[]{msg});
    } else {
      // All three Spigot reflection results must exist and the message must be a BaseComponent;
      // otherwise the exception message names the value and its class.
      if (spigotClass == null || spigotMethod == null || spigotSendMethod == null || !(msg instanceof BaseComponent)) {
        throw new IllegalArgumentException(unsupportedMessagePrefix(5, ALT_KEY_SEED) + msg + unsupportedMessageInfix(6, ALT_KEY_SEED) + msg.getClass().getCanonicalName());
      }
      try {
        // The no-argument method is called on the player to get the Spigot-side object, and the
        // component is then passed to the send method found on that object's class.
        Object spigot = spigotMethod.invoke(player, new Object[0]);
        spigotSendMethod.invoke(spigot, new Object[]{msg});
      } catch (ReflectiveOperationException e) {
        // Any reflective failure is rethrown unchecked with the player's name appended to the
        // decrypted message text.
        throw new RuntimeException(spigotSendError(4, ALT_KEY_SEED) + getName(), e);
      }
    }
  }

  @Override
  public int hashCode() {
    // Hashes only the player so it agrees with equals.
    return Objects.hash(player);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    } else if (o != null && this.getClass() == o.getClass()) {
      BukkitSender that = (BukkitSender) o;
      return player.equals(that.player);
    } else {
      return false;
    }
  }

  @Override
  public UUID getUniqueId() {
    return this.player.getUniqueId();
  }

  @Override
  public void performCommand(String command) {
    // Strip a leading slash before dispatching.
    if (command.length() >= 2 && command.charAt(0) == '/') {
      // The length check leaves a lone "/" unchanged; "/spawn" becomes "spawn", "spawn" passes as
      // is, and only one slash is removed, so "//wand" becomes "/wand".
      command = command.substring(1);
    }
    // Dispatching with the player as sender makes the server apply that player's permissions.
    this.server.dispatchCommand(this.player, command);
  }

  @Override
  public boolean hasPermission(String permission) {
    return this.player.hasPermission(permission);
  }

  @Override
  public PlayerProfile getProfile() {
    if (profileCache == null) {
      // PacketSender receives this wrapper, so the profile reads from the same player.
      profileCache = new PacketSender(this);
    }
    return profileCache;
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T> T getValue() {
    // Unchecked cast of the wrapped Player; a caller asking for an unrelated type gets a
    // ClassCastException where it assigns the result.
    return (T) player;
  }

  @Override
  public void setDisplayName(String name) {
    player.setDisplayName(name);
  }

  /**
   * Private so that instances come only from create.
   */
  private BukkitSender(Player player, Server server) {
    this.player = player;
    this.server = server;
  }

  @Override
  public int getProtocolVersion() {
    // Returns 0 in three cases: no field found at load, no NMS player available, or a failed read.
    if (protocolVersionField == null) {
      return 0;
    }

    Object nmsPlayer = PlayerReflectionBridge.getNmsPlayer(player);
    if (nmsPlayer == null) {
      return 0;
    }

    try {
      // The field value is unboxed from Integer, so a value of another type lands in the catch
      // below.
      return (Integer) protocolVersionField.get(nmsPlayer);
    } catch (Exception e){
      // The logged message puts this wrapper's default Object string between two decrypted pieces.
      PluginLogger.logError(protocolErrorPrefix(7, KEY_SEED) + this + protocolErrorSuffix(8, ALT_KEY_SEED), e);
      return 0;
    }
  }

  public static boolean isAdventureSupported() {
    return adventureSendMethod != null;
  }

  @Override
  public boolean isOnline() {
    // Looks the player up again by name and reports online only when the server's current player
    // with that name equals the wrapped object.
    Player another = server.getPlayerExact(player.getName());
    return another != null && another.equals(player);
  }

  @Override
  public CompletableFuture<Void> kick(String reason) {
    // Returns the future from PlayerKicker directly, after formatting the reason like other
    // outgoing text.
    return PlayerKicker.kick(player, StringFormatter.capitalizeMatches(reason, true));
  }

  @Override
  public void resetTitle() {
    ServiceRegistry.getInstance().resetTitle(player);
  }

  @Override
  public void sendPluginMessage(PluginWrapper<?> plugin, ChannelMode channelMode, Object channel, byte[] data) {

    // Only String channel names are accepted; the plugin wrapper's instance is then cast to a
    // Bukkit Plugin.
    if (!(channel instanceof String)) {
      throw new IllegalArgumentException(invalidChannelError(9, ALT_KEY_SEED));
    }

    player.sendPluginMessage((Plugin) plugin.getPluginInstance(), (String) channel, data);
  }

  @Override
  public String getNmsName() {
    nmsNamePreload(0, KEY_SEED);
    if (nameField == null) {
      // Each failure case returns its own decrypted fallback text rather than null.
      return nameFieldMissingValue(1, ALT_KEY_SEED);
    }

    Object nmsPlayer = PlayerReflectionBridge.getNmsPlayer(player);
    if (nmsPlayer == null) {
      return nmsPlayerMissingValue(2, KEY_SEED);
    }

    try {
      // The field value is cast to String; a failing read or cast returns the third fallback
      // below.
      return (String) nameField.get(nmsPlayer);
    } catch (Exception e) {
      return nameReadErrorValue(3, ALT_KEY_SEED);
    }
  }

  static {
    // Both arrays have 22 slots, matching the indices 0 to 21 passed to the text wrappers;
    // initStrings must fill them before the reflection lookups below ask for any name.
    decryptedStrings = new String[22];
    encryptedStrings = new String[22];
    initStrings();

    Field protocolField;
    if (PlayerReflectionBridge.dataClass != null) {
      Class<?> dataClass = PlayerReflectionBridge.dataClass;
      // The field is searched on PlayerReflectionBridge.dataClass with a one-element array of
      // candidate names.
      protocolField = ReflectionUtil.findField(dataClass, new String[]{protocolFieldName(13, KEY_SEED)});
    } else {
      protocolField = null;
    }

    protocolVersionField = protocolField;

    Field foundNameField;
    if (PlayerReflectionBridge.dataClass != null) {
      Class<?> dataClass = PlayerReflectionBridge.dataClass;
      // Same search as above on the same class, for the name field that getNmsName reads.
      foundNameField = ReflectionUtil.findField(dataClass, new String[]{nameFieldName(14, KEY_SEED)});
    } else {
      foundNameField = null;
    }

    nameField = foundNameField;
    // Class lookups pass an empty array of alternative names, so only the single decrypted name is
    // tried.
    spigotClass = ReflectionProbe.findFirstClass(spigotClassName(15, KEY_SEED), new String[0]);
    if (spigotClass != null) {
      // The method is looked up on Player with no parameter types.
      spigotMethod = ReflectionUtil.findMethod(Player.class, spigotMethodName(16, ALT_KEY_SEED), new Class<?>[0]);
      Class<?> baseComponentClass = ReflectionProbe.findFirstClass(baseComponentClassName(17, KEY_SEED), new String[0]);
      if (baseComponentClass != null) {
        // The send method is searched only when the BaseComponent class resolves, and its
        // parameter type is that class.
        spigotSendMethod = ReflectionUtil.findMethod(spigotClass, spigotSendMethodName(18, KEY_SEED), new Class<?>[]{baseComponentClass});
      }
    }

    adventureComponentClass = ReflectionProbe.findFirstClass(adventureComponentClassName(19, ALT_KEY_SEED), new String[0]);
    Class<?> audienceClass = ReflectionProbe.findFirstClass(audienceClassName(20, ALT_KEY_SEED), new String[0]);
    // The assignability check makes sure a Player can be the receiver when the reflected Adventure
    // method is invoked.
    if (adventureComponentClass != null && audienceClass != null && audienceClass.isAssignableFrom(Player.class)) {
      adventureSendMethod = ReflectionUtil.findMethod(audienceClass, adventureSendMethodName(21, ALT_KEY_SEED), new Class<?>[]{adventureComponentClass});
    }

    senders = new ConcurrentHashMap<>();
  }

  // Fills the encrypted string table; only the first batch is taken.
  private static void initStrings() {
    try {
      stringSeed = 433021865522988695L;
      long keyMaterial = stringSeed ^ 0x3d17b6f9a810cef0L;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (52 + 16), 69, (byte) (60 + 23),
          (byte) (26 + 21), (byte) (14 + 53), (byte) (20 + 46), (byte) (36 + 31), (byte) (39 + 8),
          (byte) (29 + 51), (byte) (36 + 39), (byte) (9 + 58), (byte) (18 + 65), (byte) (13 + 40),
          (byte) (42 + 38), (byte) (65 + 32), 100, (byte) (39 + 61), (byte) (68 + 37), (byte) (27 + 83),
          (byte) (10 + 93)}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (6 + 77)},
          StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (keyMaterial >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (keyMaterial << i * 8 >>> 56);
      }
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      int batches = 1;
      for (int batch = 0; batch < batches; batch++) {
        switch (batch) {
          case 0:
            // Each slot is filled by a static helper from a literal plus two small numbers; the
            // result is text that a() later Base64-decodes.
            encryptedStrings[0] = TextCipher.unpack("\u0574\u0537\u0543\u0534\u0578\u0538\u0576\u0556\u0530\u0547\u056a\u0545",
                (byte) 65, 70);
            encryptedStrings[1] = TextScrambler.unwrap("\u0574\u0537\u0543\u0534\u0578\u0538\u0576\u0556\u0530\u0547\u056a\u0545",
                (byte) 65, 69);
            encryptedStrings[2] = TextUnmasker.decode("\u04ef\u04b2\u04be\u04af\u04f3\u04b3\u04f1\u04d1\u04ab\u04c2\u04e5\u04c0",
                (byte) 65, 68);
            encryptedStrings[3] = CharRotator.restore("\u0178\u013b\u0147\u0138\u017c\u013c\u017a\u015a\u0134\u014b\u016e\u0149",
                (byte) 65, 66);
            encryptedStrings[4] = GlyphDecoder.unwrap("\u0572\u0544\u0541\u0538\u0563\u055c\u0570\u056d\u055c\u053a\u0569\u055f\u054a\u0554\u0570\u0553\u0574\u0555\u0568\u0563\u0545\u0543\u057a\u055f\u057e\u056b\u054f\u0562\u0563\u057d\u056c\u058e\u054c\u054d\u056b\u054b\u0553\u0592\u056c\u0595\u055a\u0559\u0570\u0565",
                (byte) 65, 69);
            encryptedStrings[5] = SymbolDecoder.reveal("\u013a\u0168\u016d\u0179\u0175\u0154\u0160\u017a\u013f\u0163\u0142\u0177\u0154\u015a\u0188\u0187\u0146\u018c\u0186\u016a\u0148\u015d\u017e\u0190\u018f\u0171\u0153\u0171\u0195\u016a\u0154\u014f\u0167\u0186\u017d\u0198\u0175\u017a\u015b\u0193\u019d\u019c\u0196\u0169",
                (byte) 65, 65);
            encryptedStrings[6] = LiteralDecoder.unpack("\u055f\u055f\u0556\u0571\u0553\u0575\u0533\u0556\u0537\u0537\u0548\u0545",
                (byte) 65, 70);
            encryptedStrings[7] = LetterShifter.unpack("\u0553\u056d\u0556\u055a\u0564\u056b\u0551\u055d\u0577\u0547\u0572\u053f\u0540\u0550\u0550\u053f\u054e\u0565\u0564\u0580\u055b\u0573\u058d\u0582\u0544\u054f\u0585\u056b\u058c\u056d\u0595\u0583",
                (byte) 65, 70);
            encryptedStrings[8] = RuneDecoder.unpack("\u0556\u0531\u0572\u0574\u0569\u055b\u056b\u055e\u053b\u0569\u055c\u0545",
                (byte) 65, 70);
            encryptedStrings[9] = LiteralDecoder.decode("\u04e8\u04c6\u04bd\u04eb\u04bd\u04c7\u04e4\u04f0\u04d9\u04e4\u04c7\u04e9\u04bc\u04f7\u04dc\u04f3\u04dc\u04f5\u04dd\u04bd\u04de\u04fc\u04d3\u04f8\u0506\u04eb\u04d8\u04c2\u0503\u0508\u04e5\u050c\u0504\u04f0\u050d\u0501\u04f2\u04ce\u0511\u04eb\u04d2\u0503\u04eb\u04e0",
                (byte) 65, 68);
            encryptedStrings[10] = TextCipher.unwrap("\u0536\u0564\u0569\u0575\u0571\u0550\u055c\u0576\u053b\u055f\u053c\u053b\u057a\u056e\u055b\u056f\u055f\u0582\u057d\u057d\u0553\u0557\u0544\u0580\u0546\u055b\u0560\u054f\u0567\u0562\u058f\u058d\u0573\u0552\u0574\u0586\u0597\u056e\u0589\u0553\u0555\u059e\u0592\u0565",
                (byte) 65, 69);
            encryptedStrings[11] = TokenDecoder.decode("\u04da\u04da\u04d1\u04ec\u04ce\u04f0\u04ae\u04d1\u04b2\u04b2\u04c3\u04c0",
                (byte) 65, 68);
            encryptedStrings[12] = StringUnpacker.decode("\u04dc\u04c1\u04af\u04dc\u04c9\u04b6\u04b7\u04f4\u04da\u04c6\u04c7\u04c0",
                (byte) 65, 68);
            encryptedStrings[13] = CharUnscrambler.restore("\u0169\u0175\u014b\u016e\u0151\u017c\u0172\u0172\u0159\u017b\u017a\u0149",
                (byte) 65, 66);
            encryptedStrings[14] = ByteTextDecoder.restore("\u016f\u0135\u0169\u0138\u0179\u013e\u0181\u0150\u015f\u015b\u0176\u0149",
                (byte) 65, 66);
            encryptedStrings[15] = WordDecoder.restore("\u0166\u0176\u014b\u0136\u0179\u0147\u013a\u0177\u017c\u0158\u015b\u0159\u0153\u0167\u0148\u0177\u0157\u0179\u0157\u017c\u0183\u0178\u0189\u016d\u0187\u0160\u016b\u0155\u0174\u0165\u014f\u0197\u0166\u0171\u017a\u0173\u0192\u019f\u017d\u01a1\u0182\u017a\u015b\u0169",
                (byte) 65, 66);
            encryptedStrings[16] = CodepointDecoder.decode("\u04dd\u04e8\u04c7\u04bd\u04be\u04ae\u04a9\u04aa\u04c6\u04f2\u04e9\u04c0",
                (byte) 65, 68);
            encryptedStrings[17] = GlyphDecoder.decode("\u04d9\u04c5\u04b3\u04ed\u04ab\u04b0\u04cc\u04af\u04d2\u04e5\u04f9\u04ea\u04fc\u04b5\u04eb\u04da\u04ff\u04d6\u04dd\u04c2\u04f4\u0505\u04e4\u04db\u0507\u04e5\u050b\u04e0\u04e6\u04d8\u04e0\u04d9\u04df\u04fc\u04e4\u04e8\u0512\u04e7\u04ea\u04e1\u04f8\u04d8\u0507\u050a\u04f1\u051c\u04ea\u04da\u04fa\u04ea\u04e3\u04fa\u051f\u04fe\u04eb\u04ec",
                (byte) 65, 68);
            encryptedStrings[18] = PhraseDecoder.unpack("\u0545\u0535\u054b\u0554\u0567\u0559\u0535\u053a\u0577\u0560\u056c\u053e\u057a\u0570\u053a\u053c\u0581\u0558\u0581\u055d\u0549\u0563\u0550\u0551",
                (byte) 65, 70);
            encryptedStrings[19] = TextCipher.unmask("\u04c1\u04e7\u04ee\u04e9\u04ec\u04d2\u04e0\u04f2\u04e4\u04fa\u04f5\u04c9\u04f9\u04fe\u04ff\u04b7\u04de\u04ce\u0504\u04b6\u04fa\u04ef\u04c0\u04e2\u050a\u04d2\u04ec\u0509\u04c3\u04c9\u0501\u04e9\u04f9\u0503\u0503\u04e3\u04e8\u0516\u04d6\u0502\u0508\u04da\u04e6\u04eb\u04d4\u04ed\u0512\u051a\u0515\u04f2\u0514\u04ef\u0520\u04fe\u04eb\u04ec",
                (byte) 65, 67);
            encryptedStrings[20] = SequenceDecoder.reveal("\u014a\u0170\u0177\u0172\u0175\u015b\u0169\u017b\u016d\u0183\u017e\u0152\u0182\u0187\u0188\u0140\u0167\u0157\u018d\u013f\u0183\u017c\u016b\u0189\u0161\u018e\u0161\u015e\u015e\u0157\u0151\u018a\u0188\u0177\u0164\u0191\u0158\u0171\u01a0\u015f\u019c\u017f\u01a5\u018e\u017a\u01a2\u0164\u0180\u017c\u01a3\u01a6\u0178\u01af\u019d\u0174\u0175",
                (byte) 65, 65);
            encryptedStrings[21] = TextScrambler.restore("\u0149\u0139\u014f\u0158\u016b\u015d\u0139\u013e\u017b\u0164\u0170\u0142\u017e\u0174\u013e\u0140\u0185\u015c\u0185\u0161\u014d\u0167\u0154\u0155",
                (byte) 65, 66);
            break;
          case 1:
            encryptedStrings[0] = CharMapDecoder.unpack("\u054b\u0568\u0548\u0564\u0576\u0536\u0575\u0538\u054d\u0579\u057b\u054c\u053c\u057f\u0576\u0582\u0587\u0556\u0542\u0585\u056a\u0563\u0550\u0551",
                (byte) 65, 70);
            encryptedStrings[1] = MessageDecoder.unmask("\u04e9\u04eb\u04af\u04dd\u04d4\u04e9\u04c4\u04f7\u04da\u04c9\u04ed\u04c0",
                (byte) 65, 67);
            encryptedStrings[2] = GlyphDecoder.unpack("\u0577\u0543\u0573\u0553\u056e\u0577\u056a\u0537\u0575\u057c\u0576\u0545",
                (byte) 65, 70);
            encryptedStrings[3] = CodepointDecoder.reveal("\u0136\u014b\u016c\u0136\u0175\u013a\u0140\u0137\u017a\u015c\u0156\u0140\u015c\u0141\u0146\u0143\u0174\u0156\u0145\u015b\u015f\u018d\u0154\u0155",
                (byte) 65, 65);
            encryptedStrings[4] = TextCipher.decode("\u04ed\u04bf\u04bc\u04b3\u04de\u04d7\u04eb\u04e8\u04d7\u04b5\u04e4\u04da\u04c5\u04cf\u04eb\u04ce\u04ef\u04d0\u04e3\u04de\u04c0\u04be\u04f5\u04da\u04f9\u04e6\u04ca\u04dd\u04de\u04f8\u04e7\u0509\u0505\u0503\u0510\u04e8\u04e3\u04c8\u04cf\u04f0\u0509\u050b\u04e3\u04e0",
                (byte) 65, 68);
            encryptedStrings[5] = TokenDecoder.decode("\u04b1\u04df\u04e4\u04f0\u04ec\u04cb\u04d7\u04f1\u04b6\u04da\u04b9\u04ee\u04cb\u04d1\u04ff\u04fe\u04bd\u0503\u04fd\u04e1\u04bf\u04d4\u04f5\u0507\u0506\u04e8\u04ca\u04e8\u050c\u04e1\u04cb\u04c6\u050c\u04c9\u04ca\u04cc\u0509\u04ef\u04f3\u04ce\u04ee\u0514\u0515\u04e0",
                (byte) 65, 68);
            encryptedStrings[6] = ObscuredText.restore("\u0164\u0168\u017b\u0157\u016f\u013d\u0178\u0178\u017d\u0170\u013f\u0149",
                (byte) 65, 66);
            encryptedStrings[7] = ByteTextDecoder.restore("\u0157\u0171\u015a\u015e\u0168\u016f\u0155\u0161\u017b\u014b\u0176\u0143\u0144\u0154\u0154\u0143\u0152\u0169\u0168\u0184\u015f\u0167\u0179\u014f\u017e\u018d\u018e\u0183\u0151\u0174\u0189\u0184",
                (byte) 65, 66);
            encryptedStrings[8] = StringUnpacker.unpack("\u052d\u054f\u0548\u0557\u054d\u057b\u0549\u0536\u055f\u054a\u055c\u0545",
                (byte) 65, 70);
            encryptedStrings[9] = TextScrambler.reveal("\u0171\u014f\u0146\u0174\u0146\u0150\u016d\u0179\u0162\u016d\u0150\u0172\u0145\u0180\u0165\u017c\u0165\u017e\u0166\u0146\u0167\u0185\u015c\u0181\u018f\u0174\u0161\u014b\u018c\u0191\u016e\u0195\u0165\u0169\u015b\u0194\u018a\u015b\u0179\u0193\u017a\u01a3\u0178\u0169",
                (byte) 65, 65);
            encryptedStrings[10] = StringUnpacker.decode("\u04b1\u04df\u04e4\u04f0\u04ec\u04cb\u04d7\u04f1\u04b6\u04da\u04b7\u04b6\u04f5\u04e9\u04d6\u04ea\u04da\u04fd\u04f8\u04f8\u04ce\u04d2\u04bf\u04fb\u04c1\u04d6\u04db\u04ca\u04e2\u04dd\u050a\u0508\u04e2\u04cc\u0504\u04e9\u04d1\u04e4\u0502\u0501\u0501\u0518\u04f3\u04e0",
                (byte) 65, 68);
            encryptedStrings[11] = ObscuredText.reveal("\u017a\u0131\u0179\u017d\u0169\u016c\u015d\u016e\u015f\u017e\u0158\u0149",
                (byte) 65, 65);
            encryptedStrings[12] = StringRestorer.unwrap("\u054f\u0573\u0544\u0551\u0552\u0536\u0545\u0554\u053a\u057e\u0558\u0545",
                (byte) 65, 69);
            encryptedStrings[13] = TextScrambler.unpack("\u0549\u0531\u0574\u0539\u0550\u0550\u053b\u057a\u0548\u0569\u0576\u0545",
                (byte) 65, 70);
            encryptedStrings[14] = TextRestorer.decode("\u04da\u04e9\u04dc\u04ee\u04e0\u04a8\u04d1\u04d0\u04cc\u04d5\u04f3\u04f0\u04e6\u04d2\u04f5\u04fa\u04de\u04d9\u04f1\u04da\u04f8\u04ce\u04cb\u04cc",
                (byte) 65, 68);
            encryptedStrings[15] = StringDemangler.restore("\u0166\u0176\u014b\u0136\u0179\u0147\u013a\u0177\u017c\u0158\u015b\u0159\u0153\u0167\u0148\u0177\u0157\u0179\u0157\u017c\u0183\u0178\u0189\u016d\u0187\u0160\u016b\u0155\u0174\u0165\u014f\u0197\u018c\u0176\u0166\u019e\u017e\u0192\u019b\u0177\u019d\u016b\u01a3\u017b\u015d\u015e\u017b\u0185\u0180\u017a\u015e\u01a7\u0169\u0187\u0174\u0175",
                (byte) 65, 66);
            encryptedStrings[16] = WordDecoder.reveal("\u0159\u0166\u0134\u0178\u016d\u016d\u0159\u0149\u0162\u017e\u0184\u0165\u015b\u013f\u0177\u0183\u0149\u0143\u014a\u014d\u014a\u017d\u0154\u0155",
                (byte) 65, 65);
            encryptedStrings[17] = TextCipher.reveal("\u0162\u014e\u013c\u0176\u0134\u0139\u0155\u0138\u015b\u016e\u0182\u0173\u0185\u013e\u0174\u0163\u0188\u015f\u0166\u014b\u017d\u018e\u016d\u0164\u0190\u016e\u0194\u0169\u016f\u0161\u0169\u0162\u0168\u0185\u016d\u0171\u019b\u0170\u0173\u016a\u0181\u0161\u018e\u018f\u019b\u0190\u0193\u01a9\u0181\u0168\u01a1\u0199\u01af\u01a5\u016f\u0190\u0186\u01a8\u01aa\u01b3\u01b3\u01a3\u0182\u0170",
                (byte) 65, 65);
            encryptedStrings[18] = PhraseDecoder.unmask("\u04c0\u04b0\u04c6\u04cf\u04e2\u04d4\u04b0\u04b5\u04f2\u04db\u04e5\u04d9\u04d6\u04c9\u04b9\u04ca\u04ce\u04dd\u04d5\u04d8\u04f3\u04ce\u04cb\u04cc",
                (byte) 65, 67);
            encryptedStrings[19] = TextDemangler.reveal("\u014a\u0170\u0177\u0172\u0175\u015b\u0169\u017b\u016d\u0183\u017e\u0152\u0182\u0187\u0188\u0140\u0167\u0157\u018d\u013f\u0183\u0178\u0149\u016b\u0193\u015b\u0175\u0192\u014c\u0152\u018a\u0172\u0182\u018c\u018c\u016c\u0171\u019f\u015f\u018b\u0191\u0163\u016f\u016f\u019a\u0178\u0198\u0199\u0163\u0161\u019b\u019b\u017f\u0187\u0174\u0175",
                (byte) 65, 65);
            encryptedStrings[20] = StringRecovery.unmask("\u04c1\u04e7\u04ee\u04e9\u04ec\u04d2\u04e0\u04f2\u04e4\u04fa\u04f5\u04c9\u04f9\u04fe\u04ff\u04b7\u04de\u04ce\u0504\u04b6\u04fa\u04f3\u04e2\u0500\u04d8\u0505\u04d8\u04d5\u04d5\u04ce\u04c8\u0501\u04ff\u04ee\u04db\u0508\u04cf\u04e8\u0517\u04d6\u0513\u04f6\u051b\u051b\u04ef\u04f8\u0513\u04dd\u04f6\u050a\u0517\u04db\u04fb\u04ee\u04eb\u04ec",
                (byte) 65, 67);
            encryptedStrings[21] = LiteralDecoder.unpack("\u0545\u0535\u054b\u0554\u0567\u0559\u0535\u053a\u0577\u0560\u056c\u0533\u055e\u0563\u0562\u0561\u0586\u0588\u0548\u057d\u0540\u0579\u0550\u0551",
                (byte) 65, 70);
            break;
          case 2:
            encryptedStrings[0] = WordDecoder.reveal("\u0157\u013b\u0149\u0145\u013d\u0147\u017f\u017b\u0153\u0182\u017b\u017c\u0175\u0174\u0172\u0145\u0183\u0142\u0182\u0157\u0184\u018d\u0154\u0155",
                (byte) 65, 65);
            break;
          case 4:
            encryptedStrings[0] = TextUnmasker.decode("\u04c2\u04c4\u04dd\u04c3\u04d5\u04c4\u04f0\u04c3\u04f2\u04e9\u04db\u04bc\u04fc\u04eb\u04ed\u04f0\u04d2\u04bf\u0500\u04ec\u04bc\u04de\u04cb\u04cc",
                (byte) 65, 68);
            break;
          default:
            break;
        }
      }
    } catch (Throwable thrown) {
      // Rethrows any failure unchanged, checked ones included; since this runs from the static
      // block, the JVM reports a non-Error failure as an ExceptionInInitializerError.
      throw sneakyThrow(thrown);
    }
  }

  // Decrypts and caches the string at the given index; bound by name from the call-site bootstrap.
  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
      InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // The seed is XORed with two constants to form the 64-bit value that becomes the DES key.
    long keyMaterial = key ^ 0x5fL ^ 0x3d17b6f9a810cef0L;
    // Decryption runs only on the first request for an index; later requests return the cached
    // plaintext.
    if (decryptedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{(byte) (59 + 9), (byte) (18 + 51), (byte) (41 + 42),
            (byte) (28 + 19), (byte) (47 + 20), (byte) (26 + 40), (byte) (45 + 22), (byte) (19 + 28),
            (byte) (76 + 4), (byte) (14 + 61), (byte) (14 + 53), (byte) (59 + 24), (byte) (29 + 24),
            (byte) (45 + 35), (byte) (91 + 6), 100, (byte) (50 + 50), 105, (byte) (60 + 50),
            (byte) (70 + 33)}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (28 + 55)},
            StandardCharsets.UTF_8));
      } catch (Exception e) {
        // A failure to obtain the cipher or key factory is rethrown unchecked with a decoded
        // message.
        throw new RuntimeException(MessageDecoder.unmask("\u0508\u0515\u0514\u04d7\u0517\u0513\u050e\u0517\u0522\u0511\u04de\u0511\u051f\u0526\u051c\u0516\u0524\u052a\u04e6\u0874\u0854\u084e\u0873\u0857\u0881\u087b\u0870\u0875\u0872\u0855",
            (byte) 80, 67));
      }
      byte[] keyBytes = new byte[8];
      // The key bytes are the value's bytes in big-endian order: shifting left by i*8 and then
      // unsigned right by 56 isolates byte i, so for i = 1 the result holds bits 55 to 48.
      keyBytes[0] = (byte) (keyMaterial >>> 56);
      for (int i = 1; i < 8; i++) {
        keyBytes[i] = (byte) (keyMaterial << i * 8 >>> 56);
      }
      // Mode 2 is Cipher.DECRYPT_MODE, with an all-zero 8-byte IV.
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // Base64 text is decoded, decrypted and read as UTF-8; a key that does not match the data
      // typically fails here with BadPaddingException, which propagates to the caller.
      decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
    }
    return decryptedStrings[index];
  }

  /**
   * The unchecked cast to T lets a checked exception leave without being declared; the
   * RuntimeException return type only lets callers write throw.
   */
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Text wrapper pattern: on first use, link a call site through the bootstrap and store it in
   * slot 0, or store the LinkageError so every later call rethrows it. The returned text depends
   * only on the index and seed passed, since every site targets a(); here the static block passes
   * 13 with KEY_SEED.
   */
  private static String protocolFieldName(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
    if (linked == null) {
      try {
        // The label argument differs between sites, but c uses it only in its error message.
        linked = CallSiteLinkage.store(0, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.store(0, null, error);
      }
    }
    try {
      // invokeExact needs the exact (int, long)String type, which the String cast and argument
      // types give and which link already checked against decryptType.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      // Exceptions from a(), such as BadPaddingException, pass through unwrapped.
      throw CallSiteLinkage.rethrowCause(thrown);
    }
  }

  /**
   * Slot 2, since slot 1 holds the bootstrap handle; called with index 14 and KEY_SEED.
   */
  private static String nameFieldName(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.store(2, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.store(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.rethrowCause(thrown);
    }
  }

  /**
   * Slot 3; called with index 15 and KEY_SEED.
   */
  private static String spigotClassName(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.store(3, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.store(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.rethrowCause(thrown);
    }
  }

  /**
   * Slot 4; called with index 16 and ALT_KEY_SEED.
   */
  private static String spigotMethodName(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.store(4, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.store(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.rethrowCause(thrown);
    }
  }

  /**
   * Slot 5; called with index 17 and KEY_SEED.
   */
  private static String baseComponentClassName(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.store(5, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.store(5, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.rethrowCause(thrown);
    }
  }

  /**
   * Slot 6; called with index 18 and KEY_SEED.
   */
  private static String spigotSendMethodName(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.store(6, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.store(6, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.rethrowCause(thrown);
    }
  }

  /**
   * Slot 7; called with index 19 and ALT_KEY_SEED.
   */
  private static String adventureComponentClassName(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.store(7, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.store(7, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.rethrowCause(thrown);
    }
  }

  /**
   * Slot 8; called with index 20 and ALT_KEY_SEED.
   */
  private static String audienceClassName(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.store(8, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.store(8, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.rethrowCause(thrown);
    }
  }

  /**
   * Slot 9; called with index 21 and ALT_KEY_SEED.
   */
  private static String adventureSendMethodName(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.store(9, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.store(9, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.rethrowCause(thrown);
    }
  }

  /**
   * Slot 10; of passes index 10 with KEY_SEED for the first piece of its exception message.
   */
  private static String invalidTargetPrefix(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.store(10, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.store(10, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.rethrowCause(thrown);
    }
  }

  /**
   * Slot 11; of passes index 11 with KEY_SEED.
   */
  private static String invalidTargetInfix(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.store(11, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.store(11, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.rethrowCause(thrown);
    }
  }

  /**
   * Slot 12; of passes index 12 with KEY_SEED, used only when the value is null.
   */
  private static String nullTargetType(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.store(12, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.store(12, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.rethrowCause(thrown);
    }
  }

  /**
   * Slot 13; sendRaw passes index 5 with ALT_KEY_SEED, so slot and index numbers need not match.
   */
  private static String unsupportedMessagePrefix(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.store(13, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.store(13, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.rethrowCause(thrown);
    }
  }

  /**
   * Slot 14; sendRaw passes index 6 with ALT_KEY_SEED.
   */
  private static String unsupportedMessageInfix(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.store(14, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.store(14, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.rethrowCause(thrown);
    }
  }

  /**
   * Slot 15; sendRaw passes index 4 with ALT_KEY_SEED when the reflective Spigot send fails.
   */
  private static String spigotSendError(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.store(15, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.store(15, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.rethrowCause(thrown);
    }
  }

  /**
   * Slot 16; getProtocolVersion passes index 7 with KEY_SEED.
   */
  private static String protocolErrorPrefix(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.store(16, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.store(16, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.rethrowCause(thrown);
    }
  }

  /**
   * Slot 17; getProtocolVersion passes index 8 with ALT_KEY_SEED.
   */
  private static String protocolErrorSuffix(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.store(17, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.store(17, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.rethrowCause(thrown);
    }
  }

  /**
   * Slot 18; sendPluginMessage passes index 9 with ALT_KEY_SEED.
   */
  private static String invalidChannelError(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.store(18, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.store(18, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.rethrowCause(thrown);
    }
  }

  /**
   * Slot 19; getNmsName passes index 0 with KEY_SEED.
   */
  private static String nmsNamePreload(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.store(19, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.store(19, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.rethrowCause(thrown);
    }
  }

  /**
   * Slot 20; getNmsName passes index 1 with ALT_KEY_SEED when the name field is missing.
   */
  private static String nameFieldMissingValue(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.store(20, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.store(20, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.rethrowCause(thrown);
    }
  }

  /**
   * Slot 21; getNmsName passes index 2 with KEY_SEED when no NMS player is found.
   */
  private static String nmsPlayerMissingValue(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.store(21, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.store(21, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.rethrowCause(thrown);
    }
  }

  /**
   * Slot 22, the last of the 23; getNmsName passes index 3 with ALT_KEY_SEED when reading the
   * field fails.
   */
  private static String nameReadErrorValue(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.store(22, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decryptType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.store(22, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.rethrowCause(thrown);
    }
  }

  // Holds each lazily linked call site, or the error raised while linking it, by slot.
  private static final class CallSiteLinkage {
    /**
     * Slot 1 holds the bootstrap MethodHandle; slot 0 and slots 2 to 22 hold the 22 text call
     * sites.
     */
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(23);

    /**
     * A CallSite for text slots or a MethodHandle for slot 1; null whenever error is set.
     */
    private final Object value;
    private final LinkageError error;

    private CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinkage store(int slot, Object value, LinkageError error) {
      // Publish the linked target or the bootstrap failure. Every future call
      // observes the same outcome rather than retrying bootstrap links.
      cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
      // If another thread stored first, the compare-and-set fails and that thread's entry is
      // returned, so every caller sees one outcome per slot.
      return cells.get(slot);
    }

    Object get() {
      if (error != null) {
        // The same stored error instance is thrown on every call.
        throw error;
      }
      return value;
    }

    static Object link(MethodHandle bootstrap, Object... args) {
      try {
        // The arguments are the lookup, label and requested type, matching the bootstrap's
        // (Lookup, String, MethodType) parameters.
        Object callSite = bootstrap.invokeWithArguments(args);
        if (!(callSite instanceof CallSite)) {
          throw new ClassCastException();
        }
        // args[2] is the requested MethodType; a target of any other type is refused before
        // invokeExact could fail on it.
        if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return callSite;
      } catch (Error e) {
        // Errors pass through as they are; every other throwable, including the checks above,
        // becomes a BootstrapMethodError, so the wrappers' LinkageError catch records every
        // linking failure.
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (!(bootstrap.type().parameterCount() >= 2
            && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class)) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    static LinkageError toLinkageError(ReflectiveOperationException e) {
      // A LinkageError cause is returned as is. Otherwise the exception type picks the error: for
      // example, a NoSuchMethodException with no cause becomes a NoSuchMethodError whose cause is
      // that exception, and unlisted types become IncompatibleClassChangeError.
      if (e.getCause() instanceof LinkageError) {
        return (LinkageError) e.getCause();
      }

      LinkageError error = new IncompatibleClassChangeError(e.getMessage());
      if (e instanceof IllegalAccessException) {
        error = new IllegalAccessError(e.getMessage());
      }
      if (e instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(e.getMessage());
      }
      if (e instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(e.getMessage());
      }
      error.initCause(e.getCause() == null ? e : e.getCause());
      return error;
    }

    static <T extends Throwable> RuntimeException rethrowCause(Throwable t) throws T {
      throw (T) t;
    }
  }

  private static MethodType bootstrapType() {
    // Matches the parameters of c, the bootstrap located in bootstrapHandle.
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  private static MethodType decryptType() {
    // Matches a(int, long), the signature every text call site must have.
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  private static MethodHandle bootstrapHandle() {
    // Locates the bootstrap once and keeps it in slot 1; a lookup failure is converted to a
    // LinkageError and stored, so later calls rethrow it instead of searching again.
    CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.store(1, MethodHandles.lookup().findStatic(BukkitSender.class, "c", bootstrapType()), null);
      } catch (ReflectiveOperationException e) {
        linked = CallSiteLinkage.store(1, null, CallSiteLinkage.toLinkageError(e));
      } catch (LinkageError e) {
        linked = CallSiteLinkage.store(1, null, e);
      }
    }
    return (MethodHandle) linked.get();
  }

  // Bootstrap for the string call sites: binds each one to this class's static method named a.
  private static Object c(MethodHandles.Lookup caller, String label, MethodType methodType) {
    try {
      // The found method's type comes from a decoded descriptor string, and asType adapts it to
      // the requested type; a MutableCallSite is returned as link expects.
      return new MutableCallSite(caller.findStatic(BukkitSender.class,
          new String(new byte[]{97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(SymbolDecoder.decode("\u0488\u04aa\u04ac\u048c\u04b0\u04cf\u04c7\u04dd\u04c9\u0498\u04d6\u04cc\u04da\u04d4\u049d\u04c2\u04e4\u04e3\u04db\u04e1\u04db\u04b0",
              (byte) 57, 68), BukkitSender.class.getClassLoader())).asType(methodType));
    } catch (Exception e) {
      // The failure message joins decoded text with the label and the requested type to show which
      // site failed.
      throw new RuntimeException(CodepointDecoder.restore("\u0154\u0161\u0160\u0123\u0163\u015f\u015a\u0163\u016e\u015d\u012a\u015d\u016b\u0172\u0168\u0162\u0170\u0176\u0132\u04c0\u04a0\u049a\u04bf\u04a3\u04cd\u04c7\u04bc\u04c1\u04be\u04a1\u0149",
          (byte) 57, 66) + label
          + CharMapDecoder.unmask("\u049a", (byte) 57, 67)
          + methodType.toString(), e);
    }
  }
}
