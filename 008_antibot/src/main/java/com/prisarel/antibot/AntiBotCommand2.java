/*
 * Exposes the anti-bot service as a Velocity SimpleCommand: running and tab-completing the command
 * both work out a sender name and pass the call to the service. Players supply their username. Any
 * other source gets a fixed name from a two-entry encrypted string table, reached through a lazily
 * linked call site whose target is the caching decrypt method. The static initializer sizes both
 * tables and fills the encrypted entries before any lookup can run. onEnable and onDisable remove
 * and add the command registration under the service's name and aliases.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;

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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntiBotCommand2 implements TabCompleteSupport, SimpleCommand {

    /**
     * Key, index and mask passed to consoleNameForCommand; the index is 0 and the mask works out
     * to -1, so the masked index stays 0.
     */
    static long consoleNameKey;
    static int consoleNameIndex = Integer.reverse(0);
    static long seed;
    /**
     * Both shifts use only the low five bits of their counts: 56 gives 24 and -56 gives 8, so this
     * is 0xFF | 0xFFFFFF00, which is -1.
     */
    static int consoleNameMask = -1 >>> 56 | -1 << ~56 + 1;
    static int decodedCount;
    static int suggestNameIndex;
    static int emptyLength;
    static int encodedCount;
    /**
     * Cache of decrypted strings, parallel to encoded; a null slot means that entry has not been
     * decrypted yet.
     */
    static String[] decoded;
    final AbstractCheck<?> service;
    static int suggestNameMask;
    /**
     * Base64 ciphertexts indexed like decoded; loadStrings fills them.
     */
    static String[] encoded;
    final ProxyServer proxy;
    static long suggestNameKey;

    public AntiBotCommand2(ProxyServer proxy, AbstractCheck<?> service) {
        this.proxy = proxy;
        this.service = service;
    }

    @Override
    public void execute(final SimpleCommand.Invocation invocation) {
        // Delegates so that Velocity's entry point and handleInvocation share one code path.
        this.handleInvocation(invocation);
    }

    // Bootstrap that links call sites to the string decryptor "a"
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Builds a MutableCallSite over a static method of this class, adapted with asType to the
        // type the caller asked for, so invokeExact on its target matches (int, long) -> String.
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotCommand2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ChainDecoder.decode("", (byte)41, 68), AntiBotCommand2.class.getClassLoader())).asType(type));
        }
        catch (Exception exception) {
            // Any lookup or adaptation failure is rethrown unchecked, with the requested name and
            // type in the message.
            throw new RuntimeException(ConfigStrings.decode("", (byte)41, 70) + name + CipherFailureFactory.decode("", (byte)41, 67) + type.toString(), exception);
        }
    }

    // Fills the table of encrypted strings
    static void loadStrings() {
        try {
            // The key derived from the seed is split into 8 bytes, most significant first: byte i
            // is (key << 8i) >>> 56, so 0x0102030405060708 gives bytes 01 through 08.
            seed = -5608610163493924606L;
            long key = seed ^ 0x4105C199A1882735L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, used with an all-zero 8-byte IV.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int steps = 1;
            // With steps fixed at 1, only case 0 runs, filling encoded[0] and encoded[1]; both
            // arrays were sized to 2 before this call.
            for (int step = 0; step < steps; step++) {
                switch (step) {
                    case 0: {
                        encoded[0] = StringDecoderA2.decode("", (byte)110, 66);
                        encoded[1] = StringDecoder1.decode("", (byte)110, 68);
                        break;
                    }
                    case 1: {
                        encoded[0] = MessageDecoderE.decode("", (byte)110, 66);
                        encoded[1] = CodeDecoder.decode("", (byte)110, 68);
                        break;
                    }
                    case 2: {
                        encoded[0] = Decoder8.decode("", (byte)110, 65);
                        break;
                    }
                    case 4: {
                        encoded[0] = Decoder4.decode("", (byte)110, 67);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        catch (Throwable thrown) {
            // Passes the throwable on unchanged, without wrapping; inside the static initializer
            // it surfaces as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    static {
        consoleNameKey = Long.reverse(-8320063287036455859L);
        // Low five bits of the counts: 128 >>> 7 is 1 and 128 << 25 overflows to 0, so the suggest
        // index is 1.
        suggestNameIndex = 128 >>> 39 | 128 << -39;
        suggestNameMask = Integer.reverse(-1);
        suggestNameKey = Long.reverse(-8320063287036455859L);
        // Evaluates to 0; it is used as the array length handed to toArray in onDisable.
        emptyLength = (0 >>> 237 | 0 << -237) & ~0;
        // Bit 30 reversed lands on bit 1, giving 2; similarly 256 >>> 7 is 2 and 256 << 25
        // overflows to 0, so both tables have length 2.
        decodedCount = Integer.reverse(1073741824);
        encodedCount = (256 >>> 231 | 256 << -231) & ~0;
        decoded = new String[decodedCount];
        encoded = new String[encodedCount];
        // Must run after the arrays are allocated, because it writes into encoded.
        AntiBotCommand2.loadStrings();
    }

    @Override
    public void onEnable() {
        // Removes the command registered under the service's name from the proxy's command
        // manager.
        this.proxy.getCommandManager().unregister(this.service.getName());
    }

    // Decrypts the string at the given index once and caches it
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two constants before use; index must be 0 or 1, the
        // length of both tables.
        key = key ^ 0x33L ^ 0x4105C199A1882735L;
        // Decrypts only on first use; later calls return the cached string directly.
        if (decoded[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(MessageDecoderF.decode("", (byte)96, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            int n2 = 1;
            while (n2 < 8) {
                keyBytes[n2] = (byte)(key << n2 * 8 >>> 56);
                ++n2;
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the result as UTF-8.
            decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
        }
        return decoded[index];
    }

    @Override
    public List<String> suggest(final SimpleCommand.Invocation invocation) {
        return this.suggestFor(invocation);
    }

    public List<String> suggestFor(final SimpleCommand.Invocation invocation) {
        final CommandSource source = invocation.source();
        final boolean isPlayer = source instanceof Player;
        // A non-player source, such as the console, gets the decrypted name at index 1 instead of
        // a username.
        final String name = (isPlayer ? ((Player)source).getUsername() : consoleNameForSuggest(suggestNameIndex & suggestNameMask, suggestNameKey));
        final List<String> list = this.service.dispatchWithResult(source, name, isPlayer, invocation.alias(), invocation.arguments());
        // A null result from the service becomes an empty list, so callers always get a list.
        return (list != null) ? list : Collections.emptyList();
    }

    /**
     * The unchecked cast to T lets a checked throwable escape without a throws clause; the
     * RuntimeException return type lets callers write throw rethrow(x), although the method never
     * returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    public void handleInvocation(final SimpleCommand.Invocation invocation) {
        final CommandSource source = invocation.source();
        final boolean isPlayer = source instanceof Player;
        // Same as suggestFor, but a non-player gets the name at index 0.
        final String name = (isPlayer ? ((Player)source).getUsername() : consoleNameForCommand(consoleNameIndex & consoleNameMask, consoleNameKey));
        this.service.dispatch(source, name, isPlayer, invocation.alias(), invocation.arguments());
    }

    @Override
    public void onDisable() {
        final CommandManager commandManager = this.proxy.getCommandManager();
        // Registers this object under the service's name with its aliases; an empty array lets
        // toArray allocate one of the right size.
        commandManager.register(commandManager.metaBuilder(this.service.getName()).aliases(this.service.getAliases().toArray(new String[emptyLength])).build(), this);
    }

    private static String consoleNameForCommand(int index, long key) {
        // Cell 0 caches the linked call site for this method; it is built on first use.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // If another thread stored cell 0 first, keep returns that thread's entry, so all
                // callers share one call site.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            }
            catch (LinkageError error) {
                // A linkage failure is cached, so every later call rethrows the same error through
                // get.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) -> String type that Linkage.site checked
            // against decoderType.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle of the bootstrap method, which both call sites share.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                // Finds a static method of this class with the (Lookup, String, MethodType) ->
                // Object shape.
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(AntiBotCommand2.class, "", AntiBotCommand2.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // Reflective failures are turned into the matching LinkageError so they can be
                // cached like other linkage errors.
                linked = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linked = Linkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameterArray = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterArray);
    }

    private static MethodType decoderType() {
        Class<?>[] parameterArray = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameterArray);
    }

    private static String consoleNameForSuggest(int index, long key) {
        // Cell 2 holds the separate call site for the suggestion path, linked the same way as cell
        // 0.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    // Lazily linked call sites and their linkage failures
    private static final class Linkage {
        /**
         * Cell 0 is the command call site, 1 the bootstrap handle and 2 the suggest call site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The first writer wins; reading back makes losers of a race use the stored entry.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown again on every access instead of returning a value.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // The bootstrap must return a CallSite whose target type equals the requested type
                // in arguments[2]; otherwise it fails like a JVM dynamic call site.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            }
            catch (Error error) {
                // Errors pass through unchanged; any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least a Lookup followed by one more parameter.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Runs the result through an identity handle of the class in arguments[2], so a
                // value that does not fit that type fails here.
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is instead of being wrapped again.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            // IncompatibleClassChangeError is the fallback when no more specific mapping matches.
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
            // The new error's cause is the original cause when there is one, else the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same unchecked-cast rethrow as rethrow above, returning RuntimeException so callers
            // can write throw.
            throw (T)thrown;
        }
    }
}
