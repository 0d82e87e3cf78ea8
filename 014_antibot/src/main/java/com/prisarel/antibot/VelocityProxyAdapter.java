/*
 * Listens to Velocity proxy events and puts each player's chat lines and commands through the
 * plugin's player manager, denying any the manager flags and sending the player the message it
 * carries. A player is registered with the manager on their first server connection through the
 * proxy and unregistered on disconnect. The joinedPlayers set ensures registration happens once
 * per session. If registration throws, the error is logged and the player is disconnected, using
 * text from an encrypted string table. That table is decrypted lazily through call sites that are
 * built once and cached in LinkageCell.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.player.PlayerChatEvent;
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

public class VelocityProxyAdapter implements VelocityListener {

    private final AntiBotPlugin services;
    /**
     * Concurrent set of players already registered; event handlers can run on several threads, so
     * a plain HashSet would not do.
     */
    private final Set<Player> joinedPlayers = ConcurrentHashMap.newKeySet();

    public VelocityProxyAdapter(AntiBotPlugin services) {
        this.services = services;
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        Player player = event.getPlayer();
        // Removing the player here lets a later reconnect pass the add check in onServerConnect
        // and register again.
        joinedPlayers.remove(player);
        // A new guard is created from the factory on every call, so unregister gets a fresh
        // wrapper rather than the instance used at registration.
        services.getPlayerManager().unregister(services.getJoinGuardFactory().create(player));
    }

    @Subscribe
    public void onCommand(CommandExecuteEvent event) {
        // Skips events another listener already denied, so the player is not checked or messaged
        // twice.
        if (!event.getResult().isAllowed()) {
            return;
        }

        CommandSource commandSource = event.getCommandSource();
        // Console and other non-player sources run commands without being filtered.
        if (!(commandSource instanceof Player)) {
            return;
        }

        JoinGuard guard = services.getJoinGuardFactory().create(commandSource);
        // A slash is put in front so the check sees the text as typed; the third argument is true
        // for commands and false for chat.
        FilterResult result = services.getPlayerManager().check(guard, '/' + event.getCommand(), true);
        // A null result means the input passed; any non-null result blocks it, even when it
        // carries no message.
        if (result != null) {
            event.setResult(CommandExecuteEvent.CommandResult.denied());
            String message = result.getMessage();
            if (message != null) {
                guard.sendMessage(message);
            }
        }
    }

    @Subscribe
    public void onChat(PlayerChatEvent event) {
        if (!event.getResult().isAllowed()) {
            return;
        }

        JoinGuard guard = services.getJoinGuardFactory().create(event.getPlayer());
        // Same flow as onCommand, but the raw chat text is checked with the command flag false.
        FilterResult result = services.getPlayerManager().check(guard, event.getMessage(), false);
        if (result != null) {
            event.setResult(PlayerChatEvent.ChatResult.denied());
            String message = result.getMessage();
            if (message != null) {
                guard.sendMessage(message);
            }
        }
    }

    @Subscribe
    public void onServerConnect(ServerPostConnectEvent event) {
        // A null previous server means this is the player's first backend connection since joining
        // the proxy; later server switches are ignored.
        if (event.getPreviousServer() == null) {
            Player player = event.getPlayer();
            // add returns false for a player already present, so a duplicate event cannot register
            // the same player twice.
            if (joinedPlayers.add(player)) {
                try {
                    services.getPlayerManager().register(services.getJoinGuardFactory().create(player));
                } catch (Exception e) {
                    // stringSlot is 0 and noVarargs is 0, so this logs table entry 0 with the
                    // exception and an empty argument array.
                    Logger2.error(decryptLinkedA(stringSlot, seedValue ^ hashKey), e, new Object[noVarargs]);
                    // maskB is 1 and maskA is -1, so maskB & maskA is 1 and the disconnect reason
                    // is table entry 1, parsed as legacy-formatted text.
                    player.disconnect(ComponentParser.parseLegacy(decryptLinkedB(maskB & maskA, saltLong)));
                }
            }
        }
    }

    /**
     * This initializer runs before the static block, which then bit-reverses the value.
     */
    private static long seedValue = 6795488211319596869L;
    private static int encryptedCacheSize;
    private static int decryptedCacheSize;
    private static int maskB;
    private static int commandFlag;
    private static String[] encryptedStrings;
    private static int commandPrefixChar;
    private static int chatFlag;
    private static long saltLong;
    private static int maskA;
    private static long cipherKey;
    private static String[] decryptedStrings;
    private static int noVarargs;

    // Looked up by name from the bootstrap method; decrypts and caches a string table entry.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Keys are mixed twice here; initStrings applies only the second constant, so callers pass
        // a key with the 0x25 factor already in it.
        long mixedKey = key ^ 0x25L ^ 0xb80878233a84e871L;
        // Each entry is decrypted at most once and then served from the cache; concurrent first
        // calls may both decrypt, but they store equal strings.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherStrings.unscramble("", (byte) 45, 68));
            }

            // Spreads the 64-bit key into 8 bytes, most significant first: for i = 1 the shift
            // left by 8 drops the top byte, so >>> 56 yields the second-highest byte.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(mixedKey >>> 56 << 0 << 0 << 0 << 0);

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(mixedKey << i * 8 >>> 56 << 0 << 0 << 0 << 0);
            }

            // Mode 2 is Cipher.DECRYPT_MODE, and an all-zero IV is used for every entry.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Stored entries are Base64 text; they are decoded to bytes, decrypted and read as
            // UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    private static void initStrings() {
        int count = 1;

        try {
            cipherKey = -6708972612481551750L;
            long mixedKey = cipherKey ^ 0xb80878233a84e871L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(mixedKey >>> 56 << 0 << 0 << 0 << 0);

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(mixedKey << i * 8 >>> 56 << 0 << 0 << 0 << 0);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Shifting by zero leaves count at 1, so the loop below runs only slot 0, which fills
            // both table entries.
            count <<= 0;

            for(int slot = 0; slot < count; ++slot) {
                switch (slot) {
                    case 0:
                        encryptedStrings[0] = CipherStrings.decode("", (byte) 88, 65);
                        encryptedStrings[1] = ScrambledText.decode("", (byte) 88, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = CipherStrings.decrypt("", (byte) 88, 66);
                        encryptedStrings[1] = MaskedText.unscramble("", (byte) 88, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = EncodedText.decode("", (byte) 88, 66);
                    case 3:
                    default:
                        break;
                    case 4:
                        encryptedStrings[0] = MaskedText.unmask("", (byte) 88, 69);
                }
            }

        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves the class initializer unchanged, so class
            // loading fails.
            throw rethrow(thrown);
        }
    }

    /**
     * The cast to T is erased, so this throws checked exceptions without declaring them; its
     * RuntimeException return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

    static {
        seedValue = Long.reverse(seedValue);
        // Int shifts use only the low 5 bits of the count, so >>> 55 is >>> 23, and 16777216 >>>
        // 23 gives 2.
        decryptedCacheSize = 16777216 >>> 55 << 0 << -0;
        // Reversing the bits of 1 << 30 moves that bit to position 1, giving 2, so both arrays
        // hold two entries.
        encryptedCacheSize = Integer.reverse(1073741824);
        decryptedStrings = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedCacheSize];
        // Must follow the array allocation above; initStrings writes into encryptedStrings.
        initStrings();
        saltLong = -410271192473196731L;
        saltLong = Long.reverse(saltLong);
        hashKey = Long.reverse(-6629298651489370112L);
        maskA = Integer.reverse(-1);
        // 191 & 31 is 31, so the sign bit shifted right 31 places gives 1; the AND with ~0 below
        // leaves it 1.
        maskB = -2147483648 >>> 191 << -0 << -0;
        maskB &= ~0;
        // noVarargs and chatFlag both come out 0.
        noVarargs = 0 << -0 >>> 91;
        chatFlag = 0 << 50 >>> 179;
        commandPrefixChar = 188 << -0 >>> 34;
        commandFlag = Integer.reverse(-2147483648);
    }

    private static long hashKey;
    /**
     * Static initializers run in source order, so this runs after the static block; hashKey has no
     * initializer, so the value the block set stays.
     */
    private static int stringSlot = 0 << -0 & -0;

    /**
     * Builds a MutableCallSite whose target is the decrypt method adapted with asType to the
     * requested type; the failure message includes the name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(VelocityProxyAdapter.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    StringDecryptorE2.decode("", (byte)92, 68),
                                    VelocityProxyAdapter.class.getClassLoader()))
                            .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(
                    StringDecoderB.decode("", (byte)92, 67) + name + StringDecoderE.decode("", (byte)92, 65) + type.toString(), e);
        }
    }

    /**
     * One slot per lazily built link: 0 for decryptLinkedA's call site, 1 for the bootstrap
     * handle, 2 for decryptLinkedB's call site.
     */
    private static final class LinkageCell {

        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(3);

        final Object value;

        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer fill a slot; racing threads all read back and
         * use that same cell.
         */
        static LinkageCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        /**
         * A stored failure is rethrown on every use, so a failed link is not retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap and accepts only a CallSite whose target type equals the requested
         * type in arguments[2].
         */
        static Object createCallSite(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
         * Requires a bootstrap that takes a Lookup first and at least two parameters.
         */
        static Object createConstant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through an identity handle of the class in arguments[2] casts
                // it to that type, throwing if it does not match.
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the LinkageError it corresponds to, or reuses a
         * LinkageError cause as-is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error;
            if (thrown.getCause() instanceof LinkageError) {
                error = (LinkageError)thrown.getCause();
            } else {
                error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }
                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }
                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }
                // The three exception types checked above are disjoint, so at most one override
                // applies; the cause is the original cause, or the exception itself if it had
                // none.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            }
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Looks up and caches the bootstrap handle in slot 1, storing any lookup failure so later
     * calls rethrow it.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1, MethodHandles.lookup()
                        .findStatic(VelocityProxyAdapter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Builds its call site on first use and caches it in slot 0; later calls invoke the cached
     * target directly.
     */
    private static String decryptLinkedA(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types (int, long) returning String, matching the type
            // from decryptType.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same as decryptLinkedA but cached in slot 2, so the two callers link independently.
     */
    private static String decryptLinkedB(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.createCallSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }
}
