/*
 * Adapts a Velocity proxy Player to the PlayerSender interface, so callers can message, title,
 * disconnect, route plugin channel data and run commands for a player without touching the
 * Velocity API. findPlayer resolves a name or Player to a wrapper, and wrapPlayer keeps one
 * wrapper per Player in the shared players map. Error and separator texts come from helper methods
 * that each link a MethodHandle once per slot of CallSiteLinkage.cells through bootstrap. That
 * handle decrypts entries of encodedStrings and caches them in decodedStrings. The static block
 * must size both arrays and fill encodedStrings via initStrings before players is created.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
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
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.title.Title;

/**
 * Wraps one Player together with the ProxyServer it came from. Lombok generates a package-private
 * constructor taking the final fields in declaration order, player then proxyServer, which is the
 * order createPlayer passes them.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class VelocityPlayer implements PlayerSender {

  /**
   * Shared cache from Player to its wrapper, assigned last in the static block as a
   * ConcurrentHashMap. A wrapper fetched twice for the same Player is the same object, so
   * per-wrapper state such as fallbackHandler persists between lookups.
   */
  static final Map<Player, VelocityPlayer> players;
  final Player player;
  final ProxyServer proxyServer;
  /**
   * Filled lazily by getSession and null until its first call.
   */
  PacketSender7 fallbackHandler;

  /**
   * Synchronized on the class and backed by computeIfAbsent, so concurrent lookups for one Player
   * create at most one wrapper. The lambda parameter named players is the Player key, not the map.
   */
  private static synchronized VelocityPlayer wrapPlayer(ProxyServer proxyServer, Player player) {
    return players.computeIfAbsent(player, players -> createPlayer(proxyServer, players));
  }

  private static VelocityPlayer createPlayer(ProxyServer proxyServer, Player player) {
    return new VelocityPlayer(player, proxyServer);
  }

  @Override
  public String getName() {
    return this.player.getUsername();
  }

  @Override
  public UUID getUniqueId() {
    return this.player.getUniqueId();
  }

  @Override
  public InetSocketAddress getRemoteAddress() {
    return this.player.getRemoteAddress();
  }

  @Override
  public String getLocaleTag() {
    // Reads the locale from the client's settings and renders it as a BCP 47 tag, for example
    // en-US.
    return this.player.getPlayerSettings().getLocale().toLanguageTag();
  }

  @Override
  public String getDisplayName() {
    return this.player.getUsername();
  }

  @Override
  public <T> T getHandle() {
    // Unchecked cast: the handle is always the Velocity Player, so a caller asking for any other
    // type gets a ClassCastException where the result is used.
    return (T) this.player;
  }

  @Override
  public int getProtocolVersion() {
    return (int) this.player.getPing();
  }

  @Override
  public boolean hasPermission(String permission) {
    return this.player.hasPermission(permission);
  }

  @Override
  public void sendPluginData(BotPlugin<?> pluginWrapper, Mode3 mode, Object id, byte[] data) {
    ChannelIdentifier identifier;
    if (id instanceof String) {
      String idStr = (String) id;
      // String.split takes a regular expression, so the separator is read as a regex. When the id
      // splits into exactly channelPartCount pieces, two of them become the namespace and name of
      // a modern identifier; any other count keeps the whole string as a legacy channel.
      String[] split = idStr.split(separator(splitSeedA, splitSeedB));
      if (split.length == channelPartCount) {
        identifier = MinecraftChannelIdentifier.create(split[channelPartIndexA], split[channelPartIndexB]);
      } else {
        identifier = new LegacyChannelIdentifier(idStr);
      }
    } else if (id instanceof ChannelIdentifier) {
      identifier = (ChannelIdentifier) id;
    } else {
      // A null id fails both instanceof checks and reaches this branch, where id.getClass() throws
      // NullPointerException while the message is built.
      throw new IllegalArgumentException(invalidIdPrefix(channelErrorSeedB, seedY) + id + invalidIdSuffix(seedZ, seedAA ^ seedAB) + id.getClass().getCanonicalName());
    }
    switch (mode) {
      case FIRST:
        this.player.sendPluginMessage(identifier, data);
        break;
      case SECOND:
        // ifPresent makes this a no-op when the player is not connected to a backend server.
        this.player.getCurrentServer().ifPresent(target -> sendToServer(identifier, data, target));
        break;
      default:
        throw new IllegalArgumentException(unknownModePrefix(serverErrorSeedA, serverErrorSeedB) + mode);
    }
  }

  @Override
  public void setDisplayName(String command) {
    // Sends the text through the proxy as if the player had typed it in chat; no name is changed.
    this.player.spoofChatInput(command);
  }

  @Override
  public PacketSender7 getSession() {
    // Each handler returned here throws UnsupportedOperationException through unsupported when
    // invoked.
    if (this.fallbackHandler == null) {
      this.fallbackHandler = VelocityPlayer::unsupported;
    }
    return this.fallbackHandler;
  }

  @Override
  public void kick(String kickMessage) {
    // Always throws. The kickMessage argument is ignored, and the exception text comes from a
    // string helper fed errorSeedA and the XOR of two long seeds.
    throw new UnsupportedOperationException(kickMessage(errorSeedA, reverseSeedB ^ seedD));
  }

  @Override
  public void sendPacket(Object object) {
    if (object instanceof String) {
      // Plain strings are parsed as legacy formatted text, with useLegacyFormat != 0 passed as the
      // parser flag; Components go out unchanged.
      this.player.sendMessage(LegacyTextFormatter2.parseLegacy((String) object, useLegacyFormat != 0));
    } else if (object instanceof Component) {
      this.player.sendMessage((Component) object);
    } else {
      // A null object reaches this branch too, and getClass then throws NullPointerException while
      // the message is built.
      throw new IllegalArgumentException(invalidMessagePrefix(messageSeedA, messageSeedB ^ messageSeedC) + object + invalidMessageSuffix(messageSeedD, messageSeedE ^ messageSeedF) + object.getClass().getCanonicalName());
    }
  }

  @Override
  public void connect(String title, String subTitle, int fadeIn, int stay, int fadeOut) {
    // Shows the two texts as a title. Each int timing is multiplied by a long factor, so the
    // product is computed in long and cannot overflow int before Duration.ofMillis receives it.
    this.player.showTitle(Title.title(
        LegacyTextFormatter2.parseLegacy(title, titleFlag != 0),
        LegacyTextFormatter2.parseLegacy(subTitle, subtitleFlag != 0),
        Title.Times.of(
            Duration.ofMillis(fadeIn * fadeInMillisFactor),
            Duration.ofMillis(stay * stayMillisFactor),
            Duration.ofMillis(fadeOut * fadeOutMillisFactor))
    ));
  }

  @Override
  public void disconnect() {
    // Clears whatever title the player currently sees; the connection stays open.
    this.player.resetTitle();
  }

  @Override
  public void sendRaw(String message) {
    // Shows the parsed text in the action bar rather than in chat.
    this.player.sendActionBar(LegacyTextFormatter2.parseLegacy(message, actionBarFlag != 0));
  }

  @Override
  public boolean isVerified() {
    // Reports whether the player's connection is still active.
    return this.player.isActive();
  }

  @Override
  public CompletableFuture<Void> sendMessageAsync(String kickMessage) {
    // The future is completed before returning, independent of when the connection actually
    // closes.
    CompletableFuture<Void> future = new CompletableFuture<>();
    this.player.disconnect(LegacyTextFormatter2.parseLegacy(kickMessage, disconnectFlag != 0));
    future.complete(null);
    return future;
  }

  /**
   * Target of the fallback handler from getSession; it ignores its arguments and always throws.
   */
  private static void unsupported(Object object, Object[] args) {
    throw new UnsupportedOperationException(unsupportedMessage(unsupportedSeedA, unsupportedSeedB));
  }

  /**
   * Seeds and flags read by the methods above. Each int and long seed pair is passed to a string
   * helper, sometimes with the long formed as the XOR of two fields, as in kick. Only the four
   * fields on these lines get values before the static block runs; the rest are set there.
   */
  static int errorSeedA = 0 >>> 97 | 0 << ~97 + 1;
  static long reverseSeedB = Long.reverse(6528869109446194981L);
  static long seedD = Long.reverse(-7926335344172072960L);
  static int useLegacyFormat = 67108864 >>> 154 | 67108864 << ~154 + 1;
  static int messageSeedA;
  static long messageSeedB;
  static long messageSeedC;
  static int messageSeedD;
  static long messageSeedE;
  static long messageSeedF;
  static int actionBarFlag;
  static int titleFlag;
  static int subtitleFlag;
  static long fadeInMillisFactor;
  static long stayMillisFactor;
  static long fadeOutMillisFactor;
  static int disconnectFlag;
  static int splitSeedA;
  static long splitSeedB;
  static int channelPartCount;
  static int channelPartIndexA;
  static int channelPartIndexB;
  static int channelErrorSeedB;
  static long seedY;
  static int seedZ;
  static long seedAA;
  static long seedAB;
  static int serverErrorSeedA;
  static long serverErrorSeedB;
  static int commandMinLength;
  static int commandPrefixIndex;
  static int commandPrefixCode;
  static int commandPrefixLength;
  static int channelPrefixMask;
  static int fullMask;
  static long seedAK;
  static int chatMaskA;
  static long chatSeedA;
  static long chatSeedB;
  static int unsupportedSeedA;
  static long unsupportedSeedB;
  static int stringSlotCount;
  static int stringTableSize;
  /**
   * Plain-text cache filled by a(), one slot per index; null means that entry has not been
   * decrypted yet.
   */
  static String[] decodedStrings;
  /**
   * Base64 ciphertexts that a() decrypts; initStrings must fill them before a() is first reached.
   */
  static String[] encodedStrings;
  static long keySeed;

  /**
   * Fills encodedStrings during class initialization. It runs from the static block after both
   * arrays are allocated, because the slot assignments would otherwise hit a null array.
   */
  private static void initStrings() {
    try {
      keySeed = -6562323375001380518L;
      long keyState = keySeed ^ 0x693e7823e5e82ffL;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      byte[] sessionKey = new byte[8];
      // Splits keyState into eight bytes, most significant first: for a state of
      // 0x0102030405060708 the key bytes are 1 through 8. Byte i is shifted left by 8*i bits to
      // drop the higher bytes, then right by 56.
      sessionKey[0] = (byte) ((int) (keyState >>> 56));
      for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
        sessionKey[byteIndex] = (byte) ((int) (keyState << byteIndex * 8 >>> 56));
      }
      SecretKey key = keyFactory.generateSecret(new DESKeySpec(sessionKey));
      // Mode 2 is Cipher.DECRYPT_MODE.
      cipher.init(2, key, new IvParameterSpec(new byte[8]));
      int decrypted = 1;

      // decrypted bounds the rounds, and each round runs its case of the switch. Case 0 stores ten
      // entries into slots 0 to 9.
      for (int round = 0; round < decrypted; round++) {
        switch (round) {
          case 0:
            encodedStrings[0] = StringDecoderF2.decodeD("", (byte) 62, 68);
            encodedStrings[1] = StringDecoder12.decodeE("", (byte) 62, 69);
            encodedStrings[2] = StringDecryptor8.decodeC("", (byte) 62, 67);
            encodedStrings[3] = StringDecoderF.decodeA("", (byte) 62, 65);
            encodedStrings[4] = StringDecoderJ2.decodeC("", (byte) 62, 67);
            encodedStrings[5] = StringDecoderN.decodeC("", (byte) 62, 67);
            encodedStrings[6] = DescriptorDecoder.decodeD("", (byte) 62, 68);
            encodedStrings[7] = StringDecryptor7.decodeE("", (byte) 62, 69);
            encodedStrings[8] = StringDecoderH.decodeE("", (byte) 62, 69);
            encodedStrings[9] = StringDecoderH.decodeF("", (byte) 62, 70);
            break;
          case 1:
            encodedStrings[0] = CodeDecoder.decodeA("", (byte) 62, 65);
            encodedStrings[1] = StringDecoderJ2.decodeB("", (byte) 62, 66);
            encodedStrings[2] = StringDecoderD2.decodeA("", (byte) 62, 65);
            encodedStrings[3] = StringDecoder12.decodeA("", (byte) 62, 65);
            encodedStrings[4] = CodeDecoder.decodeE("", (byte) 62, 69);
            encodedStrings[5] = StringDecoderJ.decodeE("", (byte) 62, 69);
            encodedStrings[6] = StringDecoderC.decodeD("", (byte) 62, 68);
            encodedStrings[7] = StringDecryptor8.decodeB("", (byte) 62, 66);
            encodedStrings[8] = StringDecoder12.decodeF("", (byte) 62, 70);
            encodedStrings[9] = StringDecoderD.decodeE("", (byte) 62, 69);
            break;
          case 2:
            encodedStrings[0] = StringDecryptor8.decodeD("", (byte) 62, 68);
            break;
          case 4:
            encodedStrings[0] = StringDecoderB3.decodeD("", (byte) 62, 68);
            break;
          default:
            break;
        }
      }
    } catch (Throwable thrown) {
      // sneakyThrow rethrows checked exceptions unchanged. A non-Error failure here therefore
      // aborts class initialization as the cause of an ExceptionInInitializerError.
      throw sneakyThrow(thrown);
    }
  }

  // Rethrows any throwable without wrapping it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  static {
    // Order matters: every seed is set before the arrays are sized, and the arrays are allocated
    // before initStrings fills them. players is assigned last, so an exception from initStrings
    // stops initialization before the map exists.
    messageSeedA = Integer.reverse(Integer.MIN_VALUE);
    messageSeedB = Long.reverse(6528869109446194981L);
    messageSeedC = Long.reverse(-7926335344172072960L);
    messageSeedD = (512 >>> 200 | 512 << -200) & ~0;
    messageSeedE = Long.reverse(6528869109446194981L);
    messageSeedF = Long.reverse(-7926335344172072960L);
    actionBarFlag = Integer.reverse(Integer.MIN_VALUE);
    titleFlag = Integer.reverse(Integer.MIN_VALUE);
    subtitleFlag = Integer.reverse(Integer.MIN_VALUE);
    fadeInMillisFactor = Long.reverse(5476377146882523136L);
    stayMillisFactor = Long.reverse(5476377146882523136L);
    fadeOutMillisFactor = Long.reverse(5476377146882523136L);
    disconnectFlag = 1048576 >>> 116 | 1048576 << ~116 + 1;
    splitSeedA = Integer.reverse(-1073741824);
    splitSeedB = Long.reverse(-3991539620091283675L);
    channelPartCount = (1073741824 >>> 189 | 1073741824 << ~189 + 1) & ~0;
    channelPartIndexA = (0 >>> 189 | 0 << -189) & ~0;
    channelPartIndexB = Integer.reverse(Integer.MIN_VALUE);
    channelErrorSeedB = 512 >>> 103 | 512 << ~103 + 1;
    seedY = Long.reverse(-3991539620091283675L);
    seedZ = Integer.reverse(-1610612736);
    seedAA = Long.reverse(6528869109446194981L);
    seedAB = Long.reverse(-7926335344172072960L);
    serverErrorSeedA = Integer.reverse(1610612736);
    serverErrorSeedB = Long.reverse(-3991539620091283675L);
    commandMinLength = 2048 >>> 170 | 2048 << ~170 + 1;
    commandPrefixIndex = Integer.reverse(0);
    commandPrefixCode = (3008 >>> 102 | 3008 << -102) & ~0;
    commandPrefixLength = 8192 >>> 205 | 8192 << ~205 + 1;
    channelPrefixMask = (7 >>> 32 | 7 << -32) & ~0;
    fullMask = (-1 >>> 25 | -1 << -25) & ~0;
    seedAK = Long.reverse(-3991539620091283675L);
    chatMaskA = (1073741824 >>> 27 | 1073741824 << -27) & ~0;
    chatSeedA = Long.reverse(6528869109446194981L);
    chatSeedB = Long.reverse(-7926335344172072960L);
    unsupportedSeedA = Integer.reverse(-1879048192);
    unsupportedSeedB = Long.reverse(-3991539620091283675L);
    stringSlotCount = 41943040 >>> 214 | 41943040 << -214;
    stringTableSize = (1310720 >>> 209 | 1310720 << -209) & ~0;
    // a() uses one index for both arrays, so any index it receives must fit within both lengths.
    decodedStrings = new String[stringSlotCount];
    encodedStrings = new String[stringTableSize];
    initStrings();
    players = new ConcurrentHashMap<Player, VelocityPlayer>();
  }

  @Override
  public void setServerName(String command) {
    // The length check runs first so charAt cannot go out of range. A command that starts with the
    // prefix character has its first commandPrefixLength characters stripped before execution.
    if (command.length() >= commandMinLength && command.charAt(commandPrefixIndex) == commandPrefixCode) {
      command = command.substring(commandPrefixLength);
    }
    // Runs the command as the player through the proxy command manager. The returned future is not
    // awaited, so this method returns before the command finishes.
    this.proxyServer.getCommandManager().executeImmediatelyAsync(this.player, command);
  }

  public static VelocityPlayer findPlayer(ProxyServer proxyServer, Object o) {
    if (o instanceof String) {
      // Names are lowercased with Locale.ENGLISH so the result does not depend on the default
      // locale. An unknown name yields null rather than an exception.
      return (VelocityPlayer) proxyServer.getPlayer(((String) o).toLowerCase(Locale.ENGLISH)).map(p -> wrapPlayer(proxyServer, p)).orElse(null);
    } else if (o instanceof Player) {
      return wrapPlayer(proxyServer, (Player) o);
    } else {
      // A null argument also lands here, where o.getClass() throws NullPointerException while the
      // message is built.
      throw new IllegalArgumentException(invalidTargetPrefix(channelPrefixMask & fullMask, seedAK) + o + invalidTargetSuffix(chatMaskA, chatSeedA ^ chatSeedB) + o.getClass().getCanonicalName());
    }
  }

  /**
   * Called from sendPluginData's SECOND branch with the player's current server connection.
   */
  static void sendToServer(ChannelIdentifier identifier, byte[] data, ServerConnection serverConnection) {
    // only forward while the backend server has connected players
    if (!serverConnection.getServer().getPlayersConnected().isEmpty()) {
      serverConnection.sendPluginMessage(identifier, data);
    }
  }

  /**
   * Holds the outcome of linking one helper: either the linked object or the LinkageError that
   * linking raised. Later calls replay the same result.
   */
  private static final class CallSiteLinkage {

    /**
     * Eleven slots, one per helper: 0 separator, 1 bootstrapHandle, 2 and 3 the invalid id texts,
     * 4 unknownModePrefix, 5 unsupportedMessage, 6 kickMessage, 7 and 8 the invalid message texts,
     * 9 and 10 the invalid target texts.
     */
    static final AtomicReferenceArray<CallSiteLinkage> cells
        = new AtomicReferenceArray<CallSiteLinkage>(11);
    private final Object value;
    private final LinkageError error;

    private CallSiteLinkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    static CallSiteLinkage keep(int index, Object value, LinkageError error) {
      // compareAndSet stores only into an empty slot. When threads race, the first stored outcome
      // wins, and every caller gets that one back.
      cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
      return cells.get(index);
    }

    Object get() {
      // A cached failure is thrown again on each call, so a slot that failed to link never
      // retries.
      if (error != null) throw error;
      return value;
    }

    /**
     * Runs the bootstrap with the lookup, name and type as args, and accepts the result only if it
     * is a CallSite whose target type equals args[2]. Any non-Error throwable becomes
     * BootstrapMethodError, which is a LinkageError, so it lands in the callers' catch.
     */
    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        Object result = bootstrap.invokeWithArguments(args);
        if (!(result instanceof CallSite)) {
          throw new ClassCastException();
        }
        CallSite site = (CallSite) result;
        if (!site.getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        }
        return result;
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Variant for constant bootstraps: demands a Lookup first parameter and at least two
     * parameters. It then passes the result through MethodHandles.identity of the class in
     * args[2], which checks that it converts to that type.
     */
    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2
            || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }
        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error e) {
        throw e;
      } catch (Throwable t) {
        throw new BootstrapMethodError(t);
      }
    }

    /**
     * Maps a reflective failure to the matching LinkageError. A cause that is already a
     * LinkageError is returned as is. Otherwise the checks run in order and a later match replaces
     * the default IncompatibleClassChangeError; for example, NoSuchMethodException becomes
     * NoSuchMethodError.
     */
    static LinkageError failure(ReflectiveOperationException source) {
      if (source.getCause() instanceof LinkageError) {
        return (LinkageError) source.getCause();
      }
      LinkageError error = new IncompatibleClassChangeError(source.getMessage());
      if (source instanceof IllegalAccessException) {
        error = new IllegalAccessError(source.getMessage());
      }
      if (source instanceof NoSuchMethodException) {
        error = new NoSuchMethodError(source.getMessage());
      }
      if (source instanceof NoSuchFieldException) {
        error = new NoSuchFieldError(source.getMessage());
      }
      // The new error keeps the underlying cause, or the reflective exception itself when it has
      // none.
      error.initCause(source.getCause() != null ? source.getCause() : source);
      return error;
    }

    /**
     * Rethrows t unchanged, including checked throwables, while letting callers write throw
     * pass(t).
     */
    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
      throw (T) t;
    }
  }

  /**
   * Bootstrap for the string helpers, with the shape given by bootstrapType. It finds a static
   * method of this class by a name built from bytes and a descriptor from CodeDecoder, adapts it
   * to the requested type with asType and wraps it in a MutableCallSite. name only feeds the error
   * text.
   */
  static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      return new MutableCallSite(lookup.findStatic(VelocityPlayer.class, new String(new byte[] {
        97
      }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CodeDecoder.decodeC("", (byte) 34, 67), VelocityPlayer.class.getClassLoader())).asType(type));
    } catch (Exception ex) {
      // The failure text includes the requested name and type, and the original exception stays
      // attached as cause.
      throw new RuntimeException(StringDecoderC.decodeE("", (byte) 34, 69) + name + StringDecoderF2.decodeD("", (byte) 34, 68) + type.toString(), ex);
    }
  }

  // Decrypts a string table entry; resolved by name from the bootstrap method.
  private static String a(int index, long stateOffset) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // Mixes the caller's stateOffset with two constants, so each seed pair yields its own DES key.
    // The key bytes are then taken from keyState most significant first, as in initStrings.
    long keyState = stateOffset ^ 73L ^ 0x693e7823e5e82ffL;
    String result;
    // Returns the cached plain text when present, so only the first call per index builds a cipher
    // and decrypts.
    if ((result = decodedStrings[index]) == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[] {
        }, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {
        }, StandardCharsets.UTF_8));
      } catch (Exception ex) {
        // Provider lookup failures are rethrown as a RuntimeException without the original cause
        // attached.
        throw new RuntimeException(StringDecoderF2.decodeD("", (byte) 115, 68));
      }
      byte[] sessionKey = new byte[8];
      sessionKey[0] = (byte) ((int) (keyState >>> 56));
      for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
        sessionKey[byteIndex] = (byte) ((int) (keyState << byteIndex * 8 >>> 56));
      }
      SecretKey key = keyFactory.generateSecret(new DESKeySpec(sessionKey));
      cipher.init(2, key, new IvParameterSpec(new byte[8]));
      // Base64-decodes the stored entry, decrypts it and stores the UTF-8 text in the cache in the
      // same expression. A wrong key or a corrupt entry throws BadPaddingException or
      // IllegalBlockSizeException, which the signature declares.
      result = (decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8));
    }
    return result;
  }

  /**
   * Returns the separator used by sendPluginData. It links slot 0 once through site() with the
   * bootstrap handle, caching either the CallSite or the LinkageError, then invokes the call site
   * target with the two seeds.
   */
  private static String separator(int seedA, long seedB) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[] {}, StandardCharsets.UTF_8), stringSiteType()), (LinkageError) null);
      } catch (LinkageError ex) {
        linked = CallSiteLinkage.keep(0, (Object) null, ex);
      }
    }
    try {
      // invokeExact needs the call's static type to match the target exactly: int and long in,
      // String out through the cast. This is the same shape as stringSiteType.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(seedA, seedB);
    } catch (Throwable ex) {
      // Any throwable from the target passes through unwrapped.
      throw CallSiteLinkage.pass(ex);
    }
  }

  /**
   * Resolves the handle of bootstrap and caches it in slot 1. A reflective failure is stored as
   * the matching LinkageError from failure, so each later call throws it again.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(VelocityPlayer.class, new String(new byte[] {
        }, StandardCharsets.UTF_8), bootstrapType()), (LinkageError) null);
      } catch (ReflectiveOperationException ex) {
        linked = CallSiteLinkage.keep(1, (Object) null, CallSiteLinkage.failure(ex));
      } catch (LinkageError ex) {
        linked = CallSiteLinkage.keep(1, (Object) null, ex);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Lookup, String and MethodType returning Object, the signature bootstrap declares; findStatic
   * fails if they differ.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * Shape shared by every string helper call: int and long in, String out.
   */
  private static MethodType stringSiteType() {
    Class<?>[] parameters = { int.class, long.class };
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Prefix of sendPluginData's invalid channel id error; same linking pattern as separator, on
   * slot 2.
   */
  private static String invalidIdPrefix(int seedA, long seedB) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[] {}, StandardCharsets.UTF_8), stringSiteType()), (LinkageError) null);
      } catch (LinkageError ex) {
        linked = CallSiteLinkage.keep(2, (Object) null, ex);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(seedA, seedB);
    } catch (Throwable ex) {
      throw CallSiteLinkage.pass(ex);
    }
  }

  /**
   * Suffix placed after the rejected id in sendPluginData's error; slot 3.
   */
  private static String invalidIdSuffix(int seedA, long seedB) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[] {}, StandardCharsets.UTF_8), stringSiteType()), (LinkageError) null);
      } catch (LinkageError ex) {
        linked = CallSiteLinkage.keep(3, (Object) null, ex);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(seedA, seedB);
    } catch (Throwable ex) {
      throw CallSiteLinkage.pass(ex);
    }
  }

  /**
   * Prefix of findPlayer's error for an unsupported argument type; slot 9.
   */
  private static String invalidTargetPrefix(int seedA, long seedB) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[] {}, StandardCharsets.UTF_8), stringSiteType()), (LinkageError) null);
      } catch (LinkageError ex) {
        linked = CallSiteLinkage.keep(9, (Object) null, ex);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(seedA, seedB);
    } catch (Throwable ex) {
      throw CallSiteLinkage.pass(ex);
    }
  }

  /**
   * Suffix placed before the class name in findPlayer's error; slot 10.
   */
  private static String invalidTargetSuffix(int seedA, long seedB) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[] {}, StandardCharsets.UTF_8), stringSiteType()), (LinkageError) null);
      } catch (LinkageError ex) {
        linked = CallSiteLinkage.keep(10, (Object) null, ex);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(seedA, seedB);
    } catch (Throwable ex) {
      throw CallSiteLinkage.pass(ex);
    }
  }

  /**
   * Text for sendPluginData's unknown mode error; slot 4.
   */
  private static String unknownModePrefix(int seedA, long seedB) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[] {}, StandardCharsets.UTF_8), stringSiteType()), (LinkageError) null);
      } catch (LinkageError ex) {
        linked = CallSiteLinkage.keep(4, (Object) null, ex);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(seedA, seedB);
    } catch (Throwable ex) {
      throw CallSiteLinkage.pass(ex);
    }
  }

  /**
   * Message thrown by the handler from getSession; slot 5.
   */
  private static String unsupportedMessage(int seedA, long seedB) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[] {}, StandardCharsets.UTF_8), stringSiteType()), (LinkageError) null);
      } catch (LinkageError ex) {
        linked = CallSiteLinkage.keep(5, (Object) null, ex);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(seedA, seedB);
    } catch (Throwable ex) {
      throw CallSiteLinkage.pass(ex);
    }
  }

  /**
   * Message thrown by kick; slot 6.
   */
  private static String kickMessage(int seedA, long seedB) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[] {}, StandardCharsets.UTF_8), stringSiteType()), (LinkageError) null);
      } catch (LinkageError ex) {
        linked = CallSiteLinkage.keep(6, (Object) null, ex);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(seedA, seedB);
    } catch (Throwable ex) {
      throw CallSiteLinkage.pass(ex);
    }
  }

  /**
   * Prefix of sendPacket's error for an unsupported message object; slot 7.
   */
  private static String invalidMessagePrefix(int seedA, long seedB) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[] {}, StandardCharsets.UTF_8), stringSiteType()), (LinkageError) null);
      } catch (LinkageError ex) {
        linked = CallSiteLinkage.keep(7, (Object) null, ex);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(seedA, seedB);
    } catch (Throwable ex) {
      throw CallSiteLinkage.pass(ex);
    }
  }

  /**
   * Suffix placed before the class name in sendPacket's error; slot 8.
   */
  private static String invalidMessageSuffix(int seedA, long seedB) {
    CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[] {}, StandardCharsets.UTF_8), stringSiteType()), (LinkageError) null);
      } catch (LinkageError ex) {
        linked = CallSiteLinkage.keep(8, (Object) null, ex);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(seedA, seedB);
    } catch (Throwable ex) {
      throw CallSiteLinkage.pass(ex);
    }
  }
}
