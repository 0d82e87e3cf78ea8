/*
 * Registers a Velocity command that forwards execution and tab completion to an AbstractCommand
 * handler. Players are passed on with their username, and every other source gets a fixed name.
 * start and stop register and unregister the command under the handler's name. The fixed names
 * come from encrypted strings: the static initializer fills encodedStrings, and decryptSiteA and
 * decryptSiteB each link a MutableCallSite whose target is a(int, long), which decrypts and caches
 * an entry on first use. CallSiteLinkage keeps each linked site, the bootstrap handle or the
 * linkage error in a shared array so later calls reuse it.
 */
package com.prisarel.antibot;

import com.velocitypowered.api.command.CommandInvocation;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.command.SimpleCommand$Invocation;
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
public class ProxyCommand implements Lifecycle, SimpleCommand {
    private final ProxyServer proxyServer;
    private final AbstractCommand<?> handler;

    /**
     * Non-player sources, the console included, get a name produced through the second call site
     * instead of a username. The isPlayer flag passed with it lets the handler tell the two cases
     * apart.
     */
    public void runCommand(SimpleCommand$Invocation invocation) {
        CommandSource source = invocation.source();
        boolean isPlayer = source instanceof Player;
        String name = isPlayer ? ((Player) source).getUsername() : decryptSiteB(nameSiteIndex, nameSeed ^ nameKey);

        handler.dispatch(
                source,
                name,
                isPlayer,
                invocation.alias(),
                invocation.arguments()
        );
    }

    /**
     * This is the Velocity entry point, and the cast assumes every invocation reaching this
     * SimpleCommand is a SimpleCommand invocation.
     */
    public void execute(CommandInvocation invocation) {
        this.runCommand((SimpleCommand$Invocation) invocation);
    }

    public List<String> suggestArguments(SimpleCommand$Invocation invocation) {
        CommandSource source = invocation.source();
        boolean isPlayer = source instanceof Player;
        // The console name here comes from the first call site, using different static values than
        // runCommand.
        String name = isPlayer ? ((Player) source).getUsername() : decryptSiteA(consoleNameIndex & consoleNameMask, consoleNameSeed);

        List<String> suggestions = handler.tryDispatch(
                source,
                name,
                isPlayer,
                invocation.alias(),
                invocation.arguments()
        );
        // A null from tryDispatch becomes an empty list, so Velocity always receives a list.
        return suggestions != null ? suggestions : Collections.emptyList();
    }

    public List suggest(CommandInvocation invocation) {
        return this.suggestArguments((SimpleCommand$Invocation) invocation);
    }

    @Override
    public void start() {
        CommandManager commandManager = proxyServer.getCommandManager();
        // If aliasCount is too small to hold every name, toArray returns a new array of the right
        // size, so the count only sets the starting array.
        CommandMeta.Builder command = commandManager.metaBuilder(handler.getName())
                .aliases(handler.getNames().toArray(new String[aliasCount]));

        commandManager.register(command.build(), this);
    }

    @Override
    public void stop() {
        CommandManager commandManager = proxyServer.getCommandManager();
        // Uses the same handler name that start registered.
        commandManager.unregister(handler.getName());
    }

    /**
     * These are static tables and keys for string decryption. decodedStrings caches plain results
     * by index, and encodedStrings holds the Base64 ciphertext at the same indices.
     */
    private static int encodedCount;
    private static String[] encodedStrings;
    private static long cipherKeySeed;
    private static int decodedCount;
    private static int consoleNameIndex;
    private static long consoleNameSeed;
    private static int nameSiteIndex;
    private static long nameSeed;
    private static String[] decodedStrings;
    private static long nameKey;
    private static int consoleNameMask;
    private static int aliasCount;
    static {
        // Both arrays must be allocated before loadEncodedStrings runs, because it writes into
        // encodedStrings. encodedStrings needs at least two slots, since case 0 fills indices 0
        // and 1.
        consoleNameIndex = Integer.reverse(Integer.MIN_VALUE);
consoleNameMask = Integer.reverse(-1);
consoleNameSeed = Long.reverse(-7506587266198660703L);
nameSiteIndex = 0 >>> 18 | 0 << ~18 + 1;
nameSeed = Long.reverse(-8947739146957219423L);
nameKey = Long.reverse(1441151880758558720L);
aliasCount = (0 >>> 17 | 0 << ~17 + 1) & ~0;
decodedCount = 8 >>> 66 | 8 << ~66 + 1;
encodedCount = Integer.reverse(1073741824);
decodedStrings = new String[decodedCount];
encodedStrings = new String[encodedCount];
loadEncodedStrings();
    }

    private static void loadEncodedStrings() {
        try {
            cipherKeySeed = -8820225838298641471L;
            // The 64-bit key is split big-endian into the eight DES key bytes. Byte 0 is the top
            // byte, and byte k is isolated by shifting left k*8 bits and keeping the top 8. For
            // example, 0x0102030405060708 gives bytes 01 through 08.
            long key = cipherKeySeed ^ 0x8b124a3cba2accc2L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) (key << k * 8 >>> 56);
            }
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            // With count fixed at 1, only case 0 runs.
            for (int idx = 0; idx < count; idx++) {
                switch (idx) {
                    case 0:
                        encodedStrings[0] = ByteStringDecoder2.decode("", (byte) 91, 67);
                        encodedStrings[1] = StringDecoderA3.decode("", (byte) 91, 65);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderB.decode("", (byte) 91, 66);
                        encodedStrings[1] = DescriptorDecoder2.decode("", (byte) 91, 69);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoder42.decode("", (byte) 91, 69);
                        break;
                    case 4:
                        encodedStrings[0] = DescriptorDecoder2.decode("", (byte) 91, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, escapes the static initializer, so the class fails to
            // initialize rather than carrying on with missing entries.
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so the original throwable propagates unchanged. Callers write throw
        // rethrow(...) only so the compiler sees that branch end.
        throw (T) thrown;
    }

    private static String decryptSiteA(int nameIdx, long nameKey) {
        // Cell 0 holds this site once it is linked. keep uses compareAndSet, so if two threads
        // link at once the first stored result wins and both use it. A LinkageError is stored the
        // same way and rethrown by get() on every later call.
        CallSiteLinkage bridge = CallSiteLinkage.cells.get(0);
        if (bridge == null) {
            try {
                Object site = CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", decryptType());
                bridge = CallSiteLinkage.keep(0, site, null);
            } catch (LinkageError error) {
                bridge = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type. The int and long arguments and
            // the String cast supply it, and site() has already checked the target against it.
            return (String) ((java.lang.invoke.CallSite) bridge.get()).getTarget().invokeExact(nameIdx, nameKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle handle() {
        // Cell 1 caches the bootstrap handle that both decrypt sites share. Before storing,
        // failure() turns a reflective failure into the matching LinkageError.
        CallSiteLinkage bridge = CallSiteLinkage.cells.get(1);
        if (bridge == null) {
            try {
                bridge = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ProxyCommand.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                bridge = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                bridge = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) bridge.get();
    }

    // Bootstrap for the string call sites: links them to the static string decryptor a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The resolved handle is adapted with asType to the type the caller requested. Any
            // lookup or adaptation failure becomes a RuntimeException that names the site and the
            // type.
            return new MutableCallSite(lookup.findStatic(ProxyCommand.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MethodDescriptorDecoder.decode("", (byte) 124, 67),
                            ProxyCommand.class.getClassLoader()))
                    .asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(LinkErrorMessageDecoder.decode("", (byte) 124, 66) + name
                    + LinkErrorDetailDecoder.decode("", (byte) 124, 69) + type.toString(), ex);
        }
    }

    private static MethodType bootstrapType() {
        // This must match bootstrap's (Lookup, String, MethodType) parameters and Object return,
        // or findStatic in handle() fails.
        Class<?>[] ptypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, ptypes);
    }

    private static MethodType decryptType() {
        // Matches a(int, long) returning String, and is the type that site() compares the linked
        // target against.
        Class<?>[] ptypes = {int.class, long.class};
        return MethodType.methodType(String.class, ptypes);
    }

    private static String decryptSiteB(int nameIdx, long nameKey) {
        // Uses the same lazy linking as decryptSiteA but in cell 2, so each site links and fails
        // on its own.
        CallSiteLinkage bridge = CallSiteLinkage.cells.get(2);
        if (bridge == null) {
            try {
                Object site = CallSiteLinkage.site(handle(), MethodHandles.lookup(), "", decryptType());
                bridge = CallSiteLinkage.keep(2, site, null);
            } catch (LinkageError error) {
                bridge = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) bridge.get()).getTarget().invokeExact(nameIdx, nameKey);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static final class CallSiteLinkage {
        /**
         * There are three cells: 0 and 2 for the two decrypt call sites, and 1 for the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Returns whatever the cell holds after the attempt, which is the earlier entry if another
         * thread stored first.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored failure is rethrown every time, so a cell that failed to link never
            // retries.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            // args are expected as lookup, name, type. A result that is not a CallSite, or whose
            // target type differs from args[2], is rejected. Errors pass through unchanged, and
            // any other throwable is wrapped in BootstrapMethodError.
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) throw new ClassCastException();
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                Object result;
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                result = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // A LinkageError cause is returned as it is. Otherwise the exception type picks the
            // error: IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or
            // IncompatibleClassChangeError for anything else. The original cause, or the exception
            // itself when there is none, is attached.
            if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause();
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) error = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException) error = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException) error = new NoSuchFieldError(ex.getMessage());
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Uses the same erased-cast rethrow as rethrow, so checked throwables from invokeExact
            // leave without a throws clause.
            throw (T) throwable;
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is computed before the cache check but only used on a miss.
        long key = seed ^ 0x28L ^ 0x8b124a3cba2accc2L;
        // A cached entry skips the cipher entirely. index must be valid for both decodedStrings
        // and encodedStrings.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(CipherErrorMessageDecoder.decode("", (byte) 41, 67));
            }
            byte[] keyBytes = new byte[8];
            // Uses the same big-endian byte split as loadEncodedStrings.
            keyBytes[0] = (byte) (key >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) (key << k * 8 >>> 56);
            }
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted and read as UTF-8, and only then
            // cached.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }
}
