/*
 * Tears down a proxy plugin at runtime. unloadPlugin calls its disable hook, closes its logger
 * handlers, unregisters its listeners, commands and tasks, stops its executor and threads, removes
 * leftover entries from the plugin manager's private maps by reflection, and closes its class
 * loader. Log prefixes and reflected field names are not literals: each comes from one of the nine
 * ...Site methods, which lazily link a MutableCallSite through bootstrap to the caching decryptor
 * a. The static initializer must run first, since it sets the index and key arguments those sites
 * receive, sizes both string arrays and fills the encrypted one.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.guava.common.collect.Multimap;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Handler;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;

/**
 * Only static members; every step of an unload runs inside the single unloadPlugin call, with no
 * per-plugin state kept between calls.
 */
public class PluginUnloader {

	private static long pluginKeyA;
	private static long threadJoinMillis;
	private static int threadOffsetA;
	private static int closeArgCount;
	private static long commandsKeyB;
	private static int warningOffset;
	private static long closingKeyB;
	private static int commandMapOffset;
	/**
	 * Decrypted strings by pool index; a slot stays null until a first decrypts it, after which
	 * the same String is returned.
	 */
	private static String[] decryptedCache;
	private static int emptyArgCount;
	private static long listenerMapKey;
	private static long commandMapKeyA;
	private static long closingKeyA;
	private static long listenersKeyA;
	private static int closeMask;
	private static long warningKeyA;
	private static int commandsOffset;
	private static long warningKeyB;
	private static int warningArgCount;
	private static int poolSize;
	/**
	 * Base64 ciphertexts by pool index, written by initStringPool and read by a.
	 */
	private static String[] encryptedStrings;
	private static long threadKeyB;
	private static int closeOffset;
	private static int encryptedPoolSize;
	private static int threadArgCount;
	private static int listenersMaskValue;
	private static long commandMapKeyB;
	private static long closeKey;
	private static long stringKey;
	private static int listenerMapOffset;
	private static int listenerMapMask;
	private static long pluginKeyB;
	private static long commandsKeyA;
	private static long threadKeyA;
	private static int closingOffset;
	private static int closingArgCount;
	private static int listenersMask;
	/**
	 * Initialized at its declaration, which runs before the static block below because static
	 * initializers execute in textual order.
	 */
	private static int pluginOffset = Integer.reverse(0);

	static {
		// Each site receives an index plus a key, passed either as the XOR of an A/B pair or as a
		// masked value, so both halves of a pair must be kept together.
		pluginKeyA = Long.reverse(3867975413463714775L);
		pluginKeyB = Long.reverse(6917529027641081856L);
		emptyArgCount = Integer.reverse(0);
		threadJoinMillis = Long.reverse(855683929200394240L);
		threadOffsetA = (Integer.MIN_VALUE >>> 223 | Integer.MIN_VALUE << -223) & ~0;
		threadKeyA = Long.reverse(3867975413463714775L);
		threadKeyB = Long.reverse(6917529027641081856L);
		threadArgCount = 0 >>> 117 | 0 << ~117 + 1;
		commandMapOffset = Integer.reverse(1073741824);
		commandMapKeyA = Long.reverse(3867975413463714775L);
		commandMapKeyB = Long.reverse(6917529027641081856L);
		warningOffset = (1536 >>> 9 | 1536 << ~9 + 1) & ~0;
		warningKeyA = Long.reverse(3867975413463714775L);
		warningKeyB = Long.reverse(6917529027641081856L);
		warningArgCount = Integer.reverse(0);
		listenersMask = 1073741824 >>> 156 | 1073741824 << ~156 + 1;
		listenersMaskValue = Integer.reverse(-1);
		listenersKeyA = Long.reverse(6173818422677408727L);
		commandsOffset = (10240 >>> 203 | 10240 << ~203 + 1) & ~0;
		commandsKeyA = Long.reverse(3867975413463714775L);
		commandsKeyB = Long.reverse(6917529027641081856L);
		listenerMapOffset = Integer.reverse(1610612736);
		listenerMapMask = -1 >>> 86 | -1 << -86;
		listenerMapKey = Long.reverse(6173818422677408727L);
		closingOffset = 469762048 >>> 154 | 469762048 << -154;
		closingKeyA = Long.reverse(3867975413463714775L);
		closingKeyB = Long.reverse(6917529027641081856L);
		closingArgCount = 0 >>> 124 | 0 << ~124 + 1;
		closeOffset = 16777216 >>> 213 | 16777216 << -213;
		closeMask = (-1 >>> 4 | -1 << -4) & ~0;
		closeKey = Long.reverse(6173818422677408727L);
		closeArgCount = 0 >>> 87 | 0 << ~87 + 1;
		poolSize = Integer.reverse(-1879048192);
		encryptedPoolSize = Integer.reverse(-1879048192);
		// Both arrays must exist before initStringPool writes into encryptedStrings and before a
		// reads either one.
		decryptedCache = new String[poolSize];
		encryptedStrings = new String[encryptedPoolSize];
		// Must stay last in the block, since it depends on the arrays created just above.
		initStringPool();
	}

	// Decrypts (and caches) the pooled string at the given index; looked up by name from bootstrap.
	private static String a(int index, long keyHash) throws InvalidAlgorithmParameterException, InvalidKeyException,
			InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {

		// The key is rebuilt from the caller's value on every call, but it only matters on a cache
		// miss.
		long key = keyHash ^ 6L ^ 0x18e31b6d0976c33aL;
		if (decryptedCache[index] == null) {
			Cipher cipher;
			SecretKeyFactory factory;
			try {
				cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
				factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			}
			catch (Exception e) {
				// Failure to obtain the cipher or key factory becomes an unchecked exception, so
				// callers see no checked exception from this step.
				throw new RuntimeException(StringDecoder4.decodeBlock("", (byte) 0, 66));
			}
			// Splits the long into eight bytes, most significant first: for key
			// 0x0102030405060708, keyBytes[0] is 0x01 and i = 3 shifts left 24 bits then right 56,
			// giving 0x04.
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (key >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (key << (i * 8) >>> 56);
			}
			DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
			SecretKey secretKey = factory.generateSecret(desKeySpec);
			// The IV is eight zero bytes, matching the eight-byte block size of the DES key built
			// above.
			cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
			// Decodes the Base64 text, decrypts it and reads the plaintext as UTF-8; a bad pool
			// entry throws here and leaves the slot null, so a later call retries.
			decryptedCache[index] = new String(
					cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
					StandardCharsets.UTF_8);
		}
		return decryptedCache[index];
	}

	private static void initStringPool() {
		try {
			// Sets the pool key once here rather than in a field initializer.
			stringKey = -1454435198225369684L;
			long key = stringKey ^ 0x18e31b6d0976c33aL;
			Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (key >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (key << i * 8 >>> 56);
			}
			DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
			SecretKey secretKey = factory.generateSecret(desKeySpec);
			cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
			// With numStrings at 1 the loop body runs once, with i = 0.
			int numStrings = 1;
			for (int i = 0; i < numStrings; i++) {
				switch (i) {
					case 0: {
						// Writes indices 0 through 8, so encryptedStrings must hold at least nine
						// entries or this throws ArrayIndexOutOfBoundsException.
						encryptedStrings[0] = PoolDecoder.decode("", (byte) 99, 65);
						encryptedStrings[1] = PoolSource.decode("", (byte) 99, 65);
						encryptedStrings[2] = PoolSource.decodeSlice("", (byte) 99, 68);
						encryptedStrings[3] = TextDecoder.decodeChunk("", (byte) 99, 67);
						encryptedStrings[4] = StringDecoderA2.decode("", (byte) 99, 65);
						encryptedStrings[5] = EntryDecoder.decodeChunk("", (byte) 99, 67);
						encryptedStrings[6] = ValueDecoder.decodeChunk("", (byte) 99, 67);
						encryptedStrings[7] = RecordDecoder.decodeSegment("", (byte) 99, 69);
						encryptedStrings[8] = LineDecoder.decodeChunk("", (byte) 99, 67);
						break;
					}
					case 1: {
						encryptedStrings[0] = StringDecoderA2.decodeSegment("", (byte) 99, 69);
						encryptedStrings[1] = PoolSource.decode("", (byte) 99, 65);
						encryptedStrings[2] = WordDecoder.decodeSlice("", (byte) 99, 68);
						encryptedStrings[3] = StringDecoderK.decodeSegment("", (byte) 99, 69);
						encryptedStrings[4] = TokenDecoder.decodeSlice("", (byte) 99, 68);
						encryptedStrings[5] = PieceDecoder.decode("", (byte) 99, 65);
						encryptedStrings[6] = PartDecoder.decodeFragment("", (byte) 99, 70);
						encryptedStrings[7] = StringDecoderK.decodeChunk("", (byte) 99, 67);
						encryptedStrings[8] = StringDecoderK.decodeChunk("", (byte) 99, 67);
						break;
					}
					case 2: {
						encryptedStrings[0] = UnitDecoder.decodeFragment("", (byte) 99, 70);
						break;
					}
					case 4: {
						encryptedStrings[0] = StringDecoderA2.decodeChunk("", (byte) 99, 67);
						break;
					}
					default:
						break;
				}
			}
		}
		catch (Throwable t) {
			// Rethrows the original throwable without wrapping; leaving a static initializer, a
			// non-Error then surfaces as ExceptionInInitializerError.
			throw rethrow(t);
		}
	}

	public static void unloadPlugin(Plugin plugin) {
		PluginManager pluginManager = ProxyServer.getInstance().getPluginManager();
		// Captured first because this loader is the identity used later to match the plugin's
		// threads and commands.
		ClassLoader classLoader = plugin.getClass().getClassLoader();
		// onDisable and the handler loop share one try, so if onDisable throws the handlers stay
		// open, yet the unload still goes on.
		try {
			// disable the plugin
			plugin.onDisable();

			// close the plugin logger handlers
			for (Handler handler : plugin.getLogger().getHandlers()) {
				handler.close();
			}
		} catch (Throwable t) {
			// Errors are logged with a site-supplied prefix plus the plugin name and never abort
			// the unload.
			Logger2.logError(pluginSite(pluginOffset, pluginKeyA ^ pluginKeyB) + plugin.getDescription().getName(), t,
					new Object[emptyArgCount]);
		}

		// unregister listeners and commands
		pluginManager.unregisterListeners(plugin);
		// The public unregister calls run first; the reflective passes below remove entries these
		// calls leave behind.
		pluginManager.unregisterCommands(plugin);

		// cancel tasks
		ProxyServer.getInstance().getScheduler().cancel(plugin);

		// shutdown executor
		plugin.getExecutorService().shutdownNow();

		// close threads
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// A thread matches only when its own class was defined by the plugin's loader; a plain
			// java.lang.Thread running plugin code has a different loader and is skipped.
			if (thread.getClass().getClassLoader() == classLoader) {
				try {
					thread.interrupt();
					// Waits at most threadJoinMillis; under Thread.join a value of zero would mean
					// waiting with no limit.
					thread.join(threadJoinMillis);
					// A thread still alive gets one more interrupt, with no further wait.
					if (thread.isAlive()) {
						thread.interrupt();
					}
				} catch (Throwable t) {
					// Each thread's failure is logged on its own, so the loop still reaches the
					// remaining threads.
					Logger2.logError(threadSite(threadOffsetA, threadKeyA ^ threadKeyB) + plugin.getDescription().getName(), t,
							new Object[threadArgCount]);
				}
			}
		}

		try {
			// getDeclaredField throws NoSuchFieldException when the manager lacks the named field;
			// the catch below logs it and skips this pass.
			Field commandMapField = PluginManager.class.getDeclaredField(commandMapSite(commandMapOffset, commandMapKeyA ^ commandMapKeyB));
			commandMapField.setAccessible(true);
			Map<?, Command> commandMap = ((Map<?, Command>) commandMapField.get(pluginManager));
			// An explicit iterator is needed because it.remove is the legal way to drop entries
			// during traversal; removing through the map here could throw
			// ConcurrentModificationException.
			for (Iterator<? extends Map.Entry<?, Command>> it = commandMap.entrySet().iterator(); it.hasNext();) {
				Command command = it.next().getValue();
				// Every map entry is tested, so aliases that map to the plugin's command object
				// are removed as well.
				if (command.getClass().getClassLoader() == classLoader) {
					it.remove();
				}
			}
		} catch (Throwable t) {
			Logger2.logError(warningSite(warningOffset, warningKeyA ^ warningKeyB) + plugin.getDescription().getName(), t,
					new Object[warningArgCount]);
		}

		// The three removals share one try: if the first field lookup fails, the two later maps
		// are left untouched.
		try {
			Field listenersByPluginField = PluginManager.class.getDeclaredField(listenersSite(listenersMask & listenersMaskValue, listenersKeyA));
			listenersByPluginField.setAccessible(true);
			Map<?, Plugin> listeners = ((Map<?, Plugin>) listenersByPluginField.get(pluginManager));
			listeners.values().remove(plugin);

			Field commandsByPluginField = PluginManager.class.getDeclaredField(commandsSite(commandsOffset, commandsKeyA ^ commandsKeyB));
			commandsByPluginField.setAccessible(true);
			Multimap<Plugin, ?> commandsByPlugin = ((Multimap<Plugin, ?>) commandsByPluginField.get(pluginManager));
			// removeAll clears every value under the plugin key and does nothing if the key is
			// absent.
			commandsByPlugin.removeAll(plugin);

			// The field name for this map comes from listenerMapSite.
			Field commandMapByPluginField = PluginManager.class.getDeclaredField(listenerMapSite(listenerMapOffset & listenerMapMask, listenerMapKey));
			commandMapByPluginField.setAccessible(true);
			Multimap<Plugin, ?> commandMapByPlugin = ((Multimap<Plugin, ?>) commandMapByPluginField.get(pluginManager));
			commandMapByPlugin.removeAll(plugin);
		} catch (Throwable t) {
			Logger2.logError(closingSite(closingOffset, closingKeyA ^ closingKeyB) + plugin.getDescription().getName(), t,
					new Object[closingArgCount]);
		}

		// close class loader
		if (classLoader instanceof URLClassLoader) {
			try {
				((URLClassLoader) classLoader).close();
			} catch (Throwable t) {
				// A close failure is logged after the rest of the unload has already finished.
				Logger2.logError(closeSite(closeOffset & closeMask, closeKey) + plugin.getDescription().getName(), t,
						new Object[closeArgCount]);
			}
		}
	}

	// Links the string call sites to the decrypting method.
	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		try {
			// Resolves the static decryptor by name and a descriptor from StringDecoderK, adapts
			// it with asType to the requested type, and returns a MutableCallSite targeting it.
			return new MutableCallSite(lookup.findStatic(PluginUnloader.class,
					new String(new byte[]{97}, StandardCharsets.UTF_8),
					MethodType.fromMethodDescriptorString(StringDecoderK.decodeSlice("", (byte) 33, 68),
							PluginUnloader.class.getClassLoader()))
					.asType(type));
		} catch (Exception e) {
			// Lookup failures are rethrown with the requested name and type in the message,
			// keeping the original as cause.
			throw new RuntimeException(StringDecoderF2.decodeSlice("", (byte) 33, 68) + name
					+ StringDecoderA2.decode("", (byte) 33, 65) + type.toString(), e);
		}
	}

	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// The cast to T is erased, so the original throwable, checked or not, is thrown unchanged;
		// the return type lets callers write throw rethrow(t) so the compiler sees the path end.
		throw (T) thrown;
	}

	// Each site resolves an encrypted string through a lazily linked call site.
	private static String pluginSite(int index, long key) {
		// Slot 0; on the first call the site is linked and recorded, later calls reuse the record.
		CallSiteLink linked = CallSiteLink.cells.get(0);
		if (linked == null) {
			try {
				// site checks that the bootstrap returns a CallSite whose target type equals
				// siteType before it is kept.
				linked = CallSiteLink.keep(0, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				// A linkage failure is recorded too, so every later call rethrows that same error
				// from get instead of linking again.
				linked = CallSiteLink.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the target to be exactly (int, long) String, which site has
			// already verified.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLink.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Slot 1 holds the bootstrap handle shared by all nine sites, which use slots 0 and 2
		// through 9.
		CallSiteLink linked = CallSiteLink.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteLink.keep(1,
						MethodHandles.lookup().findStatic(PluginUnloader.class, "", bootstrapType()),
						null);
			} catch (ReflectiveOperationException error) {
				// Reflective failures are turned into LinkageErrors so they can be recorded like
				// any other link failure.
				linked = CallSiteLink.keep(1, null, CallSiteLink.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteLink.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		// Matches bootstrap's own signature, (Lookup, String, MethodType) returning Object.
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType siteType() {
		// Matches a: an int index and a long key returning String.
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	private static String threadSite(int index, long key) {
		// Slot 2, used when logging a failed thread stop.
		CallSiteLink linked = CallSiteLink.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteLink.keep(2, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLink.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLink.pass(thrown);
		}
	}

	private static String commandMapSite(int index, long key) {
		// Slot 3, supplying the name of the command map field.
		CallSiteLink linked = CallSiteLink.cells.get(3);
		if (linked == null) {
			try {
				linked = CallSiteLink.keep(3, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLink.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLink.pass(thrown);
		}
	}

	private static String warningSite(int index, long key) {
		// Slot 4, used when logging a failed command map cleanup.
		CallSiteLink linked = CallSiteLink.cells.get(4);
		if (linked == null) {
			try {
				linked = CallSiteLink.keep(4, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLink.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLink.pass(thrown);
		}
	}

	private static String listenersSite(int index, long key) {
		// Slot 5, supplying the name of the listener map field.
		CallSiteLink linked = CallSiteLink.cells.get(5);
		if (linked == null) {
			try {
				linked = CallSiteLink.keep(5, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLink.keep(5, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLink.pass(thrown);
		}
	}

	private static String commandsSite(int index, long key) {
		// Slot 6, supplying the name of the commands-by-plugin field.
		CallSiteLink linked = CallSiteLink.cells.get(6);
		if (linked == null) {
			try {
				linked = CallSiteLink.keep(6, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLink.keep(6, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLink.pass(thrown);
		}
	}

	private static String listenerMapSite(int index, long key) {
		// Slot 7, supplying the name of the third map cleared during unload.
		CallSiteLink linked = CallSiteLink.cells.get(7);
		if (linked == null) {
			try {
				linked = CallSiteLink.keep(7, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLink.keep(7, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLink.pass(thrown);
		}
	}

	private static String closingSite(int index, long key) {
		// Slot 8, used when logging a failed reflective map cleanup.
		CallSiteLink linked = CallSiteLink.cells.get(8);
		if (linked == null) {
			try {
				linked = CallSiteLink.keep(8, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLink.keep(8, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLink.pass(thrown);
		}
	}

	private static String closeSite(int index, long key) {
		// Slot 9, used when logging a failed class loader close.
		CallSiteLink linked = CallSiteLink.cells.get(9);
		if (linked == null) {
			try {
				linked = CallSiteLink.keep(9, CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLink.keep(9, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLink.pass(thrown);
		}
	}

	/**
	 * Records the outcome of one link attempt: either a value or the LinkageError that linking
	 * produced.
	 */
	private static final class CallSiteLink {
		static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(10);

		final Object value;
		final LinkageError error;

		CallSiteLink(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLink keep(int index, Object value, LinkageError error) {
			// compareAndSet writes only into an empty slot, and the slot is read back afterwards,
			// so a thread that loses a race gets the winner's record, not its own.
			cells.compareAndSet(index, null, new CallSiteLink(value, error));
			return cells.get(index);
		}

		Object get() {
			if (error != null) {
				// A recorded error is thrown again on every call.
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle boot, Object... args) {
			try {
				Object site = boot.invokeWithArguments(args);
				if (!(site instanceof CallSite)) {
					throw new ClassCastException();
				}
				// args[2] is the MethodType requested by the caller; a mismatch raises
				// WrongMethodTypeException, which is then wrapped below.
				if (!((CallSite) site).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return site;
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		static Object constant(MethodHandle boot, Object... args) {
			try {
				// The bootstrap must take a Lookup first and at least two parameters, or linking
				// fails at once.
				if (boot.type().parameterCount() < 2
						|| boot.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				// The identity handle for the class in args[2] checks that the bootstrap result
				// fits that type, and a mismatch is wrapped as BootstrapMethodError.
				return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		static LinkageError failure(ReflectiveOperationException error) {
			// A cause that is already a LinkageError is returned as is.
			if (error.getCause() instanceof LinkageError) {
				return (LinkageError) error.getCause();
			}

			// Defaults to IncompatibleClassChangeError; the checks below replace it, so a
			// NoSuchMethodException becomes NoSuchMethodError with the same message.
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

			// The new error gets the original cause, or the exception itself when it has none; it
			// is freshly built, so initCause is called only once.
			result.initCause(error.getCause() == null ? error : error.getCause());
			return result;
		}

		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
			// Same erased cast as rethrow, throwing the given throwable unchanged.
			throw (T) throwable;
		}
	}
}
