/*
 * Velocity event listener that adds each player's session to the object returned by
 * context.getDataFolder2() on their first server connection, and removes it on disconnect. Every
 * chat message and player command that is still allowed goes through that object's check, and the
 * event is denied when a result comes back. Both the session lookup and that object come from the
 * AntiBotPlugin passed to the constructor. The join-failure log text and kick message are fetched
 * by index from a Base64 string table, which a(int, long) decrypts lazily. Calls reach a(int,
 * long) through call sites that are linked once and cached in Linkage.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.command.CommandExecuteEvent;
import com.velocitypowered.api.event.command.CommandExecuteEvent.CommandResult;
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

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class AntiBotListener implements VelocityLoaderRegistrar {

    /**
     * Tracks players whose session has been added, so the join handler adds each session at most
     * once. It is a concurrent key set, so handlers on different event threads can add and remove
     * without locking.
     */
    private final Set<Player> connectedPlayers = ConcurrentHashMap.newKeySet();
    private final AntiBotPlugin context;

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        Player player = event.getPlayer();
        connectedPlayers.remove(player);
        // The session is removed even if the player never reached onServerPostConnect. What remove
        // does with a session it never held depends on getDataFolder2().
        context.getDataFolder2().remove(context.sessionProvider().sessionFor(player));
    }

    @Subscribe
    public void onServerPostConnect(ServerPostConnectEvent event) {
        // A null previous server means this is the player's first backend connection since joining
        // the proxy. Later server switches are skipped, so the session is not added again.
        if (event.getPreviousServer() == null) {
            Player player = event.getPlayer();
            // Set.add returns false for a player already present, which filters out duplicate
            // first-connect events.
            if (connectedPlayers.add(player)) {
                try {
                    context.getDataFolder2().add(context.sessionProvider().sessionFor(player));
                } catch (Exception e) {
                    // Both texts are decrypted at this point from table slots logSlot and
                    // messageSlot. The log call gets a key built by XOR-ing keyPartA with
                    // keyPartB, while the kick message uses messageKey.
                    Logger2.logError(decryptFirst(logSlot, keyPartA ^ keyPartB), e, new Object[emptyArgCount]);
                    player.disconnect(LegacyTextUtils.parseLegacy(decryptSecond(messageSlot, messageKey)));
                }
            }
        }
    }

    @Subscribe
    public void onPlayerChat(PlayerChatEvent event) {
        // A message another listener has already denied is not checked again, so it is not logged
        // twice.
        if (!event.getResult().isAllowed()) {
            return;
        }

        BotSession session = context.sessionProvider().sessionFor(event.getPlayer());
        // A null result means the message passes. Any non-null result denies it, whether or not it
        // carries a reason. The int flag chatCheckEnabled is turned into the boolean third
        // argument.
        BotChatResult result = context.getDataFolder2().check(session, event.getMessage(), chatCheckEnabled != 0);
        if (result != null) {
            event.setResult(ChatResult.denied());
            String log = result.reason();
            if (log != null) {
                session.log(log);
            }
        }
    }

    @Subscribe
    public void onCommandExecute(CommandExecuteEvent event) {
        if (!event.getResult().isAllowed()) {
            return;
        }

        CommandSource commandSource = event.getCommandSource();
        // Console and other non-player sources are never checked, because sessions exist only for
        // players.
        if (!(commandSource instanceof Player)) {
            return;
        }

        BotSession session = context.sessionProvider().sessionFor(commandSource);
        // Prepends the character whose code is commandPrefixCode to the command text before
        // checking it, using the same result rules as chat.
        BotChatResult result = context.getDataFolder2().check(session, (char) commandPrefixCode + event.getCommand(), commandCheckEnabled != 0);
        if (result != null) {
            event.setResult(CommandResult.denied());
            String log = result.reason();
            if (log != null) {
                session.log(log);
            }
        }
    }

    /**
     * Holds one-time linkage results for three slots. Slot 0 is decryptFirst's call site, slot 1
     * is the bootstrap handle and slot 2 is decryptSecond's call site. Each entry keeps either a
     * value or the LinkageError that linking raised.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;
        Linkage(Object v, LinkageError e) { value = v; error = e; }
        static Linkage keep(int slot, Object v, LinkageError e) {
            // compareAndSet makes the first writer win. A thread that loses the race gets the
            // stored entry back, not its own, so every caller sees one outcome per slot.
            cells.compareAndSet(slot, null, new Linkage(v, e));
            return cells.get(slot);
        }
        Object get() {
            // A stored failure is thrown again on every use, so a slot that failed to link keeps
            // failing the same way.
            if (error != null) throw error;
            return value;
        }
        static Object site(MethodHandle bso, Object... args) {
            try {
                Object r = bso.invokeWithArguments(args);
                if (!(r instanceof CallSite)) throw new ClassCastException();
                // The call site must be a CallSite whose target type equals args[2], the
                // MethodType requested by the caller. Otherwise invokeExact in the callers would
                // fail.
                if (!((CallSite) r).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return r;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(MethodHandle bso, Object... args) {
            try {
                if (bso.type().parameterCount() < 2 || bso.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                // The bootstrap result is passed through an identity handle typed to args[2],
                // which applies the cast to the requested class.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bso.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            // Turns a reflective exception into the matching LinkageError. Each later check
            // overrides the default, so a NoSuchMethodException becomes a NoSuchMethodError. The
            // cause is set to the original cause when there is one.
            LinkageError le = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) le = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException) le = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException) le = new NoSuchFieldError(ex.getMessage());
            le.initCause(ex.getCause() == null ? ex : ex.getCause());
            return le;
        }
        /**
         * The unchecked cast to T is erased, so t is thrown unchanged, checked or not, without
         * wrapping.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }

    /**
     * These values are set by the static initializers below. The int flags are compared with zero
     * in the event handlers.
     */
    private static int commandPrefixCode;

    private static long keySeed;

    private static long messageKey;

    private static long keyPartA;

    private static long keyPartB;

    private static int logSlot = Integer.reverse(0);

    private static int messageSlot = (64 >>> 102 | 64 << -102) & ~0;

    private static int chatCheckEnabled = Integer.reverse(0);

    private static int commandCheckEnabled = Integer.reverse(Integer.MIN_VALUE);

    /**
     * The two table sizes must be set before the arrays below are created. Static initializers run
     * in text order.
     */
    private static int encodedCacheSize = Integer.reverse(1073741824);

    private static int decodedCacheSize = Integer.reverse(1073741824);

    private static int emptyArgCount = (0 >>> 7 | 0 << ~7 + 1) & ~0;

    static {
        keyPartA = Long.reverse(-9070767623443201168L);
        keyPartB = Long.reverse(-864691128455135232L);
        messageKey = Long.reverse(8511285321811215216L);
        commandPrefixCode = 1540096 >>> 207 | 1540096 << -207;
    }

    private static String[] encodedStrings = new String[encodedCacheSize];

    private static String[] decodedStrings = new String[decodedCacheSize];

    static {
        // This must run after both arrays are allocated, or the writes to encodedStrings would
        // throw.
        initEncodedStrings();
    }

    private static void initEncodedStrings() {
        try {
            keySeed = 1063888773467895873L;

            long k = keySeed ^ 0xf71396480aefebe7L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (k << (i * 8) >>> 56);
            }
            cipher.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int q = 1;
            // q is 1, so i only takes the value 0 and only case 0 runs. That case fills slots 0
            // and 1 of the table.
            for (int i = 0; i < q; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = StringDecoderH.decode("", (byte) 125, 65);
                        encodedStrings[1] = ErrorMessages.decode("", (byte) 125, 69);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderG.decode("", (byte) 125, 70);
                        encodedStrings[1] = DescriptorDecoder.decode("", (byte) 125, 66);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoder1.decode("", (byte) 125, 65);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoder02.decode("", (byte) 125, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Any failure escapes unchanged, which makes class initialization of this listener
            // fail.
            throw rethrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String decryptFirst(int p0, long p1) {
        Linkage linked = Linkage.cells.get(0);
        // The slot is linked lazily on first call. If two threads race, Linkage.keep makes both
        // use the same entry.
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(0, null, ex);
            }
        }
        try {
            // The target has type (int, long) String, checked in Linkage.site, so invokeExact
            // matches the arguments without adaptation.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // This looks up a static method of this class with the bootstrap signature from
                // bootstrapType(). The handle is shared by both decrypt call sites.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(AntiBotListener.class,
                        "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                // Reflective failures are turned into LinkageErrors, so later calls rethrow the
                // same error type.
                linked = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError ex) {
                linked = Linkage.keep(1, null, ex);
            }
        }
        return (MethodHandle) linked.get();
    }

    // Bootstrap: binds the call site to the static string decryptor a(int, long).
    private static Object linkDecrypt(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found method to the caller's requested type. A MutableCallSite
            // wraps it so the result passes the CallSite check in Linkage.site.
            return new MutableCallSite(lookup.findStatic(AntiBotListener.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStringDecoder.decode("", (byte) 55, 67),
                            AntiBotListener.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // On failure, the requested name and type are added to the error message.
            throw new RuntimeException(LinkErrorPrefixDecoder.decode("", (byte) 55, 67) + name
                    + LinkErrorInfixDecoder.decode("", (byte) 55, 70) + type.toString(), e);
        }
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSecond(int p0, long p1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError ex) {
                linked = Linkage.keep(2, null, ex);
            }
        }
        try {
            // Same linking path as decryptFirst, but cached in slot 2, so each entry point links
            // its own call site.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    // Looked up by name from the bootstrap method.
    private static String a(int index, long k) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XOR-ed with two constants before use. Callers must pass the matching
        // masked value.
        k ^= 0x2fL;
        k ^= 0xf71396480aefebe7L;
        // A decrypted string is cached per index, so the cipher is built only on the first request
        // for that slot.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ByteStringDecoder.decode("", (byte) 93, 65));
            }
            byte[] keyBytes = new byte[8];
            // The key bytes are taken big-endian: byte i is bits 63-8i down to 56-8i. For example,
            // k = 0x0102030405060708 gives bytes 01, 02 … 08.
            keyBytes[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (k << (i * 8) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is a fresh eight-byte array.
            cipher.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the bytes as UTF-8. If the
            // slot is null, the Base64 decoder throws.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

}
