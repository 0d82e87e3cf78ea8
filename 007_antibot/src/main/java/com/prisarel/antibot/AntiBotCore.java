/*
 * Ties a Velocity proxy plugin's lifecycle to an AntiBotConstants instance and exposes the loader,
 * proxy server, session, config and filters to the rest of the plugin through the interfaces it
 * implements. Load, enable and disable delegate to core and set the enabled flag, while the four
 * service-control methods forward to core.target() only when core reports ready. queryServerInfo
 * either lists backend server addresses with their ports or returns the proxy's bound port. The
 * text fragments it inserts come from a static table filled during class initialization, decrypted
 * on first use and reached through call sites that are linked lazily and cached in an atomic
 * array.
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

public class AntiBotCore implements LoaderBootstrap, Forwarder, PluginBridge {

    private static int initialFlag = Integer.reverse(Integer.MIN_VALUE);
    /**
     * The int fields below are set once in the static block and are only read as zero/nonzero
     * tests, array sizes or table indexes.
     */
    private static int disabledFlag;
    private static int serviceArraySize;
    private static int allowFlag;
    private static int remoteFlag;
    private static int blockFlag;
    private static int unknownHostCode;
    private static int nullHostCode;
    private static int unresolvedHostCode;
    private static int localFlag;
    private static int portMask;
    private static int maskFlag;
    private static int stringCount;
    private static int encodedCount;
    /**
     * encryptedStrings holds the Base64 ciphertext that isReady writes; decryptedStrings caches
     * the plaintext for the same index once a has produced it.
     */
    private static String[] encryptedStrings;
    private static String[] decryptedStrings;
    /**
     * These longs are XORed in pairs, or passed directly, as the key argument of the link methods;
     * cipherKeySeed is assigned inside isReady.
     */
    private static long xorKeyHigh;
    private static long ipKeyHigh;
    private static long getName;
    private static long ipMaskHigh;
    private static long cipherKeySeed;
    private static long ipMaskLow;
    private static int resolvedFlag;
    /**
     * Owns lifecycle and readiness; the service-control methods, getConfig and getPlatform all go
     * through it.
     */
    final AntiBotConstants core;
    private final VelocityLoader loader;
    private final ProxyBridgePlugin eventHub;
    private final AddressFilterRegistry addressFilters;
    /**
     * Read by isEnabled and written by load, disable and refreshEnabled.
     */
    private boolean enabled;

    static {
        disabledFlag = Integer.reverse(0);
        serviceArraySize = 0 >>> 173 | 0 << ~173 + 1;
        allowFlag = 0 >>> 111 | 0 << -111;
        remoteFlag = 536870912 >>> 93 | 536870912 << ~93 + 1;
        blockFlag = 0 >>> 238 | 0 << ~238 + 1;
        unknownHostCode = (0 >>> 109 | 0 << ~109 + 1) & ~0;
        nullHostCode = 128 >>> 7 | 128 << -7;
        unresolvedHostCode = 256 >>> 232 | 256 << ~232 + 1;
        resolvedFlag = Integer.reverse(0);
        getName = Long.reverse(3464938351349412550L);
        ipKeyHigh = Long.reverse(-5620492334958379008L);
        localFlag = 524288 >>> 211 | 524288 << ~211 + 1;
        ipMaskLow = Long.reverse(3464938351349412550L);
        xorKeyHigh = Long.reverse(-5620492334958379008L);
        portMask = (8388608 >>> 182 | 8388608 << ~182 + 1) & ~0;
        maskFlag = -1 >>> 49 | -1 << ~49 + 1;
        ipMaskHigh = Long.reverse(-9073083011250048314L);
        stringCount = (96 >>> 37 | 96 << -37) & ~0;
        encodedCount = 384 >>> 167 | 384 << ~167 + 1;
        // Both arrays must exist before isReady runs, because isReady writes into encryptedStrings
        // and a later reads and fills decryptedStrings by the same index.
        decryptedStrings = new String[stringCount];
        encryptedStrings = new String[encodedCount];
        isReady();
    }

    /**
     * core receives this instance and the loader's version, and the address filters are an
     * SlfLoggerAdapter over the loader's logger, exposed only as an AddressFilterRegistry.
     */
    public AntiBotCore(VelocityLoader loader, String name, ModuleVerifier verifier) {
        this.loader = loader;
        this.eventHub = new ProxyBridgePlugin(this);
        this.core = new AntiBotConstants(name, loader.getVersion(), verifier, this);
        this.addressFilters = new SlfLoggerAdapter(loader.getLogger());
    }

    public void load() {
        // The flag is set before core.start2(), so isEnabled reflects initialFlag even if start2
        // throws.
        this.enabled = initialFlag != 0;
        core.start2();
    }

    public void enable() {
        core.enable();
    }

    public void disable() {
        // Shutdown runs first; if it throws, enabled keeps its previous value instead of being
        // cleared from disabledFlag.
        core.shutdown();
        this.enabled = disabledFlag != 0;
    }

    /**
     * The array is created as AntiBotRule[] but typed as ResourceLocation[], so storing any other
     * ResourceLocation into it throws ArrayStoreException.
     */
    protected ResourceLocation[] createServiceArray() { return new AntiBotRule[serviceArraySize]; }

    public VelocityLoader getLoader() { return this.loader; }

    @Override
    public String getName() { return core.name; }

    @Override
    public String getVersion() { return loader.getVersion(); }

    @Override
    public File getDataDirectory() { return loader.getDataDirectory(); }

    @Override
    public boolean isEnabled() { return this.enabled; }

    public ProxyServer getProxyServer() { return this.loader.getServer(); }

    @Override
    public BotCoreHandle getBotHandle(boolean flag) { return this.getPlatform(flag); }

    @Override
    public Object getEventHubHandle() { return this.getLoader(); }

    @Override
    public PlayerSession2 getSession() { return this.eventHub; }

    @Override
    public AddressFilterRegistry getAddressFilters() { return this.addressFilters; }

    @Override
    public String toString() { return core.toString(); }

    /**
     * Id 0 yields a string describing every registered backend, id 1 the proxy's bound port, and
     * any other id, or id 0 with no servers, yields null.
     */
    @Override
    public Object queryServerInfo(int id) {
        switch (id) {
            case 0:
                Collection<RegisteredServer> servers = this.getProxyServer().getAllServers();
                // A null or empty collection falls through to the break and the final return null.
                if (servers != null && !servers.isEmpty()) {
                    StringBuilder sb = new StringBuilder();

                    for (RegisteredServer server : servers) {
                        InetSocketAddress address = server.getServerInfo().getAddress();
                        int remoteCode;
                        String ip;
                        if (!address.isUnresolved()) {
                            InetAddress ia = address.getAddress();
                            // blockFlag is chosen only when the address is none of loopback,
                            // wildcard or the three IpRangeMatcher ranges; any match picks
                            // remoteFlag.
                            remoteCode = !ia.isLoopbackAddress()
                                    && !ia.isAnyLocalAddress()
                                    && !IpRangeMatcher.IPV4_RANGE.matches(ia)
                                    && !IpRangeMatcher.IPV6_RANGE.matches(ia)
                                    && !IpRangeMatcher.LOCAL_RANGE.matches(ia)
                                    ? blockFlag : remoteFlag;
                            ip = ia.getHostAddress();
                        } else {
                            // Unresolved addresses start at unknownHostCode; a null host name or a
                            // failed lookup replaces it, while a successful lookup keeps that code
                            // and swaps the name for the resolved address text.
                            remoteCode = unknownHostCode;
                            ip = address.getHostName();
                            if (ip == null) {
                                remoteCode = nullHostCode;
                            } else

                                try {
                                    // getByName performs a blocking name lookup for each
                                    // unresolved backend.
                                    ip = InetAddress.getByName(ip).getHostAddress();
                                } catch (UnknownHostException e) {
                                    remoteCode = unresolvedHostCode;
                                }
                        }
                        // The separator fragment is added only before the second and later
                        // entries, so a single server produces no separator.
                        if (sb.length() > 0) {
                            sb.append(linkFirst(resolvedFlag, getName ^ ipKeyHigh));
                        }
                        // A nonzero code shows a decoded fragment in place of the address; only a
                        // zero code exposes the actual IP text.
                        if (remoteCode != 0)
                            sb.append(linkSecond(localFlag, ipMaskLow ^ xorKeyHigh));
                        else {
                            sb.append(ip);
                        }
                        // Every entry ends with a fragment followed by the port, whichever branch
                        // chose the host part.
                        sb.append(linkThird(portMask & maskFlag, ipMaskHigh)).append(address.getPort());
                    }
                    return sb.toString();
                }
                break;
            case 1:
                // Returned boxed as an Integer through the Object return type.
                return this.getProxyServer().getBoundAddress().getPort();
        }
        return null;
    }

    protected void shutdownServices() {
        // Each of these four methods does nothing until core reports ready, so calls made early
        // are silently dropped.
        if (core.isReady()) {
            core.target().shutdownServices();
        }
    }

    protected void stopAllServices() {
        if (core.isReady()) {
            core.target().stopAllServices();
        }
    }

    protected void reloadServices() {
        if (core.isReady()) {
            core.target().reloadServices();
        }
    }

    protected void clearCaches() {
        if (core.isReady()) {
            core.target().clearCaches();
        }
    }

    @Override
    public AntiBotConstants getCore() { return this.core; }

    @Override
    public MessageCodec getHandle() { return this.getConfig(); }

    /**
     * Casts whatever core.requireSession() returns; getHandle exposes the same object as a
     * MessageCodec.
     */
    public ConfigView getConfig() { return (ConfigView) this.core.requireSession(); }

    public VelocityScheduler getPlatform(boolean flag) { return (VelocityScheduler) this.core.pick(flag); }

    @Override
    public void refreshEnabled() { this.enabled = allowFlag != 0; }

    /**
     * Generic rethrow: the cast to T is erased, so a checked Throwable escapes without being
     * declared, and the RuntimeException return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T { throw (T) thrown; }

    /**
     * Runs from the static block: it prepares a decrypt cipher keyed from cipherKeySeed and then
     * fills encryptedStrings through the decoder classes, rethrowing any Throwable unchanged so a
     * failure aborts class initialization.
     */
    private static void isReady() {
        try {
            cipherKeySeed = 7155361129189320716L;
            // The working key is the seed XORed with a fixed constant; a uses the same constant
            // after applying its own key argument.
            long keySeed = cipherKeySeed ^ 0xd6129c6a138ff550L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (44 + 24), (byte) (63 + 6), 83,
                    (byte) (30 + 17), (byte) (40 + 27), 66, (byte) (9 + 58), (byte) (37 + 10), (byte) (38 + 42),
                    (byte) (42 + 33), (byte) (51 + 16), (byte) (21 + 62), (byte) (31 + 22), (byte) (39 + 41),
                    (byte) (17 + 80), (byte) (58 + 42), (byte) (26 + 74), (byte) (53 + 52), (byte) (62 + 48),
                    (byte) (48 + 55)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (9 + 60), 83},
                    StandardCharsets.UTF_8));
            // Key bytes are taken big-endian: (keySeed << i*8) >>> 56 isolates the i-th byte from
            // the top, so a seed of 0x0102030405060708 gives bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keySeed >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (keySeed << index * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the eight key bytes go through DESKeySpec before
            // the factory turns them into a secret key.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int variantCount = 1;
            // Each variant index picks a set of decoder calls that write slots of
            // encryptedStrings, and the bound variantCount decides which indexes execute.
            for (int variant = 0; variant < variantCount; variant++) {
                switch (variant) {
                    case 0:
                        // The decoder output is stored as the Base64 text that a decrypts later
                        // for the same slot.
                        AntiBotCore.encryptedStrings[0] = StringDecoderH.decode("\u044b\u0483\u0487\u047c\u0447\u0481\u0471\u0493\u046b\u0497\u0495\u0460",
                                (byte) 33, 68);
                        AntiBotCore.encryptedStrings[1] = StringDecoder13.decode("\u00f2\u0117\u012b\u013a\u011b\u00fa\u0118\u0129\u0116\u0114\u010c\u0109",
                                (byte) 33, 65);
                        AntiBotCore.encryptedStrings[2] = StringDecoder11.decode("\u0488\u048b\u0486\u0481\u0463\u0492\u046f\u0457\u0468\u0493\u0463\u0460",
                                (byte) 33, 67);
                        break;
                    case 1:
                        AntiBotCore.encryptedStrings[0] = CipherTextDecoderOne.decode("\u0451\u044e\u0488\u048b\u0468\u0475\u0491\u0467\u0499\u048a\u045a\u0460",
                                (byte) 33, 68);
                        AntiBotCore.encryptedStrings[1] = StringDecryptorD.decode("\u0547\u0521\u0522\u054c\u0558\u0518\u053a\u0557\u0528\u0560\u0534\u054b\u054f\u054d\u0524\u0546\u0538\u0536\u0554\u0527\u055d\u0533\u0530\u0531",
                                (byte) 33, 70);
                        AntiBotCore.encryptedStrings[2] = StringDecoder8.decode("\u0557\u0553\u0532\u0510\u0552\u054f\u0517\u0515\u0526\u0549\u0530\u0525",
                                (byte) 33, 69);
                        break;
                    case 2:
                        AntiBotCore.encryptedStrings[0] = StringDecoder16.decode("\u0460\u046f\u048d\u046b\u0491\u0462\u046c\u0490\u0457\u0458\u0479\u0452\u046f\u049a\u047f\u046d\u045b\u0473\u047b\u049d\u0465\u047f\u0485\u0483\u047b\u0495\u048a\u049d\u04ad\u04ae\u04ae\u0491",
                                (byte) 33, 68);
                        break;
                    case 4:
                        AntiBotCore.encryptedStrings[0] = StringCipherI.decode("\u0115\u00f9\u012a\u0135\u0118\u011f\u0114\u0136\u011b\u011f\u012c\u00fc\u013a\u0130\u011a\u0117\u00fc\u0119\u0125\u0148\u0118\u0127\u0114\u0115",
                                (byte) 33, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Decrypts the string at the given index once and caches it; resolved by name through d
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is folded with two constants, so each slot's DES key depends on the key
        // value passed through the link methods.
        long keySeed = key ^ 0x4dL ^ 0xd6129c6a138ff550L;
        // Decryption happens only while the cache slot is empty; after that the stored plaintext
        // is returned directly.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (38 + 30), (byte) (62 + 7), (byte) (71 + 12),
                        47, (byte) (36 + 31), (byte) (19 + 47), (byte) (31 + 36), (byte) (23 + 24), (byte) (40 + 40),
                        (byte) (49 + 26), (byte) (46 + 21), (byte) (22 + 61), (byte) (47 + 6), (byte) (62 + 18),
                        (byte) (51 + 46), 100, (byte) (65 + 35), (byte) (94 + 11), (byte) (57 + 53), (byte) (14 + 89)},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (17 + 52), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Only a failure to obtain the cipher or key factory is wrapped here; key and
                // padding errors later propagate as the declared checked exceptions.
                throw new RuntimeException(FailureMessageDecoder.decode("\u0568\u0575\u0574\u0537\u0577\u0573\u056e\u0577\u0582\u0571\u053e\u0571\u057f\u0586\u057c\u0576\u0584\u058a\u0546\u08cb\u08d6\u08de\u08e4\u08c5\u08d8\u08d0\u08d9\u08dd",
                        (byte) 112, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keySeed >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (keySeed << position * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the slot's ciphertext, decrypts it and reads the result as UTF-8
            // before caching it.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Serves as the bootstrap method: it finds a fixed static method of this class from a decoded
     * descriptor, adapts it to the requested type and wraps it in a MutableCallSite; name and type
     * appear only in the failure message.
     */
    private static Object d(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotCore.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecryptorD.decodeDescriptor("\u00f7\u0119\u011b\u00fb\u011f\u013e\u0136\u014c\u0138\u0107\u0145\u013b\u0149\u0143\u010c\u0131\u0153\u0152\u014a\u0150\u014a\u011f",
                    (byte) 40, 66), AntiBotCore.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder5.decode("\u0490\u049d\u049c\u045f\u049f\u049b\u0496\u049f\u04aa\u0499\u0466\u0499\u04a7\u04ae\u04a4\u049e\u04ac\u04b2\u046e\u07f3\u07fe\u0806\u080c\u07ed\u0800\u07f8\u0801\u0805\u0483",
                    (byte) 40, 67) + name + StringCipherG.decode("\u0109", (byte) 40, 65)
                    + type.toString(), e);
        }
    }

    // Each link method binds its call site once and then reuses it
    private static String linkFirst(int index, long key) {
        // The call site for slot 0 is built once; a LinkageError is cached in the slot too, so
        // later calls rethrow it instead of relinking.
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try { linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null); } catch (LinkageError error) { linked = CallSiteCell.keep(0, null, error); }
        }
        // invokeExact needs the exact (int, long)String shape from decodeType, so the String cast
        // and primitive arguments must stay as written or a WrongMethodTypeException is thrown.
        try { return (String) ((CallSite) linked.value()).getTarget().invokeExact(index, key); } catch (Throwable thrown) { throw CallSiteCell.pass(thrown); }
    }

    private static String linkSecond(int index, long key) {
        // Same scheme as linkFirst, using slot 2; slot 1 is reserved for the bootstrap handle.
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try { linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decodeType()), null); } catch (LinkageError error) { linked = CallSiteCell.keep(2, null, error); }
        }
        try { return (String) ((CallSite) linked.value()).getTarget().invokeExact(index, key); } catch (Throwable thrown) { throw CallSiteCell.pass(thrown); }
    }

    private static String linkThird(int index, long key) {
        // Same scheme again, using slot 3.
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try { linked = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decodeType()), null); } catch (LinkageError error) { linked = CallSiteCell.keep(3, null, error); }
        }
        try { return (String) ((CallSite) linked.value()).getTarget().invokeExact(index, key); } catch (Throwable thrown) { throw CallSiteCell.pass(thrown); }
    }

    /**
     * Resolves d once and caches the handle in slot 1; reflective failures are converted by
     * failure so they can be cached and rethrown like any other LinkageError.
     */
    private static MethodHandle bootstrapHandle() { CallSiteCell linked = CallSiteCell.cells.get(1); if (linked == null) try { linked = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(AntiBotCore.class, "d", bootstrapType()), null); } catch (ReflectiveOperationException error) { linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error)); } catch (LinkageError error) { linked = CallSiteCell.keep(1, null, error); } return (MethodHandle) linked.value(); }

    /**
     * Matches d's signature: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() { Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class}; return MethodType.methodType(Object.class, parameters); }

    /**
     * Matches the signature of a and of every link method: (int, long) returning String.
     */
    private static MethodType decodeType() { Class<?>[] parameters = {Integer.TYPE, Long.TYPE}; return MethodType.methodType(String.class, parameters); }

    /**
     * A slot in cells holds either a linked value or the LinkageError raised while linking it,
     * never both.
     */
    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<CallSiteCell>(4);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps whichever cell was stored first, and the follow-up get returns
            // that winner, so concurrent first callers all share one call site per slot.
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        Object value() {
            // A cached linking failure is rethrown on every access to the slot.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Calls the bootstrap with lookup, name and type, then insists the result is a CallSite
         * whose target type equals the requested type in arguments[2].
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError(); return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments)); } catch (Error error) { throw error; } catch (Throwable thrown) { throw new BootstrapMethodError(thrown); }
        }

        /**
         * Prefers an existing LinkageError cause; otherwise it maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to their matching errors, falls back to
         * IncompatibleClassChangeError, and attaches the original's cause or the original itself.
         */
        static LinkageError failure(ReflectiveOperationException thrown) { if (thrown.getCause() instanceof LinkageError) { return (LinkageError) thrown.getCause(); } LinkageError error = new IncompatibleClassChangeError(thrown.getMessage()); if (thrown instanceof IllegalAccessException) { error = new IllegalAccessError(thrown.getMessage()); } if (thrown instanceof NoSuchMethodException) { error = new NoSuchMethodError(thrown.getMessage()); } if (thrown instanceof NoSuchFieldException) { error = new NoSuchFieldError(thrown.getMessage()); } error.initCause(thrown.getCause() == null ? thrown : thrown.getCause()); return error; }

        /**
         * Same erased-cast rethrow as the outer rethrow, used by the link methods to let
         * invocation failures escape unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T { throw (T) thrown; }
    }
}
