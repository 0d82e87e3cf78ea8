/*
 * Guards a Velocity proxy by passing each allowed player command and chat message to a per-session
 * checker obtained from the plugin's services, denying the event when the checker answers and
 * logging any text that answer carries. Players are registered with that checker on their first
 * server connection and unregistered on disconnect, with a concurrent set making sure each player
 * is registered only once. Messages for the error path come from a static table filled at class
 * load: DES-decoded strings cached by index, reached through lazily linked call sites whose
 * results are kept in a small atomic array so linking happens once.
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

import lombok.RequiredArgsConstructor;

/**
 * Velocity listener that checks player commands and chat and tracks joined players.
 */
@RequiredArgsConstructor
public class AntiBotListener implements VelocityListenerRegistrar {

    /**
     * Rotating 24641536 right by 51 (taken as 19) gives 24641536 >>> 19 = 47, and the left part is
     * 47 << 32, which overflows to 0, so this ends up as char code 47.
     */
    private static int commandCharOffset;
    private static long logMessageKey;
    private static int siteMask;
    private static String[] decodedStrings;
    private static int disconnectMessageIndex;
    private static int decodedCount;
    /**
     * Integer.reverse(Integer.MIN_VALUE) is 1, so commands are dispatched with the flag true;
     * chatFlag is Integer.reverse(0) = 0, so chat goes with false.
     */
    private static int commandFlag;
    /**
     * Concurrent set because Velocity may fire connect and disconnect events on different threads;
     * membership decides whether a player has already been registered.
     */
    private final Set<Player> joinedPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Rotating 0 by any amount is still 0, so this is 0; ANDed with siteMask (-1, since >>> 64
     * shifts by 0) the index passed at the log call is 0.
     */
    private static int zeroMask = (0 >>> 129 | 0 << -129) & ~0;
    private final AntiBotPlugin services;
    private static long keyMask;
    private static int chatFlag;
    private static int emptyArgCount;
    private static long keyOffset;
    /**
     * Both arrays hold 2 entries: 8388608 = 2^23 rotated right by 22 gives 2, and
     * Integer.reverse(2^30) is 2^1.
     */
    private static String[] encodedStrings;
    private static int encodedCount;
    private static long cipherKey;

    static {
        siteMask = (-1 >>> 64 | -1 << ~64 + 1) & ~0;
        logMessageKey = Long.reverse(-7172118561847166868L);
        emptyArgCount = 0 >>> 3 | 0 << -3;
        // 2^20 rotated right by 20 (212 mod 32) gives 1, and the left part 2^32 overflows to 0, so
        // the disconnect text is entry 1 of the table.
        disconnectMessageIndex = 1048576 >>> 212 | 1048576 << -212;
        keyOffset = Long.reverse(-5875081869164464020L);
        keyMask = Long.reverse(3602879701896396800L);
        chatFlag = Integer.reverse(0);
        commandCharOffset = (24641536 >>> 51 | 24641536 << -51) & ~0;
        commandFlag = Integer.reverse(Integer.MIN_VALUE);
        decodedCount = (8388608 >>> 246 | 8388608 << -246) & ~0;
        encodedCount = Integer.reverse(1073741824);
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // Must run after both arrays are allocated above, since it writes into encodedStrings.
        initStrings();
    }

    @Subscribe
    public void onCommandExecute(CommandExecuteEvent event) {
        // Leaves events already denied by another listener untouched, so the checker never sees
        // them.
        if (!event.getResult().isAllowed()) {
            return;
        }

        CommandSource commandSource = event.getCommandSource();
        // Console and other non-player sources skip the check entirely.
        if (!(commandSource instanceof Player)) {
            return;
        }

        PlayerSession session = services.getSessionFactory().forSource(commandSource);
        // Character 47 is prepended to the command text, which is passed without it; commandFlag
        // != 0 is true here.
        NullableString response = services.createServerArray().dispatch(
                session, (char) commandCharOffset + event.getCommand(), commandFlag != 0);

        // A null response means the command passes; any response, even one with a null value,
        // denies it.
        if (response != null) {
            event.setResult(CommandExecuteEvent.CommandResult.denied());

            String indicator = response.getValue();
            if (indicator != null) {
                session.log(indicator);
            }
        }
    }

    // links the encrypted-string call sites to the static decryption method
    private static Object bootstrap(MethodHandles.Lookup lookup, String name,
                                    MethodType type) {
        // Resolves a static method on this class, adapts it with asType to the requested call-site
        // type, and wraps it in a MutableCallSite; any lookup or descriptor failure becomes a
        // RuntimeException naming the site and type.
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotListener.class,
                    new String(new byte[] {(byte) 0x61}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringCipherG.decryptD("", (byte) 0x7b, 0x44),
                    AntiBotListener.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderI.decryptF("", (byte) 0x7b, 0x46) +
                    name + DecryptErrorHelper.decrypt("", (byte) 0x7b, 0x45) + type.toString(), e);
        }
    }

    @Subscribe
    public void onPlayerChat(PlayerChatEvent event) {
        if (!event.getResult().isAllowed()) {
            return;
        }

        PlayerSession session = services.getSessionFactory().forPlayer(event.getPlayer());
        // Same flow as commands but the raw message is sent unchanged and with the flag false.
        NullableString response = services.createServerArray().dispatch(session, event.getMessage(), chatFlag != 0);
        if (response != null) {
            event.setResult(PlayerChatEvent.ChatResult.denied());

            String indicator = response.getValue();
            if (indicator != null) {
                session.log(indicator);
            }
        }
    }

    @Subscribe
    public void onServerPostConnect(ServerPostConnectEvent event) {
        // A null previous server marks the player's first backend connection since joining the
        // proxy; later server switches are ignored.
        if (event.getPreviousServer() == null) {
            Player player = event.getPlayer();
            // add returns false when the player is already present, so a repeated event does not
            // register twice.
            if (joinedPlayers.add(player)) {
                try {
                    services.createServerArray().register(services.getSessionFactory().forPlayer(player));
                } catch (Exception ex) {
                    // Logs with an empty argument array (emptyArgCount is 0), then disconnects so
                    // a player whose registration failed does not stay connected.
                    Logger.logError(decryptCallSite$1(zeroMask & siteMask, logMessageKey), ex,
                            new Object[emptyArgCount]);
                    player.disconnect(ComponentText.parse(
                            decodeCallSite$1(disconnectMessageIndex, keyOffset ^ keyMask)));
                }
            }
        }
    }

    // the name is looked up by the bootstrap method
    private static String a(int index, long key) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Each index is decoded only once and cached in decodedStrings, so later calls return the
        // same String; an index of 2 or more throws ArrayIndexOutOfBoundsException.
        long mixedKey = key ^ 0x4cL ^ 0x24289e76f370ac2aL;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));

            } catch (Exception ex) {
                throw new RuntimeException(CipherErrorText.decrypt("", (byte) 51, 68));
            }

            // spread the 64-bit key over the 8 DES key bytes, most significant first
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 drops the higher bytes and >>> 56 keeps the next one; for
                // key 0x0102030405060708 the bytes come out 01 to 08.
                keyBytes[i] = (byte) (mixedKey << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            // The stored text is Base64 text; it is decoded to bytes, deciphered, and read as
            // UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(
                    Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        Player player = event.getPlayer();
        joinedPlayers.remove(player);
        // Runs even if the player was never added, so the checker is asked to unregister every
        // disconnecting player.
        services.createServerArray().unregister(services.getSessionFactory().forPlayer(player));
    }

    private static void initStrings() {
        try {
            cipherKey = 3899193993889705589L;
            long key = cipherKey ^ 0x24289e76f370ac2aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With stepCount 1 only case 0 runs, filling entries 0 and 1; the other cases are
            // never reached.
            int stepCount = 1;
            for (int step = 0; step < stepCount; step++) {
                switch (step) {
                    case 0:
                        encodedStrings[0] = EncodedStringPool.decrypt("", (byte) 83, 69);
                        encodedStrings[1] = StringDecoderI.decryptEntry("", (byte) 83, 66);
                        break;

                    case 1:
                        encodedStrings[0] = DecryptErrorHelper.decrypt("", (byte) 83, 69);
                        encodedStrings[1] = StringDecoderI.decryptValue("", (byte) 83, 69);
                        break;

                    case 2:
                        encodedStrings[0] = EncodedStringTable.decrypt("", (byte) 83, 67);
                        break;

                    case 4:
                        encodedStrings[0] = EncodedStringStore.decrypt("", (byte) 83, 69);
                        break;

                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unwrapped, so a failure here surfaces as the class's
            // initialization error.
            throw rethrow(thrown);
        }
    }

    /**
     * The unchecked cast to T lets a checked throwable escape without a throws clause; the return
     * type only lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptCallSite$1(int index, long key) {
        // Slot 0 caches this site's linkage; later calls skip bootstrapping and reuse the stored
        // call site or rethrow the stored error.
        LinkageCounter linked = LinkageCounter.cells.get(0);

        if (linked == null) {
            try {
                linked = LinkageCounter.keep(0, LinkageCounter.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decryptType()), null);

            } catch (LinkageError error) {
                linked = LinkageCounter.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the (int, long) String type, which site() already checked against
            // decryptType().
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);

        } catch (Throwable thrown) {
            throw LinkageCounter.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap method handle shared by both call-site helpers, so the lookup
        // happens once.
        LinkageCounter linked = LinkageCounter.cells.get(1);

        if (linked == null) {
            try {
                linked = LinkageCounter.keep(1, MethodHandles.lookup()
                        .findStatic(AntiBotListener.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException catchingException) {
                linked = LinkageCounter.keep(1, null,
                        LinkageCounter.failure(catchingException));

            } catch (LinkageError catchingException) {
                linked = LinkageCounter.keep(1, null, catchingException);
            }
        }

        // Throws the stored LinkageError if the lookup failed, so every later call fails the same
        // way.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class,
                new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class[] {int.class, long.class});
    }

    private static String decodeCallSite$1(int index, long key) {
        LinkageCounter linked = LinkageCounter.cells.get(2);

        if (linked == null) {
            try {
                linked = LinkageCounter.keep(2, LinkageCounter.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decryptType()), null);

            } catch (LinkageError error) {
                linked = LinkageCounter.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);

        } catch (Throwable thrown) {
            throw LinkageCounter.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, never needing a second link
     * attempt.
     */
    private static final class LinkageCounter {

        /**
         * Three slots: 0 and 2 for the two call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<LinkageCounter> cells = new AtomicReferenceArray<>(3);

        final Object value;

        final LinkageError error;

        LinkageCounter(Object value, LinkageError error) {
            this.value = value;

            this.error = error;
        }

        static LinkageCounter keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first result when threads race; returning cells.get
            // lets the loser use the winner's entry.
            cells.compareAndSet(cell, null, new LinkageCounter(value, error));

            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }

            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);

                // arguments[2] is the MethodType passed after lookup and name, so the call site's
                // target must match it exactly.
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
         * Rejects bootstrap handles that do not take a Lookup first and at least two parameters,
         * then casts the result through identity of the class in arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));

            } catch (Error error) {
                throw error;

            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }

            // Falls back to IncompatibleClassChangeError; the checks below replace it with the
            // matching linkage error for access, method or field failures.
            LinkageError thrownError = new IncompatibleClassChangeError(thrown.getMessage());

            if (thrown instanceof IllegalAccessException) {
                thrownError = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
                thrownError = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
                thrownError = new NoSuchFieldError(thrown.getMessage());
            }

            // Chains the underlying cause when there is one, otherwise the reflective exception
            // itself, so the stack trace is kept.
            thrownError.initCause(thrown.getCause() == null ? thrown : thrown.getCause());

            return thrownError;
        }

        /**
         * Same unchecked rethrow trick as rethrow, used to pass Throwables from invokeExact
         * through unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
