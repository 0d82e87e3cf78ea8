/*
 * Gives plugin code one way to reach Bukkit player, scheduling and server-configuration features
 * whose form differs between server builds, choosing between direct calls and reflective fallbacks
 * once, in the static initializer. The initializer first fills two parallel 14-slot string arrays
 * and then gets each lookup name through a resolveString method. Each of those methods lazily
 * links a call site, through bootstrap c, to method a, which decrypts a slot on first request and
 * caches it. The Method and Field objects found this way are kept in final statics; the public
 * methods use them when present and otherwise call the Bukkit API directly or return a neutral
 * result. The scheduling methods need setDispatcher to have been called first.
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
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Every member is static, and no instance is created in the shown code.
 */
public class PlayerHelper {

  /**
   * Set by setDispatcher and null until then, so runAsync, runSync and both consumer variants
   * throw NullPointerException if they are called earlier.
   */
  private static AbstractBukkitBootstrap dispatcher;
  /**
   * True when the static initializer's reflective lookup on Bukkit returns a method, false
   * otherwise; isLegacyPlayerApi returns it unchanged.
   */
  private static final boolean legacyPlayerApi;
  /**
   * Null when the direct getOnlinePlayers call succeeded at class load; otherwise it holds the
   * reflected Server method that getOnlinePlayers2 invokes instead.
   */
  private static final Method onlinePlayersMethod;
  /**
   * Reflected no-argument Server method whose result becomes the receiver for configGetter. It can
   * be non-null while configGetter is null if only the later lookup failed, so loadServerConfig
   * checks both.
   */
  private static final Method serviceAccessor;
  /**
   * Reflected no-argument method on the class loaded by name in the initializer; it is invoked on
   * serviceAccessor's result and the result is cast to YamlConfiguration.
   */
  private static final Method configGetter;
  /**
   * Read with a null receiver by isLegacyEnabled, so it must be a static boolean field; null when
   * its class or field was not found.
   */
  private static final Field primaryField;
  /**
   * Written once in initCipherStrings, where it is XORed with a constant to form the 64-bit key
   * material.
   */
  private static long stringKeySeed;
  /**
   * Filled lazily by a: slot i holds the decrypted text of encryptedStrings[i] and stays null
   * until that slot is first requested.
   */
  private static final String[] decryptedCache;
  /**
   * Base64 text for each slot, written by initCipherStrings before any lookup runs; a decodes and
   * decrypts the entry at the same index as the cache slot.
   */
  private static final String[] encryptedStrings;

  // Call-site bootstrap linking every string lookup to the decryptor "a".
  private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
    // The target is the static method of this class named by the byte array, with a descriptor
    // decoded from the literal and resolved with this class's loader. asType adapts it to the
    // requested (int, long) String type, so that Linkage.site's type check and the exact
    // invocation in each resolveString method both match.
    try {
      return new MutableCallSite(caller.findStatic(PlayerHelper.class, new String(new byte[] {97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(StringDecoderD.decodeE(
              "\u0520\u0542\u0544\u0524\u0548\u0567\u055f\u0575\u0561\u0530\u056e\u0564\u0572\u056c\u0535\u055a\u057c\u057b\u0573\u0579\u0573\u0548",
              (byte) 60, 69),
          PlayerHelper.class.getClassLoader())).asType(type));
    } catch (Exception e) {
      // Any lookup or adaptation failure becomes a RuntimeException whose message ends with the
      // call-site name and requested type. This message is the only place the name argument is
      // used.
      throw new RuntimeException(
          StringDecoder1.decodeD(
              "\u04cc\u04d9\u04d8\u049b\u04db\u04d7\u04d2\u04db\u04e6\u04d5\u04a2\u04d5\u04e3\u04ea\u04e0\u04da\u04e8\u04ee\u04aa\u0817\u083d\u0847\u0839\u0845\u0815\u0825\u0826\u04be",
              (byte) 60, 68) + name
              + StringDecoderH.decodeD("\u04a3",
                  (byte) 60,
                  68)
              + type.toString(),
          e);
    }
  }

  static {
    // The arrays must be allocated and initCipherStrings must run before any resolveString call
    // below, because a reads encryptedStrings and writes decryptedCache by index.
    decryptedCache = new String[14];
    encryptedStrings = new String[14];
    initCipherStrings();

    // The ternary reduces to "lookup returned non-null", since (0x1 & 0x1) != 0 is true and (0x0 &
    // 0x1) != 0 is false.
    legacyPlayerApi = ReflectionHelper.findMethodOrNull(Bukkit.class,
        resolveString0(6, Long.reverse(5622247943909907241L) ^ Long.reverse(5188146770730811392L)),
        new Class[0]) != null
            ? (0x1 & 0x1) != 0
            : (0x0 & 0x1) != 0;

    Method onlinePlayers = null;
    try {
      // Calls the direct API once to see whether it links and runs; any Throwable, including
      // linkage errors, switches to the reflective method. Bukkit.getServer() is dereferenced
      // here, so the class must not load before a server exists.
      Bukkit.getServer().getOnlinePlayers();
    } catch (Throwable ignored) {
      try {
        onlinePlayers = Server.class.getMethod(
            resolveString1(7, Long.reverse(434101173179095849L)),
            new Class[0]);
      } catch (Throwable e) {
        // If neither the direct call nor the reflective lookup works, class initialization fails
        // and later uses of the class fail too.
        throw new UnsupportedOperationException(
            resolveString2(8, Long.reverse(5622247943909907241L)
                ^ Long.reverse(5188146770730811392L)),
            e);
      }
    }
    onlinePlayersMethod = onlinePlayers;

    Method service = null;
    Method config = null;
    // A failure at any of the three lookups skips the rest, leaving later locals null.
    try {
      Class<?> configClass = Class.forName(
          resolveString3(9, Long.reverse(5622247943909907241L)
              ^ Long.reverse(5188146770730811392L)));
      service = Server.class.getMethod(
          resolveString4(10, Long.reverse(5622247943909907241L)
              ^ Long.reverse(5188146770730811392L)),
          new Class[0]);
      config = configClass.getMethod(
          resolveString5(11, Long.reverse(5622247943909907241L)
              ^ Long.reverse(5188146770730811392L)),
          new Class[0]);
    } catch (ReflectiveOperationException ignored) {
    }
    serviceAccessor = service;
    configGetter = config;

    // When the class or the public field is missing, primaryField stays null and isLegacyEnabled
    // returns false.
    Field primary;
    try {
      primary = Class
          .forName(
              resolveString7(12, Long.reverse(434101173179095849L)))
          .getField(
              resolveString6(13, Long.reverse(434101173179095849L)));
    } catch (ReflectiveOperationException ignored) {
      primary = null;
    }
    primaryField = primary;
  }

  /**
   * Returns the server's own collection when the direct call worked at class load. Otherwise it
   * invokes the reflected method, whose result must be a Player[] or the cast throws
   * ClassCastException, and wraps the array with WrappedSet.of.
   */
  public static Collection<? extends Player> getOnlinePlayers2() {
    if (onlinePlayersMethod == null) {
      return Bukkit.getServer().getOnlinePlayers();
    }
    try {
      return WrappedSet.of((Player[]) onlinePlayersMethod.invoke(Bukkit.getServer(), new Object[0]));
    } catch (ReflectiveOperationException e) {
      // Access errors and exceptions thrown inside the invoked method are rethrown unchecked, with
      // the original exception as cause.
      throw new RuntimeException(
          resolveString8(0, Long.reverse(434101173179095849L)),
          e);
    }
  }

  public static boolean isLegacyPlayerApi() {
    return legacyPlayerApi;
  }

  /**
   * Returns the static boolean held by primaryField, or false when the field was not found; (1 &
   * 0x1) != 0 is true and (0 & 0x1) != 0 is false.
   */
  public static boolean isLegacyEnabled() {
    try {
      return primaryField != null && primaryField.getBoolean(null)
          ? (1 & 0x1) != 0
          : (0 & 0x1) != 0;
    } catch (ReflectiveOperationException e) {
      throw new RuntimeException(
          resolveString9(3, Long.reverse(434101173179095849L)),
          e);
    }
  }

  /**
   * The returned future completes with null either at once or when the deferred kick has run. If
   * kickPlayer throws, the future is not completed.
   */
  public static CompletableFuture<Void> kickPlayerAsync(Player player, String reason) {
    CompletableFuture<Void> future = new CompletableFuture<>();
    // An offline player needs no kick, so the future completes before it is returned.
    if (!player.isOnline()) {
      future.complete(null);
    } else if (Bukkit.getServer().isPrimaryThread()) {
      player.kickPlayer(reason);
      future.complete(null);
    } else {
      // From any other thread, the kick and the completion are handed to runAsync together, so the
      // future completes only when that task runs.
      runAsync(() -> {
        player.kickPlayer(reason);
        future.complete(null);
      });
    }
    return future;
  }

  /**
   * Must be called before any run or accept method; a later call replaces the target for all later
   * calls.
   */
  public static void setDispatcher(AbstractBukkitBootstrap dispatcher) {
    PlayerHelper.dispatcher = dispatcher;
  }

  /**
   * Passes false, since (0x0) != 0 is false, to setActive and runs the task on the object it
   * returns; setActive defines what the flag means.
   */
  public static void runAsync(Runnable task) {
    dispatcher.setActive((
        0x0)
        != 0).run(
            task);
  }

  /**
   * Same as runAsync but passes true, since (0x2) != 0 is true.
   */
  public static void runSync(Runnable task) {
    dispatcher.setActive((
        0x2)
        != 0).run(
            task);
  }

  /**
   * Passes false like runAsync, but hands a BotCheck consumer to accept instead of a Runnable to
   * run.
   */
  public static void runAsyncConsumer(Consumer<BotCheck> task) {
    dispatcher.setActive((
        0x0)
        != 0).accept(
            task);
  }

  /**
   * Consumer counterpart of runSync, passing true to setActive.
   */
  public static void runSyncConsumer(Consumer<BotCheck> task) {
    dispatcher.setActive((
        0x2)
        != 0).accept(
            task);
  }

  /**
   * Returns null when either reflected method is missing, or when the invoked code threw an
   * UnsupportedOperationException.
   */
  @Nullable
  public static YamlConfiguration loadServerConfig() {
    if (serviceAccessor == null || configGetter == null) {
      return null;
    }
    try {
      // A two-step chain: the no-argument Server method returns an object, and the config getter
      // is invoked on that object. A result of another type fails the cast with a
      // ClassCastException, which is not caught here.
      Object service = serviceAccessor.invoke(Bukkit.getServer(), new Object[0]);
      return (YamlConfiguration) configGetter.invoke(service, new Object[0]);
    } catch (ReflectiveOperationException e) {
      // For an InvocationTargetException, getCause is the exception thrown by the invoked method,
      // so an UnsupportedOperationException there means "no configuration" rather than an error.
      if (e.getCause() instanceof UnsupportedOperationException) {
        return null;
      }
      // Any other reflective failure is rethrown unchecked, with the original exception as cause.
      throw new RuntimeException(
          resolveString10(2, Long.reverse(5622247943909907241L) ^ Long.reverse(5188146770730811392L)),
          e);
    }
  }

  /**
   * Equivalent to keyA || keyB: with both false the ternary picks false, and with either true it
   * picks true. It returns false when no configuration could be loaded, and
   * YamlConfiguration.getBoolean gives false for a missing key.
   */
  public static boolean isConfigEnabled() {
    YamlConfiguration config = loadServerConfig();
    if (config == null) {
      return (0 & 0x1) != 0;
    }
    return !config.getBoolean(
        resolveString11(4, Long.reverse(434101173179095849L)))
        && !config.getBoolean(
            resolveString12(5, Long.reverse(434101173179095849L)))
                ? (0 & 0x1) != 0
                : (1 & 0x1) != 0;
  }

  /**
   * Builds a name-based (version 3, MD5) UUID from a fixed prefix followed by the name, encoded as
   * UTF-8. The same name gives the same UUID on every call, and names that differ only in letter
   * case give different UUIDs.
   */
  public static UUID uuidFromName(String name) {
    return UUID.nameUUIDFromBytes((resolveString13(1, Long.reverse(434101173179095849L)) + name)
        .getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Fills all 14 encryptedStrings slots. Any failure is rethrown unchanged through rethrow, which
   * aborts class initialization.
   */
  private static void initCipherStrings() {
    try {
      stringKeySeed = -7720902652082757518L;
      long seed = stringKeySeed ^ 0x838feac7ce5c8bb7L;
      Cipher cipher = Cipher.getInstance(new String(new byte[] {(byte) (56 + 12), (byte) (3 + 66),
          (byte) (76 + 7), (byte) (35 + 12), (byte) (11 + 56), (byte) (6 + 60), (byte) (56 + 11),
          (byte) (18 + 29), (byte) (74 + 6), (byte) (49 + 26), 67, (byte) (48 + 35), 53, (byte) (77 + 3),
          (byte) (9 + 88), (byte) (35 + 65), (byte) (55 + 45), (byte) (85 + 20), (byte) (75 + 35),
          (byte) (85 + 18)}, StandardCharsets.UTF_8));
      SecretKeyFactory generator = SecretKeyFactory.getInstance(new String(new byte[] {68, 69, (byte) (53 + 30)},
          StandardCharsets.UTF_8));
      // Splits the 64-bit seed into 8 bytes, most significant first. For seed 0x0102030405060708,
      // index 1 shifts left by 8 to 0x0203040506070800, and >>> 56 leaves 0x02, so the bytes are
      // 01 through 08.
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (seed >>> 56);
      for (int index = 1; index < 8; index++) {
        keyBytes[index] = (byte) (seed << index * 8 >>> 56);
      }
      // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec takes the first 8 bytes of the array as the key.
      cipher.init(2, generator.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // With stageCount 1 the loop body runs once with stage 0, and that case writes slots 0
      // through 13.
      int stageCount = 1;
      for (int stage = 0; stage < stageCount; stage++) {
        switch (stage) {
          case 0:
            // Each slot receives the result of a helper call on an encoded literal and two small
            // numbers; a later Base64-decodes each stored value, so every value must be valid
            // Base64.
            encryptedStrings[0] = StringDecoderG.decodeB(
                "\u00f7\u0108\u0110\u011e\u0131\u012b\u012d\u00fc\u0121\u0139\u013b\u0137\u0138\u0134\u012a\u011a\u011b\u0121\u014f\u011c\u0131\u0110\u0131\u012b\u012b\u0111\u0131\u0142\u0113\u0115\u012f\u0137\u0132\u0147\u014e\u0116\u0161\u0152\u0137\u012d\u011d\u011b\u0160\u013e\u0157\u0140\u0162\u0157\u0142\u0148\u0164\u012a\u0139\u016f\u0136\u0137",
                (byte) 34, 66);
            encryptedStrings[1] = DescriptorStrings.decodeF(
                "\u054c\u054d\u0516\u0510\u0546\u051a\u0549\u053c\u0529\u0519\u0556\u055e\u054c\u0523\u051b\u0560\u0544\u0543\u0568\u052a\u051d\u055a\u0531\u0532",
                (byte) 34, 70);
            encryptedStrings[2] = StringDecoderC2.decodeC(
                "\u0467\u046c\u046b\u0487\u044f\u046b\u0473\u0488\u045b\u046f\u049d\u0492\u0458\u0497\u047a\u0490\u0456\u0484\u047e\u0470\u0485\u0460\u0479\u0482\u04a9\u0463\u04a0\u04a6\u0482\u0499\u04a5\u0489\u04a3\u0482\u0488\u0472\u0492\u04a4\u0472\u0496\u0473\u04a8\u049e\u0499\u0495\u048e\u048e\u047c\u04b8\u04ad\u047f\u04af\u0485\u04b7\u048e\u048f",
                (byte) 34, 67);
            encryptedStrings[3] = StringDecoderNine.decodeC(
                "\u0467\u046c\u046b\u0487\u044f\u046b\u0473\u0488\u045b\u046f\u049e\u0496\u048a\u0499\u0475\u0498\u0495\u04a2\u045c\u04a6\u04a8\u0489\u0473\u0479\u0496\u04ab\u04ad\u047b\u047d\u049e\u048a\u0469\u0471\u0473\u0493\u0486\u048a\u04a9\u047a\u0472\u0488\u047d\u047d\u0483",
                (byte) 34, 67);
            encryptedStrings[4] = StringDecoderD.decodeC(
                "\u0481\u046b\u048f\u048a\u044e\u0454\u0466\u0472\u0469\u0495\u045c\u0458\u0471\u0480\u049c\u0482\u04a0\u04a4\u0485\u0483\u0482\u0466\u0465\u0474\u0494\u0495\u0484\u0488\u04a4\u04af\u048c\u04ae\u0481\u0485\u047f\u04a9\u0476\u04b1\u0482\u0492\u0472\u049a\u04aa\u048b\u049d\u04a9\u04a3\u049d\u0483\u04b3\u04c1\u04b7\u04b9\u04a1\u048e\u048f",
                (byte) 34, 67);
            encryptedStrings[5] = StringCipherH.decodeB(
                "\u011b\u013b\u0126\u00fa\u013b\u00f8\u0111\u0134\u013c\u012f\u0133\u0103\u011b\u0147\u0103\u010b\u0128\u013a\u0106\u010b\u0150\u013c\u011b\u0140\u0130\u012c\u0125\u0115\u0110\u0150\u0129\u0118\u014c\u0126\u0116\u0139\u0157\u0119\u012c\u0133\u0132\u0166\u012e\u012b",
                (byte) 34, 66);
            encryptedStrings[6] = StringDecoderF.decodeD(
                "\u045d\u0455\u0496\u0484\u0477\u0475\u0499\u0467\u0491\u0456\u0458\u0476\u047c\u047c\u049f\u0460\u048d\u047c\u046e\u049a\u0462\u04a2\u0475\u045d\u0466\u048b\u049b\u049f\u047b\u04a9\u0468\u0470\u0484\u04ac\u048f\u0480\u0490\u04b5\u0486\u0492\u0498\u0496\u04b0\u0483",
                (byte) 34, 68);
            encryptedStrings[7] = ErrorStrings.decodeC(
                "\u0487\u048a\u0451\u0476\u046f\u049a\u0499\u049a\u0498\u0473\u049f\u0471\u048a\u0490\u0454\u0455\u0475\u0498\u0479\u0473\u0484\u0491\u04a5\u0463\u0498\u0477\u0478\u04af\u0499\u0468\u04b2\u048f",
                (byte) 34, 67);
            encryptedStrings[8] = StringDecoderA2.decodeB(
                "\u012f\u0132\u00f9\u011e\u0117\u0142\u0141\u0142\u0140\u011b\u0147\u0119\u0132\u0138\u00fc\u00fd\u011d\u0140\u0121\u011b\u012c\u0131\u012f\u0127\u0130\u0151\u0140\u0114\u0114\u0150\u0148\u0125\u0124\u0147\u0118\u0157\u012e\u014c\u0163\u0158\u0161\u0160\u0121\u012b",
                (byte) 34, 66);
            encryptedStrings[9] = ParameterStrings.decodeC(
                "\u045d\u044c\u0488\u0449\u0470\u0483\u0499\u0467\u046a\u048d\u045e\u046a\u0473\u049e\u048b\u045c\u049a\u0495\u047d\u0475\u0495\u0487\u0484\u04a4\u04a4\u04ab\u04a2\u0477\u04a1\u04b2\u046f\u04ae\u046a\u0482\u04b2\u0482\u046f\u046f\u046c\u04b0\u04b7\u047b\u0479\u0483",
                (byte) 34, 67);
            encryptedStrings[10] = CipherErrorFactory.decodeD(
                "\u0453\u0469\u0493\u0496\u0488\u0492\u048e\u0492\u0484\u048e\u0476\u0463",
                (byte) 34, 68);
            encryptedStrings[11] = StringDecoderA2.decodeB(
                "\u0134\u010c\u0128\u00fa\u0137\u0129\u013a\u0130\u0136\u0138\u0141\u0111\u0144\u0123\u0142\u0109\u013a\u012e\u0120\u0137\u011d\u0119\u0116\u0117",
                (byte) 34, 66);
            encryptedStrings[12] = ErrorMessages.decodeC(
                "\u048b\u0470\u0482\u0485\u0457\u0456\u0464\u046e\u046a\u045b\u046a\u0467\u0479\u048f\u045a\u045c\u0494\u045b\u0497\u048f\u04a2\u045b\u04aa\u0464\u0468\u049c\u04ad\u047f\u047c\u047c\u046b\u048a\u04b4\u048d\u0472\u04b2\u04a6\u0474\u0495\u048d\u04a6\u0491\u0479\u0483",
                (byte) 34, 67);
            encryptedStrings[13] = StringDecoderA2.decodeB(
                "\u0115\u011b\u012b\u00fe\u011e\u0110\u013f\u010f\u00fe\u0122\u0126\u010b",
                (byte) 34, 66);
            break;
          case 1:
            encryptedStrings[0] = StringDecoderE.decodeA(
                "\u00f7\u0108\u0110\u011e\u0131\u012b\u012d\u00fc\u0121\u0139\u013b\u0137\u0138\u0134\u012a\u011a\u011b\u0121\u014f\u011c\u0131\u0110\u0131\u012b\u012b\u0111\u0131\u0142\u0113\u0115\u012f\u0137\u0132\u0147\u014e\u0116\u0161\u0152\u0137\u012d\u011d\u011b\u0160\u0168\u015f\u0131\u0168\u0137\u016a\u0165\u016f\u015f\u016f\u0139\u0136\u0137",
                (byte) 34, 65);
            encryptedStrings[1] = StringDecoder16.decodeA(
                "\u0131\u0132\u00fb\u00f5\u012b\u00ff\u012e\u0121\u010e\u00fe\u013a\u0114\u011f\u013c\u0128\u0142\u0127\u0105\u012f\u014d\u0141\u0151\u0109\u011f\u014a\u012a\u011e\u0132\u010f\u0144\u014c\u012f",
                (byte) 34, 65);
            encryptedStrings[2] = StringDecoder16.decodeC(
                "\u0467\u046c\u046b\u0487\u044f\u046b\u0473\u0488\u045b\u046f\u049d\u0492\u0458\u0497\u047a\u0490\u0456\u0484\u047e\u0470\u0485\u0460\u0479\u0482\u04a9\u0463\u04a0\u04a6\u0482\u0499\u04a5\u0489\u04a3\u0482\u0488\u0472\u0492\u04a4\u0472\u0496\u0473\u04a8\u049f\u0498\u048b\u0491\u04be\u0481\u04a1\u04b4\u049d\u04a5\u0495\u0491\u048e\u048f",
                (byte) 34, 67);
            encryptedStrings[3] = StringDecoderI.decodeE(
                "\u052a\u052f\u052e\u054a\u0512\u052e\u0536\u054b\u051e\u0532\u0561\u0559\u054d\u055c\u0538\u055b\u0558\u0565\u051f\u0569\u056b\u054c\u0536\u053c\u0559\u056e\u0570\u053e\u0540\u0561\u054d\u052c\u0578\u0571\u0573\u056c\u0574\u0576\u055c\u055d\u0531\u0561\u057a\u055d\u053e\u055e\u0555\u0565\u055a\u057d\u0575\u0543\u0549\u058a\u0551\u0552",
                (byte) 34, 69);
            encryptedStrings[4] = StringDecoderH.decodeA(
                "\u0129\u0113\u0137\u0132\u00f6\u00fc\u010e\u011a\u0111\u013d\u0104\u0100\u0119\u0128\u0144\u012a\u0148\u014c\u012d\u012b\u012a\u010e\u010d\u011c\u013c\u013d\u012c\u0130\u014c\u0157\u0134\u0156\u0129\u012d\u0127\u0151\u011e\u0159\u012a\u013a\u011a\u0142\u0153\u0138\u0132\u0121\u0128\u015e\u0136\u016d\u016a\u0145\u0146\u015f\u0136\u0137",
                (byte) 34, 65);
            encryptedStrings[5] = ErrorStrings.decodeE(
                "\u0536\u0556\u0541\u0515\u0556\u0513\u052c\u054f\u0557\u054a\u054e\u051e\u0536\u0562\u051e\u0526\u0543\u0555\u0521\u0526\u056b\u0557\u0536\u055b\u054b\u0547\u0540\u0530\u052b\u056b\u0544\u0533\u052d\u0551\u056e\u0565\u0572\u056a\u0549\u0534\u054e\u0548\u0573\u0546",
                (byte) 34, 69);
            encryptedStrings[6] = StringDecoderEight.decodeD(
                "\u045d\u0455\u0496\u0484\u0477\u0475\u0499\u0467\u0491\u0456\u0458\u0476\u047c\u047c\u049f\u0460\u048d\u047c\u046e\u049a\u0462\u04a2\u0475\u045d\u0466\u048b\u049b\u049f\u047b\u04a9\u0468\u0470\u04a4\u04af\u048b\u04a3\u0493\u0494\u049a\u0486\u0474\u048a\u0486\u0483",
                (byte) 34, 68);
            encryptedStrings[7] = StringTableG.decodeC(
                "\u0487\u048a\u0451\u0476\u046f\u049a\u0499\u049a\u0498\u0473\u049f\u0471\u048a\u0490\u0454\u0455\u0475\u0498\u0479\u0473\u0484\u0482\u0499\u0494\u049c\u04a8\u0499\u046e\u0470\u0469\u0487\u0470",
                (byte) 34, 67);
            encryptedStrings[8] = StringDecoderE.decodeD(
                "\u0487\u048a\u0451\u0476\u046f\u049a\u0499\u049a\u0498\u0473\u049f\u0471\u048a\u0490\u0454\u0455\u0475\u0498\u0479\u0473\u0484\u0489\u0487\u047f\u0488\u04a9\u0498\u046c\u046c\u04a8\u04a0\u047d\u04b4\u04a7\u04ae\u048f\u048d\u04ba\u04b1\u0473\u0484\u0492\u04ba\u0491\u048d\u04af\u0490\u047f\u0491\u04c2\u04b9\u0495\u04c2\u04a1\u048e\u048f",
                (byte) 34, 68);
            encryptedStrings[9] = StringDecoder4.decodeE(
                "\u0520\u050f\u054b\u050c\u0533\u0546\u055c\u052a\u052d\u0550\u0521\u052d\u0536\u0561\u054e\u051f\u055d\u0558\u0540\u0538\u0558\u054a\u0547\u0567\u0567\u056e\u0565\u053a\u0564\u0575\u0532\u0571\u0545\u0556\u0543\u0556\u0574\u0544\u0566\u056d\u0537\u0551\u057f\u0546",
                (byte) 34, 69);
            encryptedStrings[10] = StringDecoderD.decodeA(
                "\u0119\u0114\u00fb\u00fa\u0119\u010f\u012d\u00f9\u013a\u00fd\u011f\u0100\u013d\u013f\u014a\u0107\u0141\u010b\u0149\u0127\u0123\u0129\u0116\u0117",
                (byte) 34, 65);
            encryptedStrings[11] = StringDecoderH.decodeD(
                "\u048c\u0464\u0480\u0452\u048f\u0481\u0492\u0488\u048e\u0490\u049b\u047a\u0496\u047b\u0483\u045e\u0485\u04a4\u04a1\u0494\u047c\u045f\u04a8\u04a1\u0467\u0478\u048f\u0477\u0491\u049c\u04b3\u04b0",
                (byte) 34, 68);
            encryptedStrings[12] = StringDecoderEight.decodeC(
                "\u048b\u0470\u0482\u0485\u0457\u0456\u0464\u046e\u046a\u045b\u046a\u0467\u0479\u048f\u045a\u045c\u0494\u045b\u0497\u048f\u04a2\u045b\u04aa\u0464\u0468\u049c\u04ad\u047f\u047c\u047c\u046b\u048a\u04ac\u0491\u0490\u0493\u04ab\u04b5\u0495\u046d\u04a8\u04a9\u0479\u0483",
                (byte) 34, 67);
            encryptedStrings[13] = StringDecoderA2.decodeB(
                "\u0126\u0116\u012e\u0107\u010a\u010a\u010d\u013a\u011f\u00f7\u011b\u011d\u011b\u013e\u0115\u012c\u0122\u011e\u0137\u0123\u011f\u013f\u0116\u0117",
                (byte) 34, 66);
            break;
          case 2:
            encryptedStrings[0] = StringDecoderE.decodeC(
                "\u047c\u0454\u047e\u0497\u048f\u0457\u046b\u0486\u046e\u046e\u047b\u0477\u0481\u0498\u049f\u047b\u045c\u048e\u04a0\u047f\u0464\u0485\u04ab\u0484\u049b\u0465\u0480\u04a1\u0479\u04a3\u047f\u049b",
                (byte) 34, 67);
            break;
          case 4:
            encryptedStrings[0] = DescriptorStrings.decodeA(
                "\u00f4\u0108\u0116\u0110\u012b\u0135\u011c\u0134\u0124\u0137\u00fc\u0143\u00fe\u0147\u013b\u010a\u013e\u0126\u0109\u0121\u012f\u013f\u0116\u0117",
                (byte) 34, 65);
            break;
          default:
            break;
        }
      }
    } catch (Throwable e) {
      // Lets the checked exceptions from the cipher calls leave a method with no throws clause,
      // without wrapping them.
      throw rethrow(e);
    }
  }

  /**
   * The unchecked cast to the erased type parameter lets any Throwable, checked or not, be thrown
   * without being declared. The RuntimeException return type only lets callers write throw
   * rethrow(e), so the compiler sees that path end.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
    throw (T) exception;
  }

  // Decrypts and caches the string at the given index; found by name from the bootstrap "c".
  private static String a(int cacheIndex, long key) throws InvalidAlgorithmParameterException,
      InvalidKeyException,
      InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // Computed on every call but only used on a cache miss.
    long derivedKey = key ^ 0x12L ^ 0x838feac7ce5c8bb7L;
    // After the first successful decryption of a slot, later calls return the cached string
    // without building a cipher. An index outside 0..13 throws ArrayIndexOutOfBoundsException
    // here, before any cipher work.
    if (decryptedCache[cacheIndex] == null) {
      Cipher cipher;
      SecretKeyFactory generator;
      // A new Cipher and key factory are created on each miss, so no Cipher instance is shared
      // between calls.
      try {
        cipher = Cipher.getInstance(new String(new byte[] {68, (byte) (46 + 23), (byte) (70 + 13),
            (byte) (15 + 32), (byte) (64 + 3), (byte) (45 + 21), (byte) (24 + 43), (byte) (18 + 29),
            (byte) (28 + 52), (byte) (38 + 37), (byte) (16 + 51), (byte) (77 + 6), 53, (byte) (3 + 77),
            (byte) (42 + 55), (byte) (66 + 34), (byte) (86 + 14), (byte) (79 + 26), (byte) (53 + 57),
            (byte) (64 + 39)}, StandardCharsets.UTF_8));
        generator = SecretKeyFactory.getInstance(new String(new byte[] {(byte) (45 + 23), (byte) (46 + 23), 83},
            StandardCharsets.UTF_8));
      } catch (Exception e) {
        // Failure to obtain the cipher or factory becomes an unchecked RuntimeException with a
        // fixed message.
        throw new RuntimeException(StringDecoderH.decodeA(
            "\u0162\u016f\u016e\u0131\u0171\u016d\u0168\u0171\u017c\u016b\u0138\u016b\u0179\u0180\u0176\u0170\u017e\u0184\u0140\u04ad\u04d3\u04dd\u04cf\u04db\u04ab\u04bb\u04bc",
            (byte) 64, 65));
      }
      // Uses the same most-significant-first byte split as initCipherStrings, applied to
      // derivedKey.
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (derivedKey >>> 56);
      for (int index = 1; index < 8; index++) {
        keyBytes[index] = (byte) (derivedKey << index * 8 >>> 56);
      }
      cipher.init(2, generator.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // Decodes the slot's Base64 text, decrypts it and reads the plaintext as UTF-8. Bad padding
      // or block size surfaces as the declared checked exceptions, and the slot stays null.
      decryptedCache[cacheIndex] = new String(
          cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[cacheIndex])),
          StandardCharsets.UTF_8);
    }
    return decryptedCache[cacheIndex];
  }

  /**
   * Used by the initializer for slot 6, the method name looked up on Bukkit. On first use, cell 0
   * is linked by asking bootstrap c, through bootstrapHandle, for an (int, long) String call site;
   * if linking fails, the LinkageError is stored so every later call rethrows it. The site's
   * target, a, is then invoked, and whatever it throws is passed on unwrapped by Linkage.pass.
   */
  private static String resolveString0(int index, long key) {
    Linkage linked = Linkage.cells.get(0);
    if (linked == null) {
      try {
        // The name argument reaches c only for use in its error message.
        linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the exact static type, so the arguments stay int and long and the result
      // is cast to String, matching siteType.
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 1 caches the handle to c. Reflective failures are converted by Linkage.failure, so they
   * are cached and rethrown like other linkage errors.
   */
  private static MethodHandle bootstrapHandle() {
    Linkage linked = Linkage.cells.get(1);
    if (linked == null) {
      try {
        linked = Linkage.keep(1,
            MethodHandles.lookup().findStatic(PlayerHelper.class, "c", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        linked = Linkage.keep(1, null, Linkage.failure(error));
      } catch (LinkageError error) {
        linked = Linkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Must match c's signature (Lookup, String, MethodType) Object, or findStatic fails.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * The type every resolveString call site must have; Linkage.site rejects a site whose target
   * type differs.
   */
  private static MethodType siteType() {
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Cell 2, slot 7: the Server method name used when the direct online-players call fails. Cells 0
   * and 2 to 14 belong to resolveString0 to resolveString13 in order, and cell 1 belongs to
   * bootstrapHandle.
   */
  private static String resolveString1(int index, long key) {
    Linkage linked = Linkage.cells.get(2);
    if (linked == null) {
      try {
        linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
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
   * Cell 3, slot 8: the message used when neither online-players path works.
   */
  private static String resolveString2(int index, long key) {
    Linkage linked = Linkage.cells.get(3);
    if (linked == null) {
      try {
        linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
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
   * Cell 4, slot 9: the class name passed to Class.forName for the configuration lookup.
   */
  private static String resolveString3(int index, long key) {
    Linkage linked = Linkage.cells.get(4);
    if (linked == null) {
      try {
        linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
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
   * Cell 5, slot 10: the Server method name stored in serviceAccessor.
   */
  private static String resolveString4(int index, long key) {
    Linkage linked = Linkage.cells.get(5);
    if (linked == null) {
      try {
        linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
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
   * Cell 6, slot 11: the method name stored in configGetter.
   */
  private static String resolveString5(int index, long key) {
    Linkage linked = Linkage.cells.get(6);
    if (linked == null) {
      try {
        linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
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
   * Cell 7, slot 13: the field name stored in primaryField.
   */
  private static String resolveString6(int index, long key) {
    Linkage linked = Linkage.cells.get(7);
    if (linked == null) {
      try {
        linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", siteType()), null);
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

  /**
   * Cell 8, slot 12: the name of the class that declares primaryField.
   */
  private static String resolveString7(int index, long key) {
    Linkage linked = Linkage.cells.get(8);
    if (linked == null) {
      try {
        linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(8, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 9, slot 0: the error message in getOnlinePlayers2.
   */
  private static String resolveString8(int index, long key) {
    Linkage linked = Linkage.cells.get(9);
    if (linked == null) {
      try {
        linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(9, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 10, slot 3: the error message in isLegacyEnabled.
   */
  private static String resolveString9(int index, long key) {
    Linkage linked = Linkage.cells.get(10);
    if (linked == null) {
      try {
        linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(10, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 11, slot 2: the error message in loadServerConfig.
   */
  private static String resolveString10(int index, long key) {
    Linkage linked = Linkage.cells.get(11);
    if (linked == null) {
      try {
        linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(11, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 12, slot 4: the first key read by isConfigEnabled.
   */
  private static String resolveString11(int index, long key) {
    Linkage linked = Linkage.cells.get(12);
    if (linked == null) {
      try {
        linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(12, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 13, slot 5: the second key read by isConfigEnabled.
   */
  private static String resolveString12(int index, long key) {
    Linkage linked = Linkage.cells.get(13);
    if (linked == null) {
      try {
        linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(13, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  /**
   * Cell 14, slot 1: the prefix placed before the name in uuidFromName.
   */
  private static String resolveString13(int index, long key) {
    Linkage linked = Linkage.cells.get(14);
    if (linked == null) {
      try {
        linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
      } catch (LinkageError error) {
        linked = Linkage.keep(14, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw Linkage.pass(thrown);
    }
  }

  // Lazily linked call sites and handles, one cell each.
  private static final class Linkage {
    /**
     * Fifteen cells, one for each resolveString method plus one for bootstrapHandle; each cell is
     * null until first use and does not change after that.
     */
    static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(15);
    /**
     * Exactly one of the two fields is meaningful: value after a successful link, error after a
     * failed one.
     */
    final Object value;
    final LinkageError error;

    Linkage(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * compareAndSet means the first entry stored in a cell wins. A thread that loses the race gets
     * the winner's entry, so all callers share one call site or one error.
     */
    static Linkage keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new Linkage(value, error));
      return cells.get(cell);
    }

    /**
     * A cached failure is thrown again on every access rather than retried.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * The arguments are (lookup, name, type). The result must be a CallSite whose target type
     * equals arguments[2]; Errors pass through unchanged, and any other Throwable is wrapped in a
     * BootstrapMethodError.
     */
    static Object site(MethodHandle bootstrap, Object... arguments) {
      try {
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
        if (bootstrap.type().parameterCount() < 2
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
     * Maps a reflective exception to a LinkageError: NoSuchMethodException becomes
     * NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, IllegalAccessException
     * becomes IllegalAccessError, and anything else becomes IncompatibleClassChangeError. A cause
     * that is already a LinkageError is returned as it is.
     */
    static LinkageError failure(ReflectiveOperationException thrown) {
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
      // The new error's cause is the exception's own cause when there is one, otherwise the
      // exception itself.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * The same undeclared rethrow as rethrow; it lets exceptions from a reach resolveString
     * callers without wrapping.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

}
