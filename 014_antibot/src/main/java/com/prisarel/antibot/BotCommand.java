/*
 * Runs a proxy command whose every invocation, and every tab-completion request, is passed to an
 * AbstractBotCheck handler together with the sender, a sender name and whether the sender is a
 * player. The handler supplies the command name and aliases used when registering and
 * unregistering. Player senders are named by their username. Other senders get a name produced at
 * runtime: a lazily linked call site calls the static method a, which DES-decrypts and caches an
 * entry of encodedStrings. Those entries are filled once by initStrings in the static initializer.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.command.SimpleCommand.Invocation;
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

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class BotCommand implements PlatformCommand, SimpleCommand {

    private final ProxyServer proxy;
    private final AbstractBotCheck<?> handler;

    @Override
    public void unregister() {
        // Only the primary name is passed here; the aliases registered alongside it are not
        // listed.
        proxy.getCommandManager().unregister(handler.getName());
    }

    @Override
    public void register() {
        CommandManager commandManager = proxy.getCommandManager();
        // The allowed names from the handler become aliases of the same command, so each of them
        // reaches this execute and suggest.
        commandManager.register(commandManager.metaBuilder(handler.getName())
                .aliases(handler.getAllowedNames().toArray(new String[0])).build(), this);
    }

    @Override
    public void execute(Invocation invocation) {
        CommandSource source = invocation.source();
        boolean player = source instanceof Player;
        // A non-player sender such as the console gets the string at slot userSite (0). It is
        // resolved through call-site cell 0 and cached after the first call.
        String senderName = player ? ((Player) source).getUsername() : resolveUserName(userSite, userKeyA ^ userKeyB);
        handler.checkWithCooldown(source, senderName, player, invocation.alias(), invocation.arguments());
    }

    @Override
    public List<String> suggest(Invocation invocation) {
        CommandSource source = invocation.source();
        boolean player = source instanceof Player;
        // This uses slot consoleSite (1), so completions and executions from the same non-player
        // sender can carry different names. The key pair is the same as in execute.
        String senderName = player ? ((Player) source).getUsername() : resolveConsoleName(consoleSite, consoleKeyA ^ consoleKeyB);
        List<String> completions = handler.checkWithResult(source, senderName, player, invocation.alias(), invocation.arguments());
        // A null result from the handler becomes an immutable empty list, so the proxy never
        // receives null.
        return completions != null ? completions : Collections.emptyList();
    }

    /**
     * Every term starts from 0, so however the shifts are masked this evaluates to 0.
     */
    private static int userSite = (0 >>> 38 | 0 << ~38 + 1) & ~0;
    private static long userKeyA = Long.reverse(-3252987181765623439L);
    private static long userKeyB = Long.reverse(5188146770730811392L);

    /**
     * Shift distances are masked to 5 bits: 1024 >>> (234 & 31 = 10) gives 1, and 1024 << (-234 &
     * 31 = 22) is 2^32, which overflows to 0. The result is 1.
     */
    private static int consoleSite = (1024 >>> 234 | 1024 << ~234 + 1) & ~0;
    private static long consoleKeyA = Long.reverse(-3252987181765623439L);
    private static long consoleKeyB = Long.reverse(5188146770730811392L);

    /**
     * 2^23 >>> (86 & 31 = 22) gives 2, and 2^23 << (-86 & 31 = 10) is 2^33, which overflows to 0.
     * So the cache has 2 slots, matching indices 0 and 1.
     */
    private static int decodeSize = (8388608 >>> 86 | 8388608 << -86);
    private static String[] decodedCache = new String[decodeSize];

    /**
     * 2^28 >>> (59 & 31 = 27) gives 2, and 2^28 << (-59 & 31 = 5) overflows to 0, giving 2 slots.
     */
    private static int encodedSize = (268435456 >>> 59 | 268435456 << -59);
    private static String[] encodedStrings = new String[encodedSize];

    private static long cipherKey = -8178413962039600309L;

    static {
        // Static initializers run in textual order. This block sits below the array fields so
        // encodedStrings already exists when initStrings writes to it.
        initStrings();
    }

    /**
     * The first caller links a call site and stores it in cell 0; later calls reuse it. If linking
     * failed, the stored error is thrown again on each call.
     */
    private static String resolveUserName(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(
                        0,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String shape, which is why the cast and the
            // primitive argument types must match decryptType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * The handle is cached in cell 1 and shared by both resolve methods. A reflective failure is
     * turned into a LinkageError, so it can be cached and rethrown like the other cells.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(
                        1,
                        MethodHandles.lookup().findStatic(BotCommand.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static String resolveConsoleName(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(
                        2,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    // Links call sites lazily and caches either the result or the linkage failure.
    private static final class CallSiteCache {
        /**
         * Cell 0 holds the user-name call site, cell 1 the bootstrap handle and cell 2 the
         * console-name call site.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first stored entry. A thread that loses the race reads back
         * the winner's value or error, so all callers see one outcome.
         */
        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown on each access, so failed linkage is never retried.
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
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType. A site whose target has a different
                // shape is rejected before callers can invokeExact on it.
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
         * The bootstrap handle must take a Lookup first and at least two parameters. Its result is
         * passed through an identity handle for the class in arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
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

        /**
         * A LinkageError cause is returned unchanged. Otherwise the later checks override earlier
         * ones: IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast to T lets a checked Throwable escape without being declared. The
         * RuntimeException return type lets callers write "throw pass(...)" so the compiler sees
         * the branch end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private static void initStrings() {
        try {
            long key = cipherKey ^ 0x2215594978fc28d0L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            // Splits the key into 8 bytes, most significant first: (key << 8) >>> 56 isolates the
            // second-highest byte, (key << 16) >>> 56 the third, and so on.
            for (int k = 1; k < 8; ++k) {
                keyBytes[k] = (byte) (key << (k * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // With count at 1 the loop runs only index 0, which fills both encodedStrings slots.
            int count = 1;
            for (int index = 0; index < count; ++index) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = StringDecoder104.decode("", (byte) 41, 65);
                        encodedStrings[1] = LogCodec.decipher("", (byte) 41, 67);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoder104.decodeVariant("", (byte) 41, 66);
                        encodedStrings[1] = StringDecoder102.decode("", (byte) 41, 65);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoder9.decodeVariant("", (byte) 41, 66);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoder21.reveal("", (byte) 41, 70);
                        break;
                    default:
                        continue;
                }
            }
        } catch (Throwable throwable) {
            // Any failure, checked or not, escapes the static initializer unwrapped by this
            // method.
            throw rethrowUnchecked(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    // Resolved by name from bootstrap(), so the name must stay "a".
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The decryption key mixes the caller's key with two constants, so the same index decrypts
        // only with the key its caller passes.
        long keyMixed = key ^ 0x12L ^ 0x2215594978fc28d0L;
        // Each slot is decrypted at most once per null check. The Base64-decoded ciphertext goes
        // through DES with an all-zero 8-byte IV, and the UTF-8 result is cached.
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageCodec.decipher("", (byte) 120, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyMixed >>> 56);
            for (int k = 1; k < 8; ++k) {
                keyBytes[k] = (byte) (keyMixed << (k * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    /**
     * Looks up static method a, adapts it with asType to the type the caller requested, and
     * returns it in a MutableCallSite. Any lookup failure becomes a RuntimeException whose message
     * includes the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(BotCommand.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder104.decode("", (byte) 52, 65), BotCommand.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(PipelineHelper.decode("", (byte) 52, 65) + name + ByteStringTool.decipher("", (byte) 52, 67) + type.toString(), e);
        }
    }
}
