/*
 * Handles proxy events for anti-bot sessions. A player's first server connection runs BotCheck
 * and, if it passes, adds the session to the plugin's container. Chat goes to processChat, and the
 * event is cancelled when processChat returns a result. A disconnect removes the session. Message
 * texts come from a static table of Base64 ciphertexts that a decrypts and caches. decryptSiteOne
 * and decryptSiteTwo invoke call sites built lazily from the handle in slot 1 of Linkage.cells.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.connection.Connection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.event.EventHandler;

@RequiredArgsConstructor
public class BotListener implements AutoRegisterListener {

    private final AntiBotPlugin plugin;

    @EventHandler
    public void onDisconnect(PlayerDisconnectEvent event) {
        // Runs on every disconnect, whether or not the session was ever added.
        plugin.getDataFolder2().remove(plugin.getSessions().getSession(event.getPlayer()));
    }

    @EventHandler
    public void onServerSwitch(ServerSwitchEvent event) {
        // BungeeCord reports no previous server on the first connection after login, so the check
        // runs once per login and not on later switches.
        if (event.getFrom() != null) return;

        ProxiedPlayer player = event.getPlayer();
        BotSession session = plugin.getSessions().getSession(player);
        // A failed check leaves the session out of the container.
        if (!BotCheck.check(plugin, player, session)) return;

        try {
            // Any exception from add is logged and the player is sent a message, so it does not
            // reach the event bus.
            plugin.getDataFolder2().add(session);
        } catch (Exception e) {
            // emptyArgs is a reversed zero, so no format arguments are passed; the two longs are
            // XORed into the key argument for a.
            Logger2.logError(decryptSiteOne(intKeyOne, longKeyOne ^ keyPartA), e, new Object[emptyArgs]);
            session.sendMessage(decryptSiteTwo(flagTwo, reverseKeyLow ^ reverseKeyHigh));
        }
    }

    /**
     * Integer.reverse and Long.reverse mirror bit order; these fields are used only at the two
     * calls in onServerSwitch's catch block.
     */
    private static int intKeyOne = Integer.reverse(0x00000000);
    private static long longKeyOne = Long.reverse(3128392177192220878L);
    private static long keyPartA = Long.reverse(-6341068275337658368L);
    private static int emptyArgs = Integer.reverse(0x00000000);

    /**
     * ~82 + 1 equals -82, so this is the same right rotation by 82 mod 32 bits.
     */
    private static int flagTwo = (0x00040000 >>> 82) | (0x00040000 << ~82 + 1);
    private static long reverseKeyLow = Long.reverse(3128392177192220878L);
    private static long reverseKeyHigh = Long.reverse(-6341068275337658368L);

    /**
     * Priority -32 runs this before handlers at the default priority 0, so those later handlers
     * already see the cancellation.
     */
    @EventHandler(priority = -32)
    public void onChat(ChatEvent event) {
        // Messages that an earlier handler cancelled are not passed to processChat.
        if (event.isCancelled()) return;

        Connection conn = event.getSender();
        // Only chat from proxied players is inspected; other senders are ignored.
        if (!(conn instanceof ProxiedPlayer)) return;

        BotSession session = plugin.getSessions().getSession(conn);
        BotChatResult chatResult = plugin.getDataFolder2().processChat(session, event.getMessage(), event.isCommand());
        // A null result lets the message through untouched.
        if (chatResult == null) return;

        // Rotating a non-zero int keeps it non-zero, so any non-null result cancels the message.
        event.setCancelled(flagValue != 0);
        String message = chatResult.getReply();
        if (message != null) {
            // The reply goes to session.log, not back through the chat event.
            session.log(message);
        }
    }

    private static int flagValue = (0x40000000 >>> 190) | (0x40000000 << -190);

    // Resolved by name through the bootstrap method, so the name must stay "a".
    private static String a(int i, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's key with two constants into the 64-bit key material; once slot i is
        // cached, later calls return it whatever l is.
        long l1 = l ^ 0x15L ^ 0x40fc1427e4dacdd0L;
        if (decodedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            DESKeySpec desKeySpec;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{
                },
                        StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{
                },
                        StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // A missing cipher or key factory becomes a RuntimeException with a decoded
                // message.
                throw new RuntimeException(StringDecoder06.decode("",
                        (byte) 115, 68));
            }
            byte[] key = new byte[8];
            // Splits l1 big-endian: for l1 = 0x0102030405060708 the key bytes are {1, 2, 3, 4, 5,
            // 6, 7, 8}, since shifting left by 8*k and then taking the top 8 bits isolates byte k.
            key[0] = (byte) (int) (l1 >>> 56);
            for (int _i = 1; _i < 8; _i++) {
                key[_i] = (byte) (int) (l1 << _i * 8 >>> 56);
            }
            desKeySpec = new DESKeySpec(key);
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is fixed, so the same ciphertext and key
            // always give the same text.
            cipher.init(2, secretKeyFactory.generateSecret(desKeySpec), new
                    IvParameterSpec(new byte[8]));;
            // The cache is set only after doFinal succeeds, so a wrong key throws
            // BadPaddingException again on each call.
            decodedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return decodedStrings[i];
    }

    /**
     * XORed with the same constant a uses, to form the static block's key.
     */
    private static long keySeed;
    private static String[] encryptedStrings;
    private static String[] decodedStrings;
    static {
        // Sizes both tables by rotating literals, builds a decrypting cipher from keySeed, then
        // fills encryptedStrings.
        keySeed = 8294757416425379540L;
        int decodedCount = 0b1000000000000;
        decodedCount = (decodedCount >>> 203) | (decodedCount << -203);
        int encryptedCount = 2;
        encryptedCount = (encryptedCount >>> 96) | (encryptedCount << -96);
        decodedStrings = new String[decodedCount];
        encryptedStrings = new String[encryptedCount];
        try {
            long l1 = keySeed;
            long key = l1 ^ 0x40fc1427e4dacdd0L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{
            },
                    StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{
            },
                    StandardCharsets.UTF_8));
            byte[] _key = new byte[8];
            _key[0] = (byte) (key >>> 56);
            for (int _i = 1; _i < 8; _i++) {
                _key[_i] = (byte) (key << _i * 8 >>> 56);
            }
            java.security.spec.KeySpec spec = new DESKeySpec(_key);
            String tmp = "";
            cipher.init(2, secretKeyFactory.generateSecret(spec), new IvParameterSpec(new byte[8]));;
            // Because translationCount is 1, the loop runs only for i = 0, and case 0 fills both
            // encryptedStrings slots.
            int translationCount = 1;
            for (int i = 0; i < translationCount; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoder11.decode(tmp, (byte)97, 66);
                        encryptedStrings[1] = ExceptionMessages.decode(tmp, (byte)97, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder15.decode(tmp, (byte)97, 70);
                        encryptedStrings[1] = StringDecoder02.decode(tmp, (byte)97, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderF2.decode(tmp, (byte)97, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder07.decode(tmp, (byte)97, 70);
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Passes the original throwable on unchanged; the JVM wraps any non-Error in
            // ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so no check happens and a checked throwable escapes undeclared;
        // the RuntimeException return type lets callers write throw rethrow(t).
        throw (T) thrown;
    }

    /**
     * Looks up the static target by name and by a type parsed from a descriptor, and asType adapts
     * it to the requested type; a failure becomes a RuntimeException whose message includes the
     * name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, java.lang.String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(BotListener.class, new String(new byte[]{
                    97
                },
                    StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder10.decode("", (byte)8, 70), BotListener.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder10.
                            decodeMessage("", (byte)8, 68)
                    + name + StringDecoderG.decode("", (byte)8, 66) + type.
                    toString(), e);
        }
    }

    /**
     * Builds its call site once in slot 2; a LinkageError is cached as well, so every later call
     * rethrows it instead of retrying.
     */
    private static String decryptSiteTwo(int i, long l) {
        Linkage entry$SiteOne = Linkage.cells.get(2);
        if (entry$SiteOne == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                entry$SiteOne = Linkage.keep(2, Linkage.site(bootstrapHandle(), lookup, "", decryptType()), null);
            } catch (LinkageError th) {
                entry$SiteOne = Linkage.keep(2, null, th);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long)String, which site has
            // already checked; anything the target throws passes through unchanged.
            return (String) ((CallSite) entry$SiteOne.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Same as decryptSiteTwo but cached in slot 0; it supplies the log text in onServerSwitch.
     */
    private static String decryptSiteOne(int i, long l) {
        Linkage wrapSiteOne = Linkage.cells.get(0);
        if (wrapSiteOne == null) {
            try {
                java.lang.invoke.MethodHandles.Lookup lookup = MethodHandles.lookup();
                wrapSiteOne = Linkage.keep(0, Linkage.site(bootstrapHandle(), lookup, "", decryptType()), null);
            } catch (LinkageError th) {
                wrapSiteOne = Linkage.keep(0, null, th);
            }
        }
        try {
            return (String) ((CallSite) wrapSiteOne.get()).getTarget().invokeExact(i, l);
        } catch (Throwable e) {
            throw Linkage.pass(e);
        }
    }

    /**
     * Caches the handle in slot 1; failure turns reflective exceptions into LinkageErrors, so they
     * are cached and rethrown like other linkage failures.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage providerSiteOne = Linkage.cells.get(1);
        if (providerSiteOne == null) {
            try {
                java.lang.invoke.MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle mh = lookup.findStatic(BotListener.class, "", bootstrapType());
                providerSiteOne = Linkage.keep(1, mh, null);
            } catch (ReflectiveOperationException th) {
                providerSiteOne = Linkage.keep(1, null, Linkage.failure(th));
            } catch (LinkageError th) {
                providerSiteOne = Linkage.keep(1, null, th);
            }
        }
        return (MethodHandle) providerSiteOne.get();
    }

    /**
     * Builds (Lookup, String, MethodType)Object, which is bootstrap's shape.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterype = new Class<?>[]{
                MethodHandles.Lookup.class, String.class, MethodType.class
        };
        return MethodType.methodType(Object.class, parameterype);
    }

    /**
     * Builds (int, long)String, which matches a and the invokeExact calls.
     */
    private static MethodType decryptType() {
        Class<?>[] parameterype = new Class<?>[]{
                int.class, long.class
        };
        return MethodType.methodType(String.class, parameterype);
    }

    /**
     * Holds either a linked value or the LinkageError that linking raised; each slot keeps one
     * instance once set.
     */
    private static final class Linkage {
        final Object value;
        final LinkageError error;

        Linkage(Object obj, LinkageError error) {
            this.value = obj;
            this.error = error;
        }

        static Linkage keep(int i, Object obj, LinkageError error) {
            // compareAndSet from null lets the first stored outcome win when threads race; reading
            // the slot back returns that winner, which may not be this call's object.
            cells.compareAndSet(i, null, new Linkage(obj, error));
            return cells.get(i);
        }

        Object get() {
            if (error != null) {
                // Rethrows the same error object on every call.
                throw error;
            }
            return value;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }

        static Object constant(MethodHandle bootstrapHandle, Object... args) {
            Object instance;
            try {
                // Requires a bootstrap whose first parameter is Lookup and which takes at least
                // one more.
                if (bootstrapHandle.type().parameterCount() < 2 || bootstrapHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the class in args[2] casts the bootstrap result, so a
                // result of the wrong type fails and is wrapped as BootstrapMethodError.
                MethodHandle command = MethodHandles.identity((Class<?>) args[2]);
                instance = bootstrapHandle.invokeWithArguments(args);
                instance = command.invoke(instance);
            } catch (Error error) {
                // Errors pass through unwrapped; any other throwable becomes the cause of a
                // BootstrapMethodError.
                throw error;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
            return instance;
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned as it is; otherwise the exception's type picks the
            // error, for example NoSuchMethodException becomes NoSuchMethodError, and the default
            // is IncompatibleClassChangeError.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The cause is the underlying cause when there is one, otherwise the exception itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        static Object site(MethodHandle bootstrapHandle, Object... args) {
            Object instance;
            try {
                instance = bootstrapHandle.invokeWithArguments(args);
                // Rejects a result that is not a CallSite, or whose target type differs from the
                // MethodType in args[2], so invokeExact callers can rely on the type.
                if (!(instance instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) instance).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
            return instance;
        }

        /**
         * Slot 0 holds decryptSiteOne's call site, slot 1 the bootstrap handle and slot 2
         * decryptSiteTwo's call site; each slot is written at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
    }
}
