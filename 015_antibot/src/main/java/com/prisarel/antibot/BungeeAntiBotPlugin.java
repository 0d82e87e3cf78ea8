/*
 * Adapts an AntiBotPlugin running on a BungeeCord proxy to the AntiBotService interface, mostly by
 * delegating to the wrapped plugin or by building platform objects from its proxy. Text the class
 * needs at runtime is kept as Base64 ciphertext and recovered on demand: each decryptSite method
 * lazily links a call site through bootstrap to a(int, long), which DES-decrypts one pool entry
 * and caches the plain string. The static initializer must run first, because it sets the index
 * and key fields and fills encryptedStrings through init_strings. Linked call sites, the bootstrap
 * handle and any linking error are held in Linkage cells, so each site keeps a single linked
 * result.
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

final class BungeeAntiBotPlugin implements AntiBotService {

    /**
     * Most int and long fields from here on are written only in the static initializer and are
     * used as pool indexes and keys for the decryptSite calls; for example isBlocked passes
     * decryptMaskK & decryptMaskL, which is 2 & -1 = 2.
     */
    private static int nameCountW;
    private static int decryptKeyN;
    private static int nameCountX;
    private static int authorLength;
    private static int decryptShiftD;
    private static int decryptMaskK;
    private static int decryptMaskL;
    private static long decryptKeyO;
    private static long nameKeyV;
    private static long authorKeyT;
    private static long decryptKeyM;
    private static int authorKeyMask;
    private static int joinKeyMask;
    private static int decryptKeyJ;
    private static long cipherKey1;
    private static long decryptKeyE;
    private static long decryptKeyF;
    private static long decryptKeyH;
    private static long decryptKeyI;
    private static int listKeyY;
    private static int listKeyZ;
    private static long entryKeyLong;
    private static int decryptCountQ;
    private static int decryptCountP;
    private static int nameKeyU;
    /**
     * Read by getConfig, where 0, the value the static initializer sets, reports false.
     */
    private static int enabled;
    /**
     * debug and verbose become the two booleans passed to Logger2.setup, 0 meaning false, so with
     * these values debug is off and verbose is on.
     */
    private static int debug = 0;
    private static int verbose = 1;
    /**
     * Both pool sizes are set to 7, so indexes 0 to 6 are valid for the two arrays and for a(int,
     * long).
     */
    private static int stringPoolSize;
    private static int encryptedPoolSize;

    // Decrypted strings, filled lazily by a(int, long).
    private static String[] decryptedStrings;
    // Base64 encoded, DES encrypted strings.
    private static String[] encryptedStrings;

    /**
     * Wrapped plugin that almost every method delegates to; set once in the constructor.
     */
    private final AntiBotPlugin plugin;

    static {
        enabled = 0;
        decryptShiftD = 0;
        // Long.reverse flips the bit order of the literal; the E/F and H/I pairs are later XORed
        // together to form the keys for decryptSite5 and decryptSite6.
        decryptKeyE = Long.reverse(-4830080409035994386L);
        decryptKeyF = Long.reverse(1873497444986126336L);
        joinKeyMask = 1;
        decryptKeyH = Long.reverse(-4830080409035994386L);
        decryptKeyI = Long.reverse(1873497444986126336L);
        decryptKeyJ = 0;
        decryptMaskK = 2;
        decryptMaskL = -1;
        decryptKeyM = Long.reverse(-6415347477870408978L);
        decryptKeyN = 3;
        decryptKeyO = Long.reverse(-6415347477870408978L);
        decryptCountP = 0;
        decryptCountQ = 1;
        authorKeyMask = 4;
        authorLength = -1;
        authorKeyT = Long.reverse(-6415347477870408978L);
        nameKeyU = 5;
        nameKeyV = Long.reverse(-6415347477870408978L);
        nameCountW = 0;
        nameCountX = 1;
        listKeyY = 6;
        listKeyZ = -1;
        entryKeyLong = Long.reverse(-6415347477870408978L);
        stringPoolSize = 7;
        encryptedPoolSize = 7;
        // The arrays are sized before init_strings runs because it writes into encryptedStrings,
        // so that call has to stay last.
        decryptedStrings = new String[stringPoolSize];
        encryptedStrings = new String[encryptedPoolSize];
        init_strings();
    }

    public BungeeAntiBotPlugin(AntiBotPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean isBlocked(String str) {
        // statex starts at decryptKeyJ, which is 0, and is set to 1 by each failed check, and only
        // its low bit is returned. The result is therefore true when the plugin name differs from
        // str or the author differs from the expected value, and false when both match; each
        // mismatch is also logged.
        int statex = decryptKeyJ;
        PluginDescription description = this.plugin.getPlugin().getDescription();
        if (!description.getName().equals(str)) {
            // The log message puts the actual plugin name between pool entries 2 and 3, and new
            // Object[0] supplies no format arguments because decryptCountP is 0.
            Logger2.log(decryptSite0(decryptMaskK & decryptMaskL, decryptKeyM) + description.getName() + decryptSite1(decryptKeyN, decryptKeyO), new Object[decryptCountP]);
            statex = decryptCountQ;
        }
        // The expected author is pool entry 4, since authorKeyMask & authorLength is 4 & -1 = 4.
        if (!description.getAuthor().equals(decryptSite2(authorKeyMask & authorLength, authorKeyT))) {
            Logger2.log(decryptSite3(nameKeyU, nameKeyV), new Object[nameCountW]);
            statex = nameCountX;
        }
        return (statex & 1) != 0;
    }

    @Override
    public EncryptedRecord getConfig() {
        ProxyServer proxy = plugin.getProxy();
        // The proxy version is passed twice, and the last argument is true only when enabled is
        // nonzero.
        return new EncryptedRecord(
                proxy.getName(),
                proxy.getVersion(),
                proxy.getVersion(),
                CommandKind.PROXY, enabled == 0 ? false : true);
    }

    @Override
    public Callback2 getOutgoingQueue() {
        // A new object is built on each call and nothing is cached, which also holds for
        // getIncomingQueue, getStatistics and createSession.
        return new PlayerListener(this.plugin, this.plugin.getProxy());
    }

    @Override
    public Callback2 getIncomingQueue() {
        return new BotCommandFilter(this.plugin);
    }

    @Override
    public void load() {
        this.plugin.load();
    }

    @Override
    public BotRegistry getStatistics() {
        ProxyServer proxy = plugin.getProxy();
        return new BungeePlatform(plugin, proxy, BungeeCommandSender.of(proxy, proxy.getConsole()));
    }

    @Override
    public void save() {
        try {
            Map<String, ServerInfo> servers = this.plugin.getServers();
            // Nothing is stored when getServers returns null or an empty map. Otherwise each entry
            // becomes its key, then pool entry 6, then the socket address, and the list is joined
            // with pool entry 1 and stored under pool entry 0. With two servers the stored value
            // holds two such parts in the map's iteration order.
            if (servers != null && !servers.isEmpty()) {
                List<String> dump = servers.entrySet().stream().map(entry -> entry.getKey() + decryptSite4(listKeyY & listKeyZ, entryKeyLong) + entry.getValue().getSocketAddress()).collect(Collectors.toList());
                plugin.data.getStorage().getValues().put(decryptSite5(decryptShiftD, decryptKeyE ^ decryptKeyF), String.join(decryptSite6(joinKeyMask, decryptKeyH ^ decryptKeyI), dump));
            }
        } catch (NoSuchMethodError ignored) {
            return;
        }
    }

    // Bootstrap for the string call sites; links them to a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The static method is found by name, with a descriptor taken from StringDecoderA2. asType
        // adapts it to the requested type so that Linkage.site's type check passes, and it is then
        // wrapped in a MutableCallSite. Any failure becomes a RuntimeException whose message
        // includes the requested name and type.
        try {
            return new MutableCallSite(lookup.findStatic(BungeeAntiBotPlugin.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderA2.methodDescriptor("", (byte) 56, 68),
                            BungeeAntiBotPlugin.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(BootstrapStrings.errorPrefix("", (byte) 56, 67) + name
                    + LinkStrings.errorInfix("", (byte) 56, 67) + type.toString(), exception);
        }
    }

    @Override
    public void setupLogger() {
        Logger2.setup(this.plugin, debug == 0 ? false : true, verbose == 0 ? false : true);
    }

    @Override
    public ClassSession createSession() {
        return new PluginChannelHandler(this.plugin);
    }

    private static void init_strings() {
        try {
            cipherKey1 = 8597489811774250813L;
            // This is the same XOR constant that a(int, long) applies to its key argument.
            long mainKey = cipherKey1 ^ 0xf1f6209c000b54c2L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The 64-bit key is split into eight big-endian bytes: for a key 0x0102030405060708, i
            // = 1 shifts left by 8 and then unsigned right by 56, which gives 0x02, and the array
            // ends up holding 01 through 08.
            keyBytes[0] = (byte) (mainKey >>> 56);
            for (int i = 1; i < keyBytes.length; ++i) {
                keyBytes[i] = (byte) (mainKey << 8 * i >>> 56);
            }
            DESKeySpec dESKeySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(dESKeySpec);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKey, ivParameterSpec);
            int count = 1;
            // Since count is 1, the loop visits part 0 alone, and that case fills all seven slots
            // of encryptedStrings.
            for (int part = 0; part < count; part++) {
                switch (part) {
                    case 0: {
                        encryptedStrings[0] = StringDecoderI.leadingEntry("", (byte) 95, 67);
                        encryptedStrings[1] = StringDecoderH.encryptedEntry("", (byte) 95, 66);
                        encryptedStrings[2] = StringDecoderI.trailingEntry("", (byte) 95, 69);
                        encryptedStrings[3] = StringDecoderK.encryptedEntry("", (byte) 95, 65);
                        encryptedStrings[4] = StringDecoderE.leadingEntry("", (byte) 95, 66);
                        encryptedStrings[5] = DescriptorStrings.encryptedEntry("", (byte) 95, 70);
                        encryptedStrings[6] = StringDecoder13.leadingEntry("", (byte) 95, 67);
                        continue;
                    }
                    case 2: {
                        encryptedStrings[0] = DescriptorDecoder.encryptedEntry("", (byte) 95, 66);
                        continue;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoderE.trailingEntry("", (byte) 95, 67);
                        continue;
                    }
                    case 1: {
                        encryptedStrings[0] = ExceptionMessages.encryptedEntry("", (byte) 95, 70);
                        encryptedStrings[1] = StringDecoder23.encryptedEntry("", (byte) 95, 70);
                        encryptedStrings[2] = StringDecoder13.trailingEntry("", (byte) 95, 69);
                        encryptedStrings[3] = StringDecoderA2.trailingEntry("", (byte) 95, 66);
                        encryptedStrings[4] = StringDecoderA2.leadingEntry("", (byte) 95, 65);
                        encryptedStrings[5] = StringDecoder4.encryptedEntry("", (byte) 95, 68);
                        encryptedStrings[6] = StringCipherF.encryptedEntry("", (byte) 95, 66);
                        continue;
                    }
                    default: {
                        continue;
                    }
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets any failure, checked or not, leave the static initializer without
            // wrapping, so class initialization fails.
            throw rethrow(thrown);
        }
    }

    // Decrypts and caches the string at the given index; found by name from bootstrap.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is l XOR 0x58 XOR the shared constant. Each index is decrypted only on its first
        // request, and later calls return the cached string. With no locking, two threads may both
        // decrypt the same slot, but they store the same result. An index outside 0 to 6 throws
        // ArrayIndexOutOfBoundsException.
        long key = l ^ 0x58L ^ 0xf1f6209c000b54c2L;
        if (decryptedStrings[n] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // A failure to obtain the cipher or key factory becomes an unchecked exception,
                // while errors during decryption propagate as the checked exceptions declared
                // above.
                throw new RuntimeException(StringDecoderH.cipherErrorMessage("", (byte) 6, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < keyBytes.length; ++i) {
                keyBytes[i] = (byte) (key << 8 * i >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64.getDecoder rejects malformed input with IllegalArgumentException, and the
            // decrypted bytes are read as UTF-8.
            decryptedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[n];
    }

    @Override
    public void reset() {
        this.plugin.reset();
    }

    @Override
    public void flush() {
        this.plugin.flush();
    }

    @Override
    public TaskScheduler enable(boolean bl) {
        // A new scheduler for the wrapped plugin is returned on each call.
        return new BungeeTaskScheduler(this.plugin.getPlugin());
    }

    @Override
    public PluginDataFile[] getEntries() {
        return this.plugin.getDataFiles();
    }

    @Override
    public void start() {
        this.plugin.start();
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The unchecked cast to T lets any Throwable, checked ones included, be thrown without a
        // throws clause. The RuntimeException return type lets callers write throw rethrow(x),
        // though the method never returns normally.
        throw (T) thrown;
    }

    private static String decryptSite0(int index, long key) {
        // Cell 0 is linked on first use by invoking the bootstrap handle from cell 1 through
        // Linkage.site, with this class's lookup, an empty name and the (int, long) to String
        // type. A LinkageError is cached, so later calls rethrow it instead of retrying.
        // invokeExact needs exactly that signature, which siteType supplies and site checks.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle. Reflective failures are turned into a LinkageError by
        // Linkage.failure and cached like any other linking error.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                                .findStatic(BungeeAntiBotPlugin.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The type (Lookup, String, MethodType) to Object matches bootstrap's parameter list.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // The type (int, long) to String matches a(int, long) and every decryptSite method, and
        // Linkage.site compares each call site's target type against it.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSite1(int index, long key) {
        // Same scheme as decryptSite0 but on cell 2; isBlocked calls it with index 3.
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

    private static String decryptSite2(int index, long key) {
        // Same scheme on cell 3; isBlocked calls it with index 4 for the expected author.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite3(int index, long key) {
        // Same scheme on cell 4; isBlocked calls it with index 5.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite4(int index, long key) {
        // Same scheme on cell 5; save calls it with index 6 (6 & -1) for the separator inside each
        // entry.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite5(int index, long key) {
        // Same scheme on cell 6; save calls it with index 0 for the storage key.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite6(int index, long key) {
        // Same scheme on cell 7; save calls it with index 1 for the joining string.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches linked call sites and handles, or the error raised while linking them.
    private static final class Linkage {
        /**
         * Eight cells: cells 0 and 2 to 7 hold call sites, and cell 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet stores only into an empty cell, so when threads link at the same time
            // the first stored result wins and every caller gets it back from the re-read.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored linking error is thrown on each access.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are the lookup, the name and the type. A result that is not a CallSite, or
         * whose target type differs from arguments[2], is rejected. Errors pass through unchanged,
         * and any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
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
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // A bootstrap handle with fewer than two parameters, or whose first parameter is
                // not Lookup, is rejected. The result is then passed through an identity handle
                // for the class in arguments[2], which checks it against that type.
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
            // A cause that is already a LinkageError is returned unchanged. Otherwise
            // IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their
            // matching errors, anything else becomes IncompatibleClassChangeError, and the cause
            // is set to the original cause or to the exception itself.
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
            // Works like rethrow, so exceptions from invokeExact, including the checked ones
            // a(int, long) declares, reach callers unwrapped.
            throw (T) thrown;
        }
    }
}
