/*
 * Acts as the anti-bot module that forwards lifecycle calls to its host bootstrap and builds the
 * plugin's listeners, schedulers, storage and server-info objects. contains2 compares the loader's
 * plugin description with expected values and logs warnings. The message and expected texts come
 * from the decryptSiteN helpers. Each helper links a call site on first use through a
 * bootstrap-shaped handle from resolveHandle, caches the site or its LinkageError in one
 * CallSiteCache cell, and then invokes it with an int and a long. The static block must finish
 * first: it sets every argument field, sizes both string tables and fills encryptedStrings.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Server;
import org.bukkit.plugin.PluginDescriptionFile;

final class PluginGuard implements AntiBotModule {

    private static long seedAD;

    private static int tableSizeAI;

    /**
     * The owning bootstrap object; the lifecycle methods forward straight to it and the factory
     * methods pull the Server, loader or handles from it.
     */
    final AntiBotBootstrap host;

    private static int maskY;

    private static int flagAH;

    private static long seedG;

    private static long seedQ;

    private static long seedW;

    /**
     * Set inside initStringTables rather than in the static block, and XORed there with the same
     * constant that a uses to form its key.
     */
    private static long desKeyC;

    private static long seedP;

    private static int flagZ;

    private static long seedX;

    private static long seedJ;

    private static int shiftO;

    private static int flagK;

    private static long seedAG;

    private static long seedD;

    private static int shiftR;

    private static int flagT;

    private static int maskV;

    private static int bitMaskI;

    private static long seedAA;

    private static int flagL;

    private static long desKeyB;

    private static long seedN;

    private static long seedM;

    private static int bitMaskH;

    private static int maskAC;

    private static int flagAB;

    private static long seedAF;

    private static long seedU;

    private static int tableSizeAJ;

    /**
     * Base64 text for each entry, filled once by initStringTables and read by a at the same index.
     */
    private static String[] encryptedStrings;

    private static int flagS;

    private static int bitMaskF;

    private static int flagAE;

    /**
     * Passed unchanged as the int argument of decryptSite8 in createServerInfo.
     */
    private static int reversedZeroMask;

    private static int bitMaskE;

    /**
     * Cache of entries already decrypted by a; a filled slot is returned without decrypting again.
     */
    private static String[] decryptedStrings;

    @Override
    public EventType createPlayerListener() {
        // host.onShutdown() yields the Server here, as the typed assignment in
        // createProfileManager shows, and that server is handed to the listener.
        return new PlayerListener(host.onShutdown());
    }

    @Override
    public void init() {
        host.onInit();
    }

	@Override
	public void touch() {
		host.touch();
	}

	@Override
	public ProfileManager createProfileManager() {
		Server server = host.onShutdown();
		// The console sender is wrapped together with the same server instance, so both come from
		// one host call.
		return new ServerContextImpl(server,
				ConsoleSenderAdapter.wrap(server, server.getConsoleSender()));
	}

    @Override
    public CipherBackedString createServerInfo() {
        Server server = host.onShutdown();
        // The third argument is concatenated from a decrypted prefix, the Bukkit version, a second
        // decrypted fragment and the server version; each decryptSite call links its own call site
        // the first time it runs.
        Object serverContext = new CipherBackedString(server.getName(), server.getVersion(), decryptSite8(reversedZeroMask, desKeyB ^ seedD) + server.getBukkitVersion()
                + decryptSite9(bitMaskE & bitMaskF, seedG) + server.getVersion(), ActionType.DEFAULT, UpdateChecker.getInstance().getLatestVersion());
        return (CipherBackedString) serverContext;
    }

    @Override
    public EventType createCommandBlocker() {
        return new CommandBlocker(host);
    }

    @Override
    public TaskScheduler2 createScheduler() {
        // Built on the host's loader rather than on the host itself.
        return new PlatformScheduler(host.getLoader());
    }

    @Override
    public CommandRepository createCommandRepository() {
        return new PluginChannelBridge(host);
    }

	@Override
	public DataPathProvider[] getDataPathProviders() {
		return host.getHandles();
	}

	@Override
	public DataStorage createStorage() {
		// Passes this module rather than the host.
		return new YamlConfigAdapter(this);
	}

    @Override
    public void enable() {
        try {
            // The lookups below run only when the current config is at least MINIMUM. Their
            // results are discarded, so they are called for side effects only, such as
            // initializing those classes now rather than on first use.
            if (ConfigManager.getCurrent().isAtLeast(ConfigManager.MINIMUM)) {
                ConfigManager.getCurrent();
                ServiceRegistry.getInstance();
                MessageSender.getInstance();
                UpdateChecker.getInstance();
                CheckType.values();
                PlayerReflectionBridge.warmUp();
            }
            // Runs whether or not the version check passed.
            ServerCompat.setup(host);
        } catch (Throwable t) {
            // Any failure, checked or not, is wrapped with a message from call-site cell 0, and
            // the original is kept as the cause.
            throw new RuntimeException(decryptSite0(bitMaskH & bitMaskI, seedJ), t);
        }
    }

    @Override
    public void reload() {
        host.onReload();
    }

	@Override
	public void refresh() {
		host.onRefresh();
	}

    /**
     * Builds a MutableCallSite: it finds a static target in this class by a name built from a byte
     * array and by a descriptor from CipherErrors.unmask, then adapts it with asType to the
     * requested type. The site's target type therefore equals type, which CallSiteCache.site
     * checks. Lookup failures become a RuntimeException whose message includes the requested name
     * and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle target = lookup.findStatic(PluginGuard.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CipherErrors.unmask("", (byte) 68, 66), PluginGuard.class.getClassLoader()));
            MutableCallSite callSite = new MutableCallSite(target.asType(type));
            return callSite;
        } catch (Exception exception) {
            throw new RuntimeException(CipherStrings.decrypt("", (byte) 68, 70) + name + StringDecoderA2.decrypt("", (byte) 68, 70) + type.toString(), exception);
        }
    }

    static {
        // Each field below is derived by bit reversal or rotation, where (x >>> n) | (x << -n)
        // rotates x right by n mod 32 or 64, so large shift counts wrap. All of them must be set
        // before any decryptSite call reads them as arguments.
        reversedZeroMask = Integer.reverse(0);
        desKeyB = Long.reverse(-6751554389278159891L);
        seedD = Long.reverse(-7638104968020361216L);
        bitMaskE = ((16384 >>> 174) | (16384 << -174)) & ~0;
        // ~70 + 1 equals -70, so this is the same rotate-right form.
        bitMaskF = ((-1 >>> 70) | (-1 << ~70 + 1));
        seedG = Long.reverse(3768854340259318765L);
        bitMaskH = ((536870912 >>> 156) | (536870912 << ~156 + 1)) & ~0;
        bitMaskI = ((-1 >>> 77) | (-1 << ~77 + 1)) & ~0;
        seedJ = Long.reverse(3768854340259318765L);
        flagK = Integer.reverse(0);
        flagL = Integer.reverse(-1073741824);
        seedM = Long.reverse(-6751554389278159891L);
        seedN = Long.reverse(-7638104968020361216L);
        shiftO = (1 >>> 126) | (1 << -126);
        seedP = Long.reverse(-6751554389278159891L);
        seedQ = Long.reverse(-7638104968020361216L);
        shiftR = (2048 >>> 203) | (2048 << -203);
        flagS = Integer.reverse(-1610612736);
        flagT = Integer.reverse(-1);
        seedU = Long.reverse(3768854340259318765L);
        maskV = ((-2147483647 >>> 30) | (-2147483647 << -30)) & ~0;
        seedW = Long.reverse(-6751554389278159891L);
        seedX = Long.reverse(-7638104968020361216L);
        maskY = ((16384 >>> 78) | (16384 << -78)) & ~0;
        flagZ = Integer.reverse(-536870912);
        seedAA = Long.reverse(3768854340259318765L);
        flagAB = Integer.reverse(268435456);
        maskAC = ((-1 >>> 111) | (-1 << ~111 + 1)) & ~0;
        seedAD = Long.reverse(3768854340259318765L);
        flagAE = Integer.reverse(-1879048192);
        seedAF = Long.reverse(-6751554389278159891L);
        seedAG = Long.reverse(-7638104968020361216L);
        flagAH = Integer.reverse(Integer.MIN_VALUE);
        tableSizeAI = Integer.reverse(1342177280);
        tableSizeAJ = Integer.reverse(1342177280);
        // initStringTables writes indices 0 to 9, so tableSizeAJ must be at least ten.
        // decryptedStrings needs a slot for every index that a is asked for.
        decryptedStrings = new String[tableSizeAI];
        encryptedStrings = new String[tableSizeAJ];
        // Runs last so that both tables exist. A non-Error failure here leaves the static
        // initializer as ExceptionInInitializerError, and the class cannot be used.
        initStringTables();
    }

    // Looked up by name from the bootstrap method; decrypts and caches one string table entry.
    private static String a(int segmentId, long segmentHash) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        Cipher decipher;
        SecretKeyFactory factory;
        // The key is segmentHash XORed with two fixed constants, so the caller's long argument
        // selects the key used for this entry.
        long desRawKey = segmentHash ^ 0x69L ^ 0x3c1b2512b51dbe9L;

        // Only a null slot leads to the cipher work below; a filled slot goes straight to the
        // return.
        String decryptedString = decryptedStrings[segmentId];
        if (decryptedString == null) {
            try {
                decipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // A failed algorithm lookup is replaced by a RuntimeException with a fixed
                // message, and the original exception is not kept as its cause.
                throw new RuntimeException(StringDecoderEpsilon.decrypt("", (byte) 51, 70));
            }
            // Bytes are taken most significant first: byte i is the top byte of the key after a
            // left shift by 8*i. For example, 0x0102030405060708L gives the bytes 01 02 03 04 05
            // 06 07 08.
            byte[] keyBuffer = new byte[8];
            keyBuffer[0] = (byte) (desRawKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBuffer[i] = (byte) (desRawKey << (8 * i) >>> 56);
            }
            DESKeySpec desSpec = new DESKeySpec(keyBuffer);
            SecretKey secretKey = factory.generateSecret(desSpec);
            // The IV is eight zero bytes; the mode value 2 on the next line is
            // Cipher.DECRYPT_MODE.
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            decipher.init(2, secretKey, ivSpec);
            // The Base64 text at the same index is decoded and then decrypted in one doFinal call;
            // padding or block-size errors propagate as the declared checked exceptions.
            byte[] encrypted = Base64.getDecoder().decode(encryptedStrings[segmentId]);
            byte[] decrypted = decipher.doFinal(encrypted);
            // Stored as UTF-8 text, so the next call with this index takes the early return.
            decryptedStrings[segmentId] = new String(decrypted, StandardCharsets.UTF_8);
        }
        return decryptedStrings[segmentId];
    }

    /**
     * Runs during class initialization. It derives a key from desKeyC the same way a does and
     * initializes a decrypt cipher, then stores each table entry from a helper decoder called with
     * fixed arguments. Every throwable is routed through sneakyThrow, so the static block needs no
     * checked-exception handling.
     */
    private static void initStringTables() {
        try {
            desKeyC = -5201346924550704571L;
            long desKey = desKeyC ^ 0x3c1b2512b51dbe9L;
            Cipher decipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] decodeBuffer = new byte[8];
            // Same most-significant-first byte extraction as in a.
            decodeBuffer[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                decodeBuffer[i] = (byte) (desKey << (8 * i) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(decodeBuffer);
            SecretKey secretKey = factory.generateSecret(keySpec);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            decipher.init(2, secretKey, ivParameterSpec);
            int count = 1;
            // Only the first table is filled, the loop runs a single pass.
            for (int phase = 0; phase < count; phase++) {
                switch (phase) {
                    case 0:
                        // Each entry comes from a helper class called with an empty string, a byte
                        // and an int selector.
                        encryptedStrings[0] = StringVault.decode("", (byte) 56, 68);
                        encryptedStrings[1] = TextCodec.decode("", (byte) 56, 68);
                        encryptedStrings[2] = KeyMaterial.unmask("", (byte) 56, 66);
                        encryptedStrings[3] = ByteScrambler.reveal("", (byte) 56, 67);
                        encryptedStrings[4] = StringVault.decrypt("", (byte) 56, 70);
                        encryptedStrings[5] = CharShuffler.restore("", (byte) 56, 65);
                        encryptedStrings[6] = CipherErrors.decode("", (byte) 56, 68);
                        encryptedStrings[7] = TextCodec.unscramble("", (byte) 56, 69);
                        encryptedStrings[8] = StringDecoder10.decode("", (byte) 56, 68);
                        encryptedStrings[9] = ResourceStrings.decode("", (byte) 56, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = SecretText.decode("", (byte) 56, 68);
                        encryptedStrings[1] = ObscuredText.unmask("", (byte) 56, 66);
                        encryptedStrings[2] = HiddenText.decode("", (byte) 56, 68);
                        encryptedStrings[3] = MaskedText.decrypt("", (byte) 56, 70);
                        encryptedStrings[4] = CharShuffler.restore("", (byte) 56, 65);
                        encryptedStrings[5] = StringDecoder10.decrypt("", (byte) 56, 70);
                        encryptedStrings[6] = EncodedText.reveal("", (byte) 56, 67);
                        encryptedStrings[7] = PackedText.unscramble("", (byte) 56, 69);
                        encryptedStrings[8] = SealedText.decode("", (byte) 56, 68);
                        encryptedStrings[9] = WrappedText.decrypt("", (byte) 56, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = CipheredText.unmask("", (byte) 56, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder10.decrypt("", (byte) 56, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Rethrows t unchanged instead of wrapping it; writing throw here satisfies the
            // compiler's flow analysis, although sneakyThrow never returns.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Memoizes link results per cell index. Each cell holds either a resolved value or the
     * LinkageError raised while producing it, so a failed link keeps failing with the same error.
     */
    private static final class CallSiteCache {

        /**
         * Index 1 holds the handle from resolveHandle; indices 0 and 2 to 10 hold the call sites
         * of decryptSite0 through decryptSite9.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(11);

        final Object value;

        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty cell, and the cell is re-read afterwards. When
         * threads race, each caller gets the first holder stored, and later results are dropped.
         */
        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is rethrown on every call as the same object.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type, and accepts the result only if it is a
         * CallSite whose target type equals arguments[2]. Errors pass through unchanged; any other
         * throwable becomes a BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                Object constructed = bootstrap.invokeWithArguments(arguments);
                if (!(constructed instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) constructed).getTarget().type().equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return constructed;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first. It then passes the
         * result through identity of the class in arguments[2], which casts the result to that
         * class and fails if it does not fit.
         */
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new java.lang.BootstrapMethodError(t);
            }
        }

        /**
         * Converts a reflective failure into a LinkageError. A LinkageError cause is returned as
         * it is. Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException
         * map to their Error counterparts, and anything else maps to IncompatibleClassChangeError,
         * with e's cause, or e itself, as the cause.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                failure = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(e.getMessage());
            }
            failure.initCause(e.getCause() == null ? e: e.getCause());
            return failure;
        }

        /**
         * Same unchecked rethrow as sneakyThrow; the decryptSite methods use it so that their
         * exact invocations need no throws clause.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Stores the host; every forwarding and factory method except createStorage dereferences it.
     */
    public PluginGuard(AntiBotBootstrap bootstrap) {
        this.host = bootstrap;
    }

    @Override
    public boolean contains2(String name) {
        // phase starts at flagK and is overwritten by each failing check. The last failing check
        // therefore decides the returned low bit, and with no failures the result is the low bit
        // of flagK.
        int phase = flagK;
        PluginDescriptionFile descriptionFile = host.getLoader().getDescription();
        // A name mismatch logs the loader's name between two decrypted fragments.
        if (!descriptionFile.getName().equals(name)) {
            phase = shiftR;
            Logger2.warn(decryptSite1(flagL, seedM ^ seedN) + host.getLoader().getName()
                    + decryptSite2(shiftO, seedP ^ seedQ));
        }
        List<String> authors = descriptionFile.getAuthors();
        // The decrypted author is looked up in the description's author list; if it is absent, a
        // warning is logged.
        if (!authors.contains(decryptSite3(flagS & flagT, seedU))) {
            phase = maskY;
            Logger2.warn(decryptSite4(maskV, seedW ^ seedX));
        }
        // A null website skips this check; only a present website that differs is reported, with
        // the website placed between two decrypted fragments.
        if (descriptionFile.getWebsite() != null && !descriptionFile.getWebsite().equals(decryptSite5(flagZ, seedAA))) {
            phase = flagAH;
            Logger2.warn(decryptSite6(flagAB & maskAC, seedAD) + descriptionFile.getWebsite()
                    + decryptSite7(flagAE, seedAF ^ seedAG));
        }
        return (phase & 1) != 0;
    }

    /**
     * Finds a static handle of bootstrap shape in this class once and caches it in cell 1. A
     * reflective failure is converted by failure and cached, so every later call rethrows it.
     */
    private static MethodHandle resolveHandle() {
        CallSiteCache holder = CallSiteCache.cells.get(1);
        if (holder == null) {
            try {
                holder = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(PluginGuard.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveFailure) {
                holder = CallSiteCache.keep(1, null, CallSiteCache.failure(reflectiveFailure));
            } catch (LinkageError linkageFailure) {
                holder = CallSiteCache.keep(1, null, linkageFailure);
            }
        }
        return (MethodHandle) holder.get();
    }

    /**
     * Every decryptSiteN works this way: on first use it links a call site in its own cell through
     * the handle from resolveHandle and caches the site or its LinkageError. It then invokes the
     * site's current target with exactly (int, long) returning String, as invokeExact needs these
     * static types to match decryptType; any throwable is rethrown unchanged through pass.
     */
    private static String decryptSite5(int segmentA, long segmentB) {
        CallSiteCache linkSite = CallSiteCache.cells.get(6);
        if (linkSite == null) {
            try {
                linkSite = CallSiteCache.keep(6, CallSiteCache.site(resolveHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkSite = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkSite.get()).getTarget().invokeExact(segmentA, segmentB);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same scheme, using cell 2.
     */
    private static String decryptSite1(int segmentA, long segmentB) {
        CallSiteCache linkSite = CallSiteCache.cells.get(2);
        if (linkSite == null) {
            try {
                linkSite = CallSiteCache.keep(2, CallSiteCache.site(resolveHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkSite = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkSite.get()).getTarget().invokeExact(segmentA, segmentB);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * The (int, long) String type that every decryptSite links with and invokes exactly.
     */
    private static MethodType decryptType() {
        Class<?>[] parameterTypes = {int.class, long.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Same scheme, using cell 9.
     */
    private static String decryptSite8(int segmentA, long segmentB) {
        CallSiteCache linkSite = CallSiteCache.cells.get(9);
        if (linkSite == null) {
            try {
                linkSite = CallSiteCache.keep(9, CallSiteCache.site(resolveHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkSite = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkSite.get()).getTarget().invokeExact(segmentA, segmentB);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * The (Lookup, String, MethodType) Object shape that resolveHandle searches with.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Same scheme, using cell 5.
     */
    private static String decryptSite4(int segmentA, long segmentB) {
        CallSiteCache linkSite = CallSiteCache.cells.get(5);
        if (linkSite == null) {
            try {
                linkSite = CallSiteCache.keep(5, CallSiteCache.site(resolveHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkSite = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkSite.get()).getTarget().invokeExact(segmentA, segmentB);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same scheme, using cell 10.
     */
    private static String decryptSite9(int segmentA, long segmentB) {
        CallSiteCache linkSite = CallSiteCache.cells.get(10);
        if (linkSite == null) {
            try {
                linkSite = CallSiteCache.keep(10, CallSiteCache.site(resolveHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkSite = CallSiteCache.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkSite.get()).getTarget().invokeExact(segmentA, segmentB);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same scheme, using cell 8.
     */
    private static String decryptSite7(int segmentA, long segmentB) {
        CallSiteCache linkSite = CallSiteCache.cells.get(8);
        if (linkSite == null) {
            try {
                linkSite = CallSiteCache.keep(8, CallSiteCache.site(resolveHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkSite = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkSite.get()).getTarget().invokeExact(segmentA, segmentB);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same scheme, using cell 3.
     */
    private static String decryptSite2(int segmentA, long segmentB) {
        CallSiteCache linkSite = CallSiteCache.cells.get(3);
        if (linkSite == null) {
            try {
                linkSite = CallSiteCache.keep(3, CallSiteCache.site(resolveHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkSite = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkSite.get()).getTarget().invokeExact(segmentA, segmentB);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same scheme, using cell 7.
     */
    private static String decryptSite6(int segmentA, long segmentB) {
        CallSiteCache linkSite = CallSiteCache.cells.get(7);
        if (linkSite == null) {
            try {
                linkSite = CallSiteCache.keep(7, CallSiteCache.site(resolveHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkSite = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkSite.get()).getTarget().invokeExact(segmentA, segmentB);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same scheme, using cell 4.
     */
    private static String decryptSite3(int segmentA, long segmentB) {
        CallSiteCache linkSite = CallSiteCache.cells.get(4);
        if (linkSite == null) {
            try {
                linkSite = CallSiteCache.keep(4, CallSiteCache.site(resolveHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkSite = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkSite.get()).getTarget().invokeExact(segmentA, segmentB);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same scheme, using cell 0; enable uses it for its failure message.
     */
    private static String decryptSite0(int segmentA, long segmentB) {
        CallSiteCache linkSite = CallSiteCache.cells.get(0);
        if (linkSite == null) {
            try {
                linkSite = CallSiteCache.keep(0, CallSiteCache.site(resolveHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkSite = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkSite.get()).getTarget().invokeExact(segmentA, segmentB);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

}
