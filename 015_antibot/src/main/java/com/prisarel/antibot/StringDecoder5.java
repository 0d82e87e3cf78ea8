/*
 * Resolves a text value from an internal table of Base64, DES-encrypted strings during class
 * initialisation and publishes it as decodedLabel. Static setup allocates the cache and table and
 * fills the table with a DES cipher. It then links a call site whose target is the method "a" and
 * calls it with an index and a key. The call site and its bootstrap handle are linked lazily into
 * two shared slots of the nested Linkage class. Whichever result or LinkageError is stored first
 * is what every later call sees.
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

public class StringDecoder5 {

	private static int seedA = (6291456 >>> 148 | 6291456 << ~148 + 1) & ~0;
	private static int siteArgA = 0 >>> 249 | 0 << ~249 + 1;
	private static long keyHigh = Long.reverse(8494605736862718075L);
	private static long keyLow = Long.reverse(-8358680908399640576L);
	private static int siteArgB = (64 >>> 229 | 64 << ~229 + 1) & ~0;
	public static final long startTime;
	private static long keyBits;
	private static int cacheSize = 268435456 >>> 124 | 268435456 << -124;
	private static String[] decodedCache;
	private static String[] stringTable;
	private static int tableSize = Integer.reverse(Integer.MIN_VALUE);

	public static final int bootIndexA;
	public static final String decodedLabel;
	public static final int bootIndexB;

	static {
		// The arrays must exist before initTable writes stringTable[0] and before siteCall reaches
		// "a", which reads and fills them.
		decodedCache = new String[cacheSize];
		stringTable = new String[tableSize];
		initTable();
		bootIndexA = seedA;
		// The key passed is the XOR of the two reversed longs. "a" folds it with further constants
		// before building the DES key.
		decodedLabel = siteCall(siteArgA, keyHigh ^ keyLow);
		bootIndexB = siteArgB;
		// Recorded last, after all decoding work in this initialiser has finished.
		startTime = System.currentTimeMillis();
	}

	// Looked up by its name "a" in bootstrapCallSite.
	private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// If decodedCache[index] is already filled, it is returned unchanged whatever key is
		// passed. Failing to create the cipher or key factory gives a RuntimeException. Decryption
		// or key errors propagate as their checked types.
		long k = key ^ 0x31L ^ 0x81fc269e02c58346L;
		if (decodedCache[index] == null) {
			Cipher c;
			SecretKeyFactory f;
			try {
				c = Cipher.getInstance(new String(new byte[]{

				}, StandardCharsets.UTF_8));
				f = SecretKeyFactory.getInstance(new String(new byte[]{

				}, StandardCharsets.UTF_8));
			} catch (Exception ex) {
				throw new RuntimeException(CipherErrorFactory.decodeA("", (byte) 121, 68));
			}
			byte[] kb = new byte[8];
			// The eight key bytes are k in big-endian order. For k = 0x0102030405060708, each step
			// (k << i*8) >>> 56 gives kb = {1,2,3,4,5,6,7,8}.
			kb[0] = (byte) ((long) k >>> 56);
			for (int i = 1; i < 8; i++)
				kb[i] = (byte) ((long) (k << i * 8) >>> 56);
			c.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(kb)), new IvParameterSpec(new byte[8]));
			// Base64-decodes the table entry, decrypts it and stores the UTF-8 text, so each index
			// is decrypted at most once.
			decodedCache[index] = new String(c.doFinal(Base64.getDecoder().decode(stringTable[index])), StandardCharsets.UTF_8);
		}
		return decodedCache[index];
	}

	/**
	 * Finds the static method "a" using a descriptor decoded at run time and adapts it with asType
	 * to the site's requested type mt. A mismatch fails here rather than at the call. Any failure
	 * becomes a RuntimeException that names the site and type.
	 */
	private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType mt) {
		try {
			return new MutableCallSite(lookup.findStatic(StringDecoder5.class, new String(new byte[]{

					'a'
			}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderB2.decode("", (byte) 50, 68), StringDecoder5.class.getClassLoader())).asType(mt));
		} catch (Exception ex) {
			throw new RuntimeException(StringDecoderNine.decode("", (byte) 50, 66) + name +
					StringDecoderD.decode("", (byte) 50, 66) + mt.toString(), ex);
		}
	}

	private static void initTable() {
		try {
			// The cipher is set up here with a key derived from keyBits, in the same way "a"
			// derives its key.
			keyBits = -2442836443187951698L;
			long k = keyBits ^ 0x81fc269e02c58346L;
			Cipher c = Cipher.getInstance(new String(new byte[]{

			}, StandardCharsets.UTF_8));
			SecretKeyFactory f = SecretKeyFactory.getInstance(new String(new byte[]{

			}, StandardCharsets.UTF_8));
			byte[] kb = new byte[8];
			kb[0] = (byte) ((long) k >>> 56);
			for (int i = 1; i < 8; i++)
				kb[i] = (byte) ((long) (k << i * 8) >>> 56);
			c.init(Cipher.DECRYPT_MODE, f.generateSecret(new DESKeySpec(kb)), new IvParameterSpec(new byte[8]));
			// With count at 1, the loop runs only i = 0, so case 0 is the branch that fills
			// stringTable[0].
			int count = 1;
			for (int i = 0; i < count; i++)
				switch (i) {
					case 0: {
						stringTable[0] = CipherErrorStrings.decode("", (byte) 80, 68);
					}
					break;
					case 2: {
						stringTable[0] = TableEntryDecoder.decode("", (byte) 80, 65);
					}
					break;
					case 1: {
						stringTable[0] = StringDecoderF.decode("", (byte) 80, 69);
					}
					break;
					default:
						break;
					case 4:
						stringTable[0] = StringDecoderE.decode("", (byte) 80, 69);
				}
		} catch (Throwable $ex) {
			// Passes any Throwable, checked or not, out of the static initialiser without wrapping
			// it.
			throw rethrow($ex);
		}
	}

	/**
	 * T is inferred as an unchecked type and the cast is erased, so checked exceptions escape
	 * undeclared. Declaring a RuntimeException return lets callers write "throw rethrow(...)" so
	 * the compiler sees that path end.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private static String siteCall(int first, long second) {
		// Slot 0 holds the linked call site. A LinkageError from the first attempt is stored, so
		// later calls rethrow that same error and do not retry.
		Linkage linked = Linkage.cells.get(0);
		if (linked == null)
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(),
						MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		try {
			// invokeExact needs the static call type to be exactly (int, long)String, matching
			// siteType. That is why the arguments keep their primitive types and the result is
			// cast to String.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(first, second);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static MethodHandle bootstrapHandle() {
		// Slot 1 caches the bootstrap method handle. A reflective failure is converted by
		// Linkage.failure into the matching LinkageError and stored like any other.
		Linkage linked = Linkage.cells.get(1);
		if (linked == null)
			try {
				linked = Linkage.keep(1, MethodHandles.lookup()
						.findStatic(StringDecoder5.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = {
				MethodHandles.Lookup.class,
				String.class,
				MethodType.class
		};
		// Matches bootstrapCallSite's signature: (Lookup, String, MethodType) returning Object.
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType siteType() {
		Class<?>[] parameters = {
				int.class,
				long.class
		};
		// The (int, long)String type that Linkage.site checks the call site's target against. It
		// also equals the parameters of "a".
		return MethodType.methodType(String.class, parameters);
	}

	private static final class Linkage {
		/**
		 * Two slots, index 0 for the call site and index 1 for the bootstrap handle. Each holds a
		 * Linkage once it has been set.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(2);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet installs only into an empty slot, so when threads race the first
			// outcome wins. Returning the stored value makes every caller use that one outcome.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null)
				throw error;
			return value;
		}

		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite))
					throw new ClassCastException();
				// arguments[2] is the requested MethodType, and the bootstrap result must have
				// exactly that target type.
				if (!((CallSite) made).getTarget().type().equals(arguments[2]))
					throw new WrongMethodTypeException();
				return made;
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				// The bootstrap must take a Lookup first and at least two parameters. Its result
				// is then checked through an identity handle for the class in arguments[2].
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
					throw new BootstrapMethodError();
				return MethodHandles.identity((Class<?>) arguments[2])
						.invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			// A LinkageError cause is returned as is. Otherwise the later instanceof checks
			// override the IncompatibleClassChangeError default, so a NoSuchMethodException
			// becomes NoSuchMethodError.
			if (thrown.getCause() instanceof LinkageError)
				return (LinkageError) thrown.getCause();
			LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
			if (thrown instanceof IllegalAccessException)
				error = new IllegalAccessError(thrown.getMessage());
			if (thrown instanceof NoSuchMethodException)
				error = new NoSuchMethodError(thrown.getMessage());
			if (thrown instanceof NoSuchFieldException)
				error = new NoSuchFieldError(thrown.getMessage());
			// Uses the original cause when there is one, else the reflective exception itself.
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
}
