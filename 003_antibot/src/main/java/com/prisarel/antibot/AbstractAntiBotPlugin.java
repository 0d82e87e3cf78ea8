/*
 * Bridges a Velocity proxy loader to the plugin's inner core object: it exposes the proxy server,
 * the loader, a logger adapter and that core through the interfaces it implements, and hands
 * enable, disable, load and lifecycle hooks to the core. A static initializer fills a three-slot
 * table of Base64 cipher texts. getOption(0) builds a text list of backend server addresses and
 * replaces loopback, wildcard, matched-range or unresolvable hosts with a label. It gets its
 * separator, label and port-prefix strings through lazily linked call sites that route to a DES
 * decryption helper, which caches each plain text by index.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.LoaderBootstrap;
import com.prisarel.antibot.loader.platform.VelocityLoader;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;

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
import java.util.Collection;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public abstract class AbstractAntiBotPlugin implements LoaderBootstrap, PluginFacade, Forwarder {

    /**
     * Set inside initStrings and combined there with a fixed mask to form that method's DES key.
     */
    private static long keySeed;
    private final AntiBotVelocityPlugin listeners;
    private static long hostKeyLow;
    private static long separatorKeyLow;
    /**
     * Base64 cipher texts at indices 0 to 2, filled by initStrings; a() decrypts a slot and stores
     * the plain text in the same slot of decrypted.
     */
    private static String[] encrypted;
    /**
     * Reported by isReady; load() sets it from loadFlag, reload() from reloadFlag and disable()
     * from disableFlag.
     */
    private boolean enabled;
    /**
     * Status codes used by getOption(0): zero prints the host itself, and any other value replaces
     * it with the host label.
     */
    private static int statusOk;
    private static int hostLabelIndex;
    private final VelocityLoader loader;
    private static int portLabelIndex;
    private static int encryptedCount;
    private static int statusMasked;
    private static int reloadFlag;
    private static long separatorKeyHigh;
    private final AntiBotLogger logAdapter;
    private static int statusLookupFailed;
    private static int separatorIndex;
    private static String[] decrypted;
    private static long portKeyLow;
    final CallSiteStrings core;
    private static int statusUnresolved;
    private static long hostKeyHigh;
    /**
     * Rotating 33554432 (2^25) right by 121 mod 32, i.e. 25 bits, gives 1, so load() sets enabled
     * to true.
     */
    private static int loadFlag = (33554432 >>> 121 | 33554432 << ~121 + 1) & ~0;
    private static long portKeyHigh;
    private static int statusNoHost;
    /**
     * Integer.reverse(0) is 0, so disable() leaves enabled false.
     */
    private static int disableFlag = Integer.reverse(0);
    private static int decryptedCount;

    static {
        // Zero, so reload() clears enabled until load() runs again.
        reloadFlag = Integer.reverse(0);
        // Integer.reverse moves the top bit to bit 0, so statusMasked and statusNoHost are 1,
        // while statusOk and statusUnresolved stay 0; a name that resolves by lookup is therefore
        // printed.
        statusMasked = Integer.reverse(Integer.MIN_VALUE);
        statusOk = Integer.reverse(0);
        statusUnresolved = Integer.reverse(0);
        statusNoHost = Integer.reverse(Integer.MIN_VALUE);
        // 2^28 rotated right by 156 mod 32 = 28 bits is 1, so a failed lookup also masks the host.
        statusLookupFailed = (268435456 >>> 156 | 268435456 << ~156 + 1) & ~0;
        // Table indices are separator 0, host label 4 rotated right by 2 = 1, and port prefix 2^16
        // rotated right by 15 = 2.
        separatorIndex = Integer.reverse(0);
        // Each high/low pair is XORed at its call in getOption and passed to a() as the seed.
        separatorKeyHigh = Long.reverse(164102935750344399L);
        separatorKeyLow = Long.reverse(-9079256848778919936L);
        hostLabelIndex = (4 >>> 130 | 4 << ~130 + 1) & ~0;
        hostKeyHigh = Long.reverse(164102935750344399L);
        hostKeyLow = Long.reverse(-9079256848778919936L);
        portLabelIndex = (65536 >>> 207 | 65536 << ~207 + 1) & ~0;
        portKeyHigh = Long.reverse(164102935750344399L);
        portKeyLow = Long.reverse(-9079256848778919936L);
        // Both arrays get three slots, because 0x3000 shifted right 12 is 3 (the left-shift part
        // overflows to 0) and reversing 0xC0000000 gives 3. initStrings must run after the arrays
        // exist because it writes into encrypted.
        decryptedCount = (12288 >>> 108 | 12288 << -108) & ~0;
        encryptedCount = Integer.reverse(-1073741824);
        decrypted = new String[decryptedCount];
        encrypted = new String[encryptedCount];
        initStrings();
    }

    /**
     * Builds the listener object with this instance, the core from the name, loader version and
     * platform, and a logger adapter around the loader's logger.
     */
    public AbstractAntiBotPlugin(VelocityLoader loader, String name, PlatformInfo platform) {
        this.loader = loader;
        listeners = new AntiBotVelocityPlugin(this);
        core = new CallSiteStrings(name, loader.getVersion(), platform, this);
        logAdapter = new VelocityLoggerAdapter(loader.getLogger());
    }

    /**
     * Returns the listener object made in the constructor, seen through its ConnectionController
     * type.
     */
    @Override
    public ConnectionController getScheduler() {
        return listeners;
    }

    /**
     * Returns the loader's ProxyServer; getOption reads the backend servers and the bound port
     * from it.
     */
    public ProxyServer getDatabase() {
        return loader.getServer();
    }

    @Override
    public void reload() {
        this.enabled = reloadFlag != 0;
    }

    @Override
    public boolean isReady() {
        return enabled;
    }

    @Override
    public String getName2() {
        return core.name;
    }

    /**
     * Option 0 yields the address list, or null when the proxy has no servers, and option 1 yields
     * the bound port boxed as an Integer; other options yield null. With two backends the result
     * is entry, separator, entry, where each entry is the host or host label followed by the port
     * prefix and the port number.
     */
    @Override
    public Object getOption(int option) {
        switch (option) {
            case 0:
                {
                    Collection<RegisteredServer> servers = getDatabase().getAllServers();
                    // A null or empty collection breaks out to the final return null rather than
                    // producing an empty string.
                    if (servers != null && !servers.isEmpty()) {
                        StringBuilder sb = new StringBuilder();
                        for (RegisteredServer server : servers) {
                            InetSocketAddress address = server.getServerInfo().getAddress();
                            // a non-zero status hides the real host behind a placeholder label
                            int status;
                            String hostAddress;
                            // A resolved address is judged by its IP; an unresolved one carries
                            // only a name that may still need a lookup.
                            if (!address.isUnresolved()) {
                                InetAddress netAddress = address.getAddress();
                                // Loopback, wildcard and the three AddressMatcher ranges get the
                                // non-zero masked status; any other IP keeps status 0 and is
                                // printed as text.
                                status = !netAddress.isLoopbackAddress() && !netAddress.isAnyLocalAddress()
                                        && !AddressMatcher.FIRST_RANGE.matches(netAddress)
                                        && !AddressMatcher.SECOND_RANGE.matches(netAddress)
                                        && !AddressMatcher.THIRD_RANGE.matches(netAddress)
                                        ? statusOk : statusMasked;
                                hostAddress = netAddress.getHostAddress();
                            } else {
                                status = statusUnresolved;
                                hostAddress = address.getHostName();
                                // With no host name there is nothing to look up, so the entry is
                                // masked.
                                if (hostAddress == null) {
                                    status = statusNoHost;
                                } else {
                                    try {
                                        // InetAddress.getByName performs a name lookup here and
                                        // may block; on success the resolved IP text replaces the
                                        // name and the status stays 0.
                                        hostAddress = InetAddress.getByName(hostAddress).getHostAddress();
                                    } catch (UnknownHostException ignored) {
                                        status = statusLookupFailed;
                                    }
                                }
                            }
                            // The separator goes only between entries, never before the first, and
                            // every entry appends at least the port digits, so the length test is
                            // reliable.
                            if (sb.length() > 0) {
                                // The call site is linked on the first call; after that a()
                                // returns the cached plain text for index 0.
                                sb.append(decryptSite0(separatorIndex, separatorKeyHigh ^ separatorKeyLow));
                            }
                            if (status != 0) {
                                sb.append(decryptSite1(hostLabelIndex, hostKeyHigh ^ hostKeyLow));
                            } else {
                                sb.append(hostAddress);
                            }
                            sb.append(decryptSite2(portLabelIndex, portKeyHigh ^ portKeyLow));
                            sb.append(address.getPort());
                        }
                        return sb.toString();
                    }
                    break;
                }
            case 1:
                return getDatabase().getBoundAddress().getPort();
            default:
                break;
        }
        return null;
    }

    /**
     * Call-site bootstrap that finds a static method of this class by a name given as bytes and a
     * decoded descriptor. It adapts that method to the requested type with asType and wraps it in
     * a MutableCallSite. Any lookup or adaptation failure becomes a RuntimeException whose message
     * carries the site name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String id, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(AbstractAntiBotPlugin.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decode("",
                    (byte) 113, 68), AbstractAntiBotPlugin.class.getClassLoader())).asType(type));
        } catch (Exception apiError) {
            throw new RuntimeException(ErrorStrings.decode("",
                    (byte) 113, 69) + id
                    + DescriptorStrings.decodeSuffix("", (byte) 113, 66)
                    + type.toString(), apiError);
        }
    }

    public void enable() {
        core.enable();
    }

    public GuardService getGuard() {
        return (GuardService) core.getGuardService();
    }

    /**
     * The core shuts down first and the flag is cleared afterwards, so isReady still reports true
     * while core.disable runs.
     */
    public void disable() {
        core.disable();
        enabled = disableFlag != 0;
    }

    /**
     * The hooks onStart, onEvent, onReload and refreshGuard forward to the inner core only in
     * custom mode and do nothing otherwise.
     */
    protected void onStart() {
        if (core.isCustomMode()) {
            core.getCore().onStart();
        }
    }

    protected abstract DataFileSource[] getModules();

    /**
     * Prepares a DES cipher in decrypt mode from keySeed and stores three cipher texts into
     * encrypted. Any failure, checked or not, is rethrown unchanged and so surfaces as a failure
     * of class initialization.
     */
    private static void initStrings() {
        try {
            keySeed = -901001520655310272L;
            long key = keySeed ^ 0xcbcfc2683a23bed3L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Spreads the 64-bit key big-endian into 8 bytes: for key 0x0102030405060708, shifting
            // left i*8 and then right 56 yields byte i, giving 01 through 08.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        // Slots 0, 1 and 2 match separatorIndex, hostLabelIndex and
                        // portLabelIndex.
                        encrypted[0] = SeparatorCipherText.decode("",
                                (byte) 119, 65);
                        encrypted[1] = HostLabelCipherText.decode("",
                                (byte) 119, 67);
                        encrypted[2] = PortSeparatorCipherText.decode("",
                                (byte) 119, 66);
                        break;
                    case 1:
                        encrypted[0] = CipherFailureText.decode("",
                                (byte) 119, 69);
                        encrypted[1] = SpareHostText.decode("",
                                (byte) 119, 65);
                        encrypted[2] = SparePortText.decode("",
                                (byte) 119, 69);
                        break;
                    case 2:
                        encrypted[0] = SpareSeparatorText.decode("",
                                (byte) 119, 68);
                        break;
                    case 4:
                        encrypted[0] = ReserveSeparatorText.decode("",
                                (byte) 119, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Calls the inner core's getGuard only for its effects; the result is dropped.
     */
    protected void refreshGuard() {
        if (core.isCustomMode()) {
            core.getCore().getGuard();
        }
    }

    /**
     * Returns getGuard(), whose cast of the core's guard service throws ClassCastException if the
     * core returns another type.
     */
    @Override
    public JsonFrameCodec getLogger() {
        return getGuard();
    }

    protected void onEvent() {
        if (core.isCustomMode()) {
            core.getCore().onEvent();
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
    public String getVersion() {
        return loader.getVersion();
    }

    protected void onReload() {
        if (core.isCustomMode()) {
            core.getCore().onReload();
        }
    }

    @Override
    public CallSiteStrings getCore() {
        return core;
    }

    @Override
    public AntiBotLogger getSettings2() {
        return this.logAdapter;
    }

    /**
     * Casts the core's scheduler to AntiBotSchedulerBase; createAndRegisterPluginStartListener
     * simply calls this.
     */
    public AntiBotSchedulerBase setupEventHandler(boolean debug) {
        return (AntiBotSchedulerBase) core.createScheduler(debug);
    }

    /**
     * enabled is set before core.load runs, so isReady already reports true during loading.
     */
    public void load() {
        this.enabled = loadFlag != 0;
        core.load();
    }

    @Override
    public TaskScheduler createAndRegisterPluginStartListener(boolean launchAllListeners) {
        return setupEventHandler(launchAllListeners);
    }

    // looked up by name from the call-site bootstrap
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Decrypts a slot once and caches it in decrypted, so later calls with the same index
        // return the cached text without using seed. The key mixes seed with two constants, is
        // split into 8 big-endian bytes as in initStrings and serves as the DES key; the Base64
        // text is decoded before decryption. Failure to create the cipher becomes a
        // RuntimeException, and other crypto errors propagate as the declared checked exceptions.
        long key = seed ^ 0x41L ^ 0xcbcfc2683a23bed3L;
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                throw new RuntimeException(CipherFailureText.decode("",
                        (byte) 114, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    @Override
    public Object getPlugin() {
        return getLoader();
    }

    @Override
    public File getDataFile() {
        return this.loader.getDataDirectory();
    }

    /**
     * Throws any Throwable without declaring it: the cast to T is erased, so checked exceptions
     * pass through, and the return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links cell 0 on first use by running the bootstrap with a lookup, a name and the
     * (int,long)String type. A linkage failure is stored, so every later call rethrows the same
     * error instead of trying again.
     */
    private static String decryptSite0(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact static signature (int,long)String, which the argument
            // types and the String cast supply; any other shape throws WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Finds the bootstrap method once and caches it in cell 1; reflective errors become the
     * matching LinkageError, and a cached error is rethrown on each call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage state = CallSiteLinkage.cells.get(1);
        if (state == null) {
            try {
                state = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(AbstractAntiBotPlugin.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                state = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                state = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) state.get();
    }

    /**
     * Lookup, name and type in, Object out, matching the parameters that bootstrap declares.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as decryptSite0, but cached in cell 2 and used for the host label.
     */
    private static String decryptSite1(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same as decryptSite0, but cached in cell 3 and used for the port prefix.
     */
    private static String decryptSite2(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, in one of four shared
     * cells: 0, 2 and 3 for the decrypt sites and 1 for the bootstrap handle.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // Only the first store for a cell wins; a thread that loses the race gets back the
            // value stored first, so all callers share one result.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap and checks that it returned a CallSite whose target type equals
         * arguments[2], the requested type. Errors pass through unchanged, and anything else is
         * wrapped in BootstrapMethodError.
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

        /**
         * Reuses a LinkageError cause when there is one. Otherwise it picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by the exception's type, with
         * IncompatibleClassChangeError as the fallback, and sets the original cause, or the
         * exception itself, as the cause.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError out = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                out = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(error.getMessage());
            }
            out.initCause(error.getCause() == null ? error : error.getCause());
            return out;
        }

        /**
         * Same unchecked rethrow as rethrow, used for failures thrown while invoking a linked
         * target.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
