/*
 * Bridges a Velocity proxy loader to an AntiBotLoader delegate. Lifecycle calls forward to the
 * delegate and set the enabled flag from static int flags, and the start, stop, pause and resume
 * hooks reach the delegate's listener only while it reports active. queryValue describes the
 * proxy's registered backend servers, joining the entries with strings that are stored
 * Base64-encoded in encryptedStrings and decrypted on first use. Those strings are reached through
 * call sites cached in CallSiteLinkage cells 0 to 3. The static initializer must run first,
 * because it allocates and fills the string arrays that the decrypt path reads.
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

public class AntiBotVelocityBootstrap implements LoaderBootstrap,
        ResultDelegate, BotPlugin {

    /**
     * These flags are read as booleans, where nonzero means true: load sets enabled to true, while
     * disable and resetState set it to false.
     */
    static int loadFlag = 1;
    static int disableFlag = 0;
    static int enableFlag = 0;
    /**
     * The infoType values in queryValue: a nonzero type (a local address or a null host name)
     * writes the string at localHostIndex in place of the address.
     */
    static int localAddressFlag = 1;
    static int publicAddressFlag = 0;
    static int unresolvedFlag = 0;
    static int nullHostFlag = 1;
    static int zeroLength = 0;
    /**
     * Indices into decryptedStrings and encryptedStrings, passed as the first argument of
     * decryptSite0, decryptSite1 and decryptSite2.
     */
    static int separatorIndex = 0;
    static int localHostIndex = 1;
    static int portIndex = 2;
    /**
     * Both arrays hold three slots, matching the three entries that the reached case of
     * isEncrypted fills.
     */
    static int decryptedLength = 3;
    static int encryptedLength = 3;

    /**
     * seedA, seedC and seedE hold the same value, as do seedB, seedD and seedF, so all three XORed
     * pairs in queryValue pass one and the same key to the decrypt sites.
     */
    static long seedA = Long.reverse(-1115978364257064629L);
    static long seedB = Long.reverse(7349874591868649472L);
    static long seedC = Long.reverse(-1115978364257064629L);
    static long seedD = Long.reverse(7349874591868649472L);
    static long seedE = Long.reverse(-1115978364257064629L);
    static long seedF = Long.reverse(7349874591868649472L);

    final MessageLogger logger;
    final VelocityLoader loader;
    final ProxyPlugin handler;
    final AntiBotLoader delegate;

    boolean enabled;

    /**
     * handler receives this before delegate and logger are assigned, so both fields are still null
     * while ProxyPlugin is being constructed.
     */
    public AntiBotVelocityBootstrap(VelocityLoader loader, String name) {
        this.loader = loader;
        this.handler = new ProxyPlugin(this);

        this.delegate = new AntiBotLoader(name, loader.getVersion(), this);
        this.logger = new LoggerAdapter(loader.getLogger());
    }

    /**
     * enabled is set before onLoad, so the delegate already sees isEnabled() as true while it
     * loads.
     */
    public void load() {
        this.enabled = loadFlag != 0;
        delegate.onLoad();
    }

    public void enable() {
        delegate.onEnable();
    }

    /**
     * enabled is cleared only after onDisable returns, so the delegate still sees itself enabled
     * during shutdown.
     */
    public void disable() {
        delegate.onDisable();
        this.enabled = disableFlag != 0;
    }

    /**
     * Listener hooks are skipped unless the delegate is active; the same guard is used for stop,
     * pause and resume.
     */
    protected void onStart() {
        if (this.delegate.isActive()) {
            this.delegate.getListener().onStart();
        }
    }

    protected void onStop() {
        if (this.delegate.isActive()) {
            this.delegate.getListener().onStop();
        }
    }

    protected void onPause() {
        if (this.delegate.isActive()) {
            this.delegate.getListener().onPause();
        }
    }

    protected void onResume() {
        if (this.delegate.isActive()) {
            this.delegate.getListener().onResume();
        }
    }

    /**
     * Returns an empty GuardEntry array typed as PathProvider[]; its length is zeroLength, so it
     * can hold nothing.
     */
    protected PathProvider[] createServerArray() {
        return new GuardEntry[zeroLength];
    }

    @Override
    public void resetState() {
        this.enabled = enableFlag != 0;
    }

    /**
     * Code 0 gives a text list of the proxy's registered servers, or null when there are none.
     * Code 1 gives the proxy's bound port as a boxed Integer. Any other code gives null.
     */
    @Override
    public Object queryValue(int code) {
        switch (code) {
            case 0: {
                Collection<RegisteredServer> servers = getServer().getAllServers();
                if (servers == null || servers.isEmpty()) {
                    return null;
                }

                StringBuilder builder = new StringBuilder();
                for (RegisteredServer serverInfo : servers) {
                    InetSocketAddress address = serverInfo.getServerInfo().getAddress();

                    int infoType;
                    String addressName;

                    // A resolved address counts as local if it is loopback, wildcard, or falls in
                    // one of the three CidrRange ranges; the written name is its numeric host
                    // address.
                    if (!address.isUnresolved()) {
                        InetAddress rawAddress = address.getAddress();

                        infoType = rawAddress.isLoopbackAddress() || rawAddress.isAnyLocalAddress() ||
                                CidrRange.rangeA.matches(rawAddress) ||
                                CidrRange.rangeB.matches(rawAddress) ||
                                CidrRange.rangeC.matches(rawAddress) ?
                                localAddressFlag : publicAddressFlag;

                        addressName = rawAddress.getHostAddress();
                    } else {
                        // An unresolved address keeps its host name, and a null host name switches
                        // it to the local form so that null is never appended.
                        infoType = unresolvedFlag;
                        addressName = address.getHostName();

                        if (addressName == null) {
                            infoType = nullHostFlag;
                        }
                    }

                    // The separator goes before every entry except the first; with two servers the
                    // result is entry1, separator, entry2.
                    if (builder.length() > 0) {
                        builder.append(decryptSite0(separatorIndex, seedA ^ seedB));
                    }

                    // For a loopback server on port 25566, the entry is the local string, then the
                    // port string, then "25566".
                    if (infoType != 0) {
                        builder.append(decryptSite1(localHostIndex, seedC ^ seedD));
                    } else {
                        builder.append(addressName);
                    }

                    builder.append(decryptSite2(portIndex, seedE ^ seedF));
                    builder.append(address.getPort());
                }

                return builder.toString();
            }

            case 1:
                return getServer().getBoundAddress().getPort();
        }

        return null;
    }

    @Override
    public String getVersion() {
        return loader.getVersion();
    }

    @Override
    public File getDataFolder() {
        return loader.getDataDirectory().toFile();
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    static long cipherKey;
    static String[] decryptedStrings;
    static String[] encryptedStrings;

    static {
        cipherKey = -3272438366054072049L;
        decryptedStrings = new String[decryptedLength];
        encryptedStrings = new String[encryptedLength];
        isEncrypted();
    }

    /**
     * Builds an 8-byte DES key from cipherKey, initializes a decrypting cipher with an all-zero
     * IV, then fills encryptedStrings through the single loop pass. Any Throwable is rethrown
     * unchecked, so a failure here fails class initialization.
     */
    private static void isEncrypted() {
        try {
            long key = cipherKey ^ 0x8035451ad87d50feL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] rawKey = new byte[8];
            // Bytes are taken most significant first: shifting left by i*8 and then right by 56
            // isolates byte i. For a key of 0x0102030405060708, rawKey becomes 01, 02, …, 08.
            rawKey[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                rawKey[i] = (byte) (key << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(rawKey)),
                    new IvParameterSpec(new byte[8]));

            // only the first case is ever reached
            int count = 1;
            for (int t = 0; t < count; t++) {
                switch (t) {
                    case 0:
                        encryptedStrings[0] = StringDecoderAlpha.unscramble("",
                                (byte) 53, 70);
                        encryptedStrings[1] = StringDecryptor8.decode("",
                                (byte) 53, 68);
                        encryptedStrings[2] = StringDecoderBeta.decipher("",
                                (byte) 53, 69);
                        break;

                    case 1:
                        encryptedStrings[0] = StringDecoderGamma.decode("",
                                (byte) 53, 68);
                        encryptedStrings[1] = StringDecoderEpsilon.decipher("",
                                (byte) 53, 69);
                        encryptedStrings[2] = StringDecoderZeta.unmask("",
                                (byte) 53, 67);
                        break;

                    case 2:
                        encryptedStrings[0] = StringDecoderGamma.unscramble("",
                                (byte) 53, 70);
                        break;

                    case 4:
                        encryptedStrings[0] = StringDecoderEta.reveal("",
                                (byte) 53, 65);
                        break;
                }
            }
        } catch (Throwable e) {
            // rethrow lets checked exceptions escape a static initializer without being declared.
            throw rethrow(e);
        }
    }

    @Override
    public String getName() {
        return delegate.name;
    }

    @Override
    public Object getLoaderObject() {
        return getLoader();
    }

    @Override
    public MessageCodec getCoreSettings() {
        return getProxyCore();
    }

    @Override
    public TaskScheduler5 getSettings() {
        return getSettingsStore();
    }

    @Override
    public MessageLogger getLogger() {
        return logger;
    }

    @Override
    public GuardService getHandler() {
        return handler;
    }

    @Override
    public AntiBotLoader getDelegate() {
        return delegate;
    }

    @Override
    public String toString() {
        return this.delegate.toString();
    }

    // looked up by name from bootstrap()
    private static String a(int i, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is XORed with 0x66 and then with the same constant used by isEncrypted,
        // before the DES key bytes are built.
        long key = (l ^ 0x66L) ^ 0x8035451ad87d50feL;
        // Decryption happens only once per index; later calls return the cached string from
        // decryptedStrings.
        if (decryptedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory factory;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderZeta.decipher("", (byte) 53, 69));
            }

            byte[] rawKey = new byte[8];
            rawKey[0] = (byte) ((int) (key >>> 56));

            for (int index = 1; index < 8; ++index) {
                rawKey[index] = (byte) ((int) (key << index * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE. The stored text is Base64-decoded, decrypted with a
            // zero IV, and read as UTF-8.
            cipher.init(2, factory.generateSecret(new DESKeySpec(rawKey)), new IvParameterSpec(new byte[8]));
            decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[i];
    }

    /**
     * Wraps a handle to the static method a in a MutableCallSite adapted with asType to the
     * requested type. On failure it throws a RuntimeException whose message includes the requested
     * name and type.
     */
    static Object bootstrap(MethodHandles.Lookup look, String name, MethodType target) {
        try {
            return new MutableCallSite(look.findStatic(AntiBotVelocityBootstrap.class,
                    new String(new byte[]{(byte) 0x61}, StandardCharsets.UTF_8),  // a
                    MethodType.fromMethodDescriptorString(StringDecryptor8.reveal("",
                    (byte) 109, 65), AntiBotVelocityBootstrap.class.getClassLoader())).asType(target));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderC.decipher("",
                    (byte) 109, 69) + name + StringDecoderDelta.unscramble("",
                    (byte) 109, 70) + target.toString(), e);
        }
    }

    /**
     * Links on first use and caches the result in cell 0: either the CallSite or the LinkageError
     * raised while linking. Later calls reuse it, and a cached error is rethrown on every call.
     */
    private static String decryptSite0(int index, long key) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(0);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(0, null, e);
            }
        }

        try {
            // invokeExact needs the exact (int, long) to String signature, which is why the result
            // is cast to String and the arguments keep their int and long types.
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle shared by all three decrypt sites. A reflective lookup
     * failure is converted by failure into a LinkageError and cached like any other.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(1, MethodHandles.lookup()
                        .findStatic(AntiBotVelocityBootstrap.class, "",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cached = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) cached.get();
    }

    /**
     * Matches the signature of bootstrap: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = new Class[]{MethodHandles.Lookup.class, String.class,
                MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    /**
     * Matches a(int, long) returning String; site also uses it to check the returned call site's
     * target type.
     */
    private static MethodType decryptType() {
        Class<?>[] types = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, types);
    }

    /**
     * Same linking and invocation as decryptSite0, cached in cell 2.
     */
    private static String decryptSite1(int index, long key) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(2, null, e);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linking and invocation as decryptSite0, cached in cell 3.
     */
    private static String decryptSite2(int index, long key) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(3);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(),
                        MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cached = CallSiteLinkage.keep(3, null, e);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    public VelocityLoader getLoader() {
        return loader;
    }

    /**
     * The cast throws ClassCastException if the delegate's scheduler is not a VelocityScheduler.
     */
    public VelocityScheduler getSettingsStore() {
        return (VelocityScheduler) delegate.getScheduler();
    }

    public ProxyServer getServer() {
        return loader.getServer();
    }

    /**
     * The cast throws ClassCastException if the delegate's core is not a ChannelRegistrarBridge.
     */
    public ChannelRegistrarBridge getProxyCore() {
        return (ChannelRegistrarBridge) delegate.getCore();
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, propagates unchanged. The
     * RuntimeException return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Caches one linkage outcome per slot, either a value or a LinkageError.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells =
                new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value,
                                    LinkageError error) {
            // compareAndSet keeps the first stored outcome, and the result is read back from the
            // array, so threads racing on the same slot all get the winner's outcome.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is thrown each time get is called, so a failed link keeps failing instead
         * of being retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args is (lookup, name, type). The result must be a CallSite whose target type equals
         * args[2]. Errors pass through unchanged, and any other Throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * The bootstrap must take at least two parameters, the first a Lookup. Its result is
         * passed through an identity handle for the class in args[2], which converts the result to
         * that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps reflective exceptions to the matching linkage error: IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError, with IncompatibleClassChangeError for anything
         * else. A cause that is already a LinkageError is returned directly.
         */
        static LinkageError failure(ReflectiveOperationException reason) {
            if (reason.getCause() instanceof LinkageError) {
                return (LinkageError) reason.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(reason.getMessage());
            if (reason instanceof IllegalAccessException) {
                result = new IllegalAccessError(reason.getMessage());
            }
            if (reason instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(reason.getMessage());
            }
            if (reason instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(reason.getMessage());
            }
            // The cause recorded is the original cause when there is one, otherwise the reflective
            // exception itself.
            result.initCause(reason.getCause() == null ? reason : reason.getCause());
            return result;
        }

        /**
         * Same unchecked rethrow as the outer class's rethrow, used so invokeExact failures reach
         * callers unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}
