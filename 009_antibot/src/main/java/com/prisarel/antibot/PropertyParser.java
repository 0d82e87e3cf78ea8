/*
 * Reads one system property, narrows it to a short window, and parses the run of accepted leading
 * characters as an int. It can also call a method on System that takes one int, found by
 * reflection. The strings these public methods need are stored as Base64 ciphertext in
 * encryptedStrings and fetched through decodeString0 to decodeString6. Each of those lazily links
 * a CallSite whose target decrypts one table entry with a key built by DESKeySpec and caches the
 * text in decryptedStrings. Each link result, or the LinkageError from a failed link, sits in a
 * shared CallSiteLinkage.cells slot, so it is built once and reused.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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

public class PropertyParser {

	/**
	 * If the property is unset, getSystemProperty returns null and startsWith throws
	 * NullPointerException.
	 */
	public static int parseLeadingInt() {
		String str = getSystemProperty();
		if (str.startsWith(decodeString0(prefixIndex, prefixKey))) {
			// beginIndex is 2 and endIndex works out to 3, so this keeps the single character at
			// index 2. A string shorter than three characters throws
			// StringIndexOutOfBoundsException.
			str = str.substring(beginIndex, endIndex);
		} else {
			// notFoundIndex is -1, so when the decoded separator is absent the whole string is
			// kept.
			int index = str.indexOf(decodeString1(separatorIndex, separatorKey ^ separatorKeyMask));
			if (index != notFoundIndex) {
				str = str.substring(startIndex, index);
			}
		}
		StringBuilder sb = new StringBuilder();
		// Scanning stops at the first character that Numbers.containsSeparator rejects, so
		// accepted characters after it are ignored.
		for (int i = zeroStart; i < str.length(); ++i) {
			char c = str.charAt(i);
			if (!Numbers.containsSeparator(c)) {
				break;
			}
			sb.append(c);
		}
		if (sb.length() == 0) {
			// The message re-reads the full, un-narrowed property, so it shows what failed to
			// parse rather than the empty window.
			throw new RuntimeException(decodeString2(exceptionIndex, errorKey ^ errorKeyMask) + getSystemProperty());
		}
		return Integer.parseInt(sb.toString());
	}

	/**
	 * These are slots in the string tables, derived by bit reversal: reverse(0) is 0,
	 * reverse(MIN_VALUE) is 1, reverse(-1073741824) is 3 and reverse(-1610612736) is 5.
	 */
	private static int prefixIndex = Integer.reverse(0);
	private static int separatorIndex = Integer.reverse(Integer.MIN_VALUE);
	private static int propertyIndex = Integer.reverse(-1073741824);
	private static int methodMiddleIndex = Integer.reverse(-1610612736);
	/**
	 * Shift distances are taken mod 32, so this is 24576 >>> 12, which is 6, ORed with 24576 <<
	 * 20, whose set bits all overflow away. The result is 6.
	 */
	private static int methodSuffixIndex = 24576 >>> 76 | 24576 << -76;

	/**
	 * The same rotate-style arithmetic gives endIndex 3, argCount and parameterCount 1,
	 * decryptedCount 7, methodPrefixIndex 4, exceptionIndex 2 and encryptedCount 7. notFoundIndex
	 * and allBitsMask are -1, so ANDing with allBitsMask leaves a value unchanged.
	 */
	private static int notFoundIndex = Integer.reverse(-1), startIndex = Integer.reverse(0), zeroStart = Integer.reverse(0),
			exceptionIndex = Integer.reverse(1073741824), parameterIndex = Integer.reverse(0), allBitsMask = Integer.reverse(-1),
			beginIndex = Integer.reverse(1073741824), zeroIndex = Integer.reverse(0), encryptedCount = Integer.reverse(-536870912),
			endIndex = 402653184 >>> 59 | 402653184 << ~59 + 1, argCount = 16777216 >>> 24 | 16777216 << ~24 + 1, parameterCount = (2048 >>> 75 | 2048 << -75) & ~0,
			decryptedCount = (7168 >>> 170 | 7168 << -170) & ~0, methodPrefixIndex = 536870912 >>> 155 | 536870912 << -155;

	/**
	 * Each decode call passes one of these keys, or a key XORed with its mask, as the long
	 * argument from which a(int, long) derives its cipher key.
	 */
	private static long keySeed, prefixKey = Long.reverse(5993837361286549146L), separatorKey = Long.reverse(-1644267606733812070L),
			separatorKeyMask = Long.reverse(-5044031582654955520L), errorKey = Long.reverse(-1644267606733812070L),
			errorKeyMask = Long.reverse(-5044031582654955520L), propertyKey = Long.reverse(-1644267606733812070L),
			propertyKeyMask = Long.reverse(-5044031582654955520L), methodPrefixKey = Long.reverse(5993837361286549146L),
			methodMiddleKey = Long.reverse(-1644267606733812070L), methodMiddleKeyMask = Long.reverse(-5044031582654955520L),
			methodSuffixKey = Long.reverse(-1644267606733812070L), methodSuffixKeyMask = Long.reverse(-5044031582654955520L);

	/**
	 * Base64 ciphertext, one entry per slot named by the index fields above.
	 */
	private static String[] encryptedStrings;

	/**
	 * Plaintext cache parallel to encryptedStrings; a null slot means the entry has not been
	 * decrypted yet.
	 */
	private static String[] decryptedStrings = new String[decryptedCount];

	static {
		// Static initializers run in textual order, so the fields above already hold their values
		// here and encryptedCount is 7.
		encryptedStrings = new String[encryptedCount];
		initEncryptedStrings();
	}

	/**
	 * Builds a decrypting cipher from keySeed XOR a constant, then fills the table slots. Any
	 * throwable leaves through rethrow and so fails class initialization.
	 */
	private static void initEncryptedStrings() {
		try {
			keySeed = 6444878748533027991L;
			long v = keySeed ^ 0xa2f53795e8ad3eddL;
			Cipher c = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			SecretKeyFactory k = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			byte[] b = new byte[8];
			// Bytes are taken most significant first: byte i is (v << 8*i) >>> 56, so byte 1 holds
			// bits 55..48.
			b[0] = (byte) ((int) (v >>> 56));
			for (int i = 1; i < 8; ++i) {
				b[i] = (byte) ((int) ((v << i * 8) >>> 56));
			}
			// Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
			c.init(2, k.generateSecret(new DESKeySpec(b)), new IvParameterSpec(new byte[8]));
			// With rounds at 1 the loop runs once, with i equal to 0.
			int rounds = 1;
			for (int i = 0; i < rounds; ++i) {
				switch (i) {
				case 0: {
					encryptedStrings[0] = StringVault.decrypt("", (byte) 51, 66);
					encryptedStrings[1] = TextCodec.decode("", (byte) 51, 65);
					encryptedStrings[2] = TextCodec.decipher("", (byte) 51, 67);
					encryptedStrings[3] = StringStore.unmask("", (byte) 51, 68);
					encryptedStrings[4] = CodedText.unmask("", (byte) 51, 68);
					encryptedStrings[5] = SealedStrings.unmask("", (byte) 51, 68);
					encryptedStrings[6] = StringPool.reveal("", (byte) 51, 70);
					break;
				}
				case 1: {
					encryptedStrings[0] = SecretText.unmask("", (byte) 51, 68);
					encryptedStrings[1] = HiddenStrings.decode("", (byte) 51, 65);
					encryptedStrings[2] = EncodedText.decode("", (byte) 51, 65);
					encryptedStrings[3] = MaskedStrings.unscramble("", (byte) 51, 69);
					encryptedStrings[4] = ScrambledText.decipher("", (byte) 51, 67);
					encryptedStrings[5] = KeyedText.unscramble("", (byte) 51, 69);
					encryptedStrings[6] = ObscuredText.reveal("", (byte) 51, 70);
					break;
				}
				case 2: {
					encryptedStrings[0] = PackedStrings.decrypt("", (byte) 51, 66);
					break;
				}
				case 4: {
					encryptedStrings[0] = PackedStrings.reveal("", (byte) 51, 70);
					break;
				}
				default:
					break;
				}
			}
		} catch (Throwable undeclared$) {
			throw rethrow(undeclared$);
		}
	}

	// Looked up by name from the bootstrap method; decrypts and caches table entry i.
	private static String a(int i, long v)
			throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// The incoming long is XORed with 93 and then with the constant initEncryptedStrings uses,
		// and the result supplies the key bytes.
		v ^= 93L;
		v ^= 0xa2f53795e8ad3eddL;
		// Decrypts only on the first request for slot i; later calls return the cached plaintext.
		if (decryptedStrings[i] == null) {
			Cipher c;
			SecretKeyFactory k;
			try {
				c = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
				k = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(StringVault.decode("", (byte) 124, 65));
			}
			byte[] b = new byte[8];
			b[0] = (byte) ((int) (v >>> 56));
			for (int j = 1; j < 8; ++j) {
				b[j] = (byte) ((int) ((v << j * 8) >>> 56));
			}
			c.init(2, k.generateSecret(new DESKeySpec(b)), new IvParameterSpec(new byte[8]));
			// The table holds Base64 text, so it is decoded to bytes before doFinal and the
			// plaintext is read as UTF-8.
			decryptedStrings[i] = new String(c.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
		}
		return decryptedStrings[i];
	}

	// Links each string call site to a(int, long).
	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		try {
			// Adapts the looked-up static method with asType to the type the call site requests
			// and wraps it in a MutableCallSite. Any failure becomes a RuntimeException that names
			// the site and its type.
			return new MutableCallSite(lookup
					.findStatic(PropertyParser.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8),
							MethodType.fromMethodDescriptorString(
									Cipher24.reveal("", (byte) 92, 70),
									PropertyParser.class.getClassLoader()))
					.asType(type));
		} catch (Exception e) {
			throw new RuntimeException(Cipher7.decipher("", (byte) 92, 67) + name
					+ DebugMessages.reveal("", (byte) 92, 70) + type.toString(), e);
		}
	}

	public static String getSystemProperty() {
		return System.getProperty(decodeString3(propertyIndex, propertyKey ^ propertyKeyMask));
	}

	/**
	 * Builds a method name from three decoded pieces, resolves it on System with one int
	 * parameter, and calls it statically with value boxed. Exceptions thrown by the target arrive
	 * as InvocationTargetException and are rewrapped in RuntimeException.
	 */
	public static void invokeSystemMethod(int value) {
		try {
			Class systemClass = System.class;
			// The pieces come from slot 4 (4 & -1), then slot 5, then slot 6, joined in that
			// order.
			String methodName = decodeString6(methodPrefixIndex & allBitsMask, methodPrefixKey).concat(decodeString5(methodMiddleIndex, methodMiddleKey ^ methodMiddleKeyMask)).concat(decodeString4(methodSuffixIndex, methodSuffixKey ^ methodSuffixKeyMask));
			Class[] parameterTypes = new Class[parameterCount];
			parameterTypes[parameterIndex] = int.class;
			Method m = ReflectionUtil.findMethod(systemClass, methodName, parameterTypes);
			Object[] arguments = new Object[argCount];
			arguments[zeroIndex] = Integer.valueOf(value);
			m.invoke((Object) null, arguments);
		} catch (IllegalAccessException | InvocationTargetException e) {
			throw new RuntimeException(e);
		}
	}

	public static OperatingSystemMXBean getOsBean() {
		return ManagementFactory.getOperatingSystemMXBean();
	}

	/**
	 * Because of erasure the cast to T is not checked, so any Throwable, checked or not, is thrown
	 * unchanged.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Uses cells slot 0. The first call links a CallSite through the handle from resolveHandle and
	 * caches it, or caches the LinkageError, so a failed link fails the same way on every later
	 * call.
	 */
	private static String decodeString0(int mask, long seed) {
		CallSiteLinkage cached = CallSiteLinkage.cells.get(0);
		if (cached == null) {
			try {
				cached = CallSiteLinkage.keep(0,
						CallSiteLinkage.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				cached = CallSiteLinkage.keep(0, null, error);
			}
		}
		try {
			// The String cast is part of the invokeExact signature; it must match the (int, long)
			// String type that site() checks.
			return (String) ((CallSite) cached.get()).getTarget().invokeExact(mask, seed);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Caches the bootstrap handle in slot 1. failure() turns a ReflectiveOperationException into a
	 * LinkageError so it can be cached and rethrown like other link errors.
	 */
	private static MethodHandle resolveHandle() {
		CallSiteLinkage cached = CallSiteLinkage.cells.get(1);
		if (cached == null) {
			try {
				cached = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PropertyParser.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException reflective) {
				cached = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflective));
			} catch (LinkageError error) {
				cached = CallSiteLinkage.keep(1, null, error);
			}
		}
		return (MethodHandle) cached.get();
	}

	/**
	 * Matches bootstrap's shape: it takes a Lookup, a String and a MethodType, and returns Object.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType stringSiteType() {
		Class<?>[] parameters = new Class<?>[] { int.class, long.class };
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Same scheme as decodeString0, on slot 2.
	 */
	private static String decodeString1(int mask, long seed) {
		CallSiteLinkage cached = CallSiteLinkage.cells.get(2);
		if (cached == null) {
			try {
				cached = CallSiteLinkage.keep(2, CallSiteLinkage.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				cached = CallSiteLinkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) cached.get()).getTarget().invokeExact(mask, seed);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Same scheme, on slot 3.
	 */
	private static String decodeString2(int mask, long seed) {
		CallSiteLinkage cached = CallSiteLinkage.cells.get(3);
		if (cached == null) {
			try {
				cached = CallSiteLinkage.keep(3, CallSiteLinkage.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				cached = CallSiteLinkage.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) cached.get()).getTarget().invokeExact(mask, seed);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Same scheme, on slot 4.
	 */
	private static String decodeString3(int mask, long seed) {
		CallSiteLinkage cached = CallSiteLinkage.cells.get(4);
		if (cached == null) {
			try {
				cached = CallSiteLinkage.keep(4, CallSiteLinkage.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				cached = CallSiteLinkage.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) cached.get()).getTarget().invokeExact(mask, seed);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Same scheme, on slot 5.
	 */
	private static String decodeString4(int mask, long seed) {
		CallSiteLinkage cached = CallSiteLinkage.cells.get(5);
		if (cached == null) {
			try {
				cached = CallSiteLinkage.keep(5, CallSiteLinkage.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				cached = CallSiteLinkage.keep(5, null, error);
			}
		}
		try {
			return (String) ((CallSite) cached.get()).getTarget().invokeExact(mask, seed);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Same scheme, on slot 6.
	 */
	private static String decodeString5(int mask, long seed) {
		CallSiteLinkage cached = CallSiteLinkage.cells.get(6);
		if (cached == null) {
			try {
				cached = CallSiteLinkage.keep(6, CallSiteLinkage.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				cached = CallSiteLinkage.keep(6, null, error);
			}
		}
		try {
			return (String) ((CallSite) cached.get()).getTarget().invokeExact(mask, seed);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Same scheme, on slot 7.
	 */
	private static String decodeString6(int mask, long seed) {
		CallSiteLinkage cached = CallSiteLinkage.cells.get(7);
		if (cached == null) {
			try {
				cached = CallSiteLinkage.keep(7, CallSiteLinkage.site(resolveHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
			} catch (LinkageError error) {
				cached = CallSiteLinkage.keep(7, null, error);
			}
		}
		try {
			return (String) ((CallSite) cached.get()).getTarget().invokeExact(mask, seed);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	private static final class CallSiteLinkage {

		/**
		 * Slots 0 and 2 to 7 hold the CallSites for decodeString0 to decodeString6; slot 1 holds
		 * the bootstrap MethodHandle.
		 */
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(8);
		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinkage keep(int idx, Object value, LinkageError error) {
			// Only the first writer installs a cell. The re-read returns the winner, so threads
			// that race all use one linkage even if each built its own.
			cells.compareAndSet(idx, null, new CallSiteLinkage(value, error));
			return (CallSiteLinkage) cells.get(idx);
		}

		/**
		 * Rethrows the same cached error object on each call instead of retrying the link.
		 */
		Object get() {
			if (error != null) {
				throw error;
			} else {
				return value;
			}
		}

		/**
		 * Calls the bootstrap with lookup, name and type. It rejects a result that is not a
		 * CallSite or whose target type differs from args[2]. Errors pass through; other
		 * throwables are wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bsm, Object... args) {
			try {
				Object o = bsm.invokeWithArguments(args);
				if (!(o instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) o).getTarget().type().equals(args[2]))
					throw new WrongMethodTypeException();
				return o;
			} catch (Error err) {
				throw err;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * Requires a bootstrap with at least two parameters whose first is Lookup. It treats
		 * args[2] as the expected class and passes the result through an identity handle of that
		 * class, which casts it.
		 */
		static Object constant(MethodHandle bsm, Object... args) {
			try {
				if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				Class<?> resolve = (Class<?>) args[2];
				Object value = bsm.invokeWithArguments(args);
				return MethodHandles.identity(resolve).invoke(value);
			} catch (Error err) {
				throw err;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * Maps the reflective exception to the LinkageError of the same kind, such as
		 * NoSuchMethodException to NoSuchMethodError, and defaults to
		 * IncompatibleClassChangeError. A cause that is already a LinkageError is returned as it
		 * is.
		 */
		static LinkageError failure(ReflectiveOperationException reflective) {
			if (reflective.getCause() instanceof LinkageError) {
				return (LinkageError) reflective.getCause();
			}

			LinkageError lError = new IncompatibleClassChangeError(reflective.getMessage());
			if (reflective instanceof IllegalAccessException)
				lError = new IllegalAccessError(reflective.getMessage());
			if (reflective instanceof NoSuchMethodException)
				lError = new NoSuchMethodError(reflective.getMessage());
			if (reflective instanceof NoSuchFieldException)
				lError = new NoSuchFieldError(reflective.getMessage());
			// Chains the underlying cause when there is one, otherwise the reflective exception
			// itself.
			lError.initCause(reflective.getCause() == null ? reflective : reflective.getCause());
			return lError;
		}

		/**
		 * Uses the same unchecked throw as rethrow; callers write throw pass(...) so their code
		 * needs no return after it.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
			throw (T) error;
		}

	}

}
