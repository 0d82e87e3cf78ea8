/*
 * Listens to Velocity proxy events, filtering bots by player connection. The first connection into
 * the proxy registers a player with the plugin's task scheduler, and a disconnect removes them
 * again. Chat and commands from players go through the scheduler's filterMessage; a non-null
 * FilterResult denies the event and may send a reply. The static members hold a two-entry string
 * table that is decrypted lazily through method-handle call sites. Those call sites are linked
 * once and cached in Linkage cells. The second static block sizes the arrays before initStrings
 * fills them.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent.ChatResult;
import com.velocitypowered.api.event.player.ServerPostConnectEvent;
import com.velocitypowered.api.proxy.Player;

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
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Each instance keeps only its plugin and the players it has admitted. All string-table state is
 * static and shared across instances.
 */
public class AntiBotListener2 implements ChannelFilter {

    // encrypted string table, decrypted on demand
    private static int encryptedSize;
    /**
     * Holds Base64 text, two entries long, filled by initStrings and read by a.
     */
    private static String[] encryptedStrings;
    /**
     * Per-index memo of decrypted text. A null entry means that index has not been decrypted yet.
     */
    private static String[] decryptedCache;
    private static long cipherKey;

    // keys passed to the string decryption call sites
    private static long messageKey;
    /**
     * XORed with messageKey to form the key passed when decrypting the kick message at
     * connectIndex.
     */
    private static long messageKeySalt;
    private static long keyA;

    // string table indexes
    private static int disconnectIndex;
    private static int connectIndex;
    private static int cacheSize;

    // flags passed to the filter for chat and commands
    private static int chatCheckFlag;
    private static int commandCheckFlag;

    private final AntiBotPlugin plugin;
    /**
     * A concurrent set, since events can arrive on different threads. The boolean returned by add
     * lets onServerPostConnect register a player once, and onDisconnect clears the entry so the
     * next login registers again.
     */
    private final Set<Player> joinedPlayers = ConcurrentHashMap.newKeySet();

    @Subscribe
    public void onDisconnect(DisconnectEvent e) {
        Player player = e.getPlayer();
        this.joinedPlayers.remove(player);
        // Undoes the addConnection made in onServerPostConnect for the same player.
        this.plugin.getTaskScheduler().removeConnection(plugin.getMessages().toConnection(player));
    }

    @Subscribe
    public void onPlayerChat(PlayerChatEvent e) {
        ChatResult result = e.getResult();
        // A message that an earlier listener already denied is left as it is and never reaches the
        // filter.
        if (!result.isAllowed()) {
            return;
        }
        BotConnection connection = this.plugin.getMessages().toConnection(e.getPlayer());
        String message = e.getMessage();

        // chatCheckFlag is 0, so chat messages are filtered with false as the third argument.
        FilterResult code = this.plugin.getTaskScheduler().filterMessage(
                connection, message, chatCheckFlag != 0);

        // A non-null result blocks the message. The reply is optional and goes out raw over the
        // player's connection.
        if (code != null) {
            e.setResult(ChatResult.denied());
            String response = code.getResponse();
            if (response != null) {
                connection.sendRaw(response);
            }
        }
    }

    @Subscribe
    public void onCommandExecute(CommandExecuteEvent e) {
        CommandExecuteEvent.CommandResult result = e.getResult();
        if (!result.isAllowed()) {
            return;
        }
        CommandSource sender = e.getCommandSource();
        // Console and other non-player sources skip filtering entirely.
        if (!(sender instanceof Player)) {
            return;
        }
        BotConnection connection = this.plugin.getMessages().toConnection(sender);
        // A slash is prefixed to the command text, so the command "spawn" reaches the filter as
        // "/spawn".
        String message = "/" + e.getCommand();

        // commandCheckFlag is Integer.reverse(0x80000000) = 1, so commands are filtered with true.
        FilterResult code = this.plugin.getTaskScheduler().filterMessage(
                connection, message, commandCheckFlag != 0);

        if (code != null) {
            e.setResult(CommandExecuteEvent.CommandResult.denied());
            String response = code.getResponse();
            if (response != null) {
                connection.sendRaw(response);
            }
        }
    }

    @Subscribe
    public void onServerPostConnect(ServerPostConnectEvent e) {
        // Only the first connect into the proxy counts: a switch between backend servers has a
        // previous server and returns here.
        if (e.getPreviousServer() != null) {
            return;
        }
        Player player = e.getPlayer();
        // add returns false if the player is already tracked, so a repeated post-connect event
        // does not register them twice.
        if (!this.joinedPlayers.add(player)) {
            return;
        }
        try {
            this.plugin.getTaskScheduler().addConnection(plugin.getMessages().toConnection(player));
        } catch (Exception ex) {
            // Logs the string at disconnectIndex (0) and kicks the player with the string at
            // connectIndex (1). The player stays in joinedPlayers until their DisconnectEvent
            // removes them.
            Logger.error(decryptFirst(disconnectIndex, keyA), ex);
            player.disconnect(TextComponents.of(
                    decryptSecond(connectIndex, messageKey ^ messageKeySalt)));
        }
    }

    // resolved by name from the bootstrap method
    private static String a(int index, long keySeed)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
                   BadPaddingException, IllegalBlockSizeException {
        // The key is the caller's seed XORed with two fixed constants, so each call site can pass
        // a different seed for the same table.
        long longKey = keySeed ^ 0x0038L ^ 0x07F730BC9A013718L;
        // Only the first call for an index sets up a cipher; later calls return the cached string.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(
                        new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing cipher or key factory becomes an unchecked error, so callers do not
                // have to declare it.
                throw new RuntimeException(CipherErrors.decode("", (byte) 3, 67));
            }
            byte[] key = new byte[8];
            // Splits the long into its eight bytes, most significant byte first. For example,
            // 0x0102030405060708 gives the bytes {1,2,3,4,5,6,7,8}.
            key[0] = (byte) (longKey >>> 56);
            for (int i = 1; i < key.length; ++i) {
                key[i] = (byte) ((longKey << i * 8) >>> 56);
            }
            // The eight bytes form a DESKeySpec, and decryption runs with a fresh eight-byte IV.
            cipher.init(Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(key)),
                    new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, decrypted, read as UTF-8 and stored in the cache.
            decryptedCache[index] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }
    /**
     * Looks up static method a by name, adapts it with asType to the requested call-site type and
     * wraps it in a MutableCallSite. Any failure is rethrown with the requested name and type in
     * its message.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    caller.findStatic(
                            AntiBotListener2.class,
                            new String(new byte[]{'a'}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(Descriptors.decode("", (byte) 72, 70),
                                    AntiBotListener2.class.getClassLoader())
                    ).asType(type)
            );
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrors.decode("", (byte) 72, 69) + name + BootstrapErrorParts.decode("", (byte) 72, 67) + type.toString(), e);
        }
    }

    static {
        // Static blocks run in source order, so these values are set before the later block calls
        // initStrings.
        messageKeySalt = Long.reverse(2017612633061982208L);
        disconnectIndex = Integer.reverse(0);
    }
    /**
     * Builds a cipher from cipherKey in the same way as a, then fills encryptedStrings. The loop
     * bound done is 1, so only case 0 runs, filling both slots.
     */
    private static void initStrings() {
    try {
            cipherKey = 7477907036151349650L;
            long longSeed = cipherKey ^ 0x07F730BC9A013718L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (longSeed >>> 56);
            for (int i = 1; i < key.length; ++i) {
                key[i] = (byte) ((longSeed << i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(key)),
                    new IvParameterSpec(new byte[8]));
            int done = 1;
            for (int step = 0; step < done; ++step) {
                switch (step) {
                    case 0: {
                        encryptedStrings[0] = PrimaryStrings.decode("", (byte) 50, 68);
                        encryptedStrings[1] = SecondaryStrings.decode("", (byte) 50, 65);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = AlternateStrings.decode("", (byte) 50, 66);
                        encryptedStrings[1] = FallbackStrings.decode("", (byte) 50, 66);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = ReserveStrings.decode("", (byte) 50, 68);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = BootstrapErrors.decode("", (byte) 50, 69);
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // Lets any Throwable, checked ones included, leave the static initializer unwrapped.
            throw rethrow(thrown);
        }
    }

    /**
     * T is inferred as an unchecked type at the call site, so no throws clause is needed. The
     * unchecked cast passes the original exception through unchanged, and the return type lets
     * callers write "throw rethrow(...)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // Integer.reverse(2^30) is 2, which gives both arrays length 2 for indexes 0 and 1.
        cacheSize = Integer.reverse(1073741824);
        encryptedSize = Integer.reverse(1073741824);
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedSize];
        // Zero shifted by any amount is still zero, and ANDing with ~0 keeps it, so chatCheckFlag
        // is 0.
        chatCheckFlag = (0 << 72 | 0 >>> -72) & ~0;
        keyA = Long.reverse(6161008498096956390L);
        connectIndex = Integer.reverse(-2147483648);
        messageKey = Long.reverse(5296317369641821158L);
        commandCheckFlag = Integer.reverse(-2147483648);
        // Must come after the arrays are allocated, because initStrings writes into
        // encryptedStrings.
        initStrings();
    }
    /**
     * Caches a linked value or the LinkageError it failed with. Cell 0 serves decryptFirst, cell 1
     * the bootstrap handle and cell 2 decryptSecond. compareAndSet keeps the first stored result,
     * so racing threads all end up with the same one.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;
        Linkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        static Linkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }
        /**
         * A stored error is thrown again on every later use, so a failed link fails the same way
         * each time.
         */
        Object get() { if (error != null) throw error; return value; }
        /**
         * Runs the bootstrap and checks that it returned a CallSite whose target type equals
         * arguments[2]. Non-Error throwables are wrapped in BootstrapMethodError.
         */
        static Object linkSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        /**
         * Requires a bootstrap with at least two parameters, the first being Lookup, then casts
         * its result through the identity handle for the class in arguments[2].
         */
        static Object linkConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        /**
         * Maps a reflective failure to the matching LinkageError, for example
         * NoSuchMethodException to NoSuchMethodError. If the cause is already a LinkageError, it
         * is returned as it is.
         */
        static LinkageError linkFailure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) return (LinkageError) failure.getCause();
            LinkageError replacement = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) replacement = new IllegalAccessError(failure.getMessage());
            if (failure instanceof NoSuchMethodException) replacement = new NoSuchMethodError(failure.getMessage());
            if (failure instanceof NoSuchFieldException) replacement = new NoSuchFieldError(failure.getMessage());
            replacement.initCause(failure.getCause() == null ? failure : failure.getCause());
            return replacement;
        }
        static <T extends Throwable> RuntimeException passThrough(Throwable throwable) throws T { throw (T) throwable; }
    }
    /**
     * Resolves the bootstrap handle of bootstrapType once and caches it, or its failure, in cell
     * 1.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try { linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(AntiBotListener2.class, "", bootstrapType()), null); }
            catch (ReflectiveOperationException failure) { linkage = Linkage.keep(1, null, Linkage.linkFailure(failure)); }
            catch (LinkageError error) { linkage = Linkage.keep(1, null, error); }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }
    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }
    /**
     * Links cell 0 on its first call, then calls the target with invokeExact, which needs the
     * (int, long) to String shape given by decryptType.
     */
    private static String decryptFirst(int index, long key) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try { linkage = Linkage.keep(0, Linkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null); }
            catch (LinkageError error) { linkage = Linkage.keep(0, null, error); }
        }
        try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key); }
        catch (Throwable throwable) { throw Linkage.passThrough(throwable); }
    }
    /**
     * Works like decryptFirst but keeps its own call site in cell 2, so the two links succeed or
     * fail separately.
     */
    private static String decryptSecond(int index, long key) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try { linkage = Linkage.keep(2, Linkage.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null); }
            catch (LinkageError error) { linkage = Linkage.keep(2, null, error); }
        }
        try { return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key); }
        catch (Throwable throwable) { throw Linkage.passThrough(throwable); }
    }

    public AntiBotListener2(AntiBotPlugin plugin) {
        this.plugin = plugin;
    }
}
