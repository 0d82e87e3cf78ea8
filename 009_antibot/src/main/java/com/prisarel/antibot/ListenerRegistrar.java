/*
 * Velocity event handlers that pass a player's first login, disconnects, chat messages and
 * commands to the anti-bot manager's event bus, and deny chat or commands the bus flags. A
 * concurrent set of players makes the connect notification fire once per player until that player
 * disconnects. A static initializer sets flags, key values and two string arrays. When connect
 * handling fails, the log and kick messages are fetched by index and key through method handles
 * that are linked on first use. Those handles feed a DES-keyed decrypt with a per-index cache, and
 * each link result, success or error, is stored once in an atomic array.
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

/**
 * Listens for Velocity connection, disconnection, chat and command events.
 */
@SuppressWarnings("ALL")
public class ListenerRegistrar implements VelocityListener {

    private static int chatFlag;
    private final AntiBotLauncher botManager;
    /**
     * Players whose first connect has been reported; the concurrent set lets event threads add and
     * remove without outside locking.
     */
    private final Set<Player> pendingPlayers = ConcurrentHashMap.newKeySet();

    private static int commandPrefix;
    private static int commandFlag;

    private static long seedHigh;
    private static long seedKey;
    private static long mixA;
    private static long keyA;
    private static long keyB;

    private static int indexSalt;
    private static int cipherOffset;
    private static int stringCount;
    private static int encodedCount;
    private static String[] decodedStrings;
    private static String[] encodedStrings;

    @Override
    @Subscribe
    public void onServerPostConnect(ServerPostConnectEvent event) {
        // Server switches carry a previous server, so only the initial connection after login
        // reaches the event bus.
        if (event.getPreviousServer() != null) {
            return;
        }

        Player player = event.getPlayer();
        // add returns false when the player is already present, so a repeated initial-connect
        // event does not notify the bus twice.
        if (!this.pendingPlayers.add(player)) {
            return;
        }

        // If converting the player or notifying the bus throws, the error is logged with a message
        // fetched by index and key, and the player is disconnected with a second fetched message.
        try {
            this.botManager.getEventBus().onConnect(this.botManager.getPlayerManager().toHandle(player));
        } catch (Exception ex) {
            ErrorLogger.logError(linkDecrypt(indexSalt, keyA ^ seedHigh), ex);
            player.disconnect(LegacyComponents.deserialize3(linkDecryptAlt(cipherOffset, mixA ^ keyB)));
        }
    }

    @Override
    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        Player player = event.getPlayer();
        // Removing here keeps the set from growing across sessions and lets the same Player object
        // pass the add check again.
        this.pendingPlayers.remove(player);
        this.botManager.getEventBus().onDisconnect(this.botManager.getPlayerManager().toHandle(player));
    }

    @Override
    @Subscribe
    public void onPlayerChat(PlayerChatEvent event) {
        // Messages another listener already denied are not sent to the bus.
        if (!event.getResult().isAllowed()) {
            return;
        }

        BotSession handle = this.botManager.getPlayerManager().toHandle(event.getPlayer());
        // A null result means the message passes; any non-zero chatFlag becomes true for the
        // check.
        ChatCheckResult checkResult = botManager.getEventBus().checkChat(handle, event.getMessage(), chatFlag != 0);
        if (checkResult == null) {
            return;
        }

        // The message is denied whether or not a reply exists; the reply is sent only when the bus
        // supplied one.
        event.setResult(PlayerChatEvent.ChatResult.denied());
        String reply = checkResult.getReply();
        if (reply != null) {
            handle.sendRaw(reply);
        }
    }

    @Override
    @Subscribe
    public void onCommandExecute(CommandExecuteEvent event) {
        if (!event.getResult().isAllowed()) {
            return;
        }

        CommandSource commandSource = event.getCommandSource();
        // Console and other non-player sources bypass the check entirely.
        if (!(commandSource instanceof Player)) {
            return;
        }

        BotSession handle = this.botManager.getPlayerManager().toHandle(commandSource);
        // The command is checked like a chat message, with its prefix character put back in front
        ChatCheckResult checkResult = botManager.getEventBus().checkChat(handle, (char) commandPrefix + event.getCommand(), commandFlag != 0);
        if (checkResult == null) {
            return;
        }

        // Same outcome as chat: the command is denied, and an optional reply is sent raw to the
        // player.
        event.setResult(CommandExecuteEvent.CommandResult.denied());
        String reply = checkResult.getReply();
        if (reply != null) {
            handle.sendRaw(reply);
        }
    }

    static {
        commandPrefix = Integer.reverse(-201326592);
        seedHigh = Long.reverse(-9223372036854775808L);
        commandFlag = Integer.reverse(Integer.MIN_VALUE);
        indexSalt = Integer.reverse(0);
        // x >>> n | x << -n is a right rotation of x by n bits, because Java masks int shift
        // distances to their low five bits.
        int _x = 512 >>> 72 | 512 << ~72 + 1;
        stringCount = _x;
        // The mask with ~0 keeps every bit, so only the rotation affects the value.
        int _y = (268435456 >>> 251 | 268435456 << -251) & ~0;
        encodedCount = _y;
        seedKey = 3703894085712219609L;
        keyA = Long.reverse(-7228223525054093620L);
        keyB = Long.reverse(-9223372036854775808L);
        int _z = 16 >>> 196 | 16 << ~196 + 1;
        cipherOffset = _z;
        mixA = Long.reverse(-7228223525054093620L);
        chatFlag = Integer.reverse(0);
        // The counts must be set before the arrays are sized, and the arrays must exist before
        // initStrings writes into encodedStrings.
        decodedStrings = new String[stringCount];
        encodedStrings = new String[encodedCount];
        initStrings();
    }

    /**
     * Links a call site to the string decryption method, which is looked up by its name {@code a}.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The target is a static method of this class found by a one-byte name and a decoded
            // descriptor. asType then adapts it to the call site's type, throwing
            // WrongMethodTypeException if the two are incompatible.
            String targetName = new String(new byte[]{97}, StandardCharsets.UTF_8);
            MethodHandle target = lookup.findStatic(ListenerRegistrar.class, targetName,
                    MethodType.fromMethodDescriptorString(StringDecoderD.decode("", (byte) 13, 70),
                            ListenerRegistrar.class.getClassLoader()));
            MethodHandle adapted = target.asType(type);
            MutableCallSite callSite = new MutableCallSite(adapted);
            return callSite;
        } catch (Exception ex) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the requested name and type.
            throw new RuntimeException(Cipher16.decode("", (byte) 13, 68) + name + StringDecoderB.decode("", (byte)13, 69) + type.toString(), ex);
        }
    }

    /**
     * Decrypts and caches the encoded string at the given index.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key actually used is the caller's key XORed with 1 and with the same fixed constant
        // that initStrings applies to seedKey.
        long derivedKey = key ^ 1L ^ 0xc0435803f62808eL;
        // A filled slot is returned without decrypting again, so each index normally costs one
        // decryption.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoderF.decode("", (byte) 82, 69));
            }

            // The key is laid out big-endian. For example, derivedKey 0x0102030405060708 yields
            // the bytes 01 02 03 04 05 06 07 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(derivedKey >>> 56));

            for(int i = 1; i < 8; ++i) {
                // Shifting left by i*8 discards the i higher bytes, and the unsigned shift by 56
                // leaves byte i alone in the low bits.
                keyBytes[i] = (byte)((int)(derivedKey << i * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes, matching the DES
            // block size.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Stored entries are Base64 text; the decrypted bytes are read as UTF-8.
            byte[] encrypted = Base64.getDecoder().decode(encodedStrings[index]);
            decodedStrings[index] = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    private static void initStrings() {
        try {
            // Key bytes are derived with the same big-endian layout used in method a.
            long derivedKey = seedKey ^ 0xc0435803f62808eL;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(derivedKey >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(derivedKey << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With rounds set to 1, only case 0 executes, so slots 0 and 1 of encodedStrings are
            // filled.
            int rounds = 1;

            for(int round = 0; round < rounds; ++round) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = StringDecoderA.decode("", (byte) 63, 65);
                        encodedStrings[1] = StringSourceDecoder.decode("", (byte) 63, 66);
                        break;
                    case 1:
                        encodedStrings[0] = ErrorMessageDecoder.decode("", (byte) 63, 65);
                        encodedStrings[1] = StringDecoderN.decode("", (byte) 63, 68);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderD.decode("", (byte) 63, 70);
                        break;
                    default:
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderC4.decode("", (byte) 63, 67);
                }
            }
        } catch (Throwable thrown) {
            // Any Throwable, including checked ones, leaves the static initializer unchanged.
            throw rethrow$(thrown);
        }
    }

    /**
     * The launcher supplies the event bus and player manager that every handler uses.
     */
    public ListenerRegistrar(AntiBotLauncher botManager) {
        this.botManager = botManager;
    }

    /**
     * T is erased, so the cast does nothing and the original Throwable is thrown. Callers write
     * "throw rethrow$(...)" so the compiler treats the call as a throw.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T)thrown;
    }

    /**
     * Cell 0 holds this call site's link. The first call builds it through the bootstrap handle
     * and later calls reuse it. A LinkageError from linking is stored as well, so every later call
     * rethrows that same error.
     */
    private static String linkDecrypt(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, (Object)null, error);
            }
        }

        try {
            CallSite callSite = (CallSite)linked.get();
            // invokeExact needs the exact (int, long)String type that decryptType gives the site,
            // which is why the result is cast to String.
            return (String)callSite.getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // pass rethrows the Throwable unchanged, the same way rethrow$ does.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle shared by both linkers. Reflective failures become
     * LinkageErrors through failure so they can be stored like link errors.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(ListenerRegistrar.class, "", bootstrapType());
                linked = CallSiteLinkage.keep(1, handle, (LinkageError)null);
            } catch (ReflectiveOperationException ex) {
                linked = CallSiteLinkage.keep(1, (Object)null, CallSiteLinkage.failure(ex));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, (Object)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    /**
     * This matches bootstrapCallSite's signature: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * This matches method a: (int, long) returning String.
     */
    private static MethodType decryptType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * This does the same as linkDecrypt but uses cell 2, so this site is linked separately and
     * gets its own MutableCallSite.
     */
    private static String linkDecryptAlt(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, (Object)null, error);
            }
        }

        try {
            CallSite callSite = (CallSite)linked.get();
            return (String)callSite.getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking; exactly one of the two
     * is meant to be set.
     */
    private static final class CallSiteLinkage {
        final LinkageError error;
        final Object value;
        /**
         * Cell 0 serves linkDecrypt, cell 1 the bootstrap handle, and cell 2 linkDecryptAlt.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs a holder only into an empty cell. If two threads race, the
            // loser's holder is dropped and both return the winner's.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * arguments are (lookup, name, type), so arguments[2] is the expected MethodType. A
         * non-CallSite result or a target of another type is rejected, and such non-Error failures
         * are wrapped in BootstrapMethodError while Errors pass through.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * The bootstrap must take at least two parameters and a Lookup first. Its result goes
         * through an identity handle for the class in arguments[2], so invoke checks the result
         * against that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their matching Error, and anything
         * else maps to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            } else {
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

                // The exception's own cause is kept when present. For example, a
                // NoSuchMethodException with no cause yields a NoSuchMethodError caused by that
                // exception.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}
