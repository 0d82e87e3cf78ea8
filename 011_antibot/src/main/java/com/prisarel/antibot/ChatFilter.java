/*
 * Keeps the proxy plugin's own command names out of tab completion and chat handling. The
 * constructor builds four names from the command name and suffix, stored once bare and once with a
 * leading slash. The tab-complete and chat handlers split input on separators that come from
 * encrypted strings. Those strings are Base64 text decrypted by a() and cached per index. The
 * decryptSite methods reach a() through call sites that Linkage builds once and stores in shared
 * atomic cells, and a() needs the static initializer to have filled encryptedStrings first.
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
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.event.ChatEvent;
import net.md_5.bungee.api.event.TabCompleteEvent;
import net.md_5.bungee.event.EventHandler;

public class ChatFilter implements PluginListener {

	private static int permissionArrayLength;
	private static long keyPartA;
	private static int permissionKeyIndex;
	private static long keyPartB;
	private static int cancelFlag;
	private static long splitKey;
	private static int decryptedCacheSize;
	private static int encryptedCacheSize;
	private static String[] decryptedCache;
	private static String[] encryptedStrings;
	private final Set<String> blockedWordsPrimary;
	private final Set<String> blockedWords;
	private static long initKey;
	private static int splitPatternIndex;

	static {
		// Each shifted term is zero shifted, so this and the matching expressions at 50, 101, 109
		// and 131 all come out as 0 or false.
		permissionArrayLength = (0 >>> 28 | 0 << ~28 + 1) & ~0;
		// Long.reverse flips the bit order of the literal; keyPartA ^ keyPartB becomes the key for
		// the second and third decrypt sites.
		keyPartA = Long.reverse(2529405117861813113L);
		permissionKeyIndex = (0 >>> 47 | 0 << ~47 + 1) & ~0;
		keyPartB = Long.reverse(-5476377146882523136L);
		cancelFlag = 0;
		splitKey = Long.reverse(-7558658047448097927L);
		splitPatternIndex = 2;
		// Both arrays hold three entries, one per encrypted string index 0 to 2; a() reads and
		// writes them by the same index.
		decryptedCacheSize = 3;
		encryptedCacheSize = 3;
		decryptedCache = new String[decryptedCacheSize];
		encryptedStrings = new String[encryptedCacheSize];
		// Must run after the arrays above are allocated, because it writes straight into
		// encryptedStrings.
		initEncryptedStrings();
	}

	/**
	 * For command name "ab" and suffix "x" the names are "abc", "abxc", "ab:abc" and "ab:abxc";
	 * both inputs are lowercased so lookups match the lowercased input below.
	 */
	public ChatFilter(BungeeBootstrap bungee) {
		String bungeeId = bungee.getCommandName().toLowerCase(Locale.ENGLISH);
		String commandSuffix = bungee.getCore().getSettings().getCommandSuffix().toLowerCase(Locale.ENGLISH);
		String line1 = bungeeId + 'c';
		String line2 = bungeeId + commandSuffix + 'c';
		String line3 = bungeeId + ':' + bungeeId + 'c';
		String line4 = bungeeId + ':' + bungeeId + commandSuffix + 'c';
		// The bare names are handed to SuggestionList in registerListener2; the slashed set below
		// is matched against typed input.
		blockedWordsPrimary = SetWrapper.of(new String[] {line1, line2, line3, line4});
		blockedWords = SetWrapper.of(new String[] { '/' + line1, '/' + line2, '/' + line3, '/' + line4});
	}

	// Bootstrap that binds the string decryption method to a mutable call site.
	private static Object bootstrap(MethodHandles.Lookup lo, String name, MethodType type) {
		try {
			// Finds a static method of this class whose name and descriptor come from stored data,
			// adapts it to the requested type and wraps it in a MutableCallSite; any failure
			// becomes a RuntimeException that names the requested name and type.
			return new MutableCallSite(lo
					.findStatic(ChatFilter.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType
							.fromMethodDescriptorString(TextVault.restore("", (byte) 99, 70),
									ChatFilter.class.getClassLoader()))
					.asType(type));
		} catch (Exception e) {
			throw new RuntimeException(
					LiteralVault.unwrap("", (byte) 99, 69) + name + MessageVault.decode("", (byte) 99, 66)
							+ type.toString(),
					e);
		}
	}

	@EventHandler(priority = -32)
	public void onTabComplete(TabCompleteEvent event) {
		// Suggestions of an event that is already cancelled are left untouched.
		if (event.isCancelled()) {
			return;
		}

		event.getSuggestions().removeIf(suggestion -> {
			// splitPatternIndex & splitPatternIndex is 2, so decrypted entry 2 is the separator;
			// only the first part, lowercased, is compared with the slashed names.
			String[] components = suggestion.split(decryptSite1(splitPatternIndex & splitPatternIndex, splitKey));
			if (components.length > 0) {
				String commandPrim = components[0].toLowerCase(Locale.ENGLISH);
				return blockedWords.contains(commandPrim);
			}
			// Reached only when split yields no parts, which String.split does for text made only
			// of separators; such suggestions are kept.
			return ((0 >>> 102 | 0 << -102) & ~0) != 0;
		});
	};

	@Override
	public void registerListener2(Object platformSpecificPlugin) {
		// The inherited registration runs first, then the extra command is registered only when
		// the class check succeeds.
		PluginListener.super.registerListener2(platformSpecificPlugin);

		// Checks the class named by decrypted entry 0 with an empty String array, since
		// permissionArrayLength is 0; the plugin argument must be a BungeeBootstrap or the cast
		// fails.
		if (ReflectionUtils.hasClass(decryptSite2(permissionKeyIndex, keyPartA ^ keyPartB), new String[permissionArrayLength])) {
			((BungeeBootstrap) platformSpecificPlugin).registerCommand(new SuggestionList(blockedWordsPrimary),
				new ChannelCallback[(0 >>> 120 | 0 << -120) & ~0]);
		}
	}

	// The plugin's own commands are always left uncancelled.
	@EventHandler(priority = 127)
	public void onChat(ChatEvent event) {
		// cancelFlag is 0, so a matching command is set to not cancelled, which also undoes a
		// cancel made by an earlier handler.
		if (isBlockedMessage(event.getMessage())) {
			event.setCancelled(cancelFlag != 0);
		}
	}

	private boolean isBlockedMessage(String message) {
		// Empty messages and messages without a leading slash are never matched.
		if (!message.isEmpty() && message.charAt(0) == '/') {
			// Decrypted entry 1 is the separator here, keyed with keyPartA ^ keyPartB.
			String[] args = message.split(decryptSite3(1, keyPartA ^ keyPartB));
			if (args.length > 0) {
				String commandPrim = args[0].toLowerCase(Locale.ENGLISH);
				return blockedWords.contains(commandPrim);
			}
		}
		return ((0 >>> 200 | 0 << -200) & 0 & 0) != 0;
	}

	// Decrypts the string at the given index once and caches it.
	private static String a(int i, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// The caller's key is masked with two constants before use, so callers pass a value that
		// differs from the real key.
		key = key ^ 0x2DL ^ 0xFCBBCA50FFC94B48L;
		// Each index is decrypted at most once; later calls return the cached string.
		if (decryptedCache[i] == null) {
			Cipher cipher;
			SecretKeyFactory factory;
			try {
				cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
				factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			} catch (Exception e) {
				// A missing cipher or key factory is reported as an unchecked error with a stored
				// message.
				throw new RuntimeException(StringVault.decode("", (byte)124, 66));
			}
			
			// Splits the key into bytes, most significant first: for key 0x0102030405060708, entry
			// 3 is (key << 24) >>> 56 = 0x04, giving 01 through 08.
			byte[] bytes = new byte[8];
			bytes[0] = (byte) (key >>> 56);
			int currentFiller = 1;
			while (currentFiller < 8) {
				bytes[currentFiller] = (byte) (key << currentFiller * 8 >>> 56);
				currentFiller++;
			}

			// The IV is eight zero bytes, so identical ciphertexts always decrypt the same way.
			cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));

			// Base64 text is decoded, decrypted and read as UTF-8 before caching.
			decryptedCache[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
		}
		return decryptedCache[i];
	}

	private static void initEncryptedStrings() {
		try {
			initKey = -7000092568276805436L;
			// The key is derived like the one in a(), and the cipher initialised here is not used
			// by the steps that follow.
			long key = initKey ^ 0xFCBBCA50FFC94B48L;
			Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			byte[] bytes = new byte[8];
			bytes[0] = (byte) (key >>> 56);
			int currentFiller = 1;
			while (currentFiller < 8) {
				bytes[currentFiller] = (byte) (key << currentFiller * 8 >>> 56);
				currentFiller++;
			}
			cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
			int count = 1;
			// count is 1, so the loop runs once with counter 0 and fills all three entries from
			// case 0.
			for (int counter = 0; counter < count; counter++) {
				switch (counter) {
					case 0:
						encryptedStrings[0] = StringTable.unmask("", (byte)119, 68);
						encryptedStrings[1] = TextTable.decipher("", (byte)119, 67);
						encryptedStrings[2] = LiteralTable.reveal("", (byte)119, 65);
						break;
					case 1:
						encryptedStrings[0] = LiteralVault.decipher("", (byte)119, 67);
						encryptedStrings[1] = LiteralTable.decode("", (byte)119, 66);
						encryptedStrings[2] = TextTable.reveal("", (byte)119, 65);
						break;
					case 2:
						encryptedStrings[0] = StringStore.unmask("", (byte)119, 68);
						break;
					case 4:
						encryptedStrings[0] = TextStore.unmask("", (byte)119, 68);
						break;
					default:
						break;
				}
			}
		} catch (Throwable thrown) {
			// Checked failures leave through rethrow without wrapping, so the class initializer
			// fails with the original throwable.
			throw rethrow(thrown);
		}
	}

	/**
	 * The unchecked cast to T is erased, letting any Throwable be thrown without a throws clause;
	 * the return type only lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static String decryptSite1(int i, long key) {
		// Cell 0 holds this site's linked call site or its failure; a cached failure is thrown
		// again on every call.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the exact (int, long) to String type, which Linkage.site has
			// checked against decryptType.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Cell 1 caches the bootstrap handle that the three decrypt sites share.
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1,
						MethodHandles.lookup().findStatic(ChatFilter.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				// Reflective lookup failures are turned into the matching LinkageError before
				// being cached.
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] paramDesc = new Class<?>[] {
				MethodHandles.Lookup.class,
				String.class,
				MethodType.class
		};
		return MethodType.methodType(Object.class, paramDesc);
	}

	private static MethodType decryptType() {
		Class<?>[] paramDesc = new Class<?>[] {
				int.class,
				long.class };
		return MethodType.methodType(String.class, paramDesc);
	}

	private static String decryptSite2(int i, long key) {
		// Same path as decryptSite1, but uses cell 2.
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static String decryptSite3(int i, long key) {
		// Same path again, using cell 3.
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(i, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	// Lazily links call sites and method handles once and caches the result or the linkage failure.
	private static final class Linkage {
		/**
		 * Four cells: 0, 2 and 3 for the decrypt sites and 1 for the bootstrap handle.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// Only the first result stored in a cell is kept; a thread that loses the race gets
			// the winner's result back.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				// Arguments are lookup, name and type; the result must be a CallSite whose target
				// type equals the requested type, arguments[2].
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
				// The bootstrap must take at least two parameters with a Lookup first; its result
				// is converted through an identity handle of the class in arguments[2].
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

		static LinkageError failure(ReflectiveOperationException thrown) {
			// A LinkageError cause is reused as it is; otherwise the exception type picks the
			// error, defaulting to IncompatibleClassChangeError.
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException) {
				error = new IllegalAccessError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchMethodException) {
				error = new NoSuchMethodError(thrown.getMessage());
			}
			if (thrown instanceof NoSuchFieldException) {
				error = new NoSuchFieldError(thrown.getMessage());
			}
			// The cause is the original cause when there is one, otherwise the exception itself.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		/**
		 * Throws thrown unchanged through the same erased cast as rethrow.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
