/*
 * Registers a plugin command with the Bukkit command map on start and removes it on stop, passing
 * command runs and tab completions to the injected check object. start builds the command with
 * createCommand and registers it with the lowercased plugin name as prefix. stop unregisters it
 * and deletes its prefixed and bare entries from the SimpleCommandMap's known-commands map. Field
 * names, separators and messages come from stringSite0 to stringSite8, each linked once to a
 * method that DES-decrypts an entry of encryptedStrings and caches it. The static initializer must
 * fill that shared state before any of these calls.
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

import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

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
 * Lombok generates a constructor taking the two final fields, server then context. command is left
 * null until start runs.
 */
@RequiredArgsConstructor
public final class AntiBotCommand2 implements Lifecycle, CommandExecutor, TabCompleter {
    /**
     * Gives access to the plugin manager, whose command map field is read by reflection in both
     * start and stop.
     */
    private final Server server;
    /**
     * Supplies the command's name, aliases, description label and owning plugin, and receives
     * every command run and tab completion.
     */
    private final AbstractCheck<?> context;

    /**
     * Stays null if createCommand fails or start never ran; stop checks this to skip cleanup.
     */
    private PluginCommand command;

    /**
     * Returns a fully wired command, or logs and returns null if any reflective step throws, so
     * callers must check for null.
     */
    private PluginCommand createCommand() {
        try {
            Class<? extends PluginCommand> commandClass = PluginCommand.class;
            // PluginCommand's (String, Plugin) constructor is not public in Bukkit, so it is
            // fetched reflectively instead of being called with new.
            Constructor<?> constructor = ReflectionHelper.getConstructor(commandClass,
                    new Class<?>[]{String.class, Plugin.class});
            PluginCommand pluginCommand = (PluginCommand) constructor.newInstance(context.getName(),
                    context.getServer().getPlugin());
            // Aliases are set before registration so that the command map records them along with
            // the name.
            pluginCommand.setAliases(context.getCommands());

            String label = context.getLabel();
            // A non-null label from the context wins; otherwise the stored text at slot 7
            // (descriptionIndex, 7 rotated by 64 mod 32 = 0) becomes the description.
            pluginCommand.setDescription(label == null ? stringSite0(descriptionIndex, descriptionKey) : label);

            // This object handles both execution and completion, so onCommand and onTabComplete
            // receive every call for the new command.
            pluginCommand.setExecutor(this);
            pluginCommand.setTabCompleter(this);
            return pluginCommand;
        } catch (Exception ex) {
            // The log prefix is the stored text at slot 8, followed by the exception's localized
            // message.
            ErrorLogger.error(stringSite1(createErrorIndex, createErrorKey ^ createErrorKeyMask)
                    + ex.getLocalizedMessage(), ex);
            return null;
        }
    }

    /**
     * Must run before stop has anything to undo; a null command from createCommand ends it early
     * with nothing registered.
     */
    @Override
    public void start() {
        command = createCommand();
        if (command == null) {
            return;
        }

        try {
            PluginManager pluginManager = server.getPluginManager();
            // The command map is held in a field of the plugin manager's runtime class, named by
            // the stored text at slot 0 (Integer.reverse(0) masked with all ones).
            Field field = ReflectionHelper.getField(pluginManager.getClass(),
                    stringSite7(startMapFieldIndex & startMapFieldMask, startMapFieldKey));
            Object commandMap = field.get(pluginManager);
            // If the field holds something other than a CommandMap, nothing is registered and no
            // error is logged. Locale.ENGLISH keeps the lowercased prefix independent of the
            // server locale, and stop rebuilds the same prefix to find the entries.
            if (commandMap instanceof CommandMap) {
                ((CommandMap) commandMap).register(context.getServer().getPluginName().toLowerCase(Locale.ENGLISH),
                        command);
            }
        } catch (Exception ex) {
            // Errors are logged rather than rethrown, so the plugin keeps running without the
            // command; the prefix is stored text at slot 1.
            ErrorLogger.error(stringSite8(startErrorIndex, startErrorKey) + ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Synchronized so that concurrent stops do not interleave alias clearing and map edits. It
     * returns at once if start produced no command.
     */
    @Override
    public synchronized void stop() {
        if (command == null) {
            return;
        }
        try {
            PluginManager pluginManager = server.getPluginManager();
            // Same field lookup as in start; stopMapFieldIndex works out to 2, since 256 rotated
            // right by 7 (135 mod 32) is 2.
            Field field = ReflectionHelper.getField(pluginManager.getClass(),
                    stringSite2(stopMapFieldIndex & stopMapFieldMask, stopMapFieldKey));
            Object commandMap = field.get(pluginManager);
            if (commandMap instanceof CommandMap) {
                CommandMap actual = (CommandMap) commandMap;

                // The aliases are saved first because the next line replaces them with an empty
                // list, and the loop below still needs the original names.
                List<String> aliases = command.getAliases();
                command.setAliases(Collections.emptyList());
                // Detaches the command from this map. The known-commands map is then edited
                // directly so that no key for the command or its aliases is left behind.
                command.unregister(actual);

                if (actual instanceof SimpleCommandMap) {
                    // The known-commands map is a field declared on SimpleCommandMap itself, named
                    // by the stored text at slot 3.
                    Field knownCommandsField = ReflectionHelper.getField(SimpleCommandMap.class,
                            stringSite3(knownCommandsIndex, knownCommandsKey ^ knownCommandsKeyMask));

                    Map<String, org.bukkit.command.Command> knownCommands =
                            (Map<String, org.bukkit.command.Command>) knownCommandsField.get(actual);
                    String s = context.getServer().getPluginName().toLowerCase(Locale.ENGLISH);
                    String commandName = command.getName();
                    // The command is removed under two keys: the lowercased plugin name plus the
                    // separator from slot 4 plus its name, and the bare name. Removing a key that
                    // is absent does nothing.
                    knownCommands.remove(s + stringSite4(separatorIndex, separatorKey ^ separatorKeyMask) + commandName);
                    knownCommands.remove(commandName);

                    // Iterates the saved alias list and drops the same two key forms for each
                    // alias, using the separator stored at slot 5.
                    for (String alias : aliases) {
                        knownCommands.remove(s + stringSite5(aliasSeparatorIndex, aliasSeparatorKey) + alias);
                        knownCommands.remove(alias);
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure, including the unchecked cast of the map, is logged with the stored
            // prefix at slot 6 and not rethrown.
            ErrorLogger.error(stringSite6(stopErrorIndex, stopErrorKey ^ stopErrorKeyMask)
                    + ex.getLocalizedMessage(), ex);
        }
    }

    /**
     * Passes the sender, its name, whether it is a player, the label and the arguments to
     * runCheck. The return value is fixed by commandResult (1), so Bukkit never shows the usage
     * text.
     */
    @Override
    public boolean onCommand(CommandSender sender, org.bukkit.command.Command command, String label, String[] args) {
        context.runCheck(sender, sender.getName(), sender instanceof Player, label, args);
        return commandResult != 0;
    }

    /**
     * Returns whatever checkCached produces for the same five inputs, without filtering it here.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, org.bukkit.command.Command command, String label, String[] args) {
        return context.checkCached(sender, sender.getName(), sender instanceof Player, label, args);
    }

    /**
     * Each string site takes a slot index and a key. Some indices are ANDed with an all-ones mask
     * and some keys are XORed with a mask before they reach a, which derives the DES key.
     */
    private static int startMapFieldIndex;
    private static int startMapFieldMask;
    private static long startMapFieldKey;
    private static int startErrorIndex;
    private static long startErrorKey;
    private static int stopMapFieldIndex;
    private static int stopMapFieldMask;
    private static long stopMapFieldKey;
    private static int knownCommandsIndex;
    private static long knownCommandsKey;
    private static long knownCommandsKeyMask;
    private static int separatorIndex;
    private static long separatorKey;
    private static long separatorKeyMask;
    private static int aliasSeparatorIndex;
    private static long aliasSeparatorKey;
    private static int stopErrorIndex;
    private static long stopErrorKey;
    private static long stopErrorKeyMask;
    private static int descriptionIndex;
    private static long descriptionKey;
    private static int createErrorIndex;
    private static long createErrorKey;
    private static long createErrorKeyMask;
    /**
     * Both counts work out to 9, matching slots 0 to 8.
     */
    private static int decryptedCount;
    private static int encryptedCount;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static long keySeed;
    /**
     * Int shifts use only the low five bits of the distance, so this rotates 2^23 right by 23 (119
     * mod 32). 8388608 >>> 23 is 1 and 8388608 << 9 overflows to 0, which gives 1.
     */
    private static int commandResult = 8388608 >>> 119 | 8388608 << -119;

    static {
        // Each rotate or Integer.reverse below yields a slot index. For example, startErrorIndex
        // is 2 rotated right by 1, which is 1; knownCommandsIndex is reverse(0xC0000000) = 3;
        // createErrorIndex is reverse(0x10000000) = 8.
        startMapFieldIndex = Integer.reverse(0);
        // Integer.reverse(-1) is -1, so masking startMapFieldIndex with it leaves 0 unchanged.
        startMapFieldMask = Integer.reverse(-1);
        startMapFieldKey = Long.reverse(-3677867299855587720L);
        startErrorIndex = (2 >>> 97 | 2 << ~97 + 1) & ~0;
        startErrorKey = Long.reverse(-3677867299855587720L);
        stopMapFieldIndex = 256 >>> 135 | 256 << ~135 + 1;
        stopMapFieldMask = (-1 >>> 209 | -1 << -209) & ~0;
        stopMapFieldKey = Long.reverse(-3677867299855587720L);
        knownCommandsIndex = Integer.reverse(-1073741824);
        knownCommandsKey = Long.reverse(-5839595120993425800L);
        knownCommandsKeyMask = Long.reverse(7061644215716937728L);
        separatorIndex = (33554432 >>> 87 | 33554432 << -87) & ~0;
        separatorKey = Long.reverse(-5839595120993425800L);
        separatorKeyMask = Long.reverse(7061644215716937728L);
        aliasSeparatorIndex = Integer.reverse(-1610612736);
        aliasSeparatorKey = Long.reverse(-3677867299855587720L);
        stopErrorIndex = Integer.reverse(1610612736);
        stopErrorKey = Long.reverse(-5839595120993425800L);
        stopErrorKeyMask = Long.reverse(7061644215716937728L);
        descriptionIndex = (7 >>> 64 | 7 << ~64 + 1) & ~0;
        descriptionKey = Long.reverse(-3677867299855587720L);
        createErrorIndex = Integer.reverse(268435456);
        createErrorKey = Long.reverse(-5839595120993425800L);
        createErrorKeyMask = Long.reverse(7061644215716937728L);
        decryptedCount = Integer.reverse(-1879048192);
        // 75497472 is 2^26 + 2^23; rotated right by 23 (55 mod 32) it becomes 8 + 1 = 9, the same
        // as decryptedCount, reverse(0x90000000).
        encryptedCount = (75497472 >>> 55 | 75497472 << -55) & ~0;
        // The arrays are allocated before initStrings because it writes into encryptedStrings.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    /**
     * SneakyThrows lets checked crypto exceptions escape without a throws clause; any failure here
     * aborts class initialization.
     */
    @SneakyThrows
    private static void initStrings() {
        keySeed = 2190060804301762421L;
        long key = keySeed ^ 0x6d7d79712b6ce9bL;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                StandardCharsets.UTF_8));
        byte[] keyBytes = new byte[8];
        // Splits the 64-bit key into eight bytes, most significant first: shifting left by i*8
        // moves byte i to the top, and >>> 56 brings it down. For 0x0102030405060708 this gives
        // bytes 01, 02 and so on up to 08.
        keyBytes[0] = (byte) (key >>> 56);
        for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (key << i * 8 >>> 56);
        }
        // Uses an all-zero 8-byte IV, the same construction that a repeats for each slot.
        cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                new IvParameterSpec(new byte[8]));
        int rounds = 1;
        for (int round = 0; round < rounds; round++) {
            switch (round) {
                case 0:
                    // Round 0 fills slots 0 to 8, the count computed in the static block. Each
                    // value must be Base64 text that a can decode.
                    encryptedStrings[0] = MessageDecoder.unpack("", (byte) 50, 68);
                    encryptedStrings[1] = LabelDecoder.unscramble("", (byte) 50, 67);
                    encryptedStrings[2] = TextDecoder.unscramble("", (byte) 50, 67);
                    encryptedStrings[3] = PhraseDecoder.unpack("", (byte) 50, 68);
                    encryptedStrings[4] = LabelDecoder.unscramble("", (byte) 50, 67);
                    encryptedStrings[5] = WordDecoder.restore("", (byte) 50, 69);
                    encryptedStrings[6] = SymbolDecoder.decode("", (byte) 50, 65);
                    encryptedStrings[7] = CipherText.unmask("", (byte) 50, 66);
                    encryptedStrings[8] = HiddenText.restore("", (byte) 50, 69);
                    break;
                case 1:
                    encryptedStrings[0] = ScrambledText.unpack("", (byte) 50, 68);
                    encryptedStrings[1] = TextDecoder.decode("", (byte) 50, 65);
                    encryptedStrings[2] = MaskedText.decode("", (byte) 50, 65);
                    encryptedStrings[3] = CipherText.decode("", (byte) 50, 65);
                    encryptedStrings[4] = PackedText.reveal("", (byte) 50, 70);
                    encryptedStrings[5] = EncodedText.restore("", (byte) 50, 69);
                    encryptedStrings[6] = EncodedText.unpack("", (byte) 50, 68);
                    encryptedStrings[7] = EncodedText.reveal("", (byte) 50, 70);
                    encryptedStrings[8] = TextDecoder.unmask("", (byte) 50, 66);
                    break;
                case 2:
                    encryptedStrings[0] = SealedText.restore("", (byte) 50, 69);
                    break;
                case 4:
                    encryptedStrings[0] = PackedText.unmask("", (byte) 50, 66);
                    break;
                default:
                    break;
            }
        }
    }

    // Bootstrap for the string call sites: binds them to the static method named "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Wraps the static method in a MutableCallSite, adapted by asType to the type the site
        // requests. Any lookup failure becomes a RuntimeException that names the site's name and
        // type.
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotCommand2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.decode("", (byte) 84, 65),
                            AntiBotCommand2.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(CipherText.restore("", (byte) 84, 69) + name
                    + CoveredText.restore("", (byte) 84, 69) + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The slot key is the site's key XOR 0x46 XOR the same constant initStrings uses, so each
        // site's key argument determines its DES key.
        long derivedKey = key ^ 0x46L ^ 0x6d7d79712b6ce9bL;
        // A null slot means the string is not yet decrypted; an index outside 0 to 8 throws
        // ArrayIndexOutOfBoundsException.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is turned into an unchecked
                // exception with a stored message.
                throw new RuntimeException(SealedText.unmask("", (byte) 105, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // Base64-decodes, decrypts and reads UTF-8. If doFinal throws, the slot stays null and
            // the next call tries again.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Cell 0 caches this site's link; cell 1 holds the bootstrap handle, and stringSite1 to
     * stringSite8 use cells 2 to 9. A stored LinkageError makes every later call rethrow the same
     * error.
     */
    private static String stringSite0(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs an exact (int, long)String match, which the cast and the primitive
            // arguments provide. Anything the target throws leaves through pass unchanged.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks up once, into cell 1, a static method of this class whose type is bootstrapType.
     * Reflective failures are converted by failure and cached, so later calls rethrow them.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(AntiBotCommand2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * This is the shape Linkage.site invokes with: lookup, name and requested type, returning the
     * call site as Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long)String shape shared by every string site and by a.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as stringSite0 but with cell 2, so each site links and fails independently of the
     * others.
     */
    private static String stringSite1(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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
     * Uses cell 3; called from stop for the command map field name.
     */
    private static String stringSite2(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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
     * Uses cell 4; called from stop for the known-commands field name.
     */
    private static String stringSite3(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String stringSite4(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String stringSite5(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String stringSite6(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String stringSite7(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    private static String stringSite8(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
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

    // Lazily linked call sites and handles, one cell each.
    private static final class Linkage {
        /**
         * Holds ten cells: cell 1 for the bootstrap handle, and cells 0 and 2 to 9 for the string
         * sites.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
        /**
         * Holds the linked object; it is null when a failure was stored instead.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null lets only the first stored result win. Reading the cell back
         * gives a racing caller the winner's outcome, so every caller of a cell sees the same link
         * or the same error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call instead of retrying the link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the requested MethodType, and the site's target must match it exactly.
         * Errors propagate as they are; other throwables, including the type mismatch, are wrapped
         * in BootstrapMethodError.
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
         * Requires a bootstrap with at least two parameters, the first a Lookup, and treats
         * arguments[2] as a Class. The identity handle on that class casts the bootstrap result to
         * it.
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
         * A LinkageError cause is returned as it is; otherwise the exception is mapped to the
         * matching LinkageError subclass.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default; the checks below replace it for access,
            // method and field failures.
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
            // Sets the cause to the original cause when there is one, else to the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * At call sites T is inferred as RuntimeException, so checked throwables are rethrown as
         * they are without a throws clause. The declared return type lets callers write throw
         * Linkage.pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
