/*
 * Registers a plugin command at runtime whose behaviour comes from an AbstractBotCheck, and later
 * removes it again. onSuccess builds a PluginCommand through its non-public constructor, takes its
 * name, aliases and description from the check, makes this object its executor and tab completer,
 * and registers it in the CommandMap read reflectively from the PluginManager. onFailure undoes
 * this by unregistering the command and deleting its name and alias keys, both bare and
 * label-prefixed, from the SimpleCommandMap's internal map. The command field links the two:
 * onFailure does nothing until onSuccess has stored a command. Field names, key separators and log
 * texts come from decryptString, which decrypts each slot of a static table once and caches it.
 */
package com.prisarel.antibot;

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
 * Lombok generates a constructor for the two final fields in declaration order, so callers pass
 * the server first and the bot check second.
 */
@RequiredArgsConstructor
public final class CommandRegistrar implements StatusListener, CommandExecutor, TabCompleter
{

    /**
     * Source of the PluginManager whose command map both registration paths modify.
     */
    private final Server server;

    /**
     * The registered plugin command.
     */
    private PluginCommand command;

    /**
     * Synchronized, so two failure notifications cannot interleave their removals from the shared
     * command map.
     */
    @Override
    public synchronized void onFailure()
    {
        // Null when onSuccess has not run yet or when createCommand failed, so there is nothing to
        // remove.
        if (command == null)
        {
            return;
        }
        try
        {
            PluginManager pluginManager = server.getPluginManager();
            // The field is looked up on the runtime class of the manager, not on the PluginManager
            // interface, so the name must exist on the server's implementation.
            Field commandMapField = ReflectionUtil2.findNamedField(pluginManager.getClass(),
                    decryptString(intKeyH, keyLongA ^ longKeyE));
            Object commandMapObject = commandMapField.get(pluginManager);
            // A null or foreign field value fails this check, and the method then leaves the map
            // untouched without logging.
            if (commandMapObject instanceof CommandMap)
            {
                CommandMap commandMap = (CommandMap) commandMapObject;
                // The aliases are captured first because the next line empties them on the
                // command, and the removal loop below still needs the old names.
                List<String> aliases = command.getAliases();
                command.setAliases(Collections.emptyList());
                // This only detaches the command object, so its entries in the map's key table are
                // deleted explicitly below.
                command.unregister(commandMap);
                if (commandMap instanceof SimpleCommandMap)
                {
                    SimpleCommandMap simpleCommandMap = (SimpleCommandMap) commandMap;
                    Field commandsField = ReflectionUtil2.findNamedField(SimpleCommandMap.class,
                            decryptString(intKeyE, longKeyQ ^ longKeyD));
                    //noinspection unchecked
                    Map<String, Command> commands = (Map<String, Command>) commandsField.get(simpleCommandMap);
                    // Lower-cased with Locale.ENGLISH exactly as in onSuccess, so the prefixed
                    // keys match those created at registration whatever the default locale is.
                    String platformLabel = commandLogic.getPlatform().getLabel().toLowerCase(Locale.ENGLISH);
                    String commandName = command.getName();
                    // Each name is removed twice, once in the form label, separator, name and once
                    // bare, because registration can leave both keys pointing at the command.
                    commands.remove(platformLabel + decryptString(keyIndexA & maskA, longKeyL) + commandName);
                    commands.remove(commandName);
                    for (String alias : aliases)
                    {
                        commands.remove(platformLabel + decryptString(intKeyG, longKeyH ^ longKeyN) + alias);
                        commands.remove(alias);
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any reflective or lookup error is logged and swallowed; the command field keeps its
            // value, so a later call can try again.
            Logger2.log(decryptString(intKeyF, longKeyF ^ longKeyP) + e.getLocalizedMessage(), e,
                    new Object[zeroLength]);
        }
    }

    @Override
    public void onSuccess()
    {
        // Replaces any earlier command on every call; a null result means construction failed and
        // was already logged.
        command = createCommand();
        if (command == null)
        {
            return;
        }

        try
        {
            PluginManager pluginManager = server.getPluginManager();
            Field commandMapField = ReflectionUtil2.findNamedField(pluginManager.getClass(),
                    decryptString(intKeyA, longKeyB ^ longKeyM));
            Object commandMapObject = commandMapField.get(pluginManager);
            if (commandMapObject instanceof CommandMap)
            {
                CommandMap commandMap = (CommandMap) commandMapObject;
                // The lower-cased platform label is the fallback prefix, which onFailure rebuilds
                // to find the prefixed keys.
                commandMap.register(commandLogic.getPlatform().getLabel().toLowerCase(Locale.ENGLISH), command);
            }
        }
        catch (Exception e)
        {
            // Registration errors are logged only; the command stays stored, so onFailure will
            // still try to remove it.
            Logger2.log(decryptString(intKeyC, longKeyJ ^ longKeyC) + e.getLocalizedMessage(), e,
                    new Object[intKeyD]);
        }
    }

    private PluginCommand createCommand()
    {
        try
        {
            // PluginCommand's constructor is not public, so it is looked up reflectively
            Class[] parameterTypes = new Class[arrayLengthA];
            parameterTypes[zeroIndex] = String.class;
            parameterTypes[indexC] = Plugin.class;
            // The parameter array must list String then Plugin so the lookup finds the (name,
            // plugin) constructor.
            Constructor constructor = ReflectionUtil2.getConstructor(PluginCommand.class, parameterTypes);
            // The index fields must place the name and the plugin context in the same order as the
            // parameter types above, or newInstance rejects the arguments.
            Object[] arguments = new Object[objectArrayLength];
            arguments[indexD] = commandLogic.getName();
            arguments[indexB] = commandLogic.getPlatform().getContext();
            PluginCommand obtainedCommand = (PluginCommand) constructor.newInstance(arguments);
            // The check's blacklist becomes the alias list, so every entry in it also triggers
            // this command.
            obtainedCommand.setAliases(commandLogic.getBlacklist());
            String kickMessage = commandLogic.getKickMessage();
            // A null kick message falls back to a decrypted default description.
            obtainedCommand.setDescription(kickMessage == null ? decryptString(maskB & maskC, longKeyG) : kickMessage);
            // Setting this object as executor and tab completer routes every invocation to
            // onCommand and onTabComplete below.
            obtainedCommand.setExecutor(this);
            obtainedCommand.setTabCompleter(this);
            return obtainedCommand;
        }
        catch (Exception e)
        {
            Logger2.log(decryptString(intKeyB, longKeyI ^ longKeyK) + e.getLocalizedMessage(), e,
                    new Object[errorArrayLength]);
        }
        // Reached only after a logged exception; onSuccess treats the null as a signal to skip
        // registration.
        return null;
    }

    /**
     * The command implementation.
     */
    private final AbstractBotCheck<?> commandLogic;

    /**
     * The general command success result.
     */
    private static int successResult = 0x10000 >>> 176 | 0x10000 << ~176 + 1;

    /**
     * The general command execution method.
     */
    public boolean onCommand(CommandSender sender, Command command, String commandLabel, String[] args)
    {
        // The sender's name and a Player flag are passed along, so the check does not need to
        // inspect the sender type itself.
        commandLogic.dispatchAs(sender, sender.getName(), sender instanceof Player,
                commandLabel, args);
        // Bukkit prints the command's usage text when the executor returns false, so this result
        // decides whether that happens.
        return successResult != 0;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String commandLabel, String[] args)
    {
        // The list from verify is returned as the completion suggestions without change.
        return commandLogic.verify(sender, sender.getName(),
                sender instanceof Player, commandLabel, args);
    }

    /**
     * Base64 ciphertexts, indexed in the same way as the cache below.
     */
    private static String[] encodedStrings;

    /**
     * Holds the plaintext of each slot after its first decryption; null means not yet decrypted.
     */
    private static String[] decodedStrings;

    private static long keySeed;

    /**
     * From here on the fields come in groups: an int slot index and a pair of longs whose XOR is
     * the seed passed to decryptString, one group for each call site above.
     */
    private static int intKeyA = Integer.reverse(0);

    private static long longKeyB = Long.reverse(7430429427158711784L);

    private static long longKeyM = Long.reverse(-5188146770730811392L);

    private static int intKeyC = Integer.reverse(-2147483648);

    private static long longKeyJ = Long.reverse(7430429427158711784L);

    private static long longKeyC = Long.reverse(-5188146770730811392L);

    private static int intKeyD = 0 >>> 230 | 0 << ~230 + 1;

    private static int intKeyH = (256 >>> 103 | 256 << -103) & ~0;

    private static long keyLongA = Long.reverse(7430429427158711784L);

    private static long longKeyE = Long.reverse(-5188146770730811392L);

    private static int intKeyE = Integer.reverse(-1073741824);

    private static long longKeyQ = Long.reverse(7430429427158711784L);

    private static long longKeyD = Long.reverse(-5188146770730811392L);

    private static int keyIndexA = 131072 >>> 207 | 131072 << ~207 + 1;

    private static int maskA = (-1 >>> 137 | -1 << -137) & ~0;

    private static long longKeyL = Long.reverse(-2369403361999487512L);

    private static int intKeyG = Integer.reverse(-1610612736);

    private static long longKeyH = Long.reverse(7430429427158711784L);

    private static long longKeyN = Long.reverse(-5188146770730811392L);

    private static int intKeyF = (25165824 >>> 182 | 25165824 << -182) & ~0;

    private static long longKeyF = Long.reverse(7430429427158711784L);

    private static long longKeyP = Long.reverse(-5188146770730811392L);

    private static int zeroLength = 0 >>> 67 | 0 << ~67 + 1;

    private static int arrayLengthA = 128 >>> 166 | 128 << ~166 + 1;

    private static int zeroIndex = Integer.reverse(0);

    private static int indexC = Integer.reverse(-2147483648);

    private static int objectArrayLength = Integer.reverse(1073741824);

    private static int indexD = 0 >>> 139 | 0 << -139;

    private static int indexB = Integer.reverse(-2147483648);

    private static int maskB = (1835008 >>> 114 | 1835008 << -114) & ~0;

    private static int maskC = Integer.reverse(-1);

    private static long longKeyG = Long.reverse(-2369403361999487512L);

    private static int intKeyB = Integer.reverse(268435456);

    private static long longKeyI = Long.reverse(7430429427158711784L);

    private static long longKeyK = Long.reverse(-5188146770730811392L);

    private static int errorArrayLength = 0 >>> 153 | 0 << -153;

    private static int cacheLength = Integer.reverse(-1879048192);

    private static int encodedLength = Integer.reverse(-1879048192);

    /**
     * Both arrays must be allocated before initEncodedStrings writes into them, hence this order.
     */
    static
    {
        decodedStrings = new String[cacheLength];
        encodedStrings = new String[encodedLength];
        initEncodedStrings();
    }

    @SneakyThrows
    private static void initEncodedStrings()
    {
        // The stored seed is XORed with a constant to form the 64-bit DES key value.
        keySeed = 1711058226894371046L;
        long decryptionKey = keySeed ^ 0x368AE9E63B57DBF2L;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                StandardCharsets.UTF_8));
        byte[] keyBytes = new byte[8];
        // The key value is split most significant byte first: for i = 1, shifting left by 8 and
        // then right by 56 leaves bits 55 to 48 as the second byte.
        keyBytes[0] = (byte) (decryptionKey >>> 56);
        for (int i = 1; i < 8; i++)
        {
            int shift = i * 8;
            keyBytes[i] = (byte) (decryptionKey << shift >>> 56);
        }
        // A fixed all-zero IV is used, so a given key and ciphertext always give the same
        // plaintext.
        cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        // With blockCount at 1 the loop runs only for block 0, so case 0 fills slots 0 to 8.
        int blockCount = 1;
        for (int block = 0; block < blockCount; block++)
        {
            switch (block)
            {
                case 0:
                    encodedStrings[0] = LiteralDecoder.expand("", (byte) 94, 70);
                    encodedStrings[1] = SymbolDecoder.unwrap("", (byte) 94, 66);
                    encodedStrings[2] = TokenDecoder.decode("", (byte) 94, 65);
                    encodedStrings[3] = PhraseDecoder.expand("", (byte) 94, 70);
                    encodedStrings[4] = WordDecoder.restore("", (byte) 94, 69);
                    encodedStrings[5] = LabelDecoder.unwrap("", (byte) 94, 66);
                    encodedStrings[6] = TextDecoder.unwrap("", (byte) 94, 66);
                    encodedStrings[7] = WordDecoder.unmask("", (byte) 94, 67);
                    encodedStrings[8] = TokenDecoder.unwrap("", (byte) 94, 66);
                    break;
                case 1:
                    encodedStrings[0] = LabelDecoder.unwrap("", (byte) 94, 66);
                    encodedStrings[1] = LabelDecoder.unwrap("", (byte) 94, 66);
                    encodedStrings[2] = MessageDecoder.reveal("", (byte) 94, 68);
                    encodedStrings[3] = NameDecoder.reveal("", (byte) 94, 68);
                    encodedStrings[4] = KeyDecoder.decode("", (byte) 94, 65);
                    encodedStrings[5] = SymbolDecoder.reveal("", (byte) 94, 68);
                    encodedStrings[6] = ValueDecoder.decode("", (byte) 94, 65);
                    encodedStrings[7] = EntryDecoder.decode("", (byte) 94, 65);
                    encodedStrings[8] = SignDecoder.unmask("", (byte) 94, 67);
                    break;
                case 2:
                    encodedStrings[0] = CharDecoder.unmask("", (byte) 94, 67);
                    break;
                case 4:
                    encodedStrings[0] = LiteralDecoder.expand("", (byte) 94, 70);
                    break;
                default:
                    break;
            }
        }
    }

    // Decrypts the string at the given index once and caches the result
    private static String decryptString(final int index, final long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Each call site derives its key from its own seed combined with two fixed constants, so a
        // wrong seed pair produces the wrong key for that slot.
        final long key = seed ^ 0x1DL ^ 0x368AE9E63B57DBF2L;
        // Decryption happens only on a cache miss; later calls for the same index return the
        // stored string.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception ex) {
                // Any failure to obtain the cipher or key factory becomes an unchecked exception,
                // which the callers' catch blocks log.
                throw new RuntimeException(NoticeDecoder.unwrap("", (byte) 31, 66));
            }
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                final int shift = i * 8;
                keyBytes[i] = (byte)(key << shift >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the key bytes are built the same way as in
            // initEncodedStrings.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The slot is Base64-decoded, decrypted and read as UTF-8 before being cached.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(CommandRegistrar.encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return CommandRegistrar.decodedStrings[index];
    }
}
