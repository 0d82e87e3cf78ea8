/*
 * Connects a command handler to Velocity's command API. register builds command metadata from the
 * handler's name and aliases and registers this object; unregister removes it by name. For execute
 * and suggest it resolves the sender's name and passes the source, that name, a player flag, the
 * alias and the arguments to the handler. A player's name is its username; any other source gets a
 * string decrypted lazily from an internal table through method-handle call sites. Those call
 * sites are linked on first use and kept in Linkage cells. The static initializer sizes the tables
 * and fills the ciphertext before any command can run.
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

import lombok.AllArgsConstructor;

@AllArgsConstructor
public class PlayerWrapper implements CommandLifecycle, SimpleCommand {

    private final ProxyServer proxy;
    /**
     * The wrapped handler supplies the name and aliases and does the real work in handle and
     * complete. The Lombok constructor takes the proxy and this handler.
     */
    private final CommandHandler<?> zeroIndex;

    @Override
    public void unregister() {
        proxy.getCommandManager().unregister(zeroIndex.getName());
    }

    @Override
    public void register() {
        CommandManager commandManager = proxy.getCommandManager();
        // maskH is 0, since shifting 0 leaves 0. So toArray receives an empty array and allocates
        // one of the right size.
        commandManager.register(commandManager.metaBuilder(zeroIndex.getName()).aliases(zeroIndex.getAliases().toArray(new String[maskH])).build(), this);
    }


    private static long keyLowPart;
    private static int keyMidPart;
    private static int maskH;
    private static int zeroOffset = 0 >>> 85;
    private static int encodedStrings;
    private static long encodedStrings2;
    private static int driverNameIndex;
    private static long cachedLinks;
    private static long decodedCache;
    private static int nullCountJ;
    private static String[] decodedStrings;
    private static String[] zeroB;

    // Looked up by name ("a") from the bootstrap; decrypts and caches the string at the given index.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key is built from the caller's seed, XORed with two constants.
        long key = (seed ^ 0x1eL) ^ 0xc8beb79e10b98309L;
        // Each slot is decrypted once and cached, and later calls return the cached string. There
        // is no lock, so two threads may both decrypt a slot; they write the same text.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(EncodedStringTable4.F("", (byte) 49, 70));
            }
            // Splits the 64-bit key into eight bytes, most significant first. For k = 1, shifting
            // left by 8 and then right by 56 leaves the second-highest byte.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) (key << k * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The ciphertext is Base64 text in zeroB at the same index, and the plaintext is read
            // as UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(zeroB[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }
    // Fills the table of encrypted strings.
    private static void initStrings() {
        try {
            decodedCache = -5797707347216270474L;
            long key = decodedCache ^ 0xc8beb79e10b98309L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) (key << k * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        // Fills both ciphertext slots that a() reads: index 0 serves the console
                        // name in execute, and index 1 serves suggest.
                        zeroB[0] = EncodedStringTable7.C("", (byte) 42, 67);
                        zeroB[1] = EncodedStringTable1.A("", (byte) 42, 65);
                        break;
                    case 1:
                        zeroB[0] = EncodedStringTable1.C("", (byte) 42, 67);
                        zeroB[1] = EncodedStringTable11.C("", (byte) 42, 67);
                        break;
                    case 2:
                        zeroB[0] = EncodedStringsF.E("", (byte) 42, 69);
                        break;
                    case 4:
                        zeroB[0] = EncodedStringTable11.C("", (byte) 42, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any throwable, checked or not, leaves through rethrow unchanged, so class
            // initialization fails with the original problem.
            throw rethrow(thrown);
        }
    }
    static {
        // Java masks int shift distances to five bits. That makes encodedStrings -1 and
        // driverNameIndex 1.
        encodedStrings = -1 >>> 91 | -1 << ~91 + 1;
        encodedStrings2 = Long.reverse(1647756185612734965L);
        driverNameIndex = 2097152 >>> 149;
        cachedLinks = Long.reverse(7988824460950393333L);
        keyLowPart = Long.reverse(8646911284551352320L);
        maskH = 0 >>> 225;
        keyMidPart = Integer.reverse(1073741824);
        nullCountJ = 1 >>> 63 | 1 << ~63 + 1;
        // keyMidPart and nullCountJ both come to 2, so the plaintext cache and the ciphertext
        // table each have two slots. initStrings must run after both arrays exist, because it
        // writes into zeroB.
        decodedStrings = new String[keyMidPart];
        zeroB = new String[nullCountJ];
        initStrings();
    }
    // Bootstrap for the string call sites: binds them to the static decrypt method.
    private static Object bootstrap(MethodHandles.Lookup baseClass$1, String name, MethodType spins) {
        try {
            String decryptString = new String(new byte[]{97}, StandardCharsets.UTF_8);
            // Finds the static method named by the one-byte string, with the given descriptor.
            // asType then adapts it to the type the call site asked for, and fails if the two are
            // incompatible. The MutableCallSite holds that target.
            MutableCallSite newSign = new MutableCallSite(baseClass$1.findStatic(PlayerWrapper.class, decryptString, MethodType.fromMethodDescriptorString(EncodedStringTable10.E("", (byte) 91, 69), PlayerWrapper.class.getClassLoader())).asType(spins));
            return newSign;
        } catch (Exception e) {
            // The error names the requested site and its type, and keeps the lookup failure as its
            // cause.
            throw new RuntimeException(EncodedStringsL.C("", (byte) 91, 67) + name + EncodedStringTable11.F("", (byte) 91, 70) + spins.toString(), e);
        }
    }

    @Override
    public void execute(Invocation invocation) {
        executeInternal(invocation);
    }

    public void executeInternal(Invocation invocation) {
        CommandSource source = invocation.source();
        boolean senderIsPlayer = source instanceof Player;
        // zeroOffset is 0, so encodedStrings & zeroOffset is always index 0.
        String username = senderIsPlayer ? ((Player) source).getUsername() : PlayerWrapper.executeCallSite(PlayerWrapper.encodedStrings & PlayerWrapper.zeroOffset, PlayerWrapper.encodedStrings2);
        zeroIndex.handle(source, username, senderIsPlayer, invocation.alias(), invocation.arguments());
    }

    @Override
    public List<String> suggest(Invocation invocation) {
        return suggestions(invocation);
    }

    public List<String> suggestions(Invocation invocation) {
        CommandSource source = invocation.source();
        boolean senderIsPlayer = source instanceof Player;
        // driverNameIndex is 1, so suggestions use the second table slot, with a seed formed by
        // XORing two fields.
        String username = senderIsPlayer ? ((Player) source).getUsername() : PlayerWrapper.suggestCallSite(PlayerWrapper.driverNameIndex, PlayerWrapper.cachedLinks ^ PlayerWrapper.keyLowPart);
        List<String> complete = zeroIndex.complete(source, username, senderIsPlayer, invocation.alias(), invocation.arguments());
        // A null from the handler becomes an empty list, because Velocity expects a list.
        return complete != null ? complete : Collections.emptyList();
    }

    /**
     * The cast to T is erased, so any checked throwable escapes without being wrapped or declared.
     * The return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String suggestCallSite(int index, long seed) {
        // Cell 0 holds this site. The first call links it through the bootstrap handle. A
        // LinkageError is stored rather than retried, so every later call rethrows that same error
        // from get().
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type. siteType supplies that type, and
            // site() has already checked the target against it.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle, which both call sites share.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(PlayerWrapper.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError, so they
                // are cached and rethrown the same way as other link errors.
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

    private static String executeCallSite(int index, long seed) {
        // Cell 2 holds the call site used by executeInternal; it is linked and cached the same way
        // as cell 0.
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

    // Lazily linked call sites and handles, each kept once per cell together with any linkage error.
    private static final class Linkage {
        /**
         * Three cells: 0 is the suggest site, 1 the bootstrap handle and 2 the execute site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first stored entry is kept. A thread that loses the race returns the
            // winner's entry, so all callers see one value per cell.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A cached failure is thrown again on every access instead of returning null.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // Callers pass (lookup, name, type), so arguments[2] is the requested site type.
                // The bootstrap result must be a CallSite whose target has exactly that type.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through as they are; any other throwable becomes a
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires a bootstrap that takes at least two parameters, with a Lookup first.
                // The result then goes through an identity handle for the class in arguments[2],
                // which casts it to that class.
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
            // A LinkageError cause is returned directly. Otherwise the most specific error for the
            // exception type is chosen, IncompatibleClassChangeError by default, and the cause is
            // chained.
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same erased-cast rethrow as PlayerWrapper.rethrow, so failures from invokeExact
            // surface unchanged.
            throw (T) thrown;
        }
    }
}
