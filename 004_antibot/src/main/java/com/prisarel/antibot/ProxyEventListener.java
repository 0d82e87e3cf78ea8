/*
 * Bridges BungeeCord proxy events to the plugin's session and chat services. A player's first
 * server join injects the anti-bot pipeline and registers the session with the chat handler. Chat
 * lines and commands go through the chat filter and are cancelled when it returns a result.
 * Disconnects unregister the session. Text used when registration fails is stored as Base64
 * ciphertext, decrypted on demand through a method-handle call site built by bootstrap, with the
 * linked site cached in Linkage cells and the plain text memoized in decryptedStrings. The static
 * initializer must finish first, because it sizes both string arrays and fills encryptedStrings.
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

import net.md_5.bungee.api.connection.Connection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.event.EventHandler;
import net.md_5.bungee.event.EventPriority;

public class ProxyEventListener implements BotListenerBase {

    private final AntibotServices plugin;

    /**
     * Size of decryptedStrings; the static initializer sets it to the same length as
     * encryptedStrings so every encrypted slot has a cache slot.
     */
    private static int decryptedLength;
    /**
     * Seed passed with baseIndex to decryptSite when logging a registration failure.
     */
    private static long lookupSeed;
    /**
     * Index passed to decryptSiteAlt; Java masks int shift counts to five bits, so 64 >>> 70 is 64
     * >>> 6 = 1 and 64 << -70 is 64 << 26, which overflows to 0, giving 1.
     */
    private static int lookupIndex;
    /**
     * Read by onChat; any nonzero value makes a filtered message cancelled.
     */
    private static int cancelChat;
    /**
     * Base64 ciphertexts indexed by the same numbers as decryptedStrings, filled once by
     * initEncryptedStrings.
     */
    private static String[] encryptedStrings;
    private static int encryptedLength;
    /**
     * Per-index cache of decrypted text; a null slot means that index has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static long keySalt;
    private static long bootKey;
    private static long mixSeed;
    /**
     * Any shift of 0 stays 0, so decryptSite is always asked for index 0.
     */
    private static int baseIndex = 0 >>> 133 | 0 << ~133 + 1;

    public ProxyEventListener(AntibotServices plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onServerSwitch(ServerSwitchEvent event) {
        // A null previous server means this is the player's first server connection, so the
        // pipeline is installed once per login rather than on every switch.
        if (event.getFrom() == null) {
            ProxiedPlayer player = event.getPlayer();
            PlayerSession session = plugin.sessions().sessionFor(player);
            // Chat registration is attempted only when injectPipeline reports success, so a
            // session without the injected pipeline is never handed to the chat handler.
            if (AntiBotHandler.injectPipeline(plugin, player, session)) {
                try {
                    plugin.chatHandler().register(session);
                } catch (Exception e) {
                    ConsoleLogger.error(decryptSite(baseIndex, lookupSeed), e);
                    // The seed here is keySalt XOR mixSeed, which a() then XORs with its own
                    // constants to form the key.
                    session.fetchInfo(decryptSiteAlt(lookupIndex, keySalt ^ mixSeed));
                }
            }
        }
    }

    @EventHandler
    public void onPlayerDisconnect(PlayerDisconnectEvent event) {
        // Pairs with the register call in onServerSwitch so the chat handler does not keep
        // sessions of players who have left.
        plugin.chatHandler().unregister(plugin.sessions().sessionFor(event.getPlayer()));
    }

    static {
        lookupSeed = Long.reverse(5507694007367158777L);
        // Evaluates to 1 by the same shift masking as described on the field.
        lookupIndex = (64 >>> 70 | 64 << -70) & ~0;
        keySalt = Long.reverse(-4003908405639328775L);
        mixSeed = Long.reverse(-8935141660703064064L);
        // Only the top bit of Integer.MIN_VALUE is set, so reversing it gives 1 and cancelChat is
        // nonzero.
        cancelChat = Integer.reverse(Integer.MIN_VALUE);
        // 1073741824 is 2^30; reversing its bits moves that bit to position 1, giving 2.
        decryptedLength = Integer.reverse(1073741824);
        encryptedLength = Integer.reverse(1073741824);
        decryptedStrings = new String[decryptedLength];
        encryptedStrings = new String[encryptedLength];
        // Runs after both arrays exist, since it writes into encryptedStrings slots 0 and 1.
        initEncryptedStrings();
    }

    // Decrypts and caches a pooled string; the bootstrap method looks this method up by its name
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the seed XOR two fixed constants, so a wrong seed yields a wrong key and
        // doFinal fails with a padding error instead of returning text.
        long key = seed ^ 0x21L ^ 0x8ec6016e48b285a5L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is rethrown unchecked, so the caller
                // sees a RuntimeException instead of the checked types declared on the method.
                throw new RuntimeException(CipherFailureText.message("", (byte) 121, 69));
            }

            // Spreads the 64-bit key into 8 bytes, most significant first: shifting left by 8*i
            // and then right by 56 isolates byte i, so 0x0102030405060708 becomes 01, 02, ..., 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(key << i*8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Decodes the Base64 slot, decrypts it, reads the result as UTF-8 and stores it, so
            // later calls with the same index return the cached string without touching the
            // cipher.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static void initEncryptedStrings() {
        try {
            bootKey = -6930101860942285293L;
            // Derives the key the same way a() does, from bootKey XOR the shared constant, then
            // expands it to bytes in the same big-endian order.
            long cryptKey = bootKey ^ 0x8ec6016e48b285a5L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];

            keyBytes[0] = (byte)(cryptKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(cryptKey << i*8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int config = 1;
            // With config fixed at 1 the loop runs once with i = 0, so only case 0 executes and
            // fills slots 0 and 1.
            for (int i = 0; i < config; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = LogEntryCipherText.encoded("", (byte) 94, 67);
                        encryptedStrings[1] = NoticeEntryCipherText.encoded("", (byte) 94, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = LogEntryAltCipherText.encoded("", (byte) 94, 70);
                        encryptedStrings[1] = NoticeEntryAltCipherText.encoded("", (byte) 94, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = DescriptorText.spareEntry("", (byte) 94, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = SpareEntryCipherText.encoded("", (byte) 94, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchecked; because this runs from the static
            // initializer, a non-Error throwable reaches the class loader wrapped in
            // ExceptionInInitializerError.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * LOW priority runs this before handlers at normal or higher priority, and the cancelled check
     * lets an earlier handler's veto stand.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onChat(ChatEvent event) {
        if (event.isCancelled()) {
            return;
        }

        Connection connection = event.getSender();
        // Non-player connections are ignored, since sessions are looked up per player.
        if (connection instanceof ProxiedPlayer) {
            PlayerSession session = plugin.sessions().sessionFor(connection);
            ChatResult result = plugin.chatHandler().filter(session, event.getMessage(), event.isCommand());
            // A null result lets the message through; any non-null result cancels it, and its
            // message, when present, is written to the session log.
            if (result != null) {
                event.setCancelled(cancelChat != 0);
                String messageToLog = result.getMessage();
                if (messageToLog != null) {
                    session.log(messageToLog);
                }
            }
        }
    }

    // Links a call site to the string decryption method
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // Resolves the decrypting method with a descriptor built at runtime, adapts it to the
            // requested call-site type with asType, and wraps it in a MutableCallSite that
            // decryptSite and decryptSiteAlt invoke directly.
            return new MutableCallSite(caller.findStatic(ProxyEventListener.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorText.descriptor("", (byte) 47, 65), ProxyEventListener.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is reported with the requested name and type,
            // wrapping the cause.
            throw new RuntimeException(BootstrapFailureText.prefix("", (byte) 47, 66) + name
                    + BootstrapFailureText.typeSeparator("", (byte) 47, 68) + type.toString(), e);
        }
    }

    /**
     * Casting to the type variable lets a checked throwable escape without a throws clause; the
     * declared return type lets callers write throw sneakyThrow(...) for flow analysis.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links cell 0 on first use and then reuses it; a LinkageError raised while linking is cached
     * too, so every later call rethrows the same error instead of retrying.
     */
    private static String decryptSite(int index, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String signature, which siteType supplies
            // and Linkage.site checks against the target.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Caches the handle for bootstrap in cell 1; reflective lookup failures are converted to the
     * matching LinkageError before they are cached.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ProxyEventListener.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the bootstrap signature: a Lookup, a name and a MethodType, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Call-site signature shared by decryptSite and decryptSiteAlt: an int index and a long seed,
     * returning String.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking and caching as decryptSite, but in its own cell 2, so each caller keeps a
     * separate call site and a separate cached failure.
     */
    private static String decryptSiteAlt(int index, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    // Caches each linked call site or the error raised while linking it
    private static final class Linkage {
        /**
         * Cells 0 and 2 hold the call sites of decryptSite and decryptSiteAlt; cell 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null lets only the first result stored in a cell win when threads
            // race, and reading the cell back returns that winner to every caller.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Returns the cached value or rethrows the cached linking error.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // Applies the checks the JVM makes on an invokedynamic bootstrap result: the
                // result must be a CallSite whose target type equals the requested type in
                // arguments[2].
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through unchanged, while any other throwable is wrapped in
                // BootstrapMethodError, so callers only see LinkageError subtypes.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires at least two parameters with a Lookup first, then passes the bootstrap
                // result through an identity handle of the class in arguments[2] to convert it to
                // that type.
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
            // A LinkageError already carried as the cause is returned as is; otherwise the
            // exception type picks the error: IllegalAccessException becomes IllegalAccessError,
            // NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
            // NoSuchFieldError, and anything else becomes IncompatibleClassChangeError.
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
            // The cause is the original exception's own cause when it has one, otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, used after invokeExact so the target's exceptions
         * reach the caller unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
