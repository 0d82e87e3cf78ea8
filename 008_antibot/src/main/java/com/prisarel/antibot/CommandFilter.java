/*
 * Listens to player and console command events at MONITOR priority and runs each command through
 * isBlocked, which lowercases the first word and compares it with two aliases built in the
 * constructor from the plugin name and the configured main command. The word separator comes from
 * decryptSite, which links a call site once through the bootstrap method c to the static method a.
 * Method a Base64-decodes an entry of encryptedCache, decrypts it with a key made through
 * DESKeySpec, and keeps the text in decryptedCache. CallSiteLinkage holds the linked call site and
 * the bootstrap handle in a two-slot atomic array, so each is resolved once or its linkage error
 * is rethrown. The static initializer must fill encryptedCache before any decryption runs.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.event.EventHandler;

public class CommandFilter implements ConfigurableListener {

    // Bootstrap for the dynamic call site; it links to the static string decryptor "a".
    static Object c(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        // Resolves the static method through the class loader, adapts it with asType to the type
        // the caller asked for, and wraps it in a MutableCallSite; asType throws if the shapes
        // cannot be converted.
        try {
            return new MutableCallSite(lookup.findStatic(CommandFilter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Decryptor.decode("\u04a9\u04cb\u04cd\u04ad\u04d1\u04f0\u04e8\u04fe\u04ea\u04b9\u04f7\u04ed\u04fb\u04f5\u04be\u04e3\u0505\u0504\u04fc\u0502\u04fc\u04d1", (byte) 68, 67), CommandFilter.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            // Any lookup or conversion failure is wrapped with the requested name and type, so the
            // failing link can be identified from the message.
            throw new RuntimeException(Decoder5.decode("\u0563\u0570\u056f\u0532\u0572\u056e\u0569\u0572\u057d\u056c\u0539\u056c\u057a\u0581\u0577\u0571\u057f\u0585\u0541\u08c9\u08d0\u08dc\u08dc\u08ba\u08d1\u08ce\u08d7\u08c3\u08bf\u08d1\u08b9\u0559", (byte) 68, 70) + string + CipherMessageDecoder.decode("\u0141", (byte) 68, 66) + methodType.toString(), exception);
        }
    }

    /**
     * Both aliases are stored lowercased because isBlocked lowercases the command word before
     * comparing with equals.
     */
    final String mainAlias, fullAlias;

    public CommandFilter(AntiBotBootstrap antiBot) {
        String loweredName = antiBot.getPluginName().toLowerCase(Locale.ENGLISH);
        String loweredMainCommand = antiBot.getSettings().getCommands().getMainCommand().toLowerCase(Locale.ENGLISH);
        // The alias is the lowercased plugin name between two character constants.
        mainAlias = (char) openChar + loweredName + (char) closeChar;
        // The full alias joins the plugin name and main command with no separator between them, so
        // for a matching command they must appear as one word.
        fullAlias = (char) prefixChar + loweredName + loweredMainCommand + (char) suffixChar;
    }

    @EventHandler(priority = org.bukkit.event.EventPriority.MONITOR)
    public void onPlayerCommand(org.bukkit.event.player.PlayerCommandPreprocessEvent event) {
        String command = event.getMessage();
        if (isBlocked(command)) {
            // This sets the cancelled state to the flag rather than only cancelling, so a zero
            // flag clears a cancellation made by an earlier listener.
            event.setCancelled(cancelPlayer != 0);
        }
    }

    // Checks whether the first word of the command is one of this plugin's own aliases.
    final boolean isBlocked(String command) {
        // An empty command skips parsing and goes straight to the fallbackBlock result.
        if (!command.isEmpty()) {
            if (command.charAt(zeroIndex) != slashChar) {
                // Adds the lead character when the command does not start with the slash constant,
                // so console input and chat-style input are compared in the same form.
                command = (char) leadChar + command;
            }
            // The separator is decrypted on first use and then read from decryptedCache;
            // splitLimit is the cache index and separatorKey is mixed into the decryption key.
            String[] args = command.split(decryptSite(splitLimit, separatorKey));
            // String.split drops trailing empty strings, so a command made only of separator
            // matches gives an empty array and falls through to fallbackBlock.
            if (args.length > 0) {
                String cmd = args[commandIndex].toLowerCase(Locale.ENGLISH);
                // A word that matches neither alias gives the allowConsole bit, and a word
                // matching either alias gives the allowPlayer bit; only the lowest bit of each
                // flag is tested.
                if (!cmd.equals(mainAlias) && !cmd.equals(fullAlias) ? (allowConsole & 1) != 0 : (allowPlayer & 1) != 0) {
                    return true;
                }
                return false;
            }
        }
        return fallbackBlock != 0;
    }

    @EventHandler(priority = org.bukkit.event.EventPriority.MONITOR)
    public void onServerCommand(org.bukkit.event.server.ServerCommandEvent event) {
        String command = event.getCommand();
        if (isBlocked(command)) {
            // Console commands use the same check as player commands but take their cancel state
            // from cancelConsole.
            event.setCancelled(cancelConsole != 0);
        }
    }

    /**
     * Each expression of the form x >>> n | x << -n rotates x right by n, with the shift distance
     * reduced to its low five bits; these ints serve as characters, indexes and flags, and a flag
     * counts as true when nonzero.
     */
    static int openChar = (96256 >>> 11 | 96256 << -11) & ~0, closeChar = 415236096 >>> 118 | 415236096 << -118;

    static int cancelPlayer = Integer.reverse(0), cancelConsole = Integer.reverse(0);

    static int prefixChar = Integer.reverse(-201326592), slashChar = Integer.reverse(-201326592);

    static int leadChar = (24064 >>> 233 | 24064 << ~233 + 1) & ~0, splitLimit = (0 >>> 227 | 0 << ~227 + 1) & ~0;

    static int zeroIndex = (0 >>> 150 | 0 << -150) & ~0, commandIndex = Integer.reverse(0);

    static int suffixChar = Integer.reverse(-973078528), allowPlayer = 268435456 >>> 156 | 268435456 << -156;

    static int allowConsole = 0 >>> 185 | 0 << ~185 + 1, fallbackBlock = 0 >>> 240 | 0 << ~240 + 1;
    /**
     * separatorKey is combined with the fixed mask inside a, and cipherKey is assigned in
     * initCaches.
     */
    static long separatorKey = Long.reverse(2487598657866849276L), cipherKey;

    static int cacheSize = (16777216 >>> 56 | 16777216 << ~56 + 1) & ~0, keyCount = (1 >>> 0 | 1 << -0) & ~0;
    /**
     * Any index passed to a must be valid in both arrays, because a reads encryptedCache at the
     * same index as decryptedCache.
     */
    static String[] decryptedCache = new String[cacheSize], encryptedCache = new String[keyCount];

    static {
        // Static fields initialize in textual order, so this block runs after the arrays above
        // exist; moving it earlier would make initCaches write to null arrays.
        initCaches();
    }

    // Decrypts the cached DES-encrypted string at the given index on first use.
    private static String a(int codec, long dataType) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The real key is the caller's value XORed with two fixed masks; a different dataType
        // gives a different key and the decryption fails.
        long key = dataType ^ 0x28L ^ 0xcec492cfc7be998cL;
        // Only the first call for an index decrypts; concurrent first calls may each decrypt and
        // write the same text.
        if (decryptedCache[codec] == null) {
            Cipher cipherInstance;
            SecretKeyFactory factoryInstance;
            try {
                cipherInstance = javax.crypto.Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                factoryInstance = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                // A missing cipher or key factory becomes an unchecked exception, so callers of a
                // see only RuntimeException for this case.
                throw new RuntimeException(ChatStrings.decode("\u04d5\u04e2\u04e1\u04a4\u04e4\u04e0\u04db\u04e4\u04ef\u04de\u04ab\u04de\u04ec\u04f3\u04e9\u04e3\u04f1\u04f7\u04b3\u083b\u0842\u084e\u084e\u082c\u0843\u0840\u0849\u0835\u0831\u0843\u082b", (byte) 63, 67));
            }
            // The long is split big-endian into eight bytes, for example 0x0102030405060708
            // becomes 1, 2, 3, 4, 5, 6, 7, 8.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> (0 ^ 0x38));
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV must be eight bytes to match the cipher's
            // block size or init throws.
            cipherInstance.init(2, factoryInstance.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64, so it is decoded to bytes before decryption and the
            // result is read as UTF-8.
            decryptedCache[codec] = new String(cipherInstance.doFinal(Base64.getDecoder().decode(encryptedCache[codec])), StandardCharsets.UTF_8);
        }
        return decryptedCache[codec];
    }

    /**
     * T is inferred as an unchecked type at the call site, so checked exceptions escape without
     * being declared; returning RuntimeException lets callers write throw rethrow(...) to end
     * control flow.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
        throw (T) exception;
    }

    private static void initCaches() {
        try {
            cipherKey = 4601033491081961836L;
            long key = cipherKey ^ 0xcec492cfc7be998cL;
            Cipher cipherInstance = javax.crypto.Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory factoryInstance = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> (0 ^ 0x38));
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipherInstance.init(2, factoryInstance.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            // With count 1 the loop visits only position 0, which stores the encrypted entry at
            // index 0.
            for (int cachePosition = 0; cachePosition < count; cachePosition++) {
                switch (cachePosition) {
                    case 0: {
                        encryptedCache[0] = Decoder6.decode("\u0176\u018b\u015a\u0171\u018e\u016d\u019b\u019e\u0191\u019b\u0169\u016f", (byte) 84, 66);
                        break;
                    }
                    case 1: {
                        encryptedCache[0] = CountDecoder.decode("\u0555\u0578\u055c\u0569\u0582\u058c\u0577\u054f\u0551\u057a\u054a\u0558", (byte) 84, 69);
                        break;
                    }
                    case 2: {
                        encryptedCache[0] = BitDecoder.decode("\u0584\u0572\u055c\u0557\u0578\u055f\u055a\u058b\u0587\u0562\u056b\u0570\u0593\u0561\u0572\u0599\u0588\u0588\u0575\u0596\u056e\u0576\u0563\u0564", (byte) 84, 69);
                        break;
                    }
                    case 4: {
                        encryptedCache[0] = CodeDecoder.decode("\u0180\u017d\u0190\u0161\u0197\u019d\u0198\u01a0\u0186\u0160\u017b\u0194\u0189\u019b\u0182\u0182\u017c\u01a1\u0186\u0193\u0192\u01b3\u017a\u017b", (byte) 84, 65);
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        catch (Throwable c) {
            // Rethrown unchanged, any failure here aborts class initialization, and the JVM wraps
            // non-Error exceptions in ExceptionInInitializerError.
            throw rethrow(c);
        }
    }

    private static String decryptSite(int res, long k2) {
        // Slot 0 caches the linked call site; a failed link is cached too, so later calls rethrow
        // the same LinkageError instead of retrying.
        CallSiteLinkage link = CallSiteLinkage.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            }
            catch (LinkageError error) {
                link = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call shape (int, long) returning String to match the target
            // exactly, which the String cast and argument types ensure.
            return (String) ((CallSite) link.get()).getTarget().invokeExact(res, k2);
        }
        catch (Throwable error) {
            // pass rethrows the target's exception unchanged, including checked ones, without
            // wrapping it.
            throw CallSiteLinkage.pass(error);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the handle to the bootstrap method c, looked up with the (Lookup, String,
        // MethodType) Object shape.
        CallSiteLinkage link = CallSiteLinkage.cells.get(1);
        if (link == null) {
            try {
                link = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CommandFilter.class, "c", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError so they can be
                // stored and rethrown like a linkage failure.
                link = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            }
            catch (LinkageError error) {
                link = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] protos = new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
        return MethodType.methodType(Object.class, protos);
    }

    private static MethodType siteType() {
        Class<?>[] protos = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, protos);
    }

    private static final class CallSiteLinkage {

        /**
         * Exactly one of value and error is set by each keep call shown here; get throws the error
         * when it is present.
         */
        final Object value;
        final LinkageError error;

        static final AtomicReferenceArray<CommandFilter.CallSiteLinkage> cells = new AtomicReferenceArray(2);

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CommandFilter.CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            CommandFilter.CallSiteLinkage previous;
            previous = new CommandFilter.CallSiteLinkage(value, error);
            // compareAndSet installs the record only if the slot is still empty, and the slot is
            // then read back, so racing threads all use the first stored record.
            cells.compareAndSet(slot, null, previous);
            return (CommandFilter.CallSiteLinkage) cells.get(slot);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle factory, Object... args) {
            try {
                Object value = factory.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) value;
                // args[2] is the expected MethodType, and a site whose target has any other type
                // is rejected before it is cached.
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            }
            catch (Error e) {
                // Errors pass through unchanged, while other throwables from the bootstrap are
                // wrapped in BootstrapMethodError.
                throw e;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle factory, Object... args) {
            try {
                if (factory.type().parameterCount() < 2 || factory.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                java.lang.Class<?> owner = (java.lang.Class<?>) args[2];
                return (Object) java.lang.invoke.MethodHandles.identity(owner).invoke(factory.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            LinkageError replacement;
            // An existing LinkageError cause is returned as is; otherwise the exception kind picks
            // the error, for example a NoSuchMethodException with no cause becomes a
            // NoSuchMethodError whose cause is that exception.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) (replacement = (LinkageError) cause.getCause());
            }
            else {
                replacement = new IncompatibleClassChangeError(cause.getMessage());
                if (cause instanceof IllegalAccessException) {
                    replacement = new IllegalAccessError(cause.getMessage());
                }
                if (cause instanceof NoSuchMethodException) {
                    replacement = new NoSuchMethodError(cause.getMessage());
                }
                if (cause instanceof NoSuchFieldException) {
                    replacement = new NoSuchFieldError(cause.getMessage());
                }
                replacement.initCause(cause.getCause() == null ? cause : cause.getCause());
                return replacement;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }
}
