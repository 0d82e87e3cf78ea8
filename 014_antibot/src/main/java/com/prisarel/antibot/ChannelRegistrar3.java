/*
 * Registers and unregisters a Bukkit plugin messaging channel for the plugin returned by
 * PluginHolder, driven through onUpdate and onStop. onUpdate checks its two arguments. It then
 * registers the outgoing channel, and the incoming channel with the given listener, each only when
 * it is not yet registered; onStop removes both. Error messages for bad arguments come from
 * helpers that link a MutableCallSite once, cache it in a shared five-slot atomic array, and call
 * through it to a DES decryption that caches text per index. The static initializer must fill
 * encodedStrings before any helper runs.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

@SuppressWarnings("ALL")
public class ChannelRegistrar3 extends AbstractBotCheck<AntiBotLoader> {

	/**
	 * Key and index values built with Long.reverse or Integer.reverse at class load; onUpdate and
	 * onStop pass them, sometimes XORed or masked together, as the slot and key arguments of the
	 * message helpers. keyB, keyC and keyE share one value, and keyF, keyG and keyH share another,
	 * so all three XOR pairs in onUpdate give the same key.
	 */
	private static long keyA = Long.reverse(7931304689136174720L);
	/**
	 * Java keeps only the low five bits of an int shift distance, so 120 acts as 24 and -120 as 8:
	 * 2^26 >>> 24 is 4 and 2^26 << 8 overflows to 0, giving 4, the same length as encodedStrings.
	 */
	private static int cacheSize = 67108864 >>> 120 | 67108864 << -120;
	private static long keyB = Long.reverse(7210728748756895360L);
	private static long keyC = Long.reverse(7210728748756895360L);
	private static int keyD = Integer.reverse(-1073741824);

	private static long desSeed;
	private static int errorIndex = Integer.reverse(0);
	private static long keyF = Long.reverse(720575940379279360L);
	private static int ofsP = Integer.reverse(1073741824);
	private static long keyG = Long.reverse(720575940379279360L);
	private static long keyH = Long.reverse(720575940379279360L);

	/**
	 * Decrypted text per index, null until a fills that slot.
	 */
	private static String[] decryptCache = new String[cacheSize];
	private static int encodedSize = Integer.reverse(536870912);
	private static long keyE = Long.reverse(7210728748756895360L);
	private static int maskT = Integer.reverse(-1);
	/**
	 * As with cacheSize, 145 acts as 17 and -145 as 15, so this is 1 | 0 = 1; ofsP reverses to 2,
	 * errorIndex to 0 and keyD & maskT to 3, giving slots 0 to 3.
	 */
	private static int keyM = 131072 >>> 145 | 131072 << ~145 + 1;
	/**
	 * Base64 ciphertexts, filled by initStrings at class load.
	 */
	private static String[] encodedStrings = new String[encodedSize];

	public ChannelRegistrar3(AntiBotLoader loader) {
		super(loader);
	}

	@Override
	public void onStart(Object channelName) {
		// Every call fails; this check has no start step.
		throw new UnsupportedOperationException();
	}

	@Override
	public void onUpdate(Object channelName, Object listener) {
		// The null test comes first so the later branch can safely call listener.getClass().
		if (listener == null) {
			throw new IllegalArgumentException(nullListenerMessage(errorIndex, keyB ^ keyF));
		} else if (!(listener instanceof PluginMessageListener)) {
			// With a non-listener object, slot 1 is decrypted and the object's canonical class
			// name is appended to it.
			throw new IllegalArgumentException(listenerTypeMessage(keyM, keyE ^ keyG) + listener.getClass().getCanonicalName());
		} else if (!(channelName instanceof String)) {
			throw new IllegalArgumentException(channelTypeMessage(ofsP, keyC ^ keyH));
		} else {
			String name = (String) channelName;
			Plugin plugin = PluginHolder.getPlugin();
			Messenger messenger = plugin.getServer().getMessenger();
			// Testing before registering lets onUpdate be called repeatedly for the same name
			// without registering twice.
			if (!messenger.isOutgoingChannelRegistered(plugin, name)) {
				messenger.registerOutgoingPluginChannel(plugin, name);
			}

			// When the incoming channel is already registered, the listener passed now is not
			// attached.
			if (!messenger.isIncomingChannelRegistered(plugin, name)) {
				messenger.registerIncomingPluginChannel(plugin, name, (PluginMessageListener) listener);
			}

		}
	}

	@Override
	public void onStop(Object channelName) {
		// Only the type is checked; a name that was never registered still goes on to the
		// unregister calls.
		if (!(channelName instanceof String)) {
			throw new IllegalArgumentException(unregisterChannelTypeMessage(keyD & maskT, keyA));
		}

		String name = (String) channelName;
		Plugin plugin = PluginHolder.getPlugin();
		Messenger messenger = plugin.getServer().getMessenger();
		messenger.unregisterIncomingPluginChannel(plugin, name);
		messenger.unregisterOutgoingPluginChannel(plugin, name);
	}

	/**
	 * Holds either a linked value or the LinkageError from linking it, so a failed link is
	 * remembered and rethrown on every later use.
	 */
	private static final class CallSiteLinker {
		final Object value;
		final LinkageError error;
		/**
		 * Slot 1 holds the bootstrap handle; slots 0, 2, 3 and 4 hold the call sites of the four
		 * message helpers.
		 */
		static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(5);

		CallSiteLinker(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet keeps the first stored result when threads race, and the method returns
		 * whatever the cell then holds, not necessarily this call's result.
		 */
		static CallSiteLinker keep(final int cell, final Object value, final LinkageError error) {
			cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) { throw error; }
			return value;
		}

		/**
		 * args are (lookup, name, type); the result must be a CallSite whose target type equals
		 * args[2]. Errors pass through unchanged and other throwables are wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(final MethodHandle bootstrap, final Object... args) {
			try {
				final Object made = bootstrap.invokeWithArguments(args);
				if (!(made instanceof CallSite)) { throw new ClassCastException(); }
				if (!((CallSite) made).getTarget().type().equals(args[2])) { throw new WrongMethodTypeException(); }
				return made;
			} catch (final Error e) {
				throw e;
			} catch (final Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * Requires a bootstrap whose first parameter is a Lookup, then passes its result through
		 * an identity handle for the class in args[2], which casts it to that type.
		 */
		static Object constant(final MethodHandle bootstrap, final Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (final Error e) {
				throw e;
			} catch (final Throwable e) {
				throw new BootstrapMethodError(e);
			}
		}

		/**
		 * Maps a reflective exception to the matching LinkageError subtype, with
		 * IncompatibleClassChangeError as the fallback. An existing LinkageError cause is returned
		 * as is.
		 */
		static LinkageError failure(final ReflectiveOperationException e) {
			if (e.getCause() instanceof LinkageError) { return (LinkageError) e.getCause(); }
			LinkageError error = new IncompatibleClassChangeError(e.getMessage());
			if (e instanceof IllegalAccessException) {
				error = new IllegalAccessError(e.getMessage());
			}
			if (e instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(e.getMessage());
			}
			if (e instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(e.getMessage());
			}
			error.initCause(e.getCause() == null ? e : e.getCause());
			return error;
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(final Throwable e) throws T {
			throw (T) e;
		}
	}

	/**
	 * Finds a static method of this class from a name and a descriptor, adapts it to the requested
	 * type and wraps it in a MutableCallSite. Any failure becomes a RuntimeException naming the
	 * call name and type.
	 */
	private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
		try {
			return new MutableCallSite(lookup.findStatic(
					ChannelRegistrar3.class,
					new String(new byte[] { 97 }, StandardCharsets.UTF_8),
					MethodType.fromMethodDescriptorString(
							Descriptor.decode("", (byte) 94, 68),
							ChannelRegistrar3.class.getClassLoader())).asType(type));
		} catch (final Exception e) {
			throw new RuntimeException(StringDecoder09.decode("", (byte) 94, 69) + name
					+ PipelineHelper.decode("", (byte) 94, 67) + type.toString(), e);
		}
	}

	/**
	 * Sets desSeed, derives a 64-bit key from it by XOR and initialises a DES decrypt cipher with
	 * an all-zero IV. Then it fills encodedStrings.
	 */
	private static void initStrings() {
		desSeed = 99178783132977190L;
		long key = desSeed ^ 0x670813dead1d12f4L;
		Cipher cipher;
		SecretKeyFactory keyFactory;
		try {
			cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
			keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw rethrow(e);
		}
		byte[] keyBytes = new byte[8];
		// Byte 0 is the top eight bits; shifting left by k*8 and then right by 56 takes the k-th
		// byte from the top, so the key is laid out big-endian.
		keyBytes[0] = (byte) (key >>> 56);
		for (int k = 1; k < 8; k++)
			keyBytes[k] = (byte) (key << k * 8 >>> 56);
		try {
			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
					new IvParameterSpec(new byte[8]));
		} catch (InvalidKeyException | InvalidKeySpecException | InvalidAlgorithmParameterException e) {
			throw rethrow(e);
		}

		int h = 1;
		// With h at 1 the body runs once, for i = 0, which fills all four entries.
		for (int i = 0; i < h; i++) {
			switch (i) {
			case 0: {
				encodedStrings[0] = StringDecoder8.decode("", (byte) 46, 65);
				encodedStrings[1] = StringDecoder9.decode("", (byte) 46, 67);
				encodedStrings[2] = StringDecoder6.decode("", (byte) 46, 67);
				encodedStrings[3] = StringDecoder109.decode("", (byte) 46, 66);
				break;
			}

			case 1: {
				encodedStrings[0] = StringDecoder10.decode("", (byte) 46, 69);
				encodedStrings[1] = ErrorMessages.decode("", (byte) 46, 66);
				encodedStrings[2] = StringDecoder05.decode("", (byte) 46, 67);
				encodedStrings[3] = ErrorMessages.decipher("", (byte) 46, 65);
				break;
			}

			case 2: {
				encodedStrings[0] = Descriptor.decipher("", (byte) 46, 70);
				break;
			}

			case 4: {
				encodedStrings[0] = StringDecoder3.decode("", (byte) 46, 66);
				break;
			}

			default: {
				break;
			}
			}
		}
	}

	// Decrypts and caches the string at the given index; found by name through bootstrap.
	private static String a(int index, final long key) throws InvalidAlgorithmParameterException,
			InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// The caller's key is XORed with two fixed constants before being split into DES key
		// bytes.
		final long k = key ^ 0x50L ^ 0x670813dead1d12f4L;
		// The cache check means each index is decrypted at most once in single-threaded use; later
		// calls return the stored string.
		if (decryptCache[index] == null) {
			Cipher cipher;
			SecretKeyFactory keyFactory;
			try {
				cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
				keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(PipelineHelper.decipher("", (byte) 27, 66));
			}
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (k >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (k << i * 8 >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
					new IvParameterSpec(new byte[8]));
			// Base64-decodes the entry, decrypts it and reads the plaintext as UTF-8.
			decryptCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
					StandardCharsets.UTF_8);
		}
		return decryptCache[index];
	}

	private static String nullListenerMessage(final int slot, final long key) {
		// On the first call, cell 0 is linked through the bootstrap handle; a LinkageError is
		// stored, so later calls rethrow it instead of relinking.
		CallSiteLinker cell = CallSiteLinker.cells.get(0);
		if (cell == null) {
			try {
				cell = CallSiteLinker.keep(0,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
						null);
			} catch (final LinkageError e) {
				cell = CallSiteLinker.keep(0, null, e);
			}
		}
		try {
			// invokeExact needs the target type to be exactly (int, long) String, which site
			// already checked against decryptType.
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(slot, key);
		} catch (final Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Cached in cell 1; a reflective failure is first converted through failure so the cell always
	 * stores a LinkageError.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteLinker cell = CallSiteLinker.cells.get(1);
		if (cell == null) {
			try {
				cell = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ChannelRegistrar3.class, "", bootstrapType()), null);
			} catch (final ReflectiveOperationException e) {
				cell = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
			} catch (final LinkageError e) {
				cell = CallSiteLinker.keep(1, null, e);
			}
		}
		return (MethodHandle) cell.get();
	}

	private static MethodType bootstrapType() {
		final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType decryptType() {
		final Class<?>[] parameters = { int.class, long.class };
		return MethodType.methodType(String.class, parameters);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	static	{
		initStrings();
	}

	/**
	 * Same linking pattern as nullListenerMessage, using cell 2.
	 */
	private static String listenerTypeMessage(final int slot, final long key) {
		CallSiteLinker cell = CallSiteLinker.cells.get(2);
		if (cell == null) {
			try {
				cell = CallSiteLinker.keep(2,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
						null);
			} catch (final LinkageError e) {
				cell = CallSiteLinker.keep(2, null, e);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(slot, key);
		} catch (final Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Same pattern, using cell 4.
	 */
	private static String unregisterChannelTypeMessage(final int slot, final long key) {
		CallSiteLinker cell = CallSiteLinker.cells.get(4);
		if (cell == null) {
			try {
				cell = CallSiteLinker.keep(4,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
						null);
			} catch (final LinkageError e) {
				cell = CallSiteLinker.keep(4, null, e);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(slot, key);
		} catch (final Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}

	/**
	 * Same pattern, using cell 3.
	 */
	private static String channelTypeMessage(final int slot, final long key) {
		CallSiteLinker cell = CallSiteLinker.cells.get(3);
		if (cell == null) {
			try {
				cell = CallSiteLinker.keep(3,
						CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
						null);
			} catch (final LinkageError e) {
				cell = CallSiteLinker.keep(3, null, e);
			}
		}
		try {
			return (String) ((CallSite) cell.get()).getTarget().invokeExact(slot, key);
		} catch (final Throwable e) {
			throw CallSiteLinker.pass(e);
		}
	}
}
