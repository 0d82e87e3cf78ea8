/*
 * Exposes a Velocity command whose name and aliases come from the PluginSettings handler, and
 * forwards every execution and tab-completion to that handler together with the caller's name.
 * Players are named by their username. Any other source gets a name string fetched through a
 * lazily linked MutableCallSite, whose target is a static method of this class found by a name and
 * descriptor computed at run time. The static initializer fills encryptedStrings before any
 * lookup. CallSiteCache keeps three shared slots, each linked once; a linking failure is stored
 * and rethrown on every later use.
 */
package com.prisarel.antibot;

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

public class BotCommand implements PluginLifecycle,
    SimpleCommand {

    // Bootstrap method: links a mutable call site to the static string lookup method.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The method name and descriptor are built at run time, and the found handle is adapted
        // with asType to the requested type, so the site's target type equals type, which
        // CallSiteCache.site checks.
        try {
            return new MutableCallSite(lookup.findStatic(BotCommand.class, new String(new byte[]{0x061}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderG.decode("\u0183\u01a5\u01a7\u0187\u01ab\u01ca\u01c2\u01d8\u01c4\u0193\u01d1\u01c7\u01d5\u01cf\u0198\u01bd\u01df\u01de\u01d6\u01dc\u01d6\u01ab", (byte) 0x06e, 0x042), BotCommand.class.getClassLoader())).asType(type));
        } catch (Exception blockX) {
            // Any lookup failure becomes an unchecked exception whose message includes the
            // requested name and type, so a bad link surfaces at the first lookup call.
            throw new RuntimeException(MessageCatalogN.decode("\u0562\u056f\u056e\u0531\u0571\u056d\u0568\u0571\u057c\u056b\u0538\u056b\u0579\u0580\u0576\u0570\u057e\u0584\u0540\u08da\u08bb\u08d4\u08cc\u08cd\u08dc\u08dd\u08cd\u08ae\u08d2\u0556", (byte) 0x06e, 0x044) + name + StringDecoderD.decode("\u0195", (byte) 0x06e, 0x041) + type.toString(), blockX);
        }
    }

    private final ProxyServer proxy;
    /**
     * Supplies the command name, the alias list and the execute and suggest logic; this class only
     * adapts Velocity invocations to it.
     */
    private final PluginSettings<?> handler;

    public BotCommand(ProxyServer proxy, PluginSettings<?> handler) {
        this.proxy = proxy;
        this.handler = handler;
    }

    // Registers the command and its aliases with the proxy.
    @Override
    public void register() {
        CommandManager commandManager = proxy.getCommandManager();
        // aliasCount evaluates to 0, so toArray receives an empty array and allocates one sized to
        // the whitelist; every whitelist entry becomes an alias of the handler's name.
        CommandMeta meta = commandManager.metaBuilder(handler.getName())
                .aliases(handler.getWhitelist().toArray(new String[aliasCount])).build();
        commandManager.register(meta, this);
    }

    @Override
    public void unregister() {
        CommandManager commandManager = proxy.getCommandManager();
        // Unregisters by the primary name only, the same name register used.
        commandManager.unregister(handler.getName());
    }

    public void runCommand(SimpleCommand.Invocation invocation) {
        CommandSource source = invocation.source();
        boolean isPlayer = source instanceof Player;
        // For a console or any other non-player source, the name is fetched through the execute
        // call site with index siteKeyA, which evaluates to 0, and a seed formed by XOR of the two
        // A seed halves.
        String player = isPlayer ? ((Player) source).getUsername() : lookupExecuteString(siteKeyA, siteSeedHighA ^ siteSeedLowA);
        String command = invocation.alias();
        String[] blockX = invocation.arguments();
        // The alias actually typed is passed on, so the handler can tell whether the name or one
        // of its aliases was used.
        handler.checkAndRun(source, player, isPlayer, command, blockX);
    }

    @Override
    public void execute(SimpleCommand.Invocation invocation) {
        runCommand(invocation);
    }

    @Override
    public List suggest(SimpleCommand.Invocation invocation) {
        return suggestions(invocation);
    }

    public List<String> suggestions(SimpleCommand.Invocation invocation) {
        CommandSource source = invocation.source();
        boolean isPlayer = source instanceof Player;
        // Same name logic as runCommand, but through the separate suggest call site with index
        // siteKeyB, which evaluates to 1 because Integer.reverse moves the top bit to bit 0, so
        // the two paths read different cached strings.
        String player = isPlayer ? ((Player) source).getUsername() : lookupSuggestString(siteKeyB, siteSeedHighB ^ siteSeedLowB);
        String command = invocation.alias();
        String[] args = invocation.arguments();
        List<String> list = handler.runCheck(source, player, isPlayer, command, args);
        // A null from runCheck becomes an immutable empty list, so Velocity never receives null
        // suggestions.
        return list != null ? list : Collections.emptyList();
    }
    /**
     * The A and B seed pairs hold equal values; only the XOR of a high and a low half is ever
     * passed on as a seed.
     */
    private static long siteSeedLowA = Long.reverse(-3314649325744685056L);
    private static long siteSeedLowB = Long.reverse(-3314649325744685056L);
    /**
     * Evaluates to 0, since every term shifts or masks zero.
     */
    private static int siteKeyA = (int) (0x00000000 >>> 14 | 0x00000000 << -14) & ~0x00000000;
    private static int siteKeyB = Integer.reverse(0x80000000);
    private static long siteSeedHighB = Long.reverse(-3759423789445109224L);
    private static long siteSeedHighA = Long.reverse(-3759423789445109224L);
    private static int aliasCount = 0 >>> 138 | 0 << -138;
    /**
     * Shift distances wrap modulo 32: 243 becomes 19 and -243 becomes 13, so 0x00100000 >>> 19
     * gives 2 while << 13 overflows to 0, leaving a cache size of 2.
     */
    private static int cacheSize = (int) (0x00100000 >>> 243 | 0x00100000 << -243);
    private static String[] encryptedStrings;
    private static long desSeed;
    private static String[] decryptedCache;
    /**
     * Integer.reverse moves bit 30 to bit 1, giving 2, which matches cacheSize so each encrypted
     * index has a cache slot.
     */
    private static int encryptedCount = Integer.reverse(0x40000000);

    static {
        // The static fields above are assigned in textual order before this block runs, so both
        // sizes are already 2 here; moving the block above those fields would allocate empty
        // arrays and break every lookup.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
    }

    // Decrypts the string at the given index once and caches the result.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's seed is mixed with two fixed constants, and the eight bytes of v become the
        // cipher key, so a different seed gives a different key and a different or failed
        // decryption.
        long v = seed ^ 0x4BL ^ 0x891D9D5EC0E14DF5L;
        // Decryption runs only on the first request for an index; later calls return the cached
        // String.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (0x040 + 0x004), (byte) (0x040 + 0x005), (byte) (0x050 + 0x003), (byte) (0x020 + 0x00f), (byte) (0x040 + 0x003), (byte) (0x040 + 0x002), (byte) (0x040 + 0x003), (byte) (0x020 + 0x00f), (byte) (0x048 + 0x008), (byte) (0x048 + 0x003), 0x043, (byte) (0x050 + 0x003), (byte) (0x030 + 0x005), (byte) (0x048 + 0x008), (byte) (0x060 + 0x001), (byte) (0x060 + 0x004), (byte) (0x060 + 0x004), (byte) (0x060 + 0x009), 0x06e, (byte) (0x060 + 0x007)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (0x040 + 0x004), (byte) (71 - 2), (byte) (0x050 + 0x003)}, StandardCharsets.UTF_8));
            } catch (Exception blockX) {
                // A missing cipher or key factory is turned into an unchecked exception, since the
                // algorithm names are fixed and nothing here can recover.
                throw new RuntimeException(MessageCatalogN.decodeAlternate("\u056a\u0577\u0576\u0539\u0579\u0575\u0570\u0579\u0584\u0573\u0540\u0573\u0581\u0588\u057e\u0578\u0586\u058c\u0548\u08e2\u08c3\u08dc\u08d4\u08d5\u08e4\u08e5\u08d5\u08b6\u08da", (byte) 0x04b, 0x045));
            }
            // The key bytes are v in big-endian order: (v << 8*i) >>> 56 isolates byte i counting
            // from the most significant, so v = 0x0102030405060708 gives 01, 02 and so on up to
            // 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (v >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((v << i * 8) >>> 56);
            }
            // DESKeySpec reads the first eight bytes of keyBytes, and the IV is a fixed eight-byte
            // array created here.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text; it is decoded to bytes, decrypted, and read as
            // UTF-8 before caching.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        // index must be below 2, the length of both arrays, or the array access throws
        // ArrayIndexOutOfBoundsException.
        return decryptedCache[index];
    }

    private static void initEncryptedStrings() {
        try {
            desSeed = 1753342448692349907L;
            // Same key derivation as method a, but seeded from desSeed and without the extra 0x4B
            // term.
            long seed = desSeed ^ 0x891D9D5EC0E14DF5L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (0x040 + 0x004), (byte) (0x040 + 0x005), (byte) (0x050 + 0x003), (byte) (0x020 + 0x00f), (byte) (0x040 + 0x003), (byte) (0x040 + 0x002), 0x043, (byte) (0x020 + 0x00f), (byte) (0x048 + 0x008), (byte) (0x048 + 0x003), (byte) (0x040 + 0x003), (byte) (0x050 + 0x003), (byte) (0x030 + 0x005), (byte) (0x048 + 0x008), 0x061, (byte) (0x060 + 0x004), (byte) (0x060 + 0x004), (byte) (0x060 + 0x009), (byte) (0x060 + 0x00e), (byte) (0x060 + 0x007)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{0x044, (byte) (0x040 + 0x005), (byte) (0x050 + 0x003)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((seed << i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // count is 1, so the loop runs only step 0, which fills both slots of
            // encryptedStrings.
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        // Each slot gets Base64 ciphertext produced by a decoding helper; method a
                        // later decrypts a slot by its index.
                        encryptedStrings[0] = MessageCatalogP.decode("\u011f\u011a\u00f8\u0103\u013d\u0125\u0139\u011b\u0125\u0141\u0140\u0113", (byte) 0x026, 0x042);
                        encryptedStrings[1] = MessageCatalogR.decode("\u047b\u0476\u0454\u045f\u0499\u0481\u0495\u0477\u0481\u049d\u049c\u046f", (byte) 0x026, 0x044);
                        break;
                    case 1:
                        encryptedStrings[0] = MessageCatalogU.decode("\u0519\u0549\u053b\u052e\u0530\u0557\u055a\u0530\u053d\u0553\u0538\u0530\u0560\u0526\u055f\u053a\u0533\u0557\u051f\u055a\u0567\u0548\u0535\u0536", (byte) 0x026, 0x046);
                        encryptedStrings[1] = MessageCatalogA.decode("\u04a0\u049b\u047a\u0492\u0481\u0470\u0497\u0486\u047d\u0488\u0475\u0467\u0465\u0483\u0489\u04b0\u04ae\u046e\u048f\u04a1\u04a7\u047d\u047a\u047b", (byte) 0x026, 0x044);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderEleven.decode("\u0116\u0101\u0142\u0143\u013f\u011d\u0134\u0108\u0119\u013e\u014c\u0113", (byte) 0x026, 0x042);
                        break;
                    case 4:
                        encryptedStrings[0] = MessageCatalogE.decode("\u055a\u0528\u0533\u051e\u0511\u055e\u0530\u0522\u0533\u0543\u051f\u055a\u0556\u053e\u0558\u0520\u0566\u051e\u053a\u0536\u055f\u0548\u0535\u0536", (byte) 0x026, 0x045);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable blockX) {
            // Rethrows any failure unchanged, checked or not; since this runs inside the static
            // initializer, a non-Error failure surfaces as ExceptionInInitializerError and the
            // class cannot be used.
            throw sneakyThrow(blockX);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        // The cast to T is erased, so the original throwable is thrown as is without being
        // declared; the RuntimeException return type only lets callers write throw.
        throw (T) throwable;
    }

    private static String lookupExecuteString(int index, long seed) {
        // Slot 0 of CallSiteCache holds the execute site; linking happens on first use, and the
        // first stored result wins if threads race.
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                MethodHandle target = bootstrapHandle();
                // Calls the bootstrap with this class's lookup, a fixed name and the (int, long)
                // to String type, mirroring what the JVM passes to an invokedynamic bootstrap
                // method.
                Object site = CallSiteCache.site(target, MethodHandles.lookup(), "\u3e80", stringSiteType());
                cache = CallSiteCache.keep(0, site, null);
            } catch (LinkageError error) {
                // A linking error is cached too, so every later call rethrows that same error
                // instead of retrying.
                cache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // cache.get() rethrows a cached LinkageError; getTarget is read on each call because a
            // MutableCallSite's target may be replaced.
            MethodHandle handle = ((CallSite) cache.get()).getTarget();
            // invokeExact needs the exact (int, long) to String signature; index and seed match
            // stringSiteType, and the String cast completes it.
            return (String) handle.invokeExact(index, seed);
        } catch (Throwable blockX) {
            // pass rethrows any throwable from the target unchanged, including checked cipher
            // exceptions.
            throw CallSiteCache.pass(blockX);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the handle to bootstrap method c, shared by both call sites.
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = bootstrapType();
                // findStatic needs the exact (Lookup, String, MethodType) to Object type from
                // bootstrapType; a mismatch throws NoSuchMethodException, which is mapped to
                // NoSuchMethodError below.
                MethodHandle handle = lookup.findStatic(BotCommand.class, "c", type);
                cache = CallSiteCache.keep(1, handle, null);
            } catch (ReflectiveOperationException blockX) {
                // failure converts the reflective exception into the matching LinkageError so
                // CallSiteCache can store it.
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(blockX));
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType stringSiteType() {
        Class<?>[] types = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, types);
    }

    private static String lookupSuggestString(int index, long seed) {
        // Slot 2 keeps the suggest site apart from the execute site, so each links its own
        // MutableCallSite.
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                MethodHandle target = bootstrapHandle();
                Object site = CallSiteCache.site(target, MethodHandles.lookup(), "\u3e80", stringSiteType());
                cache = CallSiteCache.keep(2, site, null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            MethodHandle handle = ((CallSite) cache.get()).getTarget();
            return (String) handle.invokeExact(index, seed);
        } catch (Throwable blockX) {
            throw CallSiteCache.pass(blockX);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it, in one of three
     * shared slots.
     */
    private static final class CallSiteCache {

        /**
         * Slot 0 is the execute site, slot 1 the bootstrap handle, and slot 2 the suggest site.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            // compareAndSet stores only while the slot is still empty; reading the slot back makes
            // a losing thread use the winner's entry, so all callers share one result.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is thrown on every access and is never cleared.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object bootstrapped = bootstrap.invokeWithArguments(args);

                // The bootstrap must return a CallSite whose target type equals the requested type
                // in args[2]; otherwise a ClassCastException or WrongMethodTypeException results,
                // wrapped below.
                if (!(bootstrapped instanceof CallSite)) {
                    throw new ClassCastException();
                }

                CallSite site = (CallSite) bootstrapped;

                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return bootstrapped;
            } catch (Error e) {
                // Errors, including LinkageErrors, pass through unwrapped; other throwables become
                // BootstrapMethodError, itself a LinkageError and so cacheable.
                throw e;
            } catch (Throwable blockX) {
                throw new BootstrapMethodError(blockX);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable blockX) {
                throw new BootstrapMethodError(blockX);
            }
        }

        static LinkageError failure(ReflectiveOperationException blockX) {
            // A LinkageError already carried as the cause is reused directly.
            if (blockX.getCause() instanceof LinkageError) {
                return (LinkageError) blockX.getCause();
            }

            // IncompatibleClassChangeError is the fallback; the checks below replace it with the
            // error matching an access, method or field failure.
            LinkageError error = new IncompatibleClassChangeError(blockX.getMessage());

            if (blockX instanceof IllegalAccessException) {
                error = new IllegalAccessError(blockX.getMessage());
            }

            if (blockX instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(blockX.getMessage());
            }

            if (blockX instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(blockX.getMessage());
            }

            // The cause is the exception's own cause when present, otherwise the exception itself.
            error.initCause(blockX.getCause() == null ? blockX : blockX.getCause());

            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Same erased-cast rethrow as sneakyThrow.
            throw (T) throwable;
        }
    }
}
