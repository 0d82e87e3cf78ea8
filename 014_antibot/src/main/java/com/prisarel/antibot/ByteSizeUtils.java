/*
 * Parses numeric strings into boxed values with a fallback, tests whether a character belongs to a
 * stored character set, and formats byte counts as a scaled number followed by a unit name. Text
 * constants such as the unit names, the number pattern, the separator and the zero-size text are
 * stored as Base64 ciphertext and recovered by numeric id. Each stringSite method lazily links a
 * MutableCallSite through bootstrap, whose target is a(int, long), which DES-decrypts the entry
 * for an id and caches the plaintext. The static initializer has to run in its written order: set
 * ids and keys, allocate the cache and ciphertext arrays, load the ciphertexts, and only then
 * resolve strings and build the unit tables that formatBytes reads.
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
import java.text.DecimalFormat;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ByteSizeUtils {

	/**
	 * Assigned in initEncryptedStrings and XORed with a fixed constant to form the 64-bit DES key
	 * material there.
	 */
	private static long cipherKey;
	private static long charSeed = Long.reverse(-6470404575243375493l);
	private static long charsetMask = Long.reverse(6196953087261802496l);
	/**
	 * Like the other key and mask pairs below, this is XORed with its mask at the call site to
	 * produce the long key handed to a(int, long).
	 */
	private static long zeroSizeKey;
	private static long zeroSizeMask;
	private static long separatorKey;
	private static long unitSuffixAKey;
	private static long unitSuffixAMask;
	private static long unitSuffixBKey;
	private static long unitSuffixBMask;
	private static long formatPatternKey;
	private static long firstUnitKey;
	private static long firstUnitMask;
	private static long secondUnitKey;
	private static long thirdUnitKey;
	private static long fourthUnitKey;
	private static long fourthUnitMask;
	private static long fifthUnitKey;
	private static long fifthUnitMask;
	/**
	 * log10 of unitRadix, so dividing log10(bytes) by it gives the logarithm of bytes in the unit
	 * radix.
	 */
	private static final double logDivisor;
	/**
	 * Entry i holds powerBase raised to i and is the divisor for unit i; its length matches
	 * unitNames.
	 */
	private static final double[] unitPowers;
	private static final DecimalFormat sizeFormat;
	/**
	 * Plaintext per string id, null until a(int, long) decrypts that id.
	 */
	private static String[] decryptedCache;
	/**
	 * Base64 ciphertext per string id, indexed like decryptedCache.
	 */
	private static String[] encryptedStrings;
	private static final String[] unitNames;
	private static final String unitSuffixA;
	private static final String unitSuffixB;
	private static double powerBase;
	private static double ratioScale;
	private static double unitRadix;
	/**
	 * Id of the allowed-character string that isAllowedChar searches.
	 */
	private static int charsetId = 0 >>>234 | 0 <<~234+1;
	/**
	 * Compared against String.indexOf, which returns -1 when the character is absent.
	 */
	private static int notFound;
	private static int missFlag;
	private static int zeroSizeId;
	private static int separatorId;
	private static int decryptedCount;
	private static int encryptedCount;
	private static int unitSuffixAId;
	private static int unitSuffixBId;
	private static int formatPatternId;
	private static int formatPatternIdMask;
	private static int unitCount;
	private static int firstUnitIndex;
	private static int secondUnitIndex;
	private static int thirdUnitIndex;
	private static int fourthUnitIndex;
	private static int fifthUnitIndex;
	private static int firstUnitId;
	private static int secondUnitId;
	private static int secondUnitIdMask;
	private static int thirdUnitId;
	private static int fourthUnitId;
	private static int fifthUnitId;
	private static int startIndex;
	/**
	 * Only the low bit of matchFlag and missFlag is read, choosing the result of isAllowedChar.
	 */
	private static int matchFlag = 268435456>>>28 | 268435456<<-28;

	@Nullable
	public static Long parseLong(String value) {
		// A null or unparseable value yields null.
		return parseLong(value, null);
	}

	/**
	 * Long.valueOf does not trim, so " 5" or "5L" hits NumberFormatException and returns
	 * defaultValue, as does null.
	 */
	public static Long parseLong(String value, Long defaultValue) {
		if (value == null) { return defaultValue; }
		try {
			return Long.valueOf(value);
		}
		catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	@Nullable
	public static Short parseShort(String value) {
		return parseShort(value, null);
	}

	// Decrypts and caches the string with the given id; the bootstrap looks this method up by the name "a".
	private static String a(int id, long keyA)
			throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// Folds the caller's key with two constants to get the key material split into DES key
		// bytes below.
		long keyB = keyA ^ 0x6aL ^ 0x9440c1c646bf5005L;
		// Decrypts only on the first request for an id; later calls return the cached string
		// without touching the cipher.
		if (decryptedCache[id] == null) {
			Cipher cipher;
			SecretKeyFactory keyFactory;
			try {
				cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
				keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			}
			catch (Exception e) {
				throw new RuntimeException(StringDecoder14.decrypt("", (byte) 45, 66));
			}

			// Splits keyB big-endian into eight bytes: for 0x0102030405060708 the array becomes
			// {1, 2, 3, 4, 5, 6, 7, 8}.
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (int) (keyB >>> 56);

			for (int index = 1; index < 8; ++index) {
				// Shifting left by index*8 and then unsigned right by 56 isolates byte index
				// counted from the most significant end.
				keyBytes[index] = (byte) (int) (keyB << index * 8 >>> 56);
			}

			// An all-zero 8-byte IV matches the DES block size.
			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			// Ciphertext is Base64-decoded, decrypted and read as UTF-8 before being stored, so
			// the cache holds plaintext.
			decryptedCache[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[id])), StandardCharsets.UTF_8);
		}
		return decryptedCache[id];
	}

	public static boolean isAllowedChar(char value) {
		// Present when indexOf exceeds notFound; the answer is then the low bit of matchFlag,
		// otherwise the low bit of missFlag.
		return stringSite8(charsetId, charSeed ^ charsetMask).indexOf(value) > notFound ? (matchFlag & 1) != 0 : (missFlag & 1) != 0;
	}

	public static Double parseDouble(String value, Double defaultValue) {
		if (value == null) { return defaultValue; }
		try {
			return Double.valueOf(value);
		}
		catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static Integer parseInt(String value, Integer defaultValue) {
		if (value == null) { return defaultValue; }
		try {
			return Integer.valueOf(value);
		}
		catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	@Nullable
	public static Integer parseInt(String value) {
		return parseInt(value, null);
	}

	@Nullable
	public static Double parseDouble(String value) {
		return parseDouble(value, null);
	}
	public static double ratio(long value, long total) {
		// value * ratioScale is a double, so a total of 0 yields Infinity or NaN rather than an
		// ArithmeticException.
		return value * ratioScale / total;
	}

	public static String formatBytes(long bytes) {
		// Zero and negative counts share the zero-size text, which also keeps Math.log10 from
		// seeing a non-positive argument.
		if (bytes <= 0L) {
			return stringSite9(zeroSizeId, zeroSizeKey ^ zeroSizeMask);
		} else {
			// The int cast truncates toward zero, giving floor of the logarithm in the unit radix;
			// if the radix were 10, 5000 bytes gives 3.70 and unit 3. An index at or past
			// unitNames.length makes the array reads throw ArrayIndexOutOfBoundsException.
			int unit = (int) (Math.log10(bytes) / logDivisor);
			// powerBase and unitRadix come from the same expression, so this divisor matches the
			// chosen index; in the radix-10 case 5000 / 10^3 = 5.
			double scaled = bytes / unitPowers[unit];
			// Result is the pattern-formatted number, the separator string, then the unit name.
			return sizeFormat.format(scaled) + stringSite10(separatorId, separatorKey) + unitNames[unit];
		}
	}

	// Links a string call site to the decrypting method a(int, long).
	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		// Resolves a static method of this class by name and by a method descriptor string, adapts
		// it with asType to the requested (int, long) String type, and wraps it in a
		// MutableCallSite.
		try {
			return new MutableCallSite(
					lookup.findStatic(ByteSizeUtils.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType
							.fromMethodDescriptorString(
									StringDecoder09.decode("", (byte) 116, 65), ByteSizeUtils.class
											.getClassLoader()))
					.asType(type));
		} catch (Exception e) {
			// Any lookup or adaptation failure is rethrown unchecked with the requested name and
			// type in the message.
			throw new RuntimeException(StringDecoderL.unmask(
					"", (byte) 116, 68)
					+ name
					+ CipherMessages.decode(
							"", (byte) 116, 65)
					+ type.toString(), e);
		}
	}

	/**
	 * Short.valueOf also rejects values outside -32768 to 32767, so "40000" returns defaultValue.
	 */
	public static Short parseShort(String value, Short defaultValue) {
		if (value == null) { return defaultValue; }
		try {
			return Short.valueOf(value);
		}
		catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Loads the Base64 ciphertexts into encryptedStrings by id; with the loop bound only round 0
	 * runs, filling ids 0 to 10, so the array must hold at least 11 entries.
	 */
	private static void initEncryptedStrings() {
		try {
			cipherKey = -2434633409130058651l;
			// Key bytes are derived by the same big-endian split used in a(int, long).
			long key = cipherKey ^ 0x9440c1c646bf5005L;
			Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (int) (key >>> 56);

			for (int index = 1; index < 8; ++index) {
				keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
			}

			// Mode 2 is Cipher.DECRYPT_MODE.
			cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			for (int round = 0; round < 1; ++round) {
				switch (round) {
				case 0:
					encryptedStrings[0] = CipherMessages.unmask(
							"", (byte) 38, 68);
					encryptedStrings[1] = MessageCodec.decrypt(
							"", (byte) 38, 66);
					encryptedStrings[2] = StringDecoder1.unscramble(
							"", (byte) 38, 67);
					encryptedStrings[3] = StringDecoder06.restore(
							"", (byte) 38, 69);
					encryptedStrings[4] = ByteStringTool.unscramble(
							"", (byte) 38, 67);
					encryptedStrings[5] = Descriptor.unscramble(
							"", (byte) 38, 67);
					encryptedStrings[6] = StringDecoder08.reveal(
							"", (byte) 38, 70);
					encryptedStrings[7] = StringDecoder03.unmask(
							"", (byte) 38, 68);
					encryptedStrings[8] = StringDecoder1.unscramble(
							"", (byte) 38, 67);
					encryptedStrings[9] = StringDecoderL.reveal(
							"", (byte) 38, 70);
					encryptedStrings[10] = PipelineHelper.unscramble(
							"", (byte) 38, 67);
					break;
				case 1:
					encryptedStrings[0] = StringDecoder03.decode(
							"", (byte) 38, 65);
					encryptedStrings[1] = StringDecoder.restore(
							"", (byte) 38, 69);
					encryptedStrings[2] = StringDecoder21.decode(
							"", (byte) 38, 65);
					encryptedStrings[3] = StringDecoder.decode(
							"", (byte) 38, 65);
					encryptedStrings[4] = StringDecoderL.decrypt(
							"", (byte) 38, 66);
					encryptedStrings[5] = StringDecoder10.unscramble(
							"", (byte) 38, 67);
					encryptedStrings[6] = StringDecoder103.restore(
							"", (byte) 38, 69);
					encryptedStrings[7] = CipherMessages.reveal(
							"", (byte) 38, 70);
					encryptedStrings[8] = StringDecoder9.decrypt(
							"", (byte) 38, 66);
					encryptedStrings[9] = StringDecoder103.unscramble(
							"", (byte) 38, 67);
					encryptedStrings[10] = StringDecoderJ.decode(
							"", (byte) 38, 65);
					break;
				case 2:
					encryptedStrings[0] = CipherMessages.decode(
							"", (byte) 38, 65);
					break;
				case 3:
				default:
					break;
				case 4:
					encryptedStrings[0] = StringDecoder09.reveal(
							"", (byte) 38, 70);
				}
			}
		}
		catch (Throwable thrown) {
			// Lets checked exceptions leave unwrapped; thrown from the static initializer they
			// reach the caller as ExceptionInInitializerError.
			throw rethrow(thrown);
		}
	}

	/**
	 * The cast to T is erased, so the original throwable is rethrown as is; the return type only
	 * lets callers write throw rethrow(...).
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Links once into cell 0; bootstrapHandle uses cell 1 and stringSite1 to stringSite10 use
	 * cells 2 to 11. A link failure is cached, so every later call rethrows the same LinkageError.
	 */
	private static String stringSite0(int id, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact demands exactly an (int, long) String signature, which the bootstrap
			// enforces through asType.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Caches the bootstrap handle in cell 1; reflective failures are turned into a LinkageError
	 * and cached so they recur on each call.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ByteSizeUtils.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	/**
	 * Must match the bootstrap signature, a Lookup, a String and a MethodType returning Object.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * The call-site type every stringSite passes, also the type CallSiteLinkage.site checks the
	 * target against.
	 */
	private static MethodType stringSiteType() {
		Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
		return MethodType.methodType(String.class, parameters);
	}

	private static String stringSite1(int id, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String stringSite2(int id, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String stringSite3(int id, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String stringSite4(int id, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(5, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String stringSite5(int id, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(6, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String stringSite6(int id, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(7, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String stringSite7(int id, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(8, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String stringSite8(int id, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(9, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String stringSite9(int id, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(10, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static String stringSite10(int id, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(11, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Write-once cells shared by all link methods; each cell holds either a linked value or the
	 * LinkageError from the first attempt.
	 */
	private static final class CallSiteLinkage {
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(12);
		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * compareAndSet installs only into an empty cell and the stored entry is returned, so
		 * racing threads all use the first result.
		 */
		static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
			return cells.get(cell);
		}

		/**
		 * Rethrows the cached error instead of returning a value, so a failed link fails the same
		 * way every time.
		 */
		Object get() {
			if (this.error != null) {
				throw this.error;
			}
			return this.value;
		}

		/**
		 * Invokes the bootstrap with lookup, name and type, then requires a CallSite whose target
		 * type equals arguments[2]. Errors pass through unchanged; other throwables become
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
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

		/**
		 * Requires a bootstrap whose first of at least two parameters is a Lookup, then passes its
		 * result through an identity handle of the class in arguments[2], which checks it against
		 * that class.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Maps a reflective exception to the matching linkage error: an existing LinkageError
		 * cause is returned directly, IllegalAccessException, NoSuchMethodException and
		 * NoSuchFieldException get their Error counterparts, and anything else becomes
		 * IncompatibleClassChangeError.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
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
			// The new error's cause is the original cause when there is one, otherwise the
			// exception itself.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		/**
		 * Same erased-cast rethrow as rethrow, used for failures raised through the linked call
		 * sites.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

	static {
		// Ids, keys and counts must be set before the arrays are sized and before any string is
		// resolved below.
		notFound = -1 >>> 148 | -1 << -148;
		missFlag = Integer.reverse(0);
		ratioScale = Double.longBitsToDouble(Long.reverse(39426l));
		zeroSizeId = 33554432 >>> 217 | 33554432 << ~217 + 1;
		zeroSizeKey = Long.reverse(-6470404575243375493l);
		zeroSizeMask = Long.reverse(6196953087261802496l);
		separatorId = Integer.reverse(1073741824);
		separatorKey = Long.reverse(-1138142616436708229l);
		decryptedCount = Integer.reverse(-805306368);
		encryptedCount = (1441792 >>> 49 | 1441792 << -49) & ~0;
		unitSuffixAId = Integer.reverse(-1073741824);
		unitSuffixAKey = Long.reverse(-6470404575243375493l);
		unitSuffixAMask = Long.reverse(6196953087261802496l);
		unitSuffixBId = (16384 >>> 108 | 16384 << ~108 + 1) & ~0;
		unitSuffixBKey = Long.reverse(-6470404575243375493l);
		unitSuffixBMask = Long.reverse(6196953087261802496l);
		formatPatternId = (655360 >>> 113 | 655360 << -113) & ~0;
		formatPatternIdMask = (-1 >>> 112 | -1 << -112) & ~0;
		formatPatternKey = Long.reverse(-1138142616436708229l);
		unitCount = Integer.reverse(-1610612736);
		firstUnitIndex = Integer.reverse(0);
		firstUnitId = Integer.reverse(1610612736);
		firstUnitKey = Long.reverse(-6470404575243375493l);
		firstUnitMask = Long.reverse(6196953087261802496l);
		secondUnitIndex = 8192 >>> 109 | 8192 << ~109 + 1;
		secondUnitId = 234881024 >>> 121 | 234881024 << ~121 + 1;
		secondUnitIdMask = -1 >>> 60 | -1 << -60;
		secondUnitKey = Long.reverse(-1138142616436708229l);
		thirdUnitIndex = Integer.reverse(1073741824);
		thirdUnitId = Integer.reverse(268435456);
		thirdUnitKey = Long.reverse(-1138142616436708229l);
		fourthUnitIndex = Integer.reverse(-1073741824);
		fourthUnitId = 4608 >>> 9 | 4608 << ~9 + 1;
		fourthUnitKey = Long.reverse(-6470404575243375493l);
		fourthUnitMask = Long.reverse(6196953087261802496l);
		fifthUnitIndex = Integer.reverse(536870912);
		fifthUnitId = Integer.reverse(1342177280);
		fifthUnitKey = Long.reverse(-6470404575243375493l);
		fifthUnitMask = Long.reverse(6196953087261802496l);
		unitRadix = Double.longBitsToDouble(Long.reverse(2306l));
		startIndex = (0 >>> 171 | 0 << -171) & ~0;
		powerBase = Double.longBitsToDouble(Long.reverse(2306l));
		// Both arrays are sized before initEncryptedStrings writes ciphertexts and before a(int,
		// long) reads or fills the cache.
		decryptedCache = new String[decryptedCount];
		encryptedStrings = new String[encryptedCount];
		initEncryptedStrings();
		// From here every string lookup needs the ciphertexts loaded by the previous line.
		unitSuffixA = stringSite0(unitSuffixAId, unitSuffixAKey ^ unitSuffixAMask);
		unitSuffixB = stringSite1(unitSuffixBId, unitSuffixBKey ^ unitSuffixBMask);
		// The decrypted text is used as the DecimalFormat pattern that formatBytes applies to the
		// scaled value.
		sizeFormat = new DecimalFormat(stringSite2(formatPatternId & formatPatternIdMask, formatPatternKey));
		// Unit names are placed at their index fields, so position i names the unit whose divisor
		// is unitPowers[i].
		String[] names = new String[unitCount];
		names[firstUnitIndex] = stringSite3(firstUnitId, firstUnitKey ^ firstUnitMask);
		names[secondUnitIndex] = stringSite4(secondUnitId & secondUnitIdMask, secondUnitKey);
		names[thirdUnitIndex] = stringSite5(thirdUnitId, thirdUnitKey);
		names[fourthUnitIndex] = stringSite6(fourthUnitId, fourthUnitKey ^ fourthUnitMask);
		names[fifthUnitIndex] = stringSite7(fifthUnitId, fifthUnitKey ^ fifthUnitMask);
		unitNames = names;
		// Computed after unitRadix is set; a radix of 1 would make this zero and the unit index
		// infinite.
		logDivisor = Math.log10(unitRadix);
		// Precomputed divisor for each unit step
		unitPowers = new double[unitNames.length];
		// Fills one divisor per unit name, starting from startIndex.
		for (int index = startIndex; index < unitPowers.length; index++) {
			unitPowers[index] = Math.pow(powerBase, index);
		}
	}
}
