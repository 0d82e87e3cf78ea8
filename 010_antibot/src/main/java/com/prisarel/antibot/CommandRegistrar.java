/*
 * Registers a Bukkit PluginCommand for one check definition when begin() runs and removes it again
 * in end(), sending command execution and tab completion back to that definition. begin() builds
 * the command through PluginCommand's declared constructor, reads the command map from a field of
 * the plugin manager, and registers the command there with the lowercased plugin name as its
 * fallback prefix. For a SimpleCommandMap, end() also deletes the prefixed and bare keys for the
 * name and each saved alias from the map's internal table. Field names, label separators, the
 * default description and log texts come from small static helpers that link a call site once per
 * cell and invoke it with an index and a key.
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
 * Lombok generates a constructor taking server and definition in declaration order; command stays
 * null until begin() assigns it.
 */
@RequiredArgsConstructor
public final class CommandRegistrar implements TaskLifecycle, CommandExecutor, TabCompleter {

    /**
     * Source of the plugin manager whose command map field is read in both begin() and end().
     */
    private final Server server;
    /**
     * Supplies the command name, aliases, description and owning plugin, and receives every
     * dispatched command and tab completion.
     */
    private final AbstractCheck<?> definition;

    /**
     * Set by begin(), and null when createCommand failed; end() returns at once while it is null.
     */
    private PluginCommand command;

    /**
     * onCommand returns true exactly when this is nonzero; Bukkit shows the command's usage text
     * only when onCommand returns false.
     */
    private static int commandResult = Integer.reverse(Integer.MIN_VALUE);

    /**
     * Each index and key pair is passed to one string helper. Where a matching mask field exists,
     * it is XORed into the key at the call site before the call. The ArgCount fields size the
     * empty varargs array handed to Logger2.error.
     */
    private static int registerMapIndex;
    private static long registerMapKey;
    private static int registerErrorIndex;
    private static long registerErrorKey;
    private static long registerErrorMask;
    private static int registerErrorArgCount;
    private static int unregisterMapIndex;
    private static int indexMask;
    private static long unregisterMapKey;
    private static int commandTableIndex;
    private static long commandTableKey;
    private static long commandTableMask;
    private static int primarySeparatorIndex;
    private static long primarySeparatorKey;
    private static long primarySeparatorMask;
    private static int aliasSeparatorIndex;
    private static long aliasSeparatorKey;
    private static long aliasSeparatorMask;
    private static int unregisterErrorIndex;
    private static long unregisterErrorKey;
    private static int unregisterErrorArgCount;
    /**
     * Array size and slot positions for createCommand; the param and arg slots must line up so the
     * name goes with String.class and the plugin goes with Plugin.class.
     */
    private static int constructorParamCount;
    private static int nameParamSlot;
    private static int pluginParamSlot;
    private static int constructorArgCount;
    private static int nameArgSlot;
    private static int pluginArgSlot;
    private static int descriptionIndex;
    private static long descriptionKey;
    private static int createErrorIndex;
    private static long createErrorKey;
    private static long createErrorMask;
    private static int createErrorArgCount;
    /**
     * Sizes of the two string arrays; a() indexes both with the same index, so every index it
     * receives must fit both arrays.
     */
    private static int decryptedCount;
    private static int encryptedCount;
    /**
     * XORed with a fixed constant in initStrings to form the 64-bit value that the DES key bytes
     * are cut from.
     */
    private static long keySeed;

    /**
     * Cache of plaintexts filled by a(); a null entry means that index has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertexts filled by initStrings and read by a().
     */
    private static String[] encryptedStrings;

    static {
        // Constants are computed with Integer.reverse, Long.reverse and rotate expressions while
        // the class initialises.
        registerMapIndex = Integer.reverse(0);
        registerMapKey = Long.reverse(-2249295925230485953L);
        registerErrorIndex = Integer.reverse(Integer.MIN_VALUE);
        registerErrorKey = Long.reverse(2074159717045190207L);
        registerErrorMask = Long.reverse(-288230376151711744L);
        registerErrorArgCount = Integer.reverse(0);
        unregisterMapIndex = Integer.reverse(1073741824);
        indexMask = (-1 >>> 152 | -1 << -152) & ~0;
        unregisterMapKey = Long.reverse(-2249295925230485953L);
        commandTableIndex = Integer.reverse(-1073741824);
        commandTableKey = Long.reverse(2074159717045190207L);
        commandTableMask = Long.reverse(-288230376151711744L);
        primarySeparatorIndex = 131072 >>> 207 | 131072 << -207;
        primarySeparatorKey = Long.reverse(2074159717045190207L);
        primarySeparatorMask = Long.reverse(-288230376151711744L);
        aliasSeparatorIndex = Integer.reverse(-1610612736);
        aliasSeparatorKey = Long.reverse(2074159717045190207L);
        aliasSeparatorMask = Long.reverse(-288230376151711744L);
        unregisterErrorIndex = Integer.reverse(1610612736);
        unregisterErrorKey = Long.reverse(-2249295925230485953L);
        unregisterErrorArgCount = Integer.reverse(0);
        constructorParamCount = (8 >>> 130 | 8 << ~130 + 1) & ~0;
        nameParamSlot = Integer.reverse(0);
        pluginParamSlot = Integer.MIN_VALUE >>> 95 | Integer.MIN_VALUE << -95;
        constructorArgCount = 1048576 >>> 19 | 1048576 << ~19 + 1;
        nameArgSlot = (0 >>> 123 | 0 << ~123 + 1) & ~0;
        pluginArgSlot = Integer.reverse(Integer.MIN_VALUE);
        descriptionIndex = Integer.reverse(-536870912);
        descriptionKey = Long.reverse(-2249295925230485953L);
        createErrorIndex = 16777216 >>> 181 | 16777216 << -181;
        createErrorKey = Long.reverse(2074159717045190207L);
        createErrorMask = Long.reverse(-288230376151711744L);
        createErrorArgCount = Integer.reverse(0);
        decryptedCount = Integer.reverse(-1879048192);
        encryptedCount = 288 >>> 229 | 288 << -229;
        // Both arrays must exist before initStrings runs, because it writes into encryptedStrings.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Any failure in initStrings propagates out of this static initializer, so the class fails
        // to initialise.
        initStrings();
    }

    @Override
    public synchronized void end() {
        // Nothing was registered, because begin() was never called or createCommand returned null.
        if (command == null) {
            return;
        }

        try {
            PluginManager pluginManager = server.getPluginManager();
            // The field is looked up by name on the plugin manager's runtime class; if its value
            // is not a CommandMap, nothing is unregistered.
            Object mapObj = Reflections.findField(pluginManager.getClass(),
                    unregisterMapField(unregisterMapIndex & indexMask, unregisterMapKey)).get(pluginManager);
            if (mapObj instanceof CommandMap) {
                CommandMap commandMap = (CommandMap) mapObj;

                // The alias list is saved first because it is cleared before unregister, and the
                // cleanup loop below still needs it.
                List<String> aliases = command.getAliases();

                // Aliases are emptied before unregister; the saved list still drives the removal
                // of alias keys.
                command.setAliases(Collections.emptyList());
                command.unregister(commandMap);

                if (commandMap instanceof SimpleCommandMap) {
                    SimpleCommandMap simpleMap = (SimpleCommandMap) commandMap;
                    // The map's internal label-to-command table is read by reflection and cast
                    // without a type check.
                    Map<String, Command> knownCommands = (Map<String, Command>) Reflections.findField(
                            SimpleCommandMap.class, commandTableField(commandTableIndex, commandTableKey ^ commandTableMask))
                            .get(simpleMap);

                    String pluginName = definition.getProvider().getPluginName().toLowerCase(Locale.ENGLISH);
                    String name = command.getName();
                    // Removes the prefixed key and then the bare key. For example, plugin "Foo"
                    // and name "verify" lead to removing "foo" + separator + "verify" and then
                    // "verify".
                    knownCommands.remove(pluginName
                            + primaryLabelSeparator(primarySeparatorIndex, primarySeparatorKey ^ primarySeparatorMask)
                            + name);
                    knownCommands.remove(name);

                    // Each saved alias is removed under both its prefixed and bare forms, in the
                    // same way as the primary name.
                    for (String alias : aliases) {
                        knownCommands.remove(pluginName
                                + aliasLabelSeparator(aliasSeparatorIndex, aliasSeparatorKey ^ aliasSeparatorMask)
                                + alias);
                        knownCommands.remove(alias);
                    }
                }
            }
        } catch (Exception ex) {
            // Any exception is logged with its localized message and is not rethrown, so end()
            // returns normally after such a failure.
            Logger2.error(unregisterFailureMessage(unregisterErrorIndex, unregisterErrorKey) + ex.getLocalizedMessage(),
                    ex, new Object[unregisterErrorArgCount]);
        }
    }

    /**
     * Builds a MutableCallSite whose target is a static method of this class, found by name and
     * descriptor and adapted with asType to the requested type. CallSiteLinkage.site calls it with
     * a lookup, a name and the (int, long) -> String type. Any failure becomes a RuntimeException
     * that carries the name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller
                    .findStatic(CommandRegistrar.class, new String(new byte[]{(byte) 0x61}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(ByteStringDecoder.unscramble("", (byte) 125, 67),
                                    CommandRegistrar.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder112.recover("", (byte) 125, 70)
                    + name + StringDecoderD.reveal("", (byte) 125, 68)
                    + type.toString(), e);
        }
    }

    /**
     * Derives a DES key from keySeed, initialises a cipher with a zero IV, and fills
     * encryptedStrings from helper classes.
     */
    private static void initStrings() {
        try {
            keySeed = -253072737505438920L;
            // The working key is keySeed XOR a fixed constant; a() applies the same constant to
            // the keys it receives.
            long key = keySeed ^ 0x4834d46a401e4d86L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits the key big-endian, one byte per slot. For example, 0x0102030405060708 gives
            // {1,2,3,4,5,6,7,8}; at i = 3, shifting left by 24 and then right by 56 leaves 0x04.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((key << i * 8) >>> 56);
            }
            // The IV is 8 zero bytes, matching the DES block size.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        // Slots 0 to 8 are filled here; a() Base64-decodes encryptedStrings[index]
                        // without a null check, so any index it uses needs a slot set here.
                        encryptedStrings[0] = StringDecoder11.unmask("", (byte) 87, 66);
                        encryptedStrings[1] = StringTableG.unscramble("", (byte) 87, 67);
                        encryptedStrings[2] = ExceptionMessages.decode("", (byte) 87, 65);
                        encryptedStrings[3] = StringTableG.unmask("", (byte) 87, 66);
                        encryptedStrings[4] = ExceptionMessages.recover("", (byte) 87, 70);
                        encryptedStrings[5] = StringDecoder112.decode("", (byte) 87, 65);
                        encryptedStrings[6] = StringDecoder02.recover("", (byte) 87, 70);
                        encryptedStrings[7] = StringDecoder11.unscramble("", (byte) 87, 67);
                        encryptedStrings[8] = MessageStrings.reveal("", (byte) 87, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = ArrayDecoder.restore("", (byte) 87, 69);
                        encryptedStrings[1] = ExceptionMessages.decode("", (byte) 87, 65);
                        encryptedStrings[2] = DescriptorDecoder.recover("", (byte) 87, 70);
                        encryptedStrings[3] = ByteStringDecoder.unmask("", (byte) 87, 66);
                        encryptedStrings[4] = StringDecoder10.unmask("", (byte) 87, 66);
                        encryptedStrings[5] = StringDecoder10.decode("", (byte) 87, 65);
                        encryptedStrings[6] = StringDecoderH.unmask("", (byte) 87, 66);
                        encryptedStrings[7] = StringDecoder112.recover("", (byte) 87, 70);
                        encryptedStrings[8] = StringTableG.decode("", (byte) 87, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderH.decode("", (byte) 87, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder10.unscramble("", (byte) 87, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable superEx) {
            // rethrow throws the caught throwable unchanged, checked exceptions included, without
            // wrapping it.
            throw rethrow(superEx);
        }
    }

    // Decrypts the stored string at the given index once and caches the result
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is XORed with two constants before use, so callers pass it in masked
        // form.
        key = key ^ 0x3fL ^ 0x4834d46a401e4d86L;
        // Decryption runs only on the first request for an index. The method is not synchronized,
        // so two threads making a first call may both decrypt; each stores the same plaintext.
        if (decryptedStrings[index] == null) {
            final Cipher cipher;
            final SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // A failure to obtain the cipher or the key factory becomes an unchecked
                // exception.
                throw new RuntimeException(StringTableG.restore("", (byte) 61, 69));
            }
            byte[] keyBytes = new byte[8];

            // Same big-endian split as in initStrings: byte i holds bits 63 - 8i down to 56 - 8i
            // of the key.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((key << i * 8) >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The ciphertext is Base64-decoded, DES-decrypted and read as UTF-8, and the result is
            // cached at the same index.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    @Override
    public void begin() {
        // createCommand logs any failure and returns null; in that case nothing is registered and
        // end() later does nothing.
        command = createCommand();
        if (command == null) {
            return;
        }

        try {
            PluginManager pluginManager = server.getPluginManager();
            // Same reflective lookup as in end(); a value that is not a CommandMap leaves the
            // command unregistered but still stored in the field.
            Object mapObj = Reflections.findField(pluginManager.getClass(),
                    registerMapField(registerMapIndex, registerMapKey)).get(pluginManager);
            if (mapObj instanceof CommandMap) {
                CommandMap map = (CommandMap) mapObj;
                // Locale.ENGLISH keeps the lowercasing independent of the default locale; end()
                // builds the same prefix to remove the prefixed keys.
                String pluginName = definition.getProvider().getPluginName().toLowerCase(Locale.ENGLISH);
                map.register(pluginName, command);
            }
        } catch (Exception ex) {
            // Registration failures are logged and swallowed; command stays set, so end() still
            // tries to unregister it.
            Logger2.error(registerFailureMessage(registerErrorIndex, registerErrorKey ^ registerErrorMask)
                    + ex.getLocalizedMessage(), ex, new Object[registerErrorArgCount]);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T) ex;
    }

    /**
     * PluginCommand's (String, Plugin) constructor is not public in Bukkit, so it is reached
     * through a declared constructor made accessible. Any failure is logged and null is returned.
     */
    private PluginCommand createCommand() {
        try {
            Class[] parameterTypes = new Class[constructorParamCount];
            parameterTypes[nameParamSlot] = String.class;
            parameterTypes[pluginParamSlot] = Plugin.class;
            Constructor constructor = Reflections.getDeclaredConstructorAccessible(PluginCommand.class, parameterTypes);
            Object[] arguments = new Object[constructorArgCount];
            arguments[nameArgSlot] = definition.getName();
            arguments[pluginArgSlot] = definition.getProvider().getPlugin();
            PluginCommand pluginCommand = (PluginCommand) constructor.newInstance(arguments);
            // The definition's names become the aliases; end() later reads them back to remove
            // their keys.
            pluginCommand.setAliases(definition.getNames());
            String description = definition.getLabel();
            // getLabel supplies the description; when it returns null, the helper-provided default
            // is used.
            pluginCommand.setDescription(description == null ? defaultDescription(descriptionIndex, descriptionKey) : description);
            // This object serves as both executor and tab completer, so both routes lead back to
            // definition.
            pluginCommand.setExecutor(this);
            pluginCommand.setTabCompleter(this);
            return pluginCommand;
        } catch (Exception ex) {
            Logger2.error(createFailureMessage(createErrorIndex, createErrorKey ^ createErrorMask) + ex.getLocalizedMessage(),
                    ex, new Object[createErrorArgCount]);
            return null;
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Passes the sender, its name, whether it is a Player, the label and the arguments. The
        // dispatch result is not used; the return value comes only from commandResult.
        definition.dispatch(sender, sender.getName(), sender instanceof Player, label, args);
        return commandResult != 0;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        // The definition's completion list is returned directly to Bukkit.
        return definition.dispatchForResult(sender, sender.getName(), sender instanceof Player, label, args);
    }

    /**
     * Each string helper works the same way: on its first call it asks bootstrapHandle for the
     * bootstrap method, links a call site of type (int, long) -> String, and stores the outcome in
     * its own cell. Later calls reuse that site, or replay a stored LinkageError. Cells 0 and 2 to
     * 9 hold sites, and cell 1 holds the bootstrap handle.
     */
    private static String unregisterMapField(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) -> String type, which site() has already
            // checked against stringSiteType().
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw without wrapping it.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * The handle is cached in cell 1; a reflective lookup failure is turned into a LinkageError
     * and cached, so every later call throws that same error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(CommandRegistrar.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Signature expected of the bootstrap method: (Lookup, String, MethodType) -> Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Type every string call site must have; it also becomes args[2], which site() compares
     * against.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2; yields the name of SimpleCommandMap's command table field used in end().
     */
    private static String commandTableField(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 3; yields the separator between the plugin prefix and the primary command name.
     */
    private static String primaryLabelSeparator(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 4; yields the separator between the plugin prefix and each alias.
     */
    private static String aliasLabelSeparator(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 5; yields the log text for unregister failures.
     */
    private static String unregisterFailureMessage(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 6; yields the description used when getLabel returns null.
     */
    private static String defaultDescription(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 7; yields the log text for command creation failures.
     */
    private static String createFailureMessage(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 8; yields the plugin manager field name that begin() reads.
     */
    private static String registerMapField(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 9; yields the log text for registration failures.
     */
    private static String registerFailureMessage(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Call-site cell. Each slot keeps the first linkage outcome stored for it.
     */
    private static final class CallSiteLinkage {

        /**
         * Ten slots: cells 0 and 2 to 9 hold call sites, and cell 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(10);

        /**
         * In every cell created by the helpers, at most one of value and error is non-null; a
         * non-null error makes get() throw.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores the outcome in the given cell unless one is already there and
         * returns the cell that is stored.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet makes the first stored outcome win; a thread that loses the race
            // returns the winner's cell, so all callers agree.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /** Retrieves the cached value or replays the cached linkage failure. */
        Object get() {
            // The same error instance is thrown on every call, so a failed link is never retried.
            if (error != null) throw error;
            return value;
        }

        /**
         * Invokes the bootstrap handle and checks that it returned a call site
         * of the expected type.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // args are the lookup, the name and the expected type, in that order; args[2] is
                // used below as the required target type.
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                // The target's type must equal the requested type exactly; otherwise the
                // WrongMethodTypeException is wrapped in a BootstrapMethodError, while Errors pass
                // through unwrapped.
                if (!((java.lang.invoke.CallSite) site).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Invokes the bootstrap handle for a constant of the requested type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The handle must take at least two parameters and start with a Lookup; otherwise
                // a BootstrapMethodError is thrown.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // The bootstrap result passes through an identity handle for the class in args[2],
                // which converts it to that type.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Converts a ReflectiveOperationException caught during linkage into a LinkageError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            // A cause that is already a LinkageError is returned unchanged.
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            // IncompatibleClassChangeError is the default, replaced by a more specific subtype
            // when one matches; for example, a NoSuchMethodException becomes a NoSuchMethodError.
            LinkageError f = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) f = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) f = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) f = new NoSuchFieldError(e.getMessage());
            // The cause is set to the exception's own cause if it has one, and to the exception
            // itself otherwise.
            f.initCause(e.getCause() == null ? e : e.getCause());
            return f;
        }

        /**
         * Rethrows any throwable without wrapping it.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }
}
