/*
 * Adapts a BungeeCord plugin to the AntiBotListener interface. Most methods hand work to the
 * BungeeBootstrap plugin, or wrap its proxy, scheduler or server map in platform-specific objects.
 * Text for log messages, the author check and stored server lists comes from Base64 ciphertext
 * held in encodedStrings. It is decrypted on demand and cached in decodedStrings. The decodeLinked
 * methods reach the decoder through call sites built once by bootstrap and kept in Linkage cells.
 * The static initializer must allocate both arrays and fill encodedStrings before any of these
 * lookups run.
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
import java.security.spec.AlgorithmParameterSpec;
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

import lombok.RequiredArgsConstructor;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.plugin.PluginDescription;

/**
 * Lombok generates a constructor for the single final field, plugin. All the static fields below
 * are shared by every instance and assigned once, when the class is initialized.
 */
@RequiredArgsConstructor
final class BungeeAntiBotBridge implements AntiBotListener {
    /**
     * These int and long fields are read only as argument pairs for the decodeLinked calls, often
     * with two longs XORed together to form the second argument.
     */
    private static long seedA;
    private static int seedB;
    private static long seedC;
    private static int indexA;
    private static int indexB;
    private static long maskA;
    private static long maskB;
    private static long maskC;
    private static long maskD;
    private static int sizeA;
    private static long maskE;
    private static int sizeB;
    private static int keyB;
    /**
     * The bootstrap that almost every interface method delegates to, set once by the generated
     * constructor.
     */
    final BungeeBootstrap plugin;
    private static int flagH;
    private static long maskN;
    private static long maskW;
    private static int sizeC;
    private static int seedP;
    /**
     * Base64 ciphertext slots, indexed by the int passed to a; sized by sizeZ in the static block.
     */
    private static String[] encodedStrings;
    /**
     * Assigned in initEncodedStrings and XORed with the same constant that a also mixes into its
     * key.
     */
    private static long cipherKey;
    private static int lengthL;
    /**
     * getConfig reports onlineMode != 0 as its last argument; shifting zero in either direction
     * leaves zero, so this starts at 0.
     */
    private static int onlineMode = (0x0 >>> 248 | 0x0 << -248) & 0xFFFFFFFF;
    private static int maskV;
    private static long maskX;
    private static long maskK;
    /**
     * Plaintext cache parallel to encodedStrings: a null slot means that index has not been
     * decrypted yet; an index passed to a must be below both array lengths.
     */
    private static String[] decodedStrings;
    private static int sizeZ;
    private static long maskT;

    static {
        // Values are built from literals by bit reversal and shift pairs; only the last three
        // statements depend on order.
        BungeeAntiBotBridge.keyB = Integer.reverse(0);
        seedA = Long.reverse(-7800347722463059856L);
        // Java masks int shift distances to five bits, so -9 acts as 23: 512 >>> 9 is 1 and 512 <<
        // 23 overflows to 0, so the OR gives 1.
        indexA = 512 >>> 9 | 512 << -9;
        maskE = Long.reverse(-7512117346311348112L);
        seedC = Long.reverse(288230376151711744L);
        flagH = 0 >>> 170 | 0 << ~170 + 1;
        sizeA = (0x2000000 >>> 88 | 0x2000000 << -88) & 0xFFFFFFFF;
        maskB = Long.reverse(-7512117346311348112L);
        maskK = Long.reverse(288230376151711744L);
        lengthL = 0x300000 >>> 148 | 0x300000 << ~148 + 1;
        maskD = Long.reverse(-7512117346311348112L);
        maskN = Long.reverse(288230376151711744L);
        seedB = Integer.reverse(Integer.MIN_VALUE);
        seedP = (4 >>> 192 | 4 << -192) & 0xFFFFFFFF;
        maskC = Long.reverse(-7800347722463059856L);
        sizeB = Integer.reverse(-1610612736);
        maskA = Long.reverse(-7512117346311348112L);
        maskT = Long.reverse(288230376151711744L);
        indexB = (0x100000 >>> 84 | 0x100000 << ~84 + 1) & 0xFFFFFFFF;
        maskV = (0x300000 >>> 243 | 0x300000 << ~243 + 1) & 0xFFFFFFFF;
        maskW = Long.reverse(-7512117346311348112L);
        maskX = Long.reverse(288230376151711744L);
        sizeC = Integer.reverse(-536870912);
        sizeZ = 14680064 >>> 149 | 14680064 << -149;
        // Both arrays must exist before initEncodedStrings writes into encodedStrings and before a
        // reads or caches any slot.
        BungeeAntiBotBridge.decodedStrings = new String[BungeeAntiBotBridge.sizeC];
        BungeeAntiBotBridge.encodedStrings = new String[BungeeAntiBotBridge.sizeZ];
        // Any exception in here is rethrown unchecked, which fails initialization of the whole
        // class.
        initEncodedStrings();
    }

    @Override
    public MessageHandler getSession() {
        // A new ChannelRegistrar2 is created on each call, so separate callers never share one
        // session object.
        return new ChannelRegistrar2(plugin);
    }

    @Override
    public StorageProvider getChallenges() {
        // The registry gets this bridge rather than the plugin, so it can reach every method
        // defined here.
        return new ListenerRegistryImpl(this);
    }

    @Override
    public void flush() {
        plugin.onStart();
    }

    @Override
    public void start() {
        plugin.onStop();
    }

    @Override
    public PluginModule getStatus() {
        return new ChatFilter(plugin);
    }

    @Override
    public StorageTarget[] getPlayers() {
        return plugin.createHandlers();
    }

    @Override
    public void reset() {
        plugin.onShutdown();
    }

    @Override
    public void stop() {
        plugin.onLoad();
    }

    /**
     * Checks the plugin description's name against who and its author against a decoded string.
     * Each mismatch logs a warning and replaces flags. When both checks fail, the author branch
     * wins because it runs second.
     */
    @Override
    public boolean isBlocked(final String who) {
        // The starting value when both checks pass; only its lowest bit affects the result.
        int flags = BungeeAntiBotBridge.flagH;
        final PluginDescription pdf = this.plugin.getScheduler().getDescription();
        if (!pdf.getName().equals(who)) {
            // The warning puts the actual plugin name between two decoded fragments.
            ConsoleLogger.warn(decodeLinked0(BungeeAntiBotBridge.sizeA, BungeeAntiBotBridge.maskB ^ BungeeAntiBotBridge.maskK)
                + pdf.getName() + decodeLinked1(BungeeAntiBotBridge.lengthL, BungeeAntiBotBridge.maskD ^ BungeeAntiBotBridge.maskN));
            flags = BungeeAntiBotBridge.seedB;
        }
        if (!pdf.getAuthor().equals(decodeLinked2(BungeeAntiBotBridge.seedP, BungeeAntiBotBridge.maskC))) {
            ConsoleLogger.warn(decodeLinked3(BungeeAntiBotBridge.sizeB, BungeeAntiBotBridge.maskA ^ BungeeAntiBotBridge.maskT));
            flags = BungeeAntiBotBridge.indexB;
        }
        // Returns true only if bit 0 of whichever value flags last held is set.
        return (flags & 0x1) != 0x0;
    }

    /**
     * Derives an eight-byte DES key from cipherKey XORed with a constant and prepares a cipher in
     * mode 2, which is Cipher.DECRYPT_MODE. It then fills encodedStrings through several helper
     * decoders.
     */
    private static void initEncodedStrings() {
        try {
            BungeeAntiBotBridge.cipherKey = 1011041008560504297L;
            final long key = BungeeAntiBotBridge.cipherKey ^ 0x5E90C24FAF92AC7L;
            final Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            final byte[] DESKeyData = new byte[8];
            DESKeyData[0] = (byte)(key >>> 56);
            // Packs the key most significant byte first: for i = 1, shifting left by 8 and then
            // right by 56 leaves the second-highest byte of key.
            for (int i = 1; i < 8; ++i) {
                DESKeyData[i] = (byte)(key << i * 8 >>> 56);
            }
            final SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(DESKeyData));
            final AlgorithmParameterSpec IvParameters = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, IvParameters);
            // The loop bound sL decides which switch cases run; case 0 writes slots 0 to 6, and
            // cases 1, 2 and 4 write some of the same slots again when reached.
            int sL = 1;
            for (int j = 0; j < sL; ++j) {
                switch (j) {
                    case 0: {
                        BungeeAntiBotBridge.encodedStrings[0] = LiteralDecoderSeven.unmask(new String(new byte[0], StandardCharsets.UTF_8), (byte)36, 66);
                        BungeeAntiBotBridge.encodedStrings[1] = StringDecoderJ.unpack(new String(new byte[0], StandardCharsets.UTF_8), (byte)36, 65);
                        BungeeAntiBotBridge.encodedStrings[2] = StringDecoderD2.unshift(new String(new byte[0], StandardCharsets.UTF_8), (byte)36, 67);
                        BungeeAntiBotBridge.encodedStrings[3] = LiteralDecoderFive.unmask(new String(new byte[0], StandardCharsets.UTF_8), (byte)36, 66);
                        BungeeAntiBotBridge.encodedStrings[4] = LiteralDecoderSeven.unwrap(new String(new byte[0], StandardCharsets.UTF_8), (byte)36, 69);
                        BungeeAntiBotBridge.encodedStrings[5] = MessageTextG.unscramble(new String(new byte[0], StandardCharsets.UTF_8), (byte)36, 68);
                        BungeeAntiBotBridge.encodedStrings[6] = ErrorDecoder2.unpack(new String(new byte[0], StandardCharsets.UTF_8), (byte)36, 65);
                        continue;
                    }
                    case 1: {
                        BungeeAntiBotBridge.encodedStrings[0] = StringDecoderL.untangle(new String(new byte[0], StandardCharsets.UTF_8), (byte)36, 70);
                        BungeeAntiBotBridge.encodedStrings[1] = MessageTextD.unshift(new String(new byte[0], StandardCharsets.UTF_8), (byte)36, 67);
                        BungeeAntiBotBridge.encodedStrings[2] = StringDecoderA.untangle(new String(new byte[0], StandardCharsets.UTF_8), (byte)36, 70);
                        BungeeAntiBotBridge.encodedStrings[3] = LiteralDecoderTwo.unscramble(new String(new byte[0], StandardCharsets.UTF_8), (byte)36, 68);
                        BungeeAntiBotBridge.encodedStrings[4] = StringDecoderL.untangle(new String(new byte[0], StandardCharsets.UTF_8), (byte)36, 70);
                        BungeeAntiBotBridge.encodedStrings[5] = MessageTextT.unscramble(new String(new byte[0], StandardCharsets.UTF_8), (byte)36, 68);
                        BungeeAntiBotBridge.encodedStrings[6] = StringDecoderJ.unshift(new String(new byte[0], StandardCharsets.UTF_8), (byte)36, 67);
                        continue;
                    }
                    case 2: {
                        BungeeAntiBotBridge.encodedStrings[0] = ChannelDecoder.untangle(new String(new byte[0], StandardCharsets.UTF_8), (byte)36, 70);
                        continue;
                    }
                    case 4: {
                        BungeeAntiBotBridge.encodedStrings[0] = LiteralDecoderNine.untangle(new String(new byte[0], StandardCharsets.UTF_8), (byte)36, 70);
                        continue;
                    }
                }
            }
        }
        catch (Throwable thrown) {
            // rethrow throws the caught Throwable itself, so checked crypto exceptions leave this
            // method unwrapped.
            throw rethrow(thrown);
        }
    }

    @Override
    public PluginModule getPlayerState() {
        // A LoginListener is built around the plugin's proxy on every call.
        return new LoginListener(plugin.getProxy());
    }

    @Override
    public TaskScheduler getConnections() {
        // Wraps the plugin's scheduler in a new ProxyTaskScheduler per call.
        return new ProxyTaskScheduler(this.plugin.getScheduler());
    }

    // Binds call sites to the static string decoder, which is looked up by its name "a"
    private static Object bootstrap(final MethodHandles.Lookup caller, final String invokedName, final MethodType invokedType) {
        try {
            // Finds a static method of this class and adapts it with asType to invokedType, so
            // invokeExact at the call site matches exactly. A MutableCallSite allows its target to
            // be replaced later.
            final MutableCallSite cs = new MutableCallSite(caller.findStatic(BungeeAntiBotBridge.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorMessages.unpack(new String(new byte[0], StandardCharsets.UTF_8), (byte)22, 65), BungeeAntiBotBridge.class.getClassLoader())).asType(invokedType));
            return cs;
        }
        catch (Exception ex) {
            // Any lookup failure becomes a RuntimeException whose message contains the requested
            // name and type, with the original exception kept as its cause.
            throw new RuntimeException(MessageDecoder.unmask(new String(new byte[0], StandardCharsets.UTF_8), (byte)22, 66) + invokedName + StringDecoderL.unmask(new String(new byte[0], StandardCharsets.UTF_8), (byte)22, 66) + invokedType.toString(), ex);
        }
    }

    @Override
    public void pause() {
        // NoSuchMethodError is thrown when a method present at compile time is missing at run
        // time; catching it turns pause into a silent no-op in that case.
        try {
            final Map<String, ServerInfo> servers = plugin.getServers();
            // A null or empty map skips the write, so any value already in storage stays as it
            // was.
            if (servers != null && !servers.isEmpty()) {
                // Each entry becomes one string made of the server name, a decoded separator, and
                // the text of its socket address.
                final List<String> serversToSave = servers.entrySet().stream().map(en -> en.getKey() + decodeLinked4(BungeeAntiBotBridge.maskV, BungeeAntiBotBridge.maskW ^ BungeeAntiBotBridge.maskX) + en.getValue().getSocketAddress()).collect(Collectors.toList());
                // The entries are joined with another decoded delimiter and saved under a decoded
                // key in the core bridge's storage.
                plugin.getCore().getBridge().getStorage().set(decodeLinked5(BungeeAntiBotBridge.keyB, BungeeAntiBotBridge.seedA), String.join(decodeLinked6(BungeeAntiBotBridge.indexA, BungeeAntiBotBridge.maskE ^ BungeeAntiBotBridge.seedC), serversToSave));
            }
        }
        catch (NoSuchMethodError ex) {}
    }

    @Override
    public StringDecryptor getConfig() {
        final ProxyServer server = plugin.getProxy();
        // The proxy version is passed twice, for the second and third constructor parameters; the
        // platform comes from BridgeConstants.
        return new StringDecryptor(server.getName(), server.getVersion(), server.getVersion(), BridgeConstants.platform, onlineMode != 0x0);
    }

    @Override
    public EntityRegistry getResult() {
        final ProxyServer server = plugin.getProxy();
        // The console sender is wrapped together with its server, so the adapter can send commands
        // as the console.
        return new BungeeServerAdapter(server, CommandSenderWrapper.of(server, server.getConsole()));
    }

    // Decrypts and caches the string at the given index
    private static String a(final int index, final long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes in 0x20 and the same constant used by initEncodedStrings, so both derive keys the
        // same way.
        final long newKey = key ^ 0x20L ^ 0x5E90C24FAF92AC7L;
        // Decryption happens only the first time an index is asked for; later calls return the
        // cached string.
        if (BungeeAntiBotBridge.decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception ex) {
                // Failure to obtain the cipher or key factory is reported as a RuntimeException
                // with a decoded message.
                throw new RuntimeException(LiteralDecoderSeven.untangle(new String(new byte[0], StandardCharsets.UTF_8), (byte)101, 70));
            }
            // Same most-significant-byte-first packing as in initEncodedStrings, here from newKey.
            final byte[] DESKeyData = new byte[8];
            DESKeyData[0] = (byte)(newKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                DESKeyData[i] = (byte)(newKey << i * 8 >>> 56);
            }
            final SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(DESKeyData));
            final AlgorithmParameterSpec IvParameters = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, IvParameters);
            // Base64-decodes the slot, decrypts it, reads the bytes as UTF-8 and caches the result
            // before it is returned below.
            BungeeAntiBotBridge.decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(BungeeAntiBotBridge.encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return BungeeAntiBotBridge.decodedStrings[index];
    }

    /**
     * The cast to T is erased, so the compiler treats any Throwable as unchecked here; callers
     * write throw rethrow(x) so the compiler sees that path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thr) throws T {
        throw (T)thr;
    }

    /**
     * Cell 0 holds this site's call site. The first call binds it with the handle from
     * linkedHandle, the current lookup and the (int, long) to String type. A LinkageError is
     * stored instead, so every later call rethrows that same error. invokeExact needs the exact
     * int and long argument types.
     */
    private static String decodeLinked0(final int n, final long n2) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.bind(linkedHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds one shared handle, used by every decodeLinked method, for a static method of
     * this class with the signature (Lookup, String, MethodType) returning Object, the same shape
     * as bootstrap.
     */
    private static MethodHandle linkedHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(BungeeAntiBotBridge.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError by failure
                // before being stored.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            }
            catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * The parameter list matches what Linkage.bind passes: a lookup, a name and a method type.
     */
    private static MethodType bootstrapType() {
        final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Must equal the call site's target type exactly, or bind throws WrongMethodTypeException.
     */
    private static MethodType decodeType() {
        final Class<?>[] parameters = { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as decodeLinked0, using cell 2; isBlocked uses it for the text after the plugin
     * name.
     */
    private static String decodeLinked1(final int n, final long n2) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.bind(linkedHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 3; isBlocked compares the plugin author with its result.
     */
    private static String decodeLinked2(final int n, final long n2) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.bind(linkedHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 4; supplies the warning logged on an author mismatch.
     */
    private static String decodeLinked3(final int n, final long n2) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.bind(linkedHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 5; pause places its result between each server name and address.
     */
    private static String decodeLinked4(final int n, final long n2) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.bind(linkedHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 6; pause uses its result as the storage key.
     */
    private static String decodeLinked5(final int n, final long n2) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.bind(linkedHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 7; pause joins the server entries with its result.
     */
    private static String decodeLinked6(final int n, final long n2) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.bind(linkedHandle(), MethodHandles.lookup(), "", decodeType()), null);
            }
            catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, one cell per site
    private static final class Linkage
    {
        /**
         * Eight cells cover indices 0 to 7: cell 1 holds the shared handle, and the others hold
         * one call site per decodeLinked method.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);
        /**
         * Exactly one of value and error is meaningful in a stored cell; keep is always called
         * with the other one set to null.
         */
        final Object value;
        final LinkageError error;
        
        Linkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet installs a cell only if the slot is empty, so when threads race the first
         * one wins. Every caller then returns that stored cell, and a losing thread's object is
         * dropped.
         */
        static Linkage keep(final int index, final Object value, final LinkageError error) {
            Linkage.cells.compareAndSet(index, null, new Linkage(value, error));
            return Linkage.cells.get(index);
        }
        
        /**
         * A stored error is thrown on every access, so a link that failed once is never tried
         * again.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * args[2] is the expected method type. The handle must return a CallSite whose target has
         * exactly that type. Errors pass through unchanged, and any other Throwable is wrapped in
         * BootstrapMethodError.
         */
        static CallSite bind(final MethodHandle handle, final Object... args) {
            try {
                final Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return (CallSite)result;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        static Object constant(final MethodHandle handle, final Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(handle.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        /**
         * Maps a reflective exception to the linkage error the JVM would raise. For example,
         * NoSuchMethodException becomes NoSuchMethodError with the same message. A cause that is
         * already a LinkageError is returned as it is.
         */
        static LinkageError failure(final ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            LinkageError link = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                link = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                link = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                link = new NoSuchFieldError(cause.getMessage());
            }
            // The cause is the original exception's own cause when it has one, otherwise the
            // exception itself.
            link.initCause((cause.getCause() == null) ? cause : cause.getCause());
            return link;
        }
        
        /**
         * Works the same way as rethrow: it throws the given Throwable unchecked, so the
         * decodeLinked methods pass invocation failures up unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}
