/*
 * Wraps one Velocity Player behind the PlayerHandle interface and forwards chat, titles, action
 * bars, plugin messages, commands, permission checks and disconnects to the proxy API. Instances
 * come from of, which resolves a username or a Player and goes through getCached and the shared
 * players map. Exception texts and the channel separator are not held as literals. Each small
 * accessor links a call site once, and its target decrypts one Base64 entry of encodedStrings with
 * DES, caching the plain text in decodedStrings. The static block must allocate both tables and
 * fill encodedStrings before any accessor runs, and it does so before anything else in the class
 * can be called.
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

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

 /**
  * Each instance holds exactly one Player and the ProxyServer it came from; equality and hashing
  * depend on the Player alone, so two separately built wrappers of the same player compare equal.
  */
 public class PlayerFactory implements PlayerHandle {
 
   private final Player player;
   private final ProxyServer proxy;
   /**
    * Stays null until the first getOrigin call creates it.
    */
   private PlayerHelper handler;
   /**
    * Shared lookup of wrappers keyed by Player, read by getCached; it is assigned at the end of
    * the static block, after the string tables are set up.
    */
   static final Map<Player, PlayerFactory> players;
 
   @Override
   public String getKey0() {
     // Returns the locale the client last reported in its settings, formatted as a language tag
     // such as en-US.
     return this.player.getPlayerSettings().getLocale().toLanguageTag();
   }
 
   static PlayerFactory create(ProxyServer proxy, Player player) {
     // getCached calls this to build its default value; the constructor itself stays private.
     return new PlayerFactory(player, proxy);
   }
 
   @Override
   public PlayerHelper getOrigin() {
     // The lazy creation is unsynchronized, so concurrent first calls may each build a handler.
     // Every handler behaves the same way: any use throws UnsupportedOperationException with a
     // decrypted message.
     if (this.handler == null) {
       this.handler = (channel, data) -> { throw new UnsupportedOperationException(originErrorText(PlayerFactory.unsupportedIndex, PlayerFactory.unsupportedSeed)); };
     }
     return this.handler;
   }
 
   public static PlayerFactory of(ProxyServer proxy, Object object) {
     // The name is lower-cased with the English locale, so the lookup does not depend on the JVM
     // default locale. An unknown name yields null, not an exception.
     if (object instanceof String) {
       return (PlayerFactory) proxy.getPlayer(((String) object).toLowerCase(Locale.ENGLISH)).map((p) -> {
         return getCached(proxy, p);
       }).orElse(null);
     }
     if (object instanceof Player) {
       return getCached(proxy, (Player) object);
     }
     // Anything else, null included, is rejected. For null, decrypted text stands in for the class
     // name, because null has no class to report.
     throw new IllegalArgumentException(playerErrorPrefix(PlayerFactory.messageIndexA, PlayerFactory.messageSeedA) + object
         + playerErrorInfix(PlayerFactory.messageIndexB, PlayerFactory.messageSeedB)
         + (object != null ? object.getClass().getCanonicalName() : nullTypeText(PlayerFactory.nullIndex, PlayerFactory.nullSeedA ^ PlayerFactory.nullSeedB)));
   }
 
   @Override
   public int getLimit() {
     // The proxy reports ping as a long in milliseconds; the cast truncates it to int.
     return (int) this.player.getPing();
   }
 
   @Override
   public void sendPluginMessage(CheckModule<?> checkModule, SendMode sendMode, Object channelObject, byte[] data) {
     ChannelIdentifier channel;
     if (channelObject instanceof String) {
       String name = (String) channelObject;
       // String.split reads the decrypted separator as a regular expression. When the split gives
       // exactly channelPartCount parts, the parts at channelNameIndex and channelSecondIndex form
       // a namespaced Minecraft identifier. Any other count falls back to a legacy identifier
       // built from the whole unsplit name.
       String[] split = name.split(channelSeparator(PlayerFactory.splitIndex, PlayerFactory.splitSeedA ^ PlayerFactory.splitSeedB));
       channel = split.length == PlayerFactory.channelPartCount
           ? MinecraftChannelIdentifier.create(split[PlayerFactory.channelNameIndex], split[PlayerFactory.channelSecondIndex])
           : new LegacyChannelIdentifier(name);
     } else {
       // A null channelObject also reaches this branch, and it ends in NullPointerException while
       // the message is built through getClass.
       if (!(channelObject instanceof ChannelIdentifier)) {
         throw new IllegalArgumentException(channelErrorPrefix(PlayerFactory.channelIndex, PlayerFactory.channelSeedA ^ PlayerFactory.channelSeedB) + channelObject + channelErrorInfix(PlayerFactory.channelIndexA & PlayerFactory.channelIndexB, PlayerFactory.channelSeedC) + channelObject.getClass().getCanonicalName());
       }
       channel = (ChannelIdentifier) channelObject;
     }
     switch (sendMode) {
       // PLAYER sends straight to the player's own client connection.
       case PLAYER:
         this.player.sendPluginMessage(channel, data);
         break;
       // SERVER sends through the player's current backend connection. If there is no current
       // server, or the server reports no connected players, the message is dropped without any
       // error.
       case SERVER:
         this.player.getCurrentServer().ifPresent((s) -> {
           if (!s.getServer().getPlayersConnected().isEmpty()) {
             s.sendPluginMessage(channel, data);
           }
         });
         break;
       default:
         // Any SendMode other than the two handled above is rejected, and the mode is appended to
         // the message.
         throw new IllegalArgumentException(sendModeErrorText(PlayerFactory.channelIndexC & PlayerFactory.channelIndexD, PlayerFactory.channelSeedD) + sendMode);
     }
   }
 
   @Override
   public void flush() {
     // Clears whatever title is on screen, including one shown by addEntry.
     this.player.resetTitle();
   }
 
   @Override
   public void setPrefix(String message) {
     // Makes the proxy treat the text as chat typed by the player, not as a message sent to them.
     this.player.spoofChatInput(message);
   }
 
   @Override
   public <T> T get3() {
     // This is an unchecked cast. A caller expecting a type other than the underlying Player gets
     // a ClassCastException at its own assignment, not inside this method.
     return (T) this.player;
   }
 
   @Override
   public void setTitle(String message) {
     // The int flag becomes the boolean argument of parseLegacyWithHex by comparison with zero;
     // the same pattern is used for titles, messages and disconnects.
     this.player.sendActionBar(LegacyText.parseLegacyWithHex(message, actionBarHexFlag != 0));
   }
 
   @Override
   public String getHost() {
     // getHost and getLabel both return the username.
     return this.player.getUsername();
   }
 
   @Override
   public String getLabel() {
     return this.player.getUsername();
   }
 
   @Override
   public void setSuffix(String cmd) {
     // The length check comes first, so charAt never reads past the end of a short or empty
     // command. When the character at prefixIndex matches, the first prefixSkip characters are
     // dropped before the command is dispatched.
     if (cmd.length() >= minPrefixLength && cmd.charAt(prefixIndex) == prefixChar) {
       cmd = cmd.substring(prefixSkip);
     }
     // Runs the command as the player without waiting for it to finish; the returned future is
     // ignored.
     this.proxy.getCommandManager().executeImmediatelyAsync(this.player, cmd);
   }
 
   @Override
   public void addEntry(String title, String subtitle, int ticksFadeIn, int ticksStay, int ticksFadeOut) {
     // Each tick count is widened to long before it is multiplied by its millisecond factor, so
     // large tick values cannot overflow int arithmetic before the Duration is built.
     this.player.showTitle(Title.title(LegacyText.parseLegacyWithHex(title, titleHexFlag != 0),
         LegacyText.parseLegacyWithHex(subtitle, subtitleHexFlag != 0),
         Title.Times.of(Duration.ofMillis((long) ticksFadeIn * titleFadeInMillis),
             Duration.ofMillis((long) ticksStay * titleStayMillis),
             Duration.ofMillis((long) ticksFadeOut * titleFadeOutMillis))));
   }
 
   private PlayerFactory(Player player, ProxyServer proxy) {
     this.player = player;
     this.proxy = proxy;
   }
 
   @Override
   public void sendObject(Object o) {
     // Strings are parsed as legacy text and Components are sent as they are. Anything else
     // throws, and null throws NullPointerException from getClass while the message is built.
     if (o instanceof String) {
       this.player.sendMessage(LegacyText.parseLegacyWithHex((String) o, messageHexFlag != 0));
     } else if (o instanceof Component) {
       this.player.sendMessage((Component) o);
     } else {
       throw new IllegalArgumentException(messageErrorPrefix(PlayerFactory.errorIndexA, (PlayerFactory.errorSeedA ^ PlayerFactory.CALLSITE_SEED_B)) + o + messageErrorInfix(PlayerFactory.errorIndexB, PlayerFactory.CALLSITE_SEED_D ^ PlayerFactory.errorSeedB) + o.getClass().getCanonicalName());
     }
   }
 
   @Override
   public UUID getUniqueId() {
     return this.player.getUniqueId();
   }
 
   private static synchronized PlayerFactory getCached(ProxyServer proxy, Player player) {
     // getOrDefault evaluates its default argument first, so a new wrapper is constructed on every
     // call even when the map already has an entry. When an entry is present, the mapped wrapper
     // is returned. The method is synchronized on the class object.
     return (PlayerFactory) players.getOrDefault(player, create(proxy, player));
   }
 
   @Override
   public boolean isActive0() {
     return this.player.isActive();
   }
 
   @Override
   public void sendText(String key) {
     // Always throws; the message comes from the table entry at index CIPHER_OFFSET.
     throw new UnsupportedOperationException(sendTextErrorText(PlayerFactory.CIPHER_OFFSET, PlayerFactory.CALLSITE_SEED_C ^ PlayerFactory.CALLSITE_SEED_A));
   }
 
   @Override
   public boolean accepts(String permission) {
     return this.player.hasPermission(permission);
   }
 
   @Override
   @Nullable
   public InetSocketAddress findAddress() {
     return this.player.getRemoteAddress();
   }
 
   @Override
   public boolean equals(Object o) {
     if (this == o) {
       // Both results come from int fields compared with zero, not from boolean literals.
       return identityResult != 0;
     }
     // An exact class match is used instead of instanceof, so an instance of a subclass never
     // equals a PlayerFactory. Two separately created wrappers of one Player do compare equal.
     if (o != null && this.getClass() == o.getClass()) {
       PlayerFactory that = (PlayerFactory) o;
       return this.player.equals(that.player);
     }
     return differentResult != 0;
   }
 
   @Override
   public int hashCode() {
     // Objects.hash runs over an array whose hashIndex slot holds the player. Any other slots stay
     // null and add fixed terms, so the hash follows player.hashCode and stays consistent with
     // equals.
     Object[] values = new Object[hashSize];
     values[hashIndex] = player;
     return Objects.hash(values);
   }
 
   @Override
   public CompletableFuture<Void> requestAddress(String message) {
     // The future is completed as soon as the disconnect is requested, so callers see completion
     // without waiting for the connection to close.
     CompletableFuture<Void> future = new CompletableFuture<>();
     this.player.disconnect(LegacyText.parseLegacyWithHex(message, disconnectHexFlag != 0));
     future.complete(null);
     return future;
   }
 
   /**
    * The numeric fields below are computed once during class initialization from shifts and bit
    * reversals. They are read as table indices, part counts, flags, millisecond multipliers and
    * decryption seeds. Call sites often XOR or AND two of them together before the result reaches
    * the decryption step.
    */
   private static long CIPHER_KEY_SEED;
   private static int CIPHER_OFFSET = 0 >>> 84 | 0 << -84;
   private static long CALLSITE_SEED_A = Long.reverse(-7349874591868649472L);
   /**
    * Plain-text cache, filled one entry at a time by a.
    */
   private static String[] decodedStrings;
   /**
    * Base64 ciphertexts, stored once by initEncodedStrings.
    */
   private static String[] encodedStrings;
   private static int messageHexFlag = Integer.reverse(Integer.MIN_VALUE);
   private static int errorIndexA = 4194304 >>> 118 | 4194304 << ~118 + 1;
   private static long CALLSITE_SEED_C = Long.reverse(4076420859309537008L);
   private static long errorSeedA = Long.reverse(4076420859309537008L);
   private static long CALLSITE_SEED_B = Long.reverse(-7349874591868649472L);
   private static long CALLSITE_SEED_D = Long.reverse(4076420859309537008L);
   private static int errorIndexB = 65536 >>> 143 | 65536 << ~143 + 1;
   private static long errorSeedB = Long.reverse(-7349874591868649472L);
   private static int actionBarHexFlag = 4 >>> 2 | 4 << ~2 + 1;
   private static int titleHexFlag = Integer.reverse(Integer.MIN_VALUE);
   private static int subtitleHexFlag = Integer.reverse(Integer.MIN_VALUE);
   private static long titleFadeInMillis = Long.reverse(5476377146882523136L);
   private static long titleStayMillis = Long.reverse(5476377146882523136L);
   private static long titleFadeOutMillis = Long.reverse(5476377146882523136L);
   private static int disconnectHexFlag = Integer.reverse(Integer.MIN_VALUE);
   private static int splitIndex = Integer.reverse(-1073741824);
   private static long splitSeedA = Long.reverse(4076420859309537008L);
   private static long splitSeedB = Long.reverse(-7349874591868649472L);
   private static int channelPartCount = 2097152 >>> 52 | 2097152 << -52;
   private static int channelNameIndex = 0 >>> 161 | 0 << -161;
   private static int channelSecondIndex = 32 >>> 101 | 32 << ~101 + 1;
   private static int channelIndex = Integer.reverse(536870912);
   private static long channelSeedA = Long.reverse(4076420859309537008L);
   private static long channelSeedB = Long.reverse(-7349874591868649472L);
   private static int channelIndexA = 320 >>> 6 | 320 << -6;
   private static int channelIndexB = Integer.reverse(-1);
   private static long channelSeedC = Long.reverse(-6732218246379653392L);
   private static int channelIndexC = Integer.reverse(1610612736);
   private static int channelIndexD = Integer.reverse(-1);
   private static long channelSeedD = Long.reverse(-6732218246379653392L);
   private static int minPrefixLength = Integer.reverse(1073741824);
   private static int prefixIndex = 0 >>> 253 | 0 << ~253 + 1;
   private static int prefixChar = Integer.reverse(-201326592);
   private static int prefixSkip = Integer.reverse(Integer.MIN_VALUE);
   private static int identityResult = Integer.reverse(Integer.MIN_VALUE);
   private static int differentResult = Integer.reverse(0);
   private static int hashSize = Integer.reverse(Integer.MIN_VALUE);
   private static int hashIndex = Integer.reverse(0);
   private static int messageIndexA = 1835008 >>> 114 | 1835008 << -114;
   private static long messageSeedA = Long.reverse(-6732218246379653392L);
   private static int messageIndexB = 131072 >>> 174 | 131072 << -174;
   private static long messageSeedB = Long.reverse(-6732218246379653392L);
   private static int nullIndex = 4608 >>> 41 | 4608 << ~41 + 1;
   private static long nullSeedA = Long.reverse(4076420859309537008L);
   private static long nullSeedB = Long.reverse(-7349874591868649472L);
   private static int unsupportedIndex = Integer.reverse(1342177280);
   private static long unsupportedSeed = Long.reverse(-6732218246379653392L);
   private static int decodedCount = Integer.reverse(-805306368);
   private static int encodedCount = Integer.reverse(-805306368);

   static {
     // Field initializers and static blocks run in source order, so decodedCount and encodedCount
     // already hold their values when the tables are sized here.
     decodedStrings = new String[decodedCount];
     encodedStrings = new String[encodedCount];
     // Must follow the allocation, because initEncodedStrings writes straight into encodedStrings.
     initEncodedStrings();
     players = new ConcurrentHashMap<>();
   }

   // Bootstrap that links each call site to the string decryption method.
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
     try {
       // The target's name and descriptor are themselves built at link time. asType then adapts
       // the found method to the requested type, and a MutableCallSite wraps the result.
       return new MutableCallSite(lookup.findStatic(PlayerFactory.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decipher("\u0501\u0523\u0525\u0505\u0529\u0548\u0540\u0556\u0542\u0511\u054f\u0545\u0553\u054d\u0516\u053b\u055d\u055c\u0554\u055a\u0554\u0529", (byte) 29, 70), PlayerFactory.class.getClassLoader())).asType(type));
     } catch (Exception e) {
       // Any lookup or adaptation failure becomes a RuntimeException whose message carries the
       // requested name and type, with the original exception as its cause.
       throw new RuntimeException(ErrorTextDecoder.restore("\u011c\u0129\u0128\u00eb\u012b\u0127\u0122\u012b\u0136\u0125\u00f2\u0125\u0133\u013a\u0130\u012a\u0138\u013e\u00fa\u0490\u0476\u0484\u0493\u0485\u0495\u048f\u0488\u048c\u010f", (byte) 29, 66) + name + LiteralDecoder.decode("\u00f3", (byte) 29, 65) + type.toString(), e);
     }
   }

   // Decrypts the table entry at the given index once and caches the result.
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
     // The incoming seed is XORed with two fixed constants to form 64 bits of key material. The
     // second constant is the same one initEncodedStrings applies to its own seed.
     long key = seed ^ 0x59L ^ 0x34026d48bb554d4aL;
     // Only a cache miss decrypts. Concurrent misses may decrypt the same entry twice, but they
     // store equal strings.
     if (decodedStrings[index] == null) {
       Cipher cipher;
       SecretKeyFactory keyFactory;
       try {
         cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
         keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
       } catch (Exception e) {
         // The provider failure is replaced by an exception with decrypted text, and the original
         // is not attached as its cause.
         throw new RuntimeException(CipherDecoder.reveal("\u049c\u04a9\u04a8\u046b\u04ab\u04a7\u04a2\u04ab\u04b6\u04a5\u0472\u04a5\u04b3\u04ba\u04b0\u04aa\u04b8\u04be\u047a\u0810\u07f6\u0804\u0813\u0805\u0815\u080f\u0808\u080c", (byte) 44, 67));
       }
 
       // The key is laid out big-endian. Byte 0 holds bits 63 to 56, and the loop shifts left by 8
       // times position and keeps the top 8 bits. For example, position 3 holds bits 39 to 32.
       byte[] keyBytes = new byte[8];
       keyBytes[0] = (byte) ((int) (key >>> 56));
       for (int position = 1; position < 8; ++position) {
         keyBytes[position] = (byte) ((int) (key << position * 8 >>> 56));
       }
 
       // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
       cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
       // Table entries are Base64 text, and the decrypted bytes are read as UTF-8.
       decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
     }
 
     return decodedStrings[index];
   }
 
   private static void initEncodedStrings() {
     try {
       // Sets the class-level seed and derives key material with the same XOR constant that a
       // uses.
       CIPHER_KEY_SEED = 1111479116946360604L;
       long key = CIPHER_KEY_SEED ^ 0x34026d48bb554d4aL;
       Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
       SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
       byte[] keyBytes = new byte[8];
       keyBytes[0] = (byte) ((int) (key >>> 56));
       for (int position = 1; position < 8; ++position) {
         keyBytes[position] = (byte) ((int) (key << position * 8 >>> 56));
       }
 
       cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
       int passes = 1;
       for (int pass = 0; pass < passes; ++pass) {
         switch (pass) {
           case 0:
             // Pass 0 stores the Base64 entries at indices 0 to 10, which a later decrypts on
             // demand.
             encodedStrings[0] = PoolDecoder.reveal("\u04a4\u0499\u04aa\u0492\u04a6\u04bb\u04ca\u0486\u04ae\u04be\u04cf\u04c4\u0485\u04cf\u04c5\u04ab\u04cb\u04b3\u04b3\u04a2\u04b8\u04a4\u04a1\u04a2", (byte) 51, 67);
             encodedStrings[1] = TableDecoder.decode("\u0127\u012a\u011d\u0137\u015b\u0132\u015c\u0136\u0118\u0140\u0144\u0145\u0152\u0140\u015d\u014b\u0129\u0150\u0151\u012a\u0140\u0154\u0132\u0168\u014d\u0171\u0162\u0165\u014b\u0159\u013a\u015d\u014d\u0160\u016d\u0155\u015b\u0156\u016f\u016f\u0181\u0167\u0176\u014d", (byte) 51, 65);
             encodedStrings[2] = EntryDecoder.restore("\u012c\u013f\u013b\u012d\u0159\u0139\u013c\u0123\u0152\u0127\u0140\u012d", (byte) 51, 66);
             encodedStrings[3] = SlotDecoder.reveal("\u04c4\u04bf\u0493\u04ba\u04a0\u0496\u049e\u04cb\u04b9\u04c1\u04bb\u0496", (byte) 51, 67);
             encodedStrings[4] = ChunkDecoder.reveal("\u047d\u047f\u04a7\u04bf\u0493\u049a\u04ad\u0487\u0486\u04ae\u049d\u04a2\u04a0\u04af\u04a4\u04b2\u04d1\u04a6\u04a1\u04d2\u04c6\u04b7\u04c8\u04d8\u04ab\u04be\u04aa\u04b0\u04b5\u049d\u04e5\u04b1\u04d0\u04df\u04d4\u04da\u04d5\u04d8\u04ad\u04c6\u04b7\u04d9\u04a8\u04b6", (byte) 51, 67);
             encodedStrings[5] = SlotDecoder.unmask("\u0495\u04a8\u04a4\u0496\u04c2\u04a2\u04a5\u048c\u04bb\u0490\u04a9\u0496", (byte) 51, 68);
             encodedStrings[6] = ChunkDecoder.reveal("\u0490\u0493\u0486\u04a0\u04c4\u049b\u04c5\u049f\u0481\u04a9\u04b0\u049e\u04c9\u04a8\u04a7\u04c2\u04d0\u048a\u04c8\u04a2\u04b4\u04c4\u04a5\u04d2\u04b1\u04cf\u04e1\u04e3\u04a3\u049a\u04a5\u04a1", (byte) 51, 67);
             encodedStrings[7] = BlockDecoder.unscramble("\u0531\u0534\u0527\u0541\u0565\u053c\u0566\u0540\u0522\u054a\u054e\u0574\u0553\u055d\u0572\u0575\u0544\u0532\u0563\u0578\u0567\u0546\u054f\u0553\u055f\u0537\u053f\u057e\u053b\u0566\u0542\u0565\u0554\u0576\u0587\u0579\u054b\u054d\u0589\u0582\u054b\u0568\u0549\u0557", (byte) 51, 69);
             encodedStrings[8] = SegmentDecoder.unmask("\u0495\u04a8\u04a4\u0496\u04c2\u04a2\u04a5\u048c\u04bb\u0490\u04a9\u0496", (byte) 51, 68);
             encodedStrings[9] = RecordDecoder.restore("\u012d\u012d\u0132\u0137\u0150\u0119\u012d\u0146\u013d\u0167\u0140\u012d", (byte) 51, 66);
             encodedStrings[10] = FieldDecoder.reveal("\u04a1\u04c9\u04ba\u04bd\u0483\u0489\u04c0\u049a\u0481\u04a9\u049f\u04a4\u04d3\u04b2\u04b2\u0491\u049f\u04c0\u04c1\u04ab\u04cf\u04da\u04a1\u04a2", (byte) 51, 67);
             break;
           case 1:
             encodedStrings[0] = TokenDecoder.unscramble("\u0545\u053a\u054b\u0533\u0547\u055c\u056b\u0527\u054f\u055f\u0570\u052e\u054e\u054f\u0540\u0553\u056c\u054b\u0577\u0552\u055b\u0556\u056e\u0573\u054c\u0580\u0562\u0584\u0536\u0561\u0587\u0563", (byte) 51, 69);
             encodedStrings[1] = ValueDecoder.unmask("\u0490\u0493\u0486\u04a0\u04c4\u049b\u04c5\u049f\u0481\u04a9\u04ad\u04ae\u04bb\u04a9\u04c6\u04b4\u0492\u04b9\u04ba\u0493\u04a9\u04bd\u049b\u04d1\u04b6\u04da\u04cb\u04ce\u04b4\u04c2\u04a3\u04c6\u04d1\u04e5\u04b8\u04e3\u04e7\u04d9\u04e1\u04c2\u04c9\u04cf\u04c1\u04b6", (byte) 51, 68);
             encodedStrings[2] = CipherDecoder.unmask("\u04bc\u04c2\u0488\u049a\u04a0\u0485\u04c5\u0487\u0499\u048c\u0488\u0496", (byte) 51, 68);
             encodedStrings[3] = CipherDecoder.unscramble("\u0559\u0533\u0565\u0539\u055f\u0537\u0544\u0570\u0559\u055f\u0546\u0537", (byte) 51, 69);
             encodedStrings[4] = ShardDecoder.unmask("\u047d\u047f\u04a7\u04bf\u0493\u049a\u04ad\u0487\u0486\u04ae\u049d\u04a2\u04a0\u04af\u04a4\u04b2\u04d1\u04a6\u04a1\u04d2\u04c6\u04b7\u04c8\u04d8\u04ab\u04be\u04aa\u04b0\u04b5\u049d\u04e5\u04b1\u04e5\u04bb\u04da\u04e6\u04bf\u04c3\u04b6\u04db\u04c3\u04c3\u04b1\u04b2\u04dd\u04f2\u04f4\u04ec\u04b3\u04cd\u04ce\u04fb\u04b9\u04ea\u04c1\u04c2", (byte) 51, 68);
             encodedStrings[5] = ShardDecoder.decipher("\u0543\u055d\u0526\u0522\u054a\u054b\u0536\u054e\u053e\u054a\u0560\u0537", (byte) 51, 70);
             encodedStrings[6] = SegmentDecoder.decode("\u0127\u012a\u011d\u0137\u015b\u0132\u015c\u0136\u0118\u0140\u0147\u0135\u0160\u013f\u013e\u0159\u0167\u0121\u015f\u0139\u014b\u015f\u0169\u0169\u0173\u0157\u0160\u0166\u0146\u013b\u0152\u0156\u0156\u0157\u015e\u0175\u016c\u016b\u0174\u0170\u013e\u0139\u0147\u014d", (byte) 51, 65);
             encodedStrings[7] = LiteralDecoder.decipher("\u0531\u0534\u0527\u0541\u0565\u053c\u0566\u0540\u0522\u054a\u054e\u0574\u0553\u055d\u0572\u0575\u0544\u0532\u0563\u0578\u0567\u0546\u054f\u0553\u055f\u0537\u053f\u057e\u053b\u0566\u0542\u0565\u0566\u055f\u0553\u0583\u053e\u0588\u0545\u0583\u0542\u0581\u0566\u0557", (byte) 51, 70);
             encodedStrings[8] = FieldDecoder.restore("\u0135\u0156\u012e\u0113\u011a\u0133\u011a\u0162\u015e\u0147\u0144\u012d", (byte) 51, 66);
             encodedStrings[9] = PieceDecoder.decode("\u0129\u0157\u0141\u014b\u014a\u0154\u0154\u013b\u0137\u0164\u0140\u012d", (byte) 51, 65);
             encodedStrings[10] = FragmentDecoder.decode("\u0138\u0160\u0151\u0154\u011a\u0120\u0157\u0131\u0118\u0140\u0134\u0161\u0168\u0145\u0142\u0163\u013e\u0140\u0166\u0144\u0149\u0161\u0138\u0139", (byte) 51, 65);
             break;
           case 2:
             encodedStrings[0] = CellDecoder.unmask("\u0483\u0482\u04bf\u0480\u04ca\u048b\u04c2\u04c9\u04bb\u04b0\u04cb\u0496", (byte) 51, 68);
             break;
           case 4:
             encodedStrings[0] = PoolDecoder.restore("\u014a\u0148\u0155\u0135\u0153\u0121\u015e\u011b\u0167\u0142\u015f\u0152\u0133\u014c\u0138\u012c\u016a\u0146\u013e\u012d\u0160\u0161\u0138\u0139", (byte) 51, 66);
             break;
           default:
             break;
         }
       }
     } catch (Throwable thrown) {
       // Any failure, checked or not, escapes static initialization unchanged through rethrow, so
       // the class fails to initialize instead of running with an empty table.
       throw rethrow(thrown);
     }
   }
 
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws
       T {
     // The cast to T is erased, so the original Throwable is thrown as it is, even a checked one,
     // without being declared or wrapped.
     throw (T) thrown;
   }

   // Each of the following resolves the decryption method through a lazily linked call site.
   private static String originErrorText(int index, long seed) {
     // Cell 0 of CallSiteLinker.cells holds this accessor's linkage result. The first call
     // bootstraps it, and later calls reuse the cached call site or rethrow the cached
     // LinkageError.
     CallSiteLinker linked = CallSiteLinker.cells.get(0);
     if (linked == null) {
       try {
         // bootstrapHandle resolves c. site then invokes c with this lookup, a call-site name and
         // the (int, long) to String type, and checks that the call site it returns has exactly
         // that type.
         linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
       } catch (LinkageError error) {
         linked = CallSiteLinker.keep(0, null, error);
       }
     }
     try {
       // invokeExact requires the call's symbolic type to be exactly (int, long) to String. The
       // String cast and the int and long argument types supply that type, and changing either one
       // throws WrongMethodTypeException.
       return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
     } catch (Throwable thrown) {
       // pass rethrows whatever the target threw, without wrapping, including decryption
       // exceptions from a.
       throw CallSiteLinker.pass(thrown);
     }
   }

   private static MethodHandle bootstrapHandle() {
     // Cell 1 caches the handle to c that every accessor shares. A failed lookup is turned into a
     // LinkageError by failure and cached, so later calls rethrow it.
     CallSiteLinker linked = CallSiteLinker.cells.get(1);
     if (linked == null) {
       try {
         // The name and bootstrapType must match c exactly; renaming c or changing its parameters
         // breaks every accessor.
         linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(PlayerFactory.class, "c", bootstrapType()), null);
       } catch (ReflectiveOperationException error) {
         linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
       } catch (LinkageError error) {
         linked = CallSiteLinker.keep(1, null, error);
       }
     }
     return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
     // Mirrors c's signature: a lookup, a name and the requested type, returning Object.
     Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
     return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType siteType() {
     // The type of every linked site: an int index and a long seed in, the decrypted String out.
     Class<?>[] parameters = {int.class, long.class};
     return MethodType.methodType(String.class, parameters);
   }

   private static String playerErrorPrefix(int index, long seed) {
     // Same linkage scheme as originErrorText, using cell 2; of uses it for the first part of its
     // rejection message.
     CallSiteLinker linked = CallSiteLinker.cells.get(2);
     if (linked == null) {
       try {
         linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
       } catch (LinkageError error) {
         linked = CallSiteLinker.keep(2, null, error);
       }
     }
     try {
       return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
     } catch (Throwable thrown) {
       throw CallSiteLinker.pass(thrown);
     }
   }

   private static String playerErrorInfix(int index, long seed) {
     // Cell 3; supplies the text between the rejected object and its type name in of.
     CallSiteLinker linked = CallSiteLinker.cells.get(3);
     if (linked == null) {
       try {
         linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
       } catch (LinkageError error) {
         linked = CallSiteLinker.keep(3, null, error);
       }
     }
     try {
       return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
     } catch (Throwable thrown) {
       throw CallSiteLinker.pass(thrown);
     }
   }

   private static String nullTypeText(int index, long seed) {
     // Cell 4; supplies the text that of shows for a null argument.
     CallSiteLinker linked = CallSiteLinker.cells.get(4);
     if (linked == null) {
       try {
         linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
       } catch (LinkageError error) {
         linked = CallSiteLinker.keep(4, null, error);
       }
     }
     try {
       return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
     } catch (Throwable thrown) {
       throw CallSiteLinker.pass(thrown);
     }
   }

   private static String channelSeparator(int index, long seed) {
     // Cell 5; its result becomes the split pattern in sendPluginMessage, so a failure here stops
     // all parsing of String channel names.
     CallSiteLinker linked = CallSiteLinker.cells.get(5);
     if (linked == null) {
       try {
         linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
       } catch (LinkageError error) {
         linked = CallSiteLinker.keep(5, null, error);
       }
     }
     try {
       return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
     } catch (Throwable thrown) {
       throw CallSiteLinker.pass(thrown);
     }
   }

   private static String channelErrorPrefix(int index, long seed) {
     // Cell 6; the first part of the rejection message for an unsupported channel object.
     CallSiteLinker linked = CallSiteLinker.cells.get(6);
     if (linked == null) {
       try {
         linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
       } catch (LinkageError error) {
         linked = CallSiteLinker.keep(6, null, error);
       }
     }
     try {
       return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
     } catch (Throwable thrown) {
       throw CallSiteLinker.pass(thrown);
     }
   }

   private static String channelErrorInfix(int index, long seed) {
     // Cell 7; the text placed before the channel object's class name.
     CallSiteLinker linked = CallSiteLinker.cells.get(7);
     if (linked == null) {
       try {
         linked = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
       } catch (LinkageError error) {
         linked = CallSiteLinker.keep(7, null, error);
       }
     }
     try {
       return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
     } catch (Throwable thrown) {
       throw CallSiteLinker.pass(thrown);
     }
   }

   private static String sendModeErrorText(int index, long seed) {
     // Cell 8; the prefix for an unsupported SendMode.
     CallSiteLinker linked = CallSiteLinker.cells.get(8);
     if (linked == null) {
       try {
         linked = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
       } catch (LinkageError error) {
         linked = CallSiteLinker.keep(8, null, error);
       }
     }
     try {
       return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
     } catch (Throwable thrown) {
       throw CallSiteLinker.pass(thrown);
     }
   }

   private static String messageErrorPrefix(int index, long seed) {
     // Cell 9; the start of sendObject's rejection message.
     CallSiteLinker linked = CallSiteLinker.cells.get(9);
     if (linked == null) {
       try {
         linked = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
       } catch (LinkageError error) {
         linked = CallSiteLinker.keep(9, null, error);
       }
     }
     try {
       return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
     } catch (Throwable thrown) {
       throw CallSiteLinker.pass(thrown);
     }
   }

   private static String messageErrorInfix(int index, long seed) {
     // Cell 10; the text placed before the rejected object's class name in sendObject.
     CallSiteLinker linked = CallSiteLinker.cells.get(10);
     if (linked == null) {
       try {
         linked = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
       } catch (LinkageError error) {
         linked = CallSiteLinker.keep(10, null, error);
       }
     }
     try {
       return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
     } catch (Throwable thrown) {
       throw CallSiteLinker.pass(thrown);
     }
   }

   private static String sendTextErrorText(int index, long seed) {
     // Cell 11, the highest index in cells; the message for sendText.
     CallSiteLinker linked = CallSiteLinker.cells.get(11);
     if (linked == null) {
       try {
         linked = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
       } catch (LinkageError error) {
         linked = CallSiteLinker.keep(11, null, error);
       }
     }
     try {
       return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
     } catch (Throwable thrown) {
       throw CallSiteLinker.pass(thrown);
     }
   }
 
   /**
    * Holds one linkage outcome, either a value or the LinkageError raised while producing it, so a
    * failure is reported the same way on every later call.
    */
   private static final class CallSiteLinker {
 
     /**
      * Twelve cells, indices 0 to 11: cell 1 for the bootstrap handle and one cell for each of the
      * other accessors.
      */
     static final AtomicReferenceArray<CallSiteLinker> cells;
     final Object value;
     final LinkageError error;
 
     CallSiteLinker(Object value, LinkageError error) {
       this.value = value;
       this.error = error;
     }
 
     static CallSiteLinker keep(int cell, Object value, LinkageError error) {
       // compareAndSet keeps only the first result stored. A thread that loses the race gets the
       // winner's result from the get that follows, so all callers share one call site or one
       // error.
       cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
       return cells.get(cell);
     }
 
     Object get() {
       // A cached failure is rethrown on each call; linkage is not retried.
       if (this.error != null) {
         throw this.error;
       } else {
         return this.value;
       }
     }
 
     static Object site(MethodHandle bootstrap, Object... arguments) {
       try {
         // The arguments are lookup, name and type, so arguments[2] is the MethodType the call
         // site must match.
         Object made = bootstrap.invokeWithArguments(arguments);
         if (!(made instanceof CallSite)) {
           throw new ClassCastException();
         } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
           throw new WrongMethodTypeException();
         } else {
           return made;
         }
       } catch (Error error) {
         throw error;
       } catch (Throwable thrown) {
         throw new BootstrapMethodError(thrown);
       }
     }
 
     static Object constant(MethodHandle bootstrap, Object... arguments) {
       try {
         // Accepts only bootstrap methods whose first parameter is a Lookup and that take at least
         // two parameters. The result goes through an identity handle for the class in
         // arguments[2], which casts it to that class.
         if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
           return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } else {
           throw new BootstrapMethodError();
         }
       } catch (Error error) {
         throw error;
       } catch (Throwable thrown) {
         throw new BootstrapMethodError(thrown);
       }
     }
 
     static LinkageError failure(ReflectiveOperationException thrown) {
       // A LinkageError cause is returned as it is. Otherwise the exception kind picks the error:
       // IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
       // NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else gives
       // IncompatibleClassChangeError.
       if (thrown.getCause() instanceof LinkageError) {
         return (LinkageError) thrown.getCause();
       } else {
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
 
         // The new error's cause is the original's cause when there is one, and otherwise the
         // original exception itself.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
       }
     }
 
     static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
       // Uses the same erased-cast rethrow as the outer rethrow, so checked exceptions from
       // invokeExact leave the accessors unwrapped.
       throw (T) thrown;
     }
 
     static {
       // The size must cover the highest cell index in use, which is 11.
       cells = new AtomicReferenceArray<>(12);
     }
   }
 }
