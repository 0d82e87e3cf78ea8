/*
 * Connects an AbstractCommand owner to a Bukkit server. It builds a PluginCommand for the owner,
 * registers it in the command map read by reflection from the plugin manager, and can later remove
 * it again, including its prefixed and alias entries. Command runs and tab completions are passed
 * to the owner together with the sender's name and whether the sender is a Player. The text used
 * for reflected field names, map key separators and log prefixes comes from an encrypted table,
 * decrypted on demand through cached method-handle call sites. The static initializer fills that
 * table before any instance runs, and unregister does nothing until register has produced a
 * command.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandMap;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.SimpleCommandMap;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;

/**
 * Acts as the lifecycle handle, the executor and the tab completer of a single PluginCommand, so
 * all three roles share the command field set by register.
 */
public final class AntiBotCommand implements CommandLifecycle, CommandExecutor, TabCompleter {
  /**
   * Null until register succeeds, and also null if createCommand failed; unregister checks it
   * first and returns early.
   */
  private PluginCommand command;
  private final Server server;
  private final AbstractCommand<?> owner;

  /**
   * These static ints and longs are the index and key arguments for the stringSite methods; each
   * call combines a pair with & or ^ before passing it on.
   */
  private static int registerMask;
  private static int mapMask;
  private static long registerKey;
  private static int registerIndex;
  private static int registerMaskB;
  private static long registerKeyB;
  private static int emptyArgCount;
  private static int siteIndexA;
  private static long siteKeyA;
  private static long siteKeyB;
  private static int removeMask;
  private static int unregisterMask;
  private static long mapPrefixKey;
  private static int removeIndexB;
  private static int removeMaskB;
  private static long removeKeyA;
  private static int removeIndex;
  private static long removeKeyB;
  private static long removeKeyC;
  private static int errorIndex;
  private static long errorKeyC;
  private static long errorKeyA;
  private static int errorArgCount;
  private static int paramCount;
  private static int nameParamIndex;
  private static int pluginParamIndex;
  private static int constructorArgCount;
  private static int nameArgIndex;
  private static int descriptionIndex;
  private static int descriptionMaskB;
  private static int descriptionMask;
  private static long descriptionKey;
  private static int aliasesIndex;
  private static long createErrorKeyB;
  private static long createErrorKey;
  private static int errorArgCountB;
  private static int decryptedStringCount;
  private static int encryptedStringCount;
  /**
   * Per-index cache filled lazily by a(int, long); a null slot means the string at that index has
   * not been decrypted yet.
   */
  private static String[] decryptedStrings;
  /**
   * Base64 ciphertexts, one per index, filled once by loadStrings during class initialization.
   */
  private static String[] encryptedStrings;
  private static long keySeed;

  /**
   * Integer.reverse moves the sign bit to bit 0, so this is 1 and onCommand returns true.
   */
  private static int successFlag = Integer.reverse(-2147483648);

  static {
    // Each value is built with Integer.reverse, Long.reverse or a rotate written as two shifts,
    // where Java takes shift distances mod 32. For example, removeMask is 3145728 rotated right by
    // 20, which gives 3.
    registerMask = 0 >>> 81 | 0 << -81;
    mapMask = (-1 >>> 38 | -1 << ~38 + 1) & ~0;
    registerKey = Long.reverse(7461220100626687239L);
    registerIndex = Integer.reverse(Integer.MIN_VALUE);
    registerMaskB = Integer.reverse(-1);
    registerKeyB = Long.reverse(7461220100626687239L);
    emptyArgCount = Integer.reverse(0);
    siteIndexA = Integer.reverse(1073741824);
    siteKeyA = Long.reverse(-3779764569290070777L);
    siteKeyB = Long.reverse(-6052837899185946624L);
    removeMask = 3145728 >>> 20 | 3145728 << -20;
    unregisterMask = Integer.reverse(-1);
    mapPrefixKey = Long.reverse(7461220100626687239L);
    removeIndexB = Integer.reverse(536870912);
    removeMaskB = -1 >>> 88 | -1 << -88;
    removeKeyA = Long.reverse(7461220100626687239L);
    removeIndex = Integer.reverse(-1610612736);
    removeKeyB = Long.reverse(-3779764569290070777L);
    removeKeyC = Long.reverse(-6052837899185946624L);
    errorIndex = (50331648 >>> 87 | 50331648 << ~87 + 1) & ~0;
    errorKeyC = Long.reverse(-3779764569290070777L);
    errorKeyA = Long.reverse(-6052837899185946624L);
    errorArgCount = Integer.reverse(0);
    paramCount = Integer.reverse(1073741824);
    nameParamIndex = 0 >>> 200 | 0 << ~200 + 1;
    pluginParamIndex = Integer.reverse(Integer.MIN_VALUE);
    constructorArgCount = Integer.reverse(1073741824);
    nameArgIndex = Integer.reverse(0);
    descriptionIndex = 1073741824 >>> 222 | 1073741824 << ~222 + 1;
    descriptionMaskB = 56 >>> 99 | 56 << -99;
    descriptionMask = Integer.reverse(-1);
    descriptionKey = Long.reverse(7461220100626687239L);
    aliasesIndex = 262144 >>> 79 | 262144 << ~79 + 1;
    createErrorKeyB = Long.reverse(-3779764569290070777L);
    createErrorKey = Long.reverse(-6052837899185946624L);
    errorArgCountB = (0 >>> 159 | 0 << -159) & ~0;
    // Both counts come to 9. For example, 9437184 is 9 times 2^20, and 116 mod 32 is 20, so the
    // rotation leaves 9; this matches slots 0 to 8 written by loadStrings.
    decryptedStringCount = -2147483644 >>> 159 | -2147483644 << ~159 + 1;
    encryptedStringCount = (9437184 >>> 116 | 9437184 << -116) & ~0;
    decryptedStrings = new String[decryptedStringCount];
    encryptedStrings = new String[encryptedStringCount];
    // Must run after both arrays are allocated, because loadStrings writes into encryptedStrings.
    loadStrings();
  }

  // Looked up by name ("a") from the call site bootstrap
  private static String a(int index, long domainMask)
      throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException,
      IllegalBlockSizeException {
    // The caller's key is mixed with two fixed constants, so the same index decrypts correctly
    // only with the key its call site passes.
    long actualKey = domainMask ^ 0x35L ^ 0x92f0a588c5507deeL;
    if (decryptedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory skf;
      // Any failure to obtain the cipher or the key factory is turned into an unchecked
      // RuntimeException, so callers see no checked exception at this step.
      try {
        cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        skf = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(KeyCodec.restore("", (byte) 18, 69));
      }

      // Splits the 64-bit key into eight bytes, most significant first: the shift moves byte i to
      // the top, and >>> 56 takes it.
      byte[] ky = new byte[8];
      ky[0] = (byte) (actualKey >>> 56);
      for (int i = 1; i < 8; i++) {
        int shift = i * 8;
        ky[i] = (byte) ((actualKey << shift) >>> 56);
      }

      DESKeySpec desKeySpec = new DESKeySpec(ky);
      // An all-zero IV is used, which is the same one loadStrings uses.
      IvParameterSpec iv = new IvParameterSpec(new byte[8]);

      cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(desKeySpec), iv);
      String decrypted = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
          StandardCharsets.UTF_8);
      // Storing the result means each index is decrypted at most once per slot; concurrent first
      // calls may both decrypt, but they write the same value.
      decryptedStrings[index] = decrypted;
    }
    return decryptedStrings[index];
  }

  /**
   * Builds a MutableCallSite whose target is the static method named in the comment above, adapted
   * with asType to the type the caller asks for; asType fails if the shapes cannot be converted.
   */
  private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      Class<?> owner = AntiBotCommand.class;
      return new MutableCallSite(lookup
          .findStatic(owner, new String(new byte[] {
              97
          }, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(LinkCodec.expand("", (byte) 17, 70), owner.getClassLoader()))
          .asType(type));
    } catch (Exception e) {
      // Failures are rethrown with the requested name and type added to the message, and the
      // original exception is kept as the cause.
      throw new RuntimeException(SwapCodec.reveal("", (byte) 17, 68) +
          name + MessageCodec.reveal("", (byte) 17, 68) + type.toString(), e);
    }
  }

  /**
   * Returns the owner's list without changes, so the owner controls null or empty results.
   */
  public List<String> onTabComplete(CommandSender sender, Command command, String s, String[] args) {
    return owner.complete(sender, sender.getName(), sender instanceof Player, s, args);
  }

  @Override
  public synchronized void unregister() {
    if (command == null) {
      return;
    }

    // Any reflective or map failure below is caught and logged, so unregister never throws to its
    // caller.
    try {
      PluginManager manager = server.getPluginManager();
      Field field = ReflectionUtil.methodAccessible(manager.getClass(),
          stringSite0(siteIndexA, siteKeyA ^ siteKeyB));
      Object obj = field.get(manager);
      // If the field holds something other than a CommandMap, nothing is removed.
      if (obj instanceof CommandMap) {
        CommandMap commandMap = (CommandMap) obj;
        // The aliases are saved before being cleared, because the loop below needs the original
        // list to purge alias keys that the map's unregister no longer sees.
        List<String> aliases = command.getAliases();
        command.setAliases(Collections.emptyList());

        command.unregister(commandMap);

        // SimpleCommandMap keeps a name-to-command map of its own; its entries are removed by hand
        // under both the plugin-prefixed key and the bare key.
        if (commandMap instanceof SimpleCommandMap) {
          Field knownCommandsField = ReflectionUtil.methodAccessible(SimpleCommandMap.class,
              stringSite1(removeMask & unregisterMask, mapPrefixKey));
          @SuppressWarnings("unchecked")
          Map<String, Command> knownCommands = (Map<String, Command>) knownCommandsField.get(commandMap);
          // Locale.ENGLISH keeps the lowercase prefix the same on every default locale, and it
          // matches the prefix that register passed.
          String plugin = owner.getOwner().getName().toLowerCase(Locale.ENGLISH);
          String commandName = command.getName();
          knownCommands.remove(plugin + stringSite2(removeIndexB & removeMaskB, removeKeyA) + commandName);
          // The bare name is removed without checking which command it maps to.
          knownCommands.remove(commandName);

          for (String alias : aliases) {
            knownCommands.remove(plugin + stringSite3(removeIndex, removeKeyB ^ removeKeyC) + alias);
            knownCommands.remove(alias);
          }
        }
      }
    } catch (Exception e) {
      ErrorLogger.log(stringSite4(errorIndex, errorKeyC ^ errorKeyA) + e.getLocalizedMessage(), e, new Object[errorArgCount]);
    }
  }

  /**
   * Decrypts with the same key-to-bytes scheme as a(int, long). The loop fills encryptedStrings
   * slots 0 to 8; any Throwable is rethrown unchanged by rethrow, which makes class initialization
   * fail.
   */
  private static void loadStrings() {
    try {
      keySeed = -2259158714480471597L;
      long key = keySeed ^ 0x92f0a588c5507deeL;
      Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
      SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
      byte[] ky = new byte[8];
      ky[0] = (byte) (key >>> 56);
      for (int i = 1; i < 8; i++) {
        ky[i] = (byte) (key << i * 8 >>> 56);
      }
      cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(ky)), new IvParameterSpec(new byte[8]));
      // With rounds at 1, only round 0 is reached.
      int rounds = 1;
      for (int round = 0; round < rounds; round++) {
        switch (round) {
          case 0:
            encryptedStrings[0] = TextCodec.expand("", (byte) 125, 70);
            encryptedStrings[1] = CharCodec.unscramble("", (byte) 125, 67);
            encryptedStrings[2] = ByteCodec.unscramble("", (byte) 125, 67);
            encryptedStrings[3] = KeyCodec.decode("", (byte) 125, 65);
            encryptedStrings[4] = MaskCodec.decode("", (byte) 125, 65);
            encryptedStrings[5] = MaskCodec.decode("", (byte) 125, 65);
            encryptedStrings[6] = TextCodec.unmask("", (byte) 125, 66);
            encryptedStrings[7] = KeyCodec.expand("", (byte) 125, 70);
            encryptedStrings[8] = KeyCodec.restore("", (byte) 125, 69);
            break;
          case 1:
            encryptedStrings[0] = ShiftCodec.decode("", (byte) 125, 65);
            encryptedStrings[1] = SwapCodec.unmask("", (byte) 125, 66);
            encryptedStrings[2] = MixCodec.unmask("", (byte) 125, 66);
            encryptedStrings[3] = RotateCodec.unscramble("", (byte) 125, 67);
            encryptedStrings[4] = XorCodec.reveal("", (byte) 125, 68);
            encryptedStrings[5] = PadCodec.expand("", (byte) 125, 70);
            encryptedStrings[6] = MixCodec.reveal("", (byte) 125, 68);
            encryptedStrings[7] = ShiftCodec.reveal("", (byte) 125, 68);
            encryptedStrings[8] = BlockCodec.unmask("", (byte) 125, 66);
            break;
          case 2:
            encryptedStrings[0] = XorCodec.unmask("", (byte) 125, 66);
            break;
          case 4:
            encryptedStrings[0] = LinkCodec.expand("", (byte) 125, 70);
            break;
          default:
            break;
        }
      }
    } catch (Throwable thrown) {
      throw rethrow(thrown);
    }
  }

  /**
   * Whatever the owner does, the return value comes from successFlag, so Bukkit never shows the
   * usage message.
   */
  public boolean onCommand(CommandSender sender, Command command, String s, String[] args) {
    owner.handle(sender, sender.getName(), sender instanceof Player, s, args);
    return successFlag != 0;
  }

  /**
   * Reflection is used because PluginCommand's (String, Plugin) constructor is not public. On any
   * failure the error is logged and null is returned, and register then stops.
   */
  private PluginCommand createCommand() {
    try {
      Class<PluginCommand> pluginCommandClass = PluginCommand.class;
      // paramCount reverses to 2, nameParamIndex is 0 and pluginParamIndex reverses to 1, which
      // gives the parameter list (String, Plugin).
      Class<?>[] parameterTypes = new Class[paramCount];
      parameterTypes[nameParamIndex] = String.class;
      parameterTypes[pluginParamIndex] = Plugin.class;
      Constructor<?> constructor = ReflectionUtil.findDeclaredConstructor(pluginCommandClass, parameterTypes);

      // constructorArgCount is 2; slot nameArgIndex (0) takes the name, and slot descriptionIndex,
      // which rotates to 1, takes the plugin.
      Object[] args = new Object[constructorArgCount];
      args[nameArgIndex] = owner.getName();
      args[descriptionIndex] = owner.getOwner().getPlugin();
      PluginCommand command1 = (PluginCommand) constructor.newInstance(args);

      command1.setAliases(owner.getAllowed());
      String description = owner.getUsage();
      // A null usage falls back to a string from the table, so the description is never set to
      // null here.
      command1.setDescription(description == null ? stringSite5(descriptionMaskB & descriptionMask, descriptionKey) : description);

      // Points execution and completion back to this object, which forwards both to the owner.
      command1.setExecutor(this);
      command1.setTabCompleter(this);

      return command1;
    } catch (Exception e) {
      ErrorLogger.log(stringSite6(aliasesIndex, createErrorKeyB ^ createErrorKey) + e.getLocalizedMessage(), e, new Object[errorArgCountB]);
      return null;
    }
  }

  public AntiBotCommand(Server server, AbstractCommand<?> owner) {
    this.server = server;
    this.owner = owner;
  }

  @Override
  public void register() {
    // A new command is built on every call; calling register twice replaces the field without
    // unregistering the earlier command.
    command = createCommand();
    if (command == null) {
      return;
    }

    try {
      PluginManager manager = server.getPluginManager();
      // The index is registerMask & mapMask, that is 0 & -1, which gives 0; the command map field
      // is read the same way unregister reads it.
      Field field = ReflectionUtil.methodAccessible(manager.getClass(),
          stringSite7(registerMask & mapMask, registerKey));
      Object obj = field.get(manager);
      if (obj instanceof CommandMap) {
        CommandMap commandMap = (CommandMap) obj;
        // The lowercase plugin name is the fallback prefix, which produces the prefixed key that
        // unregister later removes.
        commandMap.register(owner.getOwner().getName().toLowerCase(Locale.ENGLISH), command);
      }
    } catch (Exception e) {
      ErrorLogger.log(stringSite8(registerIndex & registerMaskB, registerKeyB) + e.getLocalizedMessage(), e, new Object[emptyArgCount]);
    }
  }

  /**
   * The unchecked cast to T is erased, so any Throwable, checked ones included, leaves without
   * being wrapped; the RuntimeException return type lets callers write throw rethrow(...).
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Links its call site once into cell 0 through bootstrapHandle, or stores the LinkageError so
   * that every later call rethrows the same failure. It then invokes the target exactly as (int,
   * long) to String; the exact types of site and key are required by invokeExact.
   */
  private static String stringSite0(int site, long key) {
    CallSiteCache cache = CallSiteCache.cells.get(0);
    if (cache == null) {
      try {
        Object result = CallSiteCache
            .site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cache = CallSiteCache.keep(0, result, null);
      } catch (LinkageError e) {
        cache = CallSiteCache.keep(0, null, e);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(site, key);
    } catch (Throwable t) {
      throw CallSiteCache.pass(t);
    }
  }

  /**
   * Cell 1 holds the handle of the bootstrap lookup that all string sites share; reflective
   * failures are converted by failure into a matching LinkageError before they are cached.
   */
  private static MethodHandle bootstrapHandle() {
    CallSiteCache cache = CallSiteCache.cells.get(1);
    if (cache == null) {
      try {
        Object result = MethodHandles.lookup()
            .findStatic(AntiBotCommand.class, "", bootstrapType());
        cache = CallSiteCache.keep(1, result, null);
      } catch (ReflectiveOperationException e) {
        cache = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
      } catch (LinkageError e) {
        cache = CallSiteCache.keep(1, null, e);
      }
    }
    return (MethodHandle) cache.get();
  }

  /**
   * Lookup, String and MethodType returning Object, which is the same signature as bootstrap.
   */
  private static MethodType bootstrapType() {
    Class<?>[] params = {
        MethodHandles.Lookup.class,
        String.class,
        MethodType.class
    };
    return MethodType.methodType(Object.class, params);
  }

  /**
   * Every string site has the type (int, long) to String, which CallSiteCache.site also checks
   * against the linked target.
   */
  private static MethodType stringSiteType() {
    Class<?>[] params = {
        int.class,
        long.class
    };
    return MethodType.methodType(String.class, params);
  }

  /**
   * Same as stringSite0, using cell 2.
   */
  private static String stringSite1(int site, long key) {
    CallSiteCache cache = CallSiteCache.cells.get(2);
    if (cache == null) {
      try {
        Object result = CallSiteCache
            .site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cache = CallSiteCache.keep(2, result, null);
      } catch (LinkageError e) {
        cache = CallSiteCache.keep(2, null, e);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(site, key);
    } catch (Throwable t) {
      throw CallSiteCache.pass(t);
    }
  }

  /**
   * Same as stringSite0, using cell 3; the result joins the plugin prefix and the command name in
   * unregister.
   */
  private static String stringSite2(int site, long key) {
    CallSiteCache cache = CallSiteCache.cells.get(3);
    if (cache == null) {
      try {
        Object result = CallSiteCache
            .site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cache = CallSiteCache.keep(3, result, null);
      } catch (LinkageError e) {
        cache = CallSiteCache.keep(3, null, e);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(site, key);
    } catch (Throwable t) {
      throw CallSiteCache.pass(t);
    }
  }

  /**
   * Same as stringSite0, using cell 4; the result joins the plugin prefix and each alias.
   */
  private static String stringSite3(int site, long key) {
    CallSiteCache cache = CallSiteCache.cells.get(4);
    if (cache == null) {
      try {
        Object result = CallSiteCache
            .site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cache = CallSiteCache.keep(4, result, null);
      } catch (LinkageError e) {
        cache = CallSiteCache.keep(4, null, e);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(site, key);
    } catch (Throwable t) {
      throw CallSiteCache.pass(t);
    }
  }

  /**
   * Same as stringSite0, using cell 5; the result prefixes unregister's error log.
   */
  private static String stringSite4(int site, long key) {
    CallSiteCache cache = CallSiteCache.cells.get(5);
    if (cache == null) {
      try {
        Object result = CallSiteCache
            .site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cache = CallSiteCache.keep(5, result, null);
      } catch (LinkageError e) {
        cache = CallSiteCache.keep(5, null, e);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(site, key);
    } catch (Throwable t) {
      throw CallSiteCache.pass(t);
    }
  }

  /**
   * Same as stringSite0, using cell 6; the result is the fallback description.
   */
  private static String stringSite5(int site, long key) {
    CallSiteCache cache = CallSiteCache.cells.get(6);
    if (cache == null) {
      try {
        Object result = CallSiteCache
            .site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cache = CallSiteCache.keep(6, result, null);
      } catch (LinkageError e) {
        cache = CallSiteCache.keep(6, null, e);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(site, key);
    } catch (Throwable t) {
      throw CallSiteCache.pass(t);
    }
  }

  /**
   * Same as stringSite0, using cell 7; the result prefixes createCommand's error log.
   */
  private static String stringSite6(int site, long key) {
    CallSiteCache cache = CallSiteCache.cells.get(7);
    if (cache == null) {
      try {
        Object result = CallSiteCache
            .site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cache = CallSiteCache.keep(7, result, null);
      } catch (LinkageError e) {
        cache = CallSiteCache.keep(7, null, e);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(site, key);
    } catch (Throwable t) {
      throw CallSiteCache.pass(t);
    }
  }

  /**
   * Same as stringSite0, using cell 8; the result names the plugin manager field read in register.
   */
  private static String stringSite7(int site, long key) {
    CallSiteCache cache = CallSiteCache.cells.get(8);
    if (cache == null) {
      try {
        Object result = CallSiteCache
            .site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cache = CallSiteCache.keep(8, result, null);
      } catch (LinkageError e) {
        cache = CallSiteCache.keep(8, null, e);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(site, key);
    } catch (Throwable t) {
      throw CallSiteCache.pass(t);
    }
  }

  /**
   * Same as stringSite0, using cell 9; the result prefixes register's error log.
   */
  private static String stringSite8(int site, long key) {
    CallSiteCache cache = CallSiteCache.cells.get(9);
    if (cache == null) {
      try {
        Object result = CallSiteCache
            .site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType());
        cache = CallSiteCache.keep(9, result, null);
      } catch (LinkageError e) {
        cache = CallSiteCache.keep(9, null, e);
      }
    }
    try {
      return (String) ((CallSite) cache.get()).getTarget().invokeExact(site, key);
    } catch (Throwable t) {
      throw CallSiteCache.pass(t);
    }
  }

  // Lazily linked call sites and handles, one cell per site
  private static final class CallSiteCache {
    /**
     * Ten cells: cell 1 holds the bootstrap handle, and cells 0 and 2 to 9 hold one string call
     * site each.
     */
    static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(10);
    final Object value;
    final LinkageError error;

    CallSiteCache(Object value, LinkageError error) {
      this.value = value;
      this.error = error;
    }

    /**
     * Only the first writer for a cell wins; returning the stored entry makes racing threads agree
     * on the same site or error.
     */
    static CallSiteCache keep(int cell, Object value, LinkageError error) {
      cells.compareAndSet(cell, null, new CallSiteCache(value, error));
      return cells.get(cell);
    }

    /**
     * A stored error is thrown on every access, so a site that failed to link never retries.
     */
    Object get() {
      if (error != null) {
        throw error;
      }
      return value;
    }

    /**
     * Runs the bootstrap with (lookup, name, type) and accepts the result only if it is a CallSite
     * whose target type equals arguments[2]. Errors pass through, and any other throwable is
     * wrapped in BootstrapMethodError.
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

    /**
     * Requires a bootstrap whose first parameter is a Lookup, then passes its result through an
     * identity handle of the class in arguments[2], which casts it or fails.
     */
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
     * A LinkageError cause is returned as it is. Otherwise the later checks override the earlier
     * ones; for example, NoSuchMethodException becomes NoSuchMethodError, and unlisted types
     * become IncompatibleClassChangeError.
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
      // The cause is the original cause if there is one, and otherwise the reflective exception
      // itself, so the stack trace keeps the lookup failure.
      error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
      return error;
    }

    /**
     * Works the same way as the outer rethrow: callers can throw any Throwable from a call-site
     * invocation without declaring it.
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }
}
