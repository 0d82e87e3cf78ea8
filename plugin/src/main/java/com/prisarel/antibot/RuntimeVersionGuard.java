/*
 * Reports the Netty version found on the classpath and classifies it against fixed thresholds. The
 * static initializer fills the encoded string table first, then reads the version through
 * Version.identify, or decrypts a fallback string if no Netty artifact is found. The two checks,
 * isLegacyVersion and isEarlyVersion, both parse that string with versionParts and compare the
 * numeric parts. Every string the class needs at run time goes through linkDecryptString. It
 * lazily builds a call site whose target is the DES decryptor a, and caches both the call site and
 * the bootstrap handle in CallSiteLinkage cells.
 */
package com.prisarel.antibot;

import io.netty.util.Version;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class RuntimeVersionGuard {
	/**
	 * Assigned exactly once, in the static initializer; getVersion returns it unchanged.
	 */
	private static final String version;
	/**
	 * Shift distances such as 247 or -247 on an int are taken modulo 32, so each paired expression
	 * is a bit rotation; these constants are fixed at class initialization and act as array
	 * indexes, limits and flags for versionParts and the two checks.
	 */
	private static final int minPartCount        = (0x1800000  >>> 247) | (0x1800000  << (-247));
	private static final int secondPartIndex     = Integer.reverse(0x80000000);
	private static final int thirdPartIndex      = (0x80000   >>> 210) | (0x80000    << (-210));
	private static final int firstPartIndex      = Integer.reverse(0);
	private static final int partCount           = (0x0000c000 >>> 142) | (0x0000c000 << (-142 & 31));
	private static final int firstValueSlot      = (0x0        >>> 212) | (0x0        << (-212 & 31));
	private static final int secondValueSlot     = (0x200      >>> 105) | (0x200      << (-105 & 31));
	private static final int thirdValueSlot      = (0x100000   >>> 83)  | (0x100000   << (-83 & 31));
	private static final int partKeyIndex        = (0x00002000 >>> 109) | (0x00002000 << (-109 & 31));
	private static final long partSeed           = Long.reverse(6138921497236791614L);
	private static final int majorPartIndex      = Integer.reverse(0);
	private static final int majorLimit          = Integer.reverse(0x20000000);
	private static final int minorPartIndex      = Integer.reverse(0);
	private static final int minorValue          = Integer.reverse(0x20000000);
	private static final int patchPartIndex      = (0x10000000 >>> 60) | (0x10000000 << (-60 & 31));
	private static final int patchLimit          = (0x00008000 >>> 15) | (0x00008000 << (-15 & 31));
	private static final int buildPartIndex      = (0x100      >>> 103) | (0x100      << (-103 & 31));
	private static final int minorLimit          = (0xc4       >>> 2)  | (0xc4       << (-2 & 31));
	private static final int legacyFlag          = (0x200      >>> 105) | (0x200      << (-105 & 31));
	private static final int mismatchFlag        = Integer.reverse(0);
	private static final int protocolPartIndex   = Integer.reverse(0);
	private static final int protocolValue       = Integer.reverse(0x20000000);
	private static final int ySlot               = (0x100      >>> 232) | (0x100      << (-232 & 31));
	private static final int limitY              = (0x00000080 >>> 199) | (0x00000080 << (-199 & 31));
	private static final int patchPartIndexY     = Integer.reverse(0x40000000);
	private static final int buildLimit          = (0x8c0      >>> 102) | (0x8c0      << (-102 & 31));
	private static final int matchFlag           = Integer.reverse(0x80000000);
	private static final int fallbackFlag        = Integer.reverse(0);
	private static final int separatorCode       = (0x0        >>> 236) | (0x0        << (-236 & 31));
	private static final long separatorSeed      = Long.reverse(6138921497236791614L);
	private static final int decryptCacheSize    = (0x60       >>> 101) | (0x60       << (-101 & 31));
	private static final int encodedStringCount  = (0x000c0000 >>> 242) | (0x000c0000 << (-242 & 31));
	private static final int bootstrapIndex      = Integer.reverse(0x40000000);
	private static final long bootstrapSeedA     = Long.reverse(-2940335351542128322L);
	private static final long bootstrapSeedB     = Long.reverse(-9079256848778919936L);
	/**
	 * Set by initStrings and XOR-folded with the same constant that a uses when it derives its
	 * key.
	 */
	private static long cipherKey;
	/**
	 * Holds the Base64 ciphertexts that a decrypts; slots are filled by initStrings before any
	 * decryption runs.
	 */
	private static String[] encodedStrings;

	/**
	 * Field initializers run in textual order before the static block, so this cache already
	 * exists when the static block triggers the first decryption.
	 */
	private static String[] decodedStrings = new String[decryptCacheSize];

	static {
		encodedStrings = new String[encodedStringCount];
		try {
			initStrings();
		} catch (GeneralSecurityException e) {
			// A crypto setup failure aborts class initialization; the JVM then rejects every later
			// use of the class.
			throw new ExceptionInInitializerError(e);
		}
		// Version.identify maps artifact ids to versions; the value taken is whichever one the
		// map's iterator returns first.
		Map<?, ?> versionMap = Version.identify(Version.class.getClassLoader());
		version = !versionMap.isEmpty()
				? ((Version)versionMap.values().iterator().next()).artifactVersion()
				: linkDecryptString(bootstrapIndex, bootstrapSeedA ^ bootstrapSeedB);
	}

	// Decrypts and caches the encoded string at the given index; looked up by name from c
	private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// The caller's seed is XOR-folded with two constants to give the 64-bit DES key; on a
		// cache hit the key is derived but never used.
		long mixed = seed ^ 0x41L;
		long key = mixed ^ 0xAB216E5645E17A48L;
		if (decodedStrings[index] == null) {
			Cipher cipher;
			SecretKeyFactory keyFactory;
			try {
				cipher = Cipher.getInstance(
						new String(new byte[]{
								(byte) (64 + 4), (byte) (65 + 4), (byte) (33 + 50), (byte) (40 + 7),
								(byte) (67), (byte) (66), (byte) (50 + 17), (byte) (24 + 23),
								(byte) (41 + 39), (byte) (53 + 22), (byte) (29 + 38), (byte) (29 + 54),
								(byte) (31 + 22), (byte) (37 + 43), (byte) (16 + 81), (byte) (41 + 59),
								(byte) (76 + 24), (byte) (11 + 94), (byte) (62 + 48), (byte) (81 + 22)
						}, StandardCharsets.UTF_8));
				keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (68), (byte) (63 + 6), (byte) (83)}, StandardCharsets.UTF_8));
			} catch (Exception e) {
				// Lookup failures are rethrown unchecked, so the declared checked exceptions come
				// only from key creation, init and doFinal.
				throw new RuntimeException(StringDecoderJ2.decode("\u01a4\u01b1\u01b0\u0173\u01b3\u01af\u01aa\u01b3\u01be\u01ad\u017a\u01ad\u01bb\u01c2\u01b8\u01b2\u01c0\u01c6\u0182\u04e7\u050d\u0507\u04fa\u0509\u050f\u0510\u0511", (byte) 97, 65));
			}

			byte[] keyBytes = new byte[8];
			// The key bytes are big-endian: byte i is isolated by shifting left i*8 and then right
			// 56; for key 0x1122334455667788 and i=2 this gives 0x3344556677880000 >>> 56 = 0x33.
			keyBytes[0] = (byte) (key >>> 56);

			for (int i = 1; i < 8; ++i) {
				keyBytes[i] = (byte) (key << i * 8 >>> 56);
			}

			// Mode 2 is Cipher.DECRYPT_MODE.
			cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			// The Base64 text is decoded and decrypted, then read as UTF-8; storing the result
			// here means each index is decrypted at most once.
			decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
		}

		return decodedStrings[index];
	}

	// Bootstrap method linking call sites to the string decryptor a; looked up by name
	private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
		try {
			MethodHandle handle = lookup.findStatic(RuntimeVersionGuard.class, new String(new byte[]{(byte) (97)}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u00f3\u0115\u0117\u00f7\u011b\u013a\u0132\u0148\u0134\u0103\u0141\u0137\u0145\u013f\u0108\u012d\u014f\u014e\u0146\u014c\u0146\u011b", (byte) (38), 65), RuntimeVersionGuard.class.getClassLoader()));
			// asType adapts the handle to the type the call site requests, which
			// CallSiteLinkage.site then checks exactly.
			return new MutableCallSite(handle.asType(type));
		} catch (Exception e) {
			// The failure message carries the requested name and type to identify which link
			// failed.
			throw new RuntimeException(StringDecoderD2.decode("\u048a\u0497\u0496\u0459\u0499\u0495\u0490\u0499\u04a4\u0493\u0460\u0493\u04a1\u04a8\u049e\u0498\u04a6\u04ac\u0468\u07cd\u07f3\u07ed\u07e0\u07ef\u07f5\u07f6\u07f7\u047c", (byte) (38), 68) + name + StringDecoderF3.decode("\u0461", (byte) (38), 68) + type.toString(), e);
		}
	}

	public static boolean isLegacyVersion() {
		int[] parts = versionParts();
		// && binds tighter than ||, so the result is true when the major part is below its limit,
		// or when the minor part matches and either of the two later parts is under its limit;
		// unparseable versions (null) take the mismatchFlag branch, and each outcome is the low
		// bit of a flag constant.
		return parts != null && (parts[majorPartIndex] < majorLimit
				|| parts[minorPartIndex] == minorValue
				&& (parts[patchPartIndex] < patchLimit
				|| parts[buildPartIndex] < minorLimit))
				? (legacyFlag & 1) != 0 : (mismatchFlag & 1) != 0;
	}

	public static boolean isEarlyVersion() {
		int[] parts = versionParts();
		// All three comparisons must hold; a null parts array selects fallbackFlag.
		return parts != null && parts[protocolPartIndex] == protocolValue
				&& parts[ySlot] < limitY
				&& parts[patchPartIndexY] < buildLimit
				? (matchFlag & 1) != 0 : (fallbackFlag & 1) != 0;
	}

	// Splits the version into its numeric parts; null if it can't be parsed
	private static int[] versionParts() {
		// String.split treats the decrypted separator as a regular expression.
		String[] parts = version.split(linkDecryptString(separatorCode, separatorSeed));
		// Too few pieces means the version is not in the expected form, and callers treat null as
		// "no match".
		if (parts.length < minPartCount) {
			return null;
		}
		int[] values = new int[partCount];
		try {
			values[firstValueSlot] = Integer.parseInt(parts[firstPartIndex]);
			values[secondValueSlot] = Integer.parseInt(parts[secondPartIndex]);
			// Only the piece before the second decrypted delimiter is parsed, so a suffix on the
			// third part is ignored rather than causing a parse failure.
			values[thirdValueSlot] = Integer.parseInt(parts[thirdPartIndex].split(linkDecryptString(partKeyIndex, partSeed))[0]);
		} catch (NumberFormatException e) {
			// Any non-numeric part rejects the whole version instead of returning partial values.
			return null;
		}
		return values;
	}

	private static void initStrings() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
		cipherKey = 8973267577663622379L;
		// The key bytes are derived the same way as in a, from the XOR of cipherKey and the shared
		// constant.
		long key = cipherKey ^ 0xAB216E5645E17A48L;
		Cipher cipher = Cipher.getInstance(new String(new byte[]{
				(byte) (44 + 24), (byte) (54 + 15), (byte) (59 + 24), (byte) (15 + 32), (byte) (20 + 47),
				(byte) (35 + 31), (byte) (27 + 40), (byte) (23 + 24), (byte) (54 + 26), (byte) (54 + 21),
				(byte) (62 + 5), (byte) (20 + 63), (byte) (5 + 48), (byte) (32 + 48), (byte) (65 + 32),
				(byte) (73 + 27), (byte) (41 + 59), (byte) (73 + 32), (byte) (78 + 32), (byte) (85 + 18)
		}, StandardCharsets.UTF_8));
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (68), (byte) (53 + 16), (byte) (83)}, StandardCharsets.UTF_8));
		byte[] keyBytes = new byte[8];
		keyBytes[0] = (byte) (key >>> 56);

		for (int i = 1; i < 8; ++i) {
			keyBytes[i] = (byte) (key << i * 8 >>> 56);
		}

		cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
		int count = 1;

		for (int step = 0; step < count; ++step) {
			switch (step) {
				case 0:
					// Each slot receives Base64 ciphertext produced by a literal decoder; a later
					// decrypts these by index.
					encodedStrings[0] = StringDecoderB2.decode("\u054f\u0526\u052a\u054f\u053f\u0528\u0533\u052b\u052b\u054d\u051f\u0529", (byte) (100), 68);
					encodedStrings[1] = ErrorMessages.decode("\u0586\u056d\u0588\u0557\u0579\u059d\u0576\u05a0\u058b\u0590\u05a3\u058f\u0564\u0590\u0588\u059d\u0593\u056a\u0588\u0588\u0575\u057d\u0584\u0588\u05a5\u0584\u059b\u05b3\u0572\u0588\u0588\u058a", (byte) (100), 69);
					encodedStrings[2] = StringCipherF.decode("\u0567\u0588\u058b\u0575\u056d\u059a\u057f\u0596\u059d\u058e\u0577\u0568", (byte) (100), 69);
					break;
				case 1:
					encodedStrings[0] = StringDecoderF3.decode("\u0536\u0536\u0554\u0528\u053f\u0555\u0517\u0529\u0514\u0542\u0534\u0529", (byte) (100), 68);
					encodedStrings[1] = StringDecryptor7.decode("\u0547\u052e\u0549\u0518\u053a\u055e\u0537\u0561\u054c\u0551\u0564\u0550\u0525\u0551\u0549\u055e\u0554\u052b\u0549\u0549\u0536\u053c\u054d\u0561\u0567\u0547\u053d\u0533\u052f\u0555\u056c\u0567\u054f\u0575\u056a\u0548\u0573\u0579\u0581\u0551\u0574\u055f\u055c\u0549", (byte) (100), 68);
					encodedStrings[2] = StringDecoderA.decode("\u01bc\u01a0\u01ba\u019e\u0191\u01b6\u01c6\u01b5\u01ba\u01a9\u0184\u019f\u01c4\u01b5\u019c\u01ac\u01ae\u01c5\u01d2\u01cb\u01b1\u01ad\u019a\u019b", (byte) (100), 66);
					break;
				case 2:
					encodedStrings[0] = StringDecryptor8.decode("\u0556\u0519\u054b\u0546\u0531\u051a\u0535\u055b\u0558\u055a\u0558\u0536\u052f\u055f\u051e\u0548\u053d\u0557\u0546\u051f\u056f\u052e\u0565\u0566\u052a\u0553\u056d\u0566\u0556\u056f\u0530\u056d", (byte) (100), 68);
					break;
				case 4:
					encodedStrings[0] = StringDecoderF2.decode("\u050c\u055c\u055d\u0537\u0531\u055a\u051f\u0530\u0557\u0556\u051d\u0561\u0534\u055a\u055f\u0563\u0554\u0555\u056b\u056a\u0564\u0547\u0534\u0535", (byte) (100), 68);
					break;
				default:
					break;
			}
		}
	}

	public static String getVersion() {
		return version;
	}

	private static String linkDecryptString(int index, long seed) {
		MethodHandle target;
		// Cell 0 caches the linked call site, so linking happens once per class load and later
		// calls reuse the same target.
		CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
		if (linked == null) {
			try {
				// If threads race here, keep's compareAndSet stores only the first result and
				// every thread reads that same cell.
				linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
			} catch (LinkageError ex) {
				// A linkage failure is cached too, so every later call rethrows the same error
				// through get.
				linked = CallSiteLinkage.keep(0, null, ex);
			}
		}
		try {
			target = ((CallSite)linked.get()).getTarget();
			// invokeExact needs the exact (int, long) String type, which the cast and the
			// primitive arguments supply.
			return (String)target.invokeExact(index, seed);
		} catch (Throwable thrown) {
			// pass rethrows the original throwable unwrapped, including checked crypto exceptions
			// from a.
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Cell 1 caches the handle to the bootstrap method c.
		CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(RuntimeVersionGuard.class, "c", bootstrapType()), null);
			} catch (ReflectiveOperationException ex) {
				// Reflective exceptions are converted to LinkageError so they fit the cell's error
				// slot.
				linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
			} catch (LinkageError ex) {
				linked = CallSiteLinkage.keep(1, null, ex);
			}
		}
		return (MethodHandle)linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType decryptType() {
		Class<?>[] parameters = new Class<?>[]{int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	private static final class CallSiteLinkage {
		/**
		 * Slot 0 holds the call site and slot 1 the bootstrap handle; each slot is written at most
		 * once, moving from null to its first stored value.
		 */
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
		final Object value;
		final LinkageError error;

		/**
		 * Exactly one of value or error is meaningful: the keep calls pass null for whichever is
		 * absent.
		 */
		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet only succeeds from null, so the returned entry may be another thread's
			// earlier one rather than the one built here.
			cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			Object made;
			try {
				made = bootstrap.invokeWithArguments(arguments);
				if(!(made instanceof CallSite)) throw new ClassCastException();
				// arguments[2] is the requested MethodType; a target of any other type is rejected
				// before it is cached.
				if(!((CallSite)made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
				return made;
			} catch (Error error) {
				// Errors pass through unchanged, while any other throwable from the bootstrap is
				// wrapped as BootstrapMethodError.
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				// A usable bootstrap must take at least a Lookup followed by a name.
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				// arguments[2] is taken as the expected class, and passing the bootstrap result
				// through identity converts it to that type.
				MethodHandle identity = MethodHandles.identity((Class<?>) arguments[2]);
				Object value = bootstrap.invokeWithArguments(arguments);
				return identity.invoke(value);
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			// An existing LinkageError cause is returned as is rather than wrapped again.
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			}
			// The default is IncompatibleClassChangeError, replaced by the subtype that matches
			// the exception; for example, NoSuchMethodException becomes NoSuchMethodError with the
			// same message.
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
			// The cause is the underlying cause when there is one, otherwise the reflective
			// exception itself.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			// The unchecked generic cast lets any throwable escape without being declared; the
			// RuntimeException return type only lets callers write "throw pass(x)", and this
			// method never returns normally.
			throw (T) thrown;
		}
	}
}
