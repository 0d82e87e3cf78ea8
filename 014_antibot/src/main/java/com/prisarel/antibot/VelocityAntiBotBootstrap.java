/*
 * Bootstraps an anti-bot plugin on a Velocity proxy: a loader hands in its platform object, and
 * this class builds the core, a platform bridge and a logger adapter, then forwards lifecycle
 * calls and owner hooks to the core. It also answers numbered queries about the proxy, either a
 * joined text list of backend server addresses or the proxy's bound port. The text pieces for that
 * list come from strings that are Base64-decoded and decrypted on first use. Each piece is reached
 * through a call site that is linked lazily and stored once in a shared atomic array. The static
 * initializer must fill the stored strings before any of them is decoded.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.LoaderBootstrap;
import com.prisarel.antibot.loader.platform.VelocityLoader;
import com.velocitypowered.api.proxy.ProxyServer;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Serves as the loader-facing bootstrap and as the delegate the core calls back into, so most
 * getters return either loader data or objects owned by the core.
 */
public class VelocityAntiBotBootstrap implements
        LoaderBootstrap,
        PluginDelegate, WriterDelegate {

    /**
     * Velocity loader that supplies the data directory, version, logger and proxy server.
     */
    private final VelocityLoader loader;
    /**
     * Core object; package-visible, and built with this instance as its callback delegate.
     */
    final AntiBotConstants core;
    /**
     * Bridge built around this instance and returned from getCommandManager.
     */
    private final ProxyBridge platformHelper;

    /**
     * Base64 text for each decodable string, indexed 0 to 2 and filled by the static initializer.
     */
    private static final String[] encodedStrings = new String[3];
    /**
     * Decrypted text per index; a null slot means that index has not been decoded yet.
     */
    private static final String[] decryptCache = new String[3];
    /**
     * Seed set once in the static initializer before the key is derived from it.
     */
    private static long KEY_SEED;
    /**
     * Set by load and cleared by disable and reload; enable leaves it unchanged.
     */
    private boolean enabled;

    // Looked up by name from the call site bootstrap "d"
    private static String a(int encoded, long decodeKey) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is recomputed on each call but only used on a cache miss, so the first call for
        // an index fixes its cached text.
        long newKey = decodeKey ^ 22 ^ 0x179893c00db344daL;
        // Any encoded value outside 0 to 2 fails here with an ArrayIndexOutOfBoundsException
        // before any cipher work.
        if (decryptCache[encoded] == null) {
            Cipher encryptCipher;
            SecretKeyFactory keyFactory;
            try {
                // Both the cipher and the key factory are fetched again on every cache miss; a
                // lookup failure becomes an unchecked RuntimeException.
                encryptCipher = Cipher.getInstance(new String(new byte[]{
                    (byte) (10 + 58),
                    (byte) (69),
                    (byte) (11 + 72),
                    (byte) (32 + 15),
                    (byte) (50 + 17),
                    (byte) (46 + 20),
                    (byte) (6 + 61),
                    (byte) (31 + 16),
                    (byte) (67 + 13),
                    (byte) (33 + 42),
                    (byte) (67),
                    (byte) (32 + 51),
                    (byte) (5 + 48),
                    (byte) (33 + 47),
                    (byte) (13 + 84),
                    (byte) (45 + 55),
                    (byte) (15 + 85),
                    (byte) (36 + 69),
                    (byte) (18 + 92),
                    (byte) (50 + 53)
                }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{
                    (byte) (68),
                    (byte) (20 + 49),
                    (byte) (83)
                }, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecryptorE.A("\u013e\u014b\u014a\u010d\u014d\u0149\u0144\u014d\u0158\u0147\u0114\u0147\u0155\u015c\u0152\u014c\u015a\u0160\u011c\u0481\u04a7\u04b2\u0485\u0485\u04a7\u04b9\u04b8\u0489\u04b3\u04bf\u04bd",
                        (byte) 46, 65));
            }
            // Splits the 64-bit key into eight bytes, highest byte first, as DESKeySpec reads its
            // first eight bytes.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (newKey >>> 56);
            int byteIndex = 1;
            while (byteIndex < 8) {
                // Shifting left by byteIndex*8 pushes the wanted byte to the top, and >>> 56
                // brings it down; for byteIndex 3, bits 39 to 32 end up as the low byte.
                keyBytes[byteIndex] = (byte) (newKey << (byteIndex * 8) >>> 56);
                byteIndex++;
            }
            // Decrypts with an eight-byte IV of zeros, so the same key and input always give the
            // same text.
            encryptCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it, reads the bytes as UTF-8 and caches the
            // result; bad padding or a wrong key surfaces as a checked exception from doFinal.
            decryptCache[encoded] = new String(encryptCipher.doFinal(Base64.getDecoder().decode(encodedStrings[encoded])), StandardCharsets.UTF_8);
        }
        return decryptCache[encoded];
    }

    /**
     * Logger adapter over the loader's logger, returned from getScheduler.
     */
    private final ConsoleLogger logFilter;

    /**
     * Fields are set in this order: loader, bridge, core, then the logger adapter, and both bridge
     * and core receive this instance while it is still being built.
     */
    public VelocityAntiBotBootstrap(VelocityLoader loader, String version, BootstrapOptions bootstrapOptions) {
        this.loader = loader;
        this.platformHelper = new ProxyBridge(this);
        this.core = new AntiBotConstants(version, loader.getVersion(), bootstrapOptions, this);
        this.logFilter = new LoggerAdapter(loader.getLogger());
    }

    @Override
    public AntiBotConstants getDelegate() {
        return core;
    }

    @Override
    public ConsoleLogger getScheduler() {
        return logFilter;
    }

    @Override
    public Object getPluginInstance() {
        return getLoader();
    }

    @Override
    public File getDataFolder() {
        return loader.getDataDirectory();
    }

    @Override
    public PlatformBridge getCommandManager() {
        return platformHelper;
    }

    /**
     * An empty ProfileEntry array typed as its supertype; with length zero nothing can be stored
     * in it, so array covariance never comes into play.
     */
    protected DataFileNaming[] newFilterArray() {
        return new ProfileEntry[0];
    }

    /**
     * Like the other protected hooks, it forwards to the primary handler only when the core
     * reports an owner, and otherwise does nothing.
     */
    protected void onHeartbeat() {
        if (core.hasOwner()) {
            core.getPrimaryHandler().onHeartbeat();
        }
    }

    protected void onReload() {
        if (core.hasOwner()) {
            core.getPrimaryHandler().onReload();
        }
    }

    @Override
    public String toString() {
        return core.toString();
    }

    public VelocityLoader getLoader() {
        return loader;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String getName2() {
        return core.name;
    }

    @Override
    public String getVersion() {
        return loader.getVersion();
    }

    public ProxyServer getProxy() {
        return loader.getServer();
    }

    /**
     * Only clears the enabled flag; the core is not told about the reload here.
     */
    @Override
    public void reload() {
        enabled = false;
    }

    /**
     * The flag is raised before core.load runs, so isEnabled already reports true during loading.
     */
    public void load() {
        enabled = true;
        core.load();
    }

    public void enable() {
        core.enable();
    }

    /**
     * The core is disabled first and the flag cleared afterwards, so isEnabled still reads true
     * while the core shuts down.
     */
    public void disable() {
        core.disable();
        enabled = false;
    }

    protected void onDisableCore() {
        if (core.hasOwner()) {
            core.getPrimaryHandler().flush();
        }
    }

    protected void onShutdown() {
        if (core.hasOwner()) {
            core.getPrimaryHandler().getLoader();
        }
    }

    /**
     * Casts whatever the core returns, so a core that returns another scheduler type makes this
     * throw ClassCastException.
     */
    public SchedulerFacade getSession(boolean log) {
        return (SchedulerFacade) core.getScheduler(log);
    }

    /**
     * Same cast rule as getSession: the core's session object must be a ChallengeHandler.
     */
    public ChallengeHandler getCoreNetwork() {
        return (ChallengeHandler) core.getSession();
    }

    /**
     * Exposes the challenge handler from the core under the PayloadCodec interface.
     */
    @Override
    public PayloadCodec getLogger() {
        return getCoreNetwork();
    }

    /**
     * Passes the flag through as the log argument of getSession and returns the resulting facade.
     */
    @Override
    public TaskScheduler setActive(boolean active) {
        return getSession(active);
    }

    /**
     * Query 0 builds a text list of backend servers, query 1 returns the proxy's bound port, and
     * any other value returns null.
     */
    @Override
    public Object lookup(int query) {
        switch (query) {
            case 0 -> {
                // Returns null rather than an empty string when no servers are registered.
                var map = getProxy().getAllServers();
                if (map == null || map.isEmpty()) {
                    return null;
                }
                StringBuilder joined = new StringBuilder();
                // For two servers the result is host1, field end, port1, separator, host2, field
                // end, port2, where each host may be swapped for the placeholder text.
                for (var next : map) {
                    // true when the real address must not be exposed
                    boolean unresolved;
                    String host;
                    InetSocketAddress inetSocketAddress = next.getServerInfo().getAddress();
                    // A resolved address is hidden if it is loopback, the wildcard address, or
                    // found in any of the three BlacklistEntry sets.
                    if (!inetSocketAddress.isUnresolved()) {
                        InetAddress inetAddress = inetSocketAddress.getAddress();
                        unresolved = inetAddress.isLoopbackAddress() || inetAddress.isAnyLocalAddress() || BlacklistEntry.context.contains(inetAddress) || BlacklistEntry.emptyKeyIndex.contains(inetAddress) || BlacklistEntry.desSeed.contains(inetAddress);
                        host = inetAddress.getHostAddress();
                    } else {
                        // An unresolved address keeps only its host name, and a null name is
                        // hidden at once.
                        host = inetSocketAddress.getHostName();
                        unresolved = host == null;
                        if (!unresolved) {
                            try {
                                // Resolves the name with a blocking DNS lookup so the numeric
                                // address is used instead of the name.
                                InetAddress inetAddress = InetAddress.getByName(host);
                                host = inetAddress.getHostAddress();
                            } catch (UnknownHostException e) {
                                // A name that cannot be resolved is hidden instead of failing the
                                // whole query.
                                unresolved = true;
                            }
                        }
                    }
                    // The separator goes before every entry except the first, so there is none at
                    // the start or end.
                    if (joined.length() > 0) {
                        joined.append(decodeSeparator(0, Long.reverse(5988132003331540882L)));
                    }
                    // Hidden entries get a fixed placeholder text in place of their host, but
                    // their port is still appended.
                    if (unresolved) {
                        joined.append(decodeUnresolved(1, Long.reverse(4258749746421270418L) ^ Long.reverse(7493989779944505344L)));
                    } else {
                        joined.append(host);
                    }
                    // The field-end text always sits between the host part and the port.
                    joined.append(decodeFieldEnd(2, Long.reverse(5988132003331540882L)));
                    joined.append(inetSocketAddress.getPort());
                }
                return joined.toString();
            }
            case 1 -> {
                // The port is returned as a boxed Integer through the Object return type.
                return getProxy().getBoundAddress().getPort();
            }
        }
        return null;
    }

    static {
        // Fills the encoded string table when the class is initialized, before any decode method
        // can read it.
        VelocityAntiBotBootstrap.isIgnored();
    }

    /**
     * Throws any Throwable, checked or not, without declaring it, because the cast to T is
     * unchecked; the RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // Call site bootstrap, looked up by name; binds every site to the static decryptor "a"
    private static Object d(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            // Finds the static method named by the byte array, with its type parsed from a
            // descriptor, then adapts it with asType to the type the caller asked for and wraps it
            // in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(VelocityAntiBotBootstrap.class, new String(new byte[]{
                (byte) (97)
            }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.F("\u053c\u055e\u0560\u0540\u0564\u0583\u057b\u0591\u057d\u054c\u058a\u0580\u058e\u0588\u0551\u0576\u0598\u0597\u058f\u0595\u058f\u0564",
                    (byte) 88, 70), VelocityAntiBotBootstrap.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            // A failed lookup or adaptation becomes a RuntimeException whose message contains the
            // requested name and type, with the original exception as cause.
            throw new RuntimeException(MessageDecoder.B("\u0192\u019f\u019e\u0161\u01a1\u019d\u0198\u01a1\u01ac\u019b\u0168\u019b\u01a9\u01b0\u01a6\u01a0\u01ae\u01b4\u0170\u04d5\u04fb\u0506\u04d9\u04d9\u04fb\u050d\u050c\u04dd\u0507\u0513\u0511\u0188",
                    (byte) 88, 66) + name + StringDecoder13.A("\u0169", (byte) 88, 65) + type.toString(), ex);
        }
    }

    /**
     * Linked through cell 0 of Linkage.cells; the three decode methods differ only in their cell
     * and the name passed to the bootstrap.
     */
    private static String decodeSeparator(int encoded, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // A linkage failure is stored instead of thrown, so every later call rethrows the
                // same error without relinking.
                linked = Linkage.keep(0, Linkage.site(callSiteHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs an exact (int, long) to String match; Linkage.site has already
            // checked that the target type equals decryptType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, key);
        } catch (Throwable t) {
            // Checked exceptions from the decryptor pass through unchanged instead of being
            // wrapped.
            throw Linkage.pass(t);
        }
    }

    /**
     * Resolves the bootstrap method d once and keeps it in cell 1 for all three decode methods.
     */
    private static MethodHandle callSiteHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(VelocityAntiBotBootstrap.class, "d", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // A reflective failure is turned into the matching LinkageError before being
                // stored, so Linkage.get can throw it without a checked exception.
                linked = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                linked = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the signature of d: lookup, name and requested type, returning Object.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class
        });
    }

    /**
     * The (int, long) to String type every decode call site must end up with.
     */
    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class<?>[]{
            int.class,
            long.class
        });
    }

    /**
     * Same linking as decodeSeparator, using cell 2.
     */
    private static String decodeUnresolved(int encoded, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(callSiteHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Same linking as decodeSeparator, using cell 3.
     */
    private static String decodeFieldEnd(int encoded, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(callSiteHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
            } catch (LinkageError e) {
                linked = Linkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encoded, key);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Sets the key seed, prepares a cipher and fills encodedStrings; any failure is rethrown
     * unchanged and so fails class initialization.
     */
    private static void isIgnored() {
        try {
            KEY_SEED = 5323709378257770716L;
            long newKey = KEY_SEED ^ 0x179893c00db344daL;
            Cipher decryptCipher = Cipher.getInstance(new String(new byte[]{
                (byte) (9 + 59),
                (byte) (21 + 48),
                (byte) (15 + 68),
                (byte) (47),
                (byte) (60 + 7),
                (byte) (43 + 23),
                (byte) (56 + 11),
                (byte) (15 + 32),
                (byte) (51 + 29),
                (byte) (15 + 60),
                (byte) (31 + 36),
                (byte) (60 + 23),
                (byte) (53),
                (byte) (8 + 72),
                (byte) (38 + 59),
                (byte) (53 + 47),
                (byte) (92 + 8),
                (byte) (85 + 20),
                (byte) (72 + 38),
                (byte) (48 + 55)
            }, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{
                (byte) (68),
                (byte) (69),
                (byte) (18 + 65)
            }, StandardCharsets.UTF_8));
            // Same big-endian split of the 64-bit key as in a.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (newKey >>> 56);
            int byteIndex = 1;
            while (byteIndex < 8) {
                keyBytes[byteIndex] = (byte) (newKey << (byteIndex * 8) >>> 56);
                byteIndex++;
            }
            decryptCipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The loop runs while i is below endIndex, and with endIndex set to 1 only the case 0
            // branch is reached.
            int endIndex = 1;
            int i = 0;
            while (i < endIndex) {
                switch (i) {
                    case 0 -> {
                        encodedStrings[0] = StringDecoder12.F("\u0591\u059d\u0568\u0571\u059d\u058c\u0575\u057c\u0582\u0577\u0574\u056d", (byte) 105, 70);
                        encodedStrings[1] = StringDecoderL.C("\u0563\u0567\u0537\u0536\u053d\u0524\u054e\u052d\u052e\u0543\u054f\u0538", (byte) 105, 67);
                        encodedStrings[2] = StringDecoderC5.C("\u055d\u055f\u0536\u053e\u0562\u052b\u054a\u052a\u0540\u0568\u052e\u0538", (byte) 105, 67);
                    }
                    case 1 -> {
                        encodedStrings[0] = StringDecoderA.D("\u0566\u0553\u0548\u052c\u0556\u055b\u0569\u0565\u055a\u0564\u054b\u0538", (byte) 105, 68);
                        encodedStrings[1] = StringDecoderL.E("\u0592\u0595\u0593\u058d\u0594\u0592\u058c\u059a\u057c\u0591\u0563\u0562\u058a\u059e\u05a5\u05a4\u05a3\u0597\u05aa\u058a\u05b2\u057b\u0578\u0579", (byte) 105, 69);
                        encodedStrings[2] = StringDecoderC5.F("\u055b\u057e\u0592\u0581\u058b\u0578\u058e\u059d\u058e\u055f\u055f\u056d", (byte) 105, 70);
                    }
                    case 2 -> encodedStrings[0] = StringDecoder2.D("\u0533\u0543\u0543\u0528\u056a\u055c\u054f\u0571\u053b\u054e\u0544\u053e\u0563\u0573\u0561\u0564\u0541\u055b\u054e\u057a\u056e\u057c\u0543\u0544", (byte) 105, 68);
                    case 4 -> encodedStrings[0] = StringDecoderC4.E("\u059e\u0598\u0598\u0560\u055c\u058b\u058e\u0576\u0574\u05a1\u0576\u0598\u05ab\u0595\u0568\u059f\u05a0\u0580\u05a3\u05a2\u057f\u059c\u0566\u0584\u0595\u0572\u05b1\u0583\u0586\u0588\u05b7\u05b8", (byte) 105, 69);
                }
                i++;
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Lazily linked call site or handle, or the linkage error to rethrow on every use
    private static final class Linkage {

        /**
         * The linked object, either a CallSite or a MethodHandle, depending on the cell.
         */
        final Object value;
        /**
         * When not null, this error takes the place of the value on every get.
         */
        final LinkageError error;

        /**
         * Four cells: 0, 2 and 3 hold decode call sites and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first Linkage stored for a cell stays; a thread that loses the race gets the
         * winner's entry back, so all threads use the same site or error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the same stored error object each time, so repeated calls fail identically.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with lookup, name and type, and insists on a CallSite whose target
         * type equals the requested type.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                var result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite site)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType passed by the decode methods.
                if (!site.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Checks that the bootstrap takes at least two parameters with a Lookup first, then runs
         * the result through an identity handle of the class in args[2], so a wrong type fails the
         * invoke.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Reuses a LinkageError cause when there is one; otherwise the checks run in order and the
         * last match wins, with IncompatibleClassChangeError as the default.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                err = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(ex.getMessage());
            }
            // Keeps the underlying cause, or the reflective exception itself when it has none, as
            // the cause of the new error.
            err.initCause(ex.getCause() == null ? ex : ex.getCause());
            return err;
        }

        /**
         * Same unchecked throw as rethrow, letting decode methods pass on any Throwable from
         * invokeExact.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}
