/*
 * Keeps the plugin's own commands from staying cancelled. MONITOR-priority handlers for player and
 * console commands compare the command's first word against four slash-prefixed names. The
 * constructor builds those names from the plugin prefix and the configured suffix, and a match
 * clears the cancelled flag. register also adds a chat listener and a tab-complete listener that
 * share the slash-less names, each only when a class checker finds a given class. Strings such as
 * the split delimiter and those class names come from an encoded table that the static initializer
 * fills; each is decrypted on first use through method handles that are linked once and cached in
 * a four-slot atomic array.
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

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.server.ServerCommandEvent;

/**
 * {@link CommandBlocker} un-cancels the plugin's own commands.
 */
public class CommandBlocker implements AntiBotListener3 {
    /**
     * The four command names without a leading slash, lowercased; handed to PlayerMessage and
     * TabCompleteFilter in register.
     */
    private final Set<String> commandSet;
    /**
     * The same four names with a leading '/', matched against the lowercased first word of each
     * command line.
     */
    private final Set<String> blockedCommands;

    // decrypted strings, filled lazily from the encoded ones
    private static String[] decoded;
    private static String[] encoded;
    /**
     * Set inside loadEncoded and mixed into the key used there.
     */
    private static long baseKey;

    static {
        // Three slots each, matching indices 0 to 2; loadEncoded needs the arrays to exist before
        // it writes them.
        decoded = new String[3];
        encoded = new String[3];
        loadEncoded();
    }

    /**
     * Empty input returns false. Otherwise a '/' is added when missing, so console lines compare
     * like player lines. With prefix "ab" and suffix "pro", console input "AB:ABC" becomes
     * "/AB:ABC" and then "/ab:abc", which is in blockedCommands.
     */
    private boolean isBlockedCommand(String commandLine) {
        if (!commandLine.isEmpty()) {
            if (commandLine.charAt(0) != '/') {
                commandLine = '/' + commandLine;
            }
            // The delimiter is the string decrypted from slot 2 through delimiterSite.
            String[] parts = commandLine.split(delimiterSite(2, Long.reverse(8699844322168021613L)));
            // split can yield no pieces when the line consists only of delimiters, so the empty
            // array falls through to false.
            if (parts.length > 0) {
                // Locale.ENGLISH keeps lowercasing independent of the server's default locale.
                String command = parts[0].toLowerCase(Locale.ENGLISH);
                return blockedCommands.contains(command);
            }
        }
        return false;
    }

    // Decrypts the encoded string at the given index and caches the result
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The passed key is mixed with two constants; the 64-bit result becomes the eight key
        // bytes.
        long derivedKey = key ^ 0x14L ^ 0xffbc779e5205c501L;
        // Decryption runs only on the first request for an index; later calls return the stored
        // text.
        if (decoded[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // Algorithm names are built from byte arrays; any failure to obtain them becomes a
                // RuntimeException with a message from ErrorTexts.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorTexts.decode("",
                        (byte) 68, 68));
            }
            // Splits the long big-endian: shifting left by 8*i and then unsigned-right by 56
            // isolates byte i, so 0x0102030405060708 gives {1,2,3,4,5,6,7,8}.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with a DES key spec and an IV of eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored slot is Base64-decoded, decrypted, read as UTF-8 and cached.
            decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
        }
        return decoded[index];
    }

    /**
     * Runs once from the static initializer and fills the encoded table that a() later reads.
     */
    private static void loadEncoded() {
        try {
            baseKey = -5313015984692380406L;
            // The key bytes are derived the same way a() derives them, starting from baseKey here.
            long key = baseKey ^ 0xffbc779e5205c501L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        // Each slot comes from a different text source, called with the same byte
                        // and a per-slot number.
                        encoded[0] = CipherTexts.decode("",
                                (byte) 30, 70);
                        encoded[1] = EncodedTexts.decode("",
                                (byte) 30, 66);
                        encoded[2] = PackedTexts.decode("",
                                (byte) 30, 68);
                        break;
                    case 1:
                        encoded[0] = LinkTexts.decode("",
                                (byte) 30, 67);
                        encoded[1] = StoredTexts.decode("",
                                (byte) 30, 65);
                        encoded[2] = SpareTexts.decode("",
                                (byte) 30, 70);
                        break;
                    case 2:
                        encoded[0] = DescriptorTexts.decode("",
                                (byte) 30, 69);
                        break;
                    case 4:
                        encoded[0] = SpareTexts.resolve("",
                                (byte) 30, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets any throwable, checked ones included, leave the initializer unwrapped
            // by this code; the JVM still wraps non-Error throwables from static init in
            // ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    /**
     * With prefix "ab" and suffix "pro", the sets hold abc, abproc, ab:abc and ab:abproc, with and
     * without '/'. Both parts are lowercased so they match the lowercased input.
     */
    public CommandBlocker(AntiBotLoader plugin) {
        String name = plugin.getCommandPrefix().toLowerCase(Locale.ENGLISH);
        String suffix = plugin.getContext().getSettings().getCommandSuffix()
                .toLowerCase(Locale.ENGLISH);
        String shortCommand = name + 'c';
        String suffixedCommand = name + suffix + 'c';
        String namespacedCommand = name + ':' + name + 'c';
        String namespacedSuffixedCommand = name + ':' + name + suffix + 'c';
        String[] commands = new String[4];
        commands[0] = shortCommand;
        commands[1] = suffixedCommand;
        commands[2] = namespacedCommand;
        commands[3] = namespacedSuffixedCommand;
        commandSet = CollectionUtil.setOf(commands);
        String[] slashCommands = new String[4];
        slashCommands[0] = '/' + shortCommand;
        slashCommands[1] = '/' + suffixedCommand;
        slashCommands[2] = '/' + namespacedCommand;
        slashCommands[3] = '/' + namespacedSuffixedCommand;
        blockedCommands = CollectionUtil.setOf(slashCommands);
    }

    /**
     * MONITOR runs after all other priorities, so clearing the flag here overrides cancellation by
     * earlier handlers.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerCommand(PlayerCommandPreprocessEvent event) {
        if (isBlockedCommand(event.getMessage())) {
            // Only ever clears the flag; non-matching commands keep whatever state earlier
            // handlers set.
            event.setCancelled(false);
        }
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onServerCommand(ServerCommandEvent event) {
        // setCancelled is called only when the event reports itself Cancellable.
        if (event instanceof org.bukkit.event.Cancellable && isBlockedCommand(event.getCommand())) {
            event.setCancelled(false);
        }
    }

    @Override
    public void register(Object cons) {
        // The interface's own registration runs first; the cast requires an AntiBotLoader,
        // otherwise it throws ClassCastException.
        AntiBotListener3.super.register(cons);
        AntiBotLoader container = (AntiBotLoader) cons;

        // firstClassSite yields the decrypted class name for index 0; the listener is registered
        // only if that class is found.
        if (ClassChecker.hasClass(firstClassSite(0,
                Long.reverse(5817540560650904173L) ^ Long.reverse(2882303761517117440L)), new String[0])) {
            container.registerListener(new PlayerMessage(commandSet), new ChatMessageType2[0]);
        }
        // The same check with index 1 through the slot-3 site, gating the tab-complete filter.
        if (ClassChecker.hasClass(secondClassSite(1,
                Long.reverse(5817540560650904173L) ^ Long.reverse(2882303761517117440L)), new String[0])) {
            container.registerListener(new TabCompleteFilter(commandSet), new ChatMessageType2[0]);
        }
    }

    // Links the string call sites to the decrypting method
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Links a MutableCallSite to a static method of this class, named by a one-byte string
        // with a descriptor decoded from DescriptorTexts, adapted by asType to the requested
        // (int,long)String type. A lookup failure is rethrown with the site name and type in the
        // message.
        try {
            return new MutableCallSite(lookup.findStatic(CommandBlocker.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorTexts.resolve("",
                    (byte) 111, 66), CommandBlocker.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(DescriptorTexts.resolve("",
                    (byte) 111, 66) + name + LinkTexts.resolve("", (byte) 111, 66)
                    + type.toString(), e);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so checked throwables escape without a
     * throws clause; the return type only lets callers write "throw rethrow(x)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Slot 0 caches the linked site. The first call links it through the bootstrap handle, and a
     * LinkageError is stored so every later call rethrows the same error.
     */
    private static String delimiterSite(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int,long)String shape, hence the casts. The index and
            // key reach a(), which returns the decrypted text.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the handle to the bootstrap method. Reflective failures are turned into the
     * matching LinkageError by failure before being stored.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1,
                        MethodHandles.lookup().findStatic(CommandBlocker.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrap's signature: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The shape shared by a() and every cached site: (int, long) returning String.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as delimiterSite, using slot 2.
     */
    private static String firstClassSite(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same pattern using slot 3; slots 0 to 3 are the delimiter site, bootstrap handle, and the
     * two class-name sites.
     */
    private static String secondClassSite(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, so a result is cached even
     * on failure.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(4);

        final Object value;

        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first stored result. Reading the slot back makes racing
         * threads all use that winner.
         */
        static CallSiteLinker keep(int idx, Object value, LinkageError error) {
            cells.compareAndSet(idx, null, new CallSiteLinker(value, error));
            return cells.get(idx);
        }

        /**
         * A stored error is thrown on every access, never the null value beside it.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args are (lookup, name, type). The result must be a CallSite whose target type equals
         * args[2]. Errors pass through; other throwables are wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap handle with at least two parameters and a Lookup first. The result
         * passes through an identity handle of the class in args[2], which checks its type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                MethodHandle identity = MethodHandles.identity((Class)args[2]);
                Object target = bootstrap.invokeWithArguments(args);
                return identity.invoke(target);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError, for example
         * NoSuchMethodException to NoSuchMethodError. Later checks override earlier ones, and the
         * underlying cause, or else the exception itself, becomes the cause.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                result = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(cause.getMessage());
            }
            result.initCause((cause.getCause() == null) ? cause : cause.getCause());
            return result;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used for failures from invoking the cached
         * sites.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
