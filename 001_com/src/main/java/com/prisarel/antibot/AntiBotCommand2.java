/*
 * Registers a Velocity command whose execute and suggest calls are handed to an AbstractCheck,
 * passing the source, a display name, whether the source is a player, the alias and the arguments.
 * A player's name is its username; any other source gets a string decrypted at run time. Those
 * strings are reached through call sites that are linked lazily to a(int, long), and each linked
 * site, or the error from linking it, is cached in Linkage. The static initializer must run
 * initStrings before any decryption, because a(int, long) reads encryptedTexts.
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

public class AntiBotCommand2 implements Lifecycle, SimpleCommand {

    // Decrypted strings, filled lazily by a(int, long)
    private static final String[] decryptCache = new String[2];
    // Encrypted, Base64-encoded strings
    private static final String[] encryptedTexts = new String[2];
    static {
        // Runs after the two arrays above are created, since they are declared earlier, so
        // initStrings can write into them. Any failure here is rethrown unchanged, which makes
        // class initialization fail.
        initStrings();
    }

    /**
     * Has no initializer on purpose: initStrings assigns it from the static block above, and an
     * initializer here would run afterwards and overwrite that value.
     */
    private static long cipherSeed;

    private static int executeNameIndex = 0;
    /**
     * The index and key fields are passed to the call sites as they are. For execute, a(int, long)
     * receives executeNameKey ^ 2 and XORs with 2 again, so the 2 cancels out and the effective
     * key is this reversed constant XOR the mask constant used in a.
     */
    private static long executeNameKey = Long.reverse(-1856466811257088074L);
    private static long executeKeyMask = 2L;
    private static int suggestNameIndex = 1;
    /**
     * Masking with -1 keeps every bit, so the suggest path always asks for index 1, and the
     * execute path asks for index 0.
     */
    private static int suggestIndexMask = -1;
    private static long suggestNameKey = Long.reverse(-6468152829684475978L);

    private final ProxyServer proxy;
    private final AbstractCheck<?> pluginAccess;

    public AntiBotCommand2(ProxyServer proxy, AbstractCheck<?> pluginAccess) {
        this.proxy = proxy;
        this.pluginAccess = pluginAccess;
    }

    @Override
    public void enable() {
        CommandManager manager = proxy.getCommandManager();
        // The command's main name and its aliases both come from pluginAccess, so they must be
        // known before enable is called.
        manager.register(
                manager.metaBuilder(pluginAccess.getName()).aliases(pluginAccess.getDeniedNames().toArray(new String[0])).build(),
                this);
    }

    @Override
    public void disable() {
        // Unregisters by the same name that enable used as the primary alias.
        proxy.getCommandManager().unregister(pluginAccess.getName());
    }

    @Override
    public void execute(Invocation invocation) {
        handleInvocation(invocation);
    }

    @Override
    public List<String> suggest(Invocation invocation) {
        return computeSuggestions(invocation);
    }

    public void handleInvocation(Invocation invocation) {
        CommandSource src = invocation.source();
        boolean isPlayer = src instanceof Player;
        // Only a non-player source triggers decryption, so the first console-style execute is what
        // links call site 0 and fills decryptCache[0].
        String source = isPlayer ? ((Player) src).getUsername() : linkedStringForExecute(executeNameIndex, executeNameKey ^ executeKeyMask);
        pluginAccess.handle(src, source, isPlayer, invocation.alias(), invocation.arguments());
    }

    // Bootstrap method: binds a call site to a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Looks up a static method of this class whose name is built from bytes, using a
        // descriptor that is decoded at run time, and adapts it to the requested type. The
        // bootstrap name argument is used only in the error message.
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotCommand2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.F("\u0521\u0543\u0545\u0525\u0549\u0568\u0560\u0576\u0562\u0531\u056f\u0565\u0573\u056d\u0536\u055b\u057d\u057c\u0574\u057a\u0574\u0549",
                    (byte) 61, 70), AntiBotCommand2.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Every lookup or adaptation failure is wrapped, with the requested name and type
            // appended to the message.
            throw new RuntimeException(StringDecoderAlpha.A("\u015c\u0169\u0168\u012b\u016b\u0167\u0162\u016b\u0176\u0165\u0132\u0165\u0173\u017a\u0170\u016a\u0178\u017e\u013a\u04d0\u04cf\u04d5\u04af\u04c4\u04a5\u04a5\u04d3\u04cd\u04d0\u04b1\u04d1\u04d9\u04cc\u0154",
                    (byte) 61, 65) + name + LinkErrorStrings.D("\u04a6", (byte) 61, 68)
                    + type.toString(), e);
        }
    }

    private static void initStrings() {
        try {
            cipherSeed = 7919612477539695719L;
            // Uses the same derivation as a(int, long): a seed XOR the shared mask constant, later
            // split into eight key bytes.
            long key = cipherSeed ^ 0x24dbc11cc2bfed53L;
            Cipher c = Cipher.getInstance(new String(new byte[]{(byte) (24 + 44), (byte) (33 + 36),
                    (byte) (49 + 34), (byte) (7 + 40), (byte) (29 + 38), (byte) (20 + 46), (byte) (32 + 35),
                    (byte) (19 + 28), (byte) (62 + 18), 75, (byte) (50 + 17), (byte) (78 + 5), (byte) (44 + 9),
                    (byte) (64 + 16), (byte) (32 + 65), (byte) (36 + 64), (byte) (45 + 55), 105, (byte) (103 + 7),
                    (byte) (88 + 15)}, StandardCharsets.UTF_8));
            SecretKeyFactory sf = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (59 + 10),
                    (byte) (42 + 41)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the long into big-endian bytes. For example, 0x0102030405060708L gives the
            // bytes 01 through 08: shifting left by i*8 and then right by 56 isolates byte i
            // counted from the top.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (key << i*8 >>> 56);
            c.init(Cipher.DECRYPT_MODE, sf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int idx;
            // The loop runs with idx 0, which fills both encryptedTexts slots that a(int, long)
            // later decodes.
            for (idx = 0; idx < 1; idx++) {
                switch (idx) {
                    case 0:
                        encryptedTexts[0] = HintText.F("\u0558\u053a\u0556\u056d\u0553\u0545\u057f\u0584\u0546\u0577\u057c\u054f", (byte) 75, 70);
                        encryptedTexts[1] = StringDecoderAlpha.A("\u0166\u0148\u0164\u017b\u0161\u0153\u018d\u0192\u0154\u0185\u018a\u015d", (byte) 75, 65);
                        break;
                    case 1:
                        encryptedTexts[0] = HintText.D("\u04e5\u050e\u0504\u04fc\u04de\u050d\u04e7\u04e2\u04ec\u0505\u04d7\u04d4\u04f4\u04e5\u04f8\u0517\u051c\u051d\u0514\u04fd\u04e3\u04fc\u04e9\u04ea", (byte) 75, 68);
                        encryptedTexts[1] = ReasonMessages.D("\u04e8\u04fd\u04e2\u04e2\u0511\u04cf\u0514\u04ce\u0510\u0515\u0515\u0519\u0516\u0515\u0509\u04fa\u04eb\u04f6\u051f\u0503\u04dd\u04ec\u04e9\u04ea", (byte) 75, 68);
                        break;
                    case 2:
                        encryptedTexts[0] = EncodedTextD.F("\u0548\u0550\u054d\u055c\u0575\u057c\u0555\u0585\u0560\u0573\u0554\u056a\u053e\u058e\u0563\u0559\u058f\u0547\u056e\u057d\u0569\u0593\u055a\u055b", (byte) 75, 70);
                        break;
                    case 4:
                        encryptedTexts[0] = ButtonText.F("\u0555\u053f\u053a\u054c\u0543\u0582\u0538\u0558\u0580\u0580\u0542\u058a\u0589\u0545\u0547\u054c\u056f\u0588\u0585\u057b\u056d\u0563\u0587\u0565\u0588\u0579\u058e\u0594\u0577\u0557\u0555\u058d", (byte) 75, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            // sneakyThrow rethrows the original throwable, checked or not, without wrapping it.
            throw sneakyThrow(e);
        }
    }

    public List<String> computeSuggestions(Invocation invocation) {
        CommandSource src = invocation.source();
        boolean isPlayer = src instanceof Player;
        String source = isPlayer ? ((Player) src).getUsername() : linkedStringForSuggest(suggestNameIndex & suggestIndexMask, suggestNameKey);
        List<String> suggestions = pluginAccess.handleAndReturn(src, source, isPlayer, invocation.alias(), invocation.arguments());
        // A null result from the check is turned into an empty list, so Velocity never receives
        // null.
        return suggestions != null ? suggestions : Collections.emptyList();
    }

    private static String a(int idx, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Removes the XOR layers that the callers added, giving the DES key material. For execute,
        // (reverse ^ 2) ^ 2 ^ mask leaves reverse ^ mask.
        key ^= 2L ^ 0x24dbc11cc2bfed53L;
        // Each index is decrypted at most once per successful call, and later calls return the
        // cached string. idx must be 0 or 1, because both arrays have length 2.
        if (decryptCache[idx] == null) {
            Cipher c;
            SecretKeyFactory sf;
            try {
                c = Cipher.getInstance(new String(new byte[]{68, (byte) (53 + 16), (byte) (19 + 64),
                        (byte) (6 + 41), (byte) (12 + 55), (byte) (41 + 25), (byte) (63 + 4), (byte) (28 + 19),
                        (byte) (17 + 63), (byte) (67 + 8), (byte) (10 + 57), (byte) (42 + 41), (byte) (6 + 47),
                        (byte) (36 + 44), (byte) (25 + 72), (byte) (49 + 51), 100, (byte) (37 + 68), (byte) (109 + 1),
                        (byte) (54 + 49)}, StandardCharsets.UTF_8));
                sf = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (5 + 63), 69, 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Only failures from getInstance are wrapped here. Errors from key creation, init
                // and doFinal propagate as the checked exceptions the method declares.
                throw new RuntimeException(CipherStrings.D("\u0469\u0476\u0475\u0438\u0478\u0474\u046f\u0478\u0483\u0472\u043f\u0472\u0480\u0487\u047d\u0477\u0485\u048b\u0447\u07dd\u07dc\u07e2\u07bc\u07d1\u07b2\u07b2\u07e0\u07da\u07dd\u07be\u07de\u07e6\u07d9", (byte) 27, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (key << i*8 >>> 56);
            c.init(Cipher.DECRYPT_MODE, sf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the plaintext as UTF-8.
            decryptCache[idx] = new String(c.doFinal(Base64.getDecoder().decode(encryptedTexts[idx])), StandardCharsets.UTF_8);
        }
        return decryptCache[idx];
    }

    /**
     * The type parameter is inferred as an unchecked type at the call site, so checked exceptions
     * pass through without being declared. The return type exists only so callers can write throw
     * sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String linkedStringForExecute(int index, long key) {
        // Cell 0 holds this path's call site. It is linked on first use, and a link error is
        // stored so that every later call rethrows the same error.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call type to be exactly (int, long)String. The String cast and
            // the int and long arguments provide that, so changing either one gives
            // WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows whatever the target throws, including a(int, long)'s checked exceptions,
            // without wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to the bootstrap method c, and both call-site paths share it.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(AntiBotCommand2.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is converted into the matching LinkageError so that it can
                // be cached and rethrown like any other linkage failure.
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
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkedStringForSuggest(int index, long key) {
        // Works like linkedStringForExecute but uses its own cell 2, so the suggest path gets a
        // separate call site.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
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

    // Caches linked call sites and bootstrap handles, or the error raised while linking them
    private static final class Linkage {
        /**
         * Cells: 0 is the execute call site, 1 is the bootstrap handle and 2 is the suggest call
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
            // compareAndSet keeps only the first value stored in a cell. A thread that loses the
            // race gets the winner's entry back, so all callers see one site or one error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A cached linkage error is thrown again on every access, so linking is never
                // retried.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // The bootstrap result must be a CallSite whose target type equals the requested
                // MethodType, which is the third argument after the lookup and the name. Otherwise
                // linking fails.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through as they are, and any other throwable from the bootstrap is
                // wrapped in BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned directly. Otherwise the exception type picks the
            // error: IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
            // NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
            // gives IncompatibleClassChangeError.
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
            // The cause is the exception's own cause when it has one, and the exception itself
            // otherwise.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Uses the same unchecked rethrow as sneakyThrow, so call-site paths can propagate any
         * throwable from invokeExact.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
