/*
 * Sends each player command and chat message through the profile check held by the proxy config,
 * denying the event and logging the returned text when the check answers. It calls the profile's
 * join once, on a player's first server connection, and leave on disconnect; a shared concurrent
 * set of players links those two events so join runs once per session. If join throws, the error
 * is reported and the player is kicked. Both of those texts come from static helpers that decrypt
 * stored strings with DES and reach the decoder through lazily linked method-handle call sites,
 * whose results are cached in an atomic array.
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

import lombok.AllArgsConstructor;

/**
 * Lombok generates a constructor only for the uninitialized final field, so callers pass just the
 * ProxyConfig; the set and the static fields are not constructor parameters.
 */
@AllArgsConstructor
public class BotCheckListener implements VelocityListener {

    /**
     * Supplies the platform, which maps Velocity players to PlatformPlayer, and the profile that
     * runs the join, check and leave logic.
     */
    private final ProxyConfig context;
    /**
     * A concurrent key set, since Velocity may fire events on different threads; membership means
     * join has already run for the current session.
     */
    private final Set<Player> pendingPlayers = ConcurrentHashMap.newKeySet();

    @Subscribe
    public void onCommandExecute(CommandExecuteEvent event) {
        // Skips commands already denied by another listener, so the profile is not consulted and
        // no second message is logged.
        if (!event.getResult().isAllowed()) return;

        CommandSource commandSource = event.getCommandSource();
        // Console and other non-player sources are never checked, which also makes the resolve
        // call below receive a Player.
        if (!(commandSource instanceof Player)) return;
        PlatformPlayer player = context.getPlatform().resolve(commandSource);

        // The profile gets the command text with the CHAR_SLASH character prepended, plus a flag
        // derived from commandChatFlag; a non-null result means the command must be blocked.
        NullableText denyResult = context.getProfile().check(player, (char) CHAR_SLASH + event.getCommand(), commandChatFlag != 0);
        if (denyResult != null) {
            event.setResult(CommandExecuteEvent.CommandResult.denied());
            String message = denyResult.getText();
            // A deny result with null text blocks silently without logging.
            if (message != null) {
                player.log(message);
            }
        }
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        Player player = event.getPlayer();
        // Removing the player first lets a later session's ServerPostConnectEvent add the player
        // again and rerun join.
        pendingPlayers.remove(player);
        context.getProfile().leave(context.getPlatform().resolve(player));
    }

    @Subscribe
    public void onPlayerChat(PlayerChatEvent event) {
        if (!event.getResult().isAllowed()) return;

        PlatformPlayer player = context.getPlatform().resolve(event.getPlayer());
        // Same deny-and-log flow as for commands, but with the raw message and a flag taken from
        // chatEnabled.
        NullableText denyResult = context.getProfile().check(player, event.getMessage(), chatEnabled != 0);
        if (denyResult != null) {
            event.setResult(PlayerChatEvent.ChatResult.denied());
            String message = denyResult.getText();
            if (message != null) {
                player.log(message);
            }
        }
    }

    @Subscribe
    public void onServerPostConnect(ServerPostConnectEvent event) {
        // Only the initial connection has no previous server, so switching between backend servers
        // never reruns join.
        if (event.getPreviousServer() != null) {
            return;
        }

        Player player = event.getPlayer();
        // Set.add returns false when the player is already present, so a repeated event for the
        // same session is ignored.
        if (!pendingPlayers.add(player)) {
            return;
        }

        try {
            context.getProfile().join(context.getPlatform().resolve(player));
        } catch (Exception e) {
            // Reports the exception with a decoded label and an empty argument array of length
            // noArgsLength, then kicks with a decoded message; the player stays in pendingPlayers
            // until the disconnect handler removes it.
            ErrorReporter.report(decodeSite(siteSeed & siteMask, siteKey), e, new Object[noArgsLength]);
            player.disconnect(LegacyTextUtil.deserialize3(kickSite(kickCode, kickKeyA ^ kickKeyB)));
        }
    }

    /**
     * These statics are assigned in the static block below, except siteSeed, which is set at
     * declaration; their arithmetic is fixed at class load.
     */
    private static int chatEnabled;
    private static String[] encodedStrings;
    private static int decodedCacheSize;
    private static int kickCode;
    private static int noArgsLength;
    private static int CHAR_SLASH;
    private static long kickKeyA;
    private static long kickKeyB;
    private static int encodedCacheSize;
    private static int siteMask;
    private static String[] decodedStrings;
    private static long siteKey;
    /**
     * Passed through siteMask before reaching decodeSite.
     */
    private static int siteSeed = 0 >>> 160 | 0 << ~160 + 1;
    private static long desKey;
    private static int commandChatFlag;

    static {
        // The size fields must be assigned before the arrays below are allocated, and the arrays
        // must exist before initEncodedStrings writes into them.
        siteMask = -1 >>> 144 | -1 << ~144 + 1;
        siteKey = Long.reverse(-5616559180124327338L);
        noArgsLength = Integer.reverse(0);
        kickCode = Integer.reverse(Integer.MIN_VALUE);
        kickKeyA = Long.reverse(3606812856730448470L);
        kickKeyB = Long.reverse(Long.MIN_VALUE);
        chatEnabled = 0 >>> 179 | 0 << -179;
        CHAR_SLASH = (188 >>> 130 | 188 << -130) & ~0;
        commandChatFlag = 536870912 >>> 61 | 536870912 << -61;
        decodedCacheSize = (65536 >>> 79 | 65536 << ~79 + 1) & ~0;
        encodedCacheSize = Integer.reverse(1073741824);
        decodedStrings = new String[decodedCacheSize];
        encodedStrings = new String[encodedCacheSize];
        // Fills only the encoded array; each decodedStrings slot stays null until method a first
        // decrypts it.
        initEncodedStrings();
    }

    // Decrypts the encoded string at the given index once and caches the result.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key is derived from the caller's seed by XOR with fixed constants, so each
        // caller must supply the matching seed.
        long key = seed ^ 1L ^ 0xb8b09686ea3ab2baL;
        // The cache check is unsynchronized; two threads may both decrypt the same index, but they
        // compute the same string from the same inputs, so the last write is harmless.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException.
                throw new RuntimeException(StringDecoder23.decodeD("", (byte) 67, 68));
            }
            // Builds the 8-byte key big-endian: shifting left by 8*i drops the higher bytes and
            // >>>56 keeps the next one, so for i = 2 the key's bits 47 to 40 land in k[2].
            byte[] k = new byte[8];
            k[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                int soff = i * 8;
                byte b = (byte) (key << soff >>> 56);
                k[i] = b;
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is 8 zero bytes, matching the DES block
            // size.
            cipher.init(2, factory.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64, which is decoded, then decrypted, then read as UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static void initEncodedStrings() {
        try {
            desKey = 7660443880862494796L;
            long key = desKey ^ 0xb8b09686ea3ab2baL;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] k = new byte[8];
            k[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                k[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        // Step 0 fills slots 0 and 1 from the decoder helpers.
                        encodedStrings[0] = StringDecoder3.decodeB("", (byte) 41, 66);
                        encodedStrings[1] = StringDecoder1.decodeE("", (byte) 41, 69);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoder22.decodeB("", (byte) 41, 66);
                        encodedStrings[1] = StringDecoder19.decodeE("", (byte) 41, 69);
                        break;
                    case 2:
                        encodedStrings[0] = DecryptionErrors.decodeE("", (byte) 41, 69);
                        break;
                    case 4:
                        encodedStrings[0] = DescriptorStrings.decodeA("", (byte) 41, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Rethrows any Throwable without wrapping, so a failure here aborts class
            // initialization and surfaces as ExceptionInInitializerError.
            throw rethrowUnchecked(t);
        }
    }

    // Call-site bootstrap that binds to the static decoder method a.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // asType adapts the found handle to the type the caller requested, and the result is
        // wrapped in a MutableCallSite; any lookup failure becomes a RuntimeException naming the
        // site and type.
        try {
            return new MutableCallSite(lookup.findStatic(BotCheckListener.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MethodDescriptorText.decodeD("", (byte) 122, 68),
                            BotCheckListener.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkFailureText.decodeF("", (byte) 122, 70) + name
                    + LinkFailureDetail.decodeF("", (byte) 122, 70) + type.toString(), e);
        }
    }

    /**
     * Because T is erased, the cast is unchecked and the original throwable, checked or not,
     * escapes unchanged; the method never returns, and the declared return type lets callers write
     * throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Cell 0 caches this site: the first call builds it through the bootstrap handle, and a
     * LinkageError is cached too, so every later call rethrows that same error instead of
     * relinking.
     */
    private static String decodeSite(int nonce, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact requires the exact (int, long)String type, which decodeType supplies and
            // the String cast matches.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nonce, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle; reflective lookup exceptions are turned into
     * LinkageErrors by Linkage.failure so they can be stored like other link errors.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BotCheckListener.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Matches the bootstrap method's signature of (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Describes (int, long)String, the same shape as method a and as the invokeExact calls in
     * decodeSite and kickSite.
     */
    private static MethodType decodeType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Works like decodeSite but uses cell 2, so the two sites link and fail independently.
     */
    private static String kickSite(int nonce, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(nonce, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily resolved call-site state, one cell per linked site or handle.
    private static final class Linkage {
        /**
         * Three slots: 0 for decodeSite, 1 for the bootstrap handle, 2 for kickSite.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object resolved, LinkageError failure) {
            this.value = resolved;
            this.error = failure;
        }

        /**
         * compareAndSet keeps the first stored result; a thread that loses the race discards its
         * candidate and returns the winner, so all threads share one site or one error.
         */
        static Linkage keep(int index, Object resolved, LinkageError failure) {
            Linkage candidate = new Linkage(resolved, failure);
            cells.compareAndSet(index, null, candidate);
            return cells.get(index);
        }

        /**
         * A stored error is thrown again on every access.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Invokes the bootstrap, then insists on a CallSite whose target type equals args[2], the
         * requested MethodType; Errors pass through unchanged and any other throwable is wrapped
         * in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(args[2])) {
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
         * Requires a bootstrap with at least two parameters and a Lookup first; invoking identity
         * of class args[2] on the result makes a value of the wrong type fail with
         * ClassCastException, which is then wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A wrapped LinkageError is returned as is; otherwise IncompatibleClassChangeError is the
         * default, replaced by the matching access, method or field error, and its cause is set to
         * the inner cause when present.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
                if (cause instanceof IllegalAccessException) {
                    error = new IllegalAccessError(cause.getMessage());
                }

                if (cause instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(cause.getMessage());
                }

                if (cause instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(cause.getMessage());
                }

                error.initCause(cause.getCause() == null ? cause : cause.getCause());
                return error;
            }
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, used to let invokeExact failures escape
         * without wrapping.
         */
        static <T extends Throwable> RuntimeException pass(Throwable fault) throws T {
            throw (T) fault;
        }
    }
}
