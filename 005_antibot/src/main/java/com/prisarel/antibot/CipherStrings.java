/*
 * Wraps a byte payload with an integer mode and an optional cause, exposes the payload as UTF-8
 * text, and reports a flag bit chosen by whether mode is zero. toString joins four labels, each
 * fetched through a call site that is linked lazily: the first request runs the bootstrap method,
 * and the Linkage table stores the resulting site, or the linkage error, so later calls reuse it.
 * The linked decryption method turns its long argument into an 8-byte DES key, decrypts the Base64
 * entry of encodedStrings at the given index, and caches the text in decodedStrings. The static
 * initializer sizes both arrays and fills the encoded table before any label can be requested.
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
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

public class CipherStrings {

	/**
	 * Entries are indexed by label index; decodedStrings holds the decrypted text for the same
	 * index and stays null until that index is first requested.
	 */
	private static String[] encodedStrings;
	private static String[] decodedStrings;

	private static long keySeed;
	private static int decodedCount;
	private static int encodedCount;

	private static int zeroModeFlag;
	/**
	 * Java masks shift counts to five bits, so this is 2^29 >>> 29 | 2^29 << 3, which is 1 | 0 =
	 * 1.
	 */
	private static int nonZeroModeFlag = (536870912 >>> 221 | 536870912 << -221) & ~0;

	/**
	 * Each index/key pair is passed to its label method in toString; the payload and mode keys are
	 * XORed with their masks at the call.
	 */
	private static int payloadLabelIndex;
	private static long payloadLabelKey;
	private static long payloadLabelMask;
	private static int modeLabelIndex;
	private static long modeLabelKey;
	private static long modeLabelMask;
	private static int causeLabelIndex;
	private static int causeLabelIndexMask;
	private static long causeLabelKey;
	private static int closingLabelIndex;
	private static long closingLabelKey;

	@Getter
	private final byte[] payload;
	@Getter
	private final int mode;
	@Getter
	private final Throwable cause;

	public CipherStrings(byte[] payload, int mode) {
		this(payload, mode, null);
	}

	public CipherStrings(byte[] payload, int mode, Throwable cause) {
		this.payload = payload;
		this.mode = mode;
		this.cause = cause;
	}

	/**
	 * With the static values, zeroModeFlag is 0 and nonZeroModeFlag is 1, so this returns true
	 * exactly when mode is non-zero.
	 */
	public boolean isFlagged() {
		return mode != 0 ? (nonZeroModeFlag & (1 << 0)) != 0 : (zeroModeFlag & (1 << 0)) != 0;
	}

	public String asString() {
		if (payload == null) {
			return null;
		}
		return new String(payload, StandardCharsets.UTF_8);
	}

	@Override
	public String toString() {
		// The first toString triggers linkage and decryption for each label, and any failure
		// escapes unchecked through Linkage.pass.
		return payloadLabel(payloadLabelIndex, payloadLabelKey ^ payloadLabelMask) + Arrays.toString(getPayload())
				+ modeLabel(modeLabelIndex, modeLabelKey ^ modeLabelMask) + getMode()
				+ causeLabel(causeLabelIndex & causeLabelIndexMask, causeLabelKey) + getCause()
				+ closingLabel(closingLabelIndex, closingLabelKey);
	}

	static {
		zeroModeFlag = Integer.reverse(0);
		payloadLabelIndex = Integer.reverse(0);
		payloadLabelKey = Long.reverse(7566921105584180777L);
		payloadLabelMask = Long.reverse(-7205759403792793600L);
		// Integer.reverse(MIN_VALUE) is 1, closingLabelIndex reverses 0xC0000000 to 3, and
		// causeLabelIndex rotates 128 right by 6 to give 2, so the labels use indices 0 to 3.
		modeLabelIndex = Integer.reverse(Integer.MIN_VALUE);
		modeLabelKey = Long.reverse(7566921105584180777L);
		modeLabelMask = Long.reverse(-7205759403792793600L);
		causeLabelIndex = 128 >>> 38 | 128 << -38;
		// Rotating -1 leaves all bits set, so masking causeLabelIndex with this keeps the index 2.
		causeLabelIndexMask = (-1 >>> 41 | -1 << ~41 + 1) & ~0;
		causeLabelKey = Long.reverse(-791759802815459799L);
		closingLabelIndex = Integer.reverse(-1073741824);
		closingLabelKey = Long.reverse(-791759802815459799L);
		// Both counts evaluate to 4 (2^21 >>> 19 and reverse(2^29) = 2^2), which covers label
		// indices 0 to 3.
		decodedCount = (2097152 >>> 83 | 2097152 << ~83 + 1) & ~0;
		encodedCount = Integer.reverse(536870912);
		decodedStrings = new String[decodedCount];
		encodedStrings = new String[encodedCount];
		// This runs after both arrays are allocated, because initStrings writes into
		// encodedStrings.
		initStrings();
	}

	private static void initStrings() {
		try {
			int size = 1, idx = 0;
			String[] arr = encodedStrings;
			keySeed = -7750127890324733802L;
			long key = keySeed ^ 0x42c453b13d0c8ad0L;
			Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			int i = 0;
			byte[] bytes = new byte[8];
			// Bytes are taken big-endian: bytes[i] is (key << 8i) >>> 56, so 0x0102030405060708
			// gives 01 through 08; the index is evaluated before i++, so each shift uses the old
			// i.
			bytes[i++] = (byte) (key >>> 56);
			while (i < 8) {
				bytes[i] = (byte) (key << i++ * 8 >>> 56);
			}
			// A zero IV means the same key and ciphertext always decrypt to the same text.
			cipher.init(javax.crypto.Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
			while (idx < size) {
				switch (idx) {
				// Case 0 fills all four slots that the labels read.
				case 0:
					arr[0] = ChiStrings.decode("",(byte) 91,65);
					arr[1] = DeltaStrings.decode("",(byte) 91,70);
					arr[2] = PiStrings.decode("",(byte) 91,69);
					arr[3] = MuStrings.decode("",(byte) 91,70);
					break;
				case 1:
					arr[0] = TauStrings.decodeVariant("",(byte) 91,66);
					arr[1] = GammaStrings.decode("",(byte) 91,67);
					arr[2] = XiStrings.decode("",(byte) 91,68);
					arr[3] = ThetaStrings.decode("",(byte) 91,65);
					break;
				case 2:
					arr[0] = DeltaStrings.decodeVariant("",(byte) 91,68);
					break;
				case 4:
					arr[0] = EpsilonStrings.decode("",(byte) 91,65);
					break;
				default:
					break;
				}
				idx++;
			}
		} catch (Throwable x) {
			// The throwable is rethrown without wrapping here; class initialization still wraps
			// any non-Error in ExceptionInInitializerError.
			throw sneakyThrow(x);
		}
	}

	// Looked up by name from the call site bootstrap
	private static String a(int idx, long keyB) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		int i = 0;
		// The same key argument always produces the same DES key, so each index decrypts the same
		// way on every call.
		long key, derived = keyB ^ 0x39L ^ 0x42c453b13d0c8ad0L;
		// Decryption happens only on the first request for an index; after that the cached text is
		// returned.
		if (decodedStrings[idx] == null) {
			final Cipher cipher;
			final SecretKeyFactory factory;
			try {
				cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
				factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			} catch (Exception x) {
				throw new RuntimeException(PhiStrings.decode("",(byte)41,65));
			}
			key = derived;
			byte[] bytes = new byte[8];
			bytes[i++] = (byte) (key >>> 56);
			while (i < 8) {
				bytes[i] = (byte) (key << i * 8 >>> 56);
				i++;
			}
			cipher.init(javax.crypto.Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
			// Base64 text is decoded, decrypted with doFinal, and read as UTF-8.
			decodedStrings[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[idx])), StandardCharsets.UTF_8);
		}
		return decodedStrings[idx];
	}

	// Links each label call site to the string decryption method
	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		try {
			// The static method is adapted with asType to the type of the requesting site before
			// it is wrapped, so invokeExact with (int, long)String matches.
			return new MutableCallSite(lookup.findStatic(CipherStrings.class,
					new String(new byte[]{97}, StandardCharsets.UTF_8),
					MethodType.fromMethodDescriptorString(TauStrings.decode("",(byte) 53,70), CipherStrings.class.getClassLoader()))
					.asType(type));
		} catch (Exception e) {
			// The message names the site and its type, and the original exception is kept as the
			// cause.
			throw new RuntimeException(BetaStrings.decode("",(byte) 53,69) + name + CapitalGammaStrings.decode("",(byte) 53,65)
					+ type.toString(), e);
		}
	}

	/**
	 * T is inferred as an unchecked type at the call, so checked throwables pass undeclared; the
	 * return type lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Cell 0 holds the site; a LinkageError is stored too, so later calls rethrow it instead of
	 * retrying.
	 */
	private static String payloadLabel(int index, long key) {
		Linkage linked = Linkage.cells.get(0);
		if (linked == null) {
			try {
				linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(0, null, error);
			}
		}
		try {
			// invokeExact needs the exact (int, long)String shape, which is why the result is cast
			// to String.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * Cell 1 caches the bootstrap handle; reflective failures are converted to a LinkageError by
	 * failure and cached.
	 */
	private static MethodHandle bootstrapHandle() {
		Linkage linked = Linkage.cells.get(1);
		if (linked == null) {
			try {
				linked = Linkage.keep(1,
						MethodHandles.lookup().findStatic(CipherStrings.class, "", bootstrapType()),
						null);
			} catch (ReflectiveOperationException error) {
				linked = Linkage.keep(1, null, Linkage.failure(error));
			} catch (LinkageError error) {
				linked = Linkage.keep(1, null, error);
			}
		}
		return (MethodHandle) linked.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(Object.class, parameters);
	}

	private static MethodType labelType() {
		Class<?>[] parameters = {int.class, long.class};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * This is the same scheme as payloadLabel, using cell 2.
	 */
	private static String modeLabel(int index, long key) {
		Linkage linked = Linkage.cells.get(2);
		if (linked == null) {
			try {
				linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * This is the same scheme as payloadLabel, using cell 3.
	 */
	private static String causeLabel(int index, long key) {
		Linkage linked = Linkage.cells.get(3);
		if (linked == null) {
			try {
				linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	/**
	 * This is the same scheme as payloadLabel, using cell 4.
	 */
	private static String closingLabel(int index, long key) {
		Linkage linked = Linkage.cells.get(4);
		if (linked == null) {
			try {
				linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
			} catch (LinkageError error) {
				linked = Linkage.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw Linkage.pass(thrown);
		}
	}

	private static final class Linkage {
		/**
		 * Cells: 0 payload site, 1 bootstrap handle, 2 mode site, 3 cause site, 4 closing site.
		 */
		static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);
		final Object value;
		final LinkageError error;

		Linkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static Linkage keep(int cell, Object value, LinkageError error) {
			// compareAndSet stores only into an empty cell, so when threads race, every one of
			// them returns the first stored result.
			cells.compareAndSet(cell, null, new Linkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Arguments are lookup, name and type; results that are not a CallSite, or whose target
		 * type differs from arguments[2], are rejected; non-Error throwables become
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

		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				// identity of the class in arguments[2] converts the bootstrap result to that
				// type.
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		static LinkageError failure(ReflectiveOperationException thrown) {
			// An existing LinkageError cause is returned as is; otherwise the exception type picks
			// the error, with IncompatibleClassChangeError as the default, and the cause is the
			// original's cause or the exception itself.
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
			error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
			return error;
		}

		static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}

}
