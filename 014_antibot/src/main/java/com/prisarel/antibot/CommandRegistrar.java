/*
 * Builds a Bukkit PluginCommand for a host check, registers it in the command map reached by
 * reflection on the plugin manager, and later removes it along with its alias and prefixed entries
 * from the known-command map. Execution and tab completion of that command come back into this
 * object and go straight to the host. The strings used as reflected field names, key infixes, log
 * prefixes and the default description are kept as Base64 DES ciphertext in encoded. decryptString
 * links a call site per cell through the nested Linkage cache and calls a, which decrypts each
 * index once and caches it in decoded. registerCommand must run before unregisterCommand has
 * anything to remove.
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
 * Registers a plugin command that forwards execution and tab completion to its host check.
 */
@RequiredArgsConstructor
public final class CommandRegistrar implements CheckHandle, CommandExecutor, TabCompleter {
    /**
     * Both keys are fixed bit-reversed constants, and SECONDARY_KEY also XORs two of them; a mixes
     * whichever key is passed further before building the DES key.
     */
    private static final long PRIMARY_KEY = Long.reverse(-1082274906519229029L);
    private static final long SECONDARY_KEY = Long.reverse(-1514620470746796645L)
            ^ Long.reverse(1873497444986126336L);

    /**
     * Decrypted plaintext per index, filled lazily by a; a null slot means the index has not been
     * decrypted yet.
     */
    private static String[] decoded;
    /**
     * Base64 ciphertext per index, filled once by loadStrings during class initialization.
     */
    private static String[] encoded;

    static {
        // Both arrays must exist before loadStrings writes into encoded, and their length of nine
        // bounds the indexes decryptString may pass.
        decoded = new String[9];
        encoded = new String[9];
        loadStrings();
    }

    /**
     * Stays null until registerCommand succeeds, and also when createCommand fails;
     * unregisterCommand treats null as nothing to remove.
     */
    private PluginCommand command;
    /**
     * Lombok generates a constructor for the two final fields only, so command is not a
     * constructor argument.
     */
    private final org.bukkit.Server server;
    private final AbstractBotCheck<?> host;

    /**
     * Always returns true, so Bukkit never prints the command's usage message; the Player check
     * tells the host whether the sender is a player.
     */
    public boolean onCommand(CommandSender sender, Command command, String cmd, String[] args) {
        host.checkWithCooldown(sender, sender.getName(), sender instanceof Player, cmd, args);
        return true;
    }

    /**
     * The host's list is returned as is, so whatever it returns, null included, is what Bukkit
     * receives as the completions.
     */
    public List<String> onTabComplete(CommandSender sender, Command command, String commandLabel, String[] args) {
        return host.checkWithResult(sender, sender.getName(), sender instanceof Player, commandLabel, args);
    }

    /**
     * Synchronized so two concurrent removals do not interleave their edits of the shared command
     * map.
     */
    @Override
    public synchronized void unregisterCommand() {
        if (command == null) {
            return;
        }

        try {
            PluginManager pluginManager = server.getPluginManager();
            // The plugin manager field is looked up by a decrypted name, and anything that is not
            // a CommandMap is skipped without error.
            Object object = ReflectionHelper.findField(pluginManager.getClass(), decryptString(0, 2, SECONDARY_KEY))
                    .get(pluginManager);
            if (object instanceof CommandMap) {
                CommandMap commandMap = (CommandMap) object;

                // the aliases are cleared before unregistering and removed from the known commands below
                List<String> aliases = command.getAliases();
                command.setAliases(Collections.emptyList());
                command.unregister(commandMap);

                if (commandMap instanceof SimpleCommandMap) {
                    SimpleCommandMap simpleCommandMap = (SimpleCommandMap) commandMap;

                    Map<String, Command> map = (Map<String, Command>) ReflectionHelper.findField(SimpleCommandMap.class,
                            decryptString(2, 3, SECONDARY_KEY)).get(simpleCommandMap);
                    // This prefix must be built exactly as in registerCommand, with the English
                    // locale so lowercasing does not depend on the default locale, or the prefixed
                    // keys will not match.
                    String pluginName = host.getServer().getName().toLowerCase(Locale.ENGLISH);

                    String commandName = command.getName();
                    // Both the prefixed key and the bare name are removed, because the map can
                    // hold the command under either.
                    map.remove(pluginName + decryptString(3, 4, SECONDARY_KEY) + commandName);
                    map.remove(commandName);

                    // The alias list saved before setAliases was cleared is used here, so each
                    // alias is removed in both its prefixed and bare form.
                    for (String alias : aliases) {
                        map.remove(pluginName + decryptString(4, 5, SECONDARY_KEY) + alias);
                        map.remove(alias);
                    }
                }
            }
        } catch (Exception e) {
            // Any reflective or map failure is logged and swallowed, so a failed unregister leaves
            // the command in place without stopping the caller.
            Logger2.error(decryptString(5, 6, PRIMARY_KEY) + e.getLocalizedMessage(), e, new Object[0]);
        }
    }

    @Override
    public void registerCommand() {
        // A command is built anew on each call and replaces any earlier reference in the field.
        command = createCommand();
        if (command == null) {
            return;
        }

        try {
            PluginManager pluginManager = server.getPluginManager();
            Object object = ReflectionHelper.findField(pluginManager.getClass(), decryptString(6, 0, PRIMARY_KEY))
                    .get(pluginManager);
            if (object instanceof CommandMap) {
                CommandMap commandMap = (CommandMap) object;
                // The lowercased name from host.getServer() is the fallback prefix under which the
                // map also files the command.
                commandMap.register(host.getServer().getName().toLowerCase(Locale.ENGLISH), command);
            }
        } catch (Exception e) {
            Logger2.error(decryptString(7, 1, SECONDARY_KEY) + e.getLocalizedMessage(), e, new Object[0]);
        }

    }

    /**
     * Returns null after logging if reflection fails, and registerCommand then does nothing.
     */
    private PluginCommand createCommand() {
        try {
            // PluginCommand's (String, Plugin) constructor is not public in Bukkit, so it is
            // reached through reflection.
            Constructor<?> constructor = ReflectionHelper.getConstructorAccessible(
                    PluginCommand.class,
                    new Class<?>[]{String.class, Plugin.class}
            );

            PluginCommand pluginCommand = (PluginCommand) constructor.newInstance(host.getName(),
                    host.getServer().getPlugin());
            pluginCommand.setAliases(host.getAllowedNames());

            String permission = host.getPermission();
            // The description is the host's permission, or a decrypted default when the permission
            // is null.
            pluginCommand.setDescription(permission == null ? decryptString(8, 7, SECONDARY_KEY) : permission);
            // Executor and tab completer are both this object, so both routes end in onCommand and
            // onTabComplete.
            pluginCommand.setExecutor(this);
            pluginCommand.setTabCompleter(this);
            return pluginCommand;
        } catch (Exception e) {
            Logger2.error(decryptString(9, 8, PRIMARY_KEY) + e.getLocalizedMessage(), e, new Object[0]);
        }

        return null;
    }

    /**
     * Decrypts and caches the string stored at the given index.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // For example, a key of 0 gives mixedKey = 0x58 ^ 0xa36385a732164772 = 0xa36385a73216472a.
        long mixedKey = key ^ 0x58L ^ 0xa36385a732164772L;
        // Decryption runs only on the first request for an index; later calls return the cached
        // text.
        if (decoded[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringVault.decode("",
                        (byte) 108, 65));
            }
            // The DES key is the eight bytes of mixedKey, most significant first: byte i is
            // (mixedKey << 8i) >>> 56, so 0x0102030405060708 gives 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (mixedKey << i * 8 >>> 56);
            }
            // The IV is eight zero bytes, and DESKeySpec needs at least eight key bytes, which
            // keyBytes supplies.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The ciphertext is Base64-decoded before decryption and the plaintext read as UTF-8.
            decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])),
                    StandardCharsets.UTF_8);
        }
        return decoded[index];
    }

    /**
     * Bootstrap that binds a call site to {@link #a(int, long)}.
     */
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The handle found by name is adapted with asType to the type the call site asks for, and
        // wrapped in a MutableCallSite.
        try {
            return new MutableCallSite(lookup.findStatic(CommandRegistrar.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringCodec.decode("",
                    (byte) 126, 65), CommandRegistrar.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the requested name and type.
            throw new RuntimeException(StringCipher.reveal("",
                    (byte) 126, 70) + name
                    + StringVault.unpack("", (byte) 126, 66) + type.toString(),
                    e);
        }
    }

    /**
     * Runs once from the static initializer, so any failure here stops class initialization.
     */
    private static void loadStrings() {
        try {
            long seed = -2759481822239826089L;
            long mixedKey = seed ^ 0xa36385a732164772L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (mixedKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // With passes at 1 the loop runs once and takes case 0, which fills all nine slots of
            // encoded.
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encoded[0] = StringKeeper.reveal("",
                                (byte) 105, 70);
                        encoded[1] = StringStore.unpack("",
                                (byte) 105, 66);
                        encoded[2] = StringSource.decode("",
                                (byte) 105, 65);
                        encoded[3] = StringCodec.unwrap("",
                                (byte) 105, 68);
                        encoded[4] = StringBank.reveal("",
                                (byte) 105, 70);
                        encoded[5] = StringCache.reveal("",
                                (byte) 105, 70);
                        encoded[6] = StringArchive.unmask("",
                                (byte) 105, 67);
                        encoded[7] = StringDepot.restore("",
                                (byte) 105, 69);
                        encoded[8] = StringLedger.unmask("",
                                (byte) 105, 67);
                        break;
                    case 1:
                        encoded[0] = StringReserve.unmask("",
                                (byte) 105, 67);
                        encoded[1] = StringRegistry.unwrap("",
                                (byte) 105, 68);
                        encoded[2] = StringStore.unmask("",
                                (byte) 105, 67);
                        encoded[3] = StringVault.unwrap("",
                                (byte) 105, 68);
                        encoded[4] = StringStore.restore("",
                                (byte) 105, 69);
                        encoded[5] = StringStore.decode("",
                                (byte) 105, 65);
                        encoded[6] = StringDepot.reveal("",
                                (byte) 105, 70);
                        encoded[7] = StringSupply.reveal("",
                                (byte) 105, 70);
                        encoded[8] = StringDepot.unmask("",
                                (byte) 105, 67);
                        break;
                    case 2:
                        encoded[0] = StringTable.unwrap("",
                                (byte) 105, 68);
                        break;
                    case 4:
                        encoded[0] = StringRegistry.restore("",
                                (byte) 105, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, checked or not, instead of wrapping it.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The generic cast is erased at runtime, so a checked throwable escapes without a throws
     * clause; the RuntimeException return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Resolves an encrypted string through the call site kept in the given cell.
     */
    private static String decryptString(int cell, int index, long key) {
        // Each cell caches one linked call site, so linking happens at most once per cell under
        // normal use.
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        decryptType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached as well, so later calls on this cell rethrow the
                // same error rather than retry.
                linked = Linkage.keep(cell, null, error);
            }
        }
        try {
            // The call site target takes (int, long) and returns String, matching decryptType,
            // which invokeExact requires exactly.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Whatever the target throws is passed on unchanged through Linkage.pass.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // cell 1 holds the bootstrap handle, the others hold call sites
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(CommandRegistrar.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are converted to a LinkageError before caching, so
                // Linkage.get only ever throws errors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the bootstrap signature (Lookup, String, MethodType) returning Object, as c
     * declares.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Holds either a linked value or the LinkageError from trying to link it, in one of ten shared
     * cells indexed by cell number.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first value stored, so when threads race the loser gets back
            // the winner's entry instead of its own.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows a cached linkage failure on every call, otherwise returns the stored value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The third argument must be the expected MethodType; a call site whose target has any
         * other type is rejected.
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
         * The bootstrap must take at least two parameters with a Lookup first; its result is
         * passed through an identity handle of the class in arguments[2], which casts it to that
         * type.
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
         * If the cause is already a LinkageError it is returned directly; otherwise, for example,
         * a NoSuchMethodException becomes a NoSuchMethodError with the same message.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the fallback for any reflective exception not
            // matched by the checks below.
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
            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as sneakyThrow, so callers can rethrow anything from a method
         * without a throws clause.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
