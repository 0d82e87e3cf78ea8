/*
 * Registers a plugin command at runtime for a bot-check component and forwards every execution and
 * tab completion of it to that component. onStart builds a PluginCommand through its non-public
 * constructor, sets aliases, description, executor and completer, then reads the server's command
 * map out of the plugin manager by reflection and registers the command under the lowercased
 * fallback prefix. onStop reverses this and also deletes the plain and prefixed name and alias
 * keys from SimpleCommandMap's known-commands map. Log text and reflective field names come from
 * site methods that link a method-handle call site once per slot and call a static decoder that
 * decrypts and caches entries of encodedStrings. The static initializer must set the index and key
 * fields and both string arrays before any site method runs.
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
 * Lombok generates a constructor taking server and botPlugin, the final fields, in declaration
 * order; pluginCommand is not final, so it starts null and is only set by onStart.
 */
@RequiredArgsConstructor
public final class AntiBotCommand implements PlayerSession, CommandExecutor, TabCompleter {

    // Indexes, masks and keys handed to the per-site string decoders
    private static int commandMapFieldIndex;
    private static int commandMapFieldMask;
    private static long commandMapFieldKey;
    private static int registerErrorIndex;
    private static int registerErrorMask;
    private static long registerErrorKey;
    /**
     * Sizes the empty varargs array passed to ConsoleLogger.error when registration fails; the
     * create and unregister error counts work the same way.
     */
    private static int registerErrorArgCount;
    private static int unregisterFieldIndex;
    private static long unregisterFieldKey;
    private static int knownCommandsIndex;
    private static long knownCommandsKey;
    private static long knownCommandsKeyMask;
    private static int separatorIndex;
    private static long separatorKey;
    private static long separatorKeyMask;
    private static int aliasSeparatorIndex;
    private static long aliasSeparatorKey;
    private static long aliasSeparatorKeyMask;
    private static int unregisterErrorIndex;
    private static long unregisterErrorKey;
    private static int unregisterErrorArgCount;
    /**
     * Size of the constructor parameter-type array; nameParamSlot and pluginParamSlot must be
     * distinct and below it, or createCommand fails with an index or lookup exception and logs it.
     */
    private static int ctorParamCount;
    private static int nameParamSlot;
    private static int pluginParamSlot;
    /**
     * Same rule for the argument array: nameArgSlot and pluginArgSlot must match the parameter
     * slots so the name lands on the String parameter and the plugin on the Plugin parameter.
     */
    private static int ctorArgCount;
    private static int nameArgSlot;
    private static int pluginArgSlot;
    private static int descriptionIndex;
    private static int descriptionMask;
    private static long descriptionKey;
    private static int createErrorIndex;
    private static int createErrorMask;
    private static long createErrorKey;
    private static int createErrorArgCount;
    /**
     * Lengths of the decoded cache and the encoded source array; any index passed to a site method
     * must be below both.
     */
    private static int decodedCount;
    private static int encodedCount;
    private static long stringKeySeed;
    /**
     * Parallel to encodedStrings; a null entry means that index has not been decrypted yet.
     */
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    /**
     * onCommand returns true exactly when this is non-zero; Bukkit shows the command's usage text
     * when an executor returns false.
     */
    private static int commandHandled = 16384 >>> 78 | 16384 << ~78 + 1;

    /**
     * Supplies the plugin manager whose command-map field is read in onStart and onStop.
     */
    private final Server server;
    /**
     * Source of the command's name, aliases, description, owning plugin and fallback prefix, and
     * the receiver of every forwarded command and completion.
     */
    private final ClassKey<?> botPlugin;
    /**
     * Null until onStart creates the command, and stays null if creation failed, which makes
     * onStop return at once.
     */
    private PluginCommand pluginCommand;

    static {
        // Each index is paired with a mask and key here; the site method calls later pass index &
        // mask and the key (or key ^ keyMask) to the decoder.
        commandMapFieldIndex = (0 >>> 35 | 0 << ~35 + 1) & ~0;
        commandMapFieldMask = (-1 >>> 68 | -1 << ~68 + 1) & ~0;
        commandMapFieldKey = Long.reverse(6279743625872873220L);
        registerErrorIndex = (536870912 >>> 93 | 536870912 << -93) & ~0;
        registerErrorMask = (-1 >>> 144 | -1 << ~144 + 1) & ~0;
        registerErrorKey = Long.reverse(6279743625872873220L);
        registerErrorArgCount = Integer.reverse(0);
        unregisterFieldIndex = Integer.reverse(1073741824);
        unregisterFieldKey = Long.reverse(6279743625872873220L);
        knownCommandsIndex = (196608 >>> 144 | 196608 << ~144 + 1) & ~0;
        // For the known-commands, separator and alias-separator sites the key and its mask are
        // XORed together at the call in onStop rather than masking the index.
        knownCommandsKey = Long.reverse(5415052497417737988L);
        knownCommandsKeyMask = Long.reverse(2017612633061982208L);
        separatorIndex = 32768 >>> 45 | 32768 << ~45 + 1;
        separatorKey = Long.reverse(5415052497417737988L);
        separatorKeyMask = Long.reverse(2017612633061982208L);
        aliasSeparatorIndex = 2560 >>> 73 | 2560 << ~73 + 1;
        aliasSeparatorKey = Long.reverse(5415052497417737988L);
        aliasSeparatorKeyMask = Long.reverse(2017612633061982208L);
        unregisterErrorIndex = (98304 >>> 46 | 98304 << ~46 + 1) & ~0;
        unregisterErrorKey = Long.reverse(6279743625872873220L);
        unregisterErrorArgCount = 0 >>> 137 | 0 << -137;
        ctorParamCount = 2097152 >>> 244 | 2097152 << ~244 + 1;
        nameParamSlot = Integer.reverse(0);
        pluginParamSlot = 268435456 >>> 124 | 268435456 << -124;
        ctorArgCount = 134217728 >>> 58 | 134217728 << -58;
        nameArgSlot = 0 >>> 131 | 0 << -131;
        pluginArgSlot = Integer.reverse(Integer.MIN_VALUE);
        descriptionIndex = Integer.reverse(-536870912);
        descriptionMask = Integer.reverse(-1);
        descriptionKey = Long.reverse(6279743625872873220L);
        createErrorIndex = (536870912 >>> 26 | 536870912 << -26) & ~0;
        createErrorMask = Integer.reverse(-1);
        createErrorKey = Long.reverse(6279743625872873220L);
        createErrorArgCount = (0 >>> 82 | 0 << ~82 + 1) & ~0;
        decodedCount = (294912 >>> 239 | 294912 << ~239 + 1) & ~0;
        encodedCount = Integer.reverse(-1879048192);
        // Both arrays must exist before initEncodedStrings writes into encodedStrings, so this
        // order matters; a throwable from it escapes the static initializer and class
        // initialization fails.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initEncodedStrings();
    }

    @Override
    public List<String> onTabComplete(
            final CommandSender sender,
            final Command command,
            final String s,
            final String[] args
    ) {
        // The player flag lets the bot component treat players and the console differently; the
        // list it returns is handed back to Bukkit unchanged.
        final boolean player = sender instanceof Player;
        return botPlugin.checkAndCollect(sender, sender.getName(), player, s, args);
    }

    /**
     * PluginCommand's (String, Plugin) constructor is not public in Bukkit, so it is reached
     * through ReflectionMethodFinder; any failure is logged and null is returned instead of
     * throwing.
     */
    private PluginCommand createCommand() {
        try {
            // Parameter types are placed by slot so the array matches the constructor's declared
            // order exactly; a mismatch makes the lookup throw.
            final Class<?>[] parameterTypes = new Class[ctorParamCount];
            parameterTypes[nameParamSlot] = String.class;
            parameterTypes[pluginParamSlot] = Plugin.class;
            final Constructor<?> ctr = ReflectionMethodFinder.getDeclaredConstructor(PluginCommand.class, parameterTypes);
            final Object[] ctorArgs = new Object[ctorArgCount];
            // The command's label comes from getCheckName and its owner from the target's plugin.
            ctorArgs[nameArgSlot] = botPlugin.getCheckName();
            ctorArgs[pluginArgSlot] = botPlugin.getTarget2().getPlugin();
            final PluginCommand command = (PluginCommand) ctr.newInstance(ctorArgs);
            command.setAliases(botPlugin.getEntries());
            final String description = botPlugin.getDescription();
            // A null description from the component falls back to decoded default text; a non-null
            // one, even if empty, is used as given.
            command.setDescription(description == null
                    ? siteDescription(descriptionIndex & descriptionMask, descriptionKey) : description);
            // Both roles point back at this object, so Bukkit delivers executions to onCommand and
            // completions to onTabComplete, which forward them.
            command.setExecutor(this);
            command.setTabCompleter(this);
            return command;
        } catch (final Exception ex) {
            // The logged message is the decoded prefix followed by the exception's localized
            // message, and the exception itself is passed along for its stack trace.
            ConsoleLogger.error(siteCreateError(createErrorIndex & createErrorMask, createErrorKey)
                    + ex.getLocalizedMessage(), ex, new Object[createErrorArgCount]);
            return null;
        }
    }

    @Override
    public void onStart() {
        // The created command is kept in the field so onStop can later find its name and aliases.
        pluginCommand = createCommand();
        // With no command there is nothing to register; the field stays null and onStop will skip
        // as well.
        if (pluginCommand == null) return;

        try {
            final PluginManager pluginManager = server.getPluginManager();
            // The command map is read from a declared field of the plugin manager's runtime class,
            // so this depends on that implementation class declaring the field itself.
            final Object commandMapObject = ReflectionMethodFinder.getDeclaredField(pluginManager.getClass(),
                    siteCommandMapField(commandMapFieldIndex & commandMapFieldMask, commandMapFieldKey))
                    .get(pluginManager);
            // If the field holds something other than a CommandMap, nothing is registered and
            // nothing is logged, while pluginCommand stays non-null.
            if (commandMapObject instanceof CommandMap) {
                final CommandMap commandMap = (CommandMap) commandMapObject;
                // Bukkit's register keys the command under its label and a prefixed label;
                // Locale.ENGLISH keeps lowercasing independent of the server locale, so onStop can
                // rebuild identical keys.
                commandMap.register(botPlugin.getTarget2().getFallbackPrefix().toLowerCase(Locale.ENGLISH),
                        pluginCommand);
            }
        } catch (final Exception ex) {
            // Reflection or registration failures are logged, not rethrown, so plugin start
            // continues.
            ConsoleLogger.error(siteRegisterError(registerErrorIndex & registerErrorMask, registerErrorKey)
                    + ex.getLocalizedMessage(), ex, new Object[registerErrorArgCount]);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized void onStop() {
        // Covers both a never-started instance and one whose command creation failed.
        if (pluginCommand == null) return;
        try {
            final PluginManager pluginManager = server.getPluginManager();
            // Reads the command map the same way onStart does, but passes the index without a
            // mask.
            final Object commandMapObject = ReflectionMethodFinder.getDeclaredField(pluginManager.getClass(),
                    siteUnregisterField(unregisterFieldIndex, unregisterFieldKey)).get(pluginManager);
            // Without a CommandMap there is nothing to undo, so the method returns silently.
            if (!(commandMapObject instanceof CommandMap)) return;
            final CommandMap commandMap = (CommandMap) commandMapObject;
            // The alias list is kept before it is cleared on the command, so the loop below can
            // still remove every alias key afterwards.
            final List<String> aliases = pluginCommand.getAliases();
            pluginCommand.setAliases(Collections.emptyList());
            // unregister detaches the command from this map, but the map's known-commands entries
            // are removed explicitly below.
            pluginCommand.unregister(commandMap);
            // Only SimpleCommandMap has the known-commands field read here; other map types only
            // get the unregister call above.
            if (commandMap instanceof SimpleCommandMap) {
                final Map<String, Command> knownCommands = (Map<String, Command>) ReflectionMethodFinder
                        .getDeclaredField(SimpleCommandMap.class,
                                siteKnownCommandsField(knownCommandsIndex, knownCommandsKey ^ knownCommandsKeyMask))
                        .get(commandMap);
                // The prefix must be derived exactly as in onStart, including ENGLISH lowercasing,
                // or the removed keys would not match the registered ones.
                final String prefix = botPlugin.getTarget2().getFallbackPrefix().toLowerCase(Locale.ENGLISH);
                final String name = pluginCommand.getName();
                // Removes the prefixed key built from prefix, decoded separator and name;
                // Map.remove does nothing when the key is absent.
                knownCommands.remove(prefix + siteSeparator(separatorIndex, separatorKey ^ separatorKeyMask) + name);
                knownCommands.remove(name);
                // Each alias was registered in plain and prefixed form, so both keys are removed
                // per alias.
                for (final String alias : aliases) {
                    knownCommands.remove(prefix
                            + siteAliasSeparator(aliasSeparatorIndex, aliasSeparatorKey ^ aliasSeparatorKeyMask)
                            + alias);
                    knownCommands.remove(alias);
                }
            }
        } catch (final Exception ex) {
            // Failures during unregistration are logged and swallowed, so shutdown continues.
            ConsoleLogger.error(siteUnregisterError(unregisterErrorIndex, unregisterErrorKey)
                    + ex.getLocalizedMessage(), ex, new Object[unregisterErrorArgCount]);
        }
    }

    @Override
    public boolean onCommand(final CommandSender sender, final Command command, final String s, final String[] args) {
        // The sender's name and player flag are passed alongside the sender so the component need
        // not inspect the sender again.
        botPlugin.runCheck(sender, sender.getName(), sender instanceof Player, s, args);
        return commandHandled != 0;
    }

    // Bootstrap for the string call sites; binds them to the static decoder named "a"
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Wraps in a MutableCallSite a static method of this class, found with a descriptor-built
        // type, and adapts it with asType to the requested site type; any lookup failure becomes a
        // RuntimeException naming the site and type.
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotCommand.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DecoderNine.C("", (byte) 6, 67),
                            AntiBotCommand.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderTwo.E("", (byte) 6, 69) + name
                    + StringCipherZeta.F("", (byte) 6, 70) + type.toString(), e);
        }
    }

    // Lazily decrypts and caches the string stored at the given index
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two constants; the same mixing must be used here and in
        // initEncodedStrings for the bytes to decrypt correctly.
        long mixedKey = key ^ 0x38L ^ 0x981d3d215dbd8cb4L;
        // Only the first call for an index decrypts; later calls return the cached string.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                // Cipher and key factory are fetched on each cache miss; a lookup failure is
                // turned into a RuntimeException.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringDecryptor2.A("", (byte) 68, 65));
            }
            // Splits the 64-bit key big-endian into eight bytes: byte i holds bits 63-8i down to
            // 56-8i, so 0x0102030405060708 yields bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (mixedKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the key is built through DESKeySpec and the IV is
            // eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text; it is decoded, decrypted and read as UTF-8 before
            // being cached.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Called once from the static initializer to fill encodedStrings from helper classes before
     * any site method can decode an entry.
     */
    private static void initEncodedStrings() {
        try {
            stringKeySeed = 2371344380528452818L;
            // Derives the key bytes with the same XOR and big-endian byte split as the decoder.
            long key = stringKeySeed ^ 0x981d3d215dbd8cb4L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int i = 0; i < rounds; i++) {
                switch (i) {
                    case 0:
                        // Slots 0 to 8 are written in this branch; each index used by a site must
                        // have an entry here or decoding fails on a null.
                        encodedStrings[0] = DecoderEight.E("", (byte) 110, 69);
                        encodedStrings[1] = StringDecoderSix.F("", (byte) 110, 70);
                        encodedStrings[2] = DecoderFive.C("", (byte) 110, 67);
                        encodedStrings[3] = DecoderFour.E("", (byte) 110, 69);
                        encodedStrings[4] = StringDecryptor13.D("", (byte) 110, 68);
                        encodedStrings[5] = DecoderNine.F("", (byte) 110, 70);
                        encodedStrings[6] = StringCipherBeta.F("", (byte) 110, 70);
                        encodedStrings[7] = StringDecoderH.B("", (byte) 110, 66);
                        encodedStrings[8] = StringCipherZeta.F("", (byte) 110, 70);
                        break;
                    case 1:
                        encodedStrings[0] = DecoderSix.B("", (byte) 110, 66);
                        encodedStrings[1] = StringDecoderSix.D("", (byte) 110, 68);
                        encodedStrings[2] = DecoderEight.C("", (byte) 110, 67);
                        encodedStrings[3] = DecoderTen.B("", (byte) 110, 66);
                        encodedStrings[4] = DecoderTwo.F("", (byte) 110, 70);
                        encodedStrings[5] = DecoderSeven.B("", (byte) 110, 66);
                        encodedStrings[6] = StringDecoderSix.F("", (byte) 110, 70);
                        encodedStrings[7] = StringDecoderTwo.B("", (byte) 110, 66);
                        encodedStrings[8] = DecoderNine.E("", (byte) 110, 69);
                        break;
                    case 2:
                        encodedStrings[0] = DecoderOne.A("", (byte) 110, 65);
                        break;
                    case 4:
                        encodedStrings[0] = DecoderThree.E("", (byte) 110, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, checked or not, without wrapping.
            throw rethrow(thrown);
        }
    }

    /**
     * The cast to T is erased at runtime, so the throwable propagates as-is; the RuntimeException
     * return type only lets callers write throw rethrow(...).
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Slot 0 of the cache: the first caller links a site through bootstrapHandle and
     * CallSiteCache.site and stores it; a LinkageError is stored too, so later calls rethrow that
     * same error.
     */
    private static String siteDescription(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type that siteType gives the site,
            // and any throwable from the decoder, checked crypto ones included, passes through
            // unwrapped.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 1 holds the bootstrap handle shared by all site methods; a reflective lookup failure is
     * converted to the matching LinkageError and cached.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(AntiBotCommand.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrapCallSite's signature (Lookup, String, MethodType) to Object, so findStatic
     * can resolve it.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Matches the decoder's (int, long) to String shape; CallSiteCache.site checks the linked
     * target against it.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking as siteDescription, in slot 2; its text prefixes the command-creation failure
     * log.
     */
    private static String siteCreateError(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 3; yields the plugin-manager field name read in onStart.
     */
    private static String siteCommandMapField(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 4; yields the prefix for the registration failure log.
     */
    private static String siteRegisterError(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 5; yields the plugin-manager field name read in onStop.
     */
    private static String siteUnregisterField(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 6; yields the SimpleCommandMap field holding known commands.
     */
    private static String siteKnownCommandsField(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 7; yields the text placed between prefix and command name.
     */
    private static String siteSeparator(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 8; yields the text placed between prefix and each alias.
     */
    private static String siteAliasSeparator(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 9; yields the prefix for the unregistration failure log.
     */
    private static String siteUnregisterError(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    // Holds each linked call site (or its linkage failure) once per slot
    private static final class CallSiteCache {
        /**
         * Ten slots: 0 and 2 to 9 belong to the site methods, 1 to the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(10);

        final Object value;

        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int slot, Object value, LinkageError error) {
            // compareAndSet keeps whichever entry is stored first if threads race, and the
            // read-back returns that winner, so every caller sees one site or one error per slot.
            cells.compareAndSet(slot, null, new CallSiteCache(value, error));
            return cells.get(slot);
        }

        /**
         * Replays a cached linkage failure on every use instead of retrying the link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type), then requires a CallSite whose target
         * type equals args[2]; Errors pass through, other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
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
         * Requires a bootstrap taking a Lookup first and at least two parameters, then casts its
         * result to the class in args[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object ... args) {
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
         * Maps a reflective exception to a LinkageError: a NoSuchMethodException with no cause
         * becomes a NoSuchMethodError with the same message and the exception as cause.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            // A cause that is already a LinkageError is returned unchanged rather than wrapped.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as rethrow, used so call-site throwables reach the site
         * method's caller unchanged.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
