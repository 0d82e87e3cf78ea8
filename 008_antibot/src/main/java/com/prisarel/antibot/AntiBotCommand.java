/*
 * Registers and removes a Bukkit command for an AbstractCheck, and forwards command and
 * tab-completion calls to that check. onDisable builds a PluginCommand by reflection through
 * createCommand and registers it in the command map read from the plugin manager. onEnable later
 * unregisters it and deletes its bare and label-prefixed names and aliases from SimpleCommandMap's
 * known-command map, so it relies on onDisable having stored command first. Log messages and field
 * names come from encrypted strings in static arrays, read through decodeSiteN methods that lazily
 * link a MutableCallSite to a DES-decrypting method and cache both the link and each decoded
 * string.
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
 * Serves as both executor and tab completer of the command it builds, so every invocation of that
 * command reaches plugin.dispatch or plugin.dispatchWithResult.
 */
public final class AntiBotCommand implements TabCompleteSupport, CommandExecutor, TabCompleter {

    /**
     * The static int and long fields are set once in the static initializer and read only as
     * arguments: each site index and key pair picks one encrypted string and supplies the seed it
     * is decrypted with.
     */
    static long errorKeyHigh;
    static int commandArgCount;
    static int pluginParamIndex;
    static long unregisterMapKeyHigh;
    /**
     * Set by onDisable and read by onEnable, which returns at once while it is still null.
     */
    PluginCommand command;
    static int errorSiteIndex;
    static int unregisterErrorSiteIndex;
    static int registerMapSiteIndex;
    static long knownKeyLow;
    static int separatorMask;
    static int nameArgIndex;
    final AbstractCheck<?> plugin;
    static int nameParamIndex;
    static int firstArgIndex;
    static long unregisterMapKeyLow;
    static long descriptionKeyLow;
    static int descriptionSiteIndex;
    static int decodedCount;
    static long aliasKey;
    static long unregisterErrorKeyLow;
    static int unregisterMapSiteIndex;
    static long desSeed;
    static int successFlag = Integer.reverse(-2147483648);
    static int registerErrorSiteIndex;
    static long separatorKey;
    static long knownKeyHigh;
    static long registerMapKey;
    static int aliasSiteIndex;
    static int encodedCount;
    /**
     * Holds decrypted strings by index and is filled lazily by a, so each string is decrypted at
     * most once after a non-null result.
     */
    static String[] decodedCache;
    final Server server;
    /**
     * Base64 ciphertexts that initEncodedStrings fills and a decrypts on demand.
     */
    static String[] encodedStrings;
    static long registerErrorKey;
    static int paramCount;
    static long errorKeyLow;
    static int knownSiteIndex;
    static int separatorSiteIndex;
    static long unregisterErrorKeyHigh;

    static {
        // The array sizes must be assigned before the arrays are allocated, and encodedStrings
        // must exist before initEncodedStrings writes into it, so this order matters.
        registerMapSiteIndex = 0 >>> 133 | 0 << ~133 + 1;
        registerMapKey = Long.reverse(1667087176912003960L);
        registerErrorSiteIndex = Integer.reverse(Integer.MIN_VALUE);
        registerErrorKey = Long.reverse(1667087176912003960L);
        unregisterMapSiteIndex = Integer.reverse(1073741824);
        unregisterMapKeyHigh = Long.reverse(-9141551928777186440L);
        unregisterMapKeyLow = Long.reverse(-7638104968020361216L);
        knownSiteIndex = (201326592 >>> 154 | 201326592 << ~154 + 1) & ~0;
        knownKeyHigh = Long.reverse(-9141551928777186440L);
        knownKeyLow = Long.reverse(-7638104968020361216L);
        separatorSiteIndex = Integer.reverse(536870912);
        separatorMask = Integer.reverse(-1);
        separatorKey = Long.reverse(1667087176912003960L);
        aliasSiteIndex = Integer.reverse(-1610612736);
        aliasKey = Long.reverse(1667087176912003960L);
        unregisterErrorSiteIndex = Integer.reverse(1610612736);
        unregisterErrorKeyHigh = Long.reverse(-9141551928777186440L);
        unregisterErrorKeyLow = Long.reverse(-7638104968020361216L);
        paramCount = (268435456 >>> 123 | 268435456 << ~123 + 1) & ~0;
        nameParamIndex = Integer.reverse(0);
        pluginParamIndex = Integer.reverse(Integer.MIN_VALUE);
        commandArgCount = (65536 >>> 79 | 65536 << -79) & ~0;
        firstArgIndex = (0 >>> 37 | 0 << ~37 + 1) & ~0;
        nameArgIndex = Integer.reverse(Integer.MIN_VALUE);
        descriptionSiteIndex = (58720256 >>> 151 | 58720256 << -151) & ~0;
        descriptionKeyLow = Long.reverse(1667087176912003960L);
        errorSiteIndex = Integer.reverse(268435456);
        errorKeyHigh = Long.reverse(-9141551928777186440L);
        errorKeyLow = Long.reverse(-7638104968020361216L);
        decodedCount = 1073741826 >>> 126 | 1073741826 << -126;
        encodedCount = (-2147483644 >>> 63 | -2147483644 << -63) & ~0;
        decodedCache = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initEncodedStrings();
    }

    /**
     * Returns null instead of throwing, and onDisable relies on that null to skip registration.
     */
    final PluginCommand createCommand() {
        try {
           Class<?> commandClass = PluginCommand.class;
           Class<?>[] paramTypes = new Class[paramCount];
           paramTypes[nameParamIndex] = String.class;
           paramTypes[pluginParamIndex] = Plugin.class;
           Class<?>[] params = paramTypes;
           // The constructor is chosen by its parameter types, a String and then a Plugin, in the
           // slots named by the index fields.
           Constructor<?> ctor = ReflectionHelper.findConstructor(commandClass, params);
           Object[] args = new Object[commandArgCount];
           args[firstArgIndex] = plugin.getName();
           // Whatever getDispatcher returns is passed as the Plugin argument, so it must be a
           // Plugin or newInstance fails and the catch below returns null.
           args[nameArgIndex] = plugin.getContext().getDispatcher();
           Object[] ctorArgs = args;
           PluginCommand command = (PluginCommand)ctor.newInstance(ctorArgs);
           command.setAliases(plugin.getAliases());
           String description = plugin.getPermission();
           // The value from getPermission becomes the description, and a decoded default is used
           // when it is null.
           command.setDescription(description == null ? decodeSite0(descriptionSiteIndex, descriptionKeyLow) : description);
           command.setExecutor(this);
           command.setTabCompleter(this);
           return command;
        } catch (Exception e) {
           // Any reflective or constructor failure is logged with its message and cause and ends
           // in a null result.
           ConsoleLogger.log(decodeSite1(errorSiteIndex, errorKeyHigh ^ errorKeyLow) + e.getLocalizedMessage(), e);
           return null;
        }
    }

    /**
     * Bootstrap for the decodeSiteN call sites: the name argument appears only in the error
     * message, and the returned site's target is adapted to the requested type.
     */
    static Object bootstrapCallSite(MethodHandles.Lookup caller, String end, MethodType type) {
        try {
           // Resolves a static method of this class whose name and descriptor are produced at
           // runtime, then casts it with asType so CallSiteLinkage.site's exact type check can
           // pass.
           return new MutableCallSite(caller.findStatic(AntiBotCommand.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageDecoderE.decodeD("", (byte) 66, 68), AntiBotCommand.class.getClassLoader())).asType(type));
        } catch (Exception e) {
           // Any lookup or type failure is wrapped with the requested name and type so the failing
           // link can be identified.
           throw new RuntimeException(BitDecoder.decodeB("", (byte) 66, 66) + end + Decoder14.decodeE("", (byte) 66, 69) + type.toString(), e);
        }
    }

    /**
     * Passes the sender, its name, whether it is a Player, the label and the raw arguments; the
     * return value comes from the static flag, not from dispatch.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        plugin.dispatch(sender, sender.getName(), sender instanceof Player, label, args);
        return successFlag != 0;
    }

    /**
     * Runs once from the static initializer; any failure, checked or not, is rethrown unchanged,
     * so a fault here fails class initialization.
     */
    static void initEncodedStrings() {
        try {
            desSeed = 2217827885890487425L;
            // The same constant is XORed into the seed in a, which lets both methods build a key
            // the same way.
            long seed = desSeed ^ 0xee2dce3d0890e6a8L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits the seed into eight big-endian bytes: for 0x0102030405060708 the loop shifts
            // each byte to the top and keeps it, giving 01, 02 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (seed << byteIndex * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            final int count = 1;
            int index = 0;
            // count is fixed at one, so the loop body runs only with index 0 and fills
            // encodedStrings slots 0 through 8.
            while (index < count) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = BitDecoder.decodeC("", (byte) 51, 67);
                        encodedStrings[1] = Decoder8.decodeC("", (byte) 51, 67);
                        encodedStrings[2] = ChatStrings.decodeB("", (byte) 51, 66);
                        encodedStrings[3] = ChatStrings.decodeA("", (byte) 51, 65);
                        encodedStrings[4] = CipherMessageDecoder.decodeE("", (byte) 51, 69);
                        encodedStrings[5] = DecryptorA.decodeE("", (byte) 51, 69);
                        encodedStrings[6] = ChatStrings.decodeF("", (byte) 51, 70);
                        encodedStrings[7] = Decoder6.decodeE("", (byte) 51, 69);
                        encodedStrings[8] = Decoder15.decodeE("", (byte) 51, 69);
                        break;
                    case 1:
                        encodedStrings[0] = ExceptionStrings.decodeC("", (byte) 51, 67);
                        encodedStrings[1] = DecryptorA.decodeE("", (byte) 51, 69);
                        encodedStrings[2] = ConfigStrings.decodeD("", (byte) 51, 68);
                        encodedStrings[3] = MessageDecoderE.decodeA("", (byte) 51, 65);
                        encodedStrings[4] = Decoder14.decodeF("", (byte) 51, 70);
                        encodedStrings[5] = Decoder2.decodeF("", (byte) 51, 70);
                        encodedStrings[6] = MessageDecoderH.decodeE("", (byte) 51, 69);
                        encodedStrings[7] = Decoder3.decodeA("", (byte) 51, 65);
                        encodedStrings[8] = CipherFailureFactory.decodeB("", (byte) 51, 66);
                        break;
                    case 2:
                        encodedStrings[0] = CipherMessageDecoder.decodeD("", (byte) 51, 68);
                        break;
                    case 4:
                        encodedStrings[0] = DescriptorDecoder.decodeB("", (byte) 51, 66);
                        break;
                }
                index++;
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Looked up by name from bootstrapCallSite; decrypts and caches encodedStrings[index].
    private static String a(int index, long keySeed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key seed mixes the caller's key with two constants, so a caller must pass the key
        // paired with its index or decryption yields garbage or a BadPaddingException.
        long seed = keySeed ^ 0x69L ^ 0xee2dce3d0890e6a8L;
        // Only a missing cache entry triggers decryption; later calls with the same index return
        // the cached string no matter what key they pass.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // A provider lookup failure becomes an unchecked exception with a decoded message,
                // while key and padding errors propagate through the throws clause.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(Decoder2.decodeE("", (byte) 124, 69));
            }
            // Builds the DES key bytes the same big-endian way as initEncodedStrings.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (seed << byteIndex * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored ciphertext, decrypts it and reads the bytes as UTF-8
            // before caching.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    /**
     * Only stores its collaborators; nothing is registered until onDisable runs.
     */
    public AntiBotCommand(Server server, AbstractCheck<?> plugin) {
        this.server = server;
        this.plugin = plugin;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onDisable() {
        // Despite its name this method builds and registers the command, and onEnable undoes it.
        command = createCommand();
        if (command == null) {
            return;
        }
        try {
            PluginManager manager = server.getPluginManager();
            // The command map is read from a field of the plugin manager's runtime class, whose
            // name is decrypted at call time.
            Object commandMap = ReflectionHelper.findField(manager.getClass(), decodeSite2(registerMapSiteIndex, registerMapKey)).get(manager);
            // A value that is not a CommandMap is ignored silently, and the command stays
            // unregistered though the field is set.
            if (commandMap instanceof CommandMap) {
                ((CommandMap)commandMap).register(plugin.getContext().getLabel().toLowerCase(Locale.ENGLISH), command);
            }
        } catch (Exception e) {
            // Reflection or registration errors are logged and not propagated, so a failed
            // registration leaves the stored command in place.
            ConsoleLogger.log(decodeSite3(registerErrorSiteIndex, registerErrorKey) + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Completions come straight from dispatchWithResult, receiving the same arguments that
     * onCommand forwards.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        return plugin.dispatchWithResult(sender, sender.getName(), sender instanceof Player, label, args);
    }

    /**
     * Synchronized unregistration: it works only on the command that onDisable stored, and logs
     * failures instead of throwing.
     */
    @Override
    @SuppressWarnings({"unchecked", "deprecation"})
    public synchronized void onEnable() {
        if (command == null) {
            return;
        }
        try {
            PluginManager manager = server.getPluginManager();
            Object commandMap = ReflectionHelper.findField(manager.getClass(), decodeSite4(unregisterMapSiteIndex, unregisterMapKeyHigh ^ unregisterMapKeyLow)).get(manager);
            if (commandMap instanceof CommandMap) {
                CommandMap map = (CommandMap)commandMap;
                // The aliases are read before being cleared so the loop below can still remove
                // each alias entry.
                List<String> aliases = command.getAliases();
                // Aliases are emptied before unregister, so only the map entries removed by hand
                // below are dropped for them.
                command.setAliases(Collections.emptyList());
                command.unregister(map);
                if (map instanceof SimpleCommandMap) {
                    // The known-command map is reached through a SimpleCommandMap field, read by
                    // reflection with a decrypted name.
                    Map<String, Command> knownCommands = (Map<String, Command>)ReflectionHelper.findField(SimpleCommandMap.class, decodeSite5(knownSiteIndex, knownKeyHigh ^ knownKeyLow)).get(map);
                    String label = plugin.getContext().getLabel().toLowerCase(Locale.ENGLISH);
                    String commandName = command.getName();
                    // Removes the label-prefixed form first, the label joined to the name with a
                    // decoded separator, and then the bare name.
                    knownCommands.remove(label + decodeSite6(separatorSiteIndex & separatorMask, separatorKey) + commandName);
                    knownCommands.remove(commandName);
                    // Each saved alias gets the same two removals as the main name, so an empty
                    // alias list removes only the name entries.
                    for (String alias : aliases) {
                        knownCommands.remove(label + decodeSite7(aliasSiteIndex, aliasKey) + alias);
                        knownCommands.remove(alias);
                    }
                }
            }
        } catch (Exception e) {
            ConsoleLogger.log(decodeSite8(unregisterErrorSiteIndex, unregisterErrorKeyHigh ^ unregisterErrorKeyLow) + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Throws any Throwable without wrapping; the RuntimeException return type only lets callers
     * write throw rethrow(...), as the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

    /**
     * Slot 0 in CallSiteLinkage.cells holds this site, which decodes the default description; the
     * first caller links it, and later calls reuse the cached CallSite.
     */
    private static String decodeSite0(int index, long keySeed) {
        CallSiteLinkage linkage0 = CallSiteLinkage.cells.get(0);
        if (linkage0 == null) {
            try {
                // Links by calling the bootstrap with a fresh lookup, a name and the (int, long)
                // String type; the same type is what site checks the target against.
                linkage0 = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError thrown) {
                // A linkage failure is cached as well, so every later call rethrows the same error
                // without trying to link again.
                linkage0 = CallSiteLinkage.keep(0, null, thrown);
            }
        }

        try {
            // invokeExact needs the static types to match exactly, with an int, a long and a
            // String cast, or a WrongMethodTypeException follows.
            return (String) ((CallSite) linkage0.get()).getTarget().invokeExact(index, keySeed);
        } catch (Throwable thrown) {
            // Whatever the target throws, including checked crypto exceptions from a, passes
            // through unchanged.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * The bootstrap handle is shared by every decodeSiteN and is cached in slot 1, so the lookup
     * runs at most once after success.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage1 = CallSiteLinkage.cells.get(1);
        if (linkage1 == null) {
            try {
                linkage1 = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AntiBotCommand.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectionError) {
                // Reflective failures become the matching LinkageError, so the cell always stores
                // a LinkageError for get to rethrow.
                linkage1 = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectionError));
            } catch (LinkageError linkageError) {
                linkage1 = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linkage1.get();
    }

    /**
     * Matches the bootstrapCallSite signature of a Lookup, a String and a MethodType returning
     * Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The exact type every decoding call site is linked with and invoked at.
     */
    private static MethodType decodeSiteType() {
        Class<?>[] parameters = new Class[] {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern in slot 2, used for the prefix of createCommand's error message.
     */
    private static String decodeSite1(int index, long keySeed) {
        CallSiteLinkage linkage2 = CallSiteLinkage.cells.get(2);
        if (linkage2 == null) {
            try {
                linkage2 = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError thrown) {
                linkage2 = CallSiteLinkage.keep(2, null, thrown);
            }
        }

        try {
            return (String) ((CallSite) linkage2.get()).getTarget().invokeExact(index, keySeed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 3, decoding the plugin manager field name that onDisable reads.
     */
    private static String decodeSite2(int index, long keySeed) {
        CallSiteLinkage linkage3 = CallSiteLinkage.cells.get(3);
        if (linkage3 == null) {
            try {
                linkage3 = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError thrown) {
                linkage3 = CallSiteLinkage.keep(3, null, thrown);
            }
        }

        try {
            return (String) ((CallSite) linkage3.get()).getTarget().invokeExact(index, keySeed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 4, decoding onDisable's error message prefix.
     */
    private static String decodeSite3(int index, long keySeed) {
        CallSiteLinkage linkage4 = CallSiteLinkage.cells.get(4);
        if (linkage4 == null) {
            try {
                linkage4 = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError thrown) {
                linkage4 = CallSiteLinkage.keep(4, null, thrown);
            }
        }

        try {
            return (String) ((CallSite) linkage4.get()).getTarget().invokeExact(index, keySeed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 5, decoding the plugin manager field name that onEnable reads.
     */
    private static String decodeSite4(int index, long keySeed) {
        CallSiteLinkage linkage5 = CallSiteLinkage.cells.get(5);
        if (linkage5 == null) {
            try {
                linkage5 = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError thrown) {
                linkage5 = CallSiteLinkage.keep(5, null, thrown);
            }
        }

        try {
            return (String) ((CallSite) linkage5.get()).getTarget().invokeExact(index, keySeed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 6, decoding the SimpleCommandMap field name of the known-command map.
     */
    private static String decodeSite5(int index, long keySeed) {
        CallSiteLinkage linkage6 = CallSiteLinkage.cells.get(6);
        if (linkage6 == null) {
            try {
                linkage6 = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError thrown) {
                linkage6 = CallSiteLinkage.keep(6, null, thrown);
            }
        }

        try {
            return (String) ((CallSite) linkage6.get()).getTarget().invokeExact(index, keySeed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 7, decoding the separator placed between label and command name.
     */
    private static String decodeSite6(int index, long keySeed) {
        CallSiteLinkage linkage7 = CallSiteLinkage.cells.get(7);
        if (linkage7 == null) {
            try {
                linkage7 = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError thrown) {
                linkage7 = CallSiteLinkage.keep(7, null, thrown);
            }
        }

        try {
            return (String) ((CallSite) linkage7.get()).getTarget().invokeExact(index, keySeed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 8, decoding the separator placed between label and alias.
     */
    private static String decodeSite7(int index, long keySeed) {
        CallSiteLinkage linkage8 = CallSiteLinkage.cells.get(8);
        if (linkage8 == null) {
            try {
                linkage8 = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError thrown) {
                linkage8 = CallSiteLinkage.keep(8, null, thrown);
            }
        }

        try {
            return (String) ((CallSite) linkage8.get()).getTarget().invokeExact(index, keySeed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Slot 9, decoding onEnable's error message prefix.
     */
    private static String decodeSite8(int index, long keySeed) {
        CallSiteLinkage linkage9 = CallSiteLinkage.cells.get(9);
        if (linkage9 == null) {
            try {
                linkage9 = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError thrown) {
                linkage9 = CallSiteLinkage.keep(9, null, thrown);
            }
        }

        try {
            return (String) ((CallSite) linkage9.get()).getTarget().invokeExact(index, keySeed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * One immutable link result, either a value or a LinkageError, stored per slot so that linking
     * happens at most once even across threads.
     */
    private static final class CallSiteLinkage {
        /**
         * Ten slots: 0 and 2 to 9 for the decoding sites and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first result: if two threads both link slot 5, the second
            // one's result is dropped and both return the first, so callers share one CallSite.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * A cached error is thrown again on each access instead of returning null.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args[2] is the requested MethodType; the returned object must be a CallSite whose target
         * has exactly that type.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {

                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        @SuppressWarnings("unused")
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {

                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already present as the cause is returned unchanged instead of
            // wrapped.
            if (thrown.getCause() instanceof LinkageError) {

                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            // Maps each reflective exception to its linkage counterpart, with
            // IncompatibleClassChangeError as the default for other kinds.
            if (thrown instanceof IllegalAccessException) {

                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {

                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {

                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the original exception's cause when it has one, and otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws its argument unchanged and never returns, like rethrow in the outer class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {

            throw (T) thrown;
        }
    }

}
