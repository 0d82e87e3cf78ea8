/*
 * Registers one Bukkit command at runtime and sends its execution and tab completion back to a
 * Check, taking the command's name, aliases and description from that Check. start builds the
 * command with createCommand, reads the plugin manager's command map through a reflected field and
 * registers the command under the holder's lowercased name as prefix. stop, which does nothing
 * unless start built a command, unregisters it and removes its entries, with and without the
 * prefix, from the map's known-command table. The field names, separators and log prefixes used
 * here come from per-string accessors: each links a call site once through Linkage, and the call
 * site calls a(), which decrypts a Base64 entry filled in during static initialisation and caches
 * the result.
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
 * Lombok generates a constructor for the two final instance fields only, so pluginCommand starts
 * null and the static fields are left out.
 */
@RequiredArgsConstructor
public final class BotCommandRegistrar implements Lifecycle, CommandExecutor, TabCompleter {

    // key arguments passed to the encrypted string lookups
    private static final long PRIMARY_STRING_KEY =
            Long.reverse(-4579933725088342273L) ^ Long.reverse(8070450532247928832L);
    /**
     * Both keys are computed once at class initialisation. Each accessor call passes one of them
     * to a(), where it is turned into the DES key.
     */
    private static final long SECONDARY_STRING_KEY = Long.reverse(-5732855229695189249L);

    /**
     * Set only by loadEncodedStrings, where it is XORed with the same constant that a() uses on
     * its key argument.
     */
    private static long keySeed;
    /**
     * Per-index cache for a(). A null slot means that index has not been decrypted yet, and valid
     * indexes are 0 to 8.
     */
    private static String[] decryptedStrings = new String[9];
    /**
     * Base64 input for a(), filled by loadEncodedStrings. Both arrays must be declared above the
     * static block so that they already exist when it writes to them.
     */
    private static String[] encodedStrings = new String[9];

    static {
        // Runs during class initialisation. Because rethrow passes any failure on unchecked, a
        // failure here makes the class fail to initialise.
        loadEncodedStrings();
    }

    private final Server server;
    /**
     * Supplies the command's name, aliases, description and owning holder, and handles every
     * command and tab-completion call this class receives.
     */
    private final Check<?> commandHandler;

    /**
     * Null until start succeeds. stop checks it to decide whether there is anything to undo.
     */
    private PluginCommand pluginCommand;

    @Override
    public void start() {
        // createCommand logs its own failure and returns null, so start simply returns and no
        // registration is attempted.
        pluginCommand = createCommand();
        if (pluginCommand == null) {
            return;
        }

        try {
            PluginManager pluginManager = server.getPluginManager();
            // The command map is taken from a field of the plugin manager's runtime class, and the
            // field name is resolved through registerMapField.
            Object simpleCommandMap = ReflectionUtils.getField(
                    pluginManager.getClass(),
                    registerMapField(0, PRIMARY_STRING_KEY)
            ).get(pluginManager);
            // If the field is missing, getField or get throws and the catch below logs it. A value
            // that is not a CommandMap is skipped without any message.
            if (simpleCommandMap instanceof CommandMap) {
                ((CommandMap) simpleCommandMap).register(
                        commandHandler.getHolder().getName().toLowerCase(Locale.ENGLISH),
                        pluginCommand
                );
            }
        } catch (Exception e) {
            // Every exception from the lookup or from the registration is logged and swallowed
            // here, so a failure leaves the command unregistered but the lifecycle keeps going.
            Logger2.error(
                    registerErrorPrefix(1, SECONDARY_STRING_KEY) +
                    e.getLocalizedMessage(),
                    e,
                    new Object[0]
            );
        }
    }

    /**
     * Synchronized, so two concurrent stop calls cannot both edit the command map at the same
     * time.
     */
    @Override
    public synchronized void stop() {
        if (pluginCommand == null) {
            return;
        }

        try {
            PluginManager pluginManager = server.getPluginManager();
            Object simpleCommandMap = ReflectionUtils.getField(
                    pluginManager.getClass(),
                    unregisterMapField(2, PRIMARY_STRING_KEY)
            ).get(pluginManager);
            if (simpleCommandMap instanceof CommandMap) {
                CommandMap commandMap = (CommandMap) simpleCommandMap;
                // The aliases are copied out before the next line clears them. Without this copy
                // the loop below would have no aliases left to remove from knownCommands.
                List<String> aliases = pluginCommand.getAliases();

                // unregister the command
                pluginCommand.setAliases(Collections.emptyList());
                // With the aliases cleared first, unregister only deals with the command's own
                // registration.
                pluginCommand.unregister(commandMap);

                if (commandMap instanceof SimpleCommandMap) {
                    // unregister alone may leave entries in the known-command table, so the table
                    // is read from SimpleCommandMap through a reflected field and cleaned by hand.
                    Map<String, Command> knownCommands = (Map<String, Command>) ReflectionUtils.getField(
                            SimpleCommandMap.class,
                            registeredCommandsField(3, SECONDARY_STRING_KEY)
                    ).get(commandMap);
                    // Must be lowercased in the same way as in start, with Locale.ENGLISH, or the
                    // prefixed keys built below would not match the keys that were registered.
                    String prefix = commandHandler.getHolder().getName().toLowerCase(Locale.ENGLISH);
                    String name = pluginCommand.getName();

                    // Removes both the prefixed key (prefix, separator, name) and the bare name.
                    // For a holder named Guard and a command named scan, the prefixed key begins
                    // with "guard".
                    knownCommands.remove(prefix + labelSeparator(4, SECONDARY_STRING_KEY) +
                    name);
                    knownCommands.remove(name);

                    // Each captured alias is removed in the same two forms as the name. If the
                    // alias list is empty, only the name entries are removed.
                    for (String alias : aliases) {
                        knownCommands.remove(prefix + aliasSeparator(5, PRIMARY_STRING_KEY) +
                        alias);
                        knownCommands.remove(alias);
                    }
                }
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so stop never throws. pluginCommand is kept,
            // which means a later stop will try the whole removal again.
            Logger2.error(
                    unregisterErrorPrefix(6, SECONDARY_STRING_KEY) +
                    e.getLocalizedMessage(),
                    e,
                    new Object[0]
            );
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The sender is passed along with its name and a flag for whether it is a Player, so the
        // Check does not have to test the sender type itself.
        commandHandler.process(sender, sender.getName(), sender instanceof Player, label, args);
        // Always returns true, so Bukkit never prints the command's usage text, whatever the Check
        // did with the input.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Whatever runWith returns is handed straight to Bukkit as the list of completion
        // candidates.
        return commandHandler.runWith(sender, sender.getName(), sender instanceof Player, alias, args);
    }

    private PluginCommand createCommand() {
        try {
            // Bukkit's PluginCommand(String, Plugin) constructor is not public, so it is looked up
            // through ReflectionUtils and called reflectively.
            Constructor<?> pluginCommandConstructor = ReflectionUtils.getConstructor(
                    PluginCommand.class,
                    String.class,
                    Plugin.class
            );
            PluginCommand pluginCommand = (PluginCommand)
pluginCommandConstructor.newInstance(
                    commandHandler.getName(),
                    commandHandler.getHolder().getPlugin()
            );
            // The Check's names become the aliases. stop later reads them back to clean up the
            // alias keys.
            pluginCommand.setAliases(commandHandler.getNames());
            String description = commandHandler.getLabel();
            // If the Check gives no label, the description falls back to a string resolved through
            // defaultDescription.
            pluginCommand.setDescription(description == null ? defaultDescription(7, PRIMARY_STRING_KEY) : description);
            // This object becomes both the executor and the tab completer, so all command traffic
            // arrives at onCommand and onTabComplete.
            pluginCommand.setExecutor(this);
            pluginCommand.setTabCompleter(this);
            return pluginCommand;
        } catch (Exception e) {
            Logger2.error(
                    createErrorPrefix(8, SECONDARY_STRING_KEY) +
                    e.getLocalizedMessage(),
                    e,
                    new Object[0]
            );
            // A null return tells start to skip registration. The error has already been logged
            // with the exception's message.
            return null;
        }
    }

    // Decrypts the encoded string at the given index once and caches the result.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Each call site passes index and key. The key is XORed with two constants before its
        // bytes are used as the DES key.
        long desKey = key ^ 0xeL ^ 0x7226e31afac1fefL;
        // Decryption runs only for the first call with a given index, and later calls return the
        // cached string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(TextSource.reveal("", (byte) 65, 70));
            }
            // Splits the 64-bit key into eight bytes, most significant byte first. Shifting left
            // by i*8 and then unsigned right by 56 isolates byte i, so 0x0102030405060708 gives
            // the bytes 1 to 8.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
            }
            // Uses an all-zero eight-byte IV. The Base64-decoded entry is then decrypted in one
            // doFinal call and read as UTF-8.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // Links a string call site to the decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Finds a static method of this class by name and descriptor, adapts it with asType to the
        // type the call site asked for, and wraps it in a MutableCallSite. Any failure becomes a
        // RuntimeException whose message includes the requested name and type.
        try {
            return new MutableCallSite(lookup.findStatic(BotCommandRegistrar.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextStore.unpack("", (byte) 73, 66),
                            BotCommandRegistrar.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(TextPool.unpack("", (byte) 73, 66) + name
                    + TextTable.decode("", (byte) 73, 65)
                    + type.toString(), e);
        }
    }

    /**
     * Builds a DES cipher from keySeed in the same way a() does, and fills encodedStrings from the
     * Text* helpers so that a() has input for each index.
     */
    private static void loadEncodedStrings() {
        try {
            keySeed = -38031388578738685L;
            long desKey = keySeed ^ 0x7226e31afac1fefL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        // The slots written here are the indexes the accessors pass to a(). For
                        // example, registerMapField passes 0 and createErrorPrefix passes 8.
                        encodedStrings[0] = TextBank.unmask("", (byte) 11, 67);
                        encodedStrings[1] = TextVault.unscramble("", (byte) 11, 68);
                        encodedStrings[2] = TextCache.unmask("", (byte) 11, 67);
                        encodedStrings[3] = TextBundle.unpack("", (byte) 11, 66);
                        encodedStrings[4] = TextIndex.decode("", (byte) 11, 65);
                        encodedStrings[5] = TextLedger.unscramble("", (byte) 11, 68);
                        encodedStrings[6] = TextArchive.unwrap("", (byte) 11, 69);
                        encodedStrings[7] = TextRecord.decode("", (byte) 11, 65);
                        encodedStrings[8] = TextArchive.unwrap("", (byte) 11, 69);
                        break;
                    case 1:
                        encodedStrings[0] = TextCache.reveal("", (byte) 11, 70);
                        encodedStrings[1] = TextRegistry.unwrap("", (byte) 11, 69);
                        encodedStrings[2] = TextRegistry.reveal("", (byte) 11, 70);
                        encodedStrings[3] = TextCatalog.reveal("", (byte) 11, 70);
                        encodedStrings[4] = TextBundle.unscramble("", (byte) 11, 68);
                        encodedStrings[5] = TextTable.decode("", (byte) 11, 65);
                        encodedStrings[6] = TextBank.unpack("", (byte) 11, 66);
                        encodedStrings[7] = TextStash.unpack("", (byte) 11, 66);
                        encodedStrings[8] = TextDepot.decode("", (byte) 11, 65);
                        break;
                    case 2:
                        encodedStrings[0] = TextBundle.unpack("", (byte) 11, 66);
                        break;
                    case 4:
                        encodedStrings[0] = TextSource.unpack("", (byte) 11, 66);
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
     * The type parameter is erased, so the cast does nothing and a checked Throwable escapes
     * without being declared. The RuntimeException return type only lets callers write throw in
     * front of the call.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links Linkage cell 0 on first use and caches a link failure in that cell. invokeExact needs
     * the (int, long) arguments and the String cast so that the call exactly matches siteType.
     */
    private static String unregisterMapField(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Caches a handle to the bootstrap method in cell 1. Reflective lookup failures are turned
     * into a LinkageError by failure so they can be stored and rethrown by get.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(BotCommandRegistrar.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The (Lookup, String, MethodType) to Object shape must match bootstrap's signature, or
     * findStatic fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The call-site type (int, long) to String matches a(). Linkage.site checks the linked target
     * against this type.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Uses cell 2 but passes index 3. The cell number and the string index differ, so changing one
     * does not require changing the other.
     */
    private static String registeredCommandsField(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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
     * Cell 3, index 4. The resolved string joins the prefix and the command name in stop.
     */
    private static String labelSeparator(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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
     * Cell 4, index 5. The resolved string joins the prefix and each alias in stop.
     */
    private static String aliasSeparator(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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
     * Cell 5, index 6. Resolves the prefix of the log message for a failed unregister.
     */
    private static String unregisterErrorPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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
     * Cell 6, index 0. Resolves the plugin manager field that start reads.
     */
    private static String registerMapField(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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
     * Cell 7, index 1. Resolves the prefix of the log message for a failed register.
     */
    private static String registerErrorPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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
     * Cell 8, index 7. Used only when the Check gives no label.
     */
    private static String defaultDescription(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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
     * Cell 9, index 8. Resolves the log prefix used in createCommand.
     */
    private static String createErrorPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    // Lazily links and caches the dynamic call sites of this class.
    private static final class Linkage {
        /**
         * Ten cells, one per accessor plus the bootstrap handle. Cell numbers 0 to 9 are each
         * claimed by exactly one method.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The first writer wins through compare-and-set, and losers return the stored entry.
            // Threads that link at the same time therefore share one value or one error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cell that stored an error rethrows the same error on every access, so a failed link is
         * never attempted again.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are (lookup, name, type), so arguments[2] is the expected MethodType. The
         * result must be a CallSite whose target has that exact type.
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
         * A LinkageError cause is returned as it is. Otherwise the exception type chooses the
         * error subclass, with IncompatibleClassChangeError as the default, and the cause is the
         * original cause if there is one, or else the exception itself.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow. Accessors use it to let errors from
         * invokeExact reach their callers unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
