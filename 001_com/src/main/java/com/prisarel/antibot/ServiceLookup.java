/*
 * Builds a Bukkit command at runtime from an AbstractCheck and moves it into and out of the
 * server's command map by reflection. disable() creates the PluginCommand and registers it under
 * the check's prefix. enable() takes it back out of the map and out of SimpleCommandMap's
 * knownCommands. Reflected field names, the fallback description and the log prefixes come from
 * stringSite0 to stringSite8. Each of those links lazily to a call site cached in a
 * CallSiteLinkage cell. The static initializer sizes the string tables and fills the Base64
 * entries before anything reads them.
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

/**
 * Serves as both executor and tab completer of the command it builds, so every invocation and
 * completion is handed to the PluginAccess check.
 */
public final class ServiceLookup implements Lifecycle, CommandExecutor, TabCompleter {

    /**
     * Each `x >>> n | x << -n` pair is a rotate right by n, because shift counts use only their
     * low five bits. Here 187 & 31 is 27, so bit 27 moves to bit 0 and commandResult is 1.
     */
    private static int commandResult = 134217728 >>> 187 | 134217728 << -187;
    private static int commandNameIndex = 0 >>> 242 | 0 << -242;
    private static int aliasPrefixIndex = 10485760 >>> 181 | 10485760 << -181;
    private static int imageType = 0 >>> 229 | 0 << -229;
    private static int clearX = 268435456 >>> 60 | 268435456 << -60;
    private static int clearY = 224 >>> 5 | 224 << -5;
    private static int errorMessageIndex = 16 >>> 132 | 16 << -132;
    private static int aliasSeparatorIndex = 1048576 >>> 82 | 1048576 << -82;
    /**
     * Same rotate: 12 rotated right by 2 is 3, the index that enable() passes to stringSite3.
     */
    private static int inputOffset = 12 >>> 2 | 12 << -2;
    private static int codeSeedBits = 98304 >>> 110 | 98304 << -110;
    private static int readyWhenPending = 603979776 >>> 58 | 603979776 << -58;
    private static int imageWidth = 1 >>> 0 | 1 << -0;
    /**
     * Integer.reverse mirrors the bit order: 1073741824 is bit 30, which lands on bit 1, giving 2
     * slots for the (String, Plugin) constructor signature.
     */
    private static int ctorParamCount = Integer.reverse(1073741824);
    private static int ctorArgCount = Integer.reverse(1073741824);
    /**
     * -1879048192 is 0x90000000, with bits 31 and 28 set; reversed they become bits 0 and 3, so
     * the table holds 9 entries, slots 0 to 8.
     */
    private static int encryptedTableSize = Integer.reverse(-1879048192);
    private static int allOnesMask = Integer.reverse(-1);
    private static int encryptedStrings = Integer.reverse(0);
    /**
     * These longs are not passed as keys directly; most are XORed in pairs at the call site, for
     * example clearWidth ^ clearHeight, to form the long argument of a string site.
     */
    private static long unregisterErrorKey = Long.reverse(2731196612367519371L);
    private static int commandMapKey = Integer.reverse(1073741824);
    private static int drawX = Integer.reverse(268435456);
    private static long clearWidth = Long.reverse(2731196612367519371L);
    private static long decryptedCacheSize = Long.reverse(2731196612367519371L);
    private static long aliasSeparatorKeyA = Long.reverse(2731196612367519371L);
    private static long aliasPrefixKeyA = Long.reverse(2731196612367519371L);
    private static long asyncFlag = Long.reverse(-5332261958806667264L);
    private static long encryptedTableSize2 = Long.reverse(-5332261958806667264L);
    private static long clearHeight = Long.reverse(-5332261958806667264L);
    private static long firstFontSize = Long.reverse(-7789212117169959285L);
    private static long commandMapKeyLow = Long.reverse(-7789212117169959285L);
    private static long firstFontNameKey = Long.reverse(-7789212117169959285L);
    private static long drawY = Long.reverse(-7789212117169959285L);
    private static long aliasPrefixKeyB = Long.reverse(-5332261958806667264L);
    private static long aliasSeparatorKeyB = Long.reverse(-5332261958806667264L);

    static {
        // Both arrays are declared further down, which Java allows for simple assignment in a
        // static block; those declarations have no initializer, so they do not reset the arrays
        // afterwards. readyWhenPending rotates 0x24000000 right by 26, giving 9, the same size as
        // decryptMode.
        decryptCache = new String[readyWhenPending];
        decryptMode = new String[encryptedTableSize];
        initStrings();
    }

    private static String[] decryptCache;
    private static String[] decryptMode;

    /**
     * Finds a static method of this class by the name built from the byte array and a descriptor
     * from BlockStringDecoder. It adapts that method with asType to the requested call-site type
     * and wraps it in a MutableCallSite. Any failure is rethrown as a RuntimeException whose
     * message carries the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup callerClass, String dynmethName,
                                    MethodType methType) {
        try {
            return new MutableCallSite(callerClass.findStatic(ServiceLookup.class,new String(new byte[]{97},StandardCharsets.UTF_8),MethodType.fromMethodDescriptorString(
            BlockStringDecoder.decodeSecond("",(byte)6,66)
            ,ServiceLookup.class.getClassLoader())).asType(methType));
        } catch (Exception ex) {
            throw new RuntimeException(ArrayTextDecoder.decodeFirst("",(byte)6,65)+dynmethName+LookupStrings.decodeFourth("",(byte)6,68)+methType.toString(),ex);
        }
    }

    /**
     * Derives a key from cipherSeed, then fills decryptMode, the Base64 table that a() decrypts on
     * demand. Any throwable leaves unchecked through sneakyThrow, so a failure here fails class
     * initialization.
     */
    private static void initStrings() {
        try {
            cipherSeed = -3354803711127525468L;
            long key = cipherSeed ^ 0xa48c596794926c5aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{},StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},StandardCharsets.UTF_8));

            // Splits the 64-bit key into 8 bytes, most significant first: byte i is (key << 8i)
            // >>> 56, so 0x0102030405060708 yields 01, 02, ... 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> (7 * 8));
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> (7 * 8));
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));

            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            { int _b = 1;
              // The loop runs once with _j = 0, and (0 * 323584) ^ 0 is 0, so the switch selects
              // case 0.
              for(int _j=0;_j<_b;_j++)
                switch((_j*323584)^0)
                {
                  case 0:
            decryptMode[0 ^ 0] = StringTableB.decodeFirst("",(byte)22,65);
            decryptMode[1] = ButtonStrings.decodeThird("",(byte)22,67);
            decryptMode[2] = StringDecoderA.decodeFifth("",(byte)22,69);
            decryptMode[3] = CipherStringsD.decodeFourth("",(byte)22,68);
            decryptMode[4] = ErrorMessages.decodeThird("",(byte)22,67);
            decryptMode[5] = MessageBundleFour.decodeFourth("",(byte)22,68);
            decryptMode[6] = StringDecoderC.decodeThird("",(byte)22,67);
            decryptMode[7] = FooterText.decodeThird("",(byte)22,67);
            decryptMode[8] = ChunkStringDecoder.decodeFourth("",(byte)22,68);
            break;
        case 1:
            decryptMode[0] = ErrorMessageDecoder.decodeFourth("",(byte)22,68);
            decryptMode[1] = ActionTextDecoder.decodeFourth("",(byte)22,68);
            decryptMode[2] = ErrorStrings.decodeSixth("",(byte)22,70);
            decryptMode[3] = MessageStrings.decodeSecond("",(byte)22,66);
            decryptMode[4] = StringDecryptor4.decodeThird("",(byte)22,67);
            decryptMode[5] = ErrorMessages.decodeSecond("",(byte)22,66);
            decryptMode[6] = MessageBundleFour.decodeSixth("",(byte)22,70);
            decryptMode[7] = MessageBundleFour.decodeThird("",(byte)22,67);
            decryptMode[8] = FooterText.decodeSixth("",(byte)22,70);
            break;
        case 2:
            decryptMode[0] = LookupStrings.decodeFourth("",(byte)22,68);
            break;
        case 4:
            decryptMode[0] = ErrorStrings.decodeFifth("",(byte)22,69);
            break;
        }}} catch (Throwable t) { throw sneakyThrow(t); }
    }

    // Looked up by name from the bootstrap method, so the name must stay "a".
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key arrives masked and is unmasked by two XORs. Results are cached per index, so
        // once an entry is filled, later calls return it whatever key they pass.
        key ^= 0x6dL;
        key ^= 0xa48c596794926c5aL;

        if (decryptCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringTableB.decodeFifth("",(byte)117,69));
            }

            // Same big-endian split of the key into 8 bytes as in initStrings.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> (7 * 8));
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> (7 * 8));
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));

            // The IV is 8 zero bytes. The table entry is Base64-decoded, decrypted and read as
            // UTF-8, and the result is stored in the cache slot of the same index.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            decryptCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(decryptMode[index])), StandardCharsets.UTF_8);
        }
        return decryptCache[index];
    }

    /**
     * captchas supplies the plugin manager whose command map is edited; PluginAccess supplies the
     * command's name, aliases, description, prefix and both handlers.
     */
    private final Server captchas;
    private final AbstractCheck<?> PluginAccess;
    private static long cipherSeed;

    /**
     * Set only by disable(); enable() does nothing while it is null.
     */
    private PluginCommand command;

    public ServiceLookup(Server captchas, AbstractCheck<?> PluginAccess) {
        this.captchas = captchas;
        this.PluginAccess = PluginAccess;
    }

    /**
     * Bukkit's PluginCommand(String, Plugin) constructor is protected, so it is reached through
     * ReflectionHelper. The index fields resolve to 0 and 1: commandNameIndex and imageType stay
     * 0, imageWidth is 1, and clearX rotates 2^28 right by 28 to 1. That puts the name first and
     * the plugin second. Any exception is logged and null is returned.
     */
    private PluginCommand createCommand() {
        try {
            Class<?>[] parameterTypes = new Class<?>[ctorParamCount];
            parameterTypes[commandNameIndex] = String.class;
            parameterTypes[imageWidth] = Plugin.class;
            Constructor<?> constructor = ReflectionHelper.getConstructor(PluginCommand.class, parameterTypes);
            Object[] arguments = new Object[ctorArgCount];
            arguments[imageType] = PluginAccess.getName();
            arguments[clearX] = PluginAccess.getPermissions().getPlugin();
            PluginCommand command = (PluginCommand) constructor.newInstance(arguments);
            command.setAliases(PluginAccess.getDeniedNames());

            String description = PluginAccess.getDescription2();
            // A null description from the check falls back to the text from stringSite0.
            command.setDescription(description == null ? stringSite0(clearY, clearWidth ^ clearHeight) : description);

            command.setExecutor(this);
            command.setTabCompleter(this);
            return command;
        } catch (Exception ex) {
            // Failures are logged with the exception's message appended rather than rethrown, so
            // the caller sees only the null result.
            Logger3.error(stringSite1(drawX, drawY) + ex.getLocalizedMessage(), ex);
            return null;
        }
    }

    @Override
    public synchronized void enable() {
        if (command == null) return;
        try {
            PluginManager pluginManager = captchas.getPluginManager();
            Object object = ReflectionHelper.findField(pluginManager.getClass(), stringSite2(commandMapKey, commandMapKeyLow)).get(pluginManager);
            if (object instanceof CommandMap) {
                CommandMap commandMap = (CommandMap) object;
                // The aliases are saved before setAliases empties the list, because the removal
                // loop below still needs them.
                List<String> aliases = command.getAliases();
                command.setAliases(Collections.emptyList());
                command.unregister(commandMap);

                if (commandMap instanceof SimpleCommandMap) {
                    SimpleCommandMap simpleCommandMap = (SimpleCommandMap) commandMap;
                    Map<String, Command> knownCommands = (Map<String, Command>) ReflectionHelper.findField(SimpleCommandMap.class, stringSite3(inputOffset, decryptedCacheSize ^ encryptedTableSize2)).get(simpleCommandMap);
                    // Locale.ENGLISH keeps lowercasing independent of the server's default locale,
                    // and disable() lowercases the prefix the same way when registering.
                    String prefix = PluginAccess.getPermissions().getPrefix().toLowerCase(Locale.ENGLISH);
                    String name = command.getName();
                    // Each name is removed both in prefixed form (prefix, separator text, name)
                    // and bare, since either key may be present; Map.remove ignores absent keys.
                    knownCommands.remove(prefix + stringSite4(aliasSeparatorIndex, aliasSeparatorKeyA ^ aliasSeparatorKeyB) + name);
                    knownCommands.remove(name);
                    for (String alias : aliases) {
                        knownCommands.remove(prefix + stringSite5(aliasPrefixIndex, aliasPrefixKeyA ^ aliasPrefixKeyB) + alias);
                        knownCommands.remove(alias);
                    }
                }
            }
        } catch (Exception ex) {
            // Reflection or cast failures are only logged, leaving whatever was already removed
            // removed.
            Logger3.error(stringSite6(codeSeedBits, unregisterErrorKey ^ asyncFlag) + ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public void disable() {
        command = createCommand();
        if (command == null) return;
        try {
            PluginManager pluginManager = captchas.getPluginManager();
            // Integer.reverse(0) is 0 and Integer.reverse(-1) is -1, so the index passed here is 0
            // & -1 = 0.
            Object object = ReflectionHelper.findField(pluginManager.getClass(), stringSite7(encryptedStrings & allOnesMask, firstFontNameKey)).get(pluginManager);
            if (object instanceof CommandMap) {
                CommandMap commandMap = (CommandMap) object;
                commandMap.register(PluginAccess.getPermissions().getPrefix().toLowerCase(Locale.ENGLISH), command);
            }
        } catch (Exception ex) {
            Logger3.error(stringSite8(errorMessageIndex, firstFontSize) + ex.getLocalizedMessage(), ex);
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        PluginAccess.handle(sender, sender.getName(), sender instanceof Player, label, args);
        return commandResult != 0;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return PluginAccess.handleAndReturn(sender, sender.getName(), sender instanceof Player, alias, args);
    }

    /**
     * The unchecked cast to T is erased, so any Throwable, checked ones included, leaves
     * undeclared. The RuntimeException return type lets callers write `throw sneakyThrow(t)` so
     * the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * On first use, cell 0 is filled with a call site built through bootstrapHandle() for the
     * (int, long)String type. If linking fails, the LinkageError is stored instead, so every later
     * call rethrows it rather than retrying. invokeExact needs exactly the (int, long) argument
     * types and the String cast.
     */
    private static String stringSite0(int sourceIndex, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(0, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(sourceIndex, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by all string sites. ReflectiveOperationExceptions
     * are turned into LinkageErrors so they can be stored and rethrown like the other cells'
     * errors.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ServiceLookup.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException bootstrapFailure) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(bootstrapFailure));
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Matches the (Lookup, String, MethodType)Object shape of bootstrap.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        });
    }

    /**
     * The type each string site must have; site() rejects a call site whose target differs from
     * it.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class<?>[]{
                int.class,
                long.class
        });
    }

    /**
     * Same pattern as stringSite0 using cell 2; stringSite1 to stringSite8 use cells 2 to 9, and
     * each must keep its own index so sites never share a cached target.
     */
    private static String stringSite1(int sourceIndex, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(sourceIndex, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String stringSite2(int sourceIndex, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(3, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(sourceIndex, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String stringSite3(int sourceIndex, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(4, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(sourceIndex, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String stringSite4(int sourceIndex, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(5, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(sourceIndex, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String stringSite5(int sourceIndex, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(6, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(sourceIndex, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String stringSite6(int sourceIndex, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(7, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(sourceIndex, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String stringSite7(int sourceIndex, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(8, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(sourceIndex, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static String stringSite8(int sourceIndex, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(9, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(sourceIndex, key);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    /**
     * Immutable holder of either a linked value or the LinkageError from linking it. Cells 0 and 2
     * to 9 hold call sites and cell 1 holds the bootstrap handle.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(10);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet from null means the first thread to finish wins; a thread that loses
            // the race gets the stored winner, so all callers share one linkage.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is thrown again on every access, so a failed link stays failed.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and requires a CallSite whose target type
         * equals arguments[2]. Errors pass through unchanged; any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with Lookup first. It passes the
         * bootstrap's result through an identity handle for the class in arguments[2], so invoke
         * applies that type conversion.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise the default
         * IncompatibleClassChangeError is replaced by the error matching the exception's type. For
         * example, a NoSuchMethodException with no cause becomes a NoSuchMethodError caused by
         * that exception.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError translated = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                translated = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                translated = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                translated = new NoSuchFieldError(failure.getMessage());
            }
            translated.initCause(failure.getCause() == null ? failure : failure.getCause());
            return translated;
        }

        /**
         * Same erasure trick as sneakyThrow, so the original throwable reaches the caller of a
         * string site with its own type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }
}
