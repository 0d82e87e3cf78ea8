/*
 * Hooks proxy events for player sessions, chat and commands and hands each to the antibot
 * settings. A player is tracked in a concurrent set from the first backend connection until
 * disconnect, and join and quit handling runs at those two points. Chat messages and commands are
 * checked, and a non-null result denies the event and may send a message back. Text for the
 * failed-join log line and kick message is fetched by index and key through lazily linked call
 * sites. Those sites route to the caching decryptor `a`, which reads strings that the static
 * initializer fills.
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

public class AntiBotPlugin implements VelocityRegistrable {
    /**
     * A concurrent set, so handlers running at the same time can add and remove without extra
     * locking. The boolean from `add` is the once-per-session guard in onServerPostConnect.
     */
    private final Set<Player> connectedPlayers = ConcurrentHashMap.newKeySet();
    /**
     * Only used XORed with logTextKeyB in onServerPostConnect, so neither half alone is the key
     * passed to logText.
     */
    private static long logTextKeyA;
    private static int encryptedStringCount;
    private static int commandPrefix;
    private final AntiBotConfig antiBot;
    private static int kickTextIndex;
    private static int decryptedStringCount;
    /**
     * Holds Base64 ciphertext by index. decryptedStrings caches the plaintext at the same index,
     * so an index past either array's length throws ArrayIndexOutOfBoundsException.
     */
    private static String[] encryptedStrings;
    private static int commandCheckFlag;
    private static String[] decryptedStrings;
    private static int chatCheckFlag;
    private static long kickTextKey;
    private static long logTextKeyB;
    /**
     * Static field initializers and static blocks run in textual order, so this value is set
     * before the block below runs.
     */
    private static int logTextIndex = Integer.reverse(0);
    private static long cipherSeed;

    static {
        logTextKeyA = Long.reverse(-615510984320055606L);
        logTextKeyB = Long.reverse(7493989779944505344L);
        kickTextIndex = 524288 >>> 51 | 524288 << ~51 + 1;
        kickTextKey = Long.reverse(-6956579259657713974L);
        chatCheckFlag = (0 >>> 153 | 0 << ~153 + 1) & ~0;
        commandPrefix = Integer.reverse(-201326592);
        commandCheckFlag = Integer.reverse(Integer.MIN_VALUE);
        decryptedStringCount = Integer.reverse(1073741824);
        encryptedStringCount = (67108864 >>> 89 | 67108864 << -89) & ~0;
        // The counts must be assigned before these allocations, and both arrays must exist before
        // initEncryptedStrings writes into encryptedStrings. That is why the call comes last.
        decryptedStrings = new String[decryptedStringCount];
        encryptedStrings = new String[encryptedStringCount];
        initEncryptedStrings();
    }

    // Bootstrap for the string lookups: links call sites to the decryptor method "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The found static handle is adapted with asType to the requested type and wrapped in a
        // MutableCallSite. This lets Linkage.site's check of the target type against that same
        // type succeed.
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotPlugin.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.unmask("",
                    (byte) 21, 66), AntiBotPlugin.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Lookup failures become a RuntimeException that carries the call-site name and type.
            // Linkage.site then wraps this in BootstrapMethodError because it is not an Error.
            throw new RuntimeException(BootstrapErrorText.decode("",
                    (byte) 21, 67) + name
                    + TypeErrorText.decode("", (byte) 21, 67)
                    + type.toString(), e);
        }
    }

    @Subscribe
    public void onDisconnect(DisconnectEvent event) {
        Player player = event.getPlayer();
        // Removing the player lets a later session pass the `add` guard again. handleQuit still
        // runs whether or not the player was in the set.
        this.connectedPlayers.remove(player);
        this.antiBot.getSettings().handleQuit(this.antiBot.getAccessManager().getAccess(player));
    }

    @Subscribe
    public void onServerPostConnect(ServerPostConnectEvent event) {
        // A null previous server marks the first backend connection of the session. Later server
        // switches return here, so join handling runs at most once per session.
        if (event.getPreviousServer() != null) {
            return;
        }

        Player player = event.getPlayer();
        // False means the player is already tracked, so a repeated event does not call handleJoin
        // twice.
        if (!this.connectedPlayers.add(player)) {
            return;
        }

        try {
            this.antiBot.getSettings().handleJoin(this.antiBot.getAccessManager().getAccess(player));
        } catch (Exception ex) {
            AntiBotLogger.error(logText(logTextIndex, logTextKeyA ^ logTextKeyB), ex);
            player.disconnect(LegacyText.parse(kickText(kickTextIndex, kickTextKey)));
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's key with two fixed values. The result is computed before the cache
        // check but is only used on a cache miss.
        long derivedKey = key ^ 0x16L ^ 0xe5ed4a7cf82e661dL;
        // Only the first call for an index decrypts; every later call returns the cached string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // The original exception is not attached as the cause.
                throw new RuntimeException(CipherErrorText.decode("",
                        (byte) 27, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            // Splits the 64-bit key big-endian: byte i is the key shifted left by i*8, with its
            // top 8 bits kept. For example, 0x0102030405060708L gives bytes 01, 02, …, 08.
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The 8-byte IV matches the 8-byte block of the DES key
            // built from keyBytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 text is decoded, decrypted, read as UTF-8 and stored, so a failure leaves the
            // slot null and the next call retries.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    @Subscribe
    public void onCommandExecute(CommandExecuteEvent event) {
        // Skips commands another handler has already denied.
        if (!event.getResult().isAllowed()) {
            return;
        }

        CommandSource source = event.getCommandSource();
        // Only players are checked; console and other sources pass through untouched.
        if (!(source instanceof Player)) {
            return;
        }

        PlayerAccess access = this.antiBot.getAccessManager().getAccess(source);
        // Because the right operand is a String, `+` concatenates the char form of commandPrefix
        // in front of the command text rather than adding numbers.
        ActionResult result = this.antiBot.getSettings().check(access, (char) commandPrefix + event.getCommand(),
                commandCheckFlag != 0);
        // A non-null result denies the command. The player only gets a reply when the result
        // carries a message.
        if (result != null) {
            event.setResult(CommandExecuteEvent.CommandResult.denied());
            String message = result.getMessage();
            if (message != null) {
                access.sendRaw(message);
            }
        }
    }

    public AntiBotPlugin(AntiBotConfig antiBot) {
        // Every handler dereferences this config without a null check.
        this.antiBot = antiBot;
    }

    @Subscribe
    public void onPlayerChat(PlayerChatEvent event) {
        if (!event.getResult().isAllowed()) {
            return;
        }

        PlayerAccess access = this.antiBot.getAccessManager().getAccess(event.getPlayer());
        // Same flow as commands, but without a prepended character and using chatCheckFlag, so
        // chat and commands can be checked with different flags.
        ActionResult result = this.antiBot.getSettings().check(access, event.getMessage(), chatCheckFlag != 0);
        if (result != null) {
            event.setResult(PlayerChatEvent.ChatResult.denied());
            String message = result.getMessage();
            if (message != null) {
                access.sendRaw(message);
            }
        }
    }

    private static void initEncryptedStrings() {
        try {
            cipherSeed = 6008085691267985135L;
            long key = cipherSeed ^ 0xe5ed4a7cf82e661dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            // rounds is 1, so case 0 runs and fills indices 0 and 1, which `a` later reads.
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = TypeErrorText.unscramble("",
                                (byte) 111, 69);
                        encryptedStrings[1] = EncodedTextSource.decode("",
                                (byte) 111, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = EncodedTextStore.unmask("",
                                (byte) 111, 66);
                        encryptedStrings[1] = DescriptorText.unscramble("",
                                (byte) 111, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = EncodedTextPool.decode("",
                                (byte) 111, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = EncodedTextBank.unmask("",
                                (byte) 111, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchecked. The JVM reports it from the static
            // initializer, wrapping non-Errors in ExceptionInInitializerError.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * The cast to T is erased, so checked exceptions escape without a throws clause. The
     * RuntimeException return type lets callers write `throw`.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String logText(int index, long key) {
        // Cell 0 holds this method's call site. A linkage failure is stored too, so later calls
        // rethrow the same error instead of relinking.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type. decryptType and the String cast
            // keep caller and target in step.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Failures from decryption propagate unchanged, not wrapped.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to bootstrap. Reflective failures are turned into the matching
        // LinkageError by Linkage.failure before being stored.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(AntiBotPlugin.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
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

    private static MethodType decryptType() {
        // Must match `a`'s parameters and return type, or Linkage.site throws
        // WrongMethodTypeException.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String kickText(int index, long key) {
        // Same steps as logText but with cell 2, so the kick text has its own call site.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, cached once per cell.
    private static final class Linkage {
        /**
         * Cells: 0 for logText's call site, 1 for the bootstrap handle, 2 for kickText's call
         * site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first Linkage stored in a cell wins. A thread that loses the race gets the
            // winner's entry, so all callers share one result or one error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown again on every access.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are lookup, name and type, so index 2 is the expected MethodType. The
         * result must be a CallSite whose target type equals it exactly.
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a Lookup first parameter and at least two parameters. The bootstrap's
                // result is then passed through an identity handle for the class in arguments[2],
                // which fails if the result is not of that class.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is. Otherwise the error type follows the
            // reflective exception, with IncompatibleClassChangeError as the default.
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
            // The error is newly created, so initCause can still be set once. It prefers the
            // underlying cause over the wrapper.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as sneakyThrow, used to surface invocation failures unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
