/*
 * Bot check whose start, update and stop hooks register or unregister a plugin channel with the
 * proxy, and which rejects arguments of the wrong type with an IllegalArgumentException. The
 * exception texts are built lazily: each message method links a call site once through
 * CallSiteLinkage. The bootstrap wraps a static lookup in a MutableCallSite, and the target
 * decrypts one entry of encrypted, keyed by its long argument, and caches the plain text in
 * decrypted. The static initializer must size both tables before loadStrings writes into
 * encrypted, so its order of steps matters.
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
import java.security.spec.KeySpec;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ChannelRegistrar2 extends AbstractBotCheck<ChatReceiver> {

	private static int channelMessageIndex;
	private static int unregisterMessageIndex;
	private static long channelMessageKey;
	private static int indexMask;
	private static long handlerMessageKey;
	private static long seed;
	/**
	 * Cache with the same indexes as encrypted; a null slot means that entry has not been
	 * decrypted yet, and a(int, long) fills it on first use.
	 */
	private static String[] decrypted;
	private static long unregisterMessageKey;
	/**
	 * Base64 cipher texts filled by loadStrings; a(int, long) decodes the entry at the same index
	 * it then caches in decrypted.
	 */
	private static String[] encrypted;
	/**
	 * Used as the length of the ChatTypes array passed to PluginHolder.register.
	 */
	private static int noTypesLength;
	private static int encryptedCount;
	private static int decryptedCount;
	private static int handlerMessageIndex = Integer.reverse(0);

	static {
		// All three key fields use the same Long.reverse expression, so the three messages share
		// one key value.
		handlerMessageKey = Long.reverse(3396568451370087390L);
		channelMessageIndex = 64 >>> 102 | 64 << -102;
		indexMask = (-1 >>> 127 | -1 << ~127 + 1) & ~0;
		channelMessageKey = Long.reverse(3396568451370087390L);
		noTypesLength = Integer.reverse(0);
		unregisterMessageIndex = (134217728 >>> 58 | 134217728 << ~58 + 1) & ~0;
		unregisterMessageKey = Long.reverse(3396568451370087390L);
		decryptedCount = (96 >>> 133 | 96 << -133) & ~0;
		encryptedCount = Integer.reverse(-1073741824);
		// Both arrays are allocated before loadStrings runs, because it stores into encrypted by
		// index and a(int, long) later indexes into decrypted.
		decrypted = new String[decryptedCount];
		encrypted = new String[encryptedCount];
		loadStrings();
	}

	public ChannelRegistrar2(ChatReceiver chat) {
		super(chat);
	}

	@Override
	public void onStart(Object o) {
		// Starting is treated as an update with no handler, which only registers the channel.
		onUpdate(o, null);
	}

	@Override
	public void onUpdate(Object o, Object o1) {
		// A null second argument or a PluginListenerRegistrar is accepted; anything else is
		// rejected with a message that ends in its canonical class name.
		if (o1 == null || o1 instanceof PluginListenerRegistrar) {
			if (o instanceof String) {
				PluginHolder.getPlugin().getProxy().registerChannel((String) o);
				// Only when a handler was given is it also passed to PluginHolder.register,
				// together with an array of length noTypesLength.
				if (o1 != null) {
					PluginHolder.register((ChatTypes) o1, new ChatTypes[noTypesLength]);
				}
			} else {
				// The index is masked with indexMask before the message lookup; the text comes
				// from the call site linked on first use.
				throw new IllegalArgumentException(channelTypeMessage(channelMessageIndex & indexMask, channelMessageKey));
			}
		} else {
			throw new IllegalArgumentException(handlerTypeMessage(handlerMessageIndex, handlerMessageKey) + o1.getClass().getCanonicalName());
		}
	}

	@Override
	public void onStop(Object o) {
		// Does the same string check as onUpdate, but only unregisters; there is no handler
		// argument here.
		if (o instanceof String) {
			PluginHolder.getPlugin().getProxy().unregisterChannel((String) o);
		} else {
			throw new IllegalArgumentException(unregisterTypeMessage(unregisterMessageIndex, unregisterMessageKey));
		}
	}

	// Links the string call sites to the decryption method a(int, long).
	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		// Any failure while finding the target or parsing its descriptor is wrapped in a
		// RuntimeException that names the requested site and its type.
		try {
			// asType adapts the found handle to the requested type, so the target's type equals
			// the one CallSiteLinkage.site compares against args[2].
			return new MutableCallSite(lookup.findStatic(ChannelRegistrar2.class,
					new String(new byte[] { 97 }, StandardCharsets.UTF_8),
					MethodType.fromMethodDescriptorString(DescriptorText.decode("", (byte) 122, 66),
							ChannelRegistrar2.class.getClassLoader()))
					.asType(type));
		} catch (Exception e) {
			throw new RuntimeException(LinkErrorText.decode("", (byte) 122, 66) + name
					+ LinkErrorJoin.decode("", (byte) 122, 66) + type.toString(), e);
		}
	}

	// Fills the table of encrypted strings.
	private static void loadStrings() {
		try {
			seed = 8921187746833286348L;
			// The seed is XORed with the same constant that a(int, long) uses, and its eight bytes
			// become the key.
			long c = seed ^ 0xb6b715b033c79378L;
			Cipher ciph = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			byte[] ba = new byte[8];
			ba[0] = (byte) (c >>> 56);
			for (int o = 1; o < 8; o++) {
				// Shifting left by 8 times o and then unsigned right by 56 leaves byte o of c,
				// counting from the top, in the low bits; for o = 1 it is the second-highest byte,
				// so ba holds c high byte first.
				ba[o] = (byte) (c << (o * 8) >>> 56);
			}
			KeySpec ks = new DESKeySpec(ba);
			SecretKey secret = factory.generateSecret(ks);
			// Mode 2 is Cipher.DECRYPT_MODE.
			ciph.init(2, secret, new IvParameterSpec(new byte[8]));
			// The loop runs once with n at 0, and case 0 fills three slots, so encrypted needs at
			// least three.
			for (int n = 0, n2 = 1; n < n2; n++) {
				switch (n) {
				case 0:
					encrypted[0] = TextSource.decipher("", (byte) 49, 68);
					encrypted[1] = TextVault.decipher("", (byte) 49, 68);
					encrypted[2] = TextVault.decipher("", (byte) 49, 68);
				default:
					continue;
				case 2:
					encrypted[0] = TextCache.unscramble("", (byte) 49, 67);
					continue;
				case 4:
					encrypted[0] = TextCache.unmask("", (byte) 49, 69);
					continue;
				case 1:
					encrypted[0] = TextStore.unmask("", (byte) 49, 69);
					encrypted[1] = TextTable.decode("", (byte) 49, 66);
					encrypted[2] = TextPool.unmask("", (byte) 49, 69);
				}
			}
		}
		catch (Throwable exc) {
			// rethrow throws the original throwable without wrapping it, so no throws clause is
			// needed; thrown from the static initializer, it stops the class from initializing.
			throw rethrow(exc);
		}
	}

	/**
	 * Builds the key from c by XOR with two constants, packs it high byte first as loadStrings
	 * does, and decrypts the Base64-decoded entry at index a with a DES key spec.
	 */
	private static String a(int a, long c) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		long key = c ^ 0x38L ^ 0xb6b715b033c79378L;
		// There is no lock here: two threads can both decrypt the same slot, but they store equal
		// strings, because the input and key are the same.
		if (decrypted[a] == null) {
			Cipher cipher = null;
			SecretKeyFactory factory = null;
			try {
				cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
				factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			} catch (Exception e) {
				// Failure to get the cipher or the key factory becomes a RuntimeException; later
				// key or padding errors pass up as the declared checked exceptions.
				throw new RuntimeException(CipherErrorText.unmask("", (byte) 88, 69));
			}
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (key >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (key << (i * 8) >>> 56);
			}
			KeySpec dks = new DESKeySpec(keyBytes);
			SecretKey k = factory.generateSecret(dks);
			IvParameterSpec iv = new IvParameterSpec(new byte[8]);
			cipher.init(Cipher.DECRYPT_MODE, k, iv);
			decrypted[a] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[a])), StandardCharsets.UTF_8);
		}
		return decrypted[a];
	}

	/**
	 * The cast to T is unchecked and erased, so any Throwable is thrown as it is; the
	 * RuntimeException return type only lets callers write throw rethrow(...).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable exc) throws T {
		throw (T) exc;
	}

	/**
	 * Slot 0 of CallSiteLinkage.cells caches this site; the first caller builds it through
	 * bootstrapHandle and keep, and a LinkageError is cached too, so each later call rethrows it
	 * from get().
	 */
	private static String handlerTypeMessage(final int encryptionKey, final long checksum) {
		CallSiteLinkage c;
		if ((c = CallSiteLinkage.cells.get(0)) == null) {
			final MethodHandle builder;
			try {
				builder = bootstrapHandle();
				c = CallSiteLinkage.keep(0, CallSiteLinkage.site(builder, MethodHandles.lookup(), "", stringSiteType()), null);
			}
			catch (LinkageError linkageError) {
				c = CallSiteLinkage.keep(0, null, linkageError);
			}
		}
		try {
			// invokeExact needs the exact (int, long) String shape, which the String cast and the
			// argument types supply; site already checked that the target has stringSiteType().
			return (String) ((CallSite) c.get()).getTarget().invokeExact(encryptionKey, checksum);
		}
		catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	/**
	 * Slot 1 caches the bootstrap handle; failure turns reflective exceptions into matching
	 * LinkageErrors, so they can be cached and rethrown like linkage errors.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteLinkage linked;
		if ((linked = CallSiteLinkage.cells.get(1)) == null) {
			Object handle = null;
			try {
				handle = MethodHandles.lookup().findStatic(ChannelRegistrar2.class, "", bootstrapType());
				linked = CallSiteLinkage.keep(1, handle, null);
			}
			catch (ReflectiveOperationException t) {
				linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(t));
			}
			catch (LinkageError linkageError) {
				linked = CallSiteLinkage.keep(1, null, linkageError);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Matches the bootstrap's parameters (Lookup, String, MethodType), with Object as the return
	 * type.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameterTypes = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(Object.class, parameterTypes);
	}

	/**
	 * The (int, long) String type that each message site's target must have.
	 */
	private static MethodType stringSiteType() {
		Class<?>[] parameterTypes;
		return MethodType.methodType(String.class, parameterTypes = new Class[] { Integer.TYPE, Long.TYPE });
	}

	/**
	 * Same scheme as handlerTypeMessage, cached in slot 2.
	 */
	private static String channelTypeMessage(final int encryptionKey, final long checksum) {
		CallSiteLinkage c;
		if ((c = CallSiteLinkage.cells.get(2)) == null) {
			final MethodHandle builder;
			try {
				builder = bootstrapHandle();
				c = CallSiteLinkage.keep(2, CallSiteLinkage.site(builder, MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError linkageError) {
				c = CallSiteLinkage.keep(2, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) c.get()).getTarget().invokeExact(encryptionKey, checksum);
		} catch (final Throwable t) {
			throw CallSiteLinkage.pass(t);
		}
	}

	/**
	 * Same scheme again, cached in slot 3.
	 */
	private static String unregisterTypeMessage(final int encryptionKey, final long checksum) {
		CallSiteLinkage c;
		if ((c = CallSiteLinkage.cells.get(3)) == null) {
			try {
				c = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			}
			catch (LinkageError linkageError) {
				c = CallSiteLinkage.keep(3, null, linkageError);
			}
		}
		try {
			return (String) ((CallSite) c.get()).getTarget().invokeExact(encryptionKey, checksum);
		}
		catch (Throwable throwable) {
			throw CallSiteLinkage.pass(throwable);
		}
	}

	/**
	 * Holds, per slot, either a linked value or the LinkageError raised while linking it, so a
	 * failed link fails the same way on every use.
	 */
	private static final class CallSiteLinkage
	{
		/**
		 * Four slots: 0, 2 and 3 for the message sites and 1 for the bootstrap handle.
		 */
		static final AtomicReferenceArray<CallSiteLinkage> cells;
		final Object value;
		final LinkageError error;

		CallSiteLinkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinkage keep(int c, Object c2, LinkageError e) {
			// compareAndSet only fills an empty slot, so if two threads race, the first entry wins
			// and both get it back; the other freshly built holder is dropped.
			CallSiteLinkage.cells.compareAndSet(c, null, new CallSiteLinkage(c2, e));
			return CallSiteLinkage.cells.get(c);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		static Object constant(final MethodHandle builder, final Object... args) {
			try {
				if (builder.type().parameterCount() < 2 || builder.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class) args[2]).invoke(builder.invokeWithArguments(args));
			}
			catch (Error error) {
				throw error;
			}
			catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * Calls the bootstrap with (lookup, name, type) and accepts the result only if it is a
		 * CallSite whose target type equals args[2]; an Error passes through, and other throwables
		 * become a BootstrapMethodError.
		 */
		static Object site(final MethodHandle builder, final Object... args) {
			try {
				final Object result = builder.invokeWithArguments(args);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
				return result;
			}
			catch (Error error) {
				throw error;
			}
			catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
		}

		/**
		 * An existing LinkageError cause is returned directly; otherwise the error class follows
		 * the exception kind and defaults to IncompatibleClassChangeError, so a
		 * NoSuchMethodException becomes a NoSuchMethodError with the same message.
		 */
		static LinkageError failure(final ReflectiveOperationException cause) {
			if (cause.getCause() instanceof LinkageError) {
				return (LinkageError) cause.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
			if (cause instanceof IllegalAccessException) {
				error = new IllegalAccessError(cause.getMessage());
			}
			if (cause instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(cause.getMessage());
			}
			if (cause instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(cause.getMessage());
			}
			// The cause is the underlying cause when there is one, and otherwise the reflective
			// exception itself.
			error.initCause((cause.getCause() == null) ? cause : cause.getCause());
			return error;
		}

		/**
		 * Uses the same unchecked-cast throw as rethrow.
		 */
		static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
			throw (T) thrown;
		}

		static {
			cells = new AtomicReferenceArray(4);
		}
	}
}
