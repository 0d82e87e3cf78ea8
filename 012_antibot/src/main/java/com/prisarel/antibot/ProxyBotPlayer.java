/*
 * Wraps one connected Velocity Player behind the PlayerSession interface and forwards each session
 * call to a single Player, ProxyServer or plugin method: titles, action-bar text, chat, plugin
 * messages, commands, disconnects, ping, permissions, locale and address. Wrappers come from the
 * static factory of, which resolves a name or Player and goes through the synchronized
 * getOrCreate, which reads the shared players map and may log the calling frame. Error and display
 * text comes from a static table of 15 Base64 ciphertexts filled during class initialization. Each
 * linkedString method binds a call site once, and that site decrypts an entry on first use and
 * caches the plaintext.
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

public class ProxyBotPlayer implements PlayerSession {
   /**
    * The Velocity player that every session call is forwarded to; it is fixed at construction.
    */
   private final Player player;
   private final ProxyServer proxy;
   /**
    * Used here only by getServerInfo, to obtain a scheduler.
    */
   private final AntiBotPlugin2 registry;
   /**
    * Random for each wrapper and separate from the player's own UUID returned by getUniqueId. It
    * takes part in equals, hashCode and toString, so two wrappers built separately for the same
    * Player are unequal unless their random UUIDs happen to match.
    */
   private final UUID uuid = UUID.randomUUID();
   /**
    * Null until the first getConnectionState call, which creates it; the same sender is reused
    * after that.
    */
   private PacketSender transport;
   /**
    * Shared by all wrappers and keyed by the Velocity Player; getOrCreate returns the stored
    * wrapper for a player when one is present. It is assigned last in the static initializer.
    */
   static final Map<Player, ProxyBotPlayer> players;
   /**
    * Plaintext cache parallel to encodedStrings. Entry i stays null until a(i, ...) first decrypts
    * it, and every later lookup of i returns the same String.
    */
   private static String[] decodedStrings;
   /**
    * Base64 ciphertexts, one for each table index from 0 to 14. initStrings writes them during
    * class initialization and a reads them.
    */
   private static String[] encodedStrings;
   /**
    * Set inside initStrings. Its XOR with a fixed mask becomes the 64-bit seed whose eight bytes
    * form the table's DES key.
    */
   private static long stringKey;
   /**
    * This field and the ones below are computed once, by bit reversal or rotation of a literal;
    * for example, Integer.reverse(0) is 0. An int used as a table index is paired with a long
    * seed, often the XOR of two fields, which a turns into a decryption key. The other ints act as
    * sizes, array indices, character codes or flags tested against zero.
    */
   private static int flagSeven = Integer.reverse(0);
   private static int flagTwo;
   private static long keyBaseA;
   private static int flagE;
   private static int flagMaskA;
   private static int markerSeedA;
   private static long sizeH;
   private static int indexI;
   private static int keyBaseC;
   private static long keyBaseD;
   private static long limitL;
   private static long markerB;
   private static long errorCodeA;
   private static int splitCode;
   private static int splitMask;
   private static long splitSeed;
   private static int namespacedParts;
   private static int namespaceIndex;
   private static int channelNameIndex;
   private static int channelErrorCode;
   private static long channelErrorSeed;
   private static long channelErrorMask;
   private static int channelTypeCode;
   private static long channelTypeSeed;
   private static long channelTypeMask;
   private static int modeErrorCode;
   private static long modeErrorSeed;
   private static long modeErrorMask;
   private static int tableD;
   private static int seedE;
   private static int limitF;
   private static int seedAg;
   private static int seedAh;
   private static int otherTypeResult;
   private static int equalResult;
   private static int unequalResult;
   private static int hashSize;
   private static int uuidIndex;
   private static int playerIndex;
   private static int strCode;
   private static long strSeed;
   private static int strSepCode;
   private static long strSepSeed;
   private static int closingChar;
   private static int argCode;
   private static long argSeed;
   private static int sepCode;
   private static long sepSeed;
   private static long sepMask;
   private static int nullCode;
   private static long nullSeed;
   private static long nullMask;
   private static int stackIndex;
   private static int count;
   private static int stackCode;
   private static long stackSeed;
   private static long stackMask;
   private static int typeCode;
   private static long typeSeed;
   private static long typeMask;
   private static int argsSize;
   private static int nameIndex;
   private static int traceIndex;
   private static int unsupCode;
   private static long unsupSeed;
   private static long unsupMask;
   private static int decodedCount;
   private static int encodedCount;

   static {
      // The pattern (x >>> n | x << ~n + 1) is a right rotation by n mod 32, because ~n + 1 equals
      // -n and & ~0 changes nothing. Here 55 mod 32 is 23, and rotating -1 gives -1, so flagSeven
      // & flagTwo is 0.
      flagTwo = (-1 >>> 55 | -1 << ~55 + 1) & ~0;
      keyBaseA = Long.reverse(-5210037801703132065L);
      // Rotating 32768 (1 << 15) right by 207 mod 32 = 15 gives 1, so flagE != 0 is true in
      // sendObject.
      flagE = (32768 >>> 207 | 32768 << ~207 + 1) & ~0;
      flagMaskA = Integer.reverse(Integer.MIN_VALUE);
      // Rotating -1 by 65 mod 32 = 1 leaves -1. flagMaskA is Integer.reverse(MIN_VALUE) = 1, so
      // the first part of sendObject's message is table entry 1.
      markerSeedA = -1 >>> 65 | -1 << -65;
      sizeH = Long.reverse(-5210037801703132065L);
      // MIN_VALUE rotated right by 30 is 2, and keyBaseC is -1, so indexI & keyBaseC selects entry
      // 2.
      indexI = (Integer.MIN_VALUE >>> 222 | Integer.MIN_VALUE << ~222 + 1) & ~0;
      keyBaseC = (-1 >>> 245 | -1 << ~245 + 1) & ~0;
      keyBaseD = Long.reverse(-5210037801703132065L);
      // Long.reverse of 0x4C00000000000000 sets bits 1, 4 and 5, which gives 50. sendCommandData
      // multiplies each of its three time arguments by this value to get milliseconds.
      limitL = Long.reverse(5476377146882523136L);
      markerB = Long.reverse(5476377146882523136L);
      errorCodeA = Long.reverse(5476377146882523136L);
      // 24 rotated right by 3 is 3, because the bits pushed left past bit 31 are all zero. Masked
      // with splitMask (-1) it selects entry 3 as the split pattern in sendPluginMessage.
      splitCode = 24 >>> 67 | 24 << -67;
      splitMask = Integer.reverse(-1);
      splitSeed = Long.reverse(-5210037801703132065L);
      // 2048 rotated right by 10 is 2. A channel name must split into exactly two parts, taken
      // from indices 0 and 1, to become a namespaced identifier.
      namespacedParts = 2048 >>> 74 | 2048 << -74;
      namespaceIndex = Integer.reverse(0);
      channelNameIndex = Integer.reverse(Integer.MIN_VALUE);
      // Reversing 1 << 29 gives 4. This is the entry that opens the bad-type message in
      // sendPluginMessage.
      channelErrorCode = Integer.reverse(536870912);
      channelErrorSeed = Long.reverse(122224157103535199L);
      channelErrorMask = Long.reverse(-5332261958806667264L);
      // 640 is 5 << 7, so rotating it right by 39 mod 32 = 7 gives 5, the entry placed before the
      // class name in that message.
      channelTypeCode = (640 >>> 39 | 640 << ~39 + 1) & ~0;
      channelTypeSeed = Long.reverse(122224157103535199L);
      channelTypeMask = Long.reverse(-5332261958806667264L);
      // 1610612736 is 0x60000000; reversed it is 6, the entry that opens the bad-mode message.
      modeErrorCode = Integer.reverse(1610612736);
      modeErrorSeed = Long.reverse(122224157103535199L);
      modeErrorMask = Long.reverse(-5332261958806667264L);
      // tableD = 2, seedE = 0, limitF = 47 (Integer.reverse of 0xF4000000 sets bits 0 to 3 and bit
      // 5) and seedAg = 1 together control the prefix strip in setBrand.
      tableD = Integer.reverse(1073741824);
      seedE = (0 >>> 254 | 0 << -254) & ~0;
      limitF = Integer.reverse(-201326592);
      seedAg = 67108864 >>> 218 | 67108864 << -218;
      // 64 rotated right by 6 is 1, so getServerInfo passes true to getScheduler.
      seedAh = (64 >>> 198 | 64 << ~198 + 1) & ~0;
      // otherTypeResult 0, equalResult 1 and unequalResult 0 give equals its results of false,
      // true and false.
      otherTypeResult = (0 >>> 242 | 0 << -242) & ~0;
      equalResult = Integer.reverse(Integer.MIN_VALUE);
      unequalResult = Integer.reverse(0);
      // hashSize 2, with uuidIndex 0 and playerIndex 1 (16 rotated right by 4), sets out the array
      // that hashCode passes to Objects.hash.
      hashSize = Integer.reverse(1073741824);
      uuidIndex = Integer.reverse(0);
      playerIndex = 16 >>> 132 | 16 << ~132 + 1;
      // strCode 7 and strSepCode 8 (256 rotated right by 5) select the two toString fragments.
      // closingChar is 65536000 (1000 << 16) rotated right by 19, which is 125, and it is appended
      // as a char.
      strCode = Integer.reverse(-536870912);
      strSeed = Long.reverse(-5210037801703132065L);
      strSepCode = (256 >>> 101 | 256 << ~101 + 1) & ~0;
      strSepSeed = Long.reverse(-5210037801703132065L);
      closingChar = (65536000 >>> 83 | 65536000 << ~83 + 1) & ~0;
      // argCode 9, sepCode 10 (1280 rotated right by 7) and nullCode 11 build the message that of
      // throws for an unsupported target.
      argCode = Integer.reverse(-1879048192);
      argSeed = Long.reverse(-5210037801703132065L);
      sepCode = (1280 >>> 7 | 1280 << ~7 + 1) & ~0;
      sepSeed = Long.reverse(122224157103535199L);
      sepMask = Long.reverse(-5332261958806667264L);
      nullCode = Integer.reverse(-805306368);
      nullSeed = Long.reverse(122224157103535199L);
      nullMask = Long.reverse(-5332261958806667264L);
      // stackIndex 3 and count 1 make getOrCreate log the frame at index min(3, length - 1).
      // stackCode 12 is the entry used when the trace is empty.
      stackIndex = Integer.reverse(-1073741824);
      count = Integer.MIN_VALUE >>> 95 | Integer.MIN_VALUE << ~95 + 1;
      stackCode = (201326592 >>> 216 | 201326592 << -216) & ~0;
      stackSeed = Long.reverse(122224157103535199L);
      stackMask = Long.reverse(-5332261958806667264L);
      // typeCode 13 is the log format entry, and argsSize 2 with nameIndex 0 and traceIndex 1 sets
      // out its arguments.
      typeCode = Integer.reverse(-1342177280);
      typeSeed = Long.reverse(122224157103535199L);
      typeMask = Long.reverse(-5332261958806667264L);
      argsSize = Integer.reverse(1073741824);
      nameIndex = (0 >>> 229 | 0 << ~229 + 1) & ~0;
      traceIndex = Integer.reverse(Integer.MIN_VALUE);
      // 1879048192 is 7 << 28, and rotating it right by 27 gives 14. This is the entry used by the
      // throwing packet sender.
      unsupCode = (1879048192 >>> 187 | 1879048192 << ~187 + 1) & ~0;
      unsupSeed = Long.reverse(122224157103535199L);
      unsupMask = Long.reverse(-5332261958806667264L);
      // Reversing 0xF0000000 gives 15, the size of both string arrays, which matches table indices
      // 0 to 14.
      decodedCount = Integer.reverse(-268435456);
      encodedCount = Integer.reverse(-268435456);
      // The counts must be set and the arrays allocated before initStrings writes into
      // encodedStrings. Moving these lines below initStrings would make class initialization fail.
      decodedStrings = new String[decodedCount];
      encodedStrings = new String[encodedCount];
      initStrings();
      // Created last, after the string table is ready.
      players = new ConcurrentHashMap<>();
   }

   @Override
   public boolean isOnline() {
      // Returns Velocity's isActive result for the wrapped player.
      return this.player.isActive();
   }

   @Override
   public <T> T provide() {
      // The cast is unchecked and erased. A caller that asks for a type the Player does not
      // implement gets a ClassCastException at its own assignment, not here.
      return (T)this.player;
   }

   @Override
   public PacketSender getConnectionState() {
      // Built on the first call. The sender accepts any packet and arguments, but every send
      // throws UnsupportedOperationException carrying table entry 14 (unsupCode), decrypted with
      // unsupSeed ^ unsupMask.
      if (this.transport == null) {
         this.transport = (packet, arguments) -> {
            throw new UnsupportedOperationException(linkedString0(unsupCode, unsupSeed ^ unsupMask));
         };
      }

      return this.transport;
   }

   @Override
   public boolean equals(Object o) {
      // Uses getClass equality rather than instanceof, so an instance of any other class never
      // matches. Null and foreign types take the otherTypeResult branch, which is false.
      if (o != null && this.getClass() == o.getClass()) {
         ProxyBotPlayer other = (ProxyBotPlayer)o;
         // Both the random wrapper uuid and the Player must match. The int fields turn the outcome
         // into true (1 & 1) or false (0 & 1).
         return Objects.equals(this.uuid, other.uuid) && Objects.equals(this.player, other.player) ? (equalResult & 1) != 0 : (unequalResult & 1) != 0;
      } else {
         return otherTypeResult != 0;
      }
   }

   @Override
   public String getBrand() {
      // Returns the player's username, the same value that prefix returns.
      return this.player.getUsername();
   }

   @Override
   public void sendCommandData(String title, String subTitle, int fadeIn, int stay, int fadeOut) {
      // Legacy-formatted text is turned into components, and each time argument is scaled by 50.
      // For example, fadeIn 10, stay 70 and fadeOut 20 give 500 ms, 3500 ms and 1000 ms. Each
      // product is a long because the multiplier is a long, so large values do not wrap at int
      // range.
      this.player.showTitle(Title.title(LegacyComponents.deserialize3(title), LegacyComponents.deserialize3(subTitle), Title.Times.of(Duration.ofMillis(fadeIn * limitL), Duration.ofMillis(stay * markerB), Duration.ofMillis(fadeOut * errorCodeA))));
   }

   @Override
   public void setBrand(String command) {
      // A command of at least two characters whose first character has code 47 loses that
      // character; for example, "/help" runs as "help". The length check comes first, so an empty
      // or one-character string is passed through unchanged and charAt never runs on an empty
      // string.
      if (command.length() >= tableD && command.charAt(seedE) == limitF) {
         command = command.substring(seedAg);
      }

      // Runs the command as the wrapped player through Velocity's command manager, asynchronously.
      // The returned future is not kept, so this method returns before the command finishes, and
      // its outcome is not seen here.
      this.proxy.getCommandManager().executeImmediatelyAsync(this.player, command);
   }

   @Override
   public void setLocale(String text) {
      // Shows the text in the player's action bar after legacy deserialization.
      this.player.sendActionBar(LegacyComponents.deserialize3(text));
   }

   @Override
   public CompletableFuture<Void> sendMessage2(String reason) {
      // The future is completed straight after disconnect is requested, so a caller waiting on it
      // does not wait for the connection to close.
      CompletableFuture<Void> future = new CompletableFuture<>();
      this.player.disconnect(LegacyComponents.deserialize3(reason));
      future.complete(null);
      return future;
   }

   @Override
   public void setDisplayName(String name) {
      // Passes the string to spoofChatInput, so the proxy handles it as chat input from the
      // player.
      this.player.spoofChatInput(name);
   }

   @Override
   public void sendObject(Object message) {
      // Strings go through deserialize2 with flagE, which is true, and Components are sent as they
      // are. Any other value throws IllegalArgumentException built from entries 1 and 2, the value
      // and its class name.
      if (message instanceof String) {
         this.player.sendMessage(LegacyComponents.deserialize2((String)message, flagE != 0));
      } else {
         if (!(message instanceof Component)) {
            throw new IllegalArgumentException(linkedString1(flagMaskA & markerSeedA, sizeH) + message + linkedString2(indexI & keyBaseC, keyBaseD) + message.getClass().getCanonicalName());
         }

         this.player.sendMessage((Component)message);
      }

   }

   public static ProxyBotPlayer of(AntiBotPlugin2 plugin, ProxyServer server, Object target) {
      if (target instanceof String) {
         // Names are lower-cased with Locale.ENGLISH, so the result does not depend on the default
         // locale's case rules. An unknown name gives null rather than an exception.
         return server.getPlayer(((String)target).toLowerCase(Locale.ENGLISH)).map((player) -> {
            return getOrCreate(plugin, server, player);
         }).orElse(null);
      } else if (target instanceof Player) {
         // A Player goes straight to getOrCreate, with no lookup.
         return getOrCreate(plugin, server, (Player)target);
      } else {
         // Any other target throws, including null. For a null target, entry 11 stands in place of
         // the class name, so building the message does not call getClass on null.
         throw new IllegalArgumentException(linkedString3(argCode, argSeed) + target + linkedString4(sepCode, sepSeed ^ sepMask) + (target != null ? target.getClass().getCanonicalName() : linkedString5(nullCode, nullSeed ^ nullMask)));
      }
   }

   /**
    * Private: new instances are made only through create, which getOrCreate, and through it of,
    * calls.
    */
   private ProxyBotPlayer(AntiBotPlugin2 registry, Player player, ProxyServer proxy) {
      super();
      this.registry = registry;
      this.player = player;
      this.proxy = proxy;
   }

   @Override
   public int getProtocolVersion() {
      // getPing returns a long, and the cast to int keeps only its low 32 bits.
      return (int)this.player.getPing();
   }

   @Override
   public void setName(String name) {
      // Every call throws. flagSeven & flagTwo is 0 & -1 = 0, so the message is table entry 0
      // decrypted with keyBaseA as the seed.
      throw new UnsupportedOperationException(linkedString14(flagSeven & flagTwo, keyBaseA));
   }

   @Override
   public void disconnect() {
      // Only clears the player's title through resetTitle; the connection stays open.
      this.player.resetTitle();
   }

   @Override
   public boolean isSilenced(String permission) {
      // Delegates to Velocity's permission check with the given string.
      return this.player.hasPermission(permission);
   }

   @Override
   public Optional<String> getOptionalName() {
      // Optional.of means the result is never empty. It holds the IETF language tag, from
      // Locale.toLanguageTag, of the locale in the client's reported settings.
      return Optional.of(this.player.getPlayerSettings().getLocale().toLanguageTag());
   }

   @Override
   @Nullable
   public InetSocketAddress findAddress() {
      // Returns the remote socket address Velocity holds for the connection; the annotation tells
      // callers to allow for null.
      return this.player.getRemoteAddress();
   }

   @Override
   public TaskScheduler getServerInfo() {
      // seedAh is 1, so the registry is always asked for getScheduler(true).
      return this.registry.getScheduler(seedAh != 0);
   }

   static ProxyBotPlayer create(AntiBotPlugin2 plugin, ProxyServer proxy, Player player) {
      // Every call builds a fresh wrapper with a new random uuid; this method does no map lookup
      // itself.
      return new ProxyBotPlayer(plugin, player, proxy);
   }

   @Override
   public String prefix() {
      // Returns the same username as getBrand.
      return this.player.getUsername();
   }

   @Override
   public void sendPluginMessage(PacketState<?> currentPacketState, ConnectionMode channel, Object type, byte[] data) {
      ChannelIdentifier identifier;
      if (type instanceof String) {
         String name = (String)type;
         // The split pattern is table entry 3 (splitCode & splitMask = 3 & -1). String.split
         // treats it as a regular expression and drops trailing empty parts.
         String[] parts = name.split(linkedString8(splitCode & splitMask, splitSeed));
         // Exactly two parts become a namespaced MinecraftChannelIdentifier from parts 0 and 1.
         // One part, or three or more, keeps the whole name as a LegacyChannelIdentifier.
         identifier = parts.length == namespacedParts ? MinecraftChannelIdentifier.create(parts[namespaceIndex], parts[channelNameIndex]) : new LegacyChannelIdentifier(name);
      } else {
         if (!(type instanceof ChannelIdentifier)) {
            // For a value that is neither a String nor a ChannelIdentifier, the message joins
            // entries 4 and 5 with the value and its class name.
            throw new IllegalArgumentException(linkedString9(channelErrorCode, channelErrorSeed ^ channelErrorMask) + type + linkedString10(channelTypeCode, channelTypeSeed ^ channelTypeMask) + type.getClass().getCanonicalName());
         }

         identifier = (ChannelIdentifier)type;
      }

      switch (channel) {
         // GLOBAL sends the message on the player's own proxy connection.
         case GLOBAL -> this.player.sendPluginMessage(identifier, data);
         // CURRENT targets the backend server the player is on. Nothing is sent when there is no
         // current server, and the send is also skipped when that server's connected-player
         // collection is empty.
         case CURRENT -> this.player.getCurrentServer().ifPresent((connection) -> {
            if (!connection.getServer().getPlayersConnected().isEmpty()) {
               connection.sendPluginMessage(identifier, data);
            }

         });
         // Any other mode throws, with entry 6 followed by the mode. A null channel fails before
         // this point, because switching on a null enum throws NullPointerException.
         default -> throw new IllegalArgumentException(linkedString11(modeErrorCode, modeErrorSeed ^ modeErrorMask) + channel);
      }

   }

   @Override
   public String toString() {
      // Builds entry 7, then the Player's own toString, entry 8, the random uuid and finally
      // character 125.
      return linkedString6(strCode, strSeed) + this.player + linkedString7(strSepCode, strSepSeed) + this.uuid + (char)closingChar;
   }

   @Override
   public UUID getUniqueId() {
      // Returns the wrapped player's own UUID, not the random uuid field that equals and hashCode
      // use.
      return this.player.getUniqueId();
   }

   @Override
   public int hashCode() {
      // Same as Objects.hash(uuid, player), which agrees with equals because equals compares the
      // same two fields.
      Object[] values = new Object[hashSize];
      values[uuidIndex] = this.uuid;
      values[playerIndex] = this.player;
      return Objects.hash(values);
   }

   private static synchronized ProxyBotPlayer getOrCreate(AntiBotPlugin2 plugin, ProxyServer proxy, Player player) {
      // The method is static and synchronized, so concurrent calls are serialized on the class
      // lock while the map is checked.
      ProxyBotPlayer bot = players.get(player);
      if (bot != null) {
         return bot;
      } else {
         // A stack trace is captured only when the logger is enabled, so the cost of new Exception
         // stays off the normal path.
         if (ErrorLogger.isEnabled()) {
            StackTraceElement[] elements = (new Exception()).getStackTrace();
            // Frame 0 is getOrCreate itself, so index 3 is three calls further up. Taking the min
            // with length - 1 (count is 1) keeps the index inside a short trace, and an empty
            // trace logs entry 12 instead.
            String stack = elements.length > 0 ? elements[Math.min(stackIndex, elements.length - count)].toString() : linkedString12(stackCode, stackSeed ^ stackMask);
            String format = linkedString13(typeCode, typeSeed ^ typeMask);
            Object[] args = new Object[argsSize];
            args[nameIndex] = player.getUsername();
            args[traceIndex] = stack;
            // Logs the username and that frame with format entry 13.
            ErrorLogger.log(format, args);
         }

         // Reached only when the map has no entry for the player; a new wrapper is returned.
         return create(plugin, proxy, player);
      }
   }

   // Decrypts an entry of the string table on first use; linked by name from c(...).
   private static String a(int i, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's seed is XORed with two fixed constants to give the key seed. The index i must
      // lie between 0 and 14 for the array reads below.
      long keySeed = seed ^ 0x6dL ^ 0x46c139e3a970c2b0L;
      // Decryption runs only on a cache miss. Later calls for the same index return the stored
      // String, whatever seed they pass.
      if (decodedStrings[i] == null) {
         Cipher c;
         SecretKeyFactory skf;
         try {
            // The cipher and key factory are looked up on each miss, and any failure to obtain
            // them becomes a RuntimeException.
            c = Cipher.getInstance(new String(new byte[]{(byte) (51 + 17), (byte) (4 + 65), 83, 47, (byte) (41 + 26), (byte) (9 + 57), (byte) (33 + 34), (byte) (11 + 36), (byte) (62 + 18), (byte) (61 + 14), (byte) (36 + 31), (byte) (33 + 50), (byte) (52 + 1), (byte) (51 + 29), (byte) (12 + 85), (byte) (49 + 51), (byte) (85 + 15), (byte) (39 + 66), (byte) (103 + 7), (byte) (5 + 98)}, StandardCharsets.UTF_8));
            skf = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (41 + 27), 69, 83}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(CipherErrorDecoder.decode("\u0442\u044f\u044e\u0411\u0451\u044d\u0448\u0451\u045c\u044b\u0418\u044b\u0459\u0460\u0456\u0450\u045e\u0464\u0420\u07a4\u07ac\u07bb\u07a8\u0789\u07b2\u07bf\u0799\u07bd\u07bb", (byte) 14, 67));
         }

         // The 64-bit key seed is split into eight bytes, most significant first. Byte 0 is bits
         // 63..56 and byte j is (seed << 8j) >>> 56, so 0x0102030405060708 gives 1, 2, ... 8.
         byte[] key = new byte[8];
         key[0] = (byte)((int)(keySeed >>> 56));

         for(int j = 1; j < 8; ++j) {
            key[j] = (byte)((int)(keySeed << j * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, and the DESKeySpec uses the eight bytes as the key.
         c.init(2, skf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
         // Base64-decodes the stored entry and decrypts it in a single doFinal; the checked
         // exceptions that a declares come from these calls.
         byte[] decrypt = c.doFinal(Base64.getDecoder().decode(encodedStrings[i]));
         // The UTF-8 plaintext is cached under index i.
         decodedStrings[i] = new String(decrypt, StandardCharsets.UTF_8);
      }

      return decodedStrings[i];
   }

   // Bootstrap for the string call sites; looked up by name in bootstrapHandle().
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      // Returns a MutableCallSite whose target is a static method of this class, found through the
      // given lookup and adapted with asType to the requested type. A call through the site with
      // (int, long) therefore reaches that method. The name argument is used only in the error
      // message.
      try {
         return new MutableCallSite(lookup.findStatic(ProxyBotPlayer.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ChatStringsB.decode("\u0507\u0529\u052b\u050b\u052f\u054e\u0546\u055c\u0548\u0517\u0555\u054b\u0559\u0553\u051c\u0541\u0563\u0562\u055a\u0560\u055a\u052f", (byte) 35, 70), ProxyBotPlayer.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // A lookup failure is wrapped, with the call-site name and type appended to the message.
         throw new RuntimeException(StringDecoderA2.decode("\u0481\u048e\u048d\u0450\u0490\u048c\u0487\u0490\u049b\u048a\u0457\u048a\u0498\u049f\u0495\u048f\u049d\u04a3\u045f\u07e3\u07eb\u07fa\u07e7\u07c8\u07f1\u07fe\u07d8\u07fc\u07fa\u0475", (byte) 35, 68) + name + StringDecoder42.decode("\u0519", (byte) 35, 70) + type.toString(), e);
      }
   }

   private static void initStrings() {
      try {
         // stringKey is set before it is used. XORing it with the same constant that a also
         // applies gives the table seed.
         stringKey = -419673879072715392L;
         long seed = stringKey ^ 0x46c139e3a970c2b0L;
         Cipher c = Cipher.getInstance(new String(new byte[]{(byte) (22 + 46), 69, (byte) (7 + 76), (byte) (23 + 24), (byte) (10 + 57), 66, (byte) (10 + 57), (byte) (4 + 43), (byte) (4 + 76), (byte) (28 + 47), (byte) (22 + 45), (byte) (43 + 40), (byte) (41 + 12), (byte) (28 + 52), (byte) (95 + 2), (byte) (92 + 8), (byte) (2 + 98), (byte) (4 + 101), (byte) (39 + 71), (byte) (31 + 72)}, StandardCharsets.UTF_8));
         SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (59 + 9), 69, (byte) (6 + 77)}, StandardCharsets.UTF_8));
         // The same most-significant-first split into eight key bytes as in a.
         byte[] key = new byte[8];
         key[0] = (byte)((int)(seed >>> 56));

         for(int j = 1; j < 8; ++j) {
            key[j] = (byte)((int)(seed << j * 8 >>> 56));
         }

         c.init(2, skf.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
         // stages is 1, so the loop runs once with stage 0, and that case fills entries 0 to 14.
         // Each entry is Base64 text that a later decrypts on demand.
         int stages = 1;

         for(int stage = 0; stage < stages; ++stage) {
            switch (stage) {
               case 0:
                  encodedStrings[0] = TextCipher.unscramble("\u01be\u01b7\u017d\u01bf\u01ab\u0198\u01a5\u01bd\u01af\u0183\u0186\u01ba\u0198\u01a5\u01ca\u019b\u01bd\u01cd\u01c9\u01c3\u01a7\u01c1\u0198\u0199", (byte) 99, 66);
                  encodedStrings[1] = StringVault.decrypt("\u0538\u054d\u050b\u055b\u0526\u0515\u0526\u052d\u0534\u051c\u0539\u0514\u0530\u0540\u052f\u0547\u0519\u0555\u0553\u0566\u0534\u0565\u055d\u056e\u0537\u056e\u0545\u0549\u0567\u0531\u056c\u0561\u056a\u0562\u0566\u0534\u057a\u056f\u0571\u0538\u0550\u0558\u054d\u0546", (byte) 99, 68);
                  encodedStrings[2] = GlyphDecoder.decrypt("\u052a\u0542\u0536\u0529\u0513\u0548\u0526\u0534\u052f\u051b\u051c\u0526", (byte) 99, 68);
                  encodedStrings[3] = CharShifter.decrypt("\u052f\u0553\u054c\u054d\u0549\u0546\u053a\u0518\u054d\u055f\u055f\u0526", (byte) 99, 68);
                  encodedStrings[4] = StringMask.decode("\u0520\u052e\u054f\u0545\u0549\u0548\u0516\u0556\u0530\u052c\u0533\u0556\u0515\u0550\u0544\u0520\u0533\u0521\u0562\u0547\u053f\u053f\u0568\u055e\u0527\u054e\u0565\u0567\u0552\u0574\u0530\u052c\u0557\u0563\u0535\u0539\u054f\u055b\u057d\u055f\u0557\u057b\u0561\u0546", (byte) 99, 67);
                  encodedStrings[5] = LiteralDecoder.decrypt("\u052a\u0542\u0536\u0529\u0513\u0548\u0526\u0534\u052f\u051b\u051c\u0526", (byte) 99, 68);
                  encodedStrings[6] = TokenDecoder.unscramble("\u019f\u01b4\u0172\u01c2\u018d\u017c\u018d\u0194\u019b\u0183\u01a1\u0192\u01cb\u01a4\u0188\u01b8\u019d\u01c1\u01af\u01c1\u01bb\u01bb\u01d3\u01ab\u01be\u01b8\u01d0\u01da\u01b2\u01b1\u01b8\u019a", (byte) 99, 66);
                  encodedStrings[7] = StringUnpacker.decrypt("\u052e\u052f\u0528\u052d\u053b\u0517\u0539\u053f\u0535\u055b\u0552\u0550\u0558\u0545\u0535\u0544\u0552\u053e\u0546\u053b\u0542\u055d\u054c\u052a\u052e\u052a\u0546\u0550\u052e\u0569\u0542\u0574\u0561\u054a\u0551\u0554\u0535\u052e\u0559\u0568\u0553\u0572\u0555\u0546", (byte) 99, 68);
                  encodedStrings[8] = TextUnscrambler.deobfuscate("\u058d\u0570\u0563\u0554\u058f\u055d\u0574\u0589\u0552\u058a\u058a\u05a4\u05a1\u05a5\u057b\u057b\u0587\u0562\u0568\u0584\u0596\u0575\u0572\u0573", (byte) 99, 70);
                  encodedStrings[9] = CharShifter.reveal("\u0579\u058e\u054c\u059c\u0567\u0556\u0567\u056e\u0575\u055d\u057a\u0597\u05a4\u0579\u0595\u057f\u0578\u059d\u058a\u05a8\u05a8\u05ad\u05a2\u057f\u058b\u05b0\u0569\u05a3\u05a5\u058c\u0590\u05ac\u0578\u058a\u0589\u05af\u0587\u0573\u05af\u057f\u05be\u0579\u05c0\u0587", (byte) 99, 69);
                  encodedStrings[10] = StringUnpacker.reveal("\u056b\u0583\u0577\u056a\u0554\u0589\u0567\u0575\u0570\u055c\u055d\u0567", (byte) 99, 69);
                  encodedStrings[11] = TextCipher.decode("\u0523\u0559\u0547\u0558\u0533\u0527\u0528\u0530\u0548\u0541\u0557\u0526", (byte) 99, 67);
                  encodedStrings[12] = SymbolDecoder.deobfuscate("\u0551\u059a\u0575\u057a\u059b\u056e\u0555\u0569\u055e\u057e\u0572\u0567", (byte) 99, 70);
                  encodedStrings[13] = TokenDecoder.deobfuscate("\u058d\u0563\u0586\u0579\u058a\u056a\u0557\u059a\u0558\u0572\u0580\u0561\u059d\u05a3\u0584\u05a8\u057e\u05a6\u0597\u057d\u05a5\u0581\u058b\u0577\u0568\u059f\u0581\u05ae\u0591\u05a7\u05ab\u05a3\u0574\u0583\u05b3\u05b8\u058b\u0593\u05a8\u058c\u058f\u05b9\u0593\u059a\u05a2\u057d\u0590\u05ba\u057f\u05b2\u05bb\u05b8\u05a1\u05ca\u05cd\u058f\u05ae\u05ba\u05c9\u05a2\u05bd\u0590\u0595\u05a7\u05cf\u05ba\u05b8\u05ce\u05c5\u0595\u05ac\u05b4\u05af\u05e0\u05d8\u05d4\u05ac\u05de\u05d8\u05d6\u05c6\u05c4\u05a5\u05d3\u05c8\u05ee\u05d9\u05a1\u05ec\u05ba\u05c7\u05bb\u05ee\u05ab\u05ee\u05f7", (byte) 99, 70);
                  encodedStrings[14] = CodePointDecoder.unmask("\u018f\u01b8\u019c\u0197\u01c3\u01a4\u01b1\u0199\u01c4\u0186\u01c4\u01b3\u01c8\u01c9\u0197\u01cb\u01b6\u01bb\u01a8\u01d2\u01cc\u01c1\u0198\u0199", (byte) 99, 65);
                  break;
               case 1:
                  encodedStrings[0] = TokenDecoder.reveal("\u0598\u0591\u0557\u0599\u0585\u0572\u057f\u0597\u0589\u055d\u055d\u0579\u056d\u059e\u0592\u05a0\u0583\u0563\u0579\u0574\u05a4\u056d\u0585\u0590\u05ab\u0582\u05b3\u0570\u0585\u0586\u05a5\u0581", (byte) 99, 69);
                  encodedStrings[1] = SymbolDecoder.deobfuscate("\u0579\u058e\u054c\u059c\u0567\u0556\u0567\u056e\u0575\u055d\u057a\u0555\u0571\u0581\u0570\u0588\u055a\u0596\u0594\u05a7\u0575\u05a6\u059e\u05af\u0578\u05af\u0586\u058a\u05a8\u0572\u05ad\u05a2\u05b1\u0599\u058e\u05b0\u0578\u05a5\u0586\u05ba\u05aa\u057d\u0581\u0587", (byte) 99, 70);
                  encodedStrings[2] = ScrambledText.unscramble("\u01b4\u0177\u01b6\u01bc\u019e\u017f\u01ba\u018f\u019c\u019d\u0187\u018d", (byte) 99, 66);
                  encodedStrings[3] = HiddenStrings.decode("\u0513\u0540\u050f\u050c\u0523\u054c\u0549\u0530\u054a\u052f\u0520\u0526", (byte) 99, 67);
                  encodedStrings[4] = StringRestorer.decrypt("\u0520\u052e\u054f\u0545\u0549\u0548\u0516\u0556\u0530\u052c\u0533\u0556\u0515\u0550\u0544\u0520\u0533\u0521\u0562\u0547\u053f\u053f\u0568\u055e\u0527\u054e\u0565\u0567\u0552\u0574\u0530\u052c\u0554\u0578\u0559\u0538\u0532\u0553\u054e\u0547\u0567\u0574\u0554\u054d\u0564\u0542\u0578\u0586\u0544\u0557\u0567\u0564\u0581\u057a\u0551\u0552", (byte) 99, 68);
                  encodedStrings[5] = StringMask.deobfuscate("\u0583\u0587\u0553\u0565\u059b\u0556\u0555\u056e\u0568\u0578\u057a\u0567", (byte) 99, 70);
                  encodedStrings[6] = TextRestorer.deobfuscate("\u0579\u058e\u054c\u059c\u0567\u0556\u0567\u056e\u0575\u055d\u057b\u056c\u05a5\u057e\u0562\u0592\u0577\u059b\u0589\u059b\u0595\u0587\u0581\u0589\u05a4\u05b2\u0569\u057e\u059c\u05a6\u058d\u058a\u058c\u0574\u05a9\u0588\u057b\u0573\u05b5\u0592\u05b5\u0597\u05a2\u0587", (byte) 99, 70);
                  encodedStrings[7] = TextRestorer.deobfuscate("\u056f\u0570\u0569\u056e\u057c\u0558\u057a\u0580\u0576\u059c\u0593\u0591\u0599\u0586\u0576\u0585\u0593\u057f\u0587\u057c\u0583\u059e\u058d\u056b\u056f\u056b\u0587\u0591\u056f\u05aa\u0583\u05b5\u0586\u05b3\u0577\u05bb\u05b5\u05bd\u0586\u058b\u058e\u05c2\u0578\u0599\u05b4\u057e\u057c\u0597\u05c5\u0592\u057c\u05b9\u05b8\u05a5\u0592\u0593", (byte) 99, 70);
                  encodedStrings[8] = StringUnpacker.unmask("\u01b3\u0196\u0189\u017a\u01b5\u0183\u019a\u01af\u0178\u01b0\u01b0\u0180\u01c8\u01c0\u0195\u0184\u01c5\u01a5\u01d1\u01b0\u01ca\u019b\u0198\u0199", (byte) 99, 65);
                  encodedStrings[9] = StringDecoder42.unscramble("\u019f\u01b4\u0172\u01c2\u018d\u017c\u018d\u0194\u019b\u0183\u01a0\u01bd\u01ca\u019f\u01bb\u01a5\u019e\u01c3\u01b0\u01ce\u01ce\u01d3\u01c8\u01a5\u01b1\u01d6\u018f\u01c9\u01cb\u01b2\u01b6\u01d2\u01d0\u01bb\u01e1\u01de\u019e\u01d3\u01c3\u01e0\u01a5\u019f\u01e2\u01ad", (byte) 99, 66);
                  encodedStrings[10] = HiddenStrings.unmask("\u01ad\u0188\u017a\u018c\u018b\u018c\u01a0\u017d\u0198\u019f\u01b2\u018d", (byte) 99, 65);
                  encodedStrings[11] = CipherErrorDecoder.reveal("\u058e\u058f\u0572\u0596\u0575\u0598\u057a\u057b\u0588\u0561\u055d\u0567", (byte) 99, 69);
                  encodedStrings[12] = KeyedStringDecoder.reveal("\u058f\u0556\u0588\u056a\u058d\u0571\u059b\u0596\u055d\u056f\u058f\u059e\u0572\u0598\u0591\u0598\u0564\u0561\u05a4\u0597\u0575\u05ab\u0572\u0573", (byte) 99, 69);
                  encodedStrings[13] = HiddenStrings.unscramble("\u01b3\u0189\u01ac\u019f\u01b0\u0190\u017d\u01c0\u017e\u0198\u01a6\u0187\u01c3\u01c9\u01aa\u01ce\u01a4\u01cc\u01bd\u01a3\u01cb\u01a7\u01b1\u019d\u018e\u01c5\u01a7\u01d4\u01b7\u01cd\u01d1\u01c9\u019a\u01a9\u01d9\u01de\u01b1\u01b9\u01ce\u01b2\u01b5\u01df\u01b9\u01c0\u01c8\u01a3\u01b6\u01e0\u01a5\u01d8\u01e1\u01de\u01c7\u01f0\u01f3\u01b5\u01d4\u01e0\u01ef\u01c8\u01e3\u01b6\u01bb\u01cd\u01f5\u01e0\u01de\u01f4\u01eb\u01bb\u01d2\u01da\u01d5\u0206\u01fe\u01fa\u01d2\u0204\u01fe\u01fc\u01ec\u01ea\u01cb\u01f9\u01ee\u0211\u0214\u0203\u01e3\u01ed\u0207\u0205\u0209\u01e5\u01d7\u021a\u01d5\u020f\u01fd\u01eb\u0216\u01f5\u01e2\u0206\u0212\u0203\u01fc\u01ed", (byte) 99, 66);
                  encodedStrings[14] = StringMask.decode("\u0528\u0551\u0535\u0530\u055c\u053d\u054a\u0532\u055d\u051f\u055e\u0555\u055d\u051b\u055e\u0530\u0542\u0544\u0535\u0564\u0539\u055a\u0531\u0532", (byte) 99, 67);
                  break;
               case 2:
                  encodedStrings[0] = OffsetDecoder.unmask("\u01b1\u01b2\u017d\u01ac\u01aa\u017e\u0195\u0183\u0194\u01c0\u01b2\u018d", (byte) 99, 65);
                  break;
               case 4:
                  encodedStrings[0] = LiteralDecoder.reveal("\u0556\u0598\u0576\u0551\u0573\u056e\u0588\u0578\u0575\u0571\u059a\u0563\u05a1\u05a0\u059c\u0571\u0580\u05a7\u0574\u057f\u057f\u0575\u0572\u0573", (byte) 99, 69);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Any Throwable, checked ones included, leaves unchanged through rethrow. Class
         // initialization then fails, and the JVM wraps any non-Error throwable in
         // ExceptionInInitializerError.
         throw rethrow(thrown);
      }
   }

   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to the type parameter T is erased, so a checked Throwable can be thrown without
      // being declared. The RuntimeException return type is never actually returned; it only lets
      // callers write throw rethrow(...).
      throw (T)thrown;
   }

   private static String linkedString0(int cacheIndex, long seed) {
      // Cell 0 caches this method's linked call site. On first use the site is bootstrapped
      // through c with a site name and the (int, long) to String type. A LinkageError is also
      // stored, so every later call rethrows that error instead of linking again.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            // keep uses compareAndSet, so when two threads link at the same moment the first
            // stored result wins and both use it.
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs exactly the (int, long) to String shape, which the int and long
         // arguments and the String cast supply. The cached plaintext for cacheIndex is returned.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(cacheIndex, seed);
      } catch (Throwable thrown) {
         // pass rethrows any Throwable from the target unchanged, whether checked or not.
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 holds the MethodHandle for the bootstrap method c, which every linkedString method
      // shares. failure converts reflective exceptions into a matching LinkageError before it is
      // cached.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ProxyBotPlayer.class, "c", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }
      // Throws the cached LinkageError if the lookup failed.
      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      // Matches c's signature exactly, (Lookup, String, MethodType) to Object, as findStatic
      // requires.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType siteType() {
      // The shape every site must have, (int, long) to String; site checks each bootstrapped
      // target against it.
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String linkedString1(int cacheIndex, long seed) {
      // Same scheme as linkedString0, using cell 2. Each linkedString method has its own cell, so
      // the sites are linked and cached independently; this one serves sendObject.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(cacheIndex, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String linkedString2(int cacheIndex, long seed) {
      // Cell 3, used by sendObject. The site name differs here, but c uses the name only in its
      // error message.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(3, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(cacheIndex, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String linkedString3(int cacheIndex, long seed) {
      // Cell 4, used by of for the start of its bad-target message.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(4, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(cacheIndex, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String linkedString4(int cacheIndex, long seed) {
      // Cell 5, used by of before the target's class name.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(5, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(cacheIndex, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String linkedString5(int cacheIndex, long seed) {
      // Cell 6, used by of when the target is null.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(6, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(cacheIndex, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String linkedString6(int cacheIndex, long seed) {
      // Cell 7, the opening fragment of toString.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(7, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(cacheIndex, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String linkedString7(int cacheIndex, long seed) {
      // Cell 8, the fragment that toString places between the player and the uuid.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(8, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(cacheIndex, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String linkedString8(int cacheIndex, long seed) {
      // Cell 9, which supplies the split pattern in sendPluginMessage.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(9, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(cacheIndex, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String linkedString9(int cacheIndex, long seed) {
      // Cell 10, the start of sendPluginMessage's bad-type message.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(10, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(cacheIndex, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String linkedString10(int cacheIndex, long seed) {
      // Cell 11, the fragment before the class name in that message.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(11, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(cacheIndex, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String linkedString11(int cacheIndex, long seed) {
      // Cell 12, the bad-mode message in sendPluginMessage.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(12, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(cacheIndex, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String linkedString12(int cacheIndex, long seed) {
      // Cell 13, the text getOrCreate logs when the stack trace is empty.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(13, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(cacheIndex, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String linkedString13(int cacheIndex, long seed) {
      // Cell 14, the log format used by getOrCreate.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(14, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(cacheIndex, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   private static String linkedString14(int cacheIndex, long seed) {
      // Cell 15, the message setName throws.
      CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(15, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(cacheIndex, seed);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   // Holds each linked call site (or its linkage failure) once per cell.
   private static final class CallSiteLinkage {
      /**
       * Sixteen cells: 0 and 2 to 15 belong to the linkedString methods, and 1 holds the bootstrap
       * handle. Each cell is written at most once.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(16);
      /**
       * value holds a CallSite or MethodHandle when linking succeeded. error is non-null only when
       * linking failed, and value is then null.
       */
      final Object value;
      final LinkageError error;

      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         // Installs the new entry only if the cell is still empty, then reads the cell back, so a
         // thread that loses the race gets the winner's entry, not its own.
         cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A stored linkage failure is thrown again on every access.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // Calls the bootstrap with (lookup, name, type), then requires the result to be a
            // CallSite whose target type equals the requested type in arguments[2].
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
            // Requires a bootstrap that takes at least two parameters with a Lookup first. It then
            // converts the result to the class in arguments[2] through an identity handle, so a
            // wrong type raises ClassCastException, which is wrapped as BootstrapMethodError.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as it is. Otherwise the exception type selects
         // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         // IncompatibleClassChangeError for every other type.
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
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

            // The new error's cause is the original cause when there is one, or else the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // The same erased-cast rethrow as the outer rethrow: the throwable leaves unchanged, and
         // the return type exists only so callers can write throw pass(...).
         throw (T)thrown;
      }
   }
}
