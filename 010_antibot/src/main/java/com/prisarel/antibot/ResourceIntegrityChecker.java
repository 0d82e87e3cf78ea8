/*
 * Checks that six named resources reachable through a class loader match expected digest strings
 * and, on the first failure, logs a five-line warning, pauses the calling thread and records the
 * failure. verifyResource calls buildAndCheck, which lays out name/digest pairs (the fifth and
 * sixth names are formatted around the caller's name), and checkResources opens each resource path
 * and compares its stream through ResourceDigest.checker. Every literal text these methods use
 * comes from decodeSite0 to decodeSite18, each of which links a call site once, caches it in
 * CallSiteLinkage.cells and invokes the static method a, which decrypts and memoizes one entry of
 * encodedStrings. The static initializer computes all constants and allocates both string arrays
 * before calling initTable, and a depends on that order.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.MemClassLoader;

import java.io.InputStream;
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
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

/**
 * Each instance holds a resource root and six expected digests; result and flagged expose the
 * outcome of a failed verifyResource through the Lombok getters.
 */
public class ResourceIntegrityChecker {
	/**
	 * Joined with a path infix and each entry name to form the resource path that checkResources
	 * looks up.
	 */
	private final String resourceRoot;
	/**
	 * digest1 to digest6 are paired, in order, with the six names that buildAndCheck places into
	 * the entry array.
	 */
	private final String digest1;
	private final String digest2;
	private final String digest3;
	private final String digest4;
	private final String digest5;
	private final String digest6;

	/**
	 * Null until a check fails; only verifyResource assigns it, and only with a non-null failure
	 * message, so a later successful check keeps the earlier message.
	 */
	@Getter private String result;
	/**
	 * Stays at its default false until a failing check sets it from whether flaggedValue is
	 * nonzero.
	 */
	private @Getter boolean flagged;

	/**
	 * Stores its arguments as given with no checks; a null digest reaches
	 * ResourceDigest.checker.matches unchanged.
	 */
	public ResourceIntegrityChecker(String resourceRoot, String digest1, String digest2, String digest3, String digest4, String digest5, String digest6) {
		this.resourceRoot = resourceRoot;
		this.digest1 = digest1;
		this.digest2 = digest2;
		this.digest3 = digest3;
		this.digest4 = digest4;
		this.digest5 = digest5;
		this.digest6 = digest6;
	}

	/**
	 * Checks against the parent loader of the given MemClassLoader, not against that loader
	 * itself. When every pair matches, the method returns without touching any state.
	 */
	public void verifyResource(String name, MemClassLoader loader) {
		String failure = this.buildAndCheck(name, loader.getParentLoader());
		if (failure != null) {
			// Each log line is resolved through its own decode site from an index and key field,
			// with some keys XORed with a mask first; each call passes a new Object array sized by
			// the matching ArgCount field.
			ConsoleLogger.log(decodeSite0(openingLineIndex, openingLineKey), new Object[openingLineArgCount]);
			ConsoleLogger.log(decodeSite1(secondLineIndex, ResourceIntegrityChecker.secondLineKey ^ secondLineMask), new Object[secondLineArgCount]);
			// The third line is the only one with runtime content: it embeds the checked name and
			// the failure message between three resolved fragments.
			ConsoleLogger.log(decodeSite2(detailPrefixIndex, detailPrefixKey ^ detailPrefixMask) + name + decodeSite3(detailInfixIndex, detailInfixKey) + failure + decodeSite4(detailSuffixIndex, detailSuffixKey), new Object[detailArgCount]);
			ConsoleLogger.log(decodeSite5(fourthLineIndex, fourthLineKey ^ fourthLineMask), new Object[ResourceIntegrityChecker.fourthLineArgCount]);
			ConsoleLogger.log(decodeSite6(closingLineIndex, closingLineKey ^ closingLineMask), new Object[closingLineArgCount]);

			// Blocks the calling thread for warningDelay milliseconds before any state is
			// recorded. If interrupted, the RuntimeException leaves flagged and result unassigned.
			try {
				Thread.sleep(ResourceIntegrityChecker.warningDelay);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}

			// Both fields are written only after the pause, so a caller reading them during the
			// sleep still sees the previous values.
			this.flagged = ResourceIntegrityChecker.flaggedValue != 0;
			this.result = failure;
		}
	}

	/**
	 * Checks name/digest pairs against the resources of the loader and returns a failure message, or null if all match.
	 */
	private String checkResources(ClassLoader loader, String... entries) {
		// The whole body sits in one try so that checked exceptions, such as IOException from
		// close, escape unwrapped through rethrow.
		try {
			// The entry count must be a multiple of entryStride; otherwise the method fails with
			// an IllegalArgumentException carrying a resolved message, before any resource is
			// opened.
			if (entries.length % ResourceIntegrityChecker.entryStride != 0) {
				throw new IllegalArgumentException(decodeSite7(ResourceIntegrityChecker.oddEntriesIndex, oddEntriesKey ^ oddEntriesMask));
			}
			// Entries are consumed in pairs: the name sits at index, its digest at index plus
			// digestOffset, and index advances by two after each verified pair.
			int index = ResourceIntegrityChecker.firstEntry;
			while (index < entries.length) {
				String entryName = entries[index];
				// The character replacement covers the root, the infix and the entry name but runs
				// before the suffix is appended, so characters in the suffix are never replaced.
				String path = (this.resourceRoot + decodeSite8(ResourceIntegrityChecker.pathInfixIndex, pathInfixKey ^ pathInfixMask) + entryName).replace((char) ResourceIntegrityChecker.replaceFrom, (char) ResourceIntegrityChecker.replaceTo) + decodeSite9(ResourceIntegrityChecker.pathSuffixIndex, pathSuffixKey ^ pathSuffixMask);
				String expectedDigest = entries[index + ResourceIntegrityChecker.digestOffset];
				// getResourceAsStream returns null for a resource it cannot find, and that case is
				// reported as missing rather than as a mismatch.
				InputStream stream = loader.getResourceAsStream(path);
				String missingMessage;
				// The two labelled blocks route three outcomes (missing, verified, mismatch) to
				// separate exits, each of which closes the stream at most once before returning or
				// moving on.
				missing: {
					verified: {
						String mismatchMessage;
						try {
							if (stream == null) {
								missingMessage = decodeSite10(ResourceIntegrityChecker.missingPrefixIndex, missingPrefixKey ^ missingPrefixMask) + entryName + decodeSite11(ResourceIntegrityChecker.missingSuffixIndex, missingSuffixKey ^ missingSuffixMask);
								break missing;
							}
							// matches reads the stream; a true result jumps to the verified exit,
							// which closes the stream and advances to the next pair.
							if (ResourceDigest.checker.matches(stream, expectedDigest)) {
								break verified;
							}
							// The message ends with the pair number, index divided by
							// entryPairSize; for example, with a pair size of 2, the third pair
							// starts at index 4 and reports 2.
							mismatchMessage = decodeSite12(ResourceIntegrityChecker.mismatchIndex & ResourceIntegrityChecker.mismatchIndexMask, mismatchKey) + index / ResourceIntegrityChecker.entryPairSize;
						} catch (Throwable e) {
							// Collections.singletonList(stream).get(i) returns stream only when i
							// is 0 and throws IndexOutOfBoundsException for any other index, so
							// every close-index field must stay 0 for this null test to work.
							if (Collections.singletonList(stream).get(ResourceIntegrityChecker.failureCloseIndex) != null) {
								stream.close();
							}
							// The original throwable propagates after the stream is closed, so a
							// failure inside matches is never turned into a mismatch message.
							throw e;
						}
						if (Collections.singletonList(stream).get(ResourceIntegrityChecker.mismatchCloseIndex) != null) {
							stream.close();
						}
						// The first mismatching pair ends the scan; the pairs after it are never
						// opened.
						return mismatchMessage;
					}
					if (Collections.singletonList(stream).get(ResourceIntegrityChecker.verifiedCloseIndex) != null) {
						stream.close();
					}
					index += 2;
					continue;
				}
				if (Collections.singletonList(stream).get(ResourceIntegrityChecker.missingCloseIndex) != null) {
					stream.close();
				}
				// A missing resource also ends the scan, and its message names the entry rather
				// than the pair number.
				return missingMessage;
			}
			// Reached only when every pair was verified, and also when the array is empty.
			return null;
		} catch (Throwable thrown) {
			// rethrow re-raises the caught throwable as it is, including checked exceptions the
			// method does not declare.
			throw rethrow(thrown);
		}
	}

	/**
	 * Fills an array of entryCount slots at positions taken from the slot fields, which must line
	 * up with checkResources: each name slot needs its digest at name slot plus digestOffset, and
	 * the pairs must tile the array.
	 */
	private String buildAndCheck(String name, ClassLoader loader) {
		String[] entries = new String[ResourceIntegrityChecker.entryCount];
		// The first four names are fixed texts resolved through decode sites 13 to 16; only the
		// fifth and sixth depend on the name argument.
		entries[ResourceIntegrityChecker.firstNameSlot] = decodeSite13(ResourceIntegrityChecker.firstNameIndex, ResourceIntegrityChecker.firstNameKey);
		entries[ResourceIntegrityChecker.firstDigestSlot] = this.digest1;
		entries[ResourceIntegrityChecker.secondNameSlot] = decodeSite14(ResourceIntegrityChecker.secondNameIndex, ResourceIntegrityChecker.secondNameKey ^ ResourceIntegrityChecker.secondNameMask);
		entries[ResourceIntegrityChecker.secondDigestSlot] = this.digest2;
		entries[ResourceIntegrityChecker.thirdNameSlot] = decodeSite15(ResourceIntegrityChecker.thirdNameIndex, ResourceIntegrityChecker.thirdNameKey ^ ResourceIntegrityChecker.thirdNameMask);
		entries[ResourceIntegrityChecker.thirdDigestSlot] = this.digest3;
		entries[ResourceIntegrityChecker.fourthNameSlot] = decodeSite16(ResourceIntegrityChecker.fourthNameIndex, ResourceIntegrityChecker.fourthNameKey);
		entries[ResourceIntegrityChecker.fourthDigestSlot] = this.digest4;
		int fifthNameSlot = ResourceIntegrityChecker.fifthNameSlot;
		// The fifth name is a resolved format pattern filled with name at fifthFormatArgSlot; a
		// pattern that needs arguments the array does not supply makes String.format throw.
		String fifthFormat = decodeSite17(ResourceIntegrityChecker.fifthFormatIndex, ResourceIntegrityChecker.fifthFormatKey ^ ResourceIntegrityChecker.fifthFormatMask);
		Object[] fifthArgs = new Object[ResourceIntegrityChecker.fifthFormatArgCount];
		fifthArgs[ResourceIntegrityChecker.fifthFormatArgSlot] = name;
		// String.format runs with the default locale, so the resulting resource name can depend on
		// locale-sensitive conversions in the pattern.
		entries[fifthNameSlot] = String.format(fifthFormat, fifthArgs);
		entries[ResourceIntegrityChecker.fifthDigestSlot] = this.digest5;
		int sixthNameSlot = ResourceIntegrityChecker.sixthNameSlot;
		// Built the same way as the fifth name, from its own pattern and argument array.
		String sixthFormat = decodeSite18(ResourceIntegrityChecker.sixthFormatIndex, ResourceIntegrityChecker.sixthFormatKey ^ ResourceIntegrityChecker.sixthFormatMask);
		Object[] sixthArgs = new Object[ResourceIntegrityChecker.sixthFormatArgCount];
		sixthArgs[ResourceIntegrityChecker.sixthFormatArgSlot] = name;
		entries[sixthNameSlot] = String.format(sixthFormat, sixthArgs);
		entries[ResourceIntegrityChecker.sixthDigestSlot] = this.digest6;
		return this.checkResources(loader, entries);
	}

	/**
	 * Fills encodedStrings with the Base64 ciphertext entries that a later decrypts on demand; it
	 * must run before the first decode site is used.
	 */
	private static void initTable() {
		try {
			// tableKey is assigned here, not in the static block, and is then XORed with the same
			// constant that a mixes into its keys.
			tableKey = -5285873392751221615L;
			long key = tableKey ^ 0xd8751bc7847c6ddfL;
			Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			// Splits the 64-bit key into eight bytes, most significant first; for a key of
			// 0x0102030405060708 the bytes are 01 through 08.
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (int) (key >>> 56);

			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
			}

			// Mode 2 is Cipher.DECRYPT_MODE; the key bytes go through DESKeySpec and the
			// SecretKeyFactory.
			cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

			int passes = 1;
			for (int pass = 0; pass < passes; pass++) {
				switch (pass) {
					case 0:
						// Position i here is the index that a decrypts when a decode site is
						// called with index i, so reordering these lines changes which text each
						// site yields.
						encodedStrings[0] = BootstrapErrorPrefix.decodeString("", (byte) 8, 66);
						encodedStrings[1] = DetailMessageDecoder.decodeString("", (byte) 8, 66);
						encodedStrings[2] = CipherErrorMessages.readString("", (byte) 8, 67);
						encodedStrings[3] = FieldNameStrings.fetchString("", (byte) 8, 70);
						encodedStrings[4] = ActionStrings.readString("", (byte) 8, 67);
						encodedStrings[5] = BootstrapErrorSuffix.loadString("", (byte) 8, 68);
						encodedStrings[6] = FailureTextDecoder.decryptString("", (byte) 8, 65);
						encodedStrings[7] = ErrorMessageDecoder.readString("", (byte) 8, 67);
						encodedStrings[8] = StringDecoder06.decryptString("", (byte) 8, 65);
						encodedStrings[9] = ErrorMessages.decryptString("", (byte) 8, 65);
						encodedStrings[10] = ConfigTextDecoder.decodeString("", (byte) 8, 66);
						encodedStrings[11] = ActionStrings.decodeString("", (byte) 8, 66);
						encodedStrings[12] = StringDecoder14.fetchString("", (byte) 8, 70);
						encodedStrings[13] = ErrorStringDecoder.loadString("", (byte) 8, 68);
						encodedStrings[14] = DebugTextDecoder.loadString("", (byte) 8, 68);
						encodedStrings[15] = ConfigTextDecoder.decryptString("", (byte) 8, 65);
						encodedStrings[16] = ErrorStringDecoder.decodeString("", (byte) 8, 66);
						encodedStrings[17] = StringDecoderE.fetchString("", (byte) 8, 70);
						encodedStrings[18] = StringDecoderQ.loadString("", (byte) 8, 68);
						break;
					case 1:
						encodedStrings[0] = StringDecoder01.decryptString("", (byte) 8, 65);
						encodedStrings[1] = ErrorStringDecoder.decryptString("", (byte) 8, 65);
						encodedStrings[2] = ReflectionNames.decryptString("", (byte) 8, 65);
						encodedStrings[3] = CaptchaLogStringDecoder.decodeString("", (byte) 8, 66);
						encodedStrings[4] = MessageDecoder.resolveString("", (byte) 8, 69);
						encodedStrings[5] = ByteStringDecoder.resolveString("", (byte) 8, 69);
						encodedStrings[6] = ConfigTextDecoder.readString("", (byte) 8, 67);
						encodedStrings[7] = ActionStrings.decodeString("", (byte) 8, 66);
						encodedStrings[8] = CaptchaLogStringDecoder.fetchString("", (byte) 8, 70);
						encodedStrings[9] = FieldNameStrings.loadString("", (byte) 8, 68);
						encodedStrings[10] = LookupMessages.resolveString("", (byte) 8, 69);
						encodedStrings[11] = DebugTextDecoder.decryptString("", (byte) 8, 65);
						encodedStrings[12] = StringDecoder14.resolveString("", (byte) 8, 69);
						encodedStrings[13] = ErrorStringDecoder.fetchString("", (byte) 8, 70);
						encodedStrings[14] = StringDecoder01.fetchString("", (byte) 8, 70);
						encodedStrings[15] = StringDecoderQ.decodeString("", (byte) 8, 66);
						encodedStrings[16] = StringDecoder06.decryptString("", (byte) 8, 65);
						encodedStrings[17] = BootstrapErrorPrefix.decodeString("", (byte) 8, 66);
						encodedStrings[18] = BootstrapErrorSuffix.decodeString("", (byte) 8, 66);
						break;
					case 2:
						encodedStrings[0] = StringDecoder04.resolveString("", (byte) 8, 69);
						break;
					case 4:
						encodedStrings[0] = StringDecoder04.decryptString("", (byte) 8, 65);
						break;
					default:
						break;
				}
			}
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	/**
	 * The unchecked cast lets T be inferred as RuntimeException at each call site, so any
	 * throwable is re-raised without wrapping; the return type only lets callers write throw
	 * rethrow(...) to satisfy flow analysis.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	// Target of the bootstrap method, which looks this method up by the name "a".
	private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
		// The caller's key is combined with 0x13 and a fixed 64-bit constant to produce the DES
		// key for this entry.
		long mixedKey = key ^ 0x13L ^ 0xd8751bc7847c6ddfL;
		// Once an index has been decrypted, later calls with that index return the cached text
		// whatever key they pass.
		if (decodedStrings[index] == null) {
			Cipher cipher;
			SecretKeyFactory keyFactory;
			try {
				cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
				keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
			} catch (Exception e) {
				// Failure to obtain the cipher or key factory becomes a RuntimeException with a
				// resolved message instead of the original exception.
				throw new RuntimeException(BootstrapErrorSuffix.decodeString("", (byte) 74, 66));
			}

			// Same most-significant-first byte split as in initTable, applied to mixedKey.
			byte[] keyBytes = new byte[8];
			keyBytes[0] = (byte) (int) (mixedKey >>> 56);

			for (int i = 1; i < 8; i++) {
				keyBytes[i] = (byte) (int) (mixedKey << i * 8 >>> 56);
			}

			cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
			// Base64-decodes the stored entry, decrypts it and reads the bytes as UTF-8; a wrong
			// key surfaces as BadPaddingException and leaves the cache slot null.
			decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
		}

		return decodedStrings[index];
	}

	/**
	 * Resolves a from a resolved method descriptor, adapts it with asType to the type the call
	 * site requests and wraps it in a MutableCallSite; any failure becomes a RuntimeException
	 * whose message includes the requested name and type.
	 */
	private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
		try {
			String targetName = new String(new byte[]{97}, StandardCharsets.UTF_8);
			Class<?> owner = ResourceIntegrityChecker.class;
			String descriptor = ByteStringDecoder.decryptString("", (byte) 7, 65);
			MethodType targetType = MethodType.fromMethodDescriptorString(descriptor, ResourceIntegrityChecker.class.getClassLoader());
			MethodHandle target = lookup.findStatic(owner, targetName, targetType);
			// asType throws WrongMethodTypeException when the requested type cannot be reached by
			// conversion, which lands in the catch below.
			MethodHandle adapted = target.asType(type);
			MutableCallSite callSite = new MutableCallSite(adapted);
			return callSite;
		} catch (Exception e) {
			String message = ErrorMessages.resolveString("", (byte) 7, 69) + name + BootstrapErrorSuffix.decodeString("", (byte) 7, 66) + type.toString();
			throw new RuntimeException(message, e);
		}
	}

	/**
	 * Resolves the opening warning line. Uses cell 0: the first call links through the bootstrap
	 * handle and caches either the call site or the LinkageError, and every later call reuses that
	 * cached outcome.
	 */
	private static String decodeSite0(int index, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
		if (linked == null) {
			try {
				// keep installs only when the cell is still empty, so when threads race, all of
				// them use whichever result was stored first.
				linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(0, null, error);
			}
		}

		try {
			// invokeExact needs the static types (int, long) returning String to match the
			// target's type exactly; site has already checked that the target's type equals
			// siteType.
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			// pass re-raises whatever the target threw, checked or not, without wrapping.
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Caches the bootstrap method handle in cell 1. Reflective failures are converted into
	 * LinkageError by failure, so every stored error has the same type.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ResourceIntegrityChecker.class, "", bootstrapType()), null);
			} catch (ReflectiveOperationException error) {
				linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(1, null, error);
			}
		}

		// get throws the stored error on each call, so a failed lookup fails again on every later
		// use.
		return (MethodHandle) linked.get();
	}

	/**
	 * The three-parameter shape of an invokedynamic bootstrap method (Lookup, name, MethodType)
	 * returning Object, matching the signature of bootstrap.
	 */
	private static MethodType bootstrapType() {
		Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(Object.class, parameters);
	}

	/**
	 * (int, long) returning String, the same shape as a and as each decodeSite method.
	 */
	private static MethodType siteType() {
		Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
		return MethodType.methodType(String.class, parameters);
	}

	/**
	 * Holds the outcome of a one-time link (either a value or a LinkageError), stored once per
	 * cell and never replaced.
	 */
	private static final class CallSiteLinkage {
		/**
		 * Twenty cells: cell 0 for decodeSite0, cell 1 for the bootstrap handle, and cells 2 to 19
		 * for decodeSite1 to decodeSite18, so a new site needs a larger array.
		 */
		static final AtomicReferenceArray<ResourceIntegrityChecker.CallSiteLinkage> cells = new AtomicReferenceArray<>(20);
		final Object value;
		final LinkageError error;

		CallSiteLinkage(Object value, LinkageError error) {
			this.value = value;
			this.error = error;
		}

		/**
		 * Returns whatever the cell holds after the attempt, which may be an entry another thread
		 * stored first rather than the one built here.
		 */
		static ResourceIntegrityChecker.CallSiteLinkage keep(int cell, Object value, LinkageError error) {
			cells.compareAndSet(cell, null, new ResourceIntegrityChecker.CallSiteLinkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			if (this.error != null) {
				throw this.error;
			} else {
				return this.value;
			}
		}

		/**
		 * Invokes the bootstrap with (lookup, name, type) and accepts the result only if it is a
		 * CallSite whose target type equals arguments[2]. Errors pass through unchanged, and any
		 * other throwable is wrapped in BootstrapMethodError.
		 */
		static Object site(MethodHandle bootstrap, Object... arguments) {
			try {
				Object made = bootstrap.invokeWithArguments(arguments);
				if (!(made instanceof CallSite)) {
					throw new ClassCastException();
				} else {
					if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
						throw new WrongMethodTypeException();
					} else {
						return made;
					}
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Accepts only bootstrap handles with at least two parameters that start with a Lookup;
		 * passing the result through MethodHandles.identity of the class in arguments[2] casts it
		 * to that class or throws.
		 */
		static Object constant(MethodHandle bootstrap, Object... arguments) {
			try {
				if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
					return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
				} else {
					throw new BootstrapMethodError();
				}
			} catch (Error error) {
				throw error;
			} catch (Throwable thrown) {
				throw new BootstrapMethodError(thrown);
			}
		}

		/**
		 * Maps a reflective exception to the matching linkage error and keeps an existing
		 * LinkageError cause as it is. At most one of the three instanceof tests can match, since
		 * those exception classes do not extend one another.
		 */
		static LinkageError failure(ReflectiveOperationException thrown) {
			if (thrown.getCause() instanceof LinkageError) {
				return (LinkageError) thrown.getCause();
			} else {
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

				// The new error's cause is the exception's own cause when it has one, otherwise
				// the exception itself.
				error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
				return error;
			}
		}

		/**
		 * Same unchecked rethrow as rethrow, kept inside the nested class for the decode sites.
		 */
		@SuppressWarnings("unchecked")
		static <E extends Throwable> RuntimeException pass(Throwable thrown) throws E {
			throw (E) thrown;
		}
	}

	/**
	 * Resolves the second warning line; identical to decodeSite0 except that it caches in cell 2.
	 */
	private static String decodeSite1(int index, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(2, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Resolves the text before the name in the third warning line; cell 3.
	 */
	private static String decodeSite2(int index, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(3, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Resolves the text between the name and the failure message; cell 4.
	 */
	private static String decodeSite3(int index, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(4, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Resolves the text after the failure message; cell 5.
	 */
	private static String decodeSite4(int index, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(5, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Resolves the fourth warning line; cell 6.
	 */
	private static String decodeSite5(int index, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(6, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Resolves the closing warning line; cell 7.
	 */
	private static String decodeSite6(int index, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(7, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Resolves the message for an entry count that is not a multiple of entryStride; cell 8.
	 */
	private static String decodeSite7(int index, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(8, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Resolves the infix placed between resourceRoot and each entry name; cell 9.
	 */
	private static String decodeSite8(int index, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(9, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Resolves the suffix appended after the character replacement; cell 10.
	 */
	private static String decodeSite9(int index, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(10, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Resolves the text before the entry name in the missing-resource message; cell 11.
	 */
	private static String decodeSite10(int index, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(11, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Resolves the text after the entry name in the missing-resource message; cell 12.
	 */
	private static String decodeSite11(int index, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(12, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Resolves the mismatch message prefix; its index is first masked with mismatchIndexMask; cell
	 * 13.
	 */
	private static String decodeSite12(int index, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(13, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Resolves the first resource name; cell 14.
	 */
	private static String decodeSite13(int index, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(14, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Resolves the second resource name; cell 15.
	 */
	private static String decodeSite14(int index, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(15, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Resolves the third resource name; cell 16.
	 */
	private static String decodeSite15(int index, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(16, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Resolves the fourth resource name; cell 17.
	 */
	private static String decodeSite16(int index, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(17, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Resolves the format pattern for the fifth resource name; cell 18.
	 */
	private static String decodeSite17(int index, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(18, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * Resolves the format pattern for the sixth resource name; cell 19, the last cell.
	 */
	private static String decodeSite18(int index, long key) {
		CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
		if (linked == null) {
			try {
				linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
			} catch (LinkageError error) {
				linked = CallSiteLinkage.keep(19, null, error);
			}
		}

		try {
			return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
		} catch (Throwable thrown) {
			throw CallSiteLinkage.pass(thrown);
		}
	}

	/**
	 * This initializer runs before the static block because it comes first in the text. The Index,
	 * Key and Mask fields below are the arguments passed to the decode sites, and the Slot fields
	 * are positions in the entry array.
	 */
	private static int openingLineIndex = Integer.reverse(0);
	private static long openingLineKey;
	private static int openingLineArgCount;
	private static int secondLineIndex;
	private static long secondLineKey;
	private static long secondLineMask;
	private static int secondLineArgCount;
	private static int detailPrefixIndex;
	private static long detailPrefixKey;
	private static long detailPrefixMask;
	private static int detailInfixIndex;
	private static long detailInfixKey;
	private static int detailSuffixIndex;
	private static long detailSuffixKey;
	private static int detailArgCount;
	private static int fourthLineIndex;
	private static long fourthLineKey;
	private static long fourthLineMask;
	private static int fourthLineArgCount;
	private static int closingLineIndex;
	private static long closingLineKey;
	private static long closingLineMask;
	private static int closingLineArgCount;
	/**
	 * Milliseconds that verifyResource sleeps after printing the warning.
	 */
	private static long warningDelay;
	private static int flaggedValue;
	private static int entryCount;
	private static int firstNameSlot;
	private static int firstNameIndex;
	private static long firstNameKey;
	private static int firstDigestSlot;
	private static int secondNameSlot;
	private static int secondNameIndex;
	private static long secondNameKey;
	private static long secondNameMask;
	private static int secondDigestSlot;
	private static int thirdNameSlot;
	private static int thirdNameIndex;
	private static long thirdNameKey;
	private static long thirdNameMask;
	private static int thirdDigestSlot;
	private static int fourthNameSlot;
	private static int fourthNameIndex;
	private static long fourthNameKey;
	private static int fourthDigestSlot;
	private static int fifthNameSlot;
	private static int fifthFormatIndex;
	private static long fifthFormatKey;
	private static long fifthFormatMask;
	private static int fifthFormatArgCount;
	private static int fifthFormatArgSlot;
	private static int fifthDigestSlot;
	private static int sixthNameSlot;
	private static int sixthFormatIndex;
	private static long sixthFormatKey;
	private static long sixthFormatMask;
	private static int sixthFormatArgCount;
	private static int sixthFormatArgSlot;
	private static int sixthDigestSlot;
	/**
	 * Divisor that the entry count must meet exactly in checkResources.
	 */
	private static int entryStride;
	private static int oddEntriesIndex;
	private static long oddEntriesKey;
	private static long oddEntriesMask;
	private static int firstEntry;
	private static int pathInfixIndex;
	private static long pathInfixKey;
	private static long pathInfixMask;
	/**
	 * Character codes for the replace call on the resource path, cast to char where they are used.
	 */
	private static int replaceFrom;
	private static int replaceTo;
	private static int pathSuffixIndex;
	private static long pathSuffixKey;
	private static long pathSuffixMask;
	private static int digestOffset;
	private static int missingPrefixIndex;
	private static long missingPrefixKey;
	private static long missingPrefixMask;
	private static int missingSuffixIndex;
	private static long missingSuffixKey;
	private static long missingSuffixMask;
	/**
	 * The four close-index fields must all be 0, because singletonList(...).get accepts no other
	 * index.
	 */
	private static int missingCloseIndex;
	private static int mismatchIndex;
	private static int mismatchIndexMask;
	private static long mismatchKey;
	private static int entryPairSize;
	private static int mismatchCloseIndex;
	private static int verifiedCloseIndex;
	private static int failureCloseIndex;
	/**
	 * Array sizes: encodedCount must exceed 18, because initTable writes encodedStrings[18], and
	 * every index passed to a must be below both counts.
	 */
	private static int decodedCount;
	private static int encodedCount;
	private static String[] encodedStrings;
	private static String[] decodedStrings;
	private static long tableKey;

	static {
		// Long.reverse and Integer.reverse reverse the bit order. Expressions of the form x >>> n
		// | x << -n (with ~n + 1 equal to -n) rotate x right by n mod 32, since Java masks int
		// shift counts to five bits; for example, 8 rotated by 33 gives 4. The trailing & ~0
		// leaves a value unchanged.
		openingLineKey = Long.reverse(4694996623887115629L);
		openingLineArgCount = 0 >>> 61 | 0 << ~61 + 1;
		secondLineIndex = Integer.reverse(Integer.MIN_VALUE);
		secondLineKey = Long.reverse(-8563600679091624595L);
		secondLineMask = Long.reverse(-4035225266123964416L);
		secondLineArgCount = 0 >>> 132 | 0 << ~132 + 1;
		detailPrefixIndex = 4 >>> 129 | 4 << ~129 + 1;
		detailPrefixKey = Long.reverse(-8563600679091624595L);
		detailPrefixMask = Long.reverse(-4035225266123964416L);
		detailInfixIndex = (24 >>> 99 | 24 << ~99 + 1) & ~0;
		detailInfixKey = Long.reverse(4694996623887115629L);
		detailSuffixIndex = (268435456 >>> 250 | 268435456 << ~250 + 1) & ~0;
		detailSuffixKey = Long.reverse(4694996623887115629L);
		detailArgCount = (0 >>> 141 | 0 << -141) & ~0;
		fourthLineIndex = Integer.reverse(-1610612736);
		fourthLineKey = Long.reverse(-8563600679091624595L);
		fourthLineMask = Long.reverse(-4035225266123964416L);
		fourthLineArgCount = (0 >>> 0 | 0 << ~0 + 1) & ~0;
		closingLineIndex = (1610612736 >>> 60 | 1610612736 << ~60 + 1) & ~0;
		closingLineKey = Long.reverse(-8563600679091624595L);
		closingLineMask = Long.reverse(-4035225266123964416L);
		closingLineArgCount = 0 >>> 32 | 0 << -32;
		warningDelay = Long.reverse(2562548187973812224L);
		flaggedValue = 1024 >>> 74 | 1024 << ~74 + 1;
		entryCount = Integer.reverse(805306368);
		firstNameSlot = Integer.reverse(0);
		firstNameIndex = Integer.reverse(-536870912);
		firstNameKey = Long.reverse(4694996623887115629L);
		firstDigestSlot = 67108864 >>> 250 | 67108864 << -250;
		secondNameSlot = Integer.reverse(1073741824);
		secondNameIndex = (268435456 >>> 185 | 268435456 << -185) & ~0;
		secondNameKey = Long.reverse(-8563600679091624595L);
		secondNameMask = Long.reverse(-4035225266123964416L);
		secondDigestSlot = (201326592 >>> 250 | 201326592 << -250) & ~0;
		thirdNameSlot = Integer.reverse(536870912);
		thirdNameIndex = (603979776 >>> 90 | 603979776 << -90) & ~0;
		thirdNameKey = Long.reverse(-8563600679091624595L);
		thirdNameMask = Long.reverse(-4035225266123964416L);
		thirdDigestSlot = Integer.reverse(-1610612736);
		fourthNameSlot = 6144 >>> 138 | 6144 << ~138 + 1;
		fourthNameIndex = (320 >>> 197 | 320 << -197) & ~0;
		fourthNameKey = Long.reverse(4694996623887115629L);
		fourthDigestSlot = Integer.reverse(-536870912);
		fifthNameSlot = Integer.reverse(268435456);
		fifthFormatIndex = 5767168 >>> 147 | 5767168 << -147;
		fifthFormatKey = Long.reverse(-8563600679091624595L);
		fifthFormatMask = Long.reverse(-4035225266123964416L);
		fifthFormatArgCount = 1073741824 >>> 30 | 1073741824 << -30;
		fifthFormatArgSlot = (0 >>> 177 | 0 << ~177 + 1) & ~0;
		fifthDigestSlot = 37748736 >>> 214 | 37748736 << -214;
		sixthNameSlot = 10 >>> 192 | 10 << ~192 + 1;
		sixthFormatIndex = Integer.reverse(805306368);
		sixthFormatKey = Long.reverse(-8563600679091624595L);
		sixthFormatMask = Long.reverse(-4035225266123964416L);
		sixthFormatArgCount = 128 >>> 103 | 128 << ~103 + 1;
		sixthFormatArgSlot = Integer.reverse(0);
		sixthDigestSlot = 22 >>> 65 | 22 << ~65 + 1;
		entryStride = (4 >>> 65 | 4 << -65) & ~0;
		oddEntriesIndex = Integer.reverse(-1342177280);
		oddEntriesKey = Long.reverse(-8563600679091624595L);
		oddEntriesMask = Long.reverse(-4035225266123964416L);
		firstEntry = Integer.reverse(0);
		pathInfixIndex = Integer.reverse(1879048192);
		pathInfixKey = Long.reverse(-8563600679091624595L);
		pathInfixMask = Long.reverse(-4035225266123964416L);
		replaceFrom = 94208 >>> 43 | 94208 << -43;
		replaceTo = 1540096 >>> 175 | 1540096 << -175;
		pathSuffixIndex = Integer.reverse(-268435456);
		pathSuffixKey = Long.reverse(-8563600679091624595L);
		pathSuffixMask = Long.reverse(-4035225266123964416L);
		digestOffset = Integer.reverse(Integer.MIN_VALUE);
		missingPrefixIndex = (65536 >>> 76 | 65536 << ~76 + 1) & ~0;
		missingPrefixKey = Long.reverse(-8563600679091624595L);
		missingPrefixMask = Long.reverse(-4035225266123964416L);
		missingSuffixIndex = Integer.reverse(-2013265920);
		missingSuffixKey = Long.reverse(-8563600679091624595L);
		missingSuffixMask = Long.reverse(-4035225266123964416L);
		missingCloseIndex = Integer.reverse(0);
		mismatchIndex = Integer.reverse(1207959552);
		mismatchIndexMask = (-1 >>> 126 | -1 << -126) & ~0;
		mismatchKey = Long.reverse(4694996623887115629L);
		entryPairSize = Integer.reverse(1073741824);
		mismatchCloseIndex = (0 >>> 162 | 0 << -162) & ~0;
		verifiedCloseIndex = 0 >>> 70 | 0 << -70;
		failureCloseIndex = Integer.reverse(0);
		decodedCount = Integer.reverse(-939524096);
		encodedCount = 637534208 >>> 25 | 637534208 << -25;
		// Both arrays must exist before initTable runs, because it writes encodedStrings and a
		// reads and fills decodedStrings.
		decodedStrings = new String[decodedCount];
		encodedStrings = new String[encodedCount];
		// Runs last, after every constant is set, so any decode call made from here on finds its
		// ciphertext in place.
		initTable();
	}
}
