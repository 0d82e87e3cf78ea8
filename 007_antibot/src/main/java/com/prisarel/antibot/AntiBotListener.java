/*
 * Screens players on a Velocity proxy through an anti-bot checker. A session's first backend
 * connection triggers a join check, chat messages and player commands are denied when the checker
 * returns a result, and a disconnect ends the session and reports a quit. The connectedPlayers set
 * links each join to its disconnect. The error and kick texts are resolved at run time: a static
 * initializer loads encrypted entries, and two site methods link, through a cached bootstrap
 * handle, to a method that decrypts and caches each entry by index.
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

@RequiredArgsConstructor
public class AntiBotListener implements MessageSource {
    /**
     * Players whose join has been handled and who have not yet disconnected. It is a concurrent
     * set because Velocity may fire these events on different threads.
     */
    private final Set<Player> connectedPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Holder for the player manager and bot checker, filled by the Lombok constructor.
     */
    private final AntiBotContext services;

    @Subscribe
    public void onServerPostConnect(ServerPostConnectEvent event) {
        // A previous server is present only when a player moves between backends, so only the
        // first connection after login counts as a join.
        if (event.getPreviousServer() != null) return;
        Player player = event.getPlayer();
        // add returns false when the player is already in the set, so handleJoin runs at most once
        // until onDisconnect removes the player.
        if (connectedPlayers.add(player)) {
            try {
                AntiBotPlayer abp = services.getPlayerManager().getPlayer(player);
                services.getBotChecker().handleJoin(abp);
            } catch (Exception e) {
                // Any failure in the join check is logged with the text at index 0 (maskA & maskB
                // is 0 & -1, which is 0) and an empty argument array (errorArgCount evaluates to
                // 0).
                ErrorLogger.error(decryptSite(maskA & maskB, errorSeed), e, new Object[errorArgCount]);
                // The player is not kept on the proxy when the join check fails. They are kicked
                // with the text at index 1 (kickCode is Integer.reverse(MIN_VALUE), which is 1).
                player.disconnect(LegacyTextUtil.toComponent(kickSite(kickCode, kickSeed)));
            }
        }
    }

    @Subscribe
    public void onPlayerChat(PlayerChatEvent event) {
        // Messages that another listener has already denied are left alone and not counted by the
        // checker.
        if (!event.getResult().isAllowed()) return;
        AntiBotPlayer abp = services.getPlayerManager().getPlayer(event.getPlayer());
        // A non-null result means the message is blocked. chatFlag evaluates to 0, so the flag
        // passed here is false.
        NullableText result = services.getBotChecker().check(abp, event.getMessage(), chatFlag != 0);
        if (result != null) {
            event.setResult(PlayerChatEvent.ChatResult.denied());
            String message = result.getMessage();
            // A result without a message blocks the chat silently.
            if (message != null) {
                abp.sendMessage(message);
            }
        }
    }

    @Subscribe
    public void onCommandExecute(CommandExecuteEvent event) {
        if (!event.getResult().isAllowed()) return;
        CommandSource commandSource = event.getCommandSource();
        // Commands from the console or other non-player sources are not checked.
        if (!(commandSource instanceof Player)) return;
        AntiBotPlayer abp = services.getPlayerManager().getPlayer(commandSource);
        // getCommand has no prefix, so a character is added in front. commandPrefix evaluates to
        // 47 ('/'): 6016 >>> 39 shifts by 7 and gives 47, and 6016 << -39 shifts by 25, which
        // pushes every set bit out. commandFlag likewise evaluates to 1, so this check passes
        // true.
        NullableText result = services.getBotChecker().check(abp, (char) commandPrefix + event.getCommand(), commandFlag != 0);
        if (result != null) {
            event.setResult(CommandExecuteEvent.CommandResult.denied());
            String message = result.getMessage();
            if (message != null) {
                abp.sendMessage(message);
            }
        }
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        Player player = event.getPlayer();
        // Removing the player lets their next login count as a new join. handleQuit is still
        // called for players who were never added.
        connectedPlayers.remove(player);
        services.getBotChecker().handleQuit(services.getPlayerManager().getPlayer(player));
    }

    /**
     * Java initializes these statics in source order, before the static block below. The two
     * arrays therefore have their sizes when initStrings runs.
     */
    private static int maskA = Integer.reverse(0);
    private static int maskB = Integer.reverse(-1);
    /**
     * Integer.reverse(1 << 30) is 2, and encryptedSize also evaluates to 2 (65536 >>> 15 is 2, and
     * 65536 << 17 overflows to 0), so each text array has two slots.
     */
    private static int decryptedSize = Integer.reverse(1 << 30);
    private static int encryptedSize = 65536 >>> 15 | 65536 << -15;
    private static long errorSeed = Long.reverse(7686886052954724327L);
    private static int errorArgCount = (0 >>> 121 | 0 << ~121 + 1) & ~0;
    private static int kickCode = Integer.reverse(Integer.MIN_VALUE);
    private static long kickSeed = Long.reverse(7686886052954724327L);
    private static int chatFlag = Integer.reverse(0);
    private static int commandPrefix = (6016 >>> 39 | 6016 << -39) & ~0;
    private static int commandFlag = 64 >>> 70 | 64 << -70;
    private static long keySeed;
    private static String[] decryptedStrings = new String[decryptedSize];
    private static String[] encryptedStrings = new String[encryptedSize];

    static {
        initStrings();
    }

    // Looked up by name from the bootstrap method; decrypts and caches one string.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Key derivation mixes the seed with two constants. Decryption happens only on the first
        // call for an index, and later calls return the cached string.
        long key = seed ^ 0x6fL ^ 0x7d9ee7357a8a25c0L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorTexts.decode("", (byte) 120, 68));
            }
            byte[] keyBuilder = new byte[8];
            // The key is split into big-endian bytes. Shifting left by i*8 and then right by 56
            // isolates byte i, so 0x0102030405060708 gives 01 through 08.
            keyBuilder[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBuilder[i] = (byte)(key << (i * 8) >>> 56);
            }

            // The IV is eight zero bytes, and the slot's Base64 text is decoded before it is
            // decrypted and read as UTF-8.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBuilder)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static void initStrings() {
        try {
            keySeed = -1735395594375875271L;
            // The key is built here the same way as in a, from keySeed alone.
            long key = keySeed ^ 0x7d9ee7357a8a25c0L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBuilder = new byte[8];
            keyBuilder[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBuilder[i] = (byte)(key << (i * 8) >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBuilder)), new IvParameterSpec(new byte[8]));
            int count = 1;
            // With count set to 1, the loop runs once, at index 0. That pass fills both slots of
            // encryptedStrings.
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = StringTable.decode("", (byte) 65, 68);
                        encryptedStrings[1] = StringStore.decode("", (byte) 65, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = TextVault.decode("", (byte) 65, 67);
                        encryptedStrings[1] = TextPool.decode("", (byte) 65, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringVault.decode("", (byte) 65, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = StringData.decode("", (byte) 65, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets any Throwable, checked or not, leave the static initializer unwrapped.
            throw rethrow(thrown);
        }
    }

    // Links call sites to a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the looked-up handle to the type the caller asks for. A mutable site
            // is returned so Linkage.site can check its target type.
            return new MutableCallSite(lookup.findStatic(AntiBotListener.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.decode("", (byte) 106, 69),
                            AntiBotListener.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringStore.unpack("", (byte) 106, 68) + name + LinkTexts.decode("", (byte) 106, 66)
                    + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so a checked exception passes through without being declared or
        // wrapped.
        throw (T) thrown;
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle. A lookup failure is also cached, so every later call
        // throws the same error.
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandles.Lookup l = MethodHandles.lookup();
                MethodHandle x = l.findStatic(AntiBotListener.class, "", bootstrapType());
                linkage = Linkage.keep(1, (Object) x, null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            } catch (ReflectiveOperationException e) {
                // Reflective exceptions are turned into the matching LinkageError so a single
                // error type can be stored in the cell.
                LinkageError f = Linkage.failure(e);
                linkage = Linkage.keep(1, null, f);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static String decryptSite(int index, long j) {
        // Slot 0 caches the call site for the error text. The first caller links it, and later
        // calls reuse it.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                MethodHandles.Lookup l = MethodHandles.lookup();
                String n = "";
                Object c = Linkage.site(bootstrapHandle(), l, n, decryptType());
                linkage = Linkage.keep(0, c, null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(0, null, e);
            }
        }
        try {
            Object target = linkage.get();
            // invokeExact requires the static types at the call to be exactly (int, long) and
            // String. decryptType supplies that signature, and Linkage.site checks it before the
            // site is stored.
            return (String) ((CallSite) target).getTarget().invokeExact(index, j);
        } catch (Throwable re) {
            throw Linkage.pass(re);
        }
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static String kickSite(int index, long j) {
        // This is the same linking as decryptSite, cached in slot 2, and it yields the kick text.
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                MethodHandles.Lookup l = MethodHandles.lookup();
                String n = "";
                Object c = Linkage.site(bootstrapHandle(), l, n, decryptType());
                linkage = Linkage.keep(2, c, null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        try {
            Object target = linkage.get();
            return (String) ((CallSite) target).getTarget().invokeExact(index, j);
        } catch (Throwable re) {
            throw Linkage.pass(re);
        }
    }

    /**
     * Memoizes one linkage result per slot, either a value or the error that stopped it.
     */
    private static final class Linkage {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<AntiBotListener.Linkage> cells = new AtomicReferenceArray<>(3);

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static AntiBotListener.Linkage keep(int start, Object sites, LinkageError errs) {
            // compareAndSet makes the first stored result win. A thread that loses the race
            // returns the value the winner stored, not its own.
            cells.compareAndSet(start, null, new AntiBotListener.Linkage(sites, errs));
            return cells.get(start);
        }

        Object get() {
            if (this.error != null) {
                // A stored error is thrown again on each use, so a failed link is never retried.
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle jstrap, Object... arguments) {
            Object siteLinks;
            try {
                siteLinks = jstrap.invokeWithArguments(arguments);
                if (!(siteLinks instanceof CallSite)) {
                    throw new ClassCastException();
                }

                // arguments is (lookup, name, type), so index 2 is the call site's requested
                // MethodType, and the site's target must match it exactly.
                if (!((CallSite) siteLinks).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                // Errors pass through unchanged. Any other throwable is wrapped in
                // BootstrapMethodError, as the JVM does when it links a call site.
                throw e;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
            return siteLinks;
        }

        static Object constant(MethodHandle jstrap, Object... args) {
            // The handle must take a Lookup first and at least two parameters, like a bootstrap
            // method. The value it returns is then passed through an identity handle for the class
            // given at index 2 of args, which checks its type.
            if (jstrap.type().parameterCount() < 2 || jstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                throw new BootstrapMethodError();
            }
            try {
                Class<?> tt = (Class<?>) args[2];
                return MethodHandles.identity(tt).invoke(jstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // A LinkageError that is already wrapped is returned as is. Otherwise the exception's
            // kind picks the matching error, with IncompatibleClassChangeError as the fallback.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError cause = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                cause = new IllegalAccessError(ex.getMessage());
            }

            if (ex instanceof NoSuchMethodException) {
                cause = new NoSuchMethodError(ex.getMessage());
            }

            if (ex instanceof NoSuchFieldException) {
                cause = new NoSuchFieldError(ex.getMessage());
            }

            // The error's cause is the original cause when there is one, otherwise the exception
            // itself.
            cause.initCause(ex.getCause() == null ? ex : ex.getCause());
            return cause;
        }

        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            // This works like rethrow: the erased cast throws the throwable unwrapped.
            throw (T) th;
        }
    }
}
