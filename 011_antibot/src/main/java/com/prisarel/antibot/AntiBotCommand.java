/*
 * Adapts a bot-check command router to the Velocity proxy's SimpleCommand interface: register and
 * unregister add or remove the command under the router's name and aliases, while execute and
 * suggest forward the source, a player name, the alias used and the arguments to the router. When
 * the source is not a player, the name passed on is a string taken from a per-index cache filled
 * by DES decryption of Base64 text, which is reached through lazily linked MutableCallSites. The
 * static initializer sizes the string arrays before loadEncodedStrings fills them, and the Linkage
 * helper stores each linked handle or call site, or its failure, once per slot in an atomic array
 * so that later calls reuse it.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.command.CommandInvocation;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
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

import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a constructor that takes the two final fields, proxy and commandRouter, in
 * declaration order.
 */
@RequiredArgsConstructor
public class AntiBotCommand implements CommandLifecycle, SimpleCommand {

    private static long dispatchKeyMask;
    /**
     * Cache parallel to encodedStrings: a slot stays null until a decrypts that index, and then
     * holds the plaintext for every later call.
     */
    private static String[] decodedStrings;
    private static long dispatchKeySalt;
    private static int suggestIndex;
    private static long stringSeed;
    private static int dispatchIndex = 0 >>> 147 | 0 << -147;
    private static String[] encodedStrings;
    private static int emptyLength;
    private static long suggestKeyMask;
    private static int decodedCount;
    /**
     * Used only to reach the CommandManager on register and unregister.
     */
    private final ProxyServer proxy;
    /**
     * Supplies the command name and aliases, and receives every execute and suggest call with the
     * source already classified.
     */
    private final BotCheck<?> commandRouter;
    private static long suggestKeySalt;
    private static int encodedCount;

    static {
        dispatchKeyMask = Long.reverse(6589506616994157681L);
        dispatchKeySalt = Long.reverse(5044031582654955520L);
        suggestIndex = Integer.reverse(Integer.MIN_VALUE);
        suggestKeyMask = Long.reverse(6589506616994157681L);
        suggestKeySalt = Long.reverse(5044031582654955520L);
        emptyLength = (0 >>> 149 | 0 << -149) & ~0;
        decodedCount = Integer.reverse(1073741824);
        encodedCount = (512 >>> 168 | 512 << ~168 + 1) & ~0;
        // Both arrays are allocated here before loadEncodedStrings runs, because it writes into
        // encodedStrings and would throw a NullPointerException on a null array.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        loadEncodedStrings();
    }

    // Decrypts the encoded string at the given index once and caches the result
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The per-call key is the caller's seed XORed with two constants; loadEncodedStrings
        // derives its key the same way but without the 0x62 term.
        long key = seed ^ 0x62L ^ 0x1395320d57592df9L;
        // Only the first call for an index decrypts; later calls return the cached text whatever
        // seed they pass, and unsynchronized concurrent first calls may each decrypt and overwrite
        // the slot.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory becomes an unchecked exception,
                // and the original exception is not attached as its cause.
                throw new RuntimeException(StringVault.decode("",
                        (byte) 95, 65));
            }
            // Unpacks the 64-bit key big-endian into 8 bytes; for example 0x0102030405060708 gives
            // bytes 01, 02, through 08, since shifting left by i*8 and then right by 56 isolates
            // byte i.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and DES in a chained mode needs an 8-byte IV, which
            // is supplied here.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text must be valid Base64; its decoded bytes are decrypted and read back
            // as UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    @Override
    public void register() {
        CommandManager commandManager = this.proxy.getCommandManager();
        // toArray is given an array of length emptyLength, which evaluates to 0, so it allocates a
        // correctly sized String array itself.
        CommandMeta commandMeta = commandManager.metaBuilder(this.commandRouter.getName())
                .aliases(this.commandRouter.getAliases().toArray(new String[emptyLength]))
                .build();
        // Registers this instance, so Velocity calls execute and suggest below for the name and
        // every alias.
        commandManager.register(commandMeta, this);
    }

    private static void loadEncodedStrings() {
        try {
            stringSeed = -8202285277729435942L;
            long key = stringSeed ^ 0x1395320d57592df9L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Uses the same key byte layout and decrypt setup as a, with the key taken from
            // stringSeed.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        // The entries written here are later Base64-decoded and decrypted by a, so
                        // each must be Base64 text produced under the matching key.
                        encodedStrings[0] = StringStore.reveal("",
                                (byte) 45, 70);
                        encodedStrings[1] = StringTable.decipher("",
                                (byte) 45, 68);
                        break;
                    case 1:
                        encodedStrings[0] = TextVault.unmask("",
                                (byte) 45, 69);
                        encodedStrings[1] = TextStore.decipher("",
                                (byte) 45, 68);
                        break;
                    case 2:
                        encodedStrings[0] = TextTable.reveal("",
                                (byte) 45, 70);
                        break;
                    case 4:
                        encodedStrings[0] = CipherText.unpack("",
                                (byte) 45, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets any Throwable, checked ones included, escape unchanged, so a failure
            // here fails class initialization.
            throw rethrow(thrown);
        }
    }

    @Override
    public void unregister() {
        CommandManager commandManager = this.proxy.getCommandManager();
        // Removes the registration by the router's primary name.
        commandManager.unregister(this.commandRouter.getName());
    }

    /**
     * Players are identified by username; any other source, such as the console, gets the string
     * that the suggest call site returns for suggestIndex.
     */
    public List<String> suggestArgs(Invocation invocation) {
        CommandSource src = invocation.source();
        boolean isPlayer = src instanceof Player;
        String playerName = isPlayer ? ((Player) src).getUsername()
                : invokeSuggestSite(suggestIndex, suggestKeyMask ^ suggestKeySalt);
        String[] s = invocation.arguments();
        List<String> suggestActions = this.commandRouter.query(src, playerName, isPlayer, invocation.alias(), s);
        // A null from the router becomes an empty list, so Velocity always receives a list.
        if (suggestActions == null) {
            return Collections.emptyList();
        }
        return suggestActions;
    }

    public void dispatch(Invocation invocation) {
        CommandSource src = invocation.source();
        boolean isPlayer = src instanceof Player;
        String playerName = isPlayer ? ((Player) src).getUsername()
                : invokeDispatchSite(dispatchIndex, dispatchKeyMask ^ dispatchKeySalt);
        String[] s = invocation.arguments();
        // The router's result, if any, is not returned; the router itself must reply to the
        // source.
        this.commandRouter.execute(src, playerName, isPlayer, invocation.alias(), s);
    }

    // Links a call site to the string decryption method
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotCommand.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(EncodedText.decipher("",
                    (byte) 122, 68), AntiBotCommand.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(PackedText.decode("",
                    (byte) 122, 65) + name + CipherText.unmask("", (byte) 122, 69)
                    + type.toString(), e);
        }
    }

    /**
     * Velocity entry point for running the command; all logic lives in dispatch.
     */
    public void execute(Invocation invocation) {
        dispatch(invocation);
    }

    /**
     * Velocity entry point for tab completion; all logic lives in suggestArgs.
     */
    public List<String> suggest(Invocation invocation) {
        return suggestArgs(invocation);
    }

    /**
     * The unchecked cast to T lets a checked Throwable be thrown without declaring it, and the
     * RuntimeException return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Slot 0 holds this path's call site; the first call links it through bootstrapHandle, and a
     * LinkageError is stored so that every later call rethrows it instead of linking again.
     */
    private static String invokeSuggestSite(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int, long)String, which the int and long arguments
            // and the String cast supply to match siteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Slot 1 caches the handle to the bootstrap method, which both call sites share; reflective
     * failures are turned into LinkageErrors by failure before being stored.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(AntiBotCommand.class, "", bootstrapType()), null);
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

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy linking as invokeSuggestSite, but cached in slot 2 so the two paths keep separate
     * call sites.
     */
    private static String invokeDispatchSite(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    /**
     * One-shot result holder: each slot of cells ends up with either a value or a LinkageError,
     * and it is never replaced once set.
     */
    private static final class Linkage {

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet from null makes the first stored result win; a thread that lost the
            // race gets the winner's holder back, so all callers see one result per slot.
            cells.compareAndSet(slot, null, new Linkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (this.error != null) {
                // A stored failure is rethrown on each access, so a failed link keeps failing the
                // same way.
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type), requires the result to be a CallSite
         * whose target type equals the requested type in arguments[2], lets Errors through
         * unchanged and wraps any other Throwable in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Accepts only bootstraps whose first parameter is a Lookup and that take at least two
         * parameters, then passes the bootstrap's result through an identity handle for the class
         * in arguments[2], which casts it to that type.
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
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError subclass; a cause that is
         * already a LinkageError is returned as is, later checks override earlier ones, and the
         * new error's cause is the original cause or else the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                error = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            error.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return error;
        }

        /**
         * Same unchecked-throw technique as rethrow, used so a call-site invocation can throw any
         * Throwable from a method that declares none.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
