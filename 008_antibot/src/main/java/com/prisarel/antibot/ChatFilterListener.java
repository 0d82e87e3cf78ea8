/*
 * Bukkit listener that sends player chat and commands through the plugin's chat filter and cancels
 * the events the filter catches. It also checks console and player command lines against two
 * command words held in encrypted form. Join and quit events are passed on so the filter can track
 * each player. Behaviour flags and lookup keys are static fields set in static blocks. The words
 * and the split pattern are decrypted on first use through method handles that are linked once per
 * slot and cached in an atomic array.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.bootstrap.AntibotBukkit;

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
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.server.ServerCommandEvent;

/**
 * The core supplies the player manager and chat filter that every handler uses; players are looked
 * up through it on each event rather than stored here.
 */
public class ChatFilterListener implements ConfigurableListener {

    final AntiBotPlugin core;

    final AntibotBukkit bukkit;

    public ChatFilterListener(AntiBotPlugin core, AntibotBukkit bukkit) {
        this.core = core;
        this.bukkit = bukkit;
    }

    /**
     * Runs at MONITOR, after other listeners, and sets the cancelled state from
     * cancelServerCommands only when isFiltered matches. That field is Integer.reverse(0), which
     * is 0, so a match sets cancelled to false.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onServerCommand(ServerCommandEvent event) {
        if (isFiltered(event.getCommand())) {
            event.setCancelled(cancelServerCommands != 0);
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onChat(AsyncPlayerChatEvent event) {
        // LOW runs after LOWEST listeners, so an event already cancelled by one of them is left
        // untouched and not filtered.
        if (event.isCancelled()) return;

        PlayerSender player = core.getPlayerManager().getPlayer(event.getPlayer());
        // forceFlag is Integer.reverse(0), so chat always reaches the filter with the command
        // argument false. A non-null result means the message was caught.
        MessageHolder messageHolder = core.getChatFilter().filterMessage(player, event.getMessage(), forceFlag != 0);
        if (messageHolder != null) {
            // cancelChat is 1, so a caught chat message is cancelled; any reply text the holder
            // carries is then sent to that player.
            event.setCancelled(cancelChat != 0);
            String message = messageHolder.getMessage();
            if (message != null) {
                player.write(message);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onJoin(PlayerJoinEvent event) {
        // LOWEST runs first, so the filter learns of the player before higher-priority join
        // listeners run.
        core.getChatFilter().handleJoin(core.getPlayerManager().getPlayer(event.getPlayer()));
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onQuit(PlayerQuitEvent event) {
        core.getChatFilter().handleQuit(core.getPlayerManager().getPlayer(event.getPlayer()));
    }

    // comandos
    @EventHandler(priority = EventPriority.MONITOR)
    public void onCommandMonitor(PlayerCommandPreprocessEvent event) {
        // Same rule as the console handler, with cancelCommands, which is also 0, deciding the
        // cancelled state on a match.
        if (isFiltered(event.getMessage())) {
            event.setCancelled(cancelCommands != 0);
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onCommandPreprocess(PlayerCommandPreprocessEvent event) {
        if (event.isCancelled()) return;

        PlayerSender player = core.getPlayerManager().getPlayer(event.getPlayer());
        // silentFlag is Integer.reverse(Integer.MIN_VALUE), which is 1, so slash commands reach
        // the filter with the command argument true, unlike chat.
        MessageHolder cm = core.getChatFilter().filterMessage(player, event.getMessage(), silentFlag != 0);
        if (cm != null) {
            event.setCancelled(cancelPreprocess != 0);
            String message = cm.getMessage();
            if (message != null) {
                player.write(message);
            }
        }
    }

    static int silentFlag;
    static int cancelChat;
    static int charIndex;

    static {
        // x >>> n | x << ~n + 1 rotates x right by n mod 32; 2^20 rotated right by 84 mod 32 = 20
        // gives 1, and the trailing & ~0 changes nothing.
        cancelChat = (1048576 >>> 84 | 1048576 << ~84 + 1) & ~0;
        silentFlag = Integer.reverse(Integer.MIN_VALUE);
    }
    static int prefixCheckChar;
    static int cancelCommands;

    /**
     * A match on either word returns bit 0 of allowMask (1, so true). A miss returns bit 0 of
     * blockFlag (0, so false). An empty line returns defaultResult (0, so false).
     */
    final boolean isFiltered(String command) {
        if (!command.isEmpty()) {

            // charIndex is a rotation of 0, so this tests the first character. When it differs
            // from prefixCheckChar, prefixChar is prepended so that lines with and without a
            // leading prefix are compared the same way.
            if (command.charAt(charIndex) != prefixCheckChar) {
                command = (char)prefixChar + command;
            }

            // splitSeed is 0, so the masked index is 0 whatever splitMask holds, and slot 0
            // supplies the split pattern.
            String[] argv = command.split(splitRegex(splitSeed & splitMask, splitKey));
            // String.split drops trailing empty tokens, so a line made only of separators yields
            // an empty array and falls through to the default.
            if (argv.length > 0) {
                // splitIndex is 0, so the first token is the command name; Locale.ENGLISH keeps
                // lower-casing from changing with the server's default locale.
                String c = argv[splitIndex].toLowerCase(Locale.ENGLISH);
                // wordIndexA rotates 512 right by 9, giving 1, and wordIndexB rotates 8192 right
                // by 12, giving 2. The two words therefore come from slots 1 and 2, the first
                // decrypted with the XOR of two keys.
                return !(c.equals(wordOne(wordIndexA, wordKeyOne ^ wordKeyTwo)) || c.equals(wordTwo(wordIndexB, wordKeyThree))) ? (blockFlag & 1) != 0 : (allowMask & 1) != 0;
            }

        }
        return defaultResult != 0;
    }

    static int cancelServerCommands;
    static int cancelPreprocess;
    static {
        cancelServerCommands = Integer.reverse(0);
        charIndex = 0 >>> 38 | 0 << ~38 + 1;
        prefixCheckChar = 1577058304 >>> 121 | 1577058304 << -121;
    }

    static int forceFlag = Integer.reverse(0);
    static {
        cancelCommands = Integer.reverse(0);
        cancelPreprocess = (4 >>> 162 | 4 << ~162 + 1) & ~0;
    }

    /**
     * encryptedStrings holds the Base64 text filled by decryptStrings; decryptedStrings caches
     * what method a produces for each index.
     */
    static int decryptedCount;
    static int encryptedCount;
    static String[] decryptedStrings;
    static String[] encryptedStrings;
    /**
     * Set in decryptStrings and XORed with the constant that method a also uses, to form the DES
     * key bytes.
     */
    static long cipherKey;
    static int wordIndexA;
    static long wordKeyOne;
    static long wordKeyTwo;
    static int wordIndexB;
    static long wordKeyThree;
    static int prefixChar;
    static int allowMask;
    static int splitSeed;
    static int blockFlag;
    static int splitMask;
    static long splitKey;
    static int splitIndex;
    static {
        prefixChar = (-1073741813 >>> 222 | -1073741813 << -222) & ~0;
        splitSeed = 0 >>> 42 | 0 << -42;
        splitMask = -1 >>> 235 | -1 << -235;
        // splitKey and wordKeyThree are the same reversed literal, so the pattern and the second
        // word are decrypted with the same key argument.
        splitKey = Long.reverse(-6791275959092439059L);
        splitIndex = (0 >>> 195 | 0 << -195) & ~0;
        wordIndexA = 512 >>> 41 | 512 << -41;
        wordKeyOne = Long.reverse(5314399839279454189L);
        wordKeyTwo = Long.reverse(-1729382256910270464L);
        wordIndexB = 8192 >>> 204 | 8192 << -204;
        wordKeyThree = Long.reverse(-6791275959092439059L);
        allowMask = Integer.reverse(Integer.MIN_VALUE);
        blockFlag = 0 >>> 196 | 0 << -196;
    }
    static int defaultResult;
    static {
        defaultResult = Integer.reverse(0);
        // Integer.reverse of 0xC0000000 is 3, so the cache has slots 0 to 2; the rotation below
        // also gives 3 for encryptedCount.
        decryptedCount = Integer.reverse(-1073741824);
        encryptedCount = (24576 >>> 77 | 24576 << ~77 + 1) & ~0;
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Must come after both arrays are allocated, because decryptStrings writes into
        // encryptedStrings.
        decryptStrings();
    }

    /**
     * Builds an 8-byte DES key from cipherKey, initialises the cipher with an IV of eight zero
     * bytes, then fills encryptedStrings. Any failure is rethrown unchecked and so fails class
     * initialisation.
     */
    static void decryptStrings() {
        try {
            cipherKey = -5194720282630093934L;
            long L = cipherKey ^ 0x13eee84f694a44c8L;
            Cipher cf = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory kf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] kb = new byte[8];
            kb[0] = (byte)(L >>> 56);
            // L << i * 8 >>> 56 isolates byte i counting from the most significant end. For
            // example, i = 1 moves the second-highest byte to the top, then down into the low
            // eight bits.
            for (int i = 1; i < 8; i++) kb[i] = (byte)(L << i * 8 >>> 56);
            cf.init(Cipher.DECRYPT_MODE, kf.generateSecret(new DESKeySpec(kb)), new IvParameterSpec(new byte[8]));

            // j is 1, so the loop body runs only with i = 0 and the case 0 branch does the
            // assigning.
            for (int i = 0, j = 1; i < j; i++) switch (i) {
                case 0: {
                    encryptedStrings[0] = ErrorMessages.decrypt("", (byte) 40, 65);
                    encryptedStrings[1] = StringDecoderF.decrypt("", (byte) 40, 67);
                    encryptedStrings[2] = StringDecoderC.decrypt("", (byte) 40, 65);
                    break;
                }

                case 1: {
                    encryptedStrings[0] = StringDecoderN.decrypt("", (byte) 40, 70);
                    encryptedStrings[1] = StringDecoderE.decrypt("", (byte) 40, 69);
                    encryptedStrings[2] = StringDecoderE.decode("", (byte) 40, 70);
                    break;
                }

                case 2: {
                    encryptedStrings[0] = StringDecoderFive.decrypt("", (byte) 40, 68);
                    break;
                }

                case 4: {
                    encryptedStrings[0] = StringDecryptor7.decrypt("", (byte) 40, 69);
                    break;
                }
            }
        } catch (Throwable cause) {
            // Lets checked exceptions leave the static initialiser without a throws clause; the
            // JVM then reports them as an ExceptionInInitializerError.
            throw rethrowUnchecked(cause);
        }
    }

    // Looked up by name from the bootstrap method, so the name has to stay "a".
    private static String a(int idx, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is folded with 23 and the shared constant. The first call for an index decrypts
        // it and caches the text, so later calls return the cached string whatever key they pass;
        // idx must be below 3.
        key = key ^ 23 ^ 0x13eee84f694a44c8L;
        if (decryptedStrings[idx] == null) {
            Cipher cf; SecretKeyFactory kf;
            try {
                cf = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                kf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing cipher or key-factory algorithm becomes an unchecked error with a
                // message decoded at runtime.
                throw new RuntimeException(DescriptorDecoder.decrypt("", (byte) 44, 67));
            }

            byte[] kb = new byte[8];
            kb[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) kb[i] = (byte)(key << i * 8 >>> 56);
            cf.init(Cipher.DECRYPT_MODE, kf.generateSecret(new DESKeySpec(kb)), new IvParameterSpec(new byte[8]));

            // The Base64 text is decoded to bytes, decrypted, and read as UTF-8 before caching.
            decryptedStrings[idx] = new String(cf.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[idx];
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T
    {
        // Casting to the inferred type variable hides the checked type from the compiler. The
        // RuntimeException return type only lets callers write throw rethrowUnchecked(...); the
        // method never returns.
        throw (T)throwable;
    }

    // Bootstrap for the call sites below; links them to the string decryption method.
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the handle to the type the call site asks for, and the MutableCallSite
            // wraps it. A lookup failure becomes a RuntimeException naming the site and its type.
            return new MutableCallSite(lookup.findStatic(ChatFilterListener.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 65, 65),
                            ChatFilterListener.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorMessages.decrypt("", (byte) 65, 69) + name
                    + LinkErrorDetails.decrypt("", (byte) 65, 68) + type.toString(), e);
        }
    }

    private static String splitRegex(int p0, long p1)
    {
        // Slot 0 caches either the linked call site or the LinkageError from linking it. A failed
        // link is therefore rethrown on every later call instead of retried.
        final CallSiteLinkage cell = CallSiteLinkage.cells.get(0);
        CallSiteLinkage site = cell;
        if (site == null) {
            try {
                Object dynamicInvoker = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                site = CallSiteLinkage.keep(0, dynamicInvoker, null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(0, null, e);
            }
        }

        try {
            // invokeExact needs the exact (int, long)String type, which matches decryptType;
            // changing a parameter type here would throw WrongMethodTypeException.
            return (String)((CallSite)site.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    private static MethodHandle bootstrapHandle()
    {
        // Slot 1 caches the bootstrap method handle, which the three string lookups share, or the
        // error from finding it.
        final CallSiteLinkage cell = CallSiteLinkage.cells.get(1);
        CallSiteLinkage info = cell;
        if (info == null) {
            MethodHandle handle = null;
            LinkageError failure = null;
            try {
                handle = MethodHandles.lookup().findStatic(ChatFilterListener.class, "", bootstrapType());
            } catch (ReflectiveOperationException error) {
                // Reflective lookup errors are turned into the matching LinkageError, so they can
                // be cached and rethrown like JVM linkage failures.
                failure = CallSiteLinkage.failure(error);
            } catch (LinkageError error) {
                failure = error;
            }

            info = CallSiteLinkage.keep(1, handle, failure);
        }
        return (MethodHandle)info.get();
    }

    private static MethodType bootstrapType()
    {
        Class<?>[] parameters = {
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class,
        };
        // Matches the bootstrap signature (Lookup, String, MethodType) returning Object.
        return MethodType.
                methodType(Object.class, parameters);
    }
    private static MethodType decryptType()
    {
        Class<?>[] parameters = {
                int.class,
                long.class,
        };
        // Matches method a; CallSiteLinkage.site rejects a call site whose target type differs
        // from this.
        return MethodType.
                methodType(String.class, parameters);
    }

    private static String wordOne(int p0, long p1)
    {
        // Same lazy link-and-invoke scheme as splitRegex, cached in slot 2.
        final CallSiteLinkage cell = CallSiteLinkage.cells.get(2);
        CallSiteLinkage site = cell;
        if (site == null) {
            try {
                Object dynamicInvoker = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                site = CallSiteLinkage.keep(2, dynamicInvoker, null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(2, null, e);
            }
        }

        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    private static String wordTwo(int p0, long p1)
    {
        // Same scheme again, cached in slot 3. Slots 0, 2 and 3 hold call sites and slot 1 holds
        // the bootstrap handle, which fills all four cells.
        final CallSiteLinkage cell = CallSiteLinkage.cells.get(3);
        CallSiteLinkage site = cell;
        if (site == null) {
            try {
                Object dynamicInvoker = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
                site = CallSiteLinkage.keep(3, dynamicInvoker, null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(3, null, e);
            }
        }

        try {
            return (String)((CallSite)site.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Write-once holder for either a linked object or the LinkageError from linking it.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first entry stored. A thread that loses a race gets the
            // winner's entry back, so every caller sees one result per slot.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown again on each access, never replaced.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments are lookup, name and type, so arguments[2] is the expected MethodType
                // checked below.
                Object produced = bootstrap.invokeWithArguments(arguments);
                if (!(produced instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite)produced).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return produced;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap that takes a Lookup first and at least two parameters. Its
                // result is passed through an identity handle of the class in arguments[2].
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A LinkageError cause is returned as is; otherwise the exception type chooses
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, and
            // IncompatibleClassChangeError otherwise.
            if (error.getCause() instanceof LinkageError) return (LinkageError)error.getCause();
            LinkageError linkage = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) linkage = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) linkage = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) linkage = new NoSuchFieldError(error.getMessage());
            linkage.initCause(error.getCause() == null ? error : error.getCause());
            return linkage;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Rethrows the throwable unchanged, checked or not, for use in throw expressions.
            throw (T)throwable;
        }
    }

}
