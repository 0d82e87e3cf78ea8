/*
 * Builds two sets of command labels from the plugin's lowercased name and the configured action
 * name: a bare set and a set whose entries each start with one extra character. Two
 * MONITOR-priority handlers use the prefixed set to decide whether a player or console command
 * line gets its cancelled flag set. checkSender registers two more listeners that share the bare
 * set, each only if a class whose name is decrypted at runtime is present. Runtime strings come
 * through decryptFirst, decryptSecond and decryptSeparator. Each lazily links a MutableCallSite
 * through bootstrap to the static method a and keeps the result, or the linkage error, in a slot
 * of CallSiteCell.cells. Method a decrypts Base64 entries of encodedStrings and caches the
 * plaintext in decodedStrings; the static initializer sizes and fills both arrays before any
 * instance exists.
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
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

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

public class CommandBlocker implements PluginEventRegistrar {
    /**
     * The static int and long fields are set once at class load and used as array sizes, array
     * indices, characters, on/off flags and key parts.
     */
    private static int firstTokenIndex;
    private static long secondProbeKeyHigh;
    private static int separatorMask;
    /**
     * Cache of plaintexts with the same indices as encodedStrings; a null entry means method a has
     * not decrypted that index yet.
     */
    private static String[] decodedStrings;
    private static int emptyCommandResult;
    private static int fourthCommandSuffix;
    private static int decodedStringCount;
    private static int thirdIndex;
    private static int firstCommandPrefix;
    private static int cancelPlayerCommands;
    private static int secondIndex;
    private static int cancelServerCommands;
    /**
     * Bare labels; they are handed only to the two listeners that checkSender registers.
     */
    private final Set<String> playerCommandSet;
    private static int firstProbeIndex;
    /**
     * Prefixed labels; this is the only set isBlockedCommand consults, for both player and console
     * commands.
     */
    private final Set<String> serverCommandSet;
    private static int thirdCommandSeparator;
    private static int secondCommandSuffix;
    private static int fourthCommandSeparator;
    private static int thirdCommandSuffix;
    private static long firstProbeKeyHigh;
    private static int firstIndex;
    private static long firstProbeKeyLow;
    private static int secondProbeIndex;
    private static int fourthIndex;
    private static int thirdCommandPrefix;
    private static long separatorKey;
    private static int prefixedFirstIndex;
    private static int slashChar;
    private static int commandCount;
    private static int secondProbeArgCount;
    private static int commandCharIndex;
    private static int secondCommandPrefix;
    private static long keyMaterial;
    private static long secondProbeKeyLow;
    private static int prefixedCommandCount;
    private static int separatorBits;
    private static int encodedStringCount;
    /**
     * Base64 ciphertexts, written only by initEncodedStrings and read by method a.
     */
    private static String[] encodedStrings;
    private static int prefixChar;
    private static int fourthCommandPrefix;
    private static int prefixedSecondIndex;
    private static int prefixedFourthIndex;
    private static int firstListenerArgCount;
    private static int prefixedThirdIndex;
    /**
     * This is the only static field set in its own declaration, which runs before the static block
     * below.
     */
    private static int firstCommandSuffix = (1660944384 >>> 24 | 1660944384 << ~24 + 1) & ~0;
    private static int secondListenerArgCount;
    private static int firstProbeArgCount;

    static {
        // Each value is a bit rotation or bit reversal of a literal. Java masks shift distances to
        // the low five bits for int, so for example >>> 248 shifts by 248 mod 32 = 24.
        // secondCommandSuffix and fourthCommandSuffix come from the same expression and so hold
        // the same character.
        secondCommandSuffix = Integer.reverse(-973078528);
        thirdCommandSeparator = (116 >>> 1 | 116 << ~1 + 1) & ~0;
        thirdCommandSuffix = (1660944384 >>> 248 | 1660944384 << ~248 + 1) & ~0;
        fourthCommandSeparator = (3801088 >>> 144 | 3801088 << -144) & ~0;
        fourthCommandSuffix = Integer.reverse(-973078528);
        commandCount = 64 >>> 4 | 64 << -4;
        firstIndex = (0 >>> 73 | 0 << -73) & ~0;
        secondIndex = Integer.reverse(Integer.MIN_VALUE);
        thirdIndex = 67108864 >>> 121 | 67108864 << ~121 + 1;
        fourthIndex = Integer.reverse(-1073741824);
        prefixedCommandCount = Integer.reverse(536870912);
        prefixedFirstIndex = Integer.reverse(0);
        firstCommandPrefix = (3080192 >>> 80 | 3080192 << -80) & ~0;
        prefixedSecondIndex = Integer.reverse(Integer.MIN_VALUE);
        secondCommandPrefix = 24064 >>> 137 | 24064 << -137;
        prefixedThirdIndex = (16384 >>> 77 | 16384 << -77) & ~0;
        thirdCommandPrefix = Integer.reverse(-201326592);
        prefixedFourthIndex = 98304 >>> 175 | 98304 << ~175 + 1;
        fourthCommandPrefix = 96256 >>> 107 | 96256 << -107;
        firstProbeIndex = Integer.reverse(0);
        firstProbeKeyHigh = Long.reverse(-5147197212112076735L);
        firstProbeKeyLow = Long.reverse(8502796096475496448L);
        firstProbeArgCount = Integer.reverse(0);
        firstListenerArgCount = Integer.reverse(0);
        secondProbeIndex = Integer.reverse(Integer.MIN_VALUE);
        secondProbeKeyHigh = Long.reverse(-5147197212112076735L);
        secondProbeKeyLow = Long.reverse(8502796096475496448L);
        secondProbeArgCount = Integer.reverse(0);
        secondListenerArgCount = Integer.reverse(0);
        cancelPlayerCommands = Integer.reverse(0);
        cancelServerCommands = Integer.reverse(0);
        commandCharIndex = Integer.reverse(0);
        slashChar = (1577058304 >>> 185 | 1577058304 << ~185 + 1) & ~0;
        prefixChar = Integer.reverse(-201326592);
        separatorBits = Integer.reverse(1073741824);
        separatorMask = -1 >>> 78 | -1 << -78;
        separatorKey = Long.reverse(-3561930143277662143L);
        firstTokenIndex = (0 >>> 94 | 0 << -94) & ~0;
        emptyCommandResult = (0 >>> 42 | 0 << ~42 + 1) & ~0;
        decodedStringCount = Integer.reverse(-1073741824);
        encodedStringCount = Integer.reverse(-1073741824);
        // Both arrays must exist before initEncodedStrings runs, since it writes into
        // encodedStrings; decodedStrings starts with every entry null.
        decodedStrings = new String[decodedStringCount];
        encodedStrings = new String[encodedStringCount];
        // This call must stay last in the block, after the arrays are allocated.
        initEncodedStrings();
    }

    public CommandBlocker(AntiBotPlugin2 plugin) {
        // Locale.ENGLISH keeps lowercasing independent of the server's default locale, so the
        // labels match what isBlockedCommand lowercases the same way.
        String pluginName = plugin.getPluginName().toLowerCase(Locale.ENGLISH);
        String actionName = plugin.getSettings().getCommandSettings().getActionName()
                .toLowerCase(Locale.ENGLISH);
        // The four labels are the name plus a suffix; the name, action and a suffix; name,
        // separator, name and suffix; and name, separator, name, action and suffix.
        String playAntiBot = pluginName + (char) firstCommandSuffix;
        String playAntiBotAction = pluginName + actionName + (char) secondCommandSuffix;
        String antiBotReload = pluginName + (char) thirdCommandSeparator + pluginName + (char) thirdCommandSuffix;
        String antiBotActionReload = pluginName + (char) fourthCommandSeparator + pluginName + actionName
                + (char) fourthCommandSuffix;
        // The four index fields must be distinct and below commandCount. Otherwise a slot stays
        // null or the store throws ArrayIndexOutOfBoundsException.
        String[] commands = new String[commandCount];
        commands[firstIndex] = playAntiBot;
        commands[secondIndex] = playAntiBotAction;
        commands[thirdIndex] = antiBotReload;
        commands[fourthIndex] = antiBotActionReload;
        playerCommandSet = CollectionHelper.setOf(commands);
        // Same commands, prefixed for matching typed command lines
        String[] prefixedCommands = new String[prefixedCommandCount];
        // A char added to a String concatenates instead of adding numbers, so each entry is one
        // prefix character followed by the bare label.
        prefixedCommands[prefixedFirstIndex] = (char) firstCommandPrefix + playAntiBot;
        prefixedCommands[prefixedSecondIndex] = (char) secondCommandPrefix + playAntiBotAction;
        prefixedCommands[prefixedThirdIndex] = (char) thirdCommandPrefix + antiBotReload;
        prefixedCommands[prefixedFourthIndex] = (char) fourthCommandPrefix + antiBotActionReload;
        serverCommandSet = CollectionHelper.setOf(prefixedCommands);
    }

    // Bootstrap that links the dynamic call sites to the string decryptor "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the call-site type, so the site's target type
            // equals the type that createSite checks against.
            return new MutableCallSite(lookup.findStatic(CommandBlocker.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorCodec.unscramble("",
                    (byte) 88, 68), CommandBlocker.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The lookup name and type go into the message. createSite then wraps this
            // RuntimeException in a BootstrapMethodError because it is not an Error.
            throw new RuntimeException(StringDecoderA.decode("",
                    (byte) 88, 65) + name
                    + MessageCodec.reveal("", (byte) 88, 70)
                    + type.toString(), e);
        }
    }

    @Override
    public void checkSender(Object sender) {
        // The interface's own check runs first; after it, a sender that is not an AntiBotPlugin2
        // fails the cast with ClassCastException.
        PluginEventRegistrar.super.checkSender(sender);
        AntiBotPlugin2 plugin = (AntiBotPlugin2) sender;
        // The probe key is the XOR of two fields. The second probe computes the same key the same
        // way but reads a different index, so it yields a different string.
        if (ReflectionHelper.isClassPresent(decryptFirst(firstProbeIndex, firstProbeKeyHigh ^ firstProbeKeyLow),
                new String[firstProbeArgCount])) {
            // The empty-length ObjectConsumer array fills the varargs parameter of
            // registerListener.
            plugin.registerListener(new CommandFilterListener(playerCommandSet),
                    new ObjectConsumer[firstListenerArgCount]);
        }
        if (ReflectionHelper.isClassPresent(decryptSecond(secondProbeIndex, secondProbeKeyHigh ^ secondProbeKeyLow),
                new String[secondProbeArgCount])) {
            plugin.registerListener(new AntiBotTabFilter(playerCommandSet),
                    new ObjectConsumer[secondListenerArgCount]);
        }
    }

    /**
     * At MONITOR priority this runs after lower-priority handlers. Passing the flag straight to
     * setCancelled can therefore clear a cancellation that an earlier handler set, as well as set
     * one.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        if (isBlockedCommand(event.getMessage())) {
            event.setCancelled(cancelPlayerCommands != 0);
        }
    }

    // Decrypts and caches the string stored at the given index
    private static String a(int idx, long keyPart) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The same constant mask is applied in initEncodedStrings, so callers pass a key part that
        // has already been combined with it.
        long key = keyPart ^ 0x6eL ^ 0x57654efdb44cae73L;
        if (decodedStrings[idx] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorMessages2.decode("",
                        (byte) 121, 65));
            }
            // The 64-bit key is split big-endian: shifting left by i*8 and then taking the top
            // byte gives byte i. For example, 0x0102030405060708 becomes bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // The IV is eight zero bytes, so decryption depends only on the index's ciphertext and
            // the derived key.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // Ciphertext is Base64-decoded, decrypted and read as UTF-8. The result is stored so
            // that later calls with the same index skip the cipher.
            decodedStrings[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[idx])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[idx];
    }

    private static void initEncodedStrings() {
        try {
            keyMaterial = -9078213514939692771L;
            // The key is derived from keyMaterial with the same XOR mask that method a uses.
            long key = keyMaterial ^ 0x57654efdb44cae73L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The loop runs once, with i = 0, which fills encodedStrings entries 0 through 2.
            int rounds = 1;
            for (int i = 0; i < rounds; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = StringDecoderC3.unmask("",
                                (byte) 126, 69);
                        encodedStrings[1] = ErrorMessages2.reveal("",
                                (byte) 126, 70);
                        encodedStrings[2] = StringDecoderA.decipher("",
                                (byte) 126, 67);
                        break;
                    case 1:
                        encodedStrings[0] = ErrorMessages3.reveal("",
                                (byte) 126, 70);
                        encodedStrings[1] = ErrorMessages2.unmask("",
                                (byte) 126, 69);
                        encodedStrings[2] = ResourceStrings.unscramble("",
                                (byte) 126, 68);
                        break;
                    case 2:
                        encodedStrings[0] = StringVault.decode("",
                                (byte) 126, 65);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderC3.decode("",
                                (byte) 126, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any throwable, checked or not, escapes without being wrapped here. Since this runs
            // from the static block, a checked exception turns into ExceptionInInitializerError at
            // class load.
            throw rethrowUnchecked(thrown);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onServerCommand(ServerCommandEvent event) {
        if (event instanceof Cancellable) {
            if (isBlockedCommand(event.getCommand())) {
                // Matching is the same as on the player path; only the flag that decides the
                // cancelled value differs.
                event.setCancelled(cancelServerCommands != 0);
            }
        }
    }

    private boolean isBlockedCommand(String command) {
        // Empty input returns the emptyCommandResult flag without splitting.
        if (command.isEmpty()) {
            return emptyCommandResult != 0;
        }
        // When the first character is not slashChar, prefixChar is prepended. A line typed with or
        // without its leading character then reaches the same lookup form used by
        // serverCommandSet.
        if (command.charAt(commandCharIndex) != slashChar) {
            command = (char) prefixChar + command;
        }
        // The delimiter is fetched on every call, but method a caches it after the first
        // decryption. split treats it as a regular expression.
        String delimiter = decryptSeparator(separatorBits & separatorMask, separatorKey);
        String[] args = command.split(delimiter);
        // split drops trailing empty strings, so a line made only of delimiter matches yields an
        // empty array; this guard falls back to the empty-input result.
        if (args.length > 0) {
            // Only the first token is lowercased and compared; any arguments after the label never
            // affect the outcome.
            String commandLabel = args[firstTokenIndex].toLowerCase(Locale.ENGLISH);
            return serverCommandSet.contains(commandLabel);
        }
        return emptyCommandResult != 0;
    }

    /**
     * T is inferred as an unchecked type at each call site, so the compiler demands no throws
     * clause. The RuntimeException return type lets callers write throw for flow analysis, yet the
     * method itself never returns.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Slot 0 holds this site. Once a LinkageError is stored, every later call rethrows that same
     * error through get() and does not retry linking.
     */
    private static String decryptFirst(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(0, CallSiteCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "",
                        siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type, which createSite has already
            // checked against siteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.passThrough(thrown);
        }
    }

    /**
     * Slot 1 holds the bootstrap handle that all three call sites share. Reflective lookup
     * failures are turned into LinkageErrors by failure, so they are cached the same way.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1,
                        MethodHandles.lookup().findStatic(CommandBlocker.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * This matches the bootstrap method's signature: Lookup, String and MethodType in, Object out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * This matches method a's signature, int and long in, String out, and is the type each call
     * site must have.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 2 is a site separate from decryptFirst's, although bootstrap links both to the same
     * target.
     */
    private static String decryptSecond(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "",
                        siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.passThrough(thrown);
        }
    }

    /**
     * Slot 3 holds the site isBlockedCommand uses to get its split delimiter.
     */
    private static String decryptSeparator(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(3, CallSiteCell.createSite(bootstrapHandle(), MethodHandles.lookup(), "",
                        siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.passThrough(thrown);
        }
    }

    /**
     * Each cell holds either a linked value or the LinkageError that linking produced, never
     * replaced once stored. The four slots of cells are the three call sites and the shared
     * bootstrap handle.
     */
    private static final class CallSiteCell {

        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(4);

        final Object value;

        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int slot, Object value, LinkageError error) {
            // compareAndSet keeps whichever cell is stored first. A thread that loses the race
            // gets the winner's cell back, so all callers share one outcome per slot.
            cells.compareAndSet(slot, null, new CallSiteCell(value, error));
            return cells.get(slot);
        }

        Object get() {
            // A stored error is rethrown on every access, so a failed link fails the same way each
            // time.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object createSite(MethodHandle bootstrap, Object... args) {
            try {
                // args are the lookup, name and type. The result is rejected unless it is a
                // CallSite whose target type equals args[2].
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

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take at least two parameters, the first being a Lookup. The
                // value it returns is passed through an identity handle of the class in args[2],
                // which converts it to that type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            // A LinkageError cause is returned as is. Otherwise the exception type picks
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
            // IncompatibleClassChangeError, with the original cause, or the exception itself,
            // attached.
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError l = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                l = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                l = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                l = new NoSuchFieldError(e.getMessage());
            }
            l.initCause(e.getCause() == null ? e : e.getCause());
            return l;
        }

        /**
         * This is the same unchecked rethrow as rethrowUnchecked, used so the call-site helpers
         * can pass any Throwable up unchanged.
         */
        static <T extends Throwable> RuntimeException passThrough(Throwable t) throws T {
            throw (T) t;
        }
    }
}
