/*
 * Registers a plugin command with the server's command map at run time and removes it again,
 * handing execution and tab completion to a CachedLookup delegate. registerCommand builds a
 * PluginCommand by reflection, finds the plugin manager's command map through a field whose name
 * is a decrypted text, and registers the command under the scheduler's lowercased prefix;
 * unregisterCommand reverses this and also deletes the leftover entries from SimpleCommandMap's
 * known-commands map. Field names, separators and error texts come from a lazily linked call site
 * per text, which ends in a DES decryption of Base64 data cached in the static arrays. The static
 * arrays must be filled by the static initializer before any of these helpers run.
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
import javax.crypto.SecretKey;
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

public final class BotCommand implements TaskResult, CommandExecutor, TabCompleter {

  private final Server server;
  private final CachedLookup<?> commandDelegate;

  private PluginCommand pluginCommand;

  @Override
  public void registerCommand() {
    pluginCommand = createPluginCommand();
    if (pluginCommand == null) {
      return;
    }

    try {
      PluginManager pluginManager = server.getPluginManager();
      // The command map is read from a field of the plugin manager's runtime class, found by the
      // decrypted name, rather than through a public getter.
      Field commandMapFld =
          ReflectionUtil.findField(pluginManager.getClass(), registerMapFieldName(pluginManagerIndex, pluginManagerKey ^ pluginManagerMask));
      Object commandMap = commandMapFld.get(pluginManager);
      // Any value that is not a CommandMap, including null, is skipped without an error. The
      // prefix is lowercased with Locale.ENGLISH so that locale-specific case rules cannot change
      // its letters.
      if (commandMap instanceof CommandMap) {
        ((CommandMap) commandMap).register(commandDelegate.getScheduler().getCommandPrefix().toLowerCase(Locale.ENGLISH), pluginCommand);
      }
    } catch (Exception e) {
      // Reflection, decryption and registration failures are logged, not rethrown, so a failed
      // registration leaves the plugin running without the command.
      ErrorLogger.error(registerErrorText(errorPrefixIndex, errorPrefixKey) + e.getLocalizedMessage(), e);
    }
  }

  /**
   * Both arrays are declared above the static block, so they already exist when initEncodedStrings
   * writes into them. Moving them below it would leave them null during that write. Slot i of
   * decodedStrings caches the decrypted form of slot i of encodedStrings.
   */
  private static String[]
      decodedStrings = new String[9],
          encodedStrings = new String[9];

  static {
    initEncodedStrings();
  }

/**
 * These initializers run after the static block above, so they are not available while
 * initEncodedStrings runs. encodedKeyC has no initializer, so the value set there is kept. Each
 * key, sometimes XORed with its mask, is the key argument passed to one text helper.
 */
private static long
  pluginManagerKey = Long.reverse(6071638963843582890L),
  pluginManagerMask = Long.reverse(3746994889972252672L),
  errorPrefixKey = Long.reverse(6936330092298718122L),
  commandErrorKey = Long.reverse(6936330092298718122L),
  unregisterErrorKey = Long.reverse(6936330092298718122L),
  commandMapKey = Long.reverse(6071638963843582890L),
  commandMapMask = Long.reverse(3746994889972252672L),
  knownCommandsKey = Long.reverse(6071638963843582890L),
  knownCommandsMask = Long.reverse(3746994889972252672L),
  nameRemoveKey = Long.reverse(6936330092298718122L),
  aliasRemoveKey = Long.reverse(6071638963843582890L),
  aliasRemoveMask = Long.reverse(3746994889972252672L),
  defaultDescriptionKey = Long.reverse(6071638963843582890L),
  defaultDescriptionMask = Long.reverse(3746994889972252672L),
  encodedKeyC;

/**
 * Array sizes and slot positions for the reflective constructor call, plus the index and optional
 * AND mask passed to each text helper.
 */
private static int
  constructorParamCount = Integer.reverse(1073741824),
  stringParamIndex = (0 >>> 105 | 0 << -105) & ~0,
  pluginParamIndex = Integer.reverse(Integer.MIN_VALUE),
  constructorArgCount = Integer.reverse(1073741824),
  nameArgIndex = Integer.reverse(0),
  pluginArgIndex = (16777216 >>> 152 | 16777216 << -152) & ~0,
  pluginManagerIndex = Integer.reverse(0),
  errorPrefixIndex = 256 >>> 8 | 256 << -8,
  commandErrorIndex = Integer.reverse(268435456),
  commandErrorMask = (-1 >>> 14 | -1 << ~14 + 1) & ~0,
  unregisterErrorIndex = Integer.reverse(1610612736),
  unregisterErrorMask = (-1 >>> 83 | -1 << ~83 + 1) & ~0,
  commandMapIndex = Integer.reverse(1073741824),
  knownCommandsIndex = Integer.reverse(-1073741824),
  nameRemoveIndex = Integer.reverse(536870912),
  nameRemoveMask = Integer.reverse(-1),
  aliasRemoveIndex = Integer.reverse(-1610612736),
  defaultDescriptionIndex = (917504 >>> 17 | 917504 << -17) & ~0;

public BotCommand(Server server, CachedLookup<?> commandDelegate) {
  this.server = server;
  this.commandDelegate = commandDelegate;
}

/**
 * Throws any Throwable without declaring it. T is inferred as an unchecked type at the call site,
 * so checked exceptions escape unchanged.
 */
private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
throw (T) t;
}

private static void initEncodedStrings() {
  try {
    encodedKeyC = 6184157245527507498L;
    // Builds an eight-byte DES key from this long, highest byte first, using the same byte layout
    // as method a.
    long key = encodedKeyC ^ 0x766c0e121210a5b1L;
    Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
    SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
    SecretKey secretKey = keyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(new byte[]{
        (byte) (key >>> 56),
        (byte) (key << (1 * 8) >>> 56),
        (byte) (key << (2 * 8) >>> 56),
        (byte) (key << (3 * 8) >>> 56),
        (byte) (key << (4 * 8) >>> 56),
        (byte) (key << (5 * 8) >>> 56),
        (byte) (key << (6 * 8) >>> 56),
        (byte) (key << (7 * 8) >>> 56),
    }));
    cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
    // With stage at 1 the loop runs once, for i equal to 0, so the case 0 branch fills all nine
    // slots.
    int stage = 1;
    for (int i = 0; i < stage; i++) switch (i) {
      case 0:
        encodedStrings[0] =
            ErrorTextDecoder.decode("", (byte) 88, 67);
        encodedStrings[1] =
            StringDecoderF.decrypt("", (byte) 88, 68);
        encodedStrings[2] =
            Cipher1.decode("", (byte) 88, 67);
        encodedStrings[3] =
            Cipher2.unscramble("", (byte) 88, 70);
        encodedStrings[4] =
            StringDecoderE.decode("", (byte) 88, 67);
        encodedStrings[5] =
            Cipher13.decipher("", (byte) 88, 69);
        encodedStrings[6] =
            Cipher24.decipher("", (byte) 88, 69);
        encodedStrings[7] =
            Cipher5.decode("", (byte) 88, 67);
        encodedStrings[8] =
            ByteStringDecoder.decrypt("", (byte) 88, 68);
        break;
      case 4:
        encodedStrings[0] =
            Cipher3.decipher("", (byte) 88, 69);
        break;
      case 2:
        encodedStrings[0] =
            ProtocolTextDecoder.unmask("", (byte) 88, 65);
        break;
      case 1:
        encodedStrings[0] =
            StringDecoderK.unshift("", (byte) 88, 66);
        encodedStrings[1] =
            Cipher8.decode("", (byte) 88, 67);
        encodedStrings[2] =
            ProtocolStrings.unscramble("", (byte) 88, 70);
        encodedStrings[3] =
            ByteStringDecoder.unmask("", (byte) 88, 65);
        encodedStrings[4] =
            ErrorTextDecoder.decode("", (byte) 88, 67);
        encodedStrings[5] =
            ChannelTextDecoder.decrypt("", (byte) 88, 68);
        encodedStrings[6] =
            LabelTextDecoder.decrypt("", (byte) 88, 68);
        encodedStrings[7] =
            Cipher6.unshift("", (byte) 88, 66);
        encodedStrings[8] =
            Cipher5.unmask("", (byte) 88, 65);
        break;
      default:
        break;
    }
  } catch (Throwable thrown) {
    // Because this runs inside the static initializer, any failure here stops the class from
    // initializing.
    throw rethrow(thrown);
  }
}


private PluginCommand createPluginCommand() {
  try {
    // PluginCommand is created reflectively through its (String, Plugin) constructor. The type
    // array and the argument array are both filled by the same slot indexes, so the two must stay
    // in step.
    Class<?>[] parameterTypes = new Class<?>[constructorParamCount];
    parameterTypes[stringParamIndex] = String.class;
    parameterTypes[pluginParamIndex] = Plugin.class;
    Constructor<?> constructor = ReflectionUtil.findConstructor(PluginCommand.class, parameterTypes);
    Object[] arguments = new Object[constructorArgCount];
    arguments[nameArgIndex] = commandDelegate.getName();
    arguments[pluginArgIndex] = commandDelegate.getScheduler().getPlugin();
    Object commmand = constructor.newInstance(arguments);

    PluginCommand cmd = (PluginCommand) commmand;
    // The delegate's filter names become the command's aliases, which unregisterCommand later
    // removes one by one.
    cmd.setAliases(commandDelegate.getFilterNames());

    String description = commandDelegate.getDisplayName();
    // A fallback description text is used only when the delegate gives no display name.
    cmd.setDescription(description == null ? defaultDescriptionText(defaultDescriptionIndex, defaultDescriptionKey ^ defaultDescriptionMask) : description);

    // This object receives both execution and tab completion, and forwards each to the delegate.
    cmd.setExecutor(this);
    cmd.setTabCompleter(this);

    return cmd;
  } catch (Exception e) {
    ErrorLogger.error(commandErrorText(commandErrorIndex&commandErrorMask, commandErrorKey) + e.getLocalizedMessage(), e);
    // Null signals failure to registerCommand, which then skips registration.
    return null;
  }
}

/**
 * Bootstrap for the text call sites: it finds a static decryption method in this class with a
 * decrypted descriptor, adapts it to the requested type, and wraps it in a MutableCallSite. Any
 * failure becomes a RuntimeException whose message includes the site name and type.
 */
private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
  try {
    MethodHandle mh = lookup.findStatic(BotCommand.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
        MethodType.fromMethodDescriptorString(DescriptorDecoder.decipher("", (byte) 71, 69), BotCommand.class.getClassLoader()));
    return new MutableCallSite(mh.asType(type));
  } catch (Exception e) {
    throw new RuntimeException(BootstrapErrorText.decode("", (byte) 71, 67) + name + BootstrapErrorText.unshift("", (byte) 71, 66) + type.toString(), e);
  }
}

@Override
public synchronized void unregisterCommand() {
  // A command that was never built or registered has nothing to remove.
  if (pluginCommand == null) {
    return;
  }

  try {
    PluginManager pluginManager = server.getPluginManager();
    Field commandMapFld = ReflectionUtil.findField(pluginManager.getClass(), unregisterMapFieldName(commandMapIndex, commandMapKey ^ commandMapMask));
    Object commandMap = commandMapFld.get(pluginManager);
    if (commandMap instanceof CommandMap) {
      CommandMap cmdMap = (CommandMap) commandMap;
      // The alias list is read before the next line clears it, because the loop below still needs
      // it.
      List<String> aliases = pluginCommand.getAliases();
      pluginCommand.setAliases(Collections.emptyList());
      // unregister runs only after the aliases are cleared, so it works on the command with no
      // aliases.
      pluginCommand.unregister(cmdMap);
      // Only a SimpleCommandMap has the known-commands map whose stale entries are removed
      // directly below.
      if (cmdMap instanceof SimpleCommandMap) {
        Field knownCommandsFld = ReflectionUtil.findField(SimpleCommandMap.class, knownCommandsFieldName(knownCommandsIndex, knownCommandsKey ^ knownCommandsMask));
        Map<String, Command> knownCommands = (Map<String, Command>) knownCommandsFld.get(cmdMap);

        String prefix = commandDelegate.getScheduler().getCommandPrefix().toLowerCase(Locale.ENGLISH);
        String cmdName = pluginCommand.getName();
        // Each command is stored both under its bare name and under prefix plus separator plus
        // name, so both keys are removed. The same is done for every alias.
        knownCommands.remove(prefix + nameSeparatorText(nameRemoveIndex&nameRemoveMask, nameRemoveKey) + cmdName);
        knownCommands.remove(cmdName);

        for (String alias : aliases) {
          knownCommands.remove(prefix + aliasSeparatorText(aliasRemoveIndex, aliasRemoveKey ^ aliasRemoveMask) + alias);
          knownCommands.remove(alias);
        }
      }
    }
  } catch (Exception e) {
    // Errors are logged and swallowed. pluginCommand keeps its value, so a later call repeats the
    // same removals.
    ErrorLogger.error(unregisterErrorText(unregisterErrorIndex&unregisterErrorMask, unregisterErrorKey) + e.getLocalizedMessage(), e);
  }
}

/**
 * Fixed result for onCommand, independent of what the delegate does.
 */
private static int commandResult = Integer.reverse(0x80000000);

/**
 * Passes the sender, its name, whether it is a player, the label and the arguments to the
 * delegate. The return value depends only on commandResult, so the delegate's outcome never
 * changes it.
 */
public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
  commandDelegate.executeCached(sender, sender.getName(), sender instanceof Player, label, args);
  return commandResult != 0;
}

/**
 * The delegate's list is returned as it is, with the same sender details that onCommand passes.
 */
public List<String> onTabComplete(CommandSender sender, Command cmd, String alias, String[] args) {
  return commandDelegate.checkCached(sender, sender.getName(), sender instanceof Player, alias, args);
}

/**
 * Holds, for each of ten slots, either a linked value or the LinkageError from the first attempt.
 * Slot 1 holds the bootstrap handle, and slots 0 and 2 to 9 each hold the call site of one text
 * helper.
 */
private static final class CallSiteLinker {
  static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(10);
  final Object value;
  final LinkageError error;

  CallSiteLinker(Object value, LinkageError error) {
    this.value = value;
    this.error = error;
  }

  /**
   * compareAndSet installs an entry only if the slot is still empty, and the stored entry is then
   * returned. When two threads race, both end up using the first entry stored, and a cached
   * failure stays for good.
   */
  static CallSiteLinker keep(int cell, Object value, LinkageError error) {
    cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
    return cells.get(cell);
  }

  /**
   * Throws the stored linkage failure on every later use, so a failed link fails the same way each
   * time.
   */
  Object get() {
    if (error != null) {
      throw error;
    }
    return value;
  }

  /**
   * Follows invokedynamic linkage: the bootstrap must return a CallSite whose target type equals
   * the requested type in arguments[2]. Errors pass through unchanged, and every other Throwable
   * is wrapped in BootstrapMethodError.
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
   * Accepts only a bootstrap whose first parameter is a Lookup and that takes at least two
   * parameters. Its result is passed through an identity handle of the class in arguments[2], so a
   * value of the wrong type fails there.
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
   * Turns a reflective exception into the matching LinkageError. A LinkageError cause is returned
   * as it is. Otherwise IllegalAccess, NoSuchMethod and NoSuchField map to their Error forms, and
   * anything else becomes IncompatibleClassChangeError.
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
    // The new error's cause is the underlying cause if there is one, else the reflective exception
    // itself.
    error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
    return error;
  }

  /**
   * Same unchecked rethrow as the outer rethrow, so the text helpers can forward invokeExact's
   * Throwable without declaring it.
   */
  static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
    throw (T) thrown;
  }
}

// Looked up by name from bootstrapCallSite.
private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
  // The caller's key is XORed with two constants before the DES key is built, so callers pass a
  // masked value rather than the key itself.
  key = key ^ 0x2cL ^ 0x766c0e121210a5b1L;
  // Each slot is decrypted at most once on the normal path; later calls return the cached string.
  // The index must be between 0 and 8, the length of both arrays.
  if (decodedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(Cipher6.decode("", (byte) 102, 67));
      }
      IvParameterSpec iv = new IvParameterSpec(new byte[8]);
      byte[] keyBytes = new byte[8];
      // Splits the long into eight bytes, most significant first: shifting left by 8 times n and
      // then unsigned right by 56 leaves byte n of the long in the low eight bits.
      keyBytes[0] = (byte) (key >>> 56);
      keyBytes[1] = (byte) (key << (1 * 8) >>> 56);
      keyBytes[2] = (byte) (key << (2 * 8) >>> 56);
      keyBytes[3] = (byte) (key << (3 * 8) >>> 56);
      keyBytes[4] = (byte) (key << (4 * 8) >>> 56);
      keyBytes[5] = (byte) (key << (5 * 8) >>> 56);
      keyBytes[6] = (byte) (key << (6 * 8) >>> 56);
      keyBytes[7] = (byte) (key << (7 * 8) >>> 56);
      SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
      cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);

      // Base64 text is decoded to bytes, decrypted with an all-zero eight-byte IV, and read as
      // UTF-8.
      byte[] encrypted = Base64.getDecoder().decode(encodedStrings[index]);
      byte[] decrypted = cipher.doFinal(encrypted);
      String decoded = new String(decrypted, StandardCharsets.UTF_8);
      decodedStrings[index] = decoded;
  }

  return decodedStrings[index];
}

private static MethodType bootstrapType() {
  // The (Lookup, String, MethodType) to Object shape that findBootstrapHandle looks up and
  // bootstrapCallSite has.
  return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
}

// Each text is decrypted through its own lazily linked call site.
private static String registerMapFieldName(int index, long key) {
  // Slot 0 is linked on first use. Later calls reuse the cached call site, or rethrow the cached
  // linkage error.
  CallSiteLinker callSiteObj = CallSiteLinker.cells.get(0);
  if (callSiteObj == null) {
    try {
      callSiteObj = CallSiteLinker.keep(0, CallSiteLinker.site(findBootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
    } catch (LinkageError e) {
      callSiteObj = CallSiteLinker.keep(0, null, e);
    }
  }

  try {
    // invokeExact needs the static types at the call to match the target exactly: (int, long)
    // returning String, as in decryptSiteType. site has already checked that the target has this
    // type.
    return (String) ((CallSite) callSiteObj.get()).getTarget().invokeExact(index, key);
  } catch (Throwable thrown) {
    throw CallSiteLinker.pass(thrown);
  }
}

private static String registerErrorText(int index, long key) {
  // Same pattern as registerMapFieldName, using slot 2.
  CallSiteLinker callSiteObj = CallSiteLinker.cells.get(2);
  if (callSiteObj == null) {
    try {
      callSiteObj = CallSiteLinker.keep(2, CallSiteLinker.site(findBootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
    } catch (LinkageError e) {
      callSiteObj = CallSiteLinker.keep(2, null, e);
    }
  }

  try {
    return (String) ((CallSite) callSiteObj.get()).getTarget().invokeExact(index, key);
  } catch (Throwable thrown) {
    throw CallSiteLinker.pass(thrown);
  }
}

private static String defaultDescriptionText(int index, long key) {
  // Same pattern, using slot 3.
  CallSiteLinker callSiteObj = CallSiteLinker.cells.get(3);
  if (callSiteObj == null) {
    try {
      callSiteObj = CallSiteLinker.keep(3, CallSiteLinker.site(findBootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
    } catch (LinkageError e) {
      callSiteObj = CallSiteLinker.keep(3, null, e);
    }
  }

  try {
    return (String) ((CallSite) callSiteObj.get()).getTarget().invokeExact(index, key);
  } catch (Throwable thrown) {
    throw CallSiteLinker.pass(thrown);
  }
}

private static String commandErrorText(int index, long key) {
  // Same pattern, using slot 4.
  CallSiteLinker callSiteObj = CallSiteLinker.cells.get(4);
  if (callSiteObj == null) {
    try {
      callSiteObj = CallSiteLinker.keep(4, CallSiteLinker.site(findBootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
    } catch (LinkageError e) {
      callSiteObj = CallSiteLinker.keep(4, null, e);
    }
  }

  try {
    return (String) ((CallSite) callSiteObj.get()).getTarget().invokeExact(index, key);
  } catch (Throwable thrown) {
    throw CallSiteLinker.pass(thrown);
  }
}

private static String unregisterMapFieldName(int index, long key) {
  // Same pattern, using slot 5.
  CallSiteLinker callSiteObj = CallSiteLinker.cells.get(5);
  if (callSiteObj == null) {
    try {
      callSiteObj = CallSiteLinker.keep(5, CallSiteLinker.site(findBootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
    } catch (LinkageError e) {
      callSiteObj = CallSiteLinker.keep(5, null, e);
    }
  }

  try {
    return (String) ((CallSite) callSiteObj.get()).getTarget().invokeExact(index, key);
  } catch (Throwable thrown) {
    throw CallSiteLinker.pass(thrown);
  }
}

private static String knownCommandsFieldName(int index, long key) {
  // Same pattern, using slot 6.
  CallSiteLinker callSiteObj = CallSiteLinker.cells.get(6);
  if (callSiteObj == null) {
    try {
      callSiteObj = CallSiteLinker.keep(6, CallSiteLinker.site(findBootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
    } catch (LinkageError e) {
      callSiteObj = CallSiteLinker.keep(6, null, e);
    }
  }

  try {
    return (String) ((CallSite) callSiteObj.get()).getTarget().invokeExact(index, key);
  } catch (Throwable thrown) {
    throw CallSiteLinker.pass(thrown);
  }
}

private static String nameSeparatorText(int index, long key) {
  // Same pattern, using slot 7.
  CallSiteLinker callSiteObj = CallSiteLinker.cells.get(7);
  if (callSiteObj == null) {
    try {
      callSiteObj = CallSiteLinker.keep(7, CallSiteLinker.site(findBootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
    } catch (LinkageError e) {
      callSiteObj = CallSiteLinker.keep(7, null, e);
    }
  }

  try {
    return (String) ((CallSite) callSiteObj.get()).getTarget().invokeExact(index, key);
  } catch (Throwable thrown) {
    throw CallSiteLinker.pass(thrown);
  }
}

private static String aliasSeparatorText(int index, long key) {
  // Same pattern, using slot 8.
  CallSiteLinker callSiteObj = CallSiteLinker.cells.get(8);
  if (callSiteObj == null) {
    try {
      callSiteObj = CallSiteLinker.keep(8, CallSiteLinker.site(findBootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
    } catch (LinkageError e) {
      callSiteObj = CallSiteLinker.keep(8, null, e);
    }
  }

  try {
    return (String) ((CallSite) callSiteObj.get()).getTarget().invokeExact(index, key);
  } catch (Throwable thrown) {
    throw CallSiteLinker.pass(thrown);
  }
}

private static String unregisterErrorText(int index, long key) {
  // Same pattern, using slot 9.
  CallSiteLinker callSiteObj = CallSiteLinker.cells.get(9);
  if (callSiteObj == null) {
    try {
      callSiteObj = CallSiteLinker.keep(9, CallSiteLinker.site(findBootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
    } catch (LinkageError e) {
      callSiteObj = CallSiteLinker.keep(9, null, e);
    }
  }

  try {
    return (String) ((CallSite) callSiteObj.get()).getTarget().invokeExact(index, key);
  } catch (Throwable thrown) {
    throw CallSiteLinker.pass(thrown);
  }
}

/**
 * Looks up the bootstrap method once and caches it in slot 1. It is shared by all nine text
 * helpers, so one failed lookup makes all of them fail.
 */
private static MethodHandle findBootstrapHandle() {
  CallSiteLinker callSiteObj = CallSiteLinker.cells.get(1);
  if (callSiteObj == null) {
    try {
      callSiteObj = CallSiteLinker.keep(
        1,
         MethodHandles.lookup()
          .findStatic(BotCommand.class, "", bootstrapType()),
        null);
    } catch (ReflectiveOperationException e) {
      // Reflective lookup errors are converted by failure into LinkageErrors, so get reports them
      // like any other linkage failure.
      callSiteObj = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
    } catch (LinkageError e) {
      callSiteObj = CallSiteLinker.keep(1, null, e);
    }
  }

  return (MethodHandle) callSiteObj.get();
}

private static MethodType decryptSiteType() {
  // Must match the exact parameter and return types used by every invokeExact call above, or those
  // calls throw WrongMethodTypeException.
  return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
}

}
