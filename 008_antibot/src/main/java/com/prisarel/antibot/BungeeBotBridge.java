/*
 * Bridges the anti-bot core to a BungeeCord proxy by implementing GuardService, mostly by
 * delegating to the BungeeBootstrap plugin it wraps or by building adapter objects around it and
 * its proxy. Strings it prints or stores are not written inline. Each one is fetched through a
 * linkedString method that links a call site on first use and caches it in a NameEncoder cell.
 * Encoded text is placed in encodedStrings by the static initializer, and a(int, long) turns an
 * entry into plain text with a DES decrypt and keeps it in decodedStrings. The tables must
 * therefore be filled before any linked string is requested.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.plugin.PluginDescription;

/**
 * Holds no mutable instance state beyond the plugin reference; every lookup table and linking cell
 * is static and shared by all instances.
 */
final class BungeeBotBridge implements GuardService {

    /**
     * Each linkedString call passes an int taken from one of these masks and a long taken from one
     * of these keys (sometimes combined with & or ^). The pairs used at each call site belong
     * together and must be changed only as a pair.
     */
    static long keyB = Long.reverse(1291256463166574647L);
    static long keyE = Long.reverse(1291256463166574647L);
    static int maskC = 512 >>> 201 | 512 << ~201 + 1;
    static int maskD = Integer.reverse(-1);
    static int reverseZero = Integer.reverse(0);
    static int maskG = 2 >>> 32 | 2 << -32;
    static long keyH = Long.reverse(-1302816922198831049L);
    static long keyI = Long.reverse(-288230376151711744L);
    static int maskJ = Integer.reverse(-1073741824);
    static int maskK = Integer.reverse(-1);
    static long keyL = Long.reverse(1291256463166574647L);
    static int maskM = 67108864 >>> 122 | 67108864 << -122;
    static int maskN = (16 >>> 226 | 16 << -226) & ~0;
    static long keyO = Long.reverse(-1302816922198831049L);
    static long keyP = Long.reverse(-288230376151711744L);
    static int maskQ = (10 >>> 65 | 10 << -65) & ~0;
    static int maskR = Integer.reverse(-1);
    static long keyS = Long.reverse(1291256463166574647L);
    static int flags = (0 >>> 95 | 0 << ~95 + 1) & ~0;
    static int minTag = Integer.reverse(Integer.MIN_VALUE);
    static int maskU = 12582912 >>> 21 | 12582912 << ~21 + 1;
    static long keyV = Long.reverse(1291256463166574647L);
    /**
     * Sizes the cache of decrypted text; any index handed to a(int, long) must be below both this
     * value and encodedStringCount.
     */
    static int decodedCacheSize = 3670016 >>> 179 | 3670016 << ~179 + 1;
    static int encodedStringCount = Integer.reverse(-536870912);
    /**
     * Created by field initializers that run before the static block further down, so both arrays
     * exist by the time loadEncodedStrings writes into them.
     */
    static String[] decodedStrings = new String[decodedCacheSize];
    static String[] encodedStrings = new String[encodedStringCount];
    /**
     * Assigned inside loadEncodedStrings rather than here, so its value is only set once that
     * method has run.
     */
    static long keySeed;

    final BungeeBootstrap plugin;

    @Override
    public void flush() {
        // flush() forwards to onStart() on the plugin; the lifecycle methods of this class each
        // map to one plugin hook as written, and callers depend on that mapping.
        this.plugin.onStart();
    }

    @Override
    public TaskScheduler5 getRegistry() {
        // Builds a fresh adapter on every call around the plugin's loader, so callers should keep
        // the result rather than call repeatedly if identity matters.
        return new BungeeSchedulerAdapter(this.plugin.getLoader());
    }

    @Override
    public void reset() {
        this.plugin.onUpdate();
    }

    public BungeeBotBridge(final BungeeBootstrap plugin) {
        this.plugin = plugin;
    }

    @Override
    public NameResolver getLimiter() {
        ProxyServer proxy = this.plugin.getLoader().getProxy();
        // The console sender is wrapped together with the same proxy instance so the adapter and
        // its sender refer to one server.
        return new BungeeProxyAdapter(proxy, SenderWrapper.of(proxy, proxy.getConsole()));
    }

    @Override
    public MessageCodec getCache() {
        return new ChannelRegistrar2(this.plugin);
    }

    /**
     * Linking bootstrap: looks up a static method of this class by a name built from bytes, with a
     * descriptor resolved through StringTable, and adapts it to the requested type with asType.
     * Any lookup or conversion failure, including a WrongMethodTypeException from asType, is
     * caught and rethrown as a RuntimeException whose message carries the site name and type.
     */
    static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(BungeeBotBridge.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringTable.decode("", (byte) 23, 69), BungeeBotBridge.class.getClassLoader())).asType(methodType));
        }
        catch (Exception e) {
            throw new RuntimeException(TextTable.fetch("", (byte) 23, 66) + name + PhraseTable.lookup("", (byte) 23, 67) + methodType.toString(), e);
        }
    }

    static {
        // Runs once at class initialization; if it throws, the class fails to initialize and every
        // later use of it fails too.
        loadEncodedStrings();
    }

    /**
     * Used by refresh() as the mapping step; each server becomes its name, a resolved separator,
     * then the string form of its socket address.
     */
    static String formatServerEntry(final Map.Entry<String, ServerInfo> entry) {
        return entry.getKey() + linkedString0(BungeeBotBridge.maskU, BungeeBotBridge.keyV) + entry.getValue().getSocketAddress();
    }

    @Override
    public void refresh() {
        try {
            // A null or empty server map leaves the environment properties untouched rather than
            // storing an empty value.
            final Map<String, ServerInfo> servers = this.plugin.getServers();
            if (servers != null && !servers.isEmpty()) {
                // Entries are formatted in the map's own iteration order, which therefore fixes
                // the order of the joined text.
                final List<String> list = servers.entrySet().stream().map(BungeeBotBridge::formatServerEntry).collect(Collectors.toList());
                // The property key and the joining separator are both resolved through linked
                // strings; the put happens only after the whole list has been built.
                this.plugin.core.getEnvironment().getProperties().put(linkedString1(BungeeBotBridge.reverseZero, BungeeBotBridge.keyB), String.join(linkedString2(BungeeBotBridge.maskC & BungeeBotBridge.maskD, BungeeBotBridge.keyE), list));
            }
        }
        catch (NoSuchMethodError noSuchMethodError) {
            // ignored
        }
    }

    @Override
    public void stop() {
        // stop() forwards to onShutdown() on the plugin.
        this.plugin.onShutdown();
    }

    @Override
    public void start() {
        // start() forwards to onStop() on the plugin.
        this.plugin.onStop();
    }

    @Override
    public MessageSink4 getConfig() {
        return new ChatFilter(this.plugin);
    }

    @Override
    public ServerBridge getMonitor() {
        // Passes this bridge itself to the new config bridge, so that object can call back into
        // these methods.
        return new BungeeConfigBridge(this);
    }

    // Fills the table of encoded strings that a(int, long) decrypts on demand
    static void loadEncodedStrings() {
        try {
            keySeed = -1438584458437535817L;
            // The key is derived by XOR of keySeed with a fixed mask, so keySeed must be assigned
            // first.
            final long key = BungeeBotBridge.keySeed ^ 0xcb48ad0bff3b00f8L;
            final Cipher instance = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            final SecretKeyFactory instance2 = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            // Splits the 64-bit key into eight bytes, most significant first: for a key
            // 0x0102030405060708 the array becomes 1, 2, 3, 4, 5, 6, 7, 8.
            final byte[] array = new byte[8];
            array[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte)(key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            for (int j = 0; j < 1; ++j) {
                switch (j) {
                    case 0: {
                        // Writes slots 0 through 6, so encodedStrings must have at least seven
                        // entries or this throws ArrayIndexOutOfBoundsException inside the try.
                        BungeeBotBridge.encodedStrings[0] = TextTable.lookup("", (byte) 30, 67);
                        BungeeBotBridge.encodedStrings[1] = LabelTable.lookup("", (byte) 30, 67);
                        BungeeBotBridge.encodedStrings[2] = MessageTable.fetch("", (byte) 30, 66);
                        BungeeBotBridge.encodedStrings[3] = TokenTable.fetch("", (byte) 30, 66);
                        BungeeBotBridge.encodedStrings[4] = StringTable.unpack("", (byte) 30, 70);
                        BungeeBotBridge.encodedStrings[5] = SymbolTable.decode("", (byte) 30, 69);
                        BungeeBotBridge.encodedStrings[6] = WordTable.unpack("", (byte) 30, 70);
                        break;
                    }
                    case 1: {
                        BungeeBotBridge.encodedStrings[0] = StringTable.read("", (byte) 30, 65);
                        BungeeBotBridge.encodedStrings[1] = CaptionTable.decode("", (byte) 30, 69);
                        BungeeBotBridge.encodedStrings[2] = LiteralTable.decode("", (byte) 30, 69);
                        BungeeBotBridge.encodedStrings[3] = TextTable.resolve("", (byte) 30, 68);
                        BungeeBotBridge.encodedStrings[4] = ConstantTable.decode("", (byte) 30, 69);
                        BungeeBotBridge.encodedStrings[5] = WordTable.decode("", (byte) 30, 69);
                        BungeeBotBridge.encodedStrings[6] = ValueTable.fetch("", (byte) 30, 66);
                        break;
                    }
                    case 2: {
                        BungeeBotBridge.encodedStrings[0] = TokenTable.read("", (byte) 30, 65);
                        break;
                    }
                    case 4: {
                        BungeeBotBridge.encodedStrings[0] = SymbolTable.lookup("", (byte) 30, 67);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        catch (Throwable thrown) {
            // rethrow hands back the original Throwable unchanged instead of wrapping it; a
            // non-Error thrown here surfaces to the caller as an ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    @Override
    public PathProvider[] getEntries() {
        // Returns the array exactly as the plugin supplies it.
        return this.plugin.getPathProviders();
    }

    // Decrypts the encoded string at the given index once and caches the result
    private static String a(final int index, final long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The decryption key comes from the caller's seed XOR two fixed masks, so the same index
        // decrypted with a different seed yields different bytes or a padding failure.
        final long keyBits = seed ^ 0x3fL ^ 0xcb48ad0bff3b00f8L;
        // Only the first request for an index decrypts; later requests return the cached text
        // regardless of the seed passed in.
        if (BungeeBotBridge.decodedStrings[index] == null) {
            Cipher instance;
            SecretKeyFactory instance2;
            try {
                instance = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                instance2 = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                // Failure to obtain the cipher or key factory is reported as an unchecked
                // RuntimeException with a resolved message; key and padding failures later on
                // propagate as the declared checked exceptions.
                throw new RuntimeException(MessageTable.resolve("", (byte) 52, 68));
            }
            final byte[] array = new byte[8];
            // Same most-significant-first byte split as in loadEncodedStrings, so both places
            // derive keys identically.
            array[0] = (byte)(keyBits >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte)(keyBits << i * 8 >>> 56);
            }
            instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text; it is decoded to bytes, decrypted and read as UTF-8
            // before being cached.
            BungeeBotBridge.decodedStrings[index] = new String(instance.doFinal(Base64.getDecoder().decode(BungeeBotBridge.encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return BungeeBotBridge.decodedStrings[index];
    }

    @Override
    public MessageSink4 getSender() {
        // Returns a new listener on each call with no link to the plugin.
        return new SessionDisconnectListener();
    }

    // Returns true when the plugin name or author does not match the expected values
    @Override
    public boolean isBlocked(final String s) {
        // result starts from flags and is overwritten by each failed check; only its lowest bit
        // decides the return value.
        int result = BungeeBotBridge.flags;
        final PluginDescription description = this.plugin.getLoader().getDescription();
        // A plugin name that differs from s is logged together with the actual name.
        if (!description.getName().equals(s)) {
            Logger2.log(linkedString3(BungeeBotBridge.maskG, BungeeBotBridge.keyH ^ BungeeBotBridge.keyI) + description.getName() + linkedString4(BungeeBotBridge.maskJ & BungeeBotBridge.maskK, BungeeBotBridge.keyL));
            result = BungeeBotBridge.maskM;
        }
        // The author is compared with a resolved literal; because this check runs second, its
        // value replaces the one set by a name mismatch when both fail.
        if (!description.getAuthor().equals(linkedString5(BungeeBotBridge.maskN, BungeeBotBridge.keyO ^ BungeeBotBridge.keyP))) {
            Logger2.log(linkedString6(BungeeBotBridge.maskQ & BungeeBotBridge.maskR, BungeeBotBridge.keyS));
            result = BungeeBotBridge.minTag;
        }
        return (result & 1) != 0;
    }

    @Override
    public ProjectInfo getMonitor2() {
        final ProxyServer proxy = this.plugin.getProxy();
        // The proxy version is passed for two of the ProjectInfo fields.
        return new ProjectInfo(proxy.getName(), proxy.getVersion(), proxy.getVersion(), PluginType.BUNGEE);
    }

    /**
     * Generic rethrow: the unchecked cast to T is erased at run time, so any Throwable, checked or
     * not, is thrown as is while the declared return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Links the call site on first use and invokes it
    private static String linkedString0(final int index, final long seed) {
        // Slot 0 of NameEncoder.cells caches this site; linkedString1 to linkedString6 use slots 2
        // to 7, and slot 1 is kept for the bootstrap handle, so no two methods may share a slot.
        NameEncoder linked = NameEncoder.cells.get(0);
        if (linked == null) {
            try {
                // Calls the bootstrap handle with a lookup, a site name and the (int, long) to
                // String type, and stores the resulting call site; keep() makes sure only one
                // stored result wins when threads race.
                linked = NameEncoder.keep(0, NameEncoder.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError error) {
                // A linking failure is cached in place of the call site, so every later call
                // rethrows the same error instead of retrying.
                linked = NameEncoder.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the call to match (int, long)String exactly, which is why
            // siteType() and the cast to String must stay as written.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable thrown) {
            // Rethrows whatever the target threw without wrapping it, including checked decryption
            // exceptions.
            throw NameEncoder.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Resolved once and shared by all seven linkedString methods through slot 1.
        NameEncoder linked = NameEncoder.cells.get(1);
        if (linked == null) {
            try {
                linked = NameEncoder.keep(1, MethodHandles.lookup().findStatic(BungeeBotBridge.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError so they can be
                // cached in the cell like any other linking error.
                linked = NameEncoder.keep(1, null, NameEncoder.failure(error));
            }
            catch (LinkageError error) {
                linked = NameEncoder.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the (Lookup, String, MethodType) to Object signature of bootstrap above.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The signature every linked string site must expose; site() checks the returned target
     * against it.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkedString1(final int index, final long seed) {
        NameEncoder linked = NameEncoder.cells.get(2);
        if (linked == null) {
            try {
                linked = NameEncoder.keep(2, NameEncoder.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError error) {
                linked = NameEncoder.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable thrown) {
            throw NameEncoder.pass(thrown);
        }
    }

    private static String linkedString2(final int index, final long seed) {
        NameEncoder linked = NameEncoder.cells.get(3);
        if (linked == null) {
            try {
                linked = NameEncoder.keep(3, NameEncoder.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError error) {
                linked = NameEncoder.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable thrown) {
            throw NameEncoder.pass(thrown);
        }
    }

    private static String linkedString3(final int index, final long seed) {
        NameEncoder linked = NameEncoder.cells.get(4);
        if (linked == null) {
            try {
                linked = NameEncoder.keep(4, NameEncoder.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError error) {
                linked = NameEncoder.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable thrown) {
            throw NameEncoder.pass(thrown);
        }
    }

    private static String linkedString4(final int index, final long seed) {
        NameEncoder linked = NameEncoder.cells.get(5);
        if (linked == null) {
            try {
                linked = NameEncoder.keep(5, NameEncoder.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError error) {
                linked = NameEncoder.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable thrown) {
            throw NameEncoder.pass(thrown);
        }
    }

    private static String linkedString5(final int index, final long seed) {
        NameEncoder linked = NameEncoder.cells.get(6);
        if (linked == null) {
            try {
                linked = NameEncoder.keep(6, NameEncoder.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError error) {
                linked = NameEncoder.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable thrown) {
            throw NameEncoder.pass(thrown);
        }
    }

    private static String linkedString6(final int index, final long seed) {
        NameEncoder linked = NameEncoder.cells.get(7);
        if (linked == null) {
            try {
                linked = NameEncoder.keep(7, NameEncoder.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            }
            catch (LinkageError error) {
                linked = NameEncoder.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        }
        catch (Throwable thrown) {
            throw NameEncoder.pass(thrown);
        }
    }

    /**
     * Write-once holder for one linked result: either a value or the LinkageError that linking
     * produced, never replaced once stored.
     */
    private static final class NameEncoder
    {
        /**
         * Shared by every linker in the outer class; slot indexes are fixed per method.
         */
        static final AtomicReferenceArray<NameEncoder> cells;
        final Object value;
        final LinkageError error;
        
        NameEncoder(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        static NameEncoder keep(final int n, final Object o, final LinkageError error) {
            // compareAndSet only succeeds on an empty slot, and the slot is then re-read, so a
            // thread that loses the race returns the winner's holder rather than its own.
            NameEncoder.cells.compareAndSet(n, null, new NameEncoder(o, error));
            return NameEncoder.cells.get(n);
        }
        
        Object get() {
            if (this.error != null) {
                // A cached failure is rethrown on each access, keeping a failed link permanently
                // failed.
                throw this.error;
            }
            return this.value;
        }
        
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                // Rejects a bootstrap result that is not a CallSite, or whose target type differs
                // from the requested type in array[2], before it can be cached.
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                // Errors pass through untouched; any other Throwable is wrapped as a
                // BootstrapMethodError, matching how the JVM reports bootstrap failures.
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static LinkageError failure(final ReflectiveOperationException ex) {
            // A cause that is already a LinkageError is returned directly instead of being wrapped
            // again.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            // Defaults to IncompatibleClassChangeError and narrows to the Error that corresponds
            // to the reflective exception type; the original cause, or the exception itself when
            // it has none, is attached.
            LinkageError incompatibleClassChangeError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                incompatibleClassChangeError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                incompatibleClassChangeError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                incompatibleClassChangeError = new NoSuchFieldError(ex.getMessage());
            }
            incompatibleClassChangeError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return incompatibleClassChangeError;
        }
        
        /**
         * Same erasure-based rethrow as the outer rethrow, used so linkers can throw checked
         * exceptions from their targets.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
        
        static {
            // Eight slots, matching the highest index 7 used by linkedString6; a new linker would
            // need both a free slot and a larger array.
            cells = new AtomicReferenceArray<NameEncoder>(8);
        }
    }
}
