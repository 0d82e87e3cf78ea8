/*
 * Registers and unregisters a Bukkit command and forwards its execution and tab completion to an
 * AbstractAntiBotCheck. The check supplies the command's name, aliases, description and plugin.
 * stop() builds a fresh PluginCommand through reflection and registers it in the server's command
 * map under the check's lowercased plugin name. start() removes that command and its prefixed and
 * bare alias entries from the map again; the pluginCommand field is the state the two methods
 * share, so start() does nothing until stop() has produced a command. Every text value these
 * methods use is fetched at run time through a stringSiteN method, which links a cached call site
 * to a method that decrypts and caches entries of a static string table.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Constructor;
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

import lombok.RequiredArgsConstructor;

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
 * Lombok generates a constructor for the two final fields only; pluginCommand stays null until
 * stop() runs.
 */
@RequiredArgsConstructor
public final class AntiBotCommand2 implements Lifecycle,
CommandExecutor, TabCompleter {

    private final Server server;
    /**
     * Supplies the command name, aliases, description and plugin, and the logic for both execution
     * and tab completion.
     */
    private final AbstractAntiBotCheck<?> commandHandler;

    /**
     * Overwritten by every stop() call and read by start(); null when stop() has not run yet or
     * creation failed.
     */
    private PluginCommand pluginCommand;

    /**
     * Unregisters the command; synchronized, so concurrent start() calls cannot interleave their
     * removals from the known-command map.
     */
    @Override
    public synchronized void start() {
        // Nothing was created yet, or creation failed, so there is nothing to remove.
        if (pluginCommand == null) {
            return;
        }

        try {
            PluginManager pm = server.getPluginManager();
            Object commandMapObj = MethodLookup.getField(pm.getClass(),
                    stringSite0(unregisterMapIndex, unregisterMapKey ^ unregisterMapMask)).get(pm);
            // A field holding anything other than a CommandMap is skipped silently instead of
            // being cast.
            if (commandMapObj instanceof CommandMap) {
                CommandMap commandMap = (CommandMap) commandMapObj;
                // The alias list is saved before it is cleared, because the loop below still needs
                // it to remove each alias entry.
                List<String> aliases = pluginCommand.getAliases();
                pluginCommand.setAliases(Collections.emptyList());
                pluginCommand.unregister(commandMap);

                // The direct removals need the SimpleCommandMap's internal map, so other
                // CommandMap implementations only get unregister().
                if (commandMap instanceof SimpleCommandMap) {
                    // Also drop the prefixed entries the command map created on registration.
                    Map<String, Command> knownCommands = (Map<String, Command>) MethodLookup.getField(SimpleCommandMap.class,
                            stringSite1(knownCommandsIndex, knownCommandsKey ^ knownCommandsMask)).get(commandMap);
                    // Must match the fallback prefix stop() passed to register(), or the prefixed
                    // keys below would not be found; a plugin named "AntiBot" gives "antibot".
                    String prefix = commandHandler.getTarget2().getName().toLowerCase(Locale.ENGLISH);
                    String command = pluginCommand.getName();
                    knownCommands.remove(prefix + stringSite2(separatorIndex, separatorKey ^ separatorMask) + command);
                    // The bare name is removed whatever command it currently maps to.
                    knownCommands.remove(command);
                    // Each saved alias is removed in both its prefixed and its bare form.
                    for (String alias : aliases) {
                        knownCommands.remove(prefix + stringSite3(aliasSeparatorIndex, aliasSeparatorKey ^ aliasSeparatorMask) + alias);
                        knownCommands.remove(alias);
                    }
                }
            }
        } catch (Exception e) {
            // Failures are logged with their message and cause, and the method then returns
            // normally, possibly with only part of the entries removed.
            ConsoleLogger.error(stringSite4(unregisterErrorIndex, unregisterErrorKey ^ unregisterErrorMask) + e.getLocalizedMessage(), e);
        }
    }

    /**
     * This is the registering half of the lifecycle; start() undoes it.
     */
    @Override
    public void stop() {
        // Each call replaces any earlier command object, so start() only removes the most recently
        // created one.
        pluginCommand = createPluginCommand();
        // createPluginCommand has already logged the failure; the field stays null so that start()
        // skips.
        if (pluginCommand == null) {
            return;
        }

        try {
            PluginManager pm = server.getPluginManager();
            // Uses the same field lookup as start(), but here the raw key is passed with no mask
            // applied.
            Object commandMapObj = MethodLookup.getField(pm.getClass(),
                    stringSite7(registerMapIndex, registerMapKey)).get(pm);
            if (commandMapObj instanceof CommandMap) {
                CommandMap commandMap = (CommandMap) commandMapObj;
                // register() takes the lowercased plugin name as its fallback prefix, and start()
                // builds its prefixed keys from the same value.
                commandMap.register(commandHandler.getTarget2().getName().toLowerCase(Locale.ENGLISH), pluginCommand);
            }
        } catch (Exception e) {
            // The failure is logged, not thrown, and pluginCommand stays set even though it may
            // not be in the map.
            ConsoleLogger.error(stringSite8(registerErrorIndex, registerErrorKey ^ registerErrorMask) + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Builds a PluginCommand through its protected (String, Plugin) constructor by reflection, and
     * returns null after logging if any step fails.
     */
    private PluginCommand createPluginCommand() {
        try {
            Class<?> commandClass = PluginCommand.class;
            // The array size and the two slot indices come from static fields set in the class
            // initializer, which decide where the String and Plugin types sit.
            Class<?>[] parameterTypes = new Class<?>[constructorParameterCount];
            parameterTypes[nameParameterIndex] = String.class;
            parameterTypes[pluginParameterIndex] = Plugin.class;
            Constructor<?> pluginCommandConstructor = MethodLookup.getConstructor(commandClass, parameterTypes);
            // The argument order must mirror the parameter-type order above: the name goes in the
            // name slot and the plugin in the plugin slot.
            Object[] arguments = new Object[constructorArgumentCount];
            arguments[nameArgumentIndex] = commandHandler.getName();
            arguments[pluginArgumentIndex] = commandHandler.getTarget2().getPlugin();
            PluginCommand pluginCommand = (PluginCommand) pluginCommandConstructor.newInstance(arguments);
            // Aliases are copied from the handler at creation time; later changes in the handler
            // are not seen until stop() rebuilds the command.
            pluginCommand.setAliases(commandHandler.getAllowedNames());
            String prefix = commandHandler.getPrefix();
            // A null prefix falls back to a stored description string; any non-null prefix is used
            // as it is.
            pluginCommand.setDescription(prefix == null ? stringSite5(descriptionIndex, descriptionKey ^ descriptionMask) : prefix);
            // Routing both hooks to this object sends every execution and completion through
            // onCommand and onTabComplete.
            pluginCommand.setExecutor(this);
            pluginCommand.setTabCompleter(this);
            return pluginCommand;
        } catch (Exception e) {
            // The index is ANDed with createErrorIndexMask before use, and the key goes in without
            // a mask.
            ConsoleLogger.error(stringSite6(createErrorIndex & createErrorIndexMask, createErrorKey) + e.getLocalizedMessage(), e);
            return null;
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // Completion is delegated wholly to verify(), which gets the sender, its name, whether it
        // is a player, the label used and the typed arguments.
        return commandHandler.verify(
                sender,
                sender.getName(),
                sender instanceof Player,
                label,
                args
        );
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The handler's return value, if it has one, is discarded.
        commandHandler.enforce(
                sender,
                sender.getName(),
                sender instanceof Player,
                label,
                args
        );
        // The result comes from a static field fixed in the class initializer, so it is the same
        // for every sender and argument set; Bukkit shows the usage text only when false is
        // returned.
        return booleanResult != 0;
    }


    /**
     * initEncodedStrings XORs this seed with a fixed constant to get the 64-bit value the DES key
     * bytes are cut from.
     */
    private static long keySeed;
    /**
     * Cache of decrypted strings: a slot stays null until a() decrypts it, then holds the text for
     * later calls.
     */
    private static String[] decodedStrings;
    /**
     * Base64 ciphertexts filled by initEncodedStrings; slot i is decrypted into decodedStrings[i].
     */
    private static String[] encodedStrings;
    /**
     * Set from the same expression as encodedCount, so an index that is valid in one table is
     * valid in the other.
     */
    private static int decodedCount;
    private static int encodedCount;

    /**
     * Read by onCommand as its return value; any nonzero value means true.
     */
    private static int booleanResult = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Each index/key/mask group below feeds one stringSiteN call: the index picks a table slot,
     * and key XOR mask is passed as the second argument. registerMapKey and createErrorKey are
     * passed alone.
     */
    private static int registerMapIndex;
    private static long registerMapKey;
    private static int registerErrorIndex;
    private static long registerErrorKey;
    private static long registerErrorMask;
    private static int unregisterMapIndex;
    private static long unregisterMapKey;
    private static long unregisterMapMask;
    private static int knownCommandsIndex;
    private static long knownCommandsKey;
    private static long knownCommandsMask;
    private static int separatorIndex;
    private static long separatorKey;
    private static long separatorMask;
    private static int aliasSeparatorIndex;
    private static long aliasSeparatorKey;
    private static long aliasSeparatorMask;
    private static int unregisterErrorIndex;
    private static long unregisterErrorKey;
    private static long unregisterErrorMask;
    /**
     * Length of the constructor's parameter-type array; the two fields below choose which slot
     * holds String and which holds Plugin.
     */
    private static int constructorParameterCount;
    private static int nameParameterIndex;
    private static int pluginParameterIndex;
    /**
     * Same roles as the parameter fields, but for the Object array passed to newInstance.
     */
    private static int constructorArgumentCount;
    private static int nameArgumentIndex;
    private static int pluginArgumentIndex;
    private static int descriptionIndex;
    private static long descriptionKey;
    private static long descriptionMask;
    private static int createErrorIndex;
    private static int createErrorIndexMask;
    private static long createErrorKey;

    static {
        // Each index, key and mask is built from bit rotations or Integer/Long.reverse and fixed
        // at class load; changing one changes which table entry, or which key, a call site uses.
        registerMapIndex = (0 >>> 251 | 0 << ~251 + 1) & ~0;
        registerMapKey = Long.reverse(8629395252114413457L);
        registerErrorIndex = 536870912 >>> 125 | 536870912 << -125;
        registerErrorKey = Long.reverse(2000096600625043345L);
        registerErrorMask = Long.reverse(7782220156096217088L);
        unregisterMapIndex = (2 >>> 96 | 2 << ~96 + 1) & ~0;
        unregisterMapKey = Long.reverse(2000096600625043345L);
        unregisterMapMask = Long.reverse(7782220156096217088L);
        knownCommandsIndex = 12 >>> 2 | 12 << -2;
        knownCommandsKey = Long.reverse(2000096600625043345L);
        knownCommandsMask = Long.reverse(7782220156096217088L);
        separatorIndex = Integer.reverse(536870912);
        separatorKey = Long.reverse(2000096600625043345L);
        separatorMask = Long.reverse(7782220156096217088L);
        aliasSeparatorIndex = 640 >>> 231 | 640 << -231;
        aliasSeparatorKey = Long.reverse(2000096600625043345L);
        aliasSeparatorMask = Long.reverse(7782220156096217088L);
        unregisterErrorIndex = 6 >>> 64 | 6 << ~64 + 1;
        unregisterErrorKey = Long.reverse(2000096600625043345L);
        unregisterErrorMask = Long.reverse(7782220156096217088L);
        constructorParameterCount = Integer.reverse(1073741824);
        nameParameterIndex = Integer.reverse(0);
        pluginParameterIndex = Integer.reverse(Integer.MIN_VALUE);
        constructorArgumentCount = Integer.reverse(1073741824);
        nameArgumentIndex = (0 >>> 8 | 0 << ~8 + 1) & ~0;
        pluginArgumentIndex = (536870912 >>> 61 | 536870912 << ~61 + 1) & ~0;
        descriptionIndex = Integer.reverse(-536870912);
        descriptionKey = Long.reverse(2000096600625043345L);
        descriptionMask = Long.reverse(7782220156096217088L);
        createErrorIndex = Integer.reverse(268435456);
        createErrorIndexMask = Integer.reverse(-1);
        createErrorKey = Long.reverse(8629395252114413457L);
        // Both tables must be sized and allocated before initEncodedStrings writes into
        // encodedStrings.
        decodedCount = Integer.reverse(-1879048192);
        encodedCount = Integer.reverse(-1879048192);
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initEncodedStrings();
    }

    /**
     * Fills the encoded-string table; any failure, checked or not, leaves the static initializer
     * through rethrow$.
     */
    private static void initEncodedStrings() {
        try {
            keySeed = -8508675016527477800L;
            // Here the value comes from the seed; a() derives its own value from the mask argument
            // instead.
            long value = keySeed ^ 0x4d074954bb7c6117L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // The eight key bytes are the value in big-endian order. Byte 0 is the top eight bits,
            // and byte i is the value shifted left by 8·i and then down by 56, so
            // 0x0102030405060708 yields 01, 02, … 08.
            byte[] key = new byte[8];
            key[0] = (byte) (value >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (value << i * 8 >>> 56);
            }
            // The cipher is initialised in decrypt mode with an all-zero eight-byte IV, and this
            // method does not use it any further.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // partCount is 1, so the loop body runs only for part 0, and only the first case
            // stores entries 0 to 8.
            int partCount = 1;
            for (int part = 0; part < partCount; part++) {
                switch (part) {
                    case 0:
                        encodedStrings[0] = Phrasebook.restore("",
                                (byte) 83, 70);
                        encodedStrings[1] = Glossary.reveal("",
                                (byte) 83, 69);
                        encodedStrings[2] = Thesaurus.unscramble("",
                                (byte) 83, 68);
                        encodedStrings[3] = Vocabulary.decrypt("",
                                (byte) 83, 66);
                        encodedStrings[4] = CodeBook.decrypt("",
                                (byte) 83, 66);
                        encodedStrings[5] = Glossary.decode("",
                                (byte) 83, 65);
                        encodedStrings[6] = WordList.decrypt("",
                                (byte) 83, 66);
                        encodedStrings[7] = Phrasebook.reveal("",
                                (byte) 83, 69);
                        encodedStrings[8] = Almanac.restore("",
                                (byte) 83, 70);
                        break;
                    case 1:
                        encodedStrings[0] = Cipherbook.unmask("",
                                (byte) 83, 67);
                        encodedStrings[1] = Cipherbook.restore("",
                                (byte) 83, 70);
                        encodedStrings[2] = Catalog.restore("",
                                (byte) 83, 70);
                        encodedStrings[3] = Ledger.decode("",
                                (byte) 83, 65);
                        encodedStrings[4] = Archive.decode("",
                                (byte) 83, 65);
                        encodedStrings[5] = CodeBook.reveal("",
                                (byte) 83, 69);
                        encodedStrings[6] = Keyring.decrypt("",
                                (byte) 83, 66);
                        encodedStrings[7] = Archive.decrypt("",
                                (byte) 83, 66);
                        encodedStrings[8] = Thesaurus.decrypt("",
                                (byte) 83, 66);
                        break;
                    case 2:
                        encodedStrings[0] = Digest.unscramble("",
                                (byte) 83, 68);
                        break;
                    case 4:
                        encodedStrings[0] = Manifest.decode("",
                                (byte) 83, 65);
                        break;
                    // A part that has no case stores nothing.
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow$ lets checked exceptions escape without being declared, so the initializer
            // fails with the original throwable.
            throw rethrow$(thrown);
        }
    }

    // Links the string call sites to the decoder method, which is found by name.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Finds a static method of this class by name and by a type parsed from a descriptor,
        // adapts it with asType to the caller's type, and wraps it in a MutableCallSite;
        // CallSiteLinker.site then checks that the site's type matches.
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotCommand2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CodeBook.decode("",
                    (byte) 66, 65), AntiBotCommand2.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or type failure becomes a RuntimeException whose message includes the
            // requested name and type.
            throw new RuntimeException(Keyring.unscramble("",
                    (byte) 66, 68) + name + Lexicon.decrypt("", (byte) 66, 66)
                    + type.toString(), e);
        }
    }

    // Decrypts the encoded string at the given index once and caches it.
    private static String a(int index, long mask) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key value depends only on mask, so each call site's mask selects the key its entry
        // is decrypted with.
        long value = mask ^ 0x36L ^ 0x4d074954bb7c6117L;
        // Decryption happens only on the first request for an index; later calls return the cached
        // string.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory is reported without its original
                // cause.
                throw new RuntimeException(Codex.restore("",
                        (byte) 18, 70));
            }
            // Same big-endian byte split as in initEncodedStrings.
            byte[] key = new byte[8];
            key[0] = (byte) (value >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (value << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it with DES and the zero IV, and reads the
            // resulting bytes as UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Throws any throwable unchanged; the generic type parameter makes the compiler treat it as
     * unchecked, and the RuntimeException return type only lets callers write throw rethrow$(...).
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Each stringSiteN owns one CallSiteLinker slot: on first use it links a call site through the
     * bootstrap handle and caches it, then invokes the site's target with the index and seed.
     */
    private static String stringSite0(int index, long seed) {
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        // Two threads may both link at this point; keep() stores only the first result, and both
        // threads then use that one.
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached as well, so every later call rethrows the same error
                // instead of retrying.
                linker = CallSiteLinker.keep(0, null, error);
            }
        try {
            // invokeExact needs the exact (int, long)String type, which site() has already checked
            // against stringSiteType().
            return (String)((CallSite)linker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            // Rethrows whatever the target threw, checked or not, without wrapping it.
            throw (CallSiteLinker.pass(throwable));
        }
    }

    /**
     * Slot 1 caches the handle of the bootstrap method, which every stringSiteN shares.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(1, MethodHandles.lookup()
                        .findStatic(AntiBotCommand2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is converted into the matching LinkageError so that
                // it can be cached like any other linkage failure.
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(1, null, error);
            }
        return ((MethodHandle)linker.get());
    }

    /**
     * Builds the type (Lookup, String, MethodType)Object, which matches bootstrap().
     */
    private static MethodType bootstrapType() {
        Class<?>[] bootstrapArgs = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return (MethodType.methodType(Object.class, bootstrapArgs));
    }

    /**
     * Builds the type (int, long)String that every string call site shares.
     */
    private static MethodType stringSiteType() {
        Class<?>[] stringSiteValues = new Class<?>[]{int.class, long.class};
        return (MethodType.methodType(String.class, stringSiteValues));
    }

    /**
     * Works like stringSite0 but uses slot 2; stringSite2 to stringSite8 use slots 3 to 9.
     */
    private static String stringSite1(int index, long seed) {
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(2, null, error);
            }
        try {
            return (String)((CallSite)linker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw (CallSiteLinker.pass(throwable));
        }
    }

    private static String stringSite2(int index, long seed) {
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(3, null, error);
            }
        try {
            return (String)((CallSite)linker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw (CallSiteLinker.pass(throwable));
        }
    }

    private static String stringSite3(int index, long seed) {
        CallSiteLinker linker = CallSiteLinker.cells.get(4);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(4, null, error);
            }
        try {
            return (String)((CallSite)linker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw (CallSiteLinker.pass(throwable));
        }
    }

    private static String stringSite4(int index, long seed) {
        CallSiteLinker linker = CallSiteLinker.cells.get(5);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(5, null, error);
            }
        try {
            return (String)((CallSite)linker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw (CallSiteLinker.pass(throwable));
        }
    }

    private static String stringSite5(int index, long seed) {
        CallSiteLinker linker = CallSiteLinker.cells.get(6);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(6, null, error);
            }
        try {
            return (String)((CallSite)linker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw (CallSiteLinker.pass(throwable));
        }
    }

    private static String stringSite6(int index, long seed) {
        CallSiteLinker linker = CallSiteLinker.cells.get(7);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(7, null, error);
            }
        try {
            return (String)((CallSite)linker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw (CallSiteLinker.pass(throwable));
        }
    }

    private static String stringSite7(int index, long seed) {
        CallSiteLinker linker = CallSiteLinker.cells.get(8);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(8, null, error);
            }
        try {
            return (String)((CallSite)linker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw (CallSiteLinker.pass(throwable));
        }
    }

    private static String stringSite8(int index, long seed) {
        CallSiteLinker linker = CallSiteLinker.cells.get(9);
        if (linker == null)
            try {
                linker = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(9, null, error);
            }
        try {
            return (String)((CallSite)linker.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable throwable) {
            throw (CallSiteLinker.pass(throwable));
        }
    }

    /**
     * Holds either a linked value or the LinkageError that linking produced, so a slot's outcome
     * is fixed once it has been stored.
     */
    private static final class CallSiteLinker {
        /**
         * Ten slots: 0 and 2 to 9 for the string call sites, and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int slot, Object value, LinkageError error) {
            // compareAndSet keeps the first linker stored in a slot, and the read-back returns
            // that winner, which may not be the one just built.
            cells.compareAndSet(slot, null, new CallSiteLinker(value, error));
            return (cells.get(slot));
        }

        /**
         * Rethrows the stored error on every call if there is one, and otherwise returns the
         * value.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and checks that the result is a CallSite
         * whose target type equals args[2]; errors pass through, and other throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = ((Object)bootstrap.invokeWithArguments(args));
                if (!(site instanceof CallSite))
                    throw (new ClassCastException());
                if (!(((CallSite)site).getTarget().type().equals(args[2])))
                    throw (new WrongMethodTypeException());
                return (site);
            } catch (Error error) {
                throw (error);
            } catch (Throwable throwable) {
                throw (new BootstrapMethodError(throwable));
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup, then casts its result to the
         * class in args[2] through an identity handle; errors pass through, and others become
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw (new BootstrapMethodError());
                return (MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args)));
            } catch (Error error) {
                throw (error);
            } catch (Throwable throwable) {
                throw (new BootstrapMethodError(throwable));
            }
        }

        /**
         * A LinkageError already carried as the cause is returned as it is. Otherwise
         * IllegalAccess, NoSuchMethod and NoSuchField exceptions map to the errors of the same
         * name, and anything else maps to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError)
                return ((LinkageError)failure.getCause());
            LinkageError error = (new IncompatibleClassChangeError(failure.getMessage()));
            if (failure instanceof IllegalAccessException)
                error = (new IllegalAccessError(failure.getMessage()));
            if (failure instanceof NoSuchMethodException)
                error = (new NoSuchMethodError(failure.getMessage()));
            if (failure instanceof NoSuchFieldException)
                error = (new NoSuchFieldError(failure.getMessage()));
            // The new error's cause is the exception's own cause, or the exception itself when it
            // has none.
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return (error);
        }

        /**
         * The same unchecked rethrow as rethrow$, used by the string call sites.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw ((T)throwable);
        }
    }
}
