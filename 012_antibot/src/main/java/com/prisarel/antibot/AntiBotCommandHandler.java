/*
 * Wraps a command provider as a Bukkit command. start builds a PluginCommand through its protected
 * constructor, points its executor and tab completer back at this handler, and registers it in the
 * server's command map, which it reaches by reflection. stop removes it again, including its name
 * and alias keys. Field names, separators, the default description and log prefixes come from nine
 * small helpers; each links a call site once through c, keeps it in a shared cell array and
 * invokes it with an int index and a long key. The static initializer must size both string arrays
 * and fill the encoded table before any helper runs.
 */
package com.prisarel.antibot;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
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

@RequiredArgsConstructor
public final class AntiBotCommandHandler
        implements Lifecycle, CommandExecutor, TabCompleter {
    /**
     * None of the static fields has an initializer; the static block assigns each one, directly or
     * through initEncodedStrings, from bit-reversal or rotation expressions, and most serve only
     * as array sizes, indices or helper arguments.
     */
    private static int codeX;
    private static int resultStartIndex;
    private static int keyBaseC;
    private static int seedAc;
    private static int encryptedStrings;
    private static int errorMaskA;
    private static int seedZ;
    private static int seedAh;
    private static long limitL;
    private static long bootstrap;
    private static long decryptedCount;
    private static int errorCodeB;
    private static int maskB;
    private static int maxStringLength;
    private static long mapKeyB;
    private static long aliasKeyA;
    /**
     * start and stop fetch the plugin manager from this server on every call rather than keeping
     * the command map.
     */
    private final Server context;
    private static int limitF;
    private static int keyBaseD;
    private static long keyBaseA;
    private static long seedAg;
    /**
     * start sets this from createCommand and stop reads it; it stays null when creation failed,
     * and both methods then return early.
     */
    private PluginCommand command;
    /**
     * Integer.reverse moves the sign bit of MIN_VALUE to bit 0, so the static block sets this to 1
     * and onCommand always returns true.
     */
    private static int handled;
    private static long errorMaskB;
    private static long sizeH;
    private static int colorCodeCapacity;
    private static int decodedCacheSize;
    /**
     * Holds one decrypted string per index, filled lazily by a; a null slot means that index has
     * not been decrypted yet.
     */
    private static String[] decodedCache;
    private static long codeV;
    private static int indexI;
    private static int decodedCacheCapacity;
    private static long errorSaltC;
    private static int encryptedCount;
    private static long errorCodeA;
    private static int markerB;
    private static int tableD;
    private static int markerSeedA;
    private static int flagMaskA;
    /**
     * Holds the Base64 text that a decrypts for each index; initEncodedStrings writes it and a
     * reads it, so both arrays share one length and index range.
     */
    private static String[] colorCodeB;
    private static int aliasSeparatorMask;
    private static long markerSeedC;
    private static int seedE;
    /**
     * Receives every dispatched command and tab completion, and supplies the command's name,
     * aliases, permission and owning plugin.
     */
    private final CommandProvider<?> provider;
    private static int maskAb;

    // build the encoded string table when the class loads
    static {
        // Integer.reverse mirrors the bit order, so reverse(MIN_VALUE) is 1 and reverse(0) is 0;
        // many index fields below are built this way.
        handled = Integer.reverse(Integer.MIN_VALUE);
        encryptedStrings = Integer.reverse(0);
        keyBaseA = Long.reverse(1817563803576945053L);
        mapKeyB = Long.reverse(-3602879701896396800L);
        flagMaskA = Integer.reverse(Integer.MIN_VALUE);
        // The form (x >>> n | x << 32 - n) rotates right by n; an all-ones value stays -1 under
        // any rotation, so markerSeedA is -1 and masks nothing when ANDed.
        markerSeedA = (-1 >>> 30 | -1 << -30) & ~0;
        sizeH = Long.reverse(-2938237402926298723L);
        indexI = (0 >>> 24 | 0 << 32 - 24) & ~0;
        // Java uses only the low five bits of an int shift, so 169 acts as 9: 1024 >>> 9 is 2 and
        // the left part overflows to 0; with keyBaseD at -1, keyBaseC & keyBaseD passes 2 to
        // commandMapFieldB.
        keyBaseC = (1024 >>> 169 | 1024 << 32 - 169) & ~0;
        keyBaseD = (-1 >>> 61) | (-1 << 32 - 61);
        limitL = Long.reverse(-2938237402926298723L);
        markerB = (98304 >>> 111) | (98304 << (32 - 111));
        errorCodeA = Long.reverse(-2938237402926298723L);
        aliasSeparatorMask = Integer.reverse(536870912);
        errorMaskA = Integer.reverse(-1);
        markerSeedC = Long.reverse(-2938237402926298723L);
        errorCodeB = Integer.reverse(-1610612736);
        aliasKeyA = Long.reverse(1817563803576945053L);
        errorMaskB = Long.reverse(-3602879701896396800L);
        maxStringLength = Integer.reverse(1610612736);
        codeV = Long.reverse(1817563803576945053L);
        errorSaltC = Long.reverse(-3602879701896396800L);
        codeX = (0 >>> 197) | (0 << 32 - 197);
        // Reversing 1 << 30 gives 2, the parameter count of the PluginCommand constructor; seedZ
        // and maskB below become 0 and 1, its two slots.
        resultStartIndex = Integer.reverse(1073741824);
        seedZ = (0 >>> 225 | 0 << 32 - 225) & ~0;
        maskB = Integer.reverse(Integer.MIN_VALUE);
        // Both shift distances reduce to 29 (125 and 157 mod 32); 1 << 30 >>> 29 is 2 and the left
        // shift overflows to 0, so the argument array also has length 2.
        maskAb = (1073741824 >>> 125) | (1073741824 << (32 + 125));
        seedAc = (0 >>> 23 | 0 << 32 - 23) & ~0;
        // 172 mod 32 is 12, so 4096 >>> 12 gives 1 while 4096 << 20 overflows to 0; arguments[1]
        // holds the plugin and seedAc, 0, indexes the name.
        tableD = (4096 >>> 172 | 4096 << 32 - 172) & ~0;
        seedE = Integer.reverse(-536870912);
        limitF = (-1 >>> 136 | -1 << 32 - 136) & ~0;
        seedAg = Long.reverse(-2938237402926298723L);
        seedAh = Integer.reverse(268435456);
        decodedCacheSize = (-1 >>> 108) | (-1 << (32 + 108));
        decryptedCount = Long.reverse(-2938237402926298723L);
        encryptedCount = (0 >>> 161) | (0 << (32 + 161));
        // -1879048192 has bits 31 and 28 set; reversed they become bits 0 and 3, giving 9.
        decodedCacheCapacity = Integer.reverse(-1879048192);
        // 18432 is 0x4800, so >>> 11 gives 9 and << 21 loses every bit, matching the nine slots 0
        // to 8 that initEncodedStrings fills.
        colorCodeCapacity = (18432 >>> 11) | (18432 << (32 - 11));
        // Both arrays must exist before initEncodedStrings writes colorCodeB and before any helper
        // reaches a; calling it earlier would throw a NullPointerException inside the static
        // initializer.
        decodedCache = new String[decodedCacheCapacity];
        colorCodeB = new String[colorCodeCapacity];
        // A failure here is rethrown unchecked; raised during static initialization it surfaces as
        // ExceptionInInitializerError, and the class cannot be used afterwards.
        initEncodedStrings();
    }

    @Override
    public void start() {
        // createCommand has already logged any failure, so a null result leaves nothing to
        // register.
        command = createCommand();
        if (command == null) {
            return;
        }

        try {
            PluginManager pluginManager = context.getPluginManager();
            // The map comes from a field on the plugin manager's runtime class, named by the
            // helper with index 0 (encryptedStrings is reverse(0)); any exception from the lookup
            // or the read lands in the catch below.
            Field commandMapField = ReflectionHelper.getFieldNamed(pluginManager.getClass(), commandMapFieldA(encryptedStrings, keyBaseA ^ mapKeyB));
            Object commandMapObject = commandMapField.get(pluginManager);
            // A value that is not a CommandMap is skipped without a log entry; otherwise the owner
            // plugin's name, lowercased with Locale.ENGLISH so it does not vary with the default
            // locale, is the fallback prefix passed to register.
            if (commandMapObject instanceof CommandMap) {
                ((CommandMap) commandMapObject).register(provider.getOwner().getName().toLowerCase(Locale.ENGLISH), command);
            }
        } catch (Exception e) {
            // Failures are logged and swallowed, so start returns normally; the prefix uses index
            // 1 (flagMaskA 1 & markerSeedA -1) and indexI, 0, makes the argument array empty.
            ErrorLogger.error(startErrorPrefix(flagMaskA & markerSeedA, sizeH) + e.getLocalizedMessage(), e, new Object[indexI]);
        }
    }

    @Override
    public synchronized void stop() {
        if (command == null) {
            return;
        }

        try {
            PluginManager pluginManager = context.getPluginManager();
            // Same field lookup as in start, through cell 3 with index 2.
            Field commandMapField = ReflectionHelper.getFieldNamed(pluginManager.getClass(), commandMapFieldB(keyBaseC & keyBaseD, limitL));
            Object commandMapObject = commandMapField.get(pluginManager);

            if (commandMapObject instanceof CommandMap) {
                CommandMap commandMap = (CommandMap) commandMapObject;
                // The alias list is taken before setAliases replaces it, because the loop below
                // needs the old aliases to clear their map keys.
                List<String> aliases = command.getAliases();
                command.setAliases(Collections.emptyList());
                command.unregister(commandMap);
                if (commandMap instanceof SimpleCommandMap) {
                    // Only for a SimpleCommandMap are the registered keys removed directly from
                    // its known-commands map, read by reflection with the field name from index 3.
                    Field knownCommandsField = ReflectionHelper.getFieldNamed(SimpleCommandMap.class, knownCommandsField(markerB, errorCodeA));
                    Map<String, Command> knownCommands = (Map<String, Command>) knownCommandsField.get(commandMap);

                    String prefix = provider.getOwner().getName().toLowerCase(Locale.ENGLISH);
                    String name = command.getName();
                    // Each name is removed both in prefixed form, prefix + separator + name, and
                    // bare; Map.remove of an absent key does nothing, so missing entries cause no
                    // error.
                    knownCommands.remove(prefix + namespaceSeparatorA(aliasSeparatorMask & errorMaskA, markerSeedC) + name);
                    knownCommands.remove(name);

                    for (String alias : aliases) {
                        knownCommands.remove(prefix + namespaceSeparatorB(errorCodeB, aliasKeyA ^ errorMaskB) + alias);
                        knownCommands.remove(alias);
                    }
                }
            }
        } catch (Exception e) {
            // As in start, failures are logged and swallowed; codeX is 0, so the argument array is
            // empty.
            ErrorLogger.error(stopErrorPrefix(maxStringLength, codeV ^ errorSaltC) + e.getLocalizedMessage(), e, new Object[codeX]);
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender cs, Command c, String alias, String[] args) {
        // The provider's list goes straight back to Bukkit; the sender's name and whether it is a
        // Player travel with the alias and arguments.
        return provider.tryDispatch(cs, cs.getName(), cs instanceof Player, alias, args);
    }

    private PluginCommand createCommand() {
        try {
            Class<PluginCommand> pluginCommandClass = PluginCommand.class;
            // The (String, Plugin) constructor of PluginCommand is protected, hence the lookup
            // through ReflectionHelper rather than new.
            Class[] parameterTypes = new Class[resultStartIndex];
            parameterTypes[seedZ] = String.class;
            parameterTypes[maskB] = Plugin.class;
            Constructor<?> constructor = ReflectionHelper.getConstructorAccessible(pluginCommandClass, parameterTypes);

            Object[] arguments = new Object[maskAb];
            arguments[seedAc] = provider.getName();
            arguments[tableD] = provider.getOwner().getPlugin();
            // newInstance wraps constructor failures in InvocationTargetException, which the catch
            // below handles with every other Exception.
            PluginCommand command = (PluginCommand) constructor.newInstance(arguments);
            // Every name from the provider becomes an alias of the command.
            command.setAliases(provider.getNames());

            String permission = provider.getPermission();
            // A null permission falls back to the text at index 7 (reverse of 0xE0000000 is 7,
            // ANDed with limitF, -1); otherwise the permission string itself becomes the
            // description.
            command.setDescription(permission == null ? defaultDescription(seedE & limitF, seedAg) : permission);
            // With this handler as executor and tab completer, Bukkit routes both events to
            // onCommand and onTabComplete.
            command.setExecutor(this);
            command.setTabCompleter(this);

            return command;
        } catch (Exception e) {
            // Logs with the prefix at index 8 (seedAh, reverse of 1 << 28, is 8) and returns null,
            // which start treats as nothing to register.
            ErrorLogger.error(createErrorPrefix(seedAh & decodedCacheSize, decryptedCount) + e.getLocalizedMessage(), e, new Object[encryptedCount]);
            return null;
        }
    }

    // looked up by name from the call site bootstrap
    private static String a(int n, long codeX) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The parameter codeX shadows the static field of that name; this XOR changes only the
        // local long, which then supplies the eight key bytes.
        codeX ^= 0x73L ^ 0x406a1264d75337a0L;

        // Each index is decrypted once and cached; n must lie in 0 to 8, the arrays having length
        // 9, or an ArrayIndexOutOfBoundsException follows.
        if (decodedCache[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{57 + 11, 47 + 22, 41 + 42, 26 + 21, 32 + 35, 26 + 40, 18 + 49, 30 + 17, 63 + 17, 51 + 24, 51 + 16, 61 + 22, 20 + 33, 80, 30 + 67, 63 + 37, 3 + 97, 101 + 4, 7 + 103, 91 + 12}, UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{45 + 23, 69, 7 + 76}, UTF_8));
            } catch (Exception e) {
                // A missing cipher or key factory is reported as a RuntimeException instead of a
                // checked exception.
                throw new RuntimeException(DescriptorDecryptor.decode("\u0190\u019d\u019c\u015f\u019f\u019b\u0196\u019f\u01aa\u0199\u0166\u0199\u01a7\u01ae\u01a4\u019e\u01ac\u01b2\u016e\u04d3\u0500\u04fb\u0505\u04ed\u04fe\u04ee\u0508\u04fd", (byte) (30 + 57), 54 + 11));
            }

            byte[] keyData = new byte[8]; // DES 64 bit size
            // The key bytes are the long in big-endian order: byte 0 is the top eight bits, and
            // shifting left by 8*i then right by 56 isolates byte i, so 0x0102030405060708 gives
            // 1, 2, ..., 8.
            keyData[0] = (byte) (codeX >>> (8 * 7));
            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte) (codeX << (8 * i) >>> (8 * 7));
            }

            // A new Cipher is built on each cache miss, so no cipher state is shared between calls
            // or threads.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8])); // all-zero IV

            // The slot is Base64-decoded, decrypted and read as UTF-8; bad padding or block size
            // escapes as the declared checked exceptions.
            decodedCache[n] = new String(cipher.doFinal(Base64.getDecoder().decode(colorCodeB[n])), UTF_8);
        }

        return decodedCache[n];
    }

    @Override
    public boolean onCommand(CommandSender cs, Command c, String alias, String[] args) {
        // The dispatch outcome is ignored; returning true, because handled is 1, stops Bukkit from
        // printing the command's usage text.
        provider.dispatch(cs, cs.getName(), cs instanceof Player, alias, args);
        return handled != 0;
    }

    /**
     * Bootstrap for the string helpers: it finds a static method of this class by a name and
     * descriptor built at run time, resolves the descriptor with this class's loader, adapts it to
     * the requested type with asType and wraps it in a MutableCallSite; sharedKey appears only in
     * the error message, so the helpers' differing names do not change what is linked.
     */
    private static Object c(MethodHandles.Lookup caller, String sharedKey, MethodType masterKey) {
        try {
            return new MutableCallSite(caller.findStatic(AntiBotCommandHandler.class, new String(new byte[]{97}, UTF_8), MethodType.fromMethodDescriptorString(ErrorMessageDecoder.unmask("\u0523\u0545\u0547\u0527\u054b\u056a\u0562\u0578\u0564\u0533\u0571\u0567\u0575\u056f\u0538\u055d\u057f\u057e\u0576\u057c\u0576\u054b", (byte) 63, 69), AntiBotCommandHandler.class.getClassLoader())).asType(masterKey));
        } catch (Exception exception) {
            // This RuntimeException is not an Error, so CallSiteLinkage.site wraps it in a
            // BootstrapMethodError, which the calling helper stores as its cell's LinkageError.
            throw new RuntimeException(StringDecoderA4.unscramble("\u04d5\u04e2\u04e1\u04a4\u04e4\u04e0\u04db\u04e4\u04ef\u04de\u04ab\u04de\u04ec\u04f3\u04e9\u04e3\u04f1\u04f7\u04b3\u0818\u0845\u0840\u084a\u0832\u0843\u0833\u084d\u0842\u04c8", (byte) 63, 68) + sharedKey + StringDecoderA4.unmask("\u0535", (byte) 63, 69) + masterKey.toString(), exception);
        }
    }

    private static void initEncodedStrings() {
        try {
            // The starting long is kept in the static bootstrap field, and the key bytes are
            // derived from a local copy of it.
            bootstrap = -5074445026066260840L;
            long codeX = bootstrap;
            codeX ^= 0x406a1264d75337a0L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{51 + 17, 12 + 57, 41 + 42, 10 + 37, 34 + 33, 28 + 38, 13 + 54, 18 + 29, 79 + 1, 53 + 22, 27 + 40, 8 + 75, 17 + 36, 22 + 58, 85 + 12, 80 + 20, 48 + 52, 26 + 79, 85 + 25, 53 + 50}, UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 7 + 62, 25 + 58}, UTF_8));

            byte[] keyData = new byte[8]; // DES 64 bit size
            keyData[0] = (byte) (codeX >>> (8 * 7));
            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte) (codeX << (8 * i) >>> (8 * 7));
            }

            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8])); // all-zero IV

            int count = 1;
            int i = 0;
            while (i < count) {
                switch (i) {

                    case 0: {
                        // Case 0 fills all nine slots, 0 to 8, with strings returned by helper
                        // decoders, each called with the byte 115 and a small int; a later reads
                        // these slots as Base64.
                        colorCodeB[0] = StringDecoderC.decipher("\u0555\u0576\u0574\u0563\u0588\u0587\u0555\u056e\u0579\u055d\u0572\u0563\u058a\u0565\u0562\u058e\u0554\u0588\u058b\u0584\u0583\u0564\u0561\u0562", (byte) 115, 67);
                        colorCodeB[1] = ByteStringDecoder.unmask("\u057a\u0596\u059e\u0583\u0599\u059c\u05a3\u056c\u0599\u0567\u05aa\u056e\u05b2\u05a8\u05a5\u0598\u0594\u0574\u0577\u05ae\u05b6\u05be\u058d\u05aa\u05ae\u0598\u05ab\u05ab\u057f\u05a3\u05c1\u057d\u05c3\u05c7\u0581\u0594\u0588\u05b7\u05a1\u05a6\u059c\u0587\u059e\u0597", (byte) 115, 69);
                        colorCodeB[2] = StringDecoderE.decryptStringA("\u0576\u0597\u0595\u0584\u05a9\u05a8\u0576\u058f\u059a\u057e\u0593\u0584\u05ab\u0586\u0583\u05af\u0575\u05a9\u05ac\u05a5\u05a4\u0585\u0582\u0583", (byte) 115, 69);
                        colorCodeB[3] = StringDecryptorL.decode("\u0194\u01d5\u01ce\u01e1\u01d7\u01a1\u01b1\u0197\u01bb\u01ba\u01e7\u01d4\u01c0\u01dc\u01c7\u01c7\u01c2\u01e9\u01e9\u01c0\u01ca\u01e1\u01b8\u01b9", (byte) 115, 65);
                        colorCodeB[4] = StringDecoder.unscramble("\u0554\u057c\u0543\u0579\u056c\u0583\u057a\u0559\u0541\u0562\u056d\u0556", (byte) 115, 68);
                        colorCodeB[5] = StringDecoderC.unmask("\u0575\u059d\u0564\u059a\u058d\u05a4\u059b\u057a\u0562\u0583\u058e\u0577", (byte) 115, 69);
                        colorCodeB[6] = StringDecoder2.reveal("\u057a\u0596\u059e\u0583\u0599\u059c\u05a3\u056c\u0599\u0567\u05a8\u059d\u0582\u05af\u058d\u05a3\u0598\u0574\u0572\u0596\u05bd\u05ad\u058c\u058e\u05b9\u059e\u05ab\u0595\u05a5\u05c4\u05c4\u05c6\u0581\u05c2\u05a1\u05a4\u0582\u05bb\u0588\u0587\u05d0\u059f\u05b2\u0597", (byte) 115, 70);
                        colorCodeB[7] = ErrorMessageDecoder.unmask("\u0594\u059c\u0576\u0589\u0574\u05a3\u0565\u05b0\u059f\u0590\u05ad\u059f\u0580\u05ab\u059f\u05b6\u058f\u0587\u0594\u05ad\u05b2\u0592\u05a6\u0577\u059e\u059f\u05bf\u05ac\u057d\u0593\u057f\u0592\u0588\u0589\u058a\u0585\u05a6\u059c\u058b\u05a7\u058a\u059e\u05c6\u05cb\u05c6\u05b4\u05bf\u05a8\u05b7\u05ca\u0594\u05cc\u05b8\u05c7\u05d7\u05b5\u05bf\u05a1\u05d1\u05bf\u05bb\u05cd\u05d2\u05bb", (byte) 115, 69);
                        colorCodeB[8] = StringDecoderD.unmask("\u057a\u0596\u059e\u0583\u0599\u059c\u05a3\u056c\u0599\u0567\u05a9\u05ae\u0586\u05b5\u0582\u059f\u0577\u058d\u05b1\u058b\u05ab\u05b9\u05b3\u05bc\u05bb\u058c\u0598\u057b\u0595\u05ae\u05a2\u0587\u05a6\u05a2\u05bf\u059a\u05b4\u05c9\u05a7\u05c1\u05cb\u05bc\u05c0\u0597", (byte) 115, 69);
                        break;

                    }

                    case 1: {
                        colorCodeB[0] = ByteStringDecoder.unscramble("\u0555\u0576\u0574\u0563\u0588\u0587\u0555\u056e\u0579\u055d\u057a\u0566\u0592\u058d\u0592\u0589\u0598\u0591\u0559\u0598\u057a\u0574\u0561\u0562", (byte) 115, 68);
                        colorCodeB[1] = StringDecoderB.decode("\u01b0\u01cc\u01d4\u01b9\u01cf\u01d2\u01d9\u01a2\u01cf\u019d\u01e0\u01a4\u01e8\u01de\u01db\u01ce\u01ca\u01aa\u01ad\u01e4\u01ec\u01f4\u01c3\u01e0\u01e4\u01ce\u01e1\u01e1\u01b5\u01d9\u01f7\u01b3\u01f2\u01ef\u01eb\u01d7\u01d9\u01be\u01df\u0206\u01c5\u01d9\u01fe\u01cd", (byte) 115, 65);
                        colorCodeB[2] = StringDecoderF.decrypt("\u01ac\u01cd\u01cb\u01ba\u01df\u01de\u01ac\u01c5\u01d0\u01b4\u01c8\u01c8\u01a8\u01c7\u01dd\u01c6\u01e3\u01b7\u01d0\u01ba\u01d3\u01cb\u01b8\u01b9", (byte) 115, 66);
                        colorCodeB[3] = ByteStringDecoder2.unmask("\u055e\u059f\u0598\u05ab\u05a1\u056b\u057b\u0561\u0585\u0584\u05b1\u058a\u05a5\u05a6\u056c\u0597\u05a2\u0596\u0570\u05bc\u057b\u05bb\u0582\u0583", (byte) 115, 69);
                        colorCodeB[4] = StringDecoderF.decode("\u01b7\u01de\u01d6\u01e2\u01b4\u01df\u0196\u01b4\u01a5\u01cf\u01bc\u01ad", (byte) 115, 65);
                        colorCodeB[5] = StringDecoderF.decipher("\u0579\u0555\u057f\u0542\u0568\u0587\u055a\u0556\u0586\u055a\u0569\u0556", (byte) 115, 67);
                        colorCodeB[6] = StringDecoderB.unscramble("\u0559\u0575\u057d\u0562\u0578\u057b\u0582\u054b\u0578\u0546\u0587\u057c\u0561\u058e\u056c\u0582\u0577\u0553\u0551\u0575\u059c\u058c\u056b\u056d\u0598\u057d\u058a\u0574\u0584\u05a3\u05a3\u05a5\u0594\u055f\u057f\u0563\u05a9\u0582\u0579\u057b\u058b\u0591\u058a\u05ad\u0570\u0587\u0592\u0597\u05ab\u05b1\u05b9\u056c\u0588\u0584\u0581\u0582", (byte) 115, 68);
                        colorCodeB[7] = DescriptorDecoder.decrypt("\u01ca\u01d2\u01ac\u01bf\u01aa\u01d9\u019b\u01e6\u01d5\u01c6\u01e3\u01d5\u01b6\u01e1\u01d5\u01ec\u01c5\u01bd\u01ca\u01e3\u01e8\u01c8\u01dc\u01ad\u01d4\u01d5\u01f5\u01e2\u01b3\u01c9\u01b5\u01c8\u01be\u01bf\u01c0\u01bb\u01dc\u01d2\u01c1\u01dd\u01c0\u01d4\u01fc\u0201\u01fc\u01ea\u01f5\u01de\u01ed\u0200\u01ca\u0202\u01ee\u01eb\u01d2\u0206\u01ef\u01ef\u0202\u01d8\u0205\u01e9\u01e4\u0217", (byte) 115, 66);
                        colorCodeB[8] = StringDecoderB.reveal("\u057a\u0596\u059e\u0583\u0599\u059c\u05a3\u056c\u0599\u0567\u05a9\u05ae\u0586\u05b5\u0582\u059f\u0577\u058d\u05b1\u058b\u05ab\u05b9\u05b3\u05bc\u05bb\u058c\u0598\u057b\u0595\u05ae\u05a2\u0587\u0593\u05c2\u059d\u05a8\u0582\u05c1\u05ba\u058c\u058e\u059a\u05cc\u0597", (byte) 115, 70);
                        break;

                    }

                    case 2: {
                        colorCodeB[0] = StringDecoderG.reveal("\u0596\u058a\u0574\u0568\u05aa\u056a\u05a6\u0565\u058b\u0589\u0591\u0581\u0574\u05b1\u059f\u05b6\u05a3\u05af\u05a2\u0587\u05bc\u0585\u0582\u0583", (byte) 115, 70);
                        break;

                    }

                    case 4: {
                        colorCodeB[0] = ChatStringsB.decrypt("\u01b1\u0199\u01bd\u01d7\u01ca\u01da\u01c4\u01de\u01da\u01c5\u01a6\u01a1\u01d9\u01aa\u01e8\u019f\u01b8\u01eb\u01c3\u01ab\u01d0\u01e1\u01b8\u01b9", (byte) 115, 66);
                        break;

                    }

                }
                i++;

            }
        } catch (Throwable throwable) {
            // Any throwable, checked or not, leaves unchanged through rethrowUnchecked, so the
            // method needs no throws clause.
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * Generic erasure makes the cast to T unchecked, so the original throwable is thrown as it is,
     * checked exceptions included; the RuntimeException return type only lets callers write throw,
     * and nothing is ever returned.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Uses cell 0. Every string helper links its call site on first use through bootstrapHandle
     * and site, stores either the site or the LinkageError, then calls the target; a stored error
     * is rethrown on later calls instead of retrying the link.
     */
    private static String commandMapFieldA(int markerC, long key) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(0, null, linkageError);
            }
        }

        try {
            // invokeExact needs the call expression's static type to be exactly (int, long)
            // returning String; the String cast and the primitive arguments match callSiteType,
            // and any other shape throws WrongMethodTypeException.
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(markerC, key);
        } catch (Throwable throwable) {
            // The target's exception is rethrown unchanged through pass.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 1 caches the handle for c; a reflective failure becomes the matching LinkageError via
     * failure, which get rethrows and the helpers' LinkageError catch then stores in their own
     * cells.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AntiBotCommandHandler.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) callSiteLinkage.get();
    }

    /**
     * Must match c's declaration exactly for findStatic to succeed: Lookup, String and MethodType
     * in, Object out.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Every string helper links and invokes with this type, and site checks the linked target
     * against it.
     */
    private static MethodType callSiteType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * Uses cell 3; stop passes index 2.
     */
    private static String commandMapFieldB(int resultLength, long key) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(3);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", callSiteType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(3, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(resultLength, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 4; markerB is 98304 (bits 16 and 15) rotated right by 15, giving 3.
     */
    private static String knownCommandsField(int codeKey, long masterKey) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(4);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", callSiteType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(4, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(codeKey, masterKey);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 5; aliasSeparatorMask is the reverse of 1 << 29, 4, and ANDing with errorMaskA,
     * -1, keeps it.
     */
    private static String namespaceSeparatorA(int codeKey, long masterKey) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(5);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", callSiteType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(5, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(codeKey, masterKey);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 6; errorCodeB reverses bits 31 and 29 of its constant into bits 0 and 2, giving 5.
     */
    private static String namespaceSeparatorB(int resultLength, long key) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(6);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", callSiteType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(6, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(resultLength, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 7; maxStringLength reverses bits 30 and 29 into bits 1 and 2, giving 6.
     */
    private static String stopErrorPrefix(int resultLength, long key) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(7);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", callSiteType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(7, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(resultLength, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 2; start passes index 1.
     */
    private static String startErrorPrefix(int resultLength, long key) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", callSiteType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(2, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(resultLength, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 8; createCommand passes index 7.
     */
    private static String defaultDescription(int resultLength, long key) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(8);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "㺀", callSiteType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(8, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(resultLength, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Uses cell 9; createCommand's error path passes index 8.
     */
    private static String createErrorPrefix(int resultLength, long key) {
        CallSiteLinkage callSiteLinkage = CallSiteLinkage.cells.get(9);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "㺃", callSiteType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinkage = CallSiteLinkage.keep(9, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(resultLength, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * One immutable holder per cell, carrying either the linked value or the LinkageError from
     * linking it.
     */
    private static final class CallSiteLinkage {
        /**
         * Ten cells: 0 and 2 to 9 for the nine string helpers, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(10);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        // the AtomicReferenceArray makes this safe for racing threads
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet writes only into an empty cell, so when threads race the first holder
            // stored wins and every caller returns that same holder.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown on every access, never the value.
            if (error != null) {
                throw error;
            }
            return value;
        }

        // runs the bootstrap and checks the call site it returns
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args are (lookup, name, type), so args[2] is the MethodType the target must have
                // exactly.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires a bootstrap with at least two parameters and a Lookup first, then
                // passes its result through an identity handle for the class in args[2], so a
                // result not convertible to that class fails and is wrapped as
                // BootstrapMethodError.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable ex) {
                throw new BootstrapMethodError(ex);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // A LinkageError already present as the cause is returned as it is.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            // IncompatibleClassChangeError is the default; the checks below pick a closer type, so
            // a NoSuchMethodException from findStatic becomes a NoSuchMethodError with the same
            // message.
            LinkageError replacement = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                replacement = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                replacement = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                replacement = new NoSuchFieldError(ex.getMessage());
            }
            // The new error's cause is the original's cause when present, otherwise the exception
            // itself.
            replacement.initCause(ex.getCause() == null ? ex : ex.getCause());
            return replacement;
        }

        /**
         * Throws the throwable unchanged by the same erasure cast as rethrowUnchecked, so callers
         * can write throw pass(...) for checked exceptions.
         */
        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }
    }
}
