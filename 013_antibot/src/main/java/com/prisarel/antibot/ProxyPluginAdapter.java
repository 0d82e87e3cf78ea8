/*
 * Adapts a BungeeCord proxy plugin to the AntiBotModule interface: most methods forward to the
 * wrapped BungeePlatform, or wrap its proxy server, loader or handles in helper objects. Runtime
 * text such as separators, a cache key, warning messages and the expected author is kept as Base64
 * ciphertext in encodedStrings and obtained through the decodeSite methods. Each decodeSite method
 * lazily links a MutableCallSite through bootstrap to a(int, long), which decrypts an entry with a
 * DES key spec and caches the plaintext in decryptedCache. The static initializer must set the key
 * fields and allocate both tables before initEncodedStrings fills them, and Linkage's shared cells
 * memoize each linked site or its linking error.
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
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.plugin.PluginDescription;

final class ProxyPluginAdapter implements AntiBotModule {

    /**
     * Static key fields are paired as (int, long) arguments to the decodeSite methods; the int
     * selects a table slot and the long feeds the key derivation in a(int, long).
     */
    private static int keyI;

    private static long keyC;

    /**
     * Plaintext cache indexed like encodedStrings; a null slot means that entry has not been
     * decrypted yet.
     */
    private static String[] decryptedCache;

    private static int keyK;

    private static long keyD;

    private static int keyB;

    private static int keyF;

    /**
     * Platform wrapper that every instance method forwards to or builds helpers from; set once by
     * the constructor.
     */
    final BungeePlatform plugin;

    @Override
    public DataPathProvider[] getEntries() {
        // Returns the platform's handler array as is, with no copy made here.
        return plugin.newHandlerArray();
    }

    @Override
    public void flush() {
        try {
            Map<String, ServerInfo> listenerServers = plugin.getConfigHandlerImpl();
            if (listenerServers != null && !listenerServers.isEmpty()) {
                List<String> serialized = listenerServers.entrySet().stream()
                        .map(e -> e.getKey() + decodeSite0(keyT, keyU) + e.getValue().getSocketAddress())
                        .collect(Collectors.toList());
                plugin.core.getSettings().getCache().set(decodeSite1(keyB, keyD ^ keyE), String.join(decodeSite2(keyF, keyG), serialized));
            }
        } catch (NoSuchMethodError ignored) {
        }
    }

    @Override
    public void close() {
        plugin.touch();
    }

    /**
     * Evaluates to 0, since shifting zero either way yields zero, so getSettings always reports
     * false for its last flag.
     */
    private static int enabled = 0 >>> 89 | 0 << -89;

    private static long keyG;

    private static int encodedSize;

    private static long keyU;

    private static int keyL;

    private static long keyM;

    private static long keyP;

    private static int keyQ;

    private static int keyN;

    private static int keyO;

    private static long keyJ;

    private static int keyS;

    private static int keyT;

    private static int keyH;

    private static long keyE;

    private static long keyR;

    /**
     * Size of decryptedCache; the static block sets it to Integer.reverse(0xE0000000), which is 7.
     */
    private static int cacheSize;

    /**
     * Base64 ciphertext table of the same size, 7, filled at indexes 0 through 6 by
     * initEncodedStrings.
     */
    private static String[] encodedStrings;

    // Fills the encrypted string table; only the first round is ever reached.
    private static void initEncodedStrings() {
        // Any failure, checked or not, leaves through rethrow unchanged, so the error escapes the
        // static initializer as is.
        try {
            keyC = -8422883461580711845L;
            // Same derivation as in a(int, long) but without the extra 0x68 mask, giving the key
            // this setup cipher is initialised with.
            long localKey = keyC ^ 0x2484356e5af63d87L;
            Cipher c = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key into eight bytes, most significant first: step i shifts left
            // by 8*i to drop the higher bytes, then >>>56 keeps the next one.
            keyBytes[0] = (byte) (localKey >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (localKey << i * 8 >>> 56);
            }
            // A zero initialization vector is used here and in a(int, long), so equal inputs
            // always decrypt to equal output.
            c.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = EncodedLabels.unmask("", (byte) 93, 67);
                        encodedStrings[1] = EncodedMessages.unscramble("", (byte) 93, 68);
                        encodedStrings[2] = EncodedNames.decode("", (byte) 93, 66);
                        encodedStrings[3] = EncodedKeys.reveal("", (byte) 93, 69);
                        encodedStrings[4] = EncodedPaths.unmask("", (byte) 93, 67);
                        encodedStrings[5] = EncodedTexts.unmask("", (byte) 93, 67);
                        encodedStrings[6] = EncodedValues.restore("", (byte) 93, 70);
                        break;
                    case 1:
                        encodedStrings[0] = EncodedErrors.restore("", (byte) 93, 70);
                        encodedStrings[1] = EncodedTexts.decode("", (byte) 93, 66);
                        encodedStrings[2] = EncodedKeys.unmask("", (byte) 93, 67);
                        encodedStrings[3] = EncodedLabels.decrypt("", (byte) 93, 65);
                        encodedStrings[4] = EncodedTitles.decode("", (byte) 93, 66);
                        encodedStrings[5] = EncodedWords.restore("", (byte) 93, 70);
                        encodedStrings[6] = EncodedErrors.unmask("", (byte) 93, 67);
                        break;
                    case 2:
                        encodedStrings[0] = EncodedLines.unscramble("", (byte) 93, 68);
                        break;
                    case 4:
                        encodedStrings[0] = EncodedPaths.unmask("", (byte) 93, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    static {
        // The key fields must be set before initEncodedStrings and before any decodeSite call,
        // since both read them.
        keyB = 0 >>> 237 | 0 << ~237 + 1;
        keyD = Long.reverse(-2731398073512634159L);
        keyE = Long.reverse(1585267068834414592L);
        keyF = Integer.reverse(-2147483648);
        keyG = Long.reverse(-3740204390043625263L);
        keyH = 0 >>> 132 | 0 << -132;
        keyI = Integer.reverse(1073741824);
        keyJ = Long.reverse(-3740204390043625263L);
        keyK = 1536 >>> 137 | 1536 << ~137 + 1;
        keyL = Integer.reverse(-1);
        keyM = Long.reverse(-3740204390043625263L);
        // Works out to 1: 8192 >>> 13 is 1 and 8192 << 19 is 2^32, which overflows to 0 in an int;
        // contains2 relies on this value having its low bit set.
        keyN = (8192 >>> 13 | 8192 << 19) & ~0;
        keyO = Integer.reverse(536870912);
        keyP = Long.reverse(-3740204390043625263L);
        keyQ = Integer.reverse(-1610612736);
        keyR = Long.reverse(-3740204390043625263L);
        // Integer.reverse of 0x80000000 is 1, the second value contains2 uses to mark a mismatch.
        keyS = Integer.reverse(-2147483648);
        keyT = (201326592 >>> 57 | 201326592 << ~57 + 1) & ~0;
        keyU = Long.reverse(-3740204390043625263L);
        cacheSize = Integer.reverse(-536870912);
        encodedSize = Integer.reverse(-536870912);
        // Both tables need their 7 slots before initEncodedStrings writes into encodedStrings and
        // before a(int, long) reads from either.
        decryptedCache = new String[cacheSize];
        encodedStrings = new String[encodedSize];
        initEncodedStrings();
    }

    @Override
    public void start() {
        // Forwards to the platform as named; no state is kept here.
        plugin.onShutdown();
    }

    // Decrypts and caches one table entry; linked by name from bootstrap.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the 64-bit key by XOR-ing the caller's seed with two constants, so the same
        // index decrypts correctly only with its matching seed.
        long localKey = seed ^ 0x68L ^ 0x2484356e5af63d87L;
        // The check and store are not synchronized, so two first callers may both decrypt an
        // entry, but they store identical text because the decryption is deterministic.
        if (decryptedCache[index] == null) {
            Cipher c;
            SecretKeyFactory skf;
            try {
                c = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(EncodedFailures.decrypt("", (byte) 66, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (localKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (localKey << i * 8 >>> 56);
            }
            SecretKey initialKey = skf.generateSecret(new DESKeySpec(keyBytes));
            c.init(Cipher.DECRYPT_MODE, initialKey, new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the bytes as UTF-8; any
            // padding or block error propagates to the caller as a checked exception.
            decryptedCache[index] = new String(c.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    @Override
    public PlatformHandler getHandler() {
        // A new handler is built on every call; nothing is cached.
        return new KeyedCacheAdapter2(this);
    }

    // Links each decodeSite call to a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The found handle is adapted with asType to the requested call-site type, so a type
            // mismatch fails here and is reported with the site's name and type.
            return new MutableCallSite(lookup.findStatic(ProxyPluginAdapter.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(EncodedDescriptors.unscramble("", (byte) 120, 68), ProxyPluginAdapter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(EncodedErrors.restore("", (byte) 120, 70) + name + EncodedSeparators.decode("", (byte) 120, 66) + type.toString(), e);
        }
    }

    @Override
    public ProfileManager getListener() {
        ProxyServer server = plugin.getHandles();
        // Builds the listener from the proxy server and a sender wrapping its console, both
        // fetched fresh on each call.
        return new BungeeServerAdapter(server, ProxyCommandSender.create(server, server.getConsole()));
    }

    @Override
    public TaskScheduler2 getConfig() {
        return new BungeeTaskScheduler(plugin.getLoader());
    }

    @Override
    public ProxyServerAdapter getSettings() {
        ProxyServer server = plugin.getHandles();
        // The server version fills both version slots of the settings object, and the flag comes
        // from enabled, which is 0.
        return new ProxyServerAdapter(server.getName(), server.getVersion(), server.getVersion(), ActionType.decodedCache, enabled != 0);
    }

    // Returns true when the plugin name or author does not match.
    @Override
    public boolean contains2(String expected) {
        // keyH is 0 and keyN and keyS are 1, so the state ends at 1 if either the name or the
        // author differs, and at 0 only if both match.
        int state = keyH;
        PluginDescription description = plugin.getLoader().getDescription();
        // The name is compared with the caller's expected value, while the author is compared with
        // a decrypted constant; each mismatch logs its own warning.
        if (!description.getName().equals(expected)) {
            ConsoleLogger.warn(decodeSite3(keyI, keyJ) + description.getName() + decodeSite4(keyK & keyL, keyM));
            state = keyN;
        }
        if (!description.getAuthor().equals(decodeSite5(keyO, keyP))) {
            ConsoleLogger.warn(decodeSite6(keyQ, keyR));
            state = keyS;
        }
        return (state & 1) != 0;
    }

    @Override
    public CommandRepository getCache() {
        // Each call returns a new instance around the platform; callers that need a shared one
        // must keep it.
        return new ChannelHandler3(plugin);
    }

    @Override
    public void stop() {
        plugin.onReload();
    }

    @Override
    public ConfigHandler getState() {
        return new ChatFilter(plugin);
    }

    @Override
    public void refresh() {
        plugin.refresh();
    }

    @Override
    public ConfigHandler getStats() {
        return new LoginListener(plugin.getHandles());
    }

    public ProxyPluginAdapter(BungeePlatform plugin) {
        this.plugin = plugin;
    }

    /**
     * Casts through an erased type parameter so a checked Throwable can be thrown without being
     * declared or wrapped.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links cell 0 on first use; cell 1 holds the shared bootstrap handle and cells 2 to 7 belong
     * to decodeSite1 through decodeSite6.
     */
    private static String decodeSite0(int index, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                // A linking failure is stored as well, so later calls rethrow the same error
                // instead of retrying the link.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type, which Linkage.site checked when
            // the call site was made.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // The bootstrap handle is looked up once and shared by all seven decodeSite methods
        // through cell 1.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ProxyPluginAdapter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures become matching LinkageError subtypes so they can be
                // cached and rethrown like other linking errors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Parameter list matches bootstrap(Lookup, String, MethodType) returning Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // Type of every decodeSite call site: (int, long) to String, the same shape as a(int,
        // long).
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy link as decodeSite0, using cell 2; it produces the cache key that flush writes
     * under.
     */
    private static String decodeSite1(int index, long seed) {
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

    /**
     * Cell 3; produces the separator flush uses to join the serialized entries.
     */
    private static String decodeSite2(int index, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 4; produces the text logged before the mismatched plugin name in contains2.
     */
    private static String decodeSite3(int index, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 5; its index argument is keyK masked with keyL, and keyL is Integer.reverse(-1), which
     * is -1, so the mask leaves keyK unchanged.
     */
    private static String decodeSite4(int index, long seed) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6; produces the author name that contains2 compares against.
     */
    private static String decodeSite5(int index, long seed) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 7; produces the warning logged when the author differs.
     */
    private static String decodeSite6(int index, long seed) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // A lazily linked call site or bootstrap handle, or the error raised while linking it.
    private static final class Linkage {
        /**
         * Eight cells shared by all threads; once a cell is set it never changes, because keep
         * writes only into an empty cell.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets the first result win a race; losers discard their own result and
            // return the stored one, so every caller sees the same site.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is rethrown on every access, which makes a failed link fail the same
            // way each time.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Runs the bootstrap with (lookup, name, type) and then checks that the result is
                // a CallSite whose target type equals the requested type, which is arguments[2].
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through unchanged; any other throwable is wrapped in
                // BootstrapMethodError so callers only ever see a LinkageError.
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
            // A LinkageError already present as the cause is returned as is, without being wrapped
            // again.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // Starts from the general incompatible-change error; the checks below overwrite it
            // with a more specific subtype when the exception type matches.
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
            // The cause is set to the original exception's cause when it has one, and otherwise to
            // the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used so that invokeExact failures leave the
         * decodeSite methods unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
