/*
 * Recognises commands that belong to this plugin and registers filters that hide them from command
 * suggestions and tab completion. The constructor builds two name sets from the plugin name and
 * every CheckState name: one without a prefix character and one with a prefix character prepended
 * to each entry. Both event handlers pass the typed text to isPluginCommand, which splits off the
 * first word and looks it up in the prefixed set. Strings such as the split pattern and the probed
 * class names are read through cached call sites. These call sites lead to a(int, long), which
 * decrypts an entry of encryptedStrings once and keeps the result in decryptedStrings. The static
 * initializer must size both arrays before initStrings fills them.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;

/**
 * Instances share every static field; only the two name sets and the plugin name are per instance.
 */
public class CommandBlocker implements CommandListener {
    private static int firstCharIndex;
    private static int baseSuffix = Integer.reverse(-973078528);
    /**
     * Parallel to decryptedStrings, so one index names the same string in both arrays; a(int,
     * long) reads Base64 text from here.
     */
    private static String[] encryptedStrings;
    private static long suggestionClassKey;
    private static int decryptedCount;
    private static int commandPartIndex;
    private static int slashPrefix;
    private static int checkStartIndex;
    private static int namespacedCheckSuffix;
    private final Set<String> commands;
    private static int suggestionClassIndex;
    private static int playerCancelFlag;
    private static int serverCancelFlag;
    private static int suggestionCallbackCount;
    private static int commandPrefix;
    private static int tabCompleteClassArgs;
    private static int suggestionClassMask;
    /**
     * Cache of plaintexts; a null slot means the string at that index has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static int namespacedCheckSeparator;
    private static int notPluginCommandFlag;
    private static int encryptedCount;
    private static int pluginCommandFlag;
    private static int emptyCommandFlag;
    private static long stringSeed;
    private static int suggestionClassArgs;
    /**
     * Each decrypt helper receives an index and a key built from these pairs: XOR of key and mask
     * for the split pattern and tab-complete lookups, and index AND mask with the raw key for the
     * suggestion lookup.
     */
    private static long splitPatternKey;
    private static long tabCompleteClassMask;
    private static long tabCompleteClassKey;
    private static int missingPrefix;
    private static int namespacedBaseSeparator = 486539264 >>> 119 | 486539264 << -119;
    /**
     * Every entry is an entry of commands with the slashPrefix character in front; isPluginCommand
     * and TabCompleteFilter match against this set.
     */
    private final Set<String> slashCommands;
    private static int checkSuffix;
    private static int namespacedBaseSuffix = Integer.reverse(-973078528);
    private static int tabCompleteCallbackCount;
    /**
     * Lowercased with Locale.ENGLISH, so the built names do not change with the server's default
     * locale.
     */
    private final String pluginName;
    private static int tabCompleteClassIndex;
    private static long splitPatternMask;
    private static int splitPatternIndex;

    static {
        checkStartIndex = Integer.reverse(0);
        checkSuffix = (51904512 >>> 115 | 51904512 << ~115 + 1) & ~0;
        namespacedCheckSeparator = (59392 >>> 170 | 59392 << ~170 + 1) & ~0;
        namespacedCheckSuffix = Integer.reverse(-973078528);
        suggestionClassIndex = Integer.reverse(0);
        suggestionClassMask = Integer.reverse(-1);
        suggestionClassKey = Long.reverse(4224564716537789746L);
        suggestionClassArgs = Integer.reverse(0);
        suggestionCallbackCount = (0 >>> 144 | 0 << ~144 + 1) & ~0;
        tabCompleteClassIndex = Integer.reverse(Integer.MIN_VALUE);
        tabCompleteClassKey = Long.reverse(-4566461756089418446L);
        tabCompleteClassMask = Long.reverse(-432345564227567616L);
        tabCompleteClassArgs = Integer.reverse(0);
        tabCompleteCallbackCount = (0 >>> 168 | 0 << -168) & ~0;
        playerCancelFlag = 0 >>> 4 | 0 << -4;
        serverCancelFlag = Integer.reverse(0);
        emptyCommandFlag = (0 >>> 233 | 0 << ~233 + 1) & ~0;
        firstCharIndex = Integer.reverse(0);
        commandPrefix = 752 >>> 68 | 752 << ~68 + 1;
        missingPrefix = Integer.reverse(-201326592);
        splitPatternIndex = (8388608 >>> 182 | 8388608 << ~182 + 1) & ~0;
        splitPatternKey = Long.reverse(-4566461756089418446L);
        splitPatternMask = Long.reverse(-432345564227567616L);
        commandPartIndex = Integer.reverse(0);
        pluginCommandFlag = Integer.reverse(Integer.MIN_VALUE);
        notPluginCommandFlag = Integer.reverse(0);
        slashPrefix = 192512 >>> 76 | 192512 << -76;
        decryptedCount = Integer.reverse(-1073741824);
        encryptedCount = Integer.reverse(-1073741824);
        // The same index must be valid in both arrays, so both lengths come from counts set just
        // above.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    // Checks whether the first word of the command is one of this plugin's commands.
    private boolean isPluginCommand(String command) {
        // An empty string would make charAt throw, so it returns the flag before any character is
        // read.
        if (command.isEmpty()) {
            return emptyCommandFlag != 0;
        }
        // Text not starting with commandPrefix gets missingPrefix prepended, so the first split
        // part has a leading character like the entries of slashCommands.
        if (command.charAt(firstCharIndex) != commandPrefix) {
            command = (char) missingPrefix + command;
        }
        // The split pattern is fetched through call-site cell 0; the first part is lowercased with
        // Locale.ENGLISH to match the lowercase sets.
        String[] parts = command.split(decryptSplitPattern(splitPatternIndex, splitPatternKey ^ splitPatternMask));
        // Only the lowest bit of each flag decides the result; a match requires at least one part
        // and membership in slashCommands.
        return parts.length > 0 && slashCommands.contains(parts[commandPartIndex].toLowerCase(Locale.ENGLISH))
                ? (pluginCommandFlag & 1) != 0 : (notPluginCommandFlag & 1) != 0;
    }

    /**
     * MONITOR priority makes this handler run after handlers of every other priority.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        if (isPluginCommand(event.getMessage())) {
            event.setCancelled(playerCancelFlag != 0);
        }
    }

    // Fills the table of encrypted strings.
    private static void initStrings() {
        try {
            stringSeed = 5529373437100098819L;
            // The DES key comes from XOR-ing the seed with a fixed constant.
            long key = stringSeed ^ 0xfd3dbc27e733679bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Key bytes are big-endian: byte 0 is the top 8 bits, and byte i is (key << 8i) >>>
            // 56; for i = 1, the left shift drops the top byte and >>> 56 keeps the next one.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with an IV of eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With steps equal to 1, the loop runs only once, for step 0, which fills slots 0 to
            // 2; the array needs at least three entries.
            int steps = 1;
            for (int step = 0; step < steps; step++) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = CipherTextTable.decode("",
                                (byte) 92, 68);
                        encryptedStrings[1] = CipherTextTable.decode("",
                                (byte) 92, 68);
                        encryptedStrings[2] = LookupTextTable.decode("",
                                (byte) 92, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = SpareTextTable.decode("",
                                (byte) 92, 70);
                        encryptedStrings[1] = MessageTextTable.decode("",
                                (byte) 92, 69);
                        encryptedStrings[2] = ExtraTextTable.decode("",
                                (byte) 92, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = BackupTextTable.decode("",
                                (byte) 92, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = ReserveTextTable.decode("",
                                (byte) 92, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked ones included, escapes without being wrapped, so class loading
            // fails with the original exception.
            throw rethrow(thrown);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two constants by XOR; the same formula must hold wherever
        // keys are passed in.
        long desKey = key ^ 0x5fL ^ 0xfd3dbc27e733679bL;
        // Only the first call for an index decrypts; later calls return the cached string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to create the cipher or key factory surfaces as an unchecked
                // RuntimeException.
                throw new RuntimeException(ErrorTextTable.decode("",
                        (byte) 36, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (desKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, and read as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Builds both name sets once; later changes to CheckState values are not reflected in an
     * existing instance.
     */
    public CommandBlocker(AbstractBukkitBootstrap bootstrap) {
        pluginName = bootstrap.getName().toLowerCase(Locale.ENGLISH);
        Set<String> set = new HashSet<>();
        // Adds the base name and a namespaced form of it, each ending in a suffix character.
        set.add(pluginName + (char) baseSuffix);
        set.add(pluginName + (char) namespacedBaseSeparator + pluginName + (char) namespacedBaseSuffix);
        CheckState[] states = CheckState.values();
        int length = states.length;
        // Adds a plain and a namespaced entry for each check state, starting at checkStartIndex;
        // each entry is the plugin name plus the lowercased state name.
        for (int index = checkStartIndex; index < length; index++) {
            String name = states[index].getName().toLowerCase(Locale.ENGLISH);
            set.add(pluginName + name + (char) checkSuffix);
            set.add(pluginName + (char) namespacedCheckSeparator + pluginName + name + (char) namespacedCheckSuffix);
        }
        commands = WrappedSet.of(set);
        // Maps each entry of the same set, so slashCommands always has one prefixed entry for each
        // unprefixed name.
        slashCommands = WrappedSet.of(set.stream().map(command -> (char) slashPrefix + command)
                .collect(Collectors.toSet()));
    }

    // Bootstrap that links the string decryption call sites to a(int, long).
    private static Object linkDecryptor(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The looked-up static method is adapted with asType to the type the caller requests
            // and wrapped in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(CommandBlocker.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorTextTable.decode("",
                    (byte) 117, 67),
                    CommandBlocker.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The error message carries the requested name and type to aid diagnosis.
            throw new RuntimeException(LinkErrorTextTable.decode("",
                    (byte) 117, 66) + name + MessageTextTable.decodeMessage("", (byte) 117, 65)
                    + type.toString(), e);
        }
    }

    @Override
    public void register(Object object) {
        // The default registration runs first; the cast that follows throws ClassCastException if
        // object is not an AbstractBukkitBootstrap.
        CommandListener.super.register(object);
        AbstractBukkitBootstrap bootstrap = (AbstractBukkitBootstrap) object;
        // The suggestion filter is registered only when ClassFinder reports the class named by the
        // decrypted string; it receives the names without a prefix.
        if (ClassFinder.hasClass(decryptSuggestionClass(suggestionClassIndex & suggestionClassMask, suggestionClassKey),
                new String[suggestionClassArgs])) {
            bootstrap.registerFilter(new CommandSuggestionFilter(pluginName, commands),
                    new Callback2[suggestionCallbackCount]);
        }
        // The tab-complete filter is registered only when its class is found and matches against
        // the prefixed names.
        if (ClassFinder.hasClass(decryptTabCompleteClass(tabCompleteClassIndex,
                tabCompleteClassKey ^ tabCompleteClassMask), new String[tabCompleteClassArgs])) {
            bootstrap.registerFilter(new TabCompleteFilter(pluginName, slashCommands),
                    new Callback2[tabCompleteCallbackCount]);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onServerCommand(ServerCommandEvent event) {
        // Checks Cancellable before setCancelled, then tests the console command text like a
        // player message.
        if ((Object) event instanceof Cancellable && isPluginCommand(event.getCommand())) {
            event.setCancelled(serverCancelFlag != 0);
        }
    }

    /**
     * The generic cast is erased, so any Throwable is thrown unchanged while the method only
     * appears to return a value.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 caches the call site; a LinkageError raised while linking is cached as well, so later
     * calls rethrow the same error.
     */
    private static String decryptSplitPattern(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The call site is made by invoking the handle from decryptorHandle with a lookup,
                // a name and the (int, long) String type.
                linked = Linkage.keep(0, Linkage.site(decryptorHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String shape, which the String cast and
            // argument types supply.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // The target's exceptions, checked ones included, pass through unwrapped.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle for the bootstrap method, which the three decrypt helpers share.
     */
    private static MethodHandle decryptorHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(CommandBlocker.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into a matching LinkageError before
                // caching.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches linkDecryptor's parameters: lookup, name and type, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Matches a(int, long), which returns String.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as decryptSplitPattern but uses cell 2.
     */
    private static String decryptSuggestionClass(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(decryptorHandle(), MethodHandles.lookup(), "", decryptType()), null);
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
     * Same pattern again, with cell 3.
     */
    private static String decryptTabCompleteClass(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(decryptorHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

    private static final class Linkage {
        /**
         * Four slots: 0 split pattern, 1 bootstrap handle, 2 suggestion class name, 3 tab-complete
         * class name.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        /**
         * At most one of value and error is meaningful; a stored error wins in get.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps whichever result was stored first, so racing threads all end up
            // using one shared entry.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is thrown again on every access rather than retrying the link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The linked result must be a CallSite whose target type equals arguments[2], the
         * requested type.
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
         * Maps a reflective exception to a LinkageError, reusing a cause that already is one.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            // Later checks override the default IncompatibleClassChangeError; a
            // NoSuchMethodException, for example, becomes NoSuchMethodError.
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The new error's cause is the original cause if it has one, otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows without wrapping, like rethrow in the outer class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
