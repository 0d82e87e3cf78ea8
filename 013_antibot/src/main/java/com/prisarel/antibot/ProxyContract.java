/*
 * Holds a payload byte array, an integer code and an optional cause, with getText reading the
 * payload as UTF-8 and isFlagged picking one bit of static state depending on whether code is
 * zero. The labels toString places between the fields are stored as Base64 ciphertext that
 * initStrings writes during static initialization. On first use, each decryptSite method links a
 * CallSite through bootstrapHandle and bootstrap to a method that decrypts one slot and caches it
 * in decodedStrings. CallSiteCache keeps each linked site, or its linkage error, so later calls
 * reuse it.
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

public class ProxyContract {

    /**
     * May be null, in which case getText returns null.
     */
    private final byte[] payload;
    private final int code;
    private final Throwable cause;

	/**
	 * Decrypted text per slot; a null entry means that slot has not been decrypted yet.
	 */
	private static String[] decodedStrings;
	/**
	 * Base64 ciphertext per slot; initStrings writes slots 0 to 3, so the array must hold at least
	 * four entries.
	 */
	private static String[] encodedStrings;

	private static long denyChain;
	private static int cipherSeed2;
	private static int counterN;
	private static long seedD;
	private static int queueChain;
	private static int secondFlag;
	private static long joinChain;
	private static int clock;
	private static int connectionState = 134217728 >>> 91 | 134217728 << -91;
	private static long keyKappa;
	private static int keyJ;
	private static int keyH;
	private static long indexI;
	private static int decodedCache;
	private static long denyFlag;

	static {
		clock = 0 >>> 51 | 0 << -51;
		decodedCache = Integer.reverse(0);
		seedD = Long.reverse(-6924919679198190888L);
		cipherSeed2 = (16 >>> 228 | 16 << -228) & ~0;
		denyFlag = Long.reverse(-6924919679198190888L);
		secondFlag = Integer.reverse(1073741824);
		keyH = Integer.reverse(-1);
		indexI = Long.reverse(-6924919679198190888L);
		keyJ = 1610612736 >>> 189 | 1610612736 << -189;
		keyKappa = Long.reverse(7630714316463252184L);
		joinChain = Long.reverse(-720575940379279360L);
		queueChain = Integer.reverse(536870912);
		counterN = (64 >>> 36 | 64 << -36) & ~0;
		// Both sizes come from fields assigned just above, so these allocations must follow those
		// assignments, and initStrings must come last because it writes into encodedStrings.
		decodedStrings = new String[queueChain];
		encodedStrings = new String[counterN];
		initStrings();
	}

	public ProxyContract(byte[] payload, int code) {
		// Same as the three-argument form with no cause.
		this(payload, code, null);
	}

	public ProxyContract(byte[] payload, int code, Throwable cause) {
        this.payload = payload;
        this.code = code;
		this.cause = cause;
    }

	public String getText() {
        // A null payload gives null instead of an exception; byte sequences that are not valid
        // UTF-8 are replaced, not rejected.
        return payload == null ? null : new String(payload, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        // Each decryptSite call passes an int that selects the slot and a long that becomes the
        // decryption key, both taken from static fields set in the static initializer.
        return decryptSite0(decodedCache, seedD) + Arrays.toString(getPayload()) + decryptSite1(cipherSeed2, denyFlag) + getCode() + decryptSite2(secondFlag & keyH, indexI) + getCause() + decryptSite3(keyJ, keyKappa ^ joinChain);
    }

    public boolean isFlagged() {
		// Both fields are written only during static initialization, so the result depends only on
		// whether code is zero.
		return code != 0 ? (connectionState & 1) != 0 : (clock & 1) != 0;
	}

	public byte[] getPayload() {
        return payload;
    }

    public int getCode() {
        return code;
    }

	public Throwable getCause() {
		return cause;
	}

	// Fills the encrypted string table; only the first case runs.
	private static void initStrings() {
    	try {
			denyChain = 1965226314524632982L;
			// The DES key is derived by XORing this stored long with a fixed constant.
			final long key = denyChain ^ 0x5d16c3ac96b88a42L;
			Cipher desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			final byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (key >>> 56);
			// Splits the 64-bit key big-endian: shifting left by 8i and then unsigned right by 56
			// leaves byte i, so 0x0102030405060708 gives {1, 2, 3, 4, 5, 6, 7, 8}.
			for (int i = 1; i < 8; ++i) keyBytes[i] = (byte)(key << i * 8 >>> 56);
			// Mode 2 is Cipher.DECRYPT_MODE.
			desCipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

			int initReservedSlotCount = 1;
			for (int initReservedSlotKey = 0; initReservedSlotKey < initReservedSlotCount; ++initReservedSlotKey) {
				switch (initReservedSlotKey) {
					case 0: {
						encodedStrings[0] = PayloadLabelText.text("", (byte) 40, 69);
						encodedStrings[1] = CodeLabelText.text("", (byte) 40, 67);
						encodedStrings[2] = CauseLabelText.text("", (byte) 40, 69);
						encodedStrings[3] = ClosingText.text("", (byte) 40, 65);
					} break;
					case 1: {
						encodedStrings[0] = AlternatePayloadLabelText.text("", (byte) 40, 70);
						encodedStrings[1] = AlternateCodeLabelText.text("", (byte) 40, 65);
						encodedStrings[2] = AlternateCauseLabelText.text("", (byte) 40, 70);
						encodedStrings[3] = AlternateClosingText.text("", (byte) 40, 65);
					} break;
					case 2: {
						encodedStrings[0] = FallbackPayloadLabelText.text("", (byte) 40, 65);
					} break;
					case 4: {
						encodedStrings[0] = CodeLabelText.text("", (byte) 40, 67);
					} break;
					default: break;
				}
			}
		} catch (Throwable loadStringsThrowable) {
			// rethrow lets checked cipher exceptions leave the static initializer unwrapped, where
			// the JVM reports them as an ExceptionInInitializerError.
			throw rethrow(loadStringsThrowable);
		}
	}

	// Decrypts and caches the string in slot p; looked up by name from the bootstrap.
	private static String a(final int p, final long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// The key for this call comes from the caller's long XORed with two fixed constants, so
		// each call site's long decides which DES key is used.
		final long salt = key ^ 0x6fL ^ 0x5d16c3ac96b88a42L;
		if (decodedStrings[p] == null) {
			Cipher desCipher;
			SecretKeyFactory keyFactory;
			try {
				desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
				keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			} catch (Exception e) {
				// A failed cipher or key-factory lookup becomes an unchecked exception with a
				// fixed message.
				throw new RuntimeException(CipherErrorMessage.text("", (byte) 84, 65));
			}
			final byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte)(salt >>> 56);
			for (int i = 1; i < 8; ++i) keyBytes[i] = (byte)(salt << i * 8 >>> 56);
			desCipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			// Base64-decodes the slot, decrypts it and reads the bytes as UTF-8. A wrong key
			// surfaces as BadPaddingException to the caller.
			decodedStrings[p] = new String(desCipher.doFinal(Base64.getDecoder().decode(encodedStrings[p])), StandardCharsets.UTF_8);
		}
		return decodedStrings[p];
	}

	// Bootstrap that links a call site to the string decryption method.
	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		try {
			// Resolves the static decryption method with a descriptor parsed from
			// DecryptDescriptor's text, adapts it with asType to the type the call site asks for,
			// and wraps it in a MutableCallSite.
			return new MutableCallSite(lookup.findStatic(ProxyContract.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DecryptDescriptor.text("", (byte) 58, 67), ProxyContract.class.getClassLoader())).asType(type));
		} catch (Exception e) {
			// The message carries the requested name and type, and the lookup failure is kept as
			// the cause.
			throw new RuntimeException(BootstrapErrorPrefix.text("", (byte) 58, 69) + name + BootstrapErrorSeparator.text("", (byte) 58, 68) + type.toString(), e);
		}
	}

	/**
	 * T is inferred as an unchecked type, so any throwable passes without being declared. The
	 * return type lets callers write throw rethrow(x), telling the compiler that branch ends.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T { throw (T) throwable; }

	/**
	 * Must match the decryption method's (int, long) to String signature, since site checks the
	 * linked target against it and invokeExact needs an exact type.
	 */
	private static MethodType decryptType() { return MethodType.methodType(String.class, int.class, long.class); }

	/**
	 * The standard three-argument bootstrap shape: lookup, name, requested type.
	 */
	private static MethodType bootstrapType() { return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class); }

	private static MethodHandle bootstrapHandle() {
		// Cell 1 holds the bootstrap handle; cells 0, 2, 3 and 4 belong to the four decryptSite
		// methods.
		CallSiteCache bootstrapCache = CallSiteCache.cells.get(1);
		if (bootstrapCache == null) {
			try {
				bootstrapCache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ProxyContract.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException errorHandlerExc) {
				// Failures are stored as LinkageError so every later call rethrows the same error
				// instead of retrying the lookup.
				bootstrapCache = CallSiteCache.keep(1, null, CallSiteCache.failure(errorHandlerExc));
			} catch (LinkageError errorHandlerError) {
				bootstrapCache = CallSiteCache.keep(1, null, errorHandlerError);
			}
		}
		return (MethodHandle) bootstrapCache.get();
	}

    private static final class CallSiteCache {
		/**
		 * Five cells: one for the bootstrap handle and one for each of the four decrypt call
		 * sites.
		 */
		static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);
		final Object value;
		final LinkageError error;

		CallSiteCache(Object value, LinkageError error) { this.value = value; this.error = error; }

		/**
		 * compareAndSet from null means the first stored entry wins; reading the cell back returns
		 * the winner even when this thread lost the race.
		 */
		static CallSiteCache keep(int index, Object value, LinkageError error) { cells.compareAndSet(index, null, new CallSiteCache(value, error)); return cells.get(index); }

		/**
		 * A stored error is thrown again on every access.
		 */
		Object get() { if (error != null) throw error; return value; }

		/**
		 * The result must be a CallSite whose target type equals args[2], the requested
		 * MethodType. Errors pass through unchanged, and any other throwable is wrapped in
		 * BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... args) {
			try {
				Object result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite)) throw new ClassCastException();
				if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
				return result;
			} catch (Error linkageErr) {
				throw linkageErr;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		static Object constant(MethodHandle bootstrap, Object... args) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
				// Needs a bootstrap taking a Lookup first and at least two parameters. The
				// identity handle for args[2] makes a result of the wrong class fail at invoke.
				return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error linkageErr) {
				throw linkageErr;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * Maps reflective failures to the matching LinkageError: IllegalAccessException to
		 * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
		 * NoSuchFieldError, anything else to IncompatibleClassChangeError. A cause that is already
		 * a LinkageError is returned as is.
		 */
		static LinkageError failure(ReflectiveOperationException ex) { if (ex.getCause() instanceof LinkageError) return (LinkageError) ex.getCause(); LinkageError error = new IncompatibleClassChangeError(ex.getMessage()); if (ex instanceof IllegalAccessException) error = new IllegalAccessError(ex.getMessage()); if (ex instanceof NoSuchMethodException) error = new NoSuchMethodError(ex.getMessage()); if (ex instanceof NoSuchFieldException) error = new NoSuchFieldError(ex.getMessage()); error.initCause(ex.getCause() == null ? ex : ex.getCause()); return error; }

		/**
		 * Same unchecked rethrow as rethrow, for use inside this nested class.
		 */
		static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T { throw (T) throwable; }
	}

	private static String decryptSite3(int lookupKeyInt, long lookupKeyLong) {
		// Uses cell 4: link on first call, store either the CallSite or the LinkageError, then
		// invoke. The cast to String fixes invokeExact's expected return type, so the target must
		// be exactly (int, long) to String.
		CallSiteCache callSiteCache = CallSiteCache.cells.get(4);
		if (callSiteCache == null) {
			try {
				callSiteCache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
			} catch (LinkageError e) {
				callSiteCache = CallSiteCache.keep(4, null, e);
			}
		}
		try {
			return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(lookupKeyInt, lookupKeyLong);
		} catch (Throwable throwable) {
			throw CallSiteCache.pass(throwable);
		}
	}

	private static String decryptSite1(int lookupKeyInt, long lookupKeyLong) {
		// Same pattern as decryptSite3, using cell 2.
		CallSiteCache callSiteCache = CallSiteCache.cells.get(2);
		if (callSiteCache == null) {
			try {
				callSiteCache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
			} catch (LinkageError e) {
				callSiteCache = CallSiteCache.keep(2, null, e);
			}
		}
		try {
			return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(lookupKeyInt, lookupKeyLong);
		} catch (Throwable throwable) {
			throw CallSiteCache.pass(throwable);
		}
	}

	private static String decryptSite2(int lookupKeyInt, long lookupKeyLong) {
		// Same pattern as decryptSite3, using cell 3.
		CallSiteCache callSiteCache = CallSiteCache.cells.get(3);
		if (callSiteCache == null) {
			try {
				callSiteCache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
			} catch (LinkageError e) {
				callSiteCache = CallSiteCache.keep(3, null, e);
			}
		}
		try {
			return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(lookupKeyInt, lookupKeyLong);
		} catch (Throwable throwable) {
			throw CallSiteCache.pass(throwable);
		}
	}

	private static String decryptSite0(int lookupKeyInt, long lookupKeyLong) {
		// Same pattern as decryptSite3, using cell 0.
		CallSiteCache callSiteCache = CallSiteCache.cells.get(0);
		if (callSiteCache == null) {
			try {
				callSiteCache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
			} catch (LinkageError e) {
				callSiteCache = CallSiteCache.keep(0, null, e);
			}
		}
		try {
			return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(lookupKeyInt, lookupKeyLong);
		} catch (Throwable throwable) {
			throw CallSiteCache.pass(throwable);
		}
	}}
