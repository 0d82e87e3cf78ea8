/*
 * Registers a plugin-owned command in the server's command map through reflection, removes it
 * again, and forwards execution and tab completion to PluginSettings. registerCommand builds a
 * PluginCommand with createCommand, reads the command map out of the plugin manager by field name,
 * and registers the command under the owner's lowercase name as prefix. unregisterCommand reverses
 * this and also deletes the name, prefixed-name and alias keys from the SimpleCommandMap's backing
 * map. Field names, separators and log messages come from a nine-entry table filled in the static
 * initializer. a(int, long) decrypts those entries lazily, and each accessor reaches it through a
 * MutableCallSite built by the bootstrap c and cached in LinkageCache.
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
 * One instance serves as the lifecycle hook and as the executor and tab completer of the command
 * it creates.
 */
public final class BotCommand implements PluginLifecycle, CommandExecutor, TabCompleter {
    private static long aliasSeparatorKey;
    private static long separatorKey;
    private static long createErrorMask;
    private static int registerErrorIndex;
    /**
     * Holds Base64 ciphertexts at indices 0 to 8, written by loadStrings; entry i is paired with
     * slot i of decryptedStrings.
     */
    private static String[] encryptedStrings;
    private static int constructorParamCount;
    private static int descriptionIndex;
    private static int mapFieldIndex;
    private static long managerFieldKey;
    private static int nameArgIndex;
    private static long descriptionMask;
    private static int separatorIndex;
    /**
     * Holds the command built by the last registerCommand. It is null before registration or when
     * createCommand failed, and in both cases unregisterCommand returns at once.
     */
    private PluginCommand command;
    private static long mapFieldMask;
    private static int managerFieldIndex;
    private static int tableSize;
    private static int nameParamIndex;
    private static int cacheSize;
    private static int constructorArgCount;
    private static long createErrorKey;
    /**
     * Supplies the plugin manager whose command-map field is read reflectively on register and
     * unregister.
     */
    private final Server server;
    private static long registerErrorKey;
    private static int registerFieldIndex;
    /**
     * Plaintext cache: a slot stays null until a(int, long) first decrypts that index, and the
     * cached string is returned from then on.
     */
    private static String[] decryptedStrings;
    private static long unregisterErrorMask;
    private static int pluginParamIndex;
    private static int unregisterErrorIndex;
    private static int createErrorIndex;
    private static long mapFieldKey;
    private static long keySeed;
    private static long unregisterErrorKey;
    /**
     * Integer.reverse moves bit 31 to bit 0, so this is 1; onCommand returns whether it is
     * non-zero.
     */
    private static int commandResult = Integer.reverse(Integer.MIN_VALUE);
    private static long aliasSeparatorMask;
    /**
     * Supplies the command name, aliases, description, owner and the execute and tabComplete
     * handlers.
     */
    private final PluginSettings<?> settings;
    private static long registerFieldKey;
    private static int pluginArgIndex;
    private static int aliasSeparatorIndex;
    private static long descriptionKey;

    static {
        // Each constant below is either a bit reversal or x >>> n | x << -n, which is a right
        // rotation by n mod 32. Zero rotates to 0, so the register field name uses entry 0.
        registerFieldIndex = 0 >>> 202 | 0 << ~202 + 1;
        registerFieldKey = Long.reverse(5365409651002414111L);
        // Reversing bit 31 gives 1, so the register error message is entry 1.
        registerErrorIndex = Integer.reverse(Integer.MIN_VALUE);
        registerErrorKey = Long.reverse(5365409651002414111L);
        // Reversing 1 << 30 gives 2, so the manager field name is entry 2.
        managerFieldIndex = Integer.reverse(1073741824);
        managerFieldKey = Long.reverse(5365409651002414111L);
        // 6144 is 3 << 11 and 171 mod 32 is 11, so the right shift leaves 3 while the left shift
        // by 21 pushes every bit out; the map field name is entry 3.
        mapFieldIndex = 6144 >>> 171 | 6144 << -171;
        mapFieldKey = Long.reverse(5653640027154125855L);
        mapFieldMask = Long.reverse(288230376151711744L);
        // Reversing 1 << 29 gives 4. Two lines below, bits 31 and 29 of -1610612736 reverse to
        // bits 0 and 2, giving entry 5 for the alias separator.
        separatorIndex = Integer.reverse(536870912);
        separatorKey = Long.reverse(5365409651002414111L);
        aliasSeparatorIndex = Integer.reverse(-1610612736);
        aliasSeparatorKey = Long.reverse(5653640027154125855L);
        aliasSeparatorMask = Long.reverse(288230376151711744L);
        // -1073741824 has only bits 31 and 30 set; a right rotation by 93 mod 32 = 29 moves them
        // to bits 2 and 1, so the unregister error message is entry 6.
        unregisterErrorIndex = -1073741824 >>> 93 | -1073741824 << -93;
        unregisterErrorKey = Long.reverse(5653640027154125855L);
        unregisterErrorMask = Long.reverse(288230376151711744L);
        // The PluginCommand constructor lookup uses two parameter slots: the name in slot 0 and,
        // since 65536 rotated right by 16 is 1, the plugin in slot 1.
        constructorParamCount = Integer.reverse(1073741824);
        nameParamIndex = 0 >>> 245 | 0 << ~245 + 1;
        pluginParamIndex = 65536 >>> 144 | 65536 << -144;
        constructorArgCount = Integer.reverse(1073741824);
        nameArgIndex = Integer.reverse(0);
        // 1 << 27 rotated right by 91 mod 32 = 27 gives 1, and & ~0 keeps it, so the plugin
        // argument sits after the name in slot 0.
        pluginArgIndex = (134217728 >>> 91 | 134217728 << ~91 + 1) & ~0;
        // -536870912 has bits 31 to 29 set, which reverse to bits 0 to 2, so the default
        // description is entry 7.
        descriptionIndex = Integer.reverse(-536870912);
        descriptionKey = Long.reverse(5653640027154125855L);
        descriptionMask = Long.reverse(288230376151711744L);
        // 1 << 18 rotated right by 175 mod 32 = 15 gives 8, the last entry, used for the create
        // error message.
        createErrorIndex = (262144 >>> 175 | 262144 << -175) & ~0;
        createErrorKey = Long.reverse(5653640027154125855L);
        createErrorMask = Long.reverse(288230376151711744L);
        // 9437184 is 9 << 20 and 212 mod 32 is 20, so cacheSize is 9. The next line reduces 9 <<
        // 19 the same way to a tableSize of 9, which covers indices 0 to 8.
        cacheSize = (9437184 >>> 212 | 9437184 << -212) & ~0;
        tableSize = (4718592 >>> 243 | 4718592 << ~243 + 1) & ~0;
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[tableSize];
        // Must run after both arrays are allocated, because it writes into encryptedStrings.
        loadStrings();
    }

    /**
     * Synchronized on this instance. It works only on the command stored by registerCommand and
     * leaves that field set afterward.
     */
    @Override
    public synchronized void unregisterCommand() {
        if (command == null) {
            return;
        }
        try {
            PluginManager pluginManager = server.getPluginManager();
            // Searches the plugin manager's class for the field named by entry 2. Its value is
            // used only if it is a CommandMap; otherwise nothing is removed.
            Object fieldValue = ReflectionHelper.getFieldAccessible(pluginManager.getClass(),
                    managerFieldName(managerFieldIndex, managerFieldKey)).get(pluginManager);
            if (fieldValue instanceof CommandMap) {
                CommandMap commandMap = (CommandMap) fieldValue;
                // Aliases are captured before the next line clears them, because their keys must
                // still be deleted from the map below.
                List aliases = command.getAliases();
                command.setAliases(Collections.emptyList());
                command.unregister(commandMap);
                if (commandMap instanceof SimpleCommandMap) {
                    // For a SimpleCommandMap the backing name-to-command map is read through the
                    // field named by entry 3 (key ^ mask), and keys are removed from it directly.
                    Map commands = (Map) ReflectionHelper.getFieldAccessible(SimpleCommandMap.class,
                            mapFieldName(mapFieldIndex, mapFieldKey ^ mapFieldMask)).get(commandMap);
                    // Uses the same Locale.ENGLISH lowercasing as registerCommand so the prefix
                    // matches regardless of the default locale.
                    String prefix = settings.getOwner().getName().toLowerCase(Locale.ENGLISH);
                    String name = command.getName();
                    // Removes the prefixed key (owner prefix, the entry-4 separator, then the
                    // name) and the bare name. Map.remove on an absent key has no effect, so
                    // missing entries cause no error.
                    commands.remove(prefix + separator(separatorIndex, separatorKey) + name);
                    commands.remove(name);
                    // Each captured alias gets the same two removals, using the separator from
                    // entry 5.
                    for (String alias : (List<String>) aliases) {
                        commands.remove(prefix + aliasSeparator(aliasSeparatorIndex, aliasSeparatorKey ^ aliasSeparatorMask) + alias);
                        commands.remove(alias);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, reflective or from the map, is logged with entry 6 and the exception
            // text, and the method then returns normally.
            Logger2.error(unregisterErrorMessage(unregisterErrorIndex,
                    unregisterErrorKey ^ unregisterErrorMask) + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Builds a new command on every call and stores it before registering, so unregisterCommand
     * later acts on this instance. If creation fails, command stays null and nothing is
     * registered.
     */
    @Override
    public void registerCommand() {
        command = createCommand();
        if (command == null) {
            return;
        }
        try {
            PluginManager pluginManager = server.getPluginManager();
            // The command map comes from the field named by entry 0. If that value is not a
            // CommandMap, the command is created but never registered.
            Object fieldValue = ReflectionHelper.getFieldAccessible(pluginManager.getClass(),
                    registerFieldName(registerFieldIndex, registerFieldKey)).get(pluginManager);
            if (fieldValue instanceof CommandMap) {
                ((CommandMap) fieldValue).register(settings.getOwner().getName().toLowerCase(Locale.ENGLISH), command);
            }
        } catch (Exception e) {
            // Failures are logged with entry 1 and the exception text and are not rethrown.
            Logger2.error(registerErrorMessage(registerErrorIndex, registerErrorKey) + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Passes the label and arguments to settings, along with the sender's name and whether the
     * sender is a Player; the Command parameter is not used.
     */
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        return settings.tabComplete(sender, sender.getName(), sender instanceof Player, label, args);
    }

    // Bootstrap for the string call sites; it is looked up by the name "c" and links to a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The handle is adapted with asType to the requested type, so the target type equals
            // the type LinkageCache.site checks. The name parameter appears only in the error
            // message, not in the lookup.
            return new MutableCallSite(lookup.findStatic(BotCommand.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MessageCatalogV.restore("\u04f5\u0517\u0519\u04f9\u051d\u053c\u0534\u054a\u0536\u0505\u0543\u0539\u0547\u0541\u050a\u052f\u0551\u0550\u0548\u054e\u0548\u051d",
                    (byte) 17, 69), BotCommand.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or descriptor failure is rethrown unchecked, with the requested name and
            // type added to the message.
            throw new RuntimeException(TextDecoder.unscramble("\u044b\u0458\u0457\u041a\u045a\u0456\u0451\u045a\u0465\u0454\u0421\u0454\u0462\u0469\u045f\u0459\u0467\u046d\u0429\u07b8\u07a2\u07af\u07b8\u07b8\u07c8\u07ca\u07b8\u07c5\u07b9\u07c4\u07bb\u07c0\u0442",
                    (byte) 17, 67) + name
                    + StringVault.unscramble("\u0422", (byte) 17, 67)
                    + type.toString(), e);
        }
    }

    /**
     * All handling is delegated to settings.execute, with the sender's name and whether the sender
     * is a Player.
     */
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        settings.execute(sender, sender.getName(), sender instanceof Player, label, args);
        // commandResult is 1 and is not reassigned in this class, so this returns true, which
        // tells Bukkit not to print the command's usage text.
        return commandResult != 0;
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand.
    private static void loadStrings() {
        try {
            // keySeed XORed with the fixed constant gives the 64-bit value whose bytes form the
            // DESKeySpec.
            keySeed = -564693497982767502L;
            long key = keySeed ^ 0xd60fc89ebc70d659L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (38 + 30), (byte) (35 + 34),
                    (byte) (11 + 72), (byte) (28 + 19), (byte) (10 + 57), (byte) (61 + 5), (byte) (41 + 26), 47,
                    (byte) (52 + 28), (byte) (20 + 55), (byte) (38 + 29), (byte) (30 + 53), (byte) (29 + 24),
                    (byte) (10 + 70), (byte) (6 + 91), (byte) (79 + 21), (byte) (69 + 31), (byte) (74 + 31), 110,
                    (byte) (69 + 34)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (37 + 46)},
                    StandardCharsets.UTF_8));
            // The eight key bytes are the long in big-endian order. Byte 0 is the top 8 bits, and
            // key << i*8 >>> 56 isolates byte i; for 0x0102030405060708 this yields 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // count is 1, so the loop runs only step 0, and the case 0 branch fills all nine table
            // entries.
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        // The values stored here are Base64-decoded and decrypted later by a(int,
                        // long), on first use of each index.
                        encryptedStrings[0] = LabelCodec.reveal("\u056e\u0562\u0551\u054d\u0596\u0561\u0596\u059a\u0589\u056a\u0575\u0595\u059a\u057d\u0576\u056f\u0561\u0590\u0561\u05a1\u0582\u0596\u056d\u056e",
                                (byte) 119, 68);
                        encryptedStrings[1] = TextCipher.translate("\u05ad\u057e\u05a6\u0590\u05ae\u059c\u058c\u05a2\u0592\u058a\u0580\u05ad\u05a9\u0572\u0570\u05ac\u0597\u0598\u059c\u057d\u0598\u05b7\u05c3\u05c4\u058e\u059f\u0583\u0585\u05be\u0592\u05a2\u0583\u05c4\u05ba\u059e\u058a\u05bd\u05c7\u059a\u05c3\u05d0\u059f\u05c0\u059b",
                                (byte) 119, 70);
                        encryptedStrings[2] = MessageCatalogV.decode("\u01c1\u01b5\u01a4\u01a0\u01e9\u01b4\u01e9\u01ed\u01dc\u01bd\u01c8\u01e8\u01ed\u01d0\u01c9\u01c2\u01b4\u01e3\u01b4\u01f4\u01d5\u01e9\u01c0\u01c1",
                                (byte) 119, 65);
                        encryptedStrings[3] = TextCipher.reveal("\u058d\u0563\u058e\u0589\u058a\u054f\u0570\u0564\u0585\u0590\u056a\u058e\u0573\u0573\u0559\u0577\u0592\u0590\u05a3\u055f\u056f\u0596\u056d\u056e",
                                (byte) 119, 68);
                        encryptedStrings[4] = KeyTable.unmask("\u01d7\u01bd\u01d2\u019f\u01a2\u01be\u01e7\u01da\u01c1\u01b9\u01af\u01b5",
                                (byte) 119, 66);
                        encryptedStrings[5] = LabelCodec.reveal("\u0584\u056a\u057f\u054c\u054f\u056b\u0594\u0587\u056e\u0566\u055c\u0562",
                                (byte) 119, 68);
                        encryptedStrings[6] = MessageCodec.unmask("\u01e7\u01b8\u01e0\u01ca\u01e8\u01d6\u01c6\u01dc\u01cc\u01c4\u01b8\u01df\u01ee\u01f3\u01e9\u01d4\u01bf\u01e7\u01e1\u01e3\u01c7\u01ef\u01cb\u01fb\u01ce\u01e0\u01e1\u01bb\u01ea\u01f5\u01bc\u01b7\u0201\u01e0\u01d5\u01e4\u01dc\u01e6\u020a\u01dd\u0207\u01cf\u0202\u01d5",
                                (byte) 119, 66);
                        encryptedStrings[7] = TextTable.translate("\u05a8\u0589\u0584\u058e\u059f\u0584\u05b3\u0583\u0571\u05ad\u05b4\u0577\u0570\u05a5\u05a5\u058f\u0589\u059a\u0594\u05bd\u0592\u057c\u05a3\u0583\u0598\u05ad\u05b8\u05bd\u05c4\u05b1\u05c3\u0599\u059e\u05ad\u05b7\u05cb\u05c8\u05ba\u05b1\u05bb\u05cd\u05cf\u05c3\u05cc\u0593\u05d7\u05ce\u05dc\u0594\u05d4\u0598\u0591\u05b3\u0597\u05be\u05d4\u05b0\u05c2\u05d6\u05b3\u05b0\u05dd\u05e9\u05c9",
                                (byte) 119, 70);
                        encryptedStrings[8] = PhraseCodec.restore("\u05ad\u057e\u05a6\u0590\u05ae\u059c\u058c\u05a2\u0592\u058a\u0580\u05a6\u0581\u0599\u058c\u05b2\u0578\u057a\u05b1\u059a\u0593\u0592\u058c\u058e\u0580\u05c4\u05a6\u05a4\u0598\u05c5\u059b\u05ba\u059f\u05b8\u05a9\u05a3\u05a7\u059c\u059a\u05c4\u058f\u05a5\u059e\u059b",
                                (byte) 119, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = StringStore.reveal("\u056e\u0562\u0551\u054d\u0596\u0561\u0596\u059a\u0589\u056a\u0575\u0550\u0596\u055d\u059b\u0582\u0555\u05a0\u05a3\u05a0\u0565\u0570\u056d\u056e",
                                (byte) 119, 68);
                        encryptedStrings[1] = TextTable.decode("\u01e7\u01b8\u01e0\u01ca\u01e8\u01d6\u01c6\u01dc\u01cc\u01c4\u01ba\u01e7\u01e3\u01ac\u01aa\u01e6\u01d1\u01d2\u01d6\u01b7\u01d2\u01f1\u01fd\u01fe\u01c8\u01d9\u01bd\u01bf\u01f8\u01cc\u01dc\u01bd\u01bc\u01b9\u0205\u01f3\u01de\u01ff\u01fa\u020d\u01db\u020a\u01cf\u01d5",
                                (byte) 119, 65);
                        encryptedStrings[2] = LabelTable.translate("\u0587\u057b\u056a\u0566\u05af\u057a\u05af\u05b3\u05a2\u0583\u0591\u0575\u05b5\u05ae\u05b5\u0590\u0592\u056f\u059a\u05ba\u05ab\u0599\u0586\u0587",
                                (byte) 119, 70);
                        encryptedStrings[3] = TextMask.unscramble("\u058d\u0563\u058e\u0589\u058a\u054f\u0570\u0564\u0585\u0590\u056b\u058e\u057f\u0598\u055b\u058a\u0595\u0576\u0572\u0591\u0581\u0566\u0566\u05a2\u0598\u0577\u0567\u0589\u059e\u059b\u059c\u058a",
                                (byte) 119, 67);
                        encryptedStrings[4] = PhraseTable.unmask("\u01a6\u01a3\u01e6\u01b5\u01a0\u01d4\u01c3\u01ba\u01c5\u01b9\u01b8\u01b5",
                                (byte) 119, 66);
                        encryptedStrings[5] = PhraseTable.decode("\u01bc\u01b3\u01e5\u01a0\u01c6\u01a4\u01a9\u01e8\u01c2\u01f0\u01b8\u01b5",
                                (byte) 119, 65);
                        encryptedStrings[6] = MessageMask.restore("\u05ad\u057e\u05a6\u0590\u05ae\u059c\u058c\u05a2\u0592\u058a\u057e\u05a5\u05b4\u05b9\u05af\u059a\u0585\u05ad\u05a7\u05a9\u058d\u05b5\u0591\u05c1\u0594\u05a6\u05a7\u0581\u05b0\u05bb\u0582\u057d\u05a2\u05c8\u0596\u058a\u0590\u05a3\u05be\u05c8\u05a3\u05b3\u05a5\u0591\u05d1\u05b6\u05d9\u05cc\u05c4\u05cb\u05cf\u05d7\u05c8\u05b9\u05a6\u05a7",
                                (byte) 119, 69);
                        encryptedStrings[7] = StringCodec.reveal("\u058f\u0570\u056b\u0575\u0586\u056b\u059a\u056a\u0558\u0594\u059b\u055e\u0557\u058c\u058c\u0576\u0570\u0581\u057b\u05a4\u0579\u0563\u058a\u056a\u057f\u0594\u059f\u05a4\u05ab\u0598\u05aa\u0580\u0585\u0594\u059e\u05b2\u05af\u05a1\u0598\u05a2\u05b4\u05b6\u05aa\u05b3\u057a\u05be\u05b5\u05c3\u057b\u05bb\u057f\u0578\u059a\u05c6\u05a0\u0586\u059c\u0597\u05c1\u05a0\u05ab\u0599\u05c1\u05bc",
                                (byte) 119, 68);
                        encryptedStrings[8] = MessageCatalogV.unscramble("\u0594\u0565\u058d\u0577\u0595\u0583\u0573\u0589\u0579\u0571\u0567\u058d\u0568\u0580\u0573\u0599\u055f\u0561\u0598\u0581\u057a\u0579\u0573\u0575\u0567\u05ab\u058d\u058b\u057f\u05ac\u0582\u05a1\u05b3\u0580\u0596\u05a5\u05b8\u0582\u05a4\u0572\u0591\u05ab\u05a7\u0582",
                                (byte) 119, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = MessageCodec.unmask("\u01bc\u019e\u01e2\u01d4\u01e3\u01e0\u01e0\u01c3\u01e8\u01bf\u01ac\u01ba\u01bc\u01f4\u01b3\u01ec\u01c0\u01d2\u01ae\u01ec\u01b2\u01c3\u01c0\u01c1",
                                (byte) 119, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = PhraseStore.unscramble("\u056e\u0592\u0580\u058e\u058e\u0594\u059a\u0589\u0570\u0559\u0555\u058d\u0588\u055d\u057d\u058c\u055f\u05a1\u059c\u0583\u0565\u0570\u056d\u056e",
                                (byte) 119, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any throwable leaves unchanged through sneakyThrow, which makes class initialization
            // fail.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reaches PluginCommand's (String, Plugin) constructor through ReflectionHelper. The slot
     * layout (two slots, name at 0, plugin at 1) comes from the static initializer.
     */
    private PluginCommand createCommand() {
        try {
            Class commandClass = PluginCommand.class;
            Class[] parameterTypes = new Class[constructorParamCount];
            parameterTypes[nameParamIndex] = String.class;
            parameterTypes[pluginParamIndex] = Plugin.class;
            Constructor constructor = ReflectionHelper.getConstructorAccessible(commandClass, parameterTypes);
            Object[] arguments = new Object[constructorArgCount];
            arguments[nameArgIndex] = settings.getCommandName();
            arguments[pluginArgIndex] = settings.getOwner().getPlugin();
            PluginCommand command = (PluginCommand) constructor.newInstance(arguments);
            command.setAliases(settings.getAliases());
            String description = settings.getDescription();
            // A null description from settings falls back to entry 7.
            command.setDescription(description == null ? defaultDescription(descriptionIndex, descriptionKey ^ descriptionMask) : description);
            // Both handlers point at this object, so Bukkit routes execution and completion to
            // onCommand and onTabComplete.
            command.setExecutor(this);
            command.setTabCompleter(this);
            return command;
        } catch (Exception e) {
            // Failures are logged with entry 8. The null return makes registerCommand skip
            // registration.
            Logger2.error(createErrorMessage(createErrorIndex, createErrorKey ^ createErrorMask) + e.getLocalizedMessage(), e);
            return null;
        }
    }

    /**
     * Only stores the dependencies; nothing is created or registered until registerCommand runs.
     */
    public BotCommand(Server server, PluginSettings<?> settings) {
        this.server = server;
        this.settings = settings;
    }

    // Decrypts and caches the string at the given index; linked by name through the bootstrap c.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with 0x20 and the same constant used in loadStrings. Callers
        // pass either a plain key or key ^ mask, depending on the entry.
        long mixed = key ^ 0x20L ^ 0xd60fc89ebc70d659L;
        // Decryption happens only for a null slot; a filled slot is returned as is. Concurrent
        // first calls may both decrypt and both write the same result.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // A new Cipher and key factory are obtained on each cache miss; failure to get
                // either becomes a RuntimeException.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (51 + 17), (byte) (21 + 48),
                        (byte) (34 + 49), (byte) (42 + 5), (byte) (27 + 40), (byte) (16 + 50), (byte) (52 + 15),
                        (byte) (12 + 35), (byte) (79 + 1), (byte) (59 + 16), (byte) (54 + 13), 83, 53, (byte) (58 + 22),
                        (byte) (33 + 64), (byte) (74 + 26), (byte) (64 + 36), (byte) (25 + 80), (byte) (61 + 49),
                        (byte) (79 + 24)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (23 + 60)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageCatalogA.reveal("\u0457\u0464\u0463\u0426\u0466\u0462\u045d\u0466\u0471\u0460\u042d\u0460\u046e\u0475\u046b\u0465\u0473\u0479\u0435\u07c4\u07ae\u07bb\u07c4\u07c4\u07d4\u07d6\u07c4\u07d1\u07c5\u07d0\u07c7\u07cc",
                        (byte) 21, 68));
            }
            // Splits the long into big-endian bytes, the same way as in loadStrings.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (mixed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (mixed << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the entry, decrypts it and reads the bytes as UTF-8. A wrong key or
            // corrupt data throws BadPaddingException or IllegalBlockSizeException out to the call
            // site.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * T is erased, so the cast is unchecked and the throwable is rethrown as is, without wrapping
     * or a throws clause. The RuntimeException return type lets callers write throw
     * sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses cell 0. The first call links a call site through bootstrapHandle and c and caches
     * either the site or the LinkageError; later calls reuse the cell and invoke the site's
     * target, a(int, long).
     */
    private static String managerFieldName(int index, long key) {
        LinkageCache linked = LinkageCache.cells.get(0);
        if (linked == null) {
            try {
                // siteType must match the exact shape used by invokeExact below, because site()
                // rejects a target of any other type.
                linked = LinkageCache.keep(0, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs (int, long) returning String exactly, which the parameter types
            // and the String cast provide.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Failures from decryption or linking are rethrown unchecked without wrapping.
            throw LinkageCache.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the MethodHandle for c, shared by all nine accessors. A failed lookup is turned
     * into a LinkageError and cached, so every later call rethrows it.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCache linked = LinkageCache.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(1,
                        MethodHandles.lookup()
                        .findStatic(BotCommand.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCache.keep(1, null, LinkageCache.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches c's signature (Lookup, String, MethodType) returning Object; findStatic requires an
     * exact match.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long) to String type shared by a and every string accessor.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same scheme as managerFieldName, using cell 2.
     */
    private static String mapFieldName(int index, long key) {
        LinkageCache linked = LinkageCache.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(2, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    /**
     * Same scheme, using cell 3.
     */
    private static String separator(int index, long key) {
        LinkageCache linked = LinkageCache.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(3, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    /**
     * Same scheme, using cell 4.
     */
    private static String aliasSeparator(int index, long key) {
        LinkageCache linked = LinkageCache.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(4, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    /**
     * Same scheme, using cell 5.
     */
    private static String unregisterErrorMessage(int index, long key) {
        LinkageCache linked = LinkageCache.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(5, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    /**
     * Same scheme, using cell 6.
     */
    private static String registerFieldName(int index, long key) {
        LinkageCache linked = LinkageCache.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(6, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    /**
     * Same scheme, using cell 7.
     */
    private static String registerErrorMessage(int index, long key) {
        LinkageCache linked = LinkageCache.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(7, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    /**
     * Same scheme, using cell 8.
     */
    private static String defaultDescription(int index, long key) {
        LinkageCache linked = LinkageCache.cells.get(8);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(8, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    /**
     * Same scheme, using cell 9, the last of the ten cells.
     */
    private static String createErrorMessage(int index, long key) {
        LinkageCache linked = LinkageCache.cells.get(9);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(9, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCache.pass(thrown);
        }
    }

    /**
     * Stores per cell either a linked value or the LinkageError raised while linking, so each link
     * is attempted until one result is stored.
     */
    private static final class LinkageCache {
        /**
         * Ten cells: cell 1 holds the bootstrap handle, and cells 0 and 2 to 9 each hold one
         * accessor's call site.
         */
        static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        LinkageCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet writes only into an empty cell. When threads race, the first stored entry
         * wins, and every caller gets that entry back rather than necessarily its own.
         */
        static LinkageCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCache(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is rethrown on every access, so a failed link fails each later call in
         * the same way.
         */
        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * arguments are (lookup, name, type). The result must be a CallSite whose target type
         * equals the type at index 2. Errors pass through unchanged, and other throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2) throw new BootstrapMethodError();
                if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to the matching Error, and anything
         * else maps to IncompatibleClassChangeError, with the original cause attached.
         */
        static LinkageError failure(ReflectiveOperationException caught) {
            if (caught.getCause() instanceof LinkageError) return (LinkageError) caught.getCause();
            LinkageError error = new IncompatibleClassChangeError(caught.getMessage());
            if (caught instanceof IllegalAccessException) error = new IllegalAccessError(caught.getMessage());
            if (caught instanceof NoSuchMethodException) error = new NoSuchMethodError(caught.getMessage());
            if (caught instanceof NoSuchFieldException) error = new NoSuchFieldError(caught.getMessage());
            error.initCause(caught.getCause() == null ? caught : caught.getCause());
            return error;
        }

        /**
         * Uses the same erased-cast rethrow as sneakyThrow, so accessors can rethrow any throwable
         * unchecked.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
