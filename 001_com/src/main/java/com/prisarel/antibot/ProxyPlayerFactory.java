/*
 * Wraps a connected player on the proxy behind the PlayerHandle interface, passing messages,
 * titles, action bars, commands, plugin-channel data and disconnects on to the proxy API.
 * Instances come from of, which accepts a player name or a player object and looks in a shared
 * static map keyed by player. The error texts for its argument checks are built at run time: each
 * one comes from a private helper that links a call site once and then calls the decoder a. That
 * decoder decrypts a Base64 entry filled in by the static initializer and caches the plain text
 * per slot. Link results and link failures are kept in a small atomic array, so later calls reuse
 * them.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;

public class ProxyPlayerFactory implements PlayerHandle {

    /**
     * Maps each proxied player to its wrapper; being a ConcurrentHashMap, it rejects null keys and
     * values.
     */
    static final Map<ProxiedPlayer, ProxyPlayerFactory> commandMapKeyLow = new ConcurrentHashMap<>();

    /**
     * A String is matched against online players after lowercasing with Locale.ENGLISH, and yields
     * null when no such player is online. A ProxiedPlayer is wrapped directly. Any other value,
     * null included, throws IllegalArgumentException, whose text names the value's class or falls
     * back to a third decoded piece for null.
     */
    public static ProxyPlayerFactory of(ProxyServer proxy, Object player) {
        if (player instanceof String) {
            ProxiedPlayer proxiedPlayer = proxy.getPlayer(((String) player).toLowerCase(Locale.ENGLISH));
            return proxiedPlayer == null ? null : fromCache(proxy, proxiedPlayer);
        }
        if (player instanceof ProxiedPlayer) {
            return fromCache(proxy, (ProxiedPlayer) player);
        }
        throw new IllegalArgumentException(playerErrorStart(4, MESSAGE_KEY) + player + playerErrorMiddle(5, MESSAGE_KEY)
                + (player != null ? player.getClass().getCanonicalName() : playerErrorFallback(6, MESSAGE_KEY)));
    }

    /**
     * getOrDefault evaluates its default first, so create builds a new wrapper on every call. The
     * stored entry is returned when one exists, otherwise the new wrapper. Because equals and
     * hashCode compare only the wrapped player, both results are equal to each other.
     */
    private static synchronized ProxyPlayerFactory fromCache(ProxyServer proxy, ProxiedPlayer player) {
        return commandMapKeyLow.getOrDefault(player, create(proxy, player));
    }

    static ProxyPlayerFactory create(ProxyServer proxy, ProxiedPlayer player) {
        return new ProxyPlayerFactory(player, proxy);
    }

    private final ProxyServer proxy;
    /**
     * The wrapped player; every instance method delegates to it.
     */
    final ProxiedPlayer PluginAccess;

    /**
     * Built on first use by getOrigin and reused after that.
     */
    private PlayerHelper captchas;

    private ProxyPlayerFactory(ProxiedPlayer PluginAccess, ProxyServer proxy) {
        this.PluginAccess = PluginAccess;
        this.proxy = proxy;
    }

    @Override
    public <T> T get3() {
        // Unchecked cast to whatever type the caller infers. A wrong type fails with
        // ClassCastException at the caller's assignment, not here.
        return (T) PluginAccess;
    }

    @Override
    public PlayerHelper getOrigin() {
        // Lazy creation without locking, so two threads racing here can each build a helper, and
        // the last one assigned is kept.
        if (captchas == null) {
            captchas = new PlayerHelperImpl(this);
        }
        return captchas;
    }

    @Override
    public InetSocketAddress findAddress() {
        // Uses getSocketAddress where the running proxy API has it. When the method is absent, the
        // call throws NoSuchMethodError and the older getAddress is used instead.
        try {
            return (InetSocketAddress) PluginAccess.getSocketAddress();
        } catch (NoSuchMethodError e) {
            return PluginAccess.getAddress();
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        return PluginAccess.hasPermission(permission);
    }

    @Override
    public CompletableFuture<Void> requestAddress(String message) {
        // The disconnect is issued synchronously, so the future is already complete when it is
        // returned.
        CompletableFuture<Void> future = new CompletableFuture<>();
        PluginAccess.disconnect(TextComponent.fromLegacyText(ColorCodeTranslator.lowercaseMarked(message, true)));
        future.complete(null);
        return future;
    }

    @Override
    public String getKey() {
        // Returns the player's locale as a BCP 47 tag, such as "en-US".
        return PluginAccess.getLocale().toLanguageTag();
    }

    @Override
    public void sendObject(Object o) {
        // Strings go through the color-code translator before being parsed as legacy text.
        // TextComponents are sent as they are. Any other type throws.
        if (o instanceof String) {
            PluginAccess.sendMessage(TextComponent.fromLegacyText(ColorCodeTranslator.lowercaseMarked((String) o, true)));
            return;
        }
        if (o instanceof TextComponent) {
            PluginAccess.sendMessage((TextComponent) o);
            return;
        }
        throw new IllegalArgumentException(messageErrorStart(0, MESSAGE_KEY) + o + messageErrorEnd(1, MESSAGE_KEY)
                + o.getClass().getCanonicalName());
    }

    @Override
    public void setTitle(String lines) {
        // Shows the translated text in the action bar, not in chat.
        PluginAccess.sendMessage(ChatMessageType.ACTION_BAR, TextComponent.fromLegacyText(ColorCodeTranslator.lowercaseMarked(lines, true)));
    }

    @Override
    public void setSuffixChat(String command) {
        // Makes the player send this text as chat.
        PluginAccess.chat(command);
    }

    @Override
    public void setSuffix(String command) {
        // Strips one leading slash only when something follows it, so "/spawn" dispatches "spawn"
        // while a lone "/" is passed through unchanged.
        if (command.length() >= 2 && command.charAt(0) == '/') {
            command = command.substring(1);
        }
        proxy.getPluginManager().dispatchCommand(PluginAccess, command);
    }

    @Override
    public void setPrefix(String modifiedPrefix) {
        PluginAccess.setDisplayName(modifiedPrefix);
    }

    @Override
    public String getName() {
        return PluginAccess.getName();
    }

    @Override
    public String getHost() {
        // Returns the display name, which setPrefix overwrites.
        return PluginAccess.getDisplayName();
    }

    @Override
    public UUID getUniqueId() {
        return PluginAccess.getUniqueId();
    }

    @Override
    public int getLimit() {
        // Returns the player's ping as reported by the proxy.
        return PluginAccess.getPing();
    }

    @Override
    public boolean isConnected() {
        return PluginAccess.isConnected();
    }

    @Override
    public void addEntry(String entryName, String entryDisplayName, int stockFillInTicks, int stayInTicks, int stockFadeOutTicks) {
        // Title and subtitle are translated separately. All three timings are passed through as
        // ticks with no bounds check.
        PluginAccess.sendTitle(proxy.createTitle()
                .title(TextComponent.fromLegacyText(ColorCodeTranslator.lowercaseMarked(entryName, true)))
                .subTitle(TextComponent.fromLegacyText(ColorCodeTranslator.lowercaseMarked(entryDisplayName, true)))
                .fadeIn(stockFillInTicks)
                .fadeOut(stockFadeOutTicks)
                .stay(stayInTicks));
    }

    @Override
    public void flush() {
        // Sends a title reset, clearing whatever addEntry put on screen.
        PluginAccess.sendTitle(proxy.createTitle().reset());
    }

    @Override
    public void sendData(CheckModule<?> module, SendMode sendMode, Object object, byte[] payload) {
        // The channel name must be a String, and this is checked before the connection state, so a
        // wrong type throws even for a disconnected player.
        if (!(object instanceof String)) {
            throw new IllegalArgumentException(channelErrorText(2, DATA_ERROR_KEY));
        }
        // Sending to a player who has left is silently skipped.
        if (!PluginAccess.isConnected()) {
            return;
        }
        switch (sendMode) {
            case BRIDGE: {
                // BRIDGE sends the payload to the player's own client connection.
                PluginAccess.sendData((String) object, payload);
                break;
            }
            case SERVER: {
                // SERVER sends to the backend server the player is on. If there is none yet, the
                // payload is dropped.
                Server server = PluginAccess.getServer();
                if (server != null) {
                    server.sendData((String) object, payload);
                }
                break;
            }
            default: {
                throw new IllegalArgumentException(sendModeErrorText(3, MESSAGE_KEY) + sendMode);
            }
        }
    }

    @Override
    public int hashCode() {
        // Identity is the wrapped player alone, so separate wrappers of one player count as the
        // same key in sets and maps.
        return Objects.hash(PluginAccess);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProxyPlayerFactory that = (ProxyPlayerFactory) o;
        return PluginAccess.equals(that.PluginAccess);
    }

    static {
        // This static block comes before the key field initializers in the text, so it runs first.
        // initStrings must therefore not read MESSAGE_KEY or DATA_ERROR_KEY, which are still zero
        // at this point.
        command = new String[7];
        encodedText = new String[7];
        initStrings();
    }

    /**
     * Seed passed with each slot to the decoder, which XORs it with fixed constants to get the
     * decryption key.
     */
    private static final long MESSAGE_KEY = Long.reverse(8137280660496314207L) ^ Long.reverse(-1297036692682702848L);
    private static final long DATA_ERROR_KEY = Long.reverse(-6994814087468552353L);

    /**
     * Base64 ciphertexts, one per slot, filled by initStrings.
     */
    private static String[] encodedText;
    /**
     * Cache of decoded plain texts, indexed by slot, filled on demand by a.
     */
    private static String[] command;

    // Decodes and caches one message slot; looked up by this name from bootstrap.
    private static String a(int slot, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Each call re-derives the key, but only the first call for a slot decrypts. There is no
        // lock, so concurrent first calls may both decode and store equal strings.
        long key = seed ^ 0x77L ^ 0x56fb30c999094ceeL;
        if (command[slot] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(EncodedTextH.decrypt("", (byte) 92, 69));
            }

            // Splits the 64-bit key into 8 big-endian bytes: shifting left by 8 times index and
            // then unsigned right by 56 isolates byte index. For example, 0x0102030405060708
            // yields bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (key << index * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            command[slot] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedText[slot])), StandardCharsets.UTF_8);
        }

        return command[slot];
    }

    /**
     * Fills encodedText for the slots used by a. The cipher prepared here is not used to fill
     * them.
     */
    private static void initStrings() {
        try {
            long key = -362661387812030706L ^ 0x56fb30c999094ceeL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (key << index * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Only the first table is loaded.
            int tableCount = 1;
            // With the count fixed at 1, only case 0 runs, and it fills all seven slots.
            for (int table = 0; table < tableCount; table++) {
                switch (table) {
                    case 0:
                        encodedText[0] = CipherStrings.decode("", (byte) 102, 66);
                        encodedText[1] = KeyStrings.reveal("", (byte) 102, 70);
                        encodedText[2] = VaultStrings.decode("", (byte) 102, 66);
                        encodedText[3] = LedgerStrings.decrypt("", (byte) 102, 69);
                        encodedText[4] = ArchiveStrings.unscramble("", (byte) 102, 65);
                        encodedText[5] = RegistryStrings.unmask("", (byte) 102, 67);
                        encodedText[6] = ShelfStrings.decode("", (byte) 102, 66);
                        break;
                    case 1:
                        encodedText[0] = BinderStrings.decode("", (byte) 102, 66);
                        encodedText[1] = FolderStrings.decode("", (byte) 102, 66);
                        encodedText[2] = DescriptorStrings.reveal("", (byte) 102, 70);
                        encodedText[3] = DescriptorStrings.decrypt("", (byte) 102, 69);
                        encodedText[4] = LedgerStrings.unpack("", (byte) 102, 68);
                        encodedText[5] = CatalogStrings.unmask("", (byte) 102, 67);
                        encodedText[6] = IndexStrings.decode("", (byte) 102, 66);
                        break;
                    case 2:
                        encodedText[0] = RecordStrings.reveal("", (byte) 102, 70);
                        break;
                    case 4:
                        encodedText[0] = JournalStrings.decrypt("", (byte) 102, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unwrapped, so a failure surfaces from class
            // initialization as an ExceptionInInitializerError.
            throw throwFailure(thrown);
        }
    }

    /**
     * Links a call site whose target is the static decoder, adapted with asType to the requested
     * type. Lookup failures become a RuntimeException naming the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ProxyPlayerFactory.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decrypt("", (byte) 57, 69),
                            ProxyPlayerFactory.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(EncodedTextH.decode("", (byte) 57, 66) + name
                    + BootstrapStrings.decode("", (byte) 57, 66) + type.toString(), e);
        }
    }

    // Each of the following lazily links its own call site to the message decoder.
    private static String messageErrorStart(int slot, long key) {
        // Cell 0 caches this helper's call site. A LinkageError while linking is stored too, so
        // every later call rethrows the same error instead of retrying.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedTextType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type, which is why there is a String
            // cast and why the argument types are fixed. Failures are rethrown unchanged through
            // pass.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap method handle shared by all helpers. Reflective lookup failures
     * are converted into LinkageErrors so they can be cached like the others.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ProxyPlayerFactory.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Type (int, long)String, matching the decoder's parameters and return.
     */
    private static MethodType linkedTextType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Standard bootstrap shape (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type parameter is inferred as an unchecked type, so checked throwables escape without
     * wrapping. The declared return lets callers write throw before the call.
     */
    private static <T extends Throwable> RuntimeException throwFailure(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Same linking pattern as messageErrorStart, using cell 2.
     */
    private static String messageErrorEnd(int slot, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedTextType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern using cell 3. It supplies sendData's wrong-type message.
     */
    private static String channelErrorText(int slot, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedTextType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern using cell 4. It supplies sendData's unknown-mode message.
     */
    private static String sendModeErrorText(int slot, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedTextType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern using cell 5. It supplies the start of of's rejection message.
     */
    private static String playerErrorStart(int slot, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedTextType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern using cell 6. It supplies the middle of of's rejection message.
     */
    private static String playerErrorMiddle(int slot, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedTextType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same pattern using cell 7. It supplies the text used when of receives null.
     */
    private static String playerErrorFallback(int slot, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkedTextType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static final class Linkage {
        /**
         * Eight cells: 0 and 2 to 7 hold call sites, and cell 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        Linkage(
                Object value,
                LinkageError error
        ) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null keeps the first result stored. A thread that loses the race
            // receives the winner's entry, so all callers share one link.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A cached failure is thrown again on every access.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Arguments are (lookup, name, type). The result must be a CallSite whose target
                // type equals the requested type, arguments[2]; otherwise ClassCastException or
                // WrongMethodTypeException is thrown and wrapped.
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
                // Errors propagate as they are, while every other throwable is wrapped in
                // BootstrapMethodError, matching invokedynamic linkage behavior.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires at least two parameters with Lookup first, then converts the result to
                // the class given as arguments[2] through an identity handle.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(result);
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // Maps each reflective exception to its linkage-error counterpart. A cause that is
            // already a LinkageError is returned as is, and anything unmatched becomes
            // IncompatibleClassChangeError.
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
            // The new error's cause is the original cause when there is one, otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as throwFailure, used by the helper methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

    }
}
