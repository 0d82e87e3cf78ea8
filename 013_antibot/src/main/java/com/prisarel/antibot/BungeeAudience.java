/*
 * Adapts one BungeeCord ProxiedPlayer to the SessionKey interface. Chat, title, action-bar and
 * kick text first passes through StringFormatter.capitalizeMatches with a per-kind flag and is
 * then turned into legacy-text components. Plugin messages go either to the player or to the
 * server the player is on. Instances come from the static get methods, by player name or by player
 * object, with playerCache consulted first. Error texts are held in encrypted form: the static
 * initializer fills encryptedStrings through loadStrings, and each ...ErrorText helper links once,
 * through a Linkage cell and the bootstrap c, to method a, which decrypts an entry and caches it
 * in decryptedStrings.
 */
package com.prisarel.antibot;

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
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;

/**
 * Holds the wrapped player and the proxy it belongs to; every instance method delegates to one of
 * the two, and equality is defined by the player alone.
 */
public class BungeeAudience implements SessionKey {
   /**
    * Keyed by the wrapped player and built in the static initializer; get(ProxyServer,
    * ProxiedPlayer) reads it, and a ConcurrentHashMap allows lookups from several threads.
    */
   static final Map<ProxiedPlayer, BungeeAudience> playerCache;
   /**
    * Decrypted text per index, filled lazily by a; a slot stays null until its first use.
    */
   private static String[] decryptedStrings;
   private static long messageTypeErrorMask;
   private static long messageErrorKey;
   /**
    * Base64 text per index, filled by loadStrings and read by a at the same index as
    * decryptedStrings.
    */
   private static String[] encryptedStrings;
   private static int nullTypeIndex;
   private static int lookupTypeErrorIndex;
   private static long messageTypeErrorKey;
   private static long lookupErrorKey;
   private static int lookupErrorIndex;
   private static int subtitleFlag;
   private static long targetErrorKey;
   private static long messageErrorMask;
   private static int decryptedCount;
   /**
    * The int constants in this class are built as rotations, x >>> n | x << -n (Java keeps only
    * the low five bits of an int shift count), or with Integer.reverse, and the longs with
    * Long.reverse; the flags are only tested against zero to pick the boolean passed to
    * capitalizeMatches.
    */
   private static int messageFlag = Integer.MIN_VALUE >>> 63 | Integer.MIN_VALUE << -63;
   private static int messageTypeErrorIndex;
   private static int targetErrorIndex;
   private static long lookupTypeErrorKey;
   private static int messageErrorIndex = Integer.reverse(0);
   private static int kickFlag;
   private static int encryptedCount;
   private static int commandPrefixIndex;
   private static int commandPrefixLength;
   private static int differentResult;
   private static long channelErrorKey;
   private static int minCommandLength;
   private static int titleFlag;
   private static int sameResult;
   private static long nullTypeKey;
   private static int channelErrorIndex;
   private static long stringSeed;
   private static int hashFieldCount;
   private static int actionBarFlag;
   private static int playerHashIndex;
   final ProxiedPlayer player;
   private static long channelErrorMask;
   private static int commandPrefix;
   private static int targetErrorMask;
   /**
    * Created on the first getProfile call and reused after that.
    */
   private PlayerProfile titleSender;
   private final ProxyServer proxy;

   static {
      messageErrorKey = Long.reverse(-4109786261803772765L);
      messageErrorMask = Long.reverse(-7926335344172072960L);
      messageTypeErrorIndex = 4194304 >>> 118 | 4194304 << ~118 + 1;
      messageTypeErrorKey = Long.reverse(-4109786261803772765L);
      messageTypeErrorMask = Long.reverse(-7926335344172072960L);
      actionBarFlag = (131072 >>> 81 | 131072 << -81) & ~0;
      // Worked example: 32768 is 2^15, so 32768 >>> 15 is 1, and << -15 shifts by 17, which pushes
      // the bit out of the int and gives 0; kickFlag is therefore 1 and kick passes true.
      kickFlag = 32768 >>> 15 | 32768 << -15;
      channelErrorIndex = Integer.reverse(1073741824);
      channelErrorKey = Long.reverse(-4109786261803772765L);
      channelErrorMask = Long.reverse(-7926335344172072960L);
      targetErrorIndex = 48 >>> 164 | 48 << -164;
      targetErrorMask = -1 >>> 40 | -1 << ~40 + 1;
      targetErrorKey = Long.reverse(6122392091581994147L);
      minCommandLength = (4096 >>> 235 | 4096 << ~235 + 1) & ~0;
      commandPrefixIndex = (0 >>> 96 | 0 << ~96 + 1) & ~0;
      commandPrefix = Integer.reverse(-201326592);
      commandPrefixLength = (8 >>> 3 | 8 << -3) & ~0;
      titleFlag = Integer.reverse(Integer.MIN_VALUE);
      subtitleFlag = Integer.MIN_VALUE >>> 127 | Integer.MIN_VALUE << -127;
      sameResult = Integer.reverse(Integer.MIN_VALUE);
      differentResult = Integer.reverse(0);
      hashFieldCount = 33554432 >>> 153 | 33554432 << -153;
      playerHashIndex = Integer.reverse(0);
      lookupErrorIndex = 262144 >>> 80 | 262144 << -80;
      lookupErrorKey = Long.reverse(6122392091581994147L);
      lookupTypeErrorIndex = (41943040 >>> 215 | 41943040 << -215) & ~0;
      lookupTypeErrorKey = Long.reverse(6122392091581994147L);
      nullTypeIndex = Integer.reverse(1610612736);
      nullTypeKey = Long.reverse(6122392091581994147L);
      // Integer.reverse of 0xE0000000 is 7, so both string arrays get seven slots, matching the
      // indices 0 to 6 that loadStrings writes.
      decryptedCount = Integer.reverse(-536870912);
      encryptedCount = Integer.reverse(-536870912);
      decryptedStrings = new String[decryptedCount];
      encryptedStrings = new String[encryptedCount];
      // Must run after both arrays exist, because loadStrings writes into encryptedStrings; if it
      // throws, class initialization fails.
      loadStrings();
      // Assigned last because nothing earlier in the initializer reads it.
      playerCache = new ConcurrentHashMap<>();
   }

   @Override
   public CompletableFuture<Void> kick(String reason) {
      // The future is completed right after disconnect is requested, so callers that chain on it
      // continue at once and do not wait for the connection to close.
      CompletableFuture<Void> future = new CompletableFuture<>();
      this.player.disconnect(TextComponent.fromLegacyText(StringFormatter.capitalizeMatches(reason, kickFlag != 0)));
      future.complete(null);
      return future;
   }

   @Override
   public boolean isOnline() {
      return this.player.isConnected();
   }

   @Override
   public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
      // Title and subtitle each pass through capitalizeMatches with their own flag; the timing
      // values go straight into the proxy's Title builder, in ticks as BungeeCord defines them.
      this.player.sendTitle(this.proxy.createTitle()
            .title(TextComponent.fromLegacyText(StringFormatter.capitalizeMatches(title, titleFlag != 0)))
            .subTitle(TextComponent.fromLegacyText(StringFormatter.capitalizeMatches(subtitle, subtitleFlag != 0)))
            .fadeIn(fadeIn).fadeOut(fadeOut).stay(stay));
   }

   @Override
   public PlayerProfile getProfile() {
      // Built on first request and kept, so repeated calls return the same profile object for this
      // audience.
      if(this.titleSender == null) {
         this.titleSender = new BungeePlayerProfile(this);
      }
      return this.titleSender;
   }

   /**
    * Sole caller of the private constructor; get builds its fresh instances through it.
    */
   static BungeeAudience create(ProxyServer server, ProxiedPlayer player) {
      return new BungeeAudience(player, server);
   }

   @Override
   public void sendActionBar(String message) {
      this.player.sendMessage(ChatMessageType.ACTION_BAR,
            TextComponent.fromLegacyText(StringFormatter.capitalizeMatches(message, actionBarFlag != 0)));
   }

   @Override
   public void sendPluginMessage(PluginChannel<?> channel, MessageTarget target, Object tag, byte[] data) {
      // Only String tags are accepted because both sendData calls below take the channel name as a
      // String.
      if(!(tag instanceof String)) {
         throw new IllegalArgumentException(channelErrorText(channelErrorIndex, channelErrorKey ^ channelErrorMask));
      }
      // The connection check comes before the target switch, so for a disconnected player even an
      // unknown target returns quietly instead of throwing.
      if(!this.player.isConnected()) {
         return;
      }
      switch(target) {
         case PLAYER:
            this.player.sendData((String) tag, data);
            break;
         case SERVER: {
            Server server = this.player.getServer();
            // A player who is between servers has no Server, and the data is then dropped without
            // an error.
            if(server != null) {
               server.sendData((String) tag, data);
            }
            break;
         }
         default:
            // The exception message is the decrypted text with the target's enum name appended.
            throw new IllegalArgumentException(targetErrorText(targetErrorIndex & targetErrorMask, targetErrorKey)
                  + target);
      }
   }

   @Override
   public boolean equals(Object other) {
      if(this == other) {
         // sameResult is Integer.reverse(Integer.MIN_VALUE), which is 1, so this branch yields
         // true.
         return sameResult != 0;
      }
      // Exact class comparison, so a subclass instance never equals a BungeeAudience even when it
      // wraps the same player.
      if(other != null && this.getClass() == other.getClass()) {
         BungeeAudience audience = (BungeeAudience) other;
         return this.player.equals(audience.player);
      }
      // differentResult is Integer.reverse(0), which is 0, so null and foreign types yield false.
      return differentResult != 0;
   }

   /**
    * Resolves a String as a player name and a ProxiedPlayer directly, then hands both to the
    * synchronized overload; an unknown name returns null, and any other type, null included,
    * throws.
    */
   public static BungeeAudience get(ProxyServer server, Object source) {
      if(source instanceof String) {
         // Lower-casing with Locale.ENGLISH keeps the result independent of the JVM default
         // locale, where for example Turkish rules would change how 'I' is lower-cased.
         ProxiedPlayer player = server.getPlayer(((String) source).toLowerCase(Locale.ENGLISH));
         if(player == null) {
            return null;
         }
         return get(server, player);
      }
      if(source instanceof ProxiedPlayer) {
         return get(server, (ProxiedPlayer) source);
      }
      // The message joins three decrypted texts with the rejected value and its class name; for
      // null, a third decrypted text takes the class name's place.
      throw new IllegalArgumentException(lookupErrorText(lookupErrorIndex, lookupErrorKey) + source
            + lookupTypeErrorText(lookupTypeErrorIndex, lookupTypeErrorKey)
            + (source != null ? source.getClass().getCanonicalName() : nullTypeText(nullTypeIndex, nullTypeKey)));
   }

   // Bootstrap for the string call sites; binds to the static method "a" below.
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      // Finds the static method a, wraps it in a MutableCallSite and adapts it with asType to the
      // type the caller asked for; the name argument is used only in the failure message.
      try {
         return new MutableCallSite(lookup.findStatic(BungeeAudience.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(LinkCodec.reveal("\u04f6\u0518\u051a\u04fa\u051e\u053d\u0535\u054b\u0537\u0506\u0544\u053a\u0548\u0542\u050b\u0530\u0552\u0551\u0549\u054f\u0549\u051e",
               (byte) 18, 69), BungeeAudience.class.getClassLoader()))
               .asType(type));
      } catch (Exception e) {
         // Any lookup or adaptation failure is wrapped with the requested name and type appended,
         // so the message shows which site failed.
         throw new RuntimeException(TraceCodec.decipher("\u044e\u045b\u045a\u041d\u045d\u0459\u0454\u045d\u0468\u0457\u0424\u0457\u0465\u046c\u0462\u045c\u046a\u0470\u042c\u07bf\u07bb\u07c2\u07c8\u07a8\u07b5\u07c1\u07b9\u07bf\u07bb\u07ae\u07c9\u0444",
               (byte) 18, 68) + name + TextShifter.reveal("\u0508", (byte) 18, 69) + type.toString(),
               e);
      }
   }

   // Decrypts and caches the string at the given index; the name is looked up by the bootstrap above.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The per-call key is combined with two fixed constants, and the same 0x36104ebcc1f229c5L
      // also appears in loadStrings, so both derive their DES keys the same way.
      long seed = key ^ 0x49L ^ 0x36104ebcc1f229c5L;
      // Decryption runs only while the slot is empty; later calls with the same index return the
      // cached string whatever key they pass.
      if(decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{(byte) (27 + 41), (byte) (42 + 27),
                  (byte) (66 + 17), (byte) (26 + 21), (byte) (21 + 46), (byte) (64 + 2), (byte) (65 + 2),
                  (byte) (25 + 22), (byte) (10 + 70), (byte) (25 + 50), (byte) (44 + 23), (byte) (22 + 61),
                  (byte) (46 + 7), (byte) (63 + 17), (byte) (60 + 37), (byte) (28 + 72), (byte) (86 + 14), 105,
                  110, (byte) (73 + 30)}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (22 + 46), (byte) (18 + 51), 83},
                  StandardCharsets.UTF_8));
         } catch (Exception e) {
            // Raised only when the JCE cannot supply the cipher or the key factory.
            throw new RuntimeException(FaultCodec.unscramble("\u014c\u0159\u0158\u011b\u015b\u0157\u0152\u015b\u0166\u0155\u0122\u0155\u0163\u016a\u0160\u015a\u0168\u016e\u012a\u04bd\u04b9\u04c0\u04c6\u04a6\u04b3\u04bf\u04b7\u04bd\u04b9\u04ac\u04c7",
                  (byte) 53, 66));
         }
         // The DES key is the eight bytes of seed, most significant first: byte i is (seed << 8i)
         // >>> 56, so a seed of 0x0102030405060708 gives the bytes 01 02 03 04 05 06 07 08.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (seed >>> 56);
         for(int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (seed << i * 8 >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec takes the first eight bytes of keyBytes as
         // the key.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The stored text is Base64-decoded, decrypted, and the plaintext read as UTF-8; bad
         // padding or a wrong key surfaces as a checked exception declared by a.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }
      return decryptedStrings[index];
   }

   @Override
   public int hashCode() {
      // The array is sized by hashFieldCount and holds the player at playerHashIndex, so the hash
      // follows the wrapped player, in line with equals.
      Object[] fields = new Object[hashFieldCount];
      fields[playerHashIndex] = this.player;
      return Objects.hash(fields);
   }

   /**
    * Fills encryptedStrings with the Base64 inputs for a; each entry is produced by a helper call
    * on a literal.
    */
   private static void loadStrings() {
      try {
         stringSeed = -4239041432346103965L;
         // The key is derived from stringSeed and the same constant used in a, then split into
         // bytes as shown there.
         long key = stringSeed ^ 0x36104ebcc1f229c5L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (34 + 34), (byte) (38 + 31),
               (byte) (81 + 2), (byte) (13 + 34), 67, (byte) (34 + 32), (byte) (30 + 37), (byte) (38 + 9),
               (byte) (6 + 74), (byte) (64 + 11), (byte) (51 + 16), (byte) (67 + 16), (byte) (17 + 36),
               (byte) (70 + 10), (byte) (83 + 14), (byte) (93 + 7), (byte) (36 + 64), 105, (byte) (36 + 74),
               (byte) (67 + 36)}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (36 + 32), 69, 83},
               StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (key >>> 56);
         for(int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
         }
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int count = 1;
         // The switch assigns slots per pass of the loop, and each case writes into the
         // encryptedStrings slots starting at 0.
         for(int index = 0; index < count; index++) {
            switch(index) {
               case 0:
                  encryptedStrings[0] = SeedCodec.decode("\u04db\u04ba\u04d3\u04cf\u04ea\u04ce\u04fa\u04ba\u04de\u04ff\u04d7\u04e6\u0505\u0505\u0506\u0501\u04fa\u04c9\u050a\u04cc\u04ed\u0512\u0512\u0511\u0508\u04f7\u04d4\u04d2\u04eb\u04eb\u0510\u04f1\u0507\u04ee\u04e7\u04eb\u050c\u04f8\u04f4\u04dd\u04ed\u051a\u0515\u04ec",
                        (byte) 69, 67);
                  encryptedStrings[1] = RoundCodec.unscramble("\u0140\u0159\u0170\u0137\u0182\u0160\u017d\u016a\u018b\u0166\u0182\u0151",
                        (byte) 69, 66);
                  encryptedStrings[2] = BlockCodec.unmask("\u015f\u015e\u013c\u014f\u0161\u0174\u0179\u016a\u017a\u0141\u0145\u018b\u016d\u0159\u0142\u017e\u0160\u0153\u0169\u016b\u0191\u018d\u0194\u0196\u0194\u0167\u0195\u0155\u016b\u015c\u019f\u01a2\u0198\u0174\u019d\u0173\u0161\u0165\u0192\u017d\u0164\u017a\u019e\u0171",
                        (byte) 69, 65);
                  encryptedStrings[3] = ShiftCodec.restore("\u0558\u0537\u0550\u054c\u0567\u054b\u0577\u0537\u055b\u057c\u0557\u0582\u0583\u0547\u0587\u0547\u0584\u0573\u056b\u0564\u0549\u0566\u058e\u054e\u0544\u054f\u058c\u058b\u0570\u0552\u056d\u0597",
                        (byte) 69, 70);
                  encryptedStrings[4] = OffsetCodec.decode("\u04db\u04ba\u04d3\u04cf\u04ea\u04ce\u04fa\u04ba\u04de\u04ff\u04d9\u04fa\u04f4\u04dc\u04d3\u04e6\u04da\u04e1\u04d9\u04eb\u04fc\u0508\u04dc\u0502\u050d\u04cd\u0504\u04f2\u04ee\u04e6\u04e7\u04f4\u04e6\u04f5\u04ee\u04f5\u04eb\u051f\u04d9\u0518\u051a\u04e5\u051d\u04ec",
                        (byte) 69, 67);
                  encryptedStrings[5] = PadCodec.unscramble("\u0140\u0159\u0170\u0137\u0182\u0160\u017d\u016a\u018b\u0166\u0182\u0151",
                        (byte) 69, 66);
                  encryptedStrings[6] = SaltCodec.restore("\u056d\u054c\u0555\u0534\u055d\u0570\u056a\u055f\u0538\u0563\u0564\u0549",
                        (byte) 69, 70);
                  break;
               case 1:
                  encryptedStrings[0] = MixCodec.unscramble("\u0160\u013f\u0158\u0154\u016f\u0153\u017f\u013f\u0163\u0184\u015c\u016b\u018a\u018a\u018b\u0186\u017f\u014e\u018f\u0151\u0172\u0197\u0197\u0196\u018d\u017c\u0159\u0157\u0170\u0170\u0195\u0176\u0161\u0162\u0194\u01a0\u0198\u0164\u017d\u0191\u0179\u0161\u016b\u0171",
                        (byte) 69, 66);
                  encryptedStrings[1] = SwapCodec.decode("\u04ce\u04db\u04fc\u04f0\u04d9\u04d4\u04bc\u04fc\u04de\u04d4\u04d3\u04cc",
                        (byte) 69, 67);
                  encryptedStrings[2] = WrapCodec.reveal("\u0557\u0556\u0534\u0547\u0559\u056c\u0571\u0562\u0572\u0539\u053d\u0583\u0565\u0551\u053a\u0576\u0558\u054b\u0561\u0563\u0589\u0585\u058c\u058e\u058c\u055f\u058d\u054d\u0563\u0554\u0597\u059a\u0553\u0589\u0552\u0596\u0566\u0594\u059d\u0599\u058b\u0570\u05a2\u0569",
                        (byte) 69, 69);
                  encryptedStrings[3] = FoldCodec.decode("\u04db\u04ba\u04d3\u04cf\u04ea\u04ce\u04fa\u04ba\u04de\u04ff\u04da\u0505\u0506\u04ca\u050a\u04ca\u0507\u04f6\u04ee\u04e7\u04cc\u04e3\u0508\u04cf\u0514\u04d2\u04eb\u04f5\u04ed\u04fa\u0511\u051a\u04ed\u0507\u04f4\u0519\u0501\u04ff\u04f1\u0510\u050e\u0512\u04fb\u04ec",
                        (byte) 69, 67);
                  encryptedStrings[4] = TurnCodec.restore("\u0558\u0537\u0550\u054c\u0567\u054b\u0577\u0537\u055b\u057c\u0556\u0577\u0571\u0559\u0550\u0563\u0557\u055e\u0556\u0568\u0579\u0585\u0559\u057f\u058a\u054a\u0581\u056f\u056b\u0563\u0564\u0571\u0598\u058f\u058a\u0587\u0573\u0573\u0570\u057b\u056d\u0574\u059a\u0569",
                        (byte) 69, 70);
                  encryptedStrings[5] = SpinCodec.unmask("\u015a\u014d\u0160\u0141\u0156\u015d\u0188\u0162\u0164\u0156\u0164\u0151",
                        (byte) 69, 65);
                  encryptedStrings[6] = TwistCodec.decode("\u04b4\u04ca\u04b7\u04dc\u04bd\u04ea\u04eb\u04df\u0501\u0500\u04df\u04cc",
                        (byte) 69, 67);
                  break;
               case 2:
                  encryptedStrings[0] = TextShifter.decode("\u04e8\u04b7\u04f3\u04c8\u04e1\u04b8\u04f7\u04de\u04f6\u0504\u04e3\u04f0\u04d4\u050b\u04c4\u04f8\u04db\u04f6\u04ec\u04eb\u04cf\u04ea\u04d7\u04d8",
                        (byte) 69, 67);
                  break;
               case 4:
                  encryptedStrings[0] = SeedCodec.unmask("\u015d\u0164\u015c\u0176\u017f\u0180\u0158\u0175\u0175\u0175\u0189\u014b\u016d\u0167\u0159\u0159\u016d\u018f\u0151\u0153\u018f\u0185\u015c\u015d",
                        (byte) 69, 65);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Rethrows the caught throwable unchanged, so a checked exception escapes the static
         // initializer without being declared.
         throw sneakyThrow(thrown);
      }
   }

   /**
    * Private, so instances are made only through create.
    */
   private BungeeAudience(ProxiedPlayer player, ProxyServer proxy) {
      this.player = player;
      this.proxy = proxy;
   }

   @Override
   public void chat(String message) {
      // Sends the text as if the player typed it, through the proxy's chat path.
      this.player.chat(message);
   }

   @Override
   public void resetTitle() {
      // Sends a reset title, which clears the title and restores the default timings on the
      // client.
      this.player.sendTitle(this.proxy.createTitle().reset());
   }

   @Override
   public boolean isBlocked(String permission) {
      // Returns true when the player holds the given permission, exactly as hasPermission reports
      // it.
      return this.player.hasPermission(permission);
   }

   @Override
   public void setDisplayName(String name) {
      this.player.setDisplayName(name);
   }

   @Override
   public String getDisplayName() {
      return this.player.getDisplayName();
   }

   @Override
   public String getName() {
      return this.player.getName();
   }

   @Override
   public void setLocale(String command) {
      // Strips a leading command prefix before dispatching
      if(command.length() >= minCommandLength && command.charAt(commandPrefixIndex) == commandPrefix) {
         command = command.substring(commandPrefixLength);
      }
      // Dispatches the remaining text as a command, with the player as the sender.
      this.proxy.getPluginManager().dispatchCommand(this.player, command);
   }

   @Override
   public InetSocketAddress getRemoteAddress() {
      try {
         // The cast assumes the socket address is an InetSocketAddress.
         return (InetSocketAddress) this.player.getSocketAddress();
      } catch (NoSuchMethodError e) {
         // Taken when the running BungeeCord API has no getSocketAddress method; getAddress
         // already returns an InetSocketAddress.
         return this.player.getAddress();
      }
   }

   private static synchronized BungeeAudience get(ProxyServer server, ProxiedPlayer player) {
      // Returns the cached audience when the player is a key in playerCache, otherwise the
      // instance from create; synchronized, so only one lookup runs at a time.
      return playerCache.getOrDefault(player, create(server, player));
   }

   @Override
   public String getLocale() {
      // Converts the client locale to a BCP 47 tag such as en-US.
      return this.player.getLocale().toLanguageTag();
   }

   @Override
   public int getPing() {
      return this.player.getPing();
   }

   @Override
   public UUID getUniqueId() {
      return this.player.getUniqueId();
   }

   @Override
   public void sendRaw(Object message) {
      // A String is formatted through capitalizeMatches with messageFlag and turned into legacy
      // components; a TextComponent is sent as is; any other type is rejected.
      if(message instanceof String) {
         this.player.sendMessage(TextComponent.fromLegacyText(StringFormatter.capitalizeMatches((String) message,
               messageFlag != 0)));
      } else {
         if(!(message instanceof TextComponent)) {
            // The message joins two decrypted texts with the rejected value and its class name.
            throw new IllegalArgumentException(messageErrorText(messageErrorIndex, messageErrorKey ^ messageErrorMask) + message
                  + messageTypeErrorText(messageTypeErrorIndex, messageTypeErrorKey ^ messageTypeErrorMask)
                  + message.getClass().getCanonicalName());
         }
         this.player.sendMessage((TextComponent) message);
      }
   }

   @Override
   @SuppressWarnings("unchecked")
   public <T> T getValue() {
      // Unchecked cast: a caller that expects a type other than ProxiedPlayer gets a
      // ClassCastException at its own assignment, not here.
      return (T) this.player;
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Links cell 0 once through bootstrapHandle and site, then calls the resulting call site with
    * index and key to get the decrypted text from a.
    */
   private static String channelErrorText(int index, long key) {
      Linkage linked = Linkage.cells.get(0);
      if(linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
         } catch (LinkageError error) {
            // A linkage failure is stored in the cell, so every later call rethrows the same error
            // instead of trying to link again.
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the call to match (int, long)String exactly; the (String) cast and
         // the primitive arguments are what make the types match, and without them it throws
         // WrongMethodTypeException.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the handle for the bootstrap c and is shared by all six text helpers, so the
    * lookup runs at most once per successful link.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if(linked == null) {
         try {
            linked = Linkage.keep(1,
                  MethodHandles.lookup()
                  .findStatic(BungeeAudience.class, "c", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective exceptions are turned into the matching LinkageError so they can be
            // stored in the cell.
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   /**
    * Matches c's signature (Lookup, String, MethodType)Object exactly, so findStatic can resolve
    * it.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * The type each call site must have, and it matches the invokeExact calls in the helpers.
    */
   private static MethodType decryptType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same scheme as channelErrorText, on cell 2.
    */
   private static String targetErrorText(int index, long key) {
      Linkage linked = Linkage.cells.get(2);
      if(linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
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

   /**
    * Same scheme as channelErrorText, on cell 3.
    */
   private static String lookupErrorText(int index, long key) {
      Linkage linked = Linkage.cells.get(3);
      if(linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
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

   /**
    * Same scheme as channelErrorText, on cell 4.
    */
   private static String lookupTypeErrorText(int index, long key) {
      Linkage linked = Linkage.cells.get(4);
      if(linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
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

   /**
    * Same scheme as channelErrorText, on cell 5; used only when the rejected lookup source is
    * null.
    */
   private static String nullTypeText(int index, long key) {
      Linkage linked = Linkage.cells.get(5);
      if(linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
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

   /**
    * Same scheme as channelErrorText, on cell 6.
    */
   private static String messageErrorText(int index, long key) {
      Linkage linked = Linkage.cells.get(6);
      if(linked == null) {
         try {
            linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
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

   /**
    * Same scheme as channelErrorText, on cell 7.
    */
   private static String messageTypeErrorText(int index, long key) {
      Linkage linked = Linkage.cells.get(7);
      if(linked == null) {
         try {
            linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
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

   // Lazily linked call sites and handles, one cell per site.
   private static final class Linkage {
      /**
       * Eight cells: 0 and 2 to 7 hold the call sites of the text helpers, and 1 holds the
       * bootstrap handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // compareAndSet keeps the first stored result; a thread that loses the race gets back the
         // winner's entry, so all threads see one value per cell.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         // An entry holds either a value or an error; a stored error is rethrown on every access.
         if(error != null) {
            throw error;
         }
         return value;
      }

      /**
       * arguments are lookup, name and type, so arguments[2] is the MethodType; the call site is
       * returned only if its target has exactly that type.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if(!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if(!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            // Errors pass through unchanged; any other throwable is wrapped in a
            // BootstrapMethodError.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap whose first parameter is a Lookup, invokes it, and passes the result
       * through an identity handle of the class in arguments[2], which acts as a checked cast to
       * that class.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if(bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A LinkageError cause is reused as is; otherwise the exception maps by kind, to
       * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
       * IncompatibleClassChangeError, with the original cause attached.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if(thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }
         LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
         if(thrown instanceof IllegalAccessException) {
            error = new IllegalAccessError(thrown.getMessage());
         }
         if(thrown instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(thrown.getMessage());
         }
         if(thrown instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(thrown.getMessage());
         }
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}
