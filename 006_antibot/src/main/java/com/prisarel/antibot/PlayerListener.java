/*
 * Connects Bukkit player events to the anti-bot settings. Join and quit add and remove each
 * player's connected-player wrapper, while commands and chat go through checkMessage, which may
 * cancel the event and send a reply. Every handler first converts the Bukkit Player through the
 * registry held by the config. The join-failure log text and kick text come from index/seed pairs,
 * resolved through a lazily linked call site that DES-decrypts Base64 ciphertext and caches the
 * plaintext. The static initializer must run first: it sets the flag fields, sizes both string
 * arrays and loads the ciphertext table.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerListener implements PluginEventRegistrar {

    /**
     * Supplies both the settings that track and check players and the registry that wraps Bukkit
     * players; every handler goes through it.
     */
    private final AntiBotConfig context;
    private final AntibotBukkit plugin;

    public PlayerListener(AntiBotConfig context, AntibotBukkit plugin) {
        this.context = context;
        this.plugin = plugin;
    }

    /**
     * LOWEST priority runs this before other listeners of the quit event, so the settings drop the
     * player first.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerQuit(PlayerQuitEvent event) {
        context.getSettings().removePlayer(context.getPlayerRegistry().toConnectedPlayer(event.getPlayer()));
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Any failure while registering the player is logged and the player is kicked, so nobody
        // stays online without being added to the settings.
        try {
            context.getSettings().addPlayer(context.getPlayerRegistry().toConnectedPlayer(player));
        } catch (Exception ex) {
            // joinErrorIndex is 0, and indexMask works out to -1 because the right shift by 14
            // (174 mod 32) and left shift by 18 together cover all 32 bits, so the masked index is
            // 0.
            ErrorLogger.log(errorMessage(joinErrorIndex & indexMask, expiryDuration), ex);
            // entryFlag is 1: 4194304 is 2^22, shifted right by 22 (246 mod 32) gives 1, and the
            // left half overflows to 0, so the kick text is string slot 1.
            player.kickPlayer(kickMessage(entryFlag, defaultBlocked ^ rejectFlag));
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onPlayerCommandPreprocess(PlayerCommandPreprocessEvent event) {
        // Skips events an earlier listener already cancelled; LOW priority lets LOWEST listeners
        // act first.
        if (event.isCancelled()) {
            return;
        }

        ConnectedPlayer player = context.getPlayerRegistry().toConnectedPlayer(event.getPlayer());
        // commandCheckFlag is Integer.reverse(Integer.MIN_VALUE), which is 1, so commands pass
        // true here while chat passes false. A null result leaves the event untouched.
        ActionResult result = context.getSettings().checkMessage(player, event.getMessage(), commandCheckFlag != 0);
        if (result != null) {
            // commandCancelFlag is 1 (8192 >>> 13 gives 1 and 8192 << 19 overflows to 0), so any
            // non-null result cancels the command.
            event.setCancelled(commandCancelFlag != 0);
            String message = result.getMessage();
            // A result may block without a reply; only a non-null message is sent.
            if (message != null) {
                player.sendRaw(message);
            }
        }
    }

    @EventHandler(priority = EventPriority.LOW)
    public void onAsyncPlayerChat(AsyncPlayerChatEvent event) {
        if (event.isCancelled()) {
            return;
        }

        ConnectedPlayer player = context.getPlayerRegistry().toConnectedPlayer(event.getPlayer());
        // chatCheckFlag is Integer.reverse(0), which is 0, so chat passes false.
        ActionResult result = context.getSettings().checkMessage(player, event.getMessage(), chatCheckFlag != 0);
        if (result != null) {
            // chatCancelFlag is 512 >>> 9 = 1 OR 512 << 23, which overflows to 0, giving 1, so
            // flagged chat is cancelled.
            event.setCancelled(chatCancelFlag != 0);
            String message = result.getMessage();
            if (message != null) {
                player.sendRaw(message);
            }
        }
    }

    private static int chatCheckFlag;
    private static int cacheSize;
    private static int joinErrorIndex = 0 >>> 67 | 0 << -67;
    private static long rejectFlag;
    private static int commandCheckFlag;
    private static int commandCancelFlag;
    /**
     * Base64 ciphertexts by string slot, filled by initStrings. Its length is 2, since 2048 >>> 10
     * is 2 and the left part overflows, so valid indices are 0 and 1.
     */
    private static String[] encryptedStrings;
    private static long defaultBlocked;
    private static int entryFlag;
    /**
     * Plaintext cache filled lazily by a, indexed like encryptedStrings. cacheSize is also 2 (32
     * >>> 4 is 2, and 32 << 28 overflows).
     */
    private static String[] decryptedStrings;
    private static int encryptedStringCount;
    private static long expiryDuration;
    private static long keySeed;
    private static int chatCancelFlag;
    private static int indexMask = (-1 >>> 174 | -1 << ~174 + 1) & ~0;

    /**
     * Needs both arrays allocated beforehand, otherwise the stores into encryptedStrings throw
     * NullPointerException; the static initializer keeps that order.
     */
    private static void initStrings() {
        try {
            keySeed = -7769611776896322754L;
            long key = keySeed ^ 0x1a268ccd8fc0cd77L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Key bytes are the long in big-endian order: byte i is taken by shifting left 8i bits
            // and then unsigned right 56.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With rounds fixed at 1 the loop body runs once, for round 0, which fills slots 0 and
            // 1.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = StringVault.reveal("", (byte) 104, 65);
                        encryptedStrings[1] = TextVault.reveal("", (byte) 104, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = CipherTextStore.reveal("", (byte) 104, 70);
                        encryptedStrings[1] = TextStore.reveal("", (byte) 104, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = CharStore.reveal("", (byte) 104, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = CipherTextStore.unmask("", (byte) 104, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged; from the static initializer this surfaces
            // as ExceptionInInitializerError.
            throw sneakyThrow(thrown);
        }
    }

    // Links a call site to the string decryption method "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the type the call site requested, so the later
            // invokeExact with (int, long) returning String matches exactly.
            return new MutableCallSite(lookup.findStatic(PlayerListener.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(LinkStrings.descriptor("", (byte) 82, 66),
                            PlayerListener.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // The failure message carries the requested name and type to help find which link
            // failed.
            throw new RuntimeException(LinkStrings.failurePrefix("", (byte) 82, 67) + name
                    + MessageStrings.reveal("", (byte) 82, 70) + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends on the caller's seed, so each index must be requested with the seed its
        // ciphertext was made for.
        long key = seed ^ 0x76L ^ 0x1a268ccd8fc0cd77L;
        // Decryption runs only on the first request for an index; later calls return the cached
        // plaintext.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorStrings.reveal("", (byte) 76, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the bytes as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links the call site in cell 0 once; a LinkageError from linking is cached too, so every
     * later call rethrows that same error.
     */
    private static String errorMessage(int index, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact static types int, long and String, matching stringType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle that both message methods share.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(PlayerListener.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures become the matching LinkageError so they can be cached and
                // rethrown like other linkage failures.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as errorMessage but with its own call site in cell 2.
     */
    private static String kickMessage(int index, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily links and caches the call sites and handles used for string lookups.
    private static final class Linkage {
        /**
         * Cell 0 holds the error-message site, cell 1 the bootstrap handle, cell 2 the
         * kick-message site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty cell, so when two threads race the loser
         * returns the winner's entry and each cell is set at most once.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on every access instead of retrying the link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Checks that the bootstrap produced a CallSite whose target type equals arguments[2], the
         * requested MethodType. Errors pass through; anything else is wrapped in
         * BootstrapMethodError.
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

        /**
         * Requires a bootstrap taking a Lookup first and at least two parameters; the identity
         * handle for the class in arguments[2] casts the produced value to that type.
         */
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
         * A LinkageError cause is returned as is; otherwise the exception kind picks
         * IllegalAccessError, NoSuchMethodError, NoSuchFieldError or IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the underlying cause if there is one, otherwise the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    static {
        expiryDuration = Long.reverse(1354711371154142249L);
        entryFlag = (4194304 >>> 246 | 4194304 << -246) & ~0;
        defaultBlocked = Long.reverse(8992816339174503465L);
        rejectFlag = Long.reverse(7926335344172072960L);
        chatCheckFlag = Integer.reverse(0);
        chatCancelFlag = (512 >>> 9 | 512 << ~9 + 1) & ~0;
        commandCheckFlag = Integer.reverse(Integer.MIN_VALUE);
        commandCancelFlag = 8192 >>> 237 | 8192 << -237;
        cacheSize = 32 >>> 196 | 32 << ~196 + 1;
        encryptedStringCount = 2048 >>> 42 | 2048 << ~42 + 1;
        // The arrays must exist before initStrings writes into them and before any message lookup
        // reads them.
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[encryptedStringCount];

        initStrings();
    }
}
