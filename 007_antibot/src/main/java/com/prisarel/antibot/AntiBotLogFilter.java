/*
 * Decides whether a java.util.logging record is published by asking each filter registered with
 * Logger2 to match the record's logger name, message and parameters. When any filter matches, the
 * record's message is replaced with text fetched through a lazily linked call site; otherwise the
 * optional parent filter picks the result. Stored strings are Base64 ciphertexts, decrypted by the
 * static method the call sites target and cached per index. The call sites and the bootstrap
 * handle are linked once into a three-slot atomic cache, and a linkage failure is cached too, so
 * later calls rethrow the same error.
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
import java.util.logging.Filter;
import java.util.logging.LogRecord;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class AntiBotLogFilter implements Filter {

	/**
	 * Set from failureFlag when a registered filter throws; while it is true, isLoggable skips the
	 * registered filters and goes straight to the parent-filter branch.
	 */
	private boolean failed;

	private static final Object[] emptyArgs;
	/**
	 * Indexed by the int argument of a; decryptedCache holds the decrypted text at the same index
	 * and is filled on first use.
	 */
	private static String[] encryptedStrings;
	private static String[] decryptedCache;
	private static long keyBits;
	private static long keySalt;
	private static int decodeKey;
	/**
	 * Slot indexes into CallSiteCache.cells, whose three slots hold the decryptSite call site, the
	 * shared bootstrap handle and the decryptSiteAlt call site.
	 */
	private static final int fTARGET = 0;
	private static final int fLINKAGE = 1;
	private static final int fCTAG = 2;
	private static int cacheSize;
	private static int encryptedCount;
	private static int parentDefaultOut;
	private static int messageKey;
	private static long maskA;
	private static long maskB;
	private static int filteredLoggable;
	private static int loggableDefault;
	private static int allowBit = Integer.reverse(Integer.MIN_VALUE);
	/**
	 * Set by the Lombok-generated constructor, which takes only this final field; a null parent
	 * makes every parent branch take its second result.
	 */
	private final Filter parentFilter;
	private static int paramCount;
	private static int argCount;
	private static int mismatchResult;
	private static int failureFlag;
	private static int errorResult;

	// Bootstrap for the call sites that resolve the encrypted strings
	private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
		// Finds a static method of this class, adapts it with asType to the requested type so that
		// the later invokeExact with (int, long) matches, and wraps it in a MutableCallSite; any
		// failure becomes a RuntimeException naming the site and its type.
		try {
			CallSite cs = new MutableCallSite(caller.findStatic(AntiBotLogFilter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), 
				MethodType.fromMethodDescriptorString(ConfigTextDecoder.decode("",(byte) 96, 65), AntiBotLogFilter.class.getClassLoader()))
				.asType(type));
			return cs;
		} catch (Exception e) {
			throw new RuntimeException(StringDecoderA2.decipher("",(byte) 96, 67) + name + CipherStringsTheta.unmask("",(byte) 96, 68) + type.toString(), e);
		}
	}

	static {
		// Order matters here: the sizes must be assigned before the arrays are allocated, and
		// encryptedStrings must exist before initStrings writes into it.
		parentDefaultOut = Integer.reverse(0);
		filteredLoggable = Integer.reverse(Integer.MIN_VALUE);
		mismatchResult = Integer.reverse(0);
		messageKey = 0 >>> 244 | 0 << -244;
		maskA = Long.reverse(8974873732782103328L);
		maskB = Long.reverse(-7061644215716937728L);
		loggableDefault = Integer.reverse(0);
		decodeKey = 262144 >>> 50 | 262144 << -50;
		keySalt = Long.reverse(-2121995749058798816L);
		argCount = Integer.reverse(0);
		failureFlag = (1048576 >>> 84 | 1048576 << ~84 + 1) & ~0;
		errorResult = (0 >>> 3 | 0 << -3) & ~0;
		cacheSize = Integer.reverse(1073741824);
		encryptedCount = 536870912 >>> 28 | 536870912 << ~28 + 1;
		paramCount = Integer.reverse(0);
		// Its length comes from cacheSize, so an index passed to a must be below that length or
		// the lookup throws ArrayIndexOutOfBoundsException.
		decryptedCache = new String[cacheSize];
		encryptedStrings = new String[encryptedCount];
		initStrings();
		emptyArgs = new Object[paramCount];
	}

	/**
	 * Any exception is rethrown unchecked through rethrow; because this runs from the static
	 * initializer, a failure surfaces as ExceptionInInitializerError and the class cannot be used.
	 */
	private static void initStrings() {
		try {
			keyBits = 349150294687658302L;
			long key = keyBits ^ 0xf2fd176e65c20168L;
			Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte)(key >>> 56);
			for (int k = 1; k < 8; k++) {
				// Packs the key big-endian: shifting left by k*8 and then unsigned-right by 56
				// isolates byte k, so the key 0x0102030405060708 gives bytes 01 through 08.
				keyBytes[k] = (byte)(key << (k * 8) >>> 56);
			}
			cipher.init(javax.crypto.Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)),
					new IvParameterSpec(new byte[8]));
			// The loop runs only for i = 0, so only the first case assigns, filling slots 0 and 1.
			for (int i = 0; i < 1; i++) {
				switch (i) {
					case 0:
						encryptedStrings[0] = ErrorMessageDecoder.reveal("",(byte) 'm', 69);
						encryptedStrings[1] = StringDecoderJ.reveal("",(byte) 'm', 69);
						break;
					case 1:
						encryptedStrings[0] = StringDecoderA3.decode("",(byte) 'm', 65);
						encryptedStrings[1] = ConfigTextDecoder.reveal("",(byte) 'm', 69);
						break;
					case 2:
						encryptedStrings[0] = StringDecoder5.decipher("",(byte) 'm', 67);
						break;
					case 4:
						encryptedStrings[0] = StringDecoder8.reveal("",(byte) 'm', 69);
						break;
					default:
						break;
				}
			}
		} catch (Throwable t) {
			throw rethrow(t);
		}
	}

	@Override
	public boolean isLoggable(LogRecord record) {
		// The parent filter is still called here, even with a null record, and bit 0 of
		// parentDefaultOut or allowBit gives the answer.
		if (record == null || record.getMessage() == null || failed) {
			return parentFilter != null && !parentFilter.isLoggable(record) ? (parentDefaultOut & 1) != 0 : (allowBit & 1) != 0;
		}
		Object[] recordParams = record.getParameters();
		// Negating noneMatch gives anyMatch semantics: the result is true as soon as one filter
		// returns true, and the remaining filters are not asked. Filters receive emptyArgs rather
		// than a null parameter array.
		boolean dynamicResult = !Logger2.getFilters().stream().noneMatch(
				filter -> {
					try {
						return filter.filter(record.getLoggerName(), record.getMessage(),
								recordParams == null ? emptyArgs : recordParams);
					} catch (Throwable throwable) {
						// A throwing filter is logged and counted as errorResult, and the failed
						// flag makes every later record bypass the registered filters.
						Logger2.logError(decryptSite(decodeKey,keySalt), throwable, new Object[argCount]);
						this.failed = failureFlag != 0;
						return errorResult != 0;
					}
				}
		);
		if (!dynamicResult) {
			// No filter matched, so the parent's verdict selects between the bits of
			// mismatchResult and filteredLoggable.
			return parentFilter != null && !parentFilter.isLoggable(record) ? (mismatchResult & 1) != 0 : (filteredLoggable & 1) != 0;
		}
		// The record is changed in place, so every handler after this filter sees the replacement
		// text; the key is maskA XOR maskB.
		record.setMessage( decryptSiteAlt(messageKey,maskA ^ maskB));
		return loggableDefault != 0;
	}

	// Looked up by name from the bootstrap method
	private static String a(int index, long key) throws InvalidAlgorithmParameterException,
			InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// The key is adjusted by two XORs before its bytes are packed exactly as in initStrings.
		// On a cache miss, concurrent callers may each decrypt and store the same index, and each
		// stores the same text.
		key = key ^ 0x79 ^ 0xf2fd176e65c20168L;
		if (decryptedCache[index] == null) {
			Cipher cipher;
			SecretKeyFactory skf;
			try {
				cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
				skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			} catch (Exception e) {
				throw new RuntimeException(StringDecoder8.decode("",(byte) 61, 65));
			}
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte)(key >>> 56);
			for (int k = 1; k < 8; k++) {
				keyBytes[k] = (byte)(key << (k * 8) >>> 56);
			}
			cipher.init(javax.crypto.Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)),
					new IvParameterSpec(new byte[8]));
			decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
					StandardCharsets.UTF_8);
		}
		return decryptedCache[index];
	}

	/**
	 * The unchecked cast to T is erased, so any Throwable, checked or not, leaves the method
	 * without being declared or wrapped.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
		throw (T) t;
	}

	/**
	 * The first call links the call site into slot fTARGET. A LinkageError is stored instead, so
	 * every later call rethrows it rather than retrying. The exact (int, long) to String type that
	 * invokeExact needs is checked by createSite against decryptType.
	 */
	private static String decryptSite(int index, long key) {
		LinkageError linkage = null;
		Object site = null;
		CallSiteCache cache = CallSiteCache.cells.get(fTARGET);
		if (cache == null) {
			try {
				site = CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
				cache = CallSiteCache.store(fTARGET, site, null);
			} catch (LinkageError err) {
				linkage = err;
				cache = CallSiteCache.store(fTARGET, null, linkage);
			}
		}
		try {
			return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}

	/**
	 * Both decrypt methods share this handle; reflective failures are converted to LinkageError
	 * and cached in slot fLINKAGE.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteCache cache = CallSiteCache.cells.get(fLINKAGE);
		if (cache == null) {
			try {
				MethodHandle bootstrap = MethodHandles.lookup().findStatic(AntiBotLogFilter.class, "", bootstrapType());
				cache = CallSiteCache.store(fLINKAGE, bootstrap, null);
			} catch (ReflectiveOperationException rox) {
				cache = CallSiteCache.store(fLINKAGE, null, CallSiteCache.toLinkageError(rox));
			} catch (LinkageError err) {
				cache = CallSiteCache.store(fLINKAGE, null, err);
			}
		}
		return (MethodHandle) cache.get();
	}

	private static MethodType bootstrapType() {
		Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(Object.class, types);
	}

	private static MethodType decryptType() {
		Class<?>[] types = new Class<?>[]{int.class, long.class};
		return MethodType.methodType(String.class, types);
	}

	/**
	 * Works like decryptSite but keeps its own slot fCTAG, so the two sites link and fail
	 * independently while sharing one bootstrap handle.
	 */
	private static String decryptSiteAlt(int index, long key) {
		LinkageError linkage = null;
		Object site = null;
		CallSiteCache cache = CallSiteCache.cells.get(fCTAG);
		if (cache == null) {
			try {
				site = CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
				cache = CallSiteCache.store(fCTAG, site, null);
			} catch (LinkageError err) {
				linkage = err;
				cache = CallSiteCache.store(fCTAG, null, linkage);
			}
		}
		try {
			return (String) ((CallSite) cache.get()).getTarget().invokeExact(index, key);
		} catch (Throwable t) {
			throw CallSiteCache.rethrow(t);
		}
	}

	/**
	 * A write-once cell that holds either a linked value or the LinkageError its linking produced.
	 */
	private static final class CallSiteCache {
		static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);
		final Object value;
		final LinkageError error;

		CallSiteCache(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteCache store(int index, Object value, LinkageError error) {
			CallSiteCache entry = new CallSiteCache(value, error);
			// compareAndSet installs the entry only into an empty slot; a thread that loses the
			// race gets the winner's entry back, so all callers see one value per slot.
			cells.compareAndSet(index, (CallSiteCache) null, entry);
			return (CallSiteCache) cells.get(index);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		/**
		 * args[2] is the requested MethodType. A result that is not a CallSite, or whose target
		 * type differs, is rejected; Errors pass through unchanged and any other Throwable becomes
		 * BootstrapMethodError.
		 */
		static Object createSite(MethodHandle bootstrap, Object... args) {
			Object result;
			try {
				result = bootstrap.invokeWithArguments(args);
				if (!(result instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) result).getTarget().type().equals(args[2])) {
					throw new WrongMethodTypeException();
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
			return result;
		}

		static Object createConstant(MethodHandle bootstrap, Object... args) {
			Object result;
			try {
				// The bootstrap handle must take a Lookup first and have at least two parameters.
				// The result is then passed through identity of the expected class, so a result of
				// the wrong type fails the cast and is wrapped as BootstrapMethodError.
				if (bootstrap.type().parameterCount() < 2
						|| bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				Class<?> expectedType = (Class<?>) args[2];
				result = MethodHandles.identity(expectedType).invoke(bootstrap.invokeWithArguments(args));
			} catch (Error error) {
				throw error;
			} catch (Throwable t) {
				throw new BootstrapMethodError(t);
			}
			return result;
		}

		static LinkageError toLinkageError(ReflectiveOperationException rox) {
			// A LinkageError cause is returned as is. Otherwise, IllegalAccess, NoSuchMethod and
			// NoSuchField exceptions map to their matching Errors, anything else becomes
			// IncompatibleClassChangeError, and the cause is the original cause or the exception
			// itself.
			if (rox.getCause() instanceof LinkageError) {
				return (LinkageError) rox.getCause();
			}
			LinkageError err = new IncompatibleClassChangeError(rox.getMessage());
			if (rox instanceof IllegalAccessException) {
				err = new IllegalAccessError(rox.getMessage());
			}
			if (rox instanceof NoSuchMethodException) {
				err = new NoSuchMethodError(rox.getMessage());
			}
			if (rox instanceof NoSuchFieldException) {
				err = new NoSuchFieldError(rox.getMessage());
			}
			err.initCause(rox.getCause() == null ? rox : rox.getCause());
			return err;
		}

		static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
			throw (T) t;
		}
	}
}
