/*
 * Bridges the antibot core to a Velocity proxy: the constructor wraps the given VelocityLoader and
 * builds the AntiBotConstants core, a PluginAdapter and a logger adapter. The lifecycle methods
 * forward to that core and keep an enabled flag. lookup answers two numbered queries: a text list
 * of registered backend servers, and the proxy's bound port. Some literal pieces of that list are
 * made at run time by DES-decrypting Base64 strings held in static arrays. Those are reached
 * through lazily built call sites cached in CallSiteCache, so the static initializer must size and
 * fill the arrays before any decryption runs.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.LoaderBootstrap;
import com.prisarel.antibot.loader.platform.VelocityLoader;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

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

/**
 * Serves as the loader bootstrap, the plugin facade and the encoder holder at once, so one
 * instance is handed to the core and to the adapter it builds.
 */
public class VelocityBootstrap implements LoaderBootstrap, PluginFacade, EncoderHolder {
	private static int zeroCount = 0 >>> 205 | 0 << ~205 + 1;
	private static int disabledFlag = Integer.reverse(0);
	private static int enabledFlag = Integer.reverse(0);
	/**
	 * Parallel caches: encodedStrings holds Base64 ciphertext and decodedStrings holds plaintext
	 * at the same index, which a fills lazily, and both are sized in the static block.
	 */
	private static String[] encodedStrings;
    private static String[] decodedStrings;
    private static int encodedCount;
    private static int decodedCount;
    private static long keySeed;
    /**
     * Status codes that lookup picks for each server address; a non-zero code makes the address
     * text be replaced.
     */
    private static int loopbackCode = 16 >>> 100 | 16 << -100;
    private static int publicCode = (0 >>> 139 | 0 << -139) & ~0;
    private static int unresolvedCode = (0 >>> 210 | 0 << ~210 + 1) & ~0;
    private static int nullHostCode = (Integer.MIN_VALUE >>> 63 | Integer.MIN_VALUE << ~63 + 1) & ~0;
    private static int unknownHostCode = (268435456 >>> 252 | 268435456 << -252) & ~0;
    /**
     * Arguments passed to the three decrypt helpers, combined as each call site shows before the
     * call.
     */
    private static int separatorMaskA = 0 >>> 136 | 0 << -136;
    private static int separatorMaskB = -1 >>> 85 | -1 << -85;
    private static long hostSeed = Long.reverse(-5466947042412607176L);
    private static int hostMask = (16384 >>> 110 | 16384 << -110) & ~0;
    private static int addrMask = Integer.reverse(-1);
    private static long portSeed = Long.reverse(-5466947042412607176L);
    private static int shiftP = (64 >>> 101 | 64 << -101) & ~0;
    private static long separatorSeed = Long.reverse(-422915459757651656L);
    private static long separatorKeyB = Long.reverse(5620492334958379008L);
    private static int startFlag = (1024 >>> 234 | 1024 << ~234 + 1) & ~0;
    final AntiBotConstants core;
	private final VelocityLoader loader;
	private final AntiBotLogger messages;
	private final PluginAdapter platformHook;

	/**
	 * Set by load, disable and reload from the static flag fields and reported by isRunning.
	 */
	private boolean enabled;

	@Override
	public String getName2() {
		return core.name;
	}

	@Override
	public PacketChannel getDescription() {
		return getSettings3();
	}

	@Override
	public String getAuthor() {
		return loader.getVersion();
	}

	@Override
	public Object getPluginInstance() {
		return getVelocityLoader();
	}

	static {
		// Arrays are allocated here before isBypassed runs, since it writes into encodedStrings by
		// index and would fail on a null array.
		encodedCount = Integer.reverse(-1073741824);
		decodedCount = Integer.reverse(-1073741824);
		decodedStrings = new String[decodedCount];
		encodedStrings = new String[encodedCount];
		isBypassed();
	}

	public ProxyServer getSettings() {
		return loader.getServer();
	}

	@Override
	public String toString() {
		return core.toString();
	}

	public PluginChannelBridge getSettings3() {
		// Narrows the core's dispatcher to the Velocity-specific bridge type.
		return (PluginChannelBridge) core.getDispatcher();
	}

	public SchedulerFacade createState(boolean async) {
		// The core builds the state object; this method only narrows it to SchedulerFacade.
		return (SchedulerFacade) core.createState(async);
	}

	/**
	 * Call-site bootstrap: looks up a static method of this class by name, using a descriptor
	 * decoded by StringDecoderG2. It adapts that method with asType to the requested type and
	 * wraps it in a MutableCallSite. Any lookup failure becomes a RuntimeException whose message
	 * carries the requested name and type.
	 */
	private static Object bootstrap(MethodHandles.Lookup whoIsWho, String nil, MethodType nilType) {
        Object discard;
        try {
			discard = new MutableCallSite(whoIsWho.findStatic(VelocityBootstrap.class, new String(new byte[]{0x61}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderG2.E("", (byte) 0x56, 69), VelocityBootstrap.class.getClassLoader())).asType(nilType));
		} catch (Exception e) {
            throw new RuntimeException(ErrorStringDecoder.E("", (byte) 0x56, 69) + nil + StringDecoderD.E("", (byte) 0x56, 69) + nilType.toString(), e);
        }
        return discard;
	}

	public void load() {
		// The enabled flag is set before core.onLoad, so isRunning already reflects it while the
		// core loads.
		enabled = startFlag != 0;
		core.onLoad();
	}

	@Override
	public Object lookup(int opcode) {
        Collection<RegisteredServer> servers;
        switch (opcode) {
            case 0: {
                servers = getSettings().getAllServers();
                if (servers != null && !servers.isEmpty()) {
                    StringBuilder serversAsString = new StringBuilder();
                    for (RegisteredServer server_ : servers) {
                        ServerInfo serverInfo = server_.getServerInfo();
                        InetSocketAddress address = serverInfo.getAddress();
                        String addr;
                        int address2;
                        // A resolved address is classified directly. Anything that is loopback,
                        // any-local, or matched by one of the three AddressMatcher patterns gets
                        // loopbackCode; the rest get publicCode.
                        if (!address.isUnresolved()) {
                            InetAddress inetAddress = address.getAddress();
                            address2 = !inetAddress.isLoopbackAddress() && !inetAddress.isAnyLocalAddress() && !AddressMatcher.anyMatcher.matches(inetAddress) && !AddressMatcher.loopbackMatcher.matches(inetAddress) && !AddressMatcher.fallbackMatcher.matches(inetAddress) ? publicCode : loopbackCode;
                            addr = inetAddress.getHostAddress();
                        } else {
                            // An unresolved address keeps unresolvedCode if its host name resolves
                            // now. A null host name gets nullHostCode, and a failed DNS lookup
                            // gets unknownHostCode while keeping the raw host name.
                            address2 = unresolvedCode;
                            addr = address.getHostName();
                            if (addr == null) {
                                address2 = nullHostCode;
                            } else {
                                try {
                                    addr = InetAddress.getByName(addr).getHostAddress();
                                } catch (UnknownHostException e) {
                                    address2 = unknownHostCode;
                                }
                            }
                        }
                        // A separator goes only between entries, so a single server produces no
                        // leading or trailing separator.
                        if (serversAsString.length() > 0) {
                            serversAsString.append(decryptSeparator(separatorMaskA & separatorMaskB, hostSeed));
                        }
                        // For a non-zero code, a decrypted replacement text is written instead of
                        // the address; only code zero writes the address text itself.
                        if (address2 != 0) {
                            serversAsString.append(decryptUnknownHost(hostMask & addrMask, portSeed));
                        } else {
                            serversAsString.append(addr);
                        }
                        // Each entry ends with a decrypted separator followed by the port number.
                        serversAsString.append(decryptPortSeparator(shiftP, separatorSeed ^ separatorKeyB));
                        serversAsString.append(address.getPort());
                    }
                    return serversAsString.toString();
                }
                return null;
            }
            case 1: {
                // Reports the port of the address the proxy itself is bound to.
                return getSettings().getBoundAddress().getPort();
            }
        }
        return null;
	}

	@Override
	public boolean isRunning() {
		return enabled;
	}

	@Override
	public ProxyFacade getConsole() {
		return platformHook;
	}

	@Override
	public File getJarFile() {
		return loader.getDataDirectory();
	}

	@Override
	public AntiBotLogger getCommandManager() {
		return messages;
	}

	@Override
	public TaskScheduler2 withDebug(boolean load) {
		return createState(load);
	}

	/**
	 * Runs once from the static block. It derives an 8-byte DES key, initializes a decrypting
	 * cipher with a zero IV, and fills the first three slots of encodedStrings, so those arrays
	 * need a length of at least three.
	 */
	private static void isBypassed() {
		try {
            keySeed = 2059263037696738399L;
            long nil2 = keySeed ^ 0xD2170B0A51378898L;
			Cipher low = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			SecretKeyFactory min = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			byte[] keyBytes = new byte[8];
            // The key bytes are big-endian: byte i is bits 63-8i down to 56-8i. For example,
            // 0x0102030405060708 yields bytes 01, 02 and so on up to 08.
            keyBytes[0] = (byte) (nil2 >>> 56);
			for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (nil2 << i * 8 >>> 56);
			}
			low.init(2, min.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int i = 1;
            // Since i is 1, the switch body runs once, with init equal to 0.
            for (int init = 0; init < i; init++) {
                switch (init) {
                    case 0:
                        encodedStrings[0] = StringDecoderG.C("", (byte) 0x13, 67);
                        encodedStrings[1] = StringDecoderB2.B("", (byte) 0x13, 66);
                        encodedStrings[2] = StringDecoderA3.D("", (byte) 0x13, 68);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderF.A("", (byte) 0x13, 65);
                        encodedStrings[1] = StringDecoderK.F("", (byte) 0x13, 70);
                        encodedStrings[2] = Base64TextDecoder.C("", (byte) 0x13, 67);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderG2.E("", (byte) 0x13, 69);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderA.B("", (byte) 0x13, 66);
                        break;
                }
            }
		} catch (Throwable th) {
			// Rethrows any failure, checked or not, unchanged; as this runs during class
			// initialization, the JVM wraps it in an ExceptionInInitializerError.
			throw rethrow(th);
		}
	}

	// Looked up by name ("a") from the call site bootstrap, so the name must stay.
	private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x72L ^ 0xD2170B0A51378898L;
		if (decodedStrings[index] == null) {
			Cipher ciphers;
			SecretKeyFactory min;
			try {
				ciphers = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
				min = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(Base64TextDecoder.C("", (byte) 0x29, 67));
			}
			byte[] toDecrypt = new byte[8];
			toDecrypt[0] = (byte) (key >>> 56);
			for (int j = 1; j < 8; j++) {
				toDecrypt[j] = (byte) (key << j * 8 >>> 56);
			}
			// Mode 2 is Cipher.DECRYPT_MODE.
			ciphers.init(2, min.generateSecret(new DESKeySpec(toDecrypt)), new IvParameterSpec(new byte[8]));
			decodedStrings[index] = new String(ciphers.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
		}
		return decodedStrings[index];
	}

	protected void reload2() {
		// Handler work in reload2, stop, refresh and save runs only when the core reports its
		// cache flag; otherwise these calls do nothing.
		if (core.hasCacheFlag()) {
			core.getHandler().reload2();
		}
	}

	public void enable() {
		core.startGuard();
	}

	public VelocityLoader getVelocityLoader() {
		return loader;
	}

	protected LogFileLayout[] getPluginTypes() {
		// The array length comes from zeroCount, which is computed once at class load.
		return new ServerProfile[zeroCount];
	}

	protected void stop() {
		if (core.hasCacheFlag()) {
			core.getHandler().stop();
		}
	}

	protected void refresh() {
		if (core.hasCacheFlag()) {
			core.getHandler().getPluginTypes();
		}
	}

	protected void save() {
		if (core.hasCacheFlag()) {
			core.getHandler().save();
		}
	}

	/**
	 * The adapter receives this instance before the core exists, so it must not use core during
	 * construction. The core gets the loader's version and the given library loader.
	 */
	public VelocityBootstrap(VelocityLoader server, String string, AntiBotLibraryLoader platformType) {
		this.loader = server;
		this.platformHook = new PluginAdapter(this);
		this.core = new AntiBotConstants(string, server.getVersion(), platformType, this);
        messages = new LoggerAdapter2(server.getLogger());
	}

	public void disable() {
		// The core is shut down first, and the enabled flag is updated only after onDisable
		// returns.
		core.onDisable();
		enabled = disabledFlag != 0;
	}

	@Override
	public void reload() {
		// Only updates the enabled flag; no core or handler method is called here.
		enabled = enabledFlag != 0;
	}

	@Override
	public AntiBotConstants getServer() {
		return core;
	}

	/**
	 * Throws any Throwable without declaring it: the cast to T is erased, so checked exceptions
	 * pass through. The RuntimeException return type only lets callers write throw rethrow(...).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable arg) throws T {
		throw (T) arg;
	}
	/**
	 * Slot 0 holds the call site for this helper. The site is built once from the bootstrap handle
	 * with type (int, long) -> String, and every call then invokes its current target with the key
	 * and seed.
	 */
	private static String decryptSeparator(int key, long keySeed) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // A linkage failure is stored in the slot, so every later call rethrows the same
                // error without retrying.
                cache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, keySeed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    /**
     * Resolves the static method with the bootstrap signature (Lookup, String, MethodType) ->
     * Object and caches it in slot 1. Reflective failures are converted to the matching
     * LinkageError and cached, so they rethrow on each later call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(VelocityBootstrap.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cache.get();
    }
    private static MethodType bootstrapType() {
        Class<?>[] args = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, args);
    }
    /**
     * Matches a's parameters and return type, so a target built from a fits invokeExact here.
     */
    private static MethodType decryptType() {
        Class<?>[] args = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, args);
    }
    /**
     * Same pattern as decryptSeparator, using slot 2, for the text that replaces an address.
     */
    private static String decryptUnknownHost(int key, long keySeed) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, keySeed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    /**
     * Same pattern, using slot 3, for the text written before each port.
     */
    private static String decryptPortSeparator(int key, long keySeed) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(key, keySeed);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Memo cell per slot holding either a value or a LinkageError; the four slots are used by the
     * three decrypt helpers and the bootstrap handle.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(4);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int slot, Object value, LinkageError error) {
            CallSiteCache candidate = new CallSiteCache(value, error);
            // Only the first candidate stored in a slot is kept; if another thread races, the
            // winner's cell is returned, so all callers share one result.
            cells.compareAndSet(slot, null, candidate);
            return cells.get(slot);
        }

        Object get() {
            // A cached failure is rethrown on every access instead of returning a value.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        /**
         * Invokes the bootstrap with args, where args[2] must be the expected MethodType. Errors
         * pass through unchanged; any other throwable, including a wrong result kind or a target
         * type mismatch, is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object ... args) {
            Object result;
            try {
                result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return result;
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            Object result;
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                result = MethodHandles.identity((Class)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
            return result;
        }

        /**
         * Maps a reflective exception to its linkage counterpart. A LinkageError cause is returned
         * as is. Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException
         * get their matching Error, and any other exception gets IncompatibleClassChangeError. The
         * cause is set to the original cause, or to the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        /**
         * Rethrows without declaring the exception, like rethrow, so callers can write throw
         * pass(thrown).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
