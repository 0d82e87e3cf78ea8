/*
 * Adds a packet-intercepting Netty handler to each joining player's channel when that player's
 * connection still needs verification. The handler is placed before a named handler in the
 * pipeline, and both names come from an encrypted string table. If the named handler is missing,
 * the connection is asked for an address instead, with a message from the same table. Each string
 * is Base64-decoded, decrypted with an 8-byte key built from a 64-bit value through DESKeySpec and
 * a zero IV, then cached. The decryption is reached through call sites that are resolved once and
 * shared in a four-slot atomic array.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;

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
import java.util.NoSuchElementException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.player.PlayerJoinEvent;

class AntiBotPlayerListener implements PluginListener {

	/**
	 * Supplies the stopped flag, the player-to-channel lookup and the host's player manager; the
	 * handler is passed to every interceptor created on join.
	 */
	final ChannelInjector plugin;
	final VerificationHandler handler;

	/**
	 * Lazily filled cache of decrypted strings, indexed like encryptedStrings; both arrays get
	 * length 3 from the static block.
	 */
	private static String[] strings;
	private static String[] encryptedStrings;
	private static long firstFontSize, firstFontNameKey, cipherSeed, decryptedCacheSize, stringKey, commandMapKey;
	/**
	 * injectIndex works out to 0, because shifting zero in either direction leaves zero.
	 */
	private static int aliasSeparatorIndex, injectIndex = 0 >>> 182 | 0 << ~ 182 + 1, inputOffset, errorMessageIndex, commandMapKeyLow, encryptedTableSize2;

	static {
		// The two key pairs are built from the same two constants, so stringKey ^ firstFontNameKey
		// equals firstFontSize ^ commandMapKey, and the pipeline-name and handler-name lookups
		// pass the same key.
		stringKey = Long.reverse(-8729729611322698451L);
		firstFontNameKey = Long.reverse(-7926335344172072960L);
		// Bit reversal moves the sign bit to bit 0, giving 1; likewise 1073741824 (bit 30)
		// reverses to 2, -1 stays -1, and -1073741824 (bits 30 and 31) reverses to 3.
		errorMessageIndex = Integer.reverse(Integer.MIN_VALUE);
		firstFontSize = Long.reverse(-8729729611322698451L);
		commandMapKey = Long.reverse(-7926335344172072960L);
		commandMapKeyLow = Integer.reverse(1073741824);
		inputOffset = Integer.reverse(-1);
		decryptedCacheSize = Long.reverse(1502448742063068461L);
		// Shift counts are taken mod 32, so 48 >>> 4 is 3 and 48 << 28 overflows to 0, leaving 3.
		encryptedTableSize2 = (48 >>> 164 | 48 << -164) & ~0;
		aliasSeparatorIndex = Integer.reverse(-1073741824);

		strings = new String[encryptedTableSize2];
		encryptedStrings = new String[aliasSeparatorIndex];
		// Must run after both arrays are allocated, since it writes into encryptedStrings.
		initStrings();
	}

	AntiBotPlayerListener(final ChannelInjector plugin, final VerificationHandler handler) {
		this.plugin = plugin;
		this.handler = handler;
	}

	private static void initStrings() {
		try {
			cipherSeed = -5428130757771814047L;
			long keySeed = cipherSeed ^ 0x28ac894a1324f53cL;
			Cipher cipher = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
			SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
			// key bytes are the seed's bytes, most significant first
			byte[] keyBytes = new byte[8];
			// Splits the 64-bit seed into 8 bytes, most significant first; shifting left by i*8
			// and then right by 56 isolates byte i.
			keyBytes[0] = (byte) (int) (keySeed >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (int) (keySeed << i * 8 >>> 56);
			}
			SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
			IvParameterSpec ivParamSpec = new IvParameterSpec(new byte[8]);
			cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParamSpec);

			int lim = 1;
			// With lim at 1, the loop visits index 0 once, and case 0 fills all three slots.
			for (int index = 0; index < lim; ++index) {
				switch (index) {
				case 0:
					encryptedStrings[0] = StringDecrypterC.decode("", (byte) 85, 66);
					encryptedStrings[1] = ProtocolStrings.decodeEntry("", (byte) 85, 70);
					encryptedStrings[2] = EncodedTextM.decode("", (byte) 85, 66);
					break;
				case 1:
					encryptedStrings[0] = CipherMessages.decodeText("", (byte) 85, 68);
					encryptedStrings[1] = EncodedTextM.decodeEntry("", (byte) 85, 70);
					encryptedStrings[2] = EncodedTextD.decode("", (byte) 85, 66);
					break;
				case 2:
					encryptedStrings[0] = EncodedTextO.decodeString("", (byte) 85, 67);
					break;
				case 4:
					encryptedStrings[0] = StringDecrypterC.decodeValue("", (byte) 85, 69);
					break;
				default:
					break;
				}
			}
		} catch (Throwable thrown) {
			// Rethrows any failure unchanged, so a checked exception surfaces from class
			// initialization without being wrapped or declared.
			throw sneakyThrow(thrown);
		}
	}

	private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
		try {
			// Wraps the static method a, adapted to the requested type, in a MutableCallSite; the
			// descriptor is decoded at link time with this class's loader.
			return new MutableCallSite(lookup.findStatic(AntiBotPlayerListener.class, new String(new byte[] {'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorTextTable.decodeString("", (byte) 60, 67), AntiBotPlayerListener.class.getClassLoader())).asType(type));
		} catch (Exception exception) {
			// The failure message includes the requested name and type so a bad link can be traced
			// to its call site.
			String sys = StringDecoderAlpha.decodeValue("", (byte) 60, 69) + name + EncodedTextA.decodeText("", (byte) 60, 68);
			throw new RuntimeException(sys + type.toString(), exception);
		}
	}

	// looked up by name from bootstrap; decrypts and caches the string at the given index
	private static String a(int index, long variable) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {

		// The stored key is XORed with 0x49 and with the same constant initStrings uses, so
		// callers never pass the raw key.
		long overAllVariableDecrypt = variable ^ 0x49L ^ 0x28ac894a1324f53cL;
		// Decrypts only on the first request for an index; later calls return the cached string.
		if (strings[index] == null) {
			Cipher cipher;
			SecretKeyFactory secretKeyFactory;
			try {
				cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
				secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));

			} catch (Exception exception) {
				throw new RuntimeException(ErrorText.decodeEntry("", (byte) 31, 70));
			}

			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (overAllVariableDecrypt >>> 56);
			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (overAllVariableDecrypt << i * 8 >>> 56);
			}
			cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

			// Base64-decodes the stored entry, decrypts it and reads the bytes as UTF-8.
			strings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
		}

		return strings[index];
	}

	/**
	 * LOWEST priority makes Bukkit call this before higher-priority join handlers, so the
	 * interceptor is in place as early as possible.
	 */
	@EventHandler(priority = EventPriority.LOWEST)
	public void onPlayerJoin(final PlayerJoinEvent e) {
		// Once the injector is stopped, joins pass through untouched.
		if (!this.plugin.stopped) {
			Player player = e.getPlayer();
			Channel channel = this.plugin.getChannel(player);
			PlayerConnection playerConnection = this.plugin.host.getPlayerManager().getConnection(player);

			if (playerConnection.needsVerification()) {
				try {
					// Netty's addBefore throws NoSuchElementException when the base name is absent
					// from the pipeline, which the catch below handles.
					channel.pipeline().addBefore(decryptPipelineName(injectIndex, stringKey ^ firstFontNameKey),
							decryptHandlerName(errorMessageIndex, firstFontSize ^ commandMapKey), new PacketInterceptHandler(this.handler, playerConnection));
				} catch (NoSuchElementException exception) {
					// The index works out to 2 & -1 = 2, the third table entry.
					playerConnection.requestAddress(decryptMessage(commandMapKeyLow & inputOffset, decryptedCacheSize));
				}

			}
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}

	// lazily resolved link result, cached per call site
	private static final class Linkage {

		/**
		 * Slot 0 holds the pipeline-name call site, 1 the bootstrap handle, 2 the handler-name
		 * call site and 3 the message call site.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);

		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int index, Object value, LinkageError error) {
			// Only the first stored result wins; a thread that loses the race reads back the
			// winner's value, so every caller sees one consistent link result or error.
			cells.compareAndSet(index, null, new Linkage(value, error));

			return (Linkage) cells.get(index);
		}

		Object get() {
			if (this.error != null) {
				// A failed link is remembered and rethrown on every later use instead of being
				// retried.
				throw this.error;
			} else {
				return this.value;
			}
		}

		static Object site(MethodHandle bootstrap, Object... arg) {
			try {
				Object callSite = bootstrap.invokeWithArguments(arg);

				if (!(callSite instanceof CallSite)) {

					throw new ClassCastException();
				} else if (!((CallSite) callSite).getTarget().type().equals(arg[2])) {

					throw new WrongMethodTypeException();
				} else {

					return callSite;
				}
			} catch (Error error) {

				throw error;
			} catch (Throwable thrown) {

				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arg) {
			try {

				// Accepts only bootstrap handles taking a Lookup first and at least two
				// parameters; the result is cast to the class in arg[2] by an identity handle.
				if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {

					return MethodHandles.identity((Class<?>) arg[2]).invoke(bootstrap.invokeWithArguments(arg));
				} else {

					throw new BootstrapMethodError();
				}
			} catch (Error error) {

				throw error;
			} catch (Throwable thrown) {

				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException cause) {
			// Maps a reflective failure to the matching LinkageError; for example,
			// NoSuchMethodException becomes NoSuchMethodError with the same message, and a nested
			// LinkageError cause is returned as is.
			if (cause.getCause() instanceof LinkageError) {

				return (LinkageError) cause.getCause();
			} else {
				Object error = new IncompatibleClassChangeError(cause.getMessage());
				if (cause instanceof IllegalAccessException) {
					error = new IllegalAccessError(cause.getMessage());
				}

				if (cause instanceof NoSuchMethodException) {
					error = new NoSuchMethodError(cause.getMessage());
				}

				if (cause instanceof NoSuchFieldException) {
					error = new NoSuchFieldError(cause.getMessage());
				}

				((LinkageError) error).initCause(cause.getCause() == null ? cause : cause.getCause());
				return (LinkageError) error;
			}
		}

		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {

			throw (T) cause;
		}
	}

	private static String decryptPipelineName(int index, long key) {
		Linkage argument;
		// Resolves and stores slot 0 on first use; afterwards only the cached site's target is
		// invoked.
		if ((argument = Linkage.cells.get(0)) == null) {
			try {
				argument = Linkage.keep(0,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringDecryptType()), null);
			} catch (LinkageError error) {
				argument = Linkage.keep(0, null, error);
			}
		}

		try {
			// invokeExact requires the static types (int, long) returning String to match the
			// site's type exactly.
			return (String) ((CallSite) argument.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		Linkage argument;
		// The handle is looked up once, and reflective failures are converted by Linkage.failure
		// before being stored.
		if ((argument = Linkage.cells.get(1)) == null) {
			try {
				argument = Linkage.keep(1, MethodHandles.lookup().findStatic(AntiBotPlayerListener.class, "",
						bootstrapType()), null);
			} catch (ReflectiveOperationException exception) {
				argument = Linkage.keep(1, null, Linkage.failure(exception));
			} catch (LinkageError error) {
				argument = Linkage.keep(1, null, error);
			}
		}

		return (MethodHandle) argument.get();
	}

	private static MethodType bootstrapType() {
		// Matches the standard bootstrap shape of lookup, name and method type.
		Class<?>[] argument = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(Object.class, argument);
	}

	private static MethodType stringDecryptType() {
		Class<?>[] argument = new Class<?>[]{Integer.TYPE, Long.TYPE};
		return MethodType.methodType(String.class, argument);
	}

	private static String decryptHandlerName(int index, long key) {
		Linkage argument;
		// Same scheme as decryptPipelineName but cached in slot 2.
		if ((argument = Linkage.cells.get(2)) == null) {
			try {
				argument = Linkage.keep(2,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringDecryptType()), null);
			} catch (LinkageError error) {
				argument = Linkage.keep(2, null, error);
			}
		}

		try {
			return (String) ((CallSite) argument.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String decryptMessage(int index, long key) {
		Linkage argument;
		// Same scheme again, cached in slot 3.
		if ((argument = Linkage.cells.get(3)) == null) {
			try {
				argument = Linkage.keep(3,
						Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringDecryptType()), null);
			} catch (LinkageError error) {
				argument = Linkage.keep(3, null, error);
			}
		}

		try {
			return (String) ((CallSite) argument.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}
}
